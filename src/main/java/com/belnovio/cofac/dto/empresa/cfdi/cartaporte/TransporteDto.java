/*
 * Holds one transport record as mutable fields, each with a matching getter and setter, and does
 * no checking, conversion or derivation of its own. Values go in and come out unchanged, so any
 * rule on them is kept by whoever fills or reads the object. The fields fall into four groups:
 * identity and type, owner data, unit details, and three insurance groups that each pair a company
 * name and a policy text with a LocalDate expiry.
 */
package com.belnovio.cofac.dto.empresa.cfdi.cartaporte;

import com.belnovio.common.dto.AbstractDto;

import java.time.LocalDate;

/**
 * Fields have package access, so classes in this package can read or assign them directly and
 * bypass the setters; nothing in the class would notice.
 */
public class TransporteDto extends AbstractDto {
  /**
   * Primitive fields start at 0 or false when never set, so an unset id cannot be told apart from
   * an explicit 0; reference fields start as null.
   */
  int id;
  String nombre;
  String tipo;
  String subtipo;
  /**
   * The owner id is a plain int stored beside the owner's name, tax and residence text, and
   * nothing here keeps these consistent when only one of them is changed.
   */
  int propietarioId;
  String propietario;

  String propietarioRfc;
  String propietarioIdentificacionFiscal;
  String propietarioPaisResidencia;

  String placa;
  String modelo;
  /**
   * ejes and llantas accept any int, including zero or negative values, with no range check.
   */
  int ejes;
  int llantas;
  boolean rentado;
  String aseguradoraRc;
  String polizaRc;
  /**
   * LocalDate is immutable, so the stored date can be returned directly without letting a caller
   * alter it. The Ma and Carga expiry dates work the same way.
   */
  LocalDate vencimientoPolizaRc;
  String aseguradoraMa;
  String polizaMa;
  LocalDate vencimientoPolizaMa;
  String aseguradoraCarga;
  String polizaCarga;
  LocalDate vencimientoPolizaCarga;

  public int getId() {
	return id;
  }

  public void setId(int id) {
	this.id = id;
  }

  public String getNombre() {
	return nombre;
  }

  public void setNombre(String nombre) {
	this.nombre = nombre;
  }

  public String getTipo() {
	return tipo;
  }

  public void setTipo(String tipo) {
	this.tipo = tipo;
  }

  public String getSubtipo() {
	return subtipo;
  }

  public void setSubtipo(String subtipo) {
	this.subtipo = subtipo;
  }

  public int getPropietarioId() {
	return propietarioId;
  }

  public void setPropietarioId(int propietarioId) {
	this.propietarioId = propietarioId;
  }

  public String getPropietario() {
	return propietario;
  }

  public void setPropietario(String propietario) {
	this.propietario = propietario;
  }

  public String getPropietarioRfc() {
	return propietarioRfc;
  }

  public void setPropietarioRfc(String propietarioRfc) {
	this.propietarioRfc = propietarioRfc;
  }

  public String getPropietarioIdentificacionFiscal() {
	return propietarioIdentificacionFiscal;
  }

  public void setPropietarioIdentificacionFiscal(String propietarioIdentificacionFiscal) {
	this.propietarioIdentificacionFiscal = propietarioIdentificacionFiscal;
  }

  public String getPropietarioPaisResidencia() {
	return propietarioPaisResidencia;
  }

  public void setPropietarioPaisResidencia(String propietarioPaisResidencia) {
	this.propietarioPaisResidencia = propietarioPaisResidencia;
  }

  public String getPlaca() {
	return placa;
  }

  public void setPlaca(String placa) {
	this.placa = placa;
  }

  public String getModelo() {
	return modelo;
  }

  public void setModelo(String modelo) {
	this.modelo = modelo;
  }

  public int getEjes() {
	return ejes;
  }

  public void setEjes(int ejes) {
	this.ejes = ejes;
  }

  public int getLlantas() {
	return llantas;
  }

  public void setLlantas(int llantas) {
	this.llantas = llantas;
  }

  public boolean isRentado() {
	return rentado;
  }

  public void setRentado(boolean rentado) {
	this.rentado = rentado;
  }

  public String getAseguradoraRc() {
	return aseguradoraRc;
  }

  public void setAseguradoraRc(String aseguradoraRc) {
	this.aseguradoraRc = aseguradoraRc;
  }

  public String getPolizaRc() {
	return polizaRc;
  }

  public void setPolizaRc(String polizaRc) {
	this.polizaRc = polizaRc;
  }

  public LocalDate getVencimientoPolizaRc() {
	return vencimientoPolizaRc;
  }

  public void setVencimientoPolizaRc(LocalDate vencimientoPolizaRc) {
	this.vencimientoPolizaRc = vencimientoPolizaRc;
  }

  public String getAseguradoraMa() {
	return aseguradoraMa;
  }

  public void setAseguradoraMa(String aseguradoraMa) {
	this.aseguradoraMa = aseguradoraMa;
  }

  public String getPolizaMa() {
	return polizaMa;
  }

  public void setPolizaMa(String polizaMa) {
	this.polizaMa = polizaMa;
  }

  public LocalDate getVencimientoPolizaMa() {
	return vencimientoPolizaMa;
  }

  public void setVencimientoPolizaMa(LocalDate vencimientoPolizaMa) {
	this.vencimientoPolizaMa = vencimientoPolizaMa;
  }

  public String getAseguradoraCarga() {
	return aseguradoraCarga;
  }

  public void setAseguradoraCarga(String aseguradoraCarga) {
	this.aseguradoraCarga = aseguradoraCarga;
  }

  public String getPolizaCarga() {
	return polizaCarga;
  }

  public void setPolizaCarga(String polizaCarga) {
	this.polizaCarga = polizaCarga;
  }

  public LocalDate getVencimientoPolizaCarga() {
	return vencimientoPolizaCarga;
  }

  public void setVencimientoPolizaCarga(LocalDate vencimientoPolizaCarga) {
	this.vencimientoPolizaCarga = vencimientoPolizaCarga;
  }
}
