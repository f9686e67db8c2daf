/*
 * Declares the timbre accessors as abstract methods. The three camel-case getters only forward to
 * their uppercase-suffixed abstract versions, so subclasses implement just those.
 */
package com.belnovio.aux.base;

/**
 * Namespaced timbre fiscal digital whose UUID can also be set from outside.
 */
public abstract class VersionedComplement extends NamespaceNode {

    public VersionedComplement(String version) {
        super(version);
    }

    public abstract String getUuid();

    public abstract void setUuid(String uuid);

    public abstract String getFechaTimbrado();

    public abstract String getSelloCFD();

    public abstract String getNoCertificadoSAT();

    public abstract String getSelloSAT();

    /**
     * Returns whatever the subclass's getSelloCFD returns, including null.
     */
    public String getSelloCfd() {
        return getSelloCFD();
    }

    public String getNoCertificadoSat() {
        return getNoCertificadoSAT();
    }

    public String getSelloSat() {
        return getSelloSAT();
    }
}
