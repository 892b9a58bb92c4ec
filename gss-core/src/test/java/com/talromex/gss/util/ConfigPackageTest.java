/*
 * Checks gss.conf.pkg, which names a classpath package as the override folder. Naming
 * ConfigFinder.CORE_RESOURCES is refused with an IOException, while /testconf is used to find
 * gss-pkg.properties and becomes the resolved folder. gss.home points at a path that does not
 * exist, so the file can come only from the package.
 */
package com.talromex.gss.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

/**
 * The override folder named as a classpath package by gss.conf.pkg.
 */
public class ConfigPackageTest {

	@Test
	public void confPackageIsUsedButNeverTheCoreResourcesPackage() throws Exception {
		System.setProperty("gss.home", "/no/such/home");
		System.setProperty("gss.conf.pkg", ConfigFinder.CORE_RESOURCES);
		try {
			ConfigFinder.getConfigFile("gss-pkg.properties");
			fail();
		} catch (IOException e) {
			assertEquals("The configuration package /com/talromex/gss/core/resources/ may not be the core resources package", e.getMessage());
		}
		System.setProperty("gss.conf.pkg", "/testconf");
		File pkg = new File(getClass().getResource("/testconf").toURI());
		assertEquals(new File(pkg, "gss-pkg.properties"), ConfigFinder.getConfigFile("gss-pkg.properties"));
		assertEquals(pkg, ConfigFinder.getResolvedConfDir());
	}
}
