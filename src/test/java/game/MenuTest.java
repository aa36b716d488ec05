/*
 * Drives the main menu, where DOWN and RIGHT move the cursor forward and UP back, wrapping between
 * entries 1 and 7. From entry 1, three DOWNs reach 4, three UPs reach 5 and two UPs reach 6; each
 * entry opens its own menuSub.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest extends PhoneTest {

    private int index() {
        return (Integer) get(screen, "menuIndex");
    }

    @Test
    public void keysAndArrowTapsMoveThroughSevenEntriesAndWrap() {
        toMenu();
        press(UP);
        assertEquals(7, index());
        press(DOWN);
        assertEquals(1, index());
        for (int i = 2; i <= 7; i++) {
            press(RIGHT);
            assertEquals(i, index());
        }
        // A tap on the right arrow steps from 7 to 1, and a tap on the left arrow steps back to 7.
        screen.pointerPressed(170, 260);
        assertEquals(1, index());
        screen.pointerPressed(65, 260);
        assertEquals(7, index());
    }

    @Test
    public void settingsToggleSoundAndClose() {
        toMenu();
        press(DOWN, DOWN, DOWN, FIRE);
        assertEquals(1, get(screen, "menuSub"));
        boolean sound = screen.soundOn;
        press(LEFT);
        assertEquals(!sound, screen.soundOn);
        press(FIRE);
        assertEquals(0, get(screen, "menuSub"));
        assertEquals(60, state());
    }

    @Test
    public void helpPagesWrapBothWaysAndClose() {
        toMenu();
        press(UP, UP, UP, FIRE);
        assertEquals(2, get(screen, "menuSub"));
        int last = (Integer) get(screen, "pageCount");
        assertTrue(last > 0);
        press(UP);
        // UP from page 0 wraps to pageCount, so that field holds the last page index, not a count.
        assertEquals(last, get(screen, "pageIndex"));
        press(DOWN);
        assertEquals(0, get(screen, "pageIndex"));
        press(DOWN);
        assertEquals(1, get(screen, "pageIndex"));
        press(RIGHT_SOFT);
        assertEquals(0, get(screen, "menuSub"));
        // Closing resets the page for the next visit.
        assertEquals(0, get(screen, "pageIndex"));
    }

    @Test
    public void aboutOpensAndCloses() {
        toMenu();
        press(UP, UP, FIRE);
        assertEquals(3, get(screen, "menuSub"));
        assertNotNull(get(screen, "textBox"));
        press(RIGHT_SOFT);
        assertEquals(0, get(screen, "menuSub"));
        assertNull(get(screen, "textBox"));
    }
}
