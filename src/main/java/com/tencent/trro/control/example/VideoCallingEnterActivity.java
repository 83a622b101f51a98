/*
 * Shows the entry form for a control session. It fills the text fields and switches from TrroSP
 * and lets the user pick public or private cloud mode from the options menu. On the enter button
 * it validates the fields that mode requires. Valid input is trimmed, saved back to TrroSP and
 * sent as Intent extras to TrroContorlActivity, which reads the same keys. Audio, hardware and
 * view-count choices are written to TrroSP as soon as they change, so the control screen reads
 * them from preferences rather than the Intent.
 */
package com.tencent.trro.control.example;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class VideoCallingEnterActivity extends AppCompatActivity {

    private TextView        mTitle;
    private EditText        mEditInputDeviceId;
    private EditText        mEditInputGatewayId;
    private EditText        mEditInputProjectId;
    private EditText        mEditInputPassword;
    private EditText        mEditInputServerUrl;
    private EditText        mEditInputRtcUrl;
    /**
     * Starts in public mode; it changes only through initView and is sent to the control screen as
     * the cloud_mode extra.
     */
    private String          mCloudMode = "public";

    /**
     * Rows that initView shows or hides depending on the cloud mode.
     */
    private LinearLayout    mLLProjectId;
    private LinearLayout    mLLPassword;
    private LinearLayout    mLLServerUrl;
    private LinearLayout    mLLRtcUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.videocall_activity_enter);

        mTitle     = findViewById(R.id.videocall_title);

        mLLProjectId  = findViewById(R.id.ll_project_info);
        mLLPassword  = findViewById(R.id.ll_password_info);
        mLLServerUrl = findViewById(R.id.ll_url_info);
        mLLRtcUrl = findViewById(R.id.ll_rtc_url_info);

        mEditInputDeviceId    = findViewById(R.id.et_input_deviceid);
        mEditInputProjectId    = findViewById(R.id.et_input_project_id);
        mEditInputPassword  = findViewById(R.id.et_input_password);
        mEditInputGatewayId   = findViewById(R.id.et_input_gateway);
        mEditInputServerUrl   = findViewById(R.id.et_input_server_url);
        mEditInputRtcUrl   = findViewById(R.id.et_input_rtc_url);

        RadioGroup viewRadioGroup = findViewById(R.id.view_radio_group);
        // Restores the saved view choice; later selection changes are saved by
        // onRadioButtonClicked.
        if (TrroSP.getDualViewEnable(this)) {
            viewRadioGroup.check(R.id.dual_view_rb);

        } else {
            viewRadioGroup.check(R.id.single_view_rb);
        }

        Switch audioSwitch = findViewById(R.id.audio_switch);
        audioSwitch.setChecked(TrroSP.getAudioSwitch(this));
        // Each toggle is saved immediately, independent of the enter button.
        audioSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            TrroSP.setAudioSwitch(this, isChecked);
        });

        Switch hardwareEncoderSwitch = findViewById(R.id.hardware_encoder_switch);
        hardwareEncoderSwitch.setChecked(TrroSP.getHardwareEncoderSwitch(this));
        hardwareEncoderSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            TrroSP.setHardwareEncoderSwitch(this, isChecked);
        });

        findViewById(R.id.btn_enter_room).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startEnterRoom();
            }
        });

        // Tapping the background hides the soft keyboard.
        findViewById(R.id.rl_entrance_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInput();
            }
        });

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Applied before the fields are filled, so the title and visible rows match the starting
        // mode.
        initView(mCloudMode);

        // 从sp中读取
        mEditInputDeviceId.setText(TrroSP.getDeviceId(this));
        // All six fields are restored whatever the mode, so hidden fields keep their saved values.
        mEditInputProjectId.setText(TrroSP.getProjectId(this));
        mEditInputPassword.setText(TrroSP.getPassword(this));
        mEditInputGatewayId.setText(TrroSP.getGWId(this));
        mEditInputServerUrl.setText(TrroSP.getServerRul(this));
        mEditInputRtcUrl.setText(TrroSP.getRTCRul(this));
    }

    /**
     * 创建工具栏
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item titles are the mode strings themselves; onOptionsItemSelected passes the title
        // straight to initView.
        menu.add("public");
        menu.add("private");
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * 设置工具栏点击事件
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The selected item's title becomes the new cloud mode and decides which rows are shown.
        initView((String) item.getTitle());
        return super.onOptionsItemSelected(item);
    }

    /**
     * 单独/多流
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();
        // Check which radio button was clicked
        int id = view.getId();
        // Only a button becoming checked is saved, so the uncheck event of the other button cannot
        // overwrite the choice.
        if (id == R.id.dual_view_rb) {
            if (checked) {
                TrroSP.setDualViewEnable(this, true);
            }
        } else if (id == R.id.single_view_rb) {
            if (checked) {
                TrroSP.setDualViewEnable(this, false);
            }
        }
    }

    // 根据云模式 显示不同的界面
    private void initView(String cloudMode) {
        mCloudMode = cloudMode;
        // The two checks are independent; a value matching neither still updates mCloudMode but
        // leaves the title and rows as they were.
        if(cloudMode.equals("public")) {
            mTitle.setText("TRRO控制端示例（Public）");
            mLLProjectId.setVisibility(View.VISIBLE);
            mLLPassword.setVisibility(View.VISIBLE);

            mLLServerUrl.setVisibility(View.GONE);
            mLLRtcUrl.setVisibility(View.GONE);
        }
        if(cloudMode.equals("private")) {
            mTitle.setText("TRRO控制端示例（Private）");
            mLLProjectId.setVisibility(View.GONE);
            mLLPassword.setVisibility(View.GONE);
            mLLServerUrl.setVisibility(View.VISIBLE);
            mLLRtcUrl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 进入房间
     * 检查输入是否满足条件
     */
    private void startEnterRoom() {
        // Device and gateway ids are required in both modes; checks run in order and stop at the
        // first failure with a toast.
        if (TextUtils.isEmpty(mEditInputDeviceId.getText().toString().trim())) {
            Toast.makeText(this, "设备ID不能为空", Toast.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(mEditInputGatewayId.getText().toString().trim())) {
            Toast.makeText(this, "连接的网关ID不能为空", Toast.LENGTH_LONG).show();
            return;
        }

        // Public mode needs project id and password, and private mode needs both URLs; the control
        // screen later splits each URL on ':' into host and port.
        if (mCloudMode.equals("public")) {
            if (TextUtils.isEmpty(mEditInputProjectId.getText().toString().trim()) ||
                    TextUtils.isEmpty(mEditInputPassword.getText().toString().trim())) {
                Toast.makeText(this, "project id或password不能为空", Toast.LENGTH_LONG).show();
                return;
            }
        } else if (mCloudMode.equals("private")) {
            if (TextUtils.isEmpty(mEditInputServerUrl.getText().toString().trim()) ||
                    TextUtils.isEmpty(mEditInputRtcUrl.getText().toString().trim())) {
                Toast.makeText(this, "服务器URL和RTC服务器URL不能为空", Toast.LENGTH_LONG).show();
                return;
            }
        }

        Intent intent = new Intent(this, TrroContorlActivity.class);
        // Every field is sent trimmed, including those hidden in the current mode.
        intent.putExtra("device_id", mEditInputDeviceId.getText().toString().trim());
        intent.putExtra("project_id", mEditInputProjectId.getText().toString().trim());
        intent.putExtra("password", mEditInputPassword.getText().toString().trim());
        intent.putExtra("gateway_id", mEditInputGatewayId.getText().toString().trim());
        intent.putExtra("server_url", mEditInputServerUrl.getText().toString().trim());
        intent.putExtra("rtc_url", mEditInputRtcUrl.getText().toString().trim());
        intent.putExtra("cloud_mode", mCloudMode);

        // 保存到sp, 方便下次使用
        saveSpInfo();
        // Settings are saved before the control screen starts, so they are prefilled next time
        // even if the connection fails.
        startActivity(intent);

    }

    private void saveSpInfo() {
        TrroSP.setDeviceId(this, mEditInputDeviceId.getText().toString().trim());
        TrroSP.setProjectId(this, mEditInputProjectId.getText().toString().trim());
        TrroSP.setPassword(this, mEditInputPassword.getText().toString().trim());
        TrroSP.setGWId(this, mEditInputGatewayId.getText().toString().trim());
        TrroSP.setServerUrl(this, mEditInputServerUrl.getText().toString().trim());
        TrroSP.setRTCUrl(this, mEditInputRtcUrl.getText().toString().trim());
    }

    protected void hideInput() {
        InputMethodManager inputMethodManager = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
        // peekDecorView returns null when the window has no decor view yet, and the keyboard call
        // is skipped then.
        View v = this.getWindow().peekDecorView();
        if (null != v) {
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),0);
        }
    }
}
