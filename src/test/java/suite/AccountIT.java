package suite;

import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Map;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * Job 2: create an account (a too-short alias or password is refused, a taken name gets suggestions), log in again
 * on the next start from the stored profile, edit the profile.
 */
public class AccountIT
	{
	@Test(timeout = 180000)
	public void createAccountLogInOnTheNextStartEditProfile() throws Exception
		{
		SuiteRun.startServers();
		// another player already has the name "adg"
		Constructor<?> account = Class.forName("StandInServer$Account").getDeclaredConstructor(String.class, String.class);
		account.setAccessible(true);
		Map<String, Object> accounts = accounts();
		accounts.put("adg", account.newInstance("adg", "other"));

		MIDlet mid = SuiteRun.startSuite();
		final LoungeUser user = new LoungeUser(mid);
		assertTrue(SuiteRun.waitFor(60000, () -> SuiteRun.get(null, user.midClass, "lounge") != null && user.loungeState() == 11));
		assertTrue(user.await(29));
		user.keys(LoungeUser.LEFT_SOFT);
		assertTrue(user.await(1));
		assertEquals(Arrays.asList("PLAY NOW", "LOG IN"), user.menu());
		user.keys(LoungeUser.DOWN, LoungeUser.FIRE);
		assertTrue(user.await(28));
		// "Create new account": alias "ad", password "gj" (keypad 2 3, 4 5)
		user.keys(LoungeUser.FIRE);
		assertTrue(user.await(4));
		user.keys('2', '3', LoungeUser.DOWN, '4', '5', LoungeUser.RIGHT_SOFT);
		assertTrue(user.awaitValue(5000, "dialogTitle", "NAME NEEDS TO BE AT LEAST 3 CHARACTERS"));
		user.closeNotice();
		user.keys(LoungeUser.UP, '4', LoungeUser.RIGHT_SOFT);
		assertTrue(user.awaitValue(5000, "dialogTitle", "PASSWORD NEEDS TO BE AT LEAST 3 CHARACTERS"));
		assertEquals(1, accounts.size());
		user.closeNotice();
		user.keys(LoungeUser.DOWN, '6', LoungeUser.RIGHT_SOFT);
		// "adg" is taken: the server's suggestions are shown and the first one fills the alias
		assertTrue(user.awaitValue(10000, "dialogText", "NAME TAKEN"));
		assertEquals(Arrays.asList("adg1", "adg2", "adg3"), Arrays.asList((String[]) user.get("nameOptions")));
		assertEquals("adg1", user.get("localPlayer.alias"));
		user.closeNotice();
		user.keys(LoungeUser.RIGHT_SOFT);
		assertTrue(user.awaitValue(10000, "accountDone", Boolean.TRUE));
		assertEquals("gjm", SuiteRun.get(accounts.get("adg1"), accounts.get("adg1").getClass(), "password"));
		user.keys(LoungeUser.FIRE);
		assertTrue(user.await(1));

		// Quit from the lounge's menu, then start the game again from the phone's MIDlet list
		user.openMenu();
		user.keys(LoungeUser.FIRE);
		mid = LoungeUser.startAgainFromLauncher(mid);
		final LoungeUser again = new LoungeUser(mid);
		assertTrue(SuiteRun.waitFor(60000, () -> SuiteRun.get(null, again.midClass, "lounge") != null && again.loungeState() == 11));
		assertTrue(SuiteRun.waitFor(20000, () -> Boolean.TRUE.equals(again.get("com.altatro.redstar.client.Lounge.LoungeScreen", "debugMode"))));
		assertEquals("adg1", again.get("localPlayer.alias"));

		// MY PROFILE, EDIT PROFILE: gender M, e-mail "ad"
		assertTrue(again.await(29));
		again.keys(LoungeUser.LEFT_SOFT);
		assertTrue(again.await(1));
		again.keys(LoungeUser.DOWN, LoungeUser.DOWN, LoungeUser.DOWN, LoungeUser.FIRE);
		assertTrue(again.await(3));
		assertEquals(Arrays.asList("STATS", "EDIT PROFILE"), again.menu());
		again.keys(LoungeUser.DOWN, LoungeUser.FIRE);
		assertTrue(again.await(4));
		again.keys(LoungeUser.DOWN, LoungeUser.DOWN, LoungeUser.RIGHT, LoungeUser.DOWN, LoungeUser.DOWN, '2', '3', LoungeUser.RIGHT_SOFT);
		final Object stored = accounts.get("adg1");
		assertTrue(SuiteRun.waitFor(10000, () -> "ad".equals(SuiteRun.get(stored, stored.getClass(), "email"))));
		assertEquals((byte) 'M', SuiteRun.get(stored, stored.getClass(), "gender"));
		again.keys(LoungeUser.LEFT_SOFT);
		assertTrue(again.await(3));
		assertEquals("ad", again.get("localPlayer.email"));
		}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> accounts() throws Exception
		{
		return (Map<String, Object>) SuiteRun.get(null, Class.forName("StandInServer"), "accounts");
		}
	}
