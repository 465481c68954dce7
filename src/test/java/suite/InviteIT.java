package suite;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

/**
 * Job 11: invite a friend by SMS, help and about, MORE GAMES. MicroEmulator's JSR-120 (microemu-jsr-120 2.0.3) has
 * no SMS service behind it: its "sms://" connection opens as null, so the suite's send fails with an exception that
 * it only logs. This test puts a phone SMS service that only records the sent messages in its place (sent nowhere).
 */
public class InviteIT
	{
	static final Vector<TextMessage> sent = new Vector<TextMessage>();

	@Test(timeout = 180000)
	public void smsInviteHelpAboutAndMoreGames() throws Exception
		{
		SuiteRun.startServers();
		LoungeUser user = J4User.newAccount(SuiteRun.startSuite());
		ImplFactory.registerGCF("sms", new SmsService());

		// MY PEOPLE, menu "Invite friend via sms": the phone-number form, then SEND
		user.keys(LoungeUser.DOWN, LoungeUser.DOWN, LoungeUser.DOWN, LoungeUser.DOWN, LoungeUser.FIRE);
		assertTrue(user.await(5));
		user.openMenu();
		user.keys(LoungeUser.FIRE);
		assertTrue(user.await(15));
		user.keys(LoungeUser.FIRE);
		assertTrue(SuiteRun.waitFor(5000, () -> J4User.current() instanceof Form));
		Form form = (Form) J4User.current();
		((TextField) form.get(0)).setString("5550123");
		MIDletBridge.getMIDletAccess(user.mid).getDisplayAccess().commandAction((Command) user.get("okCommand"), form);
		assertTrue(SuiteRun.waitFor(5000, () -> !(J4User.current() instanceof Form)));
		user.keys(LoungeUser.DOWN, LoungeUser.FIRE);
		assertTrue(SuiteRun.waitFor(5000, () -> sent.size() == 1));
		assertEquals("sms://5550123:5000", sent.get(0).getAddress());
		assertTrue(sent.get(0).getPayloadText().startsWith("Jump into the Lounge"));

		// menu: Game Help lists the lounge's topics and the game's, and opens one; About
		user.keys(LoungeUser.LEFT_SOFT);
		assertTrue(user.await(5));
		user.keys(LoungeUser.LEFT_SOFT);
		assertTrue(user.await(1));
		user.openMenu();
		user.keys(LoungeUser.DOWN, LoungeUser.DOWN, LoungeUser.FIRE);
		assertTrue(user.await(24));
		assertTrue(user.menu().contains("TOURNAMENTS"));
		assertTrue(user.menu().contains("POWERUPS"));
		user.keys(LoungeUser.FIRE);
		assertTrue(user.await(26));
		user.keys(LoungeUser.LEFT_SOFT);
		assertTrue(user.await(24));
		user.keys(LoungeUser.LEFT_SOFT);
		assertTrue(user.await(1));
		user.openMenu();
		user.keys(LoungeUser.DOWN, LoungeUser.DOWN, LoungeUser.DOWN, LoungeUser.FIRE);
		assertTrue(user.await(23));
		user.keys(LoungeUser.LEFT_SOFT);
		assertTrue(user.await(1));

		// MORE: the games page goes to the phone's browser and the suite ends
		for (int i = 0; i < 6; i++)
			user.keys(LoungeUser.DOWN);
		// the suite ends while the key is down: no release
		MIDletBridge.getMIDletAccess(user.mid).getDisplayAccess().keyPressed(LoungeUser.FIRE);
		assertTrue(SuiteRun.waitFor(10000, () -> J4User.platformRequests.contains("http://games.example/")));
		assertTrue(SuiteRun.waitFor(10000, J4User::launcherShown));
		}

	/** The phone's SMS service: keeps what is sent. */
	static final class SmsService implements ConnectorDelegate
		{
		public Connection open(String name) throws IOException
			{
			return new SmsConnection();
			}

		public Connection open(String name, int mode) throws IOException
			{
			return new SmsConnection();
			}

		public Connection open(String name, int mode, boolean timeouts) throws IOException
			{
			return new SmsConnection();
			}

		public DataInputStream openDataInputStream(String name) throws IOException
			{
			throw new IOException("not a stream connection");
			}

		public DataOutputStream openDataOutputStream(String name) throws IOException
			{
			throw new IOException("not a stream connection");
			}

		public InputStream openInputStream(String name) throws IOException
			{
			throw new IOException("not a stream connection");
			}

		public OutputStream openOutputStream(String name) throws IOException
			{
			throw new IOException("not a stream connection");
			}
		}

	static final class SmsConnection implements MessageConnection
		{
		public Message newMessage(String type)
			{
			return new Text(null);
			}

		public Message newMessage(String type, String address)
			{
			return new Text(address);
			}

		public int numberOfSegments(Message m)
			{
			return 1;
			}

		public Message receive() throws IOException
			{
			throw new IOException("nothing to receive");
			}

		public void send(Message m)
			{
			sent.addElement((TextMessage) m);
			}

		public void setMessageListener(MessageListener l)
			{
			}

		public void close()
			{
			}
		}

	static final class Text implements TextMessage
		{
		String address, text;

		Text(String address)
			{
			this.address = address;
			}

		public String getAddress()
			{
			return address;
			}

		public void setAddress(String address)
			{
			this.address = address;
			}

		public Date getTimestamp()
			{
			return null;
			}

		public String getPayloadText()
			{
			return text;
			}

		public void setPayloadText(String text)
			{
			this.text = text;
			}
		}
	}
