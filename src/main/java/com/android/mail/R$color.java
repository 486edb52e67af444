package com.android.mail;

/**
 * Resource identifiers for colors, one int per name, used wherever the Android resource APIs
 * expect a color resource ID. The values are not colors. They are keys that the packaged resource
 * table resolves at runtime to a color or a color state list for the current configuration. Each
 * field is a static final int with a constant initializer, so Java inlines the literal into every
 * class that reads it at compile time. If any value here changes, every class that uses it must be
 * recompiled together with this one. Otherwise an old class keeps the old number and resolves to a
 * different entry or to none. The class is final and has only constants, so it is never extended
 * and never needs an instance.
 */
public final class R$color {
    /**
     * Fields are in alphabetical order by name, and the numbers rise with that order. The first
     * entry is 2131099648 and the last is 2131100655, so the IDs span 1008 slots for fewer names
     * than that. Rising order means a new name inserted in the middle shifts every later value,
     * which is one more reason to rebuild all users instead of editing a number by hand.
     */
    public static final int abc_background_cache_hint_selector_material_dark = 2131099648;
    public static final int abc_background_cache_hint_selector_material_light = 2131099649;
    public static final int abc_btn_colored_borderless_text_material = 2131099650;
    public static final int abc_btn_colored_text_material = 2131099651;
    public static final int abc_color_highlight_material = 2131099652;
    public static final int abc_hint_foreground_material_dark = 2131099653;
    public static final int abc_hint_foreground_material_light = 2131099654;
    public static final int abc_input_method_navigation_guard = 2131099655;
    public static final int abc_primary_text_disable_only_material_dark = 2131099656;
    public static final int abc_primary_text_disable_only_material_light = 2131099657;
    public static final int abc_primary_text_material_dark = 2131099658;
    public static final int abc_primary_text_material_light = 2131099659;
    public static final int abc_search_url_text = 2131099660;
    public static final int abc_search_url_text_normal = 2131099661;
    public static final int abc_search_url_text_pressed = 2131099662;
    public static final int abc_search_url_text_selected = 2131099663;
    public static final int abc_secondary_text_material_dark = 2131099664;
    public static final int abc_secondary_text_material_light = 2131099665;
    public static final int abc_tint_btn_checkable = 2131099666;
    public static final int abc_tint_default = 2131099667;
    public static final int abc_tint_edittext = 2131099668;
    public static final int abc_tint_seek_thumb = 2131099669;
    public static final int abc_tint_spinner = 2131099670;
    public static final int abc_tint_switch_track = 2131099671;
    /**
     * The numbering is not contiguous. Above, account_item_text_color is 2131099676, and just
     * below action_mode_background is 2131099684. Slots 2131099677 to 2131099683 have no field in
     * this class. Code must never compute a neighbouring color by adding or subtracting from an
     * ID. It should always reference the named field.
     */
    public static final int accent_blue = 2131099672;
    public static final int accent_material_dark = 2131099673;
    public static final int accent_material_light = 2131099674;
    public static final int account_item_selected_text_color = 2131099675;
    public static final int account_item_text_color = 2131099676;
    /**
     * Another gap: 2131099676 is followed by 2131099684, a jump of 8. Gaps like this appear
     * throughout the file, so the difference between two IDs says nothing about how close the two
     * colors are or how many lie between them.
     */
    public static final int action_mode_background = 2131099684;
    public static final int actionbar_color = 2131099685;
    public static final int actionbar_title_color = 2131099686;
    /**
     * The androidx_, abc_, design_, mtrl_ and material_ prefixed entries share one ID space with
     * the mail colors. A name collision across these groups would give a single field, not two, so
     * a new color must use a name that none of these prefixed groups already uses.
     */
    public static final int androidx_core_ripple_material_light = 2131099708;
    public static final int androidx_core_secondary_text_default_material_light = 2131099709;
    public static final int ap_background_color = 2131099710;
    public static final int ap_overflow_badge_color = 2131099711;
    public static final int ap_overflow_text_color = 2131099712;
    public static final int archive_swipe_bg = 2131099724;
    public static final int attachment_bg_color = 2131099725;
    public static final int attachment_image_background_color = 2131099726;
    public static final int attachment_tile_shadow_box_color = 2131099727;
    public static final int attachment_tile_subtitle_color = 2131099728;
    public static final int autocomplete_divider_color = 2131099729;
    public static final int background_floating_material_dark = 2131099731;
    public static final int background_floating_material_light = 2131099732;
    public static final int background_material_dark = 2131099733;
    public static final int background_material_light = 2131099734;
    public static final int badge_background_color = 2131099735;
    public static final int biscay = 2131099736;
    public static final int black = 2131099737;
    public static final int black_almost_transparent = 2131099738;
    public static final int black_barely_transparent = 2131099739;
    public static final int black_semi_transparent = 2131099740;
    public static final int bright_foreground_disabled_material_dark = 2131099743;
    public static final int bright_foreground_disabled_material_light = 2131099744;
    public static final int bright_foreground_inverse_material_dark = 2131099745;
    public static final int bright_foreground_inverse_material_light = 2131099746;
    public static final int bright_foreground_material_dark = 2131099747;
    public static final int bright_foreground_material_light = 2131099748;
    public static final int browser_actions_bg_grey = 2131099749;
    public static final int browser_actions_divider_color = 2131099750;
    public static final int browser_actions_text_color = 2131099751;
    public static final int browser_actions_title_color = 2131099752;
    public static final int button_material_dark = 2131099753;
    public static final int button_material_light = 2131099754;
    public static final int cadet_blue = 2131099758;
    /**
     * cadet_blue is 2131099758 and cardview_dark_background is 2131099794, a gap of 36. That is
     * the largest jump among the early entries.
     */
    public static final int cardview_dark_background = 2131099794;
    public static final int cardview_light_background = 2131099795;
    public static final int cardview_shadow_end_color = 2131099796;
    public static final int cardview_shadow_start_color = 2131099797;
    public static final int catskill_white = 2131099799;
    public static final int cerulean = 2131099800;
    public static final int checkbox_themeable_attribute_color = 2131099801;
    public static final int checkmark_tile_background_color = 2131099802;
    public static final int chip_background = 2131099803;
    public static final int chip_background_invalid = 2131099804;
    public static final int chip_background_selected = 2131099805;
    public static final int chip_text_time_conflict = 2131099806;
    public static final int chips_dropdown_background_activated = 2131099807;
    public static final int chips_dropdown_background_pressed = 2131099808;
    public static final int chips_dropdown_subtitle_text = 2131099809;
    public static final int chips_dropdown_title_text = 2131099810;
    public static final int colorBottomNavigationAccent = 2131099812;
    public static final int colorBottomNavigationActiveColored = 2131099813;
    public static final int colorBottomNavigationDisable = 2131099814;
    public static final int colorBottomNavigationInactive = 2131099815;
    public static final int colorBottomNavigationInactiveColored = 2131099816;
    public static final int colorBottomNavigationNotification = 2131099817;
    public static final int colorBottomNavigationPrimary = 2131099818;
    public static final int colorBottomNavigationPrimaryDark = 2131099819;
    public static final int colorBottomNavigationSelectedBackground = 2131099820;
    public static final int color_primary = 2131099821;
    public static final int color_primary_dark = 2131099822;
    public static final int color_primary_semi_transparent = 2131099823;
    /**
     * The common_google_signin_btn_ entries come in dark and light families with default,
     * disabled, focused and pressed variants. Names without a state suffix usually refer to a
     * state list, which must be loaded as a color state list and not as a single color.
     */
    public static final int common_google_signin_btn_text_dark = 2131099833;
    public static final int common_google_signin_btn_text_dark_default = 2131099834;
    public static final int common_google_signin_btn_text_dark_disabled = 2131099835;
    public static final int common_google_signin_btn_text_dark_focused = 2131099836;
    public static final int common_google_signin_btn_text_dark_pressed = 2131099837;
    public static final int common_google_signin_btn_text_light = 2131099838;
    public static final int common_google_signin_btn_text_light_default = 2131099839;
    public static final int common_google_signin_btn_text_light_disabled = 2131099840;
    public static final int common_google_signin_btn_text_light_focused = 2131099841;
    public static final int common_google_signin_btn_text_light_pressed = 2131099842;
    public static final int common_google_signin_btn_tint = 2131099843;
    public static final int compose_background_color = 2131099844;
    public static final int compose_divider_color = 2131099845;
    public static final int compose_label_hint = 2131099846;
    public static final int compose_label_text = 2131099847;
    public static final int compose_user_text = 2131099848;
    public static final int contact_drawable_border_color = 2131099849;
    public static final int contact_drawable_fill_color = 2131099850;
    public static final int conv_header_add_label_background = 2131099852;
    public static final int conv_header_add_label_text = 2131099853;
    public static final int conversation_item_blue_background = 2131099854;
    public static final int conversation_list_divider_color = 2131099855;
    public static final int conversation_view_background_color = 2131099856;
    public static final int conversation_view_border_color = 2131099857;
    public static final int conversation_view_footer_text_color = 2131099858;
    public static final int conversation_view_item_background_color = 2131099859;
    public static final int conversation_view_text_color_dark = 2131099860;
    public static final int conversation_view_text_color_light = 2131099861;
    public static final int conversation_view_text_color_link_blue = 2131099862;
    /**
     * Palette shades use a numeric suffix, with minus1 and minus2 written out because a hyphen is
     * not valid in a Java identifier. The suffix is part of the name only, and ordering follows
     * the alphabet, not the shade.
     */
    public static final int coral_0 = 2131099863;
    public static final int coral_minus1 = 2131099864;
    public static final int coral_minus1_semi_transparent = 2131099865;
    public static final int coral_minus2 = 2131099866;
    public static final int dark_gray_text_color = 2131099870;
    public static final int date_text_color_read = 2131099877;
    public static final int date_text_color_unread = 2131099878;
    public static final int default_folder_background_color = 2131099887;
    public static final int default_folder_foreground_color = 2131099888;
    public static final int delete_swipe_bg = 2131099889;
    public static final int design_bottom_navigation_shadow_color = 2131099890;
    public static final int design_box_stroke_color = 2131099891;
    public static final int design_dark_default_color_background = 2131099892;
    public static final int design_dark_default_color_error = 2131099893;
    public static final int design_dark_default_color_on_background = 2131099894;
    public static final int design_dark_default_color_on_error = 2131099895;
    public static final int design_dark_default_color_on_primary = 2131099896;
    public static final int design_dark_default_color_on_secondary = 2131099897;
    public static final int design_dark_default_color_on_surface = 2131099898;
    public static final int design_dark_default_color_primary = 2131099899;
    public static final int design_dark_default_color_primary_dark = 2131099900;
    public static final int design_dark_default_color_primary_variant = 2131099901;
    public static final int design_dark_default_color_secondary = 2131099902;
    public static final int design_dark_default_color_secondary_variant = 2131099903;
    public static final int design_dark_default_color_surface = 2131099904;
    public static final int design_default_color_background = 2131099905;
    public static final int design_default_color_error = 2131099906;
    public static final int design_default_color_on_background = 2131099907;
    public static final int design_default_color_on_error = 2131099908;
    public static final int design_default_color_on_primary = 2131099909;
    public static final int design_default_color_on_secondary = 2131099910;
    public static final int design_default_color_on_surface = 2131099911;
    public static final int design_default_color_primary = 2131099912;
    public static final int design_default_color_primary_dark = 2131099913;
    public static final int design_default_color_primary_variant = 2131099914;
    public static final int design_default_color_secondary = 2131099915;
    public static final int design_default_color_secondary_variant = 2131099916;
    public static final int design_default_color_surface = 2131099917;
    public static final int design_error = 2131099918;
    public static final int design_fab_shadow_end_color = 2131099919;
    public static final int design_fab_shadow_mid_color = 2131099920;
    public static final int design_fab_shadow_start_color = 2131099921;
    public static final int design_fab_stroke_end_inner_color = 2131099922;
    public static final int design_fab_stroke_end_outer_color = 2131099923;
    public static final int design_fab_stroke_top_inner_color = 2131099924;
    public static final int design_fab_stroke_top_outer_color = 2131099925;
    public static final int design_icon_tint = 2131099926;
    public static final int design_snackbar_background_color = 2131099927;
    public static final int dim_foreground_disabled_material_dark = 2131099928;
    public static final int dim_foreground_disabled_material_light = 2131099929;
    public static final int dim_foreground_material_dark = 2131099930;
    public static final int dim_foreground_material_light = 2131099931;
    public static final int divider_color = 2131099932;
    public static final int emerald = 2131099942;
    public static final int error_color_material_dark = 2131099943;
    public static final int error_color_material_light = 2131099944;
    public static final int exchange_blue = 2131099960;
    public static final int exchange_blue_pressed = 2131099961;
    public static final int flush_mahogany = 2131099962;
    public static final int folder_disabled_drop_target_text_color = 2131099963;
    public static final int folder_item_text_color = 2131099964;
    public static final int folder_item_text_color_normal = 2131099965;
    public static final int folder_list_heading_text_color = 2131099966;
    public static final int folder_name_color_primary_invertible = 2131099967;
    public static final int folder_teaser_count_text = 2131099968;
    public static final int folder_teaser_icon_background = 2131099969;
    public static final int folder_teaser_main_text = 2131099970;
    public static final int folder_teaser_senders_text = 2131099971;
    public static final int foreground_material_dark = 2131099972;
    public static final int foreground_material_light = 2131099973;
    public static final int geyser = 2131099974;
    public static final int google_red = 2131099975;
    public static final int google_red_pressed = 2131099976;
    public static final int gray_text_color = 2131099977;
    /**
     * grey_0 through grey_minus3 follow the same suffix scheme as coral, navy, neutral and
     * marigold. Their IDs are consecutive here only because the names happen to sort together.
     */
    public static final int grey_0 = 2131099978;
    public static final int grey_minus1 = 2131099979;
    public static final int grey_minus2 = 2131099980;
    public static final int grey_minus3 = 2131099981;
    public static final int hierarchical_folder_parent_color = 2131099982;
    public static final int high_spam_color = 2131099983;
    public static final int high_spam_warning_background_color = 2131099984;
    public static final int highlighted_text_material_dark = 2131099985;
    public static final int highlighted_text_material_light = 2131099986;
    public static final int holo_light_background_color = 2131099987;
    public static final int inbox_blue = 2131099988;
    public static final int inbox_blue_dark = 2131099989;
    public static final int inbox_blue_semi_transparent = 2131099990;
    public static final int kasmir = 2131099992;
    public static final int koromiko = 2131099993;
    public static final int letter_tile_default_color = 2131099994;
    public static final int letter_tile_font_color = 2131099995;
    public static final int light_gray = 2131099996;
    public static final int light_gray_text_color = 2131099997;
    /**
     * link_water is 2131100000 while light_gray_text_color is 2131099997. This is a gap of 3 that
     * falls right across a round decimal boundary. The digits carry no meaning, so no value here
     * should be recognised by its digits.
     */
    public static final int link_water = 2131100000;
    public static final int list_background_color = 2131100001;
    public static final int loading_messages_background_color = 2131100006;
    public static final int low_spam_color = 2131100007;
    public static final int low_spam_warning_background_color = 2131100008;
    public static final int mail_app_blue = 2131100009;
    public static final int mail_orange = 2131100010;
    public static final int marigold_0 = 2131100011;
    public static final int marigold_1 = 2131100012;
    public static final int marigold_minus1 = 2131100013;
    public static final int material_blue_grey_800 = 2131100014;
    public static final int material_blue_grey_900 = 2131100015;
    public static final int material_blue_grey_950 = 2131100016;
    public static final int material_deep_teal_200 = 2131100017;
    public static final int material_deep_teal_500 = 2131100018;
    public static final int material_grey_100 = 2131100019;
    public static final int material_grey_300 = 2131100020;
    public static final int material_grey_50 = 2131100021;
    public static final int material_grey_600 = 2131100022;
    public static final int material_grey_800 = 2131100023;
    public static final int material_grey_850 = 2131100024;
    public static final int material_grey_900 = 2131100025;
    public static final int material_on_background_disabled = 2131100026;
    public static final int material_on_background_emphasis_high_type = 2131100027;
    public static final int material_on_background_emphasis_medium = 2131100028;
    public static final int material_on_primary_disabled = 2131100029;
    public static final int material_on_primary_emphasis_high_type = 2131100030;
    public static final int material_on_primary_emphasis_medium = 2131100031;
    public static final int material_on_surface_disabled = 2131100032;
    public static final int material_on_surface_emphasis_high_type = 2131100033;
    public static final int material_on_surface_emphasis_medium = 2131100034;
    public static final int material_on_surface_stroke = 2131100035;
    public static final int material_slider_active_tick_marks_color = 2131100036;
    public static final int material_slider_active_track_color = 2131100037;
    public static final int material_slider_halo_color = 2131100038;
    public static final int material_slider_inactive_tick_marks_color = 2131100039;
    public static final int material_slider_inactive_track_color = 2131100040;
    public static final int material_slider_thumb_color = 2131100041;
    public static final int message_header_background_color = 2131100042;
    public static final int message_info_text_color = 2131100043;
    public static final int microsoft_exchange_color = 2131100044;
    /**
     * microsoft_exchange_color is 2131100044 and msg_count_color_read is 2131100066, a gap of 22
     * slots with no field in between.
     */
    public static final int msg_count_color_read = 2131100066;
    public static final int msg_count_color_unread = 2131100067;
    /**
     * The mtrl_ block contains many selectors such as ..._color_selector, ..._tint and
     * ..._ripple_color. These resolve to state lists, so reading one with a plain single-color
     * getter yields only its default color and drops the per-state values.
     */
    public static final int mtrl_bottom_nav_colored_item_tint = 2131100068;
    public static final int mtrl_bottom_nav_colored_ripple_color = 2131100069;
    public static final int mtrl_bottom_nav_item_tint = 2131100070;
    public static final int mtrl_bottom_nav_ripple_color = 2131100071;
    public static final int mtrl_btn_bg_color_selector = 2131100072;
    public static final int mtrl_btn_ripple_color = 2131100073;
    public static final int mtrl_btn_stroke_color_selector = 2131100074;
    public static final int mtrl_btn_text_btn_bg_color_selector = 2131100075;
    public static final int mtrl_btn_text_btn_ripple_color = 2131100076;
    public static final int mtrl_btn_text_color_disabled = 2131100077;
    public static final int mtrl_btn_text_color_selector = 2131100078;
    public static final int mtrl_btn_transparent_bg_color = 2131100079;
    public static final int mtrl_calendar_item_stroke_color = 2131100080;
    public static final int mtrl_calendar_selected_range = 2131100081;
    public static final int mtrl_card_view_foreground = 2131100082;
    public static final int mtrl_card_view_ripple = 2131100083;
    public static final int mtrl_chip_background_color = 2131100084;
    public static final int mtrl_chip_close_icon_tint = 2131100085;
    public static final int mtrl_chip_ripple_color = 2131100086;
    public static final int mtrl_chip_surface_color = 2131100087;
    public static final int mtrl_chip_text_color = 2131100088;
    public static final int mtrl_choice_chip_background_color = 2131100089;
    public static final int mtrl_choice_chip_ripple_color = 2131100090;
    public static final int mtrl_choice_chip_text_color = 2131100091;
    public static final int mtrl_error = 2131100092;
    public static final int mtrl_fab_bg_color_selector = 2131100093;
    public static final int mtrl_fab_icon_text_color_selector = 2131100094;
    public static final int mtrl_fab_ripple_color = 2131100095;
    public static final int mtrl_filled_background_color = 2131100096;
    public static final int mtrl_filled_icon_tint = 2131100097;
    public static final int mtrl_filled_stroke_color = 2131100098;
    public static final int mtrl_indicator_text_color = 2131100099;
    public static final int mtrl_navigation_item_background_color = 2131100100;
    public static final int mtrl_navigation_item_icon_tint = 2131100101;
    public static final int mtrl_navigation_item_text_color = 2131100102;
    public static final int mtrl_on_primary_text_btn_text_color_selector = 2131100103;
    public static final int mtrl_outlined_icon_tint = 2131100104;
    public static final int mtrl_outlined_stroke_color = 2131100105;
    public static final int mtrl_popupmenu_overlay_color = 2131100106;
    public static final int mtrl_scrim_color = 2131100107;
    public static final int mtrl_tabs_colored_ripple_color = 2131100108;
    public static final int mtrl_tabs_icon_color_selector = 2131100109;
    public static final int mtrl_tabs_icon_color_selector_colored = 2131100110;
    public static final int mtrl_tabs_legacy_text_color_selector = 2131100111;
    public static final int mtrl_tabs_ripple_color = 2131100112;
    public static final int mtrl_text_btn_text_color_selector = 2131100113;
    public static final int mtrl_textinput_default_box_stroke_color = 2131100114;
    public static final int mtrl_textinput_disabled_color = 2131100115;
    public static final int mtrl_textinput_filled_box_default_background_color = 2131100116;
    public static final int mtrl_textinput_focused_box_stroke_color = 2131100117;
    public static final int mtrl_textinput_hovered_box_stroke_color = 2131100118;
    public static final int navy_1 = 2131100119;
    public static final int navy_2 = 2131100120;
    public static final int navy_3 = 2131100121;
    public static final int navy_minus1 = 2131100122;
    public static final int neutral_0 = 2131100123;
    public static final int neutral_0_semi_transparent = 2131100124;
    public static final int neutral_1 = 2131100125;
    public static final int neutral_2 = 2131100126;
    public static final int neutral_3 = 2131100127;
    public static final int neutral_4 = 2131100128;
    public static final int neutral_minus1 = 2131100129;
    public static final int neutral_minus2 = 2131100130;
    public static final int neutral_minus3 = 2131100131;
    public static final int new_message_bar_text = 2131100134;
    public static final int notification_action_color_filter = 2131100135;
    public static final int notification_icon_bg_color = 2131100136;
    public static final int notification_icon_gmail_red = 2131100137;
    public static final int notification_material_background_media_default_color = 2131100138;
    public static final int notification_primary_color = 2131100139;
    public static final int notification_template_icon_low_bg = 2131100140;
    public static final int office365_blue = 2131100142;
    public static final int office365_blue_pressed = 2131100143;
    public static final int office365_red = 2131100144;
    public static final int office365_red_pressed = 2131100145;
    public static final int pebble = 2131100152;
    public static final int pebble_dark = 2131100153;
    public static final int photo_crop_dim_color = 2131100154;
    public static final int photo_crop_highlight_color = 2131100155;
    public static final int photo_status_bar_black = 2131100156;
    public static final int primary_dark_material_dark = 2131100175;
    public static final int primary_dark_material_light = 2131100176;
    public static final int primary_material_dark = 2131100177;
    public static final int primary_material_light = 2131100178;
    public static final int primary_text_default_material_dark = 2131100179;
    public static final int primary_text_default_material_light = 2131100180;
    public static final int primary_text_disabled_material_dark = 2131100181;
    public static final int primary_text_disabled_material_light = 2131100182;
    /**
     * radiobutton_themeable_attribute_color is 2131100527, a jump of 345 from
     * primary_text_disabled_material_light at 2131100182. This is the widest gap in the class. It
     * should not be taken to mean the two groups live in different resource tables, because both
     * fields sit in this one class.
     */
    public static final int radiobutton_themeable_attribute_color = 2131100527;
    public static final int respond_inline_color = 2131100535;
    public static final int ripple_material_dark = 2131100536;
    public static final int ripple_material_light = 2131100537;
    public static final int salem = 2131100540;
    public static final int salesforce_blue = 2131100541;
    public static final int salesforce_blue_pressed = 2131100542;
    public static final int salesforce_login_button_white = 2131100543;
    public static final int science_blue = 2131100555;
    public static final int search_banner_bg = 2131100556;
    public static final int search_banner_text = 2131100557;
    public static final int secondary_text_default_material_dark = 2131100558;
    public static final int secondary_text_default_material_light = 2131100559;
    public static final int secondary_text_disabled_material_dark = 2131100560;
    public static final int secondary_text_disabled_material_light = 2131100561;
    public static final int senders_text_color = 2131100563;
    public static final int sentence_text_color = 2131100564;
    public static final int sentence_text_color_gray = 2131100565;
    /**
     * The sf__ entries use a double underscore prefix and come in plain and _dark pairs. A screen
     * that switches between the two must pick the matching pair member itself, because these are
     * separate IDs and not one configuration-qualified resource.
     */
    public static final int sf__accessibility_nav_color = 2131100566;
    public static final int sf__background = 2131100567;
    public static final int sf__background_dark = 2131100568;
    public static final int sf__border_color = 2131100569;
    public static final int sf__border_color_dark = 2131100570;
    public static final int sf__hint_color = 2131100571;
    public static final int sf__hint_color_dark = 2131100572;
    public static final int sf__layout_background = 2131100573;
    public static final int sf__layout_background_dark = 2131100574;
    public static final int sf__layout_background_dark_status_bar = 2131100575;
    public static final int sf__layout_background_status_bar = 2131100576;
    public static final int sf__primary_color = 2131100577;
    public static final int sf__primary_color_dark = 2131100578;
    public static final int sf__secondary_color = 2131100579;
    public static final int sf__secondary_color_dark = 2131100580;
    public static final int sf__subtext_color = 2131100581;
    public static final int sf__text_color = 2131100582;
    public static final int sf__text_color_dark = 2131100583;
    public static final int signals_blue = 2131100597;
    public static final int snack_bar_action_text_color = 2131100598;
    public static final int snack_bar_background_color = 2131100599;
    public static final int snippet_text_color = 2131100600;
    public static final int snooze_swipe_bg = 2131100601;
    public static final int solid_black = 2131100602;
    public static final int statusbar_color = 2131100603;
    public static final int statusbar_orange = 2131100604;
    public static final int subject_text_color_read = 2131100605;
    public static final int subject_text_color_unread = 2131100606;
    /**
     * swipe_refresh_color1 to swipe_refresh_color4 are four separate IDs, 2131100607 to
     * 2131100610. Code that takes them as a sequence must list each field by name, not loop from
     * the first ID by adding 0 to 3, even though they happen to be adjacent now.
     */
    public static final int swipe_refresh_color1 = 2131100607;
    public static final int swipe_refresh_color2 = 2131100608;
    public static final int swipe_refresh_color3 = 2131100609;
    public static final int swipe_refresh_color4 = 2131100610;
    public static final int swipe_to_refresh_text_color = 2131100611;
    public static final int swiped_bg_color = 2131100612;
    public static final int switch_thumb_disabled_material_dark = 2131100613;
    public static final int switch_thumb_disabled_material_light = 2131100614;
    public static final int switch_thumb_material_dark = 2131100615;
    public static final int switch_thumb_material_light = 2131100616;
    public static final int switch_thumb_normal_material_dark = 2131100617;
    public static final int switch_thumb_normal_material_light = 2131100618;
    public static final int tablet_background_gray = 2131100619;
    public static final int tangerine = 2131100620;
    public static final int tangerine_full_transparent = 2131100621;
    public static final int tangerine_semi_transparent = 2131100622;
    public static final int teal = 2131100623;
    public static final int teaser_main_text = 2131100624;
    /**
     * The test_mtrl_calendar_ entries are ordinary fields like every other here. Nothing in this
     * class separates test resources from the rest.
     */
    public static final int test_mtrl_calendar_day = 2131100625;
    public static final int test_mtrl_calendar_day_selected = 2131100626;
    public static final int text_color_black = 2131100627;
    public static final int text_color_blue = 2131100628;
    public static final int text_color_dark_blue = 2131100629;
    public static final int text_color_draft_red = 2131100630;
    public static final int text_color_grey = 2131100631;
    public static final int text_color_primary_invertible = 2131100632;
    public static final int text_color_unread_invertible = 2131100633;
    public static final int tile_divider_color = 2131100636;
    public static final int tooltip_background_dark = 2131100639;
    public static final int tooltip_background_light = 2131100640;
    public static final int unreadcount_color = 2131100642;
    public static final int unreadcounttext_color = 2131100643;
    public static final int vacation_responder_background = 2131100644;
    public static final int vacation_responder_foreground = 2131100645;
    public static final int vacation_responder_spinner_text = 2131100646;
    public static final int valencia = 2131100647;
    /**
     * white is 2131100650, after valencia at 2131100647, which leaves two unnamed slots. The last
     * field, yellow, is 2131100655, so the highest ID in use is that value and not the first ID
     * plus the field count.
     */
    public static final int white = 2131100650;
    public static final int white_almost_transparent = 2131100651;
    public static final int white_half_transparent = 2131100652;
    public static final int white_semi_transparent = 2131100653;
    public static final int widget_header_bg_color = 2131100654;
    public static final int yellow = 2131100655;
}
