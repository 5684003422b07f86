package com.welronix.pbachallenge.gamedata;

import com.welronix.pbachallenge.object.BumpMapPhysicsBoundModel;
import com.welronix.pbachallenge.util.TextureManager;
import com.welronix.system.RemotePackageManager;
import com.welronix.system.RemoteResource;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.Image;
import com.welronix.ui.animation.Animation;
import com.welronix.ui.gl.AutomaticTextureDataProvider;
import com.welronix.ui.gl.BitmapTextureDataProvider;
import com.welronix.ui.gl.Texture2D;
import com.welronix.util.CollectionUtil;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.ReflectionUtils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class ResourceLoader<T> {
	public static final String LOADED_RESOURCE_CHANGED_NOTIFICATION = "PBAResourceListChanged";

	private List<String> resourceDefinition;
	T defaultResourceValue;
	private String defaultResourceName;

	T loadedResource;
	int loadedResourceIndex;

	Lock lock = new ReentrantLock();

	public ResourceLoader(String resourceDefinition, T defaultResource) {
		if (resourceDefinition != null) {
			this.resourceDefinition = StoreResources.getResourceDefinition(resourceDefinition);
			if (this.resourceDefinition == null) {
				this.resourceDefinition = Collections.singletonList(resourceDefinition);
			} else {
				// The observer is registered only when the name came from StoreResources. A plain
				// name used as a one-entry list never gets upgrade notifications.
				NotificationCenter.getDefaultCenter().addObserver(this, "resourceLoaded", "PBAStoreResourcesLoaded",
						null);
			}
		}
		this.defaultResourceValue = defaultResource;
	}

	public ResourceLoader(String resourceDefinition, String defaultResourceName) {
		this.resourceDefinition = StoreResources.getResourceDefinition(resourceDefinition);
		if (this.resourceDefinition == null) {
			if (resourceDefinition != null) {
				this.resourceDefinition = Collections.singletonList(resourceDefinition);
			}
		} else {
			NotificationCenter.getDefaultCenter().addObserver(this, "resourceLoaded", "PBAStoreResourcesLoaded", null);
		}
		this.defaultResourceName = defaultResourceName;
	}

	/**
	 * Returns a resource. Note that this call could be slow. For a version which will not take a long time, call
	 * getResourceInMemory
	 * 
	 * @return the resource. If the primary (or fallback) resource isn't available, returns the defaultResource
	 */
	public T getResource() {
		lock.lock();
		try {
			if (resourceDefinition != null) {
				int i = 0;
				// Entries are in order of preference; the first that exists and loads wins. A
				// missing remote entry starts a download but the loop still falls back to later
				// entries.
				for (String resource : resourceDefinition) {
					resource = fixResourceName(resource);
					if (resource.startsWith("preloadremote:")) {
						// This is a remote resource that has been preloaded, so we might as well use it
						resource = resource.substring(7);
					}
					if (resourceExists(resource)) {
						loadedResource = doLoadResource(resource);
						if (loadedResource != null) {
							loadedResourceIndex = i;
							break;
						}
						failedToLoadResource(resource);
					} else if (resource.startsWith("remote:")) {
						StoreResources.downloadLazyRemoteResource(resource);
					}
					i++;
				}
			}
			if (loadedResource == null) {
				// One past the last definition index, so a later notification for any listed
				// resource counts as an upgrade. With 3 entries this is 4.
				loadedResourceIndex = resourceDefinition != null ? resourceDefinition.size() + 1 : 1;
				if (defaultResourceValue != null) {
					loadedResource = defaultResourceValue;
				} else {
					loadedResource = doLoadResource(defaultResourceName);
				}
			}
			return loadedResource;
		} finally {
			lock.unlock();
		}
	}

	protected boolean resourceExists(String resource) {
		return com.welronix.system.ResourceLoader.getInstance().resourceExists(resource);
	}

	/**
	 * Returns a resource, but only if it's already loaded into memory. This is guaranteed to be a fast operation (unless
	 * it throws an exception). If a remote resource isn't in memory, starts downloading a better resource in the
	 * background; when it is eventually loaded, broadcasts an {@link #LOADED_RESOURCE_CHANGED_NOTIFICATION}
	 * 
	 * @return the resource found in memory, or null if none is in memory or the lock is busy
	 */
	public ResourceInMemoryResult<T> getResourceInMemory() {
		// A busy lock returns no resource with shouldLoadExternally set, so the caller loads
		// through getResource instead of blocking here.
		if (!lock.tryLock()) {
			// Don't wait on the lock
			return new ResourceInMemoryResult<T>(null, true);
		}
		try {
			if (loadedResource != null) {
				return new ResourceInMemoryResult<T>(loadedResource, false);
			}
			boolean reachedDefault = false;
			boolean hasRemoteResource = false;
			boolean hasLocalResource = false;
			// The extra pass at i == len tries the default name, so the default takes index len
			// here.
			int len = resourceDefinition != null ? resourceDefinition.size() : 0;
			loadedResourceIndex = len;
			for (int i = 0; i <= len; i++) {
				String resource;
				if (i < len) {
					resource = fixResourceName(resourceDefinition.get(i));
				} else {
					resource = defaultResourceName;
					reachedDefault = true;
				}
				if (resource != null) {
					if (resource.startsWith("preloadremote:")) {
						// This is a remote resource that has been preloaded, so we might as well use it
						resource = resource.substring(7);
					}
					loadedResource = reloadResourceQuickly(resource);
					if (loadedResource != null) {
						loadedResourceIndex = i;
						break;
					}
					if (com.welronix.system.ResourceLoader.getInstance().isRemoteResource(resource)) {
						hasRemoteResource = true;
					} else if (com.welronix.system.ResourceLoader.getInstance().localResourceExists(resource)) {
						hasLocalResource = true;
					}
				}
			}

			if (hasRemoteResource) {
				// Invoked by name through reflection; renaming loadBetterResource breaks this
				// call.
				Director.runOnBackgroundThread(new ReflectionUtils.MethodRunner(this, "loadBetterResource"));
			}

			// Asks for an external load only when even the default gave nothing from memory, and
			// there is no pending remote entry or a local one exists.
			return new ResourceInMemoryResult<T>(loadedResource,
					reachedDefault && (!hasRemoteResource || hasLocalResource));
		} finally {
			lock.unlock();
		}
	}

	private void loadBetterResource() {
		// Only entries ranked above the current one are considered. Only the first remote one is
		// downloaded; its arrival is handled in resourceLoaded.
		for (int i = 0; i < loadedResourceIndex; i++) {
			String resource = fixResourceName(resourceDefinition.get(i));
			if (resource.startsWith("remote:")) {
				StoreResources.downloadLazyRemoteResource(resource);
				return;
			}
		}
	}

	public void unloadResource() {
		lock.lock();
		// Only the cached value is cleared; loadedResourceIndex keeps its value.
		loadedResource = null;
		lock.unlock();
	}

	private void failedToLoadResource(String resource) {
		// Remote packages are left alone; only a plain remote resource's cached copy is deleted
		// and fetched again.
		if (com.welronix.system.ResourceLoader.getInstance().isRemoteResource(resource)
				&& !RemotePackageManager.getSharedManager().isRemotePackage(resource)) {
			// A remote resource that couldn't be loaded: delete the cached copy so it will
			// be re-downloaded, and try to download it now.
			RemoteResource.deleteCachedRemoteResource(resource);
			StoreResources.downloadLazyRemoteResource(resource);
		}
	}

	/**
	 * Registered by name as the observer for "PBAStoreResourcesLoaded"; the method name must stay
	 * as is.
	 */
	void resourceLoaded(Notification notification) {
		final String resourceName = PropertyListFetcher.convertToString(
				notification.getUserInfo().get("resourcecName"), null);
		int index;
		final RemotePackageManager manager = RemotePackageManager.getSharedManager();
		if (manager.isRemotePackage(resourceName)) {
			// This is a remote resource. Try to find whether it's part of our definition.
			index = CollectionUtil.indexOfObjectPassingTest(resourceDefinition, new CollectionUtil.Predicate<String>() {
				@Override
				public boolean test(String url, int i, boolean[] stop) {
					return manager.packageNameFromURL(url).equals(resourceName);
				}
			});
		} else {
			index = resourceDefinition.indexOf(resourceName);
		}
		if (index == -1) {
			// We don't care about this resource, because it's not part of our definition.
			return;
		}
		boolean changed = false;
		lock.lock();
		try {
			// Lower indexes are preferred. A resource ranked at or below the current one is
			// ignored.
			if (loadedResourceIndex > index) {
				// Our group is using a fallback resource, so maybe this is useful.
				changed = true;
				String definitionName = fixResourceName(resourceDefinition.get(index));
				if (definitionName.startsWith("preloadremote:")) {
					// This is a remote resource that has been preloaded, so we might as well use it
					definitionName = definitionName.substring(7);
				}
				T newResource = doLoadResource(definitionName);
				if (newResource == null) {
					failedToLoadResource(definitionName);
					// On a failed load the current resource is kept and no change notification is
					// posted.
					return;
				}
				loadedResource = newResource;
				loadedResourceIndex = index;
			}
		} finally {
			lock.unlock();
		}
		if (changed) {
			NotificationCenter.getDefaultCenter().postNotificationOnMainThread(LOADED_RESOURCE_CHANGED_NOTIFICATION,
					this);
		}
	}

	/**
	 * Exceptions become null, so callers treat them like a failed load and move to the next
	 * fallback.
	 */
	private T doLoadResource(String resourceName) {
		try {
			return loadResource(resourceName);
		} catch (Exception e) {
			Log.e("Caught exception loading resource", e);
			return null;
		}
	}

	protected String fixResourceName(String resourceName) {
		return resourceName;
	}

	protected abstract T loadResource(String resourceName);

	/**
	 * Reloads a resource entirely from memory, or returns null if that can't be done quickly
	 */
	protected T reloadResourceQuickly(String resourceName) {
		return null;
	}

	public static class ResourceInMemoryResult<T> {
		public final T resource;
		public final boolean shouldLoadExternally;

		private ResourceInMemoryResult(T resource, boolean shouldLoadExternally) {
			this.resource = resource;
			this.shouldLoadExternally = shouldLoadExternally;
		}
	}

	public static class TextureResourceLoader extends ResourceLoader<Texture2D> {
		private BitmapTextureDataProvider.Format format = BitmapTextureDataProvider.Format.OPAQUE;

		public TextureResourceLoader(String resourceDefinition, Texture2D defaultTexture) {
			super(resourceDefinition, defaultTexture);
		}

		public TextureResourceLoader(String resourceDefinition, String defaultTextureName) {
			super(resourceDefinition, defaultTextureName);
		}

		public TextureResourceLoader(String resourceDefinition, String defaultTextureName,
				BitmapTextureDataProvider.Format format) {
			super(resourceDefinition, defaultTextureName);
			this.format = format;
		}

		@Override
		public String fixResourceName(String resource) {
			String name = AutomaticTextureDataProvider.automaticName(resource);
			return name != null ? name : resource;
		}

		@Override
		protected Texture2D loadResource(String resourceName) {
			return TextureManager.getTexture(resourceName, format);
		}
	}

	public static class ImageResourceLoader extends ResourceLoader<Image> {
		public ImageResourceLoader(String resourceDefinition, Image defaultImage) {
			super(resourceDefinition, defaultImage);
		}

		public ImageResourceLoader(String resourceDefinition, String defaultImageName) {
			super(resourceDefinition, defaultImageName);
		}

		@Override
		public String fixResourceName(String resource) {
			String name = AutomaticTextureDataProvider.automaticName(resource);
			return name != null ? name : resource;
		}

		@Override
		protected Image loadResource(String resourceName) {
			Image image = Image.getImage(resourceName);
			// Invalid images or textures become null so getResource falls through to the next
			// entry.
			if (image instanceof Image.InvalidImage) {
				return null;
			}
			if (image != null) {
				Texture2D texture = image.getTexture();
				if (texture == Texture2D.getInvalidTexture()) {
					return null;
				}
			}
			return image;
		}

		@Override
		protected Image reloadResourceQuickly(String resourceName) {
			Image image = Image.getCachedImage(resourceName);
			if (image instanceof Image.InvalidImage) {
				return null;
			}
			return image;
		}

		@Override
		protected boolean resourceExists(String resource) {
			// A cached image counts as existing even if the resource loader doesn't report it.
			if (Image.getCachedImage(resource) != null) {
				return true;
			}
			return super.resourceExists(resource);
		}
	}

	public static class AnimationResourceLoader extends ResourceLoader<Animation> {
		private String resourceDefinitionName;
		private boolean loadUsingSmartScaling = true;
		private float scaleFactor = Layout.DEFAULT_IMAGE_SCALE;

		public AnimationResourceLoader(String resourceDefinition, Animation defaultAnimation) {
			super(resourceDefinition, defaultAnimation);
			this.resourceDefinitionName = resourceDefinition;
		}

		public AnimationResourceLoader(String resourceDefinition, String defaultAnimationName) {
			super(resourceDefinition, defaultAnimationName);
			this.resourceDefinitionName = resourceDefinition;
		}

		@Override
		protected String fixResourceName(String resourceName) {
			// "intro" becomes "intro.animation"; names already ending in the suffix are unchanged.
			if (!resourceName.endsWith(".animation")) {
				resourceName += ".animation";
			}
			return resourceName;
		}

		@Override
		protected Animation loadResource(String resourceName) {
			return Animation.load(resourceName, loadUsingSmartScaling, scaleFactor);
		}

		/**
		 * The scale factor to use when loading animations in the future.
		 * @return the scale factor
		 */
		public float getScaleFactor() {
			return scaleFactor;
		}

		/**
		 * Sets the scale factor to be used in the future. Does *not* reload any resources
		 * @param scaleFactor the new scale factor
		 */
		public void setScaleFactor(float scaleFactor) {
			// Applies to later loads only; loadedResource is not reloaded.
			this.scaleFactor = scaleFactor;
		}

		/**
		 * Use smart scaling when loading animations in the future.
		 * @return whether smart scaling is being used
		 */
		public boolean getLoadUsingSmartScaling() {
			return this.loadUsingSmartScaling;
		}

		/**
		 * Sets whether smart scaling is used in the future.
		 * @param loadUsingSmartScaling whether smart scaling is used
		 */
		public void setLoadUsingSmartScaling(boolean loadUsingSmartScaling) {
			this.loadUsingSmartScaling = loadUsingSmartScaling;
		}

		public String getResourceDefinitionName() {
			return this.resourceDefinitionName;
		}
	}

	public static class PhysicsModelResourceLoader extends ResourceLoader<BumpMapPhysicsBoundModel> {
		String customClassName;

		public PhysicsModelResourceLoader(String resourceDefinition, BumpMapPhysicsBoundModel defaultModel,
				String customClassName) {
			super(resourceDefinition, defaultModel);
			this.customClassName = customClassName;
		}

		public PhysicsModelResourceLoader(String resourceDefinition, String defaultModelName, String customClassName) {
			super(resourceDefinition, defaultModelName);
			this.customClassName = customClassName;
		}

		@Override
		protected BumpMapPhysicsBoundModel loadResource(String resourceName) {
			Class<?> modelClass = null;
			if (customClassName != null) {
				Class<?> customClass = null;
				try {
					customClass = Class.forName(customClassName);
				} catch (ClassNotFoundException e) {
					Log.e("Unable to load custom class %s", e, customClassName);
				}
				// The custom class must extend BumpMapPhysicsBoundModel and have a public
				// constructor taking a String. Otherwise the base model is built.
				if (customClass != null && BumpMapPhysicsBoundModel.class.isAssignableFrom(customClass)) {
					modelClass = customClass;
				}
			}
			if (modelClass != null) {
				try {
					return (BumpMapPhysicsBoundModel) modelClass.getConstructor(String.class)
							.newInstance(resourceName);
				} catch (Exception e) {
					Log.e("Unable to instantiate custom class %s", e, customClassName);
				}
			}
			return new BumpMapPhysicsBoundModel(resourceName);
		}
	}
}
