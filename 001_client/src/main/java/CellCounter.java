import java.io.DataInputStream;
import java.io.IOException;

/** a counter shown on a board cell. */
public final class CellCounter {

    private int value;
    private Cell cell;
    private int count;
    private boolean drawn = false;

    /* used to construct empty CellCounters. */
    CellCounter(int initValue, int index) {
        this.value = initValue;
        this.count = 0;
        // Cells are numbered row by row, six per row: index 14 is column 2, row 2.
        this.cell = new Cell(index % 6, index / 6);
    }

    /* used to construct CellCounters from input via DataInputStream */
    CellCounter(DataInputStream dis) throws IOException {
        // 7 bytes in the order writeTo uses: value, count, column, row.
        this.value = dis.readInt();                 // 4 bytes
        this.count = dis.readByte();                // 1 byte
        this.cell = new Cell();
        this.cell.column = dis.readByte();    // 1 byte
        this.cell.row = dis.readByte();    // 1 byte
    }

    /** writes the CellCounter to the given byte array and returns the index
     * to the first byte after the CellCounter. It writes 7 bytes. */
    public final int writeTo(byte[] arr, int index) {
        Game.writeInt(this.value, arr, index);
        index += 4;
        // count, column and row are each cut to one byte.
        arr[index++] = (byte) this.count;
        arr[index++] = (byte) this.cell.column;
        arr[index++] = (byte) this.cell.row;
        return index;
    }

    public final void advanceRow() {
        this.cell.row++;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    final void draw(int baseX)
    {
        // Draws once; after that, calls do nothing, since drawn is never cleared here.
        if (this.drawn) return;

        int halfCell = Game.halfCellSize;
        // Row 0 is drawn lowest. With boardColumns 6, row 0 sits 5 cells below the top row's
        // middle, and shifted cells drop a further half cell.
        int yy = halfCell + ((Game.boardColumns - this.cell.row - 1) * Game.cellSize2);
        if (this.cell.shifted)
            yy += (Game.cellSize2 >> 1);
        int xx = halfCell + (this.cell.column * Game.cellSize2);
        String countStr = Integer.toString(this.count);
        // Text steps 10 pixels per char, so the text is shifted left by half of the cell width
        // left over.
        xx -= (Game.cellSize2 - 10)>>1; // sub half-char width

        // An 'X' is drawn first, then each digit 10 pixels further right, so count 12 shows "X12".
        Assets.drawGlyph(xx+baseX, yy, 0, 'X');
        for (int i=countStr.length()-1; i >= 0; i--) {
            Assets.drawGlyph(xx+baseX+(i+1)*10, yy, 0, countStr.charAt(i));
        }
        System.gc();
        this.drawn = true;
    }
}
