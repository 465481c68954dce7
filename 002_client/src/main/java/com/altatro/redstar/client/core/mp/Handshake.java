/*
 * Runs the datagram handshake that opens or resumes a session on a Connection and writes the
 * outcome into its state and status fields. The constructor checks the target endpoint, takes a
 * saved token for it if the token is young enough, and resets buffers. sendRequest() then sends
 * the request up to 10 times and waits on lock between tries. onReceive() parses the reply,
 * records the status and redirect data, and wakes the sender. The outcome ends up in
 * session.state: 2 for success, 3 for error, 6 to try another named server, 7 to test a server.
 * onResult() later moves on from states 6, 7 and 9.
 */
package com.altatro.redstar.client.core.mp;

import com.altatro.redstar.client.Lounge.GameState;
import com.altatro.redstar.client.extra.RecordStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

final class Handshake {

    Connection session;
    /**
     * Set by onReceive when it has handled a reply; it stops the send loop, and any later replies
     * are ignored.
     */
    boolean responded;
    /**
     * Monitor the send loop waits on for up to 1000 ms per try; onReceive calls notify on it.
     */
    Object lock;
    /**
     * True when handshaking again with the current endpoint; channel 0 is then kept rather than
     * reset after success.
     */
    boolean sameTarget;
    /**
     * Counts calls to onResult since construction.
     */
    int attempts;
    /**
     * Chosen in each sendRequest; it tells onReceive whether the reply carries a new 8-byte token.
     */
    boolean demoMode;

    Handshake(Connection session, Endpoint serverEndpoint) {
        responded = false;
        sameTarget = false;
        attempts = 0;

        this.session = session;
        // State 1 and busy mark a handshake in progress; any rejected endpoint sets state 3 with
        // an invalid-server message.
        session.state = 1;
        session.busy = true;

        sameTarget = false;

        if (serverEndpoint == null) {
            if (session.endpoint == null) {
                // trying to use an invalid connection, halt
                session.statusText = Connection.TEXT_INVALID_SERVER;
                session.statusTitle = Connection.TITLE_HANDSHAKE_ERROR;
                session.state = 3;
                return;
            }
            // With no endpoint given, the current one is used again.
            serverEndpoint = session.endpoint;
            sameTarget = true;
        } else {
            if (!serverEndpoint.address.startsWith("datagram://")) {
                // trying to use an invalid connection, halt
                session.statusText = Connection.TEXT_INVALID_SERVER;
                session.statusTitle = Connection.TITLE_HANDSHAKE_ERROR;
                session.state = 3;
                return;
            }
            // trying to use a relay, halt
            if (serverEndpoint.relay) {
                session.statusText = Connection.TEXT_INVALID_SERVER;
                session.statusTitle = Connection.TITLE_HANDSHAKE_ERROR;
                session.state = 3;
                return;
            }
        }

        if (serverEndpoint != null) {
            // are we handshaking with last server again?
            if (serverEndpoint.equals(session.endpoint)) {
                // Session type 11 is set after a successful open, so this marks a repeat handshake
                // with an open session to the same server.
                if (session.getSessionType() == 11) {
                    session.lastServerTried = true;
                    // endpoints being the same means tokens should be the same
                    sameTarget = true;
                }
            } else {
                // A saved entry is an 8-byte timestamp followed by 8 token bytes, as written in
                // sendRequest. A token saved at 1000 with a lifetime of 60000 is used until 61000.
                session.lastServerTried = false;
                // look for a token saved for this server
                byte[] persisted = (byte[])session.savedTokens.get(serverEndpoint.key);
                if (persisted != null) {
                    try {
                        ByteArrayInputStream b = new ByteArrayInputStream(persisted);
                        DataInputStream d = new DataInputStream(b);
                        long time = d.readLong();
                        byte[] token = new byte[8];
                        d.read(token);
                        // load token if it is not too old
                        if (System.currentTimeMillis() - time <= session.tokenLifetime)
                            session.token = token;
                    } catch (Throwable t) {}
                }
            }
        }

        // reset request buffer
        session.resetRequests();

        // reset reply buffer
        attempts = 0;
        // Buffers are cleared before the new endpoint is stored.
        session.resetReplies(0);

        // store the server endpoint
        session.endpoint = serverEndpoint;
    }

    final void sendRequest() {
        // 100 means no error; onReceive changes it to 101, 102 or 103 on an error reply.
        session.handshakeStatus = 100;

        try {
            demoMode = false;

            // Without a token or an open session, the request carries identity strings in place of
            // a token and asks for a new token.
            if (session.token == null || !session.sessionOpen) {
                demoMode = true;
            }

            // build basic request
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);

            // message tag
            d.writeByte(-15);

            // request ID
            d.writeByte(Connection.nextRequestId);
            // The counter is static, so it is shared by every session; writeByte keeps only the
            // low 8 bits, so 256 is sent as 0.
            Connection.nextRequestId++;

            if (demoMode) {
                d.writeByte(0);
                d.writeUTF("Demo");
                d.writeUTF(session.clientName);
                d.writeUTF("N73");
                d.writeUTF(GameState.languages[GameState.languageIndex]);
                try {
                    DataInputStream uidDis = RecordStore.read("Uid");
                    if (uidDis != null)
                        d.writeUTF(uidDis.readUTF());
                    else
                        d.writeUTF("");
                } catch (Throwable t) {}
                try {
                    DataInputStream rpDis = RecordStore.read("rP");
                    if (rpDis != null) {
                        String rs1 = rpDis.readUTF();
                        String rs2 = rpDis.readUTF();
                        d.writeUTF(rs1);
                        d.writeUTF(rs2);
                    } else {
                        d.writeUTF("");
                        d.writeUTF("");
                    }
                } catch (Throwable t) {}
            } else {

                // With a token, the packet is tag, request id, 1 and the encoded token.
                d.writeByte(1);
                d.writeUTF(Connection.encodeToken(session.token));
            }

            byte[] r = b.toByteArray();

            // Send packet until answered, at most 10 times
            responded = false;
            lock = new Object();
            int tries = 0;
            // At most 10 sends about 1 s apart, so with no reply the handshake gives up after
            // roughly 10 s.
            while (!responded && tries < 10) {
                session.send(r, 0);

                tries++;
                synchronized (lock) {
                    lock.wait(1000);
                }
            }

            if (responded == true) {
                // A 103 clears both the live and saved token and starts over; since the token is
                // now null, the retry is in demo mode.
                if (session.handshakeStatus == 103) {
                    // bad session, clear it
                    session.token = null;
                    session.savedTokens.remove(session.endpoint.key);
                    sendRequest();
                    return;
                } else {
                    // Status 101 or 102 closes the session through finish().
                    if (session.handshakeStatus != 100) {
                        finish();
                    } else if (session.handshakeStatus == 100) {

                        // The key selector is saved so that a failed openChannel can put it back.
                        byte bk = session.keySelector;
                        if (!sameTarget) {
                            session.resetChannel(0);
                            session.clearChannel(0, false);
                        }
                        
                        // On success the token is saved with a timestamp, in the format the
                        // constructor reads.
                        if (session.openChannel(0)) {
                            // persist the token with a time stamp
                            try {
                                ByteArrayOutputStream persist = new ByteArrayOutputStream(16);
                                DataOutputStream pd = new DataOutputStream(persist);
                                pd.writeLong(System.currentTimeMillis());
                                pd.write(session.token);
                                session.savedTokens.put(session.endpoint.key, persist.toByteArray());
                            } catch (Throwable t) {}

                            // mark session open
                            session.sessionOpen = true;
                            session.sessionType = 11;
                            Connection.keepAliveTime = 18000;
                        } else { // failed

                            // restore the saved selector
                            session.keySelector = bk;

                            session.handshakeStatus = 101;
                            finish();
                        }
                    }

                    // see if anybody was waiting on the completed session
                    session.notifyWaiters();

                    // finished sending
                    session.busy = false;
                }
            } else {
                // Nothing came back after all tries.
                session.state = 3;
                finish();
            }
        } catch (Throwable t) {
            session.state = 3;
        }

        // deal with specifics of failure cases and redirect
        if (session.handshakeStatus == 102) {
            // 102 means the server asked for a test; state 7 hands the server data from onReceive
            // to the test step, and onResult handles its result.
            session.statusTitle = Connection.TITLE_NO_HANDSHAKE;
            session.detailTitle = Connection.TITLE_TEST_SERVER;
            session.detailText = Connection.TEXT_TEST_SERVER;
            session.state = 7;
        } else if (session.handshakeStatus != 100) {
            // Any other error status ends in state 3.
            session.state = 3;
        } else if (session.state != 3) {

            // A redirect comes first, then the last good server, which is tried once; state 6
            // leaves the next server name in statusText.
            if (session.redirectServer != null) { // try the newly named server
                session.statusTitle = Connection.TITLE_REDIRECT;
                session.statusText = session.redirectServer;
                session.redirectServer = null;
                session.state = 6;
            } else if (session.lastServerTried == false && session.lastGoodServer != null) { // try the last known good server
                session.statusTitle = Connection.TITLE_LAST_SERVER;
                session.statusText = session.lastGoodServer;
                session.lastGoodServer = null;
                session.lastServerTried = true;
                session.state = 6;
            } else { // nowhere else to go
                session.lastGoodServer = null;
                // success
                session.state = 2;
                session.sessionOpen = true;
            }
        }
    }

    /**
     * A reply starts with a UTF message. If it is not empty, it is an error with a code byte: 1
     * gives 103, 2 gives 102 plus server data, and any other code gives 101. If it is empty, the
     * reply holds the redirect and last-good server names (an empty name becomes null), then an
     * 8-byte token in demo mode, and the rest of the bytes are read and discarded.
     */
    final void onReceive(DataInputStream dis) {
        // The sender may resend before the first reply arrives, so duplicate replies are dropped
        // here.
        if (responded == true)
            return;
        try {
            String msg = dis.readUTF();
            if (msg.length() > 0) {
                // what kind of error?
                switch (dis.readByte()) {
                    default:
                        session.handshakeStatus = 101;
                        break;
                    case 1:
                        session.handshakeStatus = 103;
                        break;
                    case 2:
                        session.handshakeStatus = 102;
                        session.serverData = dis.readUTF();
                        break;
                }
                // tell state of failure happened
                session.statusTitle = Connection.TITLE_HANDSHAKE_ERROR;
                session.statusText = msg;
            } else {
                // read new endpoint
                session.redirectServer = dis.readUTF();
                if (session.redirectServer.length() == 0)
                    session.redirectServer = null;
                // read location of "last best" server to try next
                session.lastGoodServer = dis.readUTF();
                if (session.lastGoodServer.length() == 0)
                    session.lastGoodServer = null;

                byte[] rcId = null;
                if (demoMode) {
                    // read 8-byte session ID
                    byte[] token = new byte[8];
                    for (int i = 0; i < 8; i++)
                        token[i] = dis.readByte();
                    session.token = token;
                }
                // drain the remaining data
                if (dis.available() > 0) {
                    byte[] r = new byte[dis.available()];
                    dis.readFully(r);
                } else {
                    int b = dis.read();
                    ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                    DataOutputStream o = new DataOutputStream(bytesOut);
                    while (b != -1) {
                        o.writeByte(b);
                        b = dis.read();
                    }
                    byte[] r = bytesOut.toByteArray();
                }

            }
        } catch (Throwable t) {
            session.handshakeStatus = 101;
        }
        // Set even after a parse error, which gives status 101, so the sender stops retrying and
        // sees the failure.
        responded = true;
        try {
            synchronized(lock) {
                lock.notify();
            }
        } catch (Throwable t) {}
    }

    /**
     * Drops the saved token for this endpoint and sets a default message only when none was given,
     * then closes the session.
     */
    private void finish() {
        // erase saved token since last one was bad
        if (session.endpoint != null)
            session.savedTokens.remove(session.endpoint.key);
        // no message set so set a default message for this error case
        if (session.statusText == null || session.statusText.length() <= 0) {
            session.statusText = Connection.TEXT_INVALID_SERVER;
            // The title defaults only together with the text; a title set without a text is kept.
            if (session.statusTitle == null || session.statusTitle.length() <= 0)
                session.statusTitle = Connection.TITLE_HANDSHAKE_ERROR;
        }
        
        session.closeSession();
    }

    /**
     * Does nothing unless the state is 6, 7 or 9.
     */
    final void onResult(int status) {
        attempts++;

        if (session.state == 7 ||
            session.state == 6 ||
            session.state == 9) {
            if (session.handshakeStatus == 102) {
                // After a test request (102), status 1 moves to state 8 and reconnects; any other
                // status fails with the test-failed message.
                if (status == 1) {
                    session.state = 8;
                    session.reconnect();
                } else {
                    session.statusText = Connection.TEXT_TEST_FAILED;
                    session.statusTitle = Connection.TITLE_HANDSHAKE_ERROR;
                    session.state = 3;
                }
            } else {
                // Otherwise the last good server is tried once; after that the session counts as a
                // success and the status texts are cleared.
                if (session.lastServerTried == false && session.lastGoodServer != null) { // try last known-good server
                    session.lastServerTried = true;
                    session.statusTitle = Connection.TITLE_LAST_SERVER;
                    session.statusText = session.lastGoodServer;
                    session.lastGoodServer = null;
                    session.state = 6;
                } else {
                    // success
                    session.state = 2;
                    session.lastGoodServer = null;
                    session.statusTitle = null;
                    session.statusText = null;
                }
            }
        }
    }
}
