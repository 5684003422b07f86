// Stand-in for the Tapjoy SDK's TJStatus: a yes or no privacy setting.
package com.tapjoy;

public enum TJStatus {
	FALSE, TRUE
}
