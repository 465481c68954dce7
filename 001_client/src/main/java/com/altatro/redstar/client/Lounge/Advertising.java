/*
 * Runs the advert cycle: an animation for a fixed ad name is loaded at construction and played
 * through a motion player, then a banner image downloaded over the shared NetworkManager slides in
 * and out on a timer. processAdInfo stores each ad record from a server packet in RmsStore under
 * its name plus "Data" and queues the name. run() turns queued names into Advert objects, and
 * saveAddNames then persists the processed names and requestAds sends them. update() polls the
 * loader and the download and must be called regularly alongside draw(), which publishes the
 * current ad text when a display period ends. View, click and list requests all go out as messages
 * starting with -27.
 */
package com.altatro.redstar.client.Lounge;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import com.altatro.redstar.client.core.multiplayer.NetworkManager;
import com.altatro.redstar.client.extra.LogMidlet;
import com.altatro.redstar.client.extra.RmsStore;

public final class Advertising
		implements Runnable {

	/**
	 * Both default to 30 s and are replaced by the first two ints of each ad-info packet.
	 * displayMillis counts from the end of an animation, showIntervalMillis from the start of the
	 * last banner scroll.
	 */
	long displayMillis = 30000;
	long showIntervalMillis = 30000;
	long lastShownTime = 0;
	int animFrame = 0;
	int animProgress = 0;
	com.studio.motionwelder.b motionData;
	public String currentTitle;
	public String currentBody;
	String currentAdName;
	AnimationLoader loader;
	int loaderState;
	com.studio.motionwelder.d motionPlayer;
	public boolean animating = false;
	String adTag = "";
	NetworkManager connection;
	int screenWidth, screenHeight;
	String defaultAd = "";
	String bannerFile;
	boolean bannerPending = false;
	boolean scrolling = false;
	int scrollOffset;
	int bannerWidth;
	Image banner;
	long scrollStart = 0;
	long scrollDuration = 15000;
	public String displayTitle;
	public String displayBody;
	public String displayTag;
	String nextTitle;
	String nextBody;
	/**
	 * These match the first byte of a stored record; run() builds an AdMotion for 0 and a
	 * BannerAdvert for 1.
	 */
	byte typeText = 0;
	byte typeImage = 1;
	/**
	 * Names move from pendingNames (from RMS or a packet) to savedNames in run(); only savedNames
	 * is persisted and sent to the server.
	 */
	Vector pendingNames = new Vector();
	Vector adverts = new Vector();
	Vector savedNames = new Vector();
	String addNamesKey = "addnames";

	public Advertising(NetworkManager connection, int width, int height) {
		this.connection = connection;
		screenWidth = width;
		screenHeight = height;
		initLoader();
		loadAddNames();
	}

	/**
	 * update() polls this download for as long as bannerPending is set.
	 */
	private void showBanner() {

		bannerFile = "176_banner.png";

		bannerPending = true;
		connection.startDownload(bannerFile, 1);

	}

	/**
	 * lastShownTime 0 keeps draw() from counting a display period until an animation has actually
	 * been shown.
	 */
	private void initLoader() {
		if (loader != null) {
			return;
		}

		System.currentTimeMillis();
		lastShownTime = 0;
		currentAdName = "vlmdemo.anu";
		loader = new AnimationLoader(currentAdName, connection);

	}

	/**
	 * Each ad is rewritten as type, the two strings, int 0 and size, plus for type 0 an int count
	 * and the extra strings. The name is the RMS key, not part of the record. A read error is
	 * logged and ends the parse, keeping ads already stored.
	 */
	final void processAdInfo(DataInputStream dis) {
		try {

			// Clearing first means a new packet replaces any names run() has not processed yet.
			pendingNames.removeAllElements();
			displayMillis = dis.readInt();
			showIntervalMillis = dis.readInt();
			byte num = dis.readByte();

			for (int i = 0; i < num; i++) {

				ByteArrayOutputStream bais = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(bais);

				byte type = dis.readByte();
				String name = dis.readUTF();
				String desc = dis.readUTF();
				String expl = dis.readUTF();
				int size = dis.readInt();
				dos.writeByte(type);
				dos.writeUTF(desc);
				dos.writeUTF(expl);
				dos.writeInt(0);
				dos.writeInt(size);
				// Records of other types are stored but never queued, so run() never builds an
				// Advert for them.
				if (type == typeText) {
					byte max = dis.readByte();
					dos.writeInt(max);
					String[] args = new String[max];
					for (int j = 0; j < max; j++) {
						args[j] = dis.readUTF();
						dos.writeUTF(args[j]);
					}
					pendingNames.addElement(name);
				} else if (type == typeImage) {
					pendingNames.addElement(name);
				}
				RmsStore.put(new StringBuffer().append(name).append("Data").toString(),
						bais.toByteArray(), false);
			}
		} catch (Throwable t) {
			LogMidlet.log(new StringBuffer().append("Advertising.processAdInformationPacket() ").append(t).toString());
		}
	}

	/**
	 * Layout is -27, then 2 for a click or 1 for a view, then the ad name; requestAds uses the
	 * same tag with 0.
	 */
	static void sendAddView(String adName, boolean clicked) {
		try {
			ByteArrayOutputStream bais = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bais);
			dos.writeByte(-27);
			dos.writeByte(clicked ? 2 : 1);
			dos.writeUTF(adName);
			NetworkManager.getInstance((MIDlet) null, (String) null).sendRaw(bais.toByteArray(), 1);

		} catch (Throwable t) {
			LogMidlet.log(new StringBuffer().append("ADvertising.sendAddView() ").append(t).toString());
		}
	}

	final void release() {
		motionData = null;
		motionPlayer = null;
		if (loader != null && loader.getState() != 0) {
			loader.cancel();
		}
		loader = null;
		System.gc();
	}

	/**
	 * Loader state 2 (when no banner is scrolling) gives the loaded motion data to a new player,
	 * copies the loader's title and credits into currentTitle and currentBody, stamps
	 * lastShownTime and requests the banner. State 3 drops the loader without a player but still
	 * requests the banner. Any other state waits for a later call.
	 */
	final void update() {
		if (loader != null && loader.getState() != 0) {
			loaderState = loader.getState();
			if (loaderState == 2 && !scrolling) {
				motionData = loader.motion;
				motionPlayer = new com.studio.motionwelder.d(motionData, screenWidth, screenHeight);
				motionPlayer.a(0);
				motionPlayer.a((byte) 0);
				motionPlayer.c(-1);
				motionPlayer.b(0);
				motionPlayer.b();
				loader.cancel();
				animProgress = 0;
				animFrame = motionPlayer.a;
				lastShownTime = System.currentTimeMillis();
				currentTitle = loader.title;
				currentBody = loader.credits;
				loader = null;
				System.gc();
				showBanner();
			} else if (loaderState == 3) {
				loader.cancel();
				loader = null;
				System.gc();
				showBanner();
			}
		}
		if (bannerPending) {
			int state;
			// State 2 decodes the bytes into the banner. State 3 clears the flag and resets the
			// download, leaving banner as it was, so without an earlier banner no scrolling ever
			// starts.
			if ((state = connection.getDownloadState()) == 2) {
				byte[] data = connection.takeDownloadData();
				banner = Image.createImage(data, 0, data.length);
				bannerWidth = banner.getWidth();
				bannerPending = false;
			} else if (state == 3) {
				bannerPending = false;
				connection.resetDownloadState();
			}
		}
		// Banner scrolling advances only while no animation is playing.
		if (!animating)
			updateScroll();
	}

	/**
	 * Draws nothing while the banner scrolls. When playback goes from running to stopped,
	 * lastShownTime is stamped; once displayMillis has passed after that, a view of defaultAd is
	 * reported and the current title, body and tag become the display fields.
	 */
	final void draw(Graphics g) {
		if (scrolling)
			return;
		if (motionPlayer != null) {
			if (animating && !motionPlayer.c()) {
				lastShownTime = System.currentTimeMillis();
			}
			animating = motionPlayer.c();
			if (animating) {
				motionPlayer.a(g);
				motionPlayer.g();
				animProgress = motionPlayer.b;
			}
			if (!animating && lastShownTime != 0
					&& lastShownTime + displayMillis < System.currentTimeMillis()
					&& !scrolling) {
				sendAddView(defaultAd, false);
				motionPlayer.a(0);
				displayBody = currentBody;
				displayTitle = currentTitle;
				displayTag = adTag;
				animProgress = 0;
			}
		} else {
			animating = false;
		}
	}

	/**
	 * scrollStart is set on the first call that has a banner, so the first scroll starts
	 * showIntervalMillis later. With the 15 s duration each fifth is 3 s; e.g. a 176 px banner 1.5
	 * s in gives 176*1500/3000 = 88, and 13.5 s in gives 176 - 88 = 88. The products are taken in
	 * long.
	 */
	private void updateScroll() {
		long frameTime = System.currentTimeMillis();
		if (banner == null)
			return;
		if (scrollStart == 0)
			scrollStart = frameTime;
		if (scrolling) {
			if (scrollStart + scrollDuration < frameTime)
				scrolling = false;
			else {
				// slide in during the first fifth, hold, slide out during the last fifth
				if (frameTime - scrollStart < scrollDuration / 5)
					scrollOffset = (int) ((long) banner.getWidth() * (frameTime - scrollStart)
							/ (scrollDuration / 5));
				else if (frameTime - scrollStart < (4 * scrollDuration) / 5)
					scrollOffset = banner.getWidth();
				else
					scrollOffset = banner.getWidth()
							- (int) ((long) banner.getWidth()
									* (frameTime - scrollStart - (4 * scrollDuration) / 5)
									/ (scrollDuration / 5));
				// The clamp keeps the offset within 0 to the banner width when a frame arrives
				// late.
				if (scrollOffset < 0)
					scrollOffset = 0;
				else if (scrollOffset > banner.getWidth())
					scrollOffset = (int) banner.getWidth();
			}
		} else if (scrollStart + showIntervalMillis < frameTime) {
			// A new scroll starts showIntervalMillis after the previous start, shows nextTitle and
			// nextBody, and reports a view.
			scrolling = true;
			displayBody = nextBody;
			displayTitle = nextTitle;
			displayTag = defaultAd;
			scrollStart = frameTime;
			scrollOffset = 0;
			sendAddView(defaultAd, false);
		}
	}

	/**
	 * The record is an int count followed by each name; the list is sent to the server afterwards
	 * whether or not saving succeeded.
	 */
	private void saveAddNames() {
		try {
			ByteArrayOutputStream bais = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bais);
			dos.writeInt(savedNames.size());
			for (int i = 0; i < savedNames.size(); i++) {
				dos.writeUTF((String) savedNames.elementAt(i));
			}
			RmsStore.put(addNamesKey, bais.toByteArray(), true);
		} catch (Throwable t) {
			LogMidlet.log(new StringBuffer().append("Advertising.saveAddNames() ").append(t).toString());
		}
		requestAds();
	}

	private void loadAddNames() {
		try {
			DataInputStream dis;
			if ((dis = RmsStore.openStream(addNamesKey)) != null) {
				int num = dis.readInt();
				for (int i = 0; i < num; i++) {
					pendingNames.addElement(dis.readUTF());
				}
			}
		} catch (Throwable t) {
			LogMidlet.log(new StringBuffer().append("Advertising.loadAddNames() ").append(t).toString());
		}

		// With no saved names, the server is asked for ads at once.
		if (pendingNames.size() == 0)
			requestAds();
	}

	/**
	 * Each name is removed and i is stepped back, so the loop always reads index 0 until the queue
	 * is empty. A name whose record can't be read is logged and dropped without reaching
	 * savedNames. A readable record of a type other than 0 or 1 is saved without an Advert.
	 */
	public final void run() {

		for (int i = 0; i < pendingNames.size(); i++) {
			try {
				String adName = (String) pendingNames.elementAt(i);
				DataInputStream dis = RmsStore.openStream(new StringBuffer().append(adName).append("Data").toString());
				byte type = dis.readByte();
				Advert ad;
				if (type == 1) {
					ad = new BannerAdvert(adName, (byte) 1, this);
					adverts.addElement(ad);
				} else if (type == 0) {
					ad = new AdMotion(adName, (byte) 1, this);
					adverts.addElement(ad);

				}
				savedNames.addElement(adName);
			} catch (Throwable t) {
				LogMidlet.log(new StringBuffer().append("Advertising.run() ").append(t).toString());

			}
			pendingNames.removeElementAt(i);
			i--;

		}
		saveAddNames();
	}

	/**
	 * Layout is -27, subtype 0, the number of processed names and each name.
	 */
	private void requestAds() {
		try {
			ByteArrayOutputStream bais = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bais);
			dos.writeByte(-27);
			dos.writeByte(0);
			dos.writeInt(savedNames.size());
			for (int i = 0; i < savedNames.size(); i++) {
				dos.writeUTF((String) savedNames.elementAt(i));
			}
			connection.sendRaw(bais.toByteArray(), 1);
		} catch (Throwable t) {
			LogMidlet.log(new StringBuffer().append("Advertising.sendGetAdds() ").append(t).toString());
		}
	}

}
