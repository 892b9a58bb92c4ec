/*
 * STAND-IN: part of the plain JBoss stand-in (see JBossStub), not JBoss itself.
 */
package com.talromex.gss.stubs.jboss;

/**
 * The system properties service, registered as jboss:name=SystemProperties,type=Service.
 */
public class SystemProperties implements SystemPropertiesMBean {

	public String set(String name, String value) {
		String old = System.setProperty(name, value);
		System.out.println("[jboss stand-in] system property " + name + " = " + value); //$NON-NLS-1$ //$NON-NLS-2$
		return old;
	}
}
