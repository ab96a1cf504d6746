package com.privavel.tiyo2mp3;

public final class R {
    private R() {}

    public static final class attr {
        public static int appBadgeBg = 0x7f030033;
        public static int appBadgeText = 0x7f030034;
        public static int appBg = 0x7f030036;
        public static int appCardElevation = 0x7f030037;
        public static int appStroke = 0x7f030038;
        public static int appSurface = 0x7f030039;
        public static int appSurfaceVariant = 0x7f03003a;
        public static int appTextPrimary = 0x7f03003b;
        public static int appTextSecondary = 0x7f03003c;
        public static int appTextTertiary = 0x7f03003d;

        private attr() {}
    }

    public static final class color {
        public static int accent_sky = 0x7f05001b;
        public static int badge_bg = 0x7f050022;
        public static int badge_text = 0x7f050023;
        public static int bg_dark = 0x7f050024;
        public static int card_stroke = 0x7f05002f;
        public static int link_emerald = 0x7f050064;
        public static int primary_blue = 0x7f0502f3;
        public static int primary_variant = 0x7f0502fc;
        public static int surface_dark = 0x7f050303;
        public static int surface_variant = 0x7f050304;
        public static int text_primary = 0x7f05030b;
        public static int text_secondary = 0x7f05030c;
        public static int text_tertiary = 0x7f05030d;

        private color() {}
    }

    public static final class drawable {
        public static int bg_aurora_blur = 0x7f07007a;
        public static int bg_badge = 0x7f07007b;
        public static int bg_badge_tiktok = 0x7f07007c;
        public static int bg_badge_youtube = 0x7f07007d;
        public static int bg_cancel_btn = 0x7f07007e;
        public static int bg_circle_action = 0x7f07007f;
        public static int bg_circle_action_delete = 0x7f070080;
        public static int bg_circle_action_pin = 0x7f070081;
        public static int bg_code_box = 0x7f070082;
        public static int bg_drag_handle = 0x7f070083;
        public static int bg_emerald_blur = 0x7f070084;
        public static int bg_frosted_glass = 0x7f070085;
        public static int bg_nordic_slate = 0x7f070086;
        public static int bg_obsidian_mono = 0x7f070087;
        public static int bg_pinned_badge = 0x7f070088;
        public static int bg_progress_rounded = 0x7f070089;
        public static int bg_purple_gradient = 0x7f07008a;
        public static int bg_resume_badge = 0x7f07008b;
        public static int bg_rose_velvet = 0x7f07008c;
        public static int bg_rounded_rect_action = 0x7f07008d;
        public static int bg_sunset_copper = 0x7f07008e;
        public static int bg_version_badge = 0x7f07008f;
        public static int bg_vinyl_disc = 0x7f070090;
        public static int bg_xianxia_celestial = 0x7f070091;
        public static int bg_xianxia_moonlight = 0x7f070092;
        public static int bg_xianxia_peach = 0x7f070093;
        public static int ic_apple_display = 0x7f0700a1;
        public static int ic_copy = 0x7f0700ab;
        public static int ic_download = 0x7f0700ac;
        public static int ic_forward_10 = 0x7f0700ad;
        public static int ic_launcher_background = 0x7f0700af;
        public static int ic_launcher_foreground = 0x7f0700b0;
        public static int ic_launcher_monochrome = 0x7f0700b1;
        public static int ic_link = 0x7f0700b2;
        public static int ic_music_note = 0x7f0700ba;
        public static int ic_paste = 0x7f0700bb;
        public static int ic_pause = 0x7f0700bc;
        public static int ic_photo_library = 0x7f0700bd;
        public static int ic_pin = 0x7f0700be;
        public static int ic_play_arrow = 0x7f0700bf;
        public static int ic_play_badge = 0x7f0700c0;
        public static int ic_repeat = 0x7f0700c1;
        public static int ic_replay_10 = 0x7f0700c2;
        public static int ic_share = 0x7f0700c4;
        public static int ic_skip_next = 0x7f0700c5;
        public static int ic_skip_previous = 0x7f0700c6;
        public static int ic_theme_palette = 0x7f0700c7;
        public static int ic_tiktok = 0x7f0700c8;
        public static int ic_tiyo_logo = 0x7f0700c9;
        public static int ic_tune_quality = 0x7f0700ca;
        public static int ic_youtube = 0x7f0700cb;

        private drawable() {}
    }

    public static final class id {
        public static int actv_theme_select = 0x7f080044;
        public static int btn_cancel_download = 0x7f08005a;
        public static int btn_check_update = 0x7f08005b;
        public static int btn_clean_storage = 0x7f08005c;
        public static int btn_clear_all = 0x7f08005d;
        public static int btn_copy_url = 0x7f08005e;
        public static int btn_delete = 0x7f08005f;
        public static int btn_detail_delete = 0x7f080060;
        public static int btn_detail_play = 0x7f080061;
        public static int btn_detail_redownload = 0x7f080062;
        public static int btn_dismiss_error = 0x7f080063;
        public static int btn_download = 0x7f080064;
        public static int btn_paste = 0x7f080065;
        public static int btn_pick_photo = 0x7f080066;
        public static int btn_pin = 0x7f080067;
        public static int btn_play = 0x7f080068;
        public static int btn_player_forward = 0x7f080069;
        public static int btn_player_loop = 0x7f08006a;
        public static int btn_player_rewind = 0x7f08006b;
        public static int btn_player_speed = 0x7f08006c;
        public static int btn_remove_custom_photo = 0x7f08006d;
        public static int btn_retry_download = 0x7f08006e;
        public static int btn_share_file = 0x7f08006f;
        public static int btn_share_url = 0x7f080070;
        public static int btn_theme_done = 0x7f080071;
        public static int btn_theme_settings = 0x7f080072;
        public static int card_blur_slider = 0x7f080076;
        public static int card_now_playing = 0x7f080077;
        public static int equalizer_view = 0x7f0800bb;
        public static int et_url = 0x7f0800bc;
        public static int fl_btn_play_pause = 0x7f0800cb;
        public static int iv_btn_play_pause = 0x7f0800ea;
        public static int iv_custom_bg = 0x7f0800eb;
        public static int iv_source_icon = 0x7f0800ec;
        public static int iv_thumb = 0x7f0800ed;
        public static int layout_download_error = 0x7f0800f2;
        public static int layout_download_progress = 0x7f0800f3;
        public static int layout_empty_history = 0x7f0800f4;
        public static int pb_download = 0x7f080163;
        public static int progress_bar = 0x7f08016a;
        public static int rv_history = 0x7f080178;
        public static int sb_player = 0x7f08017c;
        public static int slider_bg_blur = 0x7f080198;
        public static int til_theme_select = 0x7f0801d1;
        public static int tv_app_version = 0x7f0801e2;
        public static int tv_artist_meta = 0x7f0801e3;
        public static int tv_blur_value = 0x7f0801e4;
        public static int tv_detail_artist = 0x7f0801e5;
        public static int tv_detail_duration = 0x7f0801e6;
        public static int tv_detail_original_url = 0x7f0801e7;
        public static int tv_detail_path = 0x7f0801e8;
        public static int tv_detail_quality = 0x7f0801e9;
        public static int tv_detail_size = 0x7f0801ea;
        public static int tv_detail_source = 0x7f0801eb;
        public static int tv_detail_title = 0x7f0801ec;
        public static int tv_download_error_msg = 0x7f0801ed;
        public static int tv_download_error_title = 0x7f0801ee;
        public static int tv_download_percent = 0x7f0801ef;
        public static int tv_download_status = 0x7f0801f0;
        public static int tv_history_count = 0x7f0801f1;
        public static int tv_pinned_icon = 0x7f0801f2;
        public static int tv_player_artist = 0x7f0801f3;
        public static int tv_player_elapsed = 0x7f0801f4;
        public static int tv_player_quality_tag = 0x7f0801f5;
        public static int tv_player_source = 0x7f0801f6;
        public static int tv_player_status = 0x7f0801f7;
        public static int tv_player_title = 0x7f0801f8;
        public static int tv_player_total = 0x7f0801f9;
        public static int tv_progress_bytes = 0x7f0801fa;
        public static int tv_progress_percent = 0x7f0801fb;
        public static int tv_progress_title = 0x7f0801fc;
        public static int tv_source_badge = 0x7f0801fd;
        public static int tv_title = 0x7f0801fe;
        public static int v_custom_bg_overlay = 0x7f080204;
        public static int vinyl_disc_view = 0x7f08020a;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int dialog_theme_custom = 0x7f0b002d;
        public static int dialog_track_detail = 0x7f0b002e;
        public static int dialog_update_progress = 0x7f0b002f;
        public static int item_dropdown_theme = 0x7f0b0032;
        public static int item_history = 0x7f0b0033;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int btn_cancel = 0x7f0f0024;
        public static int btn_close = 0x7f0f0025;
        public static int btn_dismiss = 0x7f0f0026;
        public static int btn_download_mp3 = 0x7f0f0027;
        public static int btn_forward = 0x7f0f0028;
        public static int btn_loop = 0x7f0f0029;
        public static int btn_play_pause = 0x7f0f002a;
        public static int btn_retry = 0x7f0f002b;
        public static int btn_rewind = 0x7f0f002c;
        public static int cannot_delete_playing = 0x7f0f0034;
        public static int channel_media_playback = 0x7f0f0035;
        public static int clean_storage_btn = 0x7f0f0039;
        public static int clean_storage_done = 0x7f0f003a;
        public static int clean_storage_empty = 0x7f0f003b;
        public static int clear_all = 0x7f0f003c;
        public static int clear_all_confirm = 0x7f0f003d;
        public static int clear_all_keep_active = 0x7f0f003e;
        public static int clear_all_message = 0x7f0f003f;
        public static int clear_all_title = 0x7f0f0040;
        public static int converting_mp3 = 0x7f0f0042;
        public static int copy_link_toast = 0x7f0f0043;
        public static int delete_confirm = 0x7f0f0044;
        public static int delete_playing_track_message = 0x7f0f0045;
        public static int delete_track_message = 0x7f0f0046;
        public static int delete_track_title = 0x7f0f0047;
        public static int detail_btn_delete = 0x7f0f0048;
        public static int detail_btn_play = 0x7f0f0049;
        public static int detail_btn_playing = 0x7f0f004a;
        public static int detail_btn_redownload = 0x7f0f004b;
        public static int detail_duration = 0x7f0f004c;
        public static int detail_local_file_title = 0x7f0f004d;
        public static int detail_original_link_title = 0x7f0f004e;
        public static int detail_size = 0x7f0f004f;
        public static int dialog_cancel = 0x7f0f0050;
        public static int download_cancelled = 0x7f0f0051;
        public static int download_error_network = 0x7f0f0052;
        public static int download_error_title = 0x7f0f0053;
        public static int download_failed = 0x7f0f0054;
        public static int download_success = 0x7f0f0055;
        public static int downloading_extracting = 0x7f0f0056;
        public static int downloading_progress = 0x7f0f0057;
        public static int empty_history = 0x7f0f0058;
        public static int file_not_found = 0x7f0f005e;
        public static int invalid_url_message = 0x7f0f0061;
        public static int library_cleaned = 0x7f0f0063;
        public static int library_title = 0x7f0f0064;
        public static int loop_off = 0x7f0f0065;
        public static int loop_on = 0x7f0f0066;
        public static int no_track_selected = 0x7f0f00cb;
        public static int notification_playback_desc = 0x7f0f00cc;
        public static int now_playing_title = 0x7f0f00cd;
        public static int paste_url = 0x7f0f00cf;
        public static int paused_title = 0x7f0f00d4;
        public static int player_subtitle = 0x7f0f00d5;
        public static int quality_mp3_320k = 0x7f0f00d6;
        public static int quick_download_subtitle = 0x7f0f00d7;
        public static int quick_download_title = 0x7f0f00d8;
        public static int redownload_started = 0x7f0f00d9;
        public static int share_file_chooser = 0x7f0f00de;
        public static int share_invalid_link = 0x7f0f00df;
        public static int share_link_chooser = 0x7f0f00e0;
        public static int speed_format = 0x7f0f00e3;
        public static int theme_blur_hint = 0x7f0f00e5;
        public static int theme_blur_title = 0x7f0f00e6;
        public static int theme_btn_check_update = 0x7f0f00e7;
        public static int theme_btn_choose_album = 0x7f0f00e8;
        public static int theme_btn_done = 0x7f0f00e9;
        public static int theme_btn_reset = 0x7f0f00ea;
        public static int theme_custom_hint = 0x7f0f00eb;
        public static int theme_custom_wallpaper = 0x7f0f00ec;
        public static int theme_dialog_subtitle = 0x7f0f00ed;
        public static int theme_dialog_title = 0x7f0f00ee;
        public static int theme_name_aurora = 0x7f0f00ef;
        public static int theme_name_celestial = 0x7f0f00f0;
        public static int theme_name_custom = 0x7f0f00f1;
        public static int theme_name_dark = 0x7f0f00f2;
        public static int theme_name_emerald = 0x7f0f00f3;
        public static int theme_name_frosted = 0x7f0f00f4;
        public static int theme_name_light = 0x7f0f00f5;
        public static int theme_name_moonlight = 0x7f0f00f6;
        public static int theme_name_nordic_slate = 0x7f0f00f7;
        public static int theme_name_obsidian_mono = 0x7f0f00f8;
        public static int theme_name_peach = 0x7f0f00f9;
        public static int theme_name_purple = 0x7f0f00fa;
        public static int theme_name_rose_velvet = 0x7f0f00fb;
        public static int theme_name_sage_paper = 0x7f0f00fc;
        public static int theme_name_sunset_copper = 0x7f0f00fd;
        public static int theme_selector_hint = 0x7f0f00fe;
        public static int track_deleted = 0x7f0f00ff;
        public static int url_hint = 0x7f0f0100;
        public static int wallpaper_applied = 0x7f0f0101;
        public static int wallpaper_reset = 0x7f0f0102;

        private string() {}
    }

    public static final class style {
        public static int ShapeAppearance_ReelCast_BottomSheet = 0x7f100180;
        public static int Theme_TiYo2mp3 = 0x7f100277;
        public static int Theme_TiYo2mp3_AuroraBlur = 0x7f100278;
        public static int Theme_TiYo2mp3_BottomSheetDialog = 0x7f100279;
        public static int Theme_TiYo2mp3_BottomSheetModal = 0x7f10027a;
        public static int Theme_TiYo2mp3_Custom = 0x7f10027b;
        public static int Theme_TiYo2mp3_Dark = 0x7f10027c;
        public static int Theme_TiYo2mp3_EmeraldBlur = 0x7f10027d;
        public static int Theme_TiYo2mp3_FrostedGlass = 0x7f10027e;
        public static int Theme_TiYo2mp3_Light = 0x7f10027f;
        public static int Theme_TiYo2mp3_NordicSlate = 0x7f100280;
        public static int Theme_TiYo2mp3_ObsidianMono = 0x7f100281;
        public static int Theme_TiYo2mp3_Purple = 0x7f100282;
        public static int Theme_TiYo2mp3_RoseVelvet = 0x7f100283;
        public static int Theme_TiYo2mp3_SagePaper = 0x7f100284;
        public static int Theme_TiYo2mp3_SunsetCopper = 0x7f100285;
        public static int Theme_TiYo2mp3_Translucent = 0x7f100286;
        public static int Theme_TiYo2mp3_XianxiaCelestial = 0x7f100287;
        public static int Theme_TiYo2mp3_XianxiaMoonlight = 0x7f100288;
        public static int Theme_TiYo2mp3_XianxiaPeach = 0x7f100289;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f120000;

        private xml() {}
    }
}
