import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
    public static Thread gameThread;
    public static Graphics graphics;
    public static int queueLength = 0;
    public static int activeCount = 0;
    public static int frameTime = 0;
    public static int levelIndex;
    public static int phase;
    public static byte[][][] resourceBlocks;
    public static byte[] resourceBuffer;
    public static int status;
    public static int stage;
    public static int step;
    public static int tick;
    public static int counter;
    public static int total;
    public static int position = 0;
    public static String[] texts = new String[16];
    public static boolean[] textFlags = new boolean[16];
    public static String[] altTexts = new String[16];
    public static int result;
    public static int[] values;
    public static short[][][] layerTables;
    public static Sprite[] sprites;
    public static int currentIndex;
    public static Graphics bufferGraphics;
    public static byte[] dataBuffer;
    public static int variant;
    public static boolean enabled;
    public static int width;
    public static boolean pauseRequested;
    public static boolean autoMode;
    public static int x;
    public static int y;
    public static int z;
    public static int areaIndex;
    public static Sprite cursorSprite;
    public static long elapsedTicks;
    public static Sprite[] iconSprites;
    public static short[] labelData;
    public static int level;
    public static int points;
    public static boolean autoSave;
    public static int viewX;
    public static int boundsTop;
    public static int left;
    public static int top;
    public static int right;
    public static int bottom;
    public static int offsetX;
    public static int offsetY;
    public static int originX;
    public static int originY;
    public static int scrollX;
    public static int scrollY;
    public static int deltaX;
    public static int deltaY;
    public static int anchor;
    public static int rangeStart;
    public static int rangeEnd;
    public static int currentLayer;
    public static byte[][] textChunks;
    public static int[] buttonRect;
    public static Sprite[] spriteArray;
    public static Sprite[] frameSprites;
    public static short[] settings;
    public static boolean busyFlag;
    public static int[] itemStates;
    public static short blockCount;
    public static int[] dirtyFlags;
    public static int[] dirtyFlags2;
    public static int dialogX;
    public static int dialogY;
    public static int dialogOffset;
    public static int selectedIndex;
    public static boolean transitionDone;
    public static int elapsedTime;
    public static int[][] pairTable;
    public static int targetType;
    public static int lastTargetType;
    public static String labelText;
    public static int roundCount;
    public static int curCol;
    public static int curRow;
    public static int screenState;
    public static int screenTarget;
    public static int cursorState;
    public static int cursorOffsetX2;
    public static int cursorOffsetY;
    public static int cursorExtra;
    public static int savedSlotAttr;
    public static short[] entityRecords;
    public static short[][] uniqueIndex;
    public static Cell[][] actorsA;
    public static Cell[][] cellGrid;
    public static Cell[][] actors;
    public static Cell[][] objectSlots;
    public static Cell[] entityList;
    public static byte currentLayer2 = 0;
    public static int mode;
    public static boolean active;
    public static boolean dragging;
    public static boolean locked;
    public static boolean confirmed;
    public static int pendingItem;
    public static int uniqueCount;
    public static int cellCounter;
    public static int centerX;
    public static int timerWidth;
    public static int timerDuration;
    public static int currentSlot;
    public static int activeSlot = -1;
    public static boolean confirmPressed = false;
    public static int activeScript = -1;
    public static boolean scriptRunning = false;

    // Creates a cell when the kinds match; the cell counter advances either way.
    private static boolean placeCell(int i1, Cell acell[], int j1, int k1, int ai[], byte abyte0[])
    {
        // A cell of kind 1 is also accepted where kind 2 is asked for.
        if(j1 == k1 || j1 == 1 && k1 == 2)
        {
            actorsA[currentLayer2][cellCounter] = new Cell();
            // ai holds the next free index per kind, so every accepted cell of a kind lands after
            // the earlier ones.
            acell[ai[j1]] = actorsA[currentLayer2][cellCounter];
            Cell cell = acell[ai[j1]];
            cell.load(abyte0, i1);
            ai[j1]++;
            cellCounter++;
            // Only active cells are counted here, which sizes the scratch array in
            // buildUniqueIndex.
            if(cell.isActive())
                uniqueCount++;
            return true;
        } else
        {
            cellCounter++;
            return false;
        }
    }

    private static void buildUniqueIndex()
    {
        // uniqueCount must already hold the number of active cells on this layer; it is then reset
        // and reused as the count of distinct groups.
        short asJ1[] = new short[uniqueCount];
        uniqueCount = 0;
        for(int i1 = 0; i1 < actorsA[currentLayer2].length; i1++)
            if(actorsA[currentLayer2][i1] != null && actorsA[currentLayer2][i1].isActive())
            {
                Cell cell = actorsA[currentLayer2][i1];
                int i = 0;
                // This is a linear search over the groups found so far, so building costs
                // quadratic time in the number of distinct groups.
                do
                {
                    if(i >= uniqueCount || asJ1[i] == cell.groupIndex)
                        break;
                    i++;
                } while(true);
                if(i < uniqueCount)
                {
                    // After this pass groupIndex holds a dense local index, and the original group
                    // id is kept in uniqueIndex.
                    cell.groupIndex = (short)i;
                    continue;
                }
                asJ1[uniqueCount] = cell.groupIndex;
                cell.groupIndex = (short)uniqueCount;
                uniqueCount++;
            }

        uniqueIndex[currentLayer2] = new short[uniqueCount];
        System.arraycopy(asJ1, 0, uniqueIndex[currentLayer2], 0, uniqueCount);
    }

    private static void countReferences(int ai[], byte abyte0[])
    {
        int i1 = 0;
        while(i1 < abyte0.length)
        {
            byte byte0 = (byte)readByte(abyte0, i1++);
            short word0 = (short)readShort(abyte0, i1);
            // Each record is a length byte followed by a short type id; the type's kind field, at
            // offset 2, is what gets tallied.
            ai[typeData[typeOffsets[word0] + 2]]++;
            // The length counts shorts, so it is doubled to skip the record body in bytes; the
            // one-byte header is already consumed.
            i1 += byte0 << 1;
        }
    }

    private static void releaseTables()
    {
        // The four inner layers are cleared before the outer arrays are dropped.
        for(int i1 = 0; i1 < 4; i1++)
        {
            entityList[i1] = null;
            actorsA[i1] = null;
            cellGrid[i1] = null;
            actors[i1] = null;
        }

        entityList = null;
        actorsA = (Cell[][])(null);
        cellGrid = (Cell[][])(null);
        actors = (Cell[][])(null);
    }

    private static void buildSpriteList()
    {
        int i1 = 0;
        for(int j1 = 0; j1 < 4; j1++)
            if(uniqueIndex[j1] != null)
                i1 += uniqueIndex[j1].length;

        // With no groups on any layer, spriteArray keeps its earlier value.
        if(i1 < 1)
            return;
        spriteArray = new Sprite[i1];
        int k1 = 0;
        for(int l1 = 0; l1 < 4; l1++)
            if(uniqueIndex[l1] != null)
            {
                int i = uniqueIndex[l1].length;
                if(i < 1)
                    continue;
                for(int k = 0; k < i; k++)
                {
                    short word0 = uniqueIndex[l1][k];
                    spriteArray[k + k1] = createSprite(word0, -1, true, false);
                    // Every sprite takes its frame from the current layer's entity, even while
                    // building sprites for other layers.
                    spriteArray[k + k1].setFrame(entityList[currentLayer2].getShort(3));
                }

                int i2 = cellGrid[l1].length;
                for(int j2 = 0; j2 < i2; j2++)
                {
                    Cell cell = cellGrid[l1][j2];
                    Cell cell1 = cell;
                    // Local group indices are shifted by the sprites already placed, so groupIndex
                    // points straight into spriteArray.
                    cell1.groupIndex += k1;
                }

                k1 += i;
                // Each layer's index is used only once; clearing it keeps a second call from
                // creating sprites twice.
                uniqueIndex[l1] = null;
            }

    }

    private static void releaseSprites()
    {
        if(spriteArray != null)
        {
            for(int i1 = 0; i1 < spriteArray.length; i1++)
                spriteArray[i1].release();

            spriteArray = null;
        }
        setSlotRange(6);
        setSlotRange(5);
    }

    private static void loadPathTable(int i1)
    {
        byte abyte0[] = readResource(i1);
        loadScripts(abyte0);
        if(objectSlots[currentLayer2] != null)
        {
            pairTable = new int[objectSlots[currentLayer2].length][];
            for(int j1 = 0; j1 < objectSlots[currentLayer2].length; j1++)
            {
                pairTable[j1] = loadSpriteFrames(indexOfScriptId(objectSlots[currentLayer2][j1].getShort(7)));
                // The last two entries of each frame list hold the slot index and the slot's field
                // 8.
                int k1 = pairTable[j1].length - 2;
                pairTable[j1][k1 + 0] = j1;
                pairTable[j1][k1 + 1] = objectSlots[currentLayer2][j1].getShort(8);
            }

        }
    }

    private static void clearPathIndex()
    {
        pairTable = (int[][])null;
    }

    private static void applyPendingReset()
    {
        // The reset runs once per request because autoSave is cleared first.
        if(autoSave)
        {
            autoSave = false;
            popControlFlags();
            screenState = 7;
            screenTarget = 7;
            pauseRequested = true;
            dirtyFlags[12] |= 1;
            dirtyFlags[11] |= 1;
        }
    }

    private static boolean setSlotIfChanged(int slotIndex, int targetVal)
    {
        int base = slotIndex * 8;
        // Records are eight shorts wide and the value lives in field 0; the return reports whether
        // anything changed.
        if(entityRecords[base + 0] != targetVal)
        {
            entityRecords[base + 0] = (short)targetVal;
        	return true;
        } else
        {
            return false;
        }
    }

    private static boolean setRecordLowByte(int recordIndex, int newLow)
    {
        short oldValue = entryTable[recordIndex + 0];
        // Only the low byte is replaced; the upper bits of the stored entry stay as they were.
        entryTable[recordIndex + 0] &= 0xFFFFFF00;
        entryTable[recordIndex + 0] |= newLow;
        // The full old short is compared with the new low byte, so an entry with any upper bits
        // set always reports a change.
        if(oldValue != newLow)
        {
        	return true;
        } else
        {
            return false;
        }
    }
    
    public static void setCellAttribute(int index, int attr, int element)
    {
    	if(actorsA[currentLayer2][index].getAttr(6) != attr)
    	{
    		actorsA[currentLayer2][index].setAttr(6, attr);
    		int int5 = packCondition(4, attr, element);
    		applyCondition(pairTable, int5, -1);
    	}
    }
    
    private static void setCellField(int offset, int newVal)
    {
    	actorsA[currentLayer2][offset].setShort(5, newVal);
    }

	private static void upgradeGridLevel(int packed, int level)
    {
		// The packed argument holds the row in its high byte and the column pair in its low byte;
		// 0x0203 means row 2, pair 3.
		int j = packed >> 8;
    	int k = 0xFF & packed;
        int l = k * 2 + 0;
        // The level only ever goes up; a lower or equal level leaves the cell and its conditions
        // untouched.
        if((0xFF & cellDefs[j][l]) < level)
        {
            // The level lives in the low byte of the even column; the high byte is kept.
            cellDefs[j][l] &= 0xFFFFFF00;
            cellDefs[j][l] |= level;
            int int1 = packCondition(2, level, packed);
            applyCondition(pairTable, int1, -1);
            int i1 = j << 8;
            // Messages are shown only for pairs past index 5 and for rows other than 0.
            if(k > 5 && i1 != 0)
                if(level == 1)
                {
                    // Row 1, which shifts to 256, gets its own message and overlay sprite; other
                    // rows get the generic message.
                    if(i1 == 256)
                    {
                        if(!scriptRunning)
							showMessage(10245, cellDefs[j][k * 2 + 1], 134, 10);
                        if(autoMode && !busyFlag && !autoSave && !isSlotVisible(12,13))
                            drawSpriteAt(frameSprites[6], 0, 117, 11, 10, 0, 1, false, false, -1, -1, 0, 0);
                    }
                    else if(!scriptRunning)
                        showMessage(10243, cellDefs[j][k * 2 + 1], 134, 12);
                    clearPending();
                } else
                if(level == 2)
                {
                    if(i1 == 256)
                    {
                        clearPending();
                        if(!scriptRunning)
							showMessage(10248, cellDefs[j][k * 2 + 1], 134, 10);
                    }
                }
        }
    }

    private static void setCellValue(int cell, int value, int level)
    {
    	if(actorsA[currentLayer2][cell].getAttr(6) != value)
    	{
    		actorsA[currentLayer2][cell].setAttr(6, value);
    		int int5 = packCondition(4, value, level);
    		applyCondition(pairTable, int5, -1);
    	}
    }

	private static void updateCursor()
    {
        if(actors[currentLayer2] == null)
            return;
        // Picking is skipped during an auto-save, and in cursor mode 1 except on layers 15 to 17.
        if(!autoSave && ((cursorState & 0xf) != 1 || currentLayer == 15 || currentLayer == 16 || currentLayer == 17))
        {
            if(targetType == 13 && !confirmed)
                return;
            int i1 = selectedIndex;
            selectedIndex = -1;
            int j1 = actors[currentLayer2].length;
            int k1 = 0;
            int l1 = currentLayer * 8;
            boolean flag5 = false;
            if(!transitionDone)
                elapsedTime += frameTime;
            // The transition ends after 10 s, or after 20 s when settings[16] is non-zero.
            if(elapsedTime >= (settings[16] == 0? 10000: 20000))
                transitionDone = true;
            int i = 0;
            do
            {
                if(i >= j1)
                    break;
                int k = i;
                boolean flag6 = false;
                short word0 = actors[currentLayer2][k].getShort(5);
                short word1;
                // A candidate must have attribute bit 2 set and match the target type; with no
                // target type, kind 14 matches as well.
                if(((word1 = actors[currentLayer2][k].getAttr(6)) & 2) != 0 && (targetType != 0 ? actors[currentLayer2][k].getShort(5) == targetType : actors[currentLayer2][k].getShort(5) == targetType || actors[currentLayer2][k].getShort(5) == 14))
                {
                    int k2 = curRow;
                    int i2;
                    if(actors[currentLayer2][k].getShort(5) == 9 || actors[currentLayer2][k].getShort(5) == 10 || actors[currentLayer2][k].getShort(5) == 11)
                        i2 = curCol;
                    else
                    if(actors[currentLayer2][k].getShort(5) == 13)
                    {
                        // For kind 13 the cursor is mapped into view space and offset by half the
                        // cursor size.
                        i2 = viewX - 0 - getViewLeft() + curCol + (cursorOffsetX2 >> 1);
                        k2 = boundsTop - 19 - getViewTop() + curRow - (cursorOffsetY >> 1);
                    } else
                    if(actors[currentLayer2][k].getShort(5) == 3 || actors[currentLayer2][k].getShort(5) == 1)
                    {
                        i2 = viewX - 0 - getViewLeft() + curCol;
                        if(actors[currentLayer2][k].getShort(5) == 3)
                        {
                            i2 += cursorOffsetX2 >> 1;
                            k2 -= cursorOffsetY >> 1;
                        }
                    } else
                    {
                        i2 = curCol + (actors[currentLayer2][i].getPos() - getViewLeft());
                    }
                    if(word0 == 4)
                    {
                        // For kind 4 the target is chosen on reaching the count stored in the
                        // layer's record minus one, and only once until confirmPressed is cleared.
                        if(4 == targetType && entityRecords[l1 + 0] > 1 && !confirmPressed)
                        if(entityRecords[l1 + 0] - 1 > 0)
                        {
                            k1++;
                            if(k1 == entityRecords[l1 + 0] - 1)
                            {
                                // Setting k1 to 1000 keeps it from matching the count again later
                                // in this pass.
                                k1 = 1000;
                                flag6 = true;
                                flag5 = true;
                                confirmPressed = true;
                            }
                        }
                    } else
                    {
                        if(word0 == 6 || word0 == 7 || word0 == 8)
                        {
                            if(word0 == targetType || word0 == 14 && targetType == 0)
                                flag6 = true;
                        } else
                        if(cursorOffsetX2 == 0 && cursorOffsetY == 0)
                        {
                            // With a zero-size cursor a point test is used; cursor state 1890 adds
                            // an extra vertical offset.
                            flag6 = hitTestPoint(i2, cursorState == 1890 ? k2 + cursorExtra : k2, actors[currentLayer2][k].getAttr(2), actors[currentLayer2][k].getAttr(3), actors[currentLayer2][k].getShort(3), actors[currentLayer2][k].getShort(4));
                        } else
                        {
                            flag6 = hitTestRect(i2 - (cursorOffsetX2 >> 1), k2, cursorOffsetX2, cursorOffsetY, actors[currentLayer2][k].getAttr(2), actors[currentLayer2][k].getAttr(3), actors[currentLayer2][k].getShort(3), actors[currentLayer2][k].getShort(4));
                        }
                    }
                    if(flag6 && (word0 == targetType || word0 == 14 && targetType == 0))
                        if(mode != 1)
                        {
                            // On layer 1 the first match found is kept.
                            if(currentLayer == 1 && selectedIndex != -1)
                                break;
                            selectedIndex = k;
                            break;
                        } else
                        if(actors[currentLayer2][k].getShort(11) > -1 && Cell.getCell(actors[currentLayer2][k].getShort(11)).getAttr(6) == 0)
                        {
                            selectedIndex = k;
                            break;
                        }
                }
                i++;
            } while(true);
            // The one-shot target types 4, 6, 7 and 8 are consumed after a single pass.
            if(4 == targetType || 6 == targetType || 7 == targetType || 8 == targetType)
            {
                lastTargetType = targetType;
                targetType = 0;
            }
            if(selectedIndex != -1)
            {
                short word2 = actors[currentLayer2][selectedIndex].getShort(9);
                // The selection side effects run only when the selected index has changed.
                if(i1 != selectedIndex)
                {
                    setSlotAttr(12, 4, word2);
                    setSlotType(12, 4, 0);
                    if(activeSlot != word2)
                        activeSlot = word2;
                    // The four attribute matches map to the label values 0, 3, 2 and 1.
                    if(currentLayer == 5 && actors[currentLayer2][selectedIndex].getAttr(1) != actorsA[currentLayer2][10].getAttr(1))
                    {
                        int j2 = -1;
                        if(actors[currentLayer2][selectedIndex].getAttr(1) == actorsA[currentLayer2][6].getAttr(1))
                            j2 = 0;
                        else
                        if(actors[currentLayer2][selectedIndex].getAttr(1) == actorsA[currentLayer2][7].getAttr(1))
                            j2 = 3;
                        else
                        if(actors[currentLayer2][selectedIndex].getAttr(1) == actorsA[currentLayer2][8].getAttr(1))
                            j2 = 2;
                        else
                        if(actors[currentLayer2][selectedIndex].getAttr(1) == actorsA[currentLayer2][9].getAttr(1))
                            j2 = 1;
                        labelText = (new StringBuffer()).append(new String(getTileChunk(0x1510))).append(": ").append(formatLabelValue(2, 516, j2)).toString();
                        roundCount = selectedIndex;
                    } else
                    {
                        labelText = null;
                    }
                    if(targetType == 0 || targetType == 14 || targetType == 9 || targetType == 10 || targetType == 11)
                    {
                        if(targetType == 9 || targetType == 10 || targetType == 11)
                        {
                            short word3;
                            if((word3 = actors[currentLayer2][selectedIndex].getShort(10)) != -1 && word2 == -1)
                                setSlotAttr(11, 6, word3);
                            else
                                setSlotAttr(11, 6, 5891);
                        } else
                        if(actors[currentLayer2][selectedIndex].getShort(5) == 14)
                        {
                            short word4;
                            // The slot attribute is saved only once, so a later restore brings
                            // back the value from before the first override.
                            if((word4 = actors[currentLayer2][selectedIndex].getShort(10)) != -1 && savedSlotAttr == -1)
                            {
                                int l2;
                                if((l2 = getSlotAttr(11, 6)) != word4)
                                    savedSlotAttr = l2;
                                setSlotAttr(11, 6, word4);
                            }
                        } else
                        if(savedSlotAttr != -1)
                        {
                            setSlotAttr(11, 6, savedSlotAttr);
                            savedSlotAttr = -1;
                        } else
                        if(cursorState != 2115)
                        {
                            setSlotAttr(11, 6, 5891);
                            savedSlotAttr = -1;
                        }
                        applyLayerMode(6);
                        if(currentLayer == 1)
                        {
                            if(!flag5)
                            {
                                if(selectedIndex <= 0)
                                    resetTargets();
                                refreshTargets();
                            }
                            setSlotAttr(12, 4, word2);
                            setSlotType(12, 4, 1);
                            if(activeSlot != word2)
                                activeSlot = word2;
                        }
                    }
                    if(targetType == 3 && !dragging && !locked && active)
                    {
                        enqueueOp(3);
                        pendingItem = actors[currentLayer2][selectedIndex].getShort(7);
                    }
                    if(targetType != 3 || !dragging && !active)
                        useItem(actors[currentLayer2][selectedIndex].getShort(7));
                    if(flag5)
                        selectedIndex = i1;
                }
            } else
            {
                labelText = null;
                if(i1 != -1 && (targetType == 0 || targetType == 14 || targetType == 9 || targetType == 10 || targetType == 11))
                    applyLayerMode(5);
                if(!isIdle())
                {
                    setSlotAttr(12, 4, -1);
                    setSlotType(12, 4, 0);
                    if(activeSlot != -1)
                        activeSlot = -1;
                }
            }
        }
    }

    private static int getSelectedItemId()
    {
        short word0 = -1;
        if(selectedIndex != -1)
        {
            int i = selectedIndex;
            short word1;
            if((word1 = actors[currentLayer2][i].getShort(8)) != -1)
            {
                short slotIdx;
                int j = (slotIdx = actors[currentLayer2][i].getShort(6)) * 6;
                int k = entryTable[j + 4];
                word0 = (short)k;
            }
        }
        return word0;
    }

    private static int exchangeRecordValue(int recordIndex, int newVal)
    {
        int i1 = recordIndex * 12;
        int j1 = blockedTiles[i1 + 0];
        blockedTiles[i1 + 0] = (short)newVal;
        int int2 = packCondition(1, newVal, recordIndex);
        applyCondition(pairTable, int2, -1);
        return j1;
    }

    private static boolean checkHitEffect(int i1, int j1, int k1)
    {
        boolean flag = false;
        boolean flag2;

        // A hit counts only when the low bytes differ and the new low byte is not 16.
        flag2 = (0xFF & j1) != (0xFF & k1) && (0xFF & j1) != 16;

        short word0 = getRecordLabel(i1);
        // Records 67 to 69 and 4 to 65 take separate message rules; other records show nothing.
        if(i1 > 66 && i1 < 70)
        {
            if(flag2 && (0xFF & k1 & 4) == 4 && !scriptRunning)
            {
                showMessage(10246, word0, 134, 19);
                flag = true;
            }
        }
        else if(i1 > 3 && i1 < 66)
        {
            if(!flag2)
                return flag;
            // Bit 4 takes precedence over bits 8 and 32.
            if((0xFF & k1 & 4) == 4)
            {
                int l1 = blockedTiles[i1 * 12 + 1] >> 8;
                short word1 = cellDefs[l1][11];
                if(!scriptRunning)
                {
                    showMessage(10242, word0, 140, word1);
                    flag = true;
                }
                if(autoMode && !busyFlag && !autoSave && currentLayer != 5)
                {
                    drawSpriteAt(frameSprites[6], 0, 4, 13, 9, 0, 1, false, false, -1, -1, 0, 0);
                    writeTileHeader(currentLayer);
                }
                return flag;
            }
            if((0xFF & k1 & 8) == 8 && !scriptRunning)
            {
                showMessage(10249, word0, 134, 6);
                flag = true;
            } else
            if((0xFF & k1 & 32) == 32 && !scriptRunning)
            {
                showMessage(10240, word0, 134, 6);
                flag = true;
            }
        }
        return flag;
    }
    
    public static void useItem(int itemId)
    {
    	if(itemId == -1)
        	return;
    	// With scripts running and none owned, the item's script is claimed unless it is already
    	// active; a second use of the owned script stops it.
    	if(hasActiveScripts() && activeScript == -1)
    	{
    		if(!isScriptActive(indexOfScriptId(itemId)))
    		{
    			activeScript = indexOfScriptId(itemId);
    		}
    	} else if(activeScript != -1 && activeScript==indexOfScriptId(itemId))
    	{
    		stopScript(activeScript);
    		activeScript = -1;
    	} else
    	{
    		stopScript(indexOfScriptId(itemId));
    	}
    }

    private static void startTimer(int duration, int width)
    {
        timerWidth = width;
        // Each step of settings[16] takes ten percent off the duration; a 2000 ms timer with
        // settings[16] at 1 becomes 1800 ms.
        timerDuration = duration - (duration * settings[16] * 10) / 100;
        elapsedTicks = 0L;
        applyTimerProgress(0);
    }

    private static void resetTimer()
    {
        elapsedTicks = 0L;
        dirtyFlags2[6] |= 1;
    }

    private static boolean updateTimer()
    {
        elapsedTicks += frameTime;
        int i1;
        // Progress is elapsedTicks over timerDuration in 8-bit fixed point, so 256 means the
        // duration has fully elapsed; for example 500 of 1000 ms gives 128.
        if((i1 = (int)(((elapsedTicks << 8 << 16) / (timerDuration << 8)) >> 8)) >= 256)
            return false;
        // The bar is passed the remaining share, so it shrinks from 256 toward 0 as time runs out.
        applyTimerProgress(256 - i1);
        return true;
    }

    // pct is a fixed-point fraction of 256
    private static void applyTimerProgress(int pct)
    {
        loadSlotRect(6, 1);
        // timerWidth is scaled up by 256 and multiplied by the fraction, then shifted back twice;
        // a width of 100 at pct 128 gives 50.
        centerX = (int)((long)(timerWidth << 8) * pct >> 8) >> 8;
        dirtyFlags2[6] |= 1;
        setSlotRect(6, 1, buttonRect[0], buttonRect[1], centerX, buttonRect[3]);
    }
    
    private static void updateHud(boolean flag, int int1)
    {
        if(currentSlot > -1 && int1 != -1)
            exchangeRecordValue(currentSlot + 4, int1);
        if(flag)
            enqueueOp(276);
    }

    
}
