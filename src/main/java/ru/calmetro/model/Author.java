/*
 * Holds one author record as Gson maps it from JSON, with text fields kept as string-keyed maps
 * and media kept as lists. Besides plain getters, two helpers flatten the media. getImageUrls
 * pulls each Image's URL into a new list, and getVideo(language) takes the entry for one key from
 * every per-key Video map. Both return fresh mutable lists, empty rather than null when the source
 * list is absent.
 */
package ru.calmetro.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Author implements Serializable {

    @SerializedName("author_id")
	private String id;

    @SerializedName("birth_date")
    private String birthDate;

    @SerializedName("death_date")
    private String deathDate;

    @SerializedName("author_name")
    private Map<String, String> name;

    @SerializedName("author_description")
    private Map<String, String> description;

    @SerializedName("audio_url")
    private Map<String, String> audioUrl;

    @SerializedName("audio_4d_url")
    private String audio4DUrl;

    @SerializedName("author_images")
    private List<Image> imageList;

    @SerializedName("author_video")
    private List<Map<String, Video>> video;
    
    
	public String getId() {
		return id;
	}

	public Map<String, String> getName() {
		return name;
	}

	public String getBirthDate() {
		return birthDate;
	}

	public String getDeathDate() {
		return deathDate;
	}

	public Map<String, String> getDescription() {
		return description;
	}

	public Map<String, String> getAudioUrl() {
		return audioUrl;
	}

	public String getAudio4DUrl() {
		return audio4DUrl;
	}
	
	public List<Image> getImageList() {
		return imageList;
	}
	
	public List<String> getImageUrls() {
		List<String> result = new ArrayList<String>();
		// An author parsed without images has none.
		if (imageList != null) {
			for (Image image : imageList) {
				// Each URL is copied as is, so an Image without a URL adds a null entry.
				result.add(image.getUrl());
			}
		}
		return result;
	}

	public List<Map<String, Video>> getVideo() {
		return video;
	}
	
	/**
	 * Always returns a list, empty when video is null; there is one entry per element of the video
	 * list that has the language.
	 */
	public ArrayList<String> getVideo(String language){
		ArrayList<String> result = new ArrayList<String>();
		if (video != null) {
			for(Map<String, Video> languagesMap : video){
				// Example: video [{en: A, ru: B}, {ru: C}] with "ru" gives [B.url, C.url], and
				// with "en" gives [A.url].
				Video videoItem = languagesMap.get(language);
				if (videoItem != null) {
					result.add(videoItem.getVideoUrl());
				}
			}
		}
		return result;
	}

	@Override
	public String toString() {
		// The video list is left out of this text.
		return "Author{" +
				"id='" + id + '\'' +
				", name=" + name +
				", birthDate='" + birthDate + '\'' +
				", deathDate='" + deathDate + '\'' +
				", description=" + description +
				", audioUrl=" + audioUrl +
				", audio4DUrl='" + audio4DUrl + '\'' +
				", imageList=" + imageList +
				'}';
	}

}
