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

    private static void updateScene(int phase) {
        int i;
        if (phase == 2) {
            actorsA[currentLayer2][9].setState(5, 5);
            actorsA[currentLayer2][10].setState(5, 8);
            // When the pending operation completes, the view is reset and the key checks are
            // skipped for this tick.
            if (runPendingOp(20)) {
                resetView();
            } else if (isKeysTriggered(2064)) {
                actorsA[currentLayer2][9].setState(5, 7);
                actorsA[currentLayer2][9].reset();
                actorsA[currentLayer2][10].setState(5, 9);
                actorsA[currentLayer2][10].reset();
                applyBonus(-2);
            } else if (isKeysTriggered(8256)) {
                actorsA[currentLayer2][9].setState(5, 6);
                actorsA[currentLayer2][9].reset();
                actorsA[currentLayer2][10].setState(5, 10);
                actorsA[currentLayer2][10].reset();
                applyBonus(2);
            }
            updateInput();
            refreshLayout();
            updateAutoPlay();
            updateCursor();
            stepScripts();
        } else if (phase == 3) {
            drawLayer(0);
            refreshPanels();
            if (canMove) {
                setupClip(11, 0, 0);
            }
        } else if (phase == 0) {
            // levelOffsets gives the level's start in levelData, where a four-byte offset is read
            // first and then skipped.
            dataPos = levelOffsets[levelIndex];
            currentLayer = readOffset(levelData, dataPos);
            dataPos += 4;
            actorsA[currentLayer2][9].setState(6, 0);
            actorsA[currentLayer2][10].setState(6, 0);
            selectedIndex = -1;
        } else {
            if (phase == 1) {
                repaintNeeded = false;
            } else if (phase == 5) {
                setBounds(0, 24, 176, 144);
                clearBanner();
                initScroll();
                i = entityList[currentLayer2].getValue(4);
                startMove(i, entityList[currentLayer2].getValue(5));
                // Keeps only the top four bits (mask 61440) and sets the rest to 1120.
                bxMask = ((bxMask & 61440) + 1120) / 1;
                clipOffsetX = 0;
                clipOffsetY = anchorY;
                beginMove(154, 110);
                setupMap();
                autoMode = true;
                canMove = true;
                setPanelRect(5897, 5, entityList[currentLayer2].getValue(8), entityList[currentLayer2].getValue(9));
                actorsA[currentLayer2][9].setState(6, 6);
                actorsA[currentLayer2][10].setState(6, 6);
                selectSlots(entityList[currentLayer2].getValue(10), entityList[currentLayer2].getValue(11));
            } else if (phase == 4) {
                repaintNeeded = false;
                actorsA[currentLayer2][9].setState(6, 0);
                actorsA[currentLayer2][10].setState(6, 0);
            }
        }
    }

}
