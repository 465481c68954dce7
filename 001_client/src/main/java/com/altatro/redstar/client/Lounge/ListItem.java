package com.altatro.redstar.client.Lounge;

import javax.microedition.lcdui.Graphics;

/**
 * A row of a ListView. The list asks each row its height for the list's item width and paints it with its
 * index and state: 1 focused and selected, 0 focused but not selected, 2 list unfocused.
 */
public interface ListItem {

	int getHeight(int width);

	void paint(Graphics g, int x, int y, int w, int index, int state);
}
