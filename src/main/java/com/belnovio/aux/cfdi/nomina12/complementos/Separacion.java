/*
 * Converts a nomina12:SeparacionIndemnizacion element with five required attributes. writeXml
 * appends the element under the given parent and writes TotalPagado, NumAñosServicio,
 * UltimoSueldoMensOrd, IngresoAcumulable and IngresoNoAcumulable. readFrom reads the same names
 * into the fields and returns this instance. Percepciones writes this object last among its
 * children and reads it from the first matching descendant.
 */
package com.belnovio.aux.cfdi.nomina12.complementos;

import org.jsoup.nodes.Element;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

public class Separacion extends XmlNode {

    String totalPagado;
    String anosServicio;
    String ultimoSueldoMensOrd;
    String ingresoAcumulable;
    String ingresoNoAcumulable;

    public String getTotalPagado() {
        return totalPagado;
    }

    public void setTotalPagado(String totalPagado) {
        this.totalPagado = totalPagado;
    }

    public String getAnosServicio() {
        return anosServicio;
    }

    public void setAnosServicio(String anosServicio) {
        this.anosServicio = anosServicio;
    }

    public String getUltimoSueldoMensOrd() {
        return ultimoSueldoMensOrd;
    }

    public void setUltimoSueldoMensOrd(String ultimoSueldoMensOrd) {
        this.ultimoSueldoMensOrd = ultimoSueldoMensOrd;
    }

    public String getIngresoAcumulable() {
        return ingresoAcumulable;
    }

    public void setIngresoAcumulable(String ingresoAcumulable) {
        this.ingresoAcumulable = ingresoAcumulable;
    }

    public String getIngresoNoAcumulable() {
        return ingresoNoAcumulable;
    }

    public void setIngresoNoAcumulable(String ingresoNoAcumulable) {
        this.ingresoNoAcumulable = ingresoNoAcumulable;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null)
            throw new RuntimeException("Elemento parent es nulo para Separacion12CFDI");
        // This element name differs from the class name and must match the selector Percepciones
        // uses when reading.
        final Element node = parent.appendElement("nomina12:SeparacionIndemnizacion");
        writeRequiredAttr(node, "TotalPagado", getTotalPagado());
        // The field anosServicio maps to the attribute NumAñosServicio, spelled with ñ; readFrom
        // reads the same spelling, so the two must change together.
        writeRequiredAttr(node, "NumAñosServicio", getAnosServicio());
        writeRequiredAttr(node, "UltimoSueldoMensOrd", getUltimoSueldoMensOrd());
        writeRequiredAttr(node, "IngresoAcumulable", getIngresoAcumulable());
        writeRequiredAttr(node, "IngresoNoAcumulable", getIngresoNoAcumulable());

    }

    /**
     * All five fields are overwritten on each call, so reading into a reused instance leaves
     * nothing from an earlier read.
     */
    public Separacion readFrom(final Element node) {
        setTotalPagado(readRequiredAttr(node, "TotalPagado"));
        setAnosServicio(readRequiredAttr(node, "NumAñosServicio"));
        setUltimoSueldoMensOrd(readRequiredAttr(node, "UltimoSueldoMensOrd"));
        setIngresoAcumulable(readRequiredAttr(node, "IngresoAcumulable"));
        setIngresoNoAcumulable(readRequiredAttr(node, "IngresoNoAcumulable"));
        return this;
    }

    @Override
    public XmlReadable readXml(final Element node) {
        return readFrom(node);
    }

}
