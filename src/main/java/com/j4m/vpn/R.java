package com.j4m.vpn;

/** Resource IDs. */
public final class R {

    private R() {}

    public static final class id {
        private id() {}

        public static int configInput = 2131230843;
        public static int connectButton = 2131230846;
        public static int connInfo = 2131230845;
        public static int heroGlow = 2131230934;
        public static int heroPowerIcon = 2131230935;
        public static int heroPulse = 2131230936;
        public static int heroRing = 2131230937;
        public static int logScroll = 2131230973;
        public static int logText = 2131230974;
        public static int mainGroup = 2131230976;
        public static int onboardingGroup = 2131231057;
        public static int redeemButton = 2131231095;
        public static int redeemStatus = 2131231096;
        public static int saveConfigButton = 2131231105;
        public static int settingsButton = 2131231129;
        public static int shareAppButton = 2131231130;
        public static int statusText = 2131231165;
        public static int toolbar = 2131231206;
        public static int brandTitle = 2131230818;
        public static int inviteInput = 2131230957;
        public static int inviteFriendButton = 2131230956;
        public static int shareCodeButton = 2131231131;
        public static int copyCodeButton = 2131230854;
        public static int inviteCodeText = 2131230955;
    }

    public static final class drawable {
        private drawable() {}

        public static int hero_ring = 2131165320;
        public static int hero_glow = 2131165319;
        public static int ic_power = 2131165342;
        public static int ic_settings = 2131165344;
        public static int ic_person_add = 2131165341;
        public static int ic_share = 2131165345;
        public static int ic_copy = 2131165331;
        public static int ic_arrow_back = 2131165321;
        public static int status_dot = 2131165421;
        public static int ic_shield = 2131165346;
        public static int ic_launcher = 2131165333;
        public static int code_box_bg = 2131165313;
        public static int sheet_handle = 2131165420;
    }

    public static final class color {
        private color() {}

        public static int brand_primary = 2131034150;
        public static int brand_primary_dark = 2131034151;
        public static int brand_on_primary = 2131034149;
        public static int brand_gradient_start = 2131034148;
        public static int brand_gradient_end = 2131034147;
        public static int brand_glow = 2131034145;
        public static int brand_glow_edge = 2131034146;
        public static int status_connected = 2131034887;
        public static int status_connecting = 2131034888;
        public static int status_error = 2131034889;
        public static int status_idle = 2131034890;
        public static int log_bg = 2131034215;
        public static int log_fg = 2131034216;
        public static int hero_track = 2131034212;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131623976;
        public static int status_disconnected = 2131624143;
        public static int status_connecting = 2131624142;
        public static int status_connected = 2131624141;
        public static int status_error = 2131624144;
        public static int action_connect = 2131623964;
        public static int action_disconnect = 2131623966;
        public static int action_save_config = 2131623969;
        public static int action_advanced = 2131623963;
        public static int log_label = 2131624015;
        public static int advanced_title = 2131623974;
        public static int advanced_config_section = 2131623973;
        public static int advanced_config_note = 2131623972;
        public static int tap_to_connect = 2131624145;
        public static int tap_to_disconnect = 2131624146;
        public static int conn_protected = 2131624002;
        public static int conn_time = 2131624003;
        public static int backend_not_activated = 2131623978;
        public static int cd_settings = 2131623994;
        public static int cd_connect = 2131623993;
        public static int welcome_title = 2131624148;
        public static int welcome_body = 2131624147;
        public static int brand_subtitle = 2131623985;
        public static int redeeming = 2131624122;
        public static int redeem_failed = 2131624121;
        public static int action_invite_friend = 2131623967;
        public static int invite_sheet_title = 2131624013;
        public static int invite_sheet_subtitle = 2131624012;
        public static int invite_hint = 2131624011;
        public static int action_share_code = 2131623971;
        public static int action_share_app = 2131623970;
        public static int action_copy_code = 2131623965;
        public static int action_redeem = 2131623968;
        public static int share_minting = 2131624133;
        public static int share_failed = 2131624131;
        public static int share_coming_soon = 2131624130;
        public static int share_chooser = 2131624129;
        public static int share_message = 2131624132;
        public static int share_app_message = 2131624128;
        public static int share_app_chooser = 2131624127;
        public static int share_warning_title = 2131624137;
        public static int share_warning_body = 2131624134;
        public static int share_warning_confirm = 2131624136;
        public static int share_warning_cancel = 2131624135;
        public static int config_saved = 2131624001;
        public static int config_hint = 2131624000;
        public static int code_copied = 2131623999;
    }

    public static final class style {
        private style() {}

        public static int Theme_J4M = 2131690024;
        public static int ShapeAppearance_J4M_Circle = 2131689813;
        public static int Widget_J4M_Button = 2131690302;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427357;
        public static int activity_advanced = 2131427356;
        public static int sheet_invite = 2131427436;
    }
}
