/*
 * Runs one player's side of a falling-block match: per-frame round updates, a drop timer that
 * speeds up over time, a scripted tutorial, and the network exchange with an opponent. Most fields
 * are static, so the two GameCanvas objects, instance and playerTwo, share the repaint flags, the
 * game state and the outgoing-packet flags. Gameplay and incoming messages never send directly.
 * They set flags such as boardSendPending or readyPending, and sendPending later turns at most one
 * of them into a packet. readMessages drains the connection and dispatches on each packet's first
 * byte. saveRecord packs the round result for the server and adds it to the running totals kept in
 * Dialog.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Per-player data (board, activeEffect, finished, timers) lives on each object. Everything
 * declared static is shared by both players, so setting repaintBoard or gameState from either
 * object affects both.
 */
final class GameCanvas implements Runnable {

    static int globalState = 0;

    // --- Networking / session state ---
    private com.altatro.redstar.client.core.mp.Connection gameCore;
    boolean started = false;
    static int menuMode;
    /**
     * handleStartCountdown copies this into activeEffect whenever a countdown starts.
     */
    int tickDelay = 750;
    /**
     * tickTimer counts dropTimer up to dropDelay, calls advanceTick, bumps dropCount and starts
     * counting again, so a dropDelay of 30 gives one advance every 31 calls.
     */
    int dropTimer;
    int dropCount;
    int dropDelay;
    /**
     * Lowest dropDelay reached so far. When a countdown starts, handleStartCountdown resets
     * dropDelay to this value plus 10, so a new round never begins much slower than the fastest
     * pace already reached.
     */
    int minDropDelay;

    // --- Board geometry / rendering ---
    int cursorY;
    int counter = 0;
    static int screenWidth;
    static int screenHeight;
    static int boardRows;
    static int areaWidth;
    public static int baseY;
    static short cellSize;
    static int[] gridPositions;
    int boardX;
    int boardY;
    static int blockSize;

    // --- Round state ---
    boolean synced;
    public boolean gameOver;
    public boolean locked = false;
    boolean busy = false;
    boolean changed = false;

    private int blinkTimer = 0;
    static boolean needsRedraw;

    // --- Piece state ---
    private byte[] cellDirs = new byte[9 * 16];
    /**
     * cellBelow and board use the same layout as cellDirs, one byte per cell of a 9 by 16 grid
     * (144 entries). board is nonzero where a cell is occupied, and finishLoading counts those
     * entries to detect an empty board.
     */
    private byte[] cellBelow = new byte[9 * 16];
    private byte[] board = new byte[9 * 16];

    // --- UI text ---
    static String labelNext;
    static String labelScoreTwo;
    static String[] menuStrings;
    static String buttonText;
    static String msgOk;
    static String hintText;
    static String labelLosePrefix;
    static String labelTitle;
    static String msgQuit;
    static String msgStart;
    static String waitTitle;
    static String waitText;
    static String extraText;
    static String scriptTitle;
    static String labelStatusTitle;
    static String msgLeft;
    static String labelMsgWinTop;
    static String labelMsgWinBottom;
    static String labelMsgLoseTop;
    static String labelMsgLoseBottom;
    static String labelC;
    private static Random random;
    private static Graphics graphics;
    private int cursorColumn = 3;
    /**
     * Computed from the static boardRows when the object is built, so boardRows must already be
     * set; with 12 rows the cursor starts on row 6.
     */
    private int cursorRow = boardRows >> 1;
    private static boolean resultFlag;
    /**
     * Only slot 0 is read in this class: saveRecord sends it as the second int of the record.
     */
    int[] levelTimes = new int[11];
    int[] displayCounts = new int[11];
    private int bottomPad = 0;
    public int scriptClock = 0;
    /**
     * While this is nonzero, updateRound skips settling, match checks and queue processing, and
     * tickTimer does not count. finishLoading and the autoMode finish path set it to 0.
     */
    private int timeLimit = 90;
    private boolean animating = false;
    private boolean boardReady = false;
    private boolean falling = false;
    private boolean wasFalling = false;
    public boolean gameEnded = false;
    private int activeEffect = 0;
    /**
     * The two player objects. finishLoading ends the match through playerTwo, and the multiplayer
     * countdown waits on playerTwo.activeEffect.
     */
    static GameCanvas instance;
    static GameCanvas playerTwo;
    static String localId;
    String playerName = "";
    static String opponentId;
    static int backgroundColorIndex;
    static int accentColorIndex;
    static int peerAccentIndex;
    boolean inputBlocked = false;
    /**
     * Refreshed by resetForNewRound and sent as the long that follows the type byte in every
     * sendPing packet.
     */
    static long seedTime;

    // --- Outgoing packets queued for the next send pass ---
    static boolean requestPending;
    static boolean boardSendPending;
    static boolean readyPending;
    static boolean stashSendPending;
    static boolean cancelPending;
    /**
     * Sent as-is when stashSendPending is set. readMessages sets that flag when game traffic
     * arrives before opponentId is known.
     */
    static byte[] stashedPacket;
    public static boolean demoMode;
    public static int demoCode;
    static boolean joinSendPending;
    static boolean readySent;
    static int minLevel;
    /**
     * Updated only after a send call returns without throwing.
     */
    public static long lastSendTime;
    static byte[] outgoingPacket;
    boolean joinDone = false;
    static boolean restartPending;
    static boolean roundActive;
    static byte gameState;
    private boolean autoMode;
    static boolean recordDisabled;
    static boolean multiplayer;
    byte profileVersion = 0;
    byte peerProfileVersion = 0;
    com.altatro.redstar.client.Lounge.RankedPlayer localProfile;
    com.altatro.redstar.client.Lounge.RankedPlayer peerProfile;
    /**
     * readSyncToken calls notify on this object once a sync token has been handled, waking
     * whatever thread is waiting on it.
     */
    static Object syncLock;
    static boolean shouldExit;
    static boolean confirmExit;

    public boolean inMatch = false;

    private boolean settleCheck = true;

    static boolean clockRunning;
    private static boolean flag;

    private byte focusIndex = 0;

    boolean inGameFlag = false;
    public boolean matchRequested = false;
    public static long serverTime;
    static boolean ending;
    static boolean showTutorial;
    static boolean dialogDone;
    /**
     * tickTimer divides this by 1000. With 5000 it takes 10 off dropDelay per speed-up while the
     * delay is above 25, and 2 once it is at 25 or below.
     */
    long refreshInterval = 5000L;
    boolean queueHeld = false;
    private boolean needsCascade = false;
    private long finishTime;
    public static boolean forcedEnd;
    private static long bannerStart;

    /**
     * runScript command type 5 is held back while this vector is non-empty.
     */
    Vector animations = new Vector<>();

    boolean landed = false;
    static int clockTicks;
    public static boolean repaintBoard;
    public static boolean repaintHud;
    public static boolean repaintStatus;

    /**
     * checkRoundEnd repaints when clockTicks % blinkPeriod equals blinkOffset + 1 or 0. With 10
     * and 4 that is ticks 5 and 10 of every ten, so the board blinks twice per period.
     */
    int blinkPeriod = 10;
    int blinkOffset = 4;

    public byte dialogState = 0;
    public byte dialogResult = -1;
    public boolean acknowledged = false;
    long elapsedTime = 0L;

    // --- Per-session stats ---
    public static int maxCombo;
    public static int maxLines;
    public static int sessionScore;

    private int idleTicks;
    public static boolean matchOver;
    static boolean tutorialEnded;
    private static int tutorialLevel;
    /**
     * Ordered Command list for the tutorial. commandIndex points at the next entry, and
     * nextCommandTime is the scriptClock value at which it may run.
     */
    private static Vector scriptCommands;
    static int nextCommandTime;
    private static int commandIndex;
    static boolean waitingDialog;
    int startTicks = 0;
    boolean finished = false;
    boolean roundDone = false;
    /**
     * profileVersion as of the last buildJoinBytes call. Message -21 compares against it to decide
     * whether the join packet must be sent again.
     */
    int sentProfileVersion;
    private long matchStartTime;
    /**
     * Storage key whose presence marks the tutorial as already shown; startTutorial both reads and
     * writes it.
     */
    String tutorialKey = "tutorialDone";

    // ====================================================================
    //  Tutorial script
    // ====================================================================

    /** Runs the next scripted command once its start time has been reached. */
    private void runScript() {
        // A command runs only once scriptClock has reached its time and no dialog, ending
        // sequence, GameScreen work or finished dialog is blocking. At most one command runs per
        // call.
        if (scriptClock >= nextCommandTime && !waitingDialog && !ending && !GameScreen.busy && !dialogDone) {
            Command command = (Command) scriptCommands.elementAt(commandIndex);
            commandIndex++;
            switch (command.type) {
                case 0: { // show a dialog and wait until it is dismissed
                    waitingDialog = true;
                    // The last argument is 1 for the final command of the script and 4 for any
                    // other command.
                    Dialog.show(scriptTitle, command.text,
                            commandIndex >= scriptCommands.size() ? 1 : 4);
                    break;
                }
                case 1: { // cursor move / set
                    // Relative moves use only the sign of dx and dy, so one command moves at most
                    // one step on each axis.
                    if (command.relative) {
                        if (command.dx > 0) {
                            moveRight();
                        } else if (command.dx < 0) {
                            moveLeft();
                        }
                        if (command.dy > 0) {
                            moveUp();
                        } else if (command.dy < 0) {
                            moveDown();
                        }
                    } else { // absolute set
                        // Absolute set clamps the column to 0..4, then raises 0 to 1. Only when
                        // the column was not raised is the row checked against the bottom.
                        // Example: dx 7, dy = boardRows gives column 4 and row boardRows when
                        // bottomPad is 0, or boardRows - 1 otherwise.
                        clearCursorMarks();
                        cursorColumn = command.dx;
                        if (cursorColumn < 0) {
                            cursorColumn = 0;
                        } else if (cursorColumn > 4) {
                            cursorColumn = 4;
                        }
                        cursorRow = command.dy;
                        if (cursorColumn < 1) {
                            cursorColumn = 1; // never allow the left-most column
                        } else if (cursorRow >= boardRows - 1) {
                            cursorRow = bottomPad == 0 ? boardRows : boardRows - 1;
                            cursorColumn = 4;
                        }
                    }
                    break;
                }
                case 2: {
                    autoPlaceMarks();
                    break;
                }
                case 4: {
                    setMarks(true, command.dx);
                    break;
                }
                case 5: {
                    if (animations.size() > 0) {
                        // Animations still running: retry this command later.
                        commandIndex--;
                        break;
                    }
                    checkEmptyRow();
                    break;
                }
                case 7: {
                    setMarks(false, command.dx);
                    break;
                }
                default:
                    break;
            }
            // Dialog commands wait for dismissal; all others schedule the next command.
            if (command.type != 0) {
                nextCommandTime = scriptClock + command.delay;
            }
        }
    }

    private static void queueReady() {
        // readySent limits the ready packet (byte 56) to one per round. It is cleared again by
        // clearPendingSends and by incoming message 54.
        if (!readySent) {
            readySent = true;
            readyPending = true;
        }
    }

    // ====================================================================
    //  Gameplay
    // ====================================================================

    private void updateRound() {
        // Keeping the previous frame's falling value lets the step below detect the single frame
        // in which blocks stop moving.
        wasFalling = falling;
        // settleBlocks is polled only while timeLimit is 0 and settleCheck is set. Once it reports
        // nothing falling, settleCheck stays off until finishLoading turns it back on. If
        // timeLimit is nonzero, falling keeps its old value.
        if (0 == timeLimit && settleCheck) {
            if (!(falling = settleBlocks())) {
                settleCheck = false;
            }
            if (landed) {
                landed = false;
            }
        }

        // On the frame the board comes to rest, selection is cleared, gravity is applied, and
        // boardReady asks for one match check.
        if (wasFalling && !falling) { // blocks have just come to rest
            needsCascade = false;
            updateSelection(-1, false);
            applyGravity();
            boardReady = true;
        }

        if (!falling) {
            if (timeLimit == 0) {
                // A match starts or advances the countdown in handleStartCountdown. With no match,
                // activeEffect drops to 0 and the board and HUD are redrawn.
                if (findMatches()) {
                    handleStartCountdown();
                } else {
                    activeEffect = 0;
                    repaintBoard = true;
                    repaintHud = true;
                }
            }

            // checkMatches runs once per settled board and waits until blinkTimer is 0 and no
            // cascade is pending. Clearing boardReady stops it from running again on later frames.
            if (boardReady && blinkTimer == 0 && !needsCascade) {
                checkMatches();
                boardReady = false;
            }

            // The queue advances only when idle (not animating and timeLimit 0) and not held by
            // queueHeld.
            if (isIdle() && !queueHeld) {
                processQueue();
                needsCascade = false;
            }
        }
    }

    private boolean isIdle() {
        // Idle means no animation is running and timeLimit is 0.
        if (!animating && timeLimit == 0) {
            return true;
        }
        return false;
    }

    /**
     * Counts occupied cells first, so the emptiness test below sees the board before any cells are
     * cleared.
     */
    private void finishLoading() {
        // Count the non-empty cells on the board.
        int count = 0;
        int length = board.length;
        for (int index = 0; index < length; index++) {
            if (board[index] != 0) {
                count++;
            }
        }

        // Although the loop runs to 12, only indices 0 to 5 are changed: each becomes empty when
        // cellBelow is 0 at the same index.
        for (int index = 0; index < 12; index++) {
            if (index < 6 && (cellBelow[index] == 0)) {
                board[index] = 0;
            }
        }

        timeLimit = 0;
        repaintBoard = true;
        needsRedraw = true;
        settleCheck = true;

        // Empty board, or too many ticks since the round started: end the match.
        if (count == 0 || clockTicks > startTicks + 100) {
            playerTwo.endMatch();
            playerTwo.finished = false;
            instance.finished = false;
        }
    }

    // ====================================================================
    //  Timing
    // ====================================================================

    private void handleStartCountdown() {
        // Once finished is set, the countdown is frozen until something else clears it, as
        // finishLoading does.
        if (finished) {
            return;
        }

        // activeEffect 0 means no countdown: start one at tickDelay and slow dropping to
        // minDropDelay + 10. Values other than 0 and 1 leave everything unchanged.
        if (activeEffect == 0) {
            activeEffect = tickDelay;
            dropDelay = minDropDelay + 10;
            return;
        }
        if (activeEffect == 1) {
            // autoMode ends the round here. It records the finish time, queues the board in single
            // player, clears cellDirs and opens a panel over the board area: its height is
            // boardRows * cellSize and it ends at baseY, so 12 rows of 16 pixels start 192 pixels
            // above baseY.
            if (autoMode) {
                finishTime = elapsedTime;
                if (!multiplayer) {
                    boardSendPending = true;
                }

                finished = true;
                timeLimit = 0;
                startTicks = clockTicks;

                for (int index = 0; index < cellDirs.length; index++) {
                    cellDirs[index] = 0;
                }

                dialogResult = -1;
                resultFlag = false;

                finishTime = elapsedTime;
                if (!multiplayer) {
                    boardSendPending = true;
                }
                DialogBox.showPanel(boardX, baseY - boardRows * cellSize, areaWidth, boardRows * cellSize, 5L, 20);
                return;
            }

            if (multiplayer) {
                // In multiplayer, lines clear only while the other player is not also at 1. If
                // both are at 1, nothing changes here and the test repeats on the next call.
                if (playerTwo.activeEffect != 1) {
                    clearLines();
                    activeEffect = 0;
                    dropDelay = 125;
                    return;
                }
            } else {
                // Single player restarts the countdown and sets dropDelay to Integer.MAX_VALUE, so
                // dropTimer can never reach it and advanceTick stops until the delay is reset. The
                // ready packet is then queued.
                activeEffect = tickDelay;
                dropDelay = Integer.MAX_VALUE;
                queueReady();
            }
        }
    }

    private void tickTimer() {
        // The drop timer runs only with timeLimit 0 and no countdown active.
        if (0 == timeLimit && activeEffect == 0) {
            if (dropTimer < dropDelay) {
                dropTimer++;
            } else {
                advanceTick();
                dropCount++;
                dropTimer = 0;
            }
        }

        // Each speed-up shrinks the delay. With refreshInterval 5000, a delay of 37 goes to 27,
        // then 17, then 15, 13 and so on, and it never drops below the floor of 4.
        if (isTimeToTick()) {
            // Speed up: large steps while the delay is long, small steps near the floor.
            dropDelay -= dropDelay > 25 ? 2 * (refreshInterval / 1000L)
                    : refreshInterval / 1000L / 2L;
            if (dropDelay < 4) {
                dropDelay = 4;
            }
            // The compound assignment above narrows the long result back to int. minDropDelay
            // keeps the smallest delay seen so far.
            minDropDelay = dropDelay < minDropDelay ? dropDelay : minDropDelay;
        }
    }

    // ====================================================================
    //  Round lifecycle
    // ====================================================================

    private void beginMatch() {
        // Timers are cancelled and any dialog closed before the match flags are set, so nothing
        // from the previous round fires into the new one.
        leaveRound();
        roundDone = false;
        inMatch = true;
        matchRequested = true;
        inputBlocked = true;
        gameState = 1;
        resetStats();
        DialogBox.clear();
    }

    private void finishRound() {
        // A pending exit forces dialogResult to 0 before the game moves to state 4.
        if (confirmExit || shouldExit) {
            dialogResult = 0;
        }
        focusIndex = 0;
        idleTicks = 0;
        bannerStart = 0L;
        gameState = 4;
        inGameFlag = false;
        roundDone = false;
    }

    private void checkRoundEnd() {
        // Runs only in single player. roundDone makes the end-of-round work below happen once per
        // matchOver, until beginMatch or finishRound clears it.
        if (!multiplayer) {
            if (!inMatch && (clockTicks % blinkPeriod == blinkOffset + 1 || clockTicks % blinkPeriod == 0)) {
                repaintBoard = true;
                repaintStatus = true;
            }

            if (matchOver && !roundDone) {
                if (ending) {
                    cancelTimers();
                }
                // An exit request turns the round end into a forced game over, which saveRecord
                // later counts under forcedEnds.
                if (shouldExit || confirmExit) {
                    forcedEnd = true;
                    gameOver = true;
                }

                startRound();

                inputBlocked = true;
                repaintHud = true;
                repaintBoard = true;
                roundDone = true;

                // If the game is over, input is unblocked again and the round is wrapped up
                // immediately.
                if (gameOver) {
                    inputBlocked = false;
                    finishRound();
                }
            }
        }
    }

    private void leaveRound() {
        // Cancels timers and closes any open dialog; beginMatch, readMatchInfo and readSyncToken
        // all start from this.
        cancelTimers();
        Dialog.close();
    }

    public final void saveRecord(int first, int second) {
        // Bits 0-1: first result, bits 2-3: second result, high bits: multiplayer flag.
        byte state = (byte) ((byte) ((first == 0 ? 1 : 0) != 0 ? 0 : (first == 2 ? 1 : 0) != 0 ? 1 : 2)
                | (byte) ((second == 0 ? 1 : 0) != 0 ? 0 : (second == 2 ? 1 : 0) != 0 ? 4 : 8)
                | (byte) (multiplayer ? 64 : 192));
        // elapsedTime is cut to an int for the packet, while the full long is added to
        // Dialog.totalTime below.
        int time = (int) elapsedTime;
        int firstScore = levelTimes[0];
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output;
            (output = new DataOutputStream(bytes)).writeByte(state);
            output.writeInt(time);
            output.writeInt(firstScore);
            output.writeInt(maxCombo);
            output.writeInt(maxLines);
            output.writeInt(sessionScore);
            gameCore.sendRecord(localId, bytes.toByteArray());
        } catch (Throwable error) {
        }

        // Update the local totals.
        if (gameOver) {
            if (forcedEnd) {
                Dialog.forcedEnds += 1;
            } else {
                Dialog.normalEnds += 1;
            }
        }

        Dialog.totalScore += sessionScore;
        if (maxCombo > Dialog.bestCombo) {
            Dialog.bestCombo = maxCombo;
        }
        if (maxLines > Dialog.bestLines) {
            Dialog.bestLines = maxLines;
        }
        Dialog.totalTime += elapsedTime;

        Dialog.save();
    }

    private void resetForNewRound() {
        dialogState = 0;
        dialogResult = -1;
        synced = false;
        matchRequested = true;
        // A fresh seedTime means later sendPing packets carry a new value.
        seedTime = System.currentTimeMillis();
        gameOver = false;
    }

    private static void drawWaitingDialog() {
        // The box is sized to the title plus six spaces of padding and three small-font lines plus
        // 6 pixels. It is laid out only when DialogBox reports that layout is needed.
        int textWidth = Mid.smallFont.stringWidth("      " + waitTitle);
        int textHeight = Mid.smallFont.lineHeight * 3 + 6;
        if (DialogBox.needsLayout()) {
            DialogBox.layout(textWidth, textHeight, false);
        }
        int centerX = screenWidth >> 1;
        int centerY = (screenHeight >> 1) - (DialogBox.getHeight() >> 1);
        DialogBox.paint(graphics, centerX, centerY);
        // Title, then the waiting text followed by animated dots.
        centerY += 5;
        Mid.smallFont.drawCentered(graphics, waitTitle, screenWidth >> 1, centerY);
        int dotY = (screenHeight >> 1) - (DialogBox.getHeight() >> 1);
        dotY += 22;
        String dots = "";
        String text = waitText;
        int halfWidth = Mid.smallFont.stringWidth(text) >> 1;
        // Cycles through 0 to 3 dots, each count lasting 10 ticks. At clockTicks 25 it shows two
        // dots, and at 40 it starts again with none.
        int dotCount = clockTicks % 40 / 10;
        for (int index = 0; index < dotCount; index++) {
            dots = dots + ".";
        }
        Mid.smallFont.drawString(graphics, text + dots, (screenWidth >> 1) - halfWidth, dotY, 4);
    }

    private static int randomBelow(int bound) {
        // A bound of 0 returns 0 instead of reaching the modulo with a zero divisor.
        if (0 == bound) {
            return 0;
        }
        return Math.abs(random.nextInt()) % bound;
    }

    private static void setNeedsRedraw(boolean value) {
        needsRedraw = value;
    }

    private void sendDismiss() {
        if (Mid.gameCanvas != null) {
            // Byte 68 is the same code that readMessages handles by setting dialogResult to -1.
            sendBytes(new byte[]{68}, true);
            dialogState = 0;
        }
    }

    private void resetMatchState() {
        multiplayer = false;
        matchRequested = false;
        inputBlocked = false;
        repaintBoard = true;
        repaintHud = true;
        needsRedraw = true;
        flag = false;
        clockRunning = false;
        // Copies opponentId and peerAccentIndex into the local name and accent before
        // rebuildBoard, so the rebuilt board uses the peer's values.
        playerName = opponentId;
        accentColorIndex = peerAccentIndex;
        rebuildBoard();
        repaintBoard = true;
        repaintHud = true;
        gameEnded = false;
        matchOver = false;
    }

    private static void clearPendingSends() {
        requestPending = false;
        boardSendPending = false;
        readyPending = false;
        stashSendPending = false;
        // readySent is cleared here as well, so queueReady can queue the ready packet again.
        // joinSendPending and stashedPacket are left alone.
        readySent = false;
        cancelPending = false;
    }

    // ====================================================================
    //  Networking
    // ====================================================================

    /** Sends at most one queued packet per call. */
    private void sendPending() {
        try {
            // Cleared first so that a call where nothing is queued, or where buildJoinBytes
            // returns null, sends nothing.
            outgoingPacket = null;
            if (Mid.gameCanvas != null) {
                // The priority order is board, cancel (-6), request, ready (56), stashed packet,
                // then join. Each flag is cleared before its packet goes out, and sendBytes
                // swallows send errors, so a packet is never requeued.
                if (boardSendPending) {
                    sendBoard();
                    boardSendPending = false;
                    // Only the board send vibrates the device.
                    Mid.vibrate(1000);
                } else {
                    byte[] bytes;
                    if (cancelPending) {
                        cancelPending = false;
                        bytes = new byte[]{(byte) -6};
                        outgoingPacket = bytes;
                    } else if (requestPending) {
                        sendRequest();
                    } else if (readyPending) {
                        readyPending = false;
                        bytes = new byte[]{(byte) 56};
                        outgoingPacket = bytes;
                    } else if (stashSendPending) {
                        stashSendPending = false;
                        bytes = stashedPacket;
                        outgoingPacket = bytes;
                    } else if (joinSendPending) {
                        joinSendPending = false;
                        bytes = buildJoinBytes();
                        outgoingPacket = bytes;
                    }
                }
                if (outgoingPacket != null) {
                    sendBytes(outgoingPacket, true);
                }
            }
        } catch (Throwable error) {
        }
    }

    private void readMessages() {
        DataInputStream input = null;
        int unused = 0;
        // Reads until poll returns null. Each packet starts with a type byte, and the loop goes on
        // after a packet that throws while parsing because input is already set.
        do {
            try {
                byte[] bytes;
                if ((bytes = gameCore.poll(0)) == null) {
                    return;
                }
                ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
                byte readByte = (input = new DataInputStream(stream)).readByte();
                System.currentTimeMillis();
                // Game traffic from a peer we have no id for yet: queue the stashed packet.
                if (readByte >= 37 && opponentId == null) {
                    stashSendPending = true;
                }
                switch (readByte) {
                    // The reply depends on progress: a status packet before registration, a join
                    // packet while no opponent is known, the board or a resume packet in state 3,
                    // and a queued request in state 2.
                    case -30: {
                        if (!roundActive) {
                            sendStatus(demoMode, demoCode);
                            break;
                        }
                        if (opponentId == null) {
                            sendBytes(buildJoinBytes(), true);
                            break;
                        }
                        if (gameState == 3) {
                            if (!matchOver) {
                                sendBoard();
                                break;
                            }
                            sendResume();
                            break;
                        }
                        if (gameState == 2) {
                            requestPending = true;
                        }
                        break;
                    }
                    case -21: {
                        byte subType;
                        if ((subType = input.readByte()) == 2) {
                            byte subValue;
                            // Only when the flag byte is positive is the next byte read, and
                            // profileVersion becomes that value plus 1. The join packet is resent
                            // at once if that differs from what was last sent.
                            if ((subValue = input.readByte()) > 0) {
                                profileVersion = (byte) (input.readByte() + 1);
                                if (sentProfileVersion != profileVersion) {
                                    sendBytes(buildJoinBytes(), true);
                                }
                            }
                            break;
                        }
                        if (subType == 3) {
                            updateSelection((byte) (input.readByte() + 1), false);
                            // This returns from readMessages, so any further queued packets wait
                            // until the next call.
                            return;
                        }
                        break;
                    }
                    case -5:
                        readSessionEnd(input);
                        break;
                    case -4:
                        readRegistration(input);
                        break;
                    case 37:
                        readMatchInfo(input);
                        break;
                    case 38:
                        skipText(input);
                        break;
                    case 59:
                        readSyncToken(input);
                        break;
                    case 63:
                        dialogResult = 1;
                        break;
                    case 68:
                        dialogResult = -1;
                        break;
                    case 69:
                        joinSendPending = true;
                        break;
                    default:
                        break;
                }
                // After game over, only the session-level messages above are handled. Everything
                // from 51 to 67 below is dropped.
                if (gameOver) {
                    return;
                }
                switch (readByte) {
                    case 51:
                        readCursorMove(input);
                        if (readySent) {
                            queueReady();
                        }
                        break;
                    case 52:
                        readTimers(input);
                        break;
                    case 53:
                        handleReset();
                        if (readySent) {
                            queueReady();
                        }
                        break;
                    case 54:
                        // Clearing readySent before the board loads lets queueReady send the ready
                        // packet again for this board.
                        readySent = false;
                        loadBoard(input);
                        break;
                    case 55:
                        readPlayerState(input);
                        break;
                    case 56:
                        if (gameState == 2) {
                            requestPending = true;
                        }
                        break;
                    case 60:
                        readSyncState(input);
                        break;
                    case 61:
                        applyIndex(input);
                        break;
                    case 67:
                        readWakeSignal(input);
                        break;
                    default:
                        break;
                }
            } catch (Throwable error) {
            }
        } while (input != null);
    }

    private static void sendBytes(byte[] bytes, boolean reliable) {
        try {
            if (reliable) {
                // Both paths use the shared Connection instance, reliable or plain depending on
                // the flag, always with 0 as the second argument.
                com.altatro.redstar.client.core.mp.Connection.getInstance((MIDlet) null, (String) null).sendReliable(bytes, 0);
            } else {
                com.altatro.redstar.client.core.mp.Connection.getInstance((MIDlet) null, (String) null).send(bytes, 0);
            }
            lastSendTime = System.currentTimeMillis();
        } catch (Throwable error) {
        }
    }

    private static void sendBye() {
        sendBytes(new byte[]{(byte) -5}, true);
    }

    /**
     * Layout is byte 59, then seedTime as a long, then a byte 2 in game state 2 only, then 1 or 0
     * for acknowledged. That is 10 bytes, or 11 in state 2.
     */
    private void sendPing() {
        try {
            Object unused = null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output;
            (output = new DataOutputStream(bytes)).writeByte(59);
            output.writeLong(seedTime);
            if (gameState == 2) {
                output.writeByte(2);
            }
            DataOutputStream output2;
            int flagValue;
            if (acknowledged) {
                output2 = output;
                flagValue = 1;
            } else {
                output2 = output;
                flagValue = 0;
            }
            output2.writeByte(flagValue);
            byte[] data;
            sendBytes(data = bytes.toByteArray(), true);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private static void sendStatus(boolean flagValue, int value) {
        try {
            Object unused = null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output;
            (output = new DataOutputStream(bytes)).writeByte(-4);
            output.writeByte(0);
            if (flagValue) {
                output.writeInt(value);
            }
            byte[] data;
            sendBytes(data = bytes.toByteArray(), true);
        } catch (IOException error) {
        }
    }

    /**
     * Layout is byte 37, localId, profileVersion, alias ("" when null), badge byte, rating and
     * wins. readMatchInfo parses the same fields in this order, followed by one more accent byte.
     */
    private byte[] buildJoinBytes() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output;
            (output = new DataOutputStream(bytes)).writeByte(37);
            output.writeUTF(localId);
            // Remember which profile version was sent, to resend when it changes.
            sentProfileVersion = profileVersion;
            output.writeByte(profileVersion);
            output.writeUTF(localProfile.alias == null ? "" : localProfile.alias);
            output.writeByte(localProfile.badgeIndex);
            output.writeInt(localProfile.rating);
            output.writeInt(localProfile.wins);
            return bytes.toByteArray();
        } catch (Throwable error) {
            // Returning null makes sendPending send nothing. The direct send in readMessages
            // passes it to sendBytes, where any resulting error is swallowed.
            return null;
        }
    }

    private static void skipText(DataInputStream input) throws IOException {
        input.readUTF();
    }

    private static void readRegistration(DataInputStream input) throws IOException {
        // Registration marks the round active, takes the background colour index and queues a join
        // packet.
        roundActive = true;
        backgroundColorIndex = input.readByte();
        joinSendPending = true;
    }

    private void readSessionEnd(DataInputStream input) throws IOException {
        // Ignored until an opponent is known. The game ends with true unless the sent byte is -1.
        if (opponentId == null) {
            return;
        }
        if (joinDone) {
            joinDone = false;
        }
        endGame(input.readByte() != -1);
    }

    private void readMatchInfo(DataInputStream input) throws IOException {
        if (gameOver && !multiplayer) {
            return;
        }

        // An exit request, a finished multiplayer round (state 3) or a pending restart dismisses
        // the dialog and restarts before the new opponent data is applied.
        if (confirmExit || shouldExit || gameState == 3 && multiplayer || restartPending) {
            Dialog.dismiss();
            restartPending = false;
            restartGame();
        }

        if (minLevel < 2) {
            minLevel = 2;
        }

        // Keep the previous opponent to detect a change of matchup.
        String oldOpponentId = opponentId;
        int oldAccentIndex = peerAccentIndex;

        opponentId = input.readUTF();
        byte readByte = input.readByte();
        peerProfile = new com.altatro.redstar.client.Lounge.RankedPlayer();
        peerProfile.name = opponentId;
        peerProfile.alias = input.readUTF();
        peerProfile.badgeIndex = input.readByte();
        peerProfile.setRating(input.readInt());
        peerProfile.wins = input.readInt();
        byte readByte1 = input.readByte();

        peerProfileVersion = readByte;
        peerAccentIndex = readByte1;
        playerName = opponentId;

        // A different opponent or accent counts as a new matchup. The round is left, a join packet
        // is queued, sync is reset and input is reset. inMatch stays true only in demoMode.
        if (oldAccentIndex != peerAccentIndex || !opponentId.equals(oldOpponentId)) {
            leaveRound();
            peerProfileVersion = readByte;
            peerAccentIndex = readByte1;
            joinSendPending = true;
            Mid.vibrate(1000);
            synced = false;
            inMatch = false;
            if (demoMode) {
                inMatch = true;
            }
            resetInput();
        }

        // The first match info after a match request blocks input, cancels timers and records when
        // the match started.
        if (matchRequested && !inputBlocked) {
            inputBlocked = true;
            cancelTimers();
            matchStartTime = System.currentTimeMillis();
            resetInput();
        }
    }

    private void readSyncToken(DataInputStream input) throws IOException {
        // The packet body is the server time, a level byte and one more byte that is read and
        // discarded. This matches sendPing only after its type byte.
        serverTime = input.readLong();
        byte readByte = input.readByte();
        if (inMatch) {
            acknowledged = true;
        }
        input.readByte();
        // In game state 2 the token only triggers a ping reply, and only when the level byte is
        // below 2. The rest of this method is skipped.
        if (gameState == 2) {
            if (readByte < 2) {
                sendPing();
            }
            return;
        }
        if (!locked) {
            resetInput();
            setNeedsRedraw(true);
            // A positive level byte during a blocked match locks this side. The result is saved as
            // 0, 0 unless recording is disabled, and the round is left.
            if (inMatch && inputBlocked && readByte > 0) {
                locked = true;
                if (joinDone) {
                    joinDone = false;
                }
                if (!recordDisabled) {
                    saveRecord(0, 0);
                }
                leaveRound();
            }
        }
        synced = true;
        // Sets synced before the notify, so a thread woken on syncLock sees it already set.
        if (Mid.gameCanvas != null) {
            // Wake the thread waiting for the sync token.
            synchronized (syncLock) {
                syncLock.notify();
            }
            return;
        }
    }

    // ====================================================================
    //  Tutorial
    // ====================================================================

    private void finishTutorial() {
        // Returns to menu 1, leaves demo mode and resets the script index so a later run starts
        // from the first command.
        tutorialEnded = true;
        menuMode = 1;
        commandIndex = 0;
        demoMode = false;
        resetBoard();
        Dialog.save();
        Mid.stopAllSounds();
    }

    private void startTutorial() {
        // A stored key switches the tutorial off, and the key is written every time, so only the
        // first run keeps showTutorial unchanged.
        if (null != com.altatro.redstar.client.extra.Storage.read(tutorialKey)) {
            showTutorial = false;
        }
        try {
            com.altatro.redstar.client.extra.Storage.write(tutorialKey, new byte[]{0}, true);
        } catch (Throwable error) {
        }
        resetTutorial();
        sendStatus(demoMode, demoCode);
        gameState = 0;
    }

    private static void resetTutorial() {
        // Rewinds the script to its first command at time 0 and selects menu 5 and tutorial level
        // 1.
        tutorialEnded = false;
        nextCommandTime = 0;
        commandIndex = 0;
        tutorialLevel = 1;
        menuMode = 5;
    }
}
