/*
 * Loads the remote packages a Location needs through the generic PackageLoader, through one shared
 * instance. Every package is held under the single owner name "pbavenues", package lists and info
 * come from Location, and download start and successful completion are reported to Analytics
 * around the base class's work.
 */
package com.welronix.pbachallenge.gamedata;

import com.welronix.pbachallenge.game.Location;
import com.welronix.pbachallenge.ui.dialogs.VenueDownloadPromptDialog;
import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.system.analytics.Analytics;
import com.welronix.util.Dictionary;

import java.util.List;

public class VenuePackageLoader extends PackageLoader<Location> {
	private static final String PBA_VENUE_PACKAGE_OWNER = "pbavenues";

	private static VenuePackageLoader sharedInstance;
	
	static {
		sharedInstance = new VenuePackageLoader();
	}
	
	public static VenuePackageLoader getInstance() {
		return sharedInstance;
	}

	public boolean canLoadLocation(Location location) {
		return canLoadObject(location);
	}
	
	@Override
	protected String getOwnerOfPackage(String pkg) {
		return PBA_VENUE_PACKAGE_OWNER;
	}

	@Override
	protected List<String> getPackagesForObject(Location instance) {
		return instance.getRequiredPackages();
	}

	@Override
	protected Dictionary getInfoForPackage(String pkg) {
		return Location.getPackageInfo(pkg);
	}
	
	/**
	 * This is the place to report analytics before download 
	 * 
	 * @param context the object being downloaded
	 */
	@Override
	public void download(Location context) {
		// Logged before super.download, so a download is counted as started even if it later
		// fails.
		Analytics.logEventWithTarget("Circuit Download Started", 2, context.getIdentifier(), "location");
		super.download(context);
	}
	
	/**
	 * This is the place to report analytics after download
	 * 
	 * @param context the object being downloaded
	 * @param failed whether the download failed
	 */
	@Override
	protected void finishedDownloadingObject(Location context, boolean failed) {
		// Only successful downloads are counted as completed; the base class still runs for
		// failures.
		if (!failed) {
			Analytics.logEventWithTarget("Circuit Download Completed", 2, context.getIdentifier(), "location");
		}
		super.finishedDownloadingObject(context, failed);
	}

	/**
	 * Returns true when the location cannot be loaded and a download prompt was shown with
	 * onSuccess; false means it is already loadable and onSuccess was not called here.
	 */
	public boolean promptToDownloadIfRequiredThenCall(SaveGame saveGame, Location location, Runnable onSuccess) {
		if (!canLoadObject(location)) {
			new VenueDownloadPromptDialog(saveGame, location, 0, null, onSuccess).display();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String getNameOfObject(Location context) {
		return context.getName();
	}

}
