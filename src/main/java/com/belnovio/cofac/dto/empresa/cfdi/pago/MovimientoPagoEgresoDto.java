/*
 * Holds one payment line against an outgoing document: keys to the payment and to the document,
 * the document's identifying text and currency, and the amounts for this instalment. Every
 * accessor passes its value straight through, so nothing here computes or checks the balances.
 */
package com.belnovio.cofac.dto.empresa.cfdi.pago;

import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;

public class MovimientoPagoEgresoDto extends AbstractDto {
  /**
   * id, pagoEgresoId and egresoId are ints that read 0 when never set. Nothing here ties
   * pagoEgresoId to the id of a PagoEgresoDto whose movs list holds this object.
   */
  int id;
  int pagoEgresoId;
  int egresoId;
  String egresoUuid;
  String egresoSerie;
  String egresoFolio;
  String egresoMetodoPago;
  String egresoMoneda;
  /**
   * Monetary fields are BigDecimal and start as null rather than zero, so arithmetic on a line
   * that was never filled must handle null first. BigDecimal is immutable, so the returned
   * reference cannot change this object's value.
   */
  BigDecimal tipoCambio;
  int parcialidad;
  /**
   * saldoAnterior, importePagado and saldoInsoluto are stored independently, and setting one does
   * not recompute the others.
   */
  BigDecimal saldoAnterior;
  BigDecimal importePagado;
  BigDecimal saldoInsoluto;
  /**
   * impuestos is kept as a single string; its format is neither parsed nor checked here.
   */
  String impuestos;
  String objetoImpuesto;

  public int getId() {
	return id;
  }

  public void setId(int id) {
	this.id = id;
  }

  public int getPagoEgresoId() {
	return pagoEgresoId;
  }

  public void setPagoEgresoId(int pagoEgresoId) {
	this.pagoEgresoId = pagoEgresoId;
  }

  public int getEgresoId() {
	return egresoId;
  }

  public void setEgresoId(int egresoId) {
	this.egresoId = egresoId;
  }

  public String getEgresoUuid() {
	return egresoUuid;
  }

  public void setEgresoUuid(String egresoUuid) {
	this.egresoUuid = egresoUuid;
  }

  public String getEgresoSerie() {
	return egresoSerie;
  }

  public void setEgresoSerie(String egresoSerie) {
	this.egresoSerie = egresoSerie;
  }

  public String getEgresoFolio() {
	return egresoFolio;
  }

  public void setEgresoFolio(String egresoFolio) {
	this.egresoFolio = egresoFolio;
  }

  public String getEgresoMetodoPago() {
	return egresoMetodoPago;
  }

  public void setEgresoMetodoPago(String egresoMetodoPago) {
	this.egresoMetodoPago = egresoMetodoPago;
  }

  public String getEgresoMoneda() {
	return egresoMoneda;
  }

  public void setEgresoMoneda(String egresoMoneda) {
	this.egresoMoneda = egresoMoneda;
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

  public String getImpuestos() {
	return impuestos;
  }

  public void setImpuestos(String impuestos) {
	this.impuestos = impuestos;
  }

  public String getObjetoImpuesto() {
	return objetoImpuesto;
  }

  public void setObjetoImpuesto(String objetoImpuesto) {
	this.objetoImpuesto = objetoImpuesto;
  }
}
