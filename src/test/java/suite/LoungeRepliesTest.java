package suite;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.junit.BeforeClass;
import org.junit.Test;

import com.altatro.redstar.client.Lounge.LoungeScreen;
import com.altatro.redstar.client.core.multiplayer.NetworkManager;

/**
 * The lounge's replies, fed the way the lounge server's datagrams arrive: NetworkManager's own
 * dispatchPacket puts them in its inbox and LoungeScreen's processPackets reads and parses them.
 * The screen is opened as the game opens it (open(), whose thread loads its images and lists).
 */
public class LoungeRepliesTest
	{
	static NetworkManager net;
	static LoungeScreen screen;

	@BeforeClass
	public static void boot() throws Exception
		{
		Emulator.start();
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		net = NetworkManager.getInstance(midlet, "CubedAddict");
		screen = new LoungeScreen(176, 208);
		// The game paints the screen every frame; the first paint shows the loading picture.
		Graphics g = Image.createImage(176, 208).getGraphics();
		screen.paint(g);
		assertTrue(screen.open(midlet, new NoGame()));
		for (int i = 0; i < 200 && !((Boolean) get("ready")).booleanValue(); i++)
			{
			Thread.sleep(50);
			screen.paint(g);
			}
		assertTrue(((Boolean) get("ready")).booleanValue());
		// No lounge server answers here: the first connect fails and its notice comes before the tests.
		for (int i = 0; i < 600 && net.getProbeState() != 0; i++)
			{
			screen.show();
			Thread.sleep(50);
			}
		assertEquals("CONNECTION ERROR", get("dialogText"));
		}

	@Before
	public void noDialogNoChallenge() throws Exception
		{
		set("blocked", Boolean.FALSE);
		call("clearSelection", new Class[0], new Object[0]);
		}

	// ---- account (-24)

	/** A refused login shows the server's text: the login reply's refusal branch, which no IT takes. */
	@Test
	public void loginRefusedShowsTheServersText() throws Exception
		{
		reply(packet(new Object[] { b(-24), b(2), b(1), "bad password" }));
		assertEquals("bad password", get("dialogTitle"));
		assertFalse(((Boolean) get("debugMode")).booleanValue());
		}

	// ---- inbox (-25)

	/** An unread message in the inbox batch queues one "new message" ticker notice. */
	@Test
	public void unreadInboxMessageQueuesOneNotice() throws Exception
		{
		java.util.Vector queue = (java.util.Vector) get("messageQueue");
		queue.removeAllElements();
		// type 0, a skipped byte, 1 entry: int index 7, char status 'N', kind 2 and its three strings
		reply(packet(new Object[] { b(-25), b(0), b(0), b(1), b(0), b(0), b(0), b(7), b(0), b('N'), b(2),
				"subject", "text", "from" }));
		assertEquals("[new message]", queue.toString());
		}

	// ---- helpers

	/** Hands the datagram payload to NetworkManager as from the lounge channel, then lets the screen read it. */
	static void reply(byte[] data) throws Exception
		{
		Method dispatch = NetworkManager.class.getDeclaredMethod("dispatchPacket", new Class[] { byte[].class, Integer.TYPE });
		dispatch.setAccessible(true);
		dispatch.invoke(net, new Object[] { data, new Integer(1) });
		call("processPackets", new Class[0], new Object[0]);
		}

	static byte[] packet(Object[] parts) throws Exception
		{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int k = 0; k < parts.length; k++)
			{
			Object p = parts[k];
			if (p instanceof Byte) out.writeByte(((Byte) p).byteValue());
			else out.writeUTF((String) p);
			}
		return bytes.toByteArray();
		}

	static Byte b(int v) { return new Byte((byte) v); }

	static Object call(String name, Class[] types, Object[] args) throws Exception
		{
		Method m = LoungeScreen.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(screen, args);
		}

	static Object get(String name) throws Exception
		{
		return field(screen, name);
		}

	static void set(String name, Object value) throws Exception
		{
		Field f = LoungeScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(screen, value);
		}

	static Object field(Object owner, String name) throws Exception
		{
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
		}
	}
