/*
 * Describes one websocket server endpoint, its path and class, with no encoders, decoders,
 * extensions or subprotocols, and hands the container a Spring-aware configurator built from the
 * web application context.
 */
package com.belnovio.cofac.connection;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.websocket.Decoder;
import javax.websocket.Encoder;
import javax.websocket.Extension;
import javax.websocket.server.ServerEndpointConfig;

import org.springframework.web.context.WebApplicationContext;

public class EndpointConfigImpl implements ServerEndpointConfig {

	private final WebApplicationContext context;
	private final String path;
	private final Class<?> endpointClass;

	EndpointConfigImpl(WebApplicationContext c, Class<?> eClass, String p){
		context = c; endpointClass = eClass; path = p;
	}
	
	@Override public List<Class<? extends Encoder>> getEncoders() { return Collections.emptyList(); }
	@Override public List<Class<? extends Decoder>> getDecoders() { return Collections.emptyList(); }
	/**
	 * The empty map is immutable, so no user properties can be stored on this config.
	 */
	@Override public Map<String, Object> getUserProperties() { return Collections.emptyMap(); }
	/**
	 * A new configurator is created on every call, each wrapping the same context.
	 */
	@Override public ServerEndpointConfig.Configurator getConfigurator() { return new SpringEndpointConfigurator(context); }
	@Override public Class<?> getEndpointClass() { return endpointClass; }
	@Override public List<Extension> getExtensions() { return Collections.emptyList(); }
	@Override public String getPath() { return path; }
	@Override public List<String> getSubprotocols() { return Collections.emptyList(); }
}
