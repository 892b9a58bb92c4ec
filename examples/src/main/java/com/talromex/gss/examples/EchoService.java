package com.talromex.gss.examples;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.context.ServiceContext;
import org.apache.axis2.service.Lifecycle;

/**
 * Example Axis2 service: echoes the request body. Its service context holds
 * the "locales" list that I18nInHandler fills and I18nOutHandler reads.
 */
public class EchoService implements Lifecycle {

	public void init(ServiceContext context) {
		context.setProperty("locales", new ArrayList<Locale>()); //$NON-NLS-1$
	}

	public void destroy(ServiceContext context) {
		// nothing to release
	}

	public OMElement echo(OMElement element) {
		return element.cloneOMElement();
	}
}
