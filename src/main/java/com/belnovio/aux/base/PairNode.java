package com.belnovio.aux.base;

/**
 * RFC and name of a party; subclasses define their XML names and serialization.
 */
public abstract class PairNode extends XmlNode {

    public abstract String getRfc();

    public abstract String getNombre();
}
