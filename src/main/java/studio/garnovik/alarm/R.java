package studio.garnovik.alarm;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f020004;
        public static int ic_launcher_background_alt = 0x7f020005;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_ring_button = 0x7f040000;
        public static int bg_ring_button_ghost = 0x7f040001;
        public static int ic_choice_dark = 0x7f040008;
        public static int ic_choice_ink = 0x7f040009;
        public static int ic_choice_leaf = 0x7f04000a;
        public static int ic_launcher_foreground = 0x7f04000b;
        public static int ic_stat_alarm = 0x7f04000c;
        public static int widget_bg = 0x7f04001a;
    }

    public static final class id {
        private id() {}
        public static int notif_chrono = 0x7f05004b;
        public static int notif_text = 0x7f05004c;
        public static int notif_title = 0x7f05004d;
        public static int overlayBrand = 0x7f050051;
        public static int overlayClose = 0x7f050052;
        public static int overlayCountdown = 0x7f050053;
        public static int overlayName = 0x7f050054;
        public static int overlayNote = 0x7f050055;
        public static int overlayOpen = 0x7f050056;
        public static int overlayRoot = 0x7f050057;
        public static int overlaySnooze = 0x7f050058;
        public static int overlayTime = 0x7f050059;
        public static int widget_date = 0x7f050084;
        public static int widget_name = 0x7f050085;
        public static int widget_note = 0x7f050086;
        public static int widget_root = 0x7f050087;
        public static int widget_time = 0x7f050088;
    }

    public static final class layout {
        private layout() {}
        public static int notif_status = 0x7f070003;
        public static int ring_overlay = 0x7f07000a;
        public static int widget_alarm = 0x7f07000b;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_alt = 0x7f080001;
        public static int ic_launcher_alt_round = 0x7f080002;
        public static int ic_launcher_fg = 0x7f080003;
        public static int ic_launcher_fg_alt = 0x7f080004;
        public static int ic_launcher_round = 0x7f080005;
    }

    public static final class raw {
        private raw() {}
        public static int ring_chenjian = 0x7f090000;
        public static int ring_huanghun = 0x7f090001;
        public static int ring_huanxing = 0x7f090002;
        public static int ring_qingyu = 0x7f090003;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0003;
    }

    public static final class style {
        private style() {}
        public static int Theme_XunshanAlarm = 0x7f0b0009;
        public static int Theme_XunshanAlarm_Ring = 0x7f0b000a;
    }

    public static final class xml {
        private xml() {}
        public static int alarm_widget_info = 0x7f0d0000;
        public static int file_paths = 0x7f0d0001;
    }
}
