package com.welronix.ui;

import android.opengl.GLES11;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.analytics.Analytics;
import com.welronix.ui.event.EventHandler;
import com.welronix.ui.event.GamePad;
import com.welronix.ui.event.JoystickEvent;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.gl.GLBridge;
import com.welronix.ui.view.BufferedView;
import com.welronix.ui.view.Label;
import com.welronix.ui.view.NativeViewWrapper;
import com.welronix.ui.view.Scene;
import com.welronix.util.Dictionary;
import com.welronix.util.IterableList;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 *  A Window represents the root View in a ConcreteApplication.  The window sizes itself
 *  to fit the screen.
 */
public class Window extends BufferedView {
	
	private Stack<Scene> sceneStack = new Stack<Scene>();
	private List<Scene> readonlySceneStack;
	private Scene currentScene;
	private Transition currentTransition;
	
	private float clearR;
	private float clearG;
	private float clearB;
	
	private IterableList<EventHandler> eventHandlers;
	
	/**
	 * The node that is currently receiving key events.
	 */
	private Node keyEventNode;

	public Window () {
		eventHandlers = new IterableList<EventHandler>(EventHandler.class);
		
		// super is used because this class's setPositionAndSize always throws.
		super.setPositionAndSize(0, 0, Director.screenSize.width, Director.screenSize.height);
		setBufferingEnabled(false);
		setOpaque(true);
		setBufferType(GLES11.GL_UNSIGNED_SHORT_5_6_5);
	
		inWindow = true;
	}
	
	private Dictionary getInfoDictionaryForSceneTransition(Scene otherScene, boolean animated) {
		if(otherScene == null)
			return Dictionary.dictionaryWithObjectsAndKeys(this, "window", animated, "animated");
		return Dictionary.dictionaryWithObjectsAndKeys(this, "window", animated, "animated", otherScene, "otherScene");
	}
	
	/**
	 * Replace the current scene.  If animationType is not null, the scene will be transitioned out using that Transition.
	 * @param scene the scene to replace the current scene.  Can be null.
	 * @param animationType the Transition to use to replace the scene.
	 */
	public void replaceScene (Scene scene, Transition animationType) {
		// Returning here leaves the stack, the subviews and the notifications untouched.
		if (scene == currentScene)
			return;
		
		Director.cancelAllTouches();
		
		boolean animated = animationType != null;
		
		// An unfinished transition is taken out of the view tree when a new swap starts.
		if(currentTransition != null) // a transition hasn't finished yet; remove it
			super.removeSubview(currentTransition);
			
		currentTransition = animationType;
		
		if (currentScene != null) {
			currentScene.sceneWillDisappear(animated);
			NotificationCenter.getDefaultCenter().postNotification("CSSceneWillDisappear", currentScene, getInfoDictionaryForSceneTransition(scene, animated));
			currentScene.resignKeyScene();
		}
			
		if (scene != null) {
			scene.sceneWillAppear(animated);
			NotificationCenter.getDefaultCenter().postNotification("CSSceneWillAppear", scene, getInfoDictionaryForSceneTransition(currentScene, animated));
		}

		if (currentScene != null) {
			// An animated swap leaves the old scene in the view tree as the transition's out
			// scene, and transitionCompleted removes it. An immediate swap removes it now.
			if (animated)
				animationType.setOutScene(currentScene);
			else
				super.removeSubview(currentScene);
			
		}
		Scene lastScene = currentScene;
		currentScene = scene;
		
		submitAnalyticsEventForScene(lastScene == null ? "null" : lastScene.getClass().getName(), currentScene == null?"null":currentScene.getClass().getName());
		
		// The top of the stack is always replaced by the new scene. pushScene pushes the scene
		// first; this then pops that entry and pushes it back, so the stack ends one deeper.
		// popScene pops first; this then pops and re-pushes the new top. A null scene is stored on
		// the stack like any other.
		if (sceneStack.size() > 0)
			sceneStack.pop();
		sceneStack.push(currentScene);
		
		// For an animated swap, did-disappear is sent from transitionCompleted instead.
		if (!animated && lastScene != null) {
			lastScene.sceneDidDisappear(false);
			NotificationCenter.getDefaultCenter().postNotification("CSSceneDidDisappear", lastScene, getInfoDictionaryForSceneTransition(currentScene, animated));
		}
			

		if (currentScene != null) {
			if (!animated) {
				// The super methods are used because this class's own subview methods refuse Scene
				// and Transition views. Index 0 keeps the scene behind all other subviews.
				super.insertSubview(currentScene, 0);
				currentScene.becomeKeyScene();
				currentScene.sceneDidAppear(animated);
				NotificationCenter.getDefaultCenter().postNotification("CSSceneDidAppear", currentScene, getInfoDictionaryForSceneTransition(lastScene, animated));

			} else
				animationType.setInScene(scene);
		}
		
		if (animated) {
			// Observing with the transition as the object limits the callback to this transition;
			// transitionCompleted removes the observer.
			NotificationCenter.getDefaultCenter().addObserver(this, "transitionCompleted", "TransitionCompleted", animationType);
        
			super.insertSubview(animationType, 0);
			animationType.start();
		}
	}
	
	private void submitAnalyticsEventForScene(String lastSceneClassName, String newSceneClassName) {
		// Package prefixes are trimmed, so "game.MenuScene" becomes "MenuScene". A missing scene
		// is logged as "null".
		if(lastSceneClassName.contains("."))
			lastSceneClassName = lastSceneClassName.substring(lastSceneClassName.lastIndexOf(".")+1);

		if(newSceneClassName.contains("."))
			newSceneClassName = newSceneClassName.substring(newSceneClassName.lastIndexOf(".")+1);

		Analytics.logEvent("Scene Shown", lastSceneClassName, "fromScene", newSceneClassName, "sceneName");
	}
	
	/**
	 * Called when a scene transition animation finishes.  This method should generally not be called by subclasses.
	 */
	protected void transitionCompleted(Notification notification) {
		Transition transition = (Transition) notification.getObject();
		super.removeSubview(transition.getOutScene());
		
		super.insertSubview(transition.getInScene(), 0);
		
		super.removeSubview(transition);

		Scene outScene = transition.getOutScene();

		if (outScene != null) {
			outScene.sceneDidDisappear(true);
			NotificationCenter.getDefaultCenter().postNotification("CSSceneDidDisappear", outScene, getInfoDictionaryForSceneTransition(transition.getInScene(), true));
		}

		
		// Another replaceScene may have run during the animation. Only a scene that is still
		// current becomes key and gets did-appear.
		if(transition.getInScene() == currentScene) {
			currentScene.becomeKeyScene();
			currentScene.sceneDidAppear(true);
			NotificationCenter.getDefaultCenter().postNotification("CSSceneDidAppear", currentScene,  getInfoDictionaryForSceneTransition(outScene, true));
		}
		
		// A newer transition started during the animation stays current.
		if (transition == currentTransition)
			currentTransition = null;
		
		NotificationCenter.getDefaultCenter().removeObserver(this, "TransitionCompleted", transition);
	}
	
	/**
	 * Replace the current scene immediately.
	 * @param scene the scene to replace the current scene.  Can be null.
	 */
	public void replaceScene(Scene scene) {
		replaceScene(scene, null);
	}

	/** 
	 * Go to the given scene.  Like replaceScene(), except the previous scene will remain on the scene stack
	 * so we can pop back to it later with popScene().
	 * @param scene the Scene to show next.
	 */
	public void pushScene(Scene scene) {
		pushScene(scene, null);
	}

	/** 
	 * Go to the given scene.  Like replaceScene(), except the previous scene will remain on the scene stack
	 * so we can pop back to it later with popScene().
	 * @param scene the Scene to show next.
	 * @param animationType the Transition type to use to animate to the next scene.  If this is null, the scene transition will be immediate.
	 */
	public void pushScene(Scene scene, Transition animationType) {
		if (scene != null)
			sceneStack.push(scene);
		replaceScene(scene, animationType);
	}
	
	/**
	 * Go to the previous scene (the one before the last call to pushScene()).
	 * @return the scene we just popped out of.  This is not likely to be useful, unless you saved a reference to it elsewhere.
	 */
	public Scene popScene() {
		return popScene(null);
	}
	
	/**
	 * Go to the previous scene (the one before the last call to pushScene()).  If there is no previous scene,
	 * the application is terminated.
	 * @param animationType the Transition type to use to animate to the next scene.  If this is null, the scene transition will be immediate.
	 * @return the scene we just popped out of.  This is not likely to be useful, unless you saved a reference to it elsewhere.
	 */
	public Scene popScene(Transition animationType) {
		// With one scene or none on the stack there is nothing to go back to, so the application
		// is terminated instead.
		if (sceneStack.size() <= 1) {
			ConcreteApplication.getConcreteApplication().terminate();
			return null;
		}
		Scene lastScene = currentScene;
		sceneStack.pop();
		replaceScene(sceneStack.peek(), animationType);
		return lastScene;
	}
	
	/**
	 * Go to the first scene on the scene stack
	 * @return the scene we just popped out of.  This is not likely to be useful, unless you saved a reference to it elsewhere.
	 */
	public Scene popToRootScene() {
		return popToRootScene(null);
	}
	
	/**
	 * Go to the first scene on the scene stack
	 * @param animationType the Transition type to use to animate to the next scene.  If this is null, the scene transition will be immediate.
	 * @return the scene we just popped out of.  This is not likely to be useful, unless you saved a reference to it elsewhere.
	 */
	public Scene popToRootScene(Transition animationType) {
		if (sceneStack.empty()) {
			return null;
		}

		// Only the root entry survives. lastScene is then reused to hold the scene being left,
		// which is the return value.
		Scene lastScene = sceneStack.elementAt(0);
		sceneStack.clear();
		sceneStack.push(lastScene);
		lastScene = this.currentScene;
		replaceScene(sceneStack.peek(), animationType);	
		return lastScene;
	}
	
	/**
	 * Pop the given number of scenes off the scene stack.
	 * @param scenesToPop the number of scenes to pop.
	 * @param animationType the Transition type to use to animate to the next scene.  If this is null, the scene transition will be immediate.
	 * @return the scene we just popped out of.  This is not likely to be useful, unless you saved a reference to it elsewhere.
	 */
	public Scene popScenes(int scenesToPop, Transition animationType) {
		if (scenesToPop == 0)
			return this.currentScene;
		
		// The stack needs more than scenesToPop entries so that a scene remains to show.
		if (sceneStack.size() <= scenesToPop) {
			ConcreteApplication.getConcreteApplication().terminate();
			return null;
		}
		
		// Example: with stack A, B, C, D and scenesToPop 2, the loop removes D, and popScene
		// removes C and shows B.
		for (int i = 0; i < scenesToPop - 1; i++)
			sceneStack.pop();

		return popScene(animationType);
	}
	
	/**
	 * Pop the given number of scenes off the scene stack.
	 * @param scenesToPop the number of scenes to pop.
	 * @return the scene we just popped out of.  This is not likely to be useful, unless you saved a reference to it elsewhere.
	 */
	public Scene popScenes(int scenesToPop) {
		return popScenes(scenesToPop, null);
	}
	
	/**
	 * Pop back to an existing scene in the stack.
	 * @param scene the scene to return to
	 * @param animationType the Transition type to use to animate to the next scene.  If this is null, the scene transition will be immediate.
	 * @return the scene we just popped out of.  This is not likely to be useful, unless you saved a reference to it elsewhere.
	 */
	public Scene popToScene(Scene scene, Transition animationType) {
		int sceneIndex = sceneStack.indexOf(scene);
		// An unknown scene leaves the stack and the current scene unchanged.
		if (sceneIndex < 0)
			return currentScene;
		return popScenes(sceneStack.size() - 1 - sceneIndex, animationType);
	}
	
	/**
	 * Pop back to an existing scene in the stack.
	 * @param scene the scene to return to
	 * @return the scene we just popped out of.  This is not likely to be useful, unless you saved a reference to it elsewhere.
	 */
	public Scene popToScene(Scene scene) {
		return popToScene(scene, null);
	}

	/**
	 * Get the current scene.
	 * @return the last scene that was set via replaceScene(), pushScene(), or popToScene().
	 */
	public Scene getCurrentScene() {
		return currentScene;
	}
	
	/**
	 * Get the current stack of scenes.  The root scene is element 0 of the list, and later scenes
	 * have higher indices.  The current scene is always the last element of the list.  
	 * @return the scene stack.
	 */
	public List<Scene> getSceneStack() {
		// The unmodifiable list is a view of the live stack, so it reflects later pushes and pops
		// without being rebuilt.
		if (readonlySceneStack == null)
			readonlySceneStack = Collections.unmodifiableList(sceneStack);
		return readonlySceneStack;
	}
	
	/**
	 * The stack is replaced before replaceScene runs; replaceScene then pops the top and pushes
	 * the same scene back, so the stack ends equal to newStack. newStack must not be empty,
	 * because peek on an empty Stack throws EmptyStackException. If the top is already the current
	 * scene, nothing is shown or notified.
	 */
	public void setSceneStack (List<Scene> newStack, Transition animationType) {
		sceneStack.removeAllElements();
		sceneStack.addAll(newStack);
		Scene currentScene = sceneStack.peek();
		if (currentScene != this.currentScene)
			replaceScene(currentScene, animationType);
	}
	
	public void setSceneStack (List<Scene> newStack) {
		setSceneStack(newStack, null);
	}
	
	/**
	 * Check to see if a particular scene is on the stack.
	 * @param scene The scene to check for.
	 * @return <code>true</code> if and only if <code>scene</code> is on the stack.
	 */
	public boolean isSceneOnStack (Scene scene) {
		// search() returns -1 when the scene is absent and compares with equals().
		return (sceneStack.search(scene) != -1);
	}

	protected void doRender() {
		// Color, depth and stencil are cleared every frame. Children are drawn through super only
		// while buffering is enabled.
		GLBridge.gl.glClear(GLES11.GL_COLOR_BUFFER_BIT | GLES11.GL_DEPTH_BUFFER_BIT | GLES11.GL_STENCIL_BUFFER_BIT);
	    
		if (getBufferingEnabled())
			super.doRender();
	}
	
	/**
	 * Set the color used to clear the screen.  The alpha value is ignored.
	 */
	public void setBackgroundColor(float r, float g, float b, float a) {
		clearR = r;
		clearG = g;
		clearB = b;
		// Alpha is forced to 1 in both places to match the window being opaque.
		getOpenGLState().setClearColor(clearR, clearG, clearB, 1);
		super.setBackgroundColor(clearR, clearG, clearB, 1);
	}
	
	public RGBAColor getBackgroundColor(RGBAColor dest) {
		if (dest == null)
			dest = new RGBAColor();
		return dest.set(clearR, clearG, clearB, 1);
	}
	
	@Override
	protected boolean rebuildRenderableChildren() {
		// The FPS label is added as a child only for the rebuild, so it is included in the rebuild
		// without staying among the window's children.
		Label fpsLabel = Director.getFPSLabel();
		if (fpsLabel != null)
			addAbstractRenderableNode(fpsLabel);
		boolean result = super.rebuildRenderableChildren();
		IterableList<?> children = getChildren();
		// Removal takes the last child, so the label must still be last when super returns.
		if (fpsLabel != null)
			removeNodeAt(children.size() - 1);
		return result;
	}

	/**
	 * Render the Window and all of its subviews.
	 */
	public void render() {
		// These are set before super.render() so descendants render with this window as the
		// framebuffer view and with its offset.
		currentFramebufferView = this;
		OpenGLState.setFramebufferViewOffset((int)getX(), (int)getY());
		super.render();
		NativeViewWrapper.hideViewsNotRenderedInWindow(this);
	}
	

	/**
	 * If bufferingEnabled is true, rendering is done into a framebuffer and the contents are
	 * only rebuilt when needed.  This is an efficient way to render views that change very infrequently.
	 * If bufferingEnabled is false, the content is rendered on the screen every frame.  It doesn't matter
	 * what has changed since the last frame; the screen is cleared and everything is redrawn.  
	 * @param bufferingEnabled whether buffering should be enabled.
	 */
	public void setBufferingEnabled(boolean bufferingEnabled) {
		super.setBufferingEnabled(bufferingEnabled);
		if (!bufferingEnabled)
			setActiveChanges(0);
		else
			setActiveChanges(-1033);
	}
	
	/**
	 * Add an object to receive notifications about touches and key events.  Objects are
	 * sent events in last-in, first-out order, so the most recently registered receiver gets
	 * touches first.  When an object returns true for one of these methods, the event stops
	 * being propagated. 
	 * @param eventHandler the object to receive touch and key events.
	 */
	public void addEventHandler(EventHandler eventHandler) {
		// New handlers go to the end of the list, and the lists are walked in reverse, so the
		// newest handler is asked first.
		eventHandlers.add(eventHandler);
	}
	
	/**
	 * Unregister an object to receive touch and key events.
	 * @param eventHandler The object to remove.
	 * @return <code>true</code> if the object was previously registered with the Window.
	 */
	public boolean removeEventHandler(EventHandler eventHandler) {
		return eventHandlers.remove(eventHandler);
	}
	
	/**
	 * Bring an object to receive touch and key events to the top of the list.
	 * @param eventHandler the object to receive touch and key events.
	 * @return <code>true</code> if the object was already registered.
	 */
	public boolean bringEventHandlerToTop(EventHandler eventHandler) {
		int index = eventHandlers.indexOf(eventHandler);
		if (index >= 0) {
			eventHandlers.remove(index);
			// Appending moves it to the front of delivery.
			eventHandlers.add(eventHandler);
			return true;
		}
		return false;
	}
	
	/**
	 * Bring an object to receive touch and key events down to the bottom of the list.
	 * @param eventHandler the object to receive touch and key events.
	 * @return <code>true</code> if the object was already registered.
	 */
	public boolean sendEventHandlerToBottom(EventHandler eventHandler) {
		int index = eventHandlers.indexOf(eventHandler);
		if (index >= 0) {
			eventHandlers.remove(index);
			// Index 0 is asked last.
			eventHandlers.add(0, eventHandler);
			return true;
		}
		return false;
	}

	/**
	 * Replace an object to receive touch and key events with another in the list. 
	 * @param originalEventHandler the object to remove.
	 * @param newEventHandler the object to insert in the list in that object's place.
	 * @return <code>true</code> if the object was already registered.
	 */
	public boolean swapEventHandlers(EventHandler originalEventHandler, EventHandler newEventHandler) {
		int index = eventHandlers.indexOf(originalEventHandler);
		if (index >= 0) {
			// The replacement takes the same position in delivery order.
			eventHandlers.set(index, newEventHandler);
			return true;
		}
		return false;
	}
	
	/**
	 * Get the list of all EventHandlers currently receiving touch and key events.  Handlers later in
	 * the list receive events first.
	 * @return the list of EventHandlers.
	 */
	public List<EventHandler> getEventHandlers() {
		// This is the live list, so changes made through it affect delivery.
		return eventHandlers;
	}
	
	private boolean isInternalView(Node view) {
		return view instanceof Scene || view instanceof Transition;
	}
	
	@Override
	public boolean addSubview(View subview) {
		// Scenes and transitions are managed only through the scene methods; the public subview
		// methods refuse them and return false.
		if (isInternalView(subview))
			return false;
		return super.addSubview(subview);
	}

	@Override
	public boolean removeSubviewAtIndex(int index) {
		// While the scene or transition belongs to this window it sits at index 0, so that index
		// cannot be removed.
		if (index == 0) {
			if (currentScene != null && currentScene.getWindow() == this)
				return false;
			if (currentTransition != null && currentTransition.getWindow() == this)
				return false;
		}
		return super.removeSubviewAtIndex(index);
	}

	@Override
	public boolean removeSubview(View subview) {
		if (isInternalView(subview))
			return false;
		return super.removeSubview(subview);
	}

	@Override
	public boolean insertSubview(View subview, int index) {
		if (isInternalView(subview))
			return false;
		// An insert at index 0 is moved to 1 so the scene or transition stays the bottom subview.
		if (index == 0) {
			if (currentScene != null && currentScene.getWindow() == this)
				index = 1;
			else if (currentTransition != null && currentTransition.getWindow() == this)
				index = 1;
		}
		return super.insertSubview(subview, index);
	}

	@Override
	public void removeAllSubviews() {
		// When only the scene or transition is left, there is nothing to remove.
		if (getNumberOfChildren() <= 1 && (currentTransition != null || currentScene != null))
			return;
		
		// The subviews are copied so the scene and transition can be filtered out without changing
		// the window's own list.
		List<View> subviews = new ArrayList<View>(getSubviews());
		subviews.remove(currentTransition);
		subviews.remove(currentScene);
		super.removeSubviews(subviews);
	}

	@Override
	public boolean removeSubviews(List<? extends View> subviews) {
		if (subviews.contains(currentScene) || subviews.contains(currentTransition)) {
			// The caller's list is copied before filtering, so it is left unchanged.
			subviews = new ArrayList<View>(subviews);
			subviews.remove(currentScene);
			subviews.remove(currentTransition);
		}
		return super.removeSubviews(subviews);
	}

	@Override
	public boolean bringSubviewToFront(View subview) {
		if (isInternalView(subview))
			return false;
		return super.bringSubviewToFront(subview);
	}

	@Override
	public boolean sendSubviewToBack(View subview) {
		if (isInternalView(subview))
			return false;
		boolean result = super.sendSubviewToBack(subview);
		if (result) {
			// keep the transition and the scene behind all other subviews
			if (currentTransition != null)
				super.sendSubviewToBack(currentTransition);
			if (currentScene != null)
				super.sendSubviewToBack(currentScene);
		}
		return result;
	}

	@Override
	protected boolean prepareNodeForMove(Node view) {
		if (isInternalView(view)) {
			// A scene may be moved only while it is the in or out scene of the running transition.
			if (currentTransition == null || (currentTransition.getInScene() != view && currentTransition.getOutScene() != view))
				return false;
		}
		return super.prepareNodeForMove(view);
	}

	/* **************************** Event telegraphing *********************************/
	
	private static int[]					characterArrayForFakeKeyEventsFromJoystickEvents;
	
	/**
	 * This data struct is used to track the current position of joysticks/gamepads for the joystickEvent()
	 * method, the goal of which is to convert joystick/gamepad movements into key events to trigger
	 * non-joystick-aware components to respond.
	 */
	private static class FakeKeyEventState
	{
		// These methods and constants convert between a small integer index corresponding to an axis and a
		// corresponding keyCode for the fake keyEvent that will be sent if that axis moves.
		private static final int AXIS_X	= 0;
		private static final int AXIS_Y	= 1;
		private static final int NUMBER_OF_FAKE_TYPES = 2;
		private static final int indexToKeyCode(int index, byte state)
		{
			switch(index)
			{
				case AXIS_X: return (state == STATE_POSITIVE_DOWN) ? KeyEvent.KEY_RIGHT : KeyEvent.KEY_LEFT;
				case AXIS_Y: return (state == STATE_POSITIVE_DOWN) ? KeyEvent.KEY_DOWN : KeyEvent.KEY_UP;
			}
			// Any index other than the two axes yields -1.
			return -1;
		}
		
		// These constants define all of the states this tracking can take.
		private static final byte STATE_INACTIVE			= 0;
		private static final byte STATE_POSITIVE_DOWN	= 1;
		private static final byte STATE_NEGATIVE_DOWN	= 2;
		
		/**
		 * Indicates in which direction each axis is pressed.  The indexes correspond to the AXIS_* constants.
		 */
		byte[]				fakeState;
		
		FakeKeyEventState()
		{
			fakeState = new byte[NUMBER_OF_FAKE_TYPES];
		}
	}
	
	/**
	 * A map of GamePad/Joystick objects to their FakeKeyEventState structs that track the current position of
	 * joysticks/gamepads for the joystickEvent() method, the goal of which is to convert joystick/gamepad
	 * movements into key events to trigger non-joystick-aware components to respond.
	 */
	private HashMap<GamePad, FakeKeyEventState> joystickKeyEventState;
	
	/**
	 * Returns true only when node is the key event receiver afterwards. Turning off a node that is
	 * not the receiver leaves the current receiver unchanged. A receiver that has left this window
	 * is cleared even when asked to keep it.
	 */
	public boolean setSendKeyEvents(Node node, boolean sendKeyEvents)
	{
		if(node == keyEventNode)
		{
			if(sendKeyEvents==false)
			{
				keyEventNode = null;
				return sendKeyEvents;
			} else if(!node.isDescendantOf(this))
			{
				keyEventNode = null;
				return false;
			}
		} else
		{
			if(node==null || !node.isDescendantOf(this))
			{
				return false;
			}
			if(sendKeyEvents==true)
				keyEventNode = node;
		}
		return sendKeyEvents;
	}
	
	/**
	 * Get the node that currently receives key events.  If that node is no longer in this window, it is
	 * cleared first.
	 * @return the current key event receiver, or null if there is none.
	 */
	public Node getCurrentKeyEventReceiver ()
	{
		if(keyEventNode!=null && !keyEventNode.isDescendantOf(this)) {
			keyEventNode = null;
		}
		return keyEventNode;
	}
	
	/**
	 * Called on the root window to deliver a key event.
	 * @param keyEvent The KeyEvent to be passed down the hierarchy.
	 */
	@Override
	public boolean keyEvent(KeyEvent keyEvent) {
		if (!isInteractionEnabled())
			return false;
		
		// Delivery order: the window's handlers newest first, then the current scene's handlers,
		// then the key event node and its ancestors below the window, then the unhandled pass over
		// the same two handler lists, and last the back key. finishIteration is called on every
		// exit from an iteration, including early returns.
		IterableList.IterableListIterator<EventHandler> iter = eventHandlers.reverseIterator();
		while(iter.hasNext()) {
			if(iter.next().keyEvent(keyEvent)==true) {
				iter.finishIteration();
				return true;
			}
		}
		iter.finishIteration();

		if (currentScene != null) {
			iter = currentScene.getEventHandlers().reverseIterator();
			while (iter.hasNext()) {
				if (iter.next().keyEvent(keyEvent)) {
					iter.finishIteration();
					return true;
				}
			}
			iter.finishIteration();
		}
		// A receiver that has left the window is dropped before use.
		if (keyEventNode != null && !keyEventNode.isDescendantOf(this))
			keyEventNode = null;
		
		Node node = keyEventNode;
		while (node != null && node != this) {
			if (node.isInteractionEnabled() && node.keyEvent(keyEvent))
				return true;
			node = node.getParentNode();
		}

		// run through all the handlers letting them select this
		// with unhandledKeyEvent(), which means that no other handler
		// or the keyEventNode wished to handle it
		iter = eventHandlers.reverseIterator();
		while(iter.hasNext()) {
			if(iter.next().unhandledKeyEvent(keyEvent) == true) {
				iter.finishIteration();
				return true;
			}
		}
		iter.finishIteration();
		if (currentScene != null) {
			iter = currentScene.getEventHandlers().reverseIterator();
			while (iter.hasNext()) {
				if (iter.next().unhandledKeyEvent(keyEvent)) {
					iter.finishIteration();
					return true;
				}
			}
			iter.finishIteration();
		}
		if (currentScene != null) {
			// The back key pops a scene only when no transition is running and the scene accepts
			// interaction.
			if (currentScene.isInteractionEnabled() && currentTransition == null) {
				if (keyEvent.getPhase() == KeyEvent.Phase.PRESSED )
				{
					int key = keyEvent.getKeyCode();
					if ( KeyEvent.KEY_MAP.get( key, key ) == KeyEvent.KEY_BACK ) {
						return currentScene.popScene();
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * This is the joystickEvent(JoystickEvent) method specified in the EventHandler interface.  See
	 * {@link EventHandler#joystickEvent} for details.
	 */
	public boolean joystickEvent(JoystickEvent joystickEvent)
	{
		if(!isInteractionEnabled())
			return false;
		
		// This call runs before any handler sees the event: directions that changed are released
		// and reset to inactive. The call at the end runs only if nobody handled the event, and it
		// then sees those directions as changed again and sends DOWN and PRESSED. Example: X goes
		// from 0 to 1, so the first call only resets and the last sends DOWN and PRESSED for key
		// 22. X then goes back to 0, so the first call sends UP for 22 and the last finds nothing
		// changed.
		sendKeyEventsFromJoystick(joystickEvent, false);
		
		// run through all the handlers, stopping at the first one that handles the event
		IterableList.IterableListIterator<EventHandler> iter = eventHandlers.reverseIterator();
		while(iter.hasNext())
		{
			if(iter.next().joystickEvent(joystickEvent)==true)
			{
				iter.finishIteration();
				return true;
			}
		}
		iter.finishIteration();

		if (currentScene != null) {
			iter = currentScene.getEventHandlers().reverseIterator();
			while (iter.hasNext()) {
				if (iter.next().joystickEvent(joystickEvent)) {
					iter.finishIteration();
					return true;
				}
			}
			iter.finishIteration();
		}
		if (keyEventNode != null && !keyEventNode.isDescendantOf(this))
			keyEventNode = null;
		
		Node node = keyEventNode;
		while (node != null && node != this) {
			if (node.isInteractionEnabled() && node.joystickEvent(joystickEvent))
				return true;
			node = node.getParentNode();
		}
		
		// run through all the handlers letting them select this
		// with unhandledJoystickEvent(), which means that no other handler
		// or the keyEventNode wished to handle it
		iter = eventHandlers.reverseIterator();
		while(iter.hasNext()) {
			if(iter.next().unhandledJoystickEvent(joystickEvent) == true) {
				iter.finishIteration();
				return true;
			}
		}
		iter.finishIteration();

		if (currentScene != null) {
			iter = currentScene.getEventHandlers().reverseIterator();
			while (iter.hasNext()) {
				if (iter.next().unhandledJoystickEvent(joystickEvent)) {
					iter.finishIteration();
					return true;
				}
			}
			iter.finishIteration();
		}
		
		sendKeyEventsFromJoystick(joystickEvent, true);
		
		return false;
	}

	/**
	 * This method examines the axis movements of a joystick/gamepad, converts them to directional keys
	 * and then sends the appropriate key events through the conventional event path.
	 * @param joystickEvent The joystickEvent to be converted to simulated keyEvents.
	 * @param pressed If false, directions that changed are released.  If true (the joystick event was not
	 * handled), the new directions are sent as down and pressed key events.
	 */
	private void sendKeyEventsFromJoystick(JoystickEvent joystickEvent, boolean pressed)
	{
		// If this is our first time through, make the map and register for notifications to clean up.
		if(joystickKeyEventState == null)
		{
			joystickKeyEventState = new HashMap<GamePad, FakeKeyEventState>();
			// The detach observer is registered only once, together with the map, so removeGamePad
			// always finds the map already created.
			NotificationCenter.getDefaultCenter().addObserver(this, "removeGamePad", "CSGamePadDetached", null);
		}
		
		GamePad gamePad					= joystickEvent.getGamePad();
		FakeKeyEventState fakeKeyState	= joystickKeyEventState.get(gamePad);
		if(fakeKeyState==null)
		{
			fakeKeyState	= new FakeKeyEventState();
			joystickKeyEventState.put(gamePad, fakeKeyState);
		}
		
		// Let's send the arrowkey simulations; each direction sums two gamepad axes
		int [] directionals = {0, 0};
		// Axis values are truncated to int before summing, so an axis counts only at a magnitude
		// of at least 1. A value of 0.9 adds 0, and 1.0 on one axis with -1.0 on the other sums to
		// 0, which is inactive.
		directionals[FakeKeyEventState.AXIS_X] = (int)joystickEvent.getAxisValue(gamePad.getAxisIndex(MotionEvent.AXIS_X)) + (int)joystickEvent.getAxisValue(gamePad.getAxisIndex(MotionEvent.AXIS_HAT_X));
		directionals[FakeKeyEventState.AXIS_Y] = (int)joystickEvent.getAxisValue(gamePad.getAxisIndex(MotionEvent.AXIS_Y)) + (int)joystickEvent.getAxisValue(gamePad.getAxisIndex(MotionEvent.AXIS_HAT_Y));
		for(int i=0; i<directionals.length; i++)
		{
			int val = directionals[i];
			byte currentState = val>=1 ? FakeKeyEventState.STATE_POSITIVE_DOWN : (val<=-1 ? FakeKeyEventState.STATE_NEGATIVE_DOWN : FakeKeyEventState.STATE_INACTIVE);
			if(currentState==fakeKeyState.fakeState[i])
				continue;
			
			long timestamp	= joystickEvent.getTimestamp();
			
			// If a direction was already pressed, send the up-key event to release it
			if(fakeKeyState.fakeState[i]!=FakeKeyEventState.STATE_INACTIVE)
				sendFakeKeyEvent(KeyEvent.Phase.UP, FakeKeyEventState.indexToKeyCode(i, fakeKeyState.fakeState[i]), timestamp);

			// Only send the press events once the joystick event went unhandled
			if(pressed==false)
				fakeKeyState.fakeState[i]	= FakeKeyEventState.STATE_INACTIVE;
			else
			{
				fakeKeyState.fakeState[i]	= currentState;
				if(currentState!=FakeKeyEventState.STATE_INACTIVE)
				{
					int fakeKeyCode	= FakeKeyEventState.indexToKeyCode(i, currentState);
					sendFakeKeyEvent(KeyEvent.Phase.DOWN, fakeKeyCode, timestamp);
					sendFakeKeyEvent(KeyEvent.Phase.PRESSED, fakeKeyCode, timestamp);
				}
			}
		}
	}
	
	/**
	 * Sends a synthesized key event through keyEvent().
	 */
	private void sendFakeKeyEvent(KeyEvent.Phase phase, int keyCode, long timestamp)
	{
		if(characterArrayForFakeKeyEventsFromJoystickEvents==null)
		{
			// One int[4] array is shared by every synthesized event.
			characterArrayForFakeKeyEventsFromJoystickEvents	= new int[4];
		}
		
		// The synthesized event takes the full keyEvent path, including the window's handlers and
		// the back key check.
		keyEvent(new KeyEvent(phase, keyCode, KeyEvent.MODIFIER_NONE, characterArrayForFakeKeyEventsFromJoystickEvents, timestamp));
	}
	
	/**
	 * This notification method removes a detached joystick/gamepad from fake key event tracking.  After two
	 * passes on the main thread, cancel events are sent for any directions it still holds and its state is removed.
	 * @param notification The "CSGamePadDetached" notification.
	 */
	private void removeGamePad(Notification notification)
	{
		final long timestamp			= SystemClock.uptimeMillis();
		final GamePad pad				= (GamePad)notification.getObject();
		Director.runOnMainThread("removeGamePad", new Runnable()
		{
			boolean run;
			public void run()
			{
				// The cancel events carry the time of the detach notification, not the time of the
				// cleanup pass.
				if(run==false)
				{
					run	= true;
					Director.runOnMainThread("removeGamePad2", this);
				} else
				{
					FakeKeyEventState fakeKeyState	= joystickKeyEventState.get(pad);
					if(fakeKeyState!=null)
					{
						for(int i=0; i<fakeKeyState.fakeState.length; i++)
							if(fakeKeyState.fakeState[i]!=FakeKeyEventState.STATE_INACTIVE)
								sendFakeKeyEvent(KeyEvent.Phase.CANCELED, FakeKeyEventState.indexToKeyCode(i, fakeKeyState.fakeState[i]), timestamp);
						joystickKeyEventState.remove(pad);
					}
				}
			}
		});
	}

	/**
	 * At most 10 spare lists are kept; recycleList drops any list beyond that.
	 */
	private static List<Touch> [] listPool = new ArrayList[10];
	private static int listPoolCount = 0;
	private static Touch [][] arrayPool = new Touch[][] {
		new Touch[1], new Touch[2], new Touch[3], new Touch[4], new Touch[5]
	};
	
	private static List<Touch> getNewList() {
		if (listPoolCount > 0) {
			listPoolCount--;
			List<Touch> result = listPool[listPoolCount];
			listPool[listPoolCount] = null;
			return result;
		}
		return new ArrayList<Touch>();
	}
	
	private static void recycleList(List<Touch> list) {
		if (listPool.length > listPoolCount) {
			list.clear();
			listPool[listPoolCount++] = list;
		}
	}
	
	/**
	 * The returned array comes from a pool with one array per length, and the next call for a list
	 * of the same size refills it, so callers must not keep it. The list must not be empty,
	 * because size 0 gives index -1. Example: a list of 7 touches grows the pool from 5 to 7
	 * entries, adding arrays of length 6 and 7.
	 */
	private static Touch[] arrayOfTouches(List<Touch> list) {
		int arrayIndex = list.size() - 1;
		if (arrayIndex >= arrayPool.length) {
			Touch[][] newArrayPool = new Touch[arrayIndex + 1][];
			for (int i = 0; i < arrayPool.length; i++)
				newArrayPool[i] = arrayPool[i];
			for (int i = arrayPool.length; i <= arrayIndex; i++)
				newArrayPool[i] = new Touch[i + 1];
			arrayPool = newArrayPool;
		}
		// The pooled array has exactly the list's length, so toArray fills and returns that same
		// array.
		return list.toArray(arrayPool[arrayIndex]);
	}

	private static Map<Node, List<Touch>> nodeToTouchSetToReuse;
	private List<Touch> dispatchTouches(Touch[] touches, TouchEvent event) {
		/*
		 * Look at the first touch that is already assigned to a node. If that node is exclusive for it, new touches
		 * are only routed to that same node. Otherwise, new touches that land on exclusive nodes are ignored.
		 */
		Touch exclusiveTouch = null;
		boolean ignoreNewNonExclusiveTouches = false;
		for (int i = 0; i < event.getTouches().length; i++) {
			Node touchedNode = event.getTouches()[i].getTouchedNode();
			if (touchedNode == null)
				continue;
			if (touchedNode.isExclusiveForTouch(event.getTouches()[i])) {
				exclusiveTouch = event.getTouches()[i];
				break;
			} else {
				ignoreNewNonExclusiveTouches = true;
				break;
			}
		}
		
		// The shared map is taken out of the static field while in use. A nested dispatch started
		// from a node's touchEvent therefore allocates its own map instead of clearing this one.
		// The map is put back empty at the end.
		Map<Node, List<Touch>> nodeToTouches = nodeToTouchSetToReuse; 
		if (nodeToTouches == null)
			nodeToTouches = new HashMap<Node, List<Touch>>(4);
		else
			nodeToTouchSetToReuse = null;
		
		List<Touch> remainingTouches = getNewList();
		
		for (Touch touch : touches) {
			if (touch == null)
				continue;
			
			if (touch.getPhase() == TouchEvent.TouchPhase.DOWN) {
				Node node = hitTest(touch.getPosition().x, touch.getPosition().y);
				// A hit on the window itself counts as no hit, since hitTest falls back to the
				// window.
				if (node != null && node != this && (exclusiveTouch == null || exclusiveTouch.getTouchedNode() == node)) {
					boolean nodeIsExclusive = node.isExclusiveForTouch(touch);
					// A touch refused here gets no node from this call; unless it already had one,
					// it ends up among the remaining touches.
					if (!nodeIsExclusive || !ignoreNewNonExclusiveTouches) {
						touch.setTouchedNode(node);
						if (nodeIsExclusive && exclusiveTouch == null)
							exclusiveTouch = touch;
						else if (!nodeIsExclusive)
							ignoreNewNonExclusiveTouches = true;
					}
				}
			}
			
			Node touchedNode = touch.getTouchedNode();
			if (touchedNode != null) {
				List<Touch> nodeTouchSet = nodeToTouches.get(touchedNode);
				if (nodeTouchSet == null) {
					nodeTouchSet = getNewList();
					nodeToTouches.put(touchedNode, nodeTouchSet);
				}
				nodeTouchSet.add(touch);
			} else
				remainingTouches.add(touch);
		}
		
		// Nodes receive their touches in HashMap iteration order, which is unspecified. Touches a
		// node does not accept join the remaining list for the unhandled pass.
		for (Node node : nodeToTouches.keySet()) {
			List<Touch> touchSet = nodeToTouches.get(node);
			if (!node.touchEvent(arrayOfTouches(touchSet), event))
				remainingTouches.addAll(touchSet);
			recycleList(touchSet);
		}
		nodeToTouches.clear();
		nodeToTouchSetToReuse = nodeToTouches;
		
		return remainingTouches;
	}
	
	/**
	 * Called on the Window to deliver touch events.
	 * @param touches The array of touches to be sent along.
	 * @return <code>false</code> if interaction is disabled, <code>true</code> otherwise.
	 */
	public boolean touchEvent(Touch[] touches, TouchEvent event) {
		if (!isInteractionEnabled())
			return false;
		
		IterableList.IterableListIterator<EventHandler> iter = eventHandlers.reverseIterator();
		while(iter.hasNext()) {
			if(iter.next().touchEvent(touches, event)==true) {
				iter.finishIteration();
				return true;
			}
		}
		iter.finishIteration();

		if (currentScene != null) {
			iter = currentScene.getEventHandlers().reverseIterator();
			while (iter.hasNext()) {
				if (iter.next().touchEvent(touches, event)) {
					iter.finishIteration();
					return true;
				}
			}
			iter.finishIteration();
		}

		// Touches whose node is no longer in this window are canceled and detached before the
		// touches are dispatched.
		for (Touch touch : touches) {
			Node touchedNode = touch.getTouchedNode();
			// Views are checked through getWindow() and other nodes through isDescendantOf().
			// Either way, a touch whose node has left this window is canceled here.
			if (touchedNode != null && (touchedNode instanceof View ? (((View) touchedNode).getWindow() != this) : !touchedNode.isDescendantOf(this))) {
				List<Touch> touchesForNode = getNewList();
				for (Touch touch2 : touches) {
					if (touch2.getTouchedNode() == touchedNode) {
						touchesForNode.add(touch2);
						
						// When we send the touches to the old node, this is the phase we'll say they're in.
						touch2.setPhaseInternal(TouchEvent.TouchPhase.CANCEL);
					}
				}
				Touch[] touchSet = arrayOfTouches(touchesForNode);
				recycleList(touchesForNode);
				
				// Dispatch a fake cancel event for these touches directly.
				dispatchTouches(touchSet, TouchEvent.createFakeEvent(event.getTimestamp(), touchSet, TouchEvent.TouchPhase.CANCEL));
				
				// After the fake cancel, the touches are detached and given the phase of the
				// current event, not their own earlier phase.
				for (Touch touch2 : touchSet) {
					touch2.setTouchedNode(null);
					touch2.setPhaseInternal(event.getPhase());
				}
			}
		}
		List<Touch> unhandledTouches = dispatchTouches(touches, event);
		
		// Returning here also keeps arrayOfTouches from being called with an empty list.
		if(unhandledTouches.size() == 0) {
			recycleList(unhandledTouches);
			return true;
		}
		
		// run through all the handlers letting them select this
		// with unhandledTouchEvent(), which means that no node
		// wished to handle it
		iter = eventHandlers.reverseIterator();
		while(iter.hasNext()) {
			if(iter.next().unhandledTouchEvent(arrayOfTouches(unhandledTouches), event) == true) {
				iter.finishIteration();
				return true;
			}
		}
		iter.finishIteration();
		if (currentScene != null) {
			iter = currentScene.getEventHandlers().reverseIterator();
			while (iter.hasNext()) {
				if (iter.next().unhandledTouchEvent(arrayOfTouches(unhandledTouches), event)) {
					iter.finishIteration();
					return true;
				}
			}
			iter.finishIteration();
		}
		
		// Unhandled touches still report true; false comes only from disabled interaction.
		return true;
	}
	
	/**
	 * Do not use this.  The Window automatically fills the screen.
	 */
	public void setPositionAndSize(float x, float y, float width, float height) {
		throw new UnsupportedOperationException();
	}

	public void sizeToFit() {
		// super is used because this class's setPositionAndSize always throws.
		super.setPositionAndSize(getX(), getY(), Director.screenSize.width, Director.screenSize.height);
	}

	/**
	 * Move the window to the position given by the Director.
	 * @see Director
	 */
	void alignToDirector() {
		// get current position based on container position
		Point position = Director.getWindowPosition(this);

		if (position.x == 0 && position.y == 0) {
			// at the origin the viewport doesn't need to be changed
			setActiveOpenGLStateChanges(getActiveOpenGLStateChanges() & ~OpenGLState.MASK_VIEWPORT);
		} else
			getOpenGLState().setViewport((int)position.x, (int)position.y, (int)Director.screenSize.width, (int)Director.screenSize.height, false);
		super.setPositionAndSize(position.x, position.y, Director.screenSize.width, Director.screenSize.height);
			
	}
	
	public Node hitTest(float x, float y) {
		Node hit = hitTestChildren(x, y);
		if (hit != null)
			return hit;
		// The window itself is returned when no child is hit, and dispatchTouches treats that as
		// no hit.
		return this;
	}

	// doesn't really make sense
	public void setScaleX(float scaleX) {
		throw new UnsupportedOperationException();
	}

	// doesn't really make sense
	public void setScaleY(float scaleY) {
		throw new UnsupportedOperationException();
	}

	// doesn't really make sense
	public void setScale(float scale) {
		throw new UnsupportedOperationException();
	}

	// doesn't really make sense
	public void setScale(float x, float y) {
		throw new UnsupportedOperationException();
	}

	// doesn't really make sense
	public void setRotation(float rotation) {
		throw new UnsupportedOperationException();
	}
	
	protected void drawBufferedViewBackground() {
		// no-op.  The screen is cleared in doRender().
	}
	
	@Override
	public boolean getHasContent() {
		return true;
	}
	
	@Override
	protected void setTransformNeedsApply(boolean transformNeedsApply) {
		// no-op; the view's transform doesn't do anything.
	}
	
	@Override
	public Scene getScene() {
		return null;	// The Window itself is in no scene.
	}

	@Override
	public Window getWindow() {
		return this;
	}

	@Override
	public boolean isVisibleOnScreen() {
		// Only the window's own visible flag counts.
		return visible;
	}
}
