/*
 * Stores a version string set once by the constructor, with no setter.
 */
package com.belnovio.aux.base;

public abstract class VersionedElement extends XmlNode {

    String version;

    protected VersionedElement(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
