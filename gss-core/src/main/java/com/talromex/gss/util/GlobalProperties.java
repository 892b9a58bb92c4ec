package com.talromex.gss.util;

import java.util.Map;

/**
 * Named property sets shared across the GSS.
 *
 */
public interface GlobalProperties {

	/**
	 * @return the value of the property, with any per-appserver override and
	 *         ${var.X} references resolved, or null if not found
	 */
	String getProperty(String propertySetName, String propertyName);

	/**
	 * @return the value of the property, or dfault if not found
	 */
	String getProperty(String propertySetName, String propertyName, String dfault);

	/**
	 * @return the raw value of the property, or null if not found
	 */
	String getBasicProperty(String propertySetName, String propertyName);

	Map<String, String> getPropertySet(String propertySetName);

	Map<String, String> getPropertySubSet(String propertySetName, String prefix);

	/**
	 * Loads a property set from an optional defaults resource and then from
	 * its gss-&lt;name&gt;.properties configuration file.
	 */
	void initPropertySet(String propertySetName, String defaultProperties);

	/**
	 * Writes every property set back to its configuration file.
	 */
	void persistProperties();

	String printAllProperties();

	Boolean propertyExists(String propertySetName, String propertyName);

	Boolean propertySetExists(String propertySetName);

	void setProperty(String propertySetName, String propertyName, String value);
}
