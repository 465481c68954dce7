/*
 * Builds an animated advert: frame file names are read from a locally stored record, then the
 * animation data and each frame image are fetched one at a time through the inherited connection.
 * The animation object is created last, with this instance passed in. Any failed download or
 * thrown error resets the connection's download state and leaves motion unset.
 */
package com.altatro.redstar.client.Lounge;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import com.altatro.redstar.client.extra.LogMidlet;
import com.altatro.redstar.client.extra.RmsStore;

public final class AdMotion extends Advert implements com.studio.motionwelder.a {

	
		com.studio.motionwelder.d motion;
		Image[] frames;

		public AdMotion(String name, byte location, Advertising parent) {
			super(name,location,parent);
		}
	
		
		final void loadAdMotion() {
			
			try {
				DataInputStream in;
				in = RmsStore.openStream(name+"Data");
				
				// Skips the leading header fields; only the frame count and the names that follow
				// are used.
				in.readByte();
				in.readUTF();
				in.readUTF();
				in.readInt();
				in.readInt();

				int entriesInFrames = in.readInt();
				
				String[] frameNames = new String[entriesInFrames];
				
				for (int i = 0; i < entriesInFrames; i++)
					frameNames[i] = in.readUTF();

				connection.startDownload(name,1);
				connection.joinDownload();
				// Any state other than 2 after joining counts as failure, and the frame loop
				// applies the same check to each file.
				if (connection.getDownloadState() != 2)
				{
					abort();
					return;
				}
				byte[] motionData = connection.takeDownloadData();

				frames = new Image[entriesInFrames];
				for (int i = 0; i < frames.length; i++)
				{
					connection.startDownload(frameNames[i],1);
					connection.joinDownload();
					if (connection.getDownloadState() != 2)
					{
						abort();
						return;
					}
					byte[] imgData = connection.takeDownloadData();
					frames[i] = Image.createImage(imgData,0,imgData.length);
				}

				// Every frame image is already decoded here, before this object, whose a(int) and
				// b() read frames, is passed in.
				com.studio.motionwelder.b ms = com.studio.motionwelder.e.a(name,motionData,false, this);
				motion = new com.studio.motionwelder.d(ms, 0,0);
				motion.a(0);
				motion.a((byte)0);
				motion.c(-1);
				motion.b(0);
				motion.b();
				
				System.currentTimeMillis();

			}
			catch (Throwable t) {
				LogMidlet.log("Advert.loadAdMotion() "+t);
				t.printStackTrace();
				
				abort();
				return;			
			}
		}
		
		private void abort()
		{
			connection.resetDownloadState();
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
	}
