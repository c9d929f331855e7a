/*
 * Media kinds, each tied to a fixed integer id from 0 to 4 through getId.
 */
package ru.calmetro.model;

public enum MediaTypes {
    
	TYPE_PREVIEW(0), TYPE_AUDIO(1), TYPE_AUDIO4D(2), 
	TYPE_VIDEO(3), TYPE_IMAGE(4);

	private final int id;

	private MediaTypes(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
