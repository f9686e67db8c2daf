/*
 * Maps one XML element to three string fields and back. writeXml appends the element under a given
 * jsoup parent and writes the fixed version and the three values as required attributes. readXml
 * and parseElement fill the same fields from an element's attributes. Values stay as text, and
 * nothing here checks number or date formats.
 */
package com.belnovio.aux.retencionpago.enajenacionacciones;

import com.belnovio.aux.base.VersionedElement;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class EnajenacionDeAcciones extends VersionedElement {
    public static final String VERSION = "1.0";
    public static final String NAME = "enajenaciondeacciones";
    public static final String NAMESPACE = "http://www.sat.gob.mx/esquemas/retencionpago/1/enajenaciondeacciones";
    public static final String SCHEMA_LOCATION =
            "http://www.sat.gob.mx/esquemas/retencionpago/1/enajenaciondeacciones/enajenaciondeacciones.xsd";

    String contratoIntermediacion;

    String ganancia;

    String perdida;

    public EnajenacionDeAcciones() {
        super(VERSION);
    }

    public String getContratoIntermediacion() {
        return contratoIntermediacion;
    }

    public void setContratoIntermediacion(String contratoIntermediacion) {
        this.contratoIntermediacion = contratoIntermediacion;
    }

    public String getGanancia() {
        return ganancia;
    }

    public void setGanancia(String ganancia) {
        this.ganancia = ganancia;
    }

    public String getPerdida() {
        return perdida;
    }

    public void setPerdida(String perdida) {
        this.perdida = perdida;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null)
            throw new RuntimeException("Elemento parent es nulo para EnajenacionDeAccionesRET10");

        // The prefix is part of the literal tag name; nothing in this class declares it against
        // NAMESPACE.
        Element e =  parent.appendElement("enajenaciondeacciones:EnajenaciondeAcciones");
        writeRequiredAttr(e, "Version", getVersion());
        writeRequiredAttr(e, "ContratoIntermediacion", getContratoIntermediacion());
        writeRequiredAttr(e, "Ganancia", getGanancia());
        writeRequiredAttr(e, "Perdida", getPerdida());
    }

    /**
     * Returns this, so a new instance can be built and filled in one expression. Version is not
     * read from the node; the instance keeps what its constructor passed up. An absent attribute
     * comes back from jsoup as an empty string, not null.
     */
    public EnajenacionDeAcciones parseElement(Element node) {
        setContratoIntermediacion(node.attr("ContratoIntermediacion"));
        setGanancia(node.attr("Ganancia"));
        setPerdida(node.attr("Perdida"));

        return this;
    }

    @Override
    public XmlReadable readXml(Element node) {
        return parseElement(node);
    }
}
