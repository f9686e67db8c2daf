package com.belnovio.aux.dispatch;

import java.util.Map;

import com.belnovio.aux.base.InvoiceNode;
import com.belnovio.aux.base.NodeAccessors;
import com.belnovio.aux.base.VersionedComplement;

/**
 * Stamps documents and answers with their timbre fiscal digital. The map carries the
 * certificate, key and password of the issuer.
 */
public interface Responder {

    /** Stamps a CFDI. */
    VersionedComplement stamp(NodeAccessors cfdi, Map<String, Object> cerKeyMap);

    /** Stamps the XML text of a CFDI of the given version. */
    VersionedComplement stampXml(String version, String xml, Map<String, Object> cerKeyMap);

    /** Stamps a retenciones document. */
    VersionedComplement stampRetenciones(InvoiceNode retenciones, Map<String, Object> cerKeyMap);

    /** Stamps the XML text of a retenciones document of the given version. */
    VersionedComplement stampRetencionesXml(String version, String xml, Map<String, Object> cerKeyMap);
}
