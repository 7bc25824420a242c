/*
 * Requires implementers to report through isLogged whether they are logged in.
 */
package com.dalvato.phonebook.ui;

public interface TestableSocialNetworkConfigureActivity {

    public boolean isLogged();

}
