/*
 * Base for complement nodes exposing a timbre; getTfd delegates to getTimbre and shares its
 * behavior.
 */
package com.belnovio.aux.base;

public abstract class ComplementBase extends XmlNode {

    public abstract VersionedComplement getTimbre();

    public abstract void setTimbre(VersionedComplement timbre);

    /** The same timbre as getTimbre. */
    public VersionedComplement getTfd() {
        return getTimbre();
    }
}
