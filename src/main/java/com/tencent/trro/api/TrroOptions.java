/*
 * Holds the SDK settings as public fields that Gson maps to the snake_case JSON keys named in
 * @SerializedName, so one object can be filled in code or converted to and from JSON; when Gson is
 * set up to require @Expose, only the annotated fields take part. Builder fills a single
 * TrroOptions with defaults and setters, and StreamsConfig.Builder does the same for each
 * per-stream video entry placed in streamsConfigs. initCertificate and initOutputPath set the two
 * path fields that the builders never touch. codec2MimeType turns a StreamsConfig codec id into an
 * Android MediaFormat video MIME type.
 */
package com.tencent.trro.api;

import android.media.MediaFormat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 初始化参数接口
 *
 */
public class TrroOptions {
    @Expose
    @SerializedName("rtc_server_port")
    public int                rtcServerPort;

    @Expose
    @SerializedName("device_name")
    public String             deviceName;

    @Expose
    @SerializedName("server_ip")
    public String             serverIp;
    @Expose
    @SerializedName("server_port")
    public int                serverPort;

    @Expose
    @SerializedName("rtc_server_ip")
    public String             rtcServerIp;

    @Expose
    @SerializedName("cloud_mode")
    public String             cloudMode;

    @Expose
    @SerializedName("projectid")
    public String             projectid;

    @Expose
    @SerializedName("device_id")
    public String             deviceId;

    @Expose
    @SerializedName("password")
    public String             password;

    /**
     * Builder never sets this; initCertificate fills it with a path that ends in device.pem.
     */
    @Expose
    @SerializedName("certificate")
    public String             certificate;

    /**
     * Starts at 1 from this initializer, and no Builder setter touches it, so built options keep 1
     * unless the field is assigned directly.
     */
    @Expose
    @SerializedName("use_local_conf")
    public int                useLocalConf = 1;

    @Expose
    @SerializedName("max_streams")
    public int                maxStreams;

    @Expose
    @SerializedName("audio_enable")
    public int                audioEnable;
    @Expose
    @SerializedName("audio_receive")
    public int                audioReceive;
    @Expose
    @SerializedName("audio_exteranl")
    public int                audioExternal;
    @Expose
    @SerializedName("output_path")
    public String             outputPath;

    @Expose
    @SerializedName("device_streams")
    public int                deviceStreams;
    @Expose
    @SerializedName("log_enable")
    public int                logEnable;
    /**
     * Holds one entry per stream. Builder.streamConfigs stores the caller's array reference
     * itself, so later edits to that array show up in these options.
     */
    @Expose
    @SerializedName("streams_config")
    public StreamsConfig[]    streamsConfigs;

    @Expose
    @SerializedName("sdk_mode")
    public String             sdkMode;



    public static final String CLOUD_MOD_PRIVATE  = "private";
    public static final String CLOUD_MOD_PUBLIC   = "public";
    /**
     * These are the values for StreamsConfig.camera, and StreamsConfig.Builder starts every stream
     * with CAMERA_TYPE_FRONT.
     */
    public static final int    CAMERA_TYPE_FRONT  = 0;
    public static final int    CAMERA_TYPE_BACK   = 1;
    public static final int    CAMERA_TYPE_EXTERNAL   = 2;

    /**
     * Codec ids for StreamsConfig.codec.
     */
    public static final int    CODEC_H264            = 0;
    public static final int    CODEC_H265            = 1;
    public static final int    CODEC_AV1             = 2;
    /**
     * These are the values for audioEnable, audioReceive and audioExternal; isAudioEnable compares
     * only audioEnable against AUDIO_ENABLE.
     */
    public static final int    AUDIO_DISABLE         = 0;
    public static final int    AUDIO_ENABLE          = 1;
    /**
     * These are the values for StreamsConfig.protocol, and StreamsConfig.Builder defaults to
     * PROTOCOL_HARDWARE_ENCODER.
     */
    public static final String PROTOCOL_HARDWARE_ENCODER    = "outenc";
    public static final String PROTOCOL_SOFTWARE_ENCODER    = "outside";

    private static final String CER_NAME = "device.pem";

    public String getCloudMode() {
        return cloudMode;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }
    public int getDeviceStreams() {
        return deviceStreams;
    }

    public int getMaxStreams() {
        return maxStreams;
    }

    public String getPassword() {
        return password;
    }

    public String getProjectid() {
        return projectid;
    }

    public String getSdkMode() {
        return sdkMode;
    }

    /**
     * Returns the raw int rather than a boolean; Builder defaults it to 0.
     */
    public int isLogEnable() {
        return logEnable;
    }

    public StreamsConfig[] getStreamsConfigs() {
        return streamsConfigs;
    }


    /**
     * Unknown ids are not rejected. Any value other than CODEC_H265 or CODEC_AV1 falls to the
     * default branch, so both CODEC_H264 (0) and an out-of-range id such as 7 map to
     * MediaFormat.MIMETYPE_VIDEO_AVC.
     */
    public static String codec2MimeType(int codec) {
        switch(codec) {
            case CODEC_H265:
                return MediaFormat.MIMETYPE_VIDEO_HEVC;
            case CODEC_AV1:
                return MediaFormat.MIMETYPE_VIDEO_AV1;
            default:
                return MediaFormat.MIMETYPE_VIDEO_AVC;
        }
    }

    /**
     * Uses plain string concatenation with no separator added, so filesDir must already end in
     * one. For example, "files/" gives "files/device.pem", while "files" gives "filesdevice.pem".
     */
    public void initCertificate(String filesDir) {
        certificate = filesDir + CER_NAME;
    }

    public static String getCertificateFileName() {
        return CER_NAME;
    }

    /**
     * 是否开启音频
     */
    public boolean isAudioEnable() {
        // Only the exact value 1 counts, so an audioEnable of 0 or of 2 both give false.
        return audioEnable == AUDIO_ENABLE;
    }

    /**
     * Like initCertificate, this sets a field the Builder never fills, and the value is stored as
     * given.
     */
    public void initOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    /**
     * These are the permission type numbers: guest is 0 and master is 1.
     */
    public static class TrroPermission {
        public static int kPermissionGuest = 0;
        public static int kPermissionMaster = 1;
    }

    /**
     * Wraps one TrroOptions created along with the Builder. build returns that same instance every
     * time, so setter calls made after build change options already handed out, and separate
     * configurations need separate Builders.
     */
    public static class Builder {
        private TrroOptions mOptions = new TrroOptions();


        /**
         * Defaults are public cloud mode, sdkMode "server2", logging off, one device stream and
         * one max stream, and no server or RTC address (null ip, port 0). Sending audio is off,
         * receiving audio is on and external audio is off. Fields not set here, such as deviceId,
         * password and streamsConfigs, stay null until a setter fills them.
         */
        public Builder() {
            mOptions.cloudMode = CLOUD_MOD_PUBLIC;
            mOptions.sdkMode = "server2";
            mOptions.logEnable = 0;
            mOptions.deviceStreams = 1;
            mOptions.maxStreams = 1;
            mOptions.serverIp = null;
            mOptions.serverPort = 0;
            mOptions.rtcServerIp = null;
            mOptions.rtcServerPort = 0;
            mOptions.audioEnable = AUDIO_DISABLE;
            mOptions.audioReceive = AUDIO_ENABLE;
            mOptions.audioExternal = AUDIO_DISABLE;

        }

        public Builder cloudMode(String cloudMode) {
            mOptions.cloudMode = cloudMode;
            return this;
        }

        public Builder deviceId(String deviceId) {
            mOptions.deviceId = deviceId;
            return this;
        }

        public Builder deviceName(String deviceName) {
            mOptions.deviceName = deviceName;
            return this;
        }

        public Builder projectid(String projectid) {
            mOptions.projectid = projectid;
            return this;
        }

        public Builder streamConfigs(StreamsConfig[] streamConfigs) {
            mOptions.streamsConfigs = streamConfigs;
            return this;
        }

        public Builder password(String password) {
            mOptions.password = password;
            return this;
        }

        public Builder logEnable(int logEnable) {
            mOptions.logEnable = logEnable;
            return this;
        }

        public Builder setSdkMode(String sdkMode) {
            mOptions.sdkMode = sdkMode;
            return this;
        }

        public Builder deviceStreams(int deviceStreams) {
            mOptions.deviceStreams = deviceStreams;
            return this;
        }

        public Builder setMaxStreams(int maxStreams) {
            mOptions.maxStreams = maxStreams;
            return this;
        }

        public Builder serverIp(String serverIp) {
            mOptions.serverIp = serverIp;
            return this;
        }

        public Builder serverPort(int serverPort) {
            mOptions.serverPort = serverPort;
            return this;
        }

        public Builder rtcServerIp(String rtcServerIp) {
            mOptions.rtcServerIp = rtcServerIp;
            return this;
        }

        public Builder rtcServerPort(int rtcServerPort) {
            mOptions.rtcServerPort = rtcServerPort;
            return this;
        }

        public Builder audioEnable(int audioEnable) {
            mOptions.audioEnable = audioEnable;
            return this;
        }

        public Builder audioExternal(int audioExternal) {
            mOptions.audioExternal = audioExternal;
            return this;
        }

        public Builder audioReceive(int audioReceive) {
            mOptions.audioReceive = audioReceive;
            return this;
        }

        public TrroOptions build() {
            return mOptions;
        }

    }

    /**
     * Video settings for a single stream, serialized into the streams_config array of the options
     * JSON.
     */
    public static class StreamsConfig {
        @Expose
        @SerializedName("fps")
        public int fps;
        /**
         * bps has no builder default, so it stays 0 unless Builder.bps is called.
         */
        @Expose
        @SerializedName("bps")
        public int bps;

        @Expose
        @SerializedName("width")
        public int width;
        @Expose
        @SerializedName("height")
        public int height;

        @Expose
        @SerializedName("camera")
        public int camera;
        @Expose
        @SerializedName("protocol")
        public String protocol;

        @Expose
        @SerializedName("rotation")
        public int rotation;

        @Expose
        @SerializedName("codec")
        public int codec;

        public int getBps() {
            return bps;
        }

        public int getCamera() {
            return camera;
        }

        public int getCodec() {
            return codec;
        }

        public int getFps() {
            return fps;
        }

        public int getHeight() {
            return height;
        }

        public String getProtocol() {
            return protocol;
        }

        public int getRotation() {
            return rotation;
        }

        public int getWidth() {
            return width;
        }

        /**
         * The text covers fps, bps, size, camera and protocol; rotation and codec are not printed.
         */
        @Override
        public String toString() {
            return "StreamsConfig{" +
                    "fps=" + fps +
                    ", bps=" + bps +
                    ", width=" + width +
                    ", height=" + height +
                    ", camera=" + camera +
                    ", protocol=" + protocol +
                    '}';
        }

        /**
         * Like the outer Builder, it holds one StreamsConfig and build returns that same object,
         * so reusing the builder after build alters earlier results.
         */
        public static class Builder {

            private StreamsConfig mConfig = new StreamsConfig();

            /**
             * The defaults give portrait 720x1280 at 15 fps from the front camera, with no
             * rotation and H.264 through the hardware encoder protocol string.
             */
            public Builder() {
                mConfig.protocol = PROTOCOL_HARDWARE_ENCODER;
                mConfig.fps = 15;
                mConfig.width = 720;
                mConfig.height = 1280;
                mConfig.camera = CAMERA_TYPE_FRONT;
                mConfig.rotation = 0;
                mConfig.codec = CODEC_H264;
            }

            public Builder bps(int bps) {
                mConfig.bps = bps;
                return this;
            }

            public StreamsConfig build() {
                return mConfig;
            }

            public TrroOptions.StreamsConfig.Builder camera(int camera) {
                mConfig.camera = camera;
                return this;
            }

            /**
             * Takes a CODEC_* id; codec2MimeType maps any id it does not know to AVC.
             */
            public TrroOptions.StreamsConfig.Builder codec(int codec) {
                mConfig.codec = codec;
                return this;
            }

            public TrroOptions.StreamsConfig.Builder fps(int fps) {
                mConfig.fps = fps;
                return this;
            }

            public TrroOptions.StreamsConfig.Builder height(int height) {
                mConfig.height = height;
                return this;
            }

            public TrroOptions.StreamsConfig.Builder protocol(String protocol) {
                mConfig.protocol = protocol;
                return this;
            }

            public TrroOptions.StreamsConfig.Builder rotation(int rotation) {
                mConfig.rotation = rotation;
                return this;
            }

            public TrroOptions.StreamsConfig.Builder width(int width) {
                mConfig.width = width;
                return this;
            }
        }
    }
}
