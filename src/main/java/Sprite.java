import javax.microedition.lcdui.Graphics;

/**
 * An animated picture or bitmap font read from one resource. The art is placeholder: every
 * module is a filled rectangle in the colour of the selected palette.
 *
 * Resource layout, little-endian: u8 palette count, then r,g,b per palette; u16 module count,
 * then w,h per module; u16 frame count, then per frame u8 part count and per part u16 module,
 * s16 x, s16 y; u16 animation count, then u8 record count per animation; then the 5-byte
 * animation records: frame, duration, dx, dy, flags (1 mirror, 2 flip, 0x10/0x20 events).
 * A font's modules are its glyphs (module i draws byte i + 32), and its animations are its
 * styles.
 */
public final class Sprite {
    // Glyph index per text byte, shared by the fonts.
    public static byte[] charMap;
    // The byte range of a text that drawText draws; -1 for no limit.
    public static int rangeStart = -1;
    public static int rangeEnd = -1;
    // The width of the text last measured by measureWidth.
    public static int measuredWidth;

    public byte[] sourceData;
    // Module section (w,h per module) and frame section (parts per frame) of sourceData.
    public byte[] moduleData;
    public byte[] frameTable;
    public int animationCount;
    public short[] animFrameStart;
    public byte[] frameData;
    public int palette;
    public int styleIndex;
    public int lineSpacing;
    // Module heights; for a font, heights[0] is the height of a line.
    public byte[] heights;
    // First byte of the text that measureWidth measures.
    public int scrollOffset;

    private int[] colors;
    private int[] frameOffsets;
    private short[] animFrameCount;
    // Rectangles x,y,w,h of the frames that prepareAnimation has built.
    private short[][] frameRects;

    public void load(byte[] data, int offset) {
        sourceData = data;
        int pos = offset;
        // Each palette is 3 bytes, packed as 0xRRGGBB.
        colors = new int[data[pos++] & 0xff];
        for (int i = 0; i < colors.length; i++, pos += 3) {
            colors[i] = (data[pos] & 0xff) << 16 | (data[pos + 1] & 0xff) << 8 | data[pos + 2] & 0xff;
        }
        int count = readU16(data, pos);
        moduleData = new byte[count * 2];
        System.arraycopy(data, pos + 2, moduleData, 0, moduleData.length);
        heights = new byte[count];
        for (int i = 0; i < count; i++) {
            // The second byte of each module; a font's line height is heights[0].
            heights[i] = moduleData[i * 2 + 1];
        }
        pos += 2 + moduleData.length;
        count = readU16(data, pos);
        pos += 2;
        int start = pos;
        frameOffsets = new int[count];
        for (int i = 0; i < count; i++) {
            frameOffsets[i] = pos - start;
            // Each part is 6 bytes (module, x, y), so a frame with 2 parts takes 13 bytes.
            pos += 1 + (data[pos] & 0xff) * 6;
        }
        // frameOffsets are relative to this table's start, not to data.
        frameTable = new byte[pos - start];
        System.arraycopy(data, start, frameTable, 0, frameTable.length);
        frameRects = new short[count][];
        animationCount = readU16(data, pos);
        pos += 2;
        animFrameStart = new short[animationCount];
        animFrameCount = new short[animationCount];
        int records = 0;
        for (int i = 0; i < animationCount; i++) {
            // Counts records, not bytes; times 5 gives the byte offset in frameData.
            animFrameStart[i] = (short) records;
            animFrameCount[i] = (short) (data[pos++] & 0xff);
            records += animFrameCount[i];
        }
        frameData = new byte[records * 5];
        System.arraycopy(data, pos, frameData, 0, frameData.length);
    }

    /** Builds the rectangles of every frame the animation shows, so the source can be dropped. */
    public void prepareAnimation(int anim, int pal, int unusedA, int unusedB) {
        for (int i = 0; i < animFrameCount[anim]; i++) {
            int frame = frameData[(animFrameStart[anim] + i) * 5] & 0xff;
            // Caches the rectangles, so later draws skip parsing frameTable.
            frameRects[frame] = rectsOf(frame);
        }
    }

    public void release() {
        sourceData = null;
        moduleData = null;
        frameTable = null;
        frameRects = null;
        frameData = null;
        animFrameStart = null;
    }

    public int getFrameCount(int anim) {
        return animFrameCount[anim];
    }

    public int getFrameDuration(int anim, int frame) {
        return frameData[(animFrameStart[anim] + frame) * 5 + 1] & 0xff;
    }

    public void setPalette(int value) {
        palette = value;
    }

    public void selectAnimation(int index) {
        styleIndex = index;
    }

    /** Draws frame aframe of animation anim; flags bit 1 mirrors and bit 2 flips it. */
    public void draw(Graphics g, int anim, int aframe, int x, int y, int flags, int unusedA, int unusedB) {
        int record = (animFrameStart[anim] + aframe) * 5;
        // & binds tighter than ^, so the record's mirror and flip bits toggle the caller's; a
        // mirror from both gives an unmirrored frame.
        fill(g, rectsAt(record), x, y, flags ^ frameData[record + 4] & 3);
    }

    /** Draws map tile tile (a frame) with its transform. */
    public void drawTile(Graphics g, int tile, int x, int y, int transform) {
        draw(g, tile, x, y, transform, 0, 0);
    }

    /** Draws frame number frame (none for a negative one); flags bit 1 mirrors and bit 2 flips it. */
    public void draw(Graphics g, int frame, int x, int y, int flags, int unusedA, int unusedB) {
        if (frame < 0) {
            return;
        }
        fill(g, frameRects[frame] != null ? frameRects[frame] : rectsOf(frame), x, y, flags);
    }

    private void fill(Graphics g, short[] rects, int x, int y, int mode) {
        // The double modulo keeps a negative palette in range: -1 with 4 colours gives 3. colors
        // must not be empty.
        g.setColor(colors[(palette % colors.length + colors.length) % colors.length]);
        for (int i = 0; i < rects.length; i += 4) {
            // A mirror reflects about x: a rectangle at 2 with width 5 is drawn from -7.
            g.fillRect(x + ((mode & 1) != 0 ? -rects[i] - rects[i + 2] : rects[i]),
                    y + ((mode & 2) != 0 ? -rects[i + 1] - rects[i + 3] : rects[i + 1]), rects[i + 2], rects[i + 3]);
        }
    }

    /** Writes the bounds x1, y1, x2, y2 of frame number frame in 8.8 fixed point. */
    public void measureFrame(int[] out, int frame, int unusedA, int unusedB, int unusedC, int unusedD, int unusedE) {
        bounds(out, frameRects[frame] != null ? frameRects[frame] : rectsOf(frame), 0);
    }

    /** Writes the bounds x1, y1, x2, y2 of an animation frame in 8.8 fixed point. */
    public void measure(int[] out, int anim, int aframe, int unusedA, int unusedB, int unusedC, int unusedD,
            int unusedE) {
        int record = (animFrameStart[anim] + aframe) * 5;
        bounds(out, rectsAt(record), frameData[record + 4] & 3);
    }

    private static void bounds(int[] out, short[] rects, int mode) {
        // Starts at the extremes so the first rectangle sets the bounds; a frame with no
        // rectangles gives all zeros.
        out[0] = out[1] = Integer.MAX_VALUE;
        out[2] = out[3] = Integer.MIN_VALUE;
        for (int i = 0; i < rects.length; i += 4) {
            int left = (mode & 1) != 0 ? -rects[i] - rects[i + 2] : rects[i];
            int top = (mode & 2) != 0 ? -rects[i + 1] - rects[i + 3] : rects[i + 1];
            out[0] = Math.min(out[0], left << 8);
            out[1] = Math.min(out[1], top << 8);
            // + binds tighter than <<, so this is (left + w) << 8; left 2 and width 5 give 0x700.
            out[2] = Math.max(out[2], left + rects[i + 2] << 8);
            out[3] = Math.max(out[3], top + rects[i + 3] << 8);
        }
        if (rects.length == 0) {
            out[0] = out[1] = out[2] = out[3] = 0;
        }
    }

    /**
     * Draws one line of text, bytes rangeStart to rangeEnd when they are set, placed by a
     * Graphics anchor. Line breaks are not drawn, and a '^' and the byte after it are an escape.
     */
    public void drawText(Graphics g, byte[] text, int x, int y, int anchor) {
        int start = rangeStart < 0 ? 0 : rangeStart;
        // rangeEnd is clipped to the text's length.
        int end = rangeEnd < 0 ? text.length : Math.min(rangeEnd, text.length);
        int width = width(text, start, end);
        int height = heights[0] & 0xff;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            // BASELINE is placed the same as BOTTOM.
            y -= height;
        }
        g.setColor(colors[(palette % colors.length + colors.length) % colors.length]);
        for (int i = start; i < end; i++) {
            if (text[i] == '^') {
                // Skips the escape's code byte, matching how width counts it.
                i++;
                continue;
            }
            if (text[i] == 10 || text[i] == 13) {
                continue;
            }
            int glyph = glyph(text[i]);
            int w = moduleData[glyph * 2] & 0xff;
            // Glyph 0 (unmapped bytes) advances the pen but draws nothing.
            if (glyph != 0) {
                // Glyphs are bottom-aligned to the line height; w - 1 leaves a one-pixel gap
                // between them.
                g.fillRect(x, y + height - (heights[glyph] & 0xff), w - 1, heights[glyph] & 0xff);
            }
            x += w;
        }
    }

    /** A text escape '^' + code: a digit code selects that palette for the text after it. */
    public void addEscape(byte code) {
        if (code >= '0' && code <= '9') {
            palette = code - '0';
        }
    }

    /**
     * Wraps the text to lines no wider than width, by turning the space where a line would
     * overflow into a line break, and returns its number of lines.
     */
    public int countLines(byte[] text, int width) {
        int lines = 1;
        int lineStart = 0;
        int lastSpace = -1;
        for (int i = 0; i < text.length; i++) {
            if (text[i] == 10 || text[i] == 13) {
                lines++;
                lineStart = i + 1;
                lastSpace = -1;
                continue;
            }
            if (text[i] == ' ') {
                lastSpace = i;
            }
            // A space at a line's start is never a break, so a word wider than width with no space
            // before it stays on its line. The text is changed in place.
            if (lastSpace > lineStart && width(text, lineStart, i + 1) > width) {
                text[lastSpace] = 10;
                lines++;
                lineStart = lastSpace + 1;
                lastSpace = -1;
            }
        }
        return lines;
    }

    /** The width of the widest line of the text, or of bytes from to to; -1 means all of it. */
    public int measureText(byte[] text, int from, int to, boolean unusedA, boolean unusedB) {
        int end = to < 0 ? text.length : to;
        int widest = 0;
        int lineStart = from < 0 ? 0 : from;
        // i == end is tested first, so the last line is measured without reading text[end].
        for (int i = lineStart; i <= end; i++) {
            if (i == end || text[i] == 10 || text[i] == 13) {
                widest = Math.max(widest, width(text, lineStart, i));
                lineStart = i + 1;
            }
        }
        return widest;
    }

    /** The width of bytes from to to, both included. */
    public int measureRange(byte[] text, int from, int to) {
        return width(text, from, to + 1);
    }

    /** Measures the text from scrollOffset into measuredWidth. */
    public void measureWidth(byte[] text, boolean unused) {
        measuredWidth = width(text, scrollOffset, text.length);
    }

    private int width(byte[] text, int from, int to) {
        int width = 0;
        for (int i = from; i < to; i++) {
            if (text[i] == '^') {
                i++;
            } else if (text[i] != 10 && text[i] != 13) {
                width += moduleData[glyph(text[i]) * 2] & 0xff;
            }
        }
        return width;
    }

    private int glyph(byte b) {
        // Without charMap, bytes below 32 map to glyph 0 and others to byte - 32; 'A' (65) gives
        // 33.
        int glyph = charMap != null ? charMap[b & 0xff] & 0xff : (b & 0xff) < 32 ? 0 : (b & 0xff) - 32;
        // Glyphs past the module count fall back to 0.
        return glyph < moduleData.length / 2 ? glyph : 0;
    }

    private short[] rectsAt(int record) {
        int frame = frameData[record] & 0xff;
        short[] rects = frameRects[frame] != null ? frameRects[frame] : rectsOf(frame);
        // A new array, so the cached rectangles are not shifted by dx and dy.
        short[] moved = new short[rects.length];
        for (int i = 0; i < rects.length; i += 4) {
            // dx and dy are signed bytes, so offsets run from -128 to 127.
            moved[i] = (short) (rects[i] + frameData[record + 2]);
            moved[i + 1] = (short) (rects[i + 1] + frameData[record + 3]);
            moved[i + 2] = rects[i + 2];
            moved[i + 3] = rects[i + 3];
        }
        return moved;
    }

    private short[] rectsOf(int frame) {
        int pos = frameOffsets[frame];
        short[] rects = new short[(frameTable[pos] & 0xff) * 4];
        for (int i = 0; i < rects.length; i += 4) {
            int part = pos + 1 + i / 4 * 6;
            int module = readU16(frameTable, part);
            rects[i] = (short) readU16(frameTable, part + 2);
            rects[i + 1] = (short) readU16(frameTable, part + 4);
            rects[i + 2] = (short) (moduleData[module * 2] & 0xff);
            rects[i + 3] = (short) (moduleData[module * 2 + 1] & 0xff);
        }
        return rects;
    }

    private static int readU16(byte[] data, int pos) {
        return data[pos] & 0xff | (data[pos + 1] & 0xff) << 8;
    }
}
