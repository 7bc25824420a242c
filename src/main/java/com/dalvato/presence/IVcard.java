package com.dalvato.presence;

/**
 *   Gives access to the vcard fields of a user.
 */
public interface IVcard {

	/**
	 * Value of the named field
	 **/
	String getField(String name);
	/**
	 * First Name element
	 * @return the first name field value
	 */
	String getFirstName();
	
	/**
	 * Last Name element
	 * @return the last name field value
	 */
	String getLastName();
	
	/**
	 * Middle Name element
	 * @return the middle name field value
	 */
	String getMiddleName();
	
	/**
	 * Nick Name element
	 * @return the nickname field value
	 */
	String getNickName();
	
	/**
	 * return the digit string value present in the home NUMBER field matching the type. <br/>
	 * @param type the phone type
	 * @return corresponding phone digit.
	 */
	String getPhoneHome(String type);
	
	/**
	 * return the digit string value present in the work NUMBER field matching the type <br/>
	 * @param type the phone type
	 * @return corresponding phone digit.
	 */
	String getPhoneWork(String type);
		
	
	/**
	 * @return String value of the email work
	 */	
	String getEmailWork();
	
	/**
	 * @return String value of the email home
	 */
	String getEmailHome();
	
	
	/**
	 * Get a field of the work address
	 * @param type the address field
	 * @return 
	 */
	String getAddressFieldWork(String type);
	
	
	/**
	 * Get a field of the home address
	 * @param type the address field
	 * @return 
	 */
	public String getAddressFieldHome(String type);
	
	
	/**
	 * @return String value of the organization
	 */
	public String getOrganization();
	
	
	/**
	 * @return String value of the organziation unit
	 */
	public String getOrganizationUnit();
	
	
	/**
	 * @return String value of the vcard hash
	 */
	public String getAvatarHash();
	
	
	/**
	 * @return byte[] of the vcard photo
	 */
	public byte[] getAvatar();
	
	/**
	 * 
	 * @return Userid of the owning vcard
	 */
	public String getOwnerId();
}
