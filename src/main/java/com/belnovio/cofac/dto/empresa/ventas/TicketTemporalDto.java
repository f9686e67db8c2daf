/*
 * Holds a ticket's state as a plain transferable object: folio and name, branch and terminal,
 * customer and address, a product payload with its count and total, and table data. Every field
 * has a getter and setter that only read or assign it, with no checks and no values derived from
 * others. The one piece of logic is toString, which builds a display label from nombre and, when
 * present, cliente.
 */
package com.belnovio.cofac.dto.empresa.ventas;

import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Define un objeto transferible de tipo TicketTemporal.
 */
public class TicketTemporalDto extends AbstractDto {

  /**
   * Ints such as id, sucursalId, clienteId and mesaId are primitives that read 0 until set; the
   * name strings beside them are separate values not kept in step with the ids.
   */
  int id;
  /**
   * creacion and fechaEntrega are returned as the same Date instances that were stored, so
   * mutating a returned Date changes this ticket too.
   */
  Date creacion;
  String folio;
  /**
   * folioi is a second, int-typed field independent of folio; neither is derived from the other
   * here.
   */
  int folioi;
  String nombre;
  int sucursalId;
  String sucursal;
  int terminalId;
  String terminal;
  boolean remision;
  int clienteId;
  String clienteRfc;
  String cliente;
  int domicilioId;
  /**
   * The domicilio fields are stored one by one, and nothing here ties them to domicilioId or to
   * entregaDomicilio being true.
   */
  String domicilioCalle;
  String domicilioExterior;
  String domicilioInterior;
  String domicilioColonia;
  String domicilioReferencia;
  String domicilioTelefonoOficina;
  String domicilioTelefonoCelular;
  /**
   * productos is a single String and noProductos a separate count; nothing here parses productos
   * or checks that the count matches it.
   */
  String productos;
  int noProductos;
  /**
   * total is null until set and is not recomputed from productos; incluirImpuestos is only a flag
   * stored beside it.
   */
  BigDecimal total;
  boolean incluirImpuestos;
  Date fechaEntrega;
  /**
   * paraLlevar and entregaDomicilio are independent flags; nothing here stops both being true at
   * once.
   */
  boolean paraLlevar;
  boolean entregaDomicilio;
  String mesero;
  int mesaId;
  String mesa;
  int numero;
  int personas; //Cantidad de personas.
  int listaPreciosId;

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public Date getCreacion() {
    return creacion;
  }

  public void setCreacion(Date creacion) {
    this.creacion = creacion;
  }

  public String getFolio() {
    return folio;
  }

  public void setFolio(String folio) {
    this.folio = folio;
  }

  public int getFolioi() {
    return folioi;
  }

  public void setFolioi(int folioi) {
    this.folioi = folioi;
  }

  public String getNombre() {
    return nombre;
  }

  public void setNombre(String nombre) {
    this.nombre = nombre;
  }

  public int getSucursalId() {
    return sucursalId;
  }

  public void setSucursalId(int sucursalId) {
    this.sucursalId = sucursalId;
  }

  public String getSucursal() {
    return sucursal;
  }

  public void setSucursal(String sucursal) {
    this.sucursal = sucursal;
  }

  public int getTerminalId() {
    return terminalId;
  }

  public void setTerminalId(int terminalId) {
    this.terminalId = terminalId;
  }

  public String getTerminal() {
    return terminal;
  }

  public void setTerminal(String terminal) {
    this.terminal = terminal;
  }

  public boolean isRemision() {
    return remision;
  }

  public void setRemision(boolean remision) {
    this.remision = remision;
  }

  public int getClienteId() {
    return clienteId;
  }

  public void setClienteId(int clienteId) {
    this.clienteId = clienteId;
  }

  public String getClienteRfc() {
    return clienteRfc;
  }

  public void setClienteRfc(String clienteRfc) {
    this.clienteRfc = clienteRfc;
  }

  public String getCliente() {
    return cliente;
  }

  public void setCliente(String cliente) {
    this.cliente = cliente;
  }

  public int getDomicilioId() {
    return domicilioId;
  }

  public void setDomicilioId(int domicilioId) {
    this.domicilioId = domicilioId;
  }

  public String getDomicilioCalle() {
    return domicilioCalle;
  }

  public void setDomicilioCalle(String domicilioCalle) {
    this.domicilioCalle = domicilioCalle;
  }

  public String getDomicilioExterior() {
    return domicilioExterior;
  }

  public void setDomicilioExterior(String domicilioExterior) {
    this.domicilioExterior = domicilioExterior;
  }

  public String getDomicilioInterior() {
    return domicilioInterior;
  }

  public void setDomicilioInterior(String domicilioInterior) {
    this.domicilioInterior = domicilioInterior;
  }

  public String getDomicilioColonia() {
    return domicilioColonia;
  }

  public void setDomicilioColonia(String domicilioColonia) {
    this.domicilioColonia = domicilioColonia;
  }

  public String getDomicilioReferencia() {
    return domicilioReferencia;
  }

  public void setDomicilioReferencia(String domicilioReferencia) {
    this.domicilioReferencia = domicilioReferencia;
  }

  public String getDomicilioTelefonoOficina() {
    return domicilioTelefonoOficina;
  }

  public void setDomicilioTelefonoOficina(String domicilioTelefonoOficina) {
    this.domicilioTelefonoOficina = domicilioTelefonoOficina;
  }

  public String getDomicilioTelefonoCelular() {
    return domicilioTelefonoCelular;
  }

  public void setDomicilioTelefonoCelular(String domicilioTelefonoCelular) {
    this.domicilioTelefonoCelular = domicilioTelefonoCelular;
  }

  public String getProductos() {
    return productos;
  }

  public void setProductos(String productos) {
    this.productos = productos;
  }

  public int getNoProductos() {
    return noProductos;
  }

  public void setNoProductos(int noProductos) {
    this.noProductos = noProductos;
  }

  public BigDecimal getTotal() {
    return total;
  }

  public void setTotal(BigDecimal total) {
    this.total = total;
  }

  public boolean isIncluirImpuestos() {
    return incluirImpuestos;
  }

  public void setIncluirImpuestos(boolean incluirImpuestos) {
    this.incluirImpuestos = incluirImpuestos;
  }

  public Date getFechaEntrega() {
    return fechaEntrega;
  }

  public void setFechaEntrega(Date fechaEntrega) {
    this.fechaEntrega = fechaEntrega;
  }

  public boolean isParaLlevar() {
    return paraLlevar;
  }

  public void setParaLlevar(boolean paraLlevar) {
    this.paraLlevar = paraLlevar;
  }

  public boolean isEntregaDomicilio() {
    return entregaDomicilio;
  }

  public void setEntregaDomicilio(boolean entregaDomicilio) {
    this.entregaDomicilio = entregaDomicilio;
  }

  public String getMesero() {
    return mesero;
  }

  public void setMesero(String mesero) {
    this.mesero = mesero;
  }

  public int getMesaId() {
    return mesaId;
  }

  public void setMesaId(int mesaId) {
    this.mesaId = mesaId;
  }

  public String getMesa() {
    return mesa;
  }

  public void setMesa(String mesa) {
    this.mesa = mesa;
  }

  public int getNumero() {
    return numero;
  }

  public void setNumero(int numero) {
    this.numero = numero;
  }

  public int getPersonas() {
    return personas;
  }

  public void setPersonas(int personas) {
    this.personas = personas;
  }

  public int getListaPreciosId() {
    return listaPreciosId;
  }

  public void setListaPreciosId(int listaPreciosId) {
    this.listaPreciosId = listaPreciosId;
  }

  /**
   * Builds the label by appending nombre and then, only when cliente is non-null and non-empty, a
   * " | " separator plus cliente. For nombre "T1" and cliente "C1" the result is "T1 | C1"; with
   * cliente null or "" it is just "T1". Since StringBuilder.append writes "null" for a null
   * String, a null nombre gives "null" or "null | C1".
   */
  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder();

    sb.append(nombre);

    // The null check comes first so that length() is never called on a null cliente.
    if (cliente != null && cliente.length() > 0) {
      sb.append(" | ");
      sb.append(cliente);
    }

    return sb.toString();

  }
}
