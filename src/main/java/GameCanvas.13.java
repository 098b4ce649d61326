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
    public static boolean musicPlaying = false;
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
    public static int hoverIndex;
    public static int[] activeEntryOffsets;
    public static int activeEntryCount;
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
    public static boolean listScrolling;
    public static boolean listHasIcons;
    public static int listOffset;
    public static int scrollDirection;
    public static boolean listLocked;
    public static short listCursorId;
    public static short arrowId;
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
                case 15:
                    loadStageMap();
                    refreshMap();
                    break;
                case 16:
                    progressFlags &= ~1;
                    loadWorldMap();
                    refreshMap();
                    break;
                case 17:
                    Actor.resetAll();
                    setupCamera(2);
                    placeActors();
                    initEnemies();
                    collectActiveEntries();
                    spawnActors(stageActors, -1);
                    break;
                case 18:
                    // A value of -1 in the actor's field 12 means no music is started.
                    if (actors[currentActor].getValue(12) != -1) {
                        SoundPlayer.play(actors[currentActor].getValue(12));
                        musicPlaying = true;
                    }
                    break;
                case 19:
                    initHud();
                    break;
                case 20:
                    if (currentStage == 7) {
                        // Each inventory slot spans 12 shorts; the item id sits at offset 1 with
                        // its definition index in the high byte.
                        int slotOffset = selectedSlot * 12;
                        short itemType = itemDefs[inventorySlots[slotOffset + 1] >> 8][13];
                        Actor actor;
                        switch (itemType) {
                            case 0:
                                actors[currentActor].setValue(3, 0);
                                actors[currentActor].setAttribute(5, 72);
                                actor = actors[currentActor];
                                actor.animBase = 77;
                                break;
                            case 1:
                            case 2:
                                actors[currentActor].setValue(3, 0);
                                actors[currentActor].setAttribute(5, 74);
                                actor = actors[currentActor];
                                actor.animBase = 96;
                                break;
                            case 3:
                                actors[currentActor].setValue(3, 0);
                                actors[currentActor].setAttribute(5, 76);
                                actor = actors[currentActor];
                                actor.animBase = 117;
                                break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 10:
                                {
                                    // Item types 4 and 10 keep variant 0; the others in this group
                                    // map to variants 1 to 4.
                                    int variant = 0;
                                    if (itemType == 5) {
                                        variant = 1;
                                    } else if (itemType == 7) {
                                        variant = 2;
                                    } else if (itemType == 8) {
                                        variant = 3;
                                    } else if (itemType == 6) {
                                        variant = 4;
                                    }
                                    actors[currentActor].setValue(3, variant);
                                    actors[currentActor].setAttribute(5, 73);
                                    actor = actors[currentActor];
                                    actor.animBase = 93;
                                    break;
                                }
                            case 9:
                                actors[currentActor].setValue(3, 0);
                                actors[currentActor].setAttribute(5, 75);
                                actor = actors[currentActor];
                                actor.animBase = 113;
                                break;
                            default:
                                break;
                        }
                    }
                    // Runs for every stage, not only stage 7, using whatever attribute 5, animBase
                    // and value 3 the current actor already holds.
                    loadPortrait(actors[currentActor].getAttribute(5), actors[currentActor].animBase, 16, 16, actors[currentActor].getValue(3));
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
                case 24:
                    handleStageCommand(param, 24);
                    break;
                case 25:
                    handleStageCommand(param, 25);
                    break;
                case 26:
                    handleStageCommand(param, 26);
                    break;
                case 27:
                    handleStageCommand(param, 27);
                    break;
                case 28:
                    handleStageCommand(param, 28);
                    break;
                case 29:
                    handleStageCommand(param, 29);
                    break;
                case 30:
                    handleStageCommand(param, 30);
                    break;
                case 31:
                    initShop();
                    break;
                case 32:
                    currentActor = (byte) param;
                    break;
                case 33:
                    setTileState(9, 393337);
                    setTileState(9, 327798);
                    break;
                case 35:
                    selectStage(param);
                    // previousStage is set after selectStage runs, so it receives whatever
                    // currentStage holds after the selection.
                    previousStage = currentStage;
                    break;
                case 36:
                    enterStage(param);
                    break;
                case 39:
                    if (loadMode != 4) {
                        resetPanel(14);
                        setFocus(-1, 0);
                        pickLoadingTip();
                        if (currentStage != -1) {
                            // Panel 14 slot 8 shows field 2 of the current stage's table row, or
                            // -1 when no stage is current.
                            setSlotValue(14, 8, stageTable[currentStage * 8 + 2]);
                            break;
                        }
                        setSlotValue(14, 8, -1);
                    }
                    break;
                case 41:
                    if (param != -1) {
                        loadBlockGroup(5, param);
                    }
                    break;
                case 42:
                    if (param != -1) {
                        loadBlockGroup(0, param);
                    }
                    break;
                case 51:
                    loadCredits();
                    break;
                case 52:
                    applyEffects(effectTable, -1, -1);
                    break;
            if (stateBackdrops[state] != -1) {
                drawBackdrop(stateBackdrops[state], 0, 0);
                int offset = 0;
                // The bar grows with script progress across 132 pixels and stays centered on x =
                // 88; with scriptSize 11 and cursor 5 it is 66 wide. scriptSize must be above 1,
                // otherwise the division by zero throws.
                int barWidth = scriptCursor * 132 / (scriptSize - 1);
                g.setClip(0, 0, 176, 195);
                g.setColor(-38400);
                g.fillRect(88 - (barWidth >> 1), 172, barWidth, 3);
                g.setColor(-2236963);
                g.drawRect(22, 172, 132, 3);
                return;
            }
            } else if (loadMode == 2) {
                drawText(5379, 0, 159, 171, 7, 2304);
                return;
            // Modes other than 0 and 2 show the tip slots of panel 14 instead of the key prompt.
            if (loadMode != 0 && loadMode != 2) {
                hideSlot(14, 9);
                hideSlot(14, 10);
                showSlot(14, 11);
                showSlot(14, 3);
                return;
            }
                suspendLayers();

    /** Picks a loading tip with more than three entries and shows it. */
    private static void pickLoadingTip() {
        // The search starts at one of the first five tips and steps forward with wraparound; it
        // gives up once more than the tip count has been tried, leaving no tip shown.
        int tip = tickCount % 5;
        int tries = 0;
        while (loadingTips[tip].length <= 3) {
            tip = (tip + loadingTips.length + 1) % loadingTips.length;
            tries++;
            if (tries > loadingTips.length) {
                return;
            }
        }
        setSlotValue(14, 5, loadingTips[tip][0]);
        setSlotValue(14, 6, loadingTips[tip][1]);
        setSlotValue(14, 3, tip);
        // A tip holds two header values and then id and text pairs from index 3; one pair is
        // chosen from the tick count. With 7 entries there are 2 pairs, starting at index 3 or 5.
        int pair = 3 + tickCount % ((loadingTips[tip].length - 3) / 2) * 2;
        setSlotValue(14, 7, loadingTips[tip][pair + 1]);
        loadingTipId = loadingTips[tip][pair + 0];
    }

    private static void createListCursor() {
        if (listCursorId != -1) {
            clearHover(listCursorId);
            releaseItem(listCursorId);
            listCursorId = -1;
        }
        // With icons the cursor sits right of the 26 pixel icon column and uses frame 2; without
        // icons it sits at the list edge with frame 3.
        cursorX = listX + 0 + 26 - 3;
        cursorY = listY + headerRows * 26 + 65 + 9;
        int frame = 2;
        if (!listHasIcons) {
            cursorX = listX + 0 + 3;
            frame = 3;
        }
        listCursorId = addElement(uiSprites[4], 0, cursorX, cursorY, frame, 0, 2, false, false, -1, -1, 0, 0);
        setElementLayer(listCursorId, 2);
    }

    private static void selectListEntry(int selection) {
        listSelection = selection;
        listTarget = listSelection;
        listScrolling = false;
        setElementVisible(listCursorId, true);
        if (arrowId != -1) {
            clearHover(arrowId);
            releaseItem(arrowId);
            arrowId = -1;
        }
        // The target is clamped into the active entries, and the value at offset 3 of that entry
        // is shown in panel 11 slot 6. An empty list gives a range of 0 to -1.
        setSlotValue(11, 6, listEntries[activeEntryOffsets[clamp(listTarget + listOffset, 0, activeEntryCount - 1)] + 3]);
        listHighlight = -1;
    }

    private static void moveListCursor(int direction) {
        if (listLocked) {
            return;
        }
        // Inside the visible rows the cursor moves by half of a 27 pixel row; at an edge the list
        // scrolls instead by moving the target one entry, clamped to the active range.
        if (cursorY + direction * 27 > listY + 10 && cursorY + direction * 27 < listY + 10 + visibleRows * 27) {
            cursorY += direction * 27 / 2;
            scrollDirection = direction;
            listScrolling = false;
            moveElement(listCursorId, cursorX, cursorY);
        } else {
            scrollDirection = 0;
            listTarget = clamp(listSelection + direction, 0, activeEntryCount - 1);
            listScrolling = true;
        }
        hoverIndex = -1;
        if (listTarget != listSelection && listScrolling) {
            int offsetX = 0;
            int offsetY = 0;
            int arrowY;
            int arrowFrame;
            // The arrow goes at the top with frame 0 unless the target is the next entry, in which
            // case it goes below the header, the list area and the footer with frame 1.
            if (listTarget != clamp(listSelection + 1, 0, activeEntryCount - 1)) {
                arrowY = 3;
                arrowFrame = 0;
            } else {
                arrowY = 146 + headerRows * 26 + footerRows * 26 + 3;
                arrowFrame = 1;
            }
            int frame = arrowFrame;
            addElement(uiSprites[4], 0, listX + 9, listY + arrowY, frame, 0, 1, false, false, -1, -1, 0, 0);
            setElementLayer(listCursorId, 2);
        }
    }

    /** Collects the offsets of list entries whose first value has bit 0 set. */
    private static void collectActiveEntries() {
        // Each entry spans 6 shorts; activeEntryOffsets must hold as many slots as there are
        // entries with bit 0 set.
        activeEntryCount = 0;
        for (int entry = 0; entry < listEntries.length / 6; entry++) {
            int offset = entry * 6;
            if ((listEntries[offset + 0] & 1) == 1) {
                activeEntryOffsets[activeEntryCount] = offset;
                activeEntryCount++;
            }
        }
    }
}
