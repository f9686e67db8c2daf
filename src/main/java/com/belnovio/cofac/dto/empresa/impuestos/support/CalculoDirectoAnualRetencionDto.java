/*
 * Holds the withholding totals for one client/RFC pair: an importe and a retencion that start at
 * NumericUtils.ZERO and move through sumar/restar via NumericUtils.bgAdd/bgDel. Instances sort by
 * client name.
 */
package com.belnovio.cofac.dto.empresa.impuestos.support;

import com.belnovio.common.util.NumericUtils;

import java.io.Serializable;
import java.math.BigDecimal;

public class CalculoDirectoAnualRetencionDto implements Serializable , Comparable<CalculoDirectoAnualRetencionDto> {
    String cliente;
    String rfc;
    BigDecimal importe;
    BigDecimal retencion;

    /**
     * Both amounts start at zero, so a new entry can be accumulated right away without null
     * checks.
     */
    public CalculoDirectoAnualRetencionDto(String cliente, String rfc){
        this.cliente = cliente;
        this.rfc = rfc;
        this.importe = NumericUtils.ZERO;
        this.retencion = NumericUtils.ZERO;
    }

    public String getCliente() {
        return cliente;
    }

    public void setCliente(String cliente) {
        this.cliente = cliente;
    }

    public String getRfc() {
        return rfc;
    }

    public void setRfc(String rfc) {
        this.rfc = rfc;
    }

    public BigDecimal getImporte() {
        return importe;
    }

    /**
     * Setters replace the total outright, bypassing the accumulation done by
     * sumarImporte/restarImporte.
     */
    public void setImporte(BigDecimal importe) {
        this.importe = importe;
    }

    public BigDecimal getRetencion() {
        return retencion;
    }

    public void setRetencion(BigDecimal retencion) {
        this.retencion = retencion;
    }

    public void sumarImporte(BigDecimal monto){
        importe = NumericUtils.bgAdd(importe, monto);
    }

    public void restarImporte(BigDecimal monto){
        importe = NumericUtils.bgDel(importe, monto);
    }

    public void sumarRetencion(BigDecimal monto){
        retencion = NumericUtils.bgAdd(retencion, monto);
    }

    public void restarRetencion(BigDecimal monto){
        retencion = NumericUtils.bgDel(retencion, monto);
    }

    /**
     * Orders by cliente only. Two entries with different RFCs but the same client name compare as
     * 0, and a null cliente on either side throws NullPointerException.
     */
    @Override
    public int compareTo(CalculoDirectoAnualRetencionDto dto) {
        return cliente.compareTo(dto.getCliente());
    }
}
