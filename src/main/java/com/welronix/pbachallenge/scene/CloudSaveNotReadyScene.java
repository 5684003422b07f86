/*
 * Shows a modal dialog while the cloud save isn't ready, centered on the screen, that the user
 * can't close. When it appears it logs the event to Firebase Crashlytics and pushes a new focus
 * layer with nothing focused; that layer is removed as the scene starts to disappear. popScene
 * refusing keeps it up until other code takes it off the scene stack.
 */
package com.welronix.pbachallenge.scene;

import com.welronix.pbachallenge.ui.AnimationDelegate;
import com.welronix.pbachallenge.ui.focus.FocusDisplayer;
import com.welronix.pbachallenge.ui.focus.FocusLayer;
import com.welronix.pbachallenge.ui.focus.FocusManager;
import com.welronix.ui.Director;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.animation.AnimationView;
import com.welronix.ui.view.Scene;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CloudSaveNotReadyScene extends Scene {
    private FocusLayer myLayer;

    public CloudSaveNotReadyScene() {
        Animation animation = Animation.load("dialog_cloud_save_loading.animation", true);
        AnimationView animationView = new AnimationView();
        animationView.setDelegate(new AnimationDelegate());
        animationView.setSequence(animation.getSequence("dialog"));
        // Centers the dialog: a 1920×1080 screen and a 600×400 dialog put it at (660, 340).
        animationView.setPosition((int) ((Director.screenSize.width - animationView.getWidth()) / 2.0F), (int) ((Director.screenSize.height - animationView.getHeight()) / 2.0F));

        addSubview(animationView);
    }

    @Override
    public void sceneDidAppear(boolean animated) {
        FirebaseCrashlytics.getInstance().log("Cloud save not ready scene shown");
        // The layer is created here, not in the constructor, so each appearance pushes a fresh
        // one.
        myLayer = FocusManager.getSharedManager().pushLayer();
        myLayer.setFocus((String) null, FocusDisplayer.NavigationType.PROGRAMMATIC);
    }

    @Override
    public void sceneWillDisappear(boolean animated) {
        // Removes the layer pushed in sceneDidAppear; the two calls must stay paired or the layer
        // stays on the focus stack.
        FocusManager.getSharedManager().removeLayer(myLayer);
    }

    @Override
    public boolean popScene() {
        // This scene can't be dismissed by the user.
        return false;
    }
}
