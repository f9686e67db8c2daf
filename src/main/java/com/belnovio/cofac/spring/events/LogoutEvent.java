/*
 * Marks a logout. Listeners read the ended authentication through getAuthentication, which casts
 * the event source.
 */
package com.belnovio.cofac.spring.events;

import org.springframework.security.core.Authentication;

/**
 * Published when the session ends; the source is the authentication that was logged out.
 */
public class LogoutEvent extends SecurityEvent {

	public LogoutEvent(Authentication authentication) {
		super(authentication);
	}
}
