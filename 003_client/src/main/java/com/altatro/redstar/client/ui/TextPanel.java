package com.altatro.redstar.client.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Class TextPanel is text window with borders, similar to Windows text bubbles 
 * or dialog boxes.
 */
public final class TextPanel
{
	/** Predefined sizes. */
	public int width, height, innerWidth, innerHeight, contentX, contentY, bodyTop, bodyBottom;
	
	/** Size calculated ?*/
	boolean sized = false;
	
	/** Left top right bottom insets. */
	int leftInset = 0, topInset = 0, rightInset = 0, bottomInset = 0;
	
	/** Minimums. */
	public int minWidth, minHeight, chromeWidth, chromeHeight, bottomHeight, topHeight;

	/** Images. */
	private Image topImage, bottomImage, leftImage, rightImage, fillImage;
	
	/**
	 * Creates the text panel with default borders. 
	 * 
	 * @param top   Top image
	 * @param bottom Bottom image
	 * @param left  Left image
	 * @param right Right image
	 * @param fill  Fill image, may be null
	 * @param insets Left, top, right and bottom insets, may be null
	 */
	public TextPanel(Image top, Image bottom, Image left, Image right, Image fill, int [] insets)
	{
		topImage = top;
		bottomImage = bottom;
		leftImage = left;
		rightImage = right;
		fillImage = fill;
		
		// When given, the array needs four entries in order left, top, right, bottom.
		if (insets != null)
		{
			leftInset = insets[0];
			topInset = insets[1];
			rightInset = insets[2];
			bottomInset = insets[3];
		}

		// The top, bottom, left and right images must all be present; only fill may be null.
		topHeight = topImage.getHeight();
		bottomHeight = bottomImage.getHeight();
		Image widest = (topImage.getWidth() > bottomImage.getWidth() ? topImage : bottomImage);
		minWidth = widest.getWidth();
		minHeight = topImage.getHeight() + bottomImage.getHeight();
		
		// Get largest x and y paddings
		int x, y;
		// The diagonal pair with the larger sum supplies both paddings, and both are added to
		// chromeWidth.
		if (leftInset + topInset > rightInset + bottomInset)
		{
			x = leftInset;
			y = topInset;
		}
		else
		{
			x = rightInset;
			y = bottomInset;
		}
		
		// Chrome sizes will be used to calculate min text area size.
		chromeWidth = leftImage.getWidth() + rightImage.getWidth() + x + y;
		chromeHeight = topImage.getHeight() + bottomImage.getHeight();
	}

	/**
	 * Paint given panel with given size. Panel's text area will
	 * be clipped automatically and will remap itself.
	 * 
	 * @param g Graphics context
	 * @param x X-position.
	 * @param y Y-position.
	 */
	public final void paint(Graphics g, int x, int y)
	{
		// Nothing is drawn until setSize has run.
		if (g == null || !sized) return;

		// Store current clip
		int currentClipX = g.getClipX();
		int currentClipY = g.getClipY();
		int currentClipWidth = g.getClipWidth();
		int currentClipHeight = g.getClipHeight();

		int bodyX;
		int drawX;
		int bottomX;
		
		// The larger of the left and right insets decides the body start. With left 6 and right 2:
		// top row at x, bottom row at x+4, body at x+6.
		if (leftInset > rightInset)
		{
			drawX = x;
			bottomX = x + (leftInset - rightInset);
			bodyX = x + leftInset;
		}
		else
		{
			bodyX = x + rightInset;
			bottomX = x;
			drawX = x + (rightInset - leftInset);
		}

		int topWidth;
		int bottomWidth;
		int endX;
		// The row on the side with the smaller inset sum is shortened by the difference.
		if (leftInset + topInset > rightInset + bottomInset)
		{
			topWidth = width;
			bottomWidth = width - (leftInset + topInset - rightInset - bottomInset);
			endX = x + width - topInset;
		}
		else
		{
			bottomWidth = width;
			topWidth = width - (rightInset + bottomInset - leftInset - topInset);
			endX = x + width - bottomInset;
		}

		// Store y-limits
		bodyTop = y;
		// Equals the y of the bottom border.
		bodyBottom = y + innerHeight + topHeight;

		// [1] Draw top border from top left corner to top right corner, tiled
		drawTiledHorizontal(g, topImage, drawX, y, topWidth);
		
		// [2] Draw bottom border from bottom left corner to bottom right corner, tiled
		int bodyBtm = y + (innerHeight + topHeight);
		drawTiledHorizontal(g, bottomImage, bottomX, bodyBtm, bottomWidth);
	
		// Clip to the body area between the side borders
		g.setClip(bodyX, y + topHeight, endX - bodyX, innerHeight);

		// [3] Draw left and right borders from top to bottom, tiled
		int yLimit = y + topHeight + innerHeight;
		// Both side borders are stepped by the left image's height.
		for (int dY = y + topHeight; dY < yLimit; dY += leftImage.getHeight())
		{
			g.drawImage(leftImage, bodyX, dY, Graphics.TOP | Graphics.LEFT);
			g.drawImage(rightImage, endX, dY, Graphics.TOP | Graphics.RIGHT);
		}

		// Calculate content area
		contentX = bodyX + leftImage.getWidth();
		contentY = y + topHeight;
		
		// Fill center from leftTop to rightBottom corners, tiled
		if (fillImage != null)
		{
			g.setClip(contentX, contentY, innerWidth, innerHeight);
			int xLimit = contentX + innerWidth;
			yLimit = contentY + innerHeight;
			// The <= draws one extra tile at the limit; the clip above hides it.
			for (int dX = contentX; dX <= xLimit; dX += fillImage.getWidth())
			{
				for (int dY = contentY; dY <= yLimit; dY += fillImage.getHeight())
				{
					g.drawImage(fillImage, dX, dY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		
		// Reset clip
		g.setClip(currentClipX, currentClipY, currentClipWidth, currentClipHeight);
	}

	/**
	 * Sets the panel's size. Width & height should include
	 * this chrome area.
	 * 
	 * @param   width Width.
	 * @param   height Height.
	 */
	public final void setSize(int width, int height)
	{
		// Sizes below the border images' minimum are raised to it.
		if (width < minWidth) width = minWidth;
		if (height < minHeight) height = minHeight;
		
		this.width = width;
		this.height = height;

		// Recalculate inner size
		innerWidth = width - (leftInset > rightInset ? leftInset : rightInset) 
							- (topInset > bottomInset ? topInset : bottomInset)
							- leftImage.getWidth() - rightImage.getWidth();
		
		innerHeight = height - topImage.getHeight() - bottomImage.getHeight();

		sized = true;
	}
	
	/**
	 * Draw tiled horizontal.
	 * 
	 * @param g Graphics context
	 * @param im Image to draw 
	 * @param x X-position
	 * @param y Y-pos
	 * @param width Width of drawn row
	 */
	private static void drawTiledHorizontal(Graphics g, Image im, int x, int y, int width)
	{
		// The image is treated as three equal tiles: left corner, middle and right corner.
		int wT = im.getWidth() / 3;
		int hT = im.getHeight();
		int clipY = y;
		// Rows above the screen are clipped from y = 0, while the clip height stays the full image
		// height.
		if (y < 0) clipY = 0;
		
		// Top left corner
		g.setClip(x, clipY, wT, hT);
		g.drawImage(im, x, y, Graphics.TOP | Graphics.LEFT);

		int endX = x + width;
		// Draw till second-last corner, if partial, adjust clip accordingly
		for (int i = x + wT; i < endX - wT; i += wT)
		{
			int clipWidth = wT;
			// The last middle tile is narrowed so it stops at the right corner. With wT 8, the
			// corner at 30 and i 24, the clip is 6.
			if (i + wT > endX - wT) clipWidth = endX - wT - i;
			g.setClip(i, clipY, clipWidth, hT);
			// Shifting the image left by wT puts only its middle third inside the clip.
			g.drawImage(im, i - wT, y, Graphics.TOP | Graphics.LEFT);
		}
		
		// Top right corner
		g.setClip(endX - wT, clipY, wT, hT);
		// Anchored at its right edge, so only the image's last third falls inside the corner clip.
		g.drawImage(im, endX, y, Graphics.TOP | Graphics.RIGHT);
	} 
}
