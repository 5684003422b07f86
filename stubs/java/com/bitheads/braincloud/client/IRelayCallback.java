// Stand-in for brainCloud's IRelayCallback (braincloud-java): a message through the relay.
package com.bitheads.braincloud.client;

public interface IRelayCallback {
	void relayCallback(int netId, byte[] data);
}
