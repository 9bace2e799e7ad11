package dev.iris.app;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f0800cb;
        public static int ic_launcher_foreground = 0x7f0800cc;
        public static int ic_launcher_monochrome = 0x7f0800cd;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int iris_file_paths = 0x7f140000;

        private xml() {
        }
    }
}
