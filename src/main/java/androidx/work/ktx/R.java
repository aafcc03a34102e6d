package androidx.work.ktx;

public final class R {

    private R() {
        super();
    }

    public static final class styleable {

        public static final int FontFamilyFont_android_font = 0;

        public static final int FontFamilyFont_android_fontWeight = 1;

        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_ttcIndex = 3;

        public static final int FontFamilyFont_android_fontVariationSettings = 4;

        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903283,
                2130903291, 2130903292, 2130903293, 2130903673};

        public static final int FontFamily_fontProviderAuthority = 0;

        public static final int FontFamily_fontProviderCerts = 1;

        public static final int FontFamily_fontProviderFetchStrategy = 2;

        public static final int FontFamily_fontProviderFetchTimeout = 3;

        public static final int FontFamily_fontProviderPackage = 4;

        public static final int FontFamily_fontProviderQuery = 5;

        public static final int[] FontFamily = {2130903285, 2130903286, 2130903287, 2130903288, 2130903289, 2130903290};

        public static final int FontFamilyFont_font = 5;

        public static final int FontFamilyFont_fontStyle = 6;

        public static final int FontFamilyFont_fontVariationSettings = 7;

        public static final int FontFamilyFont_fontWeight = 8;

        public static final int FontFamilyFont_ttcIndex = 9;

        private styleable() {
            super();
        }
    }

    public static final class style {

        public static final int TextAppearance_Compat_Notification_Info = 2131755303;

        public static final int TextAppearance_Compat_Notification_Line2 = 2131755305;

        public static final int TextAppearance_Compat_Notification_Time = 2131755308;

        public static final int TextAppearance_Compat_Notification_Title = 2131755310;

        public static final int TextAppearance_Compat_Notification = 2131755302;

        public static final int Widget_Compat_NotificationActionText = 2131755484;

        public static final int Widget_Compat_NotificationActionContainer = 2131755483;

        private style() {
            super();
        }
    }

    public static final class string {

        public static final int status_bar_notification_info_overflow = 2131689724;

        private string() {
            super();
        }
    }

    public static final class layout {

        public static final int notification_action = 2131427416;

        public static final int notification_action_tombstone = 2131427417;

        public static final int notification_template_custom_big = 2131427424;

        public static final int notification_template_icon_group = 2131427425;

        public static final int notification_template_part_chronometer = 2131427429;

        public static final int notification_template_part_time = 2131427430;

        private layout() {
            super();
        }
    }

    public static final class integer {

        public static final int status_bar_notification_info_maxnum = 2131296272;

        private integer() {
            super();
        }
    }

    public static final class id {

        public static final int action_container = 2131230747;

        public static final int action_divider = 2131230749;

        public static final int action_image = 2131230750;

        public static final int action_text = 2131230756;

        public static final int actions = 2131230759;

        public static final int async = 2131230769;

        private id() {
            super();
        }

        public static final int blocking = 2131230776;

        public static final int chronometer = 2131230788;

        public static final int forever = 2131230845;

        public static final int icon = 2131230856;

        public static final int icon_group = 2131230857;

        public static final int info = 2131230861;

        public static final int italic = 2131230863;

        public static final int line1 = 2131230876;

        public static final int line3 = 2131230877;

        public static final int normal = 2131230934;

        public static final int notification_background = 2131230935;

        public static final int notification_main_column = 2131230936;

        public static final int notification_main_column_container = 2131230937;

        public static final int right_icon = 2131230955;

        public static final int right_side = 2131230956;

        public static final int text = 2131231015;

        public static final int text2 = 2131231016;

        public static final int time = 2131231026;

        public static final int title = 2131231027;
    }

    public static final class drawable {

        public static final int notification_action_background = 2131165345;

        public static final int notification_bg = 2131165346;

        public static final int notification_bg_low = 2131165347;

        public static final int notification_bg_low_normal = 2131165348;

        public static final int notification_bg_low_pressed = 2131165349;

        public static final int notification_bg_normal = 2131165350;

        public static final int notification_bg_normal_pressed = 2131165351;

        public static final int notification_icon_background = 2131165352;

        public static final int notification_template_icon_bg = 2131165353;

        public static final int notification_template_icon_low_bg = 2131165354;

        public static final int notification_tile_bg = 2131165355;

        public static final int notify_panel_notification_icon_bg = 2131165356;

        private drawable() {
            super();
        }
    }

    public static final class dimen {

        public static final int compat_button_inset_horizontal_material = 2131099736;

        public static final int compat_button_inset_vertical_material = 2131099737;

        public static final int compat_button_padding_horizontal_material = 2131099738;

        public static final int compat_button_padding_vertical_material = 2131099739;

        public static final int compat_control_corner_material = 2131099740;

        public static final int notification_action_icon_size = 2131099906;

        public static final int notification_action_text_size = 2131099907;

        public static final int notification_big_circle_margin = 2131099908;

        public static final int notification_content_margin_start = 2131099909;

        private dimen() {
            super();
        }

        public static final int notification_large_icon_height = 2131099910;

        public static final int notification_large_icon_width = 2131099911;

        public static final int notification_main_column_padding_top = 2131099912;

        public static final int notification_media_narrow_margin = 2131099913;

        public static final int notification_right_icon_size = 2131099914;

        public static final int notification_right_side_padding_top = 2131099915;

        public static final int notification_small_icon_background_padding = 2131099916;

        public static final int notification_small_icon_size_as_large = 2131099917;

        public static final int notification_subtext_size = 2131099918;

        public static final int notification_top_pad = 2131099919;

        public static final int notification_top_pad_large_text = 2131099920;
    }

    public static final class color {

        public static final int notification_action_color_filter = 2131034258;

        public static final int notification_icon_bg_color = 2131034259;

        public static final int ripple_material_light = 2131034272;

        public static final int secondary_text_default_material_light = 2131034276;

        private color() {
            super();
        }
    }

    public static final class bool {

        public static final int abc_action_bar_embed_tabs = 2130968576;

        public static final int enable_system_alarm_service_default = 2130968579;

        public static final int enable_system_job_service_default = 2130968580;

        public static final int workmanager_test_configuration = 2130968586;

        private bool() {
            super();
        }
    }

    public static final class attr {

        public static final int font = 2130903283;

        public static final int fontProviderAuthority = 2130903285;

        public static final int fontProviderCerts = 2130903286;

        public static final int fontProviderFetchStrategy = 2130903287;

        public static final int fontProviderFetchTimeout = 2130903288;

        public static final int fontProviderPackage = 2130903289;

        public static final int fontProviderQuery = 2130903290;

        public static final int fontStyle = 2130903291;

        public static final int fontWeight = 2130903293;

        private attr() {
            super();
        }
    }
}
