package com.welronix.system;

import com.welronix.system.saving.Store;
import com.welronix.ui.gl.ScaledImageDataProvider;
import com.welronix.util.Assert;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.PropertyListWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;

public class RemotePackageManager
{
	private static final String documentSubdir = "remotePackages";
	private static final String metadataFileExtension = ".plist";
	private static final String ownersDictionaryKey = "owners";
	private static final Store.StoreLocationType defaultLocation = Store.StoreLocationType.APPLICATION;
	
	private static RemotePackageManager sharedManager = null;
	
	private String documentRoot;
	private Map<String, String> packageNameToURLMap = Collections.synchronizedMap(new HashMap<String, String>());
	private Dictionary packageStateDictionary = new Dictionary();
	
	// Remove leftover cached package archives before creating the shared instance.
	static
	{
		for (String cachedFile : RemoteResource.getCachedFiles()) {
			if (cachedFile.toLowerCase().endsWith(".tar") || cachedFile.toLowerCase().endsWith(".tar.gz")) {
				RemoteResource.deleteCachedRemoteResource(cachedFile);
			}
		}
		// Always true here. The archive cleanup above runs before the constructor scans storage.
		if (sharedManager == null)
		{
			sharedManager = new RemotePackageManager();
		}
	}
	
	private RemotePackageManager()
	{
		String[] files = new File(getStorageDirectory()).list();
		ArrayList<String> orphans = new ArrayList<String>();
		for (String file : files)
		{
			if (file.endsWith(metadataFileExtension))
			{
				String folderName = file.substring(0, file.length() - metadataFileExtension.length());
				if (orphans.contains(folderName))
				{
					orphans.remove(folderName);
				}
				else
				{
					orphans.add(file);
				}

				String packageURL = URLFromFolderName(file.substring(0, file.length() - metadataFileExtension.length()));
				RemotePackageFileInfo fileState = remotePackageStateInfoForURL(packageURL);
				File packageFolder = new File(filePathForPackage(packageURL));
				if (packageFolder.exists())
				{
					fileState.state = RemotePackageFileState.RemotePackageFileStatePresent;
					String shortName = getShortPackageName(packageURL);
					packageNameToURLMap.put(shortName, packageURL);
				}
			}
			else
			{
				String folderMetadataName = file + metadataFileExtension;
				if (orphans.contains(folderMetadataName))
				{
					orphans.remove(folderMetadataName);
				}
				else
				{
					orphans.add(file);
				}
			}
		}
		
		for (String file : orphans)
		{
			if (file.endsWith(metadataFileExtension))
			{
				String pkgURL = URLFromFolderName(file.substring(0, file.length() - metadataFileExtension.length()));
				RemotePackageFileInfo fileInfo = remotePackageStateInfoForURL(pkgURL);
				cleanupPackage(fileInfo);
			}
			else
			{
				File folder = new File(getStorageDirectory() + File.separator + file);
				deleteFolder(folder);
			}
		}
	}
	
	public static RemotePackageManager getSharedManager()
	{
		return sharedManager;
	}
	
	private String updatePackageURL(String packageURL)
	{
		if (packageURL.startsWith("package://")) {
			int substringIndex = packageURL.indexOf(".tar.gz");
			if (substringIndex == -1) {
				return null;
			}
			substringIndex += 7;
			String shortPackageName = packageURL.substring(10, substringIndex);
			String originalURL = packageNameToURLMap.get(shortPackageName);
			if (originalURL == null) {
				return null;
			}
			packageURL = originalURL + packageURL.substring(substringIndex);
		}
		return packageURL;
	}

	public boolean isRemotePackage(String packageURL)
	{
		// Case-insensitive; ".tar.gz" may appear anywhere, including before a ":resource" suffix.
		return packageURL.toLowerCase().contains(".tar.gz");
	}
	
	/**
	 * Returns a file only if its package is present and the file exists on disk.
	 */
	public File localFileForRemotePackageResource(String packageURL)
	{	
		File result = null;
		packageURL = updatePackageURL(packageURL);
		
		// Make sure that packageURL is still valid.
		if (packageURL == null) { return null; }
		
		// Get resource name from the URL.
		String resourceName = resourceNameFromURL(packageURL);
		if (resourceName == null)
			return null;
		
		// Get package name from the URL.
		String packageName = packageNameFromURL(packageURL);
		if (!packageExists(packageName, null))
			return null;
		
		String pathForFile = pathForFile(resourceName, packageName);
		File targetFile = new File(pathForFile);
		if (targetFile.exists())
			result = targetFile;
		
		return result;
	}
	
	public String packageNameFromURL(String packageURL)
	{
		String result = packageURL;
		
		int colonIndex = findLastColonOfAtLeastTwo(packageURL);
		if (colonIndex != -1)
		{
			result = packageURL.substring(0, colonIndex);
		}
		
		return result;
	}
	
	public String resourceNameFromURL(String packageURL)
	{
		String result = null;
		
		int colonIndex = findLastColonOfAtLeastTwo(packageURL);
		if (colonIndex != -1)
		{
			result = packageURL.substring(colonIndex + 1);
		}
		
		return result;
	}
	
	private String getShortPackageName(String packageURL)
	{
		// With no '/', this is the whole string.
		return packageURL.substring(packageURL.lastIndexOf("/") + 1);
	}
	
	/*
	* This method returns the index of the last colon, so long as there are at least two colons.
	*/
	private int findLastColonOfAtLeastTwo(String packageURL)
	{
		int result = -1;
		int firstColon;
		
		firstColon = packageURL.lastIndexOf(":");
		if (firstColon != -1 && packageURL.indexOf(":") != firstColon)
		{
			result = firstColon;
		}
		
		return result;
	}
	
	/**
	 * Null until a download has started for this URL, and reset to null if it fails.
	 */
	public IncomingRemotePackageInfo getDownloadStatus(String packageURL)
	{
		RemotePackageFileInfo fileInfo = remotePackageStateInfoForURL(packageURL);
		return fileInfo.incomingPackageInfo;
	}
	
	public boolean packageExists(String packageURL)
	{
		return packageExists(packageURL, null);
	}
	
	public boolean packageExists(String packageURL, String ownerID)
	{
		return packagesOwnedBy(ownerID).contains(packageURL);
	}
	
	// Adds the owner if the package is present.
	public boolean retainPackage(String packageURL, String ownerID)
	{
		RemotePackageFileInfo fileInfo = remotePackageStateInfoForURL(packageURL);
		
		synchronized(fileInfo.lock)
		{
			// If package is present.
			if (fileInfo.state == RemotePackageFileState.RemotePackageFileStatePresent)
			{
				fileInfo.addOwner(ownerID);			
				return true;
			}
		}
		
		// package is missing
		return false;
	}
	
	/**
	 * Only the first caller for a missing package downloads it. Later callers queue their owner ID
	 * and block until the state leaves Incoming. The download runs outside the lock, so
	 * loadPackage and releasePackage can adjust the queues while it is in progress.
	 */
	public boolean loadPackage(String packageURL, String ownerID)
	{
		if (packageURL == null || packageURL.equals(""))
		{
			Assert.failSeverely("Attempting to load package with invalid package URL. packageURL: " + packageURL);
			return false;
		}
		
		RemotePackageFileInfo fileInfo = remotePackageStateInfoForURL(packageURL);
		boolean needsDownload = false;
		
		synchronized(fileInfo.lock)
		{
			switch (fileInfo.state)
			{
				case RemotePackageFileStateMissing:
					// This is the first caller. Set the state to incoming.
					fileInfo.state = RemotePackageFileState.RemotePackageFileStateIncoming;
					if (ownerID != null)
					{
						// The first caller is this owner for now.
						fileInfo.addOwnerQueue.add(ownerID);
					}
					
					needsDownload = true;
					break;
				case RemotePackageFileStateIncoming:
					// A downloader has already been created for this package. Add this owner to the queue.
					if (ownerID != null)
					{
						// Does the caller know he wants the package back again?
						if (fileInfo.releaseOwnerQueue.contains(ownerID))
						{
							fileInfo.releaseOwnerQueue.remove(ownerID);
						}
						// Is this a duplicate?
						if (!fileInfo.addOwnerQueue.contains(ownerID))
						{
							// The caller has not tried to reload this package. Add them to the queue.
							fileInfo.addOwnerQueue.add(ownerID);
						}
					}
					
					// Wait for the download to finish.
					while (fileInfo.state == RemotePackageFileState.RemotePackageFileStateIncoming)
					{
						try
						{
							fileInfo.lock.wait();
						} catch (InterruptedException e)
						{
							fileInfo.addOwnerQueue.remove(ownerID);
							Thread.currentThread().interrupt();
							return false;
						}
					}
					
					// If the package exists and the owner has been added.
					if (fileInfo.state == RemotePackageFileState.RemotePackageFileStatePresent)
					{
						return true;
					}
					else
					{
						// The state is RemotePackageFileStateMissing
						// The download failed. Returning false.
						return false;
					}
					
				case RemotePackageFileStatePresent:
					// add the caller to the current package owners.
					fileInfo.addOwner(ownerID);
					break;
				default:
					break;
			}
			
			if (needsDownload)
			{
				fileInfo.incomingPackageInfo = new IncomingRemotePackageInfo(fileInfo);
			}
		}
		
		if (needsDownload)
		{	
			// Check to see if we've already downloaded and unzipped this package.
			if (!packageExists(packageURL))
			{
				// If not, let's download it.
				// This is a blocking call.
				if (downloadPackage(fileInfo))
				{
					// Save this URL so we don't have to append the domain name to all resource names
					String packageKey = getShortPackageName(packageURL);
					packageNameToURLMap.put(packageKey, packageURL);
				}
				else
				{
					// Download wasn't successful... Roll back and restore defaults.
					synchronized (fileInfo.lock)
					{
						fileInfo.incomingPackageInfo = null;
						cleanupPackage(fileInfo);
						fileInfo.addOwnerQueue.clear();
						fileInfo.releaseOwnerQueue.clear();
						
						fileInfo.state = RemotePackageFileState.RemotePackageFileStateMissing;
						fileInfo.lock.notifyAll();
					}
					
					return false;
				}
			}
			
			// Regardless of the state of the local file, we still want to clear the cached download
			deleteCacheForPackage(packageURL);
			
			synchronized(fileInfo.lock)
			{
				// Add all owners in the queue OR save the package as if nobody has ever used it.
				if (ownerID != null)
				{
					if (fileInfo.addOwnerQueue.size() == 0)
					{
						// This owner must have changed his mind.
						cleanupPackage(fileInfo);
						fileInfo.state = RemotePackageFileState.RemotePackageFileStateMissing;
					}
					else
					{
						// Add the owners to the metadata file.
						for (String owner : fileInfo.addOwnerQueue)
						{
							fileInfo.addOwner(owner);
						}
						
						fileInfo.state = RemotePackageFileState.RemotePackageFileStatePresent;
					}
				}
				else
				{
					// If the add owner queue is empty, but not the release queue
					if (fileInfo.addOwnerQueue.size() == 0 && fileInfo.releaseOwnerQueue.size() > 0)
					{
						// This owner must have changed his mind.
						cleanupPackage(fileInfo);
						fileInfo.state = RemotePackageFileState.RemotePackageFileStateMissing;
					}
					else
					{
						// Add the owners to the metadata file.
						if (fileInfo.addOwnerQueue.size() > 0)
						{
							for (String owner : fileInfo.addOwnerQueue)
							{
								fileInfo.addOwner(owner);
							}
						}
						else
						{
							// nobody wants to own this, so we'll add null.
							// This way we know we downloaded it, but nobody is monitoring its presence.
							fileInfo.addOwner(null);
						}
						
						fileInfo.state = RemotePackageFileState.RemotePackageFileStatePresent;
					}
				}
					
				// Both queues have been processed.
				fileInfo.addOwnerQueue.clear();
				fileInfo.releaseOwnerQueue.clear();

				// Let anyone waiting for this package know that it has been downloaded and added.
				fileInfo.lock.notifyAll();
			}
		}
		
		return true;
	}
	
	/**
	 * While Incoming, a release cancels a queued add by the same owner, or else is queued itself.
	 * A null owner on a present package deletes it only if it has no owners. This is the case for
	 * packages kept by addOwner(null).
	 */
	public boolean releasePackage(String packageURL, String ownerID)
	{
		RemotePackageFileInfo fileInfo = remotePackageStateInfoForURL(packageURL);
		
		synchronized(fileInfo.lock)
		{
			switch (fileInfo.state)
			{
			case RemotePackageFileStateIncoming:
				// A downloader has already been created for this package. Add this owner to the queue.
				if (ownerID != null)
				{
					// Did the caller just ask for this package before he knew he didn't want it anymore?
					if (fileInfo.addOwnerQueue.contains(ownerID))
					{
						fileInfo.addOwnerQueue.remove(ownerID);
					}
					// Is this a duplicate?
					else if (!fileInfo.releaseOwnerQueue.contains(ownerID))
					{
						// The caller has not tried to reload this package. Add them to the queue.
						fileInfo.releaseOwnerQueue.add(ownerID);
					}
				}
				break;
			case RemotePackageFileStatePresent:
				if (ownerID != null)
				{
					// remove the caller as an owner.
					return fileInfo.removeOwner(ownerID);
				}
				else
				{
					List<String> ownerIDs = ownersForPackageInternal(packageURL);
					if (ownerIDs.size() == 0)
					{
						// If the owners suddenly are cleared
						cleanupPackage(fileInfo);
					}
				}
				break;
			default:
				break;
			}
		}
		
		// The releasing should always be successful.
		return true;
	}
	
	public String pathForFile(String resourceName, String packageURL)
	{	
		String updatedURL = updatePackageURL(packageURL);
		if (updatedURL != null)
		{
			packageURL = updatedURL;
		}
		return getStorageDirectory() + File.separator + folderNameFromURL(packageURL) + File.separator + resourceName;
	}

	/**
	 * Called on failure, on the last release and for orphans. It deletes the metadata, the cached
	 * scaled images, the expanded folder and the cached archives.
	 */
	private void cleanupPackage(RemotePackageFileInfo info)
	{
		String packageURL = info.packageURL;
		String owningDictionaryPath = metadataFilePathForPackage(packageURL);
		File metadataFile = new File(owningDictionaryPath);
		metadataFile.delete();
		
		String expansionDirectoryPath = filePathForPackage(packageURL);
		// Scaled image cache paths for this package start with the URL with ':' and '/' turned
		// into '_'.
		final String packagePrefix = packageURL.replace(':', '_').replace('/', '_');
		ScaledImageDataProvider.clearCachedImages(new ScaledImageDataProvider.CachedImageFilter() {
			@Override
			public boolean deleteCacheFile(String filePath, String cacheKey) {
				return filePath.startsWith(packagePrefix);
			}
		});
		
		// Delete all local resources
		File expansionDirectory = new File(expansionDirectoryPath);
		deleteFolder(expansionDirectory);
		
		// Delete all cached versions of the download
		deleteCacheForPackage(packageURL);
		
		// Set the state of the package.
		info.state = RemotePackageFileState.RemotePackageFileStateMissing;
	}

	private void deleteFolder(File folder)
	{
		if (folder != null)
		{	
			File[] files = folder.listFiles();
			if (files != null)
			{
				for (File file : files)
				{
					if (file.isDirectory())
					{
						deleteFolder(file);
					}
					else
					{
						file.delete();
					}
				}
			}
			folder.delete();
		}
	}
	
	/**
	 * unGzip writes the ".tar" beside the downloaded ".tar.gz", so both cached copies are removed.
	 */
	private void deleteCacheForPackage(String packageURL)
	{
		// Delete all cached versions of the download
		RemoteResource.deleteCachedRemoteResource(packageURL);
		
		// Also delete the cached copy without the .gz extension.
		RemoteResource.deleteCachedRemoteResource(packageURL.replace(".gz", ""));
	}
	
	public List<String> ownersForPackage(String packageURL)
	{
		RemotePackageFileInfo fileInfo = remotePackageStateInfoForURL(packageURL);
		
		synchronized(fileInfo.lock)
		{
			// Copied so callers do not share the live metadata list.
			return new ArrayList<String>(ownersForPackageInternal(packageURL));
		}
	}
	
	private List<String> ownersForPackageInternal(String packageURL)
	{
		RemotePackageFileInfo fileInfo = remotePackageStateInfoForURL(packageURL);
		
		Dictionary ownerDictionary = fileInfo.getMetadata();
		return ownerDictionary.getList(ownersDictionaryKey, Collections.emptyList());
	}
	
	public List<String> packagesOwnedBy(String ownerID)
	{
		List<String> packages = new ArrayList<String>();
		List<RemotePackageFileInfo> states = new ArrayList<RemotePackageFileInfo>();
		
		// The only reason why this is synchronized is because someone else could modify the dictionary of packages while we're iterating.
		synchronized(packageStateDictionary)
		{
			for (String key : packageStateDictionary.keySet())
			{
				states.add((RemotePackageFileInfo) packageStateDictionary.getObject(key));
			}
		}
		{
			for (RemotePackageFileInfo state : states)
			{
				synchronized(state.lock)
				{
					if (state.state == RemotePackageFileState.RemotePackageFileStatePresent)
					{
						if (ownerID != null)
						{
							Dictionary metadata = state.getMetadata();
							if (metadata != null)
							{
								List<String> ownerList = metadata.getList(ownersDictionaryKey, Collections.emptyList());
								if (ownerList.contains(ownerID))
								{
									packages.add(state.packageURL);
								}
							}
						}
						else
						{
							packages.add(state.packageURL);
						}
					}
				}
			}
			return packages;
		}
	}
	
	/**
	 * Blocks for the whole download and extraction. Any exception is logged and returns false,
	 * leaving incomingInfo in whatever state it had reached.
	 */
	private boolean downloadPackage(RemotePackageFileInfo info)
	{
		try
		{
			IncomingRemotePackageInfo incomingInfo = info.incomingPackageInfo;
			
			// update download status.
			incomingInfo.state = IncomingRemotePackageInfo.State.DOWNLOADING;
			
			// get the zipped file, which is a blocking call.
			File downloadedZippedFile = RemoteResource.getLocalFileForRemoteResource(info.packageURL, true);
			
			// Check for validly downloaded file
			if (downloadedZippedFile == null) return false;
			
			// Update download status.
			incomingInfo.state = IncomingRemotePackageInfo.State.PROCESSING;
			
			// Ungzip into the directory that holds the downloaded file.
			String destinationFilePath = downloadedZippedFile.getAbsolutePath();
			String destinationFileName = downloadedZippedFile.getName();
			// Stripping the file name leaves the directory of the download, with its trailing
			// separator.
			destinationFilePath = destinationFilePath.substring(0, destinationFilePath.length() - destinationFileName.length());
			File expandedTarDirectory = new File(destinationFilePath);
			File untarredFile = unGzip(downloadedZippedFile, expandedTarDirectory);
			
			// Create and ensure this path exists.
			File expansionDirectory = new File(filePathForPackage(info.packageURL));
			expansionDirectory.mkdirs();
			
			// Untar the ungzipped output
			unTar(untarredFile, expansionDirectory);
			
			incomingInfo.state = IncomingRemotePackageInfo.State.COMPLETE;
			
			return true;
			
		} catch (Exception e)
		{
			Log.tagE("RemotePackageManager", "Failed to download remote package " + info.packageURL, e);
			e.printStackTrace();
			
			return false;
		}
	}
	
	private List<File> unTar(final File inputFile, final File outputDir) throws FileNotFoundException, IOException, ArchiveException
	{
		Log.i("Untaring %s to dir %s.", inputFile.getAbsolutePath(), outputDir.getAbsolutePath());
		final List<File> untaredFiles = new LinkedList<File>();

		final FileInputStream is = new FileInputStream(inputFile); 
		try {
		final TarArchiveInputStream tarInputStream = (TarArchiveInputStream) new ArchiveStreamFactory().createArchiveInputStream("tar", is);
		final String outputDirPath = outputDir.getCanonicalPath();
		TarArchiveEntry entry = null; 
		while ((entry = tarInputStream.getNextEntry()) != null) {
		    
			final File outputFile = new File(outputDir, entry.getName());
			// Reject entries that would be written outside the output directory.
			final String outputFilePath = outputFile.getCanonicalPath();
			if (!outputFilePath.equals(outputDirPath) && !outputFilePath.startsWith(outputDirPath + File.separator)) {
				tarInputStream.close();
				throw new IOException(String.format("Archive entry %s is outside of %s.", entry.getName(), outputDirPath));
			}
		    if (entry.isDirectory()) {
		        
		    	Log.i("Attempting to write output directory %s.", outputFile.getAbsolutePath());
		        if (!outputFile.exists()) {
		            
		        	Log.i("Attempting to create output directory %s.", outputFile.getAbsolutePath());
		            if (!outputFile.mkdirs()) {
		                
		            	throw new IllegalStateException(String.format("Couldn't create directory %s.", outputFile.getAbsolutePath()));
		                
		            }
		        }
		    } else {
		        
		    	Log.i("Creating output file %s.", outputFile.getAbsolutePath());
		        final OutputStream outputFileStream = new FileOutputStream(outputFile); 
		        // The tar stream reads only up to the end of the current entry.
		        try {
		            IOUtils.copy(tarInputStream, outputFileStream);
		        } finally {
		            outputFileStream.close();
		        }
		    }
		    untaredFiles.add(outputFile);
		}
		tarInputStream.close(); 
		} finally {
			is.close();
		}

		return untaredFiles;
	}
	
	private File unGzip(final File inputFile, final File outputDir) throws FileNotFoundException, IOException {

	    Log.i("Ungzipping %s to dir %s.", inputFile.getAbsolutePath(), outputDir.getAbsolutePath());

	    // Replace the '.gz' as they do in the tar tool.
	    final File outputFile = new File(outputDir, inputFile.getName().replaceAll(".gz", "")); 
	    final GZIPInputStream in = new GZIPInputStream(new FileInputStream(inputFile));
	    final FileOutputStream outputFileStream = new FileOutputStream(outputFile);
	    try {
	        IOUtils.copy(in, outputFileStream);
	    } finally {
	        try {
	            in.close();
	        } finally {
	            outputFileStream.close();
	        }
	    }

	    return outputFile;
	}	
	
	/**
	 * Creates and registers state on first use. A null or empty URL gets an unregistered object,
	 * so changes to it are not seen by other callers.
	 */
	private RemotePackageFileInfo remotePackageStateInfoForURL(String packageURL)
	{
		RemotePackageFileInfo fileInfo;

		synchronized(packageStateDictionary)
		{
			fileInfo = (RemotePackageFileInfo)packageStateDictionary.get(packageURL);
			if (fileInfo == null)
			{
				fileInfo = new RemotePackageFileInfo();
				fileInfo.packageURL = packageURL;
				
				if (packageURL != null && !packageURL.equals(""))
				{
					packageStateDictionary.put(packageURL, fileInfo);
				}
				else
				{
					Assert.failSeverely("Attempting to get package state information with invalid package URL. packageURL: " + packageURL);
				}
			}
		}
		return fileInfo;
	}
	
	private String metadataFilePathForPackage(String packageURL)
	{
		return filePathForPackage(packageURL) + metadataFileExtension;
	}
	
	private String filePathForPackage(String packageURL)
	{
		return getStorageDirectory() + File.separator + folderNameFromURL(packageURL);
	}
	
	private String folderNameFromURL(String url)
	{
		// Escapes the URL into a folder name:
		//      _ -> '__'
		//      / -> '_0'
		//      : -> '_1'
		return url.replace("_", "__")
				  .replace("/", "_0")
				  .replace(":", "_1");
    }
    
	/**
	 * Reverses folderNameFromURL by reading two characters per escape. An unknown escape is logged
	 * and both of its characters are dropped.
	 */
	private String URLFromFolderName(String folderName)
     {
         StringBuilder urlBuilder = new StringBuilder();
         
         int index = 0;
         while (index < folderName.length())
         {
             // Get index of next escape sequence, which starts with an underscore
             int nextEscape = folderName.indexOf('_', index);
             if (nextEscape < 0)
             {
                 // Edge-case: No more escaped characters - search no more
                 urlBuilder.append(folderName, index, folderName.length());
                 index = folderName.length();
             }
             else
             {
                 // Fast-forward to the substring containing escape and append leading unescaped URL components
                 urlBuilder.append(folderName, index, nextEscape);
                 
                 // Look ahead to figure out which escape sequence (if any) it might be
                 char character = folderName.charAt(nextEscape + 1);
                 switch (character)
                 {
                     case '_':
                         urlBuilder.append("_");
                         break;
                     case '0':
                         urlBuilder.append("/");
                         break;
                     case '1':
                         urlBuilder.append(":");
                         break;
                     default:
                         // Shouldn't really happen if written correctly
                         Log.w("Unrecognized escape in cache file name: %s. Ignoring.", folderName.substring(nextEscape, nextEscape + 2));
                         break;
                 }
                 
                 index = nextEscape + 2; // Skip past escape
             }
         }
         return urlBuilder.toString();
     }

	private String getStorageDirectory()
	{
		if (documentRoot == null)
		{
			// Set up the subdirectory for our caches
			File documentDirectoryPath = Store.getFile(documentSubdir, defaultLocation);
			documentDirectoryPath.mkdirs(); // create it if necessary
			documentRoot = documentDirectoryPath.getAbsolutePath();
		}
		return documentRoot;
	}
	
	public static class IncomingRemotePackageInfo 
	{
		public enum State
		{
			DOWNLOADING,
			PROCESSING,
			COMPLETE
		}
		
		private State state;
		private RemotePackageFileInfo info;
		private RemoteResource.IncomingFileInfo remoteResourceInfo;
		
		private IncomingRemotePackageInfo(RemotePackageFileInfo info)
		{
			this.info = info;
		}
		
		public State getState()
		{
			return state;
		}
		
		/**
		 * -1 while the download's size is unknown or no download is found.
		 */
		public int getPackageSize()
		{
			int result = -1;
			RemoteResource.IncomingFileInfo fileInfo = getIncomingFile();
			if (fileInfo != null)
			{
				result = fileInfo.getTotalSize();
			}
			return result;
		}
		
		public int getDownloadedSize()
		{
			int result = 0;
			RemoteResource.IncomingFileInfo fileInfo = getIncomingFile();
			if (fileInfo != null)
			{
				result = fileInfo.getDownloadedSize();
			}
			return result;
		}
		
		private RemoteResource.IncomingFileInfo getIncomingFile()
		{
			// A null lookup is retried on the next call; a found one is kept.
			if (remoteResourceInfo == null)
			{
				remoteResourceInfo = RemoteResource.getDownloadStatus(info.packageURL);
			}
			return remoteResourceInfo;
		}
	}
	
	private class RemotePackageFileInfo
	{
		private Object lock;
		public RemotePackageFileState state;
		public ArrayList<String> releaseOwnerQueue;
		public ArrayList<String> addOwnerQueue;
		public String packageURL;
		public IncomingRemotePackageInfo incomingPackageInfo;
		private Dictionary metadata;
		
		public RemotePackageFileInfo()
		{
			lock = new Object();
			state = RemotePackageFileState.RemotePackageFileStateMissing;
			releaseOwnerQueue = new ArrayList<String>();
			addOwnerQueue = new ArrayList<String>();
		}

		/**
		 * Loaded lazily. A missing or unreadable file yields an empty owner list, which is written
		 * straight back to disk.
		 */
		public Dictionary getMetadata()
		{
			if (metadata == null)
			{
				File metadataFile = new File(RemotePackageManager.sharedManager.metadataFilePathForPackage(packageURL));
				Dictionary owners = null;
				if (metadataFile.exists())
				{
					owners = Dictionary.getDictionaryWithContentsOfFile(metadataFile);
				}
				
				if (owners == null)
				{
				 	owners = new Dictionary();
					ArrayList<String> ownersList = new ArrayList<String>();
					owners.putList(ownersDictionaryKey, ownersList);
				}
				// This must be assigned before writeMetadataToFile, which calls getMetadata again
				// and would otherwise recurse.
				metadata = owners;
				
				//make sure the metadata exists on disk
				writeMetadataToFile();
			}
			
			return metadata;
		}
		
		/**
		 * Duplicate IDs are ignored. Null is never stored, but the file is still rewritten.
		 */
		public void addOwner(String ownerID)
		{
			Dictionary meta = getMetadata();
			
			// Update the list. Check for duplicates.
			List ownerIDs = meta.getList(ownersDictionaryKey, new ArrayList<String>());
			if (ownerIDs.contains(ownerID))
			{
				// There's nothing to add. The owner is already present.
				return;
			}
			else
			{
				if (ownerID != null)
				{
					ownerIDs.add(ownerID);
				}
			}
			
			// Update the file
			meta.putList(ownersDictionaryKey, ownerIDs);
			writeMetadataToFile();
		}
		
		/**
		 * An owner ID that is absent from a non-empty list returns false. With an empty list, it
		 * falls through and the package is cleaned up.
		 */
		public boolean removeOwner(String ownerID)
		{
			// Check for nulls.
			if (ownerID == null)
			{
				return false;
			}
			
			List ownerIDs = getMetadata().getList(ownersDictionaryKey, new ArrayList<String>());
			if (ownerIDs.size() > 0)
			{
				// This will fail if this owner isn't in the list.
				// Make sure the owner is in the instance.
				if (!ownerIDs.contains(ownerID))
				{
					return false;
				}
			}
			
			// Actually remove and update the file.
			ownerIDs.remove(ownerID);
			boolean succeeded = true;
			if (ownerIDs.size() > 0)
			{
				writeMetadataToFile();
			}
			else
			{
				// clean up if no one is an owner.
				RemotePackageManager.sharedManager.cleanupPackage(this);
			}
			
			return succeeded;
		}
		
		// A helpful method to write to file.
		private void writeMetadataToFile()
		{
			Dictionary owners = getMetadata();
			File owningDictionaryFile = new File(metadataFilePathForPackage(packageURL));
			if (owners == null)
			{
				// Without metadata, the file is removed.
				owningDictionaryFile.delete();
			}
			else
			{
				ByteArrayOutputStream baos = null; 
				FileOutputStream fos = null;
				try
				{
					// Serializing into memory first means the file is opened, and so truncated,
					// only after serialization succeeded.
					baos = new ByteArrayOutputStream(); 
					PropertyListWriter.writeObjectToStream(owners, baos);
					fos = new FileOutputStream(owningDictionaryFile);
					fos.write(baos.toByteArray());
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (baos != null) {
						try {
							baos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
				}
			}
		}
	}
	
	private enum RemotePackageFileState
	{
		RemotePackageFileStateMissing,
		RemotePackageFileStateIncoming,
		RemotePackageFileStatePresent
	};
}
