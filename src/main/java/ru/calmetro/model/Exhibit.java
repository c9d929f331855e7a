/*
 * Models one exhibit parsed by Gson, which may also be a room or tour that groups other exhibits
 * by id. It implements ExhibitObject so that code can treat every kind alike, and IndexedObject
 * through getId. Identity rests solely on exhibit_id: equals and hashCode ignore every other
 * field, so two copies of the same exhibit with different data compare equal and collapse to one
 * in a set. Setters let code build an exhibit by hand, and setDistance stores a value computed
 * elsewhere.
 */
package ru.calmetro.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.calmetro.utils.Utils;

public class Exhibit implements Serializable, ExhibitObject, IndexedObject {

    @SerializedName("exhibit_id")
    private String exhibit_id;

    /**
     * Boxed so that an absent cost stays null instead of 0.0; getPrice returns it unchanged.
     */
    @SerializedName("exhibit_cost")
    private Double exhibit_cost;

    /**
     * Holds one Audio per map key, unlike audio4d, which is a single file.
     */
    @SerializedName("audio")
    private Map<String, Audio> audio;

    @SerializedName("audio_4d")
    private Audio audio4d;

    /**
     * Like isRoom and isTour, this reads false when its key is absent.
     */
    @SerializedName("exhibit_is_free")
    private boolean isFree;

    @SerializedName("museum_id")
    private String museumId;

    @SerializedName("qr_code_text")
    private String qrCode;

    @SerializedName("name")
    private Map<String, String> name;

    @SerializedName("author_name")
    private String author;

    @SerializedName("author_ids")
    private List<String> authorsIDs;

    @SerializedName("description")
    private Map<String, String> description;

    /**
     * Reuses the museum's location type, so coordinates arrive as latitude and longitude strings.
     */
    @SerializedName("location")
    private Museum.MuseumLocation location;

    @SerializedName("changed")
    private String changed;

    @SerializedName("images")
    private List<Image> imageList;

    /**
     * Kept as raw text and interpreted by isVisible.
     */
    @SerializedName("visible")
    private String visible;

    @SerializedName("rating")
    private int rating;

    @SerializedName("video")
    private List<Map<String, Video>> video;

    @SerializedName("preview_url")
    private String preview_url;

    @SerializedName("is_room")
    private boolean isRoom;

    /**
     * Ids of child exhibits, handed out by getChildExhibits only for rooms and tours.
     */
    @SerializedName("room_exhibit")
    private ArrayList<String> roomExhibit;

    @SerializedName("contact")
    private Contacts contacts;

    @SerializedName("is_tour")
    private boolean isTour;

    @SerializedName("audioguid")
    private String audioguId;

    @SerializedName("worktime")
    private WorkTime worktime;

    @SerializedName("sku")
    private String sku;

    /**
     * Starts at 0 and is changed through setDistance.
     */
    private double distance;

    @Override
    public String getMuseumId() {
        return museumId;
    }

    @Override
    public String getQrCode() {
        return qrCode;
    }

    public Map<String, String> getName() {
        return name;
    }

    public String getAuthor() {
        return author;
    }

    public List<String> getAuthorsIDs() {
        return authorsIDs;
    }

    public Map<String, String> getDescription() {
        return description;
    }

    @Override
    public Map<String, Audio> getAudios() {
        return audio;
    }

    public String getAudio4DUrl() {
        // Null-safe shortcut: null when there is no 4D audio, otherwise that audio's URL.
        return audio4d != null ? audio4d.getAudioUrl() : null;
    }

    @Override
    public Audio getAudio4D() {
        return audio4d;
    }

    @Override
    public List<Image> getImageList() {
        return imageList;
    }

    @Override
    public boolean isFree() {
        return isFree;
    }

    @Override
    public List<Map<String, Video>> getVideo() {
        return video;
    }

    public List<String> getImageUrls() {
        // An empty image list is treated the same as a missing one.
        if (imageList != null && imageList.size() != 0) {
            List<String> result = new ArrayList<String>();
            for (Image image : imageList) {
                result.add(image.getUrl());
            }
            return result;
        }
        // The fallback is a fixed-size view of Utils.EMPTY_STRINGS, so unlike the list built above
        // it rejects add and remove.
        return Arrays.asList(Utils.EMPTY_STRINGS);
    }

    public String getChanged() {
        return changed;
    }

    @Override
    public boolean isVisible() {
        // Only values starting with f, in any case, hide the exhibit. "False" or "f" hide it,
        // while null, "", "true" or "0" leave it visible.
        return visible == null || visible.length() == 0 || !visible.toLowerCase().startsWith("f");
    }

    @Override
    public int getRating() {
        return rating;
    }

    @Override
    public String getPreviewUrl() {
        return preview_url;
    }

    @Override
    public String toString() {
        return "Exhibit{" +
                "museumId='" + museumId + '\'' +
                ", qrCode='" + qrCode + '\'' +
                ", name=" + name +
                ", author='" + author + '\'' +
                ", authorsIDs=" + authorsIDs +
                ", description=" + description +
                ", changed='" + changed + '\'' +
                ", rating='" + rating + '\'' +
                '}';
    }

    @Override
    public double getDistance() {
        return this.distance;
    }

    @Override
    public Museum.MuseumLocation getLocation() {
        return location;
    }

    @Override
    public void setDistance(double distance) {
        this.distance = distance;
    }

    @Override
    public Double getPrice() {
        return exhibit_cost;
    }

    @Override
    public String getId() {
        return exhibit_id;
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
        return audioguId;
    }

    @Override
    public boolean isRoom() {
        return isRoom;
    }

    @Override
    public boolean isTour() {
        return isTour;
    }

    @Override
    public String getSku() {
        return sku;
    }

    /**
     * Replaces the sku from JSON. getSku returns it with no prefix, unlike Museum.getSku.
     */
    public void setSku(String sku) {
        this.sku = sku;
    }

    @Override
    public ArrayList<String> getChildExhibits() {
        // Plain exhibits get UnsupportedOperationException. Rooms and tours get roomExhibit, which
        // may still be null if the JSON had no room_exhibit.
        if (!isRoom && !isTour) {
            throw new UnsupportedOperationException("Can't get list of childred from not room");
        }
        return roomExhibit;
    }

    public void setExhibit_id(String exhibit_id) {
        this.exhibit_id = exhibit_id;
    }

    public void setMuseumId(String museumId) {
        this.museumId = museumId;
    }

    public void setName(Map<String,String> name) {
        this.name = name;
    }

    public void setDescription(Map<String,String> description) {
        this.description = description;
    }

    public void setPreview_url(String preview_url) {
        this.preview_url = preview_url;
    }

    public void setImageList(List<Image> imageList) {
        this.imageList = imageList;
    }

    public void setExhibit_cost(Double exhibit_cost) {
        this.exhibit_cost = exhibit_cost;
    }

    public void setFree(boolean isFree) {
        this.isFree = isFree;
    }

    public void setTour(boolean isTour) {
        this.isTour = isTour;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    /**
     * Unlike getChildExhibits, this returns the list with no type check.
     */
    public ArrayList<String> getRoomExhibit() {
        return roomExhibit;
    }

    public void setRoomExhibit(ArrayList<String> roomExhibit) {
        this.roomExhibit = roomExhibit;
    }

    /**
     * Hashes exhibit_id alone to match equals; a null id hashes to 31, from 31 * 1 + 0.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((exhibit_id == null) ? 0 : exhibit_id.hashCode());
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
        Exhibit other = (Exhibit) obj;
        // Two exhibits with null ids are equal to each other.
        if (exhibit_id == null) {
            if (other.exhibit_id != null)
                return false;
        } else if (!exhibit_id.equals(other.exhibit_id))
            return false;
        return true;
    }

    /**
     * Writes the same qrCode field that getQrCode reads.
     */
    public void setQRCOde(String QRCOde) {
        this.qrCode = QRCOde;
    }
}
