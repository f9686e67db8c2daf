/*
 * Keeps one taxpayer's yearly running totals: the income categories, deductions, PTU, withheld
 * ISR, provisional payments, other credits and subsidy. Each total starts at NumericUtils.ZERO and
 * changes only through a matching pair of sumar/restar methods, which store the result of
 * NumericUtils.bgAdd or bgDel back into the field. Withholdings are the one structured path:
 * sumarIsrRetenido and restarIsrRetenido move the overall isrRetenido total and, in the same call,
 * a per-RFC CalculoDirectoAnualRetencionDto inside retencionesMap. The getters return the fields
 * themselves, so a map obtained once keeps showing later updates. No call order is required
 * between the different totals.
 */
package com.belnovio.cofac.dto.empresa.impuestos.support;

import com.belnovio.common.util.NumericUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Fields are package-private and have no setters, so code outside this package can change a total
 * only through the sumar/restar methods.
 */
public class CalculoDirectoAnualRegimenDto implements Serializable {
    BigDecimal ingresosAcumulables = NumericUtils.ZERO;
    BigDecimal ingresosPropActNac = NumericUtils.ZERO;
    BigDecimal ingresosPropActExt = NumericUtils.ZERO;
    BigDecimal ingresosActividadEmpresarial = NumericUtils.ZERO;
    BigDecimal ingresosServiciosProfesionales = NumericUtils.ZERO;
    BigDecimal ingresosAgapes = NumericUtils.ZERO;
    BigDecimal ingresosEnajenacionActivosFijos = NumericUtils.ZERO;
    BigDecimal ingresosUsoGoceTemporalBienes = NumericUtils.ZERO;
    BigDecimal ingresosDevueltos = NumericUtils.ZERO;
    BigDecimal otrosIngresos = NumericUtils.ZERO;
    BigDecimal ingresosExentos = NumericUtils.ZERO;
    /**
     * No method of this class writes to egresosMap; it starts empty, and the only way to fill it
     * is through the live map that getEgresosMap returns.
     */
    Map<String, BigDecimal> egresosMap = new HashMap<>();
    BigDecimal deduccionCiega = NumericUtils.ZERO;
    BigDecimal otrosEgresos = NumericUtils.ZERO;
    BigDecimal ptu = NumericUtils.ZERO;
    /**
     * Keyed by RFC, and left null until the first sumarIsrRetenido or restarIsrRetenido call
     * creates it.
     */
    Map<String, CalculoDirectoAnualRetencionDto> retencionesMap;
    BigDecimal isrRetenido = NumericUtils.ZERO;
    BigDecimal pagoProvisional = NumericUtils.ZERO;
    BigDecimal otrosAcreditamientos = NumericUtils.ZERO;
    BigDecimal subsidio = NumericUtils.ZERO;

    public BigDecimal getIngresosAcumulables() {
        return ingresosAcumulables;
    }

    public BigDecimal getIngresosPropActNac() {
        return ingresosPropActNac;
    }

    public BigDecimal getIngresosPropActExt() {
        return ingresosPropActExt;
    }

    public BigDecimal getIngresosActividadEmpresarial() {
        return ingresosActividadEmpresarial;
    }

    public BigDecimal getIngresosServiciosProfesionales() {
        return ingresosServiciosProfesionales;
    }

    public BigDecimal getIngresosAgapes() {
        return ingresosAgapes;
    }

    public BigDecimal getIngresosEnajenacionActivosFijos() {
        return ingresosEnajenacionActivosFijos;
    }

    public BigDecimal getIngresosUsoGoceTemporalBienes() {
        return ingresosUsoGoceTemporalBienes;
    }

    public BigDecimal getIngresosDevueltos() {
        return ingresosDevueltos;
    }

    public BigDecimal getOtrosIngresos() {
        return otrosIngresos;
    }

    public BigDecimal getIngresosExentos() {
        return ingresosExentos;
    }

    /**
     * Returns the field itself, not a copy, so entries put into the result land in this object.
     */
    public Map<String, BigDecimal> getEgresosMap() {
        return egresosMap;
    }

    public BigDecimal getDeduccionCiega() {
        return deduccionCiega;
    }

    public BigDecimal getOtrosEgresos() {
        return otrosEgresos;
    }

    public BigDecimal getPtu() {
        return ptu;
    }

    /**
     * Returns null if no withholding has been recorded yet, because the map is only created on the
     * first withholding call.
     */
    public Map<String, CalculoDirectoAnualRetencionDto> getRetencionesMap() {
        return retencionesMap;
    }

    public BigDecimal getIsrRetenido() {
        return isrRetenido;
    }

    public BigDecimal getPagoProvisional() {
        return pagoProvisional;
    }

    public BigDecimal getOtrosAcreditamientos() {
        return otrosAcreditamientos;
    }

    public BigDecimal getSubsidio() {
        return subsidio;
    }

    /**
     * Every sumar/restar pair follows this shape: the field is replaced by NumericUtils.bgAdd or
     * bgDel of its current value and monto, so the fields reached from a call are the only ones it
     * changes.
     */
    public void sumarIngresosAcumulables(BigDecimal monto){
        ingresosAcumulables = NumericUtils.bgAdd(ingresosAcumulables, monto);
    }

    public void restarIngresosAcumulables(BigDecimal monto){
        ingresosAcumulables = NumericUtils.bgDel(ingresosAcumulables, monto);
    }

    public void sumarIngresosPropActNac(BigDecimal monto){
        ingresosPropActNac = NumericUtils.bgAdd(ingresosPropActNac, monto);
    }

    public void restarIngresosPropActNac(BigDecimal monto){
        ingresosPropActNac = NumericUtils.bgDel(ingresosPropActNac, monto);
    }

    public void sumarIngresosPropActExt(BigDecimal monto){
        ingresosPropActExt = NumericUtils.bgAdd(ingresosPropActExt, monto);
    }

    public void restarIngresosPropActExt(BigDecimal monto){
        ingresosPropActExt = NumericUtils.bgDel(ingresosPropActExt, monto);
    }

    public void sumarIngresosActividadEmpresarial(BigDecimal monto){
        ingresosActividadEmpresarial = NumericUtils.bgAdd(ingresosActividadEmpresarial, monto);
    }

    public void restarIngresosActividadEmpresarial(BigDecimal monto){
        ingresosActividadEmpresarial = NumericUtils.bgDel(ingresosActividadEmpresarial, monto);
    }

    public void sumarIngresosServiciosProfesionales(BigDecimal monto){
        ingresosServiciosProfesionales = NumericUtils.bgAdd(ingresosServiciosProfesionales, monto);
    }

    public void restarIngresosServiciosProfesionales(BigDecimal monto){
        ingresosServiciosProfesionales = NumericUtils.bgDel(ingresosServiciosProfesionales, monto);
    }

    public void sumarIngresosAgapes(BigDecimal monto){
        ingresosAgapes = NumericUtils.bgAdd(ingresosAgapes, monto);
    }

    public void restarIngresosAgapes(BigDecimal monto){
        ingresosAgapes = NumericUtils.bgDel(ingresosAgapes, monto);
    }

    public void sumarIngresosEnajenacionActivosFijos(BigDecimal monto){
        ingresosEnajenacionActivosFijos = NumericUtils.bgAdd(ingresosEnajenacionActivosFijos, monto);
    }

    public void restarIngresosEnajenacionActivosFijos(BigDecimal monto){
        ingresosEnajenacionActivosFijos = NumericUtils.bgDel(ingresosEnajenacionActivosFijos, monto);
    }

    public void sumarIngresosUsoGoceTemporalBienes(BigDecimal monto){
        ingresosUsoGoceTemporalBienes = NumericUtils.bgAdd(ingresosUsoGoceTemporalBienes, monto);
    }

    public void restarIngresosUsoGoceTemporalBienes(BigDecimal monto){
        ingresosUsoGoceTemporalBienes = NumericUtils.bgDel(ingresosUsoGoceTemporalBienes, monto);
    }

    public void sumarIngresosDevueltos(BigDecimal monto){
        ingresosDevueltos = NumericUtils.bgAdd(ingresosDevueltos, monto);
    }

    public void restarIngresosDevueltos(BigDecimal monto){
        ingresosDevueltos = NumericUtils.bgDel(ingresosDevueltos, monto);
    }

    public void sumarOtrosIngresos(BigDecimal monto){
        otrosIngresos = NumericUtils.bgAdd(otrosIngresos, monto);
    }

    public void restarOtrosIngresos(BigDecimal monto){
        otrosIngresos = NumericUtils.bgDel(otrosIngresos, monto);
    }

    public void sumarIngresosExentos(BigDecimal monto){
        ingresosExentos = NumericUtils.bgAdd(ingresosExentos, monto);
    }

    public void restarIngresosExentos(BigDecimal monto){
        ingresosExentos = NumericUtils.bgDel(ingresosExentos, monto);
    }

    public void sumarDeduccionCiega(BigDecimal monto){
        deduccionCiega = NumericUtils.bgAdd(deduccionCiega, monto);
    }

    public void restarDeduccionCiega(BigDecimal monto){
        deduccionCiega = NumericUtils.bgDel(deduccionCiega, monto);
    }

    public void sumarOtrosEgresos(BigDecimal monto){
        otrosEgresos = NumericUtils.bgAdd(otrosEgresos, monto);
    }

    public void restarOtrosEgresos(BigDecimal monto){
        otrosEgresos = NumericUtils.bgDel(otrosEgresos, monto);
    }

    public void sumarPtu(BigDecimal monto){
        ptu = NumericUtils.bgAdd(ptu, monto);
    }

    public void restarPtu(BigDecimal monto){
        ptu = NumericUtils.bgDel(ptu, monto);
    }

    /**
     * Records one withholding in two places. The retencion goes into the overall isrRetenido and
     * into the RFC's entry, while importe goes only into the entry. For example, calls for RFC "A"
     * with (retencion 10, importe 100) and then (5, 50) leave isrRetenido at 15 and entry A at
     * importe 150, retencion 15. The cliente name is used only when the entry is first created, so
     * a later call with a different name for the same RFC keeps the first name.
     */
    public void sumarIsrRetenido(BigDecimal retencion, String cliente, String rfc, BigDecimal importe){
        isrRetenido = NumericUtils.bgAdd(isrRetenido, retencion);
        // The map is created on demand, so an instance that never sees a withholding keeps
        // retencionesMap null.
        if(retencionesMap ==null){
            retencionesMap = new HashMap<>();
        }
        // Entries are grouped by RFC alone. A HashMap also accepts a null key, so calls with a
        // null rfc share a single entry.
        CalculoDirectoAnualRetencionDto dto = retencionesMap.get(rfc);
        if(dto==null){
            dto = new CalculoDirectoAnualRetencionDto(cliente, rfc);
            retencionesMap.put(rfc, dto);
        }
        dto.sumarImporte(importe);
        dto.sumarRetencion(retencion);
    }

    /**
     * Mirrors sumarIsrRetenido. It applies bgDel to the overall total and to the RFC's entry.
     */
    public void restarIsrRetenido(BigDecimal retencion, String cliente, String rfc, BigDecimal importe){
        isrRetenido = NumericUtils.bgDel(isrRetenido, retencion);
        if(retencionesMap ==null){
            retencionesMap = new HashMap<>();
        }
        CalculoDirectoAnualRetencionDto dto = retencionesMap.get(rfc);
        // An entry is created even for a subtraction, so a restar for an RFC that was never added
        // leaves a new entry whose amounts start from zero.
        if(dto==null){
            dto = new CalculoDirectoAnualRetencionDto(cliente, rfc);
            retencionesMap.put(rfc, dto);
        }
        // Both the base amount and the withheld amount are reversed, keeping the entry in step
        // with the isrRetenido change above.
        dto.restarImporte(importe);
        dto.restarRetencion(retencion);
    }

    public void sumarPagoProvisional(BigDecimal monto){
        pagoProvisional = NumericUtils.bgAdd(pagoProvisional, monto);
    }

    public void restarPagoProvisional(BigDecimal monto){
        pagoProvisional = NumericUtils.bgDel(pagoProvisional, monto);
    }

    public void sumarOtrosAcreditamientos(BigDecimal monto){
        otrosAcreditamientos = NumericUtils.bgAdd(otrosAcreditamientos, monto);
    }

    public void restarOtrosAcreditamientos(BigDecimal monto){
        otrosAcreditamientos = NumericUtils.bgDel(otrosAcreditamientos, monto);
    }

    public void sumarSubsidio(BigDecimal monto){
        subsidio = NumericUtils.bgAdd(subsidio, monto);
    }

    public void restarSubsidio(BigDecimal monto){
        subsidio = NumericUtils.bgDel(subsidio, monto);
    }
}
