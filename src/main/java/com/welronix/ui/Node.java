package com.welronix.ui;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.action.Action;
import com.welronix.ui.event.JoystickEvent;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.Touch;
import com.welronix.ui.event.TouchEvent;
import com.welronix.util.CollectionUtil;
import com.welronix.util.IterableList;
import com.welronix.util.StringUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This is the main base class for all visual elements, as well as many which aren't visual.
 * A node can have a parent, and any number of children nodes. The semantics of them
 * vary by subclass.
 * 
 * <h1>Saving/Loading Nodes</h1>
 * When loading a node from saved state (other than by using {@link #Node(com.welronix.system.saving.propertylist.PLStateLoader)}
 * subclasses should call
 * {@link Node#Node()}. initWithStateLoader() can then be used to finish initializing the node.
 *
 */
public abstract class Node implements PLSavable {
	protected Node parent;
	private Touch singleTouch;
	/**
	 * A per-instance empty sentinel that is compared by identity: children or updatableChildren
	 * equal to it means "none". getChildClass() is called here during construction, before
	 * subclass fields are initialized, so overrides must not depend on instance state.
	 */
	protected final IterableList<Node> ZERO_CHILDREN = IterableList.getZeroList(getChildClass());
	/**
	 * Both lists are put back to the sentinel whenever they empty, which keeps the identity tests
	 * elsewhere meaning "non-empty".
	 */
	protected IterableList<Node> children = ZERO_CHILDREN, updatableChildren = ZERO_CHILDREN;

	private static final IterableList<Action> ZERO_ACTIONS = IterableList.getZeroList(Action.class);
	private IterableList<Action> actions = ZERO_ACTIONS;
	
	/**
	 * If interactionEnabled is true, all of the events below will be routed to your Node. If it
	 * is false, your Node method will not be consulted. Note that even when this is false, it does
	 * not affect any of the children of this node.
	 */
	protected boolean interactionEnabled = false;
	
	protected Node () { }

	/** Used to let subclasses load a "shell" node and then fill in the state using {@link #initWithStateLoader(com.welronix.system.saving.propertylist.PLStateLoader)}
	 * 
	 */
	protected Node(PLStateLoader inLoader) {}
	
	/** Generally only used internally, this loads the state of this class from the given PLStateLoader.
	 */
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		interactionEnabled = loader.getBoolean("interactionEnabled");
		
		List loadedChildren = loader.getSavedList("children");
		
		// Children are loaded before actions, and each step does its own update-need bookkeeping.
		if (loadedChildren != null) loadChildren(loadedChildren);
		
		List loadedActions = loader.getSavedList("actions");
		if (loadedActions != null && loadedActions.size() > 0) {
			// Actions are appended directly rather than through addAction, and the parent is
			// notified once if the result changes whether this node needs updates.
			boolean oldNeedsUpdates = needsUpdates();
			if (actions == ZERO_ACTIONS) actions = new IterableList<Action>(Action.class);
			actions.addAll((Collection)loadedActions);
			boolean newNeedsUpdates = needsUpdates();
			if (oldNeedsUpdates != newNeedsUpdates) setNeedsUpdates(!oldNeedsUpdates);
		}
	}

	/** Generally only used internally, this saves the state of this class to the given PLStateSaver.
	 */
	public void saveState(PLStateSaver saver) throws StateSaverException {
		// Only true is written, matching the field's default of false.
		if (interactionEnabled) saver.putBoolean("interactionEnabled", interactionEnabled);

		if (shouldSaveChildren()) saver.putEncodedList("children", children);
		// Actions are written only when at least one exists. Children are written whenever
		// shouldSaveChildren() allows it, even if there are none.
		if (actions != ZERO_ACTIONS) saver.putEncodedList("actions", actions);
	}
	
	protected boolean shouldSaveChildren() {
		return true;
	}
	
	/** Adds the children loaded from saved state. Subclasses may override this to process them differently.
	 * 
	 */
	protected void loadChildren(List<Node> foundChildren) {
		addNodes(foundChildren);
	}

	public static interface NodeIterator {
		/** Return value indicating that the iteration should continue */
		public static final int CONTINUE = 0;
		/** Return value indicating that the iteration should continue, but the children of the node should not be traversed */
		public static final int SKIP_CHILDREN = 1;
		/** Return value indicating that the iteration should be stopped */
		public static final int STOP = -1;
		
		/**
		 * 
		 * @param node The node being iterated over
		 * @return CONTINUE to continue processing nodes, or STOP to stop
		 */
		public int iterateNode(Node node);
	}

	/** Invokes the iterator on this node and then, depth first, on its descendants. */
	public int iterateNodes(NodeIterator callback) {
		// The callback's result is folded before it reaches the caller. SKIP_CHILDREN (1) becomes
		// CONTINUE, so the caller moves on to the next sibling without entering this node's
		// children. STOP (-1) is returned unchanged and ends the whole traversal. Values of 2 or
		// more also end the traversal, shrinking by one per level but never below SKIP_CHILDREN.
		// For example, a callback that returns 3 on a grandchild yields 2 from the grandchild, 1
		// from the child and 1 from this node.
		int ret = callback.iterateNode(this);
		if (ret != NodeIterator.CONTINUE) {
			if (ret >= NodeIterator.CONTINUE)
				ret--;
			return ret;
		}
		if (children.size() > 0) {
			for (Node node : children) {
				ret = node.iterateNodes(callback);
				if (ret != NodeIterator.CONTINUE) {
					// Any nonzero result from a child ends this loop. Only values above
					// SKIP_CHILDREN are decremented here, so a descendant's SKIP_CHILDREN has
					// already been turned into CONTINUE before it gets this far.
					if (ret > NodeIterator.SKIP_CHILDREN)
						ret--;
					return ret;
				}
			}
		}
		return NodeIterator.CONTINUE;
	}

	/** Subclasses should override this to declare what class they want all children under this node to be. By default,
	 * this is just Node.
	 */
	protected Class<? extends Node> getChildClass() {
		return Node.class;
	}

	/** This returns a list of all the children of this Node.
	 * <b>Important</b>: The IterableList will be changed as Nodes are added and removed from the child list. If you need to iterate
	 * over it for an extended period of time, call {@link IterableList#safeEnumerate()} and make sure
	 * to call {@link com.welronix.util.IterableList.FastIterator#finishIteration()} when you're done.
	 * @return The children of this node
	 */
	public IterableList<Node> getNodes() {
		return children;
	}
	
	/** A cast to {@link #getNodes()}, to avoid having to use the ridiculous syntax to iterate over children in many subclasses.
	 * 
	 * @param <T> The class of the children
	 * @return The children of this node. See the warning on {@link #getNodes()}.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends Node> IterableList<T> getChildren() {
		return (IterableList<T>)children;
	}
	
	/** This returns the parent of this Node, null if it has no parent.
	 * @return The parent of this node
	 */
	public Node getParentNode() {
		return parent;
	}
	
	/**
	 * Add a node to the end of this node's children.
	 * @param node The node to add to the graph
	 * @return true if the node was actually added to the graph
	 */
	protected boolean addNode(Node node) {
		return insertNode(node, children.size());
	}
	
	protected void addNodes(Collection<Node> nodesToAdd) {
		for (Node currentChild : nodesToAdd) {
			addNode(currentChild);
		}
	}
	
	protected void checkModificationOnWrongThread(Object changingElement) {
		// Only trees rooted at the key window are guarded. Detached trees may be changed from any
		// thread.
		if (!Director.isMainThread()) {
			Node rootNode = this;
			while (rootNode.getParentNode() != null) {
				rootNode = rootNode.getParentNode();
			}
			// Throws IllegalThreadStateException instead of changing a displayed tree off the main
			// thread.
			if (rootNode == Director.getKeyWindow()) {
				throw new IllegalThreadStateException("Modification involving: "+changingElement+" in node: "+this+" is unsupported on background thread");
			}
		}
	}

	/** Subclasses can override this and return false to stop a node from being moved from one parent to another. By default,
	 * this attempts to remove the node from its old parent.
	 * @param node Node whose parent is changing
	 * @return false if the node should not be moved
	 */
	protected boolean prepareNodeForMove(Node node) {
		// Returns false, which blocks the move, when the node could not be removed from this
		// parent.
		return removeNode(node);
	}
	
	protected boolean insertNode(Node node, int index) {
		// A null node or this node itself is refused and reports false.
		if (node == null || node == this) return false; // Just in case, avoid any problems with circular dependencies

		Node oldParent = node.parent;
		if (oldParent == this) {
			int oldIndex = children.indexOf(node);
			// The node claims this parent but is not in the list; nothing is changed and the call
			// reports failure.
			if (oldIndex == -1) {
				return false;
			} else {
				// The node is removed before it is re-added, which shortens the list by one, so an
				// index equal to the size would be out of range. For example, with 3 children and
				// the node at 0, addNode passes 3, which becomes 2, and the node ends up last.
				if (index == children.size()) index--;
				if (oldIndex != index) {
					children.remove(oldIndex);
					children.add(index, node);
				}
				return true;
			}
		}
		// A node is detached from its old parent before it is added here. The old parent may veto
		// the move, and then this list is left untouched.
		if (oldParent != null && oldParent.prepareNodeForMove(node) == false) return false;
		if (children == ZERO_CHILDREN) {
			children = new IterableList<Node>(getChildClass());
		}
		children.add(index, node);
		node.parent = this;
		// The child's pending updates are registered with this node so the update pass reaches it.
		// This may in turn mark this node as updatable in its own parent.
		if (node.needsUpdates()) setChildNeedsUpdates(node, true);
		return true;
	}
	
	protected Node getNodeAtIndex(int index) {
		// Returns null for any out-of-range index, including when there are no children.
		if (index >= 0 && children != ZERO_CHILDREN && children.size() > index) {
			return children.get(index);
		}
		return null;
	}

	/**
	 * Removes a child node from this node.
	 * This code is robust if the provided node is not a child of this node.
	 * @param node The node to remove from the graph
	 * @return true if the node was removed
	 */
	protected boolean removeNode(Node node) {
		if (node == null || node.parent != this) return false;
		return removeNodeAt(children.indexOf(node));
	}
	
	protected boolean removeNodeAt(int index) {
		if (index < 0 || index >= children.size()) return false;
		Node node = children.get(index);
		// Update tracking is dropped before the child leaves. Its addedToUpdatableChildren flag
		// must be false, or a later parent's setChildNeedsUpdates would skip adding it.
		setChildNeedsUpdates(node, false);
		node.parent = null;
		children.remove(index);
		// Restores the sentinel so the identity tests still mean "non-empty".
		if (children.size() == 0) children = ZERO_CHILDREN;
		return true;
	}
	
	protected boolean bringNodeToFront(Node node) {
		int index = children.indexOf(node);
		// Returns false when the node is not a child or is already last.
		if (index < 0 || index >= children.size() - 1) return false;
		children.remove(index);
		children.add(node);
		return true;
	}
	
	protected boolean sendNodeToBack(Node node) {
		int index = children.indexOf(node);
		// Returns false when the node is not a child (-1) or is already first.
		if (index <= 0) return false;
		children.remove(index);
		children.add(0, node);
		return true;
	}
	
	public void removeFromParent() {
		// Does nothing when there is no parent.
		Node p = parent;
		if (p != null) {
			p.removeNode(this);
		}
	}

	protected void removeAllNodes() {
		if (children != ZERO_CHILDREN) {
			IterableList.FastIterator<Node> iterator = children.safeEnumerate();
			for (Node node : iterator.get()) {
				node.parent = null;
				// The flags are reset directly instead of through setChildNeedsUpdates, because
				// the whole updatable list is discarded below.
				node.addedToUpdatableChildren = false;
			}
			iterator.finishIteration();
			children = ZERO_CHILDREN;
			if (updatableChildren != ZERO_CHILDREN) {
				updatableChildren = ZERO_CHILDREN;
				// Actions may still keep this node updatable, so the parent is only told when
				// nothing remains.
				if (!needsUpdates()) setNeedsUpdates(false);
			}
		}
	}

	/** Remove all of the specified nodes from the graph.
	 */
	protected void removeNodes(Collection<? extends Node> nodesToRemove) {
		if (children != ZERO_CHILDREN) {
			for (Node child : nodesToRemove) {
				// Nodes that belong to another parent keep their flags, since those flags track
				// membership in that parent's list.
				if (child.parent != this) continue;

				child.parent = null;
				child.addedToUpdatableChildren = false;
			}
			children.removeAll(nodesToRemove);
			if (children.size() == 0) children = ZERO_CHILDREN;
			if (updatableChildren != ZERO_CHILDREN) {
				updatableChildren.removeAll(nodesToRemove);
				if (updatableChildren.size() == 0) updatableChildren = ZERO_CHILDREN;
				if (!needsUpdates()) setNeedsUpdates(false);
			}
		}
	}
	
	/** The number of children of this Node.
	 * @return The number of children
	 */
	public int getNumberOfChildren() {
		return children.size();
	}
	
	/** Get the index of a node to be passed to {@link #getNodeAtIndex(int)}.
	 * @param node The Node in question
	 * @return The index of the node, or -1 if it is not a child of this Node
	 */
	protected int indexOfNode(Object node) {
		return children.indexOf(node);
	}
	
	/**
	 * Find out if this node can receive user interaction
	 * @return true if this node can receive user interaction
	 */
	public boolean isInteractionEnabled() {
		return interactionEnabled;
	}
	
	/**
	 * Turn on or off interaction to this node. It is always consulted before interaction events are handled.
	 * This does not affect touch forwarding in any way.
	 * @param interactionEnabled true if this node should receive user interaction, false if not
	 */
	public void setInteractionEnabled(boolean interactionEnabled) {
		this.interactionEnabled = interactionEnabled;
	}

	/** Override this or other update methods to push the UI elements and actions forward in time.
	 * You must call this method or some related method in Node or a subclass to get all the Nodes and actions
	 * updated correctly.
	 * @param updateDelta The amount of time, in fractions of a second, that elapsed since the last update call
	 */
	protected void update(float updateDelta) {
		// Actions always run before children within one update.
		updateActions(updateDelta);
		updateChildren(updateDelta);
	}

	/** Override this method to update any animactions, or other Actions attached to this Node */
	protected void updateActions(float updateDelta) {
		if (actions != ZERO_ACTIONS) {
			IterableList.FastIterator<Action> iterator = actions.safeEnumerate();
			int i = 0;
			for (Action action : iterator.get()) {
				action.update(updateDelta);
				// Removing during the walk relies on safeEnumerate. i counts positions in the
				// enumeration and is passed along with the action being removed.
				if (action.isDone()) actions.remove(action, i);
				i++;
			}
			iterator.finishIteration();
			if (actions.size() == 0) actions = ZERO_ACTIONS;
			// Finished actions may have been the only reason this node was updatable.
			if (!needsUpdates()) setNeedsUpdates(false);
		}
	}

	/** Override this to update the children of this Node */
	protected boolean updateChildren(float updateDelta) {
		// Reports false when no child needed updating, so nothing was called.
		if (updatableChildren == ZERO_CHILDREN) return false;
			
		IterableList.FastIterator<Node> iterator = updatableChildren.safeEnumerate();
		for (Node child : iterator.get()) {
			child.update(updateDelta);
		}
		iterator.finishIteration();
		return true;
	}

	/** Returns true if {@link #update(float)} should be called, false if it should not. This method includes children;
	 * that is, if a child needs updates, then this node is considered to need updates.
	 * @return false if {@link #update(float)} does not need to be called 
	 */
	protected boolean needsUpdates() {
		// This is true while any child needs updates or any action is attached. Subclasses that
		// override it must still call setNeedsUpdates when their own answer changes.
		return updatableChildren != ZERO_CHILDREN || actions != ZERO_ACTIONS;
	}
	
	private boolean addedToUpdatableChildren = false;
	
	/** Tells the graph that a child needs updates; if so, the parent is also added to the updatable list.
	 * @param child Child Node
	 * @param childNeedsUpdates true if {@link #update(float)} should be called
	 */
	protected void setChildNeedsUpdates(Node child, boolean childNeedsUpdates) {
		// addedToUpdatableChildren keeps each child in updatableChildren at most once and makes
		// repeated calls with the same value no-ops.
		if (childNeedsUpdates && !child.addedToUpdatableChildren) {
			boolean oldNeedsUpdates = needsUpdates();
			if (updatableChildren == ZERO_CHILDREN) updatableChildren = new IterableList<Node>(getChildClass());
			updatableChildren.add(child);
			child.addedToUpdatableChildren = true;
			boolean newNeedsUpdates = needsUpdates();
			// The parent is told only when this node's own need flips, so a chain of ancestors is
			// walked only on a change.
			if (oldNeedsUpdates != newNeedsUpdates) setNeedsUpdates(!oldNeedsUpdates);
		} else if (!childNeedsUpdates && child.addedToUpdatableChildren) {
			if (updatableChildren == ZERO_CHILDREN) {
				return;
			}
			updatableChildren.remove(child);
			child.addedToUpdatableChildren = false;
			if (updatableChildren.size() == 0) updatableChildren = ZERO_CHILDREN;
			// This may be called even when this node was already not updatable. The parent's flag
			// check turns that into a no-op.
			if (!needsUpdates()) setNeedsUpdates(false);
		}
	}

	/** Tells the scene graph that this Node needs to have its update method called.
	 * You should call this if you will need your update method to be called for any reason other
	 * than having children that need updates.
	 * @param needsUpdates true if this needs updates
	 */
	protected void setNeedsUpdates(boolean needsUpdates) {
		// Does nothing while detached. insertNode checks needsUpdates() again when the node is
		// attached.
		if (parent != null) parent.setChildNeedsUpdates(this, needsUpdates);
	}

	/** Add an action to this node. The action will be passed update messages with the amount of time since
	 * the last call each time this node is updated. Actions are a convenient way to move things in a Node,
	 * which could include animation, processing user input, etc.
	 * @param action The Action to add
	 */
	public void addAction(Action action) {
		boolean oldNeedsUpdates = needsUpdates();
		if (actions == ZERO_ACTIONS) actions = new IterableList<Action>(Action.class);
		actions.add(action);
		boolean newNeedsUpdates = needsUpdates();
		// Only the first action on an otherwise idle node changes what the parent sees.
		if (oldNeedsUpdates != newNeedsUpdates) setNeedsUpdates(!oldNeedsUpdates);
	}

	/** Remove an action from this node before it finishes;
	 * @param action The Action to remove
	 */
	public void removeAction(Action action) {
		actions.remove(action);
		// Going back to the sentinel keeps needsUpdates() accurate.
		if (actions.size() == 0) actions = ZERO_ACTIONS;
		if (!needsUpdates()) setNeedsUpdates(false);
	}

	/** Remove all actions from this node before them finish.
	 */
	public void removeAllActions() {
		// Actions are discarded without being finished.
		actions = ZERO_ACTIONS;
		if (!needsUpdates()) setNeedsUpdates(false);
	}

	/** Finish all actions on this node and all of its descendents.
	 */
	public void finishAllActions() {
		// This node's actions finish before those of its descendants.
		finishActions();
		IterableList.FastIterator<Node> iterator = getNodes().safeEnumerate();
		for (Node node : iterator.get()) {
			node.finishAllActions();
		}
		iterator.finishIteration();
	}

	/** Finish all actions on this node.
	 */
	public void finishActions() {
		if (actions != ZERO_ACTIONS) {
			IterableList.FastIterator<Action> iterator = actions.safeEnumerate();
			for (Action action : iterator.get()) {
				action.finish();
			}
			iterator.finishIteration();
			// Every action is finished before the list is dropped, and the parent is told only if
			// nothing else keeps this node updatable.
			actions = ZERO_ACTIONS;
			if (!needsUpdates()) setNeedsUpdates(false);
		}
	}

	/** @return the amount of time remaining before all actions on this Node will complete */
	public float getActionTimeRemaining() {
		float secondsLeft = 0;
		for (Action action : actions) {
			// Starts from 0, so with no actions, or only overrun ones, the result is 0. The result
			// is the longest remaining time, not the sum.
			secondsLeft = Math.max(secondsLeft, action.getDuration() - action.getElapsed());
		}
		return secondsLeft;
	}

	/** @return an {@link IterableList list} of all of the {@link Action actions} currently associated with this Node
	 * 
	 * Warning: for performance reasons, the returned List is not a copy. Do not modify the list.
	 */
	public List<Action> getActions() {
		return actions;
	}

	/** This method dispatches an event to keyDown, keyUp, etc.
	 */
	public boolean keyEvent(KeyEvent event) {
		switch (event.getPhase()) {
			case DOWN: return keyDown(event);
			case UP: return keyUp(event);
			case CANCELED: return keyCanceled(event);
			case PRESSED: return keyPressed(event);
		}
		// Phases without a case here are reported as unhandled.
		return false;
	}

	/** This method is called every time a key is 'pressed', that is, between the keys' down and up events. It
	 * dispatches the enter, escape and menu keys to their handlers.
	 * @param event The KeyEvent that occurred
	 */
	public boolean keyPressed(KeyEvent event) {
		int keyCode = event.getKeyCode();
		// The key code is translated through KEY_MAP, with the raw code as the fallback, before it
		// is matched.
		switch (KeyEvent.KEY_MAP.get(keyCode, keyCode)) {
			case KeyEvent.KEY_ENTER: return enterPressed(event);  // enter
			case KeyEvent.KEY_BACK:  return escapePressed(event); // back / escape
			case KeyEvent.KEY_MENU: return menuPressed(event);   // menu
		}
		return false;
	}
	
	/** Called for both the hard "enter" key and the soft "Enter" or "Done" key in an
	 * editable text view. Only implemented in subclasses that support key events.
	 * 
	 * @return true if the event was handled, false if the next responder should get it.
	 */
	public boolean enterPressed(KeyEvent event) {
		return false;
	}

	/** Called on Android users presses the "Back" key (or otherwise initiates the escape key behavior).
	 * 
	 * @return true if the event was handled, false if the next responder should get it.
	 */
	public boolean escapePressed(KeyEvent event) {
		return false;
	}

	/** Called for joystick events.
	 * 
	 * @return true if the event was handled, false if the next responder should get it.
	 */
	public boolean joystickEvent(JoystickEvent event) {
		return false;
	}

	/** Called on Android users presses the "Menu" key.
	 * 
	 * @return true if the event was handled, false if the next responder should get it.
	 */
	public boolean menuPressed(KeyEvent event) {
		return false;
	}

	/** When a key is pushed down, this is the initial call */
	public boolean keyDown(KeyEvent event) {
		return false;
	}

	/** Process the event when a key is released. Return true if the event was handled. */
	public boolean keyUp(KeyEvent event) {
		return false;
	}

	/** If a key is pushed down and then is pulled away before it goes up, this method is called. */
	public boolean keyCanceled(KeyEvent event) {
		return false;
	}

	/** Returns true if this node is a descendant of the given node (including direct descendants).
	 * @param owner The Node to check
	 * @return true if node is a descendant of owner
	 */
	public boolean isDescendantOf(Node owner) {
		Node p = parent;
		while (p != null) {
			// Starts from the parent, so a node is never its own descendant.
			if (p == owner) return true;
			p = p.parent;
		}
		return false;
	}

	/**
	 * If true, any touches that start inside this Node will be given the
	 * opportunity to be exclusive. That is, as long as any finger is touching
	 * this node, no other node can receive touch events.
	 * 
	 * @return true if exclusive, false otherwise
	 */
	public boolean isExclusiveTouch() {
		return false;
	}
	
	/**
	 * Can be overridden in cases where the lifetime of the exclusivity
	 * depends on the Touch. For example, when implementing drags
	 * it is desirable for the touch to maintain its exclusivity
	 * for as long as the touch remains in the nodes bounds.
	 * 
	 * @param touch - the touch in question. if the same touch originates
	 * 		  from a different node who also wants exclusive control of the touch,
	 * 		  the first exclusive touch to end wins.
	 * @return true if exclusive for the lifetime of the Touch, false otherwise
	 */
	public boolean isExclusiveForTouch(Touch touch) {
		// By default, exclusivity does not depend on the touch.
		return isExclusiveTouch();
	}

	/**
	 * This method dispatches an event to touchesBegan, touchesMoved,
	 * touchesEnded, and touchesCanceled as appropriate. This is normally
	 * internal only.
	 * 
	 * This is also where a "single touch" view of the user's input is maintained. The rules:
	 *  - on a down event, if there is already a singleTouch and this touch event includes it, keep it.
	 *  - if not, assign it to be the first of the touches.
	 *  - if the multi-touch handler did not handle the event, the singleTouch handlers are called.
	 *  - if this singleTouch ends, is canceled, or its down event is not handled, set it to null.
	 * 
	 * @param touches The array of touches in this event
	 * @param event The touch event
	 * @return true if the event was handled
	 */
    public boolean touchEvent(Touch[] touches, TouchEvent event) {
    	TouchEvent.TouchPhase phase = event.getPhase();
    	
    	boolean handled = false;
		
    	switch (phase) {
			case DOWN:   
				handled = touchesBegan(touches, event); 
				break;
			case MOVE:   
				handled = touchesMoved(touches, event);
				break;
			case UP:     
				handled = touchesEnded(touches, event);
				break;
			case CANCEL: 
				handled = touchesCanceled(touches, event);
				break;
			default: break;
		}
    	
    	if (phase == TouchEvent.TouchPhase.DOWN) {
    		// On DOWN, the current single touch is kept only if this event includes it; otherwise
    		// the first touch in the event takes over. A DOWN event therefore needs at least one
    		// touch.
    		if ((singleTouch == null) || !CollectionUtil.arrayContainsInstance(touches, singleTouch)) {
    			singleTouch = touches[0];
    		}
    	}
    	
    	// Single-touch handlers run only when the multi-touch handler declined and the single
    	// touch is itself in this event's phase.
    	if (!handled && singleTouch != null && singleTouch.getPhase() == phase) {
			switch (event.getPhase()) {
				case DOWN:
					handled = touchBegan(singleTouch, event);
					break;
				case MOVE:
					handled = touchMoved(singleTouch, event);
					break;
				case UP:
					handled = touchEnded(singleTouch, event);
					break;
				case CANCEL:
					handled = touchCanceled(singleTouch, event);
					break;
			}
		}
    	
    	// The single touch is cleared when it ends, is canceled, or its DOWN went unhandled, but
    	// only if it is part of this event. An unhandled DOWN thus stops later moves from reaching
    	// the single-touch handlers.
    	if (
    		 phase == TouchEvent.TouchPhase.UP ||
    		 phase == TouchEvent.TouchPhase.CANCEL ||
    		 (phase == TouchEvent.TouchPhase.DOWN && !handled)
		) {
    		if (CollectionUtil.arrayContainsInstance(touches, singleTouch)) {
    			singleTouch = null;
    		}
    	}
    	
    	return handled;
    }

    @Override
    public String toString() {
    	List<String> pieces = new ArrayList<String>();
		if (children.size() > 0) pieces.add("Children: "+children.size());
		// The count of children that currently need updates.
		if (updatableChildren.size() > 0) pieces.add("Updatable Children: " + updatableChildren.size());
		if (actions.size() > 0) pieces.add("Actions: "+actions.size());
		String nodeString = StringUtilities.componentsJoinedByString(pieces, ", ");
		return super.toString() + "; Node: {" + nodeString + "}";
	}

    /**
     * Hit test the specified coordinate
     * @param x x-coordinate of point
     * @param y y-coordinate of point
     * @return null if touch is outside of node's hit rect. If inside hit rect, returns most derived class that can process touches.
     */
    public Node hitTest(float x, float y) {
        // The base node never claims a touch by position.
        return null;
    }

    /** This method is called every time a finger first touches the screen and is associated with this Node
     * @param touch The touch that ocurred; one of the {@link TouchEvent.TouchPhase} constants will be passed.
     * @param event The input event representing the last update which resulted in a change of Touch state
     * @return true if the event was handled, false if the next responder should get it.
     */
    public boolean touchBegan(Touch touch, TouchEvent event) {
        return false;
    }

    /** This method is called every time a finger is canceled and is associated with this Node
     * @param touch The touch that ocurred; one of the {@link TouchEvent.TouchPhase} constants will be passed.
     * @param event The input event representing the last update which resulted in a change of Touch state
     * @return true if the event was handled, false if the next responder should get it.
     */
    public boolean touchCanceled(Touch touch, TouchEvent event) {
        return false;
    }
    
    /** This method is called every time a touch ends and is associated with this Node
     * @param touch The touch that ocurred; one of the {@link TouchEvent.TouchPhase} constants will be passed.
     * @param event The input event representing the last update which resulted in a change of Touch state
     * @return true if the event was handled, false if the next responder should get it.
     */
    public boolean touchEnded(Touch touch, TouchEvent event) {
        return false;
    }
    
    /** This method is called every time a touch is moved and is associated with this Node
     * @param touch The touch that ocurred; one of the {@link TouchEvent.TouchPhase} constants will be passed.
     * @param event The input event representing the last update which resulted in a change of Touch state
     * @return true if the event was handled, false if the next responder should get it.
     */
    public boolean touchMoved(Touch touch, TouchEvent event) {
        return false;
    }

    /** This method is called every time a finger first touches the screen and is associated with this Node
     * @param touches The touches that ocurred; one or more of the {@link TouchEvent.TouchPhase} constants will be passed.
     * @param event The input event representing the last update which resulted in a change of one or more Touch states
     * @return true if the event was handled, false if the next responder should get it.
     */
    public boolean touchesBegan(Touch[] touches, TouchEvent event) {
        return false;
    }

    /** This method is called every time a finger is canceled and is associated with this Node
     * @param touches The touches that ocurred; one or more of the {@link TouchEvent.TouchPhase} constants will be passed.
     * @param event The input event representing the last update which resulted in a change of one or more Touch states
     * @return true if the event was handled, false if the next responder should get it.
     */
    public boolean touchesCanceled(Touch[] touches, TouchEvent event) {
        return false;
    }
    
    /** This method is called every time a touch ends and is associated with this Node
     * @param touches The touches that ocurred; one or more of the {@link TouchEvent.TouchPhase} constants will be passed.
     * @param event The input event representing the last update which resulted in a change of one or more Touch states
     * @return true if the event was handled, false if the next responder should get it.
     */
    public boolean touchesEnded(Touch[] touches, TouchEvent event) {
        return false;
    }
    
    /** This method is called every time a touch is moved and is associated with this Node
     * @param touches The touches that ocurred; one or more of the {@link TouchEvent.TouchPhase} constants will be passed.
     * @param event The input event representing the last update which resulted in a change of one or more Touch states
     * @return true if the event was handled, false if the next responder should get it.
     */
    public boolean touchesMoved(Touch[] touches, TouchEvent event) {
        return false;
    }
}
