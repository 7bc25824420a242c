package org.jivesoftware.smackx.packet;

/**
 * Bridge to Smack 3.1.0's PEPItem, whose getNode() and getItemDetailsXML() are package-private:
 * declared public here, so the PEP items of com.dalvato.presence.xmpp.pep can override them.
 */
public abstract class PEPItemBridge extends PEPItem {

	public PEPItemBridge(String a_Id) {
		super(a_Id);
	}

	@Override
	public abstract String getNode();

	@Override
	public abstract String getItemDetailsXML();
}
