/*
 * Handles the lounge client's key input and screen state. Each per-state handler reads a
 * keyCode/action pair, moves the cursorA selection, switches focus and editing flags on the
 * LoungeScreen held in game, and calls changeState to set the byte state. Profile editing copies
 * chatPanel text into profile. Once the name and password reach the chatReady and chatMode minimum
 * lengths, it sends an account request through connection2: a byte -24, then a sub-command byte,
 * then the fields. The recent messages in channelQueues[4] are saved to the "rSm" record by
 * shutdown and read back by loadRecentMessages. shutdown nulls game and settings, which the
 * handlers use without null checks, so no handler can run after it.
 */
package com.altatro.redstar.client.Lounge;
import com.altatro.redstar.client.core.mp.Connection;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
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

/**
 * Registers itself as the command listener of the invite Form built in handleInviteKeys, so that
 * form's okCommand and cancelCommand come back to this object.
 */
public final class GameState implements CommandListener, Runnable {
   MIDlet midlet;
   LoungeScreen game;
   Strings settings;
   LoungeSync connection;
   LoungeResources strings;
   /**
    * Carries every account and chat request built below, each sent with a second argument of 1.
    */
   Connection connection2;
   int gameEvent;
   int lastKey;
   int retryCount;
   boolean busy2 = false;
   long lastTick = 0L;
   int connectTimeout = 15000;
   boolean active = false;
   boolean busy3 = false;
   Random random;
   long lastKeyTime;
   long deadline;
   static int counter = 0;
   boolean hasPending = false;
   String backupTitle;
   String adUrl;
   String backupLink;
   String dialogTitle;
   String infoText;
   long pollInterval = 3000L;
   static int screenWidth;
   static int screenHeight;
   /**
    * Current screen state, -1 until changeState runs; handlers compare it against codes such as 1,
    * 3, 19, 34 and 35.
    */
   byte state = -1;
   /**
    * Indexed by cursorA in handleDefaultKey to pick the state that the selected row opens.
    */
   byte[] buffer;
   int idleState = 0;
   int busyState = 1;
   int maxLevel = 3;
   /**
    * handleInput compares this level against idleState (0) and busyState (1), so it starts at
    * maxLevel (3), which matches neither.
    */
   int currentLevel = maxLevel;
   /**
    * Chooses which list receives scroll keys and focus changes: menuPanel when true, emptyText
    * when false.
    */
   boolean busy = false;
   RankedPlayer currentPlayer = null;
   boolean confirmOpen = false;
   int noticeCount = 0;
   int fontSize = 12;
   int lineHeight = 12;
   int maxCharsA = 100;
   int maxChars = 100;
   /**
    * chatReady is the minimum name length and chatMode the minimum password length; both start at
    * 3 and feed formValid and the error dialogs.
    */
   int chatReady = 3;
   int chatMode = 3;
   boolean formValid = false;
   /**
    * These draft fields hold profile values taken before editing; copyProfileFromDraft writes them
    * back, and sendFullProfile sends lastError and lastMessage as the old name and old password.
    */
   String lastError = "";
   String lastMessage = "";
   String lastCommand = "";
   String lastTitle = "";
   String lastPrompt = "";
   String inputBuffer = "";
   boolean leftAligned;
   boolean isPaused;
   byte listStep = 32;
   byte profileLevel = -1;
   int cursorIndex = -1;
   Displayable previousScreen;
   boolean formOpen = false;
   Form inputForm;
   TextField inputField;
   String inputText;
   String inputLabel;
   boolean inviteSent;
   String termsAcceptedKey = "acceptedTerms";
   String tutorialKey = "loungeTuts";
   public static byte languageIndex = 0;
   public static String[] languageCodes;
   boolean aborted = false;
   byte returnCode;
   byte defaultPhase = -1;
   boolean awaitingReply2 = false;
   boolean isPaused2 = false;
   /**
    * Set by every request sender; while it is true, most key handlers ignore input until something
    * clears it.
    */
   boolean awaitingReply = false;
   /**
    * Selected row of the current list or form; in the profile form rows 0, 1, 4 and 5 are text
    * fields, 2 and 3 are choice rows, and 6 and 7 open other states.
    */
   int cursorA = 0;
   int confirmChoice = 0;
   boolean confirmed = false;
   long backupTime = 0L;
   public RankedPlayer profile;
   long lastMoveTime = 0L;
   boolean closed;
   /**
    * Only index 4 is read and written in this code, as the recent-message queue that is persisted.
    */
   Vector[] channelQueues;
   Command okCommand;
   Command cancelCommand;

   /**
    * Key -6 is handled before the awaitingReply check, so it still works while a reply is pending:
    * state 1 goes to 29, 3 goes to 1 and stops waiting, 19 goes to 34, and 34 or 35 goes to 29.
    */
   final void handleDefaultKey(int keyCode, int action) {
	   if(keyCode == -6)
        {
            if(state == 1)
                changeState((byte)29);
            else
            if(state == 3)
            {
                awaitingReply = false;
                changeState((byte)1);
            } else
            if(state == 19)
                changeState((byte)34);
            else
            if(34 == state || state == 35)
                changeState((byte)29);
        }
        if(awaitingReply)
            return;
        // In state 1, key -7 advances when the screen is in its focused state and otherwise opens
        // menu 4.
        if(state == 1 && keyCode == -7)
        {
            if(game.currentFocus == game.focusedState)
            {
                advanceState();
                return;
            }
            showMenu(4);
        } else
        if(keyCode == 53 || action == 8)
            changeState(buffer[cursorA]);
        else
            scrollSelection(action);
   }

   /**
    * Messages are saved first, while channelQueues and profile still exist; after that the
    * connection is stopped and the screen, settings and static caches are dropped so System.gc can
    * reclaim them.
    */
   public final void shutdown() {
      this.saveRecentMessages();
      this.closed = true;
      if (this.connection != null) {
         this.connection.stop();
      }

      if (this.game != null) {
         this.game.release();
         this.game = null;
      }

      if (this.settings != null) {
         this.settings.release();
         this.settings = null;
      }

      LoungeScreen.cachedBackground = null;
      LoungeScreen.cachedHeader = null;
      LoungeScreen.cachedIcons = null;
      ResourceCache.entries = null;
      System.gc();
   }

   /**
    * Record layout: an int count, then four UTF strings per message in the order sender name,
    * title, body, stamp; loadRecentMessages reads the same order.
    */
   private void saveRecentMessages() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out;
         (out = new DataOutputStream(bytes)).writeInt(this.channelQueues[4].size());

         for(int index = 0; index < this.channelQueues[4].size(); ++index) {
            ChatMessageItem message = (ChatMessageItem)this.channelQueues[4].elementAt(index);
            out.writeUTF(message.sender.name);
            out.writeUTF(message.title);
            out.writeUTF(message.body);
            out.writeUTF(message.stamp);
         }

         // Reached only when every message was written; any Throwable before this point ends the
         // save silently and nothing is stored.
         com.altatro.redstar.client.extra.RecordStore.save("rSm", bytes.toByteArray(), true);
         out.close();
      } catch (Throwable error) {
      }

   }

   /**
    * A missing record (load returning null) leaves the queue untouched, and a read error keeps the
    * messages already inserted.
    */
   private void loadRecentMessages() {
      DataInputStream in = com.altatro.redstar.client.extra.RecordStore.load("rSm");
      if (in != null) {
         try {
            int count = in.readInt();

            for(int index = 0; index < count; ++index) {
               String senderName = in.readUTF();
               String title = in.readUTF();
               String body = in.readUTF();
               String stamp = in.readUTF();
               RankedPlayer sender;
               (sender = new RankedPlayer()).name = senderName;
               ChatMessageItem message = new ChatMessageItem(title, body, 0, -1, sender, stamp);
               // Inserting at the front reverses the stored order: records A, B, C end up as C, B,
               // A ahead of any existing entries.
               this.channelQueues[4].insertElementAt(message, 0);
            }
         } catch (Throwable error) {
         }
      }
   }

   /**
    * Does nothing while currentLevel equals idleState, unless the key is -7.
    */
   final void handleInput(int keyCode, int action) {
      if (this.currentLevel != this.idleState || keyCode == -7) {
         // The DOWN (6) and UP (1) actions scroll the active list, except when they come from the
         // '8' or '2' number keys, which fall through so they can be typed as text.
         if (action == 6 && keyCode != 56) {
            if (this.busy) {
               this.game.menuPanel.handleKey(action);
            } else {
               this.game.emptyText.handleKey(action);
            }
            return;
         } else {
            if (action == 1 && keyCode != 50) {
               if (this.busy) {
                  this.game.menuPanel.handleKey(action);
               } else {
                  this.game.emptyText.handleKey(action);
               }

               return;
            }

            // True for any key that is not a fire press, with the '5' key counted as non-fire;
            // fire presses go to the else branches further down.
            if (keyCode != -5 && action != 8 || keyCode == 53) {
               if (keyCode == -7) {
                  // Key -7 works only at busyState: from the focused state it advances and focuses
                  // the list, and from the menu state it opens menu 0 and unfocuses the list.
                  if (this.currentLevel == this.busyState) {
                     if (this.game.currentFocus == this.game.focusedState) {
                        this.advanceState();
                        if (this.busy) {
                           this.game.menuPanel.focused = true;
                        } else {
                           this.game.emptyText.focused = true;
                        }
                     } else if (this.game.currentFocus == this.game.menuState) {
                        this.showMenu(0);
                        if (this.busy) {
                           this.game.menuPanel.focused = false;
                        } else {
                           this.game.emptyText.focused = false;
                        }
                     }
                  }
               } else if (keyCode == -6) {
                  // Key -6 leaves the lounge from idle, closes the player list when busy, and
                  // otherwise advances, leaves and clears every list.
                  if (this.currentLevel == this.idleState) {
                     this.changeState((byte)34);
                     this.leaveLounge();
                  } else if (this.busy) {
                     this.busy = false;
                     this.game.emptyText.focused = true;
                  } else {
                     this.advanceState();
                     this.changeState((byte)34);
                     this.leaveLounge();
                     this.clearAllLists();
                  }
               } else if (!this.busy) {
                  this.game.chatPanel.handleKey(keyCode);
               }
            } else if (!this.busy) {
               // Fire with text entered posts the line locally as the user's own message and sends
               // it; the input is cleared even when it was empty.
               String text;
               if ((text = this.game.chatPanel.getText()).length() > 0) {
                  this.addRecentMessage(new ChatMessageItem((String)null, text, 6, 1, this.profile, (String)null));
                  this.sendChatName(text);
               }

               this.game.chatPanel.setText("");
            } else {
               // Fire on the player list acts on presence: 1 opens the editor for that player, 2
               // shows the in-game notice, and any other value shows the unavailable notice.
               this.currentPlayer = (RankedPlayer)this.game.menuPanel.items.elementAt(this.game.menuPanel.selected);
               if (this.currentPlayer != null) {
                  if (this.currentPlayer.presence == 1) {
                     this.openEditor(this.currentPlayer);
                  } else if (this.currentPlayer.presence == 2) {
                     this.showDialog(this.strings.inGameTitle, this.currentPlayer.name + this.strings.statusSuffixes[0], false);
                  } else {
                     this.showDialog(this.strings.unavailableTitle, this.currentPlayer.name + this.strings.statusSuffixes[1], false);
                  }

               }
            }
         }
      }
   }

   /**
    * Switches the hover entry to the narrower character set also used for the name field, and
    * moves focus from the bottom panel to the compact input.
    */
   private void openSearchInput() {
      this.game.hoverEntry.setAllowedChars(".-1!()<>");
      this.confirmChoice = 0;
      this.game.compactMode = true;
      this.confirmOpen = false;
      this.game.bottomPanel.focused = false;
   }

   /**
    * Undoes openSearchInput, restoring the wider character set and returning focus to the bottom
    * panel.
    */
   private void closeSearchInput() {
      this.game.hoverEntry.setAllowedChars(".,'?!@:/1+-=%()");
      this.game.compactMode = false;
      this.game.bottomPanel.focused = true;
      this.game.dialogItems = null;
   }

   private void openEditor(RankedPlayer player) {
      this.confirmChoice = 0;
      this.noticeCount = 0;
      this.currentPlayer = player;
      // Passes true to getRowCount when no player is selected.
      this.game.nameBox.setRows(this.game.editorRows, this.getRowCount(this.currentPlayer == null));
      this.game.hoverEntry.setAllowedChars(".,'?!@:/1+-=%()");
      this.game.editorOpen = true;
      this.game.columnIndex = 0;
      this.confirmOpen = false;
      this.disableHighlights();
   }

   /**
    * Key -6 always returns to state 35; DOWN moves to the second row only once inputText is
    * non-empty, and UP goes back to the first.
    */
   final void handleInviteKeys(int keyCode, int action) {
      if (keyCode == -6) {
         this.changeState((byte)35);
      } else if (action == 6) {
         if (this.inputText != null && this.inputText.length() > 0) {
            this.cursorA = 1;
         }
      } else if (action == 1) {
         this.cursorA = 0;
      } else if (action == 8) {
         if (this.cursorA == 0) {
            try {
               this.formOpen = false;
               this.inputForm = new Form(this.strings.inviteTitle);
               // Allows up to 25 characters with constraint 3, which is TextField.PHONENUMBER in
               // MIDP.
               this.inputField = new TextField(this.strings.phoneNumberLabel, "", 25, 3);
               this.inputForm.append(this.inputField);
               this.inputForm.addCommand(this.okCommand);
               this.inputForm.addCommand(this.cancelCommand);
               this.inputForm.setCommandListener(this);
               // The current screen is kept in previousScreen so that handling the form's commands
               // can return to it.
               this.previousScreen = Display.getDisplay(this.midlet).getCurrent();
               Display.getDisplay(this.midlet).setCurrent(this.inputForm);
            } catch (Throwable error) {
            }
         } else if (this.cursorA == 1 && this.inputText != null && this.inputText.length() > 0) {
            try {
               // Builds the invite text with the player's name into inputLabel and marks it as
               // sent; nothing is transmitted in this method.
               this.inputLabel = new StringBuffer().append("Jump into the Arcade, Totally free multiplayer mobile games and you can win prizes. Look for me, my name is ").append(this.profile.name).append(" http://arcade.example/invite").toString();
               this.inviteSent = true;
            } catch (Exception error) {
            }
         }
      }

   }

   /**
    * In compact mode the two confirm choices are 0 (submit the text) and 1 (close); DOWN moves
    * from 0 to 1, and UP moves from 1 to 0.
    */
   final void handleInfoKey(int keyCode, int action) {
      if (this.game.compactMode) {
         if (keyCode != 56 && action == 6) {
            if (this.confirmChoice == 0) {
               this.confirmChoice = 1;
            }
         } else if (keyCode == 50 || action != 1) {
            if (keyCode != -5 && action != 8 || keyCode == 53) {
               this.game.hoverEntry.handleKey(keyCode);
            } else {
               // A pending dialog list is dismissed first; with choice 1 this also closes the
               // input, and the check below calls closeSearchInput again.
               if (this.game.dialogItems != null) {
                  if (this.confirmChoice == 1) {
                     this.closeSearchInput();
                  } else {
                     this.game.dialogItems = null;
                  }
               }

               if (this.confirmChoice == 0) {
                  this.game.hoverEntry.finishEditing();
                  this.sendNotice(this.game.hoverEntry.getText());
               } else {
                  this.closeSearchInput();
               }
            }
         } else if (this.confirmChoice == 1) {
            this.confirmChoice = 0;
         }
      } else if (action == 6) {
         this.game.bottomPanel.handleKey(action);
      } else if (action == 1) {
         this.game.bottomPanel.handleKey(action);
      } else if (action == 8) {
         // Fire on an empty bottom list does nothing.
         if (this.game.bottomPanel.items.size() > 0) {
            Object entry;
            // While the border is shown, fire challenges the selected player: it logs a challenge
            // message, switches to state 2, and asks settings for mode 2 in extendedMode,
            // otherwise mode 1.
            if (this.game.showBorder) {
               RankedPlayer target = (RankedPlayer)this.game.bottomPanel.items.elementAt(this.game.bottomPanel.selected);
               this.addRecentMessage(new ChatMessageItem((String)null, this.strings.challengePrefix + target.name + this.strings.challengeSuffix, 7, 0, target, (String)null));
               this.changeState((byte)2);
               this.settings.challenge(target, this.settings.extendedMode ? (byte)2 : (byte)1);
            } else if (!((entry = this.game.bottomPanel.items.elementAt(this.game.bottomPanel.selected)) instanceof ItemEntry)) {
               // A plain entry is taken to be a player, and its name is sent as a text request.
               this.sendTextRequest(((RankedPlayer)this.game.bottomPanel.items.elementAt(this.game.bottomPanel.selected)).name, true);
            } else {
               this.clearPlayerLists();
               // page entries move the list window forward or back
               if (((ItemEntry)entry).direction == 1) {
                  // For example, with rowHeight 10 and rowGap 5, a backward page gives -5, which
                  // is clamped to 0, so paging never goes before the first row.
                  this.game.rowGap += this.game.rowHeight;
               } else if (((ItemEntry)entry).direction == 0) {
                  this.game.rowGap -= this.game.rowHeight;
                  if (this.game.rowGap < 0) {
                     this.game.rowGap = 0;
                  }
               }

               // Lists are cleared before the window moves, and sendReady refills them for the new
               // window.
               this.sendReady();
            }
         }
      } else if (keyCode == -6) {
         // Key -6 hides the border and returns to state 2 if it is shown; otherwise it leaves to
         // state 35.
         if (!this.game.showBorder) {
            this.changeState((byte)35);
         } else {
            this.game.showBorder = false;
            this.changeState((byte)2);
         }
      } else if (keyCode == -7 && !this.game.showBorder) {
         this.showMenu(3);
      }

   }

   /**
    * Key -6 works even while a reply is pending and stops the wait; fire stores the row in
    * cursorIndex before switching to state 14.
    */
   final void handleCancelKeys(int keyCode, int action) {
      if (keyCode == -6) {
         this.awaitingReply = false;
         this.changeState((byte)35);
      } else if (!this.awaitingReply) {
         this.scrollSelection(action);
         if (action == 8) {
            this.cursorIndex = this.cursorA;
            this.changeState((byte)14);
         }
      }

   }

   final void handleFormKeys(int keyCode, int action) {
      if (!this.awaitingReply) {
         // When the screen is enabled, any key returns to the state saved in returnCode.
         if (this.game.enabled) {
            this.changeState(this.returnCode);
         } else if (keyCode != -7 || this.awaitingReply) {
            if (keyCode == -6) {
               // Cancel for a registered user either just clears confirmed or restores the draft
               // values; an unregistered user goes to state 28 instead.
               if (this.profile.registered) {
                  if (this.confirmed) {
                     this.confirmed = false;
                     this.changeState((byte) 35);
                     return;
                  }

                  this.copyProfileFromDraft();
                  this.game.alignBackground = null;
                  this.changeState((byte) 35);
               } else {
                  this.changeState((byte) 28);
               }

            } else if (keyCode == 50 || keyCode == 56 || action != 1 && action != 6) {
               if ((keyCode == -5 || action == 8) && keyCode != 53 && !this.game.editing) {
                  // Rows 6 and 7 open states 37 and 38, but only for a registered profile;
                  // otherwise a dialog explains why.
                  if (this.cursorA == 6) {
                     if (!this.profile.registered) {
                        this.showDialog(this.strings.notRegisteredTitle, this.strings.notRegisteredText, false);
                        return;
                     }

                     this.changeState((byte) 37);
                     return;
                  }

                  if (this.cursorA == 7) {
                     if (!this.profile.registered) {
                        this.showDialog(this.strings.notRegisteredTitle, this.strings.notRegisteredText, false);
                        return;
                     }

                     this.changeState((byte) 38);
                     return;
                  }

                  // Fire on row 2 sends a name request only in the short form.
                  if (this.game.fullProfile || this.cursorA != 2) {
                     return;
                  }

                  // For example, with chatReady 3 the name "abc" is sent as bytes -24, 9 and the
                  // UTF name, while "ab" shows the check-name dialog.
                  if (this.profile.name != null && this.profile.name.length() >= this.chatReady) {
                     try {
                        // account request, sub-command 9 with the chosen name
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        DataOutputStream out;
                        (out = new DataOutputStream(bytes)).writeByte(-24);
                        out.writeByte(9);
                        out.writeUTF(this.profile.name);
                        this.connection2.send(bytes.toByteArray(), 1);
                        return;
                     } catch (Throwable error) {
                        return;
                     }
                  }

                  this.showDialog(this.strings.checkNameTitle, this.strings.checkNameText, false);
               } else if (this.game.editing) {
                  // Each edit key that chatPanel accepts copies the text into the field for the
                  // current row and recomputes formValid.
                  if (this.game.chatPanel.handleKey(keyCode)) {
                     String text = this.game.chatPanel.getText();
                     if (this.cursorA == 0) {
                        this.profile.name = text;
                     } else if (this.cursorA == 1) {
                        this.profile.password = text;
                     } else if (this.cursorA == 4) {
                        this.profile.about = text;
                     } else if (this.cursorA == 5) {
                        this.profile.motto = text;
                     }

                     this.formValid = this.profile.name != null && this.profile.password != null && this.profile.name.length() >= this.chatReady && this.profile.password.length() >= this.chatMode;
                  }
               } else {
                  int option;
                  // LEFT (-3 or action 2) and RIGHT (-4 or action 5) change the choice rows: RIGHT
                  // moves gender from 32 to 77 and then 70, LEFT moves it back through 77 to 32,
                  // and choiceIndex stays between -1 and choices.length - 1.
                  if (keyCode != -3 && action != 2) {
                     if (keyCode != -4 && action != 5) {
                        return;
                     }

                     if (this.cursorA == 2) {
                        if (this.profile.gender == 32) {
                           this.profile.gender = 77;
                        } else {
                           this.profile.gender = 70;
                        }
                     } else if (this.cursorA == 3 && this.profile.choiceIndex < RankedPlayer.choices.length - 1) {
                        option = this.profile.choiceIndex;
                        ++option;
                        this.profile.choiceIndex = (byte) option;
                        return;
                     }
                  } else {
                     if (this.cursorA == 2) {
                        if (this.profile.gender == 70) {
                           this.profile.gender = 77;
                           return;
                        }

                        this.profile.gender = 32;
                        return;
                     }

                     if (this.cursorA == 3 && this.profile.choiceIndex > -1) {
                        option = this.profile.choiceIndex;
                        --option;
                        this.profile.choiceIndex = (byte) option;
                     }
                  }
               }

            } else {
               // Moving off a text row commits its text to the profile and stops editing before
               // the cursor moves.
               int labelCount = RankedPlayer.labels.length;
               if (this.cursorA < 2 || this.cursorA > 3) {
                  this.game.chatPanel.finishEditing();
                  String text = this.game.chatPanel.getText();
                  if (this.cursorA == 0) {
                     this.profile.name = text;
                  } else if (this.cursorA == 1) {
                     this.profile.password = text;
                  } else if (this.cursorA == 4) {
                     this.profile.about = text;
                  } else if (this.cursorA == 5) {
                     this.profile.motto = text;
                  }

                  this.game.editing = false;
                  this.game.chatPanel.setActive(false);
               }

               LoungeScreen screen;
               if (action == 6) {
                  // The short form stops DOWN at row 2; the full form goes up to labelCount.
                  if (!this.game.fullProfile) {
                     if (this.cursorA < 2) {
                        ++this.cursorA;
                     }
                  } else if (this.cursorA < labelCount) {
                     ++this.cursorA;
                     // For example, with scrollOffset 0 and visibleRows2 5, moving to row 5 sets
                     // scrollOffset to 1 so the new row stays visible.
                     if (this.cursorA >= this.game.scrollOffset + this.game.visibleRows2) {
                        screen = this.game;
                        screen.scrollOffset++;
                     }
                  }
               } else if (action == 1) {
                  if (this.cursorA > 0) {
                     --this.cursorA;
                  }

                  // Moving above the window pulls scrollOffset up to the cursor row.
                  if (this.cursorA < this.game.scrollOffset) {
                     screen = this.game;
                     screen.scrollOffset = this.cursorA;
                  }
               }

               // rows 2 and 3 are choice rows, 6 and 7 are buttons; the rest are text fields
               if ((this.cursorA < 2 || this.cursorA > 3) && this.cursorA < 6) {
                  this.game.editing = true;
                  String value = null;
                  if (this.cursorA == 0) {
                     this.game.chatPanel.setInputModes(true, true, true, true);
                     this.game.chatPanel.setBounds(LoungeScreen.margin + LoungeScreen.font.stringWidth(RankedPlayer.labels[6]) + 5, screenHeight - LoungeScreen.barHeight - 12, screenWidth - LoungeScreen.font.stringWidth(RankedPlayer.labels[6]) - 20 - LoungeScreen.margin * 2, this.fontSize, true);
                     value = this.profile.name;
                     this.game.chatPanel.setAllowedChars(".-1!()<>");
                  } else {
                     this.game.chatPanel.setInputModes(true, true, true, true);
                     this.game.chatPanel.setAllowedChars(".,'?!@:/1+-=%()");
                  }

                  // The fourth setBounds argument differs by row: fontSize for the name,
                  // lineHeight for the password, maxCharsA for about and maxChars for motto.
                  if (this.cursorA == 1) {
                     this.game.chatPanel.setBounds(LoungeScreen.margin + LoungeScreen.font.stringWidth(RankedPlayer.labels[6]) + 5, screenHeight - LoungeScreen.barHeight - 12, screenWidth - LoungeScreen.font.stringWidth(RankedPlayer.labels[6]) - 20 - LoungeScreen.margin * 2, this.lineHeight, true);
                     value = this.profile.password;
                  } else if (this.cursorA == 4) {
                     this.game.chatPanel.setBounds(LoungeScreen.margin + LoungeScreen.font.stringWidth(RankedPlayer.labels[6]) + 5, screenHeight - LoungeScreen.barHeight - 12, screenWidth - LoungeScreen.font.stringWidth(RankedPlayer.labels[6]) - 20 - LoungeScreen.margin * 2, this.maxCharsA, true);
                     value = this.profile.about;
                  } else if (this.cursorA == 5) {
                     this.game.chatPanel.setBounds(LoungeScreen.margin + LoungeScreen.font.stringWidth(RankedPlayer.labels[6]) + 5, screenHeight - LoungeScreen.barHeight - 12, screenWidth - LoungeScreen.font.stringWidth(RankedPlayer.labels[6]) - 20 - LoungeScreen.margin * 2, this.maxChars, true);
                     value = this.profile.motto;
                  }

                  this.game.chatPanel.setText(value);
                  this.game.chatPanel.setActive(true);
               }

            }
         } else {
            // Submit commits the open field, trimming only the name, then validates both lengths.
            this.game.chatPanel.finishEditing();
            String text = this.game.chatPanel.getText();
            if (this.cursorA == 0) {
               this.profile.name = text.trim();
            } else if (this.cursorA == 1) {
               this.profile.password = text;
            } else if (this.cursorA == 4) {
               this.profile.about = text;
            } else if (this.cursorA == 5) {
               this.profile.motto = text;
            }

            this.formValid = this.profile.name != null && this.profile.password != null && this.profile.name.length() >= this.chatReady && this.profile.password.length() >= this.chatMode;
            if (!this.formValid) {
               // For example, with chatReady 3, a name "ab" shows the name-length error built from
               // the prefix, 3 and the suffix; a valid name with a short password shows the
               // password error instead.
               if (this.profile.name != null && (this.profile.name == null || this.profile.name.length() >= this.chatReady)) {
                  if (this.profile.password == null || this.profile.password != null && this.profile.password.length() < this.chatMode) {
                     this.showDialog(this.strings.errorTitle, this.strings.passwordLengthPrefix + this.chatMode + this.strings.lengthSuffix, false);
                  }
               } else {
                  this.showDialog(this.strings.errorTitle, this.strings.nameLengthPrefix + this.chatReady + this.strings.lengthSuffix, false);
               }
            } else if (this.profile.name != null && this.profile.password != null && this.profile.name.length() >= this.chatReady && this.profile.name.length() >= this.chatMode) {
               // The full form sends sub-command 0 for an unregistered profile and sub-command 1
               // for a registered one; the short form sends sub-command 2.
               if (this.game.fullProfile) {
                  if (!this.profile.registered) {
                     this.leaveRoom();
                  } else {
                     this.sendFullProfile();
                  }
               } else {
                  this.sendCredentials();
               }
            }
         }
      }
   }

   // restores the profile fields saved before editing
   private void copyProfileFromDraft() {
      // Fields map by position, not by name: lastError restores the name, lastMessage the
      // password, lastCommand the motto, lastTitle the about text, listStep the gender and
      // profileLevel the choice index.
      this.profile.name = this.lastError;
      this.profile.password = this.lastMessage;
      this.profile.motto = this.lastCommand;
      this.profile.about = this.lastTitle;
      this.profile.gender = this.listStep;
      this.profile.choiceIndex = this.profileLevel;
      this.profile.detail = this.lastPrompt;
      this.profile.note = this.inputBuffer;
      this.profile.detailShown = this.leftAligned;
      this.profile.noteShown = this.isPaused;
   }

   /**
    * Layout: -24, sub-command 2, name, password. awaitingReply is set before sending so key
    * handlers wait for the reply.
    */
   private void sendCredentials() {
      try {
         this.awaitingReply = true;
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out;
         (out = new DataOutputStream(bytes)).writeByte(-24);
         out.writeByte(2);
         out.writeUTF(this.profile.name);
         out.writeUTF(this.profile.password);
         this.connection2.send(bytes.toByteArray(), 1);
      } catch (Throwable error) {
      }

   }

   /**
    * Sends old and new name and password pairs, gender, choice, about, motto, client type,
    * language code, client info and version; the order must match what the server reads.
    */
   private void sendFullProfile() {
      try {
         this.awaitingReply = true;
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out;
         (out = new DataOutputStream(bytes)).writeByte(-24);
         out.writeByte(1);
         out.writeUTF(this.lastError);
         out.writeUTF(this.profile.name);
         out.writeUTF(this.lastMessage);
         out.writeUTF(this.profile.password);
         out.writeByte(this.profile.gender);
         out.writeByte(this.profile.choiceIndex);
         out.writeUTF(this.profile.about);
         out.writeUTF(this.profile.motto);
         out.writeByte(this.profile.clientType);
         // languageIndex must be a valid index into languageCodes, or the lookup throws and the
         // request is dropped by the catch.
         out.writeUTF(languageCodes[languageIndex]);
         out.writeUTF(this.profile.clientInfo);
         out.writeUTF(this.profile.clientVersion);
         this.connection2.send(bytes.toByteArray(), 1);
      } catch (Throwable error) {
      }

   }

   /**
    * Same shape as sendCredentials but with sub-command 0; the full form uses it to submit an
    * unregistered profile.
    */
   private void leaveRoom() {
      try {
         this.awaitingReply = true;
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out;
         (out = new DataOutputStream(bytes)).writeByte(-24);
         out.writeByte(0);
         out.writeUTF(this.profile.name);
         out.writeUTF(this.profile.password);
         this.connection2.send(bytes.toByteArray(), 1);
      } catch (Throwable error) {
      }

   }

   /**
    * Sends sub-command 10 with a single UTF text field and sets awaitingReply like the other
    * requests.
    */
   private void sendChatLine(String text) {
      try {
         this.awaitingReply = true;
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out;
         (out = new DataOutputStream(bytes)).writeByte(-24);
         out.writeByte(10);
         out.writeUTF(text);
         this.connection2.send(bytes.toByteArray(), 1);
      } catch (Throwable error) {
      }

   }

}
