import com.altatro.redstar.client.Lounge.LoungeScreen;
import com.altatro.redstar.client.core.multiplayer.NetworkManager;
import com.altatro.redstar.client.extra.Log;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Cursor movement, gravity, connected-group marking, round timing
// and status overlay code of a two-player puzzle game.
final class Game implements Runnable {
    static int pieceCount = 0;
    private NetworkManager connection;
    private int dropDelay = 10;
    int dropInterval = 750;
    int cursorSpacing;
    int gameMode;
    int linesCleared = 0;
    static int screenWidth; 
    static int screenHeight;
    static int level2;
    static int boardColumns;
    static final int boardCells2;
    static int activeStage;
    public static int baseY;
    static short cellSize2;
    private int blockSize;
    int boardLeft;
    static int difficulty;
    boolean opponentReady;
    static String gameTitle;
    public boolean gameOver;
    public static boolean gameOverShown;
    public static boolean paused;
    public boolean finished = false;
    boolean flagged = false;
    boolean pendingSound = false;
    static boolean needsRedraw;
    /**
     * 144 cells are 24 rows of 6, indexed x + 6*y. Gravity moves cells toward lower indexes, and
     * new rows enter at row 0.
     */
    private byte[] bufferA = new byte[144];
    private byte[] cellOffsetX = new byte[6 * (boardColumns + 4)];
    private byte[] cellOffsetY = new byte[6 * (boardColumns + 5)];
    private byte[] bufferD = new byte[144];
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
    private boolean fillActive = false;
    public boolean autoStart = false;
    private Vector attackList = null;
    private Vector garbageRows = null;
    private int lastLevel = 0;
    private boolean boardEmpty = false;
    static Game localGame;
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
    static long startTime;
    static long animationTime;
    static Image backgroundImage2;
    private int comboLength;
    public boolean exitRequested = false;
    public static boolean suspended;
    static boolean resendFlag;
    public static boolean isHost;
    public static int hostPort;
    static boolean errorLogged;
    public static long lastSendTime;
    int dialogState = 0;
    static int frameCount;
    static byte[] outBuffer;
    static byte gameState;
    private boolean active;
    static boolean bonusEnabled;
    static boolean inGame;
    static boolean boardFull;
    static Object lock;
    public boolean gameFinished = false;
    private static boolean confirmDialog;
    public boolean bonusAvailable = false;
    int maxColumn = 0;
    boolean needsGravity = false;
    boolean hasFalling = false;
    private long lastScore;
    private boolean closed;
    private static long animStart;
    boolean needUpdateOnly = false;
    public static int gravityPasses;
    private short lockedCell = -1;
    private long lastMoveTime = 0L;
    private boolean lockActive = false;
    private short lastLockCell = -1;
    boolean reconnect = false;
    int countdownSeconds = 0;
    static int attackPower;
    public static boolean drawPending;
    private short lastColumnHeight = 0;
    private int cursorLimit = 0;
    private int cursorIndex;
    public byte connectionStatus = 0;
    public byte gameResult = -1;
    private int moveIndex;
    public static boolean exitRequested2;
    boolean localPaused = false;
    long roundDeadline = 0L;
    boolean roundStarted2 = false;
    
    private void markSwappableCells() {
        // Swaps are allowed only in state 2, or in state 1 during phase 0 without bonus.
        // renderFrame uses a similar test to decide whether to draw the boards.
        if ((Game.gameState != 2) && (Game.gameState != 1 || Game.phase != 0 || bonusEnabled)) {
            return;
        }
        int n = cursorX + cursorY * 6;
        // Cells with codes 10 to 21 belong to blocks and cannot be swapped from either side.
        if ((boardCells[n] >= 10 && boardCells[n] <= 21) || (boardCells[n + 1] >= 10 && boardCells[n + 1] <= 21)) {
            return;
        }
        // Offset 1 moves cell n right, and -1 moves cell n + 1 left. When one side is free, only
        // the movable cell slides into it.
        if (isMovableCell(n) && isMovableCell(n + 1)) {
            cellOffsetX[n] = 1;
            cellOffsetX[n + 1] = -1;
            needsGravity = true;
        } else {
            if (isMovableCell(n) && isFreeCell(n + 1)) {
                cellOffsetX[n] = 1;
                needsGravity = true;
            }
            if (isMovableCell(n + 1) && isFreeCell(n)) {
                cellOffsetX[n+1] = -1;
                needsGravity = true;
            }
        }
        // No gravity pass is requested when isIdle reports the board at rest.
        if (needsGravity && isIdle()) {
            needsGravity = false;
        }
        if (active && !gameOver && !inGame) {
            sendBoardState();
        }
    }
    private void moveCursorLeft() {
        if (cursorX > 0) {
            markCellDirty();
            --cursorX;
            if (active) {
                needUpdateOnly = true;
                flushPendingDrop();
            }
        }
    }
    private void moveCursorRight() {
        // The cursor spans cells x and x + 1, so x stops at 4 on the 6-wide row.
        if (cursorX < 4) {
            markCellDirty();
            ++cursorX;
            if (active) {
                needUpdateOnly = true;
                flushPendingDrop();
            }
        }
    }
    private void moveCursorDown() {
        if (cursorY < maxColumn) {
            markCellDirty();
            ++cursorY;
            if (active) {
                needUpdateOnly = true;
                flushPendingDrop();
            }
        } 
    }
    private void cyclePrevCursor() {
        // Wraps from 0 to cursorLimit - 1.
        this.cursorIndex = ((this.cursorIndex == 0) ? (this.cursorLimit - 1) : (this.cursorIndex - 1));
        MenuDialog.resetTimer();
    }
    private void moveCursorUp() {
        // This method never takes the cursor below row 1; a further press runs checkBoardCleared
        // instead.
        if (cursorY > 1) {
            markCellDirty();
            --cursorY;
            if (active) {
                needUpdateOnly = true;
                flushPendingDrop();
            }
        } else {
            checkBoardCleared();
        }
    }
    private void cycleNextCursor() {
        this.cursorIndex = ((this.cursorIndex == this.cursorLimit - 1) ? 0 : (this.cursorIndex + 1));
        MenuDialog.resetTimer();
    }
    /**
     * Marks both cells under the cursor for repaint before it moves, so its old position is
     * redrawn.
     */
    private void markCellDirty() {
        int n = cursorX + cursorY * 6;
        bufferA[n] = 1;
        bufferA[n + 1] = 1;

    }
    /**
     * In state 2, a cursor move is sent at most once per 500 ms. A call inside that window returns
     * with needUpdateOnly still set, so a later call sends it.
     */
    private void flushPendingDrop() {
        if (gameState == 2) {
            if (System.currentTimeMillis() - lastSendTime > 500L) {
                sendCursorMove();
            } else {
                return;
            }
        }
        needUpdateOnly = false;
    }

    /**
     * The opcode 56 and 60 messages are only left in outBuffer, while the grow and confirm
     * messages go straight to sendBytes.
     */
    private static void sendUpdateRequest() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(56);
            outBuffer = byteArrayOutputStream.toByteArray();
        }
        catch (Exception ex) {
            Log.error("netSendUpdateRequest() " + ex);
            ex.printStackTrace();
        }
    }
    
    private static void sendGrowRequest() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(53);
            sendBytes(byteArrayOutputStream.toByteArray(), true);
        }
        catch (Exception ex) {
            Log.error("netSendGrow() " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * The message is opcode 60 followed by the 8-byte score, 9 bytes in all.
     */
    private void sendLost() {
        try {
            gameFinished = false;
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(60);
            dataOutputStream.writeLong(lastScore);
            outBuffer = byteArrayOutputStream.toByteArray();
        }
        catch (Exception ex) {
            Log.error("netSendLost() " + ex);
            ex.printStackTrace();
        }
    }
    
    /**
     * Acts only when the byte after the score matches lastCellY. A higher local score sets
     * confirmed, and an equal one is decided by joinCode < lastCellY. A lower score leaves
     * confirmed unchanged.
     */
    private void readSyncResult(final DataInputStream dataInputStream) throws IOException {
        errorLogged = false;
        gameFinished = false;
        final long long1 = dataInputStream.readLong();
        if (lastCellY == dataInputStream.readByte()) {
            if (!confirmed) {
                if (lastScore == long1) {
                    confirmed = (joinCode < lastCellY);
                }
                else if (lastScore > long1) {
                    confirmed = true;
                }
            }
            Mid.vibrate(1000);
            sendConfirmResult();
            exitRequested2 = true;
            if (gameState == 2) {
                Game.localGame.localPaused = true;
                Game.localGame.countdown = 0;
                Game.localGame.deadline = Game.attackPower;
                Assets.spawnEffect(Game.localGame.boardLeft, Game.baseY - Game.boardColumns * Game.cellSize2, Game.activeStage, Game.boardColumns * Game.cellSize2, 5L, 20); 
            }
        }
    }

    private static void sendConfirmResult() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(67);
            dataOutputStream.writeByte(confirmed ? 1 : 0);
            sendBytes(byteArrayOutputStream.toByteArray(), true);
        }
        catch (IOException ex) {
            Log.error("sendConfirmResult");
            ex.printStackTrace();
        }
    } 
    /**
     * Any value other than 1 sets confirmed. Threads waiting on Game.lock are then woken, which
     * needs lock to be set.
     */
    private static void receiveConfirmResult(final DataInputStream dataInputStream) throws IOException {
        if (1 != dataInputStream.readByte()) {
            confirmed = true;
        }
        exitRequested2 = true;
        synchronized (Game.lock) {
            Game.lock.notify();
        }
    }
    private static void endRound() throws IOException {
        localGame.checkBoardCleared();
    }

    /**
     * boardFull is set even when lastLevel is non-zero and the scan is skipped.
     */
    private void checkBoardCleared() {
        boardFull = true;
        if(lastLevel != 0){ return; }
        boolean f = false;
        for (int i = boardCells2; i < boardCells2 + 6; ++i) {
            if (boardCells[i] != 0) {
                f=true;
                break;
            }
        }
        // An empty row at boardCells2 sets boardEmpty, which the next advanceRows consumes. The
        // grow request goes out only for an active board outside inGame.
        if (!f) {
            boardEmpty = true;
            if (!active) {
                return;
            }
            if (inGame) {
                return;
            }
            sendGrowRequest();
        }
    }

    /**
     * For the row at boardCells2, flags each occupied column in cellsSmall. Each flag then spreads
     * sideways along adjacent block cells found lower in that column. Returns whether that row
     * holds any cell.
     */
    private boolean markConnectedGroups() {
        boolean b = false;
        for(int y=boardCells2; y<boardCells2+6; y++){
            if(boardCells[y] != 0){
                // lastColumnHeight resets when a column's flag goes from clear to set.
                if(cellsSmall[y%6]==0){
                    lastColumnHeight = 0;
                }
                cellsSmall[y%6] = 1;
                b = true;
            } else {
                // This is the same slot as y % 6 only when boardCells2 is a multiple of 6.
                cellsSmall[y - boardCells2] = 0;
            }
        }
        if(b){
            for(int y=boardCells2; y<boardCells2+6; y++){
                int x=y;
                while(true){
                    if(boardCells[x] == 0){
                        break;
                    }
                    if( boardCells[x]>=10 && boardCells[x]<=21){
                        if(x%6 != 5){
                            for(int r=x+1; boardCells[r]>=10 && boardCells[r]<=21; r++){
                                if(cellsSmall[r%6] != 0){
                                    break;
                                }
                                cellsSmall[r%6] = 1;
                                if(r%6 == 5){
                                    break;
                                }
                            }
                        }
                        if(x%6 != 0){
                            for(int l=x-1; boardCells[l]>=10 && boardCells[l]<=21; l--){
                                if(cellsSmall[l%6] != 0){
                                    break;
                                }
                                cellsSmall[l%6] = 1;
                                if(l%6 == 0){
                                    break;
                                }
                            }
                        }
                    }
                    // Walks down one row at a time and stops at index 0 or below.
                    x-=6;
                    if(x<=0){
                        break;
                    }
                }
            }
        }
        return b;
    }

    /**
     * Rows rise only while the top row, indexes 138 to 143, is empty; otherwise nothing scrolls.
     */
    private void advanceRows() {
        int n;
        for (n = 138; n < 144; ++n) {
            if (boardCells[n] != 0) {
                return;
            }
        }
        if (boardEmpty) {
            tick();
        }
        advanceTick();
        // A new row is pushed in only after fallCounter exceeds one cell height. Every array is
        // shifted up one row, so index x + 6*y keeps matching the same piece.
        if (fallCounter > cellSize2) {
            closed = true;
            // The cursor moves with the contents so it stays on the same cells.
            if (cursorY < boardColumns) ++cursorY;
            int y;
            for(int x=0; x<6; x++){
                for(y=23; y>=1; y--){
                    int n1 = x+6*y;
                    boardCells[n1]=boardCells[n1-6];
                    bufferD[n1]=bufferD[n1-6];
                    if(bufferD[n1] != 0){
                        hasFalling = true;
                    }
                    bufferE[n1]=bufferE[n1-6];
                    // The offset arrays cover fewer rows than the 144-cell board. cellOffsetX is
                    // the shorter one, so its check can sit inside this one.
                    if (n1 < cellOffsetY.length) {
                        cellOffsetY[n1] = cellOffsetY[n1 - 6];
                        if (n1 < cellOffsetX.length) {
                            cellOffsetX[n1] = cellOffsetX[n1 - 6];
                        }
                    }
                }
            }
            for (n = 0; n < 6; ++n) {
                cellOffsetX[n] = 0;
                cellOffsetY[n] = 0;
                bufferE[n] = 0;
                bufferD[n] = 0;
                // The previous bottom row is now row 1 and must be repainted.
                bufferA[n + 6] = 1;
                boardCells[n] = pickCellValue(n, true);
            }
            // Attacks and garbage rows are shifted with the board so they stay on the same cells.
            for(y=0; y<attackList.size(); y++){
                this.getAttack(y).advanceRow();
            }
            for(y=0; y<garbageRows.size(); y++){
                this.getGarbage(y).advance();
            }
            fallCounter = 0;
            closed = false;
            boardEmpty = false;
            fillActive = true;
        }
    }

    // Picks a random piece that differs from its vertical neighbour and its left neighbour.
    private byte pickCellValue(int spareCellY, boolean checkBelow) {
        byte b;
        // Loops until a value passes both checks, so it ends only if randomPieceType can return a
        // type that matches neither neighbour.
        do {
            b = randomPieceType(!checkBelow);
        } while ((checkBelow ? b == boardCells[spareCellY + 6] : spareCellY >= 6 && b == boardCells[spareCellY - 6])
                || spareCellY != 0 && b == boardCells[spareCellY - 1]);
        return b;
    }


    private boolean applyGravity() {
        int i = 0;
        try {
            ++gravityPasses;
            boolean b = false;
            for (int y = 0; y < 23; y++) {
                for (int x = 0; x < 6; x++) {
                    i = x + 6 * y;
                    if (0 != boardCells[i + 6] && 0 == boardCells[i]) {
                        // The bounds check is needed because cellOffsetY covers fewer rows than
                        // the board. Blocks starting with code 16 skip these offset checks unless
                        // localPaused is set.
                        if (i + 6 < cellOffsetY.length && (boardCells[i + 6] != 16 || localPaused)) {
                            if (cellOffsetY[i + 6] != 0) {
                                b = true;
                                dropCell(i + 6);
                                continue;
                            }
                            // Leaves the empty cell alone while a neighbour slides into it
                            // sideways. A negative x offset on the right neighbour, or a positive
                            // one on the left, means that neighbour is moving here.
                            if ((x < 5 && cellOffsetX[i + 1] < 0) || (x > 0 && cellOffsetX[i - 1] > 0)) {
                                continue;
                            }
                        }
                        if (boardCells[i + 6] >= 10 && boardCells[i + 6] <= 21) {
                            if (boardCells[i + 6] == 19) {
                                int start = i + 6;
                                boolean free = true;
                                i++;
                                for (; boardCells[i + 6] != 21; i++) {
                                    // The block falls only if every cell under it is empty and no
                                    // neighbour is sliding into one of them.
                                    if ((boardCells[i] != 0) || ((i % 6 != 0) && (i < cellOffsetX.length) && (cellOffsetX[i - 1] > 0))) {
                                        free = false;
                                    }
                                }
                                int end = i + 6;
                                if ((boardCells[i] != 0) || (i % 6 != 5 && i + 1 < cellOffsetX.length && cellOffsetX[i + 1] < 0)) {
                                    free = false;
                                }
                                // continue scanning after the block's right edge
                                x = end % 6;
                                if (free) {
                                    b = true;
                                    if (y + 1 < boardColumns + 2) {
                                        for (i = start; i <= end; i++) {
                                            dropCell(i);
                                        }
                                    }
                                    else {
                                        // Above the animated rows, a one-row block drops a full
                                        // row in a single pass.
                                        for (i = start; i <= end; i++) {
                                            boardCells[i - 6] = boardCells[i];
                                            boardCells[i] = 0;
                                        }
                                    }
                                }
                            }
                            else if (boardCells[i + 6] == 16 || boardCells[i + 6] == 13 || boardCells[i + 6] == 10) {
                                int start = i + 6;
                                boolean free = true;
                                i++;
                                for (; boardCells[i + 6] != 18 && boardCells[i + 6] != 15 && boardCells[i + 6] != 12; i++) {
                                    if ((boardCells[i] != 0) || ((i % 6 != 0) && (i < cellOffsetX.length) && (cellOffsetX[i - 1] > 0))) {
                                        free = false;
                                    }
                                }
                                if ((boardCells[i] != 0) || (i % 6 != 5 && i + 1 < cellOffsetX.length && cellOffsetX[i + 1] < 0)) {
                                    free = false;
                                }
                                int end = i + 6;
                                x = end % 6;
                                if (free) {
                                    b = true;
                                    lockedCell = (short) start;
                                    boolean overflow = false;
                                    i = start + 6;
                                    int height = 2;
                                    // measure how many rows the block spans
                                    while (boardCells[i] >= 10 && boardCells[i] <= 21 && boardCells[i] != 10) {
                                        i += 6;
                                        height++;
                                        if (i > 144) {
                                            overflow = true;
                                            break;
                                        }
                                    }
                                    // comboLength keeps the count before that correction; dropCell
                                    // vibrates only when it is at least 2.
                                    comboLength = height;
                                    if (boardCells[i] < 10 || boardCells[i] > 21 || overflow) {
                                        height--;
                                    }
                                    int row = 0;
                                    // Rows below boardColumns + 2 slide by per-frame offsets. Rows
                                    // at or above that limit move a whole row at once with no
                                    // animation.
                                    if (y + height < boardColumns + 2) {
                                        for (; row < height; row++) {
                                            for (i = start; i <= end; i++) {
                                                dropCell(i);
                                            }
                                            start += 6;
                                            end += 6;
                                        }
                                    }
                                    else {
                                        // Here the block straddles the limit. Its lower rows are
                                        // animated, and the rows above are shifted down instantly
                                        // only once a lower row has completed a step, so the block
                                        // stays joined.
                                        if (y + 1 < boardColumns + 2) {
                                            boolean moved = false;
                                            for (; row < boardColumns + 1 - y; row++) {
                                                for (i = start; i <= end; i++) {
                                                    if (dropCell(i)) {
                                                        moved = true;
                                                    }
                                                }
                                                start += 6;
                                                end += 6;
                                            }
                                            if (moved) {
                                                for (; row < height; row++) {
                                                    for (i = start; i <= end; i++) {
                                                        boardCells[i - 6] = boardCells[i];
                                                        boardCells[i] = 0;
                                                        bufferD[i - 6] = bufferD[i];
                                                        bufferD[i] = 0;
                                                    }
                                                    start += 6;
                                                    end += 6;
                                                }
                                            }
                                            // Skips the rest of this cell's handling; x already
                                            // points at the block's right edge.
                                            continue;
                                        }
                                        for (; row < height; row++) {
                                            for (i = start; i <= end; i++) {
                                                boardCells[i - 6] = boardCells[i];
                                                boardCells[i] = 0;
                                            }
                                            start += 6;
                                            end += 6;
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            b = true;
                            byte[] clearArray;
                            if (y < boardColumns + 1) {
                                dropCell(i + 6);
                                if (cellOffsetY[i + 6] < blockSize) {
                                    continue;
                                }
                                boardCells[i] = boardCells[i + 6];
                                boardCells[i + 6] = 0;
                                cellOffsetY[i + 6] = 0;
                                if (bufferD[i + 6] < 1) {
                                    continue;
                                }
                                bufferD[i] = bufferD[i + 6];
                                clearArray = bufferD;
                            }
                            else {
                                boardCells[i] = boardCells[i + 6];
                                clearArray = boardCells;
                            }
                            // Clears the source slot of whichever array was copied last: bufferD
                            // when animated, boardCells when moved instantly.
                            clearArray[i + 6] = 0;
                        }
                    }
                }
            }
            return b;
        }
        catch (Throwable t) {
            Log.error("Game3.boardGravity() boardGRav, i: " + i + ", t: " + t);
            t.printStackTrace();
            return true;
        }
    }

    /**
     * Each call advances the cell's fall by dropDelay. Once the offset reaches cellSize2, the cell
     * moves one row down, to index n - 6. With dropDelay at 10 and a cell size of 20, that takes
     * two calls. Returns true only on a completed row step, which the straddling-block path relies
     * on.
     */
    private boolean dropCell(final int n) {
        cellOffsetY[n] += dropDelay;
        bufferA[n] = 1;
        if (cellOffsetY[n] >= cellSize2) {
            boardCells[n - 6] = boardCells[n];
            boardCells[n] = 0;
            if (bufferD[n] >= 1) {
                bufferD[n - 6] = bufferD[n];
                bufferD[n] = 0;
            }
            cellOffsetY[n] = 0;
            bufferA[n - 6] = 1;
            if (n == lockedCell) {
                if (lastLockCell != lockedCell) {
                    boolean freeRow = true;
                    // Checks the six cells starting one row below the new position; any occupied
                    // one means the tracked block has landed.
                    for (int i = n - 6 - 6; i < n - 6; ++i) {
                        if (i >= 0 && boardCells[i] != 0) {
                            freeRow = false;
                            break;
                        }
                    }
                    if (!freeRow) {
                        if (LoungeScreen.soundEnabled) {
                            reconnect = true;
                        }
                        // lastLockCell now trails lockedCell by one row. Later steps of the same
                        // block therefore take the else branch and only follow it down, instead of
                        // landing again.
                        lastLockCell = (short)(lockedCell - 6);
                        lastMoveTime = System.currentTimeMillis();
                        lockActive = true;
                        Game.needsRedraw = true;
                        if (comboLength >= 2) {
                            if (active && pendingSound) {
                                Mid.vibrate(1000);
                            }
                        }
                        pendingSound = false;
                    }
                    return true;
                }
                else {
                    lastLockCell -= 6;
                }
            }
            else if (isBlockCell(n)) {
                boolean freeRow = true;
                for (int i = n - 6 - 6; i < n - 6; ++i) {
                    if (boardCells[i] != 0) {
                        freeRow = false;
                        break;
                    }
                }
                if (!freeRow) {
                    reconnect = true;
                }
                return true;
            }
            return true;
        }

        return false;
    }

    private boolean isBlockCell(int n) {
        if (boardCells[n] >= 10 && boardCells[n] <= 21) {
            return true;
        }
        return false;
    }


    private void updatePanel() {
        if (finished) {
            drawPanel();
        }
    }
    
    private void renderFrame() {
        if (Game.needsRedraw) {
            Game.needsRedraw = true;
        }
        if (Game.needsRedraw) {
            drawBackground();
        }
        // 16777215 is 0xFFFFFF, white.
        Game.graphics.setColor(16777215);
        if ((Game.gameState == 2) || (Game.gameState == 1 && Game.phase == 0 && !bonusEnabled && !isHost)) {
            drawBoardCells();
            localGame.drawBoardCells();
        }
        // needsRedraw stays set while either board is showing a landing.
        if (!lockActive && !localGame.lockActive) {
            Game.needsRedraw = false;
        }
        if (Game.drawPending) {
            renderFrame2();
            Game.drawPending = false;
        }
    }

    private static void drawBackground() {
        // -16777216 is 0xFF000000, opaque black.
        Game.graphics.setColor(-16777216);
        Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        Game.graphics.fillRect(0, 0, Game.screenWidth, Game.baseY);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        Game.graphics.drawImage(Game.backgroundImage2, 0, 0, 20);
        Game.needsRedraw = true;
    }

    private void updateRoundTimer() {
        if (inGame) {
            return;
        }
        System.currentTimeMillis();
        if (roundStarted2) {
            if (!confirmDialog) {
                // The START prompt is shown while animationTime is set or before the last 30 s of
                // the 60 s after roundDeadline. Within those last 30 s a countdown replaces it.
                // For example, 45000 ms after roundDeadline it reads 15 seconds.
                if (Game.animationTime != 0L || (roundDeadline + 60000L - 30000L) >= System.currentTimeMillis()) {
                    if (!bonusEnabled && Game.phase == 0 && Game.gameState == 1) {
                        return;
                    }
                    if (!gameFinished && !bonusAvailable && !MenuDialog.visible) {
                        drawMessageBox("Press 'START' to proceed to the next round");
                    }
                } else {
                    int remaining = (int) (roundDeadline + 60000L - System.currentTimeMillis()) / 1000;
                    drawCenteredHeader(remaining + " seconds until next round", 0);
                    // Redraws only when the displayed second changes.
                    if (countdownSeconds != remaining) {
                        Game.needsRedraw = true;
                        Game.needsRedraw = true;
                        countdownSeconds = remaining;
                    }
                }
            } 
        }
        else {
            drawResult();
            moveIndex++;
        }
    }
    private void paintStatusOverlay() {
        Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        moveIndex++;
        if (dialogState == 1 || frameCount == 1) {
            final int drawTitle = drawTitle();
            Assets.drawCenteredText(Game.graphics, "GAME OVER", drawTitle);
            // Text starts 60 px plus the title font height below the title.
            final int n = drawTitle + (Assets.titleFont.getHeight() + 10) + 50;
            Mid.smallFont.drawText(Game.graphics, "ARRANGING REMATCH", Game.screenWidth >> 1, n);
            Mid.smallFont.drawText(Game.graphics, "PREPARE FOR MAYHEM", Game.screenWidth >> 1, n + (Mid.smallFont.lineHeight + 10));
        }
        else {
            if (!suspended) {
                if (connectionStatus == 0) {
                    if (animStart == 0L) { System.currentTimeMillis(); }
                    drawGameOver();
                }
                else if (connectionStatus == 1) {
                    final int drawTitle2 = drawTitle();
                    Assets.drawCenteredText(Game.graphics, "GAME OVER", drawTitle2);
                    int n2 = drawTitle2 + (Assets.titleFont.getHeight() + 10) + 50;
                    if (gameResult == -1) {
                        Mid.smallFont.drawText(Game.graphics, "WAITING FOR " + opponentName, Game.screenWidth >> 1, n2);
                        n2 += Mid.smallFont.lineHeight;
                        Mid.smallFont.drawText(Game.graphics, "TO ACCEPT OR DECLINE", Game.screenWidth >> 1, n2);
                        n2 += Mid.smallFont.lineHeight;
                        Mid.smallFont.drawText(Game.graphics, "YOUR REMATCH REQUEST", Game.screenWidth >> 1, n2);
                        n2 += Mid.smallFont.lineHeight * 2;
                        Mid.smallFont.drawText(Game.graphics, "PRESS ANY KEY TO CANCEL", Game.screenWidth >> 1, n2);
                    }
                }
            }
            if (dialogState == 6 || dialogState == 3) {
                // Checking visible keeps the dialog from being reopened every frame.
                if (!MenuDialog.visible) {
                    MenuDialog.show(connection.errorTitle, connection.errorText, 1);
                }
            }
            else if (dialogState == 7){
                if (!MenuDialog.visible) {
                    MenuDialog.show(connection.errorTitle, connection.errorText, 4);
                }
            }
        }
    }
}
