package com.altatro.redstar.client.ui;

import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The Class AnimatedText provides several fancy text effects 
 * such as rolling, zooming, popup etc.
 */
public final class AnimatedText
{
	/**
	 * Keyed by the data array itself, and Java arrays hash by identity, so an animation keeps its
	 * state only while the caller passes the same int[] instance each frame. A new array with
	 * equal contents starts the animation over.
	 */
	Hashtable animCache = new Hashtable(5);
	int paddingX;
	int paddingY;

	public AnimatedText(int paddingX, int paddingY)
	{
		this.paddingX = paddingX;
		this.paddingY = paddingY;
	}

	/** 
	 * Attempt to draw given text with given effect.
	 * 
	 * @param g   Graphics object
	 * @param rf  TextRenderer object
	 * @param effect Effect #
	 * @param currentTime Current time
	 * @param text Text to draw
	 * @param data Effect parameters
	 * @param x    X pos
	 * @param y    Y pos
	 * @param fmt  Alignment flags
	 * @return     True if animation is still running, false otherwise
	 */
	public final boolean drawTextEffect(Graphics g, Font2 rf, int effect, int currentTime, String text, int[] data, int x, int y, int fmt)
	{
	    // Wave effects: 2 = vertical wave, 13 = horizontal wave
	    if (effect == 2 || effect == 13)
		{
			/* Full sine period = 2*PI (%2PI) */
			/* Step through sine wave = [data[0] angles per data[1] msec] */
			/* XXX XXX *** TODO: check fixedMul algo & what happens on 16-bit platforms */

			int textW = rf.stringWidth(text);
		    // Justify text
		    if ((fmt & Graphics.HCENTER) != 0) x -= (textW >> 1);
		    else if ((fmt & Graphics.RIGHT) != 0) x -= textW;

	        // Get current position
			int n = currentTime * data[0] / data[1];

			// Each char is placed at x plus the width of the text before it, and its wave phase is
			// one step ahead of the previous char.
			for (int i = 0; i < text.length(); i++)
			{
				// 51471 = Pi/4 in 16.16 fixed point
				int step = fixedMul(51471, fixedFromInt(n + i));	
                int sinus = fixedSin(step);
                // The amplitude is subtracted, so the result runs from -2*amplitude up to 0. With
                // amplitude 8: sin = 1 gives 0 and sin = -1 gives -16. Halving that gives offsets
                // -8..0, so chars only move up, or left for effect 13.
                int sinusVal = fixedFloor(fixedMul(sinus, fixedFromInt(data[2]))) - data[2];
				int char_off = sinusVal >> 1;
				switch (effect)
				{
                    case 2:
		                {
        					rf.drawChar(g, text.charAt(i), x + rf.stringWidth(text.substring(0, i)), y + char_off);
        					break;
		                }
                    case 13:
	                    {
           					rf.drawChar(g, text.charAt(i), x + rf.stringWidth(text.substring(0, i)) + char_off, y);
                			break;
	                    }
				}
			}
			/* data[] params: [0] steps per period, [1] period (ms)
				[2] amplitude */
			return true;
		}
	    // Stretch effect
	    else if (effect == 3)
		{
			Integer animationStart = (Integer)animCache.get(data);
			int textW = rf.stringWidth(text);
			if (animationStart == null)
			{
				/* First time creation of animation - record start
				 * and fetch textWidth. */
				animationStart = new Integer(currentTime);
				animCache.put(data, animationStart);
			}
			// Justify text
			if ((fmt & Graphics.HCENTER) != 0) x -= (textW >> 1);
			else if ((fmt & Graphics.RIGHT) != 0) x -= textW;

			// data[0] is the duration in ms and also a divisor below, so it must be non-zero.
			int dT = currentTime - animationStart.intValue();
			if (dT > data[0])
			{
				// Animation done - remove from cache and let someone else know..
				animCache.remove(data);
				return false;
				
			}

			// Grows from 0 to half the text width. With width 60, duration 300 ms and dT 150:
			// stretch = 15.
			int stretch = dT * (textW >> 1) / data[0];

			// Draw stretched string. Draw top part..
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();

			// The text is drawn in three horizontal bands: top (data[1] px high), bottom (data[3]
			// px high, starting data[2] px lower) and a middle band of data[2] px. The middle band
			// is drawn 2*stretch px left of the other two.
			g.setClip(x + stretch, y, textW - 2 * stretch, data[1]);
			rf.drawString(g, text, x + stretch, y, 4);

			g.setClip(x + stretch, y + data[1] + data[2], textW - 2 * stretch, data[3]);
			rf.drawString(g, text, x + stretch, y, 4);

			g.setClip(x + stretch, y + data[1], textW - stretch, data[2]);
			rf.drawString(g, text, x - stretch, y, 4);

			// Restore clipping
			g.setClip(clipX, clipY, clipW, clipH);
			
			return true;
		}
	    // Zoom / show effects 7..12
	    else if (effect >= 7 && effect <= 12)
		{
			int textW = rf.stringWidth(text);
			// Justify text
			if ((fmt & Graphics.HCENTER) != 0) x -= (textW >> 1);
			else if ((fmt & Graphics.RIGHT) != 0) x -= textW;

			Object animationObjects[] = (Object []) animCache.get(data);
			int perimeter = paddingX * 2 + paddingY * 2;
			int len;
			int coords[][];
			if (animationObjects == null)
			{
			    // animationObjects = [animation start time, animation data sets [][]]
				animationObjects = new Object [2];
				animationObjects[0] = new Integer(currentTime); 
    			len = text.length();
				coords = new int [len][4]; // [x, y, final x, final y]
				int offsets[] = new int [len];
				
    			// Divide perimeter between string's chars
				int delta = perimeter / len;
				// Java's % takes the dividend's sign, so a negative start is shifted into
				// 0..perimeter.
				int offsetT = new Random().nextInt() % perimeter;
				if (offsetT < 0) offsetT += perimeter;
				
    			for (int i = 0; i < len; i++)
    			{
    				offsets[i] = offsetT;
    				// The start is below perimeter and later steps add at most (len-1)*delta <
    				// perimeter, so one subtraction is enough to wrap.
    				if (offsets[i] >= perimeter) offsets[i] -= perimeter;
    				
    				offsetT += delta;
    			}

    			// Set initial coords
    			for (int i = 0; i < len; i++)
    			{
    				// origin on the perimeter
    			    if (effect == 7 || effect == 8)
    				{
    					// Offsets walk four segments in turn: top edge (y = -font height), right
    					// (x = paddingX), bottom (y = paddingY), left (x = -char width). These
    					// coordinates do not depend on x or y.
    					if (offsets[i] >= paddingX * 2 + paddingY)
    					{
    						coords[i][0] = - rf.charWidth(text.charAt(i));
    						coords[i][1] = paddingX * 2 + paddingY * 2 - offsets[i];
    					}
    					else if (offsets[i] >= paddingX + paddingY)
    					{
    						coords[i][0] = paddingX * 2 + paddingY - offsets[i];
    						coords[i][1] = paddingY;
    					}
    					else if (offsets[i] >= paddingX)
    					{
    						coords[i][0] = paddingX;
    						coords[i][1] = offsets[i] - paddingX;
    					}
    					else
    					{
    						coords[i][0] = offsets[i];
    						coords[i][1] = - rf.height;
    					}
    				}
    				else if (effect == 11 || effect == 12)
        			// origin - mid top:
         				{
        				// Every char starts at the x where the middle char of the text sits.
        				coords[i][0] = x + rf.stringWidth(text.substring(0, len >> 1));
        				coords[i][1] = y;
         				}
        			// origin - points
         			else
         			{
           				coords[i][0] = offsets[i];
           				coords[i][1] = y;	/* FIXME: ***XXX *** TODO: font line spacing */
         			}
         			
        			/* Remap destination points back to source, if 'out' effect : */
        			coords[i][2] = x + rf.stringWidth(text.substring(0, i));
        			coords[i][3] = y;
        			// For 'out' effects start and destination are swapped, so chars leave their
        			// text positions and move toward the origin.
        			if (effect == 8 || effect == 10 || effect == 12)
        			{
        				coords[i][2] = coords[i][0];
        				coords[i][3] = coords[i][1];
        				coords[i][0] = x + rf.stringWidth(text.substring(0, i));
        				coords[i][1] = y;
        			}
    			}
    			
				animationObjects[1] = coords;
				animCache.put(data, animationObjects);
			}
			else
			{
				coords = (int [][]) animationObjects [1];
			}
			
			int dT = currentTime -((Integer)animationObjects[0]).intValue();
			if (dT > data[0])
			{
				// Animation done - remove from cache and let someone else know..
				animCache.remove(data);
				return false;
			}

			for (int i = 0; i < coords.length; i++)
			{
				rf.drawChar(g, text.charAt(i), coords[i][0], coords[i][1]);

				// Don't calculate new position if dT == data[0] (avoid division by zero)
				if (dT != data[0])
				{
					// Moves by the remaining distance divided by the remaining ms, using integer
					// division. For example, 100 px left with 50 ms to go gives a 2 px step in
					// this call.
					coords[i][0] += (coords[i][2] - coords[i][0]) / (data[0] - dT);
					coords[i][1] += (coords[i][3] - coords[i][1]) / (data[0] - dT);
				}
			}
			
 			animCache.put(data, animationObjects);
 			return true;
		}
	    // Char drop effect
	    else if (effect == 16)
	    {
	        // data[0] = duration, [1] = origin x, [2] = origin y, [3] != 0 draws chars still at origin
			int textW = rf.stringWidth(text);
			// Justify text
			if ((fmt & Graphics.HCENTER) != 0) x -= (textW >> 1);
			else if ((fmt & Graphics.RIGHT) != 0) x -= textW;

	        Object animationObjects[] = (Object []) animCache.get(data);
			int len = text.length();
			int coords[][];
    		if (animationObjects == null)
    		{
                // animationObjects = [animation start time, animation data sets [][]]
    		    animationObjects = new Object [2];
    		    animationObjects[0] = new Integer(currentTime); 
                coords = new int [len][6]; // [origin x, origin y, cur x, cur y, dest x, dest y]
    		    for (int i = 0; i < len; i++)
    		    {
    		        coords[i][0] = data[1];
    		        coords[i][1] = data[2];
    		        coords[i][2] = data[1];
    		        coords[i][3] = data[2];
    		        coords[i][4] = x + rf.stringWidth(text.substring(0, i));
    		        coords[i][5] = y;
    		    }
				animationObjects[1] = coords;
				animCache.put(data, animationObjects);
    		}
			else
			{
				// Fetch coords from cache
				coords = (int [][]) animationObjects [1];
			}

    	    // Each char moves only during its own slot of delta ms; 1000 ms over 10 chars gives
    	    // 100 ms per char. data[0] must be at least the text length, or delta is 0 and the
    	    // division below fails.
    	    int delta = data[0] / len;
    		for (int i = 0; i < len; i++)
    		{
    		    // Chars still sitting at the origin are skipped unless data[3] is non-zero.
    		    if (data[3] != 0 || ((coords[i][0] != coords[i][2]) || (coords[i][3] != coords[i][1])))
                    rf.drawChar(g, text.charAt(i), coords[i][2], coords[i][3]);
                
    		    if (i * delta <= currentTime - ((Integer)animationObjects[0]).intValue() && (i + 1) * delta > currentTime - ((Integer)animationObjects[0]).intValue())
    		    {
        		    coords[i][2] = coords[i][0] + (coords[i][4] - coords[i][0]) * (currentTime - ((Integer)animationObjects[0]).intValue() - i * delta) / delta;   // Advance to nearest final position
        		    coords[i][3] = coords[i][1] + (coords[i][5] - coords[i][1]) * (currentTime - ((Integer)animationObjects[0]).intValue() - i * delta) / delta;
        		    
                    // If one ms later falls outside this char's slot, it snaps to its destination,
                    // so rounding cannot leave it short.
                    if (i * delta > currentTime + 1 - ((Integer)animationObjects[0]).intValue() || (i + 1) * delta <= currentTime + 1 - ((Integer)animationObjects[0]).intValue())
                    {
                        // Immediate positioning
                        coords[i][2] = coords[i][4];
                        coords[i][3] = coords[i][5];
                    }
        		}
        		else if ((i + 1) * delta <= currentTime - ((Integer)animationObjects[0]).intValue())
        		{
        		    coords[i][2] = coords[i][4];
        		    coords[i][3] = coords[i][5];
        		}
    		}
    		
    		// The final frame is drawn before false is returned.
    		if (currentTime - ((Integer)animationObjects[0]).intValue() >= data[0])
    		{
                // Animation done - remove from cache and let someone else know..
    		    animCache.remove(data);
    		    return false; 
    		}
    		else
    		    return true;
	    }
	    return true;
	}

	/**
	 * FIXED POINT MATH: Calculate sin(x) when x (and return value) is 
	 * 16.16 bits fixed point (e.g. Math.sin() but without using floats).
	 * 
	 * Uses a 5th degree polynomial to approximate sin().
	 * Normalizes x to first 90 degrees of sine wave and remaps again.
	 * All values shifted by 16 bits for maximum precision (65536 = 1.0).
	 * 
     * @param x Angle where to return function value (angles in radians * 65536)
	 * 
	 * @return  Value of sinusoid at angle 'value' (16-bit fixed point, 65536 = 1.0)
	 */
	private static int fixedSin(int x){
		// Normalize
		x %= 411774;	// (2*PI * 65536)
		// Java's % keeps the sign of x, so negative angles need shifting into 0..2*PI.
		if (x < 0) 
			x += 411774;

		int sign = 1;

		// 90 degrees -> sine's highest point
		if (x > 102943 && x <= 205887)
            x = 205887 - x;
		// 180 degrees
		else if (x > 205887 && x <= 308830){
			x = x - 205887;
			sign = -1;
		}
		// 270 degrees
		else if (x > 308830){
			x = 411774 - x;
			sign = -1;
		}

        // x squared, reused for the x^3 and x^5 terms; -10882 is about -65536/6.
        int val = (fixedMul(x, x));

        // value = x * (65536 + x^2 * (-10882 + x^2 * 498))
        val = fixedMul(x, (65536 + fixedMul(val, (0-10882) + fixedMul(val, 498))));
        return sign * val;
	}
	
    /**
     * Fixed mul.
     *
     * @param a 16 bits fixed decimal point factor
     * @param b 16 bits fixed decimal point factor
     *
     * @return the int product shifted back to standard decimal point position
     */
    private static int fixedMul(int a,int b) {
        // 65536 = 1.0
        long tmp = (((long) a) * ((long) b)) >> 16;
        return (int) tmp;
    }

    /**
     * Strips the fraction from fixed point value leaving the integer part only.
     *
     * @param a 16 bits fixed point value
     *
     * @return integer part (in 32 bits format)
     */
    private static int fixedFloor( int a )
    {
        // 2.6 = 2, -0.3 = -1
    	return a >> 16;
    }

    /**
     * Convert int to fixed (16 bit) format (e.g. 5 = 5.0)
     * 
     * @param a Integer value
     * 
     * @return a int in 16 bit fixed point
     */
    private static int fixedFromInt(int a)
    {
    	// Only -32768..32767 fit; larger values overflow the shift.
    	return a << 16;
    }
}
