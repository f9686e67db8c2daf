/*
 * Gives an authentication filter configured with this source a CofacWebAuthenticationDetails for
 * every request, so each Authentication carries the caller's enterprise id.
 */
package com.belnovio.cofac.spring.security;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;

public class CofacWebAuthenticationDetailsSource extends WebAuthenticationDetailsSource {

	@Override
	public WebAuthenticationDetails buildDetails(HttpServletRequest request) {
		return new CofacWebAuthenticationDetails(request);
	}
}
