package com.welronix.system.layout;

import com.welronix.system.ResourceLoader;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Size;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * A Layout is a container of properties and resources. Each property and resource may have multiple values, one for each
 * possible screen layout. Layouts represent the specific display configurations the app knows how to deal with. They
 * specify the screen size they use, the amount of area the group may use, and the scale of images.
 * <p>
 * A Property is a piece of information that is tailored to a specific layout. A resource is an asset that is specific to
 * a layout. A resource has multiple parts:
 * <li><b>File Map</b> A mapping of file keys to file names.
 * <li><b>Metadata Map</b> A mapping of metadata keys to values.
 */
public class Layout {
	public static float DEFAULT_IMAGE_SCALE = 1;
	
    private static Layout defaultLayout;
    private static String layoutName = "layout";
    
    private static Dictionary buildInfo;
    
    private Dictionary properties;
    private Dictionary resources;
    
    private Dictionary[] groups;
    private Dictionary wrappedDictionary;
    
    private Dictionary universalFileMap;
    private Dictionary universalMetadataMap;
    
    public static interface LayoutSelector {
        public Object validateLayout(Dictionary dict);
        /** Returns whether the first layout is better than the second. */
        public boolean layoutBetterThanLayout(Object layout1, Object layout2);
    }
    
    static {
        InputStream in = ResourceLoader.getInstance().loadLocalAsset("/build.plist");
        try {
            PropertyList tPropertyList = new PropertyList(in);
            buildInfo = (Dictionary) tPropertyList.getRootObject();
        } catch (Exception ex) {
            Log.tagE("Layout", "Illegal or missing build file.  No build information will be available.", ex);
        }
        if (in != null) {
        	try {
    			in.close();
        		} catch (IOException ex) {
        			// Ignore
        		}
        }
        try {
        	defaultLayout = new Layout();
        } catch (Exception ex) {
            Log.tagE("Layout", "Illegal or missing layout file.  No build information will be available.", ex);
            defaultLayout = new Layout(new Dictionary[] { new Dictionary() });
        }
    }

    public static void setLayoutName(String layoutname) {
        layoutName = layoutname;
    }

    protected Layout() throws IOException { 
        this("/" + layoutName + ".plist");
    }
    
    protected Layout(final Dictionary[] groupDicts) {
    	groups = groupDicts;
    	if (groups.length > 0) {
    		setActiveLayoutDictionary(groups[0]);
    	}
    }

    public Layout(final String file) throws IOException {
        InputStream in = ResourceLoader.getInstance().loadLocalAsset(file);
    	
        try {
            final PropertyList tPropertyList = new PropertyList(in);
            Dictionary tLayoutDictionary = (Dictionary) tPropertyList.getRootObject();
            
            List groupsList = tLayoutDictionary.getList("groups");
            if (groups == null) {
            	groups = new Dictionary[groupsList.size()];
            }
            groups = (Dictionary[])groupsList.toArray(groups);
        	} finally {
    			in.close();
        	}

        if (buildInfo != null) {
        	for (int i = 0; i < groups.length; i++) {
        		groups[i].putDictionary("build", buildInfo);
        	}
        }

    	if (groups.length > 0) {
    		setActiveLayoutDictionary(groups[0]);
    	}
    }

    /**
     * Gets the layout that best matches the requested screen size and returns the group's
     * maximum layout size, taking the group info's fitToScreen and max parameters into account.
     * 
     * @param screenSize
     *            Size The maximum size available on the device for the application
     * @param layoutSize
     *            Size The maximum size available to the application, based on the current layout
     * @param groupSize
     *            The maximum requested size of the layout as set in the build's group, may be larger than device
     *            maximum size
     * @return true if a layout was found
     */
    public boolean selectLayoutForScreenSize(final Size screenSize, Size layoutSize, Size groupSize) {
        

        boolean value = selectLayout(new Layout.LayoutSelector() {
            public Object validateLayout(Dictionary dict) {
                int w = dict.getInt("w");
                int h = dict.getInt("h");
                int minW = dict.getInt("minW", w);
                int minH = dict.getInt("minH", h);
                if ((minW > screenSize.width) || (minH > screenSize.height)) {
                    return null;
                } else {
                    return new LayoutInfo(Layout.this, w, h, screenSize);
                }
            }
            
            public boolean layoutBetterThanLayout(Object layout1, Object layout2) {
                LayoutInfo o1 = (LayoutInfo)layout1;
                LayoutInfo o2 = (LayoutInfo)layout2;
                return (o1.error < o2.error);
            }
        });
        if (value) {
            Size r = wrappedDictionary.getSize("groupinfo");
            if (r == null) {
                return false;
            } else {
                if (groupSize != null) {
                    groupSize.set(r);
                }
                if (layoutSize != null) {
                    Dictionary groupDict = wrappedDictionary.getDictionary("groupinfo");
                    if (groupDict.getBoolean("fitToScreen")) {
                        layoutSize.set(screenSize);
                    } else {
                        int maxWidth = Math.max(groupDict.getInt("maxW"), (int)r.width);
                        int maxHeight = Math.max(groupDict.getInt("maxH"), (int)r.height);
                        layoutSize.set(Math.min(screenSize.width, maxWidth), Math.min(screenSize.height, maxHeight));
                    }
                }
            }
        }
        return value;
    }
    
    /** Sets the active layout to the one the selector rates best. */
    public boolean selectLayout(LayoutSelector selector) {
        Dictionary bestLayout = findBestLayout(selector);
        if (bestLayout != null) {
            Log.tagD("Layout", "Selected layout: %s", bestLayout.getDictionary("groupinfo").getString("name"));
            setActiveLayoutDictionary(bestLayout);
            return true;
        }
        return false;
    }
    
    private Dictionary findBestLayout(LayoutSelector selector) {
        int numGroups = groups.length;
        Object[] groupDicts = new Object[numGroups];
        for (int i = 0; i < groups.length; i++) {
        	Dictionary groupDict = groups[i].getDictionary("groupinfo", true);
            groupDicts[i] = selector.validateLayout(groupDict);
        }
        int bestIndex = -1;
        
        for (int i = 0; i < numGroups; i++) {
            if ((groupDicts[i] != null) && 
                    ((bestIndex == -1) || selector.layoutBetterThanLayout(groupDicts[i], groupDicts[bestIndex]))) {
                bestIndex = i;
            }
        }
        if (bestIndex >= 0) {
            return groups[bestIndex];
        } else {
            return null;
        }
    }
    
    /** Gets all available layout parameters. */
    public Dictionary[] getAvailableLayouts() {
        return groups;
    }

    /** Sets the active layout. */
    public void setActiveLayoutDictionary(Dictionary dict) {
        if (dict != wrappedDictionary) {
            wrappedDictionary = dict;
            properties = wrappedDictionary.getDictionary("properties", true);
            resources = wrappedDictionary.getDictionary("resources", true);
            DEFAULT_IMAGE_SCALE = PropertyListFetcher.convertToFloat(this.wrappedDictionary.getValueForKeyPath("groupinfo.imageScale"), 1.0f);
            if (DEFAULT_IMAGE_SCALE <= 0) {
            	DEFAULT_IMAGE_SCALE = 1.0f;
            }
            buildUniversalMaps();
        }
    }
    
	private void buildUniversalMaps() {
		Iterator<String> keys;
		int totalFileMapSize = 0;
		int totalMetadataMapSize = 0;

		keys = resources.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			Dictionary resource = resources.getDictionary(key, false);
			Dictionary fileMap = resource.getDictionary("filemap");
			Dictionary metadataMap = resource.getDictionary("metadatamap");

			totalFileMapSize += fileMap.size();
			totalMetadataMapSize += metadataMap.size();
		}
		universalFileMap = new Dictionary(totalFileMapSize);
		universalMetadataMap = new Dictionary(totalMetadataMapSize);
		keys = resources.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			Dictionary resource = resources.getDictionary(key);
			Dictionary fileMap = resource.getDictionary("filemap", false);
			Dictionary metadataMap = resource.getDictionary("metadatamap", false);
			if (fileMap != null) {
				universalFileMap.putAll(fileMap);
			}
			if (metadataMap != null) {
				universalMetadataMap.putAll(metadataMap);
			}
		}
	}

    public static Layout getDefaultLayout() {
        return defaultLayout;
    }
    
    /** Convenience method for getDefaultLayout().properties */
    public static Dictionary getDefaultProperties() {
        return defaultLayout.properties;
    }
    
    /** Convenience method for getDefaultLayout().resources */
    public static Dictionary getDefaultResources() {
        return defaultLayout.resources;
    }
    
    /** Get a dictionary of universal file names from the default layout */
    public static Dictionary getUniversalFileMap() {
        return defaultLayout.universalFileMap;
    }
    
    /** Get a dictionary of universal metadata from the default layout */
    public static Dictionary getUniversalMetadataMap() {
        return defaultLayout.universalMetadataMap;
    }
    
    /** Get a dictionary of build information from the build file */
    public static Dictionary getBuild() {
        return buildInfo;
    }

	/**
	 * @return The interned build name from the build information.
	 */
    public static String getBuildName(String def) {
    	if (buildInfo == null) {
    		return def;
    	}
    	return buildInfo.getString("buildname",def).intern();
    }
}
