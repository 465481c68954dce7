package suite;

import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;

/**
 * Test host: boots MicroEmulator headless once in this JVM, with in-memory record stores, and starts
 * the MIDlet named (from the test class path), as the README's headless command does with the JAD,
 * with the datagram fix from stubs/host.
 */
public final class Emulator
	{
	private static boolean started;

	/** Blank MIDlet that gives the MIDP API (record stores, images) a running emulator. */
	public static final class HostMidlet extends MIDlet
		{
		protected void startApp() {}
		protected void pauseApp() {}
		protected void destroyApp(boolean unconditional) {}
		}

	public static synchronized void start()
		{
		start(HostMidlet.class.getName());
		}

	public static synchronized void start(String midletClass)
		{
		System.setProperty("java.awt.headless", "true");
		if (!started)
			{
			started = true;
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"--impl", "org.microemu.cldc.datagram.MidpAddressConnection", midletClass });
			}
		}
	}
