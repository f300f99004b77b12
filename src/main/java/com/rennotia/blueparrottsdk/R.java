package com.rennotia.blueparrottsdk;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2131755112;
        public static int parrott_button_caption_launch_an_application = 2131755206;
        public static int parrott_button_caption_mute = 2131755207;
        public static int parrott_button_caption_speed_dial = 2131755208;
        public static int parrott_button_caption_third_party_application = 2131755209;
        public static int parrott_menu_option_apps = 2131755210;
        public static int parrott_menu_option_rennotia_app = 2131755211;
        public static int parrott_menu_option_rennotia_more_features = 2131755212;
        public static int parrott_menu_option_description_apps = 2131755213;
        public static int parrott_menu_option_description_rennotia_app = 2131755214;
        public static int parrott_menu_option_description_more_features = 2131755215;
        public static int parrott_menu_option_description_mute = 2131755216;
        public static int parrott_menu_option_description_speed_dial = 2131755217;
        public static int parrott_menu_option_mute = 2131755218;
        public static int parrott_menu_option_selected_app = 2131755219;
        public static int parrott_menu_option_selected_rennotia_app = 2131755220;
        public static int parrott_menu_option_selected_more_features = 2131755221;
        public static int parrott_menu_option_selected_mute = 2131755222;
        public static int parrott_menu_option_selected_speed_dial = 2131755223;
        public static int parrott_menu_option_speed_dial = 2131755224;

        private string() {
        }
    }

    public static final class raw {
        public static int silence750msmed = 2131689473;

        private raw() {
        }
    }
}
