package com.altatro.redstar.client.extra;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpRequest
{

	static HttpConnection httpcon = null;
	static DataInputStream dis = null;

	public static int responseCode;

	public static String headers[][];

	public static int byteCount=0;

	/**
	* @param url       The URL to access
	* @param method    "POST" or "GET"
	* @param headNames The request header field names
	* @param headValues The request header field values
	* @param bytearray     The request body, or null
	*
	* @return the response body for status 200, otherwise null.
	*         responseCode stays 417 when no response code was received;
	*         302 redirects are followed.
	*/
	public static byte[] request(String url, String method,
					Vector headNames, Vector headValues, byte[] bytearray) {

		byteCount = 0;
		byte[] ret = null;
		responseCode = 417;
		try
		{
			httpcon = (HttpConnection) Connector.open(url);
			httpcon.setRequestMethod(method);

			int outlen = (null == bytearray) ? 0 : bytearray.length;
			httpcon.setRequestProperty("Content-Length", outlen+"");

			if(null != headNames) {
				for(int n=0; n<headNames.size(); n++) {
					String name = (String)headNames.elementAt(n);
					String value = (String)headValues.elementAt(n);
					httpcon.setRequestProperty(name, value);
				}
			}

			if(null != bytearray) {
				DataOutputStream dos;
				dos = httpcon.openDataOutputStream();
				try {
					dos.write(bytearray);
				} finally {
					dos.close();
				}
			}

			responseCode = httpcon.getResponseCode();
			int len_prop = httpcon.getHeaderFieldInt("Content-Length", -1);

			String k, v;
			Vector header = new Vector();

			k = httpcon.getHeaderFieldKey(0);
			v = httpcon.getHeaderField(0);

			// Collect header pairs until both key and value are missing
			for(int i=1; v!=null || k!=null; i++) {

				String[] h = new String[2];
				h[0] = k;
				h[1] = v;
				header.addElement(h);
				k = httpcon.getHeaderFieldKey(i);
				v = httpcon.getHeaderField(i);
			}

			headers = new String[header.size()][2];
			for(int n = 0; n<header.size(); n++) {
				headers[n] = (String[])header.elementAt(n);
			}


			if(200 == responseCode) {
				dis = httpcon.openDataInputStream();
				int bea = len_prop;
				if(bea>0) {
					ret = new byte[bea]; //If size detected go with this..
					dis.readFully(ret,0,bea);
				} else {
					int ch = dis.read(); //Response size unknown . . .
					ByteArrayOutputStream byteout = new ByteArrayOutputStream();
					DataOutputStream dout = new DataOutputStream(byteout);
					while (ch != -1)
					{
						dout.writeByte( (byte)ch );
						ch = dis.read();
						byteCount++;
					}
					ret = byteout.toByteArray();
				}
			} else if (302 == responseCode) {
				url = httpcon.getHeaderField("Location");
				closeConnection();
				return request(url,method,headNames,headValues,bytearray);
			}

		} catch (Throwable e)
		{
			e.printStackTrace();
		} finally {
			closeConnection();
		}

		return ret;
	}

private static void closeConnection() {
	if( null != dis ) try { dis.close(); dis= null; } catch( Throwable e ) { }
	if( null != httpcon ) try { httpcon.close(); httpcon = null; } catch( Throwable e ) { }
	}

}
