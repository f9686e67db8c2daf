/*
 * Declares accessors only, with no fields of its own, so each concrete retenciones class supplies
 * every value. Namespace declarations come from NamespaceNode.
 */
package com.belnovio.aux.base;

/**
 * Read-only view of a retenciones document: its six main attributes, emisor, receptor and complement.
 */
public abstract class InvoiceNode extends NamespaceNode {
    /**
     * The version goes unchanged to NamespaceNode, whose constructor also starts empty namespace
     * and schema location maps.
     */
    public InvoiceNode(String version) {
        super(version);
    }

    public abstract String getFolioInterno();

    public abstract String getSello();

    public abstract String getNoCertificado();

    public abstract String getFechaExp();

    public abstract String getCveRetencion();

    public abstract String getDescRetencion();

    public abstract PairNode getEmisor();

    public abstract PairNode getReceptor();

    public abstract ComplementBase getComplemento();

    public abstract PairNode getEmisorNode();

    public abstract PairNode getReceptorNode();

    public abstract ComplementBase getComplement();
}
