/*
 * Holds one supplier's amounts as a mutable bean, split into a 16 group and an 8 group. Each of
 * these groups has an acreditable and a no acreditable figure for both the iva amount and its
 * base. Four further amounts are not split by rate. Natural order goes by nombre, while
 * CalculoDiot2025Dto's overload compares an instance of this class by its rfc.
 */
package com.belnovio.cofac.dto.empresa.impuestos.support;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Fields have package access, which is what lets CalculoDiot2025Dto read rfc directly; every
 * BigDecimal starts null until its setter is called.
 */
public class CalculoDiotDto implements Serializable, Comparable<CalculoDiotDto> {

  /**
   * Primitive int, so an unset id reads as 0.
   */
  int personaId;
  String rfc;
  String nombre;
  String idFiscal;
  String tipoProveedor;
  String tipoServicio;

  /**
   * Same four-field pattern as the 8 group below: tax and base, each split into acreditable and no
   * acreditable.
   */
  BigDecimal iva16Acreditable;
  BigDecimal iva16NoAcreditable;
  BigDecimal baseIva16Acreditable;
  BigDecimal baseIva16NoAcreditable;

  BigDecimal iva8Acreditable;
  BigDecimal iva8NoAcreditable;
  BigDecimal baseIva8Acreditable;
  BigDecimal baseIva8NoAcreditable;

  /**
   * These four are not split by rate, so they sit outside the 16 and 8 groups.
   */
  BigDecimal baseIva0;
  BigDecimal baseIvaExento;
  BigDecimal ivaDevuelto;
  BigDecimal ivaRetenido;

  public int getPersonaId() {
    return personaId;
  }

  public void setPersonaId(int personaId) {
    this.personaId = personaId;
  }

  public String getRfc() {
    return rfc;
  }

  public void setRfc(String rfc) {
    this.rfc = rfc;
  }

  public String getNombre() {
    return nombre;
  }

  public void setNombre(String nombre) {
    this.nombre = nombre;
  }

  public String getIdFiscal() {
    return idFiscal;
  }

  public void setIdFiscal(String idFiscal) {
    this.idFiscal = idFiscal;
  }

  public String getTipoProveedor() {
    return tipoProveedor;
  }

  public void setTipoProveedor(String tipoProveedor) {
    this.tipoProveedor = tipoProveedor;
  }

  public String getTipoServicio() {
    return tipoServicio;
  }

  public void setTipoServicio(String tipoServicio) {
    this.tipoServicio = tipoServicio;
  }

  public BigDecimal getIva16Acreditable() {
    return iva16Acreditable;
  }

  public void setIva16Acreditable(BigDecimal iva16Acreditable) {
    this.iva16Acreditable = iva16Acreditable;
  }

  public BigDecimal getIva16NoAcreditable() {
    return iva16NoAcreditable;
  }

  public void setIva16NoAcreditable(BigDecimal iva16NoAcreditable) {
    this.iva16NoAcreditable = iva16NoAcreditable;
  }

  public BigDecimal getBaseIva16Acreditable() {
    return baseIva16Acreditable;
  }

  public void setBaseIva16Acreditable(BigDecimal baseIva16Acreditable) {
    this.baseIva16Acreditable = baseIva16Acreditable;
  }

  public BigDecimal getBaseIva16NoAcreditable() {
    return baseIva16NoAcreditable;
  }

  public void setBaseIva16NoAcreditable(BigDecimal baseIva16NoAcreditable) {
    this.baseIva16NoAcreditable = baseIva16NoAcreditable;
  }

  public BigDecimal getIva8Acreditable() {
    return iva8Acreditable;
  }

  public void setIva8Acreditable(BigDecimal iva8Acreditable) {
    this.iva8Acreditable = iva8Acreditable;
  }

  public BigDecimal getIva8NoAcreditable() {
    return iva8NoAcreditable;
  }

  public void setIva8NoAcreditable(BigDecimal iva8NoAcreditable) {
    this.iva8NoAcreditable = iva8NoAcreditable;
  }

  public BigDecimal getBaseIva8Acreditable() {
    return baseIva8Acreditable;
  }

  public void setBaseIva8Acreditable(BigDecimal baseIva8Acreditable) {
    this.baseIva8Acreditable = baseIva8Acreditable;
  }

  public BigDecimal getBaseIva8NoAcreditable() {
    return baseIva8NoAcreditable;
  }

  public void setBaseIva8NoAcreditable(BigDecimal baseIva8NoAcreditable) {
    this.baseIva8NoAcreditable = baseIva8NoAcreditable;
  }

  public BigDecimal getBaseIva0() {
    return baseIva0;
  }

  public void setBaseIva0(BigDecimal baseIva0) {
    this.baseIva0 = baseIva0;
  }

  public BigDecimal getBaseIvaExento() {
    return baseIvaExento;
  }

  public void setBaseIvaExento(BigDecimal baseIvaExento) {
    this.baseIvaExento = baseIvaExento;
  }

  public BigDecimal getIvaDevuelto() {
    return ivaDevuelto;
  }

  public void setIvaDevuelto(BigDecimal ivaDevuelto) {
    this.ivaDevuelto = ivaDevuelto;
  }

  public BigDecimal getIvaRetenido() {
    return ivaRetenido;
  }

  public void setIvaRetenido(BigDecimal ivaRetenido) {
    this.ivaRetenido = ivaRetenido;
  }

  /**
   * Both nombre values must be non-null or this throws NullPointerException. The comparison is
   * case-sensitive, so "Zeta" sorts before "alfa". Two suppliers with the same nombre but
   * different rfc compare as 0, so a TreeSet of these would keep only one of them.
   */
  @Override
  public int compareTo(CalculoDiotDto o) {
    return this.getNombre().compareTo(o.getNombre());
  }
}
