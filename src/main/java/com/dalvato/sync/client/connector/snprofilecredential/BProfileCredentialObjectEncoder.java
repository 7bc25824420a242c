package com.dalvato.sync.client.connector.snprofilecredential;

import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.parser.WbXmlWriter;
import com.dalvato.utils.BUtils;

/**
 * Encoder used to do WBXML encoding for Social Network Profile Credential
 */
public class BProfileCredentialObjectEncoder {
	/**
	 * WBXML content type for social network profile credential
	 */
	public static final String CONTENT_TYPE = "application/dalvato-profile+wbxml";
	/**
	 * Version of social network profile credential
	 */
	public static final String CONTENT_VERSION = "1.0";

	private TProfileAccount mItem;

	public BProfileCredentialObjectEncoder(TProfileAccount a_Item) {
		mItem = a_Item;
	}

	/**
	 * Type and server id are always written. Null credentials are omitted, so the parser leaves
	 * those fields null, and the date is written through BUtils.dateToUTC.
	 */
	public byte[] encode(boolean a_Partial) throws SyncException {
		WbXmlWriter writer = new WbXmlWriter(100);

		writer.startDocument(
				10, 
				4618, 
				false);

		// These tag ids must match the cases in BProfileCredentialObjectParser.data.
		writer.startElement(202);
		{
			writer.element(203, Integer.toString(mItem.mType));
			writer.element(210, Long.toString(mItem.mServerID));
			// only the credentials which are set are written
			if (mItem.mCredential1 != null) {
				writer.element(204, mItem.mCredential1);
			}
			if (mItem.mCredential2 != null) {
				writer.element(205, mItem.mCredential2);
			}
			if (mItem.mCredential3 != null) {
				writer.element(206, mItem.mCredential3);
			}
			if (mItem.mCredential4 != null) {
				writer.element(207, mItem.mCredential4);
			}
			if (mItem.mCredential5 != null) {
				writer.element(208, mItem.mCredential5);
			}
			if (mItem.mCredential6 != null) {
				writer.element(209, mItem.mCredential6);
			}
			writer.element(211, BUtils.dateToUTC(mItem.mModificationDate));
		}
		writer.endElement(202);
		writer.endDocument();

		return writer.getData();
	}
}
