import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
    public static int frameDelta = 0;
    public static int levelIndex;
    public static int[] levelOffsets;
    public static byte[] levelData;
    public static int dataPos;
    public static Sprite[] layers = new Sprite[2];
    public static int screenMode;
    public static int menuState;
    public static boolean paused = false;
    public static Graphics graphics;
    public static int redrawFlags;
    public static Sprite[] spriteSet;
    public static int[] valueTable;
    public static int selection;
    public static int timer;
    public static int updateMask;
    public static boolean optionEnabled;
    public static boolean needsRepaint;
    public static long lastTime;
    public static short[] tileValues;
    public static short[] itemIds2;
    public static int selectedItem;
    public static int stackTop;
    public static int cursorIndex;
    public static int focusIndex;
    public static int groupIndex;
    public static int hoverIndex;
    public static int layerCount;
    public static byte stateCode;
    public static boolean autoSave;
    public static int savedCameraY;
    public static int cameraX;
    public static int clipAf;
    public static int clipAg;
    public static int animStep;
    public static int rowIndex;
    public static int animFrame;
    public static int animDelay;
    public static int animTimer;
    public static byte[][] textChunks;
    public static int[] buttonRect;
    public static int[][] levelInts;
    public static int offsetX;
    public static int offsetY;
    public static Sprite[] effectSprites;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static short[] hintRow;
    public static short[] hintCol;
    public static short[] scoreValues;
    public static short[][] itemCosts;
    public static byte cursorCol;
    public static int markerX;
    public static int markerY;
    public static int[] dirtyFlags;
    public static int targetX;
    public static int targetY;
    public static int selectedAttr18;
    public static String message;
    public static int bhCount;
    public static int curCol;
    public static int curRow;
    public static int cameraX3;
    public static int cameraY4;
    public static int bxMask;
    public static short[] blockedTiles;
    public static short[][] cellDefs;
    public static short[] entityRecords;
    public static short[] entryTable;
    public static Cell[][] actorsA;
    public static Cell[] cells;
    public static byte actorSet = 0;
    public static short flagBits;
    public static byte[][] levelTable;

	/**
	 * 检测是否满足过关条件
	 */
	private static void checkWinCondition()
	{
		if((rowIndex!=1)){return;}
		short mask;
		for (int i = 0; i < entityRecords.length/8; i++) 
		{																				 
			if(i==6||i==5){continue;}
			int indexC=i*8;
			if(((mask=entityRecords[indexC+7])==-1)||(entityRecords[indexC+0]<=0)){continue;}
			Cell unit;
			short index=-1;
			if((unit=Cell.findCell(mask))!=null)
			{
				index=(short) Cell.toTileType(unit.getField(1));
			}
			if((index==-1)||(index != selectedAttr18)||(!isAtTarget()))
			{
				continue;
			}
			writeTileHeader(i);
			resetLevel();
			hideSlot(12, 13);
			hideSlot(12, 14);									
			dirtyFlags[12] |= 0x1;
			return;
		}
		showSlot(12, 13);
		showSlot(12, 14);
		setSlotAttr(12, 14, -1);
		dirtyFlags[12] |= 0x1;
	}













    private static void countEvent()
    {
        hintRow[15]++;
    }

    private static void recordShot(boolean isBullet)
    {
        if(isBullet)
        {
            hintRow[0]++;
        }
        hintRow[1]++;
    }

    private static void setRange(short rangeMin, short rangeMax)
    {
        hintRow[2] = rangeMin;
        hintRow[3] = rangeMax;
    }

    private static void clearRange()
    {
        hintRow[0] = 0;
        hintRow[1] = 0;
        hintRow[2] = 0;
        hintRow[3] = 0;
    }

    private static void finishRound(boolean isWiinning)
    {
        int score = 0;
        if(isWiinning)
        {
            // Average of two percentages, e.g. 8/10 and 3/4 gives (80+75)/2 = 77. hintRow[1] and
            // hintRow[3] must be non-zero, or this divides by zero.
            score = ((100 * hintRow[0] / hintRow[1] + 100 * hintRow[2] / hintRow[3]) / 2);
            hintRow[6] += score;
            hintRow[7]++;
        } else
        {
            hintRow[8]++;
        }
        hintRow[0] = 0;
        hintRow[1] = 0;
        hintRow[2] = 0;
        hintRow[3] = 0;
    }

    private static void countOutcome(boolean success)
    {
        if(success)
        {
            hintRow[9]++;
        } else
        {
            hintRow[10]++;
        }
    }

    private static boolean addRankEntry()
    {
        // At most 10 rank entries. Each shows the score divided by the remaining count, e.g.
        // 900/(10-1)=100 on the second call.
        if(bhCount / 1 < 10)
        {
            int i = clampInt(findLastBit() - 1, 0, 3);
            setSlotAttr(22, 16, scoreValues[i] / (10 - bhCount / 1));
            bhCount++;
            return true;
        }
        return false;
    }

    /**
     * 更新分数
     */
    private static void updateScoreTable()
    {
        int hitRate = 0;
        int avgCount = 0;
        if((hintRow[12] + hintRow[15]) > 0)
        {
            // Events in hintRow[15] count as half a miss. Example: 8 hits, 10 attempts and 4
            // events give 800000/(1000+200)=666, clamped to 100.
            hitRate = hitRate + clampInt(100 * hintRow[11] * 100 / ((100 * hintRow[12]) + ((100 * hintRow[15] * 50) / 100)), 0, 100);
            avgCount++;
        }
        if(hintRow[14] > 0)
        {
            hitRate += clampInt(hintRow[13] * 100 / hintRow[14], 0, 100);
            avgCount++;
        }
        // With no attempts the fire rate counts as a full 100.
        int fireRate = hintRow[5] == 0 ? 100 : clampInt(hintRow[5] > 0 ? 100 * hintRow[4] / hintRow[5] : 0, 0, 100);
        int avgRate = avgCount > 0 ? hitRate / avgCount : 0;
        int avgScore = (fireRate + avgRate) / 2;
        int mult = 0;
        // Difficulty 0, 1 and 2 scale the score by 25%, 50% and 100%. Any other value gives mult 0
        // and a score of 0.
        switch(hintRow[16])
        {
            case 0:
                mult = 25;
                break;
            case 1:
                mult = 50;
                break;
            case 2:
                mult = 100;
                break;
        }
        // The weights sum to 85, so the maximum is 8500 at mult 100. This is compared against the
        // 3500 and 6000 thresholds, which are scaled by the same mult.
        int finalScore = (((fireRate * 25) + (avgScore * 30) + (avgRate * 30)) * mult) / 100;
        int[] BM = new int[]{3500, 3500, 3500, 3500};
        int[] GM = new int[]{6000, 6000, 6000, 6000};
        int priorIndex = clampInt(findLastBit() - 1, 0, 3);
        scoreValues[priorIndex] = (short)finalScore;
        // itemCosts keeps the best score per difficulty and stage, so a higher score overwrites
        // and a lower one does not.
        if(itemCosts[hintRow[16]][priorIndex] < finalScore)
        {
            itemCosts[hintRow[16]][priorIndex] = (short)finalScore;
        }
        resetCounters();
        int titleIndex = 6164;
        if(finalScore >= (((GM[priorIndex] * mult) / 100)))
        {
            titleIndex = priorIndex == 3 ? 6162 : 6154;
        } else
        if(finalScore >= (((BM[priorIndex] * mult) / 100)))
        {
            titleIndex = priorIndex == 3 ? 6163 : 6155;
        } else
        {
            titleIndex = priorIndex == 3 ? 6164 : 6156;
        }
        setSlotAttr(20, 7, titleIndex);
        setSlotAttr(22, 10, ((fireRate + 5) / 10));
        setSlotAttr(22, 12, ((avgScore + 5) / 10));
        setSlotAttr(22, 14, ((avgRate + 5) / 10));
        selectLayer(layers[0], 20);
        int w0 = 0;
        int w1 = 0;
        w1 = layers[0].measureText(getTileChunk(5377), -1, -1, false, false);
        selectLayer(layers[0], 4);
        w0 = layers[0].measureText(getTileChunk(5893), -1, -1, false, false);
        // Centres the two labels plus a 6-pixel gap on x=88, half of a 176-pixel screen width.
        int startX = 88 - (((w1 + w0) + 6) >> 1);
        loadSlotRect(20, 4);
        setSlotRect(20, 4, startX, buttonRect[1], buttonRect[2], buttonRect[3]);
        startX = startX + (w1 + 6);
        loadSlotRect(20, 5);
        setSlotRect(20, 5, startX, buttonRect[1], buttonRect[2], buttonRect[3]);
        enterScene(20, 148, false);
    }

    private static void drawHighScores()
    {
        bhCount = 0;
        int w0 = 0;
        int w1 = 0;
        w0 = layers[0].measureText(getTileChunk(6149),-1,-1,false,false);
        w1 = layers[0].measureText(getTileChunk(6150 + hintRow[16]),-1,-1,false,false);
        int w2 = w0 + w1 + 3;
        loadSlotRect(22,4);
        // Label pair of width w2 centred on 176. The left slot's right edge and the right slot's
        // start are derived from the same centre.
        buttonRect[2] = (176 - w2 >> 1) + w0;
        setSlotRect(22,4,buttonRect[0],buttonRect[1],buttonRect[2],buttonRect[3]);
        loadSlotRect(22,5);
        buttonRect[0] = (176 + w2 >> 1) - w1;
        buttonRect[2] = 176 - buttonRect[0];		
        setSlotRect(22,5,buttonRect[0],buttonRect[1],buttonRect[2],buttonRect[3]);	
        setSlotAttr(22,5,6150 + hintRow[16]);
        enterScene(22, 148, false);
    }




    // 每个值打包为两个 16 位：高位 << 16 + 低位
    private static void saveSlot(int index)
    {
        // Each int packs two 16-bit values, high then low, e.g. col 3 and row 5 give 0x00030005.
        // -1 marks an empty slot. A legitimate 0xffff/0xffff pair would therefore read as empty.
        levelInts[index][0] = ((curCol & 0xffff) << 16) + (curRow & 0xffff);
        levelInts[index][1] = ((clipAf & 0xffff) << 16) + (clipAg & 0xffff);
        levelInts[index][2] = ((cameraX3 & 0xffff) << 16) + (cameraY4 & 0xffff);
        levelInts[index][4] = bxMask;
        levelInts[index][3] = ((savedCameraY & 0xffff) << 16) + (cameraX & 0xffff);
    }

    private static void restoreSlot(int index)
    {
        int i;
        if((i = levelInts[index][0]) != -1)
        {
            // The mask and shift give a signed high half, since >> is arithmetic. Values are meant
            // to be non-negative and below 0x8000.
            beginMoveSafe((i & 0xffff0000) >> 16, i & 0xffff);
        }
        if((i = levelInts[index][1]) != -1)
        {
            clipAf = (i & 0xffff0000) >> 16;
            clipAg = i & 0xffff;
        }
        if((i = levelInts[index][2]) != -1)
        {
            computeTarget((i & 0xffff0000) >> 16, i & 0xffff);
        }
        // The bxMask slot is restored only when autoSave is on.
        if(autoSave && ((i = levelInts[index][4]) != -1))
        {
            bxMask = i;
        }
        // The camera is restored last, after the move and target have been applied.
        if((i = levelInts[index][3]) != -1)
        {
            updateCamera((i & 0xffff0000) >> 16, i & 0xffff);
        }
    }









    private static void pushValue(int val)
    {
        // stackTop always follows selectedItem, so peekValue returns the last pushed value. It
        // fails on an empty stack.
        itemIds2[selectedItem++] = (short)val;
        stackTop = selectedItem;
    }

    private static short peekValue()
    {
        return itemIds2[stackTop - 1];
    }
}
