/*
 * A callback that receives each redirect request RedirectTracker builds.
 */
package com.belnovio.aux.cfdi.anexos;

import org.apache.http.client.methods.HttpUriRequest;

public interface RedirectListener {
    void onRedirect(HttpUriRequest request);
}
