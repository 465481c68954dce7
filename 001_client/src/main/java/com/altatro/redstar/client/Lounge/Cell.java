package com.altatro.redstar.client.Lounge;

/**
 * The two shared caches that LoungeScreen.hide() drops to free memory. Nothing in this code base
 * fills them, so they stay null.
 */
final class Cell {

	static Object primaryCache;
	static Object secondaryCache;
}
