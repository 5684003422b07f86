/*
 * Keeps one server-delivered inbox message, built from a Dictionary by updateWithDictionary or
 * restored through initWithStateLoader, and written back by saveState. Each private setter reports
 * whether its field changed, and updateWithDictionary ORs these results into the value it returns.
 * loadIcon returns a texture it finds under a size-specific key. Otherwise it returns the standard
 * icon and starts one background fetch, which builds that texture and posts
 * CSInboxItemIconDidChangeNotification. loadContent fetches bytes on a background thread and
 * reports the outcome through NotificationCenter, while read state and deletion are passed on to
 * InboxManager by messageID.
 */
package com.welronix.sauron.inbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welronix.sauron.Sauron;
import com.welronix.sauron.URLCache;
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
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An InboxItem that is specially adapted to work with messages delivered by the Sauron server.
 */
public class SauronInboxItem implements PLSavable, InboxItem {
    /**
     * Key that setRead and deleteItem hand to InboxManager; setMessageID assigns it without
     * reporting any change.
     */
    private String messageID;
    private String summary;
    private String subject;
    private Dictionary contents;
    private Date date;
    private Date expiration;
    /**
     * Every branch in updateWithDictionary sets DEFAULT, so another value can only come from a
     * saved ordinal in initWithStateLoader.
     */
    private IconType iconType = IconType.DEFAULT;
    private String iconName;
    private String iconURL;
    private String contentName;
    /**
     * Set from the "doNotCache" key; in the shown code it only feeds the change flag returned by
     * updateWithDictionary.
     */
    private boolean cachingForbidden;

    /**
     * Set under the object lock in loadContent and cleared by doLoadContent after the cache lookup
     * returns, so only one load is queued until then.
     */
    private boolean loading;
    /**
     * Tested and set inside synchronized (this) in loadIcon and cleared at the end of doFetchIcon,
     * so a loadIcon call during a running fetch queues no second one.
     */
    private volatile boolean fetchingIcon;
    /**
     * Local copy of the read flag; setRead also forwards it to InboxManager, while
     * setInitialReadValue does not.
     */
    private boolean read;

    /**
     * Required for save file compatibility; not actually used.
     */
    public SauronInboxItem(PLStateLoader stateLoader) {
    }

    /**
     * @see com.welronix.sauron.inbox.InboxItem#getSubject()
     */
    @Override
    public String getSubject() {
        return subject;
    }

    /**
     * Null-tolerant equality: two nulls are equal, and a null first argument never equals a
     * non-null second. A non-null first argument defers to its equals, so ("a", null) gives false
     * for a String.
     */
    private boolean safeEquals(Object o1, Object o2) {
        return (o1 == null && o2 == null) || (o1 != null && o1.equals(o2));
    }

    /**
     * Like the other boolean setters, it assigns and returns true only when the value differs,
     * letting updateWithDictionary collect a change flag.
     */
    private boolean setSubject(String newSubject) {
        if (!safeEquals(subject, newSubject)) {
            subject = newSubject;
            return true;
        }
        return false;
    }

    /**
     * @see com.welronix.sauron.inbox.InboxItem#getSummary()
     */
    @Override
    public String getSummary() {
        return summary;
    }

    private boolean setSummary(String newSummary) {
        if (!safeEquals(summary, newSummary)) {
            // The stored text has every U+00C2 U+00A2 character pair collapsed to the single
            // character U+00A2; the equality test above compares the incoming text as given.
            summary = newSummary == null ? null : newSummary.replaceAll("\u00c2\u00a2", "\u00a2");
            return true;
        }
        return false;
    }

    /**
     * @see com.welronix.sauron.inbox.InboxItem#getContents()
     */
    @Override
    public Dictionary getContents() {
        return contents;
    }

    private boolean setContents(Dictionary newContents) {
        if (!safeEquals(contents, newContents)) {
            contents = newContents;
            return true;
        }
        return false;
    }

    /**
     * @see com.welronix.sauron.inbox.InboxItem#getMessageID()
     */
    @Override
    public String getMessageID() {
        return messageID;
    }

    private void setMessageID(String newMessageID) {
        messageID = newMessageID;
    }

    /**
     * @see com.welronix.sauron.inbox.InboxItem#getDate()
     */
    @Override
    public Date getDate() {
        return date;
    }

    private boolean setDate(Date newDate) {
        if (!safeEquals(date, newDate)) {
            date = newDate;
            return true;
        }
        return false;
    }

    /**
     * @see com.welronix.sauron.inbox.InboxItem#getExpiration()
     */
    @Override
    public Date getExpiration() {
        return expiration;
    }

    private boolean setExpiration(Date newDate) {
        if (!safeEquals(expiration, newDate)) {
            expiration = newDate;
            return true;
        }
        return false;
    }

    private boolean setContentName(String newContentName) {
        if (!safeEquals(contentName, newContentName)) {
            contentName = newContentName;
            return true;
        }
        return false;
    }

    private String getExternalIconName() {
        return iconName;
    }

    private boolean setExternalIconName(String newIconName) {
        if (!safeEquals(iconName, newIconName)) {
            iconName = newIconName;
            return true;
        }
        return false;
    }

    private String getExternalIconURL() {
        return iconURL;
    }

    private boolean setExternalIconURL(String newIconURL) {
        if (!safeEquals(iconURL, newIconURL)) {
            iconURL = newIconURL;
            return true;
        }
        return false;
    }

    /**
     * @see com.welronix.sauron.inbox.InboxItem#loadIcon(int)
     */
    @Override
    public Image loadIcon(int size) {
        String name = getExternalIconName();
        String url = getExternalIconURL();
        // With neither a name nor a URL there is nothing to fetch, so the standard icon is
        // returned and no background work is queued.
        if (name == null && url == null) {
            return InboxItem.getStandardIcon(iconType);
        }
        if (name == null) {
            // The URL then serves as the name part of the texture key.
            name = url;
        }

        // First see if we have the icon loaded enough to make a Texture2D
        String key = "csinbox:" + name + ':' + size;
        // Example: name "star" and size 64 give the key "csinbox:star:64". doFetchIcon builds the
        // same key, so a texture it creates is found here on a later call.
        Texture2D tex = Texture2D.getTextureForKey(key);
        if (tex != null) {
            return new Image(tex);
        }

        URL[] urls = new URL[] { getExternalIconURLForSize(size) };
        // Passes false here, while doFetchIcon makes the same lookup with true on a background
        // thread.
        URL file = URLCache.getSharedCache().getFileURLForCachedDataForURL(urls, false);
        if (file != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Stops BitmapFactory from scaling the bitmap for screen density, so the texture keeps
            // the image's stored pixel size.
            options.inScaled = false;
            // TODO: We probably should do this whole thing async
            Bitmap bitmap = null;
            try (InputStream is = file.openStream()) {
                bitmap = BitmapFactory.decodeStream(is, null, options);
            } catch (IOException e) {
                // Ignore, we'll just use the placeholder
            }
            if (bitmap != null) {
                tex = Texture2D.createTextureWithProvider(BitmapTextureDataProvider.createWithBitmap(bitmap, BitmapTextureDataProvider.Format.AUTO), key);
                return new Image(tex);
            }
            Log.tagD("InboxItem", "Incomprehensible icon: %s", name);
            // Might be better to remove only removeURLFromCache if it has
            // been *read*, rather than just decoded as a bitmap.
            URLCache.getSharedCache().removeURLFromCache(urls[0]);
        }
        boolean doFetch;
        // The check and the set happen under one lock, so two threads calling at once cannot both
        // queue a fetch.
        synchronized (this) {
            doFetch = !fetchingIcon;
            if (doFetch) {
                fetchingIcon = true;
            }
        }
        if (doFetch) {
            final String finalName = name;
            final int finalSize = size;
            Director.runOnBackgroundThread(() -> doFetchIcon(finalName, finalSize));
        }
        // The caller gets the placeholder now; a successful fetch posts the icon-changed
        // notification so the icon can be loaded again from the new texture.
        return InboxItem.getStandardIcon(iconType);
    }

    /**
     * Runs on a background thread that loadIcon queues; the URL is rebuilt here from the current
     * iconURL or iconName.
     */
    private void doFetchIcon(String name, int size) {
        URL[] urls = new URL[] { getExternalIconURLForSize(size) };
        // A null URL, from no icon source or a malformed one, skips straight to clearing
        // fetchingIcon.
        if (urls[0] != null) {
            URL file = URLCache.getSharedCache().getFileURLForCachedDataForURL(urls, true);
            if (file != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                Bitmap bitmap = null;
                try (InputStream is = file.openStream()) {
                    bitmap = BitmapFactory.decodeStream(is, null, options);
                } catch (IOException e) {
                    // Ignore, we'll just use the placeholder
                }
                if (bitmap != null) {
                    String key = "csinbox:" + name + ':' + size;
                    Texture2D tex = Texture2D.createTextureWithProvider(BitmapTextureDataProvider.createWithBitmap(bitmap, BitmapTextureDataProvider.Format.AUTO), key);
                    if (tex != null) {
                        // Posted from the background thread, unlike the main-thread post in
                        // updateWithDictionary.
                        NotificationCenter.getDefaultCenter().postNotification("CSInboxItemIconDidChangeNotification", this);
                    }
                }
            }
        }
        // Reached on every path, including a failed lookup or decode, so a later loadIcon can
        // queue another attempt.
        fetchingIcon = false;
    }

    /**
     * @see com.welronix.sauron.inbox.InboxItem#loadContent()
     */
    @Override
    public synchronized void loadContent() {
        if (!loading) {
            loading = true;
            Director.runOnBackgroundThread(() -> doLoadContent());
        }
    }

    /**
     * Visible when currentDate lies between date and expiration. Because after and before are
     * strict, a time exactly equal to either bound counts as visible, and a null bound is not
     * checked.
     */
    public boolean isVisible(Date currentDate) {
        if (expiration != null && currentDate.after(expiration)) {
            return false;
        }
        if (date != null && currentDate.before(date)) {
            return false;
        }
        return true;
    }

    private void doLoadContent() {
        URL[] urls = new URL[] { getContentURL() };
        byte[] data = URLCache.getSharedCache().getCachedDataForURL(urls, true);
        // Cleared before the notifications are posted, so a listener that gets the failure can
        // call loadContent again and have it queue a new load.
        loading = false;
        if (data == null) {
            NotificationCenter.getDefaultCenter().postNotification("CSInboxItemContentDidFailToLoadNotification", this);
        } else {
            // Listeners receive the raw bytes, the URL that was requested and, when the cache has
            // them, that URL's headers.
            Map<String, Object> userInfo = new HashMap<>();
            userInfo.put("CSInboxItemContentKey", data);
            userInfo.put("CSInboxItemURLKey", urls[0]);
            Map<String, String> headers = URLCache.getSharedCache().getCachedHeadersForURL(urls[0], true);
            if (headers != null) {
                userInfo.put("CSInboxItemContentHeadersKey", headers);
            }
            NotificationCenter.getDefaultCenter().postNotification("CSInboxItemContentDidLoadNotification", this, userInfo);
        }
    }

    /**
     * @see com.welronix.sauron.inbox.InboxItem#setRead(boolean)
     */
    @Override
    public void setRead(boolean read) {
        this.read = read;
        InboxManager.getSharedManager().setInboxItemRead(messageID, read);
    }

    /**
     * @see com.welronix.sauron.inbox.InboxItem#getRead()
     */
    @Override
    public boolean getRead() {
        return read;
    }

    public void deleteItem() {
        InboxManager.getSharedManager().removeInboxItem(messageID);
    }

    /**
     * Builds an item straight from a server dictionary; updateWithDictionary's return value is not
     * used here.
     */
    SauronInboxItem(Dictionary item) {
        updateWithDictionary(item);
    }

    /**
     * Sets the flag without telling InboxManager, unlike setRead.
     */
    void setInitialReadValue(boolean r) {
        read = r;
    }

    /**
     * Tries PropertyListFetcher.convertToDate first. A String it cannot convert is parsed with
     * "yyyy-MM-dd'T'HH:mm:ss" if it contains a "T", else with "yyyy-MM-dd", in the default time
     * zone. Anything that still fails gives null.
     */
    Date parseDate(Object obj) {
        Date d = PropertyListFetcher.convertToDate(obj, null);
        if (d == null && obj instanceof String) {
            DateFormat format;
            if (((String)obj).contains("T")) {
                format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
            } else {
                format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            }
            try {
                d = format.parse((String)obj);
            } catch (ParseException e) {
                d = null;
            }
        }
        return d;
    }

    /**
     * Returns true if any tracked field changed; messageID is overwritten without counting. The
     * variable visibilityChanged is reused as the result of each step, then ORed into
     * contentChanged.
     */
    boolean updateWithDictionary(Dictionary item) {
        boolean contentChanged = false;
        boolean visibilityChanged = setSubject(PropertyListFetcher.convertToLocalizedString(item.getString("subject")));
        contentChanged = contentChanged || visibilityChanged;

        visibilityChanged = setSummary(PropertyListFetcher.convertToLocalizedString(item.getString("summary")));
        contentChanged = contentChanged || visibilityChanged;

        visibilityChanged = setContents(item.getDictionary("contents", false));
        contentChanged = contentChanged || visibilityChanged;
        
        setMessageID(item.getString("messageID", null));

        Date newDate = parseDate(item.get("date"));
        if (newDate == null) {
            newDate = date != null ? date : new Date();
        }
        visibilityChanged = setDate(newDate);
        contentChanged = contentChanged || visibilityChanged;
        visibilityChanged = setExpiration(parseDate(item.get("expiration")));
        contentChanged = contentChanged || visibilityChanged;

        if (getExpiration() == null && getDate() != null) {
            // If messages don't specify an expiration date, make it 3 days
            Date newExpiration = new Date(getDate().getTime() + (24 * 60 * 60 * 1000 * 3));
            visibilityChanged = setExpiration(newExpiration);
            contentChanged = contentChanged || visibilityChanged;
        }
        visibilityChanged = setExternalIconName(item.getString("iconName", null));
        boolean iconURLChanged = setExternalIconURL(item.getString("iconURL", null));
        // A change to either the icon name or the icon URL counts toward iconChanged below.
        visibilityChanged = iconURLChanged || visibilityChanged;
        contentChanged = contentChanged || visibilityChanged;

        String iconType = item.getString("icon");
        IconType old = this.iconType;
        // Both branches give DEFAULT, so the comparison below only sees a difference when the
        // previous value came from a saved ordinal.
        if ("default".equals(iconType)) {
            this.iconType = IconType.DEFAULT;
        } else {
            // Right now, we only have one built-in icon
            this.iconType = IconType.DEFAULT;
        }
        boolean iconChanged = visibilityChanged || old != this.iconType;
        contentChanged = contentChanged || iconChanged;

        visibilityChanged = setContentName(item.getString("contentName"));
        contentChanged = contentChanged || visibilityChanged;

        
        boolean oldCachingForbidden = cachingForbidden;
        cachingForbidden = item.getBoolean("doNotCache");

        visibilityChanged = oldCachingForbidden != cachingForbidden;
        contentChanged = contentChanged || visibilityChanged;

        if (iconChanged) {
            // Posted through the main thread, labelled "updateWithDictionary", whenever an icon
            // source or the icon type changed.
            Director.runOnMainThread("updateWithDictionary", () -> NotificationCenter.getDefaultCenter().postNotification("CSInboxItemIconDidChangeNotification", SauronInboxItem.this));
        }
        
        // A missing or unparseable date keeps the existing date, or the current time if there is
        // none; this guarantees the field is set.
        if (date == null) {
            // Make sure the date's set before we save
            date = new Date();
        }

        return contentChanged;
    }

    /**
     * iconURL wins and ignores size. Otherwise the URL is the server base plus "icons/" + size +
     * "/" + iconName: size 64 and name "star" give base + "icons/64/star". A malformed result, or
     * no source at all, gives null.
     */
    URL getExternalIconURLForSize(int size) {
        if (iconURL != null) {
            try {
                return new URL(iconURL);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }
        } else if (iconName != null) {
            try {
                return new URL(Sauron.getServerBaseURL() + "icons/" + size + "/" + iconName);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    URL getContentURL() {
        return null;
    }

    /**
     * Writes the same ten keys that initWithStateLoader reads. A failure to encode contents is
     * swallowed, so the keys after it are still written.
     */
    @Override
    public void saveState(PLStateSaver stateSaver) {
        stateSaver.putString("subject", subject);
        stateSaver.putString("summary", summary);
        try {
            stateSaver.putEncodedDictionary("contents", contents);
        } catch (StateSaverException ex) {
        }
        stateSaver.putDate("date", date);
        stateSaver.putDate("expiration", expiration);
        stateSaver.putString("messageID", messageID);
        // Stored as the enum ordinal; initWithStateLoader turns an out-of-range value back into
        // DEFAULT.
        stateSaver.putInt("icon", iconType.ordinal());
        stateSaver.putString("iconName", iconName);
        stateSaver.putString("iconURL", iconURL);
        stateSaver.putString("contentName", contentName);
    }

    @Override
    public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
        subject = stateLoader.getString("subject");
        summary = stateLoader.getString("summary");
        date = stateLoader.getDate("date");
        expiration = stateLoader.getDate("expiration");
        contents = stateLoader.getSavedDictionary("contents");
        if (date == null) {
            // Make sure the date's set before we save
            date = new Date();
        }
        // Only messageID is read with getRequiredString; every other key uses a plain getter.
        messageID = stateLoader.getRequiredString("messageID");
        int iconOrd = stateLoader.getInt("icon");
        IconType[] types = IconType.values();
        // An ordinal such as -1, or one equal to or above values().length, falls back to DEFAULT
        // instead of indexing outside the array.
        if (iconOrd >= types.length || iconOrd < 0) {
            iconType = IconType.DEFAULT;
        } else {
            iconType = types[iconOrd];
        }
        iconName = stateLoader.getString("iconName");
        iconURL = stateLoader.getString("iconURL");
        contentName = stateLoader.getString("contentName");
    }

    public boolean isCachingForbidden() {
        return false;
    }
}
