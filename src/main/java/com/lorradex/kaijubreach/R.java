package com.lorradex.kaijubreach;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int bg_ios_button_bottom_left = 2131165308;
        public static int bg_ios_button_bottom_right = 2131165309;
        public static int bg_ios_button_single = 2131165310;
        public static int bg_ios_dialog_dark = 2131165311;
        public static int bg_ios_dialog_light = 2131165312;

        private drawable() {
        }
    }

    public static final class font {
        public static int watermark_font = 2131230720;

        private font() {
        }
    }

    public static final class id {
        public static int ios_button_cancel = 2131296509;
        public static int ios_button_confirm = 2131296510;
        public static int ios_button_single = 2131296511;
        public static int ios_dialog_message = 2131296512;
        public static int ios_dialog_title = 2131296513;
        public static int ios_divider_horizontal = 2131296514;
        public static int ios_divider_vertical = 2131296515;
        public static int ios_two_buttons_container = 2131296516;
        public static int main_content_container = 2131296534;
        public static int nav_bar_scrim = 2131296598;
        public static int preview_view = 2131296665;
        public static int progress_bar = 2131296666;
        public static int root_layout = 2131296680;
        public static int splash_container = 2131296723;
        public static int splash_content = 2131296724;
        public static int splash_icon_view = 2131296725;
        public static int splash_loader_bar = 2131296726;
        public static int splash_loader_circle = 2131296727;
        public static int splash_spacing_view = 2131296728;
        public static int splash_view = 2131296729;
        public static int status_bar_scrim = 2131296747;
        public static int swipe_refresh = 2131296753;
        public static int toolbar = 2131296791;
        public static int toolbar_title = 2131296792;
        public static int watermark_view = 2131296824;
        public static int webview = 2131296825;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_webview = 2131492892;
        public static int dialog_ios_alert = 2131492912;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_background = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_round = 2131623939;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int aboutlibraries = 2131755008;

        private raw() {
        }
    }

    public static final class string {
        public static int ads_privacy_options = 2131820571;
        public static int app_name = 2131820573;
        public static int background_run_channel = 2131820575;
        public static int background_run_close = 2131820576;
        public static int background_run_notification = 2131820577;
        public static int download_completed = 2131820619;
        public static int download_failed = 2131820620;
        public static int download_started = 2131820621;
        public static int error_page_load = 2131820624;
        public static int error_server = 2131820625;
        public static int ios_dialog_cancel = 2131820634;
        public static int ios_dialog_exit = 2131820635;
        public static int ios_dialog_exit_message = 2131820636;
        public static int ios_dialog_exit_title = 2131820637;
        public static int ios_dialog_no_internet_message = 2131820638;
        public static int ios_dialog_no_internet_title = 2131820639;
        public static int ios_dialog_retry = 2131820640;
        public static int page_load_timeout = 2131820776;
        public static int pdf_close = 2131820782;
        public static int pdf_loading = 2131820817;
        public static int pdf_save_failed = 2131820820;
        public static int print_in_progress = 2131820818;
        public static int print_launch_failed = 2131820819;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_HTMLTemplate = 2131886765;
        public static int Theme_HTMLTemplate_Dark = 2131886766;
        public static int Theme_HTMLTemplate_Light = 2131886767;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2132017152;
        public static int network_security_config = 2132017160;

        private xml() {
        }
    }
}
