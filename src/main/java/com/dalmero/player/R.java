package com.dalmero.player;

public final class R {
    private R() {}

    public static final class drawable {
        public static int avocado_banner = 2131099648;
        public static int avocado_horizontal = 2131099649;
        public static int avocado_horizontal_pro = 2131099650;
        public static int avocado_icon = 2131099651;
        public static int avocado_launcher_background = 2131099652;
        public static int control_focus = 2131099653;
        public static int ic_arrow = 2131099735;
        public static int ic_back = 2131099736;
        public static int ic_captions = 2131099743;
        public static int ic_check = 2131099744;
        public static int ic_clock = 2131099745;
        public static int ic_close = 2131099746;
        public static int ic_down = 2131099747;
        public static int ic_expand = 2131099748;
        public static int ic_eye = 2131099749;
        public static int ic_eye_off = 2131099750;
        public static int ic_fast_forward = 2131099751;
        public static int ic_film = 2131099752;
        public static int ic_filter = 2131099753;
        public static int ic_globe = 2131099754;
        public static int ic_heart = 2131099755;
        public static int ic_heart_filled = 2131099756;
        public static int ic_home = 2131099757;
        public static int ic_info = 2131099758;
        public static int ic_list = 2131099759;
        public static int ic_live = 2131099760;
        public static int ic_lock = 2131099761;
        public static int ic_more = 2131099762;
        public static int ic_pause = 2131099763;
        public static int ic_play = 2131099764;
        public static int ic_plus = 2131099765;
        public static int ic_refresh = 2131099766;
        public static int ic_rewind = 2131099767;
        public static int ic_search = 2131099768;
        public static int ic_series = 2131099769;
        public static int ic_settings = 2131099770;
        public static int ic_shield = 2131099771;
        public static int ic_skip = 2131099772;
        public static int ic_sun = 2131099773;
        public static int ic_trash = 2131099774;
        public static int ic_tv = 2131099775;
        public static int ic_user = 2131099776;
        public static int ic_volume = 2131099777;
        public static int ic_wifi = 2131099778;
        public static int player_scrim = 2131099792;
        public static int poster_placeholder = 2131099793;

        private drawable() {}
    }

    public static final class id {
        public static int nova_forward = 2131230842;
        public static int nova_player_title = 2131230843;
        public static int nova_rewind = 2131230844;
        public static int player_back_tools = 2131230847;
        public static int player_tools = 2131230848;
        public static int player_transport = 2131230849;
        public static int player_view = 2131230850;

        private id() {}
    }

    public static final class layout {
        public static int nova_player = 2131361820;
        public static int nova_player_controls = 2131361821;

        private layout() {}
    }

    public static final class mipmap {
        public static int avocado_launcher = 2131427328;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558401;
        public static int forward = 2131558461;
        public static int play_pause = 2131558462;
        public static int rewind = 2131558463;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131623936;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131755008;
        public static int paths = 2131755009;

        private xml() {}
    }
}
