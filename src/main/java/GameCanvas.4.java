import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int screenState = 0;
    public static int frameDeltaMs = 0;
    public static long lastTime = 0L;
    public static int[] offsets;
    public static byte[] ioBuffer;
    public static int ioBufferLen;
    public static int[] fontMap;
    public static int animCounter;
    public static int initPhase;
    public static int loadStep;
    public static byte[] dataBytes;
    public static int stateTimer;
    public static int subState;
    public static int tickCount = 0;
    public static byte[] slotFlags = new byte[16];
    public static String[] textLines = new String[16];
    public static boolean suspended = false;
    public static Image backgroundImg;
    public static int imgWidth;
    public static int imgHeight;
    public static int[] layerOffsetX;
    public static int[] layerOffsetY;
    public static Sprite[] layerSprites;
    public static short[][][] layerTiles;
    public static int[] layerPieceWidth;
    public static int[] layerRows;
    public static int[] layerColumns;
    public static Sprite[] cachedSprites;
    public static int[] cachedSpriteIds;
    public static int[][] tileIdTable;
    public static int[] cachedOffsetX;
    public static int[] cachedOffsetY;
    public static short[][][][] cachedTileData;
    public static int[] cachedPieceWidth;
    public static int[] cachedRows;
    public static int cacheIndex;
    public static int selection;
    public static int scrollOffset;
    public static Graphics canvasGfx;
    public static int menuIndex;
    public static int currentMode;
    public static int levelIndex;
    public static int modeStep;
    public static short[] modeSequence;
    public static byte direction;
    public static short[] valueTable;
    public static short activeId;
    public static boolean locked;
    public static boolean inputBlocked;
    public static int cameraX;
    public static int cameraY;
    public static int cameraFixedX;
    public static int cameraFixedY;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewTop;
    public static int cursorMinX;
    public static int cursorMaxX;
    public static int bgScrollX;
    public static int bgScrollY;
    public static int optionCount;
    public static int selectedOption;
    public static int cursorScheme;
    public static Sprite[] overlaySprites;
    public static int selectedTarget;
    public static int cursorVelX;
    public static int cursorVelY;
    public static int cursorX;
    public static int cursorY;
    public static int cursorFixedX;
    public static int cursorFixedY;
    public static int prevCursorX;
    public static int prevCursorY;
    public static int targetX;
    public static int targetY;
    public static int cursorSpeedX;
    public static int cursorSpeedY;
    public static int savedCursorMode;
    public static int cursorExtentW;
    public static int cursorExtentH;
    public static int cursorWidth;
    public static int cursorHeight;
    public static short[] toggleObjects;
    public static short[] recordData;
    public static short[][] pairTable;
    public static GameObject[][] keypadObjects;
    public static GameObject[][] targetObjects;
    public static GameObject[][] triggerObjects;
    public static GameObject[] layerConfig;
    public static byte layerIndex = 0;
    public static short flagMask;
    public static int cursorStyle;
    public static byte gridRows;
    public static byte gridColumns;
    public static short[] enteredDigits;
    public static short[] keypadMap;
    public static int keypadCursor;
    public static int digitCount;
    public static boolean digitsChanged;
    public static int targetTag = -1;
    public static boolean cameraBusy = false;
    public static int pendingTarget = -1;

    // Draws the background image twice side by side, scrolled with the camera.
    public static void drawBackground(int x, int y, int width, int height) {
        // Java's % keeps the sign of the dividend, so drawX lies between -imgWidth and imgWidth;
        // the second copy drawn one image width to the right fills the gap this leaves on screen.
        int drawY = -(cameraY + bgScrollY - (viewHeight >> 1)) % imgHeight + viewY;
        int drawX = -(cameraX + bgScrollX - 88) % imgWidth;
        // The clip is held inside the view so the background never paints above viewTop or below
        // its bottom edge.
        int clipY = clamp(y, viewTop, viewTop + viewHeight - height);
        canvasGfx.setClip(x, clipY, width, height);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so drawX and drawY give the top-left corner.
        canvasGfx.drawImage(backgroundImg, drawX, drawY, 20);
        canvasGfx.drawImage(backgroundImg, drawX + imgWidth, drawY, 20);
    }

    // Maps the tile ids to cached pieces and copies those pieces into the current layer.
    private static void copyCachedTiles(int[] ids, int start, boolean allocate) {
        // The column count is rebuilt from zero and grows by one piece width for each id found in
        // the cache.
        layerColumns[layerIndex] = 0;
        int end = start;
        for (int i = start; i < ids.length; i++) {
            if (ids[i] != -1) {
                // Entry 16 of a tileIdTable row holds how many ids the row uses, so at most 16 ids
                // can be looked up.
                for (int j = 0; j < tileIdTable[cacheIndex][16]; j++) {
                    if (tileIdTable[cacheIndex][j] == ids[i]) {
                        // The id is overwritten in place with its cache slot, so the copy loop
                        // below indexes cachedTileData directly and the caller's array is changed.
                        ids[i] = j;
                        layerColumns[layerIndex] += cachedPieceWidth[cacheIndex];
                        // end only counts ids that were found, so the copy loop covers start up to
                        // start plus the number of matches.
                        end++;
                        break;
                    }
                }
            }
        }
        if (allocate) {
            if (layerTiles[layerIndex] != null) {
                layerTiles[layerIndex] = null;
            }
            // The layer grid is cachedRows high and as wide as all matched pieces together.
            layerTiles[layerIndex] = new short[cachedRows[cacheIndex]][layerColumns[layerIndex]];
        }
        // Pieces are laid left to right, and the first one starts at column start times the piece
        // width.
        int column = start * cachedPieceWidth[cacheIndex];
        for (int i = start; i < end; i++) {
            if (ids[i] != -1) {
                int tile = ids[i];
                for (int row = 0; row < cachedRows[cacheIndex]; row++) {
                    for (int k = 0; k < cachedPieceWidth[cacheIndex]; k++) {
                        layerTiles[layerIndex][row][column + k] = cachedTileData[cacheIndex][tile][row][k];
                    }
                }
                // The layer takes the cached geometry so later drawing uses the same offsets and
                // piece size as the cache entry.
                layerOffsetX[layerIndex] = cachedOffsetX[cacheIndex];
                layerOffsetY[layerIndex] = cachedOffsetY[cacheIndex];
                layerPieceWidth[layerIndex] = cachedPieceWidth[cacheIndex];
                layerRows[layerIndex] = cachedRows[cacheIndex];
                column += layerPieceWidth[layerIndex];
            }
        }
    }

    // Returns true when the sprite was found in the cache (cacheIndex then points to it).
    private static boolean selectSprite(int id, int frame) {
        boolean cached = false;
        Sprite sprite = null;
        // Only a cache hit sets cacheIndex; on a miss it keeps its old value.
        if (cachedSpriteIds != null) {
            for (int i = 0; i < cachedSpriteIds.length; i++) {
                if (cachedSprites[i] != null && cachedSpriteIds[i] == id) {
                    sprite = cachedSprites[i];
                    cacheIndex = i;
                    cached = true;
                    break;
                }
            }
        }
        if (sprite == null) {
            // A layer that already has a sprite keeps it, and only its frame changes; nothing is
            // loaded.
            if (layerSprites[layerIndex] != null) {
                layerSprites[layerIndex].setFrame(frame);
                // Returning false sends setupLayer to load tiles from resources, and that loader
                // returns at once if the layer already has tiles.
                return false;
            }
            sprite = loadSprite(id, -1, true, false);
        }
        layerSprites[layerIndex] = sprite;
        layerSprites[layerIndex].setFrame(frame);
        return cached;
    }

    private static void loadTilesFromResources(int[] ids, int start, boolean allocate) {
        // Tiles already loaded for this layer are kept, and no resource is read.
        if (layerTiles[layerIndex] != null) {
            return;
        }
        int oldColumns = layerColumns[layerIndex];
        layerColumns[layerIndex] = 0;
        int count = start;
        // count is start plus the number of ids that are not -1, and it also serves as the loop's
        // upper bound.
        for (int i = start; i < ids.length; i++) {
            if (ids[i] != -1) {
                count++;
            }
        }
        byte[][] pieces = new byte[count][];
        try {
            for (int i = start; i < count; i++) {
                // Each resource starts with a byte for piece width, a byte for row count and an
                // int that is skipped, followed by width times rows two-byte values.
                DataInputStream stream = openResource(ids[i]);
                layerPieceWidth[layerIndex] = stream.readByte();
                layerRows[layerIndex] = stream.readByte();
                stream.readInt();
                pieces[i] = null;
                pieces[i] = new byte[layerPieceWidth[layerIndex] * layerRows[layerIndex] * 2];
                stream.readFully(pieces[i]);
                stream.close();
                // Every piece adds its width, so the layer becomes as wide as all pieces side by
                // side; all pieces must share one row count.
                layerColumns[layerIndex] += layerPieceWidth[layerIndex];
            }
        } catch (Exception e1) {}
        if (allocate) {
            layerTiles[layerIndex] = new short[layerRows[layerIndex]][layerColumns[layerIndex]];
        } else {
            // Without allocation, the column count saved before the read is put back, so only
            // existing tiles are overwritten.
            layerColumns[layerIndex] = oldColumns;
        }
        int column = start * layerPieceWidth[layerIndex];
        for (int i = start; i < count; i++) {
            int offset = 0;
            for (int row = 0; row < layerRows[layerIndex]; row++) {
                for (int col = column; col < column + layerPieceWidth[layerIndex]; col++) {
                    // Each piece is stored row by row, two bytes per tile, and offset moves two
                    // bytes per tile.
                    short value = (short) readShort(pieces[i], offset);
                    offset += 2;
                    layerTiles[layerIndex][row][col] = value;
                }
            }
            column += layerPieceWidth[layerIndex];
        }
    }

    private static void loadCachedTiles(int[] ids, int start) {
        int count = start;
        for (int i = start; i < ids.length; i++) {
            if (ids[i] != -1) {
                count++;
            }
        }
        byte[][] pieces = new byte[count][];
        try {
            for (int i = start; i < count; i++) {
                DataInputStream stream = openResource(ids[i]);
                cachedPieceWidth[cacheIndex] = stream.readByte();
                cachedRows[cacheIndex] = stream.readByte();
                stream.readInt();
                pieces[i] = null;
                pieces[i] = new byte[cachedPieceWidth[cacheIndex] * cachedRows[cacheIndex] * 2];
                stream.readFully(pieces[i]);
                stream.close();
            }
        } catch (Exception e1) {}
        if (cachedTileData[cacheIndex] != null) {
            cachedTileData[cacheIndex] = null;
        }
        // One slot per piece, each cachedRows high and cachedPieceWidth wide; width and rows come
        // from the last resource read.
        cachedTileData[cacheIndex] = new short[count][cachedRows[cacheIndex]][cachedPieceWidth[cacheIndex]];
        int unused = 0;
        for (int i = start; i < count; i++) {
            int offset = 0;
            for (int row = 0; row < cachedRows[cacheIndex]; row++) {
                for (int col = 0; col < 0 + cachedPieceWidth[cacheIndex]; col++) {
                    short value = (short) readShort(pieces[i], offset);
                    offset += 2;
                    // Pieces keep their own index here, unlike the layer grid, where they sit side
                    // by side.
                    cachedTileData[cacheIndex][i][row][col] = value;
                }
            }
        }
    }

    private static void setupLayer(int spriteId, int tileId, int x, int y, int frame) {
        // Four layers are allocated the first time this runs, so layerIndex must stay between 0
        // and 3.
        if (layerSprites == null) {
            layerSprites = new Sprite[4];
            layerTiles = new short[4][][];
            layerOffsetX = new int[4];
            layerOffsetY = new int[4];
            layerRows = new int[4];
            layerPieceWidth = new int[4];
            layerColumns = new int[4];
        }
        int[] ids = new int[2];
        ids[0] = tileId;
        // -1 ends the id list, so exactly one tile id is used.
        ids[1] = -1;
        layerOffsetX[layerIndex] = x;
        layerOffsetY[layerIndex] = y;
        // A -1 sprite id or tile id clears every layer and the cache instead of building one.
        if (spriteId != -1 && tileId != -1) {
            // On a cache hit the tiles are copied from the cache; otherwise they are read from
            // resources.
            if (selectSprite(spriteId, frame)) {
                copyCachedTiles(ids, 0, true);
            } else {
                loadTilesFromResources(ids, 0, true);
            }
            refreshLayer();
            return;
        }
        clearLayers();
    }

    private static void clearLayers() {
        // Besides clearing each layer, this releases its sprite and sets layerIndex back to 0.
        for (int i = 0; i < layerTiles.length; i++) {
            layerPieceWidth[i] = 0;
            layerRows[i] = 0;
            if (layerSprites[i] != null) {
                layerSprites[i].release();
                layerSprites[i] = null;
            }
            layerTiles[i] = null;
            layerOffsetX[i] = 0;
            layerOffsetY[i] = 0;
            layerIndex = 0;
        }
        if (cachedSprites != null) {
            for (int i = 0; i < cachedSprites.length; i++) {
                // Cache entries are only dropped, not released, and cacheIndex goes back to 0.
                cachedSprites[i] = null;
                cachedTileData[i] = null;
                cachedOffsetX[i] = 0;
                cachedOffsetY[i] = 0;
                cachedPieceWidth[i] = 0;
                cachedRows[i] = 0;
                cacheIndex = 0;
            }
        }
    }

    private static int getRecordValue(int record) {
        // Records are 12 shorts long, and short 0 holds the record's value.
        return recordData[record * 12 + 0];
    }

    private static int getPairValue(int key) {
        // The high byte of the key picks the row and the low byte picks a pair in it; the first
        // element of the pair is read as an unsigned byte.
        int row = key >> 8;
        int col = key & 0xff;
        int index = col * 2 + 0;
        return pairTable[row][index] & 0xff;
    }

    // Caps the value at the limit for the limits 32, 8 and 4.
    private static int capValue(int value, int limit) {
        // With limit 32 the value is returned as it is; with 8 or 4, anything at or above the
        // limit becomes the limit.
        if (limit == 32) {
            if (value == 32) {
                return 32;
            }
        } else if (limit == 8) {
            if (value >= 8) {
                return 8;
            }
        } else if (limit == 4 && value >= 4) {
            return 4;
        }
        return value;
    }

    // A condition packs a type (top 4 bits), an expected value (12 bits) and an id (low 16 bits).
    private static boolean checkCondition(int condition) {
        // Example: type 1, expected 5, id 3 packs to 0x10050003, as packCondition builds it.
        int type = (condition & 0xf0000000) >> 28;
        int expected = (condition & 0xfff0000) >> 16;
        int id = (condition & 0xffff) >> 0;
        int value = -1;
        switch (type) {
            case 1:
                // Type 1 compares a record's value, capped at expected, so for limit 8 or 4 the
                // check passes once the value reaches the limit.
                value = capValue(getRecordValue(id), expected);
                break;
            case 2:
                value = getPairValue(id);
                break;
            case 3:
                // Type 3 passes only when every bit of expected is set in flagMask.
                if ((flagMask & expected) == expected) {
                    return true;
                }
                return false;
            case 4:
                {
                    GameObject obj;
                    if ((obj = GameObject.findById(id)) != null) {
                        // A missing object gives -1, so it can only match an expected value of -1,
                        // which 12 bits cannot hold.
                        value = obj.getValue(6);
                        break;
                    }
                    value = -1;
                    break;
                }
            case 5:
            case 6:
                {
                    // The id's high byte picks the record and its low byte picks a bit; type 5
                    // reads the bitset at shorts 2 and up, type 6 the one at shorts 7 and up, with
                    // 16 bits per short.
                    int record = id >> 8;
                    int bit = id & 0xff;
                    if (type == 5) {
                        value = (recordData[record * 12 + 2 + bit / 16] & 1 << bit % 16) != 0 ? 1 : 0;
                        break;
                    }
                    value = (recordData[record * 12 + 7 + bit / 16] & 1 << bit % 16) != 0 ? 1 : 0;
                    break;
                }
            case 7:
                // Type 7 with an id above 0 also requires the current step of modeSequence to
                // equal the id.
                if (id > 0) {
                    if (expected == currentMode && id == modeSequence[modeStep]) {
                        return true;
                    }
                    return false;
                }
                if (expected == currentMode) {
                    return true;
                }
                return false;
            default:
                break;
        }
        if (value == expected) {
            return true;
        }
        return false;
    }

    private static int packCondition(int type, int expected, int id) {
        // expected is cut to 12 bits, so 0 to 4095, and id to 16 bits; wider values lose their
        // high bits.
        return type << 28 & 0xf0000000 | expected << 16 & 0xfff0000 | id << 0 & 0xffff;
    }

    // Each trigger row holds its conditions, then an object index and an event id.
    private static void evaluateTriggers(int[][] triggers, int changedCondition, int onlyIndex) {
        if (triggers == null) {
            return;
        }
        int length = triggers.length;
        // A changed condition of -1 makes every trigger count as affected.
        boolean affected = changedCondition == -1;
        int first = 0;
        int last = length - 1;
        if (onlyIndex >= 0) {
            first = onlyIndex;
            last = onlyIndex;
        }
        for (int i = first; i <= last; i++) {
            int objectSlot;
            // The last two entries of a row are the object index and the event id; everything
            // before them is a condition.
            int conditionCount = objectSlot = triggers[i].length - 2;
            boolean allMet = true;
            // A trigger whose object is not active never fires, whatever its conditions.
            if (triggerObjects[layerIndex][triggers[i][objectSlot + 0]].isActive()) {
                for (int j = 0; j < conditionCount; j++) {
                    if (!checkCondition(triggers[i][j])) {
                        allMet = false;
                        break;
                    }
                    // The mask compares only type and id, so a change of the expected value still
                    // counts as the same condition.
                    if ((changedCondition & 0xf000ffff) == (triggers[i][j] & 0xf000ffff)) {
                        affected = true;
                    }
                }
            } else {
                allMet = false;
            }
            // Only one event runs at a time, so a later matching trigger in the same pass is
            // skipped while the first one's event is running.
            if (allMet && affected && !isEventRunning()) {
                startEvent(triggers[i][objectSlot + 1]);
            }
        }
    }

    private static void pushCursorMode(int mode) {
        savedCursorMode = cursorMode;
        // Bits 0xf000 carry flags across mode changes, such as the disabled bit 0x1000; only the
        // lower bits are swapped.
        cursorMode = mode | cursorMode & 0xf000;
    }

    private static void popCursorMode() {
        // A saved mode of -1 means nothing is pushed, so a second pop changes nothing.
        if (savedCursorMode != -1) {
            cursorMode = savedCursorMode | cursorMode & 0xf000;
            savedCursorMode = -1;
        }
    }

    // Bit 0x1000 of the cursor mode marks the toggle objects as disabled.
    private static void disableCursorObjects() {
        if (!locked) {
            for (int i = 0; i < toggleObjects.length; i++) {
                setObjectEnabled(toggleObjects[i], false);
            }
            cursorMode |= 0x1000;
        }
    }

    private static void enableCursorObjects() {
        if (!locked && !inputBlocked) {
            // Only the first two toggle objects are enabled again, while disabling covers the
            // whole array.
            for (int i = 0; i <= 1; i++) {
                resetObjectState();
                setObjectEnabled(toggleObjects[i], true);
            }
            cursorMode &= ~0x1000;
        }
    }

    private static void resetCursorMode() {
        cursorMode = layerConfig[layerIndex].getAttribute(6);
        cursorExtentW = 0;
        cursorExtentH = 0;
    }

    private static void setCursorExtent(int width, int height) {
        cursorExtentW = width;
        cursorExtentH = height;
    }

    private static void moveCursorTo(int x, int y) {
        setCursorTarget(x, y);
        prevCursorX = cursorX;
        prevCursorY = cursorY;
        cursorX = targetX;
        cursorY = targetY;
        // The fixed-point copies use 8 fractional bits and are kept equal to the pixel position so
        // smooth movement starts from it.
        cursorFixedX = cursorX << 8;
        cursorFixedY = cursorY << 8;
    }

    private static void setCursorTarget(int x, int y) {
        targetX = clamp(x, cursorMinX + (cursorWidth >> 1), cursorMaxX - (cursorWidth >> 1));
        // The vertical range starts 24 above viewY and ends so the whole cursor height stays
        // inside the view.
        targetY = clamp(y, viewY - 24, viewY - 24 + viewHeight - cursorHeight + 17);
    }

    private static void placeCursor(int x, int y) {
        moveCursorTo(x, y);
        // Placing the cursor also centres the camera on it and clears speed and size, so no
        // movement carries over.
        scrollCameraTo(cursorX, cursorY);
        cursorVelX = 0;
        cursorVelY = 0;
        cursorExtentW = 0;
        cursorExtentH = 0;
        cursorWidth = 0;
        cursorHeight = 0;
    }

    // Aims the cursor at the centre of the given target object.
    private static void focusTarget(int index) {
        targetX = targetObjects[layerIndex][index].getValue(2) + (targetObjects[layerIndex][index].getAttribute(3) >> 1);
        targetY = targetObjects[layerIndex][index].getValue(3) + (targetObjects[layerIndex][index].getAttribute(4) >> 1);
        // Only scheme 1 plays feedback, and only when the cursor must actually move sideways.
        if (cursorScheme == 1 && cursorX != targetX) {
            if (selectedTarget <= 0) {
                startMoveFeedback();
            }
            playCursorSound();
        }
        setObjectProperty(12, 4, targetObjects[layerIndex][index].getAttribute(9));
        setObjectState(12, 4, 0);
        // targetTag follows the attribute 9 of the focused object, the same value just passed to
        // object 12.
        if (targetTag != targetObjects[layerIndex][index].getAttribute(9)) {
            targetTag = targetObjects[layerIndex][index].getAttribute(9);
        }
    }

    private static boolean isCursorSettled() {
        if (isCursorAtRest()) {
            return true;
        }
        return false;
    }

    private static boolean isCursorAtRest() {
        if (cursorX == targetX && cursorY == targetY && cursorVelX == 0 && cursorVelY == 0) {
            return true;
        }
        return false;
    }

    // Low 4 bits pick the input mode, bits 0x300 the movement, bits 0xf0 the camera follow.
    private static void updateCursor() {
        int next;
        switch (cursorMode & 0xf) {
            case 2:
                cursorVelX = updateVelocity(cursorVelX, 8776, 2194, 512, 1792);
                // Shifting the magnitude rounds toward zero in both directions; -300 >> 8 would
                // give -2, but this gives -1.
                targetX = cursorVelX < 0 ? targetX - (-cursorVelX >> 8) : targetX + (cursorVelX >> 8);
                cursorVelY = updateVelocity(cursorVelY, 4992, 1038, 512, 1792);
                if (cursorVelY < 0) {
                    targetY -= -cursorVelY >> 8;
                    break;
                }
                targetY += cursorVelY >> 8;
                break;
            case 3:
                {
                    int target = selectedTarget;
                    if (isKeyPressed(cursorScheme == 1 ? 8256 : 9284)) {
                        target = nextTarget(selectedTarget);
                        playCursorSound();
                    } else if (isKeyPressed(cursorScheme == 1 ? 2064 : 6416)) {
                        target = previousTarget(selectedTarget);
                        playCursorSound();
                    }
                    if (target != -1) {
                        focusTarget(target);
                    }
                    break;
                }
            case 4:
                {
                    next = selectedTarget;
                    if (isKeyPressed(1028)) {
                        next = findGridNeighbor(selectedTarget, gridColumns, gridRows, 0, -1);
                    } else if (isKeyPressed(4352)) {
                        next = findGridNeighbor(selectedTarget, gridColumns, gridRows, 0, 1);
                    } else if (isKeyPressed(2064)) {
                        next = findGridNeighbor(selectedTarget, gridColumns, gridRows, -1, 0);
                    } else if (isKeyPressed(8256)) {
                        next = findGridNeighbor(selectedTarget, gridColumns, gridRows, 1, 0);
                    }
                    if (next != -1) {
                        selectedTarget = next;
                        focusTarget(selectedTarget);
                    }
                    break;
                }
            case 5:
                {
                    // 3x4 keypad: position 9 is blank, 10 enters the digit 0
                    next = selectedTarget;
                    int previousKey = keypadCursor;
                    int col = keypadCursor % 3;
                    int row = keypadCursor / 3;
                    if (isKeyPressed(262176) && (keypadCursor < 9 || keypadCursor == 10)) {
                        // The digit count is not checked here; enteredDigits must be big enough
                        // for every digit that can be entered.
                        enteredDigits[digitCount] = (short) (keypadCursor == 10 ? 0 : keypadCursor + 1);
                        digitCount++;
                        digitsChanged = true;
                    } else if (isKeyPressed(2064)) {
                        // Adding 3 before the modulo keeps the result from going negative, so left
                        // from column 0 wraps to column 2.
                        col = (col - 1 + 3) % 3;
                    } else if (isKeyPressed(8256)) {
                        col = (col + 1 + 3) % 3;
                    } else {
                        if (isKeyPressed(1028)) {
                            // Rows wrap the same way over the four keypad rows.
                            row = (row - 1 + 4) % 4;
                        } else if (isKeyPressed(4352)) {
                            row = (row + 1 + 4) % 4;
                        }
                    }
                    keypadCursor = col + row * 3;
                    if (previousKey != keypadCursor) {
                        // Only a change of key moves the focus; keypadMap turns a keypad position
                        // into an index in keypadObjects.
                        next = (short) GameObject.indexOfId(keypadObjects[layerIndex][keypadMap[keypadCursor]].getValue(1));
                    }
                    if (next != -1) {
                        selectedTarget = next;
                        focusTarget(selectedTarget);
                    }
                    break;
                }
            case 6:
                cursorVelX = updateVelocity(cursorVelX, 8256, 2064, 127, 1280);
                targetX += cursorVelX >> 8;
                break;
            case 7:
                cursorVelY = updateVelocity(cursorVelY, 4352, 1028, 127, 1280);
                targetY += cursorVelY >> 8;
                break;
            default:
                break;
        }
        switch (cursorMode & 0x300) {
            case 0:
                moveCursorTo(targetX, targetY);
                break;
            case 256:
                if (cursorX != targetX) {
                    // Speed is in pixels per second, in 8.8 fixed point; for example 100 px/s over
                    // a 50 ms frame gives 100*256*50/1000 = 1280, which is 5 pixels.
                    int step = (int) ((long) (cursorSpeedX << 8) * frameDeltaMs / 1000L);
                    int goal = targetX << 8;
                    int delta = cursorFixedX < goal ? step : -step;
                    int distance = Math.abs(goal - cursorFixedX);
                    // Clamping the step to the remaining distance stops exactly on the target
                    // instead of overshooting it.
                    cursorFixedX += clamp(delta, -distance, distance);
                    cursorX = cursorFixedX >> 8;
                }
                if (cursorY != targetY) {
                    int step = (int) ((long) (cursorSpeedY << 8) * frameDeltaMs / 1000L);
                    int goal = targetY << 8;
                    int delta = cursorFixedY < goal ? step : -step;
                    int distance = Math.abs(goal - cursorFixedY);
                    cursorFixedY += clamp(delta, -distance, distance);
                    cursorY = cursorFixedY >> 8;
                }
                break;
            case 512:
                {
                    int minY;
                    int maxY;
                    if (cursorStyle == 4) {
                        // Style 4 uses fixed margins; style 3 also clamps X and centres the range
                        // on the cursor's extent.
                        minY = viewY - 24 + 4 + 13;
                        maxY = viewY - 24 + viewHeight - 7 - 13;
                    } else if (cursorStyle == 3) {
                        targetX = clamp(targetX, viewX - 13, viewX + viewWidth - cursorExtentW + 13);
                        minY = viewY - 24 + (cursorExtentH >> 1) - 15 - 12;
                        maxY = viewY - 24 + viewHeight - (cursorExtentH >> 1) - 15 + 12;
                    } else {
                        targetX = clamp(targetX, cursorMinX + (cursorWidth >> 1), cursorMaxX - (cursorWidth >> 1));
                        minY = viewY - 24;
                        maxY = viewY - 24 + viewHeight - cursorHeight;
                    }
                    targetY = clamp(targetY, minY, maxY);
                    moveCursorTo(targetX, targetY);
                    break;
                }
            case 768:
                // Mode 768 keeps the cursor inside the camera's view horizontally; Y is not
                // clamped.
                targetX = clamp(targetX, cameraX - (viewWidth >> 1) + (cursorWidth >> 1), cameraX + (viewWidth >> 1) - (cursorWidth >> 1));
                moveCursorTo(targetX, targetY);
                break;
            default:
                break;
        }
        // When locked, cameraBusy clears only once no transition runs, the cursor has arrived and
        // no target is pending.
        if (locked && !isTransitionActive() && cursorY == targetY && cursorX == targetX && pendingTarget == -1) {
            cameraBusy = false;
        }
        switch (cursorMode & 0xf0) {
            case 32:
                scrollCameraTo(cursorX, cursorY);
                break;
            case 48:
                {
                    // Scroll only when the cursor pushes past the view edges
                    int offsetX = cursorX - cameraX;
                    int offsetY = cursorY - cameraY;
                    int moveX = cursorVelX >> 8;
                    int moveY = cursorVelY >> 8;
                    if (offsetX < 0) {
                        // The 44 and 30 pixel margins make the camera scroll before the cursor
                        // reaches the screen edge, and only while it moves toward that edge.
                        offsetX -= 44;
                        if (offsetX < -(viewWidth >> 1) && moveX < 0) {
                            scrollCameraTo(cameraX + moveX, cameraY);
                        }
                    } else {
                        offsetX += 44;
                        if (offsetX > viewWidth >> 1 && moveX > 0) {
                            scrollCameraTo(cameraX + moveX, cameraY);
                        }
                    }
                    if (offsetY < 0) {
                        offsetY -= 30;
                        if (offsetY < -(viewHeight >> 1) && moveY < 0) {
                            scrollCameraTo(cameraX, cameraY + moveY);
                        }
                        break;
                    }
                    offsetY += 30;
                    if (offsetY > viewHeight >> 1 && moveY > 0) {
                        scrollCameraTo(cameraX, cameraY + moveY);
                    }
                    break;
                }
            case 64:
                if (cameraX != cursorX) {
                    // 36864 is 144 pixels per second in 8.8 fixed point; a 50 ms frame moves
                    // 1843/256, about 7 pixels.
                    int step = (int) (36864L * frameDeltaMs / 1000L);
                    int goal = cursorX << 8;
                    int delta = cameraFixedX < goal ? step : -step;
                    int distance = Math.abs(goal - cameraFixedX);
                    cameraFixedX += clamp(delta, -distance, distance);
                    cameraX = cameraFixedX >> 8;
                }
                if (cameraY != cursorY) {
                    int step = (int) (36864L * frameDeltaMs / 1000L);
                    int goal = cursorY << 8;
                    int delta = cameraFixedY < goal ? step : -step;
                    int distance = Math.abs(goal - cameraFixedY);
                    cameraFixedY += clamp(delta, -distance, distance);
                    cameraY = cameraFixedY >> 8;
                }
                scrollCameraTo(cameraX, cameraY);
                break;
            default:
                break;
        }
        // With the disabled bit set, hover and highlight are skipped and only the confirm keys are
        // handled.
        if ((cursorMode & 0x1000) != 4096) {
            updateHover();
            updateHighlights();
            return;
        }
        if (isKeyPressed(393248)) {
            confirmSelection();
        }
    }
}
