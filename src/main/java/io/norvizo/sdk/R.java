package io.norvizo.sdk;

public final class R {
    public static final class layout {
        public static final int activity_verify = 2131361792;

        private layout() {
        }
    }

    public static final class id {
        public static final int webview = 2131230821;

        private id() {
        }
    }

    private R() {
    }
}
