package com.evraria.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 2131099673;
        public static int background = 2131099678;
        public static int background_dark = 2131099679;
        public static int bg_dark = 2131099684;
        public static int bg_surface = 2131099685;
        public static int black = 2131099686;
        public static int divider = 2131099756;
        public static int nav_selected = 2131100395;
        public static int nav_selector = 2131100396;
        public static int nav_unselected = 2131100397;
        public static int orange = 2131100401;
        public static int primary = 2131100402;
        public static int primary_dark = 2131100403;
        public static int primary_light = 2131100406;
        public static int surface = 2131100419;
        public static int text_primary = 2131100426;
        public static int text_secondary = 2131100427;
        public static int trending_gradient_end = 2131100430;
        public static int trending_gradient_start = 2131100431;
        public static int white = 2131100432;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_icon = 2131230843;
        public static int baseline_pause_24 = 2131230846;
        public static int baseline_play_arrow_24 = 2131230847;
        public static int baseline_repeat_24 = 2131230848;
        public static int baseline_shuffle_24 = 2131230849;
        public static int baseline_skip_next_24 = 2131230850;
        public static int baseline_skip_previous_24 = 2131230851;
        public static int bg_dashboard_gradient = 2131230852;
        public static int bg_rank_badge = 2131230853;
        public static int ic_arrow_back = 2131230967;
        public static int ic_back = 2131230969;
        public static int ic_download = 2131230972;
        public static int ic_downloaded = 2131230973;
        public static int ic_equalizer = 2131230974;
        public static int ic_favorite = 2131230975;
        public static int ic_favorite_border = 2131230976;
        public static int ic_home = 2131230977;
        public static int ic_launcher_background = 2131230979;
        public static int ic_launcher_foreground = 2131230980;
        public static int ic_library = 2131230981;
        public static int ic_live = 2131230982;
        public static int ic_logout = 2131230983;
        public static int ic_more_vert = 2131230987;
        public static int ic_music_note = 2131230992;
        public static int ic_music_placeholder = 2131230993;
        public static int ic_pause = 2131230994;
        public static int ic_play = 2131230995;
        public static int ic_playlist = 2131230996;
        public static int ic_repeat = 2131230997;
        public static int ic_search = 2131230998;
        public static int ic_share = 2131231000;
        public static int ic_shop = 2131231001;
        public static int ic_shuffle = 2131231002;
        public static int ic_skip_next = 2131231003;
        public static int ic_skip_previous = 2131231004;
        public static int ic_timer = 2131231005;
        public static int logo = 2131231006;
        public static int play_button_bg = 2131231090;
        public static int rounded_image_bg = 2131231091;
        public static int rounded_image_bg_large = 2131231092;
        public static int search_bg = 2131231093;
        public static int splash_background = 2131231094;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_delete = 2131361853;
        public static int action_download = 2131361855;
        public static int action_play_next = 2131361862;
        public static int action_search = 2131361863;
        public static int ad_container = 2131361867;
        public static int ad_container_eq = 2131361868;
        public static int bottom_navigation = 2131361895;
        public static int btn_back = 2131361905;
        public static int btn_delete_playlist = 2131361906;
        public static int btn_download = 2131361907;
        public static int btn_download_player = 2131361908;
        public static int btn_equalizer = 2131361909;
        public static int btn_favorite = 2131361910;
        public static int btn_local_music = 2131361911;
        public static int btn_login = 2131361912;
        public static int btn_logout = 2131361913;
        public static int btn_more = 2131361914;
        public static int btn_my_downloads = 2131361915;
        public static int btn_my_playlists = 2131361916;
        public static int btn_next = 2131361917;
        public static int btn_play_live = 2131361918;
        public static int btn_play_pause = 2131361919;
        public static int btn_playlist = 2131361920;
        public static int btn_prev = 2131361921;
        public static int btn_register = 2131361922;
        public static int btn_repeat = 2131361923;
        public static int btn_retry = 2131361924;
        public static int btn_see_all_trending = 2131361925;
        public static int btn_share = 2131361926;
        public static int btn_shuffle = 2131361927;
        public static int btn_sleep_timer = 2131361928;
        public static int btn_trending_favorite = 2131361929;
        public static int cat_gospel = 2131361936;
        public static int cat_latest = 2131361937;
        public static int cat_popular = 2131361938;
        public static int et_email = 2131362016;
        public static int et_password = 2131362017;
        public static int et_username = 2131362018;
        public static int fab_add_playlist = 2131362071;
        public static int img_trending_album_art = 2131362114;
        public static int img_user_avatar = 2131362115;
        public static int iv_album_art = 2131362125;
        public static int iv_live_logo = 2131362126;
        public static int iv_profile_avatar = 2131362127;
        public static int iv_song_cover = 2131362128;
        public static int layout_empty = 2131362133;
        public static int layout_error = 2131362134;
        public static int layout_trending_section = 2131362135;
        public static int mini_album_art = 2131362176;
        public static int mini_artist = 2131362177;
        public static int mini_btn_next = 2131362178;
        public static int mini_btn_play_pause = 2131362179;
        public static int mini_btn_prev = 2131362180;
        public static int mini_player = 2131362181;
        public static int mini_title = 2131362182;
        public static int nav_favorites = 2131362214;
        public static int nav_home = 2131362215;
        public static int nav_library = 2131362216;
        public static int nav_live = 2131362217;
        public static int nav_search = 2131362218;
        public static int progress_bar = 2131362277;
        public static int progress_download = 2131362279;
        public static int progress_trending = 2131362281;
        public static int recycler_downloads = 2131362285;
        public static int recycler_favorites = 2131362286;
        public static int recycler_local = 2131362287;
        public static int recycler_lyrics = 2131362288;
        public static int recycler_playlist_songs = 2131362289;
        public static int recycler_playlists = 2131362290;
        public static int recycler_search_results = 2131362291;
        public static int recycler_songs = 2131362292;
        public static int recycler_trending = 2131362293;
        public static int search_view = 2131362321;
        public static int seek_band_0 = 2131362323;
        public static int seek_band_1 = 2131362324;
        public static int seek_band_2 = 2131362325;
        public static int seek_band_3 = 2131362326;
        public static int seek_band_4 = 2131362327;
        public static int seek_bar = 2131362328;
        public static int seek_bass = 2131362329;
        public static int seek_virtualizer = 2131362330;
        public static int splash_logo = 2131362352;
        public static int switch_bass = 2131362376;
        public static int switch_eq = 2131362377;
        public static int switch_virtualizer = 2131362378;
        public static int toolbar = 2131362415;
        public static int tv_artist = 2131362427;
        public static int tv_band_0 = 2131362428;
        public static int tv_band_1 = 2131362429;
        public static int tv_band_2 = 2131362430;
        public static int tv_band_3 = 2131362431;
        public static int tv_band_4 = 2131362432;
        public static int tv_current_time = 2131362433;
        public static int tv_display_name = 2131362434;
        public static int tv_empty_favorites = 2131362435;
        public static int tv_empty_playlists = 2131362436;
        public static int tv_empty_songs = 2131362437;
        public static int tv_greeting = 2131362438;
        public static int tv_live_status = 2131362439;
        public static int tv_no_results = 2131362440;
        public static int tv_playlist_name = 2131362441;
        public static int tv_playlist_title = 2131362442;
        public static int tv_profile_email = 2131362443;
        public static int tv_profile_name = 2131362444;
        public static int tv_register_link = 2131362445;
        public static int tv_sleep_timer = 2131362446;
        public static int tv_song_artist = 2131362447;
        public static int tv_song_count = 2131362448;
        public static int tv_song_duration = 2131362449;
        public static int tv_song_title = 2131362450;
        public static int tv_title = 2131362451;
        public static int tv_total_time = 2131362452;
        public static int tv_trending_artist = 2131362453;
        public static int tv_trending_rank = 2131362454;
        public static int tv_trending_title = 2131362455;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_downloads = 2131558428;
        public static int activity_equalizer = 2131558429;
        public static int activity_favorites = 2131558430;
        public static int activity_live_stream = 2131558431;
        public static int activity_local_music = 2131558432;
        public static int activity_login = 2131558433;
        public static int activity_main = 2131558434;
        public static int activity_player = 2131558435;
        public static int activity_playlist = 2131558436;
        public static int activity_playlist_detail = 2131558437;
        public static int activity_profile = 2131558438;
        public static int activity_register = 2131558439;
        public static int activity_search = 2131558440;
        public static int activity_splash = 2131558441;
        public static int item_playlist = 2131558471;
        public static int item_song = 2131558472;
        public static int item_trending_song = 2131558473;
        public static int layout_mini_player = 2131558474;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131689472;
        public static int main_menu = 2131689473;
        public static int song_options_menu = 2131689474;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_round = 2131755009;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131886108;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131951627;
        public static int Base_Theme_Evraria = 2131951737;
        public static int CircleAppearance = 2131951908;
        public static int RoundedAppearance = 2131951975;
        public static int RoundedAppearanceLarge = 2131951976;
        public static int Theme_EvraRia = 2131952284;
        public static int Theme_EvraRia_Splash = 2131952285;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;
        public static int file_paths = 2132082690;
        public static int network_security_config = 2132082693;

        private xml() {
        }
    }
}
