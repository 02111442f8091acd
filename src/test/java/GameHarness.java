import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts a MIDlet in MicroEmulator's headless host (records kept in memory) and drives it with
 * key presses as the host would send them.
 */
public abstract class GameHarness {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    /** Starts the MIDlet class in the host and waits until it is the current MIDlet. */
    public static void startHost(String midletClass) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", midletClass});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null, 10000);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(Condition c, long timeoutMs) throws Exception {
        final long end = System.currentTimeMillis() + timeoutMs;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
