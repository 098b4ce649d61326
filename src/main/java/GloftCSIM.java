import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftCSIM extends MIDlet {
    private GameCanvas canvas;

    public GloftCSIM() {
        GameCanvas.midlet = this;
    }

    /**
     * The first call creates this MIDlet's canvas; every call clears the pause flag and starts the game
     * thread when none is running, and a call after a pause asks for the resume of the state on top.
     */
    public void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
        } else if (GameCanvas.appPaused) {
            // Back from a pause: the next frame resumes the state on top.
            GameCanvas.resumeRequested = true;
        }
        // Cleared only after the resume check, which needs the flag still set.
        GameCanvas.appPaused = false;
        // A thread is made only when gameThread is null, so repeated startApp calls start no
        // second loop.
        if (GameCanvas.gameThread == null) {
            GameCanvas.gameThread = new Thread(GameCanvas.instance);
            GameCanvas.gameThread.start();
        }
    }

    /** Stops the frames; the game thread then pauses the state on top, once per pause. */
    public void pauseApp() {
        // Only the first call of a pause sets pauseRequested; later calls while paused change
        // nothing.
        boolean running = !GameCanvas.appPaused;
        GameCanvas.appPaused = true;
        if (running) {
            GameCanvas.pauseRequested = true;
        }
    }

    /**
     * Ends the game loop and the MIDlet once, whether the phone or the loop's end asks first.
     */
    public void destroyApp(boolean unconditional) {
        // exitRequest is the once-only guard; a second call does nothing.
        if (Config.exitRequest == null) {
            Config.exitRequest = this;
            GameCanvas.gameThread = null;
            notifyDestroyed();
        }
    }
}
