/*
 * Spring ApplicationEvent that carries only the source object passed at construction.
 */
package com.belnovio.cofac.connection.events;

import org.springframework.context.ApplicationEvent;

public class AppEvent extends ApplicationEvent {
	public AppEvent(final Object src) {
		super(src);
	}
}
