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
    public static int selectionCount;
    public static int[] selection;
    public static int selectedIndex;
    public static int selectionKind;
    public static int selectionMode;
    public static Sprite previewSprite;
    public static short previewFrame;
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

    private static int countItemsInGroup(int group) {
        int count = 0;
        if (selectionMode == 1) {
            for (int index = 0; index < 62; index++) {
                int offset = (index + 3 + 1) * 12;
                // Counts slots 4..65 of the given group (definition column 13); in mode 1 bits 1
                // and 2 must be clear and bit 0x400 set, in mode 2 bits 0x400 and 2 must both be
                // set.
                if (itemDefs[items[offset + 1] >> 8][13] == group && (0xff & items[offset + 0] & 2) != 2
                        && (0xff & items[offset + 0] & 1) != 1
                        && (0xff00 & items[offset + 0] & 0x400) == 1024) {
                    count++;
                }
            }
        } else if (selectionMode == 2) {
            for (int index = 0; index < 62; index++) {
                int offset = (index + 3 + 1) * 12;
                if (itemDefs[items[offset + 1] >> 8][13] == group && (items[offset + 0] & 0x402) == 1026) {
                    count++;
                }
            }
        }
        return count;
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

    private static boolean isFlagSet(int def, int slot) {
        // Definition words come in pairs per slot: the low byte of the even word is a flag, and
        // the odd word is the entry shown.
        if ((itemDefs[def][slot * 2 + 0] & 0xff) == 1) {
            return true;
        }
        return false;
    }

    private static void collectSelection(int flags, int category, int from, int to) {
        selectionCount = 0;
        // A fresh array is made on every call with one entry per 12-short record; out-of-range
        // from/to leaves it empty.
        selection = new int[items.length / 12];
        if (selection.length >= to && selection.length >= from) {
            for (int index = from; index < to; index++) {
                int offset = index * 12;
                if (flags == 0) {
                    if (!onlyMarked) {
                        // With flags 0, a slot qualifies when bit 4 or bit 8 is set; onlyMarked
                        // adds the need for word 2 to equal 1.
                        if ((0xff & items[offset + 0] & 4) != 4 && (0xff & items[offset + 0] & 8) != 8) {
                            continue;
                        }
                    } else {
                        if ((0xff & items[offset + 0] & 4) != 4 && (0xff & items[offset + 0] & 8) != 8
                                || items[offset + 2] != 1) {
                            continue;
                        }
                    }
                } else {
                    // Otherwise every bit of flags must be set, and a category other than -1 must
                    // match definition column 9.
                    if ((items[offset + 0] & flags) != flags
                            || category != -1 && category != itemDefs[items[offset + 1] >> 8][9]) {
                        continue;
                    }
                }
                // The slot index is cast to byte, so any slot above 127 would be stored wrong; all
                // the ranges used here stay below 70.
                selection[selectionCount++] = (byte) index;
            }
        }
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

    private static void collectByType(int type, int flags, int category) {
        if (type == 0) {
            // Ranges end exclusive: type 0 is slot 2 only, type 1 slots 67..69, type 2 slots
            // 4..65.
            collectSelection(flags, category, 2, 3);
        } else if (type == 1) {
            collectSelection(flags, category, 67, 70);
        } else if (type == 2) {
            collectSelection(flags, category, 4, 66);
        }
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

    private static void showItemDetails(int def, int panel) {
        openPanel(panelIds[panel], listPanelStyle(selectionKind), 2, 65535);
        // Slots are walked from last down to 7, so entries are added in reverse slot order.
        for (int slot = itemDefs[def].length / 2 - 1; slot >= 7; slot--) {
            if (isFlagSet(def, slot)) {
                addPanelEntry(itemDefs[def][slot * 2 + 1], 72, 0);
            }
        }
        scrollTo(scrollOffsets[activeScroll] < 0 ? 0 : scrollOffsets[activeScroll], false);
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

    private static void layoutSelection(int direction, int panel) {
        previewSprite = null;
        previewFrame = 0;
        selectedIndex = -1;
        resetScroll(0);
        scrollOffsets[0] = 0;
        scrollPositions[0] = 0;
        scrollTargets[0] = 0;
        activeScroll = 0;
        resetScroll(2);
        scrollOffsets[2] = 0;
        scrollPositions[2] = 0;
        scrollTargets[2] = 0;
        openPanel(panelIds[panel], listPanelStyle(selectionKind), 2, 65535);
        if (selectionCount > 0) {
            // The index wraps the direction into 0..selectionCount-1.
            selectedIndex = wrapIndex(direction, 0, selectionCount - 1);
            layoutPanel(panelIds[panel], detailPanelStyle(selectionKind));
            if (selectionCount > 1) {
                // The arrows show only when there is more than one entry to step through, and they
                // are centred vertically on an 11-pixel height.
                drawArrows(rect[0] + 7, rect[1] + (rect[3] - 11) / 2, rect[0] + rect[2] - 7,
                        rect[1] + (rect[3] - 11) / 2, 2);
            }
            int item = selection[selectedIndex];
            int def = items[item * 12 + 1] >> 8;
            int panelId = panelIds[panel];
            if (selectionKind == 0) {
                setPanelValue(panelId, 5, itemDefs[def][1]);
            } else if (selectionKind == 1) {
                addPanelEntry(itemDefs[def][3], 72, 0);
                addPanelEntry(itemDefs[def][5], 72, 0);
                addPanelEntry(itemDefs[def][7], 72, 0);
                // Kind 1 previews use sprite 142 onward, one per slot from 67, so slots 67..69 map
                // to 142..144.
                previewSprite = loadSprite(142 + (item - 67), 0, false, false);
                previewFrame = 4;
                setPanelValue(panelId, 8, itemDefs[def][1]);
            } else if (selectionKind == 2) {
                selectedItem = selection[selectedIndex];
                short frame;
                if ((frame = itemDefs[def][11]) != -1) {
                    previewSprite = loadSprite(145, 0, false, false);
                    previewFrame = frame;
                }
                setPanelValue(panelId, 8, itemDefs[def][1]);
                setPanelValue(panelId, 3, selectedIndex + 1);
                setPanelValue(panelId, 5, selectionCount);
            }
            showItemDetails(def, panel);
            if (selectionMode == 0) {
                setPanelMode(6);
                setPanelValue(11, 6, 5394);
                highlightedId = -1;
            } else if (selectionMode == 2) {
                setPanelMode(6);
                setPanelValue(11, 6, 5396);
                highlightedId = -1;
            } else if (selectionMode == 1) {
                // In mode 1 the panel mode is 6 when other items of the same group exist,
                // otherwise 5.
                setPanelMode(countItemsInGroup(itemDefs[items[selection[selectedIndex] * 12 + 1] >> 8][13]) > 0 ? 6 : 5);
                setPanelValue(11, 6, 5393);
                highlightedId = -1;
            } else if (selectionMode == 3) {
                setPanelMode(6);
                setPanelValue(11, 6, 5395);
                highlightedId = -1;
            }
            panelFlags[panelIds[panel]] |= 1;
            // All four low dirty bits are set so the whole panel is redrawn.
            dirtyFlags |= 0xf;
        }
    }

    private static int detailPanelStyle(int kind) {
        return 2;
    }

    private static int listPanelStyle(int kind) {
        if (kind == 0) {
            return 6;
        }
        return 9;
    }

    private static void drawSelectionFrame(int style, int panel) {
        int panelId = panelIds[panel];
        if (style == 1) {
            hidePanelSlot(panelId, 3);
            hidePanelSlot(panelId, 4);
            hidePanelSlot(panelId, 5);
            setPanelValue(panelId, 11, 2712);
            setPanelRect(panelId, 11, 5, 69, 50, 80);
            setPanelRect(panelId, 9, 59, 72, 106, 70);
        } else if (style == 2) {
            showPanelSlot(panelId, 3);
            showPanelSlot(panelId, 4);
            showPanelSlot(panelId, 5);
            setPanelRect(panelId, 11, 5, 71, 31, 31);
            setPanelRect(panelId, 9, 40, 72, 125, 70);
        }
    }

    private static void drawPreview(int panel) {
        if (previewSprite != null && selectedIndex != -1) {
            layoutPanel(panelIds[panel], 11);
            int x = rect[0];
            int y = rect[1];
            int width = rect[2];
            int height = rect[3];
            bufferGraphics.setClip(x, y, width, height);
            if (selectionKind != 1) {
                fitSprite(previewSprite, -1, previewFrame);
                // center the fitted sprite in the original area
                x += (width - rect[2]) / 2;
                y += (height - rect[3]) / 2;
            }
            previewSprite.drawFrame(bufferGraphics, previewFrame, x, y, 0, 0, 0);
        }
    }
}
