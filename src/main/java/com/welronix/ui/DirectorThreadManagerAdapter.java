/*
 * Forwards each ThreadManager call unchanged to the matching static Director method, so code
 * written against ThreadManager can reach the Director's main thread.
 */
package com.welronix.ui;

import com.welronix.system.ThreadManager;

/**
 * Implements the ThreadManager interface on top of the Director.
 * 
 */
public class DirectorThreadManagerAdapter implements ThreadManager
{
	public boolean isMainDirectorThread()
	{
		return Director.isMainThread();
	}

	public void runOnMainDirectorThread(String runnableName, Runnable runnable, float delay)
	{
		Director.runOnMainThread(runnableName, runnable, delay);
	}

	public void runOnMainDirectorThread(String runnableName, Runnable runnable, boolean synchronous)
	{
		Director.runOnMainThread(runnableName, runnable, synchronous);
	}
}
