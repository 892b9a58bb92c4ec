package com.talromex.gss.appserver.jboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.talromex.gss.stubs.jboss.JBossStub;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import javax.management.MBeanServerConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The locator against the JBoss stand-in run as a process of its own.
 */
public class JBossRemoteTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Process jboss;
	private static BufferedReader jbossOut;
	private static int port;

	@BeforeClass
	public static void startStandIn() throws Exception {
		ServerSocket s = new ServerSocket(0);
		port = s.getLocalPort();
		s.close();
		// Reusing this JVM's classpath gives the child the stub and JNP server classes; the port
		// is its only argument, and stderr is merged into the stream read below.
		jboss = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), JBossStub.class.getName(), "" + port)
				.redirectErrorStream(true).start();
		jbossOut = new BufferedReader(new InputStreamReader(jboss.getInputStream()));
		while (!jbossOut.readLine().contains("bound")) {
			// wait until the naming server is up
		}
		// Client-side JNP settings for the locator's lookups in this JVM, with JNP discovery
		// turned off.
		System.setProperty("java.naming.factory.initial", "org.jnp.interfaces.NamingContextFactory");
		System.setProperty("jnp.disableDiscovery", "true");
		File home = tmp.newFolder("home");
		new File(home, "config").mkdir();
		System.setProperty("gss.home", home.getPath());
	}

	@AfterClass
	public static void stopStandIn() {
		jboss.destroy();
	}

	@Test
	public void lookupFindsStandInAndKeepsLastServerOnFailure() throws Exception {
		JBossMBeanLocator locator = new JBossMBeanLocator();
		// A new locator has no server yet, and a lookup at a port where nothing listens is
		// expected to give null.
		assertNull(locator.getMBeanServer());
		assertNull(locator.lookupMBeanServerConnection("localhost", port + 1));

		MBeanServerConnection mbs = locator.lookupMBeanServerConnection("localhost", port);
		assertEquals("jboss", mbs.getDefaultDomain());
		// Once a lookup has succeeded, a failing one returns that last connection instead of null.
		assertSame(mbs, locator.lookupMBeanServerConnection("localhost", port + 1));

		locator.initProperties();
		assertEquals("[jboss stand-in] system property solr.solr.home = " + new File(tmp.getRoot(), "home/config/solr").getCanonicalPath(), jbossOut.readLine());
	}

	@Test
	public void getMBeanServerFallsBackToJndi() {
		// The provider URL is set for this test only and cleared in finally, so it does not remain
		// for later tests in this JVM.
		System.setProperty("java.naming.provider.url", "jnp://localhost:" + port);
		try {
			assertEquals("jboss", new JBossMBeanLocator().getMBeanServer().getDefaultDomain());
		} catch (Exception e) {
			throw new AssertionError(e);
		} finally {
			System.clearProperty("java.naming.provider.url");
		}
	}
}
