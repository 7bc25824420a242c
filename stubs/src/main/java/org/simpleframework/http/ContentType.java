package org.simpleframework.http;

/**
 * Stand-in for the Simple framework's ContentType (org.simpleframework:simple): a MIME type split
 * into primary and secondary type and its parameters.
 */
public class ContentType {

	private final String mPrimary;
	private final String mSecondary;
	private final String mValue;

	public ContentType(String a_Value) {
		mValue = a_Value == null ? "" : a_Value.trim();
		String type = mValue.split(";")[0].trim();
		int slash = type.indexOf('/');
		mPrimary = (slash < 0 ? type : type.substring(0, slash)).toLowerCase();
		mSecondary = slash < 0 ? "" : type.substring(slash + 1).toLowerCase();
	}

	public String getPrimary() {
		return mPrimary;
	}

	public String getSecondary() {
		return mSecondary;
	}

	/**
	 * @return the value of a parameter such as boundary or charset, unquoted, or null
	 */
	public String getParameter(String a_Name) {
		String[] parts = mValue.split(";");
		for (int i = 1; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			if (eq > 0 && parts[i].substring(0, eq).trim().equalsIgnoreCase(a_Name)) {
				String v = parts[i].substring(eq + 1).trim();
				if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\"")) {
					v = v.substring(1, v.length() - 1);
				}
				return v;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return mValue;
	}
}
