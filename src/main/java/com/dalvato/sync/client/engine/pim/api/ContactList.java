package com.dalvato.sync.client.engine.pim.api;

/**
 * A contact database (JSR-75 shape) with the sync extensions.
 */
public interface ContactList extends PIMList {
	public Contact createContact();

	public Contact createContact(long a_Id) throws PIMException;

	public Contact importContact(Contact a_Contact);

	public void removeContact(Contact a_Contact) throws PIMException;

	/** Records the server id of a contact the server added. */
	public void updateContactUID(String a_Id, String a_ServerId);

	/** Drops what the app keeps about a contact beyond the contact itself. */
	public void deleteContactExtraInfo(String a_Id);
}
