/*
 * Holds one payment made on an outgoing document. It carries a copy of that document's header, the
 * payer and payee bank accounts, signature text for the payment, and the list of per-document
 * lines in movs. Every accessor stores or returns the value unchanged, with no validation,
 * defaulting or calculation, so monto, for example, is never compared with the sum of
 * importePagado over movs. Unset values are 0 for ints and null for objects, including the movs
 * list.
 */
package com.belnovio.cofac.dto.empresa.cfdi.pago;

import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class PagoEgresoDto extends AbstractDto {
  int id;
  /**
   * egresoId and egresoPersonaId are int keys that read 0 when unset. The name, status, date,
   * series-folio and uuid beside them are separate copies and do not follow changes to the record
   * behind the keys.
   */
  int egresoId;
  int egresoPersonaId;
  String egresoPersonaNombre;
  String egresoStatus;
  /**
   * Both Date fields are mutable objects shared with callers through the getter and setter, so
   * changing a Date obtained here also changes this DTO.
   */
  Date egresoFechaExpedicion;
  String egresoSerieFolio;
  String egresoUuid;
  Date fechaPago;
  String formaPago;
  String moneda;
  /**
   * Although fully qualified, this is the same BigDecimal type as monto, and both start as null.
   */
  java.math.BigDecimal tipoCambio;
  BigDecimal monto;
  String numeroOperacion;
  /**
   * Each account is stored as an int id plus copied account number, bank RFC and bank name text.
   * The id and the text are set separately and are not checked against each other.
   */
  int cuentaEmisorId;
  String cuentaEmisorCuenta;
  String cuentaEmisorBancoRfc;
  String cuentaEmisorBancoNombre;
  int cuentaReceptorId;
  String cuentaReceptorCuenta;
  String cuentaReceptorBancoRfc;
  String cuentaReceptorBancoNombre;
  /**
   * The four strings from tipoCadena to selloPago are kept exactly as given, with no parsing,
   * encoding or length check.
   */
  String tipoCadena;
  String certificadoPago;
  String cadenaPago;
  String selloPago;
  String impuestos;
  /**
   * pagoRealizadoId is another int key that reads 0 when never set.
   */
  int pagoRealizadoId;
  /**
   * movs is null until setMovs is called, so readers must check for null before iterating.
   */
  List<MovimientoPagoEgresoDto> movs;

  public int getId() {
	return id;
  }

  public void setId(int id) {
	this.id = id;
  }

  public int getEgresoId() {
	return egresoId;
  }

  public void setEgresoId(int egresoId) {
	this.egresoId = egresoId;
  }

  public int getEgresoPersonaId() {
	return egresoPersonaId;
  }

  public void setEgresoPersonaId(int egresoPersonaId) {
	this.egresoPersonaId = egresoPersonaId;
  }

  public String getEgresoPersonaNombre() {
	return egresoPersonaNombre;
  }

  public void setEgresoPersonaNombre(String egresoPersonaNombre) {
	this.egresoPersonaNombre = egresoPersonaNombre;
  }

  public String getEgresoStatus() {
	return egresoStatus;
  }

  public void setEgresoStatus(String egresoStatus) {
	this.egresoStatus = egresoStatus;
  }

  public Date getEgresoFechaExpedicion() {
	return egresoFechaExpedicion;
  }

  public void setEgresoFechaExpedicion(Date egresoFechaExpedicion) {
	this.egresoFechaExpedicion = egresoFechaExpedicion;
  }

  public String getEgresoSerieFolio() {
	return egresoSerieFolio;
  }

  public void setEgresoSerieFolio(String egresoSerieFolio) {
	this.egresoSerieFolio = egresoSerieFolio;
  }

  public String getEgresoUuid() {
	return egresoUuid;
  }

  public void setEgresoUuid(String egresoUuid) {
	this.egresoUuid = egresoUuid;
  }

  public Date getFechaPago() {
	return fechaPago;
  }

  public void setFechaPago(Date fechaPago) {
	this.fechaPago = fechaPago;
  }

  public String getFormaPago() {
	return formaPago;
  }

  public void setFormaPago(String formaPago) {
	this.formaPago = formaPago;
  }

  public String getMoneda() {
	return moneda;
  }

  public void setMoneda(String moneda) {
	this.moneda = moneda;
  }

  public BigDecimal getTipoCambio() {
	return tipoCambio;
  }

  public void setTipoCambio(BigDecimal tipoCambio) {
	this.tipoCambio = tipoCambio;
  }

  public BigDecimal getMonto() {
	return monto;
  }

  public void setMonto(BigDecimal monto) {
	this.monto = monto;
  }

  public String getNumeroOperacion() {
	return numeroOperacion;
  }

  public void setNumeroOperacion(String numeroOperacion) {
	this.numeroOperacion = numeroOperacion;
  }

  public int getCuentaEmisorId() {
	return cuentaEmisorId;
  }

  public void setCuentaEmisorId(int cuentaEmisorId) {
	this.cuentaEmisorId = cuentaEmisorId;
  }

  public String getCuentaEmisorCuenta() {
	return cuentaEmisorCuenta;
  }

  public void setCuentaEmisorCuenta(String cuentaEmisorCuenta) {
	this.cuentaEmisorCuenta = cuentaEmisorCuenta;
  }

  public String getCuentaEmisorBancoRfc() {
	return cuentaEmisorBancoRfc;
  }

  public void setCuentaEmisorBancoRfc(String cuentaEmisorBancoRfc) {
	this.cuentaEmisorBancoRfc = cuentaEmisorBancoRfc;
  }

  public String getCuentaEmisorBancoNombre() {
	return cuentaEmisorBancoNombre;
  }

  public void setCuentaEmisorBancoNombre(String cuentaEmisorBancoNombre) {
	this.cuentaEmisorBancoNombre = cuentaEmisorBancoNombre;
  }

  public int getCuentaReceptorId() {
	return cuentaReceptorId;
  }

  public void setCuentaReceptorId(int cuentaReceptorId) {
	this.cuentaReceptorId = cuentaReceptorId;
  }

  public String getCuentaReceptorCuenta() {
	return cuentaReceptorCuenta;
  }

  public void setCuentaReceptorCuenta(String cuentaReceptorCuenta) {
	this.cuentaReceptorCuenta = cuentaReceptorCuenta;
  }

  public String getCuentaReceptorBancoRfc() {
	return cuentaReceptorBancoRfc;
  }

  public void setCuentaReceptorBancoRfc(String cuentaReceptorBancoRfc) {
	this.cuentaReceptorBancoRfc = cuentaReceptorBancoRfc;
  }

  public String getCuentaReceptorBancoNombre() {
	return cuentaReceptorBancoNombre;
  }

  public void setCuentaReceptorBancoNombre(String cuentaReceptorBancoNombre) {
	this.cuentaReceptorBancoNombre = cuentaReceptorBancoNombre;
  }

  public String getTipoCadena() {
	return tipoCadena;
  }

  public void setTipoCadena(String tipoCadena) {
	this.tipoCadena = tipoCadena;
  }

  public String getCertificadoPago() {
	return certificadoPago;
  }

  public void setCertificadoPago(String certificadoPago) {
	this.certificadoPago = certificadoPago;
  }

  public String getCadenaPago() {
	return cadenaPago;
  }

  public void setCadenaPago(String cadenaPago) {
	this.cadenaPago = cadenaPago;
  }

  public String getSelloPago() {
	return selloPago;
  }

  public void setSelloPago(String selloPago) {
	this.selloPago = selloPago;
  }

  public String getImpuestos() {
	return impuestos;
  }

  public void setImpuestos(String impuestos) {
	this.impuestos = impuestos;
  }

  public int getPagoRealizadoId() {
	return pagoRealizadoId;
  }

  public void setPagoRealizadoId(int pagoRealizadoId) {
	this.pagoRealizadoId = pagoRealizadoId;
  }

  /**
   * Returns the stored list itself, so adding or removing items through the returned list changes
   * this DTO.
   */
  public List<MovimientoPagoEgresoDto> getMovs() {
	return movs;
  }

  /**
   * Keeps the caller's list rather than a copy, so later changes to that list show up here. The
   * items' pagoEgresoId values are neither set nor checked.
   */
  public void setMovs(List<MovimientoPagoEgresoDto> movs) {
	this.movs = movs;
  }
}
