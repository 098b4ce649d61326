/**
 * One record of a case's scene objects: the words of its data record.
 */
public final class Cell {
    public short[] values;

    /** Sizes the record to count words, all -1 (none) until a record is read. */
    public void setCount(int count) {
        values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = -1;
        }
    }
}
