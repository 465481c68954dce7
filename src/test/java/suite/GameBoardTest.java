package suite;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Board rules of the game (class Game, default package, so reached by reflection): matches and
 * their score, chains, garbage blocks, and the board state sent to the opponent. Boards are the
 * inactive kind (new Game(other)), which start no thread. Board index = column + 6 * row, row 0
 * at the bottom; colours 1-5, garbage 10-21.
 */
public class GameBoardTest
	{
	static Class game;
	Object board;

	@BeforeClass
	public static void boot() throws Exception
		{
		Emulator.start();
		game = Class.forName("Game");
		// What the first board's constructor would load: the layout reads these.
		setStatic(game, "frameBottomImage", Image.createImage(176, 20));
		setStatic(game, "boardImage", Image.createImage(4, 200));
		field(game, "tutorialMode").setBoolean(null, false);
		Method fonts = Class.forName("Mid").getDeclaredMethod("initFonts");
		fonts.setAccessible(true);
		fonts.invoke(null);
		// Key codes go through the canvas's getGameAction.
		Class canvas = Class.forName("RubiksCanvas");
		Constructor c = canvas.getDeclaredConstructor(Class.forName("Mid"));
		c.setAccessible(true);
		setStatic(Class.forName("Mid"), "canvas", c.newInstance(new Object[] { null }));
		}

	@Before
	public void newBoard() throws Exception
		{
		board = board();
		}

	/** A fresh inactive board (its other built without Game's constructor), made current, reset and emptied. */
	static Object board() throws Exception
		{
		Object b = newBoard(unsafe().allocateInstance(Class.forName("Game")));
		setStatic(b.getClass(), "current", b);
		setStatic(b.getClass(), "phase", Byte.valueOf((byte) 0));
		setStatic(b.getClass(), "columnSlots", new int[3]);
		call(b, "reset");
		java.util.Arrays.fill((byte[]) get(b, "boardCells"), (byte) 0);
		return b;
		}

	static Object newBoard(Object other) throws Exception
		{
		Constructor c = other.getClass().getDeclaredConstructor(other.getClass());
		c.setAccessible(true);
		return c.newInstance(other);
		}

	byte[] cells() throws Exception
		{
		return (byte[]) get(board, "boardCells");
		}

	/** Keys reach the board only while the game runs (run() sets menuShown): FIRE asks for a swap. */
	@Test
	public void fireSwapsOnlyWhileTheGameRuns() throws Exception
		{
		field(game, "gameState").setByte(null, (byte) 2);
		call(board, "handleKey", new Class[] { int.class }, new Object[] { new Integer(53) });
		assertEquals(Boolean.FALSE, get(board, "needDrop"));
		field(game, "menuShown").setBoolean(board, true);
		call(board, "handleKey", new Class[] { int.class }, new Object[] { new Integer(53) });
		assertEquals(Boolean.TRUE, get(board, "needDrop"));
		}

	/** Two of a colour, or three of different colours, do not match. */
	@Test
	public void noRunNoMatch() throws Exception
		{
		cells()[6] = 1;
		cells()[7] = 1;
		cells()[8] = 3;
		cells()[12] = 1;
		call(board, "findMatches");
		byte[] state = (byte[]) get(board, "bufferE");
		for (int i = 0; i < state.length; i++)
			assertEquals(0, state[i]);
		assertEquals(0, ((Vector) get(board, "comboList")).size());
		}

	/** A run that takes in a cube which fell after a clear counts one more link of the chain. */
	@Test
	public void fallenCubeChains() throws Exception
		{
		cells()[6] = 4;
		cells()[7] = 4;
		cells()[8] = 4;
		((byte[]) get(board, "bufferD"))[8] = 1;
		call(board, "findMatches");
		Vector counters = (Vector) get(board, "attackList");
		assertEquals(1, counters.size());
		Object combo = ((Vector) get(board, "comboList")).elementAt(0);
		assertEquals(2, call(combo, "getChain"));
		}

	/** Garbage of 4 from column 5 lands as a three-cell block in the top row, pushed inside. */
	@Test
	public void garbageLandsOnTop() throws Exception
		{
		Object from = cell(5, 0);
		assertEquals(Boolean.TRUE, call(board, "dropGarbage", new Class[] { int.class, from.getClass(), boolean.class },
				new Object[] { new Integer(4), from, Boolean.FALSE }));
		assertEquals(0, cells()[140]);
		assertEquals(19, cells()[141]);
		assertEquals(20, cells()[142]);
		assertEquals(21, cells()[143]);
		}

	/** With no free row left the garbage waits in the queue, and drops once room is made. */
	@Test
	public void garbageWaitsForRoom() throws Exception
		{
		for (int i = 138; i < 144; i++)
			cells()[i] = 1;
		assertEquals(Boolean.FALSE, call(board, "dropGarbage", new Class[] { int.class, Class.forName("Cell"),
				boolean.class }, new Object[] { new Integer(30), null, Boolean.TRUE }));
		assertEquals(1, ((Vector) get(board, "moveListA")).size());
		for (int i = 138; i < 144; i++)
			cells()[i] = 0;
		assertEquals(Boolean.TRUE, call(board, "tryMoveAt", new Class[] { int.class, boolean.class },
				new Object[] { new Integer(-1), Boolean.FALSE }));
		assertEquals(0, ((Vector) get(board, "moveListA")).size());
		// 30 cells take two rows: 10/11/12 on top, 16/17/18 below.
		assertEquals(10, cells()[138]);
		assertEquals(12, cells()[143]);
		assertEquals(16, cells()[132]);
		assertEquals(18, cells()[137]);
		}

	/** The BOARD CLEAR power-up (3) empties the board above the bottom row and the garbage resting on it. */
	@Test
	public void boardClearPowerUp() throws Exception
		{
		for (int i = 0; i < 30; i++)
			cells()[i] = (byte) (1 + i % 5);
		int top = ((Integer) field(game, "boardCells2").get(null)).intValue();
		cells()[top] = 19;
		for (int i = top + 1; i < top + 5; i++)
			cells()[i] = 20;
		cells()[top + 5] = 21;
		call(board, "applyPowerUp", new Class[] { byte.class, boolean.class },
				new Object[] { new Byte((byte) 3), Boolean.FALSE });
		for (int i = 0; i < 6; i++)
			assertEquals(1 + i % 5, cells()[i]);
		for (int i = 6; i < 144; i++)
			assertEquals("cell " + i, 0, cells()[i]);
		}

	/** The packed board state the opponent receives rebuilds the same board, garbage included. */
	@Test
	public void boardStateSurvivesTheWire() throws Exception
		{
		byte[] sent = cells();
		int[] row = { 1, 2, 3, 4, 5, 1, 3, 3, 3, 3, 3, 2 };
		for (int i = 0; i < row.length; i++)
			sent[6 + i] = (byte) row[i];
		sent[30] = 5;
		sent[60] = 19;
		sent[61] = 20;
		sent[62] = 21;
		sent[72] = 1;                                  // so the run of 9s below starts mid-byte
		for (int i = 0; i < 6; i++)
			{
			sent[73 + i] = 9;                          // a run of a value of 8 or more
			sent[96 + i] = (byte) (i == 0 ? 10 : i == 5 ? 12 : 11); // a garbage row
			}
		call(board, "sendGameState");
		byte[] packet = (byte[]) get(board, "outBuffer");
		assertEquals(0x42, packet[0]);

		Object receiver = newBoard(board);
		call(receiver, "reset");
		setStatic(game, "current", receiver);
		call(board, "receiveGameState", new Class[] { DataInputStream.class },
				new Object[] { new DataInputStream(new ByteArrayInputStream(packet, 1, packet.length - 1)) });
		byte[] got = (byte[]) get(receiver, "boardCells");
		for (int i = 0; i < 144; i++)
			assertEquals("cell " + i, sent[i], got[i]);
		}

	// ---- reflection ----

	static Object cell(int column, int row) throws Exception
		{
		Constructor c = Class.forName("Cell").getDeclaredConstructor(int.class, int.class);
		c.setAccessible(true);
		return c.newInstance(new Object[] { new Integer(column), new Integer(row) });
		}

	static Field field(Class c, String name) throws Exception
		{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
		}

	static Object get(Object o, String name) throws Exception
		{
		return field(o.getClass(), name).get(o);
		}

	static void setStatic(Class c, String name, Object value) throws Exception
		{
		field(c, name).set(null, value);
		}

	static Object call(Object o, String name) throws Exception
		{
		return call(o, name, new Class[0], new Object[0]);
		}

	static Object call(Object o, String name, Class[] types, Object[] args) throws Exception
		{
		Method m = o.getClass().getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(o, args);
		}

	static sun.misc.Unsafe unsafe() throws Exception
		{
		Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		return (sun.misc.Unsafe) f.get(null);
		}
	}
