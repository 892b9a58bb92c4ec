/*
 * Tests GSSAgentConfig by parsing gssagent.xml text from a Reader. Connection settings fall back
 * to default_connection, and any document that fails schema validation gets one fixed message. The
 * GSSAgent constructor is also checked for refusing a file path that is missing, that has no log4j
 * part, or that names localhost as agent_host. config builds every document around the same server
 * and default_connection elements.
 */
package com.talromex.gss.connector.agent.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talromex.gss.connector.agent.AgentException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reading and checking gssagent.xml, and the agent's refusals at start.
 */
public class GSSAgentConfigTest {

	/**
	 * Holds a minimal log4j XML configuration with the root logger at warn. GSSAgentTest reuses
	 * it.
	 */
	static final String LOG4J = "<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">"
			+ "<root><priority value=\"warn\"/></root></log4j:configuration>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Empty strings leave out the connections or the log4j part, which is how the refusal test
	 * builds a file without logging.
	 */
	static String config(String agentAttributes, String connections, String log4j) {
		return "<gssagent " + agentAttributes + "><server host=\"localhost\" port=\"9999\"/>"
				+ "<default_connection group=\"g\" max_channels=\"4\" autostart=\"true\" commandline=\"run\"/>"
				+ connections + log4j + "</gssagent>";
	}

	@Test
	public void connectionPropertiesFallBackToDefaultConnection() throws AgentException {
		// Port 7001 sets its own name and max_channels, while 7002 sets only autostart. So 7002
		// takes max_channels 4 from default_connection, and its missing name is listed as "-".
		// autostart is true for 7001 by default but false for 7002, which overrides it.
		GSSAgentConfig c = new GSSAgentConfig(new StringReader(config("heartbeat_interval=\"500\"",
				"<connection port=\"7001\" name=\"a\" max_channels=\"8\"/><connection port=\"7002\" autostart=\"false\"/>", LOG4J)));
		assertEquals("500", c.getAgentProperty("heartbeat_interval"));
		// An agent attribute that is not given reads as null.
		assertNull(c.getAgentProperty("agent_host"));
		assertEquals("9999", c.getServerProperty("port"));
		assertEquals(Arrays.asList(7001, 7002), c.getConnectionPorts());
		assertEquals(Arrays.asList("a", "-"), c.getConnectionNames());
		assertEquals(Integer.valueOf(8), c.getIntegerConnectionProperty(7001, "max_channels"));
		assertEquals(Integer.valueOf(4), c.getIntegerConnectionProperty(7002, "max_channels"));
		assertEquals("run", c.getStringConnectionProperty(7001, "commandline"));
		assertTrue(c.getBooleanConnectionProperty(7001, "autostart"));
		assertEquals(Boolean.FALSE, c.getBooleanConnectionProperty(7002, "autostart"));
		assertNotNull(c.getLog4jConfig());
	}

	@Test
	public void invalidConfigIsRefused() {
		// Both a misspelled element and a non-numeric port give the same message, so both are
		// rejected by schema validation.
		for (String connection : new String[] {"<connexion port=\"7001\"/>", "<connection port=\"seven\"/>"}) {
			try {
				new GSSAgentConfig(new StringReader(config("", connection, LOG4J)));
				fail(connection);
			} catch (AgentException e) {
				assertEquals("The agent configuration is not valid against gssagent.xsd", e.getMessage());
			}
		}
	}

	/**
	 * Writes the document to a new temporary file and returns its path, since GSSAgent takes a
	 * path rather than a Reader.
	 */
	private String write(String xml) throws IOException {
		File f = tmp.newFile();
		FileWriter w = new FileWriter(f);
		w.write(xml);
		w.close();
		return f.getPath();
	}

	@Test
	public void agentRefusesMissingFileMissingLoggingAndLocalhost() throws IOException {
		try {
			new GSSAgent(new File(tmp.getRoot(), "absent.xml").getPath());
			fail();
		} catch (AgentException e) {
			// A missing file is reported with the FileNotFoundException as the cause, not as the
			// message.
			assertTrue(e.getCause() instanceof java.io.FileNotFoundException);
		}
		try {
			new GSSAgent(write(config("", "", "")));
			fail();
		} catch (AgentException e) {
			assertEquals("The agent configuration holds no log4j configuration", e.getMessage());
		}
		try {
			// An agent_host of localhost is expected to be refused, with an UnknownHostException
			// as the cause.
			new GSSAgent(write(config("agent_host=\"localhost\"", "", LOG4J)));
			fail();
		} catch (AgentException e) {
			assertTrue(e.getCause() instanceof UnknownHostException);
		}
	}
}
