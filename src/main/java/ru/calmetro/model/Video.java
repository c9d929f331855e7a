/*
 * Gson-mapped video file reference that serves the MediaContainer accessors; getUrl simply returns
 * the download URL and getSize the byte count.
 */
package ru.calmetro.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Video implements Serializable, MediaContainer {

    //Размер файла в байтах
    @SerializedName("file_size")
    private int size;

    //URL для скачивания видеоролика
    @SerializedName("video_url")
    private String videoUrl;

    public String getVideoUrl() {
        return videoUrl;
    }

    @Override
    public String getUrl() {
        return getVideoUrl();
    }

    @Override
    public int getSize() {
        return size;
    }
}
