/*
 * StandInServer - a stand-in for the game's own lounge server and game server.
 *
 * The real servers are not part of this repository. This is one plain Java SE program (no
 * dependencies, not packed into the suite) that plays both of them on 127.0.0.1 only:
 *
 *   UDP 7100  lounge server  (replies start with channel byte 1)
 *   UDP 7200  game server    (replies start with channel byte 0)
 *   TCP 7180  HTTP: /ServletMPG?t=lc (lounge key and server lists), /ServletMPG?t=logdump (posted log)
 *
 * It answers the requests the client sends, in the layout NetworkManager, ServerConnector,
 * LoginHandshake, LoungeScreen, Advertising/AnimationLoader and Game read the replies. Every reply
 * is computed from the request and the in-memory state (accounts, chat rooms, game rooms, buddies,
 * inbox, coins, items, tournaments, scores); nothing is written to disk and everything is lost when
 * it stops. On its own it sends only what another player's request causes (chat lines, buddy, inbox
 * and challenge notices, the opponent's moves) and the game server's -30, which asks a game to join
 * its room; the advert list (-27) is sent only as the reply to the phone's request for it.
 *
 * Start it from the repository root with:   java stubs/server/StandInServer.java
 * (single-file source launch, JDK 11 or later). Stop it with Ctrl-C.
 */

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs a lounge server and a game server over UDP, plus a small HTTP service, all on the loopback
 * address. All accounts, rooms, inboxes, tournaments and files live in static maps, which every
 * handler reads and writes under one lock. A phone first fetches a lounge key over HTTP (t=lc),
 * then sends a -9 verify with that key on the lounge port, which binds its Link to the
 * LoungeSession; a -15 login on the game port makes a GameSession instead. Each datagram goes from
 * Endpoint.run to the Link for its address, which answers probes, keep-alives and NACKs itself and
 * delivers reliable packets in order, joined from fragments, to LoungeHandler or GameHandler. A
 * sweeper thread closes sessions and links that stay silent for two minutes.
 */
public final class StandInServer
{
	/**
	 * Every socket binds to this address, so only processes on this machine reach the servers; the
	 * same text is written into the server lists handed out over HTTP.
	 */
	static final String HOST = "127.0.0.1";
	/**
	 * The UDP ports and the HTTP port below appear both in the socket bindings and in
	 * loungeList/gameList, so changing one changes what clients are told to use.
	 */
	static final int LOUNGE_PORT = 7100;
	static final int GAME_PORT = 7200;
	static final int HTTP_PORT = 7180;

	/** The client's receive buffer is 512 bytes: channel byte + 3-byte reliable header + payload. */
	static final int MAX_PAYLOAD = 508;
	/** The reliable packet type the client uses; the stand-in sends on the same one. */
	static final byte RELIABLE = -43;
	/** Sessions silent for this long are closed (the client keeps them alive every 6.5 s / 30 s). */
	static final long SESSION_IDLE_MS = 120000;

	/** Every handler runs under this one lock. */
	static final Object LOCK = new Object();
	/**
	 * Source of the 8-byte session keys and of the random part of account uids.
	 */
	static final SecureRandom RND = new SecureRandom();
	/**
	 * Tournament start and end times are offsets from this moment, so their states depend on how
	 * long the server has been running.
	 */
	static final long START = System.currentTimeMillis();

	// ------------------------------------------------------------------------------------------
	// state
	// ------------------------------------------------------------------------------------------

	static final Map<String, Account> accounts = new TreeMap<String, Account>();
	/**
	 * Keyed by the lowercase hex text of the 8-byte key, because byte arrays compare by identity
	 * and cannot serve as map keys.
	 */
	static final Map<String, LoungeSession> loungeKeys = new HashMap<String, LoungeSession>();
	/**
	 * Same hex keys as loungeKeys; the -15 resume lowercases the key text it receives so it
	 * matches these entries.
	 */
	static final Map<String, GameSession> gameKeys = new HashMap<String, GameSession>();
	/**
	 * A room exists only while it has members: joinChat creates it and leaveChatRoom removes it
	 * when the last member goes.
	 */
	static final Map<Integer, ChatRoom> chatRooms = new HashMap<Integer, ChatRoom>();
	/**
	 * Challenge rooms use the id the client sends; quick-match rooms get ids from nextQuickRoom.
	 * Empty rooms are removed by leaveGameRoom.
	 */
	static final Map<Integer, GameRoom> gameRooms = new HashMap<Integer, GameRoom>();
	static final List<Tournament> tournaments = new ArrayList<Tournament>();
	static final List<Board> boards = new ArrayList<Board>();
	/**
	 * Every file a client can download or version-check, by name; filled once by makeFiles before
	 * the sockets open.
	 */
	static final Map<String, byte[]> files = new TreeMap<String, byte[]>();
	/**
	 * Each log posted over HTTP is appended here and kept until the process ends.
	 */
	static final List<String> postedLogs = new ArrayList<String>();
	/**
	 * Counts down from -1, so quick-match rooms get negative ids; join's search for a waiting
	 * quick match looks only at rooms with id < 0.
	 */
	static int nextQuickRoom = -1;
	/**
	 * Feeds the numeric part of each new Account uid; incremented under the lock in the Account
	 * constructor.
	 */
	static int nextUid = 1;

	/**
	 * Assigned in main before any thread starts; sweep walks the links of both.
	 */
	static Endpoint lounge;
	static Endpoint game;

	/** Shop prices in coins, one per game item (the client's default table has six items). */
	static final int[] PRICES = { 3, 5, 8, 10, 10, 20 };
	/** Rank names and the rank points needed for each. */
	static final String[] RANK_NAMES = { "NOVICE", "STUDENT", "FIGHTER", "ADEPT", "MASTER", "GRANDMASTER" };
	/**
	 * Parallel to RANK_NAMES: entry i is the rank points needed for RANK_NAMES[i]. The -24 sub 7
	 * reply sends them as name/threshold pairs.
	 */
	static final int[] RANK_THRESHOLDS = { 0, 100, 250, 500, 1000, 2000 };

	/**
	 * One line "udp-host:port http-host:port"; its CRC32 text is compared with the client's tsL to
	 * decide whether to resend it.
	 */
	static String loungeList;
	static String gameList;

	/**
	 * Order matters: the server lists and files are built before any socket opens, so the first
	 * request already finds them. The two UDP threads are not daemons and keep the process alive
	 * after main returns.
	 */
	public static void main(String[] args) throws Exception
	{
		// Lets the AWT image classes used by blankPng run without a display.
		System.setProperty("java.awt.headless", "true");
		loungeList = HOST + ":" + LOUNGE_PORT + " " + HOST + ":" + HTTP_PORT + "\n";
		gameList = HOST + ":" + GAME_PORT + " " + HOST + ":" + HTTP_PORT + "\n";
		makeFiles();
		makeTournamentsAndBoards();

		// The Endpoint constructors bind their sockets, so a port already in use makes main fail
		// here before any thread starts.
		lounge = new Endpoint("lounge", LOUNGE_PORT, (byte) 1, new LoungeHandler());
		game = new Endpoint("game", GAME_PORT, (byte) 0, new GameHandler());
		startHttp();
		new Thread(lounge, "lounge-udp").start();
		new Thread(game, "game-udp").start();
		// Every 10 s sweep runs under LOCK, so it does not interleave with packet or HTTP
		// handling.
		Thread sweeper = new Thread(new Runnable()
			{
			public void run()
				{
				while (true)
					{
					try
						{
						Thread.sleep(10000);
						}
					catch (InterruptedException e)
						{
						// An interrupt ends the sweeper; nothing in the shown code interrupts it.
						return;
						}
					synchronized (LOCK)
						{
						sweep();
						}
					}
				}
			}, "sweeper");
		// As a daemon the sweeper does not keep the JVM alive on its own.
		sweeper.setDaemon(true);
		sweeper.start();
		log("stand-in servers up: lounge udp " + HOST + ":" + LOUNGE_PORT + ", game udp " + HOST + ":" + GAME_PORT
				+ ", http " + HOST + ":" + HTTP_PORT + " (" + files.size() + " files held)");
	}

	static void log(String s)
	{
		// Prefixes each line with the wall-clock time to the millisecond.
		System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + s);
	}

	// ------------------------------------------------------------------------------------------
	// byte helpers
	// ------------------------------------------------------------------------------------------

	/** Big-endian writer (DataOutputStream layout, strings as writeUTF). */
	static final class W
	{
		/**
		 * The DataOutputStream writes straight into this buffer without buffering of its own, so
		 * raw() can write into the same buffer and order is kept.
		 */
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);

		/**
		 * Writes the low 8 bits, so both signed packet types such as -31 and values like 0xAC fit.
		 */
		W b(int v)
			{
			// The IOException is wrapped: DataOutputStream declares it, but writing to a
			// ByteArrayOutputStream does not raise it.
			try { out.writeByte(v); } catch (IOException e) { throw new RuntimeException(e); }
			return this;
			}

		/**
		 * Writes the low 16 bits big-endian; e.g. -20 becomes the bytes ff ec.
		 */
		W s(int v)
			{
			try { out.writeShort(v); } catch (IOException e) { throw new RuntimeException(e); }
			return this;
			}

		W i(int v)
			{
			try { out.writeInt(v); } catch (IOException e) { throw new RuntimeException(e); }
			return this;
			}

		W l(long v)
			{
			try { out.writeLong(v); } catch (IOException e) { throw new RuntimeException(e); }
			return this;
			}

		W c(char v)
			{
			try { out.writeChar(v); } catch (IOException e) { throw new RuntimeException(e); }
			return this;
			}

		/**
		 * A 2-byte length then modified UTF-8; null is written as an empty string, and text over
		 * 65535 encoded bytes throws, wrapped in a RuntimeException.
		 */
		W u(String v)
			{
			try { out.writeUTF(v == null ? "" : v); } catch (IOException e) { throw new RuntimeException(e); }
			return this;
			}

		W raw(byte[] v, int off, int len)
			{
			bytes.write(v, off, len);
			return this;
			}

		/**
		 * Returns a copy, so the writer can keep going and done() can be called again; makeFiles
		 * uses this to get two copies of the same animation.
		 */
		byte[] done()
			{
			return bytes.toByteArray();
			}
	}

	/**
	 * Reading starts at offset and runs to the end of the array; reading past the end throws
	 * EOFException, which the handlers catch as an IOException and log.
	 */
	static DataInputStream reader(byte[] data, int offset)
	{
		return new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
	}

	/**
	 * Two lowercase digits per byte: an 8-byte key becomes 16 characters, the form all key maps
	 * use.
	 */
	static String hex(byte[] b)
	{
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	static byte[] randomKey()
	{
		byte[] k = new byte[8];
		RND.nextBytes(k);
		return k;
	}

	/**
	 * Copies data with one extra byte at the end; e.g. [1, 5, 9] with extra 3 gives [1, 5, 9, 3].
	 * Used to tag relayed packets with the sender's member id or slot.
	 */
	static byte[] append(byte[] data, int extra)
	{
		byte[] r = Arrays.copyOf(data, data.length + 1);
		r[data.length] = (byte) extra;
		return r;
	}

	/**
	 * Hex CRC32 with no leading zeros; loungeKey compares it with the client's tsL/tsG text, so
	 * both sides must format it the same way.
	 */
	static String checksum(byte[] data)
	{
		CRC32 crc = new CRC32();
		crc.update(data);
		return Long.toHexString(crc.getValue());
	}

	// ------------------------------------------------------------------------------------------
	// UDP endpoint and the per-client reliable link
	// ------------------------------------------------------------------------------------------

	interface Handler
	{
		/** The session a channel key belongs to, or null. */
		Object findByKey(byte[] key);

		/** A verify ping with a known key arrived from this link. */
		void bind(Link link, Object session);

		/** An in-order reliable payload (header removed, fragments joined). */
		void reliable(Link link, byte[] payload);

		/** A payload that came without the reliable header. */
		void unreliable(Link link, byte[] payload);

		/** The client asked to end its session (lounge 0xAC key echo, or -12 step 1). */
		void close(Link link);

		/** Number of players for the timed probe reply. */
		int playerCount();
	}

	/**
	 * One UDP socket and a Link per remote address and port; all receiving happens on its own
	 * thread and all handling under LOCK.
	 */
	static final class Endpoint implements Runnable
	{
		final String name;
		final int port;
		final byte channel;
		final Handler handler;
		final DatagramSocket socket;
		/**
		 * Keyed by address and port, so one phone's lounge and game traffic land in separate Links
		 * on the two endpoints; entries are removed only by sweep.
		 */
		final Map<SocketAddress, Link> links = new HashMap<SocketAddress, Link>();

		Endpoint(String name, int port, byte channel, Handler handler) throws IOException
			{
			this.name = name;
			this.port = port;
			this.channel = channel;
			this.handler = handler;
			socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(HOST), port));
			}

		/**
		 * The buffer is reused for every receive, which is why each datagram is copied out first;
		 * a datagram longer than 4096 bytes is cut to fit.
		 */
		public void run()
			{
			byte[] buf = new byte[4096];
			while (true)
				{
				try
					{
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					socket.receive(p);
					// Copy before the next receive overwrites buf; later code (held payloads, the
					// window) keeps references to these arrays.
					byte[] data = Arrays.copyOfRange(p.getData(), p.getOffset(), p.getOffset() + p.getLength());
					// Empty datagrams are dropped here because Link.receive reads the first byte
					// unconditionally.
					if (data.length == 0)
						continue;
					synchronized (LOCK)
						{
						// The first datagram from a new address creates its Link, even a probe
						// that needs no session.
						Link link = links.get(p.getSocketAddress());
						if (link == null)
							{
							link = new Link(this, p.getSocketAddress());
							links.put(link.address, link);
							}
						// Any datagram counts as activity, including ones later dropped, so sweep
						// keeps the link and its sessions alive.
						link.lastHeard = System.currentTimeMillis();
						link.receive(data);
						}
					}
				catch (Throwable t)
					{
					// Throwable is caught so a single bad datagram cannot end the receive loop.
					log(name + ": " + t);
					}
				}
			}

		/** Sends [channel] + payload. */
		void send(SocketAddress to, byte[] payload)
			{
			// The channel byte goes first: 1 on the lounge endpoint, 0 on the game endpoint.
			byte[] d = new byte[payload.length + 1];
			d[0] = channel;
			System.arraycopy(payload, 0, d, 1, payload.length);
			sendDatagram(to, d);
			}

		/**
		 * A failed send is only logged; a reliable datagram stays in the Link's window, so a later
		 * client NACK can still fetch it.
		 */
		void sendDatagram(SocketAddress to, byte[] d)
			{
			try
				{
				socket.send(new DatagramPacket(d, d.length, to));
				}
			catch (IOException e)
				{
				log(name + ": send to " + to + " failed: " + e);
				}
			}
	}

	/** Receive state of one reliable packet type. */
	static final class InState
	{
		/**
		 * Next sequence number expected. It grows without wrapping; comparisons mask it with 0xff,
		 * and held uses the unwrapped value so the keys stay distinct across wraps.
		 */
		int next;
		/**
		 * Payloads that arrived ahead of next, keyed by next plus their distance, waiting for the
		 * gap to close.
		 */
		final Map<Integer, byte[]> held = new HashMap<Integer, byte[]>();
	}

	/**
	 * One client address on one endpoint. Holds the client's token, the in-order receive state and
	 * the send window the client's NACKs are answered from.
	 */
	static final class Link
	{
		/**
		 * One Link per (endpoint, address) pair; its session is null until a -9 verify, or on the
		 * game endpoint a -15 login, attaches one.
		 */
		final Endpoint endpoint;
		final SocketAddress address;
		/**
		 * One byte chosen by the client; keep-alives, NACKs and reliable packets carrying another
		 * token are dropped.
		 */
		byte token;
		boolean hasToken;
		/**
		 * Separate receive state per reliable type byte (-43 to -34), created on first use by
		 * inState.
		 */
		final Map<Byte, InState> in = new HashMap<Byte, InState>();
		int nextSend;
		/**
		 * The last 256 reliable datagrams sent, whole and indexed by sequence number mod 256, so a
		 * NACK is answered by resending the exact bytes.
		 */
		final byte[][] window = new byte[256][];
		/**
		 * Reassembly buffer for an incoming -31 payload, sized by the total from its first
		 * fragment; null when no payload is being joined.
		 */
		byte[] fragment;
		int fragmentPos;
		long lastHeard;
		Object session;
		/**
		 * -1 cannot equal a counter byte (0 to 255), so the first -15 on a link is never taken for
		 * a resend.
		 */
		int lastLoginCounter = -1;
		byte[] lastLoginReply;

		Link(Endpoint endpoint, SocketAddress address)
			{
			this.endpoint = endpoint;
			this.address = address;
			}

		/** Takes the client's token; a new token means the client cleared its channel state. */
		void adopt(byte newToken)
			{
			if (hasToken && newToken == token)
				return;
			token = newToken;
			hasToken = true;
			in.clear();
			nextSend = 0;
			Arrays.fill(window, null);
			fragment = null;
			fragmentPos = 0;
			}

		/**
		 * Sent as [channel] + payload without a sequence number; the client gets no resend if it
		 * is lost.
		 */
		void sendUnreliable(byte[] payload)
			{
			endpoint.send(address, payload);
			}

		/** Sends reliably, in -31 fragments when the payload is too long for one datagram. */
		void sendReliable(byte[] payload)
			{
			// Without a token the client cannot match the header, so nothing is sent and nothing
			// is queued.
			if (!hasToken)
				return;
			if (payload.length <= MAX_PAYLOAD)
				{
				packet(payload);
				return;
				}
			// A payload of 1200 bytes goes out as three -31 fragments of 503, 507 and 190 bytes:
			// the first carries the 4-byte total, and each fragment uses its own sequence number.
			int pos = 0;
			while (pos < payload.length)
				{
				W w = new W().b(-31);
				// One byte of each fragment's room goes to the -31 type byte, leaving 507 for
				// data, and 503 in the first after the int total.
				int room = MAX_PAYLOAD - 1;
				if (pos == 0)
					{
					w.i(payload.length);
					room -= 4;
					}
				int n = Math.min(room, payload.length - pos);
				w.raw(payload, pos, n);
				pos += n;
				packet(w.done());
				}
			}

		/**
		 * Header [channel, -43, token, seq]; with MAX_PAYLOAD bytes of payload that makes 512, the
		 * client's buffer size.
		 */
		private void packet(byte[] payload)
			{
			byte[] d = new byte[payload.length + 4];
			d[0] = endpoint.channel;
			d[1] = RELIABLE;
			d[2] = token;
			// nextSend keeps counting as an int; the byte cast and the & 0xff on the window index
			// both wrap it mod 256.
			d[3] = (byte) nextSend;
			System.arraycopy(payload, 0, d, 4, payload.length);
			// Stored before sending, so a packet whose send fails can still be fetched by a NACK.
			window[nextSend & 0xff] = d;
			nextSend++;
			endpoint.sendDatagram(address, d);
			}

		/** Asks the client to resend: [-17, token, 1, channelId, count, seq...]. */
		void nack(byte channelId, List<Integer> seqs)
			{
			if (seqs.isEmpty())
				return;
			// The 1 before channelId is the number of channel entries; only one type is NACKed per
			// packet. seqs.size() is at most 127, since callers only NACK gaps under 128.
			W w = new W().b(-17).b(token).b(1).b(channelId).b(seqs.size());
			for (int s : seqs)
				w.b(s);
			sendUnreliable(w.done());
			}

		void receive(byte[] d)
			{
			// The first byte selects the packet type; the checks below run in order, and any type
			// they don't match goes to the handler as unreliable.
			byte type = d[0];
			Handler h = endpoint.handler;
			try
				{
				// 0xaa and 0xac are cast to bytes (-86 and -84), so they are compared as signed
				// values like the rest.
				if (type == (byte) 0xaa)
					{
					// plain probe [0xAA, serverId] -> echo the id
					if (d.length >= 2)
						sendUnreliable(new byte[] { (byte) 0xaa, d[1] });
					}
				else if (type == -1)
					{
					// timed probe [-1, serverId, tick] -> announcement with the tick echoed
					if (d.length >= 4)
						{
						// The tick is echoed back big-endian, letting the client time the round
						// trip.
						int tick = ((d[2] & 0xff) << 8) | (d[3] & 0xff);
						sendUnreliable(new W().b(-1).u("Stand-in " + endpoint.name + " server " + HOST + ":" + endpoint.port)
								.i(1000).i(h.playerCount()).b(d[1]).s(tick).done());
						}
					}
				else if (type == -9)
					verify(d);
				else if (type == -8)
					keepAlive(d);
				else if (type == -17)
					resend(d);
				else if (type == -12)
					sessionStep(d);
				else if (type == (byte) 0xac)
					{
					// lounge logout: [0xAC, key x 8]
					if (d.length >= 9 && session != null && session == h.findByKey(Arrays.copyOfRange(d, 1, 9)))
						h.close(this);
					}
				else if (type >= -43 && type <= -34)
					reliable(d);
				else
					h.unreliable(this, d);
				}
			catch (Throwable t)
				{
				// Failures of one packet, such as an EOFException from a short one, are logged and
				// the Link stays as it was.
				log(endpoint.name + " " + address + ": packet " + type + " failed: " + t);
				}
			}

		/** Verify ping [-9, key x 8, token?]: a known key is echoed, an unknown one dropped (-10 step 1). */
		private void verify(byte[] d)
			{
			// The key sits at bytes 1 to 8; a shorter ping is ignored.
			if (d.length < 9)
				return;
			byte[] key = Arrays.copyOfRange(d, 1, 9);
			Object s = endpoint.handler.findByKey(key);
			if (s == null)
				{
				// [-10, 1] is also what reliable() sends when it finds no session, so an unknown
				// key and a lost session look the same to the client.
				sendUnreliable(new byte[] { -10, 1 });
				return;
				}
			// The token byte is optional; a ping without it keeps whatever token the link has.
			if (d.length >= 10)
				adopt(d[9]);
			// bind runs only when the session changes, so repeated pings do not re-log or end
			// sessions again.
			if (session != s)
				endpoint.handler.bind(this, s);
			session = s;
			// The echo confirms the key; sent unreliably because the client repeats the ping until
			// it gets one.
			sendUnreliable(new W().b(-9).raw(key, 0, 8).done());
			}

		/** Keep-alive [-8, token, n, (channelId, lastSentSeq) x n]: NACK what is missing, answer with ours. */
		private void keepAlive(byte[] d) throws IOException
			{
			// Keep-alives are only answered on a bound link carrying the current token.
			if (session == null || !hasToken || d.length < 3 || d[1] != token)
				return;
			DataInputStream r = reader(d, 2);
			// Number of (type, last sequence) pairs that follow.
			int n = r.readByte();
			for (int k = 0; k < n; k++)
				{
				byte id = r.readByte();
				int last = r.readByte() & 0xff;
				InState st = inState(id);
				// How many of the client's packets this side lacks, mod 256. E.g. last 7 and next
				// 5 give 3, so 5, 6 and 7 are candidates; next 8 gives 0.
				int missing = ((last + 1) - st.next) & 0xff;
				// A count of 128 or more means the reported sequence is behind us, for example a
				// duplicate, so nothing is NACKed.
				if (missing > 0 && missing < 128)
					{
					List<Integer> seqs = new ArrayList<Integer>();
					// Sequences already waiting in held are left out, so only real gaps are
					// requested.
					for (int j = 0; j < missing; j++)
						if (!st.held.containsKey(st.next + j))
							seqs.add((st.next + j) & 0xff);
					nack(id, seqs);
					}
				}
			// Reports the last sequence sent on RELIABLE so the client can NACK what it missed;
			// before anything has been sent the reply lists no types.
			if (nextSend > 0)
				sendUnreliable(new byte[] { -8, token, 1, RELIABLE, (byte) (nextSend - 1) });
			else
				sendUnreliable(new byte[] { -8, token, 0 });
			}

		/** The client's NACK [-17, token, channelId, seq]: resend from the window. */
		private void resend(byte[] d)
			{
			// Only the -43 type has a window, so NACKs for other types are ignored.
			if (d.length < 4 || !hasToken || d[1] != token || d[2] != RELIABLE)
				return;
			// An empty slot (nothing sent at that index yet) gives no reply.
			byte[] stored = window[d[3] & 0xff];
			if (stored != null)
				endpoint.sendDatagram(address, stored);
			}

		/** [-12, step, long nonce, key x 8] is answered [-12, step, nonce]; step 1 ends the session. */
		private void sessionStep(byte[] d) throws IOException
			{
			// Reads past the end of a short packet throw, and the packet is dropped; the 8 key
			// bytes are read by nobody.
			DataInputStream r = reader(d, 1);
			byte step = r.readByte();
			long nonce = r.readLong();
			// The echo goes out before the close, so the client gets its answer for step 1 too.
			sendUnreliable(new W().b(-12).b(step).l(nonce).done());
			if (step == 1 && session != null)
				endpoint.handler.close(this);
			}

		/**
		 * Creates the receive state of a type the first time that type is seen.
		 */
		private InState inState(byte id)
			{
			InState st = in.get(id);
			if (st == null)
				{
				st = new InState();
				in.put(id, st);
				}
			return st;
			}

		/** Reliable [type, token, seq, payload]: delivered once and in order; gaps are NACKed. */
		private void reliable(byte[] d)
			{
			if (d.length < 4)
				return;
			// Reliable data on a sessionless link (for example after the server restarted) is
			// answered with [-10, 1] instead of being processed.
			if (session == null)
				{
				// no session on this address (for example after a restart): make the client drop it
				sendUnreliable(new byte[] { -10, 1 });
				return;
				}
			// Packets with a stale token, such as ones sent before a token change, are dropped
			// silently.
			if (!hasToken || d[1] != token)
				return;
			InState st = inState(d[0]);
			// Distance from the expected sequence, mod 256. With next 250 and an arriving seq 2 it
			// is 8; 0 means in order, and 128 or more means an old duplicate.
			int diff = ((d[2] & 0xff) - (st.next & 0xff)) & 0xff;
			if (diff >= 128)
				return;
			// Drops the 3-byte header (type, token, seq) and keeps the payload only.
			byte[] payload = Arrays.copyOfRange(d, 3, d.length);
			if (diff > 0)
				{
				// An early packet is kept at next + diff, and every missing sequence before it
				// that is not already held is NACKed: for next 250 and seq 2, that is 250 to 255,
				// 0 and 1.
				st.held.put(st.next + diff, payload);
				List<Integer> seqs = new ArrayList<Integer>();
				for (int j = 0; j < diff; j++)
					if (!st.held.containsKey(st.next + j))
						seqs.add((st.next + j) & 0xff);
				nack(d[0], seqs);
				return;
				}
			// next moves before delivery, so a handler that throws does not get the same payload
			// again.
			st.next++;
			deliver(payload);
			byte[] more;
			// Drains what filled up behind the gap: with 6 and 7 held, the arrival of 5 delivers
			// 5, 6 and 7 and leaves next at 8.
			while ((more = st.held.remove(st.next)) != null)
				{
				st.next++;
				deliver(more);
				}
			}

		/**
		 * An empty payload carries no type byte and is dropped.
		 */
		private void deliver(byte[] payload)
			{
			if (payload.length == 0)
				return;
			if (payload[0] == -31)
				{
				// fragment: [-31, int total (first only), bytes]
				try
					{
					// Each fragment's data starts after its -31 byte; the first fragment (no
					// buffer yet) also has the 4-byte total, so its data starts at 5.
					int pos = 1;
					if (fragment == null)
						{
						fragment = new byte[reader(payload, 1).readInt()];
						fragmentPos = 0;
						pos = 5;
						}
					// Clamped to the announced total, so extra bytes in the last fragment are
					// discarded.
					int n = Math.min(payload.length - pos, fragment.length - fragmentPos);
					System.arraycopy(payload, pos, fragment, fragmentPos, n);
					fragmentPos += n;
					// Only the fully joined payload reaches the handler; it relies on reliable()
					// handing over the fragments in order.
					if (fragmentPos >= fragment.length)
						{
						byte[] whole = fragment;
						fragment = null;
						fragmentPos = 0;
						endpoint.handler.reliable(this, whole);
						}
					}
				catch (IOException e)
					{
					// A first fragment too short to hold its total drops the whole payload.
					fragment = null;
					}
				return;
				}
			endpoint.handler.reliable(this, payload);
			}
	}

	// ------------------------------------------------------------------------------------------
	// accounts, rooms, tournaments, files
	// ------------------------------------------------------------------------------------------

	static final class Message
	{
		/**
		 * Per-account id from Account.nextMessageId, the handle -25 sub 1 and 2 use to mark or
		 * delete.
		 */
		final int id;
		/**
		 * Starts as 'N'; a -25 sub 1 from the owner sets it to 'R'.
		 */
		char status = 'N';
		/**
		 * Kinds used here: 0 buddy request (fields[0] is the asker), 1 tournament notice, 2
		 * welcome, 4 private message.
		 */
		final byte kind;
		final String[] fields;

		Message(int id, byte kind, String... fields)
			{
			this.id = id;
			this.kind = kind;
			this.fields = fields;
			}

		/**
		 * Layout: int id, char status, byte kind, then each field as UTF. The number of fields
		 * depends on where the message was made: three for a welcome, four for a tournament
		 * notice.
		 */
		void write(W w)
			{
			w.i(id).c(status).b(kind);
			for (String f : fields)
				w.u(f);
			}
	}

	static final class Account
	{
		String alias;
		String password;
		/**
		 * "U", the running count, "-" and the first 8 hex digits of a random key; fixed at
		 * creation and kept through renames.
		 */
		final String uid;
		/**
		 * A space until the player sets a gender with -24 sub 1.
		 */
		byte gender = ' ';
		byte country;
		byte flag;
		String email = "";
		String tagLine = "";
		int coins;
		int rankPts;
		int games, roundsWon, roundsLost, matchesWon, matchesLost, bestLines, bestLevel, bestRows;
		long playMillis;
		/**
		 * A TreeSet, so buddy lists go out sorted by alias; it holds aliases, which renameAccount
		 * rewrites.
		 */
		final TreeSet<String> buddies = new TreeSet<String>();
		final List<Message> inbox = new ArrayList<Message>();
		/**
		 * Grows with each message and is never lowered, so deleting a message does not free its
		 * id.
		 */
		int nextMessageId = 1;
		/**
		 * Indexes into PRICES, one entry per purchase, duplicates allowed; the game's power-up
		 * query reports the first one.
		 */
		final List<Integer> items = new ArrayList<Integer>();
		/**
		 * The session logged into this account; null means offline. login and logout keep this and
		 * LoungeSession.account pointing at each other.
		 */
		LoungeSession lounge;
		boolean inGame;

		Account(String alias, String password)
			{
			this.alias = alias;
			this.password = password;
			uid = "U" + (nextUid++) + "-" + hex(randomKey()).substring(0, 8);
			}

		/** 0 offline, 1 in the lounge, 2 playing. */
		byte presence()
			{
			// inGame counts only while logged in, so an account that is offline reads 0 whatever
			// inGame holds.
			return (byte) (lounge == null ? 0 : inGame ? 2 : 1);
			}

		String gameName()
			{
			// The appId comes from the g parameter of the t=lc request that made the session.
			return lounge == null || lounge.appId == null ? "" : lounge.appId;
			}

		/**
		 * Stored first and pushed at once to an online owner; an offline owner gets it with the
		 * next -25 sub 0 fetch.
		 */
		Message addMessage(byte kind, String... fields)
			{
			Message m = new Message(nextMessageId++, kind, fields);
			inbox.add(m);
			if (lounge != null && lounge.link != null)
				lounge.link.sendReliable(inboxPacket(this, Arrays.asList(m)));
			return m;
			}
	}

	static final class LoungeSession
	{
		final byte[] key;
		String appId;
		/**
		 * sweep measures idleness from here until a verify binds a link.
		 */
		final long created = System.currentTimeMillis();
		/**
		 * Null until a -9 verify with this key; endLoungeSession clears it again.
		 */
		Link link;
		Account account;
		ChatRoom room;
		/**
		 * The id this session holds in its chat room; chat and framed packets carry it to identify
		 * the sender.
		 */
		byte memberId;

		LoungeSession(byte[] key)
			{
			this.key = key;
			}

		/**
		 * Null when nobody is logged in; most callers only log it or pass it to position, which
		 * then finds nothing.
		 */
		String alias()
			{
			return account == null ? null : account.alias;
			}
	}

	static final class ChatRoom
	{
		final int id;
		/**
		 * A LinkedHashMap keeps members in join order, the order broadcasts go out in; member ids
		 * are single bytes from 1 up.
		 */
		final Map<Byte, LoungeSession> members = new LinkedHashMap<Byte, LoungeSession>();

		ChatRoom(int id)
			{
			this.id = id;
			}
	}

	static final class GameSession
	{
		final byte[] key;
		Link link;
		/**
		 * May name no account: login falls back to the alias the phone sent, so account() can
		 * return null.
		 */
		String alias;
		GameRoom room;
		/**
		 * 0 or 1, the index in the room's members; relayed packets carry it as their last byte.
		 */
		byte slot;
		/** The game itself (not the lounge) has sent its join for the current room. */
		boolean inGame;

		GameSession(byte[] key)
			{
			this.key = key;
			}

		/**
		 * Looked up by alias on each call, so results and power-ups follow an account that
		 * renameAccount has renamed.
		 */
		Account account()
			{
			return alias == null ? null : accounts.get(alias);
			}
	}

	static final class GameRoom
	{
		final int id;
		/**
		 * Slot 0 is filled first, slot 1 second; a null slot is free.
		 */
		final GameSession[] members = new GameSession[2];
		/** The last details packet (0x25) of each slot, handed to a member that joins later. */
		final byte[][] details = new byte[2][];

		GameRoom(int id)
			{
			this.id = id;
			}

		int count()
			{
			// Counts occupied slots: 0, 1 or 2.
			return (members[0] != null ? 1 : 0) + (members[1] != null ? 1 : 0);
			}

		GameSession peer(GameSession s)
			{
			// The other slot's session, or null while the player waits alone.
			return members[s.slot == 0 ? 1 : 0];
			}
	}

	static final class Tournament
	{
		final int id;
		final String title, description, banner, icon;
		final int colour, buyIn;
		final long start, end;
		/**
		 * Registered aliases and their points; containsKey is how the code tests registration, and
		 * registering puts 0.
		 */
		final Map<String, Integer> scores = new TreeMap<String, Integer>();

		Tournament(int id, String title, String description, String banner, String icon, int colour, int buyIn,
				long start, long end)
			{
			this.id = id;
			this.title = title;
			this.description = description;
			this.banner = banner;
			this.icon = icon;
			this.colour = colour;
			this.buyIn = buyIn;
			this.start = start;
			this.end = end;
			}

		/**
		 * 'N' before start, 'R' while running, 'F' after end. With the times set in
		 * makeTournamentsAndBoards, NEXT CUP reads 'N' for the first two days the server runs.
		 */
		char state()
			{
			long now = System.currentTimeMillis();
			return now < start ? 'N' : now > end ? 'F' : 'R';
			}

		/**
		 * Every registered alias, zero scores included, sorted by sortRows.
		 */
		List<Object[]> ranking()
			{
			List<Object[]> rows = new ArrayList<Object[]>();
			for (Map.Entry<String, Integer> e : scores.entrySet())
				rows.add(new Object[] { e.getKey(), e.getValue() });
			sortRows(rows);
			return rows;
			}
	}

	/** A high-score board; the score of an account is one of its result statistics. */
	static final class Board
	{
		final int id;
		final String name, column;
		final int stat;

		Board(int id, String name, String column, int stat)
			{
			this.id = id;
			this.name = name;
			this.column = column;
			this.stat = stat;
			}

		/**
		 * stat 0 counts matches won, 1 the best lines and any other value the best level.
		 */
		int score(Account a)
			{
			switch (stat)
				{
				case 0:
					return a.matchesWon;
				case 1:
					return a.bestLines;
				default:
					return a.bestLevel;
				}
			}

		/**
		 * Only accounts with at least one counted online result appear, so a new account is in no
		 * board.
		 */
		List<Object[]> ranking()
			{
			List<Object[]> rows = new ArrayList<Object[]>();
			for (Account a : accounts.values())
				if (a.games > 0)
					rows.add(new Object[] { a.alias, score(a) });
			sortRows(rows);
			return rows;
			}
	}

	/** Highest score first, then by alias. */
	static void sortRows(List<Object[]> rows)
	{
		// Higher score first; equal scores by alias ascending. E.g. (bob 5), (amy 5), (cid 9) sort
		// to cid, amy, bob.
		rows.sort((x, y) -> {
			int c = Integer.compare((Integer) y[1], (Integer) x[1]);
			return c != 0 ? c : ((String) x[0]).compareTo((String) y[0]);
		});
	}

	/** 1-based position of alias in rows, or 0. */
	static int position(List<Object[]> rows, String alias)
	{
		// A null alias matches no row, so a player who is not logged in gets position 0.
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i)[0].equals(alias))
				return i + 1;
		return 0;
	}

	static void makeTournamentsAndBoards()
	{
		// At startup 101 and 102 are running, 103 has not started and 104 is finished, so each
		// state the list shows occurs; the buy-ins are 0, 10, 5 and 0 coins.
		long day = 24L * 3600 * 1000;
		tournaments.add(new Tournament(101, "WEEKLY CUP", "Play matches while registered: 1 point a round won, 3 a match won.",
				"cup_banner.png", "cup_icon.png", 0x2f4f9a, 0, START - day, START + 6 * day));
		tournaments.add(new Tournament(102, "HIGH STAKES", "Costs coins to enter. Same scoring as the weekly cup.",
				"stakes_banner.png", "stakes_icon.png", 0x9a2f2f, 10, START - day, START + 3 * day));
		tournaments.add(new Tournament(103, "NEXT CUP", "Registration is open, play starts in two days.",
				"next_banner.png", "next_icon.png", 0x2f9a4f, 5, START + 2 * day, START + 9 * day));
		tournaments.add(new Tournament(104, "LAST CUP", "This tournament is over.",
				"last_banner.png", "last_icon.png", 0x6a6a6a, 0, START - 8 * day, START - day));
		// The last argument is the stat number Board.score switches on.
		boards.add(new Board(1, "MOST WINS", "WINS", 0));
		boards.add(new Board(2, "MOST LINES", "LINES", 1));
		boards.add(new Board(3, "TOP LEVEL", "LEVEL", 2));
	}

	/** A blank placeholder PNG: one colour with a darker one-pixel border. */
	static byte[] blankPng(int w, int h, int rgb)
	{
		try
			{
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			// The border colour is a darker shade of rgb; with a width or height of 1 every pixel
			// is border.
			int edge = new Color(rgb).darker().getRGB();
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					img.setRGB(x, y, (x == 0 || y == 0 || x == w - 1 || y == h - 1) ? edge : rgb);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
			}
		catch (IOException e)
			{
			throw new RuntimeException(e);
			}
	}

	/**
	 * The files the lounge downloads (-20/-22/-23): the banner, the animated ad (.anu data: a byte
	 * animation count, then per animation a byte frame count and per frame a byte image id and the
	 * shorts dx, dy; its Desc text and frame images), the adverts named in -27 and the tournament
	 * banners and icons. All images are blank placeholders.
	 */
	static void makeFiles()
	{
		// The 176x20 banner, the same width as the advert banner and the tournament banners.
		files.put("176_banner.png", blankPng(176, 20, 0x3060c0));
		int[] frameColours = { 0xc03030, 0x30c030, 0x3030c0 };
		// The Desc text: a title, a link to this server's /advert page, then the frame image
		// names, separated by commas.
		StringBuilder desc = new StringBuilder("STAND-IN ADVERT,http://" + HOST + ":" + HTTP_PORT + "/advert");
		// 40 rounds of the three images: the ad plays for a few seconds, long enough to press '#' while it does
		W anim = new W().b(1).b(40 * frameColours.length);
		// Three frame images, 40x20 each, one per colour, named vlmframe0 to vlmframe2.
		for (int i = 0; i < frameColours.length; i++)
			{
			String frame = "vlmframe" + i + ".png";
			files.put(frame, blankPng(40, 20, frameColours[i]));
			desc.append(',').append(frame);
			}
		// 120 frames of 5 bytes each after the two count bytes: the data is 602 bytes, and 120
		// fits the unsigned frame-count byte.
		for (int i = 0; i < 40 * frameColours.length; i++)
			// image i % 3, drawn with its top-left corner at (x - 20, y - 20): centred above the point
			anim.b(i % frameColours.length).s(-20).s(-20);
		// The -20/-22 handlers serve this data under the name the lounge asks for.
		files.put("vlmdemo.anu", anim.done());
		files.put("vlmdemoDesc.txt", desc.toString().getBytes(StandardCharsets.ISO_8859_1));
		files.put("standin_ad1.png", blankPng(176, 20, 0xc0a030));
		// A second copy of the same animation data, offered in the advert list under its own name.
		files.put("standin_ad2.anu", anim.done());
		files.put("cup_banner.png", blankPng(176, 40, 0x2f4f9a));
		files.put("cup_icon.png", blankPng(16, 16, 0x2f4f9a));
		files.put("stakes_banner.png", blankPng(176, 40, 0x9a2f2f));
		files.put("stakes_icon.png", blankPng(16, 16, 0x9a2f2f));
		files.put("next_banner.png", blankPng(176, 40, 0x2f9a4f));
		files.put("next_icon.png", blankPng(16, 16, 0x2f9a4f));
		files.put("last_banner.png", blankPng(176, 40, 0x6a6a6a));
		files.put("last_icon.png", blankPng(16, 16, 0x6a6a6a));
	}

	/** The version of a held file (its CRC, never 0); 0 means the server does not hold it. */
	static long version(String name)
	{
		// Looked up by exact name, so a name that differs in case counts as not held.
		byte[] data = files.get(name);
		if (data == null)
			return 0;
		CRC32 crc = new CRC32();
		crc.update(data);
		// Setting bit 32 keeps a held file's version non-zero even when its CRC is 0, since 0
		// means not held.
		return crc.getValue() | 0x100000000L;
	}

	/**
	 * Data bytes per -23 packet; with the type, name and chunk index it stays under MAX_PAYLOAD
	 * unless the file name is very long.
	 */
	static final int CHUNK = 400;

	/** -20 version check, -22 download header / next chunk. Shared by both servers. */
	static boolean handleFileRequest(Link link, byte[] p) throws IOException
	{
		// Both request types start with a type byte, so reading begins after it.
		DataInputStream r = reader(p, 1);
		if (p[0] == -20)
			{
			W w = new W().b(-20);
			// Names run to the end of the packet; one version per name goes back, in the order
			// asked.
			while (r.available() > 0)
				w.l(version(r.readUTF()));
			link.sendReliable(w.done());
			return true;
			}
		if (p[0] == -22)
			{
			String name = r.readUTF();
			// The chunk index is one unsigned byte, so only the first 256 chunks of a file can be
			// asked for.
			int chunk = r.readByte() & 0xff;
			byte[] data = files.get(name);
			if (data == null)
				{
				// An unknown file gets a header with the name and nothing after it.
				link.sendReliable(new W().b(-22).u(name).done());
				log(link.endpoint.name + ": download of unknown file " + name);
				return true;
				}
			// Ceiling of length / 400, at least 1. The 602-byte animation gives 2 chunks, of 400
			// and 202 bytes; an empty file gives 1 chunk of no data.
			int chunks = Math.max(1, (data.length + CHUNK - 1) / CHUNK);
			// Asking for chunk 0 sends the header (total length, chunk count) and then chunk 0
			// itself.
			if (chunk == 0)
				link.sendReliable(new W().b(-22).u(name).i(data.length).s(chunks).done());
			// An index past the last chunk gets nothing.
			if (chunk >= chunks)
				return true;
			int from = chunk * CHUNK;
			int len = Math.min(CHUNK, data.length - from);
			link.sendReliable(new W().b(-23).u(name).s(chunk).raw(data, from, len).done());
			return true;
			}
		return false;
	}

	static Account onlineAccount(String alias)
	{
		// Online means a lounge session with a verified link; an account logged in through a
		// session whose link was lost counts as offline here.
		Account a = alias == null ? null : accounts.get(alias);
		return a != null && a.lounge != null && a.lounge.link != null ? a : null;
	}

	static byte[] inboxPacket(Account a, List<Message> list)
	{
		// [-25, 0, 0, count, messages]. The count is a single byte, which is why the fetch in
		// inbox stops at 100 messages.
		W w = new W().b(-25).b(0).b(0).b(list.size());
		for (Message m : list)
			m.write(w);
		return w.done();
	}

	/** [-24, 5, int coins, int rankPts] (no status byte) to the account's lounge session. */
	static void pushPoints(Account a)
	{
		// Skipped when the owner is not online; they see the totals the next time their profile is
		// read.
		if (a.lounge != null && a.lounge.link != null)
			a.lounge.link.sendReliable(new W().b(-24).b(5).i(a.coins).i(a.rankPts).done());
	}

	/** [-26, 4, presence, alias, game] to every online buddy. */
	static void pushPresence(Account a)
	{
		// Only buddies with a verified lounge link are told; the rest see the presence in their
		// next -26 sub 3 list.
		for (String b : a.buddies)
			{
			Account buddy = onlineAccount(b);
			if (buddy != null)
				buddy.lounge.link.sendReliable(new W().b(-26).b(4).b(a.presence()).u(a.alias).u(a.gameName()).done());
			}
	}

	static void sweep()
	{
		long now = System.currentTimeMillis();
		// Until a verify binds a link, idleness counts from the session's creation; after that
		// from the last datagram on its link.
		for (Iterator<LoungeSession> it = loungeKeys.values().iterator(); it.hasNext();)
			{
			LoungeSession s = it.next();
			long heard = s.link == null ? s.created : s.link.lastHeard;
			if (now - heard > SESSION_IDLE_MS)
				{
				// Removed from the map before endLoungeSession, through the iterator, so the loop
				// can keep going.
				it.remove();
				endLoungeSession(s, "idle");
				}
			}
		for (Iterator<GameSession> it = gameKeys.values().iterator(); it.hasNext();)
			{
			GameSession s = it.next();
			// A game session without a link, or with a link silent for two minutes, is closed.
			if (s.link == null || now - s.link.lastHeard > SESSION_IDLE_MS)
				{
				it.remove();
				leaveGameRoom(s);
				if (s.link != null)
					s.link.session = null;
				log("game: session of " + s.alias + " closed (idle)");
				}
			}
		// Runs after the session loops, so links whose sessions were just cleared go in the same
		// pass if they are idle too.
		for (Endpoint e : new Endpoint[] { lounge, game })
			e.links.values().removeIf(l -> l.session == null && now - l.lastHeard > SESSION_IDLE_MS);
	}

	// ------------------------------------------------------------------------------------------
	// lounge server
	// ------------------------------------------------------------------------------------------

	static void endLoungeSession(LoungeSession s, String why)
	{
		// The chat room is left first (its members are told), then the account is logged out
		// (buddies are told), then the link is detached.
		leaveChatRoom(s);
		logout(s);
		// The link is cleared only if it still points at this session; it may already carry a
		// newer one.
		if (s.link != null && s.link.session == s)
			s.link.session = null;
		s.link = null;
		log("lounge: session closed (" + why + ")");
	}

	static void logout(LoungeSession s)
	{
		// Leaves the account online if another session took it over (a.lounge is then that
		// session), and then buddies hear nothing.
		Account a = s.account;
		if (a == null)
			return;
		s.account = null;
		if (a.lounge == s)
			{
			a.lounge = null;
			a.inGame = false;
			pushPresence(a);
			}
		log("lounge: " + a.alias + " logged out");
	}

	static void login(LoungeSession s, Account a)
	{
		// The session's previous account, if another one, is logged out first, so its buddies see
		// it go offline.
		if (s.account != null && s.account != a)
			logout(s);
		if (a.lounge != null && a.lounge != s)
			{
			// the same account on another phone: that session loses it
			LoungeSession old = a.lounge;
			leaveChatRoom(old);
			old.account = null;
			}
		s.account = a;
		a.lounge = s;
		// Logging in clears any playing flag left over from before.
		a.inGame = false;
		pushPresence(a);
		log("lounge: " + a.alias + " logged in");
	}

	static void leaveChatRoom(LoungeSession s)
	{
		ChatRoom room = s.room;
		if (room == null)
			return;
		// The member id is freed, so the next joiner can take it.
		room.members.remove(s.memberId);
		s.room = null;
		for (LoungeSession m : room.members.values())
			if (m.link != null)
				m.link.sendReliable(new byte[] { -5, 0, s.memberId });
		// An empty room is deleted; a later join with its id makes a new one.
		if (room.members.isEmpty())
			chatRooms.remove(room.id);
	}

	/** The adverts the server holds less those named in held: [-27, int showMs, int intervalMs, byte n, entries]. */
	static byte[] advertList(Set<String> held)
	{
		// held holds the names the client already has. A client holding standin_ad1.png gets a
		// count of 1 and only the animation entry.
		boolean banner = !held.contains("standin_ad1.png"), animation = !held.contains("standin_ad2.anu");
		W w = new W().b(-27).i(30000).i(60000).b((banner ? 1 : 0) + (animation ? 1 : 0));
		// The entry's type byte is 1 for the PNG banner and 0 for the .anu animation; each entry
		// also carries its name, title, text and file size.
		if (banner)
			w.b(1).u("standin_ad1.png").u("STAND-IN BANNER").u("A blank placeholder banner").i(files.get("standin_ad1.png").length);
		if (animation)
			w.b(0).u("standin_ad2.anu").u("STAND-IN ANIMATION").u("A blank placeholder animation")
					.i(files.get("standin_ad2.anu").length).b(3).u("vlmframe0.png").u("vlmframe1.png").u("vlmframe2.png");
		return w.done();
	}

	static final class LoungeHandler implements Handler
	{
		public Object findByKey(byte[] key)
			{
			return loungeKeys.get(hex(key));
			}

		/**
		 * One lounge session per address: a different session already on this link is ended and
		 * its key removed.
		 */
		public void bind(Link link, Object session)
			{
			LoungeSession s = (LoungeSession) session;
			if (link.session instanceof LoungeSession && link.session != s)
				{
				LoungeSession old = (LoungeSession) link.session;
				loungeKeys.remove(hex(old.key));
				endLoungeSession(old, "replaced by a new key");
				}
			// If the session moves to a new address, the old link loses it, so traffic still
			// arriving there is refused.
			if (s.link != null && s.link != link)
				s.link.session = null;
			s.link = link;
			log("lounge: " + link.address + " verified (" + s.appId + ")");
			}

		/**
		 * Reached from a matching 0xAC logout or a -12 step 1; the key is dropped, so the phone
		 * needs a new t=lc to come back.
		 */
		public void close(Link link)
			{
			if (link.session instanceof LoungeSession)
				{
				LoungeSession s = (LoungeSession) link.session;
				loungeKeys.remove(hex(s.key));
				endLoungeSession(s, "client");
				}
			}

		/**
		 * Counts verified sessions, logged in or not.
		 */
		public int playerCount()
			{
			int n = 0;
			for (LoungeSession s : loungeKeys.values())
				if (s.link != null)
					n++;
			return n;
			}

		public void unreliable(Link link, byte[] p)
			{
			log("lounge: ignored unreliable packet " + p[0] + " from " + link.address);
			}

		public void reliable(Link link, byte[] p)
			{
			// Link.reliable only passes packets on links that have a session, and on this endpoint
			// the session is a LoungeSession.
			LoungeSession s = (LoungeSession) link.session;
			try
				{
				switch (p[0])
					{
					case -24:
						profile(s, link, p);
						break;
					case -94:
						onlinePlayers(s, link, p);
						break;
					case -4:
						joinChat(s, link, p);
						break;
					case -5:
						leaveChatRoom(s);
						break;
					case 1:
						chat(s, p);
						break;
					case -7:
						framed(s, p);
						break;
					case -82:
						byAlias(s, link, p);
						break;
					case -25:
						inbox(s, link, p);
						break;
					case -26:
						buddies(s, link, p);
						break;
					case -21:
						shop(s, link, p);
						break;
					case -52:
						tournamentList(s, link);
						break;
					case -51:
						boardList(s, link);
						break;
					case -50:
						ranking(s, link, p);
						break;
					case -54:
						register(s, link, p);
						break;
					case -27:
						advert(s, link, p);
						break;
					case -20:
					case -22:
						handleFileRequest(link, p);
						break;
					default:
						log("lounge: no handler for packet " + p[0] + " (" + p.length + " bytes) from " + s.alias());
					}
				}
			catch (IOException e)
				{
				// Short or malformed packets end in EOFException and are only logged; other
				// exceptions reach Link.receive's handler.
				log("lounge: bad packet " + p[0] + ": " + e);
				}
			}

		// -24: account and profile ------------------------------------------------------------

		private void profile(LoungeSession s, Link link, byte[] p) throws IOException
			{
			// Replies have the form [-24, sub, status, ...]; 0 is success.
			DataInputStream r = reader(p, 2);
			byte sub = p[1];
			switch (sub)
				{
					case 0:
						{
						String name = r.readUTF();
						String pwd = r.readUTF();
						// Validates name and password, and the name is checked against existing
						// accounts, before anything changes.
						byte[] err = nameProblem(sub, name, pwd, null);
						if (err != null)
							{
							link.sendReliable(err);
							return;
							}
						// A new account starts with 0 coins and 0 rank points and is logged in
						// right away.
						Account a = new Account(name, pwd);
						accounts.put(name, a);
						login(s, a);
						// The create reply goes out first; the welcome message that follows is
						// pushed as a separate -25 packet.
						link.sendReliable(new W().b(-24).b(0).b(0).u(a.uid).done());
						a.addMessage((byte) 2, "WELCOME", "Welcome to the lounge, " + name + "!", "");
						log("lounge: account " + name + " created");
						return;
						}
					case 1:
						{
						String oldName = r.readUTF();
						String newName = r.readUTF();
						String oldPwd = r.readUTF();
						String newPwd = r.readUTF();
						byte gender = r.readByte();
						byte country = r.readByte();
						String email = r.readUTF();
						String tagLine = r.readUTF();
						byte flag = r.readByte();
						// The account is found by its old name and checked with the old password,
						// whoever the session is logged in as.
						Account a = accounts.get(oldName);
						if (a == null || !a.password.equals(oldPwd))
							{
							// Status 2 here marks a failed check of the old name or password.
							link.sendReliable(new W().b(-24).b(1).b(2).u(a == null ? "NO ACCOUNT CALLED " + oldName : "WRONG PASSWORD").done());
							return;
							}
						if (!newName.equals(oldName))
							{
							// The new name goes through the same checks as a new account, against
							// every other account.
							byte[] err = nameProblem(sub, newName, newPwd, a);
							if (err != null)
								{
								link.sendReliable(err);
								return;
								}
							renameAccount(a, newName);
							}
						else if (newPwd.length() < 3)
							{
							// When the name stays the same, only the length of the new password is
							// checked; the reply then has [1, 1] and the text.
							link.sendReliable(new W().b(-24).b(1).b(1).b(1).u("PASSWORD TOO SHORT").done());
							return;
							}
						// All listed fields are overwritten, the password included, even when the
						// request repeats the old one.
						a.password = newPwd;
						a.gender = gender;
						a.country = country;
						a.email = email;
						a.tagLine = tagLine;
						a.flag = flag;
						// An update made from a session logged into another account also logs this
						// session into the updated one.
						if (s.account != a)
							login(s, a);
						link.sendReliable(new W().b(-24).b(1).b(0).u(a.uid).done());
						return;
						}
					case 2:
						{
						String name = r.readUTF();
						String pwd = r.readUTF();
						Account a = accounts.get(name);
						if (a == null || !a.password.equals(pwd))
							{
							// Status 1 and a text on a failed login; nothing changes.
							link.sendReliable(new W().b(-24).b(2).b(1).u(a == null ? "NO ACCOUNT CALLED " + name : "WRONG PASSWORD").done());
							return;
							}
						login(s, a);
						link.sendReliable(new W().b(-24).b(2).b(0).u(a.uid).done());
						return;
						}
					case 4:
						{
						String alias = r.readUTF();
						Account a = accounts.get(alias);
						if (a == null)
							{
							link.sendReliable(new W().b(-24).b(4).b(1).u("NO PLAYER CALLED " + alias).done());
							return;
							}
						// Variant byte 0 is the player's own profile, with email; 1 is someone
						// else's, with presence and game name instead of email.
						W w = new W().b(-24).b(4).b(0);
						if (a == s.account)
							w.b(0).b(a.flag).b(a.country).b(a.gender).u(a.tagLine).i(a.rankPts).i(a.coins).u(a.email);
						else
							w.b(1).b(a.flag).b(a.country).b(a.gender).u(a.tagLine).i(a.rankPts).i(a.coins).b(a.presence()).u(a.gameName());
						link.sendReliable(w.done());
						return;
						}
					case 6:
						{
						// presence: 1 = back in the lounge, 0 = entering a game
						Account a = s.account;
						if (a != null && r.available() > 0)
							{
							// A byte of 0 means entering a game. Buddies are told only when the
							// state changes.
							boolean playing = r.readByte() == 0;
							if (playing != a.inGame)
								{
								a.inGame = playing;
								pushPresence(a);
								}
							}
						return;
						}
					case 7:
						{
						// An int count, then each rank's name and threshold.
						W w = new W().b(-24).b(7).b(0).i(RANK_NAMES.length);
						for (int i = 0; i < RANK_NAMES.length; i++)
							w.u(RANK_NAMES[i]).i(RANK_THRESHOLDS[i]);
						link.sendReliable(w.done());
						return;
						}
					case 8:
						{
						String alias = r.readUTF();
						Account a = accounts.get(alias);
						if (a == null)
							{
							link.sendReliable(new W().b(-24).b(8).b(1).u("NO PLAYER CALLED " + alias).done());
							return;
							}
						// Six rows of four texts each (title, subtitle, value, description). Time
						// is shown in whole minutes: 150000 ms gives "2 MIN".
						String[][] stats = {
								{ "GAMES", "online results", String.valueOf(a.games), a.alias + " has sent " + a.games + " online results" },
								{ "MATCHES", "won / lost", a.matchesWon + " / " + a.matchesLost, "Matches won and lost online" },
								{ "ROUNDS", "won / lost", a.roundsWon + " / " + a.roundsLost, "Rounds won and lost online" },
								{ "LINES", "best", String.valueOf(a.bestLines), "Most lines in one game" },
								{ "LEVEL", "best", String.valueOf(a.bestLevel), "Highest level reached" },
								{ "TIME", "played", (a.playMillis / 60000) + " MIN", "Time played online" } };
						W w = new W().b(-24).b(8).b(0).b(stats.length);
						for (String[] st : stats)
							w.u(st[0]).u(st[1]).u(st[2]).u(st[3]);
						link.sendReliable(w.done());
						return;
						}
					default:
						log("lounge: -24 sub " + sub + " ignored");
				}
			}

		/** A reply for a taken or invalid name, or null when the name can be used. */
		private byte[] nameProblem(byte sub, String name, String pwd, Account self)
			{
			// The name is measured trimmed, the password as sent; both need at least 3 characters.
			if (name.trim().length() < 3)
				return new W().b(-24).b(sub).b(1).b(1).u("NAME MUST HAVE 3 LETTERS OR MORE").done();
			if (pwd.length() < 3)
				return new W().b(-24).b(sub).b(1).b(1).u("PASSWORD MUST HAVE 3 LETTERS OR MORE").done();
			Account other = accounts.get(name);
			if (other != null && other != self)
				{
				// Status 1 with kind 0 means taken; kind 1, above, means invalid.
				W w = new W().b(-24).b(sub).b(1).b(0).u("THE NAME " + name + " IS TAKEN. TRY:");
				int found = 0;
				// Suggests the first three free names of the form name + n. If "bob" and "bob1"
				// exist, that gives bob2, bob3 and bob4.
				for (int n = 1; found < 3; n++)
					if (!accounts.containsKey(name + n))
						{
						w.u(name + n);
						found++;
						}
				return w.done();
				}
			return null;
			}

		private void renameAccount(Account a, String newName)
			{
			// Rewrites every alias-keyed record: the account map, all buddy sets, tournament
			// scores and game sessions.
			String oldName = a.alias;
			accounts.remove(oldName);
			a.alias = newName;
			accounts.put(newName, a);
			for (Account o : accounts.values())
				if (o.buddies.remove(oldName))
					o.buddies.add(newName);
			for (Tournament t : tournaments)
				{
				Integer sc = t.scores.remove(oldName);
				if (sc != null)
					t.scores.put(newName, sc);
				}
			for (GameSession g : gameKeys.values())
				if (oldName.equals(g.alias))
					g.alias = newName;
			}

		// -94: online players ------------------------------------------------------------------

		private void onlinePlayers(LoungeSession s, Link link, byte[] p) throws IOException
			{
			// Byte 1 is skipped; a negative start reads as 0.
			int from = Math.max(0, reader(p, 2).readInt());
			List<String> names = new ArrayList<String>();
			// Lists other players who are logged in and verified, sorted by alias.
			for (LoungeSession o : loungeKeys.values())
				if (o.account != null && o.link != null && o != s)
					names.add(o.account.alias);
			names.sort(null);
			// A start past the end shows the last page instead: with 45 names, a start of 100
			// becomes 15 and 30 names go back.
			if (from > names.size())
				from = Math.max(0, names.size() - 30);
			int n = Math.min(30, names.size() - from);
			// The reply carries the start used and the total, so the client can page.
			W w = new W().b(-94).b(0).b(n).i(from).i(names.size());
			for (int i = 0; i < n; i++)
				w.u(names.get(from + i));
			link.sendReliable(w.done());
			}

		// chat rooms ---------------------------------------------------------------------------

		private void joinChat(LoungeSession s, Link link, byte[] p) throws IOException
			{
			// The room id is the int after the type; a shorter packet joins room 0.
			int roomId = p.length >= 5 ? reader(p, 1).readInt() : 0;
			// Leaves the current room first, even when rejoining the same one, so the old members
			// get the leave notice.
			leaveChatRoom(s);
			ChatRoom room = chatRooms.get(roomId);
			if (room == null)
				{
				room = new ChatRoom(roomId);
				chatRooms.put(roomId, room);
				}
			// The lowest free id from 1: with members 1, 2 and 4 present the new one gets 3.
			byte id = 1;
			while (room.members.containsKey(id))
				id++;
			room.members.put(id, s);
			s.room = room;
			s.memberId = id;
			// Only the joiner gets a reply; the members already there get no notice of the join.
			link.sendReliable(new byte[] { -4, id });
			log("lounge: " + s.alias() + " joined chat room " + roomId + " as member " + id + " (" + room.members.size() + " in room)");
			}

		/** [1, sub, ...] to everyone else in the room, with the sender's member id appended. */
		private void chat(LoungeSession s, byte[] p)
			{
			if (s.room == null)
				return;
			// Every member but the sender gets the packet with the sender's member id appended;
			// with no room the chat is dropped.
			byte[] out = append(p, s.memberId);
			for (LoungeSession m : s.room.members.values())
				if (m != s && m.link != null)
					m.link.sendReliable(out);
			}

		/** [-7, data, targetId] to the target member, with the end byte replaced by the sender's id. */
		private void framed(LoungeSession s, byte[] p)
			{
			if (s.room == null || p.length < 2)
				return;
			// The last byte names the target member in the sender's room.
			LoungeSession target = s.room.members.get(p[p.length - 1]);
			if (target == null || target.link == null)
				return;
			// Works on a copy, so the packet delivered earlier stays as it was.
			byte[] out = p.clone();
			out[out.length - 1] = s.memberId;
			target.link.sendReliable(out);
			}

		/** [-82, UTF target, data] goes to the target as [-82, UTF sender, data]. */
		private void byAlias(LoungeSession s, Link link, byte[] p) throws IOException
			{
			if (s.account == null)
				return;
			DataInputStream r = reader(p, 1);
			String target = r.readUTF();
			// The bytes after the target's name are the data: for [-82, 0, 3, 'b', 'o', 'b', 7,
			// 8], two bytes remain, giving data [7, 8].
			byte[] data = Arrays.copyOfRange(p, p.length - r.available(), p.length);
			// A sender addressing itself is treated like an offline target.
			Account t = onlineAccount(target);
			if (t != null && t != s.account)
				{
				t.lounge.link.sendReliable(new W().b(-82).u(s.account.alias).raw(data, 0, data.length).done());
				return;
				}
			// a challenge to a player who is not online: it fails as if that player had aborted it
			if (data.length >= 3 && data[0] == 51 && data[1] != 4)
				link.sendReliable(new W().b(-82).u(target).b(51).b(4).b(data[2]).u(target).b(1).b(0).done());
			}

		// -25: inbox and private messages ------------------------------------------------------

		private void inbox(LoungeSession s, Link link, byte[] p) throws IOException
			{
			Account a = s.account;
			if (a == null)
				return;
			DataInputStream r = reader(p, 2);
			switch (p[1])
				{
				case 0:
					{
					// Index of the first message to send; negative values read as 0.
					int start = Math.max(0, r.readInt());
					List<Message> list = new ArrayList<Message>();
					// At most 100 messages per reply, since the count goes out as one byte.
					for (int i = start; i < a.inbox.size() && list.size() < 100; i++)
						list.add(a.inbox.get(i));
					link.sendReliable(inboxPacket(a, list));
					return;
					}
				case 1:
				case 2:
					{
					// Sub 1 marks the message with this id as read and sub 2 deletes it; an
					// unknown id changes nothing and no reply is sent.
					int id = r.readInt();
					for (Iterator<Message> it = a.inbox.iterator(); it.hasNext();)
						{
						Message m = it.next();
						if (m.id == id)
							{
							if (p[1] == 1)
								m.status = 'R';
							else
								it.remove();
							}
						}
					return;
					}
				case 4:
					{
					String to = r.readUTF();
					String text = r.readUTF();
					// Offline recipients still get the message stored; status 1 goes back only
					// when no such account exists.
					Account t = accounts.get(to);
					if (t != null)
						t.addMessage((byte) 4, a.alias, text, a.tagLine);
					link.sendReliable(new byte[] { -25, 4, (byte) (t != null ? 0 : 1) });
					return;
					}
				default:
					log("lounge: -25 sub " + p[1] + " ignored");
				}
			}

		// -26: buddies -------------------------------------------------------------------------

		private Message pendingRequest(Account to, String from)
			{
			// A pending buddy request is an inbox message of kind 0 whose first field is the
			// asker.
			for (Message m : to.inbox)
				if (m.kind == 0 && m.fields[0].equals(from))
					return m;
			return null;
			}

		private void buddies(LoungeSession s, Link link, byte[] p) throws IOException
			{
			Account a = s.account;
			DataInputStream r = reader(p, 2);
			switch (p[1])
				{
				case 0:
					{
					String name = r.readUTF();
					Account t = accounts.get(name);
					// Checked in this order; the first failing check gives the error text.
					String err = a == null ? "PLEASE LOG IN FIRST"
							: t == null ? "NO PLAYER CALLED " + name
							: t == a ? "YOU CANNOT ADD YOURSELF"
							: a.buddies.contains(t.alias) ? name + " IS ALREADY YOUR BUDDY"
							: pendingRequest(t, a.alias) != null ? "YOU ALREADY ASKED " + name : null;
					if (err != null)
						{
						link.sendReliable(new W().b(-26).b(0).b(1).u(err).done());
						return;
						}
					// The request goes to the target's inbox and is pushed if they are online.
					t.addMessage((byte) 0, a.alias, a.alias + " asks to join your buddies", a.tagLine);
					link.sendReliable(new byte[] { -26, 0, 0 });
					return;
					}
				case 1:
					{
					// An answer byte of 0 accepts; any other value refuses.
					byte answer = r.readByte();
					String name = r.readUTF();
					// Answering needs a request from that player still in the inbox; otherwise
					// status 1 goes back.
					Message m = a == null ? null : pendingRequest(a, name);
					Account t = accounts.get(name);
					if (m == null || t == null)
						{
						link.sendReliable(new byte[] { -26, 1, 1 });
						return;
						}
					// The request leaves the inbox whatever the answer.
					a.inbox.remove(m);
					if (answer == 0)
						{
						// Buddies are added both ways, and each side gets the other's presence.
						a.buddies.add(t.alias);
						t.buddies.add(a.alias);
						link.sendReliable(new W().b(-26).b(4).b(t.presence()).u(t.alias).u(t.gameName()).done());
						if (onlineAccount(t.alias) != null)
							t.lounge.link.sendReliable(new W().b(-26).b(4).b(a.presence()).u(a.alias).u(a.gameName()).done());
						}
					link.sendReliable(new byte[] { -26, 1, 0 });
					return;
					}
				case 2:
					{
					// Removal works both ways and sends no reply; an unknown name changes nothing.
					String name = r.readUTF();
					if (a != null)
						{
						a.buddies.remove(name);
						Account t = accounts.get(name);
						if (t != null)
							t.buddies.remove(a.alias);
						}
					return;
					}
				case 3:
					{
					if (a == null)
						{
						link.sendReliable(new W().b(-26).b(3).b(1).u("PLEASE LOG IN FIRST").done());
						return;
						}
					// The count is one byte; each entry is presence, alias and game name, with
					// presence 0 for an alias whose account no longer exists.
					W w = new W().b(-26).b(3).b(0).b(a.buddies.size());
					for (String b : a.buddies)
						{
						Account t = accounts.get(b);
						w.b(t == null ? 0 : t.presence()).u(b).u(t == null ? "" : t.gameName());
						}
					link.sendReliable(w.done());
					return;
					}
				default:
					log("lounge: -26 sub " + p[1] + " ignored");
				}
			}

		// -21: shop ----------------------------------------------------------------------------

		private void shop(LoungeSession s, Link link, byte[] p)
			{
			if (p.length >= 2 && p[1] == 0)
				{
				// One int per item, indexed by item number.
				W w = new W().b(-21).b(0).b(PRICES.length);
				for (int price : PRICES)
					w.i(price);
				link.sendReliable(w.done());
				return;
				}
			if (p.length >= 3 && p[1] == 1)
				{
				Account a = s.account;
				// The item index is a signed byte, so values over 127 arrive negative and are
				// refused.
				int item = p[2];
				String text;
				if (a == null)
					text = "PLEASE LOG IN FIRST";
				else if (item < 0 || item >= PRICES.length)
					text = "NO SUCH ITEM";
				else if (a.coins < PRICES[item])
					text = "NOT ENOUGH COINS: THIS COSTS " + PRICES[item] + ", YOU HAVE " + a.coins;
				else
					{
					// E.g. 7 coins buying item 1 at 5 leave 2; item 2 at 8 would be refused.
					a.coins -= PRICES[item];
					a.items.add(item);
					text = "BOUGHT FOR " + PRICES[item] + " COINS. " + a.coins + " COINS LEFT";
					}
				link.sendReliable(new W().b(-21).b(1).u(text).done());
				// Coin totals are pushed after every buy attempt by a logged-in player, failed
				// ones included.
				if (a != null)
					pushPoints(a);
				}
			}

		// tournaments and boards ---------------------------------------------------------------

		private void tournamentList(LoungeSession s, Link link)
			{
			// English month names, so the dates read the same on any default locale.
			SimpleDateFormat df = new SimpleDateFormat("d MMM HH:mm", Locale.ENGLISH);
			String alias = s.alias();
			W w = new W().b(-52).s(tournaments.size());
			for (Tournament t : tournaments)
				{
				char state = t.state();
				List<Object[]> rows = t.ranking();
				// -1 when the player is not registered or not logged in; otherwise the 1-based
				// place.
				int pos = alias != null && t.scores.containsKey(alias) ? position(rows, alias) : -1;
				// The status text names the start date before play and the end date while it runs.
				String status = state == 'N' ? "STARTS " + df.format(new Date(t.start))
						: state == 'F' ? "FINISHED" : "ENDS " + df.format(new Date(t.end));
				w.i(t.id).u(t.title).u(t.description).u("").u(t.banner).i(t.colour).u(t.icon)
						.u(df.format(new Date(t.start))).u(df.format(new Date(t.end))).u(status).c(state)
						.i(t.buyIn).i(rows.size()).b(0).i(pos).i(pos > 0 ? t.scores.get(alias) : 0);
				}
			link.sendReliable(w.done());
			}

		private void boardList(LoungeSession s, Link link)
			{
			String alias = s.alias();
			W w = new W().b(-51).s(boards.size());
			for (Board b : boards)
				{
				List<Object[]> rows = b.ranking();
				// 0 when the player is absent from the board, which includes accounts with no
				// counted results.
				int pos = position(rows, alias);
				w.i(b.id).u(b.name).i(rows.size()).b(0).i(pos).i(pos > 0 ? (Integer) rows.get(pos - 1)[1] : 0);
				}
			link.sendReliable(w.done());
			}

		/** [-27, 0, int n, n names]: the advert list less the adverts named; [-27, 1|2, name]: a view or a click, printed. */
		private void advert(LoungeSession s, Link link, byte[] p) throws IOException
			{
			DataInputStream r = reader(p, 2);
			// Sub 2 is logged as a click; any other non-zero sub as a view.
			if (p[1] != 0)
				{
				log("lounge: advert " + (p[1] == 2 ? "click" : "view") + " '" + r.readUTF() + "' from " + s.alias());
				return;
				}
			TreeSet<String> held = new TreeSet<String>();
			// An int count, then that many file names the client already holds.
			for (int n = r.readInt(); n > 0; n--)
				held.add(r.readUTF());
			byte[] list = advertList(held);
			link.sendReliable(list);
			// list[9] is the entry count: it follows the type byte and two 4-byte ints.
			log("lounge: " + s.alias() + " asks for adverts (holds " + held + "): " + list[9] + " sent");
			}

		/** [-50, int id, byte count, int startIndex (1-based), UTF connector]: one page of a ranking. */
		private void ranking(LoungeSession s, Link link, byte[] p) throws IOException
			{
			DataInputStream r = reader(p, 1);
			int id = r.readInt();
			// The count is a signed byte clamped to 0 to 30; the start is 1-based and at least 1.
			int count = Math.min(30, Math.max(0, r.readByte()));
			int start = Math.max(1, r.readInt());
			String title = null, column = null;
			List<Object[]> rows = null;
			// Boards are searched first and tournaments second, so an id used by both would show
			// the tournament.
			for (Board b : boards)
				if (b.id == id)
					{
					title = b.name;
					column = b.column;
					rows = b.ranking();
					}
			for (Tournament t : tournaments)
				if (t.id == id)
					{
					title = t.title;
					column = "POINTS";
					rows = t.ranking();
					}
			// An unknown id gets just [-50].
			if (rows == null)
				{
				link.sendReliable(new byte[] { -50 });
				return;
				}
			String alias = s.alias();
			int pos = position(rows, alias);
			// A start past the end shows the last page: 12 rows with count 10 and start 20 give
			// start 3, rows 3 to 12.
			if (start > rows.size())
				start = Math.max(1, rows.size() - count + 1);
			int n = Math.max(0, Math.min(count, rows.size() - start + 1));
			W w = new W().b(-50).u(title).u(column).i(rows.size()).b(0).i(pos).i(pos > 0 ? (Integer) rows.get(pos - 1)[1] : 0)
					.b(n).i(start);
			for (int i = 0; i < n; i++)
				{
				Object[] row = rows.get(start - 1 + i);
				Account a = accounts.get((String) row[0]);
				// The country byte is -1 for an alias whose account no longer exists.
				w.u((String) row[0]).i((Integer) row[1]).b(a == null ? -1 : a.country);
				}
			link.sendReliable(w.done());
			}

		/** [-54, int id]: registration. Success is [-54, int id]; a failure adds a UTF text. */
		private void register(LoungeSession s, Link link, byte[] p) throws IOException
			{
			int id = reader(p, 1).readInt();
			Tournament t = null;
			for (Tournament x : tournaments)
				if (x.id == id)
					t = x;
			Account a = s.account;
			// Only finished tournaments are refused, so players can register before one starts.
			String err = a == null ? "PLEASE LOG IN FIRST"
					: t == null ? "THERE IS NO SUCH TOURNAMENT"
					: t.state() == 'F' ? "THIS TOURNAMENT IS OVER"
					: t.scores.containsKey(a.alias) ? "YOU ARE ALREADY REGISTERED"
					: a.coins < t.buyIn ? "YOU NEED " + t.buyIn + " COINS, YOU HAVE " + a.coins : null;
			if (err != null)
				{
				link.sendReliable(new W().b(-54).i(id).u(err).done());
				return;
				}
			// The buy-in is taken and the player enters with 0 points.
			a.coins -= t.buyIn;
			t.scores.put(a.alias, 0);
			link.sendReliable(new W().b(-54).i(id).done());
			// Coins are pushed only when the buy-in changed them.
			if (t.buyIn > 0)
				pushPoints(a);
			a.addMessage((byte) 1, "TOURNAMENT", "You are registered for " + t.title + ".", "", "");
			log("lounge: " + a.alias + " registered for " + t.title);
			}
	}

	// ------------------------------------------------------------------------------------------
	// game server
	// ------------------------------------------------------------------------------------------

	static void leaveGameRoom(GameSession s)
	{
		GameRoom room = s.room;
		if (room == null)
			return;
		// The slot's stored details go with it, so a later joiner doesn't receive those of someone
		// who left.
		room.members[s.slot] = null;
		room.details[s.slot] = null;
		s.room = null;
		s.inGame = false;
		// An empty room is deleted; the peer is not told here (the -5 handler does that before
		// calling).
		if (room.count() == 0)
			gameRooms.remove(room.id);
		log("game: " + s.alias + " left room " + room.id);
	}

	static final class GameHandler implements Handler
	{
		public Object findByKey(byte[] key)
			{
			return gameKeys.get(hex(key));
			}

		public void bind(Link link, Object session)
			{
			GameSession s = (GameSession) session;
			// The session moves to the verifying link; the old link loses it.
			if (s.link != null && s.link != link)
				s.link.session = null;
			s.link = link;
			log("game: " + link.address + " verified (" + s.alias + ")");
			}

		public void close(Link link)
			{
			if (link.session instanceof GameSession)
				{
				GameSession s = (GameSession) link.session;
				gameKeys.remove(hex(s.key));
				leaveGameRoom(s);
				// Clearing the link's session makes further reliable data on it get [-10, 1].
				link.session = null;
				}
			}

		public int playerCount()
			{
			// Counts every live game key, including ones whose link went quiet.
			return gameKeys.size();
			}

		public void unreliable(Link link, byte[] p)
			{
			try
				{
				// -15 and -11 work without a session; every other unreliable packet needs one.
				if (p[0] == -15)
					login(link, p);
				else if (p[0] == -11)
					keyLogin(link, p);
				else if (link.session instanceof GameSession)
					game((GameSession) link.session, link, p, false);
				}
			catch (IOException e)
				{
				log("game: bad packet " + p[0] + ": " + e);
				}
			}

		public void reliable(Link link, byte[] p)
			{
			try
				{
				// Link.reliable only delivers on links that have a session, and on this endpoint
				// that is a GameSession.
				game((GameSession) link.session, link, p, true);
				}
			catch (IOException e)
				{
				log("game: bad packet " + p[0] + ": " + e);
				}
			}

		/**
		 * [-15, counter, 0, UTF connector, version, platform, language, uid, alias, password, UTF]
		 * gets a new game key; [-15, counter, 1, UTF hex key] resumes a session. Resends of the same
		 * request get the same reply.
		 */
		private void login(Link link, byte[] p) throws IOException
			{
			// The counter byte tells a resend from a new request: the same counter gets the cached
			// reply and creates no second session.
			int counter = p[1] & 0xff;
			if (counter == link.lastLoginCounter && link.lastLoginReply != null)
				{
				link.sendUnreliable(link.lastLoginReply);
				return;
				}
			// Byte 2 selects the mode: 0 makes a new session, anything else resumes one by key.
			DataInputStream r = reader(p, 3);
			byte[] reply;
			if (p[2] == 0)
				{
				String connector = r.readUTF();
				String version = r.readUTF();
				String platform = r.readUTF();
				String language = r.readUTF();
				String uid = r.readUTF();
				String alias = r.readUTF();
				String password = r.readUTF();
				GameSession s = new GameSession(randomKey());
				// An account matches when the uid is non-empty and equal, or when alias and
				// password both match; if several match, the last in alias order wins.
				for (Account a : accounts.values())
					if (uid.length() > 0 && a.uid.equals(uid) || a.alias.equals(alias) && a.password.equals(password))
						s.alias = a.alias;
				// the lounge session of the same phone (same address and port) names the player too
				for (LoungeSession ls : loungeKeys.values())
					if (s.alias == null && ls.account != null && ls.link != null && ls.link.address.equals(link.address))
						s.alias = ls.account.alias;
				// With no account found, the alias as sent is used, so the session may name no
				// account.
				if (s.alias == null && alias.length() > 0)
					s.alias = alias;
				gameKeys.put(hex(s.key), s);
				link.session = s;
				s.link = link;
				// Three empty texts, then the new key.
				reply = new W().b(-15).u("").u("").u("").raw(s.key, 0, 8).done();
				log("game: login of " + s.alias + " (" + connector + " " + version + " " + platform + " " + language + ")");
				}
			else
				{
				String keyHex = r.readUTF();
				// Lowercased to match the hex form the map keys use.
				GameSession s = gameKeys.get(keyHex.toLowerCase(Locale.ENGLISH));
				// An unknown key gets the error text and a byte 1; the link stays without a
				// session.
				if (s == null)
					reply = new W().b(-15).u("GAME SESSION EXPIRED").b(1).done();
				else
					{
					if (s.link != null && s.link != link)
						s.link.session = null;
					link.session = s;
					s.link = link;
					reply = new W().b(-15).u("").u("").u("").done();
					log("game: " + s.alias + " resumed its session");
					}
				}
			// Failed replies are cached too, so a resend of the same counter gets the same answer.
			link.lastLoginCounter = counter;
			link.lastLoginReply = reply;
			link.sendUnreliable(reply);
			}

		/** [-11, key x 8]: [-11] alone when the key is this address's session, else [-11, UTF error]. */
		private void keyLogin(Link link, byte[] p)
			{
			if (p.length < 9)
				return;
			GameSession s = gameKeys.get(hex(Arrays.copyOfRange(p, 1, 9)));
			// The key must belong to a session bound to this very link; a key from another address
			// gets the error.
			if (s != null && s.link == link)
				link.sendUnreliable(new byte[] { -11 });
			else
				link.sendUnreliable(new W().b(-11).u("UNKNOWN GAME KEY").done());
			}

		private void game(GameSession s, Link link, byte[] p, boolean reliable) throws IOException
			{
			switch (p[0])
				{
				case -4:
					join(s, link, p);
					return;
				case -5:
					{
					// the game's quit [-5] or the goodbye [-5, -2]: the peer is told, then the room is left
					GameRoom room = s.room;
					// A quit outside a room is ignored.
					if (room != null)
						{
						GameSession peer = room.peer(s);
						// The peer is told only if its game has joined the room.
						if (peer != null && peer.inGame && peer.link != null)
							peer.link.sendReliable(new byte[] { -5, s.slot });
						leaveGameRoom(s);
						}
					return;
					}
				case -21:
					powerUp(s, link, p);
					return;
				case -49:
					results(s, p);
					return;
				case -20:
				case -22:
					handleFileRequest(link, p);
					return;
				// Everything else goes to the peer in the room.
				default:
					relay(s, p, reliable);
				}
			}

		/**
		 * The lounge's join ([-4] quick match, [-4, int room] challenge) places the player; the game's
		 * own join ([-4, 0] or [-4, 0, int room]) confirms it. Both are answered [-4, slot].
		 */
		private void join(GameSession s, Link link, byte[] p) throws IOException
			{
			// The length tells the sender: 2 ([-4, 0]) or 6 ([-4, 0, int]) is the game itself, 1
			// ([-4]) or 5 ([-4, int]) the lounge. Any other length counts as a lounge join with no
			// room id, so a quick match.
			boolean fromGame = p.length == 2 || p.length == 6;
			int roomId = 0;
			if (p.length == 5)
				roomId = reader(p, 1).readInt();
			else if (p.length == 6)
				roomId = reader(p, 2).readInt();
			GameRoom room = s.room;
			// With a room id, the current room is kept if it has that id; otherwise the room is
			// looked up and may not exist yet.
			if (roomId != 0)
				{
				if (room == null || room.id != roomId)
					room = gameRooms.get(roomId);
				}
			else if (room == null || !fromGame)
				{
				// the lounge starts a new quick match: a room where one player waits, else a new one
				room = null;
				// A lounge quick match takes a negative-id room with one player that is not this
				// session; the game's own join without an id keeps the current room.
				for (GameRoom g : gameRooms.values())
					if (g.id < 0 && g.count() == 1 && g.members[0] != s && g.members[1] != s)
						room = g;
				}
			// A full room that isn't the player's own is not joined; a new room is made instead.
			if (room != null && room != s.room && room.count() == 2)
				room = null;
			if (room == null)
				{
				// A challenge id not in use becomes the new room's id; otherwise, as for a third
				// player on a full challenge room, the room gets the next negative quick-match id.
				int id = roomId != 0 && !gameRooms.containsKey(roomId) ? roomId : nextQuickRoom--;
				room = new GameRoom(id);
				gameRooms.put(id, room);
				}
			if (room != s.room)
				{
				leaveGameRoom(s);
				// Slot 0 if free, else slot 1; leaving the old room first frees the old slot and
				// its stored details.
				s.slot = (byte) (room.members[0] == null ? 0 : 1);
				room.members[s.slot] = s;
				s.room = room;
				}
			// A lounge join resets this to false, so the game is asked with -30 until its own join
			// arrives.
			s.inGame = fromGame;
			link.sendReliable(new byte[] { -4, s.slot });
			log("game: " + s.alias + (fromGame ? " (game)" : " (lounge)") + " in room " + room.id + " slot " + s.slot
					+ " (" + room.count() + " of 2)");
			if (fromGame)
				{
				// the details the other member sent before this one was there
				byte[] d = room.details[s.slot == 0 ? 1 : 0];
				// Details the peer sent before this game joined are handed over now.
				if (d != null)
					link.sendReliable(d);
				}
			}

		/** [-21, 2]: the held power-up ([-21, 2, item], -1 = none); [-21, 3, item]: used, told to the peer. */
		private void powerUp(GameSession s, Link link, byte[] p)
			{
			Account a = s.account();
			if (p.length >= 2 && p[1] == 2)
				{
				// The first bought item, or -1 when none (sent as byte 0xff); a session with no
				// account reports -1.
				int item = a == null || a.items.isEmpty() ? -1 : a.items.get(0);
				// After the power-up reply, a game in a room that has not joined yet is asked with
				// -30 to send its join.
				link.sendReliable(new byte[] { -21, 2, (byte) item });
				// the game has started but has not joined yet: -30 makes it send its join
				if (s.room != null && !s.inGame)
					link.sendUnreliable(new byte[] { -30, link.token });
				return;
				}
			if (p.length >= 3 && p[1] == 3)
				{
				// Integer.valueOf makes List.remove drop the first item with that value instead of
				// the item at that index: [5, 2] with 2 used gives [5].
				if (a != null)
					a.items.remove(Integer.valueOf(p[2]));
				relay(s, p, true);
				}
			}

		/** Room messages go to the other member with the sender's slot appended. */
		private void relay(GameSession s, byte[] p, boolean reliable)
			{
			GameRoom room = s.room;
			if (room == null)
				return;
			// a game that talks to its room without having joined it missed the (unreliable) -30: ask again
			if (!s.inGame && s.link != null)
				s.link.sendUnreliable(new byte[] { -30, s.link.token });
			// The sender's slot goes last, so the peer knows who sent it.
			byte[] out = append(p, s.slot);
			// 0x25 details are kept with the slot appended, ready for a member that joins later.
			if (p[0] == 0x25)
				room.details[s.slot] = out;
			GameSession peer = room.peer(s);
			// Dropped while the peer's game has not joined; the stored details make up for 0x25
			// packets only.
			if (peer == null || !peer.inGame || peer.link == null)
				return;
			// The packet leaves the way it came: reliable stays reliable.
			if (reliable)
				peer.link.sendReliable(out);
			else
				peer.link.sendUnreliable(out);
			}

		/**
		 * [-49, UTF player, byte result, int elapsed, int rows, int level, int maxLines, int bonus].
		 * Result bits 0-1: round (1 won, 2 lost), bits 2-3: match (1 won, 2 lost), bit 7 clear: local game.
		 */
		private void results(GameSession s, byte[] p) throws IOException
			{
			DataInputStream r = reader(p, 1);
			String player = r.readUTF();
			// Read unsigned so bit 7 can be tested.
			int result = r.readByte() & 0xff;
			int elapsed = r.readInt();
			int rows = r.readInt();
			int level = r.readInt();
			int maxLines = r.readInt();
			// The bonus field is read and not used.
			r.readInt();
			// The named player is preferred; the session's own account is the fallback.
			Account a = accounts.get(player);
			if (a == null)
				a = s.account();
			if (a == null)
				{
				log("game: results of unknown player " + player + " ignored");
				return;
				}
			// Bit 7 clear means a local game, which changes nothing.
			if ((result & 0x80) == 0)
				{
				log("game: local result of " + a.alias + " not counted");
				return;
				}
			// E.g. 0x85: round 1 and match 1, both won, adding 40 rank points, 3 coins and 4
			// tournament points.
			int round = result & 3;
			int match = (result >> 2) & 3;
			a.games++;
			// A negative elapsed time adds nothing.
			a.playMillis += Math.max(0, elapsed);
			a.bestLines = Math.max(a.bestLines, maxLines);
			a.bestLevel = Math.max(a.bestLevel, level);
			a.bestRows = Math.max(a.bestRows, rows);
			// Tournament points: 1 for a round won, 3 for a match won.
			int points = 0;
			if (round == 1)
				{
				a.roundsWon++;
				a.rankPts += 10;
				points += 1;
				}
			else if (round == 2)
				a.roundsLost++;
			if (match == 1)
				{
				a.matchesWon++;
				a.rankPts += 30;
				a.coins += 3;
				points += 3;
				}
			else if (match == 2)
				{
				a.matchesLost++;
				// A lost match costs 10 rank points, down to 0 at the lowest, and still pays 1
				// coin.
				a.rankPts = Math.max(0, a.rankPts - 10);
				a.coins += 1;
				}
			// Points go only to running tournaments the player is registered for.
			for (Tournament t : tournaments)
				if (t.state() == 'R' && t.scores.containsKey(a.alias))
					t.scores.put(a.alias, t.scores.get(a.alias) + points);
			pushPoints(a);
			log("game: result of " + a.alias + ": round " + round + ", match " + match + " -> " + a.rankPts + " rank points, "
					+ a.coins + " coins");
			}
	}

	// ------------------------------------------------------------------------------------------
	// HTTP
	// ------------------------------------------------------------------------------------------

	static void startHttp() throws IOException
	{
		// A backlog of 0 asks for the system default.
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), HTTP_PORT), 0);
		// One context for "/" catches every path; http tells them apart.
		http.createContext("/", StandInServer::http);
		http.start();
	}

	static Map<String, String> query(String q)
	{
		Map<String, String> m = new HashMap<String, String>();
		if (q == null)
			return m;
		// Parts without '=' or with an empty name are skipped; with a repeated name, the last one
		// wins.
		for (String part : q.split("&"))
			{
			int eq = part.indexOf('=');
			try
				{
				if (eq > 0)
					m.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
				}
			catch (IllegalArgumentException | IOException e)
				{
				// A value that fails to decode is kept raw.
				m.put(part.substring(0, eq), part.substring(eq + 1));
				}
			}
		return m;
	}

	static void http(HttpExchange ex) throws IOException
	{
		try
			{
			// The body is read before the lock is taken, so a slow upload doesn't hold up the UDP
			// handlers.
			byte[] body = readAll(ex.getRequestBody());
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			byte[] reply;
			int status = 200;
			String type = "application/octet-stream";
			synchronized (LOCK)
				{
				// The lounge-key path only has to end in /ServletMPG; the log path must match
				// exactly.
				if (path.endsWith("/ServletMPG") && "lc".equals(q.get("t")))
					reply = loungeKey(q);
				else if (path.equals("/ServletMPG") && "logdump".equals(q.get("t")))
					{
					reply = logDump(body);
					type = "text/plain";
					}
				else if (path.equals("/advert"))
					{
					reply = "Stand-in advert: nothing to see here.\n".getBytes(StandardCharsets.ISO_8859_1);
					type = "text/plain";
					}
				else
					{
					status = 404;
					reply = ("no such page: " + ex.getRequestURI() + "\n").getBytes(StandardCharsets.ISO_8859_1);
					type = "text/plain";
					}
				}
			log("http: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status + " (" + reply.length + " bytes)");
			ex.getResponseHeaders().set("Content-Type", type);
			// A length of -1 tells HttpServer there is no body.
			ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
			OutputStream out = ex.getResponseBody();
			out.write(reply);
			out.close();
			}
		catch (Throwable t)
			{
			log("http: " + t);
			// Any failure, during dispatch or while writing, gets a 500 with no body.
			ex.sendResponseHeaders(500, -1);
			ex.close();
			}
	}

	static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// Reads until the stream reports no more data.
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	/**
	 * t=lc: [byte status, key x 8] and, with status 1, the lounge and game server lists whose
	 * checksums differ from the client's tsL/tsG ([UTF checksum, int len, text] each, "" = unchanged).
	 */
	static byte[] loungeKey(Map<String, String> q)
	{
		// Every request makes a new key and session; one that is never verified is removed by
		// sweep after two minutes.
		byte[] key = randomKey();
		LoungeSession s = new LoungeSession(key);
		s.appId = q.get("g");
		loungeKeys.put(hex(key), s);
		byte[] l = loungeList.getBytes(StandardCharsets.ISO_8859_1);
		byte[] g = gameList.getBytes(StandardCharsets.ISO_8859_1);
		// A missing tsL or tsG never equals the checksum, so that list is sent.
		boolean sendL = !checksum(l).equals(q.get("tsL"));
		boolean sendG = !checksum(g).equals(q.get("tsG"));
		// Status 1 when either list changed; the 8-byte key follows either way.
		W w = new W().b(sendL || sendG ? 1 : 0).raw(key, 0, 8);
		if (sendL || sendG)
			{
			// An unchanged list is written as an empty checksum with no length or text.
			if (sendL)
				w.u(checksum(l)).i(l.length).raw(l, 0, l.length);
			else
				w.u("");
			if (sendG)
				w.u(checksum(g)).i(g.length).raw(g, 0, g.length);
			else
				w.u("");
			}
		log("http: lounge key issued to " + q.get("g") + " v" + q.get("v") + (sendL || sendG ? " with server lists" : ""));
		return w.done();
	}

	/** t=logdump: the body is the client's log as writeUTF text; it is kept and printed. */
	static byte[] logDump(byte[] body)
	{
		String text;
		try
			{
			// The body starts with the 2-byte UTF length; bytes after the text are ignored.
			text = new DataInputStream(new ByteArrayInputStream(body)).readUTF();
			}
		catch (IOException e)
			{
			// A body that doesn't parse as writeUTF text is kept as raw ISO-8859-1 characters.
			text = new String(body, StandardCharsets.ISO_8859_1);
			}
		postedLogs.add(text);
		log("http: log #" + postedLogs.size() + " posted (" + text.length() + " chars):\n" + text);
		return "OK".getBytes(StandardCharsets.ISO_8859_1);
	}
}
