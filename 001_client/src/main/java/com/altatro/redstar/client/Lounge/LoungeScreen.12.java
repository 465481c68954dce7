package com.altatro.redstar.client.Lounge;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import com.altatro.Math.MathUtil;
import com.altatro.redstar.client.extra.Log;
import com.altatro.redstar.client.extra.RecordStore;

public final class LoungeScreen implements CommandListener, com.altatro.redstar.client.extra.Callback, Runnable
{

    MIDlet midlet;
    com.altatro.redstar.client.core.multiplayer.ServerInfo[] boards;
    com.altatro.redstar.client.core.multiplayer.NetworkManager connection;
    int pendingCount;
    long lastUpdateTime = 0L;
    int timeoutMs = 15000;
    boolean busy = false;
    Random random;
    long startTime;
    static int instanceCount = 0;
    public static com.altatro.redstar.client.ui.Font2 headerFont;
    public static com.altatro.redstar.client.ui.Font2 bodyFont;
    public static com.altatro.redstar.client.ui.Font2 titleFont;
    public static com.altatro.redstar.client.ui.Font2 iconFont;
    com.altatro.redstar.client.ui.Backdrop menuRenderer;
    String[] aMenuProfile = {"STATS", "EDIT PROFILE"};
    String[] menuItems;
    String bannerText;
    String subtitle;
    Advertising activeMenu;
    static int screenWidth;
    static int screenHeight;
    byte state;
    int selectedIndex;
    int buttonFocus;
    TextInput friendList;
    Vector chatMembers;
    ListView chatList;
    Player2 selectedPlayer;
    String profileName;
    boolean autoAccept;
    boolean hasBuddies;
    boolean boxBuilt;
    com.altatro.redstar.client.ui.PopupBox dialogBox;
    String buddyName2;
    boolean sendingRequest;
    boolean flashing;
    boolean editing;
    boolean accountDone;
    boolean accountCreated;
    boolean createMode;
    boolean connecting;
    String[] nameOptions;
    Vector errorLines;
    boolean blink;
    Player2 challengeTarget;
    boolean challengeActive;
    boolean challengeAccepted;
    boolean challengeAccepted2;
    boolean challengeInitSent;
    boolean challengeOutgoing;
    com.altatro.redstar.client.core.multiplayer.ServerInfo activeMpItem;
    int activeIndex;
    boolean challengeAborted;
    boolean declined;
    long alertTimeMs;
    boolean allowGroup;
    byte challengeType;
    boolean firstSync;
    static boolean debugMode = false;
    public Player2 localPlayer;
    String buddyInfo[];
    String buddyNicks[];
    String buddyStatus[];
    String buddyTags[];
    Account account;
    byte challengeSlot;
    boolean closing2;
    int displayedPoints;
    int displayedRankPoints;
    int frameCounter2;

    private void processCommPacket(DataInputStream stream) throws Exception
    {
        try {
            errorLines = null;
            byte byte0 = stream.readByte();
            // every command except 5 carries a status byte
            byte status = 0;
            if (byte0 != 5)
            {
                status = stream.readByte();
            }
            switch (byte0) {
                case 0:
                    if (status == 0) // success
                    {
                        String uid = stream.readUTF();
                        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                        DataOutputStream dataoutputstream;
                        (dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeUTF(uid);
                        RmsStore.put("Uid", bytearrayoutputstream.toByteArray(), true);
                        dataoutputstream.close();

                        refreshView();
                        sendProfileUpdate();
                        accountCreated = true;
                        accountDone = true;

                        sendGetBuddies();
                        sendGetMessages();
                        debugMode = true;
                        if (activeMenu == null) {
                            activeMenu = new Advertising(connection, screenWidth / 2, screenHeight - bodyFont.height);
                        }
                        if (state == 1) {
                            changeStage((byte) 1);
                        }
                    } else {
                        if (status == 2)
                        {
                            String s1 = stream.readUTF();
                            showNotice("ERROR", s1, false);
                        } else {
                            String errorString;
                            byte byte2 = stream.readByte();
                            errorString = stream.readUTF();
                            if (byte2 == 0) {
                                nameOptions = new String[3];
                                for (int i = 0; i < 3; i++) {
                                    nameOptions[i] = stream.readUTF();
                                }

                                localPlayer.alias = nameOptions[0];
                                if (state == 4) {
                                    selectedIndex = 0;
                                    editing = true;
                                    friendList.resetCase(true);
                                    friendList.setText(localPlayer.alias);
                                }
                                showNotice("NAME TAKEN", errorString + "\n" + nameOptions[1] + "\n" + nameOptions[2], false);
                            } else {
                                showNotice("ERROR", errorString, false);
                            }
                        }
                        debugMode = false;
                    }
                    connecting = false;
                    return;
                case 1:
                {
                    if (status == 0) {
                        String uid = stream.readUTF();
                        ByteArrayOutputStream bytearrayoutputstream1 = new ByteArrayOutputStream();
                        DataOutputStream dataoutputstream1;
                        (dataoutputstream1 = new DataOutputStream(bytearrayoutputstream1)).writeUTF(uid);
                        RmsStore.put("Uid", bytearrayoutputstream1.toByteArray(), true);
                        dataoutputstream1.close();
                        refreshView();
                    } else {
                        String errorString;
                        if (status == 2) {
                            errorString = stream.readUTF();
                            showNotice("ERROR", errorString, false);
                        } else {
                            byte byte4 = stream.readByte();
                            errorString = stream.readUTF();
                            if (byte4 == 0) {
                                nameOptions = new String[3];
                                for (int i = 0; i < 3; i++) {
                                    nameOptions[i] = stream.readUTF();
                                }

                                localPlayer.alias = nameOptions[0];
                                if (state == 4) {
                                    selectedIndex = 0;
                                    editing = true;
                                    friendList.resetCase(true);
                                    friendList.setText(localPlayer.alias);
                                }
                                showNotice("NAME TAKEN", errorString + "\n" + nameOptions[1] + "\n" + nameOptions[2], false);
                            } else {
                                showNotice("ERROR", errorString, false);
                            }
                        }
                    }
                    connecting = false;
                    return;
                }
                case 2:
                {
                        if (status == 0)
                        {
                            String uid = stream.readUTF();
                            ByteArrayOutputStream bytearrayoutputstream3 = new ByteArrayOutputStream();
                            DataOutputStream dataoutputstream3;
                            (dataoutputstream3 = new DataOutputStream(bytearrayoutputstream3)).writeUTF(uid);
                            RmsStore.put("Uid", bytearrayoutputstream3.toByteArray(), true);
                            dataoutputstream3.close();
                            connecting = true;
                            sendProfileRequest2(localPlayer.alias, false);
                            sendGetBuddies();
                            sendGetMessages();
                            debugMode = true;

                            connection.sendRaw(new byte[]{
                                    -21, 0
                            }, 1);

                            if (activeMenu == null) {
                                activeMenu = new Advertising(connection, screenWidth / 2, screenHeight - bodyFont.height);
                            }
                        } else {
                            String errorString = stream.readUTF();
                            if (state == 4) {
                                showNotice("ERROR", errorString, false);
                            } else {
                                showNotice("ERROR CONNECTING", errorString, false);
                            }
                            connecting = false;
                            debugMode = false;
                        }
                        return;
                    }
                case 3:
                {
                    connecting = false;
                    return;
                }
                case 4: // profile details
                {
                    if (status == 0) // success
                    {
                        // 0 means the profile is the local player's own
                        boolean ok = (stream.readByte() == 0);
                        if (ok) {
                            localPlayer.flagCode = stream.readByte();
                            localPlayer.genderCode = stream.readByte();
                            localPlayer.type = stream.readByte();
                            localPlayer.tagLine = stream.readUTF();
                            localPlayer.setRank(stream.readInt());
                            if (firstSync) {
                                displayedRankPoints = localPlayer.rank;
                                firstSync = false;
                            }
                            localPlayer.gameId = stream.readInt();
                            if (localPlayer.gameId > displayedPoints) {
                                addRating(localPlayer.gameId - displayedPoints);
                            }
                            localPlayer.email = stream.readUTF();
                            if (localPlayer.locked && state == 1) {
                                changeStage((byte) 1);
                            }
                            refreshView();
                            if (state == 4) {
                                accountCreated = false;
                                accountDone = true;
                                createMode = true;
                            }
                        } else {
                            selectedPlayer = new Player2();
                            selectedPlayer.alias = profileName;
                            selectedPlayer.flagCode = stream.readByte();
                            selectedPlayer.genderCode = stream.readByte();
                            selectedPlayer.type = stream.readByte();
                            selectedPlayer.tagLine = stream.readUTF();
                            selectedPlayer.setRank(stream.readInt());
                            selectedPlayer.gameId = stream.readInt();
                            selectedPlayer.flagIndex = stream.readByte();
                            selectedPlayer.gameName = stream.readUTF();
                        }
                    } else {
                        errorLines = bodyFont.wrapText(stream.readUTF(), dialogBox.width);
                    }
                    profileName = null;
                    connecting = false;
                    return;
                }
                case 5: // Profile Points, gamePoints
                {
                    if (status == 0) {
                        int gamePoints = stream.readInt();
                        int profilePoints = stream.readInt();
                        int pointsGained = gamePoints - displayedPoints;
                        if (pointsGained > 0) {
                            addRating(pointsGained);
                        }
                        localPlayer.gameId = gamePoints;
                        localPlayer.setRank(profilePoints);
                        refreshView();
                    }
                    return;
                }
                case 7: // Get Levels
                {

                    if (status == 0) {
                        int l4 = stream.readInt();
                        if (l4 >= 0) {
                            Vector names = new Vector();
                            Vector thresholds = new Vector();
                            for (int i5 = 0; i5 < l4; i5++) {
                                names.addElement(stream.readUTF());
                                thresholds.addElement(new Integer(stream.readInt()));
                            }
                            String[] rankNames = new String[names.size()];
                            int[] rankThresholds = new int[thresholds.size()];
                            names.copyInto(rankNames);
                            for (int i5 = 0; i5 < rankThresholds.length; i5++) {
                                rankThresholds[i5] = ((Integer) thresholds.elementAt(i5)).intValue();
                            }
                            Player2.rankThresholds = rankThresholds;
                            Player2.rankNames = rankNames;
                        }
                    }
                    return;
                }
                case 8: // GET BUDDIES
                {

                    if (status == 0 && connecting) {
                        int l5;
                        byte byte6 = stream.readByte();
                        buddyInfo = new String[byte6];
                        buddyTags = new String[byte6];
                        buddyStatus = new String[byte6];
                        buddyNicks = new String[byte6];
                        for (l5 = 0; l5 < byte6; l5++) {
                            buddyNicks[l5] = stream.readUTF();
                            buddyStatus[l5] = stream.readUTF();
                            buddyInfo[l5] = stream.readUTF();
                            buddyTags[l5] = stream.readUTF();
                        }
                        if (state == 13) {
                            changeStage((byte) 13);
                        }
                    }
                    connecting = false;
                    return;
                }
                default:
                    return;
            }
        } catch (Throwable throwable) {
            LogMidlet.log((new StringBuffer()).append("Lounge.processCommProfile() ").append(throwable).toString());
            connecting = false;
            return;
        }
    }

    private void removeChatMember(byte id) {
        int index;
        if ((index = findChatMember(id)) != -1) {
            Player2 p = (Player2) chatMembers.elementAt(index);
            if (!Player2.players.contains(p)) {
                p.flagIndex = 0;
            }
            addChatMessage(new ChatMessage(null, (new StringBuffer()).append(p.alias).append(" has left chat").toString(), 0, 0, p, null));
            chatMembers.removeElementAt(index);
            chatList.moveSelection(-2);
        }
    }

    private void processProfileDetails(DataInputStream stream, boolean flag) {
        Player2 player2;
        int index;
        try {
            String alias = stream.readUTF();
            String gameName = stream.readUTF();
            index = stream.readInt();
            byte genderCode = stream.readByte();
            byte gender = stream.readByte();
            String tagLine = stream.readUTF();
            byte color = stream.readByte();
            player2 = new Player2();
            player2.alias = alias;
            player2.gameName = gameName;
            player2.genderCode = genderCode;
            player2.tagLine = tagLine;
            player2.type = gender;
            player2.bestRank = color;
            player2.setRank(index);
            player2.flagIndex = 1;
            if (!chatMembers.contains(player2)) {
                chatMembers.addElement(player2);
                chatList.moveSelection(-2);
                addChatMessage(new ChatMessage(null, (new StringBuffer()).append(player2.alias).append(" has joined chat").toString(), 0, 0, player2, null));
            }
            if (flag) {
                sendProfileDetails(player2);
            }
            return;
        } catch (Throwable error) {
            LogMidlet.log((new StringBuffer()).append("Lounge.processProfileDetails() ").append(error).toString());
            error.printStackTrace();
        }
    }

    private void processChallenge(DataInputStream stream, String p) {
        try {
            byte action;
            action = stream.readByte();
            byte type = stream.readByte();
            String name = stream.readUTF();
            if (action != 0 && type != challengeType) {
                LogMidlet.log("Lounge.processChallenge() challengeType mismatch");
                sendChallengeFailure2(name, false);
                return;
            }
            if (p != null && !name.equals(p)) {
                LogMidlet.log("Lounge.processChallenge() playerName mismatch");
                sendChallengeFailure2(name, false);
                return;
            }
            switch (action) {
                case 0:
                    if (challengeAborted) {
                        clearSelection();
                    }
                    if (!challengeActive) {
                        if (hasBuddies) {
                            clearSelection();
                        }
                        int rating = stream.readInt();
                        byte genderCode = stream.readByte();
                        byte serverIndex = stream.readByte();
                        activeIndex = stream.readInt();
                        activeMpItem = null;
                        com.altatro.redstar.client.core.multiplayer.ServerInfo[] servers;
                        if (type == 0) {
                            servers = connection.getRespondingServers(0);
                        } else if (type == 2 || type == 1) {
                            servers = connection.getRespondingServers(1);
                        } else {
                            sendChallengeFailure2(name, false);
                            return;
                        }
                        if (servers != null) {
                            for (int i = 0; i < servers.length; i++) {
                                if (servers[i].id == serverIndex) {
                                    activeMpItem = servers[i];
                                }
                            }
                        }
                        challengeType = type;
                        if (activeMpItem != null) {
                            Display.getDisplay(midlet).vibrate(500);
                            buttonFocus = 0;
                            challengeActive = true;
                            challengeOutgoing = false;
                            challengeTarget = new Player2();
                            challengeTarget.alias = name;
                            challengeTarget.setRank(rating);
                            challengeTarget.genderCode = genderCode;
                            if (p == null) {
                                challengeTarget.bestRank = stream.readByte();
                            }
                            alertTimeMs = System.currentTimeMillis();
                            challengeAccepted = false;
                            clearSelectionFlags();
                            return;
                        }
                        sendChallengeFailure2(name, false);
                        return;
                    }
                    sendChallengeFailure2(name, false);
                    return;
                case 1:
                    if (!challengeActive) {
                        sendChallengeFailure2(name, false);
                        return;
                    }
                    challengeAccepted = true;
                    if ((type == 1 || (type == 2 && !challengeOutgoing)) && autoAccept) {
                        dismissDialog();
                    }
                    dispatchChallengeState();
                    return;
                case 4:
                    byte byte4 = stream.readByte();
                    if (!challengeActive) {
                        if (byte4 == 0) {
                            sendChallengeFailure2(name, false);
                        }
                        return;
                    }
                    if (byte4 == 1) {
                        if (challengeTarget != null && name.equals(challengeTarget.alias) && challengeActive) {
                            declined = stream.readByte() == 1;
                            challengeAborted = true;
                            if (type == 0) {
                                if (connection.getConnectState() != 0) {
                                    connection.resetConnectState();
                                }
                                if (connection.getGameState() != 0) {
                                    connection.resetGame();
                                }
                            }
                        }
                        return;
                    }
                    if (byte4 == 0) {
                        challengeAccepted2 = true;
                        if (challengeInitSent) {
                            if (challengeType == 0) {
                                if (autoAccept) {
                                    dismissDialog();
                                }
                                closing2 = true;
                                connection.sendRaw(new byte[]{
                                        -24, 6, 0
                                }, 1);
                                localPlayer.flagIndex = 2;
                                account.startChallenge(challengeSlot, activeIndex);
                            } else if (challengeType == 1 || (challengeType == 2 && !challengeOutgoing)) {
                                changeStage((byte) 2);
                                allowGroup = true;
                            }
                            clearSelection();
                        }
                        return;
                    }
                    // fall through
                default:
                    return;
            }
        } catch (
                Throwable throwable) {
            LogMidlet.log((new StringBuffer()).append("Lounge.processChallenge() ").append(throwable).toString());
            throwable.printStackTrace();
        }
    }

    private void sendChallengeFailure2(String name, boolean send) {
        try {
            // a known chat slot lets the reply go directly to the challenger
            boolean error = challengeTarget != null && challengeTarget.alias.equals(name) && challengeTarget.bestRank != Integer.MAX_VALUE;
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream1 = new DataOutputStream(bytearrayoutputstream);
            if (!error) {
                dataoutputstream1.writeByte(-82);
                dataoutputstream1.writeUTF(name);
            }
            dataoutputstream1.writeByte(51);
            dataoutputstream1.writeByte(4);
            dataoutputstream1.writeByte(challengeType);
            dataoutputstream1.writeUTF(localPlayer.alias);
            dataoutputstream1.writeByte(1);
            dataoutputstream1.writeByte(send ? 1 : 0);
            if (!error) {
                connection.sendRaw(bytearrayoutputstream.toByteArray(), 1);
            } else {
                connection.sendFramed(bytearrayoutputstream.toByteArray(), (byte) challengeTarget.bestRank, 1);
            }
        } catch (Throwable throwable1) {
            LogMidlet.log((new StringBuffer()).append("sendChallengeFailure() ").append(throwable1).toString());
        }
    }

    private boolean chooseOpponent(byte byte0) {
        if (byte0 == 0) {
            if (boards == null || boards.length == 0) {
                return false;
            }
            activeMpItem = boards[Math.abs(random.nextInt() % boards.length)];
        } else {
            activeMpItem = connection.loungeServer;
        }
        activeIndex = Math.abs(random.nextInt() % 10000) + 1;
        return true;
    }

    private int findChatMember(byte id) {
        Player2 player2;
        for (int i = 0; i < chatMembers.size(); i++) {
            player2 = (Player2) chatMembers.elementAt(i);
            if (player2.bestRank == id) {
                return i;
            }
        }
        return -1;
    }

    private void processChatMessage(DataInputStream stream) {
        try {
            String message = stream.readUTF();

            int index = findChatMember(stream.readByte());
            if (index == -1) {
                sendProfileDetails((Player2) null);
                return;
            }

            Player2 sender = (Player2) chatMembers.elementAt(index);
            addChatMessage(new ChatMessage(null, message, 1, 1, sender, null));
            return;
        } catch (Throwable throwable) {
            LogMidlet.log((new StringBuffer()).append("Lounge.processChatMessage() ").append(throwable).toString());
            throwable.printStackTrace();
        }
    }

    private static int blendColors(int color1, int color2) {
        int alpha = color1 >>> 24;
        int inverseAlpha = 256 - alpha;
        return (((color1 & 0xff0000) * alpha + (color2 & 0xff0000) * inverseAlpha) >> 8 & 0xff0000)
                | (((color1 & 0xff00) * alpha + (color2 & 0xff00) * inverseAlpha) >> 8 & 0xff00)
                | (((color1 & 0xff) * alpha + (color2 & 0xff) * inverseAlpha) >> 8 & 0xff);
    }

    private int drawRatingRow(Graphics graphics, int startX, int startY, int current, int max) {
        int percentage = 0;
        int x1 = startX;
        int x2 = startY;
        if ((percentage = percentOf(current, max)) == 0) {
            percentage = 1;
        }
        int paramPac = percentage / 7;
        StringBuffer buffer = new StringBuffer(19);
        if (blink && frameCounter2 % 20 > 9) {
            buffer.append('\u0011');
        }
        if (flashing) {
            if (frameCounter2 % 8 > 3) {
                buffer.append('\u0005');
                for (int i = 0; i < 14; i++) {
                    buffer.append('\u0006');
                }

                buffer.append('\u0007');
                // no percentage text in this blink phase
                percentage = -1;
            } else {
                buffer.append('\u000B');
                for (int i = 0; i < 14; i++) {
                    buffer.append('\f');
                }

                buffer.append('\r');
                percentage = 100;
            }
        } else {
            buffer.append('\u0005');
            for (int i = 0; i < paramPac; i++) {
                buffer.append('\u0006');
            }

            for (int i = 0; i < 14 - paramPac; i++) {
                buffer.append('\t');
            }

            buffer.append('\n');
            buffer.append('\031');
        }
        if (percentage != -1) {
            bodyFont.drawString(graphics, (new StringBuffer()).append(percentage).append("%").toString(), x1, x2 - bodyFont.height / 2, 8);
        }
        x1 -= bodyFont.stringWidth("100%") + 5;
        iconFont.drawString(graphics, buffer.toString(), x1, x2 - iconFont.height / 2, 8);
        return x2 + iconFont.height;
    }

    private static int percentOf(int amount, int total) {
        if (amount > total) {
            return 100;
        }
        if (amount <= 0) {
            return 0;
        }
        return computeRatio(100, amount, total);
    }

    private static int computeRatio(int i, int k, int l) {

        int a0 = FixedPoint.toFixed(k);
        int b0 = FixedPoint.toFixed(l);
        int j = FixedPoint.div(a0, b0);
        int k1;
        k1 = FixedPoint.toFixed(i);
        return FixedPoint.toInt(FixedPoint.mul(k1, j));
    }

    private void sendAddBuddy(String name) {
        try {
            sendingRequest = true;
            buddyName2 = name;
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream;
            (dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeByte(-26);
            dataoutputstream.writeByte(0);
            dataoutputstream.writeUTF(name);
            connection.sendRaw(bytearrayoutputstream.toByteArray(), 1);
        } catch (Throwable throwable) {
            LogMidlet.log((new StringBuffer()).append("Lounge.sendAddBuddyPacket() ").append(throwable).toString());
        }
    }

    private void sendGetBuddies() {
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream;
            (dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeByte(-26);
            dataoutputstream.writeByte(3);
            connection.sendRaw(bytearrayoutputstream.toByteArray(), 1);
        } catch (Throwable throwable) {
            LogMidlet.log((new StringBuffer()).append("Lounge.sendGetBuddys() ").append(throwable).toString());
        }
    }

    private void sendAllowBuddy(boolean flag, String s) {
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream;
            (dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeByte(-26);
            dataoutputstream.writeByte(1);
            dataoutputstream.writeByte(flag ? 0 : 2);
            dataoutputstream.writeUTF(s);
            connection.sendRaw(bytearrayoutputstream.toByteArray(), 1);
        } catch (Throwable throwable) {
            LogMidlet.log((new StringBuffer()).append("Lounge.sendAllowBuddyPacket() ").append(throwable).toString());
        }
    }

    private void sendBuddyRemove(String name) {
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream;
            (dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeByte(-26);
            dataoutputstream.writeByte(2);
            dataoutputstream.writeUTF(name);
            connection.sendRaw(bytearrayoutputstream.toByteArray(), 1);
        } catch (Throwable throwable) {
            LogMidlet.log((new StringBuffer()).append("Lounge.sendBuddyRemovePacket() ").append(throwable).toString());
        }
    }

    private void sendPrivateMessage(String s, String s1) {
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream;
            (dataoutputstream = new DataOutputStream(bytearrayoutputstream)).writeByte(-25);
            dataoutputstream.writeByte(4);
            dataoutputstream.writeUTF(s1);
            dataoutputstream.writeUTF(s);
            connection.sendRaw(bytearrayoutputstream.toByteArray(), 1);
        } catch (Throwable throwable) {
            LogMidlet.log((new StringBuffer()).append("Lounge.sendPrivateMessage() ").append(throwable).toString());
        }
    }
}
