/*
 * Converts a nomina12:EntidadSNCF element, which has a required OrigenRecurso and an optional
 * MontoRecursoPropio. Emisor calls writeXml to nest it and calls readFrom when it finds the
 * element, using the returned instance.
 */
package com.belnovio.aux.cfdi.nomina12.complementos;

import org.jsoup.nodes.Element;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

public class EntidadSncf extends XmlNode {

    String origenRecurso;
    String montoRecursoPropio;

    public String getOrigenRecurso() {
        return origenRecurso;
    }

    public void setOrigenRecurso(String origenRecurso) {
        this.origenRecurso = origenRecurso;
    }

    public String getMontoRecursoPropio() {
        return montoRecursoPropio;
    }

    public void setMontoRecursoPropio(String montoRecursoPropio) {
        this.montoRecursoPropio = montoRecursoPropio;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null)
            throw new RuntimeException("Elemento parent es nulo para SncfNomina12CFDI");
        final Element node = parent.appendElement("nomina12:EntidadSNCF");
        writeRequiredAttr(node, "OrigenRecurso", getOrigenRecurso());
        // The required/optional split here is mirrored in readFrom, so a missing
        // MontoRecursoPropio is handled by the optional helper in both directions.
        writeOptionalAttr(node, "MontoRecursoPropio", getMontoRecursoPropio());
    }

    public EntidadSncf readFrom(final Element node) {
        setOrigenRecurso(readRequiredAttr(node, "OrigenRecurso"));
        setMontoRecursoPropio(readOptionalAttr(node, "MontoRecursoPropio"));
        return this;
    }

    @Override
    public XmlReadable readXml(final Element node) {
        return readFrom(node);
    }

}
