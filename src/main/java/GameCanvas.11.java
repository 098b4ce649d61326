import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static Graphics screenGraphics;
    public static boolean enabled = true;
    public static int sceneId;
    public static int[] sceneOffsets;
    public static byte[] sceneData;
    public static int readPos;
    public static byte[] mapData;
    public static Sprite[] fonts = new Sprite[2];
    public static int frameCounter;
    public static int lastKey;
    public static int keyHeldTime;
    public static int repeatDelay;
    public static boolean paused;
    public static int animationFrame;
    public static int cameraX;
    public static int cameraY;
    public static boolean[] keyStates = new boolean[16];
    public static int gameState;
    public static int nextGameState;
    public static int[] layerOffsets;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    public static Graphics bufferGraphics;
    public static int fadeLevel;
    public static boolean fading;
    public static boolean showOverlay;
    public static int pointerX;
    public static int pointerY;
    public static int dragStartX;
    public static int dragStartY;
    public static int dragDistance;
    public static long lastFrameTime;
    public static Sprite cursorSprite;
    public static Sprite iconSprite;
    public static short[] textOffsets;
    public static int[] palette;
    public static short[] stringIndex;
    public static short[] stringData;
    public static int textX;
    public static int textY;
    public static int textAreaWidth;
    public static int textAreaHeight;
    public static int textColor;
    public static int textLines;
    public static byte[] saveData;
    public static short[] deferredTargets;
    public static short[] deferredValues;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int baseViewX;
    public static int baseViewY;
    public static int baseViewWidth;
    public static int baseViewHeight;
    public static boolean sceneReady;
    public static int actionIndex;
    public static int menuIndex;
    public static int menuCount;
    public static int hoverIndex;
    public static int dialogIndex;
    public static int dialogCount;
    public static int sceneType;
    public static int lastSceneType;
    public static boolean dialogOpen;
    public static byte[][] textTable;
    public static int[] rect;
    public static int[][] slots;
    public static int dirtyFlags;
    public static int lineCount;
    public static Sprite[] uiSprites;
    public static short[] settings;
    public static int[] panelIds;
    public static short popupState;
    public static int[] panelFlags;
    public static int[] scrollOffsets;
    public static int[] scrollPositions;
    public static int[] scrollTargets;
    public static byte activeScroll;
    public static int messageTimer;
    public static int messageId;
    public static int selectedObject;
    public static int cursorMode;
    public static int cursorFrame;
    public static String tooltip;
    public static int tooltipAnchor;
    public static int sceneFlags;
    public static short[] clock;
    // items are stored as records of 12 shorts
    public static short[] items;
    public static short[][] itemDefs;
    public static short[][] groups;
    public static short[] sceneTypeData;
    public static Cell[][] sceneObjects;
    public static Cell[] scenes;
    public static byte currentRoom = 0;
    public static short options;
    public static boolean restoreObjects;


    private static boolean handleExitItems(boolean updateFlags, boolean runScripts) {
        for (int index = 0; index < 62; index++) {
            // Slots 4..65 are scanned; each record is 12 shorts, so slot s starts at s*12 and word
            // 0 holds the flag bits, word 1 holds the definition index in its high byte.
            if ((items[(index + 3 + 1) * 12 + 0] & 0x208) == 520) {
                if (updateFlags) {
                    // The record's flags are replaced through setItemFlags with 264 (0x108), so a
                    // second pass no longer matches 520 for this slot.
                    setItemFlags(index + 3 + 1, 264);
                }
                if (runScripts) {
                    int def = items[(index + 3 + 1) * 12 + 1] >> 8;
                    short script;
                    // Column 5 of the definition holds a script id, with -1 meaning none; the
                    // first running script found is stopped and the scan ends there, so later
                    // slots are left untouched.
                    if ((script = itemDefs[def][5]) != -1 && !isScriptStopped((int) script)) {
                        stopScript(script);
                        // Returning early means any later matching slot keeps its old flags on
                        // this call even when updateFlags is true.
                        return true;
                    }
                }
            } else if ((items[(index + 3 + 1) * 12 + 0] & 0x210) == 528) {
                if (updateFlags) {
                    setItemFlags(index + 3 + 1, 516);
                }
                if (runScripts) {
                    int def = items[(index + 3 + 1) * 12 + 1] >> 8;
                    short script;
                    if ((script = itemDefs[def][7]) != -1 && !isScriptStopped((int) script)) {
                        stopScript(script);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void restoreSceneObjects() {
        // Only the current room's objects are walked, so sceneObjects[currentRoom] must be
        // non-null before this is called.
        for (int index = 0; index < sceneObjects[currentRoom].length; index++) {
            setObjectProperty(sceneObjects[currentRoom][index].id, 6, sceneObjects[currentRoom][index].getState(1));
        }
    }

                closeMenus();
                resetPanels();
                resetDialogs();
                    placeObjects();
                    placeItems();
                layoutScene();
                if (sceneType == 1) {
                    if (selectedObject <= 0) {
                        resetIntro();
                    }
                    setPrompt(5890, 5, scenes[currentRoom].getParam(8), scenes[currentRoom].getParam(9));
                    startIntro();
                    setBackground(scenes[currentRoom].getParam(7), 4);
                } else if (sceneType == 5) {
                    // Type-5 scenes run exit-item scripts without changing flags, then place
                    // objects and items again, because those scripts may change them.
                    handleExitItems(false, true);
                    placeObjects();
                    placeItems();
                    sceneFlags = scenes[currentRoom].getParam(6) | sceneFlags & 0xf000;
                } else if (sceneType == 6 && restoreObjects) {
                    restoreSceneObjects();
                }
                fadeIn(1);
                fadeOut(1);
                if (settings[16] != 2 && (options & 8) == 8) {
                    drawHud();
                }


    private static int findGroup(int value) {
        for (int group = 0; group < groups.length; group++) {
            for (int entry = 0; entry < groups[group].length; entry++) {
                // Group entries are stored offset by 4, so the value matches an entry minus 4; -1
                // means no group holds it.
                if (value == groups[group][entry] - 4) {
                    return group;
                }
            }
        }
        return -1;
    }

    private static short getCellSprite(int slot) {
        short entry;
        // A definition word of -1 marks an empty slot, which has no sprite.
        if ((entry = items[slot * 12 + 1]) != -1) {
            return itemDefs[entry >> 8][1];
        }
        return -1;
    }



    private static int countSelection(int flags, int category, int from, int to) {
        int count = 0;
        // The tests match collectSelection so the count agrees with what it would collect;
        // selectionCount is reset to 0 here too.
        selectionCount = 0;
        if (items.length / 12 >= to && items.length / 12 >= from) {
            for (int index = from; index < to; index++) {
                int offset = index * 12;
                if (flags == 0) {
                    if (!onlyMarked) {
                        if ((0xff & items[offset + 0] & 4) != 4 && (0xff & items[offset + 0] & 8) != 8) {
                            continue;
                        }
                        count++;
                        continue;
                    }
                    if ((0xff & items[offset + 0] & 4) != 4 && (0xff & items[offset + 0] & 8) != 8
                            || items[offset + 2] != 1) {
                        continue;
                    }
                } else if ((items[offset + 0] & flags) != flags
                        || category != -1 && category != itemDefs[items[offset + 1] >> 8][9]) {
                    continue;
                }
                count++;
            }
        }
        return count;
    }


    private static int countByType(int type, int flags, int category) {
        if (type == 0) {
            return countSelection(flags, category, 2, 3);
        }
        if (type == 1) {
            return countSelection(flags, category, 67, 70);
        }
        if (type == 2) {
            return countSelection(flags, category, 4, 66);
        }
        return 0;
    }


    private static int countFlagged(int def) {
        int count = 0;
        for (int slot = itemDefs[def].length / 2 - 1; slot >= 7; slot--) {
            if (isFlagSet(def, slot)) {
                count++;
            }
        }
        return count;
    }





}
