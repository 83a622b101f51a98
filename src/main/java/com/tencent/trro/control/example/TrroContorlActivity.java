/*
 * Runs the remote-control session screen. It reads connection settings from the launching Intent
 * and builds TrroOptions for either public or private cloud mode. On a background thread it then
 * initialises the shared TrroRemote instance and connects one or two gateway camera streams into
 * the TXCloudVideoView widgets. handleIntent must fill the fields before initTrroContoller runs,
 * and the views must be looked up before connectList builds its parameters. The listener is set in
 * onStart and cleared in onStop, and onDestroy disconnects and destroys the SDK off the main
 * thread.
 */
package com.tencent.trro.control.example;

import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.tencent.trro.api.ExperimentOptions;
import com.tencent.trro.api.TrroConnectParam;
import com.tencent.trro.api.TrroMediaState;
import com.tencent.trro.api.TrroOptions;
import com.tencent.trro.api.TrroRemote;
import com.tencent.trro.api.TrroRemoteListener;
import com.tencent.trro.rtmp.ui.TXCloudVideoView;

import java.util.ArrayList;
import java.util.List;

public class TrroContorlActivity extends TrroBaseActivity implements TrroRemoteListener {

    private final static String TAG = "TrroControl";

    /**
     * Connection settings copied from the Intent extras in handleIntent; in public mode mGateWayId
     * is rewritten to include the project id.
     */
    private String mDeviceId;
    private String mGateWayId;
    private String mProjectId;
    private String mPassword;
    private TXCloudVideoView txCloudVideoView1;
    private TXCloudVideoView txCloudVideoView2;
    private Button mSwitchDecoderButton;
    private TrroRemote mTrroRemote;
    /**
     * Both URLs are expected in "host:port" form and are parsed only in private cloud mode.
     */
    private String mServerUrl;
    private String mRtcUrl;
    /**
     * Either "public" or "private" as sent by the entry screen; it chooses which TrroOptions
     * branch is built.
     */
    private String mCloudMode;

    /**
     * Holds the value last passed to switchDecoder; it starts true and flips on every button
     * click.
     */
    private boolean isExternal = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();
        // handleIntent must run before initTrroContoller because the options and gateway id are
        // built from the fields it sets.
        handleIntent();
        mTrroRemote = TrroRemote.getInstance();
        // When checkPermission() returns false, setup is not run here; onPermissionGranted also
        // calls initTrroContoller.
        if (checkPermission()) {
            initTrroContoller();
        }
    }

    /**
     * @brief: 处理从页面1传进来的数据
     *
     */
    private void handleIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getStringExtra("device_id") != null) {
                mDeviceId = intent.getStringExtra("device_id");
            } else {
                // finish() only schedules the activity to close, so the method keeps reading the
                // remaining extras.
                finish();
            }

            if (intent.getStringExtra("gateway_id") != null) {
                mGateWayId = intent.getStringExtra("gateway_id");
            } else {
                finish();
            }
            if (intent.getStringExtra("project_id") != null) {
                mProjectId = intent.getStringExtra("project_id");
            }
            if (intent.getStringExtra("password") != null) {
                mPassword = intent.getStringExtra("password");
            }
            if (intent.getStringExtra("server_url") != null) {
                mServerUrl = intent.getStringExtra("server_url");
            }
            if (intent.getStringExtra("rtc_url") != null) {
                mRtcUrl = intent.getStringExtra("rtc_url");
            }
            if (intent.getStringExtra("cloud_mode") != null) {
                mCloudMode = intent.getStringExtra("cloud_mode");
            }
        }
        // In public mode the gateway id is prefixed with the project id, e.g. project "p1" and
        // gateway "gw1" give "p1/gw1"; this composed id is what getGwInfo and connect receive.
        if ("public".equals(mCloudMode)) {
            mGateWayId = mProjectId + "/" + mGateWayId;
        }
    }

    /**
     * Looks up the views and builds TrroOptions from the Intent fields and user preferences. It
     * then starts SDK init and connection on a worker thread and wires the decoder switch button.
     */
    private void initTrroContoller() {
        // 初始化video view
        txCloudVideoView1 = findViewById(R.id.txcvv_1);
        txCloudVideoView2 = findViewById(R.id.txcvv_2);
        txCloudVideoView1.setFillMode(2);

        mSwitchDecoderButton = findViewById(R.id.switch_decoder_button);

        // The second view is shown only when dual view is enabled, matching connectList, which
        // adds the second stream under the same preference.
        if (TrroSP.getDualViewEnable(this)) {
            txCloudVideoView2.setVisibility(View.VISIBLE);
        } else {
            txCloudVideoView2.setVisibility(View.GONE);
        }

        TrroOptions trroOption = null;
        // 创建connect的options
        int audioSwitch = TrroSP.getAudioSwitch(this) ? 1 : 0;

        try {
            // If cloud_mode was missing, this equals call throws inside the try, which leads to
            // finish() and then the null-options check below.
            if (mCloudMode.equals("public")) {
                // cloudMode: 描述连接公有云和私有云两种模式
                trroOption = new TrroOptions.Builder().deviceId(mDeviceId)
                        .projectid(mProjectId)
                        .password(mPassword)
                        .logEnable(2)
                        .cloudMode(mCloudMode)
                        .deviceName("vin99")
                        .setMaxStreams(8) // 设置最大接收流数量 8路流
                        .audioReceive(audioSwitch)
                        .audioEnable(audioSwitch)
                        .audioExternal(audioSwitch)
                        .build();
            } else {

                // Private mode uses explicit servers instead of project and password. Each URL is
                // split on ':', so "host:9000" gives IP "host" and port 9000. A URL without a
                // port, or with a non-numeric port, throws here and is handled by the catch below.
                trroOption = new TrroOptions.Builder().deviceId(mDeviceId)
                        .cloudMode(mCloudMode)
                        .deviceStreams(3)
                        .logEnable(2)
                        .deviceName("vin99")
                        .audioReceive(audioSwitch)
                        .audioEnable(audioSwitch)
                        .audioExternal(audioSwitch)
                        .setSdkMode("server")
                        .setMaxStreams(8) // 设置最大接收流数量

                        .serverIp(mServerUrl.split(":")[0]) // 设置Server IP
                        .serverPort(Integer.parseInt(mServerUrl.split(":")[1])) // 设置Server 端口

                        .rtcServerIp(mRtcUrl.split(":")[0]) // 设置Rtc Server IP
                        .rtcServerPort(Integer.parseInt(mRtcUrl.split(":")[1])) // 设置Rtc Server 端口

                        .build();
            }

        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }

        // 防御式编程
        if (trroOption == null) {
            // Reached when option building threw, so the user sees a message and the screen closes
            // without starting the worker thread.
            Toast.makeText(this, "无效参数", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // A final copy is needed so the lambda below can capture the options.
        final TrroOptions finalOptions = trroOption;
        // SDK init and connect run on a new thread, keeping these calls off the main thread; UI
        // work from here goes back through runOnUiThread.
        new Thread(() -> {
            // Software decoding is enabled exactly when the hardware switch preference is off;
            // with its default of true the software decoder stays disabled. These experiment
            // options are applied before initWithOptions.
            ExperimentOptions experimentOptions = new ExperimentOptions.Builder()
                    .enableSoftwareDecoder(!TrroSP.getHardwareEncoderSwitch(TrroContorlActivity.this))
                    .printDecodeTime(false)
                    .build();
            mTrroRemote.callExperimentApi(experimentOptions);

            int initJson = mTrroRemote.initWithOptions(getApplicationContext(), finalOptions);
            Log.i(TAG, "initJson: " + initJson);
            // Any negative result stops the flow with a toast, except -33554440, which is let
            // through to the gateway queries and connect.
            if (initJson < 0 && initJson != -33554440) {
                runOnUiThread(() -> Toast.makeText(TrroContorlActivity.this, "连接失败，错误码：" + initJson, Toast.LENGTH_SHORT).show());
                return;
            }

            // The gateway list and info are only logged; they do not affect the connect call.
            Log.i(TAG, "gwList: " + mTrroRemote.getGwList());
            Log.i(TAG, "gwInfo: " + mTrroRemote.getGwInfo(mGateWayId));

            connectList();
        }).start();

        // Each click flips isExternal and passes the new value to switchDecoder. For example, the
        // first click changes true to false, sets the label to the hard-decoding text and calls
        // switchDecoder(false).
        mSwitchDecoderButton.setOnClickListener((v) -> {
            if (isExternal) {
                mSwitchDecoderButton.setText("切换硬解码");
            } else {
                mSwitchDecoderButton.setText("切换软解码");
            }
            isExternal = !isExternal;
            mTrroRemote.switchDecoder(isExternal);
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is attached here and cleared in onStop, so it is registered only for each
        // started period of the activity.
        mTrroRemote.setListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mTrroRemote.setListener(null);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Disconnect runs before destroy, and both run on a separate thread so onDestroy returns
        // without waiting for them.
        new Thread(() -> {
            mTrroRemote.disconnectAll();
            mTrroRemote.destroy();
        }).start();
        super.onDestroy();
    }

    @Override
    protected void onPermissionGranted() {
        // Runs the setup that onCreate skipped when checkPermission() returned false.
        initTrroContoller();
    }

    /**
     * @brief: 连接到网关的一路或两路音视频流
     */
    private void connectList() {
        // connFd 标识第几路， streamId标识服务端的第几路相机流
        TrroConnectParam param1 = new TrroConnectParam.Builder()
                .connFd(0).streamId(0)
                .videoView(txCloudVideoView1)
                .build();

        // Stream 0 always goes into the first view. With dual view on, stream 1 is added for the
        // second view, and both are connected in one call.
        List<TrroConnectParam> params = new ArrayList<TrroConnectParam>();
        params.add(param1);
        if (TrroSP.getDualViewEnable(this)) {
            // 建立第二路音视频通话
            TrroConnectParam param2 = new TrroConnectParam.Builder()
                    .connFd(1).streamId(1)
                    .videoView(txCloudVideoView2)
                    .build();
            params.add(param2);
        }

        mTrroRemote.connect(mGateWayId, params);
    }

    /**
     * @brief: 连接到网关的一路音视频流
     */
    private void connect() {
        // connFd 标识第几路， streamId标识服务端的第几路相机流
        TrroConnectParam param1 = new TrroConnectParam.Builder()
                .connFd(0).streamId(0)
                .videoView(txCloudVideoView1)
                .build();

        // Single-stream variant of connectList, using connection 0 and camera stream 0 in the
        // first view.
        mTrroRemote.connect(mGateWayId, param1);
    }


    @Override
    public void onError(int errCode, String msg) {
    }


    @Override
    public void onReportData(String gwId, String json, int length) {
        // Each data report from the gateway is logged, and its JSON text is shown as a short toast
        // posted to the main thread.
        Log.i(TAG, "onReportData gwid:" + gwId + " msg:" + json + " len:" + length);
        runOnUiThread(() ->{
            Toast.makeText(TrroContorlActivity.this, json, Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    public void onState(String gwId, int code, int fd, int state) {
        // Connection state changes are only logged; the code argument is left out of the message.
        Log.i(TAG, "onState gwid:" + gwId + " connFd:" + fd + " state:" + state);

    }

    @Override
    public void onMediaState(int windowsId, int fps, int bps, int latency, long sendPktCount, int totalMediaLatency, long totalCaptureToReceivedMs, long totalReceivedToDecodedMs, int totalDecodedToRenderedMs) {
        // Only window, frame rate, bitrate and latency are logged, with the latency labelled
        // "rtt"; the other timing fields are ignored.
        Log.i(TAG, "onMediaState windowsId:" + windowsId + " fps:" + fps + " bps:" + bps + " rtt:" + latency);
    }

    @Override
    public void onFieldSideMediaState(String gwId, int streamId, int fps, int bps, int rtt, int jitter, int lost) {
        Log.i(TAG, "onFieldSideMediaState gwid:" + gwId + " streamId:" + streamId + " fps:" + fps + " bps:" + bps + " rtt:" + rtt + " jitter:" + jitter + " lost:" + lost);
    }

    @Override
    public void onAudioMediaStateInfo(int windowId, TrroMediaState state) {
        Log.i(TAG, "onAudioMediaStateInfo connFd:" + windowId + " mediaState:" + state);
    }


    // 遍历MediaCodecList的API信息
    public void printMediaCodecList() {
        // Logs every codec on the device with each MIME type it supports, one line per pair, at
        // error level.
        int codecCount = MediaCodecList.getCodecCount();
        for (int i = 0; i < codecCount; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            String types[] = codecInfo.getSupportedTypes();
            for (String type : types) {
                Log.e("MediaCodecList, name:", codecInfo.getName() + ",type:" + type);
            }
        }
    }

    /**
     * This and the following frame, latency and video-time callbacks have empty bodies, so their
     * data is dropped here.
     */
    @Override
    public void onRemoteFrameData(String gwId, int streamId, int connFd, byte[] nv12Data, int width, int height, long pts) {

    }

    @Override
    public void onRemoteEncodedFrame(String gwId, int streamId, int connFd, byte[] data, int dataLength, int frameType,
                                     boolean isKeyFrame, int encodedWidth, int encodedHeight, long pts) {

    }

    @Override
    public void onAllLatencyCallback(String gwId, int address, long videoReceiveLatency, long videoDecodeLatency,
                                     long audioPlayLatency, int networkLatency) {

    }

    @Override
    public void onVideoTimeReport(String gwId, int streamId, long videoTime) {

    }

}
