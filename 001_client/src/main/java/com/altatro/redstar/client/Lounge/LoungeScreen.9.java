package com.altatro.redstar.client.Lounge;

import com.altatro.redstar.client.core.multiplayer.NetworkManager;
import com.altatro.redstar.client.core.multiplayer.ServerInfo;
import com.altatro.redstar.client.extra.Callback;
import com.altatro.redstar.client.extra.Log;
import com.altatro.redstar.client.ui.Font2;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Key handling for the lounge screens: invites, challenges, leaderboards, tournaments, the message
 * inbox and the player popup.
 */
public final class LoungeScreen
		implements CommandListener, Callback, Runnable {

	MIDlet midlet;
	ServerInfo[] boards;
	NetworkManager connection;
	int mode;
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
	String[] menuItems;
	String caption;
	String message;
	String hint;

	/** Current screen stage. */
	byte state;

	/** Index of the highlighted entry in the tournament / menu list screens. */
	int selectedIndex;

	/** Focused button in the player and challenge popups. */
	int buttonFocus;

	ListView chatPanel;
	Vector chatMembers;
	ListView chatList;
	ListView buddyList;
	Player2 selectedPlayer;
	String profileName;
	boolean autoAccept;
	TextInput buddyInput;
	boolean chatOpen;
	String buddyName2;
	boolean connecting;
	Vector errorLines;
	ListView actionState;
	ChatMessage selectedAction;
	Vector challengeItems;
	boolean blink;

	// ── Challenge state ──────────────────────────────────────────────────────
	Player2 challengeTarget;
	boolean challengeActive;
	boolean challengeAccepted;
	boolean challengeAccepted2;
	boolean challengeInitSent;
	boolean challengeOutgoing;
	ServerInfo activeMpItem;
	int activeIndex;
	boolean challengeAborted;
	boolean timedOut;
	long alertTimeMs;
	boolean allowGroup;
	byte challengeType;

	public Player2 localPlayer;
	int dialogState;
	boolean tournamentMode;
	Vector messages2;
	Vector chatLines2;
	int entryCount;
	int selectedIndex2;
	int chatRowCount;
	int listOffset;
	int pageSize;
	boolean hasBuyIn;
	boolean inputVisible;
	Image currentImage;
	String pendingImageKey;
	String imageName;
	ListView messagePanel;
	String leaderboardTitle;
	char playState;
	boolean challengePending;
	int challengeLevel;
	int listEnd;
	Image defaultImage;
	Displayable previousScreen;
	boolean displayableChanged;
	Form inviteForm;
	TextField nameField;
	String lastInput;
	Vector messageLines;
	Image cachedImage;
	Command okCommand;
	Command cancelCommand;
	int pendingCount;

	private void handleInviteKeys(int keyCode, int gameAction) {
		if (keyCode == -6) {
			changeStage((byte) 1);
			return;
		}
		if (gameAction == 6) {
			// The invite menu has three entries, indices 0 to 2.
			if (selectedIndex < 2) {
				++selectedIndex;
				return;
			}
		} else if (gameAction == 1) {
			if (selectedIndex > 0) {
				--selectedIndex;
				return;
			}
		} else if (gameAction == 8) {
			if (selectedIndex == 0) {
				try {
					// displayableChanged tells the shared OK/Cancel handler which form is open:
					// false for the phone number, true for the message text.
					displayableChanged = false;
					inviteForm = new Form("Invite a friend");
					nameField = new TextField("Enter a number or pick from your phone book", "", 25, TextField.PHONENUMBER);
					inviteForm.append(nameField);
					inviteForm.addCommand(okCommand);
					inviteForm.addCommand(cancelCommand);
					inviteForm.setCommandListener(this);
					// The current screen is saved so it can be restored when the form closes.
					previousScreen = Display.getDisplay(midlet).getCurrent();
					Display.getDisplay(midlet).setCurrent(inviteForm);
					return;
				} catch (Throwable t) {
					LogMidlet.log("keys_smsSend phone number select " + t);
					return;
				}
			}
			if (selectedIndex == 1) {
				try {
					displayableChanged = true;
					inviteForm = new Form("Write message");
					nameField = new TextField("Write message", "", 140, TextField.ANY);
					inviteForm.append(nameField);
					inviteForm.addCommand(okCommand);
					inviteForm.addCommand(cancelCommand);
					inviteForm.setCommandListener(this);
					previousScreen = Display.getDisplay(midlet).getCurrent();
					Display.getDisplay(midlet).setCurrent(inviteForm);
					return;
				} catch (Exception e) {
					LogMidlet.log("keys_smsSend write sms " + e);
					return;
				}
			}
			if (selectedIndex == 2) {
				try {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(bos);
					// Sends byte -87 with the last entered text, then drops the cached message
					// lines.
					dos.writeByte(-87);
					dos.writeUTF(lastInput);
					connection.sendRaw(bos.toByteArray(), 1);
					messageLines = null;
					return;
				} catch (Throwable t) {
					LogMidlet.log("chooseChallengeLocation() " + t);
					return;
				}
			}
		}
	}

	private void handleChallengeKeys(int keyCode, int gameAction) {
		if (challengeAborted) { // challenge aborted
			endChallenge(false);
			return;
		}
		if (challengeOutgoing) { // outgoing challenge
			if (!challengeAccepted) {
				if (keyCode == -5) {
					endChallenge(true);
				}
				return;
			}
		} else { // incoming challenge
			if (!challengeAccepted) {
				// keyCode 56 and 50 are the '8' and '2' number keys. They act as down and up next
				// to game actions 6 and 1.
				if (gameAction == 6 || keyCode == 56) {
					buttonFocus = 1;
				} else if (gameAction == 1 || keyCode == 50) {
					buttonFocus = 0;
				} else if (keyCode == -5) { // soft key select
					if (buttonFocus == 0) {
						challengeAccepted = true;
						// Accepting a type 1 or type 2 challenge with autoAccept set also
						// dismisses the dialog.
						if ((challengeType == 1 || (!challengeOutgoing && challengeType == 2)) && autoAccept) {
							dismissDialog();
						}
						try {
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(bos);
							// bestRank == Integer.MAX_VALUE means there is no framed route to the
							// target. The packet is then prefixed with byte -82 and the target
							// alias and sent raw. Otherwise bestRank, cast to a byte, addresses
							// the framed send.
							if (challengeTarget.bestRank == Integer.MAX_VALUE) {
								dos.writeByte(-82);
								dos.writeUTF(challengeTarget.alias);
							}
							// Reply layout: 51, then 1 to mark a reply (the challenge request
							// sends 0), then the type, then our alias.
							dos.writeByte(51);
							dos.writeByte(1);
							dos.writeByte(challengeType);
							dos.writeUTF(localPlayer.alias);
							if (challengeTarget.bestRank != Integer.MAX_VALUE) {
								connection.sendFramed(bos.toByteArray(), (byte) challengeTarget.bestRank, 1);
							} else {
								connection.sendRaw(bos.toByteArray(), 1);
							}
						} catch (Throwable t) {
							LogMidlet.log("chooseChallengeLocation() " + t);
						}
						// Once accepted, the same routing as an outgoing challenge connects to the
						// game.
						dispatchChallengeState();
					} else { // reject challenge
						endChallenge(true);
					}
				}
				return;
			}
		}
	}

	/**
	 * Type 0 goes through the lounge. Type 1, and an incoming type 2, either join a room on the
	 * current server or switch servers first. An outgoing type 2 sends the init packet.
	 */
	private void dispatchChallengeState() {
		if (challengeType == 0) {
			connection.startHandshake(activeMpItem);
		} else if (challengeType == 1 || (!challengeOutgoing && challengeType == 2)) {
			// The lounge is reset and the client reconnects only when the challenge is on a
			// different server. On the same server the room is joined directly.
			if (!activeMpItem.equals(connection.loungeServer)) {
				connection.resetLounge();
				connection.connectToServer(activeMpItem);
			} else {
				sendJoinRoom(true, activeIndex);
			}
		} else if (challengeOutgoing && challengeType == 2) {
			sendChallengeInit();
		}
	}

	private void clipRegion(int keyCode, int gameAction) {
		if (keyCode == -6) {
			changeStage((byte) 13);
			return;
		}
		if (keyCode == 50 || gameAction == 1) {
			bodyFont.scroll(true);
		} else if (keyCode == 56 || gameAction == 6) {
			bodyFont.scroll(false);
		}
	}

	private void handleListKeys(int keyCode, int gameAction) {
		if (keyCode == -6) {
			connection.resetZoneList();
			changeStage(tournamentMode ? (byte) 9 : (byte) 10);
		}
		// a page request is still pending
		if (dialogState == 1) {
			return;
		}
		if (gameAction == 6) {
			messagePanel.moveSelection(gameAction);
		} else if (gameAction == 1) {
			messagePanel.moveSelection(gameAction);
		} else if (gameAction == 8) {
			if (messagePanel.items.size() > 0) {
				Object obj = messagePanel.items.elementAt(messagePanel.selectedIndex);
				if (obj instanceof LeaderRow) {
					// Leaderboard rows take four entries each after seven leading entries, and the
					// alias is the first entry of a row. For example, row 2 reads index 4*2+7 =
					// 15.
					String alias = (String) chatLines2.elementAt(4 * messagePanel.selectedIndex + 6 + 1);
					if (!alias.equals(localPlayer.alias)) {
						sendProfileRequest2(alias, true);
					} else {
						openPrivateChat(localPlayer);
					}
				} else if (obj instanceof LabelItem) {
					int action = ((LabelItem) messagePanel.items
							.elementAt(messagePanel.selectedIndex)).kind;
					if (action == 1) { // next page
						inputVisible = false;
						listOffset = listOffset + pageSize;
					} else if (action == 0) { // previous page
						inputVisible = true;
						listOffset -= pageSize;
						if (listOffset < 0) {
							listOffset = 0;
						}
					} else {
						return;
					}
					// Further list keys are ignored while dialogState is 1, until the requested
					// page arrives.
					dialogState = 1;
					connection.requestZoneList(chatRowCount, listOffset, pageSize);
				}
			}
		} else if (chatLines2 != null && chatLines2.size() > 0 && keyCode == -7) {
			openMenu(1);
		}
	}

	private void sendProfileRequest2(String alias, boolean openScreen) {
		try {
			profileName = alias;
			if (openScreen) {
				connecting = true;
				openPrivateChat(null);
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeByte(-24);
			dos.writeByte(4);
			dos.writeUTF(alias);
			connection.sendRaw(bos.toByteArray(), 1);
		} catch (Throwable t) {
			LogMidlet.log("sendProfileRequest() : " + t);
		}
	}

	private void handleTournamentKeys(int keyCode) {
		if (keyCode == -6) {
			changeStage((byte) 11);
			return;
		}
		if (connecting) {
			return;
		}

		int[] menuItems;
		if (keyCode == -7) {
			try {
				// Tournament records take sixteen entries each after one leading entry, and field
				// 3 holds a URL. For record 2 that is index 2*16+1+3 = 36.
				String url = (String) messages2.elementAt(selectedIndex2 * 16 + 1 + 3);
				if (url.length() > 0) {
					// After handing the URL to the platform, the MIDlet always exits, whatever
					// platformRequest returns.
					midlet.platformRequest(url);
					midlet.notifyDestroyed();
				}
			} catch (Throwable t) {
				LogMidlet.log("Menus.keys_menuTournamentData() Exception: " + t);
			}
			return;
		} else if ('F' == playState) { // finished tournament
			menuItems = new int[]{2};
		} else if ('N' == playState) {
			// menuItems maps the highlighted button to an action: 0 opens stage 16, 1 registers
			// and 2 opens the leaderboard. An unstarted tournament shows no button when
			// registrationStatus is >= 0 or -3.
			if (listEnd >= 0 || listEnd == -3) {
				return;
			}
			menuItems = new int[]{1};
		} else {
			if (listEnd < 0 && listEnd != -3) {
				menuItems = new int[]{1, 2};
			} else {
				menuItems = new int[]{0, 2};
			}
		}
		if (keyCode == -5 && !connecting) {
			if (menuItems[selectedIndex] == 0) {
				changeStage((byte) 16);
				return;
			} else if (menuItems[selectedIndex] == 1) {
				if (challengeLevel > 0) {
					challengePending = true;
					String notice = "This tournament costs " + challengeLevel + " coins, are you sure?";
					// The gameId field is the balance compared against the buy-in.
					if (localPlayer.gameId < challengeLevel) {
						notice = "You do not have enough coins.This tournament costs " + challengeLevel + " coins";
					}
					showNotice("REGISTER", notice, false);
				} else {
					// Field 0 of a tournament record is the id passed to requestInfo.
					int tournamentId = (Integer) messages2.elementAt(selectedIndex2 * 16 + 1 + 0);
					connection.requestInfo(tournamentId);
				}
				return;
			} else {
				listOffset = 0;
				int offset2 = (Integer) messages2.elementAt(16 * selectedIndex2 + 1 + 14);
				if (offset2 > 0) {
					// scroll the list so that the player's own row is visible
					LeaderRow tmp = new LeaderRow(null, 0);
					// This centres the player's own row in the page. With offset2 = 40 and
					// pageSize = 10 the list starts at 35. Near the end of a list longer than one
					// screen, it starts at remain - pageSize + 1 instead. A negative result is
					// clamped to 0.
					int disHeight = (messagePanel.height - messagePanel.paddingY) / tmp.getHeight(messagePanel.width);
					int remain = (Integer) messages2.elementAt(16 * selectedIndex2 + 1 + 12);
					listOffset = offset2 - pageSize / 2;
					if (listOffset + disHeight > remain && remain > disHeight) {
						listOffset = remain - pageSize + 1;
					}
					if (listOffset < 0) {
						listOffset = 0;
					}
					hasBuyIn = true;
				}
				connection.requestZoneList(chatRowCount, listOffset, pageSize);
				dialogState = connection.getZoneState();
				changeStage((byte) 12);
				return;
			}
		} else if (keyCode == -4) {
			// The selection stays inside the current button set.
			if (selectedIndex < menuItems.length - 1) {
				selectedIndex++;
			}
		} else if (keyCode == -3 && selectedIndex > 0) {
			selectedIndex--;
		}
	}

	private void handleMenuKeys(int keyCode, int gameAction) {
		if (keyCode == -6) { // back
			changeStage((byte) 6);
			return;
		}
		if (entryCount > 0) {
			moveSelection(gameAction);
			switch (gameAction) {
				case 8:
					selectedIndex2 = selectedIndex;
					listOffset = 0;
					if (tournamentMode) {
						// Tournament fields: 9 is the label, 10 the play state, 11 the buy-in, 14
						// the registration status and 0 the row count.
						leaderboardTitle = (String) messages2.elementAt(selectedIndex2 * 16 + 9 + 1);
						playState = (Character) messages2.elementAt(selectedIndex2 * 16 + 10 + 1);
						challengeLevel = (Integer) messages2.elementAt(selectedIndex2 * 16 + 11 + 1);
						listEnd = (Integer) messages2.elementAt(selectedIndex2 * 16 + 14 + 1);
						chatRowCount = (Integer) messages2.elementAt(16 * selectedIndex2 + 1 + 0);
						String img_key;
						// A null key falls back to bodyImage. A download is queued only when the
						// key differs from the image already shown.
						if ((img_key = NetworkManager.stripFirstDot((String) messages2.elementAt(selectedIndex2 * 16 + 4 + 1))) == null) {
							currentImage = defaultImage;
						} else if (imageName == null || !imageName.equals(img_key)) {
							currentImage = null;
							imageName = null;
							pendingImageKey = img_key;
							connection.requestDownload(pendingImageKey, 1);
						}
					} else {
						chatRowCount = (Integer) messages2.elementAt(6 * selectedIndex2 + 1 + 0);
						int offset1 = (Integer) messages2.elementAt(6 * selectedIndex2 + 1 + 4);
						if (offset1 > 0) {
							// scroll the list so that the player's own row is visible
							LeaderRow tmp = new LeaderRow(null, 0);
							// The centring here matches the tournament case, but the records are
							// six fields wide. The player's row is field 4 and the row total is
							// field 2.
							int disHeight = (messagePanel.height - messagePanel.paddingY) / tmp.getHeight(messagePanel.width);
							int remain = (Integer) messages2.elementAt(6 * selectedIndex2 + 1 + 2);
							listOffset = offset1 - pageSize / 2;
							if (listOffset + disHeight > remain && remain > disHeight) {
								listOffset = remain - pageSize + 1;
							}
							if (listOffset < 0) {
								listOffset = 0;
							}
							hasBuyIn = true;
						}
						connection.requestZoneList(chatRowCount, listOffset, pageSize);
					}
					changeStage(tournamentMode ? (byte) 9 : (byte) 12);
					break;
				default:
					break;
			}
		}
	}

	private void handleChallengeListKeys(int keyCode, int gameAction) {
		if (keyCode == -6) {
			// The first back press returns focus to the list, and the second leaves the screen.
			// Either way, the cached challenge data and image are released.
			if (!actionState.focused) {
				actionState.focused = true;
			} else {
				changeStage(autoAccept ? (byte) 2 : (byte) 1);
			}
			challengeItems = null;
			cachedImage = null;
			System.gc();
			return;
		}

		if (actionState.items.size() <= 0) {
			return;
		}

		if (keyCode == -7) {
			// The index is captured before removeChallengeAt changes the selection.
			int clearIndex = actionState.selectedIndex;
			actionState.focused = true;
			removeChallengeAt(clearIndex);
		} else if (gameAction == 6 || keyCode == 56) {
			if (actionState.focused) {
				actionState.moveSelection(gameAction);
			} else if (selectedAction != null) {
				if (selectedAction.type == 5) {
					selectedIndex = 1;
				} else {
					bodyFont.scroll(false);
				}
			}
		} else if (gameAction == 1 || keyCode == 50) {
			if (actionState.focused) {
				actionState.moveSelection(gameAction);
			} else if (selectedAction != null) {
				if (selectedAction.type == 5) {
					selectedIndex = 0;
				} else {
					bodyFont.scroll(true);
				}
			}
		} else if (gameAction == 8) {
			if (actionState.focused) {
				actionState.focused = false;
				selectedAction = (ChatMessage) actionState.items.elementAt(actionState.selectedIndex);
				// Opening a message clears its flag, hides its option and recomputes the blinking
				// unread marker.
				selectedAction.flag = false;
				hideOption(selectedAction.id);
				cachedImage = null;
				clearChat();
			} else if (selectedAction.type == 6) {
				sendProfileRequest2(selectedAction.owner.alias, true);
			} else {
				actionState.focused = true;
				challengeItems = null;
				cachedImage = null;
				if (selectedAction.type == 5) {
					// For a type 5 message, selectedIndex 0 means allow and 1 means deny. The up
					// and down keys set these two values.
					sendAllowBuddy(selectedIndex == 0, selectedAction.owner.alias);
					removeChallengeAt(actionState.selectedIndex);
				}
				selectedAction = null;
			}
		}
	}

	/** Sets the unread marker when any message in the list is still flagged. */
	private void clearChat() {
		boolean hasUnread = false;
		for (int i = 0; i < actionState.items.size(); ++i) {
			if (((ChatMessage) actionState.items.elementAt(i)).flag) {
				hasUnread = true;
			}
		}
		blink = hasUnread;
	}

	private void removeChallengeAt(int index) {
		sendDeleteMessage(((ChatMessage) actionState.items.elementAt(index)).id);
		selectedAction = null;
		// The selection is moved before the element is removed, with the index already captured by
		// the caller.
		actionState.moveSelection(1);
		actionState.items.removeElementAt(index);
		clearChat();
	}

	private void handlePopupKey(int keyCode, int actionId) {
		if (errorLines != null) {
			resetChatState();
			return;
		} else if (connecting) {
			return;
		}
		// number of buttons shown in the player popup
		int count = 0;
		// The number of buttons must follow the same conditions and order as the select branch
		// below, where each shown button takes the next index. A change in one place needs the
		// same change in the other.
		if (chatOpen) {
			count = 2;
		} else {
			if (!selectedPlayer.equals(localPlayer)) {

				// Buddies and non-buddies get different button sets.
				if (Player2.players.contains(selectedPlayer)) {
					if (selectedPlayer.flagIndex == 1) {
						if (localPlayer.gameName.equals(selectedPlayer.gameName)) {
							if (boards != null) {
								count++;
							}
						}
						if (!allowGroup || !chatMembers.contains(selectedPlayer)) {
							++count;
						}
					}
					count += 3;

					if (state == 5) { // can remove from friends
						count++;
					}
				} else if (state == 2 || state == 8 || state == 31) {
					if (selectedPlayer.flagIndex == 1) {
						if (localPlayer.gameName.equals(selectedPlayer.gameName)) {
							if (boards != null) {
								count++;
							}
						}
						if (!allowGroup || !chatMembers.contains(selectedPlayer)) {
							++count;
						}
					}
					count += 4;
				} else if (state == 12) {
					count = 2;
				}
			} else {
				count = 2;
			}

			--count;
		}
		// Keys 8 and 2 are kept out of focus movement here. They fall through to the text box
		// while a message is being composed.
		if (actionId == 6 && keyCode != 56) {
			if (buttonFocus < count - 1) {
				++buttonFocus;
			}
		} else if (actionId == 1 && keyCode != 50) {
			if (buttonFocus > 0) {
				--buttonFocus;
			}
		} else {
			if (keyCode == -5) // soft key select
			{
				int index = 0;
				if (chatOpen) { // send chat
					chatOpen = false;
					if (buttonFocus == 0) {
						String message = buddyInput.getText();
						// Sending an empty message just closes the compose box and sends nothing.
						if (message.length() > 0) {
							buttonFocus = 0;
							sendPrivateMessage(message, selectedPlayer.alias);
							buddyInput.setText("");

							showNotice("MESSAGE SENT", "a message was sent to " + selectedPlayer.alias, false);

							resetChatState();
						}
					} else {
						buddyInput.setText("");
						buttonFocus = 0;
					}
					return;
				}

				if (selectedPlayer.equals(localPlayer)) {
					if (this.buttonFocus == 0) {
						resetChatState();
					}
				} else if (Player2.players.contains(selectedPlayer)) {
					// this is a buddy

					if (selectedPlayer.flagIndex == 1) {
						if (localPlayer.gameName.equals(selectedPlayer.gameName)) {
							if (buttonFocus == index++) // challenge
							{
								if (boards != null && boards.length != 0) {
									initiateChallenge(selectedPlayer, (byte) 0);
								} else {
									showNotice("ERROR", "Game servers are unavailable at the moment, please try again later", false);
								}
								resetChatState();
								return;
							}
						}
						if (allowGroup) {
							if (!chatMembers.contains(selectedPlayer)) {
								if (buttonFocus == index++) // challenge
								{
									initiateChallenge(selectedPlayer, (byte) 2);
									resetChatState();
								}
							}
						} else {
							if (buttonFocus == index++) // challenge
							{
								initiateChallenge(selectedPlayer, (byte) 1);
								resetChatState();
							}
						}
					}

					if (buttonFocus == index++) // private message
					{
						chatOpen = true;
						buttonFocus = 0;
					}

					if (state == 5) {
						if (buttonFocus == index++) // remove friend
						{
							sendBuddyRemove(selectedPlayer.alias);
							// The buddy is removed locally at the same moment the removal is sent.
							buddyList.items.removeElement(selectedPlayer);
							buddyList.moveSelection(-2);
							resetChatState();
							return;
						}
					}
					if (buttonFocus == index) // back
					{
						resetChatState();
					}
				} else if (state == 2 || state == 8 || state == 31) {
					// this is a non-buddy player

					if (selectedPlayer.flagIndex == 1) {
						if (localPlayer.gameName.equals(selectedPlayer.gameName)) {
							if (buttonFocus == index++) // challenge
							{
								if (boards != null && boards.length != 0) {
									initiateChallenge(selectedPlayer, (byte) 0);
									resetChatState();
								} else {
									showNotice("ERROR", "Game servers are unavailable at the moment, please try again later", false);
								}
								return;
							}
						}
						if (allowGroup) {
							if (!chatMembers.contains(selectedPlayer)) {
								if (buttonFocus == index++) // challenge
								{
									initiateChallenge(selectedPlayer, (byte) 2);
									resetChatState();
								}
							}
						} else {
							if (buttonFocus == index++) // challenge
							{
								initiateChallenge(selectedPlayer, (byte) 1);
								resetChatState();
							}
						}
					}

					if (buttonFocus == index++) // private message
					{
						chatOpen = true;
						buttonFocus = 0;
					}
					if (buttonFocus == index++) // add friend
					{
						sendAddBuddy(selectedPlayer.alias);
						buddyName2 = selectedPlayer.alias;
					}
					if (buttonFocus == index) // back
					{
						resetChatState();
					}
				} else if (state == 12) {
					if (buttonFocus == 0) {
						resetChatState();
					}
				}
			} else if (buddyInput != null) {
				// pass the key to the text box while composing a message
				if (chatOpen) {
					buddyInput.handleKey(keyCode);
				}
			}
		}
	}

	private void clearSelection() {
		challengeActive = false;
		challengeAccepted = false;
		challengeAccepted2 = false;
		challengeOutgoing = false;
		challengeAborted = false;
		timedOut = false;
		challengeInitSent = false;
		// -1 marks that no challenge type is set.
		challengeType = -1;
		challengeTarget = null;
		focusAllLists();
	}

	/**
	 * The peer is told about the failure before clearSelection, because clearSelection sets
	 * challengeTarget to null.
	 */
	private void endChallenge(boolean showConnecting) {
		sendChallengeFailure2(challengeTarget.alias, showConnecting);
		clearSelection();
	}

	private void initiateChallenge(Player2 target, byte type) {
		// Only one challenge can be in progress at a time.
		if (challengeActive) {
			return;
		}
		// Type 2 does not depend on game servers, so only the other types are checked.
		if (type != 2 && !chooseOpponent(type)) {
			showNotice("ERROR", "Game servers are unavailable at the moment, please try again later", false);
			return;
		}
		clearSelectionFlags();
		if (type != 0) {
			// Every challenge type except 0 forces the raw route, so the -82/alias prefix is
			// always written for those types.
			target.bestRank = Integer.MAX_VALUE;
		}
		this.challengeType = type;
		challengeActive = true;
		buttonFocus = 0;
		challengeInitSent = false;
		this.challengeTarget = target;
		challengeAccepted2 = false;
		challengeAccepted = false;
		challengeOutgoing = true;
		challengeAborted = false;
		timedOut = false;
		// The start time lets an unanswered challenge be timed out.
		alertTimeMs = System.currentTimeMillis();
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			if (this.challengeTarget.bestRank == Integer.MAX_VALUE) {
				dos.writeByte(-82);
				dos.writeUTF(this.challengeTarget.alias);
			}
			// Request layout: 51, 0, type, alias, score as an int, level as a byte, server id as a
			// byte, then activeIndex as an int. The receiver presumably reads these fields in this
			// order.
			dos.writeByte(51);
			dos.writeByte(0);
			dos.writeByte(type);
			dos.writeUTF(localPlayer.alias);
			dos.writeInt(localPlayer.rank);
			dos.writeByte(localPlayer.genderCode);
			dos.writeByte(activeMpItem.id);
			dos.writeInt(activeIndex);
			if (this.challengeTarget.bestRank != Integer.MAX_VALUE) {
				// The return keeps the packet from also being sent raw.
				connection.sendFramed(bos.toByteArray(), (byte) this.challengeTarget.bestRank, 1);
				return;
			}
			connection.sendRaw(bos.toByteArray(), 1);
		} catch (Throwable t) {
			LogMidlet.log("Lounge.initiateChallenge() " + t);
		}
	}

	private void clearSelectionFlags() {
		buddyList.focused = false;
		chatPanel.focused = false;
		chatList.focused = false;
		messagePanel.focused = false;
	}
}
