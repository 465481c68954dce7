package suite;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * A second player's phone for the jobs that need two (chat, player card, challenge): a child JVM that runs the
 * same built suite from its JAD in MicroEmulator headless (SuiteRun.startSuite, no servers: it talks to the
 * stand-in of the test's JVM), and presses the keys the test sends it. The test also reads that phone's lounge.
 * Lines to the child: "keys c1 c2 ...", "get path", "names path" (the alias or text of each item of a list),
 * "account d1 d2 ..." (a new account, alias typed on those keypad digits, password "adg"), "choose ROW" (opens
 * that row of the main menu), "game" (Mid.game, once a match has started), "again" (start the game again from
 * the MIDlet list after Quit). Each is answered by one line "@@ value" ("@@ !error" on failure); the child's
 * other output is copied to the test's output as "phone 2| ...".
 */
final class SecondPhone
	{
	private final Process process;
	private final PrintWriter to;
	private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();

	private SecondPhone() throws Exception
		{
		String jad = new File(System.getProperty("suite.jad", "target/suite.jad")).getAbsolutePath();
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-Dsun.reflect.inflationThreshold=2147483647", "-Dsuite.jad=" + jad,
				"-cp", System.getProperty("java.class.path"), SecondPhone.class.getName());
		pb.redirectErrorStream(true);
		process = pb.start();
		to = new PrintWriter(process.getOutputStream(), true);
		final BufferedReader from = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		Thread reader = new Thread(() ->
			{
			try
				{
				for (String line; (line = from.readLine()) != null;)
					if (line.startsWith("@@ "))
						answers.add(line.substring(3));
					else
						System.out.println("phone 2| " + line);
				}
			catch (Exception e)
				{
				}
			}, "second-phone");
		reader.setDaemon(true);
		reader.start();
		if (!"up".equals(ask("up")))
			throw new AssertionError("the second phone does not start");
		}

	/** Starts the second phone with the suite; returns once its lounge is connected. */
	static SecondPhone start() throws Exception
		{
		return new SecondPhone();
		}

	String ask(String line) throws Exception
		{
		if (!"up".equals(line))
			to.println(line);
		String answer = answers.poll(120, TimeUnit.SECONDS);
		if (answer == null)
			throw new AssertionError("the second phone does not answer " + line);
		if (answer.startsWith("!"))
			throw new AssertionError("second phone: " + line + ": " + answer);
		return answer;
		}

	void keys(int... codes) throws Exception
		{
		StringBuilder b = new StringBuilder("keys");
		for (int c : codes)
			b.append(' ').append(c);
		ask(b.toString());
		}

	String get(String path) throws Exception
		{
		return ask("get " + path);
		}

	/** Waits up to the given time for a field of that phone's lounge to read as the value. */
	boolean await(long millis, final String path, final String value) throws Exception
		{
		return SuiteRun.waitFor(millis, () -> value.equals(get(path)));
		}

	void close()
		{
		process.destroyForcibly();
		}

	/** A new account from the lounge's start screen: LOG IN, create, alias typed on the digits, password "adg". */
	static void createAccount(User user, int... alias) throws Exception
		{
		if (!SuiteRun.waitFor(60000, () -> SuiteRun.get(null, user.midClass, "lounge") != null && user.loungeState() == 11)
				|| !user.await(29))
			throw new AssertionError("the lounge does not connect");
		user.keys(User.LEFT_SOFT);
		user.await(1);
		user.keys(User.DOWN, User.FIRE);
		user.await(28);
		user.keys(User.FIRE);
		user.await(4);
		user.keys(alias);
		user.keys(User.DOWN, '2', '3', '4', User.RIGHT_SOFT);
		if (!user.awaitValue(10000, "accountDone", Boolean.TRUE))
			throw new AssertionError("no account");
		user.keys(User.FIRE);
		user.await(1);
		}

	/** From the main menu: moves to the row with that label and opens it. */
	static void choose(User user, String row) throws Exception
		{
		int target = user.menu().indexOf(row);
		while (((Integer) user.get("selectedIndex")).intValue() != target)
			user.keys(((Integer) user.get("selectedIndex")).intValue() < target ? User.DOWN : User.UP);
		user.keys(User.FIRE);
		}

	/** The alias (players) or text (chat lines, labels) of each item of a list of the lounge, joined by '|'. */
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

	/** The child: the phone itself. */
	public static void main(String[] args) throws Exception
		{
		PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		MIDlet mid = SuiteRun.startSuite();
		User user = new User(mid);
		final User first = user;
		SuiteRun.waitFor(60000, () -> SuiteRun.get(null, first.midClass, "lounge") != null && first.loungeState() == 11);
		out.println("@@ up");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line; (line = in.readLine()) != null;)
			{
			String[] w = line.split(" ");
			int[] codes = new int[w.length - 1];
			for (int i = 1; i < w.length && ("keys".equals(w[0]) || "account".equals(w[0])); i++)
				codes[i - 1] = Integer.parseInt(w[i]);
			try
				{
				String answer = "ok";
				if ("keys".equals(w[0]))
					user.keys(codes);
				else if ("get".equals(w[0]))
					answer = String.valueOf(user.get(w[1]));
				else if ("names".equals(w[0]))
					answer = names((Vector<?>) user.get(w[1]));
				else if ("game".equals(w[0]))
					answer = String.valueOf(SuiteRun.get(null, user.midClass, "game"));
				else if ("account".equals(w[0]))
					createAccount(user, codes);
				else if ("choose".equals(w[0]))
					choose(user, line.substring(7));
				else if ("again".equals(w[0]))
					{
					mid = User.startAgainFromLauncher(mid);
					user = new User(mid);
					}
				out.println("@@ " + answer);
				}
			catch (Throwable t)
				{
				out.println("@@ !" + t);
				}
			}
		System.exit(0);
		}

	/** A user at the lounge of a suite running in this JVM: presses keys and reads the lounge's fields by path. */
	static final class User
		{
		static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

		final MIDlet mid;
		final Class<?> midClass;

		User(MIDlet mid) throws Exception
			{
			this.mid = mid;
			midClass = SuiteRun.type(mid, "Mid");
			}

		/** The value of a lounge field, or of a field of its fields ("a.b"; a number picks an item of a Vector). */
		Object get(String path) throws Exception
			{
			Object o = SuiteRun.get(null, midClass, "lounge");
			for (String name : path.split("\\."))
				o = name.matches("\\d+") ? ((Vector<?>) o).elementAt(Integer.parseInt(name)) : SuiteRun.get(o, o.getClass(), name);
			return o;
			}

		List<String> menu() throws Exception
			{
			String[] rows = (String[]) get("fieldNames");
			return rows == null ? Collections.<String>emptyList() : Arrays.asList(rows);
			}

		/** Waits until the lounge shows that screen (state) with no transition running, so it takes keys. */
		boolean await(final int state) throws Exception
			{
			return SuiteRun.waitFor(20000, () -> SuiteRun.get(null, midClass, "lounge") != null
					&& state == ((Number) get("state")).intValue() && Boolean.FALSE.equals(get("closing")));
			}

		boolean awaitValue(long millis, final String path, final Object value) throws Exception
			{
			return SuiteRun.waitFor(millis, () -> SuiteRun.get(null, midClass, "lounge") != null && value.equals(get(path)));
			}

		/** Waits for a notice with that title. */
		boolean awaitNotice(final String title) throws Exception
			{
			return SuiteRun.waitFor(10000, () -> Boolean.TRUE.equals(get("blocked")) && title.equals(get("dialogText")));
			}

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

		/** The right soft key opens the screen's menu; it takes keys once it has slid open. */
		void openMenu() throws Exception
			{
			keys(RIGHT_SOFT);
			if (!SuiteRun.waitFor(5000, () -> get("activeView").equals(get("gridRows"))))
				throw new AssertionError("the menu does not open");
			}

		/** FIRE on the notice shown, once it has opened: it closes and keys reach the screen again. */
		void closeNotice() throws Exception
			{
			Thread.sleep(800);
			keys(FIRE);
			if (!awaitValue(5000, "blocked", Boolean.FALSE))
				throw new AssertionError("the notice does not close");
			}

		/** After Quit: FIRE on the emulator's MIDlet list starts the game again. */
		static MIDlet startAgainFromLauncher(final MIDlet old) throws Exception
			{
			if (!SuiteRun.waitFor(20000, () -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != old
					&& MIDletBridge.getCurrentMIDlet().getClass().getName().endsWith("Launcher")))
				throw new AssertionError("the emulator's MIDlet list is not shown");
			MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyPressed(FIRE);
			SuiteRun.waitFor(20000, () -> MIDletBridge.getCurrentMIDlet() != null
					&& "Mid".equals(MIDletBridge.getCurrentMIDlet().getClass().getName()));
			return MIDletBridge.getCurrentMIDlet();
			}
		}
	}
