/*
 * Spring application event that carries nothing except its source object.
 */
package com.belnovio.cofac.event;

import org.springframework.context.ApplicationEvent;

public class AuthEvent extends ApplicationEvent {
	public AuthEvent(Object source) {
		super(source);
	}
}
