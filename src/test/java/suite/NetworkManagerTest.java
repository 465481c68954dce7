package suite;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.altatro.redstar.client.core.multiplayer.NetworkManager;
import com.altatro.redstar.client.core.multiplayer.ServerInfo;
import com.altatro.redstar.client.extra.RmsStore;
import com.sun.net.httpserver.HttpServer;

/**
 * NetworkManager over UDP on 127.0.0.1, with the test playing the lounge server: the server list,
 * the probe + HTTP key + verify ping of the lounge connect, and the reliable layer.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)     // shutdownDuring... ends the session, so it runs last
public class NetworkManagerTest
	{
	static final byte[] KEY = { 11, 12, 13, 14, 15, 16, 17, 18 };

	static NetworkManager nm;
	static DatagramSocket silent, lounge;
	static HttpServer http;
	static volatile String httpQuery;
	static volatile SocketAddress client;
	static volatile byte token;
	/** Probes seen by each socket, verify pings, and the rest the lounge socket got (keep-alives dropped). */
	static final BlockingQueue<byte[]> silentIn = new LinkedBlockingQueue<byte[]>(), probesIn = new LinkedBlockingQueue<byte[]>(),
			pingsIn = new LinkedBlockingQueue<byte[]>(), loungeIn = new LinkedBlockingQueue<byte[]>();
	/** Next sequence number the test server sends on type -43. */
	static int serverSeq;

	@BeforeClass
	public static void connect() throws Exception
		{
		Emulator.start();
		NetworkManager.shutdown();
		silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		lounge = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/b/ServletMPG", ex -> {
			httpQuery = ex.getRequestURI().getQuery();
			byte[] body = new byte[9];          // status 0, then the 8-byte lounge key
			System.arraycopy(KEY, 0, body, 1, 8);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream o = ex.getResponseBody()) { o.write(body); }
			});
		http.start();
		listen(silent, silentIn, false);
		listen(lounge, probesIn, true);

		// the stored lounge list, as ServerConnector saves it: UTF checksum, UTF list text
		String list = "127.0.0.1:" + silent.getLocalPort() + " 127.0.0.1:" + http.getAddress().getPort() + "\n"
				+ "127.0.0.1:" + lounge.getLocalPort() + " 127.0.0.1:" + http.getAddress().getPort() + "/b\r\n";
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeUTF("sum1");
		d.writeUTF(list);
		RmsStore.put("loungeSrvInfo", b.toByteArray(), true);

		nm = NetworkManager.getInstance(MIDletBridge.getCurrentMIDlet(), "TestApp");
		nm.connectToServer((ServerInfo) null);
		long end = System.currentTimeMillis() + 20000;
		while (nm.getProbeState() == 1 && System.currentTimeMillis() < end)
			Thread.sleep(50);
		}

	@AfterClass
	public static void close()
		{
		NetworkManager.shutdown();
		http.stop(0);
		silent.close();
		lounge.close();
		RmsStore.remove("loungeSrvInfo", true);
		}

	/** Receives on a socket; the lounge socket answers probes and verify pings as a lounge server does. */
	static void listen(final DatagramSocket s, final BlockingQueue<byte[]> q, final boolean answer)
		{
		Thread t = new Thread(() -> {
			try
				{
				while (true)
					{
					DatagramPacket p = new DatagramPacket(new byte[600], 600);
					s.receive(p);
					byte[] m = Arrays.copyOf(p.getData(), p.getLength());
					if (!answer || m[0] == (byte) 0xAA || m[0] == -1)
						q.add(m);
					if (!answer)
						continue;
					client = p.getSocketAddress();
					if (m[0] == (byte) 0xAA)
						send(new byte[] { (byte) 0xAA, m[1] });
					else if (m[0] == -1)
						{
						ByteArrayOutputStream b = new ByteArrayOutputStream();
						DataOutputStream d = new DataOutputStream(b);
						d.writeByte(-1);
						d.writeUTF("Lounge one");
						d.writeInt(0);
						d.writeInt(7);
						d.writeByte(m[1]);
						d.write(m, 2, 2);
						send(b.toByteArray());
						}
					else if (m[0] == -9)
						{
						token = m[9];
						pingsIn.add(m);
						byte[] r = new byte[9];
						r[0] = -9;
						System.arraycopy(KEY, 0, r, 1, 8);
						send(r);
						}
					else if (m[0] != -8)
						loungeIn.add(m);
					}
				}
			catch (Exception e)
				{
				}
			});
		t.setDaemon(true);
		t.start();
		}

	/** Sends a datagram to the client on the lounge channel (channel byte 1 first). */
	static void send(byte[] m) throws Exception
		{
		byte[] p = new byte[m.length + 1];
		p[0] = 1;
		System.arraycopy(m, 0, p, 1, m.length);
		lounge.send(new DatagramPacket(p, p.length, client));
		}

	/** Sends one reliable type -43 packet with the client's token and the next server sequence number. */
	static void sendReliable(byte[] payload) throws Exception
		{
		byte[] m = new byte[payload.length + 3];
		m[0] = -43;
		m[1] = token;
		m[2] = (byte) serverSeq++;
		System.arraycopy(payload, 0, m, 3, payload.length);
		send(m);
		}

	static byte[] next(BlockingQueue<byte[]> q, int type) throws Exception
		{
		long end = System.currentTimeMillis() + 5000;
		byte[] m;
		do
			m = q.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
		while (m != null && m[0] != type);
		assertNotNull("no packet of type " + type, m);
		return m;
		}

	static byte[] poll() throws Exception
		{
		for (int i = 0; i < 100; i++)
			{
			byte[] m = nm.pollMessage(1);
			if (m != null)
				return m;
			Thread.sleep(20);
			}
		return null;
		}

	@Test
	public void connectParsesTheListProbesFetchesTheKeyAndVerifies() throws Exception
		{
		assertEquals(2, nm.getProbeState());
		assertEquals(11, nm.getLoungeState());
		// one list line each: "host:port httpHost[:port][/path]", ids -1, -2 in list order; CR LF allowed
		assertArrayEquals(new byte[] { (byte) 0xAA, -1 }, next(silentIn, (byte) 0xAA));
		assertArrayEquals(new byte[] { (byte) 0xAA, -2 }, next(probesIn, (byte) 0xAA));
		assertEquals("datagram://127.0.0.1:" + lounge.getLocalPort(), nm.loungeServer.address);
		assertEquals("http://127.0.0.1:" + http.getAddress().getPort() + "/b", nm.loungeServer.baseUrl);
		assertTrue(httpQuery, httpQuery.startsWith("t=lc&p=LG&c=Demo&g=TestApp&"));
		// verify ping: [-9, key x8, token]; the lounge token is negative
		byte[] ping = next(pingsIn, -9);
		assertEquals(10, ping.length);
		assertArrayEquals(KEY, Arrays.copyOfRange(ping, 1, 9));
		assertTrue(ping[9] < 0);
		// the timed probe's answer fills the responding lounge servers: the one that answered, not the silent one
		ServerInfo[] found = nm.getRespondingServers(1);
		assertEquals(1, found.length);
		assertEquals(nm.loungeServer, found[0]);
		}

	@Test
	public void reliableSendsCountUpAndAreResentOnNack() throws Exception
		{
		assertTrue(nm.sendRaw(new byte[] { -24, 7 }, 1));
		assertTrue(nm.sendRaw(new byte[] { -21, 0 }, 1));
		byte[] first = next(loungeIn, -43), second = next(loungeIn, -43);
		assertEquals(token, first[1]);
		assertArrayEquals(new byte[] { -24, 7 }, Arrays.copyOfRange(first, 3, first.length));
		assertEquals((byte) (first[2] + 1), second[2]);
		// [-17, token, entries, (type, count, seq x count)]
		send(new byte[] { -17, token, 1, -43, 1, first[2] });
		assertArrayEquals(first, next(loungeIn, -43));
		// a packet sent just before the counter byte wraps to 0 is still resent after it
		byte[] last;
		do
			{
			assertTrue(nm.sendRaw(new byte[] { -24, 8 }, 1));
			last = next(loungeIn, -43);
			}
		while (last[2] != -1);
		assertTrue(nm.sendRaw(new byte[] { -24, 9 }, 1));
		assertEquals(0, next(loungeIn, -43)[2]);
		send(new byte[] { -17, token, 1, -43, 1, -1 });
		assertArrayEquals(last, next(loungeIn, -43));
		}

	@Test
	public void aGapIsNackedAndHeldPacketsComeOutInOrder() throws Exception
		{
		sendReliable(new byte[] { 5, 'a' });
		assertArrayEquals(new byte[] { 5, 'a' }, poll());
		int missing = serverSeq++;
		sendReliable(new byte[] { 5, 'c' });
		assertArrayEquals(new byte[] { -17, token, -43, (byte) missing }, next(loungeIn, -17));
		assertNull(nm.pollMessage(1));
		serverSeq = missing;
		sendReliable(new byte[] { 5, 'b' });
		serverSeq++;
		assertArrayEquals(new byte[] { 5, 'b' }, poll());
		assertArrayEquals(new byte[] { 5, 'c' }, poll());
		}

	/** A download waits for the lounge's version reply; a shutdown meanwhile ends it as failed. */
	@Test
	public void shutdownDuringAVersionCheckFailsTheDownload() throws Exception
		{
		nm.startDownload("x.png", 1);
		assertEquals(-20, next(loungeIn, -43)[3]);
		NetworkManager.shutdown();
		Thread join = new Thread(nm::joinDownload);
		join.start();
		join.join(5000);
		assertEquals(3, nm.getDownloadState());
		}

	@Test
	public void fragmentsAreJoinedIntoOneMessage() throws Exception
		{
		byte[] whole = new byte[700];
		for (int i = 0; i < whole.length; i++)
			whole[i] = (byte) i;
		whole[0] = -24;
		byte[] part1 = new byte[405];
		part1[0] = -31;
		part1[1] = 0;
		part1[2] = 0;
		part1[3] = (byte) (700 >> 8);
		part1[4] = (byte) 700;
		System.arraycopy(whole, 0, part1, 5, 400);
		byte[] part2 = new byte[301];
		part2[0] = -31;
		System.arraycopy(whole, 400, part2, 1, 300);
		sendReliable(part1);
		sendReliable(part2);
		assertArrayEquals(whole, poll());
		}
	}
