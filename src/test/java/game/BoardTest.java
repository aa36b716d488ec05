/*
 * Plays the real board through keys after planting a grid by reflection. Each test starts a game
 * with toBoard and installs its own grid array. It then reads results from that same array, since
 * the board changes it in place. counters() hands back the live pieceScores array, so writes to it
 * reach the game.
 */
package game;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

import unnamed.Sprite;

public class BoardTest extends PhoneTest {

    /** A board with no run: neighbours in a row differ by 2, in a column by 1. */
    private static int[][] quietGrid() {
        int[][] grid = new int[8][8];
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 8; j++)
                grid[i][j] = (i + 2 * j) % 7;
        return grid;
    }

    private int[] counters() {
        return (int[]) get(screen, "pieceScores");
    }

    private void waitForClear(GameBoard board) {
        Sprite effect = (Sprite) get(board, "effect");
        // State 2 with the effect still running is the clear animation, so checks made here see
        // cleared cells before they are refilled.
        waitFor("the clear effect", () -> board.state == 2 && !effect.isFinished(0));
    }

    @Test
    public void swapMakingRowOfThreeClearsScoresAndRefills() {
        GameBoard board = toBoard();
        set(screen, "random", new Random(1));
        int[][] grid = quietGrid();
        // Row 7 becomes 5,5,4,6,1 and the cell above its 4 holds 5, so moving that 5 down
        // completes three in a row.
        grid[7][0] = grid[7][1] = grid[6][2] = 5;
        set(board, "grid", grid);
        // From the top-left cell the cursor reaches column 2, row 6 and selects it, then steps
        // onto row 7 so the next FIRE swaps the two.
        press(RIGHT, RIGHT, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, DOWN);
        int money = (Integer) get(screen, "money");
        int counter = counters()[5];
        set(screen, "timeBar", 300);
        press(FIRE);
        waitForClear(board);
        assertArrayEquals(new int[] {-7, -7, -7, 6, 1}, Arrays.copyOf(grid[7], 5));
        assertEquals(counter - 3, counters()[5]);
        assertEquals(money + 10, get(screen, "money"));
        assertTrue((Integer) get(screen, "timeBar") > 300);
        waitFor("the refill", () -> board.state == 0);
        // Each cleared cell takes the gem from row 6 above it: 6 and 1 as planted, and the 4 the
        // swap moved up; new gems enter at row 0.
        assertArrayEquals(new int[] {6, 1, 4, 6, 1}, Arrays.copyOf(grid[7], 5));
        for (int j = 0; j < 8; j++)
            assertTrue(grid[0][j] >= 0);
    }

    @Test
    public void unmatchedSwapIsUndoneAfterPause() {
        GameBoard board = toBoard();
        int[][] grid = quietGrid();
        set(board, "grid", grid);
        set(screen, "timeBar", 500);
        // Swaps the top-left 0 with the 2 beside it; row 0 then reads 2,0,4 and column 0 reads
        // 2,1,2, so no run forms and state 3 holds the swap until it is undone.
        press(FIRE, RIGHT, FIRE);
        assertEquals(3, board.state);
        assertEquals(2, grid[0][0]);
        waitFor("the undo", () -> board.state == 0);
        assertArrayEquals(quietGrid(), grid);
        // the time bar drops one unit a frame: the undo waited the three pause frames
        assertTrue(500 - (Integer) get(screen, "timeBar") >= 3);
    }

    @Test
    public void reselectingCellCancelsAndCursorStopsAtEdges() {
        GameBoard board = toBoard();
        int[][] grid = quietGrid();
        set(board, "grid", grid);
        press(FIRE, FIRE);
        assertFalse((Boolean) get(screen, "selecting"));
        assertEquals(0, board.state);
        press(LEFT, UP);
        assertEquals(0, screen.cursorX + screen.cursorY);
        // Nine steps each way would pass index 7, so landing on exactly 7 shows the cursor is held
        // at the edge.
        for (int i = 0; i < 9; i++)
            press(RIGHT, DOWN);
        assertEquals(7, screen.cursorX);
        assertEquals(7, screen.cursorY);
        assertArrayEquals(quietGrid(), grid);
    }

    @Test
    public void columnRunOfFourCountsFour() {
        GameBoard board = toBoard();
        int[][] grid = quietGrid();
        for (int i = 2; i <= 5; i++)
            grid[i][3] = 3;
        counters()[3] = 10;
        set(board, "grid", grid);
        waitForClear(board);
        assertEquals(6, counters()[3]);
        for (int i = 2; i <= 5; i++)
            assertEquals(-1, grid[i][3]);
    }

    @Test
    public void rowAndColumnSharingACellBothClear() {
        GameBoard board = toBoard();
        int[][] grid = quietGrid();
        // an L of gem 3 sharing the corner, a T of gem 6 sharing the middle of its column
        grid[7][0] = grid[7][1] = grid[7][2] = grid[6][0] = grid[5][0] = 3;
        grid[2][4] = grid[2][5] = grid[2][6] = grid[1][5] = grid[3][5] = 6;
        counters()[3] = counters()[6] = 10;
        set(board, "grid", grid);
        waitForClear(board);
        // Each shape has five distinct cells, so 10 drops to 5: the shared cell counts once though
        // it lies in both runs.
        assertEquals(5, counters()[3]);
        assertEquals(5, counters()[6]);
        assertTrue(grid[6][0] < 0 && grid[5][0] < 0 && grid[1][5] < 0 && grid[3][5] < 0);
    }

    @Test
    public void counterClampedAtZeroAndTimeBarCapped() {
        GameBoard board = toBoard();
        int[][] grid = quietGrid();
        grid[0][5] = grid[0][6] = grid[0][7] = 4;
        // One left against three cleared cells, so the counter stops at 0 rather than going to -2.
        counters()[4] = 1;
        set(screen, "timeBar", 600);
        set(board, "grid", grid);
        waitForClear(board);
        assertEquals(0, counters()[4]);
        assertTrue((Integer) get(screen, "timeBar") <= 600);
    }
}
