/*
 * Maps one nomina:Incapacidad element to three string fields and back. Nomina11 builds one
 * instance per nomina:Incapacidad under nomina:Incapacidades and writes each one into that
 * container through writeXml.
 */
package com.belnovio.aux.cfdi.nomina;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class IncapacidadNomina11 extends XmlNode {
    String diasIncapacidad;
    String tipoIncapacidad;
    String descuento;

    public String getDiasIncapacidad() {
        return diasIncapacidad;
    }

    public void setDiasIncapacidad(String diasIncapacidad) {
        this.diasIncapacidad = diasIncapacidad;
    }

    public String getTipoIncapacidad() {
        return tipoIncapacidad;
    }

    public void setTipoIncapacidad(String tipoIncapacidad) {
        this.tipoIncapacidad = tipoIncapacidad;
    }

    public String getDescuento() {
        return descuento;
    }

    public void setDescuento(String descuento) {
        this.descuento = descuento;
    }

    /**
     * Appends a nomina:Incapacidad child to the given parent. A null parent throws a
     * RuntimeException before anything is appended.
     */
    @Override
    public void writeXml(Element element) {
        if (element == null ){
            throw new RuntimeException("Elemento parent es nulo para IncapacidadNomina11");
        }
        Element incapacidadElement = element.appendElement("nomina:Incapacidad");
        writeRequiredAttr(incapacidadElement,"DiasIncapacidad",getDiasIncapacidad());
        writeRequiredAttr(incapacidadElement,"TipoIncapacidad",getTipoIncapacidad());
        writeRequiredAttr(incapacidadElement,"Descuento",getDescuento());
    }

    /**
     * Reads the three attributes straight from the element, so a missing DiasIncapacidad or
     * Descuento is stored as an empty string rather than null. Returns this so the call can be
     * chained.
     */
    public IncapacidadNomina11 parse(Element element){
        setDiasIncapacidad(element.attr("DiasIncapacidad"));
        setTipoIncapacidad(element.attr("TipoIncapacidad"));
        setDescuento(element.attr("Descuento"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element element) {
        return parse(element);
    }
}
