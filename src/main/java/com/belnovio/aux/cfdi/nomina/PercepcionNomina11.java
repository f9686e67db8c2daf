/*
 * Maps one nomina:Percepcion element to five string fields and back. When parsing, Nomina11 builds
 * one instance per nomina:Percepcion under nomina:Percepciones. When writing, it hands that
 * container to writeXml so each perception becomes its child. ImporteGravado and ImporteExento
 * stay as text and are never summed into, or checked against, the container's totals.
 */
package com.belnovio.aux.cfdi.nomina;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class PercepcionNomina11 extends XmlNode {
    String tipoPercepcion;
    String clave;
    String concepto;
    String importeGravado;
    String importeExento;

    public String getTipoPercepcion() {
        return tipoPercepcion;
    }

    public void setTipoPercepcion(String tipoPercepcion) {
        this.tipoPercepcion = tipoPercepcion;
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

    public String getImporteGravado() {
        return importeGravado;
    }

    public void setImporteGravado(String importeGravado) {
        this.importeGravado = importeGravado;
    }

    public String getImporteExento() {
        return importeExento;
    }

    public void setImporteExento(String importeExento) {
        this.importeExento = importeExento;
    }

    /**
     * Appends a nomina:Percepcion child to the given parent and writes all five attributes through
     * writeRequiredAttr in the order shown. A null parent throws before anything is appended.
     */
    @Override
    public void writeXml(Element element) {
        if (element == null ){
            throw new RuntimeException("Elemento parent es nulo para PercepcionNomina11");
        }
        Element percepcionElement = element.appendElement("nomina:Percepcion");
        writeRequiredAttr(percepcionElement,"TipoPercepcion",getTipoPercepcion());
        writeRequiredAttr(percepcionElement,"Clave",getClave());
        writeRequiredAttr(percepcionElement,"Concepto",getConcepto());
        writeRequiredAttr(percepcionElement,"ImporteGravado",getImporteGravado());
        writeRequiredAttr(percepcionElement,"ImporteExento",getImporteExento());
    }

    /**
     * Fills this instance and returns it for chaining. jsoup's attr yields an empty string for a
     * missing attribute, so a parsed perception holds "" rather than null in any absent field.
     */
    public PercepcionNomina11 parse(Element element){
        setTipoPercepcion(element.attr("TipoPercepcion"));
        setClave(element.attr("Clave"));
        setConcepto(element.attr("Concepto"));
        setImporteGravado(element.attr("ImporteGravado"));
        setImporteExento(element.attr("ImporteExento"));
        return this;
    }

    /**
     * The XmlReadable entry point fills this same instance rather than creating a new one.
     */
    @Override
    public XmlReadable readXml(Element element) {
        return parse(element);
    }
}
