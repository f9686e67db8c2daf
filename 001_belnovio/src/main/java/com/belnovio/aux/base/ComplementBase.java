package com.belnovio.aux.base;

/**
 * ComplementoCFD overrides both accessors so that they always throw.
 */
public abstract class ComplementBase extends XmlNode {

    public abstract VersionedComplement getTfd();

    public abstract void setTfd(VersionedComplement tfd);
}
