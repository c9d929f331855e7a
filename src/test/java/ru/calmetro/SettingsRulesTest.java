/*
 * Checks Settings without any screen. One test covers how getPrefferedString picks one value from
 * a map keyed by language, and the other checks that added languages and the chosen one come back
 * in a new Settings built from the same context. languageMap is static, so tests clear it, either
 * to start from a known set or to show that a restart rebuilds it.
 */
package ru.calmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds an insertion-ordered map from alternating key and value arguments; an odd count
     * throws on pairs[i + 1].
     */
    private static Map<String, String> values(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void preferredValueFallsBackFromTheChosenLanguageToKnownOnesThenAnyValue() {
        Settings settings = new Settings(context);
        Settings.languageMap.clear();
        settings.addLanguage("ru", "Русский", -1);
        settings.addLanguage("en", "English", -1);
        // "de" is chosen though never added, and the first assertion shows a chosen language still
        // wins when the map has it.
        settings.changeLanguage("de");

        assertEquals("Dom", settings.getPrefferedString(values("en", "Cathedral", "de", "Dom")));
        // With no "de" entry a known language is used, and "fr" is skipped even though it comes
        // first.
        assertEquals("Собор", settings.getPrefferedString(values("fr", "Cathédrale", "ru", "Собор", "en", "Cathedral")));
        // With no known language at all, the only value present is returned.
        assertEquals("Katedra", settings.getPrefferedString(values("pl", "Katedra")));
        assertNull(settings.getPrefferedString(null));
        assertNull(settings.getPrefferedString(values()));
    }

    @Test
    public void languagesAndTheChoiceOutliveARestart() {
        Settings settings = new Settings(context);
        settings.addLanguage("fi", "Suomi", -1);
        settings.changeLanguage("fi");

        // Clearing the static map plays the part of a restart; the new Settings has to rebuild it.
        Settings.languageMap.clear();
        Settings restarted = new Settings(context);
        assertTrue(restarted.hasLanguages());
        assertEquals("Suomi", Settings.languageMap.get("fi").getName());
        assertEquals("fi", restarted.getChosenLanguage());
        // The choice is also applied to the locale of the context's resources.
        assertEquals("fi", context.getResources().getConfiguration().locale.getLanguage());
    }
}
