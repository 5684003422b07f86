package com.welronix.util;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;

/**
 * This class is called when an Object is destroyed, and cleans up C object which it is associated with.
 * Try to use a static subclass to make sure the original object doesn't stick around
 */
public class NativeObjectDestructionReference extends PhantomReference {
    protected boolean valid = true;

    /**
     * Neither the destroyer nor this reference may hold the referent, or it is never collected.
     */
    public NativeObjectDestructionReference(Object referent, long object, NativeObjectDestroyer destroyer) {
        super(referent, NATIVE_DESTRUCTION_QUEUE);
        this.destroyer = destroyer;
        this.object = object;
        // The static list keeps every reference strongly reachable. A PhantomReference that is
        // itself collected is never enqueued, so its native object would never be destroyed.
        synchronized (NativeObjectDestructionReference.class) {
        	addReference(this);
        }
    }

    /**
     * Callers must hold the class lock.
     */
    private static void removeReference(NativeObjectDestructionReference ref) {
    	NativeObjectDestructionReference next = ref.next;
    	if (next != null) {
    		next.previous = ref.previous;
    	}
    	if (ref.previous != null) {
    		ref.previous.next = next;
    	} else {
    		root = next;
    	}
    }
    private static void addReference(NativeObjectDestructionReference ref) {
    	NativeObjectDestructionReference next = root;
    	ref.next = next;
    	if (next != null) {
    		next.previous = ref;
    	}
    	root = ref;
    }
    
    /**
     * Marks this reference as invalid and unlinks it, so the native object will not be destroyed
     * when the referent is collected.
     */
    public void invalidate() {
    	valid = false;
    	synchronized (NativeObjectDestructionReference.class) {
    		removeReference(this);
    		// Self-links make a later removeReference from the cleanup thread harmless: it cannot
    		// change root or its former neighbours.
    		next = previous = this;
    	}
    }

    public boolean isValid() {
        return valid;
    }
    
    /**
     * The valid flag makes destruction happen at most once, and never after invalidate.
     */
    protected void destroy() {
        if (valid) {
            destroyer.destroy(object);
            valid = false;
        }
    }


    private NativeObjectDestroyer destroyer;
    private long object;
    
    private NativeObjectDestructionReference next, previous;
    private static NativeObjectDestructionReference root;

    private static final ReferenceQueue NATIVE_DESTRUCTION_QUEUE = new ReferenceQueue();
    static {
        // A single thread started on class load destroys enqueued objects for the life of the
        // process. Interrupts are ignored.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (; ;) {
                    try {
                        NativeObjectDestructionReference reference = (NativeObjectDestructionReference)NATIVE_DESTRUCTION_QUEUE.remove();
                        reference.destroy();
                        synchronized(NativeObjectDestructionReference.class) {
                        	removeReference(reference);
                        }
                    } catch (InterruptedException e) {
                        // keep waiting for further references
                    }
                }
            }
        }, "Native Object Cleanup Thread").start();
    }



}
