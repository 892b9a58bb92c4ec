/*
 * Checks the GSS run as JBoss, with jboss.home.url and jboss.home set. It expects mygeo/config
 * beside the mygeo-jboss folder as the resolved config folder, the app server type JBOSS named
 * after the local host, and a per-host key to override its plain one. The log folder comes from
 * jboss.home as server/default/log and is also published as gss.log.dir.
 */
package com.talromex.gss.util;

import static org.junit.Assert.assertEquals;

import com.talromex.gss.appserver.GSSAppServer;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The GSS run as JBoss: no GSS_HOME, only jboss.home.url.
 */
public class JBossHostTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void configFolderLogFolderAndServerOverrideComeFromJBoss() throws Exception {
		File jbossDir = tmp.newFolder("mygeo-jboss");
		File config = tmp.newFolder("mygeo", "config");
		String host = InetAddress.getLocalHost().getHostName();
		FileWriter w = new FileWriter(new File(config, "gss-core.properties"));
		// port.HOST overrides port for this host only, and other has no override.
		w.write("port=1\nport." + host + "=2\nother=3\n");
		w.close();
		System.setProperty("jboss.home.url", jbossDir.toURI().toString());
		System.setProperty("jboss.home", "/opt/jboss");

		assertEquals(config.getCanonicalFile(), ConfigFinder.getResolvedConfDir().getCanonicalFile());
		assertEquals(GSSAppServer.Type.JBOSS, GSSAppServer.getInstance().type());
		assertEquals(host, GSSAppServer.getInstance().name());

		GlobalProperties props = GSSGlobalPropertiesImpl.getInstance();
		props.initPropertySet("core", null);
		assertEquals("2", props.getProperty("core", "port"));
		assertEquals("3", props.getProperty("core", "other"));

		assertEquals("/opt/jboss/server/default/log", ((GSSGlobalPropertiesImpl) props).getGSSLogPath());
		assertEquals("/opt/jboss/server/default/log", System.getProperty("gss.log.dir"));
	}
}
