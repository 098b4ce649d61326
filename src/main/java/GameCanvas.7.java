import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    public static boolean running = true;
    public static int frameCounter = 0;
    public static int dataPos;
    public static Sprite[] panels = new Sprite[2];
    public static int currentState;
    public static int nextState;
    public static int menuIndex;
    public static int menuOffset;
    public static boolean needsRedraw;
    public static Image backImage;
    public static int backImageWidth;
    public static int backImageHeight;
    public static int[][] levelData;
    public static short[][][][] animationFrames;
    public static int scrollX;
    public static int scrollY;
    public static Graphics overlayGraphics;
    public static byte[] saveData;
    public static boolean paused;
    public static int bannerX;
    public static Sprite currentItem;
    public static short hoverId = -1;
    public static long elapsedTicks;
    public static Sprite[] cachedSprites;
    public static int[] loadSlots;
    public static byte cacheSlot;
    public static short[] cellFlags;
    public static int optionCount;
    public static int cameraX;
    public static int cameraY;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static byte[][] chunkTable;
    public static int[] buttonRect;
    public static Sprite[] buttons;
    public static Sprite[] dialogs;
    public static short tileOffsetA;
    public static short tileOffsetB;
    public static short fontOffsetA;
    public static short fontOffsetB;
    public static short barOffsetA;
    public static short barOffsetB;
    public static short[][] itemTable;
    public static int clipOffsetX;
    public static int clipOffsetY;
    public static int[] dirtyFlags;
    public static int[] dirtyFlags2;
    public static int[] frameCountA;
    public static int[] colIndex2;
    public static int[] animStartA;
    public static int[] animIndexA;
    public static byte activeAnim;
    public static byte frameIndexA;
    public static byte frameIndexB;
    public static int scrollTicks;
    public static int curCol;
    public static int curRow;
    public static int prevCol;
    public static int prevRow;
    public static int spanX;
    public static int cursorExtra;
    public static short[][] optionTable;
    public static byte queueSize;
    public static byte scaleStep;
    public static boolean skipFlag;
    public static short pendingSlotB;
    public static boolean alternateLayout;
    public static boolean barHidden;

    // Each slot occupies eight shorts: type, argument, flags, x, y, width, height, linked slot.
    private static final int SLOT_TYPE = 0;
    private static final int SLOT_ARG = 1;
    private static final int SLOT_FLAGS = 2;
    private static final int SLOT_X = 3;
    private static final int SLOT_Y = 4;
    private static final int SLOT_W = 5;
    private static final int SLOT_H = 6;
    private static final int SLOT_LINK = 7;
    private static final int FLAG_INVISIBLE = 4096;
    private static final int FLAG_BACKGROUND = 8192;
    private static final int FLAG_CENTER_TEXT = 64;
    private static final int FLAG_SCROLL_MODE_A = 768;
    private static final int FLAG_SCROLL_MODE_B = 3072;
    private static final int DIRTY_FLAG_OBJECT = 1;
    private static final int DIRTY_PARTIAL = 2;
    private static final int DIRTY_BUTTON = 4;

    private static void markMatchingSlot(int screen, int type) {
      for (int offset = 0, length = itemTable[screen].length, slot = 0; offset < length; slot++, offset += SLOT_LINK + 1)
        if (itemTable[screen][offset + SLOT_TYPE] == type) {
          dirtyFlags2[screen] |= (1 << slot);
          return;
        }
    }

    private static void setSlotAttr(int screen, int slot, int value) {
      if (itemTable[screen][slot * (SLOT_LINK + 1) + SLOT_ARG] != value) {
        itemTable[screen][slot * (SLOT_LINK + 1) + SLOT_ARG] = (short) value;
        updateSlotFlags(screen, slot, FLAG_BACKGROUND, 0);
      }
    }

    private static int getSlotAttr(int screen, int slot) {
      return itemTable[screen][slot * (SLOT_LINK + 1) + SLOT_ARG];
    }

    private static void setSlotType(int screen, int slot, int type) {
      if (itemTable[screen][slot * (SLOT_LINK + 1) + SLOT_TYPE] != type) {
        itemTable[screen][slot * (SLOT_LINK + 1) + SLOT_TYPE] = (short) type;
        updateSlotFlags(screen, slot, FLAG_BACKGROUND, 0);
      }
    }

    private static void updateSlotFlags(int screen, int slot, int setMask, int clearMask) {
      int index = slot * (SLOT_LINK + 1) + SLOT_FLAGS;
      dirtyFlags2[screen] |= (1 << slot);
      itemTable[screen][index] &= ~clearMask;
      itemTable[screen][index] |= setMask;
    }

    private static boolean hasSlotFlag(int screen, int slot, int mask) {
      int index = slot * (SLOT_LINK + 1) + SLOT_FLAGS;
      return ((itemTable[screen][index] & mask) != 0) ? true : false;
    }

    private static void setSlotRect(int screen, int slot, int x, int y, int width, int height) {
      int base = slot * (SLOT_LINK + 1);
      dirtyFlags2[screen] |= (1 << slot);
      itemTable[screen][base + SLOT_X] = (short) x;
      itemTable[screen][base + SLOT_Y] = (short) y;
      itemTable[screen][base + SLOT_W] = (short) width;
      itemTable[screen][base + SLOT_H] = (short) height;
    }

    private static void loadSlotRect(int screen, int slot) {
      int base = slot * (SLOT_LINK + 1);
      buttonRect[0] = itemTable[screen][base + SLOT_X];
      buttonRect[1] = itemTable[screen][base + SLOT_Y];
      buttonRect[2] = itemTable[screen][base + SLOT_W];
      buttonRect[3] = itemTable[screen][base + SLOT_H];
    }

    private static void clearSlotFlag(int screen, int slot, int mask) {
      int index = slot * (SLOT_LINK + 1) + SLOT_FLAGS;
      itemTable[screen][index] &= (short) ~mask;
    }

    private static void showSlot(int screen, int slot) {
      int index = slot * (SLOT_LINK + 1) + SLOT_FLAGS;
      if ((itemTable[screen][index] & FLAG_INVISIBLE) == FLAG_INVISIBLE) {
        dirtyFlags2[screen] |= (1 << slot);
        itemTable[screen][index] &= ~FLAG_INVISIBLE;
      }
    }

    private static void hideSlot(int screen, int slot) {
      int index = slot * (SLOT_LINK + 1) + SLOT_FLAGS;
      if ((itemTable[screen][index] & FLAG_INVISIBLE) != FLAG_INVISIBLE) {
        dirtyFlags2[screen] |= (1 << slot);
        itemTable[screen][index] |= FLAG_INVISIBLE;
      }
    }

    private static boolean isSlotVisible(int screen, int slot) {
      int index = slot * (SLOT_LINK + 1) + SLOT_FLAGS;
      if ((itemTable[screen][index] & FLAG_INVISIBLE) == FLAG_INVISIBLE)
        return false;
      return true;
    }

    private static void setupClip(int screen, int offsetX, int offsetY) {
      boolean flag = false;
      clipOffsetX = offsetX;
      clipOffsetY = offsetY;
      if ((dirtyFlags[screen] & DIRTY_FLAG_OBJECT) == DIRTY_FLAG_OBJECT) {
        overlayGraphics.setClip(0, 0, 176, 195);
        dirtyFlags2[screen] |= 0xFFFFFFFF;
        needsRedraw = true;
      } else if ((dirtyFlags[screen] & DIRTY_PARTIAL) == DIRTY_PARTIAL) {
        overlayGraphics.setClip(Math.min(prevCol, curCol) - cameraX + (viewWidth >> 1) + viewX - (spanX >> 1), Math.min(prevRow, curRow) - cameraY + (viewHeight >> 1) + viewY, Math.abs(prevCol - curCol) + spanX, Math.abs(prevRow - curRow) + cursorExtra);
        flag = true;
        dirtyFlags2[screen] |= 0xFFFFFFFF;
      } else if ((dirtyFlags[screen] & DIRTY_BUTTON) == DIRTY_BUTTON) {
        overlayGraphics.setClip(buttonRect[0], buttonRect[1], buttonRect[2], buttonRect[3]);
        flag = true;
        dirtyFlags2[screen] |= 0xFFFFFFFF;
      }
      drawAllSlots(screen, flag);
      dirtyFlags[screen] = 0;
    }

    private static Sprite resolveSprite(int type, int option) {
      if (type == 16)
        return buttons[6];
      else if (type == 17)
        return dialogs[1];
      else if (type == 20)
        return buttons[3];
      else if (type == 21)
        return buttons[4];
      else if (type == 22)
        return buttons[6];
      else if (type == 23)
        return dialogs[4];
      else if (type == 28) {
        if (option != -1) {
          short spriteId;
          if (isSpriteLoaded(spriteId = optionTable[option][2]))
            currentItem = getSprite(spriteId);
          else {
            loadSlots[cacheSlot] = -235;
            if (cachedSprites[cacheSlot] != null)
              cachedSprites[cacheSlot].release();
            cachedSprites[cacheSlot] = null;
            System.gc();
            loadSlots[cacheSlot] = spriteId;
            cachedSprites[cacheSlot] = loadSprite(spriteId, 0, true, false);
            currentItem = cachedSprites[cacheSlot];
            cacheSlot = (byte) ((cacheSlot + 2) % 1);
          }
        }
        return currentItem;
      } else if (type == 29)
        return buttons[2];
      else if (type == 24)
        return dialogs[5];
      else if (type == 25)
        return dialogs[6];
      else if (type == 19)
        return buttons[0];
      else if (type == 18)
        return buttons[1];
      else if (type == 26)
        return dialogs[7];
      return null;
    }

    private static void drawSlot(int screen, int slot, boolean clipped) {
      int base = slot * (SLOT_LINK + 1);
      short type = itemTable[screen][base + SLOT_TYPE];
      short arg = itemTable[screen][base + SLOT_ARG];
      short x = itemTable[screen][base + SLOT_X];
      short y = itemTable[screen][base + SLOT_Y];
      short width = itemTable[screen][base + SLOT_W];
      short height = itemTable[screen][base + SLOT_H];
      short flags = itemTable[screen][base + SLOT_FLAGS];
      short link = itemTable[screen][base + SLOT_LINK];
      short drawX = (short) (x + clipOffsetX);
      short drawY = (short) (y + clipOffsetY);
      if (clipped && (flags & FLAG_BACKGROUND) != FLAG_BACKGROUND && (flags & 16384) != 16384 && (flags & 32768) != 32768) {
        // Restrict drawing to the part of the slot (with a 2 pixel margin) inside the current clip.
        int clipX = overlayGraphics.getClipX();
        int clipY = overlayGraphics.getClipY();
        int clipWidth = overlayGraphics.getClipWidth();
        int clipHeight = overlayGraphics.getClipHeight();
        int left = clamp(drawX - 2, clipX, clipX + clipWidth);
        int top = clamp(drawY - 2, clipY, clipY + clipHeight);
        int visibleWidth = clamp(drawX + width + 2, clipX, clipX + clipWidth) - left;
        int visibleHeight = clamp(drawY + height + 2, clipY, clipY + clipHeight) - top;
        if (visibleWidth <= 0 || visibleHeight <= 0)
          return;
        overlayGraphics.setClip(left, top, visibleWidth, visibleHeight);
      } else {
        overlayGraphics.setClip(drawX, drawY, width, height);
      }
      if (skipSlotDraw(screen, slot, link, flags))
        return;
      switch (type) {
        case 0:
          drawTileById(arg, drawX, drawY, width, height, flags);
          break;
        case 2:
          formatNumber(arg, saveData, 2, '\u0000');
          drawFrame(saveData, drawX, drawY, width, height, flags, 0);
          break;
        case 3:
          formatNumber(arg, saveData, 1, ',');
          drawFrame(saveData, drawX, drawY, width, height, flags, 0);
          break;
        case 4:
          drawItemList(drawX, drawY, width, height, flags);
          break;
        case 5:
          drawPanel(drawX, drawY, width, height, -1, -1, 255, false, true, 0, -2236963);
          break;
        case 6: {
          boolean scrollable = animStartA[activeAnim] != 0 ? true : animIndexA[activeAnim] + 1 != frameCountA[activeAnim] ? true : false;
          boolean canScrollUp = scrollable && colIndex2[activeAnim] > 0;
          boolean canScrollDown = scrollable && animIndexA[activeAnim] + 1 < frameCountA[activeAnim];
          applyEffects(drawX, drawY, height, canScrollUp, canScrollDown, tileOffsetA, tileOffsetB);
          break;
        }
        case 7:
          if (!barHidden) {
            if (bannerX != 3 && !alternateLayout) {
              if (frameCountA[activeAnim] < 4)
                applyEffects(drawX, drawY, height - (4 - frameCountA[activeAnim]) * 18, true, true, barOffsetA, barOffsetB);
              else
                applyEffects(drawX, drawY, height, true, true, barOffsetA, barOffsetB);
            } else if (frameCountA[activeAnim] < 3) {
              applyEffects(drawX, drawY, height - (3 - frameCountA[activeAnim]) * 18, true, true, barOffsetA, barOffsetB);
            } else {
              applyEffects(drawX, drawY, height, true, true, barOffsetA, barOffsetB);
            }
          }
          break;
        case 8:
          if (arg != -1) {
            byte[] text = getTileChunk(arg);
            byte lineCount = (byte) panels[flags & 3].measureText(text, width - 11);
            byte drawnLines = (byte) drawFrame(text, drawX, drawY + 4, width - 11, height, flags, frameIndexA);
            frameIndexB = (byte) (lineCount - drawnLines);
            boolean canScrollUp = frameIndexA > 0;
            boolean canScrollDown = frameIndexA + drawnLines < lineCount;
            applyEffects(drawX + width - 11, drawY + 4, height, canScrollUp, canScrollDown, fontOffsetA, fontOffsetB);
          }
          break;
        case 9:
          drawStyledRect(drawX, drawY, width, height, arg, flags);
          break;
        case 10:
          fillGradient(drawX, drawY, width, height, arg, flags, false, false);
          break;
        case 11:
          fillGradient(drawX, drawY, width, height, arg, flags, true, false);
          break;
        case 12:
          fillGradient(drawX, drawY, width, height, arg, flags, false, true);
          break;
        case 13:
          fillGradient(drawX, drawY, width, height, arg, flags, true, true);
          break;
        case 14:
          drawLives(drawX, drawY, width, arg);
          break;
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26: {
          Sprite sprite = resolveSprite(type, -1);
          drawSprite(sprite, arg, drawX, drawY, width, height, flags);
          break;
        }
        case 27: {
          Sprite sprite1 = resolveSprite(type, -1);
          if (sprite1 != null) {
            int frameCount = sprite1.getFrameCount(arg);
            int frame = (scaleStep + 1) * frameCount / queueSize;
            if (frame >= frameCount)
              frame = frameCount - 1;
            layoutMapping(sprite1, arg, frame);
            overlayGraphics.setClip(drawX, drawY, width, height);
            sprite1.paint(overlayGraphics, arg, frame, drawX, drawY, 0, 0, 0);
          }
          break;
        }
        case 28: {
          Sprite sprite2 = resolveSprite(type, arg);
          if (sprite2 != null && hoverId == -1) {
            int frame = optionCount <= -1 ? 0 : optionCount;
            layoutMapping(sprite2, frame, 0);
            int spriteX = drawX - buttonRect[2];
            int spriteY = drawY - buttonRect[3];
            int spriteWidth = buttonRect[2];
            int spriteHeight = buttonRect[3];
            overlayGraphics.setClip(spriteX, spriteY, spriteWidth, spriteHeight);
            hoverId = drawSpriteFull(sprite2, 0, spriteX, spriteY, frame, 0, 2, false, false, -1, -1, 0, 0);
          }
          break;
        }
        case 29: {
          Sprite sprite3 = resolveSprite(type, flags);
          if (sprite3 != null && pendingSlotB == -1) {
            layoutMapping(sprite3, flags, 0);
            short spriteX = drawX;
            short spriteY = drawY;
            int spriteWidth = buttonRect[2];
            int spriteHeight = buttonRect[3];
            overlayGraphics.setClip(spriteX, spriteY, spriteWidth, spriteHeight);
            pendingSlotB = drawSpriteFull(sprite3, 0, spriteX, spriteY, flags, 0, 2, false, false, -1, -1, 0, 0);
          }
          break;
        }
        case 30:
          drawItemColumn(drawX, drawY, width, height, flags);
          break;
        default:
          break;
      }
      dirtyFlags2[screen] &= ~(1 << slot);
      clearSlotFlag(screen, slot, FLAG_BACKGROUND);
      if ((flags & 16384) == 16384 || (flags & 32768) == 32768)
        dirtyFlags2[screen] |= 1 << slot;
    }

    private static void drawAllSlots(int screen, boolean clipped) {
      int clipX = 0;
      int clipY = 0;
      int clipWidth = 0;
      int clipHeight = 0;
      if (clipped) {
        clipX = overlayGraphics.getClipX();
        clipY = overlayGraphics.getClipY();
        clipWidth = overlayGraphics.getClipWidth();
        clipHeight = overlayGraphics.getClipHeight();
      }
      for (int offset = 0, length = itemTable[screen].length, slot = 0; offset < length; slot++, offset += SLOT_LINK + 1)
        if ((dirtyFlags2[screen] & (1 << slot)) == (1 << slot) || (itemTable[screen][offset + SLOT_LINK] != -1 && (dirtyFlags2[screen] & (1 << itemTable[screen][offset + SLOT_LINK])) == (1 << itemTable[screen][offset + SLOT_LINK]))) {
          if (clipped)
            overlayGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
          drawSlot(screen, slot, clipped);
        }
    }

    private static boolean skipSlotDraw(int screen, int slot, int linkedSlot, int flags) {
      if (linkedSlot >= 0)
        drawSlot(screen, linkedSlot, true);
      if ((flags & FLAG_INVISIBLE) != 0) {
        dirtyFlags2[screen] &= ~(1 << slot);
        return true;
      } else if ((flags & 16384) != 0) {
        if (screen == 12 && skipFlag)
          return false;
        // Blinking slots are hidden during part of each 12-frame cycle.
        if (frameCounter % 12 > 6)
          return true;
      }
      return false;
    }

    private static int drawTileById(int id, int x, int y, int width, int height, int flags) {
      if (id < 0)
        return 0;
      return drawFrame(getTileChunk((short) id), x, y, width, height, flags, 0);
    }

    private static int drawFrame(byte[] text, int x, int y, int width, int height, int flags, int startLine) {
      if (text == null)
        return 0;
      int clipX = overlayGraphics.getClipX();
      int clipY = overlayGraphics.getClipY();
      int clipWidth = overlayGraphics.getClipWidth();
      int clipHeight = overlayGraphics.getClipHeight();
      overlayGraphics.setClip(x, y - 3, width, height + 6);
      boolean repeat = false;
      int anchor = 4, textWidth = 0;
      int fontIndex = flags & 3;
      switch (flags & FLAG_SCROLL_MODE_A) {
        case 0:
          anchor = 4;
          break;
        case 256:
          anchor = 8;
          x += width;
          break;
        case 768: {
          // Scrolling text: shift left over time and draw a second copy to fill the gap.
          anchor = 4;
          textWidth = panels[fontIndex].layout(text, -1, -1, false, false);
          int scroll = scrollTicks / 10 % (textWidth + 20);
          x -= scroll;
          if (width > textWidth - scroll + 20)
            repeat = true;
          break;
        }
        default:
          anchor = 1;
          x += width >> 1;
          break;
      }
      switch (flags & FLAG_SCROLL_MODE_B) {
        case 0:
          anchor |= 16;
          break;
        case 1024:
          anchor |= 32;
          y += height;
          break;
        default:
          anchor |= 2;
          y += height >> 1;
          break;
      }
      int lines = 1;
      setLayerStyle(panels[fontIndex], flags & 60);
      if ((flags & FLAG_CENTER_TEXT) == 64)
        lines = (byte) panels[fontIndex].measureText(text, width);
      for (; lines * ((panels[fontIndex].bufferBytes[0] & 255) + panels[fontIndex].spacing) - panels[fontIndex].spacing > height; lines--)
        ;
      drawText(panels[fontIndex], overlayGraphics, text, x, y, anchor, startLine, lines, lines);
      if (repeat)
        drawText(panels[fontIndex], overlayGraphics, text, x + textWidth + 20, y, anchor, startLine, lines, lines);
      overlayGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
      return lines;
    }

    private static int drawFrameSimple(byte[] text, int x, int y, int width, int height, int flags) {
      if (text == null)
        return 0;
      int clipX = overlayGraphics.getClipX();
      int clipY = overlayGraphics.getClipY();
      int clipWidth = overlayGraphics.getClipWidth();
      int clipHeight = overlayGraphics.getClipHeight();
      overlayGraphics.setClip(x, y - 3, width, height + 6);
      int fontIndex = flags & 3;
      switch (flags & FLAG_SCROLL_MODE_A) {
        case 768:
          panels[fontIndex].layout(text, -1, -1, false, false);
          break;
        default:
          break;
      }
      byte lines = 1;
      setLayerStyle(panels[fontIndex], flags & 60);
      if ((flags & FLAG_CENTER_TEXT) == 64)
        lines = (byte) panels[fontIndex].measureText(text, width);
      overlayGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
      return lines;
    }

}
