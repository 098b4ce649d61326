import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    public static Graphics screenGraphics;

    public static int frameCounter = 0;

    public static int sceneIndex;

    public static int[] sceneOffsets;

    public static byte[] sceneData;

    public static int dataPos;

    public static int scrollX;

    public static int scrollY;

    public static int viewWidth2;

    public static int viewHeight2;

    public static int bonusTimer;

    public static boolean needsRedraw;

    public static int cameraY5;

    public static int cameraZ;

    public static int selectedItem;

    public static int cursorY;

    public static String[] messages = new String[16];

    public static boolean finished = false;

    public static int gameState2;

    public static int[] tileWidths;

    public static int[] tileHeights;

    public static Sprite[] layerList;

    public static short[][][] mapLayers;

    public static int[] layerWidth;

    public static int[] tileIds;

    public static int[] groupSizes;

    public static int[][] grid;

    public static int[] pageOffsets;

    public static int[] frameWidths;

    public static int bgX;

    public static int cameraX5;

    public static int cameraY6;

    public static Graphics overlayGraphics;

    public static int currentLevel;



    public static boolean autoMode;

    public static boolean canMove;












    public static int cameraX;

    public static int cameraY;

    public static int columnCount;

    public static int rowCount;

    public static int optionCount;

    public static int optionOffset;

    public static boolean selectionEnabled;


    public static boolean autoSave;

    public static short[] enabledTiles;

    public static short[] slotTypes;

    public static int viewWidth;

    public static int viewHeight;

    public static int anchorX;

    public static int anchorY;

    public static int mapHeight;

    public static int rangeStart;

    public static int rangeEnd;

    public static int animPhase1;

    public static int animCounter;

    public static int animPhase2;

    public static int currentLayer;

    public static int animTick;

    public static int activeEffectId;

    public static boolean autoPlay;

    public static int cursorMode;

    public static short[] buttonStates;

    public static Sprite[] buttons;

    public static Sprite[] dialogs;

    public static boolean memoryChecked;

    public static short firstAlignedId;

    public static short secondAlignedId;

    public static short backdropId;

    public static int[] cellTypes;

    public static int[] dirtyFlags;

    public static int[] colIndex2;

    public static int[] animStartA;

    public static int[] animIndexA;

    public static byte activeAnim;

    public static int menuState;

    public static int menuCursor;

    public static int menuScroll;

    public static int pendingWidth;

    public static int itemCount;

    public static int selectedIndex;

    public static int[][] listEntries;

    public static int menuMode;

    public static int menuParam;

    public static int prevMenuMode;

    public static int prevMenuParam;

    public static short[] blockedTiles;

    public static short[] levelInfo;

    public static short[][] animTable;

    public static Cell[][] entityRecords;

    public static Cell[] levelRecords;

    public static byte currentLayer2 = 0;

    public static byte[] queueTypes;

    public static int[] queueValues;


    public static int eventState;

    public static boolean[] flagArray;

    public static boolean alternateLayout;

    /**
     * 记录当前激活的 ID（-1 表示无）
     */
    public static int activeSlot = -1;
    public static boolean confirmPressed = false;


    /**
     * 从队列中删除第一个匹配 type 的事件
     */
    private static void removeEvent(int type) {
        // Only the first event of the given type is removed. Later entries shift down one place to
        // keep the queue in order.
        for (int idx = 0; idx < queueSize; idx++) {
            if (queueTypes[idx] == type) {
                // 前移元素
                for (int j = idx + 1; j < queueSize; j++) {
                    queueTypes[j - 1] = queueTypes[j];
                    queueValues[j - 1] = queueValues[j];
                }
                queueSize--;  // 大小递减
                break;
            }
        }
    }


    /**
     * 单图标位置（第 0 列）
     */
    private static void setSlotSingle(int slot, int a, int b) {
        // grid rows hold 16 icon cells followed by a count in cell 16. This fills one icon and
        // marks the rest unused with -1.
        groupSizes[slot] = a;
        grid[slot][0] = b;
        for (int k = 1; k < 16; k++) grid[slot][k] = -1;
        grid[slot][16] = 1;
    }

    /**
     * 范围图标位置（连续图标）
     */
    private static void setSlotRange(int slot, int a, int b, int c) {
        groupSizes[slot] = a;
        for (int k = 0; k < 16; k++) {
            // This fills c consecutive icons starting at b. c must be 16 or less. For example, b =
            // 93, c = 3 gives 93, 94, 95, then -1.
            grid[slot][k] = (k < c) ? (b + k) : -1;
        }
        grid[slot][16] = c;
    }

    /**
     * 查找图标所属组
     */
    private static int findSlotOf(int value) {
        // Only rows 0 to 7 are searched, and -1 is returned if the value is not found. Searching
        // for -1 matches the first unused cell.
        for (int idx = 0; idx < 8; idx++) {
            for (int j = 0; j < 16; j++) {
                if (grid[idx][j] == value) {
                    return idx;
                }
            }
        }
        return -1;
    }

    /**
     * 获取组大小
     */
    private static int getSlotCount(int i) {
        return grid[i][16];
    }

    private static void queueSceneEventsA() {
        queueEvent(9, 393337);
        queueEvent(9, 327798);
        // 资源与表初始化
        if (grid == null) {
            grid = new int[8][17];
            groupSizes = new int[8];
        }
        // 设置各组位置与大小
        setSlotRange(0, 72, 77, 8);
        setSlotRange(1, 73, 93, 3);
        setSlotRange(2, 74, 96, 3);
        setSlotRange(3, 75, 113, 4);
        setSlotRange(4, 76, 117, 1);
        setSlotSingle(5, 190, 202);
        setSlotSingle(6, 184, 195);
        queueEvent(21, 0);
        queueEvent(21, 1);
        queueEvent(21, 2);
        queueEvent(21, 3);
        queueEvent(21, 4);
        queueEvent(21, 5);
        queueEvent(32, 2);
        short resName = levelInfo[67];
        queueEvent(24, resName);
        queueEvent(25, resName);
        queueEvent(26, resName);
        queueEvent(27, resName);
        queueEvent(28, resName);
        queueEvent(29, resName);
        queueEvent(30, resName);
        queueEvent(31, resName);
        queueEvent(20, -1);
        queueEvent(32, 1);
        short resName2 = levelInfo[59];
        queueEvent(24, resName2);
        queueEvent(25, resName2);
        queueEvent(26, resName2);
        queueEvent(27, resName2);
        queueEvent(28, resName2);
        queueEvent(29, resName2);
        queueEvent(30, resName2);
        queueEvent(31, resName2);
        queueEvent(20, -1);
    }

    private static void queueSceneEventsB() {
        if (grid == null) {
            grid = new int[8][17];
            groupSizes = new int[8];
        }
        setSlotSingle(0, 190, 202);
        setSlotSingle(1, 186, 198);
        queueEvent(21, 0);
        queueEvent(21, 1);
        // Counts down so that groups 3, 2, 1 are queued in that order, each using short 3 of
        // levels 17, 16, 15.
        for (int ii = 2; ii >= 0; ii -= 1) {
            queueEvent(32, ii + 1);
            short resName = levelInfo[(15 + ii) * 8 + 3];
            queueEvent(24, resName);
            queueEvent(25, resName);
            queueEvent(26, resName);
            queueEvent(27, resName);
            queueEvent(28, resName);
            queueEvent(29, resName);
            queueEvent(30, resName);
            queueEvent(31, resName);
            queueEvent(20, -1);
        }
    }




}
        // Levels 5 and 6 add their scene groups before the common level group 0.
        if (level == 5) {
            queueSceneEventsA();
        }
        if (level == 6) {
            queueSceneEventsB();
        }
