/*
 * Gathers one employee's identity with a base amount, an isn amount, per-date and summary maps of
 * named perception and deduction amounts, and a list of related IngresoDto records. An instance is
 * built either from an EmpleadoNominaDto or from four explicit values. Every other field is filled
 * later through the setters and stays null until then.
 */
package com.belnovio.cofac.dto.empresa.nominas.support;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

/**
 * Declares Serializable, so serializing an instance also needs the maps, the list and the
 * IngresoDto entries it holds to be serializable. Because two constructors are declared, Java
 * generates no no-argument constructor.
 */
public class EmpleadoImpuestoSobreNominaDto implements Serializable {
    int id;

    int numero;
    String nombre;
    String rfc;
    BigDecimal base;
    /**
     * base and isn are set independently, and nothing in this class derives isn from base.
     */
    BigDecimal isn;

    /**
     * The outer key is a LocalDate and the inner key a string mapping to an amount, for example
     * one date mapping to a map from a name to 100.00. The setters store the caller's map objects
     * themselves, so later changes the caller makes to them show up here.
     */
    Map<LocalDate, Map<String, BigDecimal>> percepcionesDetallesMap;
    Map<LocalDate, Map<String, BigDecimal>> deduccionesDetallesMap;

    Map<String, BigDecimal> percepcionesResumenMap;
    Map<String, BigDecimal> deduccionesResumenMap;

    List<IngresoDto> ingresos;

    /**
     * Copies the id, number, person name and rfc from the given dto. A null dto throws
     * NullPointerException at the first call.
     */
    public EmpleadoImpuestoSobreNominaDto(EmpleadoNominaDto dto) {
        this.id = dto.getId();
        this.numero = dto.getNumero();
        this.nombre = dto.getPersonaNombre();
        this.rfc = dto.getPersonaRfc();
    }

    public EmpleadoImpuestoSobreNominaDto(int id, int numero, String nombre, String rfc) {
        this.id = id;
        this.numero = numero;
        this.nombre = nombre;
        this.rfc = rfc;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNumero() {
        return numero;
    }

    public void setNumero(int numero) {
        this.numero = numero;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getRfc() {
        return rfc;
    }

    public void setRfc(String rfc) {
        this.rfc = rfc;
    }

    public BigDecimal getBase() {
        return base;
    }

    public void setBase(BigDecimal base) {
        this.base = base;
    }

    public BigDecimal getIsn() {
        return isn;
    }

    public void setIsn(BigDecimal isn) {
        this.isn = isn;
    }

    public Map<LocalDate, Map<String, BigDecimal>> getPercepcionesDetallesMap() {
        return percepcionesDetallesMap;
    }

    public void setPercepcionesDetallesMap(Map<LocalDate, Map<String, BigDecimal>> percepcionesDetallesMap) {
        this.percepcionesDetallesMap = percepcionesDetallesMap;
    }

    public Map<LocalDate, Map<String, BigDecimal>> getDeduccionesDetallesMap() {
        return deduccionesDetallesMap;
    }

    public void setDeduccionesDetallesMap(Map<LocalDate, Map<String, BigDecimal>> deduccionesDetallesMap) {
        this.deduccionesDetallesMap = deduccionesDetallesMap;
    }

    public Map<String, BigDecimal> getPercepcionesResumenMap() {
        return percepcionesResumenMap;
    }

    public void setPercepcionesResumenMap(Map<String, BigDecimal> percepcionesResumenMap) {
        this.percepcionesResumenMap = percepcionesResumenMap;
    }

    public Map<String, BigDecimal> getDeduccionesResumenMap() {
        return deduccionesResumenMap;
    }

    public void setDeduccionesResumenMap(Map<String, BigDecimal> deduccionesResumenMap) {
        this.deduccionesResumenMap = deduccionesResumenMap;
    }

    public List<IngresoDto> getIngresos() {
        return ingresos;
    }

    public void setIngresos(List<IngresoDto> ingresos) {
        this.ingresos = ingresos;
    }
}
