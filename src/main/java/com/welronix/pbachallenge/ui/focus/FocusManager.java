/*
 * Keeps a stack of focus layers in which only the top one is active: pushing deactivates the
 * previous top and activates the new one, popping does the reverse. Key events are mapped to a
 * NavigationType and sent to the current layer, where PRESSED navigates and DOWN, UP and CANCELED
 * update pressed state. The constructor pushes a root layer, so a new manager starts with one
 * active layer; a shared instance is built when the class loads.
 */
package com.welronix.pbachallenge.ui.focus;

import com.welronix.pbachallenge.ui.focus.FocusDisplayer.NavigationType;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.event.KeyEvent;

import java.util.ArrayList;
import java.util.List;

public class FocusManager
{
    private static FocusManager sharedManager = new FocusManager();
    
    private List<FocusLayer> layers = new ArrayList<FocusLayer>();
    private FocusLayer currentLayer;
    private FocusDisplayer displayer;
    
    public FocusManager()
    {
        // The displayer must exist before the first push, since activating a layer calls setFocus,
        // which reaches the displayer.
        displayer = new FocusDisplayer(this);
        pushLayer();
    }
    
    public static FocusManager getSharedManager()
    {
        return sharedManager;
    }
    
    public FocusDisplayer getDisplayer()
    {
        return displayer;
    }

    public FocusLayer pushLayer()
    {
        FocusLayer layer = new FocusLayer(this);
        pushLayer(layer);
        return currentLayer;
    }
    
    public void pushLayer(FocusLayer layer)
    {
        // The old top loses focus before the new top gains it.
        if (currentLayer != null)
            currentLayer.setCurrent(false);
        layers.add(currentLayer = layer);
        currentLayer.setCurrent(true);
        // Keeps the displayer above views added for the new layer and makes its window send it key
        // events.
        reactivateDisplayer();
    }

    public void reactivateDisplayer()
    {
        View topWindow = displayer.getWindow();
        if(topWindow != null)
        {
            topWindow.bringSubviewToFront(displayer);
            displayer.getWindow().setSendKeyEvents(displayer, true);
        }
        
    }
    
    public boolean removeLayer(FocusLayer layer)
    {
        // Removing the top layer pops it so the one below is activated; a lower layer is inactive
        // and is simply dropped.
        if (layers.get(layers.size()-1) == layer)
        {
            popLayer();
            return true;
        }
        else
            return layers.remove(layer);
    }
    
    /**
     * Needs at least two layers, since the layer below becomes current; unlike a push, the
     * displayer is not reactivated.
     */
    public FocusLayer popLayer()
    {
        FocusLayer layer = currentLayer;
        layer.setCurrent(false);
        layers.remove(layers.size()-1);
        currentLayer = layers.get(layers.size()-1);
        currentLayer.setCurrent(true);
        return layer;
    }
    
    public FocusLayer getRootLayer()
    {
        return layers.get(0);
    }
    
    public FocusLayer getCurrentLayer()
    {
        return currentLayer;
    }
    
    public void popToRootLayer()
    {
        // Removes the middle layers without setCurrent calls, as they are inactive, then pops the
        // top so the root is activated: [root, A, B, C] becomes [root, C], then [root].
        while (layers.size() > 2)
        {
            layers.remove(layers.size()-2);
        }
        if (layers.size() > 1)
            popLayer();
    }
    
    public boolean keyEvent(KeyEvent event)
    {
        NavigationType navigationType = NavigationType.fromKeyCode(event.getKeyCode());
        // Key codes that map to PROGRAMMATIC are not handled, so false lets the event go
        // elsewhere.
        if (navigationType != NavigationType.PROGRAMMATIC)
        {
            switch(event.getPhase())
            {
            case PRESSED:
                // Only PRESSED reports the navigation result; the other phases always count as
                // handled.
                return navigate(navigationType);
            case UP:
            case CANCELED:
                currentLayer.setNavigationButtonPressed(navigationType, false);
                break;
            case DOWN:
                currentLayer.setNavigationButtonPressed(navigationType, true);
                break;
            default:
                break;
            
            }
            return true;
        }
        else
            return false;
    }
    
    // Simulates a single press in the given direction: the button is pressed now, then released and navigated after a short delay.
    public void syntheticClick(final NavigationType navigationType)
    {
        // The layer is read when the delayed task runs, so if layers change in the 0.1 s gap the
        // release and navigation go to the new current layer.
        currentLayer.setNavigationButtonPressed(navigationType, true);
        Director.runOnMainThread("syntheticClick", new Runnable()
        {

            public void run()
            {
                currentLayer.setNavigationButtonPressed(navigationType, false);
                currentLayer.navigate(navigationType);
            }
            
        }, .1f);
    }
    
    boolean navigate(NavigationType navigationType)
    {
        return currentLayer.navigate(navigationType);
    }

}
