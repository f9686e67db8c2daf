/*
 * Contract for appending an object's XML form under a given jsoup element.
 */
package com.belnovio.aux.base;

import org.jsoup.nodes.Element;

public interface XmlWritable {

    void writeXml(Element parent);
}
