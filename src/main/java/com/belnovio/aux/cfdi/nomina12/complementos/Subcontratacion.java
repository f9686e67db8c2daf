/*
 * Converts a nomina12:SubContratacion element with two required attributes, RfcLabora and
 * PorcentajeTiempo. writeXml appends the element under the given parent. readFrom fills both
 * fields from a node and returns this instance for chaining.
 */
package com.belnovio.aux.cfdi.nomina12.complementos;

import org.jsoup.nodes.Element;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

public class Subcontratacion extends XmlNode {

    String rfcLabora;
    String porcentajeTiempo;

    public String getRfcLabora() {
        return rfcLabora;
    }

    public void setRfcLabora(String rfcLabora) {
        this.rfcLabora = rfcLabora;
    }

    public String getPorcentajeTiempo() {
        return porcentajeTiempo;
    }

    public void setPorcentajeTiempo(String porcentajeTiempo) {
        this.porcentajeTiempo = porcentajeTiempo;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null)
            throw new RuntimeException("Elemento parent es nulo para SubcontratacionNomina12");
        // The tag uses a capital C and does not match the class name; readFrom does not check the
        // tag, so the caller that selects the node must use this same spelling.
        final Element node = parent.appendElement("nomina12:SubContratacion");
        writeRequiredAttr(node, "RfcLabora", getRfcLabora());
        writeRequiredAttr(node, "PorcentajeTiempo", getPorcentajeTiempo());
    }

    public Subcontratacion readFrom(final Element node) {
        setRfcLabora(readRequiredAttr(node, "RfcLabora"));
        setPorcentajeTiempo(readRequiredAttr(node, "PorcentajeTiempo"));
        return this;
    }

    @Override
    public XmlReadable readXml(final Element node) {
        return readFrom(node);
    }
}
