package com.altatro.Math;

/**
 * 16.16 fixed point math on int (65536 = 1.0).
 */
public final class FixedPoint
{
	/** Int to fixed point (5 = 5.0); only -32768..32767 fit. */
	public static int toFixed(int a)
	{
		return a << 16;
	}

	/** Fixed point to int, dropping the fraction (2.6 = 2, -0.3 = -1). */
	public static int toInt(int a)
	{
		return a >> 16;
	}

	public static int mul(int a, int b)
	{
		return (int) ((((long) a) * ((long) b)) >> 16);
	}

	public static int div(int a, int b)
	{
		return (int) ((((long) a) << 16) / b);
	}
}
