/*
 * Reports a fixed servlet name and ServletContext, and has no init parameters.
 */
package com.belnovio.cofac.connector;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

class WebsocketServletConfig implements ServletConfig {

	final String servletName;
	final ServletContext servletContext;
	final WebServer owner;

	WebsocketServletConfig(WebServer owner, final String servletName, final ServletContext servletContext) {
		this.owner = owner;
		this.servletName = servletName;
		this.servletContext = servletContext;
	}

	@Override public String getServletName() {
		return servletName;
	}

	@Override public ServletContext getServletContext() {
		return servletContext;
	}

	/**
	 * Returns null rather than an empty Enumeration, so a caller that iterates without a null
	 * check throws NullPointerException.
	 */
	@Override public Enumeration<String> getInitParameterNames() {
		return null;
	}

	@Override public String getInitParameter(String name) {
		return null;
	}
}
