package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest extends PhoneTest {

    @Test
    public void withoutSaveStoryThenTargetThenBoard() {
        toMenu();
        press(FIRE);
        waitForState(15);
        assertEquals(0, get(screen, "level"));
        throughStory();
        assertArrayEquals(new int[] {4, 4, 4, 4, 4, 4, 4}, (int[]) get(screen, "pieceScores"));
        press(FIRE);
        waitForState(30);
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
        assertEquals(6, ((int[]) get(screen, "pieceScores"))[0]);
    }

    @Test
    public void continueWithoutSaveShowsDialog() {
        toMenu();
        press(DOWN, FIRE);
        assertTrue((Boolean) get(screen, "showSaveDialog"));
        assertFalse((Boolean) get(screen, "hasSave"));
        press(FIRE);
        assertEquals(60, state());
        press(RIGHT_SOFT);
        assertFalse((Boolean) get(screen, "showSaveDialog"));
    }
}
