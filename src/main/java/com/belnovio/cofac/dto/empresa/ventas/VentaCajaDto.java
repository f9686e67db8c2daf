/*
 * Carries one VentaCaja record as a plain transferable object: register and branch, who opened and
 * closed it and when, counters, and the money totals. Every field has a getter and setter that
 * only read or assign it, with no validation and no figure derived from another.
 */
package com.belnovio.cofac.dto.empresa.ventas;

import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Define un objeto transferible de tipo VentaCaja.
 */
public class VentaCajaDto extends AbstractDto {

  int id;
  /**
   * tipo is a bare int; no set of allowed values is defined or checked here.
   */
  int tipo;
  Date fecha;
  int numero;
  int cajaId;
  String cajaNombre;
  int sucursalId;
  String sucursalAlias;
  /**
   * apertura and cierre are stored as given, with no check that cierre comes after apertura; the
   * getters return the same Date instances, so mutating them changes this object.
   */
  Date apertura;
  String abrio;
  /**
   * precortes and reaperturas are int counters that start at 0 and change only through their
   * setters; nothing increments them here.
   */
  int precortes;
  int reaperturas;
  Date cierre;
  String cerro;
  /**
   * All amount fields are BigDecimal references that stay null until set, so code that sums them
   * must handle null.
   */
  BigDecimal fondoFijo;
  /**
   * tipoCambioUsd is only stored; no amount here is converted with it.
   */
  BigDecimal tipoCambioUsd;
  BigDecimal totalEfectivo;
  BigDecimal totalEntradas;
  BigDecimal totalSalidas;
  BigDecimal totalSistema;
  BigDecimal totalCaja;
  /**
   * diferencia is not computed here: setting totalSistema 100 and totalCaja 95 leaves diferencia
   * null or at its previous value until a caller sets it.
   */
  BigDecimal diferencia;
  /**
   * desgloce is opaque text here; nothing parses it or compares it with totalCaja.
   */
  String desgloce;
  String observaciones;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getTipo() {
    return tipo;
  }

  public void setTipo(int tipo) {
    this.tipo = tipo;
  }

  public Date getFecha() {
    return fecha;
  }

  public void setFecha(Date fecha) {
    this.fecha = fecha;
  }

  public int getNumero() {
    return numero;
  }

  public void setNumero(int numero) {
    this.numero = numero;
  }

  public int getCajaId() {
    return cajaId;
  }

  public void setCajaId(int cajaId) {
    this.cajaId = cajaId;
  }

  public String getCajaNombre() {
    return cajaNombre;
  }

  public void setCajaNombre(String cajaNombre) {
    this.cajaNombre = cajaNombre;
  }

  public int getSucursalId() {
    return sucursalId;
  }

  public void setSucursalId(int sucursalId) {
    this.sucursalId = sucursalId;
  }

  public String getSucursalAlias() {
    return sucursalAlias;
  }

  public void setSucursalAlias(String sucursalAlias) {
    this.sucursalAlias = sucursalAlias;
  }

  public Date getApertura() {
    return apertura;
  }

  public void setApertura(Date apertura) {
    this.apertura = apertura;
  }

  public String getAbrio() {
    return abrio;
  }

  public void setAbrio(String abrio) {
    this.abrio = abrio;
  }

  public int getPrecortes() {
    return precortes;
  }

  public void setPrecortes(int precortes) {
    this.precortes = precortes;
  }

  public int getReaperturas() {
    return reaperturas;
  }

  public void setReaperturas(int reaperturas) {
    this.reaperturas = reaperturas;
  }

  public Date getCierre() {
    return cierre;
  }

  public void setCierre(Date cierre) {
    this.cierre = cierre;
  }

  public String getCerro() {
    return cerro;
  }

  public void setCerro(String cerro) {
    this.cerro = cerro;
  }

  public BigDecimal getFondoFijo() {
    return fondoFijo;
  }

  public void setFondoFijo(BigDecimal fondoFijo) {
    this.fondoFijo = fondoFijo;
  }

  public BigDecimal getTipoCambioUsd() {
    return tipoCambioUsd;
  }

  public void setTipoCambioUsd(BigDecimal tipoCambioUsd) {
    this.tipoCambioUsd = tipoCambioUsd;
  }

  public BigDecimal getTotalEfectivo() {
    return totalEfectivo;
  }

  public void setTotalEfectivo(BigDecimal totalEfectivo) {
    this.totalEfectivo = totalEfectivo;
  }

  public BigDecimal getTotalEntradas() {
    return totalEntradas;
  }

  public void setTotalEntradas(BigDecimal totalEntradas) {
    this.totalEntradas = totalEntradas;
  }

  public BigDecimal getTotalSalidas() {
    return totalSalidas;
  }

  public void setTotalSalidas(BigDecimal totalSalidas) {
    this.totalSalidas = totalSalidas;
  }

  public BigDecimal getTotalSistema() {
    return totalSistema;
  }

  public void setTotalSistema(BigDecimal totalSistema) {
    this.totalSistema = totalSistema;
  }

  public BigDecimal getTotalCaja() {
    return totalCaja;
  }

  public void setTotalCaja(BigDecimal totalCaja) {
    this.totalCaja = totalCaja;
  }

  public BigDecimal getDiferencia() {
    return diferencia;
  }

  public void setDiferencia(BigDecimal diferencia) {
    this.diferencia = diferencia;
  }

  public String getDesgloce() {
    return desgloce;
  }

  public void setDesgloce(String desgloce) {
    this.desgloce = desgloce;
  }

  public String getObservaciones() {
    return observaciones;
  }

  public void setObservaciones(String observaciones) {
    this.observaciones = observaciones;
  }
}
