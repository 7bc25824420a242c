package com.dalvato.sync.client.engine.parser;

import java.io.OutputStream;

/**
 * Where WbXmlParser streams the opaque data of one element.
 */
public class TOutputStream {
	public long currentSize;
	public long totalSize;
	public OutputStream outputStream;
}
