package com.dalvato.sync.client.engine.parser;

/** A content type with its properties (DevInf CTCap). */
public class TSyncCapabilities {
	public String ContentType;
	public String Version;
	public TProperty[] Properties;
}
