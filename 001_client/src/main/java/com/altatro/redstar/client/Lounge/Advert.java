package com.altatro.redstar.client.Lounge;

import com.altatro.redstar.client.core.multiplayer.NetworkManager;

/**
 * An advert named in the ad list; its files come through the parent's connection.
 */
public class Advert {

	String name;
	NetworkManager connection;

	public Advert(String name, byte location, Advertising parent) {
		this.name = name;
		connection = parent.connection;
	}
}
