package com.meldania.core;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int web_view = 2131230995;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_translucent = 2131427359;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131558439;

        private string() {
        }
    }

}
