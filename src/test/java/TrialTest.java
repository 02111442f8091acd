/*
 * Takes a fresh install through the whole trial on one side MIDlet. a starts the host and opens
 * the help mode; b waits for the timer to swap in UnlockCanvas while the game pauses in mode 15. c
 * tries each purchase option against refusing servers, and d sets ServerClient.paid and checks
 * that the unlock is saved and the game resumes. Static fields carry the MIDlet, start time,
 * earlier mode and canvas from one method to the next, so the methods depend on name order. The
 * static helpers are shared with TrialCountTest.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * A new install as the host starts it: the game runs under the 60 s trial timer, then the unlock
 * screen takes over. The methods run in name order on one MIDlet, so the 60 s wait happens once.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest extends GameHarness {

    static side midlet;
    static long started;
    static int modeBefore;
    static UnlockCanvas unlock;

    /**
     * May be null before the MIDlet has shown any screen.
     */
    static Displayable current(MIDlet m) {
        return Display.getDisplay(m).getCurrent();
    }

    /** The host shows a new screen through its event queue. */
    static void waitShown(MIDlet m, Class<?> screen) throws Exception {
        // Polls for up to 2000 ms until the MIDlet's current screen is an instance of the given
        // class.
        waitFor(() -> screen.isInstance(current(m)), 2000);
    }

    /** Picks the shown command with this label, as the player's soft key does. */
    static void act(UnlockCanvas u, String label) {
        Command c = null;
        // The primary command is checked first, so it wins if both commands share the label; a
        // label that is missing fails with the current state in the message.
        if (u.primaryCommand != null && label.equals(u.primaryCommand.getLabel())) {
            c = u.primaryCommand;
        } else if (u.secondaryCommand != null && label.equals(u.secondaryCommand.getLabel())) {
            c = u.secondaryCommand;
        }
        assertNotNull("no command " + label + " in state " + u.state, c);
        u.commandAction(c, u);
    }

    /** A command that asks a server on its own thread: a new thread must run and end. */
    static void actAndWait(UnlockCanvas u, String label) throws Exception {
        // Compares thread identity: the command must have put a new thread in actionThread, and
        // that thread must end within 5 s.
        Thread before = u.actionThread;
        act(u, label);
        assertNotSame("no request sent", before, u.actionThread);
        u.actionThread.join(5000);
        assertFalse(u.actionThread.isAlive());
    }

    @Test
    public void a_newInstallStartsGameUnderTrialTimer() throws Exception {
        // Taken before startHost, so b measures the trial from launch.
        started = System.currentTimeMillis();
        startHost("side");
        midlet = (side) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> game() != null && game().mode == 1, 30000);
        assertSame(game(), current(midlet));
        assertTrue(midlet.timerStarted);
        assertTrue(midlet.timerThread.isAlive());
        // Passing true creates the store if it is absent. Zero records shows that a first start
        // saves no use count.
        RecordStore rs = RecordStore.openRecordStore(GameState.STORE, true);
        assertEquals("a use was counted", 0, rs.getNumRecords());
        rs.closeRecordStore();
        // Open the help text, so the resume at the end has a mode of its own to come back to.
        for (int i = 0; i < 10 && game().mainMenu.firstItem + game().mainMenu.selectedIndex != 29; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitMode(6, 5000);
        modeBefore = game().mode;
    }

    @Test
    public void b_after60sGamePausesUnderUnlockScreen() throws Exception {
        waitFor(() -> current(midlet) instanceof UnlockCanvas, 75000);
        final long t = System.currentTimeMillis() - started;
        // Allows up to 6 s past the 60 s mark for the timer and the event queue.
        assertTrue("trial ended after " + t + " ms", t >= 60000 && t < 66000);
        unlock = midlet.gameScreen;
        assertSame(unlock, current(midlet));
        assertEquals(15, game().mode);
        assertEquals(UnlockCanvas.TRIAL_FREE_USER, unlock.state);
        assertEquals("确认", unlock.primaryCommand.getLabel());
        assertEquals("登记", unlock.secondaryCommand.getLabel());
        // Sleeps 300 ms and checks again, to show the game does not leave mode 15 on its own.
        Thread.sleep(300);
        assertEquals("game left its pause", 15, game().mode);
        assertFalse(midlet.timerThread.isAlive());
    }

    @Test
    public void c_choicesEndOnTheirFailureScreens() throws Exception {
        final UnlockCanvas u = unlock;
        act(u, "确认");
        assertEquals(UnlockCanvas.TRIAL_START, u.state);
        assertEquals(0, u.selectedOption);
        // The selection wraps at both ends: LEFT from 0 gives 2 and '6' from 2 gives 0, so there
        // are three options.
        u.keyPressed(LEFT);
        assertEquals(2, u.selectedOption);
        u.keyPressed('6');
        assertEquals(0, u.selectedOption);

        // free (ad): the ad server refuses at once; retry asks again; back offers the choices again
        act(u, "确认");
        // The ad choice fails at once without a request thread, so plain act is enough.
        assertEquals(UnlockCanvas.TRIAL_CHECK_FAIL, u.state);
        act(u, "重试");
        assertEquals(UnlockCanvas.TRIAL_CHECK_FAIL, u.state);
        act(u, "返回");
        assertEquals(UnlockCanvas.TRIAL_FREE_USER, u.state);
        act(u, "确认");
        assertEquals(UnlockCanvas.TRIAL_START, u.state);

        // permanent: every order text answers unpaid; retry orders again
        u.keyPressed(RIGHT);
        assertEquals(1, u.selectedOption);
        actAndWait(u, "确认");
        assertEquals(UnlockCanvas.TRIAL_SUB_FAIL, u.state);
        actAndWait(u, "重试");
        assertEquals(UnlockCanvas.TRIAL_SUB_FAIL, u.state);
        act(u, "返回");
        assertEquals(UnlockCanvas.TRIAL_START, u.state);

        // instalment: one order text, unpaid
        u.keyPressed('6');
        assertEquals(2, u.selectedOption);
        actAndWait(u, "确认");
        assertEquals(UnlockCanvas.TRIAL_SUB_FAIL, u.state);
        act(u, "返回");
        assertEquals(UnlockCanvas.TRIAL_START, u.state);

        // None of the failed orders changed the saved counts, and the game is still paused under
        // the canvas.
        final GameState rec = new GameState();
        assertEquals(0, rec.useCount);
        assertEquals(0, rec.purchasedCount);
        assertEquals(15, game().mode);
        assertSame(u, current(midlet));
    }

    @Test
    public void d_paidPermanentPurchaseUnlocksAndResumes() throws Exception {
        final UnlockCanvas u = unlock;
        // A static flag, so every order from here on is answered as paid.
        ServerClient.paid = true;
        // LEFT from 2, the option left selected by c, selects 1, the permanent purchase.
        u.keyPressed(LEFT);
        assertEquals(1, u.selectedOption);
        actAndWait(u, "确认");
        assertEquals(UnlockCanvas.TRIAL_FULL_SUC, u.state);
        final GameState rec = new GameState();
        // A permanent unlock saves a use count of -1, which construction leaves alone, and a
        // purchase count of 3.
        assertEquals(-1, rec.useCount);
        assertEquals(3, rec.purchasedCount);
        act(u, "确定");
        // Confirming stops the canvas and clears gameScreen before the game is shown again.
        assertFalse(u.running);
        assertNull(midlet.gameScreen);
        waitFor(() -> current(midlet) == game(), 2000);
        // The game resumes in the help mode saved in a, and it is still there after another 300
        // ms.
        assertEquals(modeBefore, game().mode);
        Thread.sleep(300);
        assertEquals(modeBefore, game().mode);
    }
}
