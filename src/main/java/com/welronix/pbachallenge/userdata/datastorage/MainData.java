/*
 * Holds a save's four parts (metadata, game, discardable and mergeable data). Each part is kept
 * either as a decoded object or as its serialized bytes, and each accessor converts in whichever
 * direction is asked for and caches the result. A MainData built from a SaveGame starts with
 * objects only. One filled by initWithStateLoader starts with bytes only, and the get*Data
 * accessors decode them on demand. saveState writes the four byte arrays under fixed keys, and
 * initWithStateLoader reads the same keys back. The two clear methods drop one side of a pair so
 * that the next access re-derives it from the other side.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.pbachallenge.userdata.SaveGame;
import com.welronix.pbachallenge.userdata.saving.ReflectionPLSavable;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Log;

import java.io.IOException;
import java.util.Arrays;

public class MainData implements PLSavable {
    /**
     * Each getter derives its missing side from the other, so at least one of each object/bytes
     * pair has to be set before that part is accessed.
     */
    private Metadata metadata;
    private GameData gameData;
    private DiscardableData discardableData;
    private MergeableData mergeableData;

    /**
     * Once filled, these caches are not refreshed when the matching object changes; later changes
     * only reach the bytes after the cache is cleared, which only mergeableBytes has a method for.
     */
    private byte[] metaBytes;
    private byte[] gameBytes;
    private byte[] discardableBytes;
    private byte[] mergeableBytes;

    public byte[] getMetaBytes() {
        if (metaBytes == null) {
            // Metadata.toData returns null when writing fails; null leaves the cache empty, so the
            // next call tries again, and saveState rejects the null.
            metaBytes = this.metadata.toData();
        }
        return metaBytes;
    }

    public Metadata getMetadata() {
        if (metadata == null) {
            try {
                // On an IOException, such as a dictionary without saveDate, the error is logged
                // and metadata stays null, which deserializeAll turns into a StateSaverException.
                metadata = new Metadata(metaBytes);
            } catch (IOException ex) {
                Log.e("Error loading metadata", ex);
            }
        }
        return metadata;
    }

    public byte[] getGameBytes() {
        if (this.gameBytes == null) {
            gameBytes = gameData.toData();
        }
        return gameBytes;
    }

    public GameData getGameData() {
        if (this.gameData == null) {
            // The cast throws ClassCastException if the bytes decode to a different savable type.
            gameData = (GameData) ReflectionPLSavable.fromData(this.gameBytes);
        }
        return this.gameData;
    }
    
    public byte[] getDiscardableBytes() {
        if (this.discardableBytes == null) {
            this.discardableBytes = this.discardableData.toData();
        }
        return this.discardableBytes;
    }

    public DiscardableData getDiscardableData() {
        if (this.discardableData == null) {
            this.discardableData = (DiscardableData) ReflectionPLSavable.fromData(this.discardableBytes);
        }
        return this.discardableData;
    }

    public byte[] getMergeableBytes() {
        if (this.mergeableBytes == null) {
            this.mergeableBytes = this.mergeableData.toData();
        }
        return this.mergeableBytes;
    }

    public MergeableData getMergeableData() {
        if (this.mergeableData == null) {
            this.mergeableData = (MergeableData) ReflectionPLSavable.fromData(this.mergeableBytes);
        }
        return this.mergeableData;
    }

    /**
     * Makes the next getMergeableBytes reserialize mergeableData, so changes made to it (for
     * example by MergeableData.merge) get into the saved bytes; refused when there is no object to
     * reserialize from.
     */
    public void clearBytesForMerge() {
        if (this.mergeableData == null) {
            throw new IllegalStateException("Clearing bytes will result in an invalid object without mergeable data or bytes");
        }
        this.mergeableBytes = null;
    }

    /**
     * Makes the next getGameData decode a fresh object from gameBytes, dropping in-memory changes
     * not yet in those bytes; refused when there are no bytes to decode from.
     */
    public void clearGameDataForReload() {
        if (this.gameBytes == null) {
            throw new IllegalStateException("Clearing data will result in an invalid object without game data or bytes");
        }
        this.gameData = null;
    }
    
    /**
     * Deserializes every part, failing on the first one that can't be read.
     */
    public void deserializeAll() throws StateSaverException {
        // Each getter fills its cache as a side effect; the order only decides which failure is
        // reported first.
        if (getMetadata() == null) {
            throw new StateSaverException("Metadata can't be deserialized");
        }
        if (getGameData() == null) {
            throw new StateSaverException("Game data can't be deserialized");
        }
        if (getDiscardableData() == null) {
            throw new StateSaverException("Discardable data can't be deserialized");
        }
        if (getMergeableData() == null) {
            throw new StateSaverException("Mergeable data can't be deserialized");
        }
    }
    
    /**
     * Sets nothing; every field stays null until initWithStateLoader fills the four byte arrays.
     */
    public MainData(PLStateLoader state) {
    }

    /**
     * The three data objects are held by reference, so changes made to them through the SaveGame
     * are seen here until their bytes are first cached.
     */
    public MainData(SaveGame save, Metadata metadata) {
        this.metadata = metadata;
        this.gameData = save.gameData;
        this.discardableData = save.discardableData;
        this.mergeableData = save.mergeableData;        
    }

    @Override
    public void saveState(PLStateSaver state) throws StateSaverException {
        // All four parts are serialized before anything is written, so a failure leaves the saver
        // without partial main data.
        byte[] m = getMetaBytes();
        byte[] g = getGameBytes();
        byte[] d = getDiscardableBytes();
        byte[] bm = getMergeableBytes();
        if (m == null || g == null || d == null || bm == null) {
            throw new StateSaverException("Serialization of one or more main data fields failed.");
        }
        state.putData("metaBytes", m);
        state.putData("gameBytes", g);
        state.putData("discardableBytes", d);
        state.putData("mergeableBytes", bm);
    }

    @Override
    public void initWithStateLoader(PLStateLoader state) throws StateSaverException {
        // Only raw bytes are read here; decoding waits for a get*Data call or deserializeAll, so a
        // corrupt part is not detected at load time.
        metaBytes = state.getRequiredData("metaBytes");
        gameBytes = state.getRequiredData("gameBytes");
        discardableBytes = state.getRequiredData("discardableBytes");
        mergeableBytes = state.getRequiredData("mergeableBytes");
    }

    /**
     * Compares serialized bytes, serializing and caching them on either side if needed, so objects
     * that encode identically count as equal; metadata is skipped, so saves that differ only in
     * date or device still match.
     */
    public boolean dataIdenticalExceptMetadata(MainData other) {
        if (other == null) {
            return false;
        }
        return compareBytes(this.getGameBytes(), other.getGameBytes()) && 
                compareBytes(this.getDiscardableBytes(), other.getDiscardableBytes()) && 
                compareBytes(this.getMergeableBytes(), other.getMergeableBytes());
    }
    
    private boolean compareBytes(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }
}
