/*
 * Runs the game as a MIDP application: the constructor builds the game canvas and starts its
 * thread, startApp shows the canvas, pauseApp hides it, and destroyApp stops the game and clears
 * both static references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {

    private static GameScreen gameCanvas;
    public static Display display;

    public MainMidlet() {

        display = Display.getDisplay(this);

        try {
            gameCanvas = new GameScreen(this);
            GameScreen.gameThread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void startApp() {
        display.setCurrent(gameCanvas);
    }

    public final void pauseApp() {
        gameCanvas.hideNotify();
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        // gameCanvas stays null if the constructor threw while building GameScreen, so stopGame is
        // then skipped.
        if (gameCanvas != null) GameScreen.stopGame();
        gameCanvas = null;
        if (display != null) display.setCurrent(null);
        display = null;
        notifyDestroyed();
    }
}
