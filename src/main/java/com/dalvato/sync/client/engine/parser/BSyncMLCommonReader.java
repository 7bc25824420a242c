package com.dalvato.sync.client.engine.parser;

/**
 * Base of the WBXML readers: keeps the tag being read (a SYNCMLENUM.TagTable id).
 */
public abstract class BSyncMLCommonReader {
	protected int _currentTag;

	protected abstract void start(int a_Tag);

	protected abstract void end(int a_Tag);

	protected abstract boolean data(String a_Data);
}
