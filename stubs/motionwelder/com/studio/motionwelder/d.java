/*
 * Plain stand-in for the third-party MotionWelder animation library (package com.studio.motionwelder, shipped
 * obfuscated: interface a, classes b, d, e). No registry serves the library, so this replacement holds only the
 * members the lounge calls. Data format read by e.a: see e.java.
 *
 * d: plays one animation of a b at a position, one frame per update g(); c() is true while it plays and turns
 * false after the last frame.
 */
package com.studio.motionwelder;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class d {

	/** The animation being played. */
	public int a;
	/** The frame shown. */
	public int b;

	b data;
	int x, y;
	byte flip;
	/** The frame after which the animation stops; -1 means its own last frame. */
	int lastFrame = -1;
	boolean playing;

	public d(b data, int x, int y) {
		this.data = data;
		this.x = x;
		this.y = y;
	}

	/** Selects animation anim and plays it from its first frame. */
	public void a(int anim) {
		a = anim;
		b = 0;
		playing = true;
	}

	/** 0 draws the frames as they are, any other value mirrors them left to right about x. */
	public void a(byte flip) {
		this.flip = flip;
	}

	/** Sets the frame after which the animation stops (-1: its last frame). */
	public void c(int frame) {
		lastFrame = frame;
	}

	/** Jumps to frame. */
	public void b(int frame) {
		b = frame;
	}

	/** Plays from the current frame. */
	public void b() {
		playing = true;
	}

	/** True while the animation plays. */
	public boolean c() {
		return playing;
	}

	/** Draws the current frame. */
	public void a(Graphics g) {
		Image im = data.images[a][b];
		if (flip == 0)
			g.drawImage(im, x + data.dx[a][b], y + data.dy[a][b], Graphics.TOP | Graphics.LEFT);
		else
			g.drawRegion(im, 0, 0, im.getWidth(), im.getHeight(), Sprite.TRANS_MIRROR,
					x - data.dx[a][b] - im.getWidth(), y + data.dy[a][b], Graphics.TOP | Graphics.LEFT);
	}

	/** Moves to the next frame; after the last frame the animation stops. */
	public void g() {
		if (!playing)
			return;
		int last = lastFrame < 0 ? data.images[a].length - 1 : lastFrame;
		if (b >= last)
			playing = false;
		else
			b++;
	}
}
