/*
 * Keeps one receipt being imported in memory: the person, the issue data, the totals, a NominaDto,
 * lists of perceptions, deductions and incapacities, optional double and triple overtime,
 * metadata, a compensation and the linked income record. The constructor gives totals, the payroll
 * and the three lists usable starting values, while overtime, metadata and compensation start as
 * null. Accessors return and store references as given, so callers fill the lists through the
 * getters.
 */
package com.belnovio.cofac.dto.empresa.nominas.support;

import com.belnovio.cofac.dto.empresa.nominas.CompensacionNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.DeduccionDto;
import com.belnovio.cofac.dto.empresa.nominas.HoraExtraDto;
import com.belnovio.cofac.dto.empresa.nominas.IncapacidadDto;
import com.belnovio.cofac.dto.empresa.nominas.NominaDto;
import com.belnovio.cofac.dto.empresa.nominas.PercepcionDto;
import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Representa en memoria los datos para un recibo de nómina que se va a importar.
 */
public class ReciboImportacion {
    /**
     * Int fields such as personaId and ingresoId default to 0 until a setter runs.
     */
    int personaId;
    String personaRfc;
    String nombre;
    int numero;
    Date fechaExpedicion;
    String serie;
    BigDecimal subtotal;
    BigDecimal descuento;
    BigDecimal total;
    NominaDto nomina;
    List<PercepcionDto> percepciones;
    List<DeduccionDto> deducciones;
    /**
     * A null overtime field means no entry of that kind; the constructor sets both to null
     * explicitly.
     */
    HoraExtraDto horasExtrasDobles;
    HoraExtraDto horasExtrasTriples;
    List<IncapacidadDto> incapacidades;
    String lugarTrabajo;
    /**
     * metadatos and compensacion are not initialised, so they stay null until set.
     */
    Map<String, String> metadatos;
    CompensacionNominaDto compensacion;
    int ingresoId;
    String ingresoModalidad;
    String ingresoFolio;
    int ingresoXmlId;
    String ingresoUuid;
    String ingresoEnviado;

    public ReciboImportacion() {
        horasExtrasDobles = null;
        horasExtrasTriples = null;

        // The three totals start at NumericUtils.ZERO instead of null, so sums over them can begin
        // at once.
        subtotal = NumericUtils.ZERO;
        descuento = NumericUtils.ZERO;
        total = NumericUtils.ZERO;
        // A fresh NominaDto means getNomina returns a non-null object from the start, ready to be
        // filled.
        nomina = new NominaDto();
        // Empty lists let callers call getPercepciones().add without a null check.
        percepciones = new ArrayList<>();
        deducciones = new ArrayList<>();
        incapacidades = new ArrayList<>();
    }

    public int getPersonaId() {
        return personaId;
    }

    public void setPersonaId(int personaId) {
        this.personaId = personaId;
    }

    public String getPersonaRfc() {
        return personaRfc;
    }

    public void setPersonaRfc(String personaRfc) {
        this.personaRfc = personaRfc;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public int getNumero() {
        return numero;
    }

    public void setNumero(int numero) {
        this.numero = numero;
    }

    public Date getFechaExpedicion() {
        return fechaExpedicion;
    }

    public void setFechaExpedicion(Date fechaExpedicion) {
        this.fechaExpedicion = fechaExpedicion;
    }

    public String getSerie() {
        return serie;
    }

    public void setSerie(String serie) {
        this.serie = serie;
    }

    public BigDecimal getSubtotal() {
        return subtotal;
    }

    public void setSubtotal(BigDecimal subtotal) {
        this.subtotal = subtotal;
    }

    public BigDecimal getDescuento() {
        return descuento;
    }

    public void setDescuento(BigDecimal descuento) {
        this.descuento = descuento;
    }

    public BigDecimal getTotal() {
        return total;
    }

    /**
     * Setting total does not recompute it from subtotal and descuento; the three values are
     * independent here.
     */
    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public NominaDto getNomina() {
        return nomina;
    }

    public void setNomina(NominaDto nomina) {
        this.nomina = nomina;
    }

    /**
     * Returns the stored list itself, so adding to the result changes this receipt.
     */
    public List<PercepcionDto> getPercepciones() {
        return percepciones;
    }

    /**
     * Keeps the caller's list reference; a null argument replaces the empty list and later adds
     * through the getter would fail.
     */
    public void setPercepciones(List<PercepcionDto> percepciones) {
        this.percepciones = percepciones;
    }

    public List<DeduccionDto> getDeducciones() {
        return deducciones;
    }

    public void setDeducciones(List<DeduccionDto> deducciones) {
        this.deducciones = deducciones;
    }

    public HoraExtraDto getHorasExtrasDobles() {
        return horasExtrasDobles;
    }

    public void setHorasExtrasDobles(HoraExtraDto horasExtrasDobles) {
        this.horasExtrasDobles = horasExtrasDobles;
    }

    public HoraExtraDto getHorasExtrasTriples() {
        return horasExtrasTriples;
    }

    public void setHorasExtrasTriples(HoraExtraDto horasExtrasTriples) {
        this.horasExtrasTriples = horasExtrasTriples;
    }

    public List<IncapacidadDto> getIncapacidades() {
        return incapacidades;
    }

    public void setIncapacidades(List<IncapacidadDto> incapacidades) {
        this.incapacidades = incapacidades;
    }

    public String getLugarTrabajo() {
        return lugarTrabajo;
    }

    public void setLugarTrabajo(String lugarTrabajo) {
        this.lugarTrabajo = lugarTrabajo;
    }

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

    public int getIngresoId() {
        return ingresoId;
    }

    public void setIngresoId(int ingresoId) {
        this.ingresoId = ingresoId;
    }

    public String getIngresoModalidad() {
        return ingresoModalidad;
    }

    public void setIngresoModalidad(String ingresoModalidad) {
        this.ingresoModalidad = ingresoModalidad;
    }

    public String getIngresoFolio() {
        return ingresoFolio;
    }

    public void setIngresoFolio(String ingresoFolio) {
        this.ingresoFolio = ingresoFolio;
    }

    public int getIngresoXmlId() {
        return ingresoXmlId;
    }

    public void setIngresoXmlId(int ingresoXmlId) {
        this.ingresoXmlId = ingresoXmlId;
    }

    public String getIngresoUuid() {
        return ingresoUuid;
    }

    public void setIngresoUuid(String ingresoUuid) {
        this.ingresoUuid = ingresoUuid;
    }

    public String getIngresoEnviado() {
        return ingresoEnviado;
    }

    public void setIngresoEnviado(String ingresoEnviado) {
        this.ingresoEnviado = ingresoEnviado;
    }
}
