/*
 * Adapts a Smack VCard to the IVcard interface by forwarding each getter to the same-named VCard
 * method, except getOwnerId, which returns the card's Jabber ID. It holds no state beyond the
 * wrapped card, so every value reflects that card as loaded.
 */
package com.dalvato.presence.xmpp;

import com.dalvato.presence.IVcard;

import org.jivesoftware.smackx.packet.VCard;

public class XMPPVCard implements IVcard {

	private VCard vcard;

	/**
	 * vc must not be null, since every getter dereferences it.
	 */
	public XMPPVCard(VCard vc) {
		vcard = vc;
	}

	@Override
	public String getAddressFieldHome(String addrField) {
		return vcard.getAddressFieldHome(addrField);
	}

	@Override
	public String getAddressFieldWork(String addrField) {
		return vcard.getAddressFieldWork(addrField);
	}

	@Override
	public byte[] getAvatar() {
		return vcard.getAvatar();
	}

	@Override
	public String getAvatarHash() {
		return vcard.getAvatarHash();
	}

	@Override
	public String getOwnerId() {
		// The owner id is read from the card's Jabber ID field.
		return vcard.getJabberId();
	}

	@Override
	public String getEmailHome() {
		return vcard.getEmailHome();
	}

	@Override
	public String getEmailWork() {
		return vcard.getEmailWork();
	}

	@Override
	public String getField(String field) {
		return vcard.getField(field);
	}

	@Override
	public String getFirstName() {
		return vcard.getFirstName();
	}

	@Override
	public String getLastName() {
		return vcard.getLastName();
	}

	@Override
	public String getMiddleName() {
		return vcard.getMiddleName();
	}

	@Override
	public String getNickName() {
		return vcard.getNickName();
	}

	@Override
	public String getOrganization() {
		return vcard.getOrganization();
	}

	@Override
	public String getOrganizationUnit() {
		return vcard.getOrganizationUnit();
	}

	@Override
	public String getPhoneHome(String phoneType) {
		return vcard.getPhoneHome(phoneType);
	}

	@Override
	public String getPhoneWork(String phoneType) {
		return vcard.getPhoneWork(phoneType);
	}

}
