package com.obravan.lib;

public final class R {
    public static final class id {
        public static final int LicensingProgress = 0x7f060000;
    }
    public static final class layout {
        public static final int licensingdialog = 0x7f030000;
    }
    public static final class string {
        public static final int gamehelper_sign_in_failed = 0x7f040000;

        public static final int gamehelper_app_misconfigured = 0x7f040001;

        public static final int gamehelper_license_failed = 0x7f040002;

        public static final int gamehelper_unknown_error = 0x7f040003;

        public static final int sign_in_failed = 0x7f040004;

        public static final int app_misconfigured = 0x7f040005;

        public static final int license_failed = 0x7f040006;

        public static final int unknown_error = 0x7f040007;

        public static final int licensing_dontallow = 0x7f040008;

        public static final int licensing_error = 0x7f040009;

    }
}
