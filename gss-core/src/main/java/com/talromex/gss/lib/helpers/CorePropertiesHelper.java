package com.talromex.gss.lib.helpers;

import com.talromex.gss.util.GSSGlobalPropertiesImpl;
import com.talromex.gss.util.GlobalProperties;

import java.util.Locale;

/**
 * Reads settings of the GSS core from the "core" property set.
 *
 */
public final class CorePropertiesHelper {

	public static final String CORE_SET = "core"; //$NON-NLS-1$

	public static final String SERVER_LOCALE = "gss.server.locale"; //$NON-NLS-1$

	private CorePropertiesHelper() {
	}

	/**
	 * @return the configured server locale, such as en_GB, or the JVM default
	 *         locale when none is configured
	 */
	public static Locale getServerLocale() {
		GlobalProperties props = GSSGlobalPropertiesImpl.getInstance();
		if (!props.propertySetExists(CORE_SET)) {
			props.initPropertySet(CORE_SET, null);
		}
		String locale = props.getProperty(CORE_SET, SERVER_LOCALE);
		if (locale == null || locale.length() == 0) {
			return Locale.getDefault();
		}
		String[] parts = locale.split("_", 3); //$NON-NLS-1$
		return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : ""); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
