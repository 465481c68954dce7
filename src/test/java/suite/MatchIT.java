package suite;

import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * Job 7: PLAY NOW on two phones. This JVM's phone (A) and a second phone in a child JVM (B, the same
 * JAD, driven by the script lines of {@link SecondPhone}) both press PLAY NOW: each logs in to the game server
 * and joins a room, practises (the first-run tutorial is left), the stand-in pairs them, both press
 * START, A swaps cubes into a match while B raises rows until its board tops out: round result, round 2,
 * game over (A 2:0), rematch, a second match, and back to the lounge.
 */
public class MatchIT
	{
	static final int FIRE = -5, RIGHT_SOFT = -7;

	MIDlet mid;
	Class<?> midClass, gameClass;

	@Test(timeout = 600000)
	public void bestOfThreeBetweenTwoPhones() throws Exception
		{
		SuiteRun.startServers();
		mid = SuiteRun.startSuite();
		midClass = SuiteRun.type(mid, "Mid");
		gameClass = SuiteRun.type(mid, "Game");
		SecondPhone b = SecondPhone.start();
		try
			{
			assertTrue(SuiteRun.waitFor(60000, () -> loungeUp()));
			assertTrue(SuiteRun.waitFor(60000, () -> "11".equals(b.ask("net"))));

			// A: PLAY NOW, the first-run tutorial starts; A leaves it and practises while the server looks
			SuiteRun.key(mid, FIRE);
			assertTrue(SuiteRun.waitFor(30000, () -> game() != null && Boolean.TRUE.equals(stat("tutorialShown"))));
			keys(54, 53);
			// keys pressed while the tutorial's screen still opens are dropped: press them again
			for (int i = 0; i < 3 && !SuiteRun.waitFor(4000, () -> Boolean.FALSE.equals(stat("tutorialMode"))); i++)
				keys(54, 53);
			assertEquals(Boolean.FALSE, stat("tutorialMode"));
			assertEquals("practice", mine("opponentName"));
			assertEquals((byte) 1, stat("gameState"));

			// B: PLAY NOW as well: the stand-in pairs the two into one room ("Match up found!")
			b.ask("keys " + FIRE);
			assertTrue(SuiteRun.waitFor(30000, () -> "true".equals(b.ask("game tutorialShown"))));
			b.ask("keys 54 53");
			assertTrue(SuiteRun.waitFor(30000, () -> stat("currentMode") != null));

			// both press START: the match runs
			keys(RIGHT_SOFT);
			b.ask("keys " + RIGHT_SOFT);
			assertTrue(SuiteRun.waitFor(30000, () -> stat("gameState").equals((byte) 2) && "2".equals(b.ask("game gameState"))));

			// A swaps two cubes into a run of three: they clear and score
			assertTrue(SuiteRun.waitFor(60000, () ->
				{
				// no such pair yet: '0' raises a new row of cubes
				if (!swapIntoMatch())
					keys(48);
				Thread.sleep(2000);
				return ((int[]) mine("rowCounts"))[0] > 0;
				}));

			// round 1: B raises rows until its board tops out; A wins the round
			assertTrue(b.topOut("3"));
			assertTrue(SuiteRun.waitFor(30000, () -> stat("gameState").equals((byte) 3)));
			assertEquals(Boolean.TRUE, stat("confirmed"));
			assertEquals("false", b.ask("game confirmed"));

			// both press START for round 2
			keys(RIGHT_SOFT);
			b.ask("keys " + RIGHT_SOFT);
			assertTrue(SuiteRun.waitFor(30000, () -> stat("gameState").equals((byte) 2) && stat("phase").equals((byte) 1)));

			// round 2 ends the match 2:0: game over on both phones
			assertTrue(b.topOut("4"));
			assertTrue(SuiteRun.waitFor(30000, () -> stat("gameState").equals((byte) 4)));
			assertEquals(Boolean.TRUE, stat("lastRoundWon"));
			assertEquals("false", b.ask("game lastRoundWon"));

			// REMATCH on both: a new match starts from round 1
			keys(53);
			b.ask("keys 53");
			assertTrue(SuiteRun.waitFor(60000, () -> stat("gameState").equals((byte) 2) && stat("phase").equals((byte) 0)
				&& "2".equals(b.ask("game gameState"))));

			// it ends 2:0 too, then BACK TO MAIN MENU on both: the lounge again
			assertTrue(b.loseTwoRounds(mid));
			keys(56, 53);
			b.ask("keys 56 53");
			assertTrue(SuiteRun.waitFor(30000, () -> SuiteRun.get(null, midClass, "lounge") != null && game() == null));
			assertTrue(SuiteRun.waitFor(30000, () -> "3".equals(b.ask("get RubiksCanvas state"))));
			}
		finally
			{
			b.close();
			}
		}

	/** Finds two neighbours in a row whose swap lines up three of one colour, moves the cursor there and swaps. */
	boolean swapIntoMatch() throws Exception
		{
		byte[] cells = (byte[]) mine("boardCells");
		for (int y = 1; y < 11; y++)
			for (int x = 0; x < 5; x++)
				{
				byte[] c = cells.clone();
				int n = x + 6 * y;
				if (c[n] < 1 || c[n] > 5 || c[n + 1] < 1 || c[n + 1] > 5 || c[n] == c[n + 1])
					continue;
				byte t = c[n];
				c[n] = c[n + 1];
				c[n + 1] = t;
				if (!runAt(c, n) && !runAt(c, n + 1))
					continue;
				// the cursor's left cell goes to (x, y): 52/54 move it left/right, 56/50 down/up
				for (int i = 0; i < 12 && (Integer) mine("cursorX") != x; i++)
					keys((Integer) mine("cursorX") < x ? 54 : 52);
				for (int i = 0; i < 12 && (Integer) mine("cursorY") != y; i++)
					keys((Integer) mine("cursorY") < y ? 50 : 56);
				keys(53);
				return true;
				}
		return false;
		}

	static boolean runAt(byte[] c, int n)
		{
		int x = n % 6, v = c[n], h = 1, w = 1;
		for (int i = x - 1; i >= 0 && c[n - x + i] == v; i--)
			h++;
		for (int i = x + 1; i < 6 && c[n - x + i] == v; i++)
			h++;
		for (int i = n - 6; i >= 6 && c[i] == v; i -= 6)
			w++;
		for (int i = n + 6; i < c.length && c[i] == v; i += 6)
			w++;
		return h >= 3 || w >= 3;
		}

	boolean loungeUp() throws Exception
		{
		Object lounge = SuiteRun.get(null, midClass, "lounge");
		if (lounge == null)
			return false;
		Object net = SuiteRun.get(lounge, lounge.getClass(), "connection");
		return net != null && Integer.valueOf(11).equals(SuiteRun.call(net, net.getClass(), "getLoungeState", new Class<?>[0]))
			&& ((Number) SuiteRun.get(lounge, lounge.getClass(), "state")).intValue() == 29;
		}

	Object game() throws Exception
		{
		return SuiteRun.get(null, midClass, "game");
		}

	Object stat(String name) throws Exception
		{
		return SuiteRun.get(null, gameClass, name);
		}

	Object mine(String name) throws Exception
		{
		return SuiteRun.get(game(), gameClass, name);
		}

	void keys(int... codes) throws Exception
		{
		for (int c : codes)
			SuiteRun.key(mid, c);
		}
	}
