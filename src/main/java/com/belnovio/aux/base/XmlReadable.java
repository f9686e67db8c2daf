/*
 * Contract for filling an object from a jsoup element; shown implementations return themselves.
 */
package com.belnovio.aux.base;

import org.jsoup.nodes.Element;

public interface XmlReadable {

    XmlReadable readXml(Element parent);
}
