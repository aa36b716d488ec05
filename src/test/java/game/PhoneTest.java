package game;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator, headless with an in-memory record store, before each
 * test, and drives its screen with keys and taps as a player would.
 */
public abstract class PhoneTest {

    /**
     * Raw key codes handed straight to the canvas's keyPressed.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    GameCanvas screen;

    @Before
    public void startMidlet() {
        // screen is read as soon as main returns, so the MIDlet must be running by then. The
        // pointer coordinates in the tests assume the 240 x 320 size.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "game.DiamondMid"});
        screen = DiamondMid.instance.screen;
    }

    @After
    public void endMidlet() {
        // ExitTest ends the MIDlet itself, which leaves screen null.
        if (DiamondMid.instance.screen != null)
            screen.exitGame();
    }

    static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object owner, String name) {
        try {
            // getDeclaredField only looks at the runtime class, so fields declared in a superclass
            // are not found.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            // A missing field fails the test, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    int state() {
        return (Integer) get(screen, "state");
    }

    /** Waits for the game, which ticks every 100 ms, to reach a condition. */
    static void waitFor(String what, BooleanSupplier condition) {
        // 15 s is the limit. Polling every 5 ms is far quicker than the 100 ms tick.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void waitForState(int wanted) {
        waitFor("state " + wanted, () -> state() == wanted);
    }

    /**
     * Keys are sent on the test thread with no wait between them. Each press sees whatever state
     * the previous press left.
     */
    void press(int... keys) {
        for (int key : keys)
            screen.keyPressed(key);
    }

    /** Answers the sound prompt with sound off, skips the intro and opens the main menu. */
    void toMenu() {
        Object splash = get(screen, "splash");
        // The prompt is up when the splash state byte is 1. RIGHT_SOFT answers with sound off.
        waitFor("the sound prompt", () -> ((Byte) get(splash, "state")) == 1);
        press(RIGHT_SOFT);
        waitForState(5);
        press(FIRE);
        waitForState(60);
    }

    /** Pages through the story of the level that is loading, up to its target screen. */
    void throughStory() {
        waitForState(15);
        // Each FIRE turns one page until the game leaves state 15. State 20 is the target screen.
        while (state() == 15)
            press(FIRE);
        waitForState(20);
    }

    /** Starts a new game and waits for its board to settle. */
    GameBoard toBoard() {
        toMenu();
        press(FIRE);
        throughStory();
        press(FIRE);
        waitForState(30);
        GameBoard board = (GameBoard) get(screen, "board");
        waitFor("a settled board", () -> board.state == 0);
        return board;
    }

    /** Writes the game's save record: level, money, then the five worn items. */
    static void writeSave(int... values) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int v : values)
            out.writeInt(v);
        // A new store is created if missing. A store's first record gets ID 1, which readSave
        // reads back.
        RecordStore store = RecordStore.openRecordStore("Diamond", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    static int[] readSave() throws Exception {
        // false: the store must already exist, otherwise RecordStore throws.
        RecordStore store = RecordStore.openRecordStore("Diamond", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // Seven ints: level, money, and five worn items.
        int[] values = new int[7];
        for (int i = 0; i < values.length; i++)
            values[i] = in.readInt();
        store.closeRecordStore();
        return values;
    }
}
