package suite;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The game MIDlet (MIDlet-1, class Mid in the default package, so reached by name): it starts, loads
 * the lounge to its PLAY NOW screen and, with no lounge server answering, the lounge's main menu offers
 * RETRY CONNECTION.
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
		// the lounge's first screen after loading and its intro: PLAY NOW (stage 29)
		Object lounge = null;
		while (lounge == null || ((Number) field(lounge, "state")).intValue() != 29)
			{
			Thread.sleep(100);
			lounge = loungeField.get(null);
			}
		// no lounge server answers: a notice says so; '5' closes it once it has opened
		assertEquals("CONNECTION ERROR", field(lounge, "dialogText"));
		Field canvasField = midClass.getDeclaredField("canvas");
		canvasField.setAccessible(true);
		Object canvas = canvasField.get(null);
		Method keyPressed = canvas.getClass().getDeclaredMethod("keyPressed", int.class);
		keyPressed.setAccessible(true);
		while (Boolean.TRUE.equals(field(lounge, "blocked")))
			{
			keyPressed.invoke(canvas, 53);
			Thread.sleep(100);
			}
		// the soft key -6 leaves PLAY NOW for the main menu, which offers RETRY CONNECTION
		keyPressed.invoke(canvas, -6);
		String[] names = null;
		while (names == null || !Arrays.asList(names).contains("RETRY"))
			{
			Thread.sleep(100);
			names = (String[]) field(lounge, "fieldNames");
			}
		String[] descs = (String[]) field(lounge, "itemDescs");
		assertEquals("CONNECTION", descs[Arrays.asList(names).indexOf("RETRY")]);
		midClass.getMethod("quit").invoke(mid[0]);
		assertNull(loungeField.get(null));
		}

	static Object field(Object o, String name) throws Exception
		{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
		}
	}
