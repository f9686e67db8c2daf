/*
 * Maps one Cuenta element of the AuxiliarCtas report to a Java object and back, using jsoup
 * elements. The four account attributes are kept as plain strings. The nested DetalleAux elements
 * become AuxiliarCuentaDetalle objects held in detalles. AuxiliarCuentas calls writeXml while it
 * writes its root, and calls parse for each Cuenta element it matches.
 */
package com.belnovio.aux.Aux.aux.auxiliar;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;

/**
 * Contabilidad electrónica 1.3
 *
 */
public class AuxiliarCuenta extends XmlNode {

    String numCta;
    String desCta;
    String saldoIni;
    String saldoFin;
    /**
     * Null until parse or setDetalles runs, and writeXml loops over it directly, so it must be
     * set, even to an empty list, before writing.
     */
    List<AuxiliarCuentaDetalle> detalles;

    public String getNumCta() {
        return numCta;
    }

    public void setNumCta(String numCta) {
        this.numCta = numCta;
    }

    public String getDesCta() {
        return desCta;
    }

    public void setDesCta(String desCta) {
        this.desCta = desCta;
    }

    public String getSaldoIni() {
        return saldoIni;
    }

    public void setSaldoIni(String saldoIni) {
        this.saldoIni = saldoIni;
    }

    public String getSaldoFin() {
        return saldoFin;
    }

    public void setSaldoFin(String saldoFin) {
        this.saldoFin = saldoFin;
    }

    public List<AuxiliarCuentaDetalle> getDetalles() {
        return detalles;
    }

    public void setDetalles(List<AuxiliarCuentaDetalle> detalles) {
        this.detalles = detalles;
    }

    @Override
    public void writeXml(Element parent) {
        if (parent == null) {
            throw new RuntimeException(
                    "Elemento parent es nulo para AuxiliarCuenta13");
        }

        // The tag reuses the report's prefix, so an account is written as AuxiliarCtas:Cuenta
        // under the element passed in.
        Element root = parent.appendElement(
                AuxiliarCuentas.PREFIX + ":Cuenta");

        writeRequiredAttr(root, "NumCta", getNumCta());
        writeRequiredAttr(root, "DesCta", getDesCta());
        writeRequiredAttr(root, "SaldoIni", getSaldoIni());
        writeRequiredAttr(root, "SaldoFin", getSaldoFin());

        //Detalles
        for (AuxiliarCuentaDetalle p : getDetalles()) {
            p.writeXml(root);
        }
    }

    public AuxiliarCuenta parse(Element producto) {
        setNumCta(readRequiredAttr(producto, "NumCta"));
        setDesCta(readRequiredAttr(producto, "DesCta"));
        setSaldoIni(readRequiredAttr(producto, "SaldoIni"));
        setSaldoFin(readRequiredAttr(producto, "SaldoFin"));

        // A fresh list replaces any earlier one, so parsing twice into the same object does not
        // keep details from the first parse.
        setDetalles(new ArrayList<>());
        // jsoup's ns|tag syntax matches the prefixed tag AuxiliarCtas:DetalleAux among all
        // descendants, not only direct children.
        for (Element pq : producto.select("AuxiliarCtas|DetalleAux")) {
            getDetalles().add(new AuxiliarCuentaDetalle().parse(pq));
        }

        return this;
    }

    @Override
    public XmlReadable readXml(Element parent) {
        return parse(parent);
    }
}
