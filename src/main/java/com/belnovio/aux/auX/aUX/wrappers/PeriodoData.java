/*
 * Gives one version-neutral view of a single withheld tax, copied either from a version 1.0
 * ImpuestoRetenidoXml or from a version 2.0 ImpuestoRetenido. Values are copied once at
 * construction, so later changes to the source node are not seen. The constructors are
 * package-private, so instances are built within this package, as RetencionView.getImpuestos does.
 */
package com.belnovio.aux.auX.aUX.wrappers;

import com.belnovio.aux.auX.aUX.retenciones.ImpuestoRetenidoXml;
import com.belnovio.aux.retenciones.v20.ImpuestoRetenido;

/**
 * One withheld tax. The getters do not match the field names: getBase reads periodo, getImpuesto
 * ejercicio, getMontoRet mes, getTipoPagoRet tipo.
 */
public class PeriodoData {
    String periodo;
    String ejercicio;
    String mes;
    String tipo;

    PeriodoData(ImpuestoRetenidoXml node) {
        this.setBase(node.getBaseRet());
        this.setImpuesto(node.getImpuesto());
        this.setMontoRet(node.getMontoRet());
        this.setTipoPagoRet(node.getTipoPagoRet());
    }

    /**
     * The version 2.0 names differ: base, tax, amount and payment type come from getBaseRetencion,
     * getImpuestoRetenido, getMontoRetenido and getTipoPago.
     */
    PeriodoData(ImpuestoRetenido node) {
        this.setBase(node.getBaseRetencion());
        this.setImpuesto(node.getImpuestoRetenido());
        this.setMontoRet(node.getMontoRetenido());
        this.setTipoPagoRet(node.getTipoPago());
    }


    public String getBase() {
        return periodo;
    }

    public void setBase(String periodo) {
        this.periodo = periodo;
    }

    public String getImpuesto() {
        return ejercicio;
    }

    public void setImpuesto(String ejercicio) {
        this.ejercicio = ejercicio;
    }

    public String getMontoRet() {
        return mes;
    }

    public void setMontoRet(String mes) {
        this.mes = mes;
    }

    public String getTipoPagoRet() {
        return tipo;
    }

    public void setTipoPagoRet(String value) {
        this.tipo = value;
    }
}
