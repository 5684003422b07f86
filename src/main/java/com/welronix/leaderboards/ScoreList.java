package com.welronix.leaderboards;

import com.welronix.ui.Director;
import com.welronix.util.IterableList;
import com.welronix.util.Log;

/**
 * A ScoreList is a list of top scores that can be fetched remotely or stored locally.
 */
public abstract class ScoreList {
	/**
	 * By default there can be at most 10 top players on a list.
	 */
	private static int maximumScoresPerList= 10;
	private IterableList<ScoreListListener> listeners = new IterableList<ScoreListListener>(ScoreListListener.class);
	protected String listName;
	protected int importance;
	 
	protected ScoreList(String name, int importance) {
		listName = name;
		this.importance = importance;
	}
	
	/**
	 * Raises, or lowers, the number from {@linkplain #maximumScoresPerList}.
	 * 
	 * @param newMaxNum a new maximum amount of top scores on a list.
	 */
	public static void setMaxScoreCount(int newMaxNum) {
		maximumScoresPerList = newMaxNum;
	}

	/**
	 * Gets the maximum number of scores on a top score list.
	 */
	public int getMaxScoreCount() {
		return maximumScoresPerList;
	}
	
	/**
	 * Returns the name of the list
	 */
	public String getListName() {
		return listName;
	}
	
	/**
	 * Gets the number of scores in the list.
	 * 
	 * @return the number of scores.
	 */
	public abstract int getScoreCount();
	
	/**
	 * Returns the list's importance, which can be used to order
	 * displays of them.
	 * 
	 */
	public int getImportance() { return importance; }

	/**
	 * Gets the score at the indicated index.
	 * 
	 * @param index
	 *            the index in the list to retrieve.
	 * 
	 * @return the score at that location.
	 * 
	 * @exception IndexOutOfBoundsException
	 *                if index is out of bounds.
	 */
	public abstract Score getScoreAt(int index);

	/**
	 * Finds but does not insert a score <b>s</b> into the list.
	 * 
	 * @param s
	 *            the score to be placed.
	 * 
	 * @return the index where the score would go, or -1 if it does not make the list.
	 */
	public int getPlaceForScore(Score s) {
		// start at the lowest score and work up
		// find the new high point for insertion
		int insertionPoint = getScoreCount() - 1;

		// Walks from the bottom up. A tie stops at the existing score, so the newer score goes
		// below it. For example, [50, 40, 30] with a new 40 stops at index 1 and returns 2.
		for (; insertionPoint >= 0; insertionPoint--) {
			Score curScore = getScoreAt(insertionPoint);

			// A score equal to s is passed over, so its own index is returned rather than the slot
			// below it.
			if (curScore.getScore() >= s.getScore() && !curScore.equals(s)) {
				// means the point after will be where we insert
				break;
			}

		}

		// If the loop runs out at -1, this gives 0, the top. An empty list also gives 0.
		insertionPoint += 1;
		// Places at or past the maximum count do not make the list.
		if (insertionPoint < getMaxScoreCount()) {
			return insertionPoint; 
		}
		return -1; // not on the list
	}
	
	protected abstract int putScore(Score s);
	
	public void addListener(ScoreListListener sl) {
		// Listeners are locked because add and remove may run on other threads while callbacks run
		// on the main thread.
		synchronized(listeners) {
			listeners.add(sl);
		}
	}

	public void removeListener(Object sl) {
		synchronized(listeners) {
			listeners.remove(sl);
		}
	}

	public abstract boolean isStale();

	/**
	 * Sends a DataRefreshed event
	 */
	protected void fireDataRefreshed() {
		Director.runOnMainThread("fireDataRefreshed", () -> {
			synchronized(listeners) {
				IterableList.FastIterator listenerEnum = listeners.safeEnumerate();

				ScoreListListener[] la = (ScoreListListener[]) listenerEnum.get();

				for (ScoreListListener sl : la) {
					// Catching each listener's failure lets the rest be called and ensures
					// finishIteration is reached.
					try {
						sl.dataRefreshed(ScoreList.this);
					} catch (Throwable t) {
						Log.tagE("ScoreList", "Exception thrown during dataRefreshed callback. Ignoring.", t);
					}
				}
				listenerEnum.finishIteration();
			}
		});
	}

	protected void fireRefreshFailed() {
		Director.runOnMainThread("fireRefreshFailed", () -> {
			synchronized(listeners) {
				IterableList.FastIterator listenerEnum = listeners.safeEnumerate();

				ScoreListListener[] la = (ScoreListListener[]) listenerEnum.get();

				for (ScoreListListener sl : la) {
					try {
						sl.refreshFailed(ScoreList.this);
					} catch (Throwable t) {
						Log.tagE("ScoreList", "Exception thrown during refreshFailed callback. Ignoring.", t);
					}
				}
				listenerEnum.finishIteration();
			}
		});
	}
}
