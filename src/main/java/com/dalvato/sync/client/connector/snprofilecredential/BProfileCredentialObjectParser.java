/*
 * Parses a WBXML buffer into the TProfileAccount passed to the constructor, as the reverse of the
 * encoder: each tag number written there is read back into the same field. The WbXmlParser calls
 * startElement, dataElement and endElement. Element ids are mapped through the tag table, the
 * current tag is kept in _currentTag between start and end, and data stores the text in the field
 * for that tag. I/O failures surface as ITEM_PARSING_ERROR.
 */
package com.dalvato.sync.client.connector.snprofilecredential;

import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.parser.BSyncMLCommonReader;
import com.dalvato.sync.client.engine.parser.IWbXmlEvent;
import com.dalvato.sync.client.engine.parser.SYNCMLENUM;
import com.dalvato.sync.client.engine.parser.TOutputStream;
import com.dalvato.sync.client.engine.parser.WbXmlParser;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.BUtils;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Parser used to do WBXML parsing for Social Network Profile Credential
 */
public class BProfileCredentialObjectParser extends BSyncMLCommonReader implements IWbXmlEvent {
	/**
	 * The parser reports its events back to this object, using the profile credential extension
	 * table.
	 */
	private WbXmlParser mWbxmlParser = new WbXmlParser(this, SYNCMLENUM.ProfileCredentialExtension);
	private TProfileAccount mItem;
	
	public BProfileCredentialObjectParser(TProfileAccount a_Item) {
		mItem = a_Item;
	}

	public TProfileAccount getItem() {
		return mItem;
	}

	public void close() {
	}

	public void parse(byte[] a_Data) throws SyncException {
		try {
			// The whole array is parsed; a null buffer throws NullPointerException at
			// a_Data.length.
			mWbxmlParser.parseBuffer(a_Data, a_Data.length);
		} catch (java.io.IOException e) {
			BSyncDBLogger.error(e);
			throw new SyncException(SyncException.ITEM_PARSING_ERROR);
		}
	}

	public void start(int a_tagId) {
		_currentTag = a_tagId;
	}

	public void end(int a_tagId) {
		// Clearing the tag means text outside a recognised element matches no case and is dropped.
		_currentTag = 0;
	}

	/**
	 * Numeric tags use parseInt and parseLong. Non-numeric text throws NumberFormatException,
	 * which parse does not convert because it catches only IOException. Returns false for every
	 * tag.
	 */
	public boolean data(String a_Data) {
		switch (_currentTag) {
			case 203: {
				mItem.mType = Integer.parseInt(a_Data);
				break;
			}
			case 204: {
				mItem.mCredential1 = a_Data;
				break;
			}
			case 205: {
				mItem.mCredential2 = a_Data;
				break;
			}
			case 206: {
				mItem.mCredential3 = a_Data;
				break;
			}
			case 207: {
				mItem.mCredential4 = a_Data;
				break;
			}
			case 208: {
				mItem.mCredential5 = a_Data;
				break;
			}
			case 209: {
				mItem.mCredential6 = a_Data;
				break;
			}
			case 210: {
				mItem.mServerID = Long.parseLong(a_Data);
				break;
			}
			case 211: {
				mItem.mModificationDate = BUtils.toLong(a_Data);
				break;
			}
			default:
				break;
		}

		return false;
	}
	
	/*
	 * IWbXmlEvent methods implementations
	 */
	public TOutputStream startElement(int a_Ext, boolean a_rootExt, int a_Id, Hashtable a_Attributes) throws IOException {
		// A zero id means the element has no mapping, so _currentTag is left as it was.
		int tagId = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);
		
		if (tagId != 0) {
			start(tagId);
		}
		
		return null;
	}

	public void endElement(int a_Ext, int a_Id) throws IOException {
		int tagId = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);
		
		if (tagId != 0) {
			end(tagId);
		}
	}

	public boolean dataElement(String a_Data) throws IOException {
		// Null or empty text is skipped, so the matching field keeps its earlier value.
		return ((a_Data != null) && (a_Data.length() > 0)) ? data(a_Data) : false;
	}

	public void dataElement(byte[] a_Data) throws IOException {
	}

	public void dataElement(byte[] a_Data, int a_Size) throws IOException {
	}
}
