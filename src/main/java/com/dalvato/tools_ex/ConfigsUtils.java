package com.dalvato.tools_ex;

import android.text.TextUtils;

import com.dalvato.service.ServiceParserConfig;

/**
 * Typed getters over TServiceParameters. Each getter falls back to a default value.
 */
public class ConfigsUtils {
	
	/**
	 * This method gets a string value from the config properties. 
	 * @param aConfigParams the configuration parameters as a hashtable.
	 * @param key the key of the desired config value within the hashtable.
	 * @param defaultString the default string to set if not present in the conf file.
	 * @return the <code>String</code> configs param value. 
	 */
   public static String getString(ServiceParserConfig.TServiceParameters aConfigParams,String key, String defaultString) {
       String str = aConfigParams.get(key);
       
       // An empty value counts as missing, so "" returns defaultString.
       if (!TextUtils.isEmpty(str)) {
           return str;
       }
       
       return defaultString;
   }

   /**
    * This method gets a string value from the config properties. 
    * @param key the key of the desired config value within the hashtable.
   	* @return the <code>String</code> configs param value. 
    */
   public static String getString(ServiceParserConfig.TServiceParameters aConfigParams,String key) {
       // A missing or empty key gives "".
       return getString(aConfigParams, key, "");
   }

   /**
    * This method gets a int value from the config properties. 
    * @param aConfigParams the configuration parameters as a hashtable.
    * @param key the key of the desired config value within the hashtable.
    * @param defaultInt the default int to set if not present in the conf file.
   	* @return the <code>int</code> configs param value. 
    */
   public static int getInt(ServiceParserConfig.TServiceParameters aConfigParams,String key, int defaultInt) {
       int val = defaultInt;
       try {
           // A missing, empty or non-numeric value returns defaultInt, and so does a number
           // outside the int range. "12" gives 12, while "12a" and "3000000000" give the default.
           // A null aConfigParams also ends in the default, because its exception is caught.
           val = Integer.parseInt(getString(aConfigParams, key));
       } catch (Exception e) {
               // return the default value
       }
       return val;
   }

   /**
    * This method gets a int value from the config properties. 
    * @param key the key of the desired config value within the hashtable.
   	* @return the <code>int</code> configs param value. 
    */
   public static int getInt(ServiceParserConfig.TServiceParameters aConfigParams,String key) {
       return getInt(aConfigParams, key, 0);
   }

   /**
    * This method gets a boolean value from the config properties. 
    * @param aConfigParams the configuration parameters as a hashtable.
    * @param key the key of the desired config value within the hashtable.
    * @param defaultBoolean the default boolean to set if not present in the conf file.
   	* @return the <code>boolean</code> configs param value. 
    */
   public static boolean getBoolean(ServiceParserConfig.TServiceParameters aConfigParams,String key, boolean defaultBoolean) {
       boolean val = defaultBoolean;
       try {
           // parseBoolean never throws. Only "true" in any case gives true, while "1" and
           // "yes" give false. A missing or empty value, or a throw while reading, gives defaultBoolean.
           val = Boolean.parseBoolean(getString(aConfigParams, key, String.valueOf(defaultBoolean)));
       } catch (Exception e) {
               // return the default value
       }
       return val;
   }
   

   /**
    * This method gets a boolean value from the config properties. 
    * @param key the key of the desired config value within the hashtable.
   	* @return the <code>boolean</code> configs param value. 
    */
   public static boolean getBoolean(ServiceParserConfig.TServiceParameters aConfigParams,String key) {
       return getBoolean(aConfigParams, key, false);
   }

}
