package com.taldenia.allinstaller;

public final class R {

    public static final class xml {
        public static final int network_security_config = 2130968576;
    }

    public static final class string {
        public static final int app_name = 2130903040;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130837504;
        public static final int ic_launcher_foreground = 2130837505;
    }

    public static final class drawable {
        public static final int allow_guide = 2130771968;
        public static final int pay_qr = 2130771969;
        public static final int same_network = 2130771970;
        public static final int telegram_qr = 2130771971;
    }

}
