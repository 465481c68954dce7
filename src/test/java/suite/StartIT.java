package suite;

import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Job 1: the suite starts, shows its loading screen, and the lounge connects to the lounge server. */
public class StartIT
	{
	@Test(timeout = 120000)
	public void suiteStartsAndTheLoungeConnects() throws Exception
		{
		SuiteRun.startServers();
		final MIDlet mid = SuiteRun.startSuite();
		assertEquals("Mid", mid.getClass().getName());
		final Class<?> midClass = SuiteRun.type(mid, "Mid");
		final Class<?> loungeClass = SuiteRun.type(mid, "com.altatro.redstar.client.Lounge.LoungeScreen");
		final Class<?> netClass = SuiteRun.type(mid, "com.altatro.redstar.client.core.multiplayer.NetworkManager");
		assertTrue(SuiteRun.waitFor(60000, () -> SuiteRun.get(null, midClass, "lounge") != null));
		final Object lounge = SuiteRun.get(null, midClass, "lounge");
		// the loading screen, then the lounge: its connection to the lounge server reaches state 11 (up)
		assertTrue(SuiteRun.waitFor(60000, () ->
			{
			Object net = SuiteRun.get(lounge, loungeClass, "connection");
			return net != null && Integer.valueOf(11).equals(SuiteRun.call(net, netClass, "getLoungeState", new Class<?>[0]));
			}));
		assertNotEquals("CONNECTION ERROR", SuiteRun.get(lounge, loungeClass, "dialogText"));
		}
	}
