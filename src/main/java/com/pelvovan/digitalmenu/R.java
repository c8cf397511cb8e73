package com.pelvovan.digitalmenu;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f030000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f040000;
        public static int DialogTheme = 0x7f040001;
    }

    public static final class drawable {
        private drawable() {}
        public static int banner = 0x7f010000;
        public static int ic_language = 0x7f010001;
        public static int ic_wifi_off = 0x7f010002;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_background = 0x7f020001;
        public static int ic_launcher_foreground = 0x7f020002;
        public static int ic_launcher_round = 0x7f020003;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f050000;
    }
}
