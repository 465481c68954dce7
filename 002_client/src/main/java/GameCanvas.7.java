/*
 * Holds a six-column block board and draws it, together with a meter bar, menus and dialogs. Cells
 * live in parallel 144-entry byte arrays indexed col + row * 6. settleBlocks pulls cells toward
 * lower indices through moveBlock, which animates each cell by a growing offset before moving it
 * one row. advanceRows shifts every row up by one and refills row 0 through randomTile, and
 * findMatches flags columns of one row. paint is the entry point for drawing: it stores the
 * Graphics in a static field that every drawing helper reads, so those helpers only work when
 * called from inside paint.
 */
import com.altatro.redstar.client.Lounge.GameState;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas implements Runnable {
    private com.altatro.redstar.client.core.mp.Connection gameCore;

    boolean started = false;

    // offset added to a falling cell on each step
    private int dropSpeed = 10;

    int colCount;
    static int screenWidth;
    static int screenHeight;

    static int frameCount4;

    static int boardRows;

    /**
     * First index of the six-cell row that findMatches and advanceRows test. findMatches also uses
     * i - bottomOffset as a column number.
     */
    static final int bottomOffset;

    public static int baseY;
    
    static short cellSize;

    int boardX;

    boolean paused;
    public boolean gameOver;

    public boolean locked = false;

    boolean busy = false;
    boolean changed = false;
    /**
     * Works as a full-repaint flag. paintBackground sets it, paintFrame repaints the background
     * while it is set, and paintFrame clears it only once neither this board nor instance has
     * moved.
     */
    static boolean gameOver2;

    // tile storage
    private byte[] cellDirty = new byte[144];
    /**
     * Per-cell sideways direction read by settleBlocks. A nonzero value on a cell holds it in
     * place unless forceDrop is set. A negative value in the right neighbour or a positive value
     * in the left neighbour stops a drop into the gap between them.
     */
    private byte[] cellDirs = new byte[144];
    /**
     * Per-cell drop offset. moveBlock adds dropSpeed on each call and moves the cell one row once
     * the offset reaches 18, so with dropSpeed 10 a cell moves on its second call (10, then 20).
     */
    private byte[] cellBelow = new byte[144];
    /**
     * Follows its tile through moveBlock and advanceRows; advanceRows sets cascading when any
     * nonzero entry is shifted.
     */
    private byte[] bonusCells = new byte[144];
    private byte[] cellState = new byte[144];
    /**
     * Tile code for each of 6 columns by 24 rows; 0 is empty. Codes 10 to 21 are the linked codes
     * that isTile reports and that settleBlocks moves as groups.
     */
    private byte[] board = new byte[144];
    /**
     * Despite its type, holds only 0 or 1 per column, written by findMatches.
     */
    private byte[] columnHeights = new byte[6];

    static String labelLosePrefix;
    static String labelScoreSuffix;
    static String labelTitle;
    static String labelSubtitle;
    static String footerText;
    static String hintPrompt;
    static String labelScorePrefix;
    static String labelSeparator;
    static String labelMultiplayerWin;
    static String labelMultiplayerLose;
    static String backText;
    static String msgError;
    static String msgWin;
    static String msgDraw;
    static String resultLabel;
    static String msgQuit;
    static String msgConnecting;
    static String msgWaiting;
    static String msgStart;
    static String msgError2;
    static String msgTimeout;
    static String msgReady;
    static String labelStatusTitle;
    static String labelMsgWinTop;

    // cached graphics
    private static Graphics graphics;

    /**
     * Read from the static boardRows when the object is built, so boardRows must be set before
     * construction or this starts at 0. For boardRows 12 it starts at 6.
     */
    private int cursorRow = boardRows >> 1;

    private static boolean flagFull;

    int[] displayCounts = new int[11];

    private int bottomPad = 0;

    private boolean boardReady = false;

    public boolean gameEnded = false;

    private Vector effectQueue2 = null;
    private Vector cubeQueue = null;

    static GameCanvas instance;
    static GameCanvas playerTwo;

    String playerName = "";
    static String message;
    boolean inputBlocked = false;

    /**
     * Total milliseconds spent inside stopped clock intervals; stopClock adds each closed
     * interval.
     */
    static long startTime;
    static Image dividerImage;
    static Image cursorImage;
    static Image barImage;
    static Image endImage;

    static Image backgroundImage;

    private int bonusCount;
    public static boolean demoMode;

    int netEventType = 0;
    static int menuState;
    static byte gameState;

    private boolean autoMode;
    static boolean allowAuto;
    static boolean hasNext;
    static boolean canAcceptInput;

    boolean exiting = false;

    static long clockStart;
    public boolean confirmMode = false;
    static boolean clockRunning;
    private static boolean flag;

    public boolean hasPending = false;
    static boolean ending;
    static boolean dialogDone;
    static boolean askingQuit;

    boolean cascading = false;
    private static long bannerStart;
    public static int tickCount2;
    /**
     * Start index of the last full-width group that settleBlocks set moving; -1 means none.
     * moveBlock compares the moved index against it.
     */
    private short cursorTile = -1;
    private long lastMoveTime = 0L;
    private boolean moved = false;
    private short focusPending = -1;
    /**
     * One entry is consumed each time advanceRows inserts a row, and the whole list is cleared
     * whenever the tested row is occupied.
     */
    Vector chatLog = new Vector<>();
    boolean alarm = false;
    int barX;
    int barRight;
    int barLeft2;
    int barRight2;
    static int cellSizeWhole;
    static int cellSizeSmall;
    /**
     * Last computed meter offset; paintBar shows a marker only when the offset changes.
     */
    int barShift = 0;
    static int clockTicks;
    static int barLeft;
    static int barMid;
    static int barEdge;
    public static boolean canMoveLeft;
    public static boolean canMoveRight;
    private short combo = 0;
    private static boolean pauseFlag;
    public byte dialogState = 0;
    public byte dialogResult = -1;
    private int idleTicks;
    private static boolean abortFlag;
    public static boolean dataReady;
    boolean active;
    static boolean blocked;
    boolean forceDrop = false;

    /**
     * Flags columns that have a tile in the tested row and resets combo when a column goes from
     * empty to filled. It then walks each flagged column toward index 0 and spreads the flag
     * sideways across adjacent linked cells (codes 10 to 21) in that row. Returns whether any tile
     * was found.
     */
    private boolean findMatches() {
        boolean found = false;

        for (int i = GameCanvas.bottomOffset; i < GameCanvas.bottomOffset + 6; ++i) {
            if (this.board[i] != 0) {
                if (this.columnHeights[i % 6] == 0) {
                    this.combo = 0;
                }
                this.columnHeights[i % 6] = 1;
                found = true;
            } else {
                // Clears the flag for an empty cell; this lines up with i % 6 only when
                // bottomOffset is a multiple of 6.
                this.columnHeights[i - GameCanvas.bottomOffset] = 0;
            }
        }

        if (found) {
            for (int i = GameCanvas.bottomOffset; i < GameCanvas.bottomOffset + 6; ++i) {
                int j = i;
                // Walks down the column one row (6 cells) at a time until it meets an empty cell
                // or index 0 or below.
                while (this.board[j] != 0) {
                    if (this.board[j] >= 10 && this.board[j] <= 21) {
                        if (j % 6 != 5) {
                            int k = j + 1;
                            // Spreads right only over linked cells whose column is not yet
                            // flagged, and stops at column 5 so it never wraps into the next row.
                            while (this.board[k] >= 10 && this.board[k] <= 21 && this.columnHeights[k % 6] == 0) {
                                this.columnHeights[k % 6] = 1;
                                if (k % 6 == 5) break;
                                ++k;
                            }
                        }
                        if (j % 6 != 0) {
                            int k = j - 1;
                            while (this.board[k] >= 10 && this.board[k] <= 21 && this.columnHeights[k % 6] == 0) {
                                this.columnHeights[k % 6] = 1;
                                if (k % 6 == 0) break;
                                --k;
                            }
                        }
                    }
                    j -= 6;
                    if (j <= 0) break;
                }
            }
        }

        return found;
    }

    /**
     * Does nothing while the tested row holds any tile, apart from dropping queued chatLog
     * entries. Otherwise it first runs the tick and message steps. Only once bottomPad exceeds 18
     * does it push every row up one index step and generate a fresh row 0.
     */
    private void advanceRows() {
        boolean busy = false;

        for (int i = GameCanvas.bottomOffset; i < GameCanvas.bottomOffset + 6; ++i) {
            if (this.board[i] != 0) {
                busy = true;
            }
        }

        if (busy) {
            this.chatLog.removeAllElements();
            return;
        }

        if (this.chatLog.size() > 0) {
            advanceTick();
        }

        clearMessage();

        if (this.bottomPad > 18) {
            if (this.cursorRow < GameCanvas.boardRows) {
                ++this.cursorRow;
            }

            for (int i = 0; i < 6; ++i) {
                // Copies from high rows to low, from row 23 down to row 1, so each source row is
                // read before it is overwritten. Row 23's old content is dropped.
                for (int j = 23; j >= 1; --j) {
                    this.board[i + j * 6] = this.board[i + j * 6 - 6];
                    this.bonusCells[i + j * 6] = this.bonusCells[i + j * 6 - 6];
                    if (this.bonusCells[i + j * 6] != 0) {
                        this.cascading = true;
                    }
                    this.cellState[i + j * 6] = this.cellState[i + j * 6 - 6];
                    if (i + j * 6 < this.cellBelow.length) {
                        this.cellBelow[i + j * 6] = this.cellBelow[i + j * 6 - 6];
                        if (i + j * 6 < this.cellDirs.length) {
                            this.cellDirs[i + j * 6] = this.cellDirs[i + j * 6 - 6];
                        }
                    }
                }
            }

            // Row 0 must be refilled after the shift: randomTile compares each new tile with
            // board[i + 6], the row just moved up, and with board[i - 1], the tile generated one
            // step earlier.
            for (int i = 0; i < 6; ++i) {
                this.cellDirs[i] = 0;
                this.cellBelow[i] = 0;
                this.cellState[i] = 0;
                this.bonusCells[i] = 0;
                this.cellDirty[i + 6] = 1;
                this.board[i] = this.randomTile(i, true);
            }

            // Tells every queued group to shift, so groups keep matching the rows that have just
            // moved.
            for (int i = 0; i < this.effectQueue2.size(); ++i) {
                getGroupAt(i).shift();
            }
            for (int i = 0; i < this.cubeQueue.size(); ++i) {
                getRowGroup(i).shift();
            }

            this.bottomPad = 0;

            if (this.chatLog.size() > 0) {
                this.chatLog.removeElementAt(0);
            }

            this.boardReady = true;
        }
    }

    /**
     * Calls pickPiece until the result differs from its vertical neighbour and its left neighbour.
     * When upper is true the vertical neighbour is the cell above (index + 6) and pickPiece gets
     * false. Otherwise it is the cell below, checked only from row 1 on. Index 0 has no left
     * neighbour, so only the vertical test applies there.
     */
    private byte randomTile(int index, boolean upper) {
        byte type = 0;
        boolean bool = true;

        if (upper) {
            bool = false;
        }

        int count = 0;
        
        // pick again while the piece repeats its vertical or left neighbour
        while (true) {
            type = pickPiece(bool);

            if (upper) {
                if (type != this.board[index + 6] && (index == 0 || type != this.board[index - 1])) {
                    break;
                }
            } else if (index >= 6) {
                if (type != this.board[index - 6] && (index == 0 || type != this.board[index - 1])) {
                    break;
                }
            } else if (index == 0 || type != this.board[index - 1]) {
                break;
            }
        }

        return type;
    }

    /**
     * One gravity pass. A cell falls when the cell below it is empty. Single cells fall alone; a
     * 19 to 21 span falls as a unit only if every cell under it is empty; a row starting with 16,
     * 13 or 10 falls with the stack resting on it. Returns whether anything moved. Any exception
     * ends the pass early and returns false, possibly leaving the arrays partly updated.
     */
    private boolean settleBlocks() {
        boolean busy = false;
        try{
            this.tickCount2++;

            for (int row = 0; row < 23; ++row) {
                for (int col = 0; col < 6; ++col) {
                    int idx = col + row * 6;

                    // The cell above (idx + 6) must hold a tile that is not sliding, or forceDrop
                    // must be set, and the target idx must be empty.
                    if (0 != this.board[idx + 6] && (this.cellDirs[idx + 6] == 0 || this.forceDrop) && 0 == this.board[idx]) {
                        if (idx + 6 < this.cellBelow.length && ((this.board[idx + 6] > 21 || this.board[idx + 6] < 10) || this.forceDrop)) {
                            // A cell already in motion keeps moving without rechecking its
                            // neighbours.
                            if (this.cellBelow[idx + 6] != 0) {
                                busy = true;
                                moveBlock(idx + 6);
                                continue;
                            }

                            // Waits while a neighbour is sliding into this column: the right cell
                            // moving left (negative) or the left cell moving right (positive).
                            if (col < 5 && this.cellDirs[idx + 1] < 0 || col > 0 && this.cellDirs[idx - 1] > 0) {
                                continue;
                            }
                        }

                        if (!(this.board[idx + 6] >= 10 && this.board[idx + 6] <= 21)) {
                            busy = true;

                            // Within the visible rows, drops are animated through moveBlock. Rows
                            // above that move at once with no animation.
                            if (row < GameCanvas.boardRows + 1) {
                                moveBlock(idx + 6);
                            } else {
                                this.board[idx] = this.board[idx + 6];
                                this.board[idx + 6] = 0;
                            }
                        } else if (this.board[idx + 6] == 19) {
                            int start = idx + 6;
                            boolean bool = true;

                            ++idx;
                            // Scans right from the 19 to the 21 that closes the span. The drop is
                            // cancelled if any cell under the span is filled or a neighbour is
                            // sliding into it.
                            while (this.board[idx + 6] != 21) {
                                if (this.board[idx] != 0 || (idx % 6 != 0 && idx < this.cellDirs.length && this.cellDirs[idx - 1] > 0)) {
                                    bool = false;
                                }
                                ++idx;
                            }

                            int end = idx + 6;
                            if (this.board[idx] != 0 || (idx % 6 != 5 && idx + 1 < this.cellDirs.length && this.cellDirs[idx + 1] < 0)) {
                                bool = false;
                            }

                            // Moves the column cursor to the span's end so that, after the loop's
                            // increment, scanning resumes past the span.
                            col = end % 6;

                            if (bool) {
                                busy = true;

                                if (row < GameCanvas.boardRows + 1) {
                                    // Every cell of the span gets the start cell's offset, so the
                                    // whole span moves in step and lands together.
                                    byte state = this.cellBelow[start];
                                    for (int k = start; k <= end; ++k) {
                                        this.cellBelow[k] = state;
                                        moveBlock(k);
                                    }
                                } else {
                                    for (int k = start; k <= end; ++k) {
                                        this.board[k - 6] = this.board[k];
                                        this.board[k] = 0;
                                    }
                                }
                            }
                        } else if (this.board[idx + 6] == 16 || this.board[idx + 6] == 13 || this.board[idx + 6] == 10) {
                            int start = idx + 6;
                            int end = start + 6 - 1;
                            boolean bool = true;

                            // A group starting with 16, 13 or 10 covers all six cells of its row;
                            // the whole row below it must be empty and free of cells sliding in
                            // from the left.
                            for (int k = start - 6; k <= end - 6; ++k) {
                                if (this.board[k] != 0 || (k % 6 != 0 && k < this.cellDirs.length && this.cellDirs[k - 1] > 0)) {
                                    bool = false;
                                }
                            }

                            col = 0;

                            if (bool) {
                                busy = true;
                                this.cursorTile = (short) start;

                                boolean bool2 = false;
                                int k = start + 6;
                                int height = 2;

                                // Counts the rows stacked on the group. height starts at 2 and
                                // grows by one for each linked cell above that is not 10. Example:
                                // a 13 right above gives height 3; then an empty cell stops the
                                // count, and the decrement below leaves 2, so the group row and
                                // the 13 row move. A 10 right above stops at 2 and keeps it.
                                while (this.board[k] >= 10 && this.board[k] <= 21 && this.board[k] != 10) {
                                    k += 6;
                                    ++height;
                                    // Stepping past cell 143 leaves the board, so the count stops
                                    // there and the decrement below removes the row that was
                                    // counted past the edge.
                                    if (k >= 144) {
                                        bool2 = true;
                                        break;
                                    }
                                }

                                this.bonusCount = height;

                                if (bool2 || this.board[k] < 10 || this.board[k] > 21) {
                                    --height;
                                }

                                if (row < GameCanvas.boardRows + 1) {
                                    for (k = 0; k < height; ++k) {
                                        byte state = this.cellBelow[start];
                                        for (int m = start; m <= end; ++m) {
                                            this.cellBelow[m] = state;
                                            moveBlock(m);
                                        }
                                        start += 6;
                                        end += 6;
                                    }
                                } else {
                                    for (k = 0; k < height; ++k) {
                                        for (int m = start; m <= end; ++m) {
                                            this.board[m - 6] = this.board[m];
                                            this.board[m] = 0;
                                        }
                                        start += 6;
                                        end += 6;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return busy;
        } catch (Throwable ex){
            return false;
        }
    }

    /**
     * Advances one cell's drop animation and reports whether the cell reached the next row. When a
     * tracked group's cell lands on something, it also records the landing: alarm, focusPending,
     * timestamp and repaint flags.
     */
    private boolean moveBlock(int index) {
        this.cellBelow[index] += this.dropSpeed;
        this.cellDirty[index] = 1;

        if (this.cellBelow[index] >= 18) {
            // Moves the tile and any bonus mark to the next row (index - 6), resets the offset and
            // marks both cells for redraw.
            this.board[index - 6] = this.board[index];
            this.board[index] = 0;

            if (this.bonusCells[index] >= 1) {
                this.bonusCells[index - 6] = this.bonusCells[index];
                this.bonusCells[index] = 0;
            }

            this.cellBelow[index] = 0;
            this.cellDirty[index - 6] = 1;

            if (index == this.cursorTile) {
                // The landing check runs only the first time the tracked cell arrives. Later
                // arrivals just follow the group down by one row.
                if (this.focusPending != this.cursorTile) {
                    boolean bool = true;

                    // Tests the six cells below the new position, skipping negative indices near
                    // row 0; any tile there means the group has landed.
                    for (int i = index - 12; i < index - 6; ++i) {
                        if (i >= 0 && this.board[i] != 0) bool = false;
                    }

                    if (!bool) {
                        if (GameState.enabled) this.alarm = true;

                        this.focusPending = (short) (this.cursorTile - 6);
                        this.lastMoveTime = System.currentTimeMillis();

                        this.moved = true;
                        GameCanvas.gameOver2 = true;

                        if (this.bonusCount >= 2 && this.autoMode && this.changed) {
                            Mid.vibrate(1000);
                        }

                        this.changed = false;
                    }

                    return true;
                }

                this.focusPending -= 6;
            } else if (isTile(index - 6)) {
                boolean bool = true;

                for (int i = index - 12; i < index - 6; ++i) {
                    if (i >= 0 && this.board[i] != 0) bool = false;
                }

                if (!bool) {
                    this.alarm = true;
                }
                return true;
            }

            return true;
        }

        return false;
    }


    /**
     * True for codes 10 to 21, the linked-block range used throughout the gravity code.
     */
    private boolean isTile(int index) {
        if (this.board[index] >= 10 && this.board[index] <= 21) return true;
        return false;
    }

    private void updateOverlay() {
        if (this.locked) drawCountdown();
    }

    /**
     * Repaints the background only while the full-repaint flag is set, then draws both boards when
     * isPlaying allows. It keeps the flag for the next frame while either board is still landing a
     * group (moved).
     */
    private void paintFrame() {
        if (GameCanvas.gameOver2) {
            GameCanvas.gameOver2 = true;
        }

        if (GameCanvas.gameOver2) {
            paintBackground();
        }

        graphics.setColor(0xFFFFFF);

        if (isPlaying()) {
            paintBoard();
            GameCanvas.instance.paintBoard();
        }

        if (!this.moved && !GameCanvas.instance.moved) {
            GameCanvas.gameOver2 = false;
        }

        // canMoveLeft requests one extra renderFrame call and is cleared once that call is made.
        if (GameCanvas.canMoveLeft) {
            renderFrame();
            GameCanvas.canMoveLeft = false;
        }
    }

    /**
     * Clears the area above baseY to black, draws the background image from the top-left corner,
     * and raises the full-repaint flag so the next paintFrame also redraws.
     */
    private static void paintBackground() {
        graphics.setColor(0x000000);
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.baseY);
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        GameCanvas.gameOver2 = true;
    }

    private void tickCounter() {
        // Skipped while hasNext is set. Otherwise it advances the banner and counts the tick.
        if (GameCanvas.hasNext) return;

        System.currentTimeMillis();

        updateBanner();

        ++this.idleTicks;
    }

    private void paintMenu() {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        ++this.idleTicks;

        // Network event 1 or menu state 1 shows a status screen: a title and then centred lines.
        // Each line moves y down by the line height plus a 10-pixel gap.
        if (this.netEventType == 1 || GameCanvas.menuState == 1) {
            int y = titleTop();
            DialogBox.drawTitle(graphics, GameCanvas.labelStatusTitle, y);

            y += DialogBox.titleImage.getHeight() + 10 + 50;

            if (allowAuto) {
                Mid.smallFont.drawString(graphics, msgDraw, GameCanvas.screenWidth >> 1, y);
                y += Mid.smallFont.lineHeight + 10;
            }
            Mid.smallFont.drawString(graphics, resultLabel, GameCanvas.screenWidth >> 1, y);
        } else {
            // Dialog state 0 hands the whole screen to paintScreen. State 1 draws the four waiting
            // lines only while dialogResult is still -1; any other state draws nothing.
            if (this.dialogState == 0) {
                if (GameCanvas.bannerStart == 0L) {
                    System.currentTimeMillis();
                }
                paintScreen();
                return;
            } else if (this.dialogState == 1) {
                int y = titleTop();
                DialogBox.drawTitle(graphics, GameCanvas.labelStatusTitle, y);

                y += DialogBox.titleImage.getHeight() + 10 + 50;

                if (this.dialogResult == -1) {
                    Mid.smallFont.drawString(graphics, msgQuit + playerName, GameCanvas.screenWidth >> 1, y);
                    y += Mid.smallFont.lineHeight;

                    Mid.smallFont.drawString(graphics, msgConnecting, GameCanvas.screenWidth >> 1, y);
                    y += Mid.smallFont.lineHeight;

                    Mid.smallFont.drawString(graphics, msgWaiting, GameCanvas.screenWidth >> 1, y);
                    // Double line height leaves a blank line before the start prompt.
                    y += Mid.smallFont.lineHeight << 1;
                    
                    Mid.smallFont.drawString(graphics, msgStart, GameCanvas.screenWidth >> 1, y);
                }
            }
        }
    }

    /**
     * Draws the dividers and the cursor along baseY, then playerTwo's meter bar. Meter bar images
     * sit with their bottom edge at baseY - boardRows * cellSize, the top of the board area.
     */
    private void paintBar() {
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        graphics.drawImage(GameCanvas.dividerImage, GameCanvas.barLeft + GameCanvas.cellSizeWhole, GameCanvas.baseY, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawImage(GameCanvas.dividerImage, GameCanvas.barLeft + GameCanvas.cellSizeSmall, GameCanvas.baseY, Graphics.LEFT | Graphics.BOTTOM);

        graphics.drawImage(GameCanvas.cursorImage, GameCanvas.barLeft, GameCanvas.baseY, Graphics.LEFT | Graphics.BOTTOM);

        int zeroY = 0;

        graphics.drawImage(GameCanvas.dividerImage, GameCanvas.barMid, GameCanvas.baseY, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawImage(GameCanvas.dividerImage, GameCanvas.barEdge, GameCanvas.baseY, Graphics.RIGHT | Graphics.BOTTOM);

        if (GameCanvas.playerTwo.activeEffect > 0 && !this.inputBlocked) {
            int startX = this.barX;
            // tmp is the free track between barX and the end caps. An activeEffect of 0 leaves the
            // full track as newStart and 750 leaves 0. Example: tmp 150 and activeEffect 375 gives
            // 150 - 375 * 150 / 750 = 75.
            int tmp = (this.barRight - GameCanvas.endImage.getWidth() - GameCanvas.barImage.getWidth() - startX);
            int newStart = tmp - GameCanvas.playerTwo.activeEffect * tmp / 750;

            if (newStart != this.barShift) {
                this.barShift = newStart;
                // Meter levels below 375, half of 750, use showMarker; higher levels use
                // showAltMarker.
                if (GameCanvas.playerTwo.activeEffect < 375) {
                    DialogBox.showMarker(startX + this.barShift + GameCanvas.barImage.getWidth(), GameCanvas.baseY - GameCanvas.boardRows * GameCanvas.cellSize, 0L, DialogBox.getStyle(6));
                } else {
                    DialogBox.showAltMarker(startX + this.barShift + GameCanvas.barImage.getWidth(), GameCanvas.baseY - GameCanvas.boardRows * GameCanvas.cellSize, 0L, DialogBox.getStyle(6));
                }
            }

            startX = this.barX;
            // Clips to the bar's current length and tiles the bar image with 3 pixels of overlap
            // per step. The final image drawn after the clip is reset caps the moving end.
            graphics.setClip(this.barX, 0, GameCanvas.barImage.getWidth() + newStart, GameCanvas.screenHeight);

            while (startX < this.barX + GameCanvas.barImage.getWidth() + newStart) {
                graphics.drawImage(GameCanvas.barImage, startX, GameCanvas.baseY - GameCanvas.boardRows * GameCanvas.cellSize, Graphics.LEFT | Graphics.BOTTOM);
                startX += GameCanvas.barImage.getWidth();
                startX -= 3;
            }

            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.drawImage(GameCanvas.barImage, this.barX + this.barShift + 3, GameCanvas.baseY - GameCanvas.boardRows * GameCanvas.cellSize, Graphics.LEFT | Graphics.BOTTOM);
        } else {
            graphics.drawImage(GameCanvas.barImage, this.barX, GameCanvas.baseY - GameCanvas.boardRows * GameCanvas.cellSize, Graphics.LEFT | Graphics.BOTTOM);
        }

        graphics.drawImage(GameCanvas.endImage, this.barRight, GameCanvas.baseY - GameCanvas.boardRows * GameCanvas.cellSize, Graphics.RIGHT | Graphics.BOTTOM);
        graphics.drawImage(GameCanvas.barImage, this.barLeft2, GameCanvas.baseY - GameCanvas.boardRows * GameCanvas.cellSize, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawImage(GameCanvas.endImage, this.barRight2, GameCanvas.baseY - GameCanvas.boardRows * GameCanvas.cellSize, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Starts timing only when hasNext is set; a second call while the clock is running keeps the
     * first start time.
     */
    static void startClock() {
        if (!GameCanvas.hasNext || GameCanvas.clockRunning) return;
        GameCanvas.clockStart = System.currentTimeMillis();
        GameCanvas.clockRunning = true;
    }

    /**
     * Adds the elapsed time to startTime, so the total covers every interval while overlays were
     * shown, not just the last one.
     */
    static void stopClock() {
        if (!GameCanvas.clockRunning) return;
        GameCanvas.clockRunning = false;
        GameCanvas.startTime += System.currentTimeMillis() - GameCanvas.clockStart;
    }

    final void paint(Graphics graphics) {
        // Must be stored before any helper runs, because every drawing helper reads this static
        // field.
        GameCanvas.graphics = graphics;
        ++GameCanvas.clockTicks;

        // While any dialog, the dialog box or the ending menu is up, the game clock is timed and
        // the full scene is redrawn under the overlays each frame. The overlays are painted last
        // so they sit on top, and input stays blocked.
        if (Dialog.visible || DialogBox.isOpen() || GameCanvas.ending) {
            startClock();
            GameCanvas.gameOver2 = true;
            paintBackground();

            if (GameCanvas.gameState == 4 && !this.exiting) {
                paintMenu();
            } else {
                if (isPlaying()) {
                    paintBoard();
                    GameCanvas.instance.paintBoard();
                }

                paintBar();
                GameCanvas.canMoveRight = true;
                renderFrame();

                if (this.paused && !this.confirmMode && GameCanvas.hasNext) {
                    drawResultScreen();
                }
            }

            if (Dialog.visible) {
                // Dialog.paint returning false raises all repaint flags so the next frames redraw
                // everything.
                if (!Dialog.paint(graphics)) {
                    GameCanvas.canMoveRight = true;
                    GameCanvas.gameOver2 = true;
                    GameCanvas.canMoveLeft = true;
                    this.exiting = false;
                }
                GameCanvas.canAcceptInput = false;
            }

            if (DialogBox.isOpen()) {
                // DialogBox.paint returning true ends the game: it sets the ended and game-over
                // flags, sets abortFlag and dataReady, and clears active.
                if (DialogBox.paint(graphics)) {
                    GameCanvas.askingQuit = false;
                    this.gameEnded = true;
                    GameCanvas.flagFull = false;
                    this.gameOver = true;
                    GameCanvas.abortFlag = true;
                    GameCanvas.dataReady = true;
                    this.active = false;
                }
                GameCanvas.canAcceptInput = false;
            }

            if (GameCanvas.ending) {
                drawMenu(graphics);
                GameCanvas.canAcceptInput = false;
                GameCanvas.dialogDone = false;
            }
        } else {
            stopClock();
            // A core state of 9 shows the timeout dialog, which makes later frames take the
            // overlay branch above.
            if (this.gameCore.getState() == 9) {
                if (GameCanvas.ending) {
                    resume();
                }
                if (!Dialog.visible) {
                    Dialog.show(msgError2, msgTimeout, 1);
                }
            } else {
                if (GameCanvas.gameState == 1 || GameCanvas.gameState == 2 || GameCanvas.gameState == 3) {
                    // While busy, the board and bar are not redrawn, but the state overlays below
                    // still are.
                    if (!this.busy) {
                        paintFrame();
                        paintBar();
                    }

                    if (GameCanvas.gameState == 1) {
                        if (!GameCanvas.blocked) {
                            if (this.inputBlocked) {
                                if ((this.hasPending || GameCanvas.flag) && !Dialog.visible) {
                                    drawResultScreen();
                                }
                            } else if (GameCanvas.message == null && GameCanvas.clockTicks % 70 < 50) {
                                endGame();
                            }
                        }

                        // Raised once, on the frame before the blink turns off (clockTicks % 70 ==
                        // 49), and never cleared here.
                        if (!GameCanvas.pauseFlag && (GameCanvas.clockTicks + 1) % 70 == 50) {
                            GameCanvas.pauseFlag = true;
                        }
                    }

                    if (GameCanvas.gameState == 1) {
                        updateOverlay();
                    }

                    if (GameCanvas.gameState == 3) {
                        tickCounter();
                    }
                } else if (GameCanvas.gameState == 4) {
                    paintMenu();
                }
            }
        }
    }

    /**
     * Board drawing is allowed only outside states 3 and 4 and while input is not blocked. It also
     * needs one of these: state 2, state 1 outside auto and demo modes, or neither hasNext nor
     * dataReady set.
     */
    private boolean isPlaying() {
        if (GameCanvas.gameState != 3 && GameCanvas.gameState != 4 && !this.inputBlocked && (GameCanvas.gameState == 2 || (GameCanvas.gameState == 1 && !GameCanvas.allowAuto && !GameCanvas.demoMode) || (!GameCanvas.hasNext && !GameCanvas.dataReady))) {
            return true;
        }
        return false;
    }
}
