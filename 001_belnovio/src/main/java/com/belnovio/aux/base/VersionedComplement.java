package com.belnovio.aux.base;

/**
 * Namespaced complement whose first attribute can also be set from outside.
 */
public abstract class VersionedComplement extends NamespaceNode {

    public VersionedComplement(String version) {
        super(version);
    }

    public abstract String getAttribute1();

    public abstract void setAttribute1(String attribute1);

    public abstract String getAttribute2();

    public abstract String getAttribute3();

    public abstract String getAttribute4();

    public abstract String getAttribute5();
}
