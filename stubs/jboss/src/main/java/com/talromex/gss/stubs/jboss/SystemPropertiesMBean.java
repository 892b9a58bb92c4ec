/*
 * STAND-IN: part of the plain JBoss stand-in (see JBossStub), not JBoss itself.
 */
package com.talromex.gss.stubs.jboss;

/**
 * Management interface of the stand-in's system properties service.
 */
public interface SystemPropertiesMBean {

	/**
	 * Sets a system property of this JVM.
	 *
	 * @return the old value, or null
	 */
	String set(String name, String value);
}
