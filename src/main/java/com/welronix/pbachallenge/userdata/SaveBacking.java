/*
 * Describes a storage backend for one save record. open reports success or failure through
 * callbacks and asks the caller to pick how to resolve a conflict between a local and a remote
 * record. After that the record can be read, replaced or reset. Record bundles the save bytes with
 * an optional screenshot, given as a bitmap or a URI, plus a description and play time.
 */
package com.welronix.pbachallenge.userdata;

import android.graphics.Bitmap;
import android.net.Uri;

public interface SaveBacking
{
	public void open(OpenCallbacks callbacks);
	public void close();

	public Record getData();
	public void putData(Record data);
	public void resetData();
	
	public void switchUser();
	
	interface OpenCallbacks 
	{
		public void openSucceeded();
		public void openFailed(SaveBackingErrorCode errorCode, String message);
		
		/**
		 * Receives both versions and the conflict key and returns the chosen resolution.
		 */
		public ConflictResolution handleConflict(Record local, Record remote, String conflictKey);
	};
	
	static public class Record
	{
		/**
		 * Each constructor rejects null data with IllegalArgumentException.
		 */
		public final byte data[];
		public final Bitmap screenshot;
		public final Uri screenshotURI;
		public final String description;
		/**
		 * -1 when the record is built from data alone.
		 */
		public final long timePlayedMillis;
		
		public Record(byte[] data) {
			super();
			if(data==null) throw new IllegalArgumentException("data is null");
			this.data = data;
			this.screenshot=null;
			this.screenshotURI=null;
			this.description=null;
			this.timePlayedMillis=-1;
		}

		/**
		 * Each constructor sets at most one screenshot form, leaving the other null.
		 */
		public Record(byte[] data, Bitmap screenshot, String description, long timePlayedMillis) {
			super();
			if(data==null) throw new IllegalArgumentException("data is null");
			this.data = data;
			this.screenshot = screenshot;
			this.screenshotURI=null;
			this.description=description;
			this.timePlayedMillis=timePlayedMillis;
		}
		
		public Record(byte[] data, Uri screenshotURI, String description, long timePlayedMillis) {
			super();
			if(data==null) throw new IllegalArgumentException("data is null");
			this.data = data;
			this.screenshot=null;
			this.screenshotURI = screenshotURI;
			this.description = description;
			this.timePlayedMillis=timePlayedMillis;
		}

		public String toString()
		{
			StringBuffer b=new StringBuffer();
			b.append("[Record: ");
			if(data!=null)
			{
				b.append("data=");
				b.append(data.length);
				b.append(" bytes");
			}
			else
			{
				b.append("data=(null)");
			}
			if(screenshot!=null)
			{
				b.append("; screenshot=");
				b.append(screenshot);
			}
			if(screenshotURI!=null)
			{
				b.append("; screenshotURL=");
				b.append(screenshotURI);
			}
			b.append("; description=");
			b.append(description);
			b.append("; timePlayedMillis=");
			b.append(timePlayedMillis);
			b.append("]");
			
			return b.toString();
		}
	}
}
