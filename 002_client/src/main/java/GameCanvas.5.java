/*
 * Runs one player's board in a two-player falling-tile game where the board is 6 columns by 24
 * rows. It shows announcement messages with spark, tile and letter animations, and for the second
 * player it also sends network packets. It pauses, resumes and restarts play, and packs the board
 * into a compact byte array. The two boards are reachable through the static instance and
 * playerTwo fields, and many static flags are shared between them, including the canMoveLeft,
 * canMoveRight and gameOver2 redraw flags that the pause, resume and reset methods set.
 * encodeState reads the board, cellDirs, cellState, bonusCells and the three queues together, so
 * those must agree before it runs.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

final class GameCanvas implements Runnable {

    boolean started = false;
    int tickDelay = 750;
    int boardTop;
    int boardLeft;
    int rowCount;
    int colCount;
    int counter = 0;

    static int screenWidth;
    static int boardRows;
    static int areaWidth;
    public static int baseY;
    static short cellSize;
    private int cellUnit;
    static int layoutPadding;
    static int[] gridPositions;
    int boardX;
    int boardY;
    static int blockSize;
    static boolean gameOver2;
    /**
     * One entry per board cell. In encodeState, a positive value on the left neighbour makes this
     * cell show that neighbour's tile, and a negative value on the right neighbour shows the right
     * tile, so a swap in progress is encoded as already done.
     */
    private byte[] cellDirs = new byte[6 * 24];
    private byte[] bonusCells = new byte[6 * 24];
    private byte[] cellState = new byte[6 * 24];
    /**
     * Holds 144 cells, indexed as column + row * 6. Values 10 to 21 are handled as multi-cell
     * pieces, and bit 32 flags a cell that encodeState lists separately.
     */
    private byte[] board = new byte[6 * 24];  // game grid
    static String labelA;
    static String labelB;
    static String labelC;
    private Random random = new Random();
    int[] levelTimes = new int[11];
    private int bottomPad = 0;
    public int frameSkip = 0;

    private int timeLimit = 90;
    private boolean flagA = false;
    private boolean flagB = false;
    private Vector listA = null;
    private Vector effectQueue2 = null;
    private Vector cubeQueue = null;
    private int activeEffect = 0;
    /**
     * showMessage and restart pick one of these two boards by the forPlayerTwo side, so both must
     * be assigned before either method runs.
     */
    static GameCanvas instance;
    static GameCanvas playerTwo;
    static int backgroundColorIndex;

    static boolean encodeBusy;
    /**
     * Holds an exact-length copy of the bytes from the last encodeState call that finished. If a
     * write fails, the exception is caught and this keeps its earlier value.
     */
    static byte[] encodedState;
    private boolean autoMode;
    byte leftLevelIndex = (byte) 0;
    byte pendingB = (byte) 0;
    static String[] messages;
    static boolean finished;
    static int lastMessage2;
    static int lastMessageKind;
    static long lastMessageTime;
    static long leftSlideStart;

    boolean animating = false;
    static int scoreOne;
    static int scoreTwo;
    public boolean confirmMode = false;
    static boolean ending;
    static boolean extraTurn;
    static boolean dialogDone;
    static boolean askingRestart;
    boolean changed2 = false;
    /**
     * Scratch output for encodeState. It must already be allocated and big enough for the whole
     * packed state, because encodeState indexes into it with no bounds check of its own.
     */
    static byte[] stateBuffer;
    /**
     * Marker values for the packed board. codeLead, codeMid and codeStart are written into
     * half-bytes, so only their low four bits are kept, while codeEnd fills a whole byte to close
     * each later section.
     */
    public static int codeLead;
    public static int codeStart;
    public static int codeEnd;
    public static int codeMid;

    private int encodeCount = 0;
    public static boolean canMoveLeft;
    public static boolean canMoveRight;
    public static boolean leftSlideDone;
    public static boolean messageReady;

    public static boolean dirtyBottom;
    private static boolean pauseFlag;

    private int menuCount = 0;
    private int menuIndex;

    static boolean blocked;

    /**
     * Starts the animation for message type 1 to 6, using text from messages[type - 1], so
     * messages needs at least type entries. It then records which message was last shown for that
     * side. When forPlayerTwo is set, it first sends two packets through sendPacket. Cases 3 and 5
     * also change the board, through swaps or clearLines.
     */
    private void showMessage(byte type, boolean forPlayerTwo) {
        int index = 0;
        int mx = 0;

        if (forPlayerTwo) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                // Any failure while writing or sending this first packet is caught, and the state
                // packet below is sent anyway.
                out.writeByte(-21);
                out.writeByte(3);
                out.writeByte((this.leftLevelIndex - 1));
                sendPacket(bytes.toByteArray(), true);
            } catch (Throwable ex) {

            }
            // The level index is cleared before buildStatePacket runs, so the state packet carries
            // the cleared value.
            leftLevelIndex = (byte) 0;
            sendPacket(buildStatePacket(), true);
        } else {
            this.pendingB = (byte) 0;
        }
        int textY;
        // A type outside 1 to 6 starts no animation but still runs the bookkeeping after the
        // switch.
        switch (type) {
            case 1:
                GameCanvas owner;
                if (forPlayerTwo) {
                    owner = playerTwo;
                } else {
                    owner = instance;
                    animating = false;
                }
                int cx1 = owner.boardX + areaWidth / 2;
                int textX1 = baseY;

                // Adds ten sparks stacked upward from baseY at steps of areaWidth / 10, with radii
                // growing from 15 to 195 in steps of 20.
                int r1 = 10;
                for (int x1 = 0; x1 < r1; x1++) {
                    int radius = 15 + x1 * 20;

                    Effects.addSpark(cx1, baseY - x1 * (areaWidth / r1), radius, Effects.sparkStyle(6));
                }
                // Letters are drawn 2 pixels closer than their widths, so the drawn width is the
                // measured width minus 2 per letter. Half of that is subtracted to centre the text
                // on the board.
                int dwidth = Effects.font.measure(messages[type - 1]) - 2 * messages[type - 1].length();

                mx = cx1 - dwidth / 2;
                // If the text would start off the left edge it moves to x = 5. If its right end
                // would pass screenWidth, it is pinned 5 pixels inside the right edge. The
                // right-edge check runs last, so it wins when both apply.
                if (mx < 0) {
                    mx = 5;
                }
                if (mx + Effects.font.measure(messages[type - 1]) - 2 * (messages[type - 1].length() - 1) > screenWidth) {
                    mx = screenWidth - 5 - Effects.font.measure(messages[type - 1]);
                }
                int start = 0;

                // Each letter's delay is 40 times its distance from the middle index. For a
                // five-letter message the delays are 80, 40, 0, 40, 80, so the middle letter
                // starts first.
                for (int j = start; j < messages[type - 1].length(); j++) {
                    int k = Math.abs(j - messages[type - 1].length() / 2);
                    char ch = messages[type - 1].charAt(j);
                    int delay = k * 40;
                    Effects.addLetter(mx, textX1, delay, ch);
                    mx += Effects.font.charWidth(ch) - 2;
                }
                break;
            case 2:
                dirtyBottom = true;
                int cx2 = (forPlayerTwo ? playerTwo : instance).boardX + areaWidth / 2;
                // Integer division runs before the multiply. With boardRows = 10, 3 * 10 / 4 gives
                // 7, so the text sits 7 cells above baseY.
                textY = baseY - 3 * boardRows / 4 * cellSize;
                int dwidth2 = Effects.font.measure(messages[type - 1]) - 2 * messages[type - 1].length();

                mx = cx2 - dwidth2 / 2;
                if (mx < 0) {
                    mx = 5;
                }
                if (mx + Effects.font.measure(messages[type - 1]) - 2 * (messages[type - 1].length() - 1) > screenWidth) {
                    mx = screenWidth - 5 - Effects.font.measure(messages[type - 1]);
                }

                for (int i = 0; i < messages[type - 1].length(); i++) {
                    int dist = Math.abs(i - messages[type - 1].length() / 2);
                    char ch = messages[type - 1].charAt(i);
                    int delay = dist * 40;
                    Effects.addLetter(mx, textY, delay, ch);
                    mx += Effects.font.charWidth(ch) - 2;
                }
                break;
            case 3:
                GameCanvas le = (forPlayerTwo ? playerTwo : instance);

                int index2;
                // Visits rows 0 to boardRows + 3 in pairs of cells. Even rows pair columns 1-2 and
                // 3-4, and odd rows pair columns 0-1 and 2-3. The highest index touched is 4 +
                // (boardRows + 3) * 6 + 1, so boardRows must be at most 20 to stay inside 144
                // cells.
                for (int k = 0; k < boardRows + 4; k++) {
                    for (int j = 0; j < 4; j += 2) {
                        if (k % 2 == 0 && j == 0) {
                            j = 1;
                        }
                        index2 = j + k * 6;
                        // Pairs that hold any piece value from 10 to 21 are left alone.
                        if ((le.board[index2] < 10 || le.board[index2] > 21) && (le.board[index2 + 1] < 10 || le.board[index2 + 1] > 21)) {
                            // When both cells are settled, they are marked to move toward each
                            // other and the left value is copied into the right cell. Otherwise a
                            // single settled cell is moved only if canPlace accepts the other
                            // side.
                            if (le.isSettled(index2) && le.isSettled(index2 + 1)) {
                                le.cellDirs[index2] = (byte) 1;
                                le.cellDirs[index2 + 1] = (byte) -1;
                                le.changed2 = true;
                                le.board[index2 + 1] = le.board[index2];
                            } else {
                                if (le.isSettled(index2) && le.canPlace(index2 + 1)) {
                                    le.cellDirs[index2] = (byte) 1;
                                    le.changed2 = true;
                                }
                                if (le.isSettled(index2 + 1) && le.canPlace(index2)) {
                                    le.cellDirs[index2 + 1] = -1;
                                    le.changed2 = true;
                                }
                            }
                            // changed2 stays set until applySwaps returns true, so a pending
                            // change carries over to later pairs.
                            if (le.changed2 && le.applySwaps()) {
                                le.changed2 = false;
                            }
                        }
                    }
                }
                int cx3 = (forPlayerTwo ? playerTwo : instance).boardX + areaWidth / 2;
                int textX2 = baseY;
                int r2 = 10;
                for (int x2 = 0; x2 < r2; x2++) {
                    int radius = 15 + x2 * 20;

                    Effects.addSpark(cx3, baseY - x2 * (areaWidth / r2), radius, Effects.sparkStyle(6));
                }
                int dwidth3 = Effects.font.measure(messages[type - 1]) - 2 * messages[type - 1].length();

                mx = cx3 - dwidth3 / 2;
                if (mx < 0) {
                    mx = 5;
                }
                if (mx + Effects.font.measure(messages[type - 1]) - 2 * (messages[type - 1].length() - 1) > screenWidth) {
                    mx = screenWidth - 5 - Effects.font.measure(messages[type - 1]);
                }
                index2 = 0;

                for (int j = index2; j < messages[type - 1].length(); j++) {
                    int k = Math.abs(j - messages[type - 1].length() / 2);
                    char ch = messages[type - 1].charAt(j);
                    int delay = k * 40;
                    Effects.addLetter(mx, textX2, delay, ch);
                    mx += Effects.font.charWidth(ch) - 2;
                }
                break;
            case 4:
                int cy1 = baseY - boardRows * cellSize;
                int width = areaWidth / 2;
                int h = 0;
                // Unlike the other cases, this uses the opposite side's board.
                int cx4 = (forPlayerTwo ? instance : playerTwo).boardX;

                cx4 += areaWidth / 2;
                for (int x3 = 0; x3 < 6; x3++) {
                    for (int y3 = 0; y3 < 10; y3++) {
                        // Each of the ten rows widens from width to 1.9 times width, with six
                        // tiles spaced across it. Each row's delay is 50 more than the row above.
                        int size = (10 + y3) * width / 10;

                        Effects.addTile(cx4 - size / 2 + x3 * size / 6, cy1 + y3 * cellUnit, y3 * 50, x3);
                    }
                }
                textX2 = baseY - 3 * boardRows / 4 * cellSize;
                dwidth3 = Effects.font.measure(messages[type - 1]) - 2 * messages[type - 1].length();

                mx = cx4 - dwidth3 / 2;
                if (mx < 0) {
                    mx = 5;
                }
                if (mx + Effects.font.measure(messages[type - 1]) - 2 * (messages[type - 1].length() - 1) > screenWidth) {
                    mx = screenWidth - 5 - Effects.font.measure(messages[type - 1]);
                }
                index2 = 0;

                for (int i = index2; i < messages[type - 1].length(); i++) {
                    int dist = Math.abs(i - messages[type - 1].length() / 2);
                    char ch = messages[type - 1].charAt(i);
                    int delay = dist * 40;
                    Effects.addLetter(mx, textX2, delay, ch);
                    mx += Effects.font.charWidth(ch) - 2;
                }
                break;
            case 5:
                int cx5 = (forPlayerTwo ? playerTwo : instance).boardX + areaWidth / 2;
                textX2 = baseY;

                int r3 = 10;
                for (int x4 = 0; x4 < r3; x4++) {
                    int radius = 15 + x4 * 20;

                    Effects.addSpark(cx5, baseY - x4 * (areaWidth / r3), radius, Effects.sparkStyle(6));
                }
                dwidth3 = Effects.font.measure(messages[type - 1]) - 2 * messages[type - 1].length();

                mx = cx5 - dwidth3 / 2;
                if (mx < 0) {
                    mx = 5;
                }
                if (mx + Effects.font.measure(messages[type - 1]) - 2 * (messages[type - 1].length() - 1) > screenWidth) {
                    mx = screenWidth - 5 - Effects.font.measure(messages[type - 1]);
                }

                for (int j = 0; j < messages[type - 1].length(); j++) {
                    int k = Math.abs(j - messages[type - 1].length() / 2);
                    char ch = messages[type - 1].charAt(j);
                    int delay = k * 40;
                    Effects.addLetter(mx, textX2, delay, ch);
                    mx += Effects.font.charWidth(ch) - 2;
                }
                // The message animation is queued first, then the lines on that side's board are
                // cleared.
                if (forPlayerTwo) {
                    playerTwo.clearLines();
                } else {
                    instance.clearLines();
                }
                break;
            case 6:
                // If either side last showed type 6, the method only sets finished and returns,
                // skipping all the bookkeeping below. This case centres on the screen and does no
                // edge clamping.
                if (lastMessageKind == 6 || lastMessage2 == 6) {
                    finished = true;
                    return;
                } else {
                    int cx6 = screenWidth / 2;
                    textX2 = baseY - 3 * boardRows / 4 * cellSize;
                    dwidth3 = Effects.font.measure(messages[type - 1]) - 2 * messages[type - 1].length();

                    mx = cx6 - dwidth3 / 2;

                    for (int i = 0; i < messages[type - 1].length(); i++) {
                        int dist = Math.abs(i - messages[type - 1].length() / 2);
                        char ch = messages[type - 1].charAt(i);
                        int delay = dist * 40;
                        Effects.addLetter(mx, textX2, delay, ch);
                        mx += Effects.font.charWidth(ch) - 2;
                    }
                    // Copies each board's boardX into scoreOne and scoreTwo.
                    scoreOne = instance.boardX;
                    scoreTwo = playerTwo.boardX;
                    break;
                }
        }
        // The second player's side records lastMessageKind and leftSlideStart. The local side
        // records lastMessage2 and lastMessageTime. These lastMessage fields are the ones the type
        // 6 check reads.
        if (forPlayerTwo) {
            lastMessageKind = type;
            leftSlideStart = System.currentTimeMillis();
            leftSlideDone = true;
        } else {
            lastMessage2 = type;
            lastMessageTime = System.currentTimeMillis();
            this.pendingB = (byte) 0;
            messageReady = true;
        }
    }

    final void pause() {
        // Does nothing while SoundManager reports hidden or busy, or while a pause is already
        // showing, so repeated calls cannot stack.
        if (SoundManager.hidden || SoundManager.busy || GameCanvas.ending) {
            return;
        }
        GameCanvas.ending = true;
        gameOver2 = true;
        GameCanvas.canMoveLeft = true;
        GameCanvas.canMoveRight = true;
        menuIndex = 0;
        menuCount = 3;
        // The menu has three entries, plus one more when extraTurn or blocked is set. menuIndex
        // starts at the first entry.
        if (GameCanvas.extraTurn || GameCanvas.blocked) {
            menuCount++;
        }
        Effects.refresh();
        Mid.pauseSound();
        GameCanvas.dialogDone = true;
    }

    /**
     * Clears both the board and the shared state, switches to confirm mode, flags every area for
     * redraw and clears pauseFlag.
     */
    private void reset2() {
        clearBoard();
        clearShared();
        this.confirmMode = true;
        gameOver2 = true;
        GameCanvas.canMoveLeft = true;
        GameCanvas.canMoveRight = true;
        resetFlag();
    }

    private static void resetFlag() {
        pauseFlag = false;
    }

    /**
     * Acts only while ending is set. Sound restarts only when Mid.pendingSound is zero or more.
     */
    private static void resume() {
        if (GameCanvas.ending) {
            GameCanvas.ending = false;
            GameCanvas.askingRestart = false;
            gameOver2 = true;
            GameCanvas.canMoveLeft = true;
            GameCanvas.canMoveRight = true;
            Effects.refresh();
            if (Mid.pendingSound >= 0) {
                Mid.resumeSound();
            }
        }
    }

    /**
     * Resets this board and then the one in instance, clearing counters after each reset.
     */
    private void restart() {
        reset();
        clearCounters();
        GameCanvas.instance.reset();
        GameCanvas.instance.clearCounters();
        GameCanvas.canMoveLeft = true;
        gameOver2 = true;
    }

    /**
     * Writes a in big-endian order, so 0x12345678 becomes 12 34 56 78. It returns nothing, so
     * callers must advance their offset by 4 themselves.
     */
    public static void writeInt(int a, byte[] val, int offset) {
        val[offset++] = (byte) (a >> 24 & 255);
        val[offset++] = (byte) (a >> 16 & 255);
        val[offset++] = (byte) (a >> 8 & 255);
        val[offset] = (byte) (a & 255);
    }

    /**
     * Writes the low 16 bits in big-endian order, so 300 becomes 01 2C. It always returns 2, which
     * lets callers add the result to their offset.
     */
    private static int writeShort(int a, byte[] val, int i) {
        val[i++] = (byte) (a >> 8 & 255);
        val[i] = (byte) (a & 255);
        return 2;
    }

    // Run-length encodes the board and the rest of the game state into encodedState.
    private void encodeState() {
        // encodeBusy is cleared on entry, before any bytes are written.
        this.encodeCount++;
        GameCanvas.encodeBusy = false;
        int id = 0;
        try {
            Vector bonusList = new Vector();
            // When hi is false the next half-byte goes into the high nibble of stateBuffer[id].
            // When it is true it goes into the low nibble, and then id moves on.
            boolean hi = false;
            int i;
            // header
            if (this.autoMode) {
                GameCanvas.stateBuffer[id++] = (byte) 54;
            } else {
                GameCanvas.stateBuffer[id++] = (byte) 66;
            }
            byte last = 0;
            byte lastVal = -1;// last encountered
            // Walks all 144 cells, grouping equal values. last counts repeats after the first cell
            // of a run, so a run of n equal cells has last = n - 1.
            for (i = 0; i < 144; i++) {
                byte next;// next val

                // reads a tile and either gets the tile or depending on direction this one is being switched with
                byte val = (i < this.cellDirs.length) // represents a switch sequence
                        ? (i % 6 != 0 && this.cellDirs[i - 1] > 0)
                        ? this.board[i - 1]
                        : (i % 6 != 5 && this.cellDirs[i + 1] < 0)
                        ? this.board[i + 1]
                        : (this.cellDirs[i] != 0) ? 0 : this.board[i]
                        : this.board[i];

                if (lastVal == val) {
                    last++;
                } else {
                    // A bonus index is recorded only for the first cell of each new run.
                    if ((val & 32) > 0) {
                        bonusList.addElement(new Integer(i));
                    }

                    // A run of five or more cells costs four half-bytes: codeLead, the value, then
                    // last split over two halves. For example, six 3s at a byte boundary give the
                    // bytes (codeLead << 4) + 3 and 5. hi keeps its state because an even number
                    // of halves is written.
                    if (last > 3) {
                        if (!hi) {
                            GameCanvas.stateBuffer[id++] = (byte) ((GameCanvas.codeLead << 4) + lastVal);
                            GameCanvas.stateBuffer[id++] = last;
                        } else {
                            GameCanvas.stateBuffer[id] |= GameCanvas.codeLead;
                            id++;
                            GameCanvas.stateBuffer[id++] = (byte) ((lastVal << 4) + (last >>> 4));
                            GameCanvas.stateBuffer[id] = (byte) (last << 4);
                        }
                    } else {
                        // A run of up to four cells writes its value once per cell, one half-byte
                        // each. When last is -1 this writes nothing.
                        for (int start = 0; start <= last; start++) {
                            if (!hi) {
                                GameCanvas.stateBuffer[id] = (byte) (lastVal << 4);
                            } else {
                                GameCanvas.stateBuffer[id] |= lastVal;
                                id++;
                            }
                            hi = !hi;
                        }
                    }

                    last = 0;
                    next = val;// last used
                    lastVal = next;// last encountered is current
                    // A piece value is written as codeMid, then the full value byte and a run
                    // length capped at 127. That is five half-bytes, so hi flips. Values 19 and
                    // above are counted with countRowRun, and lower values with countColumnRun.
                    if (next >= 10 && next <= 21) {
                        int runLength = (next >= 19) ? countRowRun(i) : countColumnRun(i);
                        byte clipped = runLength > 127 ? (byte) 127 : (byte) runLength;
                        if (!hi) {
                            GameCanvas.stateBuffer[id++] = (byte) ((GameCanvas.codeMid << 4) + (next >>> 4));
                            GameCanvas.stateBuffer[id++] = (byte) ((next << 4) + (clipped >>> 4));
                            GameCanvas.stateBuffer[id] = (byte) (clipped << 4);
                        } else {
                            GameCanvas.stateBuffer[id] |= GameCanvas.codeMid;
                            id++;
                            GameCanvas.stateBuffer[id++] = next;
                            GameCanvas.stateBuffer[id++] = clipped;
                        }
                        hi = !hi;
                        // Jumps past the cells the piece covers. The cell it lands on becomes the
                        // start of the pending run, and the loop's increment then moves past it.
                        i += runLength;
                        last = 0;
                        if (i < 144
                                && (lastVal = this.board[i]) >= 10
                                && lastVal <= 21) {
                            // If the landing cell is another piece of value 19 or 16, the pending
                            // run is emptied (last = -1, so nothing is written for it) and i steps
                            // back so that cell is read again as a fresh value.
                            if (lastVal == 19 || lastVal == 16) {
                                lastVal = -1;
                                last = -1;
                                i--;
                            }
                        }
                    }
                }
            }
            // The final run is flushed only when the loop ended at exactly 144. If a piece skip
            // carried i past 144, no trailing run is written.
            if (i == 144) {
                if (last > 3) {
                    if (!hi) {
                        GameCanvas.stateBuffer[id++] = (byte) ((GameCanvas.codeLead << 4) + lastVal);
                        GameCanvas.stateBuffer[id++] = last;
                    } else {
                        GameCanvas.stateBuffer[id] |= GameCanvas.codeLead;
                        id++;
                        GameCanvas.stateBuffer[id++] = (byte) ((lastVal << 4) + (last >>> 4));
                        GameCanvas.stateBuffer[id] = (byte) (last << 4);
                    }
                } else {
                    for (int x = 0; x <= last; x++) {
                        if (!hi) {
                            GameCanvas.stateBuffer[id] = (byte) (lastVal << 4);
                        } else {
                            GameCanvas.stateBuffer[id] |= lastVal;
                            id++;
                        }
                        hi = !hi;
                    }
                }
            }
            // A half-filled last byte gets codeStart in its low nibble, so the later sections
            // start on a whole byte.
            if (hi) {
                GameCanvas.stateBuffer[id] |= GameCanvas.codeStart;

                id++;
            }

            // writes another layer of state info
            for (i = 0; i < 144; i++) {
                // Writes index and value pairs for cells with a nonzero state, with a state of 1
                // written as 2. Indexes above 127 come out negative as signed bytes, so a reader
                // must mask them with 255.
                if (this.cellState[i] != 0) {
                    GameCanvas.stateBuffer[id++] = (byte) i;
                    if (this.cellState[i] == 1) {
                        GameCanvas.stateBuffer[id++] = (byte) (this.cellState[i] + 1);
                    } else {
                        GameCanvas.stateBuffer[id++] = this.cellState[i];
                    }
                }
            }
            // Each section ends with codeEnd. The three queue sections after this write a byte 1
            // before every entry.
            GameCanvas.stateBuffer[id++] = (byte) GameCanvas.codeEnd;
            for (i = 0; i < 144; i++) {
                if (this.bonusCells[i] != 0) {
                    GameCanvas.stateBuffer[id++] = (byte) i;
                }
            }
            GameCanvas.stateBuffer[id++] = (byte) GameCanvas.codeEnd;
            for (i = 0; i < this.listA.size(); i++) {
                GameCanvas.stateBuffer[id++] = (byte) 1;
                id = groupAt(i).writeTo(GameCanvas.stateBuffer, id);
            }
            GameCanvas.stateBuffer[id++] = (byte) GameCanvas.codeEnd;
            for (i = 0; i < this.cubeQueue.size(); i++) {
                GameCanvas.stateBuffer[id++] = (byte) 1;
                id = eventAt(i).writeTo(GameCanvas.stateBuffer, id);
            }
            GameCanvas.stateBuffer[id++] = (byte) GameCanvas.codeEnd;
            for (i = 0; i < this.effectQueue2.size(); i++) {
                GameCanvas.stateBuffer[id++] = (byte) 1;

                id = bonusAt(i).writeTo(GameCanvas.stateBuffer, id);
            }
            GameCanvas.stateBuffer[id++] = (byte) GameCanvas.codeEnd;
            if (this.flagA) {
                GameCanvas.stateBuffer[id++] = (byte) 1;
            } else {
                GameCanvas.stateBuffer[id++] = 0;
            }
            if (this.flagB) {
                GameCanvas.stateBuffer[id++] = (byte) 1;
            } else {
                GameCanvas.stateBuffer[id++] = 0;
            }
            // The fixed trailer follows: the two flag bytes, frameSkip and levelTimes[0] as 4
            // bytes each, six 2-byte counters, and one byte for bottomPad.
            writeInt(this.frameSkip, GameCanvas.stateBuffer, id);
            id += 4;
            writeInt(this.levelTimes[0], GameCanvas.stateBuffer, id);
            id += 4;
            id += writeShort(this.rowCount, GameCanvas.stateBuffer, id);
            id += writeShort(this.colCount, GameCanvas.stateBuffer, id);
            id += writeShort(this.boardTop, GameCanvas.stateBuffer, id);
            id += writeShort(this.boardLeft, GameCanvas.stateBuffer, id);
            id += writeShort(this.activeEffect, GameCanvas.stateBuffer, id);
            id += writeShort(this.timeLimit, GameCanvas.stateBuffer, id);
            GameCanvas.stateBuffer[id++] = (byte) this.bottomPad;
            // Reseeds the generator from the low byte of the clock and stores that same byte, so
            // the packed state carries the seed that was used.
            byte random = (byte) (int) System.currentTimeMillis();
            this.random.setSeed(random);
            GameCanvas.stateBuffer[id++] = random;
            // The bonus count takes one byte, and each recorded cell index follows as two bytes.
            GameCanvas.stateBuffer[id++] = (byte) bonusList.size();
            for (int x = 0; x < bonusList.size(); x++) {
                id += writeShort((short) ((Integer) bonusList.elementAt(x)).intValue(), GameCanvas.stateBuffer, id);
            }
            // Copies only the id bytes actually written, so encodedState has the exact packed
            // length.
            byte[] out = new byte[id];
            for (i = 0; i < out.length; i++) {
                out[i] = GameCanvas.stateBuffer[i];
            }
            GameCanvas.encodedState = out;
        } catch (Throwable t) {
        }
    }
}
