/*
 * Saves and loads the app's catalogue data as Gson JSON files inside a given directory: one
 * universe file, one exhibits file per museum and suffix, and a QR code mapping file. Universe and
 * exhibits files pass through the StorageUtils DES stream wrappers keyed by the app's secure key,
 * while the mapping file is plain text. Museum files are named by Utils.toMD5 of the museum id, so
 * the writer, the loaders and checkExists must agree on that naming. Loaders return null when a
 * file is missing or unreadable, and they delete a universe or exhibits file whose JSON fails to
 * parse.
 */
package ru.calmetro.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.lang.reflect.Type;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.Charsets;

import ru.calmetro.App;
import ru.calmetro.model.Exhibit;
import ru.calmetro.model.ExhibitObject;
import ru.calmetro.model.ExhibitsWrapper;
import ru.calmetro.model.Museum;
import ru.calmetro.model.MuseumObject;
import ru.calmetro.model.Universe;

public class UniverseUtils {
    private static final String TAG = "UniverseUtils";
    /**
     * These are fixed names for the single universe file and the single mapping file kept in a
     * directory.
     */
    public static final String UNIVERSE_FILE_NAME = "universe.json";
    public static final String MAPPING_FILE_NAME = "mapping.json";

    /**
     * Writes universe to the file on a storage
     *
     * @param serializedData universe
     */
    public static void writeUniverseToDisk(String directoryPath, Universe serializedData) {
        // Unlike the exhibits writer, this method creates the directory first. It also logs errors
        // instead of throwing them, so callers cannot tell whether the write succeeded.
        Utils.createDirectory(directoryPath);
        OutputStreamWriter universeFile = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(directoryPath + File.separator + UNIVERSE_FILE_NAME);
            universeFile = wrapOutputStream(fileOutputStream);
            Gson gson = new Gson();
            gson.toJson(serializedData, universeFile);
            // Flushing pushes buffered characters into the cipher stream. Closing the writer
            // before the raw stream then closes the CipherOutputStream so that its cipher is
            // finished.
            universeFile.flush();
        } catch (IOException ex) {
            Log.e(TAG, "Write universe error.", ex);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } finally {
            Utils.closeStream(universeFile);
            Utils.closeStream(fileOutputStream);
        }
    }

    /**
     * Loads universe from disk
     * @return universe or null
     */
    public static Universe loadUniverseFromDisk(String directoryPath) {
        Universe universeFromDisk = null;
        File universeTxt = new File(directoryPath + File.separator + UNIVERSE_FILE_NAME);
        // A missing or unreadable file returns null before any stream is opened.
        if (!universeTxt.isFile() || !universeTxt.canRead()) {
            return null;
        }
        Type collectionType = new TypeToken<Universe>() {
        }.getType();
        Gson gson = new Gson();
        Reader universeReader = null;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(universeTxt);
            universeReader = wrapInputStream(inputStream);
            universeFromDisk = gson.fromJson(universeReader, collectionType);
        } catch (FileNotFoundException ignore) {
            Log.d(TAG, "Universe file is not found", ignore);
        } catch (JsonParseException e) {
            Log.d(TAG, "JSON is malformed ", e);
            // A malformed file is deleted when possible, so the next load returns null instead of
            // failing on the same data again.
            if (universeTxt.canWrite()) {
                universeTxt.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } finally {
            Utils.closeStream(inputStream);
        }

        return universeFromDisk;
    }

    /**
     * Writes exhibits to the file on a storage
     *
     * @param serializedData exhibits
     */
    public static void writeExhibitsToDisk(String directoryPath, String museumId, Collection<ExhibitObject> serializedData, String suffix) throws IOException {
        OutputStreamWriter exhibitsFile = null;
        FileOutputStream outputStream = null;
        try {
            // For example, museumId "7" with suffix ".objects" writes toMD5("7") +
            // ".objects.json". The directory must already exist; otherwise FileOutputStream
            // throws, and the IOException reaches the caller.
            outputStream = new FileOutputStream(directoryPath + File.separator + Utils.toMD5(museumId) + suffix + ".json");
            exhibitsFile = wrapOutputStream(outputStream);
            Gson gson = new Gson();
            // The wrapper stores the write time from System.currentTimeMillis together with the
            // collection.
            gson.toJson(new ExhibitsWrapper(System.currentTimeMillis(), serializedData), exhibitsFile);
            exhibitsFile.flush();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } finally {
            Utils.closeStream(exhibitsFile);
            Utils.closeStream(outputStream);
        }
    }

    public static boolean checkExists(String directoryPath, String museumId) {
        // Both files must be present: the one with an empty suffix and the ".objects" one,
        // matching the names writeExhibitsToDisk gives for those suffixes.
        File file = new File(directoryPath + File.separator + Utils.toMD5(museumId) + ".json");
        File objectsFile = new File(directoryPath + File.separator + Utils.toMD5(museumId) + ".objects.json");
        return file.isFile() && file.canRead() && objectsFile.isFile() && objectsFile.canRead();
    }

    /**
     * Loads exhibit objects from disk
     *
     * @param type 0 for museum objects, 1 for exhibits
     */
    public static Set<ExhibitObject> loadExhibitObjectFromDisk(String directoryPath, String museumId, String suffix, int type) {
        // Unwraps the collection, and returns null whenever the wrapper could not be loaded.
        ExhibitsWrapper wrapper = loadExhibitWrapperFromDisk(directoryPath, museumId, suffix, type);
        return (wrapper != null) ? wrapper.getExhibits() : null;
    }

    /**
     * Loads exhibit objects from disk
     *
     * @param type 0 for museum objects, 1 for exhibits
     */
    public static ExhibitsWrapper loadExhibitWrapperFromDisk(String directoryPath, String museumId, String suffix, int type) {
        ExhibitsWrapper exhibitsWrapper = null;
        File exhibitsTxt = new File(directoryPath + File.separator + Utils.toMD5(museumId) + suffix + ".json");
        if (!exhibitsTxt.isFile() || !exhibitsTxt.canRead()) {
            return null;
        }

        Type collectionType = null;
        // The type picks the generic element class, so Gson builds MuseumObject or Exhibit
        // instances inside the wrapper. Any other value leaves collectionType null.
        switch (type) {
            case 0:
                collectionType = new TypeToken<ExhibitsWrapper<MuseumObject>>() {
                }.getType();
                break;
            case 1:
                collectionType = new TypeToken<ExhibitsWrapper<Exhibit>>() {
                }.getType();
                break;
        }

        Gson gson = new Gson();
        Reader exhibitReader = null;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(exhibitsTxt);
            exhibitReader = wrapInputStream(inputStream);
            exhibitsWrapper = gson.fromJson(exhibitReader, collectionType);
        } catch (FileNotFoundException ignore) {
            Log.d(TAG, "Exhibits file is not found for museumId=" + museumId, ignore);
        } catch (JsonParseException e) {
            Log.d(TAG, "JSON is malformed. Deleting file ", e);
            // As in the universe loader, unparseable data is removed so that later loads see no
            // file.
            if (exhibitsTxt.canWrite()) {
                exhibitsTxt.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } finally {
            Utils.closeStream(inputStream);
        }

        return exhibitsWrapper;
    }

    /**
     * Synchronized on the class together with writeQrCodesMapToDisk, so within this process a read
     * of the mapping file never overlaps a write of it.
     */
    public synchronized static Map<String, String> loadQrCodesMapFromDisk(String directoryPath) {
        Type collectionType = new TypeToken<Map<String, String>>(){}.getType();
        Gson gson = new Gson();

        Map<String, String> mapping = null;
        Reader mappingReader = null;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(directoryPath + File.separator + MAPPING_FILE_NAME);
            // The mapping is read without the cipher, matching the plain FileWriter used to write
            // it. A missing file yields null, and malformed JSON is only logged, not deleted.
            mappingReader = new InputStreamReader(inputStream);
            mapping = gson.fromJson(mappingReader, collectionType);
        } catch (FileNotFoundException ignore) {
            Log.d(TAG, "Mapping file is not found", ignore);
        } catch (JsonParseException e) {
            Log.d(TAG, "JSON is malformed ", e);
        } finally {
            Utils.closeStream(inputStream);
        }
        return mapping;
    }

    public synchronized static void writeQrCodesMapToDisk(String directoryPath, Map<String, String> map) throws IOException {
        // Errors reach the caller as IOException, and the finally block closes the writer whether
        // or not serialization succeeds.
        FileWriter mappingFile = new FileWriter(directoryPath + File.separator + MAPPING_FILE_NAME);
        try {
            Type collectionType = new TypeToken<Map<String, String>>(){}.getType();
            Gson gson = new Gson();
            gson.toJson(map, collectionType, mappingFile);
            mappingFile.flush();
        } finally {
            mappingFile.close();
        }
    }

    static final byte[] SALT = "NWDEERCIPHRE!!!".getBytes();
    static final int COUNT = 10;
    static final byte[] REFERENCE_DATA = "Reference data".getBytes(Charsets.US_ASCII);
    static final String ALGORITHM = "PBEWithMD5AndDES";

    /**
     * Both wrappers take the key from App.getInstance().getSecureKey() and use the platform
     * default charset, so data can be read back only by a wrapper built with the same key.
     */
    private static InputStreamReader wrapInputStream(InputStream fis)
            throws IOException, GeneralSecurityException {
        InputStreamReader exhibitReader = new InputStreamReader(
                StorageUtils.wrapCipherInputStream(fis,
                        App.getInstance().getSecureKey()));
        return exhibitReader;
    }

    private static OutputStreamWriter wrapOutputStream(OutputStream fis) throws IOException, GeneralSecurityException {
        OutputStreamWriter universeFile = new OutputStreamWriter(
                StorageUtils.wrapCipherOutputStream(fis, App.getInstance().getSecureKey()));
        return universeFile;
    }

    /**
     * Keeps the input order and returns a new list, which is empty when no museum has the given
     * country id.
     */
    public static List<Museum> getMuseumsForCountry(List<Museum> list, int countryId) {
        List<Museum> museums = new ArrayList<>();
        for (Museum museum : list) {
            if (museum.getCountryId() == countryId) {
                museums.add(museum);
            }
        }
        return museums;
    }
}
