/*
 * Holds one vacation premium payment: the vacation record it belongs to, the payment date and
 * type, the days and amount paid, and the id and period of the calculation it belongs to. It has
 * no mapping annotations and no logic. Getters and setters only copy values; unset ints read 0 and
 * unset object fields read null.
 */
package com.belnovio.cofac.dto.empresa.nominas;

import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;
import java.time.LocalDate;

public class PagoPrimaVacacionalDto extends AbstractDto {
    int id;
    int vacacionesId;

    LocalDate fechaPago;
    String tipoPago;
    /**
     * Days are BigDecimal rather than int, so a fractional day count can be stored as given.
     */
    BigDecimal diasPago;
    BigDecimal importePago;
    /**
     * These three ints are plain numeric references; nothing here checks that the calculation
     * exists, and an unset one reads 0.
     */
    int calculoPagoId;
    int calculoPagoPeriodo;
    int calculoVacacionesId;

    /**
     * The no-argument constructor leaves every field at its default, so values arrive only through
     * the setters.
     */
    public PagoPrimaVacacionalDto() {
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

    public LocalDate getFechaPago() {
        return fechaPago;
    }

    public void setFechaPago(LocalDate fechaPago) {
        this.fechaPago = fechaPago;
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
