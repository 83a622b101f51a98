/*
 * Shared string constants for the example app's settings and switches.
 */
package com.tencent.trro.control.example;

public class Constant { 
  
    public static final String TRRO_SP = "trro_sp";
    public static final String SERVER_URL = "server_url";
    public static final String RTC_URL = "rtc_url";
    public static final String DEVICE_ID = "device_id";
    public static final String DEVICE_NAME = "device_name";
    public static final String PROJECT_ID = "project_id";
    public static final String PASSWORD = "password";
    public static final String GATEWAY_ID = "gateway_id";
    public static final String CLOUD_MODE = "cloud_mode";
    public static final String DUAL_VIEW_ENABLE = "dual_view_enable";
    public static final String HARDWARE_ENCODER_SWITCH = "hardware_encoder_switch";
    public static final String AUDIO_SWITCH = "audio_switch";

    /**
     * These are the same strings as TrroOptions.CLOUD_MOD_PUBLIC and CLOUD_MOD_PRIVATE, so either
     * set can be passed as a cloud mode.
     */
    public static final String PUBLIC_MODE = "public";
    public static final String PRIVATE_MODE = "private";
}
