/*
 * Defines a fixed catalogue of social network types. Each type is a shared constant carrying an
 * integer id, a display name, Android drawable ids for three icon sizes and an avatar, default
 * enabled, visible and server-support flags, and the fully qualified name of a client class.
 * Callers reach instances through the constants, by id with fromId or by name with fromName. The
 * enabled and server-support flags are looked up in SocialNetworkConfig on each call, with the
 * constructor values passed alongside, while visibility stays fixed. getVisibleTypes and
 * getSupportedOnServerTypes filter _allTypes once and keep the result in static caches.
 */
package com.dalvato.socialnetwork;

import java.util.ArrayList;

public class SocialNetworkType{
	
    /**
     * Ids are not contiguous and are used as case labels in fromId, so each must stay unique; two
     * equal values would stop that switch from compiling.
     */
    public static final int ID_TWITTER   = 1000;
    public static final int ID_FACEBOOK  = 1100;
    public static final int ID_LINKEDIN  = 2000;
    public static final int ID_FLICKR   = 2001;
    public static final int ID_MYSPACE   = 2002;
    public static final int ID_ORKUT   = 2003;
    public static final int ID_PICASA   = 2004;
    public static final int ID_VIMEO    = 2005;
    public static final int ID_YAHOO    = 2006;
    public static final int ID_YOUTUBE  = 2007;
    public static final int ID_RCS      = 2008;
    public static final int ID_BUZZ  	= 2009;
    public static final int ID_SKYROCK  = 2200;
    public static final int ID_MSN      = 1510;
    public static final int ID_GMAIL     = 2100;
    public static final int ID_PROFILE     = 3000;

	/**
	 * Each constant is built once at class load. The ENABLE_ and SERVER_SUPPORT_ values from
	 * SocialNetworkConfig are copied into final fields at that moment and are used only as the
	 * values passed with the flag lookups in isEnabled and isSupportedOnServer. The eighth
	 * argument is the visibility flag, fixed for the life of the class.
	 */
	public static final SocialNetworkType TWITTER = new SocialNetworkType(
            ID_TWITTER, "Twitter",
            com.dalvato.phonebook2.R.drawable.icon_very_small_twitter,
            com.dalvato.phonebook2.R.drawable.icon_small_twitter,
            com.dalvato.phonebook2.R.drawable.icon_medium_twitter,
            com.dalvato.phonebook2.R.drawable.avatar_default_twitter,
            SocialNetworkConfig.ENABLE_TWITTER, 
            true, 
            SocialNetworkConfig.SERVER_SUPPORT_TWITTER,
            "com.dalvato.socialnetwork.client.twitter.TwitterSocialNetworkClient");

    public static final SocialNetworkType FACEBOOK = new SocialNetworkType(
            ID_FACEBOOK, "Facebook",
            com.dalvato.phonebook2.R.drawable.icon_very_small_facebook,
            com.dalvato.phonebook2.R.drawable.icon_small_facebook,
            com.dalvato.phonebook2.R.drawable.icon_medium_facebook,
            com.dalvato.phonebook2.R.drawable.avatar_default_facebook,
            SocialNetworkConfig.ENABLE_FACEBOOK, 
            true, 
            SocialNetworkConfig.SERVER_SUPPORT_FACEBOOK,
            "com.dalvato.socialnetwork.client.facebook.FacebookSocialNetworkClient");
    
    /**
     * An avatar id of 0 here and in every constant below means no avatar drawable is supplied;
     * only TWITTER and FACEBOOK pass a real one.
     */
    public static final SocialNetworkType LINKEDIN = new SocialNetworkType(
            ID_LINKEDIN, "LinkedIn", 
            com.dalvato.phonebook2.R.drawable.icon_very_small_linkedin,
            com.dalvato.phonebook2.R.drawable.icon_small_linkedin,
            com.dalvato.phonebook2.R.drawable.icon_medium_linkedin,
            0,
            SocialNetworkConfig.ENABLE_LINKEDIN, 
            true, 
            SocialNetworkConfig.SERVER_SUPPORT_LINKEDIN,
            "com.dalvato.socialnetwork.client.linkedin.LinkedInSocialNetworkClient");
    
    
    public static final SocialNetworkType MYSPACE = new SocialNetworkType(
            ID_MYSPACE, "MySpace", 
            com.dalvato.phonebook2.R.drawable.icon_very_small_myspace,
            com.dalvato.phonebook2.R.drawable.icon_small_myspace,
            com.dalvato.phonebook2.R.drawable.icon_medium_myspace,
            0,
            SocialNetworkConfig.ENABLE_MYSPACE, 
            true, 
            SocialNetworkConfig.SERVER_SUPPORT_MYSPACE,
            "com.dalvato.socialnetwork.client.myspace.MySpaceSocialNetworkClient");
    
    public static final SocialNetworkType SKYROCK = new SocialNetworkType(
            ID_SKYROCK, "Skyrock", 
            com.dalvato.phonebook2.R.drawable.icon_very_small_skyrock,
            com.dalvato.phonebook2.R.drawable.icon_small_skyrock,
            com.dalvato.phonebook2.R.drawable.icon_medium_skyrock,
            0,
            SocialNetworkConfig.ENABLE_SKYROCK, 
            true, 
            SocialNetworkConfig.SERVER_SUPPORT_SKYROCK,
            "com.dalvato.socialnetwork.client.skyrock.SkyrockSocialNetworkClient");
    
    /**
     * MSN passes its small icon in both the very-small and small slots.
     */
    public static final SocialNetworkType MSN = new SocialNetworkType(
            ID_MSN, "MSN", 
            com.dalvato.phonebook2.R.drawable.icon_small_msn,
            com.dalvato.phonebook2.R.drawable.icon_small_msn,
            com.dalvato.phonebook2.R.drawable.icon_medium_msn,
            0,
            SocialNetworkConfig.ENABLE_MSN, 
            true, 
            SocialNetworkConfig.SERVER_SUPPORT_MSN,
            "com.dalvato.socialnetwork.client.dummy.DummySocialNetworkClient");
    
    /**
     * A null client class name, as here and for several types below, is returned unchanged by
     * getSocialNetworkClientImplName, so code that loads the client must handle it.
     */
    public static final SocialNetworkType FLICKR = new SocialNetworkType(
            ID_FLICKR, "FlickR", 
            com.dalvato.phonebook2.R.drawable.icon_very_small_flickr,
            com.dalvato.phonebook2.R.drawable.icon_small_flickr,
            com.dalvato.phonebook2.R.drawable.icon_medium_flickr,
            0,
            SocialNetworkConfig.ENABLE_FLICKR, 
            true, 
            SocialNetworkConfig.SERVER_SUPPORT_FLICKR,
            null);
    
    public static final SocialNetworkType ORKUT = new SocialNetworkType(
            ID_ORKUT, "Orkut", 
            com.dalvato.phonebook2.R.drawable.icon_very_small_orkut,
            com.dalvato.phonebook2.R.drawable.icon_small_orkut,
            com.dalvato.phonebook2.R.drawable.icon_medium_orkut,
            0,
            SocialNetworkConfig.ENABLE_ORKUT, 
            true, 
            SocialNetworkConfig.SERVER_SUPPORT_ORKUT,
            null);
    
    public static final SocialNetworkType PICASA = new SocialNetworkType(
            ID_PICASA, "Picasa", 
            com.dalvato.phonebook2.R.drawable.icon_very_small_picasa,
            com.dalvato.phonebook2.R.drawable.icon_small_picasa,
            com.dalvato.phonebook2.R.drawable.icon_medium_picasa,
            0,
            SocialNetworkConfig.ENABLE_PICASA, 
            true, 
            SocialNetworkConfig.SERVER_SUPPORT_PICASA,
            null);
    
    public static final SocialNetworkType VIMEO = new SocialNetworkType(
            ID_VIMEO, "Vimeo", 
            com.dalvato.phonebook2.R.drawable.icon_very_small_vimeo,
            com.dalvato.phonebook2.R.drawable.icon_small_vimeo,
            com.dalvato.phonebook2.R.drawable.icon_medium_vimeo,
            0,
            SocialNetworkConfig.ENABLE_VIMEO, 
            true, 
            SocialNetworkConfig.SERVER_SUPPORT_VIMEO,
            null);
    
    public static final SocialNetworkType YAHOO = new SocialNetworkType(
            ID_YAHOO, "Yahoo", 
            com.dalvato.phonebook2.R.drawable.icon_very_small_yahoo,
            com.dalvato.phonebook2.R.drawable.icon_small_yahoo,
            com.dalvato.phonebook2.R.drawable.icon_medium_yahoo,
            0,
            SocialNetworkConfig.ENABLE_YAHOO, 
            true, 
            SocialNetworkConfig.SERVER_SUPPORT_YAHOO,
            "com.dalvato.socialnetwork.client.yahoo.YahooSocialNetworkClient");
    
    public static final SocialNetworkType YOUTUBE = new SocialNetworkType(
            ID_YOUTUBE, "YouTube", 
            com.dalvato.phonebook2.R.drawable.icon_very_small_youtube,
            com.dalvato.phonebook2.R.drawable.icon_small_youtube,
            com.dalvato.phonebook2.R.drawable.icon_medium_youtube,
            0,
            SocialNetworkConfig.ENABLE_YOUTUBE, 
            true, 
            SocialNetworkConfig.SERVER_SUPPORT_YOUTUBE,
            null);
    
    /**
     * RCS and PROFILE are the two types that pass false for visibility, so getVisibleTypes leaves
     * them out.
     */
    public static final SocialNetworkType RCS = new SocialNetworkType(
            ID_RCS, "RCS", 
            com.dalvato.phonebook2.R.drawable.icon_very_small_rcs,
            com.dalvato.phonebook2.R.drawable.icon_small_rcs,
            com.dalvato.phonebook2.R.drawable.icon_medium_rcs,
            0,
            SocialNetworkConfig.ENABLE_RCS, 
            false, 
            SocialNetworkConfig.SERVER_SUPPORT_RCS,
            "com.dalvato.service.rcs.RcsSocialNetWorkClient");
    
    /**
     * BUZZ passes 0 for all four drawable ids.
     */
    public static final SocialNetworkType BUZZ = new SocialNetworkType(
            ID_BUZZ, "Buzz", 
            0,
            0,
            0,
            0,
            SocialNetworkConfig.ENABLE_BUZZ, 
            true, 
            SocialNetworkConfig.SERVER_SUPPORT_BUZZ,
            null);
    
    public static final SocialNetworkType GMAIL = new SocialNetworkType(
            ID_GMAIL, "Gmail", 
            com.dalvato.phonebook2.R.drawable.icon_very_small_gmail,
            com.dalvato.phonebook2.R.drawable.icon_small_gmail,
            com.dalvato.phonebook2.R.drawable.icon_medium_gmail,
            0,
            SocialNetworkConfig.ENABLE_GMAIL, 
            true, 
            SocialNetworkConfig.SERVER_SUPPORT_GMAIL,
            null);

    public static final SocialNetworkType PROFILE = new SocialNetworkType(
            ID_PROFILE, "PROFILE", 
            com.dalvato.phonebook2.R.drawable.icon_very_small_profile,
            com.dalvato.phonebook2.R.drawable.icon_small_profile,
            com.dalvato.phonebook2.R.drawable.icon_medium_profile,
            0,
            SocialNetworkConfig.ENABLE_PROFILE, 
            false, 
            SocialNetworkConfig.SERVER_SUPPORT_PROFILE,
            "com.dalvato.socialnetwork.client.profile.ProfileSocialNetWorkClient");
    
    /**
     * Fixes the order in which fromName searches and in which getVisibleTypes and
     * getSupportedOnServerTypes list their results; only types listed here can be found by name or
     * appear in those arrays. Static fields initialize in text order, so this must stay below the
     * constants or it would hold nulls.
     */
    private static final SocialNetworkType[] _allTypes = new SocialNetworkType[] {
        TWITTER, FACEBOOK, LINKEDIN, MYSPACE, YAHOO, SKYROCK, MSN, FLICKR, ORKUT, PICASA, VIMEO,  YOUTUBE, RCS, PROFILE 
    };

    private final int mId;
    private final String mName;
    /**
     * The four drawable ids are public fields read directly, with no getters.
     */
    public final int mDrawableResourceIdVerySmall;
    public final int mDrawableResourceIdSmall;
    public final int mDrawableResourceIdMedium;
    public final int mDrawableResourceIdAvatar;
    private final boolean mEnabled;
    private final boolean mVisible;
    private final boolean mSupportedOnServer;
    /**
     * Holds only a fully qualified class name; no class loading happens in this class.
     */
    private final String mSocialNetworkClientImplName;
    
    /**
     * Package-private, so code in this package can make further instances, but those appear in
     * neither _allTypes nor fromId. Arguments are stored as given, with no checks.
     */
    SocialNetworkType(int id, String name, int drawbleResourceIdVerySmall, int drawbleResourceIdSmall, int drawbleResourceIdMedium, int drawbleResourceIdAvatar,
            boolean enabled, boolean visible, boolean supportedOnServer, String socialNetworkClientImplName) {

        mId = id;
        mName = name;
        mDrawableResourceIdVerySmall = drawbleResourceIdVerySmall;
        mDrawableResourceIdSmall = drawbleResourceIdSmall;
        mDrawableResourceIdMedium = drawbleResourceIdMedium;
        mDrawableResourceIdAvatar = drawbleResourceIdAvatar;
        mEnabled = enabled;
        mVisible = visible;
        mSupportedOnServer = supportedOnServer;
        mSocialNetworkClientImplName = socialNetworkClientImplName;
    }

    public int getId() {
        return mId;
    }
    
    /**
     * Appends the extra name in parentheses only for PROFILE, and only when that name is non-null
     * and non-empty; any other type, or a null or empty extra, gets the plain name. Example:
     * PROFILE with "Work" gives "PROFILE (Work)", while TWITTER with "Work" gives "Twitter".
     */
    public String getName(String a_strAdditionnalName) {
    	// Compares ids rather than references, so any instance sharing ID_PROFILE would also get
    	// the suffix.
    	if (getId() == PROFILE.getId() && a_strAdditionnalName != null && a_strAdditionnalName.length() > 0) {
    		return mName + " ("+a_strAdditionnalName+")";
    	}
    	return mName;
    }

    public String getName() {
        return mName;
    }

    /**
     * Returns the instance itself.
     */
    public SocialNetworkType getResource() {
        return this;
    }

    /**
     * The lookup key is "Enable" followed by the display name, e.g. "EnableTwitter" or
     * "EnableFlickR", so renaming a type changes which flag is read; mEnabled is passed along with
     * the key.
     */
    public boolean isEnabled() {
        // Read when asked: the flags copied at class load are those before the XML was parsed.
        return SocialNetworkConfig.getFlag("Enable" + mName, mEnabled);
    }

    public boolean isVisible() {
        return mVisible;
    }

    /**
     * Same pattern with the prefix "ServerSupport", e.g. "ServerSupportFacebook", with
     * mSupportedOnServer passed along with the key.
     */
    public boolean isSupportedOnServer() {
        return SocialNetworkConfig.getFlag("ServerSupport" + mName, mSupportedOnServer);
    }

    /**
     * May be null; see FLICKR and the other constants built with null.
     */
    public String getSocialNetworkClientImplName() {
        return mSocialNetworkClientImplName;
    }

    /**
     * Maps an id to its constant and never returns null; an id with no case throws
     * IllegalArgumentException naming that id.
     */
    public static SocialNetworkType fromId(int id) {
        SocialNetworkType type;

        switch(id) {
            case ID_TWITTER:
                type = TWITTER;
                break;

            case ID_FACEBOOK:
                type = FACEBOOK;
                break;
            case ID_LINKEDIN:
                type = LINKEDIN;
                break;
            case ID_FLICKR:
                type = FLICKR;
                break;
            case ID_MYSPACE:
                type = MYSPACE;
                break;
            case ID_ORKUT:
                type = ORKUT;
                break;
            case ID_PICASA:
                type = PICASA;
                break;
            case ID_VIMEO:
                type = VIMEO;
                break;
            case ID_YAHOO:
                type = YAHOO;
                break;
            case ID_YOUTUBE:
                type = YOUTUBE;
                break;
            case ID_SKYROCK:
                type = SKYROCK;
                break;
                
            case ID_MSN:
                type = MSN;
                break;
            case ID_RCS:
                type = RCS;
                break;
            case ID_BUZZ:
                type = BUZZ;
                break;
            case ID_PROFILE:
                type = PROFILE;
                break;
            default:
                throw new IllegalArgumentException("No SocialNetworkType with id " + id);
        }
        return type;
    }

    /**
     * Linear, case-sensitive search over _allTypes by display name, returning the first match or
     * null when none matches; a null name matches nothing and also yields null. Example:
     * "LinkedIn" finds LINKEDIN, while "linkedin" returns null.
     */
    public static SocialNetworkType fromName(String name) {
        SocialNetworkType type;
        for(int i=0; i<_allTypes.length; i++) {
            type = _allTypes[i];
            if(type.mName.equals(name)) {
                return type; 
            }
        }
        return null;
    }

    /**
     * Cache for getVisibleTypes; volatile so a thread that sees the reference also sees the filled
     * array.
     */
    private static volatile SocialNetworkType[] sVisibleOnServerTypes = null;

    /**
     * Builds the array on the first call and returns that same instance on every later call, so
     * callers must not modify it. Two threads arriving together may each build one; because
     * mVisible is final, both produce the same content and the last write wins.
     */
    public static SocialNetworkType[] getVisibleTypes() {
        if(sVisibleOnServerTypes == null) {
            ArrayList<SocialNetworkType> visibleIds = new ArrayList<SocialNetworkType>(_allTypes.length);
            int i=-1;
            SocialNetworkType socialNetworkType;
            while(++i<_allTypes.length) {
                socialNetworkType = _allTypes[i];
                if(socialNetworkType.isVisible()) {
                    visibleIds.add(socialNetworkType);
                }
            }
            // Sized to the matches, so no match gives a zero-length array, not null.
            sVisibleOnServerTypes = visibleIds.toArray(new SocialNetworkType[visibleIds.size()]);
        }
        return sVisibleOnServerTypes;
    }

    private static volatile SocialNetworkType[] sSupportedOnServerTypes = null;

    public static SocialNetworkType[] getSupportedOnServerTypes() {
        // Unlike the visible cache, this result depends on config flags read during the first
        // call, and later flag changes are not reflected. The first call should therefore come
        // after SocialNetworkConfig has loaded its values.
        if(sSupportedOnServerTypes == null) {
            ArrayList<SocialNetworkType> visibleIds = new ArrayList<SocialNetworkType>(_allTypes.length);
            int i=-1;
            SocialNetworkType socialNetworkType;
            while(++i<_allTypes.length) {
                socialNetworkType = _allTypes[i];
                // Reads the "ServerSupport" flag for this type at the moment of the call.
                if(socialNetworkType.isSupportedOnServer()) {
                    visibleIds.add(socialNetworkType);
                }
            }
            sSupportedOnServerTypes = visibleIds.toArray(new SocialNetworkType[visibleIds.size()]);
        }
        return sSupportedOnServerTypes;
    }
}
