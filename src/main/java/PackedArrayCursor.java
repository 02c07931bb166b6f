// Each entry packs a step in the top 12 bits and a value in the low 20 bits.
public class PackedArrayCursor {
    private int[] values;
    private int position;
    private int index;

    public PackedArrayCursor(int[] values) {
        this.values = values;
        reset();
    }

    public void reset() {
        // The starting position is the step of entry 0. The shift is arithmetic, so a step with
        // its top bit set reads as negative.
        position = (values[0] & 0xFFF00000) >> 20;
        index = 0;
    }

    /**
     * Moves forward one entry at a time, adding each entry's step to the position, until the
     * position reaches target. Returns that entry's low 20 bits, or 0 if it runs past the end.
     * Only commit keeps the advance.
     */
    public int valueAt(int target, boolean commit) {
        int value;
        try {
            int idx = index;
            int pos = position;
            value = values[idx];
            while (pos < target) {
                value = values[++idx];
                pos += (value & 0xFFF00000) >> 20;
            }
            if (commit) {
                index = idx;
                position = pos;
            }
        } catch (Exception e) {
            return 0;
        }
        return value & 0xFFFFF;
    }
}
