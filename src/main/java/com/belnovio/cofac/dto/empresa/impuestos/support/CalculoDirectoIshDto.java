/*
 * Accumulates ISH figures in four running totals: income, expenses, ISH collected and ISH paid.
 * The totals are fed by CobroRealizadoDto collections and PagoRealizadoDto payments. Each
 * sumar/restar call updates its total through NumericUtils.bgAdd or bgDel. If the object was built
 * with detail lists, the call also appends a CalculoComprobanteDto for the source record. Without
 * lists the list getters return null and only the totals change. Unlike the IEPS calculation, this
 * one carries no date window.
 */
package com.belnovio.cofac.dto.empresa.impuestos.support;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.common.util.NumericUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class CalculoDirectoIshDto implements Serializable {
    /**
     * Totals are set to zero at declaration, so they are valid whatever the constructor flag.
     */
    BigDecimal ingresos = NumericUtils.ZERO;
    BigDecimal egresos = NumericUtils.ZERO;
    BigDecimal ishCobrado = NumericUtils.ZERO;
    BigDecimal ishPagado = NumericUtils.ZERO;
    List<CalculoComprobanteDto> ingresosList;
    List<CalculoComprobanteDto> egresosList;
    List<CalculoComprobanteDto> ishCobradoList;
    List<CalculoComprobanteDto> ishPagadoList;

    /**
     * With conListas false the four lists stay null, and every sumar/restar skips the detail
     * append.
     */
    public CalculoDirectoIshDto(boolean conListas){
        if(conListas){
            this.ingresosList = new ArrayList<>();
            this.egresosList = new ArrayList<>();
            this.ishCobradoList = new ArrayList<>();
            this.ishPagadoList = new ArrayList<>();
        }
    }

    public BigDecimal getIngresos() {
        return ingresos;
    }

    public BigDecimal getEgresos() {
        return egresos;
    }

    public BigDecimal getIshCobrado() {
        return ishCobrado;
    }

    public BigDecimal getIshPagado() {
        return ishPagado;
    }

    /**
     * Returns null unless the object was built with conListas true.
     */
    public List<CalculoComprobanteDto> getIngresosList() {
        return ingresosList;
    }

    public List<CalculoComprobanteDto> getEgresosList() {
        return egresosList;
    }

    public List<CalculoComprobanteDto> getIshCobradoList() {
        return ishCobradoList;
    }

    public List<CalculoComprobanteDto> getIshPagadoList() {
        return ishPagadoList;
    }

    // INGRESOS
    public void sumarIngresos(CobroRealizadoDto dto, BigDecimal monto){
        ingresos = NumericUtils.bgAdd(ingresos, monto);
        if( ingresosList != null) {
            this.ingresosList.add(new CalculoComprobanteDto(dto, monto));
        }
    }

    /**
     * The appended entry does not record that this was a subtraction, so reading the list alone
     * cannot tell additions from reversals.
     */
    public void restarIngresos(CobroRealizadoDto dto, BigDecimal monto){
        ingresos = NumericUtils.bgDel(ingresos, monto);
        if( ingresosList != null) {
            this.ingresosList.add(new CalculoComprobanteDto(dto, monto));
        }
    }

    // EGRESOS
    public void sumarEgresos(PagoRealizadoDto dto, BigDecimal monto){
        egresos = NumericUtils.bgAdd(egresos, monto);
        if( egresosList != null) {
            this.egresosList.add(new CalculoComprobanteDto(dto, monto));
        }
    }

    public void restarEgresos(PagoRealizadoDto dto, BigDecimal monto){
        egresos = NumericUtils.bgDel(egresos, monto);
        if( egresosList != null) {
            this.egresosList.add(new CalculoComprobanteDto(dto, monto));
        }
    }

    // ISH COBRADO
    public void sumarIshCobrado(CobroRealizadoDto dto, BigDecimal monto, BigDecimal importe){
        ishCobrado = NumericUtils.bgAdd(ishCobrado, monto);
        if( ishCobradoList != null) {
            this.ishCobradoList.add(new CalculoComprobanteDto(dto, monto, importe));
        }
    }

    public void restarIshCobrado(CobroRealizadoDto dto, BigDecimal monto, BigDecimal importe){
        ishCobrado = NumericUtils.bgDel(ishCobrado, monto);
        if( ishCobradoList != null) {
            this.ishCobradoList.add(new CalculoComprobanteDto(dto, monto, importe));
        }
    }

    // ISH PAGADO
    public void sumarIshPagado(PagoRealizadoDto dto, BigDecimal monto, BigDecimal importe){
        ishPagado = NumericUtils.bgAdd(ishPagado, monto);
        if( ishPagadoList != null) {
            this.ishPagadoList.add(new CalculoComprobanteDto(dto, monto, importe));
        }
    }

    /**
     * Mirrors sumarIshPagado: monto is reversed in the total, and an undirected entry carrying
     * importe is appended when lists exist.
     */
    public void restarIshPagado(PagoRealizadoDto dto, BigDecimal monto, BigDecimal importe){
        ishPagado = NumericUtils.bgDel(ishPagado, monto);
        if( ishPagadoList != null) {
            this.ishPagadoList.add(new CalculoComprobanteDto(dto, monto, importe));
        }
    }
}
