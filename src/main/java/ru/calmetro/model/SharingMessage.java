/*
 * Gson-mapped request describing a post to share: the user's text, one flag per social network,
 * the exhibit and museum ids it refers to, and the author object. Fields are plain get/set pairs
 * with no checks, and the flags stay false until set.
 */
package ru.calmetro.model;

import com.google.gson.annotations.SerializedName;

public class SharingMessage {

    @SerializedName("userMessage")
    private String userMessage;

    @SerializedName("toFacebook")
    private boolean toFacebook;

    @SerializedName("toVkontakte")
    private boolean toVkontakte;

    @SerializedName("toTwitter")
    private boolean toTwitter;

    /**
     * The Java name ends in Id, but the JSON key and the getExhibit and setExhibit accessors drop
     * it; the value is an id string, not an exhibit object.
     */
    @SerializedName("exhibit")
    private String exhibitId;

    @SerializedName("museum")
    private String museumId;

    @SerializedName("author")
    private Author author;

    public String getUserMessage() {
        return userMessage;
    }

    public void setUserMessage(String userMessage) {
        this.userMessage = userMessage;
    }

    public boolean isToFacebook() {
        return toFacebook;
    }

    public void setToFacebook(boolean toFacebook) {
        this.toFacebook = toFacebook;
    }

    public boolean isToVkontakte() {
        return toVkontakte;
    }

    public void setToVkontakte(boolean toVkontakte) {
        this.toVkontakte = toVkontakte;
    }

    public boolean isToTwitter() {
        return toTwitter;
    }

    public void setToTwitter(boolean toTwitter) {
        this.toTwitter = toTwitter;
    }

    public String getExhibit() {
        return exhibitId;
    }

    public void setExhibit(String exhibit) {
        this.exhibitId = exhibit;
    }

    public String getMuseum() {
        return museumId;
    }

    public void setMuseum(String museum) {
        this.museumId = museum;
    }

    public Author getAuthor() {
        return author;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }

    /**
     * Prints both ids under their JSON key names and renders author through its own toString.
     */
    @Override
    public String toString() {
        return "SharingMessage{" +
                "userMessage='" + userMessage + '\'' +
                ", toFacebook=" + toFacebook +
                ", toVkontakte=" + toVkontakte +
                ", toTwitter=" + toTwitter +
                ", exhibit=" + exhibitId +
                ", museum=" + museumId +
                ", author=" + author +
                '}';
    }
}
