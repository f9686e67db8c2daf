package com.belnovio.aux.base;

/**
 * Read-only contract over the attributes of a comprobante, its emisor and receptor, its complement
 * and its addenda. Subclasses map each accessor to their version's XML names.
 */
public abstract class NodeAccessors extends NamespaceNode {

    public NodeAccessors(String version) {
        super(version);
    }

    public abstract String getSerie();

    public abstract String getFolio();

    public abstract String getFecha();

    public abstract String getSello();

    public abstract String getFormaPago();

    public abstract String getNoCertificado();

    public abstract String getCertificado();

    public abstract String getCondicionesDePago();

    public abstract String getSubTotal();

    public abstract String getDescuento();

    public abstract String getMoneda();

    public abstract String getTipoCambio();

    public abstract String getTotal();

    public abstract String getTipoDeComprobante();

    public abstract String getMetodoPago();

    public abstract String getLugarExpedicion();

    public abstract PairNode getEmisor();

    public abstract PairNode getReceptor();

    public abstract ComplementBase getComplemento();

    public abstract PairNode getEmisorNode();

    public abstract PairNode getReceptorNode();

    public abstract ComplementBase getComplement();

    public abstract ChildrenHolder getAddendaNode();
}
