/*
 * Queues cache files, hands them to Android's DownloadManager to fetch onto external storage, then
 * checks each finished file's MD5 and copies good files into the app's private files folder. push
 * adds to a queue and starts a download while fewer than the parallel limit are active; download
 * records the DownloadManager id through CacheDBManager. updateDownloadStatus polls the recorded
 * ids and, on success or failure, updates the file status, drops the id and frees the active slot,
 * which starts the next queued file. The queue, active list, manager and receiver are static and
 * shared by every instance, and the constructor replaces the queue and list.
 */
package com.nativex.monetization.manager;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.nativex.common.Log;
import com.nativex.monetization.business.CacheFile;
import com.nativex.monetization.business.DownloadMap;
import com.nativex.monetization.enums.CacheError;
import com.nativex.monetization.enums.FileStatus;
import com.nativex.monetization.enums.PerformanceEvents;
import com.nativex.monetization.receivers.DownloadReceiver;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CacheDownloadManager
{
	/**
	 * Created on the first getInstance call; the public constructor can still build more
	 * instances, each resetting the shared static lists.
	 */
	private static CacheDownloadManager instance=null;
	
	/**
	 * Folder under the external public directory where DownloadManager writes the files, before
	 * they are copied to internal storage.
	 */
	public static final String EXTERNAL_STORAGE_FOLDER = "nativex";
	
	/**
	 * Files waiting for a slot, taken from the head by startNext; a file that cannot start because
	 * storage is read-only or shared goes back to the head.
	 */
	private static LinkedList<CacheFile> downloadQueue;

	/**
	 * Files handed to DownloadManager and not yet finished or cancelled; push compares its size
	 * with MAX_PARALLEL_DOWNLOADS.
	 */
	private static ArrayList<CacheFile> activeDownloads;
	
	private static DownloadManager downloadManager;
	
	private static DownloadReceiver downloadReceiver;
	
	/**
	 * With the default of 1, a second push while one file is active only queues; the queued file
	 * starts when removeActiveDownload frees the slot.
	 */
	private static int MAX_PARALLEL_DOWNLOADS = 1;
	
	// Lock shared by the status update and the stop methods
	private static Object lock = new Object();
	
	public static CacheDownloadManager getInstance()
	{
		if(instance == null)
		{
			instance = new CacheDownloadManager();
		}
			
		return instance;
	}
	
	public CacheDownloadManager()
	{
		downloadQueue = new LinkedList<CacheFile>();
		activeDownloads = new ArrayList<CacheFile>();
		// MonetizationSharedDataManager must already hold a context, or this call throws a
		// NullPointerException.
		downloadManager = (DownloadManager) (MonetizationSharedDataManager.getContext().getSystemService(Context.DOWNLOAD_SERVICE));
	}
	
	public void registerReceiver()
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// The receiver object is reused, so a second call registers the same receiver again.
		if(downloadReceiver == null)
			downloadReceiver = new DownloadReceiver();
		
		MonetizationSharedDataManager.getContext().registerReceiver(downloadReceiver, intentFilter);
		
	}
	
	public void unregisterReceiver()
	{
		if(downloadReceiver != null)
		{
			if(MonetizationSharedDataManager.getContext() != null)
			{
				MonetizationSharedDataManager.getContext().unregisterReceiver(downloadReceiver);
			}
			// Cleared even without a context, so the next registerReceiver creates a fresh
			// receiver.
			downloadReceiver = null;
		}
	}

	public void setMaxParallelDownloads(int count)
	{
		// Checked only in push, so lowering it does not stop downloads already running.
		MAX_PARALLEL_DOWNLOADS = count;
	}
	
	public void push(CacheFile cacheFile)
	{
		downloadQueue.add(cacheFile);
		
		if(activeDownloads.size() < MAX_PARALLEL_DOWNLOADS)
		{
			startNext();
		}
	}
	
	/**
	 * Starts the next queued download, if any.
	 */
	private void startNext()
	{
		// An empty queue does nothing, so freeing a slot with nothing waiting is harmless.
		if(!downloadQueue.isEmpty())
		{
			CacheFile cacheFile = downloadQueue.poll();
			activeDownloads.add(cacheFile);
			initiateDownload(cacheFile);
		}
	}
	
	private void initiateDownload(CacheFile cacheFile) {
		String state = Environment.getExternalStorageState();
		// Any state other than read-only or shared, including unmounted, goes ahead with the
		// download.
		if((!"mounted_ro".equals(state)) && (!"shared".equals(state))) 
		{
			download(cacheFile);
		} else {
			Log.i("Ignoring download as External Media is either Shared or Read only.");
			// Moving the file back to the queue head means nothing retries it until a later push
			// or finished download calls startNext.
			activeDownloads.remove(cacheFile);
			downloadQueue.addFirst(cacheFile);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void download(CacheFile cacheFile) 
	{
		String downloadUrl = cacheFile.getDownloadUrl();
		String fileName = cacheFile.getFileName();
		
		Uri downloadUri = Uri.parse(downloadUrl);
		// Roaming is disallowed and the file lands at nativex/<fileName> in the external public
		// directory.
		DownloadManager.Request request = new DownloadManager.Request(downloadUri).setAllowedOverRoaming(false).setDestinationInExternalPublicDir(EXTERNAL_STORAGE_FOLDER, fileName);
		
		//check if its >=11
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			request.setVisibleInDownloadsUi(false).setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
		}
		else
		{
			request.setVisibleInDownloadsUi(false).setShowRunningNotification(false);
		}
		// The returned size is not used.
		CacheManager.getInstance().getAvailableInternalMemorySize();
		long downloadId = downloadManager.enqueue(request);
		// Storing the id lets status polling and cancellation find the CacheFile again from only
		// the DownloadManager id.
		CacheDBManager.getInstance().addDownloadId(downloadId, cacheFile);
		CacheDBManager.getInstance().updateFileStatus(cacheFile, FileStatus.STATUS_DOWNLOADING);
	}

	/**
	 * Frees a slot and starts at most one queued file in its place.
	 */
	private void removeActiveDownload(CacheFile cacheFile)
	{
		activeDownloads.remove(cacheFile);
		
		//start next file for download if you have room
		startNext();
	}

	public void removeDownloadId(long id)
	{
		CacheDBManager.getInstance().deleteDownloadId(id);
	}

	/**
	 * Matches on MD5, relative URL and offer id, handles only the first match, and does nothing
	 * when cacheFile is null.
	 */
	public void cancelDownload(CacheFile cacheFile) 
	{
		List<DownloadMap> downloadsList = CacheDBManager.getInstance().getDownloadMap();
		
		for(DownloadMap downloadMap : downloadsList)
		{
			CacheFile mapCacheFile = downloadMap.getCacheFile();
			
			if(cacheFile!=null && cacheFile.getMD5().equals(mapCacheFile.getMD5()) && cacheFile.getRelativeUrl().equals(mapCacheFile.getRelativeUrl()) && cacheFile.getOfferId()==mapCacheFile.getOfferId())
			{
				if(downloadManager!=null)
				{
					int removed = downloadManager.remove(downloadMap.getDownloadId());
					// Only when DownloadManager reports one removed entry are the slot and the
					// stored id released; otherwise the record stays for later polling.
					if(removed ==1)
					{
						Log.v(" Successfully cancelled "+ downloadMap.getCacheFile().getFileName());
						//remove from the activeDownload list
						removeActiveDownload(cacheFile);
						
						//delete downloadId
						removeDownloadId(downloadMap.getDownloadId());
					}
				}
				break;
			}
		}
	} 
    
	public CacheFile getCacheFile(long downloadId)
	{
		return CacheDBManager.getInstance().getCacheFileForDownloadId(downloadId);
	}
	
	/**
	 * Holds the lock shared with stopAllDownloads so the recorded downloads are not removed while
	 * they are being polled.
	 */
	public synchronized void updateDownloadStatus(Context context)
	{
		// Use the static lock object so the download list is accessed and modified sequentially.
		synchronized (lock)
		{
			List<DownloadMap> downloadsList = CacheDBManager.getInstance().getDownloadMap();
			
			for(DownloadMap downloadMap : downloadsList)
			{
				updateDownloadStatus(downloadMap.getDownloadId(), context);
			}
		}
	}
	 
	/**
	 * Reads the one DownloadManager row for this id; with no CacheFile record or no row, nothing
	 * changes, and the cursor is closed in every case.
	 */
	public synchronized  void updateDownloadStatus(long downloadId, Context context)
	{
	    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
	    final DownloadManager.Query query = new DownloadManager.Query();
	    query.setFilterById(downloadId);
	    Cursor cursor = downloadManager.query(query);
	    try
	    {
	    CacheFile cacheFile = CacheDBManager.getInstance().getCacheFileForDownloadId(downloadId);
	    
	    if(cacheFile!=null && cursor !=null && cursor.moveToFirst())
	    {
	    	int statusColumnId = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
	    	int status = cursor.getInt(statusColumnId);
	    	
	    	if(status == DownloadManager.STATUS_SUCCESSFUL)
	    	{
	    		String sdCardfileUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
	    		
	    		// Turns the file URI DownloadManager reports into a plain filesystem path for
	    		// hashing and copying.
	    		String sdCardfilePath = URI.create(sdCardfileUri).getPath();
	    		
	    		String md5 = calculateMD5(sdCardfilePath);
	    		
	    		if(cacheFile!=null)
	    		{
	    			// Compared case-insensitively because calculateMD5 yields lowercase hex while
	    			// the stored value may use either case.
	    			if(cacheFile.getMD5().toLowerCase().equals(md5.toLowerCase()))
	    			{
	    				// If the file can be copied then go for it.
	    				if(this.transferFile(context, sdCardfilePath, cacheFile.getFileName()))
	    				{
			    			CacheDBManager.getInstance().updateFileStatus(cacheFile, FileStatus.STATUS_READY);
			
			    			removeDownloadId(downloadId);
			    			
			    			removeActiveDownload(cacheFile);
			    			
			    			// Recording the external path lets removeDownloadedFilesFromSDCard
			    			// delete the external copy later.
			    			CacheDBManager.getInstance().addDownloadedFile(sdCardfilePath);
	    				}
	    			}
	    			else
	    			{
	    				Log.e("MD5 Mismatch found for the cache file "+cacheFile.getFileName());
	    				PerformanceDBManager.getInstance().updatePerformanceCountEvent(PerformanceEvents.CACHING_BAD_MD5);
	    				CacheDBManager.getInstance().addCacheError(CacheError.CHECKSUM_FAILED, cacheFile.getDownloadUrl());
	    				CacheDBManager.getInstance().updateFileStatus(cacheFile, FileStatus.STATUS_DELETED);
	    				//as its md5 checksum failed then remove downloadId
	    				removeDownloadId(downloadId);
	    				//remove from active downloads list
	    				removeActiveDownload(cacheFile);
	    				
	    				// The bad file is still recorded so its external copy is cleaned up too.
	    				CacheDBManager.getInstance().addDownloadedFile(sdCardfilePath);
	    			}
	    		}
	    	}
	    	else if(status == DownloadManager.STATUS_FAILED)
	    	{
	    		Log.e("DownloadManager.STATUS_FAILED observed for cache file "+cacheFile.getFileName());
	    		PerformanceDBManager.getInstance().updatePerformanceCountEvent(PerformanceEvents.CACHING_MAX_FAILED_RETRIES);
	    		CacheDBManager.getInstance().addCacheError(CacheError.DOWNLOAD_FAILED, cacheFile.getDownloadUrl());
	    		CacheDBManager.getInstance().updateFileStatus(cacheFile, FileStatus.STATUS_DELETED);
				// Remove the cacheFile on getting this status.
	    		downloadManager.remove(downloadId);
				removeActiveDownload(cacheFile);
				removeDownloadId(downloadId);
	    	}
	    	else if(status == DownloadManager.STATUS_PAUSED)
	    	{
    			Log.e("DownloadManager.STATUS_PAUSED observed for cache file "+cacheFile.getFileName());
	    		// A paused file keeps its active slot, so with a limit of 1 the queue waits until
	    		// it resumes or fails.
	    		CacheDBManager.getInstance().updateFileStatus(cacheFile, FileStatus.STATUS_PAUSED);
	    	}
	    	else if(status == DownloadManager.STATUS_RUNNING)
	    	{
	    		CacheDBManager.getInstance().updateFileStatus(cacheFile, FileStatus.STATUS_DOWNLOADING);
	    	}
	    }
	    }
	    finally
	    {
	    	if(cursor != null)
	    		cursor.close();
	    }
	}

	/**
	 * Copies a finished download to <filesDir>/nativex/cache/<path of destFile> and returns true
	 * only after the whole file is written.
	 */
	private boolean transferFile(Context context, String sourceFile, String destFile)
	{
		File externalSDcardCacheFile = new File(sourceFile);
		
		String filesSubdirectory = context.getFilesDir().getPath() + "/nativex/";
		File subDirectoryFile = new File(filesSubdirectory);
		// mkdir creates one level at a time, so nativex is made before cache.
		if(!subDirectoryFile.exists())
			subDirectoryFile.mkdir();
		
		filesSubdirectory+= "cache/";
		subDirectoryFile = new File(filesSubdirectory);
		if(!subDirectoryFile.exists())
			subDirectoryFile.mkdir();
		
		String FILENAME = filesSubdirectory+URI.create(destFile).getPath();
		
		File destinationFile = new File(FILENAME);
		InputStream in = null;
		FileOutputStream out = null;
		try
		{
			String cacheDirectoryPath = subDirectoryFile.getCanonicalPath() + File.separator;
			// Rejects names that resolve outside the cache folder, such as "../x", by comparing
			// canonical paths with a trailing separator.
			if(!destinationFile.getCanonicalPath().startsWith(cacheDirectoryPath))
			{
				Log.e("Cache file name resolves outside the cache folder: " + destFile);
				return false;
			}
			
			in = new FileInputStream(externalSDcardCacheFile);
			out = new FileOutputStream(destinationFile);
	
		    byte[] buf = new byte[1024];
		    int len;
		    // Copies in 1 KB chunks until read returns -1.
		    while ((len = in.read(buf))>0 )
		    {
		    	out.write(buf, 0, len);
		    }
		    
			in.close();
			out.close();
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			// Runs on every path; closing the streams again after the explicit close in the try
			// has no further effect.
			closeQuietly(out);
			closeQuietly(in);
		}
	}
	
	private static void closeQuietly(Closeable closeable)
	{
		if(closeable != null)
		{
			try
			{
				closeable.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Hashes the file in 1 KB chunks and returns lowercase hex, or "" if the file is missing or
	 * reading fails.
	 */
	public String calculateMD5(String fileName)
	{
		String hashvalue="";
		InputStream inputStream = null;
		try
		{
			File externalSDcardCacheFile = new File(fileName);
			if(externalSDcardCacheFile.exists())
			{
				MessageDigest messageDigest = MessageDigest.getInstance("MD5");
	
				inputStream = new FileInputStream(fileName);
	
				byte[] buffer = new byte[1024];
				int numRead = 0;
	
				do
				{
					numRead = inputStream.read(buffer);
					if (numRead > 0)
					{
						messageDigest.update(buffer, 0, numRead);
					}
				} while (numRead != -1);
	
				BigInteger bigInt = new BigInteger(1, messageDigest.digest());
				// %032x pads with leading zeros, so a digest starting with byte 0x0a still gives
				// "0a..." and always 32 characters.
				hashvalue = String.format("%032x", bigInt);
	
				inputStream.close();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			closeQuietly(inputStream);
		}
		return hashvalue;
	}
	
	public synchronized void removeDownloadedFilesFromSDCard()
	{
		List<String> downloadedFilesList = CacheDBManager.getInstance().getDownloadedFiles();
		
		String state = Environment.getExternalStorageState();
		// Leaves the records in place while storage cannot be written, so a later call can retry
		// them.
		if(("shared".equals(state)) || ("mounted_ro".equals(state))) 
		{
			Log.i("SDCard is not accessible. Ignoring the remove downloaded files from sdcard as for now.");
		}
		else
		{
			for(String fileName : downloadedFilesList)
			{
				File file = new File(fileName);
				
				// Records are dropped whether or not the delete succeeds, so each path is tried
				// only once.
				if(file.exists() && file.delete())
				{
					CacheDBManager.getInstance().deleteDownloadedFile(fileName);
					continue;
				}
				// The record is dropped even when the file could not be deleted
				CacheDBManager.getInstance().deleteDownloadedFile(fileName);
			}
		}
	}
	
	/**
	 * Removes every recorded download from DownloadManager and drops the ids it removed, then
	 * clears the active list; queued files are kept but start only on the next push.
	 */
	public void stopAllDownloads()
	{
		synchronized (lock)
		{
			List<DownloadMap> downloadsList = CacheDBManager.getInstance().getDownloadMap();
			
			for(DownloadMap downloadMap : downloadsList)
			{

				if(downloadManager!=null)
				{
					int removed = downloadManager.remove(downloadMap.getDownloadId());
					if(removed ==1)
					{
						Log.v(" Successfully cancelled "+ downloadMap.getCacheFile().getFileName());
						
						//delete downloadId
						removeDownloadId(downloadMap.getDownloadId());
					}
				}
			}
			
			//Clear the activeDownloads list
			activeDownloads.clear();
		}
	}
}
