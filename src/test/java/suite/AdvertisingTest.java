package suite;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.altatro.redstar.client.Lounge.Advertising;
import com.altatro.redstar.client.Lounge.LoungeScreen;
import com.altatro.redstar.client.core.multiplayer.NetworkManager;
import com.altatro.redstar.client.extra.RmsStore;

/**
 * The lounge adverts (Lounge.Advertising): the animated ad and the banner load from the ad files (here the
 * copies the download manager keeps in the record store, "f_" + name, as a lounge session leaves them), the
 * animation shows one frame per frame update and ends after its last frame, and displayMillis after that end
 * the ad's title and link become what "#" offers and the animation plays again; in the lounge "#" asks
 * "MORE INFO", and accepting opens the link a second later and closes the lounge.
 */
public class AdvertisingTest
	{
	static NetworkManager net;

	@BeforeClass
	public static void boot() throws Exception
		{
		Emulator.start();
		// vlmdemo.anu: 1 animation of 2 frames, images 1 then 0, each drawn at (x-1, y-1)
		file("vlmdemo.anu", new byte[] { 1, 2, 1, -1, -1, -1, -1, 0, -1, -1, -1, -1 });
		file("vlmdemoDesc.txt", "Cubes,http://127.0.0.1/more,red.png,blue.png".getBytes());
		file("red.png", png(2, 2, 0xFF0000));
		file("blue.png", png(2, 2, 0x0000FF));
		file("176_banner.png", png(30, 5, 0x00FF00));
		}

	/** A fresh, unconnected manager for each test: the files come from the store. */
	@Before
	public void freshManager()
		{
		NetworkManager.shutdown();
		net = NetworkManager.getInstance(MIDletBridge.getCurrentMIDlet(), "CubedAddict");
		}

	@AfterClass
	public static void close()
		{
		NetworkManager.shutdown();
		}

	@Test
	public void animatedAdPlaysEndsAndHashOpensItsLink() throws Exception
		{
		Advertising ad = new Advertising(net, 50, 40);
		call(ad, "processAdInfo", adInfo(0, 60000));   // -27 ad info: displayMillis 0, banner every 60 s
		for (int i = 0; i < 100 && get(ad, "bannerWidth") == 0; i++)
			{
			Thread.sleep(20);
			call(ad, "update", null);
			}
		assertEquals(30, get(ad, "bannerWidth"));        // the banner is fetched once the animation is loaded
		Image screen = Image.createImage(100, 60);
		Graphics g = screen.getGraphics();
		call(ad, "draw", g);
		assertTrue(ad.animating);
		call(ad, "draw", g);
		assertNull(ad.displayBody);                      // "#" offers nothing on the first run
		call(ad, "draw", g);
		assertFalse(ad.animating);                       // ended after its last frame
		Thread.sleep(5);
		call(ad, "draw", g);                             // displayMillis (0) after the end
		assertEquals("Cubes", ad.displayTitle);
		assertEquals("http://127.0.0.1/more", ad.displayBody);
		call(ad, "draw", g);
		assertTrue(ad.animating);                        // and it plays again

		NoGame game = new NoGame();
		LoungeScreen lounge = new LoungeScreen(240, 320);
		lounge.paint(screen.getGraphics());
		assertTrue(lounge.open(MIDletBridge.getCurrentMIDlet(), game));
		for (int i = 0; i < 200 && !((Boolean) field(lounge, "ready")).booleanValue(); i++)
			Thread.sleep(20);
		for (int i = 0; i < 600 && net.getProbeState() != 0; i++)
			frame(lounge, screen);                       // no lounge server: the first connect fails and its notice comes
		set(lounge, "blocked", Boolean.FALSE);
		Method stage = LoungeScreen.class.getDeclaredMethod("changeStage", byte.class);
		stage.setAccessible(true);
		stage.invoke(lounge, (byte) 1);                  // the main menu
		set(lounge, "activeMenu", ad);
		lounge.onKeyPressed(35, 0);                      // "#"
		assertEquals("MORE INFO", field(lounge, "dialogText"));
		for (int i = 0; i < 50 && ((Boolean) field(lounge, "coinsLoaded")).booleanValue(); i++)
			frame(lounge, screen);                       // the notice opens
		lounge.onKeyPressed(0, 8);                       // FIRE on the positive choice
		for (int i = 0; i < 50 && !game.closed; i++)
			frame(lounge, screen);
		assertTrue(game.closed);                         // after platformRequest(link)
		assertEquals("http://127.0.0.1/more", field(lounge, "buddyId"));
		}

	static void frame(LoungeScreen lounge, Image screen) throws Exception
		{
		Thread.sleep(41);
		lounge.show();
		lounge.paint(screen.getGraphics());
		}

	static Object field(LoungeScreen lounge, String name) throws Exception
		{
		Field f = LoungeScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(lounge);
		}

	static void set(LoungeScreen lounge, String name, Object value) throws Exception
		{
		Field f = LoungeScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(lounge, value);
		}

	@Test
	public void bannerSlidesInAfterTheInterval() throws Exception
		{
		Advertising ad = new Advertising(net, 50, 40);
		call(ad, "processAdInfo", adInfo(30000, 0));
		for (int i = 0; i < 100 && !ad.animating; i++)
			{
			Thread.sleep(20);
			call(ad, "update", null);
			call(ad, "draw", Image.createImage(1, 1).getGraphics());
			}
		while (ad.animating)
			call(ad, "draw", Image.createImage(1, 1).getGraphics());
		for (int i = 0; i < 100 && get(ad, "bannerWidth") == 0; i++)
			{
			Thread.sleep(20);
			call(ad, "update", null);
			}
		call(ad, "update", null);                        // starts the banner timer
		Thread.sleep(5);
		call(ad, "update", null);
		Field scrolling = Advertising.class.getDeclaredField("scrolling");
		scrolling.setAccessible(true);
		assertTrue(scrolling.getBoolean(ad));
		}

	static void file(String name, byte[] data) throws Exception
		{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeLong(1);
		out.write(data);
		RmsStore.put(NetworkManager.RECORD_PREFIX + name, bytes.toByteArray(), true);
		}

	static byte[] png(int w, int h, int rgb) throws Exception
		{
		java.awt.image.BufferedImage im = new java.awt.image.BufferedImage(w, h,
				java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				im.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(im, "png", out);
		return out.toByteArray();
		}

	static DataInputStream adInfo(int displayMillis, int showIntervalMillis) throws Exception
		{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(displayMillis);
		out.writeInt(showIntervalMillis);
		out.writeByte(0);
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		}

	static void call(Advertising ad, String name, Object arg) throws Exception
		{
		for (Method m : Advertising.class.getDeclaredMethods())
			if (m.getName().equals(name))
				{
				m.setAccessible(true);
				if (arg == null)
					m.invoke(ad);
				else
					m.invoke(ad, arg);
				return;
				}
		fail(name);
		}

	static int get(Advertising ad, String name) throws Exception
		{
		Field f = Advertising.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(ad);
		}
	}
