package com.welronix.system.saving;

import android.content.Context;

import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.util.Log;
import com.welronix.util.Random;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;
import java.util.HashSet;

public class Store {
	private static boolean checkedExternalCacheAvailable = false;
	private static boolean externalCacheAvailable = false;
	private static boolean shouldLookUpExternalCacheDir = false;
	private static File externalCacheDir = null;
	
	private static StoreLocationType defaultStoreLocation = StoreLocationType.APPLICATION;
	
	private static Context context;
	
	private static final String DEFAULT_CACHE_EXTENSION = "_DATA.csd";
	private static final String DEFAULT_DOCUMENTS_EXTENSION = "_.csd";
	private static final String DEFAULT_APPLICATION_EXTENSION = "_private.csd";
	
	private static String TAG = "Data Storage";
	
	public static enum StoreLocationType {
		DOCUMENTS, APPLICATION, CACHE, CACHE_INTERNAL
	};
	
	/**
	 * The amount of time (in ms) to wait after reaching the timeout for waiting
	 * on atomic files to write. 
	 */
	private static long EpsilonMillis = 10;
	private static long MainThreadFileIOTimeoutMillis = 2000;
	
	public static StoreLocationType getDefaultStoreLocation() {
		return defaultStoreLocation;
	}

	public static void setDefaultStoreLocation(StoreLocationType defaultStoreLocation) {
		Store.defaultStoreLocation = defaultStoreLocation;
	}

	static boolean corruptData;
	
	static {
		if (getContext() != null) {
			corruptData = Layout.getBuildName("full").equals("corruptdata");
		} else {
			corruptData = false;
		}
	}
	
	private static String getStoreFilename(String localName, StoreLocationType type) {
		switch (type) {
		case DOCUMENTS:
			return localName + documentsExtension;
		case APPLICATION:
			return localName + applicationExtension;
		case CACHE:
		case CACHE_INTERNAL:
			return localName + cacheExtension;
		}
		return localName + applicationExtension;
	}

	private static String documentsExtension = DEFAULT_DOCUMENTS_EXTENSION;
	private static String cacheExtension = DEFAULT_CACHE_EXTENSION;
	private static String applicationExtension = DEFAULT_APPLICATION_EXTENSION;
	
	public static void overrideExtension(String extension, StoreLocationType type) {
		switch (type) {
		case DOCUMENTS:
			documentsExtension = extension != null ? extension : DEFAULT_DOCUMENTS_EXTENSION;
			break;
		case APPLICATION:
			applicationExtension = extension != null ? extension : DEFAULT_APPLICATION_EXTENSION;
			break;
		case CACHE:
		case CACHE_INTERNAL:
			cacheExtension = extension != null ? extension : DEFAULT_CACHE_EXTENSION;
			break;
		}
	}

	public static File getFile(String localName, StoreLocationType location) {
		String filename = getStoreFilename(localName, location);
		switch (location) {
		case DOCUMENTS:
		case APPLICATION:
			return getContext().getFileStreamPath(filename);
		case CACHE_INTERNAL:
			return new File(getContext().getCacheDir(),filename);
		case CACHE:
			// Make sure there's only one copy of the file
			File internalFile;
			File externalFile = getExternalCacheDir();
			if (externalFile == null) {
				return new File(getContext().getCacheDir(),filename);
			}
			internalFile = new File(getContext().getCacheDir(),filename);
			externalFile = new File(externalFile,filename);

			long externalLastModified = externalFile.lastModified();
			long internalLastModified = internalFile.lastModified();
			
			// If there's only one file, use that as the canonical one.
			// Otherwise, use the more recently-modified one.
			if (internalLastModified <= externalLastModified) {
				if (internalLastModified > 0) {
					internalFile.delete();
				}
				return externalFile;
			} else {
				if (externalLastModified > 0) {
					externalFile.delete();
				}
				return internalFile;
			}
		}
		return null;
	}
	
	private static StoreOutputStream openFileForWriting(String localName, StoreLocationType location, boolean finishOnCurrentThread, long timeoutMillis) throws IOException {
		return new StoreOutputStream(localName, location, false, true, finishOnCurrentThread, timeoutMillis);
	}
	
	private static StoreOutputStream openFileForAppending(String localName, StoreLocationType location, boolean atomic) throws IOException {
		return new StoreOutputStream(localName, location, true, atomic, false, 0);
	}
	
	private static InputStream openFileForReading(String localName, StoreLocationType location, long timeoutMillis) throws IOException {
		long actualTimeoutMillis = timeoutMillis;
		if (timeoutMillis == 0 && (Director.isUIThread() || Director.isMainThread())) {
			actualTimeoutMillis = MainThreadFileIOTimeoutMillis;
		}
		if (!waitForPreviousAtomicOperationsToFinish(localName, location, actualTimeoutMillis)) {
			throw new IOException("Timed out waiting for previous atomic operations. Name: " + localName);
		}
		String filename = getStoreFilename(localName, location);
		switch (location) {
		case DOCUMENTS:
		case APPLICATION:
			try {
				return getContext().openFileInput(filename);
			} catch (FileNotFoundException fnfe) {
				Log.d(filename + " does not exist, not opening");
				return null;
			}
		case CACHE_INTERNAL:
			return new FileInputStream(new File(getContext().getCacheDir(),filename));
		case CACHE:
			File file = getFile(localName,location);
			return new FileInputStream(file);
		}
		
		return null;
	}

	private static  boolean deleteFile(String localName, StoreLocationType location) {
		waitForPreviousAtomicOperationsToFinish(localName, location, 0);
		String filename = getStoreFilename(localName, location);
		switch (location) {
		case DOCUMENTS:
		case APPLICATION:
			return (getContext().deleteFile(filename));
		case CACHE_INTERNAL:
			return new File(getContext().getCacheDir(),filename).delete();
		case CACHE:
			File internalFile = new File(getContext().getCacheDir(),filename);
			boolean result = internalFile.delete();
			File externalFile = new File(getExternalCacheDir(),filename);
			if (externalFile.delete()) {
				result = true;
			}
			return result;
		}
		return false;
	}
	
	public static byte[] readData(String localName) {
		return readData(localName, defaultStoreLocation);
	}
	
	/**
	 * 
	 * @param localName Local name of file to open.
	 * @param location StoreLocationType to open.
	 * @param timeoutMillis Number of milliseconds to wait on any outstanding
	 * atomic operations. Zero indicates no timeout, except on the main or UI
	 * thread, where a default timeout applies. It is recommended that
	 * clients specify a non-zero value here so as to avoid waiting indefinitely
	 * if any atomic operations do become locked. 
	 * @return InputStream located at localName, or null if not found. 
	 */
	public static InputStream openDataForReading(String localName, StoreLocationType location, long timeoutMillis) {
		try {
			return openFileForReading(localName, location, timeoutMillis);
		} catch (Exception e) {
			Log.e("Failed to open " + localName + " data for reading", e);
			return null;
		}
	}
	
	/**
	 * Open a file at localName at location for atomic writing.
	 * @param localName Local name of file to open.
	 * @param location Location of file to open.
	 * @param timeoutMillis Number of milliseconds to wait on any previous
	 * atomic operations to localName. Zero indicates no timeout.
	 * @return StoreOutputStream stream for write access to the file, or null if
	 * there was an error opening the file.
	 */
	public static StoreOutputStream openDataForWriting(String localName, StoreLocationType location, long timeoutMillis) {
		try {
			StoreOutputStream stream = openFileForWriting(localName, location, false, timeoutMillis);
			return stream.timedOut ? null : stream;
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * Open a file at localName at location for appending,
	 * creating if necessary. 
	 * @param localName Local name of file to open.
	 * @param location Location of file to open.
	 * @param atomic Whether the append goes through a temp file that
	 * replaces the file when the stream is closed.
	 * @return StoreOutputStream stream for write access to the file, or null if
	 * there was an error opening the file.
	 */
	public static StoreOutputStream openDataForAppending(String localName, StoreLocationType location, boolean atomic) {
		try {
			return openFileForAppending(localName, location, atomic);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Reads a byte array from disk, corrupting if necessary.
	 * Reads the file localName at location and returns its contents in a byte array.
	 * If the file does not exist or there is an error reading from the file, returns null.
	 */
	public static byte[] readData(String localName, StoreLocationType dataLocationType) {
		byte[] data = null;
		InputStream fis = null;
		try {
			fis = openFileForReading(localName, dataLocationType, 0);
			if (fis == null) {
				return null;
			}

			// Read all data
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int count = 0;
			while (-1 != (count = fis.read(buf))) {
				bytesOut.write(buf, 0, count);
			}

			fis.close();
			data = bytesOut.toByteArray();
			bytesOut.close();
		} catch (Exception e) {
			if (e instanceof FileNotFoundException) {
				Log.e("File not found when trying to read " + localName + " data", e);
			} else if (e instanceof IOException) {
				Log.e("Failed to open " + localName + " data", e);
			}
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		
		if (corruptData || Layout.getBuildName("full").equals("corruptdata")) {
			if (data != null) {
				Log.tagD(TAG, "Corrupting data for store: %s", localName);
				data = corrupt(data);
				
				StringBuffer buf = new StringBuffer("Corrupted " + localName + " = new byte[] {");
				for (int i = 0; i < data.length; i++) {
					buf.append("(byte)");
					buf.append(data[i]);
					if (i+1 < data.length) {
						buf.append(", ");
					}
				}
				Log.tagD(TAG, "%s", buf.append("};").toString());
			}
		}
		
		return data;
	}

	public static boolean writeData(byte[] data, String localName) {
		return writeData(data, localName, defaultStoreLocation);
	}
	
	public static boolean writeData(byte[] data, String localName, StoreLocationType location) {
		return writeData(data, localName, location, false);
	}
	
	/**
	 * Write bytes to disk at localName, optionally finishing the atomic write on the current thread.
	 * Writes all bytes in the array to the file, overwriting if necessary.
	 * Returns true if the file was written, false if there was an error.
	 * This data can then be read using readData() until the file is deleted.
	 * 
	 * If a null array is passed in, the file is deleted. 
	 */
	public static boolean writeData(byte[] data, String localName, StoreLocationType dataLocationType, boolean finishOnCurrentThread) {
		if (data == null) {
			// Remove the file if no bytes passed
			deleteFile(localName, dataLocationType);
			return true;
		}
		StoreOutputStream fos = null;
		boolean success = false;
		try {
			fos = openFileForWriting(localName, dataLocationType, finishOnCurrentThread, 0);
			
			fos.write(data);
			fos.close();
			
			success = true;
		} catch (Exception e) {
			if (fos != null) {
				fos.abort();
			}
			Log.tagE(TAG, "error saving data", e);
		}
		
		return success;
	}

	/**
	 * Renames a file. Will wait on any atomic operations for either the source or
	 * destination files before beginning the rename.
	 * @param fromLocalName Local name of file to rename.
	 * @param fromDataLocationType Store location of file to rename.
	 * @param toLocalName Destination local name for file.
	 * @param toDataLocationType Destination Store location for file.
	 * @return true if the rename succeeded, and false if not. false here
	 * would indicate, among other things, an error renaming due to a
	 * filesystem error, or the target file existing.
	 */
	public static boolean rename(String fromLocalName, StoreLocationType fromDataLocationType,
			String toLocalName, StoreLocationType toDataLocationType) {
		waitForPreviousAtomicOperationsToFinish(fromLocalName, 
				fromDataLocationType, 0);
		waitForPreviousAtomicOperationsToFinish(toLocalName, 
				toDataLocationType, 0);
		
		File toFile = getFile(toLocalName, toDataLocationType);
		File fromFile = getFile(fromLocalName, fromDataLocationType);
		if (fromFile != null && fromFile.exists() && 
				toFile != null && !toFile.exists()) {
			return fromFile.renameTo(toFile);
		}
		return false;
	}
	
	public static boolean dataExists(String localName) {
		return dataExists(localName, defaultStoreLocation);
	}
	
	/**
	 * Check for data at localName in location.
	 * @param localName Local name of file to check. If this file
	 * previously existed on disk, but a StoreOutputStream buffering
	 * data to be saved to this location was still open, this method
	 * will return true when the data has been written to disk. Note
	 * that an old version of the file may still exist at this
	 * localName when a Store.openDataForWriting() or
	 * Store.openDataForAppending() stream is open for this file.
	 * @param dataLocationType Location of the file to check.
	 * @return true if the file exists.
	 */
	public static boolean dataExists(String localName,	StoreLocationType dataLocationType) {
		waitForPreviousAtomicOperationsToFinish(localName, dataLocationType, 0);
		return null != getFileIfDataExists(localName, dataLocationType);
	}

	/**
	 * If the file at localName and location in Store exists, return it.
	 * Otherwise return null.
	 * @return File at localName and dataLocationType, or null if none.
	 */
	public static File getFileIfDataExists(String localName, StoreLocationType dataLocationType) {
		File file = getFile(localName, dataLocationType);
		if (file.exists())
			return file;
		else
			return null;
	}

	/**
	 * Returns a listing of files stored at Store.StoreLocationType.
	 * The returned strings do not include the directory name. They are
	 * filenames only.
	 */
	public static String[] getFiles(String localName, StoreLocationType location) {
		boolean directory = localName != null && localName.length() > 0;
		switch( location ) {
		case CACHE_INTERNAL:
			if (directory) {
				return getFiles( new File(getContext().getCacheDir(), localName), cacheExtension);
			} else {
				return getFiles(getContext().getCacheDir(), cacheExtension);
			}
		case DOCUMENTS:
			if (directory) {
				return getFiles(getContext().getFileStreamPath(localName), documentsExtension);
			} else {
				return getFiles(getContext().getFileStreamPath("dummy").getParentFile(), documentsExtension);
			}
		case APPLICATION:
			if (directory) {
				return getFiles(getContext().getFileStreamPath(localName), applicationExtension);
			} else {
				return getFiles(getContext().getFileStreamPath("dummy").getParentFile(), applicationExtension);
			}
		case CACHE:
			String[] internalCacheFiles;
			if (directory) {
				internalCacheFiles = getFiles( new File(getContext().getCacheDir(), localName), cacheExtension);
			} else {
				internalCacheFiles = getFiles(getContext().getCacheDir(), cacheExtension);
			}
			String[] externalCacheFiles;
			if (directory) {
				externalCacheFiles = getFiles( new File(getExternalCacheDir(), localName), cacheExtension);
			} else {
				externalCacheFiles = getFiles(getExternalCacheDir(), cacheExtension);
			}
			return mergeFileLists(internalCacheFiles,externalCacheFiles);
		}
		return new String[0];
	}
	
	/**
	 * Get a list of files in the specified directory. Does not return extension.
	 * @param directory Directory to scan.
	 * @param extension Extension to check for.
	 * @return List of files found.
	 */
	private static String[] getFiles(File directory, final String extension) {
		if (directory == null) {
			return new String[0];
		}
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				return filename.endsWith(extension);
			}
		};
		String[] files = directory.list(filter);
		if (files == null) {
			return new String[0];
		}
		for (int i = 0; i < files.length; i++) {
			String file = files[i];
			files[i] = file.substring(0, file.length() - extension.length());
		}
		return files;
	}
	
	private static String[] mergeFileLists(String[] list1, String[] list2) {
		String[] returnList = new String[list1.length+list2.length];
		System.arraycopy(list1, 0, returnList, 0, list1.length);
		System.arraycopy(list2, 0, returnList, list1.length, list2.length);
		return returnList;
	}
	
	private static File getExternalCacheDir() {
		if (!getExternalCacheAvailable()) {
			return null;
		}
		if(externalCacheDir == null || shouldLookUpExternalCacheDir ) {		
			externalCacheDir = getContext().getExternalCacheDir();
			shouldLookUpExternalCacheDir = false;
		}
		return externalCacheDir;
	}
	
	private static boolean getExternalCacheAvailable() {
		if (!checkedExternalCacheAvailable) {
			checkExternalCacheAvailable();
		}
		return externalCacheAvailable;
	}
	
	/**
	 * Check whether external cache directory is available for read and write. It actually writes a file there
	 * to check whether it is writable.
	 * @return true if external cache directory exists and is read/writable
	 */
	public static boolean checkExternalCacheAvailable() {
		File checkDir = getContext().getExternalCacheDir();

		if (checkDir == null || !checkDir.isDirectory() || !checkDir.canRead() || !checkDir.canWrite()) {
			externalCacheAvailable = false;
			Log.tagD(TAG, "External cache is not available");
		} else {
			// Write a random byte to a scratch file and read it back; if that fails,
			// consider the whole external cache directory unusable.
			Random rand = new Random();
			File scratchFile = new File(checkDir,"CSCheckExternalCacheFiles/"+rand.nextLong());
			scratchFile.getParentFile().mkdirs();
			byte byteToWrite = (byte)rand.nextInt(256);
			boolean error = false;
			FileOutputStream fout = null;
			FileInputStream fin = null;
			try {
				fout = new FileOutputStream(scratchFile);
				fout.write(byteToWrite);
				fout.close();
				fin = new FileInputStream(scratchFile);
				if ((byte)fin.read() != byteToWrite) {
					error = true;
				}
				fin.close();
				fin = null;
			} catch (IOException e) {
				Log.tagW(TAG, "Caught exception checking for external cache directory: %s", e);
				error = true;
			}
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
					// We'll assume that there wasn't an error, since things seem to work anyway.
				}
			}
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
					// We'll assume that there wasn't an error, since things seem to work anyway.
				}
			}
			scratchFile.delete();
						
			if (error) {
				Log.tagW(TAG, "Failed to validate external cache directory");
			}

			externalCacheAvailable = !error;
		}
		checkedExternalCacheAvailable = true;
		externalCacheDir = checkDir;
		
		return externalCacheAvailable;
	}
	
	private static native boolean fsync(String filename);
	
	private static byte[] corrupt(byte[] data) {
		if (data == null || data.length == 0) {
			return data;
		}
		switch (Random.sharedRandom.nextInt(3)) {
		case 0:
		{
			// Delete
			int lengthToDelete = Random.sharedRandom.nextInt(Math.min(data.length - 1, 4)) + 1; // 1 - 4 bytes
			int indexToDeleteFrom = Random.sharedRandom.nextInt(data.length - lengthToDelete); 
			Log.tagD(TAG, "Deleted %d bytes in range (%d-%d)", lengthToDelete, indexToDeleteFrom, indexToDeleteFrom+lengthToDelete);
			byte[] corruptData = new byte[data.length - lengthToDelete];
			System.arraycopy(data, 0, corruptData, 0, indexToDeleteFrom);
			System.arraycopy(data, indexToDeleteFrom+lengthToDelete, corruptData, indexToDeleteFrom, corruptData.length - indexToDeleteFrom);
			data = corruptData;
			break;
		}
		case 1:
		{
			// Insert
			int bytesToInsert = Random.sharedRandom.nextInt(4) + 1; // 1 - 4 bytes
			int indexToInsertAt = Random.sharedRandom.nextInt(data.length);
			byte[] corruptData = new byte[data.length + bytesToInsert];
			System.arraycopy(data, 0, corruptData, 0, indexToInsertAt);
			Log.tagD(TAG, "Inserted %d bytes before byte %d", bytesToInsert, indexToInsertAt);
			for (int i = 0; i < bytesToInsert; i++) {
				corruptData[indexToInsertAt+i] = (byte)Random.sharedRandom.nextInt(256);
			}
			System.arraycopy(data, indexToInsertAt, corruptData, indexToInsertAt+bytesToInsert, data.length - indexToInsertAt);
			data = corruptData;
			break;
		}
		case 2:
		{
			// Corrupt
			int bytesToCorrupt = Random.sharedRandom.nextInt(Math.min(data.length - 1, 4)) + 1; // 1 - 4 bytes
			int indexToCorruptAt = Random.sharedRandom.nextInt(data.length - bytesToCorrupt);
			Log.tagD(TAG, "Corrupted %d bytes in range (%d-%d)", bytesToCorrupt, indexToCorruptAt, indexToCorruptAt+bytesToCorrupt);
			for (int i = 0; i < bytesToCorrupt; i++) {
				data[indexToCorruptAt+i] = (byte)Random.sharedRandom.nextInt(256);
			}
			break;
		}
		}
		return data;
	}
	
	public static void deleteAll(EnumSet<StoreLocationType> deleteBuckets) {
		if (deleteBuckets.contains(StoreLocationType.CACHE) || deleteBuckets.contains(StoreLocationType.CACHE_INTERNAL)) {
			deleteRecursive(getContext().getCacheDir(), null);
		}
		if (deleteBuckets.contains(StoreLocationType.CACHE)) {
			File externalCacheDir = getExternalCacheDir();
			if (externalCacheDir != null) {
				deleteRecursive(externalCacheDir, null);
			}
		}
		
		boolean deleteApplication = deleteBuckets.contains(StoreLocationType.APPLICATION);
		boolean deleteDocuments = deleteBuckets.contains(StoreLocationType.DOCUMENTS);
		
		File filesDir = getContext().getFilesDir(); 
		if (deleteApplication && deleteDocuments) {
			deleteRecursive(filesDir, null);
		} else if (deleteApplication) {
			deleteRecursive(filesDir, new ExtensionFileChecker(applicationExtension));
		} else if (deleteDocuments) {
			deleteRecursive(filesDir, new ExtensionFileChecker(documentsExtension));
		}
	}
	
	private interface FileChecker {
		boolean check(File file);
	}

	private static class ExtensionFileChecker implements FileChecker {
		String extension;

		public ExtensionFileChecker(String extension) {
			this.extension = extension;
		}

		public boolean check(File file) {
			return file.getName().endsWith(extension);
		}
	}
	
	private static void deleteRecursive(File dir, FileChecker checker) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file: files) {
				if (file.isDirectory()) {
					deleteRecursive(file, checker);
				} else {
					if (checker == null || checker.check(file)) {
						file.delete();
					}
				}
			}
		}
		if (checker == null || checker.check(dir)) {
			dir.delete();
		}
	}
	
	public static void setContext(Context newContext) {
		context = newContext;
		externalCacheDir = null;
		if (context != null ) {
			shouldLookUpExternalCacheDir = true;
		}
	}

	private static Context getContext() {
		return context;
	}
	
	/**
	 * Upgrade data stored using a previous version of the framework to the new format.
	 * We assume that there is only one saved file used by the application, with the name passed in via 'base'. Previous versions may
	 * have had additional numbered files. If this is called when the new data already exists, this will overwrite the new data.
	 * @param base Filename of the data file in the framework 1.2 format. (Not including _DATA.dat)
	 * @return The data loaded from the file specified, or null if an error occurred. 
	 */
	public static byte[] upgradeFromPreviousFramework(String base) {
		String fileName = base + "_DATA.dat";
		byte[] loadedData = loadOldFileInformation(fileName);
		if (loadedData != null) {
			boolean written = writeData(loadedData, base);
			boolean deletedPrevious = written && getContext().deleteFile(fileName);
			if (written && deletedPrevious) {
				Log.tagD(TAG, "Finished upgrading 1.2 saved data to 2.0 saved data.");
			} else {
				Log.tagD(TAG, "Error while upgrading 1.2 saved data to 2.0 saved data.");
			}
		}
		return loadedData;
	}

	/**
	 * Read data from a previous version of the framework and return it. If it does not exist or is in an invalid format,
	 * this will return null. Returns the value stored under key 1; if there are several, the last one. 
	 * @param fileName File to open.
	 * @return byte[] containing data found, or null if no data found or the data is in an invalid format. 
	 */
	private static byte[] loadOldFileInformation(String fileName) {
		byte[] oneGoodValue = null;
		FileInputStream fis;
		try {
			fis = getContext().openFileInput(fileName);
		} catch (Exception getData) {
			return null;
		}
		try {
			byte[] intBuf = new byte[4];
			int numKeys, stringBytes;
			int stringLen;
			if (fis.available() > 0) {
				
				fis.read(intBuf);																	// keys.count
				numKeys = readInt(intBuf);
				if (numKeys == -1) return null;
				
				fis.read(intBuf);																	// keys.length
				stringBytes = readInt(intBuf);
				if (stringBytes == -1) return null;
				
				for (int i = 0; i < numKeys; i++) {
					// Read the key
					fis.read(intBuf);																		// key
					stringLen = readInt(intBuf);
					if (stringLen == -1) return null;
					fis.read(intBuf);																		// keys[key].length
					stringBytes = readInt(intBuf);
					if (stringBytes == -1) return null;
					byte[] tempKeyBytes = new byte[stringBytes];
					int keyBytesRead = fis.read(tempKeyBytes);												// keys[key]
					
					if (stringLen == 1) {
						oneGoodValue = tempKeyBytes;
					}
					
					if (keyBytesRead == -1) return null;
				}
			}
			fis.close();
			Log.tagD(TAG, "Found and loaded some old data to upgrade");
		} catch (Exception opt) {
			try {
				fis.close();
			} catch (Exception e) {
			}
		} finally {
			try {
				fis.close();
			} catch (Exception e) {
			}
		}
		return oneGoodValue;
	}
	
	/* Integer conversion stuff */
   private static int readInt(byte[] data) {
		return (((0xFF & data[0]) << 24) | ((0xFF & data[1]) << 16) | ((0xFF & data[2]) << 8) | (0xFF & data[3]));
	}

	private static HashSet<File> atomicWriteFiles = new HashSet<File>();
	/**
	 * Blocks if there are any active atomic write operations on the file
	 * specified by localName and location, until those operations have
	 * completed. Returns when if there are no longer any atomic operations
	 * pending on the file.
	 * @return true if any pending operations it waited on actually finished
	 * before the timeout expired. False if there was an error, or if the
	 * timeout was exceeded.
	 */
	private static boolean waitForPreviousAtomicOperationsToFinish(
			String localName, StoreLocationType location,
			long timeout) {
		File file = getFile(localName, location);
		long startTime = System.currentTimeMillis();
		synchronized (atomicWriteFiles) {
			while (atomicWriteFiles.contains(file)) {
				long endTime = 0;
				long timeSinceStart = 0;
				long waitMillis = 0;
				if (timeout > 0) {
					endTime = System.currentTimeMillis();
					timeSinceStart = (endTime - startTime);
					waitMillis = timeout + EpsilonMillis - timeSinceStart;
					if (waitMillis <= 0) {
						Log.w("Timeout waiting on atomic write files for file " + localName);
						return false;
					}
				}
				try {
					atomicWriteFiles.wait(waitMillis);
				} catch (InterruptedException e) {
					Log.w("Timeout waiting on atomic write files for file " + localName);
					Thread.currentThread().interrupt();
					return false;
				}
			}
		}
		return true;
	}
	
	private static boolean copyFile(File source, File dest) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(source);
			out = new FileOutputStream(dest);

			byte[] buffer = new byte[65520];
			boolean done = false;
			while (!done) {
				int len = in.read(buffer);
				done = len < 0;
				if (!done) {
					out.write(buffer, 0, len);
				}
			}
		} catch (IOException e) {
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();  
				} catch(IOException e) {
					
				}
			}
			
			if (out != null) {
				try {
					out.close();  
				} catch(IOException e) {
					
				}
			}
		}
		return true;

	}
	
	public static class StoreOutputStream extends OutputStream {
		private StoreLocationType storeType;
		private String storeName;
		private String tempName;
		private FileOutputStream wrappedStream;
		private boolean append;
		private boolean atomic;
		private boolean open = true;
		private boolean finishAtomicWriteOnCurrentThread;
		public boolean timedOut;
		
		public StoreOutputStream (String localName, StoreLocationType location, boolean append, boolean atomic,
				boolean finishAtomicWriteOnCurrentThread, long timeoutMS) throws IOException {
			
			this.append = append;
			this.atomic = atomic;
			storeType = location;
			storeName = localName;
			this.finishAtomicWriteOnCurrentThread = finishAtomicWriteOnCurrentThread;
			
			String internalFileName;
			
			if (atomic) {
				boolean completed = waitForPreviousAtomicOperationsToFinish(storeName, storeType, timeoutMS);
				timedOut = !completed;
				if (!completed) {
					return;
				}
				// One temp file per writing thread, so that two writes open at once never share one.
				tempName = storeName + "_temp" + Thread.currentThread().getId();
				internalFileName = getStoreFilename(tempName, location);
			} else {
				internalFileName = getStoreFilename(localName, location);
			}
			
			// For an atomic append, copy to the temp file first
			if (this.append && this.atomic) {
				File fromFile = Store.getFile(storeName, storeType);
				File toFile = Store.getFile(tempName, storeType);
				if (fromFile.exists()) {
					if (!copyFile(fromFile, toFile)) {
						throw new IOException("Atomic append: couldn't copy file");
					}
				} else if (toFile.exists()) {
					if (!toFile.delete()) {
						throw new IOException("Atomic append: couldn't delete old temp file");
					}
				}
			}

			switch (location) {
			case APPLICATION:
				wrappedStream = 
						Store.getContext().openFileOutput(
								internalFileName,
								(this.append ? Context.MODE_APPEND : 0));
				break;
			case DOCUMENTS:
				wrappedStream = 
						Store.getContext().openFileOutput(
								internalFileName,
								(this.append ? Context.MODE_APPEND : 0));
				break;
			case CACHE_INTERNAL:
				wrappedStream = new FileOutputStream(
						new File(Store.getContext().getCacheDir(),internalFileName),
						this.append);
				break;
			case CACHE:
				File externalDir = Store.getExternalCacheDir();
				if (externalDir == null) {
					wrappedStream = new FileOutputStream(
							new File(Store.getContext().getCacheDir(),internalFileName),
							this.append);
				} else {
					wrappedStream = new FileOutputStream(
						new File(externalDir,internalFileName),
						this.append);
				}
			default:
				break;
			}
		}
		
		public void write(int oneByte) throws IOException {
			wrappedStream.write(oneByte);
		}

		public void write(byte[] buffer) throws IOException {
			wrappedStream.write(buffer);
		}
		
		public void write(byte[] buffer, int offset, int count) throws IOException {
			wrappedStream.write(buffer, offset, count);
		}

	    public void flush() throws IOException{
	    	wrappedStream.flush();
	    }

	    public void close() throws IOException{
	    	if (open) {
	    		open = false;
	    		wrappedStream.close();
	    		if (atomic) {
	    			synchronized(atomicWriteFiles) {
	    				atomicWriteFiles.add(Store.getFile(storeName, storeType));
	    			}
	    			if (finishAtomicWriteOnCurrentThread) {
	    				finishAtomicWrite();
	    			} else {
		    			Director.runOnBackgroundThread(new Runnable(){
		    				public void run () {
			    				finishAtomicWrite();
		    				}
		    			});
	    			}
	    		}
	    	}
	    }
	    
	    private void finishAtomicWrite() {
    		File tempFile = Store.getFile(tempName, storeType);
    		try {
    			if (!fsync(tempFile.getAbsolutePath())) {
    				Log.tagW(TAG, "Couldn't sync file at %s for atomic save. Proceeding with rename anyway...", tempFile);
    			}
    		} catch (UnsatisfiedLinkError e) {
				Log.tagW(TAG, "Unsatisfied Link Error while trying to sync file at %s for atomic save. Proceeding with rename anyway...", tempFile);
    		}

    		File file = Store.getFile(storeName, storeType);
    		if (!tempFile.renameTo(file)) {
       			Log.tagW(TAG, "Couldn't rename temp file! (%s -> %s)", tempName, storeName);
    		}
    		synchronized (atomicWriteFiles) {
    			atomicWriteFiles.remove(file);
    			atomicWriteFiles.notifyAll();
    		}
	    }
	    
	    /**
	     * Called when we're unable to write the file; abort the write and
	     * delete the temp file. 
	     */
	    public void abort() {
	    	if (open) {
				open = false;
	    		try {
					wrappedStream.close();
				} catch (IOException e) {
					// Nothing to do
				}
		    	if (atomic) {
		    		Store.getFile(tempName, storeType).delete();
		    	} else {
		    		Log.tagW(TAG, "abort() called on nonatomic StoreOutputStream. This has no effect.");
		    	}
	    	}
	    }
	}
}
