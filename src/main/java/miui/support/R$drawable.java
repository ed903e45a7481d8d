/*
 * Holds a flat table of named int constants, one per drawable name, in a final class that can be
 * neither instantiated nor subclassed, so its fields are the only thing callers use. Entries
 * appear in sorted name order and their values rise strictly with that order, so every name maps
 * to a distinct number. The sequence has gaps, so callers must look a value up by its name and
 * never work it out from a neighbouring entry. Every field is a compile-time constant, so a class
 * compiled against this table copies the number into its own bytecode and does not read the field
 * at run time.
 */
package miui.support;

/**
 * A top-level class whose name contains a dollar sign, which Java allows in identifiers; nothing
 * here is a nested class. Since each field is a static final int set from a literal, javac folds
 * the value into any using class, so a changed number reaches a caller only once that caller is
 * recompiled. For example, a class that reads abc_vector_test keeps 2131230860 baked in until it
 * is rebuilt. Being constant variables, these fields can also serve as case labels in a switch
 * elsewhere, and the strictly rising values keep such labels distinct.
 */
public final class R$drawable {
    /**
     * The lowest value in the table. From here through abc_vector_test the numbers run one apart
     * with no holes: 86 names covering 2131230775 to 2131230860.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230775;
    public static final int abc_action_bar_item_background_material = 2131230776;
    public static final int abc_btn_borderless_material = 2131230777;
    public static final int abc_btn_check_material = 2131230778;
    public static final int abc_btn_check_material_anim = 2131230779;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230780;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230781;
    public static final int abc_btn_colored_material = 2131230782;
    public static final int abc_btn_default_mtrl_shape = 2131230783;
    public static final int abc_btn_radio_material = 2131230784;
    public static final int abc_btn_radio_material_anim = 2131230785;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230786;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230787;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230788;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230789;
    public static final int abc_cab_background_internal_bg = 2131230790;
    public static final int abc_cab_background_top_material = 2131230791;
    public static final int abc_cab_background_top_mtrl_alpha = 2131230792;
    public static final int abc_control_background_material = 2131230793;
    public static final int abc_dialog_material_background = 2131230794;
    public static final int abc_edit_text_material = 2131230795;
    public static final int abc_ic_ab_back_material = 2131230796;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230797;
    public static final int abc_ic_clear_material = 2131230798;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230799;
    public static final int abc_ic_go_search_api_material = 2131230800;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230801;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230802;
    public static final int abc_ic_menu_overflow_material = 2131230803;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230804;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230805;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230806;
    public static final int abc_ic_search_api_material = 2131230807;
    public static final int abc_ic_star_black_16dp = 2131230808;
    public static final int abc_ic_star_black_36dp = 2131230809;
    public static final int abc_ic_star_black_48dp = 2131230810;
    public static final int abc_ic_star_half_black_16dp = 2131230811;
    public static final int abc_ic_star_half_black_36dp = 2131230812;
    public static final int abc_ic_star_half_black_48dp = 2131230813;
    public static final int abc_ic_voice_search_api_material = 2131230814;
    public static final int abc_item_background_holo_dark = 2131230815;
    public static final int abc_item_background_holo_light = 2131230816;
    public static final int abc_list_divider_material = 2131230817;
    public static final int abc_list_divider_mtrl_alpha = 2131230818;
    public static final int abc_list_focused_holo = 2131230819;
    public static final int abc_list_longpressed_holo = 2131230820;
    public static final int abc_list_pressed_holo_dark = 2131230821;
    public static final int abc_list_pressed_holo_light = 2131230822;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230823;
    public static final int abc_list_selector_background_transition_holo_light = 2131230824;
    public static final int abc_list_selector_disabled_holo_dark = 2131230825;
    public static final int abc_list_selector_disabled_holo_light = 2131230826;
    public static final int abc_list_selector_holo_dark = 2131230827;
    public static final int abc_list_selector_holo_light = 2131230828;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230829;
    public static final int abc_popup_background_mtrl_mult = 2131230830;
    public static final int abc_ratingbar_indicator_material = 2131230831;
    public static final int abc_ratingbar_material = 2131230832;
    public static final int abc_ratingbar_small_material = 2131230833;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230834;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230835;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230836;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230837;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230838;
    public static final int abc_seekbar_thumb_material = 2131230839;
    public static final int abc_seekbar_tick_mark_material = 2131230840;
    public static final int abc_seekbar_track_material = 2131230841;
    public static final int abc_spinner_mtrl_am_alpha = 2131230842;
    public static final int abc_spinner_textfield_background_material = 2131230843;
    public static final int abc_switch_thumb_material = 2131230844;
    public static final int abc_switch_track_mtrl_alpha = 2131230845;
    public static final int abc_tab_indicator_material = 2131230846;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230847;
    public static final int abc_text_cursor_material = 2131230848;
    public static final int abc_text_select_handle_left_mtrl_dark = 2131230849;
    public static final int abc_text_select_handle_left_mtrl_light = 2131230850;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131230851;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131230852;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131230853;
    public static final int abc_text_select_handle_right_mtrl_light = 2131230854;
    public static final int abc_textfield_activated_mtrl_alpha = 2131230855;
    public static final int abc_textfield_default_mtrl_alpha = 2131230856;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230857;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230858;
    public static final int abc_textfield_search_material = 2131230859;
    public static final int abc_vector_test = 2131230860;
    /**
     * The run breaks here, because the value jumps from 2131230860 to 2131230949. The 88 numbers
     * in between belong to no name in this class, so adding one to a known constant does not give
     * the next entry.
     */
    public static final int avd_hide_password = 2131230949;
    public static final int avd_show_password = 2131230950;
    /**
     * Another jump, this time from 2131230950 to 2131231045, so neighbouring names on either side
     * of it are nowhere near each other in value.
     */
    public static final int btn_checkbox_checked_mtrl = 2131231045;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131231046;
    /**
     * The value 2131231047 is skipped between these two checkbox entries. Even names that read
     * like a matched set are therefore not guaranteed to be one apart.
     */
    public static final int btn_checkbox_unchecked_mtrl = 2131231048;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131231049;
    /**
     * Four values in a row, 2131231062 through 2131231065. Unlike the checkbox entries just above,
     * this block has no hole.
     */
    public static final int btn_radio_off_mtrl = 2131231062;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131231063;
    public static final int btn_radio_on_mtrl = 2131231064;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131231065;
    /**
     * A lone entry at 2131231198 sits between two gaps, with its nearest values being 2131231065
     * before it and 2131231211 after it.
     */
    public static final int custom_toast_bg = 2131231198;
    /**
     * Six consecutive values, 2131231211 to 2131231216, for the design_ names.
     */
    public static final int design_bottom_navigation_item_background = 2131231211;
    public static final int design_fab_background = 2131231212;
    public static final int design_ic_visibility = 2131231213;
    public static final int design_ic_visibility_off = 2131231214;
    public static final int design_password_eye = 2131231215;
    public static final int design_snackbar_background = 2131231216;
    /**
     * Stands alone at 2131231383, followed by a jump to 2131231497 for the four ic_mtrl_ entries,
     * which are consecutive up to 2131231500.
     */
    public static final int ic_arrow_down_24dp = 2131231383;
    public static final int ic_mtrl_checked_circle = 2131231497;
    public static final int ic_mtrl_chip_checked_black = 2131231498;
    public static final int ic_mtrl_chip_checked_circle = 2131231499;
    public static final int ic_mtrl_chip_close_circle = 2131231500;
    /**
     * Seven consecutive values, 2131231623 to 2131231629, and then a jump to 2131231641 on the
     * next block.
     */
    public static final int material_ic_calendar_black_24dp = 2131231623;
    public static final int material_ic_clear_black_24dp = 2131231624;
    public static final int material_ic_edit_black_24dp = 2131231625;
    public static final int material_ic_keyboard_arrow_left_black_24dp = 2131231626;
    public static final int material_ic_keyboard_arrow_right_black_24dp = 2131231627;
    public static final int material_ic_menu_arrow_down_black_24dp = 2131231628;
    public static final int material_ic_menu_arrow_up_black_24dp = 2131231629;
    /**
     * The longest unbroken run starts here. The miui_support__ entries take every value from
     * 2131231641 to 2131231791, 151 names in all, and both the names and the numbers ascend
     * together across the block. A name inserted inside this block would have no free number that
     * keeps both orders intact.
     */
    public static final int miui_support__abc_ab_stacked_transparent_light_holo = 2131231641;
    public static final int miui_support__abc_ic_cab_done_holo_light = 2131231642;
    public static final int miui_support__abc_ic_menu_share_holo_light = 2131231643;
    public static final int miui_support__abc_item_background_holo_dark = 2131231644;
    public static final int miui_support__abc_item_background_holo_light = 2131231645;
    public static final int miui_support__abc_list_divider_holo_light = 2131231646;
    public static final int miui_support__abc_list_focused_holo = 2131231647;
    public static final int miui_support__abc_list_longpressed_holo = 2131231648;
    public static final int miui_support__abc_list_pressed_holo_dark = 2131231649;
    public static final int miui_support__abc_list_pressed_holo_light = 2131231650;
    public static final int miui_support__abc_list_selector_background_transition_holo_dark = 2131231651;
    public static final int miui_support__abc_list_selector_background_transition_holo_light = 2131231652;
    public static final int miui_support__abc_list_selector_disabled_holo_dark = 2131231653;
    public static final int miui_support__abc_list_selector_disabled_holo_light = 2131231654;
    public static final int miui_support__abc_list_selector_holo_dark = 2131231655;
    public static final int miui_support__abc_list_selector_holo_light = 2131231656;
    public static final int miui_support__abc_menu_dropdown_panel_holo_light = 2131231657;
    public static final int miui_support__abc_menu_hardkey_panel_holo_light = 2131231658;
    /**
     * Groups like this one, with a plain name followed by _normal and _pressed variants, still
     * follow the plain sort order: back_light, back_normal_light and back_pressed_light take
     * 2131231659, 2131231660 and 2131231661.
     */
    public static final int miui_support__action_bar_back_light = 2131231659;
    public static final int miui_support__action_bar_back_normal_light = 2131231660;
    public static final int miui_support__action_bar_back_pressed_light = 2131231661;
    public static final int miui_support__action_bar_split_bg_light = 2131231662;
    public static final int miui_support__action_button_delete_disable_light = 2131231663;
    public static final int miui_support__action_button_delete_light = 2131231664;
    public static final int miui_support__action_button_delete_normal_light = 2131231665;
    public static final int miui_support__action_button_delete_pressed_light = 2131231666;
    public static final int miui_support__action_mode_bg_dialog_light = 2131231667;
    public static final int miui_support__action_mode_bg_light = 2131231668;
    public static final int miui_support__action_mode_button_bg_light = 2131231669;
    public static final int miui_support__action_mode_button_bg_single_disable_light = 2131231670;
    public static final int miui_support__action_mode_button_bg_single_normal_light = 2131231671;
    public static final int miui_support__action_mode_button_bg_single_pressed_light = 2131231672;
    public static final int miui_support__action_mode_button_more_disable_light = 2131231673;
    public static final int miui_support__action_mode_button_more_light = 2131231674;
    public static final int miui_support__action_mode_button_more_normal_light = 2131231675;
    public static final int miui_support__action_mode_button_more_pressed_light = 2131231676;
    public static final int miui_support__action_mode_button_more_selected_light = 2131231677;
    public static final int miui_support__action_mode_split_bg_dialog_light = 2131231678;
    public static final int miui_support__action_mode_title_button_bg_disable_light = 2131231679;
    public static final int miui_support__action_mode_title_button_bg_light = 2131231680;
    public static final int miui_support__action_mode_title_button_bg_normal_light = 2131231681;
    public static final int miui_support__action_mode_title_button_bg_pressed_light = 2131231682;
    public static final int miui_support__action_mode_title_default_button_bg_disable_light = 2131231683;
    public static final int miui_support__action_mode_title_default_button_bg_light = 2131231684;
    public static final int miui_support__action_mode_title_default_button_bg_normal_light = 2131231685;
    public static final int miui_support__action_mode_title_default_button_bg_pressed_light = 2131231686;
    public static final int miui_support__arrow_right = 2131231687;
    public static final int miui_support__arrow_right_disable = 2131231688;
    public static final int miui_support__arrow_right_normal = 2131231689;
    public static final int miui_support__arrow_right_pressed = 2131231690;
    public static final int miui_support__btn_bg_dialog_first_light = 2131231691;
    public static final int miui_support__btn_bg_dialog_first_normal_light = 2131231692;
    public static final int miui_support__btn_bg_dialog_first_pressed_light = 2131231693;
    public static final int miui_support__btn_bg_dialog_last_light = 2131231694;
    public static final int miui_support__btn_bg_dialog_last_normal_light = 2131231695;
    public static final int miui_support__btn_bg_dialog_last_pressed_light = 2131231696;
    public static final int miui_support__btn_bg_dialog_middle_light = 2131231697;
    public static final int miui_support__btn_bg_dialog_middle_normal_light = 2131231698;
    public static final int miui_support__btn_bg_dialog_middle_pressed_light = 2131231699;
    public static final int miui_support__btn_bg_dialog_single_light = 2131231700;
    public static final int miui_support__btn_bg_dialog_single_normal_light = 2131231701;
    public static final int miui_support__btn_bg_dialog_single_pressed_light = 2131231702;
    public static final int miui_support__btn_bg_light = 2131231703;
    public static final int miui_support__btn_bg_single_normal_light = 2131231704;
    public static final int miui_support__btn_bg_single_pressed_light = 2131231705;
    public static final int miui_support__btn_checkbox_light = 2131231706;
    public static final int miui_support__btn_checkbox_off_disabled_light = 2131231707;
    public static final int miui_support__btn_checkbox_off_normal_light = 2131231708;
    public static final int miui_support__btn_checkbox_on_disabled_light = 2131231709;
    public static final int miui_support__btn_checkbox_on_normal_light = 2131231710;
    public static final int miui_support__btn_radio_light = 2131231711;
    public static final int miui_support__btn_radio_off_light = 2131231712;
    public static final int miui_support__btn_radio_on_light = 2131231713;
    public static final int miui_support__dialog_bg_light = 2131231714;
    public static final int miui_support__dialog_button_bar_bg = 2131231715;
    public static final int miui_support__edit_mode_title_bg = 2131231716;
    public static final int miui_support__edit_text_bg_light = 2131231717;
    public static final int miui_support__edit_text_bg_single_light = 2131231718;
    public static final int miui_support__fastscroll_thumb_light = 2131231719;
    public static final int miui_support__list_item_bg_dialog_first_light = 2131231720;
    public static final int miui_support__list_item_bg_dialog_first_normal_light = 2131231721;
    public static final int miui_support__list_item_bg_dialog_first_pressed_light = 2131231722;
    public static final int miui_support__list_item_bg_dialog_last_light = 2131231723;
    public static final int miui_support__list_item_bg_dialog_last_normal_light = 2131231724;
    public static final int miui_support__list_item_bg_dialog_last_pressed_light = 2131231725;
    public static final int miui_support__list_item_bg_dialog_light = 2131231726;
    public static final int miui_support__list_item_bg_dialog_middle_light = 2131231727;
    public static final int miui_support__list_item_bg_dialog_middle_normal_light = 2131231728;
    public static final int miui_support__list_item_bg_dialog_middle_pressed_light = 2131231729;
    public static final int miui_support__list_item_bg_dialog_single_light = 2131231730;
    public static final int miui_support__list_item_bg_dialog_single_normal_light = 2131231731;
    public static final int miui_support__list_item_bg_dialog_single_pressed_light = 2131231732;
    public static final int miui_support__list_selector_background = 2131231733;
    public static final int miui_support__preference_category_background = 2131231734;
    public static final int miui_support__preference_category_background_first = 2131231735;
    public static final int miui_support__preference_item_bg = 2131231736;
    public static final int miui_support__preference_middle_item_bg_normal = 2131231737;
    public static final int miui_support__preference_middle_item_bg_pressed = 2131231738;
    /**
     * The horizontal progress bar names come in sort order, so indeterminate1 through
     * indeterminate5 land on 2131231742 to 2131231746. These follow straight on from the bare
     * indeterminate entry at 2131231741, with primary and secondary after them.
     */
    public static final int miui_support__progressbar_horizontal = 2131231739;
    public static final int miui_support__progressbar_horizontal_bg = 2131231740;
    public static final int miui_support__progressbar_horizontal_indeterminate = 2131231741;
    public static final int miui_support__progressbar_horizontal_indeterminate1 = 2131231742;
    public static final int miui_support__progressbar_horizontal_indeterminate2 = 2131231743;
    public static final int miui_support__progressbar_horizontal_indeterminate3 = 2131231744;
    public static final int miui_support__progressbar_horizontal_indeterminate4 = 2131231745;
    public static final int miui_support__progressbar_horizontal_indeterminate5 = 2131231746;
    public static final int miui_support__progressbar_horizontal_primary = 2131231747;
    public static final int miui_support__progressbar_horizontal_secondary = 2131231748;
    public static final int miui_support__progressbar_indeterminate_bg_light = 2131231749;
    public static final int miui_support__progressbar_indeterminate_bg_small_light = 2131231750;
    public static final int miui_support__progressbar_indeterminate_circle_light = 2131231751;
    public static final int miui_support__progressbar_indeterminate_circle_small_light = 2131231752;
    public static final int miui_support__progressbar_indeterminate_light = 2131231753;
    public static final int miui_support__progressbar_indeterminate_small_light = 2131231754;
    public static final int miui_support__progressbar_progress_indeterminate_mask = 2131231755;
    public static final int miui_support__ratingbar_indicator_light = 2131231756;
    public static final int miui_support__ratingbar_indicator_small_light = 2131231757;
    public static final int miui_support__ratingbar_light = 2131231758;
    public static final int miui_support__ratingbar_star_off_light = 2131231759;
    public static final int miui_support__ratingbar_star_on_light = 2131231760;
    public static final int miui_support__ratingbar_star_small_off_light = 2131231761;
    public static final int miui_support__ratingbar_star_small_on_light = 2131231762;
    public static final int miui_support__scrollbar_thumb_horizontal_light = 2131231763;
    public static final int miui_support__scrollbar_thumb_vertical_light = 2131231764;
    public static final int miui_support__seekbar_bg_light = 2131231765;
    public static final int miui_support__seekbar_progress_light = 2131231766;
    public static final int miui_support__seekbar_progress_mask_light = 2131231767;
    public static final int miui_support__seekbar_progress_primary_light = 2131231768;
    public static final int miui_support__seekbar_thumb_disabled_light = 2131231769;
    public static final int miui_support__seekbar_thumb_focused_light = 2131231770;
    public static final int miui_support__seekbar_thumb_light = 2131231771;
    public static final int miui_support__seekbar_thumb_normal_light = 2131231772;
    public static final int miui_support__seekbar_thumb_pressed_light = 2131231773;
    public static final int miui_support__sliding_btn_bar_off_light = 2131231774;
    public static final int miui_support__sliding_btn_bar_on_light = 2131231775;
    public static final int miui_support__sliding_btn_bg_light = 2131231776;
    public static final int miui_support__sliding_btn_frame_light = 2131231777;
    public static final int miui_support__sliding_btn_mask_light = 2131231778;
    public static final int miui_support__sliding_btn_slider_off_light = 2131231779;
    public static final int miui_support__sliding_btn_slider_off_normal_light = 2131231780;
    public static final int miui_support__sliding_btn_slider_off_pressed_light = 2131231781;
    public static final int miui_support__sliding_btn_slider_on_light = 2131231782;
    public static final int miui_support__sliding_btn_slider_on_normal_light = 2131231783;
    public static final int miui_support__sliding_btn_slider_on_pressed_light = 2131231784;
    public static final int miui_support__spinner_bg_drop_down_light = 2131231785;
    public static final int miui_support__spinner_bg_drop_down_normal_light = 2131231786;
    public static final int miui_support__spinner_bg_drop_down_pressed_light = 2131231787;
    public static final int miui_support__spinner_bg_light = 2131231788;
    public static final int miui_support__spinner_bg_normal_light = 2131231789;
    public static final int miui_support__spinner_bg_pressed_light = 2131231790;
    public static final int miui_support__text_cursor_light = 2131231791;
    /**
     * The value 2131231792 is skipped between the last miui_support__ entry and this one. From
     * here the mtrl_ entries run consecutively to 2131231801.
     */
    public static final int mtrl_dialog_background = 2131231793;
    public static final int mtrl_dropdown_arrow = 2131231794;
    public static final int mtrl_ic_arrow_drop_down = 2131231795;
    public static final int mtrl_ic_arrow_drop_up = 2131231796;
    public static final int mtrl_ic_cancel = 2131231797;
    public static final int mtrl_ic_error = 2131231798;
    public static final int mtrl_popupmenu_background = 2131231799;
    public static final int mtrl_popupmenu_background_dark = 2131231800;
    public static final int mtrl_tabs_default_indicator = 2131231801;
    /**
     * A lone entry at 2131231839, well apart from the values on either side.
     */
    public static final int navigation_empty_icon = 2131231839;
    /**
     * Eight consecutive values, 2131231849 to 2131231856. The next entry skips 2131231857 through
     * 2131231859.
     */
    public static final int notification_action_background = 2131231849;
    public static final int notification_bg = 2131231850;
    public static final int notification_bg_low = 2131231851;
    public static final int notification_bg_low_normal = 2131231852;
    public static final int notification_bg_low_pressed = 2131231853;
    public static final int notification_bg_normal = 2131231854;
    public static final int notification_bg_normal_pressed = 2131231855;
    public static final int notification_icon_background = 2131231856;
    /**
     * The sequence resumes at 2131231860 and runs four values to 2131231863 at
     * notify_panel_notification_icon_bg.
     */
    public static final int notification_template_icon_bg = 2131231860;
    public static final int notification_template_icon_low_bg = 2131231861;
    public static final int notification_tile_bg = 2131231862;
    public static final int notify_panel_notification_icon_bg = 2131231863;
    /**
     * The last five entries are widely spaced: 2131231946, 2131232095, and then the tooltip pair.
     */
    public static final int preference_list_divider_material = 2131231946;
    public static final int test_custom_background = 2131232095;
    /**
     * This pair, 2131232129 and 2131232130, closes the table, and 2131232130 is the highest value
     * declared here.
     */
    public static final int tooltip_frame_dark = 2131232129;
    public static final int tooltip_frame_light = 2131232130;

    /**
     * Private, so no code outside the class can create an instance. The class has no instance
     * fields or methods, so an instance would carry nothing. Together with final on the class,
     * this leaves static field access as the only way to use it.
     */
    private R$drawable() {
    }
}
