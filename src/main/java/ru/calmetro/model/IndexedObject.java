/*
 * Exposes a string id shared by Exhibit and Museum.
 */
package ru.calmetro.model;

public interface IndexedObject {
	String getId();
}
