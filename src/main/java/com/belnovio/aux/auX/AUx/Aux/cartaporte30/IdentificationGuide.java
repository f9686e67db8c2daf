/*
 * Carries one cartaporte30:GuiasIdentificacion record of three string values and converts it to
 * and from XML. writeXml appends the element under the given parent and sets
 * NumeroGuiaIdentificacion, DescripGuiaIdentificacion and PesoGuiaIdentificacion. parse reads the
 * same three names back, and all three go through the required helpers on both sides.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte30;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class IdentificationGuide extends XmlNode {
    String identificationNumber;
    String description;
    String weight;

    public String getIdentificationNumber() {
        return identificationNumber;
    }

    public void setIdentificationNumber(String identificationNumber) {
        this.identificationNumber = identificationNumber;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    @Override
    public void writeXml(Element parent) {
        Element element = parent;
        // A null parent is rejected with a message naming this element, before appendElement would
        // be called on null.
        if (element == null) {
            throw new RuntimeException("Elemento parent es nulo para GuiasIdentificacionCartaPorte30");
        }
        element = element.appendElement("cartaporte30:GuiasIdentificacion");
        writeRequiredAttr(element, "NumeroGuiaIdentificacion", getIdentificationNumber());
        writeRequiredAttr(element, "DescripGuiaIdentificacion", getDescription());
        writeRequiredAttr(element, "PesoGuiaIdentificacion", getWeight());
    }

    /**
     * Fills this instance in place and returns it, so a caller can build and populate a guide in
     * one expression.
     */
    public IdentificationGuide parse(Element parent) {
        setIdentificationNumber(readRequiredAttr(parent, "NumeroGuiaIdentificacion"));
        setDescription(readRequiredAttr(parent, "DescripGuiaIdentificacion"));
        setWeight(readRequiredAttr(parent, "PesoGuiaIdentificacion"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element parent) {
        return parse(parent);
    }
}
