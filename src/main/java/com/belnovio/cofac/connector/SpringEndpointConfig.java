/*
 * Describes one server websocket endpoint by the endpoint class and path it is given. It declares
 * no encoders, decoders, extensions, subprotocols or user properties. getConfigurator returns a
 * new SpringEndpointConfigurator built on the web application context each time it is called.
 */
package com.belnovio.cofac.connector;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.websocket.Decoder;
import javax.websocket.Encoder;
import javax.websocket.Extension;
import javax.websocket.server.ServerEndpointConfig;
import javax.websocket.server.ServerEndpointConfig.Configurator;

import org.springframework.web.context.WebApplicationContext;

public class SpringEndpointConfig implements ServerEndpointConfig {

	private final WebApplicationContext appContext;
	private final String path;
	private final Class<?> endpointClass;

	SpringEndpointConfig(final WebApplicationContext appContext, final Class<?> endpointClass, final String path) {
		this.appContext = appContext;
		this.endpointClass = endpointClass;
		this.path = path;
	}

	@Override public List<Class<? extends Encoder>> getEncoders() {
		return Collections.emptyList();
	}

	@Override public List<Class<? extends Decoder>> getDecoders() {
		return Collections.emptyList();
	}

	/**
	 * Collections.emptyMap is immutable, so putting a user property into this map throws
	 * UnsupportedOperationException.
	 */
	@Override public Map<String,Object> getUserProperties() {
		return Collections.emptyMap();
	}

	/**
	 * A new configurator is built per call; all of them share the same context.
	 */
	@Override public Configurator getConfigurator() {
		return new SpringEndpointConfigurator(appContext);
	}

	@Override public Class<?> getEndpointClass() {
		return endpointClass;
	}

	@Override public List<Extension> getExtensions() {
		return Collections.emptyList();
	}

	@Override public String getPath() {
		return path;
	}

	@Override public List<String> getSubprotocols() {
		return Collections.emptyList();
	}
}
