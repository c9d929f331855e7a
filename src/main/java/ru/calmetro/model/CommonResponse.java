/*
 * Generic Gson envelope; T is the payload type given when parsing, and both fields stay null when
 * their keys are absent.
 */
package ru.calmetro.model;

import com.google.gson.annotations.SerializedName;

/**
 * Envelope of every server answer: a status code ("1" is success) and the data of the call.
 */
public class CommonResponse<T> {

    @SerializedName("status_code")
    private String statusCode;

    @SerializedName("data")
    private T data;

    public String getStatusCode() {
        return statusCode;
    }

    public T getData() {
        return data;
    }
}
