/*
 * Holds one payment line against an incoming document, along with copies of that document's header
 * values: mode, issue date, type, uuid, series, folio, payment form and method, currency, total
 * and status. Each accessor stores or returns its value unchanged. Nothing here relates the
 * balances to each other or to the document total. It has the same shape as
 * MovimientoPagoEgresoDto, plus these extra document fields and one extra key, repIngresoId.
 */
package com.belnovio.cofac.dto.empresa.cfdi.pago;

import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;
import java.util.Date;

public class MovimientoPagoIngresoDto extends AbstractDto {
  int id;
  /**
   * The three int keys pagoIngresoId, repIngresoId and ingresoId each read 0 until set, and they
   * are not checked against each other.
   */
  int pagoIngresoId;
  int repIngresoId;
  int ingresoId;
  String ingresoModalidad;
  /**
   * java.util.Date is mutable, and the getter and setter hand over the same instance. Changing a
   * Date that a caller holds therefore changes this field too, so copy it first if the value must
   * stay fixed.
   */
  Date ingresoFechaExpedicion;
  String ingresoTipoComprobante;
  String ingresoUuid;
  String ingresoSerie;
  String ingresoFolio;
  String ingresoFormaPago;
  String ingresoMetodoPago;
  String ingresoMoneda;
  /**
   * The document total and status are copies held on this line. Changing them here does not touch
   * the document they came from, and they are not refreshed when that document changes.
   */
  BigDecimal ingresoTotal;
  String ingresoStatus;
  /**
   * Declared with the full java.math name, this is the same BigDecimal type as the other amounts,
   * so the accessors need no conversion.
   */
  java.math.BigDecimal tipoCambio;
  /**
   * parcialidad is an int with no range check, and it reads 0 when unset.
   */
  int parcialidad;
  /**
   * The balance fields start as null and are set one at a time. saldoInsoluto is not derived from
   * saldoAnterior and importePagado here, and nothing here keeps the three consistent.
   */
  BigDecimal saldoAnterior;
  BigDecimal importePagado;
  BigDecimal saldoInsoluto;
  /**
   * objetoImpuesto and impuestos are free strings with no parsing or length check.
   */
  String objetoImpuesto;
  String impuestos;

  public int getId() {
	return id;
  }

  public void setId(int id) {
	this.id = id;
  }

  public int getPagoIngresoId() {
	return pagoIngresoId;
  }

  public void setPagoIngresoId(int pagoIngresoId) {
	this.pagoIngresoId = pagoIngresoId;
  }

  public int getRepIngresoId() {
	return repIngresoId;
  }

  public void setRepIngresoId(int repIngresoId) {
	this.repIngresoId = repIngresoId;
  }

  public int getIngresoId() {
	return ingresoId;
  }

  public void setIngresoId(int ingresoId) {
	this.ingresoId = ingresoId;
  }

  public String getIngresoModalidad() {
	return ingresoModalidad;
  }

  public void setIngresoModalidad(String ingresoModalidad) {
	this.ingresoModalidad = ingresoModalidad;
  }

  public Date getIngresoFechaExpedicion() {
	return ingresoFechaExpedicion;
  }

  public void setIngresoFechaExpedicion(Date ingresoFechaExpedicion) {
	this.ingresoFechaExpedicion = ingresoFechaExpedicion;
  }

  public String getIngresoTipoComprobante() {
	return ingresoTipoComprobante;
  }

  public void setIngresoTipoComprobante(String ingresoTipoComprobante) {
	this.ingresoTipoComprobante = ingresoTipoComprobante;
  }

  public String getIngresoUuid() {
	return ingresoUuid;
  }

  public void setIngresoUuid(String ingresoUuid) {
	this.ingresoUuid = ingresoUuid;
  }

  public String getIngresoSerie() {
	return ingresoSerie;
  }

  public void setIngresoSerie(String ingresoSerie) {
	this.ingresoSerie = ingresoSerie;
  }

  public String getIngresoFolio() {
	return ingresoFolio;
  }

  public void setIngresoFolio(String ingresoFolio) {
	this.ingresoFolio = ingresoFolio;
  }

  public String getIngresoFormaPago() {
	return ingresoFormaPago;
  }

  public void setIngresoFormaPago(String ingresoFormaPago) {
	this.ingresoFormaPago = ingresoFormaPago;
  }

  public String getIngresoMetodoPago() {
	return ingresoMetodoPago;
  }

  public void setIngresoMetodoPago(String ingresoMetodoPago) {
	this.ingresoMetodoPago = ingresoMetodoPago;
  }

  public String getIngresoMoneda() {
	return ingresoMoneda;
  }

  public void setIngresoMoneda(String ingresoMoneda) {
	this.ingresoMoneda = ingresoMoneda;
  }

  public BigDecimal getIngresoTotal() {
	return ingresoTotal;
  }

  public void setIngresoTotal(BigDecimal ingresoTotal) {
	this.ingresoTotal = ingresoTotal;
  }

  public String getIngresoStatus() {
	return ingresoStatus;
  }

  public void setIngresoStatus(String ingresoStatus) {
	this.ingresoStatus = ingresoStatus;
  }

  public BigDecimal getTipoCambio() {
	return tipoCambio;
  }

  public void setTipoCambio(BigDecimal tipoCambio) {
	this.tipoCambio = tipoCambio;
  }

  public int getParcialidad() {
	return parcialidad;
  }

  public void setParcialidad(int parcialidad) {
	this.parcialidad = parcialidad;
  }

  public BigDecimal getSaldoAnterior() {
	return saldoAnterior;
  }

  public void setSaldoAnterior(BigDecimal saldoAnterior) {
	this.saldoAnterior = saldoAnterior;
  }

  public BigDecimal getImportePagado() {
	return importePagado;
  }

  public void setImportePagado(BigDecimal importePagado) {
	this.importePagado = importePagado;
  }

  public BigDecimal getSaldoInsoluto() {
	return saldoInsoluto;
  }

  public void setSaldoInsoluto(BigDecimal saldoInsoluto) {
	this.saldoInsoluto = saldoInsoluto;
  }

  public String getObjetoImpuesto() {
	return objetoImpuesto;
  }

  public void setObjetoImpuesto(String objetoImpuesto) {
	this.objetoImpuesto = objetoImpuesto;
  }

  public String getImpuestos() {
	return impuestos;
  }

  public void setImpuestos(String impuestos) {
	this.impuestos = impuestos;
  }
}
