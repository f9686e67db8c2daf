/*
 * Mirrors any XML element as a tree of generic nodes. loadFrom copies a jsoup element's tag, own
 * text, attributes and child elements into this node, building a new GenericNode for each child.
 * writeXml rebuilds the same shape under a parent element. Prefixes are split off tag and
 * attribute names on read and rejoined with a colon on write.
 */
package com.belnovio.aux.base;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.jsoup.nodes.Element;

public class GenericNode extends XmlNode {
    String prefix;
    String name;
    String text;
    /**
     * Each triple is prefix, local name and value; the prefix is null when the attribute had none.
     */
    List<Triple<String, String, String>> attributes;
    List<GenericNode> children;

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<Triple<String, String, String>> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<Triple<String, String, String>> attributes) {
        this.attributes = attributes;
    }

    public List<GenericNode> getChildren() {
        return children;
    }

    public void setChildren(List<GenericNode> children) {
        this.children = children;
    }

    @Override
    public void writeXml(Element parent) {
        // With prefix "cfdi" and name "Concepto" the tag becomes "cfdi:Concepto"; a null prefix
        // gives the bare name.
        Element element = parent.appendElement(
                getPrefix() != null ? getPrefix() + ":" + getName() : getName());

        if (getText() != null) {
            element.text(getText());
        }

        if (getAttributes() != null && getAttributes().size() > 0) {
            for (Triple<String, String, String> attr : getAttributes()) {
                String prefix = attr.getLeft();
                String key = attr.getMiddle();
                String value = attr.getRight();

                if (prefix != null) {
                    element.attr(prefix + ":" + key, value);
                } else {
                    element.attr(key, value);
                }
            }
        }

        // Children are written depth-first in list order, each appended under this element.
        if (getChildren() != null && getChildren().size() > 0) {
            for (GenericNode child : children) {
                child.writeXml(element);
            }
        }
    }

    public GenericNode loadFrom(Element element) {
        String tagName = element.nodeName();

        int idx = StringUtils.indexOf(tagName, ':');

        // Only a colon after the first character splits the tag: "cfdi:Emisor" gives prefix cfdi
        // and name Emisor, while a leading colon keeps the whole tag as the name.
        if (idx > 0) {
            prefix = StringUtils.substring(tagName, 0, idx);
            name = StringUtils.substring(tagName, idx + 1);
        } else {
            name = tagName;
        }

        // Whitespace-only text becomes null, so writeXml later skips it.
        text = StringUtils.trimToNull(element.ownText());

        // The attribute list stays null rather than empty when there are no attributes; the same
        // holds for children below.
        if (element.attributesSize() > 0) {
            attributes = element.attributes()
                    .asList()
                    .stream()
                    .map(a -> {
                                int idxA = StringUtils.indexOf(a.getKey(), ':');
                                if (idxA > 0) {
                                    return Triple.of(StringUtils.substring(a.getKey(), 0, idxA),
                                            StringUtils.substring(a.getKey(), idxA + 1), a.getValue());
                                } else {
                                    // With no colon idxA is -1, so the substring starts at 0 and
                                    // keeps the whole key; a colon at position 0 is dropped.
                                    return Triple.of((String) null, StringUtils.substring(a.getKey(), idxA + 1),
                                            a.getValue());
                                }
                            }
                    )
                    .collect(Collectors.toList());
        }

        if (element.childrenSize() > 0) {
            children = element.children()
                    .stream()
                    .map(e -> new GenericNode().loadFrom(e))
                    .collect(Collectors.toList());
        }

        return this;
    }

    @Override
    public XmlReadable readXml(Element parent) {
        // Treats the given element as this node itself, not as a container to search.
        return loadFrom(parent);
    }
}
