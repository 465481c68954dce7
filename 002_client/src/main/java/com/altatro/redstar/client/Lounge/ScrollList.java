/*
 * Draws a vertically scrolling list of ListItem rows of varying height, with a selection and a
 * first visible row, moved by key codes or touch. layoutItems decides how many rows fit from
 * firstVisible and whether a scrollbar is needed. paint reruns it when firstVisible or the item
 * count changes, draws a cached background in mode 0, applies drag offset and snapping, then
 * paints the rows, the selection frame and the scrollbar. The key and pointer handlers change only
 * the selection, firstVisible and drag state, which the next paint shows. The static config must
 * be set before any list is built, since the constructor reads its itemOffset.
 */
package com.altatro.redstar.client.Lounge;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.altatro.redstar.client.extra.ImageEffects;
import com.altatro.redstar.client.extra.Renderable;

// display list
public final class ScrollList implements Renderable {

    boolean focused = true;
    boolean showScrollbar = false;
    static LoungeScreen config;
    int scrollbarWidth;
    int selectedIndex = 0;
    int firstVisible = 0;
    /**
     * Number of rows layoutItems found fitting from firstVisible.
     */
    int visibleCount = 0;
    int itemSpacing = 3;
    /**
     * firstVisible and item count at the last layout; paint compares them to decide when to lay
     * out again.
     */
    int lastFirstVisible = -1;
    int lastItemCount = 0;
    /**
     * Cached background; the next three fields hold the fill, border colour and focus state it was
     * drawn with.
     */
    Image buffer = null;
    int bufferColor = 0;
    int bufferBorder = 0;
    boolean bufferHasBorder = false;
    
    
    int originX;
    int originY;
    
    public int width;
    public int height;
    public int fullHeight;
    public int contentWidth;
    
    int totalHeight = 0;
    /**
     * Total vertical and horizontal padding, half on each side; mode 1 uses none.
     */
    int paddingY = 6;
    int paddingX = 6;
    
    Vector items;
    /**
     * 0 draws a background; 1 and 2 shrink height to the laid-out rows; 2 draws a rounded
     * selection frame.
     */
    int mode = 0;
    public boolean atEnd = true;
    int pressedIndex = 0;
    boolean pressed = false;
    boolean dragging = false;
    boolean touched = false;
    boolean scrolling = false;
    /**
     * pressY is the drag origin, rebased by paint as rows scroll past; lastY is the latest pointer
     * y.
     */
    int pressY;
    int pressX;
    int lastY;

    public ScrollList(int x, int y, int w, int h, int mode) {

        originX = x;
        originY = y;
        width = w;
        fullHeight = h;
        height = fullHeight;
        this.mode = mode;
        scrollbarWidth = config.itemOffset;

        if (mode == 1) {
            paddingY = 0;
            paddingX = 0;

        }
    }

    /**
     * An existing background is rebuilt at the new size.
     */
    public final void setBounds(int x, int y, int w, int h) {
        originX = x;
        originY = y;
        width = w;
        fullHeight = h;
        height = fullHeight;

        if (buffer != null) {
            createBuffer(bufferColor, bufferBorder);

        }
    }

    public final void setItems(Vector items) {

        this.items = items;
    }

    public final synchronized void paint(Graphics g, int color, int color2, int color3, boolean active) {
        
        // Layout reruns only when the top row or item count has changed; a new width or new row
        // heights alone do not trigger it.
        if (items != null && (firstVisible != lastFirstVisible || lastItemCount != items.size())) {

            visibleCount = layoutItems();

        }

        if (mode == 0) {
            int bgc = 0;
            int oldY = 0;
            
            
            
            if (!focused) {
                bgc = color2;

            } else {
                bgc = color;

            }

            

            g.setColor(bgc);
            
            

            // The buffer is released before it is redrawn so that old and new images need not
            // coexist.
            boolean create = (buffer == null || bgc != bufferColor || color3 != bufferBorder || bufferHasBorder != focused) ? true : false;
			if (create) {
                buffer = null;
                System.gc();
                createBuffer(bgc, color3);
            }
	      
            if (buffer != null) {
                g.drawImage(buffer, originX, originY, Graphics.LEFT | Graphics.TOP);
            }
        }
        
        // An empty list still gets its background.
        if (items == null || items.size() <= 0) {
			
            return;
        }
        
        // clipping
        
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int y = originY + (paddingY / 2);
        int x = originX + (paddingX / 2);
        ListItem selectedItem = null;
        
        if (totalHeight == 0 || lastItemCount != items.size())
		{
            computeTotalHeight();        
        }
        
        int selY = 0;
        int selH = 0;
        int first = this.firstVisible;
        int last = this.firstVisible + visibleCount;
        int totalItemCount = items.size();
        
        // While dragging, the view shifts by the drag distance and one extra row is drawn at the
        // edge being uncovered: below when the finger moved up (pressY > lastY), above when it
        // moved down.
        if (dragging) {
		
            boolean notVisible = false;
            int vHeightUp = 0 ;
            int vHeightDown = 0;
            
            if (pressY > lastY && last < totalItemCount) {
                notVisible = true;
                y += lastY - pressY;
                last++;
				vHeightDown = ((ListItem) items.elementAt(last - 1)).itemHeight(this.contentWidth);
                
            }
            else if (pressY < lastY && first > 0) {
                notVisible = true;
                first--;
				vHeightUp = ((ListItem) items.elementAt( first)).itemHeight(this.contentWidth );
				// The row uncovered above starts its height minus the drag distance above the top;
				// for a height of 30 and a drag of 10, that is 20 pixels higher.
				y -= vHeightUp - (lastY - pressY );
                
            }

            boolean upAgain = (pressY - lastY) > vHeightDown;
            boolean downAgain = (lastY - pressY) > vHeightUp;

            // When the drag goes past a whole row, firstVisible moves one row and pressY is
            // rebased by that row's height. For example, pressY 200 and lastY 150 with a 40-high
            // row move one row and leave pressY at 160.
            while ((upAgain || downAgain) && notVisible ) {
                if (pressY > lastY && firstVisible + visibleCount < totalItemCount) {
					vHeightDown = ((ListItem) items.elementAt(firstVisible)).itemHeight(this.contentWidth);
					pressY -= vHeightDown;
                    firstVisible++;
                    selectedIndex = firstVisible;
					
                }
                else if (firstVisible > 0) {
                    int it = firstVisible + visibleCount - 1;
					vHeightUp = ((ListItem) items.elementAt(it)).itemHeight(this.contentWidth);
					firstVisible--;
                    selectedIndex = firstVisible;
                    pressY += vHeightUp;
                }
				
                upAgain = false;
                downAgain = false;

                notVisible = false;
                if (pressY > lastY && firstVisible + visibleCount < totalItemCount ) {
                    notVisible = true;
					vHeightDown = ((ListItem) items.elementAt(last - 1)).itemHeight(this.contentWidth);
					upAgain = (pressY - lastY) > vHeightDown;
					
                }
                else if (pressY < lastY && firstVisible > 0) {
                    notVisible = true;
					vHeightUp = ((ListItem) items.elementAt( first)).itemHeight(this.contentWidth );
					downAgain = (lastY - pressY) > vHeightUp;
					
                }
            }

            if (notVisible) {

                scrolling = true;
            }
            
        }
        else
        {        
          // On release after a drag, the view snaps one row if the drag passed half the edge row's
          // height; a 30-high row dragged up 16 advances, dragged up 15 does not.
          if (scrolling) {	// was dragged
			scrolling = false;
            int half;
                if ( pressY > lastY ) {	//up direction
                    if ( (firstVisible+visibleCount) < totalItemCount) 
                    {
						int vHeightUp = ((ListItem) items.elementAt(first )).itemHeight(this.contentWidth );
						int vHalf = vHeightUp/2;
                        half = pressY - lastY;
                        if (half > vHalf) 
                        {
                            first++;
                            last++;
                            firstVisible++;
                            selectedIndex = firstVisible;

                        }
                    }
                }
                else
                {
                    if (firstVisible > 0) 
                    {
                        half = lastY - pressY ;
						int vHeightDown = ((ListItem) items.elementAt(last - 1)).itemHeight(this.contentWidth);
						int vHalf = vHeightDown/2;
						if (half > vHalf) 
                        {
                            first--;
                            last--;
							firstVisible--;
                            selectedIndex = firstVisible;

                        }
                    }
                }
            
        }
            
        }
        // render items
        g.setClip(x, originY + (paddingY / 2), contentWidth, height - paddingY);
        for (int i = first; i < last; i++) {
            
			ListItem item = (ListItem) items.elementAt(i);
			// Every row of an unfocused list is state 2, the selected row is 1 and the rest are 0;
			// the selected row drops to 0 when the list is not active.
			int itemState = (focused == false) ? 2 : i == selectedIndex ? 1 : 0;
			int itemH = item.itemHeight(contentWidth);
           
            if (itemH > (height - paddingY)) {
                itemH = height - paddingY;
            }
            
            int down = y + itemH;
            
            // when not active, don't highlight the selected item
                if (active == false && itemState == 1) {
                    itemState = 0;
                }
            
            
			// Keeps where the selected row was drawn for the frame; if that row is outside the
			// painted range, selY and selH stay 0.
			if( i == selectedIndex ){
                selY = y;
                selH = itemH;
            }
            item.paint(g, x, y, contentWidth, i, itemState);
            y = down + itemSpacing;
        }
		
        selectedItem = (ListItem) items.elementAt(selectedIndex);
        int selH1 = selectedItem.itemHeight( contentWidth);
        // draw selection rect
        
        g.setColor( 0xffffff );
        
        if (active) {
            if (2 == mode ) {
                g.drawRoundRect(x, selY, contentWidth-1, selH, 6, 6);

            }
            else
            {
                g.drawRect(x, selY, contentWidth-1, selH );
            }
        }
	
        
        g.setClip(clipX, clipY, clipW, clipH);
        if (showScrollbar) {
		
            // Thumb size and position are proportional; a 100-pixel track showing 5 of 20 rows
            // from firstVisible 8 gives a thumb 25 long starting 40 pixels down, clamped near the
            // bottom.
            int scrollLength = (height - paddingY) * visibleCount/items.size();
            int scrollStart = originY + (paddingY / 2) +(((height - paddingY) * firstVisible)/items.size());
            
            if (scrollStart > (originY + height - paddingY - scrollbarWidth)) {
                scrollStart = originY + height - paddingY - scrollbarWidth;

            }
            int k = 0;
                
            if (mode == 0) {
                k = paddingX / 2;
            }
             
            g.setColor( 0xffffff);
            g.drawRoundRect(originX + width - scrollbarWidth - k, originY + (paddingY / 2), scrollbarWidth, height - paddingY - 1, 6, 6);
            g.drawRoundRect(originX + width - scrollbarWidth + 1 - k, scrollStart + 1, scrollbarWidth -2, scrollLength, 6, 6);

        }
    }

    private void computeTotalHeight() {
        totalHeight = 0;
		for (int i = 0; i < items.size(); i++) {
			ListItem item = (ListItem) items.elementAt(i);
			int itemH = item.itemHeight(this.contentWidth);
            totalHeight += itemH + itemSpacing;

        }



    }

    /**
     * Fills the image and draws a 1-pixel border only when focused, then records the inputs so
     * paint can tell when the image is stale, and passes it with this list to ImageEffects.apply.
     * A failure is swallowed; paint skips a null buffer.
     */
    public final void createBuffer(int bgc, int color3) {
        try {
            
            buffer = Image.createImage(width, height);
            Graphics g = buffer.getGraphics();   
            g.setColor(bgc);
            g.fillRect(0, 0, width, height);
            
            if (focused) {
                g.setColor(color3);
                g.drawRect(0, 0, width - 1, height - 1);
            }
            bufferColor = bgc;
            bufferBorder = color3;
            bufferHasBorder = focused;
            buffer = ImageEffects.apply(buffer, this);
            System.gc();

        } catch (Throwable err) {
        }
    }

    public final boolean hasMoreItems() {
        return ((firstVisible + visibleCount) < items.size());
    }

    // counts the items that fit from firstVisible on; with a scrollbar the count is redone for the narrower content
    private int layoutItems() {
        int result = 0;
        int c = 0;
        boolean end = false;
        contentWidth = width - paddingX;
		int heightSum = paddingY;
        
		while (!end && (c + firstVisible) < items.size()) {
			ListItem item = (ListItem) items.elementAt(c + firstVisible);
			int itemH = item.itemHeight( contentWidth );

            // result counts rows plus their trailing spacing against fullHeight - paddingY. With a
            // viewport of 100, rows 30 high and spacing 3, three rows fit (99) and the fourth
            // would reach 129, so c is 3.
            if (result + itemH <= fullHeight - paddingY) 
            {
			result += itemH + itemSpacing;
			heightSum += itemH + itemSpacing;
            c++;

            } else { 
				// A row too tall to fit alone is still counted, so a non-empty range shows at
				// least one row; a ChatMessageItem is told to scroll within the viewport.
				if (c == 0) 
            {
                if (item instanceof ChatMessageItem) {
                    ((ChatMessageItem) item).scrolling = true;

                    ((ChatMessageItem) item).viewHeight = fullHeight - paddingY;


                }
                c++;
			}
                end = true;
        }
        }
        lastFirstVisible = firstVisible;
        lastItemCount = items.size();
		// When not every row fits, the fit is redone with the content narrowed by scrollbarWidth.
		showScrollbar = c < items.size();
        if (showScrollbar) {
		result = 0;
		heightSum = paddingY;
        c = 0;
        end = false;
        contentWidth =width - paddingX - scrollbarWidth;
		while ( !end && (c + firstVisible) < items.size()) {
			ListItem item = (ListItem) items.elementAt(c + firstVisible);
			int itemH = item.itemHeight(contentWidth );

            if (result + itemH <= (fullHeight - paddingY)) 
            {
			result += itemH + itemSpacing;
			heightSum += itemH + itemSpacing;
            c++;

            } else 
            { 
				if (c == 0)
            {
                c++;
            }
                end = true;
        }
        }
        lastFirstVisible = firstVisible;
        lastItemCount = items.size();



        }
        // Modes 1 and 2 set height to padding plus rows (6 + 99 = 105 in the example above) and
        // drop the buffer; a layout with no rows leaves the height unchanged.
        if (((2 == mode) || (mode == 1)) && (heightSum != fullHeight)) {
            if (paddingY != heightSum) {
                height = heightSum;
                buffer = null;
            }
        }
        return c;
    }

    /**
     * Walks back from i while the summed heights, measured without the scrollbar, stay under the
     * viewport, and returns the top row of a page that ends at i. An index past the end is clamped
     * to the last row. For rows 30 high, spacing 3, viewport 100 and i = 10, rows 10, 9 and 8 fit,
     * row 7 overflows, and 8 is returned. If row i alone is too tall, it is its own top.
     */
    private int computeTopFor(int i) {

        int result = 0;
        int c = 0;
        boolean end = false;
        if (i == 0) {
            return 0;
        }
        if (i >= items.size()) {
            i = items.size() - 1;
        }
        
        int c2 = i;
        while (end == false) 
        {
			ListItem item = (ListItem) items.elementAt(c2);
			int itemH = item.itemHeight(width - paddingX);
            if (result + itemH < height - paddingY && c2 > 0) 
            {
			result += itemH + itemSpacing;
            c2--;
        
            } else 
            { 
                if (result + itemH >= height - paddingY) 
                {
                    if (c != 0)
                    {
                c2++;
                }
                }
                
            end = true;
        }
            c++;
        }
        return c2;
    }

    /**
     * Lays out first so visibleCount is current. Key 6 moves down one, 1 up one, -2 to the last
     * row, -1 to the first, -3 a page up and -4 a page down, and firstVisible is adjusted to
     * follow.
     */
    public final synchronized void handleKey(int keyCode) {

        visibleCount = layoutItems();
        
        if (keyCode == 6) {
            if (selectedIndex < (items.size() - 1)) {
                selectedIndex++;

                if (selectedIndex == items.size() - 1) {
                    atEnd = true;
                }

            }
            // Moving below the visible range makes the selected row the bottom of a new page.
            if ((firstVisible + visibleCount) <= selectedIndex) {
                firstVisible = computeTopFor(selectedIndex);

}



        } else if (keyCode == 1) {
            if (selectedIndex > 0) {
                selectedIndex--;

            }
            if (items.size() > 0 && selectedIndex != items.size() - 1) {

                atEnd = false;
            }
            if (firstVisible > selectedIndex) {
                firstVisible--;
            }
        } else if (keyCode == -2) {
            if (items.size() > 0) {
                selectedIndex = items.size() - 1;
                firstVisible = computeTopFor(selectedIndex);
                atEnd = true;


            } else {
                selectedIndex = 0;
                firstVisible = 0;


            }

        } else if (keyCode == -1) {

            firstVisible = 0;
            selectedIndex = 0;
            if (items.size() > 0) {

                atEnd = false;


            }

        } else if (keyCode == -3) {

            // From within the first visibleCount rows it goes to the top; otherwise the row just
            // above the old top ends the new page, and its top row is selected.
            if (selectedIndex < visibleCount) {
                selectedIndex = 0;

                firstVisible = 0;
            } else {

                selectedIndex = computeTopFor(firstVisible - 1);

                firstVisible = selectedIndex;
            }

            if (items.size() > 0) {

                atEnd = false;


            }

        } else if (keyCode == -4) {

            // When another page would reach the end, it jumps to the last row, since computeTopFor
            // clamps items.size(). Otherwise the page after the current one starts and its first
            // row is selected.
            if ((firstVisible + visibleCount + visibleCount) >= items.size()) {

                selectedIndex = items.size() - 1;



                atEnd = true;
				
                firstVisible = computeTopFor(items.size());

            } else {
                firstVisible += visibleCount;
                selectedIndex = firstVisible;
            }


        }
    }

    /**
     * A release that ends a drag is consumed and returns false. Otherwise it selects the row whose
     * band, spacing included, strictly contains the point, and returns whether one was hit.
     */
    public final boolean selectAt(int x, int y) {
        pressed = false;
        if (dragging) {
		
            dragging = false;
            return false;
        }
        if (x < originX || y < originY || y > (originY + height)) 
        {
            return false;
        }
		int ycursorPos = originY + (paddingY / 2);
        
	for (int i = firstVisible; i < firstVisible + visibleCount;i++) 
        {
		ListItem item = (ListItem) items.elementAt(i);
		int itemH = item.itemHeight(contentWidth);
            if (itemH > (height - paddingY)) {
                itemH = height - paddingY;
            }
            int down = (ycursorPos + itemH);
			if (x > originX && x < originX + width && y > ycursorPos && y < down + itemSpacing) 
            {
                selectedIndex = i;
                return true;
            }
            ycursorPos = down + itemSpacing;

    }
        return false;
        
    }

    // translucent inside the padding, more opaque on the border
    public final int getBorderColor(int color, int x, int y) {
        // With paddingX 6, a pixel at x 1 gets alpha 0xDE and one at x 3 gets 0x68; the RGB of
        // color is kept.
        int c = 0x68000000;
        if (x < paddingX / 2 || y < paddingY / 2 || y >= height - ((paddingY / 2) + 1) || x >= width - ((paddingX / 2) + 1)) {
            c = 0xDE000000;


			}
        
        return c | (color & 0xFFFFFF);
        
    }



    /**
     * Outside the content band it returns true only to end a press already under way. Inside, it
     * saves the old selection in pressedIndex, selects the row under y using summed heights, and
     * records the drag origin. It returns true even below the last row, leaving the selection
     * unchanged.
     */
    final boolean pointerPressed(int x, int y) {
        
        if (x < originX || y < originY + (paddingY / 2) || y > originY + height - (paddingY / 2)) 
        {
            touched = false;
            if (pressed) {
                dragging = false;
                return true;
            }
            return false;
        }
        pressedIndex = selectedIndex;
        boolean match = false;
        
        if (pressed) {
            dragging = false;
		}
        
        int ycursorPos = y - originY - (paddingY / 2);
        int result = 0;
        int c = 0;
        
        // Width follows the scrollbar state of the last layout, so row heights match what paint
        // drew.
        contentWidth = width - paddingX - (showScrollbar ? scrollbarWidth : 0);
        while ( !match  && (c + firstVisible) < items.size()) 
        {
			ListItem item = (ListItem) items.elementAt(c + firstVisible);
			int itemH = item.itemHeight(contentWidth );
            result += itemH + itemSpacing;
            if (ycursorPos < result) {
                match = true;
                selectedIndex = c + firstVisible;
            }
            else
            {
                c++;
                }
            }
            
        pressed = true;
        pressY = y;
        pressX = x;
        lastY = y;
        
        touched = true;
        
        return true;
    }

    final void pointerDragged(int x, int y) {

        // A drag starts only after the pointer moves more than LoungeScreen.MAX_SIZE from pressX
        // or the last y, and only for a press that landed inside. pressY is left alone so paint
        // measures the offset from the original press.
        if (dragging || Math.abs(x - pressX) > LoungeScreen.MAX_SIZE || Math.abs(y - lastY) > LoungeScreen.MAX_SIZE) {

            if (touched) {
                dragging = true;
            }
            pressX = x;
            lastY = y;
        }
        }

}
