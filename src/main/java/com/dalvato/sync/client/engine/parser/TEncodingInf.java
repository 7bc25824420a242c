package com.dalvato.sync.client.engine.parser;

/** A content type and its version (DevInf Rx/Tx). */
public class TEncodingInf {
	public String ContentType;
	public String Version;
}
