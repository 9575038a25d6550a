package dev.privivex.app;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int background = 2131034141;
        public static int ic_launcher_background = 2131034166;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2131165277;
        public static int ic_launcher_monochrome = 2131165278;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
    }
    public static final class raw {
        private raw() {}
        public static int ytdlp = 2131558400;
    }
    public static final class string {
        private string() {}
        public static int active_downloads = 2131623963;
        public static int channel_downloads = 2131623973;
        public static int waiting = 2131623976;
    }
    public static final class style {
        private style() {}
        public static int Theme_PriviVex = 2131689738;
    }
}
