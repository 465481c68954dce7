package suite;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Host for the jobs' end-to-end tests (*IT, run by failsafe after the package phase): starts the stand-in
 * servers of stubs/server in this JVM and the built suite (target/suite.jad, game MIDlet first) in MicroEmulator
 * headless, exactly as the README does, then presses keys on the phone and reads the suite's state. The suite's
 * classes live in the emulator's MIDlet class loader, so they are reached by name.
 */
public final class SuiteRun
	{
	private static boolean serverUp;
	/** What this JVM printed since the servers started: the stand-in's log of what the phone sent. */
	public static final StringBuffer printed = new StringBuffer();

	/** Starts the stand-in lounge and game servers (127.0.0.1 UDP 7100 / 7200, HTTP 7180) once. */
	public static synchronized void startServers() throws Exception
		{
		if (serverUp)
			return;
		serverUp = true;
		PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream()
			{
			public void write(int b)
				{
				out.write(b);
				printed.append((char) b);
				}
			}, true));
		Class.forName("StandInServer").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		}

	/** Starts the suite from its JAD, as the README's headless command does; returns the game MIDlet. */
	public static MIDlet startSuite() throws Exception
		{
		System.setProperty("java.awt.headless", "true");
		String jad = System.getProperty("suite.jad", "target/suite.jad");
		Headless.main(new String[] { "--rms", "memory", "--impl", "org.microemu.cldc.datagram.MidpAddressConnection",
			"--impl", "org.microemu.cldc.sms.StandInSms", jad });
		MIDlet m = null;
		for (int i = 0; i < 600 && (m = MIDletBridge.getCurrentMIDlet()) == null; i++)
			Thread.sleep(50);
		return m;
		}

	/** A class of the suite by name. */
	public static Class<?> type(MIDlet m, String name) throws Exception
		{
		return Class.forName(name, true, m.getClass().getClassLoader());
		}

	/** The value of a (static or instance) field of the suite. */
	public static Object get(Object target, Class<?> type, String name) throws Exception
		{
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
		}

	/** Calls a method of the suite by name and argument types. */
	public static Object call(Object target, Class<?> type, String name, Class<?>[] types, Object... args) throws Exception
		{
		Method method = type.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(target, args);
		}

	/** Presses and releases one key on the phone, as its keypad does. */
	public static void key(MIDlet m, int code) throws Exception
		{
		MIDletBridge.getMIDletAccess(m).getDisplayAccess().keyPressed(code);
		Thread.sleep(60);
		// a key that ends the MIDlet is not released on it
		if (MIDletBridge.getMIDletContext(m) != null && MIDletBridge.getMIDletAccess(m).getDisplayAccess() != null)
			MIDletBridge.getMIDletAccess(m).getDisplayAccess().keyReleased(code);
		Thread.sleep(60);
		}

	/** Waits up to the given time for a condition on the suite's state. */
	public static boolean waitFor(long millis, Check check) throws Exception
		{
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
			{
			if (check.holds())
				return true;
			Thread.sleep(100);
			}
		return check.holds();
		}

	public interface Check
		{
		boolean holds() throws Exception;
		}
	}
