/*
 * Drives the lounge: it turns menu key presses into state changes and outgoing packets, and turns
 * incoming packets into list, dialog and game-start updates. Key handling runs through handleKey2,
 * which dispatches on the lounge screen's mode and selected row. Network input is drained by
 * processIncoming, which reads a type byte and routes the stream to a reader such as
 * handleResponse or handleServerCommand. A connect request from sendConnectRequest sets busy3,
 * active and errorCode, and handleResponse later reads those flags to choose between joining the
 * lounge and starting a game. The recentMessages list is static, so every instance shares it.
 */
package com.altatro.redstar.client.Lounge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.midlet.MIDlet;

// Lounge controller: handles menu input and the lounge's network packets.
public final class GameState implements CommandListener, Runnable {
    MIDlet midlet;
    GameScreen screen;
    LoungeScreen game;
    Strings settings;
    LoungeSync connection;
    int frameCount;
    LoungeResources strings;
    com.altatro.redstar.client.core.mp.Connection connection2;
    int lastKey;
    long lastTick = 0L;
    /**
     * True only while a non-join connect request is waiting for its reply; sendConnectRequest sets
     * it to the inverse of its join flag, and handleResponse or recoverFromError clears it.
     */
    boolean active = false;
    /**
     * Set when a connect request goes out and cleared as soon as any response arrives or recovery
     * runs.
     */
    boolean busy3 = false;
    long connectStart;
    /**
     * Code sent with the last connect request; zero means no code was written and, in
     * handleResponse, lets a reply start a game at once.
     */
    int errorCode = 0;
    long deadline;
    String dialogTitle;
    String infoText;
    String altText;
    static long sharedTime = 0L;
    /**
     * Current screen state byte; processIncoming accepts the ranked list packet only while this
     * equals 31.
     */
    byte state = -1;
    /**
     * Static, so the message history is shared by every instance and survives a new controller;
     * clearAllLists empties it for all of them.
     */
    static Vector recentMessages = null;
    Vector pendingMessages = null;
    // lounge membership states: joining, joined, left
    int idleState = 0;
    int busyState = 1;
    int maxLevel = 3;
    /**
     * Starts at maxLevel, the value leaveLounge also restores, so a fresh controller counts as
     * outside the lounge.
     */
    int currentLevel = maxLevel;
    /**
     * Toggled by menu row 2; it decides whether menu row 4 focuses menuPanel (true) or emptyText
     * (false).
     */
    boolean busy = false;
    RankedPlayer currentPlayer = null;
    boolean hasNotice = false;
    Vector listItems;
    ChatMessageItem chatView;
    boolean hasNewMessage = false;
    /**
     * First byte of a non-join connect response, passed to screen.startGame as the game to launch.
     */
    byte pendingAction;
    byte[] imageData;
    /**
     * Once set, processIncoming stops reading packets, even if more are queued.
     */
    boolean disconnecting = false;
    /**
     * Offset of the first ranked entry on the current page, as received in a -94 packet.
     */
    int chosenIndex = 0;
    /**
     * Total count of ranked entries reported by the server; with chosenIndex it decides whether a
     * trailing "more" entry is shown.
     */
    int errorCount = 0;
    String[] menuLabels = null;
    String[] choiceTexts;
    byte defaultPhase = -1;
    /**
     * Set while a reply is expected; handleKey2 ignores option choices in mode 2 until a packet
     * clears it.
     */
    boolean awaitingReply = false;
    public RankedPlayer profile;
    /**
     * Set together with authToken when option 3 is chosen on a list row whose fourth field is
     * non-empty.
     */
    boolean authenticated;
    String authToken;
    boolean roomJoined;
    int chatChannel;
    /**
     * One queue per message kind; insertChatEntry files kind 4 under queue 1, so the array needs
     * at least as many slots as the largest other kind plus one.
     */
    Vector[] channelQueues;

    /**
     * Acts only while the focused element is the screen's focusedState. Key -7 leaves the menu.
     * Otherwise it first moves the selection and then runs the action of the current mode for the
     * newly selected row, so one key press can both move and act.
     */
    final void handleKey2(int keyCode, int gameAction) {
        if (this.game.currentFocus == this.game.focusedState) {
            if (keyCode == -7) {
                this.advanceState();
                this.enableHighlights();
                return;
            }

            // Selection stays within 0 to labels.length - 1: with 5 labels it stops at 4 going
            // down and at 0 going up.
            if (gameAction == 6 || keyCode == 56) {
                if (this.game.selectedIndex < this.game.labels.length - 1) {
                    ++this.game.selectedIndex;
                }
            } else if ((gameAction == 1 || keyCode == 50) && this.game.selectedIndex > 0) {
                --this.game.selectedIndex;
            }

            switch(this.game.mode) {
                case 0:
                    if (gameAction == 8) {
                        if (this.game.selectedIndex == 0) {
                            // An empty message list makes row 0 do nothing; a message with a null
                            // author also does nothing.
                            if (this.game.emptyText.items.size() > 0) {
                                this.currentPlayer = ((ChatMessageItem)this.game.emptyText.items.elementAt(this.game.emptyText.selectedIndex)).author;
                                if (this.currentPlayer != null) {
                                    this.openEditor(this.currentPlayer);
                                    return;
                                }
                            }
                        } else if (this.game.selectedIndex == 1) {
                            this.advanceState();
                            this.game.showBorder = true;
                            this.changeState((byte)5);
                            this.busy = false;
                        } else if (this.game.selectedIndex == 2) {
                            // Flipping busy here changes which panel row 4 later focuses.
                            this.busy = !this.busy;
                            this.advanceState();
                        } else if (this.game.selectedIndex == 3) {
                            this.advanceState();
                            this.changeState((byte)8);
                        } else {
                            this.advanceState();
                            if (this.busy) {
                                this.game.menuPanel.focused = true;
                            } else {
                                this.game.emptyText.focused = true;
                            }
                        }
                    }
                    break;
                case 1:
                    if (gameAction == 8) {
                        if (this.game.selectedIndex == 0) {
                            this.game.buttonList.handleKey(-3);
                        } else if (this.game.selectedIndex == 1 && this.game.buttonList.hasMoreItems()) {
                            this.game.buttonList.handleKey(-4);
                        }

                        // Checked apart from the row 0/1 chain above. When sessionSlot is above 1
                        // it resets to 0 and requests a new session; otherwise the button list
                        // gets key -1.
                        if (this.game.selectedIndex == 2) {
                            if (this.game.sessionSlot > 1) {
                                this.game.sessionSlot = 0;
                                this.connection2.requestSession(this.game.sessionBuffer, this.game.sessionSlot, this.game.sessionLength);
                            } else {
                                this.game.buttonList.handleKey(-1);
                            }
                        }

                        // Any fire press in mode 1 ends in advanceState, whichever row was chosen.
                        this.advanceState();
                    }
                    break;
                case 2:
                    this.game.searchText = null;
                    // option ids offered for the selected item
                    Vector options = new Vector();
                    // Marker 'F' offers only option 2. Marker 'N' offers option 1 only when
                    // statusCode is negative and not -3, and otherwise returns without building a
                    // list. Any other marker offers options 1 and 2 for such a negative code and
                    // options 0 and 2 for any other code.
                    if ('F' == this.game.marker) {
                        options.addElement(new Integer(2));
                    } else if ('N' == this.game.marker) {
                        if (this.game.statusCode >= 0 || this.game.statusCode == -3) {
                            return;
                        }
                        options.addElement(new Integer(1));
                    } else if (this.game.statusCode < 0 && this.game.statusCode != -3) {
                        options.addElement(new Integer(1));
                        options.addElement(new Integer(2));
                    } else {
                        options.addElement(new Integer(0));
                        options.addElement(new Integer(2));
                    }

                    String text;
                    // Each row of itemMarkers takes 19 slots after one leading slot, and the text
                    // sits at field 3: for selectedRow 2 that is index 2*19+1+3 = 42. A non-empty
                    // text adds option 3.
                    if ((text = (String)this.game.itemMarkers.elementAt(this.game.selectedRow * 19 + 1 + 3)).length() > 0) {
                        options.addElement(new Integer(3));
                    }

                    // Option 4 is always last, so the option list has between two and four
                    // entries.
                    options.addElement(new Integer(4));
                    int[] optionIds = new int[options.size()];

                    for(int i = 0; i < optionIds.length; ++i) {
                        optionIds[i] = (Integer)options.elementAt(i);
                    }

                    // The selected index picks the option id by position, so the same row can mean
                    // a different action when the marker or status changes.
                    if ((keyCode == -5 || gameAction == 8) && !this.awaitingReply) {
                        if (optionIds[this.game.selectedIndex] == 0) {
                            this.changeState((byte)16);
                        } else if (optionIds[this.game.selectedIndex] == 1) {
                            // An editable, writable row opens the options panel with an empty
                            // entry instead of joining.
                            if (this.game.editable && !this.game.readOnly) {
                                this.game.optionsOpen = true;
                                this.game.hoverEntry.setText("");
                            } else if (this.game.entryCost > 0) {
                                this.game.errorShown = true;
                                text = this.strings.costPrefix + this.game.entryCost + " " + this.strings.costSuffix;
                                if (this.profile.wins < this.game.entryCost) {
                                    text = this.strings.lowFundsText[0] + " " + this.game.entryCost + this.strings.lowFundsText[1];
                                    this.game.hintShown = true;
                                    this.game.hintState = this.state;
                                }

                                this.showDialog(this.strings.confirmTitle, text, false);
                            } else {
                                // Field 0 of the row holds the room id; the password sent is the
                                // typed input only for editable rows and an empty string
                                // otherwise.
                                int roomId = (Integer)this.game.itemMarkers.elementAt(this.game.selectedRow * 19 + 1 + 0);
                                this.connection2.joinRoom(roomId, this.game.editable ? this.game.inputText : "");
                            }
                        } else if (optionIds[this.game.selectedIndex] == 2) {
                            this.changeState((byte)12);
                        } else if (optionIds[this.game.selectedIndex] == 3) {
                            // Any failure while reading the row text is ignored, which leaves
                            // authenticated and authToken unchanged.
                            try {
                                if ((text = (String)this.game.itemMarkers.elementAt(this.game.selectedRow * 19 + 1 + 3)).length() > 0) {
                                    this.authenticated = true;
                                    this.showDialog(this.strings.linkTitle, this.strings.linkPrompt, false);
                                    this.authToken = text;
                                }
                            } catch (Throwable e) {
                            }
                        }

                        this.advanceState();
                    }
                    break;
                case 3:
                    if (gameAction == 8) {
                        this.advanceState();
                        if (this.game.selectedIndex == 0) {
                            this.confirmAction();
                        }
                    }
                    break;
                case 4:
                    if (gameAction == 8) {
                        this.advanceState();
                        if (this.game.selectedIndex == 0) {
                            this.onShow();
                            this.screen.returnToMenu();
                            return;
                        }

                        if (this.game.selectedIndex == 1) {
                            this.changeState((byte)22);
                        } else if (this.game.selectedIndex == 2) {
                            this.changeState((byte)24);
                        } else if (this.game.selectedIndex == 3) {
                            this.changeState((byte)23);
                        }
                    }
                    break;
                case 5:
                    // Mode 5 reacts only to key -7.
                    if (keyCode == -7) {
                        this.advanceState();
                    }
            }

        }
    }

    /**
     * Empties the profile's entries and the bottom panel and resets its scroll position to the
     * top.
     */
    private void clearPlayerLists() {
        this.profile.entries.removeAllElements();
        this.game.bottomPanel.items.removeAllElements();
        this.game.bottomPanel.firstVisible = 0;
        this.game.bottomPanel.selectedIndex = 0;
        this.game.bottomPanel.visibleCount = 0;
    }

    /**
     * Resets both chat panels to an empty, top-scrolled view. atEnd is set so the next added
     * message scrolls the view along.
     */
    private void clearAllLists() {
        recentMessages.removeAllElements();
        this.game.emptyText.firstVisible = 0;
        this.game.emptyText.selectedIndex = 0;
        this.game.emptyText.visibleCount = 0;
        this.pendingMessages.removeAllElements();
        this.game.menuPanel.firstVisible = 0;
        this.game.menuPanel.selectedIndex = 0;
        this.game.menuPanel.visibleCount = 0;
        this.game.emptyText.atEnd = true;
    }

    // keeps at most 100 recent messages
    private void addRecentMessage(ChatMessageItem message) {
        // At 100 entries the oldest, at index 0, is removed before the new one is appended, so the
        // list never exceeds 100.
        if (recentMessages.size() >= 100) {
            recentMessages.removeElementAt(0);
        }

        recentMessages.addElement(message);
        // The view follows new messages only when it was already at the end; a reader scrolled up
        // keeps their place.
        if (this.game.emptyText.atEnd) {
            this.game.emptyText.handleKey(-2);
        }

    }

    /**
     * Files a message at the front of its kind's queue, newest first, and updates the focused chat
     * view when the message belongs to the joined room's channel.
     */
    private void insertChatEntry(ChatMessageItem message) {
        int channel;
        // kind 4 shares the queue of kind 1
        if ((channel = message.kind) == 4) {
            channel = 1;
        }

        // contains uses equals, so a message that is already queued is ignored entirely, with no
        // refresh and no notice.
        if (!this.channelQueues[channel].contains(message)) {
            this.channelQueues[channel].insertElementAt(message, 0);
            if (this.roomJoined && message.kind == this.chatChannel) {
                // The key sent depends on whether the chat view has focus; either way, chatView
                // then holds the item the view selects.
                if (this.game.focusItem.focused) {
                    this.game.focusItem.handleKey(-1);
                } else {
                    this.game.focusItem.handleKey(6);
                }

                this.chatView = (ChatMessageItem)this.game.focusItem.items.elementAt(this.game.focusItem.selectedIndex);
                this.hasNewMessage = true;
            }

            this.onEnter();
            // Messages flagged showScore restart the blink counter and add the new-message notice
            // through addUniqueEntry.
            if (message.showScore) {
                this.game.blinkCount = 0;
                this.game.blinkEnabled = true;

                this.addUniqueEntry(this.strings.newMessageText);
            }

        }
    }

    /**
     * Packet layout: bytes 1 and 1, then the name as UTF, sent on channel 1. Any write or send
     * failure is dropped.
     */
    private void sendChatName(String name) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            out.writeByte(1);
            out.writeByte(1);
            out.writeUTF(name);
            this.connection2.send(buffer.toByteArray(), 1);
        } catch (Throwable e) {
            return;
        }
    }

    /**
     * Packet type 1, subtype 17: the profile's name, region, rank, badge, icon and alias, then
     * "XXX" or an empty string depending on the selected flag. A null target broadcasts; otherwise
     * the packet goes only to the target's sortKey.
     */
    private void sendPlayerInfo(RankedPlayer target) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            out.writeByte(1);
            out.writeByte(17);
            out.writeUTF(this.profile.name);
            out.writeUTF(this.profile.region);
            out.writeInt(this.profile.rank);
            out.writeByte(this.profile.badgeIndex);
            out.writeByte(this.profile.iconId);
            out.writeUTF(this.profile.alias);
            out.writeUTF(this.profile.selected ? "XXX" : "");
            if (target != null) {
                this.connection2.sendTo(buffer.toByteArray(), (byte)target.sortKey, 1);
            } else {
                this.connection2.send(buffer.toByteArray(), 1);
            }
        } catch (Throwable e) {
        }

    }

    /**
     * With join true, this resets membership to idleState and clears all chat lists before
     * sending, and handleResponse then follows the join path. With join false, active stays set so
     * that the reply is read as a game start.
     */
    final void sendConnectRequest(boolean join, int code) {
        if (join) {
            this.currentLevel = this.idleState;
            this.clearAllLists();
        }

        this.busy3 = true;
        this.connectStart = System.currentTimeMillis();
        this.active = !join;
        this.errorCode = code;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);

        try {
            // Header bytes -4 and 0; the int code follows only when it is non-zero, so a zero code
            // gives a two-byte packet.
            out.writeByte(-4);
            out.writeByte(0);
            if (code != 0) {
                out.writeInt(code);
            }

            // Join requests go on channel 1 and other requests on channel 0.
            this.connection2.send(buffer.toByteArray(), join ? 1 : 0);
        } catch (Throwable e) {
        }

    }

    /**
     * Marks the player as out of the lounge locally and sends bytes -5, -2 on channel 1. It does
     * not clear recentMessages.
     */
    final void leaveLounge() {
        this.hasNotice = false;
        this.settings.inLounge = false;
        this.connection2.send(new byte[]{-5, -2}, 1);
        this.currentLevel = this.maxLevel;
        this.pendingMessages.removeAllElements();
        if (this.game != null) {
            this.game.menuPanel.handleKey(-2);
        }

    }

    // reads queued packets, channel 1 first, until none are left
    private void processIncoming() {
        // Channel 1 is polled first each round, so while it has data, channel 0 packets wait.
        byte[] packet;
        if ((packet = this.connection2.receive(1)) == null) {
            packet = this.connection2.receive(0);
        }

        while(!this.disconnecting && packet != null) {
            ByteArrayInputStream input = new ByteArrayInputStream(packet);
            DataInputStream stream = new DataInputStream(input);
            boolean relayed = false;
            String sender = null;

            try {
                byte type;
                // A -82 prefix carries a sender name, and a -7 prefix marks the packet as relayed;
                // both can appear, in that order, before the real type byte.
                if ((type = stream.readByte()) == -82) {
                    sender = stream.readUTF();
                    type = stream.readByte();
                }

                if (type == -7) {
                    type = stream.readByte();
                    relayed = true;
                }

                if (type == -30) {
                    if (this.settings.active) {
                        this.settings.cancelled = true;
                        this.settings.cancel(this.settings.peer.name, false);
                    }

                    this.awaitingReply = false;
                } else if (type == -27) {
                    if (this.connection != null) {
                        this.connection.read(stream);
                    }
                } else if (type == -24) {
                    this.readProfile(stream);
                } else if (type == -26) {
                    this.readPlayerUpdate(stream);
                } else if (type == -25) {
                    this.readPacket(stream);
                } else if (type == 51) {
                    this.settings.readInvite(stream, sender);
                } else {
                    byte subType;
                    if (type == 1) {
                        switch(subType = stream.readByte()) {
                            case 1:
                                this.readMessage(stream);
                                break;
                            case 17:
                                // The second argument is true only for packets that did not carry
                                // the -7 relay prefix.
                                this.addPending(stream, !relayed);
                        }
                    } else if (type == -4) {
                        this.handleResponse(stream);
                    } else if (type == -5) {
                        // The first byte after -5 is skipped; only the second reaches applyAction.
                        stream.readByte();
                        this.applyAction(stream.readByte());
                    } else if (type == -21) {
                        this.handleServerCommand(stream);
                    } else if (type == -94 && (subType = stream.readByte()) == 0 && this.state == 31) {
                        this.game.menuPanel.items.removeAllElements();
                        byte count = stream.readByte();
                        int offset = stream.readInt();
                        this.chosenIndex = offset;
                        this.errorCount = stream.readInt();
                        // Offset 20 with 10 entries out of 45 gives a leading "more" entry (id 0),
                        // the 10 players, and a trailing "more" entry (id 1), because 20 + 10 <
                        // 45.
                        if (offset > 0) {
                            this.game.menuPanel.items.addElement(new ItemEntry(0, this.strings.moreLabel));
                        }

                        for(int i = 0; i < count; ++i) {
                            RankedPlayer player;
                            (player = new RankedPlayer()).name = stream.readUTF();
                            player.flagIndex = stream.readByte();
                            player.setRating(stream.readInt());
                            player.badgeIndex = stream.readByte();
                            this.game.menuPanel.items.addElement(player);
                        }

                        if (offset + count < this.errorCount) {
                            this.game.menuPanel.items.addElement(new ItemEntry(1, this.strings.moreLabel));
                        }

                        // aboutLoaded selects the key sent to the panel after reloading, and it is
                        // then cleared.
                        if (this.game.aboutLoaded) {
                            this.game.menuPanel.handleKey(-2);
                        } else {
                            this.game.menuPanel.handleKey(-1);
                        }

                        this.game.aboutLoaded = false;
                        this.awaitingReply = false;
                    }
                }
            } catch (Throwable e) {
            }

            // A malformed packet is dropped by the empty catch above, and the loop moves on to the
            // next one.
            if ((packet = this.connection2.receive(1)) == null) {
                packet = this.connection2.receive(0);
            }
        }

    }

    /**
     * Reads a kind byte and handles one server command: 0 replaces colours and amounts, 1 takes an
     * error text and acknowledges it, 2 stores raw bytes, 4 loads label lists or shows a notice,
     * and 5 shows a message.
     */
    private void handleServerCommand(DataInputStream stream) {
        byte kind = -1;

        try {
            if ((kind = stream.readByte()) == 0) {
                byte count;
                // The count is a signed byte, so the static colour table holds at most 127
                // entries; the whole table is replaced, not merged.
                LoungeScreen.colorTable = new int[count = stream.readByte()];

                for(int i = 0; i < count; ++i) {
                    LoungeScreen.colorTable[i] = stream.readInt();
                }

                this.game.coinAmount = stream.readInt();
                this.game.rewardAmount = stream.readInt();
                return;
            }

            if (kind == 1) {
                String text;
                if ((text = stream.readUTF()).length() > 0) {
                    this.game.errorText = text;
                }

                this.awaitingReply = false;
                // The reply bytes -21, 2 acknowledge the command on channel 1, and are sent even
                // when the text was empty and errorText stayed unchanged.
                this.connection2.send(new byte[]{-21, 2}, 1);
                return;
            }

            if (kind == 2) {
                byte count;
                this.game.rawData = new byte[count = stream.readByte()];

                for(int i = 0; i < count; ++i) {
                    this.game.rawData[i] = stream.readByte();
                }

                return;
            }

            if (kind == 4) {
                byte listType;
                // List type 1 fills menuLabels and type 0 fills choiceTexts, each with a count
                // byte followed by that many strings.
                if ((listType = stream.readByte()) == 1) {
                    byte count = stream.readByte();
                    this.menuLabels = new String[count];
                    int maxLength = 0;

                    for(int i = 0; i < count; ++i) {
                        this.menuLabels[i] = stream.readUTF();
                        if (maxLength < this.menuLabels[i].length()) {
                            maxLength = this.menuLabels[i].length();
                        }
                    }
                } else if (listType == 0) {
                    byte count = stream.readByte();
                    this.choiceTexts = new String[count];
                    int maxLength = 0;

                    for(int i = 0; i < count; ++i) {
                        this.choiceTexts[i] = stream.readUTF();
                        if (maxLength < this.choiceTexts[i].length()) {
                            maxLength = this.choiceTexts[i].length();
                        }
                    }
                } else {
                    // Type 3 consumes one string and other unknown types are ignored; only type 2
                    // shows a dialog, whose title is chosen by a byte where 0 means notice.
                    if (listType != 2) {
                        if (listType == 3) {
                            stream.readUTF();
                        }

                        return;
                    }

                    this.showDialog(stream.readByte() == 0 ? this.strings.noticeTitle : this.strings.errorTitle, stream.readUTF(), false);
                }
            } else if (kind == 5) {
                this.showDialog(stream.readByte() == 0 ? this.strings.messageTitle : this.strings.errorTitle, stream.readUTF(), false);
                return;
            }
        } catch (Throwable e) {
            this.awaitingReply = false;
            if (kind == 1 && this.game.errorText == null) {
                this.game.errorText = this.strings.defaultErrorText;
                return;
            }
        }

    }

    /**
     * Handles the reply to sendConnectRequest. While active is set, the reply carries a game
     * action and optional trailing bytes and leads to a game start, a state change or a cancel.
     * Otherwise it confirms lounge membership, unless the player had already moved away from the
     * joining state.
     */
    private void handleResponse(DataInputStream stream) {
        try {
            this.busy3 = false;
            if (this.active) {
                this.pendingAction = stream.readByte();
                this.imageData = null;
                // Every byte left after the action byte becomes imageData; with none left, it
                // stays null.
                if (stream.available() > 0) {
                    this.imageData = new byte[stream.available()];
                    stream.readFully(this.imageData);
                }

                this.active = false;
                // With no settings session and a zero code, the game starts at once with id 0.
                // Bytes -24, 6, 2 are sent first, but only in connection states 11 or 13.
                if (!this.settings.active && this.errorCode == 0) {
                    this.disconnecting = true;
                    if (this.connection2.getState() == 11 || this.connection2.getState() == 13) {
                        this.connection2.send(new byte[]{-24, 6, 2}, 1);
                    }

                    this.profile.flagIndex = 2;
                    this.screen.startGame(this.pendingAction, 0);
                    return;
                }

                if (!this.settings.cancelled && !this.settings.closed) {
                    this.settings.prepare();
                    if (this.settings.ready) {
                        // Role 0 leaves the lounge if it was in it and starts the game with the
                        // settings' gameId; other roles go to state 2.
                        if (this.settings.role == 0) {
                            if (this.hasNotice) {
                                this.leaveLounge();
                            }

                            this.disconnecting = true;
                            this.screen.startGame(this.pendingAction, this.settings.gameId);
                        } else {
                            this.changeState((byte)2);
                        }

                        if (this.settings != null) {
                            this.settings.reset();
                        }
                    }

                    return;
                }

                // A cancelled or closed settings session answers with a single byte -5, on channel
                // 0 for role 0 and on channel 1 otherwise.
                this.connection2.send(new byte[]{-5}, this.settings.role == 0 ? 0 : 1);
                return;
            }

            // A join reply that arrives after membership moved away from idleState is answered by
            // leaving instead.
            if (this.currentLevel != this.idleState) {
                this.leaveLounge();
                return;
            }

            // On joining, it posts the joined message, broadcasts the profile, lists itself among
            // the pending players and refreshes the menu panel.
            this.hasNotice = true;
            this.currentLevel = this.busyState;
            this.addRecentMessage(new ChatMessageItem(null, this.strings.joinedText, 7, 0, null, null));
            this.sendPlayerInfo((RankedPlayer)null);
            this.pendingMessages.addElement(this.profile);
            this.game.menuPanel.handleKey(-2);
            // Only roles 1 and 2 continue to a prepared settings session once joined.
            if (this.settings.role != 1 && this.settings.role != 2) {
                return;
            }

            this.settings.prepare();
            if (this.settings.ready) {
                this.settings.reset();
                this.changeState((byte)2);
                this.settings.inLounge = true;
            }
        } catch (Throwable e) {
            this.recoverFromError();
        }

    }

    /**
     * Undoes a failed connect. It cancels a pending peer session, leaves the lounge or sends bytes
     * -5, -2 on channel 0, moves to state 29, resets settings and shows the connection error
     * dialog.
     */
    private void recoverFromError() {
        this.busy3 = false;
        if (this.active) {
            this.active = false;
            if (this.settings != null && this.settings.peer != null) {
                this.settings.cancel(this.settings.peer.name, false);
            }
        }

        // hasNotice is true only after a join succeeded, so it decides whether the full leave
        // routine is needed or the bare leave packet is enough.
        if (this.hasNotice) {
            this.leaveLounge();
        } else {
            this.connection2.send(new byte[]{-5, -2}, 0);
        }

        this.changeState((byte)29);
        if (this.settings != null) {
            this.settings.reset();
        }

        this.showDialog(this.strings.errorTitle, this.strings.connectionErrorText, false);
    }
}
