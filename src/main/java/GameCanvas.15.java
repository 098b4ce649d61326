import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Game canvas whose screens are state handlers called with a phase: 0 enter, 1 leave, 2 update, 3
 * draw, 4 suspend, 5 resume.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static GloftCSIM midlet;
    public static int elapsedTotal = 0;
    // Duration of the last frame in milliseconds.
    public static int frameTime = 0;
    public static int stateIndex;
    public static int[] stateTypes;
    public static int[] stateOffsets;
    public static byte[] stateData;
    public static int dataPos;
    public static Sprite[] fonts = new Sprite[2];
    public static int frameCount;
    public static int tickCount;
    public static int savedIndex;
    public static boolean dataLoaded;
    public static byte fontPalette;
    public static int keyCode;
    public static int lastKeyCode;
    public static byte[] keyBuffer = new byte[16];
    public static boolean soundPaused = false;
    public static int repaintFlags;
    public static int selectedElement;
    public static int[] colors;
    public static int[] selectedIndices;
    public static int[][] elementData;
    public static int softKeyLeft;
    public static Graphics graphics;
    public static int viewOffset;
    public static boolean actionPending;
    public static boolean showBackground;
    public static boolean showStateLayer;
    public static int screenId;
    public static int elementCount;
    public static Sprite titleSprite;
    public static short[] menuItems;
    public static short[] menuOffsets;
    public static short[] menuValues;
    public static int eventId;
    public static int backgroundId;
    public static int stateArg;
    public static int stateParam;
    public static int stateResult;
    public static int stateValue;
    public static byte transitionType;
    public static int pendingState;
    public static boolean dialogOpen;
    public static int layoutWidth;
    public static int layoutHeight;
    public static int areaX;
    public static int areaY;
    public static int areaWidth;
    public static int areaHeight;
    public static int animCount;
    public static int headerId;
    public static int activeOverlay;
    public static boolean endingCredits;
    public static boolean skipDraw;
    public static byte[][] textLines;
    public static int[] frameBounds;
    public static Sprite[] sprites;
    public static Sprite[] iconSprites;
    public static short[][] slotData;
    public static byte transitionParam;
    public static int[] stateElements;
    public static int[] elementFlags;
    public static short[][] listEntries;
    public static int[] listEnd;
    public static int[] listSelection;
    public static int[] listStart;
    public static byte activeList;
    public static byte transitionStep;
    public static int scrollSpeed;
    public static int scrollPos;
    // Scroll position in 8.8 fixed point.
    public static int scrollPosFixed;
    public static int scrollMin;
    public static int scrollMax;
    public static int screenFlags;
    public static int focusElement;
    public static Scene[] scenes;
    public static byte sceneIndex = 0;
    public static int displayMode;
    public static int menuMode;
    public static boolean dialogSound;
    public static short[] dialogTemplate;
    // Stack of dialog records, 14 shorts each: 0 title, 1 body, 2 icon set, 3 icon frame, 4 flags,
    // 5 menu parameter, 6 style, 7 x, 8 y, 9 width, 10 max height, 11 menu, 12/13 soft keys.
    public static short[] dialogStack;
    public static int dialogDepth;
    public static short dialogIcon;
    public static short dialogAnim;
    public static short[][] menus;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static int dialogTargetHeight;
    public static boolean eventAfterDialog = false;
    public static int pendingEvent = -1;
    public static int[] lineOffsets = new int[200];


    private static void creditsState(int element, int phase) {
        if (phase == 2) {
            // Key 65536 or the poll result of element 9 leaves the credits. While neither fires,
            // the up/down keys steer the scroll speed.
            if (!isKeyPressed(65536) && !pollElement(9)) {
                int next;
                int min;
                int max;
                if (isKeyDown(1028)) {
                    // Rates are in 8.8 units per second, scaled by the frame duration. Example:
                    // 3328 at 50 ms gives 166, about 0.65 px more per frame, capped at ±8448 (33
                    // px per frame).
                    next = scrollSpeed - (int) (3328L * frameTime / 1000L);
                    min = -8448;
                    max = 8448;
                    scrollSpeed = clamp(next, min, max);
                } else if (isKeyDown(4352)) {
                    next = scrollSpeed + (int) (3328L * frameTime / 1000L);
                    min = -8448;
                    max = 8448;
                    scrollSpeed = clamp(next, min, max);
                } else if (scrollSpeed < 512) {
                    next = scrollSpeed + (int) (3840L * frameTime / 1000L);
                    min = -8448;
                    max = 512;
                    scrollSpeed = clamp(next, min, max);
                } else if (scrollSpeed > 512) {
                    next = scrollSpeed - (int) (3840L * frameTime / 1000L);
                    min = 512;
                    max = 8448;
                    scrollSpeed = clamp(next, min, max);
                }
            } else if (GameProgress.completed && endingCredits) {
                changeState(26, 0, false);
            } else {
                runMenuAction(41, 1);
            }
            // Integer pixel position is the fixed-point value with the fraction dropped.
            scrollPosFixed += scrollSpeed;
            scrollPos = scrollPosFixed >> 8;
            // Wrap around at either end of the text.
            int wrapped;
            // Going past the top jumps to the end and going past the end jumps to the top, so the
            // text loops in both scroll directions.
            if (scrollPos < scrollMin) {
                wrapped = scrollMax;
                scrollPos = wrapped;
                scrollPosFixed = scrollPos << 8;
            } else if (scrollPos > scrollMax) {
                wrapped = scrollMin;
                scrollPos = wrapped;
                scrollPosFixed = scrollPos << 8;
            }
            updateElements(element);
            scrollView(-1, 0);
            if (endingCredits) {
                setSoftKeys(23, 0);
                return;
            }
        } else if (phase == 3) {
            int lineHeight = 7 + fonts[0].lineSpacing;
            drawElement(stateElements[element], 0, 0);
            graphics.setClip(0, 24, 176, 144);
            // A negative scrollPos means the text has not reached the top of the 144 px window
            // yet, so it starts lower. Otherwise the first line is shifted up by the part of it
            // already scrolled past.
            int startY = scrollPos < 0 ? -scrollPos + 24 : 24 - scrollPos % lineHeight;
            int firstLine = scrollPos < 0 ? 0 : scrollPos / lineHeight;
            // The +1 covers a partly visible line at the bottom. Lines past the end of the text
            // are skipped below.
            int visibleLines = 144 / lineHeight + 1;
            int line = firstLine;
            int row = 0;
            while (line < visibleLines + firstLine) {
                if (line < textLines.length) {
                    fonts[0].drawString(graphics, textLines[line], 88, startY + lineHeight * row, 17);
                }
                line++;
                row++;
            }
        } else {
            if (phase == 0) {
                loadScreen(10);
                loadBackground(6, -1);
                byte[] version = ((MIDlet) midlet).getAppProperty("MIDlet-Version").getBytes();
                byte[] text = getText(11520);
                // Replace the "X." placeholder with the application version.
                int pos = 0;
                while (pos < text.length) {
                    // The bytes 88 and 46 are 'X' and '.'. Only the first occurrence is replaced.
                    if (text[pos] != 88 || text[pos + 1] != 46) {
                        pos++;
                        continue;
                    }
                    // A carriage return is written right after where the version will end. The
                    // version then overwrites the placeholder and the bytes following it, so the
                    // version stands on its own line.
                    text[pos + version.length] = 13;
                    for (int j = 0; j < version.length; j++) {
                        text[pos++] = version[j];
                    }
                    break;
                }
                int lineHeight = 7 + fonts[0].lineSpacing;
                int length = text.length;
                int lineCount = 0;
                // lineOffsets has room for 200 entries: the start offset, one per line break, and
                // the end.
                int[] offsets = lineOffsets;
                offsets[lineCount++] = 0;
                for (int j = 0; j < length; j++) {
                    byte ch;
                    if ((ch = text[j]) == 10 || ch == 13) {
                        // Records the separator's own index, so every line after the first begins
                        // with its CR or LF byte.
                        offsets[lineCount++] = j;
                    }
                }
                offsets[lineCount] = length;
                // Starting at -144, one full window height, means the credits enter from the
                // bottom of the empty window.
                scrollPos = -144;
                scrollPosFixed = scrollPos << 8;
                scrollSpeed = 512;
                scrollMin = -144;
                // The extra line of height lets the last line scroll fully out before the position
                // wraps back to scrollMin.
                scrollMax = (lineCount + 1) * lineHeight;
                // The array gets one slot per recorded start offset. The increment makes the copy
                // loop below run over exactly those slots.
                textLines = new byte[lineCount++][];
                for (int j = 0; j < lineCount - 1; j++) {
                    textLines[j] = new byte[offsets[j + 1] - offsets[j]];
                    System.arraycopy(text, offsets[j], textLines[j], 0, offsets[j + 1] - offsets[j]);
                }
                setHeader(45);
                pollElement(9);
                return;
            }
            if (phase == 1) {
                screenFlags &= ~0x1000;
                textLines = (byte[][]) null;
                endingCredits = false;
                skipDraw = false;
                return;
            }
            if (phase == 5) {
                showBackground = false;
                showStateLayer = false;
                repaintAll();
            }
        }
    }

    /**
     * Pushes a dialog built from dialogTemplate. Any argument of -1 keeps the template's value.
     * The record is written at dialogDepth before pushState, because entering the dialog state
     * raises the depth and makes this record the top.
     */
    private static void showDialog(int title, int body, int iconSet, int iconFrame) {
        System.arraycopy(dialogTemplate, 0, dialogStack, dialogDepth * 14, 14);
        if (title != -1) {
            dialogStack[dialogDepth * 14 + 0] = (short) title;
        }
        if (body != -1) {
            dialogStack[dialogDepth * 14 + 1] = (short) body;
        }
        if (iconSet != -1) {
            dialogStack[dialogDepth * 14 + 2] = (short) iconSet;
        }
        if (iconFrame != -1) {
            dialogStack[dialogDepth * 14 + 3] = (short) iconFrame;
        }
        if (areaY + 23 != -1) {
            // Places the dialog 23 px below the top of the layout area. Field 8 may later be
            // replaced by the centered position when flag 4 is set.
            dialogStack[dialogDepth * 14 + 8] = (short) (areaY + 23);
        }
        pushState(11);
    }

    /**
     * Returns the full dialog height in whole pixels. The caller converts it to 8.8. Text is
     * measured 3 px in from each side, and an icon takes away its width plus a 2 px gap.
     */
    private static int measureDialogHeight(int width, int title, int body, int iconSet, int iconFrame, int menuId) {
        int iconHeight = 0;
        int titleHeight = 0;
        int bodyHeight = 0;
        int textWidth = width - 3 - 3;
        if (iconFrame >= 0) {
            measureFrame(iconSprites[6], 12, 0);
            int iconWidth = frameBounds[2];
            measureFrame(iconSprites[iconSet & 0x7f], iconFrame, 0);
            // The icon column is at least as wide as frame 12 of icon set 6, so dialogs with
            // different icons keep aligned text.
            if (frameBounds[2] >= iconWidth) {
                iconWidth = frameBounds[2];
            }
            textWidth -= iconWidth + 2;
            iconHeight = frameBounds[3];
        }
        if (title >= 0) {
            setFontPalette(fonts[0], 20);
            int lines;
            titleHeight = ((lines = fonts[0].countLines(getText((short) title), textWidth)) * fonts[0].heights[0] & 0xff) + 3
                    + (lines - 1) * fonts[0].lineSpacing;
        }
        if (body >= 0) {
            setFontPalette(fonts[0], 0);
            int lines;
            bodyHeight = ((lines = fonts[0].countLines(getText((short) body), textWidth)) * fonts[0].heights[0] & 0xff) + 3
                    + (lines - 1) * fonts[0].lineSpacing;
        }
        int base;
        int content;
        // The icon sits beside the text, so the content is as tall as whichever of the two is
        // taller.
        if (iconHeight > titleHeight + bodyHeight) {
            base = 0;
            content = iconHeight;
        } else {
            base = 0;
            content = titleHeight + bodyHeight;
        }
        int height = base + content;
        if (menuId > -1) {
            height += 8;
            int font = dialogStack[(dialogDepth - 1) * 14 + 6] & 3;
            // Adds menu entries with 6 px between them. Adding stops at the first entry that would
            // push the height past the dialog's maximum (field 10) in the top dialog record. Later
            // entries then get no room.
            for (int entry = listStart[activeList]; entry < listEnd[activeList]; entry++) {
                int lines;
                int entryHeight = ((lines = fonts[font].countLines(getText(listEntries[activeList][entry]), width)) * fonts[font].heights[0] & 0xff)
                        + (lines - 1) * fonts[font].lineSpacing;
                if (entry < listEnd[activeList] - 1) {
                    entryHeight += 6;
                }
                if (height + entryHeight > dialogStack[(dialogDepth - 1) * 14 + 10]) {
                    break;
                }
                height += entryHeight;
            }
        }
        // 10 px covers the 5 px top and bottom margins that drawDialog uses.
        height += 10;
        return clamp(height, 0, height);
    }

    /**
     * Grows the top dialog one step per update, width first and then height. It returns false only
     * when the dialog has reached full size, and input is ignored until then.
     */
    private static boolean animateDialog() {
        short targetX = dialogStack[(dialogDepth - 1) * 14 + 7];
        int targetWidth = dialogStack[(dialogDepth - 1) * 14 + 9] << 8;
        if (dialogX < targetX) {
            dialogX = clamp(dialogX + 1, 0, targetX);
            return true;
        }
        if (dialogWidth < targetWidth) {
            // The growth per second is about 3.37 times the target size, cut down to whole pixels.
            // Example: a 150 px width (38400) gives 505 px per second, about 25 px per frame at 50
            // ms.
            dialogWidth = clamp(dialogWidth + (int) ((long) ((int) ((long) targetWidth * 862 >> 8) >> 8 << 8) * frameTime / 1000L), 0, targetWidth);
            return true;
        }
        if (dialogHeight < dialogTargetHeight) {
            int step = (int) ((long) dialogTargetHeight * 862 >> 8) >> 8;
            dialogHeight = clamp(dialogHeight + (int) ((long) (step << 8) * frameTime / 1000L), 0, dialogTargetHeight);
            return true;
        }
        return false;
    }

    private static void drawDialog(int x, int y, int width, int height, int style, int iconSet, int title, int body, int iconFrame, int menuId) {
        // The frame is redrawn only while the dialog is growing or when redraw flag 8 is set.
        // Text, icon and list are drawn only once the dialog has reached full size.
        if ((redrawFlags & 8) == 8 || dialogHeight < dialogTargetHeight) {
            int iconBottom = 0;
            int iconSpace = 0;
            drawFrame(x, y, width, height, -1, -1, 200, false, false, getColor(785), getColor(3985));
            if (dialogHeight >= dialogTargetHeight) {
                int textX = x + 3;
                int textWidth = width - 3 - 3;
                int textY = y + 5;
                int textHeight = height - 5 - 5;
                if (iconFrame > -1) {
                    measureFrame(iconSprites[6], 12, 0);
                    int iconWidth = frameBounds[2];
                    int iconHeight = frameBounds[3];
                    setAnimActive(dialogIcon, true);
                    int iconX = textX;
                    int iconY = textY + (textHeight >> 1) - (iconHeight >> 1);
                    measureFrame(iconSprites[iconSet & 0x7f], iconFrame, 0);
                    // A narrower icon is centered in the reserved column. A wider one widens the
                    // column.
                    if (frameBounds[2] < iconWidth) {
                        iconX += iconWidth - frameBounds[2] >> 1;
                    } else {
                        iconWidth = frameBounds[2];
                    }
                    if (frameBounds[3] < iconHeight) {
                        iconY = textY + (textHeight - frameBounds[3] >> 1);
                    }
                    setAnimPosition(dialogIcon, iconX, iconY);
                    textX += iconWidth + 2;
                    textWidth -= iconWidth + 2;
                    iconBottom = textY + (iconHeight + 3);
                    iconSpace = textHeight - (iconHeight + 3);
                }
                if (title > -1) {
                    int textFlags = 596;
                    // A dialog with only a title uses different text flags from one that also has
                    // a body or a menu.
                    if (body < 0 && menuId < 0) {
                        textFlags = 2644;
                    }
                    int lines = drawWrappedText(title, textX, textY, textWidth, textHeight, textFlags);
                    textY = textY + ((lines * fonts[textFlags & 3].heights[0] & 0xff) + 3) + (lines - 1) * fonts[textFlags & 3].lineSpacing;
                    textHeight = textHeight - ((lines * fonts[textFlags & 3].heights[0] & 0xff) + 3) - (lines - 1) * fonts[textFlags & 3].lineSpacing;
                }
                if (body > -1) {
                    int lines = drawWrappedText(body, textX, textY, textWidth, textHeight, 576);
                    textY = textY + ((lines * fonts[0].heights[0] & 0xff) + 3) + (lines - 1) * fonts[0].lineSpacing;
                    textHeight = textHeight - ((lines * fonts[0].heights[0] & 0xff) + 3) - (lines - 1) * fonts[0].lineSpacing;
                }
                if (menuId > -1) {
                    // When the icon is taller than the text above it, the list starts below the
                    // icon, so the two never overlap.
                    if (iconFrame > -1 && iconBottom > textY) {
                        textY = iconBottom;
                        textHeight = iconSpace;
                    }
                    drawList(textX, textY, textWidth, textHeight, style);
                }
            }
        }
    }

    private static void dialogState(int element, int phase) {
        if (phase == 2) {
            updateAnims();
            if (!animateDialog()) {
                if (isKeyPressed(393248)) {
                    short menuId;
                    // Confirming a dialog that has a menu runs the selected entry's action. If the
                    // action returns false, the dialog stays open and is fully redrawn. Confirming
                    // a dialog without a menu closes it.
                    if ((menuId = dialogStack[(dialogDepth - 1) * 14 + 11]) != -1) {
                        int selected;
                        if ((selected = getSelectedIndex(menuId)) != -1) {
                            int ref = menuId << 16 | selected * 4 & 0xffff;
                            if (runMenuAction(menus[(ref & ~0xffff) >> 16][(ref & 0xffff) + 2],
                                    menus[(ref & ~0xffff) >> 16][(ref & 0xffff) + 3])) {
                                return;
                            }
                        }
                        redrawFlags |= 8;
                        return;
                    }
                    popState();
                    if (eventAfterDialog) {
                        triggerEvent(17);
                    }
                    return;
                }
                if (isKeyPressed(4352)) {
                    setMenuSelection(listSelection[activeList] + 1, true);
                    redrawFlags |= 0xf;
                    return;
                }
                if (isKeyPressed(1028)) {
                    setMenuSelection(listSelection[activeList] - 1, true);
                    redrawFlags |= 0xf;
                    return;
                }
            }
        } else if (phase == 3) {
            drawAnims();
            if (showStateLayer) {
                drawElement(11, 0, 0);
            }
            if (activeOverlay != -1) {
                redrawFlags |= 0xf;
            }
            // Everything is repainted while the menu is inactive or the dialog is still growing.
            // Otherwise only parts flagged by earlier updates are repainted.
            if (menuActive && dialogHeight < dialogTargetHeight || !menuActive) {
                redrawFlags |= 0xf;
            }
            if ((redrawFlags & 0xf) == 15) {
                drawState(element, 15);
                redrawFlags |= 8;
                // Dialog flag 2 shades what lies behind the dialog: the whole 176x144 play area in
                // display mode 4, otherwise only the layout area.
                if ((dialogStack[(dialogDepth - 1) * 14 + 4] & 2) == 2) {
                    int shade;
                    int mode;
                    int overlayX;
                    int overlayY;
                    int overlayWidth;
                    int overlayHeight;
                    if (displayMode == 4) {
                        shade = 127;
                        mode = 0;
                        overlayX = 0;
                        overlayY = 24;
                        overlayWidth = 176;
                        overlayHeight = 144;
                    } else {
                        shade = 127;
                        mode = 0;
                        overlayX = areaX;
                        overlayY = areaY;
                        overlayWidth = areaWidth;
                        overlayHeight = areaHeight;
                    }
                    drawOverlay(shade, mode, overlayX, overlayY, overlayWidth, overlayHeight, graphics);
                }
            }
            restoreGraphics(graphics, 0);
            activeList = 1;
            drawDialog(dialogX, dialogY, dialogWidth >> 8, dialogHeight >> 8, dialogStack[(dialogDepth - 1) * 14 + 6], dialogStack[(dialogDepth - 1) * 14 + 2], dialogStack[(dialogDepth - 1) * 14 + 0],
                    dialogStack[(dialogDepth - 1) * 14 + 1], dialogStack[(dialogDepth - 1) * 14 + 3], dialogStack[(dialogDepth - 1) * 14 + 11]);
            // Dialog flag 1 shows element 16 just below the fully grown dialog.
            if ((dialogStack[(dialogDepth - 1) * 14 + 4] & 1) == 1 && dialogHeight >= dialogTargetHeight) {
                elementFlags[16] |= 1;
                drawElement(16, 144, dialogY + (dialogHeight >> 8) + 3);
                return;
            }
        } else if (phase == 0) {
            // The depth is capped at 16 records.
            dialogDepth = clamp(dialogDepth + 1, 0, 16);
            // -1 marks the size as unset, so the resume phase that follows starts the grow
            // animation.
            dialogHeight = -1;
            dialogWidth = -1;
            if (checkInterrupt()) {
                switchState(8, 0);
                return;
            }
        } else {
            if (phase == 1) {
                // Closing a dialog with menu 2 while dialogSound is set restarts the scene's
                // music. The after-dialog event is kept only if an event is pending.
                if (dialogSound && dialogStack[(dialogDepth - 1) * 14 + 11] == 2) {
                    if (pendingEvent == -1) {
                        eventAfterDialog = false;
                    }
                    dialogSound = false;
                    SoundManager.stop();
                    SoundManager.playMusic(scenes[sceneIndex].getResource(12), -1);
                    soundPaused = false;
                }
                if (dialogIcon != -1) {
                    stopAnim(dialogIcon);
                    freeAnim(dialogIcon);
                    dialogIcon = -1;
                }
                if (dialogAnim != -1) {
                    stopAnim(dialogAnim);
                    freeAnim(dialogAnim);
                    dialogAnim = -1;
                }
                // dialogStack is not cleared on pop. The next showDialog overwrites the record
                // from the template.
                dialogDepth = clamp(dialogDepth - 1, 0, 16);
                dialogHeight = -1;
                dialogWidth = -1;
                return;
            }
            if (phase == 5) {
                activeList = 1;
                short menuId;
                if ((menuId = dialogStack[(dialogDepth - 1) * 14 + 11]) != -1) {
                    initMenu(menuId, dialogStack[(dialogDepth - 1) * 14 + 5], 1);
                }
                dialogTargetHeight = measureDialogHeight(dialogStack[(dialogDepth - 1) * 14 + 9], dialogStack[(dialogDepth - 1) * 14 + 0], dialogStack[(dialogDepth - 1) * 14 + 1],
                        dialogStack[(dialogDepth - 1) * 14 + 2], dialogStack[(dialogDepth - 1) * 14 + 3], dialogStack[(dialogDepth - 1) * 14 + 11]);
                if ((dialogStack[(dialogDepth - 1) * 14 + 4] & 4) == 4) {
                    dialogStack[(dialogDepth - 1) * 14 + 7] = (short) (areaX + (areaWidth >> 1) - (dialogStack[(dialogDepth - 1) * 14 + 9] >> 1));
                    dialogStack[(dialogDepth - 1) * 14 + 8] = (short) (areaY + (areaHeight >> 1) - (dialogTargetHeight >> 1));
                }
                // From here on, the dialog sizes are 8.8 fixed point.
                dialogTargetHeight <<= 8;
                dialogX = dialogStack[(dialogDepth - 1) * 14 + 7];
                dialogY = dialogStack[(dialogDepth - 1) * 14 + 8];
                int height;
                // Resuming after a child dialog has closed restores the full size at once. A new
                // dialog starts at 16 px (4096) and grows.
                if (dialogWidth != -1 && dialogHeight != -1) {
                    dialogWidth = dialogStack[(dialogDepth - 1) * 14 + 9] << 8;
                    height = dialogTargetHeight;
                } else {
                    dialogWidth = 4096;
                    height = 4096;
                }
                dialogHeight = height;
                repaintAll();
                refreshLayout();
                resetInput();
                setSoftKeys(dialogStack[(dialogDepth - 1) * 14 + 12], dialogStack[(dialogDepth - 1) * 14 + 13]);
                // Without flag 1, element 11 gets a new value and no element holds focus.
                if ((dialogStack[(dialogDepth - 1) * 14 + 4] & 1) != 1) {
                    setElementValue(11, 6, 5894);
                    focusElement = -1;
                }
                if (dialogStack[(dialogDepth - 1) * 14 + 3] > -1) {
                    dialogIcon = createAnim(iconSprites[dialogStack[(dialogDepth - 1) * 14 + 2] & 0x7f], 0, 0, 0, dialogStack[(dialogDepth - 1) * 14 + 3], 0, 2, false, false, -1,
                            -1, 0, 0);
                    // The icon animation is created inactive. drawDialog activates it only once
                    // the dialog is fully grown.
                    setAnimActive(dialogIcon, false);
                    return;
                }
            } else if (phase == 4) {
                if (dialogIcon != -1) {
                    stopAnim(dialogIcon);
                    freeAnim(dialogIcon);
                    dialogIcon = -1;
                }
                if (dialogAnim != -1) {
                    stopAnim(dialogAnim);
                    freeAnim(dialogAnim);
                    dialogAnim = -1;
                }
            }
        }
    }

    /**
     * Sets up transition state 25 with the given value and parameter, resets its step counter to
     * 0, and switches to it.
     */
    private static void openTransition(int value, int param) {
        getAnim(20, -1).setMode(3);
        setElementValue(25, 6, value);
        transitionParam = (byte) param;
        transitionStep = 0;
        initState(25, 0, 0);
        changeState(25, 0, false);
    }
}
