/*
 * Converts one nomina12:Deduccion element to and from four string attributes, all sent through the
 * required-attribute helpers. writeXml appends the element under the parent it is given. readFrom
 * overwrites all four fields from a node and returns this instance. Deducciones writes and reads
 * one such object for each entry in its list.
 */
package com.belnovio.aux.cfdi.nomina12.complementos;

import org.jsoup.nodes.Element;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

public class Deduccion extends XmlNode {
    String tipoDeduccion;
    String clave;
    String concepto;
    String importe;

    public String getTipoDeduccion() {
        return tipoDeduccion;
    }

    public void setTipoDeduccion(String tipoDeduccion) {
        this.tipoDeduccion = tipoDeduccion;
    }

    public String getClave() {
        return clave;
    }

    public void setClave(String clave) {
        this.clave = clave;
    }

    public String getConcepto() {
        return concepto;
    }

    public void setConcepto(String concepto) {
        this.concepto = concepto;
    }

    public String getImporte() {
        return importe;
    }

    public void setImporte(String importe) {
        this.importe = importe;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null)
            throw new RuntimeException("Elemento parent es nulo para Deduccion12CFDI");
        final Element node = parent.appendElement("nomina12:Deduccion");
        writeRequiredAttr(node, "TipoDeduccion", getTipoDeduccion());
        writeRequiredAttr(node, "Clave", getClave());
        writeRequiredAttr(node, "Concepto", getConcepto());
        writeRequiredAttr(node, "Importe", getImporte());
    }

    /**
     * Each setter is called unconditionally, so a reused instance takes whatever the helper
     * returns for each name. Returning this lets Deducciones chain new
     * Deduccion().readFrom(concepto).
     */
    public Deduccion readFrom(final Element node) {
        setTipoDeduccion(readRequiredAttr(node, "TipoDeduccion"));
        setClave(readRequiredAttr(node, "Clave"));
        setConcepto(readRequiredAttr(node, "Concepto"));
        setImporte(readRequiredAttr(node, "Importe"));
        return this;
    }

    @Override
    public XmlReadable readXml(final Element node) {
        return readFrom(node);
    }

}
