/*
 * A full-screen game canvas that runs the whole game from one loop thread. run() calls tick()
 * about every 75 ms, then repaints, and paint() draws whatever the current state shows. Both
 * dispatch on the static state number: 0 boot, 1 intro, 2 logo, 3 menu, 4 loading, 5 story, 6
 * play, 7 in-game menu, 9 pause and 10 ending. setState runs enterState to leave the old state and
 * enter the new one, and these steps load and unload resource groups from /ks.bin. Key and pointer
 * events only set bits in static masks, which updateInput turns into per-tick presses. Menus are
 * driven by the page number of menuScreen, and two record stores hold the save slots.
 */
package com;

import com.nokia.mid.ui.FullCanvas;

import d2.ResourceBank;
import d2.Screen;
import d2.TileMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import script.ScriptRunner;

import util.Draw;
import util.Font;
import util.Sound;
import util.Tickable;

/**
 * One canvas instance both runs the loop (Runnable) and is registered with Sound as its listener
 * (Tickable). Apart from fpsFrames every field is static, so the game state is shared by this
 * class's static helpers, the loading thread and GameScene.
 */
public final class GameCanvas extends FullCanvas implements Runnable, Tickable {

    /**
     * Target length of one loop iteration. run() sleeps whatever part of it tick and paint did not
     * use, which gives about 13 ticks a second (1000 / 75 ≈ 13.3).
     */
    private static long frameMillis = 75L;
    /**
     * When true, boot goes straight to play (state 0 picks 6) and skips the intro, logo and menu.
     * Entering play then resets the game data, starts at level 7 and reopens /ks.bin with groups 3
     * and 8 as well.
     */
    public static boolean startNewGame = false;
    /**
     * Starts at −1 so that the first setState(0) leaves nothing: enterState returns at once for a
     * negative state.
     */
    public static int state = -1;
    /**
     * Keeps run() looping. State 0 sets it on entry, and the quit entry of the main menu clears
     * it, after which the loop ends and the MIDlet quits.
     */
    public static boolean running;
    /**
     * True after the whole cheatCode sequence has been typed. keyPressed then uses the next key as
     * the cheat choice and clears it.
     */
    public static boolean cheatPending;
    // key codes of the cheat sequence: # * 1 2 3 # * # *
    public static int[] cheatCode = new int[]{35, 42, 49, 50, 51, 35, 42, 35, 42};
    /**
     * How many keys of cheatCode have been matched in a row. Any key that does not match resets it
     * to 0.
     */
    public static int cheatIndex;
    /**
     * frameCount and updateCount both go up by one per tick.
     */
    public static int frameCount = 0;
    public static int updateCount = 0;
    /**
     * Goes up once per loop iteration and drives blinking and bobbing, e.g. the press-any-key
     * prompt shows while ticks % 10 is below 6, so 6 ticks on and 4 off.
     */
    public static long ticks;
    /**
     * The running level. It is created on entering state 6 and dropped by releaseGame or by being
     * replaced on the next fresh entry.
     */
    public static GameScene game = null;
    /**
     * Opened from /ks.bin on the first intro entry. It is reopened on entering play when
     * startNewGame is set.
     */
    public static ResourceBank resources = null;
    /**
     * Each entry lists resource indices in /ks.bin that are loaded or unloaded together. 0 is
     * loaded for the intro; 1, 3 and 8 with the logo; 3 for the menu; 7 with the stage group 4 +
     * LEVEL_THEME[level] for play.
     */
    public static int[][] resourceGroups = new int[][]{{0, 1}, {2}, {4, 5}, {3, 4, 5, 6}, 
            {41, 36, 37, 27, 28, 29, 30, 31, 22, 19, 16, 13, 10}, 
            {40, 42, 36, 37, 32, 23, 20, 17, 14, 11, 7, 8, 9}, {42, 39, 24, 21, 18, 15, 12}, 
            {45, 46, 47, 48, 26, 43, 35, 34, 33, 25}, {44}};
    /**
     * Index in resources.names of "liuxing.png", found once when the bank is first opened.
     * initMenus unloads it, and so does leaving the menu or story state.
     */
    public static short liuxingSprite;
    /**
     * Index in resources.names of "shijieditu.png". Pages 21 and 22 load it before the map page is
     * shown, and it is unloaded with the menu.
     */
    public static short earthSprite;
    /**
     * Bits of keys and taps currently held, using the masks from keyToMask. Key and pointer
     * handlers set bits here; updateInput reads it once per tick.
     */
    public static int keysDown;
    /**
     * Bits that are in keysDown at this tick but were not at the last one. Every isKeyPressed
     * check reads this.
     */
    public static int keysPressed;
    /**
     * Snapshot of keysDown from the last tick. It tells keyReleased and pointerReleased whether a
     * tick has seen a bit yet.
     */
    public static int keysPrevious;
    /**
     * Consecutive ticks with any key down, not one key in particular. isKeyHeldFor(mask, 5) is
     * true from the fifth such tick while the mask is held, so a held key repeats every tick after
     * that.
     */
    public static int keyHoldFrames;
    /**
     * Release events for keys that no tick had seen yet. updateInput applies them after reporting
     * the press, so a key pressed and released within one tick still counts once.
     */
    public static byte[] pendingReleases = new byte[16];
    /**
     * Number of used entries in pendingReleases. When all 16 are used, a release clears its bit at
     * once.
     */
    public static int pendingCount;
    /**
     * Tap bits from pointerReleased that updateInput clears after its snapshot.
     */
    public static int pendingTaps;
    /**
     * Time at the start of the current loop iteration, used to size the sleep.
     */
    private static long lastTickMillis;
    /**
     * End of the last sleep. At the top of the loop, sleepStart − lastTickMillis is the length of
     * the iteration just finished.
     */
    private static long sleepStart = 0L;
    /**
     * Counts down from 1000 ms by each frame's length. When it goes negative, fpsFrames starts
     * over.
     */
    private static long fpsWindowMillis = 1000L;
    /**
     * Length of the previous iteration in ms, including its sleep.
     */
    public static long frameDelta;
    public int fpsFrames = 0;
    /**
     * Time from the start of an iteration to the end of its sleep. Each positive value is added to
     * fpsAccum.
     */
    public static long frameElapsed;
    /**
     * Samples in fpsAccum. Both are reset every 30 samples.
     */
    public static long fpsSampleCount;
    public static long fpsAccum;
    /**
     * Start time of the current iteration. frameElapsed is measured from it.
     */
    public static long lastFrameMillis;
    /**
     * The Graphics of the current paint() call. The static draw helpers use it, and paint sets it
     * back to null when it returns, so they work only inside paint.
     */
    public static Graphics graphics = null;
    static boolean cheatMode;
    /**
     * True between hideNotify and showNotify. While set, run() calls Sound.update each iteration.
     */
    public static boolean hidden;
    /**
     * Set on entering state 7 or 9 and cleared on leaving, so hideNotify does not pause twice.
     */
    public static boolean pausedFlag;
    /**
     * The state left when 7 or 9 was entered: enterState runs before setState assigns the new
     * state, so GameCanvas.state still holds the old one. updatePaused returns to it.
     */
    public static int pausedState;
    public static Screen introScreen;
    public static Screen logoScreen;
    public static Image logoImage;
    /**
     * 0 while the logo asks whether to turn music on, 1 once it has been answered. After that, any
     * key or tap moves on to the menu.
     */
    public static int musicChoice;
    /**
     * Vertical offset of the tiled logo background. scrollLogo moves it 1 px per tick from −32 to
     * −1 and then jumps back to −32.
     */
    public static int logoY = -32;
    public static Screen menuScreen;
    public static Screen levelScreen;
    public static Screen panelScreen;
    public static Screen cursorScreen;
    /**
     * True while the main-menu cursor is active (pages 4–9). Confirm sends the menu to page 3 and
     * clears it.
     */
    public static boolean inMainMenu;
    /**
     * Main-menu cursor, 0–5. Menu page 4 + menuIndex highlights the entry.
     */
    public static int menuIndex;
    /**
     * First line shown on the story-text page 17. Up lowers it down to 0; down raises it while
     * textDone is false.
     */
    public static int scrollOffset;
    /**
     * Result of Draw.scrollText in the last paint. The down key uses it to stop scrolling past the
     * end.
     */
    public static boolean textDone;
    /**
     * storyText wrapped to the width of the text box, built once by initMenus.
     */
    public static String[] menuText;
    /**
     * Built when the class is initialised, so the two laser-mode lines follow GameScene.autoFireOption
     * at that moment. When it is false, one entry is null.
     */
    public static String[] storyText = new String[]{"星际战争-2046", "故事背景：",
            "2045年，由于人类对大型对撞机的不合理增幅实验导致出现重大事故，地球瞬间陷入毁灭的边缘，巨大的能量冲击空间，撕裂出虫洞，从异空间不断涌入的生物快速地侵占地球。曾经默默致力于科技以人为本的神秘基地-曙光决定肩负起拯救地球的重任。他们发明了高科技人形机器人伊凡对抗异生物，挽救地球。战斗就此拉开序幕。",
            "", "游戏规则：",
            "在每一关中玩家将操控主角在避免玩家自己的基地被摧毁的情况下与敌兵和敌人英雄斗争，以进攻敌人基地取得胜利为最终的目标。当取得胜利后将获得荣誉值，系统会根据玩家的荣誉奖励玩家各种新的道具，使得玩家能挑战更困难的关卡。",
            "", "游戏操作：", "2或方向键上：向上移动",
            "4或方向键左：向左移动",
            "6或方向键右：向右移动",
            "8或方向键下：向下移动",
            GameScene.autoFireOption ? "5或中间键：发射激光(获得后使用)"
            : "5或中间键：攻击",
            GameScene.autoFireOption ? "其他武器自动射击" : null, "*：发动技能1",
            "0：发动技能2", "#：发动技能3",
            "3：使用回城系统",
            "9：更换武器（获得武器后使用）", "",
            "菜单中左软键: 确认", "菜单中右软键: 返回",
            "游戏中左软键: 菜单", "游戏中右软键: 暂停",
            "", "版本：1.0.0", "示例公司代理发行",
            "客服电话：", "000-00000000", "客服email：", "support@mail.example", "",
            "示例工作室制作", "企划：张三",
            "美工：李四", "音乐：王五", "程序：赵六",
            "测试：孙七"};
    /**
     * Line pitch of the scrolled story text. drawScrollText passes lineHeight − Font.charHeight,
     * which is 2 px, as the gap.
     */
    public static final int lineHeight = Font.charHeight + 2;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    /**
     * Maps a help card past the weapons to a SKILL_NAMES index. Card selectedItem −
     * WEAPON_NAMES.length indexes this table, so offset 1 shows skill name 2.
     */
    public static final int[] selectOrder = new int[]{0, 2, 4, 1, 3, 5};
    public static String[] helpTexts;
    /**
     * Selected card on the help page, 0–8 in a grid three wide. It also indexes helpTexts and the
     * boxes drawn by drawSaveSlots.
     */
    public static int selectedItem;
    public static boolean inCardMenu;
    public static boolean levelClear;
    public static boolean bonusFlag;
    /**
     * Save slot under the cursor, 0 or 1. Up and down flip it with 1 − selectedSave.
     */
    public static int selectedSave;
    /**
     * Index into saveMessages for the save page. 0 asks to load, 1 asks to save, 2 says the game
     * was saved; 3 is drawn when the selected slot is empty.
     */
    public static int saveStatus;
    public static String[] saveMessages = new String[]{"确定读取存档", "确定存储游戏", "游戏存储完毕", "无法读取存档"};
    /**
     * Ticks left before page 29 moves on after a save. writeSave's caller sets it to 10, and
     * moving and confirming are blocked while it is above 0.
     */
    public static int loadDelay;
    /**
     * Width in px of the loading bar fill, 0–192.
     */
    public static int loadProgress;
    /**
     * px added to loadProgress per tick: 2 until the background load finishes, then 4.
     */
    public static int loadStep;
    /**
     * Set by the loading thread once nextState has been entered. The bar waits at 192 until it is
     * true.
     */
    public static boolean loadReady;
    /**
     * State the loading screen switches to when it ends (2, 6 ...).
     */
    public static int nextState;
    /**
     * Selected map tab, 0–3. Each tab is 60 px wide for taps, and menu page 23 + mapTabIndex shows
     * it.
     */
    public static int mapTabIndex;
    public static boolean inMapTabs;
    public static boolean inLevelCard;
    /**
     * Level the next play starts at. It is saved in slot word 0 and restored on load.
     */
    public static int currentLevel;
    /**
     * Level shown on the level card. It is 1-based: loadLevelText reads box and description
     * selectedLevel − 1.
     */
    public static int selectedLevel;
    public static String[] levelNames;
    public static String[] levelDescriptions;
    public static String[] wrappedText;
    /**
     * True while a game is in progress. It makes page 29 save instead of load, and makes the menu
     * return to the map (page 22) instead of the title.
     */
    public static boolean canContinue;
    /**
     * While true, entering and leaving state 6 neither rebuilds nor releases the game, so play
     * survives a trip to pause. hideNotify and showNotify set it; resuming clears it after
     * setState has run.
     */
    public static boolean resumeFlag;
    /**
     * In-game menu cursor, 0–3 for pages 32–35, or −1 after the back key.
     */
    public static int gameMenuIndex;
    /**
     * Display names for the option values: four volume steps (off, low, medium, high) and off/on
     * for auto-fire.
     */
    public static String[][] optionTexts = new String[][]{{"关", "小", "中", "大"}, {"关", "开"}};
    public static String[] optionLabels = new String[]{"选择控制音量大小", "选择是否自动射击"};
    /**
     * Selected option indices. Index 0 is the volume step, so Sound.musicLevel = value × 33 (2 →
     * 66). Index 1 is the auto-fire choice, set by the logo prompt.
     */
    public static int[] optionValues = new int[2];
    public static boolean inOptions;
    /**
     * Set when the main menu starts a new game. Leaving state 3 then keeps menuScreen and
     * levelScreen and their resources, because the story state draws levelScreen; leaving state 5
     * releases them.
     */
    public static boolean pendingStart;
    /**
     * Text of string group 0 in /dat/data.dat, shown by the story scroll before the first level.
     */
    public static String[] storyLines;
    public static String[] endingLines;
    /**
     * Phase of the ending. 0 while the ending lines scroll, 1 while the single closing line fades.
     */
    public static int completeCounter;
    /**
     * Colour argument for drawStringColor. Element 1 is set to each line's current fade value
     * before drawing.
     */
    public static int[] scrollColors = new int[3];
    /**
     * Vertical offset of the scroll background. The story adds 1 per tick; the ending starts at
     * 256 and subtracts 1.
     */
    public static int scrollAmount = 0;
    /**
     * Line currently fading in, or −1 once the last line is fully shown.
     */
    public static int scrollIndex = 0;
    /**
     * Line currently fading out, or −1 before fading out starts and after the last line.
     */
    public static int scrollCursor = -1;
    public static String[] scrollLines;
    /**
     * Fade value per line, 0–255, in steps of 12.
     */
    public static int[] scrollAlpha;

    //saves
    public static boolean[] saveUsed;
    /**
     * Two slots of 45 ints each, laid out by packSaveState. Word 0 is the level that the save page
     * shows.
     */
    public static int[][] saveData;
    /**
     * Two slots of 5 flags. Only flags 0 and 1 are filled, from autoFire and autoFireOption.
     */
    public static boolean[][] saveFlagsData;
    /**
     * Scratch buffers that exist only during writeSave. The finished arrays become saveData[slot]
     * and saveFlagsData[slot].
     */
    public static int[] packedInts;
    public static boolean[] packedBools;
    public static byte[] saveBytes;
    /**
     * Open only inside writeSave or readSave, and closed again before they return.
     */
    public static RecordStore recordStore = null;

    /**
     * The MIDlet argument is not kept. All setup happens in startApp, on the loop thread.
     */
    public GameCanvas(MainMidlet midlet) {
    }

    /**
     * Runs once at the top of run(). It sets up sound with this canvas as listener and default
     * volumes, then enters state 0 so that the first tick boots the game.
     */
    private void startApp() {
        Sound.init((byte)1);
        Sound.setListener(this);
        Sound.volume = Sound.defaultVolume;
        Sound.musicVolume = Sound.defaultMusicVolume;
        setState(0, true);
    }

    /**
     * One game step. updateInput runs first so every handler below sees this tick's presses, then
     * the handler for the current state runs.
     */
    private void tick() {
        updateCount++;
        frameCount++;
        updateInput();
        switch(state) {
            case 0:
                // State 0 lasts a single tick: it goes to the intro or, with startNewGame,
                // straight to play.
                setState(startNewGame ? 6 : 1, true);
                break;
            case 1:
                updateIntro();
                break;
            case 2:
                scrollLogo();
                updateLogo();
                break;
            case 3:
                // handleMenuAction runs on the ticks where menuScreen.animate reports true. The
                // menu's page number, not a key, drives page changes, while updateMenu handles the
                // keys on the same tick.
                if(menuScreen.animate(false)) {
                    handleMenuAction();
                }

                if(levelScreen != null) {
                    levelScreen.animate(true);
                }

                updateMenu();
                break;
            case 4:
                updateLoading();
                break;
            case 5:
                checkStoryEnd();
                checkStorySkip();
                break;
            case 6:
                if(game != null) {
                    game.update();
                }
                break;
            case 7:
                if(menuScreen.animate(false)) {
                    handleMenuAction();
                }

                updateGameMenu();
                break;
            case 9:
                updatePaused();
                break;
            case 10:
                updateEnding();
                break;
            default:
                break;
        }

        Sound.stop();
    }

    /**
     * Leaves the old state, enters the new one and only then assigns it, so enter code still sees
     * the old state (see pausedState). With apply false the field is left alone: the loading
     * thread uses this to prepare nextState while state stays 4, and state 4 has no leave step.
     * Setting the same state again does nothing.
     */
    public static final void setState(int state, boolean apply) {
        if(state != GameCanvas.state) {
            enterState(GameCanvas.state,false);
            enterState(state,true);
            if(apply) {
                GameCanvas.state = state;
            }
        }
    }

    /**
     * enter true runs the entry step and false the leave step. A negative state is ignored, and
     * System.gc runs after every other call.
     */
    public static final void enterState(int state, boolean enter) {
        if(state < 0) {
            return;
        }

        switch(state) {
            case 0:
                if(enter) {
                    running = true;
                    // The loading bar starts at 2 px per tick; the loading thread raises it to 4
                    // once it is done.
                    loadStep = 2;
                    Draw.reset();
                }
                break;
            case 1:
                if(enter) {
                    if(resources == null) {
                        // Done once: later intro entries reuse the bank. The scan stores the
                        // indices of the two sprite sheets that the menus load and unload on their
                        // own.
                        resources = ResourceBank.open("/ks.bin", false);
                        resources.loadGroup(resourceGroups[0]);

                        for(short i = 0; i < resources.names.length; i++) {
                            if(resources.names[i].equals("liuxing.png")) {
                                liuxingSprite = i;
                            } else if(resources.names[i].equals("shijieditu.png")) {
                                earthSprite = i;
                            } else if(resources.names[i].equals("background.png")) {
                            }
                        }
                    }

                    // Intro animation from sprite 0, centred at (120, 160) on the 240 × 320
                    // layout.
                    introScreen = new SpriteScreen(resources, 0, true);
                    introScreen.setup(0, 120, 160, false);
                } else {
                    introScreen.dispose();
                    introScreen = null;
                    resources.unloadGroup(resourceGroups[0]);
                }
                break;
            case 2:
                if(enter) {
                    // Loads groups 1, 3 and 8 as one merged list. It then reads the saves and
                    // builds the menus while the logo runs, so state 3 finds them ready.
                    resources.loadGroup(Draw.mergeThreeGroups(resourceGroups[1], resourceGroups[3], resourceGroups[8]));
                    loadSaves();
                    initMenus();
                    logoScreen = new SpriteScreen(resources, 2, true);
                    logoScreen.setup(0, 120, 160, false);
                    logoImage = Sound.loadImage("/logo/logo2.png", "/logo/logo1.png", false);
                    Sound.load("0.dot", -1);
                } else {
                    // Only group 1 is released here. Groups 3 and 8 stay loaded for the menu and
                    // for play.
                    logoScreen.dispose();
                    logoScreen = null;
                    logoImage = null;
                    Draw.setBackground(21);
                    resources.unloadGroup(resourceGroups[1]);
                }
                break;
            case 3:
                if(enter) {
                    // With startNewGame the logo was skipped, so the saves are read here.
                    if(startNewGame) {
                        loadSaves();
                    }

                    // Coming from the logo, group 3 is already loaded; coming back from play or
                    // the ending, it may have to be loaded again.
                    if(!resources.isGroupLoaded(resourceGroups[3])) {
                        resources.loadGroup(resourceGroups[3]);
                    }

                    if(menuScreen == null) {
                        initMenus();
                    }

                    Sound.play("0.dot", -1);
                } else {
                    if(panelScreen != null) {
                        panelScreen.dispose();
                    }

                    if(cursorScreen != null) {
                        cursorScreen.dispose();
                    }

                    panelScreen = null;
                    cursorScreen = null;
                    // When a new game was started (pendingStart), the menu screens survive for the
                    // story state, which unloads them itself when it ends.
                    if(!pendingStart) {
                        menuScreen = null;
                        levelScreen = null;
                        resources.unloadGroup(resourceGroups[2]);
                        resources.unloadResource(liuxingSprite);
                        resources.unloadResource(earthSprite);
                    }

                    Draw.endFrame();
                }
                break;
            case 5:
                if(enter) {
                    // The story scroll starts with no offset. resetGameData clears the previous
                    // run, so the new game starts from level 0 with default stats.
                    showTextScroll(storyLines, 0);
                    levelScreen.setAction(1);
                    resetGameData();
                } else {
                    pendingStart = false;
                    menuScreen = null;
                    levelScreen = null;
                    resources.unloadGroup(resourceGroups[2]);
                    resources.unloadResource(liuxingSprite);
                    resources.unloadResource(earthSprite);
                }
                break;
            case 6:
                if(enter) {
                    Sound.volume = Sound.defaultVolume;
                    // Play uses a fixed music volume; leaving state 6 restores the defaults.
                    Sound.musicVolume = 252;
                    // On return from pause or the in-game menu (resumeFlag) the running game and
                    // its resources are kept as they are.
                    if(!resumeFlag) {
                        if(startNewGame) {
                            resetGameData();
                        }

                        // A direct start always begins at level 7; otherwise currentLevel from the
                        // map or a save is used.
                        currentLevel = startNewGame ? 7 : currentLevel;
                        if(startNewGame) {
                            // A direct start skipped the intro and logo, so the bank is opened
                            // here and groups 3 and 8 are loaded along with play's own two groups.
                            resources = ResourceBank.open("/ks.bin", false);
                            // The stage group is resourceGroups[4 + LEVEL_THEME[level]], so every
                            // LEVEL_THEME value must index inside this table.
                            resources.loadGroup(Draw.mergeFourGroups(
                                    resourceGroups[7],
                                    resourceGroups[4 + GameScene.LEVEL_THEME[currentLevel]],
                                    resourceGroups[3],
                                    resourceGroups[8]
                            ));
                        } else {
                            resources.loadGroup(Draw.mergeTwoGroups(
                                    resourceGroups[7],
                                    resourceGroups[4 + GameScene.LEVEL_THEME[currentLevel]]
                            ));
                        }

                        // A game left from an earlier entry is released before the new one is
                        // built.
                        if(game != null) {
                            game.release();
                            game = null;
                        }

                        game = new GameScene();
                        game.init(currentLevel);
                        // The level's theme picks the music file, the same index that picked the
                        // stage group above.
                        Sound.play(GameScene.DOT_FILES[GameScene.LEVEL_THEME[GameScene.level]], -1);
                        canContinue = true;
                    }
                } else {
                    Sound.volume = Sound.defaultVolume;
                    Sound.musicVolume = Sound.defaultMusicVolume;
                    if(!resumeFlag) {
                        releaseGame();
                    }
                }
                break;
            case 7:
            case 9:
                if(enter) {
                    // The in-game menu opens on page 31 and pause on page 37. Only the in-game
                    // menu also builds a cursor screen.
                    int page = state == 7 ? 31 : 37;
                    if(menuScreen == null) {
                        menuScreen = new SpriteScreen(resources, 3, false);
                    }

                    menuScreen.setup(page, 120, 160, true);
                    if(state == 7) {
                        cursorScreen = new SpriteScreen(resources, 6, false);
                        cursorScreen.setup(2, 120, 160, true);
                    }

                    pausedFlag = true;
                    // Because setState has not yet assigned the new state, this records the state
                    // being left, e.g. 6 when play opens the menu.
                    pausedState = GameCanvas.state;
                } else {
                    cursorScreen = null;
                    menuScreen = null;
                    pausedFlag = false;
                    // Leaving pause (9) resumes sound; leaving the in-game menu does not.
                    if(state != 7) {
                        Sound.resume();
                    }
                }
                break;
            case 10:
                if(enter) {
                    // The ending loads entry 4 and draws levelScreen behind the text. Its offset
                    // starts at 256 and falls 1 per tick, so the credits scroll for 256 ticks
                    // (about 19 s at 75 ms).
                    resources.loadGroup(new int[]{4});
                    levelScreen = new SpriteScreen(resources, 4, true);
                    levelScreen.setup(1, 120, 160, false);
                    showTextScroll(endingLines, 256);
                } else {
                    // After the ending, no game is in progress, so the menu offers loading again.
                    canContinue = false;
                }
                break;
            default:
                break;
        }

        System.gc();
    }

    /**
     * Unloads the same merged pair that state 6 loads: group 7 plus the stage group picked by
     * LEVEL_THEME[currentLevel]. If currentLevel changes between entering play and this call, a
     * different group is unloaded.
     */
    public static final void releaseGame() {
        // Requires a running game: it is called from leaving state 6 without resumeFlag and from
        // the in-game menu's entry 3.
        game.release();
        game = null;
        ScriptRunner.stopAll();
        resources.unloadGroup(Draw.mergeTwoGroups(resourceGroups[7], resourceGroups[4 + GameScene.LEVEL_THEME[currentLevel]]));
        Draw.endFrame();
        System.gc();
    }

    /**
     * True only on the tick a bit in mask first appears.
     */
    protected static final boolean isKeyPressed(int mask) {
        return (keysPressed & mask) != 0;
    }

    protected static final boolean isKeyDown(int mask) {
        return (keysDown & mask) != 0;
    }

    /**
     * keyHoldFrames counts how long any key has been down, so after switching from one held key to
     * another, the new key can count as held at once.
     */
    protected static final boolean isKeyHeldFor(int mask, int frames) {
        return keyHoldFrames >= frames && (keysDown & mask) != 0;
    }

    /**
     * Negative key codes are folded with Math.abs, so −6 and 6 both map to bit 32.
     */
    protected final void keyPressed(int keyCode) {
        // During play, key bits are recorded only while GameScene.controlEnabled. The sequence check
        // below runs in every state for every key.
        if(GameScene.controlEnabled || state != 6) {
            keysDown |= keyToMask(Math.abs(keyCode));
        }

        // After the full sequence the next key is consumed: '1' sets lives to 3, '2' toggles
        // cheatMode, and any other key just ends the wait.
        if(cheatPending) {
            if(keyCode == 49) {
                GameScene.lives = 3;
            } else if(keyCode == 50) {
                cheatMode = !cheatMode;
            }

            cheatPending = false;
        } else {
            // A key that breaks the sequence resets the match and is not tried as a fresh start:
            // typing # # * leaves cheatIndex at 0, because the second # was compared with the
            // expected *.
            if(keyCode == cheatCode[cheatIndex]) {
                ++cheatIndex;
                if(cheatIndex >= cheatCode.length) {
                    cheatIndex = 0;
                    cheatPending = true;
                }
            } else {
                cheatIndex = 0;
            }

        }
    }

    protected final void keyReleased(int keyCode) {
        // A key that no tick has seen yet is queued, so updateInput reports its press first.
        if((keysPrevious & keyToMask(Math.abs(keyCode))) == 0 && pendingCount < pendingReleases.length) {
            pendingReleases[pendingCount++] = (byte)keyCode;
        } else {
            keysDown &= ~keyToMask(Math.abs(keyCode));
        }
    }

    /**
     * Taps become key bits on a 240 × 320 layout. pointerReleased clears every bit that a tick has
     * seen, so a tap acts as a key held until the pointer lifts. In lists, tapping the selected entry sends '5' to
     * confirm; tapping another entry only selects it.
     */
    protected final void pointerPressed(int x, int y) {
        // During play, taps count only while GameScene.controlEnabled; in other states they always
        // count.
        if(GameScene.controlEnabled || state != 6) {
            switch(state) {
                case 2:
                    if(musicChoice == 1) {
                        // At the press-any-key prompt a tap sets every one of the 20 key bits
                        // (1048575 = 2^20 − 1), so any mask updateLogo checks is pressed.
                        keysDown = 1048575;
                    }
                    break;
                case 3:
                case 7:
                    int page = menuScreen.getAction();
                    if(inMapTabs) {
                        if(y > 280) {
                            // Tabs are 60 px wide across the bottom strip below y 280: x 0–59 is
                            // tab 0 and x 180–239 is tab 3. Tapping the current tab confirms it
                            // with the '5' bit.
                            if(mapTabIndex == x / 60) {
                                keysDown |= 32768;
                            } else {
                                mapTabIndex = x / 60;
                                menuScreen.setAction(23 + mapTabIndex);
                            }
                        }
                    } else if(inLevelCard) {
                        // A tap within 10 px of the level cursor confirms the card; a tap on the
                        // tab strip goes back to the tabs and selects the tab under the finger.
                        if(Draw.pointInRect(x, y, cursorScreen.x - 10, cursorScreen.y - 10, 20, 20)) {
                            keysDown |= 32768;
                        } else if(y > 280) {
                            inMapTabs = true;
                            inLevelCard = false;
                            mapTabIndex = x / 60;
                            menuScreen.setAction(23 + mapTabIndex);
                        }
                    } else if(inCardMenu) {
                        // Each box is {x, y, width, height}: three 26 px boxes on the top row and
                        // six 20 px boxes in two rows below, in card order 0–8.
                        int[][] hitBoxes = new int[][]{{73, 99, 26, 26}, {107, 99, 26, 26}, {142, 99, 26, 26}, {57, 144, 20, 20}, {111, 144, 20, 20}, {165, 144, 20, 20}, {57, 172, 20, 20}, {111, 172, 20, 20}, {165, 172, 20, 20}};

                        for(int box = 0; box < hitBoxes.length; ++box) {
                            for(int side = 0; side < hitBoxes[box].length; ++side) {
                                if(Draw.pointInRect(x, y, hitBoxes[box][0], hitBoxes[box][1], hitBoxes[box][2], hitBoxes[box][3])) {
                                    if(selectedItem == box) {
                                        keysDown |= 32768;
                                    } else {
                                        selectedItem = box;
                                        loadHelpText();
                                        break;
                                    }
                                }
                            }
                        }

                        // The box at the bottom right acts as the back key (bit 64).
                        if(Draw.pointInRect(x, y, 185, 192, 57, 24)) {
                            keysDown |= 64;
                        }
                    } else if(inOptions) {
                        // The option bar confirms, which moves the volume one step like the '6'
                        // key; the two corner boxes act as the soft keys.
                        if(Draw.pointInRect(x, y, 36, 146, 167, 32)) {
                            keysDown |= 32768;
                        } else if(Draw.pointInRect(x, y, 0, 233, 57, 24)) {
                            keysDown |= 32;
                        } else if(Draw.pointInRect(x, y, 180, 233, 57, 24)) {
                            keysDown |= 64;
                        }
                    } else if(inMainMenu) {
                        // Menu rows start at y 44, every 42 px, and are 34 px tall, with 8 px
                        // gaps. y 130 gives (130 − 44) % 42 = 2, row 2; y 120 gives 76 % 42 = 34,
                        // a gap, so nothing happens.
                        if((y - 44) % 42 < 34 && x >= 20 && x <= 126 && y >= 44 && y <= 288) {
                            if(menuIndex == (y - 44) / 42) {
                                keysDown |= 32768;
                            } else {
                                menuIndex = (y - 44) / 42;
                                menuScreen.setAction(4 + menuIndex);
                            }
                        }
                    } else if(page == 17) {
                        // On the story-text page, the arrows above and below the text send the '2'
                        // and '8' bits to scroll.
                        if(Draw.pointInRect(x, y, 110, 58, 20, 25)) {
                            keysDown |= 4096;
                        } else if(Draw.pointInRect(x, y, 110, 255, 20, 25)) {
                            keysDown |= 262144;
                        } else if(Draw.pointInRect(x, y, 176, 257, 57, 24)) {
                            keysDown |= 64;
                        }
                    } else if(page == 29) {
                        // Two slot boxes: the first tap selects a slot, a second tap on the same
                        // slot confirms it.
                        if(Draw.pointInRect(x, y, 68, 107, 104, 37)) {
                            if(selectedSave == 0) {
                                keysDown |= 32768;
                            } else {
                                selectedSave = 0;
                            }
                        } else if(Draw.pointInRect(x, y, 68, 181, 104, 37)) {
                            if(selectedSave == 1) {
                                keysDown |= 32768;
                            } else {
                                selectedSave = 1;
                            }
                        } else if(Draw.pointInRect(x, y, 0, 233, 57, 24)) {
                            keysDown |= 32;
                        } else if(Draw.pointInRect(x, y, 180, 233, 57, 24)) {
                            keysDown |= 64;
                        }
                    } else if(page == 20) {
                        // On the results page, any tap sends the back bit, which leaves the page
                        // once levelClear is set.
                        keysDown |= 64;
                    } else if(page >= 32 && page <= 35) {
                        // In-game menu rows start at y 80, every 45 px, and are 34 px tall: y 175
                        // gives 95, row 95 / 45 = 2, 5 px into the row.
                        if((y - 80) % 45 < 34 && x >= 68 && x <= 174 && y >= 80 && y <= 249) {
                            if(gameMenuIndex == (y - 80) / 45) {
                                keysDown |= 32768;
                            } else {
                                gameMenuIndex = (y - 80) / 45;
                                menuScreen.setAction(32 + gameMenuIndex);
                            }
                        } else {
                            if(Draw.pointInRect(x, y, 14, 256, 57, 24)) {
                                keysDown |= 32;
                            }

                            if(Draw.pointInRect(x, y, 170, 256, 57, 24)) {
                                keysDown |= 64;
                            }
                        }
                    }
                    break;
                case 6:
                    // The top-left 24 px box sends the '3' key bit.
                    if(Draw.pointInRect(x, y, 5, 5, 24, 24)) {
                        keysDown |= 8192;
                    } else if(Draw.pointInRect(x, y, 163, 223, 77, 25)) {
                        // Three 26 px buttons from x 163 send '*', '0' and '#'. x 190 gives (190 −
                        // 163) / 26 = 1, the '0' bit.
                        if((x - 163) / 26 == 0) {
                            keysDown |= 512;
                        } else if((x - 163) / 26 == 1) {
                            keysDown |= 1024;
                        } else if((x - 163) / 26 == 2) {
                            keysDown |= 256;
                        }
                    } else if(Draw.pointInRect(x, y, 5, 272, 37, 27)) {
                        // The box at the bottom left sends the '9' key bit.
                        keysDown |= 524288;
                    } else {
                        // Player position on screen: world position minus the camera offset.
                        int playerX = GameScene.player.x - TileMap.camX;
                        int playerY = GameScene.player.y - TileMap.camY;
                        // While GameScene.waitTimer runs, any tap outside the HUD boxes just sends
                        // '5'.
                        if(GameScene.waitTimer > 0) {
                            keysDown |= 32768;
                        } else if(Draw.pointInRect(x, y, 0, 0, Sound.screenWidth, 248)) {
                            // the player's page encodes the facing direction in its lowest two bits
                            int playerPage = GameScene.player.getAction();
                            if(Draw.pointInRect(x, y, playerX - 10, playerY - 30, 20, 35)) {
                                keysDown |= 32768;
                            } else if(Math.abs(x - playerX) > Math.abs(y - playerY)) {
                                if(x > playerX) {
                                    if(playerPage % 4 != 3) {
                                        GameScene.player.setAction(playerPage - playerPage % 4 + 3);
                                    }

                                    keysDown |= 32768;
                                } else {
                                    if(playerPage % 4 != 1) {
                                        GameScene.player.setAction(playerPage - playerPage % 4 + 1);
                                    }

                                    keysDown |= 32768;
                                }
                            } else if(y > playerY) {
                                if(playerPage % 4 != 2) {
                                    GameScene.player.setAction(playerPage - playerPage % 4 + 2);
                                }

                                keysDown |= 32768;
                            } else {
                                if(playerPage % 4 != 0) {
                                    GameScene.player.setAction(playerPage - playerPage % 4 + 0);
                                }

                                keysDown |= 32768;
                            }
                        }
                    }
                    break;
                case 9:
                    keysDown |= 64;
                    break;
                default:
                    break;
            }

            // A tap that matched nothing above and lands in the strip below y 296 acts as the left
            // soft key (x under 57) or the right one (x over 183).
            if(keysDown == 0) {
                if(x > 0 && x < 57 && y < Sound.screenHeight && y > 296) {
                    keysDown |= 32;
                } else if(x > 183 && x < Sound.screenWidth && y < Sound.screenHeight && y > 296) {
                    keysDown |= 64;
                }
            }

        }
    }

    /**
     * Keeps only the bits no tick has seen yet, and queues them in pendingTaps. A bit the last
     * tick already saw clears now; a tap that came and went between ticks stays down for one tick,
     * is reported as pressed, and updateInput then clears it.
     */
    protected final void pointerReleased(int x, int y) {
        pendingTaps = keysDown & ~keysPrevious;
        keysDown = pendingTaps;
    }

    protected final void pointerDragged(int x, int y) {
    }

    /**
     * Bits in keysDown but not in keysPrevious are new: previous 0110 and down 0011 give XOR 0101,
     * AND down 0001. The deferred releases and taps are cleared only after this snapshot, so they
     * are still seen as pressed once.
     */
    protected final void updateInput() {
        keysPressed = (keysPrevious ^ keysDown) & keysDown;
        keysPrevious = keysDown;
        if(keysDown == 0) {
            keyHoldFrames = 0;
        } else {
            ++keyHoldFrames;
        }

        for(int i = 0; i < pendingCount; ++i) {
            keysDown &= ~keyToMask(Math.abs(pendingReleases[i]));
        }

        pendingCount = 0;
        keysDown &= ~pendingTaps;
        pendingTaps = 0;
    }

    // maps a key code to its bit in the key masks
    protected static final int keyToMask(int keyCode) {
        if(keyCode == 1) {
            return 1;
        } else if(keyCode == 2) {
            return 2;
        } else if(keyCode == 3) {
            return 4;
        } else if(keyCode == 4) {
            return 8;
        } else if(keyCode == 5) {
            return 16;
        } else if(keyCode == 6) {
            return 32;
        } else if(keyCode == 7) {
            return 64;
        } else if(keyCode == 11) {
            return 128;
        } else if(keyCode == 35) {
            return 256;
        } else if(keyCode == 42) {
            return 512;
        } else if(keyCode == 48) {
            return 1024;
        } else if(keyCode == 49) {
            return 2048;
        } else if(keyCode == 50) {
            return 4096;
        } else if(keyCode == 51) {
            return 8192;
        } else if(keyCode == 52) {
            return 16384;
        } else if(keyCode == 53) {
            return 32768;
        } else if(keyCode == 54) {
            return 65536;
        } else if(keyCode == 55) {
            return 131072;
        } else if(keyCode == 56) {
            return 262144;
        } else {
            return keyCode == 57 ? 524288 : 0;
        }
    }

    /**
     * One iteration: measure the last frame, tick, repaint and wait for the paint to finish, then
     * sleep for the rest of frameMillis. When running becomes false, sound is released and the
     * MIDlet quits.
     */
    public final void run() {
        startApp();

        while(running) {
            ++ticks;
            // sleepStart was taken after the last sleep, so this is the whole length of the
            // previous iteration.
            frameDelta = sleepStart - lastTickMillis;
            lastFrameMillis = lastTickMillis = System.currentTimeMillis();
            // A one-second window: once more than 1000 ms of frames have passed, it rolls over and
            // fpsFrames starts again from 0. A single frame longer than 1 s resets it to a full
            // 1000.
            fpsWindowMillis -= frameDelta;
            if(fpsWindowMillis < 0L) {
                fpsWindowMillis += 1000L;
                if(fpsWindowMillis < 0L) {
                    fpsWindowMillis = 1000L;
                }

                fpsFrames = 0;
            } else {
                ++fpsFrames;
            }

            // Sound is updated from the loop only while paused or hidden.
            if(state == 9 || hidden) {
                Sound.update();
            }

            try {
                // An exception in one tick is printed and the loop goes on with the next
                // iteration.
                tick();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                repaint();
                serviceRepaints();
            } catch (Exception e) {
            }

            sleepStart = System.currentTimeMillis();

            try {
                // Sleeps only the rest of the frame period: if tick and paint took 30 ms, it
                // sleeps 75 − 30 = 45 ms; if they took more than 75, it does not sleep.
                if(sleepStart - lastTickMillis < frameMillis) {
                    Thread.sleep(frameMillis - (sleepStart - lastTickMillis));
                }
            } catch (Exception e) {
            }

            sleepStart = System.currentTimeMillis();
            frameElapsed = sleepStart - lastFrameMillis;
            if(frameElapsed > 0L) {
                fpsAccum += frameElapsed;
                ++fpsSampleCount;
                // fpsAccum and fpsSampleCount are cleared every 30 positive samples.
                if(fpsSampleCount >= 30L) {
                    fpsAccum = 0L;
                    fpsSampleCount = 0L;
                }
            }
        }

        Sound.release();
        MainMidlet.quit();
    }

    /**
     * Publishes the Graphics for the static draw helpers, clears the screen and draws the current
     * state. A throw inside drawing is printed and the frame ends.
     */
    protected final void paint(Graphics graphics) {
        GameCanvas.graphics = graphics;
        Draw.graphics = graphics;

        try {
            Draw.clearScreen(graphics, 0);
            switch(state) {
                case 1:
                    drawIntro();
                    break;
                case 3:
                    drawMenu();
                    break;
                case 5:
                    drawStory();
                    break;
                case 6:
                    if(game != null) {
                        game.paint(graphics);
                    }
                    break;
                case 7:
                    drawGameMenu();
                    break;
                case 9:
                    drawPaused();
                    break;
                case 10:
                    drawEnding();
                    break;
                case 2:
                    drawLogo();
                    break;
                case 4:
                    drawLoading();
                    break;
                default:
                    break;
            }

            GameCanvas.graphics = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void hideNotify() {
        hidden = true;
        // Going to the background during play or loading opens the pause state with resumeFlag
        // set, so the running game is kept. In other states, or when already paused, only
        // Sound.update runs.
        if(!pausedFlag && (state == 6 || state == 4)) {
            resumeFlag = true;
            setState(9, true);
        } else {
            Sound.update();
        }

        // Clearing every mask means no key that was down when the canvas was hidden still counts
        // as held after it returns.
        keysDown = 0;
        keysPressed = 0;
        keysPrevious = 0;
        keyHoldFrames = 0;
    }

    public final void showNotify() {
        hidden = false;
        // Coming back during play also opens pause, so the game does not run on before the player
        // is ready; in states other than pause and play, sound is resumed.
        if(state == 9) {
            ;
        } else if(state == 6) {
            resumeFlag = true;
            setState(9, true);
        } else {
            Sound.resume();
        }
    }

    /**
     * Skill levels and item slots start at −1, not 0; lives start at 2 and weaponCount at 1.
     * player is set to null, so startSave creates a new one.
     */
    public static final void resetGameData() {
        currentLevel = 0;
        GameScene.weaponExp = new int[3];
        GameScene.weaponLevels = new int[3];
        GameScene.skillLevels = new int[6];
        GameScene.kudos = new int[10][9];
        GameScene.items = new int[3];
        GameScene.exp = 0;
        GameScene.honor = 0;
        GameScene.nextSkill = 0;
        GameScene.weaponCount = 1;
        GameScene.weapon = 0;
        GameScene.lives = 2;
        GameScene.totalScore = 0;
        GameScene.rankIndex = 0;
        GameScene.honorLevel = 0;
        GameScene.level = 0;
        GameScene.player = null;

        int i;
        for(i = 0; i < GameScene.skillLevels.length; ++i) {
            GameScene.skillLevels[i] = -1;
        }

        // spawnerActive is cleared in place, not reallocated, so its size comes from GameScene.
        for(i = 0; i < GameScene.spawnerActive.length; ++i) {
            for(int j = 0; j < GameScene.spawnerActive[i].length; ++j) {
                GameScene.spawnerActive[i][j] = false;
            }
        }

        for(i = 0; i < GameScene.items.length; ++i) {
            GameScene.items[i] = -1;
        }

        GameScene.autoFire = false;
        GameScene.autoFireOption = false;
    }

    /**
     * Reads /dat/data.dat in a fixed order. First comes a byte count of UTF strings. Then come
     * tables, each preceded by one signed byte per dimension, so every size must stay within
     * 0–127. Cells are bytes, shorts or ints as read below, and enemyStats is exactly ten int
     * tables. The string groups 0, 1, 3, 4 and 5 follow.
     */
    public static final void loadData() {
        Draw.reset();
        Draw.dataFile = Draw.openFile("/dat/data.dat");

        try {
            // The first byte is the number of UTF strings that follow. A failed read ends this
            // block, and the tables below are read from wherever the stream stopped.
            Draw.stringTable = new String[Draw.dataFile.readByte()];

            for(int i = 0; i < Draw.stringTable.length; ++i) {
                Draw.stringTable[i] = Draw.dataFile.readUTF();
            }
        } catch (IOException ignored) {

        }

        try {
            int i;
            int j;
            int k;
            int m;
            // Each size byte is read in order: the first gives the rows, the second the columns.
            GameScene.levelScores = new int[Draw.dataFile.readByte()][Draw.dataFile.readByte()];

            for(i = 0; i < GameScene.levelScores.length; ++i) {
                for(j = 0; j < GameScene.levelScores[i].length; ++j) {
                    GameScene.levelScores[i][j] = Draw.dataFile.readByte();
                }
            }

            GameScene.levelBests = new int[Draw.dataFile.readByte()][Draw.dataFile.readByte()];

            for(i = 0; i < GameScene.levelBests.length; ++i) {
                for(j = 0; j < GameScene.levelBests[i].length; ++j) {
                    GameScene.levelBests[i][j] = Draw.dataFile.readByte();
                }
            }

            GameScene.scoreRates = new int[Draw.dataFile.readByte()][Draw.dataFile.readByte()];

            for(i = 0; i < GameScene.scoreRates.length; ++i) {
                for(j = 0; j < GameScene.scoreRates[i].length; ++j) {
                    GameScene.scoreRates[i][j] = Draw.dataFile.readShort();
                }
            }

            GameScene.playerStats = new int[Draw.dataFile.readByte()][Draw.dataFile.readByte()];

            for(i = 0; i < GameScene.playerStats.length; ++i) {
                for(j = 0; j < GameScene.playerStats[i].length; ++j) {
                    GameScene.playerStats[i][j] = Draw.dataFile.readInt();
                }
            }

            GameScene.weaponStats = new int[Draw.dataFile.readByte()][Draw.dataFile.readByte()][Draw.dataFile.readByte()];

            for(i = 0; i < GameScene.weaponStats.length; ++i) {
                for(j = 0; j < GameScene.weaponStats[i].length; ++j) {
                    for(k = 0; k < GameScene.weaponStats[i][j].length; ++k) {
                        GameScene.weaponStats[i][j][k] = Draw.dataFile.readInt();
                    }
                }
            }

            // The ten enemy tables can differ in size, so each is read with its own two size
            // bytes.
            GameScene.enemyStats = new int[10][0][0];

            for(i = 0; i < 10; ++i) {
                int[][] table = new int[Draw.dataFile.readByte()][Draw.dataFile.readByte()];

                for(k = 0; k < table.length; ++k) {
                    for(m = 0; m < table[k].length; ++m) {
                        table[k][m] = Draw.dataFile.readInt();
                    }
                }

                GameScene.enemyStats[i] = table;
            }
        } catch (IOException ignored) {

        }

        // The five string groups are read by index after all the tables; Draw.readStrings decides
        // how each group is found in the file.
        helpTexts = new String[3];
        storyLines = Draw.readStrings(Draw.dataFile, 0);
        endingLines = Draw.readStrings(Draw.dataFile, 1);
        levelNames = Draw.readStrings(Draw.dataFile, 3);
        levelDescriptions = Draw.readStrings(Draw.dataFile, 4);
        helpTexts = Draw.readStrings(Draw.dataFile, 5);

        try {
            Draw.dataFile.close();
            Draw.dataFile = null;
        } catch (IOException ignored) {

        }
    }

    public static final void drawIntro() {
        Draw.fillRect(0, 0, Sound.screenWidth, Sound.screenHeight, 16777215);
        introScreen.draw(graphics);
    }

    public static final void updateIntro() {
        // When the intro animation ends, the data file is read and the loading screen leads on to
        // the logo (state 2).
        if(introScreen.animate(true)) {
            loadData();
            nextState = 2;
            setState(4, true);
        }

    }

    public static final void drawLogo() {
        Draw.beginFrame();
        // Draws the background, then seven 64 px tiles of the logo image from logoY (−32 to −1),
        // which covers the screen down to at least y 416.
        Draw.drawClip(21, 0, 0, Sound.screenWidth, Sound.screenHeight, 0, 0, 0);

        for(int i = 0; i < 7; ++i) {
            Draw.graphics.drawImage(logoImage, 0, logoY + i * 64, 0);
        }

        logoScreen.draw(graphics);
        Draw.beginFrame();
        // Before the music question is answered, '是' and '否' (yes and no) are drawn over the two
        // soft keys with the question between them; afterwards a press-any-key prompt blinks.
        if(musicChoice == 0) {
            Draw.drawString("是", 2, Sound.screenHeight - Font.charHeight - 2, 65280);
            Draw.drawString("否", Sound.screenWidth - Font.charWidth - 2, Sound.screenHeight - Font.charHeight - 2, 65280);
            Draw.drawString("是否打开音乐", (Sound.screenWidth - 6 * Font.charWidth) / 2, Sound.screenHeight - Font.charHeight * 2, 65280);
        } else if(ticks % 10L < 6L) {
            Draw.drawString("按任意键继续", (Sound.screenWidth - 6 * Font.charWidth) / 2, Sound.screenHeight - Font.charHeight * 2, 65280);
        }

    }

    public static final void scrollLogo() {
        ++logoY;
        if(logoY >= 0) {
            logoY = -32;
        }

        logoScreen.animate(true);
    }

    public static final void updateLogo() {
        if(musicChoice == 0) {
            // The left soft key (bit 32) answers yes: music on at level 66, volume step 2 (66 /
            // 33) and auto-fire option 1. The right soft key answers no and sets both to 0.
            if(isKeyPressed(32)) {
                Sound.musicOn = true;
                Sound.musicLevel = 66;
                optionValues[0] = 2;
                optionValues[1] = 1;
                ++musicChoice;
            } else if(isKeyPressed(64)) {
                Sound.musicOn = false;
                optionValues[0] = 0;
                optionValues[1] = 0;
                ++musicChoice;
            }
        } else if(isKeyPressed(1048575)) {
            setState(3, true);
        }

    }

    /**
     * Builds the title menu (sprite 3), the cursor (6) and the level backdrop (4). The story text
     * is wrapped once, to the width of text frame 4 on page 16, and the unwrapped array is dropped
     * so the wrapping is not repeated.
     */
    public static final void initMenus() {
        menuScreen = new SpriteScreen(resources, 3, true);
        menuScreen.setup(0, 120, 160, false);
        cursorScreen = new SpriteScreen(resources, 6, false);
        cursorScreen.setup(0, 120, 160, true);
        resources.unloadResource(liuxingSprite);
        menuScreen.setFrame(4);
        levelScreen = new SpriteScreen(resources, 4, false);
        levelScreen.setup(0, 120, 160, false);
        if(menuText == null) {
            setTextRect(4, 16);
            menuText = Draw.wrapText(storyText, textWidth, false, 0, 0, true);
            storyText = null;
        }

    }

    public final void drawMenu() {
        int page = menuScreen.getAction();
        Draw.beginFrame();
        Draw.fillRect(0, 0, Sound.screenWidth, 64, 0);
        // The level backdrop shows behind the title and the main menu, pages 0–9.
        if(page <= 9) {
            levelScreen.draw(graphics);
        }
        menuScreen.draw(graphics);

        drawMenuBar();

        Draw.beginFrame();
        switch(page) {
            case 11:
                drawSaveSlots();
                break;
            case 14:
                drawOptions();
                break;
            case 17:
                drawScrollText();
                break;
            case 20:
                // Page 20 is the results screen: one counter per box in frame 4 of the page, drawn
                // from bestCounts as it counts up.
                int count = menuScreen.getBoxes(SpriteScreen.rects, 4, 0);

                for(int i = 0; i < count; ++i) {
                    Draw.drawNumber(6, GameScene.bestCounts[i], SpriteScreen.rects[i * 4 + 0], SpriteScreen.rects[i * 4 + 1], SpriteScreen.rects[i * 4 + 2], SpriteScreen.rects[i * 4 + 3], 7, 11, 0, 0, 1);
                }

                if(bonusFlag) {
                    menuScreen.getBoxes(SpriteScreen.rects, 5, 0);
                    // When a life was earned, a 31 × 15 badge cycles through three frames: ticks %
                    // 6 / 2 gives 0, 1 or 2, times 15 px down the strip.
                    Draw.drawClip(26, SpriteScreen.rects[0] + (SpriteScreen.rects[2] - 31) / 2, SpriteScreen.rects[1] + (SpriteScreen.rects[3] - 15) / 2, 31, 15, 0, (int)(ticks % 6L / 2L * 15L), 0);
                }
                break;
            case 23:
            case 24:
            case 25:
            case 26:
                int[] rect = new int[4];
                // On the map, the tab's name is centred in frame 6. On the level card, the title
                // '第 N 关' (level N), the description and the map panel are drawn, clipped to frame
                // 5, with the cursor on top.
                if(inMapTabs) {
                    menuScreen.getRect(rect, 6, 23, 0);
                    Draw.drawString(levelNames[mapTabIndex], rect[0] + (rect[2] - Draw.stringWidth(levelNames[mapTabIndex])) / 2, rect[1] + (rect[3] - Font.charHeight) / 2, 65280);
                } else if(inLevelCard) {
                    String title = "第 " + selectedLevel + " 关";
                    menuScreen.getRect(rect, 0, 23, 0);
                    Draw.drawString(title, rect[0] + (rect[2] - Draw.stringWidth(title)) / 2, rect[1] + (rect[3] - Font.charHeight) / 2, 65280);

                    for(int line = 0; line < wrappedText.length; ++line) {
                        Draw.drawString(wrappedText[line], textX, textY + (textHeight - (Font.charHeight * 2 + 2)) / 2 + line * (Font.charHeight + 2), 65280);
                    }

                    menuScreen.getRect(rect, 5, 23, 0);
                    Draw.setClip(rect[0], rect[1], rect[2], rect[3]);
                    panelScreen.draw(graphics);
                    Draw.resetClip();
                    cursorScreen.draw(graphics);
                    // When the cursor's first action ends it moves on to action 1.
                    if(cursorScreen.animate(true) && cursorScreen.getAction() == 0) {
                        cursorScreen.setAction(1);
                    }
                }
                break;
            case 29:
                int slotCount = menuScreen.getBoxes(SpriteScreen.rects, 4, 0);

                for(int slot = 0; slot < slotCount; ++slot) {
                    String label;
                    if(saveUsed[slot]) {
                        // A used slot shows '第N关' (level N) from its saved word 0; an empty slot
                        // shows '无记录' (no record). The selected slot is drawn in a different
                        // colour.
                        label = "第" + saveData[slot][0] + "关";
                    } else {
                        label = "无记录";
                    }

                    int color = slot == selectedSave ? 4315648 : 2651176;
                    Draw.drawString(label, SpriteScreen.rects[slot * 4 + 0] + (SpriteScreen.rects[slot * 4 + 2] - Draw.stringWidth(label)) / 2, SpriteScreen.rects[slot * 4 + 1] + (SpriteScreen.rects[slot * 4 + 3] - Font.charHeight) / 2, color);
                }

                menuScreen.getBoxes(SpriteScreen.rects, 5, 0);
                if(!saveUsed[selectedSave]) {
                    Draw.drawString(saveMessages[3], SpriteScreen.rects[0] + (SpriteScreen.rects[2] - Draw.stringWidth(saveMessages[saveStatus])) / 2, SpriteScreen.rects[1] + (SpriteScreen.rects[3] - Font.charHeight) / 2, 65280);
                } else {
                    Draw.drawString(saveMessages[saveStatus], SpriteScreen.rects[0] + (SpriteScreen.rects[2] - Draw.stringWidth(saveMessages[saveStatus])) / 2, SpriteScreen.rects[1] + (SpriteScreen.rects[3] - Font.charHeight) / 2, 65280);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Draws the 3 × 3 help-card grid: the first three boxes get 24 px icons from the top row of
     * image 14, the other six 16 px icons from y 24. It then draws the cursor on the selected box,
     * the card's name and its wrapped help text.
     */
    public static final void drawSaveSlots() {
        int count = menuScreen.getBoxes(SpriteScreen.rects, 4, 0);

        int i;
        int width;
        int height;
        int srcX;
        for(i = 0; i < count; ++i) {
            width = i < 3 ? 24 : 16;
            height = i < 3 ? 24 : 16;
            srcX = i < 3 ? i * 24 : (i - 3) * 16;
            int srcY = i < 3 ? 0 : 24;
            Draw.drawClip(14, SpriteScreen.rects[i * 4 + 0] + (SpriteScreen.rects[i * 4 + 2] - width) / 2, SpriteScreen.rects[i * 4 + 1] + (SpriteScreen.rects[i * 4 + 3] - height) / 2, width, height, srcX, srcY, 0);
        }

        cursorScreen.setPosition(SpriteScreen.rects[selectedItem * 4 + 0] + SpriteScreen.rects[selectedItem * 4 + 2] / 2, SpriteScreen.rects[selectedItem * 4 + 1] + SpriteScreen.rects[selectedItem * 4 + 3] / 2);
        cursorScreen.draw(graphics);
        cursorScreen.animate(true);
        Draw.beginFrame();
        menuScreen.getBoxes(SpriteScreen.rects, 5, 0);
        String name = "";
        // Cards below WEAPON_NAMES.length show a weapon name; the rest are mapped through
        // selectOrder to a skill name.
        if(selectedItem < GameScene.WEAPON_NAMES.length) {
            name = GameScene.WEAPON_NAMES[selectedItem];
        } else {
            i = selectOrder[selectedItem - GameScene.WEAPON_NAMES.length];
            name = GameScene.SKILL_NAMES[i];
        }

        Draw.drawString(name, SpriteScreen.rects[0] + (SpriteScreen.rects[2] - name.length() * Font.charWidth) / 2, SpriteScreen.rects[1] + (SpriteScreen.rects[3] - Font.charHeight) / 2, 65280);
        menuScreen.getBoxes(SpriteScreen.rects, 6, 0);

        for(i = 0; i < wrappedText.length; ++i) {
            Draw.drawString(wrappedText[i], textX, textY + (textHeight - (Font.charHeight * 2 + 2)) / 2 + i * (Font.charHeight + 2), 65280);
        }

    }

    /**
     * Draws the two soft-key buttons in the boxes of frame 1. Pages 11, 14 and 17 start at box 1,
     * so only the second button is drawn.
     */
    public static final void drawMenuBar() {
        if(menuScreen.getBoxes(SpriteScreen.rects, 1, 0) != 0) {
            int page = menuScreen.getAction();
            int first = 0;
            if(page == 17 || page == 11 || page == 14) {
                first = 1;
            } else {
                first = 0;
            }

            for(int i = first; i < 2; ++i) {
                int buttonX = SpriteScreen.rects[i * 4 + 0] + (SpriteScreen.rects[i * 4 + 2] - 57) / 2;
                // A button whose left edge is at x 120 or more takes the other label clip (x 24)
                // and passes 2 instead of 0 as the last argument.
                Draw.drawClip(22, buttonX, SpriteScreen.rects[i * 4 + 1] + (SpriteScreen.rects[i * 4 + 3] - 24) / 2, 57, 24, 0, 0, buttonX < 120 ? 0 : 2);
                Draw.drawClip(22, SpriteScreen.rects[i * 4 + 0] + (SpriteScreen.rects[i * 4 + 2] - 23) / 2, SpriteScreen.rects[i * 4 + 1] + (SpriteScreen.rects[i * 4 + 3] - 11) / 2, 23, 11, buttonX < 120 ? 0 : 24, 24, 0);
            }

        }
    }

    /**
     * Only the volume option (value 0 and its label) is drawn on this page.
     */
    public static final void drawOptions() {
        menuScreen.getBoxes(SpriteScreen.rects, 4, 0);
        Draw.drawString(optionTexts[0][optionValues[0]], SpriteScreen.rects[0] + (SpriteScreen.rects[2] - Font.charWidth) / 2, SpriteScreen.rects[1] + (SpriteScreen.rects[3] - Font.charHeight) / 2, 65280);
        menuScreen.getBoxes(SpriteScreen.rects, 6, 0);
        Draw.drawString(optionLabels[0], SpriteScreen.rects[0] + (SpriteScreen.rects[2] - Draw.stringWidth(optionLabels[0])) / 2, SpriteScreen.rects[1] + (SpriteScreen.rects[3] - Font.charHeight) / 2, 65280);
    }

    public static final void drawScrollText() {
        // Draws menuText from line scrollOffset into the text box. The up arrow shows while
        // scrolled down and the down arrow while text is left; both shift by 1 px every 3 ticks.
        textDone = Draw.scrollText(menuText, textX, textY, textHeight, lineHeight - Font.charHeight, scrollOffset, 65280);
        if(scrollOffset > 0) {
            Draw.drawClip(23, 115, textY - 5 - 5 - (ticks % 6L >= 3L ? 0 : 1), 10, 5, 0, 0, 0);
        }

        if(!textDone) {
            Draw.drawClip(23, 115, textY + textHeight + 5 + (ticks % 6L >= 3L ? 0 : 1), 10, 5, 10, 0, 0);
        }
    }

    /**
     * Called when menuScreen reports that the current page's animation is done. Most pages move to
     * the next page or act on a cursor; pages 12 and 30 break out to the common tail at the end.
     */
    public static final void handleMenuAction() {
        int page = menuScreen.getAction();
        switch(page) {
            case 0:
                // The title page leads to page 2, which turns on the main-menu cursor at page 4.
                menuScreen.setAction(2);
                return;
            case 1:
                // menuIndex is the main-menu cursor: 0 story and new game, 1 save slots,
                // 2 help cards, 3 options, 4 story text, 5 quit. Quit clears running, so run()
                // ends and the MIDlet quits.
                switch(menuIndex) {
                    case 0:
                        // Starting a new game goes through the story state; pendingStart keeps the
                        // menu screens alive on the way.
                        pendingStart = true;
                        setState(5, true);
                        break;
                    case 1:
                        menuScreen.setAction(28);
                        break;
                    case 2:
                        menuScreen.setAction(10);
                        break;
                    case 3:
                        menuScreen.setAction(13);
                        break;
                    case 4:
                        setTextRect(4, 16);
                        menuScreen.setAction(16);
                        break;
                    case 5:
                        running = false;
                        break;
                    default:
                        break;
                }
                // The cursor goes back to the first entry after every choice.
                menuIndex = 0;
                return;
            case 2:
                inMainMenu = true;
                menuScreen.setAction(4);
                return;
            case 3:
                menuScreen.setAction(1);
                return;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 14:
            case 17:
            case 32:
            case 33:
            case 34:
                // Pages that only wait for input do nothing here; updateMenu or updateGameMenu
                // moves them on.
                return;
            case 10:
                // Opening the help cards selects card 0 and loads its text before page 11 is
                // shown.
                selectedItem = 0;
                loadHelpText();
                cursorScreen.setAction(2);
                menuScreen.setAction(page + 1);
                inCardMenu = true;
                return;
            case 12:
                inCardMenu = false;
                break;
            case 13:
                inOptions = true;
                menuScreen.setAction(page + 1);
                return;
            case 15:
                // When options close, the menu goes back to the title; in-game, it goes back to
                // the in-game menu.
                if(state == 3) {
                    menuScreen.setAction(0);
                } else {
                    menuScreen.setAction(31);
                }
                return;
            case 16:
                scrollOffset = 0;
                menuScreen.setAction(page + 1);
                return;
            case 18:
                // In-game (resumeFlag) the story page returns to the in-game menu, otherwise to
                // the title.
                if(resumeFlag) {
                    menuScreen.setAction(31);
                } else {
                    menuScreen.setAction(0);
                }
                return;
            case 19:
                levelClear = false;
                // Sets up the results count: each counter starts at 0 except the total, which
                // starts at the old totalScore.
                GameScene.progressIndex = 0;

                for(int i = 0; i < GameScene.bestCounts.length; ++i) {
                    GameScene.bestCounts[i] = 0;
                }

                GameScene.bestCounts[5] = GameScene.totalScore;
                menuScreen.setAction(page + 1);
                bonusFlag = false;
                return;
            case 20:
                // counts the current progress value up towards its target
                for(int i = 0; i < 8; ++i) {
                    if(i == GameScene.progressIndex) {
                        // Index 5 is the total: totalScore + counter 0 × 10 + (c4 × (c1 + c5 − c3)
                        // + c6) × 20. With totalScore 100, c0 3, c4 2, c1 5, c5 1, c3 2 and c6 1:
                        // 100 + 30 + (2 × 4 + 1) × 20 = 310. Its count starts from totalScore (set
                        // on page 19), so only the gain is animated.
                        int target = 0;
                        if(i == 5) {
                            target = GameScene.totalScore + GameScene.scoreCounts[0] * 10 + (GameScene.scoreCounts[4] * (GameScene.scoreCounts[1] + GameScene.scoreCounts[5] - GameScene.scoreCounts[3]) + GameScene.scoreCounts[6]) * 20;
                        } else {
                            target = GameScene.scoreCounts[i];
                        }

                        if(ticks % 2L == 0L) {
                            // The step grows by one every second tick, so the counters speed up
                            // the longer they run.
                            ++GameScene.progressRate;
                        }

                        GameScene.bestCounts[i] += GameScene.progressRate;
                        // Each threshold passed while counting the total raises lives by one, up to
                        // 3, and turns on the bonus animation.
                        if(i == 5 && GameScene.bestCounts[i] >= GameScene.RANK_SCORES[GameScene.rankIndex]) {
                            ++GameScene.rankIndex;
                            if(GameScene.lives < 3) {
                                bonusFlag = true;
                                ++GameScene.lives;
                            }
                        }

                        // Reaching the target moves on to the next counter. Finishing the total
                        // stores it as the new totalScore and sets levelClear, which allows leaving
                        // page 20.
                        if(GameScene.bestCounts[i] >= target) {
                            GameScene.bestCounts[i] = target;
                            ++GameScene.progressIndex;
                            GameScene.progressRate = 0;
                            if(i == 5) {
                                levelClear = true;
                                GameScene.totalScore = target;
                            }
                        }
                    }
                }
                return;
            case 21:
                // The world-map sprite is loaded before page 22 shows it.
                resources.loadSprites(new short[]{earthSprite});
                menuScreen.setAction(22);
                return;
            case 22:
                if(panelScreen == null) {
                    panelScreen = new SpriteScreen(resources, 5, true);
                    panelScreen.setup(0, 120, 160, false);
                }

                inMapTabs = true;
                menuScreen.setAction(page + 1);
                // The panel shows the level before currentLevel (action currentLevel − 1).
                // getBoxes fills SpriteScreen.rects with the level boxes, which loadLevelText
                // reads to place the cursor.
                panelScreen.setAction(currentLevel - 1);
                panelScreen.getBoxes(SpriteScreen.rects, 4, 0);
                return;
            case 27:
                // Page 27 acts on the map tab: 0 save slots, 1 starts currentLevel through the
                // loading state, 2 help cards, 3 back to the title page. Tab 3 also clears canContinue
                // and unloads resource 5.
                switch(mapTabIndex) {
                    case 0:
                        menuScreen.setAction(28);
                        break;
                    case 1:
                        inLevelCard = false;
                        nextState = 6;
                        setState(4, true);
                        break;
                    case 2:
                        menuScreen.setAction(10);
                        break;
                    case 3:
                        canContinue = false;
                        menuScreen.setAction(0);
                        resources.unloadResource(5);
                        break;
                    default:
                        break;
                }
                mapTabIndex = 0;
                return;
            case 28:
                // Entering the save page: slot 0, no delay, and a save prompt when a game is
                // running or a load prompt otherwise.
                selectedSave = 0;
                loadDelay = 0;
                menuScreen.setAction(page + 1);
                if(canContinue) {
                    saveStatus = 1;
                } else {
                    saveStatus = 0;
                }
                return;
            case 29:
                // After a save, loadDelay runs down for 10 ticks so the 'saved' message stays up,
                // then page 30 falls through to the tail.
                if(loadDelay > 0) {
                    loadDelay--;
                    if(loadDelay == 0) {
                        menuScreen.setAction(page + 1);
                        return;
                    }
                }
                return;
            case 30:
                break;
            case 31:
                menuScreen.setAction(page + 1);
                return;
            case 36:
                // gameMenuIndex is the in-game menu cursor (pages 32–35). −1 comes from the back key
                // and resumes play like entry 0. Entry 3 releases the game here, since leaving
                // state 7 does not.
                switch(gameMenuIndex) {
                    case -1: // game start
                        setState(6, true);
                        resumeFlag = false;
                        break;
                    case 0: // play game
                        setState(6, true);
                        resumeFlag = false;
                        break;
                    case 1: // introduction
                        setTextRect(4, 16);
                        menuScreen.setAction(16);
                        break;
                    case 2: // setting
                        menuScreen.setAction(13);
                        break;
                    case 3:
                        resumeFlag = false;
                        canContinue = false;
                        releaseGame();
                        setState(3, true);
                        break;
                    default:
                        break;
                }
                gameMenuIndex = 0;
                return;
            default:
                return;
        }

        // Common tail: in the menu it returns to the map while a game is in progress (e.g. just
        // after loading a slot) and to the title otherwise; in-game it returns to the in-game
        // menu.
        if(state == 3) {
            if(canContinue) {
                resources.loadSprites(new short[]{earthSprite});
                menuScreen.setAction(22);
            } else {
                menuScreen.setAction(0);
            }
        } else {
            menuScreen.setAction(31);
        }

    }

    /**
     * Key handling for menu state 3. Map tabs, level card, help cards and options have their own
     * handlers; otherwise the page number decides what each key does.
     */
    public static final void updateMenu() {
        if(menuScreen != null) {
            if(inMapTabs) {
                updateMapTabs();
            } else if(inLevelCard) {
                updateLevelCard();
            } else {
                if(inCardMenu) {
                    moveCardCursor();
                } else if(inOptions) {
                    updateOptions();
                } else {
                    int page = menuScreen.getAction();
                    // Up/'2' or down/'8', pressed or held for 5 ticks, moves the cursor.
                    // menuIndex + 5 mod 6 steps back one without going negative: 0 → 5.
                    if(isKeyPressed(4097) || isKeyHeldFor(4097, 5)) {
                        if(inMainMenu) {
                            menuIndex += 5;
                            menuIndex %= 6;
                            menuScreen.setAction(4 + menuIndex);
                        } else if(page == 17) {
                            if(scrollOffset > 0) {
                                --scrollOffset;
                            }
                        } else if(page == 29 && loadDelay == 0) {
                            selectedSave = 1 - selectedSave;
                        }
                    } else if(isKeyPressed(262146) || isKeyHeldFor(262146, 5)) {
                        if(inMainMenu) {
                            ++menuIndex;
                            if(menuIndex >= 6) {
                                menuIndex = 0;
                            }

                            menuScreen.setAction(4 + menuIndex);
                        } else if(page == 17) {
                            if(!textDone) {
                                ++scrollOffset;
                            }
                        } else if(page == 29 && loadDelay == 0) {
                            selectedSave = 1 - selectedSave;
                        }
                    } else if(isKeyPressed(16388) || isKeyHeldFor(16388, 5)) {
                        ;
                    } else if(isKeyPressed(65544) || isKeyHeldFor(65544, 5)) {
                        ;
                    } else if(isKeyPressed(32784) || isKeyPressed(32)) {
                        if(inMainMenu) {
                            menuScreen.setAction(3);
                            inMainMenu = false;
                        } else if(page == 29) {
                            if(loadDelay == 0) {
                                if(canContinue) {
                                    // With a game running, confirm saves into the slot and starts
                                    // the 10-tick message delay. Otherwise a used slot is loaded:
                                    // page 30 then reaches the tail of handleMenuAction, which
                                    // sees canContinue and opens the map.
                                    writeSave(selectedSave);
                                    saveStatus = 2;
                                    loadDelay = 10;
                                } else if(saveUsed[selectedSave]) {
                                    canContinue = true;
                                    resetGameData();
                                    startSave(selectedSave);
                                    menuScreen.setAction(page + 1);
                                }
                            }
                        } else if(page == 20 && levelClear) {
                            menuScreen.setAction(page + 1);
                        }
                    } else if((isKeyPressed(64) || isKeyPressed(128)) && (page == 14 || page == 17 || page == 20 && levelClear || page == 29)) {
                        menuScreen.setAction(page + 1);
                    }

                }
            }
        }
    }

    /**
     * Moves the help-card cursor on a 3 × 3 grid with wrap. Up subtracts 3 and adds 9 if negative
     * (1 → 7); down adds 3 mod 9 (7 → 1); left and right step by 1, wrapping between 0 and 8. Back
     * leaves only from page 11, to page 12.
     */
    public static final void moveCardCursor() {
        if(!isKeyPressed(4097) && !isKeyHeldFor(4097, 5)) {
            if(!isKeyPressed(262146) && !isKeyHeldFor(262146, 5)) {
                if(!isKeyPressed(16388) && !isKeyHeldFor(16388, 5)) {
                    if(!isKeyPressed(65544) && !isKeyHeldFor(65544, 5)) {
                        if((isKeyPressed(64) || isKeyPressed(128)) && menuScreen.getAction() == 11) {
                            menuScreen.setAction(12);
                        }

                    } else {
                        ++selectedItem;
                        if(selectedItem >= 9) {
                            selectedItem = 0;
                        }

                        loadHelpText();
                    }
                } else {
                    --selectedItem;
                    if(selectedItem < 0) {
                        selectedItem = 8;
                    }

                    loadHelpText();
                }
            } else {
                selectedItem += 3;
                if(selectedItem >= 9) {
                    selectedItem %= 9;
                }

                loadHelpText();
            }
        } else {
            selectedItem -= 3;
            if(selectedItem < 0) {
                selectedItem = 9 + selectedItem;
            }

            loadHelpText();
        }
    }

    /**
     * Key codes 1 and 2 are ignored here. Left ('4') lowers the volume step, wrapping 0 → 3; right
     * ('6') or confirm raises it, wrapping 3 → 0; back closes options through page 15.
     */
    public static final void updateOptions() {
        boolean changed = false;
        if(!isKeyPressed(1) && !isKeyPressed(2)) {
            if(isKeyPressed(16388)) {
                changed = true;
                --optionValues[0];
                if(optionValues[0] < 0) {
                    optionValues[0] = optionTexts[0].length - 1;
                }
            } else if(!isKeyPressed(65544) && !isKeyPressed(32784)) {
                if(isKeyPressed(64) || isKeyPressed(128)) {
                    inOptions = false;
                    menuScreen.setAction(15);
                }
            } else {
                changed = true;
                ++optionValues[0];
                if(optionValues[0] >= optionTexts[0].length) {
                    optionValues[0] = 0;
                }
            }
        }

        // Any change turns music on if it was off, restarting the menu or level track, and sets
        // the level to step × 33: 0, 33, 66 or 99.
        if(changed) {
            if(!Sound.musicOn) {
                Sound.musicOn = true;
                if(state == 3) {
                    Sound.play("0.dot", -1);
                } else {
                    Sound.play(GameScene.DOT_FILES[GameScene.LEVEL_THEME[GameScene.level]], -1);
                }
            }

            Sound.musicLevel = optionValues[0] * 33;
            Sound.setTrack(Sound.musicTrack, Sound.musicLevel);
        }

    }

    /**
     * Up and down do nothing on the tabs. Left and right cycle the four tabs, shown as pages
     * 23–26.
     */
    public static final void updateMapTabs() {
        if(!isKeyPressed(4097)) {
            if(isKeyHeldFor(4097, 5)) {
                ;
            } else if(!isKeyPressed(262146)) {
                if(isKeyHeldFor(262146, 5)) {
                    ;
                } else {
                    if(isKeyPressed(16388)) {
                        --mapTabIndex;
                        if(mapTabIndex < 0) {
                            mapTabIndex = 3;
                        }

                        menuScreen.setAction(23 + mapTabIndex);
                        return;
                    } else if(isKeyPressed(65544)) {
                        ++mapTabIndex;
                        if(mapTabIndex >= 4) {
                            mapTabIndex = 0;
                        }

                        menuScreen.setAction(23 + mapTabIndex);
                        return;
                    } else if(!isKeyPressed(32784) && !isKeyPressed(32)) {
                        return;
                    }

                    // Tab 1 opens the level card on currentLevel; the other tabs go to page 27,
                    // where handleMenuAction acts on mapTabIndex. Either way the tabs lose focus.
                    switch(mapTabIndex) {
                        case 0:
                            menuScreen.setAction(27);
                            break;
                        case 1:
                            inLevelCard = true;
                            selectedLevel = currentLevel;
                            loadLevelText();
                            break;
                        case 2:
                            menuScreen.setAction(27);
                            break;
                        case 3:
                            menuScreen.setAction(27);
                            break;
                        default:
                            break;
                    }

                    inMapTabs = false;
                }
            }
        }
    }

    public static final void updateLevelCard() {
        if(!isKeyPressed(16388)) {
            if(isKeyPressed(4097)) {
                ;
            } else if(!isKeyPressed(65544)) {
                if(isKeyPressed(262146)) {
                    ;
                } else if(isKeyPressed(32784) || isKeyPressed(32)) {
                    // Confirm on the card reaches page 27 with mapTabIndex still 1, which starts
                    // that level through the loading screen.
                    inLevelCard = false;
                    menuScreen.setAction(27);
                } else if(isKeyPressed(64) || isKeyPressed(128)) {
                    inMapTabs = true;
                    inLevelCard = false;
                    // Page 24 is tab 1 (23 + 1), matching mapTabIndex, which is still 1 while the
                    // level card is up.
                    menuScreen.setAction(24);
                }
            }
        }
    }

    /**
     * Wraps the selected card's help text to the width of frame 6 on page 11.
     */
    public static final void loadHelpText() {
        setTextRect(6, 11);
        wrappedText = Draw.wrapParagraph(helpTexts[selectedItem], textWidth, true);
    }

    public static final void loadLevelText() {
        // Puts the cursor at the centre of the level's box from SpriteScreen.rects (filled on page
        // 22); level 3 uses rects[8..11].
        cursorScreen.setup(0, SpriteScreen.rects[(selectedLevel - 1) * 4 + 0] + SpriteScreen.rects[(selectedLevel - 1) * 4 + 2] / 2, SpriteScreen.rects[(selectedLevel - 1) * 4 + 1] + SpriteScreen.rects[(selectedLevel - 1) * 4 + 3] / 2, false);
        setTextRect(6, 23);
        wrappedText = Draw.wrapParagraph(levelDescriptions[selectedLevel - 1], textWidth, true);
    }

    /**
     * Copies the rectangle of frame on page into textX, textY, textWidth and textHeight. The text
     * drawers read these fields.
     */
    public static final void setTextRect(int frame, int page) {
        int[] rect = new int[4];
        menuScreen.getRect(rect, frame, page, 0);
        textX = rect[0];
        textY = rect[1];
        textWidth = rect[2];
        textHeight = rect[3];
    }

    // fades the lines in one after another, then out again; true once the last line has faded out
    public static final boolean scrollTextStep(int delta) {
        // At 12 per tick a line takes 22 ticks to reach 255 (21 × 12 = 252), and the same to fade
        // out.
        scrollAmount += delta;
        if(scrollIndex > -1) {
            scrollAlpha[scrollIndex] += 12;
            if(scrollAlpha[scrollIndex] >= 255) {
                scrollAlpha[scrollIndex] = 255;
                if(scrollIndex == scrollLines.length - 1) {
                    scrollIndex = -1;
                } else {
                    ++scrollIndex;
                }

                if(scrollIndex == -1 || scrollIndex >= scrollAlpha.length / 3) {
                    scrollCursor = 0;
                }
            }
        }

        if(scrollCursor > -1) {
            scrollAlpha[scrollCursor] -= 12;
            if(scrollAlpha[scrollCursor] <= 0) {
                scrollAlpha[scrollCursor] = 0;
                if(scrollCursor == scrollLines.length - 1) {
                    scrollCursor = -1;
                    return true;
                }

                ++scrollCursor;
            }
        }

        return false;
    }

    /**
     * Starts a new scroll: the first line fades in, nothing fades out, and every fade value starts
     * at 0.
     */
    public static final void showTextScroll(String[] lines, int amount) {
        scrollAmount = amount;
        scrollIndex = 0;
        scrollCursor = -1;
        scrollLines = lines;
        scrollAlpha = new int[scrollLines.length];
    }

    public static final void drawTextScroll() {
        Draw.beginFrame();
        // The band above the backdrop grows with scrollAmount, and levelScreen is painted that far
        // down.
        Draw.fillRect(0, 0, Sound.screenWidth, 64 + scrollAmount, 257);
        levelScreen.paint(Draw.graphics, 0, scrollAmount);
        Draw.beginFrame();

        for(int i = 0; i < scrollLines.length; ++i) {
            if(scrollAlpha[i] > 0) {
                scrollColors[1] = scrollAlpha[i];
                // The lines are centred as one block: the top is (screenHeight − n × (charHeight +
                // 1)) / 2, one line per charHeight + 1 px.
                Draw.drawStringColor(Draw.graphics, scrollLines[i], (Sound.screenWidth - Draw.stringWidth(scrollLines[i])) / 2, (Sound.screenHeight - scrollLines.length * (Font.charHeight + 1)) / 2 + i * (Font.charHeight + 1), scrollColors);
            }
        }

    }

    public static final void drawStory() {
        drawTextScroll();
        // '跳过' (skip) is drawn over the right soft key, which checkStorySkip reads.
        Draw.drawString("跳过", Sound.screenWidth - (Font.charWidth * 2 + 2), Sound.screenHeight - (Font.charHeight + 2), 65280);
    }

    public static final void checkStoryEnd() {
        // The story backdrop moves down 1 px per tick; when the last line has faded out, loading
        // leads into play.
        if(scrollTextStep(1)) {
            nextState = 6;
            setState(4, true);
        }
    }

    public static final void checkStorySkip() {
        if(isKeyPressed(64)) {
            nextState = 6;
            setState(4, true);
        }
    }

    public static final void drawEnding() {
        Draw.beginFrame();
        Draw.fillRect(0, 0, Sound.screenWidth, Sound.screenHeight, 0);
        drawTextScroll();
    }

    public static final void updateEnding() {
        // While completeCounter is 0, the end of the text is ignored; only the fade of the closing
        // line returns to the title page.
        if(scrollTextStep(-1) && completeCounter == 1) {
            setState(3, true);
            menuScreen.setAction(0);
        }

        // Once the backdrop is back at 0 it stays there, and the credits are replaced by the
        // single closing line '完' (end).
        if(scrollAmount <= 0) {
            scrollAmount = 0;
            if(completeCounter == 0) {
                ++completeCounter;
                showTextScroll(new String[]{"完"}, 0);
            }
        }

    }

    /**
     * The bar frame is 209 × 23 at (15, 274), and its fill is loadProgress px wide. One to three
     * dots follow '装载中' (loading), one more every 3 ticks (ticks % 9 / 3 + 1).
     */
    public static final void drawLoading() {
        Draw.beginFrame();
        Draw.fillRect(0, 0, Sound.screenWidth, Sound.screenHeight, 0);
        Draw.drawClip(0, 15, 274, 209, 23, 0, 0, 0);
        Draw.drawClip(0, 23, 283, loadProgress, 4, 8, 23, 0);
        Draw.drawString("装载中", 23, 274 - (Font.charHeight + Font.charHeight / 2), 65280);

        for(int i = 0; i < ticks % 9L / 3L + 1L; ++i) {
            Draw.drawString(".", 26 + Font.charWidth * 3 + i * 5, 274 - (Font.charHeight + Font.charHeight / 3), 65280);
        }

    }

    public static final void updateLoading() {
        loadProgress += loadStep;
        // The thread starts when the bar is at exactly 20 px, 10 ticks in at step 2. setState with
        // apply false runs nextState's entry on that thread while state stays 4.
        if(loadProgress == 20) {
            // the next state is prepared on a background thread while the bar keeps moving
            (new Thread() {
                public final void run() {
                    try {
                        loadReady = false;
                        setState(nextState, false);
                        loadReady = true;
                        loadStep = 4;
                    } catch (Exception e) {
                    }

                }
            }).start();
        } else if(loadProgress >= 192) {
            // The bar waits at 192 until the thread is done. The state is then assigned directly,
            // because its entry has already run. Example: finishing before the next tick, 20 + 43
            // × 4 = 192 ticks the bar full.
            if(loadReady) {
                loadProgress = 0;
                loadStep = 2;
                state = nextState;
                Draw.setBackground(0);
            } else {
                loadProgress = 192;
            }
        }

    }

    /**
     * Draws the pause page: '游戏暂停' (game paused) and '按右软键继续' (press the right soft key to
     * continue), centred by character count.
     */
    public static final void drawPaused() {
        Draw.fillRect(0, 0, Sound.screenWidth, Sound.screenHeight, 0);
        menuScreen.draw(graphics);
        String title = "游戏暂停";
        String hint = "按右软键继续";
        int top = (Sound.screenHeight - (Font.charHeight * 2 + Font.charHeight / 2)) / 2;
        Draw.beginFrame();
        Draw.drawString(title, (Sound.screenWidth - Font.charWidth * title.length()) / 2, top, 65280);
        Draw.drawString(hint, (Sound.screenWidth - Font.charWidth * hint.length()) / 2, top + Font.charHeight + Font.charHeight / 2, 65280);
    }

    public static final void updatePaused() {
        // setState runs while resumeFlag is still true, so state 6's entry keeps the game; the
        // flag is cleared only afterwards.
        if(isKeyPressed(64)) {
            setState(pausedState, true);
            resumeFlag = false;
        }
    }

    public static final void drawGameMenu() {
        Draw.beginFrame();
        Draw.fillRect(0, 0, Sound.screenWidth, Sound.screenHeight, 0);
        menuScreen.draw(graphics);
        drawMenuBar();
        Draw.beginFrame();
        switch(menuScreen.getAction()) {
            case 11:
                drawSaveSlots();
                break;
            case 14:
                drawOptions();
                break;
            case 17:
                drawScrollText();
                break;
            default:
                break;
        }
    }

    /**
     * Key handling for the in-game menu (state 7). It shares card and options handling with the
     * main menu.
     */
    public static final void updateGameMenu() {
        if(menuScreen != null) {
            if(inCardMenu) {
                moveCardCursor();
            } else if(inOptions) {
                updateOptions();
            } else {
                int page = menuScreen.getAction();
                // In-game menu input. Up and down cycle the four entries on pages 32–35 or scroll
                // the story on page 17. Confirm goes to page 36, which acts on gameMenuIndex. Back
                // from the entries sets gameMenuIndex to −1, so page 36 resumes play.
                if(!isKeyPressed(4097) && !isKeyHeldFor(4097, 5)) {
                    if(!isKeyPressed(262146) && !isKeyHeldFor(262146, 5)) {
                        if(isKeyPressed(16388)) {
                            ;
                        } else if(!isKeyPressed(65544)) {
                            if(!isKeyPressed(32784) && !isKeyPressed(32)) {
                                if(isKeyPressed(64) || isKeyPressed(128)) {
                                    if(page == 17) {
                                        menuScreen.setAction(page + 1);
                                    } else if(page >= 32 && page <= 35) {
                                        gameMenuIndex = -1;
                                        menuScreen.setAction(36);
                                    }
                                }
                            } else {
                                // Confirm goes to page 36, which acts on the entry under the
                                // cursor.
                                menuScreen.setAction(36);
                            }
                        }
                    } else {
                        if(page >= 32 && page <= 35) {
                            ++gameMenuIndex;
                            if(gameMenuIndex >= 4) {
                                gameMenuIndex = 0;
                            }

                            menuScreen.setAction(32 + gameMenuIndex);
                        } else if(page == 17 && !textDone) {
                            ++scrollOffset;
                        }

                    }
                } else {
                    if(page >= 32 && page <= 35) {
                        --gameMenuIndex;
                        if(gameMenuIndex < 0) {
                            gameMenuIndex = 3;
                        }

                        menuScreen.setAction(32 + gameMenuIndex);
                    } else if(page == 17 && scrollOffset > 0) {
                        --scrollOffset;
                    }

                }
            }
        }
    }

    /**
     * Builds fresh two-slot arrays and fills them from the record stores; readSave reports which
     * slots hold a save.
     */
    public final static void loadSaves() {
        int slot;
        saveData = new int[2][45];
        saveFlagsData = new boolean[2][5];
        saveUsed = new boolean[2];

        for(slot = 0; slot < 2; ++slot) {
            saveUsed[slot] = readSave(slot);
        }

    }

    /**
     * resetGameData leaves player null, so a player sprite (44) is created before the saved stats
     * are written into it.
     */
    public final static void startSave(int slot) {
        if(GameScene.player == null) {
            GameScene.player = new SpriteScreen(resources, 44, false);
        }
        unpackSaveState(slot);
    }

    // each slot lives in its own record store holding a single record
    public final static void writeSave(int slot) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        int i;
        packedInts = new int[45];
        packedBools = new boolean[5];

        try {
            packSaveState();

            for(i = 0; i < 45; ++i) {
                out.writeInt(packedInts[i]);
            }

            for(i = 0; i < 5; ++i) {
                out.writeBoolean(packedBools[i]);
            }

            // The slot takes the packed arrays themselves; the fields are nulled at the end, but
            // the arrays stay in saveData and saveFlagsData.
            saveData[slot] = packedInts;
            saveFlagsData[slot] = packedBools;
            saveUsed[slot] = true;
            saveBytes = bytes.toByteArray();
        } catch (IOException e) {
        }

        try {
            bytes.close();
            out.close();
        } catch (IOException e) {
        }

        try {
            // The store "WLZZ" + slot is created if missing. The first save adds record 1, and
            // later saves overwrite it.
            recordStore = RecordStore.openRecordStore("WLZZ" + slot, true);
            if(recordStore.getNumRecords() == 0) {
                recordStore.addRecord(saveBytes, 0, saveBytes.length);
            } else {
                recordStore.setRecord(1, saveBytes, 0, saveBytes.length);
            }
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        }

        try {
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (RecordStoreNotOpenException e) {
        } catch (RecordStoreException e) {
        }

        saveBytes = null;
        packedInts = null;
        packedBools = null;
    }

    /**
     * Returns false for an empty store, so the slot counts as unused. Otherwise it reads 45 ints
     * and then 5 booleans, in writeSave's order, into the slot.
     */
    public final static boolean readSave(int slot) {
        try {
            recordStore = RecordStore.openRecordStore("WLZZ" + slot, true);
            if(recordStore.getNumRecords() == 0) {
                recordStore.closeRecordStore();
                return false;
            }

            saveBytes = recordStore.getRecord(1);
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        }

        try {
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (RecordStoreNotOpenException e) {
        } catch (RecordStoreException e) {
        }

        ByteArrayInputStream bytes = new ByteArrayInputStream(saveBytes);
        DataInputStream in = new DataInputStream(bytes);

        try {
            int i;
            for(i = 0; i < 45; ++i) {
                saveData[slot][i] = in.readInt();
            }

            for(i = 0; i < 5; ++i) {
                saveFlagsData[slot][i] = in.readBoolean();
            }
        } catch (IOException e) {
        }

        try {
            bytes.close();
            in.close();
        } catch (IOException e) {
        }

        saveBytes = null;
        return true;
    }

    /**
     * Word layout: 0–14 scalar progress and player stats; skillLevels from 20, weaponExp from 27,
     * weaponLevels from 31, items from 34. Words between these runs are written as 0.
     * unpackSaveState reads the same positions, so both must change together.
     */
    public final static void packSaveState() {
        packedInts[0] = currentLevel;
        packedInts[1] = GameScene.exp;
        packedInts[2] = GameScene.honor;
        packedInts[3] = GameScene.player.hp;
        packedInts[4] = GameScene.player.maxHp;
        packedInts[5] = GameScene.player.attack;
        packedInts[6] = GameScene.player.defense;
        packedInts[7] = GameScene.nextSkill;
        packedInts[8] = GameScene.weaponCount;
        packedInts[9] = GameScene.honorLevel;
        packedInts[10] = GameScene.level;
        packedInts[11] = GameScene.player.level;
        packedInts[12] = GameScene.lives;
        packedInts[13] = GameScene.totalScore;
        packedInts[14] = GameScene.rankIndex;

        int i;
        for(i = 0; i < GameScene.skillLevels.length; ++i) {
            packedInts[20 + i] = GameScene.skillLevels[i];
        }

        for(i = 0; i < GameScene.weaponExp.length; ++i) {
            packedInts[27 + i] = GameScene.weaponExp[i];
        }

        for(i = 0; i < GameScene.weaponLevels.length; ++i) {
            packedInts[31 + i] = GameScene.weaponLevels[i];
        }

        for(i = 0; i < GameScene.items.length; ++i) {
            packedInts[34 + i] = GameScene.items[i];
        }

        packedBools[0] = GameScene.autoFire;
        packedBools[1] = GameScene.autoFireOption;
    }

    /**
     * Mirror of packSaveState. It needs GameScene.player and the arrays that resetGameData
     * allocates.
     */
    public final static void unpackSaveState(int slot) {
        currentLevel = saveData[slot][0];
        GameScene.exp = saveData[slot][1];
        GameScene.honor = saveData[slot][2];
        GameScene.player.hp = saveData[slot][3];
        GameScene.player.maxHp = saveData[slot][4];
        GameScene.player.attack = saveData[slot][5];
        GameScene.player.defense = saveData[slot][6];
        GameScene.nextSkill = saveData[slot][7];
        GameScene.weaponCount = saveData[slot][8];
        GameScene.honorLevel = saveData[slot][9];
        GameScene.level = saveData[slot][10];
        GameScene.player.level = saveData[slot][11];
        GameScene.lives = saveData[slot][12];
        GameScene.totalScore = saveData[slot][13];
        GameScene.rankIndex = saveData[slot][14];

        int i;
        for(i = 0; i < GameScene.skillLevels.length; ++i) {
            GameScene.skillLevels[i] = saveData[slot][20 + i];
        }

        for(i = 0; i < GameScene.weaponExp.length; ++i) {
            GameScene.weaponExp[i] = saveData[slot][27 + i];
        }

        for(i = 0; i < GameScene.weaponLevels.length; ++i) {
            GameScene.weaponLevels[i] = saveData[slot][31 + i];
        }

        for(i = 0; i < GameScene.items.length; ++i) {
            GameScene.items[i] = saveData[slot][34 + i];
        }

        GameScene.autoFire = saveFlagsData[slot][0];
        GameScene.autoFireOption = saveFlagsData[slot][1];
    }
}
