/*
 * Answers every endpoint request with a getBean lookup on the context given at construction.
 */
package com.belnovio.cofac.connector;

import javax.websocket.server.ServerEndpointConfig;

import org.springframework.web.context.WebApplicationContext;

/**
 * Hands the websocket container the endpoint bean from the Spring context instead of a new
 * instance, so the endpoint gets its Spring wiring and events.
 */
public class SpringEndpointConfigurator extends ServerEndpointConfig.Configurator {

	private final WebApplicationContext appContext;

	/**
	 * The constructor is package-private, so only code in this package can build the configurator
	 * with a context.
	 */
	SpringEndpointConfigurator(final WebApplicationContext appContext) {
		this.appContext = appContext;
	}

	@Override
	public <T> T getEndpointInstance(final Class<T> endpointClass) throws InstantiationException {
		// With a singleton bean, every websocket session gets the same endpoint object. A missing
		// bean raises Spring's runtime exception, not InstantiationException.
		return appContext.getBean(endpointClass);
	}
}
