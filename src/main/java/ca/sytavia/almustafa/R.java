package ca.sytavia.almustafa;

public final class R {
    private R() {}

    public static final class color {
        public static int green = 2131034163;
        public static int green_dark = 2131034164;
        public static int ink = 2131034167;
        public static int ink_soft = 2131034168;
        public static int paper = 2131034183;
        private color() {}
    }

    public static final class drawable {
        public static int ic_stat_prayer = 2131165277;
        public static int ic_w_asr = 2131165278;
        public static int ic_w_dhuhr = 2131165279;
        public static int ic_w_fajr = 2131165280;
        public static int ic_w_isha = 2131165281;
        public static int ic_w_maghrib = 2131165282;
        public static int ic_w_sunrise = 2131165283;
        public static int widget_bg_dark = 2131165300;
        public static int widget_bg_green = 2131165301;
        public static int widget_cell_plain = 2131165302;
        public static int widget_next_dark = 2131165303;
        public static int widget_next_green = 2131165304;
        private drawable() {}
    }

    public static final class id {
        public static int offline = 2131230830;
        public static int refresh = 2131230836;
        public static int retry = 2131230838;
        public static int w_c0 = 2131230901;
        public static int w_c1 = 2131230902;
        public static int w_c2 = 2131230903;
        public static int w_c3 = 2131230904;
        public static int w_greg = 2131230905;
        public static int w_hijri = 2131230906;
        public static int w_i0 = 2131230907;
        public static int w_i1 = 2131230908;
        public static int w_i2 = 2131230909;
        public static int w_i3 = 2131230910;
        public static int w_n0 = 2131230911;
        public static int w_n1 = 2131230912;
        public static int w_n2 = 2131230913;
        public static int w_n3 = 2131230914;
        public static int w_root = 2131230915;
        public static int w_row = 2131230916;
        public static int w_t0 = 2131230917;
        public static int w_t1 = 2131230918;
        public static int w_t2 = 2131230919;
        public static int w_t3 = 2131230920;
        public static int web = 2131230921;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int widget_prayer = 2131427370;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
        private mipmap() {}
    }

    public static final class string {
        public static int add_to_calendar = 2131558427;
        public static int app_name = 2131558429;
        public static int calendar_failed = 2131558430;
        public static int cannot_open = 2131558438;
        public static int offline_body = 2131558439;
        public static int offline_title = 2131558440;
        public static int reminder_channel = 2131558441;
        public static int reminder_channel_about = 2131558442;
        public static int reminder_maghrib = 2131558443;
        public static int reminder_runout_text = 2131558444;
        public static int reminder_runout_title = 2131558445;
        public static int reminder_text_before = 2131558446;
        public static int reminder_text_now = 2131558447;
        public static int reminder_title_before = 2131558448;
        public static int reminder_title_now = 2131558449;
        public static int retry = 2131558450;
        public static int widget_description = 2131558453;
        public static int widget_empty = 2131558454;
        private string() {}
    }

    public static final class style {
        public static int Theme_AlMustafa = 2131624180;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131755008;
        public static int prayer_widget_info = 2131755009;
        private xml() {}
    }
}
