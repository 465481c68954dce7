package suite;

import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

/**
 * The tutorial as the suite ships it (/tutEvents1.txt, which loads /tutBoard1.txt), stepped through
 * Game's own tutorial code from its first event to its last. Game lives in the default package, so it
 * is reached by reflection.
 */
public class TutorialTest
	{
	static Class<?> game;

	@Test
	public void tutorialRunsFromItsFirstStepToItsEnd() throws Exception
		{
		Emulator.start();
		game = Class.forName("Game");
		Class<?> mid = Class.forName("Mid");
		Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
		Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		Method allocate = unsafeClass.getMethod("allocateInstance", Class.class);
		// Mid.readResource reads through the display's class
		set(mid, null, "display", allocate.invoke(theUnsafe.get(null), javax.microedition.lcdui.Display.class));
		call(mid, null, "initFonts");
		// the canvas sizes the dialogs that show the tutorial's messages
		Constructor<?> canvas = Class.forName("RubiksCanvas").getDeclaredConstructor(mid);
		canvas.setAccessible(true);
		canvas.newInstance(new Object[] { null });
		set(game, null, "frameBottomImage", call(mid, null, "loadImage", "/multi_frame_bottom.png"));
		set(game, null, "boardImage", javax.microedition.lcdui.Image.createImage(4, 100));
		Constructor<?> c = game.getDeclaredConstructor(game);
		c.setAccessible(true);
		Object b = c.newInstance(allocate.invoke(theUnsafe.get(null), game));
		set(game, null, "current", b);
		set(game, null, "rivalBoard", b);
		set(game, null, "columnSlots", new int[3]);
		call(game, b, "reset");
		set(game, null, "gameState", Byte.valueOf((byte) 2));
		set(game, null, "tutorialMode", Boolean.TRUE);
		call(game, null, "loadTutorialSteps", Integer.valueOf(1));
		Vector<?> steps = (Vector<?>) get(null, "tutorialSteps");
		int dialogs = 0;
		for (int tick = 0; tick < 1000 && (Integer) get(null, "pendingTicks") < steps.size(); tick++)
			{
			set(game, b, "boardSeed", Integer.valueOf(tick));
			call(game, b, "runTutorialStep");
			if ((Boolean) get(null, "tutorialShown"))
				{
				dialogs++;
				if ((Integer) get(null, "pendingTicks") < steps.size())
					set(game, null, "tutorialShown", Boolean.FALSE);
				}
			}
		// it ended on its closing message, after the board was loaded and the cubes under the cursor switched
		assertEquals(steps.size(), get(null, "pendingTicks"));
		assertTrue((Boolean) get(null, "tutorialShown"));
		assertEquals(2, dialogs);
		byte[] cells = (byte[]) get(b, "boardCells");
		assertEquals(1, cells[0]);
		assertEquals(4, cells[5]);
		byte[] slide = (byte[]) get(b, "cellOffsetX");
		assertEquals(1, slide[2]);
		assertEquals(-1, slide[3]);
		}

	static Object get(Object o, String name) throws Exception
		{
		Field f = game.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
		}

	static void set(Class<?> cls, Object o, String name, Object value) throws Exception
		{
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
		}

	static Object call(Class<?> cls, Object o, String name, Object... args) throws Exception
		{
		for (Method m : cls.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
				{
				m.setAccessible(true);
				return m.invoke(o, args);
				}
		throw new NoSuchMethodException(name);
		}
	}
