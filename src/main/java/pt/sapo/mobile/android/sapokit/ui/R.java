package pt.sapo.mobile.android.sapokit.ui;

public final class R {
    public static final class anim {
        public static final int fade_in=0x7f040011;
        public static final int slide_in_left=0x7f040027;
        public static final int slide_in_right=0x7f040028;
        public static final int slide_out_left=0x7f040029;
        public static final int slide_out_right=0x7f04002a;
    }
    public static final class attr {
        /**  AsyncImageView Start 
         */
        public static final int ask_thumbs_image_size=0x7f0100ad;
        public static final int cache_in_memory=0x7f0100b0;
        public static final int crop_start_x=0x7f0100b4;
        public static final int crop_start_y=0x7f0100b5;
        public static final int disable_download_progress=0x7f0100b8;
        public static final int hidden_overlay_id=0x7f0100ba;
        public static final int optim=0x7f0100bb;
        public static final int persistent=0x7f0100b7;
        public static final int png=0x7f0100ae;
        public static final int quality=0x7f0100b3;
        public static final int scale_type_after_downloading=0x7f0100b9;
        public static final int shadow=0x7f0100b2;
        public static final int thumbs_icon=0x7f0100ab;
        public static final int thumbs_safe=0x7f0100ac;
        public static final int timeout_retries=0x7f0100b1;
        public static final int use_defined_uri=0x7f0100af;
        public static final int use_fade_animation=0x7f0100b6;
    }
    public static final class drawable {
        public static final int icon=0x7f020125;
        public static final int timepicker_down_btn=0x7f02018f;
        public static final int timepicker_down_disabled=0x7f020190;
        public static final int timepicker_down_disabled_focused=0x7f020191;
        public static final int timepicker_down_normal=0x7f020192;
        public static final int timepicker_down_pressed=0x7f020193;
        public static final int timepicker_down_selected=0x7f020194;
        public static final int timepicker_input=0x7f020195;
        public static final int timepicker_input_disabled=0x7f020196;
        public static final int timepicker_input_normal=0x7f020197;
        public static final int timepicker_input_pressed=0x7f020198;
        public static final int timepicker_input_selected=0x7f020199;
        public static final int timepicker_up_btn=0x7f02019a;
        public static final int timepicker_up_disabled=0x7f02019b;
        public static final int timepicker_up_disabled_focused=0x7f02019c;
        public static final int timepicker_up_normal=0x7f02019d;
        public static final int timepicker_up_pressed=0x7f02019e;
        public static final int timepicker_up_selected=0x7f02019f;
    }
    public static final class id {
        public static final int cancel_button=0x7f0d013a;
        public static final int decrement=0x7f0d0156;
        public static final int frequencyPicker=0x7f0d0134;
        public static final int increment=0x7f0d0154;
        public static final int min_picker=0x7f0d0135;
        public static final int ok_button=0x7f0d0139;
        public static final int sec_picker=0x7f0d0136;
        public static final int timepicker_input=0x7f0d0155;
    }
    public static final class layout {
        public static final int frequency_picker_dialog=0x7f030050;
        public static final int list_of_items_for_deletion=0x7f030053;
        public static final int number_picker=0x7f030060;
    }
    public static final class string {
        public static final int async_image_cache_max_size_bytes=0x7f0600a2;
        public static final int async_image_cache_ttl_days=0x7f0600a3;
        public static final int btn_cancel=0x7f0600a7;
        public static final int btn_eliminate=0x7f0600a8;
        public static final int does_not_exist_in_general=0x7f0600b4;
        public static final int progress_bar_getting_news=0x7f0600cd;
        public static final int progress_bar_wait=0x7f0600ce;
        public static final int pt_sapo_mobile_android_sapokit_common_Log_level=0x7f0600cf;
        public static final int sapokit_no_network_connection=0x7f060083;
        public static final int sapokit_no_server_connection=0x7f060084;
        public static final int sapokit_unknown_error=0x7f060085;
        public static final int thumbs=0x7f0600ee;
    }
    public static final class styleable {
        public static final int[] AsyncImageView = { 0x10100f4, 0x10100f5, 0x7f0100ab, 0x7f0100ac, 0x7f0100ad, 0x7f0100ae, 0x7f0100af, 0x7f0100b0, 0x7f0100b1, 0x7f0100b2, 0x7f0100b3, 0x7f0100b4, 0x7f0100b5, 0x7f0100b6, 0x7f0100b7, 0x7f0100b8, 0x7f0100b9, 0x7f0100ba, 0x7f0100bb};
        public static final int AsyncImageView_android_layout_height = 1;
        public static final int AsyncImageView_android_layout_width = 0;
        public static final int AsyncImageView_ask_thumbs_image_size = 4;
        public static final int AsyncImageView_cache_in_memory = 7;
        public static final int AsyncImageView_crop_start_x = 11;
        public static final int AsyncImageView_crop_start_y = 12;
        public static final int AsyncImageView_disable_download_progress = 15;
        public static final int AsyncImageView_hidden_overlay_id = 17;
        public static final int AsyncImageView_optim = 18;
        public static final int AsyncImageView_persistent = 14;
        public static final int AsyncImageView_png = 5;
        public static final int AsyncImageView_quality = 10;
        public static final int AsyncImageView_scale_type_after_downloading = 16;
        public static final int AsyncImageView_shadow = 9;
        public static final int AsyncImageView_thumbs_icon = 2;
        public static final int AsyncImageView_thumbs_safe = 3;
        public static final int AsyncImageView_timeout_retries = 8;
        public static final int AsyncImageView_use_defined_uri = 6;
        public static final int AsyncImageView_use_fade_animation = 13;
    }
}
