package com.zaltetor.gzpushmessage;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class id {
        public static final int back_image=0x7f09000a;
        public static final int cancle_button=0x7f09000c;
        public static final int com_zaltetor_pushmessage_activity_gzpush_message=0x7f090009;
        public static final int confirm_image=0x7f09000d;
        public static final int none=0x7f090002;
        public static final int timeText=0x7f09000b;
    }
    public static final class layout {
        public static final int activity_gzpush_message=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040020;
    }
}
