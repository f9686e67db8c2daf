/*
 * A session event that carries the authentication that just logged in, returned by SecurityEvent's
 * getAuthentication.
 */
package com.belnovio.cofac.spring.events;

import org.springframework.security.core.Authentication;

/**
 * Published once the authentication is in the security context and the session has started.
 */
public class LoginEvent extends SecurityEvent {

	public LoginEvent(Authentication authentication) {
		super(authentication);
	}
}
