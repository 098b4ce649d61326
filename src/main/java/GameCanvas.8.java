import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static Image image;
    public static Graphics bufferGraphics;
    public static int[] pixelBuffer;
    public static int frameCounter = 0;
    public static int levelIndex;
    public static int[] itemFlags;
    public static int dataPos;
    public static Sprite[] panels = new Sprite[2];
    public static boolean needsRedraw;
    public static int bufferWidth;
    public static int[] layerWidth;
    public static int[][] grid;
    public static int cameraY6;
    public static Graphics overlayGraphics;
    public static int currentLevel;
    public static boolean inputHeld;
    public static boolean canMove;
    public static boolean autoMode;
    public static int modeIndex;
    public static int bonusPoints;
    public static short hoverId = (short) -1;
    public static int cameraX;
    public static int animPhase;
    public static int difficulty = 1;
    public static byte[][] chunkTable;
    public static int[] buttonRect;
    public static int dirtyMask;
    public static Sprite[] buttons;
    public static short backdropId;
    public static int[] cellTypes;
    public static int[] dirtyFlags;
    public static int dialogX;
    public static short intervalTable[];
    public static short itemSpriteIds[][];
    public static short itemStyles[][];
    public static short itemModes[][];
    public static int frameCountA[];
    public static int[] colIndex2;
    public static int[] animStartA;
    public static int[] animIndexA;
    public static byte activeAnim;
    public static int leftSlot;
    public static int rightSlot;
    public static int livesLeft;
    public static short flagBits;
    public static boolean[] flagArray;
    public static boolean alternateLayout;

    private static int drawCell(int flags, int rect[], int style, int index) {
        boolean isSelected = index == colIndex2[activeAnim];
        int x = rect[0];
        int y = rect[1];
        int w = rect[2];
        int h = rect[3];

        if (h <= 0) {
            return 0;
        }

        // Unselected rows in modes 8 and 16 whose item mode is 8 still get a preview; the selected
        // row draws its preview inside the mode case, on top of the highlight.
        if (!isSelected && (flags == 8 || flags == 16) && itemModes[activeAnim][index] == 8) {
            drawPreview(x, y, w, h, panels[0], itemSpriteIds[activeAnim][index], false);
        }

        switch (flags) {
            case 0:
                return style;

            case 1:
                // The glyph is skipped when the font height of the cell style is greater than the
                // cell height; x and w are then left unchanged for the text.
                if ((panels[style & 3].widthBytes[0] & 0xFF) > h) {
                    break;
                }
                buttons[6].draw(overlayGraphics, 19, x, y, 0, 0, 0);
                x += 17;
                w -= 17;
                break;

            case 2:
                if ((panels[style & 3].widthBytes[0] & 0xFF) > h) {
                    break;
                }
                buttons[6].draw(overlayGraphics, 4, x, y, 0, 0, 0);
                x += 11;
                w -= 11;
                break;

            case 4:
                if ((panels[style & 3].widthBytes[0] & 0xFF) > h) {
                    break;
                }
                buttons[6].draw(overlayGraphics, 4, x, y, 0, 0, 0);
                x += 11;
                w -= 11;
                break;

            case 8:
                if (isSelected) {
                    fillGradient(x, y + (h >> 1) - 6 + 0, w, 12,
                            3811, 3954, true, true);

                    if (itemModes[activeAnim][index] == 8) {
                        drawPreview(x, y, w, h, panels[1], itemSpriteIds[activeAnim][index], true);
                    }
                    style = 2581;
                }
                break;

            case 16:
                if (isSelected) {
                    if ((itemFlags[levelIndex] & 0x7FFFFFFF) == 8 ||
                            (itemFlags[levelIndex] & 0x7FFFFFFF) == 18) {
                        fillGradient(0, y + (h >> 1) - 6 + 0, 176, 12,
                                expandColor(3811), expandColor(3954), false, true);

                        if (itemModes[activeAnim][index] == 8) {
                            drawPreview(x, y, w, h, panels[1], itemSpriteIds[activeAnim][index], true);
                        }
                    }
                    style = 2581;
                }
                break;

            case 256: {
                panels[1].scrollOffset = 0;
                byte str[] = getTileChunk(itemSpriteIds[activeAnim][index]);
                panels[1].loadFrame(str, false);

                if (isSelected && !alternateLayout) {
                    if (cellTypes[levelIndex] == 4 && flagArray[index]) {
                        // Flagged rows in cell type 4 blink, switching fill color every 6 frames
                        // of a 12-frame cycle.
                        if (frameCounter % 12 > 6) {
                            overlayGraphics.setColor(expandColor(0xFD5));
                        } else {
                            overlayGraphics.setColor(expandColor(0xEED));
                        }
                    } else {
                        overlayGraphics.setColor(expandColor(0xFD5));
                    }
                    overlayGraphics.fillRoundRect(x + 2, y + (h >> 1) - 9 + 3 - 2,
                            w - 4, 12, 4, 4);

                    overlayGraphics.setColor(0);
                    overlayGraphics.drawRoundRect(x + 2, y + (h >> 1) - 9 + 3 - 2,
                            w - 4, 12, 4, 4);

                } else {
                    if (cellTypes[levelIndex] == 4 && flagArray[index]) {
                        if (frameCounter % 12 > 6) {
                            overlayGraphics.setColor(expandColor(0xFD5));
                        } else {
                            overlayGraphics.setColor(expandColor(0xEED));
                        }

                    } else {
                        overlayGraphics.setColor(expandColor(0xEED));
                    }

                    overlayGraphics.fillRoundRect(x + 2, y + (h >> 1) - 9 + 3 - 2,
                            w - 4, 12, 4, 4);

                    overlayGraphics.setColor(0);
                    overlayGraphics.drawRoundRect(x + 2, y + (h >> 1) - 9 + 3 - 2,
                            w - 4, 12, 4, 4);
                }
                break;
            }
            case 512: {
                panels[1].scrollOffset = 0;
                byte str[] = getTileChunk(itemSpriteIds[activeAnim][index]);
                panels[1].loadFrame(str, false);

                int btnSize = 6;
                int btnOff = (Sprite.h >> 1) + btnSize;

                if (isSelected) {
                    drawStyledRect(x, y + (h >> 1) - 6, w, 12,
                            3811, 0x01);
                    /*
                     * Prev / Next buttons
                     */

                    buttons[6].draw(overlayGraphics, 0,
                            x + (w >> 1) + btnOff, y + (h >> 1) - 4,
                            0, 0, 0);
                    buttons[6].draw(overlayGraphics, 0,
                            x + (w >> 1) - btnOff, y + (h >> 1) - 4,
                            1, 0, 0);

                    style = 2577;
                } else {
                    drawStyledRect(x, y + (h >> 1) - 6, w, 12,
                            3954, 0x01);

                }
                break;
            }

            case 1024: {
                // The bevel takes 1.5 times the row height on the left, for example h 12 gives 18
                // pixels, and text space starts after it.
                int circleRad = h + (h / 2);
                int textX = x + circleRad;
                int textY = y;
                int textW = w - circleRad;
                int textH = h;

                style = 2568;

                int textColor = expandColor(0xAA9);
                int circleColor = expandColor(0);
                if (isSelected) {
                    textColor = expandColor(0xEED);
                    circleColor = expandColor(0);
                }

                // An item mode of 0x10 overrides the selected colors, so that row always looks
                // unselected.
                if (itemModes[activeAnim][index] == 0x10) {
                    style = 2576;
                    textColor = expandColor(0xAA9);
                    circleColor = expandColor(0);

                }

                drawBevel(overlayGraphics, textX,
                        y + h, textH, circleColor, textColor);

                /*
                 * Draw Text Space
                 */

                overlayGraphics.setClip(textX, textY, textW, textH);
                overlayGraphics.setColor(textColor);
                overlayGraphics.fillRect(textX, textY, textW, textH);
                overlayGraphics.setColor(circleColor);
                overlayGraphics.drawRect(textX - 1, textY, textW, textH);

                break;
            }

            default:
                break;
        }

        // The x and w of the text area are returned through rect so callers can place text after
        // any leading glyph; y and h are never changed.
        rect[0] = x;
        rect[2] = w;
        return style;
    }

    private static void drawPreview(int x, int y, int w, int h, Sprite sprite, int spriteId, boolean isSelected) {
        byte str[];
        sprite.scrollOffset = 0;
        str = getTileChunk(spriteId);
        sprite.loadFrame(str, false);
        int btnSize = 6;
        int btnOff = (Sprite.h >> 1) + btnSize;
        drawSprite(resolveSprite(22, -1), 22, x + (w >> 1) + btnOff, y + (h >> 1) - 6,
                10, 12, 0);
    }

    private static void drawSprite(Sprite sprite, int index, int x, int y, int w, int h, int alignFlags) {
        if (sprite == null) {
            return;
        }

        int sx = x;
        int sy = y;

        if (index >= 0) {
            layoutLabelAt(sprite, -1, index);

            if ((alignFlags & 0x100) == 0x100) {
                sx += (w - buttonRect[2]);
            } else if ((alignFlags & 0x200) == 0x200) {
                sx += ((w - buttonRect[2]) >> 1);
            }

            if ((alignFlags & 0x400) == 0x400) {
                sy += (h - buttonRect[3]);
            } else if ((alignFlags & 0x800) == 0x800) {
                sy += ((h - buttonRect[3]) >> 1);
            }
            sprite.draw(overlayGraphics, index, sx, sy, 0, 0, 0);
        }
    }

    private static void drawPanel(int x, int y, int w, int h, int iconX, int iconY, int alpha,
            boolean selected, boolean useRoundRect, int fillColor, int borderColor) {
        // Any alpha below 0xFF takes the buffered path, which composites through pixelBuffer; an
        // alpha of 0xFF or more draws opaque rounded rects directly, and useRoundRect is ignored
        // there.
        if (alpha < 0xFF) {
            int dstOff = 0;
            int px = x - 1;
            int py = y - 1;
            int width = w + 2;
            int height = h + 2;

            // A visible icon needs 7 extra rows in the buffer so it is not cut off below the
            // frame.
            if (iconX != -1 && iconY != -1) {
                height += 7;
            }
            /*
             * Buffer Image
             */
            bufferGraphics.setClip(0, 0, width, height);
            bufferGraphics.setColor(0xFF00FF);
            bufferGraphics.fillRect(0, 0, width, height);

            if (!useRoundRect) {
                bufferGraphics.setColor(fillColor);
                bufferGraphics.fillRect(1, 1, w, h);
                bufferGraphics.setColor(borderColor);
                bufferGraphics.drawRect(0, 0, w + 2 - 1, h + 2 - 1);
            } else {
                byte arcSize = 8;
                bufferGraphics.setColor(fillColor);
                bufferGraphics.fillRoundRect(1, 1, w, h, arcSize, arcSize);
                bufferGraphics.setColor(borderColor);
                bufferGraphics.drawRoundRect(0, 0, w + 2 - 1, h + 2 - 1, arcSize, arcSize);
            }

            if (iconX != -1 && iconY != -1) {
                int flip = (!selected ? 6 : 5);
                // iconY is made relative to the buffer, whose origin sits one pixel above and left
                // of the panel.
                buttons[6].draw(bufferGraphics, flip, iconX,
                        iconY - y + 1, 0, 0, 0);
            }

            image.getRGB(pixelBuffer, dstOff, width, 0, 0, width, height);

            /*
             * Set transparency
             */
            int pixelLen = width * height;

            // Walks from index width*height down to 0, so it touches one element past the copied
            // pixels; pixelBuffer must hold at least width*height+1 ints or this throws.
            for (int i = pixelLen; i >= 0; --i) {
                // Magenta 0xFF00FF is the color key painted first; those pixels get alpha 0 and
                // every other pixel gets the requested alpha in the top byte.
                int pixel = pixelBuffer[i] & 0xFFFFFF;
                pixelBuffer[i] = pixel | ((pixel == 0xFF00FF) ? 0 : (alpha << 24));
            }
            overlayGraphics.drawRGB(pixelBuffer, dstOff, width, px, py, width, height, true);
            return;
        }

        overlayGraphics.setColor(borderColor);
        overlayGraphics.fillRoundRect(x - 1, y - 1, w + 2, h + 2, 8, 8);
        overlayGraphics.setColor(fillColor);
        overlayGraphics.fillRoundRect(x, y, w, h, 8, 8);

        if (iconX != -1 && iconY != -1) {
            int tile = !selected ? 6 : 5;
            buttons[6].draw(overlayGraphics, tile, iconX, iconY, 0, 0, 0);
        }
    }

    private static boolean drawMarker(int slot, int halfW, int halfH, int tileType, int param2) {
        // A negative backdropId means there is no backdrop; the return value is true only in that
        // case.
        if (backdropId < 0) return true;
        initLayer(panels[0], 0);
        setupPanel(panels[0], 0);
        byte sprite[] = getTileChunk(backdropId);
        drawText(panels[0], overlayGraphics, sprite, slot + 18, halfW + (halfH >> 1), 6, tileType, param2, 3);
        return false;
    }

    private static void drawItemList(int x, int y, int w, int h, int mode) {
        if (frameCountA[activeAnim] <= 0)
            return;

        if (mode == 32 || mode == 64) {
            return;
        }

        y += 4;
        h -= 4;

        int cy = y;

        if (mode == 16) {
            cy += 9;

            updateSlotFlags(9, 8, 0x1000, -1);

            if (animStartA[activeAnim] > 0) {
                overlayGraphics.setColor(0xFFFFFF);

                for (int i = 0; i < 3; ++i) {
                    overlayGraphics.drawLine(88 - i, cy + i - 6, 88 + i, cy + i - 6);
                }
            }
            h -= 7;
        }

        // Rows are drawn from the scroll start and stop at the first row whose text does not fully
        // fit; animIndexA ends up as the index of the last row drawn completely.
        for (int i = animStartA[activeAnim]; i < frameCountA[activeAnim]; ++i) {

            int cellX = x;
            int cellW = w;
            int cellH = h - (cy - y);

            int style = itemStyles[activeAnim][i];

            if ((style & 0x800) == 0x800) {
                // Style bit 0x800 caps the cell at 9 pixels high; it is checked again after
                // drawCell because that call can return another style.
                if (9 < cellH) {
                    cellH = 9;
                }
            }

            buttonRect[0] = cellX;
            buttonRect[1] = cy;
            buttonRect[2] = cellW;
            buttonRect[3] = cellH;

            int newStyle = drawCell(mode, buttonRect, style, i);
            cellX = buttonRect[0];
            cellW = buttonRect[2];

            if ((newStyle & 0x800) == 0x800) {
                if (9 < cellH) {
                    cellH = 9;
                }
            }

            byte str[] = getTileChunk(itemSpriteIds[activeAnim][i]);
            int preheight = drawFrame(str, cellX, cy, cellW, cellH, newStyle, 0);
            animIndexA[activeAnim] = i;
            int height = drawFrameSimple(str, cellX, cy, cellW, cellH, newStyle);

            // A row counts as drawn only when the measured line count matches the pre-measure and
            // is not zero; a mismatch means the text was clipped.
            if (preheight != 0 && height == preheight) {
                if (itemSpriteIds[activeAnim][i] == 0xf03 && (flagBits & 0x40) == 0x40) {

                    int measureRange = panels[newStyle & 3].measureRange(str, 0, str.length - 1);
                    updateSlotFlags(9, 8, 0x4000, -1);
                    setSlotRect(9, 8, 0x58 + (measureRange >> 1) + 8, cy, 21, 7);
                }

                // Line height comes from the style of row 0, not the current row: the font height
                // times the lines plus 4 pixels of spacing between lines.
                cy += ((panels[itemStyles[activeAnim][0] & 3].widthBytes[0] & 0xff) * preheight) + (preheight - 1)
                        * 4;

                if (mode == 0x100) {
                    y += 0;
                    cy += 6 + 2 + 3;
                } else if (mode == 0x200) {
                    cy += 6 + 2 + 3;
                } else {
                    cy += 6;
                }
            } else {
                animIndexA[activeAnim]--;

                if (mode == 16) {
                    overlayGraphics.setColor(0xFFFFFF);
                    for (int j = 0; j < 3; ++j) {
                        overlayGraphics.drawLine(88 - j, cy - j, 88 + j, cy - j);
                    }
                }
                break;
            }
        }
    }

    private static void drawItemColumn(int x, int y, int w, int h, int mode) {

        if (frameCountA[activeAnim] <= 0)
            return;

        if (mode == 32 || mode == 64) {
            return;
        }

        int cntItems = frameCountA[activeAnim];
        // Items overlap: each cell is w/n plus a third of that wide, and the next cell starts two
        // thirds of a cell width to the left. For example w 176 and 4 items give a 44+14=58 cell
        // and a 38 step.
        int cnw = w / cntItems;
        int cnh = cnw / 3;
        cnw += cnh;

        int cy = y;
        int cx = x + w - cnw;

        for (int i = cntItems - 1; i >= 0; --i) {

            int cellH = h - (cy - y);

            int style = itemStyles[activeAnim][i];

            buttonRect[0] = cx;
            buttonRect[1] = cy;
            buttonRect[2] = cnw;
            buttonRect[3] = cellH;

            int newStyle = drawCell(mode, buttonRect, style, i);
            int textX = buttonRect[0] + (buttonRect[3] + (buttonRect[3] >> 1));
            int textW = buttonRect[2] - (buttonRect[3] + (buttonRect[3] >> 1));

            byte str[] = getTileChunk(itemSpriteIds[activeAnim][i]);
            int animPreH = drawFrame(str, textX, cy + 1, textW, cellH, newStyle, 0);
            animIndexA[activeAnim] = i;

            // The cast to byte truncates the measured width before it is compared with the
            // drawFrame result.
            int prevW = (byte) panels[newStyle & 3].measureWidth(str, textW);

            if (animPreH == 0 || prevW != animPreH) {
                animIndexA[activeAnim]--;
                break;
            }

            cx -= (cnw * 2 / 3);
        }

        // This second pass redraws only the column at colIndex2, on top of its neighbours, keeping
        // the same right-to-left spacing.
        int dy = y;
        int dx = x + w - cnw;
        for (int i = cntItems - 1; i >= colIndex2[activeAnim]; --i) {
            if (i == colIndex2[activeAnim]) {

                int cellH = h - (dy - y);

                int style = itemStyles[activeAnim][i];

                buttonRect[0] = dx;
                buttonRect[1] = dy;
                buttonRect[2] = cnw;
                buttonRect[3] = cellH;

                int newStyle = drawCell(mode, buttonRect, style, i);
                int textX = buttonRect[0] + (buttonRect[3] + (buttonRect[3] >> 1));
                int textW = buttonRect[2] - (buttonRect[3] + (buttonRect[3] >> 1));

                byte str[] = getTileChunk(itemSpriteIds[activeAnim][i]);
                int animPreH = drawFrame(str, textX, dy + 1, textW, cellH, newStyle, 0);
                animIndexA[activeAnim] = i;

                int prevW = (byte) panels[newStyle & 3].measureWidth(str, textW);

                if (animPreH == 0 || prevW != animPreH) {
                    animIndexA[activeAnim]--;
                    return;
                }
            }
            dx -= (cnw * 2 / 3);
        }
    }

    private static void drawStyledRect(int x, int y ,int w, int h, int innerColor, int flagBits) {
        if (innerColor < 0) {
            return;
        }

        // The shift binds before the mask, so this is flagBits & 0xFF0 shifted down by 4, giving
        // bits 4..11 as alpha; with flagBits 0x01 the alpha is 0 and the shape is drawn straight
        // onto the overlay.
        int borderAlpha = (flagBits & 0xff << 4) >> 4;

        Graphics gfx = overlayGraphics;
        int dx = x, dy = y;

        // A non-zero alpha routes drawing through the off-screen buffer at origin 0,0, so w and h
        // must fit inside image or getRGB below fails.
        if (borderAlpha > 0) {
            dx = 0;
            dy = 0;
            bufferGraphics.setClip(0, 0, w, h);

            bufferGraphics.setColor(0xFF00FF);
            bufferGraphics.fillRect(0, 0, w, h);
            gfx = bufferGraphics;
        }

        int color = expandColor(innerColor);
        gfx.setColor(color);

        switch (flagBits & 0xF) {
            case 0x01: {
                gfx.fillRect(dx, dy, w, h);
                break;
            }
            case 0x02: {
                gfx.drawRect(dx, dy, w - 0x01, h - 0x01);
                break;
            }
            case 0x04: {
                gfx.drawRoundRect(dx, dy, w - 0x02, h - 0x02, 2, 2);
                break;
            }
            case 0x08: {
                gfx.fillRoundRect(dx, dy, w, h, 2, 2);
                break;
            }
            case 0x0C: {
                fillRgbRect(127, color, dx, dy, w, h, gfx);
                break;
            }
        }

        if (borderAlpha > 0) {
            int buffIndex = 0;
            int side = w * h;
            image.getRGB(pixelBuffer, buffIndex, w, 0, 0, w, h);

            // Same color-key pass as the panel buffer: it starts at index w*h, so pixelBuffer
            // needs w*h+1 entries, and the extra element is rewritten but not drawn.
            for (int k = side; k >= buffIndex; --k) {
                int pixel = pixelBuffer[k] & 0x00FFFFFF;
                pixelBuffer[k] = ((pixel == 0xFF00FF) ? 0 : (borderAlpha << 24)) | pixel;
            }
            overlayGraphics.drawRGB(pixelBuffer, 0, w, x, y, w, h, true);
        }
    }

    private static void fillGradient(int x, int y, int w, int h, int clrMin, int clrMax, boolean isCentered, boolean isDirectionX) {
        int min = !isDirectionX ? y : x;
        int max = !isDirectionX ? (y + h) : (x + w);
        // When centered, the ramp runs min to max up to the midpoint, then the steps are negated
        // so it runs back toward the start color; when not centered, index is max and the ramp
        // never reverses.
        int index = isCentered ? !isDirectionX ? (y + (h >> 1)) : x + (w >> 1) : max;
        int axis = !isDirectionX ? h : w;

        clrMin = expandColor(clrMin);
        clrMax = expandColor(clrMax);
        int r1 = clrMin >> 16 & 255, g1 = clrMin >> 8 & 255, b1 = clrMin >> 0 & 255;
        int r2 = (clrMax >> 16 & 255), g2 = (clrMax >> 8 & 255), b2 = (clrMax >> 0 & 255);
        // Channel steps are kept in fixed point with 7 fractional bits so that small color
        // differences over a wide axis do not round away to zero; an axis of 0 (w or h of 0)
        // throws ArithmeticException.
        r2 = ((r2 - r1) << 7) / axis;
        g2 = ((g2 - g1) << 7) / axis;
        b2 = ((b2 - b1) << 7) / axis;
        r1 = r1 << 7;
        g1 = g1 << 7;
        b1 = b1 << 7;

        for (int i = min; i < max; i++) {

            // After the reversal index is set to max, so the sign flips only once.
            if (i > index) {
                index = max;
                r2 = -r2;
                g2 = -g2;
                b2 = -b2;
            }
            overlayGraphics.setColor(0xFF000000 | (r1 >> 7) << 16 | (g1 >> 7) << 8 | (b1 >> 7));

            if (isDirectionX) {
                overlayGraphics.fillRect(i, y, 1, h);
            } else {
                overlayGraphics.fillRect(x, i, w, 1);
            }
            r1 += r2;
            g1 += g2;
            b1 += b2;
        }
    }

    // Expands a 12-bit 0xRGB color to 24-bit 0xRRGGBB.
    private static int expandColor(int color) {
        // Example for 0xABC: spread becomes 0xA0BC, then the next line produces 0xAABBCC; each
        // 4-bit channel is copied into both nibbles of its byte.
        int spread = (color & ~0xf) << 8 | color;
        return (spread & ~0xff00) << 4 | spread & ~0xff0;
    }

    private static void drawLives(int x, int y, int w, int lives) {
        Sprite sprite = resolveSprite(17, -1);

        int dy = y;
        int dx = x;
        int dw = w;
        // Lives up to livesLeft use frame 0 and the rest use frame 1; each icon is offset by a
        // tenth of w.
        int remainingLives = livesLeft / 1;

        for (int i = 0; i < lives; i++) {
            sprite.draw(overlayGraphics,
                    (i < remainingLives ? 0 : 1), dx, dy, 0, 0, 0);
            dx += dw / 10;
        }
    }

    private static void selectSlots(int f, int q5) {
        leftSlot = f;
        rightSlot = q5;

        short xMin;
        short xMax;

        // Passing -1 for both clears the range; a single -1 would index intervalTable at -3 and
        // throw.
        if (f == -1 && q5 == -1) {
            xMax = -1;
            xMin = -1;
        } else {
            // intervalTable holds 3 shorts per slot; entry 0 is used for the range here and entry
            // 1 is the command sent by handleSelectKey.
            xMin = intervalTable[leftSlot * 3 + 0];
            xMax = intervalTable[rightSlot * 3 + 0];
        }

        setRange(xMin, xMax);
        needsRedraw = true;
    }

    private static void setFocus(int f, int q5) {
        dialogX = f;

        if (dialogX >= 0)
            buttons[5].setValue(q5);
    }

    private static void handleSelectKey() {
        int type = -1;

        // The left slot wins when both keys are held.
        if (isKeyHeld(65536) && leftSlot != -1) {
            type = leftSlot;
        } else if (isKeyHeld(131072) && rightSlot != -1) {
            type = rightSlot;
        }

        if (type != -1) {
            processCommand(intervalTable[type * 3 + 1], 0);
        }
    }

    private static void drawSelectionHint() {
        if (!needsRedraw) return;

        if (dialogX < 0) return;
        if (leftSlot == -1 && rightSlot == -1) return;

        overlayGraphics.setClip(0, 185, 176, 10);
        buttons[5].draw(overlayGraphics, dialogX, 0, 185, 0, 0, 0);
    }

    private static void refreshLayout(int animId) {
        activateRecord(animId);

        if (canMove) {
            dirtyFlags[12] |= 1;
        }
        if (autoMode) {
            dirtyFlags[11] |= 1;
        }
        dirtyMask |= 0xf;
        needsRedraw = true;
    }

    private static void resetSlots(int animId) {

        // Exactly 64 slots are reset, so each row of the item tables must have at least 64
        // entries.
        for (int i = 0; i < 64; i++) {
            itemSpriteIds[animId][i] = -1;
            itemStyles[animId][i] = 0;
            itemModes[animId][i] = 4;
        }
        frameCountA[animId] = 0;

        // A cell type of -1 means no slot marking is applied after the reset.
        if (cellTypes[levelIndex] != -1) {
            markMatchingSlot(cellTypes[levelIndex], 4);
            markMatchingSlot(cellTypes[levelIndex], 30);
            markMatchingSlot(cellTypes[levelIndex], 6);
        }
    }
}
