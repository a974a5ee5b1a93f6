package hu.valrivo.teszt;

public final class R {
    private R() {}

    public static final class xml {
        public static int file_paths = 2131886080;
        public static int imei_accessibility_service = 2131886081;

        private xml() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165329;
        public static int ic_launcher_fg = 2131165328;
        public static int ic_launcher_foreground_safe = 2131165330;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        private mipmap() {}
    }

    public static final class string {
        public static int a11y_imei_desc = 2131689472;
        public static int a11y_imei_label = 2131689473;
        public static int app_name = 2131689502;
        private string() {}
    }

    public static final class color {
        public static int bg = 2131034146;
        public static int accent = 2131034137;
        public static int warn = 2131034888;
        public static int danger = 2131034161;
        public static int text = 2131034885;
        public static int muted = 2131034862;
        public static int ic_launcher_background = 2131034210;
        private color() {}
    }

    public static final class style {
        public static int Theme_ValriVo = 2131755633;
        public static int Theme_ValriVo_Fullscreen = 2131755634;
        private style() {}
    }

    public static final class layout {
        public static int activity_main = 2131427361;
        public static int activity_interactive_step = 2131427359;
        public static int activity_identity = 2131427358;
        public static int activity_display_test = 2131427356;
        public static int activity_touch_test = 2131427363;
        public static int activity_login = 2131427360;
        public static int activity_guide = 2131427357;
        public static int activity_results = 2131427362;
        private layout() {}
    }

    public static final class id {
        public static int btnStart = 2131230838;
        public static int btnOpen = 2131230829;
        public static int btnSaveAccount = 2131230834;
        public static int btnShare = 2131230836;
        public static int btnAgain = 2131230822;
        public static int btnContinue = 2131230825;
        public static int btnSkip = 2131230837;
        public static int btnLogin = 2131230828;
        public static int btnCancel = 2131230824;
        public static int autoStatus = 2131230807;
        public static int email = 2131230919;
        public static int password = 2131231103;
        public static int msg = 2131231034;
        public static int title = 2131231229;
        public static int loginTitle = 2131230996;
        public static int loginSubtitle = 2131230995;
        public static int summary = 2131231196;
        public static int imei1 = 2131230971;
        public static int validation = 2131231249;
        public static int serial = 2131231152;
        public static int grade = 2131230950;
        public static int grid = 2131230953;
        public static int btnGo = 2131230827;
        public static int subtitle = 2131231195;
        public static int btnOpenAbout = 2131230830;
        public static int btnOpenDialer = 2131230831;
        public static int liveStatus = 2131230994;
        public static int stepBadge = 2131231187;
        public static int stepTitle = 2131231189;
        public static int instruction = 2131230977;
        public static int checklist = 2131230854;
        public static int processList = 2131231113;
        public static int status = 2131231186;
        public static int progress = 2131231114;
        public static int colorRoot = 2131230863;
        public static int btnPass = 2131230832;
        public static int btnFail = 2131230826;
        public static int btnPrimary = 2131230833;
        public static int btnSecondary = 2131230835;
        public static int stepLabel = 2131231188;
        public static int body = 2131230816;
        public static int extraContainer = 2131230929;
        public static int btnBox = 2131230823;
        public static int explain = 2131230928;
        public static int hint = 2131230960;
        public static int deviceLine = 2131230893;
        public static int deviceIds = 2131230892;
        public static int imeiLine = 2131230972;
        public static int scoreLine = 2131231132;
        public static int batteryLine = 2131230811;
        public static int batteryBig = 2131230810;
        public static int storageLine = 2131231191;
        public static int metaLine = 2131231024;
        private id() {}
    }
}
