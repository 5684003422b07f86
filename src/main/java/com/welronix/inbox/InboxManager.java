/*
 * Keeps the inbox message list in sync with the "inbox" section of the cached remote configuration
 * and persists it along with a per-message read list. The singleton constructor loads both from
 * Store and registers three things: a pause hook that writes whatever is dirty, a resume hook that
 * checks mail, and an observer for new configuration. Each check runs updateInboxItems, which
 * merges, expires, drops and sorts items, prunes the read list, refreshes the unread count and the
 * URL cache, and posts INBOX_ITEMS_CHANGED_NOTIFICATION on the main thread. Prefix items supplied
 * from outside appear ahead of stored items but are not saved.
 */
package com.welronix.inbox;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.URLCache;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.layout.Layout;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.system.time.TimeManager;
import com.welronix.system.time.Timestamp;
import com.welronix.ui.Director;
import com.welronix.util.ConfigManager;
import com.welronix.util.Dictionary;
import com.welronix.util.Insets;
import com.welronix.util.Log;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListFetcher;
import com.welronix.util.PropertyListWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * This class manages a list of inbox items.
 * <p>
 * Inbox items keep track of their unique ID (assigned by the messaging service); the read and deleted
 * status of each message is kept in a local read list.
 * <p>
 * The InboxManager is built to notify listeners whenever the list of inbox messages has been updated via
 * checking mail.  Listeners can register themselves with {@link NotificationCenter}
 *
 */
public class InboxManager {

    /**
     * The {@link #getInboxItems()} method's return value has changed.
     */
    public static final String INBOX_ITEMS_CHANGED_NOTIFICATION = "CSInboxManagerInboxItemsChangedNotification";

    /**
     * The {@link #getUnreadCount()} method's return value has changed.
     */
    public static final String UNREAD_COUNT_CHANGED_NOTIFICATION = "CSInboxManagerUnreadCountChangedNotification";

    // These should be called on the main thread
    /**
     * Notification posted whenever the {@link InboxViewController} will be displayed.
     */
    public final static String INBOX_VIEW_WILL_APPEAR_NOTIFICATION = "CSInboxManagerInboxViewWillAppearNotification";
    /**
     * Notification posted whenever the {@link InboxViewController} has hidden.
     */
    public final static String INBOX_VIEW_DID_DISAPPEAR_NOTIFICATION = "CSInboxManagerInboxViewDidDisappearNotification";

    /**
     * Store keys for the serialized read list and the serialized item list.
     */
    private final static String INBOX_READLIST_STORE = "CSInboxReadlist";
    private final static String INBOX_ITEMS_STORE = "CSInboxItems";

    private static InboxManager sharedManager;

    /**
     * Retrieve the singleton for InboxManager
     *
     * @return the singleton of the InboxManager
     */
    public static InboxManager getSharedManager() {
        // The flag lets checkForMailNow run outside the lock, and only for the call that created
        // the instance.
        boolean checkMail = false;
        synchronized (InboxManager.class) {
            if (sharedManager == null) {
                sharedManager = new InboxManager();
                checkMail = true;
            }
        }

        if (checkMail) {
            sharedManager.checkForMailNow();
        }
        return sharedManager;
    }

    /**
     * removeInboxItem, cleanInboxItems and updateInboxItems swap in a new list rather than change
     * this list in place.
     */
    private List<SauronInboxItem> items = new ArrayList<>();
    /**
     * A caller-supplied list placed before the stored items. It is not persisted and is not
     * touched by expiry or cleanup.
     */
    private List<? extends InboxItem> prefixItems = new ArrayList<>();
    private int unreadCount;
    private String FAMURL;
    private long timeOffset;
    /**
     * Maps message ID to a dictionary holding "read" and "deleted" booleans. It keeps deleted
     * messages from being re-added and restores read state when items are loaded.
     */
    private Dictionary readList;
    /**
     * The row height minus vertical padding, used to choose which icon URL to cache. For example,
     * a height of 80 with top and bottom padding of 10 each gives 60.
     */
    private int iconSize;
    /**
     * Each flag is set when its data changes and cleared only after a successful write in the
     * pause hook. A failed write keeps it set for the next pause.
     */
    private boolean inboxItemsDirty, readListDirty;

    /**
     * When one list is empty, the other is returned as is, without a copy. A new combined list is
     * built only when both have entries, so callers should treat the result as read-only.
     */
    public List<? extends InboxItem> getInboxItems() {
        if (prefixItems.size() == 0)
            return items;
        else if (items.size() == 0)
            return prefixItems;
        else {
            List<InboxItem> result = new ArrayList<>(prefixItems);
            result.addAll(items);
            return result;
        }
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setFAMURL(String FAMURL) {
        this.FAMURL = FAMURL;
    }

    public String getFAMURL() {
        return FAMURL;
    }

    public long getTimeOffset() {
        return timeOffset;
    }

    public void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
    }

    /**
     * Replacing the prefix items changes both the visible list and the unread count, so both are
     * refreshed.
     */
    public void setPrefixItems(List<? extends InboxItem> prefixItems) {
        this.prefixItems = prefixItems;
        updateUnreadCount();
        NotificationCenter.getDefaultCenter().postNotificationOnMainThread(INBOX_ITEMS_CHANGED_NOTIFICATION, this);
    }

    /**
     * The count is taken under the lock, and the notification is posted on the main thread only
     * when the value differs. For example, going from 2 unread to 1 posts it, while recounting to
     * the same 2 does not.
     */
    public void updateUnreadCount() {
        int count = 0;
        synchronized (this) {
            for (InboxItem item : getInboxItems()) {
                if (!item.getRead())
                    ++count;
            }
        }
        boolean changed = (count != unreadCount);
        unreadCount = count;
        if (changed) {
            Director.runOnMainThread("updateUnreadCount", () -> NotificationCenter.getDefaultCenter().postNotification(UNREAD_COUNT_CHANGED_NOTIFICATION, InboxManager.this));
        }
    }

    /**
     * Remove an inbox item from the local database and update the shared database
     * so that this item won't be posted again.
     *
     * @param messageDBID
     */
    void removeInboxItem(String messageDBID) {
        // The read-list entry is marked deleted before the item is removed, so later mail checks
        // skip this ID even though the configuration still lists it.
        Dictionary rli = getReadListEntry(messageDBID);
        rli.putBoolean("deleted", true);
        readListDirty = true;
        synchronized (this) {
            int size = items.size();
            int idx = -1;
            for (int i = 0; i < size; ++i) {
                if (items.get(i).getMessageID().equals(messageDBID)) {
                    idx = i;
                    break;
                }
            }
            if (idx != -1) {
                // A fresh list replaces items, so any caller still iterating the old reference is
                // unaffected.
                List<SauronInboxItem> is = new Vector<>(items);
                is.remove(idx);
                items = is;
                inboxItemsDirty = true;
                NotificationCenter.getDefaultCenter().postNotificationOnMainThread(INBOX_ITEMS_CHANGED_NOTIFICATION, this);
            }
        }
    }

    /**
     * Set whether an inbox item has been read or not. This will update the entry in the shared
     * database to reflect the read/unread state.
     * <p>
     * If the state changed, unreadCount will be updated and {@link #UNREAD_COUNT_CHANGED_NOTIFICATION}
     * will be posted.
     *
     * @param messageDBID The ID assigned by the messaging service
     * @param read        whether or not the content of the message has been displayed
     */
    void setInboxItemRead(String messageDBID, boolean read) {
        // The read list is updated and the count recomputed only when the stored flag actually
        // changes.
        Dictionary rli = getReadListEntry(messageDBID);
        if (rli.getBoolean("read") != read) {
            rli.putBoolean("read", read);
            readListDirty = true;
            updateUnreadCount();
        }
    }

    private InboxManager() {
        // The row layout fixes the icon size used by cleanCache.
        Dictionary inboxUIDict = Layout.getDefaultProperties().getChildDictionary("marketing.InboxView.InboxRowView", true);
        iconSize = inboxUIDict.getInt("height");
        Insets padding = inboxUIDict.getInsets("padding");
        iconSize -= (int) (padding.top + padding.bottom);

        try {
            // When the current store has no data under the key, Store.upgradeFromPreviousFramework
            // is tried before giving up.
            byte[] data = Store.readData(INBOX_READLIST_STORE);
            if (data == null) {
                data = Store.upgradeFromPreviousFramework(INBOX_READLIST_STORE);
            }
            if (data != null) {
                readList = (Dictionary) new PropertyList(data).getRootObject();
            }

            data = Store.readData(INBOX_ITEMS_STORE);
            if (data == null) {
                data = Store.upgradeFromPreviousFramework(INBOX_ITEMS_STORE);
            }
            if (data != null) {
                // Whenever a class named in the data cannot be instantiated, the decoder is handed
                // a new InboxSaverHelper. The remaining callbacks do nothing.
                PLStateLoader.Delegate delegate = new PLStateLoader.Delegate() {
                    @Override
                    public PLSavable cannotInstantiateObject(PLStateLoader stateLoader, String objectClassName) throws StateSaverException {
                        return new InboxSaverHelper();
                    }

                    @Override
                    public Class<? extends PLSavable> cannotDecodeObject(PLStateLoader stateLoader, String objectClassName) throws StateSaverException {
                        return null;
                    }

                    @Override
                    public PLSavable didDecodeObject(PLStateLoader stateLoader, PLSavable object) throws StateSaverException {
                        return null;
                    }

                    @Override
                    public void didFinishDecoding(PLStateLoader loader) throws StateSaverException {
                    }

                    @Override
                    public void willFinishDecoding(PLStateLoader loader) throws StateSaverException {
                    }

                    @Override
                    public void willReplaceObject(PLStateLoader stateLoader, PLSavable oldObject, PLSavable newObject) throws StateSaverException {
                    }
                };
                InboxSaverHelper loaded = (InboxSaverHelper) PLStateLoader.decodeObjectWithData(data, 0, data.length, delegate);
                items = loaded.items;
            }
        } catch (Exception e) {
            // A failure part-way through is logged and leaves whatever was loaded so far. The null
            // checks below fill in empty defaults.
            Log.tagE("InboxManager", "Caught exception loading inbox", e);
        }

        if (readList == null)
            readList = new Dictionary();
        if (items == null)
            items = new ArrayList<>();

        // Read flags are copied from the read list into the loaded items, because the items
        // themselves are saved without read state being taken from them here.
        for (SauronInboxItem item : items) {
            String id = item.getMessageID();
            Dictionary rli = readList.getDictionary(id, true);
            if (rli.getBoolean("read"))
                item.setInitialReadValue(true);
        }
        updateUnreadCount();
        // Saving happens only when the app pauses and only for data marked dirty, so changes made
        // since the last pause are lost if the process ends without pausing.
        ConcreteApplication.getConcreteApplication().runBeforePause(() -> {
            if (inboxItemsDirty) {
                InboxSaverHelper saverHelper = new InboxSaverHelper();
                saverHelper.items = items;
                byte[] data = null;
                try {
                    data = PLStateSaver.encodedDataWithRootObject(saverHelper);
                    Store.writeData(data, INBOX_ITEMS_STORE);
                    inboxItemsDirty = false;
                } catch (StateSaverException e) {
                    e.printStackTrace();
                }
            }
            if (readListDirty) {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    PropertyListWriter.writeObjectToStream(readList, baos);
                    Store.writeData(baos.toByteArray(), INBOX_READLIST_STORE);
                    readListDirty = false;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // Mail is checked again on every resume, using whatever configuration is cached at that
        // moment.
        ConcreteApplication.getConcreteApplication().runBeforeResume(this::checkForMailNow);

        // New remote configuration triggers remoteConfigLoaded through the notification center.
        NotificationCenter.getDefaultCenter().addObserver(this, "remoteConfigLoaded", "ConfigManagerNewConfigLoaded", null);
        String appName = AppInstanceInfo.getCurrentAppInstanceInfo().getAppName();
        setFAMURL("http://www.studio.example/redir/" + appName + "_android_concrete.html");
    }

    public void checkForMailNow() {
        remoteConfigLoaded(null);
    }

    /**
     * The notification argument is ignored. Without an inbox section nothing changes, not even
     * cleanup.
     */
    private void remoteConfigLoaded(Notification notification) {
        Dictionary config = ConfigManager.getCachedConfiguration();
        Dictionary inbox = config.getDictionary("inbox", false);
        if (inbox != null) {
            updateInboxItems(inbox);
        }

    }

    /**
     * Scans prefix and stored items alike and keeps the unread item with the latest date. It
     * returns null when all items are read.
     */
    private InboxItem getNewestUnreadMessage() {
        InboxItem res = null;
        for (InboxItem item : getInboxItems()) {
            if (item.getRead())
                continue;
            if (res == null || item.getDate().compareTo(res.getDate()) > 0)
                res = item;
        }
        return res;
    }

    /**
     * Update our inbox items and read list with the data from the store list.
     * Any posted notification will be in the main thread.
     *
     * @param dictWithStoreItems
     */
    private void updateInboxItems(Dictionary dictWithStoreItems) {
        // A missing "messages" list returns before any cleanup, so the existing items and read
        // list stay as they are.
        List<?> storeItems = dictWithStoreItems.getList("messages");
        if (storeItems == null) {
            return;         // No messages from store
        }

        Set<String> idsSeen = new HashSet<>(storeItems.size());
        // Server time plus the configured offset gives the moment used to test visibility.
        long currentDate = TimeManager.getInstance().currentTimeMillis(TimeManager.getInstance().anySourceForTimestampType(Timestamp.TimestampType.SERVER_TIME));
        Date now = new Date(timeOffset + currentDate);
        boolean updatedItems = false;
        List<SauronInboxItem> newItems = null;

        for (Object curItemObj : storeItems) {
            Dictionary curItem = PropertyListFetcher.convertToDictionary(curItemObj, null);
            if (curItem == null)
                continue;

            // Entries without a messageID are skipped, and because they never reach idsSeen they
            // cannot keep anything alive.
            String messageDBID = curItem.getString("messageID");
            if (messageDBID == null) {
                Log.tagD("InboxManager", "Illegal message; missing messageID. message = %s", curItem);

                continue;      // Compatibility: ID is required
            }
            idsSeen.add(messageDBID);

            // For a known ID, the item is updated in place. If it is no longer visible, it is
            // removed by copy and its ID is taken out of idsSeen, so cleanReadList also drops its
            // read entry.
            synchronized (this) {
                int size = items.size();
                int index = -1;
                for (int i = 0; i < size; ++i) {
                    if (items.get(i).getMessageID().equals(messageDBID)) {
                        index = i;
                        break;
                    }
                }
                if (index != -1) {
                    SauronInboxItem iitem = items.get(index);
                    updatedItems = iitem.updateWithDictionary(curItem) || updatedItems;
                    // If this is an expired item, remove it
                    if (!iitem.isVisible(now)) {
                        idsSeen.remove(messageDBID);
                        List<SauronInboxItem> is = new ArrayList<>(items);
                        is.remove(index);
                        items = is;
                        updatedItems = true;
                    }
                    continue;
                }
            }

            // For an unknown ID, entries marked deleted are skipped, and so are new items that are
            // already invisible. The list is still allocated before that check, so it can end up
            // empty.
            Dictionary readListInfo = readList.getDictionary(messageDBID, true);
            if (readListInfo.getBoolean("deleted")) {
                continue;       // This was deleted
            } else {
                // new item
                if (newItems == null) {
                    newItems = new Vector<>();
                }
                SauronInboxItem iitem = new SauronInboxItem(curItem);
                // Don't add items that have already expired
                if (!iitem.isVisible(now))
                    continue;
                newItems.add(iitem);
                updatedItems = true;
            }
        }

        // New items are placed ahead of the existing ones, and the list is re-sorted newest first
        // only when something changed. An empty new list with no updates just yields a copy of the
        // current items.
        if (newItems != null || updatedItems) {
            if (newItems == null) {
                // Create a copy of the list so that sorting doesn't modify the current one
                newItems = new ArrayList<>(items);
            } else {
                newItems.addAll(items);
            }
            if (updatedItems) {
                // Sort newest to oldest
                Collections.sort(newItems, (lhs, rhs) -> rhs.getDate().compareTo(lhs.getDate()));
            }
            items = newItems;
        }

        // Stored items whose ID did not appear in this check are dropped. Prefix items are not
        // affected.
        boolean removedItems = cleanInboxItems(idsSeen);
        boolean inboxItemsChanged = updatedItems || removedItems;

        inboxItemsDirty = inboxItemsDirty || inboxItemsChanged;
        // The read list is pruned to the seen IDs on every check, even when the items did not
        // change.
        cleanReadList(idsSeen);
        if (inboxItemsChanged)
            updateUnreadCount();
        if (inboxItemsChanged) {
            // The cache's required URLs are recomputed only when the item list changed.
            cleanCache();
            Director.runOnMainThread("updateInboxItems", () -> NotificationCenter.getDefaultCenter().postNotification(INBOX_ITEMS_CHANGED_NOTIFICATION, InboxManager.this));
        }
    }

    /**
     * Remove any inbox items that have a message id not in the seen list.
     *
     * @param idsSeen The IDs gathered while checking mail
     * @return true if items were removed from the list, false otherwise
     */
    private boolean cleanInboxItems(Set<String> idsSeen) {
        // Removal candidates are collected by identity first, and the list is then replaced with a
        // filtered copy under the lock.
        List<SauronInboxItem> toRemove = null;
        for (SauronInboxItem item : items) {
            String id = item.getMessageID();
            if (!idsSeen.contains(id)) {
                if (toRemove == null) {
                    toRemove = new ArrayList<>();
                }
                toRemove.add(item);
            }
        }

        if (toRemove != null) {
            // Use copy-on-write
            synchronized (this) {
                List<SauronInboxItem> newItems = new ArrayList<>(items);
                newItems.removeAll(toRemove);
                items = newItems;
            }
        }

        return toRemove != null;
    }

    /**
     * Remove any items from the readList that don't have a message id in the seen list.
     *
     * @param idsSeen The IDs gathered while checking mail
     */
    private void cleanReadList(Set<String> idsSeen) {
        // Keys are gathered first and removed afterward, so the key set is never changed while it
        // is being iterated.
        synchronized (readList) {
            List<String> toRemove = null;
            for (Object key : readList.keySet()) {
                if (!idsSeen.contains(key)) {
                    if (toRemove == null) {
                        toRemove = new ArrayList<>();
                    }
                    toRemove.add((String) key);
                }
            }
            if (toRemove != null) {
                for (String key : toRemove) {
                    readList.remove(key);
                }
                readListDirty = true;
            }
        }
    }

    /**
     * The required set is rebuilt from scratch: the icon URL for iconSize for each item, plus the
     * content URL unless the item forbids caching. The set removes duplicate URLs before they are
     * handed to the cache.
     */
    private void cleanCache() {
        URLCache cache = URLCache.getSharedCache();
        Set<URL> urls = new HashSet<>();
        for (SauronInboxItem item : items) {
            URL icon = item.getExternalIconURLForSize(iconSize);
            if (icon != null) {
                urls.add(icon);
            }
            if (!item.isCachingForbidden()) {
                URL content = item.getContentURL();
                if (content != null) {
                    urls.add(content);
                }
            }
        }
        cache.clearRequiredURLs();
        for (URL url : urls) {
            cache.addRequiredURLToCache(url);
        }
    }

    /**
     * A missing entry is created and stored right away, so changes made to the returned dictionary
     * are kept in readList.
     */
    private Dictionary getReadListEntry(String messageDBID) {
        Dictionary curEntry = readList.getDictionary(messageDBID, false);
        if (curEntry == null) {
            curEntry = new Dictionary();
            readList.putDictionary(messageDBID, curEntry);
        }
        return curEntry;
    }

    /**
     * The root object for the saved item list, which is written and read under the key "i".
     */
    private static class InboxSaverHelper implements PLSavable {
        public List<SauronInboxItem> items;

        public InboxSaverHelper() {
        }

        public InboxSaverHelper(PLStateLoader stateLoader) {
        }

        @Override
        public void saveState(PLStateSaver stateSaver) throws StateSaverException {
            stateSaver.putEncodedList("i", items);
        }

        @Override
        public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException {
            items = stateLoader.getRequiredList("i");
        }
    }
}
