/*
 * Supplies a servlet name and context to a servlet set up alongside WebServer, with no init
 * parameters.
 */
package com.belnovio.cofac.connection;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

class ServletConfigImpl implements ServletConfig {
	
	final String servletName;
	final ServletContext context;
	final WebServer host;

	ServletConfigImpl(WebServer h, String name, ServletContext c) {
		host = h;
		servletName = name;
		context = c;
	}

	@Override
	public String getServletName() { return servletName; }

	@Override
	public ServletContext getServletContext() { return context; }

	/**
	 * Returns null rather than an empty enumeration, so callers must check for null before
	 * iterating.
	 */
	@Override
	public Enumeration<String> getInitParameterNames() { return null; }

	@Override
	public String getInitParameter(String name) { return null; }
	
}
