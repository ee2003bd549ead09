/*
 * Plays levels 0, 1 and 8 with their scripts stopped and checks movement, camera, walls, combat,
 * death, levelling, items, weapons, skills and taps against GameScene's static fields. Each test
 * starts from quietPlay, so it begins with a fresh boot into the level. Enemies are placed with
 * spawnEnemy and read back from the last sprite slot, and a kill is forced by calling damage with
 * the sprite's negated hp. Every press is one tick with the key down and one tick with it up, so
 * it advances the game two ticks.
 */
package com;

import d2.TileMap;

import org.junit.Test;

import util.Draw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PlayTest extends GameTest {

    /**
     * Relies on spawnEnemy putting the new sprite in the last slot, index boxCount - 1, which is
     * the one returned.
     */
    private static SpriteScreen enemyAt(int x, int y) {
        GameScene.spawnEnemy(36, false, 0, -1, x, y, 0, false);
        return GameScene.getSprite(GameScene.boxCount - 1);
    }

    @Test
    public void aStartedLevelMovesThePlayerAndTheCameraFollows() throws Exception {
        quietPlay(0);
        assertNotNull(GameScene.player);
        int x = GameScene.player.x;
        press('6');
        press('6');
        // Two presses are four ticks and move the player 16 pixels.
        assertEquals(x + 16, GameScene.player.x);
        // The camera centres the player in the 240-pixel width and is clamped to the map. For
        // example, player.x = 300 on an 800-wide map gives camX = 180, and player.x = 50 clamps to
        // 0.
        assertEquals(Math.max(0, Math.min(GameScene.player.x - 120, TileMap.width - 240)), TileMap.camX);
        press('2');
        // Vertically the view is 252 high and the player sits 30 above its centre. For example,
        // player.y = 400 gives camY = 244 unless the map's bottom edge clamps it.
        assertEquals(Math.max(0, Math.min(GameScene.player.y - 30 - 126, TileMap.height - 252)), TileMap.camY);
    }

    @Test
    public void wallsBlockThePlayer() throws Exception {
        quietPlay(0);
        // The position is synced to the player's box before any key, so the walk starts from x =
        // 24.
        GameScene.player.setPosition(24, 200);
        GameScene.player.syncBox(GameScene.player.index);
        press('4');
        press('4');
        // Two presses would reach x = 8 on open ground, as the walk above shows, but the player
        // stops at 16, one tile width.
        assertEquals(16, GameScene.player.x);
        assertEquals(TileMap.tileWidth, GameScene.player.x);
    }

    @Test
    public void shotsKillAnEnemyForExperienceAndKudos() throws Exception {
        quietPlay(0);
        SpriteScreen player = GameScene.player;
        // Action 3 is the facing the tap test below gets by tapping to the right, so the shots
        // head toward the enemy placed 80 pixels to the right.
        player.setAction(3);
        SpriteScreen enemy = enemyAt(player.x + 80, player.y);
        int hp = enemy.hp;
        int exp = GameScene.exp;
        int kills = GameScene.scoreCounts[0];
        press('5');
        // Six more ticks give the shot time to cover the 80 pixels.
        steps(6);
        assertTrue(enemy.hp < hp);
        // Fires up to 20 more volleys until no sprite of the enemy's type is left.
        for(int i = 0; i < 20 && GameScene.findSprite(36) != null; i++) {
            press('5');
            steps(3);
        }
        assertNull(GameScene.findSprite(36));
        assertTrue(GameScene.exp > exp);
        // The kill count is read 40 ticks later than the experience, since it is checked only
        // after that delay.
        steps(40);
        assertTrue(GameScene.scoreCounts[0] > kills);
    }

    @Test
    public void anEnemyWalkingItsPathReachesAndHurtsTheAlly() throws Exception {
        quietPlay(0);
        SpriteScreen ally = GameScene.findSprite(22);
        // With the ally inactive and the player hidden, only the walking enemy can lower the
        // ally's hp.
        ally.active = false;
        GameScene.player.visible = false;
        int hp = ally.hp;
        // Spawns at level 0's first spawner, converting its tile cell to pixels with 8 added to x.
        // For example, cell (3, 5) gives (56, 80).
        GameScene.spawnEnemy(36, true, 2, 0, GameScene.SPAWNERS[0][0][0] * 16 + 8, GameScene.SPAWNERS[0][0][1] * 16, 0, true);
        SpriteScreen enemy = GameScene.getSprite(GameScene.boxCount - 1);
        until(() -> ally.hp < hp, 600);
        // By the time the ally is hurt, the enemy has walked at least to the end step of its path.
        assertTrue(enemy.moveStep >= GameScene.PATH_ENDS[0][0]);
    }

    @Test
    public void steppingOnThePadRaisesItsBaseWhichThenShoots() throws Exception {
        quietPlay(0);
        SpriteScreen base = GameScene.findSprite(10);
        SpriteScreen pad = GameScene.findSprite(13);
        // With the base at 1 hp, a full maxHp afterwards shows that raising the base refills it.
        base.hp = 1;
        // Walks left until level with the pad, then down onto it.
        while(GameScene.player.x > pad.x) {
            press('4');
        }
        while(GameScene.player.y < pad.y) {
            press('8');
        }
        assertEquals(1, base.getAction());
        assertEquals(base.maxHp, base.hp);
        assertEquals(1, pad.getAction());
        SpriteScreen enemy = enemyAt(base.x - 64, base.y);
        // The enemy is inactive, so it stays 64 pixels left of the base, and within 60 ticks only
        // the base's shot can lower its hp.
        enemy.active = false;
        int hp = enemy.hp;
        until(() -> enemy.hp < hp, 60);
    }

    @Test
    public void aFullWaveAndTheBossAtHomeFitTheHpBarsOfAFrame() throws Exception {
        quietPlay(8);
        SpriteScreen ally = GameScene.findSprite(24);
        // Sixteen enemies on a 4 by 4 grid 32 pixels apart around the ally. For example, k = 5
        // gives the offset (-16, -32).
        for(int k = 0; k < 16; k++) {
            GameScene.spawnEnemy(39, false, 0, -1, ally.x - 48 + k % 4 * 32, ally.y - 64 + k / 4 * 32, 0, false);
        }
        GameScene.spawnEnemy(42, false, 0, -1, ally.x + 48, ally.y + 48, 0, false);
        // paintWorld is called here outside paint, so the canvas and Draw are both given the
        // screen image's graphics first.
        GameCanvas.graphics = Draw.graphics = screen.getGraphics();
        // Paints from 11 by 13 camera positions around the ally, 143 frames in all. The test
        // passes if none of them throws.
        for(int dx = -160; dx <= 160; dx += 32) {
            for(int dy = -192; dy <= 192; dy += 32) {
                TileMap.follow(ally.x + dx, ally.y + dy);
                GameCanvas.game.paintWorld();
            }
        }
    }

    @Test
    public void deathCostsALifeOrEndsTheLevel() throws Exception {
        quietPlay(0);
        GameScene.lives = 1;
        // Damage equal to the player's hp is lethal, and with one life this first death leaves 0
        // lives.
        GameScene.hurtPlayer(0, 1, false, GameScene.player.hp);
        assertTrue(GameScene.dead);
        assertEquals(0, GameScene.lives);
        until(() -> !GameScene.dead, 200);
        assertEquals(GameScene.player.maxHp, GameScene.player.hp);
        steps(40);
        // Cooldown, shield and stun are cleared so that the second lethal hit lands, with no lives
        // left.
        GameScene.player.hitCooldown = 0;
        GameScene.player.shieldTime = 0;
        GameScene.player.stunTime = 0;
        GameScene.hurtPlayer(0, 1, false, GameScene.player.hp);
        assertEquals(11, GameScene.bannerType);
        until(() -> GameCanvas.state == 3, 100);
        assertTrue(!GameCanvas.canContinue);
    }

    @Test
    public void experienceRaisesThePlayerAndTheWeaponALevel() throws Exception {
        quietPlay(0);
        SpriteScreen player = GameScene.player;
        // Player and weapon experience are each one short of their first threshold, so the single
        // kill below raises both to level 1.
        GameScene.exp = GameScene.playerStats[0][3] - 1;
        GameScene.weaponExp[0] = GameScene.weaponStats[0][0][1] - 1;
        SpriteScreen enemy = enemyAt(player.x + 200, player.y);
        GameScene.damage(enemy.index, -enemy.hp, enemy.x, enemy.y, true, false, true);
        assertEquals(1, player.level);
        assertEquals(GameScene.playerStats[1][0], player.maxHp);
        assertEquals(GameScene.playerStats[1][1], player.attack);
        assertEquals(1, GameScene.weaponLevels[0]);
        assertEquals(GameScene.weaponStats[1][0][0], GameScene.shotPower);
        enemy = enemyAt(player.x + 200, player.y);
        GameScene.damage(enemy.index, -enemy.hp, enemy.x, enemy.y, true, false, true);
        // After the level up, the weapon's experience equals exactly one kill's worth from
        // enemyStats, so the kill was added once.
        assertEquals("a kill counts once", GameScene.enemyStats[enemy.group][enemy.level][3], GameScene.weaponExp[0]);
        // At the last level with its full experience, a kill must not raise the level past the end
        // of playerStats.
        player.level = GameScene.playerStats.length - 1;
        GameScene.exp = GameScene.playerStats[player.level][3];
        enemy = enemyAt(player.x + 200, player.y);
        GameScene.damage(enemy.index, -enemy.hp, enemy.x, enemy.y, true, false, true);
        assertEquals("the last level is the top", GameScene.playerStats.length - 1, player.level);
    }

    @Test
    public void aBossShotStillFlyingWhenTheBossIsGoneEndsOnThePlayer() throws Exception {
        quietPlay(8);
        // Level 8 starts without a sprite of the type-42 boss spawned in the wave test, so the
        // shot below outlives it.
        assertNull(GameScene.findSprite(42));
        short[] box = GameScene.boxes[0][GameScene.player.index];
        int[] hud = new int[240 * 40];
        int[] shown = new int[240 * 40];
        // Captures 40 rows of the HUD strip from y = 265 before the shot and again after the tick
        // it lands, and the two must match.
        screen.getRGB(hud, 0, 240, 0, 265, 240, 40);
        // The shot starts at the midpoint of the player's box, 16 pixels lower, so it hits on the
        // next tick.
        GameScene.addShot(box[1] + box[3] / 2, box[2] + box[4] / 2 + 16, 0, 6, 0, 0);
        step();
        screen.getRGB(shown, 0, 240, 0, 265, 240, 40);
        assertArrayEquals("the frame the shot lands in is drawn whole", hud, shown);
        step();
        // One tick later every shot slot has 0 in entry 0, meaning no shot is still flying.
        for(int[] shot : GameScene.shots) {
            assertEquals(0, shot[0]);
        }
    }

    @Test
    public void anItemIsPickedUpOnlyIntoAFreeSlot() throws Exception {
        quietPlay(0);
        SpriteScreen player = GameScene.player;
        // All three slots hold 4, and the item lies 8 pixels right of the player, so one press
        // walks onto it.
        GameScene.items = new int[]{4, 4, 4};
        GameScene.spawnItem(34, 0, player.x + 8, player.y);
        press('6');
        assertNotNull("all slots full: the item stays", GameScene.findSprite(34));
        // -1 marks slot 1 free. The player steps back off the item and onto it again to retry the
        // pickup.
        GameScene.items[1] = -1;
        press('4');
        press('6');
        assertNull(GameScene.findSprite(34));
        assertEquals(0, GameScene.items[1]);
        // The '0' key empties the slot again.
        press('0');
        assertEquals(-1, GameScene.items[1]);
    }

    @Test
    public void nineSwitchesWeaponsOnceTwoAreHeldAndThreeReturnsHome() throws Exception {
        quietPlay(1);
        // With a single weapon, '9' leaves weapon 0. After weaponCount is set to 2, it moves to
        // weapon 1.
        press('9');
        assertEquals(0, GameScene.weapon);
        GameScene.weaponCount = 2;
        press('9');
        assertEquals(1, GameScene.weapon);
        SpriteScreen player = GameScene.player;
        // Twelve presses (24 ticks) carry the player away from the home cell so the return can be
        // observed.
        for(int i = 0; i < 12; i++) {
            press('6');
        }
        assertNotEquals(GameScene.HOME_CELLS[1][0] * 16, player.x);
        press('3');
        // The home position is the level's home cell times 16, and control is given back after the
        // move.
        until(() -> player.x == GameScene.HOME_CELLS[1][0] * 16 && player.y == GameScene.HOME_CELLS[1][1] * 16, 200);
        until(() -> GameScene.controlEnabled, 100);
    }

    @Test
    public void filledHonorOpensTheNextSkill() throws Exception {
        quietPlay(1);
        int skill = GameScene.nextSkill;
        // Honor one short of honorSteps[0], so this addScore call fills it and the honor starts
        // flying.
        GameScene.honor = GameScene.honorSteps[0] - 1;
        GameScene.addScore(0);
        assertTrue(GameScene.honorFlying);
        // Once it lands, the next skill's level reaches 0, nextSkill moves on by one and
        // honorLevel becomes 1.
        until(() -> GameScene.skillLevels[skill] == 0, 200);
        assertEquals(skill + 1, GameScene.nextSkill);
        assertEquals(1, GameScene.honorLevel);
    }

    @Test
    public void tapsTurnAndFireAndPressTheHudButtons() throws Exception {
        quietPlay(0);
        GameScene.weaponCount = 2;
        // (20, 285) lies in the HUD strip below y = 265. A tap there switches to weapon 1, and the
        // second tap presses it again.
        tap(20, 285);
        assertEquals(1, GameScene.weapon);
        tap(20, 285);
        SpriteScreen player = GameScene.player;
        player.setAction(0);
        // A tap 90 pixels right of the player's screen position turns the player to action 3 and
        // fires, so some shot slot becomes non-zero.
        tap(player.x - TileMap.camX + 90, player.y - TileMap.camY);
        assertEquals(3, player.getAction() % 4);
        boolean flying = false;
        for(int[] shot : GameScene.shots) {
            flying |= shot[0] != 0;
        }
        assertTrue(flying);
    }
}
