/*
 * Base for instantaneous actions that perform a single side effect. The first update, or an
 * explicit finish, marks the action done and then runs doAction, and both report zero duration and
 * elapsed time. The nested subclasses set or toggle a node's visibility or interaction flag,
 * detach a node from its parent, or push or pop a scene through Director. None of the nested
 * actions persists anything: their save and load methods only log a debug message.
 */
package com.welronix.ui.action;

import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.AbstractRenderableNode;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.Transition;
import com.welronix.ui.view.Scene;
import com.welronix.util.Log;

public abstract class CommonAction extends Action {
    public CommonAction() {
    }

    protected CommonAction(PLStateLoader stateLoader) {
        super(stateLoader);
    }
    
    @Override
    public void finish() {
        if (!isDone()) {
            // setDone comes first, so a call to finish made from inside doAction finds the action
            // done and does not repeat the effect.
            setDone();
            doAction();
        }
    }

    @Override
    public void update(float dt) {
        // dt is ignored: any tick, whatever its size, completes the action.
        finish();
    }

    protected abstract void doAction();

    @Override
    public float getDuration() {
        // A zero duration lets CompositeAction finish this action on its first tick with a
        // positive dt, since elapsed then exceeds 0.
        return 0;
    }

    @Override
    public float getElapsed() {
        return 0;
    }    

    public static class ChangeVisibilityAction extends CommonAction {
        private AbstractRenderableNode node;
        private byte actionType; // 0: off, 1: on, 2: toggle
        
        public ChangeVisibilityAction(AbstractRenderableNode node, boolean visible) {
            this.node = node;
            actionType = (byte) (visible ? 1 : 0);
        }
        
        public ChangeVisibilityAction(AbstractRenderableNode node) {
            this.node = node;
            actionType = 2;
        }

        /*
         * Called from the StateLoader
         */
        protected ChangeVisibilityAction(PLStateLoader stateLoader) {
            super(stateLoader);
        }

        @Override
        public void initWithStateLoader(PLStateLoader stateLoader) {
            // Loading only logs, so a restored instance keeps its field defaults: node null and
            // actionType 0.
            Log.tagD("ChangeVisibilityAction", "Saving/Loading ChangeVisibilityActions is not implemented");
        }

        @Override
        public void saveState(PLStateSaver stateSaver) {
            Log.tagD("ChangeVisibilityAction", "Saving/Loading ChangeVisibilityActions is not implemented");
        }

        @Override
        protected void doAction() {
            // A value outside 0 to 2 matches no case, and the node is left unchanged.
            switch (actionType) {
            case 0:
                node.setVisible(false);
                break;
            case 1:
                node.setVisible(true);
                break;
            case 2:
                node.setVisible(!node.isVisible());
                break;
            }
        }
    }

    public static class ChangeEnabledAction extends CommonAction {
        private Node node;
        private byte actionType; // 0: off, 1: on, 2: toggle
        
        /**
         * Despite the parameter name, true selects type 1, which enables interaction, and false
         * selects type 0, which disables it.
         */
        public ChangeEnabledAction(Node node, boolean visible) {
            this.node = node;
            actionType = (byte) (visible ? 1 : 0);
        }
        
        public ChangeEnabledAction(Node node) {
            this.node = node;
            actionType = 2;
        }

        /*
         * Called from the StateLoader
         */
        protected ChangeEnabledAction(PLStateLoader stateLoader) {
            super(stateLoader);
        }

        @Override
        public void initWithStateLoader(PLStateLoader stateLoader) {
            // As with the other nested actions, a loaded instance keeps node null and actionType
            // 0.
            Log.tagD("ChangeEnabledAction", "Saving/Loading ChangeEnabledActions is not implemented");
        }

        @Override
        public void saveState(PLStateSaver stateSaver) {
            Log.tagD("ChangeEnabledAction", "Saving/Loading ChangeEnabledActions is not implemented");
        }

        @Override
        protected void doAction() {
            switch (actionType) {
            case 0:
                node.setInteractionEnabled(false);
                break;
            case 1:
                node.setInteractionEnabled(true);
                break;
            case 2:
                node.setInteractionEnabled(!node.isInteractionEnabled());
                break;
            }
        }
    }

    public static class RemoveFromParentAction extends CommonAction {
        private Node node;
        
        public RemoveFromParentAction(Node node) {
            this.node = node;
        }

        /*
         * Called from the StateLoader
         */
        protected RemoveFromParentAction(PLStateLoader stateLoader) {
            super(stateLoader);
        }

        @Override
        public void initWithStateLoader(PLStateLoader stateLoader) {
            Log.tagD("RemoveFromParentAction", "Saving/Loading RemoveFromParentActions is not implemented");
        }

        @Override
        public void saveState(PLStateSaver stateSaver) {
            Log.tagD("RemoveFromParentAction", "Saving/Loading RemoveFromParentActions is not implemented");
        }

        @Override
        protected void doAction() {
            // The node is detached when the action first runs, whether through update or finish.
            node.removeFromParent();
        }
    }

    public static class PushPopSceneAction extends CommonAction {
        private Transition transition;
        private Scene newScene;

        /**
         * newScene stays null, so this action pops the current scene with a null transition.
         */
        public PushPopSceneAction() {
        }

        public PushPopSceneAction(Transition transition) {
            this.transition = transition;
        }
        
        public PushPopSceneAction(Scene newScene) {
            this.newScene = newScene;
            this.transition = null;
        }
        
        public PushPopSceneAction(Scene newScene, Transition transition) {
            this.newScene = newScene;
            this.transition = transition;
        }

        /*
         * Called from the StateLoader
         */
        protected PushPopSceneAction(PLStateLoader stateLoader) {
            super(stateLoader);
        }

        @Override
        public void initWithStateLoader(PLStateLoader stateLoader) {
            Log.tagD("PushPopSceneAction", "Saving/Loading PushPopSceneActions is not implemented");
        }

        @Override
        public void saveState(PLStateSaver stateSaver) {
            Log.tagD("PushPopSceneAction", "Saving/Loading PushPopSceneActions is not implemented");
        }

        @Override
        protected void doAction() {
            // A non-null scene is pushed. Otherwise the current scene is popped, using the stored
            // transition, which may be null.
            if (newScene != null) {
                Director.pushScene(newScene, transition);
            } else {
                Director.popScene(transition);
            }
        }
    }
}
