import java.util.Vector;

import com.altatro.redstar.client.core.multiplayer.NetworkManager;
import com.altatro.redstar.client.core.multiplayer.ServerInfo;
import com.altatro.redstar.client.extra.Log;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the game loop on its own thread and drives this board together with peer. A match is best
 * of three rounds, and network connect and login states are polled every iteration.
 */
final class Game implements Runnable {
    static long lastFrameTime = 0L;
    static long frameTime = 0L;
    static int pieceCount = 0;
    static int tickCount;
    private NetworkManager connection;
    boolean needsRedraw2 = false;
    int dropInterval = 750;
    int boardWidth2;
    int cursorSpacing;
    int baseLimit;
    static int screenWidth;
    static int screenHeight;
    static int boardColumns;
    static final int boardCells2;
    static int activeStage;
    public static int baseY;
    static short boardOffsetX;
    static short boardOffsetY;
    static short cellSize2;
    int boardLeft;
    boolean opponentReady;
    static String gameTitle;
    public boolean gameOver;
    public static boolean gameOverShown;
    public static boolean paused;
    public boolean finished = false;
    boolean flagged = false;
    private static long fps;
    private Vector moveListA = null;
    private Vector moveListB = null;
    private Vector lockedPieces = null;
    private int pendingMoves = 0;
    static boolean needsRedraw;
    private byte[] bufferA = new byte[144];
    /**
     * Array sizes and cursorY are taken from the static boardColumns when the object is built, so
     * it must be set before any Game is created.
     */
    private byte[] cellOffsetX = new byte[6 * (boardColumns + 4)];
    private byte[] cellOffsetY = new byte[6 * (boardColumns + 5)];
    private byte[] bufferD = new byte[144];
    private byte[] bufferE = new byte[144];
    private byte[] boardCells = new byte[144];
    static final String[] textTable;
    private static Graphics graphics;
    private int cursorX = 3;
    private int cursorY = boardColumns >> 1;
    private static boolean roundWon;
    private int[] rowCounts = new int[11];
    private int[] linesByLevel = new int[11];
    private int fallCounter = 0;
    public int boardSeed = 0;
    private int countdown = 90;
    private boolean lockActive2 = false;
    private boolean fillActive = false;
    private boolean hasAnnouncement = false;
    private boolean hardDropActive = false;
    public boolean autoStart = false;
    private Vector comboList = null;
    private Vector attackList = null;
    private Vector garbageRows = null;
    private int lastLevel = 0;
    private boolean boardEmpty = false;
    static Game peer;
    static Game rivalBoard;
    static byte phase;
    static int[] columnSlots;
    static String playerName;
    String opponentName = "";
    static String currentMode;
    static int joinCode;
    static int lastCellY;
    boolean matchActive = false;
    static long pauseTotalMs;
    static long animationTime;
    static int secondsElapsed;
    static int minutesElapsed;
    static Image imageA;
    static Image boardImage;
    static Image headerImage;
    static Image borderImage;
    static Image backgroundImage;
    static Image endImage;
    static Image bannerImage;
    static Image blockImage;
    static int boardPixelHeight;
    static Image backgroundImage2;
    static Image arrowImage;
    static Image hudIconImage;
    static int activeCount;
    String pendingMessage = null;
    public boolean exitRequested = false;
    public static boolean suspended;
    static boolean lobbyMode;
    static boolean errorFlag;
    static boolean roundStarted;
    static byte[] packetBuffer;
    public static boolean isHost;
    public static int hostPort;
    static boolean runningFlag;
    static byte sessionType;
    static boolean errorLogged;
    static int reconnectCount;
    public static long lastPingTime;
    int dialogState = 0;
    static int frameCount;
    boolean requestSent = false;
    boolean reconnecting = false;
    boolean restartPending = false;
    boolean quitPending = false;
    boolean opponentLeft = false;
    static boolean gameReady;
    static byte gameState;
    static boolean bonusEnabled;
    static boolean inGame;
    long countdownStart = 0L;
    int buttonRow = 0;
    static boolean restartRequested;
    byte hostRank = 0;
    String specialLabel = "SPECIAL";
    static int leftPowerupTimer;
    static int ownEffect;
    boolean bannerShown2 = false;
    static int bonusPoints;
    public boolean gameFinished = false;
    public static int timeAdjustMs;
    private static int frameTicks;
    private static int frameDebugCount;
    private boolean boardDirty = true;
    private static boolean autoPlay;
    private static long turnTimestamp;
    static boolean bannerShown;
    private static boolean confirmDialog;
    static long frameStart;
    static long prevFrameStart;
    static byte frameSkips;
    static int frameDelta;
    static int frameLag;
    static long fpsWindowStart;
    private byte lastAction = 0;
    public boolean bonusAvailable = false;
    static boolean cancelVisible;
    static boolean dialogPending;
    boolean needsGravity = false;
    private boolean moveDone = false;
    boolean bannerVisible = false;
    public static boolean lastRoundWon;
    private static long animStart;
    boolean needHold = false;
    boolean needRestart = false;
    boolean needLeft = false;
    boolean needRight = false;
    boolean needDrop = false;
    boolean needUpdateOnly = false;
    boolean reconnect = false;
    static int attackPower;
    private static int bannerHeight;
    public static boolean drawPending;
    public static boolean clearFlag;
    public static boolean effectEnded;
    private static boolean initialized;
    int boardX;
    int blinkPeriod = 10;
    int blinkOnTicks = 4;
    static int labelBottomY;
    long lastRequestTime = 0L;
    public byte connectionStatus = 0;
    public byte gameResult = -1;
    public boolean restarted = false;
    long elapsedAtRoundStart = 0L;
    private int moveIndex;
    private static boolean needsMenuRedraw;
    public static boolean autoDrop;
    private boolean replayPending = false;
    boolean menuShown;
    boolean countdownRunning = false;
    static boolean tutorialMode;
    private static Vector tutorialBoards;
    static int retryCount;
    private static int pendingTicks;
    static boolean tutorialShown;
    int deadline = 0;
    boolean localPaused = false;
    long roundDeadline = 0L;
    static RoundTimer clock;

    static void drawCell(Graphics graphics, int px, int py, byte flags) {
        // Anchor 20 is TOP|LEFT, so px and py are the cell's top-left corner.
        graphics.drawImage(imageA, px, py, 20);
        if ((flags & 32) != 0) {
            // With bit 32 set, the image is drawn a second time further left. The remaining bits
            // give the shift as 8 minus their value, in cells. With flags 32|3 and 16-pixel cells,
            // the copy lands 5 cells, 80 pixels, to the left.
            int shiftedX = px - (8 - (flags & ~32)) * cellSize2;
            graphics.drawImage(imageA, shiftedX, py, 20);
        }
    }

    private void showSearchingMessage() {
        BitmapFont font = Mid.smallFont;
        int lineHeight = font.charHeight;

        // Once initialized, or when hosting, a single line replaces the longer header.
        if (initialized || isHost) {
            drawCenteredLine(isHost ? "waiting for opponent..." : "Still searching for opponent...", lineHeight);
        } else {
            drawCenteredHeader("Hone your skill while game searches for opponent...", lineHeight);
        }

        drawPending = true;
        effectEnded = true;
        needsRedraw = true;
    }

    private int drawCenteredLine(String text, int y) {
        return Mid.smallFont.drawStringAligned(graphics, text, boardX, y, activeStage, 1 | 16);
    }

    private static int drawCenteredHeader(String text, int y) {
        return Mid.smallFont.drawStringAligned(graphics, text, screenWidth >> 1, y, MenuDialog.cursor, 1 | 16);
    }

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
            int duration = attackPower % 70;
            // The header shows for phases 31 to 69 of every 70 values of attackPower, so it
            // blinks.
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
        // Three rounded boxes offset by 2, 1 and 0 pixels form a stepped shadow; the last one
        // drawn is the box itself. A 10-pixel margin is kept on the right.
        graphics.fillRoundRect(boxWidth + 2, startY + 2, screenWidth - boxWidth - 10, boxHeight, 10, 10);
        graphics.setColor(10461087);
        graphics.fillRoundRect(boxWidth + 1, startY + 1, screenWidth - boxWidth - 10, boxHeight, 10, 10);
        graphics.setColor(16773047);
        graphics.fillRoundRect(boxWidth, startY, screenWidth - boxWidth - 10, boxHeight, 10, 10);

        // The text uses the colour the caller had set, restored after the fills, and starts 5
        // pixels inside the box.
        graphics.setColor(savedColor);
        textMaxWidth = (screenWidth - bannerImage.getWidth()) - 10;
        boxWidth += 5;
        startY += 5;
        BitmapFont font2 = Mid.smallFont;
        font2.drawWrappedText(graphics, message, boxWidth, startY, textMaxWidth);
    }

    private void drawSoftKeys(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, buttonRow + 1, screenWidth, bannerHeight);

        // In state 1 of the first round with bonusEnabled, only the strip is cleared and no labels
        // are drawn.
        if (bonusEnabled && phase == 0 && gameState == 1) return;
        BitmapFont font = Mid.smallFont;

        if (!matchActive || gameFinished) {
            if (cancelVisible) {
                // Right-anchored at the screen edge.
                font.drawString(graphics, "Cancel", screenWidth, buttonRow, 8);
            } else {
                font.drawString(graphics, "Menu", screenWidth, buttonRow, 8);
            }
        } else {
            // blinking START label
            int blinkPhase = attackPower % blinkPeriod;
            // With blinkPeriod 10 and blinkOnTicks 4, the label shows for phases 0 to 4, half of
            // every period.
            if (blinkPhase <= blinkOnTicks) {
                font.drawString(graphics, "START", screenWidth, buttonRow, 8);
            }
        }

        // The left label appears only in state 2 with a non-zero hostRank, and is hidden while
        // leftPowerupTimer is 2.
        if (gameState == 2 && hostRank != 0) {
            if (leftPowerupTimer == 2) return;
            font.drawString(graphics, specialLabel, 0, buttonRow, 4);
        }
    }

    private void drawClock(Graphics graphics) {
        // Formats m:ss, so 1 minute 5 seconds reads "1:05".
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
        // Row 0 is the bottom row. With boardColumns 12 and cellSize2 16, row 0 spans y 176 to
        // 192.
        int bottom = (top = (boardColumns - row - 1) * cellSize2) + cellSize2;
        int left = column * cellSize2;
        int translateY = graphics.getTranslateY();
        // The board's bottom edge, expressed in the current translated coordinates.
        int limit = boardPixelHeight - translateY;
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
        // Drawing at minus the translation pins the image to the screen origin, so each cell shows
        // its own slice of one shared background.
        graphics.drawImage(backgroundImage2, -graphics.getTranslateX(), -translateY, 20);
    }

    private void clearScoreArrays() {
        // Only rowCounts is recreated when null; linesByLevel must be at least as long as
        // rowCounts.
        if (rowCounts == null) {
            rowCounts = new int[11];
        }
        int length = rowCounts.length;
        for (int index = 0; index < length; index++) {
            rowCounts[index] = 0;
            linesByLevel[index] = 0;
        }
    }

    private void finishRound() {
        System.currentTimeMillis();
        // fps here is boardSeed per second of unpaused time, for example 3000 over 60000 ms gives
        // 50.
        fps = boardSeed * 1000 / (System.currentTimeMillis() - pauseTotalMs);
        // In inGame mode the round is not recorded here and no result is sent from this method.
        if (inGame) {
            return;
        }
        if (roundWon) {
            columnSlots[phase] = 1;
        } else {
            columnSlots[phase] = -1;
        }
        ownEffect = 0;
        leftPowerupTimer = 0;
        if (phase == 1) {
            // columnSlots holds +1 for a won round and -1 for a lost one. After the second round,
            // a sum of 2 or -2 means one side took both and the match ends. A sum of 0 leads to a
            // third round, which always ends it.
            if (columnSlots[0] + columnSlots[1] == 2) {
                gameOver = true;
                lastRoundWon = true;
            } else if (columnSlots[0] + columnSlots[1] == -2) {
                gameOver = true;
                lastRoundWon = false;
            }
        } else if (phase == 2) {
            gameOver = true;
            lastRoundWon = roundWon;
        }
        // phase is advanced before sending, so from here on it names the next round.
        phase++;
        // The first value is 2 when lastRoundWon, else 1. The second is 0 while the match
        // continues, otherwise 2 for winning the final round and 1 for losing it. lastRoundWon is
        // set only when the match ends; before that it keeps the false left by resetRound.
        sendResult(lastRoundWon ? 2 : 1, gameOver ? (roundWon ? 2 : 1) : 0);
    }

    // Sends a keep-alive at most every three seconds.
    private void refreshSession() {
        // Throttles keep-alives to one per 3000 ms.
        if (System.currentTimeMillis() - lastRequestTime > 3000L) {
            sendKeepAlive();
            lastRequestTime = System.currentTimeMillis();
        }
    }

    private void startRound() {
        finishSession();
        linesByLevel[0] = rowCounts[0];
        elapsedAtRoundStart = System.currentTimeMillis() - pauseTotalMs;
        moveIndex = 0;
        roundDeadline = System.currentTimeMillis();
        restarted = false;
        clock.running = false;
        autoStart = true;
        gameState = 3;
        if (inGame) {
            sendResult(0, 2);
        }
    }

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
                        // Leaves the loop directly, going on to cleanup.
                        break;
                    }
                    if (gameState == 0) {
                        restartGame2();
                    }
                    lastSendTime();
                    frameStart = System.currentTimeMillis();
                    frameDelta = (int) (frameStart - prevFrameStart);
                    prevFrameStart = frameStart;
                    // Before the first tick the gap since prevFrameStart means nothing, so it is
                    // forced to exactly the 20 ms budget.
                    if (boardSeed == 0) {
                        frameDelta = 20;
                    }
                    // frameLag is the running sum of how far each frame ran over a 20 ms budget. A
                    // 5 ms frame adds -15, the loop sleeps 15 ms, the next delta of about 35 ms
                    // adds +15, and the sum is back at 0.
                    frameLag += (frameDelta - 20);
                    // Rendering is skipped while at least 16 ms behind, but never for more than 25
                    // iterations in a row. So a repaint is still attempted at least once every 26
                    // iterations.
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
                            // Surplus is slept off only once it passes 10 ms. The sleep is counted
                            // in the next delta, which pays it back into frameLag.
                            sleep(-frameLag);
                        }
                        frameSkips = 0;
                    }
                    long currentDelta;
                    if ((currentDelta = frameStart - fpsWindowStart) >= 1000L) {
                        // Ticks per second over the window, for example 48 ticks in 1200 ms gives
                        // 40.
                        fps = (frameTicks * 1000) / currentDelta;
                        frameTicks = 0;
                        fpsWindowStart = System.currentTimeMillis();
                    }

                    if (connection.getLoginState() != 0) {
                        // Login state 3 drops the connection. State 2 marks the opponent as gone
                        // and then either resets locally or sends a new join request.
                        frameCount = connection.getLoginState();
                        if (frameCount == 3) {
                            connection.resetLoginState();
                            connectionStatus = 2;
                            Assets.handleDisconnect();
                        } else if (frameCount == 2) {
                            opponentLeft = true;
                            connection.resetLoginState();
                            // With bonusEnabled the game returns to the countdown state 1 in place
                            // of rejoining.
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
                    tickCount++;
                    switch (gameState) {
                        // State 1 falls through into the active-game update unless finished, so
                        // both run in the same tick.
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
                    // At most one of restart, quit or restartRequested is handled per iteration,
                    // and restartPending takes priority.
                    if (restartPending) {
                        restartGame();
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
                    Log.write(new StringBuffer().append("Game.run  ").append(error).toString());
                    error.printStackTrace();
                }
            }
        } while (menuShown);
        try {
            // sendQuit must come before releaseResources, which drops the connection.
            sendQuit();
            releaseResources();
            System.gc();
            if (!Mid.quitting) {
                Mid.midlet.restartGame();
            }
        } catch (Throwable error) {
            Log.write(new StringBuffer().append("game.run() cleanup ").append(error).toString());
            error.printStackTrace();
        }
    }

    private void restartGame2() {
        gameOverShown = false;
        this.resetPracticeMode();
        this.resetRoundState();
        this.sendBytes(new byte[] { -21, 2 }, true);
        this.resetBoards();
        this.finished = false;
        // Resets run before gameState becomes 1, so the countdown starts from clean boards.
        this.resetRound(true);
        if (opponentLeft) {
            sendJoinRequest(isHost, hostPort);
        }
        gameState = 1;
    }

    private void applyPendingActions() {
        // The banner clears once no flag is pending. Flags map to moves as follows: needHold moves
        // left, needRestart right, needLeft up, needRight down.
        if (!needHold && !needRestart && !needLeft && !needRight) {
            bannerVisible = false;
        } else if (leftPowerupTimer == 1 && !bannerShown2) {
            bannerVisible = true;
        }
        if (needHold) {
            // Each flag is cleared before its move, so a flag set again during the move survives
            // to the next tick.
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

    private void releaseResources() {
        MenuDialog.resetState();
        Mid.stopAllSounds();
        Assets.cachedImage = null;
        imageA = null;
        backgroundImage2 = null;
        headerImage = null;
        arrowImage = null;
        borderImage = null;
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
        // These lists are used without null checks, so this must run only once per Game and while
        // peer is still set.
        moveListA.removeAllElements();
        moveListA = null;
        moveListB.removeAllElements();
        moveListB = null;
        lockedPieces.removeAllElements();
        lockedPieces = null;
        peer.moveListA.removeAllElements();
        peer.moveListA = null;
        peer.moveListB.removeAllElements();
        peer.moveListB = null;
        peer.lockedPieces.removeAllElements();
        peer.lockedPieces = null;
        peer.garbageRows.removeAllElements();
        peer.garbageRows = null;
        peer.comboList.removeAllElements();
        peer.comboList = null;
        peer.attackList.removeAllElements();
        peer.attackList = null;
        peer.bufferA = null;
        peer.cellOffsetX = null;
        peer.cellOffsetY = null;
        peer.bufferD = null;
        peer.bufferE = null;
        peer.boardCells = null;
        peer = null;
        Assets.release();
        Mid.game = null;
        matchActive = false;
        bonusAvailable = false;
        gameReady = false;
        gameOver = false;
        // Connect and login state are reset before the connection is dropped.
        connection.resetConnectState();
        connection.resetLoginState();
        connection = null;
        System.gc();
    }

    private void handleNetworkEvents() {
        if (this.connection.getConnectState() != 0) {
            this.dialogState = this.connection.getConnectState();
            // Connect state 2 starts the login. State 3 sets connectionStatus 2, which the block
            // below turns into leaving the loop in this same call.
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
            this.resetRoundState2();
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
            // Clearing menuShown ends the run loop after this iteration.
            this.menuShown = false;
        } else if (this.connectionStatus == 1 && this.gameResult == 1 && !this.requestSent) {
            // requestSent limits this to a single lounge reconnect.
            this.requestSent = true;
            this.reconnecting = true;
            this.connection.connectToLounge((ServerInfo) null);
        }
    }

    private void updateCountdown() {
        this.needsRedraw2 = false;
        if (this.finished && this.countdownStart != 0L) {
            // 3 minus whole seconds since countdownStart: 1500 ms gives 2, 3000 ms gives 0.
            int remaining = (int) (3L - (System.currentTimeMillis() - this.countdownStart) / 1000L);
            // Boards are cleared once, a second into the countdown. countdownRunning stops this
            // repeating on later ticks.
            if (!this.countdownRunning && remaining <= 2) {
                this.resetBoards();
                this.countdownRunning = true;
            }
            // Three seconds in, the round begins and the state moves to 2.
            if (remaining < 1) {
                Assets.resetEffects();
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
            // Division truncates toward zero, so this is 0 from 999 ms before until 999 ms after
            // animationTime and can hold for several ticks.
            if (delaySeconds == 0L) {
                this.initiateStart2();
            }
        }

        if (this.gameFinished && this.bonusAvailable) {
            this.refreshSession();
        }
    }

    private void resetRound(boolean clearTimers) {
        leftPowerupTimer = 0;
        ownEffect = 0;
        gameOver = false;
        bannerShown = false;
        if (clearTimers) {
            countdownStart = 0L;
            animationTime = 0L;
            clock.running = false;
            clock.startTime = 0L;
        }
        lastRoundWon = false;
        autoDrop = false;
        this.resetGameState();
        Mid.stopAllSounds();
    }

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
            // Anchor 8 is RIGHT. With x at the centre plus half the text width, the text ends up
            // centred.
            Mid.selectedFont.drawString(graphics, "BEST OF 3", screenWidth / 2 + Mid.selectedFont
                    .stringWidth("BEST OF 3") / 2, baseY, 8);
            Mid.selectedFont.drawString(graphics, new StringBuffer().append("ROUND ").append(phase + 1).toString(), screenWidth / 2 + Mid.selectedFont
                    .stringWidth(new StringBuffer().append("ROUND ").append(phase + 1).toString()) / 2, Mid.selectedFont.charHeight + baseY, 8);
        } else {
            // The first call only records the start time; the countdown is drawn from the next
            // call on.
            countdownStart = System.currentTimeMillis();
        }
    }

    private void updateActiveGame() {
        if (localPaused) {
            this.resetTurnState();
            updateOpponentLink();
        } else if (peer.localPaused) {
            peer.resetTurnState();
            peer.updateOpponentLink();
        } else if (!this.autoStart) {
            try {
                updateEffects();
                // While either value is 4, nothing further on either board advances this tick.
                if (ownEffect == 4 || leftPowerupTimer == 4) {
                    return;
                }

                if (needUpdateOnly) {
                    this.markConnectedGroups();
                }

                if (bannerShown) {
                    if (matchActive && confirmDialog) {
                        boardSeed++;
                        peer.boardSeed++;
                    }
                } else {
                    if (tutorialMode) {
                        this.runTutorialStep();
                    }

                    if (autoPlay && boardSeed % 10 == 0) {
                        movePieceTowardTarget();
                    }

                    // Each step runs on this board before the peer, in the order link, board,
                    // animations.
                    updateOpponentLink();
                    peer.updateOpponentLink();
                    updateBoard();
                    peer.updateBoard();
                    stepAnimations();
                    peer.stepAnimations();

                    turnTimestamp = System.currentTimeMillis() - pauseTotalMs;
                    // 125 seconds gives minutesElapsed 2 and secondsElapsed 5.
                    secondsElapsed = (int) turnTimestamp / 1000;
                    minutesElapsed = secondsElapsed / 60;
                    secondsElapsed %= 60;
                }
            } catch (Throwable error) {
                // On any error the peer board is reset. The error flag is raised only once, and
                // never in inGame mode.
                peer.reset();
                if (!inGame) {
                    Log.write("request update since game.run exception");
                    logError();
                }
            }
        }
    }

    private void runTutorialStep() {
        if (boardSeed >= retryCount && !tutorialShown && !cancelVisible && !RubiksCanvas.paused && !dialogPending) {
            // pendingTicks indexes the next tutorial event. retryCount is the boardSeed value it
            // must reach before that event may run.
            TutorialEvent event = (TutorialEvent) tutorialBoards.elementAt(pendingTicks);
            pendingTicks++;
            switch (event.type) {
                default:
                    break;
                case 5:
                    if (boardEmpty) {
                        // This event waits: the index is stepped back so the same event is retried
                        // on a later tick while boardEmpty holds.
                        --pendingTicks;
                    } else {
                        this.triggerSwap();
                    }
                    break;
                case 0:
                    tutorialShown = true;
                    // The dialog gets button set 1 for the last event and 4 otherwise.
                    MenuDialog.show("Tutorial", event.message, pendingTicks >= tutorialBoards.size() ? 1 : 4);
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
                        // After this clamp cursorX is within 1 to 4.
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
                    this.loadTutorialBoard2(true, event.posX);
                    break;
                case 7:
                    this.loadTutorialBoard2(false, event.posX);
                    break;
            }
            // A dialog event sets no delay; the next event waits only for tutorialShown to be
            // cleared.
            if (event.type != 0) {
                retryCount = boardSeed + event.duration;
            }
        }
    }

    private static void logError() {
        if (!errorLogged) {
            errorLogged = true;
            errorFlag = true;
        }
    }

    private void updateOpponentLink() {
        hardDropActive = hasAnnouncement;
        // Gravity runs only when countdown is 0 and the board is marked dirty. The mark is cleared
        // once applyGravity reports nothing moved.
        if (0 == countdown && boardDirty) {
            if (!(hasAnnouncement = applyGravity())) {
                boardDirty = false;
            }
            if (reconnect) {
                reconnect = false;
            }
        }
        // hardDropActive holds the previous value of hasAnnouncement, so this branch runs once, on
        // the tick the board settles.
        if (hardDropActive && !hasAnnouncement) {
            moveDone = false;
            collectNeighbors(-1, false);
            checkBoardCleared();
            fillActive = true;
        }
        if (!hasAnnouncement) {
            if (countdown == 0) {
                if (findMatches()) {
                    updateLobby();
                } else {
                    this.lastLevel = 0;
                    drawPending = true;
                    clearFlag = true;
                }
            }
            // Rows advance only after settling, with no pending moves.
            if (fillActive && pendingMoves == 0 && !moveDone) {
                advanceRows();
                fillActive = false;
            }
            if (isIdle() && !needsGravity) {
                processFallingPieces();
                moveDone = false;
            }
        }
    }

    private boolean isIdle() {
        return !lockActive2 && countdown == 0;
    }

    private void resetTurnState() {
        int count = 0;
        // Counts occupied cells among the first 12. Of the first 6, those whose cellOffsetY is 0
        // are emptied.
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

        // The rival round restarts when no cell was occupied or when deadline is more than 100
        // beyond attackPower.
        if (count == 0 || attackPower + 100 < deadline) {
            rivalBoard.startRound();
            rivalBoard.localPaused = false;
            peer.localPaused = false;
        }
    }
}
