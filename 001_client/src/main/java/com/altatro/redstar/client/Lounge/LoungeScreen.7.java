package com.altatro.redstar.client.Lounge;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.altatro.Math.FixedPoint;
import com.altatro.redstar.client.extra.Callback;
import com.altatro.redstar.client.extra.ImageHelper;
import com.altatro.redstar.client.ui.BitmapFont;
import com.altatro.redstar.client.ui.Widget;

public final class LoungeScreen implements CommandListener, Callback, Runnable
{
    int                      pendingCount;
    long                     lastUpdateTime      = 0L;
    int                      timeoutMs           = 15000;
    boolean                  running             = false;
    Random                   random;
    static int               instanceCount       = 0;
    public static BitmapFont bodyFont;
    public static BitmapFont iconFont;
    Widget                   widget;
    String[]                 menuLabels          = {"PLAY NOW", "TOURNAMENTS", "CHAT", "MY PROFILE", "MY PEOPLE", "INBOX", "MORE", "SHOP"};
    String[]                 menuSubLabels       = {"", "", "", "", "", "", "GAMES", ""};
    String                   backLabel;
    String                   commandRight;
    String                   hintText;
    String                   sendLabel;
    String                   commandMiddle;
    Image                    emptyIcon;
    Image                    backgroundImage;
    Image                    bannerHigh;
    Image                    introImage;
    Image[]                  avatarImages;
    LoungeMenu               activeMenu;
    Image                    actionImage;
    Vector                   chatLines;
    String                   chatText;
    static int               screenWidth;
    static int               screenHeight;
    int                      columns;
    int                      lastSelected;
    int                      animSteps;
    int                      animTotal;
    int                      padding;
    int                      animX;
    int                      animY;
    byte                     state;
    String[]                 screenTitles;
    byte[]                   actionCodes;
    String[]                 fieldNames;
    String[]                 itemDescs;
    int                      selectedIndex;
    int                      contentHeight;
    int                      visibleRows;
    int                      scrollOffset;
    TextInput                friendList;
    ScrollList               chatList;
    ScrollList               playerList;
    int                      lobbyRoomId;
    
    int                      chatRoomId;
    int                      currentRoomId;
    boolean                  menuOpen;
    boolean                  hasBuddies;
    boolean                  connecting;
    boolean                  blink;
    boolean                  challengeActive;
    boolean                  allowGroup;
    static int               errorCount          = 0;
    static int               arrowBaseX;
    static int               rowHeight;
    static int               rowSpacing          = 3;
    static int               borderInset         = 2;
    int                      cornerX;
    int                      cornerY;
    static int               focusRingWidth      = 3;
    static int               contentMarginX      = 2;
    static int               contentMarginY      = 2;
    static int               boxY;
    static int               contentHeight2;
    public Player            localPlayer;
    boolean                  tournamentMode;
    Vector                   messageQueue;
    long                     lastSendTime;
    long                     messageDuration;
    int                      messageScrollLeft;
    int                      ackCount;
    int                      maxQueueSize;
    static int[]             digigoodPrices      = {3, 5, 8, 10, 10, 20};
    int                      frameCounter2;
    static int               chatBackgroundColor = 0xffffff;
    int                      filterValue;
    int                      chatFilterValue;
    int                      cachedHeight;
    int                      cachedWidth;
    int                      stateValue;
    

    // drawing stuff

    private void paintTopPanel(Graphics g)
    {
        paintFrameWithMessage(g, (menuOpen ? "CURRENT PLAYERS" : (allowGroup ? "PRIVATE CHAT ROOM" : "PUBLIC CHAT ROOM")));
        if (!menuOpen)
        {
            chatList.paintList(g,12361099,8464424,12676415,true);
            if (currentRoomId == lobbyRoomId)
            {
                String c = "CONNECTING";
                int w = bodyFont.stringWidth(c);
                if (instanceCount % 40 > 10) c = c + ".";
                if (instanceCount % 40 > 20) c = c + ".";
                if (instanceCount % 40 > 30) c = c + ".";
                
                bodyFont.drawString(g,c,screenWidth/2-w/2, screenHeight/2,Graphics.VCENTER|Graphics.LEFT);
                drawFooter(g, backLabel, null, null);
                return;
            }
            friendList.paint(g, true);
            
        }
        else playerList.paintList(g,12361099,8464424,12676415,true);
        String leftSoft = null, middle = null, rightSoft = null;
        if (hasBuddies || challengeActive)
        {
            middle = this.commandMiddle;
        }
        else
        {
            if (currentRoomId == chatRoomId)
            {
                leftSoft = menuOpen ? backLabel : sendLabel;
                if (chatList.selectedIndex != 0) middle = hintText;
                rightSoft = commandRight;
            }
        }
        drawFooter(g, leftSoft, middle, rightSoft);
    }

    private void paintListPage(Graphics g)
    {
        paintFrameWithMessage(g, screenTitles[state - 1]);
        int top = boxY + focusRingWidth;
        boolean blah = !connecting && pendingCount != 1;

        if (blah)
        {
            int r = fieldNames.length / columns;
            if (fieldNames.length % columns != 0) r++;
            if (r == 0) r = columns;
            int h = contentHeight2 - 2 * focusRingWidth;

            if (fieldNames != null)
            {
                int w = (screenWidth - 2 * marginX) / columns;
                int rocX = screenWidth / 2 - 2 * w / 2 + marginX + selectedIndex % columns * w - (emptyIcon.getWidth() / 2 + padding);
                int rocW = emptyIcon.getWidth() + 2 * padding;
                int rocY = top + selectedIndex / columns * (h / r) - padding;
                int rocH = emptyIcon.getHeight() + 2 * padding;
                // slide the focus ring from its last position towards the selected icon
                if (lastSelected != selectedIndex)
                {
                    if (animSteps == 0) animSteps = animTotal;
                    animSteps--;
                    int originX = animX;
                    int originY = animY;
                    int finishX = screenWidth / 2 - 2 * w / 2 + marginX + selectedIndex % columns * w
                                  - (emptyIcon.getWidth() / 2 + padding);
                    int finishW = emptyIcon.getWidth() + 2 * padding;
                    int finishY = top + selectedIndex / columns * (h / r) - padding;
                    int finishH = emptyIcon.getHeight() + 2 * padding;

                    int diffX = finishX - originX;
                    int diffY = finishY - originY;
                    int mx = originX + diffX * (animTotal - animSteps) / animTotal;
                    int my = originY + diffY * (animTotal - animSteps) / animTotal;
                    rocX = mx;
                    rocY = my;
                    rocW = (rocW + finishW) / 2;
                    rocH = (rocH + finishH) / 2;
                    if (animSteps == 0) lastSelected = selectedIndex;
                }
                animX = rocX;
                animY = rocY;

                g.setColor(0xffffff);

                g.drawArc(rocX - 1, rocY - 1, rocW + 1, rocH + 1, 0, 360);
                g.drawArc(rocX - 2, rocY - 2, rocW + 3, rocH + 3, 0, 360);
                for (int i = 0; i < fieldNames.length; i++)
                {
                    g.drawImage(emptyIcon, screenWidth / 2 - 2 * w / 2 + marginX + i % columns * w, top + i / columns
                                                                                                    * (h / r), Graphics.TOP
                                                                                                               | Graphics.HCENTER);
                    if (avatarImages != null && avatarImages[i] != null)
                    {
                        g.drawImage(avatarImages[i], screenWidth / 2 - 2 * w / 2 + marginX + i % columns * w, top + i / columns
                                                                                                              * (h / r), Graphics.TOP
                                                                                                                         | Graphics.HCENTER);
                    }
                    if (state == 1 && actionCodes[i] == 8 && blink)
                    {
                        if (frameCounter2 % 10 > 4)
                        {
                            iconFont.drawString(g, "\u0011",
                                                screenWidth / 2 - 2 * w / 2 + marginX + i % columns * w, top + i / columns
                                                                                                          * (h / r),
                                                Graphics.RIGHT);
                        }
                    }
                    top += 2;
                    bodyFont.drawString(g, fieldNames[i], screenWidth / 2 - emptyIcon.getWidth() / 2 - 2 * w / 2 + marginX + i
                                                                                                          % columns * w
                                                          + emptyIcon.getWidth() / 2, top + i / columns * (h / r)
                                                                                      + emptyIcon.getHeight(), Graphics.TOP
                                                                                                               | Graphics.HCENTER);
                    if (itemDescs != null)
                    {
                        if (itemDescs.length > i)
                        {
                            top += bodyFont.lineHeight - 0;
                            bodyFont.drawString(g, itemDescs[i], screenWidth / 2 - emptyIcon.getWidth() / 2 - 2 * w / 2 + marginX
                                                                 + i % columns * w + emptyIcon.getWidth() / 2, top + i / columns
                                                                                                               * (h / r)
                                                                                                               + emptyIcon.getHeight(),
                                                Graphics.TOP | Graphics.HCENTER);
                            top -= bodyFont.lineHeight - 0;
                        }
                    }
                    top -= 2;
                    if (state == 20)
                    {
                        int x = screenWidth / 2 - 2 * w / 2 + marginX + i % columns * w;
                        int width = bodyFont.drawString(g, digigoodPrices[i] + "", x, top + i / columns * (h / r),
                                                        Graphics.TOP | Graphics.LEFT);
                        iconFont.drawString(g, "\u001b", x + width, top + i / columns * (h / r), Graphics.TOP
                                                                                                | Graphics.LEFT);
                    }
                }
            }
            String leftSoft = null, middle = null, rightSoft = null;
            if (state == 1)
            {
                if (actionCodes.length >= 2)
                {
                    if (actionCodes[1] == 28)
                    {
                        int width = 7 * screenWidth / 8;
            			int chatX = screenWidth / 2 - (width) / 2;
            			int chatY = top + contentHeight2 / 3;
                        chatLines = bodyFont.wrapText(chatText, width - 5
			                                                          - 5);
			            int chatHeight = chatLines.size()
			                              * bodyFont.lineHeight + 5
			                              + 5;
			            
			            // the chat backdrop is built once and then reused
			            if(actionImage == null)
			            {
			            	actionImage = Image.createImage(width, chatHeight);
			            	Graphics ag = actionImage.getGraphics();
			            	ag.setColor(chatBackgroundColor);
			            	ag.fillRect(0,0,width, chatHeight);
			            	cachedHeight = chatHeight;
			            	cachedWidth = width;
			            	filterValue = chatFilterValue;
			            	
			            	actionImage = ImageHelper.prepare(actionImage,this);
			            	System.gc();
			            }
			            
			            g.drawImage(actionImage, chatX, chatY, Graphics.TOP|Graphics.LEFT);
			            
			            bodyFont.drawLines(g, chatLines, screenWidth / 2 - (width - 5 - 5) / 2, chatY + 5, Graphics.TOP | Graphics.LEFT);
                    }
                }
                leftSoft = backLabel;
                rightSoft = commandRight;
            }
            else
            {
                leftSoft = backLabel;
            }
            drawFooter(g, leftSoft, middle, rightSoft);
        }
        else
        {
            paintConnecting(g, screenHeight / 2);

            if (state != 1) drawFooter(g, backLabel, null, null);
        }
    }
    
    private void paintConnecting(Graphics g,int y)
    {
    	String c = "CONNECTING";
        int w = bodyFont.stringWidth(c);
        if (instanceCount % 40 > 10) c = c + ".";
        if (instanceCount % 40 > 20) c = c + ".";
        if (instanceCount % 40 > 30) c = c + ".";

        bodyFont.drawString(g, c, screenWidth / 2 - w / 2, y, Graphics.VCENTER
                                                             | Graphics.LEFT);
        y = y + bodyFont.lineHeight;
        if (pendingCount == 1)
        {
            if (lastUpdateTime + timeoutMs * 3 < System.currentTimeMillis())
            {
                y = y + bodyFont.lineHeight;
                bodyFont.drawString(g, "it is likely there is a problem", screenWidth / 2, y,
                                    Graphics.TOP | Graphics.HCENTER);
                y = y + bodyFont.lineHeight;
                bodyFont.drawString(g, "with your network coverage", screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);

                y = y + bodyFont.lineHeight;
                bodyFont.drawString(g, "please try again later", screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
                y = y + bodyFont.lineHeight;
                bodyFont.drawString(g, "or check your network settings", screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            }
            else
            {
                if (lastUpdateTime + timeoutMs * 2 < System.currentTimeMillis())
                {
                    y = y + bodyFont.lineHeight;
                    bodyFont.drawString(g, "we appologise for the wait", screenWidth / 2, y,
                                        Graphics.TOP | Graphics.HCENTER);
                }
                else
                {
                    if (lastUpdateTime + timeoutMs < System.currentTimeMillis())
                    {
                        y = y + bodyFont.lineHeight;
                        bodyFont.drawString(g, "please be patient", screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }

        }

    }

    static int arrowPeriod = 10;


    private void paintFrameWithMessage(Graphics g, String c)
    {
        int bannerOffset = 0;
        int y = bannerHigh.getHeight() + 2;
        if (state == 29)
        {
            c = c + localPlayer.alias;
        }
        if (activeMenu != null && activeMenu.scrolling)
        {
            g.drawImage(bannerHigh, -activeMenu.scrollOffset, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(backgroundImage, 0, bannerHigh.getHeight(), Graphics.TOP | Graphics.LEFT);
            g.drawImage(activeMenu.banner, screenWidth - activeMenu.scrollOffset, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(introImage, cornerX, cornerY - activeMenu.scrollOffset, Graphics.TOP | Graphics.LEFT);
            drawStatusBar(g);
            if (activeMenu.displayBody != null)
            {
                int x = g.getClipX();
                int ry = g.getClipY();
                int w = g.getClipWidth();
                int ht = g.getClipHeight();
                int rx = x;
                int rw = w;
                int rht = ht;
                int offset = -activeMenu.bannerWidth + activeMenu.bannerWidth * 2 * activeMenu.scrollOffset
                                                      / activeMenu.bannerWidth;
                if (offset >= screenWidth / 2 + bodyFont.stringWidth("press # for more info") / 2) offset = screenWidth / 2
                                                                                                             + bodyFont.stringWidth("press # for more info") / 2;
                g.setClip(screenWidth - offset, y, screenWidth, bodyFont.lineHeight);
                bodyFont.drawString(g, "press # for more info", screenWidth - offset, y, Graphics.TOP | Graphics.LEFT);
                g.setClip(rx, ry, rw, rht);
                bannerOffset = activeMenu.scrollOffset;
            }

        }
        else
        {
            g.drawImage(bannerHigh, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(backgroundImage, 0, bannerHigh.getHeight(), Graphics.TOP | Graphics.LEFT);
            g.drawImage(introImage, cornerX, cornerY, Graphics.TOP | Graphics.LEFT);
            drawStatusBar(g);
        }
        if (messageQueue.size() > 0)
        {
            synchronized (messageQueue)
            {
                if (messageScrollLeft > 0)
                {
                    int x = g.getClipX();
                    int ry = g.getClipY();
                    int w = g.getClipWidth();
                    int ht = g.getClipHeight();
                    g.setClip(labelGap + 3, y, screenWidth, bodyFont.lineHeight);
                    bodyFont.drawString(g, (String) messageQueue.elementAt(0), labelGap + 3, y + messageScrollLeft
                                                                                             - bannerOffset / 2, Graphics.TOP
                                                                                                                 | Graphics.LEFT);
                    g.setClip(x - 0, ry - 0, w, ht);
                    if (activeMenu == null || !activeMenu.scrolling)
                    {
                        messageScrollLeft--;
                        if (messageScrollLeft == 0) lastSendTime = System.currentTimeMillis();
                    }
                }
                else
                {
                    if (ackCount > 0)
                    {
                        int x = g.getClipX();
                        int ry = g.getClipY();
                        int w = g.getClipWidth();
                        int ht = g.getClipHeight();
                        g.setClip(labelGap + 3, y, screenWidth, bodyFont.lineHeight);
                        bodyFont.drawString(g, (String) messageQueue.elementAt(0), screenWidth - borderInset, y
                                                                                                              - (maxQueueSize - ackCount)
                                                                                                              - bannerOffset
                                                                                                              / 2, Graphics.TOP
                                                                                                                   | Graphics.RIGHT);
                        g.setClip(x - 0, ry - 0, w, ht);
                        if (activeMenu == null || !activeMenu.scrolling)
                        {
                            ackCount--;

                            if (ackCount == 0)
                            {
                                messageQueue.removeElementAt(0);
                                if (messageQueue.size() > 0)
                                {
                                    messageScrollLeft = maxQueueSize;
                                }
                            }

                        }
                    }
                    else
                    {
                        int x = g.getClipX();
                        int ry = g.getClipY();
                        int w = g.getClipWidth();
                        int ht = g.getClipHeight();
                        g.setClip(labelGap + 3, y, screenWidth, bodyFont.lineHeight);
                        bodyFont.drawString(g, (String) messageQueue.elementAt(0), screenWidth - borderInset, y
                                                                                                              - bannerOffset
                                                                                                              / 2, Graphics.TOP
                                                                                                                   | Graphics.RIGHT);
                        g.setClip(x - 0, ry - 0, w, ht);
                        if (System.currentTimeMillis() > lastSendTime + messageDuration)
                        {
                            ackCount = maxQueueSize;
                        }
                    }
                }
            }
        }
        else
        {
            if (c != null)
            {
                int x = g.getClipX();
                int ry = g.getClipY();
                int w = g.getClipWidth();
                int ht = g.getClipHeight();
                g.setClip(labelGap + 3, y, screenWidth, bodyFont.lineHeight);
                bodyFont.drawString(g, c, screenWidth - borderInset, y - bannerOffset / 2, Graphics.TOP | Graphics.RIGHT);
                g.setClip(x - 0, ry - 0, w, ht);
            }
        }
    }

    static int labelGap = 3;

    private void paintRoundedList(Graphics g)
    {
        paintFrameWithMessage(g, screenTitles[state - 1]);
        int top = boxY - 0;
        int left = marginX;
        g.setColor(0xbbbbbb);
        g.drawRoundRect(left, top, screenWidth - 2 * marginX, contentHeight2, 6, 6);
        left = left + contentMarginX;
        top = top + contentMarginY;

        boolean blah = !connecting && pendingCount != 1;

        if (blah)
        {
            if (fieldNames != null && fieldNames.length > 0)
            {
                for (int i = scrollOffset; i < fieldNames.length && i < scrollOffset + visibleRows; i++)
                {
                    paintListItem(g, avatarImages == null ? null : avatarImages[i], fieldNames[i], itemDescs == null ? null : itemDescs[i], selectedIndex == i, left, top);
                    if (selectedIndex == i)
                    {
                        int a = instanceCount - errorCount;
                        if (a <= arrowPeriod)
                        {
                            // sweep the selection marker across the row using fixed-point math
                            a = FixedPoint.toFixed(a);
                            int a90 = FixedPoint.toFixed(arrowPeriod);
                            int offsetX = FixedPoint.toInt(FixedPoint.mul(FixedPoint.div(a, a90), FixedPoint.toFixed(arrowBaseX - 9)));
                            g.drawLine(left + offsetX, top, left + offsetX + 5, top + rowHeight);
                            g.drawLine(left + offsetX + 1, top, left + offsetX + 6, top + rowHeight);
                            g.drawLine(left + offsetX + 2, top, left + offsetX + 7, top + rowHeight);
                            g.drawLine(left + offsetX + 4, top, left + offsetX + 9, top + rowHeight);
                        }
                    }
                    top += rowHeight + rowSpacing;
                }
                if (instanceCount % 20 > 9)
                {
                    if (scrollOffset > 0) iconFont.drawString(g, "\u0017", screenWidth / 2, contentHeight
                                                                                                        - iconFont.lineHeight
                                                                                                        / 2, Graphics.BOTTOM
                                                                                                             | Graphics.HCENTER);
                    if (fieldNames.length - scrollOffset - visibleRows > 0) iconFont.drawString(g, "\u0018",
                                                                                                screenWidth / 2,
                                                                                                contentHeight, Graphics.BOTTOM
                                                                                                               | Graphics.HCENTER);
                }
            }
            else
            {
                if (state == 10 || state == 11)
                {
                    String c = null;
                    if (!tournamentMode) c = "NO HIGHSCORES AVAILABLE";
                    else c = "NO TOURNAMENTS RUNNING";
                    bodyFont.drawString(g, c, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
                else if (state == 13)
                {
                    String c = null;
                    if (!tournamentMode) c = "NO STATS AVAILABLE";
                    bodyFont.drawString(g, c, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
            drawFooter(g, backLabel, null, null);
        }
        else
        paintConnecting(g, screenHeight / 2);
    }

    static int marginX = 2;

    private void paintInvitePage(Graphics g)
    {
        paintFrameWithMessage(g, screenTitles[state - 1]);
        int top = boxY - 0;
        int left = marginX;
        g.setColor(0xbbbbbb);
        g.drawRoundRect(left, top, screenWidth - 2 * marginX, contentHeight2, 6, 6);
        top = top + 10;
        left = left + 10;
        int boxLeft = left;
        if (selectedIndex == 0)
        {
            iconFont.drawChar(g, '\u0001', left, top);
        }
        left = left + iconFont.charWidth('\u0001');
        bodyFont.drawString(g, "PICK FRIENDS PHONE NUMBER", left, top, Graphics.TOP | Graphics.LEFT);
        top = top + bodyFont.lineHeight;
        friendList.paintAt(g, left, top, false);
        top = top + friendList.height;
        left = boxLeft;
        if (selectedIndex == 1)
        {
            iconFont.drawChar(g, '\u0001', left, top);
        }
        left = left + iconFont.charWidth('\u0001');
        bodyFont.drawString(g, "INVITE", left, top, Graphics.TOP | Graphics.LEFT);
        drawFooter(g, backLabel, null, null);
    }

}
