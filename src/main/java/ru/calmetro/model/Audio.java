/*
 * Gson-mapped audio file record that exposes its URL and file size through MediaContainer; getUrl
 * simply delegates to getAudioUrl.
 */
package ru.calmetro.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Audio implements Serializable, MediaContainer {

    @SerializedName("audio_url")
    private String audioUrl;

    @SerializedName("file_size")
    private int size;

    public String getAudioUrl() {
        return audioUrl;
    }	

    @Override
	public String getUrl() {
    	return getAudioUrl();
    }
    
	@Override
	public int getSize() {
		return size;
	}
}
