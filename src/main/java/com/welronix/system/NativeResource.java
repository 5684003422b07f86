/*
 * Resolves a resource name once, at construction, to either a local File (remote or remote-package
 * resources) or a file name inside the assets or the expansion files, and later hands that
 * resource to native code for a given resource pointer. openNativeResource tries the cheapest
 * route first: a path for local files, the asset manager for assets, and a file descriptor with
 * offset and length for expansion files. Only when those are not available does it read the whole
 * stream into memory and pass the bytes.
 */
package com.welronix.system;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import com.welronix.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

/**
 * Locates a resource (remote file, asset or expansion file) and hands it
 * to native code by path, asset manager, file descriptor or raw data.
 */
public class NativeResource {

	/**
	 * Set only for asset or expansion resources; remote resources leave it null and use file
	 * instead.
	 */
	private String fileName;
	private boolean isAsset;
	private File file;
	/**
	 * Kept open after an expansion file is handed over by descriptor, and released by
	 * closeNativeResource.
	 */
	private AssetFileDescriptor assetFile;
	
	/**
	 * Throws RuntimeException when the name is neither remote, an asset nor an expansion resource,
	 * or when the lookup yields no file or file name, so a constructed instance has one of the two
	 * set.
	 */
	public NativeResource(String name)
	{
		if (ResourceLoader.getInstance().isRemoteResource(name))
		{
			if (RemotePackageManager.getSharedManager().isRemotePackage(name))
			{
				this.file = RemotePackageManager.getSharedManager().localFileForRemotePackageResource(name);
			} 
			else
			{
				this.file = RemoteResource.getLocalFileForRemoteResource(name);
			}
		}
		else if ((isAsset = ResourceLoader.getInstance().isAsset(name)) ||
				ResourceLoader.getInstance().isExpansionResource(name))
		{
			fileName = ResourceLoader.getInstance().fileNameForResourceNamed(name);
		}
		if ((fileName == null) && (file == null))
		{
			throw new RuntimeException("Resource not found: " + name);
		}
	}
	
	private void openNativeResource(long resourcePointer)
	{
		if (file != null)
		{
			finishOpenWithPath(resourcePointer, file.getAbsolutePath());
		}
		else
		{
			try
			{
				if (isAsset)
				{
					AssetManager assets = ConcreteApplication.getConcreteApplication().getAssets();
					// A false return from the native asset-manager open falls back to reading the
					// asset through assets.open and passing its bytes.
					if (!finishOpenWithAssetManager(resourcePointer, assets, fileName))
					{
						openFromStream(resourcePointer, assets.open(fileName));
					}
				}
				else
				{
					assetFile = ResourceLoader.getInstance().getLocalExpansionFile(fileName);
					if (assetFile != null)
					{
						openNativeExpansionFile(resourcePointer);
					} 
					else
					{
						// No descriptor was available, so the expansion resource is read as a
						// whole stream instead.
						Log.tagW("NativeResource", "Couldn't load file descriptor for \"%s\".", fileName);
						InputStream resourceAsStream = ResourceLoader.getInstance().loadLocalExpansionResource(fileName);
						openFromStream(resourcePointer, resourceAsStream);
					}
				}
			}
			catch (IOException e)
			{
				// On a read failure, any kept descriptor is closed, and native code receives no
				// finish call on this path.
				e.printStackTrace();
				closeNativeResource();
			}
		}
	}
	
	private void openNativeExpansionFile(long resourcePointer)
	{
		long startOffset = assetFile.getStartOffset();
		long length = assetFile.getLength();
		finishOpenWithNativeFileDescriptor(resourcePointer, assetFile.getParcelFileDescriptor().getFd(), startOffset, length);
	}
	
	private void openFromStream(long resourcePointer, InputStream inputStream) throws IOException
	{
		Log.tagW("NativeResource", "Using fallback method to open \"%s\"", fileName);
		if (inputStream == null)
		{
			throw new IOException("No input stream given");
		}
		byte buf[] = new byte[1024];
		int totalRead = 0, read = 0;
		boolean done = false;
		try
		{
			// Read the whole stream, doubling the buffer whenever it fills up
			while (!done)
			{
				// Starting from 1024 bytes, once 1024 bytes have been read the array is copied
				// into a 2048-byte one, then 4096, and so on.
				if (buf.length == totalRead)
				{
					byte tempBuf[] = new byte[buf.length * 2];
					System.arraycopy(buf, 0, tempBuf, 0, totalRead);
					buf = tempBuf;
				}
				if ((read = inputStream.read(buf, totalRead, buf.length - totalRead)) >= 0)
				{
					totalRead += read;
				} else
				{
					done = true;
				}
			}
		}
		finally
		{
			inputStream.close();
		}

		// totalRead, not buf.length, is the valid length, since the buffer is usually larger than
		// the data.
		finishOpenWithData(resourcePointer, buf, totalRead);
	}
	
	private void closeNativeResource()
	{
		if (assetFile != null)
		{
			try 
			{
				assetFile.close();
			}
			catch (IOException e) 
			{
			}
			assetFile = null;
		}
	}
	
	private native void finishOpenWithData(long resourcePointer, byte[] data, long length);
	private native void finishOpenWithFileDescriptor(long resourcePointer, FileDescriptor fd, long offset, long length);
	private native void finishOpenWithNativeFileDescriptor(long resourcePointer, int fd, long offset, long length);
	private native boolean finishOpenWithAssetManager(long resourcePointer, AssetManager assets, String path);
	private native void finishOpenWithPath(long resourcePointer, String path);
}
