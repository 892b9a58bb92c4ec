package com.talromex.gss.lib.globalization;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Gives the texts of the GSS core modules from their message bundle.
 *
 */
public final class CoreMsgHandler {

	private static ResourceBundle res = ResourceBundle.getBundle("com.talromex.gss.lib.globalization.CoreMessages"); //$NON-NLS-1$

	private CoreMsgHandler() {
	}

	/**
	 * @param key - the key of the text in the bundle
	 * @param args - the values for the text's {n} placeholders
	 * @return the formatted text
	 */
	public static String getString(String key, Object[] args) {
		return MessageFormat.format(res.getString(key), args);
	}
}
