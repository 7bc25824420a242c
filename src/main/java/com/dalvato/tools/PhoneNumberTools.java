package com.dalvato.tools;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.Locale;

/**
 * This class contains multiple tools usefull to decide
 * if a phonenumber is a national or international phone number.
 * 
 **/
public final class PhoneNumberTools
{
    private static final String TAG = "PhoneNumberTools - ";
    
    /** Phone formats **/
    public static final int PHONENUMBER_FORMAT_UNKNOWN = 0;
    public static final int PHONENUMBER_FORMAT_NATIONAL = 1;
    public static final int PHONENUMBER_FORMAT_INTERNATIONAL = 2;
    public static final int PHONENUMBER_FORMAT_INTERNATIONAL_WITH_PLUS = 3;
    public static final int PHONENUMBER_FORMAT_INTERNATIONAL_WITH_DOUBLE_ZERO = 4;
    /**
     * Returned by getPhoneNumberFormat for hidden numbers "-1" and "-2", which are checked before
     * any other format.
     */
    public static final int PHONENUMBER_UNKNOWN_CALL = 5;
    /** Filters **/
    public static final String FILTER="[ -]";
    /** Minimum size for a phone number **/
    public static final int MINIMUM_PHONENUMBER_LENGHT = 4;
    /** Pattern **/
    public static final String ZERO = "0";
    public static final String PLUS = "+";
    public static final String DOUBLE_ZERO = "00";
    
    
    /**
     * Remove all filters from the phone number.
     * 
     * @param p_phone_number the phone number.
     * @return the filtered phone number.
     */
    public static String filterPhoneNumber(String p_phone_number) {
    	// The hidden check must run first, or stripping the hyphen would lose the marker. Null is
    	// not hidden, so it reaches replaceAll and throws NullPointerException; callers must pass
    	// a non-null string.
    	if (isHiddenPhoneNumber(p_phone_number)) {
            return p_phone_number;
    	} else {
            return p_phone_number.replaceAll(FILTER,"");
    	}
    }

    /**
     * Check if p_string only have numeric character.
     * 
     * @param p_string the string to check.
     * @return true p_string only have numeric character, false if not.
     */
    public static boolean isOnlyNumeric(String p_string) {
        // Null, empty strings or non numeric characters
        if(p_string == null || p_string.length() == 0) {
            return false;
        }
        
        // Check for each character if it is a number
        char[] l_string_chars = p_string.toCharArray();
        for(int i=0;i<l_string_chars.length;i++) {
            // Only the ASCII digits 0 to 9 pass; signs, letters and other Unicode digits return
            // false.
            if(l_string_chars[i] < '0' || l_string_chars[i] > '9') {
                return false;
            }
        }
        
        return true;
    }
    

    /**
     * Check if p_phone_number is an International phone number.
     * 
     * @param p_phone_number the phone number.
     * @return true if p_phone_number is a valid International phone number, false otherwise.
     */
    public static boolean isInternationalPhoneNumber(String p_phone_number) {
    	if (isHiddenPhoneNumber(p_phone_number)) {
    		return false;
    	} else {
        	// Filter the number
        	String l_phone_number_filtered = filterPhoneNumber(p_phone_number);

            // At least four characters after filtering, which also guarantees that charAt(1) below
            // exists.
            if(l_phone_number_filtered == null || 
            		l_phone_number_filtered.length() < MINIMUM_PHONENUMBER_LENGHT) {
                return false;
            }

            
            // Test if we have + or 00
            if(((l_phone_number_filtered.startsWith(PLUS) &&
            		l_phone_number_filtered.charAt(1) != '0') ||
            		l_phone_number_filtered.startsWith(DOUBLE_ZERO)) &&
            		l_phone_number_filtered.length() >= MINIMUM_PHONENUMBER_LENGHT) {
            	// A "+" must not be followed by 0, so "+0612" fails while "+33612" passes.
            	// substring(1) drops the plus or the first zero of "00", and the rest must be all
            	// digits: "0033612" checks "033612".
            	return isOnlyNumeric(l_phone_number_filtered.substring(1));
            } else {
            	return false;
            }
    	}
    }

    /**
     * Check if p_phone_number is a National phone number.
     * 
     * @param p_phone_number the phone number.
     * @return true if p_phone_number is a valid National phone number, false otherwise.
     */
    public static boolean isNationalPhoneNumber(String p_phone_number) {
    	if (isHiddenPhoneNumber(p_phone_number)) {
    		// Hidden numbers count as national here, while isInternationalPhoneNumber reports
    		// false for them.
    		return true;
    	} else {
    		String l_phone_number_filtered = filterPhoneNumber(p_phone_number);
            // Neither + nor 00 prefix, and only digits
            if(l_phone_number_filtered.startsWith(PLUS) == false &&
            		l_phone_number_filtered.startsWith(DOUBLE_ZERO) == false) {
            	// Any all-digit string passes whatever its length, even a single digit; only the
            	// international check applies MINIMUM_PHONENUMBER_LENGHT.
            	return isOnlyNumeric(l_phone_number_filtered);
            } else {
            	return false;
            }
    	}
    }

    /**
     * Check if phonenumber is a valid phonenumber (like "1234556" or "+338557755").
     * 
     * @param p_phone_number the phonenumber.
     */
    public static boolean isPhoneNumber(String p_phone_number) {
        // Filter the phone number
        String l_phone_number_filtered = filterPhoneNumber(p_phone_number);

        // A hidden number returns true through the national check. Filtering again inside each
        // check changes nothing, since the input is already filtered.
        if(isNationalPhoneNumber(l_phone_number_filtered) == true) {
            return true;
        }
        
        return isInternationalPhoneNumber(l_phone_number_filtered);
    }

    /**
     * Check if p_prefix can be used as an international prefix
     * (starting with "+" not followed by "0", or with "00").
     * 
     * @param p_internationnal_prefix the prefix.
     * @return true if p_internationnal_prefix is a valid International prefix, false otherwise.
     */
    public static boolean isInternationalPrefix(String p_internationnal_prefix) {
    	String l_internationnal_prefix_filtered = filterPhoneNumber(p_internationnal_prefix);

        // Two characters is the shortest accepted prefix, "+3" or "00", and it makes charAt(1)
        // safe to read.
        if(l_internationnal_prefix_filtered == null || 
        		l_internationnal_prefix_filtered.length() < 2) {
            return false;
        }

        
        // Test if we have + or 00
        if((l_internationnal_prefix_filtered.startsWith(PLUS) &&
        		l_internationnal_prefix_filtered.charAt(1) != '0') ||
        		l_internationnal_prefix_filtered.startsWith(DOUBLE_ZERO)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Return the format of the phone number as defined by the
     * PHONENUMBER_* constants of this class.
     * 
     * @param p_phone_number the phone number.
     * @return the format of the phone number.
     */
    public static int getPhoneNumberFormat(String p_phone_number) {
        String l_phone_number_filtered = filterPhoneNumber(p_phone_number);
    	int l_result = PHONENUMBER_FORMAT_UNKNOWN;
    	
    	// Tested on the unfiltered argument so the hyphen in "-1" is still present. Anything
    	// neither international nor all digits, such as "+0612" or letters, stays
    	// PHONENUMBER_FORMAT_UNKNOWN.
    	if (isHiddenPhoneNumber(p_phone_number)) {
    		l_result = PHONENUMBER_UNKNOWN_CALL;
    	} else {
            if(isInternationalPhoneNumber(l_phone_number_filtered) == true) {
                if(l_phone_number_filtered.startsWith(PLUS) == true) {
                    l_result = PHONENUMBER_FORMAT_INTERNATIONAL_WITH_PLUS;
                } else if(l_phone_number_filtered.startsWith(DOUBLE_ZERO) == true) {
                    l_result = PHONENUMBER_FORMAT_INTERNATIONAL_WITH_DOUBLE_ZERO;
                }
            } else if(isNationalPhoneNumber(l_phone_number_filtered) == true) {
            	l_result = PHONENUMBER_FORMAT_NATIONAL;
            }
    	}

        // Return the result
        return l_result;
    }
    
    /**
     * Build the International prefix based on p_internationnal_prefix and
     * p_internationnal_format.
     * The p_internationnal_prefix a valid International prefix to be used.
     * The p_internationnal_format is PHONENUMBER_FORMAT_INTERNATIONAL_WITH_PLUS
     * or PHONENUMBER_FORMAT_INTERNATIONAL_WITH_DOUBLE_ZERO.
     * 
     * @param p_internationnal_prefix the International prefix.
     * @param p_internationnal_format the format of the International prefix.
     * @return the built International prefix.
     */
    public static String buildInternationalPrefix(String p_internationnal_prefix, int p_internationnal_format) {
        String l_international_prefix = "";
        String l_internationnal_prefix_filtered = filterPhoneNumber(p_internationnal_prefix);
        
        // "0033" with the plus format gives "+33", and "+33" with the double-zero format gives
        // "0033". A prefix already in the requested form is returned filtered but otherwise
        // unchanged. Any other format gives the empty string.
        switch(p_internationnal_format) {
            case PHONENUMBER_FORMAT_INTERNATIONAL_WITH_PLUS:
                if(l_internationnal_prefix_filtered.startsWith(PLUS) == true) {
                    return l_internationnal_prefix_filtered;
                }
                
                if(l_internationnal_prefix_filtered.startsWith(DOUBLE_ZERO) == true) {
                    // Remove initial double zero
                    l_internationnal_prefix_filtered = l_internationnal_prefix_filtered.substring(2);
                }
                
                // Ensure we have a + as first character of our prefix
                l_international_prefix = PLUS;
                l_international_prefix += l_internationnal_prefix_filtered;
                break;
            case PHONENUMBER_FORMAT_INTERNATIONAL_WITH_DOUBLE_ZERO:
                if(l_internationnal_prefix_filtered.startsWith(DOUBLE_ZERO) == true) {
                    return l_internationnal_prefix_filtered;
                }
                
                if(l_internationnal_prefix_filtered.startsWith(PLUS) == true) {
                    l_internationnal_prefix_filtered = l_internationnal_prefix_filtered.substring(1);
                }
                
                // Ensure we have 00 as first characters of our prefix
                l_international_prefix = DOUBLE_ZERO;
                l_international_prefix += l_internationnal_prefix_filtered;
                break;
            default:
                // Other formats give an empty prefix
                break;
        }
        
        return l_international_prefix;
    }
    
    /**
     * Build an International phone number based on p_international_prefix,
     * p_national_number and p_out_going_format.
     * This will remove the first 0 of the phone number as in the National format
     * the phone number starts with a 0 whereas the International format uses it
     * for the International Prefix.
     * This method can be used whatever the input type of the phone number, the
     * output will always be an International phone number.
     * 
     * @param p_international_prefix the international prefix to be add.
     * @param p_national_number the national phone number where we want to remove the first 0.
     * @param p_out_going_format the future format of the phone number (see PHONENUMBER_* constants).
     * @return the built international phone number
     */
    public static String buildInternationalPhoneNumber(String p_international_prefix, String p_national_number, int p_out_going_format) {
    	if (isHiddenPhoneNumber(p_national_number)) {
    		return p_national_number;
    	} else {
	        String l_national_number_filtered = filterPhoneNumber(p_national_number);
	        String l_international_prefix_filtered = null;
	        
	        l_international_prefix_filtered = filterPhoneNumber(p_international_prefix);
	        
	        // Only one leading zero is removed: prefix "33" and number "06 12-34" with the plus
	        // format give "+33" + "61234". With a format other than the two international ones the
	        // prefix part is empty, so only the number without its zero is returned.
	        if(l_national_number_filtered.startsWith(ZERO) == true) {
	            // Remove the national leading 0
	            l_national_number_filtered = l_national_number_filtered.substring(1);
	        }
	
	        // Return the built international phone number
	        return buildInternationalPrefix(l_international_prefix_filtered, p_out_going_format) + l_national_number_filtered;
    	}
    }
    
    /**
     * Remove the first international prefix from the given phone number and
     * return it.
     * For example, "00336464" will return "6464" and "+336464" will return
     * "6464" too.
     * Be aware that not every country have a two digits international prefix.
     * @param p_phone_number the phone number where we want to delete the first prefix.
     * @return the given phone number where the first international prefix has been
     * removed.
     */
    public static String removePrefix(String p_phone_number) {
        String l_phone_number = null;
        
        if(p_phone_number == null) {
            if(AppConfig.DEBUG == true) {
                Log.e("PHONEBOOK", TAG + "removePrefix: phoneNumber IS NULL");
            }
            return l_phone_number;
        }
        
        // Hidden and empty numbers return null, the same as a null argument, never an empty
        // string.
        if(isHiddenPhoneNumber(p_phone_number) ||
        		TextUtils.isEmpty(p_phone_number)) {
            if(AppConfig.DEBUG == true) {
                Log.e("PHONEBOOK", TAG + "removePrefix: unknow number");
            }
            return l_phone_number;
        }
        
        // Remove the spaces
        l_phone_number = p_phone_number.replace(" ", "");
        
        // Remove the hyphens
        l_phone_number = l_phone_number.replace("-", "");

        // Fixed widths are assumed: "00" plus a two-digit code is four characters, "+" plus two
        // digits is three. "00336464" and "+336464" both give "6464". A "00" number of four
        // characters or fewer, or a "+" number of three or fewer, is returned unchanged.
        if(l_phone_number.startsWith("00")) {
            // Remove the 4 first characters (international prefix notation)
            if(l_phone_number.length()>4) {
                l_phone_number = l_phone_number.substring(4);
            }
        } else if(l_phone_number.startsWith("0")) {
            // Remove the 1 first number (national notation)
            l_phone_number = l_phone_number.substring(1);
        } else if(l_phone_number.startsWith("+")) {
            // Remove the 3 first characters (international prefix notation)
            if(l_phone_number.length()>3) {
                l_phone_number = l_phone_number.substring(3);
            }
        }
        
        return l_phone_number;
    }
    
    /**
     * Replace the national or 00 prefix so that the number starts with +.
     *
     * @param p_phone_number the phone number.
     * @param p_country_code the international country code.
     * @return the with following pattern +&lt;country_code&gt;&lt;national_numer&gt;.
     */
    public static String replacePrefix(String p_phone_number, String p_country_code)
    {
        String l_phone_number = null;
        
        if(p_phone_number == null)
        {
            if(AppConfig.DEBUG == true) 
            {
                Log.e("PHONEBOOK", TAG + "getJID: phoneNumber IS NULL");
            }
            return l_phone_number;
        }

        l_phone_number = p_phone_number;

        // Remove the spaces
        l_phone_number = l_phone_number.replace(" ", "");
        
        // Remove the hyphens
        l_phone_number = l_phone_number.replace("-", "");

        // The "00" exclusion keeps an international number from being read as national. With
        // country code "33", "06 12" becomes "+33612". That result starts with "+", so the next
        // test no longer matches, while "0033612" skips this branch and becomes "+33612" below.
        if(l_phone_number.startsWith("0") && !l_phone_number.startsWith("00")) 
        {
            // use current country code
            // Remove the 1 first number (national notation)
            l_phone_number = "+" + p_country_code + l_phone_number.substring(1);
        }
        
        if(l_phone_number.startsWith("00")) 
        {
            // Replace the international 00 prefix by +
            l_phone_number = "+" + l_phone_number.substring(2);
        }

        // A number starting with + or with a digit other than 0 comes back with only spaces and
        // hyphens removed.
        return l_phone_number;
    }
    
    /**
     * Check if the phone number is a hidden one, i.e. equals "-1" or "-2".
     */
    public static boolean isHiddenPhoneNumber(String p_phone_number) {
    	boolean l_is = false;
		if (!TextUtils.isEmpty(p_phone_number)) {
			// Compared on the raw string before any filtering, because FILTER strips the hyphen
			// and would turn "-1" into "1", which then passes as a national number. Null and empty
			// input are never hidden.
			l_is = (p_phone_number.equals("-1")
					|| p_phone_number.equals("-2"));
		}
		return l_is;
    }
    
    /**
     * Search in arrays of countries and theirs prefixes found from 
     * system or Sim.
     * 
     * @param cxt the context.
     * @param countries the country codes.
     * @param prefixes the prefixes matching the country codes.
     * @return the prefix of the SIM country, else of the locale country, else "001".
     */
	public static String getInternationalPrefixFromLocaleOrSim(Context cxt,
			String[] countries, String[] prefixes) {
		String countryCode = "";
		String countryCodeLocale = "";
		String countryCodeSim = "";
		TelephonyManager telephonyManager = (TelephonyManager)cxt.getSystemService(Context.TELEPHONY_SERVICE);
        // The loop needs a locale: with a null configuration loc stays null, and the first entry
        // that does not match the SIM country throws NullPointerException.
        Locale loc = null;
        Resources res = cxt.getResources();
        Configuration conf = res.getConfiguration();
        if (conf != null) {
                loc = conf.locale;
        }
        // countries and prefixes are parallel arrays, and prefixes must be at least as long as
        // countries. A SIM match wins over a locale match at the same index, and a later matching
        // entry overwrites an earlier one.
        for (int i = 0; i< countries.length; i++){
            if(telephonyManager.getSimCountryIso().equalsIgnoreCase(countries[i]))
            {
                    countryCodeSim = prefixes[i];
            }
            else if(loc.getCountry().equalsIgnoreCase(countries[i]))
            {
                    countryCodeLocale = prefixes[i];
            }
        }
        // An empty string counts as no match, so an entry whose prefix is "" is treated like no
        // entry. The SIM country is preferred, then the locale, then "001".
        if(countryCodeSim.equalsIgnoreCase("") && countryCodeLocale.equalsIgnoreCase(""))
                {
                	// return default prefix "001" if we have not system and sim local code
                        countryCode = "001";
                }
                else if (!countryCodeSim.equalsIgnoreCase("") )
                {
                        countryCode = countryCodeSim;
                }
                else
                {
                        countryCode = countryCodeLocale;
                }
        return countryCode;
    }
	
	/**
	* Normalise the phone number in E.164 format
	* @param pPhoneNumber the phone number.
	* @return the normalized phone number.
	*/
    public static String normalizePhoneNumber(String pPhoneNumber)
	{
		String l_phone_normalized = pPhoneNumber;
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK",
					PhoneNumberTools.TAG
							+ "number not normalized = " + l_phone_normalized);
		}
		// Only numbers longer than one character that start with neither "+" nor "0" get a "+":
		// "33612" gives "+33612", while "0612", "0033612" and "+33612" are returned unchanged. A
		// null argument throws NullPointerException.
		if ((pPhoneNumber.length() > 1)
				&& (pPhoneNumber.charAt(0) != '+')
				&& ((pPhoneNumber.substring(0, 2)).equals("00") == false)
				&& (pPhoneNumber.charAt(0) != '0')) {
			// number normalisation in E.164 format
			l_phone_normalized = "+" + pPhoneNumber;
		}

		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK",
					PhoneNumberTools.TAG
							+ "number normalized = " + l_phone_normalized);
		}
		return l_phone_normalized;
	}

}
