package com.example.crosslogtv;

public final class R {

    private R() {
        // no instances
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0d001c;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int logo = 0x7f07005d;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_CrosslogTV = 0x7f0e010f;
    }
}
