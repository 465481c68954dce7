import java.io.DataInputStream;
import java.io.IOException;

/**
 * The score of one chain on a board: the scores of its match groups added up, the chain count,
 * whether a rain cube took part, and whether the score has been applied to the board yet.
 */
final class ComboRecord {

    private int frame;
    private int score;
    private int chain;
    private boolean special;
    private boolean done;
    private int age;

    /** frame is the board tick of the match that opens the chain. */
    ComboRecord(int frame) {
        this.frame = frame;
    }

    /** Reads the 14 bytes written by writeTo. */
    ComboRecord(DataInputStream dis) throws IOException {
        this.frame = dis.readInt();
        this.score = dis.readInt();
        this.age = dis.readInt();
        this.chain = dis.readByte();
        byte flags = dis.readByte();
        this.special = (flags & 1) != 0;
        this.done = (flags & 2) != 0;
    }

    /** Writes 14 bytes from index and returns the index after them. */
    final int writeTo(byte[] arr, int index) {
        Game.writeInt(this.frame, arr, index);
        index += 4;
        Game.writeInt(this.score, arr, index);
        index += 4;
        Game.writeInt(this.age, arr, index);
        index += 4;
        arr[index++] = (byte) this.chain;
        arr[index++] = (byte) ((this.special ? 1 : 0) | (this.done ? 2 : 0));
        return index;
    }

    final void addScore(int points) {
        this.score += points;
    }

    final void setCombo(int chain) {
        this.chain = chain;
    }

    final void setFrame(int frame) {
        this.frame = frame;
    }

    final void markSpecial() {
        this.special = true;
    }

    /** Counts one more painted frame of the chain. */
    final void advance() {
        this.age++;
    }

    /** Marks the score as added to the board, so the record is not applied again. */
    final void apply() {
        this.done = true;
    }

    final boolean isDone() {
        return this.done;
    }

    final int getScore() {
        return this.score;
    }

    final int getChain() {
        return this.chain;
    }

    final boolean isBonus() {
        return this.special;
    }
}
