/*
 * Preserves the old-format save files in two phases. backupOldCloudSaveData copies them from Store
 * into a holding folder under the app files directory, then renames that folder to oldDataBackup
 * once every present file is written. uploadBackupIfNecessary later reads the backed-up files into
 * a Dictionary keyed by file name, writes it as a property list, gzips it and sends it through
 * GameDataTransfer. A shared preference records a successful upload, and the static
 * uploadInProgress flag keeps two uploads from overlapping. The upload does nothing until a backup
 * folder holding persist data exists.
 */
package com.welronix.pbachallenge.gameservices.google;

import com.welronix.sauron.GameDataTransfer;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.Preferences;
import com.welronix.system.saving.Store;
import com.welronix.util.Dictionary;
import com.welronix.util.IOUtils;
import com.welronix.util.Log;
import com.welronix.util.PropertyListWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Copies the old cloud save data files to a backup folder and uploads them, compressed, to the server once.
 *
 */
public class BackupOldCloudSaveData
{
    private static final String BACKUP_FOLDER_NAME = "oldDataBackup";
    private static final String BACKUP_OF_OLD_DATA_COMPLETED_PREFERENCE_KEY = "BackupOldCloudSaveDataCompleted";

    /**
     * These names serve both as Store keys when copying and as file names inside the backup
     * folder, so backupNow uploads exactly the files this list covers.
     */
    private static final String[] OLD_FILE_NAMES = { "cloud_currentGame_committed", "cloud_currentGame_pending", "cloud_currentGame_unsubmitted", "completedGames", "persistchanges", "persistcommitted", "persistlocal", "persistpending", "statschanges",
            "statscommitted", "statspending", "tournament_resultschanges", "tournament_resultscommitted", "tournament_resultspending" };

    public static void backupOldCloudSaveData()
    {
        // A backup folder that holds none of the four persist files does not count as a backup, so
        // the copy is redone in that case.
        if (hasOldCloudSaveData() && !hasBackup())
        {
            copyOldFilesToBackupLocation();
        }
    }

    private static void copyOldFilesToBackupLocation()
    {
        Log.d("Copying old data to backup location because user is upgrading.");
        ConcreteApplication app = ConcreteApplication.getConcreteApplication();
        File filesDirectory = app.getFilesDir();

        // make a temporary holding place for these files and only move them to the "real" place once all files have been copied
        String temporaryFolderName = BACKUP_FOLDER_NAME + "temp";
        File holdingDirectory = new File(filesDirectory, temporaryFolderName);
        // A holding folder left by an earlier interrupted run is reused; files with the same names
        // are overwritten.
        holdingDirectory.mkdirs();

        for (String fileName : OLD_FILE_NAMES)
        {
            byte[] data = Store.readData(fileName);
            // A null read means Store has no data under this name, so the backup simply lacks that
            // file.
            if (data == null)
            {
                // no data for this file. Move on
                continue;
            }

            File file = new File(holdingDirectory, fileName);
            FileOutputStream fos = null;
            try
            {
                fos = new FileOutputStream(file);
                fos.write(data);
            }
            catch (IOException e)
            {
                // Returning here skips the rename, so hasBackup stays false and the next
                // backupOldCloudSaveData call starts the copy again.
                Log.e("Error writing backup file. Bailing for now, will try again next time.", e);
                // no point in trying to write the rest of the files
                return;
            }
            finally
            {
                if (fos != null)
                {
                    try
                    {
                        fos.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
        }

        // we have written all of the files. move them into the permanent place
        File permanentDirectory = new File(filesDirectory, BACKUP_FOLDER_NAME);
        if (permanentDirectory.exists())
            permanentDirectory.delete();
        // Only after this rename can hasBackup see the files; until then they exist only in the
        // holding folder.
        holdingDirectory.renameTo(permanentDirectory);
    }

    private static boolean hasBackup()
    {
        ConcreteApplication app = ConcreteApplication.getConcreteApplication();
        File filesDirectory = app.getFilesDir();
        File backupFolder = new File(filesDirectory, BACKUP_FOLDER_NAME);
        if (!backupFolder.exists())
        {
            return false;
        }

        // Only the four persist files mark a backup as present, matching the names
        // hasOldCloudSaveData looks for in Store; stats, tournament or game files alone do not
        // count.
        File persistLocal = new File(backupFolder, "persistcommitted");
        if (persistLocal.exists())
            return true;
        persistLocal = new File(backupFolder, "persistpending");
        if (persistLocal.exists())
            return true;
        persistLocal = new File(backupFolder, "persistchanges");
        if (persistLocal.exists())
            return true;
        persistLocal = new File(backupFolder, "persistlocal");
        if (persistLocal.exists())
            return true;

        return false;
    }

    public static boolean hasOldCloudSaveData()
    {
        // just look for persist data
        boolean gameKitCloudSaveDataExists = Store.dataExists("persistcommitted");
        // The four persist names are checked in order, stopping at the first one that exists.
        if (!gameKitCloudSaveDataExists)
        {
            gameKitCloudSaveDataExists = Store.dataExists("persistpending");
            if (!gameKitCloudSaveDataExists)
            {
                gameKitCloudSaveDataExists = Store.dataExists("persistchanges");
                if (!gameKitCloudSaveDataExists)
                {
                    gameKitCloudSaveDataExists = Store.dataExists("persistlocal");
                }
            }
        }
        return gameKitCloudSaveDataExists;
    }

    /**
     * Set before backupNow and cleared only inside the upload callback, so a call made while an
     * upload awaits its result returns at once.
     */
    private static boolean uploadInProgress = false;

    public static void uploadBackupIfNecessary()
    {
        if (uploadInProgress)
        {
            return;
        }

        // The preference is set only on success, so a failed upload is tried again on a later
        // call.
        if (!Preferences.getSharedPreferences().getBoolean(BACKUP_OF_OLD_DATA_COMPLETED_PREFERENCE_KEY) && hasBackup())
        {
            uploadInProgress = true;
            GameDataTransfer.UploadCallback callback = new GameDataTransfer.UploadCallback()
            {
                @Override
                public void callback(GameDataTransfer.Error error, String msg)
                {
                    // A null error is treated as success, the same as NO_ERROR.
                    if (error != null && error != GameDataTransfer.Error.NO_ERROR)
                    {
                        Log.w("Unable to submit old backup data: %s (%s)", error, msg);
                    }
                    else
                    {
                        Log.i("Successfully submitted backup of data in old format");
                        Preferences.getSharedPreferences().set(BACKUP_OF_OLD_DATA_COMPLETED_PREFERENCE_KEY, true);
                    }
                    uploadInProgress = false;
                }
            };
            backupNow(callback);
        }
    }

    private static void backupNow(GameDataTransfer.UploadCallback callback)
    {
        ConcreteApplication app = ConcreteApplication.getConcreteApplication();
        File filesDirectory = app.getFilesDir();
        File backupFolder = new File(filesDirectory, BACKUP_FOLDER_NAME);
        Dictionary files = new Dictionary();
        for (String fileName : OLD_FILE_NAMES)
        {
            File file = new File(backupFolder, fileName);
            if (!file.exists())
            {
                continue;
            }
            // If reading fails, contents stays null and is still put under the file name.
            byte[] contents = null;
            FileInputStream fis = null;
            try
            {
                fis = new FileInputStream(file);
                contents = IOUtils.streamToByteArray(fis);
            }
            catch (IOException e)
            {
                Log.e("Error reading file %s.", e, fileName);
            }
            finally
            {
                if (fis != null)
                {
                    try
                    {
                        fis.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
            files.put(fileName, contents);
        }

        byte[] compressed = null;
        GZIPOutputStream gzipOut = null;
        ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
        try
        {
            gzipOut = new GZIPOutputStream(byteArrayOut);
            PropertyListWriter.writeObjectToStream(files, gzipOut);
            // Closing here writes the gzip trailer before the bytes are taken; the second close in
            // finally then repeats it.
            gzipOut.close();
            compressed = byteArrayOut.toByteArray();
        }
        catch (IOException e)
        {
            Log.e("Error writing/compressing output", e);
        }
        finally
        {
            if (gzipOut != null)
            {
                try
                {
                    gzipOut.close();
                }
                catch (IOException e)
                {
                }
            }
        }

        if (compressed != null)
        {
            GameDataTransfer.transferToServer(compressed, true, false, false, callback);
        }
        else if (callback != null)
        {
            // A failed compression reaches the same callback as a server error: uploadInProgress
            // is cleared and the preference stays unset, so a later call retries.
            callback.callback(GameDataTransfer.Error.CLIENT_ERROR, "Data creation failed.");
        }
    }
}
