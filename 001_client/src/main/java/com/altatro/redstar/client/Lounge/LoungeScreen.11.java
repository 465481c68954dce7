package com.altatro.redstar.client.Lounge;

import com.altatro.redstar.client.core.multiplayer.Connection;
import com.altatro.redstar.client.extra.Callback;
import com.altatro.redstar.client.extra.Log;
import com.altatro.redstar.client.ui.Font2;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Lounge screen that exchanges chat, buddy, profile and challenge packets over Connection.
 * processPackets dispatches each incoming packet by its first byte.
 */
public final class LoungeScreen implements CommandListener,
                                                Callback,
                                                Runnable
{

    MIDlet midlet;
    public static boolean sfxOn = true;
    Connection connection;
    int pendingCount;
    int counter;
    long lastUpdateTime = 0L;
    boolean busy = false;
    public static Font2 headerFont;
    public static Font2 titleFont;
    String[] profileMenuItems = {
        "STATS", "EDIT PROFILE",
    };
    String[] menuItems;
    String[] labels;
    String backLabel;
    Advertising activeMenu;
    byte state;
    Vector chatMembers;
    ListView chatList;
    int lobbyRoomId;
    int chatRoomId;
    int maxDepth;
    int currentRoomId;
    ListView buddyList;
    boolean autoAccept;
    boolean boxBuilt;
    String buddyName2;
    boolean sendingRequest;
    boolean buddyOnline;
    boolean connecting;
    ListView actionState;
    Vector messages;
    boolean blink;
    Player2 challengeTarget;
    boolean challengeActive;
    boolean challengeAccepted2;
    boolean challengeInitSent;
    int activeIndex;
    boolean challengeAborted;
    boolean allowGroup;
    byte challengeType;
    public Player2 localPlayer;
    boolean inputVisible;
    Account account;
    byte challengeSlot;
    byte[] extraData;
    boolean closing2;
    String buddyNameText;
    /**
     * These defaults apply until a -21/0 packet replaces the whole array with the server's list.
     */
    static int[] digigoodPrices = {
        3, 5, 8, 10, 10, 20,
    };
    int moreFromIndex;
    int scrollPosition;

    private void addMessage2(ChatMessage message)
    {
        // Messages already held, compared with equals, are ignored, so a resent batch does not add
        // duplicates.
        if (!messages.contains(message)) {

            if (message.flag)
                queueMessage("new message");
            messages.addElement(message);
            actionState.moveSelection(-2);
            if (message.flag) {
                blink = true;
                queueMessage("new message");
            }
        }
    }



    private void sendCommand(String commandText)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try {
            // The header bytes 1,1 match the type 1 / subtype 1 branch in processPackets that
            // hands text to processChatMessage.
            out.writeByte((byte)1);
            out.writeByte((byte)1);

            out.writeUTF(commandText);
            connection.sendRaw(bytes.toByteArray(),  1);
        }
        catch (Throwable e) {
            LogMidlet.log("Lounge.sendJoinChatRoom() " + e);
            e.printStackTrace();
        }

    }



    private void sendProfileDetails(Player2 target)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try  {
            // The header bytes 1,17 match the type 1 / subtype 17 branch in processPackets. The
            // fields below must stay in this order.
            out.writeByte((byte)1);
            out.writeByte((byte)17);
            out.writeUTF(localPlayer.alias);
            out.writeUTF(localPlayer.gameName);
            out.writeInt(localPlayer.rankNumber);
            out.writeByte(localPlayer.genderCode);
            out.writeByte(localPlayer.type);
            out.writeUTF(localPlayer.tagLine);

            // With no target the profile is broadcast; otherwise it goes only to the target's
            // bestRank, cast to a byte.
            if (target != null) {
                connection.sendFramed(bytes.toByteArray(),(byte)target.bestRank,  1);
            } else {
                connection.sendRaw(bytes.toByteArray(),1);
            }
        }
        catch (Throwable e)  {
            LogMidlet.log("Lounge.sendProfileDetails() " + e);
        }

    }

    private void sendJoinRoom(boolean direct,
                              int roomId
    )
    {
        // A direct join resets the lists and marks the lobby as the current room. processRoomJoin
        // relies on this to recognise the reply.
        if (direct) {
            currentRoomId = lobbyRoomId;
            clearAllLists();
        }

        // A non-direct join expects a game slot in reply, and processRoomJoin reads it only while
        // busy is true.
        busy = !direct;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        try {
            out.writeByte((byte)-4);

            // A roomId of 0 sends the request with no id field at all.
            if (roomId != 0) {
                out.writeInt(roomId);
            }

            connection.sendRaw(bytes.toByteArray(), direct ? 1 : 0);
        }
        catch (Throwable e) {
            LogMidlet.log("Lounge.sendJoinRoom() " + e);
            e.printStackTrace();
        }

    }



    private void dismissDialog()
    {
        sendingRequest = false;
        allowGroup = false;
        // currentRoomId falls back to maxDepth and the member list is emptied, so a later join
        // reply is not mistaken for a chat join.
        connection.sendRaw(new byte[] { -5, -2 }, 1);
        currentRoomId = maxDepth;
        chatMembers.removeAllElements();
        chatList.moveSelection(-2);
    }

    private void processPackets()
    {
        byte[] data = connection.pollMessage(1);
        int type2 = 0;

        if (data == null)
            data = connection.pollMessage(0);

        // Packets on channel 1 are drained before channel 0 is polled. The loop stops as soon as
        // closing2 is set, so packets after the one that starts a game stay unread.
        while (!closing2 && (data != null)) {

            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream packetIn = new DataInputStream(stream);
            byte type = 0;
            byte subtype = 0;
            int flag = 0;
            String sender = null;

            try {
                type = packetIn.readByte();

                // a packet addressed by name carries the sender's name before its real type
                if (type == -82) {
                    sender = packetIn.readUTF();
                    type = packetIn.readByte();
                }

                // A -7 prefix is stripped, and flag becomes 1. A profile packet marked this way is
                // passed to processProfileDetails with false instead of true.
                if (type == (byte)-7) {
                    type = packetIn.readByte();
                    flag = 1;
                }

                if (type == (byte)-30) {

                    if (challengeActive)
                    {
                        challengeAborted = true;
                        sendChallengeFailure2(challengeTarget.alias,
                                false);
                    }
                } else if (type == (byte)-27) {
                    activeMenu.processAdInfo(packetIn);
                } else if (type == (byte)-24) {
                    processCommPacket(packetIn);
                } else if (type == (byte)-26) {
                    processBuddyUpdates(packetIn);
                } else if (type == (byte)-25) {
                    loadState(packetIn);
                } else if (type == (byte)51) {
                    // sender is null unless the packet carried the -82 name prefix.
                    processChallenge(packetIn, sender);
                } else if (type == (byte)1) {
                    subtype = packetIn.readByte();
                    switch (subtype)  {
                        case 17:
                            processProfileDetails(packetIn, flag == 0);
                            break;
                        case 1:
                            processChatMessage(packetIn);
                            break;
                    }
                } else if (type == (byte)-4) {
                    processRoomJoin(packetIn);
                } else if (type == (byte)-5) {
                    // The first byte is skipped; the second names the member to remove.
                    packetIn.readByte();
                    removeChatMember(packetIn.readByte());
                } else if (type == (byte)-21) {
                    processPrices(packetIn);
                } else {
                    if (type == (byte)-94 ) {
                        type2 = packetIn.readByte();
                        switch (type2) {
                            case 0:  // page of player names
                                // A page of names is only used while state is 31. In any other
                                // state the rest of the packet is ignored.
                                if (state == 31) {
                                    connecting = false;
                                    // The count is a signed byte, so values above 127 read as
                                    // negative and add no players.
                                    byte count = (byte)packetIn.readByte();
                                    int from = packetIn.readInt();
                                    Player2 player2;
                                    moreFromIndex = from;
                                    scrollPosition = packetIn.readInt();

                                    if (from > 0) {
                                        chatList.items.addElement(new LabelItem(0, (new StringBuffer()).append("").append("GET MORE PLAYERS").toString()));
                                    }

                                    for (int i = 0; i < count; i++) {
                                        player2 = new Player2();
                                        player2.flagIndex = 1;
                                        player2.alias = packetIn.readUTF();
                                        chatList.items.addElement(player2);
                                    }

                                    // scrollPosition holds the total count sent by the server. For
                                    // example, from=20, count=10, total=45 adds the top label
                                    // because from > 0, and the bottom label because 30 < 45.
                                    if (from + count < scrollPosition) {
                                        chatList.items.addElement(new LabelItem(1, (new StringBuffer()).append("").append("GET MORE PLAYERS").toString()));
                                    }

                                    if (inputVisible) {
                                        chatList.moveSelection(-2);
                                    }
                                }
                                break;
                        }
                    }
                }
            }
            catch (Throwable e) {
                LogMidlet.log((new StringBuffer()).append("Lounge.processPackets() COMM: ").append(type).append("type ").append(subtype).append(",").append(e).toString());
                e.printStackTrace();
            }
            data = connection.pollMessage(1);

            if (data == null)
                data = connection.pollMessage(0);
        }


    }

    private void processPrices(DataInputStream in) {
        try {
            byte type = in.readByte();
            if (type == 0) {
                byte count = in.readByte();
                // The old price array is replaced before any price is read, and its length comes
                // only from the server. A negative count throws here and ends in the catch below.
                digigoodPrices = new int[count];
                for (int i = 0; i < count; i++) {
                    digigoodPrices[i] = in.readInt();
                }

            } else if (type == 1) {
                String message = in.readUTF();
                // An empty message keeps the previous buddyNameText.
                if (message.length() > 0) {
                    buddyNameText = message;
                }
                connecting = false;
            }
        } catch (Throwable e) {
            LogMidlet.log("Lounge.processDigigoodPrices()");
            connecting = false;
            buddyNameText = "an error occurred";
        }

    }




    private void processRoomJoin(DataInputStream in)
    {
        try {
            // busy is set only by a non-direct sendJoinRoom, so this reply carries a game slot
            // rather than a chat room join.
            if (busy) {
                challengeSlot = in.readByte();
                extraData = null;
                if (in.available() > 0) {
                    extraData = new byte[in.available()];
                    in.readFully(extraData);
                }
                busy = false;

                if (!challengeActive) {
                    // Setting closing2 ends the processPackets loop once this packet returns, so
                    // nothing more is handled after the game starts.
                    closing2 = true;
                    // In connection modes 11 and 13, the bytes -24,6,0 are sent before the game
                    // starts.
                    if (connection.getLoungeState() == 11 || connection.getLoungeState() == 13)
                        connection.sendRaw(new byte[] {-24, 6, 0}, 1);
                    localPlayer.flagIndex = 2;
                    account.startGame(challengeSlot, 0);
                    return;
                }
                sendChallengeInit();
                if (challengeAccepted2) {
                    // Only challenge type 0 starts the game here, using activeIndex. Types 1 and 2
                    // are completed on the chat join path below.
                    if (challengeType == 0) {
                        if (autoAccept)
                            dismissDialog();
                        closing2 = true;
                        account.startGame(challengeSlot, activeIndex);
                    }
                    clearSelection();
                }
                return;
            }
            // sendJoinRoom(true, ...) sets currentRoomId to lobbyRoomId, so a match here means
            // this reply answers that chat join. Any other unsolicited join is left again through
            // dismissDialog.
            if (currentRoomId == lobbyRoomId) {
                autoAccept = true;
                currentRoomId = chatRoomId;
                addChatMessage(new ChatMessage(null,
                                           "you have joined chat",
                                           0,
                                           0,
                                           null,
                                           null));
                sendProfileDetails(null);
                chatMembers.addElement(localPlayer);
                chatList.moveSelection(-2);
                if (challengeType == 1 || challengeType == 2) {
                    sendChallengeInit();
                    if (challengeAccepted2) {
                        clearSelection();
                        changeStage((byte)2);
                        allowGroup = true;
                    }

                }
                return;
            }
            dismissDialog();
            return;
        }
        catch (Throwable e) {
            // On any read failure the pending game join is cleared and an active challenge is
            // reported as failed. In chat the room is left through dismissDialog; otherwise the
            // same -5,-2 bytes go out on channel 0.
            if (busy) {
                busy = false;
                if (challengeTarget != null)
                    sendChallengeFailure2(challengeTarget.alias,
                                          false);
            }
            if (autoAccept)
                dismissDialog();
            else
                connection.sendRaw(new byte[] {-5, -2}, 0);

            changeStage((byte)1);
            clearSelection();
            showNotice("ERROR", "failed when connecting to server", false);
            LogMidlet.log((new StringBuffer()).append("Lounge.processRoomJoin() ").append(e).toString());
            e.printStackTrace();
        }
    }



    private void sendChallengeInit()
    {
        LogMidlet.log("Lounge.sendChallengeInitOk() ");
        try {
            // The flag is set before the packet is built, so it stays true even if sending throws.
            challengeInitSent = true;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);

            // A bestRank of Integer.MAX_VALUE means the target has no rank to address it by. The
            // packet is then broadcast with the -82 prefix and the target's alias, the same prefix
            // processPackets strips off.
            if (challengeTarget.bestRank == Integer.MAX_VALUE) {
                out.writeByte((byte)-82);
                out.writeUTF(challengeTarget.alias);
            }

            out.writeByte((byte)51);
            out.writeByte((byte)4);
            out.writeByte(challengeType);
            out.writeUTF(localPlayer.alias);
            out.writeByte((byte)0);

            if (challengeTarget.bestRank != Integer.MAX_VALUE)
                connection.sendFramed(stream.toByteArray(), (byte)challengeTarget.bestRank, 1);

            else
                connection.sendRaw(stream.toByteArray(), 1);
        }
        catch (Throwable e) {
            LogMidlet.log((new StringBuffer()).append("Lounge.sendChallengeInitOk() ").append(e).toString());
        }
    }


    private void loadState(DataInputStream in)
        throws IOException
    {
        byte type = in.readByte();
        // The second byte is read and ignored.
        in.readByte();

        switch (type) {
            case 0:
                // Each entry is an int index, a char status and a kind byte, followed by strings
                // whose number depends on the kind.
                byte count = in.readByte();
                boolean wakeup = false;

                for (int i = 0; i < count; i++) {
                    int index = in.readInt();
                    char status = in.readChar();
                    ChatMessage message;

                    switch (in.readByte()) {
                        case 0: {
                            String text = in.readUTF();
                            String from5 = in.readUTF();
                            String from6 = in.readUTF();
                            Player2 requester = new Player2();
                            requester.alias = text;
                            message = new ChatMessage((new StringBuffer()).append(text).append(" wants to be your buddy").toString(),
                                                      from5,
                                                      5,
                                                      index,
                                                      requester,
                                                      from6);
                            break;
                        }
                        case 1: {
                            String param1 = in.readUTF();
                            String param2 = in.readUTF();
                            // The third string of kind 1 is read and dropped to keep the stream
                            // aligned.
                            in.readUTF();
                            String param4 = in.readUTF();
                            message = new ChatMessage(param1, param2, 7, index,
                                                      null, param4);
                            break;
                        }
                        case 2: {
                            String param1 = in.readUTF();
                            String param2 = in.readUTF();
                            String param3 = in.readUTF();
                            message = new ChatMessage(param1,
                                                      param2,
                                                      2,
                                                      index,
                                                      null,
                                                      param3);
                            break;
                        }
                        case 4: {
                            String text = in.readUTF();
                            String from2 = in.readUTF();
                            String from3 = in.readUTF();
                            Player2 author = new Player2();
                            author.alias = text;
                            message = new ChatMessage((new StringBuffer()).append("Message from ").append(text).toString(),
                                                      from2,
                                                      6,
                                                      index,
                                                      author,
                                                      from3);
                            break;
                        }
                        default:
                            continue;
                    }

                    // Status 'N' marks an unread entry. The device vibrates once for the whole
                    // batch, not once per entry.
                    if (status == 'N') {
                        message.flag = true;
                        wakeup = true;
                    }
                    addMessage2(message);
                }

                if (wakeup && sfxOn)
                    Display.getDisplay(midlet).vibrate(500);
                break;
            case 4:
                connecting = false;
                break;
        }
        return;
    }

    private void processBuddyUpdates(DataInputStream in)
        throws IOException
    {
        switch (in.readByte()) {

            case 3:
                byte result = in.readByte();
                Player2 buddy;

                if (result == 0) {
                    byte count = in.readByte();

                    for (int i = 0; i < count; i++) {
                        buddy = new Player2();
                        buddy.flagIndex = in.readByte();
                        buddy.alias = in.readUTF();
                        buddy.gameName = in.readUTF();

                        // Online buddies, with flagIndex 1, go to the top and the rest to the
                        // bottom. Entries already in the list are left as they are.
                        if (!buddyList.items.contains(buddy)) {
                            if (buddy.flagIndex == 1) {
                                queueMessage((new StringBuffer()).append(buddy.alias).append(" is online").toString());
                                buddyList.items.insertElementAt(buddy, 0);
                            }
                            else
                                buddyList.items.addElement(buddy);
                        }
                    }
                }
                else {
                    // On failure the error text is read and discarded.
                    in.readUTF();
                }
                break;

            case 0:
                result = in.readByte();
                if (buddyOnline)
                    endNameInput();
                else
                    resetChatState();
                sendingRequest = false;
                // A result of 0 means the request was sent. Any other result is followed by an
                // error string that is shown as is.
                if (result == 0) { // success
                    if (autoAccept) {
                        addChatMessage(new ChatMessage("BUDDY REQUEST",
                                                   (new StringBuffer()).append("you asked ").append(buddyName2).append(
                            " to join your buddies").toString(),
                                                   0,
                                                   0,
                                                   null,
                                                   null));
                    }
                    showNotice("BUDDY REQUEST",
                               (new StringBuffer()).append("request sent to ").append(buddyName2).append(
                        " to join your buddies").toString(),
                               false);
                }
                else {
                    showNotice("ERROR",
                               in.readUTF(),
                               false);
                }
                break;

            case 1:
                result = in.readByte();
                if (result == 0) {
                    return;
                }
                break;

            case 4:
                buddy = new Player2();
                buddy.flagIndex = in.readByte();
                buddy.alias = in.readUTF();
                buddy.gameName = in.readUTF();

                if (!buddyList.items.contains(buddy)) {
                    if (buddy.flagIndex == 1) {
                        buddyList.items.insertElementAt(buddy, 0);
                        queueMessage((new StringBuffer()).append(buddy.alias).append(" is online").toString());
                    } else {
                        buddyList.items.addElement(buddy);
                    }
                    return;
                }
                int idx = buddyList.items.indexOf(buddy);
                // A status change moves the entry so that online buddies stay at the top.
                // Otherwise the entry is updated in place.
                if (((Player2)buddyList.items.elementAt(idx)).flagIndex != buddy.flagIndex) {
                    buddyList.items.removeElementAt(idx);
                    if (buddy.flagIndex == 1) {
                        queueMessage((new StringBuffer()).append(buddy.alias).append(" is online").toString());
                        buddyList.items.insertElementAt(buddy, 0);
                    } else {
                        buddyList.items.addElement(buddy);
                    }
                    return;
                }
                ((Player2)buddyList.items.elementAt(idx)).gameName = buddy.gameName;
                ((Player2)buddyList.items.elementAt(idx)).flagIndex = buddy.flagIndex;

                break;
        }
        return;
    }

}
