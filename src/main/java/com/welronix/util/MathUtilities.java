/*
 * Small integer and angle helpers: table-based factorials and binomials, display rounding, angle
 * wrapping and conversion, and power-of-two bit tricks.
 */
package com.welronix.util;

public class MathUtilities {
    /**
     * Holds 0! through 12!, the largest factorials that fit in an int. factorial indexes this
     * table directly, so any n outside 0..12 throws.
     */
    private static final int[] factorials = new int[] { 1, 1, 2, 6, 24, 120, 720, 5040, 40320, 362880, 3628800, 39916800, 479001600 };

	public static int binomial(int n, int k)
	{
		int top;
		int bottom;
		// Multiplies (max(k,m)+1) through n, then divides by min(k,m)!. For binomial(5,2), m is 3,
		// the product is 4*5=20, and dividing by 2! gives 10.
		int m = n - k;
		if (k > m)
		{
			top = k + 1;
			bottom = factorial(m);
		}
		else
		{
			top = m + 1;
			bottom = factorial(k);
		}
		
		int toReturn = 1;
		while (top <= n)
		{
			toReturn *= top;
			top++;
		}
		return toReturn / bottom;
	}
	public static int factorial(int n)
	{
	    return factorials[n];
	}

	/**
	 * Values up to 10 stay exact, values up to 50 round to the nearest 5 and values up to 100 to
	 * the nearest 10. Larger values are scaled down first: for 467 the divisor is 10, 46 rounds to
	 * 45, giving 450.
	 */
	public static int roundDynamic(int value)
	{
	    if (value < 0)
	    {
	        return -roundDynamic(-value);
	    }
	    else if (value <= 10)
	    {
	        return value;
	    }
	    else if (value <= 50)
	    {
	        return Math.round(.2f * value) * 5;
	    }
	    else if (value <= 100)
	    {
	        return Math.round(.1f * value) * 10;
	    }
	    else
	    {
	        int leadingDigit = (int)Math.round(Math.pow(10, (int)(Math.log10(value) - 1)));
	        return leadingDigit * roundDynamic(value / leadingDigit);
	    }
	}

	public static float clampAngleDeg(float angle) {
		// Wraps the angle into [-180, 180), so 190 becomes -170.
		if (angle < -180 || angle >= 180)
			return angle - (float)Math.floor((angle + 180) / 360) * 360;
		else
			return angle;
	}

	public static float convertDegreesToRadians(float angle)
	{
        return (float)(angle * Math.PI / 180);
	}

	public static float convertRadiansToDegrees(float angle)
	{
        return (float)(angle / Math.PI * 180);
    }
	public static boolean isPowerOfTwo(int n) {
		// Also returns true for 0.
		return (n & (n-1)) == 0;
	}
	public static int log2(int n) {
		if (n < 2)
			return 0;
		int i = 0;
		// Counts right shifts until 1 remains, which gives the floor of log2; 12 gives 3.
		while (n != 1) {
			n >>= 1;
			i++;
		}
		return i;
	}
	
	/**
	 * Returns the smallest power of two that is not less than the specified number (1 for numbers below 2)
	 */
	public static int nextPowerOfTwo(int n) {
		if (n < 2) {
			return 1;
		}
		// Decrementing first keeps exact powers unchanged. The shifts then set every bit below the
		// highest one, so 17 becomes 16, then 31, then 32.
		n--;
		n |= n >> 1;
		n |= n >> 2;
		n |= n >> 4;
		n |= n >> 8;
		n |= n >> 16;
		n++;
		return n;
	}
}
