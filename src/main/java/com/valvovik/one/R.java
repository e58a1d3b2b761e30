package com.valvovik.one;

public final class R {

    private R() {
        // Use R's static nested classes to access your resources
    }

    public static final class drawable {
        private drawable() {}
        public static int app_logo = 2131230840;
        public static int ic_launcher_background = 2131230949;
        public static int ic_launcher_foreground = 2131230950;
        public static int img_bg = 2131230960;
        public static int img_logo = 2131230961;
        public static int picsart_logo = 2131231035;
        public static int screenshot_preview = 2131231036;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131820572;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131886091;
        public static int Base_AppTheme = 2131886097;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
    }
}
