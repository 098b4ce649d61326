import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static Thread gameThread;
    public static Image backBuffer;
    public static int frameCounter=0;
   public static int levelIndex;
   public static int itemFlags[], levelOffsets[];
   public static byte levelData[];
   public static int dataPos;
   public static Sprite panels[] = new Sprite[2];
   public static int scrollX, scrollY, viewWidth2;
   public static int bonusTimer;
   public static int cameraX4;
   public static int cameraY5;
   public static int selectedItem;
   public static int tickCount = 0;
   public static String messages[] = new String [16];
   public static boolean finished=false;
   public static Graphics screenGraphics2;
   public static int lastKey;
   public static int[] tileIds;
   public static int[] layerSize;
   public static int[] groupSizes;
   public static int bgX;
   public static int cameraX5;
   public static int cursorY2;
   public static boolean inputHeld;
   public static boolean autoMode;
   public static int bannerX;
   public static int charIndex;
   public static boolean exitRequested;
   public static long lastTickMillis, elapsedTicks;
   public static short cursorPos[], cellFlags[];
   public static int cameraX, cameraY, columnCount, rowCount, levelHeight;
   public static boolean autoSave;
   public static int viewWidth;
   public static int animPhase2;
   public static int animFrame;
   public static int currentLayer;
   public static int animTick;
   public static int activeEffectId;
   public static boolean autoPlay;
   public static byte chunkTable[][];
   public static int buttonRect[];
   public static int dirtyMask;
   public static int cursorMode, cursorFlags, menuCursor;
   public static int cursorLimit;
   public static short hintRow[], hintCol[];
   public static boolean gameOver, hasKeyB;
   public static byte optionIndex;
   public static short barOffsetA, barOffsetB;
   public static short itemTable[][];
   public static int cellTypes[];
   public static short blockCount;
   public static int dirtyFlags[];
   public static int dialogX;
   public static short itemSpriteIds[][];
   public static short itemStyles[][];
   public static short itemModes[][];
   public static int[] frameCountA;
   public static int colIndex2[];
   public static int[] animStartA;
   public static int[] animIndexA;
   public static byte activeAnim;
   public static short pendingEffect;
   public static int menuBase, selectedIndex, toggleState, refreshCounter;
   public static int cameraX3, cameraY4;
   public static short entityRecords[];
   public static Cell actors[][], actorsE[][];
   public static byte actorIndex = 0;
   public static short flagBits;
   public static int clockValue;
   public static boolean busy;
   public static int nextState;
   public static boolean fastMode, hasRecruit, skipFlag;
   public static short recordTemplates[];
   public static short destRecords[];
   public static int bufferOffset;
   public static short menuEntries[][];
   public static byte[] lookupBuffer = new byte [64];

                case 6:
                    // Copies 14-short record templates, indexed in multiples of 14, into the
                    // output slot at bufferOffset.
                    System.arraycopy(recordTemplates, 84, destRecords, bufferOffset * 14, 14);
                    setCommand(11);
                    break;
                case 7:
                    System.arraycopy(recordTemplates, 56, destRecords, bufferOffset * 14, 14);
                    setCommand(11);
                    break;
                case 10:
                    System.arraycopy(recordTemplates, 70, destRecords, bufferOffset * 14, 14);
                    setCommand(11);
                    break;
                case 16:
                    System.arraycopy(recordTemplates, 126, destRecords, bufferOffset * 14, 14);
                    setCommand(11);
                    break;
                case 34:
                    enqueueOp(273);
                    break;
                case 35:
                    busy = false;
                    nextState = 0;
                    countOutcome(false);
                    break;
                case 36:
                    enqueueOp(276);
                    break;
                case 38:
                    fastMode = (flags & 4095) == 1;
                    updateOrigin();
                    nextState = 2;
                    break;
                case 39:
                    elapsedTicks = (long) clockValue;
                    break;
                case 43:
                    if (autoSave) {
                        runScripts();
                        break;
                    }
                    break;
                case 49: {
                    hideSlot(3, 0);
                    applyFlag(barOffsetA, false);
                    applyFlag(barOffsetB, false);
                    if (cutscenePlayed) {
                        enqueueOp(17);
                    }
                    flushScene();
                    // A negative opcode from the selected actor means there is no item to use.
                    short opcode = actorsE[actorIndex][cursorPos[charIndex]].getValue(3);
                    if (opcode >= 0) {
                        useItem(opcode);
                    }
                    bannerX = 2;
                    countEvent();
                    break;
                }
                case 50:
                    if (cutscenePlayed) {
                        enqueueOp(17);
                    }
                    flushScene();
                    bannerX = 0;
                    break;
                case 51:
                    hideSlot(4, 0);
                    applyFlag(barOffsetA, false);
                    applyFlag(barOffsetB, false);
                    exitRequested = true;
                    break;





    private static void selectTarget() {
        int id = -1;
        if (activeEffectId != -1) {
            int base = activeEffectId * 8;
            short opcode;
            // Takes the effect's linked target only when it has an opcode and a field 0 value of
            // at least 1; otherwise falls back to the first eligible actor.
            if ((opcode = entityRecords[base + 7]) != -1 && entityRecords[base + 0] >= 1) {
                Cell target;
                selectedIndex = id = (short) Cell.toIndex((target = Cell.lookup(opcode)).getFlags(1));
            }
        }
        if (id == -1) {
            id = findNextItem(id);
        }
        if (id <= -1) {
            return;
        }
        selectedIndex = id;
        moveToSlot(id);
        startMove(cameraX3, cameraY4);
    }
}
