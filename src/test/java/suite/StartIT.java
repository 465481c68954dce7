package suite;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * Job 1: the suite starts, shows its loading screen, and the lounge connects to the lounge server; with the server
 * down it offers RETRY CONNECTION, which connects once the server is up.
 */
public class StartIT
	{
	@Test(timeout = 150000)
	public void suiteStartsAndTheLoungeConnectsOnRetryOnceTheServerIsUp() throws Exception
		{
		final MIDlet mid = SuiteRun.startSuite();
		assertEquals("Mid", mid.getClass().getName());
		final LoungeUser user = new LoungeUser(mid);
		// the loading screen (state 0) counts up to 100 %, then the PLAY NOW screen (29) tells the server is not there
		assertTrue(SuiteRun.waitFor(60000, () -> SuiteRun.get(null, user.midClass, "lounge") != null));
		assertTrue(user.awaitValue(60000, "loadPercent", Integer.valueOf(100)));
		assertTrue(user.awaitValue(60000, "dialogText", "CONNECTION ERROR"));
		assertTrue(user.await(29));
		user.closeNotice();
		user.keys(LoungeUser.LEFT_SOFT);
		assertTrue(user.await(1));
		assertEquals(Arrays.asList("PLAY NOW", "RETRY"), user.menu());
		assertEquals("CONNECTION", ((String[]) user.get("itemDescs"))[1]);

		SuiteRun.startServers();
		user.keys(LoungeUser.DOWN, LoungeUser.FIRE);
		// connected (11): the menu offers logging in instead of the retry
		assertTrue(SuiteRun.waitFor(60000, () -> user.loungeState() == 11));
		assertTrue(SuiteRun.waitFor(20000, () -> Arrays.asList("PLAY NOW", "LOG IN").equals(user.menu())));
		assertEquals(Boolean.FALSE, user.get("blocked"));
		}
	}
