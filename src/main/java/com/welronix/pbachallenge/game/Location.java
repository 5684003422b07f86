/*
 * Location wraps one venue's settings dictionary and turns its keys into typed values, falling
 * back to built-in defaults when a key is absent. initStatics merges the bundled alleys.plist with
 * any "alleys" dictionary in the cached configuration and keeps its "alleys" and "packages"
 * sub-dictionaries in statics. It then has VenuePackageLoader release every package whose URL is
 * no longer listed. It must run before getLocation, getAllLocations, getPackageInfo or
 * getLocationIdentifiers, which all read those statics. getLocation builds and caches one Location
 * per identifier, and the list and count helpers filter that cache by circuit type or by a
 * SaveGame's store and unlock state.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.game.data.Circuit;
import com.welronix.pbachallenge.game.stores.QuickplayItemsStore;
import com.welronix.pbachallenge.game.stores.StoreItem;
import com.welronix.pbachallenge.gamedata.VenuePackageLoader;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.util.CollectionUtils;
import com.welronix.pbachallenge.util.TextureManager;
import com.welronix.system.Preferences;
import com.welronix.ui.gl.Texture2D;
import com.welronix.util.ConfigManager;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Point3D;
import com.welronix.util.RGBAColor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Location {
	/**
	 * Cache keyed by venue identifier and filled only by getLocation. An identifier whose alleys
	 * entry is not a dictionary is never stored here.
	 */
	private static HashMap<String,Location> locations = new HashMap<String,Location>();
	private static Dictionary alleys, packages;
	private static List<Location> careerLocations;
	
	public static void initStatics() {
		Dictionary defaultAlleyInfo = Dictionary.getDictionaryNamed("alleys.plist");
		Dictionary gameConfigAlleyInfo = ConfigManager.getCachedConfiguration().getDictionary(ConfigManager.getRootKey("alleys"), false);
		
		// With no "alleys" dictionary in the cached configuration, the bundled file is used
		// unchanged.
		if (gameConfigAlleyInfo != null) {
			defaultAlleyInfo = CollectionUtils.mergeDictionaryWithConfig(defaultAlleyInfo, gameConfigAlleyInfo);
		}
		
		alleys = defaultAlleyInfo.getDictionary("alleys");
		packages = defaultAlleyInfo.getDictionary("packages");
		
		HashSet<String> packageUrls = new HashSet<String>();
		
		// Only dictionary values are read, so other entries under "packages" add no URL to the
		// keep-set.
		for(Object val : packages.values()) {
			if (val instanceof Dictionary) {
				Dictionary packageInfo = (Dictionary)val;
				String url = packageInfo.getString("url");
				
				packageUrls.add(url);
			}
		}
		
		// Runs after the whole set is built, so any package still listed by a merged entry is
		// kept.
		VenuePackageLoader.getInstance().releasePackagesNotInSet(packageUrls);
	}
	
	/**
	 * Synchronized so two threads can't both build and store a Location for the same name. A
	 * missing identifier is logged and returns null, and it is not cached, so each later call
	 * looks it up again.
	 */
	public static synchronized Location getLocation(String name) {
		Location loc = locations.get(name);
		if (loc == null) {
			Dictionary alleyInfo = alleys.getDictionary(name, false);
			if (alleyInfo == null) {
				Log.w("No information is available for venue with ID \"%s\"", name);
				return null;
			}
			loc = new Location(name, alleyInfo);
			locations.put(name, loc);
		}
		
		return loc;
	}
	
	/**
	 * Builds every entry in alleys through getLocation and returns them in HashMap order.
	 */
	public static Location[] getAllLocations() {
		for(String name : alleys.keySet()) {
			getLocation(name); // Preload data
		}
		Location[] rv = new Location[locations.size()];
		return locations.values().toArray(rv);
	}
	
	/**
	 * The list is built once under the class lock and then reused, so venues added to alleys after
	 * the first call never appear. A venue with no linked circuit counts as a career venue.
	 */
	public static List<Location> getCareerLocations() {
		if (careerLocations == null) {
			synchronized(Location.class) {
				if (careerLocations == null) {
					List<Location> locations = new ArrayList<Location>();
					
					for(Location loc : getAllLocations()) {
						if (loc.getLinkedCircuit() == null || loc.getLinkedCircuit().getType() == Circuit.CircuitType.CAREER) {
							locations.add(loc);
						}
					}
					
					// Sorting is by plain string order of the identifiers, so "a_b" comes before
					// "b".
					Collections.sort(locations, new Comparator<Location>() {
						@Override
						public int compare(Location o1, Location o2) {
							return o1.getIdentifier().compareTo(o2.getIdentifier());
						}
					});
					
					careerLocations = locations;
				}
			}
		}
		return careerLocations;
	}
	
	public static Dictionary getPackageInfo(String name) {
		return packages.getDictionary(name);
	}
	
	public static synchronized int getAvailableLocationCount(SaveGame saveGame) {
		getLocation("the_dive"); // Preload data
		int rv = 0;
		for(Location location : getAllLocations()) {
			if (location.isAvailable(saveGame)) {
				rv++;
			}
		}
		return rv;
	}
	
	/**
	 * The IDs come from each venue's "idNumber" in getAllLocations order, so the array is not
	 * sorted.
	 */
	public static synchronized int[] getAvailableLocations(SaveGame saveGame) {
		getLocation("the_dive"); // Preload data
		ArrayList<Integer> availableLocations = new ArrayList<Integer>();
		for(Location location : getAllLocations()) {
			if (location.isAvailable(saveGame)) {
				availableLocations.add(location.getNumericIdentifier());
			}
		}
		
		int[] rv = new int[availableLocations.size()];
		for(int i=0; i<rv.length; i++) {
			rv[i] = availableLocations.get(i);
		}
		
		return rv;
	}
	
	
	private String identifier;
	private Dictionary info;
	
	/**
	 * Camera settings for one view. The copy constructor makes new Point3D objects, so editing a
	 * copy's points never changes the source. The no-argument constructor leaves both points null
	 * until loadCameraInfo fills them.
	 */
	static public class CameraInfo {
		public Point3D position;
		public Point3D target;
		public float fov;
		public boolean targetRelative;
		
		public CameraInfo(Point3D pos, Point3D target, float fov, boolean targetRelative) {
			this.position = pos;
			this.target = target;
			this.fov = fov;
			this.targetRelative = targetRelative;
		}
		
		public CameraInfo(CameraInfo old) {
			this.position = new Point3D(old.position);
			this.target = new Point3D(old.target);
			this.fov = old.fov;
			this.targetRelative = old.targetRelative;
		}
		
		public CameraInfo() {
			
		}
		
	}
	
	public Location(String identifier, Dictionary info) {
		this.identifier = identifier;
		this.info = info;
	}
	
	public Dictionary getInfo() {
		return info;
	}
	
	public String getName() {
		return info.getString("name");
	}
	
	public List<String> getRequiredPackages() {
		return info.getList("packages");
	}
	
	/**
	 * If the venue has no "customGameComponents" dictionary, defaultValue is returned without any
	 * lookup.
	 */
	public String getCustomGameComponent(String key, String defaultValue) {
		Dictionary s = info.getDictionary("customGameComponents", false);
		
		if (s != null) {
			return s.getString(key, defaultValue);
		}
		
		return defaultValue;
	}
	
	public List<String> getExtraComponents() {
		return info.getList("extraGameComponents");
	}
	
	public String getQuickplayImageName() {
		return info.getString("quickplayImage", "location_quickplay_pba.ctx");
	}
	
	public String getBannerImageName() {
		return info.getString("bannerImage");
	}
	
	public String getRequiredOil() {
		return info.getString("requiredOil");
	}
	
	public static Set<String> getLocationIdentifiers() {
		return alleys.keySet();
	}
	
	@Override
	public String toString() {
		return identifier;
	}
	
	public String getIdentifier() {
		return identifier;
	}

	public RGBAColor getPinAmbientColor() {
		return info.getColor("pinAmbientColor", 0.35f, 0.35f, 0.35f, 1);
	}
	
	public RGBAColor getPinDiffuseColor() {
		return info.getColor("pinDiffuseColor", 0.65f, 0.65f, 0.65f, 1);
	}
	
	public RGBAColor getPinSpecularColor() {
		return info.getColor("pinSpecularColor", 1.0f, 1.0f, 1.0f, 1.0f);
	}
	
	/**
	 * A venue with no linked circuit never gilds pins.
	 */
	public float getPinGildChance() {
		Circuit c = getLinkedCircuit();
		
		if (c == null) {
			return 0f;
		}
		
		return c.getGoldPinChance();
	}
	
	/**
	 * Each ball colour falls back to the pin colour of the same kind, which in turn falls back to
	 * its fixed default. A venue that sets only pinDiffuseColor therefore gets the same diffuse
	 * colour on the ball.
	 */
	public RGBAColor getBallAmbientColor() {
		return info.getColor("ballAmbientColor", getPinAmbientColor());
	}
	
	public RGBAColor getBallDiffuseColor() {
		return info.getColor("ballDiffuseColor", getPinDiffuseColor());
	}
	
	public RGBAColor getBallSpecularColor() {
		return info.getColor("ballSpecularColor", getPinSpecularColor());
	}
	
	public Circuit getLinkedCircuit() {
		// A missing "circuitIdNumber" passes 0 to getCircuitWithID.
		int crtId = info.getInt("circuitIdNumber", 0);
		
		return Circuit.getCircuitWithID(crtId);
	}
	
	/**
	 * These defaults are shared statics. loadCameraInfo only reads them, and the fallback paths
	 * copy any point they reuse, so no caller gets a reference it could mutate.
	 */
	static CameraInfo defaultVenueStartCamera = new CameraInfo(new Point3D(6.0078874f, 0.7677658f, -8.90839f), 
															   new Point3D(0, 2.3220172f, -17.909922f), 
															   0.4f, 
															   false);
	static CameraInfo defaultAICamera = new CameraInfo(new Point3D(2.037207f, 0.5719064f, 4.316171f), 
													   new Point3D(0, 0, -0.6426708f), 
													   0.4574857f, 
													   false);
	
	static CameraInfo defaultAIFollowEndCamera = new CameraInfo(new Point3D(2.037207f, 0.5719064f, 4.316171f), 
																new Point3D(0, 0.2f, 3.2887795f), 
																0.07855727f, 
																false);
	static CameraInfo defaultAIPostBowlCamera = new CameraInfo(new Point3D(3.0f, 2.0f, 4.316171f), 
															   new Point3D(0, 0.8f, -15.867583f), 
															   .1f, 
															   false);
															   
	public CameraInfo getMenuCameraView() {
		Dictionary cameraInfo = info.getChildDictionary("camera.intro", true);
		
		return loadCameraInfo(cameraInfo, defaultVenueStartCamera);
		
	}

	public CameraInfo getAICameraStartView() {
		Dictionary cameraInfo = info.getChildDictionary("camera.AIStartView", true);
		
		return loadCameraInfo(cameraInfo, defaultAICamera);
	}
	
	/**
	 * Without a venue override, the start view's position and targetRelative are kept, while fov
	 * and target come from the follow-end default.
	 */
	public CameraInfo getAICameraFollowEndView() {
		Dictionary cameraInfo = info.getChildDictionary("camera.AIFollowEndView", false);
		
		if (cameraInfo == null) {
			CameraInfo copied = getAICameraStartView();
			
			copied.fov = defaultAIFollowEndCamera.fov;
			copied.target = new Point3D(defaultAIFollowEndCamera.target);
			
			return copied;
		} else {
			return loadCameraInfo(cameraInfo, defaultAIFollowEndCamera);
		}
	}
	
	/**
	 * The fallback takes x and y for position and target from the post-bowl default and keeps the
	 * start view's position z. It places target z 19.156363 before the follow-end target. With the
	 * default follow-end target z of 3.2887795, that gives 3.2887795 − 19.156363 = −15.8675835.
	 * This matches the post-bowl default's own target z.
	 */
	public CameraInfo getAICameraAfterBowlView() {
		Dictionary cameraInfo = info.getChildDictionary("camera.AIPulledOutView", false);
		
		if (cameraInfo == null) {
			CameraInfo copied = getAICameraStartView();
			
			copied.position.x = defaultAIPostBowlCamera.position.x;
			copied.position.y = defaultAIPostBowlCamera.position.y;
			
			copied.target.x = defaultAIPostBowlCamera.target.x;
			copied.target.y = defaultAIPostBowlCamera.target.y;
			copied.target.z = getAICameraFollowEndView().target.z - 19.156363f;
			
			copied.fov = defaultAIPostBowlCamera.fov;
			
			return copied;
		} else {
			return loadCameraInfo(cameraInfo, defaultAIPostBowlCamera);
		}
	}
	
	/**
	 * Each field is read separately, so a venue can override only "fov" and inherit the rest. The
	 * result always holds new Point3D objects.
	 */
	private CameraInfo loadCameraInfo(Dictionary cameraInfo, CameraInfo defaults) {
		float posX = cameraInfo.getFloat("x", defaults.position.x);
		float posY = cameraInfo.getFloat("y", defaults.position.y);
		float posZ = cameraInfo.getFloat("z", defaults.position.z);
		float lookX = cameraInfo.getFloat("targetX", defaults.target.x);
		float lookY = cameraInfo.getFloat("targetY", defaults.target.y);
		float lookZ = cameraInfo.getFloat("targetZ", defaults.target.z);
		CameraInfo rv = new CameraInfo();
		rv.position = new Point3D(posX, posY, posZ);
		rv.target = new Point3D(lookX, lookY, lookZ);
		rv.fov = cameraInfo.getFloat("fov", defaults.fov);
		rv.targetRelative = cameraInfo.getBoolean("targetRelative", defaults.targetRelative);
		
		return rv;
	}
	
	/**
	 * An unlock always makes the venue available. Without one, the venue needs a store item that
	 * is not hidden for this save, and the "hidden" flag in the info dictionary must be false.
	 */
	public boolean isAvailable(SaveGame saveGame) {
		 StoreItem<QuickplayItemsStore.QuickplayPurchasableItem> storeItem = QuickplayItemsStore.getStore(Unlockables.Type.LOCATION).getStoreItem(saveGame, identifier);
		
		 return (!info.getBoolean("hidden") && storeItem != null && !storeItem.isHidden(saveGame)) || Unlockables.isUnlocked(saveGame, Unlockables.Type.LOCATION, identifier);
	}
	
	/**
	 * An absent key means "medium". Any value other than low, medium or high is returned unchanged
	 * as the file name.
	 */
	public String getAmbientMusic() {
		String intensity = info.getString("ambientSounds", "medium");
		
		if ("low".equals(intensity)) {
			return "ambience_intensity_low.ogg";
		}
		
		if ("high".equals(intensity)) {
			return "ambience_intensity_high.ogg";
		}
		
		if ("medium".equals(intensity)) {
			return "ambience_intensity_med.ogg";
		}
		
		// unknown, return plain
		return intensity;
	}
	
	private String[] strikeSounds;
	
	/**
	 * The 13-entry array is built once per instance, and "strikeSounds" overrides are written into
	 * it on every call. Keys are parsed as indices, so a key outside 0–12 is skipped and a
	 * non-numeric key throws NumberFormatException. Callers all receive the same cached array.
	 */
	public String[] getStrikeSounds() {
		if (strikeSounds == null) {
			strikeSounds = new String[] { "strikespare.ogg", "", "", "turkey2.ogg", "pig_oinks.ogg", "", "", "", "", "", "", "", "300.ogg" };
		}
		
		Dictionary sd = info.getDictionary("strikeSounds");
		
		if (sd != null) {
			for (String k : sd.keySet()) {
				int index = Integer.parseInt(k);
				
				if (index >= 0 && index < strikeSounds.length) {
					strikeSounds[index] = sd.getString(k);
				}
			}
		}
		
		return strikeSounds;
	}
	
	public String getAlleySoundSet() {
		return info.getString("ballSounds");
	}

	public List<Dictionary> getExtraBallParticles() {
		return info.getList("ballParticles");
	}
	
	public Point3D getGravity() {
		return info.getPoint3D("gravity");
	}
	
	public boolean hasWalls() {
		return info.getBoolean("hasWalls", true);
	}
	
	public Texture2D getAlleyTexture() {
		return TextureManager.getTexture(getInfo().getString("texture"));
	}
	
	/**
	 * Without "laneTexture", the lane uses the alley texture.
	 */
	public Texture2D getLaneTexture() {
		String txt = getInfo().getString("laneTexture");
		
		if (txt != null) {
			return TextureManager.getTexture(txt);
		} else {
			return getAlleyTexture();
		}
	}
	
	public int getNumericIdentifier() {
		return info.getInt("idNumber");
	}
	
	/**
	 * Falls back to "generic" when the preference is unset or names an unknown venue. It returns
	 * null if "generic" is also missing.
	 */
	public static Location getLastLocation() {
		String lastLocationName =  Preferences.getSharedPreferences().getString("gameLastVenue");
		Location lastLocation = null;
		
		if( lastLocationName != null ) {
			lastLocation = getLocation(lastLocationName);
		}
		
		if (lastLocation == null) {
			lastLocation = getLocation("generic");
		}
		return lastLocation;
	}
	
}
