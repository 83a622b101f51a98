package com.tencent.trro.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The gateways that the native layer knows, parsed from its gw_list JSON.
 */
public class GateWayList {
    @Expose
    @SerializedName("gw_list")
    public List<GwInfo> gwList;

    @Override
    public String toString() {
        return "GateWayList{" +
                "gwList=" + gwList +
                '}';
    }
}
