package suite;

import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;


/**
 * Job 8: the shop. A new account ("jam", 0 coins) wins a match against a second phone (+3 coins), sees
 * the prices in the shop, buys BUTTON REVERSE (3 coins), is refused the next one (not enough coins), and
 * fires the power-up with the left soft key in the next match: the opponent's keys are reversed.
 */
public class ShopIT
	{
	static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	MIDlet mid;
	Class<?> midClass, gameClass, loungeClass;
	LoungeUser jam;

	@Test(timeout = 600000)
	public void buyAPowerUpWithCoinsAndUseIt() throws Exception
		{
		SuiteRun.startServers();
		mid = SuiteRun.startSuite();
		midClass = SuiteRun.type(mid, "Mid");
		gameClass = SuiteRun.type(mid, "Game");
		loungeClass = SuiteRun.type(mid, "com.altatro.redstar.client.Lounge.LoungeScreen");
		jam = LoungeUser.connected(mid);
		SecondPhone b = SecondPhone.start();
		try
			{
			jam.createAccount('5', '2', '6');
			assertTrue(SuiteRun.waitFor(60000, () -> "11".equals(b.ask("net"))));

			// a won match earns coins
			jam.choose("PLAY NOW");
			assertTrue(jam.await(29));
			playNow();
			assertTrue(SuiteRun.waitFor(30000, () -> Boolean.TRUE.equals(stat("tutorialShown"))));
			keys(54, 53);
			b.ask("keys " + FIRE);
			assertTrue(SuiteRun.waitFor(30000, () -> "true".equals(b.ask("game tutorialShown"))));
			b.ask("keys 54 53");
			startMatch(b);
			assertTrue(b.loseTwoRounds(mid));
			assertEquals(Boolean.TRUE, stat("lastRoundWon"));
			keys(56, 53);
			b.ask("keys 56 53");

			// the shop: prices, a buy with the coins won, and a refusal without enough coins
			assertTrue(SuiteRun.waitFor(60000, () -> SuiteRun.get(null, midClass, "lounge") != null && jam.loungeState() == 11 && jam.await(29)));
			jam.keys(LEFT_SOFT);
			assertTrue(jam.await(1));
			jam.choose("SHOP");
			assertTrue(jam.await(19));
			jam.keys(FIRE);
			assertTrue(jam.await(20));
			assertEquals("3,5,8,10,10,20", join((int[]) jam.get("digigoodPrices")));
			assertEquals(0, ((Number) jam.get("selectedIndex")).intValue());
			jam.keys(FIRE, FIRE, FIRE);
			assertTrue(jam.awaitValue(10000, "buddyNameText", "BOUGHT FOR 3 COINS. 0 COINS LEFT"));
			jam.keys(FIRE, FIRE, FIRE);
			assertTrue(jam.awaitValue(10000, "buddyNameText", "NOT ENOUGH COINS: THIS COSTS 3, YOU HAVE 0"));

			// the next match: the power-up is held, and the left soft key fires it at the opponent
			jam.keys(FIRE, LEFT_SOFT);
			assertTrue(jam.await(19));
			jam.keys(LEFT_SOFT);
			assertTrue(jam.await(1));
			jam.choose("PLAY NOW");
			assertTrue(jam.await(29));
			playNow();
			assertTrue(SuiteRun.waitFor(30000, () -> "3".equals(b.ask("get RubiksCanvas state"))));
			// (the guest phone first closes the lounge's notice to join up)
			assertTrue(SuiteRun.waitFor(30000, () ->
				{
				b.ask("keys " + FIRE);
				Thread.sleep(1000);
				return !"null".equals(b.ask("get Mid game"));
				}));
			assertTrue(SuiteRun.waitFor(60000, () -> SuiteRun.get(null, midClass, "game") != null
				&& ((Number) stat("hostRank")).intValue() == 1));
			startMatch(b);
			keys(LEFT_SOFT);
			assertTrue(SuiteRun.waitFor(10000, () -> ((Number) stat("ownEffect")).intValue() == 1 && ((Number) stat("hostRank")).intValue() == 0));
			assertTrue(SuiteRun.waitFor(10000, () -> "1".equals(b.ask("game leftPowerupTimer"))));

			// A leaves the match from the pause menu (Exit Game, YES): A is back at the lounge, B is told (job 10)
			assertTrue(SuiteRun.waitFor(10000, () ->
				{
				if (!Boolean.TRUE.equals(stat("cancelVisible")))
					keys(RIGHT_SOFT);
				Thread.sleep(300);
				return Boolean.TRUE.equals(stat("cancelVisible"));
				}));
			keys(56, 56, 56, 53);
			assertTrue(SuiteRun.waitFor(5000, () -> Boolean.TRUE.equals(stat("confirmQuit"))));
			keys(52, 53);
			assertTrue(SuiteRun.waitFor(10000, () -> SuiteRun.get(null, midClass, "game") == null && SuiteRun.get(null, midClass, "lounge") != null));
			assertTrue(SuiteRun.waitFor(10000, () -> "OPPONENT QUIT".equals(b.ask("get MenuDialog title"))));
			// OK: B practises again while the server looks for a match
			b.ask("keys 53");
			assertTrue(SuiteRun.waitFor(10000, () -> "false".equals(b.ask("get MenuDialog visible")) && "practice".equals(b.ask("game opponentName"))));
			}
		finally
			{
			b.close();
			}
		}

	/** FIRE on the PLAY NOW screen (a game starts once the lounge hands over). */
	void playNow() throws Exception
		{
		keys(FIRE);
		assertTrue(SuiteRun.waitFor(30000, () -> SuiteRun.get(null, midClass, "game") != null));
		}

	/** The two are paired; both press START and the match runs. */
	void startMatch(SecondPhone b) throws Exception
		{
		assertTrue(SuiteRun.waitFor(30000, () -> SuiteRun.get(null, gameClass, "currentMode") != null && !"null".equals(b.ask("game currentMode"))));
		keys(RIGHT_SOFT);
		b.ask("keys " + RIGHT_SOFT);
		assertTrue(SuiteRun.waitFor(30000, () -> stat("gameState").equals((byte) 2) && "2".equals(b.ask("game gameState"))));
		}

	Object stat(String name) throws Exception
		{
		return SuiteRun.get(SuiteRun.get(null, midClass, "game"), gameClass, name);
		}

	void keys(int... codes) throws Exception
		{
		for (int c : codes)
			SuiteRun.key(mid, c);
		}

	static String join(int[] a)
		{
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < a.length; i++)
			s.append(i == 0 ? "" : ",").append(a[i]);
		return s.toString();
		}
	}
