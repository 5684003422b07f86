/*
 * Dispatches named notifications to registered observers by calling a handler method that takes a
 * Notification, holding observers and senders only through weak references. addObserver files each
 * Row in observerLookupTable and in one of four dispatch tables, chosen by whether a name and a
 * sender were given. postNotification copies the matching rows under the center's lock and invokes
 * them after releasing it. removeObserver finds an observer's rows through observerLookupTable,
 * and removeRow unlinks each one. When an observer or sender is garbage collected, a static
 * cleanup thread takes its reference from a shared queue and removes the row under the same lock.
 */
package com.welronix.util;

import com.welronix.ui.Director;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The NotificationCenter allows objects to register listeners
 * for certain notifications, then be notified, via reflection,
 * when those get posted.  This also allows for objects not to be
 * retained by notifications, so that if it is the only thing that
 * is strongly holding a reference, it will be GC'd.
 *
 */
public class NotificationCenter
{
    /**
     * The only instance: the constructor is private and this is its only call, so the cleanup
     * thread's lock on defaultCenter is the same monitor that addObserver, postNotification and
     * removeObserver take as this.
     */
    private static final NotificationCenter defaultCenter = new NotificationCenter();

    /**
     * Callback form of an observer, which addObserver(String, Object, NotificationRunnable) wraps
     * so it is reached by the same reflective path as method observers.
     */
    public interface NotificationRunnable {
        public void run(Notification notification);
    }
    
    /**
     * Receives each RowWeakReference once its referent has been garbage collected; every Row
     * shares it, and the cleanup thread started below drains it.
     */
    private static ReferenceQueue<Object> cleanupQueue = new ReferenceQueue<Object>();

    /**
     * Carries the Row it belongs to, so a dequeued reference leads straight to its row without
     * searching any table.
     */
    private static class RowWeakReference extends WeakReference<Object>
    {
        public Row row;

        public RowWeakReference(Object o, Row row)
        {
            super(o, cleanupQueue);
            this.row = row;
        }
    }

    /**
     * Starts one thread at class initialization that blocks on cleanupQueue and removes the row of
     * each collected observer or sender; an interrupt is ignored and the loop resumes.
     */
    static
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (true)
                {
                    try
                    {
                        // remove() blocks until a reference is enqueued; the cast holds because
                        // RowWeakReference is the only reference created with cleanupQueue.
                        RowWeakReference ref = (RowWeakReference) cleanupQueue.remove();

                        // removeRow takes no lock of its own, so the thread must hold the same
                        // monitor the public methods use before touching the tables.
                        synchronized (defaultCenter)
                        {
                            defaultCenter.removeRow(ref.row);
                        }
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
        }, "Notification Table Cleanup Thread").start();
    }

    /**
     * Gives a NotificationRunnable a method named run taking a Notification, which is what the
     * String form of addObserver looks up by reflection.
     */
    private static class RunnableWrapper
    {
        NotificationRunnable runnable;
        
        public RunnableWrapper(NotificationRunnable r) {
            runnable = r;
        }
        
        public void run(Notification notification) {
            runnable.run(notification);
        }
    }
    
    /**
     * One registration: a weak observer, the handler Method, and optional name and sender filters,
     * where a null name or a null sender matches any.
     */
    private static class Row
    {
        /**
         * Set by removeRow and checked in post, so a row removed after postNotification copied it
         * is not invoked.
         */
        boolean removed;
        WeakReference<Object> observer;
        Method selector;
        String name;
        WeakReference<Object> sender;

        public Row(Object observer, Method selector, String name, Object sender)
        {
            this.observer = new RowWeakReference(observer, this);
            this.selector = selector;
            this.name = name;
            // A null sender stays a null field rather than a reference to null; removeObserver and
            // removeRow use this to tell an any-sender row from one whose sender was collected.
            this.sender = (sender == null) ? null : new RowWeakReference(sender, this);
        }

        public void setRemoved()
        {
            removed = true;
        }

        /**
         * Exceptions from the call are caught here, reported to Crashlytics with the notification
         * name under last_notification, logged, and then passed to Assert.
         */
        public void post(Notification notification)
        {
            if (removed)
            {
                return;
            }

            // A collected observer is left for the cleanup thread to remove
            Object observer = this.observer.get();

            if (observer != null)
            {
                try
                {
                    selector.invoke(observer, notification);
                }
                catch (InvocationTargetException e)
                {
                    // invoke wraps whatever the handler threw, so the cause is reported; the
                    // wrapper itself is kept only when it has no cause.
                    Throwable realError = e;
                    if (realError.getCause() != null)
                    {
                        realError = realError.getCause();
                    }
                    FirebaseCrashlytics.getInstance().setCustomKey("last_notification", notification.getName());
                    FirebaseCrashlytics.getInstance().log("Exception raised during posting of " + notification);
                    FirebaseCrashlytics.getInstance().recordException(realError);
                    
                    Log.tagE("NotificationCenter", "Exception raised during notification post", realError);

                    Assert.isTrue(false, "Exception raised during posting of %s", notification);
                }
                catch (Exception e)
                {
                    // Reached when invoke itself fails, such as for access or argument errors,
                    // before the handler runs.
                    FirebaseCrashlytics.getInstance().setCustomKey("last_notification", notification.getName());
                    FirebaseCrashlytics.getInstance().log("Exception raised during posting of " + notification);
                    FirebaseCrashlytics.getInstance().recordException(e);

                    Log.tagE("NotificationCenter", "Exception raised trying to invoke notification target", e);

                    Assert.isTrue(false, "Exception raised trying to post %s", notification);
                }
            }
        }
    }

    /*
     * This is a map that, given an observer, returns a list of rows in which
     * that object is an observer.  This is used when removing an object
     * so we don't have to iterate through the entire table.
     */
    private final WeakIdentityHashMap<Object, List<Row>> observerLookupTable = new WeakIdentityHashMap<>();


    /**
     * Rows with neither a name nor a sender; every posted notification is delivered to them.
     */
    private final List<Row> noNameNoSender = new ArrayList<Row>();
    
    /*
     * This is a map that is used to hold rows where the sender was not set,
     * keyed by notification name.  It does not need to be a 
     * weak hash map because the rows hold weak references to the objects 
     * they observe, and the cleanup thread will remove the rows when the 
     * observed objects have been GC'd
     */
    private final HashMap<String, List<Row>> noSenderTable = new HashMap<>();
    
    /*
     * This is a map that is used to hold rows where the name wasn't set,
     * keyed weakly by sender.
     */
    private final WeakIdentityHashMap<Object, List<Row>> noNameTable = new WeakIdentityHashMap<>();
    
    /*
     * This is the table used for rows where both the sender and the name
     * were set.  The outer map is keyed weakly by sender, the inner map
     * by notification name.
     */
    private final WeakIdentityHashMap<Object, HashMap<String, List<Row>>> table = new WeakIdentityHashMap<>();


    private NotificationCenter()
    {
    }

    public static NotificationCenter getDefaultCenter()
    {
        return defaultCenter;
    }

    /**
     * Files the row in observerLookupTable and in exactly one dispatch table: noNameNoSender,
     * noNameTable by sender, noSenderTable by name, or table by sender then name. Registering the
     * same observer and method twice adds a second row, so the handler then runs twice for each
     * matching post.
     */
    public void addObserver(Object observer, Method selector, String name, Object sender)
    {
        if (selector != null)
        {
            // Lets reflection call handlers that are not public.
            selector.setAccessible(true);
        }
        Row row = new Row(observer, selector, name, sender);
        synchronized (this)
        {
            List<Row> list = observerLookupTable.get(observer);
            if (list == null)
            {
                list = new ArrayList<Row>();
                observerLookupTable.put(observer, list);
            }
            list.add(row);

            // Example: name "saved" with a null sender goes to noSenderTable under "saved"; a null
            // name with sender s goes to noNameTable under s.
            if (name == null)
            {
                if (sender == null)
                {
                    noNameNoSender.add(row);
                }
                else
                {
                    List<Row> nameNilList = noNameTable.get(sender);
                    if (nameNilList == null)
                    {
                        nameNilList = new ArrayList<Row>();
                        noNameTable.put(sender, nameNilList);
                    }
                    nameNilList.add(row);
                }
            }
            else
            {
                if (sender == null)
                {
                    List<Row> senderNilTable = noSenderTable.get(name);
                    if (senderNilTable == null)
                    {
                        senderNilTable = new ArrayList<Row>();
                        noSenderTable.put(name, senderNilTable);
                    }
                    senderNilTable.add(row);
                }
                else
                {
                    HashMap<String, List<Row>> senderNameToListTable = table.get(sender);
                    if (senderNameToListTable == null)
                    {
                        senderNameToListTable = new HashMap<String, List<Row>>();
                        table.put(sender, senderNameToListTable);
                    }

                    List<Row> senderNameList = senderNameToListTable.get(name);
                    if (senderNameList == null)
                    {
                        senderNameList = new ArrayList<Row>();
                        senderNameToListTable.put(name, senderNameList);
                    }
                    senderNameList.add(row);
                }
            }
        }
    }

    /**
     * Resolves the handler as a method with the given name that takes a Notification; if none is
     * found, the failure goes to Assert and nothing is registered.
     */
    public void addObserver(Object observer, String selector, String name, Object sender)
    {
        Method m = ReflectionUtils.findMethod(observer, selector, Notification.class);
        if (m != null)
        {
            addObserver(observer, m, name, sender);
        }
        else
        {
            Assert.isTrue(false, "No method could be found named \"%s(Notification n)\" on %s for notifications.  Did you forget to include a Notification object in the method signature?", selector, String.valueOf(observer));
        }
    }
    
    /**
     * Registers the wrapper's run method, so removeObserver(wrapper) later unregisters the
     * callback.
     */
    public Object addObserver(String name, Object sender, NotificationRunnable callback) {
        RunnableWrapper wrapper = new RunnableWrapper(callback);
        addObserver(wrapper, "run", name, sender);
        
        // Return the wrapper object.  It is only weakly held here, so the client must keep a reference to it.
        return wrapper;
    }

    /**
     * Collects rows from every matching table and invokes them in this order: catch-all, by name,
     * by sender, by sender and name. Rows are only filed under non-null names, so a notification
     * with a null name finds nothing in the name-keyed tables and reaches only rows without a
     * name.
     */
    public void postNotification(Notification notification)
    {
        String name = notification.getName();
        Object sender = notification.getObject();
        
        // Rows are copied under the lock and invoked after it is released. A handler that adds or
        // removes observers would otherwise change a list while it is being iterated, which
        // ArrayList rejects with ConcurrentModificationException.
        ArrayList<Row> rows = new ArrayList<Row>();

        synchronized(this) {
            rows.addAll(noNameNoSender);
            
            List<Row> listForNoSender = noSenderTable.get(name);
            if (listForNoSender != null) {
                rows.addAll(listForNoSender);
            }
            
            // Sender-keyed tables are skipped for a notification without a sender, since no row is
            // filed under a null sender.
            if (sender != null) {
                List<Row> listForNoName = noNameTable.get(sender);
                if (listForNoName != null) {
                    rows.addAll(listForNoName);
                }
                
                HashMap<String, List<Row>> senderNameToListTable = table.get(sender);
                if (senderNameToListTable != null) {
                    List<Row> listForSenderName = senderNameToListTable.get(name);
                    if (listForSenderName != null) {
                        rows.addAll(listForSenderName);
                    }
                }
            }
        }
        
        for (Row r : rows) {
            r.post(notification);
        }
    }

    /**
     * Posts from a runnable handed to Director.runOnMainThread instead of on the calling thread.
     */
    public void postNotificationOnMainThread(Notification notification)
    {
        Director.runOnMainThread("postNotification", () -> {
            postNotification(notification);
        });
    }

    public void postNotification(String name, Object sender)
    {
        postNotification(new Notification(name, sender));
    }

    public void postNotificationOnMainThread(String name, Object sender)
    {
        Director.runOnMainThread("postNotification2", () -> {
            postNotification(name, sender);
        });
    }

    public void postNotification(String name, Object sender, Map<String, ?> userInfo)
    {
        postNotification(new Notification(name, sender, userInfo));
    }

    public void postNotificationOnMainThread(String name, Object sender, Map<String, ?> userInfo)
    {
        Director.runOnMainThread("postNotification2", () -> {
            postNotification(name, sender, userInfo);
        });
    }

    /**
     * A null name and a null sender disable both filters, so every row of the observer is removed.
     */
    public void removeObserver(Object observer)
    {
        removeObserver(observer, null, null);
    }

    /**
     * With a sender given, rows without a sender are kept and rows whose sender was collected are
     * removed; with a name given, only rows of that exact name match. Example: removeObserver(o,
     * "saved", null) removes o's rows for "saved" under any sender but keeps o's rows that have no
     * name.
     */
    public synchronized void removeObserver(Object observer, String name, Object sender)
    {
        List<Row> list = observerLookupTable.get(observer);
        if (list != null)
        {
            List<Row> removing = null;
            for (Row r : list)
            {
                if (sender != null)
                {
                    if (r.sender == null)
                    {
                        continue;
                    }
                    Object rSender = r.sender.get();
                    if (rSender != sender && rSender != null)
                    {
                        continue;
                    }
                }

                if (name != null)
                {
                    if (r.name == null || !r.name.equals(name))
                    {
                        continue;
                    }
                }

                if (removing == null)
                {
                    removing = new ArrayList<Row>();
                }
                removing.add(r);
            }

            if (removing != null)
            {
                // Matching rows are gathered during the loop and removed only after it, since
                // removing from list while iterating it would fail.
                list.removeAll(removing);

                for (Row r : removing)
                {
                    removeRow(r);
                }

                if (list.size() == 0)
                {
                    observerLookupTable.remove(observer);
                }
            }
        }
    }

    /**
     * Marks the row removed, unlinks it from observerLookupTable and its dispatch table, and drops
     * lists and map entries left empty. Callers must hold the center's monitor: removeObserver is
     * synchronized and the cleanup thread locks defaultCenter.
     */
    private void removeRow(Row r)
    {
        r.setRemoved();

        // On the cleanup path the observer may already be collected; its lookup entry then cannot
        // be found by key and is skipped.
        Object observer = r.observer.get();
        if (observer != null)
        {
            List<Row> observerLookupList = observerLookupTable.get(observer);
            if (observerLookupList != null)
            {
                observerLookupList.remove(r);
                if (observerLookupList.size() == 0)
                {
                    observerLookupTable.remove(observer);
                }
            }
        }

        if (r.sender == null)
        {
            if (r.name == null)
            {
                noNameNoSender.remove(r);
            }
            else
            {
                List<Row> senderNilTable = noSenderTable.get(r.name);
                if (senderNilTable == null)
                {
                    Assert.isTrue(false, "Inconsistency detected in Notification Center: active observer not present in noSenderTable for %s", r.name);
                }
                else
                {
                    senderNilTable.remove(r);
                    if (senderNilTable.size() == 0)
                    {
                        noSenderTable.remove(r.name);
                    }
                }
            }
        }
        else
        {
            // If the sender was collected, the row stays in its sender-keyed list, but it is
            // already marked removed, so post ignores it.
            Object sender = r.sender.get();
            if (sender != null)
            {
                if (r.name == null)
                {
                    List<Row> nameNilList = noNameTable.get(sender);
                    if (nameNilList == null)
                    {
                        Assert.isTrue(false, "Inconsistency detected in Notification Center: active observer not present in noNameTable for %s", sender);
                    }
                    else
                    {
                        nameNilList.remove(r);
                        if (nameNilList.size() == 0)
                        {
                            noNameTable.remove(sender);
                        }
                    }
                }
                else
                {
                    HashMap<String, List<Row>> nameToListTable = table.get(sender);
                    if (nameToListTable == null)
                    {
                        Assert.isTrue(false, "Inconsistency detected in Notification Center: active observer not present in table for %s: %s", sender, r.name);
                    }
                    else
                    {
                        List<Row> senderNameList = nameToListTable.get(r.name);
                        if (senderNameList == null)
                        {
                            Assert.isTrue(false, "Inconsistency detected in Notification Center: active observer not present in senderNameToListTable for %s: %s", sender, r.name);
                        }
                        else
                        {
                            senderNameList.remove(r);
                            if (senderNameList.size() == 0)
                            {
                                nameToListTable.remove(r.name);
                                if (nameToListTable.size() == 0)
                                {
                                    table.remove(sender);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
