import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static Thread thread;
    public static Graphics g;
    public static boolean running = true;
    public static int tickCount = 0;
    public static boolean needsRedraw = true;
    public static int levelIndex;
    public static int[] levelOffsets;
    public static byte[] levelData;
    public static int levelCursor;
    public static byte[][][] blockCache;
    public static byte[][][] blockGroups;
    public static byte[] blockGroupIds;
    public static Sprite[] hudSprites = new Sprite[2];
    public static int screenWidth;
    public static int screenHeight;
    public static int keyState;
    public static int keyLatch;
    public static byte[][] soundData = new byte[16][];
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int bufferWidth;
    public static int bufferHeight;
    public static int[] tileFlags;
    public static Sprite[] layerSprites;
    public static int[] layerSpriteIds;
    public static int[][] layerParams;
    public static int[] layerTileWidths;
    public static int[] layerTileHeights;
    public static short[][][][] layerMaps;
    public static int[] layerOffsetsX;
    public static int[] layerOffsetsY;
    public static int layerCount;
    public static int cameraX;
    public static int cameraY;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int mapWidth;
    public static int mapHeight;
    public static long lastTime;
    public static Sprite cursorSprite;
    public static short[] spriteSlotFlags;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    public static int viewportWidth;
    public static int viewportHeight;
    public static int menuIndex;
    public static int menuScroll;
    public static short menuCursorId;
    public static int menuTimer;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static int dialogLine;
    public static int dialogPage;
    public static int dialogTimer;
    public static int dialogState;
    public static int currentStage;
    public static int previousStage;
    public static int stageTimer;
    public static int stageScore;
    public static byte[][] textData;
    public static int menuX;
    public static int menuY;
    public static int listSelection;
    public static int listTarget;
    public static Sprite[] uiSprites;
    public static Sprite[] iconSprites;
    public static short[] stageActors;
    public static byte eventFlags;
    public static byte eventStep;
    public static int[] stateBackdrops;
    public static int menuItemCount;
    public static int visibleRows;
    public static int headerRows;
    public static int footerRows;
    public static int listTop;
    public static int listBottom;
    public static int[][] effectTable;
    public static String playerName;
    public static int selectedSlot;
    public static int slotCount;
    public static int listHighlight;
    public static int listX;
    public static int listY;
    public static int cursorX;
    public static int cursorY;
    public static boolean listHasIcons;
    public static int listOffset;
    public static int scrollDirection;
    public static boolean listLocked;
    public static short[] inventorySlots;
    public static short[][] itemDefs;
    public static short[][] loadingTips;
    public static short[] listEntries;
    public static Actor[] actors;
    public static byte currentActor = 0;
    public static short progressFlags;
    public static byte[] scriptBytes;
    public static int[] scriptParams;
    public static byte scriptSize;
    public static short[] stageProgress;
                case 12:
                    loadBackground();
                    break;
                case 21:
                    {
                        // The layer arrays are allocated once with room for 8 layers and kept
                        // across later calls.
                        if (layerSprites == null) {
                            layerSprites = new Sprite[8];
                            layerMaps = new short[8][][][];
                            layerTileWidths = new int[8];
                            layerTileHeights = new int[8];
                            layerOffsetsY = new int[8];
                            layerOffsetsX = new int[8];
                            layerCount = 0;
                        }
                        // The layer index comes from the parameter, so layerCount ends as param
                        // plus 1 rather than counting calls; the parameter must be below 8.
                        layerCount = param;
                        layerSprites[layerCount] = loadSprite(layerSpriteIds[layerCount], -1, true, false);
                        layerSprites[layerCount].setAnimation(0);
                        layerTileWidths[layerCount] = 16;
                        layerTileHeights[layerCount] = 16;
                        // Entry 16 of a layer's parameter row gives how many leading entries are
                        // copied, so that row must have at least 17 entries.
                        int[] params = new int[layerParams[layerCount][16]];
                        for (int index = 0; index < params.length; index++) {
                            params[index] = layerParams[layerCount][index];
                        }
                        applyLayerParams(params, 0);
                        layerCount++;
                        break;
                    }
                case 33:
                    setTileState(9, 393337);
                    setTileState(9, 327798);
                    break;
                case 36:
                    enterStage(param);
                    break;
                case 41:
                    if (param != -1) {
                        loadBlockGroup(5, param);
                    }
                    break;





}
                    Cell.resetAll();
                    setupCamera(2);
                    initEnemies();
