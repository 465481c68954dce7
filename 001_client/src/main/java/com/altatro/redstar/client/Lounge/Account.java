package com.altatro.redstar.client.Lounge;

import javax.microedition.lcdui.Image;

/**
 * The game behind the lounge, as the lounge calls it: its shop items, help pages, profile extra,
 * starting a game and leaving.
 */
public interface Account
{
	/** Ends the suite after the lounge has closed. */
	void close();

	/** Ends the suite from the lounge's Quit. */
	void exit();

	/** Ends the suite after the lounge's more-games request. */
	void finish();

	/** Descriptions of the game items sold in the shop, or null when there are none. */
	String[] getGameItems();

	/** Names of the game items: row 0 the first word, row 1 the second. */
	String[][] getItemColumns();

	/** Titles of the game's help pages, listed after the lounge's own. */
	String[] getExtraNames();

	/** Texts of the game's help pages, parallel to getExtraNames. */
	String[] getExtraValues();

	/** Icon of the game's extra profile row, or null for no such row. */
	Image getExtraIcon();

	/** Label of the game's extra profile row. */
	String getExtraLabel();

	/** True once the extra profile screen may be left. */
	boolean isReady();

	/** Starts a game of the given level; a nonzero port hosts it, zero joins. */
	void startGame(byte levelCode, int hostPort);

	/** Starts an accepted challenge's game, as startGame. */
	void startChallenge(byte levelCode, int hostPort);
}
