/*
 * Plain stand-in for the third-party MotionWelder animation library (package com.studio.motionwelder, shipped
 * obfuscated: interface a, classes b, d, e). No registry serves the library, so this replacement holds only the
 * members the lounge calls. Data format read by e.a: see e.java.
 *
 * b: loaded animation data, made by e.a and played by d.
 */
package com.studio.motionwelder;

import javax.microedition.lcdui.Image;

public class b {

	String name;
	/** [animation][frame]: the frame image, as the loader gave it. */
	Image[][] images;
	/** [animation][frame]: offset of the image's top-left corner from the player's position. */
	short[][] dx;
	short[][] dy;
}
