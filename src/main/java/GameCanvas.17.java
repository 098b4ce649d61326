import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    public static int levelIndex;
    public static int[] levelOffsets;
    public static byte[] levelData;
    public static int dataPos;
    public static byte[][][] tileChunks;         // indexed as [index >> 8][index & 0xFF]
    public static byte[][][] mapLayers2;         // cached resource groups, one per data file
    public static byte[] byteBuffer;             // resource id -> data file number (from info.bar)
    public static int[] keyIds;                  // resource id -> entry inside its data file (from info.bar)
    public static int scrollX;
    public static int scrollY;
    public static int viewWidth2;
    public static int clipX;
    public static int bonusTimer;
    public static boolean needsRedraw;
    public static int cellCount;
    public static int optionCount;
    public static int pendingCount;
    public static int stepCount;
    public static int[] cellTypes;
    public static int viewHeight;
    public static int gameState2;
    public static boolean hasKey;
    public static boolean autoMode;
    public static boolean canMove;
    public static int cameraX3;
    public static int cameraY6;
    public static int cameraZ;
    public static short[] cursorPos;
    public static int bannerTimer;
    public static short lastCode;
    public static boolean inputHeld;
    public static int bannerY;
    public static int bannerX;
    public static int clipW;
    public static int anchorX;
    public static int anchorY;
    public static int clipBase;
    public static int clipOffsetX;
    public static int clipOffsetY;
    public static boolean repaintNeeded;
    public static int tickCounter;
    public static int currentLayer;
    public static byte[][] chunkTable;
    public static Sprite[] spriteArray;
    public static Sprite[] buttons;
    public static boolean dimmed;
    public static byte cursorRow2;
    public static int[] actionTargets;
    public static int[] dirtyFlags;
    public static int[] selectionIndices;
    public static byte activeAnim;
    public static int selectedIndex;
    public static int clipH;
    public static int bkPhase;
    public static int blPhase;
    public static int bmPhase;
    public static int bxMask;
    public static Cell[][] actorsA;
    public static Cell[] entityList;
    public static byte currentLayer2 = 0;
    public static short[][] commandTable;

            refreshLayout();
            updateAutoPlay();
                clearBanner();
                setupMap();

}
