package suite;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.altatro.redstar.client.Lounge.LoungeScreen;
import com.altatro.redstar.client.extra.LogMidlet;
import com.altatro.redstar.client.core.multiplayer.NetworkManager;

/** The lounge's screen state machine on keys (LoungeScreen.onKeyPressed and changeStage), with no lounge server answering. */
public class LoungeScreenKeysTest
	{
	static LoungeScreen lounge;
	static Image screen;

	@BeforeClass
	public static void boot() throws Exception
		{
		Emulator.start();
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		NetworkManager.getInstance(midlet, "CubedAddict");
		lounge = new LoungeScreen(240, 320);
		screen = Image.createImage(240, 320);
		lounge.paint(screen.getGraphics());   // the loading screen, as the game paints it first
		assertTrue(lounge.open(midlet, new NoGame()));
		// open() starts run(): images, fonts, panels and lists load, then ready is set
		for (int i = 0; i < 200 && !((Boolean) get("ready")).booleanValue(); i++)
			Thread.sleep(20);
		assertTrue(((Boolean) get("ready")).booleanValue());
		}

	/**
	 * The left soft key leaves the options for the main menu: handleSettingsKey's back branch, which no job's IT takes
	 * (OptionsIT leaves the options by ERASE). The failed first connect's notice is closed first, so it can't take the key.
	 */
	@Test
	public void leftSoftKeyLeavesTheOptions() throws Exception
		{
		call("changeStage", new Class[] { byte.class }, new Object[] { new Byte((byte) 1) });
		for (int i = 0; i < 500 && !"CONNECTION ERROR".equals(get("dialogText")); i++)
			frame();
		for (int i = 0; i < 50 && ((Boolean) get("coinsLoaded")).booleanValue(); i++)
			frame();                                      // the notice opens
		lounge.onKeyPressed(0, 8);                        // FIRE closes it
		for (int i = 0; i < 50 && ((Boolean) get("blocked")).booleanValue(); i++)
			frame();
		call("changeStage", new Class[] { byte.class }, new Object[] { new Byte((byte) 22) });
		assertEquals(22, state());
		lounge.onKeyPressed(-6, 0);
		assertEquals(1, state());
		}

	/** Logged out, before the server's rank table arrives: the status bar draws to its end and logs nothing. */
	@Test
	public void statusBarDrawsLoggedOutWithNoRankTable() throws Exception
		{
		Field sequence = LogMidlet.class.getDeclaredField("sequence");
		sequence.setAccessible(true);
		int logged = sequence.getInt(null);
		Field glintX = LoungeScreen.class.getDeclaredField("glintX");
		glintX.setAccessible(true);
		glintX.setInt(lounge, -1);
		call("drawStatusBar", new Class[] { Graphics.class }, new Object[] { screen.getGraphics() });
		assertEquals(((Integer) get("cornerX")).intValue() + ((Image) get("introImage")).getWidth(), glintX.getInt(lounge));
		assertEquals(logged, sequence.getInt(null));
		}

	/** One frame as the game runs it: tick, then paint. */
	static void frame() throws Exception
		{
		Thread.sleep(41);
		lounge.show();
		lounge.paint(screen.getGraphics());
		}

	static int state() throws Exception
		{
		return ((Byte) get("state")).byteValue();
		}

	static Object get(String name) throws Exception
		{
		Field f = LoungeScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(lounge);
		}

	static Object call(String name, Class[] types, Object[] args) throws Exception
		{
		Method m = LoungeScreen.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(lounge, args);
		}
	}
