/*
 * Immutable value for one brainCloud event, built either for sending or from a received JSON
 * object.
 */
package com.welronix.pbachallenge.gameservices.braincloud;

import org.json.JSONException;
import org.json.JSONObject;

public class BrainCloudEvent
{
	public final JSONObject eventData;
	public final String eventType;
	public final String toPlayerId;
	public final String evId;
	public final boolean receivedRealtime;
	public final String fromPlayerId;
	public final long createdAt;

	/**
	 * Only recipient, type and data are set; SendEvent reads just these three fields.
	 */
	public BrainCloudEvent(final String eventType, final String toPlayerId, final JSONObject eventData)
	{
		createdAt = 0;
		fromPlayerId = null;
		this.toPlayerId = toPlayerId;
		this.eventType = eventType;
		evId = null;
		this.eventData = eventData;
		this.receivedRealtime = false;
	}

	public BrainCloudEvent(final JSONObject event, final boolean wasRtt) throws JSONException
	{
		// A missing key throws JSONException, so a partly filled event is never built; wasRtt
		// records whether the event came over the real-time connection.
		createdAt = event.getLong("createdAt");
		fromPlayerId = event.getString("fromPlayerId");
		toPlayerId = event.getString("toPlayerId");
		eventType = event.getString("eventType");
		evId = event.getString("evId");
		eventData = event.getJSONObject("eventData");
		receivedRealtime = wasRtt;
	}
}
