import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Game canvas whose screens are state handlers called with a phase: 0 enter, 1 leave, 2 update, 3
 * draw, 4 suspend, 5 resume.
 */
public final class GameCanvas extends Canvas implements Runnable {


                loadBackground(6, -1);
                setHeader(45);

}