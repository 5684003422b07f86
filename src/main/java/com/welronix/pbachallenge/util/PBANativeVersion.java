/*
 * Holds the native build's version stamp as a single string constant.
 */
package com.welronix.pbachallenge.util;

public class PBANativeVersion {
    public static final String NATIVE_VERSION = "2024-05-22 12:40:09.445";
}
