/*
 * Converts a nomina12:JubilacionPensionRetiro element. It has three optional amount attributes,
 * TotalUnaExhibicion, TotalParcialidad and MontoDiario, and two required income attributes.
 * writeXml appends the element under the given parent. readFrom fills all five fields and returns
 * this instance. Percepciones writes this object after its Percepcion children, and when reading
 * it builds the object from the first matching descendant.
 */
package com.belnovio.aux.cfdi.nomina12.complementos;

import org.jsoup.nodes.Element;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

public class JubilacionPensionRetiro extends XmlNode {

    String totalUnaExhibicion;
    String totalParcialidad;
    String montoDiario;
    String ingresoAcumulable;
    String ingresoNoAcumulable;

    public String getTotalUnaExhibicion() {
        return totalUnaExhibicion;
    }

    public void setTotalUnaExhibicion(String totalUnaExhibicion) {
        this.totalUnaExhibicion = totalUnaExhibicion;
    }

    public String getTotalParcialidad() {
        return totalParcialidad;
    }

    public void setTotalParcialidad(String totalParcialidad) {
        this.totalParcialidad = totalParcialidad;
    }

    public String getMontoDiario() {
        return montoDiario;
    }

    public void setMontoDiario(String montoDiario) {
        this.montoDiario = montoDiario;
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
            throw new RuntimeException("Elemento parent es nulo para Jubilacion12CFDI");
        final Element node = parent.appendElement("nomina12:JubilacionPensionRetiro");
        // These three amounts go through the optional helper, while IngresoAcumulable and
        // IngresoNoAcumulable below go through the required one; readFrom keeps the same split for
        // each name.
        writeOptionalAttr(node, "TotalUnaExhibicion", getTotalUnaExhibicion());
        writeOptionalAttr(node, "TotalParcialidad", getTotalParcialidad());
        writeOptionalAttr(node, "MontoDiario", getMontoDiario());
        writeRequiredAttr(node, "IngresoAcumulable", getIngresoAcumulable());
        writeRequiredAttr(node, "IngresoNoAcumulable", getIngresoNoAcumulable());
    }

    /**
     * All five setters run on every call, so a reused instance has each field replaced by whatever
     * the helper returns for that name.
     */
    public JubilacionPensionRetiro readFrom(final Element node) {
        setTotalUnaExhibicion(readOptionalAttr(node, "TotalUnaExhibicion"));
        setTotalParcialidad(readOptionalAttr(node, "TotalParcialidad"));
        setMontoDiario(readOptionalAttr(node, "MontoDiario"));
        setIngresoAcumulable(readRequiredAttr(node, "IngresoAcumulable"));
        setIngresoNoAcumulable(readRequiredAttr(node, "IngresoNoAcumulable"));
        return this;
    }

    @Override
    public XmlReadable readXml(final Element node) {
        return readFrom(node);
    }

}
