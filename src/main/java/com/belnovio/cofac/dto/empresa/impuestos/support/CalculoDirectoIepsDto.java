/*
 * Accumulates IEPS figures for a desde/hasta window in four running totals: income, expenses, IEPS
 * collected and IEPS paid. Collections arrive as CobroRealizadoDto and payments as
 * PagoRealizadoDto. Each sumar/restar call moves its total through NumericUtils.bgAdd or bgDel.
 * When the object was built with detail lists, the call also appends a CalculoComprobanteDto made
 * from the source record and amount. Without lists only the totals move, and the list getters
 * return null. The window dates are stored and exposed but are not checked against anything here.
 */
package com.belnovio.cofac.dto.empresa.impuestos.support;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.common.util.NumericUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class CalculoDirectoIepsDto implements Serializable {
    LocalDateTime desde;
    LocalDateTime hasta;
    BigDecimal ingresos;
    BigDecimal egresos;
    BigDecimal iepsCobrado;
    BigDecimal iepsPagado;
    List<CalculoComprobanteDto> ingresosList;
    List<CalculoComprobanteDto> egresosList;
    List<CalculoComprobanteDto> iepsCobradoList;
    List<CalculoComprobanteDto> iepsPagadoList;

    /**
     * Totals start at zero. The conListas flag decides whether detail entries are recorded at all.
     */
    public CalculoDirectoIepsDto(LocalDateTime desde, LocalDateTime hasta, boolean conListas){
        this.desde = desde;
        this.hasta = hasta;
        this.ingresos = NumericUtils.ZERO;
        this.egresos = NumericUtils.ZERO;
        this.iepsCobrado = NumericUtils.ZERO;
        this.iepsPagado = NumericUtils.ZERO;
        // The four lists are created together, so either all of them exist or none do.
        if(conListas){
            this.ingresosList = new ArrayList<>();
            this.egresosList = new ArrayList<>();
            this.iepsCobradoList = new ArrayList<>();
            this.iepsPagadoList = new ArrayList<>();
        }
    }

    public LocalDateTime getDesde() {
        return desde;
    }

    public LocalDateTime getHasta() {
        return hasta;
    }

    public BigDecimal getIngresos() {
        return ingresos;
    }

    public BigDecimal getEgresos() {
        return egresos;
    }

    public BigDecimal getIepsCobrado() {
        return iepsCobrado;
    }

    public BigDecimal getIepsPagado() {
        return iepsPagado;
    }

    /**
     * The list getters return null when the object was built with conListas false.
     */
    public List<CalculoComprobanteDto> getIngresosList() {
        return ingresosList;
    }

    public List<CalculoComprobanteDto> getEgresosList() {
        return egresosList;
    }

    public List<CalculoComprobanteDto> getIepsCobradoList() {
        return iepsCobradoList;
    }

    public List<CalculoComprobanteDto> getIepsPagadoList() {
        return iepsPagadoList;
    }

    // INGRESOS
    public void sumarIngresos(CobroRealizadoDto dto, BigDecimal monto){
        ingresos = NumericUtils.bgAdd(ingresos, monto);
        if( ingresosList != null) {
            this.ingresosList.add(new CalculoComprobanteDto(dto, monto));
        }
    }

    /**
     * Appends the same kind of entry as sumarIngresos, and the entry does not record the
     * direction. For example, sumarIngresos(c, 100) followed by restarIngresos(c, 100) leaves two
     * entries with amount 100 in ingresosList, while the total has both operations applied.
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

    // IEPS COBRADO
    public void sumarIepsCobrado(CobroRealizadoDto dto, BigDecimal monto, BigDecimal importe){
        iepsCobrado = NumericUtils.bgAdd(iepsCobrado, monto);
        if( iepsCobradoList != null) {
            this.iepsCobradoList.add(new CalculoComprobanteDto(dto, monto, importe));
        }
    }

    public void restarIepsCobrado(CobroRealizadoDto dto, BigDecimal monto, BigDecimal importe){
        iepsCobrado = NumericUtils.bgDel(iepsCobrado, monto);
        if( iepsCobradoList != null) {
            this.iepsCobradoList.add(new CalculoComprobanteDto(dto, monto, importe));
        }
    }

    // IEPS PAGADO
    public void sumarIepsPagado(PagoRealizadoDto dto, BigDecimal monto, BigDecimal importe){
        iepsPagado = NumericUtils.bgAdd(iepsPagado, monto);
        if( iepsPagadoList != null) {
            this.iepsPagadoList.add(new CalculoComprobanteDto(dto, monto, importe));
        }
    }

    /**
     * As with the other restar methods, the appended entry looks the same as the one
     * sumarIepsPagado would add.
     */
    public void restarIepsPagado(PagoRealizadoDto dto, BigDecimal monto, BigDecimal importe){
        iepsPagado = NumericUtils.bgDel(iepsPagado, monto);
        if( iepsPagadoList != null) {
            this.iepsPagadoList.add(new CalculoComprobanteDto(dto, monto, importe));
        }
    }
}
