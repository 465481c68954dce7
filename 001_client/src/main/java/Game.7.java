import com.altatro.redstar.client.Lounge.LoungeScreen;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game board of one player: board state, rendering and the in-game menu.
 */
final class Game implements Runnable {
	static long lastFrameTime = 0L;
	static int pieceCount = 0;
	private com.altatro.redstar.client.core.multiplayer.NetworkManager connection;
	static int gameCounter;
	int dropInterval = 750;
	int boardWidth;
	int cursorSpacing;
	int gameMode;
	static int screenWidth;
	static int screenHeight;
	static int boardColumns;
	public static int baseY;
	static short cellSize2;
	private int blockSize;
	int boardLeft;
	int activeIndex;
	boolean opponentReady;
	public boolean gameOver;
	boolean flagged = false;
	private static long fps;
	static boolean needsRedraw;
	/**
	 * Every 144-entry board array holds 6 columns by 24 rows, indexed as col + row * 6.
	 */
	private byte[] bufferA = new byte[144];
	private byte[] cellPrevValue = new byte[144];
	private byte[] cellFlashing = new byte[144];
	private byte[] cellClearing = new byte[144];
	/**
	 * Both offset arrays are sized from the static boardColumns when the instance is created, so
	 * boardColumns must be set before any Game is constructed.
	 */
	private byte[] cellOffsetX = new byte[(6 * (boardColumns + 4))];
	private byte[] cellOffsetY = new byte[(6 * (boardColumns + 5))];
	private byte[] bufferE = new byte[144];
	private byte[] boardCells = new byte[144];
	private byte[] cellsSmall = new byte[6];
	static final String[] labels;
	private static Graphics graphics;
	private int cursorX = 3;
	private int cursorY = boardColumns >> 1;
	private static boolean confirmed;
	private int fallCounter = 0;
	public int boardSeed = 0;
	private int countdown = 90;
	public boolean autoStart = false;
	private Vector comboList = null;
	private Vector attackList = null;
	private Vector garbageRows = null;
	private int lastLevel = 0;
	static Game ownGame;
	static Game rivalBoard;
	static byte phase;
	static int[] columnSlots;
	static String playerName;
	String opponentName = "";
	static String currentMode;
	static int joinCode;
	static int lastCellY;
	static int levelValue;
	static int budget;
	static int budgetSaved;
	boolean matchActive = false;
	static long startTime;
	static long pauseTotalMs;
	static long animationTime;
	static int secondsElapsed;
	static int minutesElapsed;
	static Image boardImage;
	static Image headerImage;
	static Image borderImage;
	static Image backgroundImage;
	static Image endImage;
	static Image blockImage;
	static Image arrowImage;
	static Image hudIconImage;
	private int comboLength;
	public static boolean isHost;
	static byte gameState;
	private boolean active;
	static boolean bonusEnabled;
	static boolean inGame;
	boolean menuDirty = false;
	static boolean animating;
	static boolean boardFull;
	boolean effectActive = false;
	static long pauseStartMs;
	byte hostRank = 0;
	byte menuState = 0;
	String[] powerUpNames = { "REVERSE", "SHIELD", "BOARD CLEAR", "BOARD SWAP",
			"BLOCKBLEED", "MEGARAIN" };
	static int leftPowerupTimer;
	static int ownEffect;
	static long leftPowerupEnd;
	static long ownEffectStart;
	int[] effectDurations = { 0, reverseDuration, shieldDuration, 0, boardSwapDuration, 0, megaRainDuration };
	static int bonusPoints;
	public boolean gameFinished = false;
	private static int frameDebugCount;
	static boolean bannerShown;
	private static boolean confirmDialog;
	public boolean bonusAvailable = false;
	static boolean cancelVisible;
	static boolean dialogPending;
	static boolean menuFirstItem;
	int leftColor = 0;
	int level = 0;
	private static final int[] levelColors;
	private long lastMoveTime = 0L;
	private boolean lockActive = false;
	int hudLeftX;
	int hudRightX;
	int hudSecondX;
	int hudSecondRightX;
	int barWidth = 0;
	static int attackPower;
	int bufferHeight = 0;
	int leftIconOffset;
	int[] pieceXs;
	int[] pieceYs;
	static int powerupWidth;
	static int powerupHeight;
	int leftLabelX;
	int labelY;
	int rightLabelX;
	int leftLabelWidth = 0;
	int rightLabelWidth = 0;
	Image backBuffer;
	static int cellsDrawn;
	public int cellsCounted = 0;
	private static int bonusCounter;
	private boolean showDebugOverlay = false;
	public static boolean repaintAll;
	public static boolean repaintBoard;
	public static boolean needsSideRedraw;
	public static boolean needsLeftLabelRedraw;
	public static boolean needsRightLabelRedraw;
	public static boolean effectEnded;
	private short lastColumnHeight = 0;
	public static int drawCountA;
	public static int drawCountB;
	private static boolean initialized;
	private int cursorLimit = 0;
	private int cursorIndex;
	static int labelBottomY;
	private static boolean needsMenuRedraw;
	public static boolean exitRequested2;
	boolean menuShown;
	static boolean tutorialMode;

	/**
	 * Draws the top status bar and HUD icons.
	 */
	private void drawStatusBar() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(boardImage, leftIconOffset + 4, baseY, 36);
		graphics.drawImage(boardImage, leftIconOffset + 9, baseY, 36);
		graphics.drawImage(borderImage, leftIconOffset, baseY, 36);
		int offset = 0;
		graphics.drawImage(boardImage, 1 - offset, baseY, 36);
		graphics.drawImage(boardImage, screenWidth, baseY, 40);
		// With a rival level above zero, bar tiles are stepped by their width minus 3, so
		// neighbouring tiles overlap by 3 pixels; the tile image must be wider than 3 pixels or
		// the loop never advances.
		int extra = (rivalBoard.lastLevel > 0) ? 3 : 0;
		if (rivalBoard.lastLevel > 0) {
			int availableWidth = hudRightX - endImage.getWidth()
					- backgroundImage.getWidth() - hudLeftX;
			// The bar shrinks linearly as the rival level rises toward 750; with 100 pixels
			// available, level 375 leaves 50 and level 750 leaves 0.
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
			// The clip stops the last overlapping tile at the bar's end; it is reset before the
			// end cap is drawn.
			graphics.setClip(hudLeftX, 0, (backgroundImage.getWidth() + barWidth), screenHeight);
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
		// The start time is taken only once per pause, so repeated paints while suspended do not
		// restart the timer.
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
			// Only a started pause is added, so calling this without a matching start changes
			// nothing.
			pauseTotalMs += System.currentTimeMillis() - pauseStartMs;
		}
	}

	/**
	 * Paints one frame; while a dialog, overlay or the in-game menu is shown, the pause timer runs
	 * and the game frame is skipped.
	 */
	final void paint(Graphics g) {
		graphics = g;
		// Counts paints; the blink (modulo 10) and the searching message (modulo 70) are timed by
		// it.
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
						ownGame.drawBoardCells();
					}
					drawStatusBar();
				}

				repaintBoard = true;
				renderFrame2();

				if (opponentReady && !gameFinished && phase == 0 && inGame) {
					showMatchStatus();
				}
			}
			if (MenuDialog.visible) {
				if (!MenuDialog.drawMenu(graphics)) {
					repaintBoard = true;
					needsRedraw = true;
					repaintAll = true;
					effectActive = false;
				}
				animating = false;
			}
			if (Assets.isOverlayActive()) {
				if (Assets.drawOverlay(graphics)) {
					menuFirstItem = false;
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
				dialogPending = false;
			}
			return;
		}
		// end suspend logic
		stopPauseTimer();

		// While the connection reports state 9, only the coverage dialog is raised, once, and
		// nothing else is painted.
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
						// The searching message is shown for 50 of every 70 frames.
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
		// The back buffer is created once, so its height is fixed by bufferHeight at first use.
		if (backBuffer == null) {
			backBuffer = Image.createImage(screenWidth, bufferHeight);
		}
		Graphics g = backBuffer.getGraphics();
		// After this shift, drawing at y = baseY lands on the buffer's top row, so screen
		// coordinates can be used unchanged.
		g.translate(0, -baseY);
		if (repaintBoard) {
			g.setClip(0, 0, screenWidth, screenHeight);
			int color = g.getColor();
			g.setColor(lastLevel > 1 ? leftColor
					: levelColors[level]);
			g.fillRect(0, baseY, screenWidth >> 1, bufferHeight);
			g.setColor(levelColors[ownGame.level]);
			g.fillRect(screenWidth >> 1, baseY, screenWidth >> 1, bufferHeight);
			g.setColor(color);
			g.drawImage(headerImage, 0, baseY, 20);
			int i = baseY + 5;
			int c = 0;
			Graphics ga = g;
			Mid.smallFont.drawString(ga, playerName, 12, i, 0 | 4);
			Mid.smallFont.drawString(ga, opponentName, 105, i, 0 | 4);
			for (int j = 0; j < 3; j++) {
				if (columnSlots[j] != 0) {
					g.setClip(pieceXs[j], pieceYs[j] + baseY,
							powerupWidth, powerupHeight);
					if (columnSlots[j] == 1) {
						g.drawImage(hudIconImage, pieceXs[j], pieceYs[j] + baseY,
								20);
					} else {
						g.drawImage(hudIconImage, pieceXs[j] - powerupWidth,
								pieceYs[j] + baseY, 20);
					}
				}
			}
			// A full repaint covers the labels, soft keys and clock, so each is flagged to be
			// drawn again on top.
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
		// Labels are drawn in the menu font; the original font is put back after both labels.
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
					// Remaining time is start plus duration minus now; started at 10000 with 15000
					// ms at 20500 gives 4500 ms, shown as 4. Integer division shows 0 in the last
					// second and also just after expiry.
					int timeLeft = (int) ((ownEffectStart + (long) effectDurations[ownEffect]) - System
							.currentTimeMillis());
					secondsLeft2 = timeLeft / 1000;
					// Effect numbers run from 1 to 6: names are indexed one lower, durations by
					// the number itself.
					str = ((StringBuffer) (new StringBuffer()).append(
							powerUpNames[ownEffect - 1]).append(":"))
							.append(secondsLeft2).toString();
					// Timed labels blink, hidden on 5 of every 10 frames.
					if (attackPower % 10 > 4) {
						blinkFlag = 1;
					}
				}
			} else if (hostRank != 0) {
				str = powerUpNames[hostRank - 1];
			}
			// Without a full repaint the old label is erased with the background colour over the
			// wider of the new and previous widths, so a shorter text leaves no leftovers.
			if (!repaintBoard) {
				g.setClip(0, 0, screenWidth, screenHeight);
				int color = g.getColor();
				g.setColor(lastLevel > 1	? leftColor
							: levelColors[level]);
				int w = Mid.smallFont.stringWidth(str);
				g.fillRect(leftLabelX, labelY, (w > leftLabelWidth) ? w : leftLabelWidth, Mid.smallFont.charHeight);
				g.setColor(color);
			}
			if (blinkFlag == 0) {
				// The drawn width is kept for erasing on the next update.
				leftLabelWidth = Mid.smallFont.drawString(g, str, leftLabelX, labelY, 0 | 4);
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
			if (!repaintBoard) {
				g.setClip(0, 0, screenWidth, screenHeight);
				int color = g.getColor();
				g.setColor(levelColors[ownGame.level]);
				int w = Mid.smallFont.stringWidth(str);
				g.fillRect(rightLabelX, labelY, (w > rightLabelWidth) ? w : rightLabelWidth, Mid.smallFont.charHeight);
				g.setColor(color);
			}
			if (blinkFlag == 0) {
				rightLabelWidth = Mid.smallFont.drawString(g, str, rightLabelX, labelY, 0 | 4);
			}
			needsRightLabelRedraw = true;
		}
		Mid.smallFont = s;
		if (needsSideRedraw) {
			if (!repaintBoard) {
				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();
				// Restores the header under the 35-pixel clock area only, then puts the previous
				// clip back.
				g.setClip((screenWidth >> 1) - 17, labelBottomY, 35, Mid.smallFont.charHeight);
				g.drawImage(headerImage, 0, baseY, 20);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
			drawClock(g);
			needsSideRedraw = false;
		}
		graphics.drawImage(backBuffer, 0, baseY, 20);
		repaintBoard = false;
	}

	/**
	 * Draws board cells and related effects for active/inactive boards.
	 */
	private void drawBoardCells() {
		if (!active) {
			drawCountA++;
		} else {
			drawCountB++;
		}
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipW = graphics.getClipWidth();
		int clipH = graphics.getClipHeight();
		// Drawing is clipped to the 6-column board.
		graphics.setClip(boardLeft, activeIndex, 6 * blockSize, (boardColumns * blockSize));
		int t2 = 0;
		int t3 = activeIndex + blockSize;
		int dx = boardLeft;
		// The board is drawn higher as fallCounter grows.
		int dy = t3 - fallCounter;
		long now;
		if (lockActive) {
			now = System.currentTimeMillis();
			// For one second after the last move a combo of 2 or more shakes the board vertically
			// by 1, 0, -1 or -2 pixels; afterwards a full repaint clears the shake.
			if (now - lastMoveTime < 1000) {
				if (comboLength >= 2) {
					dy += 1 - (boardSeed & 3);
				}
			} else {
				lockActive = false;
				repaintAll = true;
				repaintBoard = true;
			}
		}
		graphics.translate(dx, dy);
		for (int row = 0; row < 24; row++) {
			for (int col = 0; col < 6; col++) {
				int i = col + row * 6;
				if (boardCells[i] != 0) {
					cellsCounted++;
				}
				// A cell is drawn on a full redraw, while marked or timed, or when its value
				// differs from the one last drawn.
				if (needsRedraw || (bufferA[i] != 0 || (bufferE[i] != 0))
						|| !(cellPrevValue[i] == boardCells[i])) {
					// a cell that only changed its value is marked for redrawing
					if (!needsRedraw && bufferA[i] == 0 && bufferE[i] == 0) {
						bufferA[i] = 1;
					}
					cellPrevValue[i] = boardCells[i];
					// Row 0 sits at the bottom and is clipped to fallCounter pixels, so it appears
					// only as the board rises; values 10 to 21 are not drawn there.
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
						cellsDrawn++;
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
							// Indices beyond the offset arrays are drawn without that offset.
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
								t2 = (boardColumns - row - 1) * cellSize2 + cellOffsetY[i] + cellSize2;
								// The cell's bottom edge is clamped to the screen bottom in board
								// coordinates.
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
		if (lastLevel > 0) {
			if (countdown == 0) {
				for (int k = 0; k < 6; k++) {
					graphics.setClip(boardLeft - dx, (cellsSmall[k] - 2)
							* cellSize2, 6 * cellSize2, (boardColumns
							- cellsSmall[k] + 1)
							* cellSize2);
					if (cellsSmall[k] != 0) {
						// Converts the column height into a row: 12 rows of 10 pixels and a height
						// of 45 give (130 - 45) / 10 = 8, so index k + 48 is flagged.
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
		for (int ig = 0; ig < garbageRows.size(); ig++) {
			takeGarbageRow(ig);
			if (active) {
				gr = true;
			}
			garbageRows.removeElementAt(ig);
		}
		for (int ig = 0; ig < attackList.size(); ig++) {
			CellCounter ec = takeEffect(ig);
			if (active) {
				fr = true;
				ec.draw(0);
			} else {
				ec.draw(boardLeft - rivalBoard.boardLeft);
			}
			attackList.removeElementAt(ig);
		}
		// On the own board the multiply sound takes precedence over the combo sound, and neither
		// plays under a dialog.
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
		// Once per elapsed second a full repaint is scheduled so the clock updates.
		if (active && secondsElapsed != bonusCounter) {
			bonusCounter = secondsElapsed;
			repaintAll = true;
			needsSideRedraw = true;
		}
		if (!inGame || active) {
			t2 = activeIndex + (boardColumns - cursorY) * blockSize	- fallCounter;
			graphics.drawImage(arrowImage, boardLeft + cursorX * blockSize, t2, 20);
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
			// Skips the ratio line until the divisor is non-zero.
			if (frameDebugCount != 0) {
				sb = new StringBuffer();
				sb = sb.append("tkC/frC:").append(boardSeed / frameDebugCount);
				graphics.drawString(sb.toString(), hw, 5 + (fh << 1), 20);
			}
		}
		if (comboList.size() != 0) {
			takeCombo(0).advance();
		}
		animating = (level < 4) && !boardFull && active;
	}

	/**
	 * Draws a cell shifted three pixels to the left and marks it and its left
	 * neighbour for redrawing.
	 */
	private void drawSlidingCell(int index, int col, int row, int xOffset) {
		// The cell is drawn 3 pixels further left, and the stored offset is restored afterwards,
		// so the shift never accumulates.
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
		// The cell and its left neighbour are marked so the next frame repaints over the trail.
		bufferA[index] = 1;
		cellClearing[index] = 1;
		// Column 0 has no left neighbour, so board art is drawn at the left edge instead.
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
			// Resets translation so the menu uses absolute screen coordinates.
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			cursorLimit = 4;
			int textW = Mid.smallFont.stringWidth(labels[0]);
			int boxW = textW + MenuDialog.handImage.getWidth();
			// Height is a 22-pixel title, 4 rows of hand height plus 2, and a 5-pixel margin; a
			// 10-pixel hand gives 22 + 48 + 5 = 75.
			int boxH = 22 + (MenuDialog.handImage.getHeight() + 2)
					* cursorLimit + 5;
			if (Assets.isBoxDirty()
					|| menuDirty) {
				// The box is resized only when flagged.
				Assets.setBoxSize(boxW, boxH, false);
				menuDirty = false;
			}
			int cx = screenWidth >> 1;
			int y = screenHeight / 2 - boxH / 2;
			Assets.drawBox(g, cx, y);
			y += 5;
			int center = screenWidth >> 1;
			if (menuFirstItem) {
				Mid.smallFont.drawStringCentered(g, labels[1], center,
						y);
			} else {
				Mid.smallFont.drawStringCentered(g, labels[2], center,
						y);
			}
			int y2 = (screenHeight >> 1) - (Assets.getBoxHeight() >> 1);
			y2 += 22;
			int btnX = (screenWidth >> 1) - (boxW >> 1)
					+ (MenuDialog.handImage.getWidth() + 10);
			// Each button returns the y for the next one; cursorIndex 0 to 3 selects which is
			// highlighted.
			int a = drawButton(g, labels[11], btnX, y2, cursorIndex == 0);
			int b = LoungeScreen.soundEnabled ? drawButton(g, labels[3], btnX, a, cursorIndex == 1) : drawButton(g, labels[4], btnX, a, cursorIndex == 1);
			int c = tutorialMode ? drawButton(g, labels[5], btnX, b, cursorIndex == 2) : drawButton(g, labels[12], btnX, b, cursorIndex == 2);
			drawButton(g, labels[10], btnX, c, cursorIndex == 3);
		} catch (Throwable t) {
			com.altatro.redstar.client.extra.Log.error(((StringBuffer) (new StringBuffer()).append(
					"drawInGameMenu() ").append(t)).toString());
			t.printStackTrace();
		}
	}
}
