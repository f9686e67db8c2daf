/*
 * Holds one movement that applies a collection to a receivable, in one flat mutable bean with
 * three groups: the receivable and the invoice behind it, the collection made, and the payment
 * detail for this installment. Every field is written by its setter, or directly by code in the
 * same package since the fields are package-private, and read back unchanged. No accessor
 * validates, converts or derives a value, so whoever fills the bean must keep its amounts,
 * currencies and exchange rates consistent. Unset int fields read 0 and unset object fields read
 * null.
 */
package com.belnovio.cofac.dto.empresa.bancos;

import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;
import java.util.Date;

import org.json.JSONObject;

/**
 * Only a no-argument constructor exists, so an instance always starts empty and is filled one
 * setter at a time.
 */
public class CuentaPorCobrarMovimientoDto extends AbstractDto {

  // Detalle del movimiento
  int id;

  // Cuenta por cobrar
  int cuentaId;
  /**
   * This Date, and cobroRealizadoFecha below, is kept as the very object passed in, and its getter
   * hands that same object back, so mutating it from outside changes this DTO.
   */
  Date cuentaFecha;
  String cuentaConcepto;
  BigDecimal cuentaTotal;
  /**
   * No code here derives cuentaTotalMxn from cuentaTotal or from cuentaIngresoTipoCambio, so both
   * totals must be set on their own.
   */
  BigDecimal cuentaTotalMxn;
  /**
   * The int ids in this group default to 0 when never set, and nothing here can tell that apart
   * from an explicit 0.
   */
  int cuentaIngresoId;
  String cuentaIngresoSerie;
  String cuentaIngresoFolio;
  String cuentaIngresoMetodoPago;
  String cuentaIngresoMoneda;
  BigDecimal cuentaIngresoTipoCambio;
  String cuentaIngresoUuid;
  String cuentaIngresoLugarExpedicion;
  int cuentaVentaId;
  int cuentaClienteId;
  int cuentaPolizaPasivoId;
  /**
   * Stays 0 unless the setter is called, like the other int ids.
   */
  int cuentaPolizaCancelacionId;

  // Cobro realizado y monto asociado a la cuenta
  int cobroRealizadoId;
  String cobroRealizadoConcepto;
  Date cobroRealizadoFecha;
  String cobroRealizadoForma;  
  String cobroRealizadoMoneda;
  BigDecimal cobroRealizadoTipoCambio;
  String cobroRealizadoNumeroOperacion;
  BigDecimal cobroRealizadoMonto;
  BigDecimal cobroRealizadoMontoMxn;
  /**
   * The value is held as text, not as a BigDecimal, so nothing here parses or checks it, and it is
   * separate from impuestosJson and impuestosJsonStr.
   */
  String cobroRealizadoImpuestosMxn;
  int cobroRealizadoPolizaId;
  /**
   * cobroRealizadoPoliza is set apart from cobroRealizadoPolizaId, and changing one never updates
   * the other.
   */
  String cobroRealizadoPoliza;
  int cobroRealizadoEmitidoId;
  String cobroRealizadoEmitidoSerieFolio;
  String cobroRealizadoEmitidoUuid;
  
  // Detalle del pago
  String moneda;
  /**
   * This currency and rate are independent of cobroRealizadoMoneda and cuentaIngresoMoneda, and
   * the class does not reconcile the three if they differ.
   */
  BigDecimal tipoCambio;
  /**
   * Reads 0 until set, so 0 is also what an unassigned installment number looks like.
   */
  int parcialidad;
  /**
   * saldoAnterior, importePagado and saldoInsoluto are stored separately, and no setter recomputes
   * the others: after setSaldoAnterior(1000) and setImportePagado(300), getSaldoInsoluto() still
   * returns null if it was never set.
   */
  BigDecimal saldoAnterior;
  BigDecimal importePagado;
  BigDecimal saldoInsoluto;
  BigDecimal importePagadoMxn;
  /**
   * impuestosJson and impuestosJsonStr are separate fields, so setting one leaves the other at
   * whatever it held, null if it was never assigned.
   */
  JSONObject impuestosJson;
  /**
   * Both factors are only stored and returned, and no arithmetic in this class uses them.
   */
  BigDecimal importePagadoFactor;
  BigDecimal importeComisionesFactor;
  String impuestosJsonStr;

  /**
   * Leaves every field at its Java default: 0 for the ints and null for the Date, String,
   * BigDecimal and JSONObject fields.
   */
  public CuentaPorCobrarMovimientoDto() {}

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getCuentaId() {
    return cuentaId;
  }

  public void setCuentaId(int cuentaId) {
    this.cuentaId = cuentaId;
  }

  public Date getCuentaFecha() {
    return cuentaFecha;
  }

  public void setCuentaFecha(Date cuentaFecha) {
    this.cuentaFecha = cuentaFecha;
  }

  public String getCuentaConcepto() {
    return cuentaConcepto;
  }

  public void setCuentaConcepto(String cuentaConcepto) {
    this.cuentaConcepto = cuentaConcepto;
  }

  public BigDecimal getCuentaTotal() {
    return cuentaTotal;
  }

  public void setCuentaTotal(BigDecimal cuentaTotal) {
    this.cuentaTotal = cuentaTotal;
  }

  public BigDecimal getCuentaTotalMxn() {
    return cuentaTotalMxn;
  }

  public void setCuentaTotalMxn(BigDecimal cuentaTotalMxn) {
    this.cuentaTotalMxn = cuentaTotalMxn;
  }

  public int getCuentaIngresoId() {
    return cuentaIngresoId;
  }

  public void setCuentaIngresoId(int cuentaIngresoId) {
    this.cuentaIngresoId = cuentaIngresoId;
  }

  public String getCuentaIngresoSerie() {
    return cuentaIngresoSerie;
  }

  public void setCuentaIngresoSerie(String cuentaIngresoSerie) {
    this.cuentaIngresoSerie = cuentaIngresoSerie;
  }

  public String getCuentaIngresoFolio() {
    return cuentaIngresoFolio;
  }

  public void setCuentaIngresoFolio(String cuentaIngresoFolio) {
    this.cuentaIngresoFolio = cuentaIngresoFolio;
  }

  public String getCuentaIngresoMetodoPago() {
    return cuentaIngresoMetodoPago;
  }

  public void setCuentaIngresoMetodoPago(String cuentaIngresoMetodoPago) {
    this.cuentaIngresoMetodoPago = cuentaIngresoMetodoPago;
  }

  public String getCuentaIngresoMoneda() {
    return cuentaIngresoMoneda;
  }

  public void setCuentaIngresoMoneda(String cuentaIngresoMoneda) {
    this.cuentaIngresoMoneda = cuentaIngresoMoneda;
  }

  public BigDecimal getCuentaIngresoTipoCambio() {
    return cuentaIngresoTipoCambio;
  }

  public void setCuentaIngresoTipoCambio(BigDecimal cuentaIngresoTipoCambio) {
    this.cuentaIngresoTipoCambio = cuentaIngresoTipoCambio;
  }

  public String getCuentaIngresoUuid() {
    return cuentaIngresoUuid;
  }

  public void setCuentaIngresoUuid(String cuentaIngresoUuid) {
    this.cuentaIngresoUuid = cuentaIngresoUuid;
  }

  public String getCuentaIngresoLugarExpedicion() {
    return cuentaIngresoLugarExpedicion;
  }

  public void setCuentaIngresoLugarExpedicion(String cuentaIngresoLugarExpedicion) {
    this.cuentaIngresoLugarExpedicion = cuentaIngresoLugarExpedicion;
  }

  public int getCuentaVentaId() {
    return cuentaVentaId;
  }

  public void setCuentaVentaId(int cuentaVentaId) {
    this.cuentaVentaId = cuentaVentaId;
  }

  public int getCuentaClienteId() {
    return cuentaClienteId;
  }

  public void setCuentaClienteId(int cuentaClienteId) {
    this.cuentaClienteId = cuentaClienteId;
  }

  public int getCuentaPolizaPasivoId() {
    return cuentaPolizaPasivoId;
  }

  public void setCuentaPolizaPasivoId(int cuentaPolizaPasivoId) {
    this.cuentaPolizaPasivoId = cuentaPolizaPasivoId;
  }

  public int getCuentaPolizaCancelacionId() {
    return cuentaPolizaCancelacionId;
  }

  public void setCuentaPolizaCancelacionId(int cuentaPolizaCancelacionId) {
    this.cuentaPolizaCancelacionId = cuentaPolizaCancelacionId;
  }

  public int getCobroRealizadoId() {
    return cobroRealizadoId;
  }

  public void setCobroRealizadoId(int cobroRealizadoId) {
    this.cobroRealizadoId = cobroRealizadoId;
  }

  public String getCobroRealizadoConcepto() {
    return cobroRealizadoConcepto;
  }

  public void setCobroRealizadoConcepto(String cobroRealizadoConcepto) {
    this.cobroRealizadoConcepto = cobroRealizadoConcepto;
  }

  public Date getCobroRealizadoFecha() {
    return cobroRealizadoFecha;
  }

  public void setCobroRealizadoFecha(Date cobroRealizadoFecha) {
    this.cobroRealizadoFecha = cobroRealizadoFecha;
  }

  public String getCobroRealizadoForma() {
    return cobroRealizadoForma;
  }

  public void setCobroRealizadoForma(String cobroRealizadoForma) {
    this.cobroRealizadoForma = cobroRealizadoForma;
  }

  public String getCobroRealizadoMoneda() {
    return cobroRealizadoMoneda;
  }

  public void setCobroRealizadoMoneda(String cobroRealizadoMoneda) {
    this.cobroRealizadoMoneda = cobroRealizadoMoneda;
  }

  public BigDecimal getCobroRealizadoTipoCambio() {
    return cobroRealizadoTipoCambio;
  }

  public void setCobroRealizadoTipoCambio(BigDecimal cobroRealizadoTipoCambio) {
    this.cobroRealizadoTipoCambio = cobroRealizadoTipoCambio;
  }

  public String getCobroRealizadoNumeroOperacion() {
    return cobroRealizadoNumeroOperacion;
  }

  public void setCobroRealizadoNumeroOperacion(String cobroRealizadoNumeroOperacion) {
    this.cobroRealizadoNumeroOperacion = cobroRealizadoNumeroOperacion;
  }

  public BigDecimal getCobroRealizadoMonto() {
    return cobroRealizadoMonto;
  }

  public void setCobroRealizadoMonto(BigDecimal cobroRealizadoMonto) {
    this.cobroRealizadoMonto = cobroRealizadoMonto;
  }

  public BigDecimal getCobroRealizadoMontoMxn() {
    return cobroRealizadoMontoMxn;
  }

  public void setCobroRealizadoMontoMxn(BigDecimal cobroRealizadoMontoMxn) {
    this.cobroRealizadoMontoMxn = cobroRealizadoMontoMxn;
  }

  public String getCobroRealizadoImpuestosMxn() {
    return cobroRealizadoImpuestosMxn;
  }

  public void setCobroRealizadoImpuestosMxn(String cobroRealizadoImpuestosMxn) {
    this.cobroRealizadoImpuestosMxn = cobroRealizadoImpuestosMxn;
  }

  public int getCobroRealizadoPolizaId() {
    return cobroRealizadoPolizaId;
  }

  public void setCobroRealizadoPolizaId(int cobroRealizadoPolizaId) {
    this.cobroRealizadoPolizaId = cobroRealizadoPolizaId;
  }

  public String getCobroRealizadoPoliza() {
    return cobroRealizadoPoliza;
  }

  public void setCobroRealizadoPoliza(String cobroRealizadoPoliza) {
    this.cobroRealizadoPoliza = cobroRealizadoPoliza;
  }

  public int getCobroRealizadoEmitidoId() {
    return cobroRealizadoEmitidoId;
  }

  public void setCobroRealizadoEmitidoId(int cobroRealizadoEmitidoId) {
    this.cobroRealizadoEmitidoId = cobroRealizadoEmitidoId;
  }

  public String getCobroRealizadoEmitidoSerieFolio() {
    return cobroRealizadoEmitidoSerieFolio;
  }

  public void setCobroRealizadoEmitidoSerieFolio(String cobroRealizadoEmitidoSerieFolio) {
    this.cobroRealizadoEmitidoSerieFolio = cobroRealizadoEmitidoSerieFolio;
  }

  public String getCobroRealizadoEmitidoUuid() {
    return cobroRealizadoEmitidoUuid;
  }

  public void setCobroRealizadoEmitidoUuid(String cobroRealizadoEmitidoUuid) {
    this.cobroRealizadoEmitidoUuid = cobroRealizadoEmitidoUuid;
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

  /**
   * Returns only what setSaldoInsoluto stored, never a value worked out from saldoAnterior and
   * importePagado.
   */
  public BigDecimal getSaldoInsoluto() {
    return saldoInsoluto;
  }

  public void setSaldoInsoluto(BigDecimal saldoInsoluto) {
    this.saldoInsoluto = saldoInsoluto;
  }

  public BigDecimal getImportePagadoMxn() {
    return importePagadoMxn;
  }

  public void setImportePagadoMxn(BigDecimal importePagadoMxn) {
    this.importePagadoMxn = importePagadoMxn;
  }

  /**
   * Returns the stored JSONObject itself, so a caller's put or remove on it changes this DTO's
   * state.
   */
  public JSONObject getImpuestosJson() {
    return impuestosJson;
  }

  public void setImpuestosJson(JSONObject impuestosJson) {
    this.impuestosJson = impuestosJson;
  }

  public BigDecimal getImportePagadoFactor() {
    return importePagadoFactor;
  }

  public void setImportePagadoFactor(BigDecimal importePagadoFactor) {
    this.importePagadoFactor = importePagadoFactor;
  }

  public BigDecimal getImporteComisionesFactor() {
    return importeComisionesFactor;
  }

  public void setImporteComisionesFactor(BigDecimal importeComisionesFactor) {
    this.importeComisionesFactor = importeComisionesFactor;
  }

  public String getImpuestosJsonStr() {
    return impuestosJsonStr;
  }

  /**
   * Stores the text as given, without parsing, so malformed JSON is accepted here and
   * impuestosJson stays as it was.
   */
  public void setImpuestosJsonStr(String impuestosJsonStr) {
    this.impuestosJsonStr = impuestosJsonStr;
  }
}
