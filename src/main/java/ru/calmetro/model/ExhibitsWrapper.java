/*
 * Pairs an updated value with a set of exhibits. The constructor copies the given collection into
 * a LinkedHashSet, which keeps first-seen order and drops any element equal to an earlier one.
 */
package ru.calmetro.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ExhibitsWrapper<T> implements Serializable {

    @SerializedName("updated")
    private long updated;

    @SerializedName("exhibits")
    private Set<T> exhibits;

    public ExhibitsWrapper(long updated, Collection<T> exhibits) {
        this.updated = updated;
        this.exhibits = new LinkedHashSet<T>(exhibits);
    }

    public long getUpdated() {
        return updated;
    }

    public Set<T> getExhibits() {
        return exhibits;
    }
}
