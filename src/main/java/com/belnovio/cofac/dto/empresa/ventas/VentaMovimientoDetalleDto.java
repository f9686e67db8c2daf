/*
 * Carries one detail row of a VentaMovimiento, linking it to a sale through ventaId plus that
 * sale's date, folio and total, and the row's own importe; getters and setters only read or assign
 * fields.
 */
package com.belnovio.cofac.dto.empresa.ventas;

import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Define un objeto transferible de tipo VentaMovimientoDetalle.
 */
public class VentaMovimientoDetalleDto extends AbstractDto {

  int id;
  int ventaMovimientoId;
  int ventaId;
  Date ventaFecha;
  String ventaFolio;
  BigDecimal ventaTotal;
  int ventaIngresoId;
  /**
   * importe is independent of ventaTotal; nothing here checks that it is not larger, and both are
   * null until set.
   */
  BigDecimal importe;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getVentaMovimientoId() {
    return ventaMovimientoId;
  }

  /**
   * The parameter is named ventaMovimiento but holds the id stored in ventaMovimientoId.
   */
  public void setVentaMovimientoId(int ventaMovimiento) {
    this.ventaMovimientoId = ventaMovimiento;
  }

  public int getVentaId() {
    return ventaId;
  }

  public void setVentaId(int ventaId) {
    this.ventaId = ventaId;
  }

  public Date getVentaFecha() {
    return ventaFecha;
  }

  public void setVentaFecha(Date ventaFecha) {
    this.ventaFecha = ventaFecha;
  }

  public String getVentaFolio() {
    return ventaFolio;
  }

  public void setVentaFolio(String ventaFolio) {
    this.ventaFolio = ventaFolio;
  }

  public BigDecimal getVentaTotal() {
    return ventaTotal;
  }

  public void setVentaTotal(BigDecimal ventaTotal) {
    this.ventaTotal = ventaTotal;
  }

  public int getVentaIngresoId() {
    return ventaIngresoId;
  }

  public void setVentaIngresoId(int ventaIngresoId) {
    this.ventaIngresoId = ventaIngresoId;
  }

  public BigDecimal getImporte() {
    return importe;
  }

  public void setImporte(BigDecimal importe) {
    this.importe = importe;
  }
}
