/*
 * Drives the intro, the music prompt and the main menu, where pages 4 to 9 are the six entries and
 * each entry opens its own page. Keys and taps go through press and tap, and page() reads the
 * current menu action, which the tests compare against fixed page numbers.
 */
package com;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TitleTest extends GameTest {

    @Test
    public void introLogoAndPromptLeadToTheMainMenu() throws Exception {
        restart();
        // Boot passes through state 1 and loading state 4 before reaching the prompt, state 2.
        until(() -> GameCanvas.state == 1, 5);
        until(() -> GameCanvas.state == 4, 60);
        until(() -> GameCanvas.state == 2, 300);
        press('5');
        assertEquals("a key before the prompt is answered does nothing", 2, GameCanvas.state);
        // Both the press and the release happen before one tick, and the answer must still
        // register as musicChoice 1.
        canvas.keyPressed(-6);
        canvas.keyReleased(-6);
        step();
        assertEquals("a key released before the tick still counts", 1, GameCanvas.musicChoice);
        step();
        press('5');
        until(() -> GameCanvas.state == 3 && page() == 4, 60);
    }

    /** Entry, the page it opens, the key that goes back. */
    private void openAndReturn(int entry, int opened) {
        // Each down moves one entry, so entry n shows page 4 + n. After -7 returns, the menu is
        // back at page 4.
        for(int i = 0; i < entry; i++) {
            press(-2);
        }
        assertEquals(4 + entry, page());
        press(-5);
        until(() -> page() == opened, 30);
        press(-7);
        until(() -> page() >= 4 && page() <= 9, 60);
        assertEquals(4, page());
    }

    @Test
    public void eachMainMenuEntryOpensItsPageAndComesBack() throws Exception {
        toTitle(-7);
        openAndReturn(1, 29);
        openAndReturn(2, 11);
        openAndReturn(3, 14);
        openAndReturn(4, 17);
        // Up from the first entry wraps to entry 5 (page 9), and confirming it sets running to
        // false.
        press(-1);
        assertEquals("up from the first entry wraps to the last", 9, page());
        press(-5);
        until(() -> !GameCanvas.running, 30);
    }

    @Test
    public void helpCardsMoveOnAThreeByThreeGridAndChangeTheText() throws Exception {
        toTitle(-7);
        press(-2);
        press(-2);
        press(-5);
        until(() -> page() == 11, 30);
        String[] first = GameCanvas.wrappedText;
        press(-1);
        // On the 3 by 3 grid, up gives card 6, right then gives 7, and two lefts give 5. Card 5's
        // wrapped text must differ from the first card's.
        assertEquals(6, GameCanvas.selectedItem);
        press(-4);
        assertEquals(7, GameCanvas.selectedItem);
        press(-3);
        press(-3);
        assertEquals(5, GameCanvas.selectedItem);
        assertFalse(first[0].equals(GameCanvas.wrappedText[0]));
    }

    @Test
    public void tapsSelectThenConfirmLikeKeys() throws Exception {
        toTitle(-7);
        // Menu rows are 42 pixels apart from y = 44, so y = 175 is 5 pixels into entry 3. The
        // first tap only selects it, giving page 7.
        tap(60, 44 + 42 * 3 + 5);
        assertEquals(7, page());
        // A second tap on the selected entry confirms it, like the fire key, and opens options
        // page 14.
        canvas.pointerPressed(60, 44 + 42 * 3 + 5);
        canvas.pointerReleased(60, 44 + 42 * 3 + 5);
        until(() -> page() == 14, 30);
        assertTrue(GameCanvas.inOptions);
        tap(200, 240);
        until(() -> page() == 4, 60);
    }
}
