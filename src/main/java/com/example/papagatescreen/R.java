package com.example.papagatescreen;

public final class R {

    private R() {
    }

    public static final class id {
        public static int toast_container = 2131034219;
        public static int toast_icon = 2131034220;
        public static int toast_message = 2131034221;

        private id() {
        }
    }

    public static final class layout {
        public static int custom_toast = 2131165185;

        private layout() {
        }
    }

    public static final class styleable {
        public static int CountView_exampleColor = 0;
        public static int CountView_exampleDimension = 1;
        public static int CountView_exampleDrawable = 2;
        public static int CountView_exampleString = 3;
        public static int[] CountView = {R.attr.exampleColor, R.attr.exampleDimension, R.attr.exampleDrawable, R.attr.exampleString};

        private styleable() {
        }
    }

    public static final class drawable {
        public static int default_user = 2130968578;
        public static int error = 2130968579;
        public static int error_toast = 2130968580;
        public static int fill_bg = 2130968581;
        public static int ic_launcher_background = 2130968588;
        public static int ic_launcher_foreground = 2130968589;
        public static int logo = 2130968590;
        public static int logo2 = 2130968591;
        public static int logo3 = 2130968592;
        public static int qrcode = 2130968606;
        public static int success_toast = 2130968607;
        public static int tip0 = 2130968576;
        public static int tip1 = 2130968608;
        public static int tip3 = 2130968609;
        public static int tip4 = 2130968610;
        public static int toast_background = 2130968611;
        public static int warning_toast = 2130968612;
        public static int wifi1 = 2130968613;
        public static int wifi2 = 2130968614;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131296259;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_PapaGateScreen = 2131361801;
        public static int Widget_Theme_PapaGateScreen_MyView = 2131361804;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;
        public static int file_paths = 2131492866;

        private xml() {
        }
    }

    public static final class attr {
        public static int exampleColor = 2130771979;
        public static int exampleDimension = 2130771980;
        public static int exampleDrawable = 2130771981;
        public static int exampleString = 2130771982;

        private attr() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {
        }
    }

    public static final class color {
        public static int black = 2130837506;
        public static int black_505 = 2130837507;
        public static int gray_400 = 2130837510;
        public static int gray_600 = 2130837511;
        public static int light_blue_400 = 2130837512;
        public static int light_blue_600 = 2130837513;
        public static int purple_200 = 2130837516;
        public static int purple_500 = 2130837517;
        public static int purple_700 = 2130837518;
        public static int teal_200 = 2130837519;
        public static int teal_700 = 2130837520;
        public static int white = 2130837523;

        private color() {
        }
    }
}
