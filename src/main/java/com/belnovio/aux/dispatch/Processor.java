package com.belnovio.aux.dispatch;

import java.util.Map;

import com.belnovio.aux.base.InvoiceNode;
import com.belnovio.aux.base.NodeAccessors;

/**
 * Cancels stamped documents, with the cancellation reason and the UUID that substitutes them.
 */
public interface Processor {

    /** Cancels a CFDI. */
    Event cancel(NodeAccessors cfdi, String motive, String substitution, Map<String, Object> cerKeyMap);

    /** Cancels a retenciones document. */
    Event cancelRetenciones(InvoiceNode retenciones, String motive, String substitution, Map<String, Object> cerKeyMap);

    /** Returns the cancellation acknowledgement of a UUID, in Base64. */
    String getCancelAcuse(String uuid);
}
