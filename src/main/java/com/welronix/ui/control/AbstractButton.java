package com.welronix.ui.control;

import com.welronix.system.analytics.Analytics;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.system.sound.SoundEffect;
import com.welronix.ui.TestLabViewLogger;
import com.welronix.ui.View;
import com.welronix.util.NotificationCenter;
import com.welronix.util.ReflectionUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The self-type T lets listeners receive the concrete subclass. The unchecked cast in
 * notifyClicked holds only if each subclass passes itself as T, as AnimationButton does.
 */
public abstract class AbstractButton<T extends AbstractButton<T>> extends Control {

    public static final String BUTTON_CLICKED_NOTIFICATION = "ButtonClickedNotification";

    public enum Behavior {
        PUSH_BUTTON, SWITCH, RADIO
    }

    public interface Listener<T> {
        void buttonClicked(T button);
    }

    private Behavior behavior = Behavior.PUSH_BUTTON;
    private CharSequence title;
    private List<Listener<T>> listeners = new ArrayList<>();
    private TargetListener targetListener = null;
    private SoundEffect clickSound;
    private boolean logTap;
    private String logTapName;

    public AbstractButton() {
    }

    public AbstractButton(PLStateLoader stateLoader) {
        super(stateLoader);
    }

    /**
     * Copies only the behavior and click sound. Title, listeners, target and tap logging start
     * empty. A null oldButton leaves every default.
     */
    protected AbstractButton(AbstractButton<T> oldButton) {
        if (oldButton != null) {
            behavior = oldButton.behavior;
            clickSound = oldButton.clickSound;
        }
    }

    @Override
    public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
        super.initWithStateLoader(stateLoader);
        // loadListener returns null when no usable listener was saved, and addListener ignores
        // null, so the button then has no target.
        targetListener = TargetListener.loadListener(stateLoader, this);
        addListener(targetListener);

        // Both are written only when set, so older saves without them keep the defaults.
        String soundName = stateLoader.getString("clickSound");
        if (soundName != null) {
            clickSound = SoundEffect.getSoundEffectNamed(soundName);
        }
        String behaviorName = stateLoader.getString("behavior", "PushButton");
        if (behaviorName.equals("Switch")) {
            behavior = Behavior.SWITCH;
        } else if (behaviorName.equals("Radio")) {
            behavior = Behavior.RADIO;
        }
        
        // logTapName is read only when logTap is set, which matches saveState writing it only in
        // that case.
        logTap = stateLoader.getBoolean("logTap");
        if (logTap) {
        	logTapName = stateLoader.getString("logTapName");
        }
    }

    @Override
    public void saveState(PLStateSaver stateSaver) throws StateSaverException {
        super.saveState(stateSaver);

        if (clickSound != null && clickSound.getName() != null) {
            stateSaver.putString("clickSound", clickSound.getName());
        }

        String behaviorName;
        // Push button is the default, so it is written as a null name and only Switch and Radio
        // get a string.
        switch (behavior) {
        case PUSH_BUTTON:
            behaviorName = null;
            break;
        case SWITCH:
            behaviorName = "Switch";
            break;
        case RADIO:
            behaviorName = "Radio";
            break;
        default:
            behaviorName = null;
        }
        stateSaver.putString("behavior", behaviorName);
        
        if (logTap) {
        	stateSaver.putBoolean("logTap", true);
        	if (logTapName != null) {
        		stateSaver.putString("logTapName", logTapName);
        	}
        }

        // Writes nothing when there is no target listener or its target is not PLSavable.
        TargetListener.saveListener(targetListener, stateSaver);
    }

    public Behavior getBehavior() {
        return behavior;
    }

    public void setBehavior(Behavior behavior) {
        this.behavior = behavior;
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void addListener(Listener<T> listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Sets both the target and action for this button. If target is null or action is null, the
     * listener that was added by calling setTarget with object and method is removed. The method
     * specified may take a single argument of any type that the AbstractButton can be
     * assigned to. The most common choice would be AbstractButton.
     * @param target The object that will receive this message when the button is clicked
     * @param method The name of the method to receive the button clicked message. This is some
     *  instance method on target that takes zero or one arguments. If the
     *  method takes one argument, it must be some class that the system can assign an
     *  AbstractButton to.
     * @see #setTarget(Object, Method)     
     */
    public boolean setTarget(Object target, String method) {
        Method reflectionMethod = null;
        // A null target or method name clears the current target instead of setting one, and
        // returns false.
        if (target == null || method == null) {
            if (targetListener != null) {
                removeListener(targetListener);
                targetListener = null;
            }
            return false;
        }
        // First try to look up a method taking a single argument of this button's class or one of
        // its superclasses up to AbstractButton, then try with no argument.
        Class<?> clazz = getClass();
        // Tries a one-argument method typed as the runtime class, then each superclass, stopping
        // after AbstractButton itself. Only then is a method with no arguments tried.
        while (reflectionMethod == null) {
            reflectionMethod = ReflectionUtils.findMethod(target, method, clazz);
            if (clazz == AbstractButton.class) {
                break;
            }
            clazz = clazz.getSuperclass();
        }
        if (reflectionMethod == null) {
            reflectionMethod = ReflectionUtils.findMethod(target, method);
        }
        if (reflectionMethod == null) {
            throw new IllegalArgumentException("Unable to find method " + method + " on " + target);
        }
        return setTarget(target, reflectionMethod);
    }

    /**
     * Sets both the target and action for this button, replacing the listener that was added by
     * a previous call to setTarget. The method
     * specified may take a single argument of any type that the AbstractButton can be
     * assigned to. The most common choice would be AbstractButton.
     * @param target The object that will receive this message when the button is clicked
     * @param method The method (on target) to receive the button clicked message. This is some
     *  instance method on target that takes zero or one arguments. If the
     *  method takes one argument, it must be some class that the system can assign an
     *  AbstractButton to.
     * @see #setTarget(Object, String)
     */
    public boolean setTarget(Object target, Method method) {
        // A null result means the method takes more than one argument or cannot accept this
        // button. The existing target listener is then kept.
        TargetListener newListener = TargetListener.createListener(target, method, this);
        if (newListener == null) {
            return false;
        }
        if (targetListener != null) {
            removeListener(targetListener);
        }
        targetListener = newListener;
        addListener(targetListener);
        return true;
    }
        
    /**
     * Removes one equal entry, if present.
     */
    public void removeListener(Listener<?> listener) {
        listeners.remove(listener);
    }

    /**
     * Turns on the logging bit so that a log event will be created when this button is tapped.
     * Defaults to whatever the identifier of the button is, or generic.
     */
    public void logEventOnTap() {
    	logTap = true;
    }
    
    /**
     * Turns on the logging bit so that a log event will be created when this button is tapped.
     * Also specifies a string to use for the log event so that it doesn't take the name from the default method.
     * @param logName
     */
    public void logEventOnTap(String logName) {
    	logTap = true;
    	logTapName = logName;
    }
    
    private void logTapped() {
    	if (!logTap)
    		return;
    	String identifier;
    	// Precedence is a non-empty logTapName, then viewID, then title, then the subclass
    	// default. An empty viewID or title is still chosen here and becomes "<generic>" below.
    	if (logTapName != null && logTapName.length() > 0) {
    		identifier = logTapName;
    	} else if (viewID != null) { 
    		identifier = viewID;
    	} else if (title != null) {
    		identifier = title.toString();
    	} else {
    		identifier = defaultAnalyticsIdentifier();
    	}
    	if (identifier == null || identifier.length() == 0) {
    		identifier = "<generic>";
    	}
    	Map<String, String> parameters = new HashMap<String, String>();
    	parameters.put("identifier", identifier);
    	// Click toggles a switch before logging, so this reports the new state.
    	if (behavior == Behavior.SWITCH) {
    		parameters.put("selected", String.valueOf(getSelected()));
    	}
	    Analytics.logEvent("Button Tapped", new Object[] {parameters});
    }
    
	/** This implementation of click() does stuff specific to buttons
	 * like handling selected state, playing the click sound and notifying listeners.
	 */
	@Override
	public boolean click() {
		// Selection changes before the sound, logging and listeners, so all of them see the
		// updated state. A radio button must have a superview when clicked. It clears only sibling
		// buttons that are themselves radios.
		switch (behavior) {
		case SWITCH:
			setSelected(!getSelected());
			break;
		case RADIO:
			for (View sibling : getSuperview().getSubviews()) {
				if (sibling != this && sibling instanceof AbstractButton) {
					AbstractButton<?> siblingButton = (AbstractButton<?>)sibling;
					if (siblingButton.behavior == Behavior.RADIO) {
						siblingButton.setSelected(false);
					}
				}
			}
			setSelected(true);
			break;
		}
		if (clickSound != null) {
			clickSound.play();
		}
		logTapped();
		notifyClicked();
		return true;
	}
	
    public SoundEffect getClickSound() {
        return clickSound;
    }

    public void setClickSound(SoundEffect clickSound) {
        this.clickSound = clickSound;
    }

    /**
     * The notification is posted before listeners run. Listeners must not add or remove listeners
     * from inside buttonClicked, because the list is being iterated.
     */
    protected void notifyClicked() {
        TestLabViewLogger.logButtonClicked(this);
        NotificationCenter.getDefaultCenter().postNotification(BUTTON_CLICKED_NOTIFICATION, this);
        for (Listener<T> listener : listeners) {
            listener.buttonClicked((T) this);
        }
    }

    protected abstract String defaultAnalyticsIdentifier();
    
    /**
     * Invokes a reflected method on target. The button argument passed in is ignored in favour of
     * the stored arg.
     */
    private static class TargetListener implements Listener, PLSavable {
        private Object target;
        private Method method;
        private AbstractButton<?> arg;
        private boolean hasArg;

        private static TargetListener createListener(Object target, Method method, AbstractButton<?> buttonArg) {
            Class<?>[] argTypes = method.getParameterTypes();
            if (argTypes.length > 1) {
                return null;
            }
            boolean hasArg = argTypes.length == 1;
            // The parameter must accept the button's runtime class. For example, a parameter of
            // type AbstractButton accepts any button.
            if (hasArg && !argTypes[0].isAssignableFrom(buttonArg.getClass())) {
                return null;
            }
            TargetListener listener = new TargetListener();
            listener.target = target;
            listener.method = method;
            listener.arg = buttonArg;
            listener.hasArg = hasArg;
            return listener;
        }
        
        private static TargetListener loadListener(PLStateLoader stateLoader, AbstractButton<?> buttonArg) {
            // The result is discarded when the target was not restored or its method could not be
            // found again.
            TargetListener listener = (TargetListener) stateLoader.getSavable("listener");
            if (listener == null || listener.target == null || listener.method == null) {
                return null;
            }
            // The button itself is never saved, so the listener is rebuilt for the button being
            // loaded.
            return createListener(listener.target, listener.method, buttonArg);
        }
        
        private static void saveListener(TargetListener listener, PLStateSaver stateSaver) throws StateSaverException {
            if (stateSaver == null || listener == null) {
                return;
            }
            if (listener.target instanceof PLSavable) {
                stateSaver.putSavableConditionalOn("listener", listener, (PLSavable)listener.target);
            }
        }
        
        @Override
        public void buttonClicked(Object button) {
            if (hasArg) {
                ReflectionUtils.executeMethod(method, target, arg);
            } else {
                ReflectionUtils.executeMethod(method, target);
            }
        }

        private TargetListener() {
        }

        private TargetListener(PLStateLoader stateLoader) {
            
        }

        /* (non-Javadoc)
         * @see com.welronix.system.saving.propertylist.PLSavable#saveState(com.welronix.system.saving.propertylist.PLStateSaver)
         */
        @Override
        public void saveState(PLStateSaver stateSaver) throws StateSaverException {
            // saveListener checks this first, so this throw is reached only when saveState is
            // called directly.
            if (!(target instanceof PLSavable)) {
                throw new StateSaverException("Cannot save a target listener without a PLSavable target");
            }
            stateSaver.putSavable("target", (PLSavable)target);
            // Only the method name is stored, so the method is looked up again by name on load.
            stateSaver.putString("method", method.getName());
            stateSaver.putBoolean("hasArg", hasArg);
        }

        /* (non-Javadoc)
         * @see com.welronix.system.saving.propertylist.PLSavable#initWithStateLoader(com.welronix.system.saving.propertylist.PLStateLoader)
         */
        @Override
        public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
            target = stateLoader.getSavable("target");
            if (target == null) {
                return;
            }
            
            String methodName = stateLoader.getString("method");
            // hasArg defaults to true when the key is absent, so the one-argument lookup is tried
            // first.
            hasArg = stateLoader.getBoolean("hasArg", true);
            if (hasArg) {
                method = ReflectionUtils.findMethod(target, methodName, AbstractButton.class);
                if (method == null) {
                    for (Method candidate : target.getClass().getMethods()) {
                        Class<?>[] types = candidate.getParameterTypes();
                        if (candidate.getName().equals(methodName) && types.length == 1
                                && AbstractButton.class.isAssignableFrom(types[0])) {
                            method = candidate;
                            break;
                        }
                    }
                }
            }

            // If neither lookup finds a method, method stays null and loadListener drops this
            // listener.
            if (method == null) {
                // Fall back to a method that takes no argument.
                method = ReflectionUtils.findMethod(target, methodName);
                hasArg = false;
            }
        }
    }
}
