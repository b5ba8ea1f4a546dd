package com.valnezo.billiards;

/** Automatically generated file. DO NOT MODIFY. */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int appico=0x7f020000;
        public static final int billaboom_android_icon_72=0x7f020001;
        public static final int billaboom_iphone_icon_114=0x7f020002;
        public static final int billaboom_iphone_icon_144=0x7f020003;
        public static final int billaboom_iphone_icon_57=0x7f020004;
        public static final int billaboom_iphone_icon_72=0x7f020005;
        public static final int billiards_android_icon_72=0x7f020006;
        public static final int billiards_iphone_icon_114=0x7f020007;
        public static final int billiards_iphone_icon_144=0x7f020008;
        public static final int billiards_iphone_icon_57=0x7f020009;
        public static final int billiards_iphone_icon_72=0x7f02000a;
    }
    public static final class string {
        public static final int appName=0x7f030000;
    }
}
