package suite;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 14: the log viewer (MIDlet-2 of the JAD) shows and scrolls the lines the game (MIDlet-1) logged in the same
 * emulator, and posts them to the stand-in server (success), then to a server URL added by hand that has no log
 * service (FAILED).
 */
public class LogViewerIT
	{
	@Test(timeout = 180000)
	public void viewScrollAndSendTheGamesLog() throws Exception
		{
		// the game's logger writes three lines, as the game logs what goes wrong
		SuiteRun.startServers();
		MIDlet mid = SuiteRun.startSuite();
		Class<?> log = SuiteRun.type(mid, "com.altatro.redstar.client.extra.LogMidlet");
		for (int i = 1; i <= 3; i++)
			log.getMethod("log", String.class).invoke(null, "Game.run() test failure " + i);
		LoungeUser user = LoungeUser.connected(mid);
		user.keys(LoungeUser.LEFT_SOFT);
		assertTrue(user.await(1));
		// Quit, then the viewer from the suite's MIDlet list
		user.openMenu();
		// the suite ends while the key is down: no release
		MIDletBridge.getMIDletAccess(mid).getDisplayAccess().keyPressed(LoungeUser.FIRE);
		assertTrue(SuiteRun.waitFor(20000, LoungeUser::launcherShown));
		MIDlet viewer = LoungeUser.startMidlet("Log Viewer");
		final Canvas canvas = (Canvas) LoungeUser.current();
		assertTrue(SuiteRun.waitFor(20000, () -> ((Integer) field(canvas, "lineCount")) >= 3));
		// a line the game logged, with its sequence number
		final String first = (String) ((Vector<?>) field(canvas, "logLines")).elementAt(0);
		assertTrue(first, first.matches("[0-9]+\\. .*\n"));

		// the viewer reads a record a pass: wait until it has all of them
		int count;
		do
			{
			count = (Integer) field(canvas, "lineCount");
			Thread.sleep(1000);
			}
		while (count != (Integer) field(canvas, "lineCount"));
		// scroll a line down, to the end ('6') and to the top ('4')
		key(viewer, LoungeUser.DOWN);
		assertEquals(1, field(canvas, "scrollOffset"));
		key(viewer, '6');
		assertEquals((Integer) field(canvas, "lineCount") - 1, field(canvas, "scrollOffset"));
		key(viewer, '4');
		assertEquals(0, field(canvas, "scrollOffset"));

		// '#': the send view lists the suite's server; YES posts the log there
		key(viewer, '#');
		assertEquals("http://127.0.0.1:7180", ((Vector<?>) field(canvas, "serverUrls")).elementAt(0));
		key(viewer, LoungeUser.FIRE);
		key(viewer, LoungeUser.LEFT);
		key(viewer, LoungeUser.FIRE);
		assertTrue(SuiteRun.waitFor(20000, () -> Boolean.TRUE.equals(field(canvas, "sendSucceeded"))));
		@SuppressWarnings("unchecked")
		List<String> posted = (List<String>) SuiteRun.get(null, Class.forName("StandInServer"), "postedLogs");
		assertEquals(1, posted.size());
		assertTrue(posted.get(0).startsWith(first));

		// Choose New Server, "Enter a new server url": a page with no log service, so sending FAILS
		key(viewer, LoungeUser.DOWN);
		key(viewer, LoungeUser.FIRE);
		key(viewer, LoungeUser.DOWN);
		key(viewer, LoungeUser.FIRE);
		assertTrue(SuiteRun.waitFor(5000, () -> LoungeUser.current() instanceof Form));
		Form form = (Form) LoungeUser.current();
		((TextField) form.get(0)).setString("http://127.0.0.1:7180/nolog");
		MIDletBridge.getMIDletAccess(viewer).getDisplayAccess().commandAction((Command) field(canvas, "okCommand"), form);
		assertTrue(SuiteRun.waitFor(5000, () -> LoungeUser.current() == canvas));
		key(viewer, LoungeUser.FIRE);
		key(viewer, LoungeUser.LEFT);
		key(viewer, LoungeUser.FIRE);
		assertTrue(SuiteRun.waitFor(20000, () -> Boolean.TRUE.equals(field(canvas, "sendFailed"))));
		assertEquals("http://127.0.0.1:7180/nolog", field(canvas, "selectedServer"));
		assertEquals(1, posted.size());
		}

	static void key(MIDlet m, int code) throws Exception
		{
		SuiteRun.key(m, code);
		Thread.sleep(100);
		}

	static Object field(Object canvas, String name) throws Exception
		{
		return SuiteRun.get(canvas, canvas.getClass(), name);
		}
	}
