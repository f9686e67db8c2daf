/*
 * Extends RelacionPolizaSimpleDto with the persona and its RFC, the póliza type as both a number
 * and text, and the agrupacion, tipoComprobante and accion strings, all stored as set.
 */
package com.belnovio.cofac.dto.empresa.contabilidad;

public class RelacionPolizaCompletaDto extends RelacionPolizaSimpleDto {

  String persona;
  String personaRfc;
  /**
   * tipoPoliza and tipoPolizaStr are independent fields. Setting the number does not fill in the
   * text, so callers must set both to keep them consistent.
   */
  int tipoPoliza;
  String tipoPolizaStr;
  String agrupacion;
  String tipoComprobante;
  String accion;

  public String getPersona() {
    return persona;
  }

  public void setPersona(String persona) {
    this.persona = persona;
  }

  public String getPersonaRfc() {
    return personaRfc;
  }

  public void setPersonaRfc(String personaRfc) {
    this.personaRfc = personaRfc;
  }

  public int getTipoPoliza() {
    return tipoPoliza;
  }

  public void setTipoPoliza(int tipoPoliza) {
    this.tipoPoliza = tipoPoliza;
  }

  public String getTipoPolizaStr() {
    return tipoPolizaStr;
  }

  public void setTipoPolizaStr(String tipoPolizaStr) {
    this.tipoPolizaStr = tipoPolizaStr;
  }

  public String getAgrupacion() {
    return agrupacion;
  }

  public void setAgrupacion(String agrupacion) {
    this.agrupacion = agrupacion;
  }

  public String getTipoComprobante() {
    return tipoComprobante;
  }

  public void setTipoComprobante(String tipoComprobante) {
    this.tipoComprobante = tipoComprobante;
  }

  public String getAccion() {
    return accion;
  }

  public void setAccion(String accion) {
    this.accion = accion;
  }
}
