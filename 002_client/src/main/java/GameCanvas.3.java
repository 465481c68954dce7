/*
 * Runs the match-and-clear rules of a six-column board kept as flat byte arrays, where a cell's
 * index is column plus six times its row. checkMatches finds runs of three or more matching
 * pieces, marks them and any touching garbage blocks in cellState, and records scores in
 * EventRecord, GroupCounter and Bonus objects. spawnRows and trySpawnShape write new piece rows
 * and garbage blocks into the highest-index rows, queueing what does not fit until countEmptyRows
 * reports room. tick is called once per frame: it advances timers, the fade colour, clear
 * animations, garbage conversion and the sideways slides that swap neighbouring pieces.
 */
import java.util.Vector;

// Board logic: finding and clearing matching runs, spawning rows and garbage blocks,
// and the per-tick update of cells, colours and timers.
final class GameCanvas
  implements Runnable
{
  boolean started = false;
  static int frameCount3;
  private int dropSpeed = 10;
  int tickDelay = 750;
  int boardTop;
  int boardLeft;
  int colCount;
  int cursorY;
  int moveCount;
  int counter = 0;
  static int frameCount4;
  static int boardRows;
  static final int bottomOffset;
  static int areaWidth;
  public static int baseY;
  static short cellWidth;
  static short cellSize;
  private int cellUnit;
  int boardX;
  int boardY;
  static int blockSpacing;
  static int blockGap;
  public boolean gameOver;
  private static int pendingSpawn;
  /**
   * Rotates 0..3 and sets the column of narrow garbage blocks when no Shape supplies one.
   */
  private int selectedIndex = 0;
  /**
   * Pending garbage sizes, kept in step with garbageQueue: new entries go to the front and
   * trySpawnShape serves the last, so the oldest is placed first.
   */
  private Vector moveQueue = null;
  boolean changed = false;

  /**
   * Holds the Shape, possibly null, that belongs to the same position in moveQueue.
   */
  private Vector garbageQueue = null;
  /**
   * Piece rows built by spawnRows that wait for empty rows before flushPending2 copies them into
   * the board.
   */
  private Vector effectQueue = null;
  private int lastMove = 0;
  /**
   * Counts down to zero; garbage cells are turned into pieces only while it is zero, and each
   * conversion sets it back to 20.
   */
  private int blinkTimer = 0;
  private static Shape pendingEntry;
  private static int pendingCount;
  /**
   * Per-cell flag set whenever a cell's content or slide offset changes in tick.
   */
  private byte[] cellDirty = new byte[144];

  /**
   * Sideways slide offset per cell: positive moves toward index n+1, negative toward n-1, and past
   * 17 either way the pieces swap.
   */
  private byte[] cellDirs = new byte[144];
  /**
   * Set on pieces made from garbage; a run that contains one adds a Bonus in checkMatches.
   */
  private byte[] bonusCells = new byte[144];
  /**
   * Clear progress per cell: 0 is idle, values from 1 count up in tick, and thresholds of 30 and
   * 60 trigger effects and removal.
   */
  private byte[] cellState = new byte[144];
  /**
   * 24 rows of 6 cells; value 0 is empty, bit 0x20 marks the special variant, and 10..21 are
   * garbage block parts.
   */
  private byte[] board = new byte[144];
  /**
   * Histogram of matches by cells cleared in one checkMatches call, with 10 or more all counted in
   * the last slot.
   */
  int[] levelTimes = new int[11];
  /**
   * Lags behind levelTimes and is raised toward it in tick.
   */
  int[] displayCounts = new int[11];
  private int bottomPad = 0;
  public int frameSkip = 0;
  /**
   * Reset to 90 on every match and counted down in tick; activeEffect only falls once it reaches
   * zero.
   */
  private int timeLimit = 90;
  private boolean animating3 = false;
  private boolean boardReady = false;
  private boolean holdEffect = false;
  /**
   * Raised before each Bonus gets it, so the first bonus of a game sees 2.
   */
  private int comboCount = 1;
  private Vector counterList = null;
  private Vector effectQueue2 = null;
  private Vector cubeQueue = null;
  private int activeEffect = 0;
  private boolean autoMode;
  static boolean hasNext;
  static int localMessageKind;
  static int lastMessageKind;
  private boolean dirty = true;
  public static int frameCount;
  public static int totalTicks;
  /**
   * One flag per base colour 0..5, set when a special piece of that colour is in a run.
   */
  private byte[] rowFlags = new byte[6];
  /**
   * Zero means no slow-down; otherwise the time markTick was last called.
   */
  public long lastTickTime = 0L;
  private int slowCounter = 0;
  private int fastCounter = 0;

  int activeColor = 0;

  int flashStart = 0;
  int colorIndex = 0;
  int maxCursorY = 0;
  boolean changed2 = false;
  boolean cascading = false;
  private static final int[] colors;

  private short cursorTile = -1;
  private short focusPending = -1;
  public static boolean canMoveLeft;
  public static boolean canMoveRight;
  private short combo = 0;

  public static int bestScore2;

  /**
   * Scans the whole board in two passes and may set cellState for many runs in one call; a cell
   * already past state 1 or sliding is never part of a new run.
   */
  private void checkMatches()
  {
    frameCount += 1;
    int matchCount = 0;
    int scoreTotal = 0;
    EventRecord sequence = null;

    // Pass 0 looks for vertical runs (stride 6), pass 1 for horizontal runs (stride 1).
    for (int direction = 0; direction < 2; direction++)
    {
      int stride;
      int outerStart;
      int outerEnd;
      int innerStart;
      int innerEnd;

      if (direction == 0)
      {

        stride = 6;
        innerStart = 2;
        outerEnd = boardRows + 3;
        outerStart = 0;
        innerEnd = 6;
      }
      else
      {

        stride = 1;
        innerStart = 1;
        outerEnd = 5;
        outerStart = 1;
        innerEnd = boardRows + 4;
      }


      // For vertical runs lane is the column and index the row of the centre cell; for horizontal
      // runs index is the column (1..4) and lane the row, so row 0 never takes part in a match.
      for (int lane = outerStart; lane < innerEnd; lane++)
      {
        for (int index = innerStart; index < outerEnd; index++)
        {
          boolean hasBonus = false;
          int matchLength = 0;


          int row;
          int col;
          if (direction == 0)
          {
            row = lane;
            col = index;
          }
          else
          {
            row = index;
            col = lane;
          }

          int lastTile;
          // A run is found at its second cell; the cells one stride before and after must share
          // its colour.
          int center = lastTile = row + col * 6;
          // Bit 0x20 marks a special variant of a piece; it is ignored when comparing colours.
          // Values 10..21 are garbage block parts and never match.
          if ((0 != board[center]) &&
            ((board[center] < 10) || (board[center] > 21)) &&

            ((board[(center - stride)] & 0xFFFFFFDF) == (board[center] & 0xFFFFFFDF)) &&
            ((board[center] & 0xFFFFFFDF) == (board[(center + stride)] & 0xFFFFFFDF)) &&

            (this.cellState[(center - stride)] <= 1) && (this.cellState[center] <= 1) && (this.cellState[(center + stride)] <= 1) &&

            (this.cellDirs[(center - stride)] == 0) && (this.cellDirs[center] == 0) && (this.cellDirs[(center + stride)] == 0))
          {
            // Restarting the countdown keeps activeEffect from decaying while matches continue.
            this.timeLimit = 90;
            matchCount++;

            // Grows the run past three while the next cell matches and is idle; inBounds stops at
            // the last allowed row or column 5.
            int firstTile = center - stride;
            int endTile = center + stride;
            while (inBounds(direction, endTile) &&
              ((this.board[(endTile + stride)] & 0xFFFFFFDF) == (this.board[endTile] & 0xFFFFFFDF)) &&
              (this.cellState[(endTile + stride)] <= 1) &&
              (this.cellDirs[(endTile + stride)] == 0))
            {
              endTile += stride;
            }

            // Moves the scan past the run so its cells are not found again; with a vertical run
            // ending at index 30, index becomes 6 and the next centre checked is row 7.
            index = columnOf(direction, endTile);

            // Must run before cellState is set below, since markAdjacentCells skips only cells
            // already in state 1.
            markAdjacent(firstTile, endTile, direction);
            if (this.board[center] == 9)
            {
              markTick();
            }


            // Marks each run cell to start clearing and counts it; a cell shared by a vertical and
            // a horizontal run is counted in both.
            for (int tile = firstTile; tile <= endTile; tile += stride)
            {

              this.cellState[tile] = 1;
              matchLength++;

              if ((this.board[tile] & 0x20) != 0)
              {
                this.rowFlags[(this.board[tile] & 0xFFFFFFDF)] = 1;
              }


              if (this.bonusCells[tile] == 1)
              {
                hasBonus = true;
              }
            }

            // Score per run equals its length, so a run of four adds 4 to bestScore2 and
            // scoreTotal.
            int gained = matchLength - 0;
            bestScore2 += gained;
            scoreTotal += gained;

            if (hasBonus)
            {
              // getGroupAt(-1) returns the Bonus just appended, which then takes the raised combo
              // count.
              this.effectQueue2.addElement(new Bonus(this.frameSkip, firstTile));

              Bonus effect = getGroupAt(-1);
              effect.setCombo(++this.comboCount);
            }


            // All runs found in one call share one EventRecord; each adds moveCount*10 per cell,
            // so four cells with moveCount 3 add 120.
            if (sequence == null) {
              sequence = new EventRecord(this.frameSkip);
            }
            sequence.addScore(this.moveCount * 10 * gained);
            sequence.addRange(firstTile, endTile);
            if (this.board[lastTile] == 6)
            {
              sequence.markSpecial();
            }
          }
        }
      }
    }


    if (matchCount != 0)
    {

      // scoreTotal 3 increments slot 3; 14 goes to slot 10.
      if (scoreTotal >= this.levelTimes.length) {
        this.levelTimes[(this.levelTimes.length - 1)] += 1;
      }
      else {
        this.levelTimes[scoreTotal] += 1;
      }

      // Newest record goes first in cubeQueue, and its totals are merged into the front
      // GroupCounter, created when the list is empty.
      this.cubeQueue.insertElementAt(sequence, 0);

      GroupCounter aux = getLineSet(0);
      if (aux == null)
      {
        aux = new GroupCounter(this.frameSkip);
        this.counterList.insertElementAt(aux, 0);
      }

      aux.addScore(sequence.getScore());
      aux.setCombo(this.comboCount);
      aux.setFrame(this.frameSkip);
      if (sequence.isSpecial()) {
        aux.markSpecial();
      }



      boolean hasRows = false;
      for (int i = 0; i < this.rowFlags.length; i++)
      {
        if (this.rowFlags[i] != 0)
        {
          hasRows = true;
        }
      }


      // A cleared special piece also clears every other piece of its colour.
      if (hasRows)
      {
        for (int i = 6; i < this.cellState.length; i++)
        {
          if ((this.board[i] != 0) && ((this.board[i] & 0xFFFFFFDF) < 6))
          {
            if ((this.rowFlags[(this.board[i] & 0xFFFFFFDF)] != 0) && (this.cellState[i] == 0))
            {
              this.cellState[i] = 1;
            }
          }
        }
      }


      // Flags are cleared so the next call starts with no colour marked.
      for (int i = 0; i < this.rowFlags.length; i++)
      {
        this.rowFlags[i] = 0;
      }
    }
  }

  /**
   * Tells whether a run may grow one more stride: vertically while the row is below boardRows-1,
   * or boardRows when bottomPad is 0; horizontally while the cell is not in column 5.
   */
  private boolean inBounds(int paramInt1, int paramInt2)
  {
    if (paramInt1 == 0)
    {
      int i = boardRows - 1;
      if (this.bottomPad == 0)
      {
        i++;
      }
      if (paramInt2 / 6 < i)
      {
        return true;
      }

      return false;
    }


    if ((paramInt2 + 1) % 6 != 0)
    {
      return true;
    }

    return false;
  }

  /**
   * Gives the loop index that, after the loop's own increment, resumes just past the run: row plus
   * one for vertical runs, column plus one (capped at 5) for horizontal ones.
   */
  private static int columnOf(int paramInt1, int paramInt2)
  {
    if (paramInt1 == 0)
    {
      return (paramInt2 + 6) / 6;
    }


    if ((paramInt2 + 1) % 6 != 0)
    {
      return (paramInt2 + 1) % 6;
    }

    return 5;
  }

  /**
   * Starts the slow-down in tick, which ends 30000 ms later through resetTimer.
   */
  private void markTick()
  {
    this.lastTickTime = System.currentTimeMillis();

    this.dropSpeed = 2;
  }

  private void resetTimer()
  {
    this.lastTickTime = 0L;

    this.dropSpeed = 10;
  }



  /**
   * Builds rows of random pieces with distinct columns; when a random column is already taken the
   * row is closed and that column starts the next row, until rows pieces are placed.
   */
  private void spawnRows(int rows)
  {
    if ((((this.autoMode) && (lastMessageKind == 2)) || (((!this.autoMode) && (localMessageKind == 2)))))
    {
      return;
    }
    if ((!this.autoMode) && (!gameOver) && (!hasNext))
    {
      pendingCount = rows;
      sendStatus();
    }

    // Each closed row goes into effectQueue by reference, so a new array is made for the next one.
    byte[] row = new byte[6];

    while (rows != 0)
    {
      int index;
      // Exits when a taken column is drawn, leaving index at that column, or when all pieces are
      // placed, leaving index at -1.
      for (index = -1; (index == -1) && (rows != 0);)
      {

        int pos = randomInt(6);
        if (row[pos] == 0)
        {
          row[pos] = pickPiece(false);

          rows--;
        }
        else
        {
          index = pos;
        }
      }
      // Insertion at the front means the last row built is the first one flushPending2 copies.
      this.effectQueue.insertElementAt(row, 0);


      if (rows != 0)
      {
        row = new byte[6];
        row[index] = pickPiece(false);
        rows--;
      }
    }

    flushPending2();
  }

  /**
   * Copies queued rows into empty rows from the last board row downward and returns how many were
   * placed; rows that do not fit stay queued.
   */
  private int flushPending2()
  {
    int total = this.effectQueue.size();

    int emptyRows = countEmptyRows();


    int filled;
    // Row 0 of the queue goes to indices 138..143, the next to 132..137, and so on.
    for (filled = 0; (filled < emptyRows) && (filled < total); filled++) {
      System.arraycopy(this.effectQueue.elementAt(0), 0,
        this.board, this.board.length - 6 * (filled + 1), 6);
      this.effectQueue.removeElementAt(0);
    }
    if (filled > 0)
    {
      this.dirty = true;
    }
    return filled;
  }

  /**
   * Direction 0, vertical, maps to true in markAdjacentCells and direction 1 to false.
   */
  private void markAdjacent(int paramInt1, int paramInt2, int paramInt3)
  {
    int i;
    int j;
    boolean bool;
    if (paramInt3 == 0)
    {

      i = paramInt1;
      j = paramInt2;
      bool = true;
    }
    else
    {

      i = paramInt1;
      j = paramInt2;
      bool = false;
    }
    markAdjacentCells(i, j, bool);
  }

  // Collects the garbage block cells (values 10..21) that touch the run from paramInt1 to paramInt2.
  private void markAdjacentCells(int paramInt1, int paramInt2, boolean paramBoolean)
  {
    Vector group = new Vector();
    if (paramBoolean)
    {
      // For a vertical run, checks the cell one row before the run's first cell and one row after
      // its last.
      if ((paramInt1 >= 6) && (this.board[(paramInt1 - 6)] >= 10) && (this.board[(paramInt1 - 6)] <= 21) && (this.cellState[(paramInt1 - 6)] != 1))
      {

        group.addElement(new Integer(paramInt1 - 6));
      }
      if ((this.board[(paramInt2 + 6)] >= 10) && (this.board[(paramInt2 + 6)] <= 21) && (this.cellState[(paramInt2 + 6)] != 1))
      {

        group.addElement(new Integer(paramInt2 + 6));
      }

      int i = paramInt1;
      boolean bool1 = false;
      boolean bool2 = false;
      // Column 0 checks only index +1 and column 5 only index -1, so neighbours never wrap into
      // another row.
      if (paramInt1 % 6 == 0)
      {
        bool1 = true;
      }
      else if (paramInt1 % 6 == 5)
      {
        bool2 = true;
      }

      if (bool1)
      {
        for (; i <= paramInt2; i += 6)
        {
          if ((this.board[(i + 1)] >= 10) && (this.board[(i + 1)] <= 21) && (this.cellState[(i + 1)] != 1))
          {

            group.addElement(new Integer(i + 1));
          }
        }
      }
      else if (bool2)
      {
        for (; i <= paramInt2; i += 6)
        {
          if ((this.board[(i - 1)] >= 10) && (this.board[(i - 1)] <= 21) && (this.cellState[(i - 1)] != 1))
          {

            group.addElement(new Integer(i - 1));
          }
        }
      }
      else
      {
        for (; i <= paramInt2; i += 6)
        {
          for (int j = i - 1; j <= i + 1; j += 2)
          {
            if ((this.board[j] >= 10) && (this.board[j] <= 21) && (this.cellState[j] != 1))
            {

              group.addElement(new Integer(j));
            }
          }
        }
      }

    }
    else
    {

      // For a horizontal span the end checks skip columns 0 and 5 so no cell of another row is
      // taken.
      if ((paramInt1 % 6 > 0) && (this.board[(paramInt1 - 1)] >= 10) && (this.board[(paramInt1 - 1)] <= 21) && (this.cellState[(paramInt1 - 1)] != 1))
      {

        group.addElement(new Integer(paramInt1 - 1));
      }
      if ((paramInt2 % 6 < 5) && (this.board[(paramInt2 + 1)] >= 10) && (this.board[(paramInt2 + 1)] <= 21) && (this.cellState[(paramInt2 + 1)] != 1))
      {

        group.addElement(new Integer(paramInt2 + 1));
      }

      int i = paramInt1;
      boolean bool3 = false;
      // Runs in row 0 check only the following row, since index -6 would be outside the array.
      if (paramInt1 < 6)
      {
        bool3 = true;
      }

      if (bool3)
      {
        for (; i <= paramInt2; i++)
        {
          if ((this.board[(i + 6)] >= 10) && (this.board[(i + 6)] <= 21) && (this.cellState[(i + 6)] != 1))
          {

            group.addElement(new Integer(i + 6));
          }
        }
      }
      else
      {
        for (; i <= paramInt2; i++)
        {
          for (int j = i - 6; j <= i + 6; j += 12)
          {
            if ((this.board[j] >= 10) && (this.board[j] <= 21) && (this.cellState[j] != 1))
            {

              group.addElement(new Integer(j));
            }
          }
        }
      }
    }
    expandMarkedGroups(group);
  }

  // Widens each touched cell to its whole garbage row, marks it and spreads to its neighbours.
  private void expandMarkedGroups(Vector group)
  {
    for (int k = 0; k < group.size(); k++)
    {

      int j;
      int m = j = ((Integer)group.elementAt(k)).intValue();
      // Walks left to a left-edge part (10, 13, 16 or 19) and right to a right-edge part (12, 15,
      // 18 or 21), giving the whole garbage row.
      for (; (this.board[j] != 19) && (this.board[j] != 16) && (this.board[j] != 10) && (this.board[j] != 13); j--) {}
      for (; (this.board[m] != 21) && (this.board[m] != 18) && (this.board[m] != 12) && (this.board[m] != 15); m++) {}
      for (int i = j; i <= m; i++)
      {

        this.cellState[i] = 1;
      }
      // Spreads clearing to garbage touching this row; cells already set to 1 are skipped, which
      // ends the chain.
      markAdjacentCells(j, m, false);
    }
  }



  /**
   * Counts all-empty rows from row 23 downward, stopping at the first occupied row or below row
   * boardRows+2; with boardRows 12 an empty area gives 10.
   */
  private int countEmptyRows()
  {
    int row = 23;
    int index = 138;
    for (; row >= boardRows + 2; row--)
    {
      for (int col = 0; col < 6; col++)
      {
        if (this.board[(index + col)] != 0)
        {
          return 23 - row;
        }
      }

      index -= 6;
    }


    return 23 - row;
  }

  /**
   * Places a garbage block of the given size with no Shape.
   */
  private boolean trySpawn(int paramInt, boolean paramBoolean)
  {
    return trySpawnShape(paramInt, null, paramBoolean);
  }

  /**
   * Size -1 places queued blocks oldest first until one does not fit; otherwise places one block,
   * or queues it when paramBoolean is set and no row is free, returning whether it was placed.
   */
  private boolean trySpawnShape(int paramInt, Shape paramShape, boolean paramBoolean)
  {
    if ((((this.autoMode) && (lastMessageKind == 2)) || (((!this.autoMode) && (localMessageKind == 2)))))
    {
      return false;
    }
    if (paramInt == -1)
    {
      while (this.moveQueue.size() > 0) {
        boolean bl = trySpawnShape(((Integer)this.moveQueue.lastElement()).intValue(), (Shape)this.garbageQueue.lastElement(), false);

        if (!bl)
        {
          return false;
        }
      }
      return true;
    }


    // Only a new block, not one taken from the queue, counts toward lastMove and is reported.
    if (paramBoolean)
    {

      this.lastMove++;
      if ((!this.autoMode) && (!hasNext))
      {
        pendingSpawn = paramInt;
        pendingEntry = paramShape;
        sendProfile();
      }
    }
    // Number of rows the garbage block takes.
    int i;
    if (paramInt < 27)
    {
      // Sizes under 12 are lowered by one here and raised again before queueing, so a queued size
      // keeps its value.
      if (paramInt < 12)
      {
        paramInt--;
      }
      i = 1;
    } else if (paramInt < 48)
    {

      i = 2;
    } else if (paramInt < 75)
    {

      i = 3;
    } else if (paramInt < 108)
    {

      i = 4;
    } else if (paramInt < 147)
    {

      i = 5;
    } else if (paramInt < 300)
    {

      i = 7;
    } else if (paramInt < 675)
    {

      i = 8;
    } else if (paramInt < 1200)
    {

      i = 7;

    }
    else
    {
      i = 11;
    }
    int j = i;
    int k = countEmptyRows();
    // Height is cut to the free rows, so a two-row block with one free row is drawn as a single
    // full-width row.
    if (j > k) {
      j = k;
    }
    if (j > 0)
    {
      int bottomStart = this.board.length - 6;
      int bottomEnd = this.board.length - 1;
      this.dirty = true;
      int i3;
      if (j <= 1)
      {


        int m;
        int n;
        if (paramInt >= 6)
        {
          m = 0;
          n = bottomEnd;
        } else {
          // A size of 3 with no Shape and selectedIndex 5 gives column 5 % 4 = 1, so parts 19, 20,
          // 21 fill columns 1 to 3.
          m = paramShape != null ? paramShape.column - (paramInt >> 1) : this.selectedIndex % (6 - paramInt + 1);


          // Clamps the start so the whole block stays within the six columns.
          if (m >= 6 - paramInt + 1)
          {
            m = 6 - paramInt;
          } else if (m < 0)
          {
            m = 0;
          }
          n = bottomStart + m + paramInt - 1;
        }


        this.board[(bottomStart + m)] = 19;

        for (i3 = bottomStart + m + 1; i3 < n; i3++)
        {
          this.board[i3] = 20;
        }
        this.board[n] = 21;

        // Advances the fallback column so consecutive narrow blocks land in different places.
        this.selectedIndex += 1;
        if (this.selectedIndex % 4 == 0)
        {
          this.selectedIndex = 0;
        }
      }
      else
      {

        // Rows go downward in index from the last row: 10..12 first, 13..15 for each middle row,
        // then 16..18; with two rows no middle row is written.
        this.board[bottomStart] = 10;
        for (int index = bottomStart + 1; index < bottomEnd; index++)
        {
          this.board[index] = 11;
        }
        this.board[bottomEnd] = 12;


        int startIndex = bottomStart - 6;
        int endIndex = startIndex + 6 - 1;
        for (int i2 = 1; i2 < j - 1; i2++)
        {
          this.board[startIndex] = 13;

          for (int index = startIndex + 1; index < endIndex; index++)
          {
            this.board[index] = 14;
          }
          this.board[endIndex] = 15;

          startIndex -= 6;
          endIndex -= 6;
        }


        this.board[startIndex] = 16;

        for (int index = startIndex + 1; index < endIndex; index++)
        {
          this.board[index] = 17;
        }
        this.board[endIndex] = 18;
      }


      // A block taken from the queue is removed from both lists only after it is placed.
      if ((!paramBoolean) && (this.moveQueue.size() > 0))
      {
        this.moveQueue.removeElementAt(this.moveQueue.size() - 1);


        this.garbageQueue.removeElementAt(this.garbageQueue.size() - 1);
      }


      this.changed = true;
      return true;
    }


    // No room on the board: queue the block for later.
    if (paramBoolean)
    {


      if (paramInt < 12) {
        paramInt++;
      }
      // The restored size and its Shape are added at the same front position so both lists stay
      // paired.
      this.moveQueue.insertElementAt(new Integer(paramInt), 0);


      this.garbageQueue.insertElementAt(paramShape, 0);
    }
    return false;
  }

  /**
   * Returns null on an empty list; -1 selects the last entry.
   */
  private GroupCounter getLineSet(int paramInt)
  {
    if (this.counterList.size() == 0)
    {
      return null;
    }
    if (paramInt == -1)
    {
      return (GroupCounter)this.counterList.lastElement();
    }
    return (GroupCounter)this.counterList.elementAt(paramInt);
  }

  private EventRecord getRowGroup(int paramInt)
  {
    return (EventRecord)this.cubeQueue.elementAt(paramInt);
  }

  /**
   * -1 selects the last entry.
   */
  private Bonus getGroupAt(int paramInt)
  {
    if (paramInt == -1)
    {
      return (Bonus)this.effectQueue2.lastElement();
    }
    return (Bonus)this.effectQueue2.elementAt(paramInt);
  }

  /**
   * Advances every board animation by one frame; its effect timing depends on being called once
   * per frame.
   */
  private void tick()
  {
    this.frameSkip += 1;
    totalTicks += 1;



    this.timeLimit -= 1;
    if (this.timeLimit < 0)
    {
      this.timeLimit = 0;
    }




    // activeEffect drops only while no match has happened for timeLimit ticks, counter is 0 and
    // holdEffect is off.
    if ((this.timeLimit == 0) && (this.counter == 0) && (!this.holdEffect))
    {
      this.activeEffect -= 1;
    }
    if (this.activeEffect <= 0)
    {
      this.activeEffect = 0;
    }
    else
    {
      // Moves by 2 each tick while activeEffect is positive and wraps at the board height in
      // pixels.
      this.combo = ((short)(this.combo + 2));
      if (this.combo >= (boardRows + 1) * cellSize)
      {
        this.combo = 0;
      }
    }


    if ((this.activeEffect > 0) && (totalTicks > this.flashStart + 50))
    {
      int[] colorMasks = { 16711680, 65280, 255 };



      int redLevel = (colors[this.colorIndex] & colorMasks[0]) >> 16;
      int greenValue = (colors[this.colorIndex] & colorMasks[1]) >> 8;
      int blueValue = (colors[this.colorIndex] & colorMasks[2]) >> 0;
      int flashValue = 0;


      // Fades each channel by the share of tickDelay used up: with tickDelay 750 and activeEffect
      // 300 the factor is 9/15, so red 255 loses 153 and becomes 102.
      redLevel = redLevel * ((this.tickDelay - this.activeEffect) / 50) / (this.tickDelay / 50);
      redLevel <<= 16;
      greenValue = greenValue * ((this.tickDelay - this.activeEffect) / 50) / (this.tickDelay / 50);
      greenValue <<= 8;
      blueValue = blueValue * ((this.tickDelay - this.activeEffect) / 50) / (this.tickDelay / 50);
      blueValue <<= 0;

      flashValue = redLevel + greenValue + blueValue;
      this.activeColor = (colors[this.colorIndex] - flashValue);
      this.flashStart = totalTicks;
      canMoveLeft = true;
      canMoveRight = true;
    }


    this.blinkTimer -= 1;
    if (this.blinkTimer < 0)
    {
      this.blinkTimer = 0;
    }

    // Screen origin of the board; cell positions below add col and row times cellSize.
    int i = this.boardX;
    int j = this.boardY + this.cellUnit - this.bottomPad;

    // While the slow-down is active, cell animations advance only every sixth tick.
    int k = 1;
    if (this.lastTickTime != 0L)
    {

      if (System.currentTimeMillis() - this.lastTickTime < 30000L)
      {

        // Of every six ticks, five leave k at 0 so cellState does not advance, while slides and
        // garbage conversion still run.
        if (this.slowCounter < 5) {
          this.slowCounter += 1;
          k = 0;
        }
        else {
          this.slowCounter = 0;
          this.fastCounter += 1;
          k = 1;
        }
      }
      else {
        this.fastCounter = (this.slowCounter = 0);
        resetTimer();
        k = 1;
      }
    }
    this.animating3 = false;
    int m = 0;
    int radius = 0;
    int playedSound = 0;
    int hitCount = 0;
    for (int n = 0; n < this.board.length; n++)
    {
      if (this.board[n] != 0)
      {
        // Ends as the highest non-empty index, later used to pick the colour row.
        radius = n;
      }
      if (this.cellState[n] > 0)
      {
        this.animating3 = true;

        // Cells set to 127 enter the clear at the effect stage without counting up.
        if (this.cellState[n] == 127)
        {
          this.cellState[n] = 30;
        }
        else if (this.cellState[n] == 30)
        {
          int col = n % 6;
          int row = boardRows - 1 - n / 6;
          if (this.board[n] == 6)
          {
            DialogBox.spawnBurst(col * cellSize + i, row * cellSize + j, 0L);
          }
          else if ((this.board[n] & 0x20) != 0)
          {
            if (this.autoMode)
            {

              Mid.playSmartBomb();
            }

          }
          else if ((this.board[n] != 9) && ((this.board[n] < 10) || (this.board[n] > 21)) && (this.board[n] != 7) && (hitCount < 20))
          {
            // Effects are limited to 20 cells per tick, with particles on every second one.
            if (hitCount % 2 == 0)
            {

              DialogBox.spawnParticles(col * cellSize + i + (cellSize >> 1), row * cellSize + j + (cellSize >> 1), 0L, this.board[n]);
            }
            hitCount++;
          }
        }


        // Cells with value 7 go past 30 here too, so the code below acts on them on every later
        // tick.
        if (k != 0)
        {
          this.cellState[n] = ((byte)(this.cellState[n] + 1));
        }
      }

      if (this.cellState[n] >= 30) {
        if (this.board[n] == 7)
        {
          int col = n % 6;
          int row = boardRows - 1 - n / 6;
          playedSound = 1;

          DialogBox.spawnExplosion(col * cellSize + i + (cellSize >> 1), row * cellSize + j + (cellSize >> 1), 0L);

          // A cell with value 7 at state 30 or more fires an explosion and calls expandCell each
          // tick.
          expandCell(n);
        }
        else if ((this.board[n] >= 10) && (this.board[n] <= 21))
        {
          // Garbage block cells turn into ordinary pieces one at a time.
          if (this.blinkTimer == 0)
          {
            // Garbage cells turn into a random piece flagged as bonus, and one that is under the
            // cursor drops the cursor.
            this.cellState[n] = 0;
            this.cellDirty[n] = 1;
            this.board[n] = pickPiece(false);
            this.bonusCells[n] = 1;
            this.cascading = true;
            if (n == this.cursorTile)
            {
              this.cursorTile = -1;
              this.focusPending = -1;
            }


            this.blinkTimer = 20;
            this.timeLimit = 20;
            this.dirty = true;
          }
        }
        else if (this.cellState[n] >= 60)
        {

          if (this.board[n] != 7)
          {
            // Ordinary cells vanish at state 60, 59 counted ticks after a match sets them to 1.
            this.cellState[n] = 0;
            this.board[n] = 0;
            this.dirty = true;
            markColumn(n);
            this.bonusCells[n] = 0;
            this.cellDirty[n] = 1;
          }
          else if (this.cellState[n] >= 1)
          {
            expandCell(n);
          }
        }
      }


      // Sliding cells: once the offset passes a full step the two pieces swap places.
      if (n < this.cellDirs.length)
      {
        if (this.cellDirs[n] != 0)
        {
          m = 1;
        }
        if (this.cellDirs[n] > 0)
        {
          this.cellDirty[n] = 1;
          this.cellDirs[n] = ((byte)(this.cellDirs[n] + frameCount3));
        }
        else if (this.cellDirs[n] < 0)
        {
          this.cellDirty[n] = 1;
          this.cellDirs[n] = ((byte)(this.cellDirs[n] - frameCount3));
        }


        // With frameCount3 4, an offset of 2 goes 6, 10, 14, 18 and swaps on the fourth tick.
        if (this.cellDirs[n] > 17)
        {
          this.cellDirs[n] = 0;
          this.cellDirty[(n + 1)] = 1;
          this.cellDirty[n] = 1;
          this.boardReady = true;

          // Clearing the target's offset keeps the piece that moved into n+1 from moving again
          // when the loop reaches it.
          this.cellDirs[(n + 1)] = 0;
          byte swapped = this.board[(n + 1)];
          this.board[(n + 1)] = this.board[n];
          this.board[n] = swapped;
          // A swap into an empty cell sets dirty so the board is processed again.
          if (swapped == 0)
          {
            this.dirty = true;
          }
        }

        else if (this.cellDirs[n] < -17)
        {

          this.cellDirs[n] = 0;
          this.cellDirty[(n - 1)] = 1;
          this.cellDirty[n] = 1;
          byte swapped = this.board[(n - 1)];
          this.board[(n - 1)] = this.board[n];
          this.board[n] = swapped;
          if (swapped == 0)
          {
            this.dirty = true;
          }
          this.boardReady = true;
        }
      }
    }
    if ((playedSound != 0) && (this.autoMode))
    {
      Mid.playExplosion();
    }
    // changed2 stays set only while some cell is still sliding.
    if (m == 0)
    {
      this.changed2 = false;
    }

    int prevColor = this.colorIndex;
    // The row of the highest occupied cell picks the colour, capped at the last entry of colors.
    this.colorIndex = (radius / 6);
    if (this.colorIndex >= colors.length)
    {
      this.colorIndex = (colors.length - 1);
    }
    this.maxCursorY = (radius / 6);
    if (this.maxCursorY > frameCount4)
    {
      this.maxCursorY = frameCount4;
    }
    if (prevColor != this.colorIndex)
    {
      canMoveLeft = true;
      canMoveRight = true;
    }


    // Counters shown on screen catch up with the real ones every fourth frame.
    int length = this.levelTimes.length;

    for (int level = 0; level < length; level++) {
      if ((this.displayCounts[level] < this.levelTimes[level]) && (this.frameSkip % 4 == 0))
      {



        // Adds half the gap plus one, capped at the gap: a gap of 9 closes in steps of 5, 3 and 1.
        int gap = this.levelTimes[level] - this.displayCounts[level];
        int nDisplayCounts = gap / 2 + 1;
        if (nDisplayCounts > gap) {
          nDisplayCounts = gap;
        }
        this.displayCounts[level] += nDisplayCounts;
      }
    }
  }
}
