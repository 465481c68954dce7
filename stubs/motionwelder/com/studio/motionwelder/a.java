/*
 * Plain stand-in for the third-party MotionWelder animation library (package com.studio.motionwelder, shipped
 * obfuscated: interface a, classes b, d, e). No registry serves the library, so this replacement holds only the
 * members the lounge calls. Data format read by e.a: see e.java.
 *
 * a: the image loader the animation asks for its frame images.
 */
package com.studio.motionwelder;

import javax.microedition.lcdui.Image;

public interface a {

	/** The image(s) of one image id. */
	public Image[] a(int imageId);

	/** All images, indexed by image id. */
	public Image[] b();
}
