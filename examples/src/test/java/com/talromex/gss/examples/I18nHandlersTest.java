/*
 * Starts one Axis2 SimpleHTTPServer from the axis2-repo folder for the whole class and posts SOAP
 * 1.1 envelopes to the echo operation of EchoService, each with a ws-i18n locale header. Each post
 * checks that the body comes back unchanged, and the tests then read the locale written into the
 * response header. All tests share the server and the warnings list, which an appender on the root
 * logger fills, so a test clears the list just before the request whose log lines it checks.
 */
package com.talromex.gss.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.transport.http.SimpleHTTPServer;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The i18n handlers in the example Axis2 repository, with SOAP posted over HTTP.
 */
public class I18nHandlersTest {

	private static final int PORT = 18181;
	private static SimpleHTTPServer server;
	private static final List<String> warnings = new ArrayList<String>();

	@BeforeClass
	public static void startServer() throws Exception {
		System.setProperty("gss.home", "gss-home");
		// Collects the rendered message of every event that reaches the root logger, whatever its
		// level, so the tests can match the handlers' log lines exactly.
		Logger.getRootLogger().addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				warnings.add(event.getRenderedMessage());
			}
			public void close() {
			}
			public boolean requiresLayout() {
				return false;
			}
		});
		// Both repository paths are relative, so the run must start in the folder that holds
		// axis2-repo.
		server = new SimpleHTTPServer(ConfigurationContextFactory.createConfigurationContextFromFileSystem(
				"axis2-repo", "axis2-repo/conf/axis2.xml"), PORT);
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * getInputStream throws an IOException on an error status, so a fault response fails the test
	 * at this point.
	 */
	private static String post(String header) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + PORT + "/axis2/services/EchoService/echo").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		c.setRequestProperty("SOAPAction", "urn:echo");
		OutputStream out = c.getOutputStream();
		out.write(("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header>" + header
				+ "</s:Header><s:Body><echo xmlns=\"urn:example\">hi</echo></s:Body></s:Envelope>").getBytes("UTF-8"));
		out.close();
		InputStream in = c.getInputStream();
		// The \A delimiter makes the whole stream a single token.
		String response = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		assertTrue(response, response.contains("<echo xmlns=\"urn:example\">hi</echo>"));
		return response;
	}

	private static String locale(String value) {
		return "<i18n:international xmlns:i18n=\"http://www.w3.org/2005/09/ws-i18n\"><i18n:locale>" + value
				+ "</i18n:locale></i18n:international>";
	}

	/**
	 * 13 is the length of "<i18n:locale>". Only that exact prefix is found, and the method returns
	 * the text up to the first closing tag, or null when there is none.
	 */
	private static String responseLocale(String response) {
		int start = response.indexOf("<i18n:locale>");
		return start < 0 ? null : response.substring(start + 13, response.indexOf("</i18n:locale>"));
	}

	@Test
	public void responseCarriesRequestLocale() throws Exception {
		// Hyphenated tags come back with underscores, as in en-GB to en_GB. Surrounding spaces are
		// dropped, another header element before the i18n one is skipped, and the unprefixed
		// default-namespace form is read too.
		assertEquals("en_GB", responseLocale(post(locale("en-GB"))));
		assertEquals("fr", responseLocale(post(locale(" fr "))));
		assertEquals("de_CH_POSIX", responseLocale(post("<other xmlns=\"urn:x\"/>" + locale("de-CH-POSIX"))));
		assertEquals("it", responseLocale(post("<international xmlns=\"http://www.w3.org/2005/09/ws-i18n\"><locale>it</locale></international>")));
	}

	@Test
	public void defaultLocaleIsTheServerLocale() throws Exception {
		assertEquals("en_GB", responseLocale(post(locale("$default"))));
	}

	@Test
	public void unusableLocaleGivesNoHeaderAndDoesNotKeepEarlierLocale() throws Exception {
		post(locale("fr"));
		warnings.clear();
		// The good fr request just before shows that an unparsable locale yields no header at all
		// rather than the last good one. The final post with an empty header shows the same for a
		// request that carries no locale.
		String response = post(locale("eng"));
		assertFalse(response, response.contains("i18n:"));
		assertTrue(warnings.toString(), warnings.contains("Cannot parse the locale eng: no locale taken from the request"));
		assertTrue(warnings.contains("No locale for the response: no i18n header written"));
		post(locale("fr"));
		assertFalse(post("").contains("i18n:"));
	}
}
