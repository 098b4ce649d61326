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
    public static Sprite[] buttons;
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
    public static short[] entryTable;
    public static short[][] uniqueIndex;
    public static Cell[][] objectSlots;
    public static Cell[] entityList;
    public static byte actorIndex = 0;
    public static int uniqueCount;
    public static int cellCounter;
    public static int activeSlot = -1;
    public static int[] lineOffsets = new int[200];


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





}
