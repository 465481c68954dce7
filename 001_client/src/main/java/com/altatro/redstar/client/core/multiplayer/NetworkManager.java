package com.altatro.redstar.client.core.multiplayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreFullException;

import com.altatro.redstar.client.extra.RmsStore;

/**
 * NetworkManager manages the UDP connections to the game server (channel 0) and
 * the lounge server (channel 1).  It sends reliable and unreliable datagrams,
 * keeps both channels alive, and runs the request tasks (login, server lists,
 * zone lists, versions and downloads) on their own threads.
 */
public final class NetworkManager implements Runnable
	{
	/**
	 * Whether the lounge keep alives are currently sent at the fast interval.
	 */
	boolean fastResend = false;
	
	/**
	 * Number of fast lounge keep alives left before the normal interval returns.
	 */
	int resendCounter = 0;
	
	/**
	 * Server to connect to.
	 */
	ServerInfo targetServer;
	
	/**
	 * Selects the task that the next started thread runs.
	 */
	private int taskType = -1;
	
	/**
	 * Keeps a new thread from being started before the previous one has read taskType: true
	 * from a thread's start until it has read its task.
	 */
	private boolean threadGate = false;
	
	/**
	 * Guards threadGate, and is notified when a thread has read its task.
	 */
	private final Object threadGateLock = new Object();
	
	/**
	 * Notified when a login operation is finished.
	 */
	private Object loginLock = new Object();
	
	/**
	 * Notified when a version check is finished.
	 */
	private Object versionLock = new Object();
	
	/**
	 * Notified when a server list request is finished.
	 */
	private Object serverListLock = new Object();
	
	/**
	 * Notified when a zone list request is finished.
	 */
	private Object zoneLock = new Object();
	
	/**
	 * Notified when a status request is finished.
	 */
	private Object statusLock = new Object();
	
	/**
	 * Notified when a queued download changes its state.
	 */
	private Object queueLock = new Object();
	
	/**
	 * Keeps the receive loop running.
	 */
	private boolean receiveRunning;
	
	/**
	 * Keeps the send loop running.
	 */
	private boolean sendRunning;
	
	private Thread receiveThread;
	
	/**
	 * Messages received on the lounge channel, polled by the client.
	 */
	private Vector secondaryInbox = new Vector();
	
	/**
	 * Messages received on the game channel, polled by the client.
	 */
	private Vector primaryInbox = new Vector();
	
	/**
	 * Thread that writes the queued datagrams.  It is controlled by sendRunning.
	 */
	private Thread sendThread;
	
	/**
	 * Datagrams waiting to be sent.
	 */
	private Vector outgoingQueue = new Vector();
	
	/**
	 * Login task thread.
	 */
	private Thread loginThread = null;
	
	/**
	 * Thread that connects to the target server.
	 */
	private Thread probeThread = null;
	
	/**
	 * Thread that runs the login handshake.
	 */
	private Thread serverCheckThread = null;
	
	/**
	 * Thread that waits for the zone list.
	 */
	private Thread zoneThread = null;
	
	/**
	 * Thread that waits for the server list.
	 */
	private Thread serverListThread = null;
	
	/**
	 * Task to download a specific file from server
	 */
	private Thread downloadThread = null;
	
	/**
	 * Thread that waits for the queued downloads.
	 */
	private Thread queueThread = null;
	
	/**
	 * This stored midlet handle is used for jad properties and platformRequest.
	 */
	MIDlet midlet = null;
	
	/**
	 * The game server we are connected to, or null if we are not connected.
	 */
	public ServerInfo gameServer;
	
	/**
	 * ServerInfo for lounge server.
	 */
	public ServerInfo loungeServer;
	
	Hashtable requestMap = new Hashtable();
	
	/**
	 * UDP port that we listen for packets.
	 */
	int localPort = -1;
	
	/**
	 * DatagramConnection object
	 */
	private DatagramConnection connection;
	
	/**
	 * Hold the sendLock during a send operation
	 */
	private Object sendLock = new Object();
	
	/**
	 * Lock for the outgoingQueue.
	 */
	private Object receiveLock = new Object();
	
	/**
	 * Notified when an ack or time reply arrives.
	 */
	private Object ackLock = new Object();
	
	/**
	 * Name received from the server during login.
	 */
	private String loginName;
	
	/**
	 * Time when the last probe was sent
	 */
	private long lastSendTime;
	
	/**
	 * Time to wait for servers to answer a probe
	 */
	static int responseTimeout = 5000;
	
	/**
	 * Time without packets from the game server before keep alives are sent
	 */
	int gameReplyTimeout;
	
	/**
	 * The number of keep alives to send to the game server before it is dropped.
	 */
	private int maxPingCount;
	
	/**
	 * Keepalive interval for game server
	 */
	private int pingInterval;
	
	/**
	 * Number of keepalives send to the game server
	 */
	private int pingCount;
	
	/**
	 * Time the last packet was received from game server
	 */
	private long lastGameReceiveTime;
	
	/**
	 * Whether we are currently connected to game server
	 */
	boolean gameActive;
	
	/**
	 * Whether we are connected to lounge server
	 */
	boolean loungeActive;
	
	/**
	 *  Time the last unanswered keepalive was sent to game server
	 */
	private long lastGamePingTime;
	
	/**
	 * Time the last regular keep alive was sent to game server
	 */
	private long lastGameKeepAlive;
	
	/**
	 * Interval in milliseconds between keep alives to the game server
	 */
	public static int keepAliveInterval = 6500;
	
	/**
	 * Interval in milliseconds between keep alives to the lounge server
	 */
	public static int loungeKeepAliveInterval = 30000;
	
	/**
	 * The state of the download.  0 idle, 1 busy, 2 finished, 3 error.
	 */
	private int downloadState;
	
	/**
	 * The state of the version check.  0 idle, 1 busy, 2 finished, 3 error.
	 */
	private int versionState;
	
	/**
	 * The state of the login.  0 idle, 1 busy, 2 finished, 3 error.
	 */
	private int loginState;
	
	/**
	 * The state of the zone list request.  0 idle, 1 busy, 2 finished, 3 error.
	 */
	private int zoneState;
	
	/**
	 * 게임서버 리스트를 가져오는 thread 의 state
	 */
	private int serverListState;
	
	/**
	 * The state of the status request.  0 idle, 2 finished, 3 error.
	 */
	private int statusState;
	
	/**
	 * Time after which the zone list request has failed
	 */
	private long zoneTimeout;
	
	/**
	 * Time after which the server list request has failed
	 */
	private long serverListTimeout;
	
	/**
	 * Non-zero while a status request is unanswered.
	 */
	private long statusTimeout;
	
	/**
	 * State of the connection to the target server.
	 */
	int probeState;
	
	/**
	 * State of the login handshake.  0 idle, 1 busy, 3 error.
	 */
	int connectState;
	
	/**
	 * State of the server query.  0 idle, 1 busy, 2 all servers responded or timed out,
	 * 5 a new response arrived.
	 */
	int serverQueryState;
	
	/**
	 * Channel used for the version check.
	 */
	int requestedType;
	
	/**
	 * Channel to download.
	 * 0 = game
	 * 1 = lounge
	 */
	int downloadChannel;
	
	/**
	 * The name of the current file that we are waiting for
	 */
	String downloadKey;
	
	/**
	 * Cache of the versions of the resources we know.
	 */
	Hashtable versionCache;
	
	/**
	 * The names of the resources in the current version check.
	 */
	String[] resourceNames;
	
	/**
	 * The server versions of the resources.  Aligns with the resourceNames array.
	 */
	long[] serverVersions;
	
	/**
	 * The downloaded resource data.
	 */
	byte[] downloadedData;
	
	/**
	 * Status of each resource after a version check.  1 deleted on the server,
	 * 2 up to date, 3 missing or out of date.
	 */
	public byte[] resourceStatus;
	
	/**
	 * Whether we are currently waiting for the server to send the zone list.
	 */
	private boolean zoneDownloading;
	
	/**
	 * The received zone list.
	 */
	public Vector zoneList;
	
	/**
	 * Stores a server message.
	 */
	public String serverMessage;
	
	/**
	 * State of the info request.  0 idle, 1 busy, 2 finished, 3 error.
	 */
	int messageState;
	
	/**
	 * The time that we sent the info request out.
	 */
	long messageRequestTime;
	
	/**
	 * The received status list.
	 */
	public Vector statusList;
	
	/**
	 * Whether the lounge server list or the game server list is requested
	 */
	boolean useLounge;
	
	/**
	 * Whether a request for a server list is in progress.
	 */
	private boolean serverListPending;
	
	/**
	 * Whether we are waiting for a status response
	 */
	private boolean statusPending;
	
	/**
	 * The received server list.
	 */
	public Vector serverList;
	
	/**
	 *  Tells the probe task to stop sending to servers
	 */
	boolean cancelSend;
	
	String gameName;
	
	String loungeName;
	
	/**
	 * Current error title.
	 */
	public String errorTitle;
	
	/**
	 * Current error text.  If this is null there is no error
	 */
	public String errorText;
	
	public String infoText;
	
	public String infoTitle;
	
	/**
	 * List of Servers that have responded to our probe.
	 */
	Vector respondingServers;
	
	/**
	 * The servers that can be probed.
	 */
	Vector serverCandidates;
	
	/**
	 * Server bytes received in replies to the plain probe.
	 */
	Vector knownBytes;
	
	/**
	 * Channel number of the game server.
	 */
	public static int CHANNEL_GAME = 0;
	
	/**
	 * Channel number of the lounge server.
	 */
	public static int CHANNEL_LOUNGE = 1;
	
	public static int RETRY_LIMIT = 5;
	
	/**
	 * Whether we are waiting on a login reponse.
	 */
	private boolean loginPending;
	
	/**
	 * 8 byte key of the lounge channel.
	 */
	byte[] loungeKey;
	
	/**
	 * 8 byte key of the game channel.
	 */
	byte[] gameKey;
	
	/**
	 * Result text of the login task.
	 */
	public String loginResult;
	
	/**
	 * The url opened by openPlatformUrl().
	 */
	public String platformUrl;
	
	/**
	 * The current version string.
	 */
	String clientVersion;
	
	/**
	 * Held while resending packets requested by the server
	 */
	private Object decodeLock;
	
	/**
	 * Whether we are waiting for a ping reply.
	 */
	boolean pingPending;
	
	/**
	 * Whether a verification of the channel is running.
	 */
	boolean verifying;
	
	/**
	 * Whether the current verification has failed.
	 */
	boolean verifyFailed;
	
	/**
	 * Packet sequence lock for sending reliable transactions.
	 */
	Object packetLock;
	
	/**
	 * Protect keys and tokens
	 */
	Object keyLock;
	
	/**
	 * This gets sent with every reliable message to game server
	 */
	byte gameToken;
	
	/**
	 * Lounge token.
	 */
	byte loungeToken;
	
	/**
	 * Type of the timestamped probe and its reply.
	 */
	static byte TYPE_ANNOUNCE = -1;
	
	static byte TYPE_ACK = -2;
	
	static byte TYPE_TIME = -14;
	
	private Hashtable gameChannels;
	
	private Hashtable loungeChannels;
	
	/**
	 * Nonce of the current session exchange.
	 */
	private long sessionNonce;
	
	private byte sessionStep;
	
	private boolean sessionStarted;
	
	public static String RECORD_PREFIX = "f_";
	
	/**
	 * The saved game server entry.
	 */
	String gameServerInfo;
	
	String loungeServerInfo;
	
	/**
	 * Set by requestReconnect.  The connection is closed in sendLoop()
	 */
	boolean reconnectRequested;
	
	/**
	 * A reference to the NetworkManager singleton.
	 */
	static NetworkManager instance = null;
	
	String appId;
	
	/**
	 * Which list the server candidates came from.  0 game, 1 lounge, -1 none.
	 */
	int serverSource;
	
	/**
	 * Notified when a ping reply arrives.
	 */
	public Object pingLock;
	
	/**
	 * Number of ms to wait for a verification reply.
	 */
	int verifyTimeout;
	
	/**
	 * Task to control handshake.
	 */
	LoginHandshake connectTask;
	
	static byte STATUS_IDLE = 0;
	
	byte pendingFlag;
	
	boolean cancelRequested;
	
	/**
	 * Time the last unanswered keep alive was sent to the lounge.
	 */
	private long lastLoungePingTime;
	
	/**
	 * Time the last regular keep alive was sent to the lounge.
	 */
	private long lastLoungeKeepAlive;
	
	/**
	 * The number of unanswered keep alives sent to the lounge server.
	 */
	private int loungePingCount;
	
	/**
	 * Last time a packet was received over the lounge channel.
	 */
	private long lastLoungeReceiveTime;
	
	/**
	 * reply timeout for lounge server
	 */
	private int loungeReplyTimeout;
	
	private int maxLoungePings;
	
	/**
	 * Interval between pings to lounge
	 */
	private int loungePingInterval;
	
	/**
	 * State of the lounge connection.  0 idle, 9 error, 11 replying, 13 no reply.
	 */
	int loungeState;
	
	/**
	 * State of the game connection.  0 idle, 9 error, 11 replying, 13 no reply.
	 */
	int gameState;
	
	private byte[] gameBuffer;
	
	/**
	 * Number of bytes collected in gameBuffer.
	 */
	private int gameBufferPos;
	
	private byte[] loungeBuffer;
	
	/**
	 * Number of bytes collected in loungeBuffer.
	 */
	private int loungeBufferPos;
	
	/**
	 * 이름 목록을 불러 오기 위한 vector(파일 이름은 key이다)
	 */
	Vector downloadNames;
	
	/**
	 * 각 파일 이름에 대한 get download 결과를 담고 있는 vector(vector에 담긴 파일은 파일의 content이다)
	 */
	Vector downloadData;
	
	/**
	 * Size, channel, chunk count and received chunks of each download
	 */
	Vector downloadInfo;
	
	/**
	 * Time of the last activity of each download
	 */
	Vector downloadStart;
	
	/**
	 * download의 상태를 담기 위한 vector(Integer 타입)
	 * loading 중, 성공 중 ,로딩실패
	 */
	Vector downloadStatus;
	
	public static byte NO_TOKEN = -1;
	
	/**
	 * Return the single instance of NetworkManager. The MIDlet handle must be provided.
	 * 
	 * @param m
	 *                the current midlet
	 * @return the NetworkManager
	 */
	public static NetworkManager getInstance(MIDlet m, String id)
		{
		try
			{
			if (instance == null && m != null)
				{
				instance = new NetworkManager(m);
				instance.appId = id;
				}
			}
		catch (Throwable e1)
			{
			}
		
		return instance;
		}
	
	/**
	 * @return the App Id given to getInstance
	 */
	public final String getAppId()
		{
		return appId;
		}
	
	/**
	 * Create a new NetworkManager with a given MIDlet handle.
	 * 
	 * @param m
	 *                the current midlet handle, for jad properties and platformRequest
	 */
	private NetworkManager(MIDlet m) throws Exception
		{
		new Object();
		loginName = null;
		lastSendTime = 0;
		gameReplyTimeout = 15000;
		maxPingCount = 10;
		pingInterval = 5000;
		pingCount = 0;
		gameActive = false;
		loungeActive = false;
		lastGamePingTime = 0;
		lastGameKeepAlive = 0;
		downloadState = 0;
		versionState = 0;
		loginState = 0;
		zoneState = 0;
		serverListState = 0;
		statusState = 0;
		zoneTimeout = 0;
		serverListTimeout = 0;
		statusTimeout = 0;
		probeState = 0;
		connectState = 0;
		serverQueryState = 0;
		downloadKey = null;
		versionCache = null;
		resourceNames = null;
		serverVersions = null;
		downloadedData = null;
		resourceStatus = null;
		zoneDownloading = false;
		zoneList = null;
		serverMessage = null;
		messageState = 0;
		messageRequestTime = 0;
		statusList = null;
		useLounge = false;
		serverListPending = false;
		statusPending = false;
		serverList = null;
		cancelSend = false;
		gameName = null;
		loungeName = null;
		errorTitle = null;
		errorText = null;
		infoText = null;
		infoTitle = null;
		respondingServers = new Vector();
		serverCandidates = new Vector();
		knownBytes = new Vector();
		loginPending = false;
		loungeKey = null;
		gameKey = null;
		loginResult = null;
		platformUrl = null;
		clientVersion = null;
		(new byte[1])[0] = TYPE_ACK;
		(new byte[1])[0] = TYPE_TIME;
		decodeLock = new Object();
		pingPending = false;
		verifying = false;
		verifyFailed = false;
		packetLock = new Object();
		keyLock = new Object();
		gameToken = 0;
		loungeToken = 0;
		gameChannels = new Hashtable();
		loungeChannels = new Hashtable();
		sessionNonce = 0;
		sessionStarted = false;
		gameServerInfo = null;
		loungeServerInfo = null;
		reconnectRequested = false;
		serverSource = -1;
		pingLock = new Object();
		verifyTimeout = 10000;
		connectTask = null;
		cancelRequested = false;
		lastLoungePingTime = 0;
		lastLoungeKeepAlive = 0;
		loungePingCount = 0;
		loungeReplyTimeout = 40000;
		maxLoungePings = 10;
		loungePingInterval = 5000;
		loungeState = 0;
		gameState = 0;
		gameBufferPos = 0;
		loungeBufferPos = 0;
		downloadNames = new Vector();
		downloadData = new Vector();
		downloadInfo = new Vector();
		downloadStart = new Vector();
		downloadStatus = new Vector();
		
		midlet = m;
		
		readVersion();
		startReceiver();
		}
		
	/**
	 * Open the platform url.
	 */
	public final void openPlatformUrl()
		{
		try
			{
			midlet.platformRequest(platformUrl);
			}
		catch (Throwable t)
			{
			}
		}
		
	/**
	 * Create the local UDP destination port. Default to a random port.
	 * 
	 * @return whether the port was bound successfully
	 */
	final boolean bindLocalPort()
		{
		int tries = 0;
		Random rand = new Random(System.currentTimeMillis());
		
		while (tries < 5)
			{
			try
				{
				if (connection == null)
					{
					localPort = 1000 + Math.abs(rand.nextInt()) % 5000;
					connection = (DatagramConnection) Connector.open("datagram://:" + localPort);
					}
					
				return true;
				}
			catch (Throwable t)
				{
				++tries;
				}
			}
			
		return false;
		}
		
	/**
	 * To avoid threading issues, the UI tells the NetworkManager to reconnect and the
	 * NetworkManager closes the connection itself in the send thread.
	 */
	public final void requestReconnect()
		{
		reconnectRequested = true;
		}
		
	/**
	 * Open the connection without changing the port.
	 * 
	 * Must call bindLocalPort() first.
	 */
	final void openConnection()
		{
		if (connection != null)
			return;
			
		try
			{
			connection = (DatagramConnection) Connector.open("datagram://:" + localPort);
			}
		catch (Throwable t)
			{
			}
		}
		
	/**
	 * close the connection
	 */
	private void closeConnection()
		{
		try
			{
			if (connection != null)
				connection.close();
			}
		catch (Throwable t)
			{
			}
			
		connection = null;
		}
		
	/**
	 * Check the timeouts for the game and lounge servers this client is connected to.
	 * Sends keep alives and drops the connection after too many unanswered ones.
	 */
	private void checkTimeouts()
		{
		if (gameActive)
			{
			if (gameServer != null && gameKey != null)
				{
				long now = System.currentTimeMillis();
				gameReplyTimeout = 18000;
				
				if (gameReplyTimeout < now - lastGameReceiveTime)
					{
					if (pingCount < maxPingCount)
						{
						if (now - lastGamePingTime > pingInterval)
							{
							++pingCount;
							sendKeepAlive(CHANNEL_GAME);
							lastGamePingTime = System.currentTimeMillis();
							
							if (pingCount > 1)
								gameState = 13;
							}
						}
					else
						{
						pingPending = false;
						
						if (verifying)
							{
							verifyFailed = true;
							verifying = false;
							}
						else
							failDownload(CHANNEL_GAME);
						}
					}
				else
					{
					gameState = 11;
					resetPingCount(CHANNEL_GAME);
					}
				}
			else
				failDownload(CHANNEL_GAME);
			}
			
		if (loungeActive)
			{
			if (loungeServer == null || loungeKey == null)
				{
				failDownload(CHANNEL_LOUNGE);
				return;
				}
				
			long now = System.currentTimeMillis();
			
			if (loungeReplyTimeout < now - lastLoungeReceiveTime)
				{
				if (loungePingCount >= maxLoungePings)
					{
					failDownload(CHANNEL_LOUNGE);
					return;
					}
				else
					{
					if (now - lastLoungePingTime > loungePingInterval)
						{
						++loungePingCount;
						sendKeepAlive(CHANNEL_LOUNGE);
						lastLoungePingTime = System.currentTimeMillis();
						
						if (loungePingCount > 1)
							loungeState = 13;
						}
					}
				}
			else
				{
				loungeState = 11;
				resetPingCount(CHANNEL_LOUNGE);
				}
			}
		}
		
	/**
	 * Get the state of the lounge connection.
	 * 
	 * @return the current state of the lounge connection
	 */
	public final int getLoungeState()
		{
		return loungeState;
		}
		
	/**
	 * Get the state of the game connection
	 * 
	 * @return the game state
	 */
	public final int getGameState()
		{
		return gameState;
		}
		
	/**
	 * Resets the game connection
	 */
	public final void resetGame()
		{
		lastGameReceiveTime = 0;
		pingCount = 0;
		gameState = 0;
		gameActive = false;
		clearChannel(CHANNEL_GAME);
		resetPingCount(CHANNEL_GAME);
		gameServer = null;
		gameKey = null;
		}
		
	/**
	 * Resets the lounge connection
	 */
	public final void resetLounge()
		{
		lastLoungeReceiveTime = 0;
		loungePingCount = 0;
		sendKeyEcho();
		clearChannel(CHANNEL_LOUNGE);
		loungeState = 0;
		loungeActive = false;
		resetPingCount(CHANNEL_LOUNGE);
		loungeServer = null;
		loungeKey = null;
		}
		
	/**
	 * Reset the ping count on the requested channel.
	 * 
	 * @param ch
	 *                CHANNEL_GAME or CHANNEL_LOUNGE
	 */
	final void resetPingCount(int ch)
		{
		if (ch == 0)
			pingCount = 0;
		else if (ch == 1)
			loungePingCount = 0;
		}
		
	/**
	 * Start the receiving network thread.
	 */
	private void startReceiver()
		{
		if (receiveThread == null)
			{
			acquireThreadGate();
			taskType = 1;
			
			receiveRunning = true;
			receiveThread = new Thread(this);
			receiveThread.start();
			}
		}
		
	/**
	 * Start the sending network thread.
	 */
	private void startSender()
		{
		if (sendThread == null)
			{
			acquireThreadGate();
			sendRunning = true;
			taskType = 0;
			
			sendThread = new Thread(this);
			sendThread.start();
			}
		}
		
	/**
	 * Add a datagram to the outgoing queue.
	 * 
	 * @param packet
	 *                a Datagram that specifies the address and destination port
	 */
	private void enqueueDatagram(Datagram packet)
		{
		synchronized (receiveLock)
			{
			outgoingQueue.addElement(packet);
			receiveLock.notify();
			}
		}
		
	/**
	 * Find a server in serverCandidates.
	 * 
	 * @param id
	 *                the id of the requested server
	 * 
	 * @return the matching server, or null if it wasn't found
	 */
	final ServerInfo findServer(byte id)
		{
		for (int i = 0; i < serverCandidates.size(); ++i)
			{
			if (((ServerInfo) serverCandidates.elementAt(i)).id == id)
				return (ServerInfo) serverCandidates.elementAt(i);
			}
			
		return null;
		}
		
	/**
	 * Store a server's byte. Records only new servers.
	 */
	private void recordKnownType(DataInputStream in)
		{
		try
			{
			Byte server = new Byte(in.readByte());
			
			if (!knownBytes.contains(server))
				knownBytes.addElement(server);
			}
		catch (IOException e)
			{
			}
		}
		
	/**
	 * Read a server's reply to the timestamped probe and add it to respondingServers.
	 * 
	 * @param dis
	 *                a DataInputStream
	 * @param ch
	 *                the channel the reply arrived on
	 * 
	 * @throws IOException
	 */
	private void readServerAnnouncement(DataInputStream dis, int ch) throws IOException
		{
		String netAddr = dis.readUTF();
		dis.readInt();
		int servertype = dis.readInt();
		byte serverByte = dis.readByte();
		int timestamp = dis.readShort();
		
		if (!hasServer(serverByte))
			{
			long e = System.currentTimeMillis() & 0xffff;
			
			if (timestamp < 0)
				timestamp = 65535 + timestamp;
				
			if (e < timestamp)
				e += 65535;
				
			long strStamp = e - timestamp;
			ServerInfo info = findServer(serverByte);
			info.lounge = ch == CHANNEL_LOUNGE;
			info.latency = (int) strStamp;
			info.id = serverByte;
			info.serverType = servertype;
			info.name = netAddr;
			respondingServers.addElement(info);
			serverQueryState = 5;
			}
		}
		
	/**
	 * Check whether a server is among the list of responding servers.
	 * 
	 * @param serverByte
	 *                the byte code of the server
	 * 
	 * @return whether the server is in the list
	 */
	private boolean hasServer(int serverByte)
		{
		for (int i = 0; i < respondingServers.size(); ++i)
			{
			if (((ServerInfo) respondingServers.elementAt(i)).id == serverByte)
				return true;
			}
			
		return false;
		}
		
	/**
	 * Make a new non-zero token for the requested channel that differs from the current one.
	 * 
	 * @param ch
	 *                the channel to refresh
	 * @param signed
	 *                whether to generate a negative token
	 */
	final void regenerateToken(int ch, boolean signed)
		{
		byte currentTok = ch == 0 ? gameToken : loungeToken;
		byte newToken = 0;
		Random rgen = new Random();
		
		while ((newToken = (byte) (signed ? -Math.abs(rgen.nextInt()) % -128 : Math.abs(rgen.nextInt() % 127))) == currentTok
				|| newToken == 0)
			;
			
		if (ch == 0)
			gameToken = newToken;
		else
			loungeToken = newToken;
		}
		
	/**
	 * Reset the requested channel.
	 * Removes the channel states and the fragment buffer.
	 * 
	 * @param ch
	 *                CHANNEL_GAME or CHANNEL_LOUNGE
	 */
	final void clearChannel(int ch)
		{
		if (ch == 0)
			{
			gameChannels.clear();
			gameBuffer = null;
			gameBufferPos = 0;
			}
		else
			{
			loungeChannels.clear();
			loungeBuffer = null;
			loungeBufferPos = 0;
			}
		}
		
	/**
	 * Connect to a specific server.
	 * Can poll on the probe state to determine progress.
	 * 
	 * @param info
	 *                the target server
	 */
	public final void connectToServer(ServerInfo info)
		{
		if (isBusy(1))
			return;
			
		targetServer = info;
		
		acquireThreadGate();
		probeState = 1;
		taskType = 12;
		probeThread = new Thread(this);
		probeThread.start();
		}
		
	/**
	 * Whether every server known to us has responded, or the response time is over.
	 * 
	 * @return whether all servers have responded.
	 */
	private boolean allServersResponded()
		{
		// if we have all the servers everything is good
		if (respondingServers.size() == serverCandidates.size())
			return true;
			
		if (System.currentTimeMillis() - lastSendTime > responseTimeout)
			return true;
			
		return false;
		}
		
	/**
	 * Stop the probe thread and reset the probe state.
	 */
	public final void stopProbe()
		{
		if (probeThread != null)
			probeThread = null;
			
		probeState = 0;
		}
		
	/**
	 * Get the current probe state.
	 * 
	 * @return the current probe state
	 */
	public final int getProbeState()
		{
		return probeState;
		}
		
	/**
	 * Load the saved server entry and server list from the record store.
	 * 
	 * @param lounge
	 *                whether we are getting the lounge server list
	 * @param loadOnly
	 *                whether we should only load the record
	 * 
	 * @return whether the record was loaded and, unless loadOnly, parsed
	 */
	final boolean loadServerInfo(boolean lounge, boolean loadOnly)
		{
		DataInputStream in;
		
		try
			{
			if ((in = RmsStore.openStream(lounge ? "loungeSrvInfo" : "gameSrvInfo")) == null)
				return false;
				
			if (lounge)
				{
				loungeServerInfo = in.readUTF();
				}
			else
				{
				gameServerInfo = in.readUTF();
				}
				
			String serverList = in.readUTF();
			
			// return early if only loading the string value
			if (loadOnly)
				return true;
				
			return parseServerList(serverList, lounge);
			}
		catch (Throwable t)
			{
			t.printStackTrace();
			}
			
		return false;
		}
		
	/**
	 * Save the server entry and server list so we can load it next time.
	 * 
	 * @param info
	 *                an entry from the server list
	 * @param list
	 *                the entire server list
	 * @param lounge
	 *                whether we are working with the lounge
	 */
	final void saveServerInfo(String info, String list, boolean lounge)
		{
		try
			{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dos;
			dos = new DataOutputStream(out);
			dos.writeUTF(info);
			dos.writeUTF(list);
			RmsStore.put(lounge ? "loungeSrvInfo" : "gameSrvInfo", out.toByteArray(), true);
			dos.close();
			out.close();
			
			if (lounge)
				loungeServerInfo = info;
			else
				gameServerInfo = info;
			}
		catch (Throwable t)
			{
			}
		}
		
	/**
	 * Read server data from the text file stored in the jar.
	 * 
	 * @param lounge
	 *                whether we are parsing the lounge list
	 * 
	 * @return whether it was parsed successfully
	 */
	final boolean loadServerList(boolean lounge)
		{
		byte[] data = readResource(lounge ? "/loungeServers.txt" : "/gameServers.txt");
		
		try
			{
			return parseServerList(new String(data), lounge);
			}
		catch (Throwable t)
			{
			}
			
		return false;
		}
		
	/**
	 * Parse a server list.  Each line has the form "host:port name", ending with "\n"
	 * or "\r\n".
	 * 
	 * @param data
	 *                the server list text
	 * @param lounge
	 *                whether we are parsing the lounge list
	 * 
	 * @return whether the list parsed correctly.
	 */
	final boolean parseServerList(String data, boolean lounge)
		{
		if (data == null)
			return false;
			
		removeServers(lounge);
		
		String haystack;
		haystack = data;
		
		try
			{
			int haystackptr = 0;
			haystack.indexOf('\n', 0);
			byte i = 0;
			
			while (haystack.length() > haystackptr)
				{
				int j = haystack.indexOf(":", haystackptr);
				String servenet = haystack.substring(haystackptr, j);
				int nextcr = haystack.indexOf(' ', j + 1);
				String portnum = haystack.substring(j + 1, nextcr);
				j = nextcr + 1;
				
				if ((nextcr = haystack.indexOf('\n', j)) == -1)
					nextcr = haystack.length();
					
				String url;
				
				if (haystack.charAt(nextcr - 1) == '\r')
					{
					url = haystack.substring(j, nextcr - 1);
					}
				else
					{
					url = haystack.substring(j, nextcr);
					}
					
				haystackptr = nextcr + 1;
				
				String vectorName = "datagram://" + servenet + ":" + portnum;
				ServerInfo info;
				String httpName;
				httpName = (url == null ? vectorName : ("http://" + url));
				info = new ServerInfo(vectorName, httpName);
				info.lounge = lounge;
				info.id = (byte) (lounge ? (-i - 1) : (i + 1));
				
				if (!serverCandidates.contains(info))
					serverCandidates.addElement(info);
					
				i = (byte) (i + 1);
				}
				
			serverSource = lounge ? 1 : 0;
			return true;
			}
		catch (Throwable t)
			{
			serverCandidates.removeAllElements();
			}
			
		return false;
		}
		
	/**
	 * Prune the server list.
	 * 
	 * @param lounge
	 *                whether to prune the lounge servers
	 */
	private void removeServers(boolean lounge)
		{
		// the first entry is never removed
		for (int i = serverCandidates.size() - 1; i > 0; --i)
			{
			if (((ServerInfo) serverCandidates.elementAt(i)).lounge == lounge)
				{
				serverCandidates.removeElementAt(i);
				}
			}
		}
		
	/**
	 * Get an array of the servers that responded to the probe, ordered by latency.
	 * 
	 * @param lounge
	 *                1 for the lounge servers, 0 for the game servers
	 * 
	 * @return the responding servers, or null if none responded
	 */
	public final ServerInfo[] getRespondingServers(int lounge)
		{
		if (allServersResponded())
			serverQueryState = 2;
		else
			serverQueryState = 1;
			
		ServerInfo[] returnlist = null;
		
		if (respondingServers.size() > 0)
			{
			Vector list = new Vector();
			
			for (int i = 0; i < respondingServers.size(); ++i)
				{
				if (lounge == 1)
					{
					if (((ServerInfo) respondingServers.elementAt(i)).lounge)
						list.addElement(respondingServers.elementAt(i));
					}
				else if (lounge == 0)
					{
					if (!((ServerInfo) respondingServers.elementAt(i)).lounge)
						list.addElement(respondingServers.elementAt(i));
					}
				}
				
			ServerInfo[] fakeList;
			fakeList = new ServerInfo[list.size()];
			ServerInfo[] newList = new ServerInfo[list.size()];
			list.copyInto(fakeList);
			
			int minindex = 0;
			
			for (int j = 0; j < newList.length; ++j)
				{
				int min = Integer.MAX_VALUE;
				
				for (int k = 0; k < fakeList.length; ++k)
					{
					if (fakeList[k] != null && fakeList[k].latency < min)
						{
						min = fakeList[k].latency;
						minindex = k;
						}
					}
					
				newList[j] = fakeList[minindex];
				fakeList[minindex] = null;
				}
				
			returnlist = newList;
			}
			
		return returnlist;
		}
		
	/**
	 * Get the status of the server query.
	 * 
	 * @return the server query state
	 */
	public final int getServerQueryState()
		{
		if (serverQueryState == 1
				&& allServersResponded())
			serverQueryState = 2;
			
		return serverQueryState;
		}
		
	/**
	 * Reset the server query state.
	 */
	public final void resetQueryState()
		{
		serverQueryState = 0;
		}
		
	/**
	 * Query the game servers.  Loads the game server list first unless it is already
	 * the current list, then sends a timestamped probe to every server.
	 */
	public final void queryServers()
		{
		if (serverSource != 0 && !instance.loadServerInfo(false, false))
			instance.loadServerList(false);
			
		serverQueryState = 1;
		sendProbes(true, 0, 0);
		}
		
	/**
	 * Check whether we are busy with some activity.
	 * 
	 * @param ch
	 *                the channel to check
	 * 
	 * @return whether we are busy
	 */
	private boolean isBusy(int ch)
		{
		boolean busy = false;
		
		if (ch == 0 && getConnectState() == 1)
			busy = true;
			
		if (ch == 1 && getProbeState() == 1)
			busy = true;
			
		if (ch == 0 && getLoginState() == 1)
			busy = true;
			
		if (ch == 1 && getZoneState() == 1)
			busy = true;
			
		if (ch == 1 && getServerListState() == 1)
			busy = true;
			
		return busy;
		}
		
	/**
	 * Send a probe to every server in serverCandidates that has not responded yet.
	 * 
	 * @param sendEvent
	 *                whether to send the timestamped probe instead of the plain one
	 * @param retries
	 *                number of extra rounds to send
	 * @param delay
	 *                number of ms to wait between two probes
	 */
	final void sendProbes(boolean sendEvent, int retries, int delay)
		{
		// empty set.  Assume unreachable.
		if (serverCandidates.size() == 0)
			return;
			
		respondingServers.removeAllElements();
		knownBytes.removeAllElements();
		
		byte[] sendPacket = null;
		
		if (!sendEvent)
			{
			sendPacket = new byte[2];
			sendPacket[0] = (byte) 0xaa;
			sendPacket[1] = 0;
			}
		else
			{
			lastSendTime = System.currentTimeMillis();
			serverQueryState = 1;
			sendPacket = new byte[4];
			sendPacket[0] = TYPE_ANNOUNCE;
			sendPacket[1] = 0; // to be supplied at send time
			sendPacket[2] = 0;
			sendPacket[3] = 0;
			}
			
		int numServers = serverCandidates.size();
		
		for (int j = 0; j <= retries && respondingServers.size() < numServers; ++j)
			{
			for (int k = 0; k < numServers; ++k)
				{
				try
					{
					if (cancelSend)
						{
						cancelSend = false;
						return;
						}
						
					ServerInfo info = (ServerInfo) serverCandidates
							.elementAt(k);
							
					if (!respondingServers.contains(info))
						{
						if (delay > 0 && (j != 0 || k != 0))
							{
							try
								{
								synchronized (ackLock)
									{
									ackLock.wait(delay);
									}
								}
							catch (InterruptedException e)
								{
								}
							}
							
						sendPacket[1] = info.id;
						
						if (sendEvent)
							{
							long tick = 65535 & System
									.currentTimeMillis();
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(bos);
							short sh = (short) tick;
							dos.writeShort(sh);
							byte[] ba = bos.toByteArray();
							sendPacket[2] = ba[0];
							sendPacket[3] = ba[1];
							}
							
						Datagram thispacket = connection.newDatagram(sendPacket, sendPacket.length);
						thispacket.setAddress(info.address);
						synchronized (sendLock)
							{
							connection.send(thispacket);
							}
							
						lastSendTime = System.currentTimeMillis();
						}
					}
				catch (Throwable t)
					{
					}
				}
			}
		}
		
	/**
	 * Build a Datagram addressed to the server of the requested channel.
	 * 
	 * @return a new Datagram, or null if an error occurs
	 */
	private Datagram buildDatagram(byte[] data, int mode)
		{
		try
			{
			String serverUrl = null;
			ServerInfo server = null;
			
			if (mode == 0)
				{
				server = gameServer;
				serverUrl = server.address;
				}
			else if (mode == 1)
				{
				server = loungeServer;
				serverUrl = server.address;
				}
				
			Datagram result = connection.newDatagram(data, data.length);
			result.setAddress(serverUrl);
			return result;
			}
		catch (IOException e)
			{
			}
			
		return null;
		}
		
	/**
	 * Send a keep alive holding the token and the last sent sequence number of every
	 * channel state.
	 * 
	 * @param mode
	 *                CHANNEL_GAME or CHANNEL_LOUNGE
	 */
	private void sendKeepAlive(int mode)
		{
		synchronized (keyLock)
			{
			Enumeration e = null;
			byte[] data = null;
			int index = 0;
			
			if (mode == 0)
				{
				if (gameServer == null || gameServer.address == null)
					return;
					
				e = gameChannels.elements();
				data = new byte[gameChannels.size() * 2 + 3];
				data[index++] = (byte) -8;
				data[index++] = gameToken;
				data[index++] = (byte) gameChannels.size();
				}
			else if (mode == 1)
				{
				if (loungeServer == null || loungeServer.address == null)
					return;
					
				e = loungeChannels.elements();
				data = new byte[loungeChannels.size() * 2 + 3];
				data[index++] = (byte) -8;
				data[index++] = loungeToken;
				data[index++] = (byte) loungeChannels.size();
				}
				
			if (e != null)
				{
				while (e.hasMoreElements())
					{
					ChannelState cs = (ChannelState) e.nextElement();
					data[index++] = cs.id;
					data[index++] = (byte) ((cs.nextSendSeq - 1) % 256);
					}
				}
				
			if (data != null)
				{
				if (mode == 0)
					sendUnreliable(data, 0);
				else
					sendUnreliable(data, 1);
				}
			}
		}
		
	/**
	 * Send a ping holding the channel key to the server.
	 * 
	 * @param stamp
	 *                whether to append the channel token
	 * @param ch
	 *                the channel to use for the verification
	 * 
	 * @return whether the channel has a key
	 */
	private boolean sendPing(boolean stamp, int ch)
		{
		if (getKeyFor(ch) == null)
			return false;
			
		synchronized (keyLock)
			{
			pingPending = true;
			int offset = !stamp ? 9 : 10;
			byte[] packet = new byte[offset];
			packet[0] = (byte) 0xf7;
			
			for (int j = 0; j < 8; ++j)
				packet[j + 1] = getKeyFor(ch)[j];
				
			if (stamp)
				{
				if (ch == 0)
					packet[offset - 1] = gameToken;
				else if (ch == 1)
					packet[offset - 1] = loungeToken;
				}
				
			sendUnreliable(packet, ch);
			}
			
		return true;
		}
		
	/**
	 * Ping the server every second until it answers with the channel key or
	 * verifyTimeout has passed.
	 * 
	 * @param ch
	 *                the channel to check
	 * 
	 * @return whether the verification was successful
	 */
	final boolean waitForVerify(int ch)
		{
		verifyFailed = false;
		verifying = true;
		long now = System.currentTimeMillis();
		
		while (true)
			{
			if (!sendPing(true, ch))
				{
				verifying = false;
				verifyFailed = true;
				}
			else
				{
				try
					{
					synchronized (pingLock)
						{
						pingLock.wait(1000);
						}
					}
				catch (InterruptedException e)
					{
					}
				}
				
			if (now + verifyTimeout < System.currentTimeMillis())
				{
				verifying = false;
				verifyFailed = true;
				}
				
			if (!verifying)
				break;
			}
			
		if (!verifyFailed)
			return true;
			
		return false;
		}
		
	/**
	 * Insert the frame start byte and append the end byte given by the caller.
	 * 
	 * @param payload
	 *                the payload
	 * @param end
	 *                the last byte of the message.  This is determined by the caller.
	 * 
	 * @return a new byte array
	 */
	private static byte[] prefixFrame(byte[] payload, byte end)
		{
		byte[] data = new byte[payload.length + 2];
		data[0] = (byte) -7;
		data[data.length - 1] = end;
		System.arraycopy(payload, 0, data, 1, payload.length);
		return data;
		}
		
	/**
	 * Whether the connection is open and the requested channel has a server address.
	 * 
	 * @param ch
	 *                the channel
	 * 
	 * @return whether packets can be sent on the channel
	 */
	private boolean hasChannelKey(int ch)
		{
		String serverUrl = null;
		ServerInfo server = null;
		
		if (ch == 0 && gameServer != null)
			{
			server = gameServer;
			serverUrl = server.address;
			}
		else if (ch == 1 && loungeServer != null)
			{
			server = loungeServer;
			serverUrl = server.address;
			}
			
		if (connection == null || serverUrl == null)
			return false;
			
		return true;
		}
		
	/**
	 * Queue a raw unreliable message to the server of the channel.
	 * 
	 * @param data
	 *                the packet to send
	 * @param ch
	 *                the channel to send it on
	 * 
	 * @return whether the packet was queued
	 */
	public final boolean sendUnreliable(byte[] data, int ch)
		{
		if (!hasChannelKey(ch))
			return false;
			
		Datagram packet = buildDatagram(data, ch);
		enqueueDatagram(packet);
		return true;
		}
		
	/**
	 * Frame the data and send it reliably.  Data must be specified and have a length.
	 * 
	 * @param data
	 *                the payload
	 * @param event
	 *                offset added to the base reliable packet type
	 * @param command
	 *                the end byte of the frame
	 * @param ch
	 *                the channel to use
	 * 
	 * @return whether the packet was sent
	 */
	private boolean sendWithHeader(byte[] data, int event, byte command, int ch)
		{
		if (data == null)
			return false;
			
		if (data.length <= 0)
			return false;
			
		return sendReliable(prefixFrame(data, command), event, ch);
		}
		
	/**
	 * Frame the data with a start byte and the given end byte and send it reliably.
	 * 
	 * @param data
	 *                the payload
	 * @param stx
	 *                the end byte of the frame
	 * @param ch
	 *                the channel to use
	 * 
	 * @return whether the packet was sent
	 */
	public final boolean sendFramed(byte[] data, byte stx, int ch)
		{
		if (data == null)
			return false;
			
		if (data.length <= 0)
			return false;
			
		return sendWithHeader(data, 0, stx, ch);
		}
		
	/**
	 * Send a reliable packet on the requested channel.
	 * 
	 * @param s
	 *                the packet data, starting with the command
	 * @param ch
	 *                the channel to send on
	 * 
	 * @return whether the packet was sent
	 */
	public final boolean sendRaw(byte[] s, int ch)
		{
		return sendReliable(s, 0, ch);
		}
		
	/**
	 * Add the 3-byte reliable header (type, token, sequence number), queue the packet
	 * and keep a copy in the send window for resending.
	 * 
	 * @param data
	 *                the Data to send
	 * @param shutdown
	 *                offset added to the base reliable packet type -43
	 * @param ch
	 *                the channel to use
	 * 
	 * @return whether the packet was sent
	 */
	private synchronized boolean sendReliable(byte[] data, int shutdown,
	                                          int ch)
		{
		if (!hasChannelKey(ch))
			return false;
			
		synchronized (packetLock)
			{
			// assemble the prefix
			byte typeTmp = (byte) (-43 + shutdown);
			ChannelState cs = getChannel(typeTmp, ch);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bos.write(typeTmp);
			bos.write(ch == 1 ? loungeToken : gameToken);
			
			bos.write((byte) (cs.nextSendSeq % 256));
			
			++cs.nextSendSeq;
			
			// add the data to the packet and send
			bos.write(data, 0, data.length);
			
			byte[] total = bos.toByteArray();
			
			Datagram packet = buildDatagram(total, ch);
			enqueueDatagram(packet);
			
			if (ch == 1)
				{
				this.fastResend = true;
				this.resendCounter = 3;
				loungeKeepAliveInterval = 6500;
				}
				
			// copy the data to the window
			cs.sendWindow[cs.sendWindowPos] = total;
			cs.sendWindowPos = ++cs.sendWindowPos % ChannelState.sendWindowSize;
			}
			
		return true;
		}
		
	/**
	 * Take the next message from the requested channel's inbox.
	 * 
	 * @param ch
	 *                the channel to read from
	 * 
	 * @return a byte array taken from the message vector, or null
	 */
	public final byte[] pollMessage(int ch)
		{
		Vector box;
		box = (ch == 0 ? primaryInbox : secondaryInbox);
		
		if (box.size() > 0)
			{
			try
				{
				byte[] ev = (byte[]) box.firstElement();
				box.removeElementAt(0);
				return ev;
				}
			catch (Exception e)
				{
				return null;
				}
			}
			
		return null;
		}
		
	/**
	 * Determine which type of packet we have received and handle it.
	 * 
	 * @param data
	 *                the Data that the server sent.
	 * @param ch
	 *                the channel it arrived on
	 */
	private void dispatchPacket(byte[] data, int ch)
		{
		try
			{
			byte cmd;
			cmd = data[0];
			
			if (cmd >= 0 || isUnreliableType(cmd))
				{
				if (ch == 0)
					primaryInbox.addElement(data);
				else
					secondaryInbox.addElement(data);
				}
			else
				{
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				dis.readByte();
				
				if (cmd == -15)
					{
					if (connectTask == null)
						return;
						
					connectTask.onResponse(dis);
					}
				else if (cmd == TYPE_ANNOUNCE)
					{
					readServerAnnouncement(dis, ch);
					}
				else if (cmd == (byte) 0xaa)
					{
					recordKnownType(dis);
					}
				else if (cmd >= -43 && cmd <= -34)
					{
					// reliable packets
					if (getKeyFor(ch) == null)
						return;
						
					handleSequenced(data, ch);
					}
				else
					{
					if (getKeyFor(ch) == null)
						return;
						
					if (cmd == -30)
						{
						byte tok = dis.readByte();
						
						if (ch == 0)
							{
							if (gameToken != tok)
								{
								synchronized (keyLock)
									{
									synchronized (packetLock)
										{
										gameToken = tok;
										clearChannel(0);
										}
									}
								}
							}
						else
							{
							if (loungeToken != tok)
								{
								synchronized (keyLock)
									{
									synchronized (packetLock)
										{
										loungeToken = tok;
										clearChannel(1);
										}
									}
								}
							}
						// remove any queued datagrams to this channel
						removeStaleDatagrams(ch);
						
						if (ch == 0)
							primaryInbox.addElement(new byte[]
							{ -30 });
						else
							secondaryInbox.addElement(new byte[]
							{ -30 });
						}
					else if (cmd == TYPE_ACK)
						{
						onAck();
						}
					else if (cmd == TYPE_TIME)
						{
						handleTimeReply(dis);
						}
					else if (cmd == -9)
						{
						if (dis.available() > 1)
							{
							if (pingPending)
								{
								boolean matches = true;
								
								for (int j = 0; j < 8; ++j)
									{
									byte b = dis.readByte();
									
									if (ch == 0)
										{
										if (b != gameKey[j])
											matches = false;
										}
									else
										{
										if (b != loungeKey[j])
											matches = false;
										}
									}
									
								if (matches)
									{
									pingPending = false;
									
									if (verifying)
										verifying = false;
									}
									
								synchronized (pingLock)
									{
									pingLock.notify();
									}
								}
							
							return;
							}
							
						if (getProbeState() == 1
								|| getConnectState() == 1)
							return;
							
						sendPing(false, ch);
						}
					else if (cmd == -10)
						{
						byte step = dis.readByte();
						sendSessionRequest(step, ch);
						}
					else if (cmd == -12)
						{
						byte niceNessNum = dis.readByte();
						
						if (sessionStep != niceNessNum)
							return;
							
						if (dis.available() > 1)
							{
							long nonce = dis.readLong();
							
							if (sessionNonce == nonce)
								{
								if (sessionStep == 1)
									{
									pingPending = false;
									
									if (verifying)
										{
										verifyFailed = true;
										verifying = false;
										}
									else
										failDownload(ch);
									}
								else if (sessionStep == 2)
									{
									loginResult = loginName;
									loginName = null;
									
									synchronized (loginLock)
										{
										loginLock.notify();
										}
										
									loginPending = false;
									}
								}
							}
						else if (sessionStep == 2)
							loginName = null;
							
						clearSession();
						}
					else if (cmd == -11)
						{
						if (!loginPending)
							return;
							
						if (dis.available() <= 1)
							{
							loginResult = null;
							loginPending = false;
							
							synchronized (loginLock)
								{
								loginLock.notify();
								}
								
							return;
							}
							
						loginName = dis.readUTF();
						sendSessionRequest((byte) 2, 0);
						}
					else if (cmd == -17)
						{
						handleAck(dis, ch);
						}
					else if (cmd == -7)
						{
						if (ch == 0)
							primaryInbox.addElement(data);
						else
							secondaryInbox.addElement(data);
						}
					else if (cmd == -8)
						{
						handleSequenceReport(dis, ch);
						}
					}
				}
			}
		catch (Throwable t)
			{
			return;
			}
		}
		
	/**
	 * Remove any datagrams to the requested channel in the outgoing queue.
	 * 
	 * @param ch
	 *                the channel to use
	 */
	private void removeStaleDatagrams(int ch)
		{
		for (int i = 0; i < outgoingQueue.size(); ++i)
			{
			if (((Datagram) outgoingQueue.elementAt(i)).getAddress()
					.equals(gameServer.address))
				{
				if (ch == 0)
					outgoingQueue.removeElementAt(i);
				}
			else
				{
				if (ch == 1)
					outgoingQueue.removeElementAt(i);
				}
			}
		}
		
	/**
	 * The server requested packets again.  Resend every requested packet that is
	 * still in the send window.
	 */
	private void handleAck(DataInputStream dis, int ch)
		{
		try
			{
			byte expToken = 0;
			
			if (ch == 0)
				expToken = gameToken;
			else if (ch == 1)
				expToken = loungeToken;
				
			byte cToken = dis.readByte();
			
			if (cToken != expToken)
				return;
				
			byte entries = dis.readByte();
			
			for (int j = 0; j < entries; ++j)
				{
				byte channelId = dis.readByte();
				byte count = dis.readByte();
				
				for (int k = 0; k < count; ++k)
					{
					synchronized (decodeLock)
						{
						byte seq = dis.readByte();
						
						ChannelState cs = getChannel(channelId, ch);
						int id = indexInWindow(seq, cs);
						
						if (id != -1)
							{
							int age = cs.nextSendSeq - id;
							int realID = (ChannelState.sendWindowSize + (cs.sendWindowPos - age))
									% ChannelState.sendWindowSize;
							sendUnreliable(cs.sendWindow[realID], ch);
							}
						}
					}
				}
			}
		catch (IOException e)
			{
			}
		}
		
	/**
	 * Handle a message that has a packet sequence id.  Disregard the packet if it isn't in the
	 * correct window.
	 * 
	 * @param data
	 *                the data that we received
	 * @param ch
	 *                the channel to receive from
	 */
	private void handleSequenced(byte[] data, int ch)
		{
		try
			{
			byte tokenByte = data[1];
			byte ev = 0;
			
			if (ch == 0)
				ev = gameToken;
			else if (ch == 1)
				ev = loungeToken;
				
			if (tokenByte != ev)
				return;
				
			byte channelID = data[0];
			byte seqID = data[2];
			
			ChannelState cs = getChannel(channelID, ch);
			int id = unwrapSeq(seqID, cs);
			
			if (cs.outOfOrder)
				{
				int added;
				added = id - cs.nextRecvSeq;
				
				if (added >= ChannelState.recvWindowSize)
					{
					sendNack(cs.nextRecvSeq, cs.id, ch);
					return;
					}
				else if (added < 0)
					{
					return;
					}
				else
					{
					cs.recvWindow[added] = data;
					cs.highestRecvSeq = (id > cs.highestRecvSeq ? id : cs.highestRecvSeq);
					requestMissing(false, cs, ch);
					}
					
				return;
				}
				
			if (id == cs.nextRecvSeq)
				{
				++cs.nextRecvSeq;
				handleReliable(data, ch);
				return;
				}
			else if (id < cs.nextRecvSeq)
				{
				// older than the window.  We might've gotten this before, so just ignore it.
				return;
				}
			else if (id <= cs.nextRecvSeq)
				{
				return;
				}
				
			// a packet is missing before this one
			cs.outOfOrder = true;
			
			int added;
			added = id - cs.nextRecvSeq;
			
			if (added < ChannelState.recvWindowSize)
				{
				cs.recvWindow[added] = data;
				cs.highestRecvSeq = id;
				requestMissing(true, cs, ch);
				}
				
			return;
			}
		catch (ArrayIndexOutOfBoundsException e)
			{
			return;
			}
		}
		
	/**
	 * Strip the three-byte reliable header and forward to dispatchReliable.
	 * 
	 * @param data
	 *                the reliable message with its header
	 * @param ch
	 *                the channel to use
	 */
	private void handleReliable(byte[] data, int ch)
		{
		byte[] wrappedData = new byte[data.length - 3];
		System.arraycopy(data, 3, wrappedData, 0, wrappedData.length);
		dispatchReliable(wrappedData, ch);
		}
		
	/**
	 * Dispatch the received reliable data.  The header has been removed.
	 * 
	 * @param data
	 *                the received data
	 * @param ch
	 *                the channel to use
	 */
	private void dispatchReliable(byte[] data, int ch)
		{
		byte cmd;
		cmd = data[0];
		
		if (cmd >= 0 || cmd == -82)
			{
			if (ch == 0)
				primaryInbox.addElement(data);
			else
				secondaryInbox.addElement(data);
				
			return;
			}
			
		if (isUnreliableType(cmd))
			{
			if (ch == 0)
				primaryInbox.addElement(data);
			else
				secondaryInbox.addElement(data);
				
			return;
			}
			
		if (cmd == -7)
			{
			if (ch == 0)
				primaryInbox.addElement(data);
			else
				secondaryInbox.addElement(data);
				
			return;
			}
			
		try
			{
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			dis.readByte();
			
			switch (cmd)
				{
					case -54:
						handleInfo(dis);
						break;
					case -53:
						handleStatus(dis);
						break;
					case -52:
					case -51:
						handleServerList(dis);
						break;
					case -50:
						handleZoneList(dis);
						break;
					case -31:
						handleFragment(dis, ch);
						break;
					case -23:
						handleDownloadChunk(dis);
						break;
					case -22:
						handleDownloadProgress(dis, ch);
						break;
					case -20:
						readVersionCache(dis);
						break;
					default:
						throw (new Exception("NetworkManager.processReliable():  Don't know comm type "
								+ cmd));
				}
			}
		catch (Exception e)
			{
			}
		}
		
	/**
	 * Check whether a packet type goes straight to the client inbox.
	 * 
	 * @param packetType
	 *                the packet type
	 * 
	 * @return whether the type is passed to the client
	 */
	private static boolean isUnreliableType(byte packetType)
		{
		if (packetType == -94
				|| packetType == -26
				|| packetType == -24
				|| packetType == -4
				|| packetType == -5 || packetType == -6
				|| packetType == -25
				|| packetType == -27
				|| packetType == -21)
			return true;
			
		return false;
		}
		
	/**
	 * Process the packets that are complete at the start of the receive window and
	 * optionally request the missing ones.
	 * 
	 * @param shutdown
	 *                whether to request the missing packets
	 * @param cs
	 *                the channel state
	 * @param ch
	 *                the channel to send on
	 */
	private void requestMissing(boolean shutdown, ChannelState cs, int ch)
		{
		int count = 0;
		
		boolean succeeded = true;
		
		for (int i = 0; i <= cs.highestRecvSeq - cs.nextRecvSeq; ++i)
			{
			if (cs.recvWindow[i] == null)
				{
				succeeded = false;
				
				if (shutdown)
					sendNack(cs.nextRecvSeq + i, cs.id, ch);
				}
			else if (succeeded)
				++count;
			}
			
		// process the contiguous packets at the bottom of the window
		if (count > 0)
			{
			for (int i = 0; i < count; ++i)
				{
				handleReliable(cs.recvWindow[i], ch);
				cs.recvWindow[i] = null;
				}
				
			// shift the remaining packets down
			if (cs.highestRecvSeq > cs.nextRecvSeq + count)
				{
				for (int i = 0; i < cs.highestRecvSeq - cs.nextRecvSeq
						&& i + count < cs.recvWindow.length - 1; ++i)
					{
					cs.recvWindow[i] = cs.recvWindow[i + count];
					cs.recvWindow[i + count] = null;
					}
				}
				
			cs.nextRecvSeq += count;
			
			if (cs.highestRecvSeq < cs.nextRecvSeq)
				{
				cs.highestRecvSeq = 0;
				cs.outOfOrder = false;
				}
			}
		}
		
	/**
	 * Request a missing packet from the server.
	 * 
	 * @param seq
	 *                the sequence number of the missing packet
	 * @param channelID
	 *                the channel ID
	 * @param ch
	 *                whether to use the lounge or game
	 */
	private void sendNack(int seq, byte channelID, int ch)
		{
		byte[] data;
		
		if (ch == 0)
			data = new byte[]
			{ -17, gameToken, channelID, (byte) (seq % 256) };
		else
			data = new byte[]
			{ -17, loungeToken, channelID, (byte) (seq % 256) };
			
		sendUnreliable(data, ch);
		}
		
	/**
	 * Convert a signed byte to an unsigned int.
	 * 
	 * @param b
	 *                the byte value
	 * 
	 * @return the equivalent integer value.  0..255.
	 */
	private static int unsignedByte(byte b)
		{
		return b < 0 ? 256 + b : b;
		}
		
	/**
	 * Get the full sequence number of a sent packet that is still in the send window.
	 * 
	 * @param seqID
	 *                the rolling counter byte from the packet
	 * @param cs
	 *                the channel state
	 * 
	 * @return the sequence number, or -1 if it isn't in the window.
	 */
	private static int indexInWindow(byte seqID, ChannelState cs)
		{
		int maxID = unsignedByte(seqID);
		
		maxID += cs.nextSendSeq / 256 * 256;
		
		if (maxID >= cs.nextSendSeq)
			maxID -= 256;
			
		if (maxID < cs.nextSendSeq)
			{
			if (maxID + ChannelState.sendWindowSize <= cs.nextSendSeq)
				return -1;
			else
				return maxID;
			}
			
		return -1;
		}
		
	/**
	 * Unwrap the sequence byte relative to the next expected sequence number.
	 */
	private static int unwrapSeq(byte seq, ChannelState cs)
		{
		int base = cs.nextRecvSeq;
		int maxID = seq;
		
		// if it's more than 30 packets behind, treat it as wrapped around.
		while (base - maxID > 30)
			maxID = (maxID + 256);
			
		return maxID;
		}
		
	/**
	 * Get the ChannelState for the requested channelID.
	 * 
	 * @param channelID
	 *                the specified channel
	 * @param ch
	 *                the channel to use
	 * 
	 * @return a possibly new channel state.
	 */
	private ChannelState getChannel(byte channelID, int ch)
		{
		Hashtable channels;
		Integer key;
		
		if (ch == 1)
			{
			channels = loungeChannels;
			key = new Integer(channelID);
			}
		else
			{
			channels = gameChannels;
			key = new Integer(channelID);
			}
			
		ChannelState result;
		
		if ((result = (ChannelState) channels.get(key)) == null)
			{
			result = new ChannelState(channelID);
			
			if (ch == 1)
				loungeChannels.put(new Integer(channelID), result);
			else
				gameChannels.put(new Integer(channelID), result);
			}
			
		return result;
		}
		
	/**
	 * Reset both connections and fail every request that is busy.
	 */
	private void resetAll()
		{
		cancelSend = false;
		
		resetGame();
		resetLounge();
		
		clearChannel(0);
		clearChannel(1);
		
		if (connectState == 1)
			{
			errorText = ("unable to connect to server");
			errorTitle = ("Error");
			connectState = 3;
			connectTask = null;
			}
			
		if (probeState == 1)
			probeState = 3;
			
		if (loginState == 1)
			{
			loginResult = "unable to connect to server";
			
			synchronized (loginLock)
				{
				loginLock.notify();
				}
			}
			
		if (versionState == 1)
			{
			versionState = 3;
			
			synchronized (versionLock)
				{
				versionLock.notify();
				}
			}
			
		if (serverListState == 1)
			{
			serverListTimeout = 0;
			serverListState = 3;
			
			synchronized (serverListLock)
				{
				serverListLock.notify();
				}
			}
			
		if (zoneState == 1)
			{
			zoneTimeout = 0;
			zoneState = 3;
			
			synchronized (zoneLock)
				{
				zoneLock.notify();
				}
			}
			
		for (int i = 0; i < downloadStatus.size(); ++i)
			{
			if (((Integer) downloadStatus.elementAt(i)).intValue() == 1)
				downloadStatus.setElementAt(new Integer(3), i);
			}
		}
		
	/**
	 * Reset the connection of the channel and set its state to error.
	 */
	private void failDownload(int ch)
		{
		if (ch == 0)
			{
			resetGame();
			
			gameState = 9;
			}
		else if (ch == 1)
			{
			resetLounge();
			
			loungeState = 9;
			}
		}
		
	/**
	 * Runs the task selected by taskType.
	 */
	public final void run()
		{
		// Copy the task now, since releasing the gate lets another thread change it.
		int task = taskType;
		
		try
			{
			releaseThreadGate();
			
			if (task == 0)
				{
				sendLoop();
				sendThread = null;
				return;
				}
				
			if (task == 1)
				{
				if (connection == null)
					{
					synchronized (pingLock)
						{
						pingLock.wait();
						}
						
					if (instance == null || connection == null)
						return;
					}
					
				startSender();
				receiveLoop();
				receiveThread = null;
				return;
				}
				
			if (task == 3)
				{
				waitZone();
				zoneThread = null;
				return;
				}
				
			if (task == 4)
				{
				requestServerList();
				serverListThread = null;
				return;
				}
				
			if (task == 2)
				{
				loginLoop();
				loginThread = null;
				return;
				}
				
			if (task == 5)
				{
				downloadResource(downloadKey);
				downloadThread = null;
				return;
				}
				
			if (task == 6)
				{
				checkVersions();
				return;
				}
				
			if (task == 8)
				{
				waitForStatus();
				return;
				}
				
			if (task == 9)
				{
				waitDownloads();
				
				synchronized (queueLock)
					{
					queueThread = null;
					}
				}
			else if (task == 11)
				{
				connectTask.performLogin();
				serverCheckThread = null;
				}
			else if (task == 12)
				{
				ServerConnector sp = new ServerConnector(this, targetServer);
				sp.connect();
				probeThread = null;
				System.gc();
				}
			}
		catch (Throwable e1)
			{
			return;
			}
		}
		
	/**
	 * Shut down and release all NetworkManager resources.
	 */
	public static void shutdown()
		{
		if (instance != null)
			{
			instance.sendGoodbye();
			instance.resetAll();
			instance.serverList = null;
			instance.zoneList = null;
			instance.primaryInbox.removeAllElements();
			instance.secondaryInbox.removeAllElements();
			instance.receiveRunning = false;
			instance.sendRunning = false;
			instance.clearErrors();
			instance.closeConnection();
			
			synchronized (instance.pingLock)
				{
				instance.pingLock.notify();
				}
				
			if (instance.receiveThread != null)
				{
				try
					{
					instance.receiveThread.join();
					}
				catch (Throwable t)
					{
					}
					
				instance.receiveThread = null;
				}
			
			instance.sendThread = null;
			instance.loginThread = null;
			instance.probeThread = null;
			
			if (instance.gameChannels != null)
				instance.gameChannels.clear();
				
			if (instance.loungeChannels != null)
				instance.loungeChannels.clear();
				
			instance.gameChannels = null;
			instance.loungeChannels = null;
			
			if (instance.outgoingQueue != null)
				{
				instance.outgoingQueue.removeAllElements();
				instance.outgoingQueue = null;
				}
				
			if (instance.requestMap != null)
				{
				instance.requestMap.clear();
				instance.requestMap = null;
				}
				
			instance.clearDownloads();
			
			if (instance.versionCache != null)
				{
				instance.versionCache.clear();
				instance.versionCache = null;
				}
				
			instance = null;
			}
		}
		
	/**
	 * Send a goodbye to the game server three times.
	 */
	private void sendGoodbye()
		{
		if (connection != null && gameServer != null && gameServer.address != null)
			{
			Object redstarSemaphore = new Object();
			
			try
				{
				byte[] data = new byte[]
				{ -5, -2 };
				synchronized (sendLock)
					{
					Datagram packet = connection.newDatagram(data, data.length);
					packet.setAddress(gameServer.address);
					
					for (int i = 0; i < 3; ++i)
						{
						connection.send(packet);
						
						synchronized (redstarSemaphore)
							{
							redstarSemaphore.wait(300);
							}
						}
					}
				}
			catch (Throwable e)
				{
				e.printStackTrace();
				}
				
			cancelSend = false;
			}
		}
		
	/**
	 * Wake the thread that waits on ackLock.
	 */
	private void onAck()
		{
		System.currentTimeMillis();
		
		synchronized (ackLock)
			{
			ackLock.notify();
			}
		}
		
	/**
	 * Read the time reply and wake the thread that waits on ackLock.
	 */
	private void handleTimeReply(DataInputStream dis)
		{
		try
			{
			dis.readLong();
			}
		catch (IOException e)
			{
			e.printStackTrace();
			}
			
		synchronized (ackLock)
			{
			ackLock.notify();
			}
		}
		
	/**
	 * The server reported the last sequence number it sent on each channel.  Request
	 * every packet that we have not received yet.
	 */
	private void handleSequenceReport(DataInputStream dis, int ch)
		throws IOException
		{
		byte token = dis.readByte();
		byte count = dis.readByte();
		
		// if there isn't anything to nack then forget it
		if (count == 0)
			return;
			
		Vector emptyList = new Vector(count);
		Vector nackList = new Vector(count);
		
		boolean toGame = ch != 1;
		
		for (int j = 0; j < count; ++j)
			{
			// read the ID
			byte nextID;
			nextID = dis.readByte();
			emptyList.addElement(new Byte(nextID));
			
			// read the last sequence number sent
			nackList.addElement(new Byte(dis.readByte()));
			}
			
		// ignore obsolete or erroneous requests
		if (token != (toGame ? gameToken : loungeToken))
			return;
			
		Enumeration registeredChannels = null;
		
		if (toGame == true)
			{
			registeredChannels = gameChannels.elements();
			lastGameReceiveTime = System.currentTimeMillis();
			}
		else
			{
			registeredChannels = loungeChannels.elements();
			lastLoungeReceiveTime = System.currentTimeMillis();
			}
			
		while (registeredChannels.hasMoreElements())
			{
			ChannelState cs = (ChannelState) registeredChannels.nextElement();
			int index = emptyList.indexOf(new Byte(cs.id));
			
			int rid = cs.nextRecvSeq;
			
			if (index != -1)
				{
				int isize = unwrapSeq(((Byte) nackList.elementAt(index))
						.byteValue(), cs);
				
				if (isize + 1 != rid && isize + 1 > rid)
					{
					if (!cs.outOfOrder)
						{
						for (int k = 0; k <= isize - rid; ++k)
							sendNack(rid + k, cs.id, ch);
						}
					else
						{
						for (int k = 0; k <= cs.highestRecvSeq - rid; ++k)
							{
							if (cs.recvWindow[k] == null)
								sendNack(rid + k, cs.id, ch);
							}
						}
					}
					
				emptyList.removeElementAt(index);
				nackList.removeElementAt(index);
				}
			}
			
		// channels that we have never received anything on
		int channelsLeft = emptyList.size();
		
		if (channelsLeft > 0)
			{
			for (int j = 0; j < channelsLeft; ++j)
				{
				Byte streamLength = (Byte) nackList.elementAt(j);
				byte length = (byte) (streamLength.byteValue() + 1);
				byte cID = ((Byte) emptyList.elementAt(j)).byteValue();
				
				if (length > ChannelState.recvWindowSize)
					sendNack(0, cID, cID == cID ? ch : ch);
				else
					{
					for (int k = 0; k < length; ++k)
						sendNack(k, cID, ch);
					}
				}
			}
		}
		
	/**
	 * Send the session step with its nonce and the channel key.  The nonce is
	 * created when a session starts.
	 */
	private void sendSessionRequest(byte step, int ch) throws IOException
		{
		if (!sessionStarted)
			{
			sessionStep = step;
			sessionStarted = true;
			sessionNonce = Runtime.getRuntime().freeMemory()
					^ System.currentTimeMillis();
			}
			
		ByteArrayOutputStream req = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(req);
		dos.writeByte(-12);
		dos.writeByte(sessionStep);
		dos.writeLong(sessionNonce);
		dos.write(getKeyFor(ch));
		sendUnreliable(req.toByteArray(), ch);
		}
		
	private void clearSession()
		{
		sessionStep = -1;
		sessionStarted = false;
		sessionNonce = -1;
		}
		
	/**
	 * Ping the lounge and send the lounge key to the lounge server twice.
	 */
	private void sendKeyEcho()
		{
		if (loungeKey != null && loungeServer != null)
			{
			Object semaphore = new Object();
			
			sendPing(false, 1);
			
			final byte NCMD_ECHO_KEY = (byte) 0xac;
			byte[] req = new byte[9];
			req[0] = NCMD_ECHO_KEY;
			
			for (int j = 0; j < loungeKey.length; ++j)
				req[j + 1] = loungeKey[j];
				
			for (int i = 0; i < 2; ++i)
				{
				try
					{
					synchronized (semaphore)
						{
						semaphore.wait(100);
						}
					}
				catch (InterruptedException e)
					{
					}
					
				sendUnreliable(req, 1);
				}
			}
		}
		
	/**
	 * Start the login handshake with a server.
	 * 
	 * @param info
	 *                the target server
	 */
	public final void startHandshake(ServerInfo info)
		{
		if (isBusy(0))
			{
			errorText = ("unable to connect to server");
			instance.errorTitle = ("Error");
			connectState = 3;
			return;
			}
			
		connectTask = new LoginHandshake(this, info);
		acquireThreadGate();
		serverCheckThread = new Thread(this);
		taskType = 11;
		serverCheckThread.start();
		}
		
	/**
	 * Reset the connect state.
	 */
	public final void resetConnectState()
		{
		connectState = 0;
		connectTask = null;
		clearErrors();
		}
		
	/**
	 * @return the state of the login handshake
	 */
	public final int getConnectState()
		{
		return connectState;
		}
		
	/**
	 * Clear any error information that has been set.
	 */
	final void clearErrors()
		{
		errorText = null;
		errorTitle = null;
		infoTitle = null;
		infoText = null;
		}
		
	/**
	 * Pass the user's choice to the handshake while it waits for one.
	 * 
	 * @param option
	 *                the chosen option
	 */
	public final void selectHandshakeOption(int option)
		{
		if (connectTask != null && (connectState == 7 || connectState == 6 || connectState == 9))
			{
			connectTask.onStep(option);
			
			if (instance.connectState == 2)
				connectTask = null;
			}
		}
		
	/**
	 * Start a login on the game channel.
	 */
	public final void startLogin()
		{
		if (isBusy(0))
			return;
			
		if (loginThread == null)
			{
			if (gameKey == null)
				{
				loginResult = "unable to connect to server";
				loginState = 3;
				loginPending = false;
				return;
				}
				
			acquireThreadGate();
			taskType = 2;
			loginState = 1;
			loginPending = true;
			loginThread = new Thread(this);
			loginThread.start();
			}
		}
		
	/**
	 * Send the queued datagrams and the keep alives until sendRunning is cleared.
	 */
	private void sendLoop()
		{
		sendRunning = true;
		
		do
			{
			try
				{
				if (reconnectRequested)
					{
					reconnectRequested = false;
					closeConnection();
					}
					
				openConnection();
				
				try
					{
					synchronized (receiveLock)
						{
						if (outgoingQueue.size() == 0)
							receiveLock.wait(2000);
						}
					}
				catch (InterruptedException e)
					{
					}
					
				if (gameKey != null
						&& lastGameKeepAlive + keepAliveInterval < System
						.currentTimeMillis())
					{
					lastGameKeepAlive = System.currentTimeMillis();
					sendKeepAlive(0);
					}
					
				if (loungeKey != null
						&& lastLoungeKeepAlive + loungeKeepAliveInterval < System
						.currentTimeMillis())
					{
					// a few fast keep alives follow each reliable lounge packet
					if (this.fastResend)
						{
						--this.resendCounter;
						
						if (this.resendCounter == 0)
							{
							this.fastResend = false;
							loungeKeepAliveInterval = 30000;
							}
						}
						
					lastLoungeKeepAlive = System.currentTimeMillis();
					sendKeepAlive(1);
					}
					
				while (outgoingQueue.size() > 0)
					{
					Datagram packet = (Datagram) outgoingQueue.firstElement();
					outgoingQueue.removeElementAt(0);
					synchronized (sendLock)
						{
						connection.send(packet);
						}
					}
					
				checkTimeouts();
				}
			catch (Throwable e)
				{
				}
			}
		while (sendRunning);
			
		closeConnection();
		}
		
	/**
	 * Receive datagrams until receiveRunning is cleared.  The first byte of each
	 * datagram is the channel.
	 */
	private void receiveLoop()
		{
		receiveRunning = true;
		
		do
			{
			try
				{
				Datagram packet = connection.newDatagram(512);
				connection.receive(packet);
				byte channel = packet.readByte();
				byte[] data = new byte[packet.getLength() - 1];
				packet.readFully(data);
				
				if (channel == 1)
					lastLoungeReceiveTime = System.currentTimeMillis();
				else if (channel == 0)
					lastGameReceiveTime = System.currentTimeMillis();
					
				if (data.length > 0)
					dispatchPacket(data, channel);
				}
			catch (InterruptedIOException e)
				{
				}
			catch (Throwable e)
				{
				}
			}
		while (receiveRunning);
			
		closeConnection();
		}
		
	/**
	 * Send the login packet with the game key every second until the server answers
	 * or 36 seconds have passed.
	 */
	private void loginLoop()
		{
		loginName = null;
		loginResult = null;
		boolean failedLoop = false;
		byte[] eventData = null;
		
		try
			{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos;
			dos = new DataOutputStream(bos);
			dos.writeByte(-11);
			dos.write(gameKey, 0, 8);
			eventData = bos.toByteArray();
			}
		catch (Throwable t)
			{
			loginResult = "unable to connect to server";
			failedLoop = true;
			}
			
		long now = System.currentTimeMillis();
		
		if (!failedLoop)
			{
			int loginTimeout = 36000;
			loginPending = true;
			// stays the result unless the server replies
			loginResult = "unable to connect to server";
			
			do
				{
				sendUnreliable(eventData, 0);
				
				try
					{
					synchronized (loginLock)
						{
						loginLock.wait(1000);
						}
					}
				catch (InterruptedException e)
					{
					}
					
				if (now + loginTimeout < System.currentTimeMillis())
					loginPending = false;
				}
			while (loginPending);
			}
			
		if (loginResult != null)
			{
			loginState = 3;
			}
		else
			{
			keepAliveInterval = 6500;
			loginState = 2;
			}
		}
		
	/**
	 * Reset the login state.
	 */
	public final void cancelLogin()
		{
		loginState = 0;
		}
		
	/**
	 * @return the login state
	 */
	public final int getLoginState()
		{
		return loginState;
		}
		
	/**
	 * Read a jad property.
	 */
	private static String getRequiredProperty(MIDlet m, String key)
	throws Exception
		{
		try
			{
			return m.getAppProperty(key);
			}
		catch (Exception e)
			{
			throw new Exception(
			        "NetworkManager() - Error\n" + key + " is missing from the JAD!");
			}
		}
		
	/**
	 * Read the version number from the JAD.
	 * 
	 * @throws Exception
	 */
	private void readVersion() throws Exception
		{
		clientVersion = getRequiredProperty(midlet, "MIDlet-Version");
		}
		
	/**
	 * Read the server versions of the requested resources.
	 */
	private void readVersionCache(DataInputStream dis)
		{
		serverVersions = new long[resourceNames.length];
		
		for (int i = 0; i < resourceNames.length; ++i)
			{
			try
				{
				serverVersions[i] = dis.readLong();
				}
			catch (Throwable t)
				{
				}
			}
			
		synchronized (versionLock)
			{
			versionLock.notify();
			}
		}
		
	/**
	 * Get the key of a channel.
	 * 
	 * @param ch
	 *                the channel
	 */
	private byte[] getKeyFor(int ch)
		{
		if (ch == 0)
			return gameKey;
		else if (ch == 1)
			return loungeKey;
			
		return null;
		}
		
	/**
	 * Compare the stored resource versions with the server versions and fill in
	 * resourceStatus.
	 */
	private void checkVersions()
		{
		int j;
		int resCount = resourceNames.length;
		
		int interval = keepAliveInterval;
		keepAliveInterval = 800;
		
		if (versionCache == null)
			versionCache = new Hashtable();
			
		long resultHash;
		
		for (int index = 0; index < resCount; ++index)
			{
			DataInputStream reader;
			
			if ((reader = RmsStore.openStream(RECORD_PREFIX + resourceNames[index])) != null)
				{
				try
					{
					resultHash = reader.readLong();
					versionCache.put(resourceNames[index], new Long(resultHash));
					reader.close();
					}
				catch (IOException e)
					{
					}
				}
			}
			
		// send the resource names and wait for the reply(no retry); the request goes out under
		// the lock, so a fast reply's notify can't come before the wait.
		try
			{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos;
			dos = new DataOutputStream(bos);
			dos.writeByte(-20);
			
			for (j = 0; j < resourceNames.length; ++j)
				dos.writeUTF(resourceNames[j]);
				
			try
				{
				synchronized (versionLock)
					{
					versionState = 1;
					sendRaw(bos.toByteArray(), requestedType);
					versionLock.wait();
					}
				}
			catch (InterruptedException e)
				{
				}
				
			if (versionState == 3)
				{
				keepAliveInterval = interval;
				return;
				}
			}
		catch (IOException e)
			{
			}
			
		resourceStatus = new byte[resCount];
		
		for (j = 0; j < resCount; ++j)
			{
			Long ver = null;
			
			if ((ver = (Long) versionCache.get(resourceNames[j])) == null)
				{
				resourceStatus[j] = 3;
				versionCache.put(resourceNames[j], new Long(serverVersions[j]));
				}
			else if (serverVersions[j] == ver.longValue())
				{
				resourceStatus[j] = 2;
				}
			else if (serverVersions[j] == 0)
				{
				resourceStatus[j] = 1;
				}
			else
				{
				resourceStatus[j] = 3;
				versionCache.put(resourceNames[j], new Long(serverVersions[j]));
				}
			}
			
		keepAliveInterval = interval;
		versionState = 2;
		}
		
	/**
	 * Save a resource with its cached version to the local record store.
	 * 
	 * @return whether the resource has a cached version
	 */
	private boolean saveResource(String name, byte[] data, boolean game)
	throws RecordStoreFullException
		{
		if (versionCache == null)
			return false;
			
		Object ver;
		
		if ((ver = versionCache.get(name)) == null)
			return false;
			
		try
			{
			long val = ((Long) ver).longValue();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos;
			dos = new DataOutputStream(bos);
			dos.writeLong(val);
			dos.write(data);
			RmsStore.put(RECORD_PREFIX + name,
			                                   bos.toByteArray(), game);
			}
		catch (RecordStoreFullException e1)
			{
			throw e1;
			}
		catch (Exception e1)
			{
			}
			
		return true;
		}
		
	/**
	 * Load a resource from the record store, skipping its version.
	 */
	private static byte[] loadResource(String name)
		{
		DataInputStream resFile;
		byte[] result = null;
		
		try
			{
			resFile = RmsStore.openStream(RECORD_PREFIX + name);
			resFile.readLong();
			result = new byte[resFile.available()];
			resFile.read(result);
			}
		catch (Exception e)
			{
			}
			
		return result;
		}
		
	/**
	 * Start a downloadThread for the given resource name.
	 */
	public final void startDownload(String resKey, int channel)
		{
		if (isBusy(channel))
			return;
			
		downloadChannel = channel;
		acquireThreadGate();
		downloadState = 1;
		downloadedData = null;
		downloadKey = resKey;
		downloadThread = new Thread(this);
		taskType = 5;
		downloadThread.start();
		}
		
	/**
	 * Get the resource from the record store, or download it when the server has a
	 * newer version.
	 */
	private void downloadResource(String name)
		{
		try
			{
			// not connected: use the stored resource
			if (getGameState() == 0 && downloadChannel == 0
					|| getLoungeState() == 0 && downloadChannel == 1)
				{
				downloadedData = loadResource(name);
				
				if (downloadedData != null)
					{
					downloadState = 2;
					return;
					}
					
				downloadState = 3;
				return;
				}
				
			requestedType = downloadChannel;
			String[] tmp =
				{ name };
			resourceNames = tmp;
			checkVersions();
			boolean versionFailed = versionState == 3;
			versionState = 0;
			
			if (versionFailed)
				{
				downloadState = 3;
				return;
				}
				
			if (resourceStatus[0] == 1)
				{
				downloadState = 3;
				return;
				}
				
			if (resourceStatus[0] == 3)
				{
				ByteArrayOutputStream bos = null;
				DataOutputStream dos = null;
				
				try
					{
					downloadData.addElement(new byte[2]);
					downloadInfo.addElement(new int[]
					{ 0, downloadChannel, 0, 0 });
					downloadStatus.addElement(new Integer(1));
					downloadStart.addElement(new Long(System
							.currentTimeMillis()));
					downloadNames.addElement(name);
					
					bos = new ByteArrayOutputStream();
					dos = new DataOutputStream(bos);
					dos.writeByte(-22);
					dos.writeUTF(name);
					dos.writeByte(0);
					sendRaw(bos.toByteArray(), downloadChannel);
					
					waitDownloads();
					int junk;
					
					if ((junk = getDownloadStatus(name)) == 2)
						{
						downloadedData = takeDownload(name);
						saveResource(name, downloadedData, true);
						}
					else
						{
						removeDownload(name);
						}
						
					downloadState = junk;
					return;
					}
				catch (IOException e)
					{
					String msg = "DOWNLOAD FAILED:  " + e.getMessage();
					downloadState = 3;
					return;
					}
				}
				
			// the stored version is current
			Long.toString(serverVersions[0]);
			downloadedData = loadResource(name);
			downloadState = 2;
			return;
			}
		catch (Exception e)
			{
			String msg = "DOWNLOAD FAILED:  " + e.getMessage();
			downloadState = 3;
			return;
			}
		}
		
	/**
	 * Get the downloaded resource and clear it.
	 * 
	 * @return the downloaded resource, or null if we don't have it
	 */
	public final byte[] takeDownloadData()
		{
		byte[] ret = downloadedData;
		downloadedData = null;
		return ret;
		}
		
	/**
	 * Return the status of the current download.
	 * 
	 * @return the status of the current download
	 */
	public final int getDownloadState()
		{
		return downloadState;
		}
		
	/**
	 * Reset the Download state
	 */
	public final void resetDownloadState()
		{
		downloadState = 0;
		}
		
	/**
	 * Wait for the download thread to finish.
	 */
	public final void joinDownload()
		{
		if (downloadThread == null)
			return;
			
		try
			{
			downloadThread.join();
			}
		catch (InterruptedException e)
			{
			}
		}
		
	/**
	 * Send named data on the game channel.
	 * 
	 * @param key
	 *                the name
	 * @param data
	 *                the data to send
	 * 
	 * @throws java.io.IOException
	 */
	public final void sendNamedData(String key, byte[] data) throws IOException
		{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos;
		dos = new DataOutputStream(bos);
		dos.writeByte(-49);
		dos.writeUTF(key);
		dos.write(data);
		sendRaw(bos.toByteArray(), 0);
		}
		
	/**
	 * Start a server list request on the lounge channel.
	 * 
	 * @param forLounge
	 *                whether the lounge list or the game list is requested
	 */
	public final void startServerList(boolean forLounge)
		{
		if (isBusy(1))
			return;
			
		if (loungeKey == null)
			{
			serverListState = 3;
			return;
			}
			
		if (serverListThread == null)
			{
			acquireThreadGate();
			useLounge = forLounge;
			serverListThread = new Thread(this);
			serverListState = 1;
			
			if (serverList == null)
				serverList = new Vector();
			else
				serverList.removeAllElements();
				
			taskType = 4;
			serverListTimeout = 0;
			serverListThread.start();
			}
		}
		
	/**
	 * Send the server list request and wait up to 36 seconds for the reply.
	 */
	private void requestServerList()
		{
		int timeout = 36000;
		
		int interval = keepAliveInterval;
		keepAliveInterval = 800;
		
		serverListPending = true;
		
		try
			{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			byte cmd;
			
			if (useLounge)
				cmd = -52;
			else
				cmd = -51;
				
			dos.writeByte(cmd);
			sendRaw(bos.toByteArray(), 1);
			
			serverListTimeout = System.currentTimeMillis() + timeout;
			}
		catch (IOException e)
			{
			serverListPending = false;
			keepAliveInterval = interval;
			
			if (serverListState == 0)
				return;
				
			serverListState = 3;
			return;
			}
			
		try
			{
			synchronized (serverListLock)
				{
				serverListLock.wait(timeout);
				}
			}
		catch (InterruptedException e)
			{
			}
			
		if (serverListTimeout != 0
				&& serverListTimeout < System.currentTimeMillis()
				&& serverListState != 0)
			serverListState = 3;
			
		keepAliveInterval = interval;
		}
		
	/**
	 * Wait up to 36 seconds for the status reply.
	 */
	private void waitForStatus()
		{
		int timeout = 36000;
		
		statusPending = true;
		
		try
			{
			synchronized (statusLock)
				{
				statusLock.wait(timeout);
				}
			}
		catch (InterruptedException e)
			{
			}
			
		if (statusTimeout != 0)
			{
			statusState = 3;
			statusPending = false;
			statusTimeout = 0;
			}
		}
		
	/**
	 * Read the status reply into statusList.
	 * 
	 * @param dis
	 *                the data for the request
	 */
	private void handleStatus(DataInputStream dis)
		{
		statusTimeout = 0;
		
		synchronized (statusLock)
			{
			statusLock.notify();
			}
			
		if (statusState == 0)
			return;
			
		try
			{
			int bytesAvailable = dis.available();
			
			if (bytesAvailable == 0 || !statusPending)
				{
				if (statusState == 0)
					return;
					
				statusState = 2;
				statusPending = false;
				return;
				}
				
			short size = dis.readShort();
			
			if (size < 0)
				{
				if (statusState == 0)
					return;
					
				statusState = 3;
				statusPending = false;
				return;
				}
				
			statusList.removeAllElements();
			
			for (int i = 0; i < size; ++i)
				{
				byte zoneStatusFlag;
				statusList.addElement(new Integer(dis.readInt()));
				statusList.addElement(new Integer(dis.readInt()));
				zoneStatusFlag = dis.readByte();
				statusList.addElement(new Byte(zoneStatusFlag));
				statusList.addElement(new Integer(dis.readInt()));
				statusList.addElement(new Integer(dis.readInt()));
				
				if (zoneStatusFlag == 1)
					{
					String text = dis.readUTF();
					statusList.addElement(text);
					}
				}
				
			if (statusState == 0)
				return;
				
			statusState = 2;
			statusPending = false;
			}
		catch (IOException e)
			{
			if (statusState == 0)
				return;
				
			e.printStackTrace();
			statusState = 3;
			statusPending = false;
			}
		}
		
	/**
	 * Reset the serverListState and others.
	 */
	public final void resetServerList()
		{
		serverListState = 0;
		serverListPending = false;
		serverListTimeout = 0;
		serverListThread = null;
		}
		
	/**
	 * @return the server list state
	 */
	public final int getServerListState()
		{
		return serverListState;
		}
		
	/**
	 * Read the server list reply into serverList.
	 * 
	 * @param dis
	 *                the reply data
	 */
	private void handleServerList(DataInputStream dis)
		{
		if (serverListState == 0)
			return;
			
		try
			{
			int size = dis.available();
			serverListTimeout = 0;
			// stop waiting
			synchronized (serverListLock)
				{
				serverListLock.notify();
				}
				
			if (!serverListPending || size == 0)
				{
				if (serverListState == 0)
					return;
					
				serverListState = 3;
				serverListPending = false;
				return;
				}
				
			short length = 0;
			length = dis.readShort();
			serverList.addElement(new Short(length));
			
			if (length == 0)
				{
				if (serverListState == 0)
					return;
					
				serverListState = 2;
				serverListPending = false;
				return;
				}
				
			for (int i = 0; i < length; ++i)
				{
				if (useLounge)
					{
					int uid = dis.readInt();
					String name = dis.readUTF();
					String avatar = dis.readUTF();
					String location = dis.readUTF();
					String color = dis.readUTF();
					int rating = dis.readInt();
					String home = dis.readUTF();
					String profile = dis.readUTF();
					String message = dis.readUTF();
					String status = dis.readUTF();
					char dbtype = dis.readChar();
					int iRealmNetworkID = dis.readInt();
					Integer zoneStatusFlag = new Integer(dis.readInt());
					byte ZoneRealmIp = dis.readByte();
					Integer idZone = new Integer(dis.readInt());
					Object RealmIP = new Integer(dis.readInt());
					
					if (ZoneRealmIp == 1)
						RealmIP = dis.readUTF();
						
					serverList.addElement(new Integer(uid));
					serverList.addElement(name);
					serverList.addElement(avatar);
					serverList.addElement(location);
					serverList.addElement(color);
					serverList.addElement(new Integer(rating));
					serverList.addElement(home);
					serverList.addElement(profile);
					serverList.addElement(message);
					serverList.addElement(status);
					serverList.addElement(new Character(dbtype));
					serverList.addElement(new Integer(iRealmNetworkID));
					serverList.addElement(zoneStatusFlag);
					serverList.addElement(new Byte(ZoneRealmIp));
					serverList.addElement(idZone);
					serverList.addElement(RealmIP);
					}
				else
					{
					int uid = dis.readInt();
					String name = dis.readUTF();
					Integer zonenetId = new Integer(dis.readInt());
					byte infoflag = dis.readByte();
					Integer userCount = new Integer(dis.readInt());
					Object maxUsers = null;
					int tmpInt = dis.readInt();
					maxUsers = new Integer(tmpInt);
					serverList.addElement(new Integer(uid));
					serverList.addElement(name);
					serverList.addElement(zonenetId);
					serverList.addElement(new Byte(infoflag));
					serverList.addElement(userCount);
					serverList.addElement(maxUsers);
					}
				}
				
			if (serverListState == 0)
				return;
				
			serverListState = 2;
			serverListPending = false;
			}
		catch (IOException e)
			{
			if (serverListState == 0)
				return;
				
			e.printStackTrace();
			serverListState = 3;
			serverListPending = false;
			}
		}
		
	/**
	 * Send a zone list request on the lounge channel and start the thread that waits
	 * for the reply.
	 * 
	 * @param zoneId
	 *                the requested zone
	 * @param startIndex
	 *                the index of the first entry, at least 1
	 * @param count
	 *                the number of entries, at most 30
	 */
	public final void requestZoneList(int zoneId, int startIndex, int count)
		{
		if (isBusy(1))
			return;
			
		if (loungeKey == null)
			{
			zoneState = 3;
			return;
			}
			
		if (count > 30)
			count = 30;
			
		if (startIndex == 0)
			startIndex = 1;
			
		if (zoneThread == null)
			{
			acquireThreadGate();
			zoneThread = new Thread(this);
			zoneState = 1;
			zoneDownloading = true;
			zoneTimeout = System.currentTimeMillis() + 36000;
			
			if (zoneList == null)
				zoneList = new Vector();
			else
				zoneList.removeAllElements();
				
			taskType = 3;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			
			try
				{
				dos.writeByte(-50);
				dos.writeInt(zoneId);
				dos.writeByte(count);
				dos.writeInt(startIndex);
				dos.writeUTF("Demo");
				sendRaw(bos.toByteArray(), 1);
				}
			catch (IOException e)
				{
				zoneState = 3;
				zoneDownloading = true;
				}
				
			zoneThread.start();
			}
		}
		
	/**
	 * @return the zone list state
	 */
	public final int getZoneState()
		{
		return zoneState;
		}
		
	/**
	 * Reset the zone list request.
	 */
	public final void resetZoneList()
		{
		zoneState = 0;
		zoneDownloading = false;
		zoneThread = null;
		zoneTimeout = 0;
		}
		
	/**
	 * Wait up to 36 seconds for the zone list.
	 */
	private void waitZone()
		{
		int interval = keepAliveInterval;
		keepAliveInterval = 800;
		
		try
			{
			synchronized (zoneLock)
				{
				zoneLock.wait(36000);
				}
			}
		catch (InterruptedException e)
			{
			}
			
		if (zoneTimeout != 0 && System.currentTimeMillis() > zoneTimeout && zoneState != 0)
			{
			zoneState = 3;
			zoneDownloading = false;
			}
			
		keepAliveInterval = interval;
		}
		
	/**
	 * Read the zone list reply into zoneList.
	 */
	private void handleZoneList(DataInputStream dis)
		{
		if (zoneState == 0)
			return;
			
		try
			{
			int available = dis.available();
			zoneTimeout = 0;
			
			synchronized (zoneLock)
				{
				zoneLock.notify();
				}
				
			if (available <= 1 || !zoneDownloading)
				{
				if (zoneState == 0)
					return;
					
				zoneState = 3;
				zoneDownloading = false;
				return;
				}
				
			String title = dis.readUTF();
			String subtitle = dis.readUTF();
			Integer zoneValue = new Integer(dis.readInt());
			byte flag = dis.readByte();
			Integer zoneValue2 = new Integer(dis.readInt());
			Object zoneInfo = new Integer(dis.readInt());
			
			if (flag == 1)
				zoneInfo = dis.readUTF();
				
			byte entries = dis.readByte();
			int firstIndex = dis.readInt();
			
			if (entries <= 0)
				{
				if (zoneState == 0)
					return;
					
				zoneState = 2;
				zoneDownloading = false;
				return;
				}
				
			if (entries > 0)
				{
				zoneList.addElement(zoneValue);
				zoneList.addElement(new Byte(flag));
				zoneList.addElement(zoneValue2);
				zoneList.addElement(zoneInfo);
				zoneList.addElement(title);
				zoneList.addElement(subtitle);
				
				for (int i = 0; i < entries; ++i)
					{
					zoneList.addElement(new Integer(i + firstIndex));
					zoneList.addElement(dis.readUTF());
					zoneList.addElement(new Integer(dis.readInt()));
					byte entryFlag = dis.readByte();
					zoneList.addElement(new Byte(entryFlag));
					}
				}
				
			if (zoneState == 0)
				return;
				
			zoneState = 2;
			zoneDownloading = false;
			}
		catch (Throwable t)
			{
			if (zoneState == 0)
				return;
				
			zoneState = 3;
			zoneDownloading = false;
			}
		}
		
	/**
	 * Wait until the previously started thread has read its task.
	 */
	private void acquireThreadGate()
		{
		synchronized (threadGateLock)
			{
			while (threadGate)
				{
				try
					{
					threadGateLock.wait();
					}
				catch (InterruptedException e)
					{
					}
				}
				
			threadGate = true;
			}
		}
		
	/**
	 * Let the next thread be started.
	 */
	private void releaseThreadGate()
		{
		synchronized (threadGateLock)
			{
			threadGate = false;
			threadGateLock.notify();
			}
		}
		
	/**
	 * Collect a fragmented reliable message.  The first fragment starts with the total
	 * length.  The complete message is dispatched.
	 */
	private void handleFragment(DataInputStream dis, int ch)
		{
		byte[] buffer;
		int pos;
		
		if (ch == 1)
			{
			buffer = loungeBuffer;
			pos = loungeBufferPos;
			}
		else
			{
			buffer = gameBuffer;
			pos = gameBufferPos;
			}
			
		try
			{
			int available = dis.available();
			
			if (buffer == null)
				{
				buffer = new byte[dis.readInt()];
				pos = 0;
				available -= 4;
				}
				
			for (int i = 0; i < available; ++i)
				buffer[pos++] = dis.readByte();
				
			if (pos >= buffer.length)
				{
				dispatchReliable(buffer, ch);
				buffer = null;
				pos = 0;
				}
			}
		catch (Exception e)
			{
			buffer = null;
			pos = 0;
			}
			
		if (ch == 1)
			{
			loungeBuffer = buffer;
			loungeBufferPos = pos;
			return;
			}
			
		gameBuffer = buffer;
		gameBufferPos = pos;
		}
		
	/**
	 * Queue a download of the named file and start the thread that waits for the
	 * queued downloads.
	 * 
	 * @param name
	 *                the file name
	 * @param ch
	 *                the channel to download on
	 */
	public final synchronized void requestDownload(String name, int ch)
		{
		if (isBusy(ch))
			return;
			
		if (downloadNames.contains(name))
			return;
			
		downloadData.addElement(new byte[]
		{ 0, 0 });
		downloadInfo.addElement(new int[]
		{ -1, ch, 0, 0 });
		downloadStatus.addElement(new Integer(1));
		downloadStart.addElement(new Long(System.currentTimeMillis()));
		downloadNames.addElement(name);
		
		try
			{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeByte(-22);
			dos.writeUTF(name);
			dos.writeByte(0);
			sendRaw(bos.toByteArray(), ch);
			}
		catch (IOException e)
			{
			}
			
		synchronized (queueLock)
			{
			if (queueThread == null)
				{
				acquireThreadGate();
				taskType = 9;
				queueThread = new Thread(this);
				queueThread.start();
				}
			}
		}
		
	/**
	 * Remove all queued downloads.
	 */
	public final void clearDownloads()
		{
		downloadNames.removeAllElements();
		downloadData.removeAllElements();
		downloadInfo.removeAllElements();
		downloadStart.removeAllElements();
		downloadStatus.removeAllElements();
		queueThread = null;
		}
		
	/**
	 * Wait until no download is busy.  A download without activity for 20 seconds fails.
	 */
	private void waitDownloads()
		{
		int interval = keepAliveInterval;
		keepAliveInterval = 800;
		boolean busy = true;
		
		while (busy)
			{
			busy = false;
			
			for (int i = 0; i < downloadStatus.size(); ++i)
				{
				if (((Integer) downloadStatus.elementAt(i)).intValue() == 1)
					{
					if (((Long) downloadStart.elementAt(i)).longValue() < System.currentTimeMillis() - 20000)
						downloadStatus.setElementAt(new Integer(3), i);
					else
						busy = true;
					}
				}
				
			try
				{
				synchronized (queueLock)
					{
					queueLock.wait(2000);
					}
				}
			catch (InterruptedException e)
				{
				}
			}
			
		keepAliveInterval = interval;
		}
		
	/**
	 * @return whether any download is queued
	 */
	public final boolean hasDownloads()
		{
		if (downloadNames.size() > 0)
			return true;
			
		return false;
		}
		
	/**
	 * Read the download header with the total size and the number of chunks.
	 * An empty header means the file is not available.
	 */
	private void handleDownloadProgress(DataInputStream dis, int ch)
		{
		int index = -1;
		
		try
			{
			String name = dis.readUTF();
			
			if ((index = downloadNames.indexOf(name)) < 0)
				return;
				
			if (dis.available() == 0)
				{
				markDownloadFailed(index);
				return;
				}
				
			int size = dis.readInt();
			short chunks = dis.readShort();
			int[] info = { size, ch, chunks, 0 };
			downloadInfo.setElementAt(info, index);
			Long now = new Long(System.currentTimeMillis());
			downloadStart.setElementAt(now, index);
			}
		catch (Throwable t)
			{
			if (index != -1)
				markDownloadFailed(index);
			}
		}
		
	/**
	 * Append a received chunk to its download and request the next chunk.
	 */
	private void handleDownloadChunk(DataInputStream dis)
		{
		int index = -1;
		
		try
			{
			String name = dis.readUTF();
			short chunk = dis.readShort();
			
			if ((index = downloadNames.indexOf(name)) == -1)
				return;
				
			int[] info = (int[]) downloadInfo.elementAt(index);
			int size = info[0];
			int ch = info[1];
			int received = info[3];
			
			if (chunk > info[2] || received != chunk)
				{
				markDownloadFailed(index);
				return;
				}
				
			info[3]++;
			downloadInfo.setElementAt(info, index);
			int available = dis.available();
			byte[] part = new byte[available];
			dis.readFully(part, 0, available);
			byte[] total;
			
			if (received == 0)
				{
				downloadData.setElementAt(part, index);
				
				if (part.length == size)
					downloadStatus.setElementAt(new Integer(2), index);
					
				total = part;
				}
			else
				{
				byte[] previous = (byte[]) downloadData.elementAt(index);
				total = new byte[previous.length + part.length];
				
				for (int i = 0; i < total.length; ++i)
					total[i] = i < previous.length ? previous[i] : part[i - previous.length];
					
				downloadData.setElementAt(total, index);
				}
				
			if (info[2] == received + 1)
				{
				if (total.length != size)
					{
					markDownloadFailed(index);
					return;
					}
					
				downloadStatus.setElementAt(new Integer(2), index);
				
				synchronized (queueLock)
					{
					queueLock.notify();
					}
				}
			else
				{
				try
					{
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(bos);
					dos.writeByte(-22);
					dos.writeUTF(name);
					dos.writeByte(info[3]);
					sendRaw(bos.toByteArray(), ch);
					Long now = new Long(System.currentTimeMillis());
					downloadStart.setElementAt(now, index);
					return;
					}
				catch (IOException e)
					{
					}
				}
			}
		catch (Throwable t)
			{
			if (index != -1)
				markDownloadFailed(index);
			}
		}
		
	/**
	 * Mark a download as failed and wake the waiting thread.
	 */
	private void markDownloadFailed(int index)
		{
		downloadStart.setElementAt(new Long(-1), index);
		downloadStatus.setElementAt(new Integer(3), index);
		
		synchronized (queueLock)
			{
			queueLock.notify();
			}
		}
		
	/**
	 * Take a finished download and remove it from the queue.
	 * 
	 * @return the data, or null if the download is not finished
	 */
	public final byte[] takeDownload(String name)
		{
		int index = downloadNames.indexOf(name);
		
		if (((Integer) downloadStatus.elementAt(index)).intValue() != 2)
			return null;
			
		byte[] data = (byte[]) downloadData.elementAt(index);
		removeDownload(name);
		return data;
		}
		
	/**
	 * Remove a download from the queue.
	 * 
	 * @return whether the download was queued
	 */
	public final boolean removeDownload(String name)
		{
		int index;
		
		if ((index = downloadNames.indexOf(name)) != -1)
			{
			downloadData.removeElementAt(index);
			downloadNames.removeElementAt(index);
			downloadInfo.removeElementAt(index);
			downloadStatus.removeElementAt(index);
			downloadStart.removeElementAt(index);
			return true;
			}
			
		return false;
		}
		
	/**
	 * @return the status of the download, or 0 if it is not queued
	 */
	public final int getDownloadStatus(String name)
		{
		int index;
		
		if ((index = downloadNames.indexOf(name)) == -1)
			return 0;
			
		return ((Integer) downloadStatus.elementAt(index)).intValue();
		}
		
	/**
	 * @return the received length and the total size of the download, or null if it
	 *         is not queued
	 */
	public final int[] getDownloadProgress(String name)
		{
		int index;
		
		if ((index = downloadNames.indexOf(name)) == -1)
			return null;
			
		int length;
		
		if ((length = ((byte[]) downloadData.elementAt(index)).length) == 2)
			length = 0;
		else
			length--;
			
		int size = ((int[]) downloadInfo.elementAt(index))[0];
		return new int[]
		{ length, size };
		}
		
	/**
	 * Send an info request on the lounge channel.
	 * 
	 * @param museumId
	 *                the requested id
	 */
	public final void requestInfo(int museumId)
		{
		if (loungeKey == null)
			{
			messageState = 3;
			return;
			}
			
		messageState = 1;
		messageRequestTime = System.currentTimeMillis();
		
		try
			{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos;
			dos = new DataOutputStream(bos);
			dos.writeByte(-54);
			dos.writeInt(museumId);
			sendRaw(bos.toByteArray(), 1);
			}
		catch (Throwable t)
			{
			messageState = 3;
			}
		}
		
	/**
	 * Handle the info response.  A reply with a message is stored in serverMessage.
	 * 
	 * @param dis
	 *                the data that was returned
	 */
	private void handleInfo(DataInputStream dis)
		{
		if (messageState == 0)
			return;
			
		try
			{
			dis.readInt();
			
			if (dis.available() > 5)
				{
				serverMessage = dis.readUTF();
				messageState = 3;
				return;
				}
				
			messageState = 2;
			}
		catch (IOException e)
			{
			messageState = 3;
			}
		}
		
	/**
	 * The state of the info request.  A request older than 10 seconds fails.
	 * 
	 * @return the info state
	 */
	public final int getInfoState()
		{
		if (messageState == 1 && messageRequestTime + 10000 < System.currentTimeMillis())
			messageState = 3;
			
		return messageState;
		}
		
	/**
	 * Reset the info state.
	 */
	public final void resetInfo()
		{
		serverMessage = null;
		messageRequestTime = 0;
		messageState = 0;
		}
		
	// //////////////////////////////////////////////////////////////////////////////////////////
	// Start Utility Functions
	// //////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Rebuild the string from the parts before and from its first dot.
	 * 
	 * @param s
	 *                the string
	 * 
	 * @return the rebuilt string
	 */
	public static String stripFirstDot(String s)
		{
		int dot = 0;
		
		if ((dot = s.indexOf(".")) == -1)
			return s;
			
		return s.substring(0, dot) + "" + s.substring(dot, s.length());
		}
		
	/**
	 * Read a Jar resource and return the binary representation.
	 * 
	 * @param resName
	 *                the name of the resource to load
	 * 
	 * @return the binary data, or null if the resource wasn't found
	 */
	public static byte[] readResource(String resName)
		{
		try
			{
			if (resName.charAt(0) != '/')
				resName = '/' + resName;
				
			InputStream is = resName.getClass().getResourceAsStream(resName);
			
			if (is == null)
				return null;
				
			byte[] result = null;
			DataInputStream dis = new DataInputStream(is);
			int n = dis.available();
			result = new byte[n];
			n = 0;
			int i;
			
			do
				{
				if ((i = dis.read()) != -1)
					{
					result[n] = (byte) i;
					n++;
					}
				}
			while (i != -1);
			
			return result;
			}
		catch (Throwable t)
			{
			return null;
			}
		}
		
	/**
	 * Create a shuffled copy of the provided vector.
	 * 
	 * @param original
	 *                the original vector
	 * 
	 * @return a shuffled vector
	 */
	static final Vector shuffle(Vector original)
		{
		try
			{
			int i = 0;
			
			if (original == null)
				{
				Vector mems = new Vector(0);
				return mems;
				}
				
			Vector clone = new Vector(original.size());
			
			for (i = 0; i < original.size(); ++i)
				clone.addElement(original.elementAt(i));
				
			Vector result = new Vector();
			
			Random rgen = new Random(System.currentTimeMillis());
			int actual = clone.size();
			
			for (i = 0; i < original.size(); ++i)
				{
				int randomoffset = Math.abs(rgen.nextInt() % actual);
				result.addElement(clone.elementAt(randomoffset));
				clone.removeElementAt(randomoffset);
				--actual;
				}
				
			return result;
			}
		catch (Exception e)
			{
			e.printStackTrace();
			
			Vector mems = new Vector(0);
			return mems;
			}
		}
		
	/**
	 * Encodes a string into URL format, where reserved characters are escaped.
	 * 
	 * @param s
	 *                the string to convert
	 * 
	 * @return the converted string
	 */
	public static final String urlEncode(String s)
		{
		StringBuffer sb = new StringBuffer();
		int i = 0;
		int len = s.length();
		
		while (i < len)
			{
			char c = s.charAt(i);
			++i;
			
			try
				{
				if ((c >= 'a' && c <= 'z')
						|| (c >= 'A' && c <= 'Z')
						|| (c >= '0' && c <= '9')
						|| c == '.' || c == '-' || c == '*' || c == '_')
					{
					sb.append((char) c);
					}
				else if (c == ' ')
					{
					sb.append('+');
					}
				else if (c < 0x80)
					{
					appendPercentHex(c, sb);
					}
				else if (c < 0xe0)
					{
					appendPercentHex(c, sb);
					c = s.charAt(i);
					++i;
					appendPercentHex(c, sb);
					}
				else if (c < 0xf0)
					{
					appendPercentHex(c, sb);
					c = s.charAt(i);
					++i;
					appendPercentHex(c, sb);
					c = s.charAt(i);
					++i;
					appendPercentHex(c, sb);
					}
				}
			catch (Throwable t)
				{
				}
			}
			
		return sb.toString();
		}
		
	/**
	 * Append a character to the stringbuffer encoded as a hex character.
	 * 
	 * @param c
	 *                the character to encode
	 * @param sb
	 *                the StringBuffer to append to
	 */
	private static void appendPercentHex(int c, StringBuffer sb)
		{
		sb.append('%');
		
		if (c < 16 && c >= 0)
			sb.append('0');
			
		sb.append(Integer.toHexString(c & 0xff));
		}
		
	/**
	 * Convert a byte array to hex characters.
	 * 
	 * @param barr
	 *                the array to convert
	 * 
	 * @return a hex representation of the byte array
	 */
	public static String toHex(byte[] barr)
		{
		if (barr == null)
			return null;
			
		StringBuffer buff = new StringBuffer();
		
		for (int i = 0; i < barr.length; i++)
			{
			byte high = (byte) ((barr[i] & 0xF0) >> 4);
			byte low = (byte) (barr[i] & 0x0F);
			buff.append(hexDigit(high)).append(hexDigit(low));
			}
			
		return buff.toString();
		}
		
	/**
	 * Convert a nibble to a hex digit.
	 * 
	 * @param o
	 *                the nibble to convert
	 * 
	 * @return the digit as a string
	 */
	private static String hexDigit(byte o)
		{
		if (o >= 0 && o <= 9)
			return String.valueOf(o);
			
		switch (o)
			{
				case 10:
					return "a";
				case 11:
					return "b";
				case 12:
					return "c";
				case 13:
					return "d";
				case 14:
					return "e";
				case 15:
					return "f";
				default:
					return "";
			}
		}
		
	}
