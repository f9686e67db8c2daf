/*
 * Carries one comprobante record: the persona it involves, its type, expedición and completado
 * dates, serieFolio, status, subtotal, descuento and total, impuestos text, uuid and xml id, a
 * JSONObject of contabilidad data, and ingreso and egreso saldos with their labels. Getters and
 * setters pass values straight through with no checks, so the amounts are not reconciled here. The
 * two flags, ignorar and seleccionado, read false until set. The contabilidad object is shared by
 * reference with whoever sets or reads it.
 */
package com.belnovio.cofac.dto.empresa.contabilidad;

import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;
import java.util.Date;

import org.json.JSONObject;

public class PolizaComprobanteDto extends AbstractDto {

  int id;

  String agrupacion;

  String modalidad;

  /**
   * personaId and the nombre and rfc strings are set independently, so this class does not keep
   * them consistent.
   */
  int personaId;

  String personaNombre;

  String personaRfc;

  String tipoComprobante;

  Date fechaExpedicion;

  String serieFolio;

  String status;

  /**
   * subtotal, descuento and total are set separately. With subtotal 100 and descuento 10, total
   * stays whatever was set, since nothing here computes 90.
   */
  BigDecimal subtotal;

  BigDecimal descuento;

  BigDecimal total;

  /**
   * Kept as a single String; this class does not parse or total its contents.
   */
  String impuestos;

  String uuid;

  /**
   * Reads 0 until set, like the other int ids here.
   */
  int xmlId;

  /**
   * Only a stored flag; it does not clear or alter any other field when set.
   */
  boolean ignorar;

  Date fechaCompletado;

  /**
   * A mutable org.json object held by reference. getContabilidad returns that same instance, so
   * changes made through it show up in this DTO.
   */
  JSONObject contabilidad;

  String diario;

  /**
   * Each saldo is paired with a String label (ingreso, egreso). The two are set independently and
   * are never computed from each other or from total.
   */
  BigDecimal saldoIngreso;

  String ingreso;

  BigDecimal saldoEgreso;

  String egreso;

  /**
   * Reads false until setSeleccionado(true) is called; it is only a flag, with no effect on other
   * fields.
   */
  boolean seleccionado;

  public int getId() {
    return this.id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getAgrupacion() {
    return this.agrupacion;
  }

  public void setAgrupacion(String agrupacion) {
    this.agrupacion = agrupacion;
  }

  public String getModalidad() {
    return this.modalidad;
  }

  public void setModalidad(String modalidad) {
    this.modalidad = modalidad;
  }

  public int getPersonaId() {
    return this.personaId;
  }

  public void setPersonaId(int personaId) {
    this.personaId = personaId;
  }

  public String getPersonaNombre() {
    return this.personaNombre;
  }

  public void setPersonaNombre(String personaNombre) {
    this.personaNombre = personaNombre;
  }

  public String getPersonaRfc() {
    return this.personaRfc;
  }

  public void setPersonaRfc(String personaRfc) {
    this.personaRfc = personaRfc;
  }

  public String getTipoComprobante() {
    return this.tipoComprobante;
  }

  public void setTipoComprobante(String tipoComprobante) {
    this.tipoComprobante = tipoComprobante;
  }

  public Date getFechaExpedicion() {
    return this.fechaExpedicion;
  }

  public void setFechaExpedicion(Date fechaExpedicion) {
    this.fechaExpedicion = fechaExpedicion;
  }

  public String getSerieFolio() {
    return this.serieFolio;
  }

  public void setSerieFolio(String serieFolio) {
    this.serieFolio = serieFolio;
  }

  public String getStatus() {
    return this.status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public BigDecimal getSubtotal() {
    return this.subtotal;
  }

  public void setSubtotal(BigDecimal subtotal) {
    this.subtotal = subtotal;
  }

  public BigDecimal getDescuento() {
    return this.descuento;
  }

  public void setDescuento(BigDecimal descuento) {
    this.descuento = descuento;
  }

  public BigDecimal getTotal() {
    return this.total;
  }

  public void setTotal(BigDecimal total) {
    this.total = total;
  }

  public String getImpuestos() {
    return this.impuestos;
  }

  public void setImpuestos(String impuestos) {
    this.impuestos = impuestos;
  }

  public String getUuid() {
    return this.uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public int getXmlId() {
    return this.xmlId;
  }

  public void setXmlId(int xmlId) {
    this.xmlId = xmlId;
  }

  public boolean isIgnorar() {
    return this.ignorar;
  }

  public void setIgnorar(boolean ignorar) {
    this.ignorar = ignorar;
  }

  public Date getFechaCompletado() {
    return this.fechaCompletado;
  }

  public void setFechaCompletado(Date fechaCompletado) {
    this.fechaCompletado = fechaCompletado;
  }

  public JSONObject getContabilidad() {
    return this.contabilidad;
  }

  public void setContabilidad(JSONObject contabilidad) {
    this.contabilidad = contabilidad;
  }

  public String getDiario() {
    return this.diario;
  }

  public void setDiario(String diario) {
    this.diario = diario;
  }

  public BigDecimal getSaldoIngreso() {
    return this.saldoIngreso;
  }

  public void setSaldoIngreso(BigDecimal saldoIngreso) {
    this.saldoIngreso = saldoIngreso;
  }

  public String getIngreso() {
    return this.ingreso;
  }

  public void setIngreso(String ingreso) {
    this.ingreso = ingreso;
  }

  public BigDecimal getSaldoEgreso() {
    return this.saldoEgreso;
  }

  public void setSaldoEgreso(BigDecimal saldoEgreso) {
    this.saldoEgreso = saldoEgreso;
  }

  public String getEgreso() {
    return this.egreso;
  }

  public void setEgreso(String egreso) {
    this.egreso = egreso;
  }

  public boolean isSeleccionado() {
    return this.seleccionado;
  }

  public void setSeleccionado(boolean seleccionado) {
    this.seleccionado = seleccionado;
  }

}
