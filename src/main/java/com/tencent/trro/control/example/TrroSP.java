/*
 * Persists the entry form's connection settings and option toggles in the private "trro_sp"
 * SharedPreferences file, so they survive restarts and are shared between the entry screen and the
 * control screen. Each setter opens the file, writes one key and commits with apply(). Each getter
 * reads the same key with a fixed default. The string keys match the Intent extra names used to
 * launch the control screen.
 */
package com.tencent.trro.control.example;

import android.content.Context;
import android.content.SharedPreferences;

public class TrroSP {
    /**
     * 保存DeviceId到本地
     */
    public static void setDeviceId(Context context, String deviceId) {
        SharedPreferences sp = context.getSharedPreferences("trro_sp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("device_id", deviceId);
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // following getter already sees the new value.
        editor.apply();
    }

    /**
     * DeviceId
     */
    public static String getDeviceId(Context context) {
        SharedPreferences sp = context.getSharedPreferences("trro_sp", Context.MODE_PRIVATE);
        // Returns "" when nothing was saved, which the entry screen shows as an empty field.
        return sp.getString("device_id", "");
    }

    /**
     * 保存GWId到本地
     */
    public static void setGWId(Context context, String gatewayId) {
        SharedPreferences sp = context.getSharedPreferences("trro_sp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("gateway_id", gatewayId);
        editor.apply();
    }

    /**
     * @return GWId
     */
    public static String getGWId(Context context) {
        SharedPreferences sp = context.getSharedPreferences("trro_sp", Context.MODE_PRIVATE);
        return sp.getString("gateway_id", "");
    }

    /**
     * 保存ProjectId到本地
     */
    public static void setProjectId(Context context, String projectId) {
        SharedPreferences sp = context.getSharedPreferences("trro_sp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("project_id", projectId);
        editor.apply();
    }

    /**
     * @return ProjectId
     */
    public static String getProjectId(Context context) {
        SharedPreferences sp = context.getSharedPreferences("trro_sp", Context.MODE_PRIVATE);
        return sp.getString("project_id", "");
    }

    /**
     * 保存PassWord到本地
     */
    public static void setPassword(Context context, String password) {
        SharedPreferences sp = context.getSharedPreferences("trro_sp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("password", password);
        editor.apply();
    }

    /**
     * @return PassWord
     */
    public static String getPassword(Context context) {
        SharedPreferences sp = context.getSharedPreferences("trro_sp", Context.MODE_PRIVATE);
        return sp.getString("password", "");
    }

    /**
     * 保存ServerUrl到本地
     */
    public static void setServerUrl(Context context, String serverUrl) {
        SharedPreferences sp = context.getSharedPreferences("trro_sp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("server_url", serverUrl);
        editor.apply();
    }

    /**
     * @return ServerUrl
     */
    public static String getServerRul(Context context) {
        SharedPreferences sp = context.getSharedPreferences("trro_sp", Context.MODE_PRIVATE);
        // Read under "server_url", the same key that setServerUrl writes.
        return sp.getString("server_url", "");
    }

    /**
     * 保存rtcUrl到本地
     */
    public static void setRTCUrl(Context context, String rtcUrl) {
        SharedPreferences sp = context.getSharedPreferences("trro_sp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("rtc_url", rtcUrl);
        editor.apply();
    }

    /**
     * @return rtcUrl
     */
    public static String getRTCRul(Context context) {
        SharedPreferences sp = context.getSharedPreferences("trro_sp", Context.MODE_PRIVATE);
        // Read under "rtc_url", the same key that setRTCUrl writes.
        return sp.getString("rtc_url", "");
    }

    /**
     * 保存音频开关到本地
     */
    public static void setAudioSwitch(Context context, boolean open) {
        SharedPreferences sp = context.getSharedPreferences("trro_sp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("audio_switch", open);
        editor.apply();
    }

    /**
     * @return audioSwitch
     */
    public static boolean getAudioSwitch(Context context) {
        SharedPreferences sp = context.getSharedPreferences("trro_sp", Context.MODE_PRIVATE);
        // Audio defaults to off until the user changes the switch.
        return sp.getBoolean("audio_switch", false);
    }


    /**
     * Saves the hardware switch; the control screen enables the software decoder when this value
     * is false.
     */
    public static void setHardwareEncoderSwitch(Context context, boolean open) {
        SharedPreferences sp = context.getSharedPreferences("trro_sp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("hardware_encoder_switch", open);
        editor.apply();
    }

    public static boolean getHardwareEncoderSwitch(Context context) {
        SharedPreferences sp = context.getSharedPreferences("trro_sp", Context.MODE_PRIVATE);
        // Defaults to true, so a fresh install starts with the software decoder disabled.
        return sp.getBoolean("hardware_encoder_switch", true);
    }

    /**
     * Stores the single or dual view choice; both screens read it to decide whether a second view
     * and stream are used.
     */
    public static void setDualViewEnable(Context context, boolean dualView) {
        SharedPreferences sp = context.getSharedPreferences("trro_sp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("dual_view_enable", dualView);
        editor.apply();
    }

    public static boolean getDualViewEnable(Context context) {
        SharedPreferences sp = context.getSharedPreferences("trro_sp", Context.MODE_PRIVATE);
        // Defaults to false, meaning one stream in one view.
        return sp.getBoolean("dual_view_enable", false);
    }
}
