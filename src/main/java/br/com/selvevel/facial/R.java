package br.com.selvevel.facial;

public final class R {
    public static final class mipmap { public static final int ic_launcher = 0x7f030000; }
    public static final class style { public static final int AppTheme = 0x7f040000; }
    public static final class drawable {
        public static final int ats_header = 0x7f020000;
        public static final int audio_off = 0x7f020001;
        public static final int audio_on = 0x7f020002;
        public static final int ic_launcher = 0x7f020003;
        public static final int ic_launcher_foreground = 0x7f020004;
        public static final int resident_avatar = 0x7f020005;
    }
    public static final class color { public static final int icon_background = 0x7f010000; }
}
