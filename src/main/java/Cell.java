import javax.microedition.lcdui.Graphics;

/**
 * One placed object of a level: the definition words of its object type (the row typeOffsets
 * points at in typeData) and the attribute words of its layer-data record, attribute 0 being the
 * type id, 1 the id, 2/3 the world position, 4 the draw mask, 5 the animation and 6 the state
 * (bit 2: shown and pickable).
 */
public final class Cell {
    /**
     * Definition words of the cell's type, copied per cell; all -1 after setCount until readFrom
     * replaces them.
     */
    public short[] values;
    public short[] attrs;
    public int type;
    public boolean flagged;
    public short groupIndex = -1;
    public int animBase = -1;
    // Index of the cell among the objects of its set.
    public short id = -1;
    public int frame;
    // The sprite of the cell's group (spriteArray[groupIndex]), set when the sprites are built.
    public Sprite sprite;
    // Index of the linked hotspot in the same set (definition word 11 is its id), -1 none.
    public int linkIndex = -1;
    // Marks of the zoom view; bit 2: the target hotspot of a type-10 zoom view.
    public int flags;

    /** Sizes the record to count words, all -1 (none) until a record is read. */
    public void setCount(int count) {
        values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = -1;
        }
    }

    /** Reads the record at pos: a word count byte, then the words (little-endian), type id first. */
    public void readFrom(byte[] data, int pos) {
        // The first byte counts words, so a record takes 1 + 2 * count bytes; 7 words take 15
        // bytes.
        attrs = new short[data[pos] & 0xff];
        for (int i = 0; i < attrs.length; i++) {
            // Only the low byte is masked, so the high byte keeps its sign and each word is a
            // signed 16-bit value.
            attrs[i] = (short) ((data[pos + 1 + 2 * i] & 0xff) | data[pos + 2 + 2 * i] << 8);
        }
        int start = GameCanvas.typeOffsets[attrs[0]];
        // A type's row ends where the next type's row starts; the last type's row runs to the end
        // of typeData.
        int end = attrs[0] + 1 < GameCanvas.typeOffsets.length ? GameCanvas.typeOffsets[attrs[0] + 1] : GameCanvas.typeData.length;
        values = new short[end - start];
        // A copy, so setValue and setLayer change this cell only and not the shared type row.
        System.arraycopy(GameCanvas.typeData, start, values, 0, values.length);
        type = values[2];
        groupIndex = values[0];
        frame = 0;
    }

    /** Definition word i; -1 past the end of the type's row. */
    public short get(int i) {
        return i < values.length ? values[i] : -1;
    }

    public void setValue(int i, int value) {
        values[i] = (short) value;
    }

    /** Attribute word i; -1 before a record is read or past its end. */
    public short getAttr(int i) {
        return attrs != null && i < attrs.length ? attrs[i] : -1;
    }

    public void setAttribute(int i, int value) {
        attrs[i] = (short) value;
    }

    public boolean isActive() {
        return (getAttr(6) & 2) != 0;
    }

    /** Restarts the animation. */
    public void reset() {
        frame = 0;
    }

    /** Left edge of the view in world coordinates, where this cell's layer is scrolled to. */
    public int getScrollLeft() {
        // The camera is the view's centre. For example, cameraX 200, shake 0 and viewWidth 176
        // give a left edge of 112.
        return GameCanvas.cameraX + GameCanvas.shakeOffsetX - (GameCanvas.viewWidth >> 1);
    }

    /** Draws animation attribute 5 of the cell's sprite at its place in the view, dy lower. */
    public void draw(Graphics g, int dy) {
        if (!isActive() || groupIndex < 0 || GameCanvas.spriteArray == null || groupIndex >= GameCanvas.spriteArray.length) {
            return;
        }
        Sprite sprite = GameCanvas.spriteArray[groupIndex];
        int anim = Math.max(getAttr(5), 0);
        // Wraps the counter to the current animation's length, so a changed animation never reads
        // past its last frame; the draw call then advances it by one.
        frame %= sprite.getFrameCount(anim);
        sprite.draw(g, anim, frame++, getAttr(2) - getScrollLeft(),
                getAttr(3) - GameCanvas.cameraY + (GameCanvas.viewHeight >> 1) + GameCanvas.boundsTop + dy, 0, 0, 0);
    }

    /** Saves the state word in one byte at offset of the save buffer. */
    public int writeState(int offset) {
        // Only the low 8 bits of the state word are saved.
        GameCanvas.saveBuffer[offset] = (byte) getAttr(6);
        return offset + 1;
    }

    /** Restores the state word; 66 marks a byte never written and keeps the current state. */
    public int readState(int offset) {
        if (GameCanvas.saveBuffer[offset] != 66) {
            attrs[6] = GameCanvas.saveBuffer[offset];
        }
        return offset + 1;
    }

    /** The object of the current set whose id is id, or null. */
    public static Cell getCell(int id) {
        Cell[] cells = GameCanvas.allCells[GameCanvas.currentSet];
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] != null && cells[i].getAttr(1) == id) {
                return cells[i];
            }
        }
        return null;
    }

    /** Index among the current set's hotspots of the one whose id is id, or -1. */
    public static int indexOfId(int id) {
        Cell[] cells = GameCanvas.hotspotCells[GameCanvas.currentSet];
        for (int i = 0; i < cells.length; i++) {
            // Unlike allCells, hotspot entries are not null-checked, so every hotspot slot must
            // hold a cell.
            if (cells[i].getAttr(1) == id) {
                return i;
            }
        }
        return -1;
    }

    /** Whether an object of the current set has all the state bits of mask. */
    public static boolean isFlagged(int mask) {
        Cell[] cells = GameCanvas.allCells[GameCanvas.currentSet];
        for (int i = 0; i < cells.length; i++) {
            // A mask of 0 matches the first non-null cell.
            if (cells[i] != null && (cells[i].getAttr(6) & mask) == mask) {
                return true;
            }
        }
        return false;
    }

    // Restarts the animation of every object of the current set.
    public static void resetAll() {
        Cell[] cells = GameCanvas.allCells[GameCanvas.currentSet];
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] != null) {
                cells[i].reset();
            }
        }
    }

    // Whether the cell is drawn from a sprite animation, so its size comes from the sprite.
    public boolean isAnimated() {
        return sprite != null && !isStatic();
    }

    // Whether the cell has a stored size (hotspots, kinds 1 and 2: definition words 3/4 = w/h).
    public boolean isStatic() {
        return type == 1 || type == 2;
    }

    // Whether the cell's draw mask (attribute 4) shares a bit with the scene's layer mask, as drawLayer needs to draw it.
    public boolean isEnabled() {
        return (getAttr(4) & GameCanvas.layerStyle) != 0;
    }

    // Puts the cell on draw layer layer (definition word 4, the group the zoom view compares).
    public void setLayer(int layer) {
        values[4] = (short) layer;
    }

    // The next scenery cell (kind 3) of the current set after after (the first for null) whose draw layer (word 4) is group, or null.
    public static Cell findCell(Cell after, int group) {
        Cell[] cells = GameCanvas.sceneryCells[GameCanvas.currentSet];
        int i = 0;
        if (after != null) {
            // When after is not in the set, i runs past the end and null is returned.
            while (i < cells.length && cells[i] != after) {
                i++;
            }
            i++;
        }
        for (; i < cells.length; i++) {
            if (cells[i] != null && cells[i].get(4) == group) {
                return cells[i];
            }
        }
        return null;
    }

    // Sets the cell's animation (attribute 5) to state and restarts it.
    public void setAnimation(int state) {
        setAttribute(5, state);
        reset();
    }
}
