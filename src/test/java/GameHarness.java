/*
 * Boots a MIDlet inside MicroEmulator with in-memory record stores, then drives the running
 * GameCanvas from the test thread. Tests press keys through the canvas's own key methods and poll
 * its public fields with waitFor. Direct changes to game objects go through whilePaused, so the
 * game loop never sees them half made.
 */
import static org.junit.Assert.assertEquals;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts a MIDlet in MicroEmulator's headless host (records kept in memory) and drives it with
 * key presses as the host would send them. Each test class runs in its own JVM.
 */
public abstract class GameHarness {

    /** The game started behind the trial check, through the MIDlet base class. */
    public static class GameMidlet extends AppMidlet {
    }

    /**
     * Negative key codes for the arrows, fire and the two soft keys, as the host delivers them.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    /** Starts the MIDlet class in the host and waits until it is the current MIDlet. */
    public static void startHost(String midletClass) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", midletClass});
        // Waits up to 10 seconds for the MIDlet only; the canvas may come later, which is why
        // bootGame waits again.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null, 10000);
    }

    /** Starts the game behind the trial check and waits for its main menu. */
    public static GameCanvas bootGame() throws Exception {
        startHost("GameHarness$GameMidlet");
        waitFor(() -> game() != null && game().mode == 1, 30000);
        return game();
    }

    public static GameCanvas game() {
        return GameCanvas.getInstance();
    }

    /** Holds the key for a few frames, as a player's press does, then releases it. */
    public static void press(int... keys) throws Exception {
        for (int key : keys) {
            game().keyPressed(key);
            Thread.sleep(200);
            game().keyReleased(key);
            Thread.sleep(150);
        }
    }

    public static void waitMode(int mode, long timeoutMs) throws Exception {
        waitFor(() -> game().mode == mode, timeoutMs);
    }

    /** The id of the menu's highlighted item. */
    public static int selected(Menu m) {
        return m.firstItem + m.selectedIndex;
    }

    /** Moves the highlight to the item with the keys and picks it. */
    public static void choose(Menu m, int id) throws Exception {
        // Ids rise with item position, so comparing ids picks the direction, and the menu itself
        // skips hidden items. The 12 presses bound the walk before the assertion reports a miss.
        for (int i = 0; i < 12 && selected(m) != id; i++) {
            press(selected(m) > id ? UP : DOWN);
        }
        assertEquals("highlight reaches item " + id, id, selected(m));
        press(FIRE);
    }

    /** Runs the change while the game loop is parked, so no frame sees it half done. */
    public static void whilePaused(Runnable change) throws Exception {
        game().pause();
        Thread.sleep(150);
        change.run();
        game().resume();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(Condition c, long timeoutMs) throws Exception {
        final long end = System.currentTimeMillis() + timeoutMs;
        // Polls every 20 ms; a condition that throws ends the wait with its exception.
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
