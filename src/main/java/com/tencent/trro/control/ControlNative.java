package com.tencent.trro.control;

import android.content.Context;
import android.view.Surface;

/**
 * Loading this class loads libcontrol and throws UnsatisfiedLinkError if it is absent. Native
 * symbols are bound by package, class and method name, so renaming any of them breaks linking.
 */
public class ControlNative {
    static {
        System.loadLibrary("control");
    }

    public static native void nativeSetListener(Context context, TrroEventListener listener);

    public static native int nativeInitJson(String appKey, String jsonStr, String filesDir);
    public static native String nativeGetGwList();
    public static native String nativeGetGwInfo(String gatewayId);
    public static native int nativeSendControlData(String deviceId, String buffer, int type, int length);
    /**
     * Output sizes and stream views are passed as int arrays that the native side reads.
     */
    public static native int nativeConnect(String deviceId,String ip, int nTransportMode, int[] outputSizeArray, int[] streamViewArray);
    public static native void nativeDestroy();
    public static native int nativeDisconnectAll();
    public static native int nativeRequestPermission(String deviceId, int nPermissionType);
    public static native int nativeAudioMute(String deviceId, boolean isAudioOn);
    public static native int nativeSetWindows(int streamID, Surface surface);
    public static native int nativeResetWindows(int streamID, Surface surface);
    /**
     * The stream id count is passed separately from the array.
     */
    public static native int nativeDisconnect(int[] streamIds, int len);
    public static native int nativeSendExternalAudioData(String deviceId, byte[] buffer, int nBufferLen, int nTimestamp);
    public static native void nativeExperimentApi(boolean bInput, boolean bExit);
    public static native void nativeSwitchDecoder(boolean bSwitch);

}
