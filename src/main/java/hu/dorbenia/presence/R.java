package hu.dorbenia.presence;

public final class R {
    private R() {}

    public static final class color {
        public static int navy = 0x7f050050;
        public static int white = 0x7f050069;
        public static int yellow = 0x7f05006a;

        private color() {}
    }

    public static final class drawable {
        public static int ic_dorbenia = 0x7f07006c;
        public static int ic_dorbenia_foreground = 0x7f07006d;
        public static int ic_dorbenia_mark = 0x7f07006e;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001d;
        public static int asset_statements = 0x7f0d001e;

        private string() {}
    }

    public static final class style {
        public static int Theme_Dorbenia = 0x7f0e010a;

        private style() {}
    }
}
