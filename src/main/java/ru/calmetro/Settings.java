/*
 * Builds the shared static language map from the saved list when constructed, and writes the whole
 * list back through Utils each time a language is added. The chosen language code sits in the
 * private preferences and is read again on every lookup. getPrefferedObject resolves a
 * language-keyed map in three tiers: the chosen or device language, then the first known language
 * in insertion order, then whatever value the map yields first. Reads and additions of the map
 * lock on the map itself.
 */
package ru.calmetro;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.calmetro.utils.Utils;

/**
 * Languages the content comes in and the user's choice among them. Both are kept in the
 * preferences, so they outlive a restart. Values keyed by language are picked for the chosen one.
 */
public class Settings {

    /**
     * Known languages, code -> container, in the order they were added.
     */
    public static final Map<String, LanguageInfoContainer> languageMap = new LinkedHashMap<String, LanguageInfoContainer>();

    private static final String CHOSEN_LANGUAGE = "chosenLanguage";

    private final Context context;

    public Settings(Context context) {
        this.context = context;
        // The map is static, so every Settings instance fills the same map; saveLanguages writes
        // one code -> name map per language, and every entry of every map is read here, so putting
        // a known code again replaces its container and leaves no duplicates.
        List<Map<String, String>> saved = Utils.getSupportedLanguages(context);
        if (saved != null) {
            for (Map<String, String> language : saved) {
                for (Map.Entry<String, String> entry : language.entrySet()) {
                    languageMap.put(entry.getKey(), new LanguageInfoContainer(entry.getValue()));
                }
            }
        }
    }

    public String getPrefferedString(Map<String, String> lang2value) {
        return getPrefferedObject(lang2value);
    }

    /**
     * The value for the chosen language (the device's when none is chosen); else the value of the
     * first known language that has one; else any value. Null for a null or empty map.
     */
    public <T> T getPrefferedObject(Map<String, T> lang2value) {
        if (lang2value == null || lang2value.isEmpty()) {
            return null;
        }
        String chosen = getChosenLanguage();
        if (chosen == null) {
            // Locale.getLanguage gives a lower-case language code such as "en", the same form the
            // default codes use.
            chosen = Locale.getDefault().getLanguage();
        }
        if (lang2value.containsKey(chosen)) {
            return lang2value.get(chosen);
        }
        // Example: chosen "de", lang2value {"en": A, "ru": B}, languageMap holding ru then en;
        // "de" misses, the loop tries "ru" first and returns B.
        synchronized (languageMap) {
            for (String lang : languageMap.keySet()) {
                if (lang2value.containsKey(lang)) {
                    return lang2value.get(lang);
                }
            }
        }
        // Reached only when no known language has a value; the result then follows lang2value's
        // own iteration order.
        return lang2value.values().iterator().next();
    }

    public String getChosenLanguage() {
        // Null when nothing is stored, which makes getPrefferedObject fall back to the device
        // locale.
        return preferences().getString(CHOSEN_LANGUAGE, null);
    }

    /**
     * Stores the choice and switches the app's locale to it.
     */
    public void changeLanguage(String lang) {
        // commit writes synchronously, so the value is stored before the locale switch runs.
        preferences().edit().putString(CHOSEN_LANGUAGE, lang).commit();
        Utils.changeLocale(context);
    }

    /**
     * Adds the language or replaces it, and rewrites the whole saved list while still holding the
     * lock, so a concurrent add cannot interleave with the save.
     */
    public void addLanguage(String code, String name, int iconId) {
        synchronized (languageMap) {
            languageMap.put(code, new LanguageInfoContainer(name));
            saveLanguages();
        }
    }

    public void setupDefaultLanguages() {
        // Insertion order makes ru the first fallback in getPrefferedObject, ahead of en.
        addLanguage("ru", "Русский", -1);
        addLanguage("en", "English", -1);
    }

    public boolean hasLanguages() {
        return !languageMap.isEmpty();
    }

    /**
     * Writes one single-entry code -> name map per language, in the map's order, the shape the
     * constructor reads back.
     */
    private void saveLanguages() {
        List<Map<String, String>> languages = new ArrayList<Map<String, String>>();
        for (Map.Entry<String, LanguageInfoContainer> entry : languageMap.entrySet()) {
            Map<String, String> language = new LinkedHashMap<String, String>();
            language.put(entry.getKey(), entry.getValue().getName());
            languages.add(language);
        }
        Utils.saveSupportedLanguagesToPreferences(context, languages);
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("calmeTroPreferences", Context.MODE_PRIVATE);
    }

    public static class LanguageInfoContainer {
        private final String name;

        public LanguageInfoContainer(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
