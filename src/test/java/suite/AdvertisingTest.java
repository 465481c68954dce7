package suite;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import com.altatro.redstar.client.Lounge.AdMotion;
import com.altatro.redstar.client.Lounge.Advertising;
import com.altatro.redstar.client.Lounge.AnimationLoader;
import com.altatro.redstar.client.core.multiplayer.NetworkManager;
import com.altatro.redstar.client.extra.RmsStore;

/**
 * The lounge adverts (Lounge.Advertising): the animated ad and the banner load from the ad files (here the
 * copies the download manager keeps in the record store, "f_" + name, as a lounge session leaves them).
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

	/** A motion advert reads back the record processAdInfo stored for it: its frame names, then each frame's file. */
	@Test
	public void motionAdvertLoadsTheFramesItsRecordNames() throws Exception
		{
		Advertising ad = new Advertising(net, 50, 40);
		Field loader = Advertising.class.getDeclaredField("loader");
		loader.setAccessible(true);
		while (((AnimationLoader) loader.get(ad)).getState() == 1)     // the lounge's own ad load comes first
			Thread.sleep(20);
		call(ad, "processAdInfo", adInfo(30000, 0, "vlmdemo.anu", "red.png", "blue.png"));
		AdMotion motion = new AdMotion("vlmdemo.anu", (byte) 1, ad);
		Method load = AdMotion.class.getDeclaredMethod("loadAdMotion");
		load.setAccessible(true);
		load.invoke(motion);
		Field frames = AdMotion.class.getDeclaredField("frames"), player = AdMotion.class.getDeclaredField("motion");
		frames.setAccessible(true);
		player.setAccessible(true);
		assertEquals(2, ((Image[]) frames.get(motion)).length);
		assertNotNull(player.get(motion));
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

	/** The ad list packet's body; with a name, one type 0 (motion) advert of that name and these frame names. */
	static DataInputStream adInfo(int displayMillis, int showIntervalMillis, String... motionAd) throws Exception
		{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(displayMillis);
		out.writeInt(showIntervalMillis);
		out.writeByte(motionAd.length == 0 ? 0 : 1);
		if (motionAd.length > 0)
			{
			out.writeByte(0);
			out.writeUTF(motionAd[0]);
			out.writeUTF("Cubes");
			out.writeUTF("more");
			out.writeInt(12);
			out.writeByte(motionAd.length - 1);
			for (int i = 1; i < motionAd.length; i++)
				out.writeUTF(motionAd[i]);
			}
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
