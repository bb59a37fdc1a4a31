package ai.tallavik.guest;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int acc = 0x7f050019;
        public static int bad = 0x7f050022;
        public static int brand = 0x7f050023;
        public static int call_bg = 0x7f05002c;
        public static int canvas = 0x7f05002f;
        public static int line = 0x7f05006f;
        public static int mut = 0x7f0502fe;
        public static int muted = 0x7f0502ff;
        public static int ok = 0x7f050302;
        public static int panel = 0x7f050303;
        public static int surface = 0x7f050312;
        public static int text = 0x7f050319;
        public static int tx = 0x7f05031c;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_avatar = 0x7f070079;
        public static int bg_round_bad = 0x7f07007a;
        public static int bg_round_ok = 0x7f07007b;
        public static int bg_round_tool = 0x7f07007c;
        public static int bg_round_tool_on = 0x7f07007d;
        public static int bg_update_button = 0x7f07007e;
        public static int bg_update_card = 0x7f07007f;
        public static int bg_update_chip = 0x7f070080;
        public static int bg_update_icon = 0x7f070081;
        public static int bg_update_progress = 0x7f070082;
        public static int ic_call = 0x7f0700a6;
        public static int ic_mic_off = 0x7f0700b3;
        public static int ic_person = 0x7f0700b8;
        public static int ic_speaker = 0x7f0700ba;
        public static int ic_stat_tallavik = 0x7f0700bb;
        public static int ic_stat_phone = 0x7f0700bc;
    }

    public static final class id {
        private id() {}

        public static int offline = 0x7f080145;
        public static int progress = 0x7f080168;
        public static int retry = 0x7f08016f;
        public static int update_action = 0x7f0801e9;
        public static int update_heading = 0x7f0801ea;
        public static int update_message = 0x7f0801eb;
        public static int update_percent = 0x7f0801ec;
        public static int update_progress = 0x7f0801ed;
        public static int update_progress_box = 0x7f0801ee;
        public static int update_size = 0x7f0801ef;
        public static int update_version = 0x7f0801f0;
        public static int web = 0x7f0801fb;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
        public static int dialog_update = 0x7f0b002d;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_background = 0x7f0d0001;
        public static int ic_launcher_foreground = 0x7f0d0002;
        public static int ic_launcher_round = 0x7f0d0003;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0f001c;
        public static int app_title = 0x7f0f001d;
        public static int battery_body = 0x7f0f001f;
        public static int battery_later = 0x7f0f0020;
        public static int battery_open = 0x7f0f0021;
        public static int battery_title = 0x7f0f0022;
        public static int call_answer = 0x7f0f0029;
        public static int call_decline = 0x7f0f002a;
        public static int call_in_progress = 0x7f0f002b;
        public static int call_incoming_from = 0x7f0f002c;
        public static int call_project = 0x7f0f0034;
        public static int channel_calls = 0x7f0f0035;
        public static int channel_calls_desc = 0x7f0f0036;
        public static int channel_messages = 0x7f0f0037;
        public static int channel_messages_desc = 0x7f0f0038;
        public static int channel_service = 0x7f0f0039;
        public static int channel_service_desc = 0x7f0f003a;
        public static int choose_file = 0x7f0f003e;
        public static int download_started = 0x7f0f0052;
        public static int no_app_for_link = 0x7f0f00bf;
        public static int notifications_enable = 0x7f0f00c0;
        public static int notifications_required_body = 0x7f0f00c1;
        public static int notifications_required_title = 0x7f0f00c2;
        public static int offline_body = 0x7f0f00c3;
        public static int offline_title = 0x7f0f00c4;
        public static int retry = 0x7f0f00ca;
        public static int service_running = 0x7f0f00cf;
        public static int update_body = 0x7f0f00d3;
        public static int update_button = 0x7f0f00d4;
        public static int update_button_downloading = 0x7f0f00d5;
        public static int update_button_installing = 0x7f0f00d6;
        public static int update_download_title = 0x7f0f00d7;
        public static int update_downloaded = 0x7f0f00d8;
        public static int update_downloading = 0x7f0f00d9;
        public static int update_failed = 0x7f0f00da;
        public static int update_install_failed = 0x7f0f00db;
        public static int update_installing = 0x7f0f00dc;
        public static int update_open_downloads = 0x7f0f00dd;
        public static int update_permission = 0x7f0f00de;
        public static int update_permission_button = 0x7f0f00df;
        public static int update_ready_body = 0x7f0f00e0;
        public static int update_ready_title = 0x7f0f00e1;
        public static int update_size = 0x7f0f00e2;
        public static int update_title = 0x7f0f00e3;
        public static int update_version_chip = 0x7f0f00e4;
    }

    public static final class style {
        private style() {}

        public static int Theme_TallavikGuest = 0x7f100227;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f120000;
        public static int network_security = 0x7f120001;
    }
}
