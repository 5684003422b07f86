/*
 * Turns UI view trees into JSON event records and hands them to the shared TestLabLogger under
 * event names such as viewUpdated, viewRemoved or buttonClicked. Each view-based log method first
 * checks that the logger is initialized. It then snapshots the view and its whole subtree into
 * nested ViewData objects and asks that snapshot for an event-specific JSON object or list,
 * writing each entry in list order. At construction, ViewData sorts each view into a type string,
 * resolves an ID and computes a window-offset position. A static list of view IDs, filled through
 * addViewToBlackList, suppresses viewUpdated records for matching views.
 */
package com.welronix.ui;

import android.util.Log;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.animation.AnimationSequence;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.control.AbstractButton;
import com.welronix.ui.control.AnimationButton;
import com.welronix.ui.control.ScrollView;
import com.welronix.ui.view.ImageView;
import com.welronix.ui.view.Label;
import com.welronix.util.Point;
import com.welronix.util.Size;
import com.welronix.util.TestLabLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Methods to log JSON 
 */
public class TestLabViewLogger 
{
	private static final String LOG_TAG = "TestLabView";
	
	// Need to have an ArrayList of the views that we don't want logged
	private static List<String> blacklistedViews = new ArrayList<String>();
	
	
	/*
	 * This is a nested class for view data, which provides easy access in constructing JSON
	 */
	private static class ViewData
	{
		private String className;
		private boolean interactive;
		private Point position;
		private Size size;
		/**
		 * uid and parentID are boxed so a missing parent stays null; org.json's put removes a key
		 * whose value is null, so a root view with no superview emits no parentID key.
		 */
		private Integer uid;
		private String viewID;
		private boolean visible;
		private String type;
		private String text;
		private Integer parentID;
		/**
		 * Filled eagerly in the constructor for the entire subtree, whether or not a later call
		 * asks for recursive output.
		 */
		private List<ViewData> subviews = new ArrayList<ViewData>();
		private boolean animated;
		
		/**
		 * Captures the view's state at this moment, so later changes to the view are not
		 * reflected. The type checks run in order and the first match wins: AnimationButton and
		 * the ClickableImageView name test come before the general AbstractButton and ImageView
		 * cases, so those views get animated set to true.
		 */
		ViewData(View view)
		{
			className = view.getClass().getSimpleName();
			interactive = view.isInteractionEnabled();
			position = calculatePosition(view);
			size = view.getSize();
			uid = view.uid;
			viewID = view.getID();
			visible = view.isVisibleOnScreen();
			
			View parentView = view.getSuperview();
			if (parentView != null)
			{
				parentID = parentView.uid;
			}
			if (view instanceof AnimationButton)
	        {
				type = "BUTTON";
				animated = true;
	        }
			else if (className.equalsIgnoreCase("ClickableImageView"))
	        {
				// Matched by simple class name, ignoring case. Any ID the view already had is
				// replaced with the fixed value.
				type = "BUTTON";
				viewID = "CheatButton";
				animated = true;
	        }
			else if (view instanceof AbstractButton)
	        {
				type = "BUTTON";
	        }
	        else if (view instanceof ScrollView)
	        {
	        	type = "SWIPEVIEW";
	        }
	        else if (view instanceof Label)
	        {
	        	type = "LABEL";
    			CharSequence labelText = ((Label) view).getText();
    			if (labelText != null)
    			{
    				text = labelText.toString();
    			}
	        }
	        else if (view instanceof ImageView)
	        {
	        	type = "IMAGE";
	        }
	        else if (view instanceof AnimationView)
	        {
	        	type = "ANIMATION";
	        	animated = true;
	        	AnimationView animationView = (AnimationView) view; 
	        	AnimationSequence animation = animationView.getSequence();
	        	// The sequence name is used only when the view has no ID of its own.
	        	if (viewID == null && animation != null)
	        	{
	        		viewID = animation.getName();
	        	}
	        }	
	        else
	        {
	        	type = "OTHER";
	        }
			
			// Fallback so every record carries an ID. A view with uid 2547 and no other ID gets
			// "GenID_2547", and blacklist lookups see this generated value.
			if(viewID == null)
			{
				viewID = "GenID_" + uid;
			}
			
			// Each child gets its own full snapshot, so one ViewData is built per descendant.
			for (View subView : view.getSubviews())
			{
				ViewData subViewData = new ViewData(subView, uid);
				subviews.add(subViewData);
			}
		}
		
		/**
		 * Used for children so parentID is the enclosing snapshot's uid, overwriting the value the
		 * first constructor read from getSuperview.
		 */
		ViewData(View view, Integer parentID)
		{
			this(view);
			this.parentID = parentID;
		}
		
		/**
		 * Treats the stored position as the anchor point. It subtracts anchor times size to get
		 * the top-left corner, converts that from the superview's space into the window's, then
		 * adds the window's own position. Example: position (100, 200), anchor (0.5, 0.5) and size
		 * 40x60 give a top-left of (80, 170) before conversion; with an identity conversion and a
		 * window at (10, 0), the result is (90, 170).
		 */
		private Point calculatePosition(View view)
		{
			Point resultPosition = new Point();
			Point topLeft = view.getPosition();
			topLeft.subtract(new Point(view.getAnchorX()*view.getWidth() , view.getAnchorY()*view.getHeight()));
			View.convertPoint(topLeft, view.getSuperview(), view.getWindow(), resultPosition);
			// With no window, the converted point is returned without any window offset.
			if (view.getWindow() != null)
			{
				Point windowPosition = view.getWindow().getPosition();
				if (windowPosition != null)
				{
					resultPosition.offset(windowPosition);
				}
			}
			
			
			return resultPosition;
		}
		
		/*
		 * The data about the current view will look like:
		 * {	
		 * 		"className":"ClickableImageView",
		 * 		"viewID":"CheatButton",
		 * 		"uid":2547,
		 * 		"parentID":1234,
		 * 		"text":"Hello World",
		 * 		"type":"BUTTON",
		 * 		"visible":true,
		 * 		"interactive":true,
		 * 		"animated":true,
		 * 		"position": {
		 * 			"x":0,
		 * 			"y":852
		 * 		},
		 * 		"size": {
		 * 			"width":640,
		 * 			"height":960
		 * 		}
		 * }
		 */
		private JSONObject getSimpleUpdatedJson() throws JSONException
		{
			// Non-label views, and labels with null text, leave text null, so no text key is
			// written.
			JSONObject viewDataJSON = new JSONObject();

			viewDataJSON.put("className", className);
			viewDataJSON.put("viewID", viewID);
			viewDataJSON.put("uid", uid);
			viewDataJSON.put("parentID", parentID);
			viewDataJSON.put("type", type);
			viewDataJSON.put("text", text);
			viewDataJSON.put("visible", visible);
			viewDataJSON.put("interactive", interactive);
			viewDataJSON.put("animated", animated);
			JSONObject positionJSON = new JSONObject();
			positionJSON.put("x", position.x);
			positionJSON.put("y", position.y);
			viewDataJSON.put("position", positionJSON);
			
			JSONObject sizeJSON = new JSONObject();
			sizeJSON.put("width", size.width);
			sizeJSON.put("height", size.height);
			viewDataJSON.put("size", sizeJSON);
		
			return viewDataJSON;
		}
		
		/*
		 * This loops through the parent and all its children and returns the updated json definitions for each item.
		 */
		List<JSONObject> getUpdatedJson(boolean recursive)
		{
			// Children's records come before the parent's. A view skipped as IMAGE or blacklisted
			// still contributes its children when recursive. A JSONException stops the walk and
			// returns whatever was collected up to that point.
			List<JSONObject> updatedJson = new ArrayList<JSONObject>();
			try
			{
				if (recursive)
				{
					for (ViewData subviewData : subviews)
					{
						List<JSONObject> subviewUpdatedJson = subviewData.getUpdatedJson(true);
						updatedJson.addAll(subviewUpdatedJson);
					}
				}

				// If type is not image and the current view isn't blacklisted then we add it
				if (!(type.equalsIgnoreCase("IMAGE")) && !viewIsBlacklisted(viewID))
				{
					JSONObject simpleUpdatedJson = getSimpleUpdatedJson();
					updatedJson.add(simpleUpdatedJson);
				}
				
			}
			catch (JSONException jsonException)
			{
				Log.e(LOG_TAG, "Problem forming JSON", jsonException);
			}
			return updatedJson;
		}
		
		private boolean viewIsBlacklisted(String viewID)
		{
			return blacklistedViews.contains(viewID);
		}
		
		
		/*
		 * If you know where something is being removed, just use uid and parentID together. 
		 * If you want a general idea of what is being removed maybe involve type too.
		 */
		private JSONObject getSimpleRemovedJson() throws JSONException
		{
			JSONObject processedView = new JSONObject();
			
			processedView.put("uid", uid);
			processedView.put("parentID", parentID); 
			processedView.put("type", type);
			
			return processedView;
		}
		
		List<JSONObject> getRemovedJson(boolean recursive)
		{
			// Same children-first order as getUpdatedJson, but with no type or blacklist filter:
			// every node in the subtree yields a uid, parentID and type record.
			List<JSONObject> updatedJson = new ArrayList<JSONObject>();
			try
			{
				if (recursive)
				{
					for (ViewData subviewData : subviews)
					{
						List<JSONObject> subviewUpdatedJson = subviewData.getRemovedJson(true);
						updatedJson.addAll(subviewUpdatedJson);
					}
				}

				JSONObject simpleRemovedJson = getSimpleRemovedJson();
				updatedJson.add(simpleRemovedJson);
			}
			catch (JSONException jsonException)
			{
				Log.e(LOG_TAG, "Problem forming JSON", jsonException);
			}
			return updatedJson;
		}

		private JSONObject getSimpleAnimationFinishedJson(String sequenceName) throws JSONException
		{
			JSONObject processedView = new JSONObject();
			
			processedView.put("uid", uid);
			processedView.put("parentID", parentID);
			processedView.put("sequenceName", sequenceName);
			processedView.put("type", type);
			
			JSONObject positionJSON = new JSONObject();
			positionJSON.put("x", position.x);
			positionJSON.put("y", position.y);
			processedView.put("position", positionJSON);
			
			JSONObject sizeJSON = new JSONObject();
			sizeJSON.put("width", size.width);
			sizeJSON.put("height", size.height);
			processedView.put("size", sizeJSON);
			
			return processedView;
		}
		
		List<JSONObject> getAnimationFinishedJson(String sequenceName, boolean recursive)
		{
			// Unlike the other recursive builders, this one puts the parent's record first and the
			// children after it. Every descendant is tagged with the same sequenceName.
			List<JSONObject> updatedJson = new ArrayList<JSONObject>();
			try
			{
				JSONObject simpleAnimationFinishedJson = getSimpleAnimationFinishedJson(sequenceName);
				updatedJson.add(simpleAnimationFinishedJson);
				
				if (recursive)
				{
					for (ViewData subviewData : subviews)
					{
						List<JSONObject> subviewUpdatedJson = subviewData.getAnimationFinishedJson(sequenceName, true);
						updatedJson.addAll(subviewUpdatedJson);
					}
				}

			}
			catch (JSONException jsonException)
			{
				Log.e(LOG_TAG, "Problem forming JSON", jsonException);
			}
			return updatedJson;
		}
		
		/* Note not recursive */
		private JSONObject getAnimationUpdatedJson(String oldSequenceName, String newSequenceName, boolean sequenceLooped)
		{
			// On a JSONException, the error is logged and the partly filled object is still
			// returned, so this and the other single-object builders never return null.
			JSONObject processedView = new JSONObject();
			
			try
			{
				processedView.put("uid", uid);
				processedView.put("parentID", parentID);
				processedView.put("oldSequence", oldSequenceName);
				processedView.put("newSequence", newSequenceName);
				processedView.put("newSequenceLoops", sequenceLooped);
			}
			catch (JSONException jsonException)
			{
				Log.e(LOG_TAG, "Problem forming JSON", jsonException);
			}
			
			return processedView;
		}
		
		/**
		 * Carries position but no size, unlike the position/size record.
		 */
		private JSONObject getButtonClickedJson()
		{
			JSONObject processedView = new JSONObject();
			try
			{
				processedView.put("uid", uid);
				processedView.put("parentID", parentID);
				processedView.put("type", type);
				
				JSONObject positionJSON = new JSONObject();
				positionJSON.put("x", position.x);
				positionJSON.put("y", position.y);
				processedView.put("position", positionJSON);	
			}
			catch (JSONException jsonException)
			{
				Log.e(LOG_TAG, "Problem forming JSON", jsonException);
			}
			return processedView;
		}

		private JSONObject getSimplePositionSizeChangedJson() throws JSONException
		{
			JSONObject processedView = new JSONObject();
			processedView.put("uid", uid);
			processedView.put("parentID", parentID); 
			processedView.put("type", type);
			
			JSONObject positionJSON = new JSONObject();
			positionJSON.put("x", position.x);
			positionJSON.put("y", position.y);
			processedView.put("position", positionJSON);
		
			JSONObject sizeJSON = new JSONObject();
			sizeJSON.put("width", size.width);
			sizeJSON.put("height", size.height);
			processedView.put("size", sizeJSON);
			
			return processedView;
		}
		
		private List<JSONObject> getPositionSizeChangedJson(boolean recursive)
		{
			// Children first, then the view, with no type or blacklist filtering.
			List<JSONObject> updatedJson = new ArrayList<JSONObject>();
			try
			{
				if (recursive)
				{
					for (ViewData subviewData : subviews)
					{
						List<JSONObject> subviewUpdatedJson = subviewData.getPositionSizeChangedJson(true);
						updatedJson.addAll(subviewUpdatedJson);
					}
				}
				JSONObject simplePositionSizeChangedJson = getSimplePositionSizeChangedJson();
				updatedJson.add(simplePositionSizeChangedJson);
			}
			catch (JSONException jsonException)
			{
				Log.e(LOG_TAG, "Problem forming JSON", jsonException);
			}
			return updatedJson;
		}

		/**
		 * Identity fields only; no geometry or visibility.
		 */
		private JSONObject getViewCreatedJson()
		{
			JSONObject processedView = new JSONObject();
			try
			{
				processedView.put("uid", uid);
				processedView.put("className", className);
				processedView.put("parentID", parentID); 
				processedView.put("type", type);
			}
			catch (JSONException jsonException)
			{
				Log.e(LOG_TAG, "Problem forming JSON", jsonException);
			}
			return processedView;
		}
	}
	
	
	/**
	 * This method takes in the view that was removed. 
	 * The method fetches all the views that were removed and logs them.
	 */
	public static void logViewRemoved(View view, boolean recursive)
	{
		TestLabLogger logger = TestLabLogger.getInstance();
		// Every method taking a view returns silently here when the logger is not initialized, so
		// no snapshot is built unless output can be written.
		if (!logger.isInitialized())
		{
			return;
		}
		
		// parentID is read from getSuperview at call time, so a view that is already detached
		// reports no parentID on its root record.
		ViewData removedViewData = new ViewData(view);
		List<JSONObject> removed = removedViewData.getRemovedJson(recursive);
		for (JSONObject processedView : removed)
		{
			logger.writeJson("viewRemoved", processedView);
		}
	}
	
	/*
	 * This method takes in the view that has finished animating. 
	 * The method fetches all the views that were affected by the animation and logs them.
	 */
	public static void logAnimationFinished(AnimationView view, boolean recursive)
	{
		TestLabLogger logger = TestLabLogger.getInstance();
		if (!logger.isInitialized())
		{
			return;
		}
		
		// When the view has no sequence, the literal string "null" is written rather than omitting
		// the key.
		String sequenceName = "null";
		ViewData viewData = new ViewData(view);
		AnimationSequence sequence = view.getSequence();
		if (sequence != null)
		{
			sequenceName = sequence.getName();
		}
		
		// Also log the position and size of the view and all its subviews
		logViewPositionSizeChanged(view, true);
		
		// Position/size records are written before the animationFinished records. The
		// position/size pass is always recursive, while these records follow the caller's
		// recursive flag.
		List<JSONObject> animationFinished = viewData.getAnimationFinishedJson(sequenceName, recursive);
		for (JSONObject processedView : animationFinished)
		{
			logger.writeJson("animationFinished", processedView);
		}
	}
	
	/*
	 * This method takes in the view that has updated its animation and logs the
	 * old and new sequence of that view.
	 * NOTE THIS SHOULD NOT LOG RECURSIVELY
	 */
	public static void logAnimationUpdated(AnimationView view, AnimationSequence oldSequence, AnimationSequence sequence)
	{
		TestLabLogger logger = TestLabLogger.getInstance();
		if (!logger.isInitialized())
		{
			return;
		}
		ViewData viewData = new ViewData(view);
		String newSequenceName = "null";
		String oldSequenceName = "null";
		if (oldSequence != null)
		{
			oldSequenceName = oldSequence.getName();
		}
		// Stays false when there is no new sequence, alongside the "null" name.
		boolean sequenceLooped = false;
		if (sequence != null)
		{
			newSequenceName = sequence.getName();
			sequenceLooped = sequence.getLoops();
		}
		
		JSONObject animationUpdatedJson = viewData.getAnimationUpdatedJson(oldSequenceName, newSequenceName, sequenceLooped);
		if (animationUpdatedJson != null)
		{
			TestLabLogger.getInstance().writeJson("animationUpdated", animationUpdatedJson);
		}
	}
	
	/*
	 * Logs a click on the given button. Not recursive.
	 */
	public static void logButtonClicked(View button)
	{
		TestLabLogger logger = TestLabLogger.getInstance();
		if (!logger.isInitialized())
		{
			return;
		}
		
		ViewData buttonData = new ViewData(button);
		
		JSONObject buttonClickJson = buttonData.getButtonClickedJson();
		if (buttonClickJson != null)
		{
			logger.writeJson("buttonClicked", buttonClickJson);
		}
	}

	/**
	 * Logs the position and size of the view, and of all its subviews when recursive is true.
	 * If the view's parent is a ScrollView this always logs recursively.
	 */
	public static void logViewPositionSizeChanged(View view, boolean recursive)
	{
		TestLabLogger logger = TestLabLogger.getInstance();
		if (!logger.isInitialized())
		{
			return;
		}
		
		ViewData viewData = new ViewData(view);
		if (view.parent != null)
		{
			// if parent is a scroll view, we need to move all the children
			if (view.parent instanceof ScrollView)
			{
				recursive = true;
			}
		}
		
		// Children's records are written before the view's own.
		List<JSONObject> positionSizeChanged = viewData.getPositionSizeChangedJson(recursive);
		for (JSONObject processedView : positionSizeChanged)
		{
			TestLabLogger.getInstance().writeJson("viewPositionSizeChanged", processedView);
		}
		
	}

	/*
	 * NOTE THIS DOES NOT LOG RECURSIVE
	 */
	public static void logViewCreated(View view)
	{
		TestLabLogger logger = TestLabLogger.getInstance();
		if (!logger.isInitialized())
		{
			return;
		}
		
		ViewData viewData = new ViewData(view);
		
		JSONObject viewCreatedJson = viewData.getViewCreatedJson();
		if (viewCreatedJson != null)
		{
			logger.writeJson("viewCreated", viewCreatedJson);
		}
	}
	
	/*
	 * This method logs the view and, when recursive is true, all its subviews.
	 * Image views and blacklisted views are skipped.
	 */
	public static void logViewUpdated(View view, boolean recursive)
	{
		TestLabLogger logger = TestLabLogger.getInstance();
		if (!logger.isInitialized())
		{
			return;
		}
		
		ViewData viewData = new ViewData(view);
		List<JSONObject> updated = viewData.getUpdatedJson(recursive);
		for (JSONObject processedView : updated)
		{
			logger.writeJson("viewUpdated", processedView);
		}
	}
	
	/*
	 * Logs the scaled display resolution.
	 */
	public static void logScaledResolution()
	{
		// Writes without checking whether the logger is initialized. The keys x and y carry the
		// scaled display width and height, and a failed put still writes the partly filled object.
		JSONObject json = new JSONObject();
		ConcreteApplication app = ConcreteApplication.getConcreteApplication();
		Size size = app.getScaledDisplaySize();
    	try
		{
    		json.put("x", size.width);
    		json.put("y", size.height);
		}
		catch (JSONException e)
		{
			Log.e("Test Lab", "Problem forming JSON", e);
		}
		TestLabLogger.getInstance().writeJson("scaledResolution", json);
	}
	
	 
	/**
	 * Affects only viewUpdated output. IDs are compared with equals against the resolved viewID,
	 * so generated IDs such as "GenID_2547" can also be listed.
	 */
	public static void addViewToBlackList(String IDToIgnore)
	{
		blacklistedViews.add(IDToIgnore);
	}
	 
}
