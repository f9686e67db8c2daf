/*
 * Holds a list of generic child nodes, null until set; subclasses still supply writeXml and
 * readXml.
 */
package com.belnovio.aux.base;

import java.util.List;

public abstract class ChildrenHolder extends XmlNode {
    List<GenericNode> children;

    public List<GenericNode> getChildren() {
        return children;
    }

    public void setChildren(List<GenericNode> children) {
        this.children = children;
    }
}
