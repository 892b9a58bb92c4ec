/*
 * Locates configuration folders and files for the application. Two folders are resolved lazily and
 * cached in static fields. The core folder sits under the home directory or is derived from the
 * JBoss home URL. The optional override folder comes from GSS_CONF_DIR or from a classpath package
 * named by gss.conf.pkg. getConfigFile and listFileNames consult the override first and fall back
 * to the core folder, and getEnvOrSystemVar supplies the name lookup used by both resolutions.
 */
package com.talromex.gss.util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class provides the functionality used to find configuration files within the GSS.
 * It expects GSS_HOME to be defined either as an environment or system property.
 *
 */
public final class ConfigFinder
{
    public static final String CORE_RESOURCES = "/com/talromex/gss/core/resources/"; //$NON-NLS-1$
    public static final String HOME_ENV = "GSS_HOME"; //$NON-NLS-1$
    public static final String CONF_DIR_ENV = "GSS_CONF_DIR"; //$NON-NLS-1$

	private static String pathFromHome = "config"; //$NON-NLS-1$
	private static String jbossDirProp = "jboss.home.url"; //$NON-NLS-1$
	private static String jbossPrefix = "-jboss"; //$NON-NLS-1$
	private static String confPkgProp = "gss.conf.pkg"; //$NON-NLS-1$
	private static String backstopPkgPath = CORE_RESOURCES;
	
	/**
	 * Cached override folder. It is null before resolution, and once confDirNeedsResolution is
	 * false a null value means there is no override.
	 */
	private static volatile File confDir = null;
	/**
	 * Cleared only after a resolution that threw nothing, so a null confDir is not resolved again.
	 * An IOException leaves it true, and the next call retries.
	 */
	private static volatile boolean confDirNeedsResolution = true;
	/**
	 * Guards the first resolution of both cached folders.
	 */
	private static Object lock = new Object();
	private static volatile File coreConfDir = null;

	private static Logger log = Logger.getLogger(ConfigFinder.class);
	private static ResourceBundle res = ResourceBundle.getBundle("com.talromex.gss.connector.resources.ResourceAdapterBundle"); //$NON-NLS-1$

	/**
	 * Prevent anyone creating one of these
	 */
	private ConfigFinder()
	{
	}

    /**
     * Return the file requested from the resolved configuration folder
     * (GSS_CONF_DIR or gss.conf.pkg), falling back to the core configuration
     * folder (GSS_HOME/config).
     *
     * @param name - the name of the file required
     * @return File handle to the required file
     * @throws IOException - if file cannot be found in core install or in GSS_CONF_DIR
     */
	public static File getConfigFile(String name) throws IOException
	{
	    // With no override, cDir is null and the core folder is the only one tried.
	    File cDir = getConfDir();

		File cFile = new File(cDir, name);
		if (cDir == null || !cFile.exists())
		{
		    cDir = getCoreConfDir();
		    cFile = new File(cDir, name);
		    // The message reports the core folder, the last place searched.
		    if (!cFile.exists()) {
                log.info(MessageFormat.format(res.getString("ConfigFinder.7"), name, cDir)); //$NON-NLS-1$
                throw new IOException(MessageFormat.format(res.getString("ConfigFinder.7"), name, cDir)); //$NON-NLS-1$
            }
		}

		return cFile;
	}


	/**
	 * Collect the names of the files in the core configuration folder and,
	 * if defined, the resolved configuration folder that match the filter,
	 * without duplication.
	 *
	 * @param filter - a filename filter to use when adding names to the set
	 * @return the set of matching file names
	 */
	public static Collection<String> listFileNames(FilenameFilter filter)
	{
	    Set<String> names = new HashSet<String>();
	    try {
	        // Core names go in first, and the set keeps a name found in both folders only once.
	        // A folder missing on disk lists as null and adds nothing.
	        String[] coreNames = getCoreConfDir().list(filter);
	        if (coreNames != null)
	            Collections.addAll(names,coreNames);
	        // getConfDir is called twice here but resolves only once, because its result is
	        // cached.
	        if (getConfDir() != null) {
    	        String[] confNames = getConfDir().list(filter);
    	        if (confNames != null)
    	            Collections.addAll(names,confNames);
	        }
	    } catch (IOException e) {
	        log.error(MessageFormat.format(res.getString("ConfigFinder.8"), e.getMessage())); //$NON-NLS-1$
	    }
	    return names;
	}

	/**
	 * Return the resolved configuration folder to be used. Will be either
	 * the <code>GSS_CONF_DIR</code> folder, if it exists, or the core
	 * configuration folder.
	 *
	 * If you aren't interested in which location to use consider using
	 * <code>listFileNames</code> instead. If you have a particular
	 * file you want, use getConfigFile();
	 *
	 * @return - a File object pointing to the location to use
	 * @throws IOException if no existing configuration folder can be found
	 */
	public static File getResolvedConfDir() throws IOException{
	    // An override that is set but absent on disk is ignored in favour of the core folder.
	    File cDir = getConfDir();
	    if( cDir == null || !cDir.exists())
	    {
	        cDir = getCoreConfDir();
	        if (!cDir.exists()) {
	            log.info(MessageFormat.format(res.getString("ConfigFinder.10"), cDir)); //$NON-NLS-1$
	            throw new IOException(MessageFormat.format(res.getString("ConfigFinder.10"), cDir)); //$NON-NLS-1$
	        }
	    }
	    return cDir;
	}

	/**
	 * Derives the core folder once and caches it, and later calls return the cache without
	 * locking. GSS_HOME, read first as system property gss.home, gives home/config directly.
	 */
	static File getCoreConfDir() throws IOException{
        if (coreConfDir == null)
        {
            synchronized (lock) {
                String home = getEnvOrSystemVar(HOME_ENV);
                if (home != null)
                {
                    coreConfDir = new File(home, pathFromHome);
                }
                else
                {
                    //HOME not found so derive it from the JBoss home URL
                    String jbossUrlS = System.getProperty(jbossDirProp);
                    // Without GSS_HOME the folder is placed beside the JBoss folder. For
                    // jboss.home.url file:/opt/x/mygeo-jboss the name mygeo-jboss gives mygeo, so
                    // the result is /opt/x/mygeo-jboss/../mygeo/config. A name lacking -jboss uses
                    // geospatial_server instead.
                    if (jbossUrlS != null && jbossUrlS.trim().length() > 0)
                    {
                        try {
                            URL jbossUrl = new URL(jbossUrlS);

                            /* We want to end up with a folder like this:
                             *
                             * <installPath>/<geoName>/config
                             *
                             * We assume that whatever precedes '-jboss'
                             * in the jboss root folder is the geo name.
                             * If '-jboss' not present assume default.
                             */
                            File jbossDir = new File(jbossUrl.toURI());
                            String jbossDirName = jbossDir.getName();
                            String geoName = "geospatial_server"; // $NON-NLS-1$
                            if(jbossDirName.indexOf(jbossPrefix) != -1) {
                                geoName = jbossDirName.substring(0, jbossDirName.indexOf(jbossPrefix));
                            }
                            File installDir = new File(jbossDir,"..");
                            File geoDir = new File(installDir,geoName);
                            coreConfDir = new File(geoDir,pathFromHome);
                        }catch (Exception e) {
                            log.error(MessageFormat.format(res.getString("ConfigFinder.3"),e.getMessage()),e); //$NON-NLS-1$
                        }
                    }
                }

                // Null here means neither GSS_HOME nor a usable jboss.home.url was found. Nothing
                // is cached, so the next call tries again.
                if (coreConfDir == null)
                {
                    log.error(res.getString("ConfigFinder.4")); //$NON-NLS-1$
                    throw new IOException(res.getString("ConfigFinder.4")); //$NON-NLS-1$
                }
            }
        }

        return coreConfDir;
	}

	/**
	 * Resolve the location of the gss-config folder the first time it is needed.
	 *
	 * GSS_CONF_DIR, as environment or system variable, is used first. Otherwise
	 * the system property gss.conf.pkg may name a resource package to use.
	 *
	 * @return - The File object to use or null meaning use the core
	 *           configuration location.
	 * @throws IOException if gss.conf.pkg names the backstop package or
	 *           cannot be resolved.
	 */
	private static File getConfDir() throws IOException
	{
	    // Skipped entirely once confDirNeedsResolution is false, so later calls return the cached
	    // value without reading the environment.
	    if (confDir == null && confDirNeedsResolution)
	    {
	        synchronized (lock) {
	            // GSS_CONF_DIR wins over gss.conf.pkg. Whether the folder exists is not checked
	            // here; getResolvedConfDir does that.
	            if (getEnvOrSystemVar(CONF_DIR_ENV) != null)
	            {
	                confDir = new File(getEnvOrSystemVar(CONF_DIR_ENV));
	            }
	            else if (System.getProperty(confPkgProp) != null && System.getProperty(confPkgProp).length() > 0)
	            {
	                // The package may not be the core resources package itself, and naming it
	                // raises an IOException.
	                if (System.getProperty(confPkgProp).equals(backstopPkgPath)) {
	                    log.error(MessageFormat.format(res.getString("ConfigFinder.6"), System.getProperty(confPkgProp))); //$NON-NLS-1$
	                    throw new IOException(MessageFormat.format(res.getString("ConfigFinder.6"), System.getProperty(confPkgProp))); //$NON-NLS-1$
                    }
	                // The package is found as a classpath resource and turned into a File, which
	                // works only for resources on the file system and not, for example, inside a
	                // jar. Any failure, including a missing resource, becomes an IOException.
	                try {
	                    //try to get a File object for the folder specified in confPkg
	                    confDir = new File(ConfigFinder.class.getResource(System.getProperty(confPkgProp)).toURI());
	                }
	                catch (Exception e) {
	                    log.error(MessageFormat.format(res.getString("ConfigFinder.0"),System.getProperty(confPkgProp)),e); //$NON-NLS-1$
	                    throw new IOException(MessageFormat.format(res.getString("ConfigFinder.0"),System.getProperty(confPkgProp))); //$NON-NLS-1$
	                }
	            }
	            // Reached only when no exception escaped, so from here on a null confDir means
	            // there is no override.
	            confDirNeedsResolution = false;
	        }
	    }
	    return confDir;
	}

    /**
	 * Get a system property or environment variable.
	 * The name is first looked up as a system property in lowercase with
	 * underscores replaced by dots, e.g. <i>gss.home</i>; if not found it is
	 * looked up as an environment variable in uppercase with dots replaced
	 * by underscores, e.g. <i>GSS_HOME</i>.
	 *
	 * @param name to look for
	 * @return String with sys property or env variable, or null if not set or blank.
	 */
	public static String getEnvOrSystemVar(String name)
	{
	    // For example, GSS_CONF_DIR is tried first as system property gss.conf.dir and then as
	    // environment variable GSS_CONF_DIR.
	    String sysVar = name.toLowerCase().replace('_', '.');
	    String value = System.getProperties().getProperty(sysVar);
	    if (value == null) {
	        String envVar = name.toUpperCase().replace('.', '_');
	        value = System.getenv(envVar);
	    }
        // A blank value counts as unset, so callers fall through to their next source.
        return ((value == null) || (value.trim().length() == 0)) ? null : value;
	}

}
