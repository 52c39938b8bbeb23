package ru.alnetia.express;

public final class R {

    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f050038;
        public static int rec_acid = 0x7f05004f;

        private color() { }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070060;
        public static int ic_launcher_foreground = 0x7f070061;
        public static int ic_stat_recording = 0x7f070062;
        public static int ic_stop = 0x7f070063;
        public static int splash = 0x7f070072;

        private drawable() { }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() { }
    }

    public static final class mipmap {
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0002;

        private mipmap() { }
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        public static int title_activity_main = 0x7f0d003c;
        public static int package_name = 0x7f0d0026;
        public static int custom_url_scheme = 0x7f0d0024;
        public static int rec_action_stop = 0x7f0d0027;
        public static int rec_channel = 0x7f0d0028;
        public static int rec_channel_desc = 0x7f0d0029;
        public static int rec_err_destroyed = 0x7f0d002a;
        public static int rec_err_fgs_denied = 0x7f0d002b;
        public static int rec_err_limit = 0x7f0d002c;
        public static int rec_err_no_gps = 0x7f0d002d;
        public static int rec_err_permission = 0x7f0d002e;
        public static int rec_err_session_limit = 0x7f0d002f;
        public static int rec_err_storage = 0x7f0d0030;
        public static int rec_err_storage_full = 0x7f0d0031;
        public static int rec_msg_stopped = 0x7f0d0032;
        public static int rec_poor = 0x7f0d0033;
        public static int rec_provider_off = 0x7f0d0034;
        public static int rec_recording = 0x7f0d0035;
        public static int rec_stale = 0x7f0d0036;
        public static int rec_starting = 0x7f0d0037;
        public static int rec_title = 0x7f0d0038;
        public static int rec_waiting = 0x7f0d0039;

        private string() { }
    }

    public static final class style {
        public static int AppTheme_NoActionBarLaunch = 0x7f0e0007;
        public static int AppTheme_NoActionBar = 0x7f0e0006;
        public static int AppTheme = 0x7f0e0005;

        private style() { }
    }

    public static final class xml {
        public static int config = 0x7f100000;
        public static int file_paths = 0x7f100001;
        public static int network_security_config = 0x7f100002;

        private xml() { }
    }
}
