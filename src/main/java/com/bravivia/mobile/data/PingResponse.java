/*
 * Gson-mapped ping reply, each field read from the JSON key of the same name. It has no behaviour
 * of its own.
 */
package com.bravivia.mobile.data;

import com.google.gson.annotations.SerializedName;

public class PingResponse
{
    @SerializedName("success") public boolean success;
    @SerializedName("responseType") public int responseType;
    @SerializedName("ping") public String ping;
    @SerializedName("currentAPIVersion") public int currentAPIVersion;
    @SerializedName("requiredAPIVersion") public int requiredAPIVersion;
    @SerializedName("pimFullVersion") public String pimFullVersion;
    @SerializedName("systemID") public String systemID;
}
