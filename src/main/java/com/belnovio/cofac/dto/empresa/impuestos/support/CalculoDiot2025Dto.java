/*
 * Carries one supplier row of amounts as a mutable bean. Callers fill it through setters and read
 * it back through getters, and the class does no calculation or checking of its own. The amounts
 * fall into total, acred and noAcred families, each repeated for the Zfn, Zfs and Tasa16 groups,
 * plus a flat adi family. Sorting reads only the rfc string, so every element of a list must have
 * rfc set before the list is sorted.
 */
package com.belnovio.cofac.dto.empresa.impuestos.support;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Holds one supplier's DIOT figures with origin country and separate Zfn, Zfs and Tasa16 groups.
 * Every amount starts null, not zero, so readers must check for null before adding values up.
 * Natural order compares against another instance of this class; a CalculoDiotDto can still be
 * compared through the matching compareTo overload.
 */
public class CalculoDiot2025Dto implements Serializable, Comparable<CalculoDiot2025Dto> {
  /**
   * version is a primitive double, so an instance whose setVersion was never called reports 0.0
   * rather than null; no other code in this class reads it.
   */
  public double getVersion() {
    return version;
  }

  public void setVersion(double version) {
    this.version = version;
  }

  /**
   * Fields have package access, so code in this package can read or write them directly without
   * going through the setters, and the compareTo overloads rely on that to reach the other
   * object's rfc.
   */
  double version;
  /**
   * Primitive int, so an unset id reads as 0 and cannot be told apart from a real id of 0.
   */
  int personaId;
  /**
   * Sole sort key for both compareTo overloads; a null here on either side makes a comparison
   * throw NullPointerException.
   */
  String rfc;
  String nombre;
  String idFiscal;
  String paisOrigen;
  String tipoProveedor;
  String tipoServicio;

  /**
   * Each group keeps an actos amount and a devs amount side by side; nothing here nets one against
   * the other, so any subtraction is left to the caller.
   */
  BigDecimal totalActosZfn;
  BigDecimal totalDevsZfn;
  BigDecimal totalActosZfs;
  BigDecimal totalDevsZfs;
  BigDecimal totalActosTasa16;
  BigDecimal totalDevsTasa16;

  /**
   * Two amounts per group, actos and prop, with the same group order as the totals above.
   */
  BigDecimal acredActosZfn;
  BigDecimal acredPropZfn;
  BigDecimal acredActosZfs;
  BigDecimal acredPropZfs;
  BigDecimal acredActosTasa16;
  BigDecimal acredPropTasa16;

  /**
   * The noAcred family uses four amounts per group, and the same four suffixes repeat below for
   * Zfs and Tasa16, so adding a group means adding four fields plus their accessors.
   */
  BigDecimal noAcredPropZfn;
  BigDecimal noAcredActosZfn;
  BigDecimal noAcredExenActosZfn;
  BigDecimal noAcredNoObjActosZfn;

  BigDecimal noAcredPropZfs;
  BigDecimal noAcredActosZfs;
  BigDecimal noAcredExenActosZfs;
  BigDecimal noAcredNoObjActosZfs;

  BigDecimal noAcredPropTasa16;
  BigDecimal noAcredActosTasa16;
  BigDecimal noAcredExenActosTasa16;
  BigDecimal noAcredNoObjActosTasa16;

  /**
   * Unlike the families above, these amounts are not split by group.
   */
  BigDecimal adiIvaRetenido;
  BigDecimal adiActosExentos;
  BigDecimal adiActosTasa0;
  BigDecimal adiActosNoObjetoTerrNac;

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

  public String getPaisOrigen() {
    return paisOrigen;
  }

  public void setPaisOrigen(String paisOrigen) {
    this.paisOrigen = paisOrigen;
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

  public BigDecimal getTotalActosZfn() {
    return totalActosZfn;
  }

  public void setTotalActosZfn(BigDecimal totalActosZfn) {
    this.totalActosZfn = totalActosZfn;
  }

  public BigDecimal getTotalDevsZfn() {
    return totalDevsZfn;
  }

  public void setTotalDevsZfn(BigDecimal totalDevsZfn) {
    this.totalDevsZfn = totalDevsZfn;
  }

  public BigDecimal getTotalActosZfs() {
    return totalActosZfs;
  }

  public void setTotalActosZfs(BigDecimal totalActosZfs) {
    this.totalActosZfs = totalActosZfs;
  }

  public BigDecimal getTotalDevsZfs() {
    return totalDevsZfs;
  }

  public void setTotalDevsZfs(BigDecimal totalDevsZfs) {
    this.totalDevsZfs = totalDevsZfs;
  }

  public BigDecimal getTotalActosTasa16() {
    return totalActosTasa16;
  }

  public void setTotalActosTasa16(BigDecimal totalActosTasa16) {
    this.totalActosTasa16 = totalActosTasa16;
  }

  public BigDecimal getTotalDevsTasa16() {
    return totalDevsTasa16;
  }

  public void setTotalDevsTasa16(BigDecimal totalDevsTasa16) {
    this.totalDevsTasa16 = totalDevsTasa16;
  }

  public BigDecimal getAcredActosZfn() {
    return acredActosZfn;
  }

  public void setAcredActosZfn(BigDecimal acredActosZfn) {
    this.acredActosZfn = acredActosZfn;
  }

  public BigDecimal getAcredPropZfn() {
    return acredPropZfn;
  }

  public void setAcredPropZfn(BigDecimal acredPropZfn) {
    this.acredPropZfn = acredPropZfn;
  }

  public BigDecimal getAcredActosZfs() {
    return acredActosZfs;
  }

  public void setAcredActosZfs(BigDecimal acredActosZfs) {
    this.acredActosZfs = acredActosZfs;
  }

  public BigDecimal getAcredPropZfs() {
    return acredPropZfs;
  }

  public void setAcredPropZfs(BigDecimal acredPropZfs) {
    this.acredPropZfs = acredPropZfs;
  }

  public BigDecimal getAcredActosTasa16() {
    return acredActosTasa16;
  }

  public void setAcredActosTasa16(BigDecimal acredActosTasa16) {
    this.acredActosTasa16 = acredActosTasa16;
  }

  public BigDecimal getAcredPropTasa16() {
    return acredPropTasa16;
  }

  public void setAcredPropTasa16(BigDecimal acredPropTasa16) {
    this.acredPropTasa16 = acredPropTasa16;
  }

  public BigDecimal getNoAcredPropZfn() {
    return noAcredPropZfn;
  }

  public void setNoAcredPropZfn(BigDecimal noAcredPropZfn) {
    this.noAcredPropZfn = noAcredPropZfn;
  }

  public BigDecimal getNoAcredActosZfn() {
    return noAcredActosZfn;
  }

  public void setNoAcredActosZfn(BigDecimal noAcredActosZfn) {
    this.noAcredActosZfn = noAcredActosZfn;
  }

  public BigDecimal getNoAcredExenActosZfn() {
    return noAcredExenActosZfn;
  }

  public void setNoAcredExenActosZfn(BigDecimal noAcredExenActosZfn) {
    this.noAcredExenActosZfn = noAcredExenActosZfn;
  }

  public BigDecimal getNoAcredNoObjActosZfn() {
    return noAcredNoObjActosZfn;
  }

  public void setNoAcredNoObjActosZfn(BigDecimal noAcredNoObjActosZfn) {
    this.noAcredNoObjActosZfn = noAcredNoObjActosZfn;
  }

  public BigDecimal getNoAcredPropZfs() {
    return noAcredPropZfs;
  }

  public void setNoAcredPropZfs(BigDecimal noAcredPropZfs) {
    this.noAcredPropZfs = noAcredPropZfs;
  }

  public BigDecimal getNoAcredActosZfs() {
    return noAcredActosZfs;
  }

  public void setNoAcredActosZfs(BigDecimal noAcredActosZfs) {
    this.noAcredActosZfs = noAcredActosZfs;
  }

  public BigDecimal getNoAcredExenActosZfs() {
    return noAcredExenActosZfs;
  }

  public void setNoAcredExenActosZfs(BigDecimal noAcredExenActosZfs) {
    this.noAcredExenActosZfs = noAcredExenActosZfs;
  }

  public BigDecimal getNoAcredNoObjActosZfs() {
    return noAcredNoObjActosZfs;
  }

  public void setNoAcredNoObjActosZfs(BigDecimal noAcredNoObjActosZfs) {
    this.noAcredNoObjActosZfs = noAcredNoObjActosZfs;
  }

  public BigDecimal getNoAcredPropTasa16() {
    return noAcredPropTasa16;
  }

  public void setNoAcredPropTasa16(BigDecimal noAcredPropTasa16) {
    this.noAcredPropTasa16 = noAcredPropTasa16;
  }

  public BigDecimal getNoAcredActosTasa16() {
    return noAcredActosTasa16;
  }

  public void setNoAcredActosTasa16(BigDecimal noAcredActosTasa16) {
    this.noAcredActosTasa16 = noAcredActosTasa16;
  }

  public BigDecimal getNoAcredExenActosTasa16() {
    return noAcredExenActosTasa16;
  }

  public void setNoAcredExenActosTasa16(BigDecimal noAcredExenActosTasa16) {
    this.noAcredExenActosTasa16 = noAcredExenActosTasa16;
  }

  public BigDecimal getNoAcredNoObjActosTasa16() {
    return noAcredNoObjActosTasa16;
  }

  public void setNoAcredNoObjActosTasa16(BigDecimal noAcredNoObjActosTasa16) {
    this.noAcredNoObjActosTasa16 = noAcredNoObjActosTasa16;
  }

  public BigDecimal getAdiIvaRetenido() {
    return adiIvaRetenido;
  }

  public void setAdiIvaRetenido(BigDecimal adiIvaRetenido) {
    this.adiIvaRetenido = adiIvaRetenido;
  }

  public BigDecimal getAdiActosExentos() {
    return adiActosExentos;
  }

  public void setAdiActosExentos(BigDecimal adiActosExentos) {
    this.adiActosExentos = adiActosExentos;
  }

  public BigDecimal getAdiActosTasa0() {
    return adiActosTasa0;
  }

  public void setAdiActosTasa0(BigDecimal adiActosTasa0) {
    this.adiActosTasa0 = adiActosTasa0;
  }

  public BigDecimal getAdiActosNoObjetoTerrNac() {
    return adiActosNoObjetoTerrNac;
  }

  public void setAdiActosNoObjetoTerrNac(BigDecimal adiActosNoObjetoTerrNac) {
    this.adiActosNoObjetoTerrNac = adiActosNoObjetoTerrNac;
  }

  /**
   * Orders by String.compareTo on rfc, which compares UTF-16 code units, so case matters: "ABC"
   * sorts before "abc". Every other field is ignored, so two rows with the same rfc but different
   * amounts compare as 0, and a TreeSet of these would keep only the first of them.
   */
  @Override
  public int compareTo(CalculoDiot2025Dto o) {
    // Reads o.rfc directly instead of calling getRfc, which the shared package allows.
    return rfc.compareTo(o.rfc);
  }

  /**
   * This overload is not part of Comparable, so Collections.sort, TreeSet and similar callers
   * never use it; it runs only when called explicitly with a CalculoDiotDto. It orders by rfc,
   * while CalculoDiotDto's own compareTo orders by nombre, so the two orders can disagree for the
   * same suppliers.
   */
  public int compareTo(CalculoDiotDto o) {
    return rfc.compareTo(o.rfc);
  }
}
