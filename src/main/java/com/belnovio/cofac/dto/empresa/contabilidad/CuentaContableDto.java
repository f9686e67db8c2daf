/*
 * Holds an account record: its code, name, level, naturaleza and tipo, three boolean flags, a
 * registro date, a parent reference given as an id plus code and name, and a codigoAgrupador with
 * its name. Apart from plain getters and setters, the only logic is toString, which prints every
 * field in declaration order. Nothing here derives cuentaSinGuiones from cuenta or fills the
 * parent fields from subcuentaDeId; callers supply all of them.
 */
package com.belnovio.cofac.dto.empresa.contabilidad;

import com.belnovio.common.dto.AbstractDto;

import java.util.Date;

public class CuentaContableDto extends AbstractDto {

  int id;

  String cuenta;

  String nombre;

  /**
   * Stored as given; no check ties nivel to the parent reference or to the shape of cuenta.
   */
  int nivel;

  String naturaleza;

  String tipo;

  /**
   * mayor, inactiva and afectable are independent booleans that read false until set, and no
   * combination of them is rejected here.
   */
  boolean mayor;

  Date registro;

  boolean inactiva;

  /**
   * Reads 0 until set. The parent's cuenta and nombre beside it are filled separately, so they can
   * be out of step with this id.
   */
  int subcuentaDeId;

  String subcuentaDeCuenta;

  String subcuentaDeNombre;

  String codigoAgrupador;

  String codigoAgrupadorNombre;

  boolean afectable;

  /**
   * Stored alongside cuenta rather than computed from it, so changing cuenta through setCuenta
   * leaves this value unchanged.
   */
  String cuentaSinGuiones;

  public int getId() {
    return this.id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getCuenta() {
    return this.cuenta;
  }

  public void setCuenta(String cuenta) {
    this.cuenta = cuenta;
  }

  public String getNombre() {
    return this.nombre;
  }

  public void setNombre(String nombre) {
    this.nombre = nombre;
  }

  public int getNivel() {
    return this.nivel;
  }

  public void setNivel(int nivel) {
    this.nivel = nivel;
  }

  public String getNaturaleza() {
    return this.naturaleza;
  }

  public void setNaturaleza(String naturaleza) {
    this.naturaleza = naturaleza;
  }

  public String getTipo() {
    return this.tipo;
  }

  public void setTipo(String tipo) {
    this.tipo = tipo;
  }

  public boolean isMayor() {
    return this.mayor;
  }

  public void setMayor(boolean mayor) {
    this.mayor = mayor;
  }

  public Date getRegistro() {
    return this.registro;
  }

  public void setRegistro(Date registro) {
    this.registro = registro;
  }

  public boolean isInactiva() {
    return this.inactiva;
  }

  public void setInactiva(boolean inactiva) {
    this.inactiva = inactiva;
  }

  public int getSubcuentaDeId() {
    return this.subcuentaDeId;
  }

  public void setSubcuentaDeId(int subcuentaDeId) {
    this.subcuentaDeId = subcuentaDeId;
  }

  public String getSubcuentaDeCuenta() {
    return this.subcuentaDeCuenta;
  }

  public void setSubcuentaDeCuenta(String subcuentaDeCuenta) {
    this.subcuentaDeCuenta = subcuentaDeCuenta;
  }

  public String getSubcuentaDeNombre() {
    return this.subcuentaDeNombre;
  }

  public void setSubcuentaDeNombre(String subcuentaDeNombre) {
    this.subcuentaDeNombre = subcuentaDeNombre;
  }

  public String getCodigoAgrupador() {
    return this.codigoAgrupador;
  }

  public void setCodigoAgrupador(String codigoAgrupador) {
    this.codigoAgrupador = codigoAgrupador;
  }

  public String getCodigoAgrupadorNombre() {
    return this.codigoAgrupadorNombre;
  }

  public void setCodigoAgrupadorNombre(String codigoAgrupadorNombre) {
    this.codigoAgrupadorNombre = codigoAgrupadorNombre;
  }

  public boolean isAfectable() {
    return this.afectable;
  }

  public void setAfectable(boolean afectable) {
    this.afectable = afectable;
  }

  public String getCuentaSinGuiones() {
    return this.cuentaSinGuiones;
  }

  public void setCuentaSinGuiones(String cuentaSinGuiones) {
    this.cuentaSinGuiones = cuentaSinGuiones;
  }

  /**
   * Concatenates every field, so null strings and a null registro print as the text null. For id 7
   * with only cuenta set to 101, the output starts "CuentaContableDto [id=7, cuenta=101,
   * nombre=null, nivel=0". A set registro prints through Date.toString, which uses the JVM default
   * time zone.
   */
  @Override
  public String toString() {
    return "CuentaContableDto [id=" + id + ", cuenta=" + cuenta + ", nombre=" + nombre + ", nivel=" + nivel + 
      ", naturaleza=" + naturaleza + ", tipo=" + tipo + ", mayor=" + mayor + ", registro=" + registro + 
      ", inactiva=" + inactiva + ", subcuentaDeId=" + subcuentaDeId + ", subcuentaDeCuenta=" + subcuentaDeCuenta + 
      ", subcuentaDeNombre=" + subcuentaDeNombre + ", codigoAgrupador=" + codigoAgrupador + ", codigoAgrupadorNombre=" + 
      codigoAgrupadorNombre + ", afectable=" + afectable + ", cuentaSinGuiones=" + cuentaSinGuiones + "]";
  }

}
