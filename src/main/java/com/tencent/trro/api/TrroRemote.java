package com.tencent.trro.api;

import android.content.Context;

import com.tencent.trro.TrroRemoteImpl;

import java.util.List;

/**
 * 主要接口
 *
 * 第1步：调TrroRemote.getInstance()获取SDK实例
 * 第2步：调TrroRemote.initWithOptions(TrroOptions options)设置必要的参数
 * 第3步：调TrroRemote.connect()连接远端
 * 第4步：发送控制
 *
 *
 */
public abstract class TrroRemote {
    /**
     * The instance comes from TrroRemoteImpl; this class only declares the API.
     */
    public static TrroRemote getInstance() {
        return TrroRemoteImpl.getInstance();
    }



    /**
     * 获取版本号
     */
    public static String getSDKVersion() {
        // A fixed string, not read from the native library, so it changes only when edited here.
        return "2.4.3.91";
    }

    /**
     * SDK初始化
     */
    public abstract int initWithOptions(Context context, TrroOptions trroOptions);

    /**
     * SDK初始化
     *
     */
    public abstract int initWithJson(Context context, String jsonStr);

    /**
     * Receives the state, media and error callbacks declared in TrroRemoteListener.
     */
    public abstract void setListener(TrroRemoteListener listener);

    /**
     * 连接流
     *
     * @param connectParam 配置
     * <p>
     * 该方法一次只支持连接一个流，如果需要连接多个流，请尝试使用connect(List<TrroConnectParam> connectParams)方法
     */
    public abstract void connect(String deviceId, TrroConnectParam connectParam);


    /**
     * 连接多个流
     *
     * @param connectParams 包含以多路流的参数的列表
     * <p>
     * 该方法可以一次性连接多路流，请使用List对连接时所需参数集合管理，List容纳的参数建议与TrroOptions
     * 的streamsConfig时出的配置的条数一致。min(maxStreams,deviceStreams)
     */
    public abstract void connect(String deviceId, List<TrroConnectParam> connectParams);

    /**
     * 断开流
     *
     * @param connFd 连接的 connFd
     * @return 状态码
     */
    public abstract int disconnect(int connFd);

    /**
     * 断开所有流
     */
    public abstract int disconnectAll();

    /**
     * 启动录制
     *
     * @param connFd   连接的 connFd
     * @param filename 录制文件地址
     */
    public abstract void startRecord(int connFd, String filename);

    /**
     * 停止录制
     *
     * @param connFd 连接的 connFd
     */
    public abstract void stopRecord(int connFd);

    /**
     * 切换解码器
     *
     * @param useSoftwareDecoder 是否使用软件解码
     */
    public abstract void switchDecoder(boolean useSoftwareDecoder);

    /**
     * Gateway list and details; the native layer returns these as strings through ControlNative.
     */
    public abstract GateWayList getGwList();

    public abstract GwInfo getGwInfo(String gatewayId);

    public abstract int audioMute(String deviceId, boolean mute);

    /**
     * 申请权限
     *
     * @param deviceId        设备ID
     * @param nPermissionType 权限类型
     * @return 状态码
     */
    public abstract int requestPermission(String deviceId, int nPermissionType);

    /**
     * 发送控制指令
     *
     * @param deviceId   设备ID
     * @param buffer     指令
     * @param type       指令类型
     * @return 状态码
     */
    public abstract int sendControlData(String deviceId, String buffer, int type);


    /**
     * 传入外部音频数据进行播放
     *
     * @param deviceId   设备ID
     * @param buffer     音频数据
     * @param channel    声道数
     * @param sampleRate 采样率
     */
    public abstract int externalAudioData(String deviceId, byte[] buffer, int channel, int sampleRate);

    /**
     * 释放SDK
     */
    public abstract void destroy();

    /**
     * 调用实验性接口
     */
    public abstract void callExperimentApi(ExperimentOptions options);

}
