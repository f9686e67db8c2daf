/*
 * Holds one credit applied between two payables: the debit payable by id, concept and date, the
 * credit payable with its currency and exchange rate, and the amount applied. It is a plain
 * mutable bean built through its no-argument constructor and filled through unvalidated accessors.
 * Unset ints read 0 and unset objects read null.
 */
package com.belnovio.cofac.dto.empresa.bancos;

import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;
import java.util.Date;

public class CuentaPorPagarCreditoDto extends AbstractDto {

  // Detalle del crédito
  int id;
  Date creacion;

  // Cuenta por pagar (débito)
  int cuentaDebitoId;
  String cuentaDebitoConcepto;
  Date cuentaDebitoFecha;

  // Cuenta por pagar (crédito)
  int cuentaCreditoId;
  String cuentaCreditoConcepto;
  Date cuentaCreditoFecha;
  String cuentaCreditoMoneda;
  BigDecimal cuentaCreditoTipoCambio;
  /**
   * The amount is stored as given, and nothing here converts it with cuentaCreditoTipoCambio or
   * checks it against either payable.
   */
  BigDecimal importe;
  
  public CuentaPorPagarCreditoDto() {

  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  /**
   * Returns the same Date object that was stored, so changing it from outside changes this DTO as
   * well.
   */
  public Date getCreacion() {
    return creacion;
  }

  public void setCreacion(Date creacion) {
    this.creacion = creacion;
  }

  public int getCuentaDebitoId() {
    return cuentaDebitoId;
  }

  public void setCuentaDebitoId(int cuentaDebitoId) {
    this.cuentaDebitoId = cuentaDebitoId;
  }

  public String getCuentaDebitoConcepto() {
    return cuentaDebitoConcepto;
  }

  public void setCuentaDebitoConcepto(String cuentaDebitoConcepto) {
    this.cuentaDebitoConcepto = cuentaDebitoConcepto;
  }

  public Date getCuentaDebitoFecha() {
    return cuentaDebitoFecha;
  }

  public void setCuentaDebitoFecha(Date cuentaDebitoFecha) {
    this.cuentaDebitoFecha = cuentaDebitoFecha;
  }

  public int getCuentaCreditoId() {
    return cuentaCreditoId;
  }

  public void setCuentaCreditoId(int cuentaCreditoId) {
    this.cuentaCreditoId = cuentaCreditoId;
  }

  public String getCuentaCreditoConcepto() {
    return cuentaCreditoConcepto;
  }

  public void setCuentaCreditoConcepto(String cuentaCreditoConcepto) {
    this.cuentaCreditoConcepto = cuentaCreditoConcepto;
  }

  public Date getCuentaCreditoFecha() {
    return cuentaCreditoFecha;
  }

  public void setCuentaCreditoFecha(Date cuentaCreditoFecha) {
    this.cuentaCreditoFecha = cuentaCreditoFecha;
  }

  public String getCuentaCreditoMoneda() {
    return cuentaCreditoMoneda;
  }

  public void setCuentaCreditoMoneda(String cuentaCreditoMoneda) {
    this.cuentaCreditoMoneda = cuentaCreditoMoneda;
  }

  public BigDecimal getCuentaCreditoTipoCambio() {
    return cuentaCreditoTipoCambio;
  }

  public void setCuentaCreditoTipoCambio(BigDecimal cuentaCreditoTipoCambio) {
    this.cuentaCreditoTipoCambio = cuentaCreditoTipoCambio;
  }

  public BigDecimal getImporte() {
    return importe;
  }

  public void setImporte(BigDecimal importe) {
    this.importe = importe;
  }
  
}
