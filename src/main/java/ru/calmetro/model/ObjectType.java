/*
 * getId gives the explicit id, which matches the ordinal today but stays fixed if the constants
 * are reordered.
 */
package ru.calmetro.model;

/**
 * Kind of object a strings, media or work-time row belongs to. The ids are stored in the DB, so
 * they are given explicitly and must not change.
 */
public enum ObjectType {

	TYPE_MUSEUM(0), TYPE_EXHIBIT(1), TYPE_WORK_TIME(2), TYPE_PANORAMA(3);

	private final int id;

	private ObjectType(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
