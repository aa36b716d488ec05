/*
 * Starts games from the main menu, with or without a record written beforehand by writeSave. New
 * Game asks before replacing a save. Continue loads the level, money and worn items from the save,
 * or shows the dialog when there is none.
 */
package game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class NewGameTest extends PhoneTest {

    @Test
    public void withoutSaveStoryThenTargetThenBoard() throws Exception {
        toMenu();
        press(FIRE);
        waitForState(15);
        assertEquals(0, get(screen, "level"));
        throughStory();
        // Level 0 asks for four of each of the seven gems.
        assertArrayEquals(new int[] {4, 4, 4, 4, 4, 4, 4}, (int[]) get(screen, "pieceScores"));
        screen.soundOn = true;
        // Kept from before the board opens, so the test can later check that this player was
        // closed.
        Player firstSfx = (Player) get(screen, "sfxPlayer");
        press(FIRE);
        waitForState(30);
        assertEquals(Player.STARTED, ((Player) get(screen, "bgmPlayer")).getState());
        // the emulator lists every player that is not closed yet
        Field open = MIDletBridge.class.getDeclaredField("players");
        open.setAccessible(true);
        assertNotNull(firstSfx);
        assertFalse(((List<?>) open.get(null)).contains(firstSfx));
    }

    @Test
    public void withSaveConfirmFirst() throws Exception {
        writeSave(3, 500, 1, 1, 1, -1, -1);
        toMenu();
        press(FIRE);
        assertTrue((Boolean) get(screen, "showSaveDialog"));
        press(RIGHT_SOFT);
        assertFalse((Boolean) get(screen, "showSaveDialog"));
        assertEquals(60, state());
        // FIRE reopens the dialog and the left soft key confirms, starting level 0 with every worn
        // slot back to -1.
        press(FIRE, LEFT_SOFT);
        waitForState(15);
        assertEquals(0, get(screen, "level"));
        assertArrayEquals(new int[] {-1, -1, -1, -1, -1}, (int[]) get(screen, "wearIndex"));
    }

    @Test
    public void continueRestoresLevelMoneyAndClothes() throws Exception {
        writeSave(2, 300, 1, 0, -1, -1, -1);
        toMenu();
        press(DOWN, FIRE);
        waitForState(15);
        assertEquals(2, get(screen, "level"));
        assertEquals(300, get(screen, "money"));
        assertArrayEquals(new int[] {1, 0, -1, -1, -1}, (int[]) get(screen, "wearIndex"));
        throughStory();
        // Level 2 asks for six of gem 0.
        assertEquals(6, ((int[]) get(screen, "pieceScores"))[0]);
    }

    @Test
    public void continueWithoutSaveShowsDialog() {
        toMenu();
        press(DOWN, FIRE);
        assertTrue((Boolean) get(screen, "showSaveDialog"));
        assertFalse((Boolean) get(screen, "hasSave"));
        // FIRE starts no game here; the right soft key then closes the dialog.
        press(FIRE);
        assertEquals(60, state());
        press(RIGHT_SOFT);
        assertFalse((Boolean) get(screen, "showSaveDialog"));
    }
}
