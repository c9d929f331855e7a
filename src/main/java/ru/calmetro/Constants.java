/*
 * App-wide constants; the private constructor means no instance is ever created.
 */
package ru.calmetro;

public final class Constants {

    /**
     * Permissions asked of Facebook for posting to the user's feed.
     */
    public static final String[] FB_PERMISSIONS = {"publish_actions"};

    private Constants() {
    }
}
