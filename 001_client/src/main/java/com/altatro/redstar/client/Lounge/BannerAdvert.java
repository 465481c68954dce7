/*
 * Fetches the image named like the advert over the inherited connection, blocking until the
 * download finishes, and keeps the decoded result in bannerImage.
 */
package com.altatro.redstar.client.Lounge;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import com.altatro.redstar.client.extra.LogMidlet;
import com.altatro.redstar.client.extra.RmsStore;

public final class BannerAdvert
		extends Advert {

	public BannerAdvert(String str, byte b, Advertising advertising) {
		super(str, b, advertising);
	}

	/**
	 * Skips the head of the stored record if one exists, then downloads and waits in joinDownload.
	 * Any state other than 2 resets the download and leaves bannerImage unchanged; errors are
	 * logged.
	 */
	final void loadBanner() {
		try {
			DataInputStream dis;
			if ((dis = RmsStore
					.openStream(new StringBuffer().append(name).append("Data").toString())) != null) {
				dis.readByte();
				dis.readUTF();
				dis.readUTF();
				dis.readByte();
				dis.readByte();
			}
			connection.startDownload(name, 1);
			connection.joinDownload();
			if (connection.getDownloadState() != 2) {
				discardBanner();
				return;
			}
			byte[] data = connection.takeDownloadData();
			bannerImage = Image.createImage(data, 0, data.length);
			bannerImage.getWidth();
		} catch (Throwable t) {
			LogMidlet.log(new StringBuffer().append("BannerAdvert.load() ").append(t).toString());
		}
	}

	private void discardBanner() {
		connection.resetDownloadState();
	}

	Image bannerImage;

}
