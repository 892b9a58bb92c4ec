/*
 * Keeps named property sets in memory for the whole application behind a lazily created singleton.
 * initPropertySet builds a set from an optional classpath defaults resource and then from
 * gss-<name>.properties found through ConfigFinder. getProperty reads values back with a
 * per-app-server override and ${var.X} substitution, while getBasicProperty returns the raw value.
 * setProperty edits sets in memory, and persistProperties writes each set back as
 * gss-<name>.properties, but only into configFileDir when that folder exists.
 */
package com.talromex.gss.util;

import com.talromex.gss.appserver.GSSAppServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

/**
 * A resource for sharing data via properties files across the GSS
 * 
 */
public final class GSSGlobalPropertiesImpl implements GlobalProperties {

	private static GlobalProperties instance;

	private static final String FILE_EXTENSION = ".properties"; //$NON-NLS-1$
	
	private static final String FILE_APPENDER_NAME = "FILE"; //$NON-NLS-1$
	
	private static Logger log = Logger.getLogger(GSSGlobalPropertiesImpl.class);

	private static ResourceBundle res = ResourceBundle
			.getBundle("com.talromex.gss.connector.resources.ResourceAdapterBundle"); //$NON-NLS-1$
	
	/**
	 * Static, so once found it is shared and reused. Null means not yet found.
	 */
	private static String logDirPath;
	
	private File configFileDir;

	/**
	 * Keyed by set name, such as core. initPropertySet replaces a whole entry at once.
	 */
	private Map<String, Properties> propertyMap = new HashMap<String, Properties>();

	/**
	 * Getter to the singleton instance
	 * 
	 * @return Singleton instance of the GSSProperties
	 */
	public static GlobalProperties getInstance() {
		if (instance == null) {
			instance = new GSSGlobalPropertiesImpl();
		}
		return instance;
	}

	/**
	 * Finds and returns the directory of the GSS log
	 * 
	 * @return the path of the directory containing the GSS log
	 */
	@SuppressWarnings("unchecked")
	public String getGSSLogPath() throws Exception {
		// Resolution runs only while nothing is cached. A failure throws, and the next call tries
		// again.
		if (logDirPath == null) {
			try {
				String logFilePath = null;
				// Under JBoss an existing gss.log.dir wins. Otherwise the folder becomes
				// JBOSS_HOME/server/default/log and is published as gss.log.dir so later readers
				// agree.
				if (GSSAppServer.getInstance().type() == GSSAppServer.Type.JBOSS) {
					if(System.getProperty("gss.log.dir") == null){ 	//$NON-NLS-1$
					    logDirPath = ConfigFinder.getEnvOrSystemVar("JBOSS_HOME") + "/server/default/log"; //$NON-NLS-1$ //$NON-NLS-2$
						System.setProperty("gss.log.dir",logDirPath); //$NON-NLS-1$
					}else{
						logDirPath = System.getProperty("gss.log.dir");	 //$NON-NLS-1$
					}	
				} else {
					//different appserver
					Logger rootLogger = Logger.getRootLogger();
					// On other servers the last root appender named FILE gives the log file. With
					// no such appender logFilePath stays null, new File throws, and the wrapped
					// Exception below is raised. If the file does not exist yet, null is returned
					// and a later call tries again.
					Enumeration<?> e = rootLogger.getAllAppenders();
					while(e.hasMoreElements()) {
						Appender a = (Appender)e.nextElement();
						if(a.getName().equals(FILE_APPENDER_NAME)) {
							logFilePath = ((FileAppender)a).getFile();
						}
					}
					File fp = new File(logFilePath);
					if(fp.exists()){
						//gss-log file exists
						logDirPath = fp.getParent();
					}
				}
				
			} catch (Exception e) {
				String msg = MessageFormat.format(res.getString("GSSGlobalProperties_011"), System.getProperty("gss.log.dir"),FILE_APPENDER_NAME);//$NON-NLS-1$ //$NON-NLS-2$
				log.error(msg);
				throw new Exception(msg, e);
			}
		}
		return logDirPath;
	}
	
	/**
	 * With app server name node1, a lookup of port returns port.node1 if that key exists, and
	 * otherwise port. The chosen value then has ${var.X} references substituted and is trimmed. A
	 * missing set or key, or a reference to an unset variable, throws inside the try, so the
	 * result is null.
	 */
	@Override
	public String getProperty(String propertySetName, String propertyName) {
		try {
			Properties p = propertyMap.get(propertySetName);
			String prop = p.getProperty(propertyName);

			String appServerName = GSSAppServer.getInstance().name();
			if (appServerName != null && !"".equals(appServerName)) { //$NON-NLS-1$
				String appServerPropName = propertyName + "." //$NON-NLS-1$
						+ appServerName;
				if (p.containsKey(appServerPropName)) {
					prop = p.getProperty(appServerPropName);
				}
			}

			prop = checkForEnvVariable(prop);

			return prop == null ? null : prop.trim();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Utility method to check if the configuration properties contain any environment variables
	 * Looks for strings within the value of the form ${var.*} and replaces each
	 * with the matching environment or system variable value.
	 * @param prop the value to check
	 * @return the returned property value with any environment variables replaced
	 */
	private String checkForEnvVariable(String prop) {
		// The variable name may hold only letters, underscore and hyphen, so ${var.GSS_HOME}
		// matches but ${var.gss.home} does not.
		String findString = "\\$\\{var.([A-Za-z_-]+?)\\}"; //$NON-NLS-1$
		String patternString = ".*" + findString + ".*"; //$NON-NLS-1$//$NON-NLS-2$
		if(Pattern.matches(patternString, prop)){
			//string contains regex patter
			Pattern pattern = Pattern.compile(findString);
			Matcher matcher = pattern.matcher(prop);
			// Each match replaces the first remaining ${var...} occurrence in prop, in the order
			// found in the original value. For example, ${var.GSS_HOME}/data becomes the GSS_HOME
			// value followed by /data. quoteReplacement keeps any $ or backslash in the value
			// literal.
			while(matcher.find()){
				String envVar = matcher.group(1);
				String envPath = ConfigFinder.getEnvOrSystemVar(envVar);
				prop = prop.replaceFirst(findString, Matcher.quoteReplacement(envPath));
			}
		}
		return prop;
	}

	@Override
	public String getProperty(String propertySetName, String propertyName,
			String dfault) {
		// The default applies whenever getProperty gives null, which includes every failure it
		// swallowed.
		String prop = getProperty(propertySetName, propertyName);
		if (prop == null)
			prop = dfault;
		return prop;
	}

	@Override
	public String getBasicProperty(String propertySetName, String propertyName) {
		try {
			Properties p = propertyMap.get(propertySetName);
			String prop = p.getProperty(propertyName);
			return prop == null ? null : prop.trim();
		} catch (Exception e) {
			return null;
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Map<String, String> getPropertySet(String propertySetName) {
		// Returns a copy, so changes to the map do not reach the stored set. An unknown set gives
		// an empty map.
		Map<String, String> pMap = new HashMap<String, String>();
		if (propertyMap.containsKey(propertySetName)) {
			Properties p = propertyMap.get(propertySetName);
			Iterator it = p.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry e = (Map.Entry) it.next();
				pMap.put((String) e.getKey(), (String) e.getValue());
			}
		}
		return pMap;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Map<String, String> getPropertySubSet(String propertySetName,
			String prefix) {
		Map<String, String> pMap = new HashMap<String, String>();
		if (propertyMap.containsKey(propertySetName)) {
			Properties p = propertyMap.get(propertySetName);
			Iterator it = p.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry e = (Map.Entry) it.next();
				// The prefix match is case-sensitive, and values are copied raw without
				// substitution or trimming.
				if (((String) e.getKey()).startsWith(prefix)) {
					pMap.put((String) e.getKey(), (String) e.getValue());
				}
			}
		}
		return pMap;
	}

	@Override
	public void initPropertySet(String propertySetName,
			String defaultProperties) {
		// The defaults resource is loaded before the config file. A missing defaults resource is
		// only logged, and a missing config file is only warned about, so the set is registered
		// even if it is empty. An existing set of the same name is replaced.
		ChainedProperties pNew = new ChainedProperties();
		if (defaultProperties != null) {
			try {
				InputStream is = getClass().getResourceAsStream(
						defaultProperties);
				try {
					pNew.load(is);
				} finally {
					if (is != null) is.close();
				}
				log.info(MessageFormat.format(res
						.getString("GSSGlobalProperties_006"), //$NON-NLS-1$
						propertySetName, defaultProperties));
			} catch (Exception e) {
				log.info(MessageFormat.format(res
						.getString("GSSGlobalProperties_007"), //$NON-NLS-1$
						propertySetName, defaultProperties));
			}
		}
		String fn = "gss-" + propertySetName + FILE_EXTENSION; //$NON-NLS-1$
		try {
			pNew.load(ConfigFinder.getConfigFile(fn));
			log.info(MessageFormat.format(
					res.getString("GSSGlobalProperties_008"), propertySetName, //$NON-NLS-1$
					fn));
		} catch (IOException e) {
			log.warn(MessageFormat.format(res
					.getString("GSSGlobalProperties_009"), //$NON-NLS-1$
					propertySetName, fn));
		}

		propertyMap.put(propertySetName, pNew);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void persistProperties() {
		try {
			configFileDir = ConfigFinder.getResolvedConfDir();
		} catch (IOException e) {
			log.error(e.getMessage());
		}
		Iterator it = propertyMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry me = (Map.Entry) it.next();
			String name = (String) me.getKey();
			Properties p = (Properties) me.getValue();
			persistPropertyFile(name, p);
		}
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public String printAllProperties() {
		Iterator it = propertyMap.entrySet().iterator();
		StringBuffer sb = new StringBuffer();
		while (it.hasNext()) {
			Map.Entry me = (Map.Entry) it.next();
			sb.append("\nPropertySet: " + me.getKey() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
			Properties p = (Properties) me.getValue();
			Set entries = p.entrySet();
			Iterator i = entries.iterator();
			while (i.hasNext()) {
				Map.Entry entry = (Map.Entry) i.next();
				sb.append(entry.getKey() + "=" + entry.getValue() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return sb.toString();
	}

	@Override
	public Boolean propertyExists(String propertySetName, String propertyName) {
		try {
			return propertyMap.get(propertySetName).containsKey(propertyName);
		} catch (Exception e) {
			return Boolean.FALSE;
		}
	}

	@Override
	public Boolean propertySetExists(String propertySetName) {
		return propertyMap.containsKey(propertySetName);
	}

	@Override
	public void setProperty(String propertySetName, String propertyName,
			String value) {
		try {
			// A set first created here is a plain Properties with no defaults and no file behind
			// it.
			if (!propertyMap.containsKey(propertySetName)) {
				propertyMap.put(propertySetName, new Properties());
			}
			propertyMap.get(propertySetName).setProperty(propertyName, value);
		} catch (Exception e) {
			log.error(MessageFormat
					.format(res.getString("GSSGlobalProperties_001"), //$NON-NLS-1$
							propertySetName, propertyName, value));
		}
	}

	private void persistPropertyFile(String name, Properties props) {
		// Writes nothing unless persistProperties found the config folder. Set core goes to
		// configFileDir/gss-core.properties with a Last Updated header, and write failures are
		// logged at info level only.
		if (configFileDir != null && configFileDir.exists()) {
			try {
				String fileName = configFileDir.getPath() + File.separator
						+ "gss-" + name + FILE_EXTENSION; //$NON-NLS-1$
				FileOutputStream fos = new FileOutputStream(fileName);
				try {
					props.store(fos, "Last Updated: " + (new Date()).toString()); //$NON-NLS-1$
				} finally {
					fos.close();
				}
				log.info(MessageFormat.format(
						res.getString("GSSGlobalProperties_003"), name, //$NON-NLS-1$
						fileName));
			} catch (Exception e) {
				log.info(MessageFormat.format(
						res.getString("GSSGlobalProperties_004"), name)); //$NON-NLS-1$
			}
		}
	}
}
