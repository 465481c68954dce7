package suite;

import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

/** Job 9: tournaments (list, details, register, ranks) and the game leaderboards, a page at a time. */
public class TournamentIT
	{
	@Test(timeout = 180000)
	public void tournamentsRegisterRanksAndLeaderboardPages() throws Exception
		{
		SuiteRun.startServers();
		seedPlayers(30);
		LoungeUser user = LoungeUser.newAccount(SuiteRun.startSuite());

		// TOURNAMENTS: the server's four, then HIGH STAKES costs 10 coins and a new player has none
		user.keys(LoungeUser.DOWN, LoungeUser.FIRE);
		assertTrue(user.await(6));
		user.keys(LoungeUser.FIRE);
		assertTrue(user.await(11));
		assertTrue(SuiteRun.waitFor(20000, () -> user.menu().size() == 4));
		assertEquals(Arrays.asList("WEEKLY CUP", "HIGH STAKES", "NEXT CUP", "LAST CUP"), user.menu());
		user.keys(LoungeUser.DOWN, LoungeUser.FIRE);
		assertTrue(user.await(9));
		user.keys(LoungeUser.FIRE);
		user.awaitNoticeOpen();
		assertEquals("You do not have enough coins.This tournament costs 10 coins", user.get("dialogTitle"));
		user.closeNotice();
		assertEquals(-1, user.get("listEnd"));

		// WEEKLY CUP is free: REGISTER, then VIEW RANKS lists the new player
		user.keys(LoungeUser.LEFT_SOFT);
		assertTrue(user.await(11));
		user.keys(LoungeUser.UP, LoungeUser.FIRE);
		assertTrue(user.await(9));
		assertEquals("WEEKLY CUP", ((Vector<?>) user.get("messages2")).elementAt(2));
		user.keys(LoungeUser.FIRE);
		assertTrue(user.awaitValue(10000, "dialogText", "SUCCESS"));
		user.closeNotice();
		user.keys(LoungeUser.RIGHT, LoungeUser.FIRE);
		assertTrue(user.await(12));
		assertTrue(SuiteRun.waitFor(10000, () -> ((Vector<?>) user.get("chatLines2")).contains("adg")));

		// GAME LEADERBOARD, MOST WINS: 30 ranked players come 25 a page with GET MORE SCORES rows
		user.keys(LoungeUser.LEFT_SOFT);
		assertTrue(user.await(9));
		user.keys(LoungeUser.LEFT_SOFT);
		assertTrue(user.await(11));
		user.keys(LoungeUser.LEFT_SOFT);
		assertTrue(user.await(6));
		user.keys(LoungeUser.DOWN, LoungeUser.FIRE);
		assertTrue(user.await(10));
		assertTrue(SuiteRun.waitFor(20000, () -> user.menu().size() == 3));
		user.keys(LoungeUser.FIRE);
		assertTrue(user.await(12));
		assertTrue(SuiteRun.waitFor(10000, () -> rows(user).size() == 26));
		assertEquals("LabelItem", rows(user).lastElement().getClass().getSimpleName());
		for (int i = 0; i < 25; i++)
			user.keys(LoungeUser.DOWN);
		user.keys(LoungeUser.FIRE);
		assertTrue(user.awaitValue(10000, "listOffset", 26));
		assertTrue(((Vector<?>) user.get("chatLines2")).contains("p30"));
		assertEquals(6, rows(user).size());
		// the first row now goes back a page
		user.keys(LoungeUser.FIRE);
		assertTrue(user.awaitValue(10000, "listOffset", 1));
		assertTrue(((Vector<?>) user.get("chatLines2")).contains("p01"));
		}

	static Vector<?> rows(LoungeUser user) throws Exception
		{
		return (Vector<?>) user.get("messagePanel.items");
		}

	/** Other players on the server, each with one game played: p01 (99 wins) .. pNN. */
	@SuppressWarnings("unchecked")
	static void seedPlayers(int n) throws Exception
		{
		Class<?> server = Class.forName("StandInServer");
		Class<?> account = Class.forName("StandInServer$Account");
		Constructor<?> make = account.getDeclaredConstructor(String.class, String.class);
		make.setAccessible(true);
		Field games = account.getDeclaredField("games");
		Field wins = account.getDeclaredField("matchesWon");
		games.setAccessible(true);
		wins.setAccessible(true);
		Map<String, Object> accounts = (Map<String, Object>) SuiteRun.get(null, server, "accounts");
		for (int i = 1; i <= n; i++)
			{
			String alias = (i < 10 ? "p0" : "p") + i;
			Object a = make.newInstance(alias, "pw");
			games.setInt(a, 1);
			wins.setInt(a, 100 - i);
			accounts.put(alias, a);
			}
		}
	}
