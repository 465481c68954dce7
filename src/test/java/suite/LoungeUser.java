package suite;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * A user at the lounge of a running suite (see SuiteRun): presses keys once the lounge takes them and reads the
 * lounge's state by field name (dotted paths, e.g. "localPlayer.alias"; a number picks an item of a Vector).
 */
final class LoungeUser
	{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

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

	final MIDlet mid;
	final Class<?> midClass;

	LoungeUser(MIDlet mid) throws Exception
		{
		this.mid = mid;
		midClass = SuiteRun.type(mid, "Mid");
		}

	/** Waits until the suite's lounge has connected to the lounge server and shows its start screen. */
	static LoungeUser connected(MIDlet mid) throws Exception
		{
		LoungeUser user = new LoungeUser(mid);
		if (!SuiteRun.waitFor(60000, () -> SuiteRun.get(null, user.midClass, "lounge") != null && user.loungeState() == 11)
				|| !user.await(29))
			throw new AssertionError("the lounge does not connect");
		return user;
		}

	/** From the suite's start: a new account "adg" (see createAccount); ends on the full main menu. */
	static LoungeUser newAccount(MIDlet mid) throws Exception
		{
		LoungeUser user = connected(mid);
		user.createAccount('2', '3', '4');
		if (user.menu().size() != 8)
			throw new AssertionError("not the full main menu: " + user.menu());
		return user;
		}

	/** From the start screen: LOG IN, "Create new account", the alias on those keys, password "adg", submit; ends on the main menu. */
	void createAccount(int... alias) throws Exception
		{
		keys(LEFT_SOFT);
		await(1);
		keys(DOWN, FIRE);
		await(28);
		keys(FIRE);
		await(4);
		keys(alias);
		keys(DOWN, '2', '3', '4', RIGHT_SOFT);
		if (!awaitValue(10000, "accountDone", Boolean.TRUE))
			throw new AssertionError("no account");
		keys(FIRE);
		if (!await(1))
			throw new AssertionError("no main menu");
		}

	/** From the main menu: moves to the row with that label and opens it. */
	void choose(String row) throws Exception
		{
		int target = menu().indexOf(row);
		while (((Integer) get("selectedIndex")).intValue() != target)
			keys(((Integer) get("selectedIndex")).intValue() < target ? DOWN : UP);
		keys(FIRE);
		}

	/** The value of a lounge field, or of a field of one of its fields ("a.b"). */
	Object get(String path) throws Exception
		{
		Object o = SuiteRun.get(null, midClass, "lounge");
		for (String name : path.split("\\."))
			o = name.matches("\\d+") ? ((Vector<?>) o).elementAt(Integer.parseInt(name)) : SuiteRun.get(o, o.getClass(), name);
		return o;
		}

	/** The alias (players) or text (chat lines, labels) of each item of a lounge list ("chatList.items"), joined by '|'. */
	String names(String path) throws Exception
		{
		return names((Vector<?>) get(path));
		}

	static String names(Vector<?> items) throws Exception
		{
		StringBuilder b = new StringBuilder();
		for (Object o : items)
			{
			String name = "alias";
			try
				{
				o.getClass().getDeclaredField(name);
				}
			catch (NoSuchFieldException e)
				{
				name = "text";
				}
			b.append(b.length() > 0 ? "|" : "").append(SuiteRun.get(o, o.getClass(), name));
			}
		return b.toString();
		}

	/** The rows of the menu shown (empty while there is none). */
	List<String> menu() throws Exception
		{
		String[] rows = (String[]) get("fieldNames");
		return rows == null ? Collections.<String>emptyList() : Arrays.asList(rows);
		}

	/** A static field of a suite class. */
	Object get(String className, String field) throws Exception
		{
		return SuiteRun.get(null, SuiteRun.type(mid, className), field);
		}

	/** Waits until the lounge shows the given screen (state) with no transition running, so it takes keys. */
	boolean await(int state) throws Exception
		{
		return SuiteRun.waitFor(20000, () -> SuiteRun.get(null, midClass, "lounge") != null
				&& Integer.valueOf(state).equals(((Number) get("state")).intValue())
				&& Boolean.FALSE.equals(get("closing")));
		}

	/** Waits until a lounge field holds the value. */
	boolean awaitValue(long millis, String path, Object value) throws Exception
		{
		return SuiteRun.waitFor(millis, () -> SuiteRun.get(null, midClass, "lounge") != null && value.equals(get(path)));
		}

	/** State of the lounge's connection to the lounge server (11 = up), -1 before there is one. */
	int loungeState() throws Exception
		{
		Object net = get("connection");
		if (net == null)
			return -1;
		return ((Integer) SuiteRun.call(net, net.getClass(), "getLoungeState", new Class<?>[0])).intValue();
		}

	void keys(int... codes) throws Exception
		{
		for (int code : codes)
			{
			SuiteRun.key(mid, code);
			Thread.sleep(100);
			}
		}

	/** The right soft key opens the screen's menu; it takes keys once it has slid open (before, they reach the screen). */
	void openMenu() throws Exception
		{
		keys(RIGHT_SOFT);
		if (!SuiteRun.waitFor(5000, () -> get("activeView").equals(get("gridRows"))))
			throw new AssertionError("the menu does not open");
		}

	/** Waits for a notice with that title. */
	boolean awaitNotice(String title) throws Exception
		{
		return SuiteRun.waitFor(10000, () -> Boolean.TRUE.equals(get("blocked")) && title.equals(get("dialogText")));
		}

	/** Waits until the notice shown has slid open: keys pressed before are dropped. */
	void awaitNoticeOpen() throws Exception
		{
		if (!SuiteRun.waitFor(5000, () -> Boolean.TRUE.equals(get("blocked")) && Boolean.FALSE.equals(get("coinsLoaded"))))
			throw new AssertionError("no notice is shown");
		}

	/** FIRE on the notice shown: it closes (after its fade) and keys reach the screen again. */
	void closeNotice() throws Exception
		{
		awaitNoticeOpen();
		keys(FIRE);
		if (!awaitValue(5000, "blocked", Boolean.FALSE))
			throw new AssertionError("the notice does not close");
		}

	/**
	 * Once the game MIDlet has ended, the emulator shows its MIDlet list; FIRE there starts the game again in this JVM
	 * (the memory record stores are kept: the next start). Returns the new game MIDlet.
	 */
	static MIDlet startAgainFromLauncher(MIDlet old) throws Exception
		{
		if (!SuiteRun.waitFor(20000, () -> MIDletBridge.getCurrentMIDlet() != old && launcherShown()
				&& MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess() != null))
			throw new AssertionError("the emulator's MIDlet list is not shown");
		MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyPressed(FIRE);
		if (!SuiteRun.waitFor(20000, () -> MIDletBridge.getCurrentMIDlet() != null
				&& "Mid".equals(MIDletBridge.getCurrentMIDlet().getClass().getName())))
			throw new AssertionError("the game does not start again");
		return MIDletBridge.getCurrentMIDlet();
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
		if (m == null)
			throw new AssertionError("no MIDlet " + name + " in the suite");
		if (!SuiteRun.waitFor(20000, () -> MIDletBridge.getCurrentMIDlet() == m && current() != null))
			throw new AssertionError(name + " does not show");
		return m;
		}
	}
