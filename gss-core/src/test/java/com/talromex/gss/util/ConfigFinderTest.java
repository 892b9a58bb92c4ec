/*
 * Checks how ConfigFinder finds configuration files in two folders: gss.conf.dir, searched first,
 * and the config folder under gss.home. The class setup writes one file found only in each folder
 * and one in both, so each lookup, the merged listing and the missing-folder case can be told
 * apart by file name. It also checks that GSS_HOME is read from the gss.home system property and
 * that a blank value counts as unset.
 */
package com.talromex.gss.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigFinderTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static File home;
	private static File confDir;

	@BeforeClass
	public static void setUp() throws IOException {
		home = tmp.newFolder("home");
		confDir = tmp.newFolder("conf");
		new File(home, "config").mkdir();
		write(new File(home, "config/core-only.properties"));
		write(new File(home, "config/both.properties"));
		write(new File(confDir, "both.properties"));
		write(new File(confDir, "conf-only.properties"));
		System.setProperty("gss.home", home.getPath());
		System.setProperty("gss.conf.dir", confDir.getPath());
	}

	/**
	 * Each file gets one property line, so it exists with content.
	 */
	static void write(File f) throws IOException {
		FileWriter w = new FileWriter(f);
		w.write("x=1\n");
		w.close();
	}

	@Test
	public void getConfigFilePrefersConfDirAndFallsBackToHome() throws IOException {
		// both.properties is in both folders and is found in conf, core-only.properties only under
		// home/config, and the resolved folder is the gss.conf.dir one.
		assertEquals(new File(confDir, "both.properties"), ConfigFinder.getConfigFile("both.properties"));
		assertEquals(new File(home, "config/core-only.properties"), ConfigFinder.getConfigFile("core-only.properties"));
		assertEquals(confDir, ConfigFinder.getResolvedConfDir());
	}

	@Test
	public void getConfigFileReportsMissingFile() {
		try {
			ConfigFinder.getConfigFile("absent.properties");
			fail();
		} catch (IOException e) {
			// The message names home/config as the last folder searched, so conf is searched
			// before it.
			assertEquals("Configuration file absent.properties not found; last folder searched: "
					+ new File(home, "config"), e.getMessage());
		}
	}

	@Test
	public void listFileNamesMergesBothFolders() {
		// Four files, with both.properties in both folders, give three distinct names, so a
		// duplicate name is listed once.
		Collection<String> names = ConfigFinder.listFileNames(null);
		assertEquals(3, names.size());
		assertTrue(names.contains("core-only.properties") && names.contains("conf-only.properties"));
	}

	@Test
	public void listFileNamesSkipsAFolderMissingOnDisk() {
		File moved = new File(tmp.getRoot(), "moved");
		// The conf folder is renamed away so only home's two files are listed, and it is moved
		// back in finally because other tests in the class share it.
		assertTrue(confDir.renameTo(moved));
		try {
			assertEquals(2, ConfigFinder.listFileNames(null).size());
		} finally {
			moved.renameTo(confDir);
		}
	}

	@Test
	public void getEnvOrSystemVarReadsSystemPropertyFirstAndBlankAsUnset() {
		assertEquals(home.getPath(), ConfigFinder.getEnvOrSystemVar("GSS_HOME"));
		// A property holding only a space is expected to give null, as if unset.
		System.setProperty("gss.blank", " ");
		assertNull(ConfigFinder.getEnvOrSystemVar("GSS_BLANK"));
	}
}
