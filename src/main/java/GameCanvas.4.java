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
    public static boolean inputBlocked;
    public static int cameraX;
    public static int cameraY;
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
    public static Sprite[] overlaySprites;
    public static int selectedTarget;
    public static int cursorX;
    public static int cursorY;
    public static int prevCursorX;
    public static int prevCursorY;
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
    public static int targetTag = -1;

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







}
        // Only scheme 1 plays feedback, and only when the cursor must actually move sideways.
        if (cursorScheme == 1 && curCol != targetX) {
            if (selectedIndex <= 0) {
                startMoveFeedback();
            }
            playCursorSound();
        }
                        playCursorSound();
                        playCursorSound();
            refreshLayer();
        if (isKeyPressed(393248)) {
            confirmSelection();
        }
