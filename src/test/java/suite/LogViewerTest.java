package suite;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.altatro.redstar.client.extra.LogMidlet;
import com.altatro.redstar.client.extra.RmsStore;
import com.sun.net.httpserver.HttpServer;

/**
 * The log viewer (MIDlet-2): the lines the game logged to "debug" are posted, from the send view,
 * to the server chosen there, at server + "/ServletMPG?t=logdump".
 */
public class LogViewerTest
	{
	static HttpServer server;
	static volatile int status;
	static volatile String query, body;

	@BeforeClass
	public static void boot() throws Exception
		{
		Emulator.start();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ServletMPG", exchange ->
			{
			query = exchange.getRequestURI().getQuery();
			InputStream in = exchange.getRequestBody();
			body = new DataInputStream(in).readUTF();
			// status 0: the connection drops with no reply
			if (status != 0)
				exchange.sendResponseHeaders(status, -1);
			exchange.close();
			});
		server.start();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeUTF("http://127.0.0.1:" + server.getAddress().getPort());
		out.writeUTF("END");
		RmsStore.put("logSrvInfo", b.toByteArray(), true);
		}

	@AfterClass
	public static void stop()
		{
		server.stop(0);
		}

	/** Starts the viewer on the game's log, opens the send view and sends to the saved server. */
	static Object sendLog(String line) throws Exception
		{
		if (line != null)
			LogMidlet.log(line);
		LogMidlet viewer = new LogMidlet();
		viewer.startApp();
		for (int i = 0; i < 100 && viewer.getDisplay().getCurrent() == null; i++)
			Thread.sleep(50);
		Canvas canvas = (Canvas) viewer.getDisplay().getCurrent();
		// the viewer's thread reads the "debug" store a record a pass into the lines it shows
		Field shown = canvas.getClass().getDeclaredField("logLines");
		shown.setAccessible(true);
		for (int i = 0; line != null && i < 100 && !String.valueOf(shown.get(canvas)).contains(line); i++)
			Thread.sleep(50);
		assertTrue(line == null || String.valueOf(shown.get(canvas)).contains(line));
		press(canvas, Canvas.KEY_POUND);
		// the saved server is the last one listed, just above the three fixed entries
		for (int i = 0; i < 4; i++)
			press(canvas, canvas.getKeyCode(Canvas.UP));
		press(canvas, canvas.getKeyCode(Canvas.FIRE));
		press(canvas, canvas.getKeyCode(Canvas.LEFT));
		press(canvas, canvas.getKeyCode(Canvas.FIRE));
		for (int i = 0; i < 100 && !flag(canvas, "sendSucceeded") && !flag(canvas, "sendFailed"); i++)
			Thread.sleep(50);
		Field running = canvas.getClass().getField("running");
		running.setAccessible(true);
		running.setBoolean(canvas, false);
		return canvas;
		}

	/** A log with no line (the viewer's logLines stays null) is posted empty, and the server's answer shows. */
	@Test
	public void emptyLogIsPostedToo() throws Exception
		{
		RecordStore store = RecordStore.openRecordStore("debug", true);
		for (RecordEnumeration e = store.enumerateRecords(null, null, false); e.hasNextElement();)
			store.deleteRecord(e.nextRecordId());
		store.closeRecordStore();
		status = 200;
		query = body = null;
		Object canvas = sendLog(null);
		assertTrue(flag(canvas, "sendSucceeded"));
		assertEquals("t=logdump", query);
		assertEquals("", body);
		}

	/** A connection that drops with no reply shows FAILED: postLog's catch, which no IT reaches (LogViewerIT's failed send gets a 404). */
	@Test
	public void droppedPostShowsFailed() throws Exception
		{
		status = 0;
		Object canvas = sendLog("dropped line");
		assertTrue(flag(canvas, "sendFailed"));
		}

	static void press(Object canvas, int key) throws Exception
		{
		Method m = canvas.getClass().getDeclaredMethod("keyPressed", int.class);
		m.setAccessible(true);
		m.invoke(canvas, key);
		}

	static boolean flag(Object canvas, String name) throws Exception
		{
		Field f = canvas.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.getBoolean(canvas);
		}
	}
