package com.welronix.system;

import com.welronix.system.layout.Layout;
import com.welronix.system.saving.Store;
import com.welronix.ui.Director;
import com.welronix.util.Assert;
import com.welronix.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * Used to access a remote resource. Given the URL, downloads the resource
 * on demand and caches the result.
 */
public class RemoteResource {
    private static final String CACHE_DIR = "remoteresources";
    
    private static final String DEFAULT_REMOTE_RESOURCE_SERVER = "http://resources.example/";
    
    private static final int MAX_RESOURCE_BYTES = 4 * 1024 * 1024; // 4 megs
    
    private static enum FileState {
        UNKNOWN, MISSING, INCOMING, PRESENT
    }
    
    private static class FileInfo {
        FileState state = FileState.UNKNOWN;
        File file;
        IncomingFileInfo incomingFileInfo;
    }

    public static class IncomingFileInfo {
        private int totalSize = -1;
        private int downloaded;
        
        /**
         * Get the file size that we think will be downloaded. This may not be exact; all we know
         * is the value of the Content-Length header. If this value is -1, it means
         * we don't know what the estimate is.
         * 
         * @return the expected downloaded file size in bytes or -1 if we don't know.
         */
        public int getTotalSize() {
            return totalSize;
        }
        
        /**
         * Get the current size we've downloaded.
         * 
         * @return the number of bytes we've downloaded so far
         */
        public int getDownloadedSize() {
            return downloaded;
        }
    }
    
    // A cache of the remote resources we've fetched, so we only have to do it once
    private static final HashMap<String, FileInfo> cacheFileState = new HashMap<String, FileInfo>();
    
    /**
     * Set the host from which remote resources will be downloaded.
     * 
     * @param newServer a string representing the server to be used
     */
    public static void setRemoteResourcesServer(String newServer) {
        remoteResourcesServer = newServer;
    }
    private static String remoteResourcesServer = DEFAULT_REMOTE_RESOURCE_SERVER;
    
    private static final String APP_REMOTE_PREFIX = "remote://";
    private static String REMOTE_PREFIX;
    
    /**
     * Set a name that can be used as the path for remote resources.
     * For example, if the app name is "foo", remote://bar.jpg will resolve
     * to the remote resources server followed by foo/bar.jpg
     * 
     * @param appName a name that can be used as the path in remote://
     */
    public static void setAppName(String appName) {
        setPrefix(appName);
    }
    
    /**
     * Set a prefix for remote resources. This is the part of the URL path
     * that follows the remote resources server and precedes the resource name.
     * For example, if the prefix is foo and the remote resource is "remote://bar",
     * the remote resources server followed by "foo/bar" would be fetched.
     * @param prefix the prefix for the URL path
     */
    public static void setPrefix(String prefix) {
        REMOTE_PREFIX  = remoteResourcesServer + prefix;
    }
    
    /**
     * Returns whether the indicated remote resource is available locally.
     */
    public static boolean remoteResourceIsCached(String resourceName) {
        return getLocalFileForRemoteResource(resourceName, false) != null;
    }
    
    /**
     * Deletes a locally cached remote resource.
     */
    public static void deleteCachedRemoteResource(String resourceName) {
        getCacheFile(resourceName).delete();
    }
    
    /**
     * Returns an array of strings representing the cached remote 
     * files we know about. Each string is the name of the file
     * before it was translated into something that is acceptable as a
     * file name. The names should in a format that can be passed to the
     * RemoteResource methods (remoteResourceIsCached, deleteCachedRemoteResource,
     * getLocalFileForRemoteResource, etc)
     */
    public static String[] getCachedFiles() {
        String[] files = Store.getFiles(CACHE_DIR, Store.StoreLocationType.CACHE);
        for (int i = 0; i < files.length; i++) {
            String fileName = files[i];
            StringBuilder sb = new StringBuilder();
            int nameLength = fileName.length();
            int lastIndex = 0;
            int escapeIndex;
            while (lastIndex < nameLength && (escapeIndex = fileName.indexOf('_', lastIndex)) >= 0) {
                sb.append(fileName, lastIndex, escapeIndex);
                char escapeCode = fileName.charAt(escapeIndex + 1);
                switch (escapeCode) {
                    case '0':
                        sb.append("/");
                        break;
                        
                    case '1':
                        sb.append(":");
                        break;
                        
                    case '_':
                        sb.append("_");
                        break;
                        
                    default:
                        Log.w("Unrecognized escape in cache file name: %s. Ignoring.", fileName.substring(escapeIndex, escapeIndex + 2));
                        break;
                }
                escapeIndex += 2;
                lastIndex = escapeIndex;
            }
            sb.append(fileName, lastIndex, fileName.length());
            files[i] = sb.toString();
        }
        return files;
    }
    
    /**
     * Returns information about the download for the given resource.
     * 
     * @param resourceName the name of the resource to check
     * @return if we're currently downloading the file, the IncomingFileInfo object for it. If the resource has already been downloaded, returns null. If it isn't downloading, returns null.
     */
    public static IncomingFileInfo getDownloadStatus(String resourceName) {
        synchronized (cacheFileState) {
            FileInfo info = cacheFileState.get(resourceName);
            return info != null ? info.incomingFileInfo : null;
        }
    }
    
    /**
     * Get the local file, if it is available, from a remote resource URL.
     * If the resource has not been downloaded, this method will not download it.
     * 
     * @param resourceName the name of the remote resource whose local file we are requesting
     * @return the local file of the remote resource, or null if it has not been downloaded
     */
    public static File getLocalFileForRemoteResource(String resourceName) {
        return getLocalFileForRemoteResource(resourceName, false);
    }
    
    /**
     * Get the local file, if it is available, from a remote resource URL.
     * 
     * @param resourceName the name of the remote resource whose local file we are requesting
     * @param download whether to download the resource if it is missing
     * @return the local file of the remote resource, or null if it has not been downloaded and download is false
     */
    public static File getLocalFileForRemoteResource(String resourceName, boolean download) {
        FileInfo info;
        synchronized (cacheFileState) {
            info = cacheFileState.get(resourceName);
            if (info == null) {
                info = new FileInfo();
                cacheFileState.put(resourceName, info);
            }
        }
        
        boolean fetchFile = false;
        synchronized (info) {
            do {
                switch (info.state) {
                    case PRESENT:
                        if (info.file.exists()) {
                            return info.file;
                        }
                        // The cached file is gone, so it has to be looked up again
                        info.file = null;
                        if (download) {
                            info.state = FileState.INCOMING;
                        } else {
                            info.state = FileState.MISSING;
                        }
                        fetchFile = true;
                        break;

                    case UNKNOWN:
                    case MISSING:
                        // We need to fetch the file
                        if (download) {
                            info.state = FileState.INCOMING;
                        }
                        fetchFile = true;
                        break;

                    case INCOMING:
                        try {
                            if (download) {
                                info.wait();
                            }
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return null;
                        }
                        break;

                }
            } while (info.state == FileState.INCOMING && !fetchFile && download);
            if (fetchFile && download) {
                info.incomingFileInfo = new IncomingFileInfo();
            }
        }
        
        if (fetchFile) {
            if (download) {
                fetchRemoteResource(info, resourceName);
            } else {
                checkCachedFile(info, resourceName, false);
            }
        }
        
        synchronized (info) {
            return (info.state == FileState.PRESENT) ? info.file : null;
        }
    }
    
    private static boolean checkCachedFile(FileInfo info, String resourceName, boolean evenIfIncoming) {
        File cacheFile = getCacheFile(resourceName);
        if (cacheFile.exists()) {
            synchronized (info) {
                // Conditionally set the file, depending on our existing state and whether we're
                // only checking the cache or about to fetch the resource ourselves.
                if (evenIfIncoming || info.state != FileState.INCOMING) {
                    info.file = cacheFile;
                    info.state = FileState.PRESENT;
                    info.notifyAll();
                    return true;
                }
            }
        }
        return false;
    }
    
    private static int matchesVariable(String s, int index, String var) {
        int varLength = var.length();
        if (s.regionMatches(index, var, 0, varLength)) {
            return varLength;
        } else {
            return 0;
        }
    }
    
    private static String doVariableSubstitutions(String name) {
        StringBuilder sb = null;
        int index = 0;
        int nameLength = name.length();
        while (index < nameLength) {
            int dollar = name.indexOf('$', index);
            if (dollar < 0) {
                // no more $
                if (sb != null) {
                    sb.append(name, index, name.length());
                    return sb.toString();
                } else {
                    // No variables at all; no processing needed
                    return name;
                }
            }
            if (sb == null) {
                sb = new StringBuilder();
            }
            sb.append(name, index, dollar);
            index = dollar + 1;
            
            int varLength;
            if ((varLength = matchesVariable(name, index, "build")) != 0) {
                sb.append(Layout.getBuildName("androidmarket"));
            } else if ((varLength = matchesVariable(name, index, "screenWidth")) != 0) {
                sb.append((int)Director.nominalScreenSize.width);
            } else if ((varLength = matchesVariable(name, index, "screenHeight")) != 0) {
                sb.append((int)Director.nominalScreenSize.height);
            } else if ((varLength = matchesVariable(name, index, "$")) != 0) {
                sb.append("$");
            }
            index += varLength;
        }
        return sb.toString();
    }
    
    public static String getAbsoluteURLForRemoteResource(String resourceName) {
        if (resourceName.startsWith(APP_REMOTE_PREFIX)) {
            // if there's parameters to the resource name, remove them
            int queryIndex = resourceName.indexOf('?');
            if (queryIndex >= 0) {
                resourceName = resourceName.substring(0, queryIndex);
            }
            if (REMOTE_PREFIX == null) {
                String appName = ConcreteApplication.getConcreteApplication().getPackage();
                int lastDot = appName.lastIndexOf('.');
                if (lastDot >= 0 && lastDot < appName.length()-1) {
                    appName = appName.substring(lastDot + 1);
                }
                RemoteResource.setAppName(appName);
            }
            resourceName = REMOTE_PREFIX + "/" + doVariableSubstitutions(resourceName.substring(APP_REMOTE_PREFIX.length()));
        }
        return resourceName;
    }
    
    private static void fetchRemoteResource(FileInfo info, String resourceName) {
        // It is possible that the file was cached in another thread between the time
        // when we saw FileState.MISSING (in getLocalFileForRemoteResource()) and here,
        // so before we download the file, make sure it really isn't cached.
        if (checkCachedFile(info, resourceName, true)) {
            // It was cached, so we're done
            synchronized (info) {
                info.incomingFileInfo = null;
            }
            return;
        }
        
        OutputStream out = null;
        InputStream in = null;
        File cacheFile = null;
        File tempFile = null;
        try {
            cacheFile = getCacheFile(resourceName);
            resourceName = getAbsoluteURLForRemoteResource(resourceName);
            
            URL url;
            if (resourceName.startsWith("http:") || resourceName.startsWith("https:")) {
                url = new URL(resourceName);
            } else {
                try {
                    url = new URL(resourceName);
                } catch (MalformedURLException e) {
                    Log.tagE("RemoteResource", "Invalid URL.", e);
                    if (cacheFile != null) {
                        cacheFile.delete();
                    }
                    synchronized (info) {
                        info.state = FileState.MISSING;
                        info.incomingFileInfo = null;
                        info.notifyAll();
                    }
                    return;
                }
            }
            
            Log.tagD("RemoteResource", "Downloading resource from %s", url);
            URLConnection connection = url.openConnection();
            connection.connect();
            in = connection.getInputStream();
            
            IncomingFileInfo incomingInfo = info.incomingFileInfo;
            incomingInfo.totalSize = connection.getContentLength();
            if (incomingInfo.totalSize > MAX_RESOURCE_BYTES) {
                Assert.fail("Remote resource size of " + incomingInfo.totalSize + " bytes is larger than max size of " + MAX_RESOURCE_BYTES + " bytes. Resource: " + resourceName);
            }
            incomingInfo.downloaded = 0;
            cacheFile.getParentFile().mkdirs();
            tempFile = File.createTempFile("remoteresource", null, cacheFile.getParentFile().getParentFile());
            out = new FileOutputStream(tempFile);
            
            boolean done = false;
            byte[] buffer = new byte[65520];
            while (!done) {
                int readCount = in.read(buffer);
                if (readCount < 0) {
                    done = true;
                } else {
                    incomingInfo.downloaded += readCount;
                    out.write(buffer, 0, readCount);
                }
            }
            
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
                in = null;
            }
            
            try {
                out.close();
            } catch (IOException e) {
            }
            out = null;
            if (!tempFile.renameTo(cacheFile)) {
                throw new IOException("Could not move downloaded resource into place: " + resourceName);
            }
            
            synchronized (info) {
                info.state = FileState.PRESENT;
                info.incomingFileInfo = null;
                info.file = cacheFile;
                info.notifyAll();
            }
        } catch (IOException e) {
            try {
                Log.tagE("RemoteResource", "Error loading resource %s", e, resourceName);
                Store.checkExternalCacheAvailable();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ex) {
                    }
                    in = null;
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ex) {
                    }
                    out = null;
                }
                if (tempFile != null) {
                    tempFile.delete();
                }
                if (cacheFile != null) {
                    cacheFile.delete();
                }
                synchronized (info) {
                    info.state = FileState.MISSING;
                    info.incomingFileInfo = null;
                    info.notifyAll();
                }
            }
        } catch (Throwable e) {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
                in = null;
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                }
                out = null;
            }
            if (tempFile != null) {
                tempFile.delete();
            }
            if (cacheFile != null) {
                cacheFile.delete();
            }
            synchronized (info) {
                info.state = FileState.MISSING;
                info.incomingFileInfo = null;
                info.notifyAll();
            }
            throw e;
        }
    }
    
    private static File getCacheFile(String resourceName) {
        // replace "_" with "__" to provide a way to fit the full range of possible file names in a file system
        // also replace / and :
        String fileName = CACHE_DIR + "/" + resourceName.replace("_", "__").replace("/", "_0").replace(":", "_1");
        return Store.getFile(fileName, Store.StoreLocationType.CACHE);
    }
}
