package suite;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;

/**
 * A second player's phone for the jobs that need two (chat, player card, challenge): a child JVM that runs the
 * same built suite from its JAD in MicroEmulator headless (SuiteRun.startSuite, no servers: it talks to the
 * stand-in of the test's JVM), and presses the keys the test sends it. The test also reads that phone's lounge.
 * Lines to the child: "keys c1 c2 ...", "get path" (a lounge field, see LoungeUser), "get Class field" (a static
 * field), "names path" (the alias or text of each item of a list), "account d1 d2 ..." (a new account, alias typed
 * on those keypad digits, password "adg"), "choose ROW" (opens that row of the main menu), "game" (Mid.game, once
 * a match has started), "game field" (a field of Mid.game, "null" while there is none), "net" (the lounge connection's state, 11 = up), "again"
 * (start the game again from the MIDlet list after Quit). Each is answered by one line "@@ value" ("@@ !error" on failure); the child's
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

	/** Presses '0' (raise a row) until this phone's game reaches that state (its board topped out). */
	boolean topOut(String state) throws Exception
		{
		return SuiteRun.waitFor(90000, () ->
			{
			ask("keys 48 48 48");
			return state.equals(ask("game gameState"));
			});
		}

	/**
	 * The match's two rounds, lost here: this board tops out (round 1), both press START, it tops out again (round 2).
	 * True once the first phone's game shows each round's end and, last, game over (state 4).
	 */
	boolean loseTwoRounds(MIDlet first) throws Exception
		{
		Class<?> game = SuiteRun.type(first, "Game");
		if (!topOut("3") || !SuiteRun.waitFor(30000, () -> Byte.valueOf((byte) 3).equals(SuiteRun.get(null, game, "gameState"))))
			return false;
		SuiteRun.key(first, LoungeUser.RIGHT_SOFT);
		ask("keys " + LoungeUser.RIGHT_SOFT);
		return SuiteRun.waitFor(30000, () -> Byte.valueOf((byte) 2).equals(SuiteRun.get(null, game, "gameState"))
				&& Byte.valueOf((byte) 1).equals(SuiteRun.get(null, game, "phase")))
			&& topOut("4") && SuiteRun.waitFor(30000, () -> Byte.valueOf((byte) 4).equals(SuiteRun.get(null, game, "gameState")));
		}

	void close()
		{
		process.destroyForcibly();
		}

	/** Starts the suite in the test's JVM and makes the accounts "jam" there and "pat" here; returns jam on the main menu. */
	LoungeUser jamAndPat() throws Exception
		{
		LoungeUser jam = LoungeUser.connected(SuiteRun.startSuite());
		jam.createAccount('5', '2', '6');
		ask("account 55 50 56");
		return jam;
		}

	/** CHAT, PUBLIC CHAT: jam (the test's phone) joins first, then this phone; returns once both are in the room. */
	void joinPublicChat(LoungeUser jam) throws Exception
		{
		jam.choose("CHAT");
		jam.await(30);
		jam.keys(LoungeUser.FIRE);
		jam.await(2);
		ask("choose CHAT");
		await(20000, "state", "30");
		keys(LoungeUser.FIRE);
		if (!jam.await(2) || !await(10000, "state", "2"))
			throw new AssertionError("not both in the public chat");
		}

	/** The child: the phone itself. */
	public static void main(String[] args) throws Exception
		{
		PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		MIDlet mid = SuiteRun.startSuite();
		LoungeUser user = LoungeUser.connected(mid);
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
					answer = String.valueOf(w.length == 3 ? SuiteRun.get(null, SuiteRun.type(mid, w[1]), w[2]) : user.get(w[1]));
				else if ("names".equals(w[0]))
					answer = user.names(w[1]);
				else if ("game".equals(w[0]))
					{
					Object game = SuiteRun.get(null, user.midClass, "game");
					answer = String.valueOf(w.length == 1 || game == null ? game : SuiteRun.get(game, SuiteRun.type(mid, "Game"), w[1]));
					}
				else if ("net".equals(w[0]))
					answer = String.valueOf(user.loungeState());
				else if ("account".equals(w[0]))
					user.createAccount(codes);
				else if ("choose".equals(w[0]))
					user.choose(line.substring(7));
				else if ("again".equals(w[0]))
					{
					mid = LoungeUser.startAgainFromLauncher(mid);
					user = new LoungeUser(mid);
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
	}
