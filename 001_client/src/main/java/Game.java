import java.util.Random;
import java.util.Vector;

import com.altatro.redstar.client.core.multiplayer.NetworkManager;
import com.altatro.redstar.client.extra.Log;
import com.altatro.redstar.client.extra.RecordStore;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Game implements Runnable {
    static long lastFrameTime = 0L;
    static long frameTime = 0L;
    static int frameCount = 0;
    static int connectionState;
    private NetworkManager connection;
    boolean finished = false;
    static int countdown;
    private int tickInterval = 10;
    int dropDelay = 750;
    int chainCount;
    int stepCount;
    int riseDelay;
    int baseRiseDelay;
    int riseSpeed;
    int speedLevel;
    int riseOffset = 0;
    static int screenWidth;
    static int screenHeight;
    static int visibleRows;
    static int boardRows;
    static final int boardCells;
    static int boardPixelWidth;
    public static int boardBottom;
    static short overlaySize;
    static short defaultCellSize;
    static short cellSize;
    private int blockSize;
    static final int halfCell;
    int boardLeft;
    int boardTop;
    // thresholds (out of 100) used when picking a random block
    static int rainThreshold;
    static int bombThreshold;
    static int specialThreshold;
    static int moonwalkThreshold;
    boolean onlineGame;
    static String statusText;
    public boolean gameOverShown;
    public static boolean bannerShown;
    public static boolean roundStarted;
    public boolean holdPending = false;
    boolean restartRequested = false;
    private static long lastPingTime;
    private static int pingCount;
    private int pendingMoves = 0;
    private Vector moveListA = null;
    boolean pendingSound = false;
    private Vector moveListB = null;
    private Vector lockedPieces = null;
    private int lastPieceIndex = 0;
    private int pieceCounter = 0;
    private static Cell commandHandler;
    private static int commandCount;
    static boolean needsRedraw;
    /**
     * These arrays hold 24 rows of 6, indexed x + y * 6, which is more than the 66 or 72 cells of
     * the board.
     */
    private byte[] dirtyCells = new byte[144];
    private byte[] prevCells = new byte[144];
    private byte[] markedCells = new byte[144];
    private byte[] clearingCells = new byte[144];
    /**
     * Sized from boardRows, which the static block assigns before any instance exists; 6 * (12 +
     * 4) = 96 at 12 rows.
     */
    private byte[] riseRows = new byte[6 * (boardRows + 4)];
    private byte[] gravityOffsets = new byte[6 * (boardRows + 5)];
    private byte[] flashCells = new byte[144];
    private byte[] fallingCells = new byte[144];
    private byte[] cells = new byte[144];
    private byte[] gravityHoles = new byte[6 * (boardRows + 5)];
    private byte[] gravityColumns = new byte[6];
    /** All custom labels are here */
    static final String[] labels;
    private static String continueKey;
    private Random random = new Random();
    private static Random random2;
    private static Graphics screenGraphics;
    private int cursorX = 3;
    private int cursorY = boardRows >> 1;
    private static boolean confirmed;
    private int[] scoreCounters = new int[11];
    private int[] shownCounters = new int[11];
    private int moveCount = 0;
    public int points = 0;
    private int riseTimer = 90;
    private boolean boardLocked = false;
    private boolean needsGravity = false;
    private boolean swapPending = false;
    private boolean dropPending = false;
    public boolean paused = false;
    private int boardState = 1;
    private Vector comboList = null;
    private Vector attackList = null;
    private Vector garbageRows = null;
    private int pendingLines = 0;
    private boolean garbageFalling = false;
    static Game localGame;
    static Game rivalGame;
    static byte phase;
    static int[] matchScores;
    static String playerName;
    String opponentName = "";
    static String currentMode;
    static int joinCode;
    static int levelValue;
    static int scoreValue;
    static int selectedIndex;
    static int budgetSaved;
    boolean matchActive = false;
    static long startTime;
    static long roundStartTime;
    static long animationTime;
    static int minutesElapsed;
    static int secondsElapsed;
    static Image backgroundImage;
    static Image sideBarImage;
    static Image frameBottomImage;
    static Image frameTopImage;
    static Image leftRoofBarImage;
    static Image rightRoofBarImage;
    static Image swordImage;
    static Image overlayImage;
    static int greyBackHeight;
    static Image greyBackImage;
    static Image cursorImage;
    static Image bannerImage;
    static int sideBarHeight;
    String logPrefix = null;
    private int lastDropRow;
    public boolean holdUsed = false;
    private int randomSeed;
    public static boolean connectionLost;
    static boolean waitingForServer;
    static boolean opponentLeft;
    static boolean reconnecting;
    static boolean hostMode;
    static boolean guestMode;
    static byte[] handshakeBytes;
    public static boolean skipTutorialCheck;
    public static int lastError;
    static boolean serverReady;
    static byte lastCommand;
    static boolean boardFrozen;
    static int lastPacketId;
    public static long lastPacketTime;
    int attackCount = 0;
    static int packetCount;
    static byte[] pendingPacket;
    boolean leftPressed = false;
    boolean rightPressed = false;
    static boolean keysLocked;
    boolean restartPending = false;
    boolean upPressed = false;
    boolean downPressed = false;
    static boolean vibrationOn;
    static byte menuIndex;
    private boolean active;
    static boolean menuShown;
    static boolean firstFrame;
    long lastInputTime = 0L;
    boolean inputLocked = false;
    int softKeyTop = 0;
    int menuScroll = 0;
    static boolean winShown;
    static boolean loseShown;
    static boolean drawShown;
    boolean specialActive = false;
    static long specialStartTime;
    byte specialIndex = 0;
    byte rivalSpecialIndex = 0;
    String specialLabel = "SPECIAL";
    String[] specialNames = {"REVERSE", "SHIELD", "BOARD CLEAR", "BOARD SWAP", "BLOCKBLEED", "MEGARAIN"};
    static boolean specialShown;
    static int specialX;
    static int specialY;
    static long pingSentTime;
    static long pingReplyTime;
    static long roundTripTime;
    static long lastSyncTime;
    boolean effectRunning = false;
    int mediumEffectTime = 20000;
    int longEffectTime = 30000;
    int shortEffectTime = 12000;
    int flashEffectTime = 1000;
    /**
     * Instance fields initialize in textual order, so the effect times above must stay declared
     * before this array. Indices 0, 3 and 5 have no duration.
     */
    int[] effectTimes = {0, mediumEffectTime, longEffectTime, 0, flashEffectTime, 0, shortEffectTime};
    static int messageX;
    static int messageY;
    // percentage of the board filled at the start of a game
    static int fillPercent;
    static Object sleepLock;
    static boolean quitFlag;
    static boolean lostFlag;
    static int frameSkips;
    public boolean menuDirty = false;
    public static int bonusPoints;
    private static int frameDelta;
    private static int frameLag;
    private boolean boardDirty = true;
    private static boolean cursorMoving;
    private static long turnTimestamp;
    static boolean inMenu;
    private static boolean exitPending;
    static long lastTickTime;
    static long tickStartTime;
    static byte fps;
    static int frameTicks;
    static int framesDrawn;
    static long fpsWindowStart;
    public static int cellsCounted;
    public static int cellsDrawn;
    private byte inputDelay = 0;
    public boolean practiceMode = false;
    public static long timeOffset;
    static boolean drawScore;
    static boolean drawTimer;
    static boolean drawLevel;
    static boolean drawHeader;
    private byte[] clearedColors = new byte[6];
    public long lastControlTime = 0L;
    private int lastSentX = 0;
    private int lastSentY = 0;
    int rivalCursorX = 0;
    int rivalCursorY = 0;
    int rivalScore = 0;
    int rivalLevel = 0;
    boolean shakeActive = false;
    boolean clearFlashPending = false;
    private boolean flashOn = false;
    private static final int[] barColors;
    boolean warningShown = false;
    static byte[] packetBuffer;
    public static int timerX;
    public static int timerY;
    public static int timerOffsetY;
    public static int timerHeight;
    private byte rowInterval = 28;
    private long lastRiseTime;
    private boolean riseStopped;
    public static boolean countdownActive;
    public static int countdownValue;
    private int dangerRows = 0;
    private int dangerTimer = 0;
    private byte targetCursorX = 5;
    private byte targetCursorY = 5;
    private static long lastBlinkTime;
    boolean needHold = false;
    boolean needRestart = false;
    boolean needLeft = false;
    boolean needRight = false;
    boolean needDrop = false;
    boolean needUpdateOnly = false;
    public static int gameOverCode;
    private short idleAnim = -1;
    private long lastMoveTime = 0L;
    private boolean lockActive = false;
    private short lastLockCell = -1;
    boolean hasFalling = false;
    int gravPass = 0;
    int sideBarWidth;
    int leftLabelX;
    int rightLabelX;
    int rightBarX;
    int labelOffsetY = 0;
    static int bannerY;
    private static int softKeyHeight;
    int frameBottomHeight = 0;
    int centerX;
    int[] iconX;
    int[] iconY;
    static int bannerX;
    static int bannerWidth;
    int labelOffsetX;
    int leftLabelY;
    int labelRightEdge;
    int leftLabelWidth = 0;
    int rightLabelWidth = 0;
    Image backBuffer;
    static int warningLevel;
    public int comboBonus = 0;
    private static int blinkCounter;
    private boolean blinkOn = false;
    public static boolean drawPending;
    public static boolean clearFlag;
    public static boolean drawBoard;
    public static boolean drawCursor;
    public static boolean drawSideBars;
    public static boolean drawLabels;
    private short sumHeights = 0;
    public static int highScore;
    public static int highLevel;
    private static boolean scoreSaved;
    private int consecutiveTicks = 0;
    private int resumeSpeed;
    int popupWidth;
    int popupPadding = 10;
    int popupLines = 4;
    static int menuTop;
    long lastMenuTime = 0L;
    public byte selectedOption = 0;
    public byte confirmedOption = -1;
    public boolean optionChosen = false;
    long lastAttackTime = 0L;
    public static int bestCombo;
    public static int bestChain;
    public static int linesSent;
    private int hintX;
    private static boolean countdownStarted;
    public static boolean hintShown;
    private boolean hintActive = false;
    boolean hintVisible;
    private static int hintTimer;
    boolean tutorialHighlight = false;
    static boolean tutorialPending;
    private static int tutorialStep;
    private static Vector tutorialSteps;
    static int tutorialIndex;
    private static int tutorialTimer;
    static boolean tutorialPaused;
    int tutorialCursor = 0;
    boolean localPaused = false;
    long lastKeyTime = 0L;
    boolean keyRepeat = false;
    static RoundTimer clock;
    int tutorialMessage;
    String tutorialRecordKey = "tutorialDone";

    static {
        System.currentTimeMillis();
        connectionState = 0;
        countdown = 5;
        screenWidth = RubiksCanvas.width;
        screenHeight = RubiksCanvas.height;
        boardRows = Mid.smallScreen ? 11 : 12;
        // 66 cells on small screens, 72 otherwise.
        boardCells = 6 * boardRows;
        overlaySize = 16;
        defaultCellSize = 13;
        cellSize = 13;
        if (Mid.smallScreen || Mid.mediumScreen) {
            overlaySize = 12;
            defaultCellSize = 12;
            cellSize = 12;
        }
        // 6 for both cell sizes; fixed at class load, before setupLayout reassigns cellSize.
        halfCell = cellSize >> 1;
        String[] blockNames = {"blank", "red", "green", "blue", "yellow", "white", "rain", "bomb", "smartbomb", "moonwalk"};
        bannerShown = false;
        roundStarted = false;
        needsRedraw = true;
        labels = new String[]{"    'MENU' to Cancel    ", "QUIT GAME?", "MENU", "Sound is: ON", "Sound is: OFF",
                "Exit Tutorial", "Resume Tutorial", "Yes", "No", "Start New Game", "Exit Game", "Resume Game",
                "View Tutorial"};
        continueKey = "OK";
        random2 = new Random();
        screenGraphics = null;
        localGame = null;
        rivalGame = null;
        matchScores = new int[]{0, 0, 0};
        playerName = "";
        currentMode = null;
        joinCode = -1;
        levelValue = -1;
        scoreValue = -1;
        selectedIndex = 0;
        budgetSaved = 0;
        roundStartTime = 0L;
        animationTime = 0L;
        minutesElapsed = 0;
        secondsElapsed = 0;
        backgroundImage = null;
        sideBarImage = null;
        frameBottomImage = null;
        frameTopImage = null;
        leftRoofBarImage = null;
        rightRoofBarImage = null;
        swordImage = null;
        overlayImage = null;
        greyBackHeight = 0;
        greyBackImage = null;
        cursorImage = null;
        bannerImage = null;
        connectionLost = false;
        waitingForServer = false;
        opponentLeft = false;
        reconnecting = false;
        hostMode = false;
        guestMode = false;
        handshakeBytes = new byte[]{69};
        skipTutorialCheck = false;
        serverReady = false;
        lastCommand = -1;
        boardFrozen = false;
        lastPacketId = -1;
        lastPacketTime = 0L;
        packetCount = 0;
        pendingPacket = null;
        keysLocked = false;
        vibrationOn = false;
        menuIndex = 0;
        menuShown = false;
        firstFrame = true;
        winShown = false;
        loseShown = false;
        drawShown = false;
        specialStartTime = 0L;
        specialShown = false;
        specialX = 0;
        specialY = 0;
        fillPercent = 84;
        if (Mid.smallScreen) {
            fillPercent = 83;
        }
        sleepLock = new Object();
        quitFlag = false;
        lostFlag = false;
        frameSkips = 0;
        bonusPoints = 0;
        cursorMoving = false;
        turnTimestamp = 0L;
        inMenu = false;
        tickStartTime = 0L;
        fps = 0;
        frameTicks = 0;
        framesDrawn = 0;
        fpsWindowStart = System.currentTimeMillis();
        cellsCounted = 0;
        cellsDrawn = 0;
        timeOffset = 0L;
        drawScore = false;
        drawTimer = false;
        drawLevel = false;
        drawHeader = false;
        barColors = new int[]{8773141, 8773141, 8773141, 8773141, 8773141, 11133455, 14346505, 16772612, 16772612,
                16499728, 16295449, 15819054, 15408196};
        packetBuffer = new byte[2500];
        timerX = 15;
        timerY = 14;
        timerOffsetY = -3;
        timerHeight = 9;
        countdownValue = 0;
        lastBlinkTime = 0L;
        gameOverCode = 0;
        bannerY = 0;
        softKeyHeight = 10;
        warningLevel = 0;
        blinkCounter = 0;
        drawPending = false;
        clearFlag = false;
        drawBoard = false;
        drawCursor = false;
        drawSideBars = false;
        drawLabels = false;
        highScore = 0;
        highLevel = 0;
        scoreSaved = false;
        bestCombo = 0;
        bestChain = 0;
        linesSent = 0;
        countdownStarted = false;
        hintShown = false;
        tutorialPending = true;
        tutorialStep = 1;
        tutorialIndex = 0;
        tutorialTimer = 0;
        tutorialPaused = false;
    }

    /**
     * Creates the local board when other is null (which then creates the rival board),
     * otherwise the rival board of the given local one.
     */
    Game(Game other) {
        connection = Mid.network;
        firstFrame = true;
        countdownStarted = false;
        // For example, a 176 pixel screen gives a 132 pixel popup.
        popupWidth = screenWidth * 3 / 4;
        quitFlag = false;
        lostFlag = false;
        if (other == null) {
            if (!skipTutorialCheck) {
                // A missing record means the tutorial has not been completed yet.
                tutorialPending = null == RecordStore.read(tutorialRecordKey);
                if (tutorialPending) {
                    initTutorial();
                }
            }
            clock = new RoundTimer();
            menuIndex = 0;
            softKeyHeight = Mid.softKeys.height - 1;
            softKeyTop = screenHeight - softKeyHeight;
            Mid.softKeys.setLabel("Menu");
            greyBackImage = Mid.loadImage("/grey_back.png");
            greyBackHeight = greyBackImage.getHeight();
            if (frameBottomImage == null) {
                frameBottomImage = Mid.loadImage("/multi_frame_bottom.png");
                frameBottomHeight = frameBottomImage.getHeight();
                boardBottom = screenHeight - frameBottomImage.getHeight();
            }
            if (frameTopImage == null) {
                frameTopImage = Mid.loadImage("/multi_frame_top.png");
            }
            // boardBottom is set only when the bottom frame is first loaded. It is static, so it
            // carries over to later games.
            sideBarHeight = boardBottom;
            if (leftRoofBarImage == null) {
                leftRoofBarImage = Mid.loadImage("/leftRoofBar.png");
            }
            if (rightRoofBarImage == null) {
                rightRoofBarImage = Mid.loadImage("/rightRoofBar.png");
            }
            if (swordImage == null) {
                swordImage = Mid.loadImage("/sword_goozer.png");
            }
            if (null == overlayImage) {
                overlayImage = ImageUtils.createFilledImage(-1728053248, overlaySize, overlaySize, false);
            }
            if (Mid.smallScreen) {
                if (cursorImage == null) {
                    cursorImage = Mid.loadImage("/cursor_small.png");
                }
            } else {
                if (cursorImage == null) {
                    cursorImage = Mid.loadImage("/cursor_small.png");
                }
                // side bar drawn as four shaded vertical lines
                sideBarImage = Image.createImage(4, sideBarHeight);
                Graphics graphics = sideBarImage.getGraphics();
                graphics.setColor(13487565);
                graphics.drawLine(0, 0, 0, sideBarHeight);
                graphics.setColor(12632256);
                graphics.drawLine(1, 0, 1, sideBarHeight);
                graphics.setColor(8026746);
                graphics.drawLine(2, 0, 2, sideBarHeight);
                graphics.setColor(0);
                graphics.drawLine(3, 0, 3, sideBarHeight);
            }
            // Bands are cumulative out of 100: rolls 0-7 give rain, 8-13 a bomb and 14-15 a
            // special. moonwalkThreshold equals specialThreshold, so the moonwalk band is empty
            // and no roll yields block 9.
            rainThreshold = 8;
            bombThreshold = 6 + rainThreshold;
            specialThreshold = 2 + bombThreshold;
            moonwalkThreshold = 0 + specialThreshold;
            // Frees memory before the second board and its buffers are allocated.
            System.gc();
            active = true;
            logPrefix = "local: ";
            // This call takes the else branch. It builds the inactive instance, which is stored in
            // localGame, and that instance stores this one in rivalGame. Only this active instance
            // starts a thread.
            localGame = new Game(this);
            new Thread(this).start();
        } else {
            active = false;
            startTime = System.currentTimeMillis();
            logPrefix = "remote: ";
            // This must be set before setupLayout below, which reads rivalGame.boardLeft for this
            // inactive board.
            rivalGame = other;
        }
        setupLayout();
    }

    private void setupLayout() {
        cellSize = defaultCellSize;
        blockSize = cellSize;
        boardPixelWidth = 6 * cellSize;
        if (active) {
            if (Mid.smallScreen) {
                boardLeft = 0;
                boardTop = -2;
            } else if (Mid.mediumScreen) {
                boardLeft = 2;
                boardTop = 0;
            } else {
                boardLeft = 5;
            }
        } else {
            // The board sits one board width plus 15 pixels to the right of the other. When called
            // from the constructor, rivalGame's own setupLayout has not run yet, so its boardLeft
            // is still 0. The offset is then 6 * 13 + 15 = 93 at cell size 13.
            boardLeft = rivalGame.boardLeft + 6 * cellSize + 15;
        }
        iconX = new int[3];
        iconY = new int[3];
        iconX[0] = 84;
        iconY[0] = 1;
        iconX[1] = 79;
        iconY[1] = 10;
        iconX[2] = 89;
        iconY[2] = 10;
        centerX = 80;
        leftLabelY = boardBottom + 16;
        labelOffsetX = 12;
        labelRightEdge = 125;
        // This aligns the bottom row with the top edge of the bottom frame. It runs for every
        // board and replaces any boardTop chosen above.
        boardTop = screenHeight - frameBottomImage.getHeight() - boardRows * blockSize;
        menuTop = screenHeight - softKeyHeight - Mid.softKeys.height;
        // Whole rows that fit between the board and boardBottom are added. The division truncates,
        // so a partial row is not counted.
        visibleRows = boardRows + (boardBottom - boardRows * cellSize) / cellSize;
        sideBarWidth = sideBarImage.getWidth();
        leftLabelX = centerX + 4;
        rightLabelX = centerX + 9 + sideBarImage.getWidth() - 1;
        rightBarX = screenWidth - sideBarImage.getWidth();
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

    private void reset() {
        if (active) {
            resetRoundState();
        }
        boardFrozen = false;
        idleAnim = 0;
        lastDropRow = 0;
        points = 0;
        // This also clears the score of the instance held in localGame, whichever board is being
        // reset.
        localGame.points = 0;
        riseTimer = 0;
        pendingLines = 0;
        boardState = 1;
        chainCount = 0;
        stepCount = 0;
        riseDelay = 125;
        baseRiseDelay = riseDelay;
        riseSpeed = 75;
        // 75 * 16 / 13 = 92 at cell size 13, and 100 at cell size 12.
        riseSpeed = scaleToBoard(riseSpeed);
        speedLevel = 1;
        riseOffset = 0;
        // startTime is static, so every instance with the same phase and timeOffset draws the same
        // block sequence. The long sum is truncated to int.
        randomSeed = (int) (startTime + timeOffset);
        random.setSeed(randomSeed + phase);
        swapPending = false;
        dropPending = false;
        boardLocked = false;
        boardDirty = true;
        paused = false;
        garbageRows = resetVector(garbageRows);
        attackList = resetVector(attackList);
        comboList = resetVector(comboList);
        moveListA = resetVector(moveListA);
        moveListB = resetVector(moveListB);
        lockedPieces = resetVector(lockedPieces);
        lastPieceIndex = -1;
        System.gc();
        moveCount = 0;
        cursorX = 2;
        // 12 rows give row 3, and 11 rows give row 2.
        cursorY = boardRows >> 2;
        targetCursorX = (byte) cursorX;
        targetCursorY = (byte) cursorY;
        // The loop covers the 144-cell arrays. gravityOffsets and riseRows are shorter (102 and 96
        // cells at 12 rows), and riseRows is always the shorter of the two, so its check can sit
        // inside the other.
        for (int index = 0; index < 144; index++) {
            if (index < gravityOffsets.length) {
                gravityOffsets[index] = 0;
                if (index < riseRows.length) {
                    riseRows[index] = 0;
                }
            }
            flashCells[index] = 0;
            fallingCells[index] = 0;
            cells[index] = 0;
        }
        initBoardCells();
        needsRedraw = true;
    }

    private static int scaleToBoard(int value) {
        return value * 16 / cellSize;
    }

    private void initBoardCells() {
        // A pending tutorial skips the random fill. Its steps are loaded instead, and the cells
        // stay as reset left them.
        if (tutorialPending) {
            loadTutorialSteps(tutorialStep);
            return;
        }
        // With 12 rows, 72 * 84 / 100 = 60, and half of that, 30 cells, get a random value from
        // index 0, the bottom row, upward. The remaining cells are blank and needsGravity is set.
        int fillCells = boardCells * fillPercent / 100;
        int filledCount = fillCells / 2;
        for (int index = 0; index < 144; index++) {
            byte value;
            if (index < filledCount) {
                value = initialCellValue(index, false);
            } else {
                value = 0;
            }
            cells[index] = value;
        }
        needsGravity = true;
    }

    private static void loadTutorialSteps(int step) {
        if (tutorialSteps == null) {
            tutorialSteps = new Vector();
        } else {
            tutorialSteps.removeAllElements();
        }
        TutorialScript.loadSteps(step, tutorialSteps);
        tutorialIndex = 0;
        tutorialTimer = 0;
    }

    /**
     * Reads a board of space or newline separated cell values, listed top row first.
     */
    private void loadTutorialBoard(boolean ownBoard, int boardIndex) {
        // For example, boardIndex 3 reads "/tutBoard3.txt".
        String fileName = new StringBuffer().append("/tutBoard").append(boardIndex).append(".txt").toString();
        String content;
        int index;
        try {
            content = Mid.readResource(fileName);
            index = 0;
        } catch (Throwable ex) {
            Log.i(new StringBuffer().append("loadTutorialBoard() reading in file: ")
                    .append(fileName).append(" ,  ").append(ex).toString());
            return;
        }
        for (; index < 144; index++) {
            (ownBoard ? this : localGame).cells[index] = 0;
        }
        int valueCount = 0;
        StringBuffer buffer = new StringBuffer();
        for (int pos = 0; pos <= content.length(); pos++) {
            // A newline is fed in past the end of the text so that the last token is flushed even
            // when the file has no trailing separator.
            char ch = pos == content.length() ? '\n' : content.charAt(pos);
            // A space or newline ends a token only when something has been collected, so runs of
            // separators are skipped. Characters below space, such as a carriage return or tab,
            // are dropped rather than joining the token.
            if (ch != ' ' && ch != '\n' || buffer.length() <= 0) {
                if (ch >= ' ') {
                    buffer.append(ch);
                }
            } else {
                String token = buffer.toString();
                buffer.delete(0, buffer.length());
                // A non-numeric token throws NumberFormatException here, outside the try block,
                // after the board has already been cleared.
                int value = Integer.parseInt(token);
                // Values arrive top row first, but row 23 of the 144-cell buffer is the top, so
                // value 0 lands in cell 138, value 5 in cell 143 and value 6 in cell 132.
                int cellIndex = valueCount % 6 + (23 - valueCount / 6) * 6;
                (ownBoard ? rivalGame : localGame).cells[cellIndex] = (byte) value;
                valueCount++;
            }
        }
        Game target;
        if (ownBoard) {
            moveCount = 0;
            target = this;
        } else {
            localGame.moveCount = 0;
            target = localGame;
        }
        target.boardDirty = true;
        needsRedraw = true;
    }

    /**
     * Returns 6 for rain, 7 for a bomb, 9 for moonwalk, 33..37 (32 plus a color) for a special and
     * 1..5 for a plain color. With plainColor set, the roll is pinned at moonwalkThreshold, which
     * falls through every band to a plain color.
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
     * bound must be positive; a bound of zero throws ArithmeticException.
     */
    private int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Waits on sleepLock instead of calling Thread.sleep, so a notify on that lock ends the wait
     * early. A value of 0 waits until notified. An interrupt is logged and swallowed.
     */
    private static void sleep(int millis) {
        try {
            synchronized (sleepLock) {
                sleepLock.wait(millis);
            }
        } catch (InterruptedException ex) {
            Log.i(new StringBuffer().append("Game.sleep").append(ex).toString());
            ex.printStackTrace();
        }
    }

    private void resetGame() {
        points = 0;
        inMenu = false;
        roundStartTime = System.currentTimeMillis();
        secondsElapsed = 0;
        minutesElapsed = 0;
        roundStarted = false;
        lastAttackTime = 0L;
        bestCombo = 0;
        bestChain = 0;
        linesSent = 0;
        frameLag = 0;
        turnTimestamp = 0L;
        clearInitialized();
        fps = 0;
        frameTicks = 0;
        framesDrawn = 0;
        fpsWindowStart = System.currentTimeMillis();
        frameSkips = 0;
        frameDelta = 0;
        bonusPoints = 0;
        comboBonus = 0;
        warningLevel = 0;
        confirmed = true;
        drawPending = true;
        clearFlag = true;
        needsRedraw = true;
    }

    private void processFallingPieces() {
        if (boardState != 1) {
            boardState = 1;
        }
        if (clearFlashPending) {
            // Flash cells are cleared once per request, then the flag is dropped.
            clearFlashPending = false;
            for (int index = 0; index < flashCells.length; index++) {
                flashCells[index] = 0;
            }
        }
        // Records are handled from the end of the list. Each is removed whether or not it was
        // already done, so the list is always empty afterwards.
        while (comboList.size() > 0) {
            ComboRecord record = comboAt(-1);
            if (!record.isDone()) {
                record.apply();
                int score = record.getScore();
                scoreCounters[0] += score;
                // keep the best values of the local player for the results
                if (active && score > bestCombo) {
                    bestCombo = score;
                }
                if (active && record.getChain() > bestChain) {
                    bestChain = record.getChain();
                }
                // Applies to scores of 50 or more.
                if (active && record.getScore() / 10 > 4) {
                    localGame.collectNeighbors(record.getScore() / 10, true);
                }
                if (record.isBonus() && active) {
                    localGame.spawnBlocks(record.getScore());
                }
            }
            comboList.removeElementAt(comboList.size() - 1);
        }
    }

    /**
     * Moves the cursor of localGame one step toward its target, along a randomly chosen axis.
     */
    private static void movePieceTowardTarget() {
        int distX = 0;
        // nextInt() % 2 yields -1, 0 or 1. Only 0 picks the horizontal axis, so the vertical axis
        // is taken about half the time.
        int axis = random2.nextInt() % 2;
        // The index is taken before moving, so the cell the cursor leaves and its right neighbour
        // are marked for redraw.
        int cellIndex = localGame.cursorX + localGame.cursorY * 6;
        if (axis == 0) {
            if ((distX = localGame.cursorX - localGame.targetCursorX) > 0) {
                localGame.cursorX--;
                localGame.dirtyCells[cellIndex] = 1;
                localGame.dirtyCells[cellIndex + 1] = 1;
            } else if (distX < 0) {
                localGame.cursorX++;
                localGame.dirtyCells[cellIndex] = 1;
                localGame.dirtyCells[cellIndex + 1] = 1;
            }
            // A distance of 1 means the step just taken reached the target column. With the row
            // already matching, the cursor has arrived.
            if ((distX == 1 || distX == -1) && localGame.cursorY == localGame.targetCursorY) {
                cursorMoving = false;
                return;
            }
        }
        // distX stays 0 when the axis is vertical or the column already matches; either way a
        // vertical step is tried.
        if (axis != 0 || distX == 0) {
            int distY;
            if ((distY = localGame.cursorY - localGame.targetCursorY) > 0) {
                localGame.cursorY--;
                localGame.dirtyCells[cellIndex] = 1;
                localGame.dirtyCells[cellIndex + 1] = 1;
            } else if (distY < 0) {
                localGame.cursorY++;
                localGame.dirtyCells[cellIndex] = 1;
                localGame.dirtyCells[cellIndex + 1] = 1;
            } else if (localGame.cursorX == localGame.targetCursorX) {
                cursorMoving = false;
                return;
            }
            if ((distY == 1 || distY == -1) && localGame.cursorX == localGame.targetCursorX) {
                cursorMoving = false;
                return;
            }
        }
        if (localGame.cursorX == localGame.targetCursorX && localGame.cursorY == localGame.targetCursorY) {
            cursorMoving = false;
        }
    }

    /**
     * Input is allowed only when riseDelay is above 4 and stepCount is below 6 or odd; stepCount 7
     * allows input and 8 does not.
     */
    private boolean isReadyForInput() {
        return riseDelay > 4 && (stepCount < 6 || stepCount % 2 == 1);
    }

    /** Reset timers and local vars for practice mode */
    private void resetPracticeMode() {
        paused = false;
        localPaused = false;
        menuShown = false;
        restartPending = false;
        animationTime = 0L;
        menuDirty = false;
        drawPending = true;
        clearFlag = true;
        firstFrame = true;
        onlineGame = false;
        practiceMode = true;
        matchActive = false;
        currentMode = null;
        budgetSaved = 0;
        scoreValue = -1;
        lostFlag = false;
        quitFlag = false;
        clearFlags();
        opponentName = "practice";
        clearInitialized();
    }
}
