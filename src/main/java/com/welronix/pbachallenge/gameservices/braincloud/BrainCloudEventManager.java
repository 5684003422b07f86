/*
 * Turns brainCloud events into main-thread notifications, and sends or deletes events through the
 * brainCloud event service. initialize creates the single instance, whose constructor subscribes
 * to the real-time connection notification. When that notification fires, the manager registers
 * for real-time events and fetches queued incoming events. Each parsed event is posted as
 * EVENT_RECEIVED_NOTIFICATION with the event under EVENT_KEY. Observers can pass a received event
 * to DeleteEvent to remove it by its id.
 */
package com.welronix.pbachallenge.gameservices.braincloud;

import com.bitheads.braincloud.client.IServerCallback;
import com.bitheads.braincloud.client.ServiceName;
import com.bitheads.braincloud.client.ServiceOperation;
import com.welronix.ui.Director;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.RunnableWith1Parameter;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrainCloudEventManager
{
	private static BrainCloudEventManager instance;

	public static void initialize()
	{
		instance = new BrainCloudEventManager();
	}

	public static BrainCloudEventManager getInstance()
	{
		return instance;
	}

	public static final String EVENT_KEY = "event";
	public static final String EVENT_RECEIVED_NOTIFICATION = "EventManagerEventReceived";
	private static final String TAG = "PBA-brainCloud";

	private BrainCloudEventManager()
	{
		// The observer method is named by the string "onRttConnected", so that private method must
		// keep this exact name even though nothing calls it directly.
		NotificationCenter.getDefaultCenter().addObserver(this, "onRttConnected", "BrainCloudInterfaceRttConnected", null);
	}

	@SuppressWarnings("unused")
	private void onRttConnected(final Notification notification)
	{
		//RTT is connected, register to receive brainCloud events
		BrainCloudInterface.getInstance().getBcWrapper().getRTTService().registerRTTEventCallback(event ->
		{
			try
			{
				parseEvent(event.getJSONObject("data"), true);
			}
			catch(final JSONException ex)
			{
				Log.tagE(TAG, "Error parsing rtt brainCloud event", ex);
			}
		});

		// Also fetches stored incoming events, posted with wasRtt false; every time the connection
		// notification fires, this fetch runs again.
		BrainCloudInterface.getInstance().getBcWrapper().getEventService().getEvents(new IServerCallback()
		{
			public void serverCallback(final ServiceName serviceName, final ServiceOperation serviceOperation, final JSONObject jsonData)
			{
				try
				{
					final JSONObject responseData = jsonData.getJSONObject("data");
					final JSONArray eventsArray = responseData.getJSONArray("incoming_events");

					// A JSON error leaves the loop, so events after a malformed one in the array
					// are not posted.
					for (int i = 0; i < eventsArray.length(); i++)
					{
						final JSONObject eventData = eventsArray.getJSONObject(i);
						parseEvent(eventData, false);
					}
				}
				catch (final JSONException ex)
				{
					Log.tagE(TAG, "Error getting brainCloud events", ex);
				}
			}

			// Fetch errors post nothing and are logged.
			public void serverError(final ServiceName serviceName, final ServiceOperation serviceOperation,
					final int statusCode, final int reasonCode, final String jsonError)
			{
				Log.tagW(TAG, "Error getting brainCloud events. %d %d %s", statusCode, reasonCode, jsonError);
			}

		});
	}

	private void parseEvent(final JSONObject eventJson, final boolean wasRtt) throws JSONException
	{
		// The constructor throws before the post if a field is missing, so a malformed event posts
		// nothing.
		final BrainCloudEvent event = new BrainCloudEvent(eventJson, wasRtt);

		//post the event as a notification
		NotificationCenter.getDefaultCenter().postNotificationOnMainThread(EVENT_RECEIVED_NOTIFICATION, this, Collections.singletonMap(EVENT_KEY, event));
	}

	public void DeleteEvent(final BrainCloudEvent event)
	{
		// Passes a null callback, so the outcome of the delete is not reported anywhere.
		BrainCloudInterface.getInstance().getBcWrapper().getEventService().deleteIncomingEvent(event.evId, null);
	}

	public void SendEvent(final BrainCloudEvent event, final RunnableWith1Parameter<Boolean> callback)
	{
		// With a null callback no server callback is passed and the result is dropped. Otherwise
		// success or failure reaches callback on the main thread as true or false.
		final IServerCallback callbackObject = callback == null ? null : new IServerCallback()
		{

			@Override
			public void serverCallback(ServiceName serviceName, ServiceOperation serviceOperation, JSONObject data)
			{
				Director.runOnMainThread("SendEventSuccess", () -> callback.run(true));
			}

			@Override
			public void serverError(ServiceName serviceName, ServiceOperation serviceOperation, int statusCode,
					int reasonCode, String jsonError)
			{
				Log.tagW(TAG, "Error sending event. " + jsonError);
				Director.runOnMainThread("SendEventError", () -> callback.run(false));
			}
		};

		// A null eventData is sent as the empty JSON object "{}".
		BrainCloudInterface.getInstance().getBcWrapper().getEventService().sendEvent(event.toPlayerId, event.eventType, event.eventData == null ? "{}" : event.eventData.toString(), callbackObject);
	}
}
