package com.talromex.gss.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Properties that can be loaded one source after another, each later source
 * overriding the values of the earlier ones.
 *
 */
public class ChainedProperties extends Properties {

	private static final long serialVersionUID = 1L;

	/**
	 * Loads the properties held in a file on top of those already held.
	 *
	 * @param file - the properties file to read
	 * @throws IOException - if the file cannot be read
	 */
	public void load(File file) throws IOException {
		InputStream is = new FileInputStream(file);
		try {
			load(is);
		} finally {
			is.close();
		}
	}
}
