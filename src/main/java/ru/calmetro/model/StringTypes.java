/*
 * Two string kinds, name and description, each with a fixed integer id (1 and 2) returned by
 * getId.
 */
package ru.calmetro.model;

public enum StringTypes {

    TYPE_NAME(1), TYPE_DESCRIPTION(2);

    private final int id;

    private StringTypes(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

}
