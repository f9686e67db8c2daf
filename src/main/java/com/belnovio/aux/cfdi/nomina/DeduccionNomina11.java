/*
 * Maps one nomina:Deduccion element to five string fields and back. When parsing, Nomina11 builds
 * one instance per nomina:Deduccion found under nomina:Deducciones. When writing, it passes that
 * container to writeXml, so each deduction is appended as the container's child. Amounts stay as
 * text: nothing here converts ImporteGravado or ImporteExento to numbers or checks them against
 * the totals that Nomina11 carries.
 */
package com.belnovio.aux.cfdi.nomina;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class DeduccionNomina11 extends XmlNode {
    String tipoDeduccion;
    String clave;
    String concepto;
    String importeGravado;
    String importeExento;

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
     * Appends a new nomina:Deduccion child to the given parent and writes all five attributes in
     * the order below, which jsoup keeps as the output order. A null parent throws before anything
     * is appended.
     */
    @Override
    public void writeXml(Element element) {
        if (element == null ){
            throw new RuntimeException("Elemento parent es nulo para DeduccionNomina11");
        }
        Element deduccionElement = element.appendElement("nomina:Deduccion");
        writeRequiredAttr(deduccionElement,"TipoDeduccion",getTipoDeduccion());
        writeRequiredAttr(deduccionElement,"Clave",getClave());
        writeRequiredAttr(deduccionElement,"Concepto",getConcepto());
        writeRequiredAttr(deduccionElement,"ImporteGravado",getImporteGravado());
        writeRequiredAttr(deduccionElement,"ImporteExento",getImporteExento());
    }

    /**
     * Fills this instance from the element and returns it, so callers can chain new
     * DeduccionNomina11().parse(e). jsoup's attr returns an empty string rather than null for a
     * missing attribute, so an absent Clave is stored as "".
     */
    public DeduccionNomina11 parse(Element element){
        setTipoDeduccion(element.attr("TipoDeduccion"));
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
