/*
 * Turns logical resource names into input streams, picking between bundled assets, an APK
 * expansion zip and remote files already cached on the device. A name map is built lazily on first
 * use: each resource's file name goes into an asset map or an expansion map according to its
 * "location" metadata, and a merged view over both answers lookups, trying an optional variant
 * name first. The three stream-loading methods all pass their stream through decompressStream,
 * which wraps gzip data so callers read plain bytes. The static Android context must be set
 * through setContext before any asset or expansion load, since both read it from shared static
 * state.
 */
package com.welronix.system;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.welronix.system.layout.Layout;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.MergedMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class ResourceLoader {
    /**
     * Merged view over the asset and expansion maps built in loadNameMap, used when the caller
     * does not care where a resource lives.
     */
    private static Map<String, String> universalResourceMap;

    private static Map<String, String> universalAssetMap;
    private static Map<String, String> universalOBBMap;
    private static Context context;

    /**
     * The only instance, since the constructor is private; the variant name set on it applies to
     * every caller.
     */
    private static ResourceLoader sharedLoader = new ResourceLoader();

    /**
     * Either null, meaning no variant lookup, or "$" plus the name passed to setVariantName;
     * getVariantResourceName inserts it before the extension.
     */
    private String variant;

    /**
     * inScaled is cleared in the static block so decoded bitmaps keep their stored pixel size
     * instead of being scaled for screen density.
     */
    private static BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

    static {
        // Don't scale bitmaps for density
        bitmapOptions.inScaled = false;
    }

    public static ResourceLoader getInstance() {
        return sharedLoader;
    }

    /**
     * Runs once under the class lock; a null universalAssetMap is the not-yet-loaded signal, and
     * other callers block until the maps are filled. A resource with no metadata defaults to
     * assets, "expansion" and "patch" both go to the expansion map, and any other location fails
     * an assertion; for example location "patch" for "music.ogg" puts it in universalOBBMap.
     */
    private static synchronized void loadNameMap() {
        if (universalAssetMap == null) {
            List<Map<String, String>> maps = new ArrayList<Map<String, String>>();
            universalAssetMap = new HashMap<String, String>();
            maps.add(universalAssetMap);
            universalOBBMap = new HashMap<String, String>();
            maps.add(universalOBBMap);
            universalResourceMap = new MergedMap<String, String>(maps);
            Dictionary universalMetadataMap = Layout.getUniversalMetadataMap();
            Dictionary resourceMap = Layout.getUniversalFileMap();
            for (String resourceName : resourceMap.keySet()) {
                Dictionary metadata = universalMetadataMap.getDictionary(
                        resourceName, false);
                String fileName = resourceMap.getString(resourceName);
                if (metadata != null) {
                    String location = metadata.getString("location", "assets");
                    if ("assets".equals(location)) {
                        universalAssetMap.put(resourceName, fileName);
                    } else if ("expansion".equals(location)
                            || "patch".equals(location)) {
						universalOBBMap.put(resourceName, fileName);
                    } else {
                        Assert.isTrue(false,
                                "Invalid location for resource %s (%s)",
                                resourceName, location);
                    }
                } else {
                    universalAssetMap.put(resourceName, fileName);
                }
            }
        }
    }

    /**
     * Opened lazily by loadExpansionFile and shared by all expansion loads; it stays null when no
     * resource needs it or opening failed, so every user checks for null.
     */
    private static ZipResourceFile obbFile;

    /**
     * Reads universalOBBMap, so loadNameMap must have run first. The main and patch version
     * numbers come from the build's "obb" dictionary; a failed open is only logged, leaving
     * obbFile null so the next call tries again.
     */
    private static void loadExpansionFile(String resourceName) {
        synchronized (ResourceLoader.class) {
            if (obbFile == null && universalOBBMap.size() > 0) {
                try {
                    Dictionary obbInfo = Layout.getBuild().getDictionary("obb",
                            true);
                    obbFile = APKExpansionSupport.getAPKExpansionZipFile(
                            getContext(), obbInfo.getInt("main"),
                            obbInfo.getInt("patch"));
                } catch (IOException e) {
                    Log.tagE("ResourceLoader",
                            "Unable to load APK Expansion zip file while trying to load resource %s",
                            e, resourceName);
                }
            }
        }
    }

    public boolean isAsset(String resourceName) {
        loadNameMap();
        return universalAssetMap.containsKey(resourceName);
    }

    public boolean isExpansionResource(String resourceName) {
        loadNameMap();
        return universalOBBMap.containsKey(resourceName);
    }

    /**
     * With variant "$hd", "images/bg.png" is first looked up as "images/bg$hd.png"; if that is
     * unmapped the plain name is used, and null comes back when neither is mapped.
     */
    public String fileNameForResourceNamed(String resourceName) {
        loadNameMap();
        if (resourceName == null) {
            return null;
        }

        if (variant != null) {
            String architectureResourceName = getVariantResourceName(resourceName);
            String path = universalResourceMap.get(architectureResourceName);
            if (path != null) {
                return cleanName(path);
            }
        }

        return cleanName(universalResourceMap.get(resourceName));
    }

    /**
     * The variant goes before the last dot, or at the end when there is none, so "intro" with
     * variant "$hd" becomes "intro$hd".
     */
    private String getVariantResourceName(String resourceName) {
        int lastDot = resourceName.lastIndexOf('.');
        String architectureResourceName;
        if (lastDot == -1) {
            architectureResourceName = resourceName + variant;
        } else {
            architectureResourceName = resourceName.substring(0, lastDot)
                    + variant
                    + resourceName.substring(lastDot, resourceName.length());
        }
        return architectureResourceName;
    }

    public void setVariantName(String name) {
        if (name == null) {
            variant = null;
        } else {
            variant = "$" + name;
        }
    }

    public boolean isRemoteResource(String resource) {
        return resource.indexOf("://") != -1;
    }

    /**
     * Remote packages are split into a single resource inside a package versus the package itself;
     * other remote names only check the local cache and never download.
     */
    public boolean resourceExists(final String resource) {
        if (RemotePackageManager.getSharedManager().isRemotePackage(resource)) {
            // See if it's a single resource in a package or the package itself
            if (RemotePackageManager.getSharedManager().resourceNameFromURL(
                    resource) != null) {
                return RemotePackageManager.getSharedManager()
                        .localFileForRemotePackageResource(resource) != null;
            } else {
                // The package itself
                return RemotePackageManager.getSharedManager().packageExists(
                        resource, null);
            }
        } else if (isRemoteResource(resource)) {
            return RemoteResource.remoteResourceIsCached(resource);
        } else {
            return localResourceExists(resource);
        }
    }
    
    /**
     * True when either the plain name or its variant name is mapped, matching the lookup order of
     * fileNameForResourceNamed.
     */
    public boolean localResourceExists(String resourceName) {
        loadNameMap();
        return universalResourceMap.containsKey(resourceName)
                || (variant != null && universalResourceMap
                        .containsKey(getVariantResourceName(resourceName)));
    }

    private ResourceLoader() {

    }

    /**
     * Remote names are served only from files already cached, returning null rather than
     * downloading. Local names are classified by the original name but opened by the resolved
     * path, which may be the variant's, and names missing from both maps give null.
     */
    public InputStream loadResourceNamed(String origName) {
        // Remote resources are only loaded if they are already available locally
        File localFile = null;
        if (isRemoteResource(origName)) {
            if (RemotePackageManager.getSharedManager().isRemotePackage(
                    origName)) {
                localFile = RemotePackageManager.getSharedManager()
                        .localFileForRemotePackageResource(origName);
            } else {
                localFile = RemoteResource
                        .getLocalFileForRemoteResource(origName);
            }
            if (localFile != null) {
                return loadFile(localFile);
            }
        } else {
            String resourceName = fileNameForResourceNamed(origName);

            if (resourceName != null) {
                if (isAsset(origName)) {
                    return loadLocalAsset(resourceName);
                } else if (isExpansionResource(origName)) {
                    return loadLocalExpansionResource(resourceName);
                }
            }
        }
        return null;
    }

    /**
     * Failures are rethrown unchecked; an asset that fails to open yields a null stream, which
     * decompressStream passes through, so null means the open failed.
     */
    public InputStream loadLocalAsset(String name) {
        try {
            return decompressStream(openLocalAssetStream(cleanName(name)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    public InputStream loadLocalExpansionResource(String name) {
        try {
            return decompressStream(openLocalExpansionResourceStream(cleanName(name)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Returns null when the expansion zip is unavailable; otherwise the name is looked up inside
     * the zip as given.
     */
    public AssetFileDescriptor getLocalExpansionFile(String name) {
        loadExpansionFile(name);
        if (obbFile == null)
            return null;
        return obbFile.getAssetFileDescriptor(name);
    }
    
    public InputStream loadFile(File file) {
        try {
            return decompressStream(openFileStream(file));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Needs setContext to have been called; an IOException is printed and turned into a null
     * result.
     */
    private static InputStream openLocalAssetStream(String name) {
        if (name == null) {
            return null;
        }
        AssetManager assets = getContext().getAssets();
        try {
            return assets.open(name);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Ensures the expansion zip is open first, then buffers the entry stream; a missing zip or
     * failed read gives null.
     */
    private static InputStream openLocalExpansionResourceStream(String name) {
        loadExpansionFile(name);
        if (obbFile == null)
            return null;
        try {
            InputStream in = obbFile.getInputStream(name);
            if (in != null) {
                in = new BufferedInputStream(in);
            }
            return in;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static InputStream openFileStream(File file) {
        if (file == null) {
            return null;
        }
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Peeks two bytes and pushes them back, so the returned stream still starts at the first byte;
     * the pushback buffer of 2 matches this peek. Bytes 31 (0x1F) and 0x8B are the gzip magic
     * number, so such data is wrapped in a GZIPInputStream, and anything else, including an empty
     * stream, is returned unwrapped.
     */
    private static InputStream decompressStream(InputStream stream)
            throws IOException {
        if (stream == null) {
            return null;
        }
        PushbackInputStream pushbackStream = new PushbackInputStream(stream, 2); // gzip files are at least two bytes long
        byte[] header = new byte[2];
        int numBytes = pushbackStream.read(header);
        if (numBytes > 0) {
            pushbackStream.unread(header, 0, numBytes);
            if ((numBytes == 2) && (header[0] == 31)
                    && (header[1] == (byte) 0x8B)) {
                return new GZIPInputStream(pushbackStream);
            }
        }
        return pushbackStream;
    }

    /**
     * Removes only one leading slash, so "/img/a.png" becomes "img/a.png", and null passes
     * through.
     */
    private static final String cleanName(String path) {
        if (path == null)
            return null;

        return path.startsWith("/") ? path.substring(1) : path;
    }

    /**
     * The stream is closed in the finally block whether or not decoding succeeds.
     */
    public Bitmap loadBitmapNamed(String resourceName) {
        InputStream stream = loadResourceNamed(resourceName);
        try {
            return loadBitmap(stream);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uses the shared options, so the bitmap is not density-scaled.
     */
    public Bitmap loadBitmap(InputStream stream) {
        return BitmapFactory.decodeStream(stream, null, bitmapOptions);
    }

    /**
     * Must be called before any asset or expansion load, since those read this static context.
     */
    public static void setContext(Context context) {
        ResourceLoader.context = context;
    }

    private static Context getContext() {
        return context;
    }
}
