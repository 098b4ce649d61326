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
    public static Sprite[] iconSprites;
    public static short[] labelData;
    public static int level;
    public static int points;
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
    public static boolean transitionDone;
    public static int elapsedTime;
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
    public static Cell[][] actorsA;
    public static Cell[][] cellGrid;
    public static Cell[][] actors;
    public static Cell[] entityList;
    public static int mode;
    public static boolean locked;
    public static int pendingItem;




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
    




    

    
}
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
