/*
 * Accumulates, per income category, a running total and optionally a detail list of the movements
 * behind it, for a direct simplified tax calculation. Cobros and pagos enter through paired sumar
 * and restar methods. Each method hands the current total, the matching list, the amount and the
 * movement to the inherited sumarIngreso or restarIngreso, then stores the returned total. The
 * lists exist only when the object is built with lists enabled, and the totals always start at
 * NumericUtils.ZERO.
 */
package com.belnovio.cofac.dto.empresa.impuestos;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoComprobanteDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoDto;
import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Totals have getters but no setters, so they change only through the sumar and restar methods
 * below.
 */
public class CalculoSimplificadoDeConfianzaDirectoDto extends CalculoDirectoDto {
    /**
     * Ingresos actividad empresarial
     * <p>sumatoria de cobros (+) menos pagos (-)</p>
     */
    BigDecimal ingresosActividadEmpresarial = NumericUtils.ZERO;
    /**
     * Ingresos por servicios profesionales
     * <p>sumatoria de cobros (+) menos pagos (-)</p>
     */
    BigDecimal ingresosServiciosProfesionales = NumericUtils.ZERO;
    /**
     * ágapes (reembolso de gastos)
     * <p>sumatoria de cobros (+) menos pagos (-)</p>
     */
    BigDecimal ingresosAgapes = NumericUtils.ZERO;
    /**
     * Enajenación de activos fijos
     * <p>sumatoria de cobros (+) menos pagos (-)</p>
     */
    BigDecimal ingresosEnajenacionActivosFijos = NumericUtils.ZERO;
    /**
     * Uso o goce temporal de bienes
     * <p>sumatoria de cobros (+) menos pagos (-)</p>
     */
    BigDecimal ingresosUsoGoceTemporalBienes = NumericUtils.ZERO;
    /**
     * Detalle de movimientos de ingresos actividad empresarial
     */
    List<CalculoComprobanteDto> ingresosActividadEmpresarialList;
    /**
     * Detalle de movimientos de ingresos por servicios profesionales
     */
    List<CalculoComprobanteDto> ingresosServiciosProfesionalesList;
    /**
     * Detalle de movimientos de ágapes (reembolso de gastos)
     */
    List<CalculoComprobanteDto> ingresosAgapesList;
    /**
     * Detalle de movimientos de enajenación de activos fijos
     */
    List<CalculoComprobanteDto> ingresosEnajenacionActivosFijosList;
    /**
     * Detalle de movimientos de uso o goce temporal de bienes
     */
    List<CalculoComprobanteDto> ingresosUsoGoceTemporalBienesList;

    /**
     * The flag is also passed to the parent constructor, which runs before the lists below are
     * created.
     */
    public CalculoSimplificadoDeConfianzaDirectoDto(boolean conListas) {
        super(conListas);

        // Without lists the five detail fields stay null, and that null is what reaches the
        // inherited helpers.
        if (conListas) {
            ingresosActividadEmpresarialList = new ArrayList<>();
            ingresosServiciosProfesionalesList = new ArrayList<>();
            ingresosAgapesList = new ArrayList<>();
            ingresosEnajenacionActivosFijosList = new ArrayList<>();
            ingresosUsoGoceTemporalBienesList = new ArrayList<>();
        }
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

    /**
     * Returns null, not an empty list, when the object was built without lists; the same holds for
     * the other list getters.
     */
    public List<CalculoComprobanteDto> getIngresosActividadEmpresarialList() {
        return ingresosActividadEmpresarialList;
    }

    public List<CalculoComprobanteDto> getIngresosServiciosProfesionalesList() {
        return ingresosServiciosProfesionalesList;
    }

    public List<CalculoComprobanteDto> getIngresosAgapesList() {
        return ingresosAgapesList;
    }

    public List<CalculoComprobanteDto> getIngresosEnajenacionActivosFijosList() {
        return ingresosEnajenacionActivosFijosList;
    }

    public List<CalculoComprobanteDto> getIngresosUsoGoceTemporalBienesList() {
        return ingresosUsoGoceTemporalBienesList;
    }

    /**
     * BigDecimal is immutable, so the helper's result must be assigned back; calling the helper
     * without storing it would leave the total unchanged.
     */
    public void sumarIngresosActividadEmpresarial(CobroRealizadoDto dto, BigDecimal monto) {
        ingresosActividadEmpresarial = sumarIngreso(ingresosActividadEmpresarial, ingresosActividadEmpresarialList, monto, dto);
    }

    /**
     * Takes a pago rather than a cobro and goes through restarIngreso, but updates the same total
     * and list as the method above.
     */
    public void restarIngresosActividadEmpresarial(PagoRealizadoDto dto, BigDecimal monto) {
        ingresosActividadEmpresarial = restarIngreso(ingresosActividadEmpresarial, ingresosActividadEmpresarialList, monto, dto);
    }

    /**
     * Same pattern for professional services; each category keeps its own total and list, so
     * mixing the field and list of different categories would misfile movements.
     */
    public void sumarIngresosServiciosProfesionales(CobroRealizadoDto dto, BigDecimal monto) {
        ingresosServiciosProfesionales = sumarIngreso(ingresosServiciosProfesionales, ingresosServiciosProfesionalesList, monto, dto);
    }

    public void restarIngresosServiciosProfesionales(PagoRealizadoDto dto, BigDecimal monto) {
        ingresosServiciosProfesionales = restarIngreso(ingresosServiciosProfesionales, ingresosServiciosProfesionalesList, monto, dto);
    }

    /**
     * Agapes pair: cobros go in through sumarIngreso and pagos through restarIngreso, both on
     * ingresosAgapes and its list.
     */
    public void sumarIngresosAgapes(CobroRealizadoDto dto, BigDecimal monto) {
        ingresosAgapes = sumarIngreso(ingresosAgapes, ingresosAgapesList, monto, dto);
    }

    public void restarIngresosAgapes(PagoRealizadoDto dto, BigDecimal monto) {
        ingresosAgapes = restarIngreso(ingresosAgapes, ingresosAgapesList, monto, dto);
    }

    /**
     * Sale of fixed assets follows the same pairing as the other categories.
     */
    public void sumarIngresosEnajenacionActivosFijos(CobroRealizadoDto dto, BigDecimal monto) {
        ingresosEnajenacionActivosFijos = sumarIngreso(ingresosEnajenacionActivosFijos, ingresosEnajenacionActivosFijosList, monto, dto);
    }

    public void restarIngresosEnajenacionActivosFijos(PagoRealizadoDto dto, BigDecimal monto) {
        ingresosEnajenacionActivosFijos = restarIngreso(ingresosEnajenacionActivosFijos, ingresosEnajenacionActivosFijosList, monto, dto);
    }

    /**
     * Temporary use of goods is the last pair, built the same way.
     */
    public void sumarIngresosUsoGoceTemporalBienes(CobroRealizadoDto dto, BigDecimal monto) {
        ingresosUsoGoceTemporalBienes = sumarIngreso(ingresosUsoGoceTemporalBienes, ingresosUsoGoceTemporalBienesList, monto, dto);
    }

    /**
     * Pairs with the method above on the same total and list.
     */
    public void restarIngresosUsoGoceTemporalBienes(PagoRealizadoDto dto, BigDecimal monto) {
        ingresosUsoGoceTemporalBienes = restarIngreso(ingresosUsoGoceTemporalBienes, ingresosUsoGoceTemporalBienesList, monto, dto);
    }
}
