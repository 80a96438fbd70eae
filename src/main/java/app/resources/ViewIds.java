/*
 * Holds integer identifiers for view elements as public static final int fields, so other code can
 * refer to an element by field name instead of a raw number. Most fields are set inline with hex
 * literals. The fields at the end of the list are declared blank and get their values in the
 * static initializer, which runs when the class is first initialized. The class declares no
 * methods, so its only state is these constants, which are fixed once class initialization
 * completes. Every value shown begins with 0x7f08, and the values assigned in the static block
 * fill gaps left between the inline ones.
 */
package app.resources;

/**
 * Static class to expose the elements ids.
 *
 */

public final class ViewIds {
    /**
     * Fields given a literal initializer are compile-time constants, so javac copies their values
     * into every class that reads them. After changing a value here, those classes must be
     * recompiled or they keep the old number. These inline entries run in strictly ascending value
     * order from 0x7f080006 to 0x7f080338.
     */
    public static final int accessibility_action_clickable_span=0x7f080006;
    public static final int accessibility_custom_action_0=0x7f080007;
    public static final int accessibility_custom_action_1=0x7f080008;
    /**
     * The custom action entries are ordered by name as text, not by number, and the values follow
     * that text order, so an id cannot be computed from the suffix by addition. For example, _0 is
     * 0x7f080007 and _1 is 0x7f080008, but _10 takes 0x7f080009, and _2 only comes at 0x7f080013.
     */
    public static final int accessibility_custom_action_10=0x7f080009;
    public static final int accessibility_custom_action_11=0x7f08000a;
    public static final int accessibility_custom_action_12=0x7f08000b;
    public static final int accessibility_custom_action_13=0x7f08000c;
    public static final int accessibility_custom_action_14=0x7f08000d;
    public static final int accessibility_custom_action_15=0x7f08000e;
    public static final int accessibility_custom_action_16=0x7f08000f;
    public static final int accessibility_custom_action_17=0x7f080010;
    public static final int accessibility_custom_action_18=0x7f080011;
    public static final int accessibility_custom_action_19=0x7f080012;
    public static final int accessibility_custom_action_2=0x7f080013;
    public static final int accessibility_custom_action_20=0x7f080014;
    public static final int accessibility_custom_action_21=0x7f080015;
    public static final int accessibility_custom_action_22=0x7f080016;
    public static final int accessibility_custom_action_23=0x7f080017;
    public static final int accessibility_custom_action_24=0x7f080018;
    public static final int accessibility_custom_action_25=0x7f080019;
    public static final int accessibility_custom_action_26=0x7f08001a;
    public static final int accessibility_custom_action_27=0x7f08001b;
    public static final int accessibility_custom_action_28=0x7f08001c;
    public static final int accessibility_custom_action_29=0x7f08001d;
    public static final int accessibility_custom_action_3=0x7f08001e;
    public static final int accessibility_custom_action_30=0x7f08001f;
    public static final int accessibility_custom_action_31=0x7f080020;
    public static final int accessibility_custom_action_4=0x7f080021;
    public static final int accessibility_custom_action_5=0x7f080022;
    public static final int accessibility_custom_action_6=0x7f080023;
    public static final int accessibility_custom_action_7=0x7f080024;
    public static final int accessibility_custom_action_8=0x7f080025;
    public static final int accessibility_custom_action_9=0x7f080026;
    /**
     * action0 starts after a gap: no field in this class holds 0x7f080027 through 0x7f080029, so
     * the inline values are not a contiguous range.
     */
    public static final int action0=0x7f08002a;
    public static final int action_bar=0x7f08002b;
    public static final int action_bar_activity_content=0x7f08002c;
    public static final int action_bar_container=0x7f08002d;
    public static final int action_bar_root=0x7f08002e;
    public static final int action_bar_spinner=0x7f08002f;
    public static final int action_bar_subtitle=0x7f080030;
    public static final int action_bar_title=0x7f080031;
    public static final int action_container=0x7f080032;
    public static final int action_context_bar=0x7f080033;
    public static final int action_divider=0x7f080034;
    public static final int action_image=0x7f080035;
    public static final int action_menu_divider=0x7f080036;
    public static final int action_menu_presenter=0x7f080037;
    public static final int action_mode_bar=0x7f080038;
    public static final int action_mode_bar_stub=0x7f080039;
    public static final int action_mode_close_button=0x7f08003a;
    public static final int action_text=0x7f08003c;
    public static final int actions=0x7f08003d;
    public static final int activity_chooser_view_content=0x7f08003e;
    public static final int add=0x7f080044;
    public static final int adjust_height=0x7f080045;
    public static final int adjust_width=0x7f080046;
    public static final int alertTitle=0x7f080047;
    public static final int async=0x7f08005d;
    public static final int auto=0x7f080065;
    public static final int blocking=0x7f08006d;
    public static final int bottom=0x7f080071;
    public static final int buttonPanel=0x7f08007b;
    public static final int buttons_container=0x7f080083;
    public static final int cancel_action=0x7f080086;
    public static final int center=0x7f08008f;
    public static final int checkbox=0x7f080094;
    public static final int checked=0x7f080095;
    public static final int chronometer=0x7f0800a0;
    public static final int container=0x7f0800c1;
    public static final int content=0x7f0800c2;
    public static final int contentPanel=0x7f0800c3;
    public static final int coordinator=0x7f0800c4;
    public static final int custom=0x7f0800cb;
    public static final int customPanel=0x7f0800cc;
    public static final int dark=0x7f0800cd;
    public static final int decor_content_parent=0x7f0800d3;
    public static final int default_activity_button=0x7f0800d4;
    public static final int design_bottom_sheet=0x7f0800d6;
    public static final int design_menu_item_action_area=0x7f0800d7;
    public static final int design_menu_item_action_area_stub=0x7f0800d8;
    public static final int design_menu_item_text=0x7f0800d9;
    public static final int design_navigation_view=0x7f0800da;
    public static final int dialog_button=0x7f0800db;
    public static final int edit_query=0x7f0800ec;
    /**
     * end (0x7f0800f7) and end_padder (0x7f0800f9) leave 0x7f0800f8 free in the inline list.
     * end_clip_buttons_container receives that value in the static initializer, which shows how
     * the blank fields below interleave with the inline ones.
     */
    public static final int end=0x7f0800f7;
    public static final int end_padder=0x7f0800f9;
    public static final int expand_activities_button=0x7f080100;
    public static final int expanded_menu=0x7f080101;
    public static final int fill=0x7f080107;
    public static final int filled=0x7f08010a;
    public static final int fixed=0x7f080118;
    public static final int forever=0x7f080121;
    public static final int ghost_view=0x7f080135;
    public static final int group_divider=0x7f080138;
    public static final int home=0x7f080146;
    public static final int icon=0x7f08014b;
    public static final int icon_group=0x7f08014c;
    public static final int icon_only=0x7f08014e;
    public static final int image=0x7f080152;
    public static final int info=0x7f080155;
    public static final int italic=0x7f080162;
    public static final int item_touch_helper_previous_elevation=0x7f080164;
    public static final int labeled=0x7f080165;
    public static final int largeLabel=0x7f080169;
    public static final int left=0x7f08016e;
    public static final int light=0x7f080170;
    public static final int line1=0x7f080174;
    public static final int line3=0x7f080175;
    public static final int listMode=0x7f080176;
    public static final int list_item=0x7f080177;
    public static final int masked=0x7f08017d;
    public static final int media_actions=0x7f08017e;
    public static final int message=0x7f080180;
    public static final int mini=0x7f080182;
    public static final int mtrl_child_content_container=0x7f080188;
    public static final int mtrl_internal_children_alpha_tag=0x7f080189;
    public static final int multiply=0x7f08018a;
    public static final int navigation_header_container=0x7f08018e;
    public static final int none=0x7f0801a1;
    public static final int normal=0x7f0801a2;
    public static final int notification_background=0x7f0801a6;
    public static final int notification_main_column=0x7f0801a7;
    public static final int notification_main_column_container=0x7f0801a8;
    public static final int off=0x7f0801ae;
    public static final int on=0x7f0801af;
    public static final int outline=0x7f0801b7;
    public static final int parallax=0x7f0801bb;
    public static final int parentPanel=0x7f0801bd;
    public static final int parent_matrix=0x7f0801be;
    public static final int pin=0x7f0801d1;
    public static final int progress_circular=0x7f0801e3;
    public static final int progress_horizontal=0x7f0801e4;
    public static final int pseudo_toolbar=0x7f0801e9;
    public static final int radio=0x7f0801fc;
    public static final int recyclerview_container=0x7f080202;
    public static final int right=0x7f08021b;
    public static final int right_icon=0x7f08021c;
    public static final int right_side=0x7f08021d;
    public static final int save_image_matrix=0x7f08022b;
    public static final int save_non_transition_alpha=0x7f08022c;
    public static final int save_scale_type=0x7f08022d;
    public static final int screen=0x7f08022f;
    public static final int scrollIndicatorDown=0x7f080231;
    public static final int scrollIndicatorUp=0x7f080232;
    public static final int scrollView=0x7f080233;
    public static final int scrollable=0x7f080234;
    public static final int search_badge=0x7f080235;
    public static final int search_bar=0x7f080236;
    public static final int search_button=0x7f080237;
    public static final int search_close_btn=0x7f080238;
    public static final int search_edit_frame=0x7f08023a;
    public static final int search_go_btn=0x7f08023b;
    public static final int search_mag_icon=0x7f08023c;
    public static final int search_plate=0x7f08023d;
    public static final int search_src_text=0x7f08023f;
    public static final int search_voice_btn=0x7f080240;
    public static final int select_dialog_listview=0x7f08024c;
    public static final int selected=0x7f08024e;
    public static final int shortcut=0x7f080258;
    public static final int smallLabel=0x7f080271;
    public static final int snackbar_action=0x7f080272;
    public static final int snackbar_text=0x7f080273;
    public static final int spacer=0x7f080277;
    public static final int split_action_bar=0x7f08027a;
    public static final int src_atop=0x7f08027d;
    public static final int src_in=0x7f08027e;
    public static final int src_over=0x7f08027f;
    /**
     * standard (0x7f080280) and start (0x7f080286) bracket a run of five values that the static
     * initializer gives to star_1 through star_5.
     */
    public static final int standard=0x7f080280;
    public static final int start=0x7f080286;
    public static final int status_bar_latest_event_content=0x7f08028a;
    public static final int stretch=0x7f08028c;
    public static final int submenuarrow=0x7f08028d;
    public static final int submit_area=0x7f08028e;
    public static final int tabMode=0x7f080297;
    public static final int tag_accessibility_actions=0x7f080298;
    public static final int tag_accessibility_clickable_spans=0x7f080299;
    public static final int tag_accessibility_heading=0x7f08029a;
    public static final int tag_accessibility_pane_title=0x7f08029b;
    public static final int tag_screen_reader_focusable=0x7f08029c;
    public static final int tag_transition_group=0x7f08029d;
    public static final int tag_unhandled_key_event_manager=0x7f08029e;
    public static final int tag_unhandled_key_listeners=0x7f08029f;
    public static final int text=0x7f0802ad;
    public static final int text2=0x7f0802ae;
    public static final int textSpacerNoButtons=0x7f0802b1;
    public static final int textSpacerNoTitle=0x7f0802b2;
    public static final int text_input_password_toggle=0x7f0802b4;
    public static final int textinput_counter=0x7f0802b6;
    public static final int textinput_error=0x7f0802b7;
    public static final int textinput_helper_text=0x7f0802b8;
    public static final int time=0x7f0802c5;
    public static final int title=0x7f0802ca;
    public static final int titleDividerNoCustom=0x7f0802cb;
    public static final int title_template=0x7f0802cc;
    public static final int top=0x7f0802cf;
    public static final int topPanel=0x7f0802d0;
    public static final int touch_outside=0x7f0802d5;
    public static final int transition_current_scene=0x7f0802d6;
    public static final int transition_layout_save=0x7f0802d7;
    public static final int transition_position=0x7f0802d8;
    public static final int transition_scene_layoutid_cache=0x7f0802d9;
    public static final int transition_transform=0x7f0802da;
    public static final int unchecked=0x7f0802ec;
    public static final int uniform=0x7f0802ed;
    public static final int unlabeled=0x7f0802f0;
    public static final int up=0x7f0802f8;
    public static final int videoview_container=0x7f080306;
    public static final int view_offset_helper=0x7f08030b;
    public static final int visible=0x7f080321;
    public static final int wide=0x7f080334;
    public static final int wrap_content=0x7f080338;
    /**
     * From here on the fields are blank finals, so they are not compile-time constants. Readers
     * fetch their values at run time instead of inlining them, and for the same reason these names
     * cannot be used as case labels in a switch statement, whereas the inline fields above can.
     * Each must be assigned exactly once in the static block below; the compiler rejects the class
     * if one is left unassigned or assigned twice.
     */
    public static final int cheating_view;
    public static final int end_clip_buttons_container;
    public static final int exit_button;
    public static final int finish_test_textview;
    public static final int flags_view;
    public static final int fragment_container;
    public static final int front_auxiliary_view;
    public static final int introduction_textview;
    public static final int introduction_videoview;
    public static final int item_click_support;
    public static final int lcrud_id;
    public static final int lock_imageview;
    public static final int next_video_textview;
    public static final int pause_resume_button;
    public static final int rate_image_view;
    public static final int red_circle_view;
    public static final int resume_framelayout;
    public static final int resume_textview;
    public static final int review_videoview;
    public static final int ring_progressbar;
    public static final int root_view;
    public static final int slider_back_view;
    public static final int sliderview;
    /**
     * star_1 through star_5 hold consecutive values, so star_n equals 0x7f080280 plus n; for
     * example, star_3 is 0x7f080283.
     */
    public static final int star_1;
    public static final int star_2;
    public static final int star_3;
    public static final int star_4;
    public static final int star_5;
    public static final int start_textview;
    public static final int test_results_recyclerview;
    public static final int test_videoview;
    public static final int title_textview;
    public static final int transparent_view_with_alpha;
    public static final int video_number_textview;
    public static final int video_thumbnail_imageview;
    public static final int videos_recyclerview;

    static {
        // The first read of any field in this class triggers class initialization, which runs this
        // block before the value is returned. Assignment order inside the block does not matter,
        // because every value is a plain literal and no assignment reads another field. The
        // compiler checks only that each blank field is assigned once, not that its value differs
        // from the other ids in the class, so nothing here stops two fields from sharing a number.
        item_click_support = 0x7f080163;
        end_clip_buttons_container = 0x7f0800f8;
        // videos_recyclerview (0x7f080305) sits next to video_number_textview (0x7f080303) and
        // video_thumbnail_imageview (0x7f080304), all assigned further down, and just below
        // videoview_container (0x7f080306) in the inline list.
        videos_recyclerview = 0x7f080305;
        root_view=0x7f080226;
        next_video_textview = 0x7f080197;
        test_videoview = 0x7f0802ac;
        transparent_view_with_alpha=0x7f0802db;
        // lcrud_id takes 0x7f08016a, which falls in the gap between largeLabel (0x7f080169) and
        // left (0x7f08016e) in the inline list.
        lcrud_id=0x7f08016a;
        // sliderview and slider_back_view take the adjacent values 0x7f08026f and 0x7f08026e,
        // which lie just below smallLabel (0x7f080271).
        sliderview=0x7f08026f;
        slider_back_view=0x7f08026e;
        red_circle_view=0x7f080203;
        pause_resume_button=0x7f0801c4;
        video_number_textview=0x7f080303;
        // introduction_videoview and introduction_textview take 0x7f08015b and 0x7f08015a, between
        // image (0x7f080152) and info (0x7f080155) on one side and italic (0x7f080162) on the
        // other.
        introduction_videoview=0x7f08015b;
        introduction_textview=0x7f08015a;
        finish_test_textview=0x7f08010f;
        test_results_recyclerview=0x7f0802ab;
        front_auxiliary_view=0x7f08012f;
        flags_view=0x7f080120;
        exit_button=0x7f0800fe;
        lock_imageview=0x7f08017a;
        fragment_container=0x7f08012a;
        // cheating_view's 0x7f080093 lies directly below checkbox (0x7f080094), filling the one
        // free value in that stretch of the inline list.
        cheating_view=0x7f080093;
        review_videoview=0x7f08021a;
        // resume_framelayout and resume_textview take the consecutive values 0x7f080211 and
        // 0x7f080212, which fall in the wide gap between recyclerview_container (0x7f080202) and
        // right (0x7f08021b).
        resume_framelayout=0x7f080211;
        resume_textview=0x7f080212;
        start_textview=0x7f080288;
        video_thumbnail_imageview=0x7f080304;
        ring_progressbar=0x7f08021e;
        // title_textview's 0x7f0802cd sits between title_template (0x7f0802cc) and top
        // (0x7f0802cf) in the inline list.
        title_textview=0x7f0802cd;
        rate_image_view=0x7f0801fd;
        // The five star assignments use 0x7f080281 through 0x7f080285 in order. Changing any one
        // of them breaks the star_n = 0x7f080280 + n relation noted where the star fields are
        // declared.
        star_1=0x7f080281;
        star_2=0x7f080282;
        star_3=0x7f080283;
        star_4=0x7f080284;
        // star_5 is the last assignment, so the class is fully initialized once this line runs.
        // Its value, 0x7f080285, lies directly below start (0x7f080286), so no free value remains
        // to extend the star run upward.
        star_5=0x7f080285;
    }
}
