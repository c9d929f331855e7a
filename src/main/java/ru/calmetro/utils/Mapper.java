/*
 * Generic one-method conversion from a value of F to T.
 */
package ru.calmetro.utils;

public interface Mapper<F, T> {
    public T map(F input);
}
