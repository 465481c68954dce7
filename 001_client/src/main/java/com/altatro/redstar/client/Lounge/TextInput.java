/*
 * Implements a multi-tap text field for numeric keypads. handleKey turns key codes into digit
 * presses, deletion, a cursor move or a case toggle, and pressDigit cycles through the characters
 * allowed on each digit key. A cycled character stays pending at the cursor until another key, a
 * pause of 1.5 seconds or loss of focus commits it. Every edit recomputes hidden, which picks the
 * run of characters that fits the box, either left-aligned from modeStart (mode 4) or
 * right-aligned ending at modeStart (mode 8). paint draws a cached translucent box, then the
 * visible characters and a blinking cursor; setBounds must run before keys or painting because it
 * creates buffer and hidden.
 */
package com.altatro.redstar.client.Lounge;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.altatro.redstar.client.extra.PixelFilter;
import com.altatro.redstar.client.extra.ImageFilter;
import com.altatro.redstar.client.ui.Font2;

public final class TextInput
implements PixelFilter
{
	/**
	 * Characters offered on key 1; setCharTable replaces them.
	 */
	private String charTable = ".,\'?!@:/1+-=%()";
	/**
	 * The index equals the digit, and each label lists the characters that key cycles through, in
	 * order.
	 */
	private String[] keyLabels = {
		" 0", charTable, "abc2", "def3", "ghi4",
		"jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
	};
	/**
	 * keyLabels with disallowed characters removed; an empty entry makes its key do nothing and a
	 * one-character entry is inserted without cycling.
	 */
	private Vector candidates = new Vector(10);
	/**
	 * Position within the current key's candidates; -1 makes the next press start at the first
	 * character.
	 */
	private int cycleIndex = -1;
	/**
	 * Digit of the current cycle; MAX_VALUE means none, so the next digit press always starts a
	 * new cycle.
	 */
	private int lastKey = Integer.MAX_VALUE;
	/**
	 * True while the character at cursor is tentative and the cursor has not yet moved past it.
	 */
	private boolean pending = false;
	/**
	 * Flips on every focused paint; the pending character is drawn only on alternate paints.
	 */
	private boolean blinkPhase = false;
	private long lastKeyTime = 0L;
	private int originX = 0;
	private int originY = 0;
	private int width = 0;
	int height = 0;
	int yOffset = 0;
	private Font2 font;
	private StringBuffer buffer;
	private int length;
	private int maxLength;
	private int maxWidth;
	/**
	 * Screen x of the cursor line, set through setCursorX while painting.
	 */
	private int cursorX = -1;
	private int cursor = 0;
	private long blinkTime = 0L;
	private boolean cursorVisible = true;
	/**
	 * Static, so shared by every instance: 0 upper-cases cycled characters and 1 leaves them as
	 * listed.
	 */
	static int caseMode;
	/**
	 * 4 lays the window out left to right from modeStart; 8 lays it out right to left ending at
	 * modeStart.
	 */
	private int mode = 4;
	private int modeStart = 0;
	/**
	 * True marks positions outside the window that fits within maxWidth in the current paint
	 * direction. False marks positions inside it, which are drawn.
	 */
	private boolean[] hidden;
	/**
	 * Draws '*' in place of each character, except a pending last character.
	 */
	boolean masked = false;
	Image image;
	/**
	 * The focus state that the cached image was drawn for.
	 */
	boolean imageValid = false;
	boolean allowSymbols;
	boolean allowSpaces;
	boolean allowDigits;

	public TextInput(Font2 font, boolean allowSymbols,
	                 boolean allowSpaces, boolean allowDigits)
	{
		length = 0;
		this.font = font;
		height = this.font.height + 2;
		// Resets the shared case mode to lowercase for every instance.
		caseMode = 1;
		rebuildKeys(allowSymbols, allowSpaces, allowDigits);
	}

	final void setBounds(int x1, int y1, int width,
	                     int maxLength, boolean singleChar)
	{
		image = null;
		// Floored at 1 so buffer and hidden always have room.
		this.maxLength = Math.max(1, maxLength);
		buffer = new StringBuffer(this.maxLength);
		cursor = 0;
		hidden = new boolean[this.maxLength];
		// Example: charWidth('W') = 8, maxLength 10 and width 60 give max(83, 60) = 83, originX =
		// x1 - 41 and maxWidth = 78.
		this.width = Math.max((singleChar ? font.charWidth('W')
		                      : font.charWidth('W') * this.maxLength) + 3, width);
		originX = x1 - this.width / 2;
		originY = y1;
		// Text area leaves a 3-pixel inset on the left and 2 more pixels on the right.
		maxWidth = this.width - 3 - 2;
	}

	public final void setCharTable(String string)
	{
		charTable = string;
		keyLabels = (new String[] {
			" 0", charTable, "abc2", "def3", "ghi4",
			"jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
		});
		rebuildKeys(allowSymbols, allowSpaces, allowDigits);
		// The key set changed, so the current text is cleared.
		setText("");
	}

	private void rebuildKeys(boolean allowSymbols,
	                         boolean allowSpaces, boolean allowDigits)
	{
		this.allowSymbols = allowSymbols;
		this.allowSpaces = allowSpaces;
		this.allowDigits = allowDigits;
		StringBuffer stringbuffer = new StringBuffer();
		// This list also contains the digits, so disallowing symbols removes digits as well.
		if (!allowSymbols)
			stringbuffer.append("!\"#$%&'()*+,-./\\0123456789:;<=>?@[]^_`{|}~");
		if (!allowSpaces)
			stringbuffer.append(" ");
		if (!allowDigits)
			stringbuffer.append("0123456789");
		// Null means nothing is filtered and the labels are copied as they are.
		String ignoredChars = stringbuffer.length() > 0 ? stringbuffer.toString() : null;
		candidates.removeAllElements();
		int charCount = keyLabels.length;
		for (int i = 0; i < charCount; i++)
		{
			stringbuffer.setLength(0);
			String keyLabel = keyLabels[i];
			int labelLen = keyLabel.length();
			if (null != ignoredChars)
			{
				for (int j = 0; j < labelLen; j++)
				{
					char ch = keyLabel.charAt(j);
					// Example: with digits disallowed, "abc2" becomes "abc" and " 0" becomes " ",
					// which is then inserted directly.
					if (ignoredChars.indexOf(ch) < 0)
					{
						stringbuffer.append(ch);
					}
				}
			}
			else
				stringbuffer.append(keyLabel);
			candidates.addElement(stringbuffer.toString());
		}
	}

	final boolean handleKey(int i)
	{
		boolean handled = false;
		// 48 to 57 are the ASCII codes of '0' to '9', and 42 ('*') also acts as key 1. Only digits
		// and deletion report the key as handled.
		switch (i)
		{
		case 42:
			handled = true;
			pressDigit(1);
			break;

		case 48:
			handled = true;
			pressDigit(0);
			break;

		case 49:
			handled = true;
			pressDigit(1);
			break;

		case 50:
			handled = true;
			pressDigit(2);
			break;

		case 51:
			handled = true;
			pressDigit(3);
			break;

		case 52:
			handled = true;
			pressDigit(4);
			break;

		case 53:
			handled = true;
			pressDigit(5);
			break;

		case 54:
			handled = true;
			pressDigit(6);
			break;

		case 55:
			handled = true;
			pressDigit(7);
			break;

		case 56:
			handled = true;
			pressDigit(8);
			break;

		case 57:
			handled = true;
			pressDigit(9);
			break;

		case -16:
		case -3:
			// commitPending first moves the cursor past a pending character, so the decrement and
			// delete remove that character, or otherwise the one before the cursor.
			if (cursor > 0 || pending)
			{
				commitPending();
				cursor--;
				deleteChar(cursor);
			}
			handled = true;
			break;

		case -7:
		case 35:
			toggleCase();
			break;

		case -4:
			int bufferLen = buffer.length();
			// With a pending character this only commits it; otherwise the cursor moves right and
			// the window is re-anchored if it lands on a hidden character.
			if (!pending)
			{
				if (cursor < bufferLen)
				{
					cursor++;
					extendSelection();
				}
			}
			else
				commitPending();
			break;
		}
		// Runs after every key, handled or not.
		updateSelection();
		return handled;
	}

	final void commitPending()
	{
		if (pending)
		{
			cycleIndex = -1;
			lastKey = Integer.MAX_VALUE;
			pending = false;
			// Commits the tentative character by moving the cursor past it.
			cursor++;
		}
	}

	private void insertChar(int i, char c)
	{
		// Input at maxLength is dropped.
		if (length < maxLength)
		{
			buffer.insert(i, c);
			length++;
			updateSelection();
			// If the insert position now falls outside the window, the window is re-anchored to
			// end at the cursor, switching to mode 8, so the text scrolls to keep it visible.
			if (mode == 4)
			{
				if (!hidden[cursor])
					return;
				mode = 8;
			}
			else if (mode != 8 || !hidden[cursor])
				return;
			modeStart = cursor;
		}
	}

	private void deleteChar(int i)
	{
		buffer.deleteCharAt(i);
		length--;
		updateSelection();
		// In mode 8, a visible first character means the whole text fits again, so the layout
		// returns to left-aligned from the start.
		if (mode == 8)
		{
			if (!hidden[0])
			{
				mode = 4;
				modeStart = 0;
				return;
			}
		}
		else if (mode == 4 && modeStart != 0)
		{
			modeStart = cursor;
			mode = 8;
		}
	}

	private void pressDigit(int i)
	{
		if (i < 0 || i > 9)
			return;
		// At full length a press only commits the pending character; it does not cycle.
		if (length >= maxLength)
		{
			if (pending)
				commitPending();
			return;
		}
		String key = (String)candidates.elementAt(i);
		if (key.length() < 1)
			return;
		// Keys left with one candidate skip cycling entirely.
		if (key.length() == 1)
		{
			appendChar(key.charAt(0));
			return;
		}
		// A different key commits the previous pending character and starts a new cycle.
		if (lastKey != i)
		{
			commitPending();
			lastKey = i;
		}
		// The previous tentative character is removed before the next one is inserted.
		if (pending)
			deleteChar(cursor);
		// Example: on key 2 with "abc2", presses give a, b, c, 2 and then a again.
		cycleIndex = cycleIndex < key.length() - 1 ? cycleIndex + 1 : 0;
		char c = key.charAt(cycleIndex);
		if (caseMode == 0)
			c = Character.toUpperCase(c);
		if (buffer.length() == buffer.capacity())
			return;
		insertChar(cursor, c);
		pending = true;
		// Timestamp used by paint for the 1.5-second auto-commit.
		lastKeyTime = System.currentTimeMillis();
	}

	private void appendChar(char c)
	{
		if (length >= maxLength)
			return;
		// Steps over a pending character, keeping it.
		if (pending)
			cursor++;
		insertChar(cursor, c);
		// Setting pending and then committing moves the cursor past the new character and clears
		// the cycle state.
		pending = true;
		commitPending();
	}

	final void paintAt(Graphics g, int x, int y, boolean focused)
	{
		// Draws at the given origin for this call only, keeping the position set by setBounds.
		int oldOriginX = originX;
		int oldOriginY = originY;
		originX = x;
		originY = y;
		paint(g, focused);
		originX = oldOriginX;
		originY = oldOriginY;
	}

	/**
	 * An empty buffer leaves hidden unchanged. Mode 4 walks right from modeStart and mode 8
	 * walks left from it. The walk stops at the first character that would exceed maxWidth.
	 */
	private void updateSelection()
	{
		int bufferLen;
		if ((bufferLen = buffer.length()) < 1)
			return;
		int index;
		// Everything starts hidden, so characters outside the window, including those before
		// modeStart in mode 4, stay hidden.
		for (index = 0; index < hidden.length; index++)
			hidden[index] = true;
		int spaceLeft = 0;
		int spaceRight = 0;
		if (mode == 4)
		{
			// Example: maxWidth 20, 6-pixel characters, modeStart 0: indices 0 to 2 become visible
			// (18 pixels), and index 3 would reach 24, so the walk stops.
			for (index = 0; index < bufferLen; index++)
				if (index >= modeStart)
				{
					spaceLeft += font.charWidth(buffer.charAt(index));
					if (spaceLeft > maxWidth)
						return;
					hidden[index] = false;
				}
		}
		else if (mode == 8)
			for (index = bufferLen - 1; index > -1; index--)
				if (index <= modeStart)
				{
					spaceRight += font.charWidth(buffer.charAt(index));
					if (spaceRight > maxWidth)
						return;
					hidden[index] = false;
				}
	}

	private void extendSelection()
	{
		// min keeps the index in range when the cursor equals maxLength. Moving onto a hidden
		// character re-anchors the window to end at the cursor.
		if (hidden[Math.min(maxLength - 1, cursor)]
		    && cursor < buffer.length())
		{
			modeStart = cursor;
			if (mode == 4)
				mode = 8;
		}
	}

	final void paint(Graphics g, boolean focused)
	{
		g.setClip(0, 0, LoungeScreen.screenWidth,
		          LoungeScreen.screenHeight);
		// The background is rebuilt only when missing or when the focus state changed.
		if (image == null || focused != imageValid)
		{
			image = Image.createImage(width, height);
			Graphics offscreen = image.getGraphics();
			imageValid = focused;
			if (focused)
			{
				offscreen.setColor(0x333333);
				offscreen.drawRect(0, 0, width, height);
				offscreen.setColor(LoungeScreen.chatBackgroundColor);
			}
			else
			{
				offscreen.setColor(0x111111);
				offscreen.drawRect(0, 0, width, height);
				offscreen.setColor(0x444444);
			}
			offscreen.fillRect(1, 1, width - 1, height - 1);
			// Passes this instance as the callback, so filterPixel sets each pixel's alpha.
			image = ImageFilter.applyFilter(image, this);
		}
		g.drawImage(image, originX, originY, Graphics.LEFT | Graphics.TOP);
		if (focused)
		{
			long time = System.currentTimeMillis();
			// The cursor toggles once more than 250 ms have passed since its last toggle.
			if (time - blinkTime > 250L)
			{
				cursorVisible = !cursorVisible;
				blinkTime = time;
			}
			// A pending character is committed after 1.5 seconds without a key press.
			if (pending && time - lastKeyTime > 1500L)
				commitPending();
			blinkPhase = !blinkPhase;
		}
		else
		{
			// Losing focus commits any pending character and hides the cursor.
			commitPending();
			cursorVisible = false;
		}
		int x = originX + 3;
		int maxRight = x + maxWidth;
		int bufferLen = buffer.length();
		if (focused)
		{
			if (mode == 4)
			{
				// With the cursor at the end, it sits just after the last drawn character.
				if (cursor >= bufferLen)
					setCursorX(paintForward(g, x) - 1);
				else
					paintForward(g, x);
			}
			else if (mode == 8)
			{
				// Draws right to left from the right edge; a cursor at the end sits at that edge.
				paintBackward(g, maxRight);
				if (cursor >= bufferLen)
					setCursorX(maxRight - 1);
			}
			paintCursor(g);
		}
		else
		{
			// Unfocused text is drawn from the first character, ignoring the window, and stops at
			// the first character past the right edge.
			if (bufferLen > 0)
			{
				int index = 0;
				int xOffset = 0;
				do
				{
					char ch = buffer.charAt(index);
					if (masked)
						ch = '*';
					xOffset = font.charWidth(ch);
					if ((x += xOffset) > maxRight)
						return;
					font.drawChar(g, ch, x - xOffset, originY + 2 + yOffset);
				}
				while (++index < buffer.length());
			}
			return;
		}
	}

	private int paintForward(Graphics g, int x)
	{
		int bufferLen = buffer.length();
		for (int i = modeStart; i < bufferLen; i++)
		{
			// Without a pending character the cursor sits before the character at cursor; with one
			// it sits after it.
			if (i == cursor && !pending)
				setCursorX(x - 1);
			// On alternate blink phases the pending character is skipped, but its width is kept so
			// later characters do not shift.
			if (i == cursor && pending && !blinkPhase)
				x += font.charWidth(buffer.charAt(i));
			else if (!hidden[i])
			{
				// While a character is pending, the last character is shown unmasked so the cycled
				// choice can be seen.
				char ch = (masked && (i < bufferLen - 1 || !pending)) ?
				          '*' : buffer.charAt(i);
				x += font.drawChar(g, ch, x, originY + 2 + yOffset);
			}
			if (i == cursor && pending)
				setCursorX(x - 1);
		}
		return x;
	}

	private int paintBackward(Graphics g, int x)
	{
		int bufferLen = buffer.length();
		for (int i = bufferLen - 1; i > -1; i--)
		{
			int xOffset = font.charWidth(buffer.charAt(i));
			if (i == cursor && pending)
			{
				x -= xOffset;
				if (blinkPhase)
					font.drawChar(g, buffer.charAt(i), x, originY + 2 + yOffset);
			}
			else if (!hidden[i])
			{
				x -= xOffset;
				char ch = masked && (i < bufferLen - 1 || !pending)
				          ? '*' : buffer.charAt(i);
				font.drawChar(g, ch, x, originY + 2 + yOffset);
			}
			// The cursor goes at the right edge of a pending character and at the left edge
			// otherwise.
			if (i == cursor)
				setCursorX(pending ? x - 1 + xOffset : x - 1);
		}
		return x;
	}

	private void setCursorX(int x)
	{
		// Callers pass x - 1, so the stored value is x.
		cursorX = x + 1;
	}

	private void paintCursor(Graphics g)
	{
		if (cursorVisible)
		{
			g.setColor(0xA0141D);
			// The line runs inside the border, 2 pixels from the top and 3 from the bottom.
			g.drawLine(cursorX, originY + 2, cursorX, originY + height - 3);
		}
	}

	private void toggleCase()
	{
		// caseMode is static, so this switches case for every instance.
		if (caseMode == 0)
			caseMode = 1;
		else if (caseMode == 1)
			caseMode = 0;
	}

	final String getText()
	{
		// Includes any pending character.
		return buffer.toString();
	}

	final void setText(String string)
	{
		if (string == null)
			string = "";
		cycleIndex = -1;
		lastKey = Integer.MAX_VALUE;
		pending = false;
		buffer = new StringBuffer(string);
		// Reserves room for maxLength characters.
		buffer.ensureCapacity(maxLength);
		// The cursor goes to the end, and the layout restarts left-aligned from the first
		// character.
		cursor = string.length();
		length = string.length();
		modeStart = 0;
		mode = 4;
		updateSelection();
	}

	final void resetCase(boolean flag)
	{
		caseMode = 1;
	}

	/**
	  * Sets the alpha of a pixel: the outer edge of the box is more
	  * opaque than its interior.
	  *
	  * @param color The color of the pixel.
	  * @param x The x coordinate of the pixel.
	  * @param y The y coordinate of the pixel.
	  * @return The ARGB pixel color.
	  */
	public final int filterPixel(int color, int x, int y)
	{
		// The border is a two-pixel ring around the box.
		boolean border = x <= 1 || y <= 1 || y >= height - 2
		                 || x >= width - 2;
		// Keeps the pixel's RGB and sets alpha 0xDE on the border and 0x78 inside.
		return (border ? 0xDE000000 : 0x78000000) | (0xFFFFFF & color);
	}
}
