package org.microemu.cldc.datagram;

import java.io.IOException;

import javax.microedition.io.Datagram;

import java.util.Map;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Test host fix for MicroEmulator 2.0.4's "datagram://" connection: its Datagram.setAddress takes
 * "host:port" only and getAddress gives "host:port", while MIDP writes and reads datagram addresses
 * as "datagram://host:port". This connection hands out datagrams that take and give the MIDP form.
 * {@link #register()} puts it in place of the emulator's own for Connector.open("datagram://..."); so does
 * the emulator option "--impl org.microemu.cldc.datagram.MidpAddressConnection" with this class on its class path.
 */
public class MidpAddressConnection extends Connection implements ImplementationInitialization
	{
	static final String SCHEME = "datagram://";

	public static void register()
		{
		ImplFactory.registerGCF("datagram", new ConnectorAdapter()
			{
			public javax.microedition.io.Connection open(String name, int mode, boolean timeouts) throws IOException
				{
				return new MidpAddressConnection().openConnection(name, mode, timeouts);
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

	public Datagram newDatagram(int size, String addr) throws IOException
		{
		Datagram d = new MidpDatagram(size);
		d.setAddress(addr);
		return d;
		}

	public Datagram newDatagram(byte[] buf, int size, String addr) throws IOException
		{
		Datagram d = new MidpDatagram(buf, size);
		d.setAddress(addr);
		return d;
		}

	static final class MidpDatagram extends DatagramImpl
		{
		MidpDatagram(int size)
			{
			super(size);
			}

		MidpDatagram(byte[] buf, int size)
			{
			super(buf, size);
			}

		public void setAddress(String addr) throws IOException
			{
			super.setAddress(addr != null && addr.startsWith(SCHEME) ? addr.substring(SCHEME.length()) : addr);
			}

		public String getAddress()
			{
			return SCHEME + getDatagramPacket().getAddress().getHostAddress() + ":" + getDatagramPacket().getPort();
			}
		}
	}
