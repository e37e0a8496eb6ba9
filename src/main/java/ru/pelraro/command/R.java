package ru.pelraro.command;

public final class R {
    public static final class attr {
        public static final int circleCrop = 2130772052;
        public static final int closedSlideVisibilityOffset = 2130772085;
        public static final int drawShadowForFirstSlide = 2130772093;
        public static final int drawShadowForLastSlide = 2130772092;
        public static final int imageAspectRatio = 2130772051;
        public static final int imageAspectRatioAdjust = 2130772050;
        public static final int lastSlideTransition = 2130772091;
        public static final int leftOverScrollInFling = 2130772090;
        public static final int multipleClosedSlideVisibilityOffset = 2130772086;
        public static final int rightOverScrollInFling = 2130772089;
        public static final int shadow = 2130772087;
        public static final int shadowRight = 2130772088;
        public static final int touchExtension = 2130772094;

        private attr() {
        }
    }

    public static final class color {
        public static final int common_action_bar_splitter = 2131558470;

        private color() {
        }
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2130837711;
        public static final int common_ic_googleplayservices = 2130837732;
        public static final int ic_plusone_medium_off_client = 2130837833;
        public static final int ic_plusone_small_off_client = 2130837834;
        public static final int ic_plusone_standard_off_client = 2130837835;
        public static final int ic_plusone_tall_off_client = 2130837836;

        private drawable() {
        }
    }

    public static final class id {
        public static final int adjust_height = 2131623983;
        public static final int adjust_width = 2131623984;
        public static final int none = 2131623968;
        public static final int slide_stack_view_info = 2131623953;

        private id() {
        }
    }

    public static final class integer {
        public static final int google_play_services_version = 2131296273;

        private integer() {
        }
    }

    public static final class raw {
        private raw() {
        }
    }

    public static final class string {
        public static final int common_android_wear_notification_needs_update_text = 2131099665;
        public static final int common_android_wear_update_text = 2131099666;
        public static final int common_android_wear_update_title = 2131099667;
        public static final int common_google_play_services_enable_button = 2131099669;
        public static final int common_google_play_services_enable_text = 2131099670;
        public static final int common_google_play_services_enable_title = 2131099671;
        public static final int common_google_play_services_error_notification_requested_by_msg = 2131099672;
        public static final int common_google_play_services_install_button = 2131099673;
        public static final int common_google_play_services_install_text_phone = 2131099674;
        public static final int common_google_play_services_install_text_tablet = 2131099675;
        public static final int common_google_play_services_install_title = 2131099676;
        public static final int common_google_play_services_invalid_account_text = 2131099677;
        public static final int common_google_play_services_invalid_account_title = 2131099678;
        public static final int common_google_play_services_needs_enabling_title = 2131099679;
        public static final int common_google_play_services_network_error_text = 2131099680;
        public static final int common_google_play_services_network_error_title = 2131099681;
        public static final int common_google_play_services_notification_needs_update_title = 2131099682;
        public static final int common_google_play_services_notification_ticker = 2131099683;
        public static final int common_google_play_services_unknown_issue = 2131099686;
        public static final int common_google_play_services_unsupported_text = 2131099687;
        public static final int common_google_play_services_unsupported_title = 2131099688;
        public static final int common_google_play_services_update_button = 2131099689;
        public static final int common_google_play_services_update_text = 2131099690;
        public static final int common_google_play_services_update_title = 2131099691;
        public static final int common_open_on_phone = 2131099694;
        public static final int common_signin_button_text = 2131099695;
        public static final int common_signin_button_text_long = 2131099696;
        public static final int app_name = 2131099889;
        public static final int app_version;

        static {
            app_version = 2131100081;
        }

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 2131361947;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] LoadingImageView = {R.attr.imageAspectRatioAdjust, R.attr.imageAspectRatio, R.attr.circleCrop};
        public static final int[] SlideStackView = {R.attr.closedSlideVisibilityOffset, R.attr.multipleClosedSlideVisibilityOffset, R.attr.shadow, R.attr.shadowRight, R.attr.rightOverScrollInFling, R.attr.leftOverScrollInFling, R.attr.lastSlideTransition, R.attr.drawShadowForLastSlide, R.attr.drawShadowForFirstSlide, R.attr.touchExtension};
        public static final int SlideStackView_closedSlideVisibilityOffset = 0;
        public static final int SlideStackView_drawShadowForFirstSlide = 8;
        public static final int SlideStackView_drawShadowForLastSlide = 7;
        public static final int SlideStackView_lastSlideTransition = 6;
        public static final int SlideStackView_leftOverScrollInFling = 5;
        public static final int SlideStackView_multipleClosedSlideVisibilityOffset = 1;
        public static final int SlideStackView_rightOverScrollInFling = 4;
        public static final int SlideStackView_shadow = 2;
        public static final int SlideStackView_shadowRight = 3;
        public static final int SlideStackView_touchExtension = 9;
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;

        private styleable() {
        }
    }

    private R() {
    }
}
