/*
 * Turns key presses on the lounge client's screens into state changes, dialogs and outgoing
 * requests. Each handler receives a raw key code and a MIDP game action (1 up, 6 down, 8 fire). It
 * moves a selection index such as menuIndex or optionIndex, or a widget held by the LoungeScreen
 * in game, and then calls changeState, opens a dialog with showDialog, or writes a packet with a
 * DataOutputStream and hands the bytes to the MpClient. The handlers share paging values, flags
 * and widgets with game. The chat lists live in channelQueues, one Vector per channel, with one
 * summary item per channel in lobbyItems; onEnter recounts them after every change.
 */
package com.altatro.redstar.client.Lounge;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import com.altatro.redstar.client.core.mp.MpClient;
import com.altatro.redstar.client.core.mp.MpEntry;

/**
 * Holds the selection, popup and chat state that the key handlers read and update between calls.
 */
public final class GameState implements CommandListener, Runnable {
    MIDlet midlet;
    LoungeScreen game;
    Strings settings;
    LoungeSync connection;
    int state2;
    LoungeResources strings;
    public static boolean enabled = true;
    public static boolean musicEnabled = true;
    MpEntry[] entries;
    MpClient connection2;
    String currentText;
    int mode;
    int state;
    int retryTicks;
    int retryLimit;
    boolean busy2 = false;
    long lastTick = 0L;
    int timeout = 20000;
    int errorCode = 0;
    Random random;
    long deadline;
    static int counter = 0;
    String dialogTitle;
    String infoMessage;
    /**
     * Screen state that the player popup returns to; the popup handler chooses its option set by
     * comparing it with 2, 5, 8, 12, 31 and 36.
     */
    byte returnState = -1;
    Vector messages = null;
    int selectedIndex = -1;
    boolean busy = false;
    RankedPlayer currentPlayer = null;
    String confirmMessage = null;
    boolean hasNotice = false;
    boolean voteMode = false;
    int defaultSelectedIndex = 3;
    int confirmSubState = 129;
    int chatMode = 3;
    int listMode = 3;
    boolean chatVisible = false;
    /**
     * Set true whenever the focused chat list or its selection changes.
     */
    byte chatState = 32;
    Vector listItems;
    ChatMessageItem chatView;
    /**
     * Set true whenever the focused chat list or its selection changes.
     */
    boolean hasNewMessage = false;
    Displayable previousScreen;
    /**
     * Tells which of the two entry forms is showing: false for the phone-number field, true for
     * the free-text field.
     */
    boolean inputIsText = false;
    Form inputForm;
    TextField inputField;
    String inputText;
    String inputLabel;
    Vector friendList;
    int chosenIndex = 0;
    byte[] savedData;
    String[] choiceTexts;
    boolean confirmPending = false;
    byte savedState = -1;
    /**
     * While true, most keys in the room, dialog and popup handlers are ignored; sendTextRequest
     * sets it and the -6 key in handleRoomKeys clears it.
     */
    boolean awaitingReply = false;
    /**
     * Row cursor for three-choice menus and room lists; the handlers clamp it to 0..2 where they
     * move it.
     */
    int menuIndex = 0;
    /**
     * Option cursor for the options overlay and the player popup; in the popup it stays below
     * game.menuLabels.length.
     */
    int optionIndex = 0;
    public RankedPlayer profile;
    boolean authenticated;
    String authToken;
    /**
     * True while the chat list shows one channel's queue rather than the per-channel lobby list.
     */
    boolean roomJoined;
    int selectedChannel;
    Vector lobbyItems;
    /**
     * One message queue per channel, indexed the same way as lobbyItems.
     */
    Vector[] channelQueues;
    Command okCommand;
    Command cancelCommand;

    /**
     * Drives a three-entry menu: entry 0 opens a phone-number form, entry 1 opens a free-text
     * form, and entry 2 sends inputText and inputLabel once the coin check passes. The -6 key
     * empties the chat panel and leaves for state 19.
     */
    final void handleListKey(int keyCode, int action)
    {
        if(keyCode == -6)
        {
            game.chatPanel.setText("");
            changeState((byte)19);
            return;
        }
        if(action == 6)
        {
            if(menuIndex < 2)
                menuIndex++;
        } else
        if(action == 1)
        {
            if(menuIndex > 0)
                menuIndex--;
        } else
        if(action == 8)
            if(menuIndex == 0)
            {
                // Phone number entry form
                try
                {
                    inputIsText = false;
                    inputForm = new Form(strings.phoneFormTitle);
                    // TextField constraint 3 is PHONENUMBER and 0 is ANY, each with a limit of 130
                    // characters.
                    inputField = new TextField(strings.phoneFieldLabel, "", 130, 3);
                    inputForm.append(inputField);
                    inputForm.addCommand(okCommand);
                    inputForm.addCommand(cancelCommand);
                    inputForm.setCommandListener(this);
                    // Keeps a reference to the screen shown before the form takes over the
                    // display.
                    previousScreen = Display.getDisplay(midlet).getCurrent();
                    Display.getDisplay(midlet).setCurrent(inputForm);
                }
                catch(Throwable throwable) { }
            } else
            if(menuIndex == 1)
            {
                // Free text entry form
                try
                {
                    inputIsText = true;
                    inputForm = new Form(strings.textFormTitle);
                    inputField = new TextField(strings.textFormTitle, "", 130, 0);
                    inputForm.append(inputField);
                    inputForm.addCommand(okCommand);
                    inputForm.addCommand(cancelCommand);
                    inputForm.setCommandListener(this);
                    previousScreen = Display.getDisplay(midlet).getCurrent();
                    Display.getDisplay(midlet).setCurrent(inputForm);
                }
                catch(Exception exception) { }
            } else
            if(menuIndex == 2)
            {
                try
                {
                    // A cost above the player's coins shows the shortage dialog and sends nothing;
                    // for example coinAmount 50 with wins 30 shows the dialog. hintShown and
                    // hintReturnState record where to come back to.
                    if(game.coinAmount > profile.wins)
                    {
                        showDialog(strings.coinsTitle, (new StringBuffer()).append(strings.coinsMessage[0]).append(" ").append(game.coinAmount).append(strings.coinsMessage[1]).toString(), false);
                        game.hintShown = true;
                        game.hintReturnState = returnState;
                        return;
                    }
                    ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                    DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                    // Packet: three header bytes, then two strings in modified UTF-8, each with a
                    // two-byte length prefix. writeByte keeps only the low 8 bits of each int.
                    dataoutputstream.writeByte(235);
                    dataoutputstream.writeByte(5);
                    dataoutputstream.writeByte(1);
                    dataoutputstream.writeUTF(inputText);
                    dataoutputstream.writeUTF(inputLabel);
                    connection2.send(bytearrayoutputstream.toByteArray(), 1);
                    // friendList is dropped once the request is handed to the client.
                    friendList = null;
                }
                catch(Throwable throwable) { }
            }
    }

    /**
     * Scrolls a text view: KEY_NUM2 or up scrolls one way and KEY_NUM8 or down the other. -6
     * resets the shared scroller before it leaves for state 13.
     */
    private void handleRoomEntryKey(int keyCode, int action)
    {
        if(keyCode == -6)
        {
            LoungeScreen.scroller.reset();
            changeState((byte)13);
        } else
        if(keyCode == 50 || action == 1)
            LoungeScreen.scroller.scroll(true);
        else
        if(keyCode == 56 || action == 6)
            LoungeScreen.scroller.scroll(false);
    }

    /**
     * Handles a paged list of leaderboard rows and page-turn items. The -6 key aborts the client's
     * pending work and returns to state 9 or 10, depending on useAltText.
     */
    final void handleListKeys(int keyCode, int action)
    {
        if(keyCode == -6)
        {
            connection2.abort();
            changeState(game.useAltText ? (byte)9 : (byte)10);
            return;
        }
        // panelMode is set to 1 just before a page request below, so every key except -6 is
        // ignored until it changes.
        if(game.panelMode == 1)
            return;
        if(action == 6)
        {
            game.buttonList.handleKey(action);
            return;
        }
        if(action == 1)
        {
            game.buttonList.handleKey(action);
            return;
        }
        if(action == 8)
        {
            // Fire on an empty list does nothing, so elementAt is never called on an empty Vector.
            if(game.buttonList.items.size() > 0)
            {
                Object obj = game.buttonList.items.elementAt(game.buttonList.selectedIndex);
                if(obj instanceof LeaderboardRow)
                {
                    // tabItems is a flat table with six leading slots and then four slots per row,
                    // slot 1 holding the name; for row index 2 the name is element 6 + 8 + 1 = 15.
                    // Your own name opens the editor on your profile and any other name requests
                    // that player's profile.
                    String s = (String)game.tabItems.elementAt(6 + ((LeaderboardRow)game.buttonList.items.elementAt(game.buttonList.selectedIndex)).index * 4 + 1);
                    if(!s.equals(profile.name))
                        sendTextRequest(s, true);
                    else
                        openEditor(profile);
                } else
                if(obj instanceof ItemEntry)
                {
                    int i = ((ItemEntry)game.buttonList.items.elementAt(game.buttonList.selectedIndex)).direction;
                    // Direction 1 moves forward one page and 0 moves back, clamped at 0; for
                    // example pageStart 5 with pageSize 10 becomes -5 and then 0. Any other
                    // direction returns without a request.
                    if(i == 1)
                    {
                        game.aboutLoaded = false;
                        game.pageStart += game.pageSize;
                    } else
                    if(i == 0)
                    {
                        game.aboutLoaded = true;
                        game.pageStart -= game.pageSize;
                        if(game.pageStart < 0)
                            game.pageStart = 0;
                    } else
                    {
                        return;
                    }
                    game.panelMode = 1;
                    connection2.requestPage(game.listType, game.pageStart, game.pageSize);
                }
            }
        } else
        if(game.tabItems != null && game.tabItems.size() > 0 && keyCode == -7)
            showMenu(1);
    }

    // Requests the profile of the named player
    final void sendTextRequest(String s, boolean flag)
    {
        try
        {
            confirmMessage = s;
            if(flag)
            {
                awaitingReply = true;
                openEditor(null);
            }
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // Packet: two header bytes, then the name as a length-prefixed UTF string.
            dataoutputstream.writeByte(232);
            dataoutputstream.writeByte(4);
            dataoutputstream.writeUTF(s);
            connection2.send(bytearrayoutputstream.toByteArray(), 1);
        }
        catch(Throwable throwable) { }
    }

    /**
     * Sends a fixed header byte, then the type byte, then the payload bytes as they are with no
     * length prefix; a null payload sends only the two header bytes.
     */
    final void sendRawPacket(byte type, byte payload[])
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeByte(223);
            dataoutputstream.writeByte(type);
            if(payload != null)
                dataoutputstream.write(payload);
            connection2.send(bytearrayoutputstream.toByteArray(), 1);
        }
        catch(Throwable throwable) { }
    }

    /**
     * Has two modes. While game.optionsOpen is set, up and down switch optionIndex between 0
     * (confirm) and 1 (close), and other keys go to the text entry. Otherwise -6 leaves for state
     * 11 and -7 opens menu 2.
     */
    private void handleDialogKeys(int keyCode, int action)
    {
        if(game.optionsOpen)
        {
            // KEY_NUM8, KEY_NUM2 and KEY_NUM5 are kept out of navigation and fall through to
            // hoverEntry.keyPressed, so digits can be typed even though they also map to game
            // actions.
            if(keyCode != 56 && action == 6)
            {
                if(optionIndex == 0)
                    optionIndex = 1;
            } else
            if(keyCode != 50 && action == 1)
            {
                if(optionIndex == 1)
                    optionIndex = 0;
            } else
            if((keyCode == -5 || action == 8) && keyCode != 53)
            {
                if(optionIndex == 0)
                {
                    // Commits the typed text and copies it into refreshInterval before the fee
                    // check, so the text is kept even when a dialog is shown instead.
                    game.hoverEntry.commit();
                    game.refreshInterval = game.hoverEntry.getText();
                    game.optionsOpen = false;
                    // A positive fee shows a dialog instead of joining. If the player's wins are
                    // below the fee, the coin-shortage text replaces the fee text and the hint
                    // return state is recorded.
                    if(game.countdownMillis > 0)
                    {
                        game.errorShown = true;
                        String s = (new StringBuffer()).append(strings.feePrefix).append(game.countdownMillis).append(" ").append(strings.feeSuffix).toString();
                        if(profile.wins < game.countdownMillis)
                        {
                            s = (new StringBuffer()).append(strings.coinsMessage[0]).append(" ").append(game.countdownMillis).append(strings.coinsMessage[1]).toString();
                            game.hintShown = true;
                            game.hintReturnState = returnState;
                        }
                        showDialog(strings.feeTitle, s, false);
                        return;
                    }
                    // itemMarkers holds 19 slots per row with the room id in slot 1; selectedRow 3
                    // reads element 58. The typed text is passed only when textRequired is set.
                    int i = ((Integer)game.itemMarkers.elementAt(0 + game.selectedRow * 19 + 1)).intValue();
                    connection2.joinRoom(i, game.textRequired ? game.refreshInterval : "");
                } else
                {
                    game.optionsOpen = false;
                    game.optionsActive = false;
                }
            } else
            {
                game.hoverEntry.keyPressed(keyCode);
            }
        } else
        if(keyCode == -6)
        {
            // The sync connection is closed only if it exists and syncEnabled is set. The search
            // text and hint flag are cleared before leaving.
            if(connection != null && game.syncEnabled)
                connection.close();
            game.searchText = null;
            game.hintShown = false;
            changeState((byte)11);
        } else
        if(!awaitingReply)
            if(keyCode == -7)
                showMenu(2);
    }

    /**
     * Room list: -6 cancels sync, leaves for state 34 and clears awaitingReply, so back still
     * works during a pending reply; all other keys wait for the reply.
     */
    final void handleRoomKeys(int keyCode, int action)
    {
        if(keyCode == -6)
        {
            if(connection != null && game.syncEnabled)
                connection.cancel();
            changeState((byte)34);
            awaitingReply = false;
            return;
        }
        if(awaitingReply)
            return;
        if(game.entryCount > 0)
        {
            scrollSelection(action);
            switch(action)
            {
            case 8:
                // Fire stores the highlighted row as selectedRow and moves to state 9 or 12,
                // depending on useAltText.
                game.selectedRow = menuIndex;
                changeState(game.useAltText ? (byte)9 : (byte)12);
                break;

            default:
                break;
            }
        }
    }

    /**
     * Two-level chat browser. focusItem shows either lobbyItems (one item per channel) or, when
     * roomJoined is set, the queue of selectedChannel. While focusItem.focused is true, keys move
     * through the list; while it is false, they act on the single message in chatView.
     */
    final void handleGameKey(int keyCode, int action)
    {
        // -6 steps back one level: from detail to list, then from a channel to the lobby, then out
        // of the screen to state 2 if hasNotice is set, else 35. The views are dropped and
        // System.gc is called on the way out.
        if(keyCode == -6)
        {
            if(!game.focusItem.focused)
            {
                game.focusItem.focused = true;
                hasNewMessage = true;
                return;
            }
            if(roomJoined)
            {
                game.focusItem.items = lobbyItems;
                game.focusItem.handleKey(-1);
                roomJoined = false;
                chatView = null;
                game.chatView = null;
                game.detailView = null;
                return;
            }
            changeState(hasNotice ? (byte)2 : (byte)35);
            chatView = null;
            game.chatView = null;
            game.detailView = null;
            System.gc();
            return;
        }
        // Every later branch reads from the focused list, so an empty list ignores them all.
        if(game.focusItem.items.size() <= 0)
            return;
        // Inside a channel, -7 deletes the selected message and puts focus back on the list. In
        // the lobby it sets confirmPending and asks whether to clear the channel.
        if(keyCode == -7)
        {
            if(roomJoined)
            {
                int selection = game.focusItem.selectedIndex;
                game.focusItem.focused = true;
                hasNewMessage = true;
                removeEntry(selection);
                if(game.focusItem.items.size() > 0)
                    chatView = (ChatMessageItem)game.focusItem.items.elementAt(game.focusItem.selectedIndex);
                return;
            }
            confirmPending = true;
            showDialog(strings.clearTitle, strings.clearQuestion, false);
            return;
        }
        // In detail mode, kind 2 messages use menuIndex to pick among three choices (0..2); every
        // other kind scrolls the shared text view.
        if(action == 6 || keyCode == 56)
        {
            if(game.focusItem.focused)
            {
                game.focusItem.handleKey(action);
                chatView = (ChatMessageItem)game.focusItem.items.elementAt(game.focusItem.selectedIndex);
                hasNewMessage = true;
            } else
            if(chatView != null)
                if(chatView.kind != 2)
                    LoungeScreen.scroller.scroll(false);
                else
                if(menuIndex < 2)
                    menuIndex++;
        } else
        if(action == 1 || keyCode == 50)
        {
            if(game.focusItem.focused)
            {
                game.focusItem.handleKey(action);
                chatView = (ChatMessageItem)game.focusItem.items.elementAt(game.focusItem.selectedIndex);
                hasNewMessage = true;
            } else
            if(chatView != null)
                if(chatView.kind != 2)
                    LoungeScreen.scroller.scroll(true);
                else
                if(menuIndex > 0)
                    menuIndex--;
        } else
        if(keyCode == -5 || action == 8)
        {
            if(game.focusItem.focused)
            {
                if(!roomJoined)
                {
                    // Opening a channel swaps the list's Vector for that channel's queue; chatView
                    // becomes null if the queue is empty.
                    selectedChannel = game.focusItem.selectedIndex;
                    game.focusItem.items = channelQueues[selectedChannel];
                    game.focusItem.handleKey(-1);
                    chatView = game.focusItem.items.size() <= 0 ? null : (ChatMessageItem)game.focusItem.items.elementAt(game.focusItem.selectedIndex);
                    roomJoined = true;
                    hasNewMessage = true;
                    return;
                }
                chatView = (ChatMessageItem)game.focusItem.items.elementAt(game.focusItem.selectedIndex);
                // Kinds 2 and 3, or any kind when detailMode is set, move focus to the detail view
                // and recount the flags. Kind 0 requests the author's profile. Kind 4 stores its
                // caption as authToken and asks the link question.
                if(game.detailMode || chatView.kind == 3 || chatView.kind == 2)
                {
                    game.focusItem.focused = false;
                    game.detailView = null;
                    onEnter();
                } else
                if(chatView.kind == 0)
                {
                    sendTextRequest(chatView.author.name, true);
                } else
                if(chatView.kind == 4)
                {
                    authenticated = true;
                    authToken = chatView.caption;
                    showDialog(strings.linkTitle, strings.linkQuestion, false);
                }
            } else
            if(chatView.kind == 3)
            {
                // Kind 3 starts a search with the caption and moves to state 9, but only when the
                // caption is non-empty.
                game.searchText = chatView.caption;
                if(game.searchText != null && game.searchText.length() > 0)
                {
                    connection2.search(true);
                    changeState((byte)9);
                }
            } else
            if(chatView.kind == 2)
            {
                if(menuIndex == 2)
                {
                    sendTextRequest(chatView.author.name, true);
                    return;
                }
                // Choice 0 sends true and choice 1 sends false, then the message is removed. If
                // that empties the channel, the view returns to the lobby list.
                sendChoice(menuIndex == 0, chatView.author.name);
                removeEntry(game.focusItem.selectedIndex);
                game.focusItem.focused = true;
                hasNewMessage = true;
                if(game.focusItem.items.size() > 0)
                    chatView = (ChatMessageItem)game.focusItem.items.elementAt(game.focusItem.selectedIndex);
                if(game.focusItem.items.size() == 0)
                {
                    game.focusItem.items = lobbyItems;
                    game.focusItem.handleKey(-1);
                    roomJoined = false;
                    chatView = null;
                    game.chatView = null;
                    game.detailView = null;
                }
            } else
            if(chatView.kind == 0)
                sendTextRequest(chatView.author.name, true);
            else
            if(chatView.kind == 4)
            {
                authenticated = true;
                authToken = chatView.caption;
                showDialog(strings.linkTitle, strings.linkQuestion, false);
            }
        }
    }

    // Recounts the flagged entries of every channel
    final void onEnter()
    {
        // Counts for channel i go into ChatMessageItem.scores: [i][0] is the number of flagged
        // entries and [i][1] the queue length; 5 entries with 2 flagged gives {2, 5}. The lobby
        // item at the same index is flagged if its channel has any flagged entry, and blinkEnabled
        // is set if any channel does. lobbyItems must hold at least as many items as there are
        // channels.
        boolean anySelected = false;
        for(int i = 0; i < channelQueues.length; i++)
        {
            ChatMessageItem.scores[i][0] = 0;
            boolean channelSelected = false;
            ChatMessageItem.scores[i][1] = channelQueues[i].size();
            for(int j = 0; j < channelQueues[i].size(); j++)
                if(((ChatMessageItem)channelQueues[i].elementAt(j)).showScore)
                {
                    anySelected = true;
                    channelSelected = true;
                    ChatMessageItem.scores[i][0]++;
                }

            ((ChatMessageItem)lobbyItems.elementAt(i)).showScore = channelSelected;
        }

        game.blinkEnabled = anySelected;
    }

    /**
     * Sends a block for the message's sender when it carries a player index other than -1. The
     * list's selection moves with action 1 before the element is removed, and the counts are
     * redone afterwards.
     */
    private void removeEntry(int selection)
    {
        ChatMessageItem chatmessageitem = (ChatMessageItem)game.focusItem.items.elementAt(selection);
        if(chatmessageitem.playerIndex != -1)
            sendBlock(chatmessageitem.playerIndex);
        chatView = null;
        game.focusItem.handleKey(1);
        game.focusItem.items.removeElementAt(selection);
        onEnter();
    }

    private void clearCurrentList()
    {
        // Uses the list selection as the channel index, so it fits only while the list shows
        // lobbyItems. Every sender with a player index is blocked before the queue is emptied.
        for(int i = 0; i < channelQueues[game.focusItem.selectedIndex].size(); i++)
        {
            ChatMessageItem chatmessageitem = (ChatMessageItem)channelQueues[game.focusItem.selectedIndex].elementAt(i);
            if(chatmessageitem.playerIndex != -1)
                sendBlock(chatmessageitem.playerIndex);
        }

        channelQueues[game.focusItem.selectedIndex].removeAllElements();
        onEnter();
    }

    /**
     * Player popup for currentPlayer. Any key closes it while game.messageLines is set, and keys
     * are ignored while a reply is awaited. Up and down keep optionIndex within the menuLabels
     * count; with 4 labels it runs 0..3.
     */
    final void handleRoomEntryKeyDispatch(int keyCode, int action)
    {
        if(game.messageLines != null)
        {
            onResume();
            return;
        }
        if(awaitingReply)
            return;
        int i = game.menuLabels.length;
        if(action == 6 && keyCode != 56)
        {
            if(optionIndex < i - 1)
                optionIndex++;
        } else
        if(action == 1 && keyCode != 50)
        {
            if(optionIndex > 0)
                optionIndex--;
        } else
        if((keyCode == -5 || action == 8) && keyCode != 53)
        {
            // When the chat box is open, the first choice picks the mode: 0 public, 1 private, 2
            // cancel. Once chatReady is set, 0 sends the typed text and anything else discards it.
            if(game.chatOpen)
            {
                if(!game.chatReady)
                {
                    if(optionIndex == 2)
                    {
                        game.hoverEntry.setText("");
                        game.chatOpen = false;
                        game.chatReady = false;
                        game.nameBox.layout(game.chatChannel, getRowCount(false));
                    } else
                    {
                        if(optionIndex == 1)
                        {
                            // Private mode needs the player's own selected flag; without it the
                            // popup closes and state 37 is entered. It also needs a non-empty tag
                            // on the target, or a notice dialog is shown.
                            if(!profile.selected)
                            {
                                onResume();
                                changeState((byte)37);
                                return;
                            }
                            if(currentPlayer.tag == null || currentPlayer.tag.length() == 0)
                            {
                                showDialog(strings.noticeTitle, (new StringBuffer()).append(currentPlayer.name).append(strings.noTagSuffix).toString(), false);
                                return;
                            }
                        }
                        if(optionIndex < 2)
                        {
                            voteMode = false;
                            game.privateMode = optionIndex == 1;
                            game.chatReady = true;
                            game.nameBox.layout(game.chatChannel, getRowCount(false));
                        }
                    }
                    optionIndex = 0;
                } else
                if(optionIndex == 0)
                {
                    game.chatOpen = false;
                    game.chatReady = false;
                    game.nameBox.layout(game.chatChannel, getRowCount(false));
                    String s = game.hoverEntry.getText();
                    // A private message costs coins. The same shortage check as the menu is run
                    // before the text is used.
                    if(game.privateMode && game.coinAmount > profile.wins)
                    {
                        showDialog(strings.coinsTitle, (new StringBuffer()).append(strings.coinsMessage[0]).append(" ").append(game.coinAmount).append(strings.coinsMessage[1]).toString(), false);
                        game.hintShown = true;
                        game.hintReturnState = returnState;
                        return;
                    }
                    // Empty text is not sent and the popup stays open.
                    if(s.length() > 0)
                    {
                        optionIndex = 0;
                        addChatEntry(s, currentPlayer.name);
                        game.hoverEntry.setText("");
                        onResume();
                    }
                } else
                {
                    game.chatOpen = false;
                    game.chatReady = false;
                    game.nameBox.layout(game.chatChannel, getRowCount(false));
                    game.hoverEntry.setText("");
                    optionIndex = 0;
                }
            } else
            if(currentPlayer.equals(profile))
            {
                if(optionIndex == 0)
                    onResume();
            } else
            if(profile.entries.contains(currentPlayer))
            {
                // Menu options shift depending on which of them are shown
                int j = 0;
                if(currentPlayer.flagIndex == 1)
                {
                    if(profile.region.equals(currentPlayer.region))
                    {
                        if(optionIndex == j++)
                        {
                            // With no entries a notice dialog is shown, and the popup still
                            // closes.
                            if(entries == null || entries.length == 0)
                                showDialog(strings.noticeTitle, strings.noGamesMessage, false);
                            else
                                settings.sendRequest(currentPlayer, (byte)0);
                            onResume();
                            return;
                        }
                    } else
                    if(optionIndex == j++)
                    {
                        authenticated = true;
                        authToken = (new StringBuffer()).append("http://lounge.example/").append(currentPlayer.region.toLowerCase()).append(".jsp?c=").append("Demo").append("&p=").append("N73").toString();
                        showDialog(strings.linkTitle, strings.linkQuestion, false);
                        return;
                    }
                    if(settings.inGame)
                    {
                        // During a game, the type 2 request is offered only if the player is not
                        // already in messages; when it is hidden, the later options shift down by
                        // one.
                        if(!messages.contains(currentPlayer) && optionIndex == j++)
                        {
                            settings.sendRequest(currentPlayer, (byte)2);
                            onResume();
                        }
                    } else
                    if(optionIndex == j++)
                    {
                        settings.sendRequest(currentPlayer, (byte)1);
                        onResume();
                    }
                } else
                if(currentPlayer.flagIndex == 2 && !profile.region.equals(currentPlayer.region))
                {
                    if(optionIndex == j++)
                    {
                        authenticated = true;
                        authToken = (new StringBuffer()).append("http://lounge.example/").append(currentPlayer.region.toLowerCase()).append(".jsp?c=").append("Demo").append("&p=").append("N73").toString();
                        showDialog(strings.linkTitle, strings.linkQuestion, false);
                        return;
                    }
                }
                if(optionIndex == j++)
                {
                    game.chatOpen = true;
                    game.chatReady = false;
                    optionIndex = 0;
                    game.nameBox.layout(game.chatChannel, getRowCount(false));
                }
                if(returnState == 5 && optionIndex == j++)
                {
                    sendLeave(currentPlayer.name);
                    // After the leave is sent, the player is removed from the bottom panel and the
                    // panel is updated with key -2.
                    game.bottomPanel.items.removeElement(currentPlayer);
                    game.bottomPanel.handleKey(-2);
                    onResume();
                    return;
                }
                if(optionIndex == j)
                {
                    onResume();
                    return;
                }
            } else
            if(returnState == 2 || returnState == 8 || returnState == 31)
            {
                int k = 0;
                if(currentPlayer.flagIndex == 1)
                {
                    if(profile.region.equals(currentPlayer.region))
                    {
                        if(optionIndex == k++)
                        {
                            if(entries != null && entries.length != 0)
                            {
                                settings.sendRequest(currentPlayer, (byte)0);
                                onResume();
                                return;
                            }
                            // Unlike the friend branch, the missing-entries case here appends a
                            // hint and leaves the popup open.
                            showDialog(strings.noticeTitle, (new StringBuffer()).append(strings.noGamesMessage).append(strings.noGamesHint).toString(), false);
                            return;
                        }
                    } else
                    if(optionIndex == k++)
                    {
                        authenticated = true;
                        authToken = (new StringBuffer()).append("http://lounge.example/").append(currentPlayer.region.toLowerCase()).append(".jsp?c=").append("Demo").append("&p=").append("N73").toString();
                        showDialog(strings.linkTitle, strings.linkQuestion, false);
                        return;
                    }
                    if(settings.inGame)
                    {
                        if(!messages.contains(currentPlayer) && optionIndex == k++)
                        {
                            settings.sendRequest(currentPlayer, (byte)2);
                            onResume();
                        }
                    } else
                    if(optionIndex == k++)
                    {
                        settings.sendRequest(currentPlayer, (byte)1);
                        onResume();
                    }
                } else
                if(currentPlayer.flagIndex == 2 && !profile.region.equals(currentPlayer.region))
                {
                    if(optionIndex == k++)
                    {
                        authenticated = true;
                        authToken = (new StringBuffer()).append("http://lounge.example/").append(currentPlayer.region.toLowerCase()).append(".jsp?c=").append("Demo").append("&p=").append("N73").toString();
                        showDialog(strings.linkTitle, strings.linkQuestion, false);
                        return;
                    }
                }
                if(optionIndex == k++)
                {
                    game.chatOpen = true;
                    optionIndex = 0;
                    game.privateMode = false;
                    game.chatReady = false;
                    // Public chat only: the name box gets room for the chat panel's lines as well,
                    // and all four panel flags are set.
                    game.nameBox.layout(game.chatChannel, getRowCount(false) + game.chatPanel.lineCount);
                    game.chatPanel.setFlags(true, true, true, true);
                }
                if(optionIndex == k++)
                {
                    sendNotice(currentPlayer.name);
                    game.noticeTarget = currentPlayer.name;
                }
                if(optionIndex == k)
                {
                    onResume();
                    // In state 31, closing also selects the row stored in chosenIndex again.
                    if(returnState == 31)
                        selectEntry(chosenIndex);
                    return;
                }
            } else
            if((returnState == 12 || returnState == 36) && optionIndex == 0)
            {
                onResume();
                return;
            }
        } else
        if(game.hoverEntry != null && game.chatOpen)
            game.hoverEntry.keyPressed(keyCode);
    }

    /**
     * Takes focus from the four panels while a popup is shown.
     */
    final void disableHighlights()
    {
        game.bottomPanel.focused = false;
        game.emptyText.focused = false;
        game.menuPanel.focused = false;
        game.buttonList.focused = false;
    }

    /**
     * Gives focus back to the four panels.
     */
    final void enableHighlights()
    {
        game.bottomPanel.focused = true;
        game.emptyText.focused = true;
        game.menuPanel.focused = true;
        game.buttonList.focused = true;
    }

    // Closes the player popup
    final void onResume()
    {
        game.busy3 = false;
        game.messageLines = null;
        enableHighlights();
        currentPlayer = null;
    }
}
