package com.welronix.inbox;

import com.welronix.ui.Image;
import com.welronix.util.Dictionary;

import java.util.Date;

/**
 * This defines the interface that is used for showing an item in the user's inbox, which is
 * accessed by pressing the Inbox button.
 * <p>
 * An inbox item has a content (which is text or HTML shown in the game's text view), various headers
 * for that text, an icon, and some other info.
 * <p>
 * These items should be cached, and the {@link com.welronix.inbox.InboxManager}'s APIs treat
 * them as unique cached objects. Returning different instances for the same object can cause issues.
 */
public interface InboxItem {

    /**
     * Keys of the dictionary returned by getContents(). The URL and text keys are alternatives
     * chosen by the content type.
     */
    public static final String URL_KEY = "CSInboxItemURLKey";
    public static final String CONTENT_KEY = "CSInboxItemContentKey";
    /**
     * The value is a Dictionary of headers. It is present only when the content has headers.
     */
    public static final String CONTENT_HEADERS_KEY = "CSInboxItemContentHeadersKey";

    /**
     * This is posted when the content of this item has been loaded and is available.
     * <p>
     * {@link #getContents()} will be non-<code>null</code>.
     */
    public static final String CONTENT_DID_LOAD_NOTIFICATION = "CSInboxItemContentDidLoadNotification";

    /**
     * This is posted when the content of this item failed to load.
     */
    public static final String CONTENT_DID_FAIL_TO_LOAD_NOTIFICATION = "CSInboxItemContentDidFailToLoadNotification";

    /**
     * This is posted when the icon of this item is changed and is available
     */
    public static final String ICON_DID_CHANGE_NOTIFICATION = "CSInboxItemIconDidChangeNotification";

    /**
     * Transfers data from this item's content into a content dictionary describing the pre-determined shape of the item content.
     * <p>
     * The general shape of the data is:
     * <p>
     * <ul>
     * <li>If the content is <code>HTML</code>, then the output dictionary will have a {@link com.welronix.ui.URLImage} at
     * the key {@link #URL_KEY}.</li>
     * <li>If the content is <code>Text</code>, then the output dictionary will have a {@link java.lang.String} at
     * the key {@link #CONTENT_KEY}.</li>
     * <li>If the content has headers, then the output dictionary will have a {@link com.welronix.util.Dictionary} at
     * the key {@link #CONTENT_HEADERS_KEY}.
     * </ul>
     * <p>
     * All these items maybe nullified in the schema if they are not used.
     *
     * @return A dictionary holding content data according to a predetermined schema, or null if content is not available.
     */
    public Dictionary getContents();

    /**
     * Get the header for this message. It may be empty, but may not be null.
     *
     * @return the header for this message
     */
    public String getSubject();

    /**
     * Get the summary for this message.  This shouldn't be an empty string, but is possible
     * in the case of only giving the full contents.
     *
     * @return This message's summary
     */
    public String getSummary();

    /**
     * Return whether this message is considered to have been read.  Implementations must
     * support this because it is used to mark the message in the inbox as read/unread.
     *
     * @return true if the content of this message has been displayed to the user, and false if it's return that it hasn't
     */
    public boolean getRead();

    /**
     * Set whether this message is read or not.
     *
     * @param read true if the content of this message has been displayed to the user, and false if it's return that it hasn't
     */
    public void setRead(boolean read);

    /**
     * Return the expiration date for this message, or null if it never expires.
     *
     * @return the date (as a {@link java.util.Date}) for when this message expires or null if it never expires
     */
    public Date getExpiration();

    /**
     * Get the unique ID for this message.  Generally, this would be a unique ID associated with this message
     * from the service where it originally came from.
     *
     * @return the message string ID or UID
     */
    public String getMessageID();

    /**
     * Get the date associated with this message to be shown on the InboxRowView
     *
     * @return The date of the message
     */
    public Date getDate();

    /**
     * Pre-loads the content.
     */
    void loadContent();

    /**
     * Returns the loaded icon if it available, null otherwise.
     * The icon will be preloaded in memory.
     *
     * @param size the required size.
     * @return the loaded icon if it available, null otherwise.
     */
    Image loadIcon(int size);

    /**
     * Each constant carries the image file name that getStandardIcon loads.
     */
    enum IconType {
        DEFAULT("csmarketing_icon_generic.ctx");

        private String file;

        IconType(String file) {
            this.file = file;
        }

        public String getFileName() {
            return file;
        }
    }

    /**
     * Loads the icon through Image.getImage using the file name of the given type. Implementations
     * can use it as a fallback when loadIcon(int) has no icon to return.
     */
    static Image getStandardIcon(IconType type) {
        return Image.getImage(type.getFileName());
    }
}
