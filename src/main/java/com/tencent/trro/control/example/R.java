package com.tencent.trro.control.example;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int btn_enter_room = 2131230819;
        public static final int control_Scroll_View = 2131230854;
        public static final int et_input_deviceid = 2131230902;
        public static final int et_input_gateway = 2131230903;
        public static final int et_input_password = 2131230904;
        public static final int et_input_project_id = 2131230905;
        public static final int et_input_rtc_url = 2131230906;
        public static final int et_input_server_url = 2131230907;
        public static final int iv_back = 2131230956;
        public static final int ll_deviceid_info = 2131230969;
        public static final int ll_gateway_info = 2131230970;
        public static final int ll_password_info = 2131230971;
        public static final int ll_project_info = 2131230972;
        public static final int ll_rtc_url_info = 2131230973;
        public static final int ll_url_info = 2131230974;
        public static final int rl_entrance_main = 2131231079;

        public static final int videocall_title = 2131231203;
        public static final int txcvv_1 = 2131231195;
        public static final int txcvv_2 = 2131231196;

        public static final int view_radio_group = 2131231205;
        public static final int dual_view_rb = 2131230891;
        public static final int single_view_rb = 2131231112;

        public static final int audio_switch = 2131230803;
        public static final int hardware_encoder_switch = 2131230932;
        public static final int switch_decoder_button = 2131231144;

        private id() {
        }
    }

    public static final class layout {
        public static final int videocall_activity_enter = 2131427444;

        public static final int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class color {
        public static final int rl_main_bg = 2131034694;
        public static final int black = 2131034145;
        public static final int white = 2131034714;
        public static final int purple_200 = 2131034688;
        public static final int purple_500 = 2131034689;
        public static final int purple_700 = 2131034690;
        public static final int teal_200 = 2131034705;
        public static final int teal_700 = 2131034706;
        public static final int videocall_green_bg = 2131034712;
        public static final int videocall_title_bg = 2131034713;

        private color() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher_background = 2131165292;
        public static final int ic_launcher_foreground = 2131165293;
        public static final int selector_thumb = 2131165342;
        public static final int selector_track = 2131165343;
        public static final int videocall_background = 2131165348;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558402;
        public static final int ic_launcher_round = 2131558403;
        public static final int videocall_float_logo = 2131558404;
        public static final int videocall_home = 2131558405;

        private mipmap() {
        }
    }

    public static final class style {
        public static final int Theme_TRROControl = 2131755581;

        private style() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689500;
        public static final int audio_switch = 2131689502;
        public static final int dual_view = 2131689511;
        public static final int hardware_encoder_switch = 2131689516;
        public static final int single_view = 2131689607;
        public static final int videocall_audio_item = 2131689609;
        public static final int videocall_close_camera = 2131689610;
        public static final int videocall_close_encode_mirror = 2131689611;
        public static final int videocall_close_encode_rotate = 2131689612;
        public static final int videocall_close_mirror = 2131689613;
        public static final int videocall_close_mute_audio = 2131689614;
        public static final int videocall_close_rotate = 2131689615;
        public static final int videocall_close_screen_capturer = 2131689616;
        public static final int videocall_enter_room = 2131689617;
        public static final int videocall_mute_audio = 2131689618;
        public static final int videocall_open_camera = 2131689619;
        public static final int videocall_open_encode_mirror = 2131689620;
        public static final int videocall_open_encode_rotate = 2131689621;
        public static final int videocall_open_mirror = 2131689622;
        public static final int videocall_open_rotate = 2131689623;
        public static final int videocall_open_screen_capturer = 2131689624;
        public static final int videocall_please_input_gatewayid = 2131689625;
        public static final int videocall_please_input_password = 2131689626;
        public static final int videocall_please_input_projectid = 2131689627;
        public static final int videocall_please_input_roomid = 2131689628;
        public static final int videocall_please_input_rtr_server_url = 2131689629;
        public static final int videocall_please_input_server_url = 2131689630;
        public static final int videocall_please_input_userid = 2131689631;
        public static final int videocall_room_input_error_tip = 2131689632;
        public static final int videocall_roomid = 2131689633;
        public static final int videocall_title = 2131689634;
        public static final int videocall_use_receiver = 2131689635;
        public static final int videocall_use_speaker = 2131689636;
        public static final int videocall_user_back_camera = 2131689637;
        public static final int videocall_user_front_camera = 2131689638;
        public static final int videocall_video_item = 2131689639;

        private string() {
        }
    }
}
