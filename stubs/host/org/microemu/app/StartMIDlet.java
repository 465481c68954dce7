package org.microemu.app;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Host-side fix for MicroEmulator 2.0.4 (not part of the suite): its launcher starts a suite's MIDlet-1 whatever
 * entry is chosen (it reloads the JAD given on its command line first). This starts the emulator as usual, window
 * (org.microemu.app.Main) or, with --headless, headless (as org.microemu.app.Headless, but showing the launcher as
 * Main does, since Headless itself goes on to start MIDlet-1), and then the suite's MIDlet of the name given first,
 * as the launcher would start the chosen entry:
 *
 *   java -cp "target/lib/*" org.microemu.app.StartMIDlet "Log Viewer" [--headless] [emulator options] target/suite.jad
 */
public class StartMIDlet
	{
	public static void main(String[] args) throws Exception
		{
		List rest = new ArrayList(Arrays.asList(args).subList(1, args.length));
		if (rest.remove("--headless"))
			{
			rest.addAll(0, Arrays.asList("--rms", "memory"));
			Field emulator = Headless.class.getDeclaredField("emulator");
			emulator.setAccessible(true);
			Common common = (Common) emulator.get(new Headless());
			common.initParams(rest, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
			common.initMIDlet(false);
			}
		else
			Main.main((String[]) rest.toArray(new String[0]));
		long end = System.currentTimeMillis() + 30000;
		while (start(args[0]) == null && System.currentTimeMillis() < end)
			Thread.sleep(100);
		}

	/** Starts the suite's MIDlet of that name once the launcher lists it; null while it doesn't. */
	public static MIDlet start(String name) throws Exception
		{
		MIDlet current = MIDletBridge.getCurrentMIDlet();
		if (current == null || !(current instanceof Launcher))
			return null;
		Field entries = Launcher.class.getDeclaredField("midletEntries");
		entries.setAccessible(true);
		Field instance = Common.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Vector list = (Vector) entries.get(null);
		for (int i = 0; i < list.size(); i++)
			{
			MIDletEntry entry = (MIDletEntry) list.elementAt(i);
			if (entry.getName().equals(name))
				{
				Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
				startMidlet.setAccessible(true);
				startMidlet.invoke(instance.get(null), entry.getMIDletClass(), MIDletBridge.getMIDletAccess());
				return MIDletBridge.getCurrentMIDlet();
				}
			}
		return null;
		}
	}
