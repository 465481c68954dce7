/*
 * Joins a lounge server: binds a local port, resets the lounge channel, then tries the given
 * server first and otherwise works through stored server info, the server list and probe results,
 * querying shuffled candidates until one accepts. Each query sends an HTTP GET with client
 * details, reads an 8-byte lounge key plus optional updated server list and game info, saves what
 * parses, opens the connection and waits for verification on channel 1. The result is left in
 * session.probeState: 2 when a lounge is joined, 3 when binding, list loading or every candidate
 * fails.
 */
package com.altatro.redstar.client.core.multiplayer;

import com.altatro.redstar.client.extra.HttpRequest;
import com.altatro.redstar.client.extra.RmsStore;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class ServerConnector
{
    NetworkManager session;
	ServerInfo server;
	
	public ServerConnector(NetworkManager session, ServerInfo server) {
		this.session = session;
		this.server = server;
	}

	final void connect() {
		try {
			boolean localSocketEstablished  = session.bindLocalPort();
			// Without a local port nothing else is attempted; only probeState changes.
			if (localSocketEstablished == false) {
				session.probeState = 3;
				return;
			}
			
			// notify the inactive pingLock mechanism
			synchronized(session.pingLock) {
				session.pingLock.notify();
			}

			// clear lounge
			session.clearChannel(1);
    		session.regenerateToken(1, true);
			
			// flags indicating whether already performed actions
			boolean detailsComplete = false;
			boolean listComplete = false;
			boolean bestSet = false;
			boolean bestTried = false;
			boolean successful = true;
			boolean detailsFailed = false;
			
			// reset the lounge if a lounge key is still held
			if (session.loungeKey != null) {
				session.resetLounge();
			}
			
			// load the server info and try the given server first
			session.loadServerInfo(false, true);
			// A successful query of the given server skips the whole candidate search below.
			if (this.server != null && queryServer(this.server)) {
				if (!session.loadServerInfo(false, false)) session.loadServerList(false);				
				session.sendProbes(true, 2, 300);
				session.loungeState = 11;
				session.loungeActive = true;
				session.probeState = 2;
				return;
			}
			// Each pass completes one fallback stage, so the loop runs at most four times. For
			// example, if loading info succeeds, pass 1 probes known servers; pass 2 loads the
			// list; if that fails, pass 3 reloads info and sets bestSet; pass 4 reloads the list
			// and sets bestTried.
			while (detailsComplete == false || listComplete == false || bestSet == false || bestTried == false) {				
				if (detailsComplete == false) {
					detailsComplete = true;
					if (session.loadServerInfo(true, false) == false) {
						detailsFailed = true;
						bestSet = true;
						// When info cannot load, the list becomes the only source; bestSet and
						// listComplete are marked done so later passes skip those stages.
						if (session.loadServerList(true) == false) {
							session.probeState = 3;
							return;
						} else {
							listComplete = true;
						}
					}
					successful = true;
				} else if (listComplete == false) {
					listComplete = true;					
					successful = session.loadServerList(true);
				}
				
				if (successful == false) {
					if (bestSet == false && detailsFailed == false) {
						session.loadServerInfo(true, false);
						bestSet = true;
					} else if (bestTried == false) {
						session.loadServerList(true);
						bestTried = true;
					}
				}
				
				// form list of candidate servers from probe results or server list
				Vector serverNumbers = new Vector();
				// After a failed stage candidates come from serverCandidates ids; otherwise fresh
				// probes are sent and the responding ids in knownBytes are used.
				if (successful == false) {
					for (byte i = 0; i < session.serverCandidates.size(); i++) {
						serverNumbers.addElement(new Byte(((ServerInfo)session.serverCandidates.elementAt(i)).id));
					}
				} else {
					session.sendProbes(false, 2, 350);
					serverNumbers = session.knownBytes;
				}
				
				// connect to each candidate server (randomized)
				serverNumbers = NetworkManager.shuffle(serverNumbers);
				for (int i = 0; i < serverNumbers.size(); i++) {
					try {
						byte serverSequenceNumber = ((Byte)serverNumbers.elementAt(i)).byteValue();
						ServerInfo candidateServer = session.findServer(serverSequenceNumber);
				        if (queryServer(candidateServer)) {
							if (!session.loadServerInfo(false, false)) session.loadServerList(false);
							
							session.sendProbes(true, 2, 300);
							session.loungeActive = true;
							session.loungeState = 11;
							session.probeState = 2;							
							return;
				        }  
					} catch (Throwable e) {
						;
					}
				}
				// Forces the next pass into the fallback branch above, since no candidate from
				// this pass was joined.
				successful = false;
			}
			session.probeState = 3;
		} catch (Throwable e) {;}
	}

    /**
     * Returns true only when sI is a lounge server with a base URL, the HTTP reply is 200 with a
     * body whose first byte is not negative, and verification on channel 1 succeeds; any exception
     * yields false.
     */
    private boolean queryServer(ServerInfo sI) {
		boolean error = false;
    	try { 
			if (sI == null || sI.baseUrl == null || Boolean.valueOf(sI.lounge).booleanValue() == false) {
				return false;
			}
			// request the lounge key and any updated server data from the server
			StringBuffer urlParams = new StringBuffer("");
			urlParams.append("&p=");
			urlParams.append("LG");
			urlParams.append("&c=");
			urlParams.append("Demo");  
			urlParams.append("&g=");
			urlParams.append(session.appId);
			if (null != session.clientVersion) {
				urlParams.append("&v=");
				urlParams.append(session.clientVersion);
			}
    		try {                       
                String reversedSDKVer = null;                                
   				urlParams.append("&sz=");
   				urlParams.append(reversedSDKVer);
            } catch( Throwable t ) {
            }

			if (session.loungeServerInfo != null) {
				urlParams.append("&tsL=");
				urlParams.append(session.loungeServerInfo);
			}
			if (session.gameServerInfo != null) {
				urlParams.append("&tsG=");
				urlParams.append(session.gameServerInfo);
			}
            try {
            	DataInputStream dataInstance = RmsStore.openStream("Uid");
                if (dataInstance != null) {
                	urlParams.append("&u=");
                	urlParams.append(NetworkManager.urlEncode(dataInstance.readUTF()));
                }
            } catch (Throwable e) {
                ;
            }
			urlParams.append("&l=");
			urlParams.append("Eng");
			// The final URL looks like baseUrl +
			// "/ServletMPG?t=lc&p=LG&c=Demo&g=<appId>&v=<version>...&l=Eng".
			String urlPara = "/ServletMPG";
			urlPara += "?t=lc";
			urlPara += urlParams.toString();
			
			byte[] data = HttpRequest.request(sI.baseUrl + urlPara, "GET", null, null, null);
			if (HttpRequest.responseCode != 200) {
				return false;
			}
			if (data == null) return false;

			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			// The first byte selects the reply form: negative aborts the query, 0 carries only the
			// lounge key, 1 adds the server list and game info sections.
			byte byteReceived = dis.readByte();
			if (byteReceived < 0) throw new IOException("LoungeConnector.connect(): Aos Error: " + byteReceived);
			if (byteReceived >= 0) {
				session.loungeActive = false;
				session.loungeKey = new byte[8];
				for (int h = 0; h < 8; h++) {
					session.loungeKey[h] = dis.readByte();
				}
			}
			
			byte[] serverListContent = null;
			byte[] gameInfoContent = null;
			String serverListChecksum = null;
			String gameInfoChecksum = null;
			if (byteReceived == 1) {
				String lsM = null;
				lsM = dis.readUTF();
				if (lsM.length() > 0)
				{
					serverListChecksum = lsM;
					int serverListLength = dis.readInt();
					// Checking against available bytes stops a corrupt length from allocating or
					// reading past the reply.
					if (serverListLength < 0 || serverListLength > dis.available()) {
						throw new IOException("invalid server list length: " + serverListLength);
					}
					serverListContent = new byte[serverListLength];
					for (int h = 0; h < serverListLength; h++) {
						serverListContent[h] = dis.readByte();
					}
				}
				String giM = null;
				giM = dis.readUTF();
				if (giM.length() > 0)
				{
					gameInfoChecksum = giM;
					int gameInfoLength = dis.readInt();
					if (gameInfoLength < 0 || gameInfoLength > dis.available()) {
						throw new IOException("invalid game info length: " + gameInfoLength);
					}
					gameInfoContent = new byte[gameInfoLength];
					for (int h = 0; h < gameInfoLength; h++) {
						gameInfoContent[h] = dis.readByte();
					}
				}
			}

			// Content is saved with its checksum only if it parses; the boolean selects server
			// list (true) or game info (false).
			if (serverListContent != null) {
				String listData = new String(serverListContent);
				if (session.parseServerList(listData, true)) {
					session.saveServerInfo(serverListChecksum, listData, true);
				}
			}
			if (gameInfoContent != null) {
				String gameData = new String(gameInfoContent);
				if (session.parseServerList(gameData, false)) {
					session.saveServerInfo(gameInfoChecksum, gameData, false);
				}
			}
			session.openConnection();
			session.loungeServer = sI;
			// A failed verification discards the new key and lounge server so no half-joined
			// lounge remains.
			if (session.waitForVerify(1) == false) {
				session.loungeActive = false;
				session.loungeKey = null;
				error = true;
				session.loungeServer = null;
			}
    	} catch (Throwable e) {
    		error = true;		
        }
		session.openConnection();
		if (error == false) {
			return true;
		}
		return false;
    }
}
