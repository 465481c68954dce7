package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Stand-in for the phone's SMS service, which MicroEmulator's JSR-120 (microemu-jsr-120 2.0.3) leaves out: its
 * "sms://" connection opens as null. The emulator option "--impl org.microemu.cldc.sms.StandInSms" (README
 * commands), or {@link #register()}, puts this one in place for Connector.open("sms://..."): a text message that
 * is sent is printed on the emulator's console and kept in {@link #sent}. Nothing leaves the machine.
 */
public class StandInSms implements ImplementationInitialization
	{
	/** The text messages sent, oldest first. */
	public static final Vector sent = new Vector();

	public static void register()
		{
		ImplFactory.registerGCF("sms", new ConnectorAdapter()
			{
			public javax.microedition.io.Connection open(String name, int mode, boolean timeouts)
				{
				return new Sms(name);
				}
			});
		}

	public void registerImplementation(Map parameters)
		{
		register();
		}

	public void notifyMIDletStart()
		{
		}

	public void notifyMIDletDestroyed()
		{
		}

	static final class Sms implements MessageConnection
		{
		final String url;

		Sms(String url)
			{
			this.url = url;
			}

		public Message newMessage(String type)
			{
			return newMessage(type, url);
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
			System.out.println("SMS to " + m.getAddress() + ": " + ((TextMessage) m).getPayloadText());
			sent.addElement(m);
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
