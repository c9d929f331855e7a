/*
 * Stand-in for the Facebook SDK's sign-in dialog error.
 */
package ru.calmetro.sharing.fb;

public class DialogError extends Throwable {

    public DialogError(String message) {
        super(message);
    }
}
