/*
 * Per-pixel callback that ImageFilter.applyFilter calls once for every pixel, row by row.
 */
package com.altatro.redstar.client.extra;

public interface PixelFilter {

	/**
	 * Gets the packed ARGB value from getRGB and the pixel's coordinates; the returned value
	 * replaces that pixel.
	 */
	public int filterPixel(int rgb, int x, int y);
}
