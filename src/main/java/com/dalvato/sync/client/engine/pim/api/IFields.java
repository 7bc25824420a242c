package com.dalvato.sync.client.engine.pim.api;

/**
 * Which fields, attributes and components the encoder and the server support (BFields).
 */
public interface IFields {
	public boolean isSupported(int a_Field, int a_Attributes);

	public boolean[] getSupportedComponents(int a_Field);
}
