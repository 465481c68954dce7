package com.altatro.redstar.client.Lounge;

import com.altatro.redstar.client.core.multiplayer.NetworkManager;
import com.altatro.redstar.client.extra.Callback;
import com.altatro.redstar.client.extra.Log;
import com.altatro.redstar.client.ui.Font2;
import com.altatro.redstar.client.ui.PopupBox;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoungeScreen implements CommandListener, Callback, Runnable {
	 NetworkManager connection;
	 int pendingCount;
	 int timeoutMs = 15000;
	 
	 boolean busy = false;
	 Random random;
	 long startTime;
	  static int instanceCount = 0;
	 
	 public static Font2 headerFont;
	 public static Font2 bodyFont;
	 public static Font2 iconFont;
	
	 String backLabel;
	 String commandRightAlt;
	 String commandRight;
	 String commandMiddle;
	 Image buttonUpdateIcon;
	 
	 Image introImage;
	 static long introDelay = 0;
	 
	 static int screenWidth;
	 static int screenHeight;
	
	 byte state;
	 String[] screenTitles; // menu titles
	int selectedIndex;

//friend list stuff
	  TextInput friendList;
	  boolean menuOpen;
	  boolean hasBuddies;
	  boolean connecting;
	  boolean blink;
	  PopupBox menuPanel;
	  int cursorX;
	  int currentMenu;
	  int gridRows;
	  int activeView;
	  boolean challengeActive;
	  boolean allowGroup;
	  
	  static int bottomMargin;
// frame variables
		static int marginX = 2;
		 static int borderInset = 2;
		  int cornerX;
		  static int focusRingWidth = 3;
		  static int boxY;
		  static int contentHeight2;
		 
		  public Player2 localPlayer;
		  
		int dialogState;
		 Vector messages2;
		 Vector chatLines2;
		 int selectedIndex2;
		 Image currentImage;
		 String pendingImageKey;
		 int imageState; // 1 while the image downloads, 2 once it is loaded
		ListView messagePanel;
		 Vector leaderboardEntries;
		 int leaderboardSize;
		 String leaderboardTitle;
		 char playState;
		int listEnd;
		 int bannerWidth;
		 int bannerHeight;
		 int boxPadX;
		 int boxPadY;
		  int loadPercent;
		 Vector messageLines;//store different lines of msgList
		 int displayedPoints;
		 int displayedRankPoints;
		 int menuIndent;
		   int frameCounter2;
		  int glintX;
		 int glintY;
		int badgeShake;
		
	private void drawSendSms(Graphics graphics) {
		// top menu text
		paintFrameWithMessage(graphics, screenTitles[state - 1]);

		int y = boxY;
		int x = marginX;
	
		 // table border
         graphics.setColor(0xbbbbbb);
         graphics.drawRoundRect(x, y, screenWidth - 2*marginX , contentHeight2, 6, 6 );
        
         //table header     
        int topEdge = y + 10;
        int distFromZeroAxis = x + 10;
        int leftEdge = distFromZeroAxis;
        bodyFont.drawString(graphics, "SEND SMS USING REDSTAR COINS", distFromZeroAxis, topEdge, 20);    
           topEdge += bodyFont.height;
        bodyFont.drawString(graphics, "18 coins per sms", distFromZeroAxis, topEdge, 20);
         
         //table body
        topEdge += 2*bodyFont.height;
         if(selectedIndex==0){
        	 iconFont.drawChar(graphics, '\1', distFromZeroAxis, topEdge);
         }
         distFromZeroAxis+=iconFont.charWidth('\1');
         bodyFont.drawString(graphics, "PICK FRIENDS PHONE NUMBER", distFromZeroAxis, topEdge, 20);
         topEdge+=bodyFont.height;
         friendList.paintAt(graphics,distFromZeroAxis,topEdge,false);
         topEdge+= friendList.height;
         distFromZeroAxis = leftEdge;
         if(selectedIndex==1){
        	 iconFont.drawChar(graphics, '\1', distFromZeroAxis, topEdge);
            }
         distFromZeroAxis+=iconFont.charWidth('\1');
        bodyFont.drawString(graphics, "WRITE MESSAGE", distFromZeroAxis, topEdge, 20);
        topEdge+=bodyFont.height;
        graphics.setColor(0x000000);
        graphics.drawRect(screenWidth/2-4*screenWidth/10, topEdge, 8*screenWidth/10, 5*bodyFont.height); //draw a box for msg being entered
        if(messageLines!=null){
        bodyFont.drawLines(graphics, messageLines, screenWidth/2-4*screenWidth/10+5,topEdge+2, 20);
        }
        topEdge+=5*bodyFont.height;
        distFromZeroAxis = leftEdge;
       if(selectedIndex==2){
      	 iconFont.drawChar(graphics, '\1', distFromZeroAxis, topEdge);
          }
       distFromZeroAxis+=iconFont.charWidth('\1');
        bodyFont.drawString(graphics, "SEND MESSAGE", distFromZeroAxis, topEdge, 20);
 
		// bottom menu text
		drawFooter(graphics, backLabel, null, null);
	}
	
	
	


private void drawLoading(Graphics graphics) {
		if (introImage == null) {
			introImage = loadImage2("/Lounge/dojoIntro.png");
		}
if(loadPercent==100 && introDelay == 0){
	introDelay = System.currentTimeMillis();
}
		int x = 0, y = 0;

		// Fill the background with black color.
		graphics.setColor(0x000000);
		graphics.fillRect(x, y, screenWidth, screenHeight);
		graphics.drawImage(introImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

		// print the loading msg
		graphics.setColor(0xFFFFFF);
		y += screenHeight / 2 + introImage.getHeight() / 2;
		graphics.drawString("LOADING", screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
		y += graphics.getFont().getHeight();
		graphics.drawString(loadPercent + "%", screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
	}	





private void drawStatusBar(Graphics graphics) {
	try{
		final int dy=bottomMargin+bodyFont.height/2-3;
		final int right = screenWidth-borderInset;
		final int rower=Player2.rowerIndexFor(displayedRankPoints);
		final int rowerRange=Player2.rowerRange[rower] - (rower>0?Player2.rowerRange[rower-1]:0);
		if(localPlayer.locked){
			drawRatingRow(graphics,
					right,
					dy,
					displayedRankPoints - (rower>0?Player2.rowerRange[rower-1]:0),
					rowerRange);
		}
		final int imgWidth = introImage.getWidth();
		int difX = cornerX+imgWidth;
		int difY = boxY-3;
		if(badgeShake>0){
			difX += frameCounter2%2-1;
			badgeShake--;
		}		
		glintY = difY;
		glintX = difX;
		if (localPlayer.locked) {
		
			graphics.drawImage(buttonUpdateIcon, difX,difY,
			                Graphics.BOTTOM | Graphics.HCENTER);
	
			int dx = difX - buttonUpdateIcon.getWidth() / 2;	
			if (displayedPoints != localPlayer.gameId) {
				dx-= frameCounter2 % 2 - 1;
			}		
			bodyFont.drawString(graphics,
			                displayedPoints+"",
			                dx,
			                glintY - buttonUpdateIcon.getHeight() / 2,
			                Graphics.VCENTER | Graphics.RIGHT);
		}

		}catch (Throwable e){
			Log.print("Lounge.drawStatusBar() " + e);
		}
	}




private void drawRoomInfo(Graphics graphics) {
	 paintFrameWithMessage(graphics,(String) messages2.elementAt(16*selectedIndex2+1+1));
	 
	 int ypos;
	 
	ypos=boxY+2;
 
 graphics.setColor(0xaaaaaa);
	graphics.fillRoundRect(screenWidth / 2 - bannerWidth / 2 - boxPadX, ypos, bannerWidth + 2 * boxPadX, bannerHeight + 2 * boxPadY, 2*boxPadX, 2*boxPadY);
	 int c=(imageState==2)?((Integer) messages2.elementAt(16*selectedIndex2+1+5)).intValue():0x404040;

	 graphics.setColor(c);
	graphics.fillRoundRect(screenWidth / 2 - bannerWidth / 2 - boxPadX+1, ypos+1, bannerWidth + 2 * boxPadX-2, bannerHeight + 2 * boxPadY-2, 2*boxPadX, 2*boxPadY);
	
	 ypos+=boxPadY;
 
 if (imageState == 1){
	bodyFont.drawString(graphics,
	                "LOADING",
	                screenWidth / 2,
	                ypos + bodyFont.height,
	                Graphics.TOP | Graphics.HCENTER);
	int[] statusReloadImageArray;
	if ((statusReloadImageArray = connection.getDownloadProgress(pendingImageKey)) != null) {
		bodyFont.drawString(graphics,
                        ((statusReloadImageArray[0] * 100) / statusReloadImageArray[1]) + " % done",
                        screenWidth / 2,
                        ypos + 2 * bodyFont.height,
                        Graphics.TOP | Graphics.HCENTER);
	}
} else if (currentImage != null) {
	graphics.drawImage(currentImage, screenWidth / 2, ypos, Graphics.TOP | Graphics.HCENTER);
}
 
ypos+=bannerHeight+ boxPadY+headerFont.height;

ypos-=3;
graphics.setColor(0xBBBBBB);
graphics.fillRoundRect(screenWidth / 2 - bannerWidth / 2 - boxPadX, ypos, bannerWidth + 2 * boxPadX+2, 2 * bodyFont.height + 2, 2*boxPadX, 2*boxPadY);
graphics.setColor(c);
graphics.fillRoundRect(screenWidth / 2 - bannerWidth / 2 - boxPadX+1, ypos+1, bannerWidth + 2 * boxPadX, 2 * bodyFont.height, 2*boxPadX, 2*boxPadY);

String datesFromDatabase = "Starts " + (String) messages2.elementAt(16*selectedIndex2 + 7+1)  + " Ends " + (String) messages2.elementAt(16*selectedIndex2 + 8+1);


bodyFont.drawString(graphics, datesFromDatabase, screenWidth / 2 - bannerWidth / 2 - boxPadX+2, ypos+3, Graphics.BOTTOM | Graphics.LEFT);
 ypos+=1;
 
 graphics.setClip(screenWidth / 2 - bannerWidth / 2 - boxPadX+1, ypos+1, bannerWidth + 2 * boxPadX, 2*bodyFont.height-1);
 // scroll the lines when they do not fit into the two visible rows
 if(leaderboardEntries.size()>2) {
	 leaderboardSize++;
 }
 int rank=0;
 if(leaderboardSize>100){  
			if((leaderboardSize-100) /4 <= (leaderboardEntries.size()-2)*bodyFont.height){
					rank =(leaderboardSize-100)/4;
			}else if((leaderboardSize-100) /4 > (leaderboardEntries.size()+2)*bodyFont.height){
					rank=(leaderboardEntries.size()-2)*bodyFont.height-((leaderboardSize-100)/4-(leaderboardEntries.size()+2)*bodyFont.height);
					if(rank==0){leaderboardSize=0;}            
            }else{
            	rank = (leaderboardEntries.size()-2)*bodyFont.height;
            }  
 }


bodyFont.drawLines(graphics, leaderboardEntries, screenWidth / 2, ypos-rank, Graphics.TOP | Graphics.HCENTER);

	graphics.setClip(0, 0, screenWidth, screenHeight);
	
	ypos+=2*bodyFont.height;
	
	if (leaderboardTitle != null && leaderboardTitle.length() > 0) {
			ypos+=headerFont.height-1;
			int k = bodyFont.stringWidth(leaderboardTitle) + 4;
			graphics.setColor(12303291);
			int dx = screenWidth / 2 + bannerWidth / 2 + boxPadX - k;
			graphics.fillRoundRect(dx, ypos, k + 2, bodyFont.height + 2, 2*boxPadX, 2*boxPadY);
			dx++;
			graphics.setColor(c);
			graphics.fillRoundRect(dx, ypos + 1, k, bodyFont.height, 2*boxPadX, 2*boxPadY);
			dx++;
			headerFont.drawString(graphics, "Status", dx, ypos + 3, Graphics.BOTTOM | Graphics.LEFT);
			ypos++;
			bodyFont.drawString(graphics, leaderboardTitle, dx, ypos, Graphics.TOP | Graphics.LEFT);
			ypos+=bodyFont.height;
		}
	
	 String bak = null, fwd = null;
		if (!connecting) {
		  	if ('N'==playState) {
				if (listEnd < 0) {
					if (listEnd == -3) return;
					fwd = "REGISTER";
				} else return;
			} else
		 {
				if ('F' == playState) {
					fwd = null;
				} else if (listEnd>=0 || (listEnd == -3)) {
					fwd = "PLAY";
				} else {
					fwd = "REGISTER";
				}
				bak = null;
				if (fwd == null) {
					fwd = "VIEW RANKS";
				} else bak = "VIEW RANKS";
			}
		 	ypos+=2;
				if (fwd != null) {
					int offm;
				if(bak==null){
					   int lkg=bodyFont.stringWidth(fwd) + 4;
						String ffwd=fwd;
						bodyFont.drawString(graphics,
								  ffwd,
								   screenWidth / 2,
								   ypos+1,
								   Graphics.TOP | Graphics.HCENTER);
					 offm = instanceCount % 10 > 4 ? 1 : 4;
					iconFont.drawChar(graphics,(char) offm,
							   screenWidth / 2 - lkg/2-iconFont.charWidth((char) offm),
							                ypos + bodyFont.height / 2 - iconFont.height / 2);
					offm = instanceCount % 10 > 4 ? 0 : 2;
					iconFont.drawChar(graphics, (char) offm, 
							                screenWidth / 2+lkg/2,ypos + bodyFont.height / 2 - iconFont.height / 2);
					  
					
				}else {
					String doBak = (selectedIndex==0) ? fwd : bak;
					bodyFont.drawString(graphics,
							 doBak,
							 screenWidth / 2,
							 ypos + 1,
							 Graphics.TOP | Graphics.HCENTER);
					int k = bodyFont.stringWidth(doBak) + 4;
						if(selectedIndex==0){
							offm = instanceCount % 10 > 4 ? 1 : 4;
						iconFont.drawChar(graphics,(char) offm,
							screenWidth / 2 + k/2,
							ypos + bodyFont.height / 2 - iconFont.height / 2);
							offm='\2';
						iconFont.drawChar(graphics, (char) offm, 
							screenWidth / 2-k/2-iconFont.charWidth((char) offm),
							ypos + bodyFont.height / 2 - iconFont.height / 2);					
						} else {
							offm = instanceCount % 10 > 4 ? 0 : 2;
						iconFont.drawChar(graphics, (char) offm, 
							screenWidth / 2-k/2-iconFont.charWidth((char) offm),
							ypos + bodyFont.height / 2 - iconFont.height / 2);
							offm='\4';
						 iconFont.drawChar(graphics, (char) offm,
							screenWidth / 2 + k/2
							,ypos + bodyFont.height / 2 - iconFont.height / 2);				
						}}}
		
	
		} else {
			String s = "LOADING";
			
			for (int i = 0; i < (instanceCount % 30) / 10; i++) {
				s += ".";
			}
			bodyFont.drawString(graphics, s, screenWidth / 2, ypos, Graphics.TOP | Graphics.HCENTER);
		}
		 String midJ=null;
		
		String flag=(String) messages2.elementAt(selectedIndex2*16+1+3);
		
		if (flag.length()>0) {
			midJ = commandRightAlt;
		}
drawFooter(graphics, backLabel, null, midJ);
}


private void drawRankings(Graphics graphics) {
	
	// dialog state 1: connecting, 3: error
	if (dialogState == 1) {
		paintFrameWithMessage(graphics,"RANKINGS");
		int y = boxY;
		int x = marginX +0;
			//table body
		 graphics.setColor(0xbbbbbb);
         graphics.drawRoundRect(x, y, screenWidth - 2*marginX , contentHeight2, 6, 6 );
		
		String s = "CONNECTING";	
		int w = bodyFont.stringWidth(s);
		if (instanceCount % 40 > 10) {
			s += ".";
		}
		if (instanceCount % 40 > 20) {
			s += ".";
		}
		if (instanceCount % 40 > 30) {
			s += ".";
		}
		bodyFont.drawString(graphics,s,screenWidth / 2 - w / 2,  screenHeight / 2,
		        Graphics.VCENTER | Graphics.LEFT);
		drawFooter(graphics, backLabel, null, null);
		return;
	} else if (dialogState == 3) {
		paintFrameWithMessage(graphics, "ERROR");
		 graphics.setColor(0xbbbbbb);
         graphics.drawRoundRect(marginX, boxY, screenWidth - 2*marginX , contentHeight2, 6, 6 ); //draw a border around the panel
		bodyFont.drawString(graphics, 
                      "PLEASE TRY AGAIN LATER",

                screenWidth / 2,

                screenHeight / 2,

                Graphics.HCENTER | Graphics.VCENTER);

		String back = backLabel;


		drawFooter(graphics, back, null,null);

		return;
	} else if (chatLines2.size() == 0) {
		paintFrameWithMessage(graphics, "RANKINGS");
		 graphics.setColor(0xbbbbbb);
		 int y = boxY;
			
			int x = marginX +0;
         graphics.drawRoundRect(x, y, screenWidth - 2*marginX , contentHeight2, 6, 6 ); //draw a border around the panel
		bodyFont.drawString(graphics, "NO SCORES RECORDED YET", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

		 String back = backLabel;	       

		drawFooter(graphics, back, null,null);

		return;
	}
	 int white = 0xffffff;
	 int headerBar = 0x2c241c;
			 
	paintFrameWithMessage(graphics,(String) chatLines2.elementAt(4));
	
	int y = boxY + focusRingWidth;
	int x = marginX +0;
	
	graphics.drawRoundRect(x, y, screenWidth - 2*marginX , contentHeight2, 6, 6 );
	
	x+=2; //x spacing
	y+=2;
	
	 String nameRank=" RANK ";
     //Table Header setup
    
     if(true){
    	 //draw a stringColumn named rank in the table header
		 	   graphics.setColor(white);
			   graphics.fillRoundRect(x+2, y+2, bodyFont.stringWidth(nameRank) + 2, bodyFont.height + 2, 6, 6);	               	               
               graphics.setColor(headerBar);
               graphics.fillRoundRect(x, y, bodyFont.stringWidth(nameRank) + 2, bodyFont.height + 2, 6, 6); 
               bodyFont.drawString(graphics, nameRank, x+1,y+1, Graphics.TOP | Graphics.LEFT);
              x += bodyFont.stringWidth(nameRank) + 4;
              nameRank=" FLAG ";
              //draw a stringColumn named flag in the table header
              	       graphics.setColor(white);
			   graphics.fillRoundRect(x+2, y+2, bodyFont.stringWidth(nameRank) + 2, bodyFont.height + 2, 6, 6);	               	               
               graphics.setColor(headerBar);
               graphics.fillRoundRect(x, y, bodyFont.stringWidth(nameRank) + 2, bodyFont.height + 2, 6, 6); 
               bodyFont.drawString(graphics, nameRank, x+1,y+1, Graphics.TOP | Graphics.LEFT);
              
              x += bodyFont.stringWidth(nameRank) + 4;
              nameRank=LeaderRow.nameHeader;
             //  draw a stringColumn named Name in the table header
              	    graphics.setColor(white);
			   graphics.fillRoundRect(x+2, y+2, bodyFont.stringWidth(nameRank) + 2, bodyFont.height + 2, 6, 6);	               	               
               graphics.setColor(headerBar);
               graphics.fillRoundRect(x, y, bodyFont.stringWidth(nameRank) + 2, bodyFont.height + 2, 6, 6); 
               bodyFont.drawString(graphics, nameRank, x+1,y+1, Graphics.TOP | Graphics.LEFT);
              
              x += bodyFont.stringWidth(nameRank) + 4;
              nameRank="  "+ chatLines2.elementAt(5)+"  ";
              //draw a stringColumn named Points in the table header
			   
			   graphics.setColor(white);
               graphics.fillRoundRect(x+2, y+2, screenWidth-x-marginX -2, bodyFont.height + 2, 6, 6);	               	               
               graphics.setColor(headerBar);
               graphics.fillRoundRect(x, y, screenWidth-x-marginX -2, bodyFont.height + 2, 6, 6);
               
               bodyFont.drawString(graphics, nameRank, x+1,y+1, Graphics.TOP | Graphics.LEFT);
               bodyFont.stringWidth(nameRank);
              }
        
     
     messagePanel.paintList(graphics, 0xbc9d8b, 0x812828, 0xc16d3f,true);
	 graphics.setColor(0xbbbbbb);
     graphics.drawRoundRect(messagePanel.x+1, boxY + focusRingWidth, messagePanel.width-1 , messagePanel.y + messagePanel.height -(boxY + focusRingWidth) , 6, 6 ); //draw a border over the listings without covering them
  
	String back = null, midR = null, forward = null;
		if (!hasBuddies && !challengeActive) {
				back = backLabel;
				forward = commandRight;
		} else {
			
			midR = commandMiddle;
	}	
		
	drawFooter(graphics, back, midR, forward);
}




private void drawChatMenu(Graphics g) {
	menuPanel.paint(g, screenWidth-menuPanel.width, screenHeight-bodyFont.height-menuPanel.height );
	int lG = iconFont.charWidth('\u0001');
	if (activeView== gridRows){
	switch(currentMenu){
  	  case 0:
  		  int x1=menuPanel.contentX+menuIndent;
  		  int y1=menuPanel.contentY;
  		iconFont.drawChar(g, '\1', x1, y1+cursorX*bodyFont.height+bodyFont.height/2-iconFont.height/2);
  		x1+=lG;
  		if(allowGroup){bodyFont.drawString(g, "Invite More Buddies",x1,y1,20);}
  		else{bodyFont.drawString(g, "Chat with buddy",x1,y1,20);}
  		y1+=bodyFont.height;
  		if(!menuOpen){
  			bodyFont.drawString(g, "Players in chat",x1,y1,20);
  				}
  		else{bodyFont.drawString(g, "Return to chat",x1,y1,20);}
  		y1+=bodyFont.height;
  		int yD=bodyFont.drawString(g, "Message Inbox",x1,y1,20);
  		 
  		if(blink && frameCounter2%10 >4){
  					iconFont.drawChar(g, '\21', x1 + yD+2, y1 + bodyFont.height / 2 - iconFont.height / 2);
  					}
  		
		y1+=bodyFont.height;
		bodyFont.drawString(g, "Exit Chat",x1,y1,20);
		y1+=bodyFont.height;
		bodyFont.drawString(g, "Cancel",x1,y1,20);    
  		break;
  	  case 1:
  		  int x3=menuPanel.contentX+menuIndent;
    		int y3=menuPanel.contentY;
    		iconFont.drawChar(g, '\u0001', x3, y3+cursorX*bodyFont.height+bodyFont.height/2-iconFont.height/2);
    		x3+=lG;
    		bodyFont.drawString(g, "Page Up",x3,y3,20);
    		y3+=bodyFont.height;
    		bodyFont.drawString(g, "Page Down",x3,y3,20);	
    		y3+=bodyFont.height;
    		bodyFont.drawString(g, "Go to top",x3,y3,20); 
    		y3+=bodyFont.height;
    		bodyFont.drawString(g, "Close Menu",x3,y3,20);
		break;
  	  case 3:
  		  int x=menuPanel.contentX+menuIndent;
  		  int y=menuPanel.contentY;
  		iconFont.drawChar(g, '\u0001', x, y+cursorX*bodyFont.height+bodyFont.height/2-iconFont.height/2);
  		x+=lG;
  		bodyFont.drawString(g, "Invite friend via sms",x,y,20);
  		y+=bodyFont.height;
  		bodyFont.drawString(g, "Add New Buddy",x,y,20);
  		y+=bodyFont.height;
  		bodyFont.drawString(g, "Close Menu",x,y,20);
  		break;
  	
  	  case 4:
  		  int x2=menuPanel.contentX+menuIndent;
  		int y2=menuPanel.contentY;
  		// the selection marker sits on the row of the current cursor position
  		iconFont.drawChar(g, '\u0001', x2, y2+cursorX*bodyFont.height+bodyFont.height/2-iconFont.height/2);
  		x2+=lG;
  		bodyFont.drawString(g, "Quit",x2,y2,20);
  		y2+=bodyFont.height;
  		bodyFont.drawString(g, "Options",x2,y2,20);
  		y2+=bodyFont.height;
  		bodyFont.drawString(g, "Game Help",x2,y2,20);
  		y2+=bodyFont.height;
  		bodyFont.drawString(g, "About",x2,y2,20);
  		y2+=bodyFont.height;
  		bodyFont.drawString(g, "Close Menu",x2,y2,20);
  		break;
	}
}
}

		}
