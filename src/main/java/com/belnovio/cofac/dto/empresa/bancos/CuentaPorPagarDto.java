/*
 * Holds one payable with its CFDI data, beneficiary, amounts in the document currency and in MXN,
 * status, and two accounting entries, each kept both as an id and as text. Fields are
 * package-private and are otherwise reached only through setters and getters that store and return
 * values unchanged. No value is derived from another, so the filler must keep totals, balances and
 * conversions in step.
 */
package com.belnovio.cofac.dto.empresa.bancos;

import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;
import java.util.Date;

public class CuentaPorPagarDto extends AbstractDto {

  /**
   * This id and the other int ids below, such as egresoId, ingresoId and beneficiarioId, read 0
   * until set, and 0 is the only sign that one was never assigned.
   */
  int id;
  /**
   * creacion and fecha are independent Dates, and the constructor fills neither of them.
   */
  Date creacion;
  Date fecha;
  String concepto;
  /**
   * origen is free text, checked against no list of allowed values.
   */
  String origen;
  /**
   * egresoId and ingresoId may both be set, or neither, since the class does not tie them to each
   * other or to origen.
   */
  int egresoId;
  int ingresoId;

  String cfdiTipoComprobante;
  String cfdiMetodoPago;
  String cfdiSerieFolio;
  /**
   * These CFDI amounts are kept apart from total, and setting cfdiTotal changes neither total nor
   * totalMxn.
   */
  BigDecimal cfdiSubtotal;
  BigDecimal cfdiDescuento;
  BigDecimal cfdiTotal;
  String cfdiUuid;
  String cfdiLugarExpedicion;

  int beneficiarioId;
  String beneficiarioNombre;
  String beneficiarioRfc;

  /**
   * total, pagado and saldo are independent fields: after setTotal(500) and setPagado(200),
   * getSaldo() still returns its old value, null if it was never set.
   */
  BigDecimal total;
  BigDecimal pagado;
  BigDecimal saldo;
  String moneda;
  BigDecimal tipoCambio;
  /**
   * The MXN figures are set directly and are never computed here from tipoCambio and the
   * original-currency amounts.
   */
  BigDecimal totalMxn;
  BigDecimal pagadoMxn;
  BigDecimal saldoMxn;

  /**
   * status is a plain String, and any status text is accepted.
   */
  String status;

  int polizaPasivoId;
  /**
   * The text of an entry and its id are set separately, here and for polizaCancelacion, so
   * updating one leaves the other unchanged.
   */
  String polizaPasivo;  

  int polizaCancelacionId;
  String polizaCancelacion;

  String comentarios;

  /**
   * Builds an empty instance, with ints at 0 and every object field null, for filling through the
   * setters.
   */
  public CuentaPorPagarDto() {

  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  /**
   * Returns the stored Date instance itself, so a caller who mutates it also changes this DTO.
   */
  public Date getCreacion() {
    return creacion;
  }

  public void setCreacion(Date creacion) {
    this.creacion = creacion;
  }

  public Date getFecha() {
    return fecha;
  }

  public void setFecha(Date fecha) {
    this.fecha = fecha;
  }

  public String getConcepto() {
    return concepto;
  }

  public void setConcepto(String concepto) {
    this.concepto = concepto;
  }

  public String getOrigen() {
    return origen;
  }

  public void setOrigen(String origen) {
    this.origen = origen;
  }

  public int getEgresoId() {
    return egresoId;
  }

  public void setEgresoId(int egresoId) {
    this.egresoId = egresoId;
  }

  public int getIngresoId() {
    return ingresoId;
  }

  public void setIngresoId(int ingresoId) {
    this.ingresoId = ingresoId;
  }

  public String getCfdiTipoComprobante() {
    return cfdiTipoComprobante;
  }

  public void setCfdiTipoComprobante(String cfdiTipoComprobante) {
    this.cfdiTipoComprobante = cfdiTipoComprobante;
  }

  public String getCfdiMetodoPago() {
    return cfdiMetodoPago;
  }

  public void setCfdiMetodoPago(String cfdiMetodoPago) {
    this.cfdiMetodoPago = cfdiMetodoPago;
  }

  public String getCfdiSerieFolio() {
    return cfdiSerieFolio;
  }

  public void setCfdiSerieFolio(String cfdiSerieFolio) {
    this.cfdiSerieFolio = cfdiSerieFolio;
  }

  public BigDecimal getCfdiSubtotal() {
    return cfdiSubtotal;
  }

  public void setCfdiSubtotal(BigDecimal cfdiSubtotal) {
    this.cfdiSubtotal = cfdiSubtotal;
  }

  public BigDecimal getCfdiDescuento() {
    return cfdiDescuento;
  }

  public void setCfdiDescuento(BigDecimal cfdiDescuento) {
    this.cfdiDescuento = cfdiDescuento;
  }

  public BigDecimal getCfdiTotal() {
    return cfdiTotal;
  }

  public void setCfdiTotal(BigDecimal cfdiTotal) {
    this.cfdiTotal = cfdiTotal;
  }

  public String getCfdiUuid() {
    return cfdiUuid;
  }

  public void setCfdiUuid(String cfdiUuid) {
    this.cfdiUuid = cfdiUuid;
  }

  public String getCfdiLugarExpedicion() {
    return cfdiLugarExpedicion;
  }

  public void setCfdiLugarExpedicion(String cfdiLugarExpedicion) {
    this.cfdiLugarExpedicion = cfdiLugarExpedicion;
  }

  public int getBeneficiarioId() {
    return beneficiarioId;
  }

  public void setBeneficiarioId(int beneficiarioId) {
    this.beneficiarioId = beneficiarioId;
  }

  public String getBeneficiarioNombre() {
    return beneficiarioNombre;
  }

  public void setBeneficiarioNombre(String beneficiarioNombre) {
    this.beneficiarioNombre = beneficiarioNombre;
  }

  public String getBeneficiarioRfc() {
    return beneficiarioRfc;
  }

  public void setBeneficiarioRfc(String beneficiarioRfc) {
    this.beneficiarioRfc = beneficiarioRfc;
  }

  public BigDecimal getTotal() {
    return total;
  }

  public void setTotal(BigDecimal total) {
    this.total = total;
  }

  public BigDecimal getPagado() {
    return pagado;
  }

  public void setPagado(BigDecimal pagado) {
    this.pagado = pagado;
  }

  /**
   * Returns only what setSaldo stored, never a balance worked out from total and pagado.
   */
  public BigDecimal getSaldo() {
    return saldo;
  }

  public void setSaldo(BigDecimal saldo) {
    this.saldo = saldo;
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

  public BigDecimal getTotalMxn() {
    return totalMxn;
  }

  public void setTotalMxn(BigDecimal totalMxn) {
    this.totalMxn = totalMxn;
  }

  public BigDecimal getPagadoMxn() {
    return pagadoMxn;
  }

  public void setPagadoMxn(BigDecimal pagadoMxn) {
    this.pagadoMxn = pagadoMxn;
  }

  public BigDecimal getSaldoMxn() {
    return saldoMxn;
  }

  public void setSaldoMxn(BigDecimal saldoMxn) {
    this.saldoMxn = saldoMxn;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public int getPolizaPasivoId() {
    return polizaPasivoId;
  }

  public void setPolizaPasivoId(int polizaPasivoId) {
    this.polizaPasivoId = polizaPasivoId;
  }

  public String getPolizaPasivo() {
    return polizaPasivo;
  }

  public void setPolizaPasivo(String polizaPasivo) {
    this.polizaPasivo = polizaPasivo;
  }

  public int getPolizaCancelacionId() {
    return polizaCancelacionId;
  }

  public void setPolizaCancelacionId(int polizaCancelacionId) {
    this.polizaCancelacionId = polizaCancelacionId;
  }

  public String getPolizaCancelacion() {
    return polizaCancelacion;
  }

  public void setPolizaCancelacion(String polizaCancelacion) {
    this.polizaCancelacion = polizaCancelacion;
  }

  public String getComentarios() {
    return comentarios;
  }

  public void setComentarios(String comentarios) {
    this.comentarios = comentarios;
  }
  
}
