/*
 * Supplies tournament packages to the generic package loader through two shared instances: one
 * reads each tournament's minimal packages, the other its content packages. Packages whose name
 * begins with the venue prefix take their owner and info from the venue loader. All others use a
 * fixed owner and the tournament's package info.
 */
package com.welronix.pbachallenge.gamedata;

import com.welronix.pbachallenge.game.ProgressiveTournament;
import com.welronix.util.Dictionary;

import java.util.List;

public class ProgressiveTournamentPackageLoader extends PackageLoader<ProgressiveTournament> {
	private static final String PBA_PROGRESSIVE_TOURNAMENT_PACKAGE_OWNER = "pbaprogressivetournaments";
	private static final String VENUE_PREFIX = "venue:";

	/**
	 * Both instances are created when the class loads, and the private constructor keeps them the
	 * only ones.
	 */
	private static ProgressiveTournamentPackageLoader minimalSharedInstance = new ProgressiveTournamentPackageLoader(false);
	private static ProgressiveTournamentPackageLoader contentSharedInstance = new ProgressiveTournamentPackageLoader(true);
	
    private final boolean forContent;
    
    public static ProgressiveTournamentPackageLoader getMinimalInstance() {
		return minimalSharedInstance;
	}
    
    public static ProgressiveTournamentPackageLoader getContentInstance() {
		return contentSharedInstance;
	}
    
    private ProgressiveTournamentPackageLoader(boolean forContent) {
    	this.forContent = forContent;
    }
	
	@Override
	protected String getOwnerOfPackage(String packageName) {
    	if (packageName.startsWith(VENUE_PREFIX)) {
    		return VenuePackageLoader.getInstance().getOwnerOfPackage(packageName);
    	}
    	return PBA_PROGRESSIVE_TOURNAMENT_PACKAGE_OWNER;
    }

	@Override
	protected List<String> getPackagesForObject(ProgressiveTournament obj) {
		if (forContent) {
			return obj.getContentPackages();
		}
		return obj.getMinimalPackages();
	}

	@Override
	protected Dictionary getInfoForPackage(String packageName) {
		if (packageName.startsWith(VENUE_PREFIX)) {
			// Info lookup strips the prefix, so "venue:hall" is looked up as "hall", while
			// getOwnerOfPackage passes the full prefixed name.
			String venueName = packageName.substring(VENUE_PREFIX.length());
			return VenuePackageLoader.getInstance().getInfoForPackage(venueName);
		}
		return ProgressiveTournament.getPackageInfo(packageName);
	}

    @Override
    public String getNameOfObject(ProgressiveTournament object) {
		return object.getName();
	}
}
