package education.poly.tutor;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0003;
        public static int ic_launcher_foreground = 0x7f0a0001;
        public static int ic_launcher_monochrome = 0x7f0a0002;
    }

    public static final class drawable {
        private drawable() {}

        public static int day_morning = 0x7f050002;

        public static int day_midday = 0x7f050001;
        public static int day_evening = 0x7f050000;
    }

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f03000b;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0c0001;
        public static int account_save_failed = 0x7f0c0000;
        public static int nickname_required = 0x7f0c0002;
    }

    public static final class style {
        private style() {}

        public static int TutorTheme = 0x7f0d0027;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f0f0000;
    }
}
