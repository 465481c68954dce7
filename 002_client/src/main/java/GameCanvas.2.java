/*
 * Keeps the state and per-round logic of a falling-block board for a MIDP device, and draws its
 * result screen. The board is a flat 144-byte grid of 6 columns by 24 rows, and five more
 * same-sized arrays hold per-cell data beside it. Two static boards, instance and playerTwo, are
 * shared, and many methods write straight into one of them. reset clears a board and refills it
 * through initBoard. processQueue scores collected groups into levelTimes[0] and can send garbage
 * or rows to instance. endGame picks either the lost-board ending or a return to the menu, and
 * paintScreen with drawBackground renders the two-player score screen.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas implements Runnable {
	private com.altatro.redstar.client.core.mp.Connection gameCore;
	boolean started = false;

	static int frameCount3;
	int tickDelay = 750;

	int boardTop, boardLeft, rowCount, colCount, cursorY, moveCount;
	int counter = 0;

	static int screenWidth, screenHeight;

	static int frameCount4;

	static int boardRows;
	static final int bottomOffset;
	static int areaWidth;
	public static int baseY;

	static short cellSize;
	static int[] gridPositions;
	int boardX;

	static int blockSize, blockSpacing, blockGap, blockOffset;

	boolean paused;
	public boolean gameOver;

	public boolean locked = false;
	private Vector moveQueue = null, garbageQueue = null, effectQueue = null;
	private int lastMove = 0;

	static boolean gameOver2;
	/**
	 * Cell i is column i % 6 and row i / 6, and row numbers grow upward from the bottom; endGame,
	 * canPlace and loadTutorial all use this layout.
	 */
	private byte cellDirty[] = new byte[8*18];
	private byte cellDirs[] = new byte[8*18];
	private byte cellBelow[] = new byte[8*18];
	private byte bonusCells[] = new byte[8*18];
	private byte cellState[] = new byte[8*18];
	private byte board[] = new byte[8*18];

	static String labelNext;
	static String labelScoreOne;
	static String labelScoreTwo;
	static String cancelText;
	static String quitText;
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
	static String extraText;

	static String labelStatusTitle;
	static String labelMsgWinTop;
	static String labelMsgWinBottom;
	static String labelMsgLoseTop;
	static String labelMsgLoseBottom;

	static String labelC;
	private Random random = new Random();

	private static Random staticRandom;
	private static Graphics graphics;

	private int cursorCol = 3;
	/**
	 * This reads the static boardRows when the object is built, so boardRows must already be set
	 * by then.
	 */
	private int cursorRow = boardRows >> 1;

	private static boolean flagFull;

	int[] levelTimes = new int[11];

	private int bottomPad = 0;
	public int frameSkip = 0;

	private int timeLimit = 90;
	private boolean animating3 = false;
	private boolean boardReady = false;

	private boolean flagA = false, flagB = false;
	public boolean gameEnded = false;

	private int comboCount = 1;
	private Vector listA = null, effectQueue2 = null, cubeQueue = null;
	private int activeEffect = 0;

	static GameCanvas instance;
	static GameCanvas playerTwo;

	static String lastMessage;

	String playerName = "";

	static String message;

	static int bestScore;

	boolean inputBlocked = false;

	static long seedTime;

	static long startTime;
	static int elapsedSeconds, lastSecond;
	static int screenTop;
	static Image backgroundImage;

	private int bonusCount;
	private int randomSeed;
	public static boolean demoMode;
	public static int gameOverCode;
	static boolean soundOn;

	int netEventType = 0;
	boolean connected = false;

	boolean joinDone = false;

	static boolean pendingExit;
	boolean inLobby = false;

	static byte gameState;
	private boolean autoMode;

	static boolean allowAuto;

	static boolean hasNext;

	byte pendingB = 0;
	com.altatro.redstar.client.Lounge.RankedPlayer currentMenu;

	boolean introShown = false;
	static int idleDuration;

	static Object syncLock;

	static boolean shouldExit, confirmExit;
	static int animTicks;
	public boolean confirmMode = false;
	public static int animationStep;
	private static int fpsCounter;
	private static int frameCounter;
	private boolean dirty = true;
	private static boolean moveAllowed;
	private static long elapsedMillis;
	static boolean clockRunning;
	static byte fadeLevel;

	static int fadeCounter, fadeStep;
	static long fadeStart;
	private byte focusIndex = 0;
	boolean inGameFlag = false;
	public boolean hasPending = false;

	public static long timeOffset;
	static boolean ending;

	long lastUpdate = 0;
	long refreshInterval = 5000; // 5 sec
	boolean cascading = false;

	public static boolean fullScreen;

	private byte targetRow = 5, targetCol = 5;
	private short cursorTile = -1;

	static int clockTicks;
	static int dropCount;
	public int cellsCounter = 0;
	public static boolean canMoveLeft, canMoveRight;
	String playerName2;
	public byte dialogState = 0;
	public byte dialogResult = -1;
	long elapsedTime = 0;

	public static int maxCombo;
	public static int maxLines;

	public static int bestScore2;

	public static boolean dataReady;

	static boolean blocked;
	private static int cachedLevel;
	private static Vector cachedBlocks;
	static int cachedIndex;
	private static int cachedCount;

	/**
	 * Returns this board to its opening state. The random generator is reseeded from seedTime +
	 * timeOffset, so the same two values always give the same tile sequence. The board is then
	 * rebuilt by initBoard.
	 */
	private void reset() {
		if (autoMode)
			resume();
		soundOn = false;
		cursorTile = 0;
		bonusCount = 0;
		frameSkip = 0;
		// This zeroes frameSkip on the shared instance as well, even when this object is
		// playerTwo.
		instance.frameSkip = 0;
		timeLimit = 0;
		activeEffect = 0;
		comboCount = 1;
		boardTop = 0;
		boardLeft = 0;
		rowCount = 125;
		colCount = rowCount;
		cursorY = 75;
		// The raw 75 is converted by scale: with cellSize 16 it stays 75, and with cellSize 12 it
		// becomes 100.
		cursorY = scale(cursorY);
		moveCount = 1;
		counter = 0;
		randomSeed = (int) (seedTime + timeOffset);
		random.setSeed(randomSeed);
		flagA = false;
		flagB = false;
		animating3 = false;
		dirty = true;
		gameEnded = false;
		cubeQueue = resetVector(cubeQueue);
		effectQueue2 = resetVector(effectQueue2);
		listA = resetVector(listA);
		moveQueue = resetVector(moveQueue);
		garbageQueue = resetVector(garbageQueue);
		effectQueue = resetVector(effectQueue);
		lastMove = -1;
		System.gc();
		bottomPad = 0;
		cursorCol = 2;
		// With boardRows 24 the cursor starts at row 6. The target fields are then copied from the
		// cursor, so stepPiece begins with the cursor already on its target.
		cursorRow = boardRows >> 2;
		targetRow = (byte) cursorCol;
		targetCol = (byte) cursorRow;
		int tileLen = 8*18;
		for (int i = 0; i < tileLen; i++) {
			if (i < cellBelow.length)
				cellBelow[i] = 0;

			if (i < cellDirs.length)
				cellDirs[i] = 0;

			bonusCells[i] = 0;
			cellState[i] = 0;
			board[i] = 0;
		}
		// This runs after the arrays are cleared, because initBoard writes only board.
		initBoard();
		gameOver2 = true;
	}

	/**
	 * Rescales x to a 16-unit cell with integer division, which truncates: 75 at cellSize 20 gives
	 * 60.
	 */
	private static int scale(int x) {
		return x * 16 / cellSize;
	}

	/**
	 * Fills board from index 0 upward with random tiles, unless blocked is set; in that case the
	 * cached level is loaded and the grid is left as reset cleared it.
	 */
	private void initBoard() {
		if (blocked) {
			loadLevel(cachedLevel);
			return;
		}
		// Takes idleDuration as a percentage of bottomOffset and halves it. For example,
		// bottomOffset 36 and idleDuration 50 give 18 / 2 = 9 filled cells, which is the whole
		// bottom row plus three cells of the next row.
		int mx = (bottomOffset * idleDuration / 100) / 2;

		for (int i = 0; i < 8*18; i++) {
			if (i < mx) {
				board[i] = randomTile(i, false);
			} else {
				board[i] = 0;
			}
		}
		boardReady = true;
	}

	/**
	 * Reuses one Vector across loads so that LevelData.load fills a cleared list. Both cursors go
	 * back to 0 so the level is read again from its start.
	 */
	private static void loadLevel(int level) {
		if (cachedBlocks == null)
			cachedBlocks = new Vector();
		else
			cachedBlocks.removeAllElements();

		LevelData.load(level, cachedBlocks);

		cachedIndex = 0;
		cachedCount = 0;
	}

	/**
	 * Builds a path such as "/tutBoard2.txt" from mul. If the resource can't be read, the method
	 * returns and leaves every board untouched.
	 */
	private void loadTutorial(boolean isPlayerTwo, int mul) {
		String path = new StringBuffer().append("/tutBoard").append(mul).append(".txt").toString();
		String text;
		try {
			text = Mid.readResource(path);
		} catch (Throwable err) {
			return;
		}

		for (int i = 0; i < 144; i++) {
			(isPlayerTwo ? this : instance).board[i] = 0;
		}

		int count = 0;
		StringBuffer t = new StringBuffer();
		// The loop runs one step past the end and feeds a sentinel '\n', so the last number is
		// flushed even without a trailing newline. Characters below ' ', such as '\r' or '\t', are
		// dropped. Each token must parse as an int, or Integer.parseInt throws.
		for (int k = 0; k <= text.length(); k++) {
			char c = k == text.length() ? '\n' : text.charAt(k);
			if ((c != ' ' && c != '\n') || t.length() <= 0) {
				if (c > ' ') {
					t.append(c);
				}
			} else {
				String token = t.toString();
				t.delete(0, t.length());
				int number = Integer.parseInt(token);
				// the file lists rows top-down, the board stores them bottom-up
				int idx = count % 6 + (23 - count / 6) * 6;
				(isPlayerTwo ? playerTwo : instance).board[idx] = (byte) (number);
				// For example, the first number goes to index 0 + 23 * 6 = 138 (top row, left
				// column), and the seventh goes to 132.
				count++;
			}
		}

		if (isPlayerTwo) {
			bottomPad = 0;
		} else {
			instance.bottomPad = 0;
		}

		(isPlayerTwo ? this : instance).dirty = true;
		gameOver2 = true;
	}

	/**
	 * Rolls 0 to 99 and compares the roll against the thresholds in order, so each threshold works
	 * as a cumulative upper bound. With thresholds 5, 10, 20 and 30, a roll of 3 gives 6, 7 gives
	 * 7, 15 gives 33 to 37, 25 gives 9, and 50 gives 1 to 5. With fixed set, the roll becomes
	 * blockOffset, which is never below itself, so when the thresholds ascend only the plain 1 to
	 * 5 branch can be chosen.
	 */
	private byte pickPiece(boolean fixed) {
		int shape = randomInt(100);
		if (fixed)
			shape = blockOffset;

		byte piece;
		if (shape < blockSize) {
			piece = 6;
		} else if (shape < blockSpacing) {
			piece = 7;
		} else if (shape < blockGap) {
			piece = (byte) (32 + 1 + randomInt(5));
		} else if (shape < blockOffset) {
			piece = 9;
		} else {
			piece = (byte) (1 + randomInt(5));
		}
		return piece;
	}

	/**
	 * range must be non-zero, or the % throws ArithmeticException.
	 */
	private int randomInt(int range) {
		return Math.abs(random.nextInt()) % range;
	}

	/**
	 * Blocks for up to duration milliseconds. A notify on syncLock wakes it early, and an
	 * interrupt ends the wait without an error. syncLock must be set before the first call.
	 */
	private static void sleep(int duration) {
		try {
			synchronized (syncLock) {
				syncLock.wait(duration);
			}
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Restarts the round clocks from the current time and zeroes the per-round records (maxCombo,
	 * maxLines, bestScore2) and the fade and animation counters.
	 */
	private void resetStats() {
		frameSkip = 0;
		clockRunning = false;
		startTime = System.currentTimeMillis();
		elapsedSeconds = 0;
		lastSecond = 0;
		elapsedTime = 0;
		maxCombo = 0;
		maxLines = 0;
		bestScore2 = 0;
		frameCounter = 0;
		elapsedMillis = 0;
		resetFlag();
		fadeLevel = 0;
		fadeCounter = 0;
		fadeStep = 0;
		fadeStart = System.currentTimeMillis();
		animTicks = 0;

		fpsCounter = 0;
		animationStep = 0;

		cellsCounter = 0;
		dropCount = 0;
		flagFull = true;
		canMoveLeft = true;
		canMoveRight = true;
		gameOver2 = true;
	}

	/**
	 * Drains listA. Each pass takes a group from getLineSet(-1) and then drops listA's last
	 * element, so the loop runs once per element, even for empty groups. The points are added to
	 * levelTimes[0], the score shown by updateStatus and paintScreen.
	 */
	private void processQueue() {
		if (comboCount != 1) {
			comboCount = 1;
		}
		// bonusCells is wiped only once per cascade, on the first call after cascading was set.
		if (cascading) {
			cascading = false;
			for (int i = 0; i < bonusCells.length; i++)
				bonusCells[i] = 0;
		}
		while (listA.size() > 0) {
			GroupCounter item = getLineSet(-1);
			listA.removeElementAt(listA.size() - 1);
			if (item.isEmpty()) {
				continue;
			}

			item.collect();

			int points = item.getPoints();
			levelTimes[0] += points;

			if (autoMode) {
				if (points > maxCombo)
					maxCombo = points;
				if (item.getCount() > maxLines)
					maxLines = item.getCount();
			}

			// In autoMode, groups worth 50 points or more send points / 10 garbage to instance:
			// for example, 57 points sends 5.
			if (autoMode && (item.getPoints() / 10) > 4) {
				instance.addGarbage((item.getPoints() / 10), true);
			}

			if (item.isSpecial() && autoMode) {
				instance.spawnRows(calcPoints(item.getPoints()));
			}
		}
	}

	/**
	 * Maps a point total to a row count. Below 100 it gives 5; from 100 to 499 it gives 5 +
	 * lines/100 (250 gives 7); from 500 to 7999 it gives 12 + lines/1000 (3000 gives 15); from
	 * 8000 up it gives 20 + lines/1000 (9000 gives 29).
	 */
	private static int calcPoints(int lines) {
		return lines < 100 ? 5 : (lines < 500 ? (5 + lines / 100) : ((lines < 8000 ? 12 : 20) + lines / 1000));
	}

	/**
	 * Moves instance's cursor one cell toward the target. targetRow is compared with cursorCol and
	 * targetCol with cursorRow. moveAllowed is cleared once the cursor arrives.
	 */
	private static void stepPiece() {
		int alpha2 = 0;
		// nextInt() % 2 can be -1, 0 or 1, so the column-first branch is taken only on 0, and the
		// other two values go to the row axis.
		int rand = staticRandom.nextInt() % 2;
		// This index is taken before the move, so the two cells marked dirty are the pair the
		// cursor is leaving, at squarePos and squarePos + 1.
		int squarePos = instance.cursorCol + instance.cursorRow * 6;
		if (rand == 0) {
			alpha2 = instance.cursorCol - instance.targetRow;
			if (alpha2 > 0) {
				instance.cursorCol--;
				instance.cellDirty[squarePos] = 1;
				instance.cellDirty[squarePos + 1] = 1;
			} else if (alpha2 < 0) {
				instance.cursorCol++;
				instance.cellDirty[squarePos] = 1;
				instance.cellDirty[squarePos + 1] = 1;
			}
			// The distance was measured before the step, so ±1 means the cursor has just reached
			// the target column. If the row already matches as well, movement stops.
			if ((alpha2 == 1 || alpha2 == -1) && instance.cursorRow == instance.targetCol) {
				moveAllowed = false;
				return;
			}
		}
		if (rand != 0 || alpha2 == 0) {
			alpha2 = instance.cursorRow - instance.targetCol;
			if (alpha2 > 0) {
				instance.cursorRow--;
				instance.cellDirty[squarePos] = 1;
				instance.cellDirty[squarePos + 1] = 1;
			} else if (alpha2 < 0) {
				instance.cursorRow++;
				instance.cellDirty[squarePos] = 1;
				instance.cellDirty[squarePos + 1] = 1;
			} else if (instance.cursorCol == instance.targetRow) {
				moveAllowed = false;
				return;
			}

			if ((alpha2 == 1 || alpha2 == -1) && instance.cursorCol == instance.targetRow) {
				moveAllowed = false;
				return;
			}
		}

		if (instance.cursorCol == instance.targetRow && instance.cursorRow == instance.targetCol) {
			moveAllowed = false;
			return;
		}

	}

	/**
	 * Returns true at most once per refreshInterval, and only while rowCount is above 4.
	 * lastUpdate is moved forward only on success, so the first call after lastUpdate 0 fires at
	 * once.
	 */
	private boolean isTimeToTick() {
		if ((rowCount > 4) && (lastUpdate + refreshInterval) < System.currentTimeMillis()) {
			lastUpdate = System.currentTimeMillis();
			return true;
		}
		return false;
	}

	/**
	 * Clears menu, dialog and pause flags on this board, releases forceDrop on both shared boards,
	 * and then restores playerName to extraText.
	 */
	private void resetGame() {
		gameEnded = false;
		playerTwo.forceDrop = false;
		instance.forceDrop = false;
		allowAuto = false;
		inLobby = false;
		confirmMode = false;
		canMoveLeft = true;
		canMoveRight = true;
		hasNext = true;
		paused = false;
		hasPending = true;
		inputBlocked = false;
		currentMenu = null;
		introShown = false;
		message = null;
		bestScore = -1;
		confirmExit = false;
		shouldExit = false;
		resetSession();
		playerName = extraText;
		resetFlag();
	}

	/**
	 * Ends the round through finishRound, and then branches on gameState. State 4 handles the
	 * network connection. Every other state checks how high instance's stack reached. The dialog
	 * fields are cleared on every path.
	 */
	private void endGame(boolean isPlayerWin) {
		finishRound();
		if (gameState == 4) {
			// message is cleared below, which drops the middle menu entry that paintScreen draws,
			// so index 2 would point past the last entry.
			if (focusIndex == 2) {
				focusIndex = 1;
			}

			if (gameOverCode != 0) {
				if (!inGameFlag) {
					gameCore.disconnect();
					connected = false;
					joinDone = false;
					netEventType = 0;
				} else {
					leaveMatch();
					demoMode = false;
					gameOverCode = 0;
					gameCore.setListener((com.altatro.redstar.client.core.mp.ConnectionListener) null);
					gameState = 0;
					connected = false;
					joinDone = false;

					if (ending) {
						resume();
					}
					// A false isPlayerWin shows the labelMsgWin pair and sets shouldExit; a true
					// one shows the labelMsgLose pair and sets confirmExit. The menu path below
					// uses the same pairing.
					if (!isPlayerWin) {
						Dialog.show(labelMsgWinTop, labelMsgWinBottom, 1);
						shouldExit = true;
					} else {
						confirmExit = true;
						Dialog.show(labelMsgLoseTop, labelMsgLoseBottom, 1);
					}
				}
			}
		} else {
			// maxTile ends as the row of the highest occupied cell: a tile at index 130 gives row
			// 21.
			int maxTile = 0;
			for (int i = 0; i < instance.board.length; i++) {
				if (instance.board[i] != 0)
					maxTile = i / 6;
			}

			// The lose sequence runs when the stack is within two rows of the top (in any state
			// but 1), or when the state is 3. Only outside state 3 does it force a drop and start
			// the effect over the board rectangle, which is boardRows * cellSize tall and ends at
			// baseY.
			if ((maxTile >= (boardRows - 2) && gameState != 1) || (gameState == 3)) {
				resume();
				Dialog.hide();
				soundOn = false;
				confirmMode = false;
				flagFull = true;
				Mid.vibrate(1000);
				dataReady = true;
				if (gameState != 3) {
					instance.forceDrop = true;
					instance.timeLimit = 0;
					instance.endTick = clockTicks;
					DialogBox.startEffect(instance.boardX, baseY - (boardRows * cellSize), areaWidth, (boardRows * cellSize), 5L, 20);
				}
			} else {
				hasNext = true;
				paused = false;
				if (locked) {
					locked = false;
				}
				inputBlocked = false;
				resume();
				Dialog.hide();
				changeState(0, 2);

				leaveMatch();
				demoMode = false;
				gameOverCode = 0;
				startComputer(false, 0);
				pendingExit = true;
				if (!isPlayerWin) {
					Dialog.show(labelMsgWinTop, labelMsgWinBottom, 1);
					shouldExit = true;
				} else {
					confirmExit = true;
					Dialog.show(labelMsgLoseTop, labelMsgLoseBottom, 1);
				}
			}
		}

		pendingB = 0;
		dialogResult = -1;
		dialogState = 0;
		currentMenu = null;
		introShown = false;
		message = null;
		bestScore = -1;
	}

	/**
	 * Zeroes indices 6 up to bottomOffset, keeping the bottom row. It then walks rows upward from
	 * bottomOffset, wiping each row that holds any value from 10 to 21, and stops at the first row
	 * that holds none. Finally it recentres the cursor: boardRows 24 puts it at row 11.
	 */
	private void clearLines() {
		for (int i = 6; i < bottomOffset; i++)
			board[i] = 0;

		// clear consecutive rows above the bottom offset that still hold regular cubes
		for (int i = 0; (bottomOffset + 6 * i) < 8 * 18; i++) {
			boolean filled = false;
			int x = bottomOffset + i * 6;
			for (int j = x; j < x + 6; j++) {
				if (board[j] >= 10 && board[j] <= 21) {
					filled = true;
				}
			}
			if (filled) {
				for (int j = x; j < x + 6; j++) {
					board[j] = 0;
				}
			} else {
				break;
			}
		}

		gameOver2 = true;
		dirty = true;
		cursorCol = 2;
		cursorRow = (boardRows >> 1) - 1;
	}

	/**
	 * Counts one more tick in bottomPad and ages every non-zero cellBelow timer by one. Zero stays
	 * zero, so a zero means the cell is idle.
	 */
	private void advanceTick() {
		gameOver2 = true;
		bottomPad++;

		for (int i = 0; i < cellBelow.length; i++)
			if (0 != cellBelow[i])
				cellBelow[i]++;

		DialogBox.step();
	}

	/**
	 * A cell can take a piece only when it is empty, its right neighbour isn't moving left
	 * (negative cellDirs), its left neighbour isn't moving right (positive cellDirs), and the cell
	 * above has no running cellBelow timer.
	 */
	private boolean canPlace(int i) {
		int x = i % 6;

		if (0 != board[i])
			return false;

		// The x < 5 guard keeps column 5 from reading column 0 of the next row; for example, index
		// 11 skips this check.
		if (x < 5 && cellDirs[i + 1] < 0)
			return false;

		if (x > 0 && cellDirs[i - 1] > 0)
			return false;

		if (i < (cellBelow.length - 6) && cellBelow[i + 6] > 0)
			return false;

		return true;
	}

	/**
	 * Builds the status line in this order: the hint or losing prefix (only when there is no next
	 * round), then the score, then the win or lose label. With drawText set, it only refreshes a
	 * dialog already on screen. Otherwise it opens the dialog and plays the win or lose sound.
	 * Nothing happens while DialogBox is busy.
	 */
	private void updateStatus(boolean drawText) {
		if (Dialog.visible && !drawText)
			return;

		if (!DialogBox.isBusy())
			gameOver2 = true;
		else
			return;
		StringBuffer text = new StringBuffer();
		if (!hasNext) {
			if (flagFull) {
				text.append(hintText);
			} else {
				text.append(labelLosePrefix);
			}
		}
		text.append(labelScorePrefix);
		text.append(levelTimes[0]);
		text.append(labelScoreSuffix);
		if (hasNext)
			text.append(labelSeparator).append(labelMultiplayerWin);
		else if (gameOver)
			text.append(labelSeparator).append(labelMultiplayerLose);

		if (drawText) {
			if (Dialog.visible)
				Dialog.setText(text.toString());
			return;
		}
		if (ending) resume();
		Dialog.show(labelStatusTitle, text.toString(), 1);
		if (!hasNext) {
			if (flagFull) {
				Mid.playWin();
				return;
			}
			Mid.playLose();
		}
	}

	/**
	 * Draws the background and the title image.
	 *
	 * @return y position below the title image
	 */
	private static int drawBackground() {
		// Resets the clip to the whole screen, so that a clip left by an earlier draw can't crop
		// the background.
		graphics.setClip(0, 0, screenWidth, screenHeight);

		// MIDP's setColor uses only the low 24 bits, so the top byte is ignored and this is plain
		// black.
		graphics.setColor(0xFF000000);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		graphics.drawImage(DialogBox.titleImage, screenWidth >> 1, screenTop, Graphics.HCENTER | Graphics.TOP);

		return screenTop + DialogBox.titleImage.getHeight();
	}

	private void paintScreen() {
		if (!started) {
			started = true;
		}
		// Undoes any translation left on the shared Graphics, so every coordinate below is
		// absolute.
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		int top = drawBackground();
		DialogBox.drawHeader(graphics, labelStatusTitle, top);

		if (fullScreen)
			DialogBox.drawOverlay(DialogBox.scale(screenWidth), DialogBox.scale(screenHeight), 0L, DialogBox.scale(6));

		String next = labelNext + (fullScreen ? lastMessage : playerName);
		if (Mid.smallFont.stringWidth(next) > screenWidth) {
			while (Mid.smallFont.stringWidth(next + "...") > screenWidth)
				next = next.substring(0, next.length() - 1);
			next = next + "...";
		}
		// Layout note: the two names sit on either side of the centred title, each offset by half
		// the title width plus half the wider name. For example, screenWidth 240, finalWidth 40
		// and mediumWidth 60 put them at x = 70 and x = 170.
		int offset = top + DialogBox.headerImage.getHeight() + 10;
		int rowHeight = 3 * Mid.smallFont.height / 2;
		String longerName;
		if (Mid.smallFont.stringWidth(lastMessage) > Mid.smallFont.stringWidth(playerName)) {
			longerName = lastMessage;
		} else {
			longerName = playerName;
		}
		int mediumWidth = Mid.smallFont.stringWidth(longerName);

		int finalWidth = Mid.smallFont.drawString(graphics, labelTitle, screenWidth >> 1, offset, Graphics.HCENTER);
		DialogBox.labelFont.drawString(graphics, labelSubtitle, screenWidth >> 1, offset - DialogBox.labelFont.height, Graphics.HCENTER);
		if (fullScreen) {
			// For 5 ticks out of every 10, this name is drawn in selFont, which makes it blink. In
			// fullScreen the left name blinks; otherwise the right one does.
			if ((clockTicks % 10) > 4)
				Mid.selFont.drawString(graphics, lastMessage, (screenWidth >> 1) - (finalWidth >> 1) - (mediumWidth / 2), offset, Graphics.HCENTER);
			else
				Mid.smallFont.drawString(graphics, lastMessage, (screenWidth >> 1) - (finalWidth >> 1) - (mediumWidth / 2), offset, Graphics.HCENTER);
			Mid.smallFont.drawString(graphics, playerName, (screenWidth >> 1) + (finalWidth >> 1) + (mediumWidth / 2), offset, Graphics.HCENTER);
		} else {
			Mid.smallFont.drawString(graphics, lastMessage, (screenWidth >> 1) - (finalWidth >> 1) - (mediumWidth / 2), offset, Graphics.HCENTER);
			if ((clockTicks % 10) > 4)
				Mid.selFont.drawString(graphics, playerName, (screenWidth >> 1) + (finalWidth >> 1) + (mediumWidth / 2), offset, Graphics.HCENTER);
			else
				Mid.smallFont.drawString(graphics, playerName, (screenWidth >> 1) + (finalWidth >> 1) + (mediumWidth / 2), offset, Graphics.HCENTER);
		}
		offset = offset + rowHeight;

		DialogBox.labelFont.drawString(graphics, footerText, screenWidth >> 1, offset, Graphics.HCENTER);
		offset = offset + DialogBox.labelFont.height;

		DialogBox.labelFont.stringWidth(footerText);
		// Scores use the same two columns as the names: playerTwo's on the left and instance's on
		// the right.
		Mid.smallFont.drawString(graphics, String.valueOf(playerTwo.levelTimes[0]), (screenWidth >> 1) - (finalWidth >> 1) - (mediumWidth / 2), offset, Graphics.HCENTER);
		Mid.smallFont.drawString(graphics, String.valueOf(instance.levelTimes[0]), (screenWidth >> 1) + (finalWidth >> 1) + (mediumWidth / 2), offset, Graphics.HCENTER);
		offset = offset + rowHeight;
		DialogBox.labelFont.drawString(graphics, hintPrompt, screenWidth >> 1, offset, Graphics.HCENTER);
		offset = offset + DialogBox.labelFont.height;
		Mid.smallFont.drawString(graphics, playerName2, screenWidth >> 1, offset, Graphics.HCENTER);
		offset = offset + rowHeight;
		if (dialogResult == 1) {
			Dialog.tick();
			if (Dialog.blinkOn) {
				String line = playerName + (fullScreen ? labelScoreOne : labelScoreTwo);
				Mid.smallFont.drawColored(graphics, line, screenWidth >> 1, offset, Dialog.highlightColor, Graphics.HCENTER);
			}
		}
		// The menu starts four small-font lines above the bottom. numberSlots numbers the entries
		// as drawn, so focusIndex 0 is back, 1 is the message entry when message is set, and the
		// quit entry is 1 or 2 depending on that.
		int lowerMarker = screenHeight - Mid.smallFont.height * 4;
		int numberSlots = 0;

		(focusIndex == numberSlots++ ? Mid.selFont : Mid.smallFont).drawCentered(graphics, backText, screenWidth >> 1, lowerMarker);
		lowerMarker += Mid.smallFont.height;
		if (message != null) {
			(focusIndex == numberSlots++ ? Mid.selFont : Mid.smallFont).drawCentered(graphics, cancelText + playerName, screenWidth >> 1, lowerMarker);
			lowerMarker += Mid.smallFont.height;
		}

		(focusIndex == numberSlots ? Mid.selFont : Mid.smallFont).drawCentered(graphics, quitText, screenWidth >> 1, lowerMarker);
	}

	/**
	 * Draws a text row with a cursor arrow 5 pixels left of x. A selected row shows the bright
	 * arrow only while Dialog.blinkOn is set; other rows show the dim arrow when it exists. The
	 * text is centred on the arrow's middle. The return value is the y of the next row: the arrow
	 * height plus 2.
	 */
	private static int drawLabel(Graphics graphics, String text, int x, int y, boolean isSelected) {
		int offset = Dialog.cursorImage.getHeight() >> 1;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		Dialog.tick();
		if (isSelected) {
			if (Dialog.blinkOn) {
				int arrowX = x - 5 - Dialog.cursorImage.getWidth();
				graphics.drawImage(Dialog.cursorImage, arrowX, y + offset, Graphics.VCENTER | Graphics.LEFT);
			}
			Mid.selFont.drawString(graphics, text, x, y + offset - Mid.selFont.height / 2, Graphics.LEFT);
		} else {
			if (Dialog.cursorDimImage != null) {
				int arrowX = x - 5 - Dialog.cursorDimImage.getWidth();
				graphics.drawImage(Dialog.cursorDimImage, arrowX, y + offset, Graphics.VCENTER | Graphics.LEFT);
			}
			Mid.smallFont.drawString(graphics, text, x, y + offset - Mid.selFont.height / 2, Graphics.LEFT);
		}
		return y + Dialog.cursorImage.getHeight() + 2;
	}
}
