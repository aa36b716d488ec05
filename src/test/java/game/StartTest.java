/*
 * Follows start-up from the splash in state 300, through the sound prompt (splash state 1) and the
 * intro (state 5), to the main menu in state 60 with its cursor on entry 1.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends PhoneTest {

    @Test
    public void splashPromptIntroTitleThenMenu() {
        Object splash = get(screen, "splash");
        assertEquals(300, state());
        waitFor("the sound prompt", () -> ((Byte) get(splash, "state")) == 1);
        press(RIGHT_SOFT);
        assertFalse(screen.soundOn);
        assertEquals(2, ((Byte) get(splash, "state")).intValue());
        waitForState(5);
        // Code 53 is keypad 5, which skips the intro just as FIRE does in toMenu.
        press(53);
        waitForState(60);
        assertEquals(1, get(screen, "menuIndex"));
    }

    @Test
    public void tapOnLeftHalfOfPromptTurnsSoundOn() {
        Object splash = get(screen, "splash");
        waitFor("the sound prompt", () -> ((Byte) get(splash, "state")) == 1);
        screen.soundOn = false;
        // The screen is 240 wide, so x 60 lies in the left half.
        screen.pointerPressed(60, 200);
        assertTrue(screen.soundOn);
        assertEquals(2, ((Byte) get(splash, "state")).intValue());
    }
}
