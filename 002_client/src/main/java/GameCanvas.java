/*
 * Lays out and prepares a screen that holds two boards, each six cells wide, side by side. Static
 * fields hold screen metrics, loaded images and localized strings, and each instance holds the
 * cells, timers and flags of one board. Constructing with null builds the first board; that board
 * builds the second by passing itself in, lays both out, and starts the game thread on itself.
 * setScreenSize refreshes the metrics, reloads images through loadImages, and then runs initLayout
 * on the first board before the second, because the second board takes its position from the first
 * one's boardX. loadStrings must run before construction, since the constructor reads a string
 * that only loadStrings sets.
 */
import com.altatro.redstar.client.Lounge.GameState;
import com.altatro.redstar.client.Lounge.RankedPlayer;
import com.altatro.redstar.client.core.mp.Connection;
import com.altatro.redstar.client.extra.RecordStore;
import com.altatro.redstar.client.ui.StringTable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the first board built can be handed to a new Thread. The static fields
 * are shared by both boards, while each instance field belongs to one board.
 */
final class GameCanvas implements Runnable {
    static long lastFrameTime = 0L;
    static long lastUpdateTime = 0L;
    static int frameTicks = 0;
    static int tickCounter;
    private Connection connection;
    boolean running = false;
    static int dropDelay;
    private int speed = 10;
    int tickDelay = 750;
    int offsetX;
    int offsetY;
    int targetX;
    int targetY;
    int moveX;
    int moveY;
    int moveCount = 0;

    /** Width of the game canvas in pixels */
    static int screenWidth;

    /** Height of the game canvas in pixels */
    static int screenHeight;

    /** Total rows including hidden top rows */
    static int totalRows;

    /**
     * Visible rows per board, set to 12 in the static block. cursorRow, bottomOffset, boardY and
     * totalRows are all derived from it.
     */
    static int boardRows;
    /**
     * Assigned once in the static block as 6 * boardRows, which is 72 with 12 rows. Because it is
     * final, later changes to boardRows do not change it.
     */
    static final int bottomOffset;

    /** Width of six cells in pixels */
    static int areaWidth;

    /** Y position of the bottom frame */
    public static int baseY;

    /**
     * Cell edge in pixels for the current orientation: 18 in portrait, 13 in landscape. initLayout
     * copies it into cellSize, so after layout both fields hold the same value.
     */
    static short cellWidth;
    static short cellSize;
    /**
     * Per-board copy of cellSize taken in initLayout. boardY is computed from it.
     */
    private int cellUnit;

    /** Half of cell size (used for centering) */
    static int playerIndex;

    /** Gap between the two boards */
    static int boardGap;

    /**
     * Five layout coordinates rebuilt by every initLayout call. Entries 3 and 4 repeat entries 0
     * and 2, and entry 1 follows baseY, so it changes whenever the bottom frame image changes
     * height.
     */
    static int[] gridPositions;
    /**
     * Left edge of this board in pixels. It is 5 for the first board, and for the second it is the
     * first board's edge plus six cells plus boardGap.
     */
    int boardX;
    int boardY;
    /**
     * Set by the first board's constructor and chained: blockSpacing is blockSize + 6, blockGap is
     * blockSpacing + 2, and blockOffset equals blockGap, which gives 8, 14, 16 and 16.
     */
    static int blockSize;
    static int blockSpacing;
    static int blockGap;
    static int blockOffset;
    boolean ready;
    public boolean visible;
    public boolean locked = false;
    boolean waiting = false;
    private static int spawnCounter;
    private int chainLength = 0;
    private Vector removedCells = null;
    boolean chainActive = false;
    private Vector fallingCells = null;
    private Vector pendingCells = null;
    private int fallOffset = 0;
    private int fallStep = 0;
    private static BoardView boardView;
    private static int effectTimer;
    static boolean firstRun;
    /**
     * The per-cell byte arrays below all have the same length of 144, with one entry per index.
     */
    private byte[] cellDirty = new byte[144];
    private byte[] prevCells = new byte[144];
    private byte[] flashStates = new byte[144];
    private byte[] shaking = new byte[144];
    private byte[] cellDirs = new byte[144];
    private byte[] cellBelow = new byte[144];
    private byte[] bonusCells = new byte[144];
    private byte[] cellState = new byte[144];
    private byte[] board = new byte[144];
    /**
     * One byte per column, six in all, matching the six cells counted in areaWidth.
     */
    private byte[] columnHeights = new byte[6];
    static String[] labels;
    static String labelNext;
    static String labelScoreOne;
    static String labelScoreTwo;
    static String cancelText;
    static String labelPlayAgain;
    static String[] menuStrings;
    static String buttonText;
    static String msgOk;
    static String hintText;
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
    static String msgInfo;
    static String msgQuit;
    static String msgConnecting;
    static String msgWaiting;
    static String msgStart;
    static String msgError2;
    static String msgTimeout;
    static String msgJoin;
    static String msgCountdown;
    static String msgReady;
    static String msgPlay;
    static String msgPause;
    static String msgLose;
    static String extraText;
    static String msgNotice;
    static String labelStatusTitle;
    static String msgLeft;
    static String labelMsgWinTop;
    static String labelMsgWinBottom;
    static String labelMsgLoseTop;
    static String labelMsgLoseBottom;
    static String infoText;
    private Random random = new Random();
    private static Random staticRandom;
    private static Graphics graphics;
    private int cursorCol = 3;
    /**
     * Instance initializers run after the static block, so boardRows is already 12 here and the
     * cursor starts on row 6.
     */
    private int cursorRow = GameCanvas.boardRows >> 1;
    private static boolean flagFull;
    int[] levelTimes = new int[11];
    int[] displayCounts = new int[11];
    private int pendingCount = 0;
    public int frameSkip = 0;
    private int timeLimit = 90;
    private boolean animating = false;
    private boolean boardReady = false;
    private boolean flagA = false;
    private boolean flagB = false;
    public boolean gameEnded = false;
    private int comboCount = 1;
    private Vector effectQueue = null;
    private Vector effectBacklog = null;
    private Vector cubeQueue = null;
    private int activeEffect = 0;
    /**
     * instance is the board created inside the first board's constructor, and playerTwo is the
     * first board itself. The second board's constructor sets playerTwo to the board that created
     * it.
     */
    static GameCanvas instance;
    static GameCanvas playerTwo;
    static String lastMessage;
    String playerName = "";
    static String message;
    static int backgroundColorIndex;
    static int accentColorIndex;
    static int bestScore;
    boolean pauseFlag = false;
    static long startTime;
    static long pauseStart;
    static int elapsedSeconds;
    static int lastSecond;
    static Image blockImages;
    static Image dividerImage;
    static Image frameBottomImage;
    static Image flagsImage;
    static Image imgBanner;
    static Image coinsIconImage;
    static Image cursorImage;
    static Image barImage;
    static Image endImage;
    static Image imgButton4;
    static int screenTop;
    static int boundY;
    static Image backgroundImage;
    static Image cursorImage2;
    static Image unusedImage;
    static int frameTop;
    private int bonusCount;
    public boolean stopRequested = false;
    private int randomSeed;
    static boolean encodeBusy;
    static boolean wasPaused;
    static boolean wasActive;
    static boolean wasMenu;
    static boolean countdownStarted;
    static byte[] prefixBytes;
    public static boolean demoMode;
    public static int demoLevel;
    static boolean threadRunning;
    static boolean soundOn;
    static int pendingSlot;
    public static long lastSendTime;
    int sendCounter = 0;
    static int sendIndex;
    static byte[] encodedState;
    boolean connected = false;
    boolean joinDone = false;
    static boolean pendingExit;
    boolean inLobby = false;
    boolean exitFlag = false;
    boolean fromMenuFlag = false;
    static boolean roundActive;
    static byte gameState;
    private boolean autoMode;
    static boolean allowAuto;
    static boolean hasNext;
    long countdownStart = 0L;
    boolean menuDirty = false;
    int menuTop = 0;
    static boolean canAcceptInput;
    static boolean rowCleared;
    static boolean resultPending;
    boolean exiting = false;
    static long clockStart;
    byte leftLevelIndex = 0;
    byte bottomLevelIndex = 0;
    static String errorText;
    static String[] messages;
    static boolean finished;
    static int messageCount;
    static int lastMessageKind;
    static long lastMessageTime;
    static long leftSlideStart;
    static long leftPulseTime;
    static long rightPulseTime;
    boolean timersActive = false;
    int animDuration = 60000;
    int turnTimeout = 60000;
    int idleTimeout = 12000;
    int pollInterval = 1000;
    /**
     * Field initializers run in textual order, so the four timeouts above are already set and the
     * array is {0, 60000, 60000, 0, 12000, 0, 1000}.
     */
    int[] slideTimes = {0, turnTimeout, animDuration, 0, idleTimeout, 0, pollInterval};
    static int scoreOne;
    static int scoreTwo;
    RankedPlayer lounge;
    RankedPlayer currentMenu;
    boolean introShown = false;
    static boolean isPortrait;
    /**
     * One string file per language, indexed by GameState.languageIndex in loadStrings. Any index
     * outside 0 to 2 throws ArrayIndexOutOfBoundsException.
     */
    static final String[] localeFiles;
    public static byte localeIndex;
    static int idleDuration;
    static Object syncLock;
    static boolean shouldExit;
    static boolean confirmExit;
    static int animTicks;
    public boolean confirmMode = false;
    public static int animationStep;
    private static int fpsCounter;
    private static int frameCounter;
    private boolean dirty = true;
    private static boolean moveAllowed;
    private static long elapsedMillis;
    static boolean clockRunning;
    private static boolean flag;
    static long nowMillis;
    static long prevMillis;
    static byte fadeLevel;
    static int fadeCounter;
    static int fadeStep;
    static long fadeStart;
    public static int frameCount;
    public static int totalTicks;
    private byte focusIndex = 0;
    boolean inGameFlag = false;
    public boolean hasPending = false;
    public static long timeOffset;
    static boolean ending;
    static boolean extraTurn;
    static boolean dialogDone;
    static boolean askingQuit;
    static boolean askingRestart;
    private byte[] rowBuffer = new byte[6];
    public long lastSyncTime = 0L;
    private int syncCount = 0;
    private int syncIndex = 0;
    long lastPingTime = 0L;
    long pingInterval = 5000L;
    int sentMoves = 0;
    int receivedMoves = 0;
    int sentLines = 0;
    int receivedLines = 0;
    boolean sendPending = false;
    boolean receivePending = false;
    private boolean syncPending = false;
    private static final int[] colors;
    long lastBlinkTime = 0L;
    long blinkInterval = 500L;
    static int layoutMode;
    static int activeLayout;
    boolean stateChanged = false;
    static byte[] stateBuffer;
    public static int codeLead;
    public static int codeStart;
    public static int codeEnd;
    public static int codeMid;
    private byte defaultTile = 28;
    private long stateSeed;
    public static boolean fullScreen;
    private int updateCount = 0;
    private int encodeCount = 0;
    private byte cellRadius = 5;
    private byte cellInset = 5;
    private static long blinkStart;
    boolean pendingJoin = false;
    boolean leftKeyHeld = false;
    boolean downKeyHeld = false;
    boolean pendingAbort = false;
    boolean fireHeld = false;
    boolean dropRequested = false;
    public static int inputTicks;
    private short lastKeyCode = -1;
    private long lastInputTime = 0L;
    private boolean moved = false;
    private short lastPointer = -1;
    Vector chatLog = new Vector();
    boolean alarm = false;
    int barX;
    int barRight;
    int innerBarRight;
    int rightDividerX;
    static int cellSizeWhole;
    static int cellSizeSmall;
    int barShift = 0;
    static int clockTicks;
    private static int fontHeight;
    static int boardHeightPx;
    static int barLeft;
    static int barMid;
    static int barEdge;
    static int headerOffset;
    int leftTitleWidth = 0;
    int rightTitleWidth = 0;
    Image backBuffer;
    static int dropCount;
    public int cellsCounter = 0;
    private static int lastScore;
    public static boolean canMoveLeft;
    public static boolean canMoveRight;
    public static boolean needsOverlayRedraw;
    public static boolean leftSlideDone;
    public static boolean messageReady;
    public static boolean dirtyBottom;
    private short combo = 0;
    public static int idleCounter;
    public static int activeCounter;
    private static boolean suspended;
    private int menuCount = 0;
    private int menuIndex;
    int boardBottom;
    int cellPadding = 10;
    int cellMargin = 4;
    static int controlsY;
    StringBuffer inputBuffer = new StringBuffer(10);
    String inputText;
    long lastHelpMillis = 0L;
    public byte dialogState = 0;
    public byte dialogResult = -1;
    public boolean dialogFlag = false;
    long elapsedTime = 0L;
    public static int maxCombo;
    public static int maxLines;
    public static int bestTotal;
    private int idleTicks;
    private static boolean abortFlag;
    public static boolean dataReady;
    private boolean dialogClosed = false;
    boolean active;
    boolean countdownWarned = false;
    static boolean tutorialPending;
    private static int cachedLevel;
    private static Vector cachedBlocks;
    static int cachedIndex;
    private static int cachedCount;
    static boolean rematchFlag;
    int pendingDrop = 0;
    boolean forceDrop = false;
    boolean moveLocked = false;
    int elapsedFrames;
    private long startMillis;
    private long idleTimeoutMillis = 5000L;
    String tutorialKey = "tutorialDone";

    static {
        System.currentTimeMillis();
        tickCounter = 0;
        dropDelay = 5;
        // Copies the screen size from GameScreen at class load. setScreenSize copies it again, so
        // later size changes are picked up there rather than here.
        screenWidth = GameScreen.screenWidth;
        screenHeight = GameScreen.screenHeight;
        boardRows = 12;
        // boardRows must be set on the line before, because this is the only assignment the final
        // field can receive.
        bottomOffset = 6 * boardRows;
        cellWidth = 18;
        cellSize = 25;
        // Computed from the portrait cellSize of 25, so it starts at 12. setScreenSize recomputes
        // it.
        playerIndex = cellSize >> 1;
        String[] pieceNames = {"blank", "red", "green", "blue", "yellow", "white", "rain", "bomb", "smartbomb", "moonwalk"};
        firstRun = true;
        staticRandom = new Random();
        graphics = null;
        instance = null;
        playerTwo = null;
        lastMessage = "";
        message = null;
        backgroundColorIndex = -1;
        accentColorIndex = -1;
        bestScore = -1;
        pauseStart = 0L;
        elapsedSeconds = 0;
        lastSecond = 0;
        blockImages = null;
        dividerImage = null;
        frameBottomImage = null;
        flagsImage = null;
        imgBanner = null;
        coinsIconImage = null;
        cursorImage = null;
        barImage = null;
        endImage = null;
        imgButton4 = null;
        boundY = 0;
        backgroundImage = null;
        cursorImage2 = null;
        unusedImage = null;
        encodeBusy = false;
        wasPaused = false;
        wasActive = false;
        wasMenu = false;
        countdownStarted = false;
        prefixBytes = new byte[]{69};
        demoMode = false;
        threadRunning = false;
        soundOn = false;
        pendingSlot = -1;
        lastSendTime = 0L;
        sendIndex = 0;
        encodedState = null;
        pendingExit = false;
        roundActive = false;
        gameState = 0;
        allowAuto = false;
        hasNext = true;
        canAcceptInput = false;
        rowCleared = false;
        resultPending = false;
        clockStart = 0L;
        errorText = "SPECIAL";
        // Default texts that loadStrings replaces with ones built from the tutorial lines of the
        // chosen language.
        messages = new String[]{"REVERSE", "SHIELD", "BLOCKBLEED", "MEGARAIN", "CLEAR", "BOARD SWAP"};
        finished = false;
        messageCount = 0;
        lastMessageKind = 0;
        isPortrait = true;
        localeFiles = new String[]{"/cubed_english.txt", "/cubed_swedish.txt", "/cubed_danish.txt"};
        localeIndex = 0;
        idleDuration = 84;
        syncLock = new Object();
        shouldExit = false;
        confirmExit = false;
        animTicks = 0;
        animationStep = 0;
        moveAllowed = false;
        elapsedMillis = 0L;
        clockRunning = false;
        prevMillis = 0L;
        fadeLevel = 0;
        fadeCounter = 0;
        fadeStep = 0;
        fadeStart = System.currentTimeMillis();
        frameCount = 0;
        totalTicks = 0;
        timeOffset = 0L;
        ending = false;
        extraTurn = true;
        dialogDone = false;
        askingQuit = false;
        askingRestart = false;
        colors = new int[]{8773141, 8773141, 8773141, 8773141, 8773141, 11133455, 14346505, 16772612, 16772612, 16499728,
                16295449, 15819054, 15408196};
        layoutMode = 0;
        activeLayout = 1;
        // Fixed 1000-byte buffer, allocated once for the whole class.
        stateBuffer = new byte[1000];
        codeLead = 15;
        codeStart = 14;
        codeEnd = -3;
        codeMid = 9;
        blinkStart = 0L;
        inputTicks = 0;
        clockTicks = 0;
        fontHeight = 10;
        boardHeightPx = 0;
        dropCount = 0;
        lastScore = 0;
        canMoveLeft = false;
        canMoveRight = false;
        needsOverlayRedraw = false;
        leftSlideDone = false;
        messageReady = false;
        dirtyBottom = false;
        idleCounter = 0;
        activeCounter = 0;
        suspended = false;
        maxCombo = 0;
        maxLines = 0;
        bestTotal = 0;
        abortFlag = false;
        dataReady = false;
        tutorialPending = false;
        cachedLevel = 1;
        cachedIndex = 0;
        cachedCount = 0;
        rematchFlag = false;
    }

    /**
     * With null this builds the first board, which then creates and lays out the second board and
     * starts the thread. With a board argument it builds the second board only, linked back to the
     * first through playerTwo. Both paths reset the shared flags hasNext, abortFlag, shouldExit,
     * confirmExit and extraTurn.
     */
    GameCanvas(GameCanvas other) {
        connection = Mid.connection;
        hasNext = true;
        abortFlag = false;
        shouldExit = false;
        confirmExit = false;
        extraTurn = true;
        if (other == null) {
            lounge = GameState.currentPlayer();
            // In demo mode the tutorial never runs, whatever the record store holds.
            if (!demoMode) {
                // the tutorial runs until its record has been stored
                tutorialPending = null == RecordStore.get(tutorialKey);
                if (tutorialPending) {
                    startTutorial();
                }
            } else {
                tutorialPending = false;
            }
            gameState = 0;
            // buttonText is only assigned in loadStrings, so loadStrings has to have run before
            // the first board is built for this call to receive text.
            Mid.smallFont.prepare(buttonText);
            blockSize = 8;
            blockSpacing = 6 + blockSize;
            blockGap = 2 + blockSpacing;
            blockOffset = 0 + blockGap;
            // autoMode is set to true before the second board is built. The second board's
            // constructor sets its own autoMode to false, and initLayout uses this flag to tell
            // the two boards apart.
            autoMode = true;
            // The nested constructor takes the other branch and sets playerTwo to this board, so
            // playerTwo and instance are both non-null before setScreenSize uses them.
            instance = new GameCanvas(this);
            // Layout runs only after both boards exist, because setScreenSize calls initLayout on
            // each of them.
            setScreenSize(GameScreen.canvasWidth, GameScreen.canvasHeight);
            // The thread starts last, after images and layout are in place, and it runs on the
            // first board.
            new Thread(this).start();
            return;
        }
        // Second-board path: it only records its start time and its link to the first board, and
        // leaves layout and the thread to the caller.
        autoMode = false;
        startTime = System.currentTimeMillis();
        playerTwo = other;
    }

    /**
     * Recomputes every size-dependent value for a new canvas size: orientation, fonts, cell sizes,
     * images and both boards' layout, in that order. Any Throwable is caught and ignored, so a
     * failure part way through leaves the later steps undone without telling the caller.
     */
    final void setScreenSize(int width, int height) {
        try {
            // A square or wider canvas counts as landscape. For example, 240 by 320 is portrait
            // and 320 by 240 is landscape.
            isPortrait = width < height;

            // This first reading of the font height is replaced further down, after Mid.initFonts
            // may have changed the font for the new orientation.
            fontHeight = Mid.smallFont.height;
            screenWidth = GameScreen.screenWidth;
            screenHeight = GameScreen.screenHeight;
            boardBottom = (screenWidth * 3) / 4;
            menuDirty = true;
            boardBottom = (screenWidth * 3) / 4;
            Mid.initFonts(isPortrait);
            Mid.smallFont.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
            Mid.selFont.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);

            backBuffer = null;
            canMoveRight = true;

            // cellWidth is the value that counts here: initLayout overwrites cellSize with
            // cellWidth, so landscape ends up with 13 and portrait with 18.
            if (isPortrait) {
                cellWidth = 18;
                cellSize = 25;
                cellSizeWhole = 18;
                cellSizeSmall = 25;
            } else {
                cellWidth = 13;
                cellSize = 13;
                cellSizeWhole = 4;
                cellSizeSmall = 9;
            }

            // Uses cellSize as just set, before initLayout replaces it. Portrait gives 25 >> 1 =
            // 12, and landscape gives 13 >> 1 = 6.
            playerIndex = cellSize >> 1;

            // Must come before initLayout, because layout reads baseY and the divider image width,
            // and both are set during image loading.
            loadImages();

            // The first board goes first, because the second board's boardX adds to
            // playerTwo.boardX.
            playerTwo.initLayout();
            instance.initLayout();
            // Taken one pixel shorter than the font, after the fonts are rebuilt. menuTop on the
            // next line depends on this value.
            fontHeight = Mid.smallFont.height - 1;
            menuTop = screenHeight - fontHeight;

            DialogBox.reset();
        } catch (Throwable oe) {
        }
    }

    /**
     * Reloads the orientation-specific images and derives baseY and frameTop from the bottom
     * frame's height. It depends on screenHeight and isPortrait being current, and it must run
     * before initLayout.
     */
    private static void loadImages() {
        // Only this image is created once. All the others are reloaded on every call, so an
        // orientation change switches them to the matching portrait or landscape files.
        if (null == imgButton4) {
            imgButton4 = DialogBox.createBackground(0x9900_0000, cellWidth, cellWidth, false);
        }
        DialogBox.titleImage = Mid.loadImage(isPortrait ? "/rubiks_title.png"
                : "/landscape/rubiks_title.png");

        coinsIconImage = Mid.loadImage("/Lounge/coins.png");
        flagsImage = Mid.loadImage("/Lounge/flags.png");

        imgBanner = Mid.loadImage(isPortrait ? "/vs.png"
                : "/landscape/vs.png");
        backgroundImage = Mid.loadImage(isPortrait ? "/grey_back.png"
                : "/landscape/grey_back.png");
        // boundY is taken from the background image's height, so it must be read after that image
        // has loaded.
        boundY = backgroundImage.getHeight();
        blockImages = Mid.loadImage(isPortrait ? "/cubes18.png"
                : "/landscape/cubes13.png");
        frameBottomImage = Mid.loadImage(isPortrait ? "/multi_frame_bottom.png"
                : "/landscape/multi_frame_bottom.png");
        // The bottom frame is anchored to the screen bottom. For example, a 320-pixel screen with
        // a 40-pixel frame gives baseY and frameTop of 280, and the divider images below are drawn
        // that tall.
        boardHeightPx = frameBottomImage.getHeight();
        baseY = screenHeight - boardHeightPx;
        frameTop = baseY;
        cursorImage = Mid.loadImage(isPortrait ? "/multi_frame_top.png"
                : "/landscape/multi_frame_top.png");
        cursorImage2 = Mid.loadImage(isPortrait ? "/cursor_small.png"
                : "/landscape/cursor_small.png");

        barImage = Mid.loadImage(isPortrait ? "/leftRoofBar.png"
                : "/landscape/leftRoofBar.png");
        endImage = Mid.loadImage(isPortrait ? "/rightRoofBar.png"
                : "/landscape/rightRoofBar.png");

        // vertical divider strip, one grey shade per pixel column
        if (isPortrait) {
            // Width depends on orientation, and initLayout reads it back through getWidth for
            // barX, innerBarRight and rightDividerX, so the divider has to exist before layout
            // runs.
            dividerImage = Image.createImage(4, frameTop);
            Graphics graphics = dividerImage.getGraphics();
            graphics.setColor(0xCDCDCD);
            graphics.drawLine(0, 0, 0, frameTop);
            graphics.setColor(0xC0C0C0);
            graphics.drawLine(1, 0, 1, frameTop);
            graphics.setColor(0x7A7A7A);
            graphics.drawLine(2, 0, 2, frameTop);
            graphics.setColor(0x000000);
            graphics.drawLine(3, 0, 3, frameTop);
        } else {
            dividerImage = Image.createImage(3, frameTop);
            Graphics graphics = dividerImage.getGraphics();
            graphics.setColor(0xCDCDCD);
            graphics.drawLine(0, 0, 0, frameTop);
            graphics.setColor(0xC0C0C0);
            graphics.drawLine(1, 0, 1, frameTop);
            graphics.setColor(0x7A7A7A);
            graphics.drawLine(2, 0, 2, frameTop);
        }
    }

    /**
     * Derives one board's geometry from the shared static metrics. Most statics are rewritten
     * identically by both boards' calls, and the position fields differ only through autoMode.
     */
    private void initLayout() {
        // The dialog dimensions are three quarters of the screen. For example, 240 by 320 gives a
        // dialog 180 wide and 240 high.
        Dialog.dialogHeight = screenHeight * 3 / 4;
        Dialog.dialogWidth = screenWidth * 3 / 4;
        Dialog.dialogInnerWidth = (screenWidth - (Dialog.dialogMargin * 2));
        // From here on, cellSize equals cellWidth for both boards.
        cellSize = cellWidth;
        cellUnit = cellSize;
        // Six cells across: 108 pixels in portrait and 78 in landscape.
        areaWidth = (6 * cellSize);

        gridPositions = new int[5];
        gridPositions[2] = isPortrait ? 145 : 107;
        gridPositions[1] = baseY + 5;
        gridPositions[0] = 12;
        gridPositions[3] = gridPositions[0];
        gridPositions[4] = gridPositions[2];
        barMid = 1;
        barEdge = isPortrait ? screenWidth : screenWidth - 1;
        cellSizeWhole = (isPortrait ? 18 : 4);
        cellSizeSmall = (isPortrait ? 25 : 9);
        screenTop = (isPortrait ? 16 : 3);

        // the second board sits to the right of the first one
        boardX = autoMode ? 5 : (playerTwo.boardX + (6 * cellSize) + (boardGap = (isPortrait ? 13 : 10)));
        barLeft = isPortrait ? 97 : 80;
        headerOffset = isPortrait ? baseY + 20 : baseY + 16;
        // The board's bottom row rests on the bottom frame. For example, with screenHeight 320, a
        // 40-pixel frame and 18-pixel cells, boardY is 320 - 40 - 216 = 64.
        boardY = screenHeight - boardHeightPx - (boardRows * cellUnit);
        controlsY = isPortrait ? screenHeight - fontHeight - (3 * Mid.smallFont.height / 2) :
                screenHeight - fontHeight - Mid.smallFont.height - 2;
        // Adds as many whole extra rows as fit above the board below baseY. For example, a baseY
        // of 280 with 12 rows of 18 leaves 64 pixels, integer division gives 3, and totalRows
        // becomes 15.
        totalRows = boardRows + ((baseY - (boardRows * cellSize)) / cellSize);
        // barX, innerBarRight and rightDividerX all depend on the divider width, which is 4 in
        // portrait and 3 in landscape.
        barX = dividerImage.getWidth();
        barRight = (barLeft + cellSizeWhole);
        innerBarRight = barLeft + cellSizeSmall + dividerImage.getWidth() - 1;
        rightDividerX = screenWidth - dividerImage.getWidth();
    }

    /**
     * Reads the chosen language's string file strictly in order. Each entry's position decides
     * which field receives it, so every read, including the ones whose result is thrown away,
     * advances the shared index. Adding or removing a read shifts every string after it. It also
     * overwrites several Dialog and GameScreen string fields.
     */
    static void loadStrings() {
        StringTable stringTable = new StringTable(localeFiles[GameState.languageIndex]);
        localeIndex = GameState.languageIndex;

        labels = new String[13];
        int index = 0;

        // The first 13 entries, indices 0 to 12, go to labels, and entry 13 is skipped.
        for (int n = 0; n < labels.length; n++) {
            labels[n] = new String(stringTable.entries[index++]);
        }
        // entries without a field are still read to keep the index in step
        new String(stringTable.entries[index++]);

        labelNext = new String(stringTable.entries[index++]);
        labelScoreOne = new String(stringTable.entries[index++]);
        labelScoreTwo = new String(stringTable.entries[index++]);
        cancelText = new String(stringTable.entries[index++]);
        labelPlayAgain = new String(stringTable.entries[index++]);
        buttonText = new String(stringTable.entries[index++]);
        msgOk = new String(stringTable.entries[index++]);
        new String(stringTable.entries[index++]);
        hintText = new String(stringTable.entries[index++]);
        labelLosePrefix = new String(stringTable.entries[index++]);
        new String(stringTable.entries[index++]);
        new String(stringTable.entries[index++]);
        new String(stringTable.entries[index++]);
        new String(stringTable.entries[index++]);
        new String(stringTable.entries[index++]);
        labelScoreSuffix = new String(stringTable.entries[index++]);
        labelScorePrefix = new String(stringTable.entries[index++]);
        new String(stringTable.entries[index++]);
        labelSeparator = new String(stringTable.entries[index++]);
        labelMultiplayerWin = new String(stringTable.entries[index++]);
        labelMultiplayerLose = new String(stringTable.entries[index++]);
        backText = new String(stringTable.entries[index++]);
        msgError = new String(stringTable.entries[index++]);
        new String(stringTable.entries[index++]);
        msgWin = new String(stringTable.entries[index++]);
        msgDraw = new String(stringTable.entries[index++]);
        msgInfo = new String(stringTable.entries[index++]);
        msgQuit = new String(stringTable.entries[index++]);
        msgConnecting = new String(stringTable.entries[index++]);
        msgWaiting = new String(stringTable.entries[index++]);
        msgStart = new String(stringTable.entries[index++]);
        msgError2 = new String(stringTable.entries[index++]);
        msgTimeout = new String(stringTable.entries[index++]);
        msgJoin = new String(stringTable.entries[index++]);
        msgCountdown = new String(stringTable.entries[index++]);
        msgReady = new String(stringTable.entries[index++]);
        msgPlay = new String(stringTable.entries[index++]);
        msgPause = new String(stringTable.entries[index++]);
        msgLose = new String(stringTable.entries[index++]);
        msgNotice = new String(stringTable.entries[index++]);
        labelStatusTitle = new String(stringTable.entries[index++]);
        msgLeft = new String(stringTable.entries[index++]);
        labelMsgWinTop = new String(stringTable.entries[index++]);
        labelMsgWinBottom = new String(stringTable.entries[index++]);
        labelMsgLoseTop = new String(stringTable.entries[index++]);
        labelMsgLoseBottom = new String(stringTable.entries[index++]);

        // Dialog.dialogCancelText receives an entry here, but its final value is labels[8],
        // assigned at the end of this method.
        Dialog.dialogOkText = new String(stringTable.entries[index++]);
        Dialog.dialogCancelText = new String(stringTable.entries[index++]);
        extraText = new String(stringTable.entries[index++]);
        infoText = new String(stringTable.entries[index++]);

        GameScreen.menuLabelsA = new String[5];
        GameScreen.menuLabelsB = new String[5];
        for (int i = 0; i < 5; i++) {
            GameScreen.menuLabelsA[i] = new String(stringTable.entries[index++]);
            GameScreen.menuLabelsB[i] = new String(stringTable.entries[index++]);
        }
        GameScreen.menuHints = new String[6];
        for (int i = 0; i < GameScreen.menuHints.length; i++) {
            GameScreen.menuHints[i] = new String(stringTable.entries[index++]);
        }

        GameScreen.tutorialLines = new String[2][6];
        for (int i = 0; i < 6; i++) {
            GameScreen.tutorialLines[0][i] = new String(stringTable.entries[index++]);
            GameScreen.tutorialLines[1][i] = new String(stringTable.entries[index++]);
        }

        // Rebuilds the six messages from the tutorial lines just read. Some use only the second
        // line, some join both lines directly, and the last joins them with a space.
        messages = new String[]
                {
                        GameScreen.tutorialLines[1][0],
                        GameScreen.tutorialLines[1][1],
                        GameScreen.tutorialLines[0][2] + GameScreen.tutorialLines[1][2],
                        GameScreen.tutorialLines[0][3] + GameScreen.tutorialLines[1][3],
                        GameScreen.tutorialLines[1][4],
                        GameScreen.tutorialLines[0][5] + " " + GameScreen.tutorialLines[1][5]
                };
        GameScreen.msgPair = new String[2];
        (GameScreen.msgPair)[0] = new String(stringTable.entries[index++]);
        (GameScreen.msgPair)[1] = new String(stringTable.entries[index++]);

        // Java evaluates operands from left to right, so the first of the next two entries comes
        // before the space and the second after it.
        GameScreen.msgSingle = new String[1];
        (GameScreen.msgSingle)[0] = new String(stringTable.entries[index++]) + " " + new String(stringTable.entries[index++]);
        menuStrings = new String[23];

        for (int n = 0; n < menuStrings.length; n++) {
            menuStrings[n] = new String(stringTable.entries[index++]);
        }

        labelTitle = " " + new String(stringTable.entries[index++]) + " ";
        labelSubtitle = new String(stringTable.entries[index++]);
        footerText = new String(stringTable.entries[index++]);
        hintPrompt = new String(stringTable.entries[index++]);
        // The last read does not increment the index, since nothing further is read.
        errorText = new String(stringTable.entries[index]);
        // These Dialog texts are set from entries already read above, so they follow the same
        // language.
        Dialog.dialogHints = labels[7];
        Dialog.dialogCancelText = labels[8];
        Dialog.dialogFooter = msgOk;
    }

    /**
     * Returns an empty vector: a new one when given null, otherwise the same object emptied in
     * place. Callers must keep the return value, because a null argument cannot be filled in
     * place; for example, passing a null field gives back a fresh Vector that must be assigned to
     * that field.
     */
    private static Vector resetVector(Vector v) {
        if (v == null) {
            v = new Vector();
        } else {
            v.removeAllElements();
        }
        return v;
    }
}
