/*
 * Builds a tree of account nodes from CuentaContableDto objects. Either static factory copies an
 * account's fields into a new node, labelling it with the account's own cuenta and nombre or with
 * its codigo agrupador ones. agregarHijo then hangs child nodes under a parent. Neither factory
 * sets hijos, so linking nodes into a tree is left to the caller.
 */
package com.belnovio.cofac.dto.empresa.contabilidad.support;

import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.common.dto.AbstractDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CuentaContableTreeDto extends AbstractDto {

  int id;
  String cuenta;
  String nombre;
  int nivel;
  String naturaleza;
  String tipo;
  boolean mayor;
  java.util.Date registro;
  boolean inactiva;
  int subcuentaDeId;
  String subcuentaDeCuenta;
  String codigoAgrupador;
  boolean afectable;
  /**
   * Null until the first agregarHijo or setHijos call, so a leaf node reports null children rather
   * than an empty list.
   */
  List<CuentaContableTreeDto> hijos;

  /**
   * Private, so within this code a node is created only through toNormal or toSat.
   */
  private CuentaContableTreeDto() {
  }

  /**
   * Copies every account field except hijos, using the account's own cuenta and nombre. A null dto
   * throws NullPointerException at the first getter call.
   */
  public static CuentaContableTreeDto toNormal(final CuentaContableDto dto) {
    final CuentaContableTreeDto tree = new CuentaContableTreeDto();
    tree.setId(dto.getId());
    tree.setCuenta(dto.getCuenta());
    tree.setNombre(dto.getNombre());
    tree.setNivel(dto.getNivel());
    tree.setNaturaleza(dto.getNaturaleza());
    tree.setTipo(dto.getTipo());
    tree.setMayor(dto.isMayor());
    tree.setRegistro(dto.getRegistro());
    tree.setInactiva(dto.isInactiva());
    tree.setSubcuentaDeId(dto.getSubcuentaDeId());
    tree.setSubcuentaDeCuenta(dto.getSubcuentaDeCuenta());
    tree.setCodigoAgrupador(dto.getCodigoAgrupador());
    tree.setAfectable(dto.isAfectable());
    return tree;
  }

  /**
   * Same copy as toNormal except that cuenta takes the codigo agrupador and nombre takes its name.
   * For example, an account whose codigo agrupador is 12.3 gets cuenta 12.3, codigoAgrupador also
   * reads 12.3, and the account's own number is not kept.
   */
  public static CuentaContableTreeDto toSat(final CuentaContableDto dto) {
    final CuentaContableTreeDto tree = new CuentaContableTreeDto();
    tree.setId(dto.getId());
    tree.setCuenta(dto.getCodigoAgrupador());
    tree.setNombre(dto.getCodigoAgrupadorNombre());
    tree.setNivel(dto.getNivel());
    tree.setNaturaleza(dto.getNaturaleza());
    tree.setTipo(dto.getTipo());
    tree.setMayor(dto.isMayor());
    tree.setRegistro(dto.getRegistro());
    tree.setInactiva(dto.isInactiva());
    tree.setSubcuentaDeId(dto.getSubcuentaDeId());
    tree.setSubcuentaDeCuenta(dto.getSubcuentaDeCuenta());
    tree.setCodigoAgrupador(dto.getCodigoAgrupador());
    tree.setAfectable(dto.isAfectable());
    return tree;
  }

  /**
   * Creates the child list lazily on first use and appends in call order. It does not check for
   * duplicates or set the child's subcuentaDeId, so adding the same node twice lists it twice.
   */
  public void agregarHijo(final CuentaContableTreeDto dto) {
    if (this.hijos == null) {
      this.hijos = new ArrayList<>();
    }
    this.hijos.add(dto);
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getCuenta() {
    return cuenta;
  }

  public void setCuenta(String cuenta) {
    this.cuenta = cuenta;
  }

  public String getNombre() {
    return nombre;
  }

  public void setNombre(String nombre) {
    this.nombre = nombre;
  }

  public int getNivel() {
    return nivel;
  }

  public void setNivel(int nivel) {
    this.nivel = nivel;
  }

  public String getNaturaleza() {
    return naturaleza;
  }

  public void setNaturaleza(String naturaleza) {
    this.naturaleza = naturaleza;
  }

  public String getTipo() {
    return tipo;
  }

  public void setTipo(String tipo) {
    this.tipo = tipo;
  }

  public boolean isMayor() {
    return mayor;
  }

  public void setMayor(boolean mayor) {
    this.mayor = mayor;
  }

  public Date getRegistro() {
    return registro;
  }

  public void setRegistro(Date registro) {
    this.registro = registro;
  }

  public boolean isInactiva() {
    return inactiva;
  }

  public void setInactiva(boolean inactiva) {
    this.inactiva = inactiva;
  }

  public int getSubcuentaDeId() {
    return subcuentaDeId;
  }

  public void setSubcuentaDeId(int subcuentaDeId) {
    this.subcuentaDeId = subcuentaDeId;
  }

  public String getSubcuentaDeCuenta() {
    return subcuentaDeCuenta;
  }

  public void setSubcuentaDeCuenta(String subcuentaDeCuenta) {
    this.subcuentaDeCuenta = subcuentaDeCuenta;
  }

  public String getCodigoAgrupador() {
    return codigoAgrupador;
  }

  public void setCodigoAgrupador(String codigoAgrupador) {
    this.codigoAgrupador = codigoAgrupador;
  }

  public boolean isAfectable() {
    return afectable;
  }

  public void setAfectable(boolean afectable) {
    this.afectable = afectable;
  }

  public List<CuentaContableTreeDto> getHijos() {
    return hijos;
  }

  /**
   * Replaces the child list with the given reference, which agregarHijo then appends to directly,
   * so passing an unmodifiable list makes later agregarHijo calls throw.
   */
  public void setHijos(List<CuentaContableTreeDto> hijos) {
    this.hijos = hijos;
  }
}
