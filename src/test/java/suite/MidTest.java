package suite;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The game MIDlet (MIDlet-1, class Mid in the default package, so reached by name): it starts, loads
 * the lounge and, with no lounge server answering, the lounge's menu offers RETRY CONNECTION.
 */
public class MidTest
	{
	@Test(timeout = 60000)
	public void midReachesTheLoungeWhichOffersRetryConnection() throws Exception
		{
		Emulator.start();
		final Class<?> midClass = Class.forName("Mid");
		final MIDlet[] mid = new MIDlet[1];
		// a thread of its own gives Mid its own MIDlet context; as the current MIDlet it gets the paints
		Thread starter = new Thread(() ->
			{
			try
				{
				mid[0] = (MIDlet) midClass.getDeclaredConstructor().newInstance();
				MIDletBridge.setCurrentMIDlet(mid[0]);
				midClass.getMethod("startApp").invoke(mid[0]);
				}
			catch (Exception e)
				{
				throw new RuntimeException(e);
				}
			});
		starter.start();
		starter.join();
		Field loungeField = midClass.getDeclaredField("lounge");
		loungeField.setAccessible(true);
		String[] names = null, descs = null;
		while (names == null || !Arrays.asList(names).contains("RETRY"))
			{
			Thread.sleep(100);
			Object lounge = loungeField.get(null);
			if (lounge == null)
				continue;
			names = (String[]) field(lounge, "fieldNames");
			descs = (String[]) field(lounge, "itemDescs");
			}
		assertEquals("CONNECTION", descs[Arrays.asList(names).indexOf("RETRY")]);
		}

	static Object field(Object o, String name) throws Exception
		{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
		}
	}
