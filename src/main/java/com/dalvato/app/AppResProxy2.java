/*
 * Gathers the program's integer resource constants into static nested holder classes, and supplies
 * getFont, which turns a font file name into a Typeface loaded through the Context's AssetManager
 * from under "fonts/". Nearly every member is a static final int set from a literal, which makes
 * it a compile-time constant that javac copies into each class referring to it, so a changed value
 * reaches callers only after they are recompiled. The static int[] fields near the top are not
 * constants: they hold references to arrays in R.styleable and are assigned when the class
 * initializes. getFont alone keeps mutable state, a three-slot name-to-Typeface cache filled front
 * to back; fonts beyond the third distinct name are loaded on each call and never kept.
 */
package com.dalvato.app;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import com.dalvato.phonebook2.R;

/**
 * Every member is static and no constructor is declared, so the class is used through its name
 * alone, as in AppResProxy2.string.app_name or AppResProxy2.getFont(context, name). The nested
 * holders repeat simple names across kinds, so each constant has to be qualified by its holder:
 * contact_conversation, for instance, exists in both menu and layout with different values.
 * Statically importing same-named members from two holders would make any use of that simple name
 * ambiguous, and javac would reject it.
 */
public class AppResProxy2 {
    /**
     * Font managment
     */
    public static final String DEFAULTFONT = null;

    /**
     * Sizes both cache arrays below and so sets how many distinct font names getFont keeps. With
     * the value 3, the first three distinct names are cached, and from the fourth distinct name
     * on, getFont loads the font again on each call without storing it. Raising this value
     * enlarges the cache and moves that switch-over point by the same amount.
     */
    private static final int NB_FONT = 3;
    /**
     * Prefix put in front of each debug message from getFont. The log tag itself is the literal
     * "PHONEBOOK" passed to every Log.d call here, so these lines are found in the log by
     * filtering on that tag and then matching this prefix inside the message text.
     */
    private static final String TAG = "AppResProxy - ";

    /*
     * ResID of some resources
     */
    public static final int[] styleable_TabItem = R.styleable.TabItem;
    /**
     * These int[] fields copy references, not contents: each names the very array object held in
     * R.styleable, so writing an element through one of them changes what R.styleable holds as
     * well. Unlike the int constants in the nested holders, they are not compile-time constants.
     * Their values are read when AppResProxy2 is first initialized rather than copied into
     * callers, and they cannot serve as switch case labels.
     */
    public static final int[] styleable_BDrawableButton = R.styleable.BDrawableButton;
    public static final int[] styleable_BImageButton = R.styleable.BImageButton;
    public static final int[] styleable_BNavBar = R.styleable.BNavBar;
    public static final int[] styleable_ButtonGridLayout = R.styleable.ButtonGridLayout;
    public static final int[] styleable_MyTextView = R.styleable.MyTextView;
    public static final int[] styleable_MyListView = R.styleable.MyListView;
    public static final int[] styleable_StatusBar = R.styleable.StatusBar;
    public static final int[] styleable_ToolbarWidget = R.styleable.ToolbarWidget;
    /**
     * The index constant for this group in the styleable holder below carries the prefix
     * BubbletextView, spelled differently from this field's suffix, so a text search for one
     * spelling does not find the other.
     */
    public static final int[] styleable_BubbleTextView = R.styleable.BubbleTextView;

    /*
     * Fonts
     */
    private static String[] arrayFontStr = new String[NB_FONT];
    /**
     * Parallel cache arrays: slot i of arrayFontStr holds the font name whose Typeface sits in
     * slot i of arrayFont. getFont fills slots from index 0 upward, never clears one, and sets a
     * name only after its Typeface turned out non-null. So every non-null name has a usable
     * Typeface beside it, and the first null name marks where the filled part ends. Both arrays
     * are static, shared by all callers, and read and written without any locking, so callers on
     * more than one thread would have to coordinate among themselves.
     */
    private static Typeface[] arrayFont = new Typeface[NB_FONT];
    
    
    /**
     * Returns a Typeface for the asset file "fonts/" + font. It returns null when context or font
     * is null, when font is empty, or when the loaded Typeface is null. A lookup first scans the
     * cache by exact name, and a hit returns the same Typeface object as before, so repeated calls
     * for one name do not read the asset again. Exceptions thrown by Typeface.createFromAsset are
     * not caught and reach the caller. Example: with an empty cache, "title.ttf" loads
     * "fonts/title.ttf", is stored in slot 0 and returned; the next call with "title.ttf" matches
     * slot 0 and returns that object.
     */
    public static Typeface getFont(Context context, String font)
    {
        // The Context supplies the AssetManager used at both load sites below. Without this check
        // a null context would fail there with a NullPointerException instead of giving the caller
        // a null result.
        if (context == null) {
            // The debug line is written only when AppConfig.DEBUG is true. Either way the method
            // returns null, so the logging has no effect on the result.
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG+"getFont, invalid context");
            return null;
        }
        // DEFAULTFONT is declared null, so getFont(ctx, AppResProxy2.DEFAULTFONT) ends here and
        // returns null. This check also keeps compareTo in the scan below from being called on a
        // null receiver, which would throw a NullPointerException.
        if (font == null) {
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG+"getFont, unknown font");
            return null;
        }
        // An empty name is turned away before it can reach the loader, where it would produce the
        // path "fonts/" with no file name after it. Returning null here also keeps the empty
        // string from ever taking a cache slot.
        if (font.length() == 0) {
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG+"getFont, unknown font");
            return null;
        }

        // Declared outside the loop so that its value after the loop can be used: it is the index
        // of the first free slot, or arrayFontStr.length when every slot is taken and none
        // matched. The for statement below sets it to 0 again, so this initializer has no effect
        // of its own.
        int i = 0;
        // The scan stops at the first null name because slots are filled front to back and never
        // cleared, so no slot past it can hold a match. With slots 0 and 1 filled, a new name is
        // compared against both and the loop exits with i = 2. With all three slots filled and no
        // match, it exits with i = 3, which equals arrayFontStr.length.
        for (i = 0; i < arrayFontStr.length && arrayFontStr[i] != null; i++) {
            // compareTo returns 0 only for strings with identical characters in the same order, so
            // this is an exact, case-sensitive match. "Title.ttf" and "title.ttf" count as two
            // different names and would take two slots.
            if (font.compareTo(arrayFontStr[i]) == 0) {
                // A hit returns the cached object itself, so every caller asking for a cached name
                // shares one Typeface instance.
                return arrayFont[i];
            }
        }

        // Reached only when all NB_FONT slots hold other names. The font is then loaded from the
        // asset on every such call and not stored, so a fourth distinct name costs an asset read
        // each time while the first three stay cached. No slot is ever evicted to make room.
        if (i == arrayFontStr.length) {
            // cache is full: load the font without caching it
            return Typeface.createFromAsset(context.getAssets(), "fonts/" + font);
        }

        // The Typeface is stored in the first free slot before it is checked. If createFromAsset
        // throws, the assignment never happens and the slot's name stays null, so the next call
        // for any new name lands on this same slot again.
        arrayFont[i] = Typeface.createFromAsset(context.getAssets(), "fonts/" + font);
        // The name is recorded only when loading produced a Typeface. If it is null, slot i keeps
        // a null name, so the scan on later calls still stops here and the slot is reused by the
        // next load, including another attempt with this same name.
        if (arrayFont[i] != null) {
            // The name is set last, after the Typeface is already in place, which keeps the rule
            // that a non-null name always has its Typeface stored beside it.
            arrayFontStr[i] = font;
            return arrayFont[i];
        }
        // Reached only when a free slot existed and the loaded Typeface was null. The logged text
        // begins with "init", and that is the text to search for in the log when tracing this
        // case.
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG+"init, unknown font = "+font);
        // This null looks the same to the caller as the null from the argument checks above, so
        // the return value alone does not tell a caller which case occurred.
        return null;
    }
    
    
    /**
     * ContactEdit has its own string, layout, id, drawable and array holders. Inside ContactEdit's
     * body the simple names string, layout, id, drawable and array refer to these inner holders
     * and shadow the outer ones of the same names. Code written in here must therefore use
     * AppResProxy2.string and the like to reach the outer set. Several values here equal values
     * held by outer members under other names; each such pair is noted where it occurs.
     */
    public static final class ContactEdit {
        /**
         * Members are reached as AppResProxy2.ContactEdit.string followed by the member name. Like
         * the outer constants, they are compile-time constants that callers copy at compile time.
         */
        public static final class string {
            public static final int contact_edit_account_type = 2131427457;
            public static final int contact_edit_account_type_phone = 2131427458;
            /**
             * Holds the same value as the outer string.cannot_attach_photo. The two names compare
             * equal with ==, and they cannot both appear as case labels in one switch, because
             * Java rejects duplicate case values.
             */
            public static final int contact_edit_cannot_attach_photo = 2131427455;
            public static final int contact_edit_email = 2131427462;
            public static final int contact_edit_phone = 2131427461;
            public static final int contact_edit_separator_emails = 2131427471;
            public static final int contact_edit_separator_organizations = 2131427473;
            public static final int contact_edit_separator_other = 2131427474;
            public static final int contact_edit_separator_phones = 2131427470;
            public static final int contact_edit_separator_postals = 2131427472;
            public static final int contact_edit_separator_more = 2131427475;
            public static final int contact_edit_type_popup_title = 2131427476;
            public static final int contact_edit_type_custom_popup_title = 2131427477;
            public static final int contact_edit_add_picture = 2131427478;
            public static final int contact_edit_add_picture_title = 2131427479;
            public static final int contact_edit_add_picture_message = 2131427480;
            public static final int contact_edit_wait_msg = 2131427482;
            public static final int contact_edit_toast_contact_saved = 2131427483;
            public static final int contact_edit_toast_read_only_contact = 2131427484;
            /**
             * The contact_delete_ and favorite entries sit in this holder too, despite their
             * different prefix, so they are reached through ContactEdit.string like the rest of
             * its members.
             */
            public static final int contact_delete_toast_contacts_deleted = 2131427485;
    		public static final int contact_delete_wait_msg = 2131427486;
    		public static final int contact_set_favorite = 2131427488;
    		public static final int contact_unset_favorite = 2131427487;
    		/**
    		 * The simple name contact_edit_btn_done also exists in ContactEdit.id with a different
    		 * value. Which of the two a reference yields depends entirely on the holder class
    		 * written before the name.
    		 */
    		public static final int contact_edit_btn_done = 2131427571;
        }
        
        /**
         * The values here rise by one from contact_edit through
         * contact_edit_item_editor_typed_field, in the order listed. Nothing shown relies on that
         * run, but code that computed one of these from another by adding an offset would depend
         * on the order staying as it is.
         */
        public static final class layout
        {
            public static final int contact_edit = 2130903058;
            public static final int contact_edit_item_contact_editor = 2130903059;
            public static final int contact_edit_item_editor_add_more = 2130903060;
            public static final int contact_edit_item_editor_date_field = 2130903061;
            public static final int contact_edit_item_editor_note_field = 2130903062;
            public static final int contact_edit_item_editor_organization_field = 2130903063;
            public static final int contact_edit_item_editor_postal_field = 2130903064;
            public static final int contact_edit_item_editor_separator = 2130903065;
            public static final int contact_edit_item_editor_typed_field = 2130903066;
        }
        
        /**
         * Inside ContactEdit, the simple name id refers to this holder and not to the outer id
         * holder. Two of its values are also carried by outer id members under other names, as
         * noted below, so a switch that mixes constants from both holders must not use both names
         * of either pair.
         */
        public static final class id {
            /**
             * Equal in value to the outer id.no_button, so neither an == test nor a switch can
             * tell these two constants apart.
             */
            public static final int contact_edit_btn_discard = 2131230964;
            /**
             * Equal in value to the outer id.yes_button, with the same consequences for == tests
             * and switch labels as the pair above.
             */
            public static final int contact_edit_btn_done = 2131230963;
            public static final int contact_edit_city = 2131230809;
    		public static final int contact_edit_company = 2131230806;
    		public static final int contact_edit_container_emails = 2131230798;
    		public static final int contact_edit_container_organizations = 2131230800;
    		public static final int contact_edit_container_other = 2131230801;
    		public static final int contact_edit_container_phones = 2131230797;
    		public static final int contact_edit_container_postals = 2131230799;
    		public static final int contact_edit_country = 2131230811;
    		public static final int contact_edit_data = 2131230803;
    		public static final int contact_edit_delete = 2131230804;
    		public static final int contact_edit_editors = 2131230789;
    		public static final int contact_edit_first_name = 2131230795;
    		public static final int contact_edit_header_account_name = 2131230792;
    		public static final int contact_edit_header_account_type = 2131230791;
    		public static final int contact_edit_last_name = 2131230796;
    		public static final int contact_edit_photo = 2131230793;
    		public static final int contact_edit_position = 2131230807;
    		public static final int contact_edit_section_title = 2131230812;
    		public static final int contact_edit_street = 2131230808;
            public static final int contact_edit_title = 2131230794;
            public static final int contact_edit_type = 2131230805;
            public static final int contact_edit_zipcode = 2131230810;
        }

        /**
         * Its single member equals drawable.avatar_default_man_60 and
         * drawable.avatar_default_man_thumbnail in value, so all three names yield the same int.
         */
        public static final class drawable {
            public static final int contact_edit_default_photo = 2130837570;
        }

        public static final class array {
            /**
             * Equal in value to the outer array.otherLabels.
             */
            public static final int contact_edit_array_add_other = 2131165198;
            /**
             * Equal in value to the outer array.titles, so either name yields the same int.
             */
            public static final int contact_edit_array_title = 2131165197;
        }

    }

    /**
     * The nested holders are static classes holding only static members, so they are used through
     * the class name and never need an instance. Their members are compile-time constants, which
     * lets switch statements use them directly as case labels.
     */
    public static class xml {
        public static final int account = 2131034112;
        public static final int activityfactory = 2131034113;
        public static final int apns = 2131034114;
        public static final int appconfig = 2131034115;
        public static final int excluded_account = 2131034116;
        public static final int servicefactory = 2131034117;
        public static final int socialnetworkconfig = 2131034118;
    }

    /**
     * The five values run consecutively in listing order, from pres_rules up to smack_providers.
     */
    public static class raw {
        public static final int pres_rules = 2131099648;
        public static final int ressource_index = 2131099649;
        public static final int rls_index = 2131099650;
        public static final int smack_config = 2131099651;
        public static final int smack_providers = 2131099652;
    }

    /**
     * Many names here, such as contact_conversation, contact_event_list, contact_view, event_list,
     * social_network_match and user_status_list, also exist in the layout holder with different
     * values. Each use has to name menu or layout explicitly to get the intended one.
     */
    public static class menu {
        public static final int contact_conversation = 2131558400;
        public static final int contact_event_list = 2131558401;
        public static final int contact_event_list_item_callsms = 2131558402;
        public static final int contact_event_list_item_status = 2131558403;
        public static final int contact_profiles = 2131558404;
        public static final int contact_profiles_item = 2131558405;
        public static final int contact_view = 2131558406;
        public static final int event_list = 2131558407;
        public static final int event_list_item = 2131558408;
        public static final int im_list_item = 2131558409;
        public static final int social_network_account_list = 2131558410;
        public static final int social_network_friend_unlink = 2131558411;
        public static final int social_network_match = 2131558412;
        public static final int user_status_list = 2131558413;
        public static final int user_status_list_item = 2131558414;
        public static final int user_status_list_picture = 2131558415;
    }

    /**
     * Animation_TypingFilter and Animation_TypingFilterRestore hold consecutive values, while
     * status_comment_name stands apart from them.
     */
    public static class style {
        public static final int Animation_TypingFilter = 2131492865;
        public static final int Animation_TypingFilterRestore = 2131492866;
        public static final int status_comment_name = 2131492963;
    }

    /**
     * The five background_color_ members are all 0. They compare equal to each other and to every
     * other 0 member in the holders, such as those in id, layout, drawable and string, so no
     * switch can use more than one of them as a label.
     */
    public static class color {
        public static final int background_color_1 = 0;
        public static final int background_color_2 = 0;
        public static final int background_color_3 = 0;
        public static final int background_color_4 = 0;
        public static final int background_color_5 = 0;
        public static final int bubble_dark_background = 2131296282;
        public static final int chat_contact_message_background = 2131296312;
        public static final int chat_contact_name = 2131296314;
        public static final int chat_sending = 2131296317;
        public static final int chat_time = 2131296316;
        public static final int chat_user_message_background = 2131296313;
        public static final int chat_user_name = 2131296315;
        /**
         * For calls, sms and sn, each text entry's value is one below its date entry's value
         * (sms_text and sms_date, sn_text and sn_date). For calls, call_text_missed sits between
         * call_text and call_date, so call_date is two above call_text.
         */
        public static final int contactEventItem_call_date = 2131296275;
        public static final int contactEventItem_call_text = 2131296273;
        public static final int contactEventItem_call_text_missed = 2131296274;
        public static final int contactEventItem_sms_date = 2131296277;
        public static final int contactEventItem_sms_text = 2131296276;
        public static final int contactEventItem_sn_date = 2131296279;
        public static final int contactEventItem_sn_text = 2131296278;
        public static final int contact_match_highlighting = 2131296321;
        public static final int group_list_item_name = 2131296283;
        public static final int list_item_birthday_text_color = 2131296369;
        public static final int list_item_message_text_color = 2131296371;
        public static final int list_item_missed_text_color = 2131296372;
        public static final int list_item_name_invitation_text_color = 2131296374;
        public static final int list_item_name_text_color = 2131296375;
        public static final int list_item_sn_status_text_color = 2131296376;
        public static final int list_item_text = 2131296284;
        public static final int solid_black = 2131296262;
        public static final int solid_grey_dark = 2131296261;
        public static final int text_hyper_availability = 2131296309;
        public static final int window_background = 2131296272;
    }

    /**
     * The dimen holder is declared final, like ContactEdit and array, while most other holders are
     * not. Any holder can still be used only through its static members.
     */
    public static final class dimen {
        public static final int chat_contact_message_margin_left = 2131361798;
        public static final int chat_contact_name_lenght_with_unread = 2131361799;
        public static final int chat_contact_name_lenght_without_unread = 2131361800;
        /**
         * For both activities, the _no_chat unread-event margin is one below its _chat counterpart
         * in value: contact_card 814 and 815, main_activity 812 and 813.
         */
        public static final int contact_card_activity_unread_event_left_margin_chat = 2131361815;
        public static final int contact_card_activity_unread_event_left_margin_no_chat = 2131361814;
        public static final int contact_list_name_padding_left_with_status_size = 2131361802;
        public static final int contact_list_name_padding_left_without_status_size = 2131361801;
        public static final int contact_point_panel_pad_divider_height = 2131361805;
        public static final int contact_point_panel_pad_item_height = 2131361806;
        public static final int contact_point_panel_pad_list_bottom_margin = 2131361807;
        public static final int contact_view_item_with_separator = 2131361803;
        public static final int contact_view_item_without_separator = 2131361804;
        public static final int event_list_item_divider_height = 2131361810;
        public static final int event_list_item_height = 2131361808;
        public static final int event_list_item_invite_additional_height = 2131361809;
        public static final int event_list_item_separator_height = 2131361811;
        public static final int main_activity_unread_event_left_margin_chat = 2131361813;
        public static final int main_activity_unread_event_left_margin_no_chat = 2131361812;
        public static final int text_add_photo = 2131361816;
        public static final int text_large = 2131361793;
        public static final int text_large_min = 2131361794;
    }

    /**
     * The largest holder. Besides ordinary positive values, it includes members set to 0 or to
     * negative numbers, and pairs that share a value; the main cases are noted where they occur.
     * Java forbids two case labels with equal values in one switch, so a switch over these ids can
     * use at most one name from each equal group.
     */
    public static class id {
        public static final int RadioGroupDown = 2131230841;
        public static final int account_api_url = 2131231075;
        public static final int account_api_url_text = 2131231074;
        public static final int account_login = 2131231069;
        public static final int account_password = 2131231071;
        public static final int account_url = 2131231073;
        public static final int account_url_text = 2131231072;
        public static final int addMore = 2131230908;
        public static final int app_version = 2131230731;
        public static final int background_match_button_cancel = 2131231163;
        public static final int background_match_button_ok = 2131231162;
        public static final int background_match_intro = 2131231157;
        public static final int background_match_intro_header = 2131231159;
        public static final int background_match_intro_illus = 2131231160;
        public static final int background_match_intro_text = 2131231161;
        public static final int backspace = 2131230889;
        /**
         * Value 0, the same as string.backup_reminder_text and every other 0 member, so an == test
         * against it also matches any of them.
         */
        public static final int backup_reminder_text = 0;
        public static final int bubbleText = 2131230859;
        public static final int button = 2131231034;
        public static final int buttonAccept = 2131230934;
        public static final int buttonCancel = 2131230953;
        public static final int buttonConnect = 2131231051;
        public static final int buttonIgnore = 2131230936;
        public static final int buttonInvite = 2131230962;
        public static final int buttonLogin = 2131231059;
        public static final int buttonOk = 2131230952;
        public static final int buttonRefresh = 2131230923;
        public static final int buttonRegister = 2131231057;
        public static final int buttonReject = 2131230935;
        /**
         * button_accept and button_decline are both 0 and therefore equal, as are details,
         * filtertext, icon_favorite, item_backup_mode, search_contact, subtext,
         * title_button_dialer, toast_text and type further down.
         */
        public static final int button_accept = 0;
        public static final int button_add = 2131230877;
        public static final int button_availability = 2131231230;
        public static final int button_back = 2131231246;
        public static final int button_decline = 0;
        public static final int button_left = 2131230995;
        public static final int button_negative = 2131231046;
        public static final int button_next = 2131231095;
        public static final int button_picture = 2131231234;
        public static final int button_positive = 2131231045;
        public static final int button_post = 2131231187;
        public static final int button_repost = 2131231184;
        public static final int button_right = 2131230997;
        public static final int button_share = 2131231235;
        public static final int buttondayfriday = 2131231089;
        public static final int buttondaymonday = 2131231084;
        public static final int buttondaysaturday = 2131231090;
        public static final int buttondaysunday = 2131231091;
        public static final int buttondaythursday = 2131231088;
        public static final int buttondaytuesday = 2131231086;
        public static final int buttondaywednesday = 2131231087;
        public static final int buttonmodeatchanges = 2131231113;
        public static final int buttonmodedaily = 2131231100;
        public static final int buttonmodemanual = 2131231098;
        public static final int buttonmodemonthly = 2131231108;
        public static final int buttonmodeweekly = 2131231103;
        public static final int call = 2131231037;
        public static final int camera_preview = 2131230764;
        public static final int check = 2131230755;
        public static final int coming_soon = 2131231040;
        public static final int commentCount = 2131231190;
        public static final int communicationDetails = 2131230845;
        public static final int connection_layout = 2131230782;
        public static final int contactName = 2131230929;
        public static final int contactPhoto = 2131231171;
        public static final int contactPicture = 2131230927;
        public static final int contact_availability = 2131230775;
        public static final int contact_favorite = 2131230747;
        public static final int contact_icon = 2131230744;
        public static final int contact_list = 2131230947;
        public static final int contact_list_layout = 2131230946;
        public static final int contact_name = 2131230745;
        public static final int contact_pad_address = 2131230854;
        public static final int contact_pad_birthday = 2131230852;
        public static final int contact_pad_button_action = 2131230861;
        public static final int contact_pad_button_call = 2131230838;
        public static final int contact_pad_button_call_down = 2131230842;
        public static final int contact_pad_button_email = 2131230840;
        public static final int contact_pad_button_email_down = 2131230844;
        public static final int contact_pad_button_icon = 2131230860;
        public static final int contact_pad_button_invitation = 2131230846;
        public static final int contact_pad_button_send_location = 2131230848;
        public static final int contact_pad_button_text = 2131230839;
        public static final int contact_pad_button_text_down = 2131230843;
        public static final int contact_pad_button_type = 2131230862;
        public static final int contact_pad_clickable_text1 = 2131230857;
        public static final int contact_pad_clickable_text2 = 2131230858;
        public static final int contact_pad_weburl = 2131230850;
        public static final int contact_point_layout = 2131230856;
        public static final int contact_point_panel_close_button = 2131230855;
        public static final int contact_point_panel_title = 2131230872;
        public static final int contacts_list = 2131230758;
        public static final int container = 2131230817;
        public static final int context_menu_text = 2131230887;
        public static final int contextualInfo = 2131230930;
        public static final int conv_field = 2131230788;
        public static final int conv_send = 2131230787;
        public static final int conversation_layout = 2131230778;
        public static final int conversation_list = 2131230780;
        public static final int count = 2131230931;
        public static final int cropZoneCircle = 2131230957;
        public static final int cropZoneSquare = 2131230956;
        public static final int data = 2131230879;
        public static final int data2 = 2131230911;
        public static final int data3 = 2131230916;
        public static final int data4 = 2131230919;
        public static final int date = 2131230820;
        public static final int dateTime = 2131230932;
        public static final int date_picker = 2131231079;
        public static final int delete = 2131230910;
        public static final int delete2 = 2131230912;
        public static final int delete3 = 2131230917;
        public static final int delete4 = 2131230920;
        public static final int details = 0;
        /**
         * dialer_button_call, dialer_button_latest and dialer_button_save hold -2, -1 and -3. That
         * keeps them apart from each other and from the positive values in this holder, but
         * dialer_button_call shares -2 with launch_composer, and dialer_button_latest shares -1
         * with title_filter_layout.
         */
        public static final int dialer_button_call = -2;
        public static final int dialer_button_latest = -1;
        public static final int dialer_button_save = -3;
        public static final int dialpad = 2131230739;
        public static final int digits = 2131230888;
        public static final int discardButton = 2131230941;
        public static final int displayname = 2131230921;
        public static final int divider = 2131230926;
        public static final int editTextConfirmPassword = 2131231048;
        public static final int editTextContactPoint = 2131230949;
        public static final int editTextNickname = 2131231047;
        public static final int editTextPassword = 2131230950;
        public static final int edit_comment = 2131231186;
        public static final int edit_layout = 2131231185;
        public static final int edit_status = 2131231236;
        public static final int eight = 2131230895;
        public static final int filter_text = 2131230829;
        public static final int filtertext = 0;
        public static final int five = 2131230892;
        public static final int four = 2131230891;
        public static final int friendPhoto = 2131230874;
        public static final int friendPhotoDefault = 2131231188;
        public static final int handle = 2131230958;
        public static final int header = 2131230728;
        public static final int headerTitle = 2131230813;
        public static final int header_textview = 2131231183;
        public static final int hide_keypad = 2131231036;
        public static final int history_added_device = 2131231205;
        public static final int history_added_server = 2131231225;
        public static final int history_date = 2131231199;
        public static final int history_deleted_device = 2131231211;
        public static final int history_deleted_server = 2131231227;
        public static final int history_device = 2131231222;
        public static final int history_duration = 2131231218;
        public static final int history_item = 2131231221;
        public static final int history_list = 2131231212;
        public static final int history_modified_device = 2131231208;
        public static final int history_modified_server = 2131231226;
        public static final int history_server = 2131231223;
        public static final int history_size = 2131231220;
        public static final int history_status = 2131231202;
        public static final int history_type = 2131231215;
        public static final int history_type_text = 2131231213;
        public static final int icon = 2131230757;
        public static final int icon_chat_notif = 2131230882;
        public static final int icon_favorite = 0;
        public static final int icon_tick = 2131230870;
        public static final int im_contact_list = 2131230880;
        public static final int image = 2131230955;
        public static final int import_button_all = 2131231168;
        public static final int import_button_none = 2131231170;
        public static final int import_button_select = 2131231169;
        public static final int import_intro = 2131231158;
        public static final int import_intro_header = 2131231164;
        public static final int import_intro_illus = 2131231166;
        public static final int import_intro_text1 = 2131231165;
        public static final int import_intro_text2 = 2131231167;
        public static final int indeterminateProgressBar = 2131231052;
        public static final int intro = 2131231144;
        public static final int invitation = 2131230933;
        public static final int invitation_button = 2131230959;
        public static final int invite_layout = 2131230783;
        public static final int item_backup_mode = 0;
        public static final int item_mode_at_changes = 2131231112;
        public static final int item_mode_daily = 2131231099;
        public static final int item_mode_manual = 2131231097;
        public static final int item_mode_monthly = 2131231107;
        public static final int item_mode_weekly = 2131231102;
        public static final int label = 2131230909;
        public static final int lastname = 2131230906;
        public static final int latestStatus = 2131230835;
        /**
         * Equal to dialer_button_call (-2), so the two cannot be told apart by value.
         */
        public static final int launch_composer = -2;
        public static final int licence_jtwitter_link = 2131230734;
        public static final int link = 2131230965;
        public static final int linkButton = 2131230834;
        public static final int link_text1 = 2131230966;
        public static final int list = 2131230907;
        public static final int list1 = 2131230867;
        public static final int list_header = 2131230833;
        public static final int mapIcon = 2131230878;
        public static final int matchingProgressBar = 2131231153;
        public static final int menu_about = 2131231249;
        public static final int menu_addStar = 2131231264;
        public static final int menu_addToContact = 2131231269;
        public static final int menu_add_contact = 2131231247;
        public static final int menu_blocked = 2131231273;
        public static final int menu_callNumber = 2131231251;
        public static final int menu_checkAll = 2131231276;
        public static final int menu_clearAllLogs = 2131231250;
        public static final int menu_comment = 2131231255;
        public static final int menu_delete = 2131231261;
        public static final int menu_deleteContact = 2131231267;
        public static final int menu_edit = 2131231260;
        public static final int menu_editContact = 2131231266;
        public static final int menu_goToWebsite = 2131231256;
        public static final int menu_mark_read = 2131231262;
        public static final int menu_my_social_networks = 2131231257;
        public static final int menu_profile = 2131231281;
        public static final int menu_profile_picture = 2131231280;
        public static final int menu_refresh_now = 2131231258;
        public static final int menu_removeFromList = 2131231253;
        public static final int menu_removeFromList_all = 2131231271;
        public static final int menu_removeFromList_last = 2131231270;
        public static final int menu_removeStar = 2131231265;
        public static final int menu_retweet = 2131231254;
        public static final int menu_revoked = 2131231274;
        public static final int menu_select_all = 2131231278;
        public static final int menu_sendEmail = 2131231263;
        public static final int menu_sendSMS = 2131231252;
        public static final int menu_transfer_file = 2131231248;
        public static final int menu_unattach = 2131231259;
        public static final int menu_unblock = 2131231275;
        public static final int menu_uncheckAll = 2131231277;
        public static final int menu_unselect_all = 2131231279;
        public static final int menu_videocall = 2131231272;
        public static final int menu_viewContact = 2131231268;
        public static final int message_icon = 2131230884;
        public static final int message_icon_text = 2131230885;
        public static final int message_layout = 2131230784;
        public static final int message_text = 2131230785;
        public static final int mode_available_radiobutton = 2131230752;
        public static final int mode_hyperavailable_radiobutton = 2131230751;
        public static final int mode_list = 2131231096;
        public static final int mode_text = 2131231093;
        public static final int mode_title = 2131231081;
        public static final int mode_unavailable_radiobutton = 2131230753;
        public static final int monthly = 2131231110;
        public static final int moreArrow = 2131230863;
        public static final int msisdn_edit_text = 2131231242;
        public static final int myGrid = 2131230754;
        public static final int name = 2131230871;
        public static final int new_message_count = 2131230883;
        public static final int nine = 2131230896;
        public static final int noFriend = 2131231146;
        public static final int noMatch = 2131231156;
        /**
         * no_button and yes_button share their values with ContactEdit.id.contact_edit_btn_discard
         * and contact_edit_btn_done respectively.
         */
        public static final int no_button = 2131230964;
        /**
         * The digit ids do not form one run. one, two and three take three consecutive values,
         * while four through nine follow in a separate run. zero is two above nine, with star
         * between them, and pound comes right after zero. No single offset added to zero or to one
         * reaches every digit.
         */
        public static final int one = 2131230740;
        public static final int parent = 2131230954;
        public static final int photo = 2131230869;
        public static final int photoImage = 2131230905;
        public static final int photoLeft = 2131230815;
        public static final int photoRight = 2131230816;
        public static final int picker_text = 2131231080;
        public static final int picture = 2131230819;
        public static final int pleaseWait = 2131230924;
        public static final int popup_icon = 2131231041;
        public static final int popup_separator = 2131231043;
        public static final int popup_text = 2131231044;
        public static final int popup_title = 2131231042;
        public static final int postal_city = 2131230914;
        public static final int postal_country = 2131230918;
        public static final int postal_postcode = 2131230915;
        public static final int postedOn = 2131231192;
        public static final int pound = 2131230899;
        public static final int presence = 2131231244;
        public static final int private_id = 2131231053;
        public static final int profile_login = 2131230991;
        public static final int profile_password = 2131230992;
        public static final int progressBar = 2131230776;
        public static final int progressbar = 2131231032;
        public static final int proxy_ip = 2131231116;
        public static final int proxy_port = 2131231118;
        public static final int radio_group = 2131231083;
        public static final int radio_group_availability = 2131230750;
        public static final int refresh_options = 2131231133;
        public static final int refresh_reg = 2131231131;
        public static final int refresh_subpub = 2131231129;
        public static final int register_layout = 2131230781;
        public static final int reminder = 2131231085;
        public static final int rightIcon = 2131230928;
        public static final int rightZone = 2131230925;
        public static final int root = 2131230777;
        public static final int rootlayout = 2131230748;
        public static final int saveButton = 2131230940;
        public static final int save_number = 2131231038;
        public static final int screen1 = 2131230762;
        public static final int screen2 = 2131230774;
        public static final int screen_header = 2131231076;
        public static final int search_and_dial_bar = 2131231035;
        public static final int search_contact = 0;
        public static final int search_instruction_text = 2131230824;
        public static final int seek_bar = 2131231078;
        public static final int seek_text = 2131231077;
        public static final int send_location_button = 2131231064;
        public static final int separator = 2131230836;
        public static final int separator_address = 2131230853;
        public static final int separator_birthday = 2131230851;
        public static final int separator_button_send_location = 2131230847;
        public static final int separator_group = 2131231243;
        public static final int separator_text = 2131230881;
        public static final int separator_type = 2131231214;
        public static final int separator_weburl = 2131230849;
        public static final int seven = 2131230894;
        public static final int six = 2131230893;
        public static final int snName = 2131231143;
        public static final int snPhoto = 2131231141;
        public static final int snPhotoDefault = 2131231140;
        public static final int snType = 2131231142;
        public static final int socialNetworkIcon = 2131230818;
        public static final int socialNetworkIconList = 2131231189;
        public static final int star = 2131230897;
        public static final int status = 2131230864;
        public static final int statusPicture = 2131231191;
        public static final int statusPostingAndList = 2131231228;
        public static final int statusText = 2131230876;
        public static final int status_bar_text = 2131231193;
        public static final int status_bar_title = 2131231194;
        public static final int statusheadermyprofile = 2131231229;
        public static final int subHeader_text1 = 2131231151;
        public static final int subHeader_text2 = 2131231152;
        public static final int subtext = 0;
        public static final int sync_date = 2131230944;
        public static final int sync_history_list = 2131230942;
        /**
         * tab_item1, tab_item2, tab_item3 and tab_item5 hold consecutive values, but tab_item4
         * lies outside that run. Adding 3 to tab_item1 therefore gives tab_item5, not tab_item4.
         */
        public static final int tab_item1 = 2131230769;
        public static final int tab_item2 = 2131230770;
        public static final int tab_item3 = 2131230771;
        public static final int tab_item4 = 2131230968;
        public static final int tab_item5 = 2131230772;
        public static final int text = 2131230756;
        public static final int textConnect = 2131231049;
        public static final int textRegister = 2131231056;
        public static final int text_center = 2131230998;
        public static final int textmodemonthly = 2131231111;
        public static final int textmodeweekly = 2131231106;
        public static final int textnotification = 2131231030;
        public static final int three = 2131230742;
        public static final int time = 2131231031;
        public static final int title = 2131230821;
        public static final int title_button_add = 2131230831;
        public static final int title_button_backspace = 2131230832;
        public static final int title_button_dialer = 0;
        public static final int title_button_search = 2131230822;
        public static final int title_filter_count_text = 2131230827;
        public static final int title_filter_drawable = 2131230826;
        /**
         * 0xffffffff is an int literal whose value is -1 in two's complement, so this member
         * equals dialer_button_latest, and comparing the two with == yields true.
         */
        public static final int title_filter_layout = 0xffffffff;
        public static final int title_layout = 2131230825;
        public static final int title_text = 2131230828;
        public static final int toast_text = 0;
        public static final int toggle_button = 2131231135;
        public static final int toggle_layout = 2131231134;
        public static final int toggle_text = 2131231136;
        public static final int two = 2131230741;
        public static final int type = 0;
        public static final int unreadEventCount = 2131230773;
        public static final int uri = 2131231120;
        public static final int userName = 2131231149;
        public static final int userPhoto = 2131231148;
        public static final int userStatusList_menu_gotoWebsite = 2131231282;
        public static final int userStatusList_menu_removeStatusPicture = 2131231284;
        public static final int userStatusList_menu_unlinkAccount = 2131231283;
        public static final int user_status_myprofile_availability = 2131231232;
        public static final int user_status_myprofile_name = 2131231231;
        public static final int video_view = 2131230766;
        public static final int videocall_action = 2131230767;
        public static final int videocall_cameraswitch = 2131230763;
        public static final int videocall_reject = 2131230768;
        public static final int videocall_root = 2131230765;
        public static final int wait_anim = 2131230996;
        public static final int waitingContactText1 = 2131231154;
        public static final int waitingContactText2 = 2131231155;
        public static final int waitingText = 2131231145;
        public static final int warning = 2131230890;
        public static final int webView = 2131231138;
        public static final int weburl = 2131230922;
        public static final int webview = 2131231245;
        public static final int weekly = 2131231105;
        public static final int wizard_illus = 2131231237;
        public static final int xcap_password = 2131231055;
        public static final int xcap_root = 2131231126;
        public static final int xcap_username = 2131231054;
        public static final int xdms_ip = 2131231122;
        public static final int xdms_port = 2131231124;
        public static final int yes_button = 2131230963;
        public static final int zero = 2131230898;
    }

    /**
     * Most layout values rise in listing order, with gaps between some of them.
     */
    public static class layout {
        public static final int about = 2130903040;
        public static final int add_photo = 2130903042;
        public static final int availability_dialog = 2130903043;
        public static final int avatar_library = 2130903044;
        public static final int common_list_1_item_check = 2130903045;
        public static final int common_list_2_item = 2130903046;
        public static final int common_list_2_item_check = 2130903047;
        public static final int contact_activity = 2130903050;
        public static final int contact_call = 2130903052;
        public static final int contact_card = 2130903053;
        public static final int contact_conversation = 2130903055;
        public static final int contact_conversation_list_item = 2130903056;
        public static final int contact_empty_view = 2130903067;
        public static final int contact_event_list = 2130903068;
        public static final int contact_event_list_item = 2130903069;
        public static final int contact_list = 2130903070;
        public static final int contact_pad = 2130903074;
        public static final int contact_picker_activity = 2130903079;
        public static final int contact_picker_item_create_contact = 2130903080;
        public static final int contact_picker_list_item = 2130903081;
        public static final int contact_point_panel = 2130903082;
        public static final int contact_profile_list_item = 2130903083;
        public static final int contact_profiles = 2130903084;
        public static final int contact_unknown_add = 2130903085;
        public static final int contact_view = 2130903086;
        public static final int contact_view_item = 2130903087;
        public static final int contacts_im_list_item = 2130903088;
        public static final int contacts_list_item = 2130903089;
        public static final int contacts_list_item_call = 2130903090;
        public static final int context_menu_header = 2130903091;
        /**
         * dialer_activity is 0, as are reminder_activity, settings_main_activity and toast below,
         * so all four compare equal to each other and to every other 0 member.
         */
        public static final int dialer_activity = 0;
        public static final int dialog_list_with_note = 2130903093;
        public static final int dialog_search_and_dial_tip = 2130903094;
        public static final int edit_contact = 2130903097;
        public static final int edit_contact_add_more = 2130903098;
        public static final int edit_contact_entry = 2130903099;
        public static final int edit_contact_entry_birthday = 2130903100;
        public static final int edit_contact_entry_org = 2130903101;
        public static final int edit_contact_entry_postal = 2130903102;
        public static final int edit_contact_entry_ringtone = 2130903103;
        public static final int edit_contact_entry_static_label = 2130903104;
        public static final int edit_contact_separator = 2130903105;
        public static final int edit_myprofile = 2130903106;
        public static final int edit_separator = 2130903107;
        public static final int empty_view = 2130903108;
        public static final int event_list = 2130903109;
        public static final int event_list_item = 2130903110;
        public static final int floating_button_bar = 2130903113;
        public static final int history_list_activity = 2130903114;
        public static final int history_list_item = 2130903115;
        public static final int im_activity = 2130903116;
        public static final int im_delete_account = 2130903117;
        public static final int image_cropping = 2130903118;
        public static final int main_activity = 2130903125;
        public static final int map = 2130903126;
        public static final int menu_item_separator = 2130903127;
        public static final int methods_list_dlg = 2130903130;
        public static final int methods_list_item = 2130903131;
        public static final int more = 2130903132;
        public static final int more_item_list = 2130903133;
        public static final int mygallery_typing_filter = 2130903136;
        public static final int navbar = 2130903137;
        public static final int notification_birthday = 2130903139;
        public static final int notification_progress_bar = 2130903140;
        public static final int phonebook = 2130903142;
        public static final int pick_buddy_list = 2130903144;
        public static final int pick_buddy_list_item = 2130903145;
        public static final int pick_social_network_account = 2130903146;
        public static final int pick_social_network_type = 2130903148;
        public static final int pick_social_network_type_item = 2130903149;
        public static final int popup_activity = 2130903150;
        public static final int registration_activity = 2130903152;
        public static final int registration_connect = 2130903153;
        public static final int registration_login = 2130903154;
        public static final int reminder_activity = 0;
        public static final int settings_account_activity = 2130903158;
        public static final int settings_autosync_dayofmonth_activity = 2130903159;
        public static final int settings_autosync_dayofweek_activity = 2130903160;
        public static final int settings_checker_activity = 2130903161;
        public static final int settings_main_activity = 0;
        public static final int settings_mode_activity = 2130903162;
        public static final int settings_rcs = 2130903163;
        public static final int settings_roaming_activity = 2130903164;
        public static final int social_network_account_list = 2130903168;
        public static final int social_network_account_list_item = 2130903169;
        public static final int social_network_configure_facebook = 2130903170;
        public static final int social_network_configure_skyrock = 2130903171;
        public static final int social_network_configure_with_web = 2130903172;
        public static final int social_network_friend_import_item = 2130903173;
        public static final int social_network_friend_link = 2130903174;
        public static final int social_network_friend_link_item = 2130903175;
        public static final int social_network_friend_unlink = 2130903176;
        public static final int social_network_match = 2130903177;
        public static final int social_network_match_item = 2130903180;
        public static final int status_comment_list = 2130903185;
        public static final int status_comment_list_item = 2130903186;
        public static final int status_list_item = 2130903187;
        public static final int statusbar = 2130903188;
        public static final int sync_history = 2130903189;
        public static final int sync_history_empty_item = 2130903190;
        public static final int sync_history_full = 2130903191;
        public static final int sync_history_header = 2130903192;
        public static final int sync_history_item = 2130903193;
        public static final int toast = 0;
        public static final int user_status_list = 2130903199;
        public static final int videocall_overlay = 2130903200;
        public static final int videocallsimulateincomming_activity = 2130903201;
        public static final int view_contact_entry_only_label = 2130903202;
        public static final int view_contactpoint_entry = 2130903203;
        public static final int web_view_wizard = 2130903204;
    }

    /**
     * Unlike the other holders, this one holds small indexes. For every prefix the values run from
     * 0 upward without gaps or repeats, checked for each group: BDrawableButton 0 to 8,
     * BImageButton 0 to 5, BNavBar 0 to 3, ButtonGridLayout 0 to 3, MyListView 0 to 3, TabItem 0
     * to 11, ToolbarWidget 0 to 5, and 0 alone for the single-entry groups. Keeping that pattern
     * means a new entry for a prefix takes the number just above that prefix's current highest.
     */
    public static class styleable {
        /**
         * The On entries hold 0 to 2, the Off entries 3 to 5 and the Clicked entries 6 to 8, each
         * group in the order Center, Right, Left. For a position p (Center 0, Right 1, Left 2),
         * the On index is p, the Off index is p + 3 and the Clicked index is p + 6. Example:
         * srcLeftClicked = 2 + 6 = 8.
         */
        public static final int BDrawableButton_srcCenterClicked = 6;
        public static final int BDrawableButton_srcCenterOff = 3;
        public static final int BDrawableButton_srcCenterOn = 0;
        public static final int BDrawableButton_srcLeftClicked = 8;
        public static final int BDrawableButton_srcLeftOff = 5;
        public static final int BDrawableButton_srcLeftOn = 2;
        public static final int BDrawableButton_srcRightClicked = 7;
        public static final int BDrawableButton_srcRightOff = 4;
        public static final int BDrawableButton_srcRightOn = 1;
        /**
         * The plain states take 0 to 2 in the order On, Off, Clicked, and each Checked variant is
         * its plain index plus 3. Example: srcClickedChecked = srcClicked + 3 = 2 + 3 = 5.
         */
        public static final int BImageButton_srcClicked = 2;
        public static final int BImageButton_srcClickedChecked = 5;
        public static final int BImageButton_srcOff = 1;
        public static final int BImageButton_srcOffChecked = 4;
        public static final int BImageButton_srcOn = 0;
        public static final int BImageButton_srcOnChecked = 3;
        public static final int BNavBar_animation = 3;
        public static final int BNavBar_buttonLeft = 0;
        public static final int BNavBar_buttonRight = 1;
        public static final int BNavBar_textCenter = 2;
        /**
         * The only index under the prefix BubbletextView, so the group has exactly one entry at 0.
         */
        public static final int BubbletextView_bckColor = 0;
        public static final int ButtonGridLayout_columns = 0;
        public static final int ButtonGridLayout_gravity = 1;
        public static final int ButtonGridLayout_horizontalCellSpacing = 3;
        public static final int ButtonGridLayout_verticalCellSpacing = 2;
        public static final int MyListView_bckg_default = 0;
        public static final int MyListView_bckg_pressed = 2;
        public static final int MyListView_bckg_selected = 1;
        public static final int MyListView_dividerColor = 3;
        public static final int MyTextView_fontName = 0;
        public static final int StatusBar_titleText = 0;
        public static final int TabItem_activity = 9;
        /**
         * The background indexes run Normal 0, Selected 1, Pressed 2, and the text color indexes
         * run Normal 3, Selected 4, Pressed 5. Each text color index is the background index of
         * the same state plus 3; for example, textColorPressed = bckPressed + 3 = 5.
         */
        public static final int TabItem_bckNormal = 0;
        public static final int TabItem_bckPressed = 2;
        public static final int TabItem_bckSelected = 1;
        public static final int TabItem_font = 11;
        public static final int TabItem_leftMargin = 7;
        public static final int TabItem_rightMargin = 8;
        public static final int TabItem_selected = 10;
        public static final int TabItem_tag = 6;
        public static final int TabItem_textColorNormal = 3;
        public static final int TabItem_textColorPressed = 5;
        public static final int TabItem_textColorSelected = 4;
        /**
         * bckDrawable takes 0, and the four separator corners take 1 to 4 in the order Left,
         * Right, Top, Bottom, followed by sepColor at 5.
         */
        public static final int ToolbarWidget_bckDrawable = 0;
        public static final int ToolbarWidget_sepBottomCorner = 4;
        public static final int ToolbarWidget_sepColor = 5;
        public static final int ToolbarWidget_sepLeftCorner = 1;
        public static final int ToolbarWidget_sepRightCorner = 2;
        public static final int ToolbarWidget_sepTopCorner = 3;
    }

    /**
     * Several drawable names share a value: avatar_default_man with avatar_default_man_128,
     * avatar_default_man_60 with avatar_default_man_thumbnail and
     * ContactEdit.drawable.contact_edit_default_photo, and some _24 icons with icon_small_ ones,
     * as noted below. Others are 0. Each equal group can supply only one label to any switch.
     */
    public static class drawable {
        public static final int activity_call_in = 2130837509;
        public static final int activity_call_missed = 2130837511;
        public static final int activity_call_out = 2130837513;
        public static final int activity_sn = 2130837518;
        public static final int activity_text_in = 2130837520;
        public static final int activity_text_out = 2130837522;
        public static final int attach_picture = 2130837538;
        public static final int availability_away = 2130837541;
        public static final int availability_busy = 2130837542;
        public static final int availability_contactme = 2130837543;
        public static final int availability_offline = 2130837545;
        public static final int availability_online = 2130837546;
        /**
         * The twenty avatar_60_ values rise by one from _01 to _20, so avatar_60_01 + (n - 1)
         * equals avatar_60_n for n from 1 to 20. Example: n = 5 gives 2130837547 + 4 = 2130837551,
         * the value of avatar_60_05. Code computing an avatar this way relies on the run staying
         * unbroken.
         */
        public static final int avatar_60_01 = 2130837547;
        public static final int avatar_60_02 = 2130837548;
        public static final int avatar_60_03 = 2130837549;
        public static final int avatar_60_04 = 2130837550;
        public static final int avatar_60_05 = 2130837551;
        public static final int avatar_60_06 = 2130837552;
        public static final int avatar_60_07 = 2130837553;
        public static final int avatar_60_08 = 2130837554;
        public static final int avatar_60_09 = 2130837555;
        public static final int avatar_60_10 = 2130837556;
        public static final int avatar_60_11 = 2130837557;
        public static final int avatar_60_12 = 2130837558;
        public static final int avatar_60_13 = 2130837559;
        public static final int avatar_60_14 = 2130837560;
        public static final int avatar_60_15 = 2130837561;
        public static final int avatar_60_16 = 2130837562;
        public static final int avatar_60_17 = 2130837563;
        public static final int avatar_60_18 = 2130837564;
        public static final int avatar_60_19 = 2130837565;
        public static final int avatar_60_20 = 2130837566;
        public static final int avatar_default_facebook = 2130837568;
        /**
         * avatar_default_man and avatar_default_man_128 hold the same value, as do
         * avatar_default_man_60 and avatar_default_man_thumbnail two lines below.
         */
        public static final int avatar_default_man = 2130837569;
        public static final int avatar_default_man_128 = 2130837569;
        public static final int avatar_default_man_60 = 2130837570;
        public static final int avatar_default_man_60_withbackground = 2130837567;
        public static final int avatar_default_man_thumbnail = 2130837570;
        public static final int avatar_default_twitter = 2130837571;
        public static final int avatar_offline = 0;
        public static final int avatar_offline_big = 2130837572;
        public static final int avatars32x32_me = 2130837573;
        public static final int background1 = 2130837574;
        public static final int bt1_icon_add = 2130837577;
        public static final int bt1_icon_dialer_collapse = 2130837579;
        public static final int bt1_icon_dialer_expand = 2130837580;
        public static final int bt1_icon_save = 2130837583;
        public static final int bt1_icon_save_disabled = 2130837584;
        public static final int btn_call = 2130837597;
        public static final int btn_check_off = 2130837598;
        public static final int btn_check_on = 2130837599;
        /**
         * The four btn_dial_ entries are 0, as are ic_dial_number, avatar_offline, menu_disconnect
         * and a few icon_ entries, so all of them compare equal to each other.
         */
        public static final int btn_dial_delete = 0;
        public static final int btn_dial_delete_active = 0;
        public static final int btn_dial_textfield = 0;
        public static final int btn_dial_textfield_active = 0;
        public static final int btn_email = 2130837627;
        public static final int btn_msg = 2130837628;
        public static final int expander_ic_expandablelistview = 2130837698;
        public static final int favorite_flag_normal = 2130837701;
        public static final int favorite_flag_selected = 2130837702;
        public static final int filter_arrow = 2130837715;
        public static final int header_bar_bckg = 2130837717;
        public static final int ic_default_number = 2130837720;
        public static final int ic_dial_number = 0;
        public static final int icon_chat_notif = 2130837729;
        /**
         * icon_home_24 equals icon_small_home, and icon_mail_24 equals icon_small_default_email,
         * so each pair yields one int under two names.
         */
        public static final int icon_home_24 = 2130837777;
        public static final int icon_mail_24 = 2130837772;
        public static final int icon_medium_buzz = 0;
        public static final int icon_medium_facebook = 2130837740;
        public static final int icon_medium_flickr = 2130837741;
        public static final int icon_medium_gmail = 2130837742;
        public static final int icon_medium_linkedin = 2130837744;
        public static final int icon_medium_msn = 2130837745;
        public static final int icon_medium_myspace = 2130837746;
        public static final int icon_medium_orkut = 2130837747;
        public static final int icon_medium_picasa = 2130837751;
        public static final int icon_medium_profile = 2130837752;
        public static final int icon_medium_rcs = 2130837753;
        public static final int icon_medium_skyrock = 2130837754;
        public static final int icon_medium_twitter = 2130837755;
        public static final int icon_medium_vimeo = 2130837756;
        public static final int icon_medium_yahoo = 2130837758;
        public static final int icon_medium_youtube = 2130837759;
        /**
         * icon_mobile_24 equals both icon_small_fax and icon_small_mobile, so three names share
         * one value. icon_work_24 likewise equals icon_small_work.
         */
        public static final int icon_mobile_24 = 2130837779;
        public static final int icon_more_birthday = 2130837760;
        public static final int icon_more_history = 2130837761;
        public static final int icon_more_most_called = 2130837762;
        public static final int icon_more_settings = 2130837763;
        public static final int icon_more_voicemail = 2130837764;
        public static final int icon_phone = 2130837765;
        public static final int icon_settings_normal = 2130837766;
        public static final int icon_small_bebo = 2130837767;
        public static final int icon_small_birthday = 2130837768;
        public static final int icon_small_buzz = 0;
        public static final int icon_small_call_incoming = 2130837769;
        public static final int icon_small_call_missed = 2130837770;
        public static final int icon_small_call_outgoing = 2130837771;
        public static final int icon_small_default_email = 2130837772;
        public static final int icon_small_facebook = 2130837773;
        public static final int icon_small_fax = 2130837779;
        public static final int icon_small_flickr = 2130837774;
        public static final int icon_small_gmail = 2130837775;
        public static final int icon_small_home = 2130837777;
        public static final int icon_small_linkedin = 2130837778;
        public static final int icon_small_mobile = 2130837779;
        public static final int icon_small_msn = 2130837780;
        public static final int icon_small_myspace = 2130837781;
        public static final int icon_small_note = 2130837782;
        public static final int icon_small_orkut = 2130837783;
        public static final int icon_small_phonebook = 2130837784;
        public static final int icon_small_picasa = 2130837785;
        public static final int icon_small_profile = 2130837786;
        public static final int icon_small_rcs = 2130837787;
        public static final int icon_small_skyrock = 2130837788;
        public static final int icon_small_sms_received = 2130837789;
        public static final int icon_small_sms_sent = 2130837790;
        public static final int icon_small_sms_unread = 2130837791;
        public static final int icon_small_twitter = 2130837792;
        public static final int icon_small_vimeo = 2130837793;
        public static final int icon_small_website = 2130837794;
        public static final int icon_small_work = 2130837796;
        public static final int icon_small_yahoo = 2130837797;
        public static final int icon_small_youtube = 2130837798;
        public static final int icon_status_bar = 2130837800;
        public static final int icon_status_bar_warning = 2130837801;
        public static final int icon_sync_normal = 2130837802;
        public static final int icon_very_small_bebo = 2130837803;
        public static final int icon_very_small_buzz = 0;
        public static final int icon_very_small_facebook = 2130837808;
        public static final int icon_very_small_flickr = 2130837809;
        public static final int icon_very_small_gmail = 2130837810;
        public static final int icon_very_small_linkedin = 2130837812;
        public static final int icon_very_small_msn = 2130837780;
        public static final int icon_very_small_myspace = 2130837814;
        public static final int icon_very_small_orkut = 2130837815;
        public static final int icon_very_small_picasa = 2130837816;
        public static final int icon_very_small_profile = 2130837817;
        public static final int icon_very_small_rcs = 2130837818;
        public static final int icon_very_small_skyrock = 2130837819;
        public static final int icon_very_small_twitter = 2130837823;
        public static final int icon_very_small_vimeo = 2130837824;
        public static final int icon_very_small_yahoo = 2130837826;
        public static final int icon_very_small_youtube = 2130837827;
        public static final int icon_video_end = 2130837828;
        public static final int icon_video_start = 2130837830;
        public static final int icon_videocall_notif = 2130837831;
        public static final int icon_work_24 = 2130837796;
        public static final int illus_import_facebook = 2130837833;
        public static final int illus_import_linkedin = 2130837834;
        public static final int illus_import_myspace = 2130837835;
        public static final int illus_import_skyrock = 2130837836;
        public static final int illus_import_twitter = 2130837837;
        public static final int illus_import_yahoo = 2130837838;
        public static final int illus_match_facebook = 2130837839;
        public static final int illus_match_linkedin = 2130837840;
        public static final int illus_match_myspace = 2130837841;
        public static final int illus_match_skyrock = 2130837842;
        public static final int illus_match_twitter = 2130837843;
        public static final int illus_match_yahoo = 2130837844;
        public static final int list_bck = 2130837851;
        public static final int list_bck_even = 2130837852;
        public static final int list_bck_hyperavailable = 2130837853;
        public static final int list_bck_odd = 2130837854;
        public static final int list_separator_chat_off = 2130837859;
        public static final int list_separator_chat_on = 2130837860;
        public static final int menu_disconnect = 0;
        public static final int menu_icon_about = 2130837901;
        public static final int menu_icon_add = 2130837902;
        public static final int menu_icon_delete = 2130837904;
        public static final int menu_icon_help = 2130837909;
        /**
         * The six most_ values are consecutive, so most_1 + (n - 1) equals most_n for n from 1 to
         * 6. Example: most_1 + 3 = 2130837931, the value of most_4.
         */
        public static final int most_1 = 2130837928;
        public static final int most_2 = 2130837929;
        public static final int most_3 = 2130837930;
        public static final int most_4 = 2130837931;
        public static final int most_5 = 2130837932;
        public static final int most_6 = 2130837933;
        public static final int picto_avatar_library = 2130837749;
        public static final int picto_photos_contact = 2130837748;
        public static final int picto_take_picture = 2130837750;
        public static final int shape_header_text_bck = 2130837979;
        public static final int status_icon_availability_away = 2130837994;
        public static final int status_icon_availability_busy = 2130837995;
        public static final int status_icon_availability_contactme = 2130837996;
        public static final int status_icon_availability_invisible = 2130837997;
        public static final int status_icon_availability_offline = 2130837998;
        public static final int status_icon_availability_online = 2130837999;
        public static final int status_icon_birthday = 2130838000;
        public static final int status_icon_msg = 2130838001;
        public static final int status_notification = 2130838002;
    }

    /**
     * Most string values are distinct positives. The exceptions: several members are 0 (noted
     * below), filter_starred and filter_starredInAndroid share one value, and cannot_attach_photo
     * equals ContactEdit.string.contact_edit_cannot_attach_photo.
     */
    public static class string {
        public static final int about_app_version = 2131427959;
        public static final int about_jtwitter_licence_link = 2131427962;
        public static final int action_contact_clear = 2131427687;
        public static final int action_contact_delete = 2131427686;
        public static final int activity_calls = 2131427613;
        public static final int activity_im = 2131427615;
        public static final int activity_message_received_suffix = 2131427368;
        public static final int activity_message_sent_suffix = 2131427370;
        public static final int activity_message_unsent_past_suffix = 2131427372;
        public static final int activity_message_unsent_suffix = 2131427371;
        public static final int activity_sms = 2131427614;
        public static final int add_photo_avatar = 2131427572;
        public static final int add_photo_camera = 2131427574;
        public static final int add_photo_camera_album = 2131427573;
        public static final int add_picture = 2131427439;
        public static final int alphabet = 2131427600;
        public static final int app_name = 2131427500;
        public static final int background_match_intro_header = 2131428022;
        public static final int background_match_intro_text = 2131428023;
        public static final int background_match_notif = 2131428025;
        public static final int background_match_notif_done = 2131428026;
        public static final int background_match_toast = 2131428024;
        /**
         * backup_reminder_header and backup_reminder_text are 0, equal to each other and to
         * id.backup_reminder_text, so they cannot be told apart by value.
         */
        public static final int backup_reminder_header = 0;
        public static final int backup_reminder_text = 0;
        public static final int birthday_today = 2131427638;
        public static final int btn_call = 2131427606;
        public static final int btn_email = 2131427608;
        public static final int btn_msg = 2131427607;
        public static final int button_cancel = 2131427715;
        public static final int button_delete = 2131427395;
        public static final int button_login = 2131427724;
        public static final int button_next = 2131427716;
        public static final int button_no = 2131427718;
        public static final int button_ok = 2131427723;
        public static final int button_retry = 2131427720;
        public static final int button_save = 2131427721;
        public static final int button_sign_up = 2131427725;
        public static final int button_yes = 2131427719;
        /**
         * Same value as ContactEdit.string.contact_edit_cannot_attach_photo; the two names are
         * interchangeable by value.
         */
        public static final int cannot_attach_photo = 2131427455;
        public static final int chat_me_display_name = 2131427902;
        public static final int confirmation = 2131427524;
        public static final int contactCreatedToast = 2131427429;
        public static final int contactEventList_noActivity = 2131427931;
        public static final int contactPad_birthday_text1 = 2131427928;
        public static final int contactPad_communicationDetails_callIncominOutgoing = 2131427926;
        public static final int contactPad_communicationDetails_callMissed = 2131427927;
        public static final int contactPad_communicationDetails_smsInbox = 2131427924;
        public static final int contactPad_communicationDetails_smsOutbox = 2131427925;
        public static final int contactPad_menu_setAsPrimary = 2131427930;
        public static final int contactProfiles_link_text1_linked = 2131427908;
        public static final int contactSavedToast = 2131427430;
        public static final int contact_last_call = 2131427713;
        public static final int contact_missed_call = 2131427699;
        public static final int contact_number = 0;
        public static final int contact_number_suffix = 2131427451;
        public static final int contact_one_call = 2131427697;
        public static final int contact_one_missed_call = 2131427696;
        public static final int contact_point_panel_title_call = 2131427915;
        public static final int contact_point_panel_title_email = 2131427917;
        public static final int contact_point_panel_title_text = 2131427916;
        public static final int contact_starred = 0;
        public static final int customLabelPickerTitle = 2131427428;
        public static final int database_contact = 2131428050;
        public static final int database_event = 2131428057;
        public static final int database_feed = 2131428054;
        public static final int database_file = 2131428052;
        public static final int database_message = 2131428055;
        public static final int database_profile = 2131428056;
        public static final int database_sms = 2131428051;
        public static final int database_sn = 2131428053;
        public static final int dateutils_datetime_prefix = 2131427348;
        public static final int dateutils_days_ago = 2131427349;
        public static final int dateutils_last_month = 2131427352;
        public static final int dateutils_last_week = 2131427350;
        public static final int dateutils_months_ago = 2131427353;
        public static final int dateutils_today = 2131427346;
        public static final int dateutils_weeks_ago = 2131427351;
        public static final int dateutils_yesterday = 2131427347;
        public static final int day = 2131428150;
        public static final int deleteConfirmation = 2131427400;
        public static final int deleteConfirmation_title = 2131427399;
        /**
         * deleteMultipleConfirmation is 0, like contact_number and contact_starred above and
         * filter_socialnetwork below.
         */
        public static final int deleteMultipleConfirmation = 0;
        public static final int delete_account = 2131427373;
        public static final int emailLabelsGroup = 2131427424;
        public static final int error_creating_account_alreadyexist = 2131428213;
        public static final int error_message_badaccount = 2131428168;
        public static final int error_no_camera_ondevice = 2131427386;
        public static final int eventList_birthdayToday = 2131427998;
        public static final int eventList_confirmation_removeFromList = 2131427996;
        public static final int eventList_invitation_accepted_contextualInfo = 2131428009;
        public static final int eventList_invitation_contextualInfo = 2131427997;
        public static final int eventList_missedCall = 2131427984;
        public static final int eventList_retweet_failure = 2131428001;
        public static final int eventList_retweet_pre = 2131427999;
        public static final int eventList_retweet_success = 2131428000;
        /**
         * The eventList_separator_ entries run consecutively from today through yesterday,
         * daysAgo, lastWeek, weeksAgo and lastMonth to monthsAgo. This is the same order as the
         * dateutils_ strings, apart from dateutils_datetime_prefix, which has no separator
         * counterpart.
         */
        public static final int eventList_separator_daysAgo = 2131427987;
        public static final int eventList_separator_lastMonth = 2131427990;
        public static final int eventList_separator_lastWeek = 2131427988;
        public static final int eventList_separator_monthsAgo = 2131427991;
        public static final int eventList_separator_today = 2131427985;
        public static final int eventList_separator_weeksAgo = 2131427989;
        public static final int eventList_separator_yesterday = 2131427986;
        public static final int eventType_call = 2131427992;
        public static final int eventType_sms = 2131427993;
        public static final int event_invitation_accepted_toast = 2131427364;
        public static final int event_invitation_notconnected_toast = 2131427366;
        public static final int event_invitation_rejected_toast = 2131427365;
        public static final int filter_contact_all = 2131427692;
        public static final int filter_contact_with_phonenumbers = 2131427693;
        public static final int filter_sn_facebook = 0;
        public static final int filter_sn_msn = 0;
        public static final int filter_socialnetwork = 0;
        /**
         * filter_starred and filter_starredInAndroid hold the same value, so a switch can use only
         * one of them as a case label.
         */
        public static final int filter_starred = 2131427695;
        public static final int filter_starredInAndroid = 2131427695;
        public static final int ghostData_birthdays = 2131427410;
        public static final int ghostData_company = 2131427405;
        public static final int ghostData_email = 2131427411;
        public static final int ghostData_im = 2131427407;
        public static final int ghostData_name = 2131427403;
        public static final int ghostData_nickanme = 2131427404;
        public static final int ghostData_notes = 2131427408;
        public static final int ghostData_phone = 2131427409;
        public static final int ghostData_postal = 2131427412;
        public static final int ghostData_postal_city = 2131427414;
        public static final int ghostData_postal_country = 2131427415;
        public static final int ghostData_postal_postcode = 2131427416;
        public static final int ghostData_postal_street = 2131427413;
        public static final int ghostData_title = 2131427406;
        public static final int ghostData_website = 2131427417;
        public static final int groupNameMyContacts = 2131427694;
        public static final int groups_birthday = 2131427752;
        public static final int groups_history = 2131428062;
        public static final int groups_most_called = 2131427583;
        public static final int groups_settings = 2131428061;
        public static final int history_contact = 2131428106;
        public static final int history_event = 2131428120;
        public static final int history_sms = 2131428121;
        public static final int history_status_ko = 2131428116;
        public static final int history_status_low_battery = 2131428109;
        public static final int history_status_network_roaming = 2131428110;
        public static final int history_status_network_unavailable = 2131428113;
        public static final int history_status_network_wifi = 2131428111;
        public static final int history_status_ok = 2131428107;
        public static final int history_status_partial_sync = 2131428114;
        public static final int history_status_sim_swap_forbidden = 2131428112;
        public static final int history_status_stopped = 2131428108;
        public static final int history_status_token_expired = 2131428115;
        public static final int history_type_backup = 2131428122;
        public static final int history_type_restore = 2131428123;
        public static final int imLabelsGroup = 2131427425;
        public static final int im_title = 2131427882;
        public static final int im_title_rcs = 2131427883;
        public static final int import_button_all = 2131428030;
        public static final int import_intro_header = 2131428027;
        public static final int import_intro_text1 = 2131428028;
        public static final int import_intro_text2 = 2131428029;
        public static final int invalid_password = 2131427887;
        public static final int invalid_phone_number = 2131427886;
        public static final int invitation_sent_information = 2131428167;
        public static final int label_birthdays = 2131427422;
        public static final int label_notes = 2131427420;
        public static final int label_ringtone = 2131427421;
        public static final int listSeparatorCallNumber = 2131427431;
        public static final int listSeparatorMapAddress = 2131427434;
        public static final int listSeparatorMoreInformation = 2131427438;
        public static final int listSeparatorOtherInformation = 2131427437;
        public static final int listSeparatorSendEmail = 2131427432;
        public static final int listSeparatorSendIm = 2131427433;
        public static final int login_failed = 2131427889;
        public static final int menu_about = 2131427559;
        public static final int menu_add = 2131427553;
        public static final int menu_addStar = 2131427649;
        public static final int menu_add_contact = 2131427443;
        public static final int menu_addcontact = 2131427554;
        public static final int menu_blocked_list = 2131428003;
        public static final int menu_callNumber = 2131427448;
        public static final int menu_change_account = 2131427384;
        public static final int menu_clear = 2131427558;
        public static final int menu_clearAllLogs = 2131427557;
        public static final int menu_connect = 2131427382;
        public static final int menu_delete = 2131427442;
        public static final int menu_deleteContact = 2131427446;
        public static final int menu_disconnect = 2131427383;
        public static final int menu_editContact = 2131427445;
        public static final int menu_help = 2131427441;
        public static final int menu_hide_video_localview = 2131427392;
        public static final int menu_info = 2131427560;
        public static final int menu_localizeContact = 2131427450;
        public static final int menu_removeFromList = 2131427654;
        public static final int menu_removeFromList_all = 2131427995;
        public static final int menu_removeFromList_last = 2131427994;
        public static final int menu_removeStar = 2131427648;
        public static final int menu_rotation_video_view = 2131427391;
        public static final int menu_sendEMAIL = 2131427650;
        public static final int menu_sendSMS = 2131427447;
        public static final int menu_set_availability = 2131427892;
        public static final int menu_show_video_localview = 2131427393;
        public static final int menu_sync_cancel = 0;
        public static final int menu_sync_now = 2131427967;
        public static final int menu_sync_settings = 2131427966;
        public static final int menu_vcardSendto = 2131427374;
        public static final int menu_viewContact = 2131427449;
        public static final int message_delivered = 2131427813;
        public static final int message_sending = 2131427810;
        public static final int message_sent = 2131427811;
        public static final int message_sent_suffix = 2131427799;
        public static final int message_unsent = 2131427812;
        /**
         * The four message_unsent_ reason entries are 0 and equal to each other, unlike
         * message_unsent and message_unsent_suffix, which have distinct values.
         */
        public static final int message_unsent_generic_failure = 0;
        public static final int message_unsent_no_service = 0;
        public static final int message_unsent_null_pdu = 0;
        public static final int message_unsent_radio_off = 0;
        public static final int message_unsent_suffix = 2131427801;
        public static final int mode_available = 2131427895;
        public static final int mode_contactme = 2131428004;
        public static final int mode_hyperavailable = 2131427894;
        public static final int mode_offline = 2131428164;
        public static final int mode_unavailable = 2131427896;
        public static final int notification_discover = 2131427978;
        public static final int notification_hyperavailable = 2131428058;
        public static final int notification_hyperavailable_content = 2131428059;
        public static final int notification_no_connection_text = 2131427977;
        public static final int notification_no_connection_title = 2131427980;
        public static final int notification_reminder_text = 2131427981;
        public static final int notification_reminder_title = 2131427979;
        public static final int notification_sn_bad_credentials_message = 2131427933;
        public static final int notification_sn_bad_credentials_title = 2131427932;
        public static final int notification_ticker_birthday = 2131427759;
        public static final int notification_title_birthday = 2131427758;
        public static final int notification_title_birthdays = 2131427760;
        public static final int notification_title_birthdays_no_year = 2131427761;
        public static final int ok = 2131427605;
        public static final int otherLabelsGroup = 2131427427;
        public static final int phoneLabelsGroup = 2131427423;
        public static final int phone_account_name = 2131428206;
        public static final int phone_label_home = 2131427355;
        public static final int phone_label_mobile = 2131427354;
        public static final int phone_label_work = 2131427356;
        public static final int phonebook_back_all_contacts = 2131427632;
        public static final int phonebook_title_all_contacts = 2131427627;
        public static final int phonebook_title_birthday = 2131427753;
        public static final int phonebook_title_most_call = 2131427629;
        public static final int phonebook_title_phone_only = 2131427631;
        public static final int pickerNewContactHeader = 2131427755;
        public static final int please_wait = 2131427489;
        public static final int popup_create_account_error_text = 2131427901;
        public static final int popup_login_error_text = 2131427900;
        public static final int popup_login_missing = 2131427745;
        public static final int popup_password_missing = 2131427746;
        public static final int popup_roaming = 2131427744;
        public static final int postalLabelsGroup = 2131427426;
        public static final int profileSavedToast = 2131428007;
        public static final int profile_linkedin = 2131427670;
        public static final int profile_myspace = 2131427673;
        public static final int profile_skyrock = 2131427672;
        public static final int profile_twitter = 2131427675;
        public static final int profile_yahoo = 2131427674;
        public static final int question_response_no = 2131427689;
        public static final int question_response_yes = 2131427688;
        public static final int question_videocall_quit = 2131427389;
        public static final int refresh_nonetworkavailable = 2131428151;
        public static final int register_failed = 2131427890;
        public static final int reminder_header = 2131427507;
        public static final int remote_service_started = 2131427824;
        public static final int remote_service_stopped = 2131427825;
        public static final int resetPhotoConfirmation = 2131427398;
        public static final int resetPhotoConfirmation_title = 2131427397;
        public static final int selectLabel = 2131427396;
        public static final int select_group_title = 2131427660;
        public static final int separator_addresses = 2131427531;
        public static final int separator_im_auto = 2131427377;
        public static final int separator_im_busy = 2131427380;
        public static final int separator_im_contactme = 2131427376;
        public static final int separator_im_offline = 2131427381;
        public static final int separator_im_online = 2131427378;
        public static final int separator_im_tryme = 2131427379;
        public static final int separator_info = 2131427532;
        public static final int service_app_status_started = 2131427766;
        public static final int service_sync_contact = 2131428176;
        public static final int service_sync_file = 2131428177;
        public static final int service_sync_label = 2131427767;
        public static final int service_sync_started = 2131427765;
        public static final int service_xmpp_connected = 2131427814;
        public static final int service_xmpp_disconnected = 2131427817;
        public static final int service_xmpp_disconnected_auto_battery = 2131427818;
        public static final int service_xmpp_disconnected_plus = 2131427815;
        public static final int service_xmpp_disconnected_roaming = 2131427820;
        public static final int service_xmpp_disconnected_update = 2131427385;
        public static final int settings_choose_sync_mode = 2131428084;
        public static final int settings_dayofmonth_format = 2131428097;
        /**
         * The weekday strings run consecutively from settings_monday to settings_sunday, so
         * settings_monday + k gives the k-th following day; for example, settings_monday + 4 =
         * settings_friday. java.util.Calendar numbers Sunday as 1 and Monday as 2, so its day
         * numbers cannot be added to settings_monday directly.
         */
        public static final int settings_friday = 2131428080;
        public static final int settings_mode_at_any_change = 2131428075;
        public static final int settings_mode_at_every_n_changes_prefix = 2131428091;
        public static final int settings_mode_at_every_n_changes_suffix = 2131428092;
        /**
         * settings_mode_daily, settings_mode_manual, settings_mode_monthly and
         * settings_mode_weekly are all 0, while settings_mode_at_any_change and the monthly suffix
         * entries have distinct values.
         */
        public static final int settings_mode_daily = 0;
        public static final int settings_mode_manual = 0;
        public static final int settings_mode_monthly = 0;
        public static final int settings_mode_monthly_nd = 2131428088;
        public static final int settings_mode_monthly_rd = 2131428089;
        /**
         * The ordinal suffixes run st, nd, rd, th across consecutive values, so
         * settings_mode_monthly_st + k gives nd, rd and th for k = 1, 2 and 3.
         */
        public static final int settings_mode_monthly_st = 2131428087;
        public static final int settings_mode_monthly_th = 2131428090;
        public static final int settings_mode_sync = 2131428068;
        public static final int settings_mode_sync_header = 2131428083;
        public static final int settings_mode_weekly = 0;
        public static final int settings_monday = 2131428076;
        public static final int settings_monthly_format = 2131428086;
        public static final int settings_reminder = 2131428096;
        public static final int settings_reminder_text = 2131428095;
        public static final int settings_saturday = 2131428081;
        public static final int settings_sunday = 2131428082;
        public static final int settings_thursday = 2131428079;
        public static final int settings_tuesday = 2131428077;
        public static final int settings_wednesday = 2131428078;
        public static final int settings_weekly_format = 2131428085;
        public static final int sim_swap = 2131428207;
        public static final int sim_swap_toast = 2131428209;
        public static final int sn_action_profile_unlink = 2131427778;
        public static final int sn_dialog_error_message = 2131427784;
        public static final int sn_dialog_error_title = 2131427783;
        public static final int sn_goToWebsite = 2131427776;
        public static final int sn_link_friends = 2131427774;
        public static final int sn_unlink_friends = 2131427775;
        public static final int sn_unlink_profile = 2131427773;
        public static final int sn_update_profile_picture = 2131427777;
        public static final int socialNetwork_link_intro = 2131427950;
        public static final int socialNetwork_matching_dialog_chooseData_item_birthday = 2131427946;
        public static final int socialNetwork_matching_dialog_chooseData_item_photo = 2131427945;
        public static final int socialNetwork_matching_dialog_chooseData_message = 2131427944;
        public static final int socialNetwork_matching_dialog_chooseData_title = 2131427943;
        public static final int socialNetwork_matching_dialog_saving_message = 2131427947;
        public static final int socialNetwork_matching_gettingInformation = 2131427940;
        public static final int socialNetwork_matching_inProgress = 2131427941;
        public static final int socialNetwork_matching_subHeaderText1_import = 2131427937;
        public static final int socialNetwork_matching_subHeaderText1_none = 2131427934;
        public static final int socialNetwork_matching_subHeaderText1_partial = 2131427936;
        public static final int socialNetwork_matching_subHeaderText1_perfect = 2131427935;
        public static final int socialNetwork_matching_subHeaderText2 = 2131427938;
        public static final int socialNetwork_matching_subHeaderText2_import = 2131427939;
        public static final int socialNetwork_matching_toast_problem = 2131427948;
        public static final int socialNetwork_unlink_button_unlink = 2131427955;
        public static final int socialNetwork_unlink_intro = 2131427953;
        public static final int socialnetwork_pleaseWait = 2131427789;
        public static final int status_comment_list_dialog_problem_post_message = 2131428018;
        public static final int status_comment_list_dialog_problem_retrieve_message = 2131428017;
        public static final int status_comment_list_dialog_problem_title = 2131428016;
        public static final int status_comment_list_repost = 2131428015;
        public static final int status_comment_list_toast_post_in_progress = 2131428019;
        public static final int status_comment_list_toast_post_success = 2131428020;
        public static final int sync_error_creating_account = 2131428203;
        public static final int sync_error_updating_account = 2131428204;
        public static final int sync_finalizing = 2131428191;
        public static final int sync_first_use = 2131428208;
        public static final int sync_first_use_toast = 2131428210;
        public static final int sync_no_account = 2131428205;
        public static final int sync_receiving = 2131428185;
        /**
         * sync_reminder_header and sync_reminder_text are 0, so they equal the backup_reminder_
         * strings and every other 0 member.
         */
        public static final int sync_reminder_header = 0;
        public static final int sync_reminder_text = 0;
        public static final int sync_renew_token = 2131428196;
        public static final int sync_sending = 2131428184;
        public static final int sync_server_url = 2131427982;
        public static final int sync_server_url_wifi = 2131427983;
        public static final int sync_suspended = 2131428190;
        public static final int sync_sync_suspending = 2131428187;
        public static final int text_connect = 2131427869;
        public static final int text_register = 2131427867;
        public static final int time_for = 2131427339;
        public static final int time_hours = 2131427344;
        public static final int time_hours_ago = 2131427331;
        public static final int time_min_ago = 2131427328;
        public static final int time_minutes = 2131427342;
        public static final int time_minutes_ago = 2131427329;
        public static final int time_one_hour = 2131427343;
        public static final int time_one_hour_ago = 2131427330;
        public static final int time_one_minute = 2131427341;
        public static final int time_one_year = 2131427338;
        public static final int time_seconds = 2131427340;
        public static final int time_years = 2131427345;
        public static final int title_sync_rcs_blocked = 2131427390;
        public static final int toast_please_wait_sync_end = 2131428160;
        public static final int today = 2131427644;
        public static final int ui_activity_authenticating = 2131427375;
        public static final int ui_activity_authenticating_waiting = 2131428214;
        public static final int unknown_contact = 2131427456;
        public static final int unknown_name = 2131427657;
        public static final int update_available_text = 2131428159;
        public static final int update_critical_text = 2131428158;
        public static final int update_title = 2131428157;
        public static final int useful_answerphone = 2131427589;
        public static final int userStatusList_dialog_confirmDeleteAccount_message = 2131427855;
        public static final int userStatusList_dialog_confirmDeleteAccount_title = 2131427854;
        public static final int userStatusList_dialog_filter_allStatuses = 2131427853;
        public static final int userStatusList_dialog_filter_title = 2131427852;
        public static final int userStatusList_dialog_pickSnAccountsForProfilePicture_title = 2131427850;
        public static final int userStatusList_dialog_pickSnAccountsForStatus_title = 2131427849;
        public static final int userStatusList_dialog_pickSnAccountsPicture_warning = 2131427851;
        public static final int userStatusList_dialog_problem_invalidCredentials_message = 2131427846;
        public static final int userStatusList_dialog_problem_invalidCredentials_negative = 2131427848;
        public static final int userStatusList_dialog_problem_invalidCredentials_positive = 2131427847;
        public static final int userStatusList_dialog_problem_profilePicture_message = 2131427845;
        public static final int userStatusList_dialog_problem_statusPost_message = 2131427844;
        public static final int userStatusList_dialog_problem_title = 2131427843;
        public static final int userStatusList_menu_gotoWebsiteParam = 2131427859;
        public static final int userStatusList_menu_unlinkAccountParam = 2131427860;
        public static final int userStatusList_title = 2131427842;
        public static final int userStatusList_toast_credentialsUpdated = 2131427841;
        public static final int userStatusList_toast_profilePicture_failure = 2131427837;
        public static final int userStatusList_toast_profilePicture_inProgress = 2131427835;
        public static final int userStatusList_toast_profilePicture_success = 2131427836;
        public static final int userStatusList_toast_statusPostTextPicture_success = 2131427840;
        public static final int userStatusList_toast_statusPostText_success = 2131427839;
        public static final int userStatusList_toast_statusPost_inProgress = 2131427838;
        public static final int video_callnotificaton_message = 2131427495;
        public static final int video_callnotificaton_title = 2131427494;
        public static final int videocall_end = 2131427499;
        public static final int videocall_start = 2131427498;
        public static final int voicemail = 2131427764;
        public static final int wait_msg = 2131427658;
        public static final int waiting_text = 2131427885;
        public static final int website_label_favorite = 2131428005;
        public static final int xmpp_connecting = 2131427822;
        public static final int xmpp_disconnecting = 2131427819;
        public static final int xmpp_messagereceived = 2131427816;
    }

    /**
     * Like ContactEdit and dimen, this holder is declared final. Two of its members share values
     * with ContactEdit.array, and the databases entries carry distinct values of their own.
     */
    public static final class array {
        public static final int databasesAutoSyncSyncModes = 2131165194;
        public static final int databasesBackupSyncModes = 2131165188;
        public static final int databasesContactAutoSyncSyncModes = 2131165196;
        public static final int databasesForAutoSync = 2131165193;
        public static final int databasesForContactAutoSync = 2131165195;
        public static final int databasesRestoreSyncModes = 2131165190;
        public static final int databasesSyncSyncModes = 2131165192;
        public static final int databasesToBackup = 2131165187;
        public static final int databasesToRestore = 2131165189;
        public static final int databasesToSync = 2131165191;
        public static final int event_clearAllLogs_items = 2131165186;
        /**
         * Equal to ContactEdit.array.contact_edit_array_add_other, so both names yield the same
         * int.
         */
        public static final int otherLabels = 2131165198;
        public static final int scheduled_sync_menu_order = 2131165184;
        public static final int settingsOptionMenuOrder = 2131165185;
        /**
         * Equal to ContactEdit.array.contact_edit_array_title, so both names yield the same int.
         */
        public static final int titles = 2131165197;
    }

}
