package com.pelbevex.erp;

public final class R {

    private R() { }

    public static final class drawable {
        public static int pelbevex_app_icon          = 0x7f080059;
        public static int pelbevex_afya_icon         = 0x7f080056;
        public static int pelbevex_afya_icon_background   = 0x7f080057;
        public static int pelbevex_afya_icon_foreground   = 0x7f080058;
        public static int pelbevex_employees_icon         = 0x7f08005c;
        public static int pelbevex_employees_icon_background = 0x7f08005d;
        public static int pelbevex_employees_icon_foreground = 0x7f08005e;
        public static int pelbevex_energy_icon            = 0x7f08005f;
        public static int pelbevex_energy_icon_background = 0x7f080060;
        public static int pelbevex_energy_icon_foreground = 0x7f080061;
        public static int pelbevex_school_icon        = 0x7f080063;
        public static int pelbevex_school_icon_background = 0x7f080064;
        public static int pelbevex_school_icon_foreground = 0x7f080065;
        public static int pelbevex_sender_icon        = 0x7f080066;
        public static int pelbevex_sender_icon_background = 0x7f080067;
        public static int pelbevex_sender_icon_foreground = 0x7f080068;
        public static int pelbevex_store_icon         = 0x7f080069;
        public static int pelbevex_store_icon_background = 0x7f08006a;
        public static int pelbevex_store_icon_foreground = 0x7f08006b;
        public static int pelbevex_transport_icon            = 0x7f08006c;
        public static int pelbevex_transport_icon_background = 0x7f08006d;
        public static int pelbevex_transport_icon_foreground = 0x7f08006e;
        public static int pelbevex_notification       = 0x7f080062;
        public static int pelbevex_company_logo       = 0x7f08005b;
        public static int pelbevex_auth_card_header   = 0x7f08005a;

        private drawable() { }
    }

    public static final class string {
        public static int app_name = 0x7f0e0020;

        private string() { }
    }

    public static final class xml {
        public static int network_security_config = 0x7f110001;
        public static int file_paths                = 0x7f110000;

        private xml() { }
    }

    public static final class style {
        public static int Theme_PELBEVEX = 0x7f0f00f8;

        private style() { }
    }
}
