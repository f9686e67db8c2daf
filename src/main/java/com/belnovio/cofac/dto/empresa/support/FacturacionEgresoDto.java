/*
 * Extends EgresoDto with seal and certificate values, details of an original fiscal folio,
 * emitter, receiver and emitter fiscal address, and lists of items, related CFDIs and payments,
 * all as plain mutable fields with no logic. Of the three lists, only partidas starts as an empty
 * ArrayList; relaciones and pagos are null until set, so callers can add to getPartidas() at once
 * but must null-check the other two. Getters return the stored list and Date references
 * themselves, so changes made through them alter this object.
 */
package com.belnovio.cofac.dto.empresa.support;

import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.DomicilioFiscalDto;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.PartidaEgresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoEgresoDto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FacturacionEgresoDto extends EgresoDto {

    String sello;
    /**
     * noAprobacion and anoAprobacion are primitive ints and read 0 until set.
     */
    int noAprobacion;
    int anoAprobacion;
    String noCertificado;
    String certificado;
    String folioFiscalOrig;
    String serieFolioFiscalOrig;
    /**
     * fechaFolioFiscalOrig is a mutable java.util.Date, unlike the LocalDate fields in the report
     * classes, and the caller and this object share one instance through the getter and setter.
     */
    Date fechaFolioFiscalOrig;
    BigDecimal montoFolioFiscalOrig;
    PersonaDto emisor;
    DomicilioFiscalDto domicilioEmisor;
    PersonaDto receptor;
    /**
     * partidas is the only field given an initial value, and each new instance gets its own empty
     * list.
     */
    List<PartidaEgresoDto> partidas = new ArrayList<>();
    List<CfdiRelacionadoDto> relaciones;
    List<PagoEgresoDto> pagos;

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

    public DomicilioFiscalDto getDomicilioEmisor() {
        return domicilioEmisor;
    }

    public void setDomicilioEmisor(DomicilioFiscalDto domicilioEmisor) {
        this.domicilioEmisor = domicilioEmisor;
    }

    public PersonaDto getReceptor() {
        return receptor;
    }

    public void setReceptor(PersonaDto receptor) {
        this.receptor = receptor;
    }

    public List<PartidaEgresoDto> getPartidas() {
        return partidas;
    }

    /**
     * Passing null here replaces the default empty list, after which getPartidas() returns null.
     */
    public void setPartidas(List<PartidaEgresoDto> partidas) {
        this.partidas = partidas;
    }

    public List<CfdiRelacionadoDto> getRelaciones() {
        return relaciones;
    }

    public void setRelaciones(List<CfdiRelacionadoDto> relaciones) {
        this.relaciones = relaciones;
    }

    public List<PagoEgresoDto> getPagos() {
        return pagos;
    }

    /**
     * setPagos stores the given list as is, and pagos stays null unless this is called.
     */
    public void setPagos(List<PagoEgresoDto> pagos) {
        this.pagos = pagos;
    }

}
