/*
 * Runs a two-player falling-block puzzle on a MIDP device using two Game instances. The instance
 * built with a null argument is the local, active board and owns the run thread. The instance it
 * builds holds the opponent's board, which arrives over the network. Each pass of the run loop
 * polls messages, applies the key flags that handleKey recorded, steps both boards (rising,
 * gravity, match scanning, clearing, garbage and power-ups) and sends at most one outgoing
 * message. The static gameState selects restart (0), waiting or practice (1), play (2), between
 * rounds (3) and match over (4). Swaps and cursor moves travel as short messages, and
 * sendGameState packs the whole board only when the other side asks for it. paint runs on the
 * canvas thread and draws from the same static flags and per-board arrays.
 */
import java.util.Random;
import java.util.Vector;

import com.altatro.redstar.client.core.multiplayer.NetworkManager;
import com.altatro.redstar.client.extra.LogMidlet;
import com.altatro.redstar.client.extra.RmsStore;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.altatro.redstar.client.Lounge.LoungeScreen;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import com.altatro.redstar.client.core.multiplayer.ServerInfo;
import java.io.ByteArrayInputStream;
import javax.microedition.midlet.MIDlet;

/**
 * During a match two instances exist and are linked through the static fields current and
 * rivalBoard. Most coordination between the run thread and the paint thread goes through static
 * fields, so both instances read and write the same flags, timers and images. Only the per-board
 * arrays, counters and queues belong to one instance.
 */
final class Game implements Runnable {
    /**
     * Time of the last repaint request. The run loop asks the canvas to repaint only when at least
     * 40 ms have passed since this time.
     */
    static long lastFrameTime = 0L;
    static long frameTime = 0L;
    /**
     * Counts the repaint requests made by the run loop.
     */
    static int pieceCount = 0;
    /**
     * Incremented once on every pass of the run loop.
     */
    static int connectionState;
    private NetworkManager connection;
    boolean gameOverDrawn = false;
    /**
     * Starts at 5; enterMenu sets it to 1 and resetRetry sets it back to 5. advanceFrame adds it
     * to every nonzero horizontal slide offset, so it is the number of pixels a swapped cell moves
     * per frame.
     */
    static int gameState2;
    /**
     * Pixels a falling cell moves per dropCell call. It is 10 normally and 2 between startSpeedUp
     * and stopSpeedUp.
     */
    private int stepDelay = 10;
    /**
     * Tick count loaded into lastLevel when a cell first sits in row boardColumns. It also scales
     * the fading warning colour in advanceFrame.
     */
    int dropInterval = 750;
    /**
     * Ticks counted by updateDropTimer toward the next rise step. It is compared with baseLimit
     * and reset to 0 at each step.
     */
    int boardWidth;
    /**
     * Number of rise steps taken so far. isReadyForInput reads its value and its parity to decide
     * whether the rise period shortens.
     */
    int cursorSpacing;
    /**
     * Ticks between rise steps. It is lowered by 3 per accelerating step, down to 4, and is sent
     * in the state packet.
     */
    int baseLimit;
    /**
     * Lowest baseLimit reached. checkGameEnd restarts baseLimit at this value plus 10 when the
     * stack first reaches the top row.
     */
    int gameMode;
    int riseSpeed;
    int speedLevel;
    /**
     * Must be 0, together with an elapsed match delay and no falling cells, for advanceFrame to
     * count lastLevel down. reset() sets it to 0.
     */
    int linesCleared = 0;
    static int screenWidth;
    static int screenHeight;
    /**
     * Highest row the cursor may reach. setupLayout sets it to boardColumns plus the whole extra
     * rows that fit between the board top and baseY.
     */
    static int level2;
    /**
     * Number of rows the board area shows: 11 on small screens, 12 otherwise. The cell arrays
     * always hold 24 rows of 6 whatever this value is.
     */
    static int boardColumns;
    /**
     * Index of the first cell of row boardColumns, that is 6 times boardColumns (72 for 12 rows).
     * Many scans use it as their row limit.
     */
    static final int boardCells2;
    /**
     * Width of a board in pixels, six cells, set by setupLayout.
     */
    static int activeStage;
    /**
     * Y of the top of the bottom frame image. Boards, HUD bars and effects are all placed relative
     * to it.
     */
    public static int baseY;
    static short overlaySize;
    static short defaultCellSize;
    static short cellSize2;
    private int blockSize;
    /**
     * Half of cellSize2 as fixed by the static initializer.
     */
    static final int halfCellSize;
    int boardLeft;
    /**
     * Y of the top of this board's area on screen, computed at the end of setupLayout.
     */
    int activeIndex;
    // thresholds (out of 100) used when picking a random block
    static int rainThreshold;
    /**
     * bombThreshold, specialThreshold and moonwalkThreshold are cumulative upper bounds. They are
     * set in the constructor and read by pickCellValue.
     */
    static int bombThreshold;
    static int specialThreshold;
    static int moonwalkThreshold;
    boolean opponentReady;
    static String gameTitle;
    public boolean gameOver;
    public static boolean gameOverShown;
    public static boolean paused;
    public boolean finished = false;
    boolean flagged = false;
    private static long lastPingTime;
    /**
     * pendingGarbage and commandHandler hand a garbage size and its origin cell from dropGarbage
     * to sendGarbage.
     */
    private static int pendingGarbage;
    private int pieceCount2 = 0;
    /**
     * moveListA holds the sizes of garbage blocks that did not fit, and moveListB holds their
     * origin cells at the same positions. New entries go in at index 0 and retries take the last
     * element.
     */
    private Vector moveListA = null;
    boolean pendingSound = false;
    private Vector moveListB = null;
    /**
     * Rows of six random pieces built by addGarbage and waiting for empty top rows.
     * pushPendingRows takes them from index 0.
     */
    private Vector lockedPieces = null;
    private int lastPieceIndex = 0;
    /**
     * Ticks before the next garbage piece may turn into a colour. advanceFrame sets it to 20 after
     * each conversion.
     */
    private int pendingMoves = 0;
    private static Cell commandHandler;
    /**
     * Piece count staged for sendRain.
     */
    private static int attackCount;
    static boolean needsRedraw;
    /**
     * Per-cell redraw marks. Many steps set them and drawBoardCells clears them once the cell is
     * drawn.
     */
    private byte[] bufferA = new byte[144];
    /**
     * Value each cell had when it was last drawn. A difference from boardCells forces that cell to
     * be redrawn.
     */
    private byte[] cellPrevValue = new byte[144];
    /**
     * Cells drawn through drawSlidingCell while the final countdown runs.
     */
    private byte[] cellFlashing = new byte[144];
    /**
     * Cells whose background must be restored on the next draw because a shifted copy was drawn
     * over them.
     */
    private byte[] cellClearing = new byte[144];
    /**
     * Horizontal slide offset of each cell, covering only the lowest boardColumns+4 rows. Positive
     * values slide right, negative values slide left.
     */
    private byte[] cellOffsetX = new byte[6 * (boardColumns + 4)];
    /**
     * Vertical fall offset of each cell in pixels, covering the lowest boardColumns+5 rows.
     */
    private byte[] cellOffsetY = new byte[6 * (boardColumns + 5)];
    /**
     * Chain markers. A cell marked 1 fell after a clear, so a match that includes it counts as a
     * chain.
     */
    private byte[] bufferD = new byte[144];
    /**
     * Clear timers. 0 means the cell is not clearing, 1 means it was just matched, and
     * advanceFrame counts the timer up: effects fire at 30 and the cell is removed at 60.
     */
    private byte[] bufferE = new byte[144];
    /**
     * The board: 24 rows of 6 cells, with index = column + 6 * row. Row 0 is drawn lowest and row
     * numbers grow upward. The values are 0 empty, 1-5 colours, 6 rain, 7 bomb, 9 moonwalk, 33-37
     * colours with bit 0x20 set, and 10-21 garbage pieces.
     */
    private byte[] boardCells = new byte[144];
    /**
     * A nonzero entry keeps that cell out of the fresh-cell count in findMatches. The array is
     * cleared after each scan that found a match.
     */
    private byte[] boardCellsBackup = new byte[6 * (boardColumns + 5)];
    /**
     * One flag per column, set by markConnectedGroups for columns that reach row boardColumns.
     * drawBoardCells uses them for the flashing warning.
     */
    private byte[] cellsSmall = new byte[6];
    /** All custom labels are here */
    static final String[] labels;
    private static String fireKeyName;
    private Random random = new Random();
    private static Random random2;
    private static Graphics graphics;
    private int cursorX = 3;
    private int cursorY = boardColumns >> 1;
    private static boolean confirmed;
    /**
     * Index 0 holds the score. Index n counts the scans whose matches cleared n cells, and 10 or
     * more cells share the last slot.
     */
    private int[] rowCounts = new int[11];
    /**
     * Displayed copies of rowCounts that advanceFrame moves toward the real values every fourth
     * tick.
     */
    private int[] linesByLevel = new int[11];
    /**
     * Pixels the stack has risen into the current row. When it exceeds cellSize2, advanceRows
     * shifts every row up one index.
     */
    private int fallCounter = 0;
    /**
     * Tick counter of this board. It is sent in the state packet and used as the tutorial clock.
     */
    public int boardSeed = 0;
    /**
     * Ticks that hold gravity and the top-row checks after a change: 90 after a match, 20 after a
     * garbage piece turns into a colour.
     */
    private int countdown = 90;
    private boolean lockActive2 = false;
    private boolean fillActive = false;
    /**
     * Result of the last applyGravity: true while any cell is still falling.
     */
    private boolean hasAnnouncement = false;
    /**
     * hasAnnouncement from the previous tick. Together they detect the tick on which falling
     * stops.
     */
    private boolean hardDropActive = false;
    public boolean autoStart = false;
    /**
     * Combo counter. It rises with each chained match and processFallingPieces resets it to 1 once
     * the board settles.
     */
    private int boardState = 1;
    private Vector comboList = null;
    private Vector attackList = null;
    private Vector garbageRows = null;
    /**
     * Ticks left before this board loses once cells reach row boardColumns. It is 0 while no
     * warning runs.
     */
    private int lastLevel = 0;
    private boolean boardEmpty = false;
    /**
     * The second, inactive instance, which shows the opponent's board. The active instance is
     * stored in rivalBoard.
     */
    static Game current;
    static Game rivalBoard;
    /**
     * Index of the current round of a best-of-three match, 0 to 2.
     */
    static byte phase;
    /**
     * Result of each round: 1 won, -1 lost, 0 not yet played.
     */
    static int[] columnSlots;
    static String playerName;
    String opponentName = "";
    static String currentMode;
    /**
     * A byte received in the -4 message. readSyncResult compares it with lastCellY to break a tied
     * score.
     */
    static int joinCode;
    /**
     * Level value of the opponent, compared with the byte in the 0x3c report. readSyncResult
     * ignores the report when they differ.
     */
    static int lastCellY;
    static int levelValue;
    /**
     * budget and budgetSaved are amounts adjusted by adjustBudget after each round. budgetSaved is
     * copied from room info when a match starts.
     */
    static int budget;
    static int budgetSaved;
    boolean matchActive = false;
    /**
     * Local start time. Its sum with the received timeOffset seeds each round's random fill.
     */
    static long startTime;
    /**
     * In play this is the moment play started, moved forward by every pause, so now minus this
     * value is the unpaused play time. readTimeSync uses it for the scheduled start of a round
     * instead.
     */
    static long pauseTotalMs;
    static long animationTime;
    static int secondsElapsed;
    static int minutesElapsed;
    /**
     * Sprite sheet of cell frames. drawCell draws it shifted so that the clip shows a single
     * frame.
     */
    static Image imageA;
    static Image boardImage;
    static Image frameBottomImage;
    static Image frameTopImage;
    static Image backgroundImage;
    static Image endImage;
    static Image bannerImage;
    static Image blockImage;
    static int greyBackHeight;
    static Image backgroundImage2;
    static Image cursorImage;
    static Image hudIconImage;
    static int sideBarHeight;
    String logPrefix = null;
    private int lastDropRow;
    public boolean exitRequested = false;
    private int randomSeed;
    public static boolean suspended;
    /**
     * Set by checkGameEnd to make processOutgoing send the 0x3c loss report. updateEffects also
     * uses it to replay a board swap requested during another swap.
     */
    static boolean resendFlag;
    /**
     * Set by logError. processOutgoing then sends the 0x38 request for a full board update.
     */
    static boolean errorFlag;
    static boolean sendStatus;
    static boolean roundStarted;
    static boolean guestMode;
    /**
     * One-byte message sent as-is when sendStatus is set.
     */
    static byte[] buttonImageData;
    public static boolean isHost;
    public static int hostPort;
    static boolean runningFlag;
    static byte lastCommand;
    /**
     * While set, 0x33 swap and 0x35 messages are ignored until a 0x36 full state arrives.
     */
    static boolean errorLogged;
    static int lastPacketId;
    public static long lastSendTime;
    int dialogState = 0;
    /**
     * Copy of the connection's login state taken each pass; 1 also selects the rematch banner in
     * paintStatusOverlay.
     */
    static int frameCount;
    /**
     * Message built during this pass. processOutgoing clears it first and sends it last.
     */
    static byte[] outBuffer;
    boolean requestSent = false;
    boolean resumeFlag = false;
    static boolean pendingReset;
    boolean restartPending = false;
    boolean quitPending = false;
    boolean opponentLeft = false;
    static boolean gameReady;
    /**
     * State machine of the run loop: 0 restart, 1 waiting or practice, 2 match round, 3 between
     * rounds, 4 match over.
     */
    static byte gameState;
    /**
     * True only for the instance created with a null argument, which takes input and runs the
     * thread.
     */
    private boolean active;
    /**
     * When set, rounds end with no win or loss line and with the play-again prompt.
     */
    static boolean bonusEnabled;
    /**
     * True outside an online match round. Several sends and the loss report only happen while it
     * is false.
     */
    static boolean inGame;
    long lastInputTime = 0L;
    boolean menuDirty = false;
    int buttonRow = 0;
    int menuScroll = 0;
    static boolean animating;
    static boolean boardFull;
    static boolean drawShown;
    boolean effectActive = false;
    static long ownLastPulse;
    byte hostRank = 0;
    byte menuState = 0;
    String specialLabel = "SPECIAL";
    /**
     * Indexed by power-up id minus 1, so id 1 is REVERSE and id 6 is MEGARAIN.
     */
    String[] powerUpNames = {"REVERSE", "SHIELD", "BOARD CLEAR", "BOARD SWAP", "BLOCKBLEED", "MEGARAIN"};
    static boolean specialShown;
    /**
     * Id of the effect the opponent started, 0 for none. ownEffect holds the effect the local
     * player started.
     */
    static int leftPowerupTimer;
    static int ownEffect;
    /**
     * Start time of leftPowerupTimer's effect. The effect ends at this time plus its entry in
     * effectDurations.
     */
    static long leftPowerupEnd;
    static long ownEffectStart;
    static long rivalLastPulse;
    static long lastSyncTime;
    boolean bannerShown2 = false;
    int mediumEffectTime = 20000;
    int effectDuration = 30000;
    int shortEffectTime = 12000;
    int scoreD = 1000;
    /**
     * Duration in ms per effect id: 20 s for id 1, 30 s for 2, 1 s for the swap (4) and 12 s for
     * 6. Ids 3 and 5 have 0 and end on the next frame.
     */
    int[] effectDurations = {0, mediumEffectTime, effectDuration, 0, scoreD, 0, shortEffectTime};
    /**
     * Board x positions recorded when a swap starts. updateEffects slides the two boards between
     * them.
     */
    static int ownStartX;
    static int rivalStartX;
    // percentage of the board filled at the start of a game
    static int fillPercent;
    /**
     * Shared monitor. sleep waits on it, and receiveConfirmResult and readTimeSync notify it to
     * wake the run loop early.
     */
    static Object lock;
    static boolean quitFlag;
    static boolean lostFlag;
    static int frameSkips2;
    public boolean gameFinished = false;
    /**
     * Milliseconds the run loop slept to absorb negative frame lag.
     */
    public static int timeAdjustMs;
    private static int frameTicks;
    private static int drawIndex;
    private static int frameDebugCount;
    private boolean boardDirty = true;
    /**
     * Set when a 0x34 target arrives. It is cleared once the opponent cursor reaches that target.
     */
    private static boolean cursorMoving;
    private static long turnTimestamp;
    static boolean bannerShown;
    private static boolean confirmDialog;
    static long frameStart;
    static long prevFrameStart;
    /**
     * Passes in a row that skipped the repaint because of frame lag; at most 25 in a row.
     */
    static byte frameSkips;
    static int frameDelta;
    static int frameLag;
    static long fpsWindowStart;
    public static int cellsCounted;
    public static int cellsDrawn;
    /**
     * Selected entry on the match-over screen: 0 rematch, 1 back to the main menu.
     */
    private byte lastAction = 0;
    public boolean bonusAvailable = false;
    public static long timeOffset;
    static boolean cancelVisible;
    static boolean confirmQuit;
    static boolean confirmRestart;
    static boolean drawHeader;
    /**
     * One flag per colour, set when a matched cell with bit 0x20 had that colour. findMatches then
     * clears every cell of that colour and resets the flags.
     */
    private byte[] clearedColors = new byte[6];
    /**
     * Start time of the speed change from startSpeedUp, 0 when none is running.
     */
    public long idleSince = 0L;
    private int idleCounter = 0;
    private int idleBlinks = 0;
    int leftColor = 0;
    int flashTick = 0;
    int levelIndex = 0;
    int barWidth = 0;
   int displayLevel = 0;
    boolean bannerVisible = false;
    boolean clearFlashPending = false;
    private boolean hasChain = false;
    private static final int[] levelColors;
    boolean warningShown = false;
    /**
     * Scratch buffer for the state packet. Its size bounds the packet at 2500 bytes.
     */
    static byte[] packetBuffer;
    public static int runCode;
    public static int endCode;
    public static int separatorCode;
    public static int repeatCode;
    /**
     * Sent in place of a column in 0x37 when a garbage block has no origin. receiveGarbage maps it
     * back to no origin.
     */
    private byte defaultColor = 28;
    private long lastRiseTime;
    private boolean closed;
    public static boolean lastRoundWon;
    public static int countdownValue;
    private int totalReceives = 0;
    private int sendCount = 0;
    /**
     * Target cursor of the opponent's board, set by 0x34 and walked toward by
     * movePieceTowardTarget.
     */
    private byte targetCursorX = 5;
    private byte targetCursorY = 5;
    private static long animStart;
    boolean needHold = false;
    boolean needRestart = false;
    boolean needLeft = false;
    boolean needRight = false;
    boolean needDrop = false;
    boolean needUpdateOnly = false;
    public static int gameOverCode;
    /**
     * Lowest-left cell of the last garbage block that started falling, so that dropCell can detect
     * its landing.
     */
    private short lockedCell = -1;
    private long lastMoveTime = 0L;
    /**
     * True for one second after a garbage block lands. drawBoardCells shakes the board while it is
     * set.
     */
    private boolean lockActive = false;
    private short lastLockCell = -1;
    boolean reconnect = false;
    int gravPass = 0;
    int hudLeftX;
    int labelOffsetY = 0;
    /**
     * Counts paint calls. Blinking texts and some delays are timed from it.
     */
    static int attackPower;
    private static int softKeyHeight;
    int bufferHeight = 0;
    int centerX;
    int[] iconX;
    int[] iconY;
    static int powerupWidth;
    static int powerupHeight;
    int labelOffsetX;
    int labelY;
    int labelRightEdge;
    int leftLabelWidth = 0;
    int rightLabelWidth = 0;
    Image backBuffer;
    static int warningLevel;
    public int comboBonus = 0;
    private static int bonusCounter;
    private boolean showDebugOverlay = false;
    public static boolean drawPending;
    public static boolean clearFlag;
    public static boolean needsSideRedraw;
    public static boolean needsLeftLabelRedraw;
    public static boolean needsRightLabelRedraw;
    public static boolean effectEnded;
    private short lastColumnHeight = 0;
    /**
     * highScore and highLevel count how often the inactive and the active board are drawn.
     */
    public static int highScore;
    public static int highLevel;
    private static boolean initialized;
    /**
     * Number of entries of the in-game menu, set to 4 by drawInGameMenu.
     */
    private int cursorLimit = 0;
    private int cursorIndex;
    int popupWidth;
    int blinkPeriod = 10;
    int blinkOnTicks = 4;
    static int labelBottomY;
    long lastRequestTime = 0L;
    /**
     * Match-over choice state: 0 choosing, 1 rematch requested and waiting, 2 leaving.
     */
    public byte connectionStatus = 0;
    /**
     * Opponent's rematch answer: -1 none yet, 1 the opponent asked or agreed, 0 the opponent is
     * gone.
     */
    public byte gameResult = -1;
    public boolean localFinished = false;
    long elapsedTime = 0L;
    public static int bestCombo;
    public static int bestChain;
    public static int linesSent;
    private int moveIndex;
    private static boolean needsMenuRedraw;
    public static boolean exitRequested2;
    private boolean replayPending = false;
    boolean menuShown;
    private static int hintTimer;
    boolean countdownRunning = false;
    static boolean tutorialMode;
    private static int tutorialStep;
    private static Vector tutorialSteps;
    static int retryCount;
    private static int pendingTicks;
    static boolean tutorialShown;
    int deadline = 0;
    boolean localPaused = false;
    long roundDeadline = 0L;
    boolean roundPrepared = false;
    /**
     * Shared round timer. endTime is the deadline for the next round and expired marks that the
     * deadline has been set.
     */
    static RoundTimer clock;
    int lastSentRank;
    String tutorialRecordKey = "tutorialDone";

    static {
        System.currentTimeMillis();
        connectionState = 0;
        gameState2 = 5;
        screenWidth = RubiksCanvas.width;
        screenHeight = RubiksCanvas.height;
        // This choice fixes boardCells2, the board layout and the sizes of the offset arrays for
        // as long as the class is loaded.
        boardColumns = Mid.smallScreen ? 11 : 12;
        boardCells2 = 6 * boardColumns;
        // Cells are 13 pixels with a 16-pixel overlay, or 12 pixels for both on small or tall
        // screens.
        overlaySize = 16;
        defaultCellSize = 13;
        cellSize2 = 13;
        if (Mid.smallScreen || Mid.tallScreen) {
            overlaySize = 12;
            defaultCellSize = 12;
            cellSize2 = 12;
        }
        halfCellSize = cellSize2 >> 1;
        String[] blockNames = {"blank", "red", "green", "blue", "yellow", "white", "rain", "bomb", "smartbomb", "moonwalk"};
        gameOverShown = false;
        paused = false;
        needsRedraw = true;
        // Read by index: 1 is the confirm title, 2 the menu title, 3 and 4 the sound states, 5 and
        // 12 the tutorial entries, 10 exit and 11 resume.
        labels = new String[]{"    'MENU' to Cancel    ", "QUIT GAME?", "MENU", "Sound is: ON", "Sound is: OFF",
                "Exit Tutorial", "Resume Tutorial", "Yes", "No", "Start New Game", "Exit Game", "Resume Game",
                "View Tutorial"};
        fireKeyName = "OK";
        random2 = new Random();
        graphics = null;
        current = null;
        rivalBoard = null;
        columnSlots = new int[]{0, 0, 0};
        playerName = "";
        currentMode = null;
        joinCode = -1;
        lastCellY = -1;
        levelValue = -1;
        budget = 0;
        budgetSaved = 0;
        pauseTotalMs = 0L;
        animationTime = 0L;
        secondsElapsed = 0;
        minutesElapsed = 0;
        imageA = null;
        boardImage = null;
        frameBottomImage = null;
        frameTopImage = null;
        backgroundImage = null;
        endImage = null;
        bannerImage = null;
        blockImage = null;
        greyBackHeight = 0;
        backgroundImage2 = null;
        cursorImage = null;
        hudIconImage = null;
        suspended = false;
        resendFlag = false;
        errorFlag = false;
        sendStatus = false;
        roundStarted = false;
        guestMode = false;
        buttonImageData = new byte[]{69};
        isHost = false;
        runningFlag = false;
        lastCommand = -1;
        errorLogged = false;
        lastPacketId = -1;
        lastSendTime = 0L;
        frameCount = 0;
        outBuffer = null;
        pendingReset = false;
        gameReady = false;
        gameState = 0;
        bonusEnabled = false;
        inGame = true;
        animating = false;
        boardFull = false;
        drawShown = false;
        ownLastPulse = 0L;
        specialShown = false;
        leftPowerupTimer = 0;
        ownEffect = 0;
        // initBoardCells fills half of this share of the first boardCells2 cells, for example 72 *
        // 84 / 100 = 60 and 60 / 2 = 30 cells on a 12-row board.
        fillPercent = 84;
        if (Mid.smallScreen) {
            fillPercent = 83;
        }
        lock = new Object();
        quitFlag = false;
        lostFlag = false;
        frameSkips2 = 0;
        timeAdjustMs = 0;
        cursorMoving = false;
        turnTimestamp = 0L;
        bannerShown = false;
        prevFrameStart = 0L;
        frameSkips = 0;
        frameDelta = 0;
        frameLag = 0;
        fpsWindowStart = System.currentTimeMillis();
        cellsCounted = 0;
        cellsDrawn = 0;
        timeOffset = 0L;
        cancelVisible = false;
        confirmQuit = false;
        confirmRestart = false;
        drawHeader = false;
        // Background colour per height band, indexed by the row of the highest occupied cell and
        // capped at the last entry.
        levelColors = new int[]{8773141, 8773141, 8773141, 8773141, 8773141, 11133455, 14346505, 16772612, 16772612,
                16499728, 16295449, 15819054, 15408196};
        packetBuffer = new byte[2500];
        // Codes of the state packet: runCode (15) starts a run of equal cells, endCode (14) fills
        // a final half byte, repeatCode (9) starts a garbage piece, and separatorCode (-3) ends
        // each trailing list.
        runCode = 15;
        endCode = 14;
        separatorCode = -3;
        repeatCode = 9;
        countdownValue = 0;
        animStart = 0L;
        gameOverCode = 0;
        attackPower = 0;
        softKeyHeight = 10;
        warningLevel = 0;
        bonusCounter = 0;
        drawPending = false;
        clearFlag = false;
        needsSideRedraw = false;
        needsLeftLabelRedraw = false;
        needsRightLabelRedraw = false;
        effectEnded = false;
        highScore = 0;
        highLevel = 0;
        initialized = false;
        bestCombo = 0;
        bestChain = 0;
        linesSent = 0;
        needsMenuRedraw = false;
        exitRequested2 = false;
        // Starts true. The constructor then sets it from whether the stored tutorial record
        // exists.
        tutorialMode = true;
        tutorialStep = 1;
        retryCount = 0;
        pendingTicks = 0;
        tutorialShown = false;
    }

    /**
     * Creates the local board when other is null (which then creates the rival board),
     * otherwise the rival board of the given local one.
     */
    Game(Game other) {
        // Both instances share the connection that Mid holds.
        connection = Mid.multiplayer;
        inGame = true;
        needsMenuRedraw = false;
        // Text width used by drawCenteredLine: three quarters of the screen.
        popupWidth = screenWidth * 3 / 4;
        quitFlag = false;
        lostFlag = false;
        if (other == null) {
            // Only a non-host checks the record store. Without a stored record tutorial mode is
            // turned on and the tutorial options are set.
            if (!isHost) {
                tutorialMode = null == RmsStore.openStream(tutorialRecordKey);
                if (tutorialMode) {
                    enterMenu();
                }
            }
            // The round timer is shared through the static clock and created once by the local
            // board.
            clock = new RoundTimer();
            gameState = 0;
            // The soft-key bar height gives buttonRow, the y at which drawSoftKeys paints its
            // labels.
            softKeyHeight = Mid.softKeys.height - 1;
            buttonRow = screenHeight - softKeyHeight;
            Mid.softKeys.setLabel("Menu");
            backgroundImage2 = Mid.loadImage("/grey_back.png");
            greyBackHeight = backgroundImage2.getHeight();
            // Images stay in static fields across games until releaseResources clears them. baseY
            // and bufferHeight are read from the bottom frame only in the branch that loads it.
            if (frameBottomImage == null) {
                frameBottomImage = Mid.loadImage("/multi_frame_bottom.png");
                bufferHeight = frameBottomImage.getHeight();
                baseY = screenHeight - frameBottomImage.getHeight();
            }
            if (frameTopImage == null) {
                frameTopImage = Mid.loadImage("/multi_frame_top.png");
            }
            // The side bars run from the top of the screen down to baseY.
            sideBarHeight = baseY;
            if (backgroundImage == null) {
                backgroundImage = Mid.loadImage("/leftRoofBar.png");
            }
            if (endImage == null) {
                endImage = Mid.loadImage("/rightRoofBar.png");
            }
            if (bannerImage == null) {
                bannerImage = Mid.loadImage("/sword_goozer.png");
            }
            if (null == blockImage) {
                // A square of overlaySize pixels filled with a fixed ARGB value. It is drawn over
                // each visible cell of row 0.
                blockImage = ImageUtils.createFilledImage(-1728053248, overlaySize, overlaySize, false);
            }
            if (Mid.smallScreen) {
                if (cursorImage == null) {
                    cursorImage = Mid.loadImage("/cursor_small.png");
                }
            } else {
                if (cursorImage == null) {
                    cursorImage = Mid.loadImage("/cursor_small.png");
                }
            }
            {
                // side bar drawn as four shaded vertical lines
                boardImage = Image.createImage(4, sideBarHeight);
                Graphics graphics = boardImage.getGraphics();
                graphics.setColor(13487565);
                graphics.drawLine(0, 0, 0, sideBarHeight);
                graphics.setColor(12632256);
                graphics.drawLine(1, 0, 1, sideBarHeight);
                graphics.setColor(8026746);
                graphics.drawLine(2, 0, 2, sideBarHeight);
                graphics.setColor(0);
                graphics.drawLine(3, 0, 3, sideBarHeight);
            }
            // Gives cumulative bands for pickCellValue: rolls 0-7 give rain, 8-13 a bomb and 14-15
            // a flagged colour. moonwalkThreshold equals specialThreshold, so the moonwalk band is
            // empty and rolls 16-99 give plain colours.
            rainThreshold = 8;
            bombThreshold = 6 + rainThreshold;
            specialThreshold = 2 + bombThreshold;
            moonwalkThreshold = 0 + specialThreshold;
            // Collects garbage before the second board and its arrays are allocated.
            System.gc();
            active = true;
            logPrefix = "local: ";
            // This call takes the else branch. It builds the inactive instance, which is stored in
            // current, and that instance stores this one in rivalBoard. Only this active instance
            // starts a thread.
            current = new Game(this);
            new Thread(this).start();
        } else {
            active = false;
            startTime = System.currentTimeMillis();
            logPrefix = "remote: ";
            // This must be set before setupLayout below, which reads rivalBoard.boardLeft for this
            // inactive board.
            rivalBoard = other;
        }
        setupLayout();
    }

    /**
     * Places this board on screen and fills the shared HUD positions. The inactive board's x
     * depends on the active one, as the comment inside explains.
     */
    private void setupLayout() {
        // blockSize copies the cell size. Drawing uses blockSize for clips and the cursor, and
        // cellSize2 for cell positions.
        cellSize2 = defaultCellSize;
        blockSize = cellSize2;
        activeStage = 6 * cellSize2;
        if (active) {
            if (Mid.smallScreen) {
                boardLeft = 0;
                activeIndex = -2;
            } else if (Mid.tallScreen) {
                boardLeft = 2;
                activeIndex = 0;
            } else {
                boardLeft = 5;
            }
        } else {
            // The board sits one board width plus 15 pixels to the right of the other. When called
            // from the constructor, rivalBoard's own setupLayout has not run yet, so its boardLeft
            // is still 0. The offset is then 6 * 13 + 15 = 93 at cell size 13.
            boardLeft = rivalBoard.boardLeft + 6 * cellSize2 + 15;
        }
        // Positions of the three round-result icons inside the bottom frame, relative to baseY.
        iconX = new int[3];
        iconY = new int[3];
        iconX[0] = 84;
        iconY[0] = 1;
        iconX[1] = 79;
        iconY[1] = 10;
        iconX[2] = 89;
        iconY[2] = 10;
        centerX = 80;
        labelY = baseY + 16;
        labelOffsetX = 12;
        labelRightEdge = 125;
        // Top of the board area, placed so that boardColumns rows end exactly at the bottom frame.
        // For 12 rows of 13 pixels this is screenHeight minus the frame height minus 156.
        activeIndex = screenHeight - frameBottomImage.getHeight() - boardColumns * blockSize;
        labelBottomY = screenHeight - softKeyHeight - Mid.softKeys.height;
        level2 = boardColumns + (baseY - boardColumns * cellSize2) / cellSize2;
        // x positions of the HUD bars drawn by drawStatusBar and updateEffects. hudSecondRightX
        // puts the second end cap at the right screen edge.
        hudLeftX = boardImage.getWidth();
        hudRightX = centerX + 4;
        hudSecondX = centerX + 9 + boardImage.getWidth() - 1;
        hudSecondRightX = screenWidth - boardImage.getWidth();
    }

    /**
     * Creates the vector if it is null, or empties it otherwise.
     */
    private static Vector resetVector(Vector vector) {
        if (vector == null) {
            vector = new Vector();
        } else {
            vector.removeAllElements();
        }
        return vector;
    }

    /**
     * Returns this board to its start-of-round state: scores, timers, queues, offsets and a new
     * fill. resetBoards calls it for both boards, and the active board first closes the in-game
     * menu through resetGame.
     */
    private void reset() {
        if (active) {
            resetGame();
        }
        errorLogged = false;
        lockedCell = 0;
        lastDropRow = 0;
        boardSeed = 0;
        // This also clears the score of the instance held in current, whichever board is being
        // reset.
        current.boardSeed = 0;
        countdown = 0;
        lastLevel = 0;
        boardState = 1;
        boardWidth = 0;
        cursorSpacing = 0;
        // Each round starts with a rise period of 125 ticks, and gameMode starts at the same
        // value.
        baseLimit = 125;
        gameMode = baseLimit;
        riseSpeed = 75;
        // Scaled by 16 / cellSize2: 75 * 16 / 13 = 92 with 13-pixel cells and 100 with 12-pixel
        // cells.
        riseSpeed = scaleToBoard(riseSpeed);
        speedLevel = 1;
        linesCleared = 0;
        // The seed is derived from startTime plus the timeOffset received in 0x3b, and phase adds
        // the round number, so each round's fill starts from a different seed.
        randomSeed = (int) (startTime + timeOffset);
        random.setSeed(randomSeed + phase);
        hasAnnouncement = false;
        hardDropActive = false;
        lockActive2 = false;
        boardDirty = true;
        autoStart = false;
        garbageRows = resetVector(garbageRows);
        attackList = resetVector(attackList);
        comboList = resetVector(comboList);
        moveListA = resetVector(moveListA);
        moveListB = resetVector(moveListB);
        lockedPieces = resetVector(lockedPieces);
        // -1, so the first new garbage block in dropGarbage raises it to 0.
        lastPieceIndex = -1;
        System.gc();
        fallCounter = 0;
        // The cursor starts at column 2, row boardColumns / 4 (row 3 for 12 rows).
        cursorX = 2;
        cursorY = boardColumns >> 2;
        targetCursorX = (byte) cursorX;
        targetCursorY = (byte) cursorY;
        // The offset arrays are shorter than 144, so each is cleared only within its own length.
        // cellOffsetX is tested inside the cellOffsetY test because it is the shorter array.
        for (int index = 0; index < 144; index++) {
            if (index < cellOffsetY.length) {
                cellOffsetY[index] = 0;
                if (index < cellOffsetX.length) {
                    cellOffsetX[index] = 0;
                }
            }
            bufferD[index] = 0;
            bufferE[index] = 0;
            boardCells[index] = 0;
        }
        // The fill runs after the clear, so no old cell survives into the new round.
        initBoardCells();
        needsRedraw = true;
    }

    /**
     * Converts a value given for 16-pixel cells to the current cell size using integer arithmetic.
     */
    private static int scaleToBoard(int value) {
        return value * 16 / cellSize2;
    }

    /**
     * In tutorial mode the board is left empty and only the event list is loaded; tutorial events
     * fill the board later through loadTutorialBoard.
     */
    private void initBoardCells() {
        if (tutorialMode) {
            loadTutorialSteps(tutorialStep);
            return;
        }
        int fillCells = boardCells2 * fillPercent / 100;
        int filledCount = fillCells / 2;
        for (int index = 0; index < 144; index++) {
            byte value;
            // Only the first filledCount cells, in index order, get values. pickCellValue(index,
            // false) draws plain colours that differ from the cell below and the cell at index -
            // 1.
            if (index < filledCount) {
                value = pickCellValue(index, false);
            } else {
                value = 0;
            }
            boardCells[index] = value;
        }
        // fillActive asks updateOpponentLink to run findMatches once the new board has settled.
        fillActive = true;
    }

    /**
     * Reloads the event list for a tutorial step and restarts both tutorial counters, so
     * runTutorialStep begins at the list's first event.
     */
    private static void loadTutorialSteps(int step) {
        if (tutorialSteps == null) {
            tutorialSteps = new Vector();
        } else {
            tutorialSteps.removeAllElements();
        }
        TutorialEvent.loadTutorialEvents2(step, tutorialSteps);
        retryCount = 0;
        pendingTicks = 0;
    }

    /**
     * Reads a board of space or newline separated cell values, listed top row first.
     */
    private void loadTutorialBoard(boolean ownBoard, int boardIndex) {
        // Builds the resource name, for example /tutBoard3.txt for boardIndex 3.
        String fileName = new StringBuffer().append("/tutBoard").append(boardIndex).append(".txt").toString();
        String content;
        int index;
        try {
            // A missing or unreadable file is logged and leaves the board untouched.
            content = Mid.readResource(fileName);
            index = 0;
        } catch (Throwable ex) {
            LogMidlet.log(new StringBuffer().append("loadTutorialBoard() reading in file: ")
                    .append(fileName).append(" ,  ").append(ex).toString());
            return;
        }
        for (; index < 144; index++) {
            (ownBoard ? this : current).boardCells[index] = 0;
        }
        int valueCount = 0;
        StringBuffer buffer = new StringBuffer();
        for (int pos = 0; pos <= content.length(); pos++) {
            char ch = pos == content.length() ? '\n' : content.charAt(pos);
            // Characters above the space character are collected into the current token, and a
            // space or newline ends a non-empty token. The extra pass at pos == length acts as a
            // final newline, so the last token is also stored.
            if (ch != ' ' && ch != '\n' || buffer.length() <= 0) {
                if (ch > ' ') {
                    buffer.append(ch);
                }
            } else {
                String token = buffer.toString();
                buffer.delete(0, buffer.length());
                // A token that is not a number throws NumberFormatException out of this method.
                int value = Integer.parseInt(token);
                // Values fill six per row from row 23 downward: value 0 goes to cell 138, value 5
                // to 143 and value 6 to 132.
                int cellIndex = valueCount % 6 + (23 - valueCount / 6) * 6;
                (ownBoard ? rivalBoard : current).boardCells[cellIndex] = (byte) value;
                valueCount++;
            }
        }
        Game target;
        if (ownBoard) {
            fallCounter = 0;
            target = this;
        } else {
            current.fallCounter = 0;
            target = current;
        }
        // The target board is asked to run gravity, since the loaded cells may float over gaps.
        target.boardDirty = true;
        needsRedraw = true;
    }

    /**
     * Draws one cell from the cumulative bands: rain (6), bomb (7), a colour with bit 0x20
     * (33-37), moonwalk (9), otherwise a plain colour 1-5. With plainColor the roll is forced to
     * moonwalkThreshold, which fails every test and lands in the plain-colour branch.
     */
    private byte pickCellValue(boolean plainColor) {
        int roll = randomInt(100);
        if (plainColor) {
            roll = moonwalkThreshold;
        }
        byte block;
        if (roll < rainThreshold) {
            block = 6;
        } else if (roll < bombThreshold) {
            block = 7;
        } else if (roll < specialThreshold) {
            block = (byte) (32 + 1 + randomInt(5));
        } else if (roll < moonwalkThreshold) {
            block = 9;
        } else {
            block = (byte) (1 + randomInt(5));
        }
        return block;
    }

    /**
     * Draws from this board's own Random, so the values follow the seed that reset or a state
     * packet set.
     */
    private int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Waits on the shared lock instead of Thread.sleep, so receiveConfirmResult and readTimeSync
     * can end the wait early with notify.
     */
    private static void sleep(int millis) {
        try {
            synchronized (lock) {
                lock.wait(millis);
            }
        } catch (InterruptedException ex) {
            LogMidlet.log(new StringBuffer().append("Game.sleep").append(ex).toString());
            ex.printStackTrace();
        }
    }

    /**
     * Clears the timers and statistics of a game. pauseTotalMs becomes the start time of play, so
     * elapsed time is later read as now minus pauseTotalMs.
     */
    private void resetGameState() {
        boardSeed = 0;
        bannerShown = false;
        pauseTotalMs = System.currentTimeMillis();
        minutesElapsed = 0;
        secondsElapsed = 0;
        paused = false;
        elapsedTime = 0L;
        bestCombo = 0;
        bestChain = 0;
        linesSent = 0;
        frameDebugCount = 0;
        turnTimestamp = 0L;
        clearInitialized();
        frameSkips = 0;
        frameDelta = 0;
        frameLag = 0;
        fpsWindowStart = System.currentTimeMillis();
        frameSkips2 = 0;
        frameTicks = 0;
        timeAdjustMs = 0;
        comboBonus = 0;
        warningLevel = 0;
        // Set true here. finishRound reads confirmed as the win flag of the round.
        confirmed = true;
        drawPending = true;
        clearFlag = true;
        needsRedraw = true;
    }

    /**
     * Runs when the board is idle. It resets the combo counter, drops chain markers when a flash
     * is pending, and drains comboList from the last element (the oldest record), applying each
     * record's score and, for the active board, its attacks.
     */
    private void processFallingPieces() {
        if (boardState != 1) {
            boardState = 1;
        }
        if (clearFlashPending) {
            clearFlashPending = false;
            for (int index = 0; index < bufferD.length; index++) {
                bufferD[index] = 0;
            }
        }
        while (comboList.size() > 0) {
            ComboRecord record = getCombo(-1);
            if (!record.isDone()) {
                record.apply();
                int score = record.getScore();
                rowCounts[0] += score;
                // keep the best values of the local player for the results
                if (active && score > bestCombo) {
                    bestCombo = score;
                }
                if (active && record.getChain() > bestChain) {
                    bestChain = record.getChain();
                }
                // A record worth more than 49 points sends a garbage block of score / 10 cells to
                // the inactive board, so 120 points send a 12-cell block.
                if (active && record.getScore() / 10 > 4) {
                    current.tryMoveAt(record.getScore() / 10, true);
                }
                // Bonus records also rain pieces onto the inactive board through addGarbage.
                if (record.isBonus() && active) {
                    current.addGarbage(record.getScore());
                }
            }
            // A record is removed whether it was applied here or was already done.
            comboList.removeElementAt(comboList.size() - 1);
        }
    }

    /**
     * Moves the cursor of current one step toward its target, along a randomly chosen axis.
     */
    private static void movePieceTowardTarget() {
        int distX = 0;
        // Java's remainder can be -1, 0 or 1 here. Only 0 picks the horizontal axis, so the
        // vertical axis is tried in the other cases.
        int axis = random2.nextInt() % 2;
        int cellIndex = current.cursorX + current.cursorY * 6;
        if (axis == 0) {
            if ((distX = current.cursorX - current.targetCursorX) > 0) {
                current.cursorX--;
                // Both cells under the old cursor position are marked for redraw.
                current.bufferA[cellIndex] = 1;
                current.bufferA[cellIndex + 1] = 1;
            } else if (distX < 0) {
                current.cursorX++;
                current.bufferA[cellIndex] = 1;
                current.bufferA[cellIndex + 1] = 1;
            }
            if ((distX == 1 || distX == -1) && current.cursorY == current.targetCursorY) {
                cursorMoving = false;
                return;
            }
        }
        // The vertical axis runs when it was chosen, or when the horizontal axis was chosen but
        // was already aligned.
        if (axis != 0 || distX == 0) {
            int distY;
            if ((distY = current.cursorY - current.targetCursorY) > 0) {
                current.cursorY--;
                current.bufferA[cellIndex] = 1;
                current.bufferA[cellIndex + 1] = 1;
            } else if (distY < 0) {
                current.cursorY++;
                current.bufferA[cellIndex] = 1;
                current.bufferA[cellIndex + 1] = 1;
            } else if (current.cursorX == current.targetCursorX) {
                cursorMoving = false;
                return;
            }
            if ((distY == 1 || distY == -1) && current.cursorX == current.targetCursorX) {
                cursorMoving = false;
                return;
            }
        }
        if (current.cursorX == current.targetCursorX && current.cursorY == current.targetCursorY) {
            cursorMoving = false;
        }
    }

    /**
     * Input is allowed only when baseLimit is above 4 and cursorSpacing is below 6 or odd; cursorSpacing 7
     * allows input and 8 does not.
     */
    private boolean isReadyForInput() {
        // updateDropTimer calls this after counting a rise step, so steps 1 to 5 and every later
        // odd step shorten the rise period.
        return baseLimit > 4 && (cursorSpacing < 6 || cursorSpacing % 2 == 1);
    }

    /** Reset timers and local vars for practice mode */
    private void resetPracticeMode() {
        autoStart = false;
        localPaused = false;
        bonusEnabled = false;
        restartPending = false;
        animationTime = 0L;
        gameFinished = false;
        drawPending = true;
        clearFlag = true;
        inGame = true;
        opponentReady = false;
        bonusAvailable = true;
        matchActive = false;
        currentMode = null;
        budgetSaved = 0;
        levelValue = -1;
        lostFlag = false;
        quitFlag = false;
        clearFlags();
        // The opponent label reads practice until resetForNewGame copies the real name.
        opponentName = "practice";
        clearInitialized();
    }

    int boardHeight;
    static int boardBottom;
    public static int globalTicks;

    /**
     * Rematch state and the round timer are always reset. The screen change, session clear and
     * dialog are skipped when gameState is 4.
     */
    private void onOpponentLeft(boolean quit) {
        resetRound(false);
        bonusEnabled = true;
        opponentReady = false;
        if (finished) {
            finished = false;
        }
        hostRank = 0;
        gameResult = -1;
        connectionStatus = 0;
        if (gameState != 4) {
            matchActive = false;
            resetGame();
            MenuDialog.resetState();
            Game game;
            int flag;
            int screen;
            // Both branches send flag 0. The second value is 2 when a round has been played and
            // round 0 was won, and 0 otherwise.
            if (phase > 0 && columnSlots[0] > 0) {
                game = this;
                flag = 0;
                screen = 2;
            } else {
                game = this;
                flag = 0;
                screen = 0;
            }
            game.sendResult(flag, screen);
            resetRoundState();
            isHost = false;
            hostPort = 0;
            // Rejoins as a non-host on port 0.
            sendJoinRequest(false, 0);
            // With pendingReset set, the next OK in the dialog or the next room info message
            // restarts the practice game.
            pendingReset = true;
            String title;
            String message;
            if (!quit) {
                title = "LOST RECEPTION";
                message = "Your opponent lost reception";
            } else {
                title = "OPPONENT QUIT";
                message = "Your opponent quit the game";
            }
            MenuDialog.show(title, message, 1);
        }
        currentMode = null;
        joinCode = -1;
        lastCellY = 0;
        clock.expired = false;
        clock.endTime = 0L;
        roundDeadline = 0L;
    }

    /**
     * Used by the board-clear power-up. It empties rows 1 to boardColumns-1 and then, going up,
     * every row that still holds a garbage piece. Row 0 is left alone.
     */
    private void resetBoardTop() {
        int row = 0;
        for (int i = 6; i < boardCells2; i++) {
            boardCells[i] = 0;
        }
        // clear rows from the top down as long as they still hold garbage blocks
        while (true) {
            int hasBlock = 0;
            int start;
            // Stops at the first row without garbage or at the end of the array.
            if ((start = boardCells2 + row * 6) < 144) {
                for (int cell = start; cell < start + 6; cell++) {
                    if (boardCells[cell] >= 10 && boardCells[cell] <= 21) {
                        hasBlock = 1;
                    }
                }
            }
            if (hasBlock == 0) {
                break;
            }
            for (int cell = start; cell < start + 6; cell++) {
                boardCells[cell] = 0;
            }
            row++;
        }
        needsRedraw = true;
        boardDirty = true;
        cursorX = 2;
        // The cursor returns to column 2, row boardColumns / 2 - 1 (row 5 for 12 rows).
        cursorY = (boardColumns >> 1) - 1;
    }

    /**
     * Raises the stack one pixel. Cells that are already falling get one more pixel of offset, so
     * their on-screen position does not jump with the stack.
     */
    private void raiseBoard() {
        needsRedraw = true;
        fallCounter++;
        for (int i = 0; i < cellOffsetY.length; i++) {
            if (0 != cellOffsetY[i]) {
                cellOffsetY[i]++;
            }
        }
        Assets.onRise();
    }

    /**
     * A cell can take a sliding neighbour only when it is empty and nothing else is moving into
     * it: the right neighbour sliding left, the left neighbour sliding right, or the cell above
     * falling.
     */
    private boolean isCellFree(int cell) {
        int column = cell % 6;
        if (0 != boardCells[cell]) {
            return false;
        }
        if (column < 5 && cellOffsetX[cell + 1] < 0) {
            return false;
        }
        if (column > 0 && cellOffsetX[cell - 1] > 0) {
            return false;
        }
        if (cell < cellOffsetY.length - 6 && cellOffsetY[cell + 6] > 0) {
            return false;
        }
        return true;
    }

    /**
     * Builds the end-of-round text and either refreshes the open dialog (refreshOnly) or opens it.
     * It returns early while another dialog or an overlay is up, so the result appears on a later
     * pass.
     */
    private void showRoundResult(boolean refreshOnly) {
        if (MenuDialog.visible && !refreshOnly) {
            return;
        }
        if (Assets.isActive()) {
            return;
        }
        needsRedraw = true;
        StringBuffer buffer = new StringBuffer();
        // No win or lose line is shown while bonusEnabled is set; confirmed holds the outcome of
        // the round.
        if (!bonusEnabled) {
            if (confirmed) {
                buffer.append("YOU WON! \n");
            } else {
                buffer.append("YOU LOST! \n");
            }
        }
        buffer.append("You scored: ");
        buffer.append(rowCounts[0]);
        buffer.append(" points \n\n");
        if (bonusEnabled) {
            buffer.append("Press ");
            buffer.append(fireKeyName);
            buffer.append(" to play again ");
        } else if (gameOver) {
            buffer.append("Press ");
            buffer.append(fireKeyName);
            buffer.append(" to continue");
        } else {
            buffer.append("Press ");
            buffer.append(fireKeyName);
            buffer.append(" to continue");
            long seconds;
            // Whole seconds until clock.endTime, clamped at zero. For example, 12500 ms left reads
            // 12.
            if ((seconds = (clock.endTime - System.currentTimeMillis()) / 1000L) < 0L) {
                seconds = 0L;
            }
            buffer.append(" \n ");
            if (seconds != 0L) {
                buffer.append(seconds);
                buffer.append(" seconds until next round");
            } else {
                buffer.append(" \n ");
            }
        }
        if (refreshOnly) {
            if (MenuDialog.visible) {
                MenuDialog.setMessage(buffer.toString());
            }
            return;
        }
        // The game-over dialog opens once (gameOverShown). The round dialog also opens once, and
        // paused stops it from reopening.
        if (!gameOverShown && gameOver) {
            if (cancelVisible) {
                resetGame();
            }
            MenuDialog.show("GAME OVER", buffer.toString(), 1);
            gameOverShown = true;
            menuDirty = true;
        } else if (!paused) {
            MenuDialog.show("ROUND COMPLETE", buffer.toString(), 1);
            gameOverShown = false;
            paused = true;
        }
        // The win or lose sound plays only when bonusEnabled is off.
        if (!bonusEnabled) {
            if (confirmed) {
                Mid.playWinSound();
                return;
            }
            Mid.playLoseSound();
        }
    }

    /**
     * Clears the screen, draws the background and the centred title, and returns the y just below
     * the title for the caller's text.
     */
    private static int drawHeader() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(imageA, 0, 0, 20);
        if (null == Assets.titleImage) {
            Assets.titleImage = Mid.loadImage("/rubiks_title.png");
        }
        graphics.drawImage(Assets.titleImage, screenWidth >> 1, 3, 17);
        return 3 + Assets.titleImage.getHeight();
    }

    /**
     * Draws the end-of-match screen: the winner, an optional rematch notice, and two choices whose
     * highlight follows lastAction.
     */
    private void drawGameOver() {
        if (!gameOverDrawn) {
            gameOverDrawn = true;
        }
        // Removes any translation so that drawing uses screen coordinates.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        int top = drawHeader();
        Assets.drawCenteredText(graphics, "GAME OVER", top);
        if (lastRoundWon) {
            Assets.spawnFirework(Assets.random(screenWidth), Assets.random(screenHeight), 0L, Assets.random(6));
        }
        Object target = null;
        String winnerText = new StringBuffer().append("Winner: ").append(lastRoundWon ? playerName : opponentName).toString();
        int y = top + Assets.titleFont.getHeight() + 10;
        Mid.smallFont.drawString(graphics, winnerText, (screenWidth >> 1) - Mid.smallFont.stringWidth(winnerText) / 2, y, 4);
        int lineY;
        int textY = (lineY = y + Mid.smallFont.charHeight) + Mid.smallFont.charHeight;
        // Guests get no cash line. For other players the following text moves down by the number
        // of wrapped lines plus one.
        if (!playerName.equals(LoungeScreen.guestName)) {
            int lines = Mid.smallFont.drawStringAligned(graphics, "You Dojo cash has been updated", screenWidth >> 1, textY,
                    MenuDialog.cursor, 1);
            textY += Mid.smallFont.charHeight * (lines + 1);
        }
        // gameResult 1 comes from a 0x3f message or from readTimeSync, and the rematch line blinks
        // with the dialog cursor.
        if (gameResult == 1) {
            MenuDialog.updateBlink();
            if (MenuDialog.blinkOn) {
                String request = new StringBuffer().append(opponentName)
                        .append(lastRoundWon ? " demands a rematch!" : " requests a rematch.").toString();
                Mid.smallFont.drawStringAligned(graphics, request, screenWidth >> 1, textY, MenuDialog.cursor, 1);
            }
        }
        int menuY = screenHeight - Mid.smallFont.charHeight * 4;
        // The rematch entry appears only while currentMode holds the opponent's name.
        if (currentMode != null) {
            String rematchText = new StringBuffer().append("REMATCH vs ").append(opponentName).toString();
            (lastAction == 0 ? Mid.selectedFont : Mid.smallFont).drawStringCentered(graphics, rematchText,
                    screenWidth >> 1, menuY);
        }
        int backY = menuY + Mid.smallFont.charHeight;
        (lastAction == 1 ? Mid.selectedFont : Mid.smallFont).drawStringCentered(graphics, "BACK TO MAIN MENU",
                screenWidth >> 1, backY);
    }

    /**
     * Draws one menu row. The selected row gets the blinking hand and the selected font, others
     * get the tab image. Returns the y of the next row, the hand height plus 2 lower.
     */
    private static int drawMenuItem(Graphics graphics, String text, int x, int y, boolean selected) {
        int unused = 0;
        int halfArrow = MenuDialog.handImage.getHeight() >> 1;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        MenuDialog.updateBlink();
        if (selected) {
            if (MenuDialog.blinkOn) {
                int arrowX = x - 5 - MenuDialog.handImage.getWidth();
                graphics.drawImage(MenuDialog.handImage, arrowX, y + halfArrow, 6);
            }
            Mid.selectedFont.drawString(graphics, text, x, y + halfArrow - Mid.selectedFont.charHeight / 2, 4);
        } else {
            if (MenuDialog.tabImage != null) {
                int arrowX = x - 5 - MenuDialog.tabImage.getWidth();
                graphics.drawImage(MenuDialog.tabImage, arrowX, y + halfArrow, 6);
            }
            Mid.smallFont.drawString(graphics, text, x, y + halfArrow - Mid.selectedFont.charHeight / 2, 4);
        }
        return y + MenuDialog.handImage.getHeight() + 2;
    }

    /**
     * Scans for three equal cells in a line and marks every cell of each run with clear timer 1.
     * It also breaks touching garbage, adds score for fresh cells, records chains and score
     * popups, and clears every cell of a colour whose flagged cell took part.
     */
    private void findMatches() {
        globalTicks++;
        int matches = 0;
        int clearedCells = 0;
        GarbageRow group = null;
        // direction 0 scans vertical lines, direction 1 horizontal ones
        for (int direction = 0; direction < 2; direction++) {
            int innerStart;
            int innerEnd;
            int outerStart;
            int outerEnd;
            int stepValue;
            // Vertical scan: all 6 columns, centre rows 2 to boardColumns+2, neighbours 6 apart.
            // Horizontal scan: rows 1 to boardColumns+3, centre columns 1 to 4, neighbours 1
            // apart. These ranges keep both neighbours inside the array and the row.
            if (direction == 0) {
                innerStart = 2;
                innerEnd = boardColumns + 3;
                outerStart = 0;
                outerEnd = 6;
                stepValue = 6;
            } else {
                innerStart = 1;
                innerEnd = 5;
                outerStart = 1;
                outerEnd = boardColumns + 4;
                stepValue = 1;
            }
            int step = stepValue;
            for (int outer = outerStart; outer < outerEnd; outer++) {
                for (int inner = innerStart; inner < innerEnd; inner++) {
                    int hasMarker = 0;
                    int cellCount = 0;
                    int column;
                    int row;
                    if (direction == 0) {
                        column = outer;
                        row = inner;
                    } else {
                        column = inner;
                        row = outer;
                    }
                    int cell;
                    int center = cell = column + row * 6;
                    // A centre qualifies when it is a non-empty, non-garbage cell equal to both
                    // neighbours with bit 0x20 ignored, and none of the three cells is clearing
                    // past timer 1 or sliding.
                    if (0 != boardCells[cell] && (boardCells[cell] < 10 || boardCells[cell] > 21)
                            && (boardCells[cell - step] & ~0x20) == (boardCells[cell] & ~0x20)
                            && (boardCells[cell] & ~0x20) == (boardCells[cell + step] & ~0x20) && bufferE[cell - step] <= 1
                            && bufferE[cell] <= 1 && bufferE[cell + step] <= 1
                            && cellOffsetX[cell - step] == 0 && cellOffsetX[cell] == 0
                            && cellOffsetX[cell + step] == 0) {
                        // Every match restarts the 90-tick hold on gravity and the top-row checks.
                        countdown = 90;
                        matches++;
                        int start = cell - step;
                        int current = cell;
                        int end;
                        // Extends the run while the next cell matches, stays in the line, and is
                        // not clearing or sliding. end ends as the last matching cell.
                        while (true) {
                            end = current + step;
                            if (!hasNextInLine(direction, end) || (boardCells[end + step] & ~0x20) != (boardCells[end] & ~0x20)
                                    || bufferE[end + step] > 1 || cellOffsetX[end + step] != 0) {
                                break;
                            }
                            current = end;
                        }
                        // Moves the inner scan index to just past the run, so the same run is not
                        // counted again from its middle.
                        inner = nextScanIndex(direction, end);
                        breakBlocksAround(start, end, direction);
                        // A matched moonwalk cell (9) starts the speed change.
                        if (boardCells[cell] == 9) {
                            startSpeedUp();
                        }
                        int chained = 0;
                        int next = start;
                        while (true) {
                            int index = next;
                            if (next > end) {
                                break;
                            }
                            bufferE[index] = 1;
                            cellCount++;
                            if ((boardCells[index] & 0x20) != 0) {
                                clearedColors[boardCells[index] & ~0x20] = 1;
                            }
                            // Cells with a boardCellsBackup entry are left out of the fresh count.
                            // A chain marker anywhere in the run makes the run a chain.
                            if (boardCellsBackup[index] != 0) {
                                chained++;
                            } else if (bufferD[index] == 1) {
                                hasMarker = 1;
                            }
                            next = index + step;
                        }
                        // Score adds speedLevel * 10 per fresh cell, so three fresh cells at speed
                        // 1 add 30.
                        int fresh = cellCount - chained;
                        linesSent += fresh;
                        clearedCells += fresh;
                        // A chain adds a CellCounter at the run's start and raises the combo
                        // counter, which is stored in the counter and the popup.
                        if (hasMarker != 0) {
                            attackList.addElement(new CellCounter(boardSeed, start));
                            getAttack(-1).setCount(++boardState);
                        }
                        if (group == null) {
                            group = new GarbageRow(boardSeed);
                        }
                        group.addScore(speedLevel * 10 * fresh);
                        group.addRange(start, end);
                        if (boardCells[center] == 6) {
                            group.markSpecial();
                        }
                    }
                }
            }
        }
        if (matches != 0) {
            int[] counts;
            int index;
            // A scan that cleared n cells counts in rowCounts[n]. Scans of 10 or more cells share
            // the last slot.
            if (clearedCells >= this.rowCounts.length) {
                counts = this.rowCounts;
                index = this.rowCounts.length - 1;
            } else {
                counts = this.rowCounts;
                index = clearedCells;
            }
            counts[index]++;
            // New records go to index 0, and processFallingPieces consumes from the end.
            garbageRows.insertElementAt(group, 0);
            ComboRecord popup;
            // A frame's score merges into the newest popup record when one exists.
            if ((popup = getCombo(0)) == null) {
                popup = new ComboRecord(boardSeed);
                comboList.insertElementAt(popup, 0);
            }
            popup.addScore(group.getScore());
            popup.setCombo(boardState);
            popup.setFrame(boardSeed);
            if (group.isSpecial()) {
                popup.markSpecial();
            }
            int anyColor = 0;
            for (int i = 0; i < clearedColors.length; i++) {
                if (clearedColors[i] != 0) {
                    anyColor = 1;
                }
            }
            if (anyColor != 0) {
                int limit = boardCells2;
                // The colour sweep covers rows 1 to boardColumns-1, plus one more row while the
                // stack has not risen into row 0.
                if (fallCounter == 0) {
                    limit += 6;
                }
                // clearing a flagged piece also clears every piece of its color
                for (int i = 6; i < limit; i++) {
                    if (boardCells[i] != 0 && (boardCells[i] & ~0x20) < 6 && clearedColors[boardCells[i] & ~0x20] != 0
                            && bufferE[i] == 0) {
                        bufferE[i] = 1;
                    }
                }
            }
            for (int i = 0; i < clearedColors.length; i++) {
                clearedColors[i] = 0;
            }
            // Cleared up to boardCells2 + 6, which stays within its length of 6 * (boardColumns +
            // 5).
            for (int i = 0; i < boardCells2 + 6; i++) {
                boardCellsBackup[i] = 0;
            }
        }
    }

    /**
     * True while cell + step is still a valid neighbour. Vertically the last row checked is
     * boardColumns-1, or boardColumns when fallCounter is 0; horizontally it is column 5.
     */
    private boolean hasNextInLine(int direction, int cell) {
        if (direction == 0) {
            int lastRow = boardColumns - 1;
            if (fallCounter == 0) {
                lastRow++;
            }
            if (cell / 6 < lastRow) {
                return true;
            }
            return false;
        }
        if ((cell + 1) % 6 != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the inner scan index to resume from after a run ending at cell: the row after it for
     * vertical scans, and the next column (or 5) for horizontal scans.
     */
    private static int nextScanIndex(int direction, int cell) {
        if (direction == 0) {
            return (cell + 6) / 6;
        }
        if ((cell + 1) % 6 != 0) {
            return (cell + 1) % 6;
        }
        return 5;
    }

    /**
     * Sets stepDelay to 2. For the next 30 seconds advanceFrame also steps clear timers only on
     * every sixth tick, and then calls stopSpeedUp.
     */
    private void startSpeedUp() {
        idleSince = System.currentTimeMillis();
        stepDelay = 2;
    }

    private void stopSpeedUp() {
        idleSince = 0L;
        stepDelay = 10;
    }

    /**
     * Turns an amount into random pieces and queues them in rows of six. Below 100 gives 5 pieces,
     * below 500 gives 5 + amount / 100, below 8000 gives 12 + amount / 1000, otherwise 20 + amount
     * / 1000. So 350 gives 8 and 2500 gives 14.
     */
    private void addGarbage(int amount) {
        // The shield (effect 2) blocks pieces: ownEffect guards the active board and
        // leftPowerupTimer guards the inactive one.
        if (active && ownEffect == 2 || !active && leftPowerupTimer == 2) {
            return;
        }
        int pieces;
        if (amount < 100) {
            pieces = 5;
        } else {
            int base;
            int value;
            int divisor;
            if (amount < 500) {
                base = 5;
                value = amount;
                divisor = 100;
            } else {
                base = amount < 8000 ? 12 : 20;
                value = amount;
                divisor = 1000;
            }
            pieces = base + value / divisor;
        }
        int remaining = pieces;
        // When the inactive copy receives pieces in a match, the count is also sent to the
        // opponent as 0x3d.
        if (!active && !gameOver && !bonusEnabled) {
            attackCount = remaining;
            sendRain();
        }
        byte[] row = new byte[6];
        // Pieces go into random empty columns of a row. When a drawn column is already used, the
        // row is queued and that column starts the next row, so each queued row holds between 1
        // and 6 pieces.
        while (remaining != 0) {
            int blockedColumn = -1;
            while (blockedColumn == -1 && remaining != 0) {
                int column = randomInt(6);
                if (row[column] == 0) {
                    row[column] = pickCellValue(false);
                    remaining--;
                    continue;
                }
                blockedColumn = column;
            }
            lockedPieces.insertElementAt(row, 0);
            if (remaining != 0) {
                (row = new byte[6])[blockedColumn] = pickCellValue(false);
                remaining--;
            }
        }
        pushPendingRows();
    }

    /**
     * Copies queued rows into the empty top rows, the first to row 23 and the next to row 22, up
     * to the number of free rows. Returns how many rows were placed and asks for gravity when any
     * were placed.
     */
    private int pushPendingRows() {
        int size = lockedPieces.size();
        int free = freeRows();
        int pushed;
        for (pushed = 0; pushed < free && pushed < size; pushed++) {
            System.arraycopy(lockedPieces.elementAt(0), 0, boardCells, 144 - (pushed + 1) * 6, 6);
            lockedPieces.removeElementAt(0);
        }
        if (pushed > 0) {
            boardDirty = true;
        }
        return pushed;
    }

    /**
     * Both branches call collectBlocks on this board; only the vertical flag differs.
     */
    private void breakBlocksAround(int start, int end, int direction) {
        Game game;
        int first;
        int last;
        boolean vertical;
        if (direction == 0) {
            game = this;
            first = start;
            last = end;
            vertical = true;
        } else {
            game = this;
            first = start;
            last = end;
            vertical = false;
        }
        game.collectBlocks(first, last, vertical);
    }

    /**
     * Gathers the garbage cells touching the run from start to end that are not already clearing,
     * and hands them to breakBlocks. A vertical run checks the cell below start, the cell above
     * end and the side neighbours, skipping a side outside the board. A horizontal run checks both
     * ends and the cells below and above.
     */
    private void collectBlocks(int start, int end, boolean vertical) {
        Vector vector = new Vector();
        if (vertical) {
            // start >= 6 keeps the cell above inside the board.
            if (start >= 6 && boardCells[start - 6] >= 10 && boardCells[start - 6] <= 21 && bufferE[start - 6] != 1) {
                vector.addElement(new Integer(start - 6));
            }
            if (boardCells[end + 6] >= 10 && boardCells[end + 6] <= 21 && bufferE[end + 6] != 1) {
                vector.addElement(new Integer(end + 6));
            }
            int cell = start;
            int leftEdge = 0;
            int rightEdge = 0;
            if (start % 6 == 0) {
                leftEdge = 1;
            } else if (start % 6 == 5) {
                rightEdge = 1;
            }
            if (leftEdge != 0) {
                for (; cell <= end; cell += 6) {
                    int neighbor = cell + 1;
                    if (boardCells[neighbor] >= 10 && boardCells[neighbor] <= 21 && bufferE[neighbor] != 1) {
                        vector.addElement(new Integer(neighbor));
                    }
                }
            } else if (rightEdge != 0) {
                for (; cell <= end; cell += 6) {
                    int neighbor = cell - 1;
                    if (boardCells[neighbor] >= 10 && boardCells[neighbor] <= 21 && bufferE[neighbor] != 1) {
                        vector.addElement(new Integer(neighbor));
                    }
                }
            } else {
                for (; cell <= end; cell += 6) {
                    for (int neighbor = cell - 1; neighbor <= cell + 1; neighbor += 2) {
                        if (boardCells[neighbor] >= 10 && boardCells[neighbor] <= 21 && bufferE[neighbor] != 1) {
                            vector.addElement(new Integer(neighbor));
                        }
                    }
                }
            }
        } else {
            if (start % 6 > 0 && boardCells[start - 1] >= 10 && boardCells[start - 1] <= 21 && bufferE[start - 1] != 1) {
                vector.addElement(new Integer(start - 1));
            }
            if (end % 6 < 5 && boardCells[end + 1] >= 10 && boardCells[end + 1] <= 21 && bufferE[end + 1] != 1) {
                vector.addElement(new Integer(end + 1));
            }
            int cell = start;
            int topEdge = 0;
            // A run in row 0 has nothing below it, so only the cells above are checked.
            if (start < 6) {
                topEdge = 1;
            }
            if (topEdge != 0) {
                for (; cell <= end; cell++) {
                    int neighbor = cell + 6;
                    if (boardCells[neighbor] >= 10 && boardCells[neighbor] <= 21 && bufferE[neighbor] != 1) {
                        vector.addElement(new Integer(neighbor));
                    }
                }
            } else {
                for (; cell <= end; cell++) {
                    for (int neighbor = cell - 6; neighbor <= cell + 6; neighbor += 12) {
                        if (boardCells[neighbor] >= 10 && boardCells[neighbor] <= 21 && bufferE[neighbor] != 1) {
                            vector.addElement(new Integer(neighbor));
                        }
                    }
                }
            }
        }
        breakBlocks(vector);
    }

    /**
     * For each touched garbage cell, walks to the left-edge and right-edge pieces of that row,
     * marks the span as clearing and collects garbage touching it. Because the span is marked
     * before collectBlocks runs, it is never collected twice, and the recursion ends.
     */
    private void breakBlocks(Vector vector) {
        for (int i = 0; i < vector.size(); i++) {
            int first;
            int last = first = (Integer) vector.elementAt(i);
            // walk to the block's left and right end pieces
            for (; boardCells[first] != 19 && boardCells[first] != 16 && boardCells[first] != 10 && boardCells[first] != 13; first--) {}
            for (; boardCells[last] != 21 && boardCells[last] != 18 && boardCells[last] != 12 && boardCells[last] != 15; last++) {}
            for (int cell = first; cell <= last; cell++) {
                bufferE[cell] = 1;
            }
            collectBlocks(first, last, false);
        }
    }

    /**
     * Counts the empty rows from row 23 downward, stopping at the first row with a cell. With rows
     * 23 and 22 empty and row 21 filled it returns 2. When nothing is found down to row
     * boardColumns+2 it returns 22 - boardColumns (10 for 12 rows).
     */
    private int freeRows() {
        int row = 23;
        int rowStart = 138;
        for (; row >= boardColumns + 2; row--) {
            for (int column = 0; column < 6; column++) {
                if (boardCells[rowStart + column] != 0) {
                    return 23 - row;
                }
            }
            rowStart -= 6;
        }
        return 23 - row;
    }

    /**
     * Drops a garbage block of the given cell count with no origin column and returns whether it
     * was placed.
     */
    private boolean tryMoveAt(int cell, boolean flag) {
        return dropGarbage(cell, null, flag);
    }


   // Stacks a block of garbage onto the top rows of the board, or queues it when it does not fit yet.
   private boolean dropGarbage(int size, Cell origin, boolean isNew) {
      if (this.active && ownEffect == 2 || !this.active && leftPowerupTimer == 2) {
         return false;
      }

      // Size -1 retries the queued blocks from the oldest one and stops at the first that still
      // does not fit.
      if (size == -1) {
         while (this.moveListA.size() > 0) {
            if (!this.dropGarbage(((Integer)this.moveListA.lastElement()).intValue(), (Cell)this.moveListB.lastElement(), false)) {
               return false;
            }
         }

         return true;
      }

      // Only new blocks count in lastPieceIndex. A new block on the inactive copy outside a
      // practice game is also sent to the opponent.
      if (isNew) {
         ++this.lastPieceIndex;
         if (!this.active && !inGame) {
            pendingGarbage = size;
            commandHandler = origin;
            this.sendGarbage();
         }
      }

      int rows;
      // Sizes below 27 make one row, and sizes below 12 lose one cell first, so 5 gives a 4-wide
      // piece and 7 or more fill the row. Larger sizes give 2 rows below 48, 3 below 75, 4 below
      // 108, 5 below 147, and 7 otherwise.
      if (size < 27) {
         if (size < 12) {
            --size;
         }

         rows = 1;
      } else {
         rows = size < 48 ? 2 : size < 75 ? 3 : size < 108 ? 4 : size < 147 ? 5 : 7;
      }

      // The block is written only when all its rows fit in the empty top rows. Otherwise a new
      // block is queued with its size restored.
      if (rows <= this.freeRows()) {
         int rowStart = this.boardCells.length - 6;
         int rowEnd = this.boardCells.length - 1;
         this.boardDirty = true;
         if (rows <= 1) {
            int last;
            int column;
            if (size >= 6) {
               last = rowEnd;
               column = 0;
            } else {
               if (origin != null) {
                  // A block is centred on the origin column and kept inside the row: column - size
                  // / 2, at most 6 - size and at least 0. For size 4 from column 5, the wanted
                  // column 3 is at the limit, so the block starts at column 2.
                  int wanted = origin.column - (size >> 1);
                  column = wanted >= 6 - size + 1 ? 6 - size : wanted < 0 ? 0 : wanted;
               } else {
                  // Without an origin, the start column cycles through pieceCount2 positions,
                  // which wraps to 0 every fourth block.
                  column = this.pieceCount2 % (6 - size + 1);
               }

               last = rowStart + column + size - 1;
            }

            this.boardCells[rowStart + column] = 19;

            for (int cell = rowStart + column + 1; cell < last; ++cell) {
               this.boardCells[cell] = 20;
            }

            this.boardCells[last] = 21;
            ++this.pieceCount2;
            if (this.pieceCount2 % 4 == 0) {
               this.pieceCount2 = 0;
            }
         } else {
            // Multi-row layout: row 23 gets 10, 11 and 12, each row below it gets 13, 14 and 15,
            // and the lowest row gets 16, 17 and 18, always six columns wide.
            this.boardCells[rowStart] = 10;

            for (int cell = rowStart + 1; cell < rowEnd; ++cell) {
               this.boardCells[cell] = 11;
            }

            this.boardCells[rowEnd] = 12;
            int first = rowStart - 6;
            int lastCell = first + 6 - 1;

            for (int row = 1; row < rows - 1; ++row) {
               this.boardCells[first] = 13;

               for (int cell = first + 1; cell < lastCell; ++cell) {
                  this.boardCells[cell] = 14;
               }

               this.boardCells[lastCell] = 15;
               first -= 6;
               lastCell -= 6;
            }

            this.boardCells[first] = 16;

            for (int cell = first + 1; cell < lastCell; ++cell) {
               this.boardCells[cell] = 17;
            }

            this.boardCells[lastCell] = 18;
         }

         // A queued block that now fits is removed from both queues.
         if (!isNew && this.moveListA.size() > 0) {
            this.moveListA.removeElementAt(this.moveListA.size() - 1);
            this.moveListB.removeElementAt(this.moveListB.size() - 1);
         }

         // Lets dropCell vibrate once when this block lands.
         this.pendingSound = true;
         return true;
      }

      // Adds back the cell removed above, so a retry computes the same layout.
      if (isNew) {
         if (size < 12) {
            ++size;
         }

         this.moveListA.insertElementAt(new Integer(size), 0);
         this.moveListB.insertElementAt(origin, 0);
      }

      return false;
   }

   /**
    * Returns null only for an empty list. Index -1 gives the last element, which is the oldest
    * record.
    */
   private ComboRecord getCombo(int index) {
      if (this.comboList.size() == 0) {
         return null;
      }

      if (index == -1) {
         return (ComboRecord)this.comboList.lastElement();
      }

      return (ComboRecord)this.comboList.elementAt(index);
   }

   private GarbageRow getGarbageRow(int index) {
      return (GarbageRow)this.garbageRows.elementAt(index);
   }

   private CellCounter getAttack(int index) {
      if (index == -1) {
         return (CellCounter)this.attackList.lastElement();
      }

      return (CellCounter)this.attackList.elementAt(index);
   }

   /**
    * One tick of this board: counters, the end timer and its fading colour, clear timers and their
    * effects, bombs, garbage turning into colours, finished clears, sideways slides, the height
    * band and the displayed score counters.
    */
   private void advanceFrame() {
      ++this.boardSeed;
      ++globalTicks;
      --this.countdown;
      if (this.countdown < 0) {
         this.countdown = 0;
      }

      // lastLevel counts down only after the match hold ends and while nothing is settling.
      if (this.countdown == 0 && this.linesCleared == 0 && !this.hasAnnouncement) {
         --this.lastLevel;
      }

      if (this.lastLevel <= 0) {
         this.lastLevel = 0;
      } else {
         // Scroll offset that drawBoardCells uses for the flashing mark. It wraps at (boardColumns
         // + 1) * cellSize2, which is 169 for 12 rows of 13 pixels.
         this.lastColumnHeight += 2;
         int scrollLimit = (boardColumns + 1) * cellSize2;
         if (this.lastColumnHeight >= scrollLimit) {
            this.lastColumnHeight = 0;
         }
      }

      // At most every 50 ticks the warning colour is recomputed: each channel is scaled by the
      // share of dropInterval that has passed, in steps of 50, and that amount is subtracted from
      // the level colour. With lastLevel 500 of 750 the factor is (250 / 50) / (750 / 50) = 5 /
      // 15.
      if (this.lastLevel > 0 && globalTicks > this.flashTick + 50) {
         int[] masks = new int[]{16711680, 65280, 255};
         int red = (levelColors[this.levelIndex] & masks[0]) >> 16;
         int green = (levelColors[this.levelIndex] & masks[1]) >> 8;
         int blue = levelColors[this.levelIndex] & masks[2];
         red = red * ((this.dropInterval - this.lastLevel) / 50) / (this.dropInterval / 50) << 16;
         green = green * ((this.dropInterval - this.lastLevel) / 50) / (this.dropInterval / 50) << 8;
         blue = blue * ((this.dropInterval - this.lastLevel) / 50) / (this.dropInterval / 50);
         int fade = red + green + blue;
         this.leftColor = levelColors[this.levelIndex] - fade;
         this.flashTick = globalTicks;
         drawPending = true;
         clearFlag = true;
      }

      --this.pendingMoves;
      if (this.pendingMoves < 0) {
         this.pendingMoves = 0;
      }

      int left = this.boardLeft;
      // Screen origin of this board's cells, used to place effects. The stack's rise shifts it up
      // by fallCounter.
      int top = this.activeIndex + this.blockSize - this.fallCounter;
      // While idle, the timers only advance on every sixth frame.
      boolean advance = true;
      // While the speed change runs, timers advance only on every sixth tick. After 30 seconds it
      // is stopped.
      if (this.idleSince != 0L) {
         if (System.currentTimeMillis() - this.idleSince < 30000L) {
            if (this.idleCounter < 5) {
               ++this.idleCounter;
               advance = false;
            } else {
               this.idleCounter = 0;
               ++this.idleBlinks;
               advance = true;
            }
         } else {
            this.idleBlinks = 0;
            this.idleCounter = 0;
            this.stopSpeedUp();
            advance = true;
         }
      }

      this.lockActive2 = false;
      boolean sliding = false;
      int topCell = 0;
      boolean exploded = false;

      for (int cell = 0; cell < 144; ++cell) {
         if (this.boardCells[cell] != 0) {
            topCell = cell;
         }

         if (this.bufferE[cell] > 0) {
            this.lockActive2 = true;
            // Timer value 127 jumps to 30, the stage at which effects are spawned.
            if (this.bufferE[cell] == 127) {
               this.bufferE[cell] = 30;
            } else if (this.bufferE[cell] == 30) {
               // At timer 30 each clearing cell spawns its effect once: a mark for rain, a sound
               // for flagged colours on the active board, and a coloured effect for other
               // non-garbage, non-bomb, non-moonwalk cells.
               int column = cell % 6;
               int row = boardColumns - 1 - cell / 6;
               if (this.boardCells[cell] == 6) {
                  Assets.showMark(column * cellSize2 + left, row * cellSize2 + top, 0L);
               } else if ((this.boardCells[cell] & 32) != 0) {
                  if (this.active) {
                     Mid.playSmartbombSound();
                  }
               } else if (this.boardCells[cell] != 9 && (this.boardCells[cell] < 10 || this.boardCells[cell] > 21) && this.boardCells[cell] != 7) {
                  Assets.showEffect(column * cellSize2 + left + (cellSize2 >> 1), row * cellSize2 + top + (cellSize2 >> 1), 0L, this.boardCells[cell]);
               }
            }

            if (advance) {
               ++this.bufferE[cell];
            }
         }

         if (this.bufferE[cell] >= 30) {
            // A bomb explodes as soon as its timer reaches 30.
            if (this.boardCells[cell] == 7) {
               int column = cell % 6;
               int row = boardColumns - 1 - cell / 6;
               exploded = true;
               Assets.showBurst(column * cellSize2 + left + (cellSize2 >> 1), row * cellSize2 + top + (cellSize2 >> 1), 0L);
               this.explodeCell(cell);
            } else if (this.boardCells[cell] >= 10 && this.boardCells[cell] <= 21) {
               if (this.pendingMoves == 0) {
                  this.bufferE[cell] = 0;
                  this.bufferA[cell] = 1;
                  this.boardCells[cell] = this.pickCellValue(false);
                  this.bufferD[cell] = 1;
                  this.clearFlashPending = true;
                  if (cell == this.lockedCell) {
                     this.lockedCell = -1;
                     this.lastLockCell = -1;
                  }

                  this.pendingMoves = 20;
                  this.countdown = 20;
                  this.boardDirty = true;
               }
            } else if (this.bufferE[cell] >= 60) {
               if (this.boardCells[cell] != 7) {
                  this.bufferE[cell] = 0;
                  this.boardCells[cell] = 0;
                  this.boardDirty = true;
                  this.settleColumn(cell);
                  this.bufferD[cell] = 0;
                  this.bufferA[cell] = 1;
               } else if (this.bufferE[cell] >= 1) {
                  this.explodeCell(cell);
               }
            }
         }

         if (cell < this.cellOffsetX.length) {
            if (this.cellOffsetX[cell] != 0) {
               sliding = true;
            }

            // Slides move gameState2 pixels per tick away from zero. Past cellSize2 - 1 the two
            // cells swap and the offset clears, so offset 1 becomes 6, 11 and then 16 with 5-pixel
            // steps and 13-pixel cells, and the swap happens on the third tick.
            if (this.cellOffsetX[cell] > 0) {
               this.bufferA[cell] = 1;
               this.cellOffsetX[cell] += gameState2;
            } else if (this.cellOffsetX[cell] < 0) {
               this.bufferA[cell] = 1;
               this.cellOffsetX[cell] -= gameState2;
            }

            if (this.cellOffsetX[cell] > cellSize2 - 1) {
               this.cellOffsetX[cell] = 0;
               this.bufferA[cell + 1] = 1;
               this.bufferA[cell] = 1;
               this.fillActive = true;
               this.cellOffsetX[cell + 1] = 0;
               // Swapping with an empty cell can leave a gap, so gravity is requested.
               byte swapped = this.boardCells[cell + 1];
               this.boardCells[cell + 1] = this.boardCells[cell];
               this.boardCells[cell] = swapped;
               if (swapped == 0) {
                  this.boardDirty = true;
               }
            } else if (this.cellOffsetX[cell] < 1 - cellSize2) {
               this.cellOffsetX[cell] = 0;
               this.bufferA[cell - 1] = 1;
               this.bufferA[cell] = 1;
               byte swapped = this.boardCells[cell - 1];
               this.boardCells[cell - 1] = this.boardCells[cell];
               this.boardCells[cell] = swapped;
               if (swapped == 0) {
                  this.boardDirty = true;
               }

               this.fillActive = true;
            }
         }
      }

      if (exploded && this.active) {
         Mid.playExplodeSound();
      }

      if (!sliding) {
         this.bannerVisible = false;
      }

      int previousLevel = this.levelIndex;
      // The band is the row of the highest non-empty cell, capped at the last colour; for example
      // cell 70 gives row 11.
      this.levelIndex = topCell / 6;
      if (this.levelIndex >= levelColors.length) {
         this.levelIndex = levelColors.length - 1;
      }

      this.displayLevel = topCell / 6;
      if (this.displayLevel > level2) {
         this.displayLevel = level2;
      }

      if (previousLevel != this.levelIndex) {
         drawPending = true;
         clearFlag = true;
      }

      int count = this.rowCounts.length;

      for (int index = 0; index < count; ++index) {
         // Every fourth tick each displayed counter moves half the gap plus one toward its real
         // value, never past it. A gap of 10 closes by 6, then 3, then 1.
         if (this.linesByLevel[index] < this.rowCounts[index] && this.boardSeed % 4 == 0) {
            int missing = this.rowCounts[index] - this.linesByLevel[index];
            int step = missing / 2 + 1;
            if (step > missing) {
               step = missing;
            }

            this.linesByLevel[index] += step;
         }
      }
   }

   /**
    * Clears the 3x3 area around a bomb, clipped at the board edges. A neighbour is affected only
    * if its timer is more than 1 below the bomb's. Neighbours other than value 10 are reset:
    * another bomb gets timer 30 so it explodes on a later pass, and the rest are emptied. Cells
    * above the blast get chain markers.
    */
   private void explodeCell(int cell) {
      int column = cell % 6;
      int row = cell / 6;
      int fromX = -1;
      int toX = 1;
      int fromY = -6;
      int toY = 6;
      // A bomb in row 1 leaves row 0 alone, and one in row boardColumns leaves the row above
      // alone.
      if (row == 1) {
         fromY = 0;
      }

      if (column == 0) {
         fromX = 0;
      }

      if (column == 5) {
         toX = 0;
      }

      if (row == boardColumns) {
         toY = 0;
      }

      for (int dx = fromX; dx <= toX; ++dx) {
         for (int dy = fromY; dy <= toY; dy += 6) {
            if (this.bufferE[cell] - this.bufferE[cell + dx + dy] > 1) {
               int neighbour = cell + dx + dy;
               if (this.boardCells[neighbour] < 10 || this.boardCells[neighbour] > 10) {
                  this.bufferE[neighbour] = 0;
                  if (this.boardCells[neighbour] == 7) {
                     this.bufferE[neighbour] = 30;
                  } else {
                     this.boardCells[neighbour] = 0;
                  }
               }

               if (dy == toY) {
                  this.settleColumn(neighbour);
               }

               this.bufferD[neighbour] = 0;
            }
         }
      }

      this.bufferE[cell] = 0;
      this.boardCells[cell] = 0;
      this.boardDirty = true;
      needsRedraw = true;
      this.bufferD[cell] = 0;
   }

   /**
    * Walks up from the given cell while the cells above are filled and gives each a chain marker,
    * so matches they make after falling count as chains.
    */
   private void settleColumn(int cell) {
      while(cell < 138 && this.boardCells[cell + 6] != 0) {
         this.clearFlashPending = true;
         this.hasChain = true;
         cell += 6;
         this.bufferD[cell] = 1;
      }

   }

   /**
    * A cell can be swapped only when it holds something and is not sliding, falling or clearing.
    */
   private boolean isStable(int cell) {
      return 0 != this.boardCells[cell] && 0 == this.cellOffsetX[cell] && 0 == this.cellOffsetY[cell] && 0 == this.bufferE[cell];
   }

   /**
    * Keys are ignored unless menuShown is set, and while finished or flagged. Codes 48 to 56 are
    * the keypad digits '0' to '8', checked beside the MIDP game actions UP 1, LEFT 2, RIGHT 5,
    * DOWN 6 and FIRE 8.
    */
   public final void handleKey(int keyCode) {
      if (this.menuShown && !this.finished && !this.flagged) {
         int gameAction = Mid.canvas.getGameAction(keyCode);
         // While the in-game menu is open, keys only move its cursor, pick an entry, or close it
         // with the right soft key (-7).
         if (cancelVisible) {
            if (keyCode == 53 || gameAction == 8) {
               this.handleMenuAction();
            } else if (keyCode == 50 || gameAction == 1) {
               this.cyclePrevCursor();
            } else if (keyCode == 56 || gameAction == 6) {
               this.cycleNextCursor();
            } else if (keyCode == -7) {
               resetGame();
            }
         } else if (MenuDialog.visible) {
            this.handleDialogKey(keyCode, gameAction);
         } else {
            // On the match-over screen, any key cancels a pending rematch request. Otherwise up
            // and down toggle between rematch and back, and fire sends a rematch request (0x3f) or
            // leaves.
            if (gameState == 4) {
               if (this.connectionStatus == 1 && this.gameResult == -1 && !suspended) {
                  this.connectionStatus = 0;
                  this.replayPending = true;
               } else if (this.connectionStatus == 0) {
                  if (keyCode == 50 || gameAction == 1) {
                     --this.lastAction;
                     if (this.lastAction < 0) {
                        this.lastAction = 1;
                     }
                  } else if (keyCode == 56 || gameAction == 6) {
                     ++this.lastAction;
                     if (this.lastAction > 1) {
                        this.lastAction = 0;
                     }
                  }

                  if (keyCode == 53 || gameAction == 8) {
                     if (this.lastAction == 0) {
                        animStart = 0L;
                        this.replayPending = false;
                        this.sendBytes(new byte[]{63}, true);
                        this.connectionStatus = 1;
                        return;
                     }

                     if (this.lastAction == 1) {
                        this.connectionStatus = 2;
                        this.sendQuit();
                     }
                  }

                  return;
               }

               return;
            }

            // On the between-rounds screen only the right soft key acts, and not after the game is
            // over.
            if (gameState == 3) {
               if (keyCode == -7 && !this.gameOver) {
                  if (exitRequested2) {
                     this.restartPending = true;
                  } else {
                     this.tryStart();
                  }
               }

               return;
            }

            // The right soft key starts a waiting match or opens the in-game menu.
            if (keyCode == -7) {
               if (bonusEnabled && phase == 0 && gameState == 1) {
                  return;
               }

               if (this.matchActive && !this.gameFinished) {
                  this.initiateStart2();
               } else {
                  if (isHost && phase == 0 && gameState == 1) {
                     return;
                  }

                  this.tryStart();
               }
            }

            if (!tutorialMode && (!isHost || phase != 0 || gameState != 1)) {
               switch(keyCode) {
               // The left soft key fires the held power-up during a match round when no own effect
               // runs and no shield blocks it.
               case -6:
                  if (bonusEnabled && phase == 0 && gameState == 1) {
                     return;
                  }

                  if (gameState == 2 && this.hostRank != 0 && ownEffect == 0 && leftPowerupTimer != 2) {
                     this.applyPowerUp(this.hostRank, true);
                  }
                  return;
               // Key '0' runs checkBoardCleared.
               case 48:
                  this.checkBoardCleared();
                  return;
               default:
                  // Moves only set flags, and applyPendingActions performs them on the run thread.
                  // DOWN sets needLeft, which moveCursorUp handles by lowering cursorY, one row
                  // lower on screen. needHold moves left and needRestart moves right.
                  if (gameAction == 8 || keyCode == 53) {
                     this.needDrop = true;
                  } else if (gameAction == 6 || keyCode == 56) {
                     this.needLeft = true;
                  } else if (gameAction == 1 || keyCode == 50) {
                     this.needRight = true;
                  } else if (gameAction == 2 || keyCode == 52) {
                     this.needHold = true;
                  } else if (gameAction == 5 || keyCode == 54) {
                     this.needRestart = true;
                  }

                  // Reversed controls swap the directions just pressed.
                  if (leftPowerupTimer == 1) {
                     boolean swapped = this.needHold;
                     this.needHold = this.needRestart;
                     this.needRestart = swapped;
                     swapped = this.needRight;
                     this.needRight = this.needLeft;
                     this.needLeft = swapped;
                  }
                  return;
               }
            }

         }
      }
   }

   /**
    * Routes keys while a dialog is open. Left and right choose yes or no on confirm dialogs. Fire
    * then acts on the pending question: ending the session, leaving the tutorial, restarting into
    * the tutorial, or quitting.
    */
   private void handleDialogKey(int keyCode, int gameAction) {
      if (MenuDialog.state == 1) {
         if (MenuDialog.lockInput) {
            MenuDialog.handleKey(keyCode, gameAction);
         } else {
            if (confirmQuit || MenuDialog.hasSelection || tutorialShown || confirmRestart) {
               if (keyCode == 52 || gameAction == 2) {
                  MenuDialog.yesSelected = true;
                  return;
               }

               if (keyCode == 54 || gameAction == 5) {
                  MenuDialog.yesSelected = false;
                  return;
               }
            }

            if (MenuDialog.hasSelection) {
               if (keyCode == 53 || gameAction == 8) {
                  if (MenuDialog.yesSelected) {
                     this.finishSession();
                     gameState = 0;
                     MenuDialog.hasSelection = false;
                  } else {
                     MenuDialog.hasSelection = false;
                     Assets.clearEffects();
                     MenuDialog.close();
                  }

               }
            } else if (keyCode == 53 || gameAction == 8) {
               // Fire on the round dialog of a practice game asks the run loop to restart play.
               if (gameState == 3 && inGame) {
                  restartRequested = true;
               }

               if (pendingReset) {
                  pendingReset = false;
                  if (!this.matchActive) {
                     this.quitPending = true;
                  }
               }

               // Connection game state 9 is the condition paint reports as out of coverage; fire
               // clears it.
               if (this.connection.getGameState() == 9) {
                  this.connection.resetGame();
                  Assets.clearEffects();
               }

               if (this.dialogState == 6) {
                  this.connection.selectHandshakeOption(0);
                  this.dialogState = this.connection.getConnectState();
               }

               if (tutorialShown) {
                  tutorialShown = false;
                  // Saying no, or finishing the last tutorial step, ends tutorial mode.
                  if (!MenuDialog.yesSelected || pendingTicks >= tutorialSteps.size()) {
                     this.disableTutorial();
                  }

                  MenuDialog.close();
               } else if (confirmRestart) {
                  if (MenuDialog.yesSelected) {
                     this.sendQuit();
                     enterMenu();
                     this.finishSession();
                     gameState = 0;
                  } else {
                     MenuDialog.close();
                  }

                  confirmRestart = false;
               } else {
                  if (confirmQuit) {
                     confirmQuit = false;
                     if (!MenuDialog.yesSelected) {
                        needsRedraw = true;
                        drawPending = true;
                        clearFlag = true;
                        Assets.clearEffects();
                        MenuDialog.close();
                        this.tryStart();
                        return;
                     }

                     // Quitting records the play time, tells the opponent, and reports and saves
                     // the results before the run loop ends.
                     this.elapsedTime = System.currentTimeMillis() - pauseTotalMs;
                     this.sendQuit();
                     this.sendResult(0, 0);
                     Assets.clearEffects();
                     // Ends the run loop, whose cleanup hands back to the lounge.
                     this.menuShown = false;
                  }

                  MenuDialog.close();
               }
            }
         }
      }
   }

    static boolean debugMode;

    static boolean resumePending;
    boolean needsGravity = false;

    int hudRightX;
    int hudSecondX;
    int hudSecondRightX;

    /**
     * Per-tick power-up handling: draws the reverse banner, expires timed effects, animates the
     * board swap, pulses the shield and adds pieces for effect 6.
     */
    private void updateEffects() {
        int charX,
                k1,
                l1,
                idx;
        // bannerVisible is raised by applyPendingActions when a move is made under reversed
        // controls. The banner is drawn over this board's cursor using the active board's layout.
        if (bannerVisible) {
            bannerShown2 = true;
            l1 = rivalBoard.activeIndex + (boardColumns - cursorY) * blockSize - fallCounter;
            k1 = rivalBoard.boardLeft + cursorX * blockSize;
            for (drawIndex = 0; drawIndex < 10; drawIndex++) {
                Assets.drawColumn(k1, baseY - drawIndex * (activeStage / 10), 15 + 20 * drawIndex, Assets.paletteColor(6));
            }

            charX = k1 - (Assets.font.stringWidth(powerUpNames[0]) - 2 * powerUpNames[0].length()) / 2;
            if (charX < 0) {
                charX = 0;
            }
            for (drawIndex = 0; drawIndex < powerUpNames[0].length();) {
                idx = Math.abs(drawIndex - powerUpNames[0].length() / 2);
                char c = powerUpNames[0].charAt(drawIndex);
                Assets.drawGlyph(charX, l1, idx * 40, c);
                charX += Assets.font.charWidth(c) - 2;
                drawIndex++;
            }
        }
        if (ownEffect != 4 && leftPowerupTimer != 4) {
            if (ownEffect != 0) {
                // Effects end once their duration passes. Ids 3 and 5 have 0 ms, so they end on
                // the next tick.
                if (System.currentTimeMillis() > ownEffectStart + effectDurations[ownEffect]) {
                    ownEffect = 0;
                    effectEnded = true;
                } else {
                    needsRightLabelRedraw = true;
                }
            }
            if (leftPowerupTimer != 0 && leftPowerupTimer != 4) {
                if (System.currentTimeMillis() > leftPowerupEnd + effectDurations[leftPowerupTimer]) {
                    leftPowerupTimer = 0;
                    effectEnded = true;
                } else {
                    needsLeftLabelRedraw = true;
                }
            }
        } else {
            // Board swap animation
            long elapsed = System.currentTimeMillis() - (ownEffect == 4 ? ownEffectStart : leftPowerupEnd);
            rivalBoard.boardLeft = (int) (rivalStartX + (elapsed * (ownStartX - rivalStartX)) / (long) scoreD);
            current.boardLeft = (int) (ownStartX - (elapsed * (ownStartX - rivalStartX)) / (long) scoreD);
            if (rivalBoard.boardLeft >= ownStartX || current.boardLeft <= rivalStartX) {
                int i1 = 0;
                if (ownEffect == 4) {
                    i1 = 1;
                    ownEffect = 0;
                }
                if (leftPowerupTimer == 4) {
                    leftPowerupTimer = 0;
                }
                byte tmp[] = current.boardCells;
                current.boardCells = rivalBoard.boardCells;
                rivalBoard.boardCells = tmp;
                tmp = current.cellFlashing;
                current.cellFlashing = rivalBoard.cellFlashing;
                rivalBoard.cellFlashing = tmp;
                tmp = current.cellClearing;
                current.cellClearing = rivalBoard.cellClearing;
                rivalBoard.cellClearing = tmp;
                tmp = current.cellOffsetX;
                current.cellOffsetX = rivalBoard.cellOffsetX;
                rivalBoard.cellOffsetX = tmp;
                tmp = current.bufferD;
                current.bufferD = rivalBoard.bufferD;
                rivalBoard.bufferD = tmp;
                tmp = current.cellOffsetY;
                current.cellOffsetY = rivalBoard.cellOffsetY;
                rivalBoard.cellOffsetY = tmp;
                tmp = current.bufferE;
                current.bufferE = rivalBoard.bufferE;
                rivalBoard.bufferE = tmp;
                tmp = current.boardCellsBackup;
                current.boardCellsBackup = rivalBoard.boardCellsBackup;
                rivalBoard.boardCellsBackup = tmp;
                rivalBoard.boardLeft = rivalStartX;
                current.boardLeft = ownStartX;
                l1 = current.cursorX;
                current.cursorX = rivalBoard.cursorX;
                rivalBoard.cursorX = l1;
                l1 = current.cursorY;
                current.cursorY = rivalBoard.cursorY;
                rivalBoard.cursorY = l1;
                // A swap requested during the animation is replayed once this one finishes.
                if (resendFlag) {
                    applyPowerUp((byte) 4, i1 == 0);
                    resendFlag = false;
                }
                rivalBoard.boardDirty = true;
                current.boardDirty = true;
            }
            needsRedraw = true;
        }
        // While the shield lasts, a row of eight blocks flashes over the board every 500 ms.
        if (ownEffect == 2 && System.currentTimeMillis() < ownEffectStart + (long) effectDuration) {
            if (ownLastPulse + 500L < System.currentTimeMillis()) {
                ownLastPulse = System.currentTimeMillis();
                for (int j = 0; j < 8; j++) {
                    int k = hudLeftX + backgroundImage.getWidth();
                    Assets.drawBlock(k + (j * (hudRightX - endImage.getWidth() - k + 11)) / 8, baseY - boardColumns * blockSize, (4 - Math.abs(j - 4)) * 40, Assets.paletteColor(6));
                }
            }
        }
        if (leftPowerupTimer == 2 && System.currentTimeMillis() < leftPowerupEnd + (long) effectDuration) {
            if (rivalLastPulse + 500L < System.currentTimeMillis()) {
                rivalLastPulse = System.currentTimeMillis();
                for (int l = 0; l < 8; l++) {
                    int i2 = hudSecondX + backgroundImage.getWidth();
                    Assets.drawBlock(i2 + (l * (hudSecondRightX - endImage.getWidth() - i2 + 11)) / 8, baseY - boardColumns * blockSize, (4 - Math.abs(l - 4)) * 40, Assets.paletteColor(6));
                }
            }
        }
        if (ownEffect == 6) {
            if (ownLastPulse + 2000L < System.currentTimeMillis()) {
                ownLastPulse = System.currentTimeMillis();
                // randomBelow(10) is always below 100, so addGarbage adds 5 pieces every two
                // seconds.
                current.addGarbage(randomBelow(10));
            }
        }
    }

    /**
     * Starts power-up powerupId (1 to 6, naming powerUpNames). With flag true the local player
     * used it: the choice is sent as -21, 3, id-1 with fresh details, and ownEffect starts.
     * Otherwise it came from the opponent and leftPowerupTimer starts. Each case draws the name in
     * glyphs over the target board.
     */
    private void applyPowerUp(byte powerupId, boolean flag) {
        int i1 = 0;
        int k1 = 0;
        if (flag) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            try {
                out.writeByte(-21);
                out.writeByte(3);
                // hostRank holds the id itself. The message carries id - 1 and receivePackets adds
                // 1 back.
                out.writeByte(hostRank - 1);
                sendBytes(buffer.toByteArray(), true);
            } catch (Throwable error) {
                LogMidlet.log(new StringBuffer().append("doPowerUp() ").append(error).toString());
            }
            hostRank = 0;
            sendBytes(buildDetailsPacket(), true);
        } else {
            menuState = 0;
        }
        switch (powerupId) {
            case 1: {
                Game game;
                int j2;
                if (flag) {
                    game = rivalBoard;
                } else {
                    bannerShown2 = false;
                    game = current;
                }
                j2 = game.boardLeft + activeStage / 2;
                k1 = baseY;
                for (int k2 = 0; k2 < 10; k2++) {
                    Assets.drawColumn(j2, baseY - k2 * (activeStage / 10), 15 + 20 * k2, Assets.paletteColor(6));
                }
                // The name is centred on the board, with glyphs overlapping by 2 pixels, and kept
                // at least 5 pixels inside both screen edges.
                int l2 = j2 - (Assets.font.stringWidth(powerUpNames[powerupId - 1]) - 2 * powerUpNames[powerupId - 1].length()) / 2;
                if (l2 < 0) {
                    l2 = 5;
                }
                if (l2 + Assets.font.stringWidth(powerUpNames[powerupId - 1]) - 2 * (powerUpNames[powerupId - 1].length() - 1) > screenWidth) {
                    l2 = screenWidth - 5 - Assets.font.stringWidth(powerUpNames[powerupId - 1]);
                }
                for (int k3 = 0; k3 < powerUpNames[powerupId - 1].length(); k3++) {
                    int k4 = Math.abs(k3 - powerUpNames[powerupId - 1].length() / 2);
                    char c = powerUpNames[powerupId - 1].charAt(k3);
                    Assets.drawGlyph(l2, k1, k4 * 40, c);
                    l2 += Assets.font.charWidth(c) - 2;
                }

                break;
            }

            case 2: {
                // effectEnded makes drawBoardBuffer redraw the soft keys, which hides the special
                // label while the shield runs.
                effectEnded = true;
                int k2 = (flag ? rivalBoard : current).boardLeft + activeStage / 2;
                int l2 = baseY - (3 * boardColumns) / 4 * cellSize2;
                int l3 = k2 - (Assets.font.stringWidth(powerUpNames[powerupId - 1]) - 2 * powerUpNames[powerupId - 1].length()) / 2;
                if (l3 < 0) {
                    l3 = 5;
                }
                if (l3 + Assets.font.stringWidth(powerUpNames[powerupId - 1]) - 2 * (powerUpNames[powerupId - 1].length() - 1) > screenWidth) {
                    l3 = screenWidth - 5 - Assets.font.stringWidth(powerUpNames[powerupId - 1]);
                }
                for (int l4 = 0; l4 < powerUpNames[powerupId - 1].length(); l4++) {
                    int i5 = Math.abs(l4 - powerUpNames[powerupId - 1].length() / 2);
                    char c1 = powerUpNames[powerupId - 1].charAt(l4);
                    Assets.drawGlyph(l3, l2, i5 * 40, c1);
                    l3 += Assets.font.charWidth(c1) - 2;
                }

                break;
            }

            case 3: {
                int i3 = (flag ? rivalBoard : current).boardLeft + activeStage / 2;
                k1 = baseY;
                for (int i4 = 0; i4 < 10; i4++) {
                    Assets.drawColumn(i3, baseY - i4 * (activeStage / 10), 15 + 20 * i4, Assets.paletteColor(6));
                }
                int i4 = i3 - (Assets.font.stringWidth(powerUpNames[powerupId - 1]) - 2 * powerUpNames[powerupId - 1].length()) / 2;
                if (i4 < 0) {
                    i4 = 5;
                }
                if (i4 + Assets.font.stringWidth(powerUpNames[powerupId - 1]) - 2 * (powerUpNames[powerupId - 1].length() - 1) > screenWidth) {
                    i4 = screenWidth - 5 - Assets.font.stringWidth(powerUpNames[powerupId - 1]);
                }
                for (int i5 = 0; i5 < powerUpNames[powerupId - 1].length(); i5++) {
                    int l5 = Math.abs(i5 - powerUpNames[powerupId - 1].length() / 2);
                    char c2 = powerUpNames[powerupId - 1].charAt(i5);
                    Assets.drawGlyph(i4, k1, l5 * 40, c2);
                    i4 += Assets.font.charWidth(c2) - 2;
                }

                // Board clear empties the target board's upper rows.
                if (flag) {
                    rivalBoard.resetBoardTop();
                } else {
                    current.resetBoardTop();
                }
                break;
            }

            case 4:
                // A swap while another is running is deferred through resendFlag.
                if (ownEffect == 4 || leftPowerupTimer == 4) {
                    resendFlag = true;
                    return;
                } else {
                    int j3 = screenWidth / 2;
                    int j4 = baseY - (3 * boardColumns) / 4 * cellSize2;
                    int j5 = j3 - (Assets.font.stringWidth(powerUpNames[powerupId - 1]) - 2 * powerUpNames[powerupId - 1].length()) / 2;
                    for (int i6 = 0; i6 < powerUpNames[powerupId - 1].length(); i6++) {
                        int j6 = Math.abs(i6 - powerUpNames[powerupId - 1].length() / 2);
                        char c3 = powerUpNames[powerupId - 1].charAt(i6);
                        Assets.drawGlyph(j5, j4, j6 * 40, c3);
                        j5 += Assets.font.charWidth(c3) - 2;
                    }
                    // Start x of both boards, used for the animation in updateEffects.
                    ownStartX = current.boardLeft;
                    rivalStartX = rivalBoard.boardLeft;

                    break;
                }
            case 5: {
                Game game1 = flag ? rivalBoard : current;
                // Blockbleed tries swaps at columns 1-2 and 3-4 on even rows and at 0-1 and 2-3 on
                // odd rows, using the same rules as markSwappableCells.
                for (int j2 = 0; j2 < boardColumns + 4; j2++) {
                    for (int k2 = 0; k2 < 4; k2 += 2) {
                        if (j2 % 2 == 0 && k2 == 0) {
                            k2 = 1;
                        }
                        int i7 = k2 + j2 * 6;
                        if (game1.boardCells[i7] >= 10 && game1.boardCells[i7] <= 21
                                || game1.boardCells[i7 + 1] >= 10 && game1.boardCells[i7 + 1] <= 21) {
                            continue;
                        }
                        if (game1.isStable(i7) && game1.isStable(i7 + 1)) {
                            game1.cellOffsetX[i7] = 1;
                            game1.cellOffsetX[i7 + 1] = -1;
                            game1.needsGravity = true;
                            game1.boardCells[i7 + 1] = game1.boardCells[i7];
                        } else {
                            if (game1.isStable(i7) && game1.isCellFree(i7 + 1)) {
                                game1.cellOffsetX[i7] = 1;
                                game1.needsGravity = true;
                            }
                            if (game1.isStable(i7 + 1) && game1.isCellFree(i7)) {
                                game1.cellOffsetX[i7 + 1] = -1;
                                game1.needsGravity = true;
                            }
                        }
                        if (game1.needsGravity && game1.isIdle()) {
                            game1.needsGravity = false;
                        }
                    }

                }

                int k3 = (flag ? rivalBoard : current).boardLeft + activeStage / 2;
                k1 = baseY;
                for (int j4 = 0; j4 < 10; j4++) {
                    Assets.drawColumn(k3, baseY - j4 * (activeStage / 10), 15 + 20 * j4, Assets.paletteColor(6));
                }
                int j4 = k3 - (Assets.font.stringWidth(powerUpNames[powerupId - 1]) - 2 * powerUpNames[powerupId - 1].length()) / 2;
                if (j4 < 0) {
                    j4 = 5;
                }
                if (j4 + Assets.font.stringWidth(powerUpNames[powerupId - 1]) - 2 * (powerUpNames[powerupId - 1].length() - 1) > screenWidth) {
                    j4 = screenWidth - 5 - Assets.font.stringWidth(powerUpNames[powerupId - 1]);
                }
                for (int k5 = 0; k5 < powerUpNames[powerupId - 1].length(); k5++) {
                    int l6 = Math.abs(k5 - powerUpNames[powerupId - 1].length() / 2);
                    char c4 = powerUpNames[powerupId - 1].charAt(k5);
                    Assets.drawGlyph(j4, k1, l6 * 40, c4);
                    j4 += Assets.font.charWidth(c4) - 2;
                }

                break;
            }

            case 6: {
                int k3 = baseY - boardColumns * cellSize2;
                int k4 = activeStage / 2;
                int k5 = 0;
                // Unlike the other cases, this animation is drawn over current when flag is set
                // and over rivalBoard otherwise.
                int l6 = (flag ? current : rivalBoard).boardLeft + activeStage / 2;
                for (int i7 = 0; i7 < 6; i7++) {
                    for (int l7 = 0; l7 < 10; l7++) {
                        int k7 = ((10 + l7) * k4) / 10;
                        Assets.drawBlock(l6 - k7 / 2 + i7 * k7 / 6, k3 + l7 * blockSize, l7 * 50, i7);
                    }

                }

                int l7 = baseY - (3 * boardColumns) / 4 * cellSize2;
                int k7 = l6 - (Assets.font.stringWidth(powerUpNames[powerupId - 1]) - 2 * powerUpNames[powerupId - 1].length()) / 2;
                if (k7 < 0) {
                    k7 = 5;
                }
                if (k7 + Assets.font.stringWidth(powerUpNames[powerupId - 1]) - 2 * (powerUpNames[powerupId - 1].length() - 1) > screenWidth) {
                    k7 = screenWidth - 5 - Assets.font.stringWidth(powerUpNames[powerupId - 1]);
                }
                for (int i8 = 0; i8 < powerUpNames[powerupId - 1].length(); i8++) {
                    int l8 = Math.abs(i8 - powerUpNames[powerupId - 1].length() / 2);
                    char c6 = powerUpNames[powerupId - 1].charAt(i8);
                    Assets.drawGlyph(k7, l7, l8 * 40, c6);
                    k7 += Assets.font.charWidth(c6) - 2;
                }

                break;
            }
        }
        if (flag) {
            ownEffect = powerupId;
            ownEffectStart = System.currentTimeMillis();
            needsRightLabelRedraw = true;
        } else {
            leftPowerupTimer = powerupId;
            leftPowerupEnd = System.currentTimeMillis();
            menuState = 0;
            needsLeftLabelRedraw = true;
        }
    }

    /**
     * Opens the in-game menu when no dialog or menu is up: pauses sounds, puts the cursor on the
     * first entry and sets confirmQuit.
     */
    final void tryStart() {
        if (!MenuDialog.visible && !MenuDialog.isOpen && !cancelVisible) {
            cancelVisible = true;
            needsRedraw = true;
            drawPending = true;
            clearFlag = true;
            cursorIndex = 0;
            Assets.resetCache();
            Mid.pauseAllSounds();
            confirmQuit = true;
            return;
        }
    }

    /**
     * Begins a match start: clears dialogs and flags, sets gameFinished and forces a full redraw.
     */
    private void initiateStart2() {
        LogMidlet.log("initiateStart()");
        finishSession();
        clearFlags();
        gameFinished = true;
        needsRedraw = true;
        drawPending = true;
        clearFlag = true;
        clearInitialized();
    }

    private static void clearInitialized() {
        initialized = false;
    }

    /**
     * Closes the in-game menu if it is open and resumes sound when one was pending.
     */
    private static void resetGame() {
        if (cancelVisible) {
            cancelVisible = false;
            resumePending = false;
            needsRedraw = true;
            drawPending = true;
            clearFlag = true;
            Assets.resetCache();
            if (Mid.pendingSound >= 0) {

                Mid.resumeSounds();
            }
        }
    }

    /**
     * Resets both boards and their score arrays, this instance first and then the one in current.
     */
    private void resetBoards() {
        reset();
        clearScoreArrays();
        current.reset();
        current.clearScoreArrays();
        drawPending = true;
        needsRedraw = true;
    }

    // Writes the int big-endian at the given offset.
    public static void writeInt(int i1, byte abyte0[], int i2) {
        abyte0[i2++] = (byte) (255 & i1 >> 24);
        abyte0[i2++] = (byte) (255 & i1 >> 16);
        abyte0[i2++] = (byte) (255 & i1 >> 8);
        abyte0[i2] = (byte) (255 & i1);
    }

    // Writes the low 16 bits big-endian; returns the number of bytes written.
    private static int writeShort(int i1, byte abyte0[], int i2) {
        abyte0[i2++] = (byte) (255 & i1 >> 8);
        abyte0[i2] = (byte) (255 & i1);
        return 2;
    }


	// Board cells are packed two per byte; runs of equal cells and multi-cell
	// pieces are written with escape nibbles followed by value and length.
	private void sendGameState() {
		// closed is set while advanceRows shifts rows, so a half-shifted board is never packed.
		if (closed) {
			return;
		}
		sendCount++;
		debugMode = false;

		int checksum = 0;
		boolean hasBothCellsFilled = false;

		try {
			int i;
			if (active) {
				packetBuffer[checksum++] = 0x36; // pkt type: game state
			} else {
				packetBuffer[checksum++] = 0x42;
			}

			int runCount = 0;
			byte runValue = -1;
			// Sliding cells are sent as they will end up: a cell whose left neighbour slides right
			// takes that neighbour's value, likewise from the right, and a cell moving away is
			// sent empty.
			for (i = 0; i < 144; i++) {
				byte cell;
				if (i >= cellOffsetX.length) {
					cell = boardCells[i];
				} else if ((i % 6 != 0) && (cellOffsetX[i - 1] > 0)) {
					cell = boardCells[i - 1];
				} else if ((i % 6 != 5) && (cellOffsetX[i + 1] < 0)) {
					cell = boardCells[i + 1];
				} else if (cellOffsetX[i] != 0) {
					cell = 0;
				} else {
					cell = boardCells[i];
				}

				// Equal cells extend the run, and a different value flushes it.
				if (runValue == cell) {
					runCount++;
					continue;
				}

				// Runs of more than four cells (runCount counts the repeats after the first)
				// become runCode, value and count; shorter runs are written as one nibble per
				// cell. hasBothCellsFilled tells whether the current byte's high half is already
				// used. Ten cells of value 3 from a fresh byte give F3 09.
				if (runCount > 3) {
					if (!hasBothCellsFilled) {
						int compressed = (runCode << 4) + runValue;
						packetBuffer[checksum++] = (byte) compressed;
						packetBuffer[checksum++] = (byte) runCount;
					} else {
						packetBuffer[checksum] |= runCode;
						checksum++;
						packetBuffer[checksum++] = (byte) ((runValue << 4) + (runCount >>> 4));
						packetBuffer[checksum] = (byte) (runCount << 4);
					}
				} else {
					for (int repeat = 0; repeat <= runCount; repeat++) {
						if (!hasBothCellsFilled) {
							packetBuffer[checksum] = (byte) (runValue << 4);
						} else {
							packetBuffer[checksum] |= runValue;
							checksum++;
						}

						hasBothCellsFilled = !hasBothCellsFilled;
					}
				}

				runCount = 0;

				runValue = cell;
				// A garbage piece is written as one marker with its type and span length, and the
				// scan jumps past the span.
				if (runValue < 10 || runValue > 21) {
					continue;
				}

				int spanLength;
				// Single-row pieces (19 to 21) are measured to their right end, and multi-row
				// pieces forward to the next 12.
				if (runValue >= 19) {
					spanLength = measureHorizontalRun(i);
				} else {
					spanLength = measureVerticalRun(i);
				}

				byte spanByte = spanLength > 127 ? (byte) 127 : (byte) spanLength;

				if (!hasBothCellsFilled) {
					packetBuffer[checksum++] = (byte) ((repeatCode << 4) + (runValue >>> 4));
					packetBuffer[checksum++] = (byte) ((runValue << 4) + (spanByte >>> 4));
					packetBuffer[checksum] = (byte) (spanByte << 4);
				} else {
					packetBuffer[checksum] |= repeatCode;
					checksum++;
					packetBuffer[checksum++] = runValue;
					packetBuffer[checksum++] = spanByte;
				}

				hasBothCellsFilled = !hasBothCellsFilled;
				// The cell after the span starts a new run. If it starts another piece (19 or 16),
				// i steps back and the run is cleared so the loop writes a new marker.
				i += spanLength;
				runCount = 0;

				if (i < 144) {
					runValue = boardCells[i];
					if ((runValue < 10) || (runValue > 21) || ((runValue != 19) && (runValue != 16))) {
						continue;
					}
					runValue = -1;
					runCount = -1;
					i--;
				}
			}

			// Flushes the last run the same way as inside the loop.
			if (i == 144) {
				if (runCount > 3) {
					if (!hasBothCellsFilled) {
						int compressed = (runCode << 4) + runValue;
						packetBuffer[checksum++] = (byte) compressed;
						packetBuffer[checksum++] = (byte) runCount;
					} else {
						packetBuffer[checksum] |= runCode;
						checksum++;
						packetBuffer[checksum++] = (byte) ((runValue << 4) + (runCount >>> 4));
						packetBuffer[checksum] = (byte) (runCount << 4);
					}
				} else {
					for (int repeat = 0; repeat <= runCount; repeat++) {
						if (!hasBothCellsFilled) {
							packetBuffer[checksum] = (byte) (runValue << 4);
						} else {
							packetBuffer[checksum] |= runValue;
							checksum++;
						}
						hasBothCellsFilled = !hasBothCellsFilled;
					}
				}
			}

			// A dangling half byte is filled with endCode.
			if (hasBothCellsFilled) {
				packetBuffer[checksum] |= endCode;
				checksum++;
			}

			// Clear timers are sent as index and value pairs, with timer 1 sent as 2, followed by
			// the chain-marker indices. Each list ends with separatorCode.
			for (i = 0; i < 144; i++) {
				if (bufferE[i] != 0) {
					packetBuffer[checksum++] = (byte) i;
					if (bufferE[i] == 1) {
						packetBuffer[checksum++] = (byte) (bufferE[i] + 1);
					} else {
						packetBuffer[checksum++] = bufferE[i];
					}
				}
			}
			packetBuffer[checksum++] = (byte) separatorCode;

			for (i = 0; i < 144; i++) {
				if (bufferD[i] != 0) {
					packetBuffer[checksum++] = (byte) i;
				}
			}
			packetBuffer[checksum++] = (byte) separatorCode;

			// Each record is preceded by 1, and the reader loops until it reads the separator.
			for (i = 0; i < comboList.size(); i++) {
				packetBuffer[checksum++] = 1;
				checksum = getCombo(i).writeTo(packetBuffer, checksum);
			}
			packetBuffer[checksum++] = (byte) separatorCode;

			for (i = 0; i < garbageRows.size(); i++) {
				packetBuffer[checksum++] = 1;
				checksum = getGarbageRow(i).writeTo(packetBuffer, checksum);
			}
			packetBuffer[checksum++] = (byte) separatorCode;

			for (i = 0; i < attackList.size(); i++) {
				packetBuffer[checksum++] = 1;
				checksum = getAttack(i).writeTo(packetBuffer, checksum);
			}
			packetBuffer[checksum++] = (byte) separatorCode;

			if (lockActive2) {
				packetBuffer[checksum++] = 1;
			} else {
				packetBuffer[checksum++] = 0;
			}

			if (hardDropActive) {
				packetBuffer[checksum++] = 1;
			} else {
				packetBuffer[checksum++] = 0;
			}

			// Fixed trailer: tick, score, six rise values as shorts, fallCounter and a seed byte.
			writeInt(boardSeed, packetBuffer, checksum);
			checksum += 4;
			writeInt(rowCounts[0], packetBuffer, checksum);
			checksum += 4;
			checksum += writeShort(cursorSpacing, packetBuffer, checksum);
			checksum += writeShort(baseLimit, packetBuffer, checksum);
			checksum += writeShort(boardWidth, packetBuffer, checksum);
			checksum += writeShort(boardHeight, packetBuffer, checksum);
			checksum += writeShort(lastLevel, packetBuffer, checksum);
			checksum += writeShort(countdown, packetBuffer, checksum);
			packetBuffer[checksum++] = (byte) fallCounter;

			// The seed comes from the clock's low byte. It reseeds this board and is sent, so the
			// receiving copy draws from the same seed.
			byte seed = (byte) ((int) System.currentTimeMillis());
			random.setSeed(seed);
			packetBuffer[checksum++] = seed;

			// An exact-size copy goes to outBuffer, and processOutgoing sends it.
			byte[] buf = new byte[checksum];
			for (int j = 0; j < checksum; j++) {
				buf[j] = packetBuffer[j];
			}
			outBuffer = buf;
		} catch (Throwable e) {
			LogMidlet.log(gameTitle + logPrefix + "netBoardSend exception, ml: " + checksum);
			e.printStackTrace();
		}
	}

	/**
	 * Decodes a packet from sendGameState into the inactive board. The nibble state mirrors the
	 * encoder; then the clear timers, chain markers, records and trailer values are replaced, and
	 * slide and fall offsets are zeroed.
	 */
	private void receiveGameState(DataInputStream packedValue) {
		totalReceives++;

		// Waits while the inactive board is shifting rows in advanceRows.
		while (current.closed) {
			sleep(10);
		}

		// The cursor area is marked for redraw before the cells change.
		int idx = current.cursorX + (current.cursorY * 6);
		current.bufferA[idx] = 1;
		current.bufferA[idx + 1] = 1;
		current.bufferA[idx + 6] = 1;
		current.bufferA[idx + 1 + 6] = 1;

		try {
			// The encoder's first flush always writes one filler nibble for its starting run value
			// -1, in the high half of the first byte, so decoding starts at the low half.
			boolean hasBothCellsFilled = true;
			byte packed = packedValue.readByte();
			byte nextNibble = (byte) ((0xff & packed) >>> 4);
			byte lowNibble = (byte) (packed & 0xf);

			int cursor = 0;

			while (cursor < 144) {
				// Nibble 0xf is a run: value and count follow, split according to the encoder's
				// state, and runLen is the end index. Value 3 with count 9 at cursor 0 fills cells
				// 0 to 9.
				if ((!hasBothCellsFilled && nextNibble == 0xf) || (hasBothCellsFilled && (lowNibble == 0xf))) {
					byte cachedPacked;
					int runLen;
					if (!hasBothCellsFilled) {
						cachedPacked = lowNibble;
						runLen = cursor + 1 + (packedValue.readByte() & 0xff);

						packed = packedValue.readByte();
						nextNibble = (byte) ((0xff & packed) >>> 4);
					} else {
						byte valueAndCount = packedValue.readByte();
						byte extraNibble = (byte) (0xf & valueAndCount);
						cachedPacked = (byte) ((0xff & valueAndCount) >>> 4);

						packed = packedValue.readByte();
						nextNibble = (byte) ((0xff & packed) >>> 4);

						runLen = cursor + 1 + (extraNibble << 4) + nextNibble;
					}

					lowNibble = (byte) (packed & 0xf);

					for (; cursor < runLen; cursor++) {
						current.boardCells[cursor] = cachedPacked;
					}

					continue;
				} else if ((!hasBothCellsFilled && nextNibble == repeatCode)
						|| (hasBothCellsFilled && (lowNibble == repeatCode))) {
					// a multi-cell piece: its type followed by its length in cells
					byte cachedPacked;
					int runLen;
					if (!hasBothCellsFilled) {
						byte typeAndCount = packedValue.readByte();
						cachedPacked = (byte) ((lowNibble << 4) + (byte) ((0xff & typeAndCount) >>> 4));
						byte extraNibble = (byte) (typeAndCount & 0xf);

						packed = packedValue.readByte();
						nextNibble = (byte) ((0xff & packed) >>> 4);

						runLen = (extraNibble << 4) + nextNibble;
					} else {
						cachedPacked = packedValue.readByte();

						runLen = packedValue.readByte();

						packed = packedValue.readByte();
						nextNibble = (byte) ((0xff & packed) >>> 4);
					}

					lowNibble = (byte) (packed & 0xf);
					hasBothCellsFilled = !hasBothCellsFilled;

					// Single-row pieces are rebuilt from their type: 19 at the start, 20 between,
					// 21 at the end.
					if (cachedPacked >= 19) {
						int countMe = 0;

						if (cachedPacked == 19) {
							current.boardCells[cursor] = 19;
							countMe = 1;
						}

						for (; countMe < (runLen - 1); countMe++) {
							current.boardCells[cursor + countMe] = 20;
						}
						current.boardCells[cursor + countMe] = 21;

						cursor += countMe + 1;
						continue;
					}

					// Multi-row spans are rebuilt row by row. vertSpanCount is the number of rows
					// covered, rounded up, so a runLen of 13 gives 3.
					int vertSpanCount = (runLen / 6);
					if ((runLen % 6) != 0) {
						vertSpanCount++;
					}

					int seek = 0;
					int cellStart = 0;
					int cellEnd = 0;

					if (cachedPacked >= 16) {
						int head = 0;

						if (cachedPacked == 16) {
							current.boardCells[cursor] = 16;
							head = 1;
						}

						for (; (cursor + head) % 6 < 5; head++) {
							current.boardCells[(cursor + head)] = 17;
						}
						current.boardCells[(cursor + head)] = 18;

						seek = 1;
					}

					if (cachedPacked >= 13) {
						if (cachedPacked < 16) {
							cellStart = cursor;
							cellEnd = cursor + 6 - (cursor % 6);
						} else {
							cellStart = cursor + 6 - (cursor % 6);
							cellEnd = cellStart + 6;
						}

						cellEnd--;

						for (; seek < vertSpanCount - 1; seek++) {
							if ((cachedPacked != 14) && (cachedPacked != 15)) {
								current.boardCells[cellStart] = 13;
							}

							for (cursor = cellStart + 1; cursor < cellEnd; cursor++) {
								current.boardCells[cursor] = 14;
							}
							current.boardCells[cellEnd] = 15;

							if ((seek == 0) && (cachedPacked < 16)) {
								cellStart = cellEnd + 1;
								cellEnd = cellStart + 6 - 1;
							} else {
								cellStart += 6;
								cellEnd += 6;
							}
						}
					}

					if (cachedPacked == 10) {
						cellStart = cursor;
						current.boardCells[cellStart] = 10;
						cellEnd = cursor + 6 - 1;
					} else if (cachedPacked == 11) {
						cellStart = cursor - 1;
						cellEnd = cursor + 6 - (cursor % 6) - 1;
					} else if (cachedPacked == 12) {
						cellEnd = cursor;
						cellStart = cursor - 1;
					} else {
						current.boardCells[cellStart] = 10;
					}

					for (cursor = cellStart + 1; cursor < cellEnd; cursor++) {
						current.boardCells[cursor] = 11;
					}
					current.boardCells[cellEnd] = 12;
					cursor++;

					continue;
				} else {
					// Plain cells use one nibble each, alternating halves, and a new byte is read
					// after every low half.
					if (hasBothCellsFilled) {
						current.boardCells[cursor] = lowNibble;
						packed = packedValue.readByte();
						nextNibble = (byte) ((0xff & packed) >>> 4);
						lowNibble = (byte) (packed & 0xf);
					} else {
						current.boardCells[cursor] = nextNibble;
					}

					cursor++;
					hasBothCellsFilled = !hasBothCellsFilled;
				}
			}

			// Skips the endCode filler that completed the last byte.
			if (hasBothCellsFilled && (lowNibble == endCode)) {
				packed = packedValue.readByte();
			}

			clearBytes(current.bufferE);

			do {
				if (packed == separatorCode) {
					break;
				}

				// Indices above 127 arrive as negative bytes and are mapped back by adding 256.
				if (packed < 0) {
					current.bufferE[packed + 256] = packedValue.readByte();
				} else {
					current.bufferE[packed] = packedValue.readByte();
				}

				packed = packedValue.readByte();
			} while (true);

			clearBytes(current.bufferD);

			while ((packed = packedValue.readByte()) != separatorCode) {
				if (packed < 0) {
					current.bufferD[packed + 256] = 1;
				} else {
					current.bufferD[packed] = 1;
				}

				current.clearFlashPending = true;
			}

			current.comboList.removeAllElements();

			while (packedValue.readByte() != (byte) separatorCode) {
				current.comboList.addElement(new ComboRecord(packedValue));
			}

			current.garbageRows.removeAllElements();

			while (packedValue.readByte() != (byte) separatorCode) {
				current.garbageRows.addElement(new GarbageRow(packedValue));
			}

			current.attackList.removeAllElements();

			while (packedValue.readByte() != (byte) separatorCode) {
				current.attackList.addElement(new CellCounter(packedValue));
			}

			current.lockActive2 = packedValue.readBoolean();
			current.hardDropActive = packedValue.readBoolean();

			current.boardSeed = packedValue.readInt();
			current.rowCounts[0] = packedValue.readInt();
			current.linesByLevel[0] = current.rowCounts[0];

			current.cursorSpacing = packedValue.readShort();
			current.baseLimit = packedValue.readShort();
			current.boardWidth = packedValue.readShort();
			current.boardHeight = packedValue.readShort();
			current.lastLevel = packedValue.readShort();
			current.countdown = packedValue.readShort();
			// pendingMoves follows the sender's countdown, so garbage conversion on the copy waits
			// as long as on the sender.
			current.pendingMoves = current.countdown;

			current.fallCounter = (int) packedValue.readByte();

			current.random.setSeed(packedValue.readByte());

			// Offsets are not sent, so slides and falls in progress on the copy are dropped.
			// cellOffsetX is the shorter array, so the second loop finishes cellOffsetY.
			for (cursor = 0; cursor < current.cellOffsetX.length; cursor++) {
				current.cellOffsetX[cursor] = 0;
				current.cellOffsetY[cursor] = 0;
			}
			for (; cursor < current.cellOffsetY.length; cursor++) {
				current.cellOffsetY[cursor] = 0;
			}
		} catch (Throwable e) {
			LogMidlet.log(gameTitle + " receiveboard Except it- count: " + countdownValue + " total receives: " + totalReceives);
			LogMidlet.log(gameTitle + "prevRemotePacketNumber: " + lastCommand);
			LogMidlet.log(gameTitle + " receiveboard Except it end");
			e.printStackTrace();
		} finally {
			// The copy is always asked to run gravity, even after a decode error.
			current.boardDirty = true;
		}
	}

	private static void clearBytes(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) 0;
		}
	}

	/**
	 * Length from cursor to the piece's 21 or to column 5, inclusive. A 19 at column 1 with its 21
	 * at column 4 gives 4.
	 */
	private int measureHorizontalRun(int cursor) {
		int startPos = cursor;
		do {
			if ((boardCells[cursor] == 21) || ((cursor % 6) == 5)) {
				break;
			}
			cursor++;
		} while (true);

		return cursor - startPos + 1;
	}

	/**
	 * Counts forward in index order up to the next 12, inclusive, so the span covers every row of
	 * a multi-row piece.
	 */
	private int measureVerticalRun(int cursor) {
		int startPos = cursor;
		do {
			if (boardCells[cursor] == 12) {
				break;
			}
			cursor++;
		} while (true);

		return (cursor - startPos) + 1;
	}

	/**
	 * Sends the staged piece count as 0x3d plus one byte. receiveRainCommand passes it to
	 * addGarbage as an amount, so any count below 100 gives 5 pieces there.
	 */
	private static void sendRain() {
		int threshold = attackCount;
		try {
			ByteArrayOutputStream buffer = null;
			DataOutputStream flags = null;

			buffer = new ByteArrayOutputStream();
			flags = new DataOutputStream(buffer);
			flags.writeByte(0x3d);
			flags.writeByte((byte) threshold);

			sendBytes(buffer.toByteArray(), true);
		} catch (IOException e) {
			LogMidlet.log("netSendRain() " + e);
			e.printStackTrace();
		}
	}

	private void receiveRainCommand(DataInputStream input) throws IOException {
		addGarbage(input.readByte());
	}

	/**
	 * Sends 0x37 with the size shifted by -128 so that 0 to 255 fits a signed byte (sizes above
	 * 255 are sent as 127), then the origin column or defaultColor for none. receiveGarbage adds
	 * the 128 back.
	 */
	private void sendGarbage() {
		int queued = pendingGarbage;
		Cell anchor = commandHandler;
		try {
			ByteArrayOutputStream buffer = null;
			DataOutputStream flags = null;

			buffer = new ByteArrayOutputStream();
			flags = new DataOutputStream(buffer);
			flags.writeByte(0x37);
			flags.writeByte((queued > 255) ? (byte) 127 : (byte) (queued - 128));
			flags.writeByte((anchor == null) ? defaultColor : (byte) anchor.column);
			sendBytes(buffer.toByteArray(), true);
		} catch (Throwable e) {
			LogMidlet.log("netSendGarbage() " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the size and the optional origin column and drops the block on this instance as a
	 * new block.
	 */
	private void receiveGarbage(DataInputStream input) throws IOException {
		byte garbage = input.readByte();
		int queued = garbage - -128;
		byte typeOrDefault = input.readByte();
		Cell anchor = null;

		if (typeOrDefault == defaultColor) {
			anchor = null;
		} else {
			anchor = new Cell();
			anchor.column = typeOrDefault;
		}
		dropGarbage(queued, anchor, true);
	}

	/**
	 * Sends a swap as 0x33 with the cursor position and the two cell values under it, so the
	 * receiver can check its copy before applying the swap.
	 */
	private void sendBoardState() {
		try {
			ByteArrayOutputStream buffer = null;
			DataOutputStream flags = null;

			buffer = new ByteArrayOutputStream();
			flags = new DataOutputStream(buffer);
			flags.writeByte(0x33);
			flags.writeByte((byte) cursorX);
			flags.writeByte((byte) cursorY);
			int boardIndex = cursorX + (cursorY * 6);
			flags.writeByte(boardCells[boardIndex]);
			flags.writeByte(boardCells[boardIndex + 1]);

			sendBytes(buffer.toByteArray(), true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies the opponent's swap to the inactive copy. Out-of-range coordinates throw
	 * IOException, which receivePackets logs. If the cells differ from the sent values, the row
	 * the cursor came from is tried when it is one row away, and a remaining mismatch calls
	 * logError to request a full update.
	 */
	private void receiveCursorMove(DataInputStream input) throws IOException {
		int markIndex = current.cursorX + (current.cursorY * 6);
		current.bufferA[markIndex] = 1;
		current.bufferA[markIndex + 1] = 1;

		int previousRow = current.cursorY;
		int newCursorX = input.readByte();
		int newCursorY = input.readByte();
		if (!isCursorOnBoard(newCursorX, newCursorY)) {
			throw new IOException("cursor out of range: " + newCursorX + "," + newCursorY);
		}
		current.cursorX = newCursorX;
		current.cursorY = newCursorY;

		boolean mismatch = false;
		int boardIndex = current.cursorX + (current.cursorY * 6);
		byte localLeft = input.readByte();
		byte localRight = input.readByte();
		if ((current.boardCells[boardIndex] != localLeft)
				|| (current.boardCells[boardIndex + 1] != localRight)) {
			mismatch = true;
			if ((previousRow - 1) == current.cursorY) {
				boardIndex = current.cursorX + (previousRow * 6);
				if ((current.boardCells[boardIndex] == localLeft)
						&& (current.boardCells[boardIndex + 1] == localRight)) {
					current.cursorY = previousRow;
					mismatch = false;
				}
			} else if ((previousRow + 1) == current.cursorY) {
				boardIndex = current.cursorX + (previousRow * 6);
				if ((current.boardCells[boardIndex] == localLeft)
						&& (current.boardCells[boardIndex + 1] == localRight)) {
					current.cursorY = previousRow;
					mismatch = false;
				}
			}
		}
		if (!mismatch) {
			current.markSwappableCells();
		} else {
			logError();
		}
	}

	/**
	 * Acts on the in-game menu entry under cursorIndex: 0 resume, 1 toggle sound (the menu stays
	 * open), 2 leave the tutorial or confirm switching to it, 3 confirm a return to the main menu.
	 */
	private void handleMenuAction() {
		if (cursorIndex == 0) {
			resetGame();
			return;
		} else if (cursorIndex == 1) {
			Mid.toggleSound();

			if (!LoungeScreen.soundEnabled) {
				Mid.stopAllSounds();
			}
		} else if (cursorIndex == 2) {
			if (tutorialMode) {
				disableTutorial();
			} else {
				resetGame();

				confirmRestart = true;
				MenuDialog.show(labels[1], "End current game and view Tutorial?", 3);
				MenuDialog.yesSelected = false;

				needsRedraw = true;
				drawPending = true;
				clearFlag = true;
			}

			return;
		} else if (cursorIndex == 3) {
			resetGame();
			needsRedraw = true;
			drawPending = true;
			clearFlag = true;
			confirmQuit = true;
			MenuDialog.show(labels[1], "Return to the Main Menu?", 4);
			MenuDialog.yesSelected = false;
		}
	}

	/**
	 * Sends the cursor position as 0x34 on the unreliable path. The receiver only sets a target
	 * that movePieceTowardTarget walks toward.
	 */
	private void sendCursorMove() {
		try {
			ByteArrayOutputStream buffer = null;
			DataOutputStream flags = null;

			buffer = new ByteArrayOutputStream();
			flags = new DataOutputStream(buffer);
			flags.writeByte(0x34);
			flags.writeByte((byte) cursorX);
			flags.writeByte((byte) cursorY);

			sendBytes(buffer.toByteArray(), false);
		} catch (Exception e) {
			LogMidlet.log("netSendCursorMove() " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Handler for 0x34: marks the old cursor cells, checks the range, stores the target and starts
	 * the walk.
	 */
	private static void receiveCursorPosition(DataInputStream input) throws IOException {
		int markIndex = current.cursorX + (current.cursorY * 6);
		current.bufferA[markIndex] = 1;
		current.bufferA[markIndex + 1] = 1;

		int newTargetX = input.readByte();
		int newTargetY = input.readByte();
		if (!isCursorOnBoard(newTargetX, newTargetY)) {
			throw new IOException("cursor out of range: " + newTargetX + "," + newTargetY);
		}
		current.targetCursorX = (byte) newTargetX;
		current.targetCursorY = (byte) newTargetY;
		cursorMoving = true;
	}

	/**
	 * x must leave room for the right cell of the two-cell cursor (0 to 4), and the right cell's
	 * index must be inside the board.
	 */
	private static boolean isCursorOnBoard(int x, int y) {
		return x >= 0 && x < 5 && y >= 0 && (x + (y * 6) + 1) < current.boardCells.length;
	}

    private int comboLength;
    private long lastScore;
    int countdownSeconds = 0;
    
    /**
     * Starts a swap of the two cells under the cursor. Swaps are allowed when gameState is 2, or 1
     * in round 0 with bonusEnabled off.
     */
    private void markSwappableCells() {
        if ((Game.gameState != 2) && (Game.gameState != 1 || Game.phase != 0 || bonusEnabled)) {
            return;
        }
        int n = cursorX + cursorY * 6;
        // Garbage pieces cannot be swapped.
        if ((boardCells[n] >= 10 && boardCells[n] <= 21) || (boardCells[n + 1] >= 10 && boardCells[n + 1] <= 21)) {
            return;
        }
        // Two stable cells slide toward each other (+1 and -1), and a single stable cell slides
        // into a free neighbour. advanceFrame then moves the offsets and exchanges the values.
        if (isStable(n) && isStable(n + 1)) {
            cellOffsetX[n] = 1;
            cellOffsetX[n + 1] = -1;
            needsGravity = true;
        } else {
            if (isStable(n) && isCellFree(n + 1)) {
                cellOffsetX[n] = 1;
                needsGravity = true;
            }
            if (isStable(n + 1) && isCellFree(n)) {
                cellOffsetX[n+1] = -1;
                needsGravity = true;
            }
        }
        // needsGravity stays set only while the board is busy, and it keeps processFallingPieces
        // from running until then.
        if (needsGravity && isIdle()) {
            needsGravity = false;
        }
        // Swaps on the active board during a match are sent to the opponent.
        if (active && !gameOver && !inGame) {
            sendBoardState();
        }
    }
    /**
     * Every cursor move marks the old cells for redraw. On the active board it also tries to send
     * the new position.
     */
    private void moveCursorLeft() {
        if (cursorX > 0) {
            markCellDirty();
            --cursorX;
            if (active) {
                needUpdateOnly = true;
                flushPendingDrop();
            }
        }
    }
    private void moveCursorRight() {
        if (cursorX < 4) {
            markCellDirty();
            ++cursorX;
            if (active) {
                needUpdateOnly = true;
                flushPendingDrop();
            }
        }
    }
    private void moveCursorDown() {
        // The cursor can rise up to displayLevel, the top occupied row capped at level2.
        if (cursorY < displayLevel) {
            markCellDirty();
            ++cursorY;
            if (active) {
                needUpdateOnly = true;
                flushPendingDrop();
            }
        } 
    }
    /**
     * Steps the menu cursor back, wrapping from the first entry to the last, and restarts the
     * dialog blink timer.
     */
    private void cyclePrevCursor() {
        this.cursorIndex = ((this.cursorIndex == 0) ? (this.cursorLimit - 1) : (this.cursorIndex - 1));
        MenuDialog.resetTimer();
    }
    private void moveCursorUp() {
        // Row 1 is the lowest cursor row. A further press there runs checkBoardCleared instead of
        // moving.
        if (cursorY > 1) {
            markCellDirty();
            --cursorY;
            if (active) {
                needUpdateOnly = true;
                flushPendingDrop();
            }
        } else {
            checkBoardCleared();
        }
    }
    /**
     * Steps the menu cursor forward, wrapping from the last entry to the first.
     */
    private void cycleNextCursor() {
        this.cursorIndex = ((this.cursorIndex == this.cursorLimit - 1) ? 0 : (this.cursorIndex + 1));
        MenuDialog.resetTimer();
    }
    private void markCellDirty() {
        int n = cursorX + cursorY * 6;
        bufferA[n] = 1;
        bufferA[n + 1] = 1;

    }
    /**
     * In a match the position is sent at most once per 500 ms since the last send. A skipped send
     * leaves needUpdateOnly set, which makes updateActiveGame call markConnectedGroups.
     */
    private void flushPendingDrop() {
        if (gameState == 2) {
            if (System.currentTimeMillis() - lastSendTime > 500L) {
                sendCursorMove();
            } else {
                return;
            }
        }
        needUpdateOnly = false;
    }

    /**
     * Builds the one-byte 0x38 request, and the receiver answers with a full state packet.
     * processOutgoing sends it from outBuffer.
     */
    private static void sendUpdateRequest() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(56);
            outBuffer = byteArrayOutputStream.toByteArray();
        }
        catch (Exception ex) {
            LogMidlet.log("netSendUpdateRequest() " + ex);
            ex.printStackTrace();
        }
    }
    
    /**
     * Sends 0x35, and the receiver runs checkBoardCleared on its copy through endRound.
     */
    private static void sendGrowRequest() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(53);
            sendBytes(byteArrayOutputStream.toByteArray(), true);
        }
        catch (Exception ex) {
            LogMidlet.log("netSendGrow() " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Builds the 0x3c loss report with lastScore for processOutgoing. The receiver compares scores
     * in readSyncResult.
     */
    private void sendLost() {
        try {
            gameFinished = false;
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(60);
            dataOutputStream.writeLong(lastScore);
            outBuffer = byteArrayOutputStream.toByteArray();
        }
        catch (Exception ex) {
            LogMidlet.log("netSendLost() " + ex);
            ex.printStackTrace();
        }
    }
    
    /**
     * Handles the opponent's 0x3c report, which is used only if its byte equals lastCellY. If this
     * round is not yet decided, an equal score is settled by joinCode < lastCellY and a lower
     * opponent score is a win. It then replies with 0x43, marks the round over and, in a match
     * round, freezes the inactive board.
     */
    private void readSyncResult(final DataInputStream dataInputStream) throws IOException {
        errorLogged = false;
        gameFinished = false;
        final long long1 = dataInputStream.readLong();
        if (lastCellY == dataInputStream.readByte()) {
            if (!confirmed) {
                if (lastScore == long1) {
                    confirmed = (joinCode < lastCellY);
                }
                else if (lastScore > long1) {
                    confirmed = true;
                }
            }
            Mid.vibrate(1000);
            sendConfirmResult();
            exitRequested2 = true;
            if (gameState == 2) {
                Game.current.localPaused = true;
                Game.current.countdown = 0;
                Game.current.deadline = Game.attackPower;
                Assets.spawnEffect(Game.current.boardLeft, Game.baseY - Game.boardColumns * Game.cellSize2, Game.activeStage, Game.boardColumns * Game.cellSize2, 5L, 20); 
            }
        }
    }

    /**
     * Sends 0x43 with this side's confirmed flag.
     */
    private static void sendConfirmResult() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(67);
            dataOutputStream.writeByte(confirmed ? 1 : 0);
            sendBytes(byteArrayOutputStream.toByteArray(), true);
        }
        catch (IOException ex) {
            LogMidlet.log("sendConfirmResult");
            ex.printStackTrace();
        }
    } 
    /**
     * A value other than 1 from the opponent makes this side the winner. It wakes the run loop
     * through lock.
     */
    private static void receiveConfirmResult(final DataInputStream dataInputStream) throws IOException {
        if (1 != dataInputStream.readByte()) {
            confirmed = true;
        }
        exitRequested2 = true;
        synchronized (Game.lock) {
            Game.lock.notify();
        }
    }
    /**
     * Handler for 0x35: runs checkBoardCleared on the inactive copy.
     */
    private static void endRound() throws IOException {
        current.checkBoardCleared();
    }

    /**
     * Sets boardFull. When no warning runs, it checks row boardColumns: if the row is empty,
     * boardEmpty adds one extra pixel of rise on the next advanceRows, and the active board in a
     * match also sends 0x35.
     */
    private void checkBoardCleared() {
        boardFull = true;
        if(lastLevel != 0){ return; }
        boolean f = false;
        for (int i = boardCells2; i < boardCells2 + 6; ++i) {
            if (boardCells[i] != 0) {
                f=true;
                break;
            }
        }
        if (!f) {
            boardEmpty = true;
            if (!active) {
                return;
            }
            if (inGame) {
                return;
            }
            sendGrowRequest();
        }
    }

    /**
     * Returns whether row boardColumns holds any cell and flags those columns in cellsSmall. A
     * column that becomes newly flagged restarts the flash scroll. Then it walks down each column
     * and extends the flags across any garbage piece it meets.
     */
    private boolean markConnectedGroups() {
        boolean b = false;
        for(int y=boardCells2; y<boardCells2+6; y++){
            if(boardCells[y] != 0){
                if(cellsSmall[y%6]==0){
                    lastColumnHeight = 0;
                }
                cellsSmall[y%6] = 1;
                b = true;
            } else {
                // y - boardCells2 is the column, the same as y % 6, because boardCells2 is a
                // multiple of 6.
                cellsSmall[y - boardCells2] = 0;
            }
        }
        if(b){
            for(int y=boardCells2; y<boardCells2+6; y++){
                int x=y;
                while(true){
                    if(boardCells[x] == 0){
                        break;
                    }
                    if( boardCells[x]>=10 && boardCells[x]<=21){
                        if(x%6 != 5){
                            for(int r=x+1; boardCells[r]>=10 && boardCells[r]<=21; r++){
                                if(cellsSmall[r%6] != 0){
                                    break;
                                }
                                cellsSmall[r%6] = 1;
                                if(r%6 == 5){
                                    break;
                                }
                            }
                        }
                        if(x%6 != 0){
                            for(int l=x-1; boardCells[l]>=10 && boardCells[l]<=21; l--){
                                if(cellsSmall[l%6] != 0){
                                    break;
                                }
                                cellsSmall[l%6] = 1;
                                if(l%6 == 0){
                                    break;
                                }
                            }
                        }
                    }
                    x-=6;
                    if(x<=0){
                        break;
                    }
                }
            }
        }
        return b;
    }

    /**
     * Raises the stack through updateDropTimer and raiseBoard. Once fallCounter passes a cell
     * height, every row shifts up one index, a new row 0 is drawn, and the attack and garbage
     * records move with the board. Nothing happens while row 23 holds a cell.
     */
    private void advanceRows() {
        int n;
        for (n = 138; n < 144; ++n) {
            if (boardCells[n] != 0) {
                return;
            }
        }
        // boardEmpty from checkBoardCleared adds one extra pixel of rise.
        if (boardEmpty) {
            raiseBoard();
        }
        updateDropTimer();
        if (fallCounter > cellSize2) {
            // closed keeps sendGameState and receiveGameState away from the arrays during the
            // shift.
            closed = true;
            // The cursor moves up with the stack so it stays on the same cells.
            if (cursorY < boardColumns) ++cursorY;
            int y;
            for(int x=0; x<6; x++){
                for(y=23; y>=1; y--){
                    int n1 = x+6*y;
                    boardCells[n1]=boardCells[n1-6];
                    bufferD[n1]=bufferD[n1-6];
                    if(bufferD[n1] != 0){
                        clearFlashPending = true;
                    }
                    bufferE[n1]=bufferE[n1-6];
                    if (n1 < cellOffsetY.length) {
                        cellOffsetY[n1] = cellOffsetY[n1 - 6];
                        if (n1 < cellOffsetX.length) {
                            cellOffsetX[n1] = cellOffsetX[n1 - 6];
                        }
                    }
                }
            }
            for (n = 0; n < 6; ++n) {
                cellOffsetX[n] = 0;
                cellOffsetY[n] = 0;
                bufferE[n] = 0;
                bufferD[n] = 0;
                bufferA[n + 6] = 1;
                // New row-0 cells may be any type. Each differs from the cell above it and from
                // its left neighbour.
                boardCells[n] = pickCellValue(n, true);
            }
            for(y=0; y<attackList.size(); y++){
                this.getAttack(y).advanceRow();
            }
            for(y=0; y<garbageRows.size(); y++){
                this.getGarbageRow(y).advance();
            }
            fallCounter = 0;
            closed = false;
            boardEmpty = false;
            fillActive = true;
        }
    }

    // Picks a random piece that differs from its vertical neighbour and its left neighbour.
    private byte pickCellValue(int spareCellY, boolean checkBelow) {
        byte b;
        do {
            // With checkBelow, the draw may be any type and must differ from the cell at index+6.
            // Without it, only plain colours are drawn and must differ from index-6. The cell at
            // index-1 is checked unless index is 0.
            b = pickCellValue(!checkBelow);
        } while ((checkBelow ? b == boardCells[spareCellY + 6] : spareCellY >= 6 && b == boardCells[spareCellY - 6])
                || spareCellY != 0 && b == boardCells[spareCellY - 1]);
        return b;
    }

    /**
     * One gravity pass from the bottom row up. Every cell with an empty cell below moves one step
     * through dropCell, and garbage falls as whole rows only when the span below is free. Returns
     * whether anything moved or is still moving; an error is logged and counts as movement.
     */
    private boolean applyGravity() {
        int i = 0;
        try {
            ++gameOverCode;
            boolean b = false;
            for (int y = 0; y < 23; y++) {
                for (int x = 0; x < 6; x++) {
                    i = x + 6 * y;
                    if (0 != boardCells[i + 6] && 0 == boardCells[i]) {
                        // Inside the offset arrays, a cell already falling keeps falling, and a
                        // cell whose target a neighbour is sliding into waits. A 16 piece skips
                        // these checks unless the board is frozen.
                        if (i + 6 < cellOffsetY.length && (boardCells[i + 6] != 16 || localPaused)) {
                            if (cellOffsetY[i + 6] != 0) {
                                b = true;
                                dropCell(i + 6);
                                continue;
                            }
                            if ((x < 5 && cellOffsetX[i + 1] < 0) || (x > 0 && cellOffsetX[i - 1] > 0)) {
                                continue;
                            }
                        }
                        if (boardCells[i + 6] >= 10 && boardCells[i + 6] <= 21) {
                            // A single-row piece falls only when every cell under it is empty and
                            // not being slid into.
                            if (boardCells[i + 6] == 19) {
                                int start = i + 6;
                                boolean free = true;
                                i++;
                                for (; boardCells[i + 6] != 21; i++) {
                                    if ((boardCells[i] != 0) || ((i % 6 != 0) && (i < cellOffsetX.length) && (cellOffsetX[i - 1] > 0))) {
                                        free = false;
                                    }
                                }
                                int end = i + 6;
                                if ((boardCells[i] != 0) || (i % 6 != 5 && i + 1 < cellOffsetX.length && cellOffsetX[i + 1] < 0)) {
                                    free = false;
                                }
                                // continue scanning after the block's right edge
                                x = end % 6;
                                if (free) {
                                    b = true;
                                    // Below row boardColumns+1 the piece falls pixel by pixel
                                    // through dropCell; higher up it moves a whole cell at once.
                                    if (y + 1 < boardColumns + 2) {
                                        for (i = start; i <= end; i++) {
                                            dropCell(i);
                                        }
                                    }
                                    else {
                                        for (i = start; i <= end; i++) {
                                            boardCells[i - 6] = boardCells[i];
                                            boardCells[i] = 0;
                                        }
                                    }
                                }
                            }
                            else if (boardCells[i + 6] == 16 || boardCells[i + 6] == 13 || boardCells[i + 6] == 10) {
                                int start = i + 6;
                                boolean free = true;
                                i++;
                                for (; boardCells[i + 6] != 18 && boardCells[i + 6] != 15 && boardCells[i + 6] != 12; i++) {
                                    if ((boardCells[i] != 0) || ((i % 6 != 0) && (i < cellOffsetX.length) && (cellOffsetX[i - 1] > 0))) {
                                        free = false;
                                    }
                                }
                                if ((boardCells[i] != 0) || (i % 6 != 5 && i + 1 < cellOffsetX.length && cellOffsetX[i + 1] < 0)) {
                                    free = false;
                                }
                                int end = i + 6;
                                x = end % 6;
                                if (free) {
                                    b = true;
                                    lockedCell = (short) start;
                                    boolean overflow = false;
                                    i = start + 6;
                                    int height = 2;
                                    // measure how many rows the block spans
                                    while (boardCells[i] >= 10 && boardCells[i] <= 21 && boardCells[i] != 10) {
                                        i += 6;
                                        height++;
                                        if (i > 144) {
                                            overflow = true;
                                            break;
                                        }
                                    }
                                    comboLength = height;
                                    if (boardCells[i] < 10 || boardCells[i] > 21 || overflow) {
                                        height--;
                                    }
                                    int row = 0;
                                    // A block that ends below row boardColumns+2 falls smoothly.
                                    // Otherwise its lower rows fall smoothly and the rows above
                                    // move a whole cell once the lower part has moved.
                                    if (y + height < boardColumns + 2) {
                                        for (; row < height; row++) {
                                            for (i = start; i <= end; i++) {
                                                dropCell(i);
                                            }
                                            start += 6;
                                            end += 6;
                                        }
                                    }
                                    else {
                                        if (y + 1 < boardColumns + 2) {
                                            boolean moved = false;
                                            for (; row < boardColumns + 1 - y; row++) {
                                                for (i = start; i <= end; i++) {
                                                    if (dropCell(i)) {
                                                        moved = true;
                                                    }
                                                }
                                                start += 6;
                                                end += 6;
                                            }
                                            if (moved) {
                                                for (; row < height; row++) {
                                                    for (i = start; i <= end; i++) {
                                                        boardCells[i - 6] = boardCells[i];
                                                        boardCells[i] = 0;
                                                        bufferD[i - 6] = bufferD[i];
                                                        bufferD[i] = 0;
                                                    }
                                                    start += 6;
                                                    end += 6;
                                                }
                                            }
                                            continue;
                                        }
                                        for (; row < height; row++) {
                                            for (i = start; i <= end; i++) {
                                                boardCells[i - 6] = boardCells[i];
                                                boardCells[i] = 0;
                                            }
                                            start += 6;
                                            end += 6;
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            // Ordinary cells fall by offset through dropCell below row
                            // boardColumns+1, which moves the value once the offset reaches a full
                            // cell; higher up they drop a whole cell at once.
                            b = true;
                            byte[] clearArray;
                            if (y < boardColumns + 1) {
                                dropCell(i + 6);
                                if (cellOffsetY[i + 6] < blockSize) {
                                    continue;
                                }
                                boardCells[i] = boardCells[i + 6];
                                boardCells[i + 6] = 0;
                                cellOffsetY[i + 6] = 0;
                                if (bufferD[i + 6] < 1) {
                                    continue;
                                }
                                bufferD[i] = bufferD[i + 6];
                                clearArray = bufferD;
                            }
                            else {
                                boardCells[i] = boardCells[i + 6];
                                clearArray = boardCells;
                            }
                            clearArray[i + 6] = 0;
                        }
                    }
                }
            }
            return b;
        }
        catch (Throwable t) {
            LogMidlet.log("Game3.boardGravity() boardGRav, i: " + i + ", t: " + t);
            t.printStackTrace();
            return true;
        }
    }

    /**
     * Adds stepDelay to a cell's fall offset. When the offset reaches cellSize2, the value and its
     * chain marker move one index down, the offset resets and the method returns true. With
     * 10-pixel steps and 13-pixel cells the move happens on the second call.
     */
    private boolean dropCell(final int n) {
        cellOffsetY[n] += stepDelay;
        bufferA[n] = 1;
        if (cellOffsetY[n] >= cellSize2) {
            boardCells[n - 6] = boardCells[n];
            boardCells[n] = 0;
            if (bufferD[n] >= 1) {
                bufferD[n - 6] = bufferD[n];
                bufferD[n] = 0;
            }
            cellOffsetY[n] = 0;
            bufferA[n - 6] = 1;
            // When the tracked block lands on something (any filled cell from n-12 to n-7), the
            // landing shake starts for one second and blocks of 2 or more rows may vibrate the
            // device once.
            if (n == lockedCell) {
                if (lastLockCell != lockedCell) {
                    boolean freeRow = true;
                    for (int i = n - 6 - 6; i < n - 6; ++i) {
                        if (i >= 0 && boardCells[i] != 0) {
                            freeRow = false;
                            break;
                        }
                    }
                    if (!freeRow) {
                        if (LoungeScreen.soundEnabled) {
                            reconnect = true;
                        }
                        lastLockCell = (short)(lockedCell - 6);
                        lastMoveTime = System.currentTimeMillis();
                        lockActive = true;
                        Game.needsRedraw = true;
                        if (comboLength >= 2) {
                            if (active && pendingSound) {
                                Mid.vibrate(1000);
                            }
                        }
                        pendingSound = false;
                    }
                    return true;
                }
                else {
                    lastLockCell -= 6;
                }
            }
            else if (isBlockCell(n)) {
                boolean freeRow = true;
                for (int i = n - 6 - 6; i < n - 6; ++i) {
                    if (boardCells[i] != 0) {
                        freeRow = false;
                        break;
                    }
                }
                if (!freeRow) {
                    reconnect = true;
                }
                return true;
            }
            return true;
        }

        return false;
    }

    private boolean isBlockCell(int n) {
        if (boardCells[n] >= 10 && boardCells[n] <= 21) {
            return true;
        }
        return false;
    }

    /**
     * Draws the round intro while finished is set.
     */
    private void updatePanel() {
        if (finished) {
            drawRoundIntro();
        }
    }
    
    /**
     * Draws both boards during a match round or a non-host round-0 wait, then the bottom strip
     * when drawPending is set.
     */
    private void renderFrame() {
        if (Game.needsRedraw) {
            Game.needsRedraw = true;
        }
        if (Game.needsRedraw) {
            drawBackground();
        }
        Game.graphics.setColor(16777215);
        if ((Game.gameState == 2) || (Game.gameState == 1 && Game.phase == 0 && !bonusEnabled && !isHost)) {
            drawBoardCells();
            current.drawBoardCells();
        }
        // needsRedraw, which forces full redraws, is cleared only when neither board is shaking.
        if (!lockActive && !current.lockActive) {
            Game.needsRedraw = false;
        }
        if (Game.drawPending) {
            renderFrame2();
            Game.drawPending = false;
        }
    }

    /**
     * Blacks out the area above baseY and draws the grey background image.
     */
    private static void drawBackground() {
        Game.graphics.setColor(-16777216);
        Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        Game.graphics.fillRect(0, 0, Game.screenWidth, Game.baseY);
        Game.graphics.drawImage(Game.backgroundImage2, 0, 0, 20);
        Game.needsRedraw = true;
    }

    /**
     * Between rounds in a match, once the result has been prepared: shows a prompt to start when
     * animationTime is set or less than 30 of the 60 seconds have passed, otherwise a countdown in
     * seconds. Before that it shows the checking-result box.
     */
    private void updateRoundTimer() {
        if (inGame) {
            return;
        }
        System.currentTimeMillis();
        if (roundPrepared) {
            if (!confirmDialog) {
                if (Game.animationTime != 0L || (roundDeadline + 60000L - 30000L) >= System.currentTimeMillis()) {
                    if (!bonusEnabled && Game.phase == 0 && Game.gameState == 1) {
                        return;
                    }
                    if (!gameFinished && !bonusAvailable && !MenuDialog.visible) {
                        drawMessageBox("Press 'START' to proceed to the next round");
                    }
                } else {
                    int remaining = (int) (roundDeadline + 60000L - System.currentTimeMillis()) / 1000;
                    drawCenteredHeader(remaining + " seconds until next round", 0);
                    if (countdownSeconds != remaining) {
                        Game.needsRedraw = true;
                        Game.needsRedraw = true;
                        countdownSeconds = remaining;
                    }
                }
            } 
        }
        else {
            drawResult();
            moveIndex++;
        }
    }
    /**
     * Match-over screen: a rematch banner when dialogState or the login state is 1, otherwise the
     * result menu or the waiting text. Connection errors open a dialog once: states 6 and 3 with
     * style 1, state 7 with style 4.
     */
    private void paintStatusOverlay() {
        Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        moveIndex++;
        if (dialogState == 1 || frameCount == 1) {
            final int drawTitle = drawHeader();
            Assets.drawCenteredText(Game.graphics, "GAME OVER", drawTitle);
            final int n = drawTitle + (Assets.titleFont.getHeight() + 10) + 50;
            Mid.smallFont.drawStringCentered(Game.graphics, "ARRANGING REMATCH", Game.screenWidth >> 1, n);
            Mid.smallFont.drawStringCentered(Game.graphics, "PREPARE FOR MAYHEM", Game.screenWidth >> 1, n + (Mid.smallFont.charHeight + 10));
        }
        else {
            if (!suspended) {
                if (connectionStatus == 0) {
                    if (animStart == 0L) { animStart = System.currentTimeMillis(); }
                    drawGameOver();
                }
                else if (connectionStatus == 1) {
                    final int drawTitle2 = drawHeader();
                    Assets.drawCenteredText(Game.graphics, "GAME OVER", drawTitle2);
                    int n2 = drawTitle2 + (Assets.titleFont.getHeight() + 10) + 50;
                    if (gameResult == -1) {
                        Mid.smallFont.drawStringCentered(Game.graphics, "WAITING FOR " + opponentName, Game.screenWidth >> 1, n2);
                        n2 += Mid.smallFont.charHeight;
                        Mid.smallFont.drawStringCentered(Game.graphics, "TO ACCEPT OR DECLINE", Game.screenWidth >> 1, n2);
                        n2 += Mid.smallFont.charHeight;
                        Mid.smallFont.drawStringCentered(Game.graphics, "YOUR REMATCH REQUEST", Game.screenWidth >> 1, n2);
                        n2 += Mid.smallFont.charHeight * 2;
                        Mid.smallFont.drawStringCentered(Game.graphics, "PRESS ANY KEY TO CANCEL", Game.screenWidth >> 1, n2);
                    }
                }
            }
            if (dialogState == 6 || dialogState == 3) {
                if (!MenuDialog.visible) {
                    MenuDialog.show(connection.errorTitle, connection.errorText, 1);
                }
            }
            else if (dialogState == 7){
                if (!MenuDialog.visible) {
                    MenuDialog.show(connection.errorTitle, connection.errorText, 4);
                }
            }
        }
    }

	private static long fps;
	static long pauseStartMs;
	static int bonusPoints;

	/**
	 * Draws the top status bar and HUD icons.
	 */
	private void drawStatusBar() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(boardImage, centerX + 4, baseY, 36);
		graphics.drawImage(boardImage, centerX + 9, baseY, 36);
		graphics.drawImage(frameTopImage, centerX, baseY, 36);
		int offset = 0;
		graphics.drawImage(boardImage, 1 - offset, baseY, 36);
		graphics.drawImage(boardImage, screenWidth, baseY, 40);
		// While lastLevel counts down, the bar shrinks linearly with lastLevel out of 750. With 60
		// pixels available and lastLevel 250 it is 60 - 20 = 40. An effect is drawn at its end
		// whenever the width changes.
		int extra = (rivalBoard.lastLevel > 0) ? 3 : 0;
		if (rivalBoard.lastLevel > 0) {
			int availableWidth = hudRightX - endImage.getWidth()
					- backgroundImage.getWidth() - hudLeftX;
			int newBarWidth = availableWidth - ((rivalBoard.lastLevel * availableWidth) / 750);
			if (newBarWidth != barWidth) {
				barWidth = newBarWidth;
				if (rivalBoard.lastLevel < 375) {
					Assets.drawEffect(hudLeftX
							+ barWidth + backgroundImage.getWidth(), baseY
							- (boardColumns * cellSize2), 0L, Assets
							.getEffectImage(6));
				} else {
					Assets
							.drawEffectRepeat(hudLeftX + barWidth
									+ backgroundImage.getWidth(), baseY
									- (boardColumns * cellSize2), 0L, Assets
									.getEffectImage(6));
				}
			}
			int sx = hudLeftX;
			graphics.setClip(hudLeftX, 0, (backgroundImage.getWidth() + barWidth), screenHeight);
			// The bar image is tiled, each copy overlapping the previous one by extra pixels.
			while (sx < hudLeftX + (backgroundImage.getWidth() + barWidth)) {
				graphics.drawImage(backgroundImage, sx, baseY
						- (boardColumns * cellSize2), 36);
				sx += backgroundImage.getWidth();
				sx -= extra;
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(backgroundImage, hudLeftX + barWidth + extra, baseY
					- boardColumns * cellSize2, 36);
		} else {
			graphics.drawImage(backgroundImage, hudLeftX, baseY
					- boardColumns * cellSize2, 36);
		}
		graphics.drawImage(endImage, hudRightX, baseY - boardColumns * cellSize2,
				40);
		graphics.drawImage(backgroundImage, hudSecondX, baseY - boardColumns * cellSize2, 36);
		graphics.drawImage(endImage, hudSecondRightX, baseY
				- boardColumns * cellSize2, 40);
	}

	/**
	 * Starts the pause timer when paused.
	 */
	static void startPauseTimer() {
		// Only outside a match round, so time spent under dialogs does not count as play time.
		if (inGame && !bannerShown) {
			pauseStartMs = System.currentTimeMillis();
			bannerShown = true;
		}
	}

	/**
	 * Stops the pause timer and accumulates paused duration.
	 */
	static void stopPauseTimer() {
		if (bannerShown) {
			bannerShown = false;
			// Moving the start forward by the pause keeps now - pauseTotalMs equal to unpaused
			// play time; a 4-second pause adds 4000.
			pauseTotalMs += System.currentTimeMillis() - pauseStartMs;
		}
	}

	/**
	 * Called on the canvas thread. With a dialog, overlay or the in-game menu up, it redraws
	 * everything under that layer and then the layer on every call. Otherwise it stops the pause
	 * clock and draws what the state flags mark as changed.
	 */
	final void paint(Graphics g) {
		graphics = g;
		// Counts painted frames for blinking and delays elsewhere.
		attackPower++;
		if (MenuDialog.visible || Assets.isOverlayActive() || cancelVisible) {
			startPauseTimer();
			needsRedraw = true;
			drawBackground();
			if (gameState == 4 && !effectActive) {
				paintStatusOverlay();
			} else {
				if (gameState != 3 && gameState != 4
						&& (gameState == 2
							|| (((gameState == 1) && phase == 0 && !bonusEnabled && !isHost)) || !inGame && !exitRequested2)) {
					drawBoardCells();
				}
				if (gameState != 3 && gameState != 4) {
					if (gameState == 2
							|| (((gameState == 1) && phase == 0 && !bonusEnabled && !isHost)) || !inGame && !exitRequested2) {
						current.drawBoardCells();
					}
					drawStatusBar();
				}

				clearFlag = true;
				renderFrame2();

				if (opponentReady && !gameFinished && phase == 0 && inGame) {
					showMatchStatus();
				}
			}
			if (MenuDialog.visible) {
				if (!MenuDialog.drawMenu(graphics)) {
					clearFlag = true;
					needsRedraw = true;
					drawPending = true;
					effectActive = false;
				}
				animating = false;
			}
			if (Assets.isOverlayActive()) {
				// When the overlay finishes, the game ends: the run loop stops on needsMenuRedraw
				// and menuShown.
				if (Assets.drawOverlay(graphics)) {
					confirmRestart = false;
					autoStart = true;
					confirmed = false;
					gameOver = true;
					needsMenuRedraw = true;
					exitRequested2 = true;
					menuShown = false;
				}
				animating = false;
			}
			if (cancelVisible) {
				drawInGameMenu(g);
				animating = false;
				confirmQuit = false;
			}
			return;
		}
		// end suspend logic
		stopPauseTimer();

		// Connection state 9 shows a coverage dialog and skips all drawing.
		if (connection.getGameState() == 9) {
			if (!MenuDialog.visible) {
				MenuDialog.show("OUT OF COVERAGE", "OK to continue",
						1);
			}
			return;
		}

		if (gameState == 1 || gameState == 2 || gameState == 3) {
			if (!flagged) {
				renderFrame();
				drawStatusBar();
				if (!tutorialMode) {
					if (matchActive) {
						if (bonusAvailable || confirmDialog) {
							if (!MenuDialog.visible) {
								showMatchStatus();
							}
						}
					} else if (currentMode == null) {
						// The searching hint is shown for 50 of every 70 frames.
						if (attackPower % 70 < 50) {
							showSearchingMessage();
						}
					}
				}
				if (!initialized && (attackPower + 1) % 70 == 50) {
					initialized = true;
				}
			}
			if (gameState == 1) {
				updatePanel();
			}
			if (gameState == 3) {
				updateRoundTimer();
				return;
			}
			return;
		}
		if (gameState == 4) {
			paintStatusOverlay();
		}
	}

	private void renderFrame2() {
		drawBoardBuffer();
	}

	/**
	 * Draws the double-buffered board and overlays.
	 */
	private void drawBoardBuffer() {
		// The bottom strip is drawn into an off-screen image of bufferHeight rows, translated so
		// that screen y baseY maps to its top row.
		if (backBuffer == null) {
			backBuffer = Image.createImage(screenWidth, bufferHeight);
		}
		Graphics g = backBuffer.getGraphics();
		g.translate(0, -baseY);
		// clearFlag repaints the whole strip: the left half in this board's colour, the right half
		// in the inactive board's, then the frame, names and round icons. It also flags every
		// label for redraw.
		if (clearFlag) {
			g.setClip(0, 0, screenWidth, screenHeight);
			int color = g.getColor();
			g.setColor(lastLevel > 1 ? leftColor
					: levelColors[levelIndex]);
			g.fillRect(0, baseY, screenWidth >> 1, bufferHeight);
			g.setColor(levelColors[current.levelIndex]);
			g.fillRect(screenWidth >> 1, baseY, screenWidth >> 1, bufferHeight);
			g.setColor(color);
			g.drawImage(frameBottomImage, 0, baseY, 20);
			int i = baseY + 5;
			int c = 0;
			Graphics ga = g;
			Mid.smallFont.drawString(ga, playerName, 12, i, 0 | 4);
			Mid.smallFont.drawString(ga, opponentName, 105, i, 0 | 4);
			for (int j = 0; j < 3; j++) {
				if (columnSlots[j] != 0) {
					g.setClip(iconX[j], iconY[j] + baseY,
							powerupWidth, powerupHeight);
					// The icon image holds two frames side by side: slot value 1 shows the left
					// frame, and any other nonzero value the right.
					if (columnSlots[j] == 1) {
						g.drawImage(hudIconImage, iconX[j], iconY[j] + baseY,
								20);
					} else {
						g.drawImage(hudIconImage, iconX[j] - powerupWidth,
								iconY[j] + baseY, 20);
					}
				}
			}
			needsLeftLabelRedraw = true;
			needsRightLabelRedraw = true;
			effectEnded = true;
			needsSideRedraw = true;
		}
		if (effectEnded) {
			if (!MenuDialog.visible) {
				drawSoftKeys(g);
			}
			effectEnded = false;
		}
		BitmapFont s = Mid.smallFont;
		// Labels use the menu font, and the previous font is restored after them.
		Mid.smallFont = Mid.menuFont;
		int blinkFlag;
		String str;
		int secondsLeft2;
		if (needsLeftLabelRedraw) {
			str = "";
			blinkFlag = 0;
			if (ownEffect != 0) {
				if (ownEffect == 1 || ownEffect == 2
						|| ownEffect == 6) {
					int timeLeft = (int) ((ownEffectStart + (long) effectDurations[ownEffect]) - System
							.currentTimeMillis());
					secondsLeft2 = timeLeft / 1000;
					str = ((StringBuffer) (new StringBuffer()).append(
							powerUpNames[ownEffect - 1]).append(":"))
							.append(secondsLeft2).toString();
					// Timed effect labels blink, hidden while attackPower % 10 is above 4.
					if (attackPower % 10 > 4) {
						blinkFlag = 1;
					}
				}
			} else if (hostRank != 0) {
				str = powerUpNames[hostRank - 1];
			}
			// Without a full clear, the old label area is painted over first, as wide as the wider
			// of the old and new text.
			if (!clearFlag) {
				g.setClip(0, 0, screenWidth, screenHeight);
				int color = g.getColor();
				g.setColor(lastLevel > 1	? leftColor
							: levelColors[levelIndex]);
				int w = Mid.smallFont.stringWidth(str);
				g.fillRect(labelOffsetX, labelY, (w > leftLabelWidth) ? w : leftLabelWidth, Mid.smallFont.charHeight);
				g.setColor(color);
			}
			if (blinkFlag == 0) {
				leftLabelWidth = Mid.smallFont.drawString(g, str, labelOffsetX, labelY, 0 | 4);
			}
			needsLeftLabelRedraw = false;
		}
		if (needsRightLabelRedraw) {
			str = "";
			blinkFlag = 0;
			if (leftPowerupTimer != 0) {
				if (leftPowerupTimer == 1
						|| leftPowerupTimer == 2
						|| leftPowerupTimer == 6) {
					int timeLeft = (int) ((leftPowerupEnd + (long) effectDurations[leftPowerupTimer]) - System
							.currentTimeMillis());
					secondsLeft2 = timeLeft / 1000;
					str = ((StringBuffer) (new StringBuffer()).append(
							powerUpNames[leftPowerupTimer - 1]).append(":"))
							.append(secondsLeft2).toString();
					if (attackPower % 10 > 4) {
						blinkFlag = 1;
					}
				}
			} else if (menuState != 0) {
				str = powerUpNames[menuState - 1];
			}
			if (!clearFlag) {
				g.setClip(0, 0, screenWidth, screenHeight);
				int color = g.getColor();
				g.setColor(levelColors[current.levelIndex]);
				int w = Mid.smallFont.stringWidth(str);
				g.fillRect(labelRightEdge, labelY, (w > rightLabelWidth) ? w : rightLabelWidth, Mid.smallFont.charHeight);
				g.setColor(color);
			}
			if (blinkFlag == 0) {
				rightLabelWidth = Mid.smallFont.drawString(g, str, labelRightEdge, labelY, 0 | 4);
			}
			needsRightLabelRedraw = true;
		}
		Mid.smallFont = s;
		if (needsSideRedraw) {
			if (!clearFlag) {
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				g.setClip((screenWidth >> 1) - 17, labelBottomY, 35, Mid.smallFont.charHeight);
				g.drawImage(frameBottomImage, 0, baseY, 20);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
			drawClock(g);
			needsSideRedraw = false;
		}
		graphics.drawImage(backBuffer, 0, baseY, 20);
		clearFlag = false;
	}

	/**
	 * Draws board cells and related effects for active/inactive boards.
	 */
	private void drawBoardCells() {
		// highScore and highLevel count the draws of the inactive and the active board.
		if (!active) {
			highScore++;
		} else {
			highLevel++;
		}
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipW = graphics.getClipWidth();
		int clipH = graphics.getClipHeight();
		// Clips to the board rectangle. Cells are then drawn relative to the board's cell origin,
		// raised by fallCounter.
		graphics.setClip(boardLeft, activeIndex, 6 * blockSize, (boardColumns * blockSize));
		int t2 = 0;
		int t3 = activeIndex + blockSize;
		int dx = boardLeft;
		int dy = t3 - fallCounter;
		long now;
		// During the landing shake, boards of blocks with 2 or more rows jitter vertically with
		// boardSeed for one second after lastMoveTime.
		if (lockActive) {
			now = System.currentTimeMillis();
			if (now - lastMoveTime < 1000) {
				if (comboLength >= 2) {
					dy += 1 - (boardSeed & 3);
				}
			} else {
				lockActive = false;
				drawPending = true;
				clearFlag = true;
			}
		}
		graphics.translate(dx, dy);
		for (int row = 0; row < 24; row++) {
			for (int col = 0; col < 6; col++) {
				int i = col + row * 6;
				if (boardCells[i] != 0) {
					comboBonus++;
				}
				// A cell is drawn on a full redraw, when it is marked dirty or clearing, or when
				// its value differs from the last drawn value.
				if (needsRedraw || (bufferA[i] != 0 || (bufferE[i] != 0))
						|| !(cellPrevValue[i] == boardCells[i])) {
					// a cell that only changed its value is marked for redrawing
					if (!needsRedraw && bufferA[i] == 0 && bufferE[i] == 0) {
						bufferA[i] = 1;
					}
					cellPrevValue[i] = boardCells[i];
					// Row 0 is clipped to the fallCounter pixels that have risen, with blockImage
					// over it. Garbage in row 0 is not drawn.
					if (row == 0) {
						if (bufferE[i] == 0) {
							bufferA[i] = 0;
						}
						if (0 != boardCells[i]) {
							if (boardCells[i] >= 10 && boardCells[i] <= 21) {
								continue;
							}
							graphics.setClip(col * cellSize2, (boardColumns
									- row - 1)
									* cellSize2, cellSize2, fallCounter);
							if (Mid.smallScreen || Mid.tallScreen) {
								if (fallCounter > 0) {
									drawCell(
											graphics,
											col
													* cellSize2
													- (((boardCells[i] & ~0x20) - 1) * cellSize2),
											(boardColumns - row - 1)
													* cellSize2, boardCells[i]);
									graphics.drawImage(blockImage, col
											* cellSize2, (boardColumns - row - 1)
											* cellSize2, 20);
								}
							} else {
								drawCell(graphics, col
										* cellSize2
										- (((boardCells[i] & ~0x20) - 1) * cellSize2),
										(boardColumns - row - 1) * cellSize2, boardCells[i]);
								graphics.drawImage(blockImage, col * cellSize2,
										(boardColumns - row - 1) * cellSize2, 20);
							}
						}
					} else if (0 != boardCells[i]) {
						if (bufferE[i] == 0) {
							bufferA[i] = 0;
						}
						warningLevel++;
						// Garbage with a clear timer below 30 blinks, drawn while timer % 6 is
						// below 3.
						if (bufferE[i] > 0 && boardCells[i] >= 10 && boardCells[i] <= 21
								&& bufferE[i] < 30) {
							// special cells blink while their timer runs
							if (3 > bufferE[i] % 6) {
								graphics.setClip(col * cellSize2, (boardColumns - row - 1)
										* cellSize2, blockSize, blockSize);
								drawCell(graphics, col
										* cellSize2
										- (((boardCells[i] & ~0x20) - 1) * cellSize2),
										(boardColumns - row - 1) * cellSize2, boardCells[i]);
							} else if (!needsRedraw) {
								drawBoardCell(col, row);
							}
						} else if (bufferE[i] <= 0
								|| (boardCells[i] >= 10 && boardCells[i] <= 21)) {
							int xOffset = (boardCells[i]
									& ~0x20) - 1;
							xOffset *= cellSize2;
							if (cellClearing[i] != 0) {
								drawBoardCell(col, row);
								cellClearing[i] = 0;
								bufferA[i] = 1;
							}
							// Cells past the end of cellOffsetX are drawn without a sideways
							// offset, and cells past cellOffsetY without any offset.
							if (i >= cellOffsetX.length) {
								if (i >= cellOffsetY.length) {
									if (!needsRedraw) {
										drawBoardCell(col, row);
									}
									graphics.setClip(col * cellSize2, (boardColumns
													- row - 1)
													* cellSize2, cellSize2, cellSize2);
									drawCell(graphics, col * cellSize2 - xOffset,
											(boardColumns - row - 1) * cellSize2,
											boardCells[i]);
								} else {
									if (!needsRedraw) {
										if (cellOffsetY[i] > 0) {
											drawBoardCell(col, row);
										}
									}
									int t1 = (boardColumns - row - 1)
											* cellSize2 + cellOffsetY[i];
									graphics.setClip(col * cellSize2, t1, cellSize2,
										cellSize2);
									drawCell(graphics, col * cellSize2
													- xOffset, (boardColumns
													- row - 1)
													* cellSize2
													+ cellOffsetY[i],
											boardCells[i]);
								}
							} else if (cellFlashing[i] == 0	|| lastLevel <= 0) {
								cellFlashing[i] = 0;
								if (!needsRedraw) {
									if (cellOffsetX[i] > 0
											|| cellOffsetY[i] > 0) {
										drawBoardCell(col, row);
									}
								}
								// The falling cell's top is clamped so that the cell stays above
								// the screen bottom.
								t2 = (boardColumns - row - 1) * cellSize2 + cellOffsetY[i] + cellSize2;
								int limit = screenHeight - graphics.getTranslateY();
								if (t2 > limit) {
									t2 = limit;
								}
								t2 -= cellSize2;
								int x = col * cellSize2 + cellOffsetX[i];
								graphics.setClip(x, t2, cellSize2, cellSize2);
								drawCell(graphics, x - xOffset,
										(boardColumns - row - 1) * cellSize2	+ cellOffsetY[i], boardCells[i]);
							} else {
								drawSlidingCell(i, col, row, xOffset);
							}
						} else if (MenuDialog.visible
								|| cancelVisible) {
						} else if (bufferE[i] < 30) {
							Assets.drawBlock(graphics, col * cellSize2, (boardColumns
											- row - 1)
											* cellSize2, Assets.blockSheet, boardCells[i]);
						} else if (bufferE[i] < 60) {
							if (boardCells[i] != 7) {
								if (!needsRedraw) {
									drawBoardCell(col, row);
								}
								int s = cellSize2;
								blockSize = s;
							} else if (bufferE[i] <= 60 - Assets.thresholds[2]) {
								Assets.drawBlock(graphics, col * cellSize2,
												(boardColumns - row - 1) * cellSize2, 
												Assets.blockSheet, boardCells[i]);
							}
						}
					} else if (bufferA[i] != 0) {
						if (!needsRedraw) {
							drawBoardCell(col, row);
						}
						bufferA[i] = 0;
					}
				}
			}
		}
		graphics.setClip(boardLeft - dx, activeIndex
				- dy, 6 * blockSize, (boardColumns * blockSize));
		// During the warning, with no match hold, each flagged column marks one cell as flashing
		// at the row given by lastColumnHeight, so the mark scrolls up the board.
		if (lastLevel > 0) {
			if (countdown == 0) {
				for (int k = 0; k < 6; k++) {
					graphics.setClip(boardLeft - dx, (cellsSmall[k] - 2)
							* cellSize2, 6 * cellSize2, (boardColumns
							- cellsSmall[k] + 1)
							* cellSize2);
					if (cellsSmall[k] != 0) {
						int d = (boardColumns + 1) * cellSize2 - lastColumnHeight;
						int ri = d / cellSize2;
						int idx = k + ri * 6;
						cellFlashing[idx] = 1;
						bufferA[idx] = 1;
					}
				}
			}
		}
		graphics.setColor(-1);
		graphics.setClip(-dx, -dy, screenWidth, screenHeight);
		boolean gr = false;
		boolean fr = false;
		// Garbage score records are consumed on every draw. Attack records are drawn, shifted for
		// the inactive board, and removed. On the active board attacks play the multiply sound,
		// and score records alone play the combo sound.
		for (int ig = 0; ig < garbageRows.size(); ig++) {
			getGarbageRow(ig);
			if (active) {
				gr = true;
			}
			garbageRows.removeElementAt(ig--);
		}
		for (int ig = 0; ig < attackList.size(); ig++) {
			CellCounter ec = getAttack(ig);
			if (active) {
				fr = true;
				ec.draw(0);
			} else {
				ec.draw(boardLeft - rivalBoard.boardLeft);
			}
			attackList.removeElementAt(ig--);
		}
		if (active) {
			if (fr) {
				if (!MenuDialog.visible) {
					Mid.playMultiplySound();
				}
			} else if (gr	&& !MenuDialog.visible) {
				Mid.playComboSound();
			}
		}
		graphics.translate(-dx, -dy);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// The clock is redrawn once per new second.
		if (active && secondsElapsed != bonusCounter) {
			bonusCounter = secondsElapsed;
			drawPending = true;
			needsSideRedraw = true;
		}
		// In a match round both cursors are drawn; otherwise only the active one.
		if (!inGame || active) {
			t2 = activeIndex + (boardColumns - cursorY) * blockSize	- fallCounter;
			graphics.drawImage(cursorImage, boardLeft + cursorX * blockSize, t2, 20);
		}
		if (active && showDebugOverlay) {
			int fh = graphics.getFont().getHeight();
			int hw = screenWidth >> 1;
			graphics.setColor(0x000000);
			graphics.fillRect(hw, 5, hw, (fh << 1) + fh);
			graphics.setColor(0xFFFFFF);
			StringBuffer sb = new StringBuffer();
			sb = sb.append("FPS: ").append((int) fps);
			sb = sb.append(" Dts: ").append(bonusPoints);
			graphics.drawString(sb.toString(), hw, 5, 20);
			sb = new StringBuffer();
			sb = sb.append("tkC: ").append(boardSeed);
			sb = sb.append(" frC: ").append(frameDebugCount);
			graphics.drawString(sb.toString(), hw, 5 + fh, 20);
			if (frameDebugCount != 0) {
				sb = new StringBuffer();
				sb = sb.append("tkC/frC:").append(boardSeed / frameDebugCount);
				graphics.drawString(sb.toString(), hw, 5 + (fh << 1), 20);
			}
		}
		// Advances the newest combo popup once per draw.
		if (comboList.size() != 0) {
			getCombo(0).advance();
		}
		// Set for the active board while its highest band is below 4 and boardFull is unset.
		animating = (levelIndex < 4) && !boardFull && active;
	}

	/**
	 * Draws a cell shifted three pixels to the left and marks it and its left
	 * neighbour for redrawing.
	 */
	private void drawSlidingCell(int index, int col, int row, int xOffset) {
		cellOffsetX[index] -= 3;
		if (!needsRedraw) {
			drawBoardCell(col, row);
		}
		graphics.setClip(col * cellSize2 + cellOffsetX[index], (boardColumns - row - 1) * cellSize2
						+ cellOffsetY[index], cellSize2, cellSize2);
		drawCell(graphics, col * cellSize2 + cellOffsetX[index]	- xOffset, (boardColumns
						- row - 1)
						* cellSize2 + cellOffsetY[index], boardCells[index]);
		cellOffsetX[index] += 3;
		cellFlashing[index] = 0;
		bufferA[index] = 1;
		cellClearing[index] = 1;
		// Column 0 has no left neighbour, so the side bar is drawn there instead.
		if (index % 6 == 0) {
			graphics.drawImage(boardImage, -4, -cellSize2, 20);
			return;
		}
		bufferA[index - 1] = 1;
		cellClearing[index - 1] = 1;
	}

	/**
	 * Draws the in-game options menu.
	 */
	private void drawInGameMenu(Graphics g) {
		try {
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			cursorLimit = 4;
			int textW = Mid.smallFont.stringWidth(labels[0]);
			int boxW = textW + MenuDialog.handImage.getWidth();
			// The box fits the 22-pixel title, four rows of hand height plus 2, and a 5-pixel
			// margin.
			int boxH = 22 + (MenuDialog.handImage.getHeight() + 2)
					* cursorLimit + 5;
			if (Assets.isBoxDirty()
					|| menuDirty) {
				Assets.showFrame(boxW, boxH, false);
				menuDirty = false;
			}
			int cx = screenWidth >> 1;
			int y = screenHeight / 2 - boxH / 2;
			Assets.drawFrame(g, cx, y);
			y += 5;
			int center = screenWidth >> 1;
			if (confirmRestart) {
				Mid.smallFont.drawStringCentered(g, labels[1], center,
						y);
			} else {
				Mid.smallFont.drawStringCentered(g, labels[2], center,
						y);
			}
			int y2 = (screenHeight >> 1) - (Assets.getFrameHeight() >> 1);
			y2 += 22;
			int btnX = (screenWidth >> 1) - (boxW >> 1)
					+ (MenuDialog.handImage.getWidth() + 10);
			int a = drawMenuItem(g, labels[11], btnX, y2, cursorIndex == 0);
			// Entries 1 and 2 change label with the sound state and with tutorial mode.
			int b = LoungeScreen.soundEnabled ? drawMenuItem(g, labels[3], btnX, a, cursorIndex == 1) : drawMenuItem(g, labels[4], btnX, a, cursorIndex == 1);
			int c = tutorialMode ? drawMenuItem(g, labels[5], btnX, b, cursorIndex == 2) : drawMenuItem(g, labels[12], btnX, b, cursorIndex == 2);
			drawMenuItem(g, labels[10], btnX, c, cursorIndex == 3);
		} catch (Throwable t) {
			com.altatro.redstar.client.extra.LogMidlet.log(((StringBuffer) (new StringBuffer()).append(
					"drawInGameMenu() ").append(t)).toString());
			t.printStackTrace();
		}
	}

    boolean needsRedraw2 = false;
    long countdownStart = 0L;
    static boolean restartRequested;
    private boolean moveDone = false;

    /**
     * Draws the sheet at px so the clip shows one frame. Since px already selects frame value-1,
     * the extra copy for bit 0x20 lands on frame 7 for every colour: colour 3 gives frame 2, then
     * 2 + 5 = 7.
     */
    static void drawCell(Graphics graphics, int px, int py, byte flags) {
        graphics.drawImage(imageA, px, py, 20);
        if ((flags & 32) != 0) {
            int shiftedX = px - (8 - (flags & ~32)) * cellSize2;
            graphics.drawImage(imageA, shiftedX, py, 20);
        }
    }

    /**
     * While the match search runs, shows a hint whose text depends on host status and whether the
     * first blink cycle has passed.
     */
    private void showSearchingMessage() {
        BitmapFont font = Mid.smallFont;
        int lineHeight = font.charHeight;

        if (initialized || isHost) {
            drawCenteredLine(isHost ? "waiting for opponent..." : "Still searching for opponent...", lineHeight);
        } else {
            drawCenteredHeader("Hone your skill while game searches for opponent...", lineHeight);
        }

        drawPending = true;
        effectEnded = true;
        needsRedraw = true;
    }

    /**
     * Wraps text inside a popupWidth-wide area at y.
     */
    private int drawCenteredLine(String text, int y) {
        return Mid.smallFont.drawStringAligned(graphics, text, popupWidth, y, activeStage, 1 | 16);
    }

    private static int drawCenteredHeader(String text, int y) {
        return Mid.smallFont.drawStringAligned(graphics, text, screenWidth >> 1, y, MenuDialog.cursor, 1 | 16);
    }

    /**
     * Prompts over the board before a match round: the start countdown, match found, get ready, or
     * waiting for the opponent.
     */
    private void showMatchStatus() {
        if (finished) return;
        BitmapFont font = Mid.smallFont;
        int lineHeight = font.charHeight;

        if (!gameFinished) {
            if (opponentReady) {
                if (confirmDialog) {
                    StringBuffer msg = new StringBuffer(80);
                    msg.append(currentMode);
                    msg.append(" is waiting for you to press 'START'...");
                    msg.append("\n\n ");
                    // Whole seconds until animationTime.
                    msg.append((animationTime - System.currentTimeMillis()) / 1000L);
                    msg.append(" seconds until next round");
                    drawMessageBox(msg.toString());
                }
            } else {
                StringBuffer msg = new StringBuffer(60);
                msg.append("Match up found! \n\nPress 'START' to play against ");
                msg.append(currentMode);
                drawMessageBox(msg.toString());
            }
        } else if (opponentReady) {
            String title = "Get Ready!";
            // Get Ready! is shown while attackPower % 70 is above 30.
            int duration = attackPower % 70;
            if (duration > 30) {
                drawCenteredHeader(title, lineHeight);
            }
        } else {
            StringBuffer title = new StringBuffer(40);
            title.append("Waiting for ");
            title.append(currentMode);
            title.append(" to start...");
            drawCenteredHeader(title.toString(), lineHeight);
        }

        drawPending = true;
        effectEnded = true;
        needsRedraw = true;
    }

    /**
     * Draws the banner image three text lines from the top and, beside it, a rounded box in three
     * offset layers sized to the wrapped line count, then the wrapped text 5 pixels inside.
     */
    private static void drawMessageBox(String message) {
        int savedColor = graphics.getColor();
        int startY = Mid.smallFont.charHeight * 3;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(bannerImage, 0, startY, 20);
        int textMaxWidth = screenWidth - bannerImage.getWidth() - 10;
        BitmapFont font = Mid.smallFont;
        int lines = font.countLines(graphics, message, textMaxWidth, false);
        int boxHeight = 10 + Mid.selectedFont.charHeight * lines;
        int boxWidth = bannerImage.getWidth();
        graphics.setColor(7829367);
        graphics.fillRoundRect(boxWidth + 2, startY + 2, screenWidth - boxWidth - 10, boxHeight, 10, 10);
        graphics.setColor(10461087);
        graphics.fillRoundRect(boxWidth + 1, startY + 1, screenWidth - boxWidth - 10, boxHeight, 10, 10);
        graphics.setColor(16773047);
        graphics.fillRoundRect(boxWidth, startY, screenWidth - boxWidth - 10, boxHeight, 10, 10);

        graphics.setColor(savedColor);
        textMaxWidth = (screenWidth - bannerImage.getWidth()) - 10;
        boxWidth += 5;
        startY += 5;
        BitmapFont font2 = Mid.smallFont;
        font2.drawWrappedText(graphics, message, boxWidth, startY, textMaxWidth);
    }

    /**
     * Clears the soft-key bar and draws the right label (Menu or Cancel, or a blinking START while
     * a match waits), plus the left special label while a power-up is held and leftPowerupTimer is
     * not 2.
     */
    private void drawSoftKeys(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, buttonRow + 1, screenWidth, softKeyHeight);

        if (bonusEnabled && phase == 0 && gameState == 1) return;
        BitmapFont font = Mid.smallFont;

        if (!matchActive || gameFinished) {
            if (cancelVisible) {
                font.drawString(graphics, "Cancel", screenWidth, buttonRow, 8);
            } else {
                font.drawString(graphics, "Menu", screenWidth, buttonRow, 8);
            }
        } else {
            // blinking START label
            int blinkPhase = attackPower % blinkPeriod;
            // START shows on 5 of every 10 frames.
            if (blinkPhase <= blinkOnTicks) {
                font.drawString(graphics, "START", screenWidth, buttonRow, 8);
            }
        }

        if (gameState == 2 && hostRank != 0) {
            if (leftPowerupTimer == 2) return;
            font.drawString(graphics, specialLabel, 0, buttonRow, 4);
        }
    }

    /**
     * Shows minutes and two-digit seconds, so 3 and 7 give 3:07.
     */
    private void drawClock(Graphics graphics) {
        String time = new StringBuffer().append(minutesElapsed).append(secondsElapsed < 10 ? ":0" : ":").append(
                secondsElapsed).toString();
        int labelY = labelBottomY;
        int centerX = screenWidth >> 1;
        BitmapFont font = Mid.smallFont;
        font.drawStringCentered(graphics, time, centerX, labelY);
    }

    // Draws the part of the background lying under the given cell, aligned with the
    // screen regardless of the current translation; cells below the board area are blacked out.
    private static void drawBoardCell(int column, int row) {
        int top;
        int bottom = (top = (boardColumns - row - 1) * cellSize2) + cellSize2;
        int left = column * cellSize2;
        int translateY = graphics.getTranslateY();
        int limit = greyBackHeight - translateY;
        if (top >= limit) {
            graphics.setClip(left, top, cellSize2, cellSize2);
            graphics.setColor(0);
            graphics.fillRect(left, top, cellSize2, cellSize2);
            return;
        }
        if (bottom > limit && top < limit) {
            graphics.setClip(left, top, cellSize2, cellSize2);
            graphics.setColor(0);
            graphics.fillRect(left, top, cellSize2, cellSize2);
        } else {
            graphics.setClip(left, top, cellSize2, cellSize2);
        }
        graphics.drawImage(backgroundImage2, -graphics.getTranslateX(), -translateY, 20);
    }

    /**
     * Zeroes the real and displayed score counters of this board.
     */
    private void clearScoreArrays() {
        if (rowCounts == null) {
            rowCounts = new int[11];
        }
        int length = rowCounts.length;
        for (int index = 0; index < length; index++) {
            rowCounts[index] = 0;
            linesByLevel[index] = 0;
        }
    }

    /**
     * Stores the round result in columnSlots[phase] and decides the match: after round index 1,
     * two wins or two losses end it, and round index 2 always ends it. Then advances phase and
     * reports.
     */
    private void finishRound() {
        System.currentTimeMillis();
        // fps becomes ticks per second over the game so far.
        fps = boardSeed * 1000 / (System.currentTimeMillis() - pauseTotalMs);
        if (inGame) {
            return;
        }
        if (confirmed) {
            columnSlots[phase] = 1;
        } else {
            columnSlots[phase] = -1;
        }
        ownEffect = 0;
        leftPowerupTimer = 0;
        if (phase == 1) {
            if (columnSlots[0] + columnSlots[1] == 2) {
                gameOver = true;
                lastRoundWon = true;
            } else if (columnSlots[0] + columnSlots[1] == -2) {
                gameOver = true;
                lastRoundWon = false;
            }
        } else if (phase == 2) {
            gameOver = true;
            lastRoundWon = confirmed;
        }
        phase++;
        // The first value is 2 for a won match and 1 otherwise. The second is 2 or 1 for a
        // finished match won or lost, and 0 while the match continues.
        sendResult(lastRoundWon ? 2 : 1, gameOver ? (confirmed ? 2 : 1) : 0);
    }

    // Sends a keep-alive at most every three seconds.
    private void refreshSession() {
        if (System.currentTimeMillis() - lastRequestTime > 3000L) {
            sendTimeUpdate();
            lastRequestTime = System.currentTimeMillis();
        }
    }

    /**
     * Enters the between-rounds state. roundDeadline starts the 30- and 60-second timers in
     * updateSession.
     */
    private void startRound() {
        finishSession();
        linesByLevel[0] = rowCounts[0];
        elapsedTime = System.currentTimeMillis() - pauseTotalMs;
        moveIndex = 0;
        roundDeadline = System.currentTimeMillis();
        localFinished = false;
        clock.expired = false;
        autoStart = true;
        gameState = 3;
        if (inGame) {
            sendResult(0, 2);
        }
    }

    /**
     * Main loop on the active board's thread. Each pass polls messages, tracks frame lag, repaints
     * at most every 40 ms, reacts to login changes, applies input, steps the current gameState,
     * sends one message and handles restart and quit requests. When menuShown is cleared it quits,
     * frees resources and calls restartGame unless the application is quitting.
     */
    public final void run() {
        menuShown = true;
        runningFlag = true;
        do {
            if (RubiksCanvas.paused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            } else {
                try {
                    if (exitRequested || needsMenuRedraw) {
                        break;
                    }
                    if (gameState == 0) {
                        restartGame2();
                    }
                    receivePackets();
                    frameStart = System.currentTimeMillis();
                    frameDelta = (int) (frameStart - prevFrameStart);
                    prevFrameStart = frameStart;
                    if (boardSeed == 0) {
                        frameDelta = 20;
                    }
                    // frameLag sums each pass's excess over 20 ms. While it is 16 or more, up to
                    // 25 passes in a row skip the repaint; below -10 the loop sleeps off the
                    // surplus.
                    frameLag += (frameDelta - 20);
                    if (frameLag >= 16 && frameSkips < 25) {
                        frameSkips++;
                        bonusPoints++;
                    } else {
                        // repaint at most every 40 ms
                        frameTime = System.currentTimeMillis();
                        if (frameTime - lastFrameTime >= 40L) {
                            lastFrameTime = frameTime;
                            Mid.canvas.repaintIfReady();
                            pieceCount++;
                        }
                        frameTicks++;
                        frameDebugCount++;
                        if (frameLag < -10) {
                            timeAdjustMs -= frameLag;
                            sleep(-frameLag);
                        }
                        frameSkips = 0;
                    }
                    long currentDelta;
                    // fps counts passes per second over windows of at least 1000 ms.
                    if ((currentDelta = frameStart - fpsWindowStart) >= 1000L) {
                        fps = (frameTicks * 1000) / currentDelta;
                        frameTicks = 0;
                        fpsWindowStart = System.currentTimeMillis();
                    }

                    // Login state 3 ends the match. State 2 means the opponent is gone: with
                    // bonusEnabled the game resets locally, otherwise a join request is sent.
                    if (connection.getLoginState() != 0) {
                        frameCount = connection.getLoginState();
                        if (frameCount == 3) {
                            connection.cancelLogin();
                            connectionStatus = 2;
                            Assets.handleDisconnect();
                        } else if (frameCount == 2) {
                            opponentLeft = true;
                            connection.cancelLogin();
                            if (bonusEnabled) {
                                resetRoundState();
                                gameFinished = true;
                                bonusAvailable = true;
                                matchActive = true;
                                gameState = 1;
                                requestSent = false;
                                resetGameState();
                            } else {
                                sendJoinRequest(isHost, hostPort);
                            }
                        }
                    }
                    applyPendingActions();
                    connectionState++;
                    switch (gameState) {
                        case 1:
                            updateCountdown();
                            if (finished) break;
                            // falls through
                        case 2:
                            updateActiveGame();
                            break;
                        case 3:
                            updateSession();
                            break;
                        case 4:
                            this.handleNetworkEvents();
                            break;
                        default:
                            break;
                    }
                    processOutgoing();
                    // At most one of restart, quit or practice restart is handled per pass, in
                    // that order.
                    if (restartPending) {
                        completeMatch();
                        restartPending = false;
                    } else {
                        if (quitPending) {
                            quitPending = false;
                            gameState = 0;
                            bonusEnabled = false;
                        } else if (restartRequested) {
                            restartRequested = false;
                            gameState = 1;
                            resetBoards();
                            resetRound(false);
                        }
                    }
                } catch (Throwable error) {
                    LogMidlet.log(new StringBuffer().append("Game.run  ").append(error).toString());
                    error.printStackTrace();
                }
            }
        } while (menuShown);
        try {
            sendQuit();
            releaseResources();
            System.gc();
            if (!Mid.quitting) {
                Mid.midlet.restartGame();
            }
        } catch (Throwable error) {
            LogMidlet.log(new StringBuffer().append("game.run() cleanup ").append(error).toString());
            error.printStackTrace();
        }
    }

    /**
     * Returns to a fresh game in state 1: resets modes, round state and both boards, sends -21, 2,
     * and rejoins if the opponent left.
     */
    private void restartGame2() {
        gameOverShown = false;
        this.resetPracticeMode();
        this.resetRoundState();
        this.sendBytes(new byte[] { -21, 2 }, true);
        this.resetBoards();
        this.finished = false;
        this.resetRound(true);
        if (opponentLeft) {
            sendJoinRequest(isHost, hostPort);
        }
        gameState = 1;
    }

    /**
     * Performs the key flags that handleKey set, on the run thread, clearing each as it is used. A
     * move under reversed controls raises the banner once.
     */
    private void applyPendingActions() {
        if (!needHold && !needRestart && !needLeft && !needRight) {
            bannerVisible = false;
        } else if (leftPowerupTimer == 1 && !bannerShown2) {
            bannerVisible = true;
        }
        if (needHold) {
            needHold = false;
            moveCursorLeft();
        }
        if (needRestart) {
            needRestart = false;
            moveCursorRight();
        }
        if (needLeft) {
            needLeft = false;
            moveCursorUp();
        }
        if (needRight) {
            needRight = false;
            moveCursorDown();
        }
        if (needDrop) {
            needDrop = false;
            markSwappableCells();
        }
    }

    /**
     * Drops the images, arrays, queues and connection of both boards so they can be collected.
     * Both instances are left without their board arrays.
     */
    private void releaseResources() {
        MenuDialog.resetState();
        Mid.stopAllSounds();
        Assets.blockSheet = null;
        imageA = null;
        backgroundImage2 = null;
        frameBottomImage = null;
        cursorImage = null;
        frameTopImage = null;
        backgroundImage = null;
        endImage = null;
        blockImage = null;
        boardImage = null;
        graphics = null;
        gameFinished = false;
        opponentName = null;
        joinCode = -1;
        lastCellY = -1;

        if (null != garbageRows) {
            garbageRows.removeAllElements();
            garbageRows = null;
        }
        if (null != comboList) {
            comboList.removeAllElements();
            comboList = null;
        }
        if (null != attackList) {
            attackList.removeAllElements();
            attackList = null;
        }
        bufferA = null;
        cellOffsetX = null;
        cellOffsetY = null;
        bufferD = null;
        bufferE = null;
        boardCells = null;
        moveListA.removeAllElements();
        moveListA = null;
        moveListB.removeAllElements();
        moveListB = null;
        lockedPieces.removeAllElements();
        lockedPieces = null;
        current.moveListA.removeAllElements();
        current.moveListA = null;
        current.moveListB.removeAllElements();
        current.moveListB = null;
        current.lockedPieces.removeAllElements();
        current.lockedPieces = null;
        current.garbageRows.removeAllElements();
        current.garbageRows = null;
        current.comboList.removeAllElements();
        current.comboList = null;
        current.attackList.removeAllElements();
        current.attackList = null;
        current.bufferA = null;
        current.cellOffsetX = null;
        current.cellOffsetY = null;
        current.bufferD = null;
        current.bufferE = null;
        current.boardCells = null;
        current = null;
        Assets.release();
        Mid.game = null;
        matchActive = false;
        bonusAvailable = false;
        gameReady = false;
        gameOver = false;
        connection.resetConnectState();
        connection.cancelLogin();
        connection = null;
        System.gc();
    }

    /**
     * Match-over state: reacts to connection results, sends a pending rematch cancel, leaves after
     * five minutes or when status is 2, and starts the rematch handshake once the opponent agreed.
     */
    private void handleNetworkEvents() {
        if (this.connection.getConnectState() != 0) {
            this.dialogState = this.connection.getConnectState();
            if (this.dialogState == 2) {
                this.connection.resetConnectState();
                this.dialogState = 0;
                bonusEnabled = true;
                this.connection.startLogin();
            } else if (this.dialogState == 3) {
                this.connection.resetConnectState();
                this.connectionStatus = 2;
            }
        }

        if (currentMode == null) {
            this.lastAction = 1;
        }
        if (this.replayPending) {
            this.sendCancel();
            this.replayPending = false;
        }
        // give up after five minutes
        if (animStart != 0L && System.currentTimeMillis() - animStart > 300000L) {
            this.connectionStatus = 2;
        }
        if (this.connectionStatus == 2) {
            needsMenuRedraw = true;
            this.autoStart = true;
            this.gameOver = true;
            this.menuShown = false;
        } else if (this.connectionStatus == 1 && this.gameResult == 1 && !this.requestSent) {
            this.requestSent = true;
            this.resumeFlag = true;
            this.connection.startHandshake((ServerInfo) null);
        }
    }

    /**
     * State 1: runs the three-second intro while finished is set (boards reset at 2 seconds left,
     * play starts at 0), starts the match when the shared start time is reached, and keeps the
     * session alive while waiting.
     */
    private void updateCountdown() {
        this.needsRedraw2 = false;
        if (this.finished && this.countdownStart != 0L) {
            // 3 minus whole seconds since countdownStart, so 1.4 seconds in gives 2.
            int remaining = (int) (3L - (System.currentTimeMillis() - this.countdownStart) / 1000L);
            if (!this.countdownRunning && remaining <= 2) {
                this.resetBoards();
                this.countdownRunning = true;
            }
            if (remaining < 1) {
                Assets.clearEffects();
                this.resetRound(true);
                this.countdownRunning = false;
                roundStarted = true;
                this.finished = false;
                gameState = 2;
                this.resetForNewGame();
            }
        }

        if (this.opponentReady && !gameFinished) {
            final long delaySeconds = (animationTime - System.currentTimeMillis()) / 1000L;
            if (delaySeconds == 0L) {
                this.initiateStart2();
            }
        }

        if (this.gameFinished && this.bonusAvailable) {
            this.refreshSession();
        }
    }

    /**
     * Clears effects, the end state and per-game values. clearTimers also drops the scheduled
     * start and the round deadline.
     */
    private void resetRound(boolean clearTimers) {
        leftPowerupTimer = 0;
        ownEffect = 0;
        gameOver = false;
        bannerShown = false;
        if (clearTimers) {
            countdownStart = 0L;
            animationTime = 0L;
            clock.expired = false;
            clock.endTime = 0L;
        }
        lastRoundWon = false;
        exitRequested2 = false;
        this.resetGameState();
        Mid.stopAllSounds();
    }

    /**
     * The first call only records countdownStart. Later calls draw the countdown digit, an effect,
     * and the match and round labels.
     */
    private void drawRoundIntro() {
        paused = false;
        if (countdownStart != 0L) {
            int remaining = (int) (3L - (System.currentTimeMillis() - countdownStart) / 1000L);
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(backgroundImage2, 0, 0, 20);
            final int cx = screenWidth >> 1;
            final int cy = screenHeight / 5 * 2;
            if (remaining > 0) {
                Assets.drawCountdown(graphics, cx, cy, remaining);
            }
            final int padX = Assets.scale(15);
            final int padY = Assets.scale(20);
            Assets.spawnEffect(cx + padX, cy + padY, 0L, 5);
            Mid.selectedFont.drawString(graphics, "BEST OF 3", screenWidth / 2 + Mid.selectedFont
                    .stringWidth("BEST OF 3") / 2, baseY, 8);
            Mid.selectedFont.drawString(graphics, new StringBuffer().append("ROUND ").append(phase + 1).toString(), screenWidth / 2 + Mid.selectedFont
                    .stringWidth(new StringBuffer().append("ROUND ").append(phase + 1).toString()) / 2, Mid.selectedFont.charHeight + baseY, 8);
        } else {
            countdownStart = System.currentTimeMillis();
        }
    }

    /**
     * State 2: a frozen board keeps settling until the next round starts. Otherwise, unless
     * autoStart holds play, both boards get one tick: effects, tutorial, cursor walk, gravity and
     * matches, rising, advanceFrame, then the clock.
     */
    private void updateActiveGame() {
        if (localPaused) {
            this.resetTurnState();
            updateOpponentLink();
        } else if (current.localPaused) {
            current.resetTurnState();
            current.updateOpponentLink();
        } else if (!this.autoStart) {
            try {
                updateEffects();
                // No board steps during a board swap.
                if (ownEffect == 4 || leftPowerupTimer == 4) {
                    return;
                }

                if (needUpdateOnly) {
                    this.markConnectedGroups();
                }

                // While the pause timer runs in a waiting match, only the tick counters move.
                if (bannerShown) {
                    if (matchActive && confirmDialog) {
                        boardSeed++;
                        current.boardSeed++;
                    }
                } else {
                    if (tutorialMode) {
                        this.runTutorialStep();
                    }

                    // The opponent cursor walks toward its target every tenth tick.
                    if (cursorMoving && boardSeed % 10 == 0) {
                        movePieceTowardTarget();
                    }

                    updateOpponentLink();
                    current.updateOpponentLink();
                    advanceRows();
                    current.advanceRows();
                    advanceFrame();
                    current.advanceFrame();

                    turnTimestamp = System.currentTimeMillis() - pauseTotalMs;
                    secondsElapsed = (int) turnTimestamp / 1000;
                    minutesElapsed = secondsElapsed / 60;
                    secondsElapsed %= 60;
                }
            } catch (Throwable error) {
                // On any error the inactive copy is reset and, in a match, a full update is
                // requested.
                current.reset();
                if (!inGame) {
                    LogMidlet.log("request update since game.run exception");
                    logError();
                }
            }
        }
    }

    /**
     * Runs one tutorial event once boardSeed reaches retryCount and nothing covers the board. Type
     * 0 shows a message, 1 moves the cursor, 2 swaps, 4 and 7 load a board, and 5 checks the top
     * row; every non-message event delays the next by its duration in ticks.
     */
    private void runTutorialStep() {
        if (boardSeed >= retryCount && !tutorialShown && !cancelVisible && !RubiksCanvas.paused && !confirmQuit) {
            TutorialEvent event = (TutorialEvent) tutorialSteps.elementAt(pendingTicks);
            pendingTicks++;
            switch (event.type) {
                default:
                    break;
                case 5:
                    // Type 5 is retried on a later tick while boardEmpty is still set.
                    if (boardEmpty) {
                        --pendingTicks;
                    } else {
                        this.checkBoardCleared();
                    }
                    break;
                case 0:
                    tutorialShown = true;
                    MenuDialog.show("Tutorial", event.message, pendingTicks >= tutorialSteps.size() ? 1 : 4);
                    break;
                case 1:
                    if (event.directional) {
                        if (event.posX > 0) {
                            this.moveCursorRight();
                        } else if (event.posX < 0) {
                            this.moveCursorLeft();
                        }
                        if (event.posY > 0) {
                            this.moveCursorUp();
                        } else if (event.posY < 0) {
                            this.moveCursorDown();
                        }
                    } else {
                        markCellDirty();
                        this.cursorX = event.posX;
                        if (this.cursorX < 0) {
                            this.cursorX = 0;
                        } else if (this.cursorX > 4) {
                            this.cursorX = 4;
                        }
                        this.cursorY = event.posY;
                        // Column 0 becomes 1. A row at or above boardColumns-1 becomes the top row
                        // for the current rise and moves the cursor to column 4.
                        if (this.cursorX < 1) {
                            this.cursorX = 1;
                        } else if (this.cursorY >= boardColumns - 1) {
                            this.cursorY = fallCounter == 0 ? boardColumns : boardColumns - 1;
                            this.cursorX = 4;
                        }
                    }
                    break;
                case 2:
                    this.markSwappableCells();
                    break;
                case 4:
                    this.loadTutorialBoard(true, event.posX);
                    break;
                case 7:
                    this.loadTutorialBoard(false, event.posX);
                    break;
            }
            if (event.type != 0) {
                retryCount = boardSeed + event.duration;
            }
        }
    }

    /**
     * Requests one full board update: errorFlag makes processOutgoing send 0x38, and errorLogged
     * blocks 0x33 and 0x35 until a state packet arrives.
     */
    private static void logError() {
        if (!errorLogged) {
            errorLogged = true;
            errorFlag = true;
        }
    }

    /**
     * Settling for one board per tick: gravity once the hold is over and the board changed, a
     * retry of queued garbage and a top-row check when falling stops, the warning check, a match
     * scan after changes, and combo processing when idle.
     */
    private void updateOpponentLink() {
        hardDropActive = hasAnnouncement;
        if (0 == countdown && boardDirty) {
            if (!(hasAnnouncement = applyGravity())) {
                boardDirty = false;
            }
            if (reconnect) {
                reconnect = false;
            }
        }
        // Falling has just stopped, so queued garbage is retried and the top row is checked.
        if (hardDropActive && !hasAnnouncement) {
            moveDone = false;
            tryMoveAt(-1, false);
            checkBoardCleared();
            fillActive = true;
        }
        if (!hasAnnouncement) {
            if (countdown == 0) {
                if (markConnectedGroups()) {
                    checkGameEnd();
                } else {
                    this.lastLevel = 0;
                    drawPending = true;
                    clearFlag = true;
                }
            }
            // The match scan runs only after settling, with no pending moves.
            if (fillActive && pendingMoves == 0 && !moveDone) {
                findMatches();
                fillActive = false;
            }
            if (isIdle() && !needsGravity) {
                processFallingPieces();
                moveDone = false;
            }
        }
    }

    /**
     * Idle means no clear timer is running and the hold is over.
     */
    private boolean isIdle() {
        return !lockActive2 && countdown == 0;
    }

    /**
     * Keeps a frozen board settling: empties row-0 cells that are not falling and counts the cells
     * in rows 0 and 1.
     */
    private void resetTurnState() {
        int count = 0;
        for (int i = 0; i < 12; ++i) {
            if (boardCells[i] != 0) {
                ++count;
            }
            if (i < 6 && cellOffsetY[i] == 0) {
                boardCells[i] = 0;
            }
        }
        countdown = 0;
        drawPending = true;
        needsRedraw = true;
        boardDirty = true;

        // The rival round restarts when no cell was occupied or when attackPower is more than 100
        // beyond deadline.
        if (count == 0 || deadline + 100 < attackPower) {
            rivalBoard.startRound();
            rivalBoard.localPaused = false;
            current.localPaused = false;
        }
    }

  static int boardWidth2;
  int lastSecondsLeft = 0;
  private long finalElapsed;

  /**
   * Called while row boardColumns holds cells. The first call arms lastLevel with dropInterval and
   * sets the rise period to gameMode + 10. When lastLevel reaches 1 the active board freezes and,
   * in a match, reports the loss.
   */
  private void checkGameEnd() {
    if (localPaused) {
      return;
    }
    if (lastLevel == 0) {
      lastLevel = dropInterval;
      baseLimit = gameMode + 10;
      return;
    }
    if (lastLevel == 1) {
      if (active) {
        gameResult = -1;
        finalElapsed = elapsedTime;
        if (!inGame) {
          // resendFlag makes processOutgoing send the 0x3c loss report.
          resendFlag = true;
        }
        localPaused = true;
        countdown = 0;
        deadline = attackPower;
        gameResult = -1;
        confirmed = false;
        finalElapsed = elapsedTime;
        if (!inGame) {
          resendFlag = true;
        }
        Assets.spawnEffect(boardLeft, baseY - boardColumns * cellSize2, activeStage, boardColumns * cellSize2, 5L, 20);
        return;
      }
      if (inGame) {
        // wait until the opponent's board has also reached its end
        if (rivalBoard.lastLevel != 1) {
          reset();
          lastLevel = 0;
          baseLimit = 125;
          return;
        }
      } else {
        // In a match the inactive copy does not end the round. It re-arms its timer, stops rising
        // with a rise period of Integer.MAX_VALUE, and requests a full update.
        lastLevel = dropInterval;
        baseLimit = Integer.MAX_VALUE;
        logError();
      }
    }
  }

  /**
   * Counts ticks to the next rise step. Each step raises one pixel and counts a step, and
   * isReadyForInput decides whether the period shortens: steps 1 to 5 do, 6 does not, 7 does, 8
   * does not, and so on.
   */
  private void updateDropTimer() {
    if (0 == countdown && lastLevel == 0) {
      if (boardWidth < baseLimit) {
        boardWidth++;
        return;
      }
      raiseBoard();
      cursorSpacing++;
      boardWidth = 0;
      if (isReadyForInput()) {
        // The interval drops by 3 per acceleration with a floor of 4, for example 10, 7, 4, 4.
        // gameMode keeps the lowest value reached.
        baseLimit -= 3;
        if (baseLimit < 4) {
          baseLimit = 4;
        }
        gameMode = baseLimit < gameMode ? baseLimit : gameMode;
      }
    }
  }

  /**
   * The break between rounds has ended: back to state 1 with the match still active, waiting for
   * the next round.
   */
  private void completeMatch() {
    finishSession();
    roundPrepared = false;
    gameFinished = true;
    bonusAvailable = true;
    matchActive = true;
    gameState = 1;
    resetGameState();
    gameOverShown = false;
    Assets.clearEffects();
  }

  /**
   * Enters match-over state 4. gameResult is 0 if the opponent quit or lost reception, and -1 (no
   * answer yet) otherwise.
   */
  private void resetRound() {
    connectionStatus = 0;
    if (!lostFlag && !quitFlag) {
      gameResult = -1;
    } else {
      gameResult = 0;
    }
    lastAction = 0;
    moveIndex = 0;
    animStart = 0L;
    gameState = 4;
    roundPrepared = false;
  }

  /**
   * State 3. In practice it shows the round result and starts again when the waiting time is up.
   * In a match, once the round is reported, it records the result once, then restarts play when
   * clock.endTime passes or 60 seconds after roundDeadline; the deadline is set 30 seconds in.
   */
  private void updateSession() {
    if (inGame) {
      showRoundResult(false);
      if (opponentReady && !gameFinished) {
        long diff = pauseTotalMs - System.currentTimeMillis();
        long sec = diff / 1000L;
        if (sec == 0L) {
          initiateStart2();
        }
        return;
      }
    } else {
      // The soft-key labels are redrawn at the blink phase edges.
      if (!gameFinished && ((attackPower % blinkPeriod) == blinkOnTicks + 1 || (attackPower % blinkPeriod) == 0)) {
        drawPending = true;
        effectEnded = true;
      }
      if (exitRequested2) {
        if (!roundPrepared) {
          if (cancelVisible) {
            resetGame();
          }
          if (quitFlag || lostFlag) {
            lastRoundWon = true;
            gameOver = true;
          }
          finishRound();
          showRoundResult(false);
          matchActive = true;
          clearFlag = true;
          drawPending = true;
          roundPrepared = true;
          if (gameOver) {
            matchActive = false;
            resetRound();
          }
        }
        long now = System.currentTimeMillis();
        if (clock.endTime != 0L && !gameOver) {
          int secondsLeft = (int) ((clock.endTime - System.currentTimeMillis()) / 1000L);
          if (secondsLeft != lastSecondsLeft) {
            showRoundResult(true);
            lastSecondsLeft = secondsLeft;
          }
          if (secondsLeft <= 0) {
            restartPending = true;
          }
        }
        if (now - roundDeadline > 30000L && !clock.expired) {
          clock.endTime = roundDeadline + 60000L;
          clock.expired = true;
        }
        if (now - roundDeadline > 60000L) {
          restartPending = true;
        }
      }
    }
  }

  /**
   * Closes the in-game menu and resets the dialog state.
   */
  private void finishSession() {
    resetGame();
    MenuDialog.resetState();
  }

  /**
   * Reports the round as named data (result byte, elapsed ms, score, best combo, best chain, cells
   * cleared) and updates the stored player totals. sendResult(2, 1) in a match gives 1 | 8 | 192,
   * which is -55 as a byte.
   */
  public final void sendResult(int result, int result2) {
    // bits 0-1: first result, bits 2-3: second result, high bits: online or local game
    byte resultByte = (byte) ((byte) (result == 0 ? 0 : result == 2 ? 1 : 2)
        | (byte) (result2 == 0 ? 0 : result2 == 2 ? 4 : 8) | (byte) (inGame ? 64 : 192));
    int elapsed = (int) elapsedTime;
    int rows = rowCounts[0];
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(bout);
      dout.writeByte(resultByte);
      dout.writeInt(elapsed);
      dout.writeInt(rows);
      dout.writeInt(bestCombo);
      dout.writeInt(bestChain);
      dout.writeInt(linesSent);
      connection.sendNamedData(playerName, bout.toByteArray());
    } catch (Throwable t) {
    }
    if (gameOver) {
      if (lastRoundWon) {
        MenuDialog.lives = (MenuDialog.lives+1);
      } else {
        MenuDialog.rank = (MenuDialog.rank+1);
      }
    }
    MenuDialog.totalCleared = (MenuDialog.totalCleared+linesSent);
    if (bestCombo > MenuDialog.bestScore) {
      MenuDialog.bestScore = bestCombo;
    }
    if (bestChain > MenuDialog.totalLines) {
      MenuDialog.totalLines = bestChain;
    }
    MenuDialog.playTime+=elapsedTime;
    adjustBudget(lastRoundWon);
    MenuDialog.saveOptions();
  }

  /**
   * Starts a new match record: no rematch state, round 0, empty round results and a new local
   * start time.
   */
  private void resetRoundState() {
    connectionStatus = 0;
    gameResult = -1;
    opponentReady = false;
    lastCommand = -1;
    bonusAvailable = true;
    startTime = System.currentTimeMillis();
    phase = 0;
    for (int i = 0; i < columnSlots.length; i++) {
      columnSlots[i] = 0;
    }
    gameOver = false;
  }

  /**
   * Moves 8 percent between budget and MenuDialog.limit. With budget 500 and limit 1000, a win
   * gives limit 1040 and budget 460, and a loss gives limit 920 and budget 500 + 73 = 573.
   */
  private static void adjustBudget(boolean won) {
    int newBudget;
    if (won) {
      MenuDialog.limit = (MenuDialog.limit+(8*budget/100));
      newBudget = (budget-(8*budget/100));
    } else {
      MenuDialog.limit = (MenuDialog.limit-(8*MenuDialog.limit/100));
      newBudget = (budget+(8*MenuDialog.limit/100));
    }
    budget = newBudget;
  }

  /**
   * Box reading Please Wait with 0 to 3 dots, one more every 10 frames in a 40-frame cycle.
   */
  private static void drawResult() {
    int boxWidth = Mid.smallFont.stringWidth("      CHECKING RESULT");
    int boxHeight = Mid.smallFont.charHeight*3+6;
    if (Assets.isBoxDirty()) {
      Assets.showFrame(boxWidth, boxHeight, false);
    }
    int panelX = (screenWidth >> 1);
    int panelY = (screenHeight >> 1)-(Assets.getFrameHeight() >> 1);
    Assets.drawFrame(graphics, panelX, panelY);
    panelY+=5;
    Mid.smallFont.drawStringCentered(graphics, "CHECKING RESULT", (screenWidth >> 1), panelY);
    int waitY = (screenHeight >> 1)-(Assets.getFrameHeight() >> 1);
    waitY+=22;
    String dots = "";
    String waitMsg = "Please Wait";
    int waitWidth = Mid.smallFont.stringWidth(waitMsg) >> 1;
    int dotCount = (attackPower%40)/10;
    for (int i = 0; i < dotCount; i++) {
      dots = (dots+".");
    }
    Mid.smallFont.drawString(graphics, (waitMsg+dots), (screenWidth >> 1)-waitWidth, waitY, 4);
  }

  /**
   * Returns 0 for a bound of 0 instead of dividing by zero.
   */
  private static int randomBelow(int x) {
    if (0 == x) {
      return 0;
    }
    return Math.abs(random2.nextInt())%x;
  }

  private static void setReady(boolean ready) {
    needsRedraw = ready;
  }

  /**
   * Sends 0x44, which the receiver treats as a rematch refusal (gameResult -1).
   */
  private void sendCancel() {
    if (Mid.game != null) {
      sendBytes(new byte[]{68}, true);
      connectionStatus = 0;
    }
  }

  /**
   * Switches from practice to a match round: inGame false, the opponent's name and level from room
   * info, budget restored, fresh boards.
   */
  private void resetForNewGame() {
    inGame = false;
    bonusAvailable = false;
    matchActive = false;
    drawPending = true;
    clearFlag = true;
    needsRedraw = true;
    confirmDialog = false;
    bannerShown = false;
    opponentName = currentMode;
    lastCellY = levelValue;
    budget = budgetSaved;
    resetBoards();
    drawPending = true;
    clearFlag = true;
    autoStart = false;
    exitRequested2 = false;
  }

  /**
   * Clears the pending-send flags and the error latch.
   */
  private static void clearFlags() {
    debugMode = false;
    resendFlag = false;
    errorFlag = false;
    sendStatus = false;
    errorLogged = false;
    roundStarted = false;
  }

  /**
   * Sends at most one message per pass, by priority: loss report, round start (-6), full state,
   * update request, status byte, then details. Some builders fill outBuffer, others send directly.
   */
  private void processOutgoing() {
    try {
      outBuffer = null;
      if (Mid.game != null) {
        if (resendFlag) {
          sendLost();
          resendFlag = false;
          Mid.vibrate(1000);
        } else {
          byte[] buf;
          if (roundStarted) {
            roundStarted = false;
            buf = new byte[]{-6};
            outBuffer = buf;
          } else if (debugMode) {
            sendGameState();
          } else if (errorFlag) {
            errorFlag = false;
            sendUpdateRequest();
          } else if (sendStatus) {
            sendStatus = false;
            buf = buttonImageData;
            outBuffer = buf;
          } else if (runningFlag) {
            runningFlag = false;
            buf = buildDetailsPacket();
            outBuffer = buf;
          }
        }
        if (outBuffer != null) {
          sendBytes(outBuffer, true);
        }
      }
    } catch (Throwable t) {
      LogMidlet.log(("packetSend() " + t));
    }
  }

  /**
   * Drains every waiting message. The first switch handles control messages in any state. Once the
   * match is decided (gameOver), the board messages in the second switch are skipped.
   */
  private void receivePackets() {
    DataInputStream dataInput = null;
    int comm = Integer.MIN_VALUE;
    do {
      try {
        byte[] data = connection.pollMessage(0);
        if (data == null) {
          return;
        }
        ByteArrayInputStream bin = new ByteArrayInputStream(data);
        dataInput = new DataInputStream(bin);
        comm = Integer.MIN_VALUE;
        comm = dataInput.readByte();
        System.currentTimeMillis();
        // A message of type 0x25 or higher before room info arrives asks for the status byte to be
        // sent.
        if (comm >= 0x25 && currentMode == null) {
          sendStatus = true;
        }
        // packets handled in every state
        switch (comm) {
          // The -30 probe is answered with a join request, details, or in state 3 the loss or
          // confirm report. During a match round it triggers a full state send.
          case -0x1e:
            if (!gameReady) {
              sendJoinRequest(isHost, hostPort);
              break;
            }
            if (currentMode == null) {
              sendBytes(buildDetailsPacket(), true);
              break;
            }
            if (gameState == 3) {
              if (!exitRequested2) {
                sendLost();
                sendBytes(outBuffer, true);
                break;
              }
              sendConfirmResult();
              break;
            }
            if (gameState == 2) {
              debugMode = true;
            }
            break;
          // -21 carries a power-up: type 2 sets the held one (id + 1), type 3 starts the
          // opponent's.
          case -0x15: {
            byte type = dataInput.readByte();
            if (type == 2) {
              hostRank = (byte) (dataInput.readByte() + 1);
              if (lastSentRank != hostRank) {
                sendBytes(buildDetailsPacket(), true);
              }
              break;
            }
            if (type == 3) {
              applyPowerUp((byte) (dataInput.readByte() + 1), false);
              // After a power-up starts, the method returns and leaves other waiting messages for
              // the next pass.
              return;
            }
            break;
          }
          case -0x5:
            readFlag(dataInput);
            break;
          case -0x4:
            readJoinCode(dataInput);
            break;
          case 0x25:
            readRoomInfo(dataInput);
            break;
          case 0x26:
            skipString(dataInput);
            break;
          case 0x3b:
            readTimeSync(dataInput);
            break;
          case 0x3f:
            gameResult = 1;
            break;
          case 0x44:
            gameResult = -1;
            break;
          case 0x45:
            runningFlag = true;
            break;
          default:
            break;
        }
        if (gameOver) {
          return;
        }
        // packets handled only while the match is undecided
        switch (comm) {
          case 0x33:
            if (!errorLogged) {
              receiveCursorMove(dataInput);
            }
            break;
          case 0x34:
            receiveCursorPosition(dataInput);
            break;
          case 0x35:
            if (!errorLogged) {
              endRound();
            }
            break;
          case 0x36:
            errorLogged = false;
            receiveGameState(dataInput);
            break;
          case 0x37:
            receiveGarbage(dataInput);
            break;
          case 0x38:
            if (gameState == 2) {
              debugMode = true;
            }
            break;
          case 0x3c:
            readSyncResult(dataInput);
            break;
          case 0x3d:
            receiveRainCommand(dataInput);
            break;
          case 0x43:
            receiveConfirmResult(dataInput);
            break;
          default:
            break;
        }
      } catch (Throwable t) {
        LogMidlet.log(("packetRecieve() comm = " + comm + "Exception: " + t));
        t.printStackTrace();
      }
    } while (dataInput != null);
  }

  /**
   * Every send goes through the shared NetworkManager. lastSendTime is updated only when no
   * exception was thrown, and flushPendingDrop uses it for its 500 ms spacing.
   */
  private static void sendBytes(byte[] data, boolean reliable) {
    try {
      if (reliable) {
        NetworkManager.getInstance((MIDlet) null, (String) null).sendRaw(data, 0);
      } else {
        NetworkManager.getInstance((MIDlet) null, (String) null).sendUnreliable(data, 0);
      }
      lastSendTime = System.currentTimeMillis();
    } catch (Throwable t) {
      LogMidlet.log(("Game.send() " + t));
    }
  }

  /**
   * Sends the single byte -5, which the receiver handles in readFlag.
   */
  private static void sendQuit() {
    sendBytes(new byte[]{-5}, true);
  }

  /**
   * 0x3b carries the start time, a 2 during a match round, and whether the local side has finished
   * waiting.
   */
  private void sendTimeUpdate() {
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bout);
      out.writeByte(0x3b);
      out.writeLong(startTime);
      if (gameState == 2) {
        out.writeByte(2);
      }
      out.writeByte(localFinished ? 1 : 0);
      byte[] data = bout.toByteArray();
      sendBytes(data, true);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * -4 and 0, plus the port for a host, sent on the unreliable path.
   */
  private static void sendJoinRequest(boolean host, int port) {
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bout);
      out.writeByte(-4);
      out.writeByte(0);
      if (host) {
        out.writeInt(port);
      }
      byte[] data = bout.toByteArray();
      sendBytes(data, false);
    } catch (IOException e) {
      LogMidlet.log(("Game.sendJoin() " + e));
      e.printStackTrace();
    }
  }

  /**
   * 0x25 details: name, MenuDialog.limit and the held power-up. lastSentRank remembers the value
   * sent, so a change is sent again.
   */
  private byte[] buildDetailsPacket() {
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream dataOut = new DataOutputStream(bout);
      dataOut.writeByte(0x25);
      dataOut.writeUTF(playerName);
      dataOut.writeInt(MenuDialog.limit);
      lastSentRank = hostRank;
      dataOut.writeByte(hostRank);
      return bout.toByteArray();
    } catch (Throwable t) {
      LogMidlet.log(("Game.makeDetailsDatagram() " + t));
      t.printStackTrace();
      return null;
    }
  }

  /**
   * Reads and discards one UTF string from the message.
   */
  private static void skipString(DataInputStream dataInput) throws IOException {
    dataInput.readUTF();
  }

  /**
   * Handler for -4: marks the game ready, stores the code and asks for details to be sent.
   */
  private static void readJoinCode(DataInputStream dataInput) throws IOException {
    gameReady = true;
    joinCode = dataInput.readByte();
    runningFlag = true;
  }

  /**
   * -5 from the opponent ends the match for this side. A byte of -1 means lost reception, any
   * other value a quit.
   */
  private void readFlag(DataInputStream dataInput) throws IOException {
    if (currentMode == null) {
      return;
    }
    if (resumeFlag) {
      resumeFlag = false;
    }
    onOpponentLeft(dataInput.readByte() != -1);
  }

  /**
   * 0x25 from the opponent: name, limit, held power-up and level. Any change restarts a waiting
   * practice game and marks the match as found.
   */
  private void readRoomInfo(DataInputStream dataInput) throws IOException {
    if (quitFlag || lostFlag || gameOver) {
      return;
    }
    if (lastPacketId < 2) {
      lastPacketId = 2;
    }
    String oldMode = currentMode;
    int oldBudgetSaved = budgetSaved;
    int oldLevelValue = levelValue;
    currentMode = dataInput.readUTF();
    int budget2 = dataInput.readInt();
    byte rank2 = dataInput.readByte();
    byte level2 = dataInput.readByte();
    budgetSaved = budget2;
    menuState = rank2;
    levelValue = level2;
    if (oldLevelValue != levelValue || oldBudgetSaved != budgetSaved || !currentMode.equals(oldMode)) {
      if (gameState == 3 && inGame) {
        restartGame2();
        MenuDialog.close();
      }
      if (pendingReset) {
        pendingReset = false;
        restartGame2();
        MenuDialog.close();
      }
      budgetSaved = budget2;
      menuState = rank2;
      levelValue = level2;
      runningFlag = true;
      Mid.vibrate(1000);
      opponentReady = false;
      gameFinished = false;
      if (isHost) {
        gameFinished = true;
      }
      clearInitialized();
    }
    if (bonusAvailable && !matchActive) {
      matchActive = true;
      clearInitialized();
    }
  }

  /**
   * 0x3b from the opponent: their start time becomes timeOffset, followed by a state code and a
   * flag. Outside a round it schedules the shared start at most five seconds ahead, picks the
   * first or second title by comparing start times, and may begin the intro.
   */
  private void readTimeSync(DataInputStream dataInput) throws IOException {
    timeOffset = dataInput.readLong();
    byte code = dataInput.readByte();
    if (gameFinished) {
      localFinished = true;
    }
    dataInput.readByte();
    if (gameState == 2) {
      if (code < 2) {
        sendTimeUpdate();
      }
      return;
    }
    if (pauseTotalMs == 0L && !gameFinished) {
      // start in five seconds unless an earlier deadline is already running
      boolean delayStart = true;
      if (clock.expired) {
        if (clock.endTime < System.currentTimeMillis() + 5000L) {
          delayStart = false;
        }
      } else {
        clock.expired = true;
      }
      confirmDialog = true;
      // The start is either five seconds from now or the earlier deadline already set, and
      // clock.endTime follows it.
      pauseTotalMs = delayStart ? System.currentTimeMillis() + 5000L : clock.endTime;
      clock.endTime = pauseTotalMs;
    }
    gameTitle = ((startTime != 0L && timeOffset > startTime) ? "first " : "second ");
    if (!finished) {
      clearInitialized();
      setReady(true);
      if (gameFinished && matchActive && code > 0) {
        finished = true;
        if (resumeFlag) {
          resumeFlag = false;
        }
        if (phase == 0 && !bonusEnabled) {
          sendResult(0, 0);
        }
        finishSession();
      }
    }
    opponentReady = true;
    gameResult = 1;
    if (Mid.game != null) {
      synchronized (lock) {
        lock.notify();
      }
    }
  }

  /**
   * Turns tutorial mode on, sets the slide step to 1 and restarts the tutorial events.
   */
  private static void enterMenu() {
    tutorialMode = true;
    gameState2 = 1;
    pendingTicks = 0;
    MenuDialog.saveOptions();
    Mid.stopAllSounds();
  }

  /**
   * Stores the tutorial record, leaves tutorial mode and rejoins. State 0 makes the run loop start
   * a normal game on its next pass.
   */
  private void disableTutorial() {
    try {
      RmsStore.put(tutorialRecordKey, new byte[]{0}, true);
    }
    catch (Throwable t) {
      LogMidlet.log("turnTutorialModeOffAndPrepareRestart() " + t);
    }
    resetRetry();
    sendJoinRequest(isHost, hostPort);
    gameState = 0;
  }

  /**
   * Clears the tutorial counters and sets the slide step back to 5.
   */
  private static void resetRetry() {
    tutorialMode = false;
    retryCount = 0;
    pendingTicks = 0;
    tutorialStep = 1;
    gameState2 = 5;
  }
}
