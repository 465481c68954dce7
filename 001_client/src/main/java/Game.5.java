import com.altatro.redstar.client.Lounge.LoungeScreen;
import com.altatro.redstar.client.extra.Log;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

final class Game implements Runnable {
	static int activeScreen = 0;
	int dropInterval = 750;
	int boardWidth;
	int boardHeight;
	int cursorSpacing;
	int baseLimit;
	int stepCount = 0;
	static int selectedItem;
	static final int maxLevel;
	int score;
	static int boardX;
	static int boardY;
	static int cellWidth;
	static int cellHeight;
	boolean started;
	static String gameTitle;
	private static int pendingGarbage;
	private static Cell lastMoveTarget;
	private static int pendingBlocks;
	static boolean needsRedraw;
	private byte[] slideOffset = new byte[6 * (rowCount + 4)];
	private byte[] cellAnimated = new byte[144];
	private byte[] cellTimers = new byte[144];
	private byte[] cellTypes = new byte[144];
	static final String[] labels;
	private Random random = new Random();
	private int cursorX = 3;
	private int cursorY = rowCount >> 1;
	private int[] linesByLevel = new int[11];
	private int scrollOffset = 0;
	public int frameCount = 0;
	private int idleTimer = 90;
	private boolean frozen = false;
	private boolean hardDropActive = false;
	private Vector nodeStack = null;
	private Vector effectList = null;
	private Vector linkList = null;
	private int flashTimer = 0;
	static Game current;
	static int menuIndex;
	String logPrefix = null;
	static boolean boardSendPending;
	static byte lastPacketNumber;
	static byte[] outBuffer;
	boolean paused = false;
	private boolean isOnline;
	private static boolean autoPlay;
	static boolean confirmQuit;
	static boolean confirmRestart;
	static byte[] packetBuffer;
	public static int runCode;
	public static int endCode;
	public static int separatorCode;
	public static int repeatCode;
	private byte defaultColor = 28;
	private boolean closed;
	public static int receiveCount;
	private int totalReceives = 0;
	private int sendCount = 0;
	public static boolean drawPending;
	public static boolean clearFlag;
	private int cursorIndex;
	static boolean tutorialMode;

	// Board cells are packed two per byte; runs of equal cells and multi-cell
	// pieces are written with escape nibbles followed by value and length.
	private void sendGameState() {
		if (closed) {
			return;
		}
		sendCount++;
		boardSendPending = false;

		int checksum = 0;
		boolean hasBothCellsFilled = false;

		try {
			int i;
			if (isOnline) {
				packetBuffer[checksum++] = 0x36; // pkt type: game state
			} else {
				packetBuffer[checksum++] = 0x42;
			}

			byte runCount = 0;
			byte runValue = -1;
			for (i = 0; i < 144; i++) {
				byte cell;
				if (i >= slideOffset.length) {
					cell = cellTypes[i];
				} else if ((i % 6 != 0) && (slideOffset[i - 1] > 0)) {
					cell = cellTypes[i - 1];
				} else if ((i % 6 != 5) && (slideOffset[i + 1] < 0)) {
					cell = cellTypes[i + 1];
				} else if (slideOffset[i] != 0) {
					cell = 0;
				} else {
					cell = cellTypes[i];
				}

				if (runValue == cell) {
					runCount++;
					continue;
				}

				if (runCount > 3) {
					if (!hasBothCellsFilled) {
						int compressed = (runCode << 4) + runValue;
						packetBuffer[checksum++] = (byte) compressed;
						packetBuffer[checksum++] = runCount;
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
				if (runValue < 10 || runValue > 21) {
					continue;
				}

				int spanLength;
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
				i += spanLength;
				runCount = 0;

				if (i < 144) {
					runValue = cellTypes[i];
					if ((runValue < 10) || (runValue > 21) || ((runValue != 19) && (runValue != 16))) {
						continue;
					}
					runValue = -1;
					runCount = -1;
					i--;
				}
			}

			if (i == 144) {
				if (runCount > 3) {
					if (!hasBothCellsFilled) {
						int compressed = (runCode << 4) + runValue;
						packetBuffer[checksum++] = (byte) compressed;
						packetBuffer[checksum++] = runCount;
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

			if (hasBothCellsFilled) {
				packetBuffer[checksum] |= endCode;
				checksum++;
			}

			for (i = 0; i < 144; i++) {
				if (cellTimers[i] != 0) {
					packetBuffer[checksum++] = (byte) i;
					if (cellTimers[i] == 1) {
						packetBuffer[checksum++] = (byte) (cellTimers[i] + 1);
					} else {
						packetBuffer[checksum++] = cellTimers[i];
					}
				}
			}
			packetBuffer[checksum++] = (byte) separatorCode;

			for (i = 0; i < 144; i++) {
				if (cellAnimated[i] != 0) {
					packetBuffer[checksum++] = (byte) i;
				}
			}
			packetBuffer[checksum++] = (byte) separatorCode;

			for (i = 0; i < nodeStack.size(); i++) {
				packetBuffer[checksum++] = 1;
				checksum = getCombo(i).writeTo(packetBuffer, checksum);
			}
			packetBuffer[checksum++] = (byte) separatorCode;

			for (i = 0; i < linkList.size(); i++) {
				packetBuffer[checksum++] = 1;
				checksum = getEntity(i).writeTo(packetBuffer, checksum);
			}
			packetBuffer[checksum++] = (byte) separatorCode;

			for (i = 0; i < effectList.size(); i++) {
				packetBuffer[checksum++] = 1;
				checksum = getCellCounter(i).writeTo(packetBuffer, checksum);
			}
			packetBuffer[checksum++] = (byte) separatorCode;

			if (frozen) {
				packetBuffer[checksum++] = 1;
			} else {
				packetBuffer[checksum++] = 0;
			}

			if (hardDropActive) {
				packetBuffer[checksum++] = 1;
			} else {
				packetBuffer[checksum++] = 0;
			}

			writeInt(frameCount, packetBuffer, checksum);
			checksum += 4;
			writeInt(linesByLevel[0], packetBuffer, checksum);
			checksum += 4;
			checksum += writeShort(cursorSpacing, packetBuffer, checksum);
			checksum += writeShort(baseLimit, packetBuffer, checksum);
			checksum += writeShort(boardWidth, packetBuffer, checksum);
			checksum += writeShort(boardHeight, packetBuffer, checksum);
			checksum += writeShort(flashTimer, packetBuffer, checksum);
			checksum += writeShort(idleTimer, packetBuffer, checksum);
			packetBuffer[checksum++] = (byte) scrollOffset;

			byte seed = (byte) ((int) System.currentTimeMillis());
			random.setSeed(seed);
			packetBuffer[checksum++] = seed;

			byte[] buf = new byte[checksum];
			for (int j = 0; j < checksum; j++) {
				buf[j] = packetBuffer[j];
			}
			outBuffer = buf;
		} catch (Throwable e) {
			Log.log(gameTitle + logPrefix + "netBoardSend exception, ml: " + checksum);
			e.printStackTrace();
		}
	}

	private void receiveGameState(DataInputStream packedValue) {
		totalReceives++;

		while (current.closed) {
			sleep(10);
		}

		int idx = current.cursorX + (current.cursorY * 6);
		current.bufferA[idx] = 1;
		current.bufferA[idx + 1] = 1;
		current.bufferA[idx + 6] = 1;
		current.bufferA[idx + 1 + 6] = 1;

		try {
			boolean hasBothCellsFilled = true;
			byte packed = packedValue.readByte();
			byte nextNibble = (byte) ((0xff & packed) >>> 4);
			byte lowNibble = (byte) (packed & 0xf);

			int cursor = 0;

			while (cursor < 144) {
				if ((!hasBothCellsFilled && nextNibble == 0xf) || (hasBothCellsFilled && (lowNibble == 0xf))) {
					byte cachedPacked;
					int runLen;
					if (!hasBothCellsFilled) {
						cachedPacked = lowNibble;
						runLen = cursor + 1 + packedValue.readByte();

						packed = packedValue.readByte();
						nextNibble = (byte) ((0xff & packed) >>> 4);
					} else {
						byte valueAndCount = packedValue.readByte();
						byte extraNibble = (byte) (0xf & valueAndCount);
						cachedPacked = (byte) (valueAndCount >>> 4);

						packed = packedValue.readByte();
						nextNibble = (byte) ((0xff & packed) >>> 4);

						runLen = cursor + 1 + (extraNibble << 4) + nextNibble;
					}

					lowNibble = (byte) (packed & 0xf);

					for (; cursor < runLen; cursor++) {
						current.cellTypes[cursor] = cachedPacked;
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

					if (cachedPacked >= 19) {
						int countMe = 0;

						if (cachedPacked == 19) {
							current.cellTypes[cursor] = 19;
							countMe = 1;
						}

						for (; countMe < (runLen - 1); countMe++) {
							current.cellTypes[cursor + countMe] = 20;
						}
						current.cellTypes[cursor + countMe] = 21;

						cursor += countMe + 1;
						continue;
					}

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
							current.cellTypes[cursor] = 16;
							head = 1;
						}

						for (; (cursor + head) % 6 < 5; head++) {
							current.cellTypes[(cursor + head)] = 17;
						}
						current.cellTypes[(cursor + head)] = 18;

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
								current.cellTypes[cellStart] = 13;
							}

							for (cursor = cellStart + 1; cursor < cellEnd; cursor++) {
								current.cellTypes[cursor] = 14;
							}
							current.cellTypes[cellEnd] = 15;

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
						current.cellTypes[cellStart] = 10;
						cellStart = cursor;
						cellEnd = cursor + 6 - 1;
					} else if (cachedPacked == 11) {
						cellStart = cursor - 1;
						cellEnd = cursor + 6 - (cursor % 6) - 1;
					} else if (cachedPacked == 12) {
						cellEnd = cursor;
						cellStart = cursor - 1;
					} else {
						current.cellTypes[cellStart] = 10;
					}

					for (cursor = cellStart + 1; cursor < cellEnd; cursor++) {
						current.cellTypes[cursor] = 11;
					}
					current.cellTypes[cellEnd] = 12;
					cursor++;

					continue;
				} else {
					if (hasBothCellsFilled) {
						current.cellTypes[cursor] = lowNibble;
						packed = packedValue.readByte();
						nextNibble = (byte) ((0xff & packed) >>> 4);
						lowNibble = (byte) (packed & 0xf);
					} else {
						current.cellTypes[cursor] = nextNibble;
					}

					cursor++;
					hasBothCellsFilled = !hasBothCellsFilled;
				}
			}

			if (hasBothCellsFilled && (lowNibble == endCode)) {
				packed = packedValue.readByte();
			}

			clearBytes(current.cellTimers);

			do {
				if (packed == separatorCode) {
					break;
				}

				if (packed < 0) {
					current.cellTimers[packed + 256] = packedValue.readByte();
				} else {
					current.cellTimers[packed] = packedValue.readByte();
				}

				packed = packedValue.readByte();
			} while (true);

			clearBytes(current.cellAnimated);

			while ((packed = packedValue.readByte()) != separatorCode) {
				if (packed < 0) {
					current.cellAnimated[packed + 256] = 1;
				} else {
					current.cellAnimated[packed] = 1;
				}

				current.hasFalling = true;
			}

			current.nodeStack.removeAllElements();

			while (packedValue.readByte() != (byte) separatorCode) {
				current.nodeStack.addElement(new ComboRecord(packedValue));
			}

			current.linkList.removeAllElements();

			while (packedValue.readByte() != (byte) separatorCode) {
				current.linkList.addElement(new Entity(packedValue));
			}

			current.effectList.removeAllElements();

			while (packedValue.readByte() != (byte) separatorCode) {
				current.effectList.addElement(new CellCounter(packedValue));
			}

			current.frozen = packedValue.readBoolean();
			current.hardDropActive = packedValue.readBoolean();

			current.frameCount = packedValue.readInt();
			current.linesByLevel[0] = packedValue.readInt();
			current.levelLineThresholds[0] = current.linesByLevel[0];

			current.cursorSpacing = packedValue.readShort();
			current.baseLimit = packedValue.readShort();
			current.boardWidth = packedValue.readShort();
			current.boardHeight = packedValue.readShort();
			current.flashTimer = packedValue.readShort();
			current.idleTimer = packedValue.readShort();
			current.pendingMoves = current.idleTimer;

			current.scrollOffset = (int) packedValue.readByte();

			current.random.setSeed(packedValue.readByte());

			for (cursor = 0; cursor < current.slideOffset.length; cursor++) {
				current.slideOffset[cursor] = 0;
				current.cellOffsetY[cursor] = 0;
			}
			for (; cursor < current.cellOffsetY.length; cursor++) {
				current.cellOffsetY[cursor] = 0;
			}
		} catch (Throwable e) {
			Log.log(gameTitle + " receiveboard Except it- count: " + receiveCount + " total receives: " + totalReceives);
			Log.log(gameTitle + "prevRemotePacketNumber: " + lastPacketNumber);
			Log.log(gameTitle + " receiveboard Except it end");
			e.printStackTrace();
		} finally {
			current.boardDirty = true;
		}
	}

	private static void clearBytes(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) 0;
		}
	}

	private int measureHorizontalRun(int cursor) {
		int startPos = cursor;
		do {
			if ((cellTypes[cursor] == 21) || ((cursor % 6) == 5)) {
				break;
			}
			cursor++;
		} while (true);

		return cursor - startPos + 1;
	}

	private int measureVerticalRun(int cursor) {
		int startPos = cursor;
		do {
			if (cellTypes[cursor] == 12) {
				break;
			}
			cursor++;
		} while (true);

		return (cursor - startPos) + 1;
	}

	private static void sendRain() {
		int threshold = pendingBlocks;
		try {
			ByteArrayOutputStream buffer = null;
			DataOutputStream flags = null;

			buffer = new ByteArrayOutputStream();
			flags = new DataOutputStream(buffer);
			flags.writeByte(0x3d);
			flags.writeByte((byte) threshold);

			sendBytes(buffer.toByteArray(), true);
		} catch (IOException e) {
			Log.log("netSendRain() " + e);
			e.printStackTrace();
		}
	}

	private void receiveRainCommand(DataInputStream input) throws IOException {
		spawnBlocks(input.readByte());
	}

	private void sendGarbage() {
		int queued = pendingGarbage;
		Cell anchor = lastMoveTarget;
		try {
			ByteArrayOutputStream buffer = null;
			DataOutputStream flags = null;

			buffer = new ByteArrayOutputStream();
			flags = new DataOutputStream(buffer);
			flags.writeByte(0x37);
			flags.writeByte((queued > 255) ? (byte) 127 : (byte) (queued - 128));
			flags.writeByte((anchor == null) ? defaultColor : (byte) anchor.value);
			sendBytes(buffer.toByteArray(), true);
		} catch (Throwable e) {
			Log.log("netSendGarbage() " + e);
			e.printStackTrace();
		}
	}

	private void receiveGarbage(DataInputStream input) throws IOException {
		byte garbage = input.readByte();
		int queued = garbage - -128;
		byte typeOrDefault = input.readByte();
		Cell anchor = null;

		if (typeOrDefault == defaultColor) {
			anchor = null;
		} else {
			anchor = new Cell();
			anchor.value = typeOrDefault;
		}
		applyGarbage(queued, anchor, true);
	}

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
			flags.writeByte(cellTypes[boardIndex]);
			flags.writeByte(cellTypes[boardIndex + 1]);

			sendBytes(buffer.toByteArray(), true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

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
		if ((current.cellTypes[boardIndex] != localLeft)
				|| (current.cellTypes[boardIndex + 1] != localRight)) {
			mismatch = true;
			if ((previousRow - 1) == current.cursorY) {
				boardIndex = current.cursorX + (previousRow * 6);
				if ((current.cellTypes[boardIndex] == localLeft)
						&& (current.cellTypes[boardIndex + 1] == localRight)) {
					current.cursorY = previousRow;
					mismatch = false;
				}
			} else if ((previousRow + 1) == current.cursorY) {
				boardIndex = current.cursorX + (previousRow * 6);
				if ((current.cellTypes[boardIndex] == localLeft)
						&& (current.cellTypes[boardIndex + 1] == localRight)) {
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
			Log.log("netSendCursorMove() " + e);
			e.printStackTrace();
		}
	}

	private static void receiveCursorPosition(DataInputStream input) throws IOException {
		int markIndex = current.cursorX + (current.cursorY * 6);
		current.bufferA[markIndex] = 1;
		current.bufferA[markIndex + 1] = 1;

		int newTargetX = input.readByte();
		int newTargetY = input.readByte();
		if (!isCursorOnBoard(newTargetX, newTargetY)) {
			throw new IOException("cursor out of range: " + newTargetX + "," + newTargetY);
		}
		current.targetCursorX = newTargetX;
		current.targetCursorY = newTargetY;
		autoPlay = true;
	}

	private static boolean isCursorOnBoard(int x, int y) {
		return x >= 0 && x < 5 && y >= 0 && (x + (y * 6) + 1) < current.cellTypes.length;
	}
}
