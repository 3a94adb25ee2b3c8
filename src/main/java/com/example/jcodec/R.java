package com.example.jcodec;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7F0200EB;
    }
    public static final class string {
        public static final int app_name=0x7F070094;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7F0A000D;
        public static final int AppTheme=0x7F0A0045;
    }
}
