import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// ====================================================================
//  GameCanvas - основной класс обработки холста
// ====================================================================
public final class GameCanvas extends Canvas implements Runnable
{
    public static GameCanvas instance;
    public static int frameCounter = 0;
    public static int sceneIndex;
    public static int[] sceneOffsets;
    public static byte[] sceneData;
    public static int dataPos;
    public static byte[][][] chunkSizes;
    public static int exitFunction;
    public static int paintCount;
    public static int updateCount;
    public static int lastTick;
    public static int tickDelta;
    public static int copyBufferSize = 0;
    public static boolean[] flags = new boolean[16];
    public static Graphics bufferGraphics;
    public static int screenWidth;
    public static Sprite[] windows;
    public static int[][] windowData;
    public static int windowIndex;
    public static int frameDelay;
    public static int tickCounter;
    public static Graphics screenGraphics;
    public static int scrollOffset;
    public static boolean pauseRequested;
    public static boolean hasHint;
    public static int heldKeys;
    public static int keyValue;
    public static long lastFrameTime;
    public static short overlaySprite = -1;
    public static short[] spriteIndex;
    public static byte cacheSlot;
    public static short[] cellTypes;
    public static int bonusTime;
    public static int bonusScore;
    public static byte moveIndex;
    public static int cameraX;
    public static int cameraY;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int previousIndex;
    public static byte[][] textTable;
    public static int transitionFlags;
    public static Sprite[] frameSprites;
    public static Sprite[] tileSheets;
    public static int keyState;
    public static short[] playerStats;
    public static short[] itemFlags;
    public static short[][] itemCosts;
    public static short enemyX;
    public static short enemyY;
    public static short[][] windowTiles;
    public static int[] windowTypes;
    public static int dialogX;
    public static int[] dirtyFlags;
    public static int dialogY;
    public static int[] choiceValues;
    public static byte choiceIndex;
    public static int selectedIndex;
    public static int gameState;
    public static int pendingState;
    public static int previousGameState;
    public static int roundCount;
    public static int bonusCount;
    public static int startX;
    public static int startY;
    public static short[][] progressTable;
    public static short[][] effectTable;
    public static Cell[][] cellGrid;
    public static Cell[][] actors;
    public static byte actorIndex = 0;
    public static short optionFlags;
    public static int cursorX;
    public static int cursorY;
    public static boolean boardReady;
    public static boolean resetPending;
    public static int endTimer;
    public static byte gridRows;
    public static byte gridColumns;
    public static int firstPicked;
    public static byte mistakeCount;
    public static byte cardsLeft;
    public static int[] matchedTypes;
    public static byte matchStreak;
    public static byte mismatchStreak;
    public static boolean compactLayout;






    // ====================================================================
    //  РАЗМЕР ПОЛЯ ДЛЯ ИГРЫ В ПАРЫ
    // ====================================================================
    private static void setupBoardSize(int progress) {
        // Progress is capped at 28 and turned into a percentage; above 50 percent the board grows
        // by one row or one column depending on playerStats[16].
        int count = clampValue(progress, 0, 28);
        int percent = count * 100 / 28;
        switch (playerStats[16]) {
            case 0:
                gridColumns = 4;
                gridRows = 3;
                break;
            case 1:
                gridColumns = 4;
                gridRows = (byte) (3 + (percent > 50 ? 1 : 0));
                break;
            case 2:
                gridColumns = (byte) (4 + (percent > 50 ? 1 : 0));
                gridRows = 4;
                break;
            default:
                break;
        }
        gridColumns = (byte) clampValue(gridColumns, 3, 6);
        gridRows = (byte) clampValue(gridRows, 3, 4);
        // число карт должно быть чётным
        if ((byte) (gridColumns * gridRows) % 2 == 1) {
            // Adding a column to an odd product always makes it even here, because an odd product
            // means both dimensions are odd; 3x3 becomes 4x3. Columns never exceed 6 here, since
            // an odd column count is at most 5.
            gridColumns = (byte) clampValue(++gridColumns, 3, 6);
        }
        // The timer allows 8000 per pair: a 4x3 board has 6 pairs, giving 48000.
        startTimer((gridColumns * gridRows >> 1) * 8000, 132);
        boardReady = false;
    }

    private static void dealCards() {
        // At most six card types are used, fewer when the board has fewer than six pairs; a 4x3
        // board has 6 pairs and gets 6 types.
        byte typeCount = (byte) clampValue(6, 0, gridColumns * gridRows >> 1);
        Random random = new Random(System.currentTimeMillis());
        // Cards sit on a 27-pixel column pitch; the board is centered horizontally in the view.
        short left = (short) (viewWidth - (gridColumns * 27 - 5) >> 1);
        // Rows use a 25-pixel pitch; the board is centered vertically, then raised 5 pixels.
        short top = (short) ((viewHeight - (gridRows * 25 - 18) >> 1) - 5);
        // [тип карты][оставшееся количество]
        byte[][] pool = new byte[typeCount][2];
        for (int i = 0; i < gridColumns * gridRows >> 1; i++) {
            // Pairs are spread round-robin over the types starting at frameCounter, so each type
            // gets an even count and every type is used at least once when pairs >= types. With 8
            // pairs and 6 types, two types get four cards and four get two.
            byte type = (byte) ((frameCounter + i) % typeCount);
            pool[type][0] = type;
            pool[type][1] += 2;
        }
        int length = cellGrid[actorIndex].length;
        short row = 0;
        short column = 0;
        // Dealing stops at the first cell whose id is 73 or more; cells beyond the board size up
        // to that point are hidden instead of placed.
        for (int i = 0; i < length && cellGrid[actorIndex][i].id < 73; i++) {
            if (i < gridColumns * gridRows) {
                short x = (short) (left + 27 * column);
                short y = (short) (top + 25 * row);
                // nextInt() % typeCount can be negative, so the sign is dropped below to get a
                // slot in 0..typeCount-1.
                int roll = random.nextInt() % typeCount;
                int slot = roll < 0 ? -roll : roll;
                cellGrid[actorIndex][i].setParam(3, pool[slot][0]);
                pool[slot][1]--;
                // When a type runs out, the last live entry is moved into its slot and typeCount
                // shrinks, so every slot under typeCount still has cards left and the draw never
                // lands on an empty slot.
                if (pool[slot][1] == 0) {
                    pool[slot][0] = pool[--typeCount][0];
                    pool[slot][1] = pool[typeCount][1];
                }
                actors[actorIndex][i].setAttribute(2, x);
                actors[actorIndex][i].setAttribute(3, y);
                cellGrid[actorIndex][i].setAttribute(2, x);
                cellGrid[actorIndex][i].setAttribute(3, y);
                cellGrid[actorIndex][i].setAttribute(5, 3);
                cellGrid[actorIndex][i].setParam(5, 2);
                cellGrid[actorIndex][i].update();
                setCellValue(actors[actorIndex][i].id, 6, actors[actorIndex][i].getAttribute(1));
                setCellAttribute(cellGrid[actorIndex][i].id, 6, cellGrid[actorIndex][i].getAttribute(1));
                if (++column >= gridColumns) {
                    column = 0;
                    row++;
                }
            } else {
                setCellValue(actors[actorIndex][i].id, 4, actors[actorIndex][i].getAttribute(1));
                setCellAttribute(cellGrid[actorIndex][i].id, 0, cellGrid[actorIndex][i].getAttribute(1));
            }
        }
        firstPicked = -1;
        cardsLeft = (byte) (gridColumns * gridRows);
        matchStreak = 0;
        mismatchStreak = 0;
        // One entry per pair, filled in the order pairs are found; -1 marks a pair not found yet.
        matchedTypes = new int[cardsLeft >> 1];
        for (int i = 0; i < matchedTypes.length; i++) {
            matchedTypes[i] = -1;
        }
        setBoardMode(0);
        boardReady = true;
    }


    private static void flipSelectedCard() {
        int index = selectedIndex;
        if (index == -1) {
            return;
        }
        Cell card = cellGrid[actorIndex][index];
        // Only a card in state 3 (face down, in play) can be flipped, so tapping a face-up or
        // matched card does nothing.
        if (card.getAttribute(5) == 3) {
            card.setAttribute(5, 1);
            card.setParam(5, 8);
            card.update();
            checkPair(index);
        }
    }

    private static void checkPair(int picked) {
        short type = cellGrid[actorIndex][picked].getParam(3);
        // The first pick of a pair is only remembered; the comparison happens on the second pick.
        if (firstPicked == -1) {
            firstPicked = picked;
            return;
        }
        short firstType = cellGrid[actorIndex][firstPicked].getParam(3);
        showMatchResult(firstType == type);
        if (firstType == type) {
            // Cards already removed divided by two gives the number of pairs found so far, which
            // is the next free index in matchedTypes; the first match on a 4x3 board writes index
            // 0.
            int pairIndex = gridColumns * gridRows - cardsLeft >> 1;
            matchedTypes[pairIndex] = type;
            matchStreak++;
            mismatchStreak = 0;
            markPair(picked, firstPicked, true);
            cardsLeft -= 2;
            // When the last pair is found the game moves to state 6, remembering the state it came
            // from.
            if (cardsLeft <= 0) {
                previousGameState = gameState;
                gameState = 6;
                showMessage(6916, -1, 134, -1);
                setInputLock(false, 520);
                moveCursorTo((short) cursorX, (short) cursorY);
                endTimer = 5;
            }
        } else {
            mismatchStreak++;
            matchStreak = 0;
            markPair(picked, firstPicked, false);
            mistakeCount++;
        }
        firstPicked = -1;
    }

    private static void markPair(int first, int second, boolean matched) {
        int state;
        int delay;
        // Matched cards go to state 2 after a short delay; mismatched cards go back to state 0
        // after twice as long, giving the player time to see them.
        if (matched) {
            state = 2;
            delay = 4;
        } else {
            state = 0;
            delay = 8;
        }
        cellGrid[actorIndex][first].setAttribute(5, state);
        cellGrid[actorIndex][first].setParam(5, delay);
        cellGrid[actorIndex][first].update();
        cellGrid[actorIndex][second].setAttribute(5, state);
        cellGrid[actorIndex][second].setParam(5, delay);
        cellGrid[actorIndex][second].update();
    }

    private static void startMemoryGame() {
        clearBoard();
        // Counts non-zero progress entries from index 7 up to length/2-7, going by the first value
        // of each pair in progressTable[1]; the count sets the board size.
        int last = progressTable[1].length / 2 - 7;
        int completed = 0;
        for (int i = last; i >= 7; i--) {
            if ((progressTable[1][i * 2 + 0] & 0xff) != 0) {
                completed++;
            }
        }
        setupBoardSize(completed);
        dealCards();
        if (isSlotUsed(8, 2)) {
            freeResource(5);
            freeResource(6);
        }
        previousGameState = gameState;
        gameState = 4;
        resetPending = false;
    }
}
