/*
 * Draws the lounge screens from the state in GameState and the strings in LoungeResources: a
 * waiting or empty notice, an info form, a loading splash, a progress bar, an item detail panel, a
 * ranking table and a sliding side menu. The methods share the static fonts and layout values
 * (topY, boxLeft, boxHeight, the side menu sizes) and the screenWidth and screenHeight fields.
 * Most views first draw a title through drawHeader, then stack their content down a running y,
 * then set the soft key labels through paintHeader. Some per-frame state lives in these fields and
 * in GameState: frameCounter, iconIndex, GameState.ticks and the cached descriptionLines.
 */
package com.altatro.redstar.client.Lounge;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.altatro.redstar.client.extra.Renderable;
import com.altatro.redstar.client.ui.Frame;
import com.altatro.redstar.client.ui.TextFont;

public final class LoungeScreen implements Renderable
{
	GameState gameState;
	LoungeResources resources;
	public static TextFont titleFont;
	public static TextFont bodyFont;
	public static TextFont labelFont;
	public static TextFont iconFont;
	public static TextFont hintFont;
	/**
	 * Amount drawn with unitLabel in the second line of the info dialog.
	 */
	int coinAmount = 10;

	String[] labels2;
	String[] values;
	String title;
	Image backgroundImage = null;
	Image arrowImage = null;
	Image adsImage;
	Image bannerImage2;
	Image barImage;
	Image cornerImage;
	Image coinImage;
	Image badgeImage;
	Image imageDisabled = null;
	Image emptyImage;
	static Image iconStrip = null;
	Image imageBanner;
	Image overlayImage = null;
	int contentBottom;
	ChatPanel chatPanel = null;
	ScrollList menuPanel = null;
	ScrollList bottomPanel = null;
	Frame detailBox;
	Vector cachedLines;
	boolean showBorder = false;
	boolean active = true;
	boolean hasSelection = false;
	String playerName;
	boolean connected = false;
	boolean animated = false; // progress bar shows the alternating animation instead of the percentage
	String errorText;
	Vector errorLines;
	int selectedIndex = 0; // highlighted side menu entry
	int mode;
	int focusedState = 2;
	int currentFocus = baseMode;

	static int busy = 10;
	static int panelWidth = 234;
	static int contentTop; // side menu button height
	static int pageIndex; // gap between side menu buttons
	static int cursorIndex; // side menu inner padding
	static int boxLeft;
	static int topY;
	static int boxHeight;

	String[] labels;
	int menuWidth;
	int menuOffset = 0;

	int dialogWidth = 220;
	int dialogHeight = 90;
	int dialogPadX;
	int dialogPadY;

	static int frameCounter = 0;

	int screenWidth;
	int screenHeight;

	/**
	 * Number of bar segments; drawProgressBar divides 100 by it, so it must be between 1 and 100.
	 */
	int barSegments;
	int cellPadY = 3;
	int columnIndex = 0;
	boolean optionsOpen; // show options for the selected list item
	int panelMode = 0;
	Vector itemMarkers; // 19 entries per item
	Vector tabItems;
	int selectedRow = -1; // selected row from table
	Image previewImage; // image for the selected row
	String downloadKey;

	int downloadState; // 1 while loading, 2 when the item color applies
	ScrollList buttonList;
	Vector games;
	int iconIndex; // scroll ticker for the games list
	String hintText;

	char marker;
	int statusCode;

	boolean busy3 = false;
	int panelColor = 0x1C3233;

	/**
	 * Picks the centred message from requestState and entries: pending while a request runs, the
	 * empty text with a left key when no entries exist, otherwise the loading text.
	 */
	private void drawWaitingText( Graphics g )
	{
		String msg;

		drawHeader( g, resources.screenTitles[gameState.screen - 1] );

	    int infoX;

        if (gameState.requestState == 1)
        {
            msg = resources.pendingText;
			// The width is measured before the dots are added, so the text's left edge stays put
			// while the dots grow.
			infoX = bodyFont.stringWidth( msg );
			// With ticks % 40 in 0..10 no dots are shown, in 11..20 one dot, and in 21..39 three,
			// because the two checks above 20 each add one.
			if (GameState.ticks % 40 > 10) msg += ".";
			if (GameState.ticks % 40 > 20) msg += ".";
			if (GameState.ticks % 40 > 20) msg += ".";
        }
        else if (gameState.entries == null || gameState.entries.length == 0)
        {
            msg = resources.emptyText; // no info loaded
			infoX = bodyFont.stringWidth( msg );
			paintHeader( g, resources.leftKeyLabel, null, null );
        }
        else
        {
            msg = resources.loadingText;
			infoX = bodyFont.stringWidth( msg );
			if (GameState.ticks % 40 > 10) msg += ".";
			if (GameState.ticks % 40 > 20) msg += ".";
			if (GameState.ticks % 40 > 20) msg += ".";
        }

		bodyFont.drawString( g, msg, screenWidth / 2 - infoX / 2, screenHeight / 2, Graphics.VCENTER | Graphics.LEFT );
	}

    /**
     * Lays out a form with three focusable rows (a field, a description and a button) and draws
     * the marker glyph beside the row named by gameState.infoFocus (0, 1 or 2).
     */
    private void drawInfoDialog( Graphics g )
    {
		drawHeader( g, resources.screenTitles[gameState.screen - 1] );

		int y = topY;
		int x = boxLeft;

		g.setColor( 0xBBBBBB );
		g.drawRoundRect( x, y, screenWidth - boxLeft * 2, boxHeight, 6, 6 );

		y += 10;
		x += 10;
		int leftX = x;

		String msg = resources.infoTitle;
		hintFont.drawString( g, msg, x, y, Graphics.TOP | Graphics.LEFT );
		y += hintFont.height;

		msg = coinAmount + " " + resources.unitLabel;

		hintFont.drawString( g, msg, x, y, Graphics.TOP | Graphics.LEFT );
		y += hintFont.height;

		// move cursor; not inside the loop - we always need one tab !
		y += hintFont.height;
		if ( gameState.infoFocus == 0 ) iconFont.drawChar( g, (char)(31), x, y + hintFont.height / 2 - iconFont.height / 2 );
		x += iconFont.charWidth( (char)(31) );

		// second tab
		hintFont.drawString( g, resources.fieldLabel, x, y, Graphics.TOP | Graphics.LEFT );
		y += hintFont.height;
		chatPanel.paint( g, x, y, false );
		y += chatPanel.height;

		// cursor
		x = leftX;
		if ( gameState.infoFocus == 1 ) iconFont.drawChar( g, (char)(31), x, y + hintFont.height / 2 - iconFont.height / 2 );
		x += iconFont.charWidth( (char)(31) );

		hintFont.drawString( g, resources.descriptionLabel, x, y, Graphics.TOP | Graphics.LEFT );
		y += hintFont.height;

		// draw description box
		if ( gameState.descriptionLines == null )
		{
			// The wrapped lines are cached in gameState and only rebuilt when reset to null; the
			// box is 80% of the screen width, for example 192 on a 240 wide screen, less 10 for
			// the margins.
			gameState.descriptionLines = hintFont.wrap( gameState.description, screenWidth * 8 / 10 - 10 );
		}

		// fit into five lines
		if ( gameState.descriptionLines.size() > 5 )
		{
			// shorten the last visible line by adding ...
			String line = (String) gameState.descriptionLines.elementAt( 4 );
			gameState.descriptionLines.setElementAt( line.substring( 0, line.length() - 3 ) + "...", 4 );

			// delete rest
			for ( int i = gameState.descriptionLines.size() - 1; i >= 5; i-- )
			{
				gameState.descriptionLines.removeElementAt( i );
			}
		}

		// draw box
		g.setColor( 0x3B3B3C );
		// Left edge of the box is screenWidth / 2 - screenWidth * 4 / 10, so with width 240 it
		// starts at 24 and spans 192 pixels, five text lines tall.
		g.drawRect( screenWidth / 2 - screenWidth * 4 / 10, y, screenWidth * 8 / 10, hintFont.height * 5 );
		g.setColor( 0x222222 );
		g.drawRect( screenWidth / 2 - screenWidth * 4 / 10 + 3, y + 3, screenWidth * 8 / 10 - 6, hintFont.height * 5 - 6 );

		// draw data
		if ( gameState.descriptionLines != null )
		{
			hintFont.drawLines( g, gameState.descriptionLines, screenWidth / 2 - screenWidth * 4 / 10 + 5, y + 2, Graphics.TOP | Graphics.LEFT );
		}
		y += hintFont.height * 5 + hintFont.height / 2;

		// move cursor; not inside the loop - we always need one tab !
		x = leftX;
		if ( gameState.infoFocus == 2 ) iconFont.drawChar( g, (char)(31), x, y + hintFont.height / 2 - iconFont.height / 2 );
		x += iconFont.charWidth( (char)(31) );

		// draw button
		g.setColor( 0xEB0000 );
		// The button is the label width plus 20, so the label drawn at x + 10 has 10 pixels of red
		// on each side.
		g.fillRoundRect( x, y, hintFont.stringWidth( resources.buttonLabel ) + 20, hintFont.height, 3, 3 );
		g.setColor( 0xFFFFFF );
		g.drawRoundRect( x, y, hintFont.stringWidth( resources.buttonLabel ) + 20, hintFont.height, 3, 3 );
		// text
		hintFont.drawString( g, resources.buttonLabel, x + 10, y, Graphics.TOP | Graphics.LEFT );
		paintHeader( g, resources.leftKeyLabel, null, null );

    }

	/**
	 * Records GameState.loadTime once, the first frame loadPercent reaches 100, then draws the
	 * banner with a LOADING line and the percentage under it.
	 */
	private void drawLoadingScreen( Graphics g )
	{
		// check if done with loading
		if ( gameState.loadPercent == 100 && GameState.loadTime == 0 )
		{
			GameState.loadTime = System.currentTimeMillis();
		}

		// information message
        // don't show text if will cut off at bottom of screen
        int y = 0;
        // The banner is centred only if it and two text lines still fit on screen; otherwise it
        // starts at y 0 so the text is not cut off.
        if (screenHeight / 2 + imageBanner.getHeight() / 2 + g.getFont().getHeight() * 2 < screenHeight)
            y = screenHeight / 2 - imageBanner.getHeight() / 2;
        g.drawImage( imageBanner, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER );
        y += imageBanner.getHeight();
        g.setColor( 0xFFFFFF );
        g.drawString( "LOADING", screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER );
        y += g.getFont().getHeight();
        g.drawString( Integer.toString( gameState.loadPercent ) + "%", screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER );

	}

	/**
	 * Returns the y just below the bar, so callers can stack further rows under it.
	 */
	private int drawProgressBar( Graphics g, int x, int y, int done, int total )
	{
		int percent = GameState.percent( done, total );
		if ( percent == 0 )
		{
			// Percent is clamped to 1 only for the label, since a 1 still gives zero filled
			// segments unless barSegments exceeds 100.
			percent = 1; // show at least some progress to user
		}
		// Example with barSegments 10: the step is 100 / 10 = 10, so 47% fills 4 segments and
		// leaves 6 empty.
		int barCount = percent / (100 / barSegments);
		String bar;
		{ // Build progress bar
			StringBuffer barInfo = new StringBuffer( barSegments + 5 );
			// animated bar switches between two glyph sets every four frames
			if ( animated )
			{
				// frameCounter % 8 values 4 to 7 pick the first glyph set and 0 to 3 the second;
				// the bar is drawn full and the label forced to 100%.
				if ( frameCounter % 8 > 3 )
				{
					barInfo.append( (char) 0x05 );
					for ( int i = 0; i < barSegments; i++ )
					{
						barInfo.append( (char) 0x06 );
					}
						barInfo.append( (char) 0x07 );
						percent = 100;
				    }
				else
                {
					barInfo.append( (char) 0x08 );
					for ( int i = 0; i < barSegments; i++ )
					{
						barInfo.append( (char) 0x09 );
					}
					barInfo.append( (char) 0x0A );
					percent = 100;
				}
			}
			else
			{
				barInfo.append( (char) 0x05 );
				for ( int i = 0; i < barCount; i++ )
				{
					barInfo.append( (char) 0x06 );
				}
				for ( int i = 0; i < barSegments - barCount; i++ )
				{
					barInfo.append( (char) 0x0C );
				}
				barInfo.append( (char) 0x0D );
				barInfo.append( (char) 0x19 );
			}
			bar = barInfo.toString();
		}
		// The bar is right-anchored at x, and the percentage is centred over it by moving left
		// half the bar width.
		iconFont.drawString( g, bar, x, y - iconFont.height / 2, Graphics.RIGHT );
		hintFont.drawString( g, percent + "%", x - iconFont.stringWidth( bar ) / 2, y - hintFont.height / 2, Graphics.HCENTER );

		return y + iconFont.height;
	}

	/**
	 * Shows the selected item from itemMarkers as a title, a description line, a preview box, a
	 * scrolling games list, an optional hint, a status line, a loading line and soft keys, and
	 * opens the list menu when optionsOpen is set.
	 */
	private void drawMessagePanel( Graphics g )
	{
		// itemMarkers is a flat vector; the item's fields start at selectedRow * 19, so this is
		// field 2 of the item, and 9, 10 and 7 are read below.
		drawHeader( g, (String)itemMarkers.elementAt( selectedRow * 19 + 1 + 1 ) );

		int y = topY; // increased by 2 below
		int x = 0;

		y += 2;

		// enclosing round box
		g.setColor( 0xAAAAAA );
		g.fillRoundRect( screenWidth / 2 - dialogWidth / 2 - dialogPadX, y, dialogWidth + 2 * dialogPadX, dialogHeight + 2 * dialogPadY, dialogPadX * 2, dialogPadY * 2 );

		// Image description
		String msg = resources.detailPrefix + (String) itemMarkers.elementAt( selectedRow * 19 + 8 + 1 ) +
			resources.detailSeparator + (String) itemMarkers.elementAt( selectedRow * 19 + 9 + 1 );
		hintFont.drawString( g, msg, screenWidth / 2 + dialogWidth / 2 + dialogPadX, y, Graphics.BOTTOM | Graphics.RIGHT );

		// paint the round box
		int color = 0x404040; // default background color
		// downloadState 2 switches the boxes from the default grey to the Integer color stored in
		// the item's field 7.
		if ( downloadState == 2 )
		{
			color = ((Integer) itemMarkers.elementAt( selectedRow * 19 + 1 + 6 )).intValue(); // color stored with the item
		}
		g.setColor( color );
		g.fillRoundRect( screenWidth / 2 - dialogWidth / 2 - dialogPadX + 1, y + 1, dialogWidth + 2 * dialogPadX - 2, dialogHeight + 2 * dialogPadY - 2, dialogPadX * 2, dialogPadY * 2 );

		y += dialogPadY;

		// paint image
		{
			if ( downloadState == 1 )
			{
				bodyFont.drawString( g, resources.loadingText, screenWidth / 2, y + bodyFont.height, Graphics.TOP | Graphics.HCENTER );

				// percent done
				int[] data = gameState.downloads.getProgress( downloadKey );
				if ( data != null )
				{
					// data[0] is the done amount and data[1] the total, so 30 of 120 shows "25 %
					// done".
					String msgP = ( data[0] * 100 ) / data[1] + " % done";
					bodyFont.drawString( g, msgP, screenWidth / 2, y + bodyFont.height * 2, Graphics.TOP | Graphics.HCENTER );
				}

			}
			else if ( previewImage != null )
			{
				g.drawImage( previewImage, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER );
			}

		}
		y += dialogHeight + dialogPadY * 2;

		// outer round box of the list
		g.setColor( 0xBBBBBB );
		g.fillRoundRect( screenWidth / 2 - dialogWidth / 2 - dialogPadX, y, dialogWidth + 2 * dialogPadX + 2 * 1, hintFont.height * (3) + 2, dialogPadX * 2, dialogPadY * 2 );

		// paint slightly smaller round box
		g.setColor( color );
		g.fillRoundRect( screenWidth / 2 - dialogWidth / 2 - dialogPadX + 1, y + 1, dialogWidth + 2 * dialogPadX, hintFont.height * (3), dialogPadX * 2, dialogPadY * 2 );

		// paint list
		y += 2; // move down a bit
		int mH = hintFont.height * 3;

		// set clip
		g.setClip( screenWidth / 2 - dialogWidth / 2 - dialogPadX + 1, y, dialogWidth + 2 * dialogPadX, mH - 1 );

		// scroll the list once it has more than two lines
		if ( games.size() > 2 ) iconIndex++;

		int scrollY = 0;

		// Example with 5 games and height 10: no scroll for 100 frames, one pixel every 4 frames
		// up to 20 at frame 180, hold until frame 383, then back down to 0 at frame 460, where
		// iconIndex resets and the cycle repeats.
		if ( iconIndex <= 100 )
		{
			scrollY = 0; // don't scroll, wait a bit
		}
		else if ( (iconIndex - 100) / 4 <= (games.size() - 3) * hintFont.height )
		{
			scrollY = (iconIndex - 100) / 4;
		}
		else if ( (iconIndex - 100) / 4 > (games.size() + 2) * hintFont.height )
		{
			scrollY = (games.size() - 3) * hintFont.height - ((iconIndex - 100) / 4 - (games.size() + 2) * hintFont.height );

			// reset to start if done with scrolling
			if ( scrollY == 0) iconIndex = 0;

		}
		else
		{
			scrollY = (games.size() - 3) * hintFont.height;
		}

		hintFont.drawLines( g, games, screenWidth / 2, y - scrollY, Graphics.TOP | Graphics.HCENTER );

		g.setClip( 0, 0, screenWidth, screenHeight );
		y += mH;

		// draw hint row
		if ( hintText != null && hintText.length() > 0 )
		{
			y += titleFont.height - 1;
			String toPaint = hintText;

			int width = hintFont.stringWidth( toPaint ) + 4;

			g.setColor( 0xBBBBBB );
			int startX = screenWidth / 2 - width / 2;
			g.fillRoundRect( startX, y, width + 1 * 2, hintFont.height + 1 * 2, dialogPadX * 2, dialogPadY * 2 );
			startX++;
			g.setColor( color );
			g.fillRoundRect( startX, y + 1, width, hintFont.height, dialogPadX * 2, dialogPadY * 2 );
			startX++;
			titleFont.drawString( g, resources.hintCaption, screenWidth / 2, y + 3, Graphics.BOTTOM | Graphics.HCENTER );

			y++;
			hintFont.drawString( g, toPaint, startX, y, Graphics.TOP | Graphics.LEFT );
			y += hintFont.height;
		}

		// The 'F' marker hides the status line; otherwise a status of 0 or more, or -3, shows
		// message 0, -4 shows message 1, and any other negative value shows nothing.
		if ( 'F' != marker )
		{
			if ( statusCode < 0 && statusCode != -3 )
			{
				if ( statusCode == -4 )
				{
					hintFont.drawString( g, resources.statusMessages[1], screenWidth / 2,  y, Graphics.TOP | Graphics.HCENTER );
					y += hintFont.height;
				}
			}
			else
			{
				hintFont.drawString( g, resources.statusMessages[0], screenWidth / 2,  y, Graphics.TOP | Graphics.HCENTER );
				y += hintFont.height;
			}
		}
		if ( gameState.requesting )
		{
			String info = resources.loadingText;
			// (ticks % 30) / 10 gives 0, 1 or 2 dots, one more every 10 ticks.
			for ( int i = 0; i < (GameState.ticks % 30) / 10; i++ )
			{
				info += ".";
			}
			bodyFont.drawString( g, info, screenWidth / 2,  y, Graphics.TOP | Graphics.HCENTER );
		}

		msg = resources.rightKeyLabel;
		// A status of -4 swaps the right soft key label, matching the message shown above.
		if ( 'F' != marker )
		{
			if ( statusCode == -4 )
			{
				msg = resources.altRightKeyLabel;
			}
		}
		paintHeader( g, resources.leftKeyLabel, null, msg );

		if ( optionsOpen )
		{
			drawListMenu( g );
		}
	}

	/**
	 * panelMode 1 shows timed hints, 3 shows a notice, an empty tabItems shows the empty text, and
	 * otherwise the ranking table is drawn, titled from tabItems element 4.
	 */
	private void drawTabContent( Graphics g )
	{
		int y = topY;
		int x = boxLeft;

		if ( panelMode == 1 )
		{
			drawHeader( g, resources.listTitle );
			drawTimedHints( g, screenHeight / 2 );
			return;
		}
		else if ( panelMode == 3 )
		{
			drawHeader( g, resources.noticeTitle );

			g.setColor( 0xBBBBBB );
			g.drawRoundRect( x, y, screenWidth - boxLeft * 2, boxHeight, 6, 6 );

			bodyFont.drawString( g, resources.noticeText, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER );
			paintHeader( g, resources.leftKeyLabel, null, null );

			return;
		}

		// data not loaded yet
		if ( tabItems.size() == 0 )
		{
			drawHeader( g, resources.listTitle );

			g.setColor( 0xBBBBBB );
			g.drawRoundRect( x, y, screenWidth - boxLeft * 2, boxHeight, 6, 6 );

			Vector lines = bodyFont.wrap( resources.emptyListText, screenWidth - boxLeft * 4 );

			bodyFont.drawLines( g, lines, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER );

			paintHeader( g, resources.leftKeyLabel, null, null );

			return;
		}

		drawHeader( g, (String) tabItems.elementAt( 4 ) );

		y = topY;
		x = boxLeft;
		g.setColor( 0xBBBBBB );
		// Fills the area from below the frame's top edge down to where buttonList begins, as a
		// backdrop for the column headers.
		g.fillRect( x, y + 2, screenWidth - boxLeft * 2, buttonList.originY - y - 2 );
		g.drawRoundRect( x, y, screenWidth - boxLeft * 2, boxHeight, 6, 6 );


		String name = LeaderboardRow.rankSample;

		y += 2;
		g.setColor( 0x2C241C );
		// Each header cell is sized to its sample text plus 2, and the next cell starts 4 pixels
		// further on.
		g.fillRect( x, y, hintFont.stringWidth( name ) + 2, hintFont.height + 2 );

		hintFont.drawString( g, name, x + 1, y + 1, Graphics.TOP | Graphics.LEFT );

		x += hintFont.stringWidth( name ) + 4;

		name = LeaderboardRow.badgeSample;

		g.setColor( 0x2C241C );
		g.fillRect( x, y, hintFont.stringWidth( name ) + 2, hintFont.height + 2 );

		hintFont.drawString( g, name, x + 1, y + 1, Graphics.TOP | Graphics.LEFT );

		x += hintFont.stringWidth( name ) + 4;

		name = LeaderboardRow.nameSample;

		g.setColor( 0x2C241C );
		g.fillRect( x, y, hintFont.stringWidth( name ) + 2, hintFont.height + 2 );

		hintFont.drawString( g, name, x + 1, y + 1, Graphics.TOP | Graphics.LEFT );

		x += hintFont.stringWidth( name ) + 4;

		name = "  " + tabItems.elementAt( 5 ) + "  ";
		// last column fills the rest of the row
		int w = screenWidth - x - boxLeft - 2;
		g.setColor( 0x2C241C );
		g.fillRect( x, y, w, hintFont.height + 2 );

		hintFont.drawString( g, name, x + 1, y + 1, Graphics.TOP | Graphics.LEFT );

		int pointsW = hintFont.stringWidth( name );

		// draw list
		buttonList.paint( g, 0xCB4949, 0x812828, 0xC16D3F, true );
		String toPaint = null;

		String msg2 = null;
		String msg3 = null;
		// While a request is busy only the busy label is shown in the middle and both side keys
		// are blank; otherwise the side keys are set and select appears only when the highlighted
		// row is a LeaderboardRow.
		if ( busy3 || gameState.connection.busy )
		{
			msg2 =  resources.busyLabel;
		}
		else
		{
			if ( buttonList.items.size() > 0 )
			{
				if ( buttonList.items.elementAt( buttonList.selectedIndex ) instanceof LeaderboardRow )
				{
					msg2 =  resources.selectLabel;
				}
			}
			msg3 =  resources.leftKeyLabel;
			toPaint =  resources.rightKeyLabel;
		}

		paintHeader( g, msg3, msg2, toPaint );
	}

	/**
	 * The width is menuWidth plus cursorIndex padding on both sides; the caller's color is kept
	 * for the outline drawn at the end.
	 */
	private void drawButton( Graphics g, String label, boolean selected, int x, int y, int h )
	{
        int originalColor = g.getColor();

        if (selected)
        {
	        // vertical gradient, one line at a time
	        for (int i = 0; i < h; i++)
	        {
	            // Each row blends from RGB 239,24,77 at the top toward 167,16,56 at the bottom;
	            // with h 20 the last row, i 19, is 171,17,57.
	            int col =
					  ((239 - (72 * i / h)) << 16) |
	                  ((24 - (8 * i / h)) << 8) |
	                  (77 - (21 * i / h));
	            g.setColor(col);
	            g.fillRect(x, y + i, menuWidth + cursorIndex * 2, 1);
	        }
		}
        else
        {
			g.setColor(0x3C4D4E);
			g.fillRoundRect(x, y, menuWidth + cursorIndex * 2, h, 4, 4);
		}

		// Restoring here makes the outline below use the color the caller set, the highlight or
		// white.
		g.setColor(originalColor);

        int tw = bodyFont.stringWidth( label );
        if (currentFocus == focusedState)
        {
            // The label is only drawn while currentFocus equals focusedState; the outline is drawn
            // either way.
            bodyFont.drawString( g, label, x + cursorIndex, y + h / 2 - bodyFont.height / 2, Graphics.TOP );
        }

        g.drawRoundRect(x, y, menuWidth + cursorIndex * 2, h, 4, 4);
    }

    /**
     * Saves the caller's clip, draws the menu for the current mode and puts the clip back so later
     * drawing is not cut.
     */
    private void drawSideMenu(Graphics g)
    {
        int originalClipX = g.getClipX();
        int originalClipY = g.getClipY();
        int originalClipW = g.getClipWidth();
        int originalClipH = g.getClipHeight();

        switch ( mode )
        {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				// The menu is right-aligned with a 1 pixel margin, and its top moves up by
				// menuOffset from contentBottom.
				int x = screenWidth - menuWidth - cursorIndex * 2 - 1;
				int y = contentBottom - menuOffset; // vertical position of menu
				// Clipping at contentBottom makes the menu slide out: with menuOffset 0 the clip
				// is zero pixels tall and nothing is visible, and each added pixel of offset shows
				// one more row.
				g.setClip( x, y, menuWidth + cursorIndex * 2,  contentBottom - y );
				for ( int i = 0; i < labels.length; i++ )
				{
					g.setColor( selectedIndex == i ? 0x6C525A : 0xFFFFFF );
					drawButton( g, labels[i], (selectedIndex == i) ? true : false, x, y, contentTop );
					// Buttons stack by button height plus gap, using contentTop and pageIndex.
					y += contentTop + pageIndex;
				}
			break;

			// background with color
			case 5:
			{
				int panelX = screenWidth - menuWidth - cursorIndex * 2 - 1;
				int panelY = contentBottom - menuOffset; // vertical position of menu
				// The panel height fits every label line plus one padding step; the text starts
				// one padding step in from the top left corner.
				int panelH =  labels.length * hintFont.height + cursorIndex;
				g.setClip( panelX, panelY, menuWidth + cursorIndex * 2,  contentBottom - panelY );
				// paint decorations
				g.setColor( panelColor );
				g.fillRoundRect( panelX, panelY, menuWidth + cursorIndex * 2, panelH, 4, 4 );
				g.setColor( 0xFFFFFF );
				g.drawRoundRect( panelX, panelY, menuWidth + cursorIndex * 2, panelH, 4, 4 );

				panelX += cursorIndex;
				panelY += cursorIndex;

				for ( int i = 0; i < labels.length; i++ )
				{
					hintFont.drawString( g, labels[i], panelX, panelY, Graphics.TOP | Graphics.LEFT );
					panelY += hintFont.height;
				}
			}
			default:
			break;
		}

		g.setClip( originalClipX, originalClipY, originalClipW, originalClipH );
	}
}
