package com.altatro.redstar.client.Lounge;

import javax.microedition.lcdui.Graphics;

import com.altatro.redstar.client.ui.Font2;

/**
 * A text row of a list, the "GET MORE ..." entry. kind 0 stands before the rows (previous page), kind 1 after
 * them (next page). The lounge sets the row font once it has loaded its fonts.
 */
public final class LabelItem implements ListItem {

	static Font2 font;

	public int kind;
	String text;
	int padding = 2;

	public LabelItem(int kind, String text) {
		this.kind = kind;
		this.text = text;
	}

	public final int getHeight(int width) {
		return LabelItem.font.height + padding;
	}

	public final void paint(Graphics g, int x, int y, int w, int index, int state) {
		LabelItem.font.drawString(g, text, x + w / 2, y + padding / 2, Graphics.HCENTER | Graphics.TOP);
	}
}
