package com.welronix.system;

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

/**
 * The URLCache unsurprisingly has to do with caching URLs. This is designed to
 * hold onto documents for extended periods of time, rather than in-memory
 * caching that occurs for short periods of time and then is cleared when the
 * memory is needed. It also is designed for caching potentially large documents
 * that may not fit into main memory.
 * <p>
 * The basic operation of a URLCache is: you get pass a URL to a method and a
 * Callback, and the URL cache downloads the URL to a local file and
 * invokes the callback when the file exists. This makes sure that resources of
 * the URL are cached and persistent, even when there's not a network
 * connection.
 * <p>
 * URLs passed to the cache are considered distinct, unless they only differ in
 * the fragment or query string. Delegates can mark the query string of a URL
 * as significant.
 * <p>
 * Resources can be added, via the addRequiredURLToCache method, to the "don't
 * delete" list. This means that they won't be deleted when expiring cache
 * items.
 */
public class URLCache
{
    private static final String CACHE_FILE_NAME = "cache.plist";
    private static final URLCache sharedCache = new URLCache();

    private static final int MAX_REDIRECTS = 15;

    private boolean cacheDirty;
    private int expireInterval;

    private Dictionary manifest;
    /**
     * Each cacheEntries value holds "date" and "headers", plus either "redir" for a redirect hop
     * or "url" and, unless only headers were fetched, "file". inProgressDownloads maps the same
     * keys to records holding "onComplete", "fileName" and "canceled".
     */
    private Dictionary cacheEntries;
    private Dictionary requiredURLs;
    private Dictionary inProgressDownloads;
    private IterableList<Delegate> delegates = new IterableList<Delegate>(Delegate.class);

    private Random random;

    /**
     * Returns the system shared cache.
     */
    public static URLCache getSharedCache()
    {
        return sharedCache;
    }

    private URLCache()
    {
        random = new Random();
        // A missing manifest starts an empty cache. If a stored table is not a dictionary, the
        // ClassCastException leaves it null and a new empty one replaces it below.
        manifest = FileUtils.createDictionaryWithContentsOfFile(getCacheManifestFile());
        if (manifest == null)
        {
            manifest = new Dictionary();
        }
        else
        {
            try
            {
                cacheEntries = manifest.getDictionary("cacheEntries", false);
                requiredURLs = manifest.getDictionary("requiredURLs", false);
            }
            catch (ClassCastException e)
            {

            }
        }
        if (cacheEntries == null)
        {
            cacheEntries = new Dictionary();
            manifest.put("cacheEntries", cacheEntries);
        }
        if (requiredURLs == null)
        {
            requiredURLs = new Dictionary();
            manifest.put("requiredURLs", requiredURLs);
        }
        inProgressDownloads = new Dictionary();
        // Runs before deleteMissingCacheEntries: first, files that no entry names are removed (the
        // manifest itself is kept); then, entries whose file no longer exists are dropped.
        deleteUnknownFiles();
        deleteMissingCacheEntries();
        expireInterval = 31 * 86400;
        // At stop, expired items are removed before saving, so the saved manifest lists no deleted
        // files. It is written only when something changed.
        ConcreteApplication.getConcreteApplication().runBeforeStop(new Runnable() {
            public void run()
            {
                deleteExpiredItems();
                if (cacheDirty)
                    saveCacheManifest();
            }
        });
    }

    private File getCacheFolder()
    {
        File cacheLocation;
        // On android, we put the cache in the CSCache subfolder of the app's
        // cache dir
        File libraryDir = ConcreteApplication.getConcreteApplication().getApplicationContext().getCacheDir();
        cacheLocation = new File(libraryDir, "CSCache");
        cacheLocation.mkdirs();
        return cacheLocation;
    }

    private File getCacheManifestFile()
    {
        return new File(getCacheFolder(), CACHE_FILE_NAME);
    }

    /**
     * Builds the cache key from protocol, host and path only. URLs that differ only in port, user
     * info, fragment or an insignificant query share one entry. The first delegate answering YES
     * or NO decides whether the query is kept; if none answers, it is dropped.
     */
    private String getCachedURLStringFromURL(URL url)
    {
        String query = url.getQuery();
        boolean queryStringSignificant = false;
        if (query != null)
        {
            URLCache cache = getSharedCache();
            synchronized (cache.delegates)
            {
                IterableList.FastIterator iterator = cache.delegates.safeEnumerate();
                Delegate[] elements = (Delegate[]) iterator.get();
                for (Delegate delegate : elements)
                {
                    int result = delegate.isQueryStringSignificantForURL(url);
                    if (result != Delegate.DONT_CARE)
                    {
                        queryStringSignificant = (result == Delegate.YES);
                        break;
                    }
                }
                iterator.finishIteration();
            }
        }
        if (queryStringSignificant)
        {
            return url.getProtocol() + "://" + url.getHost() + url.getPath() + "?" + query;
        }
        return url.getProtocol() + "://" + url.getHost() + url.getPath();
    }

    private void deleteUnknownFiles()
    {
        File cacheFolder = getCacheFolder();
        File[] fileList = cacheFolder.listFiles();
        HashSet<String> referrencedFiles = new HashSet<String>(cacheEntries.size() + 1);

        for (String cachedURLString : cacheEntries.keySet())
        {
            Map cacheEntry = (Map) cacheEntries.get(cachedURLString);
            String fileName = (String) cacheEntry.get("file");
            if (fileName != null)
            {
                referrencedFiles.add(fileName);
            }
        }
        // The manifest lives in the same folder and must not be deleted as an unknown file.
        referrencedFiles.add(CACHE_FILE_NAME);

        for (File file : fileList.clone())
        {
            if (file != null && !referrencedFiles.contains(file.getName()))
            {
                file.delete();
            }
        }
    }

    private void deleteMissingCacheEntries()
    {
        List<String> entriesToRemove = null;
        File cacheFolder = getCacheFolder();
        // Removals are collected first because the key set is being iterated. Redirect-only and
        // header-only entries have no file and are kept.
        for (String cachedURLString : cacheEntries.keySet())
        {
            Map cacheEntry = (Map) cacheEntries.get(cachedURLString);
            String fileName = (String) cacheEntry.get("file");
            if (fileName != null)
            {
                File file = new File(cacheFolder, fileName);
                if (!file.exists())
                {
                    if (entriesToRemove == null)
                        entriesToRemove = new ArrayList<String>();
                    entriesToRemove.add(cachedURLString);
                }
            }
        }
        if (entriesToRemove != null)
        {
            for (String s : entriesToRemove)
            {
                cacheEntries.remove(s);
            }
            cacheDirty = true;
        }
    }

    /**
     * Set the interval after which an item will be thrown away if it's not
     * accessed.
     * 
     * @param interval
     *            the time in seconds after an item's last access after which
     *            it is deleted from the cache.
     */
    public void setExpireInterval(int interval)
    {
        expireInterval = interval;
    }

    private void deleteExpiredItems()
    {
        // First, keep a list of all the URLs - we don't want to delete any of
        // them
        List<String> entriesToDelete = null;
        List<String> filesToDelete = null;
        synchronized (this)
        {
            HashSet<String> requiredCachedURLStrings = new HashSet<String>();
            for (String url : requiredURLs.keySet())
            {
                String cachedURLString = url;
                // The visited set doubles as a cycle guard: a redirect loop stops at a key already
                // added. Every hop of a required URL's redirect chain is protected, since the file
                // lives under the last key.
                while (!requiredCachedURLStrings.contains(cachedURLString))
                {
                    requiredCachedURLStrings.add(cachedURLString);

                    Map cacheEntry = (Map) cacheEntries.get(cachedURLString);
                    String redirectURLString = null;
                    if (cacheEntry != null)
                        redirectURLString = (String) cacheEntry.get("redir");
                    if (redirectURLString != null)
                    {
                        // If we don't get a valid URL out of this redir, we
                        // won't get any further than this item,
                        // which is okay.
                        try
                        {
                            URL redirectURL = new URL(redirectURLString);
                            cachedURLString = getCachedURLStringFromURL(redirectURL);
                            continue;
                        }
                        catch (MalformedURLException ex)
                        {
                        }
                    }
                    // If this wasn't a redirect, then go on to the next
                    // required URL.
                    break;
                }
            }
            // Now find all the entries that haven't been accessed recently
            // enough, and have them removed
            for (String cachedURLString : cacheEntries.keySet())
            {
                if (requiredCachedURLStrings.contains(cachedURLString))
                    continue;
                Map cacheEntry = (Map) cacheEntries.get(cachedURLString);
                Date accessTime = (Date) cacheEntry.get("date");
                // Entries are aged by their "date", which getCacheInfo refreshes on each lookup.
                // An item expires only after going unread for longer than expireInterval.
                if ((System.currentTimeMillis() - accessTime.getTime()) > expireInterval * 1000L)
                {
                    if (entriesToDelete == null)
                        entriesToDelete = new ArrayList<String>();
                    entriesToDelete.add(cachedURLString);
                    String fileName = (String) cacheEntry.get("file");
                    if (fileName != null)
                    {
                        if (filesToDelete == null)
                            filesToDelete = new ArrayList<String>();
                        filesToDelete.add(fileName);
                    }
                }
            }
            if (entriesToDelete != null)
            {
                for (String cachedURLString : entriesToDelete)
                {
                    cacheEntries.remove(cachedURLString);
                }
                cacheDirty = true;
            }
        }
        // Files are deleted after the lock is released; their entries are already gone, so no
        // lookup can reach them.
        File dir = getCacheFolder();
        if (filesToDelete != null)
        {
            for (String file : filesToDelete)
            {
                File f = new File(dir, file);
                if (!f.delete())
                {
                    System.out.println("Error deleting expired cache item: " + f.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Add this URL to the cache. This won't actually read the contents into
     * memory, it will just make sure we have it on disk.
     * 
     * @param url
     *            a URL to add to the cache
     */
    public void addURLToCache(URL url)
    {
        addURLToCache(url, null);
    }

    /**
     * Add this URL to the cache. Once complete, the callback will be called.
     * This won't actually read the contents into memory, it will just make sure
     * we have it on disk.
     * 
     * @param url
     *            a URL to add to the cache
     * @param callback
     *            a callback to call once contents are available
     */
    public void addURLToCache(URL url, Runnable callback)
    {
        if (!addURLToCache(url, callback, 0, false) && callback != null)
            callback.run();
    }

    /**
     * Returns false only when the URL is null or the redirect limit is hit, either directly or
     * further along a cached redirect chain; the public overload then runs the callback itself.
     * When a download starts, its callbacks run later on the background thread.
     */
    private boolean addURLToCache(final URL url, Runnable callback, final int redirDepth, final boolean onlyCacheHeaders)
    {

        if (url == null)
            return false;

        if (redirDepth > MAX_REDIRECTS)
        {
            Log.w("Max redirects exceeded attempting to access URL: %s", url);
            return false;
        }
        final String cachedURLString = getCachedURLStringFromURL(url);

        final Map cacheEntry;
        final Dictionary downloadInfo;

        boolean isCached = false;
        boolean isDownloading = false;
        Dictionary newItem = null;

        // Lookup and registration happen in one locked step, so two callers for the same key start
        // only one download. The second caller adds its callback to the first caller's list.
        synchronized (this)
        {
            cacheEntry = (Map) cacheEntries.get(cachedURLString);
            if (cacheEntry != null)
            {
                // isCached is set when an entry already exists; no download follows from it.
                isCached = true;
                downloadInfo = null;
            }
            else
            {
                downloadInfo = inProgressDownloads.getDictionary(cachedURLString, false);
                if (downloadInfo != null)
                    isDownloading = true;
            }

            if (isCached || isDownloading)
            {
                // We already have the file downloaded, or we already have it
                // downloading.
                // Just add our completion to the list.
                if (isDownloading && callback != null)
                {
                    List onCompletionList = downloadInfo.getList("onComplete");
                    if (onCompletionList != null)
                    {
                        onCompletionList.add(callback);
                    }
                    else
                    {
                        onCompletionList = new ArrayList();
                        onCompletionList.add(callback);
                        downloadInfo.put("onComplete", onCompletionList);
                    }
                }
            }
            else
            {
                // We don't already have and item with this cache URL, so
                // download the new item.
                newItem = new Dictionary();
                if (callback != null)
                {
                    List onCompletionList = new ArrayList();
                    onCompletionList.add(callback);
                    newItem.put("onComplete", onCompletionList);
                }
                inProgressDownloads.put(cachedURLString, newItem);
            }
        }
        if (!isCached && !isDownloading)
        {
            // Download the URL on a background thread.
            FirebaseCrashlytics.getInstance().recordException(new AddURLToCacheException("Downloading resource from URL: " + cachedURLString));
            final Dictionary startedItem = newItem;
            Director.runOnBackgroundThread(new Runnable() {
                public void run()
                {
                    Dictionary downloadInfo = startedItem;
                    boolean stillQueued;
                    // Checked under the lock because removeURLFromCache may have canceled and
                    // removed the record after this task was queued. In that case nothing is
                    // downloaded, but the callbacks still run.
                    synchronized (URLCache.this)
                    {
                        stillQueued = (inProgressDownloads.get(cachedURLString) == downloadInfo);
                    }
                    if (downloadInfo != null)
                    {
                        if (stillQueued)
                            doDownload(downloadInfo, url, 0, onlyCacheHeaders);

                        List onCompletionList;
                        onCompletionList = downloadInfo.getList("onComplete");
                        // Callbacks run on this background thread after doDownload returns,
                        // whether the download succeeded, failed or was canceled.
                        if (onCompletionList != null)
                        {
                            for (Object o : onCompletionList)
                            {
                                ((Runnable) o).run();
                            }
                        }
                    }
                }
            });
        }
        // We already have the data cached. Just call the completion method.
        else if (isCached)
        {
            String redirectURLString = (String) cacheEntry.get("redir");
            if (redirectURLString != null)
            {
                // We had cached that this item redirects to another URL, so
                // cache that URL instead.
                try
                {
                    URL redirectURL = new URL(redirectURLString);
                    // A cached redirect is followed one level deeper. If the chain hits the limit,
                    // this redirect entry is discarded and false propagates.
                    if (!addURLToCache(redirectURL, callback, redirDepth + 1, onlyCacheHeaders))
                    {
                        synchronized (URLCache.this)
                        {
                            // This didn't seem to go well. Remove the redirect
                            // from the
                            // cache, and return false.
                            cacheEntries.remove(cachedURLString);
                            cacheDirty = true;
                            return false;
                        }
                    }
                }
                catch (MalformedURLException e)
                {
                    // This was an invalid redirect. Clear it out and try
                    // again.
                    synchronized (URLCache.this)
                    {
                        // With the bad entry removed, the retry finds no entry and starts a fresh
                        // download of the original URL.
                        cacheEntries.remove(cachedURLString);
                        cacheDirty = true;
                    }
                    addURLToCache(url, callback, redirDepth + 1, onlyCacheHeaders);
                }
            }
            else if (callback != null)
                callback.run();
        }
        return true;
    }

    private void doDownload(Dictionary downloadInfo, URL url, int redirDepth, boolean onlyCacheHeaders)
    {
        String cachedURLString = getCachedURLStringFromURL(url);

        InputStream in = null;
        FileOutputStream out = null;

        try
        {
            try
            {
                if (redirDepth > MAX_REDIRECTS)
                    throw new IOException("Max redirects exceeded");
                URLConnection urlConnection = url.openConnection();

                if (urlConnection instanceof HttpURLConnection)
                    ((HttpURLConnection) urlConnection).setInstanceFollowRedirects(false);

                if (onlyCacheHeaders && urlConnection instanceof HttpURLConnection) {
                    ((HttpURLConnection) urlConnection).setRequestMethod("HEAD");
                }

                urlConnection.connect();
                Map<String, String> fields = getAllHeaderFields(urlConnection);
                // getAllHeaderFields lowercases header names, so "location" matches any
                // capitalization the server sends. Redirects are followed by hand, giving one
                // cache entry per hop.
                String redirect = fields.get("location");
                if (redirect != null)
                {
                    ((HttpURLConnection) urlConnection).disconnect();
                    redirect = RemoteResource.getAbsoluteURLForRemoteResource(redirect);
                    URL absoluteRedirectURL = new URL(url, redirect);
                    String redirectURLString = absoluteRedirectURL.toExternalForm();
                    Map cacheEntry = new Hashtable();
                    cacheEntry.put("redir", redirectURLString);
                    cacheEntry.put("date", new Date());
                    cacheEntry.put("headers", fields);
                    String absoluteRedirectURLString = getCachedURLStringFromURL(absoluteRedirectURL);
                    synchronized (URLCache.this)
                    {
                        // The source key gets a redirect-only entry with no file. It leaves the
                        // in-progress table in the same locked step, so getCacheInfo waiters see a
                        // finished entry.
                        cacheEntries.put(cachedURLString, cacheEntry);
                        inProgressDownloads.remove(cachedURLString);

                        Object redirectDownloadInfo = cacheEntries.get(absoluteRedirectURLString);
                        if (redirectDownloadInfo == null)
                        {
                            redirectDownloadInfo = inProgressDownloads.get(absoluteRedirectURLString);
                        }
                        // If the target is already cached or being fetched by another download,
                        // this download ends here. notifyAll wakes callers waiting on the original
                        // key. This downloadInfo's callbacks run as soon as doDownload returns,
                        // even if the target is still in progress.
                        if (redirectDownloadInfo != null)
                        {
                            // We already have the redirected URL cached or
                            // downloading.
                            notifyAll();
                            return;
                        }
                        // We've already made a local object for this download, so
                        // just use that one.
                        inProgressDownloads.put(absoluteRedirectURLString, downloadInfo);
                        redirDepth++;
                    }
                    doDownload(downloadInfo, absoluteRedirectURL, redirDepth, onlyCacheHeaders);
                    return;
                }
                synchronized (URLCache.this)
                {

                    downloadInfo.put("headers", fields);
                    downloadInfo.put("url", url.toString());
                }
                String[] fileName = new String[1];
                File outputFile = null;
                if (!onlyCacheHeaders)
                {
                    // If no file can be created, removeURLFromCache cancels and clears the
                    // in-progress record, so waiters are released.
                    outputFile = createCacheFile(fileName);
                    if (outputFile == null)
                    {
                        System.out.println("Error creating cache file; canceling download of " + cachedURLString);
                        removeURLFromCache(url);
                        return;
                    }
                    synchronized (URLCache.this)
                    {
                        // removeURLFromCache may have canceled the download while the connection
                        // was opening; the empty file is dropped then. Recording fileName here
                        // lets the error path and removeURLFromCache delete a partial file.
                        if (PropertyListFetcher.convertToBoolean(downloadInfo.get("canceled"), false))
                        {
                            outputFile.delete();
                            return;
                        }
                        downloadInfo.put("fileName", fileName[0]);
                        downloadInfo.put("file", outputFile);
                    }
                    in = urlConnection.getInputStream();
                    if (in != null)
                    {
                        out = new FileOutputStream(outputFile);
                        byte[] buffer = new byte[16384];
                        for (;;)
                        {
                            int bytesRead = in.read(buffer);
                            if (bytesRead == -1)
                                break;
                            out.write(buffer, 0, bytesRead);
                            // Checked after every 16 KB chunk so a cancel stops the transfer
                            // early; the partial file is deleted below.
                            synchronized (URLCache.this)
                            {
                                if (downloadInfo.getBoolean("canceled"))
                                    break;
                            }
                        }
                        out.close();
                        out = null;
                        in.close();
                        in = null;
                    }
                    else
                    {
                        throw new IOException("Unable to open stream for reading.  Did the operation time out?");
                    }
                }
                else if (urlConnection instanceof HttpURLConnection)
                {
                    ((HttpURLConnection) urlConnection).disconnect();
                }
                // A header-only download stores no "file". cachedDataExistsForURL reports false
                // for it, and a later file lookup drops the entry and downloads the file.
                Map cacheEntry = new Hashtable();
                if (!onlyCacheHeaders)
                {
                    cacheEntry.put("file", fileName[0]);
                }
                cacheEntry.put("url", url.toString());
                cacheEntry.put("date", new Date());
                cacheEntry.put("headers", fields);
                synchronized (URLCache.this)
                {
                    if (inProgressDownloads.get(cachedURLString) == downloadInfo)
                        inProgressDownloads.remove(cachedURLString);
                    // A cancel that arrives after the last chunk still wins: the file is deleted
                    // and no entry is stored.
                    if (downloadInfo.getBoolean("canceled"))
                    {
                        if (outputFile != null)
                        {
                            outputFile.delete();
                        }
                    }
                    else
                    {
                        cacheEntries.put(cachedURLString, cacheEntry);
                        cacheDirty = true;
                    }
                    // Wakes threads in getCacheInfo that are blocked on this key.
                    notifyAll();
                    return;
                }
            }
            catch (IllegalStateException ex)
            {
                // Converted so the IOException handler below closes the streams, clears the
                // in-progress record and deletes the partial file.
                Log.e("IllegalStateException caught while caching URL. This probably means there was a connection " + "failure and we're running 2.3.x, so we'll treat it as a connection failure.", ex);
                throw new IOException(ex.getMessage());
            }
        }
        catch (IOException e)
        {
            if (e instanceof UnknownHostException)
            {
                Log.w("Unable to connect to URL \"%s\": %s", url, e.getMessage());
            }
            else
            {
                Log.e("Caching failed for URL \"%s\": ", e, url);
            }
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException ignored)
                {
                }
            }
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ignored)
                {
                }
            }
            // Removing the record and notifying lets getCacheInfo waiters stop; they find no entry
            // and get null.
            synchronized (URLCache.this)
            {
                if (inProgressDownloads.get(cachedURLString) == downloadInfo)
                    inProgressDownloads.remove(cachedURLString);
                notifyAll();
            }
            // fileName is only set once the output file exists, so a failure while reading headers
            // leaves nothing to delete.
            String fileName = (String) downloadInfo.get("fileName");
            if (fileName != null)
            {
                File dir = getCacheFolder();
                File f = new File(dir, fileName);
                f.delete();
            }
        }
    }

    /**
     * Tries names of the form "i" plus the hex of a random long until createNewFile succeeds,
     * which it does only when no file of that name exists. For example, 255 gives "iff" and -1
     * gives "iffffffffffffffff". The name is returned through fileName[0]; an IOException returns
     * null.
     */
    private File createCacheFile(String[] fileName)
    {
        File dir = getCacheFolder();
        boolean created = false;
        File file = null;

        while (!created)
        {
            String name = "i" + Long.toHexString(random.nextLong());
            file = new File(dir, name);
            try
            {
                created = file.createNewFile();
            }
            catch (IOException e)
            {
                // If the file can't be created, print the exception and bail.
                System.err.println("Error creating cache file: " + e);
                e.printStackTrace();
                return null;
            }
        }
        fileName[0] = file.getName();
        return file;
    }

    /**
     * Walks header indexes until both key and value are null. An index with only one of them, such
     * as the status line HttpURLConnection reports at index 0 with a null key, is skipped. Keys
     * are lowercased, and a repeated header keeps the last value.
     */
    private Map<String, String> getAllHeaderFields(URLConnection con)
    {
        Map<String, String> result = new Hashtable<String, String>();
        boolean done = false;
        for (int i = 0; !done; i++)
        {
            String key = con.getHeaderFieldKey(i);
            String value = con.getHeaderField(i);
            if (key != null && value != null)
            {
                result.put(key.toLowerCase(), value);
            }
            else if (key == null && value == null)
            {
                done = true;
            }
        }
        return result;
    }

    /**
     * Specifies that this URL should be deleted.
     * 
     * @param url
     *            the URL to delete
     */
    public void removeURLFromCache(URL url)
    {
        String file = null;
        String cachedURLString = getCachedURLStringFromURL(url);
        Dictionary cacheEntry;
        // A completed entry is removed along with its file. A pending one is marked canceled and
        // taken out of the in-progress table so waiters wake, and any file it already created is
        // deleted. In both cases the file is deleted outside the lock.
        synchronized (this)
        {
            cacheEntry = cacheEntries.getDictionary(cachedURLString, false);
            if (cacheEntry == null)
            {
                Dictionary inProgressEntry = inProgressDownloads.getDictionary(cachedURLString, false);
                if (inProgressEntry != null)
                {
                    inProgressDownloads.remove(cachedURLString);
                    inProgressEntry.putBoolean("canceled", true);
                    file = (String) inProgressEntry.get("fileName");
                    notifyAll();
                }
            }
            else
            {
                cacheEntries.remove(cachedURLString);
                cacheDirty = true;
            }
        }
        if (file == null && cacheEntry != null)
            file = (String) cacheEntry.get("file");
        if (file != null)
        {
            File cacheFolder = getCacheFolder();
            new File(cacheFolder, file).delete();
        }
    }

    /**
     * With interactive set, starts a download if needed and blocks until the key leaves the
     * in-progress table. wait releases the monitor so the download thread can finish. An interrupt
     * returns null. A found entry gets its "date" refreshed, which postpones expiry.
     */
    private Dictionary getCacheInfo(URL url, String cacheKeyForURL, boolean interactive, boolean onlyCacheHeaders)
    {
        if (interactive)
        {
            addURLToCache(url, null, 0, onlyCacheHeaders);
        }
        Dictionary cacheEntry;
        synchronized (this)
        {

            while (interactive && inProgressDownloads.get(cacheKeyForURL) != null)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException ex)
                {
                    return null;
                }
            }
            cacheEntry = cacheEntries.getDictionary(cacheKeyForURL, false);
            if (cacheEntry != null)
            {
                cacheEntry.putDate("date", new Date());
                cacheDirty = true;
            }
        }
        return cacheEntry;
    }

    /**
     * Returns a byte array containing the data for the given URL, downloading
     * it to the cache first if needed.
     * 
     * @param urls
     *            the URL to get the data for, in the first element
     * @return a byte array containing the data for the given URL
     */
    public byte[] getCachedDataForURL(URL[] urls)
    {
        return getCachedDataForURL(urls, true);
    }

    /**
     * Returns a byte array containing the data for the given URL
     * 
     * @param urls
     *            the URL to get the data for, in the first element
     * @param downloadIfNeeded
     *            if true, the data is downloaded to the cache before returning
     *            the data. If false, only data that is already cached is
     *            returned.
     * @return a byte array containing the data for the given URL
     */
    public byte[] getCachedDataForURL(URL[] urls, boolean downloadIfNeeded)
    {
        URL fileURL = getFileURLForCachedDataForURL(urls, downloadIfNeeded);
        if (fileURL != null)
        {
            return HTTPUtils.readContentsOfURL(fileURL);
        }
        return null;
    }

    /**
     * Returns a URL that points to this URL on the cache.
     * 
     * @param url
     *            the url to get the cache URL for
     * @return a local file URL pointing to this resource
     */
    public URL getFileURLForCachedDataForURL(URL[] url, boolean downloadIfNeeded)
    {
        // The caller's downloadIfNeeded is passed as interactive, and the retry flag is always
        // true.
        return getFileURLForCachedDataForURL(url, true, downloadIfNeeded, 0);
    }

    // Follows cached redirects, storing the final URL in urls[0]. If the entry
    // is missing needed data, it is removed and the lookup is tried once more.
    private URL getFileURLForCachedDataForURL(URL[] urls, boolean downloadIfNeeded, boolean interactive, int redirCount)
    {
        if (urls == null || urls.length == 0)
        {
            throw new IllegalArgumentException("cachedDataForURL: url must be non-null and have length of at least 1");
        }
        URL result = null;

        if (redirCount >= MAX_REDIRECTS)
        {
            System.out.println("cachedDataForURL: maximum redirects (" + redirCount + ") exceeded (at " + urls[0] + ")");
            return null;
        }
        String cacheKeyForURL = getCachedURLStringFromURL(urls[0]);
        String redirectURLString = null;
        Dictionary cacheEntry = getCacheInfo(urls[0], cacheKeyForURL, interactive, false);
        if (cacheEntry != null)
        {
            redirectURLString = (String) cacheEntry.get("redir");
        }
        String file = null;
        if (redirectURLString != null)
        {
            try
            {
                urls[0] = new URL(redirectURLString);
                result = getFileURLForCachedDataForURL(urls, downloadIfNeeded, interactive, redirCount + 1);
            }
            catch (MalformedURLException ex)
            {
                ex.printStackTrace();
            }
            // The redirect entry is dropped only if it is still the same object, so an entry
            // replaced meanwhile by another thread survives.
            if (result == null)
            {
                synchronized (URLCache.this)
                {
                    if (cacheEntries.get(cacheKeyForURL) == cacheEntry)
                    {
                        cacheEntries.remove(cacheKeyForURL);
                        cacheDirty = true;
                    }
                }
            }
            return result;
        }
        else
        {
            if (cacheEntry != null)
            {
                file = (String) cacheEntry.get("file");
            }
            if (file != null)
            {
                File f = new File(getCacheFolder(), file);
                if (f.exists())
                {
                    try
                    {
                        result = f.toURI().toURL();
                    }
                    catch (MalformedURLException ex)
                    {
                    }
                }
            }
        }
        // The retry passes false for downloadIfNeeded, so this branch runs at most once per level.
        // With interactive set, the emptied key makes getCacheInfo download again.
        if ((cacheEntry != null || interactive) && result == null && downloadIfNeeded)
        {
            synchronized (URLCache.this)
            {
                if (cacheEntries.get(cacheKeyForURL) == cacheEntry)
                {
                    // We don't have some needed data. Nuke this entry, as some
                    // parts may be missing.
                    cacheEntries.remove(cacheKeyForURL);
                    cacheDirty = true;
                }
            }
            return getFileURLForCachedDataForURL(urls, false, interactive, redirCount);
        }
        return result;
    }

    /**
     * Returns true if any of the data for a given URL has been cached.
     * 
     * @param urls
     *            the url to check for cached data, in the first element
     * @return true if some data for the URL is cached
     */
    public boolean cachedDataExistsForURL(URL[] urls)
    {
        if (urls == null || urls.length == 0)
        {
            return false;
        }
        Map cacheEntry;
        String cachedURLString = getCachedURLStringFromURL(urls[0]);
        String file = null;
        int redirectCount;
        boolean result = false;
        synchronized (URLCache.this)
        {
            cacheEntry = null;
            // Follows cached redirects up to MAX_REDIRECTS hops until it finds an entry with a
            // file; hitting the limit returns false without changing urls.
            for (redirectCount = 0; redirectCount < MAX_REDIRECTS; redirectCount++)
            {
                cacheEntry = (Map) cacheEntries.get(cachedURLString);
                if (cacheEntry == null)
                    break;
                file = (String) cacheEntry.get("file");
                if (file != null)
                    break;
                String redirectURLString = (String) cacheEntry.get("redir");
                if (redirectURLString != null)
                {
                    try
                    {
                        URL redirect = new URL(redirectURLString);
                        cachedURLString = getCachedURLStringFromURL(redirect);
                        continue;
                    }
                    catch (MalformedURLException ex)
                    {
                    }
                }
                // No usable redirect, so there is nothing more to look up.
                cachedURLString = null;
            }
            if (redirectCount >= MAX_REDIRECTS)
                return false;
            // urls[0] becomes the URL recorded on the last entry reached, or null when nothing is
            // cached.
            try
            {
                if (cacheEntry != null)
                {
                    urls[0] = new URL((String) cacheEntry.get("url"));
                }
                else
                {
                    urls[0] = null;
                }
            }
            catch (MalformedURLException ex)
            {
                ex.printStackTrace();
                return false;
            }
            if (file != null)
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns a URL that redirects to the given URL, or null if this URL is not
     * a known redirect.
     * 
     * @param url
     * @param downloadIfNeeded
     */
    public URL getCachedRedirectForURL(URL url, boolean downloadIfNeeded)
    {
        String redirectURLString = getCachedMetaDataForURL(url, "redir", String.class, downloadIfNeeded);
        if (redirectURLString != null)
        {
            try
            {
                return new URL(redirectURLString);
            }
            catch (MalformedURLException e)
            {

            }
        }
        return null;
    }

    /**
     * Returns the headers returned by the server when this URL was retrieved.
     * 
     * @param url
     * @param downloadIfNeeded
     * @return the headers for this URL
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> getCachedHeadersForURL(URL url, boolean downloadIfNeeded)
    {
        return getCachedMetaDataForURL(url, "headers", Map.class, downloadIfNeeded);
    }

    @SuppressWarnings("unchecked")
    private <T> T getCachedMetaDataForURL(URL url, String key, Class<T> type, boolean downloadIfNeeded)
    {
        String cachedURLString = getCachedURLStringFromURL(url);
        // Passes onlyCacheHeaders, so a needed download is a HEAD request that stores headers but
        // no file. Returns null when the key is absent or the value is not of the requested type.
        Dictionary cacheEntry = getCacheInfo(url, cachedURLString, downloadIfNeeded, true);
        T result = null;
        if (cacheEntry != null)
        {
            Object resultObject = cacheEntry.get(key);
            if (type.isInstance(resultObject))
            {
                result = (T) resultObject;
            }
        }
        return result;
    }

    /**
     * This adds this URL to the cache and ensures that this URL is not expired.
     * 
     * @param url
     *            the URL to mark as required
     */
    public void addRequiredURLToCache(URL url)
    {
        addURLToCache(url);
        String cachedURLString = getCachedURLStringFromURL(url);
        synchronized (this)
        {
            // Stores the cache key rather than the URL, so deleteExpiredItems can look it up in
            // cacheEntries directly.
            requiredURLs.put(cachedURLString, cachedURLString);
            cacheDirty = true;
        }
    }

    public void removeRequiredURLFromCache(URL url)
    {
        String cachedURLString = getCachedURLStringFromURL(url);
        synchronized (this)
        {
            requiredURLs.remove(cachedURLString);
            cacheDirty = true;
        }
    }

    public void clearRequiredURLs()
    {
        synchronized (this)
        {
            requiredURLs.clear();
            cacheDirty = true;
        }
    }

    public void addDelegate(Delegate delegate)
    {
        synchronized (delegates)
        {
            delegates.add(delegate);
        }
    }

    public void removeDelegate(Delegate delegate)
    {
        synchronized (delegates)
        {
            delegates.remove(delegate);
        }
    }

    private void saveCacheManifest()
    {
        // Held so no entry changes while the manifest is written. The manifest holds cacheEntries
        // and requiredURLs as set up in the constructor, so the write includes them.
        synchronized (URLCache.this)
        {
            FileUtils.write(manifest, getCacheManifestFile(), true);
        }
    }

    /**
     * Decides whether a URL's query string is part of its cache key. Return YES or NO to decide,
     * or DONT_CARE to let later delegates answer.
     */
    public interface Delegate
    {
        public static final int YES = 1;
        public static final int NO = 0;
        public static final int DONT_CARE = -1;

        public int isQueryStringSignificantForURL(URL url);
    }
    
    /**
     * Recorded with Crashlytics, not thrown, each time a download starts.
     */
    private class AddURLToCacheException extends RuntimeException {

        AddURLToCacheException(String message) {
            super(message);
        }
    }
}
