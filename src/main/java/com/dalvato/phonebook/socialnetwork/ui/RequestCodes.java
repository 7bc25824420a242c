package com.dalvato.phonebook.socialnetwork.ui;

/**
 * request codes used to start activities etc which are then used to handle result in their implementations of onActivityResult
 */
public class RequestCodes {

	// base value the request codes below are derived from
	private static final int FIRST = 1000;
	/**
	 * Codes run from 1001 upwards and must stay distinct, since onActivityResult tells results
	 * apart by this value alone.
	 */
	public static final int PICK_SOCIAL_NETWORK_TYPE = FIRST + 1;
	public static final int PICK_SOCIAL_NETWORK_ACCOUNT = FIRST + 2;
	public static final int CONFIGURE_SOCIAL_NETWORK = FIRST + 3;
	public static final int PICK_PICTURE = FIRST + 4;
	public static final int PICK_PROFILE_PICTURE = FIRST + 5;
	public static final int PICK_CONTACT = FIRST + 6;
	public static final int LINK_FRIENDS = FIRST + 7;
	public static final int REQUEST_CODE_CONFIRM_DELETE = FIRST + 8;
	public static final int UPDATE_PROFILE = FIRST + 9;
	public static final int CREATE_CONTACT = FIRST + 10;
}
