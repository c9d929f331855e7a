/*
 * Gson fills each field from the JSON key named in its annotation, and any missing key leaves its
 * field null, so callers check before use. Being Serializable, it can be put in a Bundle.
 */
package ru.calmetro.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Contacts of an exhibit or object parsed by Gson; the description is keyed by language.
 */
public class Contacts implements Serializable {

    @SerializedName("http")
    private String http;

    @SerializedName("email")
    private String email;

    @SerializedName("phones")
    private List<String> phones;

    /**
     * Give this to Settings.getPrefferedString to pick the text for the current language.
     */
    @SerializedName("description")
    private Map<String, String> description;

    public String getHttp() {
        return http;
    }

    public String getEmail() {
        return email;
    }

    public List<String> getPhones() {
        return phones;
    }

    public Map<String, String> getDescription() {
        return description;
    }
}
