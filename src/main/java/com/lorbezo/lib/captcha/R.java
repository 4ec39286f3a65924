package com.lorbezo.lib.captcha;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int colorAccent = 2131099721;
        public static int colorPrimary = 2131099722;
        public static int colorPrimaryDark = 2131099723;
        public static int white = 2131100568;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_default = 2131230848;
        public static int drag_btn_error = 2131230958;
        public static int drag_btn_n = 2131230959;
        public static int drag_btn_success = 2131230960;
        public static int drag_flash = 2131230961;
        public static int drag_seek_progress = 2131230962;
        public static int drag_seek_progress_fail = 2131230963;
        public static int drag_seek_progress_success = 2131230964;
        public static int drag_seek_thumb = 2131230965;
        public static int et_delete = 2131230972;
        public static int ic_launcher_background = 2131231124;
        public static int icon_password = 2131231281;
        public static int icon_refresh = 2131231283;
        public static int icon_user = 2131231284;
        public static int logo_login = 2131231292;
        public static int selector_btn_bg = 2131231596;
        public static int shape_bottom_title_bg = 2131231597;
        public static int shape_btn_bg_press = 2131231598;
        public static int shape_btn_bg_unpress = 2131231599;
        public static int shape_dialog_bg = 2131231600;
        public static int shape_dot_bg = 2131231601;
        public static int shape_et_bg = 2131231602;
    }

    public static final class id {
        private id() {
        }

        public static int bottomTitle = 2131361931;
        public static int dragView = 2131362099;
        public static int drag_fl_content = 2131362100;
        public static int drag_iv_block = 2131362101;
        public static int drag_iv_cover = 2131362102;
        public static int drag_sb = 2131362103;
        public static int drag_tv_tips = 2131362104;
        public static int drag_tv_tips2 = 2131362105;
        public static int drag_v_flash = 2131362106;
        public static int ll_refresh = 2131362360;
        public static int rl_pb = 2131362640;
        public static int rl_pb_word = 2131362641;
        public static int tv_delete = 2131362909;
        public static int tv_refresh = 2131362936;
        public static int wordView = 2131363003;
        public static int word_fl_content = 2131363004;
        public static int word_iv_cover = 2131363005;
        public static int word_v_flash = 2131363006;
    }

    public static final class layout {
        private layout() {
        }

        public static int dialog_block_puzzle = 2131558467;
        public static int dialog_word_captcha = 2131558472;
        public static int drag_view = 2131558473;
        public static int word_view = 2131558669;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int btn_slide = 2131755035;
        public static int icon_switch_flip = 2131755171;
        public static int nav_icon_close = 2131755221;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2132017180;
        public static int drag_login = 2132017419;
        public static int network_callback_error = 2132017716;
        public static int password = 2132017723;
        public static int switch_next = 2132017853;
        public static int user_name = 2132017893;
        public static int verification_failed = 2132017894;
        public static int verification_success = 2132017895;
        public static int word_login = 2132017911;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2132082697;
        public static int dialog = 2132083875;
    }
}
