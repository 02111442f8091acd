/*
 * Checks how side treats a use count and registration flag that are already saved when it is
 * built. startWith writes a GameState record and then constructs a new side, which reads that
 * record back. boot starts the host once, and each test then builds its own side on top of it. The
 * unlock screen is driven through TrialTest's static helpers, and a fresh GameState is read
 * afterwards to see what was saved.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Starts with a trial record already kept: the host runs first (so the record store exists), the
 * record is written, and then side is constructed again, which reads it as a later start would.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialCountTest extends GameHarness {

    /**
     * Kept so the exit test can show that ending the second side leaves the host's destroyed flag
     * false.
     */
    static side host;

    @BeforeClass
    public static void boot() throws Exception {
        startHost("side");
        host = (side) MIDletBridge.getCurrentMIDlet();
    }

    /**
     * The record is saved before construction so the constructor sees it. The returned side is not
     * started, so tests that need its screen call startApp themselves.
     */
    static side startWith(int uses, boolean registered) {
        final GameState g = new GameState();
        g.useCount = uses;
        g.registered = registered;
        g.save();
        return new side();
    }

    @Test
    public void a_keptUsesAreCountedOrNot() {
        // A count of -1 is left at -1 and saved that way, while 3 below becomes 2 and is saved.
        // Construction spends one use only from a positive count, and in neither case does it
        // start the trial timer.
        side s = startWith(-1, false);
        assertEquals(-1, s.config.useCount);
        assertEquals("unlocked game counted", -1, new GameState().useCount);
        assertFalse(s.timerStarted);

        s = startWith(3, false);
        assertEquals(2, s.config.useCount);
        assertEquals("spent use not saved", 2, new GameState().useCount);
        assertFalse(s.timerStarted);
    }

    @Test
    public void b_pendingAdCheckOpensUnlockScreenThenRegistration() throws Exception {
        // Captured first, to prove that startApp with a count of 0 and the flag set shows the
        // unlock screen without replacing the running game.
        final GameCanvas running = game();
        final side s = startWith(0, true);
        s.startApp();
        final UnlockCanvas u = s.gameScreen;
        assertEquals(UnlockCanvas.TRIAL_AD_INFO, u.state);
        TrialTest.waitShown(s, UnlockCanvas.class);
        assertSame(u, TrialTest.current(s));
        assertSame("a game was started", running, game());
        // The timer thread exists but was never started, so the trial is not timed again.
        assertFalse(s.timerThread.isAlive());

        // next: the bonus server refuses
        TrialTest.actAndWait(u, "下一步");
        assertEquals(UnlockCanvas.TRIAL_SUB_FAIL, u.state);
        // These three commands lead back from the failure screen to TRIAL_FREE_USER, which offers
        // the registration command.
        TrialTest.act(u, "返回");
        TrialTest.act(u, "确认");
        TrialTest.act(u, "返回");
        assertEquals(UnlockCanvas.TRIAL_FREE_USER, u.state);

        // registration: the number is kept and sent; the sign-in server refuses it
        TrialTest.act(u, "登记");
        TrialTest.waitShown(s, ShopScreen.class);
        final ShopScreen form = (ShopScreen) TrialTest.current(s);
        // The phone field is the form's first item and starts empty because no number has been
        // saved yet.
        final TextField phone = (TextField) form.get(0);
        assertEquals("", phone.getString());
        phone.setString("13800138000");
        // getCommands is not public in Displayable, so reflection reads the form's command Vector
        // to find the command labelled "发送", as a soft key would.
        final Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Command send = null;
        for (Object c : (Vector) commands.invoke(form)) {
            if ("发送".equals(((Command) c).getLabel())) {
                send = (Command) c;
            }
        }
        assertNotNull(send);
        form.commandAction(send, form);
        TrialTest.waitShown(s, UnlockCanvas.class);
        // The number is saved before verification runs, so it is kept even if the server refuses
        // it.
        assertEquals("13800138000", new GameState().phoneNumber);
        assertNotNull("number not sent", u.verifyThread);
        // The wait is bounded at 5 s; the next line fails if the thread is still running.
        u.verifyThread.join(5000);
        assertFalse(u.verifyThread.isAlive());
        // A refusal is not turned into a failure screen: the canvas stays on TRIAL_CHECKING.
        assertNotEquals(UnlockCanvas.TRIAL_SUB_SUC, u.state);
        final GameState rec = new GameState();
        // The refusal leaves the record untouched: adWatched stays false and the count stays 0.
        assertFalse(rec.adWatched);
        assertEquals(0, rec.useCount);
    }

    @Test
    public void c_exitEndsTheMidlet() throws Exception {
        final side s = startWith(0, true);
        s.startApp();
        final UnlockCanvas u = s.gameScreen;
        // From TRIAL_AD_INFO, "返回" leads to TRIAL_START, where "退出" is offered.
        TrialTest.act(u, "返回");
        assertEquals(UnlockCanvas.TRIAL_START, u.state);
        TrialTest.act(u, "退出");
        assertFalse(u.running);
        // MIDlet keeps destroyed private, so it is read by reflection; the host's flag must stay
        // false, proving that only s was ended.
        final Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue("notifyDestroyed not called", destroyed.getBoolean(s));
        assertFalse(destroyed.getBoolean(host));
    }
}
