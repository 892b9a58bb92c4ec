/*
 * Reads the locale a caller asks for in the SOAP header of an incoming request and makes it
 * available to the service and to the response path. invoke first calls getI18nData to pull the
 * raw text out of the header, then parseLocaleString to turn it into a Locale. The result is kept
 * as a one-element list under the "locales" property of the message context. It is also copied
 * into a "locales" list in the service context, where I18nOutHandler later looks for it.
 */
package com.talromex.gss.modules.wsi18n;

import com.talromex.gss.lib.globalization.CoreMsgHandler;
import com.talromex.gss.lib.helpers.CorePropertiesHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.engine.Handler;
import org.apache.axis2.handlers.AbstractHandler;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Web service handler that extracts locale information from an incoming web service call.
 *
 * <p>An instance of this handler should be added into the axis2.xml that a service
 * uses.
 *
 * <p>The implementation only reads the first i18n international header block it finds
 * and only its first child element.
 */
public class I18nInHandler extends AbstractHandler implements Handler
{
   /**
    * Shared by all instances; it records the chosen locale at debug level and warns about strings
    * that cannot be parsed.
    */
   private static final Log log = LogFactory.getLog(I18nInHandler.class);

   /**
    * getI18nData recognises the header by I18N_HEADER_NAME and I18N_NAMESPACE_URL together, whatever
    * prefix the caller gives it; I18nOutHandler declares the same values, so what it writes matches
    * what this class reads.
    */
   public static final String I18N_NAMESPACE_URL = "http://www.w3.org/2005/09/ws-i18n";
   public static final String I18N_NAMESPACE_PREFIX = "i18n";
   public static final String I18N_HEADER_NAME = "international";
   public static final String I18N_LOCALE_NAME = "locale";

   /**
    * Holds whatever setName supplied; getName returns null until it is set.
    */
   private String name;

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
    * The main worker method of the class.  This method reads the locale from the SOAP header
    * and stores it in the message context and, if present, the service context's locale list.
    */
   public InvocationResponse invoke(MessageContext msgContext) throws AxisFault
   {
       // Stays null when the header is absent, has no locale child, or holds a string
       // parseLocaleString rejects; every later step handles that null.
       List<Locale> locales = null;

       // First get locale string from SOAP message
       String msgLocaleString = getI18nData(msgContext);

       // Next transform the internationalisation string into a proper set (list) of locales
       if (msgLocaleString != null)
       {
           Locale msgLocale = parseLocaleString(msgLocaleString);
           if (msgLocale != null)
           {
               // Capacity 1 because at most one locale is ever parsed from the header.
               locales = new ArrayList<Locale>(1);
               locales.add(msgLocale);
           }
       }

       // Add the locale list to the message context in case we need it again (e.g. for the out message)
       msgContext.setProperty("locales", locales);

       // Also add the locale to the service context so we can find it later in the service implementation
       List<Locale> serviceLocales = (List<Locale>) msgContext.getServiceContext().getProperty("locales");
       // The service context list is only updated if one already exists there; this handler never
       // creates it.
       if (serviceLocales != null)
       {
    	   // Clearing first keeps a locale from an earlier call on the same service context from
    	   // surviving; a missing or bad locale leaves the list empty.
    	   serviceLocales.clear();
    	   if (locales != null)
    	   {
    		   serviceLocales.addAll(locales);
    	   }
       }

       // Log the resulting locale
       String infoText;
       // The log text differs for no locale and for a parsed one, e.g. en_GB from "en-GB".
       if (locales == null)
       {
    	   infoText = CoreMsgHandler.getString("I18nInHandler.0", new Object[0]);
       }
       else
       {
    	   infoText = CoreMsgHandler.getString("I18nInHandler.1", new Object[]{locales.get(0).toString()});
       }
       log.debug(infoText);

       // Always continues, so a missing or unparsable locale never stops the request.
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
    * Searches the incoming SOAP header block and finds the international / locale data.
    *
    * <p>Only the first international header block is examined.
    *
    * @param msgContext is the Axis2 MessageContext
    *
    * @return the raw locale string, or null if none was found.
    */
   public String getI18nData(MessageContext msgContext)
   {
	   String resultLocaleString = null;

	   // A message may have no header at all, in which case null is returned at once.
	   SOAPHeader soapHeader = msgContext.getEnvelope().getHeader();
       if (soapHeader != null)
       {
    	   // NB: There could be other stuff in the header besides international / locale - so loop through all the child elements
           Iterator iter = soapHeader.examineAllHeaderBlocks();
           // Other header blocks may come before the i18n one, so each is checked in order.
           while (iter.hasNext())
           {
               SOAPHeaderBlock soapHeaderBlock = (SOAPHeaderBlock) iter.next();
               String headerName = soapHeaderBlock.getLocalName();
               String namespace = soapHeaderBlock.getNamespaceURI();
               if (headerName.equals(I18N_HEADER_NAME) && I18N_NAMESPACE_URL.equals(namespace))
               {
                   // Only the first child element is looked at; if there is none or it is not
                   // named locale, the result stays null.
                   OMElement localeChild = soapHeaderBlock.getFirstElement();
                   String childName = localeChild == null ? null : localeChild.getLocalName();
                   if (I18N_LOCALE_NAME.equals(childName))
                   {
                	   // Trimming lets padded text such as " en-GB " reach parseLocaleString as
                	   // "en-GB".
                	   resultLocaleString = localeChild.getText().trim();
                   }
                   // The loop stops at the first matching block even when it gave no locale, so
                   // later international blocks are never read.
                   break;
               }
           }
       }

       return resultLocaleString;
   }

   /**
    * Parses a locale string of the form language[-country[-variant]] or one of the
    * special values "$neutral" and "$default" into a Locale.
    *
    * @return the parsed locale, or null if the string could not be parsed.
    */
   public Locale parseLocaleString(String localeString)
   {
	   Locale resultLocale = null;
	   // The string's length alone selects the form. For example, "en" gives Locale("en"), "en-GB"
	   // gives ("en","GB") and "en-GB-WIN" gives variant "WIN". The characters at positions 2 and
	   // 5 are never checked, so "en_GB" parses the same as "en-GB".
	   int strLength = localeString.length();

       // Substring positions:
       // 0 = ISO language code
       // 2 = separator
       // 3 = ISO country code
       // 5 = separator
       // 6 = Implementation-specific variant
       if (localeString.equals("$neutral"))
       {
    	   // Neutral maps to the JVM default locale
    	   resultLocale = Locale.getDefault();
       }
       else if (localeString.equals("$default"))
       {
    	   // Default maps to the configured server locale
    	   resultLocale = CorePropertiesHelper.getServerLocale();
       }
       else if (strLength == 2)
       {
    	   // Language only
    	   resultLocale = new Locale(localeString);
    	   
       }
       else if (strLength == 5)
       {
    	   // Language and country
    	   resultLocale = new Locale(localeString.substring(0, 2), localeString.substring(3, 5));
       }
       else if (strLength > 6)
       {
    	   // Language, country, and variant
    	   resultLocale = new Locale(localeString.substring(0, 2), localeString.substring(3, 5), localeString.substring(6));
       }
       else
       {
           // Strings whose length is 1, 3, 4 or 6, such as "eng", that are not one of the two
           // special values land here and are only logged.
           String warnText = CoreMsgHandler.getString("I18nInHandler.2", new Object[]{localeString});
           log.warn(warnText);
       }

       // Null signals an unparsable string; invoke then stores a null list.
       return resultLocale;
   }   
}
