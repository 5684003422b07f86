package com.welronix.pbachallenge.gameservices;

import com.welronix.pbachallenge.util.TimeUtils;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.util.Dictionary;
import com.welronix.util.PropertyListFetcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads return baseState with the pending changes for that key applied on top. Writes only record
 * Change objects, and baseState itself is never edited by them. Child trackers share their
 * dictionaries and change sets with the parent by reference.
 */
public class ChangeTracker{
	/**
	 * A modification of the value stored at a single key, which can be combined with
	 * other changes to the same key.
	 */
	public static interface Change extends PLSavable {
		/**
		 * Apply this to the value at our key
		 * @param currentValue - the current value at our key
		 * @return the value at our key after this change
		 */
		public Object apply( Object currentValue );
		
		/**
		 * For use whenever there are multiple changes to a single key,
		 * rather than creating a stack of Change objects which need to be
		 * iterated over, these changes can be combine into a smaller
		 * representative group using intrinsic knowledge of how that type
		 * of change works.
		 * 
		 * Merge this with another change object.
		 * 
		 * @param otherChange - the change to merge with this one
		 * @return the Change which results from the two changes being combined, or null if the two changes are incompatible
		 */
		public Change combine( Change otherChange );
		
		/**
		 * If this returns false, then it can be ignored (i.e. applying
		 * it to something would cause that value to appear identical).
		 */
		public boolean relevant(Object valueBeforeModification);
	}
	

	/**
	 * Specific implementation of Change which can be used to track basic integer offset accumulations to a value
	 */
	protected static class IncrementIntegerChange implements Change{
		private int amount;

		public IncrementIntegerChange(int offsetAmount){
			amount = offsetAmount;
		}

		@Override public Object apply( Object currentValue ) {
			// A missing or non-integer value counts as 0. A current value of 3 with an amount of 5
			// gives 8.
			return PropertyListFetcher.convertToInt( currentValue, 0 ) + amount;
		}
		
		@Override public Change combine( Change other ) {
			if (other instanceof IncrementIntegerChange) {
				int other_amount = ( (IncrementIntegerChange) other ).amount;
				// Two increments become one sum, so +3 combined with +4 is +7. Any other kind of
				// change gives null.
				return new IncrementIntegerChange( amount + other_amount );
			}
			return null;
		}
		
		@Override public boolean relevant( Object valueBeforeModification ) {
			// Only a zero increment is irrelevant, whatever the current value is.
			return amount != 0;
		}
		
		@Override public void saveState( PLStateSaver saver ) throws StateSaverException {
			saver.putInt( "amount", amount );
		}

		/**
		 * amount stays 0 until initWithStateLoader reads it.
		 */
		private IncrementIntegerChange( PLStateLoader loader ){

		}

		@Override public void initWithStateLoader( PLStateLoader loader ) throws StateSaverException {
			amount = loader.getInt( "amount" );
		}

		@Override public String toString() {
			return amount >= 0 ? "+"+amount : (amount+" ("+Integer.toHexString(this.hashCode())+")" );
		}
	}
	
	/**
	 * <p>A Change which takes a value and sets it to at least some amount<p>
	 * <p>e.g. apply( X ) = max( X, amount )</p>
	 * <p>the difference between this and the next change is in how the objects are combined</p>
	 * <hr>
	 * <code> setToAtLeast(10).combine( setToAtLeast(5) ) = setToAtLeast(10) </code><br/>
	 * <code> setToAtLeast(10).combine( setToAtMost(5) ) = null </code>
	 */
	protected static class SetIntegerToAtLeastChange implements Change{
		private int amount;
		
		public SetIntegerToAtLeastChange(int amount){
			this.amount = amount;
		}

		@Override public Object apply( Object currentValue ) {
			// A missing value counts as 0, so "at least 5" on an empty key gives 5.
			return Math.max( PropertyListFetcher.convertToInt( currentValue, 0 ), amount );
		}

		@Override public Change combine( Change otherChange ) {
			if( otherChange instanceof SetIntegerToAtLeastChange ){
				return new SetIntegerToAtLeastChange( Math.max(amount, ((SetIntegerToAtLeastChange)otherChange).amount) );
			}
			return null;
		}

		@Override public boolean relevant( Object valueBeforeModification ) {
			// Relevant only if it would raise the value. A current 7 under "at least 5" is
			// ignored.
			return PropertyListFetcher.convertToInt( valueBeforeModification, 0 ) < amount;
		}

		@Override public void saveState( PLStateSaver saver ) throws StateSaverException {
			saver.putInt("amount", amount);
		}
		private SetIntegerToAtLeastChange( PLStateLoader loader ){

		}
		@Override public void initWithStateLoader( PLStateLoader loader ) throws StateSaverException {
			amount = loader.getInt("amount");
		}
		@Override public String toString() {
			return "at least "+amount;
		}
	}
	
	/**
	 * <p>A Change which takes a value and sets it to at most some amount<p>
	 * <p>e.g. apply( X ) = min( X, amount )</p>
	 * <hr>
	 * <code> setToAtMost(10).combine( setToAtMost(5) ) = setToAtMost(5) </code><br/>
	 * <code> setToAtMost(10).combine( setToAtLeast(5) ) = null </code>
	 */
	protected static class SetIntegerToAtMostChange implements Change{
		private int amount;
		
		public SetIntegerToAtMostChange(int amount){
			this.amount = amount;
		}

		@Override public Object apply( Object currentValue ) {
			// A missing value counts as Integer.MAX_VALUE, so "at most 5" on an empty key gives 5,
			// not 0.
			return Math.min( PropertyListFetcher.convertToInt( currentValue, Integer.MAX_VALUE ), amount );
		}

		@Override public Change combine( Change otherChange ) {
			if( otherChange instanceof SetIntegerToAtMostChange ){
				return new SetIntegerToAtMostChange( Math.min(amount, ((SetIntegerToAtMostChange)otherChange).amount) );
			}
			return null;
		}

		@Override public boolean relevant( Object valueBeforeModification ) {
			// Relevant only if it would lower the value. A missing key is always relevant unless
			// amount is Integer.MAX_VALUE.
			return PropertyListFetcher.convertToInt( valueBeforeModification, Integer.MAX_VALUE ) > amount;
		}

		@Override public void saveState( PLStateSaver saver ) throws StateSaverException {
			saver.putInt("amount", amount);
		}
		private SetIntegerToAtMostChange( PLStateLoader loader ){

		}
		@Override public void initWithStateLoader( PLStateLoader loader ) throws StateSaverException {
			amount = loader.getInt("amount");
		}
		@Override public String toString() {
			return "at most "+amount;
		}
	}
	
	/**
	 * This is like a baseStateSetter, but it includes version and timestamp information
	 * so that the latest set value wins.
	 */
	private static class LatestSetChange implements Change{
		int version;
		long timestamp;
		Object value;

		public LatestSetChange(Object value, int prevVersionNo){
			// The version is one past the version passed in. The timestamp is taken when the
			// change is created.
			version = prevVersionNo + 1;
			timestamp = TimeUtils.currentTime();
			this.value = value;
		}
		
		@Override public void saveState( PLStateSaver saver ) throws StateSaverException {
			saver.putInt("version", version);
			saver.putLong("timestamp", timestamp);
			saver.put("value", value);
		}

		public LatestSetChange( PLStateLoader loader ){

		}

		@Override public void initWithStateLoader( PLStateLoader loader ) throws StateSaverException {
			version = loader.getInt("version");
			timestamp = loader.getLong("timestamp");
			value = loader.get("value");
		}

		@Override public Object apply( Object currentDictObj ) {
			Dictionary currentDict = PropertyListFetcher.convertToDictionary( currentDictObj, null );

			// keep the current dictionary if both its version and its timestamp are at least as new as ours
			if(	currentDict != null &&
					currentDict.getInt("version") >= version
					 && currentDict.getLong("timestamp") >= timestamp ){
				// Both tests must hold. A stored entry with a higher version but an older
				// timestamp is replaced by ours.
				return currentDictObj;
			}
			
			// apply-change only if a value is set
			if( value != null ){
				return Dictionary.dictionaryWithObjectsAndKeys(
					Integer.valueOf( version ),		"version",
					Long.valueOf( timestamp ), 	"timestamp",
					value, 							"value" );
			}else{
				// A null value leaves the stored entry in place, so it cannot be cleared this way.
				return currentDictObj;
			}
		}

		@Override public Change combine( Change otherChange ) {
			if( otherChange instanceof LatestSetChange ){
				LatestSetChange l_otherChange = (LatestSetChange) otherChange;
				// This is the same two-part test as apply. If the other change is older in either
				// field, this one is kept, even when the other has the higher version.
				if( l_otherChange.version >= version && l_otherChange.timestamp >= timestamp ){
					return l_otherChange;
				}else{
					// keep this one if the "other" value is not newer
					return this;
				}
			}
			return null;
		}

		@Override public String toString() {
			return "["+"version="+version+", timestamp="+timestamp+", value="+value+"]";
		}

		@Override public boolean relevant( Object valueBeforeModification ) {
			// Always relevant, even when apply would keep a newer stored entry.
			return true;
		}
	}
	
	/**
	 * Replaces the key with a fixed value taken from incoming data and ignores the current value.
	 * A null value makes applyTo remove the key.
	 */
	private static class BaseStateSetter implements Change{
		private Object oldValue;

		public BaseStateSetter( Object oldValue ){
			this.oldValue = oldValue;
		}
		
		public BaseStateSetter( PLStateLoader loader ){

		}
		
		@Override public void saveState( PLStateSaver saver ) throws StateSaverException {
			// Dictionaries and lists are saved encoded. initWithStateLoader reads the raw value
			// first to tell which type it was, then reads it again as a saved dictionary or list.
			if( oldValue instanceof Dictionary ){
				saver.putEncodedDictionary("value", (Dictionary) oldValue );
			}else if( oldValue instanceof List ){
				saver.putEncodedList( "value", (List) oldValue );
			}else{
				saver.putObject( "value", oldValue );
			}
		}

		@Override public void initWithStateLoader( PLStateLoader loader ) throws StateSaverException {
			oldValue = loader.get("value");
			if( oldValue instanceof Dictionary ){
				oldValue = loader.getSavedDictionary("value");
			}else if( oldValue instanceof List ){
				oldValue = loader.getSavedList("value");
			}
		}

		@Override public Object apply( Object currentValue ) {
			return oldValue;
		}

		@Override public Change combine( Change otherChange ) {
			// A later change on the same key is applied to this fixed value, giving a new fixed value.
			return new BaseStateSetter( otherChange.apply( oldValue ) );
		}

		// this is the base-change so it's assumed to always be relevant
		@Override public boolean relevant( Object valueBeforeModification ) {
			return true;
		}
	}

	/**
	 * Two changes on one key that do not combine into one, applied in the order they were made.
	 */
	private static class ChainedChange implements Change{
		private Change first;
		private Change second;

		public ChainedChange( Change first, Change second ){
			this.first = first;
			this.second = second;
		}

		public ChainedChange( PLStateLoader loader ){

		}

		@Override public void saveState( PLStateSaver saver ) throws StateSaverException {
			saver.putSavable( "first", first );
			saver.putSavable( "second", second );
		}

		@Override public void initWithStateLoader( PLStateLoader loader ) throws StateSaverException {
			first = loader.getSavable( "first" );
			second = loader.getSavable( "second" );
		}

		@Override public Object apply( Object currentValue ) {
			return second.apply( first.apply( currentValue ) );
		}

		@Override public Change combine( Change otherChange ) {
			// A later change joins the second one where they combine, else it is chained after both.
			Change combinedChange = second.combine( otherChange );
			return combinedChange != null ? new ChainedChange( first, combinedChange ) : new ChainedChange( this, otherChange );
		}

		@Override public boolean relevant( Object valueBeforeModification ) {
			return first.relevant( valueBeforeModification ) || second.relevant( first.apply( valueBeforeModification ) );
		}
	}

	/**
	 * This object represents a set of changes which should be applied
	 * to a single level of data hierarchy.  A change can be applied
	 * either to the original dictionary, or recursively to the dictionary
	 * which represents a subset or change-set.
	 */
	protected static class ChangeSet implements PLSavable{
		/**
		 * it effectively describes how to modify an object at a given key
		 */
		private HashMap<String, Change> changes = new HashMap<String, Change>();
		
		/**
		 * each of these change-sets corresponds to a key which has a
		 * dictionary that will have changes applied onto it
		 */
		private HashMap<String, ChangeSet> changeSets = new HashMap<String, ChangeSet>();
		
		public ChangeSet(){
		}

		public ChangeSet(PLStateLoader loader){

		}

		public void addChange(String key, Change change){
			Change existingChange = changes.get(key);
			// if there's an existing change, combine it, if not add just place it in the store
			if( existingChange != null ){
				// The existing change is the receiver, so the new change is always combined as the
				// later of the two.
				Change combinedChange = existingChange.combine( change );
				// Changes of kinds that do not combine are kept both, to be applied in order.
				changes.put( key, combinedChange != null ? combinedChange : new ChainedChange( existingChange, change ) );
			}else{
				changes.put( key, change );
			}
		}
		
		public Object apply(final String key, Object currentValue){
			Object objChange = changes.get(key);
			// instanceof is also false for null, so a key with no change returns currentValue
			// unchanged.
			if( objChange instanceof Change ){
				return( (Change)objChange ).apply( currentValue );
			}else{
				return currentValue;
			}
		}

		@Override public void saveState( PLStateSaver saver ) throws StateSaverException {
			// The maps are wrapped so that each Change and ChangeSet is saved through its own
			// saveState.
			saver.putEncodedDictionary("changes",	Dictionary.wrap( (Map) changes ));
			saver.putEncodedDictionary("changeSets",	Dictionary.wrap( (Map) changeSets ));
		}

		@Override public void initWithStateLoader( PLStateLoader loader ) throws StateSaverException {
			Dictionary inChanges = loader.getSavedDictionary("changes");
			Dictionary inChangeSets = loader.getSavedDictionary("changeSets");

			// A missing section leaves that map empty. Loaded entries of any other type are
			// dropped.
			if( inChanges != null ){
				for( String key : inChanges.keySet() ){
					Object o = inChanges.get( key );
					if( o instanceof Change ){
						changes.put( key, (Change)o );
					}
				}
			}
			
			if( inChangeSets != null ){
				for( String key : inChangeSets.keySet() ){
					Object o = inChangeSets.get( key );
					if( o instanceof ChangeSet ){
						changeSets.put( key, (ChangeSet)o );
					}
				}
			}
		}
		
		
		/**
		 * 
		 * @param otherSet - a ChangeSet to be combined (i.e. a C=A+B, this is A, otherSet is B
		 */
		public void apply(ChangeSet otherSet){
			// Changes from otherSet go through addChange, so they count as later than this set's
			// changes for the same key.
			for( String otherKey : otherSet.changes.keySet() ){
				Change otherChange = otherSet.changes.get( otherKey );
				this.addChange( otherKey, otherChange );
			}
			
			for( String otherKey : otherSet.changeSets.keySet() ){
				ChangeSet thisSubSet = changeSets.get(otherKey);
				ChangeSet otherSubSet = otherSet.changeSets.get(otherKey);
				
				// make sure that *some* change-set is there, then apply the other
				if( thisSubSet == null ){
					thisSubSet = new ChangeSet();
					changeSets.put( otherKey, thisSubSet );
				}
				thisSubSet.apply( otherSubSet );
			}
		}

		/**
		 * Empties changes at every level but keeps the subset objects. Child trackers holding them
		 * therefore stay attached. removeAllValues drops the subsets too.
		 */
		public void clear() {
			changes.clear();
			for( String subsetKey : changeSets.keySet() ){
				changeSets.get( subsetKey ).clear();
			}
		}
		
		public void removeAllValues(){
			changes.clear();
			changeSets.clear();
		}
		
		public void addSubset(String key, ChangeSet changeSet){
			changeSets.put( key, changeSet );
		}
		
		public ChangeSet getSubset( String key ){
			return changeSets.get(key);
		}

		public void applyTo( Dictionary sourceDictionary ){
			for( String changeKey : changes.keySet() ){
				Object oldValue = sourceDictionary.get( changeKey );
				Object newVal = apply( changeKey, oldValue );
				// A null result removes the key instead of storing null.
				if( newVal != null ){
					sourceDictionary.put( changeKey, newVal );
				}else{
					sourceDictionary.remove( changeKey );
				}
			}
			
			for( String subsetKey : changeSets.keySet() ){
				// either pull the sub-dictionary from the source or make a new one
				Dictionary subsetDictionary = sourceDictionary.getDictionary( subsetKey, false );
				if( subsetDictionary == null ){
					subsetDictionary = new Dictionary();
					sourceDictionary.put( subsetKey, subsetDictionary );
				}
				
				changeSets.get(subsetKey).applyTo( subsetDictionary );
			}
		}
		
		/**
		 * This is used to check if a full set of changes can have any effect
		 * on the given values
		 * 
		 * @param valueBeforeMerge - this should be a (possibly empty) Dictionary object which is only used for checking if changes had any effect on a value
		 * @return true if this changeSet or any of its sub-change-sets will have any effect, false otherwise
		 */
		public boolean hasRelevantChanges(Dictionary valueBeforeMerge){
			for( String changeKey : changes.keySet() ){
				if( changes.get( changeKey ).relevant( valueBeforeMerge.get( changeKey ) ) ){
					return true;
				}
			}
			
			for( String subsetKey : changeSets.keySet() ){
				if( changeSets.get( subsetKey ).hasRelevantChanges( valueBeforeMerge.getDictionary( subsetKey, true ) ) ){
					return true;
				}
			}
			
			// An empty change set is never relevant.
			return false;
		}

		@Override public String toString() {
			return super.toString()+"={changes="+changes+"; changeSets="+changeSets+"}";
		}
	}


	protected Dictionary baseState;
	protected ChangeSet unsubmittedChanges;
	protected Dictionary localPrivateState;
	
	// the tracker this one was created from; used as lock and for marking local data as modified
	protected ChangeTracker root;
	
	// used to cache child ChangeTracker objects so that we don't have to rebuild them every time they are requested
	private HashMap<String, ChangeTracker> cachedChildrenTrackers;

	/**
	 * The child trackers built by getChangeTracker pass in objects owned by the parent, so edits
	 * made through a child show up in the parent.
	 */
	ChangeTracker(Dictionary baseState, ChangeSet changeSet, Dictionary localPrivateState, ChangeTracker root){
		this.baseState = baseState;
		this.unsubmittedChanges = changeSet;
		this.localPrivateState = localPrivateState;
		this.root = root;
	}

	public void incrementIntValue( String baseKey, int incrementAmount ){
		// Zero increments are not recorded at all.
		if( incrementAmount != 0 ){
			change( baseKey, new IncrementIntegerChange( incrementAmount ));
		}
	}
	
	/**
	 * Sets the value by recording an increment of the difference between the new and the current value.
	 */
	public void putIntAsIncrement( String baseKey, int newValue ){
		// Holding root keeps the read and the recorded difference consistent. A current value of 7
		// set to 10 records +3.
		synchronized( root ){
			int oldValue = getInt(baseKey);
			int diff = newValue - oldValue;
			incrementIntValue( baseKey, diff );
		}
	}
	
	/**
	 * This stores a value along with a version-increment so that the latest set value wins
	 */
	synchronized public void setVersionedValue( String baseKey, final Object value ){
		// The version is read from baseState only, not from pending changes. Two calls before a
		// submit therefore get the same version, and combine keeps the one with the later
		// timestamp.
		int versionNo = baseState.getDictionary(baseKey, true).getInt("version");
		LatestSetChange change = new LatestSetChange(value, versionNo);
		change(baseKey, change);
	}
	
	/**
	 * get the value out of a versioned Dictionary which has fields for "version" and "value"
	 * @param baseKey
	 * @return
	 */
	public Object getVersionedObject( String baseKey ){
		Object obj = get(baseKey);
		// Returns null when the stored value is not a versioned dictionary.
		if( obj instanceof Dictionary ){
			return ((Dictionary)obj).get("value");
		}
		return null;
	}
	
	/**
	 * Makes sure the value at the key is at least the given value.
	 */
	public void setIntValueToAtLeast( String baseKey, int value ){
		SetIntegerToAtLeastChange change = new SetIntegerToAtLeastChange( value );
		change( baseKey, change );
	}
	
	/**
	 * the counter-part to {@link #setIntValueToAtLeast(String, int) setIntValueToAtLeast}.
	 * Makes sure the value at the key is at most the given value.
	 */
	public void setIntValueToAtMost( String baseKey, int value ){
		SetIntegerToAtMostChange change = new SetIntegerToAtMostChange( value );
		change( baseKey, change );
	}
	
	// stores a boolean flag as an integer which is at least 1
	public void setTrue( String baseKey ){
		// The flag is an "at least 1" change. It does not combine with a pending "at most" change
		// on the same key.
		SetIntegerToAtLeastChange change = new SetIntegerToAtLeastChange( 1 );
		change( baseKey, change );
	}
	public int getInt( String key ){
		Object obj = get( key );
		return PropertyListFetcher.convertToInt( obj, 0 );
	}
	
	public boolean getBoolean( String key ){
		Object obj = get( key );
		return PropertyListFetcher.convertToBoolean( obj, false );
	}
	
	public <T extends Object> List<T> getList( String key ){
		Object obj = get( key );
		return PropertyListFetcher.convertToList( obj, null );
	}

	public int getInt( String key, int defaultValue ){
		Object obj = get( key );
		return PropertyListFetcher.convertToInt( obj, defaultValue );
	}
	
	public long getLong( String key ){
		Object obj = get( key );
		return PropertyListFetcher.convertToLong( obj, 0L );
	}

	public ChangeTracker getChangeTracker( String key ){
		// Children are created on first request and cached by key. Creating one inserts empty
		// dictionaries into baseState and localPrivateState, and an empty change set, so a lookup
		// alone makes the key exist.
		ChangeTracker cachedTracker = (cachedChildrenTrackers == null ? null : cachedChildrenTrackers.get( key ));
		if( cachedTracker == null ){
			Dictionary baseDictionary = baseState.getDictionary( key, false );
			if( baseDictionary == null ){
				baseDictionary = new Dictionary();
				baseState.put( key, baseDictionary );
			}
			ChangeSet localChangeSet = unsubmittedChanges.changeSets.get( key );
			if( localChangeSet == null ){
				localChangeSet = new ChangeSet();
				unsubmittedChanges.addSubset( key, localChangeSet );
			}

			Dictionary local = localPrivateState.getDictionary( key, false );
			if( local == null ){
				local = new Dictionary();
				localPrivateState.put( key, local );
			}

			// The child's root is this tracker, so the child's synchronized(root) blocks lock the
			// parent.
			cachedTracker = new ChangeTracker( baseDictionary, localChangeSet, local, this );
			if(cachedChildrenTrackers == null){
				cachedChildrenTrackers = new HashMap<String, ChangeTracker>();
			}
			cachedChildrenTrackers.put( key, cachedTracker );
		}
		return cachedTracker;
	}

	public Object get( String key ){
		Object baseValue;
		// Only the base read is done under the root lock. Pending changes are applied outside it.
		synchronized(root){
			baseValue = baseState.get( key );
		}
		return unsubmittedChanges.apply( key, baseValue );
	}

	synchronized public void change( String baseKey, Change theChange ){
		// Must be called on the main thread.
		Director.assertMainThread();
		unsubmittedChanges.addChange( baseKey, theChange );
	}

	/**
	 * Nested dictionaries go recursively to child trackers. Other values become BaseStateSetter
	 * changes, so incoming data is recorded as pending changes and does not overwrite baseState.
	 */
	void applyChangesFromDictionary( Dictionary dictionary ){
		for( String key : dictionary.keySet() ){
			Object obj = dictionary.get( key );

			if( obj instanceof Dictionary ){
				ChangeTracker childTracker = getChangeTracker( key );
				childTracker.applyChangesFromDictionary( (Dictionary)obj );
			}else{
				change( key, new BaseStateSetter( obj ) );
			}
		}
	}

	public void addAllToSet( String baseKey, Collection<?> objects ){
		change( baseKey, new SetItemAdder( objects ) );
	}

	public synchronized void addToSetAsIncrement( String baseKey, Collection<?> objects ){
		// Items already in the current list are not recorded again. With a current list of [a, b],
		// adding [b, c] records only [c], and nothing is recorded if every item is already there.
		List<?> masterList = getList( baseKey );
		HashSet<Object> disAddedItems = new HashSet<Object>();
		
		for( Object newObj : objects ){
			disAddedItems.add( newObj );
		}
		
		if( masterList != null ){
			for( Object masterVal : masterList ){
				disAddedItems.remove( masterVal );
			}
		}

		// only actually add the object if it was actually at least partially needed
		if( disAddedItems.size() > 0 ){
			change( baseKey, new SetItemAdder( disAddedItems ) );
		}
	}

	protected void updateChildrenTrackers(){
		if( cachedChildrenTrackers != null ){
			for( String key : cachedChildrenTrackers.keySet() ){
				ChangeTracker child = cachedChildrenTrackers.get( key );
				// After baseState is replaced, cached children are pointed at the matching
				// sub-dictionaries, and missing ones are created. Their change sets and local
				// state are left as they were.
				child.baseState = baseState.getDictionary( key, false );
				if( child.baseState == null ){
					child.baseState = new Dictionary();
					baseState.put( key, child.baseState );
				}
				child.updateChildrenTrackers();
			}
		}
	}

	public Dictionary getLocalData(){
		return localPrivateState;
	}

	/**
	 * Clear out key changes and base values
	 * @param key
	 */
	public void removeValue( String key ){
		Director.assertMainThread();
		// The localPrivateState entry for this key is kept. A cached child tracker is dropped.
		baseState.remove( key );
		unsubmittedChanges.changes.remove( key );
		unsubmittedChanges.changeSets.remove( key );
		if( cachedChildrenTrackers != null ){
			cachedChildrenTrackers.remove( key );
		}
	}
	
	public void removeAllValues(){
		Director.assertMainThread();
		baseState.clear();
		unsubmittedChanges.changes.clear();
		unsubmittedChanges.changeSets.clear();
		// Cached children are dropped because their change sets are gone. localPrivateState is not
		// touched.
		if( cachedChildrenTrackers != null ){
			cachedChildrenTrackers.clear();
		}
	}

	public String toString(){
		return super.toString()+"={baseState="+baseState+"; unsubmittedChanges="+unsubmittedChanges+"; localPrivateState="+localPrivateState+"}";
	}

	/**
	 * This should make an actual Dictionary out of the current state.
	 * @return
	 */
	public Dictionary toDictionary(){
		Dictionary d = new Dictionary();

		// first add all in the base-values, then overwrite at the base-level if the value is changed
		for( String key : baseState.keySet() ){
			d.put( key, baseState.get( key ) );
		}

		// Plain changes are applied first. Keys with a nested change set are then overwritten by
		// the child tracker's dictionary.
		for( String key : unsubmittedChanges.changes.keySet() ){
			Object oldValue = d.get( key );
			d.put( key, unsubmittedChanges.apply( key, oldValue ) );
		}

		for( String key : unsubmittedChanges.changeSets.keySet() ){
			// getChangeTracker can insert empty dictionaries into baseState and localPrivateState.
			ChangeTracker subTracker = getChangeTracker( key );
			Dictionary subDictionary = subTracker.toDictionary();
			d.put( key, subDictionary );
		}

		return d;
	}

	public Set<String> keySet(){
		Set<String> keys = new HashSet<String>();

		keys.addAll( baseState.keySet() );
		keys.addAll( unsubmittedChanges.changes.keySet() );
		keys.addAll( unsubmittedChanges.changeSets.keySet() );

		return keys;
	}

	public boolean containsKey( String key ){
		// A key with only an empty nested change set still counts as present.
		return ( baseState.get( key ) != null ) || ( unsubmittedChanges.changes.get( key ) != null ) || unsubmittedChanges.changeSets.get( key ) != null;
	}
	
	/**
	 * Passes the modification notice on to the root tracker.
	 */
	public void markLocalDataAsModified(){
		// Each child forwards to the tracker it was created from.
		root.markLocalDataAsModified();
	}

	/**
	 * Adds items to a list as a set union. When both lists are non-empty, duplicates are removed
	 * and order is not kept, because a HashSet is used.
	 */
	private static class SetItemAdder implements Change{
		List<Object> objects;
		
		public SetItemAdder( Collection<?> newObjects ){
			objects = new ArrayList<Object>( newObjects );
		}
		
		@Override public void saveState( PLStateSaver saver ) throws StateSaverException {
			saver.putEncodedList("objects", objects);
		}

		public SetItemAdder( PLStateLoader loader ){
			
		}
		@Override public void initWithStateLoader( PLStateLoader loader ) throws StateSaverException {
			objects = loader.getSavedList("objects");
		}

		@Override public Object apply( Object currentValue ) {
			Collection<Object> pastObjects = PropertyListFetcher.convertToList( currentValue, null );
			
			return mergedList( pastObjects, objects );
		}
		
		private List<Object> mergedList(Collection<Object> list1, Collection<Object> list2){
			List<Object> newList;
			// Duplicates are removed only when both sides are non-empty. Otherwise the non-empty
			// side is copied as it is.
			if( list1 != null && list1.size() > 0 && list2 != null && list2.size() > 0 ){
				Set<Object> allObjects = new HashSet<Object>(list1);
				allObjects.addAll( list2 );
				newList = new ArrayList<Object>( allObjects );
			}else if( list1 != null && list1.size() > 0 ){
				newList = new ArrayList<Object>( list1);
			}else if( list2 != null ){
				newList = new ArrayList<Object>( list2 );
			}else{
				newList = new ArrayList<Object>();					
			}
			
			return newList;
		}

		@Override public Change combine( Change otherChange ) {
			// only combine if the next change will also be an "add list"
			if( !( otherChange instanceof SetItemAdder ) ){
				return null;
			}
			
			// Merges into this object and returns it.
			objects = mergedList( objects, ((SetItemAdder)otherChange).objects );
			return this;
		}

		// this is always technically relevant unless the added items
		// already exist at the key
		@Override public boolean relevant( Object valueBeforeModification ) {
			if( valueBeforeModification instanceof Collection<?> ){
				Collection propertyList = (Collection) valueBeforeModification;
				// Relevant only if some item is new. An existing [a, b] with an adder of [b] gives
				// a union of size 2, so the change is ignored.
				return mergedList(objects, propertyList).size() > propertyList.size();
			}
			return true;
		}

		@Override public String toString() {
			return "+"+objects;
		}
	}
}
