/*
 * Declares an empty final class in the ads package with no fields or methods.
 */
package com.welronix.ads;

public final class InterstitialAdPoint$$ExternalSyntheticBackport0 {
}
