package com.torleno.flutter_sing_box;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_menu = 2131099656;
    }

    public static final class id {
        private id() {
        }

        public static int flowpass_country = 2131165238;
        public static int flowpass_details = 2131165239;
        public static int flowpass_disconnect = 2131165240;
        public static int flowpass_time = 2131165241;
    }

    public static final class layout {
        private layout() {
        }

        public static int flowpass_notification_compact = 2131296259;
        public static int flowpass_notification_expanded = 2131296260;
    }

    public static final class string {
        private string() {
        }

        public static int profile_type_local = 2131427340;
        public static int profile_type_remote = 2131427341;
        public static int status_started = 2131427343;
        public static int status_starting = 2131427344;
        public static int stop = 2131427345;
    }
}
