// Stand-in for brainCloud's AuthenticationType (braincloud-java): a kind of credential.
package com.bitheads.braincloud.client;

public enum AuthenticationType {
	Google
}
