/*
 * Accumulates scan records for one install id in a Gson-mapped list where each record is a
 * one-entry map from a code to its scan date. Records are only appended, never merged by key or
 * removed.
 */
package ru.calmetro.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Scans {

    @SerializedName("install_id")
    private String installId;

    @SerializedName("scans")
    //по каждой позиции Map.size равен всегда = 1 и хранит parcode и когда он был просканирован
    //в соответствии с в форматом json
    private List<Map<String, String>> scans = new ArrayList<Map<String, String>>();

    public String getInstallId() {
        return installId;
    }

    public void setInstallId(String installId) {
        this.installId = installId;
    }

    public List<Map<String, String>> getScans() {
        return scans;
    }

    public void addScans(Scans temp) {
        scans.addAll(temp.getScans());
    }

    /**
     * Adding the same code twice yields two separate entries.
     */
    public void addScan(String parcode, String scanDate) {
        Map<String, String> temp = new HashMap<>();
        temp.put(parcode, scanDate);
        this.scans.add(temp);
    }

    /**
     * Appends another instance's records one by one, the same result addScans gives in one call;
     * duplicates are kept and installId is left unchanged.
     */
    public void mergeScans(Scans scans) {
        List<Map<String, String>> newScans = scans.getScans();
        for (Map<String, String> map : newScans) {
            this.scans.add(map);
        }
    }

    @Override
    public String toString() {
        return "Scans{" +
                "installId='" + installId + '\'' +
                ", scans=" + scans +
                '}';
    }
}
