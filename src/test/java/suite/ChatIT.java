package suite;

import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

/**
 * Job 4: two players join the public chat, each sees the other's lines and both in the member list; after leaving,
 * the online players page lists the other player, and with 36 others online it pages by 30.
 */
public class ChatIT
	{
	@Test(timeout = 240000)
	public void publicChatMembersAndOnlinePlayers() throws Exception
		{
		SuiteRun.startServers();
		SecondPhone pat = SecondPhone.start();
		try
			{
			final LoungeUser jam = pat.jamAndPat();

			// CHAT, PUBLIC CHAT on both phones
			pat.joinPublicChat(jam);
			assertTrue(pat.await(10000, "currentRoomId", "1"));
			assertTrue(SuiteRun.waitFor(10000, () -> jam.names("chatPanel.items").equals("you have joined chat|pat has joined chat")));

			// a line each way: "map" (keys 6 2 7) from jam, "jag" (5 2 4) from pat; the left soft key sends
			jam.keys('6', '2', '7', LoungeUser.LEFT_SOFT);
			assertTrue(SuiteRun.waitFor(10000, () -> pat.ask("names chatPanel.items").endsWith("|map")));
			pat.keys('5', '2', '4', LoungeUser.LEFT_SOFT);
			assertTrue(SuiteRun.waitFor(10000, () -> jam.names("chatPanel.items").endsWith("|jag")));
			Vector<?> lines = (Vector<?>) jam.get("chatPanel.items");
			Object owner = SuiteRun.get(lines.lastElement(), lines.lastElement().getClass(), "owner");
			assertEquals("pat", SuiteRun.get(owner, owner.getClass(), "alias"));

			// the menu's second row shows the member list: both players
			jam.openMenu();
			jam.keys(LoungeUser.DOWN, LoungeUser.FIRE);
			assertTrue(jam.awaitValue(5000, "menuOpen", Boolean.TRUE));
			assertEquals("jam|pat", jam.names("chatList.items"));

			// leave the room (menu row 4): pat sees it; then ONLINE PLAYERS lists pat, on one page
			jam.openMenu();
			while (((Integer) jam.get("lineX")).intValue() != 3)
				jam.keys(LoungeUser.DOWN);
			jam.keys(LoungeUser.FIRE);
			assertTrue(jam.await(30));
			assertTrue(SuiteRun.waitFor(10000, () -> pat.ask("names chatPanel.items").endsWith("|jam has left chat")));
			assertEquals("pat", pat.ask("names chatList.items"));
			jam.keys(LoungeUser.DOWN, LoungeUser.FIRE);
			assertTrue(jam.await(31));
			assertTrue(SuiteRun.waitFor(10000, () -> jam.names("chatList.items").equals("pat")));
			assertEquals(1, ((Integer) jam.get("scrollPosition")).intValue());

			// 35 more players online (p01 .. p35, sessions of the stand-in): 36 names, pages of 30
			onlinePlayers(35);
			jam.keys(LoungeUser.LEFT_SOFT);
			assertTrue(jam.await(30));
			if (((Integer) jam.get("selectedIndex")).intValue() == 0)
				jam.keys(LoungeUser.DOWN);
			jam.keys(LoungeUser.FIRE);
			assertTrue(jam.await(31));
			assertTrue(SuiteRun.waitFor(10000, () -> ((Vector<?>) jam.get("chatList.items")).size() == 31));
			String first = jam.names("chatList.items");
			assertTrue(first, first.startsWith("p01|p02|") && first.endsWith("|p30|GET MORE PLAYERS"));
			while (((Integer) jam.get("chatList.selectedIndex")).intValue() < 30)
				jam.keys(LoungeUser.DOWN);
			jam.keys(LoungeUser.FIRE);
			assertTrue(SuiteRun.waitFor(10000, () -> jam.names("chatList.items").equals("GET MORE PLAYERS|p31|p32|p33|p34|p35|pat")));
			assertEquals(0, jam.get("chatList.selectedIndex"));
			while (((Integer) jam.get("chatList.selectedIndex")).intValue() > 0)
				jam.keys(LoungeUser.UP);
			jam.keys(LoungeUser.FIRE);
			assertTrue(SuiteRun.waitFor(10000, () -> jam.names("chatList.items").equals(first)));
			}
		finally
			{
			pat.close();
			}
		}

	/** Logs in that many more players at the stand-in (accounts with a lounge session each, idle for now). */
	@SuppressWarnings("unchecked")
	private static void onlinePlayers(int n) throws Exception
		{
		Class<?> server = Class.forName("StandInServer");
		Constructor<?> account = declared("StandInServer$Account", String.class, String.class);
		Constructor<?> session = declared("StandInServer$LoungeSession", byte[].class);
		Constructor<?> link = declared("StandInServer$Link", Class.forName("StandInServer$Endpoint"), SocketAddress.class);
		synchronized (SuiteRun.get(null, server, "LOCK"))
			{
			for (int i = 1; i <= n; i++)
				{
				String name = (i < 10 ? "p0" : "p") + i;
				Object a = account.newInstance(name, "x"), s = session.newInstance(new byte[8]);
				Object l = link.newInstance(SuiteRun.get(null, server, "lounge"), new InetSocketAddress("127.0.0.1", 9));
				set(l, "lastHeard", Long.valueOf(System.currentTimeMillis()));
				set(s, "link", l);
				set(s, "account", a);
				set(a, "lounge", s);
				((Map<String, Object>) SuiteRun.get(null, server, "accounts")).put(name, a);
				((Map<String, Object>) SuiteRun.get(null, server, "loungeKeys")).put(name, s);
				}
			}
		}

	private static Constructor<?> declared(String name, Class<?>... types) throws Exception
		{
		Constructor<?> c = Class.forName(name).getDeclaredConstructor(types);
		c.setAccessible(true);
		return c;
		}

	private static void set(Object o, String name, Object value) throws Exception
		{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
		}
	}
