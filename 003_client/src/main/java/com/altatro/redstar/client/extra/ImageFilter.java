package com.altatro.redstar.client.extra;

import javax.microedition.lcdui.Image;

public final class ImageFilter
{
	
	/**
	 * Applies a pixel filter to each pixel in an image.
	 */
	public static final Image applyFilter( Image image, final PixelFilter filter ) {
		int width, height, y, x;
		int[] rgb;
		Image newimg;
		newimg = image;
		width = image.getWidth();
		height= image.getHeight();
		
		rgb = new int[width*height];
		try
		{
			/*
			 * Transfer pixels into an RGB int array (i.e. the filter buffer),
			 * then apply the filter to each pixel, then transfer the result
			 * back into newimg
			 */
			image.getRGB(rgb,	//	rgb int array
				0,				//	offset
				width,			//	scanlength
				0,				//	startx
				0,				//	starty
				width,			//	width of area to transfer
				height);		//	height..
			
			for( y = 0; y < height; y++ )
				for( x = 0; x < width; x++) {
					int i = ( y * width ) + x;
					rgb[i] = filter.filterPixel( rgb[i], x, y );
				}
			
			/*
			 * A new image is returned rather than manipulating 'image' in place.
			 */
			newimg = Image.createRGBImage (rgb, width, height, true);
		}
		catch( Exception e )
		{
		}
		
		System.gc();
		
		return newimg;
	}
}
