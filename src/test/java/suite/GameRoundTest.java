package suite;

import static org.junit.Assert.*;
import static suite.GameBoardTest.board;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Board rules of the game (swap, gravity, special cubes) and the best-of-3 round outcome, run
 * through Game's own methods. Game lives in the default package, so it is reached by reflection.
 * Boards are inactive Game(other) instances: no game thread, no network.
 */
public class GameRoundTest
	{
	private static Class<?> game;

	@BeforeClass
	public static void boot() throws Exception
		{
		Emulator.start();
		game = Class.forName("Game");
		Class<?> mid = Class.forName("Mid");
		call(mid, null, "initFonts");
		set(null, "frameBottomImage", call(mid, null, "loadImage", "/multi_frame_bottom.png"));
		// the side bar the active board draws for itself
		set(null, "boardImage", javax.microedition.lcdui.Image.createImage(4, 100));
		}

	@Before
	public void offline() throws Exception
		{
		// offline practice: nothing is sent to a server; the tutorial was done before
		set(null, "bonusEnabled", Boolean.TRUE);
		set(null, "tutorialMode", Boolean.FALSE);
		set(null, "gameState", Byte.valueOf((byte) 2));
		}

	@Test
	public void swapExchangesTwoCubesButNotGarbage() throws Exception
		{
		Object b = board();
		byte[] cells = cells(b);
		cells[6] = 1;
		cells[7] = 2;
		cursor(b, 0, 1);
		call(b, "markSwappableCells");
		byte[] slide = (byte[]) get(b, "cellOffsetX");
		assertEquals(1, slide[6]);
		assertEquals(-1, slide[7]);
		for (int i = 0; i < 3; i++)
			call(b, "advanceFrame");
		assertEquals(2, cells[6]);
		assertEquals(1, cells[7]);
		assertEquals(0, slide[6]);

		cells[8] = 19; // left end of a garbage block
		cursor(b, 1, 1);
		call(b, "markSwappableCells");
		assertEquals(0, slide[7]);
		assertEquals(0, slide[8]);
		}

	@Test
	public void gravityDropsCubesAndHoldsAGarbageBlockOnOneSupport() throws Exception
		{
		Object b = board();
		byte[] cells = cells(b);
		cells[0] = 1;
		cells[12] = 3; // row 2 over an empty row 1
		cells[1] = 2;
		cells[19] = 19; // block in row 3, columns 1..3, resting on cell 13 only
		cells[20] = 20;
		cells[21] = 21;
		cells[13] = 4;
		cells[7] = 5;
		settle(b);
		assertEquals(3, cells[6]);
		assertEquals(0, cells[12]);
		assertEquals(19, cells[19]);
		assertEquals(21, cells[21]);

		cells[13] = 0; // support gone: the block falls as one piece onto the cube in row 1
		settle(b);
		assertEquals(19, cells[13]);
		assertEquals(20, cells[14]);
		assertEquals(21, cells[15]);
		assertEquals(0, cells[19]);
		}

	/** The special cubes' branches of findMatches and of the fall, which no IT lines up (MatchIT matches plain colours). */
	@Test
	public void specialCubes() throws Exception
		{
		// moonwalk: a run of 9 slows the fall step from 10 to 2
		Object b = board();
		byte[] cells = cells(b);
		cells[6] = cells[7] = cells[8] = 9;
		call(b, "findMatches");
		assertEquals(2, get(b, "stepDelay"));

		// star (32 + colour) in a run clears every cube of its colour
		b = board();
		cells = cells(b);
		cells[6] = 32 + 1;
		cells[7] = cells[8] = 1;
		cells[20] = 1;
		cells[21] = 2;
		call(b, "findMatches");
		byte[] timers = (byte[]) get(b, "bufferE");
		assertEquals(1, timers[20]);
		assertEquals(0, timers[21]);

		// bomb: the matched bombs blow up the cubes next to them
		b = board();
		cells = cells(b);
		cells[6] = cells[7] = cells[8] = 7;
		cells[12] = 2;
		cells[13] = 3;
		cells[14] = 4;
		cells[16] = 5;
		call(b, "findMatches");
		for (int i = 0; i < 40; i++)
			call(b, "advanceFrame");
		assertEquals(0, cells[12]);
		assertEquals(0, cells[14]);
		assertEquals(0, cells[8]);
		assertEquals(5, cells[16]);

		// rain: a run of rain cubes drops rain rows on the opponent's board
		Object rival = board();
		b = board();
		set(null, "current", rival);
		set(b, "active", Boolean.TRUE);
		cells = cells(b);
		cells[6] = cells[7] = cells[8] = 6;
		call(b, "findMatches");
		call(b, "processFallingPieces");
		// five random cubes in rows from the top; a cube that starts a last row of its own is dropped
		byte[] top = cells(rival);
		int rain = 0;
		for (int i = 0; i < top.length; i++)
			if (top[i] != 0)
				{
				rain++;
				assertTrue(i >= 144 - 5 * 6);
				}
		assertTrue(rain >= 4 && rain <= 5);
		}

	@Test
	public void bestOfThreeRoundsDecideTheMatch() throws Exception
		{
		Object b = board();
		set(null, "inGame", Boolean.FALSE);
		int wins = ((Integer) get(null, Class.forName("MenuDialog"), "lives")).intValue();

		round(b, true);
		round(b, false);
		assertFalse((Boolean) get(b, "gameOver"));
		round(b, true);
		assertTrue((Boolean) get(b, "gameOver"));
		assertTrue((Boolean) get(null, "lastRoundWon"));
		assertArrayEquals(new int[] { 1, -1, 1 }, (int[]) get(null, "columnSlots"));
		assertEquals(wins + 1, ((Integer) get(null, Class.forName("MenuDialog"), "lives")).intValue());

		b = board();
		set(null, "inGame", Boolean.FALSE);
		round(b, false);
		round(b, false);
		assertTrue((Boolean) get(b, "gameOver"));
		assertFalse((Boolean) get(null, "lastRoundWon"));
		}

	/** The game server's -30 during a round (state 2): the same frame's send hands on the game state. */
	@Test
	public void rePromptDuringARoundSendsTheGameState() throws Exception
		{
		Object b = board();
		Object net = Class.forName("com.altatro.redstar.client.core.multiplayer.NetworkManager")
				.getMethod("getInstance", javax.microedition.midlet.MIDlet.class, String.class)
				.invoke(null, org.microemu.MIDletBridge.getCurrentMIDlet(), "CubedAddict");
		set(b, "connection", net);
		Field game = Class.forName("Mid").getDeclaredField("game");
		game.setAccessible(true);
		game.set(null, b);
		set(null, "gameReady", Boolean.TRUE);
		set(null, "currentMode", "rival");
		Field inbox = net.getClass().getDeclaredField("primaryInbox");
		inbox.setAccessible(true);
		((java.util.Vector) inbox.get(net)).addElement(new byte[] { -30 });
		set(null, "lastSendTime", Long.valueOf(0));
		call(b, "receivePackets");
		call(b, "processOutgoing");
		game.set(null, null);
		assertTrue(((Long) get(null, "lastSendTime")).longValue() != 0);
		}

	// ---- helpers ----

	private static void round(Object b, boolean won) throws Exception
		{
		set(null, "confirmed", Boolean.valueOf(won));
		call(b, "finishRound");
		}

	private static void settle(Object b) throws Exception
		{
		for (int i = 0; i < 50 && ((Boolean) call(b, "applyGravity")).booleanValue(); i++)
			;
		}

	private static void cursor(Object b, int x, int y) throws Exception
		{
		set(b, "cursorX", Integer.valueOf(x));
		set(b, "cursorY", Integer.valueOf(y));
		}

	private static byte[] cells(Object b) throws Exception
		{
		return (byte[]) get(b, "boardCells");
		}

	private static Object get(Object o, String name) throws Exception
		{
		return get(o, game, name);
		}

	private static Object get(Object o, Class<?> cls, String name) throws Exception
		{
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
		}

	private static void set(Object o, String name, Object value) throws Exception
		{
		Field f = game.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
		}

	private static Object call(Object o, String name) throws Exception
		{
		return call(game, o, name);
		}

	private static Object call(Class<?> cls, Object o, String name, Object... args) throws Exception
		{
		for (Method m : cls.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
				{
				m.setAccessible(true);
				return m.invoke(o, args);
				}
		throw new NoSuchMethodException(name);
		}
	}
