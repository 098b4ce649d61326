import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static Image image;
    public static Graphics bufferGraphics;
    public static int[] pixelBuffer;
    public static int frameCounter = 0;
    public static int levelIndex;
    public static int[] itemFlags;
    public static int dataPos;
    public static Sprite[] panels = new Sprite[2];
    public static boolean needsRedraw;
    public static int bufferWidth;
    public static int[] layerWidth;
    public static int[][] grid;
    public static int cameraY6;
    public static Graphics overlayGraphics;
    public static int currentLevel;
    public static boolean inputHeld;
    public static boolean canMove;
    public static boolean autoMode;
    public static int modeIndex;
    public static int bonusPoints;
    public static short hoverId = (short) -1;
    public static int cameraX;
    public static int animPhase;
    public static int difficulty = 1;
    public static byte[][] chunkTable;
    public static int[] buttonRect;
    public static int dirtyMask;
    public static Sprite[] buttons;
    public static int[] cellTypes;
    public static int[] dirtyFlags;
    public static int dialogX;
    public static short intervalTable[];
    public static short itemSpriteIds[][];
    public static short itemStyles[][];
    public static short itemModes[][];
    public static int frameCountA[];
    public static int[] colIndex2;
    public static int[] animStartA;
    public static int[] animIndexA;
    public static byte activeAnim;
    public static short flagBits;
    public static boolean[] flagArray;
    public static boolean alternateLayout;

}
