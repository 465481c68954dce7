package suite;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 13: the lounge server stops answering mid-session: CONNECTION LOST; then Quit from the menu ends the suite. */
public class ConnectionIT
	{
	@Test(timeout = 240000)
	public void connectionLostThenQuitEndsTheSuite() throws Exception
		{
		SuiteRun.startServers();
		final MIDlet mid = SuiteRun.startSuite();
		LoungeUser user = LoungeUser.connected(mid);
		user.keys(LoungeUser.LEFT_SOFT);
		assertTrue(user.await(1));
		assertEquals(Arrays.asList("PLAY NOW", "LOG IN"), user.menu());

		// the stand-in hangs: every one of its handlers waits for this lock
		final Object lock = SuiteRun.get(null, Class.forName("StandInServer"), "LOCK");
		Thread hang = new Thread(() ->
			{
			synchronized (lock)
				{
				try
					{
					Thread.sleep(600000);
					}
				catch (InterruptedException e)
					{
					// the server answers again
					}
				}
			});
		hang.start();
		try
			{
			// 40 s of silence, then ten unanswered keep-alives 5 s apart
			assertTrue(user.awaitValue(150000, "dialogText", "CONNECTION LOST"));
			assertTrue(user.await(1));
			assertEquals(Arrays.asList("PLAY NOW", "RETRY"), user.menu());
			}
		finally
			{
			hang.interrupt();
			}

		// menu, Quit: the game MIDlet ends and the emulator shows its MIDlet list; no thread of the suite is left
		user.closeNotice();
		user.openMenu();
		user.keys(LoungeUser.FIRE);
		assertTrue(SuiteRun.waitFor(20000, () -> MIDletBridge.getCurrentMIDlet() != mid
				&& MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet().getClass().getName().endsWith("Launcher")));
		assertEquals(Boolean.TRUE, SuiteRun.get(null, user.midClass, "quitting"));
		assertNull(SuiteRun.get(null, user.midClass, "lounge"));
		assertTrue(SuiteRun.waitFor(20000, () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.isAlive() && t.getName().startsWith("MIDletThread"))));
		}
	}
