/*
 * Lays out a vertical list of ListItem rows inside a fixed rectangle, with a cached translucent
 * background, a white selection frame and a scrollbar when not every item fits.
 * computeVisibleCount works out how many rows fit from topIndex using each item's height at
 * itemWidth, and paintList draws that many. moveSelection shifts selectedIndex and topIndex for
 * one-row, page and jump actions. As a PixelFilter, the class supplies the alpha that ImageFilter
 * applies to the background.
 */
package com.altatro.redstar.client.Lounge;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.altatro.redstar.client.extra.PixelFilter;
import com.altatro.redstar.client.extra.ImageFilter;
import com.altatro.redstar.client.extra.LogMidlet;
import com.altatro.redstar.client.ui.Font2;

public final class ListView implements PixelFilter {

	public ListView(int x, int y, int width, int height, Font2 font, int style) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.style = style;
	}

	public void setItems(Vector items) {
		this.items = items;;
	}

	/**
	 * Style 0 draws the background image, rebuilt only when it is missing or its color or focus
	 * has changed. Rows get 1 when selected, 0 otherwise, and 2 for all rows when the list lacks
	 * focus; showSelection false turns 1 into 0 and hides the frame. visibleCount is recomputed
	 * only when topIndex or the item count has changed since the last count.
	 */
	void paintList(Graphics g, int focusColor, int noFocusColor, int borderColor,
			boolean showSelection) {

		if (style == 0) {
			int bgColor = focused ? focusColor : noFocusColor;
			g.setColor(bgColor);
			boolean updateBackground = false;
			if (backgroundImage == null || bgColor != backgroundColor
					|| backgroundFocused != focused)
				updateBackground = true;
			else {
				updateBackground = false;
			}
			if (updateBackground) {
				backgroundImage = null;
				System.gc();
				backgroundImage = createBackground(bgColor, borderColor);
			}

			if (backgroundImage != null)
				g.drawImage(backgroundImage, x, y, 20);
		}
		if (items == null || items.size() <= 0)
			return;

		// The clip is saved before the items paint and restored before the scrollbar, so a clip
		// left by an item can't cut the scrollbar off.
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();

		int ioffset = y + paddingY / 2;
		int iwidth = x + 4;

		if (topIndex != lastTopIndex || lastSize != items.size())
			visibleCount = computeVisibleCount();
		int selY = 0, selHeight = 0;

		for (int j = topIndex; j < topIndex + visibleCount; j++) {
			ListItem item = (ListItem) items.elementAt(j);
			int selected = (focused) ? (j == selectedIndex ? 1 : 0) : 2;
			int iheight = item.getHeight(itemWidth);

			if (!showSelection && selected == 1) {
				selected = 0;
			}
			if (j == selectedIndex) {
				selY = ioffset;
				selHeight = iheight;
			}

			item.paint(g, iwidth, ioffset, itemWidth, j, selected);
			ioffset += iheight + itemGap;
		}
		((ListItem) items.elementAt(selectedIndex)).getHeight(itemWidth);
		if (showSelection) {
			g.setColor(16777215);
			g.drawRect(x + paddingX / 2, selY, itemWidth - 1, selHeight);
		}

		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
		if (hasScrollbar) {
			g.setColor(5061440);
			g.fillRect(x + width - scrollbarWidth - paddingX / 2, y + paddingY / 2, scrollbarWidth,
					height - paddingY - 1);
			g.setColor(5658198);
			// The thumb position is proportional to the selection: height 100 with 10 items and
			// index 5 gives y + 3 + 94*5/10 = y + 50. Past the bottom it is pinned at y + height -
			// 16.
			int by = y + paddingY / 2 + ((height - paddingY) * selectedIndex) / items.size();
			if (by > y + height - scrollbarWidth)
				by = y + height - paddingY - scrollbarWidth;
			g.fillRect(x + width - scrollbarWidth + 1 - paddingX / 2, by, scrollbarWidth - 2,
					scrollbarWidth);
			g.setColor(7829367);

			g.fillRect(x + width - scrollbarWidth + 1 - paddingX / 2 + 1, by + 1,
					scrollbarWidth - 2 - 2, scrollbarWidth - 2);
		}

	}

	/**
	 * Fills the list area with color and frames it in borderColor only when focused. It records
	 * the color and focus so paintList can reuse the image, then runs filterPixel over it to set
	 * the alpha. On error it logs and returns whatever image it has, possibly null.
	 */
	Image createBackground(int color, int borderColor) {
		Image im = null;
		try {
			im = Image.createImage(width, height);
			Graphics g = im.getGraphics();
			g.setColor(color);
			g.fillRect(0, 0, width, height);
			if (focused) {
				g.setColor(borderColor);
				g.drawRect(0, 0, width - 1, height - 1);
			}
			backgroundColor = color;
			backgroundFocused = focused;
			im = ImageFilter.applyFilter(im, this);

			System.gc();
		} catch (Throwable t) {
			LogMidlet.log(new StringBuffer().append("ListView.createBgImage() ").append(t).toString());

		}
		return im;
	}

	boolean hasMoreItems() {
		if (topIndex + visibleCount < items.size())
			return true;
		else
			return false;
	}

	/**
	 * Packs rows from topIndex while their heights fit in height minus paddingY, adding itemGap
	 * after each; e.g. 54 px free with 15 px rows tests 15, 33, 51 and then 69 > 54, giving 3
	 * rows. If fewer than all items fit, itemWidth shrinks by scrollbarWidth and the count is
	 * redone, because narrower rows may be taller.
	 */
	private int computeVisibleCount() {
		int cnt = 0;
		int used = 0;
		boolean done = false;
		itemWidth = width - paddingX;

		while (!done && cnt + topIndex < items.size()) {

			ListItem r = (ListItem) items.elementAt(cnt + topIndex);

			int h = r.getHeight(itemWidth);
			if (used + h <= height - paddingY) {
				used += h + itemGap;
				cnt++;
			} else {
				done = true;
			}
		}
		lastTopIndex = topIndex;
		lastSize = items.size();
		hasScrollbar = cnt < items.size();
		if (hasScrollbar) {
			itemWidth -= scrollbarWidth;
			cnt = 0;
			used = 0;
			done = false;
			while (!done && cnt + topIndex < items.size()) {
				ListItem r = (ListItem) items.elementAt(cnt + topIndex);
				int h = r.getHeight(itemWidth);
				if (used + h <= height - paddingY) {
					used += h + itemGap;
					cnt++;
				} else {
					done = true;
				}
			}

			lastTopIndex = topIndex;
			lastSize = items.size();

		}

		return cnt;
	}

	/**
	 * Returns the top index that puts idx on the last visible row. It walks back from idx summing
	 * heights, stops at 0 or at the first row that doesn't strictly fit, and steps forward one in
	 * that case. idx 0 gives 0, and an idx past the end is clamped to the last item.
	 */
	private int findTopIndexFor(int idx) {
		int used = 0;
		boolean done = false;
		if (idx == 0)
			return 0;
		if (idx >= items.size())
			idx = items.size() - 1;
		int cnt = idx;
		while (!done) {
			ListItem r = (ListItem) items.elementAt(cnt);
			int h = r.getHeight(itemWidth);
			if (used + h < height - paddingY && cnt > 0) {
				used += h + itemGap;
				cnt--;
			} else {

				if (used + h >= height - paddingY)
					cnt++;
				done = true;
			}
		}
		return cnt;
	}

	/**
	 * Actions 6 (DOWN) and 1 (UP) move one row and scroll only when the selection leaves the view.
	 * -1 jumps to the first item and -2 to the last. -3 and -4 move a page back or forward and
	 * make the new selection the top row.
	 */
	void moveSelection(int action) {
		visibleCount = computeVisibleCount();
		if (action == 6) {
			if (selectedIndex < items.size() - 1) {
				selectedIndex++;
				if (selectedIndex == items.size() - 1)
					atEnd = true;
			}

			// Scrolls only when the new selection is past the last visible row, then makes that
			// row the bottom one.
			if (topIndex + visibleCount > selectedIndex)
				return;
			topIndex = findTopIndexFor(selectedIndex);

		} else if (action == 1) {
			if (selectedIndex > 0)
				selectedIndex--;
			if (items.size() > 0 && selectedIndex != items.size() - 1)
				atEnd = false;
			// Scrolling by one row is enough here because the selection moves one row at a time.
			if (topIndex <= selectedIndex)
				return;
			topIndex -= 1;

		} else if (action == -2) {
			if (items.size() > 0) {
				selectedIndex = items.size() - 1;
				topIndex = findTopIndexFor(selectedIndex);
				atEnd = true;
			} else {
				selectedIndex = 0;
				topIndex = 0;
			}
		} else if (action == -1) {
			topIndex = 0;
			selectedIndex = 0;
			if (items.size() > 0)
				atEnd = false;
		} else if (action == -3) {
			// Within the first page this goes to the top; otherwise the page ending just above the
			// current top becomes the view, with its first row selected.
			if (selectedIndex < visibleCount) {
				selectedIndex = 0;
				topIndex = 0;
			} else {
				selectedIndex = findTopIndexFor(topIndex - 1);
				topIndex = selectedIndex;
			}
			if (items.size() > 0)
				atEnd = false;
		} else if (action == -4) {

			// When a full page would run past the end, it selects the last item and fits the final
			// page; findTopIndexFor clamps items.size() to the last index.
			if (selectedIndex + visibleCount >= items.size()) {
				selectedIndex = items.size() - 1;
				topIndex = findTopIndexFor(items.size());
				atEnd = true;
			} else {
				selectedIndex = topIndex + visibleCount;
				topIndex = selectedIndex;
			}
		}
	}

	/**
	 * The pixel keeps its RGB, with alpha 0x68 inside and 0xDE on a border of paddingX/2 by
	 * paddingY/2 (3 px by default); e.g. white becomes 0x68FFFFFF inside.
	 */
	public int filterPixel(int color, int x, int y) {
		// lighter alpha inside, stronger alpha on the padding border
		int mask = 1744830464;
		if (x < paddingX / 2 || y < paddingY / 2 || y >= height - (paddingY / 2 + 1)
				|| x >= width - (paddingX / 2 + 1))
			mask = -570425344;
		return mask | color & 0xffffff;
	}

	public int width;
	public int height;
	public int itemWidth;
	Vector items;
	int x, y;
	boolean hasScrollbar = false;
	int scrollbarWidth = 10;
	int selectedIndex = 0;
	int topIndex = 0;
	int visibleCount = 0;
	boolean focused = true;
	int paddingY = 6;
	int paddingX = 6;
	int itemGap = 3;
	/**
	 * Starting at -1 makes the first paintList count the visible rows.
	 */
	int lastTopIndex = -1;
	int lastSize = 0;
	int style = 0;
	Image backgroundImage = null;
	int backgroundColor = 0;
	boolean backgroundFocused = false;
	/**
	 * Set when the selection reaches the last item and cleared when it moves off it.
	 */
	boolean atEnd = true;
	// reset with topIndex and selectedIndex when a list is emptied; rows scroll whole, through topIndex
	int scrollY = 0;

}
