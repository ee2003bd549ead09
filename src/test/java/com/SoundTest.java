/*
 * Checks music through util.Sound's fields: the prompt answer decides whether a track starts, the
 * options page sets the volume in steps, and entering a level and pausing switch or hold the
 * player. -6 at the prompt turns music on and -7 leaves it off.
 */
package com;

import javax.microedition.media.Player;

import org.junit.Test;

import util.Sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

public class SoundTest extends GameTest {

    /**
     * -1 when there is no player, so "not STARTED" also holds when nothing was ever created.
     */
    private static int playerState() {
        return Sound.player == null ? -1 : Sound.player.getState();
    }

    @Test
    public void musicOffAtThePromptPlaysNothing() throws Exception {
        toTitle(-7);
        assertFalse(Sound.musicOn);
        assertNotEquals(Player.STARTED, playerState());
    }

    @Test
    public void musicOnPlaysTheMenuTrackAtTheOptionsLevel() throws Exception {
        toTitle(-6);
        assertEquals("0.dot", Sound.playerName);
        assertEquals(Player.STARTED, playerState());
        assertEquals(66, Sound.musicLevel);
        press(-2);
        // Three downs reach main-menu entry 3, whose page 14 holds the music level.
        press(-2);
        press(-2);
        press(-5);
        until(() -> page() == 14, 30);
        press('6');
        // Each '6' or '4' moves the level by 33. For example, 66 goes up to 99, and three '4'
        // presses go 99, 66, 33, 0.
        assertEquals(99, Sound.musicLevel);
        press('4');
        press('4');
        press('4');
        assertEquals("off is level 0", 0, Sound.musicLevel);
    }

    @Test
    public void playSwitchesToTheThemeTrackAndPauseHoldsIt() throws Exception {
        toTitle(-6);
        press(-5);
        until(() -> GameCanvas.state == 5, 50);
        GameCanvas.currentLevel = 1;
        press(-7);
        until(() -> GameCanvas.state == 6, 400);
        assertEquals(GameScene.DOT_FILES[1], Sound.playerName);
        assertEquals(Player.STARTED, playerState());
        // -7 in play pauses (state 9) and stops the track. A second -7 resumes it.
        press(-7);
        assertEquals(9, GameCanvas.state);
        assertNotEquals(Player.STARTED, playerState());
        press(-7);
        assertEquals(Player.STARTED, playerState());
    }
}
