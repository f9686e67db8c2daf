/*
 * Extends IngresoDto with more fields: sello, certificado and approval numbers, the original folio
 * it refers to, emisor and receptor PersonaDto objects with a DomicilioFiscalDto for the receptor,
 * partidas, relaciones, the percepciones, deducciones, horasExtras and incapacidades lists, string
 * metadatos and pagos. It is a plain mutable bean. Each getter returns the stored reference and
 * each setter replaces it, with no copying or checks, so a list obtained from a getter is the
 * object's own list.
 */
package com.belnovio.cofac.dto.empresa.support;

import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoIngresoDto;
import com.belnovio.cofac.dto.empresa.nominas.CompensacionNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.DeduccionDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.HoraExtraDto;
import com.belnovio.cofac.dto.empresa.nominas.IncapacidadDto;
import com.belnovio.cofac.dto.empresa.nominas.NominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PercepcionDto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class FacturacionIngresoDto extends IngresoDto {

  String sello;
  /**
   * Approval number and year are primitives, so an instance that was never given them reports 0
   * rather than null, and that 0 cannot be told apart from an explicit zero.
   */
  int noAprobacion;
  int anoAprobacion;
  String noCertificado;
  String certificado;
  /**
   * These four describe the original folio and all start null; nothing here requires them to be
   * set together.
   */
  String folioFiscalOrig;
  String serieFolioFiscalOrig;
  Date fechaFolioFiscalOrig;
  BigDecimal montoFolioFiscalOrig;
  PersonaDto emisor;
  PersonaDto receptor;
  DomicilioFiscalDto domicilioReceptor;
  List<PartidaIngresoDto> partidas;
  /**
   * Starts as an empty ArrayList, so getRelaciones returns a list ready for add until
   * setRelaciones replaces it, possibly with null.
   */
  List<CfdiRelacionadoDto> relaciones = new ArrayList<>();
  EmpleadoNominaDto empleadoDto;
  NominaDto nominaDto;
  /**
   * These lists, like metadatos, compensacion and pagos, have no initializer and read as null
   * until set, so callers must null-check before iterating.
   */
  List<PercepcionDto> percepciones;
  List<DeduccionDto> deducciones;
  List<HoraExtraDto> horasExtras;
  List<IncapacidadDto> incapacidades;
  Map<String, String> metadatos;
  CompensacionNominaDto compensacion;


  List<PagoIngresoDto> pagos;

  /**
   * Creates partidas as an empty ArrayList, so after construction getPartidas().add(...) works
   * without calling setPartidas first; relaciones is already filled by its field initializer.
   */
  public FacturacionIngresoDto() {
    super();
    this.partidas = new ArrayList<>();
  }

  public String getSello() {
    return sello;
  }

  public void setSello(String sello) {
    this.sello = sello;
  }

  public int getNoAprobacion() {
    return noAprobacion;
  }

  public void setNoAprobacion(int noAprobacion) {
    this.noAprobacion = noAprobacion;
  }

  public int getAnoAprobacion() {
    return anoAprobacion;
  }

  public void setAnoAprobacion(int anoAprobacion) {
    this.anoAprobacion = anoAprobacion;
  }

  public String getNoCertificado() {
    return noCertificado;
  }

  public void setNoCertificado(String noCertificado) {
    this.noCertificado = noCertificado;
  }

  public String getCertificado() {
    return certificado;
  }

  public void setCertificado(String certificado) {
    this.certificado = certificado;
  }

  public String getFolioFiscalOrig() {
    return folioFiscalOrig;
  }

  public void setFolioFiscalOrig(String folioFiscalOrig) {
    this.folioFiscalOrig = folioFiscalOrig;
  }

  public String getSerieFolioFiscalOrig() {
    return serieFolioFiscalOrig;
  }

  public void setSerieFolioFiscalOrig(String serieFolioFiscalOrig) {
    this.serieFolioFiscalOrig = serieFolioFiscalOrig;
  }

  public Date getFechaFolioFiscalOrig() {
    return fechaFolioFiscalOrig;
  }

  public void setFechaFolioFiscalOrig(Date fechaFolioFiscalOrig) {
    this.fechaFolioFiscalOrig = fechaFolioFiscalOrig;
  }

  public BigDecimal getMontoFolioFiscalOrig() {
    return montoFolioFiscalOrig;
  }

  public void setMontoFolioFiscalOrig(BigDecimal montoFolioFiscalOrig) {
    this.montoFolioFiscalOrig = montoFolioFiscalOrig;
  }

  public PersonaDto getEmisor() {
    return emisor;
  }

  public void setEmisor(PersonaDto emisor) {
    this.emisor = emisor;
  }

  public PersonaDto getReceptor() {
    return receptor;
  }

  public void setReceptor(PersonaDto receptor) {
    this.receptor = receptor;
  }

  public DomicilioFiscalDto getDomicilioReceptor() {
    return domicilioReceptor;
  }

  public void setDomicilioReceptor(DomicilioFiscalDto domicilioReceptor) {
    this.domicilioReceptor = domicilioReceptor;
  }

  public List<PartidaIngresoDto> getPartidas() {
    return partidas;
  }

  /**
   * Stores the caller's list itself, so later changes to that list show through getPartidas;
   * passing null undoes the empty default from the constructor.
   */
  public void setPartidas(List<PartidaIngresoDto> partidas) {
    this.partidas = partidas;
  }

  public List<CfdiRelacionadoDto> getRelaciones() {
    return relaciones;
  }

  public void setRelaciones(List<CfdiRelacionadoDto> relaciones) {
    this.relaciones = relaciones;
  }

  public EmpleadoNominaDto getEmpleadoDto() {
    return empleadoDto;
  }

  public void setEmpleadoDto(EmpleadoNominaDto empleadoDto) {
    this.empleadoDto = empleadoDto;
  }

  public NominaDto getNominaDto() {
    return nominaDto;
  }

  public void setNominaDto(NominaDto nominaDto) {
    this.nominaDto = nominaDto;
  }

  public List<PercepcionDto> getPercepciones() {
    return percepciones;
  }

  public void setPercepciones(List<PercepcionDto> percepciones) {
    this.percepciones = percepciones;
  }

  public List<DeduccionDto> getDeducciones() {
    return deducciones;
  }

  public void setDeducciones(List<DeduccionDto> deducciones) {
    this.deducciones = deducciones;
  }

  public List<HoraExtraDto> getHorasExtras() {
    return horasExtras;
  }

  public void setHorasExtras(List<HoraExtraDto> horasExtras) {
    this.horasExtras = horasExtras;
  }

  public List<IncapacidadDto> getIncapacidades() {
    return incapacidades;
  }

  public void setIncapacidades(List<IncapacidadDto> incapacidades) {
    this.incapacidades = incapacidades;
  }

  /**
   * metadatos is an arbitrary String-to-String map with no fixed keys in this class, and the map
   * passed to setMetadatos is kept as given.
   */
  public Map<String, String> getMetadatos() {
    return metadatos;
  }

  public void setMetadatos(Map<String, String> metadatos) {
    this.metadatos = metadatos;
  }

  public CompensacionNominaDto getCompensacion() {
    return compensacion;
  }

  public void setCompensacion(CompensacionNominaDto compensacion) {
    this.compensacion = compensacion;
  }

  /**
   * Returns null unless setPagos was called, unlike getPartidas and getRelaciones, which start
   * non-null.
   */
  public List<PagoIngresoDto> getPagos() {
    return pagos;
  }

  public void setPagos(List<PagoIngresoDto> pagos) {
    this.pagos = pagos;
  }
}
