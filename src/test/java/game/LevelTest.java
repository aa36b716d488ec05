/*
 * Plays levels to their end: a loss by an emptied time bar, and wins forced by zeroing every piece
 * counter. After a win come the shop, state 45, the save record, and then the next level or the
 * win picture.
 */
package game;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class LevelTest extends PhoneTest {

    private void winBoard() {
        // No pieces left to collect is a won board, which opens the shop in state 35.
        Arrays.fill((int[]) get(screen, "pieceScores"), 0);
        waitForState(35);
    }

    private int[] wearIndex() {
        return (int[]) get(screen, "wearIndex");
    }

    @Test
    public void timeOutShowsFailureStoryThenGameOverThenMenu() {
        toBoard();
        set(screen, "timeBar", 1);
        waitForState(40);
        String[] lines = (String[]) get(screen, "pageLines");
        assertEquals(((String[]) get(screen, "levelTexts"))[5], String.join("", lines));
        // One FIRE per line; the timer stays below 40 until the last line is passed.
        for (int i = 0; i < lines.length; i++) {
            assertTrue((Integer) get(screen, "timer") < 40);
            press(FIRE);
        }
        assertEquals(40, get(screen, "timer"));
        waitForState(60);
    }

    @Test
    public void wonLevelOpensShopBuysSavesAndStartsNextLevel() throws Exception {
        toBoard();
        winBoard();
        ShopPanel shop = (ShopPanel) get(screen, "shopPanel");
        press(RIGHT, DOWN);
        assertEquals(3, shop.selected);
        press(RIGHT, RIGHT, DOWN);
        assertEquals(4, shop.selected);
        press(UP, LEFT);
        assertEquals(1, shop.selected);
        press(RIGHT);
        set(screen, "money", 239);
        press(FIRE);
        waitFor("the not-enough message", () -> (Integer) get(screen, "timer") == 0);
        assertEquals(35, state());
        assertEquals(239, get(screen, "money"));
        set(screen, "money", 500);
        press(FIRE);
        assertEquals(260, get(screen, "money"));
        waitForState(45);
        assertEquals(2, wearIndex()[0]);
        while (state() == 45)
            press(FIRE);
        waitForState(15);
        assertEquals(1, get(screen, "level"));
        // Level 1, the 260 left, the bought item 2 in the first worn slot and -1 in the other
        // four.
        assertArrayEquals(new int[] {1, 260, 2, -1, -1, -1, -1}, readSave());
    }

    @Test
    public void fifthLevelWonShowsWinScreenThenMenu() throws Exception {
        // Saved at the fifth level, index 4, with items already in the first four slots.
        writeSave(4, 1000, 0, 1, 2, 3, -1);
        toMenu();
        press(DOWN, FIRE);
        throughStory();
        press(FIRE);
        waitForState(30);
        winBoard();
        set(screen, "money", 1000);
        press(RIGHT, RIGHT, FIRE);
        // This item costs 360, taking 1000 to 640.
        assertEquals(640, get(screen, "money"));
        waitForState(45);
        assertEquals(2, wearIndex()[4]);
        while (state() == 45)
            press(FIRE);
        waitForState(50);
        assertNotNull(get(screen, "picImage"));
        press(FIRE);
        waitForState(60);
    }
}
