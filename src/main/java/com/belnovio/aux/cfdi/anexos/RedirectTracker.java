/*
 * Follows redirects with Apache HttpClient's lax strategy and reports every redirect request it
 * builds to a listener before returning it.
 */
package com.belnovio.aux.cfdi.anexos;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.protocol.HttpContext;

public class RedirectTracker extends LaxRedirectStrategy {

    RedirectListener listener;

    public RedirectTracker(RedirectListener listener) {
        this.listener = listener;
    }

    @Override
    public HttpUriRequest getRedirect(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
        HttpUriRequest redirect = super.getRedirect(request, response, context);
        // The listener is called before the request is handed back, so it sees each hop in order;
        // a null listener given to the constructor throws NullPointerException here.
        listener.onRedirect(redirect);
        return redirect;
    }

}
