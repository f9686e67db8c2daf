package com.belnovio.aux.base;

/**
 * Read-only contract over sixteen string values, two pairs, a complement and a children holder.
 * Subclasses decide which XML name each generic accessor maps to.
 */
public abstract class NodeAccessors extends NamespaceNode {

    public NodeAccessors(String version) {
        super(version);
    }

    public abstract String getValue1();

    public abstract String getValue2();

    public abstract String getValue3();

    public abstract String getValue4();

    public abstract String getValue5();

    public abstract String getValue6();

    public abstract String getValue7();

    public abstract String getValue8();

    public abstract String getValue9();

    public abstract String getValue10();

    public abstract String getValue11();

    public abstract String getValue12();

    public abstract String getValue13();

    public abstract String getValue14();

    public abstract String getValue15();

    public abstract String getValue16();

    public abstract PairNode getPair1();

    public abstract PairNode getPair2();

    public abstract ComplementBase getComplement();

    public abstract ChildrenHolder getChildren();
}
