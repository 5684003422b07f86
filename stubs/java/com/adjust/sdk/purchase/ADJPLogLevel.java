// Stand-in for the Adjust purchase SDK's ADJPLogLevel.
package com.adjust.sdk.purchase;

public enum ADJPLogLevel {
	VERBOSE
}
