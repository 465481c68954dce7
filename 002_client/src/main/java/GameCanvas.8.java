/*
 * Draws one player's side of a falling-block game: the board, the status bar, the countdown text
 * and the in-game menu. Drawing goes through the static graphics context, with renderFrame
 * building the header strip in an off-screen buffer first. Static boolean flags such as
 * canMoveRight, dirtyBottom, leftSlideDone, messageReady and needsOverlayRedraw pass redraw
 * requests between paintBoard, endGame and renderFrame. Each flag is cleared by the code that
 * repaints its area. Board cells are kept in parallel 144-entry byte arrays. paintBoard redraws
 * only cells whose value or state changed since the last frame, unless gameOver2 forces a full
 * redraw.
 */
import com.altatro.redstar.client.Lounge.GameState;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏画布类
 * 负责棋盘、状态栏与菜单的绘制
 */
final class GameCanvas implements Runnable {
    boolean started = false;
    int boardTop;
    int boardLeft;
    int colCount;
    int cursorY;
    static int screenWidth;                // 屏幕宽度
    static int screenHeight;               // 屏幕高度
    static int boardRows;                  // 游戏板行数
    static final int bottomOffset;
    static int areaWidth;
    public static int baseY;               // 基准 Y 坐标
    static short cellWidth;
    static short cellSize;                 // 单元格大小
    private int cellUnit;                  // 单元格单位
    /**
     * Indices read by renderFrame: 0 is the x of the left name, 1 is the y of both names, 2 is the
     * x of the right name and of the right status erase box, 3 is the x of the left status text
     * and 4 is the x of the right status text.
     */
    static int[] gridPositions;            // 状态栏文本位置
    int boardX;                            // 游戏板 X 坐标
    int boardY;                            // 游戏板 Y 坐标
    static boolean gameOver2;

    // 游戏数据数组
    private byte[] cellDirty = new byte[144];        // 单元格脏标记
    private byte[] prevCells = new byte[144];        // 前一状态的单元格

    /**
     * All 144-entry arrays are indexed as col + row * 6, matching paintBoard's 24 rows of 6
     * columns, so entry 13 is column 1 of row 2.
     */
    private byte[] animating2 = new byte[144];
    private byte[] shaking = new byte[144];
    private byte[] cellDirs = new byte[144];
    private byte[] cellBelow = new byte[144];
    private byte[] cellState = new byte[144];        // 单元格状态
    private byte[] board = new byte[144];            // 游戏板数据
    /**
     * One entry per board column. The column-top animation in paintBoard skips any column whose
     * entry is 0.
     */
    private byte[] columnHeights = new byte[6];
    static String[] labels;
    static String backText;
    static String msgError;
    static String msgWin;
    static String msgJoin;
    static String msgReady;
    static String msgPlay;
    private static Graphics graphics;              // 图形上下文
    private int cursorCol = 3;             // 光标列位置
    /**
     * boardRows is static, so this reads the class field and starts the cursor halfway up the
     * board, row 6 for a 12-row board.
     */
    private int cursorRow = ((GameCanvas)null).boardRows >> 1;             // 光标行位置
    private int bottomPad = 0;
    public int frameSkip = 0;
    private int timeLimit = 90;
    private Vector effectQueue2 = null;
    private Vector cubeQueue = null;
    private int activeEffect = 0;

    // 静态实例和资源
    static GameCanvas instance;
    static GameCanvas playerTwo;
    static String lastMessage;
    String playerName = "";
    static int elapsedSeconds;
    static Image blockImages;             // 方块图像集合
    static Image dividerImage;
    static Image frameBottomImage;
    static Image imgButton4;
    static Image cursorImage2;            // 光标图像

    private int bonusCount;
    public static boolean demoMode;
    private boolean autoMode;
    static boolean hasNext;
    boolean menuDirty = false;      // 是否需要重新设置菜单框大小
    static boolean canAcceptInput;
    static boolean rowCleared;

    // 状态文本相关变量
    byte leftLevelIndex = 0;
    byte pendingB = 0;
    static String[] messages;

    static int lastMessage2;
    static int lastMessageKind;
    static long lastMessageTime;
    static long leftSlideStart;

    // 倒计时时长配置
    int[] slideTimes = {0, turnTimeout, animDuration, 0, idleTimeout, 0, pollInterval};

    static boolean isPortrait;
    static boolean ending;
    static boolean extraTurn;
    static boolean askingQuit;
    int activeColor = 0;          // 当前激活的颜色
    int colorIndex = 0;            // 颜色索引

    private static final int[] colors;         // 背景颜色表
    private long lastMoveTime = 0L;               // 上次移动时间
    private boolean moved = false;             // 是否移动了
    static int clockTicks;                 // 时钟计数
    static int boardHeightPx;
    static int headerOffset;
    int leftTitleWidth = 0;                  // 左侧状态文本宽度
    int rightTitleWidth = 0;                  // 右侧状态文本宽度
    Image backBuffer;            // 后备缓冲图像
    static int dropCount;
    public int cellsCounter = 0;          // 方块计数器
    private static int lastScore;
    public static boolean canMoveLeft;
    public static boolean canMoveRight;
    public static boolean needsOverlayRedraw;
    public static boolean leftSlideDone;
    public static boolean messageReady;
    public static boolean dirtyBottom;
    private short combo = 0;
    public static int idleCounter;
    public static int activeCounter;
    private static boolean pauseFlag;
    private int menuCount = 0;                 // 菜单项数量
    private int menuIndex;                 // 当前菜单项索引

    int boardBottom;
    static int controlsY;
    static boolean blocked;

    /**
     * Builds the header strip in backBuffer and copies it to the screen at baseY. Only the
     * sections whose flags are set are repainted: the full background and names, the status bar,
     * the left and right status text, and the clock. The buffer is screenWidth by boardHeightPx
     * and is created only on first use.
     */
    private void renderFrame() {
        if (backBuffer == null) {
            backBuffer = Image.createImage(screenWidth, boardHeightPx);
        }

        Graphics gg = backBuffer.getGraphics();
        // The buffer's graphics is shifted up by baseY, so everything below can be drawn in screen
        // coordinates starting at baseY.
        gg.translate(0, -baseY);

        // 如果需要重绘背景
        if (canMoveRight) {
            gg.setClip(0, 0, screenWidth, screenHeight);
            int colorTemp = gg.getColor();

            // The left half uses activeColor only while activeEffect is above 1. The right half
            // always uses the shared instance's colour, so the two halves can differ.
            gg.setColor(activeEffect > 1 ? activeColor : colors[colorIndex]);
            gg.fillRect(0, baseY, screenWidth >> 1, boardHeightPx);
            gg.setColor(colors[instance.colorIndex]);
            gg.fillRect(screenWidth >> 1, baseY, screenWidth >> 1, boardHeightPx);
            gg.setColor(colorTemp);
            gg.drawImage(frameBottomImage, 0, baseY, 20);
            // 绘制游戏界面文本，过长时截断并加省略号
            String lbmsg = lastMessage;
            // Characters are dropped one at a time until the text fits in 80 pixels, then "..." is
            // added, so a cut name can end up wider than 80 by the ellipsis. An empty or short
            // name is drawn as is.
            if (Mid.font.stringWidth(lbmsg) > (80)) {
                while (Mid.font.stringWidth(lbmsg) > (80)) {
                    lbmsg = lbmsg.substring(0, lbmsg.length() - 1);
                }
                lbmsg += "...";
            }

            // 绘制左侧文本
            Mid.font.drawString(gg, lbmsg, gridPositions[0], gridPositions[1], 4);

            String rbmsg = this.playerName;
            if (Mid.font.stringWidth(rbmsg) > (80)) {
                while (Mid.font.stringWidth(rbmsg) > (80)) {
                    rbmsg = rbmsg.substring(0, rbmsg.length() - 1);
                }
                rbmsg += "...";
            }
            // 绘制右侧文本
            Mid.font.drawString(gg, rbmsg, gridPositions[2], gridPositions[1], 4);

            // 设置绘制标志
            leftSlideDone = true;
            // A full background repaint wipes every section, so all section flags are raised and
            // each section is redrawn further down in this same call.
            messageReady = true;
            dirtyBottom = true;
            needsOverlayRedraw = true;
        }

        // 如果需要重绘状态栏
        if (dirtyBottom) {
            // The status bar is not drawn while a dialog is up, but the flag is still cleared, so
            // it waits until the next full repaint.
            if (!Dialog.showing) {
                drawStatusBar(gg);
            }
            dirtyBottom = false;
        }

        // 获取当前字体并保存
        BitmapFont fonttmp = null;
        // In landscape the alternate font is swapped into Mid.font for the two status texts and
        // restored below. Code that reads Mid.font in between sees the alternate font.
        if (!isPortrait) {
            fonttmp = Mid.font;
            Mid.font = Mid.altFont;
        }

        // 左侧状态文本
        if (leftSlideDone) {
            String msg = "";
            boolean flash = false;
            // Kind 0 shows a fixed message chosen by leftLevelIndex, which is 1-based, and 0 shows
            // nothing. Kinds 1, 2 and 4 show messages[kind - 1] followed by the seconds left.
            if (lastMessageKind == 0) {
                if (leftLevelIndex != 0) {
                    msg = messages[leftLevelIndex - 1];
                }
            } else {
                if (lastMessageKind == 1 || lastMessageKind == 2 || lastMessageKind == 4) {
                    // The remaining time is cast to int before the divide by 1000. With a start of
                    // 10000, a duration of 30000 and a current time of 25500, the text shows 14.
                    int countTime = (int) (leftSlideStart + slideTimes[lastMessageKind] - System.currentTimeMillis()) / 1000;
                    msg = messages[lastMessageKind - 1] + ":" + countTime;
                    // clockTicks % 10 above 4 is true on 5 of every 10 ticks, so the countdown
                    // alternates between the flash font and the normal font.
                    if (clockTicks % 10 > 4)
                        flash = true;
                }
            }
            // Without a full repaint the old text is cleared by filling a box as wide as the
            // larger of the new text and the last drawn width, so a longer old string leaves no
            // leftovers.
            if (!canMoveRight) {
                gg.setClip(0, 0, screenWidth, screenHeight);
                int c = gg.getColor();
                gg.setColor(activeEffect > 1 ? activeColor : colors[colorIndex]);
                int tw = Mid.font.stringWidth(msg);
                gg.fillRect(gridPositions[0], headerOffset, tw > leftTitleWidth ? tw : leftTitleWidth, Mid.font.lineHeight);
                gg.setColor(c);
            }
            // The width returned by drawString is kept so the next update knows how much to clear.
            leftTitleWidth = flash ? Mid.flashFont.drawString(gg, msg, gridPositions[3], headerOffset, 4) : Mid.font.drawString(gg, msg, gridPositions[3], headerOffset, 4);
            leftSlideDone = false;
        }

        // 右侧状态文本
        if (messageReady) {
            String msg = "";
            boolean flash = false;
            // Same choice as for the left text, using pendingB, lastMessage2 and lastMessageTime
            // for the right side.
            if (lastMessage2 == 0) {
                if (pendingB != 0) {
                    msg = messages[pendingB - 1];
                }
            } else {
                if (lastMessage2 == 1 || lastMessage2 == 2 || lastMessage2 == 4) {
                    int countTime = (int) (lastMessageTime + slideTimes[lastMessage2] - System.currentTimeMillis()) / 1000;
                    msg = messages[lastMessage2 - 1] + ":" + countTime;
                    if (clockTicks % 10 > 4)
                        flash = true;
                }
            }

            if (!canMoveRight) {
                gg.setClip(0, 0, screenWidth, screenHeight);
                int colorTmp = gg.getColor();
                gg.setColor(colors[instance.colorIndex]);
                int fontWidth = Mid.font.stringWidth(msg);
                gg.fillRect(gridPositions[2], headerOffset, fontWidth > rightTitleWidth ? fontWidth : rightTitleWidth, Mid.font.lineHeight);
                gg.setColor(colorTmp);

            }
            rightTitleWidth = flash ? Mid.flashFont.drawString(gg, msg, gridPositions[4], headerOffset, 4) : Mid.font.drawString(gg, msg, gridPositions[4], headerOffset, 4);
            messageReady = true;
        }

        // 恢复原字体
        if (!isPortrait) {
            Mid.font = fonttmp;
        }

        // 如果需要重绘覆盖层
        if (needsOverlayRedraw) {
            // Outside a full repaint, only the 35-pixel strip centred at controlsY is restored
            // from the frame image before the clock is redrawn, so old clock digits are covered.
            if (!canMoveRight) {
                int oldX = gg.getClipX();
                int oldY = gg.getClipY();
                int oldWidth = gg.getClipWidth();
                int oldHeight = gg.getClipHeight();

                // 用背景覆盖中间区域
                gg.setClip((screenWidth >> 1) - 17, controlsY, 35, Mid.font.lineHeight);
                gg.drawImage(frameBottomImage, 0, baseY, 20);
                gg.setClip(oldX, oldY, oldWidth, oldHeight);
            }

            // 绘制时间
            drawClock(gg);

            // 标记为已完成
            needsOverlayRedraw = false;
        }

        // The finished buffer is always copied, even when no section changed this frame.
        this.graphics.drawImage(backBuffer, 0, baseY, 20);

        // The full-repaint request is consumed here, after every section has seen it.
        canMoveRight = false;
    }

    /**
     * 闪烁绘制方块
     *
     * @param graphics 图形上下文
     * @param x        x 坐标
     * @param y        y 坐标
     * @param cell     方块值
     */
    private static void drawClippedCell(Graphics graphics, int x, int y, byte cell) {
        // Makes a cell blink. The block is shown on one tick in three and a black square on the
        // other two, with the caller's clip restored afterwards.
        int oldx = graphics.getClipX();
        int oldy = graphics.getClipY();
        int oldw = graphics.getClipWidth();
        int oldh = graphics.getClipHeight();
        if (clockTicks % 3 == 0) {
            graphics.setClip(x, y, cellSize, cellSize);
            // The x is moved left by (value without bit 5, minus 1) cell widths, so the matching
            // frame of the block strip lands inside the one-cell clip. Value 3 shifts it by two
            // cells.
            drawCell(graphics, x - ((cell & ~(1 << 5)) - 1) * cellSize, y, cell);
        } else {
            graphics.setClip(x, y, cellSize, cellSize);
            graphics.setColor(0);
            graphics.fillRect(x, y, cellSize, cellSize);
        }
        graphics.setClip(oldx, oldy, oldw, oldh);
    }

    /**
     * Redraws the changed cells of the board, runs the queued row and effect groups, plays their
     * sound and draws the cursor. Cells are drawn in a space translated to the board origin, and
     * the translation is undone before returning.
     */
    private void paintBoard() {

        int xadj, yadj, tmp;
        xadj = boardX;
        yadj = boardY;

        // activeCounter counts frames painted while autoMode is on, and idleCounter counts the
        // others.
        if (autoMode) {
            ++activeCounter;
        } else {
            ++idleCounter;
        }

        int oldx = graphics.getClipX();
        int oldy = graphics.getClipY();
        int oldw = graphics.getClipWidth();
        int oldh = graphics.getClipHeight();

        // 设置剪裁区域
        graphics.setClip(boardX, boardY, 6 * cellUnit, boardRows * cellUnit);

        // 如果正在移动
        int delta = xadj;
        // The board is drawn one cell lower, then raised by bottomPad scaled through
        // computeOffset.
        yadj += cellUnit - computeOffset(bottomPad);
        if (moved) {
            long dmoveTime;
            // For one second after a move, and only when bonusCount is at least 2, the board
            // jiggles vertically by 1 - (frameSkip & 3), which is between -2 and 1 pixels. When
            // the second is over, both repaint flags are raised to clear the shaken image.
            if ((dmoveTime = System.currentTimeMillis() - lastMoveTime) < 1000L) {
                if (bonusCount >= 2)
                    yadj += 1 - (frameSkip & 3);
            } else {
                moved = false;
                canMoveLeft = true;
                canMoveRight = true;
            }

        }

        graphics.translate(delta, yadj);

        // 遍历游戏板的每个单元格
        for (int row = 0; row < 24; row++) {
            for (int col = 0; col < 6; col++) {
                // Row 0 is drawn at y = (boardRows - 1) * cellSize and higher rows go up from
                // there, so row numbers grow upward on screen.
                int pos = col + row * 6;

                // 更新方块计数器
                if (board[pos] != 0)
                    ++cellsCounter;

                // 检查是否需要重绘
                if (gameOver2 || cellDirty[pos] != 0 || cellState[pos] != 0) {
                    // 游戏结束或单元格有特殊状态，需要重绘
                } else if (prevCells[pos] == board[pos]) {
                    continue; // 无需重绘
                } else {
                    cellDirty[pos] = 1; // 标记为需要重绘
                }

                // Cells that fail this test are skipped before prevCells is updated, so they stay
                // pending for later frames.
                if (row * cellUnit > baseY) {
                    continue;
                }

                prevCells[pos] = board[pos];

                // 处理不同状态的单元格绘制
                if (row == 0) {
                    // 顶行单元格特殊处理
                    if (cellState[pos] == 0) {
                        cellDirty[pos] = 0;
                    }
                    // Row 0 is clipped to bottomPad pixels of height with the imgButton4 overlay
                    // on top. Values 10 to 21 are not drawn in this row.
                    if (0 != board[pos] && (board[pos] < 10 || board[pos] > 21)) {
                        graphics.setClip(col * cellSize, (boardRows - row - 1) * cellSize, cellSize, bottomPad);
                        drawCell(graphics, col * cellSize - ((board[pos] & ~(1 << 5)) - 1) * cellSize, (boardRows - row - 1) * cellSize, board[pos]);
                        graphics.drawImage(imgButton4, col * cellSize, (boardRows - row - 1) * cellSize, 20);
                    }
                } else {
                    // 非顶行单元格处理
                    if (0 != board[pos]) {
                        if (cellState[pos] == 0) {
                            cellDirty[pos] = 0;
                        }
                        ++dropCount;

                        // 处理有特殊状态的方块
                        if (cellState[pos] > 0) {
                            // Values 10 to 21 with a state from 1 to 29 blink on a cycle of 6
                            // states: shown for state % 6 below 3 and erased otherwise.
                            if (board[pos] >= 10 && board[pos] <= 21) {
                                if (cellState[pos] > 0 && cellState[pos] < 30) {
                                    if (3 > cellState[pos] % 6) {
                                        graphics.setClip(col * cellSize, (boardRows - row - 1) * cellSize, cellUnit, cellUnit);
                                        drawCell(graphics, col * cellSize - ((board[pos] & ~(1 << 5)) - 1) * cellSize, (boardRows - row - 1) * cellSize, board[pos]);
                                    } else {
                                        if (!gameOver2)
                                            eraseCell(col, row);
                                    }
                                    continue;
                                }
                            } else {
                                // Other values with a state only animate when no dialog is up and
                                // the game is not ending. Below 30 they blink. From 30 to 59,
                                // value 7 stays hidden while its state is above 60 minus
                                // DialogBox.timings[2] and blinks after that, and any other value
                                // is erased.
                                if ((!Dialog.showing) && (!ending)) {
                                    // 闪烁
                                    if (cellState[pos] < 30) {
                                        int cellx = col * cellSize;
                                        int celly = (boardRows - row - 1) * cellSize;
                                        drawClippedCell(graphics, cellx, celly, board[pos]);
                                        continue;
                                    }
                                    else if (cellState[pos] < 60) {
                                        if (board[pos] == 7) {
                                            if (cellState[pos] > 60 - DialogBox.timings[2]) {
                                                continue;
                                            } else {
                                                int cellx = col * cellSize;
                                                int celly = (boardRows - row - 1) * cellSize;
                                                drawClippedCell(graphics, cellx, celly, board[pos]);
                                                continue;
                                            }
                                        } else {
                                            if (!gameOver2) {
                                                eraseCell(col, row);
                                            }
                                        }
                                        cellUnit = cellSize;
                                    }
                                }
                                continue;
                            }
                        }

                        // 计算方块偏移
                        int xoff = ((board[pos] & ~(1 << 5)) - 1) * cellSize;

                        // 处理震动效果
                        if (shaking[pos] != 0) {
                            // A shaking cell is erased once and marked dirty, so it is drawn again
                            // cleanly.
                            eraseCell(col, row);
                            shaking[pos] = 0;
                            cellDirty[pos] = 1;
                        }

                        // 处理下落动画
                        if (pos < cellDirs.length) {
                            if (animating2[pos] != 0 && activeEffect > 0) {
                                drawFallingCell(pos, col, row, xoff);
                            } else {
                                animating2[pos] = 0;

                                // 擦除原位置
                                if (!gameOver2 && (cellDirs[pos] > 0 || cellBelow[pos] > 0)) {
                                    eraseCell(col, row);
                                }

                                // 计算方块位置，不超出屏幕底部
                                tmp = (boardRows - row - 1) * cellSize + computeOffset(cellBelow[pos]) + cellSize;
                                tmp = (tmp > screenHeight - graphics.getTranslateY()) ? screenHeight - graphics.getTranslateY() : tmp;

                                // 设置剪裁区域
                                graphics.setClip(col * cellSize + computeOffset(cellDirs[pos]), tmp - cellSize, cellSize, cellSize);
                                drawCell(graphics, col * cellSize + computeOffset(cellDirs[pos]) - xoff, (boardRows - row - 1) * cellSize + computeOffset(cellBelow[pos]), board[pos]);
                            }
                        } else if (pos < cellBelow.length) {
                            if (!gameOver2 && (cellBelow[pos] > 0)) {
                                eraseCell(col, row);
                            }

                            tmp = (boardRows - row - 1) * cellSize + computeOffset(cellBelow[pos]);
                            graphics.setClip(col * cellSize, tmp, cellSize, cellSize);
                            drawCell(graphics, col * cellSize - xoff, (boardRows - row - 1) * cellSize + computeOffset(cellBelow[pos]), board[pos]);
                        } else {
                            // 普通方块绘制
                            if (!gameOver2) {
                                eraseCell(col, row);
                            }
                            graphics.setClip(col * cellSize, (boardRows - row - 1) * cellSize, cellSize, cellSize);
                            drawCell(graphics, col * cellSize - xoff, (boardRows - row - 1) * cellSize, board[pos]);
                        }
                    } else if (cellDirty[pos] != 0) {
                        // 处理空方块
                        if (!gameOver2) {
                            eraseCell(col, row);
                        }
                        cellDirty[pos] = 0;
                    }
                }
            }
        }
        // The clip is put back to the board area, which, after the translation, is offset by the
        // board origin.
        graphics.setClip(boardX - delta, boardY - yadj, 6 * cellUnit, boardRows * cellUnit);

        // 标记各列顶部需要动画的单元格
        if (activeEffect > 0) {
            // When activeEffect is on and timeLimit is 0, each non-empty column gets one cell
            // marked as animating and dirty. For boardRows 12, cellSize 16 and combo 0, the row is
            // 13*16/16 = 13, so column c2 uses index c2 + 78.
            if (timeLimit == 0) {
                for (int c2 = 0; c2 < 6; c2++) {
                    graphics.setClip(boardX - delta, (columnHeights[c2] - 2) * cellSize, 6 * cellSize, (boardRows - columnHeights[c2] + 1) * cellSize);
                    if (columnHeights[c2] != 0) {
                        int p = c2 + ((boardRows + 1) * cellSize - combo) / cellSize * 6;
                        animating2[p] = 1;
                        cellDirty[p] = 1;
                    }
                }
            }
        }
        this.graphics.setColor(255, 255, 255);
        this.graphics.setClip(-delta, -yadj, screenWidth, screenHeight);

        // 处理队列中的组
        boolean graffitiMoveEnabled = false, effectGroupsMovedEnable = false;

        // Each queued item is handled and then removed from its Vector within the same pass.
        for (int i = 0; i < cubeQueue.size(); i++) {
            getRowGroup(i);
            if (autoMode) {
                graffitiMoveEnabled = true;
            }
            cubeQueue.removeElementAt(i--);

        }

        for (int i = 0; i < effectQueue2.size(); i++) {
            Effect bs = getGroupAt(i);
            if (autoMode) {
                effectGroupsMovedEnable = true;
                bs.draw(0);
            } else
                bs.draw(boardX - playerTwo.boardX);

            effectQueue2.removeElementAt(i--);
        }

        // 播放音效
        if (autoMode) {
            // Only in autoMode and with no dialog showing. The effect sound wins over the group
            // sound when both kinds were processed this frame.
            if (effectGroupsMovedEnable) {
                if (!Dialog.showing) {
                    Mid.playEffectSound();
                }
            } else if (graffitiMoveEnabled) {
                if (!Dialog.showing) {
                    Mid.playGroupSound();
                }
            }
        }

        // 恢复原剪裁区域
        graphics.translate(-delta, -yadj);
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // 数值变化时请求重绘
        if (autoMode && elapsedSeconds != lastScore) {
            lastScore = elapsedSeconds;
            canMoveLeft = true;
            needsOverlayRedraw = true;
        }

        if (!hasNext || autoMode) {
            // 绘制光标
            tmp = boardY + (boardRows - cursorRow) * cellUnit - computeOffset(bottomPad);
            graphics.drawImage(cursorImage2, boardX + cursorCol * cellUnit, tmp, 20);
        }

        // Input is accepted only in autoMode, with colorIndex below 4 and no cleared row pending.
        canAcceptInput = !(colorIndex >= 4 || rowCleared) && autoMode;

    }

    /**
     * Scales value by cellSize / 18 in fixed point and rounds through toInt. With cellSize 16, a
     * value of 9 gives 8 pixels and 18 gives one full cell.
     */
    private static int computeOffset(int value) {
        int max = com.altatro.Math.FixedPoint.toFixed(value);
        int min = com.altatro.Math.FixedPoint.toFixed(18);
        max = com.altatro.Math.FixedPoint.div(com.altatro.Math.FixedPoint.mul(max, com.altatro.Math.FixedPoint.toFixed(cellSize)), min);
        return com.altatro.Math.FixedPoint.toInt(max);
    }

    /**
     * Draws one frame of a sideways shift. The cell's direction is lowered by 3 only while it is
     * drawn, then restored. The cell and its left neighbour are marked dirty and shaking, so the
     * next frame erases and redraws them.
     */
    private void drawFallingCell(int pos, int col, int row, int xoff) {
        cellDirs[pos] -= 3;
        if (!gameOver2) {
            eraseCell(col, row);
        }
        graphics.setClip(col * cellSize + computeOffset(cellDirs[pos]), (boardRows - row - 1) * cellSize + computeOffset(cellBelow[pos]), cellSize, cellSize);
        drawCell(graphics, col * cellSize + computeOffset(cellDirs[pos]) - xoff, (boardRows - row - 1) * cellSize + computeOffset(cellBelow[pos]), board[pos]);
        cellDirs[pos] += 3;
        animating2[pos] = 0;
        cellDirty[pos] = 1;
        shaking[pos] = 1;

        // 处理边界
        if (pos % 6 == 0) {
            // Column 0 has no left neighbour, so the divider image is drawn at the board edge
            // instead.
            graphics.drawImage(dividerImage, -4, -cellSize, 20);
        } else {
            cellDirty[pos - 1] = 1;
            shaking[pos - 1] = 1;
        }
    }

    /**
     * Draws the pause dialog centred on the screen, with a title and a list of items in which the
     * one at menuIndex is highlighted.
     */
    private void drawMenu(Graphics graphics) {
        try {
            // The translation is reset to zero, so the menu uses plain screen coordinates whatever
            // was set before.
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            int width = Mid.font.stringWidth(labels[0]);
            int overlayWidth = width + Dialog.itemIcon.getWidth();
            // The height is a 22-pixel header, plus icon height + 2 for each of the menuCount
            // items, plus 5 pixels of padding. The width is labels[0] plus one icon.
            int overlayHeight = 22 + (Dialog.itemIcon.getHeight() + 2) * menuCount + 5;
            // The dialog box is only resized when it reports itself dirty or menuDirty is set, and
            // the flag is cleared once the resize is done.
            if (DialogBox.isDirty() || menuDirty) {
                DialogBox.resize(overlayWidth, overlayHeight, false);
                menuDirty = false;
            }
            int centerX = (screenWidth >> 1);
            int centerY = (screenHeight / 2) - overlayHeight / 2;

            DialogBox.paint(graphics, centerX, centerY);
            int tempY = centerY + 5;

            int tempX = screenWidth >> 1;
            // askingQuit chooses between the two title labels.
            if (askingQuit) {
                Mid.font.drawCentered(graphics, labels[1], tempX, tempY);
            } else {
                Mid.font.drawCentered(graphics, labels[2], tempX, tempY);
            }

            // 菜单选项
            int tmpY = (screenHeight >> 1) - (DialogBox.getHeight() >> 1);
            tmpY += 22;
            int tmpX = ((screenWidth >> 1) - (overlayWidth >> 1) + (Dialog.itemIcon.getWidth() + 10));
            // ct numbers the items as they are drawn, so menuIndex always refers to the visible
            // position. The third item only appears when blocked or extraTurn is set, so the last
            // item is at index 2 or 3.
            int ct = 0;
            tmpY = drawLabel(graphics, labels[11], tmpX, tmpY, menuIndex == (ct++));
            if (GameState.optionEnabled) {
                tmpY = drawLabel(graphics, labels[3], tmpX, tmpY, menuIndex == (ct++));
            } else {
                tmpY = drawLabel(graphics, labels[4], tmpX, tmpY, menuIndex == (ct++));
            }
            if (blocked) {
                tmpY = drawLabel(graphics, labels[5], tmpX, tmpY, menuIndex == (ct++));
            } else if (extraTurn) {
                tmpY = drawLabel(graphics, labels[12], tmpX, tmpY, menuIndex == (ct++));
            }

            // Any Throwable from menu drawing is caught and dropped below, so the frame goes on
            // with whatever part was drawn.
            drawLabel(graphics, labels[10], tmpX, tmpY, menuIndex == ct);
        } catch (Throwable e) {
        }
    }

    /**
     * 绘制单元格中的方块
     *
     * @param graphics 图形上下文
     * @param x        x 坐标
     * @param y        y 坐标
     * @param cell     方块值
     */
    static void drawCell(Graphics graphics, int x, int y, byte cell) {

        // The whole block strip is drawn at x, and the caller's one-cell clip shows the single
        // frame selected by the shift the caller built into x.
        graphics.drawImage(blockImages, x, y, Graphics.TOP | Graphics.LEFT);
        // When bit 5 is set, a second frame is laid over the first. It is shifted a further (8 -
        // low value) cells left, so value 35 (bit 5 plus 3) adds frame 8 on top.
        if ((cell & (1 << 5)) != 0) {
            x -= (8 - (cell & ~(1 << 5))) * cellSize;
            graphics.drawImage(blockImages, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Shows the end message and raises the repaint flags. Demo mode shows msgPlay, pauseFlag shows
     * msgReady, and otherwise msgJoin is centred. gameOver2 then makes paintBoard redraw every
     * cell without erasing.
     */
    private void endGame() {

        if (pauseFlag || demoMode)
            drawLeftText(demoMode ? msgPlay : msgReady, 20);
        else
            drawCenteredText(msgJoin, 20);

        canMoveLeft = true;
        dirtyBottom = true;
        gameOver2 = true;
    }

    private int drawLeftText(String str, int anchor) {
        // Draws a text block at x = boardBottom and y = anchor, wrapped to areaWidth.
        return Mid.font.drawBlock(graphics, str, boardBottom, anchor, areaWidth, 1);
    }

    private static int drawCenteredText(String text, int y) {
        // Centres the text on the screen's middle column at y, wrapped to the dialog text width.
        return Mid.font.drawBlockCentered(graphics, text, GameCanvas.screenWidth >> 1, y, Dialog.textWidth, 4);
    }

}
