import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int screenState = 0;
    public static int frameDeltaMs = 0;
    public static long lastTime = 0L;
    public static int[] offsets;
    public static byte[] ioBuffer;
    public static int ioBufferLen;
    public static int[] fontMap;
    public static int animCounter;
    public static int initPhase;
    public static int loadStep;
    public static byte[] dataBytes;
    public static int stateTimer;
    public static int subState;
    public static int tickCount = 0;
    public static byte[] slotFlags = new byte[16];
    public static String[] textLines = new String[16];
    public static boolean suspended = false;
    public static Image backgroundImg;
    public static int imgWidth;
    public static int imgHeight;
    public static int selection;
    public static int scrollOffset;
    public static Graphics canvasGfx;
    public static int menuIndex;
    public static int currentMode;
    public static int levelIndex;
    public static byte direction;
    public static short[] valueTable;
    public static short activeId;
    public static boolean inputBlocked;
    public static int cameraX;
    public static int cameraY;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewTop;
    public static int cursorMinX;
    public static int cursorMaxX;
    public static int bgScrollX;
    public static int bgScrollY;
    public static int optionCount;
    public static int selectedOption;
    public static Sprite[] overlaySprites;
    public static int selectedTarget;
    public static int cursorX;
    public static int cursorY;
    public static int prevCursorX;
    public static int prevCursorY;
    public static int cursorWidth;
    public static int cursorHeight;
    public static short[] toggleObjects;
    public static short[] recordData;
    public static short[][] pairTable;
    public static GameObject[][] keypadObjects;
    public static GameObject[][] targetObjects;
    public static GameObject[][] triggerObjects;
    public static GameObject[] layerConfig;
    public static byte layerIndex = 0;
    public static short flagMask;
    public static int cursorStyle;
    public static byte gridRows;
    public static byte gridColumns;
    public static int targetTag = -1;

    // Draws the background image twice side by side, scrolled with the camera.
    public static void drawBackground(int x, int y, int width, int height) {
        // Java's % keeps the sign of the dividend, so drawX lies between -imgWidth and imgWidth;
        // the second copy drawn one image width to the right fills the gap this leaves on screen.
        int drawY = -(cameraY + bgScrollY - (viewHeight >> 1)) % imgHeight + viewY;
        int drawX = -(cameraX + bgScrollX - 88) % imgWidth;
        // The clip is held inside the view so the background never paints above viewTop or below
        // its bottom edge.
        int clipY = clamp(y, viewTop, viewTop + viewHeight - height);
        canvasGfx.setClip(x, clipY, width, height);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so drawX and drawY give the top-left corner.
        canvasGfx.drawImage(backgroundImg, drawX, drawY, 20);
        canvasGfx.drawImage(backgroundImg, drawX + imgWidth, drawY, 20);
    }




    private static void loadCachedTiles(int[] ids, int start) {
        int count = start;
        for (int i = start; i < ids.length; i++) {
            if (ids[i] != -1) {
                count++;
            }
        }
        byte[][] pieces = new byte[count][];
        try {
            for (int i = start; i < count; i++) {
                DataInputStream stream = openResource(ids[i]);
                cachedPieceWidth[cacheIndex] = stream.readByte();
                cachedRows[cacheIndex] = stream.readByte();
                stream.readInt();
                pieces[i] = null;
                pieces[i] = new byte[cachedPieceWidth[cacheIndex] * cachedRows[cacheIndex] * 2];
                stream.readFully(pieces[i]);
                stream.close();
            }
        } catch (Exception e1) {}
        if (cachedTileData[cacheIndex] != null) {
            cachedTileData[cacheIndex] = null;
        }
        // One slot per piece, each cachedRows high and cachedPieceWidth wide; width and rows come
        // from the last resource read.
        cachedTileData[cacheIndex] = new short[count][cachedRows[cacheIndex]][cachedPieceWidth[cacheIndex]];
        int unused = 0;
        for (int i = start; i < count; i++) {
            int offset = 0;
            for (int row = 0; row < cachedRows[cacheIndex]; row++) {
                for (int col = 0; col < 0 + cachedPieceWidth[cacheIndex]; col++) {
                    short value = (short) readShort(pieces[i], offset);
                    offset += 2;
                    // Pieces keep their own index here, unlike the layer grid, where they sit side
                    // by side.
                    cachedTileData[cacheIndex][i][row][col] = value;
                }
            }
        }
    }





















}
        // Only scheme 1 plays feedback, and only when the cursor must actually move sideways.
        if (cursorScheme == 1 && curCol != targetX) {
            if (selectedIndex <= 0) {
                startMoveFeedback();
            }
            playCursorSound();
        }
                        playCursorSound();
                        playCursorSound();
            refreshLayer();
        if (isKeyPressed(393248)) {
            confirmSelection();
        }
