package com.altatro.redstar.client.Lounge;

import javax.microedition.lcdui.Image;

/**
 * The game behind the lounge, as the lounge calls it: its shop items, help pages, profile extra,
 * starting a game and leaving.
 */
public interface Account
{
	/**
	 * Ends the suite: after the lounge has closed, from its Quit, and after its more-games
	 * request.
	 */
	void exitGame();

	/** Descriptions of the game's powerups sold in the shop, or null when there are none. */
	String[] getPowerupDescriptions();

	/** Names of the powerups: row 0 the first word, row 1 the second. */
	String[][] getPowerupNames();

	/** Titles of the game's help pages, listed after the lounge's own. */
	String[] getHelpTitles();

	/** Texts of the game's help pages, parallel to getHelpTitles. */
	String[] getHelpTexts();

	/** Icon of the game's extra profile row (its banner), or null for no such row. */
	Image getBannerImage();

	/** Label of the game's extra profile row. */
	String getTitle();

	/** True when the game has a banner: only then may the extra profile screen be left. */
	boolean hasBanner();

	/**
	 * Starts a game of the given level, also an accepted challenge's; a nonzero port hosts it, zero
	 * joins.
	 */
	void startGame(byte levelCode, int hostPort);
}
