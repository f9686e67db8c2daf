/*
 * Maps one Cuenta element, with its account number, description, opening balance and closing
 * balance all as required String attributes. It holds a required inline list of DetalleAux
 * elements, each a Movimiento, written directly under the Cuenta in the AuxiliarCtas namespace.
 */
package com.belnovio.cofac.contabilidad.auxiliar;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;

public class CuentaAuxiliar {
    @Attribute(required = true, name = "NumCta")
    String numCta;

    @Attribute(required = true, name = "DesCta")
    String desCta;

    /**
     * Balances are Strings, so they appear in the XML exactly as given, with no numeric
     * formatting.
     */
    @Attribute(required = true, name = "SaldoIni")
    String saldoIni;

    @Attribute(required = true, name = "SaldoFin")
    String saldoFin;

    /**
     * inline = true leaves out a wrapper element, and required = true means a null list fails
     * serialization.
     */
    @ElementList(required = true, name = "DetalleAux", entry = "DetalleAux", inline = true)
    @Namespace(reference = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/AuxiliarCtas", prefix = "AuxiliarCtas")
    List<Movimiento> detalles;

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

    public List<Movimiento> getDetalles() {
        return detalles;
    }

    public void setDetalles(List<Movimiento> detalles) {
        this.detalles = detalles;
    }
}
