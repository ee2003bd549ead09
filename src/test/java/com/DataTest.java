/*
 * Checks that the packed data file fills the game's tables and string groups with the expected
 * sizes and values. Then checks that text wraps within the menu width without losing characters
 * and scrolls only as far as its end.
 */
package com;

import org.junit.Test;

import util.Draw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DataTest extends GameTest {

    @Test
    public void theDataFileFillsTheTablesAndTheStringGroups() throws Exception {
        restart();
        // The tables are checked only once GameCanvas.state reaches 4.
        until(() -> GameCanvas.state == 4, 60);
        assertArrayEquals(new int[]{300, 30, 5, 40}, GameScene.playerStats[0]);
        assertEquals(5, GameScene.weaponStats.length);
        assertArrayEquals(new int[]{12, 60}, GameScene.weaponStats[0][1]);
        assertEquals(10, GameScene.enemyStats.length);
        assertArrayEquals(new int[]{60, 20, 5, 5}, GameScene.enemyStats[0][0]);
        assertEquals(8, GameScene.scoreRates.length);
        assertEquals(-5, GameScene.scoreRates[5][0]);
        assertEquals(9, GameScene.levelScores.length);
        assertEquals(5, GameCanvas.storyLines.length);
        assertEquals(6, GameCanvas.endingLines.length);
        assertEquals("存储进度", GameCanvas.levelNames[0]);
        assertEquals(8, GameCanvas.levelDescriptions.length);
        assertEquals(9, GameCanvas.helpTexts.length);
        assertTrue(GameCanvas.helpTexts[3].contains("眩晕"));
    }

    @Test
    public void textWrapsToTheMenuWidthsAndScrollsToItsEnd() throws Exception {
        toTitle(-7);
        GameCanvas.setTextRect(6, 11);
        String text = GameCanvas.helpTexts[0] + GameCanvas.helpTexts[1] + GameCanvas.helpTexts[2];
        // Joining the wrapped lines must give back the text exactly, and no line may be wider than
        // textWidth.
        String[] lines = Draw.wrapParagraph(text, GameCanvas.textWidth, true);
        StringBuilder joined = new StringBuilder();
        for(String line : lines) {
            assertTrue(Draw.stringWidth(line) <= GameCanvas.textWidth);
            joined.append(line);
        }
        assertEquals(text, joined.toString());
        assertTrue(lines.length > 1);
        // A null entry yields no line, while an empty string stays as an empty line.
        String[] story = Draw.wrapText(new String[]{"甲", null, "", "乙"}, 200, false, 0, 0, true);
        assertArrayEquals("the null entry is skipped", new String[]{"甲", "", "乙"}, story);

        press(-2);
        press(-2);
        press(-2);
        press(-2);
        press(-5);
        // The four -2 presses and the -5 must land on page 17, whose text starts out unfinished.
        until(() -> page() == 17, 30);
        assertFalse(GameCanvas.textDone);
        // Capped at 100 presses, so text that never finishes fails the assert rather than hanging.
        for(int i = 0; i < 100 && !GameCanvas.textDone; i++) {
            press(-2);
        }
        assertTrue(GameCanvas.textDone);
        int end = GameCanvas.scrollOffset;
        // One more press after textDone must leave scrollOffset where it stopped.
        press(-2);
        assertEquals("no scrolling past the last line", end, GameCanvas.scrollOffset);
        assertEquals(GameCanvas.menuText[GameCanvas.menuText.length - 1], "测试：孙七");
    }
}
