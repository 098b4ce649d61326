import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftCSIM extends MIDlet {
    private GameCanvas canvas;

    public GloftCSIM() {
        GameCanvas.midlet = this;
    }

    /**
     * The first call creates this MIDlet's canvas; every call clears the pause flag and starts the game
     * thread when none is running.
     */
    public void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
        }
        GameCanvas.timeriv = false;
        if (GameCanvas.gameThread == null) {
            GameCanvas.gameThread = new Thread(GameCanvas.instance);
            GameCanvas.gameThread.start();
        }
    }

    public void pauseApp() {
        GameCanvas.timeriv = true;
    }

    /**
     * Ends the game loop and the MIDlet once, whether the phone or the loop's end asks first.
     */
    public void destroyApp(boolean unconditional) {
        if (Config.exitRequest == null) {
            Config.exitRequest = this;
            GameCanvas.gameThread = null;
            notifyDestroyed();
        }
    }
}
