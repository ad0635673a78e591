package com.melbelix.pchworld.resources;

public final class R {

    private R() { }

    public static final class string {

        public static final int default_web_client_id = 2131427393;
        public static final int gcm_defaultSenderId = 2131427401;
        public static final int google_app_id = 2131427404;

        private string() { }

    }

}
