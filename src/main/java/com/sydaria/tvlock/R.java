package com.sydaria.tvlock;

/** All resource ids referenced by the app. */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f010002;
        public static int ic_launcher_foreground = 0x7f010003;
        public static int banner = 0x7f010001;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;
        public static int ic_launcher_round = 0x7f020001;
        private mipmap() {}
    }

    public static final class raw {
        /** ISRG Root X1 root certificate. */
        public static int isrg_root_x1 = 0x7f030000;
        private raw() {}
    }

    public static final class xml {
        public static int accessibility_service = 0x7f050000;
        private xml() {}
    }

    public static final class string {
        public static int app_name = 0x7f040002;
        public static int a11y_label = 0x7f040001;
        public static int a11y_description = 0x7f040000;
        private string() {}
    }
}
