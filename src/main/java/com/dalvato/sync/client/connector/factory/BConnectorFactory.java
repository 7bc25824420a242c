package com.dalvato.sync.client.connector.factory;

import com.dalvato.sync.client.connector.feed.BFeedConnectorEx;
import com.dalvato.sync.client.connector.file.BFileConnector;
import com.dalvato.sync.client.connector.message.BMessageConnectorEx;
import com.dalvato.sync.client.connector.pim.contact.BContactConnector;
import com.dalvato.sync.client.connector.sncredential.BSNCredentialConnector;
import com.dalvato.sync.client.engine.engineclient.IConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.pim.ContactFactory;

import java.io.IOException;

/**
 * This class is the factory to get feed, file, message, contact and social network credential connectors.
 */
public class BConnectorFactory implements IConnectorFactory
{
	/** Constant to get a feed connector. */
	public static final int FEED = 8;
	/** Constant to get a file connector. */
	public static final int FILE = 4;
	/** Constant to get a message connector. */
	public static final int MESSAGE = 16;
	/** Constant to get a contact connector. */
	public static final int CONTACT = 2;
	/** Constant to get a social network credential connector. */
	public static final int SN = 32;

	/**@inheritDoc */
	@Override
	public IDataConnector newConnector(int a_DbId, Object a_Param) throws IOException
	{
		// Any id without a case falls through to default, so the method returns null rather than
		// throwing.
		IDataConnector co = null;

		switch (a_DbId)
		{
		case FEED:
			co = new BFeedConnectorEx();
			break;
		case FILE:
			co = new BFileConnector();
			break;
		case MESSAGE:
			co = new BMessageConnectorEx();
			break;
		case CONTACT:
			// Contacts are the only connector built on a contact list, chosen by the id and
			// a_Param; every other type ignores a_Param. Server ids are turned on for this
			// connector only.
			BContactConnector coContact = new BContactConnector();
			coContact.initConnector(a_Param, a_DbId, null, null);
			coContact.useServerId(true);
			co = coContact;
			break;
		case SN:
			co = new BSNCredentialConnector();
			break;
		default:
			break;
		}

		return co;
	}

	/**
	 * Returns the database name for a connector id, or null if the id is unknown.
	 */
	public static String getDataBaseName(int a_DbId)
	{
		// Uses the same ids as newConnector, and unknown ids again give null. The contact name
		// comes from ContactFactory, while the other types use fixed relative paths.
		String s = null;

		switch (a_DbId)
		{
		case FEED:
			s = "./Feeds";
			break;
		case FILE:
			s = "./Files";
			break;
		case MESSAGE:
			s = "./Messages";
			break;
		case CONTACT:
			s = ContactFactory.getDatabaseName();
			break;
		case SN:
			s = "./Account";
			break;
		default:
			break;
		}

		return s;
	}
}
