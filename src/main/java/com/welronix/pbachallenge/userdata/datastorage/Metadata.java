/*
 * Describes a save: when it was written, the device model that wrote it, the app version that
 * wrote it and the lowest version that can read it. toData encodes the four fields as a
 * property-list dictionary and the byte constructor decodes one, so both must use the same keys.
 */
package com.welronix.pbachallenge.userdata.datastorage;

import com.welronix.util.Dictionary;
import com.welronix.util.PropertyList;
import com.welronix.util.PropertyListWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

public class Metadata {
    public final static int MIN_APP_VERSION = 30800;
    public final static int CURRENT_APP_VERSION = 30800;
    public Date saveDate;
    public String savingDeviceName;
    public int appVersion;
    public int minAppVersion;

    public Metadata() {
        appVersion = CURRENT_APP_VERSION;
        minAppVersion = MIN_APP_VERSION;
        saveDate = new Date();
        savingDeviceName = android.os.Build.MODEL;
    }

    /**
     * A missing saveDate makes the data invalid; a missing device name falls back to "unknown";
     * the versions are read with no default given here.
     */
    public Metadata(byte[] bytes) throws IOException {
        PropertyList list = new PropertyList(bytes);

        Dictionary d = (Dictionary) list.getRootObject();

        saveDate = d.getDate("saveDate");
        if (saveDate == null) {
            throw new IOException("Invalid save data missing saveDate");
        }

        savingDeviceName = d.getString("savingDeviceName", "unknown");
        appVersion = d.getInt("appVersion");
        minAppVersion = d.getInt("minAppVersion");
    }
    
    /**
     * Returns null after printing the stack trace if writing fails; MainData checks for that null
     * before saving.
     */
    public byte[] toData() {
        Dictionary d = new Dictionary();
        d.put("saveDate", saveDate);
        d.put("savingDeviceName", savingDeviceName);
        d.put("appVersion", Integer.valueOf(appVersion));
        d.put("minAppVersion", Integer.valueOf(minAppVersion));

        PropertyListWriter writer = new PropertyListWriter(d);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            writer.writeToStream(stream);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return stream.toByteArray();
    }
}
