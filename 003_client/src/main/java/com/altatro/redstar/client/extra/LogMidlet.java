package com.altatro.redstar.client.extra;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class LogMidlet extends MIDlet
{
	/*
	* One display and one canvas per MIDlet.
	*/
	private Display display;
	private static RecordStore logStore;

	Thread t = null;
	private LogCanvas screen = null;

	/*
	 * If true, log lines are written to the RMS 'debug' store.
	 */
	private static boolean logToStore = true;

	/*
	 * If true, log messages are also printed to the system out stream.
	 */
	static boolean logToConsole = true;

	/*
	 * If true, flushing the cache to the debug log store
	 * also echoes each cached line to the system.out stream.
	 */
	static boolean echoCache = true;

	/*
	 * After this number of messages is cached, the cache is
	 * synched to the log store.
	 */
	private static int cacheLimit;

	/*
	 * This counter keeps track of when the cache holds cacheLimit number of messages.
	 */
	private static int cacheCount;

	/*
	 * If false, just write all traffic directly to the store.
	 */
	private static boolean caching;

	/*
	 * The holding area between logLine() and flushCache()
	 */
	private static Vector cache;

	public LogMidlet() {
		super();

		sequence = 0;
		createLogStore();
	}

	private static void reopenAndFlush() throws RecordStoreException {

		openLogStore();
		try {
		flushCache();
		} catch( Throwable e ) { e.printStackTrace(); }
	}

	/*
	 * Each message gets assigned a sequence number.
	 */
	static int sequence = 0;

	public static synchronized void log(String msg) {
		String s = Integer.toString(sequence)+". "+msg;
		if(logToConsole) {
			System.out.println("Mid.log() msg("+sequence+"):"+s);

			}
		try {
		if(logToStore) logLine(s);
		} catch (RecordStoreException e) {
			System.out.println("error RMSlogging: "+e);
			e.printStackTrace();
		}
		sequence++;
	}

	/*
	 * Take the pre-formated log line.
	 * Either write directly into the open RMS store,
	 * or cache into a Vector and coopt the flushCache() method
	 * for synching to the RMS store.
	 */
	private static void logLine(String s) throws RecordStoreException {
		String line = s + '\n';
		if(caching) {
			cache.addElement(line);
			cacheCount++;
			if(cacheCount >= cacheLimit) {
				reopenAndFlush();
			}
		} else {

			reopenAndFlush();
			writeRecord(line);
		}
	}

	private static void openLogStore() throws RecordStoreException {
		if(null == logStore) {
			try {
				RecordStore.deleteRecordStore("debug");
			} catch (RecordStoreException e) {
			}
			createLogStore();
		} else {
			logStore = RecordStore.openRecordStore("debug",false);
		}
	}

	private static void createLogStore() {
		try {
			logStore = RecordStore.openRecordStore("debug",true);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}


	/**
	 * Pushes an record onto the RMS store.
	 */
	private static void writeRecord(String line) {

		try {
			byte[] duh = line.getBytes();
			logStore.addRecord(duh, 0, duh.length);
			logStore.closeRecordStore();
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}


	/**
	 * Flushes the cache (Vector) onto the RMS store.
	 */
	private static void flushCache() {

		if(null != cache) {
			StringBuffer sb = new StringBuffer();
			for(int n=0; n<cache.size(); n++) {
				String s = (String)cache.elementAt(n);
				if(echoCache) System.out.print("Log cache("+n+"): "+s);
				sb.append(s);
			}
			writeRecord(sb.toString());
			cache.removeAllElements();
		}
		cacheCount = 0;
	}



	/*
	* Shows the log canvas attached to the 'debug' record store.
	*/
	public final void startApp() {

		try {
			display = Display.getDisplay(this);

			screen = new LogCanvas();
			try {
				RecordStore logStore = RecordStore.openRecordStore("debug",false);
				screen.attach(logStore,this);
			} catch (RecordStoreException rse) {
				String s = "RecordStoreException opening: 'debug' LogMid.startapp(): '"+rse+"'";
				screen.attach(null,this);
				screen.appendLine(s);
			}

			display.setCurrent(screen) ;

		} catch (Throwable t) {
			String s = "throwable LogMid.startapp(): '"+t+"'";
			screen.appendLine(s);
		}

	}

	public final Display getDisplay()
	{
		return display;
	}

	public final void pauseApp() { }

	/*
	* destroyApp is called when the MIDlet is exited. Here it
	* simply calls notifyDestroyed.
	*/
	public final void destroyApp(boolean force) {
		notifyDestroyed();
	}
}
