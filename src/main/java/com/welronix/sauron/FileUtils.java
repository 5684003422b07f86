package com.welronix.sauron;

import com.welronix.util.Dictionary;
import com.welronix.util.IOUtils;
import com.welronix.util.Log;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FileUtils {

	/**
	 * Returns null on any IOException, or when the root object is not a Dictionary, so callers
	 * cannot tell a missing resource from a bad one.
	 */
	public static Dictionary createDictionaryWithContentsOfURL(URL url){
		int[]length = new int[1];
		try {
			InputStream in = url.openStream();
			// The one-element array is an out-parameter. in.available() is only a size hint, and
			// PropertyList parses just the first length[0] bytes of all.
			byte[] all = IOUtils.streamToByteArray(in, length, in.available());
			if(all!=null){
				PropertyList propertyList = new PropertyList(all, length[0], false);
				Object rootObject = propertyList.getRootObject();
				if(rootObject instanceof Dictionary){
					return (Dictionary)rootObject;
				}
			}
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Returns null when the file can't be read or parsed, or when its root is not a Dictionary.
	 */
	public static Dictionary createDictionaryWithContentsOfFile(File file){
		PropertyList pl = createPropertyListWithContentsOfFile(file);

		if(pl!=null){
			Object rootObject = pl.getRootObject();
			
			if(rootObject instanceof Dictionary){
				return (Dictionary)rootObject;
			}
		}

		return null;
	}

	public static PropertyList createPropertyListWithContentsOfFile(File file){
		int[]length = new int[1];
		byte[]data = read(file, length);

		if(data!=null){
			try {
				return new PropertyList(data, length[0], false);
			} catch (IOException e) {
			}
		}
		return null;
	}

	/**
	 * length is an out-parameter. On success length[0] holds the count of bytes to use from the
	 * returned array. Returns null on any IOException, including a missing file.
	 */
	static byte[] read(File file, int[] length){
		try {
			FileInputStream in = new FileInputStream(file);
			return IOUtils.streamToByteArray(in, length, (int)file.length());
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * This writes the specified dictionary to a file, optionally through a temporary file.
	 * @param plistDictionary The dictionary to write.
	 * @param outFile the file to write to
	 * @param writeToTempFile whether to write a temporary file first and then rename it to the file
	 * @return true if the file was success fully written to the file, false otherwise.
	 */
	public static boolean write(Dictionary plistDictionary, File outFile, boolean writeToTempFile){
		boolean deleteTmpFileAfterwards = false;
		java.io.File tmpFile = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try{
			if(writeToTempFile){
				deleteTmpFileAfterwards = true;
				// The temp file has to be created in the file system where the real file will be. Otherwise the renameTo() call from the tmp file to the real file
				// will fail.
				tmpFile = java.io.File.createTempFile("temp", ".tmp", outFile.getParentFile());
				fos = new FileOutputStream(tmpFile);
			}else{
				fos = new FileOutputStream(outFile);
				tmpFile = null;
				deleteTmpFileAfterwards = false;
			}
			bos = new BufferedOutputStream(fos);
			PropertyListWriter.writeObjectToStream(plistDictionary, bos);
			// Closing before the rename flushes the buffered bytes into the temp file. Closing bos
			// also closes fos.
			bos.close();

			if(deleteTmpFileAfterwards){
				//now that we've succesfully written the temp file, replace the real file with the temp file we just wrote.
				if(!tmpFile.renameTo(outFile)){
					tmpFile.delete();
					return false;
				}
			}

			return true;

		}catch(IOException e){
			try{
				// Only the outermost open stream is closed, because closing bos closes fos too.
				if(bos!=null){
					bos.close();
				}else if(fos!=null){
					fos.close();
				}
			}catch(IOException ex){
				// An exception on the close does nothing
			}
			// Only the temp file is deleted on failure. In direct mode outFile may be left partly
			// written.
			if(tmpFile!=null){
				tmpFile.delete();
			}
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * This writes the specified data byte array to the specified file.
	 * <br />
	 * @param outFile the file to write to
	 * @param data the data to write
	 * @param offset the offset into the array to start writing.
	 * @param len the length to write.  If the offset + len is more than the length of data, nothing is written and false is returned.
	 * @return true if the file was success fully written to the file, false otherwise.
	 */
	static boolean write(File outFile, byte[] data, int offset, int len){
		// Any exception ends in false, including an index error when offset + len exceeds
		// data.length.
		try{
			// The temp file has to be created in the file system where the real file will be. Otherwise the renameTo() call from the tmp file to the real file
			// will fail.
			java.io.File tmpFile = java.io.File.createTempFile("temp", ".tmp", outFile.getParentFile());
			FileOutputStream fos = new FileOutputStream(tmpFile);

			//write the array to the temp file
			try{
				fos.write(data, offset, len);
				fos.close();
			}catch(Exception e){
				try{
					fos.close();
				}catch(IOException ex){
				}
				tmpFile.delete();
				throw e;
			}

			//now that we've succesfully written the temp file, replace the real file with the temp file we just wrote.
			boolean success = tmpFile.renameTo(outFile);
			// A failed rename leaves outFile as it was, and the temp file is removed so it does
			// not pile up in the directory.
			if (!success)
			{
				Log.tagW("FileUtils", "Error renaming file");
				tmpFile.delete();
			}
			return success;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}



}
