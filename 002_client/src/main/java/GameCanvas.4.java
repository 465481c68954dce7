/*
 * Turns key and touch input into cursor moves and intent flags for a board of 6 columns stored as
 * flat 144-byte arrays, and runs the timed effects drawn over two boards. The two static boards,
 * instance and playerTwo, share static message slots, layout values and popup flags, while each
 * keeps its own cells and cursor. Input first goes to any visible popup, the post-game screen or
 * the end menu, and only then reaches the board, where it moves the cursor or sets flags such as
 * fireHeld that this code does not act on itself. expandCell and markColumn clear cells and flag
 * the stack above a cleared cell to fall. updateAnimations checks the clock on every call: it
 * expires messages after their lifetime, adds sparks, letters and stars, and swaps the two boards'
 * arrays when a slide ends.
 */
import com.altatro.redstar.client.Lounge.GameState;
import com.altatro.redstar.client.core.mp.Connection;
import com.altatro.redstar.client.core.mp.Endpoint;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Per-board state lives in instance fields, so it exists once in instance and once in playerTwo;
 * static fields are shared by both boards and by the menus.
 */
final class GameCanvas implements Runnable {
    private Connection gameCore;
    boolean started = false;
    static int tick;
    int repeatDelay = 750;
    int boardLeft;
    int boardBottom;
    int pieceFallSpace;
    int moveCount;
    int counter = 0;
    /** Width of drawable area in pixels. */
    static int screenWidth;
    /** Height of drawable area in pixels. */
    static int screenHeight;
    /** Number of rows in the board. */
    static int boardRows;
    static final int fullBoardLength;
    static int depth;
    public static int baseY;
    static short tileWide;
    static short tileSize;
    private int tileScale;
    static int playerIndex;
    /** x-coordinate of the left edge of the play field in pixels. */
    int boardX;
    int boardY;
    boolean paused;
    public boolean locked = false;
    boolean busy = false;
    static boolean gameOver2;
    /**
     * Every per-cell array indexes a cell as row * 6 + column, which gives 24 rows of 6 cells in
     * 144 bytes; updateAnimations swaps each of these arrays between the two boards, so they must
     * all keep the same length.
     */
    private byte[] animating2 = new byte[144];
    private byte[] shaking = new byte[144];
    private byte[] cellDirs = new byte[144];
    private byte[] cellBelow = new byte[144];
    private byte[] bonusCells = new byte[144];
    /**
     * expandCell clears a neighbour only when this state is more than one lower than the expanding
     * cell's; a cell holding 7 gets state 30 instead of being emptied.
     */
    private byte[] cellState = new byte[144];
    /** Cell values for the play field. */
    private byte[] board = new byte[144];
    static String[] strings;
    static String levelName;
    static String scoreText;
    static String byClass;
    static String best;
    static String apm;
    static String second;
    static String timeText;
    /** x-coordinate of the cursor on the board; 0 = leftmost column. */
    private int cursorCol = 3;
    /** y-coordinate of the cursor on the board; increases bottom-to-top, so 1 = bottom row and highest value is the top row. */
    private int cursorRow = boardRows >> 1;
    /**
     * Passed to computeOffset, whose result is subtracted from every row's pixel y, so a larger
     * offset draws and hit-tests the board higher.
     */
    private int bottomPad = 0;
    /**
     * These are the two boards whose cells and cursors updateAnimations exchanges; the banner is
     * placed using playerTwo's board coordinates but this object's cursor.
     */
    static GameCanvas instance, playerTwo;
    String playerName = "";
    static String message;
    static int accentColorIndex;
    static int bestScore;
    /** Whether cursor movement is disabled. */
    boolean inputBlocked = false;
    static long startTime;
    static Image barImage;
    static Image endImage;
    public static boolean demoMode;
    public static int gameOverCode;
    int netEventType = 0;
    static int menuState;
    static boolean pendingExit;
    boolean exitFlag = false;
    static byte gameState;
    static boolean allowAuto;
    static boolean hasNext;
    int menuTop = 0;
    static boolean resultPending;
    byte leftLevelIndex = 0;
    static String[] messages;
    static boolean finished;
    /**
     * Two independent message slots: lastMessageKind is timed from leftSlideStart and lastMessage2
     * from lastMessageTime. The value 0 means the slot is empty, and any other value indexes
     * slideTimes for its lifetime.
     */
    static int lastMessage2;
    static int lastMessageKind;
    static long lastMessageTime;
    static long leftSlideStart;
    static long leftPulseTime;
    static long rightPulseTime;
    boolean animating = false;
    int animDuration = 60000;
    int pollInterval = 1000;
    /**
     * Lifetime in milliseconds for each message kind, indexed by lastMessageKind or lastMessage2.
     * Kind 6 never reads it, because pollInterval sets the slide length. Kinds whose entry is 0
     * expire on the next update after they are set.
     */
    int[] slideTimes = { 0, turnTimeout, animDuration, 
            0, idleTimeout, 0, pollInterval };
    static int scoreOne;
    static int scoreTwo;
    public boolean confirmMode = false;
    private boolean dirty = true;
    private byte focusIndex = 0;
    static boolean ending;
    static boolean askingQuit;
    static boolean askingRestart;
    /**
     * Upper clamp for cursorRow when a tap in layout 1 moves the cursor; keys and the other
     * layouts ignore it.
     */
    int maxCursorY = 0;
    boolean cascading = false;
    private boolean needsCascade = false;
    /**
     * Taps in layout 1 are ignored until this time. It is pushed moveInterval ms ahead after any
     * tap lying more than three tiles from the cursor.
     */
    long nextMoveTime = 0L;
    long moveInterval = 500L;
    static int layoutMode;
    /**
     * Recomputed on every board tap: 2 while lastMessage2 is 1, otherwise 1.
     */
    static int activeLayout;
    boolean showBanner = false;
    private static long bannerStart;
    boolean pendingJoin = false;
    /**
     * Intent flags set by the key and touch handlers and read by other code. While lastMessage2 is
     * 1, onKeyCode swaps pendingJoin with leftKeyHeld and pendingAbort with downKeyHeld, which
     * mirrors the directions.
     */
    boolean leftKeyHeld = false;
    boolean downKeyHeld = false;
    boolean pendingAbort = false;
    boolean fireHeld = false;
    boolean dropRequested = false;
    /**
     * Pixel ends of the two bars that the kind-2 star pulses spread across.
     */
    int barX;
    int barRight;
    int barLeft2;
    int barRight2;
    private static int fontHeight;

    public static boolean canMoveLeft;
    public static boolean canMoveRight;
    public static boolean leftSlideDone;
    public static boolean messageReady;
    public static boolean dirtyBottom;
    private int menuIndex;
    public byte dialogState = 0;
    public byte dialogResult = -1;
    long elapsedTime = 0;
    private boolean dialogClosed = false;
    boolean active;
    static boolean blocked;
    /**
     * When a rematch prompt is confirmed, endRematch runs once cachedCount has reached the size of
     * this vector.
     */
    private static Vector cachedBlocks;
    private static int cachedCount;
    static boolean rematchFlag;
    /** Clears the cell at {@code n} together with the neighbours whose state is lower by more than one. */
    private void expandCell(int n) {
        // n2 is the column (0 to 5) and n3 is the row. For example, n = 20 gives column 2 and row
        // 3.
        int n2 = n % 6;
        int n3 = n / 6;
        int n4 = -1;
        int n5 = 1;
        int n6 = -6;
        int n7 = 6;
        // Setting an offset to 0 keeps the loops on the edge cell itself, so no index wraps into
        // the next row or leaves the array.
        if (n3 == 1) {
            n6 = 0;
        }
        if (n2 == 0) {
            n4 = 0;
        }
        if (n2 == 5) {
            n5 = 0;
        }
        if (n3 == boardRows) {
            n7 = 0;
        }
        for( int xi = n4; xi<=n5; xi++) {
            for(int yi = n6; yi<=n7; yi+=6) {
                // The centre cell compares with itself and never passes, because the difference is
                // 0.
                if (cellState[n] - cellState[n+xi+yi] > 1) {
                    int nIdx = n+xi+yi;
                    // Values 10 to 21 keep both their board value and their state, although the
                    // neighbour is still checked for a stack above and loses its bonus mark.
                    if(!(board[nIdx]>=10&&board[nIdx]<=21)){
                        cellState[nIdx] = 0;
                        if (board[nIdx] == 7) {
                            cellState[nIdx] = 30;
                        } else {
                            board[nIdx] = 0;
                        }
                    }
                    // Only cells on the highest row visited are checked for a stack above them,
                    // since the lower rows are covered by cells in this same loop.
                    if(yi==n7)markColumn(nIdx);
                    bonusCells[nIdx] = 0;
                }
            }
        }
        // The centre cell is always emptied and both redraw flags are raised, even when no
        // neighbour changed.
        cellState[n] = 0;
        board[n] = 0;
        dirty = true;
        gameOver2 = true;
        bonusCells[n] = 0;
    }
    /**
     * Walks upward from col one row at a time and flags every filled cell above it as falling,
     * stopping at the first empty cell. For example, with cells 16 and 22 filled and 28 empty,
     * markColumn(10) marks 16 and 22.
     */
    private void markColumn(int col) {
        // The bound of 138 keeps col + 6 at most 143, the last valid index.
        while (col < 138 && board[col + 6] != 0) {
            cascading = true;
			needsCascade = true;
            bonusCells[col + 6] = 1;
            col += 6;
        }
    }
    /**
     * True only for a filled cell with no direction, no value below it and no state.
     */
    private boolean isSettled(int idx) {
        if (0 != board[idx] && 0 == cellDirs[idx] && 0 == cellBelow[idx] && 0 == cellState[idx]) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Tap routing follows a fixed priority: the popup, then the post-game screen, then the end
     * menu, then the soft-key strip, and only then the board. While blocked is set, the board
     * ignores taps.
     */
    protected final void handlePointerPress(int x, int y) {
        int pcy, pcx, nextMoveXl, nextMoveXr;
        // While a popup is showing, a tap on its button acts like the 5 key and any other tap is
        // ignored.
        if (Popup.visible) {
            if (Popup.hitButton(x, y)) {
                handleCommandKey(53, 8);
            }
            return;
        }
        if (gameState == 4) {
            handleTouchMenu(x, y);
            return;
        }
        if (ending) {
            handleMenuTouch(x, y);
            return;
        }
        int fontH = fontHeight;
        // The strip just below menuTop, one font height tall, works as the soft keys: the left
        // half acts as -6 and the right half as -7.
        if (y > menuTop && y < menuTop + fontH) {
            if (x < screenWidth / 2) {
                onKeyCode(-6);
            } else {
                onKeyCode(-7);
            }
            return;
        }
        if (blocked) {
            return;
        }
        // Pixel position of the cursor's top-left corner; rows count from the bottom, so a higher
        // cursorRow gives a smaller y.
        pcx = boardX + cursorCol * tileSize + 0;
        pcy = boardY + (0 - computeOffset(bottomPad)) + (boardRows - cursorRow) * tileSize;
        activeLayout = lastMessage2 == 1?2:1;
        switch (activeLayout) {
            case 1:
                // Layout 1 moves the cursor to the tapped cell and asks for a drop. A tap on the
                // cursor itself only sets fireHeld.
                if (nextMoveTime > System.currentTimeMillis()) {
                    return;
                }
                // In column 4 the hit box is two tiles wide; in every other column it is one tile
                // wide.
                if (cursorCol == 4) {
                    if (x < pcx + 2 * tileSize && x > pcx && y < pcy + tileSize && y > pcy) {
                        fireHeld = true;
                        return;
                    }
                } else {
                    if (x < pcx + tileSize && x > pcx && y < pcy + tileSize && y > pcy) {
                        fireHeld = true;
                        return;
                    }
                }
                // A tap below the board on the left half, above the soft-key strip, runs
                // checkEmptyRow instead of moving the cursor.
                if (y > baseY + 5 && y < menuTop && x < screenWidth >> 1) {
                    // Tapping the bottom side of the screen
                    checkEmptyRow();
                    return;
                }
                clearCursorMarks();
                // The tap's x is shifted right by 0, half a tile or a full tile according to
                // layoutMode, then converted to a column. With tileSize 16, boardX 10, x 75 and
                // layoutMode 1, the shifted x is 83 and the column is (83 - 10) / 16 = 4.
                switch (layoutMode) {
                    case 0:
                        nextMoveXl = x + 0;
                        break;
                    case 1:
                        nextMoveXl = x + (tileSize >> 1) + 0;
                        break;
                    default:
                        nextMoveXl = x + tileSize;
                }
                nextMoveXr = (nextMoveXl - boardX - 0);
                nextMoveXr = nextMoveXr / tileSize;
                int dx = Math.abs(pcx - x) / tileSize;
                int dy = Math.abs(pcy - y) / tileSize;
                // A far jump starts the cooldown checked at the top of this case, so a burst of
                // distant taps cannot move the cursor faster than moveInterval allows.
                if (dx > 3 || dy > 3) {
                    nextMoveTime = System.currentTimeMillis() + this.moveInterval;
                }
                // The column is clamped to 0 to 4.
                cursorCol = Math.max(0, nextMoveXr);
                cursorCol = Math.min(cursorCol, 4);
                // The row is counted from the bottom: with boardRows 12, boardY 20, an offset of
                // 0, tileSize 16 and y 100, (100 - 20) / 16 = 5, so the row is 7, then clamped to
                // at least 1 and at most maxCursorY.
                cursorRow = Math.max(1, boardRows - (y - boardY - (0 - computeOffset(bottomPad))) / tileSize);
                cursorRow = Math.min(cursorRow, this.maxCursorY);
                clearCursorMarks();
                dropRequested = true;
                // The cursor moves before sendIfDue runs, so anything it sends uses the new
                // position and dropRequested.
                sendIfDue();
                break;
            // Layout 2 treats the cursor as a two-tile pad: a tap to its right, left, below or
            // above sets the same flag that the matching key sets under the mirrored mapping in
            // onKeyCode.
            case 2:
                nextMoveXr = 0;
                if (x > pcx + 2 * tileSize) {
                    pendingJoin = true;
                } else if (x < pcx) {
                    leftKeyHeld = true;
                } else {
                    nextMoveXr = 1;
                }
                // A tap below the cursor and above menuTop sets pendingAbort. If it is
                // also well below the board on the left half, it runs checkEmptyRow instead.
                if (y > pcy + tileSize && y < menuTop) {
                    if (y > baseY + tileSize && y < menuTop && x < screenWidth >> 1) {
                        checkEmptyRow();
                    } else {
                        pendingAbort = true;
                    }
                } else if (y < pcy) {
                    downKeyHeld = true;
                } else if (nextMoveXr != 0) {
                    fireHeld = true;
                }
                break;
            case 0:
                if (y > baseY + 5 && x < screenWidth >> 1) {
                    fireHeld = true;
                    return;
                }
                clearCursorMarks();
                switch (layoutMode) {
                    case 0:
                        x = x + 0;
                        break;
                    case 1:
                        x = x - (tileSize >> 1) + 0;
                        break;
                    default:
                        x = x - tileSize + 0;
                }
                nextMoveXl = x - boardX + 0;
                cursorCol = Math.max(0, nextMoveXl / tileSize);
                cursorCol = Math.min(cursorCol, 4);
                cursorRow = Math.max(1, boardRows - (y - boardY - (0 - computeOffset(bottomPad))) / tileSize);
                cursorRow = Math.min(cursorRow, boardRows);
                autoPlaceMarks();
        }
    }

    /**
     * Handles taps on the post-game screen. Each centred text line is hit-tested with its own
     * width and one small-font height, and a hit moves focus to it and activates it through
     * handleSoftKey.
     */
    private void handleTouchMenu(int x, int y) {
        int top, focus;
        // Taps are ignored while netEventType is 1 or menuState is 1.
        if (netEventType == 1) {
            return;
        }
        if (menuState == 1) {
            return;
        }
        if (dialogState == 0) {
            focus = 1;
            // The first line sits four small-font lines above the bottom of the screen, and each
            // later line is one font height lower.
            top = screenHeight - Mid.smallFont.height * 4;
            if (x > (screenWidth / 2) - (Mid.smallFont.stringWidth(second) / 2)
                    && x < (screenWidth / 2) + (Mid.smallFont.stringWidth(second) / 2) && y > top && y < top + Mid.smallFont.height) {
                focusIndex = 0;
                handleSoftKey(53, 8);
                return;
            }
            top += Mid.smallFont.height;
            // The middle line, byClass followed by playerName, exists only while message is set.
            // Its presence pushes the best line to focus index 2 instead of 1.
            if (message != null) {
                String classT = byClass + playerName;
                if (x > (screenWidth / 2) - (Mid.smallFont.stringWidth(classT) / 2)
                        && x < (screenWidth / 2) + (Mid.smallFont.stringWidth(classT) / 2) && y > top && y < top + Mid.smallFont.height) {
                    focusIndex = 1;
                    handleSoftKey(53, 8);
                    return;
                }
                focus = 2;
                top += Mid.smallFont.height;
            }
            if (x > (screenWidth / 2) - (Mid.smallFont.stringWidth(best) / 2)
                    && x < (screenWidth / 2) + (Mid.smallFont.stringWidth(best) / 2) && y > top && y < top + Mid.smallFont.height) {
                focusIndex = (byte) focus;
                handleSoftKey(53, 8);
                return;
            }
        } else if (dialogState == 1 && dialogResult == -1) {
            handleSoftKey(53, 8);
        }
    }

    /**
     * Hit-tests the end menu. Rows start 22 pixels below the top of the menu, which is centred
     * vertically with Renderer.menuHeight, and each row is the icon height plus 2. The hit area
     * begins 10 pixels right of the icon and is as wide as the row's text in selFont.
     */
    private void handleMenuTouch(int x, int y) {
        int w = Mid.smallFont.stringWidth(strings[0]) + Popup.iconImage.getWidth();
        int by = (screenHeight >> 1) - (Renderer.menuHeight() >> 1)
                + 22;
        int bx = (screenWidth >> 1) - (w >> 1) + Popup.iconImage.getWidth() + 10;
        if (x > bx && x < bx + Mid.selFont.stringWidth(strings[11]) && y > by && y < by + Popup.iconImage.getHeight() + 2) {
            menuIndex = 0;
            handleMenuSelection();
            return;
        }
        by = by + Popup.iconImage.getHeight() + 2;
        // The second row's text depends on GameState.enabled, but it always selects index 2 minus
        // one, that is index 1.
        if (GameState.enabled) {
            if (x > bx && x < bx + Mid.selFont.stringWidth(strings[3]) && y > by && y < by + Popup.iconImage.getHeight() + 2) {
                menuIndex = 1;
                handleMenuSelection();
                return;
            }
        } else {
            if (x > bx && x < bx + Mid.selFont.stringWidth(strings[4]) && y > by && y < by + Popup.iconImage.getHeight() + 2) {
                menuIndex = 1;
                handleMenuSelection();
                return;
            }
        }
        by = by + Popup.iconImage.getHeight() + 2;
        // The third row reads strings[5] while blocked and strings[12] otherwise. When that entry
        // is null the row is not laid out, so the last row moves up but still selects index 3.
        String cont = blocked ? strings[5] : strings[12];
        if (cont != null) {
            if (x > bx && x < bx + Mid.selFont.stringWidth(cont) && y > by
                    && y < by + Popup.iconImage.getHeight() + 2) {
                menuIndex = 2;
                handleMenuSelection();
                return;
            }
            by = by + Popup.iconImage.getHeight() + 2;
        }
        if (x > bx && x < bx + Mid.selFont.stringWidth(strings[10]) && y > by && y < by + Popup.iconImage.getHeight() + 2) {
            menuIndex = 3;
            handleMenuSelection();
            return;
        }
    }

    /**
     * Handles key codes and their MIDP game actions (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8), with
     * keypad digits as alternatives. Nothing happens unless the board is active, not locked and
     * not busy.
     */
    public final void onKeyCode(int k2) {
        if (active && !locked && !busy) {
            int gameAction = Mid.gameScreen.getGameAction(k2);
            // The end menu uses the keys 5/FIRE to select, 2/UP and 8/DOWN to move, and -7 to
            // resume, and it swallows every other key.
            if (ending) {
                if (k2 == 53 || gameAction == 8) {
                    handleMenuSelection();
                    return;
                }
                if (k2 == 50 || gameAction == 1) {
                    selectPrevious();
                    return;
                }
                if (k2 == 56 || gameAction == 6) {
                    selectNext();
                    return;
                }
                if (k2 == -7) { // resume
                    resume();
                    return;
                }
                return;
            }
            if (Popup.visible) {
                handleCommandKey(k2, gameAction);
                return;
            }
            if (gameState == 4) {
                handleSoftKey(k2, gameAction);
                return;
            }
            // -7 pauses the game, except in demo or auto play in gameState 1. When input is
            // blocked outside confirmMode, the key simply continues to the checks below.
            if (k2 == -7) {
                if (allowAuto && gameState == 1) {
                    return;
                }
                if (this.inputBlocked && !confirmMode) {
                } else if (demoMode && gameState == 1) {
                    return;
                } else {
                    pause();
                }
            }
            // While paused with hasNext set, every other key is ignored unless confirmMode is on.
            if ((paused && !confirmMode) && hasNext) {
                return;
            }
            if (blocked) {
                return;
            }
            if ((demoMode && gameState == 1)) {
                return;
            }
            switch (k2) {
                case -6:
                    if (allowAuto && gameState == 1) {
                        return;
                    }
                    // -6 in gameState 2 repeats the stored left-level message, but only while the
                    // left message slot is empty and the right slot does not hold kind 2.
                    if (gameState == 2) {
                        if (leftLevelIndex != 0 && lastMessageKind == 0 && lastMessage2 != 2) {
                            showMessage(leftLevelIndex, true);
                        }
                    }
                    return;
                case 48: // '0'
                    checkEmptyRow();
                    return;
            }
            if (inputBlocked) {
                return;
            }
            // Only one flag is set per key, and FIRE is checked first.
            if (gameAction == 8 || k2 == 53) {
                fireHeld = true;
            } else if (gameAction == 6 || k2 == 56) {
                downKeyHeld = true;
            } else if (gameAction == 1 || k2 == 50) {
                pendingAbort = true;
            } else if (gameAction == 2 || k2 == 52) {
                pendingJoin = true;
            } else if (gameAction == 5 || k2 == 54) {
                leftKeyHeld = true;
            }
            // Mirrors the directions while lastMessage2 is 1 by swapping the left and right flags
            // and the up and down flags. The swap also exchanges flags that were set by earlier
            // keys and not yet consumed.
            if ( lastMessage2 == 1) {
                boolean tmp = pendingJoin;
                pendingJoin = leftKeyHeld;
                leftKeyHeld = tmp;
                tmp = pendingAbort;
                pendingAbort = downKeyHeld;
                downKeyHeld = tmp;
            }
        }
    }

    /**
     * Runs the post-game screen's keys. focusIndex cycles through 0 to last and wraps at both
     * ends, where last is 2 when message is set and 1 otherwise.
     */
    private void handleSoftKey(final int n, final int n2) {
        // An open dialog that has no result yet is closed by any key, and dialogClosed records
        // that it was closed.
        if (dialogState == 1 && dialogResult == -1) {
            dialogState = 0;
            dialogClosed = true;
            return;
        }
        if (dialogState == 0) {
            int last = 1;
            if (message != null) {
                last = 2;
            }
            if (n == 50 || n2 == 1) {
                --this.focusIndex;
                if (this.focusIndex < 0) {
                    this.focusIndex = (byte) last;
                }
            } else if (n == 56 || n2 == 6) {
                this.focusIndex++;
                if (this.focusIndex > last) {
                    this.focusIndex = 0;
                }
            }
            if (n == 53 || n2 == 8) {
                // option counts the entries as they are checked. Index 0 always leaves the game;
                // when message is set, index 1 sends a command and index 2 ends the game;
                // otherwise index 1 ends the game.
                int option = 0;
                if (this.focusIndex == option++) {
                    stopGame();
                    demoMode = false;
                    gameOverCode = 0;
                    allowAuto = false;
                    // Clears the demo and auto flags before passing a null endpoint to gameCore,
                    // so the next session does not start in either mode.
                    this.gameCore.switchTo((Endpoint) null);
                    return;
                }
                if (message != null) {
                    if (this.focusIndex == 1) {
                        bannerStart = 0L;
                        this.dialogClosed = false;
                        // The command is sent before dialogState is set to 1, and bannerStart is
                        // reset so that its timing starts from zero.
                        sendCommand(new byte[] {
                                63
                        }, true);
                        this.dialogState = 1;
                        return;
                    }
                    ++option;
                }
                if (this.focusIndex == option) {
                    this.dialogState = 2;
                    stopGame();
                }
            }
        }
    }

    /**
     * Acts only while the popup is in mode 1, and forwards keys to the popup's text entry while
     * that entry is active.
     */
    private void handleCommandKey(int keyCode, int gameAction) {
        if (Popup.mode != 1) {
            return;
        }
        if (Popup.inputActive) {
            Popup.handleKey(keyCode, gameAction);
            return;
        }
        // In yes/no prompts, 4/LEFT selects yes and 6/RIGHT selects no without confirming.
        if (askingQuit || Popup.exitConfirm || rematchFlag || askingRestart || netEventType == 7) {
            if (keyCode == 52 || gameAction == 2) {
                Popup.yesSelected = true;
                return;
            } else if (keyCode == 54 || gameAction == 5) {
                Popup.yesSelected = false;
                return;
            }
        }
        // An exit prompt consumes every key. Confirming yes returns to the menu and sets gameState
        // 0; confirming no clears the prompt, refreshes and closes the popup.
        if (Popup.exitConfirm) {
            if (keyCode == 53 || gameAction == 8) {
                if (Popup.yesSelected) {
                    returnToMenu();
                    gameState = 0;
                    Popup.exitConfirm = false;
                    return;
                } else {
                    Popup.exitConfirm = false;
                    Renderer.refresh();
                    Popup.close();
                }
            }
            return;
        }
        // On confirm, the pending states are handled in order. Rematch and restart return early;
        // every other path ends by closing the popup.
        if (keyCode == 53 || gameAction == 8) {
            if (gameState == 3 && hasNext) {
                resultPending = true;
            }
            if (pendingExit) {
                pendingExit = false;
                if (!inputBlocked) {
                    exitFlag = true;
                }
            }
            // A gameCore in state 9 is acknowledged before any reply is sent for a network event.
            if (this.gameCore.getState() == 9) {
                this.gameCore.acknowledge();
                Renderer.refresh();
            }
            // Event 6 always gets the answer 0, while event 7 sends 1 for yes and 0 for no. The
            // event type is read again afterwards, because answering can change it.
            if (netEventType == 6) {
                this.gameCore.answer(0);
                netEventType = this.gameCore.getEventType();
            } else if (netEventType == 7) {
                this.gameCore.answer(Popup.yesSelected ? 1 : 0);
                netEventType = this.gameCore.getEventType();
            }
            if (rematchFlag) {
                rematchFlag = false;
                if (!Popup.yesSelected || cachedCount >= cachedBlocks.size()) {
                    endRematch();
                }
                Popup.close();
                return;
            }
            if (askingRestart) {
                // Confirming a restart stops and resets the game, then returns to the menu without
                // closing the popup.
                if (Popup.yesSelected) {
                    stopGame();
                    resetState();
                    returnToMenu();
                    gameState = 0;
                } else {
                    Popup.close();
                }
                askingRestart = false;
                return;
            }
            if (askingQuit) {
                askingQuit = false;
                // Declining to quit forces both sides to redraw and pauses again. Confirming quit
                // records the elapsed time before stopGame runs, then finishes the game with
                // zeros.
                if (!Popup.yesSelected) {
                    gameOver2 = true;
                    canMoveLeft = true;
                    canMoveRight = true;
                    Renderer.redrawAll();
                    Popup.close();
                    pause();
                    return;
                } else {
                    elapsedTime = System.currentTimeMillis() - startTime;
                    stopGame();
                    finishGame(0, 0);
                    Renderer.refresh();
                }
            }
            Popup.close();
            return;
        }
    }

    /**
     * Polled on each frame: every effect here compares System.currentTimeMillis with a stored
     * start time, so the effects keep their pace whatever the frame rate.
     */
    private void updateAnimations() {
        int base;
        if (this.showBanner) {
            this.animating = true;
            // base is the pixel y of this object's cursor row, mapped onto playerTwo's board.
            base = playerTwo.boardY + (boardRows - this.cursorRow) * tileScale - computeOffset(this.bottomPad);
            int xbase = playerTwo.boardX + this.cursorCol * tileScale;
            // Ten sparks stacked upward from baseY in steps of depth / 10, with delays from 15 to
            // 195.
            for (int i = 0; i < 10; i++) {
                Renderer.addSpark(xbase, baseY - i * (depth / 10), (15 + 20 * i), Renderer.color(6));
            }
            // Centres the word on the cursor x, using a spacing of charWidth - 2 per letter, hence
            // stringWidth minus twice the length. The left edge is never allowed below 4.
            int char_offset = xbase - (Renderer.font.stringWidth(messages[0]) - 2 * messages[0].length()) / 2;
            if (char_offset < 4) {
                char_offset = 4;
            }
            int ii = 0;
            while (ii < messages[0].length()) {
                // The delay grows with distance from the middle letter, so the word appears from
                // the centre outward. A five-letter word gets delays of 80, 40, 0, 40 and 80.
                int char_delay = 40 * Math.abs(ii - messages[0].length() / 2);
                char letter = messages[0].charAt(ii);
                Renderer.addLetter(char_offset, base, char_delay, letter);
                char_offset += Renderer.font.charWidth(letter) - 2;
                ii++;
            }
        }
        if (lastMessageKind == 6 || lastMessage2 == 6) {
            // Both boards slide across the screen and swap their contents at the end
            base = (int) ((System.currentTimeMillis()
                    - (lastMessageKind == 6 ? leftSlideStart : lastMessageTime))
                    * (scoreOne - scoreTwo) / pollInterval);
            playerTwo.boardX = scoreTwo + base;
            instance.boardX = scoreOne - base;
            // Once either board reaches the other's resting x, the slide ends. The slot that
            // started it is cleared, and leftSlide records whether the left slot drove it.
            if (playerTwo.boardX >= scoreOne || instance.boardX <= scoreTwo) {
                boolean leftSlide = false;
                if (lastMessageKind == 6) {
                    lastMessageKind = 0;
                    leftSlide = true;
                }
                if (lastMessage2 == 6) {
                    lastMessage2 = 0;
                }
                // Every per-cell array and both cursor coordinates change owners, and the boards
                // return to their resting x. On screen the two boards appear to have traded
                // places.
                byte[] cells = instance.board;
                instance.board = playerTwo.board;
                playerTwo.board = cells;
                cells = instance.animating2;
                instance.animating2 = playerTwo.animating2;
                playerTwo.animating2 = cells;
                cells = instance.shaking;
                instance.shaking = playerTwo.shaking;
                playerTwo.shaking = cells;
                cells = instance.cellDirs;
                instance.cellDirs = playerTwo.cellDirs;
                playerTwo.cellDirs = cells;
                cells = instance.bonusCells;
                instance.bonusCells = playerTwo.bonusCells;
                playerTwo.bonusCells = cells;
                cells = instance.cellBelow;
                instance.cellBelow = playerTwo.cellBelow;
                playerTwo.cellBelow = cells;
                cells = instance.cellState;
                instance.cellState = playerTwo.cellState;
                playerTwo.cellState = cells;
                playerTwo.boardX = scoreTwo;
                instance.boardX = scoreOne;
                int cursor = instance.cursorCol;
                instance.cursorCol = playerTwo.cursorCol;
                playerTwo.cursorCol = cursor;
                cursor = instance.cursorRow;
                instance.cursorRow = playerTwo.cursorRow;
                playerTwo.cursorRow = cursor;
                // A pending finished message is shown once the swap is complete, on the opposite
                // side to the slot that drove the slide.
                if (finished) {
                    showMessage((byte) 6, !leftSlide);
                    finished = false;
                }
                playerTwo.dirty = true;
                instance.dirty = true;
            }
            gameOver2 = true;
        } else {
            // A message expires once its lifetime from slideTimes has passed, and dirtyBottom asks
            // for a redraw. Until then the Done or Ready flag is raised on each call.
            if (lastMessageKind != 0) {
                if (System.currentTimeMillis() > leftSlideStart + slideTimes[lastMessageKind]) {
                    lastMessageKind = 0;
                    dirtyBottom = true;
                } else {
                    leftSlideDone = true;
                }
            }
            if (lastMessage2 != 0 && lastMessage2 != 6) {
                if (System.currentTimeMillis() > lastMessageTime + slideTimes[lastMessage2]) {
                    lastMessage2 = 0;
                    dirtyBottom = true;
                } else {
                    messageReady = true;
                }
            }
        }
        // During kind 2's lifetime, a row of 8 stars crosses the left bar along the top of the
        // board every 500 ms. Their delays, 40 * (4 - |i - 4|), peak at 160 for the fifth star.
        if (lastMessageKind == 2 && System.currentTimeMillis() < leftSlideStart + animDuration
                && leftPulseTime + 500L < System.currentTimeMillis()) {
            leftPulseTime = System.currentTimeMillis();
            for (int i = 0; i < 8; i++) {
                base = barX + barImage.getWidth();
                Renderer.addStar(base + (i * (barRight - endImage.getWidth() - base + 11)) / 8,
                        baseY - boardRows * tileScale, 40 * (4 - Math.abs(i - 4)), Renderer.color(6));
            }
        }
        // The same pulse for the right slot, spread across the second bar and timed by
        // rightPulseTime.
        if (lastMessage2 == 2 && System.currentTimeMillis() < lastMessageTime + animDuration
                && rightPulseTime + 500L < System.currentTimeMillis()) {
            rightPulseTime = System.currentTimeMillis();
            for (int i = 0; i < 8; i++) {
                base = barLeft2 + barImage.getWidth();
                Renderer.addStar(base + (i * (barRight2 - endImage.getWidth() - base + 11)) / 8,
                        baseY - boardRows * tileScale, 40 * (4 - Math.abs(i - 4)), Renderer.color(6));
            }
        }
        // While kind 4 stays in the left slot, instance.spawnRows runs every 2000 ms with points
        // from calcPoints of a random value from randomBelow(10). This kind's slideTimes entry is
        // idleTimeout, so it ends when that has passed.
        if (lastMessageKind == 4 && leftPulseTime + 2000L < System.currentTimeMillis()) {
            leftPulseTime = System.currentTimeMillis();
            instance.spawnRows(calcPoints(randomBelow(10)));
        }
    }

}
