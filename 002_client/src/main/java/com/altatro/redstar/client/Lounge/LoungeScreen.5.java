package com.altatro.redstar.client.Lounge;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.altatro.redstar.client.extra.Renderable;
import com.altatro.redstar.client.ui.Frame;
import com.altatro.redstar.client.ui.TextFont;

public final class LoungeScreen implements Renderable {
	GameState gameState;
	LoungeResources resources;
	public static TextFont bodyFont;
	public static TextFont labelFont;
	public static TextFont iconFont;
	public static TextFont hintFont;
	public static TextFont hintFont2;

	int selectedIndex2;
	String[] labels2;
	String[] values;
	String[] descriptions2;

	String[] hints;
	Image backgroundImage = null;
	Image arrowImage = null;
	Image adsImage;
	Image cornerImage;
	Image coinImage;
	Image arrowImage2;
	Image buyCoinsImage;
	Image bannerImage;
	Image badgeImage;
	Image dotImage;

	static Image badgeImage3 = null;
	Image imageBanner;
	Image[] frameImages = null;
	Image overlayImage = null;

	static Image[] buttonImages;
	static Image[] arrowImages;

	int scrollPos = 0;
	int contentBottom;
	int visibleRows2 = 8;
	ChatPanel chatPanel = null;
	ScrollList menuPanel = null;
	boolean animated = false;
	boolean confirmPending2 = false;
	boolean splashFlipped = false;
	Vector aboutLines = null;
	boolean blinkEnabled = false;
	int blinkLimit = 20; 
	int blinkCount = 0;
	
	int focusIndex = 0;
	boolean hasMore = false;
	
	boolean confirmed = false; 

	String errorText;
	Vector errorLines;
	Vector descLines;

	
	Frame infoBox;

	static int[] colorTable;

	String[] descriptions;
	boolean confirmPending = false;

	Frame dialogBox;
	String dialogText;
	String footerText;


	Vector chatLines = new Vector(); 
	Vector messageQueue = new Vector();


	boolean busy2 = false;
	boolean wrapText = false;
	boolean dialogShown = false;

	int selectedButton = 0;

	boolean slideOut = false;


	boolean slideIn = false; 
	int slideStartX;
	int slideStartY;
	int slideSpeed;
	long animDelay = 500L;
	long pauseStart;
	int currentFocus = initialFocus;
	long animStartTime = 0L;
	static int busy = 10;
	static int panelWidth = 234;
	static int columnCount = 3;
	static int pageIndex;
	static int cursorIndex;
	static int lineGap;
	static int boxLeft;
	static int topY;
	static int boxHeight;
	int lineHeight2;
	static int buttonWidth = 118;
	int cellSpacing = 8;
	Image activeRowImage;
	Image inactiveRowImage;
	Image[] menuImages;
	static int frameCounter = 0;
	int screenWidth;
	int screenHeight;
	boolean aboutLoaded;
	int downloadState;
	boolean errorShown = false;

	boolean hintShown = false;
	boolean notified = false;

	static String dummyString;
	int backColor = 10616841;
	Vector ads;
	int scrollTicks = 0;
	int buttonGap = 10;
	
	

	private void drawSetup(Graphics g) {
		this.drawBackground(g, this.resources.screenTitles[3]);
		if(this.gameState.loading) {
			String x = this.resources.connectingText;
			int s = hintFont.stringWidth(x);
			if (GameState.tick % 40 > 10) {
				x += ".";
			}
			if (GameState.tick % 40 > 20) {
				x += ".";
			}
			if (GameState.tick % 40 > 30) {
				x += ".";
			}

			hintFont.drawString(g, x, screenWidth / 2 - s / 2, screenHeight / 2, 0x6);
			paintHeader(g, this.resources.backLabel, null, null);
			return;
		}
		else if(confirmPending2) {
			if(splashFlipped) {
				hintFont.drawString(g, this.resources.doneText, screenWidth / 2, screenHeight / 2, 3);
			} else {
				hintFont.drawString(g, this.resources.waitText, screenWidth / 2, screenHeight / 2, 3);
			}

			if (ads == null) {
				ads = hintFont.wrap(this.resources.noticeText,
						this.screenWidth - 2 * boxLeft);
			}
			hintFont.drawLines(g, ads, screenWidth / 2,
					this.screenHeight - hintFont.height * ads.size(), 0x11);
		} else {
			int i = topY;
			int b = boxLeft;
			int iconY = this.topY;

			g.setColor(12303291);
			
			g.drawRoundRect(b, i, screenWidth - 2 * boxLeft, boxHeight, 0x06, 0x06);
			int textX = b + iconFont.charWidth('\u001f') + 2;

			iconY += 5;
			int nameTextX = textX;

			if(gameState.selectedIndex == 0) {
				iconFont.drawChar(g, '\u001f', nameTextX - iconFont.charWidth('\u001f'), iconY + this.lineHeight2 / 2 - iconFont.height / 2);
			}

			hintFont.drawString(g, new StringBuffer().append(resources.nameLabel).append(":").toString(), nameTextX, iconY + this.lineHeight2 / 2 - hintFont.height / 2, 0x04);

			textX = nameTextX + (hintFont.stringWidth(this.resources.nameLabel) + 5);

			if(gameState.selectedIndex != 0) {
				String ph = (gameState.account.userName != null && gameState.account.userName.length() != 0) ? gameState.account.userName : this.resources.emptyValue;

				hintFont.drawString(g, ph, textX, iconY + this.lineHeight2 / 2 - hintFont.height / 2, 0x04);
			} else {
				chatPanel.paint(g, textX, iconY + this.lineHeight2 / 2 - chatPanel.height / 2, true);
			}

			iconY = iconY + (this.lineHeight2 + lineGap);

			if(this.gameState.selectedIndex == 1) {
				iconFont.drawChar(g, '\u001f', nameTextX - iconFont.charWidth('\u001f'), iconY + this.lineHeight2 / 2 - iconFont.height / 2);
			}
			hintFont.drawString(g, new StringBuffer().append(this.resources.passwordLabel).append(":").toString(), nameTextX, iconY + this.lineHeight2 / 2 - hintFont.height / 2, 0x04);

			textX = nameTextX + (hintFont.stringWidth(this.resources.nameLabel) + 5);

			if(this.gameState.selectedIndex != 1) {
				String passToDraw = "";
				if(gameState.account.password == null || gameState.account.password.length() == 0) {
					passToDraw = this.resources.emptyValue;
				} else {
					int sz = gameState.account.password.length();
					for(int idx = 0; idx < sz; ++idx) {
						passToDraw += "*";
					}
				}
				hintFont.drawString(g, passToDraw, textX, iconY + this.lineHeight2 / 2 - hintFont.height / 2, 0x04);
			} else {
				chatPanel.paint(g, textX, iconY + this.lineHeight2 / 2 - chatPanel.height / 2, true);
			}

			iconY = iconY + (this.lineHeight2 + lineGap);

			if(aboutLines == null) {
				aboutLines = hintFont.wrap(this.resources.loginHelp, this.screenWidth - 4 * boxLeft);
			}

			hintFont.drawLines(g, aboutLines, 2 * boxLeft, iconY, 0x04);

			paintHeader(g, resources.backLabel, null, resources.loginLabel);

		}
	}

	private void drawMenu(Graphics g) {
		this.drawBackground(g, this.resources.screenTitles[this.gameState.screen - 1]);
		menuPanel.paint(g, 0x00CB4949, 0x00812828, 0x00C16D3F, true);

		String l = this.resources.backLabel;
		String r = this.resources.selectLabel;
		if(this.gameState.loading) {
			this.drawTimedHints(g, screenHeight / 2);
		} else if (menuPanel.items == null || menuPanel.items.size() == 0) {
			String x = this.resources.emptyListText;
			int s = bodyFont.stringWidth(x);
			bodyFont.drawString(g, x, screenWidth / 2 - s / 2, screenHeight / 2, 0x6);
			r = null;
		}
		paintHeader(g, l, r, null);
	}

	private void drawOptions(Graphics g) {
		this.drawBackground(g, this.resources.screenTitles[this.gameState.screen - 1]);
		paintHeader(g, null, null, this.resources.menuTitle);

		if(this.gameState.loading || this.gameState.mode == 1) {
			drawTimedHints(g, this.screenHeight / 2);
		} else {
			int y = buttonWidth;
			for(int i = 0; i < this.gameState.menuOptions.length; ++i) {
				this.drawRow(g, y, i, this.gameState.selectedIndex == i);
				y += this.menuImages[0].getHeight() + this.cellSpacing;
			}
		}
	}

	private void drawRow(Graphics g, int y, int idx, boolean selected) {
		Image img = this.menuImages[idx];
		String label = this.labels2[idx];
		if(this.animated) {
			if(idx == 0x00000001) {
				if((frameCounter % 10) > 4) {
					g.setColor(this.backColor);
					g.drawImage(this.activeRowImage, 0, y, 20);
				} else {
					g.setColor(0x006C525A);
					g.drawImage(inactiveRowImage, 0, y, 20);
				}
			}
			else {
				g.setColor(0x00B2B9C0);
				g.drawImage(this.activeRowImage, 0, y, 20);
			}
		}
		else {
			if(selected) {
				g.setColor(0x00FFFFFF);
				g.drawImage(inactiveRowImage, 0, y, 20);
			} else {
				g.setColor(0x00B2B9C0);
				g.drawImage(this.activeRowImage, 0, y, 20);

			}
		}
		g.drawRoundRect(-2, y - 1, this.activeRowImage.getWidth() + this.menuImages[0].getWidth() + 0x04, this.menuImages[0].getHeight() + 0x02, 6, 6);
		int textX = this.activeRowImage.getWidth() + 0x01;
		g.drawImage(img, textX, y, 0x14);
		bodyFont.drawString(g, label, activeRowImage.getWidth() - 3, y + 5, 0x8);
		if(idx == 0) {
			int numCredits = 0;
			if((this.gameState.player.room != null)&&(this.gameState.player.room.playerCount-1>0)) {
				numCredits = this.gameState.player.room.playerCount-1;
				hintFont.drawString(g, (numCredits) + " " + this.resources.playersWord.toLowerCase() , activeRowImage.getWidth() - 3, y + this.menuImages[0].getHeight(), 0x28);
			}
		}
		else if(idx == 1 && this.gameState.account != null) {
			int r = RankedPlayer.rankOf(this.focusIndex);
			if(this.gameState.account.loggedIn) {
				if(this.blinkEnabled) {
					if( (frameCounter % 10) > 4 || blinkCount >= blinkLimit) {
						if((frameCounter % 10) == 5) {
							blinkCount++;
						}
						Graphics g2 = g; String s = "\u0011";
						int x = ((activeRowImage.getWidth() - 6) - bodyFont.stringWidth(label));
						int y1 = (y + 5 + bodyFont.height / 2);
						iconFont.drawString(g2, s, x, y1, Graphics.RIGHT | Graphics.VCENTER);
					}
				}
				int progressBarY = (y + activeRowImage.getHeight()) - (iconFont.height / 2)- 2;
				int diff = 0;
				if(RankedPlayer.ratingThresholds.length <= r + 1) {
					diff = RankedPlayer.ratingThresholds[r] - RankedPlayer.ratingThresholds[r - 1];
				} else {
					diff = RankedPlayer.ratingThresholds[r + 1] - RankedPlayer.ratingThresholds[r];
				}
				drawProgressBar(g, activeRowImage.getWidth() - 3, progressBarY, this.focusIndex - RankedPlayer.ratingThresholds[r], diff);
				int badgeHeight = hintFont.height + badgeImage3.getHeight();
				hintFont.drawString(g, String.valueOf(gameState.account.rank +1), activeRowImage.getWidth() + menuImages[0].getHeight()/2 + 1, y + 1 + menuImages[0].getHeight()/2 + badgeHeight/2, Graphics.BOTTOM | Graphics.HCENTER);
				g.drawImage(badgeImage3, activeRowImage.getWidth() + menuImages[0].getHeight()/2 + 1, y + 1 + menuImages[0].getHeight()/2 - badgeHeight/2, Graphics.TOP | Graphics.HCENTER);
			}
		}
		if(idx == 2 && gameState.account != null && gameState.account.loggedIn) {
			int x = activeRowImage.getWidth();
			int y1 = this.hintFont.height + backgroundImage.getHeight();
			String rating = String.valueOf(gameState.account.credits);
			hintFont.drawString(g, rating , activeRowImage.getWidth() + menuImages[0].getHeight()/2 + 1, y + 1 + menuImages[0].getHeight()/2 + y1/2, Graphics.BOTTOM | Graphics.HCENTER);
			g.drawImage(backgroundImage, activeRowImage.getWidth() + menuImages[0].getHeight()/2 + 1, y + 1 + menuImages[0].getHeight()/2 - y1/2, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private void drawDialog(Graphics g) {
		if(slideIn) {
			int x = slideStartX-(int)((System.currentTimeMillis() - pauseStart) * slideStartX/animDelay);
			int y = slideStartY-(int)((System.currentTimeMillis() - pauseStart) * slideStartY/animDelay);
			dialogBox.setSize(x, y);
			dialogBox.paint(g, screenWidth / 2 - dialogBox.width / 2, screenHeight / 2 - dialogBox.height / 2);
			if(System.currentTimeMillis() - pauseStart > animDelay) {
				hintFont.clearText();
				busy2 = false;
				if(messageQueue.size() > 0) {
					this.gameState.showDialog((String)chatLines.elementAt(0), (String)messageQueue.elementAt(0), false);
					messageQueue.removeElementAt(0);
					return;
				} else if(this.gameState.screen == 8) {
					overlayImage = null;
				}
				
				if(this.gameState.screen == 26) {
					hintFont.layoutText(this.resources.helpTexts[selectedIndex2], 5, topY, screenWidth - 10, contentBottom - topY, false);
				}
			}
			return;
		} else if(slideOut) {
			int x = (int)((System.currentTimeMillis() - pauseStart) * slideStartX/animDelay);
			int y = (int)((System.currentTimeMillis() - pauseStart) * slideStartY/animDelay);
			dialogBox.setSize(x, y);
			int x2 = (int)((System.currentTimeMillis() - pauseStart) * (screenWidth / 2 + dialogBox.width / 2)/animDelay);
			int y2 = (int)((System.currentTimeMillis() - pauseStart) * (screenHeight / 2 + dialogBox.height / 2)/animDelay);
			dialogBox.paint(g, screenWidth-x2, screenHeight-y2);
			if(System.currentTimeMillis() - pauseStart > animDelay) {
				dialogBox.setSize(slideStartX, slideStartY);
				slideOut = false;
			}
			return;
		}
		dialogBox.paint(g, screenWidth / 2 - dialogBox.width / 2, screenHeight / 2 - dialogBox.height / 2);
		int lineY = dialogBox.contentY;
		int x = dialogBox.contentX;
		if(!dialogShown) {
			dialogShown = true;
			hintFont.layoutText(dialogText, x, lineY, dialogBox.contentWidth,
					dialogBox.contentHeight, wrapText);
			return;
		}
		if(footerText != null) {
			bodyFont.drawString(g, footerText, screenWidth / 2,dialogBox.footerY,17);
		}
		hintFont.drawText(g);
		if(this.gameState.quitPrompt || this.hintShown ||  this.gameState.logoutPrompt || confirmPending || this.gameState.purchasePrompt || this.gameState.invitePrompt || this.gameState.resignPrompt || this.notified || this.errorShown || this.gameState.dialogType == 0x0007 || this.gameState.rematchPrompt || this.gameState.leavePrompt) {
			int y = dialogBox.posY + dialogBox.outerHeight;
			if(selectedButton == 0) {
				hintFont2.drawChar(g, '\0', screenWidth / 2 - hintFont2.charWidth('\0'), y - hintFont2.height);
				hintFont2.drawChar(g, '\u0004', screenWidth / 2, y - hintFont2.height);
			}
			else {
				hintFont2.drawChar(g, '\u0002', screenWidth / 2 - hintFont2.charWidth('\0'), y - hintFont2.height);
				hintFont2.drawChar(g, '\u0001', screenWidth / 2, y - hintFont2.height);
			}
			if(this.gameState.invitePrompt) {
				hintFont.drawString(g, this.resources.acceptLabel, screenWidth / 2 - hintFont2.charWidth('\0') - this.buttonGap, y-hintFont2.height/2 + hintFont.height/2, 0x28);
				hintFont.drawString(g, this.resources.declineLabel, screenWidth / 2 + hintFont2.charWidth('\u0001') + this.buttonGap,  y-hintFont2.height/2 + hintFont.height/2, 0x24);
			} else if(this.gameState.quitPrompt || hintShown || this.gameState.logoutPrompt || this.gameState.purchasePrompt || this.gameState.leavePrompt || this.gameState.resignPrompt || this.gameState.rematchPrompt || this.notified || this.errorShown || confirmPending) {
				hintFont.drawString(g, this.resources.yesLabel, screenWidth / 2 - hintFont2.charWidth('\0') - this.buttonGap, y-hintFont2.height/2 + hintFont.height/2, 0x28);
				hintFont.drawString(g, this.resources.noLabel, screenWidth / 2 + hintFont2.charWidth('\u0001') + this.buttonGap,  y-hintFont2.height/2 + hintFont.height/2, 0x24);
			} else {
				hintFont.drawString(g, this.gameState.player.leftLabel, screenWidth / 2 - hintFont2.charWidth('\0') - this.buttonGap, y-hintFont2.height/2 + hintFont.height/2, 0x28);
				hintFont.drawString(g, this.gameState.player.rightLabel, screenWidth / 2 + hintFont2.charWidth('\u0001') + this.buttonGap,  y-hintFont2.height/2 + hintFont.height/2, 0x24);
			}
		} else if(this.gameState.dialogType != 0x0009) {
			hintFont.drawString(g, this.resources.continueHint, screenWidth / 2, dialogBox.posY + dialogBox.outerHeight, 0x21);
		}
	}

	private void drawHelp(Graphics g) {
		this.drawBackground(g, this.resources.helpTitles[selectedIndex2]);
		hintFont.drawText(g);
		paintHeader(g, this.resources.backLabel, null, null);
	}

	private void drawCredits(Graphics g) {
		this.drawBackground(g, this.resources.screenTitles[this.gameState.screen - 1]);
		
		int yOffset = topY - (scrollTicks > 50 ? (scrollTicks - 50)/3 : 0);
		int x = screenWidth / 2;

		g.setClip(0, topY, screenWidth, boxHeight);

		String[] uriLines = gameState.about.titleLines();
		String[] iconLines = gameState.about.creditLines();
		int y = yOffset;

		for (int i = 0; i < uriLines.length; ++i) {
			labelFont.drawString(g, uriLines[i], x, yOffset, Graphics.HCENTER | Graphics.TOP);
			yOffset += labelFont.height;
		}

		for (int i = 0; i < iconLines.length; ++i) {
			hintFont.drawString(g, iconLines[i], x, yOffset, Graphics.HCENTER | Graphics.TOP);
			yOffset += hintFont.height;
		}
		yOffset += hintFont.height;
		hintFont.drawString(g, "Production", x, yOffset, Graphics.HCENTER | Graphics.TOP);
		yOffset += hintFont.height;
		hintFont.drawString(g, "Alex Brenner", x, yOffset, Graphics.HCENTER | Graphics.TOP);
		yOffset += hintFont.height;
		hintFont.drawString(g, "Casey Morgan ", x, yOffset, Graphics.HCENTER | Graphics.TOP);
		yOffset += 2 * hintFont.height;
		hintFont.drawString(g, "Development", x, yOffset, Graphics.HCENTER | Graphics.TOP);
		yOffset += hintFont.height;
		hintFont.drawString(g, "Robin Hale", x, yOffset, Graphics.HCENTER | Graphics.TOP);
		yOffset += hintFont.height;
		hintFont.drawString(g, "Sam Ortega", x, yOffset, Graphics.HCENTER | Graphics.TOP);
		yOffset = yOffset + hintFont.height - y;
		this.scrollTicks++;
		if((scrollTicks-50)/3 > yOffset) {
			yOffset = (topY+boxHeight/2) - 3 * hintFont.height;
			hintFont.drawString(g, "Lantern Studio", x, yOffset, Graphics.HCENTER | Graphics.TOP);
			yOffset += hintFont.height;
			hintFont.drawString(g, "lantern.example", x, yOffset, Graphics.HCENTER | Graphics.TOP);
			yOffset += hintFont.height;
			hintFont.drawString(g, "2009", x, yOffset, Graphics.HCENTER | Graphics.TOP);
			yOffset += 2 * hintFont.height;
			hintFont.drawString(g, "contact us at", x, yOffset, Graphics.HCENTER | Graphics.TOP);
			yOffset += hintFont.height;
			hintFont.drawString(g, "feedback@lantern.example", x, yOffset, Graphics.HCENTER | Graphics.TOP);
			yOffset += hintFont.height;
			hintFont.drawString(g, new StringBuffer().append("Version: ").append(gameState.version).toString(), x, yOffset, Graphics.HCENTER | Graphics.TOP);
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		paintHeader(g, this.resources.backLabel, null, null);
	}

	private void drawMessage(Graphics g) {
		try {
			this.drawBackground(g, this.resources.screenTitles[this.gameState.screen - 1]);

			int x = boxLeft;
			int y = topY;
			g.setColor(12303291);
			g.drawRoundRect(x, y, screenWidth - 2 * boxLeft, boxHeight, 0x06, 0x06);
			y += 2;
			y += 1;
			Vector mlines = hintFont.wrap(dummyString, screenWidth - 4 * boxLeft);
			hintFont.drawLines(g, mlines, 2 * boxLeft, y, 0x14);
		} catch (Throwable e) {
		}
		paintHeader(g, this.resources.backLabel, null, null);
	}

	private void drawDetailsIfShown(Graphics g) {
		if(hasMore) {
			paintList(g);
		}
	}

	private void drawDescription(Graphics g) {
		infoBox.paint(g, screenWidth / 2 - infoBox.width / 2, screenHeight / 2 - infoBox.height / 2);
		int lineY = infoBox.contentY;
		int extraLines = 0;
		if(labelFont.stringWidth(new StringBuffer().append(labels2[this.gameState.selectedIndex]).append(" ").append( values[this.gameState.selectedIndex]).toString()) >= infoBox.width - infoBox.margin) {
			labelFont.drawString(g, labels2[this.gameState.selectedIndex], screenWidth / 2, lineY, 17);
			lineY += labelFont.height;
			extraLines += labelFont.height;
			labelFont.drawString(g, values[this.gameState.selectedIndex], screenWidth / 2, lineY, 17);
		} else {
			labelFont.drawString(g, new StringBuffer().append(labels2[this.gameState.selectedIndex]).append(" ").append( values[this.gameState.selectedIndex]).toString(), screenWidth / 2, lineY, 17);
		}
		lineY += labelFont.height;
		extraLines += labelFont.height;
		if(colorTable.length > this.gameState.selectedIndex) {
			int colorVal = colorTable[this.gameState.selectedIndex];
			
			String colorStr = String.valueOf(colorVal);
			int iwidth = this.backgroundImage.getWidth() + hintFont.stringWidth(colorStr);
			g.drawImage(this.backgroundImage, screenWidth / 2 + iwidth/2, lineY, Graphics.RIGHT | Graphics.TOP);
			hintFont.drawString(g, colorStr, screenWidth / 2 - iwidth/2, lineY + this.backgroundImage.getHeight()/2, Graphics.LEFT | Graphics.VCENTER);

		}
		lineY += 2 * hintFont.height;
		extraLines += 2 * hintFont.height;
		if(this.errorText != null) {
			if(this.errorLines == null) {
				this.errorLines = hintFont.wrap(this.errorText, infoBox.contentWidth);
			}
			hintFont.drawLines(g, this.errorLines, infoBox.contentX, lineY, 0x14);
			lineY += (this.errorLines.size() + 2)* bodyFont.height;
			hintFont.drawString(g, this.resources.errorHint, screenWidth / 2, lineY, 17);
		} else {
			int sx = 0;
			int sy = 0;
			int cw = iconFont.charWidth('\u001f');
			if(this.gameState.loading) {
				String s = this.resources.processingText;
				int w = bodyFont.stringWidth(s);
				if(GameState.tick%40 > 10) {
					s += ".";
				}
				if(GameState.tick%40 > 20) {
					s += ".";
				}
				if(GameState.tick%40 > 30) {
					s += ".";
				}
				int y = screenHeight / 2;

				bodyFont.drawString(g, s, screenWidth / 2 - w / 2, y, 6);
				return;
			}
			if(this.descLines == null) {
				this.descLines = hintFont.wrap(this.descriptions[this.gameState.selectedIndex], infoBox.contentWidth);
			}
			TextFont f = bodyFont;
			// Room left for the description, rounded down to whole lines
			int availableForText = this.infoBox.contentHeight - (2*f.height+extraLines);
			availableForText -= availableForText%this.hintFont.height;
			if(descLines.size() * hintFont.height > availableForText) {
				int x = g.getClipX();
				int tx = x;
				int y = g.getClipY();
				int ty = y;
				int w = g.getClipWidth();
				int h = g.getClipHeight();
				g.setClip(this.infoBox.contentX, lineY, this.infoBox.contentWidth, availableForText);
				// Scrolls down, pauses, then scrolls back up before starting over
				int offset = 0;
				if(scrollPos > 20) {
					if(scrollPos - 20 < descLines.size() * hintFont.height - availableForText) {
						offset = scrollPos - 20;
					} else if(scrollPos - 20 - 20 < descLines.size() * hintFont.height - availableForText) {
						offset = descLines.size() * hintFont.height - availableForText;
					} else {
						offset = descLines.size() * hintFont.height - availableForText - (scrollPos - 20 - 20 - (descLines.size() * hintFont.height - availableForText));
						if(offset == 0) {
							scrollPos = 0;
						}
					}
				}
				hintFont.drawLines(g, this.descLines, infoBox.contentX, lineY - offset, 0x14);

				lineY += availableForText;
				scrollPos++;
				g.setClip(tx, ty, w, h);
			} else {
				hintFont.drawLines(g, this.descLines, infoBox.contentX, lineY, 0x14);
				
				lineY += (descLines.size() + 1) * hintFont.height;
			}
			int totalWidth = f.stringWidth(this.resources.cancelLabel) + iconFont.charWidth('\u001f');
			int x = screenWidth / 2 - totalWidth / 2;
			int y = lineY;
			if(this.gameState.dialogChoice == 0) {
				iconFont.drawChar(g, '\u001f', x, y + (hintFont.height >> 1) - (iconFont.height >> 1));
			}
			f.drawString(g, this.resources.buyLabel, x + cw, y, 0x14);
			lineY += f.height;
			if(this.gameState.dialogChoice == 1) {
				y = lineY; 
				iconFont.drawChar(g, '\u001f', x, y + (hintFont.height >> 1) - (iconFont.height >> 1));
			}
			f.drawString(g, this.resources.cancelLabel, x + cw, lineY, 0x14);
		}
	}
}
