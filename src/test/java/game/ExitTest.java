/*
 * Checks both ways out of the more-games screen by recording what the game asks of the emulator.
 * watchPlatform puts a proxy in place of the MicroEmulator behind MIDletBridge. The proxy notes
 * each call's name, plus the link passed to platformRequest, then forwards the call. It is
 * installed only after toMoreGames has walked there, so calls made earlier are not recorded.
 */
package game;

import static org.junit.Assert.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class ExitTest extends PhoneTest {

    /** What the game asked of the platform: method names, and the link it handed over. */
    private final List<Object> asked = new ArrayList<>();

    private void watchPlatform() {
        MicroEmulator platform = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    asked.add(method.getName());
                    if (method.getName().equals("platformRequest"))
                        asked.add(args[0]);
                    try {
                        return method.invoke(platform, args);
                    } catch (InvocationTargetException e) {
                        // Rethrows the real exception instead of the reflection wrapper, so the
                        // game sees what it would without the proxy.
                        throw e.getCause();
                    }
                }));
    }

    private void toMoreGames() {
        toMenu();
        // UP wraps the cursor from entry 1 to entry 7, whose FIRE opens state 302; the right soft
        // key cancels to the menu, the left soft key goes on to 303.
        press(UP, FIRE);
        assertEquals(302, state());
        press(RIGHT_SOFT);
        assertEquals(60, state());
        press(FIRE, LEFT_SOFT);
        assertEquals(303, state());
    }

    @Test
    public void moreGamesRightSoftKeyEndsMidlet() {
        toMoreGames();
        watchPlatform();
        press(RIGHT_SOFT);
        assertNull(DiamondMid.instance.screen);
        assertTrue(asked.contains("notifyDestroyed"));
        assertFalse(asked.contains("platformRequest"));
    }

    @Test
    public void moreGamesLeftSoftKeyHandsLinkToPlatformAndEnds() {
        toMoreGames();
        watchPlatform();
        press(LEFT_SOFT);
        assertTrue(asked.contains("http://games.example/gamecms/go/jpgd"));
        assertTrue(asked.contains("notifyDestroyed"));
        assertNull(DiamondMid.instance.screen);
    }
}
