package ru.calmetro.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Account data with public fields. balance is 0 when the JSON omits it; a user with no account
 * (signed out) owns nothing.
 */
public class UserInfo implements Serializable {

    @SerializedName("auth_code")
    public String auth_code;

    @SerializedName("exhibits")
    public List<String> exhibits = new ArrayList<String>();

    @SerializedName("museums")
    public List<String> museums = new ArrayList<String>();

    @SerializedName("balance")
    public float balance;
}
