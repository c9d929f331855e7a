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

        Cursor cursor = resolver.query(DataProvider.MUSEUM_URI, new String[]{"museums._id"},
                "visible = 1", null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("129", cursor.getString(0));
        cursor.close();
    }
}
