/*
 * Paints two lounge screens onto a MIDP Graphics: a scrollable list of labelled rows and a
 * two-line detail page, each framed by a shared header and footer. paintList turns the drag fields
 * (dragY, dragStartY, ignoreNextTouch, pendingSnap) into whole-row moves of scrollOffset, and
 * writes each move back to gameState.selectedRow. It then draws only the visible window of rows
 * inside a clip, with a timed highlight sweep and a proportional scrollbar. drawIconCount draws a
 * number beside backgroundImage, using Graphics anchor bits. paintDetail marks one of two lines
 * with a cursor glyph and picks the soft key label from the same selectedRow.
 */
package com.altatro.redstar.client.Lounge;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.altatro.redstar.client.extra.Renderable;
import com.altatro.redstar.client.ui.TextFont;

public final class LoungeScreen implements Renderable {

   int itemOffset;
   int scrollThumbWidth;
   int screenWidth;
   int screenHeight;
   Image backgroundImage = null;
   Image arrowImage = null;
   Image bannerImage2;
   Image barImage;
   Image chatterImage;
   Image arrowImage2;
   Image badgeImage;
   Image[] frameImages = null;
   Image overlayImage = null;
   static Image[] arrowImages;
   LoungeResources resources;
   LoungeState gameState;
   Vector itemMarkers;
   String[] labels2;
   String[] values;
   String[] descriptions2;
   String title;
   int visibleRows;
   int scrollOffset = 0;
   boolean useAltText = false;
   boolean showBorder = false;
   boolean listReady = false;
   boolean confirmed = false;
   boolean hasMore = false;
   public static TextFont bodyFont;
   public static TextFont labelFont;
   public static TextFont iconFont;
   public static TextFont hintFont;
   static int[] colorTable;
   static int cursorBase = 0;
   static int busy = 10;
   static int panelWidth = 234;
   static int cursorX;
   static int itemWidth;
   static int lineHeight;
   static int lineGap;
   static int boxLeft;
   static int innerMargin = 2;
   static int innerPadding = 2;
   static int topY;
   static int boxHeight;
   boolean ignoreNextTouch = false;
   boolean pendingSnap = false;
   int dragY;
   int dragStartY;


   /**
    * The header title is titles[screenMode - 1], so screenMode must be at least 1 and within the
    * titles array.
    */
   private void paintList(Graphics graphics) {
      this.drawHeader(graphics, this.resources.titles[this.gameState.screenMode - 1]);
      int top = topY;
      int left = boxLeft;
      graphics.setColor(12303291);
      // The row count used for the frame is visibleRows, capped by the label count when labels
      // exist.
      int rowCount = this.visibleRows;
      if(this.labels2 != null) {
         rowCount = this.visibleRows < this.labels2.length?this.visibleRows:this.labels2.length;
      }

      // Frame height covers the rows, the gaps between them and padding on both sides. For
      // example, lineHeight 20, lineGap 2, innerPadding 2 and 5 rows give 100 + 8 + 4 = 112.
      int listHeight = lineHeight * rowCount + lineGap * (rowCount - 1) + innerPadding * 2;
      // Centres the frame inside boxHeight: with boxHeight 200 and height 112, listTop is topY +
      // 100 - 56 = topY + 44.
      int listTop = top + (boxHeight / 2 - listHeight / 2);
      graphics.drawRoundRect(left, listTop, this.screenWidth - 2 * boxLeft, listHeight, 6, 6);
      int rowX = left + innerMargin;
      int rowY = listTop + innerPadding;
      // Outside mode 33, a busy state or stage 1 shows timed hints and a footer instead of the
      // rows.
      if(this.gameState.screenMode != 33 && (this.gameState.busy || this.gameState.stage == 1)) {
         this.drawTimedHints(graphics, this.screenHeight / 2);
         this.drawFooter(graphics, this.resources.footerText, null, null);
      } else {
         // first and last bound the half-open range of row indices drawn this frame.
         int first = this.scrollOffset;
         int last = this.scrollOffset + this.visibleRows;
         boolean moved = false;
         // Follow the drag offset and scroll by whole rows once it exceeds a row height
         if(this.ignoreNextTouch && this.labels2 != null) {
            // Dragging down shifts the rows up by the drag distance and draws one extra row at the
            // bottom. That row is only added while rows remain beyond the window.
            if(this.dragY > this.dragStartY && last < this.labels2.length) {
               rowY += this.dragStartY - this.dragY;
               ++last;
               moved = true;
            } else if(this.dragY < this.dragStartY && first > 0) {
               // Dragging up draws the row above first, placed so that the drag distance of it
               // shows. For example, lineHeight 20 and a 5-pixel drag move rowY up by 15.
               rowY -= lineHeight - (this.dragStartY - this.dragY);
               --first;
               moved = true;
            }

            // Each full row of drag is moved into scrollOffset and selectedRow, and dragY is
            // rewound by one row, so only a sub-row remainder stays. A 45-pixel downward drag with
            // lineHeight 20 steps twice and leaves 5. first and last keep their values from before
            // this loop.
            while(Math.abs(this.dragY - this.dragStartY) >= lineHeight && moved) {
               if(this.dragY > this.dragStartY && this.scrollOffset + this.visibleRows < this.labels2.length) {
                  this.dragY -= lineHeight;
                  ++this.scrollOffset;
                  this.gameState.selectedRow = this.scrollOffset;
               } else if(this.scrollOffset > 0) {
                  --this.scrollOffset;
                  this.gameState.selectedRow = this.scrollOffset;
                  this.dragY += lineHeight;
               }

               moved = false;
               if(this.dragY > this.dragStartY && this.scrollOffset + this.visibleRows < this.labels2.length) {
                  moved = true;
               } else if(this.dragY < this.dragStartY && this.scrollOffset > 0) {
                  moved = true;
               }
            }

            // Remembers a partial drag so the first paint after the touch ends can snap it.
            if(moved) {
               this.pendingSnap = true;
            }
         } else if(this.pendingSnap && this.labels2 != null) {
            // Drag released: snap to the nearer row
            this.pendingSnap = false;
            // A leftover of more than half a row advances one row in the drag direction, otherwise
            // the offset stays. With lineHeight 20, a leftover of 11 moves and 10 does not.
            if(Math.abs(this.dragY - this.dragStartY) > lineHeight / 2) {
               if(this.dragY > this.dragStartY) {
                  if(this.scrollOffset + this.visibleRows < this.labels2.length) {
                     ++first;
                     ++last;
                     ++this.scrollOffset;
                     this.gameState.selectedRow = this.scrollOffset;
                  }
               } else if(this.scrollOffset > 0) {
                  --first;
                  --last;
                  --this.scrollOffset;
                  this.gameState.selectedRow = this.scrollOffset;
               }
            }
         }

         // startY keeps the drag-shifted top of the rows for the scrollbar position below.
         int startY = rowY;
         int clipX = graphics.getClipX();
         int clipY = graphics.getClipY();
         int clipWidth = graphics.getClipWidth();
         int clipHeight = graphics.getClipHeight();
         int rowWidth = itemWidth;
         if(this.labels2 != null && this.labels2.length > 0) {
            // With more labels than visible rows, rows are narrowed to make room for the scrollbar
            // track.
            if(this.labels2.length > this.visibleRows) {
               rowWidth -= this.itemOffset + innerMargin;
            }

            // The clip spans exactly visibleRows rows, so the extra row drawn during a drag is cut
            // at the frame edge. The previous clip is restored after the loop.
            graphics.setClip(boxLeft, listTop + 1, this.screenWidth - 2 * boxLeft, lineHeight * this.visibleRows + lineGap * (this.visibleRows - 1) + 2);
            graphics.setColor(16777215);

            for(int index = first; index < this.labels2.length && index < last; ++index) {
               // For busy ticks after cursorBase, rows other than the selected one are set to
               // light grey (0xBBBBBB). After that, every row is set to white.
               int elapsed = LoungeState.clock - cursorBase;
               if(elapsed <= busy) {
                  if(this.gameState.selectedRow != index) {
                     graphics.setColor(12303291);
                  }
               } else {
                  graphics.setColor(16777215);
               }

               // Mode 20 joins label and value into one string and passes a single space as the
               // value. When colorTable has an entry for the row, its number is drawn vertically
               // centred against the row's right edge (VCENTER | RIGHT).
               if(this.gameState.screenMode == 20) {
                  drawRow(graphics, this.frameImages != null?this.frameImages[index]:null, new StringBuffer().append(this.labels2[index]).append(" ").append(this.values[index]).toString(), " ", this.gameState.selectedRow == index, rowX, rowY, false, rowWidth, false);
                  if(colorTable != null && colorTable.length > index) {
                     int iconY = rowY + lineHeight / 2;
                     this.drawIconCount(graphics, colorTable[index], rowX + rowWidth, iconY, 10);
                  }
               } else {
                  // A row whose itemKinds entry equals 39 is passed to drawRow with the last flag
                  // set.
                  boolean special = this.gameState.itemKinds != null && this.gameState.itemKinds[index] == 39;
                  drawRow(graphics, this.frameImages != null?this.frameImages[index]:null, this.labels2[index], this.values != null?this.values[index]:null, this.gameState.selectedRow == index, rowX, rowY, false, rowWidth, special);
               }

               if(this.gameState.screenMode == 11) {
                  int oldColor = graphics.getColor();
                  // itemMarkers holds 19 entries per row, with the marker character at offset 12,
                  // so row 2 reads element 50. Only F, N and R draw a coloured stripe; any other
                  // marker leaves the row plain.
                  char marker = ((Character)this.itemMarkers.elementAt(index * 19 + 11 + 1)).charValue();
                  int markerWidth = lineHeight / 4;
                  if('F' == marker) {
                     this.fillGradientRect(graphics, rowX + 1, markerWidth, rowY + 1, rowY + lineHeight - 1, 11736640, 8066609);
                  } else if('N' == marker) {
                     this.fillGradientRect(graphics, rowX + 1, markerWidth, rowY + 1, rowY + lineHeight - 1, 2853631, 3631785);
                  } else if('R' == marker) {
                     this.fillGradientRect(graphics, rowX + 1, markerWidth, rowY + 1, rowY + lineHeight - 1, 11206422, 8502806);
                  }

                  // Restores the row colour after the stripe so the highlight code below starts
                  // from it.
                  graphics.setColor(oldColor);
               }

               if(this.gameState.selectedRow == index) {
                  if(elapsed <= busy) {
                     // Highlight stripe sweeps across the row as elapsed runs up to busy
                     int sweepX = com.altatro.Math.FixedMath.toInt(com.altatro.Math.FixedMath.mul(com.altatro.Math.FixedMath.div(com.altatro.Math.FixedMath.toFixed(elapsed), com.altatro.Math.FixedMath.toFixed(busy)), com.altatro.Math.FixedMath.toFixed(rowWidth - 9)));
                     graphics.setColor(12303291);
                     graphics.drawLine(rowX + sweepX, rowY, rowX + sweepX + 5, rowY + lineHeight);
                     graphics.drawLine(rowX + sweepX + 1, rowY, rowX + sweepX + 6, rowY + lineHeight);
                     graphics.drawLine(rowX + sweepX + 2, rowY, rowX + sweepX + 7, rowY + lineHeight);
                     graphics.drawLine(rowX + sweepX + 4, rowY, rowX + sweepX + 9, rowY + lineHeight);
                  } else {
                     graphics.setColor(16777215);
                  }
               }

               rowY += lineHeight + lineGap;
            }

            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            if(this.labels2.length > this.visibleRows) {
               int trackHeight = lineHeight * this.visibleRows + lineGap * (this.visibleRows - 1);
               // The thumb offset is the scrolled pixels (whole rows before first plus any drag
               // shift) over the full content height, scaled to the track minus padding. For
               // example, 10 labels, 5 visible, first 2, lineHeight 20 and lineGap 2 give 104 * 44
               // / 218 = 20. The thumb height is 108 * 5 / 10 = 54.
               int thumbY = (trackHeight - innerPadding * 2) * (first * (lineHeight + lineGap) + (listTop + innerPadding - startY)) / (this.labels2.length * lineHeight + (this.labels2.length - 1) * lineGap);
               int thumbHeight = trackHeight * this.visibleRows / this.labels2.length;
               graphics.drawRoundRect(boxLeft + rowWidth + innerMargin * 2, listTop, this.itemOffset, trackHeight, 6, 6);
               // Integer rounding and drag shifts can push the thumb outside the track, so it is
               // clamped to both ends.
               if(thumbY < 0) {
                  thumbY = 0;
               }

               if(thumbY + thumbHeight > trackHeight) {
                  thumbY = trackHeight - thumbHeight;
               }

               graphics.drawRoundRect(boxLeft + rowWidth + innerMargin * 2 + 1, listTop + 1 + thumbY, this.scrollThumbWidth, thumbHeight, 6, 6);
            }
         }

         // An empty or missing list shows a centred message only in modes 10, 11 and 13. Modes 10
         // and 11 choose textEmpty or textEmptyAlt by useAltText; other modes show nothing.
         if(this.labels2 == null || this.labels2.length == 0) {
            String message;
            if(this.gameState.screenMode != 10 && this.gameState.screenMode != 11) {
               if(this.gameState.screenMode == 13) {
                  message = this.resources.emptyText;
                  bodyFont.drawAligned(graphics, message, this.screenWidth / 2, this.screenHeight / 2, 3);
               }
            } else {
               message = !this.useAltText?this.resources.textEmpty:this.resources.textEmptyAlt;
               bodyFont.drawAligned(graphics, message, this.screenWidth / 2, this.screenHeight / 2, 3);
            }
         }

         String hint = null;
         // The footer hint text is only added in mode 20.
         if(this.gameState.screenMode == 20) {
            hint = this.resources.hintText;
         }

         this.drawFooter(graphics, this.resources.footerText, null, hint);
      }
   }

   /**
    * Draws count as text beside backgroundImage and returns the sum of the text width and the
    * image width. The VCENTER bit (2) puts both at y; TOP (16) and BOTTOM (32) shift the text so
    * it sits centred against the image. LEFT (4) places the image after the text, and RIGHT (8)
    * ends the image at x with the text just before it.
    */
   private int drawIconCount(Graphics graphics, int count, int x, int y, int anchor) {
      int textY = 0;
      int imageY = 0;
      String text = null;
      if((anchor & 2) != 0) {
         textY = y;
         imageY = y;
      } else if((anchor & 16) != 0) {
         textY = y + this.backgroundImage.getHeight() / 2 - hintFont.fontHeight / 2;
         imageY = y;
      } else if((anchor & 32) != 0) {
         textY = y - this.backgroundImage.getHeight() / 2 + hintFont.fontHeight / 2;
         imageY = y;
      }

      if((anchor & 4) != 0) {
         text = String.valueOf(count);
         hintFont.drawAligned(graphics, text, x, textY, anchor);
         graphics.drawImage(this.backgroundImage, x + hintFont.textWidth(text), imageY, anchor);
      } else if((anchor & 8) != 0) {
         text = String.valueOf(count);
         hintFont.drawAligned(graphics, text, x - this.backgroundImage.getWidth(), textY, anchor);
         graphics.drawImage(this.backgroundImage, x, imageY, anchor);
      } else if((anchor & 1) != 0) {
         text = String.valueOf(count);
         int totalWidth = hintFont.textWidth(text) + this.backgroundImage.getWidth();
         anchor &= -2;
         hintFont.drawAligned(graphics, text, x - totalWidth / 2, textY, anchor & 4);
         graphics.drawImage(this.backgroundImage, x + totalWidth / 2, imageY, anchor & 8);
      }

      int width = hintFont.textWidth(text) + this.backgroundImage.getWidth();
      return width;
   }

   /**
    * Draws one frame of full boxHeight holding two selectable lines and an info line. selectedRow
    * 0 or 1 chooses which line gets the cursor glyph and which soft key label the footer shows.
    */
   private void paintDetail(Graphics graphics) {
      int markerX = 0;
      this.drawHeader(graphics, this.resources.titles[this.gameState.screenMode - 1]);
      int y = topY;
      int x = boxLeft;
      graphics.setColor(12303291);
      graphics.drawRoundRect(x, y, this.screenWidth - 2 * boxLeft, boxHeight, 6, 6);
      y += 10;
      x += 10;
      int startX = x;
      if(this.gameState.selectedRow == 0) {
         // The cursor glyph is vertically centred against the hintFont line it marks.
         iconFont.drawChar(graphics, (char)31, x, y + hintFont.fontHeight / 2 - iconFont.fontHeight / 2);
      }

      // x moves past the glyph width even when the glyph is not drawn, so both labels start at the
      // same column.
      x += iconFont.charWidth((char)31);
      hintFont.drawAligned(graphics, this.resources.label1, x, y, 20);
      y += hintFont.fontHeight;
      // The selected name sits on its own line, indented 20 pixels under label1; anchor 20 is TOP
      // | LEFT.
      hintFont.drawAligned(graphics, this.gameState.selectedName, x + 20, y, 20);
      y += hintFont.fontHeight;
      markerX = startX;
      if(this.gameState.selectedRow == 1) {
         iconFont.drawChar(graphics, (char)31, startX, y + hintFont.fontHeight / 2 - iconFont.fontHeight / 2);
      }

      x = markerX + iconFont.charWidth((char)31);
      // The second line's label appears only when a non-empty name is selected.
      if(this.gameState.selectedName != null && this.gameState.selectedName.length() > 0) {
         hintFont.drawAligned(graphics, this.resources.label2, x, y, 20);
      }

      // Skipping two font heights leaves a blank line before selectedInfo, which starts back at
      // the frame's inner margin.
      y += hintFont.fontHeight * 2;
      x = boxLeft + 10;
      hintFont.drawAligned(graphics, this.gameState.selectedInfo, x, y, 20);
      String softKey = null;
      if(this.gameState.selectedRow == 1) {
         softKey = this.resources.labelA;
      } else {
         softKey = this.resources.labelB;
      }

      this.drawFooter(graphics, this.resources.footerText, softKey, null);
   }
}
