/*
 * Tracks namespace declarations for a versioned root element and writes them out. addNamespace
 * records prefix-to-URI pairs and, keyed by URI, schema locations. appendNamespaced writes these
 * as xmlns attributes plus one combined xsi:schemaLocation on a new child element. readNamespaces
 * fills the same maps from an element's attributes. Both maps keep insertion order, so output
 * follows the order of additions or of reading.
 */
package com.belnovio.aux.base;

import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Element;

public abstract class NamespaceNode extends VersionedElement {

    LinkedHashMap<String, String> namespaces;
    LinkedHashMap<String, String> schemaLocations;

    public NamespaceNode(String version) {
        super(version);

        namespaces = new LinkedHashMap<>();
        schemaLocations = new LinkedHashMap<>();
    }

    /**
     * Re-adding a prefix replaces its URI but keeps its first position; a null schemaLocation
     * leaves any earlier location for that URI in place.
     */
    public void addNamespace(String prefix, String uri, String schemaLocation) {
        namespaces.put(prefix, uri);

        if (schemaLocation != null) {
            schemaLocations.put(uri, schemaLocation);
        }
    }

    protected Element appendNamespaced(Element element, String tagName) {
        Element createElement = element.appendElement(tagName);

        if (namespaces.size() > 0) {
            StringBuilder builderSchemaLocation = new StringBuilder();

            for (String namespace : namespaces.keySet()) {
                String namespaceURI = namespaces.get(namespace);

                createElement.attr("xmlns:" + namespace, namespaceURI);

                if (schemaLocations.containsKey(namespaceURI)) {
                    String schemaLocation = schemaLocations.get(namespaceURI);

                    if (builderSchemaLocation.length() > 0) {
                        builderSchemaLocation.append(" ");
                    }

                    // Two namespaces with locations give "uriA locA uriB locB"; a namespace
                    // without a location adds only its xmlns attribute.
                    builderSchemaLocation.append(namespaceURI).append(" ").append(schemaLocation);
                }
            }

            if (builderSchemaLocation.length() > 0) {
                createElement.attr("xsi:schemaLocation", builderSchemaLocation.toString());
            }
        }

        return createElement;
    }

    protected void readNamespaces(Element parent) {
        for (Attribute attr : parent.attributes()) {
            if (StringUtils.startsWith(attr.getKey(), "xmlns:")) {
                // Six is the length of "xmlns:", so "xmlns:cfdi" yields the prefix cfdi.
                String prefix = StringUtils.substring(attr.getKey(), 6);

                namespaces.put(prefix, attr.getValue());
            } else if (StringUtils.equals(attr.getKey(), "xsi:schemaLocation")) {
                // StringUtils.split treats each character of " +" as a separator and drops empty
                // tokens, so runs of spaces produce no blank entries.
                String[] pairs = StringUtils.split(attr.getValue(), " +");

                // schemaLocation holds "namespace location" pairs
                if (pairs.length % 2 == 0) {
                    String namespaceURI = null;

                    // An odd token count discards the whole attribute; otherwise tokens alternate,
                    // so "A a B b" stores A to a and B to b.
                    for (int i = 0; i < pairs.length; i++) {
                        if (namespaceURI == null) {
                            namespaceURI = pairs[i];
                        } else {
                            schemaLocations.put(namespaceURI, pairs[i]);

                            namespaceURI = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes this node into the given element or document, as writeXml does.
     */
    public void writeTo(Element parent) {
        writeXml(parent);
    }

    public boolean hasNamespace(String namespace) {
        // Checks a prefix, not a URI.
        return namespaces.containsKey(namespace);
    }
}
