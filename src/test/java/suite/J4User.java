package suite;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Steps shared by J4's end-to-end tests (jobs 9, 11, 12, 14), on top of LoungeUser. */
final class J4User
	{
	/** The URLs the suite hands to the phone (platformRequest): headless MicroEmulator reports each as a message. */
	static final Vector<String> platformRequests = new Vector<String>();

	static
		{
		Message.addListener((level, title, text, t) ->
			{
			String marker = "handle the following URL: ";
			if (text != null && text.indexOf(marker) >= 0)
				platformRequests.addElement(text.substring(text.indexOf(marker) + marker.length()));
			});
		}

	/**
	 * From the suite's start: PLAY NOW, back to the main menu, LOG IN, "Create new account", alias and password
	 * "adg" on the keypad, submit; ends on the full main menu.
	 */
	static LoungeUser newAccount(MIDlet mid) throws Exception
		{
		LoungeUser user = LoungeUser.connected(mid);
		user.createAccount('2', '3', '4');
		assertEquals(8, user.menu().size());
		return user;
		}

	/** The phone's current screen. */
	static Displayable current()
		{
		return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().getCurrent();
		}

	static boolean launcherShown()
		{
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		return m != null && m.getClass().getName().endsWith("Launcher");
		}

	/**
	 * Starts the suite's MIDlet of that name (from its JAD: "Log Viewer" is MIDlet-2) in the running emulator, through
	 * the host-side fix org.microemu.app.StartMIDlet (MicroEmulator 2.0.4's launcher always starts MIDlet-1).
	 */
	static MIDlet startMidlet(String name) throws Exception
		{
		final MIDlet m = org.microemu.app.StartMIDlet.start(name);
		assertNotNull("no MIDlet " + name + " in the suite", m);
		assertTrue(SuiteRun.waitFor(20000, () -> MIDletBridge.getCurrentMIDlet() == m && current() != null));
		return m;
		}
	}
