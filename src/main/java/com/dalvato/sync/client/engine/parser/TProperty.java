package com.dalvato.sync.client.engine.parser;

/** A property name (DevInf Property, filter field). */
public class TProperty {
	public String Name;
}
