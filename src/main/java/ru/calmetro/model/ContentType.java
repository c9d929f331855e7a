package ru.calmetro.model;

import java.io.Serializable;

/**
 * Element of the universe's content type list; no field of it is read.
 */
public class ContentType implements Serializable {
}
