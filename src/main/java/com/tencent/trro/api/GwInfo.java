package com.tencent.trro.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One gateway as the native layer reports it; streams is the number of streams connected on it.
 */
public class GwInfo {
    @Expose
    @SerializedName("gw_id")
    public String gwId;

    @Expose
    @SerializedName("streams")
    public int streams;

    @Override
    public String toString() {
        return "GwInfo{" +
                "gwId=" + gwId +
                ", streams=" + streams +
                '}';
    }
}
