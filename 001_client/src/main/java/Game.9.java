import com.altatro.redstar.client.core.multiplayer.NetworkManager;
import com.altatro.redstar.client.extra.Log;
import com.altatro.redstar.client.extra.RecordStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class Game implements Runnable {
  static int gameMode = 0;
  private NetworkManager connection;
  static int tutorialStage;
  int endDelay = 750;
  int dropTimer;
  int dropCount;
  int dropInterval;
  int minDropInterval;
  int baseLimit;
  static int screenWidth;
  static int screenHeight;
  static int boardRows;
  static int boardPixelWidth;
  public static int boardBottom;
  static short boardOffsetY;
  static short cellSize;
  static int boardWidth;
  int boardLeft;
  int cursorSpacing;
  boolean opponentReady;
  static String gameTitle;
  public boolean gameOver;
  public static boolean gameRunning;
  public boolean finished = false;
  static boolean needsRedraw;
  private static Random random;
  private static Graphics graphics;
  private static boolean inputEnabled;
  private int[] rowCounts = new int[11];
  public int score = 0;
  private int startCountdown = 90;
  public boolean autoStart = false;
  private int endTimer = 0;
  static Game localGame;
  static Game opponentGame;
  static byte phase;
  static int[] roundScores;
  static String playerName;
  String opponentName = "";
  static String currentMode;
  static int joinCode;
  static int currentLevel;
  static int levelValue;
  static int budget;
  static int budgetSaved;
  boolean matchActive = false;
  static long readyTime;
  static long startTime;
  static Image backgroundImage;
  static Image overlayImage;
  static int animFrame;
  static boolean debugMode;
  static boolean resendFlag;
  static boolean errorFlag;
  static boolean sendStatus;
  static boolean roundStarted;
  static byte[] buttonImageData;
  public static boolean isHost;
  public static int hostPort;
  static boolean runningFlag;
  static byte pendingAction;
  static boolean errorLogged;
  static int moveIndex;
  public static long lastSendTime;
  int comboCount = 0;
  static int messageCount;
  static byte[] outBuffer;
  boolean paused = false;
  boolean resumeFlag = false;
  static boolean pendingReset;
  boolean restartPending = false;
  static boolean gameReady;
  static byte gameState;
  private boolean toppedOut;
  static boolean bonusEnabled;
  static boolean inGame;
  int lastSecondsLeft = 0;
  byte hostRank = 0;
  byte remoteRank = 0;
  static Object lock;
  static boolean quitFlag;
  static boolean lostFlag;
  public boolean gameFinished = false;
  static boolean bannerShown;
  private static boolean confirmed;
  private byte lastAction = 0;
  public boolean bonusAvailable = false;
  public static long remoteTime;
  static boolean needsReset;
  private long finalElapsed;
  public static boolean lastRoundWon;
  private static long animStart;
  static int graphicsTimer;
  public static boolean drawPending;
  public static boolean clearFlag;
  public static boolean effectEnded;
  int indicatorCycleTicks = 10;
  int indicatorActiveTicks = 4;
  public byte connectionStatus = 0;
  public byte gameResult = -1;
  public boolean localFinished = false;
  long elapsedTime = 0L;
  public static int levelReached;
  public static int maxLines;
  public static int bonusCount;
  private int comboStep;
  public static boolean matchRunning;
  static boolean tutorialMode;
  private static int menuMode;
  static int retryCount;
  private static int pendingTicks;
  int endFrame = 0;
  boolean ended = false;
  long roundDeadline = 0L;
  boolean roundPrepared = false;
  static RoundTimer clock;
  int lastSentRank;
  String tutorialDoneKey = "tutorialDone";

  private void checkGameEnd() {
    if (ended) {
      return;
    }
    // The first call arms the end sequence. Drops slow to 10 ticks above the fastest interval
    // reached.
    if (endTimer == 0) {
      endTimer = endDelay;
      dropInterval = minDropInterval + 10;
      return;
    }
    if (endTimer == 1) {
      if (toppedOut) {
        gameResult = -1;
        finalElapsed = elapsedTime;
        if (!inGame) {
          resendFlag = true;
        }
        ended = true;
        startCountdown = 0;
        endFrame = graphicsTimer;
        gameResult = -1;
        inputEnabled = false;
        finalElapsed = elapsedTime;
        if (!inGame) {
          resendFlag = true;
        }
        // Flashes the whole board area, from its top edge (boardBottom minus the board height)
        // down to boardBottom.
        Assets.startFlash(boardLeft, boardBottom - boardRows * cellSize, boardPixelWidth, boardRows * cellSize, 5L, 20);
        return;
      }
      if (inGame) {
        // wait until the opponent's board has also reached its end
        if (opponentGame.endTimer != 1) {
          // The opponent has not finished, so this board restarts at a fixed interval of 125.
          resetBoard();
          endTimer = 0;
          dropInterval = 125;
          return;
        }
      } else {
        endTimer = endDelay;
        dropInterval = Integer.MAX_VALUE;
        handleLocalEnd();
      }
    }
  }

  private void updateDropTimer() {
    // Drops happen only once the start countdown has finished and no end sequence is running.
    if (0 == startCountdown && endTimer == 0) {
      if (dropTimer < dropInterval) {
        dropTimer++;
        return;
      }
      stepPiece();
      dropCount++;
      dropTimer = 0;
      if (shouldAccelerate()) {
        // The interval drops by 3 per acceleration with a floor of 4, for example 10, 7, 4, 4.
        // minDropInterval keeps the lowest value reached.
        dropInterval -= 3;
        if (dropInterval < 4) {
          dropInterval = 4;
        }
        minDropInterval = dropInterval < minDropInterval ? dropInterval : minDropInterval;
      }
    }
  }

  private void completeMatch() {
    finishSession();
    roundPrepared = false;
    gameFinished = true;
    bonusAvailable = true;
    matchActive = true;
    gameState = 1;
    enterResultScreen();
    gameRunning = false;
    Assets.stopEffects();
  }

  private void resetRound() {
    connectionStatus = 0;
    // A lost or quit game records result 0; otherwise the result goes back to -1.
    if (!lostFlag && !quitFlag) {
      gameResult = -1;
    } else {
      gameResult = 0;
    }
    lastAction = 0;
    comboStep = 0;
    animStart = 0L;
    gameState = 4;
    roundPrepared = false;
  }

  private void updateSession() {
    if (inGame) {
      showResult(false);
      if (opponentReady && !gameFinished) {
        long diff = startTime - System.currentTimeMillis();
        long sec = diff / 1000L;
        // Integer division truncates toward zero, so this fires while the start is between 1 s
        // ahead and 1 s past.
        if (sec == 0L) {
          initiateStart();
        }
        return;
      }
    } else {
      // With a 10-tick cycle and 4 active ticks, this fires at timer%10 == 5 and == 0, twice per
      // cycle.
      if (!gameFinished && ((graphicsTimer % indicatorCycleTicks) == indicatorActiveTicks + 1 || (graphicsTimer % indicatorCycleTicks) == 0)) {
        drawPending = true;
        effectEnded = true;
      }
      if (matchRunning) {
        if (!roundPrepared) {
          if (needsReset) {
            resetGame();
          }
          if (quitFlag || lostFlag) {
            lastRoundWon = true;
            gameOver = true;
          }
          finishRound();
          showResult(false);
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
          // Redraws only when the whole-second value changes, not every frame.
          if (secondsLeft != lastSecondsLeft) {
            showResult(true);
            lastSecondsLeft = secondsLeft;
          }
          if (secondsLeft <= 0) {
            restartPending = true;
          }
        }
        // 30 s after roundDeadline the clock end is fixed once at roundDeadline + 60 s. The
        // expired flag keeps this from repeating. After 60 s a restart is forced.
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

  private void finishSession() {
    resetGame();
    MenuDialog.resetState();
  }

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
      dout.writeInt(levelReached);
      dout.writeInt(maxLines);
      dout.writeInt(bonusCount);
      // A failed send is ignored; the local stats below are still updated and saved.
      connection.sendNamedData(playerName, bout.toByteArray());
    } catch (Throwable t) {
    }
    if (gameOver) {
      // A won game bumps MenuDialog.lives and a lost one bumps MenuDialog.rank. Best score and
      // line count keep their maximum.
      if (lastRoundWon) {
        MenuDialog.lives = (MenuDialog.lives+1);
      } else {
        MenuDialog.rank = (MenuDialog.rank+1);
      }
    }
    MenuDialog.totalCleared = (MenuDialog.totalCleared+bonusCount);
    if (levelReached > MenuDialog.bestScore) {
      MenuDialog.bestScore = levelReached;
    }
    if (maxLines > MenuDialog.totalLines) {
      MenuDialog.totalLines = maxLines;
    }
    MenuDialog.playTime+=elapsedTime;
    adjustBudget(lastRoundWon);
    MenuDialog.saveOptions();
  }

  private void resetRoundState() {
    connectionStatus = 0;
    gameResult = -1;
    opponentReady = false;
    pendingAction = -1;
    bonusAvailable = true;
    // Fresh ready stamp, later compared with the remote time to pick the "first " or "second "
    // title.
    readyTime = System.currentTimeMillis();
    phase = 0;
    // Clears the shared array in place, so anything holding a reference sees the zeros.
    for (int i = 0; i < roundScores.length; i++) {
      roundScores[i] = 0;
    }
    gameOver = false;
  }

  private static void adjustBudget(boolean won) {
    int newBudget;
    if (won) {
      MenuDialog.timeLimit = (MenuDialog.timeLimit+(8*budget/100));
      newBudget = (budget-(8*budget/100));
    } else {
      // The timeLimit here is already reduced, so the budget grows by 8% of the new value.
      // Example: timeLimit 1000 becomes 920, and the budget rises by 73. A win moves 8% of budget
      // the other way; budgets under 13 never change because 8*12/100 is 0.
      MenuDialog.timeLimit = (MenuDialog.timeLimit-(8*MenuDialog.timeLimit/100));
      newBudget = (budget+(8*MenuDialog.timeLimit/100));
    }
    budget = newBudget;
  }

  private static void drawResult() {
    int boxWidth = Mid.smallFont.stringWidth("      CHECKING RESULT");
    int boxHeight = Mid.smallFont.charHeight*3+6;
    if (Assets.isReady()) {
      Assets.drawBox(boxWidth, boxHeight, false);
    }
    int panelX = (screenWidth >> 1);
    int panelY = (screenHeight >> 1)-(Assets.getPanelHeight() >> 1);
    Assets.drawPanel(graphics, panelX, panelY);
    panelY+=5;
    Mid.smallFont.drawStringCentered(graphics, "CHECKING RESULT", (screenWidth >> 1), panelY);
    int waitY = (screenHeight >> 1)-(Assets.getPanelHeight() >> 1);
    waitY+=22;
    String dots = "";
    String waitMsg = "Please Wait";
    int waitWidth = Mid.smallFont.stringWidth(waitMsg) >> 1;
    // Cycles 0 to 3 dots, one step every 10 ticks. Example: graphicsTimer 57 gives 17 / 10 = 1
    // dot.
    int dotCount = (graphicsTimer%40)/10;
    for (int i = 0; i < dotCount; i++) {
      dots = (dots+".");
    }
    Mid.smallFont.drawString(graphics, (waitMsg+dots), (screenWidth >> 1)-waitWidth, waitY, 4);
  }

  private static int randomBelow(int x) {
    // Returns 0 when x is 0 instead of dividing by zero.
    if (0 == x) {
      return 0;
    }
    return Math.abs(random.nextInt())%x;
  }

  private static void setReady(boolean ready) {
    needsRedraw = ready;
  }

  private void sendCancel() {
    if (Mid.game != null) {
      // 68 is 0x44, which the receiving side maps to gameResult = -1.
      sendBytes(new byte[]{68}, true);
      connectionStatus = 0;
    }
  }

  private void resetForNewGame() {
    inGame = false;
    bonusAvailable = false;
    matchActive = false;
    drawPending = true;
    clearFlag = true;
    needsRedraw = true;
    confirmed = false;
    bannerShown = false;
    opponentName = currentMode;
    // Level and budget go back to the last values received in room info.
    currentLevel = levelValue;
    budget = budgetSaved;
    resetBoards();
    drawPending = true;
    clearFlag = true;
    autoStart = false;
    matchRunning = false;
  }

  private static void clearFlags() {
    // Clears every flag that would make processOutgoing send something.
    debugMode = false;
    resendFlag = false;
    errorFlag = false;
    sendStatus = false;
    errorLogged = false;
    roundStarted = false;
  }

  private void processOutgoing() {
    try {
      // Cleared so a packet from an earlier call is never sent twice.
      outBuffer = null;
      if (Mid.game != null) {
        if (resendFlag) {
          // Only one packet goes out per call, in this priority order. Flags further down wait for
          // later calls.
          sendRejoinRequest();
          resendFlag = false;
          Mid.vibrate(1000);
        } else {
          byte[] buf;
          if (roundStarted) {
            roundStarted = false;
            buf = new byte[]{-6};
            outBuffer = buf;
          } else if (debugMode) {
            updateLobbyPacket();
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
      Log.error(("packetSend() " + t));
    }
  }

  private void receivePackets() {
    DataInputStream dataInput = null;
    int comm = Integer.MIN_VALUE;
    // Drains every queued message. The loop ends only through a return: when pollMessage yields
    // null, after a type 3 power-up, or once gameOver is set. Any messages left over are read on
    // the next call.
    do {
      try {
        byte[] data = connection.pollMessage(0);
        if (data == null) {
          return;
        }
        ByteArrayInputStream bin = new ByteArrayInputStream(data);
        dataInput = new DataInputStream(bin);
        // comm is reset first so the error log shows Integer.MIN_VALUE when a packet fails before
        // its command byte is read. The catch logs the error and moves on to the next message.
        comm = Integer.MIN_VALUE;
        comm = dataInput.readByte();
        System.currentTimeMillis();
        if (comm >= 0x25 && currentMode == null) {
          sendStatus = true;
        }
        // packets handled in every state
        switch (comm) {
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
              if (!matchRunning) {
                sendRejoinRequest();
                break;
              }
              sendResumeRequest();
              break;
            }
            if (gameState == 2) {
              updateLobbyPacket();
            }
            break;
          case -0x15: {
            byte type = dataInput.readByte();
            if (type == 2) {
              // Ranks arrive one lower than stored. The details packet is resent only when the
              // rank differs from the last one we sent.
              hostRank = (byte) (dataInput.readByte() + 1);
              if (lastSentRank != hostRank) {
                sendBytes(buildDetailsPacket(), true);
              }
              break;
            }
            if (type == 3) {
              applyPowerUp((byte) (dataInput.readByte() + 1), false);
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
            receiveBoard(dataInput);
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
        Log.error(("packetRecieve() comm = " + comm + "Exception: " + t));
        t.printStackTrace();
      }
    } while (dataInput != null);
  }

  private static void sendBytes(byte[] data, boolean reliable) {
    try {
      if (reliable) {
        NetworkManager.getInstance((MIDlet) null, (String) null).sendRaw(data, 0);
      } else {
        NetworkManager.getInstance((MIDlet) null, (String) null).sendUnreliable(data, 0);
      }
      // Set only when the send call did not throw.
      lastSendTime = System.currentTimeMillis();
    } catch (Throwable t) {
      Log.error(("Game.send() " + t));
    }
  }

  private static void sendQuit() {
    // -5 is the command byte handled by case -0x5 on receipt.
    sendBytes(new byte[]{-5}, true);
  }

  private void sendTimeUpdate() {
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bout);
      out.writeByte(0x3b);
      out.writeLong(readyTime);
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

  private static void sendJoinRequest(boolean host, int port) {
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bout);
      out.writeByte(-4);
      out.writeByte(0);
      // The port is written only by the host; a joining client sends just the two bytes.
      if (host) {
        out.writeInt(port);
      }
      byte[] data = bout.toByteArray();
      sendBytes(data, false);
    } catch (IOException e) {
      Log.error(("Game.sendJoin() " + e));
      e.printStackTrace();
    }
  }

  private byte[] buildDetailsPacket() {
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream dataOut = new DataOutputStream(bout);
      dataOut.writeByte(0x25);
      dataOut.writeUTF(playerName);
      dataOut.writeInt(MenuDialog.timeLimit);
      // Recorded so a later rank packet can tell whether the peer already has the current rank.
      // Returns null if building fails.
      lastSentRank = hostRank;
      dataOut.writeByte(hostRank);
      return bout.toByteArray();
    } catch (Throwable t) {
      Log.error(("Game.makeDetailsDatagram() " + t));
      t.printStackTrace();
      return null;
    }
  }

  private static void skipString(DataInputStream dataInput) throws IOException {
    // Reads and discards the string so it is consumed.
    dataInput.readUTF();
  }

  private static void readJoinCode(DataInputStream dataInput) throws IOException {
    // Setting runningFlag makes the next outgoing pass send our details.
    gameReady = true;
    joinCode = dataInput.readByte();
    runningFlag = true;
  }

  private void readFlag(DataInputStream dataInput) throws IOException {
    if (currentMode == null) {
      return;
    }
    if (resumeFlag) {
      resumeFlag = false;
    }
    applyOpponentResult(dataInput.readByte() != -1);
  }

  private void readRoomInfo(DataInputStream dataInput) throws IOException {
    if (quitFlag || lostFlag || gameOver) {
      return;
    }
    // moveIndex never drops below 2 once room info has arrived.
    if (moveIndex < 2) {
      moveIndex = 2;
    }
    // Old values are kept so a restart happens only when mode, budget or level actually changed.
    String oldMode = currentMode;
    int oldBudgetSaved = budgetSaved;
    int oldLevelValue = levelValue;
    currentMode = dataInput.readUTF();
    int budget2 = dataInput.readInt();
    byte rank2 = dataInput.readByte();
    byte level2 = dataInput.readByte();
    budgetSaved = budget2;
    remoteRank = rank2;
    levelValue = level2;
    if (oldLevelValue != levelValue || oldBudgetSaved != budgetSaved || !oldMode.equals(currentMode)) {
      if (gameState == 3 && inGame) {
        restartGame();
        MenuDialog.close();
      }
      if (pendingReset) {
        pendingReset = false;
        restartGame();
        MenuDialog.close();
      }
      budgetSaved = budget2;
      remoteRank = rank2;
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

  private void readTimeSync(DataInputStream dataInput) throws IOException {
    remoteTime = dataInput.readLong();
    byte code = dataInput.readByte();
    if (gameFinished) {
      localFinished = true;
    }
    dataInput.readByte();
    if (gameState == 2) {
      // In state 2 our own reply carries code 2, so answering only codes below 2 stops two peers
      // echoing each other forever.
      if (code < 2) {
        sendTimeUpdate();
      }
      return;
    }
    if (startTime == 0L && !gameFinished) {
      // start in five seconds unless an earlier deadline is already running
      boolean delayStart = true;
      if (clock.expired) {
        // Example: if the existing deadline is 3 s away, it is kept instead of moving the start to
        // 5 s from now.
        if (clock.endTime < System.currentTimeMillis() + 5000L) {
          delayStart = false;
        }
      } else {
        clock.expired = true;
      }
      confirmed = true;
      startTime = delayStart ? System.currentTimeMillis() + 5000L : clock.endTime;
      clock.endTime = startTime;
    }
    // "first " when the remote side became ready after us, by comparing both readyTime stamps.
    gameTitle = ((readyTime != 0L && remoteTime > readyTime) ? "first " : "second ");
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
      // Wakes any thread waiting on lock for the opponent's time sync.
      synchronized (lock) {
        lock.notify();
      }
    }
  }

  private static void enterMenu() {
    tutorialMode = true;
    tutorialStage = 1;
    pendingTicks = 0;
    MenuDialog.saveOptions();
    Mid.stopAllSounds();
  }

  private void disableTutorial() {
    try {
      // The record is written first. If writing fails, the error is logged and the restart still
      // goes ahead.
      RecordStorage.writeRecord(tutorialDoneKey, new byte[]{0}, true);
    }
    catch (Throwable t) {
      Log.error("turnTutorialModeOffAndPrepareRestart() " + t);
    }
    resetRetry();
    sendJoinRequest(isHost, hostPort);
    gameState = 0;
  }

  private static void resetRetry() {
    tutorialMode = false;
    retryCount = 0;
    pendingTicks = 0;
    menuMode = 1;
    tutorialStage = 5;
  }
}
