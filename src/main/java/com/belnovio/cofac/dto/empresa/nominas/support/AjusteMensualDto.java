/*
 * Holds an int employee id and nine BigDecimal amounts: percepciones, deducciones, three subsidio
 * values and four isr values. Each sits behind a getter and setter that store and return it
 * unchanged. Unlike the record beans, it neither extends AbstractDto nor implements Serializable,
 * and nothing here computes one amount from another.
 */
package com.belnovio.cofac.dto.empresa.nominas.support;

import java.math.BigDecimal;

public class AjusteMensualDto {
    /**
     * Defaults to 0 while unset. Because the field is package-private, same-package code may
     * assign it without setEmpleadoId.
     */
    int empleadoId;
    /**
     * Every amount starts null, so a caller combining them, such as percepciones minus
     * deducciones, must handle null first or the BigDecimal call throws NullPointerException. With
     * 1000.00 and 250.00 set, subtract gives 750.00.
     */
    BigDecimal percepciones;
    BigDecimal deducciones;
    BigDecimal subsidioEntregado;
    BigDecimal subsidioCausado;
    BigDecimal subsidioAjustado;
    BigDecimal isrRetenido;
    BigDecimal isrCalculado;
    BigDecimal isrRetenidoEnMes;
    BigDecimal isrReintegradoEnMes;

    public int getEmpleadoId() {
        return empleadoId;
    }

    public void setEmpleadoId(int empleadoId) {
        this.empleadoId = empleadoId;
    }

    public BigDecimal getPercepciones() {
        return percepciones;
    }

    public void setPercepciones(BigDecimal percepciones) {
        this.percepciones = percepciones;
    }

    public BigDecimal getDeducciones() {
        return deducciones;
    }

    public void setDeducciones(BigDecimal deducciones) {
        this.deducciones = deducciones;
    }

    public BigDecimal getSubsidioEntregado() {
        return subsidioEntregado;
    }

    public void setSubsidioEntregado(BigDecimal subsidioEntregado) {
        this.subsidioEntregado = subsidioEntregado;
    }

    public BigDecimal getSubsidioCausado() {
        return subsidioCausado;
    }

    public void setSubsidioCausado(BigDecimal subsidioCausado) {
        this.subsidioCausado = subsidioCausado;
    }

    public BigDecimal getSubsidioAjustado() {
        return subsidioAjustado;
    }

    public void setSubsidioAjustado(BigDecimal subsidioAjustado) {
        this.subsidioAjustado = subsidioAjustado;
    }

    public BigDecimal getIsrRetenido() {
        return isrRetenido;
    }

    public void setIsrRetenido(BigDecimal isrRetenido) {
        this.isrRetenido = isrRetenido;
    }

    public BigDecimal getIsrCalculado() {
        return isrCalculado;
    }

    public void setIsrCalculado(BigDecimal isrCalculado) {
        this.isrCalculado = isrCalculado;
    }

    public BigDecimal getIsrRetenidoEnMes() {
        return isrRetenidoEnMes;
    }

    public void setIsrRetenidoEnMes(BigDecimal isrRetenidoEnMes) {
        this.isrRetenidoEnMes = isrRetenidoEnMes;
    }

    public BigDecimal getIsrReintegradoEnMes() {
        return isrReintegradoEnMes;
    }

    public void setIsrReintegradoEnMes(BigDecimal isrReintegradoEnMes) {
        this.isrReintegradoEnMes = isrReintegradoEnMes;
    }
}
