package com.dalvato.sync.client.engine.parser;

/**
 * A WBXML document type known by number: its public id and its first code page.
 */
public class TWbXmlExtension {
	public int IdIdentifier;
	public int Extension;

	public TWbXmlExtension(int a_IdIdentifier, int a_Extension) {
		IdIdentifier = a_IdIdentifier;
		Extension = a_Extension;
	}
}
