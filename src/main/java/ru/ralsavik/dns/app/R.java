package ru.ralsavik.dns.app;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 2131034137;

        public static int background = 2131034142;

        public static int background_dark = 2131034143;

        public static int black = 2131034149;

        public static int ralsavik_red = 2131034179;

        public static int content_text_color = 2131034180;

        public static int divider = 2131034223;

        public static int error = 2131034225;

        public static int error_dark = 2131034228;

        public static int ic_launcher_background = 2131034233;

        public static int link_color = 2131034238;

        public static int md_theme_onSurface = 2131034807;

        public static int md_theme_onSurfaceVariant = 2131034808;

        public static int md_theme_outline = 2131034809;

        public static int md_theme_surface = 2131034810;

        public static int on_background = 2131034868;

        public static int on_background_dark = 2131034869;

        public static int on_error = 2131034870;

        public static int on_error_dark = 2131034871;

        public static int on_primary = 2131034872;

        public static int on_primary_dark = 2131034873;

        public static int on_secondary = 2131034874;

        public static int on_secondary_dark = 2131034875;

        public static int on_surface = 2131034876;

        public static int on_surface_dark = 2131034877;

        public static int primary = 2131034880;

        public static int primary_dark = 2131034881;

        public static int primary_light = 2131034884;

        public static int primary_variant = 2131034891;

        public static int primary_variant_dark = 2131034892;

        public static int purple_200 = 2131034893;

        public static int purple_500 = 2131034894;

        public static int purple_700 = 2131034895;

        public static int secondary = 2131034907;

        public static int secondary_dark = 2131034908;

        public static int secondary_variant = 2131034913;

        public static int secondary_variant_dark = 2131034914;

        public static int surface = 2131034920;

        public static int surface_dark = 2131034922;

        public static int teal_200 = 2131034933;

        public static int teal_700 = 2131034934;

        public static int white = 2131034945;

        private color() {}
    }

    public static final class drawable {
        public static int baseline_bookmark_24 = 2131165308;

        public static int ic_claude = 2131165372;

        public static int ic_ralsavik_logo = 2131165377;

        public static int ic_delete = 2131165379;

        public static int ic_favorite = 2131165382;

        public static int ic_favorite_border = 2131165383;

        public static int ic_grok = 2131165384;

        public static int ic_news = 2131165394;

        public static int ic_note = 2131165395;

        public static int ic_notification = 2131165396;

        public static int ic_openai = 2131165397;

        public static int ic_settings = 2131165406;

        public static int ic_shield = 2131165407;

        public static int ic_yandex = 2131165409;

        public static int noavatar = 2131165477;

        public static int splash_icon = 2131165497;

        public static int widget_background = 2131165501;

        public static int widget_bg = 2131165502;

        private drawable() {}
    }

    public static final class id {
        public static int btnRetry = 2131230825;

        private id() {}
    }

    public static final class layout {
        public static int error_layout = 2131427381;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        public static int ic_launcher_round = 2131558401;

        private mipmap() {}
    }

    public static final class raw {
        public static int cert = 2131689472;

        private raw() {}
    }

    public static final class string {
        public static int about_app = 2131755035;

        public static int about_app_desc = 2131755036;

        public static int about_description = 2131755037;

        public static int about_section = 2131755038;

        public static int about_title = 2131755039;

        public static int achievements_title = 2131755040;

        public static int activate_premium = 2131755041;

        public static int add_note = 2131755042;

        public static int add_to_favorites = 2131755043;

        public static int ai_access_restricted = 2131755044;

        public static int ai_list_description = 2131755045;

        public static int ai_list_title = 2131755046;

        public static int ai_services_description = 2131755047;

        public static int ai_services_disabled = 2131755048;

        public static int ai_services_dns_title = 2131755049;

        public static int ai_services_enabled = 2131755050;

        public static int ai_services_title = 2131755051;

        public static int ai_services_vpn_description = 2131755052;

        public static int ai_services_vpn_title = 2131755053;

        public static int always_on_desc = 2131755054;

        public static int always_on_title = 2131755055;

        public static int app_name = 2131755057;

        public static int auto_switch_vpn_mode = 2131755060;

        public static int auto_switch_vpn_mode_desc = 2131755061;

        public static int avatar_description = 2131755062;

        public static int back = 2131755063;

        public static int backup_server_description = 2131755064;

        public static int backup_server_title = 2131755065;

        public static int billing_initializing = 2131755069;

        public static int cancel = 2131755083;

        public static int categories = 2131755085;

        public static int change_theme = 2131755086;

        public static int channel_description_news = 2131755087;

        public static int channel_description_service = 2131755088;

        public static int channel_name_news = 2131755089;

        public static int channel_name_service = 2131755090;

        public static int chatgpt_description = 2131755094;

        public static int chatgpt_title = 2131755095;

        public static int check_latest_news = 2131755096;

        public static int check_vpn_status = 2131755097;

        public static int chrome_not_installed = 2131755098;

        public static int claude_description = 2131755099;

        public static int claude_title = 2131755100;

        public static int clear_news_cache = 2131755101;

        public static int close = 2131755103;

        public static int com_google_firebase_crashlytics_mapping_file_id = 2131755107;

        public static int comments_title = 2131755108;

        public static int ralsavik_url = 2131755127;

        public static int confirm_delete = 2131755128;

        public static int contact_title = 2131755129;

        public static int create_note = 2131755142;

        public static int dark_theme = 2131755143;

        public static int dark_theme_desc = 2131755144;

        public static int debug_options = 2131755145;

        public static int debug_section = 2131755146;

        public static int default_notification_channel_id = 2131755148;

        public static int default_web_client_id = 2131755151;

        public static int delete = 2131755152;

        public static int dns_over_vpn = 2131755154;

        public static int dns_over_vpn_desc = 2131755155;

        public static int dns_over_vpn_disabled = 2131755156;

        public static int dns_over_vpn_enabled = 2131755157;

        public static int dns_server = 2131755158;

        public static int dns_server_description = 2131755159;

        public static int dns_settings_title = 2131755160;

        public static int dns_vpn_active = 2131755161;

        public static int dns_vpn_channel_description = 2131755162;

        public static int dns_vpn_channel_name = 2131755163;

        public static int dns_vpn_connection_error = 2131755164;

        public static int dns_vpn_error_title = 2131755165;

        public static int dns_vpn_interface_error = 2131755166;

        public static int dns_vpn_io_error = 2131755167;

        public static int dns_vpn_notification_text = 2131755168;

        public static int dns_vpn_notification_title = 2131755169;

        public static int dns_vpn_restart_error = 2131755170;

        public static int dns_vpn_restarting = 2131755171;

        public static int dns_vpn_socket_restart = 2131755172;

        public static int dns_vpn_startup_error = 2131755173;

        public static int dns_vpn_warning_title = 2131755174;

        public static int edit = 2131755176;

        public static int edit_note = 2131755177;

        public static int enable_notifications = 2131755180;

        public static int enable_notifications_desc = 2131755181;

        public static int error_loading = 2131755185;

        public static int error_loading_news = 2131755186;

        public static int error_unknown = 2131755187;

        public static int every_day = 2131755188;

        public static int every_hour = 2131755189;

        public static int every_x_hours = 2131755190;

        public static int favorites = 2131755199;

        public static int favorites_empty = 2131755200;

        public static int follow_system_theme = 2131755202;

        public static int follow_system_theme_desc = 2131755203;

        public static int font_condensed = 2131755204;

        public static int font_default = 2131755205;

        public static int font_desc = 2131755206;

        public static int font_monospace = 2131755207;

        public static int font_section = 2131755208;

        public static int font_serif = 2131755209;

        public static int font_thin = 2131755210;

        public static int font_title = 2131755211;

        public static int gcm_defaultSenderId = 2131755212;

        public static int get_premium_access = 2131755213;

        public static int google_api_key = 2131755214;

        public static int google_app_id = 2131755215;

        public static int google_crash_reporting_api_key = 2131755216;

        public static int google_storage_bucket = 2131755217;

        public static int grok_description = 2131755218;

        public static int grok_title = 2131755219;

        public static int important_news_description = 2131755222;

        public static int important_news_title = 2131755223;

        public static int licenses_title = 2131755227;

        public static int loading = 2131755228;

        public static int logged_in_as = 2131755229;

        public static int login = 2131755230;

        public static int login_error = 2131755231;

        public static int login_failed = 2131755232;

        public static int login_success = 2131755233;

        public static int logout = 2131755234;

        public static int mark_as_read = 2131755306;

        public static int menu = 2131755329;

        public static int menu_about = 2131755330;

        public static int menu_achievements = 2131755331;

        public static int menu_ai_list = 2131755332;

        public static int menu_ai_services = 2131755333;

        public static int menu_comments = 2131755334;

        public static int menu_favorites = 2131755335;

        public static int menu_home = 2131755336;

        public static int menu_notes = 2131755337;

        public static int menu_search = 2131755338;

        public static int menu_settings = 2131755339;

        public static int navigation_drawer = 2131755402;

        public static int network_section = 2131755404;

        public static int new_news_items = 2131755405;

        public static int news_detail = 2131755406;

        public static int news_empty_state = 2131755407;

        public static int news_notification_multiple_title = 2131755408;

        public static int news_notification_summary = 2131755409;

        public static int news_notification_text = 2131755410;

        public static int news_updates_channel_description = 2131755411;

        public static int news_updates_channel_name = 2131755412;

        public static int no_comments = 2131755413;

        public static int no_favorites = 2131755414;

        public static int not_now = 2131755415;

        public static int note_content = 2131755418;

        public static int note_deleted = 2131755419;

        public static int note_saved = 2131755420;

        public static int note_title = 2131755421;

        public static int notes = 2131755422;

        public static int notes_empty = 2131755423;

        public static int notification_channel_description = 2131755424;

        public static int notification_channel_important_description = 2131755425;

        public static int notification_channel_important_name = 2131755426;

        public static int notification_channel_name = 2131755427;

        public static int notification_channel_news_description = 2131755428;

        public static int notification_channel_news_name = 2131755429;

        public static int notification_frequency = 2131755430;

        public static int notification_frequency_desc = 2131755431;

        public static int notification_frequency_dialog_desc = 2131755432;

        public static int notification_permission_cancel = 2131755433;

        public static int notification_permission_explanation = 2131755434;

        public static int notification_permission_settings = 2131755435;

        public static int notification_permission_title = 2131755436;

        public static int notifications_disabled = 2131755437;

        public static int notifications_enabled = 2131755438;

        public static int notifications_permission_required = 2131755439;

        public static int notifications_section = 2131755440;

        public static int notify_important_only = 2131755441;

        public static int notify_important_only_desc = 2131755442;

        public static int open_in_browser = 2131755446;

        public static int open_in_chrome = 2131755447;

        public static int open_private_dns_settings = 2131755448;

        public static int open_vpn_settings = 2131755449;

        public static int password = 2131755450;

        public static int password_hint = 2131755451;

        public static int premium_description = 2131755478;

        public static int premium_feature_security = 2131755479;

        public static int premium_feature_speed = 2131755480;

        public static int premium_feature_unblock = 2131755481;

        public static int premium_features = 2131755482;

        public static int private_dns_warning_text = 2131755483;

        public static int private_dns_warning_title = 2131755484;

        public static int project_id = 2131755487;

        public static int proxy_pac_server_info = 2131755488;

        public static int proxy_pac_vpn_service_description = 2131755489;

        public static int qs_tile_dns_label = 2131755491;

        public static int refresh = 2131755494;

        public static int remove_from_favorites = 2131755495;

        public static int retry = 2131755496;

        public static int save = 2131755498;

        public static int search = 2131755499;

        public static int search_hint = 2131755500;

        public static int search_news = 2131755502;

        public static int search_no_results = 2131755503;

        public static int select_category = 2131755507;

        public static int settings = 2131755511;

        public static int settings_title = 2131755512;

        public static int share = 2131755513;

        public static int share_app_title = 2131755514;

        public static int submit = 2131755518;

        public static int subscription_cancelled = 2131755519;

        public static int subscription_desc = 2131755521;

        public static int subscription_error = 2131755522;

        public static int subscription_success = 2131755536;

        public static int subscription_title = 2131755537;

        public static int system_theme = 2131755542;

        public static int system_theme_desc = 2131755543;

        public static int tap_to_enable_notifications = 2131755545;

        public static int test_news_check = 2131755547;

        public static int test_notification = 2131755548;

        public static int text_scale_desc = 2131755550;

        public static int text_scale_title = 2131755551;

        public static int text_settings_section = 2131755552;

        public static int text_size_extra_large = 2131755553;

        public static int text_size_large = 2131755554;

        public static int text_size_normal = 2131755555;

        public static int text_size_section = 2131755556;

        public static int text_size_small = 2131755557;

        public static int theme_dark = 2131755558;

        public static int theme_light = 2131755559;

        public static int theme_section = 2131755560;

        public static int theme_system = 2131755561;

        public static int toggle_favorite_title = 2131755563;

        public static int unknown_error = 2131755566;

        public static int user_not_logged_in = 2131755567;

        public static int username = 2131755568;

        public static int username_hint = 2131755569;

        public static int version = 2131755572;

        public static int vpn_active = 2131755573;

        public static int vpn_dns_section = 2131755574;

        public static int vpn_inactive = 2131755575;

        public static int vpn_mode_disabled = 2131755576;

        public static int vpn_mode_dns = 2131755577;

        public static int vpn_mode_proxy_pac = 2131755578;

        public static int vpn_mode_settings = 2131755579;

        public static int vpn_notification_channel_description = 2131755580;

        public static int vpn_notification_channel_name = 2131755581;

        public static int vpn_service_description = 2131755582;

        public static int vpn_status_info = 2131755583;

        public static int website_title = 2131755585;

        public static int widget_description = 2131755586;

        public static int widget_no_news = 2131755587;

        public static int widget_refresh = 2131755588;

        public static int widget_title = 2131755589;

        public static int yandexgpt_description = 2131755591;

        public static int yandexgpt_title = 2131755592;

        private string() {}
    }

    public static final class style {
        public static int Theme_RalsavikNews = 2131821132;

        public static int Theme_RalsavikNews_Splash = 2131821133;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131951616;

        public static int data_extraction_rules = 2131951618;

        public static int network_security_config = 2131951620;

        private xml() {}
    }
}
