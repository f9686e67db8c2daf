package com.belnovio.aux.base;

/**
 * Two string values; subclasses define their XML names and serialization.
 */
public abstract class PairNode extends XmlNode {

    public abstract String getFirst();

    public abstract String getSecond();
}
