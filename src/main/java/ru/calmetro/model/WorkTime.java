/*
 * Gson model of opening hours; every field stays null when its key is absent. days maps a day name
 * to a list of WorkDay intervals, so a single day can hold several intervals, such as a morning
 * and an afternoon split by a break.
 */
package ru.calmetro.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * Visiting hours parsed by Gson: the days are keyed "monday".."sunday", each with its opening
 * intervals, and the description is keyed by language.
 */
public class WorkTime implements Serializable {

    @SerializedName("timezone")
    private String timezone;

    @SerializedName("description")
    private Map<String, String> description;

    /**
     * ArrayList is declared rather than List because ArrayList is Serializable, which List does
     * not promise.
     */
    @SerializedName("days")
    private Map<String, ArrayList<WorkDay>> days;

    public String getTimezone() {
        return timezone;
    }

    public Map<String, String> getDescription() {
        return description;
    }

    public Map<String, ArrayList<WorkDay>> getDays() {
        return days;
    }

    /**
     * One opening interval, as "HH:mm" strings.
     */
    public static class WorkDay implements Serializable {
        /**
         * Kept as text; no parsing or time zone handling happens in this class.
         */
        @SerializedName("start")
        private String start;

        @SerializedName("end")
        private String end;

        public String getStart() {
            return start;
        }

        public String getEnd() {
            return end;
        }
    }
}
