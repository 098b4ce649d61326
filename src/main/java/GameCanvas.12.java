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

    public static boolean needsRedraw2;

    public static int cursorY2;

    public static boolean autoMode;

    public static boolean canMove;

    public static int subState;

    public static boolean autoAdvance;

    public static int lastSubState;

    public static int chosenId;

    public static int bossHp;

    public static int bonusPoints;

    public static long lastTickMillis;

    public static Sprite currentSprite;

    public static short[] entryIds;

    public static short[] itemIds;


    public static int cameraX;

    public static int cameraY;

    public static int columnCount;

    public static int rowCount;

    public static int optionCount;

    public static int optionOffset;

    public static boolean selectionEnabled;

    public static boolean hasSaveFlag;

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

    private static void updateState(int stateArg, int event) {
        if (event == 2) {
            updateCursor();
            if (autoAdvance && confirmPressed) {
                selectSlots(levelRecords[currentLayer2].get(10),
                        levelRecords[currentLayer2].get(11));
                autoAdvance = false;
            }
            // Menu states only advance while both animation phases are idle (negative) and no
            // auto-save is running. Otherwise only scripts and layout are stepped this tick.
            if (animPhase2 < 0 && animPhase1 < 0 && !autoSave) {
                // The timestamp resets only when entering state 0 or 1 from a different state.
                // Staying in the same state keeps the original start time.
                if (subState != lastSubState && (subState == 0 || subState == 1)) {
                    lastTickMillis = System.currentTimeMillis();
                }
                lastSubState = subState;
                switch (subState) {
                    case 0:
                        showSlot(3, 0);
                        showSlot(cellTypes[sceneIndex], 1);
                        if (hasSelection()) {
                            // The key masks are bit sets tested by isKeyHeld. 4352 moves forward
                            // and 1028 moves back, both through column index
                            // colIndex2[activeAnim].
                            if (isKeyHeld(4352)) {
                                moveSelection(colIndex2[activeAnim] + 1, true);
                            } else if (isKeyHeld(1028)) {
                                moveSelection(colIndex2[activeAnim] - 1, true);
                            }
                            // Confirming in state 0 stores the chosen column in bossHp, which from
                            // here on indexes entryIds. This means bossHp must be a valid entry
                            // index before states 1 to 3 run.
                            if (isKeyHeld(393248)) {
                                hideSlot(3, 0);
                                hideSlot(3, 1);
                                setAlignmentLeft(firstAlignedId, false);
                                setAlignmentLeft(secondAlignedId, false);
                                bossHp = colIndex2[activeAnim];
                                subState = 1;
                                rebuildList();
                                refreshListEntries(listEntries, -1, -1);
                            }
                        }
                        break;

                    case 1:
                        // 提取当前选中 ID
                        short id = entityRecords[currentLayer2][entryIds[bossHp]].get(2);
                        Cell rec = Cell.fromId(id);
                        if (rec.get(5) == -1) {
                            hideSlot(3, 0);
                            setAlignmentLeft(firstAlignedId, false);
                            setAlignmentLeft(secondAlignedId, false);
                            bonusPoints = 0;
                            short msg = rec.get(0);
                            // Message ids of 0 or below mean "no message" here.
                            if (msg > 0) {
                                useItem(msg);
                            }
                            subState = 2;
                            refreshListEntries(listEntries, -1, -1);
                            break;
                        }
                        // 显示必要精灵
                        showSlot(3, 0);
                        showSlot(cellTypes[sceneIndex], 1);
                        setSlotAttr(12, 4, entityRecords[currentLayer2][entryIds[bossHp]].get(0));
                        setSlotType(12, 4, 0);
                        // activeSlot mirrors field 0 of the current entry and is written only when
                        // it changes.
                        if (activeSlot != entityRecords[currentLayer2][entryIds[bossHp]].get(0)) {
                            activeSlot = entityRecords[currentLayer2][entryIds[bossHp]].get(0);
                        }
                        // 输入响应:选择与确认
                        if (hasSelection()) {
                            if (isKeyHeld(4352)) {
                                moveSelection(colIndex2[activeAnim] + 1, true);
                            } else if (isKeyHeld(1028)) {
                                moveSelection(colIndex2[activeAnim] - 1, true);
                            }
                            if (isKeyHeld(393248)) {
                                hideSlot(3, 0);
                                setAlignmentLeft(firstAlignedId, false);
                                setAlignmentLeft(secondAlignedId, false);
                                // 复位槽位信息
                                setSlotAttr(12, 4, -1);// 隐藏并复位激活槽
                                setSlotType(12, 4, 0);
                                if (activeSlot != -1) {
                                    activeSlot = -1;
                                }
                                // 触发确认逻辑：先保存选择，再调用 useItem
                                bonusPoints = colIndex2[activeAnim];
                                short nextId = Cell.fromId(itemIds[bonusPoints]).get(0);
                                short msg = nextId;
                                if (msg > 0) {
                                    useItem(msg);
                                }
                                subState = 2;
                                refreshListEntries(listEntries, -1, -1);
                            }
                        }
                        break;

                    // Result step: if the chosen entry's record has field 5 not equal to -1 and
                    // its bit in blockedTiles is still clear, a miss is recorded first. It is
                    // passed whether the picked item counts as a match (field 3 == 1).
                    case 2:
                        Cell cell = Cell.fromId(itemIds[bonusPoints]);
                        Cell val = entityRecords[currentLayer2][entryIds[bossHp]];
                        if (Cell.fromId(val.get(2)).get(5) != -1) {
                            // Each board owns 12 shorts in blockedTiles starting at board * 12.
                            // Words 7 onward hold one bit per entry, 16 entries to a word. For
                            // example, entry 35 uses word 7 + 35 / 16 = 9, bit 35 % 16 = 3.
                            int word = blockedTiles[getBoardEndX()
                                    * 12 + 7 + entryIds[bossHp] / 16];
                            if ((word & 1 << entryIds[bossHp] % 16) == 0) {
                                recordMiss(cell.get(3) == 1);
                            }
                        }
                        // A match (field 3 == 1) moves on to state 3. Any other item plays a
                        // board-specific animation and drops back to state 0 so the player can
                        // pick again.
                        if (cell.get(3) == 1) {
                            short msg = cell.get(1);
                            if (msg > 0) {
                                useItem(msg);
                            }
                            subState = 3;
                        } else {
                            int animFrame = 0;
                            switch (getBoardEndX()) {
                                case 67:
                                    // The frame base depends on the board: 67, 68 or 69.
                                    // frameCounter % 5 picks one of five consecutive frames, so 67
                                    // gives 10757..10761. Any other board leaves animFrame at 0.
                                    animFrame = 10757 + frameCounter % 5;
                                    break;
                                case 68:
                                    animFrame = 11013 + frameCounter % 5;
                                    break;
                                case 69:
                                    animFrame = 10501 + frameCounter % 5;
                                    break;
                            }
                            writeRecordHeader(animFrame, 16, getBoardStartX(), cell.get(4));
                            subState = 0;
                        }
                        refreshListEntries(listEntries, -1, -1);
                        break;

                    case 3:
                        // hasLink is computed before chosenId is reset at the end of this case, so
                        // it still sees the current selection. When chosenId is -1, no hit is
                        // recorded, but hasLink still decides the branch.
                        boolean hasLink = hasLinkTo(chosenId, entryIds[bossHp]);
                        if (chosenId != -1) {
                            int mask = blockedTiles[getBoardEndX()
                                    * 12 + 7 + entryIds[bossHp] / 16];
                            if ((mask & 1 << entryIds[bossHp] % 16) == 0) {
                                recordHit(hasLink);
                            }
                        }
                        // On success, the entry's flag is set for this board and its follow-up
                        // message (field 4) is used; message 0 is allowed here. The list is then
                        // rebuilt because that entry's state changed.
                        if (hasLink) {
                            setFlag(getBoardEndX(), entryIds[bossHp], 1);
                            short msg = entityRecords[currentLayer2][entryIds[bossHp]].get(4);
                            if (msg >= 0) {
                                useItem(msg);
                            }
                            subState = 0;
                            rebuildList();
                        } else {
                            int animFrame = 0;
                            switch (getBoardEndX()) {
                                case 67:
                                    // These bases are 5 below the ones used in state 2 (10752
                                    // against 10757), so the failure animation uses the
                                    // neighbouring frame range. As before, an unknown board gives
                                    // 0.
                                    animFrame = 10752 + frameCounter % 5;
                                    break;
                                case 68:
                                    animFrame = 11008 + frameCounter % 5;
                                    break;
                                case 69:
                                    animFrame = 10496 + frameCounter % 5;
                                    break;
                            }
                            writeRecordHeader(animFrame, 16, getBoardStartX(), 0);
                            subState = 2;
                        }
                        // 复位选择框 ID
                        chosenId = -1;
                        refreshListEntries(listEntries, -1, -1);
                        break;

                    case 4:
                        hideSlot(3, 0);
                        setAlignmentLeft(firstAlignedId, false);
                        setAlignmentLeft(secondAlignedId, false);
                        break;
                }
            }
            stepScripts();
            resetLayout();
        } else if (event == 3) {
            // Drawing pass: slot 3 is the active cursor column while choosing (states 0 and 1),
            // and slot 0 otherwise.
            activeAnim = (subState == 0 || subState == 1) ? (byte) 3 : (byte) 0;
            clearCursor();
            short messageId = 0;
            if (subState == 1) {
                // In state 1 the overlay shows the message (field 4) of the item under the cursor.
                // Otherwise it shows message 0.
                Cell cell4 = Cell.fromId(itemIds[colIndex2[activeAnim]]);
                messageId = cell4.get(4);
            }
            if ((subState == 0 || subState == 1) && cellTypes[sceneIndex] == 3) {
                currentSprite.draw(overlayGraphics, subState == 1 ? messageId : 0, 192 - itemSize(getBoardStartX()), barY(getBoardStartX()), 0, 0, 0);
            }
            dirtyFlags[3] |= 1;
            setupClip(cellTypes[stateArg], 0, 0);
            refreshAll();
            if (canMove) {
                setupClip(11, 0, 0);
            }
        } else {
            if (event == 0) {
                queueRecord(3);
                resetSlots(3);
                colIndex2[3] = 0;
                animStartA[3] = 0;
                animIndexA[3] = 0;
                setAlignmentLeft(firstAlignedId, false);
                setAlignmentLeft(secondAlignedId, false);
                hideSlot(cellTypes[sceneIndex], 1);
                // Event 0 (enter): the first 4 bytes at this scene's offset give the level number,
                // and dataPos skips past them.
                dataPos = sceneOffsets[sceneIndex];
                currentLevel = readSceneValue(sceneData, dataPos);
                dataPos += 4;
                currentLayer = currentLevel;
                queueMonsterEvents(currentLayer, true);
                int base = currentLayer * 8;
                // levelInfo holds 8 shorts per level. The high byte of short 5 is the value queued
                // with type 41.
                queueEvent(41, levelInfo[base + 5] >> 8);
                queueEvent(41, 44);
                setMode(6);
                backdropId = 5380;
                autoAdvance = true;
                subState = 0;
                chosenId = -1;
                bossHp = -1;
                // The sprite is created only once per entry. Event 1 sets it back to null, so it
                // is created again on the next entry.
                if (currentSprite == null) {
                    currentSprite = createSprite(animTable[getBoardStartX()][2], 0, true, false);
                }
                cursorY2 &= ~1;
                needsRedraw2 = true;
                hasSaveFlag = true;
            } else if (event == 1) {
                unloadTileChunk(44);
                currentLevel = -1;
                chosenId = -1;
                bossHp = -1;
                currentSprite = null;
                // Save data is written on leave only when animTick matches the current layer.
                if (animTick == currentLayer) {
                    saveLevelSections();
                    writeSaveData();
                }
                if (levelRecords[currentLayer2].get(12) != -1) {
                    SoundPlayer.stop();
                }
                autoMode = true;
                canMove = true;
                animPhase2 = -1;
                runPendingOp(13);
                animPhase1 = -1;
                runPendingOp(12);
                if (alternateLayout) {
                    alternateLayout = false;
                    // Leaving with the alternate layout turns it off and clears every flag in
                    // flagArray.
                    for (int k = 0; k < flagArray.length; k++) {
                        flagArray[k] = false;
                    }
                }
                needsRedraw2 = true;
                hasSaveFlag = false;
                autoAdvance = false;
            } else if (event == 5) {

                rangeStart = 0;
                rangeEnd = -1;
                // Event 5 (layout): rangeEnd = -1 marks "unset". updateOrigin may set it; if it
                // does not, the range covers the full map width held in anchorY.
                setBounds(0, 24, 176, 144);
                // 检查是否【存在有效图像】
                if (layerList[currentLayer2] == null || mapLayers[currentLayer2] == null) {
                    anchorY = viewWidth;
                    mapHeight = viewHeight;
                } else {
                    anchorY = layerWidth[currentLayer2] * tileWidths[currentLayer2];
                    mapHeight = tileIds[currentLayer2] * tileHeights[currentLayer2];
                    updateOrigin();
                }
                // 范围终点未设置时使用计算出的宽度
                if (rangeEnd == -1) {
                    rangeStart = 0;
                    rangeEnd = anchorY;
                }
                autoMode = true;
                canMove = true;
                setAlignmentLeft(firstAlignedId, false);
                setAlignmentLeft(secondAlignedId, false);
                hideSlot(cellTypes[sceneIndex], 1);
                // The target is set only on the first layout after entry, because enter sets
                // needsRedraw2 and this clears it.
                if (needsRedraw2) {
                    needsRedraw2 = false;
                    setTarget(levelRecords[currentLayer2].get(4), levelRecords[currentLayer2].get(5));
                    suspendLayers();
                }
                setCursor(levelRecords[currentLayer2].get(7), 4);
                hideSlot(12, 13);
                hideSlot(12, 14);
                writeTileHeader(currentLayer);
                rebuildTiles();
                selectSlots(levelRecords[currentLayer2].get(10), levelRecords[currentLayer2].get(11));
                drawItemsAt(5380, 5, levelRecords[currentLayer2].get(8),
                        levelRecords[currentLayer2].get(9));
                setFocus(0, 0);
                if (subState == 0 || subState == 4) {
                    rebuildList();
                }
                selectedIndex = -1;
                // The previous menu mode and parameter are saved so they can be restored later.
                // Repeated layouts overwrite the saved values with mode 4.
                prevMenuMode = menuMode;
                menuMode = 4;
                prevMenuParam = menuParam;
                menuParam = 0;

                // Music starts only when finished is set and the level has a track (field 12 not
                // equal to -1), and finished is then cleared so it does not restart.
                if (finished && levelRecords[currentLayer2].get(12) != -1) {
                    SoundPlayer.prepare();
                    SoundPlayer.play(levelRecords[currentLayer2].get(12), -1);
                    finished = false;
                }
            } else if (event == 4) {
                setAlignmentLeft(firstAlignedId, false);
                setAlignmentLeft(secondAlignedId, false);
                hideSlot(cellTypes[sceneIndex], 1);
            }
        }
    }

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


    private static void queueMonsterEvents(int index, boolean clearFlags) {
        int base = index * 8;
        short eventRecord = levelInfo[base + 4];
        queueEvent(39, -1);
        int type;
        int value;
        // Levels 15 to 17 map to groups 1 to 3. Level 8 uses group 2 and every other level uses
        // group 1.
        if (index >= 15 && index <= 17) {
            type = 32;
            value = index - 15 + 1;
        } else {
            type = 32;
            value = index == 8 ? 2 : 1;
        }
        queueEvent(type, value);
        queueEvent(35, eventRecord);
        queueEvent(46, 38);
        queueEvent(42, levelInfo[base + 5] >> 8);
        queueEvent(20, -1);
        if (clearFlags) {
            queueEvent(16, -1);
        }
        queueEvent(17, -1);
        queueEvent(51, -1);
        queueEvent(18, -1);
        queueEvent(52, -1);
        queueEvent(10, -1);
        eventState = 1;
    }


}
        // Levels 5 and 6 add their scene groups before the common level group 0.
        if (level == 5) {
            queueSceneEventsA();
        }
        if (level == 6) {
            queueSceneEventsB();
        }
