package com.talrivan.assistant;

public final class R {
    private R() {}

    public static final class drawable {
        public static int floating_ball_bg = 2130968577;
        public static int floating_ball_idle = 2130968578;
        public static int floating_ball_balanced = 2130968576;
        public static int ic_floating_assistant = 2130968585;
        public static int ic_launcher_foreground = 2130968586;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131296257;
        public static int notification_channel_overlay = 2131296331;
        public static int notification_overlay_title = 2131296333;
        public static int notification_overlay_text = 2131296332;
        public static int settings_back = 2131296258;
        public static int ai_settings_base_url = 2131296259;
        public static int ai_settings_base_url_hint = 2131296260;
        public static int ai_settings_api_key = 2131296261;
        public static int ai_settings_model = 2131296262;
        public static int ai_settings_model_hint = 2131296263;
        public static int ai_settings_system_prompt = 2131296264;
        public static int ai_settings_save = 2131296265;

        private string() {}
    }

    public static final class color {
        public static int brand_primary = 2130837506;
        public static int brand_primary_dark = 2130837507;
        public static int floating_ball_fill = 2130837512;
        public static int floating_ball_balanced_fill = 2130837511;
        public static int floating_ball_active = 2130837510;
        public static int ic_launcher_background = 2130837513;

        private color() {}
    }

    public static final class style {
        public static int Theme_TalrivanAssistant = 2131361802;
        public static int Theme_Transparent = 2131361803;

        private style() {}
    }
}
