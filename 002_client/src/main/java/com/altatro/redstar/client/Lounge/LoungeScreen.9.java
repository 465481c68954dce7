package com.altatro.redstar.client.Lounge;

import com.altatro.redstar.client.extra.Renderable;
import com.altatro.redstar.client.ui.Frame;
import com.altatro.redstar.client.ui.TextFont;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class LoungeScreen implements Renderable
{
	GameState gameState;
	LoungeResources resources;
	public static TextFont bodyFont;
	public static TextFont labelFont;
	public static TextFont iconFont;
	public static TextFont hintFont;
	public static TextFont hintFont2;
	String[] labels2;
	String[] values;
	String[] descriptions2;
	String[] hints;
	String title;
	Image backgroundImage=null;
	Image arrowImage=null;
	Image adsImage;
	Image bannerImage2;
	Image barImage;
	Image chatterImage;
	Image cornerImage;
	Image coinImage;
	Image arrowImage2;
	Image buyCoinsImage;
	Image bannerImage;
	Image badgeImage;
	Image dotImage;
	Image badgeImage2;
	Image imageDisabled=null;
	int pageIndex=0;
	int contentBottom;
	int visibleRows;
	int scrollOffset=0;
	int visibleRows2=8;
	ChatPanel chatPanel=null;
	Frame nameBox;
	ChatPanel hoverEntry=null;
	ScrollList emptyText=null;
	ScrollList bottomPanel=null;
	Frame detailBox;
	Vector dialogItems=null;
	boolean compactMode=false;
	Vector cachedLines;
	int rowGap=0;
	int rowHeight=30;
	boolean showBorder=false;
	boolean hasSelection=false;
	boolean connected=false;
	boolean editing=false;
	boolean confirmPending2=false;
	Vector aboutLines=null;
	boolean enabled=true;
	ScrollList focusItem;
	Vector dojos=null;
	boolean blinkEnabled=false;
	static int busy=10;
	static int panelWidth=234;
	static int itemWidth;
	static int titleOffset;
	static int lineHeight;
	static int cursorIndex;
	static int lineGap;
	static int boxLeft;
	static int innerMargin=2;
	static int innerPadding=2;
	static int topY;
	static int boxHeight;
	int lineHeight2;
	static int buttonWidth=118;
	int cellSpacing=8;
	Image activeRowImage;
	Image[] menuImages;
	int screenWidth;
	int screenHeight;
	int barSegments;
	boolean optionsOpen;
	Vector pendingItems;

	private void handleTopButtonTap(int x,int y){
		int startY=topY;int startX=boxLeft;
		startY+=10;startX+=10;
		int leftX=startX;
		int contentY=startY+4*hintFont.height;
		if(this.chatPanel.contains(x,y)){this.gameState.focusIndex=0;return;}
		int areaY=contentY+this.chatPanel.rowHeight+hintFont.height;
		if(x>this.screenWidth/2-4*this.screenWidth/10&&x<this.screenWidth/2-4*this.screenWidth/10+8*this.screenWidth/10&&y>areaY&&y<areaY+5*hintFont.height){
			this.gameState.focusIndex=1;this.gameState.openMenu(-5,8);return;}
		int linkY=areaY+(hintFont.height*5+hintFont.height/2);
		int linkX=leftX+iconFont.charWidth('\u001f');
		if(x>linkX&&x<linkX+hintFont.width(this.resources.menuLinkLabel)+20&&y>linkY&&y<linkY+hintFont.height){
			this.gameState.focusIndex=2;this.gameState.openMenu(-5,8);}
	}
	private void handleSideButtonTap(int x,int y){
		int startY=topY;int startX=boxLeft;
		startY+=10;startX+=10;
		int leftX=startX;
		int labelX=startX+iconFont.charWidth('\u001f');
		if(x>=labelX&&x<=labelX+bodyFont.width(this.resources.sideOptionLabel)&&y>=startY&&y<=startY+bodyFont.height){
			this.gameState.focusIndex=0;this.gameState.openSide(-5,8);}
		int rowY=startY+bodyFont.height;
		if(this.gameState.playerName!=null&&this.gameState.playerName.length()>0){
			int nextY=rowY+bodyFont.height;
			int optionX=leftX+iconFont.charWidth('\u001f');
			if(x>=optionX&&x<=optionX+bodyFont.width(this.resources.playerOptionLabel)&&y>=nextY&&y<=nextY+bodyFont.height){
				this.gameState.focusIndex=1;this.gameState.openSide(-5,8);}
		}
	}
	private static void routeLeftPress(int x,int y){
		hintFont.pointerTapped(x,y);
	}
	private static void routeMiddlePress(int x,int y){
		hintFont.pointerPressed(x,y);
	}
	private static void routeRightPress(int x,int y){
		hintFont.pointerDragged(x,y);
	}

	private void handlePopupPress(int x,int y){
		int listTop=this.focusItem.originY+this.focusItem.height+2;
		listTop+=9;
		if(!this.focusItem.focused){
			if(x>this.focusItem.originX&&x<this.focusItem.originX+this.focusItem.width&&y>this.focusItem.originY&&y<this.focusItem.originY+this.focusItem.height){
				this.focusItem.focused=true;this.gameState.repaintFlag=true;}
			if(this.gameState.selectedItem.kind==2){
				// Three centered options below the item list
				int optionY=listTop+hintFont.height*(1+this.dojos.size());
				int labelW=hintFont.width(this.resources.popupFirstLabel);
				if(x>=this.screenWidth/2-labelW/2&&x<=this.screenWidth/2+labelW/2&&y>=optionY&&y<=optionY+hintFont.height){
					this.gameState.focusIndex=0;this.gameState.openOptions(-5,8);}
				optionY=optionY+hintFont.height;
				labelW=hintFont.width(this.resources.popupSecondLabel);
				if(x>=this.screenWidth/2-labelW/2&&x<=this.screenWidth/2+labelW/2&&y>=optionY&&y<=optionY+hintFont.height){
					this.gameState.focusIndex=1;this.gameState.openOptions(-5,8);}
				optionY=optionY+hintFont.height;
				labelW=hintFont.width(this.resources.popupThirdLabel);
				if(x>=this.screenWidth/2-labelW/2&&x<=this.screenWidth/2+labelW/2&&y>=optionY&&y<=optionY+hintFont.height){
					this.gameState.focusIndex=2;this.gameState.openOptions(-5,8);}
				return;}
			hintFont.pointerTapped(x,y);return;}
		if(this.focusItem.items.size()>0){
			if(this.focusItem.selectAt(x,y)){
				if(this.gameState.confirming){this.gameState.selectedItem=(ChatMessageItem)this.focusItem.items.elementAt(this.focusItem.selectedIndex);this.gameState.repaintFlag=true;
					if(this.focusItem.pressedIndex==this.focusItem.selectedIndex||this.gameState.selectedItem.kind!=2&&!hintFont.isDragged()){
						this.gameState.openOptions(-5,8);return;}
				}else if(this.focusItem.pressedIndex==this.focusItem.selectedIndex){this.gameState.openOptions(-5,8);return;}
			}else if(this.gameState.confirming){this.gameState.selectedItem=(ChatMessageItem)this.focusItem.items.elementAt(this.focusItem.selectedIndex);this.gameState.repaintFlag=true;}
		}
	}
	private void handlePopupRelease(int x,int y){
		if(this.focusItem.focused){if(this.focusItem.items.size()>0){this.focusItem.pointerDragged(x,y);return;}}
		else if(this.gameState.selectedItem.kind!=2){hintFont.pointerDragged(x,y);}
	}
	private void handlePopupMove(int x,int y){
		if(this.focusItem.focused){if(this.focusItem.items.size()>0){this.focusItem.pointerPressed(x,y);return;}}
		else if(this.gameState.selectedItem.kind!=2){hintFont.pointerPressed(x,y);}
	}
	private void handleFieldTap(int x,int y){
		if(this.gameState.busy){return;}
		if(this.confirmPending2){this.gameState.confirmEdit(-5,8);return;}
		int newFocus=this.gameState.focusIndex;
		int rowY=topY;
		int labelX=boxLeft+(iconFont.charWidth('\u001f')+2);
		rowY+=5;
		// Arrow above the list scrolls it up by one row
		if(this.scrollOffset>0&&y>rowY&&y<rowY+this.arrowImage.getHeight()/2){
			this.scrollOffset--;
			if(this.gameState.focusIndex>this.scrollOffset+this.visibleRows2){this.gameState.confirmEdit(-1,1);}
			return;}
		int listTop=rowY+this.arrowImage.getHeight()/2;
		int fieldY=listTop;
		if(y>listTop+this.visibleRows2*(this.lineHeight2+lineGap)+this.arrowImage.getHeight()/2){return;}
		hintFont.width(RankedPlayer.extraNames[6]);
		if(this.scrollOffset!=0){fieldY-=this.scrollOffset*(this.lineHeight2+5);}
		if(x>=boxLeft&&x<=this.screenWidth-boxLeft*2&&y>=fieldY&&y<=fieldY+this.lineHeight2){newFocus=0;}
		fieldY=fieldY+this.lineHeight2+5;
		if(x>=boxLeft&&x<=this.screenWidth-boxLeft*2&&y>=fieldY&&y<=fieldY+this.lineHeight2){newFocus=1;}
		fieldY=fieldY+this.lineHeight2+5;
		int nextTap=0;int prevTap=0;int confirmTap=0;
		if(this.enabled){
			// Arrow below the list scrolls it down by one row
			if(this.scrollOffset+this.visibleRows2<RankedPlayer.extraNames.length+1&&y>listTop+this.visibleRows2*(this.lineHeight2+5)&&y<listTop+this.visibleRows2*(this.lineHeight2+5)+this.arrowImage.getHeight()/2){
				this.scrollOffset++;
				if(this.gameState.focusIndex<this.scrollOffset){this.gameState.confirmEdit(-2,6);}
				return;}
			int selectorX=labelX+(hintFont.width(RankedPlayer.extraNames[6])+5);
			boolean noIcon=this.gameState.selectedEntry.iconId!=32;
			if(x>=selectorX-iconFont.charWidth('\0')&&x<=selectorX+iconFont.charWidth('\0')&&y>=fieldY&&y<=fieldY+this.lineHeight2){newFocus=2;prevTap=1;}
			int nextOffset=hintFont2.charWidth(noIcon?'\0':'\u0002')+(hintFont.width(this.gameState.colorOf(this.gameState.selectedEntry.iconId))+2);
			if(x>=selectorX+nextOffset&&x<=selectorX+nextOffset+hintFont2.charWidth('\u0001')&&y>=fieldY&&y<=fieldY+hintFont2.height){newFocus=2;nextTap=1;}
			fieldY=fieldY+(this.lineHeight2+5);
			int badgeX=labelX+(hintFont.width(RankedPlayer.extraNames[6])+5);
			if(x>=badgeX-10&&x<=badgeX+hintFont2.charWidth('\0')&&y>=fieldY&&y<=fieldY+this.lineHeight2){newFocus=3;prevTap=1;}
			int badgeOffset=hintFont2.charWidth(this.gameState.selectedEntry.badgeIndex>=-1?'\0':'\u0002')+2;
			if(this.gameState.selectedEntry.badgeIndex!=-1){badgeOffset+=24;}else{badgeOffset+=hintFont.width(this.resources.noBadgeLabel)+2;}
			if(x>=badgeX+badgeOffset&&x<=badgeX+badgeOffset+hintFont2.charWidth('\0')&&y>=fieldY&&y<=fieldY+this.lineHeight2){newFocus=3;nextTap=1;}
			fieldY=fieldY+(this.lineHeight2+5);
			if(x>=boxLeft&&x<=this.screenWidth-boxLeft*2&&y>=fieldY&&y<=fieldY+this.lineHeight2){newFocus=4;}
			fieldY=fieldY+(this.lineHeight2+5);
			if(x>=boxLeft&&x<=this.screenWidth-boxLeft*2&&y>=fieldY&&y<=fieldY+this.lineHeight2){newFocus=5;}
			fieldY=fieldY+(this.lineHeight2+5);
			if(x>=labelX&&x<=labelX+hintFont.width(this.resources.firstActionLabel)&&y>=fieldY&&y<=fieldY+this.lineHeight2){
				newFocus=6;if(this.gameState.focusIndex==6){confirmTap=1;}}
			fieldY=fieldY+(this.lineHeight2+5);
			if(x>=labelX&&x<=labelX+hintFont.width(this.resources.secondActionLabel)&&y>=fieldY&&y<=fieldY+this.lineHeight2){
				newFocus=7;if(this.gameState.focusIndex==7){confirmTap=1;}}
		}
		else{
			if(x>=labelX&&x<=labelX+hintFont.width(this.resources.singleActionLabel)&&y>=fieldY&&y<=fieldY+this.lineHeight2){
				newFocus=2;if(this.gameState.focusIndex==2){this.gameState.confirmEdit(-5,8);}}
		}
		if(newFocus!=this.gameState.focusIndex){
			// Store the text of the field being left
			if((this.gameState.focusIndex<2||this.gameState.focusIndex>3)&&this.gameState.focusIndex<6){
				this.chatPanel.clear();String hintText=this.chatPanel.text();
				if(this.gameState.focusIndex==0){this.gameState.selectedEntry.name=hintText;}
				else if(this.gameState.focusIndex==1){this.gameState.selectedEntry.hint=hintText;}
				else if(this.gameState.focusIndex==4){this.gameState.selectedEntry.summary=hintText;}
				else if(this.gameState.focusIndex==5){this.gameState.selectedEntry.alias=hintText;}
				this.editing=false;this.chatPanel.setActive(false);}
			this.gameState.focusIndex=newFocus;
			if((this.gameState.focusIndex<2||this.gameState.focusIndex>3)&&this.gameState.focusIndex<6){
				this.editing=true;String newHint=null;
				if(this.gameState.focusIndex==0){
					this.chatPanel.open(boxLeft+hintFont.width(RankedPlayer.extraNames[6])+5,this.screenHeight-titleOffset-12,
						this.screenWidth-hintFont.width(RankedPlayer.extraNames[6])-20-boxLeft*2,this.gameState.nameField,true);
					newHint=this.gameState.selectedEntry.name;this.chatPanel.setCharset(".-1!()<>");}
				else{this.chatPanel.setCharset(".,'?!@:/1+-=%()");}
				if(this.gameState.focusIndex==1){
					this.chatPanel.open(boxLeft+hintFont.width(RankedPlayer.extraNames[6])+5,this.screenHeight-titleOffset-12,
						this.screenWidth-hintFont.width(RankedPlayer.extraNames[6])-20-boxLeft*2,this.gameState.countryField,true);
					newHint=this.gameState.selectedEntry.hint;}
				else if(this.gameState.focusIndex==4){
					this.chatPanel.open(boxLeft+hintFont.width(RankedPlayer.extraNames[6])+5,this.screenHeight-titleOffset-12,
						this.screenWidth-hintFont.width(RankedPlayer.extraNames[6])-20-boxLeft*2,this.gameState.tagField,true);
					newHint=this.gameState.selectedEntry.summary;}
				else if(this.gameState.focusIndex==5){
					this.chatPanel.open(boxLeft+hintFont.width(RankedPlayer.extraNames[6])+5,this.screenHeight-titleOffset-12,
						this.screenWidth-hintFont.width(RankedPlayer.extraNames[6])-20-boxLeft*2,this.gameState.noteField,true);
					newHint=this.gameState.selectedEntry.alias;}
				this.chatPanel.setText(newHint);this.chatPanel.setActive(true);}
		}
		if(confirmTap!=0){this.gameState.confirmEdit(-5,8);}
		if(nextTap!=0){this.gameState.confirmEdit(-4,5);}
		if(prevTap!=0){this.gameState.confirmEdit(-3,2);}
	}
	private void handleNameFieldTap(int x,int y){
		if(this.gameState.busy){return;}
		int newFocus=this.gameState.focusIndex;int rowY=topY;
		rowY+=5;
		if(x>=boxLeft&&x<=this.screenWidth-boxLeft*2&&y>=rowY&&y<=rowY+this.lineHeight2){newFocus=0;}
		int nextY=rowY+(this.lineHeight2+5);
		if((!this.gameState.selectedEntry.showScore&&this.gameState.selectedEntry.tag.length()>0||this.gameState.selectedEntry.showScore&&!this.gameState.selectedEntry.selected)
				&&x>=boxLeft&&x<=this.screenWidth-boxLeft*2&&y>=nextY&&y<=nextY+this.lineHeight2){
			newFocus=1;if(this.gameState.focusIndex==1&&!this.gameState.selectedEntry.showScore){this.gameState.openField(-5,8);}}
		int thirdY=nextY+(this.lineHeight2+5);
		if(this.gameState.selectedEntry.showScore&&this.gameState.selectedEntry.note.length()>0&&!this.gameState.selectedEntry.selected
				&&x>=boxLeft&&x<=this.screenWidth-boxLeft*2&&y>=thirdY&&y<=thirdY+this.lineHeight2){
			newFocus=2;if(this.gameState.focusIndex==2){this.gameState.openField(-5,8);}}
		if(newFocus!=this.gameState.focusIndex){this.chatPanel.clear();String charset=this.chatPanel.text();
			if(this.gameState.focusIndex==0){if(!charset.equals(this.gameState.selectedEntry.tag)){this.gameState.selectedEntry.note="";this.gameState.selectedEntry.selected=false;this.gameState.selectedEntry.showScore=false;}this.gameState.selectedEntry.tag=charset;}
			else if(this.gameState.focusIndex==1){this.gameState.selectedEntry.note=charset;}
			this.gameState.focusIndex=newFocus;String hintText=null;
			if(this.gameState.focusIndex==0){hintText=this.gameState.selectedEntry.tag;}
			else if(this.gameState.focusIndex==1&&!this.gameState.selectedEntry.selected&&this.gameState.selectedEntry.showScore){hintText=this.gameState.selectedEntry.note;}
			if(!this.gameState.selectedEntry.showScore){this.aboutLines=null;}
			this.chatPanel.setText(hintText);}
	}
	private void handleDetailFieldTap(int x,int y){
		if(this.gameState.busy){return;}
		int newFocus=this.gameState.focusIndex;int rowY=topY;
		rowY+=5;
		if(x>=boxLeft&&x<=this.screenWidth-boxLeft*2&&y>=rowY&&y<=rowY+this.chatPanel.rowHeight){newFocus=this.scrollOffset;}
		int nextY=rowY+(this.lineHeight2+lineGap);
		if(x>=boxLeft&&x<=this.screenWidth-boxLeft*2&&y>=nextY&&y<=nextY+this.chatPanel.rowHeight){newFocus=this.scrollOffset+1;}
		if(newFocus!=this.gameState.focusIndex){
			this.chatPanel.clear();String hintText=this.chatPanel.text();
			if(this.gameState.focusIndex==0){this.gameState.selectedEntry.subtitle=hintText;}
			else if(this.gameState.focusIndex==1){this.gameState.selectedEntry.detail=hintText;}
			this.gameState.focusIndex=newFocus;hintText=null;
			if(this.gameState.focusIndex==0){hintText=this.gameState.selectedEntry.subtitle;}
			else if(this.gameState.focusIndex==1){hintText=this.gameState.selectedEntry.detail;}
			this.chatPanel.setText(hintText);
		}
	}
	private void handleActionButtonTap(int x,int y){
		if(this.compactMode){
			int nextY=this.detailBox.y+this.hoverEntry.rowHeight/2;int x2=this.detailBox.x+10;int y2=iconFont.charWidth('\u001f');
			if(this.dialogItems!=null){
				nextY=nextY+bodyFont.height*this.dialogItems.size();
				if(x>=x2&&x<=x2+y2+bodyFont.width(this.resources.dialogAcceptLabel)&&y>=nextY&&y<=nextY+bodyFont.height){this.gameState.columnCount=0;this.gameState.openSlot(-5,8);return;}
				nextY=nextY+bodyFont.height;
				if(x>=x2&&x<=x2+y2+bodyFont.width(this.resources.cancelLabel)&&y>=nextY&&y<=nextY+bodyFont.height){this.gameState.columnCount=1;this.gameState.openSlot(-5,8);return;}
				return;}
			if(this.connected){nextY=nextY+bodyFont.height;
				if(x>=x2&&x<=x2+y2+bodyFont.width(this.resources.connectedOkLabel)&&y>=nextY&&y<=nextY+bodyFont.height){this.gameState.columnCount=0;this.gameState.openSlot(-5,8);}
				return;}
			nextY=nextY+bodyFont.height;nextY=nextY+bodyFont.height;
			nextY=nextY+2*this.hoverEntry.rowHeight;
			if(x>=x2&&x<=x2+y2+bodyFont.width(this.resources.confirmLabel)&&y>=nextY&&y<=nextY+bodyFont.height){this.gameState.columnCount=0;this.gameState.openSlot(-5,8);return;}
			nextY=nextY+bodyFont.height;
			if(x>=x2&&x<=x2+y2+bodyFont.width(this.resources.cancelLabel)&&y>=nextY&&y<=nextY+bodyFont.height){this.gameState.columnCount=1;this.gameState.openSlot(-5,8);return;}
			return;}
		if(this.bottomPanel.selectAt(x,y)){this.gameState.openSlot(-5,8);}
	}
	private void handleListPress(int y,int y2){
		if(!this.compactMode){this.bottomPanel.pointerPressed(y,y2);}
	}
	private void handleListRelease(int x,int y){
		if(!this.compactMode){this.bottomPanel.pointerDragged(x,y);}
	}
	private void handleOverlayTap(int x,int y){
		if(this.emptyText.selectAt(x,y)){this.gameState.openInfo(-5,8);}
	}
	private void handleOverlayRelease(int x,int y){
		this.emptyText.pointerDragged(x,y);
	}
	private void handleOverlayDrag(int x,int y){
		this.emptyText.pointerPressed(x,y);
	}
	private void handleOptionsTap(int x,int y){
		if(!this.optionsOpen){return;}
		int startY=this.detailBox.y+this.hoverEntry.rowHeight/2;int currentY=this.detailBox.x+10;int x2=iconFont.charWidth('\u001f');
		startY=startY+bodyFont.height;startY=startY+bodyFont.height;startY=startY+2*this.hoverEntry.rowHeight;
		if(x>=currentY&&x<=currentY+x2+bodyFont.width(this.resources.confirmLabel)&&y>=startY&&y<=startY+bodyFont.height){this.gameState.columnCount=0;this.gameState.openSlot(-5,8);return;}
		startY=startY+bodyFont.height;
		if(x>=currentY&&x<=currentY+x2+bodyFont.width(this.resources.cancelLabel)&&y>=startY&&y<=startY+bodyFont.height){this.gameState.columnCount=1;this.gameState.openSlot(-5,8);}
	}
	private void handleRowTap(int y,int y2){
		if(hitTestRows(y,y2)){this.gameState.openRow(-5,8);}
	}
	private void handleRowRelease(int x,int y){
		if(this.gameState.busy||this.gameState.mode==1){return;}
		if(hitTestRows(x,y)){this.gameState.openEdit(-5,8);}
	}
	private boolean hitTestRows(int x,int y){
		int currentX=boxLeft+innerMargin;int startY=topY;int rowCount;
		if(this.labels2!=null){rowCount=this.visibleRows<this.labels2.length?this.visibleRows:this.labels2.length;}else{rowCount=this.visibleRows;}
		// The visible rows are centered vertically in the box
		int listHeight=lineHeight*rowCount+lineGap*(rowCount-1)+innerPadding*2;
		int nextY=startY+(boxHeight/2-listHeight/2+innerPadding);
		if(this.labels2!=null&&this.labels2.length>0&&y>=nextY){
			for(int i=this.scrollOffset;i<this.labels2.length&&i<this.scrollOffset+this.visibleRows;i++){
				if(x>=currentX&&x<=currentX+itemWidth&&y>=currentX&&y<=nextY+lineHeight+lineGap){this.gameState.focusIndex=i;return true;}
				nextY+=lineHeight+lineGap;
			}
		}
		return false;
	}
	private void hitTestSlots(int x,int y){
		int nextY=buttonWidth;
		for(int i=0;i<this.gameState.options.length;i++){
			if(y>nextY&&y<nextY+this.menuImages[0].getHeight()&&x>0&&x<this.activeRowImage.getWidth()+this.menuImages[0].getWidth()+4){this.gameState.focusIndex=i;}
			nextY+=this.menuImages[0].getHeight()+this.cellSpacing;
		}
	}
	private void handleSlotTap(int x,int y){
		if(this.gameState.busy||this.gameState.mode==1){return;}
		int currentY=buttonWidth;
		for(int i=0;i<this.gameState.options.length;i++){
			if(y>currentY&&y<currentY+this.menuImages[0].getHeight()&&x>0&&x<this.activeRowImage.getWidth()+this.menuImages[0].getWidth()+4){
				this.gameState.focusIndex=i;this.gameState.activateOption(-5,8);}
			currentY+=this.menuImages[0].getHeight()+this.cellSpacing;
		}
	}
}
