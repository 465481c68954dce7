package suite;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.junit.BeforeClass;
import org.junit.Test;

import com.altatro.redstar.client.Lounge.LoungeScreen;
import com.altatro.redstar.client.Lounge.Player2;
import com.altatro.redstar.client.core.multiplayer.NetworkManager;
import com.altatro.redstar.client.extra.RmsStore;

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

	@Test
	public void loginReplySavesUidAndOwnProfileFillsThePlayer() throws Exception
		{
		reply(packet(new Object[] { b(-24), b(2), b(0), "uid-42" }));
		assertEquals("uid-42", RmsStore.openStream("Uid").readUTF());
		assertTrue(((Boolean) get("debugMode")).booleanValue());

		reply(packet(new Object[] { b(-24), b(4), b(0), b(0), b(1), b(5), b('F'), "tag", i(700), i(33), "a@b" }));
		Player2 me = (Player2) get("localPlayer");
		assertEquals(700, me.rank);
		assertEquals(33, me.gameId);
		assertEquals("tag", me.tagLine);
		assertFalse(((Boolean) get("connecting")).booleanValue());
		}

	@Test
	public void loginRefusedShowsTheServersText() throws Exception
		{
		reply(packet(new Object[] { b(-24), b(2), b(1), "bad password" }));
		assertEquals("bad password", get("dialogTitle"));
		assertFalse(((Boolean) get("debugMode")).booleanValue());
		}

	// ---- online players page (-94)

	@Test
	public void onlinePlayersPageAddsMoreRowsAroundThePage() throws Exception
		{
		set("state", new Byte((byte) 31));
		Vector items = list("chatList");
		items.removeAllElements();
		reply(packet(new Object[] { b(-94), b(0), b(2), i(30), i(90), "ann", "bob" }));
		assertEquals(4, items.size());
		assertEquals("ann", ((Player2) items.elementAt(1)).alias);
		assertEquals("bob", ((Player2) items.elementAt(2)).alias);
		assertEquals(30, ((Integer) get("moreFromIndex")).intValue());
		}

	// ---- chat (1/17 profile, 1/1 line, -5 leave)

	@Test
	public void chatMemberJoinsTalksAndLeaves() throws Exception
		{
		Vector members = (Vector) get("chatMembers");
		reply(packet(new Object[] { b(1), b(17), "carl", "CubedAddict", i(500), b(2), b('M'), "hi", b(7) }));
		Player2 carl = (Player2) members.lastElement();
		assertEquals("carl", carl.alias);

		reply(packet(new Object[] { b(1), b(1), "hello all", b(7) }));
		assertEquals("hello all", lastChatText());

		reply(packet(new Object[] { b(-5), b(0), b(7) }));
		assertFalse(members.contains(carl));
		assertEquals("carl has left chat", lastChatText());
		}

	// ---- buddies (-26)

	@Test
	public void buddiesOnlineGoFirstAndMoveUpWhenTheyComeOnline() throws Exception
		{
		Vector buddies = list("buddyList");
		buddies.removeAllElements();
		reply(packet(new Object[] { b(-26), b(3), b(0), b(2), b(0), "dora", "Other", b(1), "eve", "CubedAddict" }));
		assertEquals("eve", ((Player2) buddies.elementAt(0)).alias);
		assertEquals("dora", ((Player2) buddies.elementAt(1)).alias);

		reply(packet(new Object[] { b(-26), b(4), b(1), "dora", "CubedAddict" }));
		assertEquals("dora", ((Player2) buddies.elementAt(0)).alias);
		}

	// ---- inbox (-25)

	@Test
	public void inboxEntriesAreParsedByKindAndUnreadOnesFlagged() throws Exception
		{
		Vector inbox = (Vector) get("messages");
		inbox.removeAllElements();
		reply(packet(new Object[] { b(-25), b(0), b(0), b(2),
			i(11), c('N'), b(0), "fay", "be my buddy", "t1",
			i(12), c('R'), b(4), "gus", "see you", "t2" }));
		assertEquals(2, inbox.size());
		assertEquals("fay wants to be your buddy", field(inbox.elementAt(0), "body"));
		assertEquals(Boolean.TRUE, field(inbox.elementAt(0), "flag"));
		assertEquals("Message from gus", field(inbox.elementAt(1), "body"));
		assertEquals(Boolean.FALSE, field(inbox.elementAt(1), "flag"));
		assertTrue(((Boolean) get("blink")).booleanValue());
		}

	// ---- helpers

	static String lastChatText() throws Exception
		{
		return (String) field(((Vector) get("listItems")).lastElement(), "text");
		}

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
			else if (p instanceof Integer) out.writeInt(((Integer) p).intValue());
			else if (p instanceof Character) out.writeChar(((Character) p).charValue());
			else out.writeUTF((String) p);
			}
		return bytes.toByteArray();
		}

	static Byte b(int v) { return new Byte((byte) v); }
	static Integer i(int v) { return new Integer(v); }
	static Character c(char v) { return new Character(v); }

	static Vector list(String name) throws Exception
		{
		return (Vector) field(get(name), "items");
		}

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
