package com.dalvato.service.devices;

public class BHtcSenseDevice extends BAndroidDevice implements IAndroidDevice {

    private static final String TAG = "BHtcDevice - ";

    /** Contains the accounts in which we don't have the right to update or insert value */
    private static String READ_ONLY_ACCOUNTS[] = {"com.htc.android.Stock","com.htc.newsreader","com.htc.sync.provider.weather"};
    
    /**
     * The birthday is written as yyyy-MM-dd through the base formatter.
     */
    @Override
    public String birthdayToDeviceFormat(final long a_Time) {
        return birthdayToDateFormat(a_Time);
    }    
    
    @Override
    public long birthdayFromDeviceFormat(final String a_Birthday) {
        // Input that is not yyyy-MM-dd gives 0.
        return birthdayFromDateTimeFormat(a_Birthday);
    }

    /**
     * return true if the phone support the given field
     * @param a_Field field to support
     * @return true if this field is supported
     */
    @Override
    public boolean supportField(final int a_Field) {
        // Every field is reported as supported, whatever a_Field is.
        return true;
    }

    /**
     * return true if you should not modify the contact in the specified account
     * @param a_ContactAccountType the account type
     * @return true if the account is read only
     */
    @Override
    public boolean isContactAccountTypeReadOnly(final String a_ContactAccountType) {
        
        // Matching is exact and case-sensitive. A null account type matches nothing, so it returns
        // false.
        for (String l_String : READ_ONLY_ACCOUNTS) {
          if (l_String.equals(a_ContactAccountType))
            return true;
        }
        return false;
    }
    
    /**
     * return number of cameras 
     */
    @Override
    public int getNumberOfCameras() {
        // The count is fixed and is not read from the device.
        return 1;
    }

    /**
     * returns true if the formatted name should be reversed
     */
    @Override
    public boolean reverseFormattedName() {
        // Always true on this device.
        return true;
    }
}
