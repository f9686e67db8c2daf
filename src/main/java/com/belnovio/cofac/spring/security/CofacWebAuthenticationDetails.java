/*
 * Extends the standard web authentication details, such as the remote address and session id, with
 * the enterprise id taken from the Cofac-Enterprise request header.
 */
package com.belnovio.cofac.spring.security;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.web.authentication.WebAuthenticationDetails;

public class CofacWebAuthenticationDetails extends WebAuthenticationDetails {
    /**
     * Stays 0 when the header is absent or not a number.
     */
    int empresaId;

    public CofacWebAuthenticationDetails(HttpServletRequest request) {
        super(request);
        String headerEmpresaId = request.getHeader("Cofac-Enterprise");
        if (headerEmpresaId != null) {
            try {
                // A header value of "12" gives 12; "abc" prints a stack trace and leaves the id at
                // 0.
                empresaId = Integer.parseInt(headerEmpresaId);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    public int getEmpresaId() {
        return empresaId;
    }
}
