/*
 * Gson-mapped snapshot of the whole catalogue: languages, countries, content types, museums and
 * authors, plus a changed marker. updateUniverse merges a newer snapshot into this one, upserting
 * museums and authors by id and replacing the other lists. getAuthorById and getAuthorsById look
 * authors up by id.
 */
package ru.calmetro.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class Universe implements Serializable {

    @SerializedName("changed")
    private String changed;

    @SerializedName("lang_list")
    private List<Map<String, String>> languages;

    @SerializedName("countries_list")
    private List<Country> countries;

    @SerializedName("contenttypes_list")
    private List<ContentType> contentTypes;

    @SerializedName("museums_list")
    private List<Museum> museums;

    @SerializedName("authors")
    private List<Author> authors;

    public String getChanged() {
        return changed;
    }

    public List<Map<String, String>> getLanguages() {
        return languages;
    }

    public List<Country> getCountries() {
        return countries;
    }

    public List<ContentType> getContentTypes() {
        return contentTypes;
    }

    public List<Museum> getMuseums() {
        return museums;
    }

    public List<Author> getAuthors() {
        return authors;
    }


    /**
     * Requires non-null museum, author and country lists in updates, and non-null museum and
     * author lists here. Content types are left as they are. Languages are replaced only when the
     * update carries at least one, so an empty or absent list keeps the current ones.
     */
    public void updateUniverse(Universe updates) {
        changed = updates.getChanged();
        List<Museum> newMuseums = updates.getMuseums();
        for (Museum temp : newMuseums) {
            updateMuseum(temp);
        }

        List<Author> newAuthors = updates.getAuthors();
        for (Author temp : newAuthors) {
            updateAuthor(temp);
        }

        // Countries are replaced wholesale rather than merged; the existing list object is reused
        // when there is one.
        if (countries != null) {
            countries.clear();
        } else {
            countries = new ArrayList<Country>();
        }

        countries.addAll(updates.getCountries());

        List<Map<String, String>> newLangs = updates.getLanguages();
        if (newLangs != null && newLangs.size() > 0) {
            languages = newLangs;
        }
    }

    /**
     * Replaces the first author with an equal id in place, keeping list order, or appends when
     * none matches; ids are compared case-sensitively here but case-insensitively in
     * getAuthorById.
     */
    private void updateAuthor(Author temp) {
        for (int i = 0; i < authors.size(); i++) {
            Author author = authors.get(i);
            if (author.getId().equals(temp.getId())) {
                authors.set(i, temp);
                return;
            }
        }
        authors.add(temp);
    }

    /**
     * Same upsert as updateAuthor, applied to museums: matched by exact id, replaced in place,
     * else appended.
     */
    private void updateMuseum(Museum newMuseum) {
        for (int i = 0; i < museums.size(); i++) {
            Museum museum = museums.get(i);
            if (museum.getId().equals(newMuseum.getId())) {
                museums.set(i, newMuseum);
                return;
            }
        }
        museums.add(newMuseum);
    }

    /**
     * The result follows the order of ids, skips ids with no author, and repeats an author when
     * its id appears twice.
     */
    public List<Author> getAuthorsById(Collection<String> ids) {
        List<Author> result = new ArrayList<>();
        for (String id : ids) {
            Author author = getAuthorById(id);
            if (author != null) result.add(author);
        }
        return result;
    }

    public Author getAuthorById(String id) {
        for (Author author : authors) {
            if (author.getId().equalsIgnoreCase(id)) {
                return author;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "Universe{" +
                "changed=" + changed +
                "languages=" + languages +
                ", countries=" + countries +
                ", contentTypes=" + contentTypes +
                ", museums=" + museums +
                ", authors=" + authors +
                '}';
    }
}
