package com.ixvabex.island.unityresources;

public final class R {
    private R() {}

    public static final class string {
        public static final int app_name = 2131361803;
        public static final int fb_login_protocol_scheme = 2131361863;
        public static final int facebook_app_id = 2131361858;
        public static final int facebook_client_token = 2131361859;
        public static final int default_notification_channel_id = 2131361856;
        public static final int share_title = 2131361874;

        private string() {}
    }

    public static final class drawable {
        public static final int ic_notification = 2130968605;

        private drawable() {}
    }

    public static final class xml {
        public static final int file_paths = 2131558400;

        private xml() {}
    }
}
