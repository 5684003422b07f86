/*
 * OilPattern lists the lane oil patterns, each with a code name, display name, two image names, a
 * length in metres, a quickplay order and a numeric item ID. getFrictionAt loads a 32×32 friction
 * grid from "<code name>_map.ctx" on first use and samples it by position on the lane, treating
 * anywhere outside the grid as 1.0. Name lookups and getAllOilPatterns share a map from code name
 * to pattern that is built on first use.
 */
package com.welronix.pbachallenge.game;

import com.welronix.pbachallenge.physics.Lane;
import com.welronix.pbachallenge.util.Units;
import com.welronix.ui.CompressedTextureReader;

import java.util.HashMap;

public enum OilPattern {
	
	BLOCK	   ("block",       "House Pattern", "oil_quickplay_housePattern.ctx", "oil_large_housePattern.ctx", Units.feetToM(40),0,3000),
	SHARK      ("shark",       "Shark",         "oil_quickplay_shark.ctx",	     "oil_large_shark.ctx",	        Units.feetToM(43),5,3005),
	CHEETAH    ("cheetah",     "Cheetah",       "oil_quickplay_cheetah.ctx",	 "oil_large_cheetah.ctx",       Units.feetToM(35),3,3003),
	VIPER      ("viper",       "Viper",         "oil_quickplay_viper.ctx",      "oil_large_viper.ctx",         Units.feetToM(37),4,3004),
	CHAMELEON  ("chameleon",   "Chameleon",     "oil_quickplay_chameleon.ctx",  "oil_large_chameleon.ctx",     Units.feetToM(39),1,3001),
	SCORPION   ("scorpion",    "Scorpion",      "oil_quickplay_scorpion.ctx",   "oil_large_scorpion.ctx",      Units.feetToM(41),2,3002),
	US_OPEN    ("usopen",      "US Open",       "oil_quickplay_usOpen.ctx",     "oil_large_usOpen.ctx",        Units.feetToM(40),9,3009),
	WSOB       ("wsob",        "World Championship", "oil_quickplay_worldChampionship.ctx", "oil_large_worldChampionship.ctx",  Units.feetToM(41),10,3010),
	BADGER     ("badger",      "Badger",        "oil_quickplay_badger.ctx",     "oil_large_badger.ctx",        Units.feetToM(52),6,3006),
	WOLF       ("wolf",        "Wolf",          "oil_quickplay_wolf.ctx",       "oil_large_wolf.ctx",          Units.feetToM(32),7,3007),
	BEAR	   ("bear",   	   "Bear",          "oil_quickplay_bear.ctx",       "oil_large_bear.ctx",          Units.feetToM(40),8,3008),
	CANDY_CORN ("candycorn",   "Candy Corn",        "oil_quickplay_candycorn.ctx","oil_large_candycorn.ctx",Units.feetToM(40),11,3011);
	
	private String name;
	private float length;
	private float[] patternData;
	private String displayName;
	private String quickplayImageName;
	private String pregameImageName;
	
	private int numericID;
	private int quickplayOrder;
	
	/**
	 * The code name goes into name and the display name into displayName. quickplayOrder precedes
	 * numericID, so SHARK gets order 5 and ID 3005.
	 */
	OilPattern(String codeName, String name, String quickplayImageName, String pregameImageName, float length, int quickplayOrder, int numericID) {
		this.name = codeName;
		this.displayName = name;
		this.quickplayImageName = quickplayImageName;
		this.length = length;
		this.pregameImageName = pregameImageName;
		this.quickplayOrder = quickplayOrder;
		this.numericID = numericID;
	}
	
	public float getLength() {
		return length;
	}
	
	public String getName() {
		return name;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	
	public float getFrictionAt(float x, float y) {
		if (patternData == null) {
			load();
		}
		/*
		 * positive y values represent areas closer to the foul and negative are farther down the lane.
		 */
		int ry = (int)(y * 32 * -1 / length);
		
		if (ry > 31 || ry < 0) {
			return 1.0f;
		}
		
		// Column 16 is the lane centre. The same truncation maps small negative x to column 16
		// too.
		int rx = (int)(x * 32 / Lane.LANE_WIDTH) + 16;
		
		if (rx > 31 || rx < 0) {
			return 1.0f;
		}
		
		return patternData[ry *32 + rx];
	}
	
	public String getOilTextureName() {
		return name + "_display.ctx";
	}
	
	/**
	 * Each unsigned byte is cubed and scaled into 0..1, so 255 gives 1.0 and 128 gives about
	 * 0.127. Source row ix is stored at row 31−ix, flipping the grid, and the map must hold at
	 * least 1024 bytes.
	 */
	private void load() {
		CompressedTextureReader reader = new CompressedTextureReader(name + "_map.ctx");
		byte[] map =  reader.getImageDataInternalFormat();
		patternData = new float[32 * 32];
		
		for(int ix=0; ix<32; ix++) {
			for(int iy=0; iy<32; iy++) {
				int val = (map[ix*32+iy] & 0xFF);
				patternData[(31-ix)*32+iy] = (val*val*val)/(255.0f*255.0f*255.0f);
			}
		}
	}
	
	private static HashMap<String, OilPattern> nameToPattern;
	/**
	 * The code name is tried first, then the constant name, so both "usopen" and "US_OPEN" return
	 * US_OPEN. An unknown name returns null.
	 */
	public static OilPattern oilPatternNamed(String name) {
		if (nameToPattern == null) {
			nameToPattern = new HashMap<String, OilPattern>();
			for(OilPattern pattern : values()) {
				nameToPattern.put(pattern.name, pattern);
			}
		}
		
		OilPattern rv = nameToPattern.get(name);
		if (rv != null) {
			return rv;
		}
		
		try {
			return valueOf(name);
		} catch(IllegalArgumentException iae) {
			return null;
		}
	}
	
	public String getQuickplayImageName() {
		return quickplayImageName;
	}
	
	public String getPreGameImageName() {
		return pregameImageName;
	}
	
	public int getQuickplayOrder() {
		return quickplayOrder;
	}

	/**
	 * The call with "" only forces the map to be built. The result is in HashMap order, not
	 * declaration order.
	 */
	public static OilPattern[] getAllOilPatterns() {
		OilPattern.oilPatternNamed(""); // Preload data
		
		OilPattern[] rv = new OilPattern[nameToPattern.size()];
		return nameToPattern.values().toArray(rv);
	}
	
	public int getNumericIdentifier() {
		return numericID;
	}
	
	static int[] itemIDs;
	/**
	 * IDs follow declaration order and are cached after the first call, so every caller shares one
	 * array.
	 */
	public static int[] getItemIDs() {
		if (itemIDs == null) {
			OilPattern[] patterns = values();

			int[] rv = new int[patterns.length];
			
			for(int i=0; i<rv.length; i++) {
				rv[i] = patterns[i].numericID;
			}
			
			itemIDs = rv;
		}
		
		return itemIDs;
	}

}
