package com.altatro.redstar.client.Lounge;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.altatro.redstar.client.extra.LogMidlet;

/*
 * A player entry shown in the lounge lists
 */

public final class Player2
	implements ListItem {

	static String[] labels = {"ALIAS", "PASSWORD", "GENDER", "COUNTRY", "EMAIL", "TAG LINE", "RANK", "GAME"};
	static String[] countries = {
			"America", "Australia", "Brazil", "Canada", "China", "Germany", "Spain", "Finland",
			"France", "Great Britain", "Greece", "Hungary", "India", "", "Ireland", "Italy", "Japan",
			"Korea", "Malaysia","Mexico","Netherlands","Norway", "Poland", "Portugal", "Russia", "Singapore",
		"South Africa", "Sweden", "Thailand", "Ukraine"
	};

	static final String genderName( byte gender ) {

		if( gender == 'M' )
			 return "MALE";
		else if( gender == 'F' )
			 return "FEMALE";
		else
			 return "NOT SET";
	}

	static final String countryName( byte code ) {

		if( code >= countries.length ) return "";
		if( code == -1 ) return "NOT SET";

		return countries[code];
	}

	static String[] rankNames = {
		"noob", "noob with a name", "participant", "challenger",
		"player", "seasoned player", "skilled player", "almost good player", "shark" };
	static int[] rankThresholds = {};

	final void setRank( int rank ) {

		this.rank = rank;
		rankNumber = rankNumber( rank );
	}

	// index of the first threshold above the rank, else the last index
	static int rankNumber( int rank ) {

		for( int i = 0 ; i < rankThresholds.length ; i++ ) {
			if( rank < rankThresholds[i] ) return i;
		}

		return rankThresholds.length - 1;
	}

	// ***************************************

	boolean locked = false;

	int bestRank = Integer.MAX_VALUE;
	String gameName = "CUBED";

	public byte flagCode = 0;
	String email = "";
	byte genderCode = 32;
	byte type = 0;
	String password = null;

	public String alias = null;
	public String tagLine = "";
	public int rank = 0;
	public int rankNumber = 0;
	public int gameId = 0;

	byte flagIndex = 0;
	char[] flagChars = { '\u000e', '\u000f', '\u001a' };

	public static Vector players = new Vector();
	
	
	/*
	 * ListItem Specifics
	 */
	
	int padding = 2;

	public final void paint(Graphics g, int x, int y, int w, int index, int status) {
		
		// dims
		int rowHeight = getHeight(w);

		int drawX = x;
		int drawY = y;

		// icon
		drawX += 5;
		LoungeScreen.iconFont.drawChar(g, flagChars[this.flagIndex], drawX, drawY + rowHeight/2 - LoungeScreen.iconFont.height/2);
		drawX += LoungeScreen.iconFont.charWidth( '\u000e' ); 
		
		// alias
		LoungeScreen.bodyFont.drawString(g, this.alias, drawX, drawY + rowHeight/2 - LoungeScreen.bodyFont.height/2, Graphics.LEFT|Graphics.TOP);
		
	}
	
	public Player2() {
	}

	
	public final int getHeight(int w) {
		
		return LoungeScreen.bodyFont.height + padding;
		
	}
	
	public final boolean equals( Object o ) {
		
		try{
			if( !(o instanceof Player2) ) return false;
			String otherName = ((Player2)o).alias;
			if( otherName.equals( alias ) ) return true;
			else return false;
		}catch( Throwable t ) {
			LogMidlet.log("Player.equals() "+t);
			return false;
		}
	}

}
