package com.dalvato.sync.client.engine.pim.api;

/**
 * This class contains additional ContactEx PIM fields constants.
 */
public class ContactEx {
	// -------------------------------------------------------------
	// Additional PIM range type
	// -------------------------------------------------------------
	public final static int X_ADDITIONAL_PIM_START = 5000;

	// -------------------------------------------------------------
	// SN related, PIM fields
	// -------------------------------------------------------------
	// Friends Social Network
	public final static int X_SN_FRIEND           =  5000;
	/**
	 * X_SN_FRIEND equals X_ADDITIONAL_PIM_START (5000), so the friend fields open the additional
	 * PIM range. Every other field id in this class is below 5000.
	 */
	public final static int X_PROFILE_FRIEND      =  5010;

	// -------------------------------------------------------------
	// Starting base value for the myfaves Contact
	// -------------------------------------------------------------
	public static final int MYFAVES_ID                      = 1001; // Contact: the myfaves ID.
	/**
	 * The myfaves ids are consecutive, from MYFAVES_ID at 1001 to MYFAVES_LOCAL_ICON_FILENAME at
	 * 1009.
	 */
	public static final int MYFAVES_UI_POSITION             = 1002; // Contact: the UI position of the item.
	public static final int MYFAVES_UI_POSITION_DATE        = 1003; // Contact: the UI position date of the item.
	public static final int MYFAVES_PHONE_NUMBER            = 1004; // Contact: the phone number of the item.
	public static final int MYFAVES_LOCAL_ICON              = 1005; // Contact: the thumbnail of the item.
	public static final int MYFAVES_LOCAL_ICON_DATE         = 1006; // Contact: the thumbnail date for the item.
	public static final int MYFAVES_BILL_ID                 = 1007; // Contact: the provider bill Id of the item.
	public static final int MYFAVES_NAME                    = 1008; // Contact: the name of the item.
	public static final int MYFAVES_LOCAL_ICON_FILENAME     = 1009; // Contact: the local filename of the thumbnail.
	
	// -------------------------------------------------------------
	// Messages
	// -------------------------------------------------------------
	public static final int IM = 1100;

	// -------------------------------------------------------------
	// Tag fields
	// -------------------------------------------------------------
	public static final int TAG_VALUE = 1201;
	public static final int TAG_DATE = 1202;
	public static final int TAG_PROVIDER = 1203;

	// -------------------------------------------------------------
	// Contact Point
	// -------------------------------------------------------------
	public static final int CONTACT_POINT = 1200;
	/**
	 * Each TMO_GROUP_* id is followed by its GRP_ID, MYF_ID and VALUE ids at +1, +2 and +3. For
	 * example, 1205 is followed by 1206, 1207 and 1208. The status group at 1209, change at 1213
	 * and UI position at 1217 follow the same pattern.
	 */
	public static final int TMO_GROUP_NUMBER = 1205;
	public static final int NUMBER_GRP_ID = 1206;
	public static final int NUMBER_MYF_ID = 1207;
	public static final int NUMBER_VALUE = 1208;
	/**
	 * CONTACT_POINT_TEL, _EMAIL and _IM have the same values as TAG_VALUE, TAG_DATE and
	 * TAG_PROVIDER (1201 to 1203). A field id alone cannot tell these apart, and Java rejects both
	 * sets as case labels in one switch.
	 */
	public static final int CONTACT_POINT_TEL = 1201;
	public static final int CONTACT_POINT_EMAIL = 1202;
	public static final int CONTACT_POINT_IM = 1203;

	// -------------------------------------------------------------
	// Category
	// -------------------------------------------------------------
	public static final int CATEGORY = 1300;


	// -------------------------------------------------------------
	// Tags
	// -------------------------------------------------------------
	public static final int TAGS = 1210;
	public static final int TAGS_LINKED = 1211;
	public static final int LINKING_STATUS = 1216;

	// -------------------------------------------------------------
	// Status
	// -------------------------------------------------------------
	public static final int TMO_GROUP_STATUS = 1209;
	/**
	 * STATUS_GRP_ID and STATUS_MYF_ID equal TAGS and TAGS_LINKED (1210, 1211). CHANGE_VALUE equals
	 * LINKING_STATUS (1216), USER_ID equals CHANGE_MYF_ID (1215), and X_ADDR equals UIPOS_VALUE
	 * (1220).
	 */
	public static final int STATUS_GRP_ID = 1210;
	public static final int STATUS_MYF_ID = 1211;
	public static final int STATUS_VALUE = 1212;

	// -------------------------------------------------------------
	// Change
	// -------------------------------------------------------------
	public static final int TMO_GROUP_CHANGE = 1213;
	public static final int CHANGE_GRP_ID = 1214;
	public static final int CHANGE_MYF_ID = 1215;
	public static final int CHANGE_VALUE = 1216;
	/** the user who made this change */
	public static final int USER_ID = 1215;

	// -------------------------------------------------------------
	// UI Position
	// -------------------------------------------------------------
	public static final int TMO_GROUP_UIPOS = 1217;
	public static final int UIPOS_GRP_ID = 1218;
	public static final int UIPOS_MYF_ID = 1219;
	public static final int UIPOS_VALUE = 1220;

	// -------------------------------------------------------------
	// Internet fields (X means extra as per PIM Vobject specs).
	// -------------------------------------------------------------
	public static final int X_TEL = 1225;
	public static final int X_EMAIL = 1226;
	public static final int X_IM = 1227;

	/** Server revision */
	public static final int X_SERVER_REV = 1230;

	// ----------------------------------------------------------------
	// Online service presence.
	// ----------------------------------------------------------------
	public static final int X_ON_FAVORITE = 1235;
	
    /** Related contact is favorite */
    public static final int X_FAVORITE = 1315; 

	// Address.
	public static final int X_ADDR = 1220;

	// IM possible values.
	public static final int IM_ATTR_AIM = 0x00010000;
	/**
	 * Each IM attribute is a distinct single bit between bit 16 and bit 27. Several can be
	 * combined with | and tested with &. For example, AIM | YAHOO gives 0x00410000.
	 */
	public static final int IM_ATTR_ICQ = 0x00020000;
	public static final int IM_ATTR_JABBER = 0x00040000;
	public static final int IM_ATTR_SSIP = 0x00100000;
	public static final int IM_ATTR_MSN = 0x00080000;
	public static final int IM_ATTR_WVILLAGE = 0x00200000;
	public static final int IM_ATTR_YAHOO = 0x00400000;
	public static final int IM_ATTR_GOOGLE_TALK = 0x01000000;
	public static final int IM_ATTR_QQ = 0x02000000;
	public static final int IM_ATTR_SKYPE = 0x04000000;
	public static final int IM_ATTR_NETMEETING = 0x08000000;
	public static final int IM_ATTR_OTHER = 0x00800000;
}
