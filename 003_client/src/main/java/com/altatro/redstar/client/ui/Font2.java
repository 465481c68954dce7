package com.altatro.redstar.client.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The Class Font2 is a bitmap font cut from one image strip, plus a scrolling
 * text box (layoutText / drawLayout / scroll) drawn with it.
 */
public final class Font2
{
	/** Glyph height, distance between lines, height taken by a layout's title. */
	public int height, lineHeight, titleHeight;

	/** Images. */
	private Image fontImage, arrowsImage;

	/** Char i of charMap is the glyph starting at x = offsets[i]; it ends where glyph i+1 starts. */
	private String charMap;
	private short[] offsets;

	/** Width of a char missing from the map (the space). */
	private int spaceWidth;
	private int screenWidth, screenHeight;

	/** Scrolling text box. */
	private Vector titleLines, bodyLines;
	private int boxX, boxY, boxWidth, boxHeight;
	private int firstLine;

	/**
	 * Creates the font.
	 *
	 * @param font    Glyph strip, one row of glyphs
	 * @param arrows  Scroll arrows, up arrow in the top half, down arrow in the bottom half
	 * @param charMap Chars in the order of their glyphs
	 * @param offsets X of each glyph in the strip
	 * @param lineSpacing Pixels between lines
	 * @param spaceWidth  Width of chars missing from the map
	 * @param screenW Screen width
	 * @param screenH Screen height
	 */
	public Font2(Image font, Image arrows, String charMap, short[] offsets, int lineSpacing, int spaceWidth, int screenW, int screenH)
	{
		fontImage = font;
		arrowsImage = arrows;
		this.charMap = charMap;
		this.offsets = offsets;
		this.spaceWidth = spaceWidth;
		screenWidth = screenW;
		screenHeight = screenH;
		height = font.getHeight();
		lineHeight = height + lineSpacing;
	}

	public final int charWidth(char c)
	{
		int i = charMap.indexOf(c);
		if (i < 0) return spaceWidth;
		return (i + 1 < offsets.length ? offsets[i + 1] : fontImage.getWidth()) - offsets[i];
	}

	public final int stringWidth(String s)
	{
		int w = 0;
		for (int i = 0; i < s.length(); i++)
			w += charWidth(s.charAt(i));
		return w;
	}

	/**
	 * Draws one char with its top left corner at x, y.
	 *
	 * @return the char's width
	 */
	public final int drawChar(Graphics g, char c, int x, int y)
	{
		int i = charMap.indexOf(c);
		int w = charWidth(c);
		if (i >= 0 && w > 0)
			g.drawRegion(fontImage, offsets[i], 0, w, height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		return w;
	}

	/**
	 * Draws a string at the anchor point (LEFT, HCENTER or RIGHT with TOP, VCENTER,
	 * BOTTOM or BASELINE).
	 *
	 * @return the string's width
	 */
	public final int drawString(Graphics g, String s, int x, int y, int anchor)
	{
		int w = stringWidth(s);
		if ((anchor & Graphics.HCENTER) != 0) x -= (w >> 1);
		else if ((anchor & Graphics.RIGHT) != 0) x -= w;
		if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) y -= height;
		else if ((anchor & Graphics.VCENTER) != 0) y -= (height >> 1);
		for (int i = 0; i < s.length(); i++)
			x += drawChar(g, s.charAt(i), x, y);
		return w;
	}

	/** Draws the strings of lines one below the other, each at the anchor. */
	public final void drawLines(Graphics g, Vector lines, int x, int y, int anchor)
	{
		for (int i = 0; i < lines.size(); i++)
		{
			drawString(g, (String) lines.elementAt(i), x, y, anchor);
			y += lineHeight;
		}
	}

	/**
	 * Breaks text into lines no wider than width: at each '\n', else at the last
	 * space of the line (the space is dropped), else before the char that does not fit.
	 */
	public final Vector wrapText(String text, int width)
	{
		Vector lines = new Vector();
		int start = 0;
		int lastSpace = -1;
		int w = 0;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '\n')
			{
				lines.addElement(text.substring(start, i));
				start = i + 1;
				lastSpace = -1;
				w = 0;
				continue;
			}
			if (c == ' ') lastSpace = i;
			w += charWidth(c);
			if (w > width && i > start)
			{
				if (lastSpace > start)
				{
					lines.addElement(text.substring(start, lastSpace));
					start = lastSpace + 1;
				}
				else
				{
					lines.addElement(text.substring(start, i));
					start = i;
				}
				lastSpace = -1;
				w = stringWidth(text.substring(start, i + 1));
			}
		}
		lines.addElement(text.substring(start));
		return lines;
	}

	/**
	 * Lays text out in the box x, y, width, height for drawLayout. The right edge keeps
	 * room for the scroll arrows. With title set, the first line of text (up to '\n') is a
	 * title, centred at the top of the box and kept there while the rest scrolls.
	 */
	public final void layoutText(String text, int x, int y, int width, int height, boolean title)
	{
		boxX = x;
		boxY = y;
		boxWidth = width;
		boxHeight = height;
		firstLine = 0;
		int textWidth = width - arrowsImage.getWidth();
		titleLines = null;
		titleHeight = 0;
		if (title)
		{
			int end = text.indexOf('\n');
			titleLines = wrapText(end < 0 ? text : text.substring(0, end), textWidth);
			// the title and one blank line
			titleHeight = (titleLines.size() + 1) * lineHeight;
			text = end < 0 ? "" : text.substring(end + 1);
		}
		bodyLines = wrapText(text, textWidth);
	}

	public final boolean hasTitle()
	{
		return titleLines != null;
	}

	/** Lines of the body that fit in the box below the title. */
	private int visibleLines()
	{
		return (boxHeight - titleHeight) / lineHeight;
	}

	/**
	 * Moves the laid out text one line.
	 *
	 * @param up True shows the line above, false the line below
	 */
	public final void scroll(boolean up)
	{
		if (bodyLines == null) return;
		if (up)
		{
			if (firstLine > 0) firstLine--;
		}
		else if (firstLine + visibleLines() < bodyLines.size())
			firstLine++;
	}

	/** Draws the text laid out by layoutText, with an arrow where more lines lie above or below. */
	public final void drawLayout(Graphics g)
	{
		if (bodyLines == null) return;
		g.setClip(boxX, boxY, boxWidth, boxHeight);
		int textWidth = boxWidth - arrowsImage.getWidth();
		if (titleLines != null)
			drawLines(g, titleLines, boxX + (textWidth >> 1), boxY, Graphics.HCENTER | Graphics.TOP);
		int y = boxY + titleHeight;
		int last = Math.min(bodyLines.size(), firstLine + visibleLines());
		for (int i = firstLine; i < last; i++)
		{
			drawString(g, (String) bodyLines.elementAt(i), boxX, y, Graphics.LEFT | Graphics.TOP);
			y += lineHeight;
		}
		int arrowX = boxX + boxWidth - arrowsImage.getWidth();
		int arrowH = arrowsImage.getHeight() >> 1;
		if (firstLine > 0)
			g.drawRegion(arrowsImage, 0, 0, arrowsImage.getWidth(), arrowH, Sprite.TRANS_NONE, arrowX, boxY + titleHeight, Graphics.TOP | Graphics.LEFT);
		if (last < bodyLines.size())
			g.drawRegion(arrowsImage, 0, arrowH, arrowsImage.getWidth(), arrowH, Sprite.TRANS_NONE, arrowX, boxY + boxHeight - arrowH, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
	}
}
