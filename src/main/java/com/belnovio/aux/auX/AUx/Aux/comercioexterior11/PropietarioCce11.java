/*
 * Models a cce11:Propietario with two attributes, NumRegIdTrib and ResidenciaFiscal, both handled
 * as required on write and on read. ComercioExterior11 appends one of these per list entry
 * directly under its complement element, and when parsing it creates one per matching element.
 */
package com.belnovio.aux.auX.AUx.Aux.comercioexterior11;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class PropietarioCce11 extends XmlNode {

    String numRegIdTrib;
    String residenciaFiscal;

    public String getNumRegIdTrib() {
        return this.numRegIdTrib;
    }

    public void setNumRegIdTrib(String numRegIdTrib) {
        this.numRegIdTrib = numRegIdTrib;
    }

    public String getResidenciaFiscal() {
        return this.residenciaFiscal;
    }

    public void setResidenciaFiscal(String residenciaFiscal) {
        this.residenciaFiscal = residenciaFiscal;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null)
            throw new RuntimeException("Elemento parent es nulo para PropietarioCce11");

        var ePropietario = parent.appendElement("cce11:Propietario");
        writeRequiredAttr(ePropietario, "NumRegIdTrib", getNumRegIdTrib());
        writeRequiredAttr(ePropietario, "ResidenciaFiscal", getResidenciaFiscal());
    }

    /**
     * Reads both values from the element's own attributes and returns this; no child elements are
     * involved.
     */
    public PropietarioCce11 parse(Element parent) {
        setNumRegIdTrib(readRequiredAttr(parent, "NumRegIdTrib"));
        setResidenciaFiscal(readRequiredAttr(parent, "ResidenciaFiscal"));

        return this;
    }

    @Override
    public XmlReadable readXml(Element e) {
        return this.parse(e);
    }
}
