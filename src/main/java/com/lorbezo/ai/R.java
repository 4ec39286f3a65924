package com.lorbezo.ai;

public final class R {
  private R() {
  }

  public static final class anim {
    public static int pop_enter_anim = 2130772014;

    public static int pop_out_anim = 2130772015;

    private anim() {
    }
  }

  public static final class attr {
    public static int hintText = 2130969211;

    public static int maxTextLength = 2130969461;

    public static int noticeText = 2130969556;

    public static int showDel = 2130969724;

    private attr() {
    }
  }

  public static final class color {
    public static int add_btn_text_color = 2131099675;

    public static int black = 2131099682;

    public static int card_tv_honor_text_color = 2131099694;

    public static int card_tv_text_color = 2131099695;

    public static int color_030B28 = 2131099724;

    public static int color_111B43 = 2131099725;

    public static int color_111b43 = 2131099726;

    public static int color_1B243E = 2131099727;

    public static int color_1a1611 = 2131099728;

    public static int color_401B243E = 2131099729;

    public static int color_407514ff = 2131099730;

    public static int color_40ffffff = 2131099731;

    public static int color_474747 = 2131099732;

    public static int color_4800AF = 2131099733;

    public static int color_4B00B6 = 2131099734;

    public static int color_66111B43 = 2131099735;

    public static int color_66ffffff = 2131099736;

    public static int color_7514ff = 2131099737;

    public static int color_801B243E = 2131099738;

    public static int color_99ffffff = 2131099739;

    public static int color_AAF1F5FF = 2131099740;

    public static int color_C6C9CF = 2131099741;

    public static int color_E9EBEE = 2131099742;

    public static int color_FF1721 = 2131099743;

    public static int color_b3ffffff = 2131099744;

    public static int color_cc000000 = 2131099745;

    public static int color_d9ffffff = 2131099746;

    public static int color_f5f6f9 = 2131099747;

    public static int detail_btn_text_color = 2131099797;

    public static int edit_btn_text_color = 2131099802;

    public static int edit_style_text_color = 2131099803;

    public static int filter_text_color = 2131099814;

    public static int gray_888DA1 = 2131099817;

    public static int home_text_color = 2131099820;

    public static int home_text_normal = 2131099821;

    public static int home_text_select = 2131099822;

    public static int purple_200 = 2131100517;

    public static int purple_500 = 2131100518;

    public static int purple_700 = 2131100519;

    public static int style_item_stroke_color = 2131100527;

    public static int teal_200 = 2131100534;

    public static int teal_700 = 2131100535;

    public static int white = 2131100568;

    private color() {
    }
  }

  public static final class dimen {
    public static int activity_horizontal_margin = 2131165265;

    public static int activity_vertical_margin = 2131165266;

    public static int design_bottom_navigation_active_text_size = 2131165320;

    public static int design_bottom_navigation_text_size = 2131165329;

    public static int indicator_checked_width = 2131165412;

    public static int indicator_normal_height = 2131165413;

    public static int indicator_normal_width = 2131165414;

    public static int status_bar_height = 2131166052;

    public static int text_size_12 = 2131166053;

    public static int text_size_14 = 2131166054;

    public static int text_size_16 = 2131166055;

    public static int text_size_18 = 2131166056;

    public static int text_size_24 = 2131166057;

    private dimen() {
    }
  }

  public static final class drawable {
    public static int add_btn_bg = 2131230840;

    public static int add_icon_bg = 2131230841;

    public static int addition_icon_bg = 2131230842;

    public static int agent_icon_bg = 2131230843;

    public static int banner_iv_rounded_bg = 2131230846;

    public static int bg_custom_toast = 2131230847;

    public static int bg_dev_float = 2131230849;

    public static int bg_perf_panel = 2131230850;

    public static int bg_preview_tip = 2131230851;

    public static int bg_product_cover = 2131230852;

    public static int bg_retry_generate_button = 2131230853;

    public static int bg_runninghub_generating = 2131230854;

    public static int bg_sub_category = 2131230855;

    public static int bg_template_item_title = 2131230856;

    public static int border_selected = 2131230857;

    public static int circle_border_white = 2131230922;

    public static int circle_gray = 2131230923;

    public static int composite_edit_bg_selector = 2131230943;

    public static int composite_edit_cover_icon_selector = 2131230944;

    public static int composite_edit_music_icon_selector = 2131230945;

    public static int composite_edit_pip_icon_selector = 2131230946;

    public static int composite_edit_style_icon_selector = 2131230947;

    public static int composite_edit_subtitle_icon_selector = 2131230948;

    public static int composite_icon_more_selector = 2131230949;

    public static int custom_cursor = 2131230950;

    public static int dialog_agree_bg = 2131230956;

    public static int digital_human_icon_bg = 2131230957;

    public static int edit_subtitle_bg = 2131230966;

    public static int edit_text_border = 2131230967;

    public static int edit_title_bg = 2131230968;

    public static int edit_toggle_card_drawable = 2131230969;

    public static int edit_toggle_drawable = 2131230970;

    public static int gradient_background = 2131231070;

    public static int gray_bg = 2131231071;

    public static int home_change_bg = 2131231072;

    public static int home_search_bg = 2131231073;

    public static int home_search_text_bg = 2131231074;

    public static int ic_dashboard_black_24dp = 2131231087;

    public static int ic_home_black_24dp = 2131231122;

    public static int ic_launcher_background = 2131231124;

    public static int ic_launcher_foreground = 2131231125;

    public static int ic_notifications_black_24dp = 2131231270;

    public static int icon_play_bg = 2131231282;

    public static int item_gray_round = 2131231285;

    public static int item_gray_round_25 = 2131231286;

    public static int item_red_border_round = 2131231287;

    public static int line_devide_bg = 2131231288;

    public static int login_btn_bg = 2131231290;

    public static int login_check_bg = 2131231291;

    public static int material_detail_left_btn_bg = 2131231305;

    public static int material_info_shape = 2131231315;

    public static int material_item_round_shape = 2131231316;

    public static int material_tag_bg = 2131231317;

    public static int materials_icon_bg = 2131231318;

    public static int me_icon_bg = 2131231319;

    public static int mine_btn_logout_selector = 2131231396;

    public static int mine_btn_selector = 2131231397;

    public static int mine_btn_shape_click = 2131231398;

    public static int mine_btn_shape_logout_nor = 2131231399;

    public static int mine_btn_shape_nor = 2131231400;

    public static int mine_btn_shape_unable = 2131231401;

    public static int mine_information_shape = 2131231402;

    public static int mine_round_shape = 2131231403;

    public static int permission_description_popup_bg = 2131231484;

    public static int ps_image_placeholder = 2131231529;

    public static int radio_btn = 2131231588;

    public static int record_bottom_dialog_bg = 2131231589;

    public static int record_button_bg = 2131231590;

    public static int record_font_and_speed_level_bg = 2131231591;

    public static int record_font_and_speed_level_select_bg = 2131231592;

    public static int record_play_bg = 2131231593;

    public static int retry_button_bg = 2131231594;

    public static int round_white = 2131231595;

    public static int smart_shooting_editing_icon_bg = 2131231603;

    public static int tab_indicator = 2131231604;

    public static int tcq_bg = 2131231605;

    public static int template_item_card_border_selector = 2131231606;

    public static int top_white_round = 2131231610;

    public static int vertical_line = 2131231633;

    public static int video_click_pause_selector = 2131231638;

    public static int video_click_play_selector = 2131231639;

    public static int video_progress = 2131231653;

    public static int video_seek_thumb = 2131231655;

    public static int video_seek_thumb_normal = 2131231656;

    public static int video_seek_thumb_pressed = 2131231657;

    public static int vip_open_bg = 2131231663;

    public static int watermark_option_bg = 2131231664;

    private drawable() {
    }
  }

  public static final class id {
    public static int activity_play = 2131361875;

    public static int add_honor_tv = 2131361887;

    public static int add_item_divider_view = 2131361888;

    public static int add_item_tv = 2131361889;

    public static int add_ll = 2131361890;

    public static int back = 2131361915;

    public static int back_iv = 2131361916;

    public static int back_tiny = 2131361917;

    public static int bannerPager = 2131361920;

    public static int banner_show_iv = 2131361921;

    public static int big_rb = 2131361927;

    public static int bottom_cl = 2131361932;

    public static int bottom_ll = 2131361934;

    public static int bottom_progressbar = 2131361936;

    public static int btnOpenFolder = 2131361943;

    public static int btnSelect = 2131361944;

    public static int btn_cancel = 2131361945;

    public static int btn_change = 2131361946;

    public static int btn_confirm = 2131361948;

    public static int btn_digital_human_record = 2131361949;

    public static int btn_finish = 2131361950;

    public static int btn_gallery = 2131361951;

    public static int btn_go_take_pic = 2131361952;

    public static int btn_negative = 2131361953;

    public static int btn_positive = 2131361954;

    public static int btn_take_photo = 2131361955;

    public static int camera_record_view = 2131361965;

    public static int cancel_item_tv = 2131361968;

    public static int cancel_tv = 2131361969;

    public static int capture_iv = 2131361970;

    public static int cardProgress = 2131361971;

    public static int cardResult = 2131361972;

    public static int card_content_ll = 2131361973;

    public static int card_template = 2131361974;

    public static int card_view = 2131361975;

    public static int card_wrapper = 2131361976;

    public static int cb_add_plan = 2131361992;

    public static int cb_logout = 2131361993;

    public static int center_tv = 2131361999;

    public static int char_count_tv = 2131362004;

    public static int cl_font_level = 2131362010;

    public static int cl_speed_level = 2131362011;

    public static int cl_splash = 2131362012;

    public static int close_iv = 2131362017;

    public static int code_tv = 2131362019;

    public static int complete_iv = 2131362025;

    public static int composeView = 2131362026;

    public static int container = 2131362032;

    public static int content_cl = 2131362037;

    public static int content_et = 2131362038;

    public static int content_ll = 2131362039;

    public static int content_tv = 2131362040;

    public static int countdown_ll = 2131362048;

    public static int countdown_tv = 2131362049;

    public static int cover_container_fl = 2131362051;

    public static int cover_overlay_iv = 2131362052;

    public static int current = 2131362054;

    public static int del_iv = 2131362066;

    public static int delete_iv = 2131362067;

    public static int dialog_agree_btn = 2131362075;

    public static int dialog_title_tv = 2131362077;

    public static int dialog_useragree_layout = 2131362078;

    public static int dialog_useragree_tv = 2131362079;

    public static int divider = 2131362087;

    public static int djj_cb = 2131362088;

    public static int done_cb = 2131362089;

    public static int dps_cb = 2131362090;

    public static int edit_card_ll = 2131362115;

    public static int edit_content_ll = 2131362116;

    public static int edit_cover_ll = 2131362117;

    public static int edit_download_ll = 2131362118;

    public static int edit_ll = 2131362119;

    public static int edit_more_ll = 2131362120;

    public static int edit_music_ll = 2131362121;

    public static int edit_pip_ll = 2131362122;

    public static int edit_style_ll = 2131362124;

    public static int edit_title_ll = 2131362125;

    public static int edit_title_root = 2131362126;

    public static int edit_title_tv = 2131362127;

    public static int empty_image = 2131362130;

    public static int empty_text = 2131362131;

    public static int empty_view = 2131362132;

    public static int error_text = 2131362140;

    public static int et_input_nickname = 2131362141;

    public static int et_position = 2131362142;

    public static int et_search = 2131362143;

    public static int failed_content_ll = 2131362199;

    public static int failed_mask_v = 2131362200;

    public static int fenge2_view = 2131362201;

    public static int fenge_view = 2131362202;

    public static int filter_name = 2131362207;

    public static int filter_rv = 2131362208;

    public static int finish_tv = 2131362209;

    public static int font_ll = 2131362225;

    public static int font_select_bg = 2131362226;

    public static int fragment_container = 2131362228;

    public static int generate_error_message_tv = 2131362234;

    public static int go_home_btn = 2131362238;

    public static int go_record_iv = 2131362239;

    public static int head_iv = 2131362246;

    public static int home_add_iv = 2131362252;

    public static int honor_ll = 2131362254;

    public static int honor_show_tv = 2131362255;

    public static int indicator = 2131362277;

    public static int ivImage = 2131362286;

    public static int iv_ai_check = 2131362289;

    public static int iv_back = 2131362290;

    public static int iv_banner_photo = 2131362291;

    public static int iv_close = 2131362292;

    public static int iv_course = 2131362293;

    public static int iv_delete = 2131362294;

    public static int iv_edit_close = 2131362295;

    public static int iv_edit_ok = 2131362296;

    public static int iv_edit_title_close = 2131362297;

    public static int iv_edit_title_ok = 2131362298;

    public static int iv_feedback = 2131362299;

    public static int iv_fonts_license = 2131362300;

    public static int iv_help = 2131362301;

    public static int iv_interest = 2131362302;

    public static int iv_jsbridge_debug_icon = 2131362303;

    public static int iv_logo = 2131362304;

    public static int iv_logout = 2131362305;

    public static int iv_my_works = 2131362306;

    public static int iv_none_check = 2131362307;

    public static int iv_photo = 2131362308;

    public static int iv_play_cb = 2131362310;

    public static int iv_privacy_agreement = 2131362313;

    public static int iv_profile_photo = 2131362314;

    public static int iv_search = 2131362315;

    public static int iv_setting = 2131362316;

    public static int iv_setting_user_agreement = 2131362317;

    public static int iv_shooting_plan = 2131362318;

    public static int iv_switch_camera = 2131362319;

    public static int iv_template = 2131362320;

    public static int iv_update = 2131362321;

    public static int iv_video_setting = 2131362322;

    public static int iv_vip = 2131362323;

    public static int iv_vip_exchange = 2131362324;

    public static int iv_vip_icon = 2131362325;

    public static int layout_bottom = 2131362332;

    public static int layout_edit_subtitle = 2131362333;

    public static int layout_edit_title = 2131362334;

    public static int layout_finish = 2131362335;

    public static int layout_title = 2131362338;

    public static int layout_top = 2131362339;

    public static int ll_ai = 2131362352;

    public static int ll_input_nickname = 2131362353;

    public static int ll_login = 2131362354;

    public static int ll_material = 2131362355;

    public static int ll_my_points = 2131362356;

    public static int ll_none = 2131362357;

    public static int ll_personal = 2131362358;

    public static int ll_search = 2131362361;

    public static int ll_tag_container = 2131362362;

    public static int ll_vip_banner_top = 2131362363;

    public static int loading = 2131362364;

    public static int loading_progress = 2131362366;

    public static int loading_text = 2131362367;

    public static int lock_screen = 2131362369;

    public static int login_agreement_notice_tv = 2131362371;

    public static int login_agreement_tv = 2131362372;

    public static int login_btn = 2131362373;

    public static int login_cb = 2131362374;

    public static int login_close_iv = 2131362375;

    public static int login_dialog_cl = 2131362376;

    public static int login_title_tv = 2131362377;

    public static int logo = 2131362378;

    public static int materialCover = 2131362389;

    public static int materialName = 2131362390;

    public static int meiyan_tv = 2131362414;

    public static int mobile_navigation = 2131362420;

    public static int music_manager_compose_view = 2131362513;

    public static int name_hl = 2131362515;

    public static int name_tv = 2131362516;

    public static int nav_host_fragment_activity_main = 2131362518;

    public static int nav_view = 2131362520;

    public static int navigation_addition = 2131362521;

    public static int navigation_agent = 2131362522;

    public static int navigation_digital_human = 2131362529;

    public static int navigation_mart_shooting_editing = 2131362531;

    public static int navigation_me = 2131362532;

    public static int normal2_rb = 2131362540;

    public static int normal_rb = 2131362541;

    public static int notice_cb = 2131362543;

    public static int notice_tv = 2131362544;

    public static int pag_view = 2131362557;

    public static int pag_view_watermark = 2131362558;

    public static int page_state_view = 2131362559;

    public static int perf_panel_tv = 2131362570;

    public static int phone_et = 2131362571;

    public static int picture_show_iv = 2131362572;

    public static int pip_manager_compose_view = 2131362574;

    public static int play_cl = 2131362575;

    public static int play_ll = 2131362576;

    public static int player_view = 2131362577;

    public static int pos_tv = 2131362579;

    public static int positin_hl = 2131362580;

    public static int preview_layout = 2131362585;

    public static int product_rv = 2131362586;

    public static int progress = 2131362587;

    public static int progressBar = 2131362588;

    public static int progress_bar = 2131362589;

    public static int progress_ll = 2131362592;

    public static int progress_view = 2131362593;

    public static int pwd_et = 2131362610;

    public static int record_again_tv = 2131362613;

    public static int record_icon = 2131362614;

    public static int record_rb = 2131362615;

    public static int record_rb_container = 2131362616;

    public static int record_tv = 2131362617;

    public static int recover_iv = 2131362618;

    public static int recyclerView = 2131362621;

    public static int remove_item_tv = 2131362623;

    public static int retry_button = 2131362625;

    public static int retry_generate_tv = 2131362626;

    public static int rl_course = 2131362632;

    public static int rl_feedback = 2131362633;

    public static int rl_fonts_license = 2131362634;

    public static int rl_help = 2131362635;

    public static int rl_interest = 2131362636;

    public static int rl_jsbridge_debug = 2131362637;

    public static int rl_logout = 2131362638;

    public static int rl_my_works = 2131362639;

    public static int rl_privacy_agreement = 2131362642;

    public static int rl_recommend = 2131362643;

    public static int rl_setting = 2131362644;

    public static int rl_setting_user_agreement = 2131362645;

    public static int rl_shooting_plan = 2131362646;

    public static int rl_toolbar = 2131362648;

    public static int rl_update = 2131362649;

    public static int rl_video_setting = 2131362650;

    public static int rl_vip_banner = 2131362651;

    public static int rl_vip_exchange = 2131362652;

    public static int root_ll = 2131362655;

    public static int running_container_ll = 2131362664;

    public static int running_progress_cpi = 2131362665;

    public static int running_progress_tv = 2131362666;

    public static int running_status_tv = 2131362667;

    public static int rvHot = 2131362668;

    public static int rvLatest = 2131362669;

    public static int rvRecommend = 2131362670;

    public static int save_album_btn = 2131362671;

    public static int scroll_content = 2131362682;

    public static int searchEditText = 2131362684;

    public static int searchView = 2131362685;

    public static int search_result_rv = 2131362695;

    public static int search_tv = 2131362697;

    public static int selectedBorder = 2131362717;

    public static int small2_rb = 2131362731;

    public static int small_rb = 2131362734;

    public static int smart_rl = 2131362735;

    public static int speed_05x = 2131362747;

    public static int speed_075x = 2131362748;

    public static int speed_125x = 2131362749;

    public static int speed_15x = 2131362750;

    public static int speed_1x = 2131362751;

    public static int speed_button = 2131362752;

    public static int speed_list_container = 2131362753;

    public static int splash_image = 2131362755;

    public static int spread_tv = 2131362760;

    public static int start = 2131362773;

    public static int statusBarView = 2131362784;

    public static int status_bar_spacer = 2131362786;

    public static int status_bar_view = 2131362787;

    public static int style_view_pager = 2131362791;

    public static int subCategoryName = 2131362792;

    public static int subCategoryRecyclerView = 2131362793;

    public static int subtitle_et = 2131362796;

    public static int subtitle_manager_compose_view = 2131362797;

    public static int subtitle_rv = 2131362798;

    public static int subtitle_tv = 2131362799;

    public static int sure_tv = 2131362803;

    public static int surface_container = 2131362804;

    public static int swipeRefresh = 2131362806;

    public static int switch_card = 2131362807;

    public static int switch_dialog_list = 2131362808;

    public static int tabLayout = 2131362809;

    public static int tag_ll = 2131362816;

    public static int tcq_close_iv = 2131362826;

    public static int tcq_edit_tv = 2131362827;

    public static int tcq_layout = 2131362828;

    public static int tcq_move_iv = 2131362829;

    public static int tcq_setting_cl = 2131362830;

    public static int tcq_setting_tv = 2131362831;

    public static int template_container = 2131362832;

    public static int thumb = 2131362855;

    public static int ticiqi_tv = 2131362856;

    public static int time_notice_tv = 2131362858;

    public static int title = 2131362859;

    public static int title_bar = 2131362861;

    public static int title_container = 2131362863;

    public static int title_et = 2131362864;

    public static int title_et2 = 2131362865;

    public static int title_layout = 2131362866;

    public static int title_tv = 2131362868;

    public static int toggle_show_title = 2131362871;

    public static int top_rl = 2131362879;

    public static int top_search_ll = 2131362880;

    public static int total = 2131362882;

    public static int tv1 = 2131362892;

    public static int tvRefreshRecommend = 2131362895;

    public static int tvResult = 2131362896;

    public static int tvStatus = 2131362897;

    public static int tv_add = 2131362899;

    public static int tv_agreement = 2131362900;

    public static int tv_cancel = 2131362902;

    public static int tv_click_preview = 2131362903;

    public static int tv_content = 2131362904;

    public static int tv_dialog_cancel = 2131362910;

    public static int tv_dialog_confirm = 2131362911;

    public static int tv_dialog_content = 2131362912;

    public static int tv_dialog_title = 2131362913;

    public static int tv_expiration_time = 2131362915;

    public static int tv_font_size_name = 2131362917;

    public static int tv_icp = 2131362918;

    public static int tv_info = 2131362919;

    public static int tv_left_icon = 2131362920;

    public static int tv_limit = 2131362921;

    public static int tv_login = 2131362922;

    public static int tv_material_info = 2131362923;

    public static int tv_material_title = 2131362924;

    public static int tv_my_points = 2131362926;

    public static int tv_nickname = 2131362927;

    public static int tv_noti = 2131362928;

    public static int tv_notice = 2131362929;

    public static int tv_notice_error = 2131362930;

    public static int tv_original_title = 2131362931;

    public static int tv_permission_description_message = 2131362932;

    public static int tv_permission_name = 2131362933;

    public static int tv_position_count = 2131362934;

    public static int tv_preview_tip = 2131362935;

    public static int tv_save = 2131362937;

    public static int tv_service = 2131362939;

    public static int tv_setting_tip = 2131362940;

    public static int tv_speed_level_name = 2131362941;

    public static int tv_tab = 2131362942;

    public static int tv_tab_title = 2131362943;

    public static int tv_template_title = 2131362944;

    public static int tv_title = 2131362945;

    public static int tv_update = 2131362947;

    public static int tv_update_desc = 2131362948;

    public static int tv_update_info = 2131362949;

    public static int tv_user_nickname = 2131362950;

    public static int tv_vip_intro = 2131362951;

    public static int tv_vip_open = 2131362952;

    public static int video_player = 2131362966;

    public static int viewPager = 2131362968;

    public static int viewPagerContainer = 2131362969;

    public static int view_mask = 2131362971;

    public static int voice_level_1_rb = 2131362981;

    public static int voice_level_2_rb = 2131362982;

    public static int voice_level_3_rb = 2131362983;

    public static int voice_level_4_rb = 2131362984;

    public static int voice_level_5_rb = 2131362985;

    public static int voice_level_6_rb = 2131362986;

    public static int voice_level_7_rb = 2131362987;

    public static int voice_level_8_rb = 2131362988;

    public static int voice_level_9_rb = 2131362989;

    public static int voice_ll = 2131362990;

    public static int voice_select_bg = 2131362991;

    public static int wdzp_cb = 2131362994;

    public static int web = 2131362995;

    private id() {
    }
  }

  public static final class layout {
    public static int act_material_info = 2131558428;

    public static int act_mine_information = 2131558429;

    public static int act_mine_logout = 2131558430;

    public static int act_mine_setting = 2131558431;

    public static int act_person_card_layout = 2131558432;

    public static int act_player_layout = 2131558433;

    public static int act_search_layout = 2131558434;

    public static int activity_fragment_host = 2131558435;

    public static int activity_fullscreen_player = 2131558436;

    public static int activity_main = 2131558437;

    public static int activity_material = 2131558438;

    public static int activity_splash = 2131558439;

    public static int activity_web_layout = 2131558440;

    public static int banner_item = 2131558441;

    public static int common_dialog_layout = 2131558448;

    public static int customer_card_honor_layout = 2131558450;

    public static int delete_dialog_layout = 2131558451;

    public static int dialog_bottom_picker = 2131558468;

    public static int dialog_custom_permission = 2131558469;

    public static int dialog_loading = 2131558470;

    public static int dialog_update = 2131558471;

    public static int edit_subtitle_item = 2131558474;

    public static int fragment_agent = 2131558489;

    public static int fragment_dashboard = 2131558490;

    public static int fragment_digital_human_entrance = 2131558491;

    public static int fragment_home = 2131558492;

    public static int fragment_maretial = 2131558493;

    public static int fragment_material_list = 2131558494;

    public static int fragment_mine = 2131558495;

    public static int fragment_my_product = 2131558496;

    public static int fragment_record_layout = 2131558497;

    public static int fragment_smart_shooting_editing = 2131558498;

    public static int home_add_customer = 2131558499;

    public static int home_rv_item = 2131558500;

    public static int home_script_item = 2131558501;

    public static int home_script_item_horizontal = 2131558502;

    public static int item_material = 2131558503;

    public static int item_style = 2131558504;

    public static int item_sub_category = 2131558505;

    public static int item_tab = 2131558506;

    public static int item_tab_select = 2131558507;

    public static int layout_title = 2131558508;

    public static int login_pop_dialog_layout = 2131558509;

    public static int login_privacy_dialog_layout = 2131558510;

    public static int material_limit_dialog = 2131558523;

    public static int meiyan_item_layout = 2131558539;

    public static int myproduct_menu = 2131558587;

    public static int page_state_empty = 2131558604;

    public static int page_state_error = 2131558605;

    public static int page_state_loading = 2131558606;

    public static int permission_description_popup = 2131558607;

    public static int phone_login_input_code_layout = 2131558608;

    public static int phone_login_layout = 2131558609;

    public static int product_script_item = 2131558610;

    public static int record_bottom_popup_layout = 2131558633;

    public static int record_finish_layout = 2131558634;

    public static int record_layout_fragment = 2131558635;

    public static int sample_video = 2131558636;

    public static int script_list_layout = 2131558637;

    public static int subtitle_edit_layout = 2131558643;

    public static int subtitle_edit_popup_layout = 2131558644;

    public static int switch_video_dialog = 2131558646;

    public static int switch_video_dialog_item = 2131558647;

    public static int ticiqi_layout = 2131558648;

    public static int title_edit_layout = 2131558649;

    public static int user_agent_dialog = 2131558659;

    public static int video_layout_normal = 2131558663;

    public static int watermark_select_dialog = 2131558668;

    private layout() {
    }
  }

  public static final class menu {
    public static int bottom_nav_menu = 2131689472;

    private menu() {
    }
  }

  public static final class mipmap {
    public static int bg = 2131755008;

    public static int bg_digital_add_voice_1 = 2131755009;

    public static int bg_digital_add_voice_2 = 2131755010;

    public static int bg_digital_human_entrance_render_graph = 2131755011;

    public static int bg_digital_image_sample = 2131755012;

    public static int bg_digital_upload_pic_image = 2131755013;

    public static int bg_digital_upload_pic_video = 2131755014;

    public static int bg_digital_video_sample_1 = 2131755015;

    public static int bg_digital_video_sample_2 = 2131755016;

    public static int bg_digital_video_sample_3 = 2131755017;

    public static int bg_pip_juzhong = 2131755018;

    public static int bg_pip_juzhongshutu = 2131755019;

    public static int bg_pip_quanping = 2131755020;

    public static int bg_pip_zhidi = 2131755021;

    public static int bg_pip_zhiding = 2131755022;

    public static int bg_vip_banner = 2131755023;

    public static int bg_vip_my_point = 2131755024;

    public static int bg_vip_point_199_checked = 2131755025;

    public static int bg_vip_point_199_unchecked = 2131755026;

    public static int bg_vip_point_499_checked = 2131755027;

    public static int bg_vip_point_499_unchecked = 2131755028;

    public static int bg_vip_point_599_checked = 2131755029;

    public static int bg_vip_point_599_unchecked = 2131755030;

    public static int bg_vip_point_899_checked = 2131755031;

    public static int bg_vip_point_899_unchecked = 2131755032;

    public static int bitmap_mywork = 2131755033;

    public static int btn_add = 2131755034;

    public static int btn_swtich_close = 2131755036;

    public static int btn_swtich_on = 2131755037;

    public static int card_person_del_icon = 2131755038;

    public static int common_bg = 2131755039;

    public static int danyan = 2131755040;

    public static int head_photo_icon = 2131755041;

    public static int home_change = 2131755042;

    public static int ic_audio_icon_pause = 2131755043;

    public static int ic_audio_icon_play = 2131755044;

    public static int ic_digital_btn_record_done = 2131755045;

    public static int ic_digital_btn_record_normal = 2131755046;

    public static int ic_digital_btn_record_pause = 2131755047;

    public static int ic_digital_btn_repeat_record = 2131755048;

    public static int ic_digital_btn_xuanzesucai = 2131755049;

    public static int ic_digital_delete = 2131755050;

    public static int ic_digital_kelong = 2131755051;

    public static int ic_digital_sucaiku = 2131755052;

    public static int ic_digital_title_koubo = 2131755053;

    public static int ic_digital_title_shuzir = 2131755054;

    public static int ic_digital_title_voice = 2131755055;

    public static int ic_empty_holder = 2131755056;

    public static int ic_female_avatar = 2131755057;

    public static int ic_header = 2131755058;

    public static int ic_launcher = 2131755059;

    public static int ic_launcher_round = 2131755060;

    public static int ic_male_avatar = 2131755061;

    public static int ic_material_detail_placeholder = 2131755062;

    public static int icon_add = 2131755063;

    public static int icon_agent_add = 2131755064;

    public static int icon_agent_camera = 2131755065;

    public static int icon_agent_close = 2131755066;

    public static int icon_agent_copy_black = 2131755067;

    public static int icon_agent_copy_gray = 2131755068;

    public static int icon_agent_file = 2131755069;

    public static int icon_agent_keybord = 2131755070;

    public static int icon_agent_photo = 2131755071;

    public static int icon_agent_voice = 2131755072;

    public static int icon_back = 2131755073;

    public static int icon_beauty_qingtouwanggan = 2131755074;

    public static int icon_beauty_rouguangsuyan = 2131755075;

    public static int icon_beauty_shengshimeiyan = 2131755076;

    public static int icon_beauty_yanxidanyan = 2131755077;

    public static int icon_beauty_yuanqidancai = 2131755078;

    public static int icon_beauty_yuanxiangji = 2131755079;

    public static int icon_beauty_zhuangganmeiyan = 2131755080;

    public static int icon_beauty_ziranyuansheng = 2131755081;

    public static int icon_camera_delete = 2131755082;

    public static int icon_camera_edit = 2131755083;

    public static int icon_camera_flip = 2131755084;

    public static int icon_camera_go = 2131755085;

    public static int icon_camera_meihua = 2131755086;

    public static int icon_camera_move = 2131755087;

    public static int icon_camera_ok = 2131755088;

    public static int icon_camera_set = 2131755089;

    public static int icon_camera_set2 = 2131755090;

    public static int icon_camera_tici_off = 2131755091;

    public static int icon_camera_tici_on = 2131755092;

    public static int icon_captions = 2131755093;

    public static int icon_checkbox_selected = 2131755094;

    public static int icon_checkbox_unselect = 2131755095;

    public static int icon_collect_down = 2131755096;

    public static int icon_collect_nor = 2131755097;

    public static int icon_composite_edit_card = 2131755098;

    public static int icon_composite_edit_cover_normal = 2131755099;

    public static int icon_composite_edit_cover_selected = 2131755100;

    public static int icon_composite_edit_music_normal = 2131755101;

    public static int icon_composite_edit_music_selected = 2131755102;

    public static int icon_composite_edit_pip_normal = 2131755103;

    public static int icon_composite_edit_pip_selected = 2131755104;

    public static int icon_composite_edit_style_normal = 2131755105;

    public static int icon_composite_edit_style_selected = 2131755106;

    public static int icon_composite_edit_subtitle_normal = 2131755107;

    public static int icon_composite_edit_subtitle_selected = 2131755108;

    public static int icon_composite_edit_title = 2131755109;

    public static int icon_composite_more = 2131755110;

    public static int icon_composite_retract = 2131755111;

    public static int icon_composite_save = 2131755112;

    public static int icon_cover_reset = 2131755113;

    public static int icon_digital_human_entrance_digital_human = 2131755114;

    public static int icon_digital_human_entrance_menu_short_video = 2131755115;

    public static int icon_digital_human_entrance_promotional_video = 2131755116;

    public static int icon_digital_human_entrance_title = 2131755117;

    public static int icon_empty = 2131755118;

    public static int icon_line_down = 2131755119;

    public static int icon_line_spread = 2131755120;

    public static int icon_login_slect_down = 2131755121;

    public static int icon_login_slect_nor = 2131755122;

    public static int icon_material_detail_shuziren = 2131755123;

    public static int icon_material_detail_video = 2131755124;

    public static int icon_meiyan_audio = 2131755125;

    public static int icon_meiyan_audio2 = 2131755126;

    public static int icon_meiyan_no = 2131755127;

    public static int icon_mine_advanced_vip = 2131755128;

    public static int icon_mine_basic_vip = 2131755129;

    public static int icon_mine_super_vip = 2131755130;

    public static int icon_mine_vip = 2131755131;

    public static int icon_modify_business_card = 2131755132;

    public static int icon_music_switch = 2131755133;

    public static int icon_my_points_have_expired_tag = 2131755134;

    public static int icon_nav_back = 2131755135;

    public static int icon_nav_close_white = 2131755136;

    public static int icon_nav_complete_white = 2131755137;

    public static int icon_nav_more = 2131755138;

    public static int icon_nav_recover_white = 2131755139;

    public static int icon_pay_wechat = 2131755140;

    public static int icon_round_vip = 2131755141;

    public static int icon_save = 2131755142;

    public static int icon_script_selected = 2131755143;

    public static int icon_script_unselect = 2131755144;

    public static int icon_search = 2131755145;

    public static int icon_set_feedback = 2131755146;

    public static int icon_set_kaiyuan = 2131755147;

    public static int icon_set_logoff = 2131755148;

    public static int icon_set_privacy = 2131755149;

    public static int icon_set_update = 2131755150;

    public static int icon_set_user = 2131755151;

    public static int icon_smart_shooting_editing_baokuan = 2131755152;

    public static int icon_smart_shooting_editing_best_selling_copywriting = 2131755153;

    public static int icon_smart_shooting_editing_hot = 2131755154;

    public static int icon_smart_shooting_editing_hotspot = 2131755155;

    public static int icon_smart_shooting_editing_like = 2131755156;

    public static int icon_smart_shooting_editing_one_click_editing = 2131755157;

    public static int icon_smart_shooting_editing_one_click_photo_capture = 2131755158;

    public static int icon_smart_shooting_editing_qushi = 2131755159;

    public static int icon_smart_shooting_editing_recent_hot_list = 2131755160;

    public static int icon_smart_shooting_editing_remen = 2131755161;

    public static int icon_smart_shooting_editing_teleprompter = 2131755162;

    public static int icon_spread = 2131755163;

    public static int icon_subtitle_merge_down_disable = 2131755164;

    public static int icon_subtitle_merge_down_enable = 2131755165;

    public static int icon_subtitle_merge_up_disable = 2131755166;

    public static int icon_subtitle_merge_up_enable = 2131755167;

    public static int icon_subtitle_set = 2131755168;

    public static int icon_subtitle_split_disable = 2131755169;

    public static int icon_subtitle_split_enable = 2131755170;

    public static int icon_tag_chongfu = 2131755172;

    public static int icon_tag_wusheng = 2131755173;

    public static int icon_tag_yuqi = 2131755174;

    public static int icon_title = 2131755175;

    public static int icon_upload__tici = 2131755176;

    public static int icon_upload_arrow = 2131755177;

    public static int icon_upload_shuziren = 2131755178;

    public static int icon_upload_upload = 2131755179;

    public static int icon_video_pause = 2131755180;

    public static int icon_video_play = 2131755181;

    public static int icon_vip = 2131755182;

    public static int icon_vip_point_star_gray = 2131755183;

    public static int icon_wechat = 2131755184;

    public static int icon_zfb = 2131755185;

    public static int login_pop = 2131755186;

    public static int logo = 2131755187;

    public static int logo_icon = 2131755188;

    public static int mask = 2131755189;

    public static int material_info_banner = 2131755190;

    public static int material_search = 2131755191;

    public static int menu_icon_addition_down = 2131755192;

    public static int menu_icon_agent_down = 2131755193;

    public static int menu_icon_agent_nor = 2131755194;

    public static int menu_icon_digital_human_down = 2131755195;

    public static int menu_icon_digital_human_nor = 2131755196;

    public static int menu_icon_home_down = 2131755197;

    public static int menu_icon_home_nor = 2131755198;

    public static int menu_icon_my_down = 2131755199;

    public static int menu_icon_my_nor = 2131755200;

    public static int menu_icon_resources_down = 2131755201;

    public static int menu_icon_resources_nor = 2131755202;

    public static int mine_business_card = 2131755203;

    public static int mine_help = 2131755204;

    public static int mine_interest = 2131755205;

    public static int mine_menu_compose_video_auto_save = 2131755206;

    public static int mine_menu_course = 2131755207;

    public static int mine_menu_digital_human_watermark = 2131755208;

    public static int mine_menu_noise_reduction = 2131755209;

    public static int mine_menu_shoot_video_auto_save = 2131755210;

    public static int mine_menu_video_setting = 2131755211;

    public static int mine_menu_vip = 2131755212;

    public static int mine_opinion = 2131755213;

    public static int mine_right_arrow = 2131755214;

    public static int mine_set_up = 2131755215;

    public static int mine_shooting_plan = 2131755216;

    public static int mine_vip_purchased_banner = 2131755217;

    public static int mine_vip_unpurchased_banner = 2131755218;

    public static int mine_works = 2131755219;

    public static int nav_icon_add = 2131755220;

    public static int nav_icon_close = 2131755221;

    public static int nav_icon_delete = 2131755222;

    public static int nav_icon_more = 2131755223;

    public static int nav_icon_ok = 2131755224;

    public static int pop_icon_close = 2131755225;

    public static int preview_style_0 = 2131755226;

    public static int qingtou = 2131755227;

    public static int qizhi_man = 2131755228;

    public static int record_pause = 2131755229;

    public static int record_top_banner = 2131755230;

    public static int recording_icon = 2131755231;

    public static int red_star = 2131755232;

    public static int search_top_icon = 2131755233;

    public static int slider_off = 2131755234;

    public static int slider_on = 2131755235;

    public static int suyan_man = 2131755236;

    public static int tag_activity = 2131755237;

    public static int title1_recommend = 2131755238;

    public static int title2_hot = 2131755239;

    public static int title3_trending = 2131755240;

    public static int vip_intro = 2131755241;

    public static int vip_member_advanced = 2131755242;

    public static int vip_member_basic = 2131755243;

    public static int vip_member_super = 2131755244;

    public static int yanxi = 2131755245;

    public static int yuansheng = 2131755246;

    public static int yuanxiangji = 2131755247;

    private mipmap() {
    }
  }

  public static final class navigation {
    public static int mobile_navigation = 2131820544;

    private navigation() {
    }
  }

  public static final class string {
    public static int app_name = 2132017180;

    public static int back_icon = 2132017182;

    public static int back_to_home = 2132017183;

    public static int btn_agree = 2132017194;

    public static int btn_disagress = 2132017195;

    public static int cancel_str = 2132017203;

    public static int close = 2132017253;

    public static int common_permission_access_media_location_information = 2132017273;

    public static int common_permission_access_media_location_information_description = 2132017274;

    public static int common_permission_accessibility_service = 2132017275;

    public static int common_permission_accessibility_service_description = 2132017276;

    public static int common_permission_activity_recognition_api29 = 2132017277;

    public static int common_permission_activity_recognition_api30 = 2132017278;

    public static int common_permission_activity_recognition_description = 2132017279;

    public static int common_permission_alarms_reminders = 2132017280;

    public static int common_permission_alarms_reminders_description = 2132017281;

    public static int common_permission_alert = 2132017282;

    public static int common_permission_all_file_access = 2132017283;

    public static int common_permission_all_file_access_description = 2132017284;

    public static int common_permission_all_file_access_hint = 2132017285;

    public static int common_permission_allow_all_option = 2132017286;

    public static int common_permission_allow_all_the_time_option = 2132017287;

    public static int common_permission_allow_notifications = 2132017288;

    public static int common_permission_allow_notifications_access = 2132017289;

    public static int common_permission_allow_notifications_access_description = 2132017290;

    public static int common_permission_allow_notifications_description = 2132017291;

    public static int common_permission_and = 2132017292;

    public static int common_permission_apps_with_usage_access = 2132017293;

    public static int common_permission_apps_with_usage_access_description = 2132017294;

    public static int common_permission_body_sensors = 2132017295;

    public static int common_permission_body_sensors_background = 2132017296;

    public static int common_permission_body_sensors_background_description = 2132017297;

    public static int common_permission_body_sensors_description = 2132017298;

    public static int common_permission_calendar = 2132017299;

    public static int common_permission_calendar_description = 2132017300;

    public static int common_permission_call_logs = 2132017301;

    public static int common_permission_call_logs_description = 2132017302;

    public static int common_permission_camera = 2132017303;

    public static int common_permission_camera_description = 2132017304;

    public static int common_permission_camera_hint = 2132017305;

    public static int common_permission_colon = 2132017306;

    public static int common_permission_comma = 2132017307;

    public static int common_permission_confirm = 2132017308;

    public static int common_permission_contacts = 2132017309;

    public static int common_permission_contacts_description = 2132017310;

    public static int common_permission_description_title = 2132017311;

    public static int common_permission_device_admin = 2132017312;

    public static int common_permission_device_admin_description = 2132017313;

    public static int common_permission_display_over_other_apps = 2132017314;

    public static int common_permission_display_over_other_apps_description = 2132017315;

    public static int common_permission_do_not_disturb_access = 2132017316;

    public static int common_permission_do_not_disturb_access_description = 2132017317;

    public static int common_permission_fail_assign_hint_1 = 2132017318;

    public static int common_permission_fail_assign_hint_2 = 2132017319;

    public static int common_permission_fail_hint_1 = 2132017320;

    public static int common_permission_fail_hint_2 = 2132017321;

    public static int common_permission_fail_hint_3 = 2132017322;

    public static int common_permission_full_screen_notifications = 2132017323;

    public static int common_permission_full_screen_notifications_description = 2132017324;

    public static int common_permission_get_installed_apps = 2132017325;

    public static int common_permission_get_installed_apps_description = 2132017326;

    public static int common_permission_get_installed_apps_hint = 2132017327;

    public static int common_permission_go_to_authorization = 2132017328;

    public static int common_permission_health_data = 2132017329;

    public static int common_permission_health_data_background = 2132017330;

    public static int common_permission_health_data_background_description = 2132017331;

    public static int common_permission_health_data_background_option = 2132017332;

    public static int common_permission_health_data_description = 2132017333;

    public static int common_permission_health_data_past = 2132017334;

    public static int common_permission_health_data_past_description = 2132017335;

    public static int common_permission_health_data_past_option = 2132017336;

    public static int common_permission_ignore_battery_optimize = 2132017337;

    public static int common_permission_ignore_battery_optimize_description = 2132017338;

    public static int common_permission_image_and_video = 2132017339;

    public static int common_permission_image_and_video_description = 2132017340;

    public static int common_permission_image_and_video_hint = 2132017341;

    public static int common_permission_install_unknown_apps = 2132017342;

    public static int common_permission_install_unknown_apps_description = 2132017343;

    public static int common_permission_install_unknown_apps_hint = 2132017344;

    public static int common_permission_location = 2132017345;

    public static int common_permission_location_background = 2132017346;

    public static int common_permission_location_background_description = 2132017347;

    public static int common_permission_location_description = 2132017348;

    public static int common_permission_location_fine = 2132017349;

    public static int common_permission_location_fine_option = 2132017350;

    public static int common_permission_microphone = 2132017351;

    public static int common_permission_microphone_description = 2132017352;

    public static int common_permission_microphone_hint = 2132017353;

    public static int common_permission_modify_system_settings = 2132017354;

    public static int common_permission_modify_system_settings_description = 2132017355;

    public static int common_permission_music_and_audio = 2132017356;

    public static int common_permission_music_and_audio_description = 2132017357;

    public static int common_permission_music_and_audio_hint = 2132017358;

    public static int common_permission_nearby_devices = 2132017359;

    public static int common_permission_nearby_devices_description = 2132017360;

    public static int common_permission_phone = 2132017361;

    public static int common_permission_phone_description = 2132017362;

    public static int common_permission_picture_in_picture = 2132017363;

    public static int common_permission_picture_in_picture_description = 2132017364;

    public static int common_permission_post_notifications = 2132017365;

    public static int common_permission_post_notifications_description = 2132017366;

    public static int common_permission_post_notifications_hint = 2132017367;

    public static int common_permission_sms = 2132017368;

    public static int common_permission_sms_description = 2132017369;

    public static int common_permission_storage = 2132017370;

    public static int common_permission_storage_description = 2132017371;

    public static int common_permission_storage_hint = 2132017372;

    public static int common_permission_unknown = 2132017373;

    public static int common_permission_unknown_description = 2132017374;

    public static int common_permission_vpn = 2132017375;

    public static int common_permission_vpn_description = 2132017376;

    public static int delete = 2132017413;

    public static int delete_notice = 2132017414;

    public static int dialog_title = 2132017416;

    public static int djj = 2132017417;

    public static int done = 2132017418;

    public static int edit = 2132017421;

    public static int finish = 2132017499;

    public static int hello_blank_fragment = 2132017500;

    public static int home_banner = 2132017502;

    public static int honor_text = 2132017503;

    public static int login_logout_tip = 2132017513;

    public static int login_to_login = 2132017514;

    public static int make_notice = 2132017531;

    public static int material_already_add = 2132017532;

    public static int material_change = 2132017533;

    public static int material_go_take_pic = 2132017536;

    public static int material_info = 2132017540;

    public static int material_info_original = 2132017541;

    public static int material_recommend = 2132017549;

    public static int material_take_pic = 2132017553;

    public static int meiyan = 2132017568;

    public static int mine_business = 2132017569;

    public static int mine_cancel = 2132017570;

    public static int mine_confirm = 2132017571;

    public static int mine_digital_human_watermark = 2132017572;

    public static int mine_feedback = 2132017573;

    public static int mine_help = 2132017574;

    public static int mine_interest = 2132017575;

    public static int mine_my_works = 2132017576;

    public static int mine_nickname = 2132017577;

    public static int mine_no_login = 2132017578;

    public static int mine_pick_from_album = 2132017579;

    public static int mine_pick_from_camera = 2132017580;

    public static int mine_setting = 2132017581;

    public static int mine_setting_confirm_ = 2132017582;

    public static int mine_setting_feedback = 2132017583;

    public static int mine_setting_fonts_license = 2132017584;

    public static int mine_setting_icp = 2132017585;

    public static int mine_setting_logout = 2132017586;

    public static int mine_setting_logout_check = 2132017587;

    public static int mine_setting_logout_confirm = 2132017588;

    public static int mine_setting_logout_info = 2132017589;

    public static int mine_setting_logout_noti = 2132017590;

    public static int mine_setting_privacy_agreement = 2132017591;

    public static int mine_setting_service = 2132017592;

    public static int mine_setting_update = 2132017593;

    public static int mine_setting_update_now = 2132017594;

    public static int mine_setting_user_agreement = 2132017595;

    public static int mine_shooting_plan = 2132017596;

    public static int mine_title_information = 2132017597;

    public static int mine_video_setting = 2132017598;

    public static int mine_video_show = 2132017599;

    public static int more = 2132017601;

    public static int my_member_detail_title = 2132017698;

    public static int my_member_empty = 2132017699;

    public static int my_member_expire_time = 2132017700;

    public static int my_member_purchase_records = 2132017701;

    public static int my_member_recharge_time = 2132017702;

    public static int my_member_title = 2132017703;

    public static int my_points_credited_remaining = 2132017704;

    public static int my_points_detail_title = 2132017705;

    public static int my_points_empty = 2132017706;

    public static int my_points_expire_time = 2132017707;

    public static int my_points_label = 2132017708;

    public static int my_points_paid_amount = 2132017709;

    public static int my_points_purchase_records = 2132017710;

    public static int my_points_recharge_time = 2132017711;

    public static int my_points_title = 2132017712;

    public static int notice_title = 2132017720;

    public static int re_capture = 2132017809;

    public static int record_again = 2132017810;

    public static int record_end_time = 2132017811;

    public static int record_notice = 2132017812;

    public static int record_start_time = 2132017813;

    public static int save_to_album = 2132017814;

    public static int script_content_key = 2132017815;

    public static int search_empty_tip1 = 2132017817;

    public static int search_empty_tip2 = 2132017818;

    public static int send_msg_again = 2132017824;

    public static int send_msg_again_without_countdown = 2132017825;

    public static int send_msg_notice = 2132017826;

    public static int send_ss = 2132017827;

    public static int setting = 2132017828;

    public static int spread = 2132017832;

    public static int sure_str = 2132017852;

    public static int ticiqi = 2132017857;

    public static int title_agent = 2132017873;

    public static int title_digital_human = 2132017874;

    public static int title_home = 2132017875;

    public static int title_materials = 2132017876;

    public static int title_me = 2132017877;

    public static int title_record = 2132017878;

    public static int title_smart_shooting_editing = 2132017880;

    public static int verify_login = 2132017896;

    public static int vip_buy_now = 2132017897;

    public static int vip_buy_protocol_1 = 2132017898;

    public static int vip_buy_protocol_2 = 2132017899;

    public static int vip_buy_tip = 2132017900;

    public static int vip_count_intro = 2132017901;

    public static int vip_member_recharge = 2132017902;

    public static int vip_pay_type = 2132017903;

    public static int vip_pay_wechat = 2132017904;

    public static int vip_point_buy_protocol_1 = 2132017905;

    public static int vip_point_buy_protocol_2 = 2132017906;

    public static int vip_point_recharge = 2132017907;

    public static int vip_point_recharge_title = 2132017908;

    public static int vip_title = 2132017909;

    public static int wdzp_done = 2132017910;

    public static int yusu = 2132017912;

    public static int zihao = 2132017913;

    private string() {
    }
  }

  public static final class style {
    public static int BlurDialogTheme = 2132082971;

    public static int BottomSheetDialogTheme = 2132082972;

    public static int CustomDialogStyle = 2132082980;

    public static int Theme_Splash = 2132083382;

    public static int add_btn_style = 2132083872;

    public static int btn_style = 2132083873;

    public static int card_tv_style = 2132083874;

    public static int dialog_style = 2132083876;

    public static int edit_cb_style = 2132083877;

    public static int show_dialog_animation = 2132083878;

    public static int take_photo_anim = 2132083879;

    public static int text_14_white = 2132083880;

    private style() {
    }
  }

  public static final class styleable {
    public static int[] HonorLayoutStyle = new int[]{2130969211, 2130969461, 2130969556, 2130969724};

    public static int HonorLayoutStyle_hintText = 0;

    public static int HonorLayoutStyle_maxTextLength = 1;

    public static int HonorLayoutStyle_noticeText = 2;

    public static int HonorLayoutStyle_showDel = 3;

    private styleable() {
    }
  }

  public static final class xml {
    public static int backup_rules = 2132213760;

    public static int data_extraction_rules = 2132213761;

    public static int file_paths = 2132213762;

    public static int network_security_config = 2132213763;

    private xml() {
    }
  }
}
