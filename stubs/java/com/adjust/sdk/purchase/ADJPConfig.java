// Stand-in for the Adjust purchase SDK's ADJPConfig. Nothing is sent to Adjust here, so the
// settings are only taken.
package com.adjust.sdk.purchase;

public class ADJPConfig {
	public ADJPConfig(String appToken, String environment) {
	}

	public void setLogLevel(ADJPLogLevel logLevel) {
	}
}
