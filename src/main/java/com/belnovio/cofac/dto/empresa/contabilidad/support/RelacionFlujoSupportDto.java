/*
 * Wraps one of three flow-relation levels, a mayor, a subcuenta or a detalle, behind the same
 * nombre, identificador, importe and motivo fields so they can be listed side by side. Each
 * constructor fills those four fields from its source and sets only the matching reference,
 * leaving the other two null. This is how a caller can tell which level a row is.
 */
package com.belnovio.cofac.dto.empresa.contabilidad.support;

import java.io.Serializable;
import java.math.BigDecimal;

public class RelacionFlujoSupportDto implements Serializable {

  String nombre;
  String identificador;
  BigDecimal importe;
  String motivo;

  RelacionFlujoMayorSupportDto mayor;
  RelacionFlujoSubcuentaSupportDto subcuenta;
  RelacionFlujoDetalleSupportDto detalle;

  /**
   * Mayor and subcuenta rows have no motivo, and their identificador is the account's cuenta.
   */
  public RelacionFlujoSupportDto(RelacionFlujoMayorSupportDto mayor) {
    this.nombre = mayor.getNombre();
    this.identificador = mayor.getCuenta();
    this.importe = mayor.getImporte();
    this.motivo = null;
    this.mayor = mayor;
  }

  public RelacionFlujoSupportDto(RelacionFlujoSubcuentaSupportDto subcuenta) {
    this.nombre = subcuenta.getNombre();
    this.identificador = subcuenta.getCuenta();
    this.importe = subcuenta.getImporte();
    this.motivo = null;
    this.subcuenta = subcuenta;
  }

  public RelacionFlujoSupportDto(RelacionFlujoDetalleSupportDto detalle) {
    this.nombre = detalle.getConcepto();
    // Takes the first character of the type string, so a tipoString of Ingreso with numero 42
    // gives I-Póliza 42. An empty type string throws StringIndexOutOfBoundsException.
    this.identificador = detalle.getTipoString().substring(0, 1) + "-Póliza " + detalle.getNumero();
    this.importe = detalle.getImporte();
    this.motivo = detalle.getMotivo();
    this.detalle = detalle;
  }

  public String getNombre() {
    return nombre;
  }

  public void setNombre(String nombre) {
    this.nombre = nombre;
  }

  public String getIdentificador() {
    return identificador;
  }

  public void setIdentificador(String identificador) {
    this.identificador = identificador;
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

  public RelacionFlujoMayorSupportDto getMayor() {
    return mayor;
  }

  public void setMayor(RelacionFlujoMayorSupportDto mayor) {
    this.mayor = mayor;
  }

  public RelacionFlujoSubcuentaSupportDto getSubcuenta() {
    return subcuenta;
  }

  public void setSubcuenta(RelacionFlujoSubcuentaSupportDto subcuenta) {
    this.subcuenta = subcuenta;
  }

  public RelacionFlujoDetalleSupportDto getDetalle() {
    return detalle;
  }

  public void setDetalle(RelacionFlujoDetalleSupportDto detalle) {
    this.detalle = detalle;
  }
}
