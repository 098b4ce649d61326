import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

            refreshLayout();
            updateAutoPlay();
                clearBanner();
                setupMap();

}
