package com.welronix.ui.view;

import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.event.EventHandler;
import com.welronix.util.IterableList;

/**
 * <p>
 * A <code>Scene</code> manages a hierarchy of views. All of your views must be added to the scene's view hierarchy to 
 * be part of the scene.
 * </p>
 * <p>
 * <strong>Scene Callbacks</strong>
 * </p>
 * <p>
 * Subclasses can override these callbacks, which do nothing by default:
 * </p>
 * <dl>
 * <dt>sceneWillAppear</dt>
 * <dd>called before the scene appears.</dd>
 * <dt>sceneDidAppear</dt>
 * <dd>called after the scene has appeared.</dd>
 * <dt>sceneWillDisappear</dt>
 * <dd>called before the scene disappears.</dd>
 * <dt>sceneDidDisappear</dt>
 * <dd>called after the scene has disappeared.</dd>
 * </dl>
 * <p>
 * <strong>Event Handlers</strong>
 * </p>
 * <p>
 * Each Scene keeps an ordered list of <code>EventHandler</code> objects. Handlers can be added, removed, moved to
 * either end of the list or swapped out for another handler.
 * </p>
 * <p>
 * For more information on handling events, see <code>{@link com.welronix.ui.event.EventHandler EventHandler}
 * </code>.
 * </p>
 * 
 * @category Scenes and Windows
 * 
 */
public class Scene extends View {

	/**
	 * Index 0 is the bottom of the handler order and the end of the list is the top.
	 */
	private IterableList<EventHandler> eventHandlers = new IterableList<EventHandler>(EventHandler.class);

	/**
	 * <code>Scene</code> instances automatically set their size to the size of the current screen.
	 * 
	 * @category Creating and Initializing
	 */
	public Scene() {
		super();
		// The size is fixed from the screen at construction and does not follow later changes.
		this.setRect(0, 0, Director.screenSize.width, Director.screenSize.height);
	}

	protected Scene(PLStateLoader key) {
		// setRect is not called here, unlike the public constructor.
		super(key);
	}

	/**
	 * Called before this scene appears.
	 * 
	 * @param isAnimating whether the transition is animated
	 */
	public void sceneWillAppear(boolean isAnimating) {
	}
	
	/**
	 * Called after this scene has appeared.
	 * 
	 * @param isAnimating whether the transition is animated
	 */
	public void sceneDidAppear(boolean isAnimating) {
	}


	/**
	 * Called before this scene disappears.
	 * 
	 * @param isAnimating whether the transition is animated
	 */
	public void sceneWillDisappear(boolean isAnimating) {
	}

	/**
	 * Called after this scene has disappeared.
	 * 
	 * @param isAnimating whether the transition is animated
	 */
	public void sceneDidDisappear(boolean isAnimating) {
	}

	/**
	 * Add an event handler at the start of the list of event handlers.
	 * 
	 * @param eventHandler the new event handler
	 */
	public void addEventHandler(EventHandler eventHandler) {
		// New handlers go to index 0, the same place sendEventHandlerToBottom uses.
		eventHandlers.add(0, eventHandler);
	}

	/**
	 * Remove the supplied event handler from the event pipeline.<br>
	 * Note: this event hander will not be notified about any incoming events after removal.
	 * 
	 * @param eventHandler the supplied event handler returned from <code>addEventHandler</code>
	 * @return <code>true</code> if the event handler was found and removed from the event handler stack
	 */
	public boolean removeEventHandler(EventHandler eventHandler) {
		return eventHandlers.remove(eventHandler);
	}

	/** Send the supplied event handler to the top of the event loop */
	public void bringEventHandlerToTop(EventHandler eventHandler) {
		// A handler is moved only if it was already in the list; an absent handler is not added.
		if (eventHandlers.remove(eventHandler)) {
			eventHandlers.add(eventHandler);
		}
	}

	/** Send supplied event handler to the bottom of the event loop */
	public void sendEventHandlerToBottom(EventHandler eventHandler) {
		if (eventHandlers.remove(eventHandler)) {
			eventHandlers.add(0, eventHandler);
		}
	}

	/** Replace one event handler with another in the event loop. Return false if the handler to replace is not found */
	public boolean swapOutEventHandler(EventHandler oldEventHandler, EventHandler newEventHandler) {
		int index = eventHandlers.indexOf(oldEventHandler);
		if (index == -1) {
			return false;
		}
		// The new handler takes the old one's position, and only the first match is replaced.
		eventHandlers.set(index, newEventHandler);
		return true;
	}

	public IterableList<EventHandler> getEventHandlers() {
		// Returns the list itself, so changes made through it change this scene's handlers.
		return eventHandlers;
	}

	public void pause() {
	}

	public void resume() {
	}

	public void becomeKeyScene() {
	}

	public void resignKeyScene() {
	}

	public boolean popScene() {
		Director.popScene();
		// Always reports true after asking the Director to pop.
		return true;
	}

	/**
	 * The Notification for when this <code>Scene</code> appears in the window.
	 * @category Constants
	 */
	public static final String DID_APPEAR_NOTIFICATION = "CSSceneDidAppear";

	/**
	 * The Notification for when this <code>Scene</code> disappears from the window.
	 * @category Constants
	 */
	public static final String DID_DISAPPEAR_NOTIFICATION = "CSSceneDidDisappear";

	/**
	 * The Notification for when this <code>Scene</code> is about to appear in the window.
	 * @category Constants
	 */
	public static final String WILL_APPEAR_NOTIFICATION = "CSSceneWillAppear";

	/**
	 * The Notification for when this <code>Scene</code> is about to disappear from the window.
	 * @category Constants
	 */
	public static final String WILL_DISAPPEAR_NOTIFICATION = "CSSceneWillDisappear";

	/**
	 * The key used to access the window of this <code>Scene</code> in the <code>Notification</code> that is sent when
	 * one of the Scene appearance notifications is sent.
	 * @category Constants
	 */
	public static final String WINDOW_KEY = "window";

	/**
	 * The key used to access the other <code>Scene</code> involved in a transition in the <code>Notification</code> that
	 * is sent when one of the Scene appearance notifications is sent.
	 * @category Constants
	 */
	public static final String TRANSITION_OTHER_SCENE_KEY = "otherScene";

	/**
	 * The key used to access whether the transition that caused the Scene appearance <code>Notification</code> was
	 * animated.
	 * @category Constants
	 */
	public static final String TRANSITION_ANIMATED_KEY = "animated";
}
