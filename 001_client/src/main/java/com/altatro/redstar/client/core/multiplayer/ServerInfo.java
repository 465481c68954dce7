package com.altatro.redstar.client.core.multiplayer;

/**
 * One lounge or game server from a server list: its datagram address, the base URL of its
 * HTTP side, and what its answer to the timed probe told us.
 */
public final class ServerInfo
	{
	/**
	 * Datagram address of the server, "datagram://host:port".
	 */
	public String address;
	
	/**
	 * Base URL of the server's HTTP side, "http://host[:port][/path]".
	 */
	public String baseUrl;
	
	/**
	 * Id sent in the probes.  Game servers count 1, 2, ... and lounge servers -1, -2, ...
	 */
	public byte id;
	
	/**
	 * Whether this is a lounge server.
	 */
	public boolean lounge;
	
	/**
	 * Round trip time of the timed probe in ms.
	 */
	public int latency;
	
	/**
	 * Number the server announced in its reply to the timed probe.
	 */
	public int serverType;
	
	/**
	 * Name the server announced in its reply to the timed probe.
	 */
	public String name;
	
	public ServerInfo(String address, String baseUrl)
		{
		this.address = address;
		this.baseUrl = baseUrl;
		}
		
	/**
	 * Two entries are the same server when they have the same datagram address.
	 */
	public boolean equals(Object o)
		{
		if (!(o instanceof ServerInfo))
			return false;
			
		return address == null ? ((ServerInfo) o).address == null : address.equals(((ServerInfo) o).address);
		}
		
	public int hashCode()
		{
		return address == null ? 0 : address.hashCode();
		}
	}
