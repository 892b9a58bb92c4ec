/*
 * Writes the locale of a response into an international header block of the outgoing SOAP message.
 * invoke chooses the locale from the message context's "actualLocale" property first. Otherwise it
 * takes the first entry of the service context's "locales" list, which I18nInHandler fills. A
 * locale whose string form is empty is replaced by the server locale before writeI18nHeader adds
 * the header. When no locale is found, only a warning is logged.
 */
package com.talromex.gss.modules.wsi18n;

import com.talromex.gss.lib.globalization.CoreMsgHandler;
import com.talromex.gss.lib.helpers.CorePropertiesHelper;

import java.util.List;
import java.util.Locale;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.engine.Handler;
import org.apache.axis2.handlers.AbstractHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Web service handler that creates locale information in an outgoing web service response.
 *
 * <p>An instance of this handler should be added into the axis2.xml that a service
 * uses.
 *
 * <p>This handler is expected to be used in conjunction with {@link I18nInHandler}, which puts
 * the requested locales into the message and service contexts.
 */
public class I18nOutHandler extends AbstractHandler implements Handler
{
	/**
	 * Shared by all instances, for warnings when a locale is missing or replaced.
	 */
	private static final Log log = LogFactory.getLog(I18nOutHandler.class);

    public static final String I18N_NAMESPACE_URL = "http://www.w3.org/2005/09/ws-i18n";
    public static final String I18N_NAMESPACE_PREFIX = "i18n";
    public static final String I18N_HEADER_NAME = "international";
    public static final String I18N_LOCALE_NAME = "locale";

    /**
     * Holds whatever setName supplied; getName returns null until it is set.
     */
    private String name;

    /**
     * Static, so all instances share it, but each thread sees only the value it set itself.
     */
    private static ThreadLocal requestLocalesHolder = new ThreadLocal();

    /**
     * Returns the name of this handler.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the name of this handler.
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * The main worker method of the class.  This method determines the response locale and
     * writes it into an i18n SOAP header block of the outgoing message.
     */
    public InvocationResponse invoke(MessageContext msgContext) throws AxisFault
    {
        // Prefer the actual locale set on the message context
        Locale actualLocale = (Locale) msgContext.getProperty("actualLocale");
        if (actualLocale == null)
        {
            // Otherwise fall back to the first locale requested by the caller
            List<Locale> locales = (List<Locale>) msgContext.getServiceContext().getProperty("locales");
            // An empty list is treated the same as no list, as happens after I18nInHandler cleared
            // it for a request without a usable locale.
            if (locales != null && locales.size() > 0)
            {
                actualLocale = locales.get(0);
            }
        }

        if (actualLocale != null)
        {
        	// An empty locale falls back to the server locale
        	if ("".equals(actualLocale.toString()))
        	{
        		actualLocale = CorePropertiesHelper.getServerLocale();
        		// The warning names the server locale that was substituted.
        		String warnText = CoreMsgHandler.getString("I18nOutHandler.1", new Object[]{actualLocale.toString()});
        		log.warn(warnText);
        	}

        	// Write the SOAP header
            writeI18nHeader(msgContext, actualLocale);
        }
        else
        {
            // No locale available - no i18n header is written
            String warnText = CoreMsgHandler.getString("I18nOutHandler.0", new Object[0]);
            // In this branch the response goes out with no i18n header.
            log.warn(warnText);
        }

        // Always continues, whether or not a header was written.
        return InvocationResponse.CONTINUE;
    }

    /**
     * A stub for revoking whatever work this handler did.
     */
    public void revoke(MessageContext msgContext)
    {
        // Do nothing
    }

    /**
     * Adds an i18n international header block holding the given locale to the message's SOAP header.
     *
     * @param msgContext the Axis2 message context
     * @param locale the locale to write into the SOAP header
     */
    public void writeI18nHeader(MessageContext msgContext, Locale locale)
    {
    	OMFactory fac = OMAbstractFactory.getOMFactory();
        OMNamespace ns = fac.createOMNamespace(I18N_NAMESPACE_URL, I18N_NAMESPACE_PREFIX);

        // Assumes the envelope already has a header; addHeaderBlock appends a new block rather
        // than reusing an existing one.
        SOAPHeader soapHeader = msgContext.getEnvelope().getHeader();
        SOAPHeaderBlock soapHeaderBlock = soapHeader.addHeaderBlock(I18N_HEADER_NAME, ns);
        // The locale element is created as a child of the block in the same namespace, giving a
        // result such as international containing locale en_GB.
        OMElement localeElem = fac.createOMElement(I18N_LOCALE_NAME, ns, soapHeaderBlock);

        // Locale.toString uses underscores, e.g. en_GB; parseLocaleString accepts that form too,
        // since it ignores the separator character.
        localeElem.setText(locale.toString());
    }

    public static void setRequestLocales(List<Locale> locales)
    {
    	// Replaces any list stored earlier by the same thread.
    	requestLocalesHolder.set(locales);
    }
}
