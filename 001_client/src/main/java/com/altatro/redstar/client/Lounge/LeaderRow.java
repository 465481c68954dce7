/*
 * Paints one leaderboard row as columns: a number, a flag icon, a player name and a game column.
 * The values come from a shared players vector in which row entries start at element 6 and take
 * four elements per row. Column widths are measured from header strings in the lounge body font,
 * with a vertical divider drawn after each column.
 */
package com.altatro.redstar.client.Lounge;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.altatro.redstar.client.ui.Font2;

public final class LeaderRow implements ListItem {

	static Image flagSheet;

	static Font2 font;
	
	static String nameHeader = "  NAME      ";

	int padding = 2;
	Vector players;
	int index;
	int frameCounter = 0;
	
	public LeaderRow( Vector players, int index ) {
		
		this.index = index;
		this.players = players;

	}
	
	/**
	 * The index parameter only picks the stripe colour; the row's data comes from the index field.
	 */
	public final void paint(Graphics g, int x, int y, int w, int index, int status) {
	
		++frameCounter;
		// dims
		int rowHeight = getHeight( w );
		
		int bg = 0;
		if( index%2==0 ) bg = 0x9A2F2F;
		else bg = 0xA76A6A;
		
		// Status 2 paints black, and status 1 blinks, showing red for five of every ten paints
		// because frameCounter rises once per call.
		if( status == 2 ) bg = 0x0;
		else if( status == 1 && frameCounter%10 > 4 ) bg = 0xC10835;

		g.setColor( bg );
		g.fillRect( x, y, w, rowHeight );
		
		// draw at this col
		g.setColor( 0x648164 );
		
		int top = y;
		int textY = y + ( (rowHeight/2) - (LeaderRow.font.height/2) );

		String rankHeader = " RANK ";
		int rankWidth = LoungeScreen.bodyFont.stringWidth( rankHeader );
		
		// Row fields sit at index*4+6: +0 this number, +1 name, +2 game, +3 flag. For example, row
		// 2 reads elements 14 to 17.
		int winnings = ((Integer) players.elementAt( this.index*4 + 6 + 0 )).intValue();
		String rankStr = ""+winnings; 
		LeaderRow.font.drawString(g,rankStr,x+rankWidth/2,textY,Graphics.TOP|Graphics.LEFT);
		
		x += LoungeScreen.bodyFont.stringWidth(rankHeader);
		
		g.drawLine(x,top,x,top+rowHeight-1);
		x+=4;
		
		String flagHeader = " FLAG ";
		x += ( LoungeScreen.bodyFont.stringWidth( flagHeader ) );
		g.drawLine(x, top, x, top+rowHeight-1 );
		
		//now draw flag icon in 16 x 11 pixels
		
		// cache clip
		int originalX = g.getClipX();
		int originalY = g.getClipY();
		int originalW = g.getClipWidth();
		int originalH = g.getClipHeight();
		
		int xOffset = x-LoungeScreen.bodyFont.stringWidth( flagHeader )/2 - 8;
		int yOffset = top+rowHeight/2 - 5;
		// The clip shows one 16 by 11 tile, and the sheet is shifted left by flag*16, so flag 3
		// draws it 48 pixels left and only that tile shows.
		g.setClip( xOffset, yOffset, 16, 11 );

		byte flag = ((Byte) players.elementAt( this.index*4 + 6 + 3 ) ).byteValue();
		if( flag!=-1 )
			g.drawImage( LeaderRow.flagSheet, xOffset - flag*16, yOffset, Graphics.TOP|Graphics.LEFT);

		// restore clip
		g.setClip(originalX, originalY, originalW, originalH);
		
		x+=4;
		
		String playerName = (String) players.elementAt( this.index*4 + 6 + 1 );
		LeaderRow.font.drawString(g, playerName, x+rankWidth/5,textY,Graphics.TOP|Graphics.LEFT);
		
		x += LoungeScreen.bodyFont.stringWidth( nameHeader );
		g.drawLine(x, top, x, top+rowHeight-1 );
		
		x+=10;
		String gameName = "  "; // formatting spaces
		// Element 1 decides how the game column is read: type 0 holds an Integer and any other
		// type a String.
		byte type = ((Byte)players.elementAt(1)).byteValue();
		if( type == 0 ) gameName+=((Integer)players.elementAt( this.index*4 + 6 + 2 )).intValue();
		else gameName+=(String)players.elementAt( this.index*4 + 6 + 2 );
		
		LeaderRow.font.drawString(g, gameName, x, textY, Graphics.TOP|Graphics.LEFT);

	}
	
	public final int getHeight(int w) {
		
		return font.height + padding;
	}
	

}
