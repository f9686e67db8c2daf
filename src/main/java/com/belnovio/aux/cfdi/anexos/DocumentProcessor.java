/*
 * A contract for a step that takes a Comprobante and a jsoup Document, may use the HTTP client,
 * and returns a Document.
 */
package com.belnovio.aux.cfdi.anexos;

import com.belnovio.aux.auX.AUx.impuestos.Comprobante;

import org.jsoup.nodes.Document;

public interface DocumentProcessor {
    Document process(Comprobante comprobante, HttpClientApi httpClient, Document document);
}
