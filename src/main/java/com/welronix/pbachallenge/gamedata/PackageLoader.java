/*
 * Tracks and fetches the remote packages an object needs. Subclasses supply each object's package
 * names, each package's info dictionary and its owner. Readiness, total size and download progress
 * are worked out on each call from the shared remote package manager and each package's url and
 * size entries. Downloads are queued in one list that a single background worker drains in order,
 * posting a finished or failed notification on the main thread for each object.
 */
package com.welronix.pbachallenge.gamedata;

import com.welronix.system.RemotePackageManager;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public abstract class PackageLoader<TObj> {
	/**
	 * Key under which the object is stored in the user info of both notifications posted by
	 * finishedDownloadingObject.
	 */
	public static final String OBJECT_KEY = "obj";

	public static final String LOAD_FINISHED_NOTIFICATION = "PBAPackageLoadFinished";
	public static final String LOAD_FAILED_NOTIFICATION = "PBAPackageLoadFailed";

	/**
	 * Objects waiting for or undergoing download, in request order. The head stays in the list
	 * until its packages are done, so the list also blocks duplicate requests. Every access
	 * happens under its own lock.
	 */
	private List<TObj> packagesToDownload = new ArrayList<>();

	/**
	 * A null package list means nothing needs downloading, so the object counts as loadable;
	 * otherwise every package must already exist.
	 */
	public boolean canLoadObject(TObj obj) {
		List<String> packages = getPackagesForObject(obj);
		if (packages == null) {
			return true;
		}
		for (String packageName : packages) {
			if (!packageExists(packageName)) {
				return false;
			}
		}
		return true;
	}

	private String getPackageURL(String packageName) {
		Dictionary info = getInfoForPackage(packageName);
		if (info == null) {
			return null;
		}
		return info.getString("url");
	}

	private boolean packageExists(String packageName) {
		return RemotePackageManager.getSharedManager().packageExists(getPackageURL(packageName),
				getOwnerOfPackage(packageName));
	}

	private int getPackageSize(String packageName) {
		Dictionary info = getInfoForPackage(packageName);
		if (info == null) {
			return 0;
		}
		return info.getInt("size");
	}

	public int sizeOfObject(TObj obj) {
		int totalSize = 0;
		List<String> packages = getPackagesForObject(obj);
		if (packages == null) {
			return totalSize;
		}
		for (String packageName : packages) {
			int size = getPackageSize(packageName);
			totalSize += size;
		}
		return totalSize;
	}

	/**
	 * Packages already present count their full listed size, packages still downloading count the
	 * bytes received so far, and any other package adds nothing; e.g. a present package of size
	 * 100 plus one at 20 of 50 bytes gives 120.
	 */
	public int downloadedBytesOfObject(TObj obj) {
		int downloadedBytes = 0;
		List<String> packages = getPackagesForObject(obj);
		if (packages == null) {
			return downloadedBytes;
		}
		for (String packageName : packages) {
			int size = getPackageSize(packageName);
			if (!packageExists(packageName)) {
				RemotePackageManager.IncomingRemotePackageInfo info = RemotePackageManager.getSharedManager()
						.getDownloadStatus(getPackageURL(packageName));
				if (info == null) {
					continue;
				}
				if (info.getState() == RemotePackageManager.IncomingRemotePackageInfo.State.DOWNLOADING) {
					downloadedBytes += info.getDownloadedSize();
				}
				continue;
			}
			downloadedBytes += size;
		}
		return downloadedBytes;
	}

	public void download(TObj obj) {
		synchronized (packagesToDownload) {
			if (packagesToDownload.contains(obj)) {
				return;
			}
			packagesToDownload.add(obj);
			// Only the request that makes the list non-empty starts a worker. Later requests just
			// queue, because the running worker keeps taking the head until it removes the last
			// entry.
			if (packagesToDownload.size() == 1) {
				Director.runOnBackgroundThread(() -> {
					while (true) {
						boolean failed = false;
						TObj objectToDownload;
						synchronized (packagesToDownload) {
							objectToDownload = packagesToDownload.get(0);
						}
						// Packages are fetched one at a time, and the first failure stops the rest
						// and marks the whole object as failed.
						for (String packageName : getPackagesForObject(objectToDownload)) {
							if (!RemotePackageManager.getSharedManager().loadPackage(getPackageURL(packageName),
									getOwnerOfPackage(packageName))) {
								failed = true;
								break;
							}
						}
						finishedDownloadingObject(objectToDownload, failed);
						// Removal and the empty check share the lock with download(), so an object
						// added after this break sees a size of one and starts a new worker.
						synchronized (packagesToDownload) {
							packagesToDownload.remove(objectToDownload);
							if (packagesToDownload.size() == 0) {
								break;
							}
						}
					}
				});
			}
		}
	}

	protected void finishedDownloadingObject(TObj obj, boolean failed) {
		NotificationCenter.getDefaultCenter().postNotificationOnMainThread(failed ? LOAD_FAILED_NOTIFICATION
				: LOAD_FINISHED_NOTIFICATION, this, Dictionary.dictionaryWithObjectsAndKeys(obj, OBJECT_KEY));
	}

	public void unloadAll() {
		// The owner is looked up once with an empty name and used to release every package the
		// manager records for it.
		String ownerID = getOwnerOfPackage("");
		List<String> downloadedPackages = RemotePackageManager.getSharedManager().packagesOwnedBy(ownerID);
		if (downloadedPackages != null) {
			for (String packageName : downloadedPackages) {
				RemotePackageManager.getSharedManager().releasePackage(packageName, ownerID);
			}
		}
	}

	public void releasePackagesNotInSet(HashSet<String> validPackages) {
		String ownerID = getOwnerOfPackage("");
		List<String> downloadedPackages = RemotePackageManager.getSharedManager().packagesOwnedBy(ownerID);
		if (downloadedPackages != null) {
			for (String packageName : downloadedPackages) {
				if (!validPackages.contains(packageName)) {
					Log.d("Package %s is no longer used and is being deleted.", packageName);
					RemotePackageManager.getSharedManager().releasePackage(packageName, ownerID);
				}
			}
		}
	}

	public void releasePackage(String packageName) {
		String ownerID = getOwnerOfPackage("");
		Log.d("Deleting package %s.", packageName);
		RemotePackageManager.getSharedManager().releasePackage(packageName, ownerID);
	}

	protected abstract String getOwnerOfPackage(String packageName);

	public abstract String getNameOfObject(TObj obj);

	protected abstract List<String> getPackagesForObject(TObj obj);

	protected abstract Dictionary getInfoForPackage(String packageName);
}
