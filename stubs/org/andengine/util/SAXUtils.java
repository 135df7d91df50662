// Stand-in for the 2D engine: reads attributes of a SAX element.
package org.andengine.util;

import org.xml.sax.Attributes;

public final class SAXUtils {
	public static String getAttribute(Attributes pAttributes, String pName, String pDefault) {
		String value = pAttributes.getValue(pName);
		return value != null ? value : pDefault;
	}

	public static int getIntAttributeOrThrow(Attributes pAttributes, String pName) {
		String value = pAttributes.getValue(pName);
		if (value == null) {
			throw new IllegalArgumentException("Missing attribute: " + pName);
		}
		return Integer.parseInt(value);
	}
}
