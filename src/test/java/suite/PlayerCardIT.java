package suite;

import static org.junit.Assert.*;

import java.util.Collection;
import java.util.Map;

import org.junit.Test;

/**
 * Job 5: the player card from the online players list (profile, private message, add buddy, invite to chat); the
 * other player's inbox (read, delete, accept and deny a buddy request); the buddies list with the online notice
 * and remove.
 */
public class PlayerCardIT
	{
	@Test(timeout = 300000)
	public void playerCardBuddiesAndInbox() throws Exception
		{
		SuiteRun.startServers();
		SecondPhone pat = SecondPhone.start();
		try
			{
			final LoungeUser jam = pat.jamAndPat();
			Object patAccount = accounts().get("pat"), jamAccount = accounts().get("jam");
			field(patAccount, "tagLine", "best of 3");

			// CHAT, ONLINE PLAYERS, FIRE on pat: the card shows pat's profile
			openPatsCard(jam);
			assertTrue(jam.awaitValue(10000, "selectedPlayer.tagLine", "best of 3"));
			assertEquals(Boolean.TRUE, jam.get("hasBuddies"));
			assertEquals("pat", jam.get("selectedPlayer.alias"));

			// buttons CHALLENGE, INVITE TO CHAT, PRIVATE MESSAGE ("map"), ADD BUDDY, BACK
			jam.keys(LoungeUser.DOWN, LoungeUser.DOWN, LoungeUser.FIRE, '6', '2', '7', LoungeUser.FIRE);
			assertTrue(jam.awaitNotice("MESSAGE SENT"));
			jam.closeNotice();
			jam.keys(LoungeUser.FIRE);
			assertTrue(jam.awaitValue(10000, "hasBuddies", Boolean.TRUE) && jam.awaitValue(10000, "connecting", Boolean.FALSE));
			jam.keys(LoungeUser.DOWN, LoungeUser.DOWN, LoungeUser.DOWN, LoungeUser.FIRE);
			assertTrue(jam.awaitNotice("BUDDY REQUEST"));
			jam.closeNotice();

			// pat's INBOX: read the message and delete it (right soft key), deny the request (DOWN = DENY)
			pat.ask("choose INBOX");
			assertTrue(pat.await(20000, "state", "8"));
			assertTrue(SuiteRun.waitFor(10000, () -> pat.ask("names actionState.items").endsWith("|map|jam asks to join your buddies")));
			select(pat, 1);
			pat.keys(LoungeUser.FIRE);
			assertEquals("map", pat.get("selectedAction.text"));
			pat.keys(LoungeUser.LEFT_SOFT, LoungeUser.RIGHT_SOFT);
			assertTrue(pat.ask("names actionState.items").endsWith("|jam asks to join your buddies"));
			assertTrue(SuiteRun.waitFor(5000, () -> inbox(patAccount).size() == 2));
			select(pat, 1);
			pat.keys(LoungeUser.FIRE, LoungeUser.DOWN, LoungeUser.FIRE);
			assertTrue(SuiteRun.waitFor(5000, () -> inbox(patAccount).size() == 1));
			assertEquals("", pat.ask("names buddyList.items"));
			assertTrue(buddies(jamAccount).isEmpty());

			// asked again, pat accepts (UP = ALLOW): each is the other's buddy
			jam.keys(LoungeUser.FIRE);
			assertTrue(jam.awaitValue(10000, "hasBuddies", Boolean.TRUE) && jam.awaitValue(10000, "connecting", Boolean.FALSE));
			jam.keys(LoungeUser.DOWN, LoungeUser.DOWN, LoungeUser.DOWN, LoungeUser.FIRE);
			assertTrue(jam.awaitNotice("BUDDY REQUEST"));
			jam.closeNotice();
			assertTrue(SuiteRun.waitFor(10000, () -> pat.ask("names actionState.items").endsWith("|jam asks to join your buddies")));
			select(pat, 1);
			pat.keys(LoungeUser.FIRE, LoungeUser.UP, LoungeUser.FIRE);
			assertTrue(SuiteRun.waitFor(10000, () -> jam.names("buddyList.items").equals("pat")));
			assertEquals("jam", pat.ask("names buddyList.items"));
			assertEquals(1, inbox(patAccount).size());

			// pat quits (offline for jam), starts again and logs in: jam is told "pat is online"
			pat.keys(LoungeUser.LEFT_SOFT);
			if ("8".equals(pat.get("state")))
				pat.keys(LoungeUser.LEFT_SOFT);
			assertTrue(pat.await(10000, "state", "1"));
			pat.keys(LoungeUser.RIGHT_SOFT);
			assertTrue(pat.await(5000, "activeView", "2"));
			pat.keys(LoungeUser.FIRE);
			assertTrue(SuiteRun.waitFor(10000, () -> "0".equals(String.valueOf(jam.get("buddyList.items.0.flagIndex")))));
			// (the ticker shows each line some seconds, then drops it)
			assertTrue(SuiteRun.waitFor(30000, () -> !jam.get("messageQueue").toString().contains("pat is online")));
			pat.ask("again");
			assertTrue(SuiteRun.waitFor(60000, () -> "1".equals(String.valueOf(jam.get("buddyList.items.0.flagIndex")))));
			assertTrue(jam.get("messageQueue").toString().contains("pat is online"));

			// MY PEOPLE, pat's card: REMOVE BUDDY (CHALLENGE, INVITE TO CHAT, PRIVATE MESSAGE, REMOVE BUDDY, BACK)
			jam.keys(LoungeUser.LEFT_SOFT);
			assertTrue(jam.await(30));
			jam.keys(LoungeUser.LEFT_SOFT);
			assertTrue(jam.await(1));
			jam.choose("MY PEOPLE");
			assertTrue(jam.await(5));
			jam.keys(LoungeUser.FIRE);
			assertTrue(jam.awaitValue(10000, "hasBuddies", Boolean.TRUE) && jam.awaitValue(10000, "connecting", Boolean.FALSE));
			jam.keys(LoungeUser.DOWN, LoungeUser.DOWN, LoungeUser.DOWN, LoungeUser.FIRE);
			assertEquals("", jam.names("buddyList.items"));
			assertTrue(SuiteRun.waitFor(5000, () -> buddies(jamAccount).isEmpty()));

			// ONLINE PLAYERS, pat's card, INVITE TO CHAT: pat accepts, both are in one chat room
			jam.keys(LoungeUser.LEFT_SOFT);
			assertTrue(jam.await(1));
			openPatsCard(jam);
			assertTrue(jam.awaitValue(10000, "hasBuddies", Boolean.TRUE) && jam.awaitValue(10000, "connecting", Boolean.FALSE));
			jam.keys(LoungeUser.DOWN, LoungeUser.FIRE);
			assertTrue(pat.await(10000, "challengeActive", "true"));
			assertEquals("1", pat.get("challengeType"));
			pat.keys(LoungeUser.FIRE);
			assertTrue(jam.await(2));
			assertTrue(SuiteRun.waitFor(10000, () -> jam.names("chatList.items").equals("jam|pat")));
			assertTrue(pat.await(10000, "state", "2"));
			}
		finally
			{
			pat.close();
			}
		}

	/** UP / DOWN in the inbox list until that row is selected. */
	private static void select(SecondPhone phone, int row) throws Exception
		{
		for (int i = 0; i < 5 && !String.valueOf(row).equals(phone.get("actionState.selectedIndex")); i++)
			phone.keys(Integer.parseInt(phone.get("actionState.selectedIndex")) < row ? LoungeUser.DOWN : LoungeUser.UP);
		}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> accounts() throws Exception
		{
		return (Map<String, Object>) SuiteRun.get(null, Class.forName("StandInServer"), "accounts");
		}

	private static Collection<?> inbox(Object account) throws Exception
		{
		return (Collection<?>) SuiteRun.get(account, account.getClass(), "inbox");
		}

	private static Collection<?> buddies(Object account) throws Exception
		{
		return (Collection<?>) SuiteRun.get(account, account.getClass(), "buddies");
		}

	private static void field(Object o, String name, Object value) throws Exception
		{
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
		}

	/** From the main menu: CHAT, ONLINE PLAYERS (pat is the one listed), FIRE on pat opens the card. */
	static void openPatsCard(LoungeUser jam) throws Exception
		{
		jam.choose("CHAT");
		assertTrue(jam.await(30));
		jam.keys(LoungeUser.DOWN, LoungeUser.FIRE);
		assertTrue(jam.await(31));
		assertTrue(SuiteRun.waitFor(10000, () -> jam.names("chatList.items").equals("pat")));
		jam.keys(LoungeUser.FIRE);
		}
	}
