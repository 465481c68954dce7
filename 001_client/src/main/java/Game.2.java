import com.altatro.redstar.client.Lounge.LoungeScreen;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Game implements Runnable {
    static int sharedCounter = 0;
    boolean gameOverDrawn = false;
    private int stepDelay = 10;
    int baseDelay = 750;
    int boardX;
    int boardY;
    int scoreMultiplier;
    int counter = 0;
    static int screenWidth;
    static int screenHeight;
    static int boardLeft;
    static int rows;
    static final int topCell;
    static int boardTop;
    static final int cellSize;
    static int boardBottom;
    boolean inMatch;
    public boolean finalRound;
    public static boolean gameOverShown;
    public static boolean roundCompleteShown;
    public boolean pendingAction = false;
    private Vector pendingRows = null;
    private static int attackCount;
    static boolean dirty;
    /**
     * Sized from the static rows when a Game is constructed, so rows must be set before that.
     */
    private byte[] horizontalOffsets = new byte[6 * (rows + 4)];
    private byte[] verticalOffsets = new byte[6 * (rows + 5)];
    private byte[] markers = new byte[144];
    private byte[] cellStates = new byte[144];
    // board cells, 6 per row; garbage blocks use the values 10..21
    private byte[] board = new byte[144];
    private byte[] chainFlags = new byte[6 * (rows + 5)];
    private static String fireKeyName;
    private static Graphics graphics;
    private int cursorRow = 3;
    private int cursorCol = rows >> 1;
    private static boolean wonRound;
    // counts for each size of matches
    private int[] matchCounts = new int[6 + 5];
    private int riseCount = 0;
    public int frame = 0;
    private int matchCooldown = 90;
    private int comboCount = 1;
    private Vector scorePopups = null;
    private Vector comboList = null;
    private Vector matchGroups = null;
    static byte highScoreCount;
    static int[] highScores;
    static String playerName;
    String opponentName = "";
    static String rematchCode;
    static int rematchRoom;
    static int rematchCount;
    boolean roundActive = false;
    static Image background;
    static byte[] resourceData;
    public static boolean incomingAttack;
    public static int incomingCount;
    int selection = 0;
    static boolean returnToMenu;
    static byte connectionState;
    private boolean opponentSide;
    static boolean offline;
    boolean gameEnded = false;
    byte rematchVote = 0;
    static int playerState;
    static int opponentState;
    private boolean boardChanged = true;
    public static int matchChecks;
    private byte gameOverSelection = 0;
    static boolean musicPlaying;
    private byte[] clearedColors = new byte[6];
    public long speedUpStart = 0L;
    public static boolean wonGame;
    public byte rematchReply = 0;
    public byte rematchRequest = -1;
    public static int clearedTotal;
    long lastPacketTime = 0L;
    static RoundTimer roundTimer;

    /**
     * Rematch state and the round timer are always reset. The screen change, session clear and
     * dialog are skipped when connectionState is 4.
     */
    private void onOpponentLeft(boolean quit) {
        haltRound();
        offline = true;
        inMatch = false;
        if (pendingAction) {
            pendingAction = false;
        }
        rematchVote = 0;
        rematchRequest = -1;
        rematchReply = 0;
        if (connectionState != 4) {
            roundActive = false;
            stopMusic();
            Ui.clear();
            Game game;
            boolean flag;
            int screen;
            // With a stored high score above 0 go to screen 2, otherwise screen 0.
            if (highScoreCount > 0 && highScores[0] > 0) {
                game = this;
                flag = false;
                screen = 2;
            } else {
                game = this;
                flag = false;
                screen = 0;
            }
            game.switchScreen(flag, screen);
            clearSession();
            incomingAttack = false;
            incomingCount = 0;
            updateStatus(false, 0);
            returnToMenu = true;
            String title;
            String message;
            if (!quit) {
                title = "LOST RECEPTION";
                message = "Your opponent lost reception";
            } else {
                title = "OPPONENT QUIT";
                message = "Your opponent quit the game";
            }
            Ui.showDialog(title, message, 1);
        }
        rematchCode = null;
        rematchRoom = -1;
        rematchCount = 0;
        roundTimer.running = false;
        roundTimer.nextRoundTime = 0L;
        lastPacketTime = 0L;
    }

    /**
     * Empties cells 6 up to topCell and then each following row that holds garbage. Row 0 is left
     * as is.
     */
    private void resetBoardTop() {
        int row = 0;
        for (int i = 6; i < topCell; i++) {
            board[i] = 0;
        }
        // clear rows from the top down as long as they still hold garbage blocks
        while (true) {
            int hasBlock = 0;
            int start;
            // Past the last row, start goes unused and the loop ends because hasBlock is still 0.
            if ((start = topCell + row * 6) < 144) {
                for (int cell = start; cell < start + 6; cell++) {
                    if (board[cell] >= 10 && board[cell] <= 21) {
                        hasBlock = 1;
                    }
                }
            }
            if (hasBlock == 0) {
                break;
            }
            for (int cell = start; cell < start + 6; cell++) {
                board[cell] = 0;
            }
            row++;
        }
        dirty = true;
        boardChanged = true;
        cursorRow = 2;
        cursorCol = (rows >> 1) - 1;
    }

    private void raiseBoard() {
        dirty = true;
        riseCount++;
        // Only nonzero offsets grow. Zero offsets stay zero.
        for (int i = 0; i < verticalOffsets.length; i++) {
            if (0 != verticalOffsets[i]) {
                verticalOffsets[i]++;
            }
        }
        Effects.onRise();
    }

    /**
     * A cell is free only if it is empty and no neighbor's offset reaches into it. That means a
     * right neighbor with a negative horizontal offset, a left neighbor with a positive one, or
     * the cell below with a positive vertical offset.
     */
    private boolean isCellFree(int cell) {
        int column = cell % 6;
        if (0 != board[cell]) {
            return false;
        }
        if (column < 5 && horizontalOffsets[cell + 1] < 0) {
            return false;
        }
        if (column > 0 && horizontalOffsets[cell - 1] > 0) {
            return false;
        }
        // The bound comes from verticalOffsets, which is sized by rows, not from the 144-cell
        // board.
        if (cell < verticalOffsets.length - 6 && verticalOffsets[cell + 6] > 0) {
            return false;
        }
        return true;
    }

    /**
     * With refreshOnly, only the text of an already visible dialog is rewritten. Without it,
     * nothing happens while a dialog is up. Either way, nothing happens while an effect is active.
     * Each of GAME OVER and ROUND COMPLETE is shown once until its flag is cleared.
     */
    private void showRoundResult(boolean refreshOnly) {
        if (Ui.dialogVisible && !refreshOnly) {
            return;
        }
        if (Effects.isActive()) {
            return;
        }
        dirty = true;
        StringBuffer buffer = new StringBuffer();
        if (!offline) {
            if (wonRound) {
                buffer.append("YOU WON! \n");
            } else {
                buffer.append("YOU LOST! \n");
            }
        }
        buffer.append("You scored: ");
        buffer.append(matchCounts[0]);
        buffer.append(" points \n\n");
        if (offline) {
            buffer.append("Press ");
            buffer.append(fireKeyName);
            buffer.append(" to play again ");
        } else if (finalRound) {
            buffer.append("Press ");
            buffer.append(fireKeyName);
            buffer.append(" to continue");
        } else {
            buffer.append("Press ");
            buffer.append(fireKeyName);
            buffer.append(" to continue");
            long seconds;
            // Clamped so a passed next-round time shows 0 instead of a negative count.
            if ((seconds = (roundTimer.nextRoundTime - System.currentTimeMillis()) / 1000L) < 0L) {
                seconds = 0L;
            }
            buffer.append(" \n ");
            if (seconds != 0L) {
                buffer.append(seconds);
                buffer.append(" seconds until next round");
            } else {
                // With no time left a blank line takes the countdown's place.
                buffer.append(" \n ");
            }
        }
        if (refreshOnly) {
            if (Ui.dialogVisible) {
                Ui.setDialogText(buffer.toString());
            }
            return;
        }
        if (!gameOverShown && finalRound) {
            if (musicPlaying) {
                stopMusic();
            }
            Ui.showDialog("GAME OVER", buffer.toString(), 1);
            gameOverShown = true;
            gameEnded = true;
        } else if (!roundCompleteShown) {
            Ui.showDialog("ROUND COMPLETE", buffer.toString(), 1);
            gameOverShown = false;
            roundCompleteShown = true;
        }
        // Jingles play only online.
        if (!offline) {
            if (wonRound) {
                Mid.playWinJingle();
                return;
            }
            Mid.playLoseJingle();
        }
    }

    /**
     * Returns the y just below the title, e.g. 3 + 40 = 43 for a 40-pixel title.
     */
    private static int drawHeader() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // -16777216 is 0xFF000000. setColor uses the low 24 bits, so this is black.
        graphics.setColor(-16777216);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(background, 0, 0, 20);
        // Loaded on first use and kept.
        if (null == Effects.titleImage) {
            Effects.titleImage = Mid.loadImage("/rubiks_title.png");
        }
        // Anchor 17 is TOP | HCENTER, and 20 above is TOP | LEFT.
        graphics.drawImage(Effects.titleImage, screenWidth >> 1, 3, 17);
        return 3 + Effects.titleImage.getHeight();
    }

    private void drawGameOver() {
        if (!gameOverDrawn) {
            gameOverDrawn = true;
        }
        // Undo any translation so drawing uses screen coordinates.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        int top = drawHeader();
        Effects.drawBanner(graphics, "GAME OVER", top);
        if (wonGame) {
            // A new firework is spawned on every repaint while the player has won.
            Effects.spawnFirework(Effects.random(screenWidth), Effects.random(screenHeight), 0L, Effects.random(6));
        }
        Object target = null;
        String winnerText = new StringBuffer().append("Winner: ").append(wonGame ? playerName : opponentName).toString();
        int y = top + Effects.bannerImage.getHeight() + 10;
        Mid.font.drawString(graphics, winnerText, (screenWidth >> 1) - Mid.font.stringWidth(winnerText) / 2, y, 4);
        int lineY;
        int textY = (lineY = y + Mid.font.lineHeight) + Mid.font.lineHeight;
        // Guests get no cash line.
        if (!playerName.equals(LoungeScreen.guestName)) {
            int lines = Mid.font.drawWrapped(graphics, "You Dojo cash has been updated", screenWidth >> 1, textY,
                    Ui.textWidth, 1);
            textY += Mid.font.lineHeight * (lines + 1);
        }
        if (rematchRequest == 1) {
            Ui.updateBlink();
            if (Ui.blinkOn) {
                String request = new StringBuffer().append(opponentName)
                        .append(wonGame ? " demands a rematch!" : " requests a rematch.").toString();
                Mid.font.drawWrapped(graphics, request, screenWidth >> 1, textY, Ui.textWidth, 1);
            }
        }
        int menuY = screenHeight - Mid.font.lineHeight * 4;
        // The rematch entry appears only while a rematch code is held. gameOverSelection 0
        // highlights it and 1 highlights the back entry.
        if (rematchCode != null) {
            String rematchText = new StringBuffer().append("REMATCH vs ").append(opponentName).toString();
            (gameOverSelection == 0 ? Mid.highlightFont : Mid.font).drawCentered(graphics, rematchText,
                    screenWidth >> 1, menuY);
        }
        int backY = menuY + Mid.font.lineHeight;
        (gameOverSelection == 1 ? Mid.highlightFont : Mid.font).drawCentered(graphics, "BACK TO MAIN MENU",
                screenWidth >> 1, backY);
    }

    /**
     * Returns the y for the next item, the arrow height plus 2 below y.
     */
    private static int drawMenuItem(Graphics graphics, String text, int x, int y, boolean selected) {
        int unused = 0;
        int halfArrow = Ui.selectedArrow.getHeight() >> 1;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        Ui.updateBlink();
        if (selected) {
            if (Ui.blinkOn) {
                int arrowX = x - 5 - Ui.selectedArrow.getWidth();
                // Anchor 6 is VCENTER | LEFT.
                graphics.drawImage(Ui.selectedArrow, arrowX, y + halfArrow, 6);
            }
            Mid.highlightFont.drawString(graphics, text, x, y + halfArrow - Mid.highlightFont.lineHeight / 2, 4);
        } else {
            if (Ui.arrow != null) {
                int arrowX = x - 5 - Ui.arrow.getWidth();
                graphics.drawImage(Ui.arrow, arrowX, y + halfArrow, 6);
            }
            // Both branches use highlightFont's line height, so the label stays put when the
            // selection changes.
            Mid.font.drawString(graphics, text, x, y + halfArrow - Mid.highlightFont.lineHeight / 2, 4);
        }
        return y + Ui.selectedArrow.getHeight() + 2;
    }

    private void findMatches() {
        matchChecks++;
        int matches = 0;
        int clearedCells = 0;
        MatchGroup group = null;
        // direction 0 scans vertical lines, direction 1 horizontal ones
        for (int direction = 0; direction < 2; direction++) {
            int innerStart;
            int innerEnd;
            int outerStart;
            int outerEnd;
            int stepValue;
            if (direction == 0) {
                innerStart = 2;
                innerEnd = rows + 3;
                outerStart = 0;
                outerEnd = 6;
                stepValue = 6;
            } else {
                innerStart = 1;
                innerEnd = 5;
                outerStart = 1;
                outerEnd = rows + 4;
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
                    // A run needs three pieces of one color with state at most 1 and no horizontal
                    // offset. Masking with ~0x20 lets a flagged piece match plain pieces of its
                    // color, and garbage values 10..21 never match.
                    if (0 != board[cell] && (board[cell] < 10 || board[cell] > 21)
                            && (board[cell - step] & ~0x20) == (board[cell] & ~0x20)
                            && (board[cell] & ~0x20) == (board[cell + step] & ~0x20) && cellStates[cell - step] <= 1
                            && cellStates[cell] <= 1 && cellStates[cell + step] <= 1
                            && horizontalOffsets[cell - step] == 0 && horizontalOffsets[cell] == 0
                            && horizontalOffsets[cell + step] == 0) {
                        matchCooldown = 90;
                        matches++;
                        int start = cell - step;
                        int current = cell;
                        int end;
                        // Grow the run one cell at a time while the next cell in the line has the
                        // same color. hasNextInLine stops it at the last allowed row or at column
                        // 5.
                        while (true) {
                            end = current + step;
                            if (!hasNextInLine(direction, end) || (board[end + step] & ~0x20) != (board[end] & ~0x20)
                                    || cellStates[end + step] > 1 || horizontalOffsets[end + step] != 0) {
                                break;
                            }
                            current = end;
                        }
                        // Resume the scan just past the run. For a vertical run ending at cell 32
                        // (row 5), this returns 6 and the loop's increment moves the center to row
                        // 7, so no cell of the run becomes the first cell of another run in this
                        // direction.
                        inner = nextScanIndex(direction, end);
                        breakBlocksAround(start, end, direction);
                        // A run whose second cell holds 9 starts the speed-up.
                        if (board[cell] == 9) {
                            startSpeedUp();
                        }
                        int chained = 0;
                        int next = start;
                        while (true) {
                            int index = next;
                            if (next > end) {
                                break;
                            }
                            cellStates[index] = 1;
                            cellCount++;
                            if ((board[index] & 0x20) != 0) {
                                // A flagged piece records its color so that every piece of that
                                // color is cleared below. The masked value indexes the six-entry
                                // clearedColors, so flagged pieces must have a color below 6.
                                clearedColors[board[index] & ~0x20] = 1;
                            }
                            // Cells with a chain flag are marked but not counted, so they add
                            // nothing to clearedTotal or the score. A marker starts a combo only
                            // on cells without that flag.
                            if (chainFlags[index] != 0) {
                                chained++;
                            } else if (markers[index] == 1) {
                                hasMarker = 1;
                            }
                            next = index + step;
                        }
                        int fresh = cellCount - chained;
                        clearedTotal += fresh;
                        clearedCells += fresh;
                        if (hasMarker != 0) {
                            comboList.addElement(new ComboMarker(frame, start));
                            comboAt(-1).setCombo(++comboCount);
                        }
                        // One group gathers every run found in this pass, in both directions.
                        if (group == null) {
                            group = new MatchGroup(frame);
                        }
                        // Each run scores scoreMultiplier * 10 * fresh cells, e.g. 2 * 10 * 3 =
                        // 60.
                        group.addScore(scoreMultiplier * 10 * fresh);
                        group.addRange(start, end);
                        if (board[center] == 6) {
                            group.markSpecial();
                        }
                    }
                }
            }
        }
        if (matches != 0) {
            int[] counts;
            int index;
            // Indexed by the fresh cells cleared in this pass. Ten or more all land in the last
            // slot, e.g. 14 cells add to matchCounts[10].
            if (clearedCells >= this.matchCounts.length) {
                counts = this.matchCounts;
                index = this.matchCounts.length - 1;
            } else {
                counts = this.matchCounts;
                index = clearedCells;
            }
            counts[index]++;
            matchGroups.insertElementAt(group, 0);
            ScorePopup popup;
            if ((popup = popupAt(0)) == null) {
                popup = new ScorePopup(frame);
                scorePopups.insertElementAt(popup, 0);
            }
            popup.addScore(group.getScore());
            popup.setCombo(comboCount);
            popup.setFrame(frame);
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
                // Before the first rise one more row takes part, the same extra row hasNextInLine
                // allows.
                int limit = topCell;
                if (riseCount == 0) {
                    limit += 6;
                }
                // clearing a flagged piece also clears every piece of its color
                for (int i = 6; i < limit; i++) {
                    // Row 0 is skipped, only colors 0..5 qualify, and cells already in a nonzero
                    // state keep it.
                    if (board[i] != 0 && (board[i] & ~0x20) < 6 && clearedColors[board[i] & ~0x20] != 0
                            && cellStates[i] == 0) {
                        cellStates[i] = 1;
                    }
                }
            }
            // Reset the per-pass flags so they don't carry into the next pass.
            for (int i = 0; i < clearedColors.length; i++) {
                clearedColors[i] = 0;
            }
            for (int i = 0; i < topCell + 6; i++) {
                chainFlags[i] = 0;
            }
        }
    }

    private boolean hasNextInLine(int direction, int cell) {
        if (direction == 0) {
            int lastRow = rows - 1;
            // Before the first rise the vertical scan may reach one row further.
            if (riseCount == 0) {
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

    private static int nextScanIndex(int direction, int cell) {
        if (direction == 0) {
            // The row after the run's last cell, e.g. cell 32 in row 5 gives 6.
            return (cell + 6) / 6;
        }
        // The column after the run's last cell. A run ending in column 5 returns 5, which the
        // increment pushes past the scan's bound so the row ends.
        if ((cell + 1) % 6 != 0) {
            return (cell + 1) % 6;
        }
        return 5;
    }

    private void startSpeedUp() {
        speedUpStart = System.currentTimeMillis();
        // speedUpStart of 0 means no speed-up. stepDelay drops from 10 to 2 while it runs.
        stepDelay = 2;
    }

    private void stopSpeedUp() {
        speedUpStart = 0L;
        stepDelay = 10;
    }

    private void addGarbage(int amount) {
        // A side whose state is 2 takes no garbage.
        if (opponentSide && opponentState == 2 || !opponentSide && playerState == 2) {
            return;
        }
        int pieces;
        // Below 100 gives 5 pieces. 100..499 gives 5 + amount/100 (350 gives 8). 500..7999 gives
        // 12 + amount/1000 (2500 gives 14). 8000 and up gives 20 + amount/1000 (9000 gives 29).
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
        // Garbage built for the own side in an online, non-final round is also sent as an attack
        // with the full piece count.
        if (!opponentSide && !finalRound && !offline) {
            attackCount = remaining;
            sendAttack();
        }
        byte[] row = new byte[6];
        while (remaining != 0) {
            int blockedColumn = -1;
            // Fill random columns until a pick lands on an occupied column or the pieces run out.
            // That column ends the row.
            while (blockedColumn == -1 && remaining != 0) {
                int column = random(6);
                if (row[column] == 0) {
                    row[column] = randomPiece(false);
                    remaining--;
                    continue;
                }
                blockedColumn = column;
            }
            // The newest row goes to the front of the queue, so pushPendingRows copies it first.
            pendingRows.insertElementAt(row, 0);
            if (remaining != 0) {
                (row = new byte[6])[blockedColumn] = randomPiece(false);
                remaining--;
            }
        }
        pushPendingRows();
    }

    /**
     * Copies queued rows into the empty bottom rows, the front of the queue into cells 138..143
     * and the next into 132..137. Rows that don't fit stay queued. Returns the number copied.
     */
    private int pushPendingRows() {
        int size = pendingRows.size();
        int free = freeRows();
        int pushed;
        for (pushed = 0; pushed < free && pushed < size; pushed++) {
            System.arraycopy(pendingRows.elementAt(0), 0, board, 144 - (pushed + 1) * 6, 6);
            pendingRows.removeElementAt(0);
        }
        if (pushed > 0) {
            boardChanged = true;
        }
        return pushed;
    }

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
     * Gathers garbage cells touching the run start..end that are not already in state 1, then
     * breaks them. Vertical runs check above, below and whichever side columns exist. Horizontal
     * runs check both ends and the rows above and below.
     */
    private void collectBlocks(int start, int end, boolean vertical) {
        Vector vector = new Vector();
        if (vertical) {
            // start > 6 keeps the cell above inside the board.
            if (start > 6 && board[start - 6] >= 10 && board[start - 6] <= 21 && cellStates[start - 6] != 1) {
                vector.addElement(new Integer(start - 6));
            }
            if (board[end + 6] >= 10 && board[end + 6] <= 21 && cellStates[end + 6] != 1) {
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
                    if (board[neighbor] >= 10 && board[neighbor] <= 21 && cellStates[neighbor] != 1) {
                        vector.addElement(new Integer(neighbor));
                    }
                }
            } else if (rightEdge != 0) {
                for (; cell <= end; cell += 6) {
                    int neighbor = cell - 1;
                    if (board[neighbor] >= 10 && board[neighbor] <= 21 && cellStates[neighbor] != 1) {
                        vector.addElement(new Integer(neighbor));
                    }
                }
            } else {
                for (; cell <= end; cell += 6) {
                    for (int neighbor = cell - 1; neighbor <= cell + 1; neighbor += 2) {
                        if (board[neighbor] >= 10 && board[neighbor] <= 21 && cellStates[neighbor] != 1) {
                            vector.addElement(new Integer(neighbor));
                        }
                    }
                }
            }
        } else {
            if (start % 6 > 0 && board[start - 1] >= 10 && board[start - 1] <= 21 && cellStates[start - 1] != 1) {
                vector.addElement(new Integer(start - 1));
            }
            if (end % 6 < 5 && board[end + 1] >= 10 && board[end + 1] <= 21 && cellStates[end + 1] != 1) {
                vector.addElement(new Integer(end + 1));
            }
            int cell = start;
            int topEdge = 0;
            // A run in row 0 has no row above, so only the row below is checked.
            if (start < 6) {
                topEdge = 1;
            }
            if (topEdge != 0) {
                for (; cell <= end; cell++) {
                    int neighbor = cell + 6;
                    if (board[neighbor] >= 10 && board[neighbor] <= 21 && cellStates[neighbor] != 1) {
                        vector.addElement(new Integer(neighbor));
                    }
                }
            } else {
                for (; cell <= end; cell++) {
                    for (int neighbor = cell - 6; neighbor <= cell + 6; neighbor += 12) {
                        if (board[neighbor] >= 10 && board[neighbor] <= 21 && cellStates[neighbor] != 1) {
                            vector.addElement(new Integer(neighbor));
                        }
                    }
                }
            }
        }
        breakBlocks(vector);
    }

    /**
     * Each collected cell lies in a garbage block. The whole block is marked clearing, then its
     * surroundings are searched the same way, so touching blocks break in a chain. The recursion
     * ends because collectBlocks skips cells already in state 1.
     */
    private void breakBlocks(Vector vector) {
        for (int i = 0; i < vector.size(); i++) {
            int first;
            int last = first = (Integer) vector.elementAt(i);
            // walk to the block's left and right end pieces
            for (; board[first] != 19 && board[first] != 16 && board[first] != 10 && board[first] != 13; first--) {}
            for (; board[last] != 21 && board[last] != 18 && board[last] != 12 && board[last] != 15; last++) {}
            for (int cell = first; cell <= last; cell++) {
                cellStates[cell] = 1;
            }
            collectBlocks(first, last, false);
        }
    }

    /**
     * Counts all-empty rows from row 23 upward, stopping at the first row holding a piece. It
     * never looks above row rows + 2, so an empty board gives 22 - rows, e.g. 10 when rows is 12.
     */
    private int freeRows() {
        int row = 23;
        int rowStart = 138;
        for (; row >= rows + 2; row--) {
            for (int column = 0; column < 6; column++) {
                if (board[rowStart + column] != 0) {
                    return 23 - row;
                }
            }
            rowStart -= 6;
        }
        return 23 - row;
    }

    private boolean tryMoveAt(int cell, boolean flag) {
        return performMove(cell, null, flag);
    }
}
