/*
 * Exercises DataProvider directly through the application's ContentResolver, without any app
 * screens. One test stores a museum row and reads it back through its uri; the other checks that
 * deleting an exhibit removes only the strings of the exhibit kind, even when a museum string has
 * the same object id.
 */
package ru.calmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.calmetro.provider.DataProvider;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

    @Test
    public void museumRowIsStoredAndReadBackThroughItsUri() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues museum = new ContentValues();
        museum.put("_id", "129");
        museum.put("visible", 1);
        resolver.insert(DataProvider.MUSEUM_URI, museum);

        // The projection uses the table-qualified name museums._id.
        Cursor cursor = resolver.query(DataProvider.MUSEUM_URI, new String[]{"museums._id"},
                "visible = 1", null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("129", cursor.getString(0));
        cursor.close();
    }

    @Test
    public void deletingAnExhibitTakesItsOwnStringsAndLeavesAMuseumsOfTheSameId() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues exhibit = new ContentValues();
        exhibit.put("_id", "7");
        exhibit.put("type", 1);
        exhibit.put("qrcode", "QR-7");
        exhibit.put("museumID", "129");
        exhibit.put("free", 1);
        resolver.insert(DataProvider.EXHIBIT_URI, exhibit);
        // object_type 0 and 1 are the ids of ObjectType.TYPE_MUSEUM and TYPE_EXHIBIT, so both rows
        // share objectId 7 but belong to different kinds.
        for (int objectType = 0; objectType < 2; objectType++) {
            ContentValues name = new ContentValues();
            name.put("objectId", 7);
            name.put("object_type", objectType);
            name.put("lang", "en");
            name.put("type", 0);
            name.put("value", objectType == 0 ? "Museum seven" : "Exhibit seven");
            resolver.insert(DataProvider.STRINGS_URI, name);
        }

        // The exhibit has no work time, location or contacts.
        resolver.delete(DataProvider.EXHIBIT_URI, "_id = ?", new String[]{"7"});
        // Only the museum string should be left: the delete took the object_type 1 row for id 7
        // and kept the type 0 one.
        Cursor cursor = resolver.query(DataProvider.STRINGS_URI, new String[]{"value"}, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Museum seven", cursor.getString(0));
        cursor.close();
    }
}
