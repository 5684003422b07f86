/*
 * Keeps a disk cache of web resources in a CSCache folder under the app's cache directory, with a
 * plist manifest that records one entry per normalized URL key. Each entry holds either a file
 * name plus the fetched URL, or a "redir" target, so a redirect chain is stored as linked entries
 * that readers follow. addURLToCache starts at most one background download per key and tracks it
 * in inProgressDownloads; doDownload fills the entry, and readers in getCacheInfo block on the
 * cache's monitor until doDownload or removeURLFromCache calls notifyAll. The constructor loads
 * the manifest and prunes stray files and entries, and a stop hook expires old entries and saves
 * the manifest. The shared dictionaries change only under synchronized(this), while network and
 * file work happen outside that lock.
 */
package com.welronix.sauron;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.RemoteResource;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.HTTPUtils;
import com.welronix.util.IterableList;
import com.welronix.util.Log;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.Random;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class URLCache
{
    /**
     * Consulted in registration order by getCachedURLStringFromURL, and only for URLs that have a
     * query; the first answer other than DONT_CARE decides. YES keeps the query in the cache key,
     * while NO or all DONT_CARE drops it.
     */
    public static interface Delegate {
        public static final int DONT_CARE = -1;
        public static final int NO = 0;
        public static final int YES = 1;
        public int isQueryStringSignificantForURL(URL url);
    }
    
    /**
     * The manifest lives in the cache folder next to the cached files, so deleteUnknownFiles must
     * exempt this name.
     */
    private static final String CACHE_FILE_NAME = "cache.plist";
    /**
     * Bounds the redirect recursion in addURLToCache, doDownload and
     * getFileURLForCachedDataForURL, and the loop in cachedDataExistsForURL.
     */
    private static final int MAX_REDIRECTS = 15;
	
	/**
	 * Created when the class loads, so the first use of URLCache reads the manifest, touches the
	 * disk and registers the stop hook.
	 */
	private static final URLCache sharedCache = new URLCache();

	public static URLCache getSharedCache() {
	    return sharedCache;
	}
	
	/**
	 * Guarded by its own monitor rather than by this, so key computation never needs the cache
	 * lock.
	 */
	private IterableList<Delegate> delegates = new IterableList<Delegate>(Delegate.class);

	/**
	 * Set on every manifest change and read only by the stop hook, which skips the save when
	 * nothing changed.
	 */
	private boolean cacheDirty;
    /**
     * The root saved to disk; cacheEntries and requiredURLs are stored inside it, so changes to
     * those two are saved with it.
     */
    private Dictionary manifest;
    /**
     * Key to a map with "date" and "headers", plus either "file" (a name inside the cache folder)
     * and "url", or "redir" for a redirect hop.
     */
    private Dictionary cacheEntries;
    /**
     * Used as a set (key maps to itself); these keys and every entry their redirects reach are
     * never expired.
     */
    private Dictionary requiredURLs;
    /**
     * Not persisted; key to a download dictionary holding "onComplete" callbacks, "canceled", and
     * once a file exists "fileName", "file", "headers" and "url".
     */
    private Dictionary inProgressDownloads;
    /**
     * In seconds; the expiry pass multiplies it by 1000L, so the product is computed as a long.
     */
    private int expireInterval;
	
	private URLCache() {
        // A null result starts an empty manifest.
        manifest = FileUtils.createDictionaryWithContentsOfFile(getCacheManifestFile());
        if (manifest == null) {
            manifest = new Dictionary();
        } else {
            // A ClassCastException leaves the field null, so the checks below replace the bad data
            // with fresh dictionaries.
            try {
                cacheEntries = manifest.getDictionary("cacheEntries", false);
                requiredURLs = manifest.getDictionary("requiredURLs", false);
            } catch (ClassCastException e) {
                // We have garbage data in the cache manifest we downloaded/corrupt data in an old manifest
            }
        }
        
        // Fresh dictionaries are put into the manifest so a later save persists them.
        if (cacheEntries == null) {
            manifest.put("cacheEntries", cacheEntries = new Dictionary());
        }
        
        if (requiredURLs == null) {
            manifest.put("requiredURLs", requiredURLs = new Dictionary());
        }
        
        inProgressDownloads = new Dictionary();
        
        // Both passes read cacheEntries, so they run after it is loaded. The first deletes files
        // no entry names, and the second drops entries whose file has vanished.
        deleteUnknownFiles();
        deleteMissingCacheEntries();
        
        // Expire after one month unless the app overrides this
        expireInterval = 60 * 60 * 24 * 31;
        
        // Expiry runs before the save, so the entries it removes are left out of the saved
        // manifest.
        ConcreteApplication.getConcreteApplication().runBeforeStop(new Runnable(){
            public void run() {
                deleteExpiredItems();
                if (cacheDirty) {
                    saveCacheManifest();
                }
            }});
	}
	
	/**
	 * mkdirs runs on every call, so the folder is recreated if it was removed while the app ran.
	 */
	private File getCacheFolder() {
	    File cacheDir = ConcreteApplication.getConcreteApplication().getApplicationContext().getCacheDir();
	    File result = new File(cacheDir,"CSCache");
	    result.mkdirs();
	    return result;
	}
	
	private File getCacheManifestFile() {
	    return new File(getCacheFolder(), CACHE_FILE_NAME);
	}
	
	private String getCachedURLStringFromURL(URL originalURL) {
	    String query = originalURL.getQuery();
	    int querySignificant = -1;
	    if (query != null) {
    	    synchronized (delegates) {
        	    IterableList.FastIterator enumer = delegates.safeEnumerate();
        	    Delegate[] delegateArray = (Delegate[])enumer.get();
        	    for (Delegate delegate: delegateArray) {
        	       querySignificant = delegate.isQueryStringSignificantForURL(originalURL);
        	       // Later delegates are not asked once one has an opinion.
        	       if (querySignificant != -1)
        	           break;
        	    }
        	    enumer.finishIteration();
    	    }
	    }
	    
	    if (querySignificant == 1)
	        return originalURL.getProtocol() + "://" + originalURL.getHost() + originalURL.getPath() + "?" + query;
	    else
	        return originalURL.getProtocol() + "://" + originalURL.getHost() + originalURL.getPath();
	}
	
	/**
	 * Runs only from the constructor, before any download can have created a file, so every file
	 * not named by an entry or by the manifest is deleted.
	 */
	private void deleteUnknownFiles() {
	    File[] files = getCacheFolder().listFiles();
	    // The extra slot is for the manifest name added below.
	    HashSet<String> usedFiles = new HashSet<String>(cacheEntries.size()+1);
	    for (String key: cacheEntries.keySet()) {
	        @SuppressWarnings("unchecked")
            String fileName = (String)((Map)cacheEntries.get(key)).get("file");
	        if (fileName != null)
	            usedFiles.add(fileName);
	    }
	    usedFiles.add(CACHE_FILE_NAME);
	    
	    for (File file: (File[])files.clone()) {
	        if (file != null && !usedFiles.contains(file.getName())) {
	            file.delete();
	        }
	    }
	}
	
	/**
	 * Keys are collected first and removed after the loop, so the map is not changed while its
	 * keySet is iterated. Entries with no "file", such as redirects and header-only entries, are
	 * kept.
	 */
	private void deleteMissingCacheEntries() {
        File cacheDir = getCacheFolder();
        List<String> entriesToRemove = null;
	    for (String key: cacheEntries.keySet()) {
	        @SuppressWarnings("unchecked")
            String fileName = (String)((Map)cacheEntries.get(key)).get("file");
	        if (fileName != null && !(new File(cacheDir, fileName)).exists()) {
	            if (entriesToRemove == null)
	                entriesToRemove = new ArrayList<String>();
	            entriesToRemove.add(key);
	        }
	    }
	    if (entriesToRemove != null) {
	        for (String key: entriesToRemove) {
                cacheEntries.remove(key);
	        }
	        cacheDirty = true;
	    }
	}
	
	/**
	 * Takes effect at the next expiry pass, which the stop hook runs.
	 */
	public void setExpireInterval(int expireIntervalInSeconds) {
	    expireInterval = expireIntervalInSeconds;
	}
	
	/**
	 * The reachable set and the list of dead entries are built under the lock, and the files are
	 * deleted after it is released.
	 */
	private void deleteExpiredItems() {
	    List<String> deadEntries, deadFiles;
	    synchronized (this) {
	        // We have to figure out which items are actually reachable, since things can be redirects pointing to other things.
	        // Required URLs and everything their redirects lead to are never expired.
	        Set<String> reachable = new HashSet<String>();
	        // Follows each required key's redirect chain and marks every hop. The loop stops at a
	        // key already marked, so a cycle ends. Example: required A redirects to B, and B has a
	        // file; both A and B are kept.
	        for (Object obj : requiredURLs.keySet()) {
	            String key = (String)obj;
	            while (!reachable.contains(key)) {
	                reachable.add(key);
	                Map entry = (Map)cacheEntries.get(key);
		        	String redir = null;
		        	if (entry != null) {
		        	    redir = (String)entry.get("redir");
		        	}
		        	if (redir != null) {
		        	    try {
                            key = getCachedURLStringFromURL(new URL(redir));
                        } catch (MalformedURLException e) {
                            break;
                        }
		        	} else {
		        	    break;
		        	}
	            }
	        }
	        
	        deadEntries = null;
	        deadFiles = null;
	        // Unreachable entries older than expireInterval die. With the default 2,678,400
	        // seconds, an entry dated 32 days ago is removed and one dated 30 days ago stays.
	        // getCacheInfo refreshes "date" on each read, so age counts from the last access.
	        for (Object obj : cacheEntries.keySet()) {
	            String key = (String)obj;
	            if (reachable.contains(key))
	                continue;
	            Map entry = (Map)cacheEntries.get(key);
	            Date date = (Date)entry.get("date");
	            long ageOfItemInMillis = System.currentTimeMillis() - date.getTime();
	            if (ageOfItemInMillis > expireInterval * 1000L) {
	                if (deadEntries == null)
	                    deadEntries = new ArrayList<String>();
	                deadEntries.add(key);
	                
	                String deadFile = (String)entry.get("file");
	                if (deadFile != null) {
	                    if (deadFiles == null)
	                        deadFiles = new ArrayList<String>();
	                    deadFiles.add(deadFile);
	                }
	            }
	        }
	        
	        // Removal waits until the keySet iteration is finished.
	        if (deadEntries != null) {
	            for (String key: deadEntries) {
	                cacheEntries.remove(key);
	            }
	            cacheDirty = true;
	        }
	    }

	    // Delete the files outside of the synchronized block
	    File cacheFolder = getCacheFolder();
	    if (deadFiles != null) {
    	    for (String deadFile: deadFiles) {
    	        File doomedFile = new File(cacheFolder, deadFile);
    	        if (!doomedFile.delete())
    	            System.out.println("Error deleting expired cache item: " + doomedFile.getAbsolutePath());
    	    }
	    }
    }
	
	public void addURLToCache(URL url) {
	    addURLToCache(url, null);
	}
	
	/**
	 * An overloaded version of addURLToCache.  runWhenDone is called after the content has been added to the cache,
	 * or in the event of an error.  Note that addURLToCache might call runWhenDone() immediately, if there is an
	 * error finding the data in the cache, or the file is already in the cache, etc.
	 */
	public void addURLToCache(final URL url, Runnable runWhenDone) {
	    // When nothing queued the callback, it is run here so the caller still hears back.
	    boolean downloadStarted = addURLToCache(url, runWhenDone, 0, false);
	    if (!downloadStarted && runWhenDone != null) {
	        runWhenDone.run();
	    }
	}
	

	/**
	 * Returns false only when the url is null, the redirect limit is hit or a cached redirect chain
	 * fails, and the public overload then runs runWhenDone itself. True means runWhenDone has
	 * already run or is queued on a download.
	 */
	private boolean addURLToCache(final URL url, Runnable runWhenDone, int redirectCount, final boolean headersOnly) {
	    if (url == null)
	        return false;
	    else if (redirectCount > MAX_REDIRECTS) {
	        Log.w("Max redirects exceeded attempting to access URL: %s", url);
	        return false;
	    } else {
            // The in-cache, in-progress or new decision below is made under one lock. If two
            // callers ask for the same key, only the first starts a download and the second adds
            // its callback to that download's "onComplete" list.
            final String key = getCachedURLStringFromURL(url);
            boolean alreadyInCache, downloadAlreadyStarted;
            Map info;
            Dictionary inProgressDownload = null;
            Dictionary newDownloadInfo = null;
            
            synchronized (this) {
                info = (Map)cacheEntries.get(key);
                alreadyInCache = (info != null);
                if (!alreadyInCache) {
                    inProgressDownload = inProgressDownloads.getDictionary(key, false);
                    downloadAlreadyStarted = (inProgressDownload != null);
                } else
                    downloadAlreadyStarted = false;
                    
                if (!alreadyInCache && !downloadAlreadyStarted) {
                    // The download hasn't been started yet.
                    Dictionary downloadInfo = new Dictionary();
                    if (runWhenDone != null) {
                        List<Runnable> callbackList = new ArrayList<Runnable>();
                        callbackList.add(runWhenDone);
                        downloadInfo.put("onComplete", callbackList);
                    }
                    inProgressDownloads.put(key, downloadInfo);
                    newDownloadInfo = downloadInfo;
                } else if (downloadAlreadyStarted && runWhenDone != null) {
                    @SuppressWarnings("unchecked")
                    List<Runnable> callbackList = (List<Runnable>)inProgressDownload.getList("onComplete");
                    if (callbackList != null) {
                        callbackList.add(runWhenDone);
                    } else {
                        callbackList = new ArrayList<Runnable>();
                        callbackList.add(runWhenDone);
                        inProgressDownload.put("onComplete",callbackList);
                    }
                }
            }
            
            if (!alreadyInCache && !downloadAlreadyStarted) {
                // Each new download is reported to Crashlytics as a recorded non-fatal exception
                // carrying the key; nothing is thrown.
                Throwable t = new AddURLToCacheException("Downloading resource from URL: " + key);
                FirebaseCrashlytics.getInstance().recordException(t);

                final Dictionary startedDownload = newDownloadInfo;
                // the download hasn't been started yet, so start it on a background thread
	            Director.runOnBackgroundThread(new Runnable(){
	                public void run() {
                        Dictionary download = startedDownload;
                        boolean stillQueued;
                        // The identity check means a newer download registered for the same key
                        // does not count as this one.
                        synchronized (URLCache.this) {
                            // The entry is gone or replaced if removeURLFromCache ran before this
                            // thread started, and then nothing is downloaded.
                            stillQueued = (inProgressDownloads.get(key) == download);
                        }
                        // Callbacks run even when the download was canceled or failed, so anyone
                        // waiting on them is always released.
                        if (download != null) {
                            if (stillQueued)
                                doDownload(download, url, 0, headersOnly);
                            
                            @SuppressWarnings("unchecked")
                            List<Runnable> callbackList = (List<Runnable>)download.getList("onComplete");
                            if (callbackList != null) {
                                for (Runnable callback: callbackList) {
                                    callback.run();
                                }
                            }
                        }
	                }
	            });
	        } else if (alreadyInCache) {
	            // A cached redirect is followed with the count raised. If the rest of the chain
	            // cannot be cached, this entry is dropped and false tells the public overload to
	            // run the callback.
	            String redirect = (String)info.get("redir");
                if (redirect != null) {
                    try {
                        if (!addURLToCache(new URL(redirect), runWhenDone, redirectCount+1, headersOnly)) {
                            synchronized (this) {
                                cacheEntries.remove(key);
                                cacheDirty = true;
                                return false;
                            }
                        }
                    } catch (MalformedURLException e) {
                        // A malformed target drops this entry, and the original URL is retried; it
                        // now misses the cache and starts a fresh download.
                        synchronized (this) {
                            cacheEntries.remove(key);
                            cacheDirty = true;
                        }
                        addURLToCache(url, runWhenDone, redirectCount+1, headersOnly);
                    }
                } else {
                    if (runWhenDone != null)
                        runWhenDone.run();
                }
	        }

            return true;
	    }
	}
	
	// The downloadInfo dictionary gets passed along on redirects, so we stay engaged in
	// the completion dispatching for the initially-requested URL and all subsequent redirects.
	private void doDownload(Dictionary downloadInfo, URL url, int redirectCount, boolean headersOnly) {
	    // Each hop's key is recomputed from its own URL, while downloadInfo stays the same object,
	    // so the original caller's callbacks cover the whole chain.
	    String key = getCachedURLStringFromURL(url);
	    
	    File cacheFile = null;
	    String cacheFileName = null;
	    InputStream inputStream = null;
	    FileOutputStream outputStream = null;
	    IOException error = null;
	    
		try {
		    // This counts the HTTP redirects followed within this download, separately from
		    // addURLToCache's count of cached hops.
		    if (redirectCount > MAX_REDIRECTS) {
	            throw new IOException("Max redirects exceeded");
		    }
		    
	        // Automatic redirects are turned off so that each hop gets its own "redir" entry.
	        URLConnection connection = url.openConnection();
	        if (connection instanceof HttpURLConnection) {
	            ((HttpURLConnection)connection).setInstanceFollowRedirects(false);
	        }
	        if (headersOnly && connection instanceof HttpURLConnection) {
	            ((HttpURLConnection)connection).setRequestMethod("HEAD");
	        }
	        connection.connect();
	        
	        // Header names are lower-cased, so a "Location" header is found here as "location".
	        Map <String, String> headerMap = getAllHeaderFields(connection);
	        String redirect = headerMap.get("location");
	        if (redirect != null) {
	            if (connection instanceof HttpURLConnection) {
	                ((HttpURLConnection)connection).disconnect();
	            }
	            redirect = RemoteResource.getAbsoluteURLForRemoteResource(redirect);
	            URL redirectURL = new URL(url, redirect);
	            
	            String redirectString = redirectURL.toExternalForm();
	            // A redirect entry has no "file", so readers follow "redir" to the next key.
	            Map cacheEntry = new Hashtable();
	            cacheEntry.put("redir", redirectString);
	            cacheEntry.put("date", new Date());
	            cacheEntry.put("headers", headerMap);
	            
	            String nextKey = getCachedURLStringFromURL(redirectURL);
	            // Logic around whether we've already got the URL we're redirecting to is the same as when we get a request
	            // for an arbitrary URL.
	            synchronized (this) {
	                // The redirect entry is stored and this key's in-progress record is dropped
	                // under the same lock. If the target is already cached or downloading, waiters
	                // are woken and this download ends; otherwise the same downloadInfo is
	                // registered under the target key.
	                cacheEntries.put(key, cacheEntry);
	                inProgressDownloads.remove(key);
	                
	                if (cacheEntries.get(nextKey) != null || inProgressDownloads.get(nextKey) != null) {
	                    notifyAll();
	                    return;
	                } else {
	                    inProgressDownloads.put(nextKey, downloadInfo);
	                }
	            }
                // The recursion goes one level per hop and is bounded by the MAX_REDIRECTS check
                // at the top.
                doDownload(downloadInfo, redirectURL, redirectCount+1, headersOnly);
                return;
	        }
	        
	        synchronized (this) {
	            downloadInfo.put("headers", headerMap);
	            downloadInfo.put("url",url.toString());
	        }
	        
	        // A one-element array serves as an out parameter for the generated file name.
	        String[] outCacheFileName = new String[1];
	        if (!headersOnly) {
    	        cacheFile = createCacheFile(outCacheFileName);
    	        // A null result comes only from an IOException in createNewFile.
    	        if (cacheFile == null) {
    	            // ugh -- an error occurred
    	            System.out.println("Error creating cache file; canceling download of " + key);
    	            // removeURLFromCache finds this download still in progress, marks it canceled,
    	            // removes it and wakes waiters.
    	            removeURLFromCache(url);
    	            return;
    	        }
    	        
    	        synchronized (this) {
    	            // The cancel check and the recording of "fileName" happen under one lock.
    	            // Either this code deletes the file, or a later removeURLFromCache finds the
    	            // name and deletes it.
    	            if (PropertyListFetcher.convertToBoolean(downloadInfo.get("canceled"), false)) {
    	                // The download was canceled.
        	            cacheFile.delete();
        	            return;
    	            }
    	            cacheFileName = outCacheFileName[0];
    	            downloadInfo.put("fileName", cacheFileName);
    	            downloadInfo.put("file",cacheFile);
    	        }
    	        
                inputStream = connection.getInputStream();
    	        if (inputStream != null) {
    	            outputStream = new FileOutputStream(cacheFile);
    	        } else {
	            	throw new IOException("Unable to open stream for reading.  Did the operation time out?");
    	        }
                
	        	// The copy uses 16 KB chunks and checks the cancel flag after each write, so a
	        	// removal stops the copy within one chunk.
	        	byte[] buffer = new byte[16 * 1024];
	        	while (true) {
	        		int read = inputStream.read(buffer);
	        		if (read != -1) {
	        		    outputStream.write(buffer, 0, read);
	        		    synchronized (this) {
	        		        if (downloadInfo.getBoolean("canceled")) {
	        		            break;
	        		        }
	        		    }
                    } else
	        			break;
	        	}
	        	
	        	// The streams are set to null after closing, so the error path does not close them
	        	// again.
	        	outputStream.close();
	        	outputStream = null;
	        	inputStream.close();
	        	inputStream = null;
	        } else if (connection instanceof HttpURLConnection) {
	            ((HttpURLConnection)connection).disconnect();
	        }
	
	        // A headers-only entry has no "file", so getFileURLForCachedDataForURL finds no
	        // content for it.
	        Map cacheEntry = new Hashtable();
	        if (!headersOnly)
	            cacheEntry.put("file", cacheFileName);
	        cacheEntry.put("url", url.toString());
	        cacheEntry.put("date", new Date());
	        cacheEntry.put("headers", headerMap);
	        
	        synchronized (this) {
	            // The in-progress record is removed only if it is still this one. A canceled
	            // download discards its file instead of storing an entry, and waiters are woken in
	            // both cases.
	            if (inProgressDownloads.get(key) == downloadInfo)
	                inProgressDownloads.remove(key);
	            if (downloadInfo.getBoolean("canceled")) {
	                if (cacheFile != null)
	                    cacheFile.delete();
	            } else {
		            cacheEntries.put(key, cacheEntry);
		            cacheDirty = true;
	            }
	            notifyAll();
	        }
        } catch (IllegalStateException e) {
            Log.e("IllegalStateException caught while caching URL. This probably means there was a connection failure and we're running 2.3.x, so we'll treat it as a connection failure.", e);
            // Wrapping the exception lets it follow the same cleanup path as an IOException.
            error = new IOException(e.getMessage());
        } catch (IOException e) {
            error = e;
        }

        if (error != null) {
            if (error instanceof UnknownHostException) {
                Log.w("Unable to connect to URL \"%s\": %s", url, error.getMessage());
            } else {
                Log.e("Caching failed for URL \"%s\": ", error, url);
            }
            if (outputStream != null) {
                try { outputStream.close(); } catch (IOException e2) {}
                outputStream = null;
            }
            if (inputStream != null) {
                try { inputStream.close(); } catch (IOException e2) {}
                inputStream = null;
            }
            // Waiters are woken so getCacheInfo stops blocking; with no entry stored they get
            // null.
            synchronized (this) {
                if (inProgressDownloads.get(key) == downloadInfo)
                    inProgressDownloads.remove(key);
                notifyAll();
            }
            
            // The partial file is deleted by name after the lock is released.
            if (cacheFileName != null) {
                File cacheDir = getCacheFolder();
            	(new File(cacheDir, cacheFileName)).delete();
            }
        }
	}
	
	/**
	 * Tries random names until createNewFile reports a new file, so an existing name is never
	 * reused. Example: Long.toHexString(255) is "ff", giving "iff"; a negative long gives 16 hex
	 * digits.
	 */
	private File createCacheFile(String[] outCacheFileName) {
	    String fileName;
	    File tempFile;
	    File cacheDir = getCacheFolder();
	    do {
            fileName = "i" + Long.toHexString(random.nextLong());
            tempFile = new File(cacheDir, fileName);
            try {
                if (tempFile.createNewFile())
                    break;
            } catch (IOException e) {
                System.err.println("Error creating cache file: " + e);
                e.printStackTrace();
                return null;
            }
	    } while(true);
	    
	    outCacheFileName[0] = fileName;
	    return tempFile;
	}
	
	private Random random = new Random();
	
	/**
	 * Reads headers by index until both the key and the value are null. On HttpURLConnection,
	 * index 0 is the status line, whose key is null and whose value is not, so it is skipped. A
	 * repeated header name keeps its last value.
	 */
	private Map<String,String> getAllHeaderFields(URLConnection conn)
	{
		Map<String,String> headers = new Hashtable<String,String>();
        boolean done = false;
        for (int i = 0; !done; i++) {
            String key = conn.getHeaderFieldKey(i);
            String value = conn.getHeaderField(i);
            if (key != null && value != null) {
                headers.put(key.toLowerCase(), value);
            } else if (key == null && value == null) {
                done = true;
            }
        }
        return headers;
	}
	
	/**
	 * Drops a stored entry, or cancels the in-progress download for the key; the file is deleted
	 * after the lock is released.
	 */
	public void removeURLFromCache(URL url) {
	    String key = getCachedURLStringFromURL(url);
	    String cacheFileName = null;
	    File cacheFile = null;
	    synchronized(this) {
    	    Dictionary cacheEntry = cacheEntries.getDictionary(key,false);
    	    if (cacheEntry == null) {
    	        Dictionary downloadInfo = inProgressDownloads.getDictionary(key, false);
    	        if (downloadInfo != null) {
    	            inProgressDownloads.remove(key);
    	            downloadInfo.putBoolean("canceled",true);
    	            // "fileName" is absent if doDownload has not created its file yet; its cancel
    	            // checks then delete the file themselves.
    	            cacheFileName = (String)downloadInfo.get("fileName");
    	            notifyAll();
    	        }
    	    } else {
    	        cacheEntries.remove(key);
    	        cacheDirty = true;
                cacheFileName = (String)cacheEntry.get("file");
    	    }
	    }

        // Delete the file outside of the synchronized block
        if (cacheFileName != null) {
            File cacheDir = getCacheFolder();
            cacheFile = new File(cacheDir, cacheFileName);
            cacheFile.delete();
        }
	}
	
	// May return null for a variety of reasons, such as a connection failure
	private Dictionary getCacheInfo(URL url, String key, boolean download, boolean headersOnly) {
	    if (download) {
	        addURLToCache(url, null, 0, headersOnly);
	    }

	    synchronized (this) {
	        // With download false, the lock is taken once and there is no waiting.
	        while (download) {
	            if (inProgressDownloads.get(key) != null) {
	                try {
	                    wait();
	                } catch (InterruptedException e) {
	                    return null;
	                }
	            } else {
	                break;
	            }
	        }
	        
	        Dictionary cacheInfo = cacheEntries.getDictionary(key,false);
	        if (cacheInfo != null) {
	            // Each read refreshes "date", so expiry counts from the last access.
	            cacheInfo.putDate("date", new Date());
	            cacheDirty = true;
	        }
	        return cacheInfo;
	    }
	}
	
	/**
	 * Gets the local cached data for a resource on the web.  The url passed in is an array-wrapped URL, because this method will update url[0] to
	 * be the actual URL of the data being returned.  This will differ from the URL passed in if the URL is a redirect.
	 * <p>
	 * This method may go out to the network, except that it won't if the resource is already cached or is in the process of being downloaded (at which point
	 * it will wait for the download to complete).
	 */
	public byte[] getCachedDataForURL(URL[] url) {
	    return getCachedDataForURL(url, true);
	}
	
	/**
	 * Gets the local cached data for a resource on the web.  The url passed in is an array-wrapped URL, because this method will update url[0] to
	 * be the actual URL of the data being returned.  This will differ from the URL passed in if the URL is a redirect.
	 * <p>
	 * @param downloadIfNecessary Calls addURLToCache() on the URL as necessary.  If false, this method will only return a value if the URL has already been requested.   
	 */
	public byte[] getCachedDataForURL(URL[] url, boolean downloadIfNecessary) {
	    URL fileURL = getFileURLForCachedDataForURL(url, downloadIfNecessary);
	    if (fileURL != null) {
	        return HTTPUtils.readContentsOfURL(fileURL);
	    }
	    return null;
	}
	
	public URL getFileURLForCachedDataForURL(URL[] url, boolean downloadIfNecessary) {
	    return getFileURLForCachedDataForURL(url, true, downloadIfNecessary, 0);
	}
	
	/**
	 * Follows cached redirects recursively and sets url[0] at each hop. A missing or broken item
	 * is flushed and retried once, with canFlushAndRetry false on the retry.
	 */
	private URL getFileURLForCachedDataForURL(URL[] url, boolean canFlushAndRetry, boolean downloadIfNecessary, int redirectCount) {
	    if (url == null || url.length == 0)
	        throw new IllegalArgumentException("cachedDataForURL: url must be non-null and have length of at least 1");
	    else if (redirectCount >= MAX_REDIRECTS) {
		    System.out.println("cachedDataForURL: maximum redirects ("+redirectCount+") exceeded (at " + url[0] + ")");
	        return null;
	    }
	    
	    URL result = null;
	    
	    String key = getCachedURLStringFromURL(url[0]);
	    Dictionary cacheInfo = getCacheInfo(url[0], key, downloadIfNecessary, false);
	    String redirectURLString;
	    if (cacheInfo != null) {
	        redirectURLString = (String)cacheInfo.get("redir");
	    } else {
	        redirectURLString = null;
	    }
        if (redirectURLString != null) {
            try {
                // url[0] changes before the recursion, so on return it names the last URL tried.
                url[0] = new URL(redirectURLString);
                result = getFileURLForCachedDataForURL(url, canFlushAndRetry, downloadIfNecessary, redirectCount+1);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } 
            
            if (result == null) {
                synchronized(this) {
                    // The entry is removed only if it is still the object read above, so an entry
                    // another thread has replaced survives.
                    if (cacheEntries.get(key) == cacheInfo) {
                        cacheEntries.remove(key);
                        cacheDirty = true;
                    }                    
                }
            }
            return result;
        }
        
        String fileName;
        if (cacheInfo != null) {
            fileName = (String)cacheInfo.get("file");
        } else
            fileName = null;
        
        if (fileName != null) {
        	File cacheDir = getCacheFolder();
            File file = new File(cacheDir,fileName);
            // A file name whose file is gone leaves result null, which triggers the flush and
            // retry below.
            if (file.exists()) {
                try {
                    result = file.toURI().toURL();
                } catch (MalformedURLException e) {
                    // Impossible
                }
            }
        }
        
        // Example: an entry names a file that was deleted. The first pass yields null and removes
        // the entry, and the retry downloads anew when downloadIfNecessary is true.
        if (result == null && (cacheInfo != null || downloadIfNecessary) && canFlushAndRetry) {
            // Something is wrong with the cached item (or nothing was in the cache).  Let's remove the item from the cache and try again.
            synchronized (this) {
                if (cacheEntries.get(key) == cacheInfo) {
                    cacheEntries.remove(key);
                    cacheDirty = true;
                }
            }
            result = getFileURLForCachedDataForURL(url, false, downloadIfNecessary, redirectCount);
        }
        
        return result;
	}
	
	/**
	 * Walks the redirect chain under the lock without touching the network. The result is true
	 * only when the chain ends in an entry that has a file.
	 */
	public boolean cachedDataExistsForURL(URL[] url) {
	    if (url == null || url.length == 0)
	        return false;
	    
	    boolean result = false;
	    
        String key = getCachedURLStringFromURL(url[0]);
	    synchronized (this) {
	        Map cacheInfo = null;
	        String fileName = null;
	        int redirectCount;
	        for (redirectCount = 0; redirectCount < MAX_REDIRECTS; redirectCount++) {
    	        cacheInfo = (Map)cacheEntries.get(key);
    	        if (cacheInfo == null) {
    	            break; // not in the cache
    	        }
    	        fileName = (String)cacheInfo.get("file");
    	        if (fileName != null) {
    	            break; // we have content!
    	        }
    	        String redir = (String)cacheInfo.get("redir");
    	        if (redir != null) {
                    try {
                        key = getCachedURLStringFromURL(new URL(redir));
                        continue;
                    } catch (MalformedURLException e) {
                    }
    	        }
    	        // not in the cache
    	        key = null;
	        }
	        
	        // Running out of loop iterations means the chain was longer than MAX_REDIRECTS.
	        if (redirectCount >= MAX_REDIRECTS) {
	            return false; // max redirects exceeded	            
	        }
	        
	        try {
	            // url[0] becomes the final entry's "url", or null when no entry was found.
	            url[0] = cacheInfo != null ? new URL((String)cacheInfo.get("url")) : null;
	        } catch (MalformedURLException e) {
	            e.printStackTrace();
	            return false; // an exception occurred
	        }
	        
	        result = (fileName != null);
	    }
	    
	    return result; 
	}
	
	/***
	 * Gets a metadata value, such as "redir" or "headers", from the cache entry for a URL.
	 * @param downloadIfNecessary If false, will not try to get the URL and will return null if the entry isn't in the cache locally.
	 */
	private <T> T getCachedMetaDataForURL(URL url, String metaDataKey, Class<T> expectedType, boolean downloadIfNecessary) {
		String key = getCachedURLStringFromURL(url);
	    Dictionary cacheInfo = getCacheInfo(url, key, downloadIfNecessary, true);
	    Object metaDataObject;
	    if (cacheInfo != null && (metaDataObject = cacheInfo.get(metaDataKey)) != null && expectedType.isInstance(metaDataObject)) {
	    	return expectedType.cast(metaDataObject);
	    }
	    return null;
	}
	
	public URL getCachedRedirectForURL(URL url, boolean downloadIfNecessary) {
		String urlString = getCachedMetaDataForURL(url, "redir", String.class, downloadIfNecessary);
		if (urlString != null) {
			try {
				return new URL(urlString);
			} catch (MalformedURLException e) {}
		}
		return null;
	}
	
	/**
	 * The Map check cannot verify the element types; header maps built by this class hold String
	 * keys and values.
	 */
	public Map<String,String> getCachedHeadersForURL(URL url, boolean downloadIfNecessary) {
		return getCachedMetaDataForURL(url, "headers", Map.class, downloadIfNecessary);
	}
	
	/**
	 * The key is marked required even if the download fails. Only the starting key is stored, and
	 * the expiry pass protects its redirect targets by walking the chain.
	 */
	public void addRequiredURLToCache(URL url) {
	    addURLToCache(url);
	    String key = getCachedURLStringFromURL(url);
	    synchronized (this) {
	        requiredURLs.put(key,key);
	        cacheDirty = true;
	    }
	}
	/**
	 * Unmarking only makes the entry eligible at the next expiry pass; nothing is deleted here.
	 */
	public void removeRequiredURLFromCache(URL url) {
	    String key = getCachedURLStringFromURL(url);
	    synchronized (this) {
	        requiredURLs.remove(key);
	        cacheDirty = true;
	    }	    
	}


	public void clearRequiredURLs() {
	    synchronized (this) {
	        requiredURLs.clear();
	        cacheDirty = true;
	    }
	}
	
	/**
	 * Changes to delegates take the same monitor as the iteration in getCachedURLStringFromURL.
	 */
	public void addDelegate(Delegate d) {
	    synchronized (delegates) {
	        delegates.add(d);
	    }
	}
	
	public void removeDelegate(Delegate d) {
	    synchronized (delegates) {
	        delegates.remove(d);
	    }
	}

	/**
	 * Writing under the lock keeps the manifest from changing while it is written.
	 */
	private void saveCacheManifest() {
	    synchronized (this) {
	        FileUtils.write(manifest, getCacheManifestFile(), true);
	    }
	}
	
	/**
	 * Only passed to Crashlytics for recording in addURLToCache; it is never thrown.
	 */
	@SuppressWarnings("serial")
    private class AddURLToCacheException extends RuntimeException {
	    AddURLToCacheException(String message) {
	        super(message);
	    }
	}
}
