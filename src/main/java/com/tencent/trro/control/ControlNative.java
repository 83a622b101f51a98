/*
 * Static JNI bridge to the native control library. Every method is native and static, so callers
 * use it without an instance; the gateway list and gateway info come back as Strings, while most
 * other calls return int status codes.
 */
package com.tencent.trro.control;

import android.content.Context;
import android.view.Surface;

public class ControlNative {
    static {
        // The library loads once, when the class is first initialized; if it cannot be found the
        // load throws UnsatisfiedLinkError, and none of the native methods here can be used.
        System.loadLibrary("control");
    }

    public static native void nativeSetListener(Context context, TrroEventListener listener);

    public static native int nativeInitJson(String jsonStr, String hardware, String filesDir);
    public static native String nativeGetGwList();
    public static native String nativeGetGwInfo(String gatewayId);
    public static native int nativeSendControlData(String deviceId, String buffer, int length, int type);
    /**
     * Stream ids and their connFds are passed as int arrays that the native side reads.
     */
    public static native int nativeConnect(String deviceId,String ip, int nTransportMode, int[] streamIds, int[] connFds);
    public static native void nativeDestroy();
    public static native int nativeDisconnectAll();
    public static native int nativeRequestPermission(String deviceId, int nPermissionType);
    public static native int nativeAudioMute(String deviceId, boolean mute);
    /**
     * Both window calls take a connFd and a Surface, pairing a connection with its rendering
     * target.
     */
    public static native int nativeSetWindows(int connFd, Surface surface);
    public static native int nativeResetWindows(int connFd, Surface surface);
    /**
     * The connFd count is passed separately from the array.
     */
    public static native int nativeDisconnect(int[] connFds, int count);
    public static native int nativeSendExternalAudioData(String deviceId, byte[] buffer, int channel, int sampleRate);
    public static native void nativeExperimentApi(boolean hardwareDecoder, boolean printDecodeTime);
    public static native void nativeSwitchDecoder(boolean useSoftwareDecoder);

}
