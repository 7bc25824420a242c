package com.dalvato.sync.client.pim;

/**
 * Creates the list of additional PIM data (social-network links, profile) a contact connector
 * encodes with each contact.
 */
public interface IListAdditionalPIMFactory {
	public ListIAdditionalPIM newListIAdditionalPIM();
}
