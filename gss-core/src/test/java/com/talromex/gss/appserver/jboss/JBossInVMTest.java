package com.talromex.gss.appserver.jboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talromex.gss.appserver.GSSAppServer;
import com.talromex.gss.connector.mbeans.MBeanLocator;
import com.talromex.gss.stubs.jboss.JBossStub;
import com.talromex.gss.util.GSSGlobalPropertiesImpl;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The GSS core run as JBoss, with the JBoss stand-in in the same JVM.
 */
public class JBossInVMTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void initPropertiesPublishesSolrFoldersThroughLocatedServer() throws Exception {
		File home = tmp.newFolder("home");
		new File(home, "config").mkdir();
		// Both host properties are set before GSSAppServer.getInstance is called, so the app
		// server it returns is built with them in place.
		System.setProperty("gss.home", home.getPath());
		System.setProperty("jboss.home.url", tmp.newFolder("jboss").toURI().toString());
		MBeanLocator locator = GSSAppServer.getInstance().getMBeanLocator();

		locator.initProperties();
		assertNull(System.getProperty("solr.solr.home"));

		JBossStub.start();
		assertEquals("jboss", locator.getMBeanServer().getDefaultDomain());
		// The data folder goes into the core set before the second initProperties, and the test
		// expects it in solr.data.dir unchanged.
		GSSGlobalPropertiesImpl.getInstance().setProperty("core", "gss.solr.data.loc", "/data/solr");
		locator.initProperties();
		assertEquals(new File(home, "config/solr").getCanonicalPath(), System.getProperty("solr.solr.home"));
		assertEquals("/data/solr", System.getProperty("solr.data.dir"));
	}
}
