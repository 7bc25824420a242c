package org.simpleframework.http;

import java.io.IOException;

/**
 * Stand-in for the Simple framework's Part (org.simpleframework:simple): one body part of a
 * multipart message, its content type and its content as text.
 */
public interface Part {

	ContentType getContentType();

	String getHeader(String a_Name);

	String getContent() throws IOException;
}
