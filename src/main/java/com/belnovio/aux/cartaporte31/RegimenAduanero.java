/*
 * Holds one customs regime code as text and maps it to the RegimenAduanero attribute of a
 * cartaporte31:RegimenAduaneroCCP element. It writes the element under a given parent and reads
 * the value back through fromElement, which readXml calls.
 */
package com.belnovio.aux.cartaporte31;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;
import org.jsoup.nodes.Element;

/**
 * 3.1 Régimen aduanero de las mercancías.
 */
public class RegimenAduanero extends XmlNode {

    String regimenAduanero; // required

    public String getRegimenAduanero() { return regimenAduanero; }
    public void setRegimenAduanero(String regimenAduanero) { this.regimenAduanero = regimenAduanero; }

    @Override
    public void writeXml(Element parent) {
        if (parent == null) throw new RuntimeException("Elemento parent es nulo para RegimenAduaneroCCPCartaPorte31");
        // Each call appends a new element, so several regimes are written by calling writeXml once
        // per instance on the same parent.
        Element e = parent.appendElement("cartaporte31:RegimenAduaneroCCP");
        writeRequiredAttr(e, "RegimenAduanero", getRegimenAduanero());
    }

    public RegimenAduanero fromElement(Element element) {
        setRegimenAduanero(readRequiredAttr(element, "RegimenAduanero"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        return fromElement(element);
    }
}
