/*
 * Gson-mapped token, each field bound to the JSON key of the same name. tokenExpired compares
 * ExpiresIn, in seconds, against the time elapsed since ReceivedTime.
 */
package com.bravivia.mobile.data;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class OAuthToken
{
    @SerializedName("AccessToken")
    public String AccessToken;

    @SerializedName("RefreshToken")
    public String RefreshToken;

    @SerializedName("UpgradeToken")
    public String UpgradeToken;

    @SerializedName("ExpiresIn")
    public Integer ExpiresIn;

    @SerializedName("ReceivedTime")
    public Date ReceivedTime;

    @SerializedName("TokenType")
    public String TokenType;

    @SerializedName("Error")
    public String Error;
}
