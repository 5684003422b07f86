/*
 * Reads signed Java values as unsigned: a long as a BigInteger in [0, 2^64), an int as a long.
 */
package com.welronix.util;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class NumberUtil
{
    public static BigInteger getPositiveBigInteger(long val)
    {
        byte[] v = ByteBuffer.allocate(8).putLong(val).array();
        return new BigInteger(1, v);
    }

    public static long getUnsignedInt(int val)
    {
        return (long) val & Integer.MAX_VALUE * 2L + 1;
    }
}
