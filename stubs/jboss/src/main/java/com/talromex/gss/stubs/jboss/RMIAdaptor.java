/*
 * STAND-IN: part of the plain JBoss stand-in (see JBossStub), not JBoss itself.
 */
package com.talromex.gss.stubs.jboss;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * What the stand-in binds at jmx/rmi/RMIAdaptor: as in JBoss, a serializable
 * MBeanServerConnection, not a whole MBeanServer, that forwards each call,
 * through a JMX connector, to the MBean server of the stand-in process.
 */
public final class RMIAdaptor implements InvocationHandler, Serializable {

	private static final long serialVersionUID = 1L;

	private final String address;

	private transient MBeanServerConnection connection;

	private RMIAdaptor(String address) {
		this.address = address;
	}

	/**
	 * @param address - the address of the stand-in's JMX connector server
	 * @return an MBeanServerConnection that forwards to the server at that address
	 */
	public static MBeanServerConnection create(String address) {
		return (MBeanServerConnection) Proxy.newProxyInstance(RMIAdaptor.class.getClassLoader(),
				new Class<?>[] {MBeanServerConnection.class}, new RMIAdaptor(address));
	}

	public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			return method.invoke(this, args);
		}
		if (connection == null) {
			connection = JMXConnectorFactory.connect(new JMXServiceURL(address)).getMBeanServerConnection();
		}
		try {
			return method.invoke(connection, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
