// Stand-in for brainCloud's IServerCallback (braincloud-java): the answer to one request.
package com.bitheads.braincloud.client;

import org.json.JSONObject;

public interface IServerCallback {
	void serverCallback(ServiceName serviceName, ServiceOperation serviceOperation, JSONObject jsonData);

	void serverError(ServiceName serviceName, ServiceOperation serviceOperation, int statusCode, int reasonCode, String jsonError);
}
