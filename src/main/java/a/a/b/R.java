package a.a.b;

public final class R {
    public static final class drawable {
        public static final int fast_scroller_bubble;
        public static final int fast_scroller_handle;
        public static final int notification_action_background = 2131231131;
        public static final int notification_bg = 2131231132;
        public static final int notification_bg_low = 2131231133;
        public static final int notification_bg_low_normal = 2131231134;
        public static final int notification_bg_low_pressed = 2131231135;
        public static final int notification_bg_normal = 2131231136;
        public static final int notification_bg_normal_pressed = 2131231137;
        public static final int notification_icon_background = 2131231138;
        public static final int notification_template_icon_bg = 2131231139;
        public static final int notification_template_icon_low_bg = 2131231140;
        public static final int notification_tile_bg = 2131231141;
        public static final int notify_panel_notification_icon_bg = 2131231142;

        static {
            fast_scroller_bubble = 2131230990;
            fast_scroller_handle = 2131230991;
        }
    }

    public static final class id {
        public static final int action_container = 2131296280;
        public static final int action_divider = 2131296284;
        public static final int action_image = 2131296286;
        public static final int action_text = 2131296296;
        public static final int actions = 2131296298;
        public static final int adjacent = 2131296303;
        public static final int async = 2131296310;
        public static final int blocking = 2131296318;
        public static final int center = 2131296364;
        public static final int chronometer = 2131296372;
        public static final int fast_scroller_bar;
        public static final int fast_scroller_bubble;
        public static final int fast_scroller_handle;
        public static final int forever = 2131296492;
        public static final int icon = 2131296517;
        public static final int icon_group = 2131296519;
        public static final int info = 2131296530;
        public static final int italic = 2131296541;
        public static final int item_touch_helper_previous_elevation = 2131296543;
        public static final int line1 = 2131296555;
        public static final int line3 = 2131296556;
        public static final int normal = 2131296617;
        public static final int notification_background = 2131296620;
        public static final int notification_main_column = 2131296621;
        public static final int notification_main_column_container = 2131296622;
        public static final int right_icon = 2131296669;
        public static final int right_side = 2131296670;
        public static final int sticky_header_container = 2131296744;
        public static final int tag_transition_group = 2131296756;
        public static final int text = 2131296761;
        public static final int text2 = 2131296762;
        public static final int time = 2131296780;
        public static final int title = 2131296782;

        static {
            fast_scroller_bar = 2131296458;
            fast_scroller_bubble = 2131296459;
            fast_scroller_handle = 2131296460;
        }
    }

    public static final class layout {
        public static final int library_fast_scroller_layout;
        public static final int notification_action = 2131492977;
        public static final int notification_action_tombstone = 2131492978;
        public static final int notification_template_custom_big = 2131492985;
        public static final int notification_template_icon_group = 2131492986;
        public static final int notification_template_part_chronometer = 2131492990;
        public static final int notification_template_part_time = 2131492991;
        public static final int sticky_header_layout;

        static {
            library_fast_scroller_layout = 2131492961;
            sticky_header_layout = 2131493005;
        }
    }
}
