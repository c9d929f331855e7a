/*
 * Each constant carries a fixed integer id, 0 through 3, read through getId.
 */
package ru.calmetro.model;

/**
 * Type of exhibit
 */
public enum ExhibitType {
	TYPE_EXHIBIT(0), TYPE_ROOM(1), TYPE_TOUR(2), TYPE_OBJECT(3);

	private final int id;

	private ExhibitType(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
	
}
