/*
 * Represents one product line of a service order. It carries identifiers, copied product
 * descriptors (both the regular ones and the Sat-suffixed code and unit), an optional entity with
 * its attributes, the line amounts, a tax breakdown as a JSON string, and a link to a movement
 * record. Every member is a plain field with a getter and setter that store and return values
 * unchanged. The class holds no logic that computes line amounts, so whatever fills it decides how
 * they relate.
 */
package com.belnovio.cofac.dto.empresa.ventas;

import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;

// Dto para el manejo de productos en la orden de servicio
public class ProductoOrdenServicioDto extends AbstractDto {
  /**
   * The int ids are primitives, so an unset id reads as 0. The ordenId field ties this line to its
   * order, and productoId ties it to the product.
   */
  int id;
  int ordenId;
  int productoId;
  /**
   * The Sat-suffixed code and unit are kept apart from the regular code and unit, and the two
   * pairs can differ.
   */
  String productoCodigoSat;
  String productoUnidadSat;
  String productoCodigo;
  String productoCodigoInterno;
  String productoUnidad;
  String productoDescripcion;
  String productoTipo;
  String productoSeccion;
  String productoFamilia;
  /**
   * A primitive flag, so a line built without setting it reads as false.
   */
  boolean productoIncluyeImpuestos;
  /**
   * Like the other ids, an unset entity reads as 0. The attribute and description strings below
   * are kept as given and may be null.
   */
  int entidadId;
  String entidadAtributos;
  String entidadDescripcion;
  /**
   * The six amounts are independent BigDecimal fields. Nothing here multiplies cantidad by precio
   * or sums importe, descuento and impuestos into total, so changing one leaves the others
   * unchanged.
   */
  BigDecimal cantidad;
  BigDecimal precio;
  BigDecimal importe;
  BigDecimal descuento;
  BigDecimal impuestos;
  BigDecimal total;
  /**
   * Holds the tax detail as a raw string next to the numeric impuestos total. Neither value is
   * checked against the other.
   */
  String impuestosJson;
  /**
   * Reads 0 when no movement has been linked to the line.
   */
  int movimientoId;
  
  public int getId() {
    return id;
  }
  
  public void setId(final int id) {
    this.id = id;
  }
  
  public int getOrdenId() {
    return ordenId;
  }
  
  public void setOrdenId(final int ordenId) {
    this.ordenId = ordenId;
  }
  
  public int getProductoId() {
    return productoId;
  }
  
  public void setProductoId(final int productoId) {
    this.productoId = productoId;
  }
  
  public String getProductoCodigoSat() {
    return productoCodigoSat;
  }
  
  public void setProductoCodigoSat(final String productoCodigoSat) {
    this.productoCodigoSat = productoCodigoSat;
  }
  
  public String getProductoUnidadSat() {
    return productoUnidadSat;
  }
  
  public void setProductoUnidadSat(final String productoUnidadSat) {
    this.productoUnidadSat = productoUnidadSat;
  }
  
  public String getProductoCodigo() {
    return productoCodigo;
  }
  
  public void setProductoCodigo(final String productoCodigo) {
    this.productoCodigo = productoCodigo;
  }
  
  public String getProductoCodigoInterno() {
    return productoCodigoInterno;
  }
  
  public void setProductoCodigoInterno(final String productoCodigoInterno) {
    this.productoCodigoInterno = productoCodigoInterno;
  }
  
  public String getProductoUnidad() {
    return productoUnidad;
  }
  
  public void setProductoUnidad(final String productoUnidad) {
    this.productoUnidad = productoUnidad;
  }
  
  public String getProductoDescripcion() {
    return productoDescripcion;
  }
  
  public void setProductoDescripcion(final String productoDescripcion) {
    this.productoDescripcion = productoDescripcion;
  }
  
  public String getProductoTipo() {
    return productoTipo;
  }
  
  public void setProductoTipo(final String productoTipo) {
    this.productoTipo = productoTipo;
  }
  
  public String getProductoSeccion() {
    return productoSeccion;
  }
  
  public void setProductoSeccion(final String productoSeccion) {
    this.productoSeccion = productoSeccion;
  }
  
  public String getProductoFamilia() {
    return productoFamilia;
  }
  
  public void setProductoFamilia(final String productoFamilia) {
    this.productoFamilia = productoFamilia;
  }
  
  public boolean isProductoIncluyeImpuestos() {
    return productoIncluyeImpuestos;
  }
  
  public void setProductoIncluyeImpuestos(
      final boolean productoIncluyeImpuestos) {
    this.productoIncluyeImpuestos = productoIncluyeImpuestos;
  }
  
  public int getEntidadId() {
    return entidadId;
  }
  
  public void setEntidadId(final int entidadId) {
    this.entidadId = entidadId;
  }
  
  public String getEntidadAtributos() {
    return entidadAtributos;
  }
  
  public void setEntidadAtributos(final String entidadAtributos) {
    this.entidadAtributos = entidadAtributos;
  }
  
  public String getEntidadDescripcion() {
    return entidadDescripcion;
  }
  
  public void setEntidadDescripcion(final String entidadDescripcion) {
    this.entidadDescripcion = entidadDescripcion;
  }
  
  public BigDecimal getCantidad() {
    return cantidad;
  }
  
  public void setCantidad(final BigDecimal cantidad) {
    this.cantidad = cantidad;
  }
  
  public BigDecimal getPrecio() {
    return precio;
  }
  
  public void setPrecio(final BigDecimal precio) {
    this.precio = precio;
  }
  
  public BigDecimal getImporte() {
    return importe;
  }
  
  public void setImporte(final BigDecimal importe) {
    this.importe = importe;
  }
  
  public BigDecimal getDescuento() {
    return descuento;
  }
  
  public void setDescuento(final BigDecimal descuento) {
    this.descuento = descuento;
  }
  
  public BigDecimal getImpuestos() {
    return impuestos;
  }
  
  public void setImpuestos(final BigDecimal impuestos) {
    this.impuestos = impuestos;
  }
  
  /**
   * Returns whatever total was last set, without recomputing it from the other amounts.
   */
  public BigDecimal getTotal() {
    return total;
  }
  
  /**
   * Stores the value as given, so a total that does not match importe, descuento and impuestos is
   * kept without complaint.
   */
  public void setTotal(final BigDecimal total) {
    this.total = total;
  }
  
  public String getImpuestosJson() {
    return impuestosJson;
  }
  
  public void setImpuestosJson(final String impuestosJson) {
    this.impuestosJson = impuestosJson;
  }
  
  public int getMovimientoId() {
    return movimientoId;
  }
  
  public void setMovimientoId(final int movimientoId) {
    this.movimientoId = movimientoId;
  }
}
