package com.talromex.gss.examples;

import com.talromex.gss.util.ConfigFinder;
import com.talromex.gss.util.GSSGlobalPropertiesImpl;
import com.talromex.gss.util.GlobalProperties;

/**
 * Example of the GSS property sets: loads the core set of a GSS installation,
 * reads some of its properties, sets the ones given and saves the set back.
 *
 * Usage: PropertiesExample GSS_HOME [name=value ...]
 */
public final class PropertiesExample {

	private PropertiesExample() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: PropertiesExample GSS_HOME [name=value ...]"); //$NON-NLS-1$
			System.exit(2);
		}
		System.setProperty("gss.home", args[0]); //$NON-NLS-1$
		System.out.println("Configuration folder: " + ConfigFinder.getResolvedConfDir()); //$NON-NLS-1$

		GlobalProperties props = GSSGlobalPropertiesImpl.getInstance();
		props.initPropertySet("core", "/core-defaults.properties"); //$NON-NLS-1$ //$NON-NLS-2$
		for (String name : new String[] {"gss.example.greeting", "gss.example.timeout", "gss.example.data.dir", "gss.example.port"}) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			System.out.println(name + " = " + props.getProperty("core", name)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		System.out.println("gss.example.missing = " + props.getProperty("core", "gss.example.missing", "(default)")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			props.setProperty("core", args[i].substring(0, eq), args[i].substring(eq + 1)); //$NON-NLS-1$
		}
		props.persistProperties();
		System.out.println(props.printAllProperties());
		System.out.println("GSS log folder: " + ((GSSGlobalPropertiesImpl) props).getGSSLogPath()); //$NON-NLS-1$
	}
}
