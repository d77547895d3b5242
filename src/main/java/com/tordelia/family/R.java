package com.tordelia.family;

public final class R {
    private R() { }

    public static final class color {
        private color() { }
        public static int app_background = 2131034141;
        public static int colorAccent = 2131034156;
        public static int colorPrimary = 2131034157;
        public static int colorPrimaryDark = 2131034158;
        public static int ic_launcher_background = 2131034169;
    }

    public static final class drawable {
        private drawable() { }
        public static int ic_ack = 2131165274;
        public static int ic_later = 2131165281;
        public static int ic_launcher_background = 2131165282;
        public static int ic_launcher_foreground = 2131165283;
        public static int ic_open = 2131165284;
        public static int ic_reminder = 2131165285;
        public static int splash = 2131165300;
    }

    public static final class id {
        private id() { }
        public static int alarm_ack = 2131230779;
        public static int alarm_entries = 2131230780;
        public static int alarm_later = 2131230781;
        public static int alarm_open = 2131230782;
        public static int voice_cancel = 2131230915;
        public static int voice_main = 2131230916;
        public static int voice_timer = 2131230917;
    }

    public static final class layout {
        private layout() { }
        public static int activity_main = 2131427356;
        public static int activity_voice_record = 2131427357;
        public static int alarm_screen = 2131427358;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;
    }

    public static final class string {
        private string() { }
        public static int alarm_ack = 2131558427;
        public static int alarm_bell = 2131558428;
        public static int alarm_later = 2131558429;
        public static int alarm_more = 2131558430;
        public static int alarm_note = 2131558431;
        public static int alarm_note_short = 2131558432;
        public static int alarm_open = 2131558433;
        public static int alarm_open_short = 2131558434;
        public static int app_name = 2131558436;
        public static int custom_url_scheme = 2131558444;
        public static int package_name = 2131558446;
        public static int title_activity_main = 2131558449;
        public static int voice_record_cancel = 2131558450;
        public static int voice_record_close = 2131558451;
        public static int voice_record_error = 2131558452;
        public static int voice_record_hint = 2131558453;
        public static int voice_record_start = 2131558454;
        public static int voice_record_stop = 2131558455;
        public static int voice_record_title = 2131558456;
        public static int voice_record_too_short = 2131558457;
    }

    public static final class style {
        private style() { }
        public static int AppTheme = 2131623941;
        public static int AppTheme_Alarm = 2131623942;
        public static int AppTheme_NoActionBar = 2131623943;
        public static int AppTheme_NoActionBarLaunch = 2131623944;
    }

    public static final class xml {
        private xml() { }
        public static int config = 2131755008;
        public static int file_paths = 2131755009;
    }
}
