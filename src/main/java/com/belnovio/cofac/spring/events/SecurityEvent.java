/*
 * Stores the Authentication as the source of the ApplicationEvent, and getAuthentication casts it
 * back.
 */
package com.belnovio.cofac.spring.events;

import org.springframework.context.ApplicationEvent;
import org.springframework.security.core.Authentication;

/**
 * Base of the session events; the source is the authentication the event is about.
 */
public abstract class SecurityEvent extends ApplicationEvent {

	public SecurityEvent(Authentication authentication) {
		super(authentication);
	}

	/**
	 * The cast always holds, because the only constructor takes an Authentication.
	 */
	public Authentication getAuthentication() {
		return (Authentication) getSource();
	}
}
