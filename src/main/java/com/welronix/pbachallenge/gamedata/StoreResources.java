package com.welronix.pbachallenge.gamedata;

import com.welronix.system.RemotePackageManager;
import com.welronix.system.RemoteResource;
import com.welronix.ui.Director;
import com.welronix.ui.gl.ScaledImageDataProvider;
import com.welronix.util.Assert;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages downloading resources that are required for items for sale in the
 * store.
 */
public class StoreResources {
	/**
	 * Posted once per resource or package name that becomes available; the name is in the user
	 * info under LOADED_RESOURCE_KEY.
	 */
	public static final String LOADED_NOTIFICATION = "PBAStoreResourcesLoaded";
	public static final String LOADED_RESOURCE_KEY = "resourcecName";
	private static final String TAG = "StoreResources";
	
	private static final String RESOURCE_SCHEME = "pbaresource://";
	private static final String STORE_RESOURCES_PACKAGE_OWNER = "StoreResources";
	/**
	 * Starts as an empty map so getUniqueIdentifier can look up before the first scan; replaced
	 * whole, never mutated, by setActiveResourceDefinitions.
	 */
	private static Map<List<String>, String> resourceListToIdentifier = Collections.emptyMap();
	/**
	 * Stays null until the first scan, so getResourceDefinition returns null until then.
	 */
	private static Map<String, List<String>> identifierToResourceList = null;
	/**
	 * Never reset, so identifiers from earlier scans are not reused for different definitions.
	 */
	private static int nextIdentifier = 0;
	private static RemoteResourceLoader runningLoader;
	/**
	 * Names of lazy downloads in flight; every access synchronizes on the set itself.
	 */
	private static HashSet<String> downloadingLazyResources = new HashSet<String>();
	
	/**
	 * Identifiers are in place before this returns, but startAfter runs on this thread and waits
	 * for the previous loader's background run to end while the class lock is held.
	 */
	public synchronized static void downloadResourcesInDictionary(Map<String, ?> goodsDictionary) {
		RemoteResourceLoader previousLoader = runningLoader;
		if (previousLoader != null) {
			previousLoader.cancelLoad();
		}
		runningLoader = new RemoteResourceLoader();
		runningLoader.scanDictionary(goodsDictionary);
		runningLoader.setupResourceIdentifiers();
		runningLoader.startAfter(previousLoader);
	}
	
	/**
	 * Lists are looked up by content equality, so an equal list from a newer dictionary gets the
	 * same identifier; a one-element list with no mapping is returned as its own name, e.g.
	 * ["bowl.png"] gives "bowl.png".
	 */
	public static String getUniqueIdentifier(List<String> resourceDefinition) {
		if (resourceDefinition == null) {
			return null;
		}
		String identifier = resourceListToIdentifier.get(resourceDefinition);
		if (identifier == null) {
			if (resourceDefinition.size() == 1) {
				return resourceDefinition.get(0); // This may be a non-remote resource
			}
			// Multi-element definitions must have been registered by a scan; if the assertion
			// returns, null is returned.
			Assert.isTrue(false, "No identifier available for resource definition: %s", resourceDefinition);
		}
		return identifier;
	}
	
	public static List<String> getResourceDefinition(String identifier) {
		if (identifierToResourceList == null) {
			return null;
		}
		return identifierToResourceList.get(identifier);
	}
	
	public static void downloadLazyRemoteResource(final String resourceName) {
		synchronized (downloadingLazyResources) {
			if (downloadingLazyResources.contains(resourceName)) {
				return; // The resource is already downloading
			}
			downloadingLazyResources.add(resourceName);
		}
		// The name leaves the set whether or not a local file was obtained, so a failed download
		// can be requested again.
		Director.runOnBackgroundThread(new Runnable() {
			@Override
			public void run() {
				if (RemoteResource.getLocalFileForRemoteResource(resourceName, true) != null) {
					NotificationCenter.getDefaultCenter().postNotification(LOADED_NOTIFICATION, null, Collections.singletonMap(LOADED_RESOURCE_KEY, resourceName));
				}
				synchronized (downloadingLazyResources) {
					downloadingLazyResources.remove(resourceName);
				}
			}
		});
	}
	
	private static class RemoteResourceLoader {

		/**
		 * canceled is read by the background thread without a lock; running is guarded by this
		 * loader's monitor so a successor can wait on it.
		 */
		volatile boolean canceled, running;
		List<List<String>> resourceDefinitionsToLoad = new ArrayList<List<String>>();
		List<String> requiredRemoteResources = new ArrayList<String>();
		List<String> lazyRemoteResources = new ArrayList<String>();
		Set<String> requiredRemotePackages = new HashSet<String>();

		public void cancelLoad() {
			canceled = true;
		}

		/**
		 * If interrupted while waiting, this loader cancels itself and never starts.
		 */
		public void startAfter(RemoteResourceLoader earlierLoader) {
			if (earlierLoader != null) {
				synchronized(earlierLoader) {
					while (earlierLoader.running) {
						try {
							earlierLoader.wait();
						} catch (InterruptedException e) {
							canceled = true;
							return;
						}
					}
				}
			}
			synchronized (this) {
				if (!canceled) {
					running = true;
				}
			}
			// Stays false when cancelLoad was called first, so a loader replaced before it began
			// does no work.
			if (running) {
				Director.runOnBackgroundThread(this::loadRequiredResources);
			}
		}

		private void scanDictionary(Map<?, ?> goodsDictionary) {
			for (Object key : goodsDictionary.keySet()) {
				Object resourceDefinition = goodsDictionary.get(key);
				if (resourceDefinition instanceof Map<?, ?>) {
					scanDictionary((Map<?,?>) resourceDefinition);
				} else if (resourceDefinition instanceof List) {
					scanList((List<?>) resourceDefinition);
				}
			}
		}

		private void setupResourceIdentifiers() {
			setActiveResourceDefinitions(resourceDefinitionsToLoad);
		}

		private static boolean isRemoteResource(String name) {
			return name.startsWith("preloadremote:") || name.startsWith("remote:") || name.startsWith("http:") || name.startsWith("https:");
		}

		/**
		 * A list counts as a definition only if every element is a string and at least one has a
		 * remote prefix: ["remote:a.png","b.png"] qualifies, ["b.png"] does not, and in
		 * [["remote:x"]] only the inner list does.
		 */
		private void scanList(List<?> list) {
			boolean validResourceDefinition = true;
			boolean containsOnlineResource = false;
			for (Object object : list) {
				if (object instanceof Map<?,?>) {
					scanDictionary((Map<?,?>) object);
					validResourceDefinition = false;
				} else if (object instanceof List<?>) {
					scanList((List<?>) object);
					validResourceDefinition = false;
				} else if (object instanceof String){
					String name = (String) object;
					if (isRemoteResource(name)) {
						containsOnlineResource = true;
					}
				} else {
					validResourceDefinition = false;
				}
			}
			if (validResourceDefinition && containsOnlineResource) {
				resourceDefinitionsToLoad.add((List<String>) list);
			}
		}

		// This is meant to be run on a background thread
		void loadRequiredResources() {
			try {
				for (List<String> resourceDefinition : resourceDefinitionsToLoad) {
					if (canceled) return;
					findRequiredRemoteResources(resourceDefinition);
				}

				if (!canceled) {
					deleteRemoteResourcesNotInList(requiredRemoteResources, lazyRemoteResources);
				}
				if (!canceled) {
					deleteRemotePackagesNotRequired();
				}

				for (String resourceName : requiredRemoteResources) {
					if (canceled) return;
					if (RemoteResource.getLocalFileForRemoteResource(resourceName, true) != null) {
						NotificationCenter.getDefaultCenter().postNotification(LOADED_NOTIFICATION, null, Collections.singletonMap(LOADED_RESOURCE_KEY, resourceName));
					}
				}
				for (String packageName : requiredRemotePackages) {
					if (canceled) return;
					if (RemotePackageManager.getSharedManager().loadPackage(RemotePackageManager.getSharedManager().packageNameFromURL(packageName), STORE_RESOURCES_PACKAGE_OWNER)) {
						NotificationCenter.getDefaultCenter().postNotification(LOADED_NOTIFICATION, null, Collections.singletonMap(LOADED_RESOURCE_KEY, packageName));
					}
				}
			} finally {
				// Clearing running and waking waiters in finally lets a later loader blocked in
				// startAfter proceed even if this run returned early or threw.
				synchronized(this) {
					running = false;
					this.notifyAll();
				}
			}
		}

		/**
		 * Walks the entries in order and stops at the first one that will work; a lazy remote
		 * entry that is not cached yet is only recorded, and the walk continues, so for
		 * ["remote:a.png","b.png"] with a absent, a is kept as lazy and local b ends the walk.
		 */
		private void findRequiredRemoteResources(List<String> resourceDefinition) {
			// We assume this resource definition is implemented using the first resource
			// definition that will work.
			com.welronix.system.ResourceLoader resourceLoader = com.welronix.system.ResourceLoader.getInstance();
			RemotePackageManager packageManager = RemotePackageManager.getSharedManager();
			for (String rawResourceName : resourceDefinition) {
				boolean preload = rawResourceName.startsWith("preloadremote:");
				// Strip only "preload", leaving the "remote:" prefix in place
				String resourceName = preload ? rawResourceName.substring("preload".length()) : rawResourceName;
				if (resourceLoader.isRemoteResource(resourceName)) {
					if (packageManager.isRemotePackage(resourceName)) {
						requiredRemotePackages.add(packageManager.packageNameFromURL(resourceName));
						return; // Found the first working definition
					} else if (preload) {
						requiredRemoteResources.add(resourceName);
						return; // Found the first working definition
					} else {
						// For lazy downloads, we will have to check for the finished resource
						// before deleting anything.
						lazyRemoteResources.add(resourceName);
						if (RemoteResource.getLocalFileForRemoteResource(resourceName, false) != null) {
							return; // Found the first working definition
						}
					}
				} else if (resourceLoader.localResourceExists(resourceName)) {
					return; // Found the first working definition
				}
			}
		}

		/**
		 * Lazy names are kept too, so a lazily downloaded file survives even when an earlier entry
		 * of its definition won.
		 */
		private void deleteRemoteResourcesNotInList(List<String> requiredResources, List<String> lazyResources) {
			String[] downloadedResources = RemoteResource.getCachedFiles();
			Set<String> allResources = new HashSet<String>(requiredResources);
			allResources.addAll(lazyResources);
			final Set<String> toDeleteFromScaledCache = new HashSet<String>();
			for (String resource : downloadedResources) {
				if (!allResources.contains(resource)) {
					Log.tagD(TAG, "Deleting remote resource %s because it is no longer necessary", resource);
					RemoteResource.deleteCachedRemoteResource(resource);
					// Scaled-cache names drop the text after the last dot and turn ':' and '/'
					// into '_', so "remote:img/ball.png" becomes "remote_img_ball".
					toDeleteFromScaledCache.add((resource.lastIndexOf('.') >= 0 ? resource.substring(0, resource.lastIndexOf('.')) : resource).replace(':', '_').replace("/", "_"));
				}
			}
			if (toDeleteFromScaledCache.size() > 0) {
				ScaledImageDataProvider.clearCachedImages(new ScaledImageDataProvider.CachedImageFilter() {

					@Override
					public boolean deleteCacheFile(String cacheFile, String originalFile) {
						return toDeleteFromScaledCache.contains(cacheFile);
					}
				});
			}
		}

		/**
		 * Only packages held under this class's owner name are released; packages held by other
		 * owners are untouched.
		 */
		private void deleteRemotePackagesNotRequired() {
			RemotePackageManager remotePackageManager = RemotePackageManager.getSharedManager();
			for (String packageName : remotePackageManager.packagesOwnedBy(STORE_RESOURCES_PACKAGE_OWNER)) {
				if (!requiredRemotePackages.contains(packageName)) {
					Log.tagD(TAG, "Deleting remote package %s because it is no longer necessary", packageName);
					remotePackageManager.releasePackage(packageName, STORE_RESOURCES_PACKAGE_OWNER);
				}
			}
		}
	}

	/**
	 * Definitions seen in the previous scan keep their identifier; new ones get the next number,
	 * and those absent from newResources drop out of both maps.
	 */
	private static void setActiveResourceDefinitions(List<List<String>> newResources) {
		Map<String, List<String>> newIdentifierMapping = new HashMap<String, List<String>>();
		Map<List<String>, String> newReverseMapping = new HashMap<List<String>, String>();
		for (List<String> resourceDefinition : newResources) {
			String identifier = resourceListToIdentifier.get(resourceDefinition);
			if (identifier == null) {
				identifier = RESOURCE_SCHEME + nextIdentifier++;
			}
			newIdentifierMapping.put(identifier, resourceDefinition);
			newReverseMapping.put(resourceDefinition, identifier);
		}
		// Both maps are replaced whole rather than edited, so readers never see a half-built
		// mapping.
		identifierToResourceList = newIdentifierMapping;
		resourceListToIdentifier = newReverseMapping;
	}

}
