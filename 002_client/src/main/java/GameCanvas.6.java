/*
 * Keeps the board of a 6-column, 24-row grid and syncs it with a peer over small binary packets.
 * Outgoing messages are built with DataOutputStream as an opcode byte plus fields and passed to
 * sendPacket; incoming handlers read the matching fields from a DataInputStream and update the
 * shared static `game` instance. loadBoard rebuilds the whole board from a nibble-packed snapshot,
 * and the cursor handlers move a two-cell cursor and set `data` entries to 1 for the cells it
 * leaves. autoPlaceMarks sets `dir` entries under the cursor and calls checkMatches. The menu,
 * sync-seed comparison and wake signal coordinate round flow through static flags and `syncLock`.
 */
import com.altatro.redstar.client.Lounge.GameState;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

final class GameCanvas implements Runnable {
    boolean isAnimating = false;
    static int frameCount3;
    int tickDelay = 750;
    int boardTop;
    int boardLeft;
    int counter3 = 0;
    static int screenWidth;
    static int boardRows;
    static final int bottomOffset;
    static int areaWidth;
    public static int baseY;
    static short cellSize;
    int boardX;
    static int blockSpacing;
    static int blockGap;
    static int blockOffset;
    boolean paused;
    public boolean gameOver;
    public boolean locked = false;
    boolean busy = false;
    private static int pendingSpawn;
    boolean changed = false;
    private static Shape pendingEntry;
    private static int item;
    static boolean gameOver2;
    /**
     * Each per-cell array has 144 entries, 6 cells wide by 24 rows; every method here indexes a
     * cell as col + row * 6.
     */
    private byte[] data = new byte[144];
    private byte[] dir = new byte[144];
    private byte[] bonus = new byte[144];
    private byte[] flags = new byte[144];
    private byte[] board = new byte[144];
    static String[] labels;
    static String labelNext;
    static String labelScoreOne;
    static String labelScoreTwo;
    static String cancelText;
    static String labelRestart;
    static String[] menuStrings;
    static String buttonText;
    static String msgOk;
    static String hintText;
    static String msgError;
    static String msgWin;
    static String msgLose;
    static String labelB;
    /**
     * The cursor covers cells col and col + 1, so col stays within 0..4; the starting row reads
     * static boardRows when the instance is built, so boardRows must be set first.
     */
    private int cursorCol = 3;
    private int cursorRow = boardRows >> 1;
    private static boolean isCheck;
    int[] counter8 = new int[11];
    private int flagCount = 0;
    static GameCanvas game;
    static int localScore;
    static int bestScore;
    static int roundScore;
    static boolean soundOn;
    public static long lastSendTime;
    static byte[] encodedState;
    static byte gameState;
    private boolean autoMode;
    static boolean allowAuto;
    static boolean hasNext;
    static boolean possible;
    static Object syncLock;
    public boolean started = false;
    private static boolean timersChanged;
    static boolean restartEnabled;
    static boolean askingQuit;
    static boolean askingRestart;
    int maxCursorY = 0;
    boolean changed2 = false;
    /**
     * Marker values read by loadBoard: codeStart may follow the board cells, codeEnd ends each
     * list, codeMid starts a multi-cell block.
     */
    public static int codeStart;
    public static int codeEnd;
    public static int codeMid;
    /**
     * Type byte sent in place of a shape when there is none; readPlayerState turns this value back
     * into a null shape.
     */
    private byte defaultTile = 28;
    private long stateSeed;
    private int updateCount = 0;
    private byte timerA = 5;
    private byte timerB = 5;
    boolean clear = false;
    Vector msgQueue = new Vector();
    static int clockTicks;
    public static boolean canMoveLeft;
    public static boolean canMoveRight;
    private int menuCount = 0;
    private int menuIndex;
    public static boolean dataReady;
    static boolean roundFinished;
    boolean isFull = false;

    /**
     * Decodes a full snapshot into the static `game` (not `this`): 144 board cells, then flags,
     * bonus cells, three object lists, counters, the random seed and optional marked cells, all in
     * this fixed order.
     */
    private void loadBoard(DataInputStream stream) {
        updateCount++;
        // Sets data to 1 for the 2x2 cells at the cursor (index, +1, +6, +7) before the board is
        // replaced.
        int index = game.cursorCol + game.cursorRow * 6;
        game.data[index] = 1;
        game.data[index + 1] = 1;
        game.data[index + 6] = 1;
        game.data[index + 1 + 6] = 1;
        try {
            // cells are packed as 4-bit values, two per byte
            boolean lowNibble = true;
            byte packed = stream.readByte();
            byte high = (byte) ((0xff & packed) >>> 4);
            byte low = (byte) (packed & 0xf);
            int pos = 0;
            while (pos < 144) {
                // value 15 starts a run of one tile
                if (!lowNibble && high == 15 || lowNibble && low == 15) {
                    byte tile;
                    int end;
                    // With the marker in the high nibble, the low nibble is the tile and the next
                    // byte the count; for example tile 3 with count 4 gives end = pos + 5, so five
                    // cells get tile 3, and the parity is unchanged.
                    if (!lowNibble) {
                        tile = low;
                        end = pos + 1 + stream.readByte();
                        packed = stream.readByte();
                        high = (byte) ((0xff & packed) >>> 4);
                    } else {
                        // With the marker in the low nibble, the next byte holds the tile (high)
                        // and the count's top bits (low), and the following byte's high nibble
                        // gives the count's low bits.
                        byte next = stream.readByte();
                        byte countHigh = (byte) (0xf & next);
                        tile = (byte) ((0xff & next) >>> 4);
                        packed = stream.readByte();
                        high = (byte) ((0xff & packed) >>> 4);
                        end = pos + 1 + (countHigh << 4) + high;
                    }
                    low = (byte) (packed & 0xf);
                    for (; pos < end; pos++) {
                        game.board[pos] = tile;
                    }
                    continue;
                }
                // codeMid starts a multi-cell block of the given type and size
                if (!lowNibble && high == codeMid || lowNibble && low == codeMid) {
                    byte type;
                    int size;
                    // Five nibbles follow the marker in both layouts (8-bit type and 8-bit size),
                    // an odd count, so lowNibble flips afterwards.
                    if (!lowNibble) {
                        byte next = stream.readByte();
                        type = (byte) ((low << 4) + (byte) ((0xff & next) >>> 4));
                        byte sizeHigh = (byte) (next & 0xf);
                        packed = stream.readByte();
                        high = (byte) ((0xff & packed) >>> 4);
                        size = (sizeHigh << 4) + high;
                    } else {
                        type = stream.readByte();
                        size = stream.readByte();
                        packed = stream.readByte();
                        high = (byte) ((0xff & packed) >>> 4);
                    }
                    low = (byte) (packed & 0xf);
                    lowNibble = !lowNibble;
                    // Types 19 to 21 fill `size` cells in one row: type 19 writes 19,20,...,21 and
                    // higher types start with 20; e.g. type 19, size 3 gives 19,20,21 and pos
                    // advances by 3.
                    if (type >= 19) {
                        int start = 0;
                        if (type == 19) {
                            game.board[pos] = 19;
                            start = 1;
                        }
                        int offset;
                        for (offset = start; offset < size - 1; offset++) {
                            game.board[pos + offset] = 20;
                        }
                        game.board[pos + offset] = 21;
                        pos += offset + 1;
                        continue;
                    }
                    // Rows covered is size / 6 rounded up; size 8 gives 2 rows, size 12 gives 2.
                    int rows = size / 6;
                    if (size % 6 != 0) {
                        rows++;
                    }
                    int row = 0;
                    int left = 0;
                    int right = 0;
                    // Types 16 to 18 first fill from pos to column 5 (16 only for type 16, then
                    // 17s, 18 at column 5) and count that as row 1.
                    if (type >= 16) {
                        int start = 0;
                        if (type == 16) {
                            game.board[pos] = 16;
                            start = 1;
                        }
                        int offset;
                        for (offset = start; (pos + offset) % 6 < 5; offset++) {
                            game.board[pos + offset] = 17;
                        }
                        game.board[pos + offset] = 18;
                        row = 1;
                    }
                    // Types 13 to 18 write each full middle row as 13,14...,15, leaving out the 13
                    // for types 14 and 15; for type under 16 the first of these rows starts at pos
                    // and ends at column 5, later ones are full rows.
                    if (type >= 13) {
                        int rowEnd;
                        if (type < 16) {
                            left = pos;
                            rowEnd = pos + 6 - pos % 6;
                        } else {
                            rowEnd = (left = pos + 6 - pos % 6) + 6;
                        }
                        right = rowEnd - 1;
                        for (; row < rows - 1; row++) {
                            if (type != 14 && type != 15) {
                                game.board[left] = 13;
                            }
                            for (pos = left + 1; pos < right; pos++) {
                                game.board[pos] = 14;
                            }
                            game.board[right] = 15;
                            if (row == 0 && type < 16) {
                                right = (left = right + 1) + 6 - 1;
                            } else {
                                left += 6;
                                right += 6;
                            }
                        }
                    }
                    // The last row ends in 12: type 10 writes 10 at pos and ends at pos + 5, type
                    // 11 fills 11s to column 5, type 12 writes only the 12 at pos, and types 13 to
                    // 18 write 10 at the row left by the loop.
                    if (type == 10) {
                        left = pos;
                        game.board[left] = 10;
                        right = pos + 6 - 1;
                    } else if (type == 11) {
                        left = pos - 1;
                        right = pos + 6 - pos % 6 - 1;
                    } else if (type == 12) {
                        right = pos;
                        left = pos - 1;
                    } else {
                        game.board[left] = 10;
                    }
                    for (pos = left + 1; pos < right; pos++) {
                        game.board[pos] = 11;
                    }
                    game.board[right] = 12;
                    // After the fill loop pos equals `right`, so this moves it to the cell after
                    // the 12.
                    pos++;
                    continue;
                }
                // Any other nibble is stored as a single cell's tile.
                if (!lowNibble) {
                    game.board[pos] = high;
                } else {
                    game.board[pos] = low;
                    packed = stream.readByte();
                    high = (byte) ((0xff & packed) >>> 4);
                    low = (byte) (packed & 0xf);
                }
                pos++;
                lowNibble = !lowNibble;
            }
            // A codeStart in the current low nibble is skipped by reading one more byte.
            if (lowNibble && low == codeStart) {
                packed = stream.readByte();
            }
            zeroArray(game.flags);
            // (index, value) pairs until codeEnd; indexes are unsigned bytes
            for (; packed != codeEnd; packed = stream.readByte()) {
                game.flags[packed & 0xff] = stream.readByte();
            }
            zeroArray(game.bonus);
            byte cell;
            // Each byte up to codeEnd names one bonus cell; any entry sets bonusPresent.
            while ((cell = stream.readByte()) != codeEnd) {
                game.bonus[cell & 0xff] = 1;
                game.bonusPresent = true;
            }
            // Each list entry is preceded by one byte other than codeEnd, then read by the
            // element's own stream constructor.
            game.listA.removeAllElements();
            while (stream.readByte() != (byte) codeEnd) {
                game.listA.addElement(new GroupCounter(stream));
            }
            game.cubeQueue.removeAllElements();
            while (stream.readByte() != (byte) codeEnd) {
                game.cubeQueue.addElement(new EventRecord(stream));
            }
            game.effectQueue2.removeAllElements();
            while (stream.readByte() != (byte) codeEnd) {
                game.effectQueue2.addElement(new Bonus(stream));
            }
            game.stateA = stream.readBoolean();
            game.stateB = stream.readBoolean();
            game.counter = stream.readInt();
            game.counter8[0] = stream.readInt();
            game.lastCounters[0] = game.counter8[0];
            game.rowCount = stream.readShort();
            game.colCount = stream.readShort();
            game.boardTop = stream.readShort();
            game.boardLeft = stream.readShort();
            game.flagCount = stream.readShort();
            game.score2 = stream.readShort();
            game.counter2b = game.score2;
            game.counter2 = stream.readByte();
            // The generator is seeded from one byte, so only its 8-bit value carries over.
            game.random.setSeed(stream.readByte());
            int i;
            // Clears dir and the matching pendingMarks entries, then the rest of pendingMarks if
            // it is longer than dir.
            for (i = 0; i < game.dir.length; i++) {
                game.dir[i] = 0;
                game.pendingMarks[i] = 0;
            }
            for (; i < game.pendingMarks.length; i++) {
                game.pendingMarks[i] = 0;
            }
            // An optional tail gives a count and cell indexes whose board value gets bit 0x20 ORed
            // in; it is read only when more than one byte remains.
            if (stream.available() > 1) {
                byte markCount = stream.readByte();
                for (int n = 0; n < markCount; n++) {
                    short cellIndex = stream.readShort();
                    game.board[cellIndex] = (byte) (game.board[cellIndex] | 0x20);
                }
            }
        } catch (Throwable ignored) {
            return;
        } finally {
            game.boardLoaded = true;
        }
    }

    private static void zeroArray(byte[] values) {
        for (int i = 0; i < values.length; i++) {
            values[i] = 0;
        }
    }

    /**
     * Counts cells from start up to and including a 21 or column 5; e.g. start at column 2 with 21
     * at column 4 returns 3.
     */
    private int countRowRun(int start) {
        int end = start;
        for (; board[end] != 21 && end % 6 != 5; end++) {}
        return end - start + 1;
    }

    /**
     * Counts cells from start up to and including the next 12; with no 12 before the end it
     * returns 145 - start.
     */
    private int countColumnRun(int start) {
        int end = start;
        for (; end < 144 && board[end] != 12; end++) {}
        return end - start + 1;
    }

    /**
     * Sends opcode 61 with the low byte of the static item code; IOException from building the
     * packet is ignored.
     */
    private static void sendStatus() {
        int code = item;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(61);
            out.writeByte((byte) code);
            sendPacket(bytes.toByteArray(), true);
        } catch (IOException ignored) {
        }
    }

    /**
     * Passes one byte read from the stream to spawnRows.
     */
    private void readCursorMoveStub(DataInputStream stream) throws IOException {
        spawnRows(stream.readByte());
    }

    /**
     * Sends opcode 55 with pendingSpawn as an int and the pending shape's type, or defaultTile
     * when there is none.
     */
    private void sendProfile() {
        int spawn = pendingSpawn;
        Shape entry = pendingEntry;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(55);
            out.writeInt(spawn);
            byte type;
            if (entry == null) {
                type = this.defaultTile;
            } else {
                type = (byte) entry.type;
            }
            out.writeByte(type);
            sendPacket(bytes.toByteArray(), true);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of sendProfile: reads the int and type, builds a Shape only when the type differs
     * from defaultTile, and passes true to trySpawnShape.
     */
    private void readPlayerState(DataInputStream stream) throws IOException {
        int spawn = stream.readInt();
        byte type = stream.readByte();
        Shape shape = null;
        if (type != defaultTile) {
            shape = new Shape();
            shape.type = type;
        }
        trySpawnShape(spawn, shape, true);
    }

    /**
     * Sends opcode 51 with the cursor position and the two tiles under it, so the receiver can
     * check its own board in readCursorMove.
     */
    private void sendCursorState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(51);
            out.writeByte((byte) this.cursorCol);
            out.writeByte((byte) this.cursorRow);
            int index = this.cursorCol + this.cursorRow * 6;
            out.writeByte(this.board[index]);
            out.writeByte(this.board[index + 1]);
            sendPacket(bytes.toByteArray(), true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies a peer cursor report to `game`: flags the old cursor cells in data, moves the
     * cursor, and compares the reported tiles with the local board.
     */
    private void readCursorMove(DataInputStream stream) throws IOException {
        int index = game.cursorCol + game.cursorRow * 6;
        game.data[index] = 1;
        game.data[index + 1] = 1;
        int oldRow = game.cursorRow;
        byte col = stream.readByte();
        byte row = stream.readByte();
        // Rejects positions where the second cursor cell would fall outside the 144-cell board or
        // col is outside 0..4.
        if (col < 0 || col > 4 || row < 0 || col + row * 6 + 1 >= game.board.length) {
            throw new IOException("cursor position out of range");
        }
        game.cursorCol = col;
        game.cursorRow = row;
        int newIndex = game.cursorCol + game.cursorRow * 6;
        byte leftTile = stream.readByte();
        byte rightTile = stream.readByte();
        boolean mismatch = false;
        if (game.board[newIndex] != leftTile || game.board[newIndex + 1] != rightTile) {
            mismatch = true;
            // a one-row difference is accepted if the old row still matches
            if (oldRow - 1 == game.cursorRow) {
                // For example, with old row 5 and reported row 4, if row 4's tiles differ but row
                // 5's match the reported pair, the cursor stays on row 5.
                int oldIndex = game.cursorCol + oldRow * 6;
                if (game.board[oldIndex] == leftTile && game.board[oldIndex + 1] == rightTile) {
                    game.cursorRow = oldRow;
                    mismatch = false;
                }
            } else if (oldRow + 1 == game.cursorRow) {
                int oldIndex = game.cursorCol + oldRow * 6;
                if (game.board[oldIndex] == leftTile && game.board[oldIndex + 1] == rightTile) {
                    game.cursorRow = oldRow;
                    mismatch = false;
                }
            }
        }
        // Matching tiles lead to autoPlaceMarks; otherwise applyChanges handles the difference.
        if (!mismatch) {
            game.autoPlaceMarks();
            return;
        }
        applyChanges();
    }

    /**
     * The option counter increments only past entries that are offered: with restartEnabled the
     * indexes are resume 0, sound 1, restart 2, quit 3; without it quit is 2.
     */
    private void handleMenuSelection() {
        int option = 0;
        if (this.menuIndex == option++) {
            resume();
        } else if (this.menuIndex == option++) {
            Mid.toggleSound();
            if (!GameState.enabled) {
                Mid.stopAllSounds();
            }
            GameState.saveOptions();
        } else if (restartEnabled && this.menuIndex == option++) {
            if (!roundFinished) {
                resume();
                askingRestart = true;
                Dialog.show(labels[1], msgError, 3);
                Dialog.closable = false;
                gameOver2 = true;
                canMoveLeft = true;
                canMoveRight = true;
            } else {
                this.finishRound();
            }
        } else if (this.menuIndex == option) {
            resume();
            gameOver2 = true;
            canMoveLeft = true;
            canMoveRight = true;
            askingQuit = true;
            Dialog.show(labels[1], msgWin, 4);
            Dialog.closable = false;
        }
    }

    /**
     * Sends opcode 52 with the cursor position, passing false to sendPacket, unlike the other
     * senders here.
     */
    private void sendCursorPos() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(52);
            out.writeByte((byte) this.cursorCol);
            out.writeByte((byte) this.cursorRow);
            sendPacket(bytes.toByteArray(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets data to 1 for the cursor cells, stores both timer bytes, and sets timersChanged.
     */
    private static void readTimers(DataInputStream stream) throws IOException {
        int index = game.cursorCol + game.cursorRow * 6;
        game.data[index] = 1;
        game.data[index + 1] = 1;
        game.timerA = stream.readByte();
        game.timerB = stream.readByte();
        timersChanged = true;
    }

    /**
     * Sets dir entries under the cursor, then tries checkMatches and, in autoMode, reports the
     * cursor.
     */
    private void autoPlaceMarks() {
        // Proceeds only when gameState is 2, or 1 with allowAuto false, and the board is not full.
        if (gameState != 2 && (gameState != 1 || allowAuto) || this.isFull) {
            return;
        }
        int index = this.cursorCol + this.cursorRow * 6;
        // Cells holding block tiles 10 to 21 written by loadBoard stop the placement.
        if (this.board[index] >= 10 && this.board[index] <= 21 || this.board[index + 1] >= 10 && this.board[index + 1] <= 21) {
            return;
        }
        // When both cells are settled the left gets +1 and the right -1; otherwise each settled
        // cell is marked only if its neighbour under the cursor canPlace.
        if (this.isSettled(index) && this.isSettled(index + 1)) {
            this.dir[index] = 1;
            this.dir[index + 1] = -1;
            changed2 = true;
        } else {
            if (this.isSettled(index) && this.canPlace(index + 1)) {
                this.dir[index] = 1;
                changed2 = true;
            }
            if (this.isSettled(index + 1) && this.canPlace(index)) {
                this.dir[index + 1] = -1;
                changed2 = true;
            }
        }
        // changed2 is a field, so a mark left from an earlier call also leads to checkMatches
        // here.
        if (changed2 && this.checkMatches()) {
            changed2 = false;
        }
        // Reports the cursor only in autoMode while the game is running and hasNext is false.
        if (this.autoMode && !gameOver && !hasNext) {
            this.sendCursorState();
        }
    }

    /**
     * Stops at column 0; in autoMode it sets clear and lets sendIfDue throttle the report.
     */
    private void moveLeft() {
        if (this.cursorCol > 0) {
            this.clearCursorMarks();
            --this.cursorCol;
            if (this.autoMode) {
                this.clear = true;
                this.sendIfDue();
            }
        }
    }

    /**
     * Stops at column 4, the last column where the two-cell cursor still fits.
     */
    private void moveRight() {
        if (this.cursorCol < 4) {
            this.clearCursorMarks();
            ++this.cursorCol;
            if (this.autoMode) {
                this.clear = true;
                this.sendIfDue();
            }
        }
    }

    /**
     * The lower limit is maxCursorY, set elsewhere.
     */
    private void moveDown() {
        if (this.cursorRow < this.maxCursorY) {
            this.clearCursorMarks();
            ++this.cursorRow;
            if (this.autoMode) {
                this.clear = true;
                this.sendIfDue();
            }
        }
    }

    /**
     * Wraps from 0 to menuCount - 1; e.g. with 4 entries, index 0 becomes 3.
     */
    private void selectPrevious() {
        this.menuIndex = (this.menuIndex == 0 ? this.menuCount : this.menuIndex) - 1;
        Dialog.refresh();
    }

    /**
     * Row 1 is the top limit; trying to go higher calls checkEmptyRow instead of moving.
     */
    private void moveUp() {
        if (this.cursorRow > 1) {
            this.clearCursorMarks();
            --this.cursorRow;
            if (this.autoMode) {
                this.clear = true;
                this.sendIfDue();
            }
        } else {
            this.checkEmptyRow();
        }
    }

    /**
     * Wraps from the last index back to 0.
     */
    private void selectNext() {
        this.menuIndex = this.menuIndex == this.menuCount - 1 ? 0 : this.menuIndex + 1;
        Dialog.refresh();
    }

    /**
     * Sets data to 1 for the two cells the cursor is about to leave.
     */
    private void clearCursorMarks() {
        int index;
        this.data[index = this.cursorCol + this.cursorRow * 6] = 1;
        this.data[index + 1] = 1;
    }

    /**
     * In gameState 2 a report within 500 ms of lastSendTime is skipped and `clear` stays true; in
     * other states it only resets `clear`.
     */
    private void sendIfDue() {
        if (gameState == 2) {
            if (System.currentTimeMillis() - lastSendTime <= 500L) {
                return;
            }
            this.sendCursorPos();
        }
        this.clear = false;
    }

    /**
     * Sends opcode 53 with no fields.
     */
    private static void sendSyncRequest() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(53);
            sendPacket(bytes.toByteArray(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores opcode 60, stateSeed and counter8[0] in encodedState for later sending and resets
     * started; errors are ignored.
     */
    private void buildStateBlob() {
        try {
            started = false;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(60);
            out.writeLong(this.stateSeed);
            out.writeInt(this.counter8[0]);
            encodedState = bytes.toByteArray();
        } catch (Exception ignored) {
        }
    }

    /**
     * Always consumes the seed and counter, and overwrites counter8[0], before checking whether
     * the next byte matches bestScore.
     */
    private void readSyncState(DataInputStream stream) throws IOException {
        soundOn = false;
        started = false;
        long seed = stream.readLong();
        game.counter8[0] = stream.readInt();
        // When isCheck is still false: equal seeds set it from localScore < bestScore, a larger
        // local seed sets it, and a smaller one leaves it false.
        if (bestScore == stream.readByte()) {
            if (!isCheck) {
                // For example, local seed 10 against received 7 sets isCheck; local 7 against 10
                // leaves it false.
                if (stateSeed == seed) {
                    isCheck = localScore < bestScore;
                } else if (stateSeed > seed) {
                    isCheck = true;
                }
            }
            Mid.vibrate(1000);
            sendFlag();
            dataReady = true;
            // In gameState 2 the board is marked full, score2 reset, clockStart taken from
            // clockTicks, and an effect started over the board area, whose top is baseY minus
            // boardRows * cellSize.
            if (gameState == 2) {
                game.isFull = true;
                game.score2 = 0;
                game.clockStart = clockTicks;
                RegionEffect.start(game.boardX, baseY - boardRows * cellSize, areaWidth, boardRows * cellSize, 5L, 20);
            }
        }
    }

    /**
     * Sends opcode 67 with isCheck as 1 or 0.
     */
    private static void sendFlag() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(67);
            out.writeByte(isCheck ? 1 : 0);
            sendPacket(bytes.toByteArray(), true);
        } catch (IOException ignored) {
        }
    }

    /**
     * Any byte other than 1 sets isCheck, then dataReady is set before waking a waiter.
     */
    private static void readWakeSignal(DataInputStream stream) throws IOException {
        boolean confirmed = 1 == stream.readByte();
        if (!confirmed) {
            isCheck = true;
        }
        dataReady = true;
        // notify must run while holding syncLock's monitor, otherwise Java throws
        // IllegalMonitorStateException; it wakes one thread waiting on syncLock.
        synchronized (syncLock) {
            syncLock.notify();
        }
    }

    /**
     * Delegates to the shared instance's checkEmptyRow.
     */
    private static void flushPending() throws IOException {
        game.checkEmptyRow();
    }

    /**
     * Sets `possible`, then with no flags counted checks the 6 cells from bottomOffset.
     */
    private void checkEmptyRow() {
        possible = true;
        if (flagCount == 0) {
            boolean occupied = false;
            for (int cell = bottomOffset; cell < bottomOffset + 6; cell++) {
                if (this.board[cell] != 0) {
                    occupied = true;
                    break;
                }
            }
            if (!occupied) {
                // An all-zero row queues a one-byte message {0} and, in autoMode without hasNext,
                // sends a sync request.
                this.msgQueue.addElement(new byte[]{0});
                if (this.autoMode && !hasNext) {
                    sendSyncRequest();
                }
            }
        }
    }
}
