package com.garvonor.jiaoyi;

/* AAPT generated file --- DO NOT EDIT */

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_back = 0x7f040002;
        public static int ic_launcher_background = 0x7f040009;
        public static int ic_launcher_foreground = 0x7f04000a;
        public static int ic_launcher_foreground_layer = 0x7f04000b;
        public static int ic_launcher_foreground_v2 = 0x7f04000c;
        public static int ic_add = 0x7f040001;
        public static int ic_mic = 0x7f04000d;
        public static int ic_more = 0x7f04000e;
        public static int ic_nav_chat = 0x7f04000f;
        public static int ic_nav_clean = 0x7f040010;
        public static int ic_nav_contacts = 0x7f040011;
        public static int ic_nav_discover = 0x7f040012;
        public static int ic_nav_person = 0x7f040013;
        public static int ic_search = 0x7f040014;
        public static int app_icon = 0x7f040000;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090003;

        private string() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;

        private xml() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;

        private style() {}
    }
}
