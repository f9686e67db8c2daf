/*
 * Accumulates sales report figures by date group: each sale or sold product passed to a sum method
 * is credited to the first group whose from–to range contains its date, as checked by
 * DateUtils.bw. Per-group figures are kept twice, once in the cantidades and importes lists at the
 * group's index and once inside the group object. Records with tipo "Venta" go through the add
 * calls, and any other tipo goes through bgDel and the del methods.
 */
package com.belnovio.cofac.dto.empresa.ventas.support;

import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.NumericUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * DTO para el reporte de ventas: suma las cantidades e importes al grupo cuyo
 * rango de fechas contiene la venta.
 *
 */
public class ReporteVentasAgrupadorDto implements Serializable {
    
	List<ReporteVentasGrupoDto> grupos;
    List<BigDecimal> cantidades;
    List<BigDecimal> importes;

    /**
     * Gives cantidades and importes one zero per group, so index i of each list matches
     * grupos.get(i); grupos is kept by reference and must not change size afterwards.
     */
    public ReporteVentasAgrupadorDto(List<ReporteVentasGrupoDto> grupos) {
        this.grupos = grupos;
        this.cantidades = new ArrayList<>();
        this.importes = new ArrayList<>();
        for (int i = 0; i < this.grupos.size(); i++) {
            this.cantidades.add(NumericUtils.ZERO);
            this.importes.add(NumericUtils.ZERO);
        }
    }

    /**
     * @return the grupos
     */
    public List<ReporteVentasGrupoDto> getGrupos() {
        return grupos;
    }

    /**
     * @return the cantidades
     */
    public List<BigDecimal> getCantidades() {
        return cantidades;
    }

    /**
     * @return the importes
     */
    public List<BigDecimal> getImportes() {
        return importes;
    }

    /**
     * Uses only the sale's total and leaves cantidades untouched; with groups for days 1–15 and
     * 16–31, a "Venta" of 100 on day 20 adds 100 to importes[1] and to the second group.
     */
    public void sum(VentaDto dto) {
        for (int i = 0; i < grupos.size(); i++) {
            ReporteVentasGrupoDto grupo = grupos.get(i);
            // Si la fecha de la venta está en el rango del grupo... entonces sumo también el monto.
            if (DateUtils.bw(dto.getFecha(), grupo.from, grupo.to)) {
                if ("Venta".equals(dto.getTipo())) {
                    this.importes.set(i, NumericUtils.bgAdd(this.importes.get(i), dto.getTotal()));
                    grupo.sumTotal(dto.getTotal());
                } else {
                    this.importes.set(i, NumericUtils.bgDel(this.importes.get(i), dto.getTotal()));
                    grupo.delTotal(dto.getTotal());
                }
                // Stops at the first matching group, so when ranges overlap the earlier group
                // takes the record; a date outside every range changes nothing.
                break;
            }
        }
    }

    /**
     * Uses the same lookup, but keyed on the product's sale date and sale tipo, and updates both
     * quantity and amount.
     */
    public void sum(ProductoVentaDto dto) {
        for (int i = 0; i < grupos.size(); i++) {
            ReporteVentasGrupoDto grupo = grupos.get(i);
            // Si la fecha de la venta está en el rango del grupo... entonces sumo también el monto.
            if (DateUtils.bw(dto.getVentaFecha(), grupo.from, grupo.to)) {
                if ("Venta".equals(dto.getVentaTipo())) {
                    this.cantidades.set(i, NumericUtils.bgAdd(NumericUtils.safeBg(this.cantidades.get(i)), NumericUtils.safeBg(dto.getCantidad())));
                    grupo.sumCantidad(dto.getCantidad());
                    this.importes.set(i, NumericUtils.bgAdd(NumericUtils.safeBg(this.importes.get(i)), NumericUtils.safeBg(dto.getTotal())));
                    grupo.sumTotal(dto.getTotal());
                } else {
                    this.cantidades.set(i, NumericUtils.bgDel(NumericUtils.safeBg(this.cantidades.get(i)), NumericUtils.safeBg(dto.getCantidad())));
                    grupo.delCantidad(dto.getCantidad());
                    this.importes.set(i, NumericUtils.bgDel(NumericUtils.safeBg(this.importes.get(i)), NumericUtils.safeBg(dto.getTotal())));
                    grupo.delTotal(dto.getTotal());
                }
                break;
            }
        }
    }

    /**
     * Reduces from zero, so an empty grupos list gives zero.
     */
    public BigDecimal getCantidad() {
        return this.cantidades.stream().reduce(NumericUtils.ZERO, BigDecimal::add);
    }

    /**
     * Includes the amounts applied through bgDel for records whose tipo is not "Venta".
     */
    public BigDecimal getTotal() {
        return this.importes.stream().reduce(NumericUtils.ZERO, BigDecimal::add);
    }

}
