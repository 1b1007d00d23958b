package com.galbevel.ekran;

public final class R {
    private R() {}
    public static final class color {
        public static int black = 0x7f060021;
        public static int purple_200 = 0x7f060055;
        public static int purple_500 = 0x7f060056;
        public static int purple_700 = 0x7f060057;
        public static int teal_200 = 0x7f060064;
        public static int teal_700 = 0x7f060065;
        public static int white = 0x7f060068;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f0800ac;
        private drawable() {}
    }

    public static final class id {
        public static int backgroundFallbackView = 0x7f0a0040;
        public static int backgroundPlayerView = 0x7f0a0041;
        public static int emergencyContainer = 0x7f0a0057;
        public static int pairingCodeText = 0x7f0a00b1;
        public static int pairingLayout = 0x7f0a00b2;
        public static int playerView = 0x7f0a00b4;
        public static int statusText = 0x7f0a00d5;
        public static int tickerBottom = 0x7f0a00ed;
        public static int tickerBottomClockLeft = 0x7f0a00ee;
        public static int tickerBottomClockRight = 0x7f0a00ef;
        public static int tickerBottomText = 0x7f0a00f0;
        public static int tickerTop = 0x7f0a00f1;
        public static int tickerTopClockLeft = 0x7f0a00f2;
        public static int tickerTopClockRight = 0x7f0a00f3;
        public static int tickerTopText = 0x7f0a00f4;
        public static int webContainer = 0x7f0a0105;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0d001c;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        private string() {}
    }

    public static final class style {
        public static int Theme_EkranApp = 0x7f11012f;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int file_paths = 0x7f130002;
        private xml() {}
    }
}
