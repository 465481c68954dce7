package com.altatro.redstar.client.Lounge;

import com.altatro.redstar.client.core.multiplayer.Board;
import com.altatro.redstar.client.core.multiplayer.Connection;
import com.altatro.redstar.client.extra.Callback;
import com.altatro.redstar.client.extra.Log;
import com.altatro.redstar.client.ui.BitmapFont;
import com.altatro.redstar.client.ui.MenuRenderer;
import com.altatro.redstar.client.ui.Popup;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Lounge front end: draws each lounge screen and routes key presses by the current state byte. In
 * the key handlers, game actions 1, 6, 2, 5 and 8 are the MIDP Canvas UP, DOWN, LEFT, RIGHT and
 * FIRE values, and keys 50, 52, 53, 54 and 56 are the digit keys '2', '4', '5', '6' and '8'.
 */
public final class LoungeScreen implements CommandListener, Callback, Runnable {
    MIDlet midlet;
    public static boolean soundEnabled = true;
    public static boolean sfxOn = true;
    Board[] boards;
    Connection connection;

    int pendingCount;
    int counter;
    long lastUpdateTime = 0L;
    int timeoutMs = 15000;
    boolean busy = false;
    Random random;

    long startTime;
    static int instanceCount = 0;

    public static BitmapFont headerFont;
    public static BitmapFont bodyFont;
    public static BitmapFont titleFont;
    public static BitmapFont iconFont;

    MenuRenderer menuRenderer;
    String[] mainMenuItems = {"PLAY NOW", "TOURNAMENTS", "CHAT", "MY PROFILE", "MY PEOPLE", "INBOX", "MORE", "SHOP"};
    String[] mainMenuHints = {"", "", "", "", "", "", "GAMES", ""};
    String[] profileMenuItems = {"STATS", "EDIT PROFILE"};
    String[] menuItems;
    String[] labels;
    String backLabel;
    String bannerText;
    String subtitle;
    String createLabel;
    String bottomText;
    String commandRight;
    String commandMiddle;
    Image avatarStrip;
    Image[] avatarImages;
    Advertising activeMenu;
    boolean buddyInfoShown;
    String buddyName;
    String buddyId;
    String buddyContact;
    static int screenWidth;
    static int screenHeight;

    byte state;
    String[] screenTitles;
    byte[] actionCodes;
    String[] fieldNames;
    String[] itemDescs;
    int selectedIndex;
    int buttonFocus;

    int visibleRows;
    int scrollOffset;
    TextInput friendList;
    ListView chatList;

    ListView buddyList;
    boolean autoAccept;
    boolean hasBuddies;
    boolean boxBuilt;
    boolean choosingBuddy;
    TextInput buddyInput;
    boolean sendingRequest;
    Popup popupBox;
    boolean buddyOnline;
    Vector errorLines;
    boolean chatEnabled;
    boolean accountDone;
    boolean accountCreated;
    boolean createMode;
    boolean connecting;
    int fontHeight;
    int gridRows;
    int activeView;
    boolean challengeActive;
    static int errorCount = 0;
    static int marginX = 2;
    static int contentMarginX = 2;
    static int contentMarginY = 2;
    static int boxY;
    static int boxHeight;
    boolean closing;
    boolean confirmPending;
    public Player2 localPlayer;
    boolean inputVisible;
    int avatarIndex2;
    String avatarText1;
    String avatarText2;
    Account account;
    boolean buddyHintShown;
    boolean hasGames;
    String buddyNameText;
    Vector buddyCandidates;
    boolean blocked;
    int moreFromIndex;
    int scrollSpeed;
    int[] pageLimits;
    int[] colOffsets;
    int[] bottomPos;
    boolean pageLoaded;
    boolean onlineScrolling;
    String onlineText;
    boolean bottomScrolling;
    boolean exitPending;
    boolean actionPending;
    int faqIndex;
    String buddyHintText;
    Vector buddyHintLines;

    /**
     * Login or create-account form. Login mode shows only rows 0 and 1, and create mode adds rows
     * 2 to 5. Each row sits profileInput.height + 5 pixels below the previous one.
     */
    private void drawDojoProfile(Graphics g) {
        paintFrameWithMessage(g, "YOUR DOJO PROFILE");
        if (this.connecting) {
            // The text width is measured before the dots are added, so the text starts at the same
            // x while the dots grow.
            String str = "CONNECTING";
            int width = bodyFont.stringWidth(str);
            // frameCounter % 40 gives a 40-frame cycle: 0 to 10 shows no dots, 11 to 20 one, 21 to
            // 30 two, and 31 to 39 three.
            if (instanceCount % 40 > 10) {
                str = new StringBuffer().append(str).append(".").toString();
            }
            if (instanceCount % 40 > 20) {
                str = new StringBuffer().append(str).append(".").toString();
            }
            if (instanceCount % 40 > 30) {
                str = new StringBuffer().append(str).append(".").toString();
            }
            bodyFont.drawString(g, str, (screenWidth / 2) - (width / 2), screenHeight / 2, 6);
            drawFooter(g, this.backLabel, null, null);
            return;
        }
        // Once the account step is done the form is replaced by a result line. Returning here also
        // skips the footer, and any key continues.
        if (this.accountDone) {
            if (this.accountCreated) {
                bodyFont.drawString(g, "ACCOUNT CREATED", screenWidth / 2, screenHeight / 2, 3);
            } else {
                bodyFont.drawString(g, "LOGGED INTO ACCOUNT", screenWidth / 2, screenHeight / 2, 3);
            }
            bodyFont.drawString(g, "PRESS ANY KEY TO CONTINUE", screenWidth / 2, screenHeight, 33);
            return;
        }
        int y = boxY;
        int x = marginX;
        g.setColor(12303291);
        g.drawRoundRect(x, y, screenWidth - (2 * marginX), boxHeight, 6, 6);
        int x2 = x + 12;
        int y2 = y + 5;
        int x3 = x2;
        // Character 1 of iconFont marks the selected row, drawn 10 pixels left of its label.
        if (this.selectedIndex == 0) {
            iconFont.drawChar(g, (char) 1, x3 - 10, y2);
        }
        bodyFont.drawString(g, new StringBuffer().append(Player2.labels[0]).append(":").toString(), x3, y2, 4);
        // Every row offsets its value by the width of labels[1], not its own label, so all values
        // line up in one column.
        int x4 = x3 + (bodyFont.stringWidth(Player2.labels[1]) + 5);
        // Only the selected row shows the live profileInput. Other rows show the stored value, or
        // "edit" when it is null or empty.
        if (this.selectedIndex != 0) {
            String aliasDisplay = this.localPlayer.alias;
            if (aliasDisplay == null || aliasDisplay.length() == 0) {
                aliasDisplay = "edit";
            }
            bodyFont.drawString(g, aliasDisplay, x4, y2, 4);
        } else {
            this.friendList.paintAt(g, x4, y2, true);
        }
        int y3 = y2 + this.friendList.height + 5;
        int x5 = x3;
        if (this.selectedIndex == 1) {
            iconFont.drawChar(g, (char) 1, x5 - 10, y3);
        }
        bodyFont.drawString(g, new StringBuffer().append(Player2.labels[1]).append(":").toString(), x5, y3, 4);
        int x6 = x5 + (bodyFont.stringWidth(Player2.labels[1]) + 5);
        if (this.selectedIndex != 1) {
            // The password is shown as one '*' per character
            String masked = "";
            if (this.localPlayer.password == null || this.localPlayer.password.length() == 0) {
                masked = "edit";
            } else {
                int len = this.localPlayer.password.length();
                for (int n = 0; n < len; n++) {
                    masked = new StringBuffer().append(masked).append("*").toString();
                }
            }
            bodyFont.drawString(g, masked, x6, y3, 4);
        } else {
            this.friendList.paintAt(g, x6, y3, true);
        }
        int y4 = y3 + this.friendList.height + 5;
        int x7 = x5;
        if (this.createMode) {
            if (this.selectedIndex == 2) {
                iconFont.drawChar(g, (char) 1, x7 - 10, y4);
            }
            bodyFont.drawString(g, new StringBuffer().append(Player2.labels[2]).append(":").toString(), x7, y4, 4);
            int x8 = x7 + (bodyFont.stringWidth(Player2.labels[1]) + 5);
            // Each arrow is drawn in its active glyph (0 on the left, 1 on the right) unless the
            // gender is already at that end, in which case glyphs 2 and 4 are used.
            boolean canGoRight = this.localPlayer.type != 70;
            boolean canGoLeft = this.localPlayer.type != 32;
            int h3 = 0 + (iconFont.drawChar(g, canGoLeft ? (char) 0 : (char) 2, x8, y4) + 2);
            int h4 = h3 + (bodyFont.drawString(g, Player2.genderName(this.localPlayer.type), x8 + h3, y4, 4) + 2);
            iconFont.drawChar(g, canGoRight ? (char) 1 : (char) 4, x8 + h4, y4);
            int y5 = y4 + this.friendList.height + 5;
            x7 = x5;
            if (this.selectedIndex == 3) {
                iconFont.drawChar(g, (char) 1, x7 - 10, y5);
            }
            bodyFont.drawString(g, new StringBuffer().append(Player2.labels[3]).append(":").toString(), x7, y5, 4);
            int x10 = x7 + (bodyFont.stringWidth(Player2.labels[1]) + 5);
            // The left arrow is active only above index 0, and the right arrow only below the last
            // country.
            char leftArrow = this.localPlayer.genderCode > 0 ? (char) 0 : (char) 2;
            int h5 = 0 + (iconFont.drawChar(g, leftArrow, x10, y5) + 2);
            // flagStrip holds 16-pixel-wide flags side by side. The clip shows one cell, and the
            // image is shifted left by countryIndex * 16. For example, index 3 draws the strip 48
            // pixels left, exposing the fourth flag.
            g.setClip(x10 + h5, y5, 16, 11);
            // countryIndex -1 leaves the flag cell empty.
            if (this.localPlayer.genderCode != -1) {
                g.drawImage(this.avatarStrip, (x10 + h5) - (this.localPlayer.genderCode * 16), y5, 20);
            }
            // The clip is restored to the full screen so later drawing is not cut to the flag
            // cell.
            g.setClip(0, 0, screenWidth, screenHeight);
            int h6 = h5 + 18;
            int h7 = h6 + iconFont.drawChar(g, this.localPlayer.genderCode < Player2.countries.length - 1 ? (char) 1 : (char) 4, x10 + h6, y5);
            bodyFont.drawString(g, Player2.countryName(this.localPlayer.genderCode), x10 + h7, y5, 20);
            y4 = y5 + this.friendList.height + 5;
            x7 = x5;
            if (this.selectedIndex == 4) {
                iconFont.drawChar(g, (char) 1, x7 - 10, y4);
            }
            bodyFont.drawString(g, new StringBuffer().append(Player2.labels[4]).append(":").toString(), x7, y4, 4);
            int x12 = x7 + bodyFont.stringWidth(Player2.labels[1]) + 5;
            if (this.selectedIndex != 4) {
                String email = this.localPlayer.email;
                if (email == null || email.length() == 0) {
                    email = "edit";
                }
                bodyFont.drawString(g, email, x12, y4, 4);
            } else {
                this.friendList.paintAt(g, x12, y4, true);
            }
            int y6 = y4 + this.friendList.height + 5;
            x7 = x5;
            if (this.selectedIndex == 5) {
                iconFont.drawChar(g, (char) 1, x7 - 10, y6);
            }
            bodyFont.drawString(g, new StringBuffer().append(Player2.labels[5]).append(":").toString(), x7, y6, 4);
            int x13 = x7 + bodyFont.stringWidth(Player2.labels[1]) + 5;
            if (this.selectedIndex != 5) {
                String tag = this.localPlayer.tagLine;
                if (tag == null || tag.length() == 0) {
                    tag = "edit";
                }
                bodyFont.drawString(g, tag, x13, y6, 4);
            } else {
                this.friendList.paintAt(g, x13, y6, true);
            }
        }
        // The right footer label is bannerText while the player is locked, otherwise the create or
        // login label for the current mode.
        drawFooter(g, this.backLabel, null, !this.localPlayer.locked ? (this.createMode ? this.createLabel : this.subtitle) : this.bannerText);
    }

    /**
     * FIRE on row 0 goes to stage 11 and on row 1 to stage 10. moveSelection then ignores action
     * 8, so the cursor does not move. Key -6 resets the game before returning to stage 1.
     */
    private void handleAccountMenuKey(int key, int action) {
        if (this.fieldNames != null && this.fieldNames.length > 0) {
            if (action == 8) {
                if (this.selectedIndex == 0) {
                    changeStage((byte) 11);
                } else if (this.selectedIndex == 1) {
                    changeStage((byte) 10);
                }
            }
            moveSelection(action);
        }
        if (key == -6) {
            this.connection.resetGame();
            changeStage((byte) 1);
        }
    }

    private void drawDetailScreen(Graphics g) {
        // screenTitles is indexed by state - 1, so it needs an entry for every state that reaches
        // this screen.
        paintFrameWithMessage(g, this.screenTitles[this.state - 1]);
        int y = boxY;
        int x = marginX;
        g.setColor(12303291);
        g.drawRoundRect(x, y, screenWidth - (2 * marginX), boxHeight, 6, 6);
        // Drawn without a picture when avatarImages is null. Otherwise avatarIndex2 must be a
        // valid index into it.
        drawListItem(g, this.avatarImages != null ? this.avatarImages[this.avatarIndex2] : null, this.avatarText1, this.avatarText2, true, x + contentMarginX, y + contentMarginY);
        bodyFont.drawLayout(g);
        // The footer is left off while a popup or challenge is showing.
        if (!this.hasBuddies && !this.challengeActive) {
            drawFooter(g, this.backLabel, null, null);
        }
    }

    private void drawBuddiesScreen(Graphics g) {
        String text = "YOUR GAMES BUDDIES";
        if (this.choosingBuddy) {
            text = "CHOOSE A BUDDY";
        }
        paintFrameWithMessage(g, text);
        this.buddyList.paintList(g, 12361099, 8464424, 12676415, true);
        if (this.buddyList.items.size() == 0) {
            // The empty-list hint is wrapped once and cached. buddyHintLines must be cleared for a
            // new hint text to be rewrapped.
            if (this.buddyHintLines == null) {
                this.buddyHintLines = bodyFont.wrapText(this.buddyHintText, this.buddyList.width - this.buddyList.paddingX);
            }
            bodyFont.drawLines(g, this.buddyHintLines, this.buddyList.x + (this.buddyList.paddingX / 2), this.buddyList.y + bodyFont.height, 20);
        }
        drawFooter(g, this.backLabel, null, null);
        String str = null;
        String str2 = null;
        String str3 = null;
        // The middle command appears only when there is something to select. Back and the right
        // command are hidden while a popup or challenge is up, and the right command is also
        // hidden while autoAccept is set.
        if (this.buddyList.items.size() > 0) {
            str2 = this.commandMiddle;
        }
        if (!this.hasBuddies && !this.challengeActive) {
            str = this.backLabel;
            if (!this.autoAccept) {
                str3 = this.commandRight;
            }
        }
        drawFooter(g, str, str2, str3);
        if (this.buddyOnline) {
            drawBuddyPopup(g);
        }
    }

    /**
     * The popup body has one view at a time, checked in this order: progress message, error with
     * retry, request-sent OK, login notice, then the name entry.
     */
    private void drawBuddyPopup(Graphics g) {
        this.popupBox.paint(g, (screenWidth / 2) - (this.popupBox.width / 2), (screenHeight / 2) - (this.popupBox.height / 2));
        int y = this.popupBox.contentY + this.buddyInput.height / 2;
        int x = this.popupBox.contentX + 10;
        int w = iconFont.charWidth((char) 1);
        if (this.connecting || this.sendingRequest) {
            String str = "CONNECTING";
            if (this.sendingRequest) {
                str = "SENDING BUDDY REQUEST";
            }
            int width = bodyFont.stringWidth(str);
            if (instanceCount % 40 > 10) {
                str = new StringBuffer().append(str).append(".").toString();
            }
            if (instanceCount % 40 > 20) {
                str = new StringBuffer().append(str).append(".").toString();
            }
            if (instanceCount % 40 > 30) {
                str = new StringBuffer().append(str).append(".").toString();
            }
            bodyFont.drawString(g, str, this.popupBox.contentX + (this.popupBox.innerWidth / 2) - (width / 2), y, 20);
            return;
        }
        if (this.errorLines != null) {
            bodyFont.drawLines(g, this.errorLines, screenWidth / 2, y, 17);
            int y2 = y + (bodyFont.height * this.errorLines.size());
            if (this.buttonFocus == 0) {
                // Centres the arrow glyph on the text row. For example, a body height of 12 and an
                // icon height of 8 move it down 6 - 4 = 2 pixels.
                iconFont.drawChar(g, (char) 1, x, y2 + (bodyFont.height >> 1) - (iconFont.height >> 1));
            }
            bodyFont.drawString(g, "TRY AGAIN", x + w, y2, 20);
            int y3 = y2 + bodyFont.height;
            if (this.buttonFocus == 1) {
                iconFont.drawChar(g, (char) 1, x, y3 + (bodyFont.height >> 1) - (iconFont.height >> 1));
            }
            bodyFont.drawString(g, "CANCEL", x + w, y3, 20);
            return;
        }
        if (this.sendingRequest) {
            bodyFont.drawString(g, "SENDING BUDDY REQUEST", screenWidth / 2, y, 17);
            int y3 = y + bodyFont.height;
            if (this.buttonFocus == 0) {
                iconFont.drawChar(g, (char) 1, x, y3 + (bodyFont.height >> 1) - (iconFont.height >> 1));
            }
            bodyFont.drawString(g, "OK", x + w, y3, 20);
            return;
        }
        if (this.chatEnabled) {
            bodyFont.drawString(g, "LOG INTO", screenWidth / 2, y, 17);
            int y4 = y + bodyFont.height;
            bodyFont.drawString(g, "GAMEPORTAL.EXAMPLE", screenWidth / 2, y4, 17);
            int y5 = y4 + bodyFont.height;
            bodyFont.drawString(g, "TO IMPORT FACEBOOK", screenWidth / 2, y5, 17);
            int y6 = y5 + bodyFont.height;
            bodyFont.drawString(g, "FRIENDS", screenWidth / 2, y6, 17);
            bodyFont.drawString(g, "PRESS FIRE TO CONTINUE", screenWidth / 2, y6 + (bodyFont.height * 2), 17);
            return;
        }
        bodyFont.drawString(g, "ENTER THE NAME", screenWidth / 2, y, 17);
        int y7 = y + bodyFont.height;
        bodyFont.drawString(g, "OF YOUR BUDDY", screenWidth / 2, y7, 17);
        int y8 = y7 + bodyFont.height;
        // The input box is positioned only on first draw. boxBuilt must be cleared for it to be
        // placed again.
        if (!this.boxBuilt) {
            this.buddyInput.setBounds(screenWidth / 2, y8 + (this.buddyInput.height / 2), this.popupBox.innerWidth - 10, this.fontHeight, true);
            this.boxBuilt = true;
        }
        this.buddyInput.paint(g, true);
        int y9 = y8 + (2 * this.buddyInput.height);
        if (this.buttonFocus == 0) {
            iconFont.drawChar(g, (char) 1, x, y9 + (bodyFont.height >> 1) - (iconFont.height >> 1));
        }
        bodyFont.drawString(g, "ADD", x + w, y9, 20);
        int y10 = y9 + bodyFont.height;
        if (this.buttonFocus == 1) {
            iconFont.drawChar(g, (char) 1, x, y10 + (bodyFont.height >> 1) - (iconFont.height >> 1));
        }
        bodyFont.drawString(g, "CANCEL", x + w, y10, 20);
    }

    /**
     * Input precedence: closing swallows every key, then blocked, popup, challenge and the menu
     * view each take the key before the per-state dispatch. Anything thrown is logged here instead
     * of reaching the caller.
     */
    public final void onKeyPressed(int key, int action) {
        try {
            if (this.closing) {
                return;
            }
            // The '#' key opens ad details while the advert animates or scrolls, once per shown ad
            // and only if it has a body. There is no return, so the same key still reaches the
            // handlers below.
            if (this.activeMenu != null && ((this.activeMenu.animating || this.activeMenu.scrolling) && key == 35)) {
                if (!this.buddyInfoShown) {
                    if (this.activeMenu.displayBody != null) {
                        this.buddyInfoShown = true;
                        this.buddyName = this.activeMenu.displayTitle;
                        this.buddyId = this.activeMenu.displayBody;
                        this.buddyContact = this.activeMenu.displayTag;
                        showNotice("MORE INFO", new StringBuffer().append("Do you wish to find out more information about ").append(this.buddyName).toString(), false);
                    }
                }
            }
            if (this.blocked) {
                handleKeyPress(key, action);
                return;
            }
            if (this.hasBuddies) {
                handlePopupKey(key, action);
                return;
            }
            if (this.challengeActive) {
                handleChallengeKeys(key, action);
                return;
            }
            if (this.activeView == this.gridRows) {
                updateAccount(key, action);
                return;
            }
            switch (this.state) {
                case 1:
                case 3:
                case 19:
                    updateMainMenu(key, action);
                    return;
                case 2:
                    updatePlayers(key, action);
                    return;
                case 4:
                    updateEditProfile(key);
                    return;
                case 5:
                    updateOptions(key, action);
                    return;
                case 6:
                    handleAccountMenuKey(key, action);
                    return;
                case 8:
                    handleChallengeListKeys(key, action);
                    return;
                case 9:
                    handleTournamentKeys(key);
                    return;
                case 10:
                case 11:
                    handleMenuKeys(key, action);
                    return;
                case 12:
                    handleListKeys(key, action);
                    return;
                case 13:
                    updateLogin(key, action);
                    return;
                case 14:
                    clipRegion(key, action);
                    return;
                case 15:
                    updateInviteForm(key, action);
                    return;
                case 16:
                    handleGameListKey(key);
                    return;
                case 17:
                    handleInviteKeys(key, action);
                    return;
                case 20:
                    handleBuddyKey(key, action);
                    return;
                case 21:
                    handleBackToGamesKey(key);
                    return;
                case 22:
                    handleSettingsKey(key, action);
                    return;
                case 23:
                    handleBackKey(key);
                    return;
                case 24:
                    handleFaqListKey(key, action);
                    return;
                // Stage 25 leaves on any key, but only once the account reports ready. Until then
                // keys are dropped.
                case 25:
                    if (this.account.isReady()) {
                        changeStage((byte) 3);
                        return;
                    }
                    return;
                case 26:
                    handleDialogKey(key, action);
                    return;
                case 28:
                    handleToggleKey(key, action);
                    return;
                case 29:
                    handleResetKey(key, action);
                    return;
                case 30:
                    handleOptionsKey(key, action);
                    return;
                case 31:
                    handleSelectKey(key, action);
                    return;
                default:
                    return;
            }
        } catch (Throwable th) {
            LogMidlet.log(new StringBuffer().append("KeyPressed ").append(th).toString());
            th.printStackTrace();
        }
    }

    /**
     * UP and DOWN scroll the list unless they came from '8' or '2'. FIRE or '5' opens the selected
     * entry. On an empty list, elementAt throws, and onKeyPressed logs it.
     */
    private void handleSelectKey(int key, int action) {
        if (action == 6 && key != 56) {
            this.chatList.moveSelection(action);
            return;
        }
        if (action == 1 && key != 50) {
            this.chatList.moveSelection(action);
            return;
        }
        if (key == 53 || action == 8) {
            Object obj = this.chatList.items.elementAt(this.chatList.selectedIndex);
            if (obj instanceof LabelItem) {
                // Kind 1 entries load the next page at moveFromIndex + pageSize, and kind 0
                // entries load the previous page.
                if (((LabelItem) obj).kind == 1) {
                    requestChannel(this.moreFromIndex + this.scrollSpeed);
                    return;
                }
                if (((LabelItem) obj).kind == 0) {
                    this.inputVisible = true;
                    requestChannel(this.moreFromIndex - this.scrollSpeed);
                    return;
                }
            } else if (obj instanceof Player2) {
                sendProfileRequest2(((Player2) obj).alias, true);
            }
            return;
        }
        if (key == -6) {
            this.connecting = false;
            changeStage((byte) 30);
        }
    }

    /**
     * actionCodes must parallel fieldNames, since FIRE jumps to the stage stored at the selected
     * row.
     */
    private void handleOptionsKey(int key, int action) {
        moveSelection(action);
        if (action == 8) {
            changeStage(this.actionCodes[this.selectedIndex]);
        } else if (key != -6) {
        } else {
            changeStage((byte) 1);
        }
    }

    /**
     * Key -6 and the select input each only set flags and sizes here; the actual exit or action
     * follows later.
     */
    private void handleResetKey(int key, int action) {
        if (key == -6) {
            this.bottomPos = new int[]{5};
            this.bottomScrolling = true;
            this.exitPending = true;
        }
        if (key == -5 || action == 53) {
            this.pageLimits = new int[]{10};
            this.colOffsets = new int[]{10};
            this.pageLoaded = true;
            this.onlineText = null;
            this.onlineScrolling = true;
            this.actionPending = true;
        }
    }

    private void handleToggleKey(int key, int action) {
        moveSelection(action);
        if (action == 8) {
            // Row 0 opens the profile form in create mode, and any other row opens it in login
            // mode.
            this.createMode = this.selectedIndex == 0;
            changeStage((byte) 4);
        } else if (key != -6) {
        } else {
            changeStage((byte) 1);
        }
    }

    /**
     * Three rows: 0 toggles sound, 1 toggles vibration, 2 asks before erasing the profile. LEFT
     * and RIGHT stop at the ends instead of wrapping.
     */
    private void handleSettingsKey(int key, int action) {
        if (action == 2 || key == 52) {
            if (this.selectedIndex > 0) {
                this.selectedIndex--;
            }
        } else if (action == 5 || key == 54) {
            if (this.selectedIndex < 2) {
                this.selectedIndex++;
            }
        } else if (action == 8 || key == 53) {
            if (this.selectedIndex == 0) {
                soundEnabled = !soundEnabled;
            } else if (this.selectedIndex == 1) {
                sfxOn = !sfxOn;
                if (sfxOn) {
                    // A short vibration confirms the setting when it is turned on.
                    Display.getDisplay(midlet).vibrate(500);
                }
            } else {
                this.confirmPending = true;
                showNotice("ERASE", "Are you sure you want to clear your profile data?", false);
            }
            // itemDescs is rebuilt after every select so the shown values follow the flags.
            this.itemDescs = new String[]{soundEnabled ? "ON" : "OFF", sfxOn ? "ON" : "OFF", "PROFILE"};
        }
        // Back is checked on its own, so it works whatever the earlier branches did.
        if (key == -6) {
            changeStage((byte) 1);
        }
    }

    private void handleFaqListKey(int key, int action) {
        moveSelection(action);
        if (action == 8) {
            // faqIndex is saved before leaving, because stage 26 reads it and selectedIndex may
            // change there.
            this.faqIndex = this.selectedIndex;
            changeStage((byte) 26);
        }
        if (key == -6) {
            changeStage((byte) 1);
        }
    }

    /**
     * Moves the cursor up (1) or down (6) with wrap-around and keeps it inside the visible window
     * [scrollOffset, scrollOffset + visibleRows). It does nothing without fieldNames.
     */
    private void moveSelection(int direction) {
        if (this.fieldNames == null || this.fieldNames.length <= 0) {
            return;
        }
        switch (direction) {
            case 1:
                // Java % keeps the sign, so moving up from 0 gives -1, which is mapped to the last
                // row.
                this.selectedIndex = (this.selectedIndex - 1) % this.fieldNames.length;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = this.fieldNames.length - 1;
                }
                // selectionTime records the frame of the last cursor move.
                errorCount = instanceCount;
                if (this.selectedIndex < this.scrollOffset) {
                    this.scrollOffset = this.selectedIndex;
                    return;
                } else if (this.selectedIndex >= this.scrollOffset + this.visibleRows) {
                    // Scrolls only as far as needed. With 4 visible rows, moving from offset 1 to
                    // row 5 sets the offset to 5 + 1 - 4 = 2.
                    this.scrollOffset = (this.selectedIndex + 1) - this.visibleRows;
                    return;
                } else {
                    return;
                }
            case 6:
                // Wrapping down from the last row gives 0, and the first check below then resets
                // scrollOffset to 0.
                this.selectedIndex = (this.selectedIndex + 1) % this.fieldNames.length;
                errorCount = instanceCount;
                if (this.selectedIndex < this.scrollOffset) {
                    this.scrollOffset = this.selectedIndex;
                    return;
                } else if (this.selectedIndex >= this.scrollOffset + this.visibleRows) {
                    this.scrollOffset = (this.selectedIndex + 1) - this.visibleRows;
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Up and down scroll the text held by bodyFont. Key -6 returns to the list at stage 24.
     */
    private void handleDialogKey(int key, int action) {
        if (key == -6) {
            changeStage((byte) 24);
        }
        if (key == -1 || action == 1) {
            bodyFont.scroll(true);
        } else if (key == -2 || action == 6) {
            bodyFont.scroll(false);
        }
    }

    private void handleBackKey(int key) {
        if (key == -6) {
            changeStage((byte) 1);
        }
    }

    /**
     * The first FIRE shows the hint and the second opens a two-button choice (hasGames). While the
     * choice is open, only up, down, key -5 and back are handled.
     */
    private void handleBuddyKey(int key, int action) {
        if (key == -6) {
            changeStage((byte) 19);
            return;
        }
        if (this.hasGames) {
            if (key == -1 || action == 1) {
                this.buttonFocus = 0;
                return;
            } else if (key == -2 || action == 6) {
                this.buttonFocus = 1;
                return;
            } else {
                if (key == -5) {
                    // With a name already entered, key -5 just clears the name and candidates and
                    // closes the choice.
                    if (this.buddyNameText != null) {
                        this.buddyNameText = null;
                        this.buddyCandidates = null;
                        this.hasGames = false;
                        return;
                    } else if (this.buttonFocus == 0) {
                        this.connecting = true;
                        // selectedIndex is cast to byte, so values above 127 wrap negative.
                        this.connection.sendRaw(new byte[]{-21, 1, (byte) this.selectedIndex}, 1);
                        return;
                    } else {
                        this.hasGames = false;
                        return;
                    }
                }
                return;
            }
        }
        if (key == -5 || action == 8) {
            if (!this.buddyHintShown) {
                this.buddyHintShown = true;
                return;
            } else {
                this.buttonFocus = 0;
                this.hasGames = true;
                return;
            }
        }
        updateMainMenu(key, action);
    }

    private void handleBackToGamesKey(int key) {
        if (key == -6) {
            changeStage((byte) 19);
        }
    }

    private void handleGameListKey(int key) {
        // Back leaves this screen only when there are no boards; otherwise key -6 is ignored.
        if ((this.boards == null || this.boards.length == 0) && key == -6) {
            changeStage((byte) 29);
        }
    }
}
