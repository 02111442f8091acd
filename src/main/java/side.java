/*
 * Runs a MIDlet that reads a use counter from GameState on construction, and arms a 60-second
 * trial timer when that counter has reached 0. When the timer expires, or when GameState reports
 * registered at start, it shows an UnlockCanvas instead of the normal start. showGameScreen saves
 * the current screen before switching. handleGameState later reads the canvas's nextAction to
 * restore that screen and restart the app, or to exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class side extends AppMidlet implements Runnable {
    public UnlockCanvas gameScreen;
    public GameState config;
    public Thread timerThread;
    /**
     * Set by the constructor when useCount is 0; startApp starts timerThread only in that case.
     */
    public boolean timerStarted = false;
    public Displayable previousScreen;

    public static void logException(Exception ex) {
        String result;
        result = ex.toString();
    }

    public void run() {
        long startTime = System.currentTimeMillis();
        Thread thread = Thread.currentThread();
        // The loop runs only while timerThread still refers to this thread, so assigning
        // timerThread another value ends it at the next 100 ms poll.
        while (thread == this.timerThread) {
            long now;
            //试玩时间满 60 秒后弹出解锁界面
            if ((now = System.currentTimeMillis()) - startTime >= 60000L) {
                // The app is paused before the unlock canvas in state 6 replaces the current
                // screen, and returning ends the timer thread.
                pauseApp();
                this.gameScreen = new UnlockCanvas(this, 1,
                        "10002", "23", "1030", false);
                this.gameScreen.deviceModel = "23";
                this.gameScreen.setState((byte) 6);
                showGameScreen();
                return;
            }
            try {
                Thread.sleep(100L);
            } catch (Exception ex) {
                logException(ex);
            }
        }
    }

    public side() {
        this.timerThread = new Thread(this);
        this.timerThread.setPriority(Thread.MIN_PRIORITY);
        this.config = new GameState();
        
    	// useCount -1 skips all counting and 0 arms the trial timer. Any other value is
    	// decremented and saved, so a count of 3 is stored as 2 on this launch.
    	if (config.useCount == -1) {
			 return;
		}
		else if (config.useCount == 0) {
			timerStarted = true;
			 return;
		}
		
		config.useCount--;
		config.save();
    }

    public final void showGameScreen() {
        if (this.gameScreen != null) {
            // The current screen is saved so that handleGameState can restore it when the canvas
            // closes.
            this.previousScreen = Display.getDisplay(this).
                    getCurrent();
            Display.getDisplay(this).setCurrent(this.gameScreen);
            this.gameScreen.
                    startRepaint();
        }
    }

    public final void handleGameState() {
        // Actions 1 and 3 return to the saved screen and restart through AppMidlet.startApp, and
        // action 2 exits. Any other value changes nothing.
        if ((this.gameScreen.nextAction == 3)
                || (this.gameScreen.nextAction == 1)) {
            try {
                this.gameScreen.stopRunning();
                Display.getDisplay(this).setCurrent(this.previousScreen);
                super.startApp();
                this.gameScreen = null;
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
                logException(e);
            }
        } else if (this.gameScreen.nextAction == 2) {
            this.gameScreen.stopRunning();
            exitApp();
        }
    }

    public void pauseApp() {
        try {
            super.pauseApp();
        } catch (Exception e) {
              logException(e);
        }
    }

    public void startApp() {
        try {
            // A registered configuration shows the canvas in state 13 and skips both
            // AppMidlet.startApp and the timer.
            if (this.config.registered) {
                this.config = null;
                this.gameScreen = new UnlockCanvas(this, 1,
                        "10002", "23", "1030",false);
                this.gameScreen.deviceModel = "23";
                this.gameScreen.setState((byte) 13);
                showGameScreen();
                System.out.println("needCHeckUseTimes = true");
                return;
            }
        	// config is released once its flags have been read here.
        	this.config = null;
            super.startApp();
            System.out.println("super.startApp()");	
            if (this.timerStarted) {
                this.timerThread.start();
                System.out.println("midThread.start()");
            }
            this.gameScreen = null;
        } catch (Exception ex) {
            logException(ex);
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    public final void exitApp() {
        // notifyDestroyed tells the application manager the MIDlet is finished, and the manager
        // does not call destroyApp afterwards, so it is called here first.
        destroyApp(false);
        notifyDestroyed();
    }
}
