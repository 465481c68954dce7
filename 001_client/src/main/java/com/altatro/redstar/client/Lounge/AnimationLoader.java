/*
 * Fetches an animation file, its companion description text and every frame image named in that
 * text, on a background thread that the constructor starts. The cached path goes through the
 * NetworkManager with one blocking download at a time, while the HTTP path requests each URL
 * directly. Callers poll progress through getState(): 1 while loading, 2 once the animation is
 * built, 3 on failure, 0 after cancel(). The decoded frames are then exposed through a(int) and
 * b().
 */
package com.altatro.redstar.client.Lounge;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import com.altatro.redstar.client.core.multiplayer.NetworkManager;
import com.altatro.redstar.client.extra.HttpRequest;
import com.altatro.redstar.client.extra.LogMidlet;

/**
 * Loads an animation and its frame images, either through the download manager or over HTTP
 *
 */
public final class AnimationLoader implements com.studio.motionwelder.a, Runnable {

	NetworkManager downloader;
	com.studio.motionwelder.b motion = null;
	Image[] frames;
	
	Thread t;

	/**
	 * Written by both the loader thread and cancel(); the cached path rereads it between downloads
	 * so it can stop early.
	 */
	int state = 0;
	int mode = 0;
	int modeNetwork = 0;
	int modeCached = 1;

	String fileName;
	String baseUrl;
	String descFileName;
	Vector frameNames;

	String title;
	String credits;
		

	public AnimationLoader(String fileName, NetworkManager downloader) {

		this.fileName = fileName;
		this.downloader = downloader;
		state = 1;
		// The constructor always selects the cached path, and every field is set before the thread
		// starts.
		mode = modeCached;
		
		t = new Thread(this);
		t.start();
	}

	public final int getState() {
		return state;
	}

	public final void cancel() {
		
		// State is set to 0 first so the loader thread sees the cancel at its next check; any
		// pending download is then reset and the queue cleared.
		state = 0;
		if (downloader.getDownloadState() != 0 )
			downloader.resetDownloadState();
		downloader.clearDownloads();
		state = 0;
	}

	
	// frame images handed to the animation loader
	public final Image[] a(int number)
	{
		return new Image[]{ frames[number] };
	}
	
	
	public final Image[] b()
	{
		return frames;
	}
	

	public final void run() {
	
		if (mode == modeCached)
			loadFromCache();
		else if (mode == modeNetwork)
			loadOverHttp();
	}
	

	private void loadOverHttp() {
		
		try {
			
			// 	animation file
			byte[] data = HttpRequest.request( baseUrl+fileName, "GET", null,null, null);
			
			// description
			descFileName = fileName.substring(0, fileName.indexOf('.'))+"Desc.txt";
			byte[] descData = HttpRequest.request( baseUrl+descFileName, "GET", null,null, null);
			String desc = new String(descData);
			
			// title, credits, then the frame file names, comma separated
			int marker = 0, commas = 0, nextMarker;
			frameNames = new Vector();
			// Splits on commas, so Title,Me,f0.png,f1.png yields title Title, credits Me and frame
			// names f0.png and f1.png. A trailing comma adds no empty name, because marker then
			// equals the length.
			while (marker < desc.length())
			{
				if ((nextMarker = desc.indexOf(',', marker))== -1)
					nextMarker = desc.length();

				if (commas == 0)
					title = desc.substring(marker, nextMarker);
				else if (commas == 1)
					credits = desc.substring(marker, nextMarker);
				else
					frameNames.addElement(desc.substring(marker, nextMarker)); 

				marker = nextMarker + 1;
				commas ++;
			}
			
			// download all frame images
			frames = new Image[frameNames.size()];
			frameNames.size();
			for (int i = 0; i < frameNames.size(); i++)
			{
				byte[] frameData = HttpRequest.request(baseUrl + (String) frameNames.elementAt(i), "GET", null,null,null);
				frames[i] = Image.createImage(frameData,0,frameData.length);
			}
			
			// try to create the animation
			System.out.println("about to create animaiton");
			motion = com.studio.motionwelder.e.a(fileName, data, false, this);
			System.out.println("done");
			
			state = 2;
			
		} catch (Throwable e) {
			
			// Removes the animation, the description and, if the frame list was built, each named
			// frame from the downloader before setting state 3.
			LogMidlet.log("AnimationLoader.run() "+e);			
			
			//delete data downloaded so far
			downloader.removeDownload(fileName);
			downloader.removeDownload(descFileName);
			
			if (frames != null && frameNames != null)
				for (int i = 0; i < frames.length; i++)
				{
					downloader.removeDownload((String)frameNames.elementAt(i));
				}
			
			state = 3;
		}
		
	}

	/**
	 * Runs on the loader thread; a cancel() between downloads stops it.
	 */
	private void loadFromCache() {
		
		try {
			//animation file
			downloader.startDownload(fileName, 1);
			downloader.joinDownload();
			if (downloader.getDownloadState() != 2)
			{
				downloader.resetDownloadState();
				state = 3;
				return;
			}
			byte[] data = downloader.takeDownloadData();
			
			// Checked after each completed download so that a cancel() stops the load without
			// fetching the rest; the download state is reset first.
			if (state == 0) {
				downloader.resetDownloadState();
				return;
			}
			
			
			// 	description 
			descFileName = fileName.substring(0, fileName.indexOf('.'))+"Desc.txt";
			// The description name is the animation name up to its first dot plus Desc.txt, so
			// spin.mw gives spinDesc.txt. A name without a dot makes substring throw, which ends
			// in state 3.
			downloader.startDownload(descFileName, 1);
			downloader.joinDownload();
			if (downloader.getDownloadState() != 2)
			{
				downloader.resetDownloadState();
				state = 3;
				return;
			}
			byte[] descData = downloader.takeDownloadData();

			if (state == 0) {
				downloader.resetDownloadState();
				return;
			}
			
			String desc = new String(descData);
			
			// title, credits, then the frame file names, comma separated
			int marker = 0, commas = 0, nextMarker;
			frameNames = new Vector();
			while (marker < desc.length())
			{
				if ((nextMarker = desc.indexOf(',', marker))== -1)
					nextMarker = desc.length();

				if (commas == 0)
					title = desc.substring(marker, nextMarker);
				else if (commas == 1)
					credits = desc.substring(marker, nextMarker);
				else
					frameNames.addElement(desc.substring(marker, nextMarker)); 

				marker = nextMarker + 1;
				commas ++;
			}
			
			// fetch all frame images
			frames = new Image[frameNames.size()];
			for (int i = 0; i < frameNames.size(); i++)
			{
				// Checked before each frame, so a cancel() between downloads starts no further
				// frame downloads.
				if (state == 0) {
					downloader.resetDownloadState();
					return;
				}
				
				downloader.startDownload((String)frameNames.elementAt(i) , 1);
				downloader.joinDownload();
				if (downloader.getDownloadState() != 2)
				{
					downloader.resetDownloadState();
					state = 3;
					return;
				}
				byte[] frameData = downloader.takeDownloadData();

				frames[i] = Image.createImage(frameData,0,frameData.length);
			}

			
			// try to create the animation
			motion = com.studio.motionwelder.e.a(fileName, data, false, this);

			// Reached only after every frame is decoded and the animation object has been
			// returned.
			state = 2;
			
		} catch (Throwable e) {
			
			LogMidlet.log("AnimationLoader.run() "+e);			
			e.printStackTrace();
			state = 3;
		}
		
	}

	

}
