package com.ixrerix.widget;

public final class R {
    private R() {}

    public static final class attr {
        public static final int dropDownSpinnerStyle = 2130903223;
        public static final int spinnerStyle = 2130903464;

        private attr() {}
    }

    public static final class drawable {
        public static final int list_focused_holo = 2131165352;
        public static final int list_longpressed_holo = 2131165353;
        public static final int list_pressed_holo_dark = 2131165354;
        public static final int list_pressed_holo_light = 2131165355;
        public static final int list_selector_background = 2131165356;
        public static final int list_selector_background_disabled = 2131165357;
        public static final int list_selector_background_disabled_light = 2131165358;
        public static final int list_selector_background_focus = 2131165359;
        public static final int list_selector_background_focused_light = 2131165360;
        public static final int list_selector_background_light = 2131165361;
        public static final int list_selector_background_longpress = 2131165362;
        public static final int list_selector_background_longpress_light = 2131165363;
        public static final int list_selector_background_pressed = 2131165364;
        public static final int list_selector_background_pressed_light = 2131165365;
        public static final int list_selector_background_transition = 2131165366;
        public static final int list_selector_background_transition_holo_dark = 2131165367;
        public static final int list_selector_background_transition_holo_light = 2131165368;
        public static final int list_selector_background_transition_light = 2131165369;
        public static final int list_selector_disabled_holo_dark = 2131165370;
        public static final int list_selector_disabled_holo_light = 2131165371;
        public static final int list_selector_holo_dark = 2131165372;
        public static final int list_selector_holo_light = 2131165373;
        public static final int spinner_ab_default_holo_dark = 2131165398;
        public static final int spinner_ab_default_holo_light = 2131165399;
        public static final int spinner_ab_disabled_holo_dark = 2131165400;
        public static final int spinner_ab_disabled_holo_light = 2131165401;
        public static final int spinner_ab_focused_holo_dark = 2131165402;
        public static final int spinner_ab_focused_holo_light = 2131165403;
        public static final int spinner_ab_holo_dark = 2131165404;
        public static final int spinner_ab_holo_light = 2131165405;
        public static final int spinner_ab_pressed_holo_dark = 2131165406;
        public static final int spinner_ab_pressed_holo_light = 2131165407;
        public static final int spinner_background = 2131165408;
        public static final int spinner_background_holo_dark = 2131165409;
        public static final int spinner_background_holo_light = 2131165410;
        public static final int spinner_default_holo_dark = 2131165411;
        public static final int spinner_default_holo_light = 2131165412;
        public static final int spinner_disabled_holo_dark = 2131165413;
        public static final int spinner_disabled_holo_light = 2131165414;
        public static final int spinner_dropdown_background = 2131165415;
        public static final int spinner_dropdown_background_down = 2131165416;
        public static final int spinner_dropdown_background_up = 2131165417;
        public static final int spinner_focused_holo_dark = 2131165418;
        public static final int spinner_focused_holo_light = 2131165419;
        public static final int spinner_normal = 2131165420;
        public static final int spinner_press = 2131165421;
        public static final int spinner_pressed_holo_dark = 2131165422;
        public static final int spinner_pressed_holo_light = 2131165423;
        public static final int spinner_select = 2131165424;

        private drawable() {}
    }

    public static final class style {
        public static final int Theme = 2131755327;
        public static final int Theme_Holo = 2131755355;
        public static final int Theme_Holo_Light = 2131755356;
        public static final int Widget = 2131755397;
        public static final int Widget_Holo_Light_Spinner = 2131755482;
        public static final int Widget_Holo_Light_Spinner_DropDown = 2131755483;
        public static final int Widget_Holo_Spinner = 2131755484;
        public static final int Widget_Holo_Spinner_DropDown = 2131755485;
        public static final int Widget_Spinner = 2131755522;
        public static final int Widget_Spinner_DropDown = 2131755523;

        private style() {}
    }

    public static final class styleable {
        public static final int Theme_dropDownSpinnerStyle = 0;
        public static final int Theme_spinnerStyle = 1;
        public static final int[] Theme = {2130903223, 2130903464};

        private styleable() {}
    }
}
