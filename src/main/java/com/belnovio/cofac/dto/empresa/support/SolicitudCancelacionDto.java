/*
 * Holds one record that either starts empty through the no-arg constructor and setters or is
 * copied from an EgresoDto. The copying constructor fills every field except empresaRfc, empresa,
 * motivoCancelacion and uuidSustitucion, which stay null until set.
 */
package com.belnovio.cofac.dto.empresa.support;

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.common.dto.AbstractDto;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class SolicitudCancelacionDto extends AbstractDto {

  int id;
  String empresaRfc;
  String empresa;
  String serieFolio;
  String uuid;
  String proveedorRfc;
  String proveedor;
  Date fechaExpedicion;
  Date fechaSolicitud;
  BigDecimal total;
  String status;
  String motivoCancelacion;
  String uuidSustitucion;

  /**
   * e must not be null, because its first use, e.getId(), would then throw NullPointerException.
   */
  public SolicitudCancelacionDto(EgresoDto e) {
    this.id = e.getId();
    // serieFolio uses serie and folio when at least one of them is non-blank and otherwise falls
    // back to the uuid. It is never null here, because trimToEmpty turns null into an empty
    // string.
    if (StringUtils.isNotBlank(e.getSerie()) || StringUtils.isNotBlank(e.getFolio())) {
      // Each part is trimmed and the two are joined with no separator, so serie " A " and folio
      // "123" give "A123", and serie null with folio "45" gives "45".
      this.serieFolio = StringUtils.trimToEmpty(e.getSerie()) + StringUtils.trimToEmpty(e.getFolio());
    } else {
      // When serie and folio are both blank this yields the trimmed uuid, or an empty string if
      // the uuid is null or blank as well.
      this.serieFolio = StringUtils.trimToEmpty(e.getUuid());
    }
    // uuid is copied untrimmed, so it can differ from serieFolio by surrounding spaces.
    this.uuid = e.getUuid();
    this.proveedorRfc = e.getPersonaRfc();
    this.proveedor = e.getPersonaNombre();
    this.fechaExpedicion = e.getFechaExpedicion();
    // fechaSolicitud receives the expedition date as well, not the current time; callers that need
    // a different value must call setFechaSolicitud afterwards.
    this.fechaSolicitud = e.getFechaExpedicion();
    this.total = e.getTotal();
    this.status = e.getStatus();
  }
  /**
   * Leaves every field at its default: id is 0 and all references are null.
   */
  public SolicitudCancelacionDto() {
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getEmpresaRfc() {
    return empresaRfc;
  }

  public void setEmpresaRfc(String empresaRfc) {
    this.empresaRfc = empresaRfc;
  }

  public String getEmpresa() {
    return empresa;
  }

  public void setEmpresa(String empresa) {
    this.empresa = empresa;
  }

  public String getSerieFolio() {
    return serieFolio;
  }

  public void setSerieFolio(String serieFolio) {
    this.serieFolio = serieFolio;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getProveedorRfc() {
    return proveedorRfc;
  }

  public void setProveedorRfc(String proveedorRfc) {
    this.proveedorRfc = proveedorRfc;
  }

  public String getProveedor() {
    return proveedor;
  }

  public void setProveedor(String proveedor) {
    this.proveedor = proveedor;
  }

  public Date getFechaExpedicion() {
    return fechaExpedicion;
  }

  public void setFechaExpedicion(Date fechaExpedicion) {
    this.fechaExpedicion = fechaExpedicion;
  }

  public Date getFechaSolicitud() {
    return fechaSolicitud;
  }

  public void setFechaSolicitud(Date fechaSolicitud) {
    this.fechaSolicitud = fechaSolicitud;
  }

  public BigDecimal getTotal() {
    return total;
  }

  public void setTotal(BigDecimal total) {
    this.total = total;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getMotivoCancelacion() {
    return motivoCancelacion;
  }

  public void setMotivoCancelacion(String motivoCancelacion) {
    this.motivoCancelacion = motivoCancelacion;
  }

  public String getUuidSustitucion() {
    return uuidSustitucion;
  }

  public void setUuidSustitucion(String uuidSustitucion) {
    this.uuidSustitucion = uuidSustitucion;
  }
}
