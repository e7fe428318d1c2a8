package com.valtevik.game;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f010000;

        private drawable() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f020000;
        public static int data_extraction_rules = 0x7f020001;

        private xml() {
        }
    }
}
