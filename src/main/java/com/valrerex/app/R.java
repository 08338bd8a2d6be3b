package com.valrerex.app;

public final class R {
    public static final class style { public static final int AppTheme = 2131099648; public static final int ShowTheme = 2131099649; }
    public static final class string { public static final int app_name = 2131034112; }
    public static final class mipmap { public static final int ic_launcher = 2130968576; }
    public static final class layout {
        public static final int activity_main = 2130903040;
        public static final int activity_preview = 2130903041;
        public static final int activity_show = 2130903042;
        public static final int row_deck = 2130903043;
    }
    public static final class id {
        public static final int back = 2130837504; public static final int bar = 2130837505;
        public static final int cloudBtn = 2130837506; public static final int done = 2130837507;
        public static final int end = 2130837508; public static final int full = 2130837509;
        public static final int importBtn = 2130837510; public static final int list = 2130837511;
        public static final int meta = 2130837512; public static final int name = 2130837513;
        public static final int next = 2130837514; public static final int page = 2130837515;
        public static final int play = 2130837516; public static final int prev = 2130837517;
        public static final int slide = 2130837518; public static final int sub = 2130837519;
    }
    public static final class drawable { public static final int badge = 2130771968; public static final int btn_primary = 2130771969; public static final int show_bar = 2130771970; }
}
