/*
 * Plain stand-in for the third-party MotionWelder animation library (package com.studio.motionwelder, shipped
 * obfuscated: interface a, classes b, d, e). No registry serves the library, so this replacement holds only the
 * members the lounge calls.
 *
 * e: reads animation data. The format (DataInputStream, big-endian):
 *   unsigned byte animationCount
 *   per animation: unsigned byte frameCount,
 *                  per frame: unsigned byte imageId, short dx, short dy
 * imageId indexes the loader's images; (dx, dy) is where the image's top-left corner goes relative to the
 * player's position. Bytes after the last animation are ignored.
 */
package com.studio.motionwelder;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class e {

	/**
	 * Parses data into a b. The frame images are taken from the loader: with split, one loader.a(imageId) call per
	 * frame; otherwise from the array loader.b() gives. A bad image id or short data throws.
	 */
	public static b a(String name, byte[] data, boolean split, a loader) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		Image[] all = split ? null : loader.b();
		int count = in.readUnsignedByte();
		b motion = new b();
		motion.name = name;
		motion.images = new Image[count][];
		motion.dx = new short[count][];
		motion.dy = new short[count][];
		for (int i = 0; i < count; i++) {
			int frames = in.readUnsignedByte();
			motion.images[i] = new Image[frames];
			motion.dx[i] = new short[frames];
			motion.dy[i] = new short[frames];
			for (int f = 0; f < frames; f++) {
				int id = in.readUnsignedByte();
				motion.images[i][f] = split ? loader.a(id)[0] : all[id];
				motion.dx[i][f] = in.readShort();
				motion.dy[i][f] = in.readShort();
			}
		}
		return motion;
	}
}
