/*
 * Holds the period of a retention document, MesIni, MesFin and Ejerc, all kept as text, and maps
 * it to and from a retenciones:Periodo element with only MesIni required. readPeriodo fills this
 * instance and returns it.
 */
package com.belnovio.aux.auX.aUX.retenciones;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class PeriodoXml extends XmlNode {
    String mesIni;
    String mesFin;
    String ejercicio;

    public String getMesIni() {
        return mesIni;
    }

    public void setMesIni(String mesIni) {
        this.mesIni = mesIni;
    }

    public String getMesFin() {
        return mesFin;
    }

    public void setMesFin(String mesFin) {
        this.mesFin = mesFin;
    }

    public String getEjerc() {
        return ejercicio;
    }

    public void setEjerc(String ejercicio) {
        this.ejercicio = ejercicio;
    }

    @Override
    public void writeXml(Element parent) {
        if(parent == null) {
            throw new RuntimeException("Elemento parent es nulo para NacionalRET");
        }
        Element node = parent.appendElement("retenciones:Periodo");
        writeRequiredAttr(node,"MesIni",getMesIni());
        writeOptionalAttr(node,"MesFin",getMesFin());
        writeOptionalAttr(node,"Ejerc",getEjerc());
    }

    public PeriodoXml readPeriodo(Element parent) {
        // Unlike the optional fields of EmisorXml, nothing is trimmed here: a missing MesFin or
        // Ejerc is stored as the empty string from attr, not null.
        setMesIni(parent.attr("MesIni"));
        setMesFin(parent.attr("MesFin"));
        setEjerc(parent.attr("Ejerc"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element child) {
        return readPeriodo(child);
    }
}
