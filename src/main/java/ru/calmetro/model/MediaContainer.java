/*
 * Common view of a media file's URL and size, implemented by Audio and Image.
 */
package ru.calmetro.model;

public interface MediaContainer {

    public String getUrl();

    public int getSize();
	
}
