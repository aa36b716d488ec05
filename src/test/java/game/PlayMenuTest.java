/*
 * Checks pausing and the in-game menu, state 301, which the left soft key opens from the board in
 * state 30. The right soft key toggles the pause screen, state 70, and the phone's own pause call
 * opens it too.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PlayMenuTest extends PhoneTest {

    private int menuMode() {
        return (Integer) get(screen, "menuMode");
    }

    @Test
    public void rightSoftKeyAndPhonePausePlay() {
        toBoard();
        press(RIGHT_SOFT);
        assertEquals(70, state());
        press(RIGHT_SOFT);
        assertEquals(30, state());
        MIDletBridge.getMIDletAccess(DiamondMid.instance).pauseApp();
        assertEquals(70, state());
        press(RIGHT_SOFT);
        assertEquals(30, state());
    }

    @Test
    public void menuContinuesTogglesSoundShowsHelpAndReturnsToMainMenu() {
        toBoard();
        press(LEFT_SOFT);
        assertEquals(301, state());
        press(FIRE);
        assertEquals(30, state());
        // The cursor stays on its entry when a panel closes, so each RIGHT_SOFT followed by one
        // DOWN reaches the next entry, modes 1 to 3.
        press(LEFT_SOFT, DOWN, FIRE);
        assertEquals(1, menuMode());
        boolean sound = screen.soundOn;
        press(FIRE);
        assertEquals(!sound, screen.soundOn);
        press(RIGHT_SOFT, DOWN, FIRE);
        assertEquals(2, menuMode());
        assertNotNull(get(screen, "storyPanel"));
        press(RIGHT_SOFT, DOWN, FIRE);
        assertEquals(3, menuMode());
        press(RIGHT_SOFT);
        assertEquals(0, menuMode());
        assertEquals(301, state());
        press(FIRE, LEFT_SOFT);
        waitForState(60);
        assertNull(get(screen, "board"));
    }

    @Test
    public void menuExitAsksAndCancelReturnsToMenu() {
        toBoard();
        // UP wraps to the last entry, which asks before exiting in state 302.
        press(LEFT_SOFT, UP, FIRE);
        assertEquals(302, state());
        press(RIGHT_SOFT);
        assertEquals(301, state());
    }
}
