/*
 * Gson-mapped country record with an ISO code, a string-keyed title map, a numeric id and an
 * optional preview Image; id reads 0 when JSON omits it.
 */
package ru.calmetro.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

public class Country implements Serializable {

    @SerializedName("iso_code")
    private String isoCode;

    @SerializedName("title")
    private Map<String, String> title;

    @SerializedName("id")
    private int id;

    @SerializedName("preview")
    private Image preview;


    public String getIsoCode() {
        return isoCode;
    }

    public Map<String, String> getTitle() {
        return title;
    }

    public int getId() {
        return id;
    }

    public Image getPreview() {
        return preview;
    }
}
