/*
 * Keeps the last remote config on disk as a property list with an MD5 digest embedded in it, and
 * hands it back only when that digest checks out. cacheToFile serializes a Dictionary, shifts the
 * offset stored in its last four bytes by 16 and writes the digest into the gap just before the
 * offset table. load reads the file, verifyChecksum finds and checks that digest, and only then is
 * the plist parsed. Each instance holds the plist and digest together, and checksumMatch compares
 * two instances by digest alone.
 */
package com.welronix.pbachallenge.gameservices.google;

import com.welronix.system.saving.Store;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class ConfigCache {
    private static final String LOG_TAG = "ConfigManager";
    private static final String FILE_NAME = "cached_google_config";
    private static final int CHECKSUM_LENGTH = 16; // md5 digest is 16 bytes

    private String fileName;
    private Dictionary plist;
    /**
     * Null for a cache whose write failed or that was made without data, so checksumMatch then
     * reports no match.
     */
    private byte[] checksum;

    private ConfigCache(String fileName) {
        this.fileName = fileName;
    }

    private ConfigCache(String fileName, Dictionary plist, byte[] checksum) {
        this.fileName = fileName;
        this.plist = plist;
        this.checksum = checksum;
    }

    public Dictionary getPlist() {
        return plist;
    }

    public byte[] getChecksum() {
        return checksum;
    }

    @Override
    public String toString() {
        return "CachedConfig{" +
                "fileName='" + fileName + '\'' +
                ", plist=" + plist +
                ", checksum=" + Arrays.toString(checksum) +
                '}';
    }

    /**
     * Returns false when this cache has no digest, even if the other has none too, so an empty
     * cache never matches.
     */
    public boolean checksumMatch(ConfigCache that) {
        return this.checksum != null && Arrays.equals(this.checksum, that.checksum);
    }

    public static ConfigCache load() {
        byte[] storeData = Store.readData(FILE_NAME, Store.StoreLocationType.APPLICATION);
        if(storeData == null) {
            return null;
        }

        byte[] checksum = verifyChecksum(storeData);
        if(checksum == null) {
            Log.tagD(LOG_TAG, "Config checksum doesn't match");
            return null;
        }

        ConfigCache cache = new ConfigCache(FILE_NAME);
        try {
            PropertyList pList = new PropertyList(storeData);
            cache.plist = (Dictionary) pList.getRootObject();
            cache.checksum = checksum;
        } catch (Exception e) {
            Log.tagE(LOG_TAG, "Error loading store data", e);
            // A parse failure or a root that is not a Dictionary yields null, the same result as a
            // missing or corrupt file.
            cache = null;
        }

        return cache;
    }

    private static byte[] verifyChecksum(byte[] data) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException exception) {
            return null;
        }

        int size = data.length;
        if(size < 4) {
            return null;
        }
        // The last four bytes hold the big-endian offset that updateAndCache wrote, which points
        // just past the embedded digest.
        int offsetOffset = ((data[size - 4] << 24) & 0xff000000) |
                ((data[size - 3] << 16) & 0x00ff0000) |
                ((data[size - 2] << 8) & 0x0000ff00) |
                (data[size - 1] & 0xff);

        // Example: a 100-byte plist whose offset table began at 80 is stored as 116 bytes with the
        // trailer set to 96; here digestStart is 80, and the hashed bytes are 0 to 79 plus 96 to
        // 115, exactly the 100 bytes hashed when writing.
        int digestStart = offsetOffset - CHECKSUM_LENGTH;
        // Rejects offsets that would put the digest before the start or the offset table past the
        // end, which also keeps the comparison below inside the array.
        if(digestStart < 0 || offsetOffset > size) {
            return null;
        }

        digest.update(data, 0, digestStart);
        digest.update(data, offsetOffset, data.length - offsetOffset);
        byte[] calculatedDigest = digest.digest();

        boolean matched = true;
        for(int i = 0; i < calculatedDigest.length; i++) {
            if(!matched || calculatedDigest[i] != data[digestStart + i]) matched = false;
        }

        if(!matched) {
            Log.tagW(LOG_TAG, "Cached data is corrupt/invalid");
            return null;
        }

        return calculatedDigest;
    }

    public static ConfigCache cacheToFile(Dictionary newConfig) {
        ConfigCache cache = new ConfigCache(FILE_NAME);
        // Callers get an instance either way; after a failed serialization its checksum and plist
        // are null.
        if(!cache.updateAndCache(newConfig)) { //on failure, return an empty cache
            return new ConfigCache(FILE_NAME);
        }
        return cache;
    }

    //stores the md5 checksum inside the plist data (before the offset table) and writes it to file
    private boolean updateAndCache(Dictionary config) {
        byte[] data = getDictionaryAsBytes(config);
        if(data == null) {
            return false;
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        }

        int size = data.length;
        // The offset table will sit 16 bytes later because the digest is inserted in front of it,
        // and the new value replaces the last four bytes of the trailer.
        int offsetOffset = getOffsetTableOffset(data) + digest.getDigestLength();
        data[size - 4] = (byte) (offsetOffset >>> 24);
        data[size - 3] = (byte) (offsetOffset >>> 16);
        data[size - 2] = (byte) (offsetOffset >>> 8);
        data[size - 1] = (byte) offsetOffset;

        int digestStart = offsetOffset - digest.getDigestLength();
        // The digest covers the plist with its updated trailer but not the digest itself, which is
        // what verifyChecksum hashes after splitting the file around the digest.
        digest.update(data);
        byte[] calculatedDigest = digest.digest();

        Store.StoreOutputStream out = Store.openDataForWriting(fileName, Store.StoreLocationType.APPLICATION, 0L);
        if(out != null) {
            try {
                out.write(data, 0, digestStart);
                out.write(calculatedDigest);
                out.write(data, digestStart, data.length - digestStart);
            } catch(IOException e) {
                Log.tagE(LOG_TAG, "Error caching store data", e);
                out.abort();
            } finally {
                try { out.close(); } catch(IOException ignored) {}
            }
        } else Log.tagW(LOG_TAG, "Unable to open store to cache data");

        // Set even when the store cannot be opened or the write fails, so the method reports
        // success whenever serialization and MD5 are available.
        checksum = calculatedDigest;
        plist = config;

        return true;
    }

    private int getOffsetTableOffset(byte[] data) {
        int size = data.length;
        // Reads the last four bytes as a big-endian int; masking each byte before shifting stops
        // sign extension of bytes at or above 0x80.
        return ((data[size - 4] & 0xff) << 24) |
                ((data[size - 3] & 0xff) << 16) |
                ((data[size - 2] & 0xff) << 8) |
                (data[size - 1] & 0xff);
    }

    private byte[] getDictionaryAsBytes(Dictionary dict) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            PropertyListWriter.writeObjectToStream(dict, out);
        } catch (IOException e) {
            Log.tagE("ConfigCache", "Couldn't convert dictionary to bytes", e);
            e.printStackTrace();
            return null;
        }
        return out.toByteArray();
    }

    public static ConfigCache createForTest(String fileName, Dictionary plist, byte[] checksum) {
        return new ConfigCache(fileName, plist, checksum);
    }
}
