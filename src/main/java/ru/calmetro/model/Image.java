/*
 * Describes one image by URL, optional crop rectangle and file size, serving as a MediaContainer
 * alongside Audio. A transient counter records failed loads in memory only, so Gson and Java
 * serialization skip it. Equality uses the URL and the crop list, never the size or the counter.
 */
package ru.calmetro.model;

import android.graphics.Rect;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Image implements Serializable, MediaContainer {
    /**
     * Incremented by loadingFailed and read through getLoadingAttempts. It reads 0 after
     * deserialization because transient fields are not restored.
     */
    private transient int loadingAttempts = 0;

    @SerializedName("image_url")
    private String url;

    @SerializedName("crop_rectangle")
    private List<String> cropRect;

    @SerializedName("file_size")
    private int size;

    public Image(String logoUrl, List<String> cropRect){
        this.url = logoUrl;
        this.cropRect = cropRect;
    }

    public String getUrl() {
        return url;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public Rect getCropRect() {
        Rect rect = null;
        // Needs exactly four entries, otherwise the result is null. Each entry is parsed with
        // Integer.valueOf, so a non-numeric one throws NumberFormatException. Example:
        // ["10","20","110","220"] gives left 10, top 20, right 110 and bottom 220, a 100 by 200
        // rectangle.
        if (cropRect != null && cropRect.size() == 4) {
            int x = Integer.valueOf(cropRect.get(0));
            int y = Integer.valueOf(cropRect.get(1));
            int x1 = Integer.valueOf(cropRect.get(2));
            int y1 = Integer.valueOf(cropRect.get(3));
            rect = new Rect(x, y, x1, y1);
        }
        return rect;
    }

    @Override
    public String toString() {
        return "Image{" +
                "url='" + url + '\'' +
                ", cropRect=" + cropRect +
                '}';
    }

    public void loadingFailed() {
        loadingAttempts++;
    }

    public int getLoadingAttempts() {
        return loadingAttempts;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((cropRect == null) ? 0 : cropRect.hashCode());
        result = prime * result + ((url == null) ? 0 : url.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Image other = (Image) obj;
        // A null crop list equals only another null crop list.
        if (cropRect == null) {
            if (other.cropRect != null)
                return false;
        } else if (other.cropRect == null) {
            return false;
        } else if (!cropRect.equals(other.cropRect)) {
            return false;
        }
        if (url == null) {
            if (other.url != null)
                return false;
        } else if (!url.equals(other.url))
            return false;
        return true;
    }

}
