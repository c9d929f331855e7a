/*
 * Plain JUnit checks of how the Author and Image model classes behave on partial or uneven data,
 * with Author parsed by Gson from JSON as a server record would arrive.
 */
package ru.calmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.List;

import ru.calmetro.model.Author;
import ru.calmetro.model.Image;

public class ModelRulesTest {

    @Test
    public void recordsWithPartsMissingOrUnevenStillAnswer() {
        // An author sent without images, and with a video in one language only.
        Author author = new Gson().fromJson("{\"author_id\": \"1\", \"author_video\": ["
                + "{\"en\": {\"video_url\": \"http://media/1.mp4\"}}, {\"ru\": {\"video_url\": \"http://media/2.mp4\"}}]}",
                Author.class);
        // An author with no images yields an empty list, not null.
        assertEquals(List.of(), author.getImageUrls());
        // Only the URL stored under the en key comes back; the entry keyed ru is not mixed in.
        assertEquals(List.of("http://media/1.mp4"), author.getVideo("en"));

        // Crops of any length compare by all their values, as they hash.
        Image shortCrop = new Image("http://media/a.png", List.of("0", "10"));
        assertEquals(new Image("http://media/a.png", List.of("0", "10")), shortCrop);
        // Five-value crops that differ only in their last value must not be equal.
        assertNotEquals(new Image("http://media/a.png", List.of("0", "0", "10", "10", "1")),
                new Image("http://media/a.png", List.of("0", "0", "10", "10", "2")));
    }
}
