/*
 * Converts the optional nomina12:Emisor element, made of three optional attributes and an optional
 * nested EntidadSNCF. writeXml omits the element entirely when no field is set. Otherwise it
 * writes the attributes and then lets EntidadSncf append its own child. readFrom reads the
 * attributes, builds an EntidadSncf only when one is present, and returns this instance.
 */
package com.belnovio.aux.cfdi.nomina12.complementos;

import org.jsoup.nodes.Element;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

public class Emisor extends XmlNode {

    String curp;
    String registroPatronal;
    String rfcPatronOrigen;
    EntidadSncf entidadSncf;

    public String getCurp() {
        return curp;
    }

    public void setCurp(String curp) {
        this.curp = curp;
    }

    public String getRegistroPatronal() {
        return registroPatronal;
    }

    public void setRegistroPatronal(String registroPatronal) {
        this.registroPatronal = registroPatronal;
    }

    public String getRfcPatronOrigen() {
        return rfcPatronOrigen;
    }

    public void setRfcPatronOrigen(String rfcPatronOrigen) {
        this.rfcPatronOrigen = rfcPatronOrigen;
    }

    public EntidadSncf getEntidadSncf() {
        return entidadSncf;
    }

    public void setEntidadSncf(EntidadSncf entidadSncf) {
        this.entidadSncf = entidadSncf;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null)
            throw new RuntimeException("Elemento parent es nulo para EmisorNomina12");
        // An emisor without any data is left out of the document
        if (getCurp() == null && getRegistroPatronal() == null && getRfcPatronOrigen() == null && getEntidadSncf() == null)
            return;
        // Only null counts as missing in the check above, so an empty-string Curp still produces
        // an Emisor element.
        final Element node = parent.appendElement("nomina12:Emisor");
        writeOptionalAttr(node, "Curp", getCurp());
        writeOptionalAttr(node, "RegistroPatronal", getRegistroPatronal());
        writeOptionalAttr(node, "RfcPatronOrigen", getRfcPatronOrigen());
        if (getEntidadSncf() != null)
            getEntidadSncf().writeXml(node);
    }

    public Emisor readFrom(final Element node) {
        setCurp(readOptionalAttr(node, "Curp"));
        setRegistroPatronal(readOptionalAttr(node, "RegistroPatronal"));
        setRfcPatronOrigen(readOptionalAttr(node, "RfcPatronOrigen"));
        // first() returns null when the selection is empty, and only the first match is used if
        // there are several; when none is found, the field keeps its earlier value.
        Element entidadSncf = node.select("nomina12|EntidadSNCF").first();
        if (entidadSncf != null)
            setEntidadSncf(new EntidadSncf().readFrom(entidadSncf));
        return this;
    }

    @Override
    public XmlReadable readXml(final Element node) {
        return readFrom(node);
    }
}
