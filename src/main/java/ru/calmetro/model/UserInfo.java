package ru.calmetro.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Account data with public fields. balance is 0 when the JSON omits it.
 */
public class UserInfo implements Serializable {

    @SerializedName("auth_code")
    public String auth_code;

    @SerializedName("exhibits")
    public List<String> exhibits;

    @SerializedName("museums")
    public List<String> museums;

    @SerializedName("balance")
    public float balance;
}
