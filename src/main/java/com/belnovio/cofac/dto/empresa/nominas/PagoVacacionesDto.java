/*
 * Holds one vacation payment: the vacation record it belongs to, a start and end date, the payment
 * type, the amount and days paid, and the calculation id and period it was paid in. Unlike
 * PagoPrimaVacacionalDto it carries a date range instead of a single payment date. It has no
 * mapping annotations or logic, and its getters and setters copy values straight through.
 */
package com.belnovio.cofac.dto.empresa.nominas;

import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;
import java.time.LocalDate;

public class PagoVacacionesDto extends AbstractDto {
    int id;
    int vacacionesId;

    /**
     * No check ties the two dates together, so a start after the end is kept as given.
     */
    LocalDate fechaInicio;
    LocalDate fechaTermino;
    String tipoPago;
    /**
     * BigDecimal keeps the amount exact; it reads null until set.
     */
    BigDecimal importePago;
    /**
     * BigDecimal lets the day count hold a fraction; it reads null until set.
     */
    BigDecimal diasPago;
    /**
     * Plain int references to the calculation; an unset one reads 0, and nothing here confirms
     * that the calculation exists.
     */
    int calculoPagoId;
    int calculoPagoPeriodo;
    int calculoVacacionesId;

    public PagoVacacionesDto() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getVacacionesId() {
        return vacacionesId;
    }

    public void setVacacionesId(int vacacionesId) {
        this.vacacionesId = vacacionesId;
    }

    public LocalDate getFechaInicio() {
        return fechaInicio;
    }

    public void setFechaInicio(LocalDate fechaInicio) {
        this.fechaInicio = fechaInicio;
    }

    public LocalDate getFechaTermino() {
        return fechaTermino;
    }

    public void setFechaTermino(LocalDate fechaTermino) {
        this.fechaTermino = fechaTermino;
    }

    public String getTipoPago() {
        return tipoPago;
    }

    public void setTipoPago(String tipoPago) {
        this.tipoPago = tipoPago;
    }

    public BigDecimal getDiasPago() {
        return diasPago;
    }

    public void setDiasPago(BigDecimal diasPago) {
        this.diasPago = diasPago;
    }

    public BigDecimal getImportePago() {
        return importePago;
    }

    public void setImportePago(BigDecimal importePago) {
        this.importePago = importePago;
    }

    public int getCalculoPagoId() {
        return calculoPagoId;
    }

    public void setCalculoPagoId(int calculoPagoId) {
        this.calculoPagoId = calculoPagoId;
    }

    public int getCalculoPagoPeriodo() {
        return calculoPagoPeriodo;
    }

    public void setCalculoPagoPeriodo(int calculoPagoPeriodo) {
        this.calculoPagoPeriodo = calculoPagoPeriodo;
    }

    public int getCalculoVacacionesId() {
        return calculoVacacionesId;
    }

    public void setCalculoVacacionesId(int calculoVacacionesId) {
        this.calculoVacacionesId = calculoVacacionesId;
    }
}
