package com.altatro.redstar.client.Lounge;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.altatro.redstar.client.extra.LogMidlet;

/**
 * Chat list entry. Wrapped lines are cached and rewrapped only when the width differs from
 * cachedWidth.
 */
public final class ChatMessage
implements ListItem
{
	public String body;
	public String label;
	public String text;
	public Vector lines;
	/**
	 * The cache is shared by draw and getHeight. Whichever runs with a different width rewraps
	 * lines for the other.
	 */
	int cachedWidth = 0;
	public int id;
	Player2 owner;
	int type = 0;
	boolean flag = false;
	int padding = 10;
	int spacing = 1;
	int gap = 2;

	/**
	  * Creates and initializes a new <code>ChatMessage</code> object.
	  *
	  * @param header The header text.
	  * @param body The body text.
	  * @param type The message type.
	  * @param id The message ID.
	  * @param sender The message sender.
	  */
	public ChatMessage(String header, String body, int type,
	                   int id, Player2 sender, String tag)
	{
		this.type = type;
		// The header argument is stored in body and the body argument in text. Types 0 and 1 wrap
		// text, and all other types wrap label plus body.
		this.body = header;
		text = body;
		this.id = id;
		owner = sender;
		label = tag;
	}

	/**
	  * Draws this message and its associated message contents.
	  *
	  * @param g The graphics context in which to draw the details.
	  * @param x The screen x coordinate of the draw location.
	  * @param y The screen y coordinate of the draw location.
	  * @param width The width, in pixels, of the message.
	  * @param unused1 An unused parameter.
	  * @param unused2 An unused parameter.
	  */
	public final void paint(Graphics g, int x, int y, int width,
	                       int unused1, int unused2)
	{
		y += gap / 2 + LoungeScreen.bodyFont.height / 2 - 2;
		int xOffset = 0;
		x += padding / 2;
		width -= padding;
		switch (type)
		{
		case 0:
			y -= LoungeScreen.headerFont.height / 2 - 1;
			xOffset = x + width / 2;
			int finalY = y + spacing;
			if (lines == null || cachedWidth != width)
			{
				lines = LoungeScreen.headerFont.wrapText(text, width);
				cachedWidth = width;
			}
			LoungeScreen.headerFont.drawLines(g, lines, xOffset, finalY,
			                                 Graphics.HCENTER | Graphics.TOP);
			break;
		case 1:
			y -= LoungeScreen.headerFont.height / 2 - 1;
			finalY = y + spacing;
			xOffset = 0;
			// Type 1 reads owner.alias, so owner must be non-null for this type.
			String string = owner.alias + ": ";
			xOffset = LoungeScreen.bodyFont.drawString(g, string, x, finalY,
			                                         Graphics.LEFT | Graphics.TOP);
			x += xOffset;
			// The full width is cached, while the wrap uses the width left after the alias prefix.
			if (lines == null || cachedWidth != width)
			{
				lines = LoungeScreen.headerFont.wrapText(text, width - xOffset);
				cachedWidth = width;
			}
			LoungeScreen.headerFont.drawLines(g, lines, x, finalY,
			                                 Graphics.LEFT | Graphics.TOP);
			break;

		default:
			if (type != 1)
			{
				if (flag)
				{
					// The icon's drawn width plus one pixel is removed from the wrap width, so
					// text starts right of the icon.
					width -= LoungeScreen.iconFont.drawChar(g,
					                                 '\u0011', x + 1, y -  LoungeScreen.iconFont.height / 2) + 1;
					x += LoungeScreen.iconFont.charWidth('\u0011') + 1;
				}
				else
				{
					width -= LoungeScreen.iconFont.drawChar(g,
					                                 '\u001d', x + 1, y -  LoungeScreen.iconFont.height / 2) + 1;
					x += LoungeScreen.iconFont.charWidth('\u001d') + 1;
				}
			}
			y -= LoungeScreen.headerFont.height / 2 - 1;
			finalY = y + spacing;
			if (lines == null || cachedWidth != width)
			{
				lines = LoungeScreen.headerFont.wrapText(label + " " + body, width);
				cachedWidth = width;
			}
			LoungeScreen.headerFont.drawLines(g, lines, x, finalY,
			                                 Graphics.LEFT | Graphics.TOP);
			break;
		}
	}

	/**
	  * Returns <code>true</code> if the specified object is equal to this
	  * <code>ChatMessage</code>; <code>false</code> otherwise.
	  *
	  * @param object The object with which to compare.
	  */
	public final boolean equals(Object object)
	{
		// Messages are equal exactly when their ids match, and non-ChatMessage objects are never
		// equal.
		try
		{
			if (!(object instanceof ChatMessage))
				return false;
			else if (((ChatMessage)object).id == id)
				return true;
			else
				return false;
		}
		catch (Throwable throwable)
		{
			LogMidlet.log("Message.equals() " + throwable);
			return false;
		}
	}

	/**
	  * Returns the message height.
	  *
	  * @param width The width of the containing component.
	  */
	public final int getHeight(int width)
	{
		int w = width - padding;
		int reserved = 0;
		if (type == 1)
		{
			if (lines == null || cachedWidth != w)
			{
				reserved = LoungeScreen.bodyFont.stringWidth(owner.alias + ": ");
				lines = LoungeScreen.headerFont.wrapText(text, w - reserved);
				cachedWidth = w;
			}
		}
		else if (type == 0)
		{
			if (lines == null || cachedWidth != w)
			{
				lines = LoungeScreen.headerFont.wrapText(text, w - reserved);
				cachedWidth = w;
			}
		}
		else if (type != 1)
		{
			if (flag)
				w -= LoungeScreen.iconFont.charWidth('\u0011') + 1;
			else
				w -= LoungeScreen.iconFont.charWidth('\u001d') + 1;
			if (lines == null || cachedWidth != w)
			{
				lines = LoungeScreen.headerFont.wrapText(label + " " + body, w);
				cachedWidth = w;
			}
		}
		// For example, 3 wrapped lines at a header height of 12 with gap 2 give 38.
		return lines.size() * LoungeScreen.headerFont.height + gap;
	}
}
