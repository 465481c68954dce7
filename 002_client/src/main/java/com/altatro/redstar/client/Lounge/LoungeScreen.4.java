/*
 * Draws the lounge screen for each frame. paint clears the screen to black and advances a shared
 * frame counter. Unless drawRows reports that it already drew the content, paint then picks a
 * drawing helper from gameState.screenMode, and it always finishes by stacking overlays in a fixed
 * order. drawProfile and drawDetails render forms from gameState.player: gameState.focusRow
 * decides which row gets the marker glyph, and that row is drawn by the shared chatPanel editor
 * instead of as static text. Layout depends on the static fields topY, boxLeft, boxHeight and
 * lineGap, plus lineHeight and the screen size, which are set before painting. The wrapped-text
 * caches errorLines and aboutLines are built only while null and are reused after that.
 */
package com.altatro.redstar.client.Lounge;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.altatro.redstar.client.extra.Renderable;
import com.altatro.redstar.client.ui.TextFont;

public final class LoungeScreen implements Renderable {

	GameState gameState;

	LoungeResources resources;
	/**
	 * The fonts are static, so every LoungeScreen instance shares them; they must be assigned
	 * before the first paint that reaches text drawing.
	 */
	public static TextFont bodyFont;
	public static TextFont labelFont;
	public static TextFont iconFont2;
	public static TextFont hintFont;
	public static TextFont iconFont3;

	int selection;
	int pageStep = 1;
	String[] helpLines;
	String[] values;
	String[] descriptions;
	String[] labels;
	String title;

	Image backgroundImage = null;
	Image arrowImage = null;
	Image titleImage;
	Image logoImage;
	Image frameImage;
	Image coinImage;
	Image buyCoinsImage;
	Image chatterImage;
	Image stepImage;
	Image stepDoneImage;
	Image lockImage;
	Image highlightImage;
	static Image iconStrip = null;
	Image avatarImage = null;

	static Image[] buttonImages;
	static Image[] pressedButtonImages;

	int hoverIndex = 0;
	int itemCount;

	/**
	 * Number of rows the profile list is scrolled up; each step moves the rows by lineHeight +
	 * lineGap pixels.
	 */
	int scrollOffset = 0;
	/**
	 * Number of rows the profile clip rectangle shows; it also sets where the bottom scroll arrow
	 * sits.
	 */
	int visibleRows = 8;

	/**
	 * Editor drawn in place of the focused row's value. It must be non-null whenever a form row
	 * has focus, and also whenever the profile summary or alias is wide enough to need shortening.
	 */
	ChatPanel chatPanel = null;

	/**
	 * When true, drawProfile shows only a status line and the wrapped error text instead of the
	 * form.
	 */
	boolean confirmPending = false;

	boolean splashFlipped = false;

	/**
	 * Wrapped explanation lines for drawDetails, built once while null and then redrawn as they
	 * are even if the player state changes, until the field is set back to null.
	 */
	Vector aboutLines = null;

	boolean enabled = true;

	String[] menuItems;

	boolean hasMore = false;

	boolean showDialog = false;

	int baseMode = 0;

	/**
	 * paint draws the side menu whenever this differs from baseMode, so starting both at the same
	 * value keeps the menu hidden at first.
	 */
	int currentFocus = baseMode;

	static int margin = 10;

	static int panelWidth = 234;

	static int cursorIndex;
	static int lineGap;
	static int boxLeft;
	static int topY;
	static int boxHeight;

	int lineHeight;

	/**
	 * Static so the blink phase is shared; paint increments it once per frame, and `frameCounter %
	 * 10 < 5` shows the scroll arrows for 5 frames out of every 10.
	 */
	static int frameCounter = 0;

	int screenWidth;

	int screenHeight;

	int contentBottom;

	int boxPadding = 10;

	int selectedRow = -1;

	String searchText = null;

	int rowWidth;

	int scrollLimit = 0;

	int textLeft = 25;

	boolean pendingClose;

	Vector tournaments;

	Image previewImage;
	String downloadKey;

	Vector pendingItems;

	boolean showPopup = false;

	Vector errorLines;

	/**
	 * Draws the account profile form: a header, then one of three states. It shows a loading line
	 * while gameState.loading is set, an error view while confirmPending is set, and otherwise a
	 * bordered, scrollable, clipped list of label and value rows with blinking arrows at the top
	 * and bottom.
	 */
	private void drawProfile(Graphics graphics) {
		drawHeader(graphics, resources.headers[3]);

		if (gameState.loading) {
			String str7 = resources.loadingText;
			int n29 = hintFont.stringWidth(str7);
			// Adds one dot per threshold passed in a 40-tick cycle: for example, dotsTick 25 gives
			// 25 % 40 = 25, which passes 10 and 20, so two dots. The width n29 is measured before
			// the dots are added, so the text's left edge stays put while they appear.
			if (GameState.dotsTick % 40 > 10) {
				str7 = new StringBuffer().append(str7).append(".").toString();
			}
			if (GameState.dotsTick % 40 > 20) {
				str7 = new StringBuffer().append(str7).append(".").toString();
			}
			if (GameState.dotsTick % 40 > 30) {
				str7 = new StringBuffer().append(str7).append(".").toString();
			}

			hintFont.drawString(graphics, str7, screenWidth / 2 - n29 / 2,
					screenHeight / 2, 6);
			drawSoftKeys(graphics, resources.footer, null, null);
			return;
		}

		if (confirmPending) {
			if (splashFlipped)
				hintFont.drawString(graphics, resources.connectingText,
						screenWidth / 2, screenHeight / 2, 3);
			else {
				hintFont.drawString(graphics, resources.retryText, screenWidth
						/ 2, screenHeight / 2, 3);
			}
			// Wrapped once to the box width, screenWidth - 2 * boxLeft. The lines are drawn with
			// their top at screenHeight minus height times line count, so 3 lines at height 12 on
			// a 320-pixel screen start at y = 284.
			if (errorLines == null)
				errorLines = hintFont.wrap(resources.errorText, screenWidth - boxLeft
						* 2);
			hintFont.drawLines(graphics, errorLines, screenWidth / 2, screenHeight
					- hintFont.height * errorLines.size(), 17);
			return;
		}

		int n11 = topY;
		int n12 = boxLeft;
		graphics.setColor(12303291);
		graphics.drawRoundRect(n12, n11, screenWidth - 2 * boxLeft, boxHeight,
				6, 6);
		// Moves the label column right by the marker's width plus 2, so a marker drawn at n12
		// minus its width still sits inside the box.
		n12 += iconFont2.charWidth('\037') + 2;
		n11 += 5;

		int n13 = n12;
		if (scrollOffset > 0 && frameCounter % 10 < 5) {
			// The clip keeps only the upper half of the arrow image, drawn with the MIDP anchor
			// TOP|HCENTER. The next step moves n11 down by that half height so the rows start
			// below it.
			graphics.setClip(0, n11, screenWidth, arrowImage.getHeight() / 2);
			graphics
					.drawImage(arrowImage, screenWidth / 2, n11, 17);
		}

		n11 += arrowImage.getHeight() / 2;

		int n14 = n11;
		// Value column offset: the width of labels[1] plus ':' plus 5 pixels. Every row uses this
		// same offset, so the values line up.
		int n15 = hintFont.stringWidth(new StringBuffer().append(
				RankedPlayer.labels[1]).append(":").toString()) + 5;
		// Clips all rows to visibleRows rows below n14. n14 is kept so this clip can be restored
		// after the badge image narrows it.
		graphics.setClip(boxLeft, n14, screenWidth - boxLeft * 2, visibleRows
				* (lineHeight + lineGap));

		// First row's y, shifted up by whole rows: with lineHeight 16, lineGap 4 and scrollOffset
		// 2 it starts 40 pixels above n11, and the clip hides the rows above.
		int n16 = n11 - scrollOffset * (lineHeight + lineGap);

		if (gameState.focusRow == 0) {
			iconFont2.drawChar(graphics, '\037', n12
					- iconFont2.charWidth('\037'), n16 + lineHeight / 2
					- iconFont2.height / 2);
		}
		hintFont.drawString(graphics, new StringBuffer().append(
				RankedPlayer.labels[0]).append(":").toString(), n12, n16
				+ lineHeight / 2 - hintFont.height / 2, 4);
		int n17 = n12 + n15;
		if (gameState.focusRow != 0) {
			// An unfocused row shows the name, or resources.emptyText when the name is null or
			// empty; a focused row hands that space to chatPanel.
			String str4 = gameState.player.name != null
					&& gameState.player.name.length() != 0 ? gameState.player.name
					: resources.emptyText;
			hintFont.drawString(graphics, str4, n17, n16 + lineHeight / 2
					- hintFont.height / 2, 4);
		} else {
			chatPanel.draw(graphics, n17, n16 + lineHeight / 2
					- chatPanel.height / 2, true);
		}

		n16 += lineHeight + lineGap;
		n17 = n13;
		if (gameState.focusRow == 1) {
			iconFont2.drawChar(graphics, '\037', n17
					- iconFont2.charWidth('\037'), n16 + lineHeight / 2
					- iconFont2.height / 2);
		}
		hintFont.drawString(graphics, new StringBuffer().append(
				RankedPlayer.labels[1]).append(":").toString(), n17, n16
				+ lineHeight / 2 - hintFont.height / 2, 4);
		int n18 = n17 + n15;
		if (gameState.focusRow != 1) {
			// the password is shown masked
			String str5 = "";
			if (gameState.player.password != null
					&& gameState.player.password.length() != 0) {
				// Builds one '*' per password character, so a 6-character password shows as
				// "******".
				int n19 = gameState.player.password.length();
				for (int n20 = 0; n20 < n19; n20++) {
					str5 = new StringBuffer().append(str5).append("*")
							.toString();
				}
			} else {
				str5 = resources.emptyText;
			}
			hintFont.drawString(graphics, str5, n18, n16 + lineHeight / 2
					- hintFont.height / 2, 4);
		} else {
			chatPanel.draw(graphics, n18, n16 + lineHeight / 2
					- chatPanel.height / 2, true);
		}

		n16 += lineHeight + lineGap;
		n17 = n13;
		// Only an enabled profile shows rows 2 to 7; otherwise a single noneText row replaces
		// them.
		if (enabled) {
			if (gameState.focusRow == 2) {
				iconFont2.drawChar(graphics, '\037', n17
						- iconFont2.charWidth('\037'), n16 + lineHeight / 2
						- iconFont2.height / 2);
			}
			hintFont.drawString(graphics, new StringBuffer().append(
					RankedPlayer.labels[2]).append(":").toString(), n17, n16
					+ lineHeight / 2 - hintFont.height / 2, 4);
			int n21 = n17 + n15;
			// The icon row puts a glyph on each side of the tier name. The left one is char 0
			// unless iconId is 32, the right one is char 1 unless iconId is 70. Each drawChar or
			// drawString result is added to n17 to advance the x position.
			boolean bl = gameState.player.iconId != 70;
			n17 = 0 + (iconFont3.drawChar(graphics, gameState.player.iconId != 32 ? (char) 0 : (char) 2, n21, n16 + lineHeight
					/ 2 - iconFont3.height / 2) + 2);
			n17 += hintFont.drawString(graphics,
					gameState.tierName(gameState.player.iconId), n21 + n17, n16
							+ lineHeight / 2 - hintFont.height / 2, 4) + 2;
			iconFont3.drawChar(graphics, bl ? (char) 1 : (char) 4,
					n21 + n17, n16 + lineHeight / 2 - iconFont3.height / 2);

			n16 += lineHeight + lineGap;
			n17 = n13;
			if (gameState.focusRow == 3) {
				iconFont2.drawChar(graphics, '\037', n17
						- iconFont2.charWidth('\037'), n16 + lineHeight / 2
						- iconFont2.height / 2);
			}
			hintFont.drawString(graphics, new StringBuffer().append(
					RankedPlayer.labels[3]).append(":").toString(), n17, n16
					+ lineHeight / 2 - hintFont.height / 2, 4);
			n21 = n17 + n15;
			// The left glyph here depends on whether a badge is set (badgeIndex above -1).
			int n22 = 0 + (iconFont3.drawChar(graphics, gameState.player.badgeIndex > -1 ? (char) 0 : (char) 2,
					n21, n16 + lineHeight / 2 - iconFont3.height / 2) + 2);
			if (gameState.player.badgeIndex != -1) {
				// iconStrip holds badge cells 22 pixels wide. Clipping to one cell and shifting
				// the image left by badgeIndex * 22 shows only that cell: badgeIndex 3 shifts it
				// by 66 pixels. The row clip is then restored, and 24 leaves a 2-pixel gap after
				// the cell.
				graphics.setClip(n21 + n22, n16 + lineHeight / 2 - 8, 22, 16);
				graphics.drawImage(iconStrip, n21 + n22 - gameState.player.badgeIndex
						* 22, n16 + lineHeight / 2 - 8, 20);
				graphics.setClip(boxLeft, n14, screenWidth - boxLeft * 2,
						visibleRows * (lineHeight + lineGap));
				n22 += 24;
			} else {
				n22 += hintFont.drawString(graphics, resources.unknownText, n21
						+ n22, n16 + lineHeight / 2 - hintFont.height / 2, 4) + 2;
			}
			n22 += iconFont3.drawChar(graphics,
					gameState.player.badgeIndex < RankedPlayer.badgeNames.length - 1 ? (char) 1 : (char) 4, n21 + n22, n16
							+ lineHeight / 2 - iconFont3.height / 2);
			hintFont.drawString(graphics, RankedPlayer.badgeLabel(gameState.player.badgeIndex), n21
					+ n22, n16 + lineHeight / 2 - hintFont.height / 2, 20);

			n16 += lineHeight + lineGap;
			n17 = n13;
			if (gameState.focusRow == 4) {
				iconFont2.drawChar(graphics, '\037', n17
						- iconFont2.charWidth('\037'), n16 + lineHeight / 2
						- iconFont2.height / 2);
			}
			hintFont.drawString(graphics, new StringBuffer().append(
					RankedPlayer.labels[4]).append(":").toString(), n17, n16
					+ lineHeight / 2 - hintFont.height / 2, 4);
			n18 = n17 + n15;
			if (gameState.focusRow != 4) {
				String str6 = gameState.player.summary != null
						&& gameState.player.summary.length() != 0 ? gameState.player.summary
						: resources.emptyText;
				// shorten the text until it fits, ending with "..."
				if (hintFont.stringWidth(str6) > chatPanel.width()) {
					// The first pass drops 3 characters and each later pass drops 1 more, until
					// the text plus "..." fits chatPanel.width(). A 20-character summary is tried
					// at 17, then 16, 15 and so on. The "..." is appended again after the loop.
					String str1 = str6;
					int n5 = 0;
					int n6 = str6.length();
					int n8 = 3;
					while (true) {
						str6 = str1.substring(n5, n6 - n8);
						String str2 = new StringBuffer().append(str6).append(
								"...").toString();
						if (hintFont.stringWidth(str2) <= chatPanel.width()) {
							break;
						}
						str1 = str6;
						n5 = 0;
						n6 = str6.length();
						n8 = 1;
					}
					str6 = new StringBuffer().append(str6).append("...")
							.toString();
				}
				hintFont.drawString(graphics, str6, n18, n16 + lineHeight / 2
						- hintFont.height / 2, 4);
			} else {
				chatPanel.draw(graphics, n18, n16 + lineHeight / 2
						- chatPanel.height / 2, true);
			}

			n16 += lineHeight + lineGap;
			n17 = n13;
			if (gameState.focusRow == 5) {
				iconFont2.drawChar(graphics, '\037', n17
						- iconFont2.charWidth('\037'), n16 + lineHeight / 2
						- iconFont2.height / 2);
			}
			hintFont.drawString(graphics, new StringBuffer().append(
					RankedPlayer.labels[5]).append(":").toString(), n17, n16
					+ lineHeight / 2 - hintFont.height / 2, 4);
			n18 = n17 + n15;
			if (gameState.focusRow != 5) {
				String str7 = gameState.player.alias != null
						&& gameState.player.alias.length() != 0 ? gameState.player.alias
						: resources.emptyText;
				// The alias row is shortened the same way as the summary, against the same
				// chatPanel width.
				if (hintFont.stringWidth(str7) > chatPanel.width()) {
					String str2 = str7;
					int n5 = 0;
					int n6 = str7.length();
					int n8 = 3;
					while (true) {
						str7 = str2.substring(n5, n6 - n8);
						String str3 = new StringBuffer().append(str7).append(
								"...").toString();
						if (hintFont.stringWidth(str3) <= chatPanel.width()) {
							break;
						}
						str2 = str7;
						n5 = 0;
						n6 = str7.length();
						n8 = 1;
					}
					str7 = new StringBuffer().append(str7).append("...")
							.toString();
				}
				hintFont.drawString(graphics, str7, n18, n16 + lineHeight / 2
						- hintFont.height / 2, 4);
			} else {
				chatPanel.draw(graphics, n18, n16 + lineHeight / 2
						- chatPanel.height / 2, true);
			}

			n16 += lineHeight + lineGap;
			n17 = n13;
			graphics.setColor(12303291);
			// A separator line inset by 4 * boxLeft on each side sets the two action rows apart
			// from the field rows.
			graphics.drawLine(boxLeft * 4, n16, screenWidth - boxLeft * 4, n16);
			if (gameState.focusRow == 6) {
				iconFont2.drawChar(graphics, '\037', n17
						- iconFont2.charWidth('\037'), n16 + lineHeight / 2
						- iconFont2.height / 2);
			}
			hintFont.drawString(graphics, resources.ratingLabel,
					n17, n16 + lineHeight / 2 - hintFont.height / 2, 4);

			n16 += lineHeight + lineGap;
			if (gameState.focusRow == 7) {
				iconFont2.drawChar(graphics, '\037', n13
						- iconFont2.charWidth('\037'), n16 + lineHeight / 2
						- iconFont2.height / 2);
			}
			// The tournament row adds " : " and the subtitle only when both subtitle and detail
			// are non-empty; both must be non-null, since length() is called on them directly.
			if (gameState.player.subtitle.length() > 0
					&& gameState.player.detail.length() > 0) {
				hintFont.drawString(graphics,
						new StringBuffer().append(resources.tournamentLabel)
								.append(" : ").append(
										gameState.player.subtitle).toString(),
						n13, n16 + lineHeight / 2 - hintFont.height / 2, 4);
			} else {
				hintFont.drawString(graphics, resources.tournamentLabel, n13, n16
						+ lineHeight / 2 - hintFont.height / 2, 4);
			}

			graphics.setClip(0, 0, screenWidth, screenHeight);
			// n23 is the bottom of the row clip. The bottom arrow shows while rows remain below:
			// if labels had 8 entries and visibleRows were 8, then 0 + 8 < 9 shows it at
			// scrollOffset 0, and it is hidden from offset 1.
			int n23 = n14 + visibleRows * (lineHeight + lineGap);
			if (scrollOffset + visibleRows < RankedPlayer.labels.length + 1
					&& frameCounter % 10 < 5) {
				// This clip starts at n23 and the image top is half its height above, so only the
				// lower half of the arrow shows, mirroring the top arrow.
				graphics.setClip(0, n23, screenWidth, arrowImage
						.getHeight() / 2);
				graphics.drawImage(arrowImage, screenWidth / 2, n23
						- arrowImage.getHeight() / 2, 17);
			}
		} else {
			if (gameState.focusRow == 2) {
				iconFont2.drawChar(graphics, '\037', n17
						- iconFont2.charWidth('\037'), n16 + lineHeight / 2
						- iconFont2.height / 2);
			}
			hintFont.drawString(graphics, resources.noneText, n17, n16
					+ lineHeight / 2 - hintFont.height / 2, 4);
		}

		// The clip is reset before the soft keys. The right key reads hiddenText when the player
		// is expanded, otherwise activeText or inactiveText depending on enabled.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		String str4;
		if (!gameState.player.expanded) {
			str4 = enabled ? resources.activeText
					: resources.inactiveText;
		} else {
			str4 = resources.hiddenText;
		}
		drawSoftKeys(graphics, resources.footer, null, str4);
	}

	public final synchronized void paint(Graphics graphics) {
		// Any Throwable from any helper ends the frame quietly, leaving whatever was drawn before
		// it on screen.
		try {
			// Incremented before drawing so that every frame moves the blink phase on.
			frameCounter++;
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);

			// Mode 0 returns early, so the loading screen is drawn without any of the overlays
			// below.
			if (gameState.screenMode == 0) {
				drawLoadingScreen(graphics);
				return;
			}

			// When drawRows returns true it has drawn the content itself, and the mode switch is
			// skipped, but the overlays are still drawn.
			if (!drawRows(graphics)) {
				switch (gameState.screenMode) {
				case 1:
				case 3:
				case 6:
				case 10:
				case 11:
				case 13:
				case 18:
				case 19:
				case 22:
				case 24:
				case 28:
				case 30:
				case 34:
				case 35:
					paintList(graphics);
					break;

				case 2:
				case 36:
					drawPanel(graphics);
					break;

				case 4:
					drawProfile(graphics);
					break;

				case 5:
					drawMainMenu(graphics);
					break;

				case 8:
					paintSelection(graphics);
					break;

				case 9:
					drawMessagePanel(graphics);
					break;

				case 12:
					drawTabContent(graphics);
					break;

				case 14:
					drawTitledPanel(graphics);
					break;

				case 15:
					paintDetail(graphics);
					break;

				case 16:
					drawWaitingText(graphics);
					break;

				case 17:
					drawInfoDialog(graphics);
					break;

				case 20:
					drawDetailsPanel(graphics);
					break;

				case 21:
					drawMessageScreen(graphics);
					break;

				case 23:
					drawCreditsScreen(graphics);
					break;

				case 25:
					// Mode 25 only draws its header, taken from headers[screenMode - 1], so
					// headers[24], and the soft keys.
					drawHeader(graphics,
							resources.headers[gameState.screenMode - 1]);
					drawSoftKeys(graphics, resources.footer, null, null);
					break;

				case 26:
					drawHelpScreen(graphics);
					break;

				case 29:
					drawOptionsScreen(graphics);
					break;

				case 31:
					drawMenuScreen(graphics);
					break;

				case 37:
					drawDetails(graphics);
					break;

				case 38:
					drawSetupScreen(graphics);
					break;

				default:
					break;
				}
			}

			// Overlays follow the content in a fixed order, and each one covers the ones before
			// it, so the dialog, the overlay object and the description panel end up on top.
			drawParticles(graphics);
			if (currentFocus != baseMode) {
				drawSideMenu(graphics);
			}
			if (showPopup) {
				drawPopup(graphics);
			}
			if (gameState.dialog.visible) {
				drawWaitStatus(graphics);
			}
			if (showDialog) {
				drawDialogScreen(graphics);
			}
			if (gameState.overlay != null) {
				gameState.overlay.paint(graphics);
			}
			if (hasMore) {
				drawDescriptionPanel(graphics);
			}
			return;
		} catch (Throwable tx) {
			// ignore
			return;
		}
	}

	/**
	 * Draws the contact verification form. Row 0 is the contact field. Row 1 is either a
	 * request-code action or a code entry field. Row 2 is an optional resend action, followed by
	 * wrapped explanation text and soft keys. Unlike drawProfile, there is no scrolling or
	 * clipping here.
	 */
	private void drawDetails(Graphics graphics) {
		drawHeader(graphics, resources.headers[3]);

		if (gameState.loading) {
			String str7 = resources.loadingText;
			int n29 = hintFont.stringWidth(str7);
			if (GameState.dotsTick % 40 > 10) {
				str7 = new StringBuffer().append(str7).append(".").toString();
			}
			if (GameState.dotsTick % 40 > 20) {
				str7 = new StringBuffer().append(str7).append(".").toString();
			}
			if (GameState.dotsTick % 40 > 30) {
				str7 = new StringBuffer().append(str7).append(".").toString();
			}

			hintFont.drawString(graphics, str7, screenWidth / 2 - n29 / 2,
					screenHeight / 2, 6);
			drawSoftKeys(graphics, resources.footer, null, null);
			return;
		}

		int n11 = topY;
		int n12 = boxLeft;
		graphics.setColor(12303291);
		graphics.drawRoundRect(n12, n11, screenWidth - 2 * boxLeft, boxHeight,
				6, 6);
		n12 += iconFont2.charWidth('\037') + 2;
		n11 += 5;

		int n13 = n12;
		if (gameState.focusRow == 0) {
			iconFont2.drawChar(graphics, '\037', n12
					- iconFont2.charWidth('\037'), n11 + lineHeight / 2
					- iconFont2.height / 2);
		}
		hintFont.drawString(graphics, new StringBuffer().append(
				RankedPlayer.labels[6]).append(":").toString(), n12, n11
				+ lineHeight / 2 - hintFont.height / 2, 4);
		// The value offset comes from the width of codeLabel plus 5 and is shared with the code
		// row.
		int n14 = n12 + (hintFont.stringWidth(resources.codeLabel) + 5);
		if (gameState.focusRow != 0) {
			String str4 = gameState.player.contact != null
					&& gameState.player.contact.length() != 0 ? gameState.player.contact
					: resources.emptyText;
			hintFont.drawString(graphics, str4, n14, n11 + lineHeight / 2
					- hintFont.height / 2, 4);
		} else {
			chatPanel.draw(graphics, n14, n11 + lineHeight / 2
					- chatPanel.height / 2, true);
		}

		int n15 = n11 + (lineHeight + lineGap);
		int n16 = n13;
		if (gameState.focusRow == 1) {
			iconFont2.drawChar(graphics, '\037', n16
					- iconFont2.charWidth('\037'), n15 + lineHeight / 2
					- iconFont2.height / 2);
		}
		// Row 1 depends on state. Unverified, code not sent and a contact present shows the
		// request action. Code sent and unverified shows the code field. Otherwise only the marker
		// can appear.
		if (!gameState.player.verified && !gameState.player.codeSent
				&& gameState.player.contact.length() > 0) {
			hintFont.drawString(graphics, resources.requestCodeText, n16, n15
					+ lineHeight / 2 - hintFont.height / 2, 4);
		} else if (gameState.player.codeSent && !gameState.player.verified) {
			hintFont.drawString(graphics, new StringBuffer().append(
					resources.codeLabel).append(":").toString(), n16, n15
					+ lineHeight / 2 - hintFont.height / 2, 4);
			int n17 = n16 + (hintFont.stringWidth(resources.codeLabel) + 5);
			if (gameState.focusRow != 1) {
				String str5 = gameState.player.confirmationCode != null
						&& gameState.player.confirmationCode.length() != 0 ? gameState.player.confirmationCode
						: resources.emptyText;
				hintFont.drawString(graphics, str5, n17, n15 + lineHeight / 2
						- hintFont.height / 2, 4);
			} else {
				chatPanel.draw(graphics, n17, n15 + lineHeight / 2
						- chatPanel.height / 2, true);
			}
		}

		// The resend row appears only once a code has been sent and some code has been typed.
		// Otherwise n15 does not advance and the text below starts one row higher.
		if (!gameState.player.verified && gameState.player.codeSent
				&& gameState.player.confirmationCode.length() > 0) {
			n15 += lineHeight + lineGap;
			if (gameState.focusRow == 2) {
				iconFont2.drawChar(graphics, '\037', n13
						- iconFont2.charWidth('\037'), n15 + lineHeight / 2
						- iconFont2.height / 2);
			}
			hintFont.drawString(graphics, resources.resendCodeText, n13, n15
					+ lineHeight / 2 - hintFont.height / 2, 4);
		}

		int n18 = n15 + (lineHeight + lineGap);
		// Which text is cached depends on the state when aboutLines is first built. The text is
		// wrapped to screenWidth - 4 * boxLeft and drawn from x = 2 * boxLeft, which leaves equal
		// margins.
		if (gameState.player.verified) {
			if (aboutLines == null) {
				aboutLines = hintFont.wrap(resources.verifiedMessage,
						screenWidth - boxLeft * 4);
			}
		} else if (!gameState.player.codeSent) {
			if (aboutLines == null) {
				// With badgeIndex 1 this builds "\n" + intro + " " + heading + badgeNames[1] + " =
				// " + badgeValues[1] + "\n" + outro. The focus row at build time then decides
				// whether instructionsText is put in front or codeInstructions is used instead.
				String str6 = new StringBuffer().append("\n").append(
						resources.benefitsIntro).append(" ").toString();
				if (gameState.player.badgeIndex != -1) {
					str6 = new StringBuffer().append(str6).append(
							resources.badgeHeading).append(
							RankedPlayer.badgeNames[gameState.player.badgeIndex])
							.append(" = ").append(
									RankedPlayer.badgeValues[gameState.player.badgeIndex])
							.append("\n").toString();
				} else {
					str6 = new StringBuffer().append(str6).append(
							resources.badgeHeading).toString();
				}
				str6 = new StringBuffer().append(str6).append(
						resources.benefitsOutro).toString();
				if (gameState.focusRow == 0) {
					aboutLines = hintFont.wrap(new StringBuffer().append(
							resources.instructionsText).append(str6).toString(),
							screenWidth - boxLeft * 4);
				} else {
					aboutLines = hintFont.wrap(resources.codeInstructions,
							screenWidth - boxLeft * 4);
				}
			}
		} else if (aboutLines == null) {
			aboutLines = hintFont.wrap(resources.codeSentMessage, screenWidth
					- boxLeft * 4);
		}
		hintFont.drawLines(graphics, aboutLines, boxLeft * 2, n18, 4);

		// offer saving once the state differs from the one the screen opened with
		String str1 = resources.footer;
		if (gameState.initialVerified != gameState.player.verified
				|| gameState.initialCodeSent != gameState.player.codeSent) {
			str1 = resources.saveText;
		}
		String str2 = null;
		// The skip option stays on the right soft key only while the player is unverified.
		if (!gameState.player.verified) {
			str2 = resources.skipText;
		}
		drawSoftKeys(graphics, str1, null, str2);
	}

}
