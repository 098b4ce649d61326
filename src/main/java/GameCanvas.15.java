import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Game canvas whose screens are state handlers called with a phase: 0 enter, 1 leave, 2 update, 3
 * draw, 4 suspend, 5 resume.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static GloftCSIM midlet;
    public static int elapsedTotal = 0;
    // Duration of the last frame in milliseconds.
    public static int frameTime = 0;
    public static int stateIndex;
    public static int[] stateTypes;
    public static int[] stateOffsets;
    public static byte[] stateData;
    public static int dataPos;
    public static Sprite[] fonts = new Sprite[2];
    public static int frameCount;
    public static int tickCount;
    public static int savedIndex;
    public static boolean dataLoaded;
    public static byte fontPalette;
    public static int keyCode;
    public static int lastKeyCode;
    public static byte[] keyBuffer = new byte[16];
    public static boolean soundPaused = false;
    public static int repaintFlags;
    public static int selectedElement;
    public static int[] colors;
    public static int[] selectedIndices;
    public static int[][] elementData;
    public static int softKeyLeft;
    public static Graphics graphics;
    public static int viewOffset;
    public static boolean actionPending;
    public static boolean showBackground;
    public static boolean showStateLayer;
    public static int screenId;
    public static int elementCount;
    public static Sprite titleSprite;
    public static short[] menuItems;
    public static short[] menuOffsets;
    public static short[] menuValues;
    public static int eventId;
    public static int backgroundId;
    public static int stateArg;
    public static int stateParam;
    public static int stateResult;
    public static int stateValue;
    public static byte transitionType;
    public static int pendingState;
    public static boolean dialogOpen;
    public static int layoutWidth;
    public static int layoutHeight;
    public static int areaX;
    public static int areaY;
    public static int areaWidth;
    public static int areaHeight;
    public static int animCount;
    public static int headerId;
    public static int activeOverlay;
    public static boolean skipDraw;
    public static int[] frameBounds;
    public static Sprite[] sprites;
    public static Sprite[] iconSprites;
    public static short[][] slotData;
    public static byte transitionParam;
    public static int[] stateElements;
    public static int[] elementFlags;
    public static short[][] listEntries;
    public static int[] listEnd;
    public static int[] listSelection;
    public static int[] listStart;
    public static byte activeList;
    public static byte transitionStep;
    // Scroll position in 8.8 fixed point.
    public static int screenFlags;
    public static int focusElement;
    public static Scene[] scenes;
    public static byte sceneIndex = 0;
    public static int displayMode;
    public static int menuMode;
    public static boolean dialogSound;
    public static short[] dialogTemplate;
    // Stack of dialog records, 14 shorts each: 0 title, 1 body, 2 icon set, 3 icon frame, 4 flags,
    // 5 menu parameter, 6 style, 7 x, 8 y, 9 width, 10 max height, 11 menu, 12/13 soft keys.
    public static short[] dialogStack;
    public static int dialogDepth;
    public static short dialogIcon;
    public static short dialogAnim;
    public static short[][] menus;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static boolean eventAfterDialog = false;
    public static int pendingEvent = -1;
    public static int[] lineOffsets = new int[200];


                loadBackground(6, -1);
                setHeader(45);


            updateAnims();
            drawAnims();
            if (checkInterrupt()) {
                switchState(8, 0);
                return;
            }
                refreshLayout();

}
