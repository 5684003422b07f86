package com.welronix.ui.action;

import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Log;
import com.welronix.util.ReflectionUtils;

/**
 * Calls a function once, when the action is first updated or finished. It takes no time, so in a
 * sequence it runs as soon as the action before it is done.
 */
public class CallFunctionAction extends CommonAction {
	private Runnable function;

	/**
	 * @param function the function to run.
	 */
	public CallFunctionAction(Runnable function) {
		this.function = function;
	}

	/**
	 * @param target the object to call the method on.
	 * @param methodName the name of a method of target that takes no arguments; it may be private.
	 */
	public CallFunctionAction(Object target, String methodName) {
		this(new ReflectionUtils.MethodRunner(target, methodName));
	}

	/*
	 * Called from the StateLoader
	 */
	protected CallFunctionAction(PLStateLoader stateLoader) {
		super(stateLoader);
	}

	@Override
	public void initWithStateLoader(PLStateLoader stateLoader) {
		Log.tagD("CallFunctionAction", "Saving/Loading CallFunctionActions is not implemented");
	}

	@Override
	public void saveState(PLStateSaver stateSaver) {
		Log.tagD("CallFunctionAction", "Saving/Loading CallFunctionActions is not implemented");
	}

	@Override
	protected void doAction() {
		function.run();
	}
}
