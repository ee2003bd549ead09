/*
 * Plays through the game's flow with key presses and polling, checking each state and page it
 * reaches: a level's results and the world map, saving and loading, the in-game menu, pause and
 * hiding, the ending after the last level, and a key sequence that sets lives. win and toWorldMap
 * are shared steps that the tests chain after quietPlay.
 */
package com;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class FlowTest extends GameTest {

    /** Wins the level in play through its script and waits for the results page. */
    private static void win() {
        GameScene.bannerType = 0;
        GameScene scene = GameCanvas.game;
        scene.execute((short)7, null);
        // Returns as soon as state leaves 6; callers then check which state it became, 3 or 10.
        until(() -> GameCanvas.state != 6, 100);
    }

    /** From the results page on to the world map's tabs. */
    private static void toWorldMap() {
        until(() -> page() == 20 && GameCanvas.levelClear, 300);
        press(-5);
        until(() -> page() == 23, 30);
    }

    @Test
    public void resultsCountUpThenTheMapCardStartsTheNextLevel() throws Exception {
        quietPlay(0);
        // Set before the win so the results can be seen copying it into bestCounts[0], while
        // bestCounts[5] takes totalScore.
        GameScene.scoreCounts[0] = 3;
        win();
        assertEquals(3, GameCanvas.state);
        until(() -> page() == 20 && GameCanvas.levelClear, 300);
        assertEquals(3, GameScene.bestCounts[0]);
        assertEquals(GameScene.totalScore, GameScene.bestCounts[5]);
        press(-5);
        until(() -> page() == 23, 30);
        press(-4);
        assertEquals(24, page());
        press(-5);
        assertTrue(GameCanvas.inLevelCard);
        assertEquals(1, GameCanvas.selectedLevel);
        // The card for selectedLevel 1 shows levelDescriptions[0], so descriptions are indexed one
        // below the level; only the first two characters are compared because the text is wrapped.
        assertEquals(GameCanvas.levelDescriptions[0].substring(0, 2), GameCanvas.wrappedText[0].substring(0, 2));
        press(-5);
        until(() -> GameCanvas.state == 6, 400);
        assertEquals(1, GameScene.level);
    }

    @Test
    public void aSavedGameLoadsWithItsProgress() throws Exception {
        quietPlay(0);
        win();
        toWorldMap();
        // Progress is set on the map just before saving; after returning to the title the test
        // clears exp and player, so loading must bring every value back.
        GameScene.exp = 17;
        GameScene.honor = 9;
        GameScene.items[2] = 3;
        GameScene.weaponLevels[1] = 2;
        GameScene.player.attack = 77;
        press(-5);
        until(() -> page() == 29, 30);
        press(-5);
        // saveStatus is already 2 straight after the press, before the page leaves 29.
        assertEquals(2, GameCanvas.saveStatus);
        until(() -> page() != 29, 40);
        GameCanvas.loadSaves();
        assertTrue(GameCanvas.saveUsed[0]);

        toTitle(-7);
        GameScene.exp = 0;
        GameScene.player = null;
        press(-2);
        press(-5);
        until(() -> page() == 29, 30);
        press(-5);
        until(() -> page() == 23, 60);
        assertEquals(1, GameCanvas.currentLevel);
        assertEquals(17, GameScene.exp);
        assertEquals(9, GameScene.honor);
        assertEquals(3, GameScene.items[2]);
        assertEquals(2, GameScene.weaponLevels[1]);
        assertEquals(77, GameScene.player.attack);
    }

    @Test
    public void theInGameMenuResumesOrQuitsToTheTitle() throws Exception {
        quietPlay(0);
        GameScene scene = GameCanvas.game;
        // State turns 7 at once while page 32 comes later; -7 there returns to the same scene, and
        // -1 then -5 quits, dropping the game and clearing canContinue.
        press(-6);
        assertEquals(7, GameCanvas.state);
        until(() -> page() == 32, 20);
        press(-7);
        until(() -> GameCanvas.state == 6, 20);
        assertSame(scene, GameCanvas.game);
        press(-6);
        until(() -> page() == 32, 20);
        press(-1);
        assertEquals(35, page());
        press(-5);
        until(() -> GameCanvas.state == 3, 20);
        assertNull(GameCanvas.game);
        assertFalse(GameCanvas.canContinue);
    }

    @Test
    public void pauseAndHidingHoldPlayUntilTheRightSoftKey() throws Exception {
        quietPlay(0);
        GameScene scene = GameCanvas.game;
        press(-7);
        assertEquals(9, GameCanvas.state);
        int x = GameScene.player.x;
        press('6');
        assertEquals(x, GameScene.player.x);
        press(-7);
        assertEquals(6, GameCanvas.state);
        assertSame(scene, GameCanvas.game);
        // Hiding also sets state 9, and showing again does not resume play: only -7 goes back to 6
        // with the same scene.
        canvas.hideNotify();
        assertEquals(9, GameCanvas.state);
        canvas.showNotify();
        press(-7);
        assertEquals(6, GameCanvas.state);
        assertSame(scene, GameCanvas.game);
    }

    @Test
    public void winningTheLastLevelShowsTheEndingThenTheTitle() throws Exception {
        quietPlay(8);
        win();
        assertEquals(10, GameCanvas.state);
        // A large limit lets the ending run until completeCounter is 1, after which the title
        // state 3 opens on page 0.
        until(() -> GameCanvas.completeCounter == 1, 2000);
        until(() -> GameCanvas.state == 3, 200);
        assertEquals(0, page());
        assertFalse(GameCanvas.canContinue);
    }

    @Test
    public void theCheatSequenceSetsThreeLives() throws Exception {
        quietPlay(0);
        // Lives start at 1, so reaching 3 shows that the key sequence set them.
        GameScene.lives = 1;
        for(char key : "#*123#*#*1".toCharArray()) {
            press(key);
        }
        assertEquals(3, GameScene.lives);
    }
}
