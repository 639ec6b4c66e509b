package com.zalvera.nativeservices.resources;

public final class R {

    private R() {

    }

    public static final class string {

        public static final int com_crashlytics_android_build_id = 0x7f0b0001;

        public static final int default_web_client_id = 0x7f0b0025;

        public static final int firebase_database_url = 0x7f0b0027;

        public static final int gcm_defaultSenderId = 0x7f0b0028;

        public static final int google_api_key = 0x7f0b0029;

        public static final int google_app_id = 0x7f0b002a;

        public static final int google_crash_reporting_api_key = 0x7f0b002b;

        public static final int google_storage_bucket = 0x7f0b002c;

        public static final int project_id = 0x7f0b0043;

        private string() {

        }
    }
}
