import java.io.DataInputStream;
import java.io.IOException;

/**
 * The runs cleared in one pass of the match scan: the cell ranges (first and last cell index of
 * each run), their summed score, and whether a rain cube was among them.
 */
final class GarbageRow {

    private int frame;
    private int score;
    private boolean special;
    private int[] ranges = new int[0];

    /** frame is the board tick of the pass. */
    GarbageRow(int frame) {
        this.frame = frame;
    }

    /** Reads what writeTo wrote: 10 bytes plus 2 bytes a range. */
    GarbageRow(DataInputStream dis) throws IOException {
        this.frame = dis.readInt();
        this.score = dis.readInt();
        this.special = dis.readByte() != 0;
        this.ranges = new int[(dis.readByte() & 255) * 2];
        for (int i = 0; i < this.ranges.length; i++) {
            this.ranges[i] = dis.readByte() & 255;
        }
    }

    /** Writes 10 bytes plus 2 bytes a range from index and returns the index after them. */
    final int writeTo(byte[] arr, int index) {
        Game.writeInt(this.frame, arr, index);
        index += 4;
        Game.writeInt(this.score, arr, index);
        index += 4;
        arr[index++] = (byte) (this.special ? 1 : 0);
        arr[index++] = (byte) (this.ranges.length / 2);
        for (int i = 0; i < this.ranges.length; i++) {
            arr[index++] = (byte) this.ranges[i];
        }
        return index;
    }

    final void addScore(int points) {
        this.score += points;
    }

    /** Adds the run from cell first to cell last. */
    final void addRange(int first, int last) {
        int[] grown = new int[this.ranges.length + 2];
        System.arraycopy(this.ranges, 0, grown, 0, this.ranges.length);
        grown[this.ranges.length] = first;
        grown[this.ranges.length + 1] = last;
        this.ranges = grown;
    }

    final void markSpecial() {
        this.special = true;
    }

    /** The board rose one row: every cell index moves up by a row of 6. */
    final void advance() {
        for (int i = 0; i < this.ranges.length; i++) {
            this.ranges[i] += 6;
        }
    }

    final int getScore() {
        return this.score;
    }

    final boolean isSpecial() {
        return this.special;
    }
}
