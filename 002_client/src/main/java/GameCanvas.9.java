/*
 * Runs a two-board match on its own thread and draws the screens that go with it. run() loops
 * until active is cleared. Each pass it polls input, paces frames against a 20 ms budget, reacts
 * to connection events, then dispatches on gameState: 0 re-initializes, 1 counts down, 2 plays, 3
 * ends and 4 handles network prompts. Static fields such as instance, playerTwo, graphics, the
 * clock and the fade counters are shared between the loop and the drawing methods. When the loop
 * exits, every image, queue and cell array is dropped and Mid is asked to restart.
 */
import com.altatro.redstar.client.Lounge.RankedPlayer;
import com.altatro.redstar.client.core.mp.Connection;
import com.altatro.redstar.client.core.mp.Endpoint;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas implements Runnable {
    /**
     * Time of the last tickScreen call; run() uses it so the screen ticks at most once every 40
     * ms.
     */
    static long lastTickMillis = 0;
    static long currentTickMillis = 0;
    static int tickCount = 0;
    static int frameCount2;
    private Connection gameCore;
    boolean started = false;
    int boardTop;
    int boardLeft;
    int colCount;
    int cursorY;
    int moveCount;
    static int screenWidth;
    static int screenHeight;
    static int boardRows;
    static int bottomOffset;
    static int areaWidth;
    static short cellWidth;
    static short cellSize;
    static int playerIndex;
    static int layoutPadding;
    int boardY;
    public boolean gameOver;
    public boolean locked = false;
    boolean busy = false;
    private Vector moveQueue = null;
    boolean changed = false;
    private Vector garbageQueue = null;
    private Vector effectQueue = null;
    static boolean gameOver2;
    /**
     * One byte per cell for 144 cells. The same layout is used by the five arrays below, and all
     * six are set to null in releaseResources.
     */
    private byte[] cellDirty = new byte[144];
    private byte[] cellDirs = new byte[144];
    private byte[] cellBelow = new byte[144];
    private byte[] bonusCells = new byte[144];
    private byte[] cellState = new byte[144];
    private byte[] board = new byte[144];
    static String labelNext;
    static String cancelText;
    static String buttonText;
    static String labelScoreSuffix;
    static String msgDraw;
    static String labelA;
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
    static String labelStatusTitle;
    static String msgLeft;
    static String labelMsgWinBottom;
    static String labelMsgLoseBottom;
    static String labelC;
    private static Graphics graphics;
    private static boolean flagFull;
    /**
     * Both arrays hold 11 entries and are zeroed together by clearCounters; endMatch copies entry
     * 0 of this array into displayCounts.
     */
    int[] levelTimes = new int[11];
    int[] displayCounts = new int[11];
    public int frameSkip = 0;
    public boolean gameEnded = false;
    private Vector listA = null;
    private Vector effectQueue2 = null;
    private Vector cubeQueue = null;
    static GameCanvas instance;
    static GameCanvas playerTwo;
    static String lastMessage;
    String playerName = "";
    static String message;
    static int backgroundColorIndex;
    static int accentColorIndex;
    boolean inputBlocked = false;
    static long startTime;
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
    static int boundY;
    static Image backgroundImage;
    static Image cursorImage2;
    public boolean stopRequested = false;
    static boolean countdownStarted;
    public static boolean demoMode;
    public static int gameOverCode;
    static boolean threadRunning;
    int netEventType = 0;
    static int menuState;
    boolean connected = false;
    boolean joinDone = false;
    boolean inLobby = false;
    boolean exitFlag = false;
    boolean fromMenuFlag = false;
    static boolean roundActive;
    static byte gameState;
    static boolean allowAuto;
    static boolean hasNext;
    long countdownStart = 0L;
    int menuTop = 0;
    static boolean resultPending;
    byte leftLevelIndex = 0;
    static String errorText;
    static int lastMessage2;
    static int lastMessageKind;
    boolean animating = false;
    RankedPlayer lounge;
    RankedPlayer currentMenu;
    boolean introShown = false;
    static int animTicks;
    public boolean confirmMode = false;
    public static int animationStep;
    private static int fpsCounter;
    private static int frameCounter;
    private static boolean moveAllowed;
    private static long elapsedMillis;
    static boolean clockRunning;
    private static boolean flag;
    /**
     * nowMillis and prevMillis give the length of the last loop pass. fadeStep adds up how far
     * passes ran over or under 20 ms, and fadeLevel counts screen ticks skipped in a row, up to
     * 25.
     */
    static long nowMillis;
    static long prevMillis;
    static byte fadeLevel;
    static int fadeCounter;
    static int fadeStep;
    static long fadeStart;
    boolean inGameFlag = false;
    public boolean hasPending = false;
    static boolean ending;
    long lastUpdate = 0L;
    boolean flagDf = false;
    public static boolean fullScreen;
    /**
     * When non-zero and more than 300000 ms old, processNetworkEvents sets dialogState to 2, which
     * stops the loop.
     */
    private static long bannerStart;
    boolean pendingJoin = false;
    boolean leftKeyHeld = false;
    boolean downKeyHeld = false;
    boolean pendingAbort = false;
    boolean fireHeld = false;
    boolean dropRequested = false;
    /**
     * Replaced with a fresh vector by every resetGame call.
     */
    Vector chatLog = new Vector<>();
    static int clockTicks;
    private static int fontHeight;
    public static boolean canMoveLeft;
    public static boolean dirtyBottom;
    static int controlsY;
    /**
     * Reused by drawClock each frame; setLength(0) clears it before the new text is appended.
     */
    StringBuffer messageBuffer = new StringBuffer(10);
    String playerName2;
    /**
     * Limits writeRecords in tickStatus to once every 3000 ms.
     */
    long lastHelpMillis = 0L;
    /**
     * A value of 2 makes processNetworkEvents end the loop. A value of 1 together with
     * dialogResult 1 makes it connect once.
     */
    public byte dialogState = 0;
    public byte dialogResult = -1;
    public boolean flagEe = false;
    long elapsedTime = 0L;
    private int idleTicks;
    private static boolean abortFlag;
    public static boolean dataReady;
    private boolean dialogClosed = false;
    boolean active;
    boolean countdownWarned = false;
    static boolean blocked;
    boolean forceDrop = false;
    /**
     * updateCountdown calls tickAll once lastActivityMillis is more than idleTimeoutMillis old
     * (5000 ms) and confirmMode is off.
     */
    private long lastActivityMillis;
    private long idleTimeoutMillis = 5000L;

    /**
     * Draws the result screen as two columns: lounge's data over playerTwo's board and
     * currentMenu's data over instance's board. Each row starts below the taller of the two
     * previous cells, so the columns stay aligned even when one name wraps. Nothing is drawn while
     * locked or resultPending.
     */
    private void drawResultScreen() {
        if (locked || resultPending) {
            return;
        }
        int unusedCount = 0;
        Object placeholder = null;
        StringBuffer buffer = new StringBuffer();

        // Draw names
        int leftNameH = Mid.smallFont.lineHeight * Mid.smallFont.drawText(
                graphics, lounge.name, playerTwo.boardX + areaWidth / 2, playerTwo.boardY, areaWidth - 10, 1
        );

        // The value drawText returns is multiplied by lineHeight, so it is used as a count of
        // wrapped lines, and the product is the pixel height of the block.
        int rightNameH = Mid.smallFont.lineHeight * Mid.smallFont.drawText(
                graphics, currentMenu.name, instance.boardX + areaWidth / 2, instance.boardY, areaWidth - 10, 1
        );

        // Example: boardY 40, left name 24 px tall, right name 12 px tall gives rowY 64.
        int rowY = (leftNameH > rightNameH ? playerTwo.boardY : playerTwo.boardY) + (leftNameH > rightNameH ? leftNameH : rightNameH);

        // Draw aliases
        buffer.append(lounge.alias + "\n");

        // From here on, heights include rowY, so each one is already the absolute y of the bottom
        // of its block.
        int leftAliasH = rowY + Mid.smallFont.lineHeight * Mid.smallFont.drawText(
                graphics, lounge.alias, playerTwo.boardX + areaWidth / 2, rowY, areaWidth - 10, 1
        );

        int rightAliasH = rowY + Mid.smallFont.lineHeight * Mid.smallFont.drawText(
                graphics, currentMenu.alias, instance.boardX + areaWidth / 2, rowY, areaWidth - 10, 1
        );

        rowY = (leftAliasH > rightAliasH ? leftAliasH : rightAliasH);

        // Draw ranks
        buffer = new StringBuffer();
        // The rank label is the rank's name followed by the 1-based rank in parentheses; rank 0 is
        // shown with "(1)".
        int leftRankH = rowY + Mid.smallFont.lineHeight * Mid.smallFont.drawText(
                graphics,
                new StringBuffer().append(RankedPlayer.rankNames[lounge.rank])
                        .append("(").append(lounge.rank + 1).append(")").toString(),
                playerTwo.boardX + areaWidth / 2,
                rowY,
                areaWidth - 10,
                1
        );

        buffer = new StringBuffer();
        int rightRankH = rowY + Mid.smallFont.lineHeight * Mid.smallFont.drawText(
                graphics,
                new StringBuffer().append(RankedPlayer.rankNames[currentMenu.rank])
                        .append("(").append(currentMenu.rank + 1).append(")").toString(),
                instance.boardX + areaWidth / 2,
                rowY,
                areaWidth - 10,
                1
        );

        rowY = (leftRankH > rightRankH ? leftRankH : rightRankH);

        // Draw win icons
        int scoreY = rowY + (coinsIconImage.getHeight() / 2 - Mid.smallFont.lineHeight / 2);

        // The returned value is halved and added to the column centre, placing the icon just right
        // of the centred wins count. For example, centre 60 and a returned 20 put the icon at x
        // 70. Anchor 6 (VCENTER|LEFT) centres the icon on the text's middle line.
        int leftScoreX = playerTwo.boardX + areaWidth / 2 + Mid.smallFont.drawText(
                graphics, new StringBuffer().append("").append(lounge.wins).toString(),
                playerTwo.boardX + areaWidth / 2, scoreY, 1
        ) / 2;
        graphics.drawImage(coinsIconImage, leftScoreX, scoreY + Mid.smallFont.lineHeight / 2, 6);

        int rightScoreX = instance.boardX + areaWidth / 2 + Mid.smallFont.drawText(
                graphics, new StringBuffer().append("").append(currentMenu.wins).toString(),
                instance.boardX + areaWidth / 2, scoreY, 1
        ) / 2;
        graphics.drawImage(coinsIconImage, rightScoreX, scoreY + Mid.smallFont.lineHeight / 2, 6);

        // Draw country labels & flags
        int leftFlagY = scoreY + (coinsIconImage.getHeight() / 2 + Mid.smallFont.lineHeight / 2);
        // The flag block appears only when badgeIndex is not -1. The country name is drawn first,
        // and the flag goes below it.
        if (lounge.badgeIndex != -1) {
            if (lounge.badgeIndex != -1) {
                leftFlagY += Mid.smallFont.lineHeight * Mid.smallFont.drawText(
                        graphics, RankedPlayer.countryNames[lounge.badgeIndex],
                        playerTwo.boardX + areaWidth / 2, leftFlagY, areaWidth - 10, 1
                );
            }
            // The flags image is a horizontal strip of 22-pixel frames. Clipping to a 22x16 window
            // and shifting the strip left by badgeIndex*22 leaves only that badge visible; index 3
            // shifts it by 66 px.
            graphics.setClip(playerTwo.boardX + areaWidth / 2 - 11, leftFlagY, 22, 16);
            graphics.drawImage(flagsImage, playerTwo.boardX + areaWidth / 2 - 11 - lounge.badgeIndex * 22, leftFlagY, 20);
            // Restores the full-screen clip so later drawing is not confined to the flag window.
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        // The right column's flag y is computed from the bottom of the rank row plus the coin
        // icon's height.
        int rightFlagY = (leftRankH > rightRankH ? leftRankH : rightRankH) + coinsIconImage.getHeight();
        if (currentMenu.badgeIndex != -1) {
            if (currentMenu.badgeIndex != -1) {
                rightFlagY += Mid.smallFont.lineHeight * Mid.smallFont.drawText(
                        graphics, RankedPlayer.countryNames[currentMenu.badgeIndex],
                        instance.boardX + areaWidth / 2, rightFlagY, areaWidth - 10, 1
                );
            }
            graphics.setClip(instance.boardX + areaWidth / 2 - 11, rightFlagY, 22, 16);
            graphics.drawImage(flagsImage, instance.boardX + areaWidth / 2 - 11 - currentMenu.badgeIndex * 22, rightFlagY, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        // Draw banner & sparks
        int bannerY = rightFlagY - -11;
        // The banner is centred horizontally 11 px below the right flag (subtracting -11 adds 11);
        // anchor 17 is TOP|HCENTER.
        graphics.drawImage(imgBanner, screenWidth / 2, bannerY, 17);
        canMoveLeft = true;
        dirtyBottom = true;
        gameOver2 = true;

        // Sparks are drawn only on the first pass, guarded by introShown. Each step places four
        // sparks symmetrically beside the banner, moving out by areaWidth/5 and up or down by 5 px
        // per step, with the third argument growing by 30.
        if (!introShown) {
            introShown = true;
            for (int idx = 0; idx < 5; idx++) {
                DialogBox.drawSpark(screenWidth / 2 - imgBanner.getWidth() / 2 - idx * areaWidth / 5,
                        bannerY + imgBanner.getHeight() / 2 - idx * 5, idx * 30, randomInt(6));
                DialogBox.drawSpark(screenWidth / 2 + imgBanner.getWidth() / 2 + idx * areaWidth / 5,
                        bannerY + imgBanner.getHeight() / 2 - idx * 5, idx * 30, randomInt(6));
                DialogBox.drawSpark(screenWidth / 2 - imgBanner.getWidth() / 2 - idx * areaWidth / 5,
                        bannerY + imgBanner.getHeight() / 2 + idx * 5, idx * 30, randomInt(6));
                DialogBox.drawSpark(screenWidth / 2 + imgBanner.getWidth() / 2 + idx * areaWidth / 5,
                        bannerY + imgBanner.getHeight() / 2 + idx * 5, idx * 30, randomInt(6));
            }
        }

        // Animated trailing dots
        String text = msgCountdown;
        int textWidth = Mid.smallFont.textWidth(text);
        // Appends 0, 1 or 2 dots, cycling every 30 clockTicks; for example, 47 gives 17/10 = 1
        // dot. Width is measured before the dots are added, so the text does not shift as they
        // appear.
        for (int idx = 0; idx < clockTicks % 30 / 10; idx++) {
            text = new StringBuffer().append(text).append(".").toString();
        }
        Mid.smallFont.drawText(graphics, text, screenWidth / 2 - textWidth / 2,
                bannerY + imgBanner.getHeight(), 20);
    }

    /**
     * Clears the status strip under menuTop to black. It draws nothing more during an auto
     * countdown (allowAuto with gameState 1). The right label is msgLeft while ending and
     * buttonText otherwise, and is hidden while input is blocked unless confirmMode is on.
     * errorText is shown on the left only in play state with a non-zero leftLevelIndex, using
     * selFont when lastMessage2 is 2.
     */
    private void drawStatusBar(Graphics graphics) {
        graphics.setColor(-16777216);
        graphics.fillRect(0, menuTop + 1, screenWidth, fontHeight);
        if (allowAuto && gameState == 1) {
            return;
        }
        BitmapFont font = Mid.smallFont;
        if (!inputBlocked || confirmMode) {
            if (ending) {
                font.drawText(graphics, msgLeft, screenWidth, menuTop, 8);
            } else {
                font.drawText(graphics, buttonText, screenWidth, menuTop, 8);
            }
        }
        if (gameState == 2) {
            if (leftLevelIndex != 0) {
                if (lastMessage2 == 2) {
                    font = Mid.selFont;
                }
                font.drawText(graphics, errorText, 0, menuTop, 4);
            }
        }
    }

    /**
     * Builds "m:ss" from lastSecond, which holds minutes, and elapsedSeconds, which holds seconds
     * within the minute; both are computed in updateGame. For 65 s the values are 1 and 5, giving
     * "1:05".
     */
    private void drawClock(Graphics graphics) {
        messageBuffer.setLength(0);
        messageBuffer.append(lastSecond);
        if (elapsedSeconds < 10) {
            messageBuffer.append(":0");
        } else {
            messageBuffer.append(":");
        }
        messageBuffer.append(elapsedSeconds);
        playerName2 = messageBuffer.toString();
        int controlsYLocal = controlsY;
        int centerX = screenWidth >> 1;
        Mid.smallFont.drawString(graphics, playerName2, centerX, controlsYLocal);
    }

    /**
     * Repaints the background under one board cell, with row 0 at the bottom: top = (boardRows - y
     * - 1) * cellSize. With 12 rows, size 10 and y 0, the top is 110. The clip is left on the
     * cell, so callers must reset it.
     */
    private static void eraseCell(int x, int y) {
        int cellTop;
        int cellBottom = (cellTop = (boardRows - y - 1) * cellSize) + cellSize;
        int cellLeft;
        cellLeft = x * cellSize;
        int translateY = graphics.getTranslateY();
        // boundY is in screen coordinates; subtracting the translation converts it into the
        // translated space the cell coordinates use.
        int limitY = boundY - translateY;
        // Cells wholly at or below the limit are only filled black. Cells straddling it are filled
        // black and then drawn over.
        if (cellTop >= limitY) {
            graphics.setClip(cellLeft, cellTop, cellSize, cellSize);
            graphics.setColor(-16777216);
            graphics.fillRect(cellLeft, cellTop, cellSize, cellSize);
            return;
        } else if (cellBottom > limitY && cellTop < limitY) {
            graphics.setClip(cellLeft, cellTop, cellSize, cellSize);
            graphics.setColor(-16777216);
            graphics.fillRect(cellLeft, cellTop, cellSize, cellSize);
        } else {
            graphics.setClip(cellLeft, cellTop, cellSize, cellSize);
        }

        // Drawing the background at the negated translation aligns it with the screen origin, so
        // the clip shows exactly the piece behind this cell.
        graphics.drawImage(backgroundImage, -graphics.getTranslateX(), -translateY, 20);
    }

    /**
     * Zeroes both counter arrays. levelTimes is recreated if it is null, and displayCounts must be
     * at least as long, since the loop indexes it with levelTimes' length.
     */
    private void clearCounters() {
        if (levelTimes == null) {
            levelTimes = new int[11];
        }
        int length = levelTimes.length;

        for (int idx = 0; idx < length; idx++) {
            levelTimes[idx] = 0;
            displayCounts[idx] = 0;
        }
    }

    /**
     * Does nothing when hasNext is set. gameOver is made true just before setMode, so the second
     * argument is always 2 with flagFull and 1 without it, the same as the first.
     */
    private void startRound() {
        System.currentTimeMillis();
        if (hasNext) {
            return;
        }
        lastMessageKind = 0;
        lastMessage2 = 0;
        gameOver = true;
        fullScreen = flagFull;
        setMode(fullScreen ? 2 : 1, gameOver ? (flagFull ? 2 : 1) : 0);
    }

    /**
     * Writes records at most every 3000 ms; updateCountdown calls it while confirmMode and
     * hasPending are both set.
     */
    private void tickStatus() {
        if (System.currentTimeMillis() - lastHelpMillis > 3000L) {
            writeRecords();
            lastHelpMillis = System.currentTimeMillis();
        }
    }

    /**
     * Copies levelTimes[0] into displayCounts[0], records the match length since startTime, and
     * sets gameState to 3 so the loop runs updateEnding. With hasNext, it also sets mode (0, 2).
     */
    private void endMatch() {
        finishRound();
        displayCounts[0] = levelTimes[0];
        elapsedTime = System.currentTimeMillis() - startTime;
        idleTicks = 0;
        System.currentTimeMillis();
        flagEe = false;
        gameEnded = true;
        gameState = 3;
        if (hasNext) {
            gameOver = true;
            updateStatus(false);
            setMode(0, 2);
        }
    }

    /**
     * Main loop, which runs until active is false. A pause sleeps 100 ms and skips all timing, and
     * stopRequested or abortFlag breaks out at once. Any Throwable in a pass is swallowed, so a
     * failing frame does not end the thread.
     */
    public final void run() {
        active = true;
        threadRunning = true;
        do {
            if (GameScreen.paused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
            } else
                try {
                    if (stopRequested || abortFlag) {
                        break;
                    }

                    // State 0 re-initializes everything, and restartGame leaves gameState at 1.
                    if (gameState == 0) {
                        restartGame();
                    }

                    if (!locked && !blocked) {
                        pollInput();
                    }
                    // Frame pacing. fadeCounter is this pass's length, forced to 20 while
                    // frameSkip is 0, and fadeStep accumulates the excess over 20 ms. A 30 ms pass
                    // adds 10.
                    nowMillis = System.currentTimeMillis();
                    fadeCounter = (int) (nowMillis - prevMillis);
                    prevMillis = nowMillis;
                    if (frameSkip == 0) {
                        fadeCounter = 20;
                    }
                    fadeStep += fadeCounter - 20;
                    // When at least 16 ms behind and fewer than 25 ticks have been skipped in a
                    // row, this pass skips the screen tick to catch up.
                    if (fadeStep >= 16 && fadeLevel < 25) {
                        fadeLevel++;
                        animTicks++;
                    } else {
                        currentTickMillis = System.currentTimeMillis();
                        if (currentTickMillis - lastTickMillis >= 40L) {
                            lastTickMillis = currentTickMillis;
                            Mid.gameScreen.tickScreen();
                            tickCount++;
                        }
                        fpsCounter++;
                        frameCounter++;
                        // When more than 10 ms ahead, the surplus is slept away and added to
                        // animationStep; a fadeStep of -15 sleeps 15 ms.
                        if (fadeStep < -10) {
                            animationStep -= fadeStep;
                            sleep(-fadeStep);
                        }
                        fadeLevel = 0;
                    }
                    long sinceFpsReset;
                    // Starts a new one-second window for fpsCounter.
                    if ((sinceFpsReset = nowMillis - fadeStart) >= 1000L) {
                        fpsCounter = 0;
                        fadeStart = System.currentTimeMillis();
                    }
                    // Event 3 marks dialogState 2 and closes the dialog box. Event 2 resets the
                    // session and stats back to state 1. With allowAuto it sends a command and
                    // blocks input in confirmMode; without it, it saves and drops to state 0 so
                    // the next pass calls restartGame.
                    if (gameCore.pollEvent() != 0) {
                        menuState = gameCore.pollEvent();
                        if (menuState == 3) {
                            gameCore.consumeEvent();
                            dialogState = 2;
                            DialogBox.close();
                        } else if (menuState == 2) {
                            fromMenuFlag = true;
                            gameCore.consumeEvent();
                            resetSession();
                            gameState = 1;
                            resetStats();
                            connected = false;
                            if (allowAuto) {
                                sendCommand(new byte[]{-21, 2}, true);
                                confirmMode = true;
                                hasPending = true;
                                inputBlocked = true;
                            } else {
                                saveProgress();
                                gameState = 0;
                                applyDemo(demoMode, gameOverCode);
                            }
                        }
                    }
                    long currentTimeMillis = System.currentTimeMillis();
                    // Runs System.gc whenever the GameScreen interval has passed since its last
                    // run.
                    if (GameScreen.lastGcMillis + GameScreen.gcInterval < currentTimeMillis) {
                        GameScreen.lastGcMillis = currentTimeMillis;
                        System.gc();
                    }
                    processPendingActions();
                    frameCount2++;
                    // State 1 falls through into updateGame once the countdown has unlocked, so
                    // play starts in the same pass.
                    switch (gameState) {
                        case 1:
                            updateCountdown();
                            if (locked) {
                                break;
                            }
                            // falls through when not locked
                        case 2:
                            updateGame();
                            break;
                        case 3:
                            updateEnding();
                            break;
                        case 4:
                            processNetworkEvents();
                    }

                    // After the board update, at most one one-shot flag is handled, in the order
                    // inLobby, exitFlag, resultPending. resultPending returns to the countdown
                    // without clearing countdownStart.
                    updateBoard();
                    if (inLobby) {
                        resumeGame();
                        inLobby = false;
                    } else {
                        if (exitFlag) {
                            exitFlag = false;
                            gameState = 0;
                            allowAuto = false;
                        } else {
                            if (resultPending) {
                                resultPending = false;
                                gameState = 1;
                                restart();
                                resetGame(false);
                            }
                        }
                    }
                } catch (Throwable ex) {
                }
        } while (active);

        // Cleanup after the loop ends; failures are swallowed so Mid still gets the chance to
        // restart.
        try {
            saveProgress();
            gameCore.closeLink();
            releaseResources();
            System.gc();
            if (!Mid.destroyed) {
                Mid.instance.restartGame();
            }
        } catch (Throwable ex) {
        }
    }

    /**
     * Resets board and session, sends the fixed two-byte command, and unlocks input. It reapplies
     * demo settings only when reached from the menu path, and always ends in countdown state 1.
     */
    private void restartGame() {
        resetBoard();
        resetSession();
        sendCommand(new byte[]{-21, 2}, true);
        restart();
        locked = false;
        resetGame(true);
        if (fromMenuFlag) {
            applyDemo(demoMode, gameOverCode);
        }
        gameState = 1;
    }

    /**
     * flagDf is set when any move request is pending, lastMessage2 is 1 and no animation runs. It
     * is cleared when none is pending and otherwise left unchanged. Each request flag is consumed
     * once and mapped as it stands: pendingJoin to moveLeft, leftKeyHeld to moveRight, downKeyHeld
     * to moveUp, pendingAbort to moveDown, fireHeld to autoPlaceMarks.
     */
    private void processPendingActions() {
        GameCanvas target;
        boolean value;
        if (pendingJoin || leftKeyHeld || downKeyHeld || pendingAbort) {
            if (lastMessage2 == 1 && !animating) {
                target = this;
                value = true;
                target.flagDf = value;
            }
        } else {
            target = this;
            value = false;
            target.flagDf = value;
        }
        if (pendingJoin) {
            pendingJoin = false;
            moveLeft();
        }
        if (leftKeyHeld) {
            leftKeyHeld = false;
            moveRight();
        }
        if (downKeyHeld) {
            downKeyHeld = false;
            moveUp();
        }
        if (pendingAbort) {
            pendingAbort = false;
            moveDown();
        }
        if (fireHeld) {
            fireHeld = false;
            autoPlaceMarks();
        }
    }

    /**
     * Drops images, queues and cell arrays for this canvas and then for instance. instance's data
     * is cleared before instance itself is nulled, and gameCore's pending data and event are
     * cleared before gameCore is released.
     */
    private void releaseResources() {
        Dialog.clearDialog();
        Mid.stopAllSounds();
        DialogBox.current = null;
        blockImages = null;
        backgroundImage = null;
        frameBottomImage = null;
        flagsImage = null;
        imgBanner = null;
        coinsIconImage = null;
        cursorImage2 = null;
        cursorImage = null;
        barImage = null;
        endImage = null;
        imgButton4 = null;
        dividerImage = null;
        graphics = null;
        confirmMode = false;
        playerName = null;
        backgroundColorIndex = -1;
        accentColorIndex = -1;
        if (null != cubeQueue) {
            cubeQueue.removeAllElements();
            cubeQueue = null;
        }

        if (null != listA) {
            listA.removeAllElements();
            listA = null;
        }

        if (null != effectQueue2) {
            effectQueue2.removeAllElements();
            effectQueue2 = null;
        }

        cellDirty = null;
        cellDirs = null;
        cellBelow = null;
        bonusCells = null;
        cellState = null;
        board = null;
        if (null != moveQueue) moveQueue.removeAllElements();
        moveQueue = null;
        if (null != garbageQueue) garbageQueue.removeAllElements();
        garbageQueue = null;
        if (null != effectQueue) effectQueue.removeAllElements();
        effectQueue = null;
        if (null != instance.moveQueue) instance.moveQueue.removeAllElements();
        instance.moveQueue = null;
        if (null != instance.garbageQueue) instance.garbageQueue.removeAllElements();
        instance.garbageQueue = null;
        if (null != instance.effectQueue) instance.effectQueue.removeAllElements();
        instance.effectQueue = null;
        if (null != instance.cubeQueue) instance.cubeQueue.removeAllElements();
        instance.cubeQueue = null;
        if (null != instance.listA) instance.listA.removeAllElements();
        instance.listA = null;
        if (null != instance.effectQueue2) instance.effectQueue2.removeAllElements();
        instance.effectQueue2 = null;
        instance.cellDirty = null;
        instance.cellDirs = null;
        instance.cellBelow = null;
        instance.bonusCells = null;
        instance.cellState = null;
        instance.board = null;
        instance = null;
        DialogBox.clear();
        Mid.gameCanvas = null;
        inputBlocked = false;
        hasPending = false;
        roundActive = false;
        gameOver = false;
        gameCore.clearPending();
        gameCore.consumeEvent();
        gameCore = null;
        System.gc();
    }

    /**
     * Command 2 is acknowledged with sendStatus(0). Command 3 shows a kind-1 dialog and sets
     * dialogState 2. Commands 6 and 7 show kind-1 and kind-4 dialogs only when none is already
     * showing.
     */
    private void processNetworkEvents() {
        if (gameCore.pollCommand() != 0) {
            netEventType = gameCore.pollCommand();
            if (netEventType == 2) {
                gameCore.clearPending();
                netEventType = 0;
                inGameFlag = true;
                gameCore.sendStatus(0);
            } else {
                String titleValue;
                String bodyValue;
                int kind;
                if (netEventType == 3) {
                    gameCore.clearPending();
                    dialogState = 2;
                    titleValue = gameCore.titleText;
                    bodyValue = gameCore.bodyText;
                    kind = 1;
                    Dialog.showDialog(titleValue, bodyValue, kind);
                } else if (netEventType == 6) {
                    if (!Dialog.showing) {
                        titleValue = gameCore.titleText;
                        bodyValue = gameCore.bodyText;
                        kind = 1;
                        Dialog.showDialog(titleValue, bodyValue, kind);
                    }
                } else if (netEventType == 7) {
                    if (!Dialog.showing) {
                        titleValue = gameCore.titleText;
                        bodyValue = gameCore.bodyText;
                        kind = 4;
                        Dialog.showDialog(titleValue, bodyValue, kind);
                    }
                }
            }
        }

        if (dialogClosed) {
            handleDialogClosed();
            dialogClosed = false;
        }
        if (bannerStart != 0L) {
            if (System.currentTimeMillis() - bannerStart > 300000L) {
                dialogState = 2;
            }
        }
        // dialogState 2 stops the thread: active becomes false, so the do-while loop ends after
        // this pass.
        if (dialogState == 2) {
            abortFlag = true;
            gameEnded = true;
            gameOver = true;
            active = false;
            return;
        } else if (dialogState == 1) {
            // The connected guard makes the confirmed join connect only once.
            if (dialogResult == 1) {
                if (!connected) {
                    connected = true;
                    joinDone = true;
                    gameCore.connect((Endpoint) null);
                    allowAuto = true;
                }
            }
        }
    }

    /**
     * remaining is 3 minus the whole seconds since countdownStart. At 1500 ms it is 2, so restart
     * runs once, guarded by countdownWarned. At 3000 ms it reaches 0, and play begins in state 2.
     */
    private void updateCountdown() {
        started = false;
        if (!confirmMode) {
            if (lastActivityMillis + idleTimeoutMillis < System.currentTimeMillis()) {
                tickAll();
            }
        }

        if (locked) {
            if (countdownStart != 0L) {
                int remaining = (int) (3L - (System.currentTimeMillis() - countdownStart) / 1000L);
                if (!countdownWarned && remaining <= 2) {
                    restart();
                    countdownWarned = true;
                }

                if (remaining < 1) {
                    DialogBox.hide();
                    resetGame(true);
                    countdownWarned = false;
                    countdownStarted = true;
                    locked = false;
                    gameState = 2;
                    endLevel();
                }
            }
        }

        if (confirmMode) {
            if (hasPending) {
                tickStatus();
            }
        }
    }

    /**
     * With clearTimer false, countdownStart is kept so a running countdown carries on from where
     * it was.
     */
    private void resetGame(boolean clearTimer) {
        lastMessage2 = 0;
        lastMessageKind = 0;
        lastUpdate = System.currentTimeMillis();
        gameOver = false;
        clockRunning = false;
        if (clearTimer) {
            countdownStart = 0L;
        }
        fullScreen = false;
        dataReady = false;
        resetStats();
        chatLog = new Vector<>();
        Mid.stopAllSounds();
        Mid.preloadSounds(true);
    }

    /**
     * The first call only stamps countdownStart. Later calls repaint the full background and the
     * timer digit while remaining is above 0, using the same formula as updateCountdown so the
     * drawn digit and the state change agree. centerY is two fifths of the height; 320 gives 128.
     */
    private void drawCountdown() {
        if (countdownStart != 0L) {
            int remaining = (int) (3L - (System.currentTimeMillis() - countdownStart) / 1000L);
            graphics.setColor(-16777216);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(backgroundImage, 0, 0, 20);
            int centerX = screenWidth >> 1;
            int centerY = screenHeight / 5 * 2;

            if (remaining > 0) {
                DialogBox.drawTimer(graphics, centerX, centerY, remaining);
            }

            DialogBox.drawSpark(centerX + DialogBox.sizeOf(15), centerY + DialogBox.sizeOf(20), 0L, 5);
        } else {
            countdownStart = System.currentTimeMillis();
        }
    }

    /**
     * A pending forced drop on this board or on instance runs only that board's slot and drop
     * updates for this pass. Otherwise both boards advance, and the clock is recomputed from
     * startTime.
     */
    private void updateGame() {
        if (inputBlocked) {
            return;
        }

        if (forceDrop) {
            updateSlots();
            updateDrops();
            return;
        } else if (instance.forceDrop) {
            instance.updateSlots();
            instance.updateDrops();
            return;
        }

        if (gameEnded) {
            return;
        }

        try {
            updateAnimations();
            if (lastMessageKind != 6 && lastMessage2 != 6) {
                if (dropRequested) {
                    sendIfDue();
                }

                // While clockRunning is set, the pass returns before any board moves.
                if (clockRunning) {
                    if (inputBlocked && flag) {
                        frameSkip++;
                        instance.frameSkip++;
                    }

                    return;
                }

                if (blocked) {
                    spawnCubes();
                }
                if (moveAllowed) {
                    // Flags tick only on every fourth frameSkip value.
                    if (frameSkip % 4 == 0) {
                        tickFlags();
                    }
                }

                updateDrops();
                instance.updateDrops();
                advanceRows();
                instance.advanceRows();
                tick();
                instance.tick();
                elapsedMillis = System.currentTimeMillis() - startTime;
                // 125000 ms becomes 125 s, then lastSecond 2 and elapsedSeconds 5.
                elapsedSeconds = (int) elapsedMillis / 1000;
                lastSecond = elapsedSeconds / 60;
                elapsedSeconds %= 60;
            }
        } catch (Throwable ex) {
            // Any failure during the update resets instance, and a failure is reported only when
            // hasNext is clear.
            instance.reset();
            if (!hasNext) {
                reportFailure();
            }
        }
    }

}
