/*
 * Works out where the app keeps its content on shared storage and provides file helpers around
 * that location. The content root comes from a preference. When the preference is empty, it is
 * built from the readable and writable sibling of the external storage directory that has the most
 * free space. Content, sharing and cached-file paths are built beneath that root, and cached files
 * are named by Utils.toMD5 of their URL. It also offers recursive move and delete, and a pair of
 * DES stream wrappers that UniverseUtils uses so that data written through one wrapper can be read
 * back through the other with the same password.
 */
package ru.calmetro.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import ru.calmetro.App;

/**
 * Storage utilities.
 */
public class StorageUtils {

    private static final String TAG = "StorageUtils";

    /**
     * Returns the available space on external storage partition
     *
     * @return the number of bytes available on this filesystem or -1 if something went wrong
     * @see #getStorageAvailableSpace(String)
     */
    public static long getExternalStorageAvailableSpace() {
        return getStorageAvailableSpace(Environment.getExternalStorageDirectory().getPath());
    }

    /**
     * Returns the available space on a filesystem pointed by 'path' variable
     *
     * @return the number of bytes available on this filesystem or -1 if something went wrong
     */
    public static long getStorageAvailableSpace(String path) {
        // -1 stays the result when StatFs throws, for example for a path that does not exist, so
        // callers must treat a negative value as unknown.
        long availableSpace = -1L;
        try {
            StatFs stat = new StatFs(path);
            stat.restat(path);
            // The block count is cast to long before the multiply, because the int product
            // overflows on large partitions: 1,000,000 blocks of 4096 bytes is 4,096,000,000,
            // which is above Integer.MAX_VALUE.
            availableSpace = (long) stat.getAvailableBlocks() * stat.getBlockSize();
        } catch (Exception e) {
            Log.e(TAG, "Available storage space calculation error.", e);
        }
        return availableSpace;
    }

    /**
     * Compares available space on all root directory sub folders and returns the path of the folder with max available space
     * in bytes, or the external storage directory when none of them can be used
     *
     * @return preferable storage path
     */
    public static String getPreferableStoragePath() {
        String prefStoragePath = Environment.getExternalStorageDirectory().getPath();
        File[] rootDirFolders = getRootDirectoryFolders();
        // The running maximum starts at 0, so directories that report 0 or -1 bytes are never
        // chosen. On equal space the first folder listed wins, and if no folder beats 0 the
        // external storage path set above is returned.
        long temp = 0;
        for (File dir : rootDirFolders) {
            if (dir.canWrite() && dir.canRead()) {
                long dirSpace = getStorageAvailableSpace(dir.getPath());
                if (dirSpace > temp) {
                    temp = dirSpace;
                    prefStoragePath = dir.getPath();
                }
            }
        }
        return prefStoragePath;
    }

    /**
     * Lists the entries of the parent of the external storage directory, which are the candidates
     * that getPreferableStoragePath compares.
     */
    public static File[] getRootDirectoryFolders() {
        File rootDir = Environment.getExternalStorageDirectory().getParentFile();
        // A root that can't be listed gives no folders.
        File[] folders = rootDir.listFiles();
        return folders != null ? folders : new File[0];
    }

    /**
     * Returns the storage path for all content. A value stored in the preferences is used if present,
     * otherwise the default value is
     * {preferable_storage_path}/Android/data/{package_name}/files/calmetro.
     *
     * @param context context
     * @return storage path as a string
     */
    public static String getStoragePath(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("calmeTroPreferences", Context.MODE_PRIVATE);
        String storagePath = sharedPref.getString("contentStoragePath", null);
        // A default is built only when the preference holds no value. For example, if the roomiest
        // folder is /storage/X, the result is /storage/X/Android/data/<package
        // name>/files/calmetro.
        if (storagePath == null) {
            storagePath = StorageUtils.getPreferableStoragePath() + "/Android/data/" + App.getInstance().getPackageName() + "/files/calmetro";
            sharedPref.edit().putString("contentStoragePath", storagePath);
        }
        return storagePath;
    }

    /**
     * Reads the same preference key as getStoragePath, so when a value is stored both methods
     * return it. Only the fallback differs: it is {preferable_storage_path}/calmetro directly.
     */
    public static String getOldStoragePath(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("calmeTroPreferences", Context.MODE_PRIVATE);
        String storagePath = sharedPref.getString("contentStoragePath", null);
        if (storagePath == null) {
            storagePath = StorageUtils.getPreferableStoragePath() + "/calmetro";
            sharedPref.edit().putString("contentStoragePath", storagePath);
        }
        return storagePath;
    }

    /**
     * Move a file or directory.
     *
     * @param src       source file
     * @param dst       destination file or directory
     * @throws IOException if move failed
     */
    public static void moveFile(File src, File dst) throws IOException {
        // A directory is moved by creating the destination and recursing into each child by name.
        // The source directory is deleted last, after its children are gone, because File.delete
        // removes only empty directories.
        if (src.isDirectory()) {
            dst.mkdir();
            for (File file : src.listFiles()) {
                StorageUtils.moveFile(file, new File(dst.getAbsolutePath(), file.getName()));
            }
        } else {
            FileInputStream fileInputStream = new FileInputStream(src);
            FileOutputStream fileOutputStream = new FileOutputStream(dst);
            FileChannel inChannel = fileInputStream.getChannel();
            FileChannel outChannel = fileOutputStream.getChannel();
            try {
                // Copies the whole source from offset 0 through channels. The finally block closes
                // both channels and both streams even when the copy throws, and in that case the
                // exception skips the delete below, so the source stays in place.
                inChannel.transferTo(0, inChannel.size(), outChannel);
            } finally {
                if (inChannel != null)
                    inChannel.close();
                if (outChannel != null)
                    outChannel.close();
                if (fileInputStream != null)
                    fileInputStream.close();
                if (fileOutputStream != null)
                    fileOutputStream.close();
            }
        }
        src.delete();
    }

    /**
     * Delete a file or directory (recursively).
     *
     * @param src file or directory
     */
    public static void deleteFile(File src) {
        // Children are deleted first, depth-first, so that the directory is already empty when its
        // own delete runs.
        if (src.isDirectory()) {
            for (File file : src.listFiles()) {
                StorageUtils.deleteFile(file);
            }
        }
        src.delete();
    }

    public static String getCached(String staticUrl, Context context) {
        String filePath = getCachedFileName(staticUrl, context);
        // Returns null both for a null URL and for a URL whose cache file does not exist yet, so a
        // non-null result named an existing file at the time of the check.
        if ((filePath == null) || !new File(filePath).exists()) return null;

        return filePath;
    }

    public static String getCachedFileName(String staticUrl, Context context) {
        if (staticUrl == null) return null;
        // The same URL maps to the same path as long as the storage root does not change.
        return getContentDirectoryPath(context) + "/" + Utils.toMD5(staticUrl);
    }

    public static String getContentDirectoryPath(Context context) {
        return StorageUtils.getStoragePath(context) + "/content";
    }

    public static String getOldContentDirectoryPath(Context context) {
        return StorageUtils.getOldStoragePath(context) + "/content";
    }

    public static String getSharingDirectoryPath(Context context) {
        return StorageUtils.getStoragePath(context) + "/sharing";
    }

    /**
     * Wraps the stream in a DES/CFB8 cipher keyed by the password. Written data goes through the
     * cipher in decrypt mode; {@link #wrapCipherInputStream(InputStream, String)} reverses it in encrypt mode.
     */
    public static OutputStream wrapCipherOutputStream(OutputStream streamOut, String password) throws IOException, GeneralSecurityException {
        // DESKeySpec uses the first 8 bytes of the password in the default charset as the key, and
        // rejects passwords shorter than 8 bytes with an InvalidKeyException.
        DESKeySpec ks = new DESKeySpec(password.getBytes());
        SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
        SecretKey keySpec = skf.generateSecret(ks);
        // CFB8 with no padding works byte by byte, so the output has the same length as the input
        // and no final block needs padding.
        Cipher c = Cipher.getInstance("DES/CFB8/NoPadding");

        String md5 = Utils.toMD5(password);
        // The IV is the first 8 bytes of the MD5 string of the password. A given password
        // therefore always yields the same key and IV, which is what lets the reading wrapper
        // rebuild the cipher state.
        IvParameterSpec ivSpec = new IvParameterSpec(md5.getBytes(), 0, 8);

        // CFB runs the block cipher forward in both modes, so the input wrapper's ENCRYPT_MODE
        // cipher with the same key and IV turns this stream's output back into the original bytes.
        c.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        return new CipherOutputStream(streamOut, c);
    }

    public static InputStream wrapCipherInputStream(InputStream streamIn, String password) throws IOException, GeneralSecurityException {
        DESKeySpec ks = new DESKeySpec(password.getBytes());
        SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
        SecretKey keySpec = skf.generateSecret(ks);
        Cipher c = Cipher.getInstance("DES/CFB8/NoPadding");

        String md5 = Utils.toMD5(password);
        IvParameterSpec ivSpec = new IvParameterSpec(md5.getBytes(), 0, 8);

        // The key and IV are derived here exactly as in the output wrapper, and the two
        // derivations must stay identical or stored files become unreadable.
        c.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        return new CipherInputStream(streamIn, c);
    }
}
