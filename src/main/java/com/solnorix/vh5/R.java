package com.solnorix.vh5;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f05023b;
        public static int purple_500 = 0x7f05023c;
        public static int purple_700 = 0x7f05023d;
        public static int teal_200 = 0x7f05024b;
        public static int teal_700 = 0x7f05024c;
        public static int white = 0x7f050252;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f070067;
        public static int ic_launcher_background = 0x7f070068;
        public static int ic_launcher_foreground = 0x7f070069;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Solnorix_vh5 = 0x7f10023d;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;

        private xml() {
        }
    }
}
