package com.dalvato.sync.client.engine.parser;

/** A filter type and its version (DevInf FilterCap). */
public class TFilterCapabilities {
	public String Type;
	public String Version;
}
