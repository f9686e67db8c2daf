/*
 * Carries one payment applied to an ingreso as a flat set of properties: ingreso details, payment
 * date, method, currency and amounts, emisor and receptor account data with their bank fields,
 * payment strings and a list of movement DTOs. Every getter returns its field as stored, and every
 * setter assigns its argument with no checks, conversion or copying. As a result, nothing keeps an
 * id in step with the names and codes stored beside it. No call order is required: unset int
 * fields read 0 and unset object fields read null.
 */
package com.belnovio.cofac.dto.empresa.cfdi.pago;

import com.belnovio.cofac.dto.jackson.DateDeserializer;
import com.belnovio.cofac.dto.jackson.DateSerializer;
import com.belnovio.common.dto.AbstractDto;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class PagoIngresoDto extends AbstractDto {

  /**
   * Fields are package-private, so classes in this package can read or write them directly and
   * bypass the setters.
   */
  int id;

  /**
   * As a primitive int, this id reads 0 until it is set, so this class cannot tell an unset
   * ingreso from one whose id really is 0.
   */
  int ingresoId;

  int ingresoPersonaId;

  String ingresoPersonaNombre;

  String ingresoStatus;

  /**
   * The deserializer handles reading this field from JSON and the serializer handles writing it,
   * so both directions use the same custom classes instead of the mapper's default Date handling.
   */
  @JsonDeserialize(using = DateDeserializer.class)
  @JsonSerialize(using = DateSerializer.class)
  Date ingresoFechaExpedicion;

  String ingresoSerieFolio;

  String ingresoUuid;

  /**
   * Annotated the same way as ingresoFechaExpedicion, so both dates in this DTO go through the
   * same custom conversion in both directions.
   */
  @JsonDeserialize(using = DateDeserializer.class)
  @JsonSerialize(using = DateSerializer.class)
  Date fechaPago;

  String formaPago;

  String moneda;

  /**
   * Stored exactly as given, with no scale or rounding applied here. A value set as 20.1500 keeps
   * its four decimal places, and BigDecimal equality then treats it as different from 20.15.
   */
  BigDecimal tipoCambio;

  /**
   * Held as given, like tipoCambio; this class does not multiply it by the rate or round it.
   */
  BigDecimal monto;

  String numeroOperacion;

  /**
   * The emisor id and the cuenta and banco strings that follow are independent fields. Calling
   * setCuentaEmisorId does not refresh those strings, so callers must set all of them together.
   */
  int cuentaEmisorId;

  String cuentaEmisorCuenta;

  String cuentaEmisorBancoRfc;

  String cuentaEmisorBancoNombre;

  /**
   * Same pattern as the emisor group: the receptor id and its three strings are set one by one,
   * and nothing here checks that they agree.
   */
  int cuentaReceptorId;

  String cuentaReceptorCuenta;

  String cuentaReceptorBancoRfc;

  String cuentaReceptorBancoNombre;

  /**
   * tipoCadena, certificadoPago, cadenaPago and selloPago are plain strings held as given. None of
   * them is computed from, or checked against, the others in this class.
   */
  String tipoCadena;

  String certificadoPago;

  String cadenaPago;

  String selloPago;

  /**
   * Kept as a single String; this class does not parse or validate its contents.
   */
  String impuestos;

  int cobroRealizadoId;

  /**
   * Null until setMovs is called, so callers that iterate the result of getMovs need to handle
   * null.
   */
  List<MovimientoPagoIngresoDto> movs;

  public int getId() {
    return this.id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getIngresoId() {
    return this.ingresoId;
  }

  public void setIngresoId(int ingresoId) {
    this.ingresoId = ingresoId;
  }

  public int getIngresoPersonaId() {
    return this.ingresoPersonaId;
  }

  public void setIngresoPersonaId(int ingresoPersonaId) {
    this.ingresoPersonaId = ingresoPersonaId;
  }

  public String getIngresoPersonaNombre() {
    return this.ingresoPersonaNombre;
  }

  public void setIngresoPersonaNombre(String ingresoPersonaNombre) {
    this.ingresoPersonaNombre = ingresoPersonaNombre;
  }

  public String getIngresoStatus() {
    return this.ingresoStatus;
  }

  public void setIngresoStatus(String ingresoStatus) {
    this.ingresoStatus = ingresoStatus;
  }

  public Date getIngresoFechaExpedicion() {
    return this.ingresoFechaExpedicion;
  }

  public void setIngresoFechaExpedicion(Date ingresoFechaExpedicion) {
    this.ingresoFechaExpedicion = ingresoFechaExpedicion;
  }

  public String getIngresoSerieFolio() {
    return this.ingresoSerieFolio;
  }

  public void setIngresoSerieFolio(String ingresoSerieFolio) {
    this.ingresoSerieFolio = ingresoSerieFolio;
  }

  public String getIngresoUuid() {
    return this.ingresoUuid;
  }

  public void setIngresoUuid(String ingresoUuid) {
    this.ingresoUuid = ingresoUuid;
  }

  public Date getFechaPago() {
    return this.fechaPago;
  }

  public void setFechaPago(Date fechaPago) {
    this.fechaPago = fechaPago;
  }

  public String getFormaPago() {
    return this.formaPago;
  }

  public void setFormaPago(String formaPago) {
    this.formaPago = formaPago;
  }

  public String getMoneda() {
    return this.moneda;
  }

  public void setMoneda(String moneda) {
    this.moneda = moneda;
  }

  public BigDecimal getTipoCambio() {
    return this.tipoCambio;
  }

  public void setTipoCambio(BigDecimal tipoCambio) {
    this.tipoCambio = tipoCambio;
  }

  public BigDecimal getMonto() {
    return this.monto;
  }

  public void setMonto(BigDecimal monto) {
    this.monto = monto;
  }

  public String getNumeroOperacion() {
    return this.numeroOperacion;
  }

  public void setNumeroOperacion(String numeroOperacion) {
    this.numeroOperacion = numeroOperacion;
  }

  public int getCuentaEmisorId() {
    return this.cuentaEmisorId;
  }

  public void setCuentaEmisorId(int cuentaEmisorId) {
    this.cuentaEmisorId = cuentaEmisorId;
  }

  public String getCuentaEmisorCuenta() {
    return this.cuentaEmisorCuenta;
  }

  public void setCuentaEmisorCuenta(String cuentaEmisorCuenta) {
    this.cuentaEmisorCuenta = cuentaEmisorCuenta;
  }

  public String getCuentaEmisorBancoRfc() {
    return this.cuentaEmisorBancoRfc;
  }

  public void setCuentaEmisorBancoRfc(String cuentaEmisorBancoRfc) {
    this.cuentaEmisorBancoRfc = cuentaEmisorBancoRfc;
  }

  public String getCuentaEmisorBancoNombre() {
    return this.cuentaEmisorBancoNombre;
  }

  public void setCuentaEmisorBancoNombre(String cuentaEmisorBancoNombre) {
    this.cuentaEmisorBancoNombre = cuentaEmisorBancoNombre;
  }

  public int getCuentaReceptorId() {
    return this.cuentaReceptorId;
  }

  public void setCuentaReceptorId(int cuentaReceptorId) {
    this.cuentaReceptorId = cuentaReceptorId;
  }

  public String getCuentaReceptorCuenta() {
    return this.cuentaReceptorCuenta;
  }

  public void setCuentaReceptorCuenta(String cuentaReceptorCuenta) {
    this.cuentaReceptorCuenta = cuentaReceptorCuenta;
  }

  public String getCuentaReceptorBancoRfc() {
    return this.cuentaReceptorBancoRfc;
  }

  public void setCuentaReceptorBancoRfc(String cuentaReceptorBancoRfc) {
    this.cuentaReceptorBancoRfc = cuentaReceptorBancoRfc;
  }

  public String getCuentaReceptorBancoNombre() {
    return this.cuentaReceptorBancoNombre;
  }

  public void setCuentaReceptorBancoNombre(String cuentaReceptorBancoNombre) {
    this.cuentaReceptorBancoNombre = cuentaReceptorBancoNombre;
  }

  public String getTipoCadena() {
    return this.tipoCadena;
  }

  public void setTipoCadena(String tipoCadena) {
    this.tipoCadena = tipoCadena;
  }

  public String getCertificadoPago() {
    return this.certificadoPago;
  }

  public void setCertificadoPago(String certificadoPago) {
    this.certificadoPago = certificadoPago;
  }

  public String getCadenaPago() {
    return this.cadenaPago;
  }

  public void setCadenaPago(String cadenaPago) {
    this.cadenaPago = cadenaPago;
  }

  public String getSelloPago() {
    return this.selloPago;
  }

  public void setSelloPago(String selloPago) {
    this.selloPago = selloPago;
  }

  public String getImpuestos() {
    return this.impuestos;
  }

  public void setImpuestos(String impuestos) {
    this.impuestos = impuestos;
  }

  public int getCobroRealizadoId() {
    return this.cobroRealizadoId;
  }

  public void setCobroRealizadoId(int cobroRealizadoId) {
    this.cobroRealizadoId = cobroRealizadoId;
  }

  /**
   * Returns the stored list itself, so adding or removing elements through the result changes this
   * DTO's movs.
   */
  public List<MovimientoPagoIngresoDto> getMovs() {
    return this.movs;
  }

  /**
   * Keeps the caller's list instance without copying it; later changes the caller makes to that
   * list show up here.
   */
  public void setMovs(List<MovimientoPagoIngresoDto> movs) {
    this.movs = movs;
  }

}
