/*
 * Holds one depreciation entry of a fixed asset. It carries contable and fiscal depreciation
 * amounts with their yearly accumulations, a saldo total, an actualización factor and amount,
 * ultimoMesPrimeraMitad in int and string form with its inpc value, and ids of a linked póliza and
 * payment. Getters and setters only pass values through, so every amount arrives already computed
 * and nothing here checks the amounts against each other. Unset ints read 0, unset BigDecimals and
 * the Date read null, and baja reads false.
 */
package com.belnovio.cofac.dto.empresa.contabilidad;

import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;
import java.util.Date;

public class ActivoFijoDepreciacionDto extends AbstractDto {

  int id;

  int activoFijoId;

  Date fecha;

  /**
   * The int and the Str forms are separate fields, and setting one leaves the other as it was. A
   * caller that changes one has to set the other too if the two should agree.
   */
  int ultimoMesPrimeraMitad;

  String ultimoMesPrimeraMitadStr;

  BigDecimal inpcUltimoMesPrimeraMitad;

  /**
   * Each depreciation amount keeps whatever scale it was set with. No rounding or summation
   * happens here, so the AcumAnio and SaldoTotal values are not derived from depreciacionContable.
   */
  BigDecimal depreciacionContable;

  BigDecimal depreciacionContableAcumAnio;

  BigDecimal depreciacionContableSaldoTotal;

  /**
   * The fiscal pair works like the contable pair: depreciacionFiscalAcumAnio is not updated when
   * depreciacionFiscal changes.
   */
  BigDecimal depreciacionFiscal;

  BigDecimal depreciacionFiscalAcumAnio;

  /**
   * factorActualizacion and montoActualizacion are set independently; this class never multiplies
   * the factor into any amount.
   */
  BigDecimal factorActualizacion;

  BigDecimal montoActualizacion;

  /**
   * The póliza id and its ejercicio, periodo and numero all default to 0 and are set separately.
   * An entry can therefore carry an id without the other three, or the reverse.
   */
  int polizaId;

  int polizaEjercicio;

  int polizaPeriodo;

  int polizaNumero;

  /**
   * pagoId and pagoMonto follow the same pattern: 0 and null until set, with no link between them
   * enforced here.
   */
  int pagoId;

  BigDecimal pagoMonto;

  /**
   * Reads false until setBaja(true) is called. Because the getter has the is prefix, bean-based
   * tools see this as the property baja.
   */
  boolean baja;

  public int getId() {
    return this.id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getActivoFijoId() {
    return this.activoFijoId;
  }

  public void setActivoFijoId(int activoFijoId) {
    this.activoFijoId = activoFijoId;
  }

  public Date getFecha() {
    return this.fecha;
  }

  public void setFecha(Date fecha) {
    this.fecha = fecha;
  }

  public int getUltimoMesPrimeraMitad() {
    return this.ultimoMesPrimeraMitad;
  }

  public void setUltimoMesPrimeraMitad(int ultimoMesPrimeraMitad) {
    this.ultimoMesPrimeraMitad = ultimoMesPrimeraMitad;
  }

  public String getUltimoMesPrimeraMitadStr() {
    return this.ultimoMesPrimeraMitadStr;
  }

  public void setUltimoMesPrimeraMitadStr(String ultimoMesPrimeraMitadStr) {
    this.ultimoMesPrimeraMitadStr = ultimoMesPrimeraMitadStr;
  }

  public BigDecimal getInpcUltimoMesPrimeraMitad() {
    return this.inpcUltimoMesPrimeraMitad;
  }

  public void setInpcUltimoMesPrimeraMitad(BigDecimal inpcUltimoMesPrimeraMitad) {
    this.inpcUltimoMesPrimeraMitad = inpcUltimoMesPrimeraMitad;
  }

  public BigDecimal getDepreciacionContable() {
    return this.depreciacionContable;
  }

  public void setDepreciacionContable(BigDecimal depreciacionContable) {
    this.depreciacionContable = depreciacionContable;
  }

  public BigDecimal getDepreciacionContableAcumAnio() {
    return this.depreciacionContableAcumAnio;
  }

  public void setDepreciacionContableAcumAnio(BigDecimal depreciacionContableAcumAnio) {
    this.depreciacionContableAcumAnio = depreciacionContableAcumAnio;
  }

  public BigDecimal getDepreciacionContableSaldoTotal() {
    return this.depreciacionContableSaldoTotal;
  }

  public void setDepreciacionContableSaldoTotal(BigDecimal depreciacionContableSaldoTotal) {
    this.depreciacionContableSaldoTotal = depreciacionContableSaldoTotal;
  }

  public BigDecimal getDepreciacionFiscal() {
    return this.depreciacionFiscal;
  }

  public void setDepreciacionFiscal(BigDecimal depreciacionFiscal) {
    this.depreciacionFiscal = depreciacionFiscal;
  }

  public BigDecimal getDepreciacionFiscalAcumAnio() {
    return this.depreciacionFiscalAcumAnio;
  }

  public void setDepreciacionFiscalAcumAnio(BigDecimal depreciacionFiscalAcumAnio) {
    this.depreciacionFiscalAcumAnio = depreciacionFiscalAcumAnio;
  }

  public BigDecimal getFactorActualizacion() {
    return this.factorActualizacion;
  }

  public void setFactorActualizacion(BigDecimal factorActualizacion) {
    this.factorActualizacion = factorActualizacion;
  }

  public BigDecimal getMontoActualizacion() {
    return this.montoActualizacion;
  }

  public void setMontoActualizacion(BigDecimal montoActualizacion) {
    this.montoActualizacion = montoActualizacion;
  }

  public int getPolizaId() {
    return this.polizaId;
  }

  public void setPolizaId(int polizaId) {
    this.polizaId = polizaId;
  }

  public int getPolizaEjercicio() {
    return this.polizaEjercicio;
  }

  public void setPolizaEjercicio(int polizaEjercicio) {
    this.polizaEjercicio = polizaEjercicio;
  }

  public int getPolizaPeriodo() {
    return this.polizaPeriodo;
  }

  public void setPolizaPeriodo(int polizaPeriodo) {
    this.polizaPeriodo = polizaPeriodo;
  }

  public int getPolizaNumero() {
    return this.polizaNumero;
  }

  public void setPolizaNumero(int polizaNumero) {
    this.polizaNumero = polizaNumero;
  }

  public int getPagoId() {
    return this.pagoId;
  }

  public void setPagoId(int pagoId) {
    this.pagoId = pagoId;
  }

  public BigDecimal getPagoMonto() {
    return this.pagoMonto;
  }

  public void setPagoMonto(BigDecimal pagoMonto) {
    this.pagoMonto = pagoMonto;
  }

  public boolean isBaja() {
    return this.baja;
  }

  public void setBaja(boolean baja) {
    this.baja = baja;
  }

}
