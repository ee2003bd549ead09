/*
 * Runs one level of the game as a single Tickable scene. init(level) runs the numbered setup
 * steps, update() advances the simulation one tick and paint() draws the map, the world, the HUD
 * and any banner. Most state is static and shared by every method. Sprites live in a Vector whose
 * positions must match each sprite's index and its row in the boxes table. Effects, shots, hit
 * flashes, damage numbers and kudos sparks are fixed-size slot pools with free markers. The
 * instance registers itself with ScriptRunner; execute, check and isDone take script commands, and
 * update polls updateCommand while a script runs.
 */
package com;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import script.ScriptRunner;

import d2.TileMap;
import util.Draw;
import util.Font;
import com.ResourceFile;
import util.Sound;
import util.Tickable;

public final class GameScene implements Tickable
{
	/**
	 * Cleared by castSkill for skills that play a full-screen or teleport effect, and set again by
	 * updateEffect when that effect finishes; handleInput ignores every key while it is false.
	 */
	public static boolean controlEnabled;
	public static int poseLoops;
	/**
	 * Rows 0 to 3 are up, left, down and right as unit steps, matching the facing encoded as
	 * action % 4 (walking actions 4 to 7 move the player the same way); rows 4 to 7 are diagonals.
	 */
	public static final int[][] DIRS = { { 0, -1 }, { -1, 0 }, { 0, 1 }, { 1, 0 }, { -1, -1 }, { -1, 1 }, { 1, 1 }, { 1, -1 } };
	/**
	 * TileMap.load fills these three vectors with short[] {id, x, y} entries, and loadLevel then
	 * replaces each entry in place with a SpriteScreen.
	 */
	private static Vector scenery = new Vector<>();
	private static Vector obstacles = new Vector<>();
	/**
	 * A sprite's position in this vector must equal its index field and its row in boxes;
	 * removeSprite keeps the three in step.
	 */
	private static Vector sprites = new Vector<>();
	public static int obstacleCount;
	public static int spriteCount;
	/**
	 * Each row is {combined index, y}. A combined index below obstacleCount names an obstacle;
	 * anything higher names sprite (index - obstacleCount). paintWorld can queue at most 70
	 * entries per frame.
	 */
	private short[][] drawOrder = new short[70][2];
	/**
	 * Combined indices of visible sprites whose id is in ignoreParts. They are painted before the
	 * y-sorted list, up to 20 per frame.
	 */
	private short[] backParts = new short[20];
	public static int level = 0;
	public int frameCount = 0;
	/**
	 * Extra pixels past the view edges before a sprite is culled. Only half of cullMarginY is
	 * allowed above the top edge.
	 */
	private static int cullMarginX = 24;
	private static int cullMarginY = 48;
	/**
	 * Set by death with no lives left, by an ally core's destruction and by script command 7. Once
	 * the banner has closed, update waits two more ticks and then calls leaveLevel.
	 */
	private static boolean exiting = false;
	private static int exitDelay;
	/**
	 * Centre of the area that update clears of ordinary enemies on the next tick when clearPending
	 * is set by damage.
	 */
	public static int clearX;
	public static int clearY;
	public static boolean clearPending = false;
	/**
	 * Theme index 0 to 2 for each of the nine levels. It offsets the themed resource and sprite
	 * ids (10+, 13+, 22+ and so on) and picks the radar rows; the last index counts as the final
	 * level.
	 */
	public static final int[] LEVEL_THEME = { 0, 1, 1, 0, 0, 1, 0, 1, 2 };
	public static final String[] DOT_FILES = { "2.dot", "1.dot", "3.dot" };
	public final int[] ignoreParts = { 16, 17, 18, 13, 14, 15, 26 };
	public static SpriteScreen player = null;
	/**
	 * Pixel position of the map cell for each tile value 2 to 79, filled by loadLevel; if a value
	 * appears more than once, the last cell scanned wins.
	 */
	public static short[][] tilePositions = new short[80][2];
	public static SpriteScreen hitSprite = null;
	/**
	 * Slot pool of {sprite index or -1 when free, x, y, action, frame*100+tick, follow flag}.
	 * paintWorld advances each slot and frees it when its animation loop ends.
	 */
	public static int[][] hitEffects = new int[10][6];
	/**
	 * Slot pool of {sprite index, amount, rise offset, rise speed, digit style row, x, y, width,
	 * height}. A rise speed of 0 marks a free slot, and -1 in the last four fields means the
	 * position follows the sprite's layer-2 box.
	 */
	public static int[][] damageNumbers = new int[20][9];
	public static SpriteScreen effectSprite = null;
	/**
	 * Slot pool of {owner, x, y, action, frame*100+tick, loops left, anchor mode, world flag,
	 * updateEffect kind, paint layer}. Owner -1 is free and -99 means finished but still waiting
	 * for its final updateEffect call. Loops of -1 never end, and layer -1 paints after all shots,
	 * while any other value paints right after that sprite.
	 */
	public static short[][] effects = new short[50][10];
	public static SpriteScreen tempSprite;
	public static boolean shieldActive;
	public static int killCount;
	public static int enemyLevel;
	public static int maxEnemyLevel;
	/**
	 * Obstacle cell coordinates (pixels / 8) kept as bytes and read back with & 0xff. This lets
	 * paintWorld cull obstacles cheaply, for cells up to 255, i.e. pixels up to 2047.
	 */
	public static byte[][] obstacleCells;
	public static int boxLayers = 3;
	/* collision boxes per layer: id, x, y, width, height */
	public static short[][][] boxes;
	/**
	 * Number of live rows in each layer of boxes. removeBox shifts later rows down and decrements
	 * it.
	 */
	public static int boxCount;
	/**
	 * Per-level, per-spawner switches with the same shape as SPAWNERS, turned on by script
	 * commands 25 and 27; update only spawns from switched-on entries.
	 */
	public static boolean[][] spawnerActive = { { false }, { false, false, false, false }, { false, false, false },
			{ false, false, false, false }, { false, false, false }, { false, false, false }, { false, false, false, false },
			{ false, false, false, false }, { false, false, false, false } };
	/**
	 * Spawner positions per level in tile cells {x, y}. update converts them to pixels at the
	 * horizontal middle and top edge of the cell.
	 */
	public static final byte[][][] SPAWNERS = { { { 31, 10 } }, { { 17, 9 }, { 58, 35 }, { 56, 6 }, { 87, 9 } }, { { 28, 64 }, { 2, 46 }, { 6, 19 } },
			{ { 38, 46 }, { 24, 65 }, { 8, 17 }, { 70, 32 } }, { { 8, 74 }, { 62, 62 }, { 8, 32 } }, { { 11, 29 }, { 40, 17 }, { 49, 53 } },
			{ { 78, 76 }, { 43, 50 }, { 8, 80 }, { 6, 19 } }, { { 8, 51 }, { 24, 16 }, { 68, 37 }, { 66, 76 } },
			{ { 13, 92 }, { 12, 24 }, { 65, 19 }, { 64, 64 } } };
	/**
	 * First path entry per spawner; spawnEnemy copies it into the new sprite's pathStart.
	 */
	public static final byte[][] PATH_STARTS = { { 2 }, { 2, 22, 42, 62 }, { 2, 22, 42 }, { 2, 22, 42, 62 }, { 2, 22, 42 }, { 2, 22, 42 },
			{ 2, 22, 42, 62 }, { 2, 22, 42, 62 }, { 2, 22, 42, 62 } };
	public static final byte[][] PATH_ENDS = { { 7 }, { 9, 30, 65, 75 }, { 7, 30, 52 }, { 5, 28, 55, 79 }, { 4, 26, 52 }, { 5, 28, 52 },
			{ 7, 30, 53, 73 }, { 7, 31, 54, 79 }, { 4, 26, 51, 73 } };
	public static int[][][] enemyStats;
	public static int scriptSpawns = 0;
	public static int spawnTimer;
	public static boolean autoSpawn;
	public static int enemyCount;
	/**
	 * Sprite ids that player shots (hitTest), the laser and the area clear treat as targets.
	 */
	public static int[] enemyIds = { 40, 41, 42, 36, 37, 38, 39, 19, 20, 21, 25, 26 };
	public static int[] allyIds = { 44, 10, 11, 12, 22, 23, 24 };
	/**
	 * Health bar colours indexed by hp*10/maxHp, clamped to 0..10, so a sprite at 55% health uses
	 * entry 5.
	 */
	public static final int[] HP_COLORS = { 8061696, 16719104, 8661248, 9194240, 9199104, 9729536, 9869056, 6395392, 5083648,
			2328064, 58880 };
	public static int[][] hpBars = new int[20][6];
	public static boolean returning = false;
	/**
	 * Percent chance of an item drop by honorLevel; levels past the end use the last entry.
	 */
	public static final int[] DROP_CHANCE = { 20, 20, 25, 30, 35, 40 };
	public static int itemCount;
	public static final String[] SKILL_RANKS = { "\u5931\u53bb", "\u521d\u7ea7", "\u4e2d\u7ea7", "\u9ad8\u7ea7" };
	public static final String[] SKILL_NAMES = { "\u95ea\u5149\u5f39", "\u4f53\u529b\u6062\u590d", "\u95ea\u7535\u653b\u51fb",
			"\u7535\u78c1\u98ce\u66b4", "\u653b\u51fb\u5f3a\u5316", "\u9632\u62a4\u7f69", "\u56de\u57ce\u5377" };
	public static final String[] WEAPON_NAMES = { "\u706b\u70ae", "\u706b\u7bad\u70ae", "\u6fc0\u5149\u70ae" };
	/**
	 * Tile cell per level that returnHome walks the player back to.
	 */
	public static final int[][] HOME_CELLS = { { 10, 47 }, { 12, 38 }, { 9, 88 }, { 68, 69 }, { 46, 86 }, { 14, 55 }, { 46, 18 }, { 19, 79 },
			{ 64, 92 } };
	/**
	 * Per shot kind {base action, step per facing}. The shot's action is base + (dir % 4) * step +
	 * frameOffset; e.g. kind 0 facing down (2) with offset 1 gets action 0 + 2*3 + 1 = 7.
	 */
	public static final int[][] SHOT_FRAMES = { { 0, 3 }, { 16, 3 }, { 12, 1 }, { 33, 0 }, { 34, 0 }, { 28, 1 }, { 34, 0 } };
	/**
	 * Homing shots store their heading as action = dirOrder[heading] + 16, and reading
	 * dirOrder[action - 16] turns it back into the heading. Both steps go through the same
	 * reversed table, which maps each value back to its own index.
	 */
	public static byte[] dirOrder = { 0, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1 };
	/**
	 * Twelve headings with components scaled by 100: index 0 points up, 3 left, 6 down and 9
	 * right. Movement is speed * component / 100.
	 */
	public static byte[][] dirVectors = { { 0, -100 }, { -34, -66 }, { -66, -34 }, { -100, 0 }, { -66, 34 }, { -34, 66 }, { 0, 100 }, { 34, 66 },
			{ 66, 34 }, { 100, 0 }, { 66, -34 }, { 34, -66 } };
	public static SpriteScreen shotSprite = null;
	/**
	 * Cannon cooldown in paints after each shot; the laser uses four times this value.
	 */
	public static int shotDelay = 2;
	/**
	 * Counted down once per paintWorld. Movement with the laser and all firing wait for it to
	 * reach 0, and -1 holds the laser lock until the laser animation ends.
	 */
	public static int shotCooldown;
	/**
	 * Slot pool of {state, x, y, action, frame*100+tick, kind, speed, target, pending launch
	 * direction+1, -, last dx, last dy, age}. State is 0 free, 1 flying, 2 hit. Field 7 is a box
	 * index or -1 for homing kinds, but a DIRS row for kinds 0 and 6, which is why removeBox
	 * leaves kind 0 alone.
	 */
	public static int[][] shots = new int[20][13];
	/**
	 * Candidate homing targets gathered by fireHoming as {box index, distance score}; at most ten
	 * are kept.
	 */
	public static int[][] targets = new int[10][2];
	public static int targetCount;
	/**
	 * Damage factor of the current weapon at its level from weaponStats. Player hits deal attack *
	 * shotPower / 10, e.g. attack 40 with power 15 gives 60 before defense.
	 */
	public static int shotPower;
	/**
	 * Banner animation state: paint adds bannerAccel to bannerSpeed and bannerSpeed to
	 * bannerHeight each frame, and a height of 0 means no banner.
	 */
	public static int bannerAccel;
	public static int bannerHeight;
	public static int bannerType;
	public static int bannerSpeed;
	public static int bannerHold;
	public static boolean bannerSticky;
	/**
	 * Strip in front of the player, in world pixels, that autoAim checks for enemies.
	 */
	public static int aimX;
	public static int aimY;
	public static int aimW;
	public static int aimH;
	public static int honorLevel;
	public static int baseAttack;
	public static int boostTimer;
	public static int honor;
	public static int exp;
	public static int[] items;
	public static int lives;
	public static int levelUpTimer;
	public static int[][] playerStats;
	/**
	 * Honor needed to climb from each rank to the next; updateHonor subtracts the step on each
	 * rank-up, so honor is always measured within the current rank.
	 */
	public static int[] honorSteps = { 20, 40, 160, 640, 1280, 1680, 2180, 3180, 4480, 5580, 6280, 7080, 9280, 12280, 15080,
			19580, 23080, 30080 };
	public static int honorRank;
	public static int[][] levelScores;
	public static int[][] levelBests;
	public static String noticeText;
	public static int[][] kudos;
	public static int[] skillLevels;
	public static int weaponCount;
	public static int savedWeapon;
	public static int weapon = 0;
	public static int[] weaponExp;
	public static int[] weaponLevels;
	public static int[][][] weaponStats;
	/**
	 * For each weapon level, which of the player's spread directions each cannon shot uses.
	 */
	public static final int[][] SPREAD_PATTERN = { { 0 }, { 0, 0 }, { 1, 0, 2 }, { 1, 0, 0, 2 }, { 1, 0, 0, 2 } };
	public static boolean autoFireOption = false;
	public static boolean autoFire = autoFireOption;
	public static int[][] scoreRates;
	/**
	 * Per-type event counts for the level. Entry 4 is seeded from scoreRates[4][level] and acts as
	 * the multiplier in setScore.
	 */
	public static int[] scoreCounts = new int[8];
	public static int[] bestCounts = new int[8];
	public static int totalScore;
	public static int progressRate;
	public static int progressIndex;
	public static final int[] RANK_SCORES = { 1000, 3000, 6000, 10000, 99999 };
	public static int rankIndex;
	/**
	 * Off-screen image 72 pixels tall that holds the static HUD and is pasted at y 248. Setting
	 * hudDirty makes paint redraw it before the next frame.
	 */
	public static Image hudImage;
	public static Graphics hudGraphics;
	public static boolean hudDirty;
	/**
	 * Scratch minimap position; also written into bossRadarX/Y when the marker belongs to an ally
	 * core (ids 22 to 24), which the alarm rings circle around.
	 */
	public static int radarX;
	public static int radarY;
	public static int bossRadarX;
	public static int bossRadarY;
	/**
	 * alarm() starts rings only when this is 0. update counts it down, so alarms are at least 120
	 * ticks apart.
	 */
	public static int alarmCooldown;
	public static int alarmRadius;
	public static int alarmRings;
	/**
	 * Source rectangles {x, y, width, height} of the weapon level pip; the level-up blink cycles
	 * through rows 0 to 2 and the steady pip uses row 1.
	 */
	public static final int[][] LEVEL_MARKS = { { 19, 14, 4, 4 }, { 18, 8, 6, 6 }, { 16, 0, 8, 8 } };
	public static int levelUpBlink;
	/**
	 * Three stacked notice rows of {ticks left, image row, x, y}; row 0 is the newest.
	 */
	public static int[][] notices = new int[3][4];
	/**
	 * Camera rectangle scaled onto the 37 by 42 minimap, recomputed by updateViewBox.
	 */
	public static int viewBoxX;
	public static int viewBoxY;
	public static int viewBoxW;
	public static int viewBoxH;
	/**
	 * Per theme, two groups of two sprite ids whose markers drawHud bakes into the HUD; group i
	 * uses RADAR_ICONS[i] and the second id in a group uses the next icon frame.
	 */
	public static final byte[][][] RADAR_IDS = { { { 13, 16 }, { 22, 25 } }, { { 14, 17 }, { 23, 25 } }, { { 15, 18 }, { 24, 25 } } };
	public static final byte[][] RADAR_TARGETS = { { 44, 41 }, { 44, 40 }, { 44, 42 } };
	public static final int[][] RADAR_ICONS = { { 5, 5, 0, 14 }, { 8, 8, 0, 0 } };
	public static final int[] TARGET_ICON = { 6, 6, 0, 8 };
	public static int keyHint;
	public static int arrowTimer;
	public static int arrowDir;
	/**
	 * Digit sprite parameters for damage numbers; row 0 is used when the sprite already has a
	 * number showing, row 1 otherwise.
	 */
	public static final int[][] DAMAGE_DIGITS = { { 8, 9, 0, 11 }, { 9, 11, 0, 0 } };
	/**
	 * Skill icon grid in screen pixels: icon i sits in column i/2 and row i%2. drawHud subtracts
	 * 248 to draw into the HUD image.
	 */
	public static int skillIconX = 74;
	public static int skillIconY = 277;
	public static int skillIconDX = 37;
	public static int skillIconDY = 18;
	public static int skillIconSize = 16;
	/**
	 * While set, paint fills the honor bar 8 pixels a frame and then flies a spark to icon
	 * nextSkill, where the skill finally levels up.
	 */
	public static boolean honorFlying;
	public static int honorBar;
	public static int honorFlyX;
	public static int honorFlyY;
	public static int honorFlySpeed;
	public static int honorFlyFrames;
	/**
	 * Skill that the next honor rank raises; -1 means every skill is done, and from then on kills
	 * only add to the score counts.
	 */
	public static int nextSkill;
	public static int reviveTimer;
	public static int respawnTimer;
	public static boolean dead;
	public static int hurtFlash;
	public static int shotDamage;
	public static int playerShotDamage;
	/**
	 * Script ids per level; row 9 is loaded for every level before that level's own row.
	 */
	public static final byte[][] SCRIPTS = { { 26, 57, 58, 59, 60 }, { 0, 1, 2, 27, 28, 29, 30, 61, 62, 63, 64, 65, 66, 67, 104 },
			{ 3, 4, 31, 32, 68, 69, 70, 71, 72, 106 }, { 5, 6, 7, 8, 33, 34, 35, 51, 74, 75, 76, 77, 78, 79 },
			{ 9, 10, 11, 36, 37, 38, 52, 80, 81, 82, 83, 84 }, { 12, 13, 14, 39, 40, 53, 85, 86, 86, 87, 88 },
			{ 15, 16, 17, 41, 42, 43, 54, 89, 90, 91, 92, 93 }, { 18, 19, 20, 21, 44, 45, 46, 55, 94, 95, 96, 97, 98 },
			{ 22, 23, 24, 25, 47, 48, 49, 50, 56, 99, 100, 101, 102 }, { 103 } };
	/**
	 * Reused by checkTypes for every trigger to avoid building a new Vector each time.
	 */
	private static Vector scriptArgs = new Vector<>();
	/**
	 * Trigger tile the player last stood on, so checkPickups fires a tile's event once per entry
	 * except on level 0.
	 */
	public static int lastTrigger;
	public static boolean bossWarned;
	static int[][] debugBoxes = new int[2][4];
	public static int shakeSavedX;
	public static int shakeSavedY;
	public static int shake;
	/**
	 * Code of the last script command; updateCommand keeps working on it each tick until
	 * commandDone is set.
	 */
	private int command;
	boolean hintSwapped;
	public static boolean commandDone = true;
	/**
	 * Cleared by script commands that pause time. While it is false the attack boost stops
	 * counting down and the shield effect stops animating.
	 */
	public static boolean timeRunning = true;
	public static int keyTimer;
	public static int scriptKey;
	public static String bannerText;
	public static int viewCellX;
	public static int viewCellY;
	public static int waitTimer;
	public static int waitKeyMask;
	public static boolean inputLocked;

	/**
	 * Registers with the script runner at construction; initStep step 70 registers again after
	 * resetting the runner.
	 */
	public GameScene()
	{
		ScriptRunner.setHandler(this);
	}

	/**
	 * Runs every setup step 0 to 100 in order; only the listed step numbers do anything. Order
	 * matters: 30 loads the map, 40 centres the camera on the loaded player, 80 relies on sprites
	 * from 30, and 90 builds the HUD once sprites exist. items, kudos, weaponLevels, weaponStats,
	 * playerStats, scoreRates and skillLevels must already be assigned, since no step creates
	 * them.
	 */
	public final void init(int level)
	{
		GameScene.level = level;
		for (int i = 0; i <= 100; i++)
		{
			initStep(i);
		}
	}

	public final void initStep(int step)
	{
		switch (step)
		{
		case 0:
			controlEnabled = true;
			autoSpawn = true;
			boxCount = 0;
			// The box table is rebuilt for each level with 70 rows per layer, which caps how many
			// sprites can have collision boxes at once.
			boxes = new short[boxLayers][70][5];
			// Marks each pool slot free so no effect, hit flash or number from a previous level is
			// drawn.
			for (int i = 0; i < hitEffects.length; i++)
			{
				hitEffects[i][0] = -1;
			}
			for (int i = 0; i < effects.length; i++)
			{
				effects[i][0] = -1;
			}
			for (int i = 0; i < damageNumbers.length; i++)
			{
				damageNumbers[i][0] = 0;
			}
			levelUpBlink = 0;
			bannerHeight = 0;
			bannerSpeed = 0;
			bannerHold = 0;
			bannerAccel = 0;
			boostTimer = 0;
			baseAttack = 0;
			shotCooldown = 0;
			itemCount = 0;
			enemyCount = 0;
			spawnTimer = 0;
			reviveTimer = 0;
			respawnTimer = 0;
			keyHint = 0;
			arrowTimer = 0;
			dead = false;
			shieldActive = false;
			returning = false;
			honorFlying = false;
			bossWarned = false;
			return;
		case 10:
			return;
		case 30:
			loadLevel();
			return;
		case 40:
			if (player != null)
			{
				TileMap.follow(player.x, player.y - 30);
				return;
			}
			TileMap.follow(0, 0);
			return;
		case 50:
			resetScore();
			return;
		case 60:
			exiting = false;
			return;
		case 70:
			{
				// The script runner is reset first, so scripts from a previous level cannot keep
				// running, then the shared row 9 and this level's scripts are loaded and event
				// type 0 fires with the level number.
				ScriptRunner.reset();
				ScriptRunner.load(SCRIPTS[9], false);
				ScriptRunner.load(SCRIPTS[level], false);
				ScriptRunner.setHandler(this);
				triggerEvent(0, level);
				return;
			}
		case 80:
			effectSprite = new SpriteScreen(GameCanvas.resources, 33, false);
			hitSprite = new SpriteScreen(GameCanvas.resources, 43, false);
			shotSprite = new SpriteScreen(GameCanvas.resources, 35, false);
			// On level 0, sprite id 22 starts with a tenth of its health missing, and auto fire is
			// forced on.
			if (level == 0)
			{
				tempSprite = findSprite(22);
				tempSprite.hp -= tempSprite.maxHp / 10;
				autoFire = true;
			}
			for (int i = 0; i < kudos.length; i++)
			{
				kudos[i][0] = -1;
			}
			// A weapon whose level has reached the row count of weaponStats reuses the previous
			// row; e.g. with 4 rows, level 4 reads row 3. handleInput repeats this lookup when
			// switching weapons.
			if (weaponLevels[weapon] >= weaponStats.length)
			{
				shotPower = weaponStats[weaponLevels[weapon] - 1][weapon][0];
				return;
			}
			shotPower = weaponStats[weaponLevels[weapon]][weapon][0];
			return;
		case 90:
			createHud();
			GameCanvas.resources.load(22 + LEVEL_THEME[level]);
			GameCanvas.resources.load(10 + LEVEL_THEME[level]);
			GameCanvas.resources.load(19 + LEVEL_THEME[level]);
			GameCanvas.resources.load(13 + LEVEL_THEME[level]);
			GameCanvas.resources.load(26);
			GameCanvas.resources.load(43);
			GameCanvas.resources.load(44);
			GameCanvas.resources.load(35);
			GameCanvas.resources.load(34);
			GameCanvas.resources.load(45);
			// Loads the theme-specific resources; the ids per theme come only from these switches.
			switch (LEVEL_THEME[level])
			{
			case 0:
				GameCanvas.resources.load(36);
				GameCanvas.resources.load(37);
				GameCanvas.resources.load(27);
				GameCanvas.resources.load(30);
				break;
			case 1:
				GameCanvas.resources.load(36);
				GameCanvas.resources.load(37);
				GameCanvas.resources.load(7);
				break;
			case 2:
				GameCanvas.resources.load(39);
				break;
			default:
				break;
			}
			switch (LEVEL_THEME[level])
			{
			case 0:
				GameCanvas.resources.load(41);
				break;
			case 1:
				GameCanvas.resources.load(40);
				break;
			case 2:
				GameCanvas.resources.load(42);
				break;
			default:
				break;
			}
			// Preloads the effect animations used by skills and hits, so their first use does not
			// load mid-game.
			effectSprite.preloadAction(0);
			effectSprite.preloadAction(7);
			effectSprite.preloadAction(8);
			effectSprite.preloadAction(9);
			effectSprite.preloadAction(26);
			effectSprite.preloadAction(15);
			effectSprite.preloadAction(12);
			effectSprite.preloadAction(11);
			hintSwapped = false;
			break;
		default:
			break;
		}
	}

	/**
	 * Turns the loaded map entries into sprites. A sprite with id 44 becomes the player: on the
	 * first level the loaded sprite is kept, and on later levels the existing player object takes
	 * over the new sprite's slot and index, so its level and stats carry over. It finishes by
	 * recording where tile values 2 to 79 sit on the map.
	 */
	private void loadLevel()
	{
		TileMap.theme = LEVEL_THEME[level];
		TileMap.load(level, scenery, obstacles, sprites);
		for (int i = 0; i < scenery.size(); i++)
		{
			short[] data = (short[]) scenery.elementAt(i);
			SpriteScreen sprite;
			(sprite = new SpriteScreen(GameCanvas.resources, data[0], false)).setAction(0);
			sprite.setPosition(data[1], data[2]);
			scenery.setElementAt(sprite, i);
		}
		// obstacleCount is fixed here; paintWorld relies on it to split its combined index between
		// obstacles and sprites.
		obstacleCount = obstacles.size();
		obstacleCells = new byte[obstacles.size()][2];
		for (int i = 0; i < obstacles.size(); i++)
		{
			short[] data = (short[]) obstacles.elementAt(i);
			SpriteScreen sprite;
			(sprite = new SpriteScreen(GameCanvas.resources, data[0], false)).setAction(0);
			sprite.setPosition(data[1], data[2]);
			obstacles.setElementAt(sprite, i);
			obstacleCells[i][0] = (byte) (sprite.x / 8 & 0xff);
			obstacleCells[i][1] = (byte) (sprite.y / 8 & 0xff);
		}
		/* entries are id, x, y */
		for (int i = 0; i < sprites.size(); i++)
		{
			short[] data = (short[]) sprites.elementAt(i);
			SpriteScreen sprite;
			(sprite = new SpriteScreen(GameCanvas.resources, data[0], false)).activate();
			sprite.setAction(0);
			sprite.setPosition(data[1], data[2]);
			sprites.setElementAt(sprite, i);
			sprite.updateBox();
		}
		for (int i = 0; i < sprites.size(); i++)
		{
			SpriteScreen sprite;
			int id;
			if ((id = (sprite = (SpriteScreen) sprites.elementAt(i)).getId()) == 44)
			{
				if (player == null)
				{
					player = sprite;
				}
				else
				{
					player.setAction(0);
					// The carried-over player is moved onto the new level's grid-aligned spawn
					// point before replacing the placeholder sprite in the vector.
					player.x = sprite.x - sprite.x % 8;
					player.y = sprite.y - sprite.y % 8;
					player.index = sprite.index;
					sprites.setElementAt(player, i);
				}
				/* align to the 8x8 grid */
				player.x -= player.x % 8;
				player.y -= player.y % 8;
				// The player always starts a level at full health and visible, with its box
				// updated at its own index.
				player.hp = player.maxHp;
				player.visible = true;
				player.syncBox(player.index);
				TileMap.follow(player.x, player.y - 30);
				updateViewBox();
			}
		}
		for (int i = 0; i < TileMap.cells.length; i++)
		{
			for (int j = 0; j < TileMap.cells[i].length; j++)
			{
				// Values 0 and 1 are skipped, and values at or above the table size are ignored,
				// so the array cannot overflow.
				if (TileMap.cells[i][j] > 1 && TileMap.cells[i][j] < tilePositions.length)
				{
					tilePositions[TileMap.cells[i][j]][0] = (short) (i * TileMap.tileWidth);
					tilePositions[TileMap.cells[i][j]][1] = (short) (j * TileMap.tileHeight);
				}
			}
		}
	}

	/**
	 * Drops every sprite and the map, and the shared effect sprites, so the next init starts
	 * empty.
	 */
	private void clearLevel()
	{
		scenery.removeAllElements();
		obstacles.removeAllElements();
		sprites.removeAllElements();
		TileMap.clear();
		shotSprite = null;
		hitSprite = null;
		effectSprite = null;
		tempSprite = null;
	}

	public final void release()
	{
		clearLevel();
	}

	/**
	 * Returns the first sprite with that id in vector order, or null.
	 */
	public static final SpriteScreen findSprite(int id)
	{
		for (int i = 0; i < sprites.size(); i++)
		{
			SpriteScreen sprite;
			if ((sprite = (SpriteScreen) sprites.elementAt(i)).getId() == id)
			{
				return sprite;
			}
		}
		return null;
	}

	/**
	 * A negative index gives null, so a -1 from SpriteScreen.findIndex passes straight through;
	 * any other index must be in range.
	 */
	public static final SpriteScreen getSprite(int index)
	{
		if (index < 0)
		{
			return null;
		}
		return (SpriteScreen) sprites.elementAt(index);
	}

	/**
	 * First sprite with the id inside the square x±rangeX, y±rangeY; the edges count as inside.
	 */
	public static final SpriteScreen findSpriteNear(int id, int x, int y, int rangeX, int rangeY)
	{
		for (int i = 0; i < sprites.size(); i++)
		{
			SpriteScreen sprite;
			if ((sprite = (SpriteScreen) sprites.elementAt(i)).getId() == id && sprite.x >= x - rangeX && sprite.y >= y - rangeY && sprite.x <= x + rangeX
					&& sprite.y <= y + rangeY)
			{
				return sprite;
			}
		}
		return null;
	}

	/**
	 * Same test as findSpriteNear, but collects every match in vector order.
	 */
	public static final Vector findSpritesNear(int id, int x, int y, int rangeX, int rangeY)
	{
		Vector result = new Vector<>();
		for (int i = 0; i < sprites.size(); i++)
		{
			SpriteScreen sprite;
			if ((sprite = (SpriteScreen) sprites.elementAt(i)).getId() == id && sprite.x >= x - rangeX && sprite.y >= y - rangeY && sprite.x <= x + rangeX
					&& sprite.y <= y + rangeY)
			{
				result.addElement(sprite);
			}
		}
		return result;
	}

	/**
	 * One game tick, in this order: exit handling, pending area clear, script command, obstacle
	 * and sprite animation, timed spawning, the return-home walk, and then player input and
	 * timers. While exiting with a banner still showing, the whole tick is skipped, which freezes
	 * the level until the banner closes.
	 */
	public final void update()
	{
		frameCount++;
		if (exiting)
		{
			if (bannerHeight != 0)
			{
				return;
			}
			// exitDelay only counts once the banner has closed; the first such tick still runs the
			// rest of update, and the second calls leaveLevel.
			exitDelay++;
			if (exitDelay >= 2)
			{
				leaveLevel();
				exitDelay = 0;
				return;
			}
		}
		if (clearPending)
		{
			for (int i = 0; i < sprites.size(); i++)
			{
				SpriteScreen sprite;
				// The cleared window runs from 168 px left to 120 px right and from 224 px above
				// to 160 px below the destroyed target; bosses 40 to 42 are exempt.
				if ((sprite = (SpriteScreen) sprites.elementAt(i)).x >= clearX - 168 && sprite.y >= clearY - 224 && sprite.x <= clearX + 120 && sprite.y <= clearY + 160)
				{
					for (int j = 0; j < enemyIds.length; j++)
					{
						if (sprite.type == enemyIds[j] && sprite.type != 40 && sprite.type != 41 && sprite.type != 42)
						{
							// A negative power is applied as exactly maxHp, so the kill does not
							// depend on defense; i steps back because removeSprite shifts later
							// sprites down.
							damage(sprite.index, -sprite.maxHp, sprite.x, sprite.y, true, false, true);
							i--;
						}
					}
				}
			}
			clearPending = false;
		}
		if (!ScriptRunner.isFinished())
		{
			updateCommand();
		}
		else
		{
			// With no script running, script-spawned counts reset and time always runs.
			scriptSpawns = 0;
			timeRunning = true;
		}
		for (int i = 0; i < obstacles.size(); i++)
		{
			SpriteScreen sprite;
			(sprite = (SpriteScreen) obstacles.elementAt(i)).animate(true);
		}
		for (int i = 0; i < sprites.size(); i++)
		{
			SpriteScreen sprite;
			int id;
			// The player (44) is handled after this loop; id 15 gets only the shared timers below,
			// and pads 16 to 18 only count down their padTimer.
			if ((id = (sprite = (SpriteScreen) sprites.elementAt(i)).getId()) != 44)
			{
				if (id != 15)
				{
					if (id != 16 && id != 17 && id != 18)
					{
						if (id == 34)
						{
							sprite.updateItem();
						}
						else if (SpriteScreen.isEnemy(id, false))
						{
							sprite.updateEnemy();
						}
						else if (SpriteScreen.isAlly(id, false, false))
						{
							sprite.updateAlly();
							// Bases 10 to 12 that are idle or above 60% health drop any wounded
							// marker (effect action 5) within 32 px of them.
							if (id >= 10 && id <= 12 && (sprite.getAction() == 0 || sprite.hp > sprite.maxHp / 10 * 6))
							{
								for (int j = 0; j < effects.length; j++)
								{
									if (effects[j][3] == 5 && Draw.pointInRect(effects[j][1], effects[j][2], sprite.x - 32, sprite.y - 32, 64, 64))
									{
										effects[j][0] = -1;
									}
								}
							}
						}
					}
					else if (sprite.padTimer > 0)
					{
						// Pads set to padTimer 100 by checkPickups return to action 0 when it runs
						// out and can then heal again.
						sprite.padTimer--;
						if (sprite.padTimer == 0)
						{
							sprite.setAction(0);
						}
					}
				}
				if (id != 44)
				{
					sprite.stagger -= sprite.stagger == 0 ? 0 : 1;
					sprite.hitCooldown -= sprite.hitCooldown == 0 ? 0 : 1;
					int action;
					// When a one-shot pose (action 8 or higher) finishes its loop, the sprite goes
					// back to idle facing the same way.
					if (sprite.animate(true) && (action = sprite.getAction()) >= 8)
					{
						sprite.setAction(0 + action % 4);
					}
				}
			}
		}
		spawnTimer++;
		// Every 200 ticks, while autospawn is on and at most 12 enemies are counted, each
		// switched-on spawner of the level tries four spawns; spawnEnemy skips them if no spawner
		// sprite (id 26) is still within 48 px.
		if (spawnTimer >= 200 && autoSpawn && enemyCount <= 12)
		{
			for (int i = 0; i < SPAWNERS[level].length; i++)
			{
				if (spawnerActive[level][i])
				{
					for (int j = 0; j < 4; j++)
					{
						int id;
						// The final level always spawns id 39; other levels spawn id 37 when the
						// 0..100 roll is 80 or more, and id 36 otherwise.
						if (level == LEVEL_THEME.length - 1)
						{
							id = 39;
						}
						else if (Draw.random(0, 100) >= 80)
						{
							id = 37;
						}
						else
						{
							id = 36;
						}
						spawnEnemy(id, true, 2, i, SPAWNERS[level][i][0] * TileMap.tileWidth + TileMap.tileWidth / 2, SPAWNERS[level][i][1] * TileMap.tileHeight, enemyLevel, true);
					}
				}
			}
			spawnTimer = 0;
		}
		// While the player walks home, input, player timers and pose handling are all skipped for
		// this tick.
		if (returning)
		{
			returnHome();
			return;
		}
		if (player != null)
		{
			// Keys 32 and 64 switch the canvas to state 7 or 9 with resumeFlag set, unless a
			// script has locked input; no movement or firing is handled on that tick.
			if (GameCanvas.isKeyPressed(32))
			{
				if (!inputLocked)
				{
					GameCanvas.resumeFlag = true;
					GameCanvas.setState(7, true);
				}
			}
			else if (GameCanvas.isKeyPressed(64))
			{
				if (!inputLocked)
				{
					GameCanvas.resumeFlag = true;
					GameCanvas.setState(9, true);
				}
			}
			else
			{
				handleInput();
			}
			player.stunTime -= player.stunTime == 0 ? 0 : 1;
			player.hitCooldown -= player.hitCooldown == 0 ? 0 : 1;
			player.shieldTime -= player.shieldTime == 0 ? 0 : 1;
			alarmCooldown -= alarmCooldown == 0 ? 0 : 1;
			// When the boost runs out, attack returns to the value saved by castSkill(4) or
			// adjusted by levelUp.
			if (boostTimer > 0 && timeRunning)
			{
				boostTimer--;
				if (boostTimer == 0)
				{
					player.attack = baseAttack;
				}
			}
			if (levelUpTimer > 0)
			{
				updateLevelUp();
			}
			// Death runs as a chain: respawnTimer ends and starts the walk home with banner 9,
			// returnHome sets reviveTimer, and reviveTimer restores full health and plays the
			// appear skill 7.
			if (respawnTimer > 0)
			{
				respawnTimer--;
				if (respawnTimer == 0)
				{
					returning = true;
					showBanner(9, false);
				}
			}
			if (reviveTimer > 0)
			{
				reviveTimer--;
				if (reviveTimer == 0)
				{
					dead = false;
					player.hp = player.maxHp;
					castSkill(7);
				}
			}
			/* use a carried healing item when health is low */
			if (player.hp < player.maxHp / 3)
			{
				for (int i = 0; i < items.length; i++)
				{
					if (items[i] == 1)
					{
						castSkill(items[i]);
						items[i] = -1;
						addScore(2);
						break;
					}
				}
			}
			int action = player.getAction();
			// poseLoops holds a hurt or shot pose for that many extra animation loops before
			// returning to idle.
			if (player.animate(true) && (action >= 16 && action < 20 || action >= 8 && action < 12 || action >= 12 && action < 16))
			{
				if (poseLoops <= 0)
				{
					player.changeAction(0 + player.getAction() % 4);
					player.syncBox(player.index);
					return;
				}
				poseLoops--;
			}
		}
	}

	/**
	 * Reads one frame of player input. It returns at once while dead, locked, disabled, stunned or
	 * exiting. It then handles at most one item, skill or weapon-switch key, one 8-pixel move, and
	 * one attack, then resolves the move and updates the camera, minimap and pickups.
	 */
	public static final void handleInput()
	{
		if (dead)
		{
			return;
		}
		if (inputLocked)
		{
			return;
		}
		if (!controlEnabled)
		{
			return;
		}
		if (player.stunTime > 0)
		{
			return;
		}
		if (exiting)
		{
			return;
		}
		int oldX = player.x;
		int oldY = player.y;
		// Only one of these keys is acted on per tick, tested in this order.
		if (GameCanvas.isKeyPressed(512))
		{
			useItem(0);
		}
		else if (GameCanvas.isKeyPressed(1024))
		{
			useItem(1);
		}
		else if (GameCanvas.isKeyPressed(256))
		{
			useItem(2);
		}
		else if (GameCanvas.isKeyPressed(8192))
		{
			if (level > 0)
			{
				castSkill(6);
			}
		}
		else if (GameCanvas.isKeyPressed(524288))
		{
			// Weapons cycle through the first weaponCount entries; shotPower uses the same
			// last-row clamp as initStep.
			weapon++;
			if (weapon >= weaponCount)
			{
				weapon = 0;
			}
			if (weaponCount > 1)
			{
				levelUpBlink = 0;
				if (weaponLevels[weapon] >= weaponStats.length)
				{
					shotPower = weaponStats[weaponLevels[weapon] - 1][weapon][0];
				}
				else
				{
					shotPower = weaponStats[weaponLevels[weapon]][weapon][0];
				}
			}
			hudDirty = true;
		}
		// The laser blocks movement while its cooldown is non-zero; the other weapons can move
		// while firing.
		if (shotCooldown == 0 || weapon != 2)
		{
			// Each mask combines two key bits, so either key works. The checks run up, down, left,
			// right, and only the first match moves; with none pressed, a walking pose (4 to 7)
			// returns to idle.
			if (!GameCanvas.isKeyPressed(4097) && !GameCanvas.isKeyDown(4097))
			{
				if (!GameCanvas.isKeyPressed(262146) && !GameCanvas.isKeyDown(262146))
				{
					if (!GameCanvas.isKeyPressed(16388) && !GameCanvas.isKeyDown(16388))
					{
						if (!GameCanvas.isKeyPressed(65544) && !GameCanvas.isKeyDown(65544))
						{
							int action;
							if ((action = player.getAction()) >= 4 && action < 8)
							{
								player.changeAction(0 + action % 4);
								player.syncBox(player.index);
							}
						}
						else
						{
							player.changeAction(7);
							player.x += 8;
						}
					}
					else
					{
						player.changeAction(5);
						player.x -= 8;
					}
				}
				else
				{
					player.changeAction(6);
					player.y += 8;
				}
			}
			else
			{
				player.changeAction(4);
				player.y -= 8;
			}
		}
		// Auto fire aims for the cannon and rockets only. A manual shot needs a fresh press of
		// 32784, except the cannon, which also fires while the key is held.
		if (shotCooldown == 0)
		{
			if (autoFire && weapon != 2)
			{
				autoAim();
			}
			else
			{
				int action = player.getAction();
				if (GameCanvas.isKeyPressed(32784) || GameCanvas.isKeyDown(32784) && weapon == 0)
				{
					if (weapon == 0)
					{
						// The cannon's box set grows with weapon level: 4, 6, 9, 10, 10.
						fire(action, (new int[] { 4, 6, 9, 10, 10 })[weaponLevels[weapon]], -1);
					}
					else if (weapon == 2)
					{
						fire(action, 5, -1);
						// Replaces the cooldown of 8 that addShot just set with -1, which
						// paintWorld never counts down; the laser case sets it to 1 when its
						// animation ends, so the player stays locked until then.
						shotCooldown = -1;
					}
					else if (weapon == 1)
					{
						fireHoming(action, true);
					}
				}
			}
		}
		if (oldX != player.x || oldY != player.y)
		{
			// resolveMove may push the player back; camera, minimap and pickups update only if the
			// position really changed.
			player.resolveMove(oldX, oldY, true, false);
			if (oldX != player.x || oldY != player.y)
			{
				player.syncBox(player.index);
				TileMap.follow(player.x, player.y - 30);
				updateViewBox();
				checkPickups();
			}
		}
	}

	/**
	 * Builds a 32 px strip from the player to the screen edge in the facing direction. Horizontal
	 * strips are raised by 38 px (16 + 22). Example, facing up: x from player.x-16, 32 wide, y
	 * from camY down to player.y. The cannon fires only if an enemy body box overlaps the strip;
	 * rockets fire only when fireHoming finds an on-screen target.
	 */
	public static final void autoAim()
	{
		int action;
		switch ((action = player.getAction()) % 4)
		{
		case 0:
			aimX = player.x - 16;
			aimY = TileMap.camY;
			aimW = 32;
			aimH = player.y - TileMap.camY;
			break;
		case 1:
			aimX = TileMap.camX;
			aimY = player.y - 16 - 22;
			aimW = player.x - TileMap.camX;
			aimH = 32;
			break;
		case 2:
			aimX = player.x - 16;
			aimY = player.y;
			aimW = 32;
			aimH = Sound.viewHeight - (player.y - TileMap.camY);
			break;
		case 3:
			aimX = player.x;
			aimY = player.y - 16 - 22;
			aimW = Sound.viewWidth - (player.x - TileMap.camX);
			aimH = 32;
			break;
		default:
			break;
		}
		if (weapon == 0)
		{
			for (int i = 0; i < boxCount; i++)
			{
				if (boxes[0][i][0] != player.getId() && SpriteScreen.isEnemy(boxes[0][i][0], true) && aimX + aimW > boxes[0][i][1]
						&& aimX < boxes[0][i][1] + boxes[0][i][3] && aimY + aimH > boxes[0][i][2] && aimY < boxes[0][i][2] + boxes[0][i][4])
				{
					fire(action, (new int[] { 4, 6, 9, 10, 10 })[weaponLevels[weapon]], -1);
					return;
				}
			}
		}
		else if (weapon == 1)
		{
			fireHoming(action, false);
		}
	}

	/**
	 * Switches the player to a firing pose (8 + facing, or 16 + facing for rockets) and reads the
	 * box set chosen by count; each returned rectangle's centre launches one shot. If the player
	 * was walking, the walk pose and frame are restored afterwards so the stride continues.
	 */
	public static final void fire(int dir, int count, int target)
	{
		int action = player.getAction();
		int frame = 0;
		int restore = 0;
		if (action / 4 == 1)
		{
			frame = player.getFrame();
			restore = 1;
		}
		player.changeAction((weapon == 1 ? 16 : 8) + dir % 4);
		int shotCount = player.getBoxes(SpriteScreen.rects, count, 0);
		if (weapon == 0)
		{
			for (int i = 0; i < shotCount; i++)
			{
				// Picks a frame variant per cannon shot: levels 0 to 1 always use 1, level 2 uses
				// the shot number, and higher levels use 0 for the first shot, 2 for the fourth
				// and 1 for the rest.
				int frameOffset = weaponLevels[weapon] < 2 ? 1 : weaponLevels[weapon] == 2 ? i : i == 0 ? 0 : i == 3 ? 2 : 1;
				addShot(SpriteScreen.rects[i * 4 + 0] + SpriteScreen.rects[i * 4 + 2] / 2, SpriteScreen.rects[i * 4 + 1] + SpriteScreen.rects[i * 4 + 3] / 2, dir, weapon,
						SpriteScreen.spreadDirs[dir % 4][SPREAD_PATTERN[weaponLevels[weapon]][i]], frameOffset);
			}
			// The cannon also damages at once any enemy inside the player's box set 12, as well as
			// launching shots.
			player.getBoxes(SpriteScreen.rects, 12, 0);
			int hitX = SpriteScreen.rects[0];
			int hitY = SpriteScreen.rects[1];
			int hitW = SpriteScreen.rects[2];
			int hitH = SpriteScreen.rects[3];
			for (int i = 0; i < boxCount; i++)
			{
				if (boxes[0][i][0] >= 0 && hitX + hitW > boxes[0][i][1] && hitX < boxes[0][i][1] + boxes[0][i][3] && hitY + hitH > boxes[0][i][2]
						&& hitY < boxes[0][i][2] + boxes[0][i][4] && SpriteScreen.isEnemy(boxes[0][i][0], false))
				{
					damage(i, player.attack * shotPower / 10, boxes[0][i][1] + boxes[0][i][3] / 2, boxes[0][i][2] + boxes[0][i][4] / 2, true, false,
							true);
				}
			}
		}
		else
		{
			// Rockets and laser all share one target box index, or -1 for none.
			for (int i = 0; i < shotCount; i++)
			{
				addShot(SpriteScreen.rects[i * 4 + 0] + SpriteScreen.rects[i * 4 + 2] / 2, SpriteScreen.rects[i * 4 + 1] + SpriteScreen.rects[i * 4 + 3] / 2, dir, weapon, target, 0);
			}
		}
		if (restore != 0)
		{
			player.changeAction(action);
			player.setFrame(frame);
		}
	}

	/**
	 * Scores each on-screen enemy by the smaller of its x and y distance, so an enemy at dx 100,
	 * dy 5 scores 5. The lowest score wins and ties keep the earlier box. With no candidate it
	 * fires untargeted only when force is set, which manual fire does and auto fire does not.
	 */
	public static final void fireHoming(int dir, boolean force)
	{
		int best = 0;
		int bestDistance = 0;
		targetCount = 0;
		for (int i = 0; i < boxCount; i++)
		{
			if (boxes[0][i][0] != player.getId() && SpriteScreen.isEnemy(boxes[0][i][0], true) && rectOnScreen(boxes[0][i][1], boxes[0][i][2], boxes[0][i][3], boxes[0][i][4]))
			{
				int dx = boxes[0][i][1] + boxes[0][i][3] / 2 - player.x;
				int dy = boxes[0][i][2] + boxes[0][i][4] / 2 - player.y;
				int absX = dx >= 0 ? dx : -dx;
				int absY = dy >= 0 ? dy : -dy;
				targets[targetCount][0] = i;
				targets[targetCount][1] = absX < absY ? absX : absY;
				targetCount++;
				if (targetCount >= targets.length)
				{
					break;
				}
			}
		}
		for (int i = 0; i < targetCount; i++)
		{
			if (i == 0 || targets[i][1] < bestDistance)
			{
				best = targets[i][0];
				bestDistance = targets[i][1];
			}
		}
		if (targetCount > 0)
		{
			fire(dir, 4, best);
			return;
		}
		if (force)
		{
			fire(dir, 4, -1);
		}
	}

	/**
	 * A negative slot value means empty; using an item casts the skill numbered by its value,
	 * empties the slot and counts score type 2.
	 */
	public static final void useItem(int slot)
	{
		if (items[slot] > -1)
		{
			castSkill(items[slot]);
			items[slot] = -1;
			addScore(2);
		}
	}

	/**
	 * Starts a skill by number; negative numbers do nothing. Long-running skills create an effect
	 * whose last argument is an updateEffect kind, and that effect finishes the work (damage,
	 * stun, teleport) when it ends.
	 */
	public static final void castSkill(int skill)
	{
		if (skill < 0)
		{
			return;
		}
		switch (skill)
		{
		case 0:
			controlEnabled = false;
			// A screen-space effect at (120, 160): its world flag is off, so it is drawn without
			// the camera offset, and updateEffect kind 0 stuns on-screen enemies when it ends.
			addEffect(11, 0, 120, 160, 1, 0, false, false, false, player.index, skill);
			return;
		case 1:
			addEffect(14, player.index, player.x, player.y, 1, 3, true, true, true, player.index, -1);
			for (int i = 0; i < sprites.size(); i++)
			{
				SpriteScreen sprite = (SpriteScreen) sprites.elementAt(i);
				for (int j = 0; j < allyIds.length; j++)
				{
					if (sprite.type == allyIds[j] && (sprite.getAction() == 1 || !SpriteScreen.isAlly(sprite.type, false, false)))
					{
						// Heals a third of maxHp times (skill level + 1), with levels below 0
						// counted as 0; e.g. maxHp 300 at level 1 gains 200, then is capped at
						// maxHp.
						sprite.hp += sprite.maxHp / 3 * (Math.max(skillLevels[1], 0) + 1);
						if (sprite.hp > sprite.maxHp)
						{
							sprite.hp = sprite.maxHp;
						}
						// A themed base or core healed above 60% stops being wounded and loses
						// every effect attached to it.
						if ((sprite.type == 10 + LEVEL_THEME[level] || sprite.type == 22 + LEVEL_THEME[level]) && sprite.hp > sprite.maxHp / 10 * 6)
						{
							sprite.wounded = false;
							for (int k = 0; k < effects.length; k++)
							{
								if (sprite.index == effects[k][0])
								{
									effects[k][0] = -1;
								}
							}
						}
					}
				}
			}
			break;
		case 2:
			controlEnabled = false;
			addEffect(15, 0, 120, 160, 1, 0, false, false, false, -1, skill);
			return;
		case 3:
			if (skillLevels[3] >= 2)
			{
				// From skill level 2 three projectiles fan out; the direction goes in the hundreds
				// digit of the action (dir*100 + 16), which paint strips with % 100 and
				// updateEffect reads with / 100.
				for (int i = 0; i < 3; i++)
				{
					addEffect(SpriteScreen.spreadDirs[player.getAction() % 4][i] * 100 + 16, 0, player.x, player.y, -1, 0, false, false, true, -1, skill);
				}
				break;
			}
			addEffect(player.getAction() % 4 * 100 + 16, 0, player.x, player.y, -1, 0, false, false, true, -1, skill);
			return;
		case 4:
			// baseAttack is saved only when no boost is running, so recasting refreshes the
			// 150-tick timer without stacking; attack 50 at level 1 becomes 50 + 30 = 80.
			if (boostTimer == 0)
			{
				baseAttack = player.attack;
				player.attack += player.attack * (skillLevels[4] == 0 ? 3 : skillLevels[4] == 1 ? 6 : 9) / 10;
			}
			boostTimer = 150;
			addEffect(17, player.index, player.x, player.y, 2, 3, true, true, true, player.index, -1);
			addNotice(2);
			return;
		case 5:
			// Shield lasts 6 * (10 + 2*(level+1)) ticks, e.g. 72 at level 0, and its effect loops
			// shieldTime/6 times.
			player.shieldTime = 6 * (10 + (skillLevels[5] + 1) * 2);
			addEffect(18, player.index, player.x, player.y, player.shieldTime / 6, 3, true, true, true, player.index, -1);
			return;
		case 6:
			// Skill 6 starts the teleport-out effect (kind 6) with a short shield; skill 7 plays
			// the appear effect (kind 7) used after returning home.
			controlEnabled = false;
			player.shieldTime = 18;
			addEffect(19, player.index, player.x, player.y, 1, 3, true, true, true, player.index, skill);
			return;
		case 7:
			player.shieldTime = 18;
			addEffect(20, player.index, player.x, player.y, 1, 3, true, true, true, player.index, skill);
			return;
		case 8:
			return;
		case 10:
			return;
		case 11:
			controlEnabled = false;
			addEffect(22, 0, player.x, player.y, 1, 0, true, false, true, player.index, skill);
			// Skill 11 costs the player a tenth of maxHp through hurtPlayer, which shields and hit
			// cooldown can still block.
			hurtPlayer(player.getAction(), 2, false, player.maxHp / 10);
			poseLoops = 2;
			break;
		default:
			break;
		}
	}

	/**
	 * Called by finishEffects for each live effect with a kind, after effectSprite has been set to
	 * that effect's position, action and frame, so getBoxes here measures the effect itself.
	 * finished is true only on the single call made after the effect's loops run out.
	 */
	public static final void updateEffect(int index, int kind, boolean finished)
	{
		switch (kind)
		{
		case 0:
		case 2:
			if (finished)
			{
				controlEnabled = true;
				for (int i = 0; i < sprites.size(); i++)
				{
					SpriteScreen sprite;
					// Both screen-wide skills reach enemies whose position lies within 16 px
					// outside the camera view.
					if ((sprite = (SpriteScreen) sprites.elementAt(i)).x >= TileMap.camX - 16 && sprite.y >= TileMap.camY - 16
							&& sprite.x <= TileMap.camX + Sound.screenWidth + 16 && sprite.y <= TileMap.camY + Sound.screenHeight + 16 && SpriteScreen.isEnemy(sprite.getId(), false))
					{
						if (kind == 0)
						{
							// Stun power 6, 8 or 12 by skill level, i.e. 36, 48 or 72 ticks
							// through stunEnemy.
							stunEnemy(sprite, skillLevels[0] == 0 ? 6 : skillLevels[0] == 1 ? 8 : 12, true);
						}
						else
						{
							// Fixed damage of 500, 1000 or 3000, passed negative so defense is
							// ignored; survivors get a draining effect (kind 8).
							int amount = skillLevels[2] <= 0 ? 500 : skillLevels[2] == 1 ? 1000 : 3000;
							if (!damage(sprite.index, -amount, sprite.x, sprite.y, false, false, true))
							{
								addEffect(21, sprite.index, sprite.x, sprite.y, 2, 4, true, true, true, sprite.index, 8);
							}
							else
							{
								i--;
							}
						}
					}
				}
			}
			break;
		case 1:
			return;
		case 3:
		case 12:
			{
				// The projectile moves 16 px per frame in the direction stored in its action's
				// hundreds digit, and is freed once its box leaves the screen.
				int dir = effects[index][3] / 100;
				effects[index][1] += DIRS[dir][0] * 8 * 2;
				effects[index][2] += DIRS[dir][1] * 8 * 2;
				effectSprite.getBoxes(SpriteScreen.rects, 2, 0);
				if (!rectOnScreen(SpriteScreen.rects[0], SpriteScreen.rects[1], SpriteScreen.rects[2], SpriteScreen.rects[3]))
				{
					effects[index][0] = -1;
					return;
				}
				for (int i = 0; i < sprites.size(); i++)
				{
					SpriteScreen sprite;
					if (boxes[0][i][0] >= 0 && boxes[0][i][0] != effectSprite.type && SpriteScreen.rects[0] + SpriteScreen.rects[2] > boxes[0][i][1]
							&& SpriteScreen.rects[0] < boxes[0][i][1] + boxes[0][i][3] && SpriteScreen.rects[1] + SpriteScreen.rects[3] > boxes[0][i][2]
							&& SpriteScreen.rects[1] < boxes[0][i][2] + boxes[0][i][4] && (i < sprites.size() && kind == 3
							&& SpriteScreen.isEnemy(boxes[0][i][0], false) || kind == 12 && boxes[0][i][0] == player.type)
							&& (sprite = (SpriteScreen) sprites.elementAt(i)).hitCooldown == 0)
					{
						if (sprite.type == player.type)
						{
							// Kind 12 pushes the player back twice and stuns it instead of dealing
							// damage.
							player.knockBack(dir % 4, true, 16, 3, 50);
							player.knockBack(dir % 4, true, 16, 3, 50);
							stunEnemy(sprite, 4, false);
						}
						else
						{
							// Kind 3 hits cost 2%, 3% or 4% of the target's maxHp by skill level,
							// e.g. 30 hp from a 1000-hp enemy at level 1.
							int percent = skillLevels[3] == 0 ? 2 : skillLevels[3] == 1 ? 3 : 4;
							int amount = sprite.maxHp * percent / 100;
							if (!damage(sprite.index, -amount, sprite.x, sprite.y, false, false, true))
							{
								stunEnemy(sprite, 4, true);
								addEffect(21, sprite.index, sprite.x, sprite.y, 4, 4, true, true, true, sprite.index, 8);
							}
							else
							{
								i--;
							}
						}
					}
				}
				break;
			}
		case 4:
			return;
		case 5:
			return;
		case 6:
			// On finish the walk home begins and any shield effect (action 18) is removed; until
			// then the player is hidden from the frame whose box set 4 is present.
			if (finished)
			{
				returning = true;
				for (int i = 0; i < effects.length; i++)
				{
					if (effects[i][3] == 18)
					{
						effects[i][0] = -1;
					}
				}
				break;
			}
			if (effectSprite.getBoxes(SpriteScreen.rects, 4, 0) > 0)
			{
				player.visible = false;
				player.setAction(player.getAction() % 4);
				return;
			}
			break;
		case 7:
			if (finished)
			{
				controlEnabled = true;
				/* move the player until it no longer overlaps anything */
				while (true)
				{
					// Nudges the player by random multiples of 16 px, up to 48 each way, until its
					// box set 1 overlaps nothing.
					player.getBoxes(SpriteScreen.rects, 1, 0);
					if (player.countHits(SpriteScreen.rects[0], SpriteScreen.rects[1], SpriteScreen.rects[2], SpriteScreen.rects[3]) <= 0)
					{
						return;
					}
					player.x += Draw.random(-3, 3) * 16;
					player.y += Draw.random(-3, 3) * 16;
				}
			}
			if (effectSprite.getBoxes(SpriteScreen.rects, 4, 0) > 0)
			{
				player.visible = true;
				return;
			}
			break;
		case 8:
			// Drains 1% of maxHp per frame, e.g. 10 hp from 1000; when health would drop to the
			// drain or below, a final hit of maxHp/20 goes through damage, so defense and kill
			// rewards apply.
			if (!finished && effects[index][0] < sprites.size())
			{
				tempSprite = (SpriteScreen) sprites.elementAt(effects[index][0]);
				int drain = tempSprite.maxHp / 100;
				if (tempSprite.hp <= drain)
				{
					damage(tempSprite.index, tempSprite.maxHp / 20, tempSprite.x, tempSprite.y, false, false, true);
					return;
				}
				tempSprite.hp -= drain;
				return;
			}
			break;
		case 9:
			if (!finished)
			{
				return;
			}
			break;
		case 10:
			return;
		case 11:
			if (finished)
			{
				controlEnabled = true;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Moves the player up to 64 px per tick on each axis toward the level's home cell, landing
	 * exactly on it. Example: x 1000 toward 800 goes 936, 872, 808, 800. On arrival a living
	 * player reappears with skill 7, and a dead one waits 30 ticks for update to revive it.
	 */
	public static final void returnHome()
	{
		int homeX = HOME_CELLS[level][0] * TileMap.tileWidth;
		int homeY = HOME_CELLS[level][1] * TileMap.tileHeight;
		if (player.x > homeX)
		{
			player.x -= 64;
			if (player.x < homeX)
			{
				player.x = homeX;
			}
		}
		else if (player.x < homeX)
		{
			player.x += 64;
			if (player.x > homeX)
			{
				player.x = homeX;
			}
		}
		if (player.y > homeY)
		{
			player.y -= 64;
			if (player.y < homeY)
			{
				player.y = homeY;
			}
		}
		else if (player.y < homeY)
		{
			player.y += 64;
			if (player.y > homeY)
			{
				player.y = homeY;
			}
		}
		if (player.x == homeX && player.y == homeY)
		{
			returning = false;
			if (!dead)
			{
				castSkill(7);
			}
			else
			{
				reviveTimer = 30;
			}
		}
		TileMap.follow(player.x, player.y - 30);
		player.syncBox(player.index);
		updateViewBox();
	}

	/**
	 * Shielded sprites ignore stuns. Stun lasts 6 ticks per power point and stops any movement or
	 * chase, and the star effect above the sprite loops stunTime/3 times.
	 */
	public static final void stunEnemy(SpriteScreen sprite, int power, boolean resetAction)
	{
		if (sprite.shieldTime > 0)
		{
			return;
		}
		sprite.stunTime = 6 * power;
		sprite.moving = false;
		sprite.chasing = false;
		sprite.moveStep = 0;
		if (resetAction)
		{
			sprite.setAction(0 + sprite.getAction() % 4);
		}
		int centerX = boxes[0][sprite.index][1] + boxes[0][sprite.index][3] / 2;
		short top = boxes[0][sprite.index][2];
		addEffect(2, sprite.index, centerX, top, sprite.stunTime / 3, 1, true, true, true, player.index, -1);
	}

	/**
	 * Restarts the banner from height 1 opening upward; paint runs the animation and a sticky
	 * banner stays open.
	 */
	public static final void showBanner(int type, boolean sticky)
	{
		bannerHeight = 1;
		bannerSpeed = 0;
		bannerAccel = 1;
		bannerType = type;
		bannerHold = 0;
		bannerSticky = sticky;
	}

	/**
	 * Starts two extra shrinking ring sets around the core's radar marker and shows notice 4, at
	 * most once per 120 ticks.
	 */
	public static final void alarm()
	{
		if (alarmCooldown == 0)
		{
			alarmRadius = 20;
			alarmCooldown = 120;
			alarmRings = 2;
			addNotice(4);
		}
	}

	public static final void addNotice(int id)
	{
		// Moves each active notice down one row, dropping whatever was in the last row, and raises
		// its y by a text line plus 2 px, so older notices stack upward.
		for (int i = notices.length - 2; i >= 0; i--)
		{
			if (notices[i][0] > 0)
			{
				for (int j = 0; j < notices[0].length; j++)
				{
					notices[i + 1][j] = notices[i][j];
				}
				notices[i + 1][3] -= Font.height + 2;
			}
		}
		notices[0][0] = 30;
		notices[0][1] = id;
		notices[0][2] = 5;
		// A new notice lasts 30 paints and sits just above the 72 px HUD.
		notices[0][3] = Sound.screenHeight - (72 + Font.height + 2);
	}

	/**
	 * Fires the script event for trigger tiles (value 105 or more) under the player or 3 px above,
	 * then handles every sprite overlapping the player's layer-1 box: heal pads, base pads and
	 * items.
	 */
	public static final void checkPickups()
	{
		int tile;
		int upperTile;
		if ((tile = TileMap.getTile(player.x, player.y)) < 105 && (upperTile = TileMap.getTile(player.x, player.y - 3)) >= 105)
		{
			tile = upperTile;
		}
		// A trigger tile fires once until the player steps onto a tile with a different value; on
		// level 0 it fires on every step.
		if (tile >= 105 && (tile != lastTrigger || level == 0))
		{
			triggerEvent(1, tile);
			lastTrigger = tile;
		}
		else if (tile != lastTrigger)
		{
			lastTrigger = 0;
		}
		int[] hits;
		if ((hits = SpriteScreen.findOverlaps(player.type, 0, boxes[1][player.index][1], boxes[1][player.index][2], boxes[1][player.index][3], boxes[1][player.index][4])) != null)
		{
			for (int h = 0; h < hits.length; h++)
			{
				int hit = hits[h];
				int slot = 0;
				int picked = 0;
				int keep = 0;
				// Finds the first empty item slot; slot is -1 when all are full, and the item then
				// stays on the map.
				for (int j = 0; j < items.length; j++)
				{
					if (items[j] == -1)
					{
						slot = j;
						break;
					}
					if (j == items.length - 1)
					{
						slot = -1;
					}
				}
				if (hit > -1)
				{
					switch (boxes[0][hit][0])
					{
					case 13:
					case 14:
					case 15:
					case 16:
					case 17:
					case 18:
						tempSprite = (SpriteScreen) sprites.elementAt(hit);
						if (tempSprite.getAction() == 0)
						{
							// Pads 16 to 18 heal allies through skill 1 and then rest for 100
							// ticks in action 1.
							if (boxes[0][hit][0] != 13 && boxes[0][hit][0] != 14 && boxes[0][hit][0] != 15)
							{
								keep = 1;
								castSkill(1);
								addNotice(3);
								tempSprite.setAction(1);
								tempSprite.padTimer = 100;
								break;
							}
							SpriteScreen base;
							(base = getSprite(SpriteScreen.findIndex(10 + LEVEL_THEME[level], 0, tempSprite.x - 48, tempSprite.y - 48, 96, 96))).hp = base.maxHp;
							base.setAction(1);
							tempSprite.setAction(1);
						}
						break;
					case 34:
						picked = 1;
						break;
					default:
						break;
					}
				}
				if (picked != 0 && slot > -1)
				{
					SpriteScreen item = getSprite(hit);
					items[slot] = item.itemType;
					addEffect(9, player.index, player.x, player.y, 1, 2, false, false, true, player.index, -1);
					showBanner(items[slot], false);
					if (keep == 0)
					{
						removeItem(hit);
						itemCount--;
					}
				}
			}
		}
	}

	/**
	 * Mode 0 always places a sprite, which damage uses for crate drops. Mode 1 is a random drop:
	 * at most 5 on the map, never on level 0, and only after the first honor level. The item's
	 * skill is re-rolled until it is unlocked (cheat mode skips this check), and its action is 1 +
	 * the item's skill.
	 */
	public static final void spawnItem(int type, int mode, int x, int y)
	{
		if (mode == 0)
		{
			SpriteScreen sprite = createSprite(type, mode, x, y);
			sprites.addElement(sprite);
			return;
		}
		if (itemCount < 5 && level > 0 && honorLevel > 0)
		{
			itemCount++;
			SpriteScreen sprite = createSprite(type, mode, x, y);
			do
			{
				sprite.itemType = Draw.random(0, 5);
			}
			while (!GameCanvas.cheatMode && skillLevels[sprite.itemType] == -1);
			sprite.setAction(mode + sprite.itemType);
			sprites.addElement(sprite);
		}
	}

	public static final void removeItem(int index)
	{
		removeSprite(index);
	}

	/**
	 * With needSpawner set, nothing spawns unless a spawner sprite (id 26) is within 48 px of the
	 * point. The enemy is moved to random spots up to 3 tiles away until its box is clear and the
	 * tile under it is not value 1, then it gets its spawner, path start, level and activation.
	 */
	public static final void spawnEnemy(int type, boolean active, int action, int spawnPoint, int x, int y, int enemyLevel, boolean needSpawner)
	{
		if (needSpawner && SpriteScreen.findIndex(26, 0, x - 48, y - 48, 96, 96) == -1)
		{
			return;
		}
		tempSprite = createSprite(type, action, x, y);
		tempSprite.getBoxes(SpriteScreen.rects, 1, 0);
		/* move to a random free spot near the spawn position */
		while (SpriteScreen.findBlocking(tempSprite.index, 1, SpriteScreen.rects[0], SpriteScreen.rects[1], SpriteScreen.rects[2], SpriteScreen.rects[3]) > -1 || TileMap.getTile(tempSprite.x, tempSprite.y) == 1)
		{
			tempSprite.setPosition(x + Draw.random(-3, 3) * TileMap.tileWidth, y + Draw.random(-3, 3) * TileMap.tileHeight);
			tempSprite.syncBox(tempSprite.index);
			tempSprite.getBoxes(SpriteScreen.rects, 1, 0);
		}
		if (spawnPoint >= 0)
		{
			tempSprite.spawnPoint = spawnPoint;
			tempSprite.pathStart = PATH_STARTS[level][spawnPoint];
		}
		tempSprite.active = active;
		tempSprite.level = enemyLevel;
		tempSprite.activate();
		sprites.addElement(tempSprite);
	}

	/**
	 * Creates a sprite with an action and position and gives it a collision box; it is not added
	 * to the sprite vector here.
	 */
	public static final SpriteScreen createSprite(int type, int action, int x, int y)
	{
		SpriteScreen sprite;
		(sprite = new SpriteScreen(GameCanvas.resources, type, false)).setAction(action);
		sprite.setPosition(x, y);
		sprite.updateBox();
		return sprite;
	}

	/**
	 * Keeps the indexing invariant after a removal. Effects attached to the sprite are freed,
	 * those of later sprites are shifted down, the box rows and homing targets shift in removeBox,
	 * and every later sprite's index drops by one. Callers looping over sprites must step back one
	 * position.
	 */
	public static final void removeSprite(int index)
	{
		for (int i = 0; i < effects.length; i++)
		{
			// Only effects with a paint layer of 0 or more count as attached; layer -1 effects use
			// field 0 for something else.
			if (effects[i][0] == index && effects[i][9] > -1)
			{
				effects[i][0] = -1;
			}
		}
		for (int i = 0; i < effects.length; i++)
		{
			if (effects[i][0] > index && effects[i][9] > -1)
			{
				effects[i][0]--;
			}
		}
		sprites.removeElementAt(index);
		removeBox(index);
		for (int i = index; i < sprites.size(); i++)
		{
			tempSprite = (SpriteScreen) sprites.elementAt(i);
			tempSprite.index--;
		}
	}

	/**
	 * Applies damage only when not dead, not shielded and out of hit cooldown, and only while
	 * stunTime is below 6. The hurt pose is set even when the damage itself is skipped. At 0 hp
	 * the player dies: with no lives left the level exits with banner 11, otherwise a life is
	 * spent and respawnTimer starts the return chain.
	 */
	public static final void hurtPlayer(int dir, int frames, boolean reverse, int amount)
	{
		if (dead)
		{
			return;
		}
		if (player.shieldTime > 0)
		{
			return;
		}
		if (player.hitCooldown > 0)
		{
			return;
		}
		if (player.stunTime < 6)
		{
			// The cooldown is hitDelay times frames, and poseLoops keeps the hurt pose for that
			// many extra animation loops.
			player.hitCooldown = player.hitDelay * frames;
			player.stunTime = 6;
			poseLoops = frames;
			player.hp -= amount;
			if (amount > 1)
			{
				hurtFlash = 6;
			}
			if (player.hp <= 0)
			{
				player.hp = 0;
				controlEnabled = false;
				player.visible = false;
				dead = true;
				addEffect(0, player.index, player.x, player.y, 1, 0, true, true, true, -1, -1);
				if (lives == 0)
				{
					exiting = true;
					showBanner(11, false);
				}
				else
				{
					lives--;
					respawnTimer = 30;
				}
			}
		}
		if (reverse)
		{
			// reverse turns the hurt pose to face the opposite way: 0 and 2 swap through 2 - dir,
			// and 1 and 3 swap through 4 - dir.
			player.setAction(12 + (dir % 2 == 0 ? 2 - dir % 4 : 4 - dir % 4));
			return;
		}
		player.setAction(12 + dir % 4);
	}

	/**
	 * Damages an ally and returns true only if it died. Idle themed bases cannot be hit, and the
	 * first hit on the themed core fires event 3 once.
	 */
	public static final boolean damageAlly(SpriteScreen ally, int amount)
	{
		if (ally == null)
		{
			return false;
		}
		if (ally.type == 10 + LEVEL_THEME[level] && ally.getAction() == 0)
		{
			return false;
		}
		if (!bossWarned && level > 0 && ally.type == 22 + LEVEL_THEME[level])
		{
			triggerEvent(3, 1);
			bossWarned = true;
		}
		ally.hp -= amount;
		ally.hitCooldown = ally.hitDelay;
		if (ally.hp <= 0)
		{
			addEffect(0, ally.index, ally.x, ally.y, 1, 0, true, true, true, -1, -1);
			if (ally.type != 22 && ally.type != 23 && ally.type != 24)
			{
				// A fallen base searches outward for its pad, starting 48 px away and growing 16
				// px each try; both are reset to action 0, so the base stays out until the player
				// steps on the pad. The loop ends only when a pad is found.
				int range = 48;
				SpriteScreen pad;
				do
				{
					pad = getSprite(SpriteScreen.findIndex(13 + LEVEL_THEME[level], 0, ally.x - range, ally.y - range, range * 2, range * 2));
					range += 16;
				}
				while (pad == null);
				ally.setAction(0);
				pad.setAction(0);
				ally.wounded = false;
			}
			else
			{
				// Losing a core (22 to 24) ends the level with banner 11.
				showBanner(11, false);
				exiting = true;
				removeSprite(ally.index);
			}
			return true;
		}
		// Below 40% health an ally is marked wounded once, with effect action 5 for bases or 4 for
		// cores.
		if (ally.hp < ally.maxHp / 10 * 4 && !ally.wounded)
		{
			if (ally.type != 22 && ally.type != 23 && ally.type != 24)
			{
				addEffect(5, ally.index, ally.x, ally.y, -1, 0, true, false, true, ally.index, -1);
			}
			else
			{
				addEffect(4, ally.index, ally.x, ally.y, -1, 0, true, false, true, ally.index, -1);
			}
			ally.wounded = true;
		}
		if (ally.type == 22 || ally.type == 23 || ally.type == 24)
		{
			alarm();
		}
		return false;
	}

	/**
	 * Applies one hit and returns true if the target died and was removed, so loops over sprites
	 * must step back. A negative power is a fixed amount; otherwise the amount is (power -
	 * defense) times 90% to 110%, at least 1, e.g. 50 against 20 gives 27 to 33. A kill awards
	 * kudos, exp and weapon exp, raises enemy level every 20 kills, fires boss and area-clear
	 * events, may drop an item, and shows the final number.
	 */
	public static final boolean damage(int index, int power, int x, int y, boolean showHit, boolean checkCooldown, boolean reward)
	{
		SpriteScreen target;
		if ((target = (SpriteScreen) sprites.elementAt(index)).invincible)
		{
			return false;
		}
		if (checkCooldown && target.hitCooldown > 0)
		{
			return false;
		}
		int amount;
		if (power < 0)
		{
			amount = -power;
		}
		else
		{
			int value;
			amount = (value = (power - target.defense) * Draw.random(90, 110) / 100) > 0 ? value : 1;
		}
		// Sprite type 25 takes exactly 1 damage per hit while shieldActive is set.
		if (target.type == 25 && shieldActive)
		{
			amount = 1;
		}
		target.hp -= amount;
		if (checkCooldown)
		{
			target.hitCooldown = 6;
		}
		if (target.hp <= 0)
		{
			if (SpriteScreen.isGuarded(target.type))
			{
				addKudos(1, x, y, 10);
				shieldActive = false;
			}
			else if (SpriteScreen.isAlly(target.type, false, false))
			{
				addKudos(5, x, y, 7);
			}
			else if (!SpriteScreen.isStructure(target.type) && reward)
			{
				addKudos(0, x, y, 10);
				exp += enemyStats[target.group][target.level][3];
				// Reaching the level's exp need resets exp to 0, so any excess is lost, and levels
				// up only below the top row of playerStats.
				if (exp >= playerStats[player.level][3] && !GameCanvas.cheatMode)
				{
					addEffect(10, player.index, player.x, player.y, 1, 2, false, false, true, player.index, 9);
					exp = 0;
					if (player.level < playerStats.length - 1)
					{
						levelUp();
					}
				}
				if (weapon < weaponLevels.length)
				{
					weaponExp[weapon] += enemyStats[target.group][target.level][3];
					// Weapon levels stop at 4; each level-up resets that weapon's exp and starts
					// the HUD pip blink.
					if (weaponLevels[weapon] < 4 && weaponExp[weapon] >= weaponStats[weaponLevels[weapon]][weapon][1])
					{
						weaponExp[weapon] = 0;
						weaponLevels[weapon]++;
						levelUpBlink = 1;
						if (weaponLevels[weapon] < weaponStats.length)
						{
							shotPower = weaponStats[weaponLevels[weapon]][weapon][0];
						}
					}
				}
				killCount++;
				if (killCount >= 20)
				{
					killCount = 0;
					if (enemyLevel < maxEnemyLevel)
					{
						enemyLevel++;
					}
				}
			}
			if (target.type == 40)
			{
				triggerEvent(5, level);
				GameCanvas.resources.unloadResource(21);
			}
			else if (target.type == 41)
			{
				GameCanvas.resources.unloadResource(20);
			}
			else if (target.type == 42)
			{
				triggerEvent(4, level);
				GameCanvas.resources.unloadResource(36);
			}
			else if (!clearPending && SpriteScreen.isAlly(target.type, true, true) && triggerAt(2, level, target.x / TileMap.tileWidth, target.y / TileMap.tileHeight)
					&& (SpriteScreen.isSpawner(target.type) || SpriteScreen.isStructure(target.type)))
			{
				clearPending = true;
				clearX = target.x;
				clearY = target.y;
				// Destroying a spawner (26) adds 1500 to every other spawner's maxHp and refills
				// them.
				if (target.type == 26)
				{
					for (int i = 0; i < sprites.size(); i++)
					{
						tempSprite = (SpriteScreen) sprites.elementAt(i);
						if (tempSprite.type == 26 && target.index != tempSprite.index)
						{
							tempSprite.hp = tempSprite.maxHp += 1500;
						}
					}
				}
			}
			if (SpriteScreen.isCrate(target.type))
			{
				target.getBoxes(SpriteScreen.rects, 0, 0);
				spawnItem(34, 0, SpriteScreen.rects[0] + SpriteScreen.rects[2] / 2, SpriteScreen.rects[1] + SpriteScreen.rects[3] / 2);
			}
			else
			{
				// Non-crate kills drop an item with the DROP_CHANCE percent for the current honor
				// level, and only within 20 px of the screen.
				int chanceIndex = honorLevel >= DROP_CHANCE.length ? DROP_CHANCE.length - 1 : honorLevel;
				if (Draw.random(0, 100) <= DROP_CHANCE[chanceIndex] && nearScreen(target.x, target.y, 20))
				{
					spawnItem(34, 1, target.x, target.y);
				}
				addEffect(target.type != 36 && target.type != 37 ? 8 : 7, index, x, y, 1, 0, false, false, true, -1, -1);
			}
			target.getBoxes(SpriteScreen.rects, 6, 0);
			addDamageNumber(index, amount, SpriteScreen.rects[0], SpriteScreen.rects[1], SpriteScreen.rects[2], SpriteScreen.rects[3]);
			// Only these four enemy types count toward the autospawn limit.
			if (target.type == 36 || target.type == 37 || target.type == 38 || target.type == 39)
			{
				enemyCount--;
			}
			removeSprite(index);
			return true;
		}
		if (showHit)
		{
			addHitEffect(target.getAction() % 4, index, x, y, true);
			addDamageNumber(index, amount, -1, -1, -1, -1);
		}
		return false;
	}

	/**
	 * Fills the first free shot slot with speed 16 and the launch direction stored as dir%4 + 1;
	 * if all 20 slots are busy the shot is dropped. Player weapon kinds 0 to 2 set the cooldown:
	 * rockets 12 - 2*level (12 at level 0, 4 at level 4), cannon 2 and laser 8.
	 */
	public static final void addShot(int x, int y, int dir, int kind, int target, int frameOffset)
	{
		int i = 0;
		while (i < shots.length)
		{
			if (shots[i][0] != 0)
			{
				i++;
				continue;
			}
			shots[i][0] = 1;
			shots[i][1] = x;
			shots[i][2] = y;
			shots[i][3] = SHOT_FRAMES[kind][0] + dir % 4 * SHOT_FRAMES[kind][1] + frameOffset;
			shots[i][4] = 0;
			shots[i][5] = kind;
			shots[i][6] = 16;
			shots[i][7] = target;
			shots[i][8] = dir % 4 + 1;
			shots[i][9] = 0;
			shots[i][10] = 0;
			shots[i][11] = 0;
			shots[i][12] = 0;
			if (kind < 3)
			{
				if (kind == 1)
				{
					shotCooldown = 12 - weaponLevels[weapon] * 2;
					return;
				}
				shotCooldown = shotDelay * (kind == 2 ? 4 : 1);
				return;
			}
			break;
		}
	}

	/**
	 * Shifts box rows after index down by one in every layer and marks the freed last row with id
	 * -1. Homing shots are retargeted the same way, and a shot aimed at the removed box loses its
	 * target.
	 */
	public static final void removeBox(int index)
	{
		for (int layer = 0; layer < boxLayers; layer++)
		{
			for (int i = index; i < boxCount - 1; i++)
			{
				boxes[layer][i][0] = boxes[layer][i + 1][0];
				boxes[layer][i][1] = boxes[layer][i + 1][1];
				boxes[layer][i][2] = boxes[layer][i + 1][2];
				boxes[layer][i][3] = boxes[layer][i + 1][3];
				boxes[layer][i][4] = boxes[layer][i + 1][4];
			}
		}
		for (int layer = 0; layer < boxLayers; layer++)
		{
			boxes[layer][boxCount - 1][0] = -1;
		}
		for (int i = 0; i < shots.length; i++)
		{
			// Kind 0 is excluded because its field 7 is a direction, not a box index.
			if (shots[i][0] > 0 && shots[i][5] != 0)
			{
				if (shots[i][7] == index)
				{
					shots[i][7] = -1;
				}
				else if (shots[i][7] > index)
				{
					shots[i][7]--;
				}
			}
		}
		boxCount--;
	}

	/**
	 * Takes the first free flash slot or drops the flash if all 10 are busy; follow keeps it
	 * centred on the sprite's body box while it plays.
	 */
	public static final void addHitEffect(int action, int index, int x, int y, boolean follow)
	{
		for (int i = 0; i < hitEffects.length; i++)
		{
			if (hitEffects[i][0] == -1)
			{
				hitEffects[i][0] = index;
				hitEffects[i][1] = x;
				hitEffects[i][2] = y;
				hitEffects[i][3] = action;
				hitEffects[i][4] = 0;
				hitEffects[i][5] = follow ? 1 : 0;
				return;
			}
		}
	}

	/**
	 * Numbers with an explicit position are skipped when another number still shown uses that y, so
	 * kill numbers do not stack. A position of -1 makes the number follow the sprite's layer-2
	 * box.
	 */
	public static final void addDamageNumber(int index, int amount, int x, int y, int width, int height)
	{
		if (x > -1 && y > -1)
		{
			for (int i = 0; i < damageNumbers.length; i++)
			{
				if (damageNumbers[i][3] > 0 && damageNumbers[i][6] == y)
				{
					return;
				}
			}
		}
		int i = 0;
		while (i < damageNumbers.length)
		{
			if (damageNumbers[i][3] != 0)
			{
				i++;
				continue;
			}
			damageNumbers[i][0] = index;
			damageNumbers[i][1] = amount;
			damageNumbers[i][2] = 0;
			// Style and speed depend on whether this sprite already shows a number: speed 9 and
			// style 0 if it does, speed 10 and style 1 if not. At speed 10 the number rises
			// 10+9+...+1 = 55 px over ten frames before its slot frees.
			for (int j = 0; j < damageNumbers.length; j++)
			{
				if (damageNumbers[j][3] > 0 && damageNumbers[j][0] == index)
				{
					damageNumbers[i][3] = 9;
					damageNumbers[i][4] = 0;
					break;
				}
				if (j == damageNumbers.length - 1)
				{
					damageNumbers[i][3] = 10;
					damageNumbers[i][4] = 1;
					break;
				}
			}
			damageNumbers[i][5] = x;
			damageNumbers[i][6] = y;
			damageNumbers[i][7] = width;
			damageNumbers[i][8] = height;
			return;
		}
	}

	/**
	 * Once every skill is done, the count is added directly. Otherwise a spark starts at the world
	 * point and, after delay frames, paint flies it to the honor bar, where addScore(type) runs on
	 * landing. A full pool only logs a message and loses the spark.
	 */
	public static final void addKudos(int type, int x, int y, int delay)
	{
		if (nextSkill == -1)
		{
			scoreCounts[type]++;
			return;
		}
		for (int i = 0; i < kudos.length; i++)
		{
			if (kudos[i][0] == -1)
			{
				kudos[i][0] = type;
				int[] entry = kudos[i];
				kudos[i][1] = x;
				entry[5] = x;
				int[] entry1 = kudos[i];
				kudos[i][2] = y;
				entry1[6] = y;
				kudos[i][3] = 1;
				kudos[i][4] = 0;
				kudos[i][7] = 0;
				kudos[i][8] = delay;
				return;
			}
			if (i == kudos.length - 1)
			{
				Draw.log("kudosEffct : \u957f\u5ea6\u8d85\u9650");
			}
		}
	}

	/**
	 * With reuse and sameOwner, the last slot owned by the same sprite is overwritten if it has
	 * the same action, or if the owner's layer-1 box id is the themed base; otherwise the first
	 * free slot is used. With no slot free, the effect is dropped. Values are narrowed to short.
	 */
	public static final void addEffect(int action, int owner, int x, int y, int loops, int anchor, boolean reuse, boolean sameOwner, boolean world, int layer,
			int kind)
	{
		int slot = -1;
		if (reuse)
		{
			for (int i = 0; i < effects.length; i++)
			{
				if (effects[i][0] == owner && (effects[i][3] == action || boxes[1][owner][0] == 10 + LEVEL_THEME[level]) && sameOwner)
				{
					slot = i;
				}
			}
		}
		if (slot == -1)
		{
			for (int i = 0; i < effects.length; i++)
			{
				if (effects[i][0] == -1)
				{
					slot = i;
					break;
				}
			}
		}
		if (slot > -1)
		{
			effects[slot][0] = (short) owner;
			effects[slot][1] = (short) x;
			effects[slot][2] = (short) y;
			effects[slot][3] = (short) action;
			effects[slot][4] = 0;
			effects[slot][5] = (short) loops;
			effects[slot][6] = (short) anchor;
			effects[slot][7] = (short) (world ? 1 : 0);
			effects[slot][8] = (short) kind;
			effects[slot][9] = (short) layer;
		}
	}

	/**
	 * The HUD image is made only once; each call redraws background image 1 into it and then the
	 * dynamic parts.
	 */
	public static final void createHud()
	{
		if (hudImage == null)
		{
			hudImage = Image.createImage(Sound.screenWidth, 72);
			hudGraphics = hudImage.getGraphics();
			hudDirty = false;
		}
		Draw.loadImage(1);
		Draw.drawClipTo(hudGraphics, 1, 0, 0, Sound.screenWidth, 72, 0, 0, 0, 0);
		Draw.freeImage(1);
		drawHud();
	}

	public static final void drawHud()
	{
		for (int i = 0; i < skillLevels.length; i++)
		{
			// Each skill icon row is the skill level + 1 capped at 3, so locked (-1) shows row 0;
			// the -248 turns screen y into HUD image y.
			Draw.drawClipTo(hudGraphics, 20, 0 + skillIconX + (skillIconSize - 10) / 2 + i / 2 * skillIconDX, -248 + skillIconY + (skillIconSize - 11) / 2 + i % 2 * skillIconDY, 10, 11,
					i * 10, (skillLevels[i] + 1 >= 3 ? 3 : skillLevels[i] + 1) * 11, 0, 0);
		}
		Draw.drawImageTo(hudGraphics, 14, 25, 20, 20, 0);
		Draw.drawClipTo(hudGraphics, 2, 14, 25, 20, 20, weapon * 20, 0, 0, 0);
		for (int i = 0; i < 4; i++)
		{
			Draw.drawClipTo(hudGraphics, 8, 11 + i * 7 - 1, 53, 6, 6, 12, 13, 0, 0);
		}
		// Draws a filled pip for each weapon level; during the blink the newest pip is left out so
		// paint can animate it.
		for (int i = 0; i < weaponLevels[weapon]; i++)
		{
			if (levelUpBlink == 0 || i < weaponLevels[weapon] - 1)
			{
				Draw.drawClipTo(hudGraphics, 8, 11 + i * 7 + (4 - LEVEL_MARKS[1][2]) / 2, 54 + (4 - LEVEL_MARKS[1][3]) / 2, LEVEL_MARKS[1][2], LEVEL_MARKS[1][3], LEVEL_MARKS[1][0],
						LEVEL_MARKS[1][1], 0, 0);
			}
		}
		/* radar icons baked into the HUD image */
		for (int i = 0; i < RADAR_IDS[LEVEL_THEME[level]].length; i++)
		{
			for (int j = 0; j < 2; j++)
			{
				for (int k = 0; k < sprites.size(); k++)
				{
					tempSprite = (SpriteScreen) sprites.elementAt(k);
					if (tempSprite.visible && tempSprite.getId() == RADAR_IDS[LEVEL_THEME[level]][i][j])
					{
						// Maps world x onto the 37 px wide minimap as roughly 37 * x / width:
						// width 800 and x 400 give 800*100/400 = 200, then 3700/200 = 18. Math.max
						// keeps x = 0 from dividing by zero, and the result is clamped so the icon
						// stays inside the frame.
						radarX = 196 + 3700 / (TileMap.width * 100 / Math.max(1, tempSprite.x));
						radarY = 274 + 4200 / (TileMap.height * 100 / Math.max(1, tempSprite.y));
						if (radarX <= 196 + RADAR_ICONS[i][0] / 2)
						{
							radarX = 196 + RADAR_ICONS[i][0] / 2 + 1;
						}
						else if (radarX >= 233 - RADAR_ICONS[i][0] / 2)
						{
							radarX = 233 - RADAR_ICONS[i][0] / 2 - 1;
						}
						if (radarY <= 274 + RADAR_ICONS[i][1] / 2)
						{
							radarY = 274 + RADAR_ICONS[i][1] / 2 + 1;
						}
						else if (radarY >= 316 - RADAR_ICONS[i][1] / 2)
						{
							radarY = 316 - RADAR_ICONS[i][1] / 2 - 1;
						}
						if (tempSprite.type >= 22 && tempSprite.type <= 24)
						{
							bossRadarX = radarX;
							bossRadarY = radarY;
						}
						Draw.drawClipTo(hudGraphics, 8, 0 + radarX - RADAR_ICONS[i][0] / 2, -248 + radarY - RADAR_ICONS[i][1] / 2, RADAR_ICONS[i][0], RADAR_ICONS[i][1],
								RADAR_ICONS[i][2] + j * RADAR_ICONS[i][0], RADAR_ICONS[i][3], 0, 0);
					}
				}
			}
		}
		hudDirty = false;
	}

	/**
	 * Draws one frame. A shake shifts the camera, the HUD is rebuilt if dirty, then the map and
	 * world are drawn, then the HUD image, bars, minimap, lives, honor, kudos, notices, hints and
	 * banner; at the end the camera is restored. The banner, kudos, honor and blink animations
	 * advance here, once per paint.
	 */
	public final void paint(Graphics graphics)
	{
		if (shake > 0)
		{
			applyShake();
		}
		if (hudDirty)
		{
			drawHud();
		}
		TileMap.paint(graphics);
		paintWorld();
		Draw.graphics.setClip(0, 0, Sound.screenWidth, Sound.screenHeight);
		Draw.graphics.drawImage(hudImage, 0, 248, 0);
		if (weaponLevels[weapon] == 4)
		{
			Draw.fillRect(8, 311, 31, 3, 6297990);
		}
		else
		{
			// The exp bar is 31 px scaled by exp over the level's need, e.g. 50 of 200 gives 7 px;
			// a level-4 weapon shows a full bar in a fixed colour.
			Draw.fillRect(8, 311, 31 * (weaponExp[weapon] * 100 / weaponStats[weaponLevels[weapon]][weapon][1]) / 100, 3, 1410493);
		}
		int percent = player.hp * 100 / player.maxHp;
		// Draws the dark part over the missing health from the right: at 75% it starts 139 px in
		// and is 47 px wide.
		Draw.fillRect(48 + 186 * percent / 100, 251, 186 - 186 * percent / 100, 10, 2491392);
		for (int i = 0; i < items.length; i++)
		{
			Draw.drawClip(24, 163 + i * 26, 223, 24, 25, 0, 0, 0);
			if (items[i] >= 0)
			{
				Draw.drawClip(3, 166 + i * 26, 228, 18, 18, items[i] * 18, 0, 0);
			}
			Draw.drawClip(11, 176 + i * 26, 237, 7, 9, i * 7, 0, 0);
		}
		if (levelUpBlink > 0)
		{
			int mark = levelUpBlink % 3;
			Draw.drawClip(8, 11 + (weaponLevels[weapon] - 1) * 7 + (4 - LEVEL_MARKS[mark][2]) / 2, 302 + (4 - LEVEL_MARKS[mark][3]) / 2, LEVEL_MARKS[mark][2], LEVEL_MARKS[mark][3],
					LEVEL_MARKS[mark][0], LEVEL_MARKS[mark][1], 0);
			levelUpBlink++;
			if (levelUpBlink >= 12)
			{
				levelUpBlink = 0;
				hudDirty = true;
			}
		}
		for (int k = 0; k < 2; k++)
		{
			for (int i = 0; i < sprites.size(); i++)
			{
				tempSprite = (SpriteScreen) sprites.elementAt(i);
				if (tempSprite.visible && tempSprite.getId() == RADAR_TARGETS[LEVEL_THEME[level]][k])
				{
					radarX = 196 + 3700 / (TileMap.width * 100 / Math.max(1, tempSprite.x));
					radarY = 274 + 4200 / (TileMap.height * 100 / Math.max(1, tempSprite.y));
					if (radarX <= 196 + TARGET_ICON[0] / 2)
					{
						radarX = 196 + TARGET_ICON[0] / 2 + 1;
					}
					else if (radarX >= 233 - TARGET_ICON[0] / 2)
					{
						radarX = 233 - TARGET_ICON[0] / 2 - 1;
					}
					if (radarY <= 274 + TARGET_ICON[1] / 2)
					{
						radarY = 274 + TARGET_ICON[1] / 2 + 1;
					}
					else if (radarY >= 316 - TARGET_ICON[1] / 2)
					{
						radarY = 316 - TARGET_ICON[1] / 2 - 1;
					}
					Draw.drawClip(8, radarX - TARGET_ICON[0] / 2, radarY - TARGET_ICON[1] / 2, TARGET_ICON[0], TARGET_ICON[1], TARGET_ICON[2] + k * TARGET_ICON[0], TARGET_ICON[3], 0);
				}
			}
		}
		Draw.resetClip();
		Draw.drawRect(196 + viewBoxX, 274 + viewBoxY, viewBoxW, viewBoxH, 16777215);
		if (alarmRadius > 0)
		{
			Draw.graphics.setColor(16711680);
			Draw.graphics.drawArc(bossRadarX - alarmRadius, bossRadarY - alarmRadius, alarmRadius * 2, alarmRadius * 2, 0, 360);
			Draw.graphics.drawArc(bossRadarX - alarmRadius - 5, bossRadarY - alarmRadius - 5, alarmRadius * 2 + 10, alarmRadius * 2 + 10, 0, 360);
			alarmRadius -= 4;
			if (alarmRadius <= 0 && alarmRings > 0)
			{
				alarmRadius = 20 + (3 - alarmRings) * 4;
				alarmRings--;
			}
		}
		for (int i = 0; i < lives; i++)
		{
			Draw.drawClip(25, Sound.screenWidth - 25 * lives + i * 25, 1, 24, 24, 0, 0, 0);
		}
		int honorPercent;
		// Past the last rank the bar is not drawn while skills remain; otherwise the fill is honor
		// relative to the current step.
		if (honorRank >= honorSteps.length && nextSkill != -1)
		{
			honorPercent = -1;
		}
		else
		{
			honorPercent = honor * 100 / honorSteps[honorRank];
		}
		effectSprite.setAction(26);
		// The view is temporarily the whole screen so HUD effects are not clipped, then set back
		// to the 252 px play area.
		Sound.viewHeight = Sound.screenHeight;
		if (honorFlying && nextSkill > -1)
		{
			/* the honor bar empties and a spark flies to the next skill icon */
			Draw.fillRect(53 + (132 - honorBar), 268, honorBar, 3, 2491392);
			effectSprite.setPosition(185 - honorBar + honorFlyX, 269 + honorFlyY);
			effectSprite.setFrame((int) GameCanvas.ticks % 6);
			effectSprite.draw(Draw.graphics);
			// The bar empties 8 px per frame; once it is empty, the spark accelerates by 2 px per
			// frame along the line to the skill icon.
			honorBar += 8;
			if (honorBar >= 132)
			{
				int iconX = skillIconX + skillIconSize / 2 + nextSkill / 2 * skillIconDX;
				int iconY = skillIconY + skillIconSize / 2 + nextSkill % 2 * skillIconDY;
				honorBar = 132;
				honorFlySpeed += 2;
				honorFlyX += honorFlySpeed;
				honorFlyY = Draw.lerpY(185 - honorBar + honorFlyX, 53, 269, iconX, iconY) - 269;
				if (185 - honorBar + honorFlyX >= iconX)
				{
					honorFlyFrames++;
					honorFlyX = iconX - (185 - honorBar);
					honorFlyY = iconY - 269;
					// After 12 frames at the icon, on the last frame of a 6-frame spark cycle, the
					// skill levels up. The last skill at level 2 ends the sequence with nextSkill
					// -1; otherwise the next skill is queued and the animation resets.
					if (honorFlyFrames >= 12 && honorFlyFrames % 6 == 5)
					{
						honorLevel++;
						skillLevels[nextSkill]++;
						if (skillLevels[nextSkill] >= 2 && nextSkill >= skillLevels.length - 1)
						{
							nextSkill = -1;
						}
						else
						{
							nextSkill++;
							if (nextSkill >= skillLevels.length)
							{
								nextSkill = 0;
							}
							honorFlying = false;
							honorFlySpeed = 0;
							honorFlyX = 0;
							honorFlyY = 0;
							honorBar = 0;
							honorFlyFrames = 0;
							hudDirty = true;
						}
					}
				}
			}
		}
		else if (honorPercent > -1)
		{
			Draw.fillRect(53 + 132 * honorPercent / 100, 268, 132 - 132 * honorPercent / 100, 3, 2491392);
		}
		for (int i = 0; i < kudos.length; i++)
		{
			if (kudos[i][0] > -1)
			{
				if (kudos[i][8] > 0)
				{
					kudos[i][8]--;
					if (kudos[i][8] == 0)
					{
						// When the delay ends, the world start point is turned into screen
						// coordinates once, so the spark keeps its screen position afterwards.
						kudos[i][5] = kudos[i][1] -= TileMap.camX;
						kudos[i][6] = kudos[i][2] -= TileMap.camY;
					}
				}
				else
				{
					int barX = 53 + 132 * honorPercent / 100;
					effectSprite.setPosition(kudos[i][1], kudos[i][2]);
					effectSprite.setFrame(kudos[i][4] % 6);
					effectSprite.draw(Draw.graphics);
					kudos[i][4]++;
					if (kudos[i][7] == 0)
					{
						// The spark falls faster each frame (2 px more per frame), with x
						// interpolated on the line from its start to the bar at y 269. Landing
						// adds the score once, then the spark lingers six frames before freeing.
						kudos[i][2] += kudos[i][3];
						kudos[i][1] = Draw.lerpX(kudos[i][2], kudos[i][5], kudos[i][6], barX, 269);
						kudos[i][3] += 2;
						if (kudos[i][2] >= 269)
						{
							kudos[i][1] = barX;
							kudos[i][2] = 269;
							kudos[i][7]++;
							addScore(kudos[i][0]);
						}
					}
					else
					{
						kudos[i][1] = barX;
						kudos[i][2] = 269;
						kudos[i][7]++;
						if (kudos[i][7] >= 6 && kudos[i][4] % 6 == 5)
						{
							kudos[i][0] = -1;
						}
					}
				}
			}
		}
		for (int i = 0; i < notices.length; i++)
		{
			if (notices[i][0] > 0)
			{
				Draw.drawClip(15, notices[i][2], notices[i][3], 78, 12, 0, notices[i][1] * 12, 0);
				notices[i][0]--;
			}
		}
		Sound.viewHeight = 252;
		if (keyHint > 0)
		{
			paintKeyHint();
		}
		if (arrowTimer > 0)
		{
			paintArrow();
		}
		if (hurtFlash > 0 && GameCanvas.ticks % 2L == 0L)
		{
			Draw.resetClip();
			Draw.drawRect(0, 0, 239, 319, 16711680);
			hurtFlash--;
		}
		if (bannerHeight > 0)
		{
			String text = null;
			int textX = 0;
			int lineY = 0;
			int textColor = 0;
			int lineColor = 0;
			int half = bannerHeight / 2;
			int maxHeight;
			int holdTime;
			// Types 20 and up carry script text with a side icon, 10 to 19 show an image row, and
			// lower types show an item icon with item or notice text.
			if (bannerType >= 20)
			{
				text = bannerText;
				maxHeight = 30;
				holdTime = 10;
				switch (bannerType)
				{
				case 20:
					lineColor = 65280;
					textColor = 65280;
					lineY = Sound.viewHeight / 2 + Sound.viewHeight / 6;
					textX = (202 - Draw.stringWidth(bannerText)) / 2;
					break;
				case 21:
				case 22:
				case 23:
					lineColor = 15415609;
					textColor = 15415609;
					lineY = Sound.viewHeight / 2;
					textX = 38 + (202 - Draw.stringWidth(bannerText)) / 2;
					break;
				case 24:
					lineColor = 1344181;
					textColor = 1344181;
					lineY = Sound.viewHeight / 2 - Sound.viewHeight / 6;
					textX = 38 + (202 - Draw.stringWidth(bannerText)) / 2;
					break;
				default:
					break;
				}
			}
			else if (bannerType >= 10)
			{
				textX = 72;
				lineY = 112;
				maxHeight = 42;
				holdTime = 15;
				lineColor = bannerType == 10 ? 1804740 : bannerType == 11 ? 15271173 : 65280;
			}
			else
			{
				holdTime = 10;
				if (bannerType == 9)
				{
					// Type 9 holds 30 frames, three times longer than the other small banners.
					text = "\u4f0a\u51e1\u4fee\u590d\u4e2d";
					textColor = 2424576;
					holdTime = 30;
				}
				else if (bannerType < 7)
				{
					text = "\u5f97\u5230 " + SKILL_NAMES[bannerType];
					textColor = 65280;
				}
				else if (bannerType == 7)
				{
					text = noticeText;
					textColor = 2424576;
				}
				textX = (Sound.screenWidth - text.length() * Font.charWidth - 27) / 2;
				lineY = 40;
				maxHeight = 28;
				lineColor = 65280;
			}
			Draw.resetClip();
			Draw.drawLine(bannerType >= 21 ? 38 : 0, lineY - half, Sound.screenWidth, lineY - half, lineColor);
			Draw.drawLine(bannerType >= 21 ? 38 : 0, lineY + half + bannerHeight % 2 - 1, Sound.screenWidth, lineY + half + bannerHeight % 2 - 1, lineColor);
			Draw.fillRect(bannerType >= 21 ? 38 : 0, lineY - half + 1, Sound.screenWidth, bannerHeight - 2, 0);
			if (bannerType >= 20)
			{
				Draw.drawClip(16, bannerType == 20 ? 202 : 0, lineY - 15, 38, 30, (bannerType - 20) * 38, 0, 0);
				Draw.clipRect(0, lineY - half, Sound.screenWidth, bannerHeight);
				Draw.drawString(text, textX, lineY - Font.height / 2, textColor);
			}
			else if (bannerType >= 10)
			{
				Draw.pushClip(0, lineY - half + 1, Sound.screenWidth, bannerHeight - 2);
				Draw.drawClip(12, textX, lineY - 11, 95, 23, 0, (bannerType - 10) * 23, 0);
				Draw.popClip();
			}
			else
			{
				Draw.pushClip(0, lineY - half + 1, Sound.screenWidth, bannerHeight - 2);
				Draw.drawClip(3, textX, lineY - 9, 18, 18, bannerType * 18, 0, 0);
				Draw.popClip();
				Draw.clipRect(0, lineY - half, Sound.screenWidth, bannerHeight);
				Draw.drawString(text, textX + 27, lineY - Font.height / 2, textColor);
			}
			// Growth accelerates by 1 per frame: heights 1, 2, 4, 7, 11, 16, 22, 29, then 37
			// capped to 30. After holdTime frames at full height, accel flips and the banner
			// shrinks; at 0 it flips back ready for the next showBanner.
			bannerSpeed += bannerAccel;
			bannerHeight += bannerSpeed;
			if (bannerHeight >= maxHeight)
			{
				bannerHeight = maxHeight;
				if (!bannerSticky)
				{
					bannerHold++;
					if (bannerHold >= holdTime)
					{
						bannerSpeed = 0;
						bannerAccel = -bannerAccel;
					}
				}
			}
			else if (bannerHeight <= 0)
			{
				bannerHeight = 0;
				bannerSpeed = 0;
				bannerHold = 0;
				bannerAccel = -bannerAccel;
			}
		}
		if (shake > 0)
		{
			endShake();
		}
	}

	/**
	 * Culls, sorts and paints obstacles and sprites, then hit flashes, damage numbers, shots,
	 * free-standing effects and health bars. The cull, sort and paint lists use one combined
	 * index: obstacles first, then sprites. Shot movement and collision and the shot cooldown also
	 * advance here, once per paint.
	 */
	public final void paintWorld()
	{
		int drawCount = 0;
		int backCount = 0;
		int barCount = 0;
		int cellVisible = 0;
		spriteCount = sprites.size();
		for (int i = 0; i < obstacleCount + spriteCount; i++)
		{
			int cellX;
			int cellY;
			// Obstacles are first tested against their cached grid cell; only those that pass have
			// their real position checked.
			if (i < obstacleCount && (cellX = (obstacleCells[i][0] & 0xff) * 8) - TileMap.camX >= -cullMarginX
					&& (cellY = (obstacleCells[i][1] & 0xff) * 8) - TileMap.camY >= -(cullMarginY / 2) && cellX - TileMap.camX - cullMarginX <= Sound.viewWidth
					&& cellY - TileMap.camY - cullMarginY <= Sound.viewHeight)
			{
				cellVisible = 1;
			}
			if (cellVisible != 0 || i >= obstacleCount)
			{
				cellVisible = 0;
				SpriteScreen sprite;
				if ((sprite = (SpriteScreen) (i < obstacleCount ? obstacles.elementAt(i) : sprites.elementAt(i - obstacleCount))).x - TileMap.camX >= -cullMarginX
						&& sprite.y - TileMap.camY >= -(cullMarginY / 2) && sprite.x - TileMap.camX - cullMarginX <= Sound.viewWidth
						&& sprite.y - TileMap.camY - cullMarginY <= Sound.viewHeight)
				{
					int isBack = 0;
					for (int j = 0; j < ignoreParts.length; j++)
					{
						if (sprite.getId() == ignoreParts[j])
						{
							isBack = 1;
							backParts[backCount] = (short) i;
							backCount++;
							break;
						}
					}
					if (isBack == 0)
					{
						drawOrder[drawCount][0] = (short) i;
						drawOrder[drawCount][1] = (short) sprite.y;
						drawCount++;
					}
					if (sprite.getBoxes(SpriteScreen.rects, 7, 0) > 0 && sprite.maxHp > 0)
					{
						for (int j = 0; j < 4; j++)
						{
							hpBars[barCount][j] = SpriteScreen.rects[j];
						}
						// Stores the bar fill width as the share of health, e.g. a 20 px bar at
						// 40% fills 8 px.
						hpBars[barCount][4] = hpBars[barCount][2] * (sprite.hp * 100 / sprite.maxHp) / 100;
						int colorIndex;
						if ((colorIndex = sprite.hp * 10 / sprite.maxHp) < 0 || colorIndex > 10)
						{
							colorIndex = colorIndex < 0 ? 0 : 10;
						}
						hpBars[barCount][5] = HP_COLORS[colorIndex];
						barCount++;
					}
				}
			}
		}
		/* sort by y so lower sprites are drawn on top */
		for (int i = 0; i < drawCount; i++)
		{
			// Swaps smaller y values forward so the list ends in ascending y.
			for (int j = i; j < drawCount; j++)
			{
				if (drawOrder[j][1] < drawOrder[i][1])
				{
					short[] swap = drawOrder[i];
					drawOrder[i] = drawOrder[j];
					drawOrder[j] = swap;
				}
			}
		}
		for (int i = 0; i < backCount; i++)
		{
			SpriteScreen sprite;
			(sprite = (SpriteScreen) (backParts[i] < obstacleCount ? obstacles.elementAt(backParts[i]) : sprites.elementAt(backParts[i] - obstacleCount))).paint(GameCanvas.graphics, TileMap.camX, TileMap.camY);
		}
		for (int i = 0; i < drawCount; i++)
		{
			SpriteScreen sprite;
			if ((sprite = (SpriteScreen) (drawOrder[i][0] < obstacleCount ? obstacles.elementAt(drawOrder[i][0]) : sprites.elementAt(drawOrder[i][0] - obstacleCount))).visible)
			{
				sprite.paint(Draw.graphics, TileMap.camX, TileMap.camY);
			}
			// Effects attached to this sprite are drawn right after it, whether or not the sprite
			// itself is visible.
			paintEffects(sprite.index);
		}
		for (int i = 0; i < hitEffects.length; i++)
		{
			if (hitEffects[i][0] > -1)
			{
				if (hitEffects[i][5] == 1)
				{
					hitEffects[i][1] = boxes[0][hitEffects[i][0]][1] + boxes[0][hitEffects[i][0]][3] / 2;
					hitEffects[i][2] = boxes[0][hitEffects[i][0]][2] + boxes[0][hitEffects[i][0]][4] / 2;
				}
				hitSprite.setPosition(hitEffects[i][1], hitEffects[i][2]);
				hitSprite.setAction(hitEffects[i][3]);
				hitSprite.setFrame(hitEffects[i][4] / 100);
				hitSprite.setFrameTick(hitEffects[i][4] % 100);
				hitSprite.paint(Draw.graphics, TileMap.camX, TileMap.camY);
				// A flash is freed when its animation loop ends; otherwise its frame and tick are
				// saved, packed as frame*100+tick.
				if (hitSprite.animate(true))
				{
					hitEffects[i][0] = -1;
				}
				else
				{
					hitEffects[i][4] = hitSprite.getFrame() * 100;
					hitEffects[i][4] += hitSprite.getFrameTick();
				}
			}
		}
		for (int i = 0; i < damageNumbers.length; i++)
		{
			if (damageNumbers[i][3] > 0)
			{
				int numberX = damageNumbers[i][5] != -1 ? damageNumbers[i][5] : boxes[2][damageNumbers[i][0]][1];
				int numberY = damageNumbers[i][6] != -1 ? damageNumbers[i][6] : boxes[2][damageNumbers[i][0]][2];
				int numberW = damageNumbers[i][7] != -1 ? damageNumbers[i][7] : boxes[2][damageNumbers[i][0]][3];
				int numberH = damageNumbers[i][8] != -1 ? damageNumbers[i][8] : boxes[2][damageNumbers[i][0]][4];
				Draw.drawNumber(19, damageNumbers[i][1], numberX - TileMap.camX, numberY - TileMap.camY - damageNumbers[i][2], numberW, numberH, DAMAGE_DIGITS[damageNumbers[i][4]][0],
						DAMAGE_DIGITS[damageNumbers[i][4]][1], DAMAGE_DIGITS[damageNumbers[i][4]][2], DAMAGE_DIGITS[damageNumbers[i][4]][3], 1);
				damageNumbers[i][2] += damageNumbers[i][3];
				damageNumbers[i][3]--;
			}
		}
		// Counts down only positive cooldowns, so -1 from the laser stays until the laser case
		// clears it.
		shotCooldown -= shotCooldown <= 0 ? 0 : 1;
		for (int i = 0; i < shots.length; i++)
		{
			if (shots[i][0] > 0)
			{
				shotSprite.setPosition(shots[i][1], shots[i][2]);
				shotSprite.setAction(shots[i][3]);
				shotSprite.setFrame(shots[i][4] / 100);
				shotSprite.setFrameTick(shots[i][4] % 100);
				shotSprite.paint(Draw.graphics, TileMap.camX, TileMap.camY);
				int targetX = shots[i][7] == -1 ? 0 : boxes[0][shots[i][7]][1] + boxes[0][shots[i][7]][3] / 2;
				int targetY = shots[i][7] == -1 ? 0 : boxes[0][shots[i][7]][2] + boxes[0][shots[i][7]][4] / 2;
				switch (shots[i][5])
				{
				case 0:
					if (shots[i][0] == 2)
					{
						shots[i][0] = 0;
						break;
					}
					if (shots[i][0] == 1)
					{
						// Actions in even groups of three move 16 px vertically and 5 px sideways,
						// odd groups the reverse; e.g. facing down gives actions 6 to 8, group 2,
						// vertical.
						if (shots[i][3] / 3 % 2 == 0)
						{
							shots[i][1] += DIRS[shots[i][7]][0] * 5;
							shots[i][2] += DIRS[shots[i][7]][1] * 16;
						}
						else
						{
							shots[i][1] += DIRS[shots[i][7]][0] * 16;
							shots[i][2] += DIRS[shots[i][7]][1] * 5;
						}
						int hit;
						if ((hit = hitTest(enemyIds, shots[i][1], shots[i][2])) >= 0)
						{
							damage(hit, player.attack * shotPower / 10, boxes[0][hit][1] + boxes[0][hit][3] / 2, boxes[0][hit][2] + boxes[0][hit][4] / 2, true,
									false, true);
							// A hit shot stays in state 2 for one more paint so its impact frame
							// is drawn, then frees.
							shots[i][0] = 2;
						}
					}
					shots[i][8] = 0;
					if (shots[i][1] - TileMap.camX >= 0 && shots[i][1] - TileMap.camX <= Sound.viewWidth && shots[i][2] - TileMap.camY >= 0
							&& shots[i][2] - TileMap.camY <= Sound.viewHeight)
					{
						break;
					}
					shots[i][0] = 0;
					break;
				case 1:
					{
						/* homing rocket */
						int target;
						if ((target = shots[i][7]) == -1)
						{
							// An untargeted rocket flies straight along its current heading,
							// speeding up by 1 each frame and leaving a trail effect.
							byte heading = dirOrder[shots[i][3] - 16];
							shots[i][1] += shots[i][6] * dirVectors[dirOrder[heading]][0] / 100;
							shots[i][2] += shots[i][6] * dirVectors[dirOrder[heading]][1] / 100;
							shotSprite.getBoxes(SpriteScreen.rects, 4, 0);
							addEffect(3, 0, SpriteScreen.rects[0] + SpriteScreen.rects[2] / 2, SpriteScreen.rects[1] + SpriteScreen.rects[3] / 2, 1, 0, false, false, true, -1, -1);
							shots[i][6]++;
						}
						else if (Draw.rectsOverlap(shots[i][1] - 8, shots[i][2] - 8, 16, 16, targetX - 8, targetY - 8, 16, 16))
						{
							addEffect(1, target, boxes[0][target][1] + boxes[0][target][3] / 2, boxes[0][target][2] + boxes[0][target][4] / 2, 1, 0, false,
									false, true, -1, -1);
							damage(target, player.attack * shotPower / 10, boxes[0][target][1] + boxes[0][target][3] / 2, boxes[0][target][2] + boxes[0][target][4] / 2,
									true, false, true);
							shots[i][0] = 0;
						}
						else
						{
							shotSprite.getBoxes(SpriteScreen.rects, 4, 0);
							addEffect(3, 0, SpriteScreen.rects[0] + SpriteScreen.rects[2] / 2, SpriteScreen.rects[1] + SpriteScreen.rects[3] / 2, 1, 0, false, false, true, -1, -1);
							// The target bearing is cut into 30 degree sectors; sector 12 is
							// folded to 11.
							int wantedSector = ResourceFile.angle(targetX - shots[i][1], targetY - shots[i][2]) / 30;
							int current = dirOrder[shots[i][3] - 16];
							int wanted = wantedSector >= dirOrder.length ? wantedSector - 1 : wantedSector;
							// On its first frame a rocket moves straight along its launch
							// direction; after that it turns.
							if (shots[i][8] > 0)
							{
								shots[i][1] += DIRS[shots[i][8] - 1][0] * shots[i][6];
								shots[i][2] += DIRS[shots[i][8] - 1][1] * shots[i][6];
								shots[i][8] = 0;
							}
							else if (current != wanted)
							{
								/* turn one step toward the target the short way round */
								if (current > wanted)
								{
									// Turns one heading per frame the short way round: from 1
									// toward 11 the gap is 10, more than 6, so it goes 1 to 0 and
									// wraps to 11.
									if (Math.abs(current - wanted) <= dirOrder.length / 2)
									{
										current--;
									}
									else
									{
										current++;
									}
									if (current >= dirOrder.length)
									{
										current = 0;
									}
								}
								else
								{
									if (Math.abs(current - wanted) <= dirOrder.length / 2)
									{
										current++;
									}
									else
									{
										current--;
									}
									if (current < 0)
									{
										current = dirOrder.length - 1;
									}
								}
							}
							int oldX = shots[i][1];
							int oldY = shots[i][2];
							int arrived = 0;
							shots[i][1] += shots[i][6] * dirVectors[dirOrder[current]][0] / 100;
							shots[i][2] += shots[i][6] * dirVectors[dirOrder[current]][1] / 100;
							shots[i][3] = dirOrder[current] + 16;
							// Arrival means passing the target on the dominant axis. Arrival, or
							// an age of 20 frames, snaps the rocket onto the target, so the
							// overlap test on the next frame detonates it.
							if (Math.abs(oldX - targetX) >= Math.abs(oldY - targetY))
							{
								if (oldX > targetX)
								{
									if (shots[i][1] <= targetX)
									{
										arrived = 1;
									}
								}
								else if (shots[i][1] >= targetX)
								{
									arrived = 1;
								}
							}
							else if (oldY > targetY)
							{
								if (shots[i][2] <= targetY)
								{
									arrived = 1;
								}
							}
							else if (shots[i][2] >= targetY)
							{
								arrived = 1;
							}
							if (arrived == 0 && shots[i][12] < 20)
							{
								shots[i][10] = shots[i][1] - oldX;
								shots[i][11] = shots[i][2] - oldY;
							}
							else
							{
								int finalSector = ResourceFile.angle(targetX - shots[i][1], targetY - shots[i][2]) / 30;
								shots[i][1] = targetX;
								shots[i][2] = targetY;
								shots[i][3] = dirOrder[finalSector] + 16;
							}
						}
						shotSprite.animate(true);
						shots[i][4] = shotSprite.getFrame() * 100;
						shots[i][4] += shotSprite.getFrameTick();
						shots[i][12]++;
						if (target == -1 && !nearScreen(shots[i][1], shots[i][2], 15))
						{
							shots[i][0] = 0;
						}
						break;
					}
				case 2:
					{
						/* laser */
						shotSprite.setPosition(shots[i][1], shots[i][2]);
						// The laser hits every enemy box under its box set 2 that is on screen,
						// using damage with its cooldown check, so each enemy takes at most one
						// hit per 6 ticks.
						if (shotSprite.getBoxes(SpriteScreen.rects, 2, 0) > 0)
						{
							for (int j = 0; j < boxCount; j++)
							{
								if (boxes[0][j][0] >= 0 && SpriteScreen.rects[0] + SpriteScreen.rects[2] > boxes[0][j][1]
										&& SpriteScreen.rects[0] < boxes[0][j][1] + boxes[0][j][3] && SpriteScreen.rects[1] + SpriteScreen.rects[3] > boxes[0][j][2]
										&& SpriteScreen.rects[1] < boxes[0][j][2] + boxes[0][j][4]
										&& rectOnScreen(boxes[0][j][1], boxes[0][j][2], boxes[0][j][3], boxes[0][j][4]))
								{
									for (int k = 0; k < enemyIds.length; k++)
									{
										if (enemyIds[k] == boxes[0][j][0])
										{
											damage(j, player.attack * shotPower / 10, boxes[0][j][1] + boxes[0][j][3] / 2,
													boxes[0][j][2] + boxes[0][j][4] / 2, true, true, true);
											break;
										}
									}
								}
							}
						}
						if (shotSprite.animate(true))
						{
							shots[i][0] = 0;
							shotCooldown = 1;
							break;
						}
						shots[i][4] = shotSprite.getFrame() * 100;
						shots[i][4] += shotSprite.getFrameTick();
						break;
					}
				case 3:
				case 4:
					{
						int target = shots[i][7];
						// These shots live 20 frames. An untargeted one keeps moving by its last
						// step; a targeted one moves along a line toward the target and hurts the
						// player or damages the target on contact.
						if (shots[i][0] != 2 && shots[i][12] < 20)
						{
							if (target == -1)
							{
								shots[i][1] += shots[i][10];
								shots[i][2] += shots[i][11];
								if ((target = hitTest(enemyIds, shots[i][1], shots[i][2])) >= 0)
								{
									damage(target, shotDamage, boxes[0][target][1] + boxes[0][target][3] / 2, boxes[0][target][2] + boxes[0][target][4] / 2,
											true, false, false);
									shots[i][0] = 0;
								}
							}
							else if (Draw.rectsOverlap(shots[i][1] - 8, shots[i][2] - 8, 16, 16, targetX - 8, targetY - 8, 16, 16))
							{
								if (shots[i][7] == player.index)
								{
									shots[i][0] = 2;
									hurtPlayer(player.getAction(), 1, false, playerShotDamage);
								}
								else
								{
									damage(target, shotDamage, boxes[0][target][1] + boxes[0][target][3] / 2, boxes[0][target][2] + boxes[0][target][4] / 2,
											true, false, false);
									shots[i][0] = 2;
								}
							}
							else
							{
								moveShot(i, targetX, targetY);
							}
						}
						else
						{
							shots[i][0] = 0;
						}
						shotSprite.animate(true);
						shots[i][4] = shotSprite.getFrame() * 100;
						shots[i][4] += shotSprite.getFrameTick();
						shots[i][12]++;
						if (target == -1 && !nearScreen(shots[i][1], shots[i][2], 15))
						{
							shots[i][0] = 0;
							break;
						}
						// Kind 4 shots vanish once the player is dead.
						if (dead && shots[i][5] == 4)
						{
							shots[i][0] = 0;
						}
						break;
					}
				case 5:
					{
						if (shots[i][0] == 2)
						{
							shots[i][0] = 0;
						}
						else if (shots[i][0] == 1)
						{
							// Kind 5 flies 16 px per frame in the facing of its action, and kind 6
							// along its DIRS row at its speed; any ally hit hurts the player by
							// the matching boss's attack, and only while that boss exists.
							shots[i][1] += DIRS[shots[i][3] % 4][0] * 16;
							shots[i][2] += DIRS[shots[i][3] % 4][1] * 16;
							if (hitTest(allyIds, shots[i][1], shots[i][2]) >= 0)
							{
								shots[i][0] = 2;
								SpriteScreen boss;
								if ((boss = findSprite(41)) != null)
								{
									hurtPlayer(player.getAction(), 1, false, boss.attack);
								}
							}
						}
						shotSprite.animate(true);
						shots[i][4] = shotSprite.getFrame() * 100;
						shots[i][4] += shotSprite.getFrameTick();
						if (shots[i][1] - TileMap.camX >= 0 && shots[i][1] - TileMap.camX <= Sound.viewWidth && shots[i][2] - TileMap.camY >= 0
								&& shots[i][2] - TileMap.camY <= Sound.viewHeight)
						{
							break;
						}
						shots[i][0] = 0;
						break;
					}
				case 6:
					if (shots[i][0] == 2)
					{
						shots[i][0] = 0;
					}
					else if (shots[i][0] == 1)
					{
						shots[i][1] += DIRS[shots[i][7]][0] * shots[i][6];
						shots[i][2] += DIRS[shots[i][7]][1] * shots[i][6];
						if (hitTest(allyIds, shots[i][1], shots[i][2]) >= 0)
						{
							shots[i][0] = 2;
							SpriteScreen boss;
							if ((boss = findSprite(42)) != null)
							{
								hurtPlayer(player.getAction(), 1, false, boss.attack);
							}
						}
					}
					if (shots[i][1] - TileMap.camX >= 0 && shots[i][1] - TileMap.camX <= Sound.viewWidth && shots[i][2] - TileMap.camY >= 0
							&& shots[i][2] - TileMap.camY <= Sound.viewHeight)
					{
						break;
					}
					shots[i][0] = 0;
					break;
				default:
					break;
				}
			}
		}
		// Free-standing effects paint after shots; then finishEffects delivers the updateEffect
		// calls for everything painted this frame.
		paintEffects(-1);
		finishEffects();
		for (int i = 0; i < barCount; i++)
		{
			Draw.resetClip();
			Draw.drawRect(hpBars[i][0] - TileMap.camX, hpBars[i][1] - TileMap.camY, hpBars[i][2], hpBars[i][3], 0);
			Draw.fillRect(hpBars[i][0] - TileMap.camX + 1, hpBars[i][1] - TileMap.camY + 1, hpBars[i][4] - 1, hpBars[i][3] - 1, hpBars[i][5]);
		}
		Draw.resetClip();
		for (int i = 0; i < 2; i++)
		{
			Draw.drawRect(debugBoxes[i][0] - TileMap.camX, debugBoxes[i][1] - TileMap.camY, debugBoxes[i][2], debugBoxes[i][3], 16777215);
		}
	}

	/**
	 * Positions effectSprite as each effect's current frame and calls updateEffect for live
	 * effects that have a kind. A -99 owner gets a single call with finished true and is then
	 * freed.
	 */
	public static final void finishEffects()
	{
		for (int i = 0; i < effects.length; i++)
		{
			if ((effects[i][0] > -1 || effects[i][0] == -99) && effects[i][8] > -1)
			{
				effectSprite.setPosition(effects[i][1], effects[i][2]);
				effectSprite.setAction(effects[i][3] % 100);
				effectSprite.setFrame(effects[i][4] / 100);
				effectSprite.setFrameTick(effects[i][4] % 100);
				updateEffect(i, effects[i][8], effects[i][0] == -99);
				effects[i][0] = effects[i][0] == -99 ? -1 : effects[i][0];
			}
		}
	}

	/**
	 * Paints the effects of one layer and advances their frames. An anchor repositions the effect
	 * each frame: 3 follows the player, 1 uses the top-centre of the body box, 4 its centre, 2 the
	 * bottom-centre of the layer-1 box, and other positive values the top-centre of the layer-1
	 * box.
	 */
	public static final void paintEffects(int layer)
	{
		for (int i = 0; i < effects.length; i++)
		{
			if (effects[i][0] > -1 && effects[i][9] == layer)
			{
				if (effects[i][6] > 0)
				{
					if (effects[i][6] == 3)
					{
						effects[i][1] = (short) player.x;
						effects[i][2] = (short) player.y;
					}
					else
					{
						int boxLayer = effects[i][6] != 1 && effects[i][6] != 4 ? 1 : 0;
						effects[i][1] = (short) (boxes[boxLayer][effects[i][0]][1] + boxes[boxLayer][effects[i][0]][3] / 2);
						effects[i][2] = (short) (boxes[boxLayer][effects[i][0]][2] + (effects[i][6] == 2 ? boxes[boxLayer][effects[i][0]][4] : 0)
								+ (effects[i][6] == 4 ? boxes[boxLayer][effects[i][0]][4] / 2 : 0));
					}
				}
				effectSprite.setPosition(effects[i][1], effects[i][2]);
				effectSprite.setAction(effects[i][3] % 100);
				effectSprite.setFrame(effects[i][4] / 100);
				effectSprite.setFrameTick(effects[i][4] % 100);
				effectSprite.paint(Draw.graphics, effects[i][7] == 1 ? TileMap.camX : 0, effects[i][7] == 1 ? TileMap.camY : 0);
				if (effectSprite.animate(true))
				{
					// A finished loop uses up one loop unless the count is -1, which never ends.
					effects[i][5] -= effects[i][5] == -1 ? 0 : 1;
				}
				if (effects[i][5] == 0)
				{
					effects[i][0] = -1;
				}
				else if (timeRunning || effects[i][3] % 100 != 18)
				{
					effects[i][4] = (short) (effectSprite.getFrame() * 100);
					effects[i][4] += effectSprite.getFrameTick();
				}
				// An effect with a kind that just ended is marked -99 so finishEffects still gives
				// it a finished call.
				if (effects[i][8] > -1 && effects[i][0] == -1)
				{
					effects[i][0] = -99;
				}
			}
		}
	}

	public static final void paintKeyHint()
	{
		int row = 0;
		switch (keyHint)
		{
		case 8:
			row = 1;
			break;
		case 11:
			row = 0;
			break;
		case 12:
			row = 2;
			break;
		default:
			break;
		}
		// The key hint cycles three frames, each shown for two ticks; the row depends on the
		// waited-for key.
		Draw.drawClip(17, 110, 101, 19, 16, (int) (GameCanvas.ticks % 6L / 2L) * 19, row * 16, 0);
	}

	/**
	 * Blinks an arrow 50 px from the player in arrowDir, visible four ticks of every seven, until
	 * the 20-tick timer from script command 23 runs out.
	 */
	public static final void paintArrow()
	{
		if (arrowTimer % 7 >= 3)
		{
			int arrowX = player.x + DIRS[arrowDir][0] * 25 * 2 - (DIRS[arrowDir][0] == 0 ? 12 : 0);
			int arrowY = player.y + DIRS[arrowDir][1] * 25 * 2 - (DIRS[arrowDir][1] == 0 ? 12 : 0);
			Draw.drawClip(18, arrowX - TileMap.camX - (arrowDir == 1 ? 15 : 0), arrowY - TileMap.camY - 20 - (arrowDir == 0 ? 13 : 0), 25, 25, arrowDir * 25, 0,
					0);
		}
		arrowTimer--;
	}

	/**
	 * Moves a shot along its dominant axis by its speed and computes the other axis on the line
	 * from the start point to the target. It snaps to the target when it reaches or passes it, and
	 * otherwise saves the step so the shot can keep flying if its target is lost.
	 */
	public static final boolean moveShot(int index, int x, int y)
	{
		int startX = shots[index][1];
		int startY = shots[index][2];
		boolean arrived = false;
		if (Math.abs(shots[index][1] - x) >= Math.abs(shots[index][2] - y))
		{
			if (shots[index][1] > x)
			{
				shots[index][1] -= shots[index][6];
				if (shots[index][1] <= x)
				{
					arrived = true;
				}
			}
			else
			{
				shots[index][1] += shots[index][6];
				if (shots[index][1] >= x)
				{
					arrived = true;
				}
			}
			shots[index][2] = Draw.lerpY(shots[index][1], startX, startY, x, y);
		}
		else
		{
			if (shots[index][2] > y)
			{
				shots[index][2] -= shots[index][6];
				if (shots[index][2] <= y)
				{
					arrived = true;
				}
			}
			else
			{
				shots[index][2] += shots[index][6];
				if (shots[index][2] >= y)
				{
					arrived = true;
				}
			}
			shots[index][1] = Draw.lerpX(shots[index][2], startX, startY, x, y);
		}
		if (arrived)
		{
			shots[index][1] = x;
			shots[index][2] = y;
		}
		else
		{
			shots[index][10] = shots[index][1] - startX;
			shots[index][11] = shots[index][2] - startY;
		}
		return arrived;
	}

	/**
	 * Uses shotSprite's box set 2 at the point as a probe and returns the first body box whose id
	 * is in ids, or -1. This also moves shotSprite, so callers draw the shot before testing.
	 */
	public static final int hitTest(int[] ids, int x, int y)
	{
		shotSprite.setPosition(x, y);
		shotSprite.getBoxes(SpriteScreen.rects, 2, 0);
		for (int i = 0; i < boxCount; i++)
		{
			if (boxes[0][i][0] >= 0 && SpriteScreen.rects[0] + SpriteScreen.rects[2] > boxes[0][i][1] && SpriteScreen.rects[0] < boxes[0][i][1] + boxes[0][i][3]
					&& SpriteScreen.rects[1] + SpriteScreen.rects[3] > boxes[0][i][2] && SpriteScreen.rects[1] < boxes[0][i][2] + boxes[0][i][4])
			{
				for (int j = 0; j < ids.length; j++)
				{
					if (ids[j] == boxes[0][i][0])
					{
						return i;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Banner 11 means the level was lost: state 3 without continue. Finishing the last level goes
	 * to state 10. Otherwise state 3 opens with menu action 19, and a win (banner 12) on the
	 * newest unlocked level unlocks the next.
	 */
	public static final void leaveLevel()
	{
		if (bannerType == 11)
		{
			GameCanvas.canContinue = false;
			GameCanvas.setState(3, true);
			return;
		}
		if (level == LEVEL_THEME.length - 1)
		{
			GameCanvas.setState(10, true);
			return;
		}
		GameCanvas.setState(3, true);
		GameCanvas.menuScreen.setAction(19);
		if (bannerType == 12 && level == GameCanvas.currentLevel)
		{
			GameCanvas.currentLevel++;
		}
	}

	/**
	 * Takes hp, attack and defense from the next playerStats row and refills health. A running
	 * boost is kept: base 50 boosted to 80 with new attack 60 becomes 90, with base 60.
	 */
	public static final void levelUp()
	{
		player.level++;
		player.defense = playerStats[player.level][2];
		player.hp = player.maxHp = playerStats[player.level][0];
		if (boostTimer > 0)
		{
			int diff = playerStats[player.level][1] - baseAttack;
			player.attack += diff;
			baseAttack += diff;
		}
		else
		{
			player.attack = playerStats[player.level][1];
		}
		levelUpTimer = 9;
	}

	/**
	 * Shows three notices as the timer passes 9, 6 and 3 (ids 1, 2 and 0), one tick apart from
	 * each other by three.
	 */
	public static final void updateLevelUp()
	{
		if (levelUpTimer % 3 == 0)
		{
			int id;
			addNotice(id = levelUpTimer == 9 ? 1 : levelUpTimer == 6 ? 2 : 0);
		}
		levelUpTimer--;
	}

	public static final void updateViewBox()
	{
		// Uses the same scaling as the radar, less 2 px, with a zero camera treated as 1 to avoid
		// dividing by zero; the box is padded by 4 px and clamped to stay inside the 37 by 42
		// frame.
		viewBoxX = Math.max(3700 / (TileMap.width * 100 / Math.max(TileMap.camX, 1)) - 2, 0);
		viewBoxY = Math.max(4200 / (TileMap.height * 100 / Math.max(TileMap.camY, 1)) - 2, 0);
		viewBoxW = 3700 / (TileMap.width * 100 / Sound.screenWidth) + 4;
		viewBoxH = 4200 / (TileMap.height * 100 / Sound.screenHeight) + 4;
		if (viewBoxX > 37 - viewBoxW)
		{
			viewBoxX = 37 - viewBoxW;
		}
		if (viewBoxY > 42 - viewBoxH - 2)
		{
			viewBoxY = 42 - viewBoxH - 2;
		}
	}

	/**
	 * A new shake starts only when none is running, so a running shake keeps its strength.
	 */
	public static final void startShake(int shake)
	{
		if (GameScene.shake == 0)
		{
			GameScene.shake = shake;
			shakeSavedX = TileMap.camX;
			shakeSavedY = TileMap.camY;
		}
	}

	public static final void applyShake()
	{
		// Each frame saves the camera and shifts it by up to ±shake; endShake restores it and
		// lowers shake by one, so a shake of 8 fades out over 8 frames.
		shakeSavedX = TileMap.camX;
		shakeSavedY = TileMap.camY;
		TileMap.camX += Draw.random(-shake, shake);
		TileMap.camY += Draw.random(-shake, shake);
	}

	public static final void endShake()
	{
		TileMap.camX = shakeSavedX;
		TileMap.camY = shakeSavedY;
		shake--;
	}

	/**
	 * Point test against the camera view; the edges count as inside.
	 */
	public static final boolean onScreen(int x, int y)
	{
		if (x >= TileMap.camX && y >= TileMap.camY && x <= TileMap.camX + Sound.screenWidth && y <= TileMap.camY + Sound.screenHeight)
		{
			return true;
		}
		return false;
	}

	/**
	 * Same as onScreen, with the view grown by margin on every side.
	 */
	public static final boolean nearScreen(int x, int y, int margin)
	{
		if (x + margin >= TileMap.camX && y + margin >= TileMap.camY && x - margin <= TileMap.camX + Sound.screenWidth && y - margin <= TileMap.camY + Sound.screenHeight)
		{
			return true;
		}
		return false;
	}

	public static final boolean rectOnScreen(int x, int y, int width, int height)
	{
		if (x + width >= TileMap.camX && y + height >= TileMap.camY && x <= TileMap.camX + Sound.screenWidth && y <= TileMap.camY + Sound.screenHeight)
		{
			return true;
		}
		return false;
	}

	/**
	 * Score type 4 starts at the level's rate and is the multiplier for every later setScore.
	 */
	public static final void resetScore()
	{
		scoreCounts[0] = 0;
		scoreCounts[1] = 0;
		scoreCounts[5] = 0;
		scoreCounts[2] = 0;
		scoreCounts[3] = 0;
		scoreCounts[4] = scoreRates[4][level];
		scoreCounts[6] = 0;
		scoreCounts[7] = 0;
		honorRank = 0;
	}

	public static final void addScore(int type)
	{
		scoreCounts[type]++;
		setScore(type, scoreCounts[type]);
	}

	/**
	 * Adds the type's rate times the type-4 multiplier to honor, e.g. 5 * 2 = 10, capped at 99999,
	 * then checks for a rank change.
	 */
	public static final void setScore(int type, int value)
	{
		scoreCounts[type] = value;
		honor += scoreRates[type][level] * scoreCounts[4];
		if (honor > 99999)
		{
			honor = 99999;
		}
		updateHonor();
	}

	/**
	 * Handles at most one rank per call. Reaching the step keeps the surplus and starts the honor
	 * flight. Negative honor at rank 0 is floored to 0; above rank 0 it borrows from the previous
	 * step (-5 at rank 3 becomes steps[2] - 5) and takes a level back from the previous skill. The
	 * notice text is prepared here.
	 */
	public static final void updateHonor()
	{
		if (nextSkill == -1)
		{
			return;
		}
		int change = 0;
		if (honorRank < honorSteps.length && honor >= honorSteps[honorRank])
		{
			change = 1;
			honor -= honorSteps[honorRank];
			honorFlying = true;
		}
		else if (honor < 0)
		{
			if (honorRank == 0)
			{
				honor = 0;
				change = 0;
			}
			else
			{
				change = 2;
				honor = honorSteps[honorRank - 1] + honor;
			}
		}
		if (change > 0)
		{
			if (change == 1)
			{
				if (skillLevels[nextSkill] == -1)
				{
					noticeText = "\u8363\u8a89\u589e\u52a0 \u5f00\u542f " + SKILL_NAMES[nextSkill];
				}
				else
				{
					noticeText = "\u8363\u8a89\u589e\u52a0 " + SKILL_NAMES[nextSkill] + " \u5347\u4e3a "
							+ SKILL_RANKS[skillLevels[nextSkill] + 1];
				}
				honorRank++;
				return;
			}
			if (change == 2)
			{
				honorRank--;
				nextSkill--;
				honorLevel--;
				skillLevels[nextSkill]--;
				if (skillLevels[nextSkill] == -1)
				{
					noticeText = "\u8363\u8a89\u4e0b\u964d \u5931\u53bb " + SKILL_NAMES[nextSkill];
					return;
				}
				noticeText = "\u8363\u8a89\u4e0b\u964d " + SKILL_NAMES[nextSkill] + " \u964d\u4e3a "
						+ SKILL_RANKS[skillLevels[nextSkill] + 1];
			}
		}
	}

	public static final boolean triggerEvent(int type, int value)
	{
		return checkTypes(type, new int[] { value });
	}

	public static final boolean triggerAt(int type, int value, int cellX, int cellY)
	{
		return checkTypes(type, new int[] { value, cellX, cellY });
	}

	/**
	 * Boxes the arguments into the shared vector and returns the script runner's answer for that
	 * trigger type.
	 */
	public static final boolean checkTypes(int type, int[] args)
	{
		scriptArgs.removeAllElements();
		for (int i = 0; i < args.length; i++)
		{
			scriptArgs.addElement(new Integer(args[i]));
		}
		return ScriptRunner.trigger(type, scriptArgs);
	}

	/**
	 * Advances a waiting script command each tick and sets commandDone when it is over. Key holds
	 * count down, camera moves finish when scrolling stops, banners wait to close while input is
	 * locked, and waits end on a key or timer. Codes with no work here are already marked done by
	 * execute.
	 */
	public final void updateCommand()
	{
		switch (command)
		{
		case 0:
			keyTimer--;
			if (keyTimer == 0)
			{
				clearKeys();
				commandDone = true;
				return;
			}
			pressScriptKey();
			return;
		case 1:
			if (scrollTo(viewCellX * TileMap.tileWidth - Sound.screenWidth / 2, viewCellY * TileMap.tileHeight - Sound.screenHeight / 2))
			{
				commandDone = true;
			}
			return;
		case 2:
			if (scrollToPlayer())
			{
				commandDone = true;
			}
			return;
		case 3:
		case 5:
		case 10:
			if (bannerHeight == 0)
			{
				commandDone = true;
				timeRunning = false;
				inputLocked = false;
				clearKeys();
				return;
			}
			timeRunning = true;
			inputLocked = true;
			// Pressing fire skips ahead: a hold of 20 is past every hold time, so the banner
			// closes on the next paint.
			if (GameCanvas.isKeyPressed(32784))
			{
				bannerHold = 20;
			}
			return;
		case 4:
			commandDone = true;
			return;
		case 6:
			if (GameCanvas.isKeyPressed(waitKeyMask))
			{
				commandDone = true;
				timeRunning = false;
				inputLocked = false;
				keyHint = 0;
			}
			return;
		case 7:
			return;
		case 8:
			waitTimer--;
			if (waitTimer == 0)
			{
				commandDone = true;
			}
			return;
		case 9:
			return;
		case 11:
			return;
		case 12:
		case 13:
			commandDone = true;
			return;
		case 14:
			return;
		case 15:
			return;
		case 16:
			return;
		case 17:
			return;
		case 18:
			return;
		case 20:
			return;
		case 21:
			return;
		case 22:
			return;
		case 26:
			if (shake == 0)
			{
				commandDone = true;
			}
			return;
		default:
			return;
		}
	}

	/**
	 * Runs one script command. commandDone starts true, so one-shot commands finish at once, while
	 * waiting commands clear it for updateCommand. Held keys are dropped for every code but 10.
	 * Arguments arrive as Integers in a fixed order per code.
	 */
	public final void execute(short code, Vector args)
	{
		this.command = code;
		commandDone = true;
		if (code != 10)
		{
			GameCanvas.keysDown = 0;
		}
		switch (code)
		{
		case 0:
			{
				int key = (Integer) args.elementAt(0);
				int duration = (Integer) args.elementAt(1);
				scriptKey = toGameKey(key);
				pressScriptKey();
				keyTimer = duration;
				commandDone = false;
				return;
			}
		case 1:
			viewCellX = (Integer) args.elementAt(0);
			viewCellY = (Integer) args.elementAt(1);
			commandDone = false;
			return;
		case 2:
			commandDone = false;
			return;
		case 3:
			{
				int type = (Integer) args.elementAt(0);
				bannerText = args.elementAt(1).toString();
				showBanner(20 + type, false);
				commandDone = false;
				/* with auto fire the fire-key hint is replaced */
				if ((bannerText.equals("\u522b\u5fd8\u8bb0\u63095\u952e\u5c04\u51fb\uff01")
						|| bannerText.equals("\u63095\u952e\u5c04\u51fb\uff01")) && autoFireOption)
				{
					bannerText = "\u9047\u654c\u4f1a\u81ea\u52a8\u5c04\u51fb\uff01";
				}
				return;
			}
		case 4:
			ScriptRunner.vars[((Integer) args.elementAt(0)).intValue()] = (Integer) args.elementAt(1);
			commandDone = false;
			return;
		case 5:
			noticeText = args.elementAt(0).toString();
			// On level 4 one specific notice text is swapped once for another fixed text.
			if (!hintSwapped && level == 4 && noticeText.equals("\u6467\u6bc1\u5de6\u4fa7\u866b\u6d1e"))
			{
				noticeText = "\u6467\u6bc1\u53f3\u4fa7\u866b\u6d1e";
				hintSwapped = true;
			}
			showBanner(7, false);
			commandDone = false;
			return;
		case 6:
			{
				int key;
				waitKeyMask = GameCanvas.keyToMask(Math.abs(toGameKey(key = ((Integer) args.elementAt(0)).intValue())));
				commandDone = false;
				timeRunning = true;
				inputLocked = true;
				keyHint = key;
				return;
			}
		case 7:
			timeRunning = true;
			exiting = true;
			showBanner(12, false);
			return;
		case 8:
			waitTimer = (Integer) args.elementAt(0);
			commandDone = false;
			return;
		case 9:
			enemyLevel += ((Integer) args.elementAt(0)).intValue();
			if (enemyLevel > maxEnemyLevel)
			{
				enemyLevel = maxEnemyLevel;
			}
			return;
		case 10:
			{
				timeRunning = true;
				int type = (Integer) args.elementAt(0);
				bannerText = args.elementAt(1).toString();
				showBanner(20 + type, false);
				commandDone = false;
				return;
			}
		case 11:
			showBanner(10, false);
			if (!autoFireOption)
			{
				autoFire = false;
			}
			return;
		case 12:
		case 13:
			for (int i = 0; i < sprites.size(); i++)
			{
				tempSprite = (SpriteScreen) sprites.elementAt(i);
				if (SpriteScreen.isEnemy(tempSprite.getId(), false) || SpriteScreen.isAlly(tempSprite.getId(), false, false))
				{
					// Code 12 freezes and 13 resumes every enemy and ally, and autospawn with
					// them.
					tempSprite.active = code == 13;
				}
			}
			autoSpawn = code == 13;
			return;
		case 14:
			scriptSpawns++;
			// Script spawns pass active flag, action, spawner, cell x, cell y and level, and skip
			// the spawner check.
			spawnEnemy(36, ((Integer) args.elementAt(0)).intValue() > 0, ((Integer) args.elementAt(1)).intValue(),
					((Integer) args.elementAt(2)).intValue(), ((Integer) args.elementAt(3)).intValue() * TileMap.tileWidth,
					((Integer) args.elementAt(4)).intValue() * TileMap.tileHeight, ((Integer) args.elementAt(5)).intValue(),
					false);
			return;
		case 15:
			if (autoFireOption)
			{
				autoFire = false;
			}
			return;
		case 16:
			if (autoFireOption)
			{
				autoFire = true;
			}
			return;
		case 17:
			shieldActive = true;
			// Boss spawns turn on the type-25 shield and use id 40 + n at the given cell.
			spawnEnemy(40 + ((Integer) args.elementAt(0)).intValue(), ((Integer) args.elementAt(1)).intValue() > 0,
					((Integer) args.elementAt(2)).intValue(), -1,
					((Integer) args.elementAt(3)).intValue() * TileMap.tileWidth,
					((Integer) args.elementAt(4)).intValue() * TileMap.tileHeight, ((Integer) args.elementAt(5)).intValue(),
					false);
			return;
		case 18:
			enemyLevel = (Integer) args.elementAt(0);
			maxEnemyLevel = (Integer) args.elementAt(1);
			return;
		case 19:
			return;
		case 20:
			items[((Integer) args.elementAt(0)).intValue()] = (Integer) args.elementAt(1);
			return;
		case 21:
			if (player != null)
			{
				player.setAction(0 + player.getAction() % 4);
			}
			timeRunning = false;
			return;
		case 22:
			timeRunning = true;
			return;
		case 23:
			arrowDir = (Integer) args.elementAt(0);
			arrowTimer = 20;
			return;
		case 24:
			weaponCount++;
			return;
		case 25:
			{
				int spawnLevel = (Integer) args.elementAt(0);
				int spawner = (Integer) args.elementAt(1);
				spawnerActive[spawnLevel][spawner] = true;
				enemyLevel = (Integer) args.elementAt(2);
				return;
			}
		case 26:
			startShake(8);
			commandDone = false;
			return;
		case 27:
			{
				int spawnLevel = (Integer) args.elementAt(0);
				int spawner = (Integer) args.elementAt(1);
				spawnerActive[spawnLevel][spawner] = true;
				enemyLevel = (Integer) args.elementAt(2);
				maxEnemyLevel = (Integer) args.elementAt(3);
				return;
			}
		case 28:
			shieldActive = false;
			return;
		default:
			return;
		}
	}

	/**
	 * Returns whether script variable args[0] equals args[1]; null arguments give false.
	 */
	public final boolean check(short id, Vector args)
	{
		boolean result = false;
		if (args == null)
		{
			return result;
		}
		result = ScriptRunner.vars[((Integer) args.elementAt(0)).intValue()] == ((Integer) args.elementAt(1)).intValue();
		return result;
	}

	public final boolean isDone()
	{
		return commandDone;
	}

	/**
	 * Aims the camera so the player sits 120 px from the left and 30 px above the middle of the
	 * play area.
	 */
	public static final boolean scrollToPlayer()
	{
		return scrollTo(player.x - 120, player.y - Sound.viewHeight / 2 - 30);
	}

	/**
	 * Moves the camera up to 16 px per axis toward the target and recentres through
	 * TileMap.follow. It returns false while an axis is still off target with the camera inside
	 * the map, and true once it arrives or is held at a map edge, so the calling command cannot
	 * wait forever.
	 */
	public static final boolean scrollTo(int x, int y)
	{
		if (TileMap.camX > x)
		{
			TileMap.camX -= 16;
			if (TileMap.camX < x)
			{
				TileMap.camX = x;
			}
		}
		else if (TileMap.camX < x)
		{
			TileMap.camX += 16;
			if (TileMap.camX > x)
			{
				TileMap.camX = x;
			}
		}
		if (TileMap.camY > y)
		{
			TileMap.camY -= 16;
			if (TileMap.camY < y)
			{
				TileMap.camY = y;
			}
		}
		else if (TileMap.camY < y)
		{
			TileMap.camY += 16;
			if (TileMap.camY > y)
			{
				TileMap.camY = y;
			}
		}
		if (TileMap.camX != x && TileMap.camX > 0 && TileMap.camX <= TileMap.width - Sound.viewWidth
				|| TileMap.camY != y && TileMap.camY > 0 && TileMap.camY <= TileMap.height - Sound.viewHeight)
		{
			TileMap.follow(TileMap.camX + Sound.viewWidth / 2, TileMap.camY + Sound.viewHeight / 2);
			updateViewBox();
			return false;
		}
		TileMap.follow(TileMap.camX + Sound.viewWidth / 2, TileMap.camY + Sound.viewHeight / 2);
		updateViewBox();
		return true;
	}

	/**
	 * Replaces all input with only the script's key held, so the player moves as if it were
	 * pressed.
	 */
	public final void pressScriptKey()
	{
		GameCanvas.keysDown = 0;
		GameCanvas.keysPressed = 0;
		GameCanvas.keysDown |= GameCanvas.keyToMask(Math.abs(scriptKey));
	}

	public final void clearKeys()
	{
		GameCanvas.keysDown = 0;
		GameCanvas.keysPressed = 0;
	}

	/**
	 * Maps script key numbers to game key codes: 1, 4 and 5 stay the same, 2 and 3 swap, 6 to 12
	 * become the character codes '1', '2', '3', '0', '#', '*' and '9', and anything else becomes
	 * 0.
	 */
	public static final int toGameKey(int k)
	{
		switch (k)
		{
		case 1:
			k = 1;
			break;
		case 2:
			k = 3;
			break;
		case 3:
			k = 2;
			break;
		case 4:
			k = 4;
			break;
		case 5:
			k = 5;
			break;
		case 6:
			k = '1';
			break;
		case 7:
			k = '2';
			break;
		case 8:
			k = '3';
			break;
		case 9:
			k = '0';
			break;
		case 10:
			k = '#';
			break;
		case 11:
			k = '*';
			break;
		case 12:
			k = '9';
			break;
		default:
			k = 0;
			break;
		}
		return k;
	}
}
