/*
 * Gson-mapped record for a museum-level object that fills the ExhibitObject contract. Identity,
 * museum link, QR text, localized title and description maps, images, location, work time and
 * contacts come from JSON. Every audio, video, SKU and child-exhibit accessor returns null, and
 * the remaining flags and numbers are fixed: visible, free, not a room or tour, rating 0, price 0.
 * distance is the one value written after parsing, through setDistance. Instances compare and hash
 * by id alone.
 */
package ru.calmetro.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MuseumObject implements Serializable, ExhibitObject {
    @SerializedName("id")
    private String id;

    @SerializedName("museum_id")
    private String museum_id;

    /**
     * Carries no SerializedName; setDistance overwrites it and getDistance returns it unchanged,
     * 0.0 until first set.
     */
    private double distance;

    @SerializedName("qr_code_text")
    private String qr_code_text;

    @SerializedName("title")
    private Map<String, String> title;

    @SerializedName("descr")
    private Map<String, String> descr;

    @SerializedName("preview")
    private Image preview;

    @SerializedName("images")
    private List<Image> imageList;

    @SerializedName("location")
    private Museum.MuseumLocation location;

    @SerializedName("worktime")
    private WorkTime worktime;

    @SerializedName("contact")
    private Contacts contacts;

    @Override
    public String getMuseumId() {
        return museum_id;
    }

    @Override
    public String getQrCode() {
        return qr_code_text;
    }

    @Override
    public Map<String, String> getName() {
        return title;
    }

    @Override
    public Map<String, String> getDescription() {
        return descr;
    }

    @Override
    public String getAudio4DUrl() {
        return null;
    }

    @Override
    public Audio getAudio4D() {
        return null;
    }

    @Override
    public List<Image> getImageList() {
        return imageList;
    }

    @Override
    public List<Map<String, Video>> getVideo() {
        return null;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public int getRating() {
        return 0;
    }

    @Override
    public String getPreviewUrl() {
        // Picks the explicit preview first, then the first entry of images, else null. With
        // preview absent and images [a, b] the result is a's URL; with both absent or images empty
        // it is null.
        return preview != null ? preview.getUrl() : (imageList != null && !imageList.isEmpty() ? imageList.get(0).getUrl() : null);
    }

    @Override
    public double getDistance() {
        return distance;
    }

    @Override
    public Museum.MuseumLocation getLocation() {
        return location;
    }

    @Override
    public void setDistance(double calculatedDistance) {
        distance = calculatedDistance;
    }

    @Override
    public Double getPrice() {
        return 0d;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Map<String, Audio> getAudios() {
        return null;
    }

    @Override
    public WorkTime getWorkTime() {
        return worktime;
    }

    @Override
    public Contacts getContacts() {
        return contacts;
    }

    @Override
    public String getAudioGuide() {
        return null;
    }

    @Override
    public String getSku() {
        return null;
    }

    @Override
    public boolean isRoom() {
        return false;
    }

    @Override
    public boolean isTour() {
        return false;
    }

    @Override
    public ArrayList<String> getChildExhibits() {
        return null;
    }

    @Override
    public boolean isFree() {
        return true;
    }

    /**
     * Uses only id so it stays consistent with equals; a null id gives 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    /**
     * Requires the exact same class, so subclasses never match, then compares ids, treating two
     * null ids as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        MuseumObject other = (MuseumObject) obj;
        if (id == null) {
            if (other.id != null) return false;
        } else if (!id.equals(other.id)) return false;
        return true;
    }
}
