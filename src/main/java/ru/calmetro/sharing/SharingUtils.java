/*
 * Builds the per-network post contents from a SharingMessage and keeps the queue of pending
 * messages on disk. Each queued message is one Gson JSON file in a directory, named by the
 * millisecond time it was written, so sorting by name gives write order. popMessagesFromDisk reads
 * that queue in order and can delete each file as it reads it, or only peek when delete is false.
 * Image files are found in the content directory under the Utils.toMD5 of the image URL.
 */
package ru.calmetro.sharing;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.comparator.NameFileComparator;

import ru.calmetro.App;
import ru.calmetro.model.Exhibit;
import ru.calmetro.model.Image;
import ru.calmetro.model.SharingMessage;
import ru.calmetro.utils.StorageUtils;
import ru.calmetro.utils.Utils;

import twitter4j.GeoLocation;
import twitter4j.StatusUpdate;

public class SharingUtils {

    private static final String TAG = "SharingUtils";

    /**
     * The layout is "#CalmeTro", then the museum name on its own line if a museum is set, then
     * "author: " if set, then the exhibit name, a separator line, a blank line and the user's
     * text.
     */
    public static String buildVkWallPost(SharingMessage message) {
        Log.d(TAG, "User message:" + message.getUserMessage());
        Log.d(TAG, "Exhibit:" + message.getExhibit());
        Log.d(TAG, "Museum:" + message.getMuseum());
        Log.d(TAG, "Author:" + message.getAuthor());
        StringBuilder buffer = new StringBuilder();
        buffer.append("#CalmeTro");
        // Without a museum, no newline follows the tag, so the author or exhibit name continues on
        // the "#CalmeTro" line.
        if (message.getMuseum() != null) {
            buffer.append("\n").append(Utils.getMuseumName(App.getInstance(), message.getMuseum())).append("\n");
        }
        if (message.getAuthor() != null) {
            buffer.append(App.prefString(message.getAuthor().getName())).append(": ");
        }
        buffer.append(Utils.getExhibitName(App.getInstance(), message.getExhibit())).append("\n");
        buffer.append("________________________________________\n\n").append(message.getUserMessage());
        return buffer.toString();
    }

    /**
     * The text has the same layout as the VK post but without the tag; "picture" holds an empty
     * array when no image is cached.
     */
    public static Bundle buildFbWallPost(SharingMessage message, File imageFile) {
        StringBuilder buffer = new StringBuilder();
        if (message.getMuseum() != null) {
            buffer.append(Utils.getMuseumName(App.getInstance(), message.getMuseum())).append("\n");
        }
        if (message.getAuthor() != null) {
            buffer.append(App.prefString(message.getAuthor().getName())).append(": ");
        }
        buffer.append(Utils.getExhibitName(App.getInstance(), message.getExhibit())).append("\n");
        buffer.append("________________________________________\n\n").append(message.getUserMessage());

        Bundle parameters = new Bundle();
        parameters.putString("message", buffer.toString());
        parameters.putString("name", "CalmeTro");
        parameters.putByteArray("picture",getFileBytes(imageFile));
        parameters.putString("place", "196663287077845");
        return parameters;
    }

    public static StatusUpdate buildTweet(Context context, SharingMessage message, File imageFile) {
        StringBuilder buffer = new StringBuilder();
        // Only the tag and the user's text go into the tweet, with no museum or exhibit name.
        buffer.append("#CalmeTro").append(" ").append(message.getUserMessage());
        StatusUpdate status = new StatusUpdate(buffer.toString());
        if (imageFile != null) {
            status.setMedia(imageFile);
        }
        Pair<String,String> location = Utils.getMuseumLocation(App.getInstance(), message.getMuseum());
        if (location != null) {
            // Both strings must parse as doubles, or Double.valueOf throws NumberFormatException;
            // GeoLocation takes the first as latitude and the second as longitude.
            GeoLocation geoLocation = new GeoLocation(Double.valueOf(location.first), Double.valueOf(location.second));
            status.setLocation(geoLocation);
        }
        return status;
    }

    /**
     * Returns the first image of the exhibit that is cached as a file, or null when none is.
     */
    public static File getImageFile(Context context, Exhibit exhibit, String currentLanguage) {
        List<Image> images = exhibit.getImageList();
        String directory = StorageUtils.getContentDirectoryPath(context);
        for (Image image: images) {
            String fileName = Utils.toMD5(image.getUrl());
            File file = new File(directory + "/" + fileName);
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    /**
     * Reads the file in 4096-byte chunks. Returns an empty array for a null or missing file, and
     * only the bytes read so far if reading fails partway.
     */
    public static byte[] getFileBytes(File file) {
        ByteArrayOutputStream ous = null;
        InputStream ios = null;
        try {
            byte[] buffer = new byte[4096];
            ous = new ByteArrayOutputStream();
            try {
                // A null file means no image is cached.
                ios = file != null ? new FileInputStream(file) : null;
            } catch (FileNotFoundException ex) {
               ex.printStackTrace();
            }
            if (ios != null) {
                int read;
                while ( (read = ios.read(buffer)) != -1 ) {
                    ous.write(buffer, 0, read);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if ( ous != null ) {
                try {
                    ous.close();
                } catch ( IOException e) {
                }
            }
            if ( ios != null ) {
                try {
                    ios.close();
                } catch ( IOException e) {
                }
            }
        }
        // Closing a ByteArrayOutputStream has no effect, so its bytes are still available here.
        return ous.toByteArray();
    }

    public static void flushMessagesToDisk(List<SharingMessage> messages, String directory) throws IOException {
        Utils.createDirectory(directory);
        for (SharingMessage message : messages) {
            // Example: at time 1000, with files 1000 and 1001 already present, the loop settles on
            // 1002.
            long name = System.currentTimeMillis();
            // Messages written within the same millisecond must not overwrite each other
            while (new File(directory + File.separator + name).exists()) {
                name++;
            }
            // Each message gets its own file, whose numeric name keeps the queue order for
            // popMessagesFromDisk.
            FileWriter writer = new FileWriter(directory + File.separator + name);
            try {
                Gson gson = new Gson();
                gson.toJson(message, writer);
                writer.flush();
            } finally {
                writer.close();
            }
        }
    }

    public static void flushMessageToDisk(SharingMessage message, String directory) throws IOException {
        // Written as a batch of one, so that it overwrites no message of the same millisecond
        flushMessagesToDisk(Collections.singletonList(message), directory);
    }

    public static SharingMessage popMessageFromDisk(String filePath) throws FileNotFoundException {
        Type messageType = new TypeToken<SharingMessage>() {}.getType();
        Gson gson = new Gson();
        InputStream inputStream = null;
        Reader reader = null;
        File file = new File(filePath);
        try {
            inputStream = new FileInputStream(file);
            reader = new InputStreamReader(inputStream);
            SharingMessage message = gson.fromJson(reader, messageType);
            return message;
        } finally {
            Utils.closeStream(inputStream);
            Utils.closeStream(reader);
            // Runs in the finally block, so the file is deleted whether parsing succeeded or
            // threw.
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    /**
     * Being static and synchronized, it keeps concurrent pops from reading and deleting the same
     * files, but does not lock out flushMessagesToDisk. Returns an empty list when the directory
     * is missing or empty.
     */
    public static synchronized List<SharingMessage> popMessagesFromDisk(String messagePath, boolean delete) throws FileNotFoundException {
        List<SharingMessage> messages = new ArrayList<>();
        File directory = new File(messagePath);
        if (directory.isDirectory()) {
            Type messageType = new TypeToken<SharingMessage>() {}.getType();
            Gson gson = new Gson();
            File[] children = directory.listFiles();
            if (children != null && children.length > 0) {
                // Name order is time order as long as all the file names have the same number of
                // digits.
                Arrays.sort(children, NameFileComparator.NAME_COMPARATOR);
                for (File child : children) {
                    // A FileNotFoundException here ends the whole pop, and files already deleted
                    // in this call stay deleted.
                    FileInputStream inputStream = new FileInputStream(child);
                    Reader reader = new InputStreamReader(inputStream);
                    try {
                        SharingMessage message = gson.fromJson(reader, messageType);
                        // A file not yet or only half written holds no message; it is left where
                        // it is and keeps no other message from being read.
                        if (message != null) {
                            messages.add(message);
                            // Deleting only when asked lets terminateService peek at the queue
                            // without consuming it.
                            if (child.isFile() && delete) {
                                child.delete();
                            }
                        }
                    } catch (JsonParseException e) {
                        // A file that cannot be parsed is logged and left in place, and the loop
                        // goes on to the next file.
                        Log.e(TAG, "Unreadable message " + child.getName(), e);
                    } finally {
                        Utils.closeStream(inputStream);
                        Utils.closeStream(reader);
                    }
                }
            }
        }
        return messages;
    }
}
