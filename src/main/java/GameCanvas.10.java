import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
    public static int frameDelta = 0;
    public static int levelIndex;
    public static int[] levelOffsets;
    public static byte[] levelData;
    public static int dataPos;
    public static Sprite[] layers = new Sprite[2];
    public static int screenMode;
    public static int menuState;
    public static boolean paused = false;
    public static Graphics graphics;
    public static int redrawFlags;
    public static Sprite[] spriteSet;
    public static int[] valueTable;
    public static int selection;
    public static int timer;
    public static int updateMask;
    public static boolean optionEnabled;
    public static boolean needsRepaint;
    public static long lastTime;
    public static short[] tileValues;
    public static short[] itemIds2;
    public static int cursorIndex;
    public static int focusIndex;
    public static int groupIndex;
    public static int hoverIndex;
    public static int layerCount;
    public static byte stateCode;
    public static boolean autoSave;
    public static int savedCameraY;
    public static int cameraX;
    public static int clipAf;
    public static int clipAg;
    public static int animStep;
    public static int rowIndex;
    public static int animFrame;
    public static int animDelay;
    public static int animTimer;
    public static byte[][] textChunks;
    public static int[] buttonRect;
    public static int[][] levelInts;
    public static int offsetX;
    public static int offsetY;
    public static Sprite[] effectSprites;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static short[] hintRow;
    public static short[] hintCol;
    public static short[] scoreValues;
    public static short[][] itemCosts;
    public static byte cursorCol;
    public static int markerX;
    public static int markerY;
    public static int[] dirtyFlags;
    public static int targetX;
    public static int targetY;
    public static int selectedAttr18;
    public static String message;
    public static int curCol;
    public static int curRow;
    public static int cameraX3;
    public static int cameraY4;
    public static int bxMask;
    public static short[] blockedTiles;
    public static short[][] cellDefs;
    public static short[] entityRecords;
    public static short[] entryTable;
    public static Cell[][] actorsA;
    public static Cell[] cells;
    public static byte actorSet = 0;
    public static short flagBits;
    public static byte[][] levelTable;





































}
