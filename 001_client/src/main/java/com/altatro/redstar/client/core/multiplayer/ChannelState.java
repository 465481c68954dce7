package com.altatro.redstar.client.core.multiplayer;

/**
 * Sequence numbers and windows of one reliable packet type on one channel.  Numbering starts
 * at 0 in both directions.
 */
final class ChannelState
	{
	/**
	 * Number of sent packets kept for resending.
	 */
	static int sendWindowSize = 32;
	
	/**
	 * Number of packets that can be held while an earlier one is missing.
	 */
	static int recvWindowSize = 32;
	
	/**
	 * The reliable packet type (-43..-34) this state belongs to.
	 */
	byte id;
	
	/**
	 * Sequence number of the next packet to send.
	 */
	int nextSendSeq = 0;
	
	/**
	 * Sequence number of the next packet to hand on.
	 */
	int nextRecvSeq = 0;
	
	/**
	 * Highest sequence number held in recvWindow.
	 */
	int highestRecvSeq = 0;
	
	/**
	 * Whether a packet is missing before the ones held in recvWindow.
	 */
	boolean outOfOrder = false;
	
	/**
	 * Packets received ahead of a missing one; slot 0 is nextRecvSeq.
	 */
	byte[][] recvWindow = new byte[recvWindowSize][];
	
	/**
	 * Sent packets, including their header, kept for resending.
	 */
	byte[][] sendWindow = new byte[sendWindowSize][];
	
	/**
	 * Slot of sendWindow the next sent packet goes to.
	 */
	int sendWindowPos = 0;
	
	ChannelState(byte id)
		{
		this.id = id;
		}
	}
