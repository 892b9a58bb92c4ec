/*
 * Checks the GSSGlobalPropertiesImpl singleton against one core set built from
 * /test-defaults.properties and a gss-core.properties written to the config folder under gss.home.
 * The tests cover the order in which the two sources load, ${var.X} substitution and trimming, and
 * copies of sets. They also cover writing sets back to their files and the log folder taken from
 * the root file appender.
 */
package com.talromex.gss.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GSSGlobalPropertiesImplTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static File config;
	private static GlobalProperties props;

	@BeforeClass
	public static void setUp() throws IOException {
		File home = tmp.newFolder("home");
		config = new File(home, "config");
		config.mkdir();
		FileWriter w = new FileWriter(new File(config, "gss-core.properties"));
		// The file gives six keys, so with a from the defaults resource the core set holds the
		// seven that propertySetsAreCopied expects. c has spaces around its value, d refers to
		// GSS_HOME and e to a variable that is not set.
		w.write("b=file-b\nc= padded \nd=${var.GSS_HOME}/data\ne=${var.NO_SUCH_VAR}\nsub.one=1\nsub.two=2\n");
		w.close();
		System.setProperty("gss.home", home.getPath());
		props = GSSGlobalPropertiesImpl.getInstance();
		// gss.home must already be set, because the config file is looked up under it.
		props.initPropertySet("core", "/test-defaults.properties");
	}

	@Test
	public void initPropertySetLoadsDefaultsThenConfigFile() {
		assertEquals("default-a", props.getProperty("core", "a"));
		// b comes from the file, which loads after the defaults.
		assertEquals("file-b", props.getProperty("core", "b"));
		assertTrue(props.propertySetExists("core"));
		assertTrue(props.propertyExists("core", "sub.one"));
		assertFalse(props.propertyExists("none", "a"));
	}

	@Test
	public void getPropertySubstitutesVariablesAndFallsBackToDefault() {
		// ${var.GSS_HOME} resolves to the gss.home folder; slashes become the platform separator
		// before comparing.
		assertEquals(new File(config.getParentFile(), "data").getPath(), props.getProperty("core", "d").replace('/', File.separatorChar));
		// Values are trimmed, and a reference to an unset variable yields null rather than the raw
		// text, which getBasicProperty still returns.
		assertEquals("padded", props.getProperty("core", "c"));
		assertNull(props.getProperty("core", "e"));
		assertEquals("dflt", props.getProperty("core", "missing", "dflt"));
		assertEquals("${var.GSS_HOME}/data", props.getBasicProperty("core", "d"));
	}

	@Test
	public void propertySetsAreCopied() {
		// Adding to the returned subset leaves the set at seven keys, so the map handed out is a
		// copy.
		Map<String, String> sub = props.getPropertySubSet("core", "sub.");
		assertEquals(2, sub.size());
		sub.put("sub.three", "3");
		assertEquals(7, props.getPropertySet("core").size());
		// An unknown set gives an empty map, not null.
		assertTrue(props.getPropertySet("none").isEmpty());
	}

	@Test
	public void setAndPersistWritesConfigFile() throws IOException {
		props.setProperty("other", "k", "v");
		props.setProperty("core", "b", "changed");
		// Each set prints as a PropertySet: NAME line followed by its key=value lines.
		assertTrue(props.printAllProperties().contains("PropertySet: other\nk=v\n"));
		// Persisting writes the changed b and the default a into gss-core.properties, and creates
		// gss-other.properties for the set that existed only in memory.
		props.persistProperties();
		Properties saved = new Properties();
		FileInputStream in = new FileInputStream(new File(config, "gss-core.properties"));
		saved.load(in);
		in.close();
		assertEquals("changed", saved.getProperty("b"));
		assertEquals("default-a", saved.getProperty("a"));
		assertTrue(new File(config, "gss-other.properties").exists());
	}

	@Test
	public void getGSSLogPathUsesRootFileAppender() throws Exception {
		// The expected folder, target/test-logs, is compared as absolute files, so relative and
		// absolute forms match.
		assertEquals(new File("target/test-logs").getAbsoluteFile(), new File(((GSSGlobalPropertiesImpl) props).getGSSLogPath()).getAbsoluteFile());
	}
}
