/*
 * Maps one DetalleAux movement with five required String attributes: date, policy identifier,
 * concept, debit and credit. Each value is written exactly as set, so the caller must supply the
 * formatted date and amounts.
 */
package com.belnovio.cofac.contabilidad.auxiliar;

import org.simpleframework.xml.Attribute;

public class Movimiento {

    @Attribute(required = true, name = "Fecha")
    String fecha;

    @Attribute(required = true, name = "NumUnIdenPol")
    String numUnIdenPol;

    @Attribute(required = true, name = "Concepto")
    String concepto;

    /**
     * Debe and Haber are both required, so a movement that has only a debit or only a credit still
     * needs the other side set, for example to "0".
     */
    @Attribute(required = true, name = "Debe")
    String debe;

    @Attribute(required = true, name = "Haber")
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
}
