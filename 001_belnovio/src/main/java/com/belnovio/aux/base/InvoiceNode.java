package com.belnovio.aux.base;

/**
 * Read-only view of a namespaced node exposing six attributes, two pairs and one complement.
 */
public abstract class InvoiceNode extends NamespaceNode {
    public InvoiceNode(String version) {
        super(version);
    }

    public abstract String getAttribute1();

    public abstract String getAttribute2();

    public abstract String getAttribute3();

    public abstract String getAttribute4();

    public abstract String getAttribute5();

    public abstract String getAttribute6();

    public abstract PairNode getPair1();

    public abstract PairNode getPair2();

    public abstract ComplementBase getComplement();
}
