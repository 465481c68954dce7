import com.altatro.redstar.client.core.multiplayer.NetworkManager;
import java.util.Vector;

/**
 * Holds one board of 144 cells in 6 columns. index / 6 is the row and index % 6 the column, and
 * higher rows are drawn further up.
 */
final class Game implements Runnable {
   private NetworkManager pane;
   static int pieceCount = 0;
   static int gameState2;
   int dropInterval = 750;
   int boardWidth;
   int cursorSpacing;
   int baseLimit;
   int gameMode;
   int linesCleared = 0;
   static int level2;
   static int boardColumns;
   static int activeStage;
   public static int baseY;
   static short boardOffsetY;
   static short cellSize2;
   private int blockSize;
   static final int boardLimit;
   int boardLeft;
   int activeIndex;
   static int cellSpacing;
   static int offset;
   public boolean gameOver;
   public boolean finished = false;
   boolean flagged = false;
   private static int pendingGarbage;
   private int pieceCount2 = 0;
   private Vector moveListA = null;
   boolean pendingSound = false;
   private Vector moveListB = null;
   private int lastPieceIndex = 0;
   private int pendingMoves = 0;
   private static Cell commandHandler;
   static boolean needsRedraw;
   /**
    * bufferA, bufferD and bufferE hold one byte per board cell, indexed like boardCells; bufferE
    * is a per-cell timer counted up in advanceFrame.
    */
   private byte[] bufferA = new byte[144];
   /**
    * Sized from boardColumns when an instance is created, so boardColumns must be set before
    * construction.
    */
   private byte[] cellOffsetX = new byte[6 * (boardColumns + 4)];
   private byte[] cellOffsetY = new byte[6 * (boardColumns + 5)];
   private byte[] bufferD = new byte[144];
   private byte[] bufferE = new byte[144];
   private byte[] boardCells = new byte[144];
   private int[] rowCounts = new int[11];
   private int[] linesByLevel = new int[11];
   private int fallCounter = 0;
   public int boardSeed = 0;
   private int countdown = 90;
   private boolean lockActive2 = false;
   private boolean fillActive = false;
   private boolean hasAnnouncement = false;
   private Vector comboList = null;
   private Vector attackList = null;
   private Vector garbageRows = null;
   private int lastLevel = 0;
   static byte phase;
   static int[] columnSlots;
   boolean matchActive = false;
   static long pauseTotalMs;
   public static boolean suspended;
   static byte[] buttonImageData;
   public static boolean isHost;
   int dialogState = 0;
   boolean requestSent = false;
   boolean reconnecting = false;
   static boolean resumeFlag;
   boolean restartPending = false;
   boolean quitPending = false;
   static byte gameState;
   private boolean isOnline;
   static boolean bonusEnabled;
   static boolean inGame;
   static boolean restartRequested;
   byte hostRank = 0;
   static int leftPowerupTimer;
   static int ownEffect;
   public boolean gameFinished = false;
   private boolean boardDirty = true;
   public static int globalTicks;
   private byte lastAction = 0;
   static boolean inMenu;
   static boolean confirmQuit;
   static boolean confirmRestart;
   public long idleSince = 0L;
   private int idleCounter = 0;
   private int idleBlinks = 0;
   int flashColor = 0;
   int flashTick = 0;
   int levelIndex = 0;
   int displayLevel = 0;
   boolean animating = false;
   boolean chainPending = false;
   private boolean hasChain = false;
   private static final int[] levelColors;
   private static long lastInputTime;
   boolean leftAction = false;
   boolean rightAction = false;
   boolean upAction = false;
   boolean downAction = false;
   boolean fireAction = false;
   private short selectedCell = -1;
   private short hoverCell = -1;
   public static boolean repaintAll;
   public static boolean repaintBoard;
   private short scrollTicks = 0;
   public byte inputPhase = 0;
   public byte inputDirection = -1;
   long elapsedMillis = 0L;
   public static boolean showingMenu;
   boolean keysEnabled;
   private boolean skipRender = false;
   static boolean cheatMode;
   private static Vector savedGames;
   private static int savedIndex;
   static boolean exitRequested;

   // Stacks a block of garbage onto the top rows of the board, or queues it when it does not fit yet.
   private boolean dropGarbage(int size, Cell origin, boolean isNew) {
      // While this effect value is 2, nothing is dropped or queued, not even a new block.
      if (this.isOnline && ownEffect == 2 || !this.isOnline && leftPowerupTimer == 2) {
         return false;
      }

      // Size -1 flushes the queue and returns true only once it is empty.
      if (size == -1) {
         // Each successful recursive drop removes the last queued entry; the first one that still
         // does not fit leaves the queue unchanged and ends the flush with false.
         while (this.moveListA.size() > 0) {
            if (!this.dropGarbage(((Integer)this.moveListA.lastElement()).intValue(), (Cell)this.moveListB.lastElement(), false)) {
               return false;
            }
         }

         return true;
      }

      // New blocks bump lastPieceIndex; offline and outside a game they are also recorded and
      // broadcast before placing.
      if (isNew) {
         ++this.lastPieceIndex;
         if (!this.isOnline && !inGame) {
            pendingGarbage = size;
            commandHandler = origin;
            this.broadcastGarbage();
         }
      }

      int rows;
      // Sizes below 12 lose one cell before placing, and sizes 12 to 26 stay one row. Sizes 27-47
      // take 2 rows, 48-74 take 3, 75-107 take 4, 108-146 take 5, and 147 or more take 7. For
      // example, size 5 lays a four-cell row.
      if (size < 27) {
         if (size < 12) {
            --size;
         }

         rows = 1;
      } else {
         rows = size < 48 ? 2 : size < 75 ? 3 : size < 108 ? 4 : size < 147 ? 5 : 7;
      }

      // The writes below do not check for occupied cells, so rows must not exceed availableRows.
      if (rows <= this.availableRows()) {
         // The last six cells of the array, drawn as the topmost row. Multi-row blocks extend
         // toward lower indices, six cells per row.
         int rowStart = this.boardCells.length - 6;
         int rowEnd = this.boardCells.length - 1;
         this.boardDirty = true;
         if (rows <= 1) {
            int last;
            int column;
            if (size >= 6) {
               last = rowEnd;
               column = 0;
            } else {
               if (origin != null) {
                  // Centres the block under the origin column and clamps it into the row. Size 3
                  // from column 5 gives wanted 4, clamped to column 3, filling cells 141 to 143.
                  int wanted = origin.column - (size >> 1);
                  column = wanted >= 6 - size + 1 ? 6 - size : wanted < 0 ? 0 : wanted;
               } else {
                  // Without an origin the start column cycles with pieceCount2, which resets every
                  // fourth block.
                  column = this.pieceCount2 % (6 - size + 1);
               }

               last = rowStart + column + size - 1;
            }

            this.boardCells[rowStart + column] = 19;

            for (int cell = rowStart + column + 1; cell < last; ++cell) {
               this.boardCells[cell] = 20;
            }

            this.boardCells[last] = 21;
            ++this.pieceCount2;
            if (this.pieceCount2 % 4 == 0) {
               this.pieceCount2 = 0;
            }
         } else {
            // Codes 10 to 21 all count as garbage in advanceFrame. The rowStart row gets 10/11/12
            // for left, middle and right, inner rows get 13/14/15 and the last row 16/17/18; a
            // single row uses 19/20/21.
            this.boardCells[rowStart] = 10;

            for (int cell = rowStart + 1; cell < rowEnd; ++cell) {
               this.boardCells[cell] = 11;
            }

            this.boardCells[rowEnd] = 12;
            int first = rowStart - 6;
            int lastCell = first + 6 - 1;

            for (int row = 1; row < rows - 1; ++row) {
               this.boardCells[first] = 13;

               for (int cell = first + 1; cell < lastCell; ++cell) {
                  this.boardCells[cell] = 14;
               }

               this.boardCells[lastCell] = 15;
               first -= 6;
               lastCell -= 6;
            }

            this.boardCells[first] = 16;

            for (int cell = first + 1; cell < lastCell; ++cell) {
               this.boardCells[cell] = 17;
            }

            this.boardCells[lastCell] = 18;
         }

         // A flush that placed its block drops that entry from the end of both lists, keeping them
         // in step.
         if (!isNew && this.moveListA.size() > 0) {
            this.moveListA.removeElementAt(this.moveListA.size() - 1);
            this.moveListB.removeElementAt(this.moveListB.size() - 1);
         }

         this.pendingSound = true;
         return true;
      }

      if (isNew) {
         if (size < 12) {
            // Undoes the decrement above, so the queue holds the size as passed in and a later
            // flush decrements it exactly once again.
            ++size;
         }

         // New blocks go in at index 0 while flushes take from the end, so the oldest queued block
         // drops first.
         this.moveListA.insertElementAt(new Integer(size), 0);
         this.moveListB.insertElementAt(origin, 0);
      }

      return false;
   }

   /**
    * Returns null on an empty list; -1 means the last entry.
    */
   private Combo getCombo(int index) {
      if (this.comboList.size() == 0) {
         return null;
      }

      if (index == -1) {
         return (Combo)this.comboList.lastElement();
      }

      return (Combo)this.comboList.elementAt(index);
   }

   private GarbageRow getGarbageRow(int index) {
      return (GarbageRow)this.garbageRows.elementAt(index);
   }

   /**
    * -1 means the last entry.
    */
   private Attack getAttack(int index) {
      if (index == -1) {
         return (Attack)this.attackList.lastElement();
      }

      return (Attack)this.attackList.elementAt(index);
   }

   /**
    * Runs one frame: ticks counters, fades the flash colour, advances per-cell timers and slides,
    * then updates the level index and the shown counts.
    */
   private void advanceFrame() {
      ++this.boardSeed;
      ++globalTicks;
      --this.countdown;
      if (this.countdown < 0) {
         this.countdown = 0;
      }

      // lastLevel counts down by one per frame only after countdown has run out, while no lines
      // are cleared and no announcement is pending.
      if (this.countdown == 0 && this.linesCleared == 0 && !this.hasAnnouncement) {
         --this.lastLevel;
      }

      if (this.lastLevel <= 0) {
         this.lastLevel = 0;
      } else {
         this.scrollTicks += 2;
         int scrollLimit = (boardColumns + 1) * cellSize2;
         if (this.scrollTicks >= scrollLimit) {
            this.scrollTicks = 0;
         }
      }

      if (this.lastLevel > 0 && globalTicks > this.flashTick + 50) {
         int[] masks = new int[]{16711680, 65280, 255};
         int red = (levelColors[this.levelIndex] & masks[0]) >> 16;
         int green = (levelColors[this.levelIndex] & masks[1]) >> 8;
         int blue = levelColors[this.levelIndex] & masks[2];
         // Shift binds after multiply and divide, so each channel is scaled before it moves into
         // place. With dropInterval 750 and lastLevel 300 the factor is 9/15, so red 255 scales to
         // 153 and flashColor keeps 255-153 = 102 in that channel. While lastLevel is at most
         // dropInterval, no scaled channel exceeds the original, so the subtraction never borrows
         // between channels.
         red = red * ((this.dropInterval - this.lastLevel) / 50) / (this.dropInterval / 50) << 16;
         green = green * ((this.dropInterval - this.lastLevel) / 50) / (this.dropInterval / 50) << 8;
         blue = blue * ((this.dropInterval - this.lastLevel) / 50) / (this.dropInterval / 50);
         int fade = red + green + blue;
         this.flashColor = levelColors[this.levelIndex] - fade;
         this.flashTick = globalTicks;
         repaintAll = true;
         repaintBoard = true;
      }

      --this.pendingMoves;
      if (this.pendingMoves < 0) {
         this.pendingMoves = 0;
      }

      int left = this.boardLeft;
      int top = this.activeIndex + this.blockSize - this.fallCounter;
      // While idle, the timers only advance on every sixth frame.
      boolean advance = true;
      if (this.idleSince != 0L) {
         if (System.currentTimeMillis() - this.idleSince < 30000L) {
            if (this.idleCounter < 5) {
               ++this.idleCounter;
               advance = false;
            } else {
               this.idleCounter = 0;
               ++this.idleBlinks;
               advance = true;
            }
         } else {
            // After 30 seconds idle the drop timer stops, the counters reset and every frame
            // advances again.
            this.idleBlinks = 0;
            this.idleCounter = 0;
            this.stopDropTimer();
            advance = true;
         }
      }

      this.lockActive2 = false;
      boolean sliding = false;
      int topCell = 0;
      boolean exploded = false;

      for (int cell = 0; cell < 144; ++cell) {
         if (this.boardCells[cell] != 0) {
            topCell = cell;
         }

         if (this.bufferE[cell] > 0) {
            this.lockActive2 = true;
            // 127 becomes 30 without the effect branch running this frame; the >= 30 checks below
            // still act on it.
            if (this.bufferE[cell] == 127) {
               this.bufferE[cell] = 30;
            } else if (this.bufferE[cell] == 30) {
               int column = cell % 6;
               int row = boardColumns - 1 - cell / 6;
               if (this.boardCells[cell] == 6) {
                  Assets.showMark(column * cellSize2 + left, row * cellSize2 + top, 0L);
               } else if ((this.boardCells[cell] & 32) != 0) {
                  if (this.isOnline) {
                     Mid.playSmartbombSound();
                  }
               } else if (this.boardCells[cell] != 9 && (this.boardCells[cell] < 10 || this.boardCells[cell] > 10) && this.boardCells[cell] != 7) {
                  Assets.showEffect(column * cellSize2 + left + (cellSize2 >> 1), row * cellSize2 + top + (cellSize2 >> 1), 0L, this.boardCells[cell]);
               }
            }

            if (advance) {
               ++this.bufferE[cell];
            }
         }

         if (this.bufferE[cell] >= 30) {
            if (this.boardCells[cell] == 7) {
               int column = cell % 6;
               int row = boardColumns - 1 - cell / 6;
               exploded = true;
               Assets.showBurst(column * cellSize2 + left + (cellSize2 >> 1), row * cellSize2 + top + (cellSize2 >> 1), 0L);
               this.explodeCell(cell);
            } else if (this.boardCells[cell] >= 10 && this.boardCells[cell] <= 21) {
               // pendingMoves is set to 20 after each conversion, so at most one garbage cell
               // becomes a piece every 20 frames, even when several are due in the same scan.
               if (this.pendingMoves == 0) {
                  this.bufferE[cell] = 0;
                  this.bufferA[cell] = 1;
                  this.boardCells[cell] = this.randomPieceType(false);
                  this.bufferD[cell] = 1;
                  this.chainPending = true;
                  if (cell == this.selectedCell) {
                     this.selectedCell = -1;
                     this.hoverCell = -1;
                  }

                  this.pendingMoves = 20;
                  this.countdown = 20;
                  this.boardDirty = true;
               }
            } else if (this.bufferE[cell] >= 60) {
               if (this.boardCells[cell] != 7) {
                  this.bufferE[cell] = 0;
                  this.boardCells[cell] = 0;
                  this.boardDirty = true;
                  this.settleColumn(cell);
                  this.bufferD[cell] = 0;
                  this.bufferA[cell] = 1;
               } else if (this.bufferE[cell] >= 1) {
                  this.explodeCell(cell);
               }
            }
         }

         // Only cells below cellOffsetX.length can slide.
         if (cell < this.cellOffsetX.length) {
            if (this.cellOffsetX[cell] != 0) {
               sliding = true;
            }

            if (this.cellOffsetX[cell] > 0) {
               this.bufferA[cell] = 1;
               // cellOffsetX holds bytes, so the compound add wraps instead of widening;
               // gameState2 and cellSize2 must keep offsets inside -128..127.
               this.cellOffsetX[cell] += gameState2;
            } else if (this.cellOffsetX[cell] < 0) {
               this.bufferA[cell] = 1;
               this.cellOffsetX[cell] -= gameState2;
            }

            // Once an offset passes a full cell width the cell swaps contents with its right or
            // left neighbour. cell + 1 and cell - 1 are used without a column check, so an offset
            // must only point toward a neighbour in the same row.
            if (this.cellOffsetX[cell] > cellSize2 - 1) {
               this.cellOffsetX[cell] = 0;
               this.bufferA[cell + 1] = 1;
               this.bufferA[cell] = 1;
               this.fillActive = true;
               this.cellOffsetX[cell + 1] = 0;
               byte swapped = this.boardCells[cell + 1];
               this.boardCells[cell + 1] = this.boardCells[cell];
               this.boardCells[cell] = swapped;
               if (swapped == 0) {
                  this.boardDirty = true;
               }
            } else if (this.cellOffsetX[cell] < 1 - cellSize2) {
               this.cellOffsetX[cell] = 0;
               this.bufferA[cell - 1] = 1;
               this.bufferA[cell] = 1;
               byte swapped = this.boardCells[cell - 1];
               this.boardCells[cell - 1] = this.boardCells[cell];
               this.boardCells[cell] = swapped;
               if (swapped == 0) {
                  this.boardDirty = true;
               }

               this.fillActive = true;
            }
         }
      }

      if (exploded && this.isOnline) {
         Mid.playExplodeSound();
      }

      if (!sliding) {
         this.animating = false;
      }

      int previousLevel = this.levelIndex;
      // topCell is the last occupied index, so levelIndex is the row of the highest block, capped
      // to the colour table.
      this.levelIndex = topCell / 6;
      if (this.levelIndex >= levelColors.length) {
         this.levelIndex = levelColors.length - 1;
      }

      this.displayLevel = topCell / 6;
      if (this.displayLevel > level2) {
         this.displayLevel = level2;
      }

      if (previousLevel != this.levelIndex) {
         repaintAll = true;
         repaintBoard = true;
      }

      int count = this.rowCounts.length;

      for (int index = 0; index < count; ++index) {
         // Every fourth frame each shown count closes half its gap plus one: a gap of 10 closes in
         // steps of 6, 3 and 1.
         if (this.linesByLevel[index] < this.rowCounts[index] && this.boardSeed % 4 == 0) {
            int missing = this.rowCounts[index] - this.linesByLevel[index];
            int step = missing / 2 + 1;
            if (step > missing) {
               step = missing;
            }

            this.linesByLevel[index] += step;
         }
      }
   }

   /**
    * Clears the cell and every neighbour in its 3x3 block whose timer is more than one below its
    * own; value 10 is kept. A neighbouring 7 is set to 30 so the scan explodes it too: later in
    * the same frame if it lies at a higher index, otherwise on the next frame.
    */
   private void explodeCell(int cell) {
      int column = cell % 6;
      int row = cell / 6;
      int fromX = -1;
      int toX = 1;
      int fromY = -6;
      int toY = 6;
      if (row == 1) {
         fromY = 0;
      }

      if (column == 0) {
         fromX = 0;
      }

      if (column == 5) {
         toX = 0;
      }

      if (row == boardColumns) {
         toY = 0;
      }

      for (int dx = fromX; dx <= toX; ++dx) {
         for (int dy = fromY; dy <= toY; dy += 6) {
            // Comparing the cell with itself gives 0, so the centre is never handled as a
            // neighbour.
            if (this.bufferE[cell] - this.bufferE[cell + dx + dy] > 1) {
               int neighbour = cell + dx + dy;
               if (this.boardCells[neighbour] < 10 || this.boardCells[neighbour] > 10) {
                  this.bufferE[neighbour] = 0;
                  if (this.boardCells[neighbour] == 7) {
                     this.bufferE[neighbour] = 30;
                  } else {
                     this.boardCells[neighbour] = 0;
                  }
               }

               // Only the topmost neighbour in each column calls settleColumn, marking what rests
               // above the cleared cells.
               if (dy == toY) {
                  this.settleColumn(neighbour);
               }

               this.bufferD[neighbour] = 0;
            }
         }
      }

      this.bufferE[cell] = 0;
      this.boardCells[cell] = 0;
      this.boardDirty = true;
      needsRedraw = true;
      this.bufferD[cell] = 0;
   }

   /**
    * Marks each occupied cell stacked directly above cell with bufferD = 1 and flags a chain,
    * stopping at the first empty cell or at index 138. From cell 50 with 56 and 62 filled and 68
    * empty, 56 and 62 are marked.
    */
   private void settleColumn(int cell) {
      while(cell < 138 && this.boardCells[cell + 6] != 0) {
         this.chainPending = true;
         this.hasChain = true;
         cell += 6;
         this.bufferD[cell] = 1;
      }

   }

   /**
    * Stable means occupied, not sliding and with no running timer.
    */
   private boolean isStable(int cell) {
      return 0 != this.boardCells[cell] && 0 == this.cellOffsetX[cell] && 0 == this.cellOffsetY[cell] && 0 == this.bufferE[cell];
   }

   /**
    * Keys are ignored unless keysEnabled is set, and while finished or flagged. Codes 48 to 56 are
    * the keypad digits '0' to '8', checked beside the MIDP game actions UP 1, LEFT 2, RIGHT 5,
    * DOWN 6 and FIRE 8.
    */
   public final void handleKey(int keyCode) {
      if (this.keysEnabled && !this.finished && !this.flagged) {
         int gameAction = Mid.canvas.getGameAction(keyCode);
         if (inMenu) {
            if (keyCode == 53 || gameAction == 8) {
               this.handleMenuAction();
            } else if (keyCode == 50 || gameAction == 1) {
               this.cyclePrevCursor();
            } else if (keyCode == 56 || gameAction == 6) {
               this.cycleNextCursor();
            } else if (keyCode == -7) {
               resetGame();
            }
         } else if (MenuDialog.visible) {
            this.handleDialogKey(keyCode, gameAction);
         } else {
            if (gameState == 4) {
               // In phase 1 with no direction pending, any key returns to the choice; otherwise
               // only phase 0 reads keys.
               if (this.inputPhase == 1 && this.inputDirection == -1 && !suspended) {
                  this.inputPhase = 0;
                  this.skipRender = true;
               } else if (this.inputPhase == 0) {
                  // The two options wrap: up from 0 gives 1, and down from 1 gives 0.
                  if (keyCode == 50 || gameAction == 1) {
                     --this.lastAction;
                     if (this.lastAction < 0) {
                        this.lastAction = 1;
                     }
                  } else if (keyCode == 56 || gameAction == 6) {
                     ++this.lastAction;
                     if (this.lastAction > 1) {
                        this.lastAction = 0;
                     }
                  }

                  if (keyCode == 53 || gameAction == 8) {
                     if (this.lastAction == 0) {
                        lastInputTime = 0L;
                        this.skipRender = false;
                        this.sendBytes(new byte[]{63}, true);
                        this.inputPhase = 1;
                        return;
                     }

                     if (this.lastAction == 1) {
                        this.inputPhase = 2;
                        this.sendQuit();
                     }
                  }

                  return;
               }

               return;
            }

            if (gameState == 3) {
               if (keyCode == -7 && !this.gameOver) {
                  if (showingMenu) {
                     this.restartPending = true;
                  } else {
                     this.tryStart();
                  }
               }

               return;
            }

            if (keyCode == -7) {
               if (bonusEnabled && phase == 0 && gameState == 1) {
                  return;
               }

               if (this.matchActive && !this.gameFinished) {
                  this.initiateStart2();
               } else {
                  if (isHost && phase == 0 && gameState == 1) {
                     return;
                  }

                  this.tryStart();
               }
            }

            // Movement and power-up keys are ignored in cheatMode, and for the host while phase is
            // 0 and gameState is 1.
            if (!cheatMode && (!isHost || phase != 0 || gameState != 1)) {
               switch(keyCode) {
               case -6:
                  if (bonusEnabled && phase == 0 && gameState == 1) {
                     return;
                  }

                  if (gameState == 2 && this.hostRank != 0 && ownEffect == 0 && leftPowerupTimer != 2) {
                     this.applyPowerUp(this.hostRank, true);
                  }
                  return;
               case 48:
                  this.checkBoardCleared();
                  return;
               default:
                  if (gameAction == 8 || keyCode == 53) {
                     this.fireAction = true;
                  } else if (gameAction == 6 || keyCode == 56) {
                     this.upAction = true;
                  } else if (gameAction == 1 || keyCode == 50) {
                     this.downAction = true;
                  } else if (gameAction == 2 || keyCode == 52) {
                     this.leftAction = true;
                  } else if (gameAction == 5 || keyCode == 54) {
                     this.rightAction = true;
                  }

                  // Reversed controls swap the directions just pressed.
                  if (leftPowerupTimer == 1) {
                     boolean swapped = this.leftAction;
                     this.leftAction = this.rightAction;
                     this.rightAction = swapped;
                     swapped = this.downAction;
                     this.downAction = this.upAction;
                     this.upAction = swapped;
                  }
                  return;
               }
            }

         }
      }
   }

   /**
    * Acts only while MenuDialog.state is 1; with lockInput set, keys go to the dialog itself.
    */
   private void handleDialogKey(int keyCode, int gameAction) {
      if (MenuDialog.state == 1) {
         if (MenuDialog.lockInput) {
            MenuDialog.handleKey(keyCode, gameAction);
         } else {
            if (confirmQuit || MenuDialog.hasSelection || exitRequested || confirmRestart) {
               // In yes/no dialogs LEFT picks yes and RIGHT picks no.
               if (keyCode == 52 || gameAction == 2) {
                  MenuDialog.yesSelected = true;
                  return;
               }

               if (keyCode == 54 || gameAction == 5) {
                  MenuDialog.yesSelected = false;
                  return;
               }
            }

            if (MenuDialog.hasSelection) {
               if (keyCode == 53 || gameAction == 8) {
                  if (MenuDialog.yesSelected) {
                     this.finishSession();
                     gameState = 0;
                     MenuDialog.hasSelection = false;
                  } else {
                     MenuDialog.hasSelection = false;
                     Assets.clearEffects();
                     MenuDialog.close();
                  }

               }
            } else if (keyCode == 53 || gameAction == 8) {
               if (gameState == 3 && inGame) {
                  restartRequested = true;
               }

               if (resumeFlag) {
                  resumeFlag = false;
                  if (!this.matchActive) {
                     this.quitPending = true;
                  }
               }

               if (this.pane.getGameState() == 9) {
                  this.pane.resetGame();
                  Assets.clearEffects();
               }

               if (this.dialogState == 6) {
                  this.pane.updateConnect(0);
                  this.dialogState = this.pane.getConnectState();
               }

               if (exitRequested) {
                  exitRequested = false;
                  // The tutorial is disabled when the answer is no or no saved game remains at
                  // savedIndex.
                  if (!MenuDialog.yesSelected || savedIndex >= savedGames.size()) {
                     this.disableTutorial();
                  }

                  MenuDialog.close();
               } else if (confirmRestart) {
                  if (MenuDialog.yesSelected) {
                     this.sendQuit();
                     enterMenu();
                     this.finishSession();
                     gameState = 0;
                  } else {
                     MenuDialog.close();
                  }

                  confirmRestart = false;
               } else {
                  if (confirmQuit) {
                     confirmQuit = false;
                     // Declining the quit resumes play and returns, so the close at the end is not
                     // reached a second time.
                     if (!MenuDialog.yesSelected) {
                        needsRedraw = true;
                        repaintAll = true;
                        repaintBoard = true;
                        Assets.resetEffects();
                        MenuDialog.close();
                        this.tryStart();
                        return;
                     }

                     this.elapsedMillis = System.currentTimeMillis() - pauseTotalMs;
                     this.sendQuit();
                     this.sendResult(0, 0);
                     Assets.clearEffects();
                  }

                  MenuDialog.close();
               }
            }
         }
      }
   }
}
