/*
 * Both edit-class hooks of EditContactActivity return ContactEditActivityEx20, so either hook
 * yields the same editor class.
 */
package com.dalvato.phonebook.contact.ui;

import com.dalvato.contactui.EditContactActivity;

public class EditContactActivityEx extends EditContactActivity {

	@SuppressWarnings("rawtypes")
	@Override
	protected Class getEdit15Class() {
		return ContactEditActivityEx20.class;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected Class getEdit20Class() {
		return ContactEditActivityEx20.class;
	}
}
