import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    public static boolean running = true;
    public static Image offscreenImage;
    public static int[] pixelBuf1;
    public static int dataPos;
    public static byte[][][] mapLayers2;
    public static int[] loadSize;
    public static Sprite[] panels = new Sprite[2];
    public static int scrollX;
    public static int scrollY;
    public static int viewWidth2;
    public static int clipX;
    public static int savedClipY;
    public static int cameraZ;
    public static int selectedItem;
    public static String[] labelTexts= new String[16];
    public static byte[] keyBuffer= new byte[16];
    public static byte[][] labelData= new byte[16][];
    public static String[] messages= new String[16];
    public static Graphics screenGraphics2;
    public static int[] workInts;
    public static int bgX;
    public static int cameraX5;
    public static int cameraY6;
    public static Graphics overlayGraphics;
    public static int currentLevel;
    public static boolean inputHeld;
    public static boolean autoMode;
    public static int tickCount;
    public static int advanceFrame;
    public static int hudY;
    public static int hudW;
    public static int cursorOffsetX;
    public static int cursorOffsetY;
    public static int levelHeight;
    public static byte[] bitBuffer;
    public static int menuCount;
    public static int optionCount;
    public static int optionIndex;
    public static int hidePanelA;
    public static short[] slotTypes;
    public static short[] slotSubtypes;
    public static int baseX;
    public static int cameraY2;
    public static int cameraX2;
    public static int cameraY3;
    public static int viewX;
    public static int boundsTop;
    public static int viewWidth;
    public static int viewHeight;
    public static int anchorX;
    public static int clipTop;
    public static int offsetX;
    public static int offsetY;
    public static int animFrame;
    public static int nextAnimFrame;
    public static int animCounter;
    public static int animPhase;
    public static int difficulty = 1;
    public static int currentLayer;
    public static short[] buttonStates;
    public static int layerMask;
    public static int charIndex;
    public static int charOffset;
    public static Sprite[] buttons;
    public static boolean gameOver;
    public static boolean hasKeyB;
    public static short buttonSlotA;
    public static short buttonSlotB;
    public static short selectedX;
    public static short selectedY;
    public static short enemyVelX;
    public static short enemyVelY;
    public static short bulletX;
    public static short bulletY;
    public static int[] dirtyFlags;
    public static int pendingAction;
    public static int selectedIndex;
    public static int layerIndex;
    public static int screenId;
    public static short[] moveCommands;
    public static short[][] itemTables;
    public static short[][] tileTables;
    public static short[] entryTable;
    public static short[][] uniqueIndex;
    public static Cell[][] actorsD;
    public static Cell[][] actorsE;
    public static Cell[][] objectSlots;
    public static Cell[][] sprites6;
    public static Cell[][] sprites7;
    public static Cell[] entityList;
    public static byte actorIndex = 0;
    public static int uniqueCount;
    public static int cellCounter;
    public static int activeSlot = -1;
    public static int[] lineOffsets = new int[200];

    private static void updateAnimPhase()
    {
        // Once the counter passes animPhase the animation is stopped before this tick's frame is
        // worked out.
        if (animCounter > animPhase) {
            stopAnimation();
        }

        if (animCounter >= 0) {
            // Maps the counter onto frames at 12/32 per tick; at counter 8 the step is 96 / 32 =
            // 3.
            int step = (animCounter * 12) / 32;
            // Frames run over difficulty + 1 values here but the next frame wraps at difficulty;
            // difficulty 0 makes the second modulo divide by zero.
            animFrame = step % (difficulty + 1);
            nextAnimFrame = (step + 1) % difficulty;
            animCounter++;
        }
    }

    private static void redrawFrame()
    {
        overlayGraphics = screenGraphics2;
        renderScene();
        renderHud(false);
    }

    private static void drawFramed(int mask)
    {
        overlayGraphics = screenGraphics2;
        // The saved clip top is passed as a negative draw offset, and the clip is restored with it
        // afterwards.
        int savedClipTop = clipTop;
        setClipRegion(viewX, 0, viewWidth, viewHeight);
        int layerFlags;
        int layer;
        boolean includeOverlay;
        // A mask of -1 draws the current layerMask without the overlay; any other mask draws with
        // the overlay.
        if (mask == -1) {
            layerFlags = layerMask;
            layer = layerIndex;
            includeOverlay = false;
        } else {
            layerFlags = mask;
            layer = layerIndex;
            includeOverlay = true;
        }

        drawLayer(layerFlags, layer, includeOverlay, -savedClipTop);
        setClipRegion(viewX, savedClipTop, viewWidth, viewHeight);
    }


    private static Image cropImage(int x, int y, int w, int h, Image src)
    {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.drawRegion(src, x, y, w, h, 0, 0, 0, 0);
        return image;
    }

    private static int[] scaleIntArray(int[] src, int srcW, int srcH, int dstW, int dstH)
    {
        int[] result = new int[dstW * dstH];

        for (int row = 0; row < dstH; ++row) {
            // Nearest-neighbour sampling; scaling 4 pixels to 2 takes source columns 0 and 2.
            int srcRow = (row * srcH) / dstH;
            for (int col = 0; col < dstW; ++col) {
                result[dstW * row + col] = src[srcW * srcRow + (col * srcW) / dstW];
            }
        }

        return result;
    }

    private static Image scaleImage(Image src, int srcW, int srcH, int dstW, int dstH)
    {
        // When the size is unchanged the same image is returned, not a copy.
        if ((srcW == dstW) && (srcH == dstH)) {
            return src;
        } else {
            int[] pixels = new int[srcW * srcH];
            src.getRGB(pixels, 0, srcW, 0, 0, srcW, srcH);
            int[] scaled = scaleIntArray(pixels, srcW, srcH, dstW, dstH);
            // The scaled pixels keep their alpha.
            return Image.createRGBImage(scaled, dstW, dstH, true);
        }
    }

    private static int getViewLeft()
    {
        return (baseX + offsetX - (viewWidth >> 1));
    }

    private static int getViewTop()
    {
        return (cameraY2 + offsetY - (viewHeight >> 1));
    }

    private static void resetBounds()
    {
        buttonStates[0] = 0;
        buttonStates[1] = 24;
        buttonStates[2] = 176;
        buttonStates[3] = 144;
    }

    private static void setViewport(int x, int y, int w, int h)
    {
        buttonStates[0] = (short)x;
        buttonStates[1] = (short)y;
        buttonStates[2] = (short)w;
        buttonStates[3] = (short)h;
    }

    private static void drawLayerAt(int animDelta)
    {
        drawLayer(layerMask, layerIndex, true, animDelta);
    }

    private static void drawLayer(int mask, int layer, boolean includeOverlay, int animDelta)
    {
        for (int i = 0; i < actorsA[actorIndex].length; ++i) {
            Cell o = actorsA[actorIndex][i];
            // A mask of -1 draws every cell; otherwise flag group 4 must share a bit with the
            // mask.
            if (o != null && (mask == -1 || (o.getFlags(4) & mask) != 0)) {
                boolean tile;
                switch (o.type) {
                    case 1:
                    case 2:
                        if (layer != 0) {
                            tile = (o.getValue(5) == layer);
                        } else {
                            // On layer 0, cells of type 1 and 2 that sit on layer 14 are drawn
                            // too.
                            tile = ((o.getValue(5) == layer) || (o.getValue(5) == 14));
                        }
                        break;
                    case 3:
                        tile = (o.getValue(4) == layer);
                        break;
                    case 4:
                        // Type 4 cells only draw on layer 0 when the overlay is wanted.
                        tile = (layer == 0 && includeOverlay);
                        break;
                    default:
                        tile = true;
                        break;
                }

                if (tile) {
                    o.draw(overlayGraphics, animDelta);
                }
            }
        }

    }

    private static void writeTileHeader(int index)
    {
        int pendingCount = 0;
        int total = itemTables[index].length;

        for (int i = 0; i < total; ++i) {
            // Items whose word has bit 0 clear count as pending.
            if ((readItemWord(itemTables[index][i]) & 1) != 1) {
                ++pendingCount;
            }
        }

        setSlotAttr(12, 6, pendingCount);
        setSlotAttr(12, 8, total);
        if (pendingCount > 0) {
            setSlotAttr(12, 5, 11);
        }

        // On layers 5 and 6 slots 5 to 8 of group 12 are hidden.
        if (currentLayer != 5 && currentLayer != 6) {
            for (int slot = 5; slot <= 8; ++slot) {
                showSlot(12, slot);
            }
        } else {
            for (int slot = 5; slot <= 8; ++slot) {
                hideSlot(12, slot);
            }
        }

    }


    private static void updateTileCounts()
    {
        // The result plus one picks a table from 0 to 4; higher values are capped at 4.
        int table = findLastBit() + 1;
        if (table > 4) {
            table = 4;
        }

        int secondCount = 0;
        int firstCount = 0;
        int total = tileTables[table].length;

        int i;
        for (i = 0; i < total; ++i) {
            // Tiles with value 1 count as first and value 2 as second; the total shown is both
            // together.
            if (getTileValue(tileTables[table][i]) == 1) {
                ++firstCount;
            } else if (getTileValue(tileTables[table][i]) == 2) {
                ++secondCount;
            }
        }

        setSlotAttr(12, 10, secondCount);
        setSlotAttr(12, 12, (firstCount + secondCount));
        if (secondCount > 0) {
            setSlotAttr(12, 9, 15);
        }

        for (i = 9; i <= 12; ++i) {
            showSlot(12, i);
        }

    }

    private static void updateActions()
    {
        if (!inputHeld) {
            return;
        }

        if (selectedIndex != -1) {
            setupButtons(7);
            int index = selectedIndex;
            short entry = actors[actorIndex][index].getValue(6);
            // Each entry takes six shorts, and bit 0 of its first short picks the cursor path over
            // using the item.
            if ((entry != -1) && (((entryTable[6 * entry + 0]) & 1) == 1)) {
                setSlotAttr(12, 4, actors[actorIndex][index].getValue(10));
                setSlotType(12, 4, 0);
                if (activeSlot != actors[actorIndex][index].getValue(10)) {
                    activeSlot = actors[actorIndex][index].getValue(10);
                }

                charIndex = 0;
                charOffset = 0;
                resetSlot(13);
                return;
            }

            useItem(actors[actorIndex][index].getValue(8));
            return;
        }

        // A pending action runs only on screen 1890 and is cleared once it has run.
        if ((screenId == 1890) && (pendingAction != -1)) {
            processCommand(pendingAction, 0);
            pendingAction = -1;
            return;
        }

        int labelIndex;
        Sprite labelSprite;
        if ((((getSpriteTemplate(moveCommands[0]) == buttons[2]) && (getTileType(moveCommands[0]) == 0)) || (getTileType(moveCommands[0]) == 13) || (getTileType(moveCommands[0]) == 2) || (getTileType(moveCommands[0]) == 4))) {
            labelSprite = buttons[2];
            labelIndex = 0;
            setLabelAt(labelIndex, labelSprite, 4);
        } else {
            labelSprite = buttons[2];
            labelIndex = 0;
            setLabelAt(labelIndex, labelSprite, 5);
        }

    }

    private static void showSlotPairA()
    {
        showSlot(11, 5);
        showSlot(11, 6);
    }

    private static void enableButtonA()
    {
        showSlot(11, 1);
        showSlot(11, 4);
        gameOver = true;
        setSpriteEnabled(buttonSlotA, true);
    }

    private static void enableButtonB()
    {
        showSlot(11, 2);
        showSlot(11, 3);
        hasKeyB = true;
        setSpriteEnabled(buttonSlotB, true);
    }

    private static void hideSlotPairA()
    {
        hideSlot(11, 5);
        hideSlot(11, 6);
    }

    private static void disableButtonA()
    {
        hideSlot(11, 1);
        hideSlot(11, 4);
        gameOver = false;
        setSpriteEnabled(buttonSlotA, false);
    }

    private static void disableButtonB()
    {
        hideSlot(11, 2);
        hideSlot(11, 3);
        hasKeyB = false;
        setSpriteEnabled(buttonSlotB, false);
    }

    private static void placeButtonA()
    {
        // An existing button is released and reset before a new one is made, so only one handle is
        // held per slot.
        updateSlotFlags(11, 4, 32768, 0);
        if (buttonSlotA != -1) {
            releaseSprite(buttonSlotA);
            resetSprite(buttonSlotA);
            buttonSlotA = -1;
        }

        buttonSlotA = createButton(buttons[0], 0, 13, 170, 0, 1, 2, false, false, -1, -1, 0, 0);
    }

    private static void placeButtonB()
    {
        updateSlotFlags(11, 3, 32768, 0);
        if (buttonSlotB != -1) {
            releaseSprite(buttonSlotB);
            resetSprite(buttonSlotB);
            buttonSlotB = -1;
        }

        buttonSlotB = createButton(buttons[0], 0, 148, 170, 1, 1, 2, false, false, -1, -1, 0, 0);
    }

    private static void removeButtonA()
    {
        if (buttonSlotA != -1) {
            releaseSprite(buttonSlotA);
            resetSprite(buttonSlotA);
            buttonSlotA = -1;
        }

        clearSlotFlag(11, 1, 16384);

        // Clears only the first of the 25 slots that is tagged 11/1.
        for (int index = 0; index < 25; ++index) {
            if (slotTypes[index] == 11 && slotSubtypes[index] == 1) {
                slotTypes[index] = -1;
                slotSubtypes[index] = -1;
                break;
            }
        }

        clearSlotFlag(11, 4, 32768);
    }

    private static void removeButtonB()
    {
        if (buttonSlotB != -1) {
            releaseSprite(buttonSlotB);
            resetSprite(buttonSlotB);
            buttonSlotB = -1;
        }

        clearSlotFlag(11, 2, 16384);

        // Clears only the first of the 25 slots that is tagged 11/2.
        for (int index = 0; index < 25; ++index) {
            if (slotTypes[index] == 11 && slotSubtypes[index] == 2) {
                slotTypes[index] = -1;
                slotSubtypes[index] = -1;
                break;
            }
        }

        clearSlotFlag(11, 3, 32768);
    }

    private static short createTempSprite(int xCoord)
    {
        short sprite = createButton(buttons[6], 0, 0, 0, xCoord, 0, 2, false, false, -1, -1, 0, 0);
        setSpriteEnabled(sprite, false);
        return sprite;
    }


    private static void setupButtons(int createCellIndex)
    {
        setSlotAttr(11, 5, createCellIndex);
        // Modes 6 and 7 give an offset of 0, and all other modes give 24.
        int offset = (createCellIndex == 7) ? 0 : ((createCellIndex == 6) ? 0 : 24);
        updateSlotFlags(11, 6, offset, 60);
    }

    private static void showPanelPair()
    {
        if (currentLayer == 5 || currentLayer == 6) {
            hideSlot(12, 7);
            hideSlot(12, 8);
        } else {
            showSlot(12, 7);
            showSlot(12, 8);
        }

    }

    private static void setCursor(int slot, int value)
    {
        setSlotAttr(12, 3, value);
        setSlotAttr(12, 4, slot);
        setSlotType(12, 4, 0);
        if (activeSlot != slot) {
            activeSlot = slot;
        }

        // Bit 0 of the group 12 dirty flag marks the group for a redraw.
        dirtyFlags[12] |= 1;
    }

    private static void setupButtonState(int mode, int pairSlot, int showA, int showB)
    {
        setupButtons(mode);
        setSlotAttr(11, 6, pairSlot);
        if (pairSlot != -1) {
            showSlotPairA();
        } else {
            hideSlotPairA();
        }

        if (showA == 1) {
            enableButtonA();
        } else {
            disableButtonA();
        }

        if (showB == 1) {
            enableButtonB();
        } else {
            disableButtonB();
        }

    }

    private static void processAction()
    {
        if (!inputHeld) {
            return;
        }

        // Key 16384 with button B shown runs command 22; otherwise key 32768 with button A shown
        // runs command 8.
        if (hasKeyB && isKeyHeld(16384)) {
            processCommand(22, 0);
        } else if (gameOver && isKeyHeld(32768)) {
            processCommand(8, 0);
        }

        // Any pending action is cleared even if nothing ran.
        pendingAction = -1;
    }

    private static void updateAutoMode()
    {
        if (autoMode) {
            setupClip(12, 0, 0);
        }

    }

    private static void loadSpriteGroup(int i, int k)
    {
        byte[] data = readResource(i);
        int[] counts = new int[10];
        countReferences(counts, data);
        cellCounter = 0;

        int index;
        for (index = 0; index < 10; ++index) {
            cellCounter += counts[index];
        }

        // All group tables are created together on the first load, each holding one row per actor
        // index 0 to 3.
        if (actorsA == null) {
            actorsA = new Cell[4][];
            cellGrid = new Cell[4][];
            actors = new Cell[4][];
            actorsD = new Cell[4][];
            actorsE = new Cell[4][];
            objectSlots = new Cell[4][];
            sprites6 = new Cell[4][];
            sprites7 = new Cell[4][];
            uniqueIndex = new short[4][];
        }

        // The shared actorsA row is sized only once per actor index from the total of all ten
        // counts; later groups fill it further, and uniqueCount restarts only then.
        if (actorsA[actorIndex] == null) {
            uniqueCount = 0;
            actorsA[actorIndex] = new Cell[cellCounter];
        }

        if (k == 24) {
            cellGrid[actorIndex] = new Cell[counts[3]];
        }

        if (k == 25) {
            actors[actorIndex] = new Cell[counts[1] + counts[2]];
        }

        if (k == 26) {
            actorsD[actorIndex] = new Cell[counts[6]];
        }

        if (k == 27) {
            actorsE[actorIndex] = new Cell[counts[7]];
        }

        if (k == 28) {
            objectSlots[actorIndex] = new Cell[counts[8]];
        }

        if (k == 29) {
            sprites6[actorIndex] = new Cell[counts[5]];
        }

        if (k == 30) {
            sprites7[actorIndex] = new Cell[counts[9]];
        }

        // The counts array now becomes a per-category fill index for addCell, so it is zeroed
        // after sizing.
        cellCounter = 0;

        for (index = 0; index < 10; ++index) {
            counts[index] = 0;
        }

        int pos = 0;

        while (pos < data.length) {
            int recordPos = pos;
            // Each record starts with a count byte; the object id is the first word after it, read
            // one byte past the record start.
            byte size = (byte)readByteAt(data, recordPos++);
            short objectId = (short)readWordAt(data, recordPos);
            int kind = typeTable[typeOffsets[objectId] + 2];
            // Steps back to the count byte so readFrom and addCell get the whole record, count
            // byte included.
            recordPos--;
            switch (k) {
                case 24:
                    // Kind 4 reuses the entity already made for this actor index, so that object
                    // keeps its identity across loads.
                    if (kind == 4) {
                        if (entityList[actorIndex] != null) {
                            actorsA[actorIndex][cellCounter] = entityList[actorIndex];
                        } else {
                            actorsA[actorIndex][cellCounter] = new Cell();
                            entityList[actorIndex] = actorsA[actorIndex][cellCounter];
                        }

                        Cell cell = entityList[actorIndex];
                        cell.readFrom(data, recordPos);
                        ++cellCounter;
                        if (cell.isUnique()) {
                            ++uniqueCount;
                        }
                        break;
                    }

                    addCell(recordPos, cellGrid[actorIndex], 3, kind, counts, data);
                    break;
                case 25:
                    if (addCell(recordPos, actors[actorIndex], 1, kind, counts, data)) {
                        // cellCounter was advanced by addCell, so cellCounter - 1 is the cell just
                        // added.
                        actorsA[actorIndex][cellCounter - 1].flagged = (kind == 2);
                    }
                    break;
                case 26:
                    addCell(recordPos, actorsD[actorIndex], 6, kind, counts, data);
                    break;
                case 27:
                    addCell(recordPos, actorsE[actorIndex], 7, kind, counts, data);
                    break;
                case 28:
                    addCell(recordPos, objectSlots[actorIndex], 8, kind, counts, data);
                    break;
                case 29:
                    addCell(recordPos, sprites6[actorIndex], 5, kind, counts, data);
                    break;
                case 30:
                    addCell(recordPos, sprites7[actorIndex], 9, kind, counts, data);
                    break;
                default:
                    break;
            }

            // Skips the count byte plus count two-byte words; a count of 3 at position 10 moves on
            // to 10 + 6 + 1 = 17.
            pos = recordPos + ((size << 1) + 1);
        }

    }
}
