/**
 * A board position: column (0 to 5) and row, where row 0 is the bottom row. shifted marks a
 * position that sits half a cell lower than its row.
 */
final class Cell {
    int column;
    int row;
    boolean shifted;

    Cell() {
    }

    Cell(int column, int row) {
        this.column = column;
        this.row = row;
    }
}
