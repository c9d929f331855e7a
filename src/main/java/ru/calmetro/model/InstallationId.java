/*
 * Gson target that holds one install_id string, with a readable toString.
 */
package ru.calmetro.model;

import com.google.gson.annotations.SerializedName;

public class InstallationId {
    @SerializedName("install_id")
    private String installId;

    public String getInstallId() {
        return installId;
    }

    @Override
    public String toString() {
        return "InstallationId{" +
                "installId='" + installId + '\'' +
                '}';
    }
}
