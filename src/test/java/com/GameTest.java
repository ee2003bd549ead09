package com;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import script.ScriptRunner;

import util.Sound;

import static org.junit.Assert.fail;

/**
 * Starts the MIDlet once in MicroEmulator (headless, RMS in memory), lets its canvas thread run
 * out of state -1, stops that thread, then drives a canvas tick by tick: each step is the loop's
 * tick (with its tick count and the held music) followed by a paint into a 240 x 320 image.
 */
public abstract class GameTest {

    static int bootState = -1;
    static long bootTicks;
    static GameCanvas canvas;
    static Image screen;
    private static Method tick;
    private static Method startApp;

    @BeforeClass
    public static void boot() throws Exception {
        if(canvas != null) {
            return;
        }
        Thread emulator = new Thread(() -> Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "com.MainMidlet"}));
        emulator.setDaemon(true);
        emulator.start();
        long end = System.currentTimeMillis() + 30000;
        while(!(MIDletBridge.getCurrentMIDlet() instanceof MainMidlet) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        while(GameCanvas.state == -1 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        bootState = GameCanvas.state;
        bootTicks = GameCanvas.ticks;
        GameCanvas.running = false;
        Thread.sleep(300);
        canvas = new GameCanvas(null);
        screen = Image.createImage(240, 320);
        tick = GameCanvas.class.getDeclaredMethod("tick");
        tick.setAccessible(true);
        startApp = GameCanvas.class.getDeclaredMethod("startApp");
        startApp.setAccessible(true);
    }

    static void step() {
        GameCanvas.ticks++;
        if(GameCanvas.state == 9 || GameCanvas.hidden) {
            Sound.update();
        }
        try {
            tick.invoke(canvas);
        } catch (InvocationTargetException e) {
            throw new AssertionError(e.getCause());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        canvas.paint(screen.getGraphics());
    }

    static void steps(int n) {
        for(int i = 0; i < n; i++) {
            step();
        }
    }

    /** Steps until the condition holds; the loading thread gets time to run. */
    static void until(BooleanSupplier condition, int max) {
        for(int i = 0; i < max; i++) {
            if(condition.getAsBoolean()) {
                return;
            }
            step();
            if(GameCanvas.state == 4) {
                try {
                    Thread.sleep(GameCanvas.loadProgress >= 192 ? 20 : 2);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        fail("condition not reached in " + max + " steps, state " + GameCanvas.state);
    }

    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        step();
        canvas.keyReleased(keyCode);
        step();
    }

    static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        step();
        canvas.pointerReleased(x, y);
        step();
    }

    static int page() {
        return GameCanvas.menuScreen.getAction();
    }

    /** Boots the game again from state 0, as the MIDlet does. */
    static void restart() throws Exception {
        GameCanvas.state = -1;
        GameCanvas.running = true;
        GameCanvas.resources = null;
        GameCanvas.menuScreen = null;
        if(GameCanvas.game != null) {
            GameCanvas.game.release();
            GameCanvas.game = null;
        }
        GameCanvas.musicChoice = 0;
        GameCanvas.canContinue = false;
        GameCanvas.resumeFlag = false;
        GameCanvas.pausedFlag = false;
        GameCanvas.hidden = false;
        GameCanvas.inMainMenu = false;
        GameCanvas.inMapTabs = false;
        GameCanvas.inLevelCard = false;
        GameCanvas.inOptions = false;
        GameCanvas.inCardMenu = false;
        GameCanvas.menuIndex = 0;
        GameCanvas.loadProgress = 0;
        GameCanvas.keysDown = 0;
        GameCanvas.currentLevel = 0;
        startApp.invoke(canvas);
    }

    /** From boot to the main menu, answering the music prompt with the given soft key. */
    static void toTitle(int musicKey) throws Exception {
        restart();
        until(() -> GameCanvas.state == 2, 400);
        press(musicKey);
        press('5');
        until(() -> GameCanvas.state == 3 && page() >= 4 && page() <= 9, 100);
    }

    /** New game from the title: the story is skipped and play starts on level. */
    static void play(int level) throws Exception {
        toTitle(-7);
        press(-5);
        until(() -> GameCanvas.state == 5, 50);
        GameCanvas.currentLevel = level;
        press(-7);
        until(() -> GameCanvas.state == 6, 400);
    }

    /** Play with the level's scripts stopped and no banner up, so keys reach the player. */
    static void quietPlay(int level) throws Exception {
        play(level);
        ScriptRunner.stopAll();
        GameScene.bannerHeight = 0;
        GameScene.inputLocked = false;
        GameScene.waitTimer = 0;
        GameScene.controlEnabled = true;
        GameScene.autoFire = false;
        step();
    }
}
