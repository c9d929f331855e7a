/*
 * Stand-in for the Kate VK API client's error.
 */
package com.perm.kate.api;

public class KException extends Exception {

    public KException(String message) {
        super(message);
    }
}
