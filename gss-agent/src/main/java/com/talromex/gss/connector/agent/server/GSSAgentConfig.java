/*
 * Holds a parsed XML configuration tree and answers attribute lookups from it for the agent, the
 * server link and each connection. Agent settings are attributes on the root element and server
 * settings are attributes on its server child. Connection settings come from a connection element
 * chosen by port, and when that lookup yields null they are taken from the default_connection
 * element instead. Lookups report failure as null or as a shortened list rather than throwing,
 * except where a malformed number escapes as NumberFormatException.
 */
package com.talromex.gss.connector.agent.server;

import com.talromex.gss.connector.agent.AgentException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.DOMOutputter;
import org.jdom.xpath.XPath;

public class GSSAgentConfig {

	private Element rootElement;
	private ResourceBundle res;

	public GSSAgentConfig(Reader file) throws AgentException {
		res = ResourceBundle.getBundle("com.talromex.gss.connector.resources.ResourceAdapterBundle");
		try {
			// Parsing to validate the file
			SAXBuilder parser = new SAXBuilder(true);
			parser.setFeature("http://apache.org/xml/features/validation/schema", true);
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", "gssagent.xsd"); //$NON-NLS-1$ //$NON-NLS-2$
			rootElement = parser.build(file).getRootElement();
		} catch (JDOMException j) {
			throw new AgentException(res.getString("GSSAgent_017"), j);
		} catch (IOException i) {
			throw new AgentException(res.getString("GSSAgent_018"), i);
		}
	}

	public GSSAgentConfig(InputStream is) throws AgentException {
		res = ResourceBundle.getBundle("com.talromex.gss.connector.resources.ResourceAdapterBundle");
		try {
			// Unlike the Reader constructor, this one does not validate against the schema.
			SAXBuilder parser = new SAXBuilder();
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			rootElement = parser.build(is).getRootElement();
		} catch (JDOMException j) {
			throw new AgentException(res.getString("GSSAgent_017"), j);
		} catch (IOException i) {
			throw new AgentException(res.getString("GSSAgent_018"), i);
		}
	}

	public String getAgentProperty(String propertyName) {
		// Return attribute from agent element
		return rootElement.getAttributeValue(propertyName);
	}

	public String getServerProperty(String propertyName) {
		// Return attribute from server element
		try {
			// A missing server element throws NullPointerException here, which becomes null.
			return rootElement.getChild("server").getAttributeValue(propertyName);
		} catch (Exception e) {
			return null;
		}
	}

	// Resolves the connection element for a port, or the default connection
	// element when port is null
	@SuppressWarnings("unchecked")
	private Element getConnectionElement(Integer port) {
		try {
			XPath p = null;
			if (port == null)
				p = XPath.newInstance("./default_connection");
			else {
				// The match compares attribute text, so port 4001 becomes
				// ./connection[@port='4001'] and only matches an attribute written exactly as
				// 4001.
				String portStr = "@port='" + port + "'";
				p = XPath.newInstance("./connection[" + portStr + "]");
			}
			if (p == null)
				return null;

			return (Element) p.selectSingleNode(rootElement);
		} catch (Exception e) {
			return null;
		}

	}

	public String getStringConnectionProperty(Integer port, String propertyName) {
		try {
			// toString turns a missing attribute, as well as a missing element, into
			// NullPointerException, which sends the lookup to default_connection.
			return getConnectionElement(port).getAttributeValue(propertyName).toString();
		} catch (NullPointerException npe1) {
			try {
				return getConnectionElement(null).getAttributeValue(propertyName);
			} catch (Exception e) {
				return null;
			}
		}
	}

	public Integer getIntegerConnectionProperty(Integer port, String propertyName) {
		try {
			// Integer.decode throws NullPointerException for a missing value, which triggers the
			// default lookup. A malformed value throws NumberFormatException, which is not caught
			// here and reaches the caller.
			return Integer.decode(getConnectionElement(port).getAttributeValue(propertyName));
		} catch (NullPointerException npe1) {
			try {
				return Integer.decode(getConnectionElement(null).getAttributeValue(propertyName));
			} catch (Exception e) {
				return null;
			}
		}
	}

	public Long getLongConnectionProperty(Integer port, String propertyName) {
		try {
			return Long.decode(getConnectionElement(port).getAttributeValue(propertyName));
		} catch (NullPointerException npe1) {
			try {
				return Long.decode(getConnectionElement(null).getAttributeValue(propertyName));
			} catch (Exception e) {
				return null;
			}
		}
	}

	public Boolean getBooleanConnectionProperty(Integer port, String propertyName) {
		try {
			// Forced because Boolean.valueOf(null) would return false instead of falling back. A
			// default_connection lacking the attribute does give false, while a missing
			// default_connection gives null.
			if (getConnectionElement(port).getAttributeValue(propertyName) == null)
				throw new NullPointerException();
			return Boolean.valueOf(getConnectionElement(port).getAttributeValue(propertyName));
		} catch (NullPointerException npe1) {
			try {
				return Boolean.valueOf(getConnectionElement(null).getAttributeValue(propertyName));
			} catch (Exception e) {
				return null;
			}
		}
	}

	@SuppressWarnings("unchecked")
	public List<Integer> getConnectionPorts() {
		List<Integer> conns = new ArrayList<Integer>();
		try {
			XPath p = XPath.newInstance("./connection");
			List l = p.selectNodes(rootElement);
			for (int i = 0; i < l.size(); i++) {
				Element e = (Element) l.get(i);
				if (e != null) {
					// decode accepts hex and octal forms, so "010" yields 8. An undecodable port
					// aborts the loop, and only the ports read before it are returned.
					conns.add(Integer.decode(e.getAttributeValue("port")));
				}
			}
		} catch (Exception e) {
			// Return the list collected so far
		}
		return conns;
	}

	@SuppressWarnings("unchecked")
	public List<String> getConnectionNames() {
		List<String> names = new ArrayList<String>();
		try {
			XPath p = XPath.newInstance("./connection");
			List l = p.selectNodes(rootElement);
			for (int i = 0; i < l.size(); i++) {
				Element e = (Element) l.get(i);
				if (e != null) {
					String connectionName = e.getAttributeValue("name");
					// Blank or missing names become "-" so this list keeps one entry per
					// connection element.
					if (connectionName != null && connectionName.trim().length() > 0)
						names.add(connectionName);	
					else
						names.add("-");
				}
			}
		} catch (Exception e) {
			// Return the list collected so far
		}
		return names;
	}

	public org.w3c.dom.Element getLog4jConfig() {
		try {
			// Converts the whole document to W3C DOM and takes the first log4j configuration
			// element at any depth. item(0) is null when there is none, and the agent then refuses
			// to start.
			return (org.w3c.dom.Element) new DOMOutputter().output(rootElement.getDocument()).getDocumentElement()
					.getElementsByTagNameNS("http://jakarta.apache.org/log4j/", "configuration").item(0);
		} catch (JDOMException e) {
			return null;
		}
	}
}
