package com.belnovio.aux.auX.aUX.wrappers;

import com.belnovio.aux.auX.aUX.retenciones.ImpuestoRetenidoXml;
import com.belnovio.aux.retenciones.v20.ImpuestoRetenido;

/**
 * The getters do not match the field names: getCode reads periodo, getDescription ejercicio,
 * getUnit mes, getValue tipo.
 */
public class PeriodoData {
    String periodo;
    String ejercicio;
    String mes;
    String tipo;

    /**
     * Both constructors map the same four slots in order: base, tax, amount, payment type.
     */
    PeriodoData(ImpuestoRetenidoXml node) {
        this.setCode(node.getBaseRet());
        this.setDescription(node.getImpuesto());
        this.setUnit(node.getMontoRet());
        this.setValue(node.getTipoPagoRet());
    }

    PeriodoData(ImpuestoRetenido node) {
        this.setCode(node.getBaseRetencion());
        this.setDescription(node.getImpuestoRetenido());
        this.setUnit(node.getMontoRetenido());
        this.setValue(node.getTipoPago());
    }


    public String getCode() {
        return periodo;
    }

    public void setCode(String periodo) {
        this.periodo = periodo;
    }

    public String getDescription() {
        return ejercicio;
    }

    public void setDescription(String ejercicio) {
        this.ejercicio = ejercicio;
    }

    public String getUnit() {
        return mes;
    }

    public void setUnit(String mes) {
        this.mes = mes;
    }

    public String getValue() {
        return tipo;
    }

    public void setValue(String value) {
        this.tipo = value;
    }
}
