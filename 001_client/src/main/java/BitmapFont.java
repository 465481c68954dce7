/*
 * Draws text from one strip image whose glyphs sit side by side in charOrder order, with
 * charOffset giving each glyph's left x. A glyph's width is the gap to the next offset, or to the
 * image's right edge for the last glyph. Each glyph is drawn by clipping to its own box, narrowing
 * that by the font clip box, and drawing the whole strip shifted left. useSystemFont switches to
 * an lcdui Font with an optional outline. wrapText builds lines that drawLines renders, while
 * drawWrappedText and countLines break lines on the fly.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* NOTE: this class tolerates but does not handle \n. chars
* that the caller should do the string splitting. */
final class BitmapFont {

    /**
     * Single row of glyphs; its height becomes charHeight and its width closes off the last glyph.
     */
    Image image;
    String charOrder;
    /**
     * Left x of each glyph in image, parallel to charOrder and expected to ascend, so
     * charOffset[i+1] - charOffset[i] is glyph i's width.
     */
    int[] charOffset;
    /**
     * Advance used for ' ', which has no glyph of its own.
     */
    int spaceWidth;
    /**
     * charHeight is replaced by the image height in the constructor and is also the line step for
     * wrapped text; maxCharWidth includes charSpacing because it is taken from charWidth2.
     */
    int charHeight = 11, imageWidth, charSpacing = 0, maxCharWidth = 0;
    /**
     * Font-level clip box intersected with every glyph clip; pushClip and popClip replace it, and
     * by default it is a 500x500 box at the origin.
     */
    int clipX=0, clipY=0, clipWidth=500, clipHeight=500;
    /**
     * A single saved level for popClip, so a second pushClip before popClip overwrites the first
     * saved box.
     */
    int savedClipX, savedClipY, savedClipWidth, savedClipHeight;
    Font font;
    int color = 0xFFFFFF;
    int shadowColor = 0x000000;
    /**
     * When true, drawing and measuring use font, color, shadowColor and shadow instead of the
     * strip image.
     */
    boolean useSystemFont = false;
    boolean shadow = false;
    /**
     * Static, so shared by every BitmapFont: drawLines sets it during its loop so drawString also
     * drops lines above the top and, while MenuDialog has a pending title or text, lines in the
     * last 25 pixels of the screen.
     */
    static boolean wrapping = false;

    /** creates a new BitmapFont, given a path to a font image,
     * a String with the characters in ascending order according to
     * their x-position and an int array with the x-positions of
     * the characters. Note that the 'charOffset' array must have
     * as many entries as the charOrder String has characters. */
    public BitmapFont ( String imagePath, String charOrder,  int[] charOffset,
                        int charSpacing, int spaceWidth)
            throws Throwable {
        this.charSpacing = charSpacing;
        this.spaceWidth = spaceWidth;
        this.charOrder = charOrder;

        try {
            image = Image.createImage(imagePath);
        } catch (Throwable e) { throw e;
        }
        // Every glyph is drawn as tall as the whole strip.
        charHeight = image.getHeight();
        imageWidth = image.getWidth();

        this.charOffset = charOffset;
        if (this.charOffset.length != charOrder.length())
            throw new IllegalArgumentException
                    ("The length of the 'charOffset' array does"
                            + " not match the length of the 'charOrder' String.");
        // Needs charOrder, charOffset and imageWidth set first, since the widths come from them.
        computeMaxCharWidth();
    }

    /**
     * Draws with the lcdui font over the whole RubiksCanvas area; with shadow on, four copies in
     * shadowColor one pixel above, below, left and right of (x+1, y+1) form an outline before the
     * main text goes on top at (x+1, y+1).
     */
    private void drawTextShadowed(Graphics g, String text, int x, int y, int DIR)

    {
        g.setFont(this.font);
        g.setClip(0,0,RubiksCanvas.width,RubiksCanvas.height);

        if (this.shadow) {
            g.setColor(this.shadowColor);
            g.drawString(text, x+1, y, DIR);
            g.drawString(text, x+1, y+2,DIR);
            g.drawString(text, x, y+1, DIR);
            g.drawString(text, x+2, y+1, DIR);
        }

        g.setColor(this.color);
        g.drawString(text, x+1, y+1, DIR);
    }

    /** draws a the given character at the given coordinates.
     * returns the increase x-coordinate by the actual char width and character-spacing */
    final int drawChar(Graphics g, char c, int x, int y)
            throws IllegalArgumentException {
        // System-font mode routes through drawString, so the returned width carries no charSpacing
        // and the shadow settings apply.
        if (useSystemFont){
            return drawString(g, String.valueOf(c), x, y, Graphics.LEFT);
        }

        int ch;
        int i=0,  w=0, h=0;
        // Worked width: with charOrder "AB", offsets {0, 7} and a 13-pixel-wide image, 'A' is 7
        // wide and 'B', the last glyph, is 13 - 7 = 6 wide.
        if ((ch = charOrder.indexOf(c)) > -1) {
            if (ch != charOffset.length-1)
                w = charOffset[ch + 1] - charOffset[ch];
            else
                w = imageWidth - charOffset[ch];
            // Clip to the glyph's own box first, then narrow it by the font clip box, so
            // neighbouring glyphs in the strip never show.
            g.setClip(/* <- absolute clip */ x, y, w, charHeight);
            g.clipRect(clipX, clipY, this.clipWidth, this.clipHeight);
            // Shifting the strip left by the glyph's offset puts that glyph's left edge at x.
            g.drawImage(image, x-charOffset[ch], // the offset from the char order
                    y, Graphics.TOP | Graphics.LEFT);
            // Leaves the clip at the full MenuDialog screen, not at what the caller had set.
            g.setClip(0, 0, MenuDialog.screenWidth, MenuDialog.screenHeight);
            return w + charSpacing; // use drawn char width
        }
        else {
            // Characters that are neither glyphs, space nor line breaks raise
            // IllegalArgumentException here, whereas drawString logs them and stops.
            if (c == ' ')
                return spaceWidth + charSpacing;
            else if (c == '\n' || c == '\r')
                return 0;
            else
                throw new IllegalArgumentException
                        ("The character '" + c + "' ("+(int)c+") is not supported by this font");
        }
    }

    /**  render the string at the given coordinates,
     * return  <- the identified string width bcause we
     * do our own string-width computations here anyway
     * */
    final int drawString(Graphics g, String str, int x, int y, int DIR) {

        String targetStr = str;

        try {

            // Empty text draws nothing and returns 0 before any clip change.
            if ("".equals(str)) return 0;
            if (wrapping) {
                if (y > MenuDialog.screenHeight-25 && (!"".equals(MenuDialog.pendingTitle)||!"".equals(MenuDialog.pendingText)))
                    return 0;
                if (y < 0)
                    return 0;
            }
            // Lines wholly above or below the screen are skipped and report width 0, so the return
            // value is not a measurement for off-screen text.
            if (!isVisibleY(y)) {
                return 0;
            }

            if (this.useSystemFont){

                // Only Graphics.RIGHT anchors on the right edge; every other DIR, HCENTER
                // included, is drawn left-anchored.
                if (DIR==Graphics.RIGHT) {
                    drawTextShadowed(g,str, x, y, Graphics.TOP | Graphics.RIGHT);
                    return stringWidth(str);
                }
                else {
                    drawTextShadowed(g,str, x, y, Graphics.TOP | Graphics.LEFT);
                    return stringWidth(str);
                }
            }

            final int sLen = targetStr.length();
            int ix = x, w = 0, ch = 0;

            // Right-aligned text walks the string backwards with x as the right edge: each glyph
            // is clipped to the w pixels left of the pen, and the pen then moves left by w plus
            // charSpacing.
            if (DIR == Graphics.RIGHT) {
                for (int i = sLen - 1; i > -1; i--) {
                    char c = targetStr.charAt(i);
                    if ((ch = charOrder.indexOf(c)) > -1) {
                        w = (ch != charOffset.length - 1 ? charOffset[ch + 1]
                                : imageWidth) - charOffset[ch];
                        g.setClip( ix - w, y, w, charHeight);/* <- absolute */
                        g.clipRect( clipX, clipY, this.clipWidth, this.clipHeight);
                        // The extra -w puts the glyph's right edge on the pen.
                        g.drawImage( image, ix - charOffset[ch] - w,
                                y, Graphics.TOP | Graphics.LEFT);
                        // printed backwards, so the moving pen is the "right" coordinate
                        ix -= w; // increase the pen to the left
                        ix -= charSpacing;


                    }
                    else {
                        // Spaces move the pen by spaceWidth only, with no charSpacing, matching
                        // stringWidth.
                        if (c == ' ')
                            ix -= spaceWidth;
                        else if (c == '\n' || c == '\r')
                            continue;
                        else {
                            // An unsupported character is logged and ends the loop (i becomes -2
                            // after the decrement); characters already drawn stay on screen and
                            // the width covers only them.
                            com.altatro.redstar.client.extra.LogMidlet.log("The character '"+c+"' ("+(int)c+") in the string ("+
                                    str+") is not supported by this font");
                            i = -1;
                        }
                    }
                }
            }
            else {
                // Left-to-right counterpart: x is the left edge and the pen moves right by w plus
                // charSpacing after each glyph.
                for (int i = 0; i < sLen; i++) {
                    char c = targetStr.charAt(i);
                    if ((ch = charOrder.indexOf(c)) > -1) {
                        w = (ch != charOffset.length - 1 ? charOffset[ch + 1]
                                : imageWidth) - charOffset[ch];
                        g.setClip( ix, y, w, charHeight);
                        g.clipRect( clipX, clipY, this.clipWidth, this.clipHeight);
                        g.drawImage( image, ix - charOffset[ch],
                                y, Graphics.TOP | Graphics.LEFT);
                        ix += w;
                        ix += charSpacing;
                    }
                    else {
                        if (c == ' ')
                            ix += spaceWidth;
                        else if (c == '\n' || c == '\r')
                            continue;
                        else {
                            com.altatro.redstar.client.extra.LogMidlet.log("The character '"+c+"' ("+(int)c+") in the string ("+
                                    str+") is not supported by this font");
                            i = sLen;
                        }
                    }
                }
            }
            // The clip is left at the full screen rather than restored; drawStringCentered saves
            // and restores it around this call.
            g.setClip( 0, 0, MenuDialog.screenWidth, MenuDialog.screenHeight);
            // The width is the distance the pen moved, which includes charSpacing after the last
            // glyph, so it is charSpacing more than stringWidth: "AB" with offsets {0, 7}, a
            // 13-pixel image and charSpacing 1 returns 8 + 7 = 15 here but 14 from stringWidth.
            if (DIR == Graphics.RIGHT)
                ix = x - ix;
            else
                ix -= x;
            return ix; }
        catch (Throwable e1) { com.altatro.redstar.client.extra.LogMidlet.log("printString : String : "+ str+" \n--\n"+(e1));
                e1.printStackTrace();
        return 0; }
    }

    private void  drawStringMiddle( Graphics g, String  str, int  x, int  y, int  w, int h) {
        // Centers vertically in h and horizontally in w; the added spaceWidth shifts the text
        // right by half a space, e.g. w 100, text width 40 and spaceWidth 4 give an offset of 32
        // instead of 30.
        y = ((h  - charHeight) >> 1) + y;
        x = ((w - stringWidth(str) + spaceWidth) >> 1)  + x;
        drawString(g, str, x, y, Graphics.LEFT);
    }

    /** returns the pixel-width of the given string, accounting for missing
     * characters/chars without specific spacing, */
    final int stringWidth(String s) {
        if ("".equals(s))
            return 0;
        final int sLen = s.length();
        int i=0, w=0;

        // System-font width is the plain sum of per-character widths, with no charSpacing.
        if (this.useSystemFont){
            for (int c=0; c<sLen; ++c)
                w+=font.charWidth(s.charAt(c));
            return w;
        }

        char c = 0;
        int ch = 0;
        // Starting at -charSpacing drops the spacing after the last glyph, so "AB" with offsets
        // {0, 7}, a 13-pixel image and charSpacing 1 measures -1 + 8 + 7 = 14.
        w = -charSpacing;
        for (; i<sLen; ++i) {
            if ((ch = charOrder.indexOf((c=s.charAt(i)))) > -1) {
                w += (ch != charOffset.length-1 ? charOffset[ch+1]
                        : imageWidth) - charOffset[ch];
                w += charSpacing;
            }
            else {
                // Any character that is neither a glyph nor a space, '\n' and '\t' included, makes
                // the whole width -1.
                if ((c=s.charAt(i)) == ' ')
                    w += spaceWidth;
                else
                    return -1; // doesn't need to handle chars like '\n'.
            }
        }
        return w;
    }


    /** returns the pixel-width of the given character, accounting for missing
     * characters/chars without specific spacing */
    final int charWidth2(char c) {
        // Unlike stringWidth, every width here includes charSpacing, and an unsupported character
        // counts as 0 rather than -1.
        if (c == ' ')
            return spaceWidth + charSpacing;

        int ch=0, w=0;
        if ((ch = charOrder.indexOf(c)) > -1) {
            w = (ch != charOffset.length-1 ? charOffset[ch+1]
                    : imageWidth) - charOffset[ch];
            w += charSpacing;
        }
        return w;
    }

    /** computes the widest character of the font. */
    private void computeMaxCharWidth() {
        int w;
        // Scans every glyph in charOrder; the maximum keeps charSpacing added because it comes
        // from charWidth2.
        for (int i=0; i<charOrder.length(); ++i)
            if ((w = charWidth2(charOrder.charAt(i))) > maxCharWidth)
                maxCharWidth = w;
    }

    /* returns a Vector containing the wrapped text lines as Strings.
     * this Vector can then be used to render the text repeatedly. the
     * first 2 elements are special; they are Integer values, *NOT* Strings.
     * they contain the wrapping width and the height in pixels of the wrapped text. */
    final Vector wrapText (String text, int bounds) {

        // sb holds the line being built and sb2 the word being read; a word moves into sb only
        // when a separator arrives.
        StringBuffer sb = new StringBuffer(128), sb2 = new StringBuffer(128);
        sb.delete(0,128);
        sb2.delete(0,128);
        char ch;
        int i=0, len = text.length();

        Vector results = new Vector();
        results.addElement(new Integer(bounds)); // the wrapping width
        // the height value is inserted at index 1 at the end

        for (; i<len; ++i)
            if ((ch = text.charAt(i)) != '\r') {
                if (ch == ' ' || ch == '\n' || ch == '\t') {
                    // The line is flushed before the new word joins it when both together, less
                    // one space, reach bounds; the flushed line keeps the separator that followed
                    // its last word.
                    if ((stringWidth(sb2.toString() + sb.toString()) - spaceWidth)
                            >= bounds) {

                        results.addElement(sb.toString());
                        sb.delete(0,127);
                    }
                    sb.append(sb2); // copy the word we processed so far

                    // The separator stays after the word, except a newline, which ends the line.
                    if (ch != '\n') // we want just 1 space in front of the next word
                        sb.append(ch);
                    else {
                        results.addElement(sb.toString());
                        sb.delete(0,127);
                    }
                    sb2.delete(0,127);
                }
                else {
                    sb2.append(ch);
                }
            }

        // we should have the last word in sb2, and all other words in sb.

        if (stringWidth(sb2.toString()+sb.toString()) > bounds){
            results.addElement(sb.toString());
            results.addElement(sb2.toString());
        }
        else {
            sb.append(sb2); // copy the word we processed so far
            results.addElement(sb.toString());
        }

        // results holds bounds plus one entry per line, so size()-1 is the line count: three lines
        // with charHeight 11 give a height of 33.
        int wrapHeight = charHeight*(results.size()-1);
        // Inserting at index 1 moves the lines to start at index 2, which is where drawLines and
        // getWrapHeight expect them.
        results.insertElementAt(new Integer(wrapHeight), 1);
        return results;
    }



    /**
     * Takes a Vector from wrapText and draws its lines from index 2 downwards, one charHeight
     * apart, with the static wrapping flag set so drawString culls lines off the top and near the
     * bottom.
     */
    final void drawLines(Graphics g, Vector wrappedText, int x, int y, int align) {

        if (wrappedText.isEmpty())
            return;

        wrapping = true;
        int wrapWidth = 0, xx = x;
        // HCENTER centers each line inside the wrap width stored at index 0; any other align is
        // passed to drawString as its DIR, where only RIGHT differs from LEFT.
        if (align == Graphics.HCENTER) {
            wrapWidth = getWrapWidth(wrappedText);
        }

        int u = wrappedText.size();
        for (int i=2; i < u; i++) {
            if (align == Graphics.HCENTER) {
                drawStringMiddle(g, (String)wrappedText.elementAt(i), x,
                        y+(i-2)*charHeight, wrapWidth, charHeight);
            }
            else {
                drawString(g, (String)wrappedText.elementAt(i), xx, y+(i-2)*charHeight, align);
            }
        }
        // Cleared again so ordinary drawString calls elsewhere skip the extra culling.
        wrapping = false;
    }

    /**
     * A line is visible when it starts at or above the screen's bottom edge and its bottom lies
     * below the top edge.
     */
    private boolean isVisibleY (int y) {
        if (y > MenuDialog.screenHeight)
            return false;
        if (y + charHeight <= 0)
            return false;
        return true;
    }

    private static int getWrapWidth(Vector wrapped) {
        // Vectors with fewer than two entries count as having no width or height.
        if (wrapped.size() < 2)
            return 0;

        return ((Integer)wrapped.elementAt(0)).intValue();
    }

    static int getWrapHeight(Vector wrapped) {
        if (wrapped.size() < 2)
            return 0;

        return ((Integer)wrapped.elementAt(1)).intValue();
    }

    /** for convenience, may wrap this some other way later. */
    final void drawStringCentered(Graphics g, String text, int x, int y) {
        // drawString leaves the clip at the full screen, so the caller's clip is saved here and
        // restored afterwards.
        int cX = g.getClipX();
        int cY = g.getClipY();
        int cW = g.getClipWidth();
        int cH = g.getClipHeight();
        // x is the center; the text starts half its stringWidth to the left.
        drawString(g, text,x - (stringWidth(text)/2), y, Graphics.LEFT);
        g.setClip(cX, cY, cW, cH);
    }

    /**
     * Greedy word wrap without a wrapText Vector: each character's charWidth2 is added to the line
     * width, and when it passes bounds the break moves back to the last space; a line with no
     * space is cut at the last character that fits. The lines are then drawn top to bottom by
     * translating the Graphics origin, and their count is returned.
     */
    public final int drawWrappedText(Graphics g, String text, int x, int y, int bounds
    )
    {
        int sStart = 0;
        int sEnd = 0;
        int inW = 0;
        int lineW = 0;
        int ol = 0;
        int absX =0;
        int absY =0;
        try {
            absX = g.getTranslateX();
            absY = g.getTranslateY();
            Vector lines = new Vector();
            inW = bounds;
            ol = 0;
            // Worked example: "ab cd" with bounds 20 and every width 6 overflows at 'c' (24),
            // steps back to the space at index 2, and yields "ab" and "cd".
            while (sEnd < text.length()) {
                char ch = text.charAt(sEnd);
                if ('\n' == ch) {   // newline
                    lines.addElement(text.substring(sStart, sEnd));
                    lineW = 0;
                    sStart = sEnd + 1;
                }
                else {
                    lineW += charWidth2(ch);
                    if (lineW > inW) {
                        ol = sEnd;
                        while (true) {
                            if (' ' == ch)
                                break;
                            sEnd--;

                            ch = text.charAt(sEnd);
                            // No space between line start and overflow: return to the overflowing
                            // character and drop characters from the end until the line fits, e.g.
                            // "abcd" with bounds 10 and widths 6 overflows at 'b' (12), subtracts
                            // 6 and breaks after 'a'.
                            if (sEnd<=sStart) {
                                // no space in this line: cut the word where it fits
                                sEnd = ol;

                                while (lineW  >inW && sEnd > sStart) {
                                    lineW -= charWidth2(text.charAt(sEnd));
                                    sEnd--;

                                }
                                break;
                            }
                        }


                        // A break on a space leaves that space out of both lines, since the next
                        // line starts after it.
                        lines.addElement(text.substring(sStart, ' ' == text.charAt(sEnd) ? sEnd : sEnd + 1));

                        lineW = 0;
                        sStart = sEnd + 1;
                    }
                }
                sEnd++;
                // After the last character the rest becomes the final line; text ending in '\n'
                // adds an empty last line.
                if (sEnd >= text.length())
                    lines.addElement(text.substring(sStart, sEnd));
            }
            Enumeration e = lines.elements();
            boolean skip = true;
            Graphics gr = g;
            int xx = x;
            int yy = y;
            do {

                // The first translate moves the origin to (x, y), each later one moves it down by
                // charHeight, and each line is drawn at the new origin; one extra translate runs
                // before the loop finds no more lines.
                g.translate(xx,yy);
                if (!e.hasMoreElements())
                    break;
                drawString( gr,(String) e.nextElement(), 0, 0,Graphics.LEFT);
                if (skip) {
                    gr = g;
                    xx = 0;
                    yy = charHeight;
                    skip = false;
                }
            }
            while (true);
            // Undoes every translate, however many ran, by returning to the translation recorded
            // on entry.
            g.translate(absX-g.getTranslateX(),absY-g.getTranslateY());
            return lines.size();
        } catch (Throwable e1) { g.translate(absX-g.getTranslateX(),absY-g.getTranslateY());
                com.altatro.redstar.client.extra.LogMidlet.log("drawWrapped "+ text+" "+" "+e1);
                e1.printStackTrace();
        com.altatro.redstar.client.extra.LogMidlet.log("sStart: "+sStart+", sEnd: "+sEnd+" inW: "+ inW);
        return 0; }
    }


    /**
     * Counts lines with breaking like drawWrappedText, measuring with the Graphics font when uf is
     * true and with charWidth2 otherwise; bounds 0 turns wrapping off, so only newlines and the
     * end of the text count, and empty text counts 0.
     */
    public final int countLines(Graphics g, String text, int bounds, boolean uf)
    {
        int sStart = 0;
        int sEnd = 0;
        int inW = 0;
        int lineW = 0;
        int linesNum = 0;

        int ol = 0;

        inW = bounds;
        ol = 0;
        while( sEnd < text.length() )
        {

            char ch = text.charAt(sEnd );
            if ( '\n' == ch ) // newline
            {
                linesNum++;

                lineW = 0;
                sStart = sEnd + 1;
            }
            else
            {
                lineW += uf?g.getFont().charWidth(ch):charWidth2(ch) ;

                if ( lineW > inW && inW!=0 )
                {
                    ol = sEnd;

                    while( true )
                    {
                        if ( ' ' == ch )
                            break;
                        sEnd--;

                        ch = text.charAt( sEnd );
                        // Without a space the break is taken at the overflowing character itself,
                        // with no trimming, so the next line starts after it; drawWrappedText
                        // instead trims until the line fits.
                        if ( sEnd <= sStart )
                        {
                            // no space in this line: break where the width was exceeded
                            sEnd = ol ;
                            break;
                        }
                    }
                    linesNum++;

                    lineW = 0;
                    sStart = sEnd + 1;

                }
            }

            sEnd++;
            // Text ending in '\n' counts one more, empty, line, as in drawWrappedText.
            if (sEnd >= text.length())
                linesNum++;
        }
        return linesNum;
    }




    /**
     * align is not used: the text is always wrapped into w pixels starting at x - w/2, so x marks
     * the middle of the box, and the drawn line count is returned.
     */
    public final int  drawStringAligned (Graphics g, String strA, int x, int y, int w, int align)
    {
        return drawWrappedText(g,strA, x - (w>>1), y,  w);
    }

    /**
     * Replaces the font clip box used by every glyph draw, keeping the previous box in the single
     * saved slot.
     */
    public final void pushClip(int x, int y, int w, int h){
        savedClipX = this.clipX;
        savedClipY = this.clipY;
        savedClipWidth = this.clipWidth;
        savedClipHeight = this.clipHeight;
        this.clipX=x;
        this.clipY=y;
        this.clipWidth=w;
        this.clipHeight=h;
    }

    /**
     * Restores the box from the last pushClip; calling it twice in a row restores the same box
     * both times.
     */
    public final void popClip(){
        this.clipX = this.savedClipX;
        this.clipY = this.savedClipY;
        this.clipWidth = this.savedClipWidth;
        this.clipHeight = this.savedClipHeight;
    }
}
