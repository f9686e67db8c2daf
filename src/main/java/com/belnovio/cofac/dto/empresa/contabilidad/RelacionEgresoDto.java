/*
 * Holds one row of an expense relation as plain data: the year and month it belongs to, the mayor
 * and subcuenta accounts it is booked to, the póliza it comes from, and its importe and motivo.
 * Every field has a bare getter and setter with no checks or conversions, so the object carries
 * whatever the caller set.
 */
package com.belnovio.cofac.dto.empresa.contabilidad;

import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;

/**
 * Field for field the same as RelacionIngresoDto, but neither class extends the other, so a field
 * added or renamed here must also be changed there if the two are to stay alike.
 */
public class RelacionEgresoDto extends AbstractDto {


  /**
   * Fields have package access, so same-package code can read and write them without the setters.
   * Unset int fields read as 0, so an id of 0 cannot be told apart from one never set.
   */
  int id;
  int anio;
  int mes;
  int mayorId;
  /**
   * The mayor and subcuenta groups each keep an id plus the account's cuenta, nombre and
   * naturaleza as separate copies, so changing mayorId does not refresh mayorCuenta or
   * mayorNombre.
   */
  String mayorCuenta;
  String mayorNombre;
  String mayorNaturaleza;
  int subcuentaId;
  String subcuentaCuenta;
  String subcuentaNombre;
  String subcuentaNaturaleza;
  int polizaId;
  int polizaTipo;
  int polizaEjercicio;
  int polizaPeriodo;
  int polizaNumero;
  String polizaConcepto;
  /**
   * Null until set, not zero; BigDecimal is immutable, so sharing the reference passed to
   * setImporte cannot change the stored amount later.
   */
  BigDecimal importe;
  String motivo;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getAnio() {
    return anio;
  }

  public void setAnio(int anio) {
    this.anio = anio;
  }

  public int getMes() {
    return mes;
  }

  public void setMes(int mes) {
    this.mes = mes;
  }

  public int getMayorId() {
    return mayorId;
  }

  public void setMayorId(int mayorId) {
    this.mayorId = mayorId;
  }

  public String getMayorCuenta() {
    return mayorCuenta;
  }

  public void setMayorCuenta(String mayorCuenta) {
    this.mayorCuenta = mayorCuenta;
  }

  public String getMayorNombre() {
    return mayorNombre;
  }

  public void setMayorNombre(String mayorNombre) {
    this.mayorNombre = mayorNombre;
  }

  public String getMayorNaturaleza() {
    return mayorNaturaleza;
  }

  public void setMayorNaturaleza(String mayorNaturaleza) {
    this.mayorNaturaleza = mayorNaturaleza;
  }

  public int getSubcuentaId() {
    return subcuentaId;
  }

  public void setSubcuentaId(int subcuentaId) {
    this.subcuentaId = subcuentaId;
  }

  public String getSubcuentaCuenta() {
    return subcuentaCuenta;
  }

  public void setSubcuentaCuenta(String subcuentaCuenta) {
    this.subcuentaCuenta = subcuentaCuenta;
  }

  public String getSubcuentaNombre() {
    return subcuentaNombre;
  }

  public void setSubcuentaNombre(String subcuentaNombre) {
    this.subcuentaNombre = subcuentaNombre;
  }

  public String getSubcuentaNaturaleza() {
    return subcuentaNaturaleza;
  }

  public void setSubcuentaNaturaleza(String subcuentaNaturaleza) {
    this.subcuentaNaturaleza = subcuentaNaturaleza;
  }

  public int getPolizaId() {
    return polizaId;
  }

  public void setPolizaId(int polizaId) {
    this.polizaId = polizaId;
  }

  public int getPolizaTipo() {
    return polizaTipo;
  }

  public void setPolizaTipo(int polizaTipo) {
    this.polizaTipo = polizaTipo;
  }

  public int getPolizaEjercicio() {
    return polizaEjercicio;
  }

  public void setPolizaEjercicio(int polizaEjercicio) {
    this.polizaEjercicio = polizaEjercicio;
  }

  public int getPolizaPeriodo() {
    return polizaPeriodo;
  }

  public void setPolizaPeriodo(int polizaPeriodo) {
    this.polizaPeriodo = polizaPeriodo;
  }

  public int getPolizaNumero() {
    return polizaNumero;
  }

  public void setPolizaNumero(int polizaNumero) {
    this.polizaNumero = polizaNumero;
  }

  public String getPolizaConcepto() {
    return polizaConcepto;
  }

  public void setPolizaConcepto(String polizaConcepto) {
    this.polizaConcepto = polizaConcepto;
  }

  public BigDecimal getImporte() {
    return importe;
  }

  public void setImporte(BigDecimal importe) {
    this.importe = importe;
  }

  public String getMotivo() {
    return motivo;
  }

  public void setMotivo(String motivo) {
    this.motivo = motivo;
  }
}
