/*
 * Keeps scan statistics in the JSON file scans.json under the app's storage directory, read and
 * written with Gson. postScan appends one scan and then starts SharingService. addScan merges a
 * given Scans into the file. popScansFromDisk reads the file and deletes it, so each stored scan
 * is handed out only once. The public methods are static synchronized, so their read-modify-write
 * sequences do not interleave within the process.
 */
package ru.calmetro.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;

import ru.calmetro.model.Scans;
import ru.calmetro.sharing.SharingService;

public class StatisticUtils {

    public static final String SCANS_STATISTIC_FILE_NAME = "scans.json";

    private static final String TAG = "StatisticUtils";

    /**
     * A missing file gives a new Scans tagged with installId. The scan time is stored as its
     * decimal string. SharingService is started only after the file has been rewritten.
     */
    public static synchronized void postScan(Context context, String installId, String packId, long longScanTime) {
        String storagePath = StorageUtils.getStoragePath(context);
        Utils.createDirectory(storagePath);

        Scans scans = loadScansFromDisk(storagePath);

        if (scans == null) {

            scans = new Scans();
            scans.setInstallId(installId);
        }

        scans.addScan(packId, String.valueOf(longScanTime));

        writeScansToDisc(storagePath, scans);

        Intent intent = new Intent(context, SharingService.class);
        context.startService(intent);
    }

    //объединяет переданную статистику с сохранённой на диске
    public static synchronized void addScan(Context context, Scans scans) {
        String storagePath = StorageUtils.getStoragePath(context);
        Utils.createDirectory(storagePath);
        Scans loaded = loadScansFromDisk(storagePath);
        // With no file, the merge starts from an empty Scans that has no install id set.
        if (loaded == null) {
            loaded = new Scans();
        }

        loaded.mergeScans(scans);

        writeScansToDisc(storagePath, loaded);
    }

    /**
     * Overwrites the whole file. IO errors are only logged, so callers cannot tell whether the
     * write succeeded.
     */
    private static void writeScansToDisc(String storagePath, Scans scans) {
        FileWriter writer = null;
        try {
            writer = new FileWriter(storagePath + File.separator + SCANS_STATISTIC_FILE_NAME);
            Gson gson = new Gson();
            gson.toJson(scans, writer);
            writer.flush();
        } catch (IOException e) {
            Log.e(TAG, "Write scans error.", e);
        } finally {
            Utils.closeStream(writer);
        }
    }

    /**
     * Returns null when the file does not exist. The stream is closed in finally on every path.
     */
    public static synchronized Scans loadScansFromDisk(String storagePath) {
        Type listType = new TypeToken<Scans>() {}.getType();
        Gson gson = new Gson();
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(storagePath + File.separator + SCANS_STATISTIC_FILE_NAME);
            Reader reader = new InputStreamReader(fileInputStream);
            Scans scans = gson.fromJson(reader, listType);
            return scans;
        } catch (FileNotFoundException e) {
            Log.d(TAG, "Statistics file is not found", e);
        } finally {
            Utils.closeStream(fileInputStream);
        }
        return null;
    }

    /**
     * Returns null when there is no file. After reading, the file is deleted, so scans recorded
     * later start a new file. It can still throw FileNotFoundException if the file disappears
     * between the exists check and the open.
     */
    public static synchronized Scans popScansFromDisk(String storagePath) throws FileNotFoundException {
        File file = new File(storagePath + File.separator + SCANS_STATISTIC_FILE_NAME);
        Scans scans = null;
        if (file.exists() && file.isFile()) {
            Type listType = new TypeToken<Scans>() {
            }.getType();
            Gson gson = new Gson();
            FileInputStream fileInputStream = new FileInputStream(file);
            Reader reader = new InputStreamReader(fileInputStream);
            scans = gson.fromJson(reader, listType);
            Utils.closeStream(fileInputStream);
            Utils.closeStream(reader);
            if (file.isFile()) {
                file.delete();
            }
        }
        return scans;
    }
}
