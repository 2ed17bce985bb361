package com.briletec.iwsdevices;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int background = 0x7f05001d;
        public static int surface = 0x7f0503c5;
        public static int surface_container = 0x7f0503c6;
        public static int outline = 0x7f0503b4;
        public static int text = 0x7f0503cd;
        public static int muted = 0x7f0503af;
        public static int green = 0x7f050062;
        public static int green_dark = 0x7f050063;
        public static int green_soft = 0x7f050064;
        public static int blue = 0x7f050022;
        public static int red = 0x7f0503bd;
        public static int red_soft = 0x7f0503be;
        public static int on_primary = 0x7f0503b3;
        public static int on_error = 0x7f0503b2;
        public static int border = 0x7f050023;
        public static int chip_background = 0x7f050032;
        public static int device_tag_hint_background = 0x7f050059;
        public static int timeline_line = 0x7f0503ce;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_arrow_back = 0x7f070086;
        public static int ic_arrow_downward = 0x7f070088;
        public static int ic_chevron_right = 0x7f07008f;
        public static int ic_close = 0x7f070092;
        public static int ic_content_copy = 0x7f070093;
        public static int ic_devices = 0x7f070094;
        public static int ic_history = 0x7f070097;
        public static int ic_info = 0x7f070098;
        public static int ic_open_in_new = 0x7f0700a2;
        public static int ic_place = 0x7f0700a3;
        public static int ic_place_off = 0x7f0700a4;
        public static int ic_scanner = 0x7f0700a5;
        public static int ic_schedule = 0x7f0700a6;
        public static int ic_settings = 0x7f0700a8;
        public static int ic_storage = 0x7f0700a9;
        public static int ic_tag_hint_close = 0x7f0700aa;
        public static int iws_devices_launcher_foreground = 0x7f0700ab;
        public static int iwsdevices_app_icon = 0x7f0700ac;
        public static int iwsdevices_logo = 0x7f0700ad;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f10000b;
        public static int IwsExpressiveButton = 0x7f10012f;
        public static int IwsExpressiveButton_Outlined = 0x7f100130;
        public static int IwsExpressiveButton_Text = 0x7f100131;
        public static int ThemeOverlay_Iws_Button = 0x7f10035f;
        public static int ThemeOverlay_Iws_Button_Outlined = 0x7f100360;
        public static int ThemeOverlay_Iws_Button_Text = 0x7f100361;
        public static int ThemeOverlay_Iws_TagSnackbar = 0x7f100362;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 0x7f120005;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int iws_devices_launcher = 0x7f0d0000;
    }
}
