// Stand-in for brainCloud's RelayConnectionType (braincloud-java): how to reach a relay server.
package com.bitheads.braincloud.client;

public enum RelayConnectionType {
	TCP
}
