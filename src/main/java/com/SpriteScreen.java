package com;

import d2.ResourceBank;
import d2.Screen;
import d2.TileMap;

import util.Draw;

/**
 * A Screen that is also an actor of the level: its type (the bank id), its row in
 * GameScene.boxes, its stats, and the updates of enemies, allies and items.
 */
public final class SpriteScreen extends Screen {

    /** Rectangles read from a frame, four ints each: x, y, w, h. */
    public static int[] rects = new int[64];
    /** Per facing (up, left, down, right): the straight DIRS index, then the diagonals beside it. */
    public static final int[][] spreadDirs = {{0, 4, 7}, {1, 4, 5}, {2, 5, 6}, {3, 7, 6}};
    public int type;
    public int index;
    public int group = -1;
    public int level;
    public int hp;
    public int maxHp;
    public int attack;
    public int defense;
    public boolean active = true;
    public boolean wounded;
    public boolean invincible;
    public int hitCooldown;
    public int hitDelay = 6;
    public int shieldTime;
    public int stunTime;
    /** Ticks until an enemy or ally may strike or shoot again. */
    public int stagger;
    public int padTimer;
    public int itemType;
    public int spawnPoint = -1;
    public int pathStart;
    /** The waypoint code walked to next; 0 picks the nearest of the path. */
    public int moveStep;
    public boolean moving;
    public boolean chasing;

    public SpriteScreen(ResourceBank bank, int id, boolean load) {
        super(bank, id, load);
        type = id;
    }

    public int getId() {
        return type;
    }

    /** The enemyStats group of a type: 36-39 one each, bosses, crates, structure, spawner, bases, allies. */
    private static int groupOf(int type) {
        return type >= 36 && type <= 39 ? type - 36 : type >= 40 && type <= 42 ? 4 : isCrate(type) ? 5 : type == 25 ? 6 : type == 26 ? 7 : type >= 10 && type <= 12 ? 8 : type >= 22 && type <= 24 ? 9 : -1;
    }

    /** Takes the stats of the type's row at level: the player's from playerStats, the others from enemyStats. */
    public void activate() {
        int[] stats;
        if(type == 44) {
            stats = GameScene.playerStats[level];
        } else {
            group = groupOf(type);
            if(group < 0) {
                return;
            }
            stats = GameScene.enemyStats[group][Math.min(level, GameScene.enemyStats[group].length - 1)];
            if(type >= 36 && type <= 39) {
                GameScene.enemyCount++;
            }
        }
        hp = maxHp = stats[0];
        attack = stats[1];
        defense = stats[2];
    }

    /** Walking and fighting enemies; with all set also crates, the structure and the spawner. */
    public static boolean isEnemy(int type, boolean all) {
        return type >= 36 && type <= 42 || all && (isCrate(type) || isStructure(type) || isSpawner(type));
    }

    /** Bases and allies; the flags add the structure and the spawner. */
    public static boolean isAlly(int type, boolean structures, boolean spawners) {
        return type >= 10 && type <= 12 || type >= 22 && type <= 24 || structures && isStructure(type) || spawners && isSpawner(type);
    }

    public static boolean isStructure(int type) {
        return type == 25;
    }

    public static boolean isSpawner(int type) {
        return type == 26;
    }

    /** The bosses, whose shield guards the structure. */
    public static boolean isGuarded(int type) {
        return type >= 40 && type <= 42;
    }

    public static boolean isCrate(int type) {
        return type >= 19 && type <= 21;
    }

    /** Items and pads are walked over, everything else with a body blocks. */
    private static boolean isSolid(int type) {
        return type >= 0 && type != 34 && (type < 13 || type > 18);
    }

    private static boolean overlaps(int layer, int i, int x, int y, int w, int h) {
        short[] box = GameScene.boxes[layer][i];
        return box[0] >= 0 && Draw.rectsOverlap(x, y, w, h, box[1], box[2], box[3], box[4]);
    }

    /** The first box of type in layer over the rect, or -1. */
    public static int findIndex(int type, int layer, int x, int y, int w, int h) {
        for(int i = 0; i < GameScene.boxCount; i++) {
            if(GameScene.boxes[layer][i][0] == type && overlaps(layer, i, x, y, w, h)) {
                return i;
            }
        }
        return -1;
    }

    /** The boxes of layer over the rect whose type is not self, or null. */
    public static int[] findOverlaps(int self, int layer, int x, int y, int w, int h) {
        int[] found = new int[GameScene.boxCount];
        int count = 0;
        for(int i = 0; i < GameScene.boxCount; i++) {
            if(GameScene.boxes[layer][i][0] != self && overlaps(layer, i, x, y, w, h)) {
                found[count++] = i;
            }
        }
        if(count == 0) {
            return null;
        }
        int[] hits = new int[count];
        System.arraycopy(found, 0, hits, 0, count);
        return hits;
    }

    /** The first solid box of layer over the rect other than box self, or -1. */
    public static int findBlocking(int self, int layer, int x, int y, int w, int h) {
        for(int i = 0; i < GameScene.boxCount; i++) {
            if(i != self && isSolid(GameScene.boxes[layer][i][0]) && overlaps(layer, i, x, y, w, h)) {
                return i;
            }
        }
        return -1;
    }

    /** How many solid bodies other than this one lie over the rect. */
    public int countHits(int x, int y, int w, int h) {
        int count = 0;
        for(int i = 0; i < GameScene.boxCount; i++) {
            if(i != index && isSolid(GameScene.boxes[1][i][0]) && overlaps(1, i, x, y, w, h)) {
                count++;
            }
        }
        return count;
    }

    /** Takes the next box row. */
    public void updateBox() {
        index = GameScene.boxCount++;
        syncBox(index);
    }

    /** Writes this frame's hit, body and number boxes into box row i. */
    public void syncBox(int i) {
        for(int layer = 0; layer < GameScene.boxLayers; layer++) {
            short[] box = GameScene.boxes[layer][i];
            box[0] = (short)type;
            if(getBoxes(rects, layer, 0) > 0) {
                box[1] = (short)rects[0];
                box[2] = (short)rects[1];
                box[3] = (short)rects[2];
                box[4] = (short)rects[3];
            } else {
                box[1] = (short)x;
                box[2] = (short)y;
                box[3] = 0;
                box[4] = 0;
            }
        }
    }

    private boolean blocked(boolean checkCells, boolean ignoreActors) {
        if(checkCells ? TileMap.getTile(x, y) == 1 : x < 0 || y < 0 || x >= TileMap.width || y >= TileMap.height) {
            return true;
        }
        return !ignoreActors && getBoxes(rects, 1, 0) > 0 && findBlocking(index, 1, rects[0], rects[1], rects[2], rects[3]) > -1;
    }

    /** Puts the mover back at oldX, oldY when its new place is blocked and the old one was not. */
    public void resolveMove(int oldX, int oldY, boolean checkCells, boolean ignoreActors) {
        int newX = x;
        int newY = y;
        if(blocked(checkCells, ignoreActors)) {
            x = oldX;
            y = oldY;
            if(blocked(checkCells, ignoreActors)) {
                x = newX;
                y = newY;
            }
        }
    }

    /** Pushes percent of distance px along DIRS[dir] unless that is blocked. */
    public void knockBack(int dir, boolean checkCells, int distance, int frames, int percent) {
        int oldX = x;
        int oldY = y;
        x += GameScene.DIRS[dir][0] * distance * percent / 100;
        y += GameScene.DIRS[dir][1] * distance * percent / 100;
        resolveMove(oldX, oldY, checkCells, false);
        syncBox(index);
    }

    private static int facing(int dx, int dy) {
        return Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? 3 : 1) : (dy > 0 ? 2 : 0);
    }

    private boolean near(SpriteScreen other, int range) {
        return Math.abs(other.x - x) <= range && Math.abs(other.y - y) <= range;
    }

    /** Walks speed px toward tx, ty along the longer axis, or the other when that is blocked; true on arrival. */
    private boolean walkTo(int tx, int ty, int speed) {
        int dx = tx - x;
        int dy = ty - y;
        changeAction(4 + facing(dx, dy));
        for(int axis = 0; axis < 2; axis++) {
            int oldX = x;
            int oldY = y;
            if(Math.abs(dx) >= Math.abs(dy) == (axis == 0)) {
                x += Math.max(-speed, Math.min(speed, dx));
            } else {
                y += Math.max(-speed, Math.min(speed, dy));
            }
            resolveMove(oldX, oldY, true, true);
            if(x != oldX || y != oldY) {
                break;
            }
        }
        syncBox(index);
        return Math.abs(tx - x) <= speed && Math.abs(ty - y) <= speed;
    }

    /** The nearest base or ally in range that can be hurt: a base at rest (action 0) is left alone. */
    private SpriteScreen allyInRange(int range) {
        SpriteScreen best = null;
        for(int i = 0; i < GameScene.boxCount; i++) {
            SpriteScreen ally = GameScene.getSprite(i);
            if(isAlly(ally.type, false, false) && (ally.type >= 22 || ally.getAction() != 0) && near(ally, range) && (best == null || Math.abs(ally.x - x) + Math.abs(ally.y - y) < Math.abs(best.x - x) + Math.abs(best.y - y))) {
                best = ally;
            }
        }
        return best;
    }

    /** The box row of the nearest walking enemy within range, or -1. */
    private int enemyInRange(int range) {
        int best = -1;
        for(int i = 0; i < GameScene.boxCount; i++) {
            SpriteScreen enemy = GameScene.getSprite(i);
            if(isEnemy(enemy.type, false) && near(enemy, range) && (best < 0 || Math.abs(enemy.x - x) + Math.abs(enemy.y - y) < Math.abs(GameScene.getSprite(best).x - x) + Math.abs(GameScene.getSprite(best).y - y))) {
                best = i;
            }
        }
        return best;
    }

    /**
     * Stunned enemies wait. Others go for the player or an ally within 80 px and strike it when in
     * reach; bosses also shoot at the player (41 kind 5, 42 kind 6). With nothing near, an enemy
     * from a spawner walks its waypoints from pathStart to the path's end, then on to the ally.
     */
    public void updateEnemy() {
        if(stunTime > 0) {
            stunTime--;
            return;
        }
        if(!active) {
            return;
        }
        SpriteScreen player = GameScene.player;
        SpriteScreen target = !GameScene.dead && player.visible && near(player, 80) ? player : allyInRange(80);
        chasing = target != null;
        if(chasing) {
            int dir = facing(target.x - x, target.y - y);
            int reach = type >= 40 ? 40 : 24;
            if(target == player && (type == 41 || type == 42) && stagger == 0) {
                stagger = 20;
                setAction(8 + dir);
                GameScene.addShot(x, y - 16, dir, type == 41 ? 5 : 6, dir, 0);
            } else if(near(target, reach)) {
                if(stagger == 0) {
                    stagger = 12;
                    setAction(8 + dir);
                    if(target == player) {
                        GameScene.hurtPlayer(dir, 1, true, Math.max(1, attack - player.defense));
                    } else {
                        GameScene.damageAlly(target, Math.max(1, attack - target.defense));
                    }
                }
            } else if(getAction() < 8) {
                walkTo(target.x, target.y, type >= 40 ? 2 : 4);
            }
            return;
        }
        if(spawnPoint < 0 || getAction() >= 8) {
            return;
        }
        int last = GameScene.PATH_ENDS[GameScene.level][spawnPoint];
        if(moveStep == 0) {
            int bestDistance = Integer.MAX_VALUE;
            for(int code = pathStart; code <= last; code++) {
                int distance = Math.abs(GameScene.tilePositions[code][0] + 8 - x) + Math.abs(GameScene.tilePositions[code][1] + 8 - y);
                if(distance < bestDistance) {
                    bestDistance = distance;
                    moveStep = code;
                }
            }
        }
        moving = true;
        if(moveStep <= last) {
            if(walkTo(GameScene.tilePositions[moveStep][0] + 8, GameScene.tilePositions[moveStep][1] + 8, 4)) {
                moveStep++;
            }
        } else {
            SpriteScreen ally = GameScene.findSprite(22 + GameScene.LEVEL_THEME[GameScene.level]);
            if(ally != null) {
                walkTo(ally.x, ally.y, 4);
            }
        }
    }

    /**
     * Allies (22-24) shoot the nearest enemy within 96 px with kind 3, bases (10-12) do so with
     * kind 4 while they are up (action 1); neither moves.
     */
    public void updateAlly() {
        if(!active || stagger > 0 || type < 22 && getAction() != 1) {
            return;
        }
        int target = enemyInRange(96);
        if(target >= 0) {
            stagger = 15;
            GameScene.shotDamage = attack;
            GameScene.addShot(x, y - 16, 2, type >= 22 ? 3 : 4, target, 0);
        }
    }

    /** A dropped item lies where it fell until the player picks it up. */
    public void updateItem() {
    }
}
