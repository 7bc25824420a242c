package org.simpleframework.http.core;

import java.util.ArrayList;

import org.simpleframework.http.Part;

/**
 * Stand-in for the Simple framework's PartList (org.simpleframework:simple): the parts of a
 * multipart body in their order.
 */
@SuppressWarnings("serial")
public class PartList extends ArrayList<Part> {
}
