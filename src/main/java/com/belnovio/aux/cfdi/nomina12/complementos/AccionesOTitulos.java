/*
 * Converts a nomina12:AccionesOTitulos element to and from two string fields, ValorMercado and
 * PrecioAlOtorgarse. writeXml appends a new child under the given parent and passes both values to
 * the required-attribute helper. readFrom fills the same two fields from an element and returns
 * this instance, so Percepcion can create and fill it in one expression.
 */
package com.belnovio.aux.cfdi.nomina12.complementos;

import org.jsoup.nodes.Element;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

public class AccionesOTitulos extends XmlNode {

    String valorMercado;
    String precioAlOtorgarse;

    public String getValorMercado() {
        return valorMercado;
    }

    public void setValorMercado(String valorMercado) {
        this.valorMercado = valorMercado;
    }

    public String getPrecioAlOtorgarse() {
        return precioAlOtorgarse;
    }

    public void setPrecioAlOtorgarse(String precioAlOtorgarse) {
        this.precioAlOtorgarse = precioAlOtorgarse;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null)
            throw new RuntimeException("Elemento parent es nulo para SubcontratacionNomina12CFDI");
        // appendElement adds a new child on every call, so writing twice under one parent gives
        // two sibling elements.
        final Element node = parent.appendElement("nomina12:AccionesOTitulos");
        writeRequiredAttr(node, "ValorMercado", getValorMercado());
        writeRequiredAttr(node, "PrecioAlOtorgarse", getPrecioAlOtorgarse());
    }

    public AccionesOTitulos readFrom(final Element node) {
        setValorMercado(readRequiredAttr(node, "ValorMercado"));
        setPrecioAlOtorgarse(readRequiredAttr(node, "PrecioAlOtorgarse"));
        return this;
    }

    @Override
    public XmlReadable readXml(final Element node) {
        return readFrom(node);
    }

}
