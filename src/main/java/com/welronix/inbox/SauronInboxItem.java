/*
 * Models one inbox message built from a server dictionary and refreshed by updateWithDictionary,
 * whose private setters report whether a value actually changed. loadIcon answers at once from a
 * texture keyed by icon name or URL plus size, then from bytes already in the shared URL cache.
 * Otherwise it returns the standard icon and starts one background doFetchIcon, which posts
 * ICON_DID_CHANGE_NOTIFICATION when a texture is built. loadContent likewise hands work to
 * doLoadContent on a background thread, which reports success or failure by notification.
 * saveState and initWithStateLoader write and read the same keys.
 */
package com.welronix.inbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welronix.system.URLCache;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.Image;
import com.welronix.ui.gl.BitmapTextureDataProvider;
import com.welronix.ui.gl.Texture2D;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SauronInboxItem implements PLSavable, InboxItem
{
	private String subject;
	private String summary;
	private Dictionary contents;
	private String messageID;
	private String contentName;
	private String iconName, iconURL;
	private Date date;
	private Date expiration;

	private boolean loading, read;

	private boolean cachingForbidden;

	/**
	 * Volatile because loadIcon sets it on the calling thread and doFetchIcon clears it on a
	 * background thread; while true, loadIcon starts no second fetch.
	 */
	private volatile boolean fetchingIcon;

	
	private IconType iconType;
	{
		iconType = IconType.DEFAULT;
	}

	
	@Override
	public String getSubject()
	{
		return subject;
	}
	/**
	 * Null-tolerant equality: two nulls are equal, a null and a non-null are not, otherwise
	 * a.equals(b) decides.
	 */
	private boolean safeEquals(Object a, Object b)
	{
		return (a == null && b == null) || (a != null && a.equals(b));
	}
	/**
	 * Like the other boolean setters, assigns and returns true only when the new value differs, so
	 * updateWithDictionary can OR the results into its modified flag.
	 */
	private boolean setSubject(String subject)
	{
		if (!safeEquals(this.subject, subject))
		{
			this.subject = subject;
			return true;
		}
		else
		{
			return false;
		}
	}
	@Override
	public String getSummary()
	{
		return summary;
	}
	private boolean setSummary(String summary)
	{
		if (!safeEquals(this.summary, summary))
		{
			// Each occurrence of the two-character escape sequence is collapsed to the single
			// character; a null summary stays null.
			this.summary = summary == null ? null : summary.replaceAll("\u00c2\u00a2", "\u00a2");
			return true;
		}
		else
		{
			return false;
		}
	}
	@Override
	public Dictionary getContents()
	{
		return contents;
	}
	private boolean setContents(Dictionary contents)
	{
		if (!safeEquals(this.contents, contents))
		{
			this.contents = contents;
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public String getMessageID()
	{
		return messageID;
	}
	/**
	 * Unlike the other setters it reports nothing, so a new messageID never counts as a
	 * modification.
	 */
	private void setMessageID(String messageID)
	{
		this.messageID = messageID;
	}
	@Override
	public Date getDate()
	{
		return date;
	}
	private boolean setDate(Date date)
	{
		if (!safeEquals(this.date, date))
		{
			this.date = date;
			return true;
		}
		else
		{
			return false;
		}
	}
	@Override
	public Date getExpiration()
	{
		return expiration;
	}
	private boolean setExpiration(Date expiration)
	{
		if (!safeEquals(this.expiration, expiration))
		{
			this.expiration = expiration;
			return true;
		}
		else
		{
			return false;
		}
	}
	private boolean setContentName(String contentName)
	{
		if (!safeEquals(this.contentName, contentName))
		{
			this.contentName = contentName;
			return true;
		}
		else
		{
			return false;
		}
	}
	private String getExternalIconName()
	{
		return iconName;
	}
	private boolean setExternalIconName(String iconName)
	{
		if (!safeEquals(this.iconName, iconName))
		{
			this.iconName = iconName;
			return true;
		}
		else
		{
			return false;
		}
	}
	private String getExternalIconURL()
	{
		return iconURL;
	}
	private boolean setExternalIconURL(String iconURL)
	{
		if (!safeEquals(this.iconURL, iconURL))
		{
			this.iconURL = iconURL;
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public Image loadIcon(int size)
	{
		String iconName = getExternalIconName();
		String iconURL = getExternalIconURL();
		// With neither a name nor a URL there is nothing to fetch, so the standard icon for
		// iconType is returned.
		if (iconName == null && iconURL == null)
		{
			return InboxItem.getStandardIcon(iconType);
		}
		// The name wins over the URL as the texture key; the download itself always uses iconURL.
		String key;
		if (iconName != null)
		{
			key = iconName;
		}
		else
		{
			key = iconURL;
		}
		// Example: name "star" and size 64 give "csinbox:star:64", the key doFetchIcon also
		// builds, so a texture made in the background is found here on the next call.
		String textureKey = "csinbox:" + key + ':' + size;
		Texture2D texture = Texture2D.getTextureForKey(textureKey);
		if (texture != null)
		{
			return new Image(texture);
		}
		else
		{
			URL[] urls = new URL[] { getExternalIconURLForSize(size) };
			// Queried with false here and with true in doFetchIcon, the background path.
			URL cachedDataURL = URLCache.getSharedCache().getFileURLForCachedDataForURL(urls, false);
			if (cachedDataURL != null)
			{
				Bitmap bitmap = null;
				BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
				// inScaled false keeps the bitmap at its stored pixel size instead of scaling it
				// for screen density.
				decodeOptions.inScaled = false;
				try (InputStream stream = cachedDataURL.openStream())
				{
					bitmap = BitmapFactory.decodeStream(stream, null, decodeOptions);
				}
				catch (IOException e)
				{
				}
				// An IOException above leaves bitmap null, so unreadable and undecodable data take
				// the same branch.
				if (bitmap != null)
				{
					texture = Texture2D.createTextureWithProvider(BitmapTextureDataProvider.createWithBitmap(bitmap, BitmapTextureDataProvider.Format.AUTO), textureKey);
					return new Image(texture);
				}
				else
				{
					Log.tagD("InboxItem", "Incomprehensible icon: %s", key);
					// Bytes that cannot be decoded are evicted so the background fetch can replace
					// them instead of meeting the same data again.
					URLCache.getSharedCache().removeURLFromCache(urls[0]);
				}
			}
			boolean alreadyFetching;
			// Test-and-set under the lock so concurrent callers start only one fetch; meanwhile
			// the standard icon is returned and listeners learn of the real one by notification.
			synchronized (this)
			{
				alreadyFetching = this.fetchingIcon;
				if (!alreadyFetching)
				{
					this.fetchingIcon = true;
				}
			}
			if (!alreadyFetching)
			{
				final String thisKey = key;
				final int thisSize = size;
				Director.runOnBackgroundThread(() -> doFetchIcon(thisKey, thisSize));
			}
			return InboxItem.getStandardIcon(iconType);
		}
	}

	private void doFetchIcon(String key, int size)
	{
		URL[] urls = new URL[] { getExternalIconURLForSize(size) };
		// A null URL, from an item with only iconName or a malformed iconURL, means nothing to
		// download.
		if (urls[0] != null)
		{
			URL cachedDataURL = URLCache.getSharedCache().getFileURLForCachedDataForURL(urls, true);
			if (cachedDataURL != null)
			{
				Bitmap bitmap = null;
				BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
				decodeOptions.inScaled = false;
				try (InputStream stream = cachedDataURL.openStream())
				{
					bitmap = BitmapFactory.decodeStream(stream, null, decodeOptions);
				}
				catch (IOException e)
				{
				}
				if (bitmap != null)
				{
					key = "csinbox:" + key + ':' + size;
					Texture2D texture = Texture2D.createTextureWithProvider(BitmapTextureDataProvider.createWithBitmap(bitmap, BitmapTextureDataProvider.Format.AUTO), key);
					if (texture != null)
					{
						// Posted only when a texture was created; listeners can then call loadIcon
						// again and hit the texture cache.
						NotificationCenter.getDefaultCenter().postNotification(ICON_DID_CHANGE_NOTIFICATION, this);
					}
				}
			}
		}
		// Cleared on every path, failures included, so a later loadIcon can retry.
		fetchingIcon = false;
	}

	@Override
	public synchronized void loadContent()
	{
		// The flag, checked and set under the instance lock, keeps loads from overlapping;
		// doLoadContent clears it after the cache lookup so a later call can retry.
		if (!this.loading)
		{
			this.loading = true;
			Director.runOnBackgroundThread(() -> doLoadContent());
		}
	}
	/**
	 * Bounds are inclusive because after and before are strict: a given date equal to the
	 * expiration still counts as visible.
	 */
	public boolean isVisible(Date date)
	{
		if (this.expiration != null && date.after(this.expiration))
			return false;
		if (this.date != null && date.before(this.date))
			return false;
		return true;
	}

	private void doLoadContent()
	{
		URL[] urls = new URL[] { getContentURL() };
		byte[] data = URLCache.getSharedCache().getCachedDataForURL(urls, true);
		this.loading = false;
		if (data == null)
		{
			NotificationCenter.getDefaultCenter().postNotification(CONTENT_DID_FAIL_TO_LOAD_NOTIFICATION, this);
		}
		else
		{
			// The info map always carries the bytes and URL, and the headers only when the cache
			// returns them.
			Map<String, Object> info = new HashMap<>();
			info.put(CONTENT_KEY, data);
			info.put(URL_KEY, urls[0]);
			Map<String, String> headers = URLCache.getSharedCache().getCachedHeadersForURL(urls[0], true);
			if (headers != null)
			{
				info.put(CONTENT_HEADERS_KEY, headers);
			}
			NotificationCenter.getDefaultCenter().postNotification(CONTENT_DID_LOAD_NOTIFICATION, this, info);
		}
	}

	@Override
	public void setRead(boolean read)
	{
		// The local flag is set first, then the manager is told by messageID.
		this.read = read;
		InboxManager.getSharedManager().setInboxItemRead(messageID, this.read);
	}
	@Override
	public boolean getRead()
	{
		return read;
	}

	public boolean isCachingForbidden()
	{
		return false;
	}

	public void deleteItem()
	{
		InboxManager.getSharedManager().removeInboxItem(messageID);
	}

	SauronInboxItem(Dictionary item)
	{
		updateWithDictionary(item);
	}
	/**
	 * Fields stay unset here, with iconType DEFAULT from the initializer, until
	 * initWithStateLoader fills them.
	 */
	public SauronInboxItem(PLStateLoader loader)
	{
	}
	/**
	 * Sets the flag without telling the manager, unlike setRead.
	 */
	void setInitialReadValue(boolean isRead)
	{
		read = isRead;
	}
	/**
	 * PropertyListFetcher is tried first; for a string it cannot convert, a 'T' picks the
	 * date-time pattern, otherwise date-only. Locale.ROOT keeps parsing independent of device
	 * locale, while the default time zone applies. Unparseable or non-string input yields null.
	 */
	Date parseDate(Object obj)
	{
		Date result = PropertyListFetcher.convertToDate(obj, null);
		if (result == null && obj instanceof String)
		{
			SimpleDateFormat fmt;
			if (((String)obj).contains("T"))
			{
				fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
			}
			else
			{
				fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
			}
			try
			{
				result = fmt.parse((String)obj);
			}
			catch (ParseException e)
			{
				// result is null, all is well
			}
		}
		return result;
	}

	boolean updateWithDictionary(Dictionary item)
	{
		// Non-short-circuiting |= makes every setter run even after a change has already been
		// found.
		boolean modified = false;
		modified |= setSubject(PropertyListFetcher.convertToLocalizedString(item.getString("subject")));
        modified |= setSummary(PropertyListFetcher.convertToLocalizedString(item.getString("summary")));
        modified |= setContents(item.getDictionary("contents", false));
        setMessageID(item.getString("messageID", null));
        Date newDate = parseDate(item.get("date"));
        if (newDate == null)
        {
        	// A missing date keeps the item's date, or takes the current time if it has none.
        	newDate = date != null ? date : new Date();
        }
        modified |= setDate(newDate);
        modified |= setExpiration(parseDate(item.get("expiration")));
        if (this.getExpiration() == null && this.getDate() != null)
        {
        	// Defaults expiration to three days after date: 3*24*3600*1000 = 259,200,000 ms, which
        	// fits in an int before being added to the long.
        	modified |= setExpiration(new Date(this.getDate().getTime() + (3 * 24 * 3600 * 1000)));
        }
        boolean iconModified = false;
        iconModified |= setExternalIconName(item.getString("iconName", null));
        iconModified |= setExternalIconURL(item.getString("iconURL", null));
        modified |= iconModified;
        String iconName = item.getString("icon");
        IconType oldIconType = iconType;
        if ("default".equals(iconName))
        	iconType = IconType.DEFAULT;
        else
        	iconType = IconType.DEFAULT;
        // A changed iconType counts as an icon change, just like a new name or URL.
        iconModified |= oldIconType != iconType;
        modified |= iconModified;
        modified |= setContentName(item.getString("contentName"));
        boolean oldCachingForbidden = cachingForbidden;
		cachingForbidden = item.getBoolean("doNotCache");
		// A flip of doNotCache alone is enough to report the item as modified.
		modified |= oldCachingForbidden != cachingForbidden;
		
		if (iconModified)
		{
			// Posted on the main thread, whereas doFetchIcon posts from its background thread.
			Director.runOnMainThread("updateWithDictionary", () -> {
				NotificationCenter.getDefaultCenter().postNotification(ICON_DID_CHANGE_NOTIFICATION, this);
			});
		}
		return modified;
	}
	URL getContentURL()
	{
		return null;
	}
	URL getExternalIconURLForSize(int size)
	{
		// The same URL is returned for every size; a malformed string prints a stack trace and
		// yields null.
		if (this.iconURL == null)
		{
			return null;
		}
		else
		{
			try
			{
				return new URL(this.iconURL);
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
				return null;
			}
		}
	}

	@Override
	public void saveState(PLStateSaver saver)
	{
		saver.putString("subject", subject);
		saver.putString("summary", summary);
		// An encoding failure drops only the contents; the remaining keys are still written.
		try
		{
			saver.putEncodedDictionary("contents", contents);
		}
		catch (StateSaverException e)
		{
			// Ignored
		}
		saver.putDate("date", date);
		saver.putDate("expiration", expiration);
		saver.putString("messageID", messageID);
		// Stored as an ordinal, which initWithStateLoader range-checks on the way back.
		saver.putInt("icon", iconType.ordinal());
		saver.putString("iconName", iconName);
		saver.putString("iconURL", iconURL);
		saver.putString("contentName", contentName);
	}

	@Override
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException
	{
		subject = loader.getString("subject");
		summary = loader.getString("summary");
		date = loader.getDate("date");
		expiration = loader.getDate("expiration");
		contents = loader.getSavedDictionary("contents");
		// A missing date becomes the current time, matching updateWithDictionary.
		if (date == null)
		{
			date = new Date();
		}
		messageID = loader.getRequiredString("messageID");
		int icon = loader.getInt("icon");
		IconType[] values = IconType.values();
		// An ordinal outside 0..values.length-1 falls back to DEFAULT instead of throwing.
		if (icon < values.length && icon >= 0)
		{
			iconType = values[icon];
		}
		else
		{
			iconType = IconType.DEFAULT;
		}
		iconName = loader.getString("iconName");
		iconURL = loader.getString("iconURL");
		contentName = loader.getString("contentName");
	}
}
