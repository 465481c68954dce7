package com.altatro.redstar.client.Lounge;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import com.altatro.redstar.client.core.multiplayer.NetworkManager;
import com.altatro.redstar.client.extra.Callback;
import com.altatro.redstar.client.extra.Log;
import com.altatro.redstar.client.ui.Backdrop;
import com.altatro.redstar.client.ui.Font2;
import com.altatro.redstar.client.ui.PopupBox;

/**
 * Key handling and network requests for the lounge screens. The byte `state` selects the screen,
 * and `changeStage` switches between them. This class is also the `CommandListener` for the invite
 * form it builds.
 */
public final class LoungeScreen implements CommandListener, Callback, Runnable {
    MIDlet midlet;
    NetworkManager connection;
    int pendingCount;
    int counter;
    long lastUpdateTime = 0L;
    int timeoutMs = 15000;
    boolean busy = false;
    Random random;
    long startTime;
    static int instanceCount = 0;

    public static Font2 headerFont;
    public static Font2 bodyFont;
    public static Font2 titleFont;
    public static Font2 iconFont;
    Backdrop menuRenderer;

    String[] mainMenuItems = new String[]{
            "PLAY NOW",
            "TOURNAMENTS",
            "CHAT",
            "MY PROFILE",
            "MY PEOPLE",
            "INBOX",
            "MORE",
            "SHOP"
    };
    /**
     * Parallel to `mainMenuItems`: entry i is the small second line under item i, so "MORE" (index
     * 6) shows "GAMES". Both arrays must keep the same length, 8.
     */
    String[] mainMenuHints = new String[]{
            "",
            "",
            "",
            "",
            "",
            "",
            "GAMES",
            "",
    };
    String[] profileMenuItems = new String[]{
            "STATS",
            "EDIT PROFILE"
    };
    String[] menuItems;
    String[] labels;
    Image backgroundImage;
    Image logoImage;
    Advertising activeMenu;
    static int screenWidth;
    static int screenHeight;
    int gridColumns;
    byte state;
    byte[] actionCodes;
    String[] fieldNames;
    int selectedIndex;
    int buttonFocus;
    TextInput friendList;
    /**
     * Static, so every instance shares one message list; `clearChat` and `addChatMessage` act on
     * that shared vector.
     */
    static Vector listItems = null;
    ListView chatPanel;
    Vector chatMembers;
    ListView chatList;
    int lobbyRoomId;
    int chatRoomId;
    int currentRoomId;
    boolean menuOpen;
    ListView buddyList;
    Player2 selectedPlayer;
    boolean hasBuddies;
    boolean boxBuilt;
    PopupBox dialogBox;
    boolean choosingBuddy;
    TextInput buddyInput;
    boolean buddyOnline;
    Vector buddyOptions;
    boolean chatEnabled;
    boolean editing;
    boolean awaitingLogin;
    boolean accountDone;
    boolean createMode;
    boolean connecting;
    Vector errorLines;
    int fontHeight;
    int lineHeight;
    int extra1Rows;
    int barValue;
    int minNameLength;
    int minPasswordLength;
    boolean canSubmit;
    String savedName;
    String savedPassword;
    String savedEmail;
    String savedCity;
    byte savedGender;
    public byte savedAge;
    int lineX;
    int currentMenu;
    int hideState;
    int gridRows;
    int activeView;
    boolean allowGroup;
    static int fieldSpacing;
    static int marginX = 2;
    int leftColumnX;
    int mapY;
    public Player2 localPlayer;
    int chatRowCount;
    int listOffset;
    int pageSize;
    Image[] avatarImageCache;
    Image avatarImage;
    ListView messagePanel;
    int avatarIndex2;
    Account account;
    Displayable previousScreen;
    boolean displayableChanged;
    Form inviteForm;
    TextField nameField;
    Image iconImage;
    boolean buddyHintShown2;
    Command okCommand;
    Command cancelCommand;

    private void focusAllLists() {
        buddyList.focused = true;
        chatPanel.focused = true;
        chatList.focused = true;
        messagePanel.focused = true;
    }

    private void resetChatState() {
        hasBuddies = false;
        errorLines = null;
        focusAllLists();
        selectedPlayer = null;
    }

    private void updateMainMenu(int n, int n2) {
        // No return here. After -6 changes the stage, the key still runs through the checks below.
        if (n == -6) {
            if (state == 1) {
                changeStage((byte) 29);
            } else if (state == 3) {
                connecting = false;
                changeStage((byte) 1);
            } else if (state == 19) {
                changeStage((byte) 1);
            }
        }
        // While a request is in flight, only the -6 branch above responds; every other key is
        // dropped.
        if (connecting) {
            return;
        }
        if (state == 1 && n == -7) {
            if (activeView == gridRows) {
                hideMenu();
                return;
            }
            openMenu(4);
            return;
        }
        // Key 53 (the digit '5') or direction 8 activates the selected cell; any other direction
        // moves through the grid.
        if (n != 53 && n2 != 8) {
            // move through the menu grid, row by row
            switch (n2) {
                case 1:
                    // Cells are numbered row by row, so index = row * gridColumns + column. With 3
                    // columns and 8 items, index 7 is row 2, column 1. Moving right to 8 or down
                    // from 5 to 8 is refused because 8 is past the last item.
                    if (selectedIndex - gridColumns >= 0) {
                        selectedIndex = selectedIndex - gridColumns;
                    }
                    return;
                case 2:
                    if (selectedIndex % gridColumns > 0) {
                        selectedIndex = selectedIndex - 1;
                    }
                    return;
                case 5:
                    if (selectedIndex % gridColumns < gridColumns - 1 && selectedIndex + 1 < fieldNames.length) {
                        selectedIndex = selectedIndex + 1;
                    }
                    return;
                case 6:
                    if (selectedIndex + gridColumns < fieldNames.length) {
                        selectedIndex = selectedIndex + gridColumns;
                    }
                    return;
                default:
                    return;
            }
        }
        // `actionCodes` is indexed like `fieldNames`, so each grid cell maps to the stage code at
        // the same position.
        changeStage(actionCodes[selectedIndex]);
    }

    /**
     * Drops images, the shared static fonts and the `Cell` caches, then hints a collection.
     * Because the fonts are static, every instance loses them until they are set again.
     */
    public final void hide() {
        buddyHintShown2 = true;
        logoImage = null;
        backgroundImage = null;
        iconImage = null;
        avatarImageCache = null;
        avatarImage = null;
        if (activeMenu != null) {
            activeMenu.release();
        }
        headerFont = null;
        bodyFont = null;
        titleFont = null;
        iconFont = null;
        Cell.primaryCache = null;
        Cell.secondaryCache = null;
        System.gc();
    }

    private void updatePlayers(int n, int direction) {

        // In the lobby, only -7 gets past this point.
        if (currentRoomId == lobbyRoomId && n != -7) return;

        // Digit keys '8' (56), '2' (50) and '5' (53) are excluded from movement and selection.
        // They fall through to the last branch and are typed into the chat input.
        if (direction == 6 && n != 56) {
            if (menuOpen) {
                chatList.moveSelection(direction);
                return;
            }
            chatPanel.moveSelection(direction);
            return;
        }
        if (direction == 1 && n != 50) {
            if (menuOpen) {
                chatList.moveSelection(direction);
                return;
            }
            chatPanel.moveSelection(direction);
            return;
        }
        // Picks the sender of the highlighted message, or the highlighted member when the member
        // list is open. If there is no sender, nothing happens.
        if (direction == 8 && n != 53) {
            if (menuOpen) {
                selectedPlayer = (Player2) chatList.items.elementAt(chatList.selectedIndex);
                if (selectedPlayer != null) {
                    openPrivateChat(selectedPlayer);
                    return;
                }
            } else if (chatPanel.items.size() > 0) {
                selectedPlayer = ((ChatMessage) chatPanel.items.elementAt(chatPanel.selectedIndex)).owner;
                if (selectedPlayer != null) {
                    openPrivateChat(selectedPlayer);
                    return;
                }
            }
        } else if (n == -7) {
            // -7 toggles the menu, and only in the chat room. Showing it takes focus off the
            // visible list; hiding it gives focus back.
            if (currentRoomId != chatRoomId) return;
            if (activeView == gridRows) {
                hideMenu();
                if (menuOpen) {
                    chatList.focused = true;
                    return;
                }
                chatPanel.focused = true;
                return;
            }
            if (activeView == hideState) {
                openMenu(0);
                if (menuOpen) {
                    chatList.focused = false;
                    return;
                }
                chatPanel.focused = false;
                return;
            }
        } else {
            if (n == -6) {
                if (currentRoomId == lobbyRoomId) {
                    changeStage((byte) 30);
                    dismissDialog();
                    return;
                }
                if (menuOpen) {
                    menuOpen = false;
                    chatPanel.focused = true;
                    return;
                }
                String string;
                // The own message is added to the panel locally before it is sent. The input is
                // cleared even when it was empty.
                if ((string = friendList.getText()).length() > 0) {
                    addChatMessage(new ChatMessage(null, string, 1, 1, localPlayer, null));
                    sendCommand(string);
                }
                friendList.setText("");
                return;
            }
            if (!menuOpen) {
                friendList.handleKey(n);
            }
        }
    }

    private void inputName() {
        // Name entry uses a smaller punctuation table than chat messages; `endNameInput` restores
        // the wider one.
        buddyInput.setCharTable(".-1!()<>");
        buttonFocus = 0;
        buddyOnline = true;
        boxBuilt = false;
        buddyList.focused = false;
    }

    private void endNameInput() {
        buddyInput.setCharTable(".,'?!@:/1+-=%()");
        buddyOnline = false;
        buddyList.focused = true;
        buddyOptions = null;
    }

    private void openPrivateChat(Player2 player2) {
        buttonFocus = 0;
        selectedPlayer = player2;
        dialogBox.setSize(this.leftColumnX, this.mapY);
        buddyInput.setCharTable(".,'?!@:/1+-=%()");
        hasBuddies = true;
        boxBuilt = false;
        clearSelectionFlags();
    }

    private void updateInviteForm(int n, int n2) {
        if (n == -6) {
            changeStage((byte) 5);
            return;
        }
        // The form has two rows: 0 opens the phone-number form, 1 sends an SMS to the number typed
        // in `textInput`.
        if (n2 == 6) {
            selectedIndex = 1;
            return;
        }
        if (n2 == 1) {
            selectedIndex = 0;
            return;
        }
        if (n2 == 8) {
            if (selectedIndex == 0) {
                try {
                    displayableChanged = false;
                    inviteForm = new Form("Invite a friend");
                    // Constraint 3 is `TextField.PHONENUMBER`, limited to 25 characters. The OK
                    // and Cancel commands go to this object's `commandAction`.
                    nameField = new TextField("Enter a number or pick from your phone book", "", 25, 3);
                    inviteForm.append(nameField);
                    inviteForm.addCommand(okCommand);
                    inviteForm.addCommand(cancelCommand);
                    inviteForm.setCommandListener(this);
                    // The displayable shown before the form is recorded before the form replaces
                    // it.
                    previousScreen = Display.getDisplay(midlet).getCurrent();
                    Display.getDisplay(midlet).setCurrent(inviteForm);
                    return;
                } catch (Throwable t) {
                    LogMidlet.log("keys_smsInvite " + t);
                    return;
                }
            }
            // Nothing is sent when no number is entered. The message goes to port 5000 of that
            // number, and any failure is only logged.
            if (selectedIndex == 1 && friendList.getText().length() > 0) {
                try {
                    TextMessage textMessage;
                    MessageConnection messageConnection;
                    (textMessage = (TextMessage) (messageConnection = (MessageConnection) Connector.open("sms://" + friendList.getText() + ":5000")).newMessage("text", "sms://" + friendList.getText() + ":5000")).setPayloadText("Jump into the Lounge, Totally free and you can win prizes http://lounge.example/");
                    messageConnection.send(textMessage);
                    messageConnection.close();
                    return;
                } catch (Exception ex) {
                    LogMidlet.log("keys_smsInvite send sms " + ex);
                    return;
                }
            }
        }
    }

    private void updateOptions(int n, int n2) {
        // Three modes: `chatEnabled`, name entry (`buddyOnline`) and browsing the buddy list,
        // checked in that order.
        if (chatEnabled) {
            if (n2 == 8) {
                endNameInput();
                return;
            }
        } else if (buddyOnline) {
            // In name entry, -2 and -1 move `buttonFocus` between 0 (search) and 1 (cancel). Any
            // key other than -2, -1 or -5 is typed into the name.
            if (n == -2) {
                if (buttonFocus == 0) {
                    buttonFocus = 1;
                    return;
                }
            } else {
                if (n != -1) {
                    if (n == -5) {
                        if (buddyOptions != null) {
                            if (buttonFocus == 1) {
                                endNameInput();
                            } else {
                                buddyOptions = null;
                            }
                        }
                        // Confirm with focus 0 searches for the typed name; with focus 1 it leaves
                        // name entry.
                        if (buttonFocus == 0) {
                            buddyInput.commitPending();
                            sendAddBuddy(buddyInput.getText());
                            return;
                        }
                        endNameInput();
                        return;
                    }
                    buddyInput.handleKey(n);
                    return;
                }
                if (buttonFocus == 1) {
                    buttonFocus = 0;
                    return;
                }
            }
        } else if (n2 == 6) {
            if (n != 56) {
                buddyList.moveSelection(n2);
                return;
            }
        } else if (n2 == 1) {
            if (n != 50) {
                buddyList.moveSelection(n2);
                return;
            }
        } else if (n2 == 8) {
            if (buddyList.items.size() > 0) {
                // While choosing a buddy, firing invites the selected player and returns to stage
                // 2. Mode byte 2 is sent when `allowGroup` is set, otherwise 1. Outside that mode,
                // firing requests the player's profile.
                if (choosingBuddy) {
                    Player2 player = (Player2) buddyList.items.elementAt(buddyList.selectedIndex);
                    addChatMessage(new ChatMessage(null, "YOU HAVE INVITED " + player.alias + " TO CHAT", 0, 0, player, null));
                    changeStage((byte) 2);
                    initiateChallenge(player, allowGroup ? (byte) 2 : (byte) 1);
                    return;
                }
                sendProfileRequest2(((Player2) buddyList.items.elementAt(buddyList.selectedIndex)).alias, true);
                return;
            }
        } else {
            if (n == -6) {
                // Backing out of the chooser returns to stage 2 instead of the main menu, and
                // clears the chooser flag.
                if (!choosingBuddy) {
                    changeStage((byte) 1);
                    return;
                }
                choosingBuddy = false;
                changeStage((byte) 2);
                return;
            }
            if (n == -7 && !choosingBuddy) {
                openMenu(3);
            }
        }
    }

    private void updateLogin(int n, int n2) {
        if (n == -6) {
            connecting = false;
            changeStage((byte) 3);
            return;
        }
        if (connecting) {
            return;
        }
        moveSelection(n2);
        if (n2 == 8) {
            // The grid position chosen here is kept as `avatarIndex2` before stage 14 opens.
            this.avatarIndex2 = this.selectedIndex;
            changeStage((byte) 14);
        }
    }

    private void updateEditProfile(int n) {
        if (accountDone) {
            changeStage((byte) 1);
            return;
        }
        if (n == -7 && !connecting) {
            // -7 without `canSubmit` only reports which length rule fails. If both lengths are
            // already enough, it does nothing.
            if (!canSubmit) {
                if (localPlayer.alias != null && localPlayer.alias.length() >= minNameLength) {
                    if (localPlayer.password != null && localPlayer.password.length() >= minPasswordLength) {
                        return;
                    }
                    showNotice("ERROR", "PASSWORD NEEDS TO BE AT LEAST " + minPasswordLength + " CHARACTERS", false);
                } else {
                    showNotice("ERROR", "NAME NEEDS TO BE AT LEAST " + minNameLength + " CHARACTERS", false);
                }
                return;
            }
            // Field rows are 0 name, 1 password, 2 gender, 3 age group, 4 city, 5 email. The row
            // being edited is copied into the player before validation.
            if (localPlayer.alias != null && localPlayer.password != null) {
                friendList.commitPending();
                String text = friendList.getText();
                if (selectedIndex == 0) {
                    localPlayer.alias = text;
                } else if (selectedIndex == 1) {
                    localPlayer.password = text;
                } else if (selectedIndex == 4) {
                    localPlayer.email = text;
                } else if (selectedIndex == 5) {
                    localPlayer.tagLine = text;
                }
                // Length is checked on the trimmed name, so leading and trailing spaces don't
                // count toward `minNameLength`.
                localPlayer.alias = localPlayer.alias.trim();
                if (localPlayer.alias.length() >= minNameLength && localPlayer.password.length() >= minPasswordLength) {
                    // In create mode, an unregistered player registers and a registered one
                    // updates the profile. Otherwise the entered name and password are used to log
                    // in.
                    if (createMode) {
                        if (!localPlayer.locked) {
                            sendRegistration();
                            return;
                        }
                        sendProfileUpdate();
                        return;
                    }
                    connectMIDlet();
                }
                return;
            }
        } else {
            if (n == -6) {
                // Cancelling an edit restores every field from the `saved*` copies and clears the
                // error lines.
                if (localPlayer.locked) {
                    if (awaitingLogin) {
                        awaitingLogin = false;
                        changeStage((byte) 1);
                        return;
                    }
                    localPlayer.alias = savedName;
                    localPlayer.password = savedPassword;
                    localPlayer.tagLine = savedEmail;
                    localPlayer.email = savedCity;
                    localPlayer.type = savedGender;
                    localPlayer.genderCode = savedAge;
                    errorLines = null;
                    changeStage((byte) 3);
                    return;
                }
                changeStage((byte) 28);
                return;
            }
            if (n != -2 && n != -1) {
                if (!editing) {
                    if (selectedIndex >= 2) {
                        // gender is stored as ' ', 'M' or 'F'
                        if (n == -4) {
                            // -4 steps right along ' ', 'M', 'F' and -3 steps left, stopping at
                            // either end.
                            if (selectedIndex == 2) {
                                if (localPlayer.type == 32) {
                                    localPlayer.type = 77;
                                    return;
                                }
                                localPlayer.type = 70;
                                return;
                            }
                            // The age group stays within 0 to `Player2.ageGroups.length - 1`.
                            if (selectedIndex == 3 && localPlayer.genderCode < Player2.countries.length - 1) {
                                localPlayer.genderCode++;
                                return;
                            }
                        } else if (n == -3) {
                            if (selectedIndex == 2) {
                                if (localPlayer.type == 70) {
                                    localPlayer.type = 77;
                                    return;
                                }
                                localPlayer.type = 32;
                                return;
                            }
                            if (selectedIndex == 3 && localPlayer.genderCode > 0) {
                                localPlayer.genderCode--;
                                return;
                            }
                        }
                    }
                } else {
                    friendList.handleKey(n);
                    String text = friendList.getText();
                    if (selectedIndex == 0) {
                        localPlayer.alias = text;
                    } else if (selectedIndex == 1) {
                        localPlayer.password = text;
                    }
                    // Recomputed after every keystroke, so the -7 submit check above sees the
                    // current name and password.
                    canSubmit = localPlayer.alias != null && localPlayer.password != null
                            && localPlayer.alias.length() >= minNameLength
                            && localPlayer.password.length() >= minPasswordLength;
                }
            } else {
                // rows 2 and 3 (gender, age) are not text fields
                if (selectedIndex < 2 || selectedIndex > 3) {
                    friendList.commitPending();
                    String text = friendList.getText();
                    if (selectedIndex == 0) {
                        localPlayer.alias = text;
                    } else if (selectedIndex == 1) {
                        localPlayer.password = text;
                    } else if (selectedIndex == 4) {
                        localPlayer.email = text;
                    } else if (selectedIndex == 5) {
                        localPlayer.tagLine = text;
                    }
                    editing = false;
                    friendList.resetCase(false);
                }
                // Outside create mode, only name and password (rows 0 and 1) can be reached. In
                // create mode the last row is `fieldLabels.length - 3`; for example, 8 labels give
                // rows 0 to 5.
                if (n == -2) {
                    if (!createMode) {
                        if (selectedIndex < 1) {
                            selectedIndex++;
                        }
                    } else if (selectedIndex < Player2.labels.length - 3) {
                        selectedIndex++;
                    }
                } else if (n == -1) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    }
                }
                // Arriving on a text row starts editing at once. Rows 2 and 3 are changed with -4
                // and -3 instead.
                if (selectedIndex < 2 || selectedIndex > 3) {
                    editing = true;
                    String setInput = null;
                    if (selectedIndex == 0) {
                        // Every row's input starts after the width of label 1, so all inputs line
                        // up. With width 176, that label 60 wide and marginX 2, x is 67 and the
                        // width is 176 - 60 - 20 - 4 = 92.
                        this.friendList.setBounds(marginX + bodyFont.stringWidth(Player2.labels[1]) + 5, screenHeight - fieldSpacing - 12, screenWidth - bodyFont.stringWidth(Player2.labels[1]) - 20 - marginX * 2, fontHeight, true);
                        setInput = localPlayer.alias;
                        this.friendList.setCharTable(".-1!()<>");
                    } else {
                        this.friendList.setCharTable(".,'?!@:/1+-=%()");
                    }
                    if (selectedIndex == 1) {
                        this.friendList.setBounds(marginX + bodyFont.stringWidth(Player2.labels[1]) + 5, screenHeight - fieldSpacing - 12, screenWidth - bodyFont.stringWidth(Player2.labels[1]) - 20 - marginX * 2, lineHeight, true);
                        setInput = localPlayer.password;
                    } else if (selectedIndex == 4) {
                        this.friendList.setBounds(marginX + bodyFont.stringWidth(Player2.labels[1]) + 5, screenHeight - fieldSpacing - 12, screenWidth - bodyFont.stringWidth(Player2.labels[1]) - 20 - marginX * 2, extra1Rows, true);
                        setInput = localPlayer.email;
                    } else if (selectedIndex == 5) {
                        this.friendList.setBounds(marginX + bodyFont.stringWidth(Player2.labels[1]) + 5, screenHeight - fieldSpacing - 12, screenWidth - bodyFont.stringWidth(Player2.labels[1]) - 20 - marginX * 2, barValue, true);
                        setInput = localPlayer.tagLine;
                    }
                    this.friendList.setText(setInput);
                    this.friendList.resetCase(true);
                    return;
                }
            }
        }
    }

    // profile request -24, sub-command 2: log in
    private void connectMIDlet() {
        try {
            // Set before the packet is built, so the key handlers ignore input while the request
            // is pending. If the send throws, it stays set.
            connecting = true;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos;
            (dos = new DataOutputStream(bos)).writeByte(-24);
            dos.writeByte(2);
            // `writeUTF` writes a 2-byte length and then the text. A null string throws, and the
            // failure is only logged.
            dos.writeUTF(localPlayer.alias);
            dos.writeUTF(localPlayer.password);
            connection.sendRaw(bos.toByteArray(), 1);
        } catch (Throwable throwable) {
            LogMidlet.log(new StringBuffer().append("keys_profile() send login: ").append(throwable).toString());
        }
    }

    // profile request -24, sub-command 1: update profile
    private void sendProfileUpdate() {
        try {
            connecting = true;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream;
            (dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeByte(-24);
            dataOutputStream.writeByte(1);
            dataOutputStream.writeUTF(savedName);
            dataOutputStream.writeUTF(localPlayer.alias);
            dataOutputStream.writeUTF(savedPassword);
            dataOutputStream.writeUTF(localPlayer.password);
            dataOutputStream.writeByte(localPlayer.type);
            dataOutputStream.writeByte(localPlayer.genderCode);
            dataOutputStream.writeUTF(localPlayer.email);
            dataOutputStream.writeUTF(localPlayer.tagLine);
            dataOutputStream.writeByte(localPlayer.flagCode);
            connection.sendRaw(byteArrayOutputStream.toByteArray(), 1);
        } catch (Throwable throwable) {
            LogMidlet.log(new StringBuffer().append("sendUpdateProfile()  ").append(throwable).toString());
        }
    }

    // profile request -24, sub-command 0: create account
    private void sendRegistration() {
        try {
            connecting = true;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream;
            (dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeByte(-24);
            dataOutputStream.writeByte(0);
            dataOutputStream.writeUTF(localPlayer.alias);
            dataOutputStream.writeUTF(localPlayer.password);
            connection.sendRaw(byteArrayOutputStream.toByteArray(), 1);
        } catch (Throwable throwable) {
            LogMidlet.log(new StringBuffer().append("keys_profile() send create: ").append(throwable).toString());
        }
    }

    private void updateAccount(int n, int n2) {
        // Menu keys only count while the menu is shown; -7 hides it and refocuses all lists.
        if (activeView != gridRows) {
            return;
        }
        if (n == -7) {
            hideMenu();
            focusAllLists();
            return;
        }
        switch (currentMenu) {
            case 0:
                if (n2 == 6 || n == 56) {
                    // Menu 0 has 5 entries and wraps at both ends: 4 + 1 gives 0, and up from 0
                    // gives 4. The other menus stop at their first and last entries.
                    lineX = (lineX + 1) % 5;
                    return;
                }
                if (n2 == 1 || n == 50) {
                    if (lineX > 0) {
                        lineX--;
                        return;
                    }
                    lineX = 4;
                    return;
                }
                if (n2 != 8) return;
                if (lineX == 0) {
                    hideMenu();
                    choosingBuddy = true;
                    changeStage((byte) 5);
                    menuOpen = false;
                    return;
                }
                if (lineX == 1) {
                    menuOpen = !menuOpen;
                    hideMenu();
                    return;
                }
                if (lineX == 2) {
                    hideMenu();
                    changeStage((byte) 8);
                    return;
                }
                // Leaving the room changes the stage and zone and empties the shared chat list.
                if (lineX == 3) {
                    hideMenu();
                    changeStage((byte) 30);
                    dismissDialog();
                    clearAllLists();
                    return;
                }
                hideMenu();
                if (menuOpen) {
                    chatList.focused = true;
                    return;
                }
                chatPanel.focused = true;
                return;
            case 1:
                if (n2 == 6 || n == 56) {
                    if (lineX < 3) lineX++;
                    return;
                }
                if (n2 == 1 || n == 50) {
                    if (lineX > 0) lineX--;
                    return;
                }
                if (n2 != 8) return;
                if (lineX == 0) {
                    messagePanel.moveSelection(-3);
                } else if (lineX == 1 && messagePanel.hasMoreItems()) {
                    messagePanel.moveSelection(-4);
                }
                // Checked separately from rows 0 and 1. When `buyIn` is above 1, it is reset to 0
                // and a new range is requested; otherwise the list selection moves. Row 3 only
                // hides the menu.
                if (lineX == 2) {
                    if (listOffset > 1) {
                        listOffset = 0;
                        connection.requestZoneList(chatRowCount, listOffset, pageSize);
                    } else {
                        messagePanel.moveSelection(-1);
                    }
                }
                hideMenu();
                return;
            case 3:
                if (n2 == 6 || n == 56) {
                    if (lineX < 2) lineX++;
                    return;
                }
                if (n2 == 1 || n == 50) {
                    if (lineX > 0) lineX--;
                    return;
                }
                if (n2 != 8) return;
                hideMenu();
                if (lineX == 0) {
                    changeStage((byte) 15);
                    return;
                }
                if (lineX == 1) {
                    chatEnabled = false;
                    inputName();
                }
                return;
            case 4:
                if (n2 == 6 || n == 56) {
                    if (lineX < 4) lineX++;
                    return;
                }
                if (n2 == 1 || n == 50) {
                    if (lineX > 0) lineX--;
                    return;
                }
                if (n2 != 8) return;
                hideMenu();
                if (lineX == 0) {
                    // Resources are released before the account exits.
                    hide();
                    account.exit();
                    return;
                }
                if (lineX == 1) {
                    changeStage((byte) 22);
                    return;
                }
                if (lineX == 2) {
                    changeStage((byte) 24);
                    return;
                }
                if (lineX == 3) {
                    changeStage((byte) 23);
                }
                return;
            default:
                return;
        }
    }

    private void clearBuddies() {
        // The indices and scroll offset are reset so they don't point past the end of the emptied
        // list.
        Player2.players.removeAllElements();
        buddyList.topIndex = 0;
        buddyList.selectedIndex = 0;
        buddyList.scrollY = 0;
    }

    private void clearAllLists() {
        listItems.removeAllElements();
        chatPanel.topIndex = 0;
        chatPanel.selectedIndex = 0;
        chatPanel.scrollY = 0;
        chatMembers.removeAllElements();
        chatList.topIndex = 0;
        chatList.selectedIndex = 0;
        chatList.scrollY = 0;
        // Auto-scroll is turned back on, so the next messages follow the newest entry.
        chatPanel.atEnd = true;
    }

    // keeps at most 100 messages; scrolls to the newest one when auto-scrolling
    private void addChatMessage(ChatMessage message) {
        // The oldest message (index 0) is dropped before adding, so the list never holds more than
        // 100.
        if (listItems.size() >= 100) {
            listItems.removeElementAt(0);
        }
        listItems.addElement(message);
        if (chatPanel.atEnd) {
            chatPanel.moveSelection(-2);
        }
    }
}
