import com.altatro.redstar.client.extra.Log;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Image;

final class Game implements Runnable {

    private int blockSize;
    static short cellSize2;
    public static int baseY;
    static short boardOffsetX;
    static short boardOffsetY;
    int boardColumns;
    static int gameMode;
    int cursorSpacing;
    static int screenWidth;
    static int activeStage;
    static final int boardLimit;
    static boolean needsRedraw;
    static Game ownBoard;
    static Game rivalBoard;

    int boardLeft;

    private byte[] cellFlashing = new byte[144];
    private byte[] cellClearing = new byte[144];
    /**
     * These sizes read the static gameMode when the object is created, so gameMode must be set
     * before any Game is constructed.
     */
    private byte[] cellOffsetX = new byte[6 * (gameMode + 4)];
    private byte[] cellOffsetY = new byte[6 * (gameMode + 5)];
    private byte[] bufferD = new byte[144];
    private byte[] bufferE = new byte[144];

    /**
     * The board is stored as rows of 6 cells, indexed column + row*6.
     */
    private byte[] boardCells = new byte[144];

    private byte[] boardCellsBackup = new byte[6 * (gameMode + 5)];

    private int cursorX = 3;
    private int cursorY = gameMode >> 1;

    static Image imageA;
    static Image backgroundImage;
    static Image endImage;

    public boolean exitRequested = false;

    static byte[] buttonImageData;
    static boolean stateFlag;

    private int fallCounter = 0;

    byte hostRank = 0;
    byte menuState = 0;

    static byte[] outBuffer;

    String[] powerUpNames = {"REVERSE", "SHIELD", "BOARD CLEAR", "BOARD SWAP", "BLOCKBLEED", "MEGARAIN"};

    static boolean powerUpPending;
    static int leftPowerupTimer;
    static int ownEffect;
    static long leftPowerupEnd;
    static long ownEffectStart;
    static long ownLastPulse;
    static long rivalLastPulse;

    boolean bannerShown2 = false;
    int effectDuration = 30000;
    int scoreD = 1000;
    int effectDurations[] = {0, scoreA, effectDuration, 0, scoreD, 0,
        scoreC};
    static int ownStartX;
    static int rivalStartX;

    public boolean gameFinished = false;
    static boolean cancelVisible;

    static boolean dialogPending;
    static boolean resumePending;
    boolean needsGravity = false;
    boolean bannerVisible = false;

    int hudLeftX;
    int hudRightX;
    int hudSecondX;
    int hudSecondRightX;

    public static boolean drawPending;
    public static boolean clearFlag;
    public static boolean needsLeftLabelRedraw;
    public static boolean needsRightLabelRedraw;
    public static boolean effectEnded;

    private void updateEffects() {
        int charX,
                k1,
                l1,
                idx;
        if (bannerVisible) {
            bannerShown2 = true;
            l1 = rivalBoard.activeIndex + (gameMode - cursorY) * blockSize - fallCounter;
            k1 = rivalBoard.boardLeft + cursorX * blockSize;
            for (drawIndex = 0; drawIndex < 10; drawIndex++) {
                Assets.drawColumn(k1, baseY - drawIndex * (activeStage / 10), 15 + 20 * drawIndex, Assets.paletteColor(6));
            }

            // Glyphs are drawn 2 px tighter than the font spacing, so the centred width is
            // stringWidth minus 2 per character. For example, a 48 px, 6-character name is 36 px
            // wide and starts 18 px left of the centre.
            charX = k1 - (Assets.font.stringWidth(powerUpNames[0]) - 2 * powerUpNames[0].length()) / 2;
            if (charX < 0) {
                charX = 0;
            }
            for (drawIndex = 0; drawIndex < powerUpNames[0].length();) {
                // The value passed to drawGlyph grows with distance from the middle character. For
                // a 6-letter name the distances are 3,2,1,0,1,2.
                idx = Math.abs(drawIndex - powerUpNames[0].length() / 2);
                char c = powerUpNames[0].charAt(drawIndex);
                Assets.drawGlyph(charX, l1, idx * 40, c);
                charX += Assets.font.charWidth(c) - 2;
                drawIndex++;
            }
        }
        // Timed expiry is suspended while either side runs a board swap (effect 4); that branch
        // handles the swap animation instead.
        if (ownEffect != 4 && leftPowerupTimer != 4) {
            if (ownEffect != 0) {
                // effectDurations is indexed by effect id. An effect ends once the current time
                // passes its start plus that duration.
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
            // Linear slide over scoreD milliseconds: each board moves elapsed/scoreD of the gap
            // between start positions. For example, with rivalStartX 10, ownStartX 130 and 500 ms
            // elapsed, both boards sit at 70.
            rivalBoard.boardLeft = (int) (rivalStartX + (elapsed * (ownStartX - rivalStartX)) / (long) scoreD);
            ownBoard.boardLeft = (int) (ownStartX - (elapsed * (ownStartX - rivalStartX)) / (long) scoreD);
            // The slide ends when either board reaches the other's start. The boards then return
            // to their start positions and the contents are exchanged instead, so the cells appear
            // to have swapped places.
            if (rivalBoard.boardLeft >= ownStartX || ownBoard.boardLeft <= rivalStartX) {
                int i1 = 0;
                if (ownEffect == 4) {
                    i1 = 1;
                    ownEffect = 0;
                }
                if (leftPowerupTimer == 4) {
                    leftPowerupTimer = 0;
                }
                // Every per-board array and the cursor are exchanged together, so each board's
                // cells, flash, clear and offset state stay paired with the board that now shows
                // them.
                byte tmp[] = ownBoard.boardCells;
                ownBoard.boardCells = rivalBoard.boardCells;
                rivalBoard.boardCells = tmp;
                tmp = ownBoard.cellFlashing;
                ownBoard.cellFlashing = rivalBoard.cellFlashing;
                rivalBoard.cellFlashing = tmp;
                tmp = ownBoard.cellClearing;
                ownBoard.cellClearing = rivalBoard.cellClearing;
                rivalBoard.cellClearing = tmp;
                tmp = ownBoard.cellOffsetX;
                ownBoard.cellOffsetX = rivalBoard.cellOffsetX;
                rivalBoard.cellOffsetX = tmp;
                tmp = ownBoard.bufferD;
                ownBoard.bufferD = rivalBoard.bufferD;
                rivalBoard.bufferD = tmp;
                tmp = ownBoard.cellOffsetY;
                ownBoard.cellOffsetY = rivalBoard.cellOffsetY;
                rivalBoard.cellOffsetY = tmp;
                tmp = ownBoard.bufferE;
                ownBoard.bufferE = rivalBoard.bufferE;
                rivalBoard.bufferE = tmp;
                tmp = ownBoard.boardCellsBackup;
                ownBoard.boardCellsBackup = rivalBoard.boardCellsBackup;
                rivalBoard.boardCellsBackup = tmp;
                rivalBoard.boardLeft = rivalStartX;
                ownBoard.boardLeft = ownStartX;
                l1 = ownBoard.cursorX;
                ownBoard.cursorX = rivalBoard.cursorX;
                rivalBoard.cursorX = l1;
                l1 = ownBoard.cursorY;
                ownBoard.cursorY = rivalBoard.cursorY;
                rivalBoard.cursorY = l1;
                // A swap requested while another swap was running was deferred. It is replayed
                // here once, and its flag depends on whether this finished swap belonged to the
                // own side.
                if (powerUpPending) {
                    applyPowerUp((byte) 4, i1 == 0);
                    powerUpPending = false;
                }
                rivalBoard.boardDirty = true;
                ownBoard.boardDirty = true;
            }
            needsRedraw = true;
        }
        // The shield (effect 2) pulses at most every 500 ms for effectDuration milliseconds after
        // it starts.
        if (ownEffect == 2 && System.currentTimeMillis() < ownEffectStart + (long) effectDuration) {
            if (ownLastPulse + 500L < System.currentTimeMillis()) {
                ownLastPulse = System.currentTimeMillis();
                for (int j = 0; j < 8; j++) {
                    int k = hudLeftX + backgroundImage.getWidth();
                    Assets.drawBlock(k + (j * (hudRightX - endImage.getWidth() - k + 11)) / 8, baseY - gameMode * blockSize, (4 - Math.abs(j - 4)) * 40, Assets.paletteColor(6));
                }
            }
        }
        if (leftPowerupTimer == 2 && System.currentTimeMillis() < leftPowerupEnd + (long) effectDuration) {
            if (rivalLastPulse + 500L < System.currentTimeMillis()) {
                rivalLastPulse = System.currentTimeMillis();
                for (int l = 0; l < 8; l++) {
                    int i2 = hudSecondX + backgroundImage.getWidth();
                    Assets.drawBlock(i2 + (l * (hudSecondRightX - endImage.getWidth() - i2 + 11)) / 8, baseY - gameMode * blockSize, (4 - Math.abs(l - 4)) * 40, Assets.paletteColor(6));
                }
            }
        }
        // Effect 6 spawns up to randomBelow(10) blocks on the own board every 2000 ms. Its end is
        // governed only by the expiry check above.
        if (ownEffect == 6) {
            if (ownLastPulse + 2000L < System.currentTimeMillis()) {
                ownLastPulse = System.currentTimeMillis();
                ownBoard.spawnBlocks(randomBelow(10));
            }
        }
    }

    private void applyPowerUp(byte powerupId, boolean flag) {
        int i1 = 0;
        int k1 = 0;
        // The own side announces the power-up (bytes -21, 3, hostRank-1) and then sends the
        // details. A send failure is only logged; hostRank is still cleared and the details are
        // still sent.
        if (flag) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            try {
                out.writeByte(-21);
                out.writeByte(3);
                out.writeByte(hostRank - 1);
                sendBytes(buffer.toByteArray(), true);
            } catch (Throwable error) {
                Log.log(new StringBuffer().append("doPowerUp() ").append(error).toString());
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
                    game = ownBoard;
                }
                j2 = game.boardLeft + activeStage / 2;
                k1 = baseY;
                for (int k2 = 0; k2 < 10; k2++) {
                    Assets.drawColumn(j2, baseY - k2 * (activeStage / 10), 15 + 20 * k2, Assets.paletteColor(6));
                }
                int l2 = j2 - (Assets.font.stringWidth(powerUpNames[powerupId - 1]) - 2 * powerUpNames[powerupId - 1].length()) / 2;
                // The name keeps a 5 px margin on whichever screen edge it would cross.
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
                effectEnded = true;
                int k2 = (flag ? rivalBoard : ownBoard).boardLeft + activeStage / 2;
                int l2 = baseY - (3 * gameMode) / 4 * cellSize2;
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
                int i3 = (flag ? rivalBoard : ownBoard).boardLeft + activeStage / 2;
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

                if (flag) {
                    rivalBoard.collapseColumns();
                } else {
                    ownBoard.collapseColumns();
                }
                break;
            }

            case 4:
                // While a swap is already animating, the new one is only queued and nothing is
                // recorded. The return also skips the ownEffect or leftPowerupTimer update below,
                // so the running swap is not restarted.
                if (ownEffect == 4 || leftPowerupTimer == 4) {
                    powerUpPending = true;
                    return;
                } else {
                    int j3 = screenWidth / 2;
                    int j4 = baseY - (3 * gameMode) / 4 * cellSize2;
                    int j5 = j3 - (Assets.font.stringWidth(powerUpNames[powerupId - 1]) - 2 * powerUpNames[powerupId - 1].length()) / 2;
                    for (int i6 = 0; i6 < powerUpNames[powerupId - 1].length(); i6++) {
                        int j6 = Math.abs(i6 - powerUpNames[powerupId - 1].length() / 2);
                        char c3 = powerUpNames[powerupId - 1].charAt(i6);
                        Assets.drawGlyph(j5, j4, j6 * 40, c3);
                        j5 += Assets.font.charWidth(c3) - 2;
                    }
                    // The start positions are captured before ownEffect or leftPowerupTimer
                    // becomes 4. The slide in updateEffects interpolates from these values.
                    ownStartX = ownBoard.boardLeft;
                    rivalStartX = rivalBoard.boardLeft;

                    break;
                }
            case 5: {
                Game game1 = flag ? rivalBoard : ownBoard;
                // Pairs of horizontally adjacent cells are visited in a staggered pattern: columns
                // (1,2),(3,4) on even rows and (0,1),(2,3) on odd rows. The index is column +
                // row*6.
                for (int j2 = 0; j2 < gameMode + 4; j2++) {
                    for (int k2 = 0; k2 < 4; k2 += 2) {
                        if (j2 % 2 == 0 && k2 == 0) {
                            k2 = 1;
                        }
                        int i7 = k2 + j2 * 6;
                        // A pair is left untouched when either cell holds a value from 10 to 21.
                        if (game1.boardCells[i7] >= 10 && game1.boardCells[i7] <= 21
                                || game1.boardCells[i7 + 1] >= 10 && game1.boardCells[i7 + 1] <= 21) {
                            continue;
                        }
                        if (game1.canFall(i7) && game1.canFall(i7 + 1)) {
                            game1.cellOffsetX[i7] = 1;
                            game1.cellOffsetX[i7 + 1] = -1;
                            game1.needsGravity = true;
                            game1.boardCells[i7 + 1] = game1.boardCells[i7];
                        } else {
                            if (game1.canFall(i7) && game1.isFreeCell(i7 + 1)) {
                                game1.cellOffsetX[i7] = 1;
                                game1.needsGravity = true;
                            }
                            if (game1.canFall(i7 + 1) && game1.isFreeCell(i7)) {
                                game1.cellOffsetX[i7 + 1] = -1;
                                game1.needsGravity = true;
                            }
                        }
                        // The gravity request is dropped at once if the board is already idle.
                        if (game1.needsGravity && game1.isIdle()) {
                            game1.needsGravity = false;
                        }
                    }

                }

                int k3 = (flag ? rivalBoard : ownBoard).boardLeft + activeStage / 2;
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
                int k3 = baseY - gameMode * cellSize2;
                int k4 = activeStage / 2;
                int k5 = 0;
                // Unlike the other cases, this one draws on the opposite board from the one named
                // by flag.
                int l6 = (flag ? ownBoard : rivalBoard).boardLeft + activeStage / 2;
                for (int i7 = 0; i7 < 6; i7++) {
                    for (int l7 = 0; l7 < 10; l7++) {
                        // The spread widens row by row from activeStage/2 toward about 1.9 times
                        // that. For example, with activeStage 100 the first row is 50 wide and the
                        // last is 95.
                        int k7 = ((10 + l7) * k4) / 10;
                        Assets.drawBlock(l6 - k7 / 2 + i7 * k7 / 6, k3 + l7 * blockSize, l7 * 50, i7);
                    }

                }

                int l7 = baseY - (3 * gameMode) / 4 * cellSize2;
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
        // flag selects the own-side slot (ownEffect) or the left slot. The start time recorded
        // here is what the expiry checks in updateEffects measure against.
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

    private int cursorIndex;
    private static int drawIndex;

    final void tryStart() {
        // This opens the pause dialog only when no menu dialog is visible or open and no pause is
        // already showing, so repeated calls are ignored.
        if (!MenuDialog.visible && !MenuDialog.isOpen && !cancelVisible) {
            cancelVisible = true;
            needsRedraw = true;
            drawPending = true;
            clearFlag = true;
            cursorIndex = 0;
            Assets.resetCache();
            Mid.pauseAllSounds();
            dialogPending = true;
            return;
        }
    }

    private static boolean initialized;

    private void initiateStart2() {
        Log.log("initiateStart()");
        // Order matters here: the session is finished and flags are cleared before the game is
        // marked finished and a full redraw is requested.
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

    private static void resetGame() {
        if (cancelVisible) {
            cancelVisible = false;
            resumePending = false;
            needsRedraw = true;
            drawPending = true;
            clearFlag = true;
            Assets.resetCache();
            // Sound is resumed only if a sound was pending when play paused.
            if (Mid.pendingSound >= 0) {

                Mid.resumeSounds();
            }
        }
    }

    private void resetBoards() {
        // This board and ownBoard are both reset, along with their score arrays.
        reset();
        clearScoreArrays();
        ownBoard.reset();
        ownBoard.clearScoreArrays();
        drawPending = true;
        needsRedraw = true;
    }

    // Writes the int big-endian at the given offset.
    public static void writeInt(int i1, byte abyte0[], int i2) {
        // For example, 0x01020304 is written as 01 02 03 04. Four bytes from the offset must fit
        // in the array.
        abyte0[i2++] = (byte) (255 & i1 >> 24);
        abyte0[i2++] = (byte) (255 & i1 >> 16);
        abyte0[i2++] = (byte) (255 & i1 >> 8);
        abyte0[i2] = (byte) (255 & i1);
    }

    // Writes the low 16 bits big-endian; returns the number of bytes written.
    private static int writeShort(int i1, byte abyte0[], int i2) {
        abyte0[i2++] = (byte) (255 & i1 >> 8);
        abyte0[i2] = (byte) (255 & i1);
        // The fixed return of 2 lets callers advance their write offset.
        return 2;
    }


}
