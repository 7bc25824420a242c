package com.dalvato.phonebook2;

/** Application R information.
 */
public final class R {
    public static final class anim {
        public static final int accelerate_interpolator=2130968576;
        public static final int contact_list_header=2130968577;
        public static final int contact_point_panel=2130968578;
        public static final int decelerate_interpolator=2130968579;
        public static final int grow_fade_in_center=2130968580;
        public static final int shrink_fade_out_center=2130968581;
    }
    public static final class array {
        public static final int databasesAutoSyncSyncModes=2131165194;
        public static final int databasesBackupSyncModes=2131165188;
        public static final int databasesContactAutoSyncSyncModes=2131165196;
        public static final int databasesForAutoSync=2131165193;
        public static final int databasesForContactAutoSync=2131165195;
        public static final int databasesRestoreSyncModes=2131165190;
        public static final int databasesSyncSyncModes=2131165192;
        public static final int databasesToBackup=2131165187;
        public static final int databasesToRestore=2131165189;
        public static final int databasesToSync=2131165191;
        public static final int event_clearAllLogs_items=2131165186;
        public static final int event_delete_items=2131165199;
        public static final int otherLabels=2131165198;
        public static final int scheduledSyncMenuOrder=2131165184;
        public static final int settingsOptionMenuOrder=2131165185;
        public static final int titles=2131165197;
    }
    public static final class attr {
        public static final int activity=2130772011;
        public static final int animation=2130771991;
        public static final int bck=2130771978;
        public static final int bckColor=2130772023;
        public static final int bckDrawable=2130772014;
        public static final int bckNormal=2130772002;
        public static final int bckOff=2130771975;
        public static final int bckOn=2130771974;
        public static final int bckPressed=2130772004;
        public static final int bckSelected=2130772003;
        public static final int bckg_default=2130771992;
        public static final int bckg_pressed=2130771994;
        public static final int bckg_selected=2130771993;
        public static final int buttonLeft=2130771988;
        public static final int buttonRight=2130771989;
        public static final int columns=2130771998;
        public static final int dividerColor=2130771995;
        public static final int font=2130772013;
        public static final int fontName=2130771996;
        public static final int gravity=2130771999;
        public static final int horizontalCellSpacing=2130772001;
        public static final int lansdcape=2130771997;
        public static final int leftMargin=2130772009;
        public static final int prefix=2130771977;
        public static final int rightMargin=2130772010;
        public static final int selected=2130772012;
        public static final int sepBottomCorner=2130772018;
        public static final int sepColor=2130772019;
        public static final int sepLeftCorner=2130772015;
        public static final int sepRightCorner=2130772016;
        public static final int sepTopCorner=2130772017;
        public static final int srcCenterClicked=2130771985;
        public static final int srcCenterOff=2130771982;
        public static final int srcCenterOn=2130771979;
        public static final int srcClicked=2130771970;
        public static final int srcClickedChecked=2130771973;
        public static final int srcLeftClicked=2130771987;
        public static final int srcLeftOff=2130771984;
        public static final int srcLeftOn=2130771981;
        public static final int srcOff=2130771969;
        public static final int srcOffChecked=2130771972;
        public static final int srcOn=2130771968;
        public static final int srcOnChecked=2130771971;
        public static final int srcRightClicked=2130771986;
        public static final int srcRightOff=2130771983;
        public static final int srcRightOn=2130771980;
        public static final int tag=2130772008;
        public static final int textCenter=2130771990;
        public static final int textColorNormal=2130772005;
        public static final int textColorOn=2130771976;
        public static final int textColorPressed=2130772007;
        public static final int textColorSelected=2130772006;
        public static final int titleText=2130772020;
        public static final int verticalCellSpacing=2130772000;
        public static final int windowEnterAnimation=2130772021;
        public static final int windowExitAnimation=2130772022;
    }
    public static final class color {
        public static final int action_text=2131296362;
        public static final int background_color_1=2131296353;
        public static final int background_color_2=2131296354;
        public static final int background_color_3=2131296355;
        public static final int background_color_4=2131296356;
        public static final int background_color_5=2131296357;
        public static final int background_transparent=2131296291;
        public static final int bg=2131296289;
        public static final int bg_contact=2131296290;
        public static final int blue_cox=2131296336;
        public static final int bubble_dark_background=2131296282;
        public static final int button_level2_text=2131296288;
        public static final int button_pressed_text_color=2131296301;
        public static final int button_text_color=2131296300;
        public static final int cache_color_hint=2131296295;
        public static final int cachecolorhint=2131296294;
        public static final int chat_contact_message_background=2131296312;
        public static final int chat_contact_name=2131296314;
        public static final int chat_sending=2131296317;
        public static final int chat_time=2131296316;
        public static final int chat_user_message_background=2131296313;
        public static final int chat_user_name=2131296315;
        public static final int common_list_2_item_text=2131296363;
        public static final int contactEventItem_call_date=2131296275;
        public static final int contactEventItem_call_text=2131296273;
        public static final int contactEventItem_call_text_missed=2131296274;
        public static final int contactEventItem_sms_date=2131296277;
        public static final int contactEventItem_sms_text=2131296276;
        public static final int contactEventItem_sn_date=2131296279;
        public static final int contactEventItem_sn_text=2131296278;
        public static final int contactPad_communicationDetails_callMissed=2131296320;
        public static final int contact_list_divider=2131296310;
        public static final int contact_match_highlighting=2131296321;
        public static final int contact_point_panel_bckg=2131296318;
        public static final int contact_point_panel_list_item_data_text_color=2131296364;
        public static final int contact_point_panel_list_item_label_text_color=2131296365;
        public static final int dialer_button_text=2131296366;
        public static final int dialer_title_bkg=2131296352;
        public static final int divider_color=2131296341;
        public static final int edit_contact_list_divider=2131296358;
        public static final int edit_contact_section_color=2131296359;
        public static final int edit_text=2131296367;
        public static final int event_list_label=2131296280;
        public static final int event_list_lastcall_label=2131296281;
        public static final int footer_background=2131296339;
        public static final int footer_text_color=2131296340;
        public static final int green_light=2131296298;
        public static final int group_list_item_name=2131296283;
        public static final int header_availability_text_color=2131296297;
        public static final int header_background=2131296337;
        public static final int header_text_color=2131296338;
        public static final int highlight=2131296266;
        public static final int highlight_light=2131296267;
        public static final int history_contact_background=2131296348;
        public static final int history_contact_text_color=2131296349;
        public static final int history_field_name_text_color=2131296350;
        public static final int history_field_value_text_color=2131296351;
        public static final int introduction_text_color=2131296343;
        public static final int label_touchable=2131296368;
        public static final int link_text_color=2131296299;
        public static final int list_divider=2131296292;
        public static final int list_divider_chat=2131296293;
        public static final int list_divider_solid=2131296296;
        public static final int list_item_birthday_text_color=2131296369;
        public static final int list_item_event_label_text_color=2131296370;
        public static final int list_item_message_text_color=2131296371;
        public static final int list_item_missed_text_color=2131296372;
        public static final int list_item_name_2_text_color=2131296373;
        public static final int list_item_name_invitation_text_color=2131296374;
        public static final int list_item_name_text_color=2131296375;
        public static final int list_item_sn_status_text_color=2131296376;
        public static final int list_item_subtext=2131296361;
        public static final int list_item_text=2131296284;
        public static final int list_item_text_focused=2131296360;
        public static final int list_item_time=2131296285;
        public static final int list_item_timestamp_text_color=2131296377;
        public static final int my_button_textcolor=2131296378;
        public static final int navbar_button_text=2131296271;
        public static final int popup_button_bar_background=2131296346;
        public static final int popup_gradient=2131296379;
        public static final int popup_separator=2131296345;
        public static final int popup_text_color=2131296347;
        public static final int primary=2131296264;
        public static final int screen_background=2131296268;
        public static final int secondary=2131296265;
        public static final int settings_item_textcolor_disabled=2131296326;
        public static final int settings_item_textcolor_focused=2131296329;
        public static final int settings_item_textcolor_normal=2131296330;
        public static final int settings_item_textcolor_pressed=2131296327;
        public static final int settings_item_textcolor_selected=2131296328;
        public static final int settings_radiobutton_textcolor=2131296302;
        public static final int settings_sub_item_textcolor_disabled=2131296331;
        public static final int settings_sub_item_textcolor_focused=2131296334;
        public static final int settings_sub_item_textcolor_normal=2131296335;
        public static final int settings_sub_item_textcolor_pressed=2131296332;
        public static final int settings_sub_item_textcolor_selected=2131296333;
        public static final int sky_blue=2131296286;
        public static final int solid_black=2131296262;
        public static final int solid_grey=2131296260;
        public static final int solid_grey_dark=2131296261;
        public static final int solid_grey_light=2131296259;
        public static final int solid_grey_xlight=2131296258;
        public static final int solid_white=2131296257;
        public static final int status_comment_even=2131296324;
        public static final int status_comment_name=2131296323;
        public static final int status_comment_odd=2131296325;
        public static final int status_list_item_color=2131296322;
        public static final int subHeader_bckg=2131296311;
        public static final int subHeader_text2=2131296319;
        public static final int text_birthday_color=2131296308;
        public static final int text_blue_light=2131296287;
        public static final int text_color=2131296344;
        public static final int text_firstname_lastname_color=2131296303;
        public static final int text_hyper_availability=2131296309;
        public static final int text_incoming_outgoing_call_and_message_color=2131296304;
        public static final int text_list_separator_color=2131296306;
        public static final int text_missed_color=2131296307;
        public static final int text_social_network_status_color=2131296305;
        public static final int title_color=2131296342;
        public static final int toolbar_text_normal=2131296269;
        public static final int translucent_blue_light=2131296256;
        public static final int transparent=2131296263;
        public static final int view_contact_list_item_name=2131296270;
        public static final int window_background=2131296272;
    }
    public static final class dimen {
        public static final int chat_contact_message_margin_left=2131361798;
        public static final int chat_contact_name_lenght_with_unread=2131361799;
        public static final int chat_contact_name_lenght_without_unread=2131361800;
        public static final int contact_card_activity_unread_event_left_margin_chat=2131361815;
        public static final int contact_card_activity_unread_event_left_margin_no_chat=2131361814;
        public static final int contact_list_header_filter_text=2131361817;
        public static final int contact_list_name_padding_left_with_status_size=2131361802;
        public static final int contact_list_name_padding_left_without_status_size=2131361801;
        public static final int contact_point_panel_pad_divider_height=2131361805;
        public static final int contact_point_panel_pad_item_height=2131361806;
        public static final int contact_point_panel_pad_list_bottom_margin=2131361807;
        public static final int contact_view_item_with_separator=2131361803;
        public static final int contact_view_item_without_separator=2131361804;
        public static final int event_list_item_divider_height=2131361810;
        public static final int event_list_item_height=2131361808;
        public static final int event_list_item_invite_additional_height=2131361809;
        public static final int event_list_item_separator_height=2131361811;
        public static final int main_activity_unread_event_left_margin_chat=2131361813;
        public static final int main_activity_unread_event_left_margin_no_chat=2131361812;
        public static final int main_menu_item_height=2131361818;
        public static final int text_add_photo=2131361816;
        public static final int text_large=2131361793;
        public static final int text_large_min=2131361794;
        public static final int text_medium=2131361795;
        public static final int text_small=2131361796;
        public static final int text_xlarge=2131361792;
        public static final int text_xsmall=2131361797;
    }
    public static final class drawable {
        public static final int about=2130837504;
        public static final int about_logo=2130837505;
        public static final int action_contact_alert_bck=2130837506;
        public static final int action_contact_bck=2130837507;
        public static final int action_item_bck=2130837508;
        public static final int activity_call_in=2130837509;
        public static final int activity_call_in_normal=2130837510;
        public static final int activity_call_missed=2130837511;
        public static final int activity_call_missed_normal=2130837512;
        public static final int activity_call_out=2130837513;
        public static final int activity_call_out_normal=2130837514;
        public static final int activity_in_pressed=2130837515;
        public static final int activity_out_pressed=2130837516;
        public static final int activity_pad_sn=2130837517;
        public static final int activity_sn=2130837518;
        public static final int activity_sn_normal=2130837519;
        public static final int activity_text_in=2130837520;
        public static final int activity_text_in_normal=2130837521;
        public static final int activity_text_out=2130837522;
        public static final int activity_text_out_normal=2130837523;
        public static final int add_photo_on=2130837524;
        public static final int arrow_down=2130837525;
        public static final int arrow_down_grey_normal=2130837526;
        public static final int arrow_down_tap_grey_normal=2130837527;
        public static final int arrow_down_tap_white_normal=2130837528;
        public static final int arrow_down_tap_white_pressed=2130837529;
        public static final int arrow_down_tap_white_selected=2130837530;
        public static final int arrow_down_white_normal=2130837531;
        public static final int arrow_down_white_pressed=2130837532;
        public static final int arrow_down_white_selected=2130837533;
        public static final int arrow_white=2130837534;
        public static final int arrow_white_normal=2130837535;
        public static final int arrow_white_pressed=2130837536;
        public static final int arrow_white_selected=2130837537;
        public static final int attach_picture=2130837538;
        public static final int attach_picture_normal=2130837539;
        public static final int attach_picture_pressed=2130837540;
        public static final int availability_away=2130837541;
        public static final int availability_busy=2130837542;
        public static final int availability_contactme=2130837543;
        public static final int availability_invisible=2130837544;
        public static final int availability_offline=2130837545;
        public static final int availability_online=2130837546;
        public static final int avatar_60_01=2130837547;
        public static final int avatar_60_02=2130837548;
        public static final int avatar_60_03=2130837549;
        public static final int avatar_60_04=2130837550;
        public static final int avatar_60_05=2130837551;
        public static final int avatar_60_06=2130837552;
        public static final int avatar_60_07=2130837553;
        public static final int avatar_60_08=2130837554;
        public static final int avatar_60_09=2130837555;
        public static final int avatar_60_10=2130837556;
        public static final int avatar_60_11=2130837557;
        public static final int avatar_60_12=2130837558;
        public static final int avatar_60_13=2130837559;
        public static final int avatar_60_14=2130837560;
        public static final int avatar_60_15=2130837561;
        public static final int avatar_60_16=2130837562;
        public static final int avatar_60_17=2130837563;
        public static final int avatar_60_18=2130837564;
        public static final int avatar_60_19=2130837565;
        public static final int avatar_60_20=2130837566;
        public static final int avatar_cercle_other=2130837567;
        public static final int avatar_default_facebook=2130837568;
        public static final int avatar_default_man_128=2130837569;
        public static final int avatar_default_man_60=2130837570;
        public static final int avatar_default_twitter=2130837571;
        public static final int avatar_offline_big=2130837572;
        public static final int avatars32x32_me=2130837573;
        public static final int background1=2130837574;
        public static final int bt1=2130837575;
        public static final int bt1_disabled=2130837576;
        public static final int bt1_icon_add=2130837577;
        public static final int bt1_icon_dialer=2130837578;
        public static final int bt1_icon_dialer_collapse=2130837579;
        public static final int bt1_icon_dialer_expand=2130837580;
        public static final int bt1_icon_erase=2130837581;
        public static final int bt1_icon_refresh=2130837582;
        public static final int bt1_icon_save=2130837583;
        public static final int bt1_icon_save_disabled=2130837584;
        public static final int bt1_normal=2130837585;
        public static final int bt1_pressed=2130837586;
        public static final int bt2=2130837587;
        public static final int bt2_normal=2130837588;
        public static final int bt2_pressed=2130837589;
        public static final int bt3_bckg=2130837590;
        public static final int bt_dial=2130837591;
        public static final int bt_dial_normal=2130837592;
        public static final int bt_dial_pressed=2130837593;
        public static final int bt_status_drop=2130837594;
        public static final int bt_status_drop_normal=2130837595;
        public static final int bt_status_drop_pressed=2130837596;
        public static final int btn_call=2130837597;
        public static final int btn_check_off=2130837598;
        public static final int btn_check_on=2130837599;
        public static final int btn_com_action1_disabled=2130837600;
        public static final int btn_com_action1_normal=2130837601;
        public static final int btn_com_action1_pressed=2130837602;
        public static final int btn_com_action2_disabled=2130837603;
        public static final int btn_com_action2_normal=2130837604;
        public static final int btn_com_action2_pressed=2130837605;
        public static final int btn_com_bottom2_disabled=2130837606;
        public static final int btn_com_bottom2_normal=2130837607;
        public static final int btn_com_bottom2_pressed=2130837608;
        public static final int btn_com_bottom3_normal=2130837609;
        public static final int btn_com_bottom3_pressed=2130837610;
        public static final int btn_dial=2130837611;
        public static final int btn_dial_delete=2130837612;
        public static final int btn_dial_delete_activated=2130837613;
        public static final int btn_dial_delete_active=2130837614;
        public static final int btn_dial_delete_normal=2130837615;
        public static final int btn_dial_delete_pressed=2130837616;
        public static final int btn_dial_delete_selected=2130837617;
        public static final int btn_dial_normal=2130837618;
        public static final int btn_dial_pressed=2130837619;
        public static final int btn_dial_selected=2130837620;
        public static final int btn_dial_textfield=2130837621;
        public static final int btn_dial_textfield_activated=2130837622;
        public static final int btn_dial_textfield_active=2130837623;
        public static final int btn_dial_textfield_normal=2130837624;
        public static final int btn_dial_textfield_pressed=2130837625;
        public static final int btn_dial_textfield_selected=2130837626;
        public static final int btn_email=2130837627;
        public static final int btn_msg=2130837628;
        public static final int btn_navbar=2130837629;
        public static final int btn_photo=2130837630;
        public static final int btn_search=2130837631;
        public static final int btn_search_normal=2130837632;
        public static final int btn_search_pressed=2130837633;
        public static final int btn_search_selected=2130837634;
        public static final int button=2130837635;
        public static final int button1_click_center=2130837636;
        public static final int button1_click_left=2130837637;
        public static final int button1_click_right=2130837638;
        public static final int button1_off_center=2130837639;
        public static final int button1_off_left=2130837640;
        public static final int button1_off_right=2130837641;
        public static final int button1_on_center=2130837642;
        public static final int button1_on_left=2130837643;
        public static final int button1_on_right=2130837644;
        public static final int button_background=2130837645;
        public static final int button_normal=2130837646;
        public static final int button_pressed=2130837647;
        public static final int camera_switch=2130837648;
        public static final int camera_switch_normal=2130837649;
        public static final int camera_switch_pressed=2130837650;
        public static final int camera_switch_selected=2130837651;
        public static final int chat_first_use_illus=2130837652;
        public static final int chat_msg_notif=2130837653;
        public static final int clickable_zone_bck=2130837654;
        public static final int collapse_arrow_normal=2130837655;
        public static final int collapse_arrow_pressed=2130837656;
        public static final int color_normal=2130837657;
        public static final int color_pressed=2130837658;
        public static final int color_selected=2130837659;
        public static final int comment_bubble=2130837660;
        public static final int contact_card_separator=2130837661;
        public static final int contact_edit_delete=2130837662;
        public static final int contact_edit_text_plus=2130837663;
        public static final int contact_pad_btn_bottom_bckg=2130837664;
        public static final int contact_pad_btn_top_bckg=2130837665;
        public static final int contact_pad_clickable_bck=2130837666;
        public static final int contact_pad_expand_arrow=2130837667;
        public static final int contact_point_panel_btn_collapse_bckg=2130837668;
        public static final int contact_point_panel_collapse_arrow=2130837669;
        public static final int contact_point_panel_list_item_bck=2130837670;
        public static final int crop_handle=2130837671;
        public static final int crop_zone=2130837672;
        public static final int delete=2130837673;
        public static final int dial_num_0=2130837674;
        public static final int dial_num_1=2130837675;
        public static final int dial_num_2=2130837676;
        public static final int dial_num_3=2130837677;
        public static final int dial_num_4=2130837678;
        public static final int dial_num_5=2130837679;
        public static final int dial_num_6=2130837680;
        public static final int dial_num_7=2130837681;
        public static final int dial_num_8=2130837682;
        public static final int dial_num_9=2130837683;
        public static final int dial_num_pound=2130837684;
        public static final int dial_num_star=2130837685;
        public static final int dialer_background=2130837686;
        public static final int dialog_box=2130837687;
        public static final int dialog_full_dark=2130837688;
        public static final int dialog_search_and_dial_tip_illus1=2130837689;
        public static final int dialog_search_and_dial_tip_illus2=2130837690;
        public static final int drop_down_bckg_normal=2130837691;
        public static final int drop_down_bckg_pressed=2130837692;
        public static final int expand_arrow_disabled=2130837693;
        public static final int expand_arrow_normal=2130837694;
        public static final int expand_arrow_pressed=2130837695;
        public static final int expanded_arrow_normal=2130837696;
        public static final int expanded_arrow_pressed=2130837697;
        public static final int expander_ic_expandablelistview=2130837698;
        public static final int expander_ic_expandablelistview_maximized=2130837699;
        public static final int expander_ic_expandablelistview_minimized=2130837700;
        public static final int favorite_flag_normal=2130837701;
        public static final int favorite_flag_selected=2130837702;
        public static final int favorite_off_click=2130837703;
        public static final int favorite_off_normal=2130837704;
        public static final int favorite_off_off=2130837705;
        public static final int favorite_off_on=2130837706;
        public static final int favorite_off_pressed=2130837707;
        public static final int favorite_off_selected=2130837708;
        public static final int favorite_on_click=2130837709;
        public static final int favorite_on_normal=2130837710;
        public static final int favorite_on_off=2130837711;
        public static final int favorite_on_on=2130837712;
        public static final int favorite_on_pressed=2130837713;
        public static final int favorite_on_selected=2130837714;
        public static final int filter_arrow=2130837715;
        public static final int floating_button_bar_plate=2130837716;
        public static final int header_bar_bckg=2130837717;
        public static final int header_contact_bckg=2130837718;
        public static final int header_sync_progress=2130837719;
        public static final int ic_default_number=2130837720;
        public static final int ic_delete_phone_number=2130837721;
        public static final int ic_delete_phone_number_blk=2130837722;
        public static final int ic_delete_phone_number_wht=2130837723;
        public static final int ic_dial_number=2130837724;
        public static final int ic_dial_number_blk=2130837725;
        public static final int ic_dial_number_wht=2130837726;
        public static final int ic_launcher_contacts=2130837727;
        public static final int icon=2130837728;
        public static final int icon_chat_notif=2130837729;
        public static final int icon_com_action_call_disabled=2130837730;
        public static final int icon_com_action_call_normal=2130837731;
        public static final int icon_com_action_call_pressed=2130837732;
        public static final int icon_com_action_email_disabled=2130837733;
        public static final int icon_com_action_email_normal=2130837734;
        public static final int icon_com_action_email_pressed=2130837735;
        public static final int icon_com_action_text_disabled=2130837736;
        public static final int icon_com_action_text_normal=2130837737;
        public static final int icon_com_action_text_pressed=2130837738;
        public static final int icon_medium_bebo=2130837739;
        public static final int icon_medium_facebook=2130837740;
        public static final int icon_medium_flickr=2130837741;
        public static final int icon_medium_gmail=2130837742;
        public static final int icon_medium_hi5=2130837743;
        public static final int icon_medium_linkedin=2130837744;
        public static final int icon_medium_msn=2130837745;
        public static final int icon_medium_myspace=2130837746;
        public static final int icon_medium_orkut=2130837747;
        public static final int icon_medium_photo_album=2130837748;
        public static final int icon_medium_photo_avatar=2130837749;
        public static final int icon_medium_photo_take=2130837750;
        public static final int icon_medium_picasa=2130837751;
        public static final int icon_medium_profile=2130837752;
        public static final int icon_medium_rcs=2130837753;
        public static final int icon_medium_skyrock=2130837754;
        public static final int icon_medium_twitter=2130837755;
        public static final int icon_medium_vimeo=2130837756;
        public static final int icon_medium_windows_live=2130837757;
        public static final int icon_medium_yahoo=2130837758;
        public static final int icon_medium_youtube=2130837759;
        public static final int icon_more_birthday=2130837760;
        public static final int icon_more_history=2130837761;
        public static final int icon_more_most_called=2130837762;
        public static final int icon_more_settings=2130837763;
        public static final int icon_more_voicemail=2130837764;
        public static final int icon_phone=2130837765;
        public static final int icon_settings_normal=2130837766;
        public static final int icon_small_bebo=2130837767;
        public static final int icon_small_birthday=2130837768;
        public static final int icon_small_call_incoming=2130837769;
        public static final int icon_small_call_missed=2130837770;
        public static final int icon_small_call_outgoing=2130837771;
        public static final int icon_small_default_email=2130837772;
        public static final int icon_small_facebook=2130837773;
        public static final int icon_small_flickr=2130837774;
        public static final int icon_small_gmail=2130837775;
        public static final int icon_small_hi5=2130837776;
        public static final int icon_small_home=2130837777;
        public static final int icon_small_linkedin=2130837778;
        public static final int icon_small_mobile=2130837779;
        public static final int icon_small_msn=2130837780;
        public static final int icon_small_myspace=2130837781;
        public static final int icon_small_note=2130837782;
        public static final int icon_small_orkut=2130837783;
        public static final int icon_small_phonebook=2130837784;
        public static final int icon_small_picasa=2130837785;
        public static final int icon_small_profile=2130837786;
        public static final int icon_small_rcs=2130837787;
        public static final int icon_small_skyrock=2130837788;
        public static final int icon_small_sms_received=2130837789;
        public static final int icon_small_sms_sent=2130837790;
        public static final int icon_small_sms_unread=2130837791;
        public static final int icon_small_twitter=2130837792;
        public static final int icon_small_vimeo=2130837793;
        public static final int icon_small_website=2130837794;
        public static final int icon_small_windows_live=2130837795;
        public static final int icon_small_work=2130837796;
        public static final int icon_small_yahoo=2130837797;
        public static final int icon_small_youtube=2130837798;
        public static final int icon_sms_24=2130837799;
        public static final int icon_status_bar=2130837800;
        public static final int icon_status_bar_warning=2130837801;
        public static final int icon_sync_normal=2130837802;
        public static final int icon_very_small_bebo=2130837803;
        public static final int icon_very_small_birthday=2130837804;
        public static final int icon_very_small_call_incoming=2130837805;
        public static final int icon_very_small_call_missed=2130837806;
        public static final int icon_very_small_call_outgoing=2130837807;
        public static final int icon_very_small_facebook=2130837808;
        public static final int icon_very_small_flickr=2130837809;
        public static final int icon_very_small_gmail=2130837810;
        public static final int icon_very_small_hi5=2130837811;
        public static final int icon_very_small_linkedin=2130837812;
        public static final int icon_very_small_msn=2130837813;
        public static final int icon_very_small_myspace=2130837814;
        public static final int icon_very_small_orkut=2130837815;
        public static final int icon_very_small_picasa=2130837816;
        public static final int icon_very_small_profile=2130837817;
        public static final int icon_very_small_rcs=2130837818;
        public static final int icon_very_small_skyrock=2130837819;
        public static final int icon_very_small_sms_received=2130837820;
        public static final int icon_very_small_sms_sent=2130837821;
        public static final int icon_very_small_sms_unread=2130837822;
        public static final int icon_very_small_twitter=2130837823;
        public static final int icon_very_small_vimeo=2130837824;
        public static final int icon_very_small_windows_live=2130837825;
        public static final int icon_very_small_yahoo=2130837826;
        public static final int icon_very_small_youtube=2130837827;
        public static final int icon_video_end=2130837828;
        public static final int icon_video_hangup=2130837829;
        public static final int icon_video_start=2130837830;
        public static final int icon_videocall_notif=2130837831;
        public static final int icon_videocall_overlay=2130837832;
        public static final int illus_import_facebook=2130837833;
        public static final int illus_import_linkedin=2130837834;
        public static final int illus_import_myspace=2130837835;
        public static final int illus_import_skyrock=2130837836;
        public static final int illus_import_twitter=2130837837;
        public static final int illus_import_yahoo=2130837838;
        public static final int illus_match_facebook=2130837839;
        public static final int illus_match_linkedin=2130837840;
        public static final int illus_match_myspace=2130837841;
        public static final int illus_match_skyrock=2130837842;
        public static final int illus_match_twitter=2130837843;
        public static final int illus_match_yahoo=2130837844;
        public static final int illus_sn=2130837845;
        public static final int less_1=2130837846;
        public static final int less_2=2130837847;
        public static final int less_3=2130837848;
        public static final int less_4=2130837849;
        public static final int less_5=2130837850;
        public static final int list_bck=2130837851;
        public static final int list_bck_even=2130837852;
        public static final int list_bck_hyperavailable=2130837853;
        public static final int list_bck_odd=2130837854;
        public static final int list_item_color=2130837855;
        public static final int list_item_subtext_color=2130837856;
        public static final int list_item_text_color=2130837857;
        public static final int list_separator=2130837858;
        public static final int list_separator_chat_off=2130837859;
        public static final int list_separator_chat_on=2130837860;
        public static final int loader1=2130837861;
        public static final int loader10=2130837862;
        public static final int loader11=2130837863;
        public static final int loader12=2130837864;
        public static final int loader2=2130837865;
        public static final int loader3=2130837866;
        public static final int loader4=2130837867;
        public static final int loader5=2130837868;
        public static final int loader6=2130837869;
        public static final int loader7=2130837870;
        public static final int loader8=2130837871;
        public static final int loader9=2130837872;
        public static final int logo_company=2130837873;
        public static final int m_nav_activity_normal=2130837874;
        public static final int m_nav_activity_pressed=2130837875;
        public static final int m_nav_activity_selected=2130837876;
        public static final int m_nav_chat_normal=2130837877;
        public static final int m_nav_chat_pressed=2130837878;
        public static final int m_nav_chat_selected=2130837879;
        public static final int m_nav_contacts_normal=2130837880;
        public static final int m_nav_contacts_pressed=2130837881;
        public static final int m_nav_contacts_selected=2130837882;
        public static final int m_nav_counter_bckg=2130837883;
        public static final int m_nav_details_normal=2130837884;
        public static final int m_nav_details_pressed=2130837885;
        public static final int m_nav_details_selected=2130837886;
        public static final int m_nav_highlight=2130837887;
        public static final int m_nav_more_normal=2130837888;
        public static final int m_nav_more_pressed=2130837889;
        public static final int m_nav_more_selected=2130837890;
        public static final int m_nav_pad_normal=2130837891;
        public static final int m_nav_pad_pressed=2130837892;
        public static final int m_nav_pad_selected=2130837893;
        public static final int m_nav_profiles_normal=2130837894;
        public static final int m_nav_profiles_pressed=2130837895;
        public static final int m_nav_profiles_selected=2130837896;
        public static final int m_nav_status_normal=2130837897;
        public static final int m_nav_status_pressed=2130837898;
        public static final int m_nav_status_selected=2130837899;
        public static final int main_nav_bckg=2130837900;
        public static final int menu_about=2130837901;
        public static final int menu_add=2130837902;
        public static final int menu_clear_notif=2130837903;
        public static final int menu_delete=2130837904;
        public static final int menu_disconnect=2130837905;
        public static final int menu_display_group=2130837906;
        public static final int menu_edit=2130837907;
        public static final int menu_edit_picture=2130837908;
        public static final int menu_help=2130837909;
        public static final int menu_my_social_networks=2130837910;
        public static final int menu_pref=2130837911;
        public static final int menu_profile=2130837912;
        public static final int menu_profile_picture=2130837913;
        public static final int menu_refresh_now=2130837914;
        public static final int menu_refresh_status=2130837915;
        public static final int menu_remove=2130837916;
        public static final int menu_send_message=2130837917;
        public static final int menu_send_vcard=2130837918;
        public static final int menu_set_availability=2130837919;
        public static final int menu_set_profile=2130837920;
        public static final int menu_view_contact=2130837921;
        public static final int menu_view_details=2130837922;
        public static final int minor_navigator_bg=2130837923;
        public static final int more_arrow=2130837924;
        public static final int more_arrow_normal=2130837925;
        public static final int more_arrow_pressed=2130837926;
        public static final int more_arrow_selected=2130837927;
        public static final int most_1=2130837928;
        public static final int most_2=2130837929;
        public static final int most_3=2130837930;
        public static final int most_4=2130837931;
        public static final int most_5=2130837932;
        public static final int most_6=2130837933;
        public static final int my_arrow=2130837934;
        public static final int my_arrow_default=2130837935;
        public static final int my_arrow_disabled=2130837936;
        public static final int my_arrow_pressed=2130837937;
        public static final int my_arrow_selected=2130837938;
        public static final int my_button_bckg=2130837939;
        public static final int my_button_disabled=2130837940;
        public static final int my_button_normal=2130837941;
        public static final int my_button_pressed=2130837942;
        public static final int my_button_selected=2130837943;
        public static final int picto_avatar_library=2130837944;
        public static final int picto_map_click=2130837945;
        public static final int picto_map_off=2130837946;
        public static final int picto_map_on=2130837947;
        public static final int picto_photos_contact=2130837948;
        public static final int picto_take_picture=2130837949;
        public static final int popup_top_dark=2130837950;
        public static final int profile_photo_bck=2130837951;
        public static final int profile_photo_bck_normal=2130837952;
        public static final int profile_photo_bck_pressed=2130837953;
        public static final int profile_photo_bck_selected=2130837954;
        public static final int profile_text_bck=2130837955;
        public static final int progress_bar_horizontal=2130837956;
        public static final int radio_button=2130837957;
        public static final int radio_button_off=2130837958;
        public static final int radio_button_off_disabled=2130837959;
        public static final int radio_button_off_normal=2130837960;
        public static final int radio_button_off_pressed=2130837961;
        public static final int radio_button_off_selected=2130837962;
        public static final int radio_button_on=2130837963;
        public static final int radio_button_on_disabled=2130837964;
        public static final int radio_button_on_normal=2130837965;
        public static final int radio_button_on_pressed=2130837966;
        public static final int radio_button_on_selected=2130837967;
        public static final int screen_background_black=2130838020;
        public static final int scroll_indicator_bottom=2130837968;
        public static final int scroll_indicator_top=2130837969;
        public static final int scroller=2130837970;
        public static final int shape_action_item=2130837971;
        public static final int shape_action_item_pressed=2130837972;
        public static final int shape_action_item_selected=2130837973;
        public static final int shape_background=2130837974;
        public static final int shape_contact_pad_divider=2130837975;
        public static final int shape_contact_point_panel_list_divider=2130837976;
        public static final int shape_contact_point_panel_list_item=2130837977;
        public static final int shape_header_bck=2130837978;
        public static final int shape_header_text_bck=2130837979;
        public static final int shape_list_divider=2130837980;
        public static final int shape_list_item=2130837981;
        public static final int shape_list_item_hyperavailable=2130837982;
        public static final int shape_list_item_pressed=2130837983;
        public static final int shape_list_item_selected=2130837984;
        public static final int shape_progress_bar_background=2130837985;
        public static final int shape_text_normal=2130837986;
        public static final int shape_text_pressed=2130837987;
        public static final int shape_text_selected=2130837988;
        public static final int skyrock_login_icon=2130837989;
        public static final int sn_add=2130837990;
        public static final int sn_add_normal=2130837991;
        public static final int sn_add_pressed=2130837992;
        public static final int status_first_use_illus=2130837993;
        public static final int status_icon_availability_away=2130837994;
        public static final int status_icon_availability_busy=2130837995;
        public static final int status_icon_availability_contactme=2130837996;
        public static final int status_icon_availability_invisible=2130837997;
        public static final int status_icon_availability_offline=2130837998;
        public static final int status_icon_availability_online=2130837999;
        public static final int status_icon_birthday=2130838000;
        public static final int status_icon_msg_chat=2130838001;
        public static final int status_notification=2130838002;
        public static final int sym_action_call=2130838003;
        public static final int sym_action_email=2130838004;
        public static final int text_bck=2130838005;
        public static final int text_btn_navbar=2130838006;
        public static final int text_field=2130838007;
        public static final int text_field_normal=2130838008;
        public static final int text_field_pressed=2130838009;
        public static final int text_field_selected=2130838010;
        public static final int text_field_transparent=2130838011;
        public static final int text_plus=2130838012;
        public static final int title_bck=2130838013;
        public static final int title_normal=2130838014;
        public static final int title_pressed=2130838015;
        public static final int title_selected=2130838016;
        public static final int translucent_background=2130838021;
        public static final int transparent_background=2130838022;
        public static final int vertical_divider=2130838017;
        public static final int warning=2130838018;
        public static final int wd_border_bg=2130838019;
    }
    public static final class id {
        public static final int RadioGroupAction=2131230837;
        public static final int RadioGroupDown=2131230841;
        public static final int about_logo=2131230729;
        public static final int account_api_url=2131231075;
        public static final int account_api_url_text=2131231074;
        public static final int account_form=2131231066;
        public static final int account_login=2131231069;
        public static final int account_login_text=2131231068;
        public static final int account_password=2131231071;
        public static final int account_password_text=2131231070;
        public static final int account_title=2131231067;
        public static final int account_url=2131231073;
        public static final int account_url_text=2131231072;
        public static final int addMore=2131230908;
        public static final int add_details=2131231028;
        public static final int alert_icon=2131230761;
        public static final int alert_text=2131230760;
        public static final int app_name=2131230730;
        public static final int app_version=2131230731;
        public static final int arrow=2131230943;
        public static final int background_match_button_cancel=2131231163;
        public static final int background_match_button_ok=2131231162;
        public static final int background_match_intro=2131231157;
        public static final int background_match_intro_header=2131231159;
        public static final int background_match_intro_illus=2131231160;
        public static final int background_match_intro_text=2131231161;
        public static final int backspace=2131230889;
        public static final int bad_account_msg=2131230990;
        public static final int banner=2131230904;
        public static final int bottom=2131230721;
        public static final int bubbleText=2131230859;
        public static final int bubbleTextLeft=2131230975;
        public static final int bubbleTextRight=2131230977;
        public static final int button=2131231034;
        public static final int buttonAccept=2131230934;
        public static final int buttonBar=2131230951;
        public static final int buttonCancel=2131230953;
        public static final int buttonConnect=2131231051;
        public static final int buttonCreate=2131231172;
        public static final int buttonDelete=2131231174;
        public static final int buttonDeleteAll=2131231178;
        public static final int buttonIgnore=2131230936;
        public static final int buttonInvite=2131230962;
        public static final int buttonLogin=2131231059;
        public static final int buttonOk=2131230952;
        public static final int buttonPostPicture=2131231180;
        public static final int buttonPostStatus=2131231179;
        public static final int buttonRefresh=2131230923;
        public static final int buttonRefreshAll=2131231177;
        public static final int buttonRegister=2131231057;
        public static final int buttonReject=2131230935;
        public static final int buttonTest=2131231182;
        public static final int buttonTest001=2131231175;
        public static final int buttonUpdate=2131231173;
        public static final int buttonUpdateProfilePhoto=2131231181;
        public static final int button_add=2131230877;
        public static final int button_add_details=2131231029;
        public static final int button_availability=2131231230;
        public static final int button_back=2131231246;
        public static final int button_bar=2131231033;
        public static final int button_bar_next=2131231094;
        public static final int button_left=2131230995;
        public static final int button_negative=2131231046;
        public static final int button_next=2131231095;
        public static final int button_picture=2131231234;
        public static final int button_positive=2131231045;
        public static final int button_post=2131231187;
        public static final int button_repost=2131231184;
        public static final int button_right=2131230997;
        public static final int button_share=2131231235;
        public static final int buttondayfriday=2131231089;
        public static final int buttondaymonday=2131231084;
        public static final int buttondaysaturday=2131231090;
        public static final int buttondaysunday=2131231091;
        public static final int buttondaythursday=2131231088;
        public static final int buttondaytuesday=2131231086;
        public static final int buttondaywednesday=2131231087;
        public static final int buttonmodeatchanges=2131231113;
        public static final int buttonmodedaily=2131231100;
        public static final int buttonmodemanual=2131231098;
        public static final int buttonmodemonthly=2131231108;
        public static final int buttonmodeweekly=2131231103;
        public static final int call=2131231037;
        public static final int camera_preview=2131230764;
        public static final int cancel_sync=2131231063;
        public static final int center=2131230726;
        public static final int center_horizontal=2131230725;
        public static final int center_layout=2131230823;
        public static final int center_vertical=2131230724;
        public static final int chat_first_use_illus=2131230960;
        public static final int check=2131230755;
        public static final int checkbox=2131231137;
        public static final int coming_soon=2131231040;
        public static final int commentCount=2131231190;
        public static final int communicationDetails=2131230845;
        public static final int company_logo=2131230735;
        public static final int connection_layout=2131230782;
        public static final int contactName=2131230929;
        public static final int contactPhoto=2131231171;
        public static final int contactPicture=2131230927;
        public static final int contact_availability=2131230775;
        public static final int contact_edit_add_more=2131230802;
        public static final int contact_edit_city=2131230809;
        public static final int contact_edit_company=2131230806;
        public static final int contact_edit_container_emails=2131230798;
        public static final int contact_edit_container_organizations=2131230800;
        public static final int contact_edit_container_other=2131230801;
        public static final int contact_edit_container_phones=2131230797;
        public static final int contact_edit_container_postals=2131230799;
        public static final int contact_edit_country=2131230811;
        public static final int contact_edit_data=2131230803;
        public static final int contact_edit_delete=2131230804;
        public static final int contact_edit_editors=2131230789;
        public static final int contact_edit_first_name=2131230795;
        public static final int contact_edit_header=2131230790;
        public static final int contact_edit_header_account_name=2131230792;
        public static final int contact_edit_header_account_type=2131230791;
        public static final int contact_edit_last_name=2131230796;
        public static final int contact_edit_photo=2131230793;
        public static final int contact_edit_position=2131230807;
        public static final int contact_edit_section_title=2131230812;
        public static final int contact_edit_street=2131230808;
        public static final int contact_edit_title=2131230794;
        public static final int contact_edit_type=2131230805;
        public static final int contact_edit_zipcode=2131230810;
        public static final int contact_favorite=2131230747;
        public static final int contact_home_addr=2131231014;
        public static final int contact_icon=2131230744;
        public static final int contact_list=2131230947;
        public static final int contact_list_layout=2131230946;
        public static final int contact_mobile_email=2131231009;
        public static final int contact_name=2131230745;
        public static final int contact_note=2131231026;
        public static final int contact_pad_address=2131230854;
        public static final int contact_pad_birthday=2131230852;
        public static final int contact_pad_button_action=2131230861;
        public static final int contact_pad_button_call=2131230838;
        public static final int contact_pad_button_call_down=2131230842;
        public static final int contact_pad_button_email=2131230840;
        public static final int contact_pad_button_email_down=2131230844;
        public static final int contact_pad_button_icon=2131230860;
        public static final int contact_pad_button_invitation=2131230846;
        public static final int contact_pad_button_send_location=2131230848;
        public static final int contact_pad_button_text=2131230839;
        public static final int contact_pad_button_text_down=2131230843;
        public static final int contact_pad_button_type=2131230862;
        public static final int contact_pad_clickable_text1=2131230857;
        public static final int contact_pad_clickable_text2=2131230858;
        public static final int contact_pad_weburl=2131230850;
        public static final int contact_picker_item_create_contact=2131230868;
        public static final int contact_point_layout=2131230856;
        public static final int contact_point_panel_close_button=2131230855;
        public static final int contact_point_panel_title=2131230872;
        public static final int contact_text=2131230746;
        public static final int contact_title_addresses=2131231013;
        public static final int contact_title_email_addresses=2131231008;
        public static final int contact_title_info=2131231020;
        public static final int contact_title_phone_number=2131231003;
        public static final int contact_view=2131230743;
        public static final int contact_website=2131231024;
        public static final int contact_work_addr=2131231016;
        public static final int contact_work_email=2131231011;
        public static final int contact_work_phone_number=2131231006;
        public static final int contacts_list=2131230758;
        public static final int container=2131230817;
        public static final int context_menu_header=2131230886;
        public static final int context_menu_text=2131230887;
        public static final int contextualInfo=2131230930;
        public static final int conv_field=2131230788;
        public static final int conv_root=2131230786;
        public static final int conv_send=2131230787;
        public static final int conversation_layout=2131230778;
        public static final int conversation_list=2131230780;
        public static final int conversation_send_message_layout=2131230779;
        public static final int count=2131230931;
        public static final int cropZoneCircle=2131230957;
        public static final int cropZoneSquare=2131230956;
        public static final int data=2131230879;
        public static final int data2=2131230911;
        public static final int data3=2131230916;
        public static final int data4=2131230919;
        public static final int date=2131230820;
        public static final int dateTime=2131230932;
        public static final int date_picker=2131231079;
        public static final int delete=2131230910;
        public static final int delete2=2131230912;
        public static final int delete3=2131230917;
        public static final int delete4=2131230920;
        public static final int details=2131230970;
        public static final int dialpad=2131230739;
        public static final int digits=2131230888;
        public static final int discardButton=2131230941;
        public static final int displayname=2131230921;
        public static final int divider=2131230926;
        public static final int divider1=2131231101;
        public static final int divider2=2131231104;
        public static final int divider3=2131231109;
        public static final int divider4=2131231114;
        public static final int dropdown_button=2131230903;
        public static final int dropdown_container=2131230901;
        public static final int dropdown_layout=2131230900;
        public static final int dropdown_view=2131230902;
        public static final int editText=2131231176;
        public static final int editTextConfirmPassword=2131231048;
        public static final int editTextContactPoint=2131230949;
        public static final int editTextNickname=2131231047;
        public static final int editTextPassword=2131230950;
        public static final int edit_comment=2131231186;
        public static final int edit_layout=2131231185;
        public static final int edit_status=2131231236;
        public static final int eight=2131230895;
        public static final int event_icon=2131230938;
        public static final int event_item=2131230814;
        public static final int event_text=2131230939;
        public static final int events_list_event=2131230937;
        public static final int filter_text=2131230829;
        public static final int five=2131230892;
        public static final int form=2131230948;
        public static final int four=2131230891;
        public static final int friendPhoto=2131230874;
        public static final int friendPhotoDefault=2131231188;
        public static final int handle=2131230958;
        public static final int header=2131230728;
        public static final int headerTitle=2131230813;
        public static final int header_layout=2131230727;
        public static final int header_textview=2131231183;
        public static final int header_top=2131230759;
        public static final int hide_keypad=2131231036;
        public static final int history_added_device=2131231205;
        public static final int history_added_server=2131231225;
        public static final int history_added_text=2131231203;
        public static final int history_contact=2131231195;
        public static final int history_date=2131231199;
        public static final int history_date_text=2131231197;
        public static final int history_deleted_device=2131231211;
        public static final int history_deleted_server=2131231227;
        public static final int history_deleted_text=2131231209;
        public static final int history_device=2131231222;
        public static final int history_duration=2131231218;
        public static final int history_duration_text=2131231216;
        public static final int history_item=2131231221;
        public static final int history_list=2131231212;
        public static final int history_modified_device=2131231208;
        public static final int history_modified_server=2131231226;
        public static final int history_modified_text=2131231206;
        public static final int history_server=2131231223;
        public static final int history_size=2131231220;
        public static final int history_size_text=2131231219;
        public static final int history_status=2131231202;
        public static final int history_status_text=2131231200;
        public static final int history_type=2131231215;
        public static final int history_type_text=2131231213;
        public static final int icon=2131230757;
        public static final int icon_chat_notif=2131230882;
        public static final int icon_tick=2131230870;
        public static final int im_contact_list=2131230880;
        public static final int image=2131230955;
        public static final int import_button_all=2131231168;
        public static final int import_button_none=2131231170;
        public static final int import_button_select=2131231169;
        public static final int import_intro=2131231158;
        public static final int import_intro_header=2131231164;
        public static final int import_intro_illus=2131231166;
        public static final int import_intro_text1=2131231165;
        public static final int import_intro_text2=2131231167;
        public static final int import_text=2131231060;
        public static final int indeterminateProgressBar=2131231052;
        public static final int intro=2131231144;
        public static final int invitation=2131230933;
        public static final int invitation_button=2131230959;
        public static final int invite_layout=2131230783;
        public static final int item_mode_at_changes=2131231112;
        public static final int item_mode_daily=2131231099;
        public static final int item_mode_manual=2131231097;
        public static final int item_mode_monthly=2131231107;
        public static final int item_mode_weekly=2131231102;
        public static final int label=2131230909;
        public static final int lastname=2131230906;
        public static final int latestStatus=2131230835;
        public static final int layout_action_button=2131230973;
        public static final int left=2131230722;
        public static final int licence=2131230733;
        public static final int licence_jtwitter_link=2131230734;
        public static final int licence_layout=2131230732;
        public static final int link=2131230965;
        public static final int linkButton=2131230834;
        public static final int link_text1=2131230966;
        public static final int list=2131230907;
        public static final int list1=2131230867;
        public static final int list_divider=2131230967;
        public static final int list_header=2131230833;
        public static final int logo=2131231039;
        public static final int main_name=2131230979;
        public static final int mapIcon=2131230878;
        public static final int matchingProgressBar=2131231153;
        public static final int menu_about=2131231249;
        public static final int menu_addStar=2131231264;
        public static final int menu_addToContact=2131231269;
        public static final int menu_add_contact=2131231247;
        public static final int menu_blocked=2131231273;
        public static final int menu_callNumber=2131231251;
        public static final int menu_checkAll=2131231276;
        public static final int menu_clearAllLogs=2131231250;
        public static final int menu_comment=2131231255;
        public static final int menu_delete=2131231261;
        public static final int menu_deleteContact=2131231267;
        public static final int menu_edit=2131231260;
        public static final int menu_editContact=2131231266;
        public static final int menu_goToWebsite=2131231256;
        public static final int menu_mark_read=2131231262;
        public static final int menu_my_social_networks=2131231257;
        public static final int menu_profile=2131231281;
        public static final int menu_profile_picture=2131231280;
        public static final int menu_refresh_now=2131231258;
        public static final int menu_removeFromList=2131231253;
        public static final int menu_removeFromList_all=2131231271;
        public static final int menu_removeFromList_last=2131231270;
        public static final int menu_removeStar=2131231265;
        public static final int menu_retweet=2131231254;
        public static final int menu_revoked=2131231274;
        public static final int menu_select_all=2131231278;
        public static final int menu_sendEmail=2131231263;
        public static final int menu_sendSMS=2131231252;
        public static final int menu_transfer_file=2131231248;
        public static final int menu_unattach=2131231259;
        public static final int menu_unblock=2131231275;
        public static final int menu_uncheckAll=2131231277;
        public static final int menu_unselect_all=2131231279;
        public static final int menu_videocall=2131231272;
        public static final int menu_viewContact=2131231268;
        public static final int message_data=2131230971;
        public static final int message_icon=2131230884;
        public static final int message_icon_text=2131230885;
        public static final int message_layout=2131230784;
        public static final int message_list_event=2131230969;
        public static final int message_text=2131230785;
        public static final int message_time=2131230972;
        public static final int mode_available_radiobutton=2131230752;
        public static final int mode_hyperavailable_radiobutton=2131230751;
        public static final int mode_layout=2131231092;
        public static final int mode_list=2131231096;
        public static final int mode_separator=2131231082;
        public static final int mode_text=2131231093;
        public static final int mode_title=2131231081;
        public static final int mode_unavailable_radiobutton=2131230753;
        public static final int monthly=2131231110;
        public static final int moreArrow=2131230863;
        public static final int more_info=2131230737;
        public static final int more_info_rights=2131230736;
        public static final int msisdn_edit_text=2131231242;
        public static final int msisdn_form=2131231239;
        public static final int msisdn_text=2131231241;
        public static final int msisdn_title=2131231240;
        public static final int myGrid=2131230754;
        public static final int name=2131230871;
        public static final int name_layout=2131230978;
        public static final int nav_bar=2131230738;
        public static final int new_contact_birthday_day=2131231022;
        public static final int new_contact_birthday_month=2131231021;
        public static final int new_contact_birthday_year=2131231023;
        public static final int new_contact_company=2131231017;
        public static final int new_contact_home_addr=2131231015;
        public static final int new_contact_home_email=2131231010;
        public static final int new_contact_home_number=2131231005;
        public static final int new_contact_image=2131231001;
        public static final int new_contact_jobtitle=2131231018;
        public static final int new_contact_main=2131231000;
        public static final int new_contact_mobile_number=2131231004;
        public static final int new_contact_name=2131231002;
        public static final int new_contact_note=2131231027;
        public static final int new_contact_website=2131231025;
        public static final int new_contact_work_addr=2131231019;
        public static final int new_contact_work_email=2131231012;
        public static final int new_contact_work_number=2131231007;
        public static final int new_message_count=2131230883;
        public static final int nine=2131230896;
        public static final int noFriend=2131231146;
        public static final int noMatch=2131231156;
        public static final int no_button=2131230964;
        public static final int one=2131230740;
        public static final int one_button_bar=2131231147;
        public static final int parent=2131230954;
        public static final int photo=2131230869;
        public static final int photoImage=2131230905;
        public static final int photoLeft=2131230815;
        public static final int photoLeftLayout=2131230974;
        public static final int photoRight=2131230816;
        public static final int photoRightLayout=2131230976;
        public static final int picker_text=2131231080;
        public static final int picture=2131230819;
        public static final int pleaseWait=2131230924;
        public static final int popup_icon=2131231041;
        public static final int popup_separator=2131231043;
        public static final int popup_text=2131231044;
        public static final int popup_title=2131231042;
        public static final int postal_city=2131230914;
        public static final int postal_country=2131230918;
        public static final int postal_postcode=2131230915;
        public static final int postal_street=2131230913;
        public static final int postedOn=2131231192;
        public static final int pound=2131230899;
        public static final int presence=2131231244;
        public static final int private_id=2131231053;
        public static final int profile_date=2131230985;
        public static final int profile_login=2131230991;
        public static final int profile_password=2131230992;
        public static final int profile_photo=2131230983;
        public static final int profile_screen0=2131230982;
        public static final int profile_screen1=2131230986;
        public static final int profile_screen2=2131230987;
        public static final int profile_screen3=2131230988;
        public static final int profile_screen4=2131230989;
        public static final int profile_screen5=2131230993;
        public static final int profile_select=2131230994;
        public static final int profile_text=2131230984;
        public static final int progressBar=2131230776;
        public static final int progress_bar=2131231061;
        public static final int progressbar=2131231032;
        public static final int proxy_ip=2131231116;
        public static final int proxy_ip_text=2131231115;
        public static final int proxy_port=2131231118;
        public static final int proxy_port_text=2131231117;
        public static final int radio_group=2131231083;
        public static final int radio_group_availability=2131230750;
        public static final int refresh_options=2131231133;
        public static final int refresh_options_text=2131231132;
        public static final int refresh_reg=2131231131;
        public static final int refresh_reg_text=2131231130;
        public static final int refresh_subpub=2131231129;
        public static final int refresh_subpub_text=2131231128;
        public static final int register_layout=2131230781;
        public static final int reminder=2131231085;
        public static final int removeButton=2131230981;
        public static final int right=2131230723;
        public static final int rightIcon=2131230928;
        public static final int rightZone=2131230925;
        public static final int right_layout=2131230830;
        public static final int root=2131230777;
        public static final int root_profilelist=2131230945;
        public static final int rootlayout=2131230748;
        public static final int saveButton=2131230940;
        public static final int save_number=2131231038;
        public static final int screen1=2131230762;
        public static final int screen2=2131230774;
        public static final int screen_footer=2131231196;
        public static final int screen_header=2131231076;
        public static final int scrollView=2131230999;
        public static final int scroll_view=2131231065;
        public static final int search_and_dial_bar=2131231035;
        public static final int search_instruction_text=2131230824;
        public static final int second_name=2131230980;
        public static final int seek_bar=2131231078;
        public static final int seek_text=2131231077;
        public static final int send_location_button=2131231064;
        public static final int separateur_temporaire_a_virer_sur_prochaine_version=2131230873;
        public static final int separator=2131230836;
        public static final int separator_added=2131231204;
        public static final int separator_address=2131230853;
        public static final int separator_birthday=2131230851;
        public static final int separator_button_send_location=2131230847;
        public static final int separator_date=2131231198;
        public static final int separator_deleted=2131231210;
        public static final int separator_device=2131231224;
        public static final int separator_duration=2131231217;
        public static final int separator_group=2131231243;
        public static final int separator_modified=2131231207;
        public static final int separator_myprofile=2131231233;
        public static final int separator_status=2131231201;
        public static final int separator_text=2131230881;
        public static final int separator_type=2131231214;
        public static final int separator_weburl=2131230849;
        public static final int set_mode_title=2131230749;
        public static final int seven=2131230894;
        public static final int six=2131230893;
        public static final int skyrock_icon=2131231139;
        public static final int snName=2131231143;
        public static final int snPhoto=2131231141;
        public static final int snPhotoDefault=2131231140;
        public static final int snType=2131231142;
        public static final int socialNetwork=2131230875;
        public static final int socialNetworkIcon=2131230818;
        public static final int socialNetworkIconList=2131231189;
        public static final int star=2131230897;
        public static final int status=2131230864;
        public static final int statusIcon=2131230865;
        public static final int statusPicture=2131231191;
        public static final int statusPostingAndList=2131231228;
        public static final int statusText=2131230876;
        public static final int status_bar_text=2131231193;
        public static final int status_bar_title=2131231194;
        public static final int statusheadermyprofile=2131231229;
        public static final int subHeader=2131231150;
        public static final int subHeader_text1=2131231151;
        public static final int subHeader_text2=2131231152;
        public static final int sync_date=2131230944;
        public static final int sync_history_list=2131230942;
        public static final int sync_text=2131231062;
        public static final int tab_item1=2131230769;
        public static final int tab_item2=2131230770;
        public static final int tab_item3=2131230771;
        public static final int tab_item4=2131230968;
        public static final int tab_item5=2131230772;
        public static final int text=2131230756;
        public static final int textConnect=2131231049;
        public static final int textInvite=2131230961;
        public static final int textLogin=2131231058;
        public static final int textRegister=2131231056;
        public static final int text_center=2131230998;
        public static final int textmodemonthly=2131231111;
        public static final int textmodeweekly=2131231106;
        public static final int textnotification=2131231030;
        public static final int three=2131230742;
        public static final int time=2131231031;
        public static final int title=2131230821;
        public static final int title_button_add=2131230831;
        public static final int title_button_backspace=2131230832;
        public static final int title_button_search=2131230822;
        public static final int title_filter_count_text=2131230827;
        public static final int title_filter_drawable=2131230826;
        public static final int title_layout=2131230825;
        public static final int title_text=2131230828;
        public static final int toggle_button=2131231135;
        public static final int toggle_layout=2131231134;
        public static final int toggle_text=2131231136;
        public static final int top=2131230720;
        public static final int two=2131230741;
        public static final int two_buttons_bar=2131230866;
        public static final int unreadEventCount=2131230773;
        public static final int uri=2131231120;
        public static final int uri_text=2131231119;
        public static final int userName=2131231149;
        public static final int userPhoto=2131231148;
        public static final int userStatusList_menu_gotoWebsite=2131231282;
        public static final int userStatusList_menu_removeStatusPicture=2131231284;
        public static final int userStatusList_menu_unlinkAccount=2131231283;
        public static final int user_status_myprofile_availability=2131231232;
        public static final int user_status_myprofile_name=2131231231;
        public static final int video_view=2131230766;
        public static final int videocall_action=2131230767;
        public static final int videocall_cameraswitch=2131230763;
        public static final int videocall_overlay_icon=2131231238;
        public static final int videocall_reject=2131230768;
        public static final int videocall_root=2131230765;
        public static final int wait_anim=2131230996;
        public static final int waitingContactText1=2131231154;
        public static final int waitingContactText2=2131231155;
        public static final int waitingText=2131231145;
        public static final int waiting_text=2131231050;
        public static final int warning=2131230890;
        public static final int webView=2131231138;
        public static final int weburl=2131230922;
        public static final int webview=2131231245;
        public static final int weekly=2131231105;
        public static final int wizard_illus=2131231237;
        public static final int xcap_password=2131231055;
        public static final int xcap_password_text=2131231127;
        public static final int xcap_root=2131231126;
        public static final int xcap_root_text=2131231125;
        public static final int xcap_username=2131231054;
        public static final int xdms_ip=2131231122;
        public static final int xdms_ip_text=2131231121;
        public static final int xdms_port=2131231124;
        public static final int xdms_port_text=2131231123;
        public static final int yes_button=2131230963;
        public static final int zero=2131230898;
    }
    public static final class layout {
        public static final int about=2130903040;
        public static final int action_contact=2130903041;
        public static final int add_photo=2130903042;
        public static final int availability_dialog=2130903043;
        public static final int avatar_library=2130903044;
        public static final int common_list_1_item_check=2130903045;
        public static final int common_list_2_item=2130903046;
        public static final int common_list_2_item_check=2130903047;
        public static final int common_list_2_item_radio=2130903048;
        public static final int contact=2130903049;
        public static final int contact_activity=2130903050;
        public static final int contact_alert=2130903051;
        public static final int contact_call=2130903052;
        public static final int contact_card=2130903053;
        public static final int contact_card_header=2130903054;
        public static final int contact_conversation=2130903055;
        public static final int contact_conversation_list_item=2130903056;
        public static final int contact_conversation_send_message=2130903057;
        public static final int contact_edit=2130903058;
        public static final int contact_edit_item_contact_editor=2130903059;
        public static final int contact_edit_item_editor_add_more=2130903060;
        public static final int contact_edit_item_editor_date_field=2130903061;
        public static final int contact_edit_item_editor_note_field=2130903062;
        public static final int contact_edit_item_editor_organization_field=2130903063;
        public static final int contact_edit_item_editor_postal_field=2130903064;
        public static final int contact_edit_item_editor_separator=2130903065;
        public static final int contact_edit_item_editor_typed_field=2130903066;
        public static final int contact_empty_view=2130903067;
        public static final int contact_event_list=2130903068;
        public static final int contact_event_list_item=2130903069;
        public static final int contact_list=2130903070;
        public static final int contact_list_footer=2130903071;
        public static final int contact_list_header=2130903072;
        public static final int contact_list_layout=2130903073;
        public static final int contact_pad=2130903074;
        public static final int contact_pad_birthday_item=2130903075;
        public static final int contact_pad_button=2130903076;
        public static final int contact_pad_clickable_item=2130903077;
        public static final int contact_pad_latest_status=2130903078;
        public static final int contact_picker_activity=2130903079;
        public static final int contact_picker_item_create_contact=2130903080;
        public static final int contact_picker_list_item=2130903081;
        public static final int contact_point_panel=2130903082;
        public static final int contact_profile_list_item=2130903083;
        public static final int contact_profiles=2130903084;
        public static final int contact_unknown_add=2130903085;
        public static final int contact_view=2130903086;
        public static final int contact_view_item=2130903087;
        public static final int contacts_im_list_item=2130903088;
        public static final int contacts_list_item=2130903089;
        public static final int contacts_list_item_call=2130903090;
        public static final int context_menu_header=2130903091;
        public static final int dialer=2130903092;
        public static final int dialog_list_with_note=2130903093;
        public static final int dialog_search_and_dial_tip=2130903094;
        public static final int dialpad=2130903095;
        public static final int dropdown_noedit_small=2130903096;
        public static final int edit_contact=2130903097;
        public static final int edit_contact_add_more=2130903098;
        public static final int edit_contact_entry=2130903099;
        public static final int edit_contact_entry_birthday=2130903100;
        public static final int edit_contact_entry_org=2130903101;
        public static final int edit_contact_entry_postal=2130903102;
        public static final int edit_contact_entry_ringtone=2130903103;
        public static final int edit_contact_entry_static_label=2130903104;
        public static final int edit_contact_separator=2130903105;
        public static final int edit_myprofile=2130903106;
        public static final int edit_separator=2130903107;
        public static final int empty_view=2130903108;
        public static final int event_list=2130903109;
        public static final int event_list_item=2130903110;
        public static final int event_list_item_invitation_buttons=2130903111;
        public static final int events_list_item=2130903112;
        public static final int floating_button_bar=2130903113;
        public static final int history_list_activity=2130903114;
        public static final int history_list_item=2130903115;
        public static final int im_activity=2130903116;
        public static final int im_delete_account=2130903117;
        public static final int image_cropping=2130903118;
        public static final int invitation_button=2130903119;
        public static final int invite_contact=2130903120;
        public static final int key_bar_two_buttons=2130903121;
        public static final int link_button=2130903122;
        public static final int list_item_divider=2130903123;
        public static final int list_item_separator=2130903124;
        public static final int main_activity=2130903125;
        public static final int map=2130903126;
        public static final int menu_item_separator=2130903127;
        public static final int message_item=2130903128;
        public static final int messages_list_item=2130903129;
        public static final int methods_list_dlg=2130903130;
        public static final int methods_list_item=2130903131;
        public static final int more=2130903132;
        public static final int more_item_list=2130903133;
        public static final int my_profile=2130903134;
        public static final int my_profile_accounts=2130903135;
        public static final int mygallery_typing_filter=2130903136;
        public static final int navbar=2130903137;
        public static final int new_contact=2130903138;
        public static final int notification_birthday=2130903139;
        public static final int notification_progress_bar=2130903140;
        public static final int one_button_bar=2130903141;
        public static final int phonebook=2130903142;
        public static final int phoneslist=2130903143;
        public static final int pick_buddy_list=2130903144;
        public static final int pick_buddy_list_item=2130903145;
        public static final int pick_social_network_account=2130903146;
        public static final int pick_social_network_accounts_list_item=2130903147;
        public static final int pick_social_network_type=2130903148;
        public static final int pick_social_network_type_item=2130903149;
        public static final int popup_activity=2130903150;
        public static final int profile_photos=2130903151;
        public static final int registration_activity=2130903152;
        public static final int registration_connect=2130903153;
        public static final int registration_login=2130903154;
        public static final int registration_register=2130903155;
        public static final int save_restore=2130903156;
        public static final int send_location_button=2130903157;
        public static final int settings_account_activity=2130903158;
        public static final int settings_autosync_dayofmonth_activity=2130903159;
        public static final int settings_autosync_dayofweek_activity=2130903160;
        public static final int settings_checker_activity=2130903161;
        public static final int settings_mode_activity=2130903162;
        public static final int settings_rcs=2130903163;
        public static final int settings_roaming_activity=2130903164;
        public static final int sn_list_item=2130903165;
        public static final int sn_provider_list_item=2130903166;
        public static final int sn_providers_list_item=2130903167;
        public static final int social_network_account_list=2130903168;
        public static final int social_network_account_list_item=2130903169;
        public static final int social_network_configure_facebook=2130903170;
        public static final int social_network_configure_skyrock=2130903171;
        public static final int social_network_configure_with_web=2130903172;
        public static final int social_network_friend_import_item=2130903173;
        public static final int social_network_friend_link=2130903174;
        public static final int social_network_friend_link_item=2130903175;
        public static final int social_network_friend_unlink=2130903176;
        public static final int social_network_match=2130903177;
        public static final int social_network_match_bakground_match_intro=2130903178;
        public static final int social_network_match_import_intro=2130903179;
        public static final int social_network_match_item=2130903180;
        public static final int socialnetwork_test=2130903181;
        public static final int socialnetwork_test2=2130903182;
        public static final int socialnetwork_testmyspace=2130903183;
        public static final int status_bar_separator=2130903184;
        public static final int status_comment_list=2130903185;
        public static final int status_comment_list_item=2130903186;
        public static final int status_list_item=2130903187;
        public static final int statusbar=2130903188;
        public static final int sync_history=2130903189;
        public static final int sync_history_empty_item=2130903190;
        public static final int sync_history_full=2130903191;
        public static final int sync_history_header=2130903192;
        public static final int sync_history_item=2130903193;
        public static final int tab_indicator=2130903194;
        public static final int thumbnail=2130903195;
        public static final int twelve_key_dialer=2130903196;
        public static final int typing_filter=2130903197;
        public static final int useful_contacts=2130903198;
        public static final int user_status_list=2130903199;
        public static final int videocall_overlay=2130903200;
        public static final int videocallsimulateincomming_activity=2130903201;
        public static final int view_contact_entry_only_label=2130903202;
        public static final int view_contactpoint_entry=2130903203;
        public static final int web_view_wizard=2130903204;
        public static final int widget_dropdown_container=2130903205;
    }
    public static final class menu {
        public static final int contact_conversation=2131558400;
        public static final int contact_event_list=2131558401;
        public static final int contact_event_list_item_callsms=2131558402;
        public static final int contact_event_list_item_status=2131558403;
        public static final int contact_profiles=2131558404;
        public static final int contact_profiles_item=2131558405;
        public static final int contact_view=2131558406;
        public static final int event_list=2131558407;
        public static final int event_list_item=2131558408;
        public static final int im_list_item=2131558409;
        public static final int social_network_account_list=2131558410;
        public static final int social_network_friend_unlink=2131558411;
        public static final int social_network_match=2131558412;
        public static final int user_status_list=2131558413;
        public static final int user_status_list_item=2131558414;
        public static final int user_status_list_picture=2131558415;
    }
    public static final class raw {
        public static final int pres_rules=2131099648;
        public static final int ressource_index=2131099649;
        public static final int rls_index=2131099650;
        public static final int smack_config=2131099651;
        public static final int smack_providers=2131099652;
    }
    public static final class string {
        public static final int about_app_name=2131427958;
        public static final int about_app_version=2131427959;
        public static final int about_button=2131427552;
        public static final int about_copyright=2131427551;
        public static final int about_header=2131427515;
        public static final int about_jtwitter_licence=2131427961;
        public static final int about_jtwitter_licence_link=2131427962;
        public static final int about_licence=2131427960;
        public static final int about_more_info=2131427964;
        public static final int about_rights=2131427963;
        public static final int about_title=2131427646;
        public static final int action_contact_clear=2131427687;
        public static final int action_contact_delete=2131427686;
        public static final int action_contact_last_call=2131427622;
        public static final int action_contact_missed_call=2131427623;
        public static final int action_contact_missed_calls=2131427624;
        public static final int action_contact_unread_sms=2131427625;
        public static final int action_contact_unread_smss=2131427626;
        public static final int action_stop_sync=2131427743;
        public static final int activity_addToContact=2131427762;
        public static final int activity_call=2131427612;
        public static final int activity_calls=2131427613;
        public static final int activity_im=2131427615;
        public static final int activity_inbox_sms=2131427619;
        public static final int activity_message_received_prefix=2131427367;
        public static final int activity_message_received_suffix=2131427368;
        public static final int activity_message_sent_prefix=2131427369;
        public static final int activity_message_sent_suffix=2131427370;
        public static final int activity_message_unsent_past_suffix=2131427372;
        public static final int activity_message_unsent_suffix=2131427371;
        public static final int activity_missed_call=2131427616;
        public static final int activity_missed_calls=2131427617;
        public static final int activity_sms=2131427614;
        public static final int activity_sn=2131427620;
        public static final int activity_sns=2131427621;
        public static final int activity_unread_sms=2131427618;
        public static final int add_photo_avatar=2131427572;
        public static final int add_photo_back=2131427575;
        public static final int add_photo_camera=2131427574;
        public static final int add_photo_camera_album=2131427573;
        public static final int add_photo_details=2131427577;
        public static final int add_photo_text=2131427576;
        public static final int add_photo_title=2131427527;
        public static final int add_picture=2131427439;
        public static final int alphabet=2131427600;
        public static final int app_name=2131427500;
        public static final int app_status_basic=2131428147;
        public static final int app_status_blacklisted=2131428144;
        public static final int app_status_checking=2131428141;
        public static final int app_status_error=2131428142;
        public static final int app_status_nab=2131428145;
        public static final int app_status_not_found=2131428143;
        public static final int app_status_pim=2131428146;
        public static final int app_status_roaming=2131428148;
        public static final int app_status_unknown=2131428140;
        public static final int avatar_back=2131427578;
        public static final int avatar_library_title=2131427528;
        public static final int avatar_text=2131427579;
        public static final int back=2131427522;
        public static final int background_match_intro_header=2131428022;
        public static final int background_match_intro_text=2131428023;
        public static final int background_match_notif=2131428025;
        public static final int background_match_notif_done=2131428026;
        public static final int background_match_toast=2131428024;
        public static final int backup_header=2131427510;
        public static final int backup_reminder_header=2131427513;
        public static final int birthday_age_less5Days=2131427643;
        public static final int birthday_age_yesterday=2131427642;
        public static final int birthday_days=2131427641;
        public static final int birthday_in=2131427639;
        public static final int birthday_threeDaysAgo=2131427635;
        public static final int birthday_today=2131427638;
        public static final int birthday_tomorrow=2131427640;
        public static final int birthday_twoDaysAgo=2131427636;
        public static final int birthday_yesterday=2131427637;
        public static final int btn_call=2131427606;
        public static final int btn_dialog=2131427610;
        public static final int btn_email=2131427608;
        public static final int btn_info=2131427611;
        public static final int btn_link=2131427791;
        public static final int btn_map=2131427609;
        public static final int btn_msg=2131427607;
        public static final int btn_profile=2131427790;
        public static final int button_accept=2131427727;
        public static final int button_back=2131427717;
        public static final int button_call=2131428128;
        public static final int button_cancel=2131427715;
        public static final int button_connect=2131427726;
        public static final int button_delete=2131427395;
        public static final int button_discard=2131427722;
        public static final int button_ignore=2131427729;
        public static final int button_login=2131427724;
        public static final int button_next=2131427716;
        public static final int button_no=2131427718;
        public static final int button_ok=2131427723;
        public static final int button_post=2131427714;
        public static final int button_reject=2131427728;
        public static final int button_reset=2131428149;
        public static final int button_retry=2131427720;
        public static final int button_save=2131427721;
        public static final int button_send_location=2131427730;
        public static final int button_settings=2131428134;
        public static final int button_sign_up=2131427725;
        public static final int button_yes=2131427719;
        public static final int call_history_back=2131427598;
        public static final int call_history_center=2131427599;
        public static final int call_history_title=2131427597;
        public static final int cancel=2131427521;
        public static final int cannot_attach_photo=2131427455;
        public static final int chat_invite_contact_button=2131427904;
        public static final int chat_invite_contact_text=2131427903;
        public static final int chat_me_display_name=2131427902;
        public static final int chat_menu_add_contact=2131427905;
        public static final int chat_menu_transfer_file=2131427906;
        public static final int coming_soon=2131427680;
        public static final int common_dialog_validation_title=2131427501;
        public static final int compose_number=2131428127;
        public static final int confirmation=2131427524;
        public static final int contactCreatedToast=2131427429;
        public static final int contactEventList_noActivity=2131427931;
        public static final int contactPad_address_text1=2131427929;
        public static final int contactPad_birthday_text1=2131427928;
        public static final int contactPad_communicationDetails_callIncominOutgoing=2131427926;
        public static final int contactPad_communicationDetails_callMissed=2131427927;
        public static final int contactPad_communicationDetails_smsInbox=2131427924;
        public static final int contactPad_communicationDetails_smsOutbox=2131427925;
        public static final int contactPad_menu_setAsPrimary=2131427930;
        public static final int contactProfiles_empty=2131427913;
        public static final int contactProfiles_link_text1_linked=2131427908;
        public static final int contactProfiles_link_text1_notLinked=2131427909;
        public static final int contactProfiles_link_text2=2131427910;
        public static final int contactProfiles_menu_goToWebsite=2131427912;
        public static final int contactProfiles_menu_unattach=2131427911;
        public static final int contactSavedToast=2131427430;
        public static final int contactView_empty=2131427914;
        public static final int contact_call_history=2131427525;
        public static final int contact_called=2131427704;
        public static final int contact_delete_toast_contacts_deleted=2131427485;
        public static final int contact_delete_wait_msg=2131427486;
        public static final int contact_edit_account_type=2131427457;
        public static final int contact_edit_account_type_phone=2131427458;
        public static final int contact_edit_add_more=2131427481;
        public static final int contact_edit_add_picture=2131427478;
        public static final int contact_edit_add_picture_message=2131427480;
        public static final int contact_edit_add_picture_title=2131427479;
        public static final int contact_edit_city=2131427464;
        public static final int contact_edit_company=2131427467;
        public static final int contact_edit_country=2131427466;
        public static final int contact_edit_email=2131427462;
        public static final int contact_edit_first_name=2131427459;
        public static final int contact_edit_last_name=2131427460;
        public static final int contact_edit_note=2131427469;
        public static final int contact_edit_phone=2131427461;
        public static final int contact_edit_position=2131427468;
        public static final int contact_edit_separator_emails=2131427471;
        public static final int contact_edit_separator_more=2131427475;
        public static final int contact_edit_separator_organizations=2131427473;
        public static final int contact_edit_separator_other=2131427474;
        public static final int contact_edit_separator_phones=2131427470;
        public static final int contact_edit_separator_postals=2131427472;
        public static final int contact_edit_street=2131427463;
        public static final int contact_edit_toast_contact_saved=2131427483;
        public static final int contact_edit_toast_read_only_contact=2131427484;
        public static final int contact_edit_type_custom_popup_title=2131427477;
        public static final int contact_edit_type_popup_title=2131427476;
        public static final int contact_edit_wait_msg=2131427482;
        public static final int contact_edit_zipcode=2131427465;
        public static final int contact_event_right=2131427645;
        public static final int contact_last_call=2131427713;
        public static final int contact_missed_call=2131427699;
        public static final int contact_missed_calls=2131427700;
        public static final int contact_number_suffix=2131427451;
        public static final int contact_one_call=2131427697;
        public static final int contact_one_missed_call=2131427696;
        public static final int contact_one_sms=2131427698;
        public static final int contact_one_unread_sms=2131427701;
        public static final int contact_point_panel_title_call=2131427915;
        public static final int contact_point_panel_title_email=2131427917;
        public static final int contact_point_panel_title_text=2131427916;
        public static final int contact_posted_status_on=2131427711;
        public static final int contact_posted_status_on_suffix=2131427712;
        public static final int contact_set_favorite=2131427488;
        public static final int contact_tried_to_call=2131427703;
        public static final int contact_unknown_add=2131427907;
        public static final int contact_unread_sms=2131427702;
        public static final int contact_unset_favorite=2131427487;
        public static final int contact_you_called=2131427705;
        public static final int contact_you_called_suffix=2131427706;
        public static final int contact_you_received_a_message=2131427709;
        public static final int contact_you_received_a_message_suffix=2131427710;
        public static final int contact_you_sent_a_message=2131427707;
        public static final int contact_you_sent_a_message_suffix=2131427708;
        public static final int conv_enter_message_hint=2131427898;
        public static final int conv_entermessage_hint=2131427832;
        public static final int conv_send_message=2131427897;
        public static final int conv_sendmessage=2131427831;
        public static final int create_contact=2131427454;
        public static final int customLabelPickerTitle=2131427428;
        public static final int database_contact=2131428050;
        public static final int database_event=2131428057;
        public static final int database_feed=2131428054;
        public static final int database_file=2131428052;
        public static final int database_message=2131428055;
        public static final int database_profile=2131428056;
        public static final int database_selection_list_title=2131428049;
        public static final int database_sms=2131428051;
        public static final int database_sn=2131428053;
        public static final int dateutils_datetime_prefix=2131427348;
        public static final int dateutils_days_ago=2131427349;
        public static final int dateutils_last_month=2131427352;
        public static final int dateutils_last_week=2131427350;
        public static final int dateutils_months_ago=2131427353;
        public static final int dateutils_today=2131427346;
        public static final int dateutils_weeks_ago=2131427351;
        public static final int dateutils_yesterday=2131427347;
        public static final int day=2131428150;
        public static final int debug_menu_settings=2131428135;
        public static final int debug_menu_settings_login=2131428136;
        public static final int debug_menu_settings_password=2131428137;
        public static final int debug_menu_settings_url=2131428138;
        public static final int debug_menu_settings_urlsync=2131428139;
        public static final int deleteConfirmation=2131427400;
        public static final int deleteConfirmation_title=2131427399;
        public static final int deleteMultipleConfirmation=2131428129;
        public static final int delete_account=2131427373;
        public static final int delete_account_title=2131427884;
        public static final int dialerKeyboardHintText=2131427647;
        public static final int dialog_search_and_dial_tip_text1=2131428153;
        public static final int dialog_search_and_dial_tip_text2=2131428154;
        public static final int dialog_search_and_dial_tip_text3=2131428155;
        public static final int dialog_search_and_dial_tip_text4=2131428156;
        public static final int dialog_search_and_dial_tip_title=2131428152;
        public static final int edit_profile_delete_entry_confirmation=2131427793;
        public static final int emailLabelsGroup=2131427424;
        public static final int empty=2131427523;
        public static final int enter_details=2131427520;
        public static final int error_creating_account_alreadyexist=2131428213;
        public static final int error_creating_account_notsupported=2131428212;
        public static final int error_message_badaccount=2131428168;
        public static final int error_no_camera_ondevice=2131427386;
        public static final int error_videocall=2131427387;
        public static final int eventList_birthdayToday=2131427998;
        public static final int eventList_confirmation_removeFromList=2131427996;
        public static final int eventList_invitation_accepted_contextualInfo=2131428009;
        public static final int eventList_invitation_contextualInfo=2131427997;
        public static final int eventList_missedCall=2131427984;
        public static final int eventList_retweet_failure=2131428001;
        public static final int eventList_retweet_pre=2131427999;
        public static final int eventList_retweet_success=2131428000;
        public static final int eventList_separator_daysAgo=2131427987;
        public static final int eventList_separator_lastMonth=2131427990;
        public static final int eventList_separator_lastWeek=2131427988;
        public static final int eventList_separator_monthsAgo=2131427991;
        public static final int eventList_separator_today=2131427985;
        public static final int eventList_separator_weeksAgo=2131427989;
        public static final int eventList_separator_yesterday=2131427986;
        public static final int eventType_call=2131427992;
        public static final int eventType_sms=2131427993;
        public static final int event_invitation_accepted_toast=2131427364;
        public static final int event_invitation_notconnected_toast=2131427366;
        public static final int event_invitation_rejected_toast=2131427365;
        public static final int event_received=2131427733;
        public static final int event_received_one=2131427731;
        public static final int event_received_one_suffix=2131427732;
        public static final int event_received_suffix=2131427734;
        public static final int event_sent=2131427737;
        public static final int event_sent_one=2131427735;
        public static final int event_sent_one_suffix=2131427736;
        public static final int event_sent_suffix=2131427738;
        public static final int filter_contact_all=2131427692;
        public static final int filter_contact_with_phonenumbers=2131427693;
        public static final int filter_starredInAndroid=2131427695;
        public static final int firstUseMessageAppStatus=2131428133;
        public static final int firstUseMessageRoaming=2131428132;
        public static final int firstUseMessageWifi=2131428131;
        public static final int firstUsetitle=2131428130;
        public static final int first_use_main_text=2131427863;
        public static final int first_use_text1=2131427864;
        public static final int first_use_text2=2131427865;
        public static final int first_use_text3=2131427866;
        public static final int first_use_welcome_title=2131428034;
        public static final int first_use_wizard_0=2131428035;
        public static final int first_use_wizard_1=2131428036;
        public static final int ghostData_birthdays=2131427410;
        public static final int ghostData_company=2131427405;
        public static final int ghostData_displaytname=2131428008;
        public static final int ghostData_email=2131427411;
        public static final int ghostData_firstname=2131427402;
        public static final int ghostData_im=2131427407;
        public static final int ghostData_lastname=2131427401;
        public static final int ghostData_name=2131427403;
        public static final int ghostData_nickanme=2131427404;
        public static final int ghostData_notes=2131427408;
        public static final int ghostData_phone=2131427409;
        public static final int ghostData_postal=2131427412;
        public static final int ghostData_postal_city=2131427414;
        public static final int ghostData_postal_country=2131427415;
        public static final int ghostData_postal_postcode=2131427416;
        public static final int ghostData_postal_street=2131427413;
        public static final int ghostData_title=2131427406;
        public static final int ghostData_website=2131427417;
        public static final int groupNameMyContacts=2131427694;
        public static final int groups_birthday=2131427752;
        public static final int groups_favorites=2131427581;
        public static final int groups_history=2131428062;
        public static final int groups_least_called=2131427586;
        public static final int groups_most_called=2131427583;
        public static final int groups_nearby=2131427584;
        public static final int groups_online=2131427582;
        public static final int groups_profile=2131427587;
        public static final int groups_settings=2131428061;
        public static final int groups_title=2131427580;
        public static final int groups_useful=2131427585;
        public static final int history_added=2131428103;
        public static final int history_contact=2131428106;
        public static final int history_date=2131428101;
        public static final int history_deleted=2131428105;
        public static final int history_device=2131428124;
        public static final int history_duration=2131428118;
        public static final int history_event=2131428120;
        public static final int history_header=2131427517;
        public static final int history_list_title=2131428126;
        public static final int history_modified=2131428104;
        public static final int history_server=2131428125;
        public static final int history_size=2131428119;
        public static final int history_sms=2131428121;
        public static final int history_status=2131428102;
        public static final int history_status_ko=2131428116;
        public static final int history_status_low_battery=2131428109;
        public static final int history_status_network_roaming=2131428110;
        public static final int history_status_network_unavailable=2131428113;
        public static final int history_status_network_wifi=2131428111;
        public static final int history_status_ok=2131428107;
        public static final int history_status_partial_sync=2131428114;
        public static final int history_status_sim_swap_forbidden=2131428112;
        public static final int history_status_stopped=2131428108;
        public static final int history_status_token_expired=2131428115;
        public static final int history_type=2131428117;
        public static final int history_type_backup=2131428122;
        public static final int history_type_restore=2131428123;
        public static final int illus_sn1=2131427794;
        public static final int illus_sn2=2131427795;
        public static final int imLabelsGroup=2131427425;
        public static final int im_title=2131427882;
        public static final int im_title_rcs=2131427883;
        public static final int imei=2131427604;
        public static final int import_button_all=2131428030;
        public static final int import_button_none=2131428032;
        public static final int import_button_select=2131428031;
        public static final int import_intro_header=2131428027;
        public static final int import_intro_text1=2131428028;
        public static final int import_intro_text2=2131428029;
        public static final int incoming_msg_im_prefix=2131427806;
        public static final int incoming_msg_im_suffix=2131427807;
        public static final int incoming_msg_prefix=2131427802;
        public static final int incoming_msg_suffix=2131427803;
        public static final int invalidContactMessage=2131427918;
        public static final int invalid_credentials=2131427888;
        public static final int invalid_password=2131427887;
        public static final int invalid_phone_number=2131427886;
        public static final int invitation_button=2131428166;
        public static final int invitation_sent_information=2131428167;
        public static final int label=2131428211;
        public static final int label_birthdays=2131427422;
        public static final int label_company=2131427418;
        public static final int label_jobtitle=2131427419;
        public static final int label_notes=2131427420;
        public static final int label_ringtone=2131427421;
        public static final int listSeparatorCallNumber=2131427431;
        public static final int listSeparatorMapAddress=2131427434;
        public static final int listSeparatorMoreInformation=2131427438;
        public static final int listSeparatorNotes=2131427436;
        public static final int listSeparatorOrganizations=2131427435;
        public static final int listSeparatorOtherInformation=2131427437;
        public static final int listSeparatorSendEmail=2131427432;
        public static final int listSeparatorSendIm=2131427433;
        public static final int login_failed=2131427889;
        public static final int login_title=2131427880;
        public static final int main_activity_activity=2131427748;
        public static final int main_activity_chat=2131427862;
        public static final int main_activity_contacts=2131427749;
        public static final int main_activity_dialer=2131427750;
        public static final int main_activity_favorites=2131427747;
        public static final int main_activity_more=2131427751;
        public static final int main_footer=2131427504;
        public static final int main_header=2131427506;
        public static final int me=2131427388;
        public static final int menu_about=2131427559;
        public static final int menu_add=2131427553;
        public static final int menu_addItem=2131427440;
        public static final int menu_addStar=2131427649;
        public static final int menu_addToContact=2131427656;
        public static final int menu_add_contact=2131427443;
        public static final int menu_addcontact=2131427554;
        public static final int menu_blocked=2131427361;
        public static final int menu_blocked_list=2131428003;
        public static final int menu_callNumber=2131427448;
        public static final int menu_change_account=2131427384;
        public static final int menu_clear=2131427558;
        public static final int menu_clearAllLogs=2131427557;
        public static final int menu_comment=2131427556;
        public static final int menu_connect=2131427382;
        public static final int menu_delete=2131427442;
        public static final int menu_deleteContact=2131427446;
        public static final int menu_disconnect=2131427383;
        public static final int menu_edit=2131427564;
        public static final int menu_editContact=2131427444;
        public static final int menu_edit_contact=2131427445;
        public static final int menu_edit_picture=2131427565;
        public static final int menu_goToWebsite=2131427655;
        public static final int menu_group=2131427659;
        public static final int menu_help=2131427441;
        public static final int menu_hide_video_localview=2131427392;
        public static final int menu_info=2131427560;
        public static final int menu_localizeContact=2131427450;
        public static final int menu_login=2131427394;
        public static final int menu_mark_read=2131427566;
        public static final int menu_my_social_networks=2131427652;
        public static final int menu_other_contacts=2131428002;
        public static final int menu_profile=2131428006;
        public static final int menu_profile_account=2131427663;
        public static final int menu_profile_add_friends=2131427664;
        public static final int menu_profile_picture=2131427651;
        public static final int menu_profile_remove_friends=2131427665;
        public static final int menu_refresh_now=2131427653;
        public static final int menu_removeFromList=2131427654;
        public static final int menu_removeFromList_all=2131427995;
        public static final int menu_removeFromList_last=2131427994;
        public static final int menu_removeStar=2131427648;
        public static final int menu_retweet=2131427555;
        public static final int menu_revoked=2131427362;
        public static final int menu_rotation_video_view=2131427391;
        public static final int menu_select_all=2131427502;
        public static final int menu_sendEmail=2131427650;
        public static final int menu_sendSMS=2131427447;
        public static final int menu_send_mail=2131427561;
        public static final int menu_send_photo=2131427563;
        public static final int menu_send_sms=2131427562;
        public static final int menu_set_availability=2131427892;
        public static final int menu_show_video_localview=2131427393;
        public static final int menu_sync_now=2131427967;
        public static final int menu_sync_settings=2131427966;
        public static final int menu_unblock=2131427363;
        public static final int menu_unselect_all=2131427503;
        public static final int menu_vcardSendto=2131427374;
        public static final int menu_videocall=2131427490;
        public static final int menu_viewContact=2131427449;
        public static final int message_delivered=2131427813;
        public static final int message_generic_they_prefix=2131427800;
        public static final int message_received_prefix=2131427796;
        public static final int message_received_suffix=2131427797;
        public static final int message_sending=2131427810;
        public static final int message_sent=2131427811;
        public static final int message_sent_prefix=2131427798;
        public static final int message_sent_suffix=2131427799;
        public static final int message_unsent=2131427812;
        public static final int message_unsent_suffix=2131427801;
        public static final int messagetype_phonebook_short=2131427359;
        public static final int messagetype_sms_short=2131427358;
        public static final int mode_available=2131427895;
        public static final int mode_away=2131428162;
        public static final int mode_busy=2131428163;
        public static final int mode_contactme=2131428004;
        public static final int mode_hyperavailable=2131427894;
        public static final int mode_invisible=2131428165;
        public static final int mode_offline=2131428164;
        public static final int mode_online=2131428161;
        public static final int mode_unavailable=2131427896;
        public static final int more_info_header=2131427508;
        public static final int msg_phone_number=2131427691;
        public static final int msisdn_text=2131427493;
        public static final int msisdn_title=2131427492;
        public static final int my_feeds_title=2131427526;
        public static final int myprofile_name_hint=2131428169;
        public static final int newContact_addDetails=2131427549;
        public static final int newContact_defaultText_address_home=2131427540;
        public static final int newContact_defaultText_address_work=2131427541;
        public static final int newContact_defaultText_company=2131427542;
        public static final int newContact_defaultText_day=2131427544;
        public static final int newContact_defaultText_email_default=2131427537;
        public static final int newContact_defaultText_email_home=2131427538;
        public static final int newContact_defaultText_email_work=2131427539;
        public static final int newContact_defaultText_jobTitle=2131427543;
        public static final int newContact_defaultText_month=2131427545;
        public static final int newContact_defaultText_name=2131427533;
        public static final int newContact_defaultText_note=2131427548;
        public static final int newContact_defaultText_number_home=2131427535;
        public static final int newContact_defaultText_number_mobile=2131427534;
        public static final int newContact_defaultText_number_work=2131427536;
        public static final int newContact_defaultText_webSite=2131427547;
        public static final int newContact_defaultText_year=2131427546;
        public static final int newContact_title_addresses=2131427531;
        public static final int newContact_title_emailAddresses=2131427530;
        public static final int newContact_title_info=2131427532;
        public static final int newContact_title_phoneNumbers=2131427529;
        public static final int newContact_validation_birthday_message=2131427550;
        public static final int new_contact_cancel=2131427570;
        public static final int new_contact_details=2131427756;
        public static final int new_contact_other_profiles=2131427757;
        public static final int new_contact_save=2131427571;
        public static final int noContacts=2131427601;
        public static final int no_contact=2131427452;
        public static final int notification_discover=2131427978;
        public static final int notification_hyperavailable=2131428058;
        public static final int notification_hyperavailable_content=2131428059;
        public static final int notification_no_connection_text=2131427977;
        public static final int notification_no_connection_title=2131427980;
        public static final int notification_reminder_text=2131427981;
        public static final int notification_reminder_title=2131427979;
        public static final int notification_sn_bad_credentials_message=2131427933;
        public static final int notification_sn_bad_credentials_title=2131427932;
        public static final int notification_ticker_birthday=2131427759;
        public static final int notification_title_birthday=2131427758;
        public static final int notification_title_birthdays=2131427760;
        public static final int notification_title_birthdays_no_year=2131427761;
        public static final int of=2131427923;
        public static final int ok=2131427605;
        public static final int otherLabelsGroup=2131427427;
        public static final int outgoing_msg_im_prefix=2131427808;
        public static final int outgoing_msg_im_suffix=2131427809;
        public static final int outgoing_msg_prefix=2131427804;
        public static final int outgoing_msg_suffix=2131427805;
        public static final int phoneLabelsGroup=2131427423;
        public static final int phone_account_name=2131428206;
        public static final int phone_label_home=2131427355;
        public static final int phone_label_mobile=2131427354;
        public static final int phone_label_work=2131427356;
        public static final int phonebook_back_all_contacts=2131427632;
        public static final int phonebook_back_birthday=2131427754;
        public static final int phonebook_back_favorites=2131427633;
        public static final int phonebook_back_most_call=2131427634;
        public static final int phonebook_title_all_contacts=2131427627;
        public static final int phonebook_title_birthday=2131427753;
        public static final int phonebook_title_favorites=2131427628;
        public static final int phonebook_title_less_call=2131427630;
        public static final int phonebook_title_most_call=2131427629;
        public static final int phonebook_title_phone_only=2131427631;
        public static final int pickSocialNetwork_title=2131427861;
        public static final int pick_buddy_list_title=2131428060;
        public static final int pickerNewContactHeader=2131427755;
        public static final int please_wait=2131427489;
        public static final int popup_create_account_error_text=2131427901;
        public static final int popup_login_error_text=2131427900;
        public static final int popup_login_missing=2131427745;
        public static final int popup_password_missing=2131427746;
        public static final int popup_roaming=2131427744;
        public static final int popup_timeout_text=2131427899;
        public static final int postalLabelsGroup=2131427426;
        public static final int profileSavedToast=2131428007;
        public static final int profile_bebo=2131427679;
        public static final int profile_everyone_plurial=2131428171;
        public static final int profile_everyone_singular=2131428170;
        public static final int profile_facebook=2131427668;
        public static final int profile_flickr=2131427678;
        public static final int profile_gtalk=2131427669;
        public static final int profile_hi5=2131427677;
        public static final int profile_last_post=2131427741;
        public static final int profile_linkedin=2131427670;
        public static final int profile_load_friends=2131427682;
        public static final int profile_loading=2131427683;
        public static final int profile_msn=2131427671;
        public static final int profile_myspace=2131427673;
        public static final int profile_post=2131427661;
        public static final int profile_posted=2131427739;
        public static final int profile_prefix=2131428172;
        public static final int profile_public_suffix=2131428173;
        public static final int profile_remove=2131427666;
        public static final int profile_save=2131427667;
        public static final int profile_select_friends_1=2131427684;
        public static final int profile_select_friends_2=2131427685;
        public static final int profile_select_network=2131427681;
        public static final int profile_skyrock=2131427672;
        public static final int profile_title=2131427662;
        public static final int profile_twitter=2131427675;
        public static final int profile_yahoo=2131427674;
        public static final int profile_you_never_posted=2131427740;
        public static final int profile_youtube=2131427676;
        public static final int question_response_no=2131427689;
        public static final int question_response_yes=2131427688;
        public static final int question_videocall_quit=2131427389;
        public static final int refresh_nonetworkavailable=2131428151;
        public static final int register=2131427870;
        public static final int register_confirm_password=2131427875;
        public static final int register_confirm_password_hint=2131427877;
        public static final int register_contact_point_hint=2131427872;
        public static final int register_failed=2131427890;
        public static final int register_failed_existing_account=2131427891;
        public static final int register_nickname_hint=2131427871;
        public static final int register_password=2131427874;
        public static final int register_password_hint=2131427876;
        public static final int register_private_id_hint=2131427873;
        public static final int register_title=2131427881;
        public static final int register_xcap_password_hint=2131427879;
        public static final int register_xcap_username_hint=2131427878;
        public static final int reminder_header=2131427507;
        public static final int remote_service_label=2131427826;
        public static final int remote_service_started=2131427824;
        public static final int remote_service_stopped=2131427825;
        public static final int remove_action=2131427827;
        public static final int resetPhotoConfirmation=2131427398;
        public static final int resetPhotoConfirmation_title=2131427397;
        public static final int restore_header=2131427511;
        public static final int save_restore=2131427742;
        public static final int search_text=2131427453;
        public static final int search_title_instruction=2131427965;
        public static final int selectLabel=2131427396;
        public static final int select_group_title=2131427660;
        public static final int send_location_not_found=2131428033;
        public static final int separator_im_auto=2131427377;
        public static final int separator_im_busy=2131427380;
        public static final int separator_im_contactme=2131427376;
        public static final int separator_im_offline=2131427381;
        public static final int separator_im_online=2131427378;
        public static final int separator_im_tryme=2131427379;
        public static final int service_app_status_started=2131427766;
        public static final int service_sync_contact=2131428176;
        public static final int service_sync_contact_started=2131428174;
        public static final int service_sync_feed=2131428218;
        public static final int service_sync_feed_started=2131428215;
        public static final int service_sync_file=2131428177;
        public static final int service_sync_file_started=2131428175;
        public static final int service_sync_label=2131427767;
        public static final int service_sync_message=2131428219;
        public static final int service_sync_message_started=2131428216;
        public static final int service_sync_profile=2131428220;
        public static final int service_sync_profile_started=2131428217;
        public static final int service_sync_started=2131427765;
        public static final int service_xmpp_connected=2131427814;
        public static final int service_xmpp_disconnected=2131427817;
        public static final int service_xmpp_disconnected_auto_battery=2131427818;
        public static final int service_xmpp_disconnected_plus=2131427815;
        public static final int service_xmpp_disconnected_roaming=2131427820;
        public static final int service_xmpp_disconnected_update=2131427385;
        public static final int set_mode_title=2131427893;
        public static final int settings_account=2131427968;
        public static final int settings_account_header=2131427969;
        public static final int settings_api_url=2131428010;
        public static final int settings_choose_backup_mode=2131428074;
        public static final int settings_choose_backup_mode_title=2131428073;
        public static final int settings_choose_dayofmonth=2131428098;
        public static final int settings_choose_dayofweek=2131428100;
        public static final int settings_choose_sync_mode=2131428084;
        public static final int settings_dayofmonth=2131428099;
        public static final int settings_dayofmonth_format=2131428097;
        public static final int settings_dayofmonth_header=2131427519;
        public static final int settings_dayofweek_header=2131427518;
        public static final int settings_enter_api_url=2131428011;
        public static final int settings_enter_details=2131427970;
        public static final int settings_enter_login=2131427975;
        public static final int settings_enter_password=2131427974;
        public static final int settings_enter_url=2131427976;
        public static final int settings_friday=2131428080;
        public static final int settings_header=2131427516;
        public static final int settings_login=2131427971;
        public static final int settings_mode=2131428063;
        public static final int settings_mode_at_any_change=2131428075;
        public static final int settings_mode_at_every_n_changes_prefix=2131428091;
        public static final int settings_mode_at_every_n_changes_suffix=2131428092;
        public static final int settings_mode_daily=2131428069;
        public static final int settings_mode_header=2131428064;
        public static final int settings_mode_manual=2131428067;
        public static final int settings_mode_monthly=2131428071;
        public static final int settings_mode_monthly_nd=2131428088;
        public static final int settings_mode_monthly_rd=2131428089;
        public static final int settings_mode_monthly_st=2131428087;
        public static final int settings_mode_monthly_th=2131428090;
        public static final int settings_mode_sync=2131428068;
        public static final int settings_mode_sync_header=2131428083;
        public static final int settings_mode_weekly=2131428070;
        public static final int settings_monday=2131428076;
        public static final int settings_monthly_format=2131428086;
        public static final int settings_password=2131427972;
        public static final int settings_rcs=2131428037;
        public static final int settings_rcs_header=2131428038;
        public static final int settings_rcs_proxy_ip=2131428039;
        public static final int settings_rcs_proxy_port=2131428040;
        public static final int settings_rcs_refresh_options=2131428048;
        public static final int settings_rcs_refresh_reg=2131428047;
        public static final int settings_rcs_refresh_subpub=2131428046;
        public static final int settings_rcs_uri=2131428041;
        public static final int settings_rcs_xcap_password=2131428045;
        public static final int settings_rcs_xcap_root=2131428044;
        public static final int settings_rcs_xdms_ip=2131428042;
        public static final int settings_rcs_xdms_port=2131428043;
        public static final int settings_reminder=2131428096;
        public static final int settings_reminder_text=2131428095;
        public static final int settings_roaming=2131428066;
        public static final int settings_roaming_activated=2131428065;
        public static final int settings_roaming_deactivated=2131428072;
        public static final int settings_roaming_header=2131428093;
        public static final int settings_roaming_text=2131428094;
        public static final int settings_saturday=2131428081;
        public static final int settings_sunday=2131428082;
        public static final int settings_thursday=2131428079;
        public static final int settings_tuesday=2131428077;
        public static final int settings_url=2131427973;
        public static final int settings_wednesday=2131428078;
        public static final int settings_weekly_format=2131428085;
        public static final int show_contact_back=2131427567;
        public static final int show_contact_center=2131427568;
        public static final int show_contact_edit=2131427569;
        public static final int simContacts_emptyLoading=2131427602;
        public static final int simContacts_title=2131427603;
        public static final int sim_swap=2131428207;
        public static final int sim_swap_toast=2131428209;
        public static final int sms_delete=2131427792;
        public static final int sms_text_template_trytocallme=2131427919;
        public static final int sn_action_profile_unlink=2131427778;
        public static final int sn_add=2131427768;
        public static final int sn_add_new=2131427770;
        public static final int sn_button_share=2131427782;
        public static final int sn_dialog_badCredentials_message=2131427786;
        public static final int sn_dialog_badCredentials_title=2131427785;
        public static final int sn_dialog_error_message=2131427784;
        public static final int sn_dialog_error_title=2131427783;
        public static final int sn_dialog_twitter_loginNotEmail_message=2131427788;
        public static final int sn_dialog_twitter_loginNotEmail_title=2131427787;
        public static final int sn_goToWebsite=2131427776;
        public static final int sn_hint_login=2131427779;
        public static final int sn_hint_password=2131427780;
        public static final int sn_hint_status=2131427781;
        public static final int sn_link_friends=2131427774;
        public static final int sn_my_sn=2131427772;
        public static final int sn_profile_pictures=2131427769;
        public static final int sn_sn=2131427771;
        public static final int sn_unlink_friends=2131427775;
        public static final int sn_unlink_profile=2131427773;
        public static final int sn_update_profile_picture=2131427777;
        public static final int socialNetwork_link_header=2131427949;
        public static final int socialNetwork_link_intro=2131427950;
        public static final int socialNetwork_link_noFriend=2131427951;
        public static final int socialNetwork_matching_dialog_chooseData_item_birthday=2131427946;
        public static final int socialNetwork_matching_dialog_chooseData_item_photo=2131427945;
        public static final int socialNetwork_matching_dialog_chooseData_message=2131427944;
        public static final int socialNetwork_matching_dialog_chooseData_title=2131427943;
        public static final int socialNetwork_matching_dialog_saving_message=2131427947;
        public static final int socialNetwork_matching_gettingInformation=2131427940;
        public static final int socialNetwork_matching_inProgress=2131427941;
        public static final int socialNetwork_matching_noMatch=2131427942;
        public static final int socialNetwork_matching_subHeaderText1_import=2131427937;
        public static final int socialNetwork_matching_subHeaderText1_none=2131427934;
        public static final int socialNetwork_matching_subHeaderText1_partial=2131427936;
        public static final int socialNetwork_matching_subHeaderText1_perfect=2131427935;
        public static final int socialNetwork_matching_subHeaderText2=2131427938;
        public static final int socialNetwork_matching_subHeaderText2_import=2131427939;
        public static final int socialNetwork_matching_toast_problem=2131427948;
        public static final int socialNetwork_unlink_button_unlink=2131427955;
        public static final int socialNetwork_unlink_empty=2131427954;
        public static final int socialNetwork_unlink_header=2131427952;
        public static final int socialNetwork_unlink_intro=2131427953;
        public static final int socialNetwork_unlink_menu_checkAll=2131427956;
        public static final int socialNetwork_unlink_menu_uncheckAll=2131427957;
        public static final int socialnetwork_pleaseWait=2131427789;
        public static final int status_comment_list_dialog_problem_post_message=2131428018;
        public static final int status_comment_list_dialog_problem_retrieve_message=2131428017;
        public static final int status_comment_list_dialog_problem_title=2131428016;
        public static final int status_comment_list_edit_text_hint=2131428013;
        public static final int status_comment_list_empty=2131428021;
        public static final int status_comment_list_post=2131428014;
        public static final int status_comment_list_repost=2131428015;
        public static final int status_comment_list_title=2131428012;
        public static final int status_comment_list_toast_post_in_progress=2131428019;
        public static final int status_comment_list_toast_post_success=2131428020;
        public static final int status_postedOn=2131427357;
        public static final int sync_authenticating=2131428180;
        public static final int sync_backup_suspending=2131428189;
        public static final int sync_cannotrun_badloginpsw=2131428201;
        public static final int sync_cannotrun_badurl=2131428202;
        public static final int sync_cannotrun_lowbattery=2131428197;
        public static final int sync_cannotrun_networkroaming=2131428198;
        public static final int sync_cannotrun_nonetworkavailable=2131428199;
        public static final int sync_checking_differences=2131428194;
        public static final int sync_checking_differencesof=2131428193;
        public static final int sync_connecting=2131428179;
        public static final int sync_error_creating_account=2131428203;
        public static final int sync_error_updating_account=2131428204;
        public static final int sync_finalizing=2131428191;
        public static final int sync_first_use=2131428208;
        public static final int sync_first_use_toast=2131428210;
        public static final int sync_forbidden=2131428195;
        public static final int sync_header=2131427512;
        public static final int sync_intializing=2131428178;
        public static final int sync_no_account=2131428205;
        public static final int sync_receive_contact=2131428182;
        public static final int sync_receiving=2131428185;
        public static final int sync_reminder_header=2131427514;
        public static final int sync_renew_token=2131428196;
        public static final int sync_restore_suspending=2131428188;
        public static final int sync_send_contact=2131428181;
        public static final int sync_sending=2131428184;
        public static final int sync_server_url=2131427982;
        public static final int sync_server_url_wifi=2131427983;
        public static final int sync_stopped_lowbattery=2131428200;
        public static final int sync_suspended=2131428190;
        public static final int sync_sync_contact=2131428183;
        public static final int sync_sync_suspending=2131428187;
        public static final int sync_syncing=2131428186;
        public static final int sync_terminated=2131428192;
        public static final int tap_contact_call=2131427920;
        public static final int tap_contact_email=2131427922;
        public static final int tap_contact_text=2131427921;
        public static final int terms_header=2131427505;
        public static final int text_connect=2131427869;
        public static final int text_login=2131427868;
        public static final int text_register=2131427867;
        public static final int time_days_ago=2131427333;
        public static final int time_for=2131427339;
        public static final int time_hours=2131427344;
        public static final int time_hours_ago=2131427331;
        public static final int time_min_ago=2131427328;
        public static final int time_minutes=2131427342;
        public static final int time_minutes_ago=2131427329;
        public static final int time_months_ago=2131427335;
        public static final int time_one_hour=2131427343;
        public static final int time_one_hour_ago=2131427330;
        public static final int time_one_minute=2131427341;
        public static final int time_one_month_ago=2131427334;
        public static final int time_one_year=2131427338;
        public static final int time_one_year_ago=2131427336;
        public static final int time_seconds=2131427340;
        public static final int time_years=2131427345;
        public static final int time_years_ago=2131427337;
        public static final int time_yesterday=2131427332;
        public static final int title_phone_number=2131427690;
        public static final int title_sync_rcs_blocked=2131427390;
        public static final int toast_please_wait_sync_end=2131428160;
        public static final int today=2131427644;
        public static final int togglebutton_text_off=2131427834;
        public static final int togglebutton_text_on=2131427833;
        public static final int ui_activity_authenticating=2131427375;
        public static final int ui_activity_authenticating_waiting=2131428214;
        public static final int unknown_contact=2131427456;
        public static final int unknown_name=2131427657;
        public static final int update_available_text=2131428159;
        public static final int update_critical_text=2131428158;
        public static final int update_title=2131428157;
        public static final int useful_answerphone=2131427589;
        public static final int useful_bank=2131427590;
        public static final int useful_emergency=2131427588;
        public static final int useful_health=2131427593;
        public static final int useful_home=2131427595;
        public static final int useful_movie=2131427592;
        public static final int useful_mynumber=2131427596;
        public static final int useful_resto=2131427591;
        public static final int useful_transport=2131427594;
        public static final int userStatusList_dialog_confirmDeleteAccount_message=2131427855;
        public static final int userStatusList_dialog_confirmDeleteAccount_title=2131427854;
        public static final int userStatusList_dialog_filter_allStatuses=2131427853;
        public static final int userStatusList_dialog_filter_title=2131427852;
        public static final int userStatusList_dialog_pickSnAccountsForProfilePicture_title=2131427850;
        public static final int userStatusList_dialog_pickSnAccountsForStatus_title=2131427849;
        public static final int userStatusList_dialog_pickSnAccountsPicture_warning=2131427851;
        public static final int userStatusList_dialog_problem_invalidCredentials_message=2131427846;
        public static final int userStatusList_dialog_problem_invalidCredentials_negative=2131427848;
        public static final int userStatusList_dialog_problem_invalidCredentials_positive=2131427847;
        public static final int userStatusList_dialog_problem_profilePicture_message=2131427845;
        public static final int userStatusList_dialog_problem_statusPost_message=2131427844;
        public static final int userStatusList_dialog_problem_title=2131427843;
        public static final int userStatusList_menu_gotoWebsite=2131427857;
        public static final int userStatusList_menu_gotoWebsiteParam=2131427859;
        public static final int userStatusList_menu_removeStatusPicture=2131427856;
        public static final int userStatusList_menu_unlinkAccount=2131427858;
        public static final int userStatusList_menu_unlinkAccountParam=2131427860;
        public static final int userStatusList_title=2131427842;
        public static final int userStatusList_toast_credentialsUpdated=2131427841;
        public static final int userStatusList_toast_profilePicture_failure=2131427837;
        public static final int userStatusList_toast_profilePicture_inProgress=2131427835;
        public static final int userStatusList_toast_profilePicture_success=2131427836;
        public static final int userStatusList_toast_statusPostTextPicture_success=2131427840;
        public static final int userStatusList_toast_statusPostText_success=2131427839;
        public static final int userStatusList_toast_statusPost_inProgress=2131427838;
        public static final int video_callnotificaton_message=2131427495;
        public static final int video_callnotificaton_title=2131427494;
        public static final int videocall_accept=2131427496;
        public static final int videocall_end=2131427499;
        public static final int videocall_hangup=2131427497;
        public static final int videocall_start=2131427498;
        public static final int videocallsimulateincomming_header=2131427491;
        public static final int view_contact_latest_empty_list_text=2131427360;
        public static final int view_contact_nav_details=2131427830;
        public static final int view_contact_nav_latest=2131427829;
        public static final int view_contact_title=2131427828;
        public static final int voicemail=2131427764;
        public static final int voicemail_edit=2131427763;
        public static final int wait_msg=2131427658;
        public static final int waiting_text=2131427885;
        public static final int website_label_favorite=2131428005;
        public static final int welcome_header=2131427509;
        public static final int xmpp_closed_error=2131427821;
        public static final int xmpp_connecting=2131427822;
        public static final int xmpp_connection_retry_failed=2131427823;
        public static final int xmpp_disconnecting=2131427819;
        public static final int xmpp_messagereceived=2131427816;
    }
    public static final class style {
        /**  Window animation 
         */
        public static final int Animation=2131492864;
        public static final int Animation_TypingFilter=2131492865;
        public static final int Animation_TypingFilterRestore=2131492866;
        public static final int about_text=2131492959;
        public static final int about_title=2131492958;
        public static final int account_name=2131492881;
        public static final int account_type=2131492880;
        public static final int birthdaybubble=2131492871;
        public static final int bubble=2131492870;
        /**  Button Styles 
         */
        public static final int button=2131492888;
        public static final int buttonCentered=2131492971;
        public static final int button_left=2131492973;
        public static final int button_level2=2131492889;
        public static final int button_right=2131492974;
        public static final int common_list_1_item_check=2131492937;
        public static final int common_list_1_item_layout=2131492935;
        public static final int common_list_1_item_textview=2131492936;
        public static final int common_list_2_item_check=2131492941;
        public static final int common_list_2_item_imageview=2131492939;
        public static final int common_list_2_item_layout=2131492938;
        public static final int common_list_2_item_textview=2131492940;
        public static final int contact_edit_editors=2131492883;
        public static final int contact_list_view=2131492876;
        public static final int contact_pad_button_action=2131492943;
        public static final int contact_pad_button_send_location=2131492948;
        public static final int contact_pad_button_type=2131492944;
        public static final int contact_pad_clickable_text1=2131492949;
        public static final int contact_pad_clickable_text2=2131492950;
        public static final int contact_pad_communicationDetails=2131492947;
        public static final int contact_pad_message_textview=2131492942;
        public static final int contact_pad_radiobutton_down=2131492945;
        public static final int contact_point_panel_line_separator=2131492951;
        public static final int contact_point_panel_radiobutton_up=2131492946;
        public static final int contact_profiles_link_text1=2131492900;
        public static final int contact_profiles_link_text2=2131492901;
        public static final int contact_view_item_line=2131492961;
        public static final int context_menu_root=2131492875;
        public static final int dial_button=2131492960;
        public static final int dialog_search_and_dial_tip=2131492981;
        public static final int dialog_search_and_dial_tip_title=2131492980;
        public static final int divider=2131492970;
        public static final int edit_contact_add_more=2131492885;
        public static final int edit_contact_section_divider=2131492884;
        public static final int edit_contact_section_separator=2131492886;
        public static final int edit_divider=2131492879;
        public static final int edit_separator=2131492878;
        public static final int edit_text=2131492913;
        public static final int empty_screen_textview=2131492893;
        public static final int emptylist_textview=2131492918;
        public static final int event_item_button=2131492902;
        public static final int event_listitem_message=2131492867;
        public static final int event_listitem_name=2131492869;
        public static final int event_listitem_time=2131492868;
        public static final int footer=2131492966;
        public static final int form_edit_text=2131492916;
        public static final int header=2131492965;
        public static final int header_edittext=2131492908;
        public static final int header_imagebutton=2131492906;
        public static final int header_layout=2131492903;
        public static final int header_left_imageview=2131492904;
        public static final int header_textbutton=2131492907;
        public static final int header_textview=2131492905;
        public static final int history_field_name=2131492977;
        public static final int history_field_value=2131492978;
        public static final int history_sub_title=2131492976;
        public static final int intro_textview=2131492895;
        public static final int introduction=2131492969;
        public static final int item_list_2=2131492979;
        public static final int label_touchable=2131492954;
        public static final int line_separator_solid=2131492872;
        public static final int link=2131492890;
        public static final int list_divider_layout=2131492922;
        public static final int list_header=2131492877;
        public static final int list_item_bubble_textview=2131492934;
        public static final int list_item_layout=2131492921;
        public static final int list_item_left_imageview=2131492924;
        public static final int list_item_message_textview=2131492927;
        public static final int list_item_name_textview=2131492925;
        public static final int list_item_postdetails_textview=2131492933;
        public static final int list_item_right_imageview=2131492964;
        public static final int list_item_status_textview=2131492926;
        public static final int list_item_statusdetail_textview=2131492932;
        public static final int list_item_statustext_textview=2131492931;
        public static final int list_item_timestamp_textview=2131492930;
        public static final int list_separator=2131492923;
        public static final int list_view=2131492919;
        public static final int list_view_without_native_divider=2131492920;
        public static final int message_textview=2131492897;
        public static final int my_simple_expandable_list_item_1_textview=2131492929;
        public static final int my_simple_list_item_multiple_choice_checkedtextview=2131492928;
        public static final int name_textview=2131492896;
        public static final int note=2131492957;
        public static final int pick_social_network_type_textview=2131492899;
        public static final int popup_text=2131492975;
        public static final int radio_button=2131492914;
        public static final int regular=2131492874;
        public static final int root_layout=2131492887;
        public static final int scroll_view=2131492882;
        public static final int send_location_text=2131492956;
        public static final int set_mode_radio_button=2131492917;
        public static final int settings_divider=2131492967;
        public static final int social_network_status_textview=2131492898;
        public static final int status_comment_name=2131492963;
        public static final int status_comment_text=2131492962;
        public static final int subHeader_text1=2131492909;
        public static final int subHeader_text2=2131492910;
        public static final int text=2131492892;
        public static final int text_static=2131492891;
        public static final int text_static_italic=2131492955;
        public static final int text_xsmall=2131492972;
        public static final int title=2131492968;
        public static final int toggle_button=2131492915;
        public static final int toolbar_tabitem=2131492911;
        public static final int toolbar_unreadEventCount=2131492912;
        public static final int touchabletext_field=2131492873;
        public static final int touchabletext_fielddata=2131492953;
        public static final int touchabletext_fieldlabel=2131492952;
        public static final int wizard_textview=2131492894;
    }
    public static final class styleable {
        /**  Attributes that can be used with a BDrawableButton.
         <p>Includes the following attributes:</p>
         <table>
         <colgroup align="left" />
         <colgroup align="left" />
         <tr><th>Attribute</th><th>Description</th></tr>
         <tr><td><code>{@link #BDrawableButton_srcCenterClicked srcCenterClicked}</code></td><td></td></tr>
         <tr><td><code>{@link #BDrawableButton_srcCenterOff srcCenterOff}</code></td><td></td></tr>
         <tr><td><code>{@link #BDrawableButton_srcCenterOn srcCenterOn}</code></td><td></td></tr>
         <tr><td><code>{@link #BDrawableButton_srcLeftClicked srcLeftClicked}</code></td><td></td></tr>
         <tr><td><code>{@link #BDrawableButton_srcLeftOff srcLeftOff}</code></td><td></td></tr>
         <tr><td><code>{@link #BDrawableButton_srcLeftOn srcLeftOn}</code></td><td></td></tr>
         <tr><td><code>{@link #BDrawableButton_srcRightClicked srcRightClicked}</code></td><td></td></tr>
         <tr><td><code>{@link #BDrawableButton_srcRightOff srcRightOff}</code></td><td></td></tr>
         <tr><td><code>{@link #BDrawableButton_srcRightOn srcRightOn}</code></td><td></td></tr>
         </table>
         @see #BDrawableButton_srcCenterClicked
         @see #BDrawableButton_srcCenterOff
         @see #BDrawableButton_srcCenterOn
         @see #BDrawableButton_srcLeftClicked
         @see #BDrawableButton_srcLeftOff
         @see #BDrawableButton_srcLeftOn
         @see #BDrawableButton_srcRightClicked
         @see #BDrawableButton_srcRightOff
         @see #BDrawableButton_srcRightOn
         */
        public static final int[] BDrawableButton = {
            2130771979, 2130771980, 2130771981, 2130771982,
            2130771983, 2130771984, 2130771985, 2130771986,
            2130771987
        };
        /**  <p>This symbol is the offset where the {@link R.attr#srcCenterClicked}
          attribute's value can be found in the {@link #BDrawableButton} array.
          @attr name srcCenterClicked
          */
        public static final int BDrawableButton_srcCenterClicked = 6;
        /**  <p>This symbol is the offset where the {@link R.attr#srcCenterOff}
          attribute's value can be found in the {@link #BDrawableButton} array.
          @attr name srcCenterOff
          */
        public static final int BDrawableButton_srcCenterOff = 3;
        /**  <p>This symbol is the offset where the {@link R.attr#srcCenterOn}
          attribute's value can be found in the {@link #BDrawableButton} array.
          @attr name srcCenterOn
          */
        public static final int BDrawableButton_srcCenterOn = 0;
        /**  <p>This symbol is the offset where the {@link R.attr#srcLeftClicked}
          attribute's value can be found in the {@link #BDrawableButton} array.
          @attr name srcLeftClicked
          */
        public static final int BDrawableButton_srcLeftClicked = 8;
        /**  <p>This symbol is the offset where the {@link R.attr#srcLeftOff}
          attribute's value can be found in the {@link #BDrawableButton} array.
          @attr name srcLeftOff
          */
        public static final int BDrawableButton_srcLeftOff = 5;
        /**  <p>This symbol is the offset where the {@link R.attr#srcLeftOn}
          attribute's value can be found in the {@link #BDrawableButton} array.
          @attr name srcLeftOn
          */
        public static final int BDrawableButton_srcLeftOn = 2;
        /**  <p>This symbol is the offset where the {@link R.attr#srcRightClicked}
          attribute's value can be found in the {@link #BDrawableButton} array.
          @attr name srcRightClicked
          */
        public static final int BDrawableButton_srcRightClicked = 7;
        /**  <p>This symbol is the offset where the {@link R.attr#srcRightOff}
          attribute's value can be found in the {@link #BDrawableButton} array.
          @attr name srcRightOff
          */
        public static final int BDrawableButton_srcRightOff = 4;
        /**  <p>This symbol is the offset where the {@link R.attr#srcRightOn}
          attribute's value can be found in the {@link #BDrawableButton} array.
          @attr name srcRightOn
          */
        public static final int BDrawableButton_srcRightOn = 1;
        /**  Attributes that can be used with a BEditText.
         <p>Includes the following attributes:</p>
         <table>
         <colgroup align="left" />
         <colgroup align="left" />
         <tr><th>Attribute</th><th>Description</th></tr>
         <tr><td><code>{@link #BEditText_bckOff bckOff}</code></td><td></td></tr>
         <tr><td><code>{@link #BEditText_bckOn bckOn}</code></td><td></td></tr>
         <tr><td><code>{@link #BEditText_prefix prefix}</code></td><td></td></tr>
         <tr><td><code>{@link #BEditText_textColorOn textColorOn}</code></td><td></td></tr>
         </table>
         @see #BEditText_bckOff
         @see #BEditText_bckOn
         @see #BEditText_prefix
         @see #BEditText_textColorOn
         */
        public static final int[] BEditText = {
            2130771974, 2130771975, 2130771976, 2130771977
        };
        /**  <p>This symbol is the offset where the {@link R.attr#bckOff}
          attribute's value can be found in the {@link #BEditText} array.
          @attr name bckOff
          */
        public static final int BEditText_bckOff = 1;
        /**  <p>This symbol is the offset where the {@link R.attr#bckOn}
          attribute's value can be found in the {@link #BEditText} array.
          @attr name bckOn
          */
        public static final int BEditText_bckOn = 0;
        /**  <p>This symbol is the offset where the {@link R.attr#prefix}
          attribute's value can be found in the {@link #BEditText} array.
          @attr name prefix
          */
        public static final int BEditText_prefix = 3;
        /**  <p>This symbol is the offset where the {@link R.attr#textColorOn}
          attribute's value can be found in the {@link #BEditText} array.
          @attr name textColorOn
          */
        public static final int BEditText_textColorOn = 2;
        /**  Attributes that can be used with a BImageButton.
         <p>Includes the following attributes:</p>
         <table>
         <colgroup align="left" />
         <colgroup align="left" />
         <tr><th>Attribute</th><th>Description</th></tr>
         <tr><td><code>{@link #BImageButton_srcClicked srcClicked}</code></td><td></td></tr>
         <tr><td><code>{@link #BImageButton_srcClickedChecked srcClickedChecked}</code></td><td></td></tr>
         <tr><td><code>{@link #BImageButton_srcOff srcOff}</code></td><td></td></tr>
         <tr><td><code>{@link #BImageButton_srcOffChecked srcOffChecked}</code></td><td></td></tr>
         <tr><td><code>{@link #BImageButton_srcOn srcOn}</code></td><td></td></tr>
         <tr><td><code>{@link #BImageButton_srcOnChecked srcOnChecked}</code></td><td></td></tr>
         </table>
         @see #BImageButton_srcClicked
         @see #BImageButton_srcClickedChecked
         @see #BImageButton_srcOff
         @see #BImageButton_srcOffChecked
         @see #BImageButton_srcOn
         @see #BImageButton_srcOnChecked
         */
        public static final int[] BImageButton = {
            2130771968, 2130771969, 2130771970, 2130771971,
            2130771972, 2130771973
        };
        /**  <p>This symbol is the offset where the {@link R.attr#srcClicked}
          attribute's value can be found in the {@link #BImageButton} array.
          @attr name srcClicked
          */
        public static final int BImageButton_srcClicked = 2;
        /**  <p>This symbol is the offset where the {@link R.attr#srcClickedChecked}
          attribute's value can be found in the {@link #BImageButton} array.
          @attr name srcClickedChecked
          */
        public static final int BImageButton_srcClickedChecked = 5;
        /**  <p>This symbol is the offset where the {@link R.attr#srcOff}
          attribute's value can be found in the {@link #BImageButton} array.
          @attr name srcOff
          */
        public static final int BImageButton_srcOff = 1;
        /**  <p>This symbol is the offset where the {@link R.attr#srcOffChecked}
          attribute's value can be found in the {@link #BImageButton} array.
          @attr name srcOffChecked
          */
        public static final int BImageButton_srcOffChecked = 4;
        /**  <p>This symbol is the offset where the {@link R.attr#srcOn}
          attribute's value can be found in the {@link #BImageButton} array.
          @attr name srcOn
          */
        public static final int BImageButton_srcOn = 0;
        /**  <p>This symbol is the offset where the {@link R.attr#srcOnChecked}
          attribute's value can be found in the {@link #BImageButton} array.
          @attr name srcOnChecked
          */
        public static final int BImageButton_srcOnChecked = 3;
        /**  Attributes that can be used with a BNavBar.
         <p>Includes the following attributes:</p>
         <table>
         <colgroup align="left" />
         <colgroup align="left" />
         <tr><th>Attribute</th><th>Description</th></tr>
         <tr><td><code>{@link #BNavBar_animation animation}</code></td><td></td></tr>
         <tr><td><code>{@link #BNavBar_buttonLeft buttonLeft}</code></td><td></td></tr>
         <tr><td><code>{@link #BNavBar_buttonRight buttonRight}</code></td><td></td></tr>
         <tr><td><code>{@link #BNavBar_textCenter textCenter}</code></td><td></td></tr>
         </table>
         @see #BNavBar_animation
         @see #BNavBar_buttonLeft
         @see #BNavBar_buttonRight
         @see #BNavBar_textCenter
         */
        public static final int[] BNavBar = {
            2130771988, 2130771989, 2130771990, 2130771991
        };
        /**  <p>This symbol is the offset where the {@link R.attr#animation}
          attribute's value can be found in the {@link #BNavBar} array.
          @attr name animation
          */
        public static final int BNavBar_animation = 3;
        /**  <p>This symbol is the offset where the {@link R.attr#buttonLeft}
          attribute's value can be found in the {@link #BNavBar} array.
          @attr name buttonLeft
          */
        public static final int BNavBar_buttonLeft = 0;
        /**  <p>This symbol is the offset where the {@link R.attr#buttonRight}
          attribute's value can be found in the {@link #BNavBar} array.
          @attr name buttonRight
          */
        public static final int BNavBar_buttonRight = 1;
        /**  <p>This symbol is the offset where the {@link R.attr#textCenter}
          attribute's value can be found in the {@link #BNavBar} array.
          @attr name textCenter
          */
        public static final int BNavBar_textCenter = 2;
        /**  Attributes that can be used with a BTextView.
         <p>Includes the following attributes:</p>
         <table>
         <colgroup align="left" />
         <colgroup align="left" />
         <tr><th>Attribute</th><th>Description</th></tr>
         <tr><td><code>{@link #BTextView_bck bck}</code></td><td></td></tr>
         </table>
         @see #BTextView_bck
         */
        public static final int[] BTextView = {
            2130771978
        };
        /**  <p>This symbol is the offset where the {@link R.attr#bck}
          attribute's value can be found in the {@link #BTextView} array.
          @attr name bck
          */
        public static final int BTextView_bck = 0;
        /**  Attributes that can be used with a BToolbar.
         <p>Includes the following attributes:</p>
         <table>
         <colgroup align="left" />
         <colgroup align="left" />
         <tr><th>Attribute</th><th>Description</th></tr>
         <tr><td><code>{@link #BToolbar_lansdcape lansdcape}</code></td><td></td></tr>
         </table>
         @see #BToolbar_lansdcape
         */
        public static final int[] BToolbar = {
            2130771997
        };
        /**  <p>This symbol is the offset where the {@link R.attr#lansdcape}
          attribute's value can be found in the {@link #BToolbar} array.
          @attr name lansdcape
          */
        public static final int BToolbar_lansdcape = 0;
        /**  Attributes that can be used with a BubbleTextView.
         <p>Includes the following attributes:</p>
         <table>
         <colgroup align="left" />
         <colgroup align="left" />
         <tr><th>Attribute</th><th>Description</th></tr>
         <tr><td><code>{@link #BubbleTextView_bckColor bckColor}</code></td><td></td></tr>
         </table>
         @see #BubbleTextView_bckColor
         */
        public static final int[] BubbleTextView = {
            2130772023
        };
        /**  <p>This symbol is the offset where the {@link R.attr#bckColor}
          attribute's value can be found in the {@link #BubbleTextView} array.
          @attr name bckColor
          */
        public static final int BubbleTextView_bckColor = 0;
        /**  Attributes that can be used with a ButtonGridLayout.
         <p>Includes the following attributes:</p>
         <table>
         <colgroup align="left" />
         <colgroup align="left" />
         <tr><th>Attribute</th><th>Description</th></tr>
         <tr><td><code>{@link #ButtonGridLayout_columns columns}</code></td><td></td></tr>
         <tr><td><code>{@link #ButtonGridLayout_gravity gravity}</code></td><td></td></tr>
         <tr><td><code>{@link #ButtonGridLayout_horizontalCellSpacing horizontalCellSpacing}</code></td><td></td></tr>
         <tr><td><code>{@link #ButtonGridLayout_verticalCellSpacing verticalCellSpacing}</code></td><td></td></tr>
         </table>
         @see #ButtonGridLayout_columns
         @see #ButtonGridLayout_gravity
         @see #ButtonGridLayout_horizontalCellSpacing
         @see #ButtonGridLayout_verticalCellSpacing
         */
        public static final int[] ButtonGridLayout = {
            2130771998, 2130771999, 2130772000, 2130772001
        };
        /**  <p>This symbol is the offset where the {@link R.attr#columns}
          attribute's value can be found in the {@link #ButtonGridLayout} array.
          @attr name columns
          */
        public static final int ButtonGridLayout_columns = 0;
        /**  <p>This symbol is the offset where the {@link R.attr#gravity}
          attribute's value can be found in the {@link #ButtonGridLayout} array.
          @attr name gravity
          */
        public static final int ButtonGridLayout_gravity = 1;
        /**  <p>This symbol is the offset where the {@link R.attr#horizontalCellSpacing}
          attribute's value can be found in the {@link #ButtonGridLayout} array.
          @attr name horizontalCellSpacing
          */
        public static final int ButtonGridLayout_horizontalCellSpacing = 3;
        /**  <p>This symbol is the offset where the {@link R.attr#verticalCellSpacing}
          attribute's value can be found in the {@link #ButtonGridLayout} array.
          @attr name verticalCellSpacing
          */
        public static final int ButtonGridLayout_verticalCellSpacing = 2;
        /**  Attributes that can be used with a MyListView.
         <p>Includes the following attributes:</p>
         <table>
         <colgroup align="left" />
         <colgroup align="left" />
         <tr><th>Attribute</th><th>Description</th></tr>
         <tr><td><code>{@link #MyListView_bckg_default bckg_default}</code></td><td></td></tr>
         <tr><td><code>{@link #MyListView_bckg_pressed bckg_pressed}</code></td><td></td></tr>
         <tr><td><code>{@link #MyListView_bckg_selected bckg_selected}</code></td><td></td></tr>
         <tr><td><code>{@link #MyListView_dividerColor dividerColor}</code></td><td></td></tr>
         </table>
         @see #MyListView_bckg_default
         @see #MyListView_bckg_pressed
         @see #MyListView_bckg_selected
         @see #MyListView_dividerColor
         */
        public static final int[] MyListView = {
            2130771992, 2130771993, 2130771994, 2130771995
        };
        /**  <p>This symbol is the offset where the {@link R.attr#bckg_default}
          attribute's value can be found in the {@link #MyListView} array.
          @attr name bckg_default
          */
        public static final int MyListView_bckg_default = 0;
        /**  <p>This symbol is the offset where the {@link R.attr#bckg_pressed}
          attribute's value can be found in the {@link #MyListView} array.
          @attr name bckg_pressed
          */
        public static final int MyListView_bckg_pressed = 2;
        /**  <p>This symbol is the offset where the {@link R.attr#bckg_selected}
          attribute's value can be found in the {@link #MyListView} array.
          @attr name bckg_selected
          */
        public static final int MyListView_bckg_selected = 1;
        /**  <p>This symbol is the offset where the {@link R.attr#dividerColor}
          attribute's value can be found in the {@link #MyListView} array.
          @attr name dividerColor
          */
        public static final int MyListView_dividerColor = 3;
        /**  Attributes that can be used with a MyTextView.
         <p>Includes the following attributes:</p>
         <table>
         <colgroup align="left" />
         <colgroup align="left" />
         <tr><th>Attribute</th><th>Description</th></tr>
         <tr><td><code>{@link #MyTextView_fontName fontName}</code></td><td></td></tr>
         </table>
         @see #MyTextView_fontName
         */
        public static final int[] MyTextView = {
            2130771996
        };
        /**  <p>This symbol is the offset where the {@link R.attr#fontName}
          attribute's value can be found in the {@link #MyTextView} array.
          @attr name fontName
          */
        public static final int MyTextView_fontName = 0;
        /**  Attributes that can be used with a StatusBar.
         <p>Includes the following attributes:</p>
         <table>
         <colgroup align="left" />
         <colgroup align="left" />
         <tr><th>Attribute</th><th>Description</th></tr>
         <tr><td><code>{@link #StatusBar_titleText titleText}</code></td><td></td></tr>
         </table>
         @see #StatusBar_titleText
         */
        public static final int[] StatusBar = {
            2130772020
        };
        /**  <p>This symbol is the offset where the {@link R.attr#titleText}
          attribute's value can be found in the {@link #StatusBar} array.
          @attr name titleText
          */
        public static final int StatusBar_titleText = 0;
        /**  Attributes that can be used with a TabItem.
         <p>Includes the following attributes:</p>
         <table>
         <colgroup align="left" />
         <colgroup align="left" />
         <tr><th>Attribute</th><th>Description</th></tr>
         <tr><td><code>{@link #TabItem_activity activity}</code></td><td></td></tr>
         <tr><td><code>{@link #TabItem_bckNormal bckNormal}</code></td><td></td></tr>
         <tr><td><code>{@link #TabItem_bckPressed bckPressed}</code></td><td></td></tr>
         <tr><td><code>{@link #TabItem_bckSelected bckSelected}</code></td><td></td></tr>
         <tr><td><code>{@link #TabItem_font font}</code></td><td></td></tr>
         <tr><td><code>{@link #TabItem_leftMargin leftMargin}</code></td><td></td></tr>
         <tr><td><code>{@link #TabItem_rightMargin rightMargin}</code></td><td></td></tr>
         <tr><td><code>{@link #TabItem_selected selected}</code></td><td></td></tr>
         <tr><td><code>{@link #TabItem_tag tag}</code></td><td></td></tr>
         <tr><td><code>{@link #TabItem_textColorNormal textColorNormal}</code></td><td></td></tr>
         <tr><td><code>{@link #TabItem_textColorPressed textColorPressed}</code></td><td></td></tr>
         <tr><td><code>{@link #TabItem_textColorSelected textColorSelected}</code></td><td></td></tr>
         </table>
         @see #TabItem_activity
         @see #TabItem_bckNormal
         @see #TabItem_bckPressed
         @see #TabItem_bckSelected
         @see #TabItem_font
         @see #TabItem_leftMargin
         @see #TabItem_rightMargin
         @see #TabItem_selected
         @see #TabItem_tag
         @see #TabItem_textColorNormal
         @see #TabItem_textColorPressed
         @see #TabItem_textColorSelected
         */
        public static final int[] TabItem = {
            2130772002, 2130772003, 2130772004, 2130772005,
            2130772006, 2130772007, 2130772008, 2130772009,
            2130772010, 2130772011, 2130772012, 2130772013
        };
        /**  <p>This symbol is the offset where the {@link R.attr#activity}
          attribute's value can be found in the {@link #TabItem} array.
          @attr name activity
          */
        public static final int TabItem_activity = 9;
        /**  <p>This symbol is the offset where the {@link R.attr#bckNormal}
          attribute's value can be found in the {@link #TabItem} array.
          @attr name bckNormal
          */
        public static final int TabItem_bckNormal = 0;
        /**  <p>This symbol is the offset where the {@link R.attr#bckPressed}
          attribute's value can be found in the {@link #TabItem} array.
          @attr name bckPressed
          */
        public static final int TabItem_bckPressed = 2;
        /**  <p>This symbol is the offset where the {@link R.attr#bckSelected}
          attribute's value can be found in the {@link #TabItem} array.
          @attr name bckSelected
          */
        public static final int TabItem_bckSelected = 1;
        /**  <p>This symbol is the offset where the {@link R.attr#font}
          attribute's value can be found in the {@link #TabItem} array.
          @attr name font
          */
        public static final int TabItem_font = 11;
        /**  <p>This symbol is the offset where the {@link R.attr#leftMargin}
          attribute's value can be found in the {@link #TabItem} array.
          @attr name leftMargin
          */
        public static final int TabItem_leftMargin = 7;
        /**  <p>This symbol is the offset where the {@link R.attr#rightMargin}
          attribute's value can be found in the {@link #TabItem} array.
          @attr name rightMargin
          */
        public static final int TabItem_rightMargin = 8;
        /**  <p>This symbol is the offset where the {@link R.attr#selected}
          attribute's value can be found in the {@link #TabItem} array.
          @attr name selected
          */
        public static final int TabItem_selected = 10;
        /**  <p>This symbol is the offset where the {@link R.attr#tag}
          attribute's value can be found in the {@link #TabItem} array.
          @attr name tag
          */
        public static final int TabItem_tag = 6;
        /**  <p>This symbol is the offset where the {@link R.attr#textColorNormal}
          attribute's value can be found in the {@link #TabItem} array.
          @attr name textColorNormal
          */
        public static final int TabItem_textColorNormal = 3;
        /**  <p>This symbol is the offset where the {@link R.attr#textColorPressed}
          attribute's value can be found in the {@link #TabItem} array.
          @attr name textColorPressed
          */
        public static final int TabItem_textColorPressed = 5;
        /**  <p>This symbol is the offset where the {@link R.attr#textColorSelected}
          attribute's value can be found in the {@link #TabItem} array.
          @attr name textColorSelected
          */
        public static final int TabItem_textColorSelected = 4;
        /**  Attributes that can be used with a ToolbarWidget.
         <p>Includes the following attributes:</p>
         <table>
         <colgroup align="left" />
         <colgroup align="left" />
         <tr><th>Attribute</th><th>Description</th></tr>
         <tr><td><code>{@link #ToolbarWidget_bckDrawable bckDrawable}</code></td><td></td></tr>
         <tr><td><code>{@link #ToolbarWidget_sepBottomCorner sepBottomCorner}</code></td><td></td></tr>
         <tr><td><code>{@link #ToolbarWidget_sepColor sepColor}</code></td><td></td></tr>
         <tr><td><code>{@link #ToolbarWidget_sepLeftCorner sepLeftCorner}</code></td><td></td></tr>
         <tr><td><code>{@link #ToolbarWidget_sepRightCorner sepRightCorner}</code></td><td></td></tr>
         <tr><td><code>{@link #ToolbarWidget_sepTopCorner sepTopCorner}</code></td><td></td></tr>
         </table>
         @see #ToolbarWidget_bckDrawable
         @see #ToolbarWidget_sepBottomCorner
         @see #ToolbarWidget_sepColor
         @see #ToolbarWidget_sepLeftCorner
         @see #ToolbarWidget_sepRightCorner
         @see #ToolbarWidget_sepTopCorner
         */
        public static final int[] ToolbarWidget = {
            2130772014, 2130772015, 2130772016, 2130772017,
            2130772018, 2130772019
        };
        /**  <p>This symbol is the offset where the {@link R.attr#bckDrawable}
          attribute's value can be found in the {@link #ToolbarWidget} array.
          @attr name bckDrawable
          */
        public static final int ToolbarWidget_bckDrawable = 0;
        /**  <p>This symbol is the offset where the {@link R.attr#sepBottomCorner}
          attribute's value can be found in the {@link #ToolbarWidget} array.
          @attr name sepBottomCorner
          */
        public static final int ToolbarWidget_sepBottomCorner = 4;
        /**  <p>This symbol is the offset where the {@link R.attr#sepColor}
          attribute's value can be found in the {@link #ToolbarWidget} array.
          @attr name sepColor
          */
        public static final int ToolbarWidget_sepColor = 5;
        /**  <p>This symbol is the offset where the {@link R.attr#sepLeftCorner}
          attribute's value can be found in the {@link #ToolbarWidget} array.
          @attr name sepLeftCorner
          */
        public static final int ToolbarWidget_sepLeftCorner = 1;
        /**  <p>This symbol is the offset where the {@link R.attr#sepRightCorner}
          attribute's value can be found in the {@link #ToolbarWidget} array.
          @attr name sepRightCorner
          */
        public static final int ToolbarWidget_sepRightCorner = 2;
        /**  <p>This symbol is the offset where the {@link R.attr#sepTopCorner}
          attribute's value can be found in the {@link #ToolbarWidget} array.
          @attr name sepTopCorner
          */
        public static final int ToolbarWidget_sepTopCorner = 3;
        /**  Class to specify window animation 
         <p>Includes the following attributes:</p>
         <table>
         <colgroup align="left" />
         <colgroup align="left" />
         <tr><th>Attribute</th><th>Description</th></tr>
         <tr><td><code>{@link #WindowAnimation_windowEnterAnimation windowEnterAnimation}</code></td><td></td></tr>
         <tr><td><code>{@link #WindowAnimation_windowExitAnimation windowExitAnimation}</code></td><td></td></tr>
         </table>
         @see #WindowAnimation_windowEnterAnimation
         @see #WindowAnimation_windowExitAnimation
         */
        public static final int[] WindowAnimation = {
            2130772021, 2130772022
        };
        /**  <p>This symbol is the offset where the {@link R.attr#windowEnterAnimation}
          attribute's value can be found in the {@link #WindowAnimation} array.
          @attr name windowEnterAnimation
          */
        public static final int WindowAnimation_windowEnterAnimation = 0;
        /**  <p>This symbol is the offset where the {@link R.attr#windowExitAnimation}
          attribute's value can be found in the {@link #WindowAnimation} array.
          @attr name windowExitAnimation
          */
        public static final int WindowAnimation_windowExitAnimation = 1;
    };
    public static final class xml {
        public static final int account=2131034112;
        public static final int activityfactory=2131034113;
        public static final int apns=2131034114;
        public static final int appconfig=2131034115;
        public static final int excluded_account=2131034116;
        public static final int servicefactory=2131034117;
        public static final int socialnetworkconfig=2131034118;
    }
}
