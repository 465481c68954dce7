package com.altatro.redstar.client.core.multiplayer;

import com.altatro.redstar.client.extra.RmsStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Performs the login handshake with a game server, or with the previously
 * joined game server when 'null' is given as the server.
 */
public final class LoginHandshake
{	
	/**
	 * Owning network manager
	 */
	NetworkManager session;
	
	/**
	 * Whether the login has been responded or not
	 */
    boolean responseReceived = false;
    
    /**
     * Internal thread waiting object
     */
    Object lock;
    
    /**
     * Whether performing a same server based login 
     */
    boolean sameServer = false; // if performing a same server connection
    
    /**
     * Whether performing a demo login sequence
     * @see #performLogin
     */
    boolean demoLogin;
    
    /**
     * Number of onStep calls
     */
    int callCount = 0;

    /**
     * Leaves connectState at 3 with an error text and returns early when no server can be chosen;
     * on that path gameServer, the ping count and errors are not reset.
     */
    public LoginHandshake (NetworkManager session, ServerInfo server)
    {		
        this.session = session;
    	session.connectState = 1;
		session.cancelSend = true;
		
		// determine the server to which the connect will be performed
		sameServer = false;
		if (server == null) {
			// fall back to the previously joined game server
			if (session.gameServer == null) {
				session.errorText = "unable to connect to server";
				session.errorTitle = "Error";
				session.connectState = 3;
				return;
			} else {
				server = session.gameServer;
				sameServer = true;
			}
		} else {
			// ensure the specified server is defined by a 'datagram://' URL and isnt a `lounge` server
			if (!server.address.startsWith("datagram://") || server.lounge) {
				session.errorText = "unable to connect to server";
				session.errorTitle = "Error";
				session.connectState = 3;
				return;					
			}
		}
		if (server != null) {			
			if (server.equals(session.gameServer)) {
				// specified the current game. only allow to re-join if the game is still in progress
				if (session.getGameState() == 11) {
					session.cancelRequested = true;
					sameServer = true;
				}
			} else {
                // Check if the user has recently joined the game
                session.cancelRequested = false;
				// A rejoin entry is 16 bytes: an 8-byte millisecond timestamp followed by the
				// 8-byte game key, as written in performLogin. The key is restored only while the
				// entry's age is at most gameReplyTimeout. For example, with an entry 5000 ms old
				// and a timeout of 10000, the key is restored. Read errors are ignored, and
				// gameKey keeps its previous value.
				byte[] gameKeyBytes = (byte[])session.requestMap.get(server.baseUrl);
				if (gameKeyBytes != null) {
					try {
	                    ByteArrayInputStream in = new ByteArrayInputStream(gameKeyBytes);
	                    DataInputStream dis = new DataInputStream(in);
	                    long connectTime = dis.readLong();
	                    byte[] gameKey = new byte[8];
	                    dis.read(gameKey);
	                    long currentTime = System.currentTimeMillis();
	                    // allow rejoin if the stored key is recent enough
	                    if (currentTime - connectTime <= session.gameReplyTimeout) {
	                    	session.gameKey = gameKey;
	                    }
	                } catch (Throwable e) {
	                    ;
	                }					
				}
			}
		}
		
		// reset the session state for the new login
    	session.clearErrors();
    	callCount = 0;
		session.resetPingCount(0);
		session.gameServer = server;
	}

	/**
	 * Performs the Login sequence to establish a game session with the server.
	 * Two login sequences are supported: 
	 * 		- demo login - sends the client details, performed when no game key
	 * 		  is held or the game is not active
	 * 		- key login - sends the held game key
	 * The login request is sent up to 10 times, waiting up to 1000ms each time
	 * for the login response.
	 */
    public final void performLogin ()
    {
    	responseReceived = false;
        // onResponse notifies on this object, so it must exist before the first send.
        lock  = new Object();
    	session.pendingFlag = 100;
        try { 
	    	demoLogin = false;
	    	if (session.gameKey == null || session.gameActive == false) {
	    		// perform demo login
	    		demoLogin = true;
	    	}
	    		    	
	    	// send a login request
	        ByteArrayOutputStream byteOS = new ByteArrayOutputStream();
	        DataOutputStream out = new DataOutputStream(byteOS);
	        // write the login request
	        out.writeByte(-15);
	        // write and advance the request counter
	        out.writeByte(NetworkManager.STATUS_IDLE);
	        // This counter is static, so it is shared by every session. Only its low 8 bits are
	        // written. Retries below resend the same bytes and so carry the same counter value.
	        NetworkManager.STATUS_IDLE++;
	        // The order of these writes is the order of the fields in the request. The type byte 0
	        // or 1 tells which layout follows.
	        if (demoLogin) {
	    		out.writeByte(0);
	    		out.writeUTF("Demo");           			// the connector identifier
	    		out.writeUTF(session.clientVersion);   		// the client version number string
	    		out.writeUTF("LG");    						// the specified session platform
	    		out.writeUTF("Eng");							// the specified language code	    		    		
	            try {
	            	DataInputStream id = RmsStore.openStream("Uid");
	                if (id != null) {
	                	// write the stored unique id
	                	out.writeUTF(id.readUTF());
	                } else {
	                	// send empty unique id
	                	out.writeUTF("");
	                }
	            } catch (Throwable e) {
	                out.writeUTF("");
	            }
	            try {
	            	DataInputStream readr = RmsStore.openStream("rP");
	                if (readr != null) {
	                	// write the two stored values
	                	String first = readr.readUTF();
	                	String second = readr.readUTF();
	                	out.writeUTF(first);
	                	out.writeUTF(second);
	                } else {
	                	// send two empty values
	                	out.writeUTF("");
	                	out.writeUTF("");
	                }
	            } catch (Throwable e) {
	                out.writeUTF("");
	                out.writeUTF("");
	            }
	            out.writeUTF("");
	        } else {
	    		out.writeByte(1);
	    		out.writeUTF(NetworkManager.toHex(session.gameKey));
	        }
	        
			// attempt to send content to the server up to 10 times with timeout of 1s
	    	byte[] content = byteOS.toByteArray();
	        responseReceived = false;
	        lock = new Object();
	        // Sends the request at most 10 times, with a 1000 ms wait each, so about 10 s at most.
	        // The flag is checked as well as the wait, because a notify issued before wait()
	        // begins is lost; such a loss costs at most one extra second.
	        for (int i = 0; responseReceived == false && i < 10; i++) {
	        	session.sendUnreliable(content, 0);
	    		// wait upto '1' second for the login response
	    		synchronized(lock) { lock.wait(1000); }
			}
			if (responseReceived == false) {
				session.connectState = 3;
				reportConnectionError();
			} else {
				// The recursive call runs with gameKey set to null, so it performs a demo login.
				if (session.pendingFlag == 103) {
					// the game key was rejected - forget it and login again as a new player (demo login)
					session.gameKey = null;
					session.requestMap.remove(session.gameServer.baseUrl);
					performLogin();
					return;
				} else if (session.pendingFlag != 100) {
					reportConnectionError();
				} else if (session.pendingFlag == 100) {
					// if the session is not via a previous join, clear the game channel
					byte prevGameToken = session.gameToken;
					if (!sameServer) {
						session.clearChannel(0);
						session.regenerateToken(0, false);
					}
					if (session.waitForVerify(0) == true) {		
			            try {
			            	// store the joined game with the current time (used to permit a quick re-join)
			            	ByteArrayOutputStream bOS = new ByteArrayOutputStream(16); 
			                DataOutputStream daos = new DataOutputStream(bOS);
		                    daos.writeLong(System.currentTimeMillis());
			                daos.write(session.gameKey);
			                session.requestMap.put(session.gameServer.baseUrl, bOS.toByteArray());
			            } catch (Throwable e) {
			                ;
			            }
			            session.gameActive = true;
			            session.gameState = 11;
			            // A static field, so this changes the keep-alive interval for all
			            // sessions.
			            NetworkManager.keepAliveInterval = 18000;
					} else {
						session.gameToken = prevGameToken;
		                session.pendingFlag = 101;
						reportConnectionError();
					}
	        	}
	        	// Runs after any response, including failures and rejected verification.
	        	session.openConnection();
	        	session.cancelSend = false;
	        }
        } catch (Throwable e) {
            session.connectState = 3;
        } 
    
        // handle the login based on the login result
        if (session.pendingFlag == 102) {
            session.errorTitle = "upgrade midlet";
            session.infoTitle = "No";
            session.infoText = "Ok";
            session.connectState = 7;
        } else if (session.pendingFlag != 100) {
	        session.connectState = 3;
        } else {
    		// A lounge message is shown before the game message. onStep shows a pending gameName
    		// once this dialog is dismissed, unless cancelRequested is set.
    		if (session.connectState != 3) {
    			if (session.loungeName != null) {
                    session.errorTitle = "advice of charge";
        			session.errorText = session.loungeName;
        			session.loungeName = null;
        			session.connectState = 6;
    			} else if (!session.cancelRequested && session.gameName != null) {
                    session.errorTitle = "server message";
        			session.errorText = session.gameName;
        			session.gameName = null;
        			session.cancelRequested = true;
        			session.connectState = 6;
    			} else {
	    			session.gameName = null;
    				session.connectState = 2;
	    			session.gameActive = true;
    			}
    		}
        }
	}

    /**
     * Reads the login response and wakes the thread waiting for it.
     */
    final void onResponse (DataInputStream dis)
    {
		// Later replies to resent requests are ignored until performLogin resets the flag.
		if (responseReceived) return;
        try {
        	// Response layout: a UTF error text. If it is non-empty, a type byte follows (1
        	// rejected key, 2 upgrade followed by a UTF URL). Otherwise: lounge name, game name
        	// (empty becomes null), 8 key bytes on demo logins only, then any bytes up to the end.
        	String error = dis.readUTF();
        	if (error.length() > 0) {
        		switch (dis.readByte()) {
        		case 1:
        			session.pendingFlag = 103;
        			break;
        		case 2:
        			session.pendingFlag = 102;
        			session.platformUrl = dis.readUTF();
        			break;
        		default:
        			session.pendingFlag = 101;
        		}
                session.errorTitle = "Error";
        		session.errorText = error;
        	} else {
        		session.loungeName = dis.readUTF();
        		if(session.loungeName.length() == 0) {
        			session.loungeName = null;
        		}
    			session.gameName = dis.readUTF();
    			if(session.gameName.length() == 0) {
    				session.gameName = null;
    			}
    			
    			// check if key was returned in the demo login
    			byte[] gameKey = null;
    			if (demoLogin) {
        			gameKey = new byte[8];
        			for (int i = 0; i < 8; i++) {
        				gameKey[i] = dis.readByte();
        			}
        			session.gameKey = gameKey;
    			}
    			
    			// read the remaining content
	    		byte[] data = null;
	            int nextByte;
	    		nextByte = dis.read();
	            if (nextByte != -1) {
	                ByteArrayOutputStream bOS = new ByteArrayOutputStream();
	                DataOutputStream daos = new DataOutputStream(bOS);
	                do {
	                	daos.writeByte(nextByte);
	        			nextByte = dis.read();
	                } while (nextByte != -1);
	                data = bOS.toByteArray();
	            }
    		}
        } catch (Throwable e) {
        	// invalid login response
    		session.pendingFlag = 101;
        } 
    	// signal the thread waiting on this response
        responseReceived = true; 
        	try {
				synchronized(lock) {
		            lock.notify(); 
				}
			} catch (Throwable e) {
				;
			}
	}

    /**
     * Uses gameServer.baseUrl, so gameServer must be non-null. A default title is set only when
     * the text was also empty.
     */
    private void reportConnectionError ()
    {
    	// forget the stored rejoin entry
    	session.requestMap.remove(session.gameServer.baseUrl);
    	
    	// set default error message if one isnt defined
    	if (session.errorText == null || session.errorText.length() <= 0) {
            session.errorText = "unable to connect to server";
    		if (session.errorTitle == null || session.errorTitle.length() <= 0) {
	            session.errorTitle = "Error";
    		}
    	}
    	session.resetGame();
    }

    /**
     * Handles a key press while one of the login dialogs is shown.
     */
    final void onStep (int keyPressed)
    {
    	callCount++;
    	// Only the dialog states 7, 6 and 9 react to keys; other states only count the call.
    	if (session.connectState == 7
    	 || session.connectState == 6		
    	 || session.connectState == 9) {
	        if (session.pendingFlag == 102) {
	        	// Key 1 accepts the upgrade; any other key ends the login with an error.
	        	if (keyPressed == 1) {
		        	session.connectState = 8;
		        	session.openPlatformUrl();
	    		} else {
	    			session.errorText = "Game needs to be updated to play";
	    			session.errorTitle = "Error";
			    	session.connectState = 3;
	    		}
	        } else {
    			if (!session.cancelRequested && session.gameName != null) {
	    			session.cancelRequested = true;
	                session.errorTitle = "server message";
	    			session.errorText = session.gameName;
	    			session.gameName = null;
		        	session.connectState = 6;
    			} else {
		        	session.connectState = 2;
	    			session.gameName = null;
	    			session.errorTitle = null;
	    			session.errorText = null;
    			}
	        }
    	}
    }
}
