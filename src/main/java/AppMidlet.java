/*
 * Holds the one MIDlet instance in a static field so other code can reach it, and routes the
 * MIDlet lifecycle calls to the game canvas once a canvas has been registered.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Base of the MIDlet: the first startApp creates and starts the game canvas; pauseApp parks the
 * game and later startApp calls resume it where it was.
 */
public abstract class AppMidlet extends MIDlet {

    private static AppMidlet midlet;
    private GameCanvas canvas;

    protected AppMidlet() {
        // The constructor fills the static field, so getMidlet returns null until the host has
        // created the MIDlet, and setCanvas needs it set.
        midlet = this;
    }

    public static AppMidlet getMidlet() {
        return midlet;
    }

    // startGame registers the canvas it runs on.
    public static void setCanvas(GameCanvas gameCanvas) {
        midlet.canvas = gameCanvas;
    }

    public void startApp() {
        if (this.canvas == null) {
            final GameCanvas gameCanvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(gameCanvas);
            gameCanvas.startGame();
        } else {
            this.canvas.resume();
        }
    }

    public void pauseApp() {
        if (this.canvas != null) {
            this.canvas.pause();
        }
    }

    public void destroyApp(boolean unconditional) {
    }
}
