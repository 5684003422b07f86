/*
 * Exposes one permission name constant, nested under a permission class.
 */
package com.amazon.ags;

public final class Manifest {
    public static final class permission {
        public static final String PAYMENT_BROADCAST_PERMISSION="com.welronix.PAYMENT_BROADCAST_PERMISSION";
    }
}
