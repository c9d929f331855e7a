/*
 * Stand-in for the Facebook SDK's error answer.
 */
package ru.calmetro.sharing.fb;

public class FacebookError extends RuntimeException {

    public FacebookError(String message) {
        super(message);
    }
}
