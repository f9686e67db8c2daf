/*
 * A Spring Security user that also carries a display name.
 */
package com.belnovio.cofac.spring.security;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * A remote user: the account that signs in from a CoFac Remoto, with the name shown for it.
 */
public class RemotoUserDetails extends User {

	private final String name;

	public RemotoUserDetails(String username, String password, boolean enabled,
			Collection<? extends GrantedAuthority> authorities, String name) {
		// The three trues mark the account as not expired, with credentials not expired, and not
		// locked. Only enabled comes from the caller.
		super(username, password, enabled, true, true, true, authorities);
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
