/*
 * Carries one product row inside a price list, joining the list id and product id with copied
 * product attributes, a sale cost and a map of tax flags. Every setter stores its argument
 * unchanged, and no method derives, checks or copies any value. The int ids and the boolean flag
 * are primitives, so they read as 0 or false until set, never null.
 */
package com.belnovio.cofac.dto.empresa.ventas;

import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Extends AbstractDto. Any behaviour it inherits from there is not defined in this class.
 */
public class ListaPrecioProductoDto extends AbstractDto {
  int id;
  int listaPrecioId;
  int productoId;
  String productoUnidad;
  String productoCodigo;
  String productoCodigoInterno;
  String productoDescripcion;
  String productoTipo;
  String productoSeccion;
  String productoFamilia;
  /**
   * A primitive flag, so an unset row reads as false rather than as unknown.
   */
  boolean productoIncluyeImpuestos;
  String productoExtra;
  /**
   * Kept as BigDecimal with the scale given. No rounding is applied here.
   */
  BigDecimal costoVenta;
  /**
   * Map values are boxed Boolean, so an entry may hold null as well as true or false. Code that
   * reads an entry into a plain boolean then fails on unboxing.
   */
  Map<String, Boolean> impuestosMap;
  
  public int getId() {
    return id;
  }
  
  public void setId(final int id) {
    this.id = id;
  }
  
  public int getListaPrecioId() {
    return listaPrecioId;
  }
  
  public void setListaPrecioId(final int listaPrecioId) {
    this.listaPrecioId = listaPrecioId;
  }
  
  public int getProductoId() {
    return productoId;
  }
  
  public void setProductoId(final int productoId) {
    this.productoId = productoId;
  }
  
  public String getProductoUnidad() {
    return productoUnidad;
  }
  
  public void setProductoUnidad(final String productoUnidad) {
    this.productoUnidad = productoUnidad;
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
  
  public String getProductoExtra() {
    return productoExtra;
  }
  
  public void setProductoExtra(final String productoExtra) {
    this.productoExtra = productoExtra;
  }
  
  public BigDecimal getCostoVenta() {
    return costoVenta;
  }
  
  public void setCostoVenta(final BigDecimal costoVenta) {
    this.costoVenta = costoVenta;
  }
  
  /**
   * Returns the stored map itself, so changes through it alter this DTO.
   */
  public Map<String, Boolean> getImpuestosMap() {
    return impuestosMap;
  }
  
  /**
   * Keeps the caller's map reference without copying it.
   */
  public void setImpuestosMap(final Map<String, Boolean> impuestosMap) {
    this.impuestosMap = impuestosMap;
  }
}
