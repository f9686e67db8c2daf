/*
 * Holds one DetalleAux entry of an account, with its five attributes kept as unparsed strings, and
 * converts it to and from a jsoup element. AuxiliarCuenta creates one of these for each DetalleAux
 * element it matches. It also calls writeXml on each one, with its own Cuenta element as the
 * parent.
 */
package com.belnovio.aux.Aux.aux.auxiliar;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

/**
 * Contabilidad electrónica 1.3
 *
 */
public class AuxiliarCuentaDetalle extends XmlNode {

    String fecha;
    String numUnIdenPol;
    String concepto;
    /**
     * Debe and Haber are stored as the text read or set, with no numeric parsing or check here.
     */
    String debe;
    String haber;

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getNumUnIdenPol() {
        return numUnIdenPol;
    }

    public void setNumUnIdenPol(String numUnIdenPol) {
        this.numUnIdenPol = numUnIdenPol;
    }

    public String getConcepto() {
        return concepto;
    }

    public void setConcepto(String concepto) {
        this.concepto = concepto;
    }

    public String getDebe() {
        return debe;
    }

    public void setDebe(String debe) {
        this.debe = debe;
    }

    public String getHaber() {
        return haber;
    }

    public void setHaber(String haber) {
        this.haber = haber;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null) {
            throw new RuntimeException(
                    "Elemento parent es nulo para AuxiliarCuentaDetalle13");
        }

        // The detail element goes under the Cuenta element passed in, and its prefix is taken from
        // AuxiliarCuentas.
        Element root = parent.appendElement(
                AuxiliarCuentas.PREFIX + ":DetalleAux");

        writeRequiredAttr(root, "Fecha", getFecha());
        writeRequiredAttr(root, "NumUnIdenPol", getNumUnIdenPol());
        writeRequiredAttr(root, "Concepto", getConcepto());
        writeRequiredAttr(root, "Debe", getDebe());
        writeRequiredAttr(root, "Haber", getHaber());
    }

    /**
     * Every attribute goes through readRequiredAttr, matching writeXml, which treats all five as
     * required. The same object is returned, so the caller can add it straight to its list.
     */
    public AuxiliarCuentaDetalle parse(Element producto) {
        setFecha(readRequiredAttr(producto, "Fecha"));
        setNumUnIdenPol(readRequiredAttr(producto, "NumUnIdenPol"));
        setConcepto(readRequiredAttr(producto, "Concepto"));
        setDebe(readRequiredAttr(producto, "Debe"));
        setHaber(readRequiredAttr(producto, "Haber"));
        return this;
    }

    @Override
    public XmlReadable readXml(Element parent) {
        return parse(parent);
    }
}
