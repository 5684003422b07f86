/*
 * Keeps an insertion-ordered list of weakly held elements in an array of WeakReference, so
 * elements vanish once the garbage collector clears them. Slots below nextIndex form the used part
 * and hold references, some possibly cleared; slots from nextIndex on are null, and the scans stop
 * at the first null. Removal clears a reference in place instead of shifting, and later adds or
 * inserts reclaim those dead slots by compacting or by shifting into them. modCount is bumped on
 * structural changes and checked by the list iterator, which walks the array by index and inserts
 * through insertAtIndex.
 */
package com.welronix.util;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * A collection that uses weak references to maintain a list of elements.
 *
 */
public class WeakOrderedCollection<E> implements Collection<E>
{
    
    /**
     * The used part runs from index 0 to nextIndex - 1; a cleared reference there marks a dead
     * slot that insertion or compaction can reuse.
     */
    private WeakReference<E> elements[];
    /**
     * Index of the next slot to append to, and the end of the used part that the iterator walks.
     */
    private int nextIndex;
    /**
     * Counts structural changes; iterators compare it with their own copy to detect changes made
     * outside them.
     */
    private int modCount;
    
    public WeakOrderedCollection()
    {
        // Starts with a zero-length array, so the first add grows it to one slot (0 * 3 / 2 + 1).
        this(0);
    }
    
    @SuppressWarnings("unchecked")
    public WeakOrderedCollection(int size)
    {
        elements = new WeakReference[size];
    }
    
    public boolean add(E element)
    {
        if (element == null)
        {
            throw new NullPointerException("Cannot add null to a WeakOrderedCollection");
        }
        // May first compact live references to the front, so nextIndex can drop here and the new
        // reference lands right after the last live element.
        ensureAdditionalCapacity(1, true);
        elements[nextIndex++] = new WeakReference<E>(element);
        ++modCount;
        return true;
    }

    /**
     * Inserts an element before the specified element.
     * If the given element cannot be found, this method will not add 
     * anything and will return false. 
     * @param element - The element to insert.
     * @param before - The existing element to put "element" before.
     */
    public boolean insertBefore(E element, Object before)
    {
    	return insertBefore(element, before, 1);
    }
    
    /**
     * Inserts an element before the specified element.
     * If the given element cannot be found, this method will not add 
     * anything and will return false. 
     * @param element - The element to insert.
     * @param before - The existing element to put "element" before.
     * @param n - Number of matches before inserting (1 would be first match, 2 would be second match, etc.)
     */
    public boolean insertBefore(E element, Object before, int n)
    {
    	if (element == null)
    	{
    		throw new NullPointerException("Cannot add null to a WeakOrderedCollection");
    	}
    	if (n < 1)
    	{
    		throw new IllegalArgumentException("n must be at least 1");
    	}
    	
    	WeakReference<E>[] array = elements;
    	int length = array.length;
    	// Position of the latest dead slot seen before the match; insertAtIndex shifts into it
    	// instead of growing the array.
    	int firstEmptyCell = -1;
    	// Counts the non-null references passed, which equals the array index of the match because
    	// the used part has no gaps.
    	int indexToInsert = 0;
    	int index;
    	for (index = 0; index < length; index++)
    	{
    		WeakReference<E> ref = array[index];
    		if (ref != null)
    		{
	    		E e = ref.get();
	    		if (e == null)
	    		{
	    			firstEmptyCell = indexToInsert;
	    		}
	    		else
	    		{
		    		if (e == before || e.equals(before))
		    		{
		    			n--;
		    			if (n <= 0)
		    			{
		    				break;
		    			}
		    		}
	    		}
	    		indexToInsert++;
    		}
    		else
    		{
    			// Got to the end of the used part of the array, stop loop
    			indexToInsert = -1;
    			break;
    		}
    	}
    	
    	// Running off the end of a completely full array also means there was no match.
    	if (index == length)
    	{
    		// Went through the whole array without a match
    		indexToInsert = -1;
    	}
    	
    	if (indexToInsert == -1)
    	{
    		// The given object was not found
    		return false;
    	}
    	
    	return insertAtIndex(element, firstEmptyCell, indexToInsert);
    }
    
    /**
     * Inserts an element at the beginning of the collection.
     */
    public boolean insertAtBeginning(E element)
    {
    	if (element == null)
    	{
    		throw new NullPointerException("Cannot add null to a WeakOrderedCollection");
    	}

    	// -1 says no dead slot is known before index 0, so insertAtIndex shifts the following
    	// elements right.
    	return insertAtIndex(element, -1, 0);
    }
    
    /**
     * Places element at indexToInsert in the live order, shifting neighbours into a single dead
     * slot instead of moving the whole array. With a dead slot before the target it shifts the
     * slots in between left; otherwise it finds the first dead slot at or after the target, or the
     * append slot, and shifts right.
     */
    private boolean insertAtIndex(E element, int firstEmptyCell, int indexToInsert)
    {
    	if (firstEmptyCell < 0)
    	{
	    	int freeIndex = nextIndex;
	    	for (int i = indexToInsert; i < nextIndex; i++)
	    	{
	    		if (elements[i].get() == null)
	    		{
	    			freeIndex = i;
	    			break;
	    		}
	    	}
	    	// Cleanup is off here because compaction would move entries and make indexToInsert and
	    	// freeIndex stale.
	    	if (freeIndex == elements.length)
	    	{
	    		ensureAdditionalCapacity(1, false);
	    	}
	    	if (freeIndex == nextIndex)
	    	{
	    		nextIndex++;
	    	}
	    	
	    	// Example: [A, B, dead, C] with X inserted at 1 finds freeIndex 2, copies B into slot
	    	// 2 and gives [A, X, B, C].
	    	if (indexToInsert < freeIndex)
	    	{
	    		System.arraycopy(elements, indexToInsert, elements, indexToInsert + 1, freeIndex - indexToInsert);
	    	}
    	
	    	elements[indexToInsert] = new WeakReference<E>(element);
	    	
	    	++modCount;
	    	return true;
    	}
    	else
    	{
    		// Example: [dead, A, B] with X inserted before B gives firstEmptyCell 0 and
    		// indexToInsert 2, so A moves to slot 0 and X goes to slot 1, giving [A, X, B] with
    		// nextIndex unchanged.
    		int length = indexToInsert - firstEmptyCell - 1;
    		if (length > 0)
    		{
	    		System.arraycopy(elements, firstEmptyCell + 1, elements, firstEmptyCell, length);
    		}
	    	elements[indexToInsert - 1] = new WeakReference<E>(element);
        	++modCount;
        	return true;
    	}
    }
    
    public boolean addAll(Collection<? extends E> c)
    {
    	// The whole batch counts as one modification: modCount ends one above its starting value
    	// however many adds ran.
    	int startingModCount = modCount + 1;
    	// Reserving once avoids repeated compaction and growth inside the loop.
    	ensureAdditionalCapacity(c.size(), true);
        for (E e : c)
        {
            add(e);
        }
        modCount = startingModCount;
        return true;
    }
    
    private void ensureAdditionalCapacity(int n, boolean cleanUp)
    {
        if (nextIndex + n > elements.length)
        {
            if (cleanUp)
            {
            	// Move the live references to the front of the array
            	int i;
            	// Compaction example: [A, dead, B] becomes [A, B, null] with nextIndex 2; a slot
            	// is nulled only when its reference was dead or moved further forward.
            	for (i = 0, nextIndex = 0; i < elements.length; i++)
            	{
            		WeakReference<E> ref = elements[i];
            		if (ref == null)
            		{
            			break;
            		}
            		
        			if (ref.get() != null)
            		{
            			elements[nextIndex++] = ref;
            		}
        			
        			if (i != nextIndex - 1)
        			{
            			elements[i] = null;
        			}
            	}
            }
            	
            int neededCapacity = nextIndex + n;
            // Grows to half again plus one or to the exact need, whichever is larger: length 4
            // with nothing dead and n 1 needs 5 and gets 7. The test also grows when the need
            // equals the length.
            if (neededCapacity >= elements.length)
            {
                int growthCapacity = elements.length * 3 / 2 + 1;
                if (growthCapacity >= neededCapacity)
                {
                    neededCapacity = growthCapacity;
                }
                expandElementsArray(neededCapacity);
            }
        }
    }
    
    private void expandElementsArray(int newSize)
    {
    	elements = Arrays.copyOf(elements, newSize);
    }
    
    @SuppressWarnings("unchecked")
    public void clear()
    {
        nextIndex = 0;
        // Replacing the array drops every reference at once; the next add grows from zero.
        elements = new WeakReference[0];
        ++modCount;
    }
    
    public boolean contains(Object element)
    {
        if (element == null)
        {
            return false;
        }
        WeakReference<E> ref;
        E e;
        for (int i = 0; i < elements.length; i++)
        {
        	ref = elements[i];
        	if (ref == null)
        	{
        		break;
        	}
        	e = ref.get();
            // A cleared slot gives e as null, which is passed to equals like any other value.
            if (element == e || element.equals(e))
            {
                return true;
            }
        }
        return false;
    }
    
    public boolean containsAll(Collection<?> c)
    {
        for (Object element : c) {
            if (!contains(element)) {
                return false;
            }
        }
        return true;
    }
    
    public boolean isEmpty()
    {
        return size() == 0;
    }
    
    public Iterator<E> iterator()
    {
        return listIterator();
    }
    
    public ListIterator<E> listIterator()
    {
    	return new WeakOrderedCollectionIterator(0);
    }
    
    public ListIterator<E> listIterator(boolean atEnd)
    {
    	// Starting at nextIndex lets a caller walk backwards with previous().
    	return new WeakOrderedCollectionIterator(atEnd ? nextIndex : 0);
    }
    
    public boolean remove(Object e)
    {
    	if (e == null)
    	{
    		return false;
    	}
    	Object element;
    	WeakReference<E> ref;
    	for (WeakReference<E> elementRef : elements)
    	{
    		ref = elementRef;
    		if (ref == null)
    		{
    			return false;
    		}
    		element = ref.get();
    		if (e == element || e.equals(element))
    		{
    			// Clearing the reference leaves a dead slot, so the positions of other elements do
    			// not move. Only the first match is removed.
    			ref.clear();
    			++modCount;
    			return true;
    		}
    	}
    	return false;
    }
    
    public boolean removeAll(Collection<?> c)
    {
    	boolean changed = false;
    	// As in addAll, several removals count as one modification.
    	int startingModCount = modCount + 1;
        for (Object element : c) {
            changed |= remove(element);
        }
        	
        if (changed)
        {
        	modCount = startingModCount;
        }
        
        return changed;
    }
    
    public boolean retainAll(Collection<?> c)
    {
    	boolean changed = false;
    	WeakReference<E> ref;
    	E e;
    	for (WeakReference<E> element : elements)
    	{
    		ref = element;
    		if (ref == null)
    		{
    			break;
    		}
    		e = ref.get();
    		// Dead slots are skipped; rejected elements become dead slots in place.
    		if (e != null && !c.contains(e))
    		{
    			ref.clear();
    			changed = true;
    		}
    	}
    	
    	if (changed)
    	{
    		++modCount;
    	}
    	
    	return changed;
    }
    
    public int size()
    {
    	// Counts only live referents, so the result can fall between calls as the collector clears
    	// references.
    	int size = 0;
    	WeakReference<E> ref;
        	for (WeakReference<E> element : elements)
        	{
        		ref = element;
        		if (ref == null)
        		{
        			break;
        		}
        		if (ref.get() != null)
        		{
        			size++;
        		}
        	}
        return size;
    }

	public Object[] toArray() {
		// Sized first, but references may be cleared before the fill reaches them, so fewer
		// elements can be copied than counted.
		int size = size();
		Object[] array = new Object[size];
		WeakReference<E> ref;
		E e;
		int j = 0;
		for (WeakReference<E> element : elements)
		{
			ref = element;
			if (ref == null)
			{
				break;
			}
			e = ref.get();
			if (e != null)
			{
				array[j++] = e;
			}
		}
		
		// Trims the unused tail when elements were collected during the copy.
		if (j < size)
		{
			array = Arrays.copyOfRange(array, 0, j);
		}
		
		return array;
	}

	
	@SuppressWarnings("unchecked")
	public <T> T[] toArray(T[] a) 
	{
		Object[] array = toArray();
		int length = array.length;
		// Follows the Collection contract: a too-small array is replaced by a new one of the same
		// component type, and a spare slot right after the elements is set to null.
		if (a.length < length)
		{
			a = (T[]) Array.newInstance(a.getClass().getComponentType(), length);
		}
		System.arraycopy(array, 0, a, 0, length);
		if (a.length > length)
		{
			a[length] = null;
		}
		return a;
	}
	
	@Override
	public String toString()
	{
		return Arrays.toString(toArray());
	}
	
    /**
     * List iterator over the used part by array index; it skips dead slots and holds the element
     * it found strongly, so that element cannot be collected between hasNext and next.
     */
    private class WeakOrderedCollectionIterator implements ListIterator<E>
    {
    	/**
    	 * Array index; a found next element leaves it just past that element, a found previous
    	 * element leaves it on it.
    	 */
    	int cursor;
    	/**
    	 * Slot of the last element returned, or -1 when nothing may be removed.
    	 */
    	int removeIndex = -1;
    	E next;
    	E prev;  // Not set if we call findNext to set next.
    	/**
    	 * Snapshot taken at creation; changes made through this iterator refresh it, so only
    	 * outside changes raise ConcurrentModificationException.
    	 */
    	int expectedModCount = modCount;
    	
    	private WeakOrderedCollectionIterator(int position)
    	{
    		this.cursor = position;
    	}

		private void checkForConcurrentModification()
		{
			if (expectedModCount != modCount)
			{
				throw new ConcurrentModificationException();
			}
		}
    	
		public boolean hasNext() 
		{
			return findNext();
		}
		
		private boolean findNext()
		{
			checkForConcurrentModification();
			if (next != null)
			{
				return true;
			}
			
			// Advances past dead slots and beyond the element found, which is why next() records
			// cursor - 1.
			while (cursor < nextIndex)
			{
				next = elements[cursor++].get();
				if (next != null)
				{
					return true;
				}
			}
			
			return false;
		}
		
		private boolean findPrevious()
		{
			checkForConcurrentModification();
			if (prev != null)
			{
				return true;
			}
			
			while (cursor > 0)
			{
				prev = elements[--cursor].get();
				if (prev != null)
				{
					return true;
				}
			}
			
			return false;
		}
		
		public boolean hasPrevious()
		{
			findPrevious();
			return prev != null;
		}

		public E next() 
		{
			if (!findNext())
			{
				throw new NoSuchElementException();
			}
			
			removeIndex = cursor - 1;
			
			E ret = next;
			next = null;
			return ret;
		}
		
		public E previous()
		{
			if (!findPrevious())
			{
				throw new NoSuchElementException();
			}
			
			removeIndex = cursor;
			
			E ret = prev;
			prev = null;
			return ret;
		}
		
		public int nextIndex() {
			throw new UnsupportedOperationException();
		}
		
		public int previousIndex()
		{
			throw new UnsupportedOperationException();
		}

		/**
		 * Clears the slot's reference rather than shifting, so the cursor stays valid.
		 */
		public void remove()
		{
			checkForConcurrentModification();
			if (removeIndex == -1)
			{
				throw new IllegalStateException();
			}
			
			//remove the element from the collection
			elements[removeIndex].clear();
			
			//adjust the modCount
			expectedModCount = ++modCount;
			
			//clear the remove index.  If remove is called twice in a row, the 2nd call will
			//throw an exception since removeIndex == -1.
			removeIndex = -1;
		}
		
		public void set(E e)
		{
			checkForConcurrentModification();
			// Replaces the slot of the last returned element with a reference to e.
			elements[removeIndex] = new WeakReference<E>(e);
			expectedModCount = ++modCount;
		}
		
		public void add(E e)
		{
			checkForConcurrentModification();
			int firstEmptyCell = -1;
			removeIndex = -1;
			// Looks backwards from just before the cursor for a dead slot to absorb the insertion.
			for (int i = Math.min(elements.length - 1, cursor - 1); i >= 0; i--)
			{
				if (elements[i].get() == null)
				{
					firstEmptyCell = i;
					break;
				}
			}
			insertAtIndex(e, firstEmptyCell, cursor);
			// With a dead slot, neighbours shift left and the new element lands at cursor - 1, so
			// the cursor already sits past it; otherwise it lands at cursor and the cursor steps
			// over it.
			if (firstEmptyCell < 0)
			{
				cursor++;
			}
			// Caching it makes the following previous() return the new element.
			prev = e;
			expectedModCount = modCount;
		}
    }
}
