/*
 * Carries one product line of a sale as a plain data holder: every field has a getter and setter
 * that only read or assign it, with no validation, defaulting or derived values. Product
 * attributes sit flat beside the line's own amounts and the sale's date and type, so a reader
 * needs no further lookup to show the line. Fields have package access, so classes in this package
 * can set them directly without going through the setters.
 */
package com.belnovio.cofac.dto.empresa.ventas;

import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Declares no overrides of AbstractDto, so toString, equals and anything else it inherits behave
 * as the base class defines them.
 */
public class ProductoVentaDto extends AbstractDto {

  /**
   * The int identifiers are primitives, so an unset one reads as 0 rather than null, and through
   * this class an unset id can't be told apart from a stored 0.
   */
  int id;
  int ventaId;
  int productoId;
  /**
   * The producto fields are values held on the line; their setters only assign a field here, and
   * nothing keeps them in step with productoId.
   */
  String productoCodigoSat;
  String productoUnidadSat;
  String productoCodigo;
  String productoCodigoInterno;
  String productoDescripcion;
  String productoUnidad;
  String productoTipo;
  String productoSeccion;
  String productoFamilia;
  boolean productoPerecedero;
  boolean productoIncluyeImpuestos;
  /**
   * Kept apart from productoDescripcion, so the line can carry its own text; neither is filled
   * from the other here.
   */
  String descripcion;
  /**
   * The amount fields are independent: no setter recomputes importe or total, so setting cantidad
   * 2 and precio 10 leaves importe null or at whatever it last held until a caller sets it. Unset
   * amounts are null, not zero.
   */
  BigDecimal cantidad;
  BigDecimal precio;
  BigDecimal importe;
  BigDecimal descuento;
  BigDecimal impuestos;
  BigDecimal total;
  /**
   * Held as raw text; nothing here parses it or checks that it agrees with impuestos.
   */
  String impuestosJson;
  /**
   * The entidad fields are plain values, with no link checked between the id and the two strings.
   */
  int entidadId;
  String entidadAtributos;
  String entidadDescripcion;
  /**
   * movimientoId, virtualId, padreId and devueltoId are separate ints, each 0 until set; no
   * relation between them is enforced here.
   */
  int movimientoId;
  int virtualId;
  int padreId;
  int devueltoId;
  String extra;
  /**
   * The getter returns this same Date instance, so a caller that mutates it changes the value held
   * here as well.
   */
  Date ventaFecha;
  String ventaTipo;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getVentaId() {
    return ventaId;
  }

  public void setVentaId(int ventaId) {
    this.ventaId = ventaId;
  }

  public int getProductoId() {
    return productoId;
  }

  public void setProductoId(int productoId) {
    this.productoId = productoId;
  }

  public String getProductoCodigoSat() {
    return productoCodigoSat;
  }

  public void setProductoCodigoSat(String productoCodigoSat) {
    this.productoCodigoSat = productoCodigoSat;
  }

  public String getProductoUnidadSat() {
    return productoUnidadSat;
  }

  public void setProductoUnidadSat(String productoUnidadSat) {
    this.productoUnidadSat = productoUnidadSat;
  }

  public String getProductoCodigo() {
    return productoCodigo;
  }

  public void setProductoCodigo(String productoCodigo) {
    this.productoCodigo = productoCodigo;
  }

  public String getProductoCodigoInterno() {
    return productoCodigoInterno;
  }

  public void setProductoCodigoInterno(String productoCodigoInterno) {
    this.productoCodigoInterno = productoCodigoInterno;
  }

  public String getProductoDescripcion() {
    return productoDescripcion;
  }

  public void setProductoDescripcion(String productoDescripcion) {
    this.productoDescripcion = productoDescripcion;
  }

  public String getProductoUnidad() {
    return productoUnidad;
  }

  public void setProductoUnidad(String productoUnidad) {
    this.productoUnidad = productoUnidad;
  }

  public String getProductoTipo() {
    return productoTipo;
  }

  public void setProductoTipo(String productoTipo) {
    this.productoTipo = productoTipo;
  }

  public String getProductoSeccion() {
    return productoSeccion;
  }

  public void setProductoSeccion(String productoSeccion) {
    this.productoSeccion = productoSeccion;
  }

  public String getProductoFamilia() {
    return productoFamilia;
  }

  public void setProductoFamilia(String productoFamilia) {
    this.productoFamilia = productoFamilia;
  }

  public boolean isProductoPerecedero() {
    return productoPerecedero;
  }

  public void setProductoPerecedero(boolean productoPerecedero) {
    this.productoPerecedero = productoPerecedero;
  }

  public boolean isProductoIncluyeImpuestos() {
    return productoIncluyeImpuestos;
  }

  public void setProductoIncluyeImpuestos(boolean productoIncluyeImpuestos) {
    this.productoIncluyeImpuestos = productoIncluyeImpuestos;
  }

  public String getDescripcion() {
    return descripcion;
  }

  public void setDescripcion(String descripcion) {
    this.descripcion = descripcion;
  }

  public BigDecimal getCantidad() {
    return cantidad;
  }

  public void setCantidad(BigDecimal cantidad) {
    this.cantidad = cantidad;
  }

  public BigDecimal getPrecio() {
    return precio;
  }

  public void setPrecio(BigDecimal precio) {
    this.precio = precio;
  }

  public BigDecimal getImporte() {
    return importe;
  }

  public void setImporte(BigDecimal importe) {
    this.importe = importe;
  }

  public BigDecimal getDescuento() {
    return descuento;
  }

  public void setDescuento(BigDecimal descuento) {
    this.descuento = descuento;
  }

  public BigDecimal getImpuestos() {
    return impuestos;
  }

  public void setImpuestos(BigDecimal impuestos) {
    this.impuestos = impuestos;
  }

  public BigDecimal getTotal() {
    return total;
  }

  public void setTotal(BigDecimal total) {
    this.total = total;
  }

  public String getImpuestosJson() {
    return impuestosJson;
  }

  public void setImpuestosJson(String impuestosJson) {
    this.impuestosJson = impuestosJson;
  }

  public int getEntidadId() {
    return entidadId;
  }

  public void setEntidadId(int entidadId) {
    this.entidadId = entidadId;
  }

  public String getEntidadAtributos() {
    return entidadAtributos;
  }

  public void setEntidadAtributos(String entidadAtributos) {
    this.entidadAtributos = entidadAtributos;
  }

  public String getEntidadDescripcion() {
    return entidadDescripcion;
  }

  public void setEntidadDescripcion(String entidadDescripcion) {
    this.entidadDescripcion = entidadDescripcion;
  }

  public int getMovimientoId() {
    return movimientoId;
  }

  public void setMovimientoId(int movimientoId) {
    this.movimientoId = movimientoId;
  }

  public int getVirtualId() {
    return virtualId;
  }

  public void setVirtualId(int virtualId) {
    this.virtualId = virtualId;
  }

  public int getPadreId() {
    return padreId;
  }

  public void setPadreId(int padreId) {
    this.padreId = padreId;
  }

  public int getDevueltoId() {
    return devueltoId;
  }

  public void setDevueltoId(int devueltoId) {
    this.devueltoId = devueltoId;
  }

  public String getExtra() {
    return extra;
  }

  public void setExtra(String extra) {
    this.extra = extra;
  }

  public Date getVentaFecha() {
    return ventaFecha;
  }

  public void setVentaFecha(Date ventaFecha) {
    this.ventaFecha = ventaFecha;
  }

  public String getVentaTipo() {
    return ventaTipo;
  }

  public void setVentaTipo(String ventaTipo) {
    this.ventaTipo = ventaTipo;
  }
}
