/*
 * Holds one report row that puts an employee's identifying and employment data beside the figures
 * for a single year, as a mutable bean with a getter and setter per field and no logic. Compared
 * with VacacionesAnioReporteDto in the same package, it adds the employee fields and the two
 * Pendientes amounts, and it does not implement Serializable. Nothing here derives one field from
 * another, so the row is only as consistent as whatever fills it.
 */
package com.belnovio.cofac.dto.empresa.nominas.support;

import java.math.BigDecimal;
import java.time.LocalDate;

public class VacacionesReporteSupport {

	/**
	 * The employee fields are all reference types (Integer, String and LocalDate), so each starts
	 * as null, including fechaBaja and status, until its setter is called.
	 */
	Integer numero;
	String nombre;
	String imss;
	String periodicidad;
	String departamento;
	/**
	 * This Integer version is a separate field from versionAnio below; the two are never compared
	 * or kept in step here.
	 */
	Integer version;
	LocalDate fechaIngreso;
	LocalDate fechaBaja;
	String status;

	/**
	 * anio and versionAnio are primitive ints and read 0 when unset, while diasAnio, antiguedad
	 * and diasAnioTranscurridos are Integer and read null. Unboxing one of those, as in int d =
	 * row.getDiasAnio(), throws NullPointerException on an unset row.
	 */
	int anio;
	int versionAnio;
	Integer diasAnio;
	LocalDate aniversario;
	Integer antiguedad;
	Integer diasAnioTranscurridos;
	BigDecimal diasVacaciones;
	BigDecimal porcentajePrima;
	BigDecimal diasPrima;
	BigDecimal diasVacacionesDevengados;
	BigDecimal diasVacacionesPagados;
	/**
	 * diasVacacionesPendientes is stored as set, not computed from diasVacacionesDevengados and
	 * diasVacacionesPagados. For example, setting devengados to 12 and pagados to 5 still leaves
	 * pendientes null until setDiasVacacionesPendientes is called.
	 */
	BigDecimal diasVacacionesPendientes;
	BigDecimal diasPrimaDevengados;
	BigDecimal diasPrimaPagados;
	/**
	 * diasPrimaPendientes works the same way for the prima figures and has no counterpart in
	 * VacacionesAnioReporteDto.
	 */
	BigDecimal diasPrimaPendientes;

	public Integer getNumero() {
		return numero;
	}

	public void setNumero(Integer numero) {
		this.numero = numero;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getImss() {
		return imss;
	}

	public void setImss(String imss) {
		this.imss = imss;
	}

	public String getPeriodicidad() {
		return periodicidad;
	}

	public void setPeriodicidad(String periodicidad) {
		this.periodicidad = periodicidad;
	}

	public String getDepartamento() {
		return departamento;
	}

	public void setDepartamento(String departamento) {
		this.departamento = departamento;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public LocalDate getFechaIngreso() {
		return fechaIngreso;
	}

	public void setFechaIngreso(LocalDate fechaIngreso) {
		this.fechaIngreso = fechaIngreso;
	}

	public LocalDate getFechaBaja() {
		return fechaBaja;
	}

	public void setFechaBaja(LocalDate fechaBaja) {
		this.fechaBaja = fechaBaja;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getAnio() {
		return anio;
	}

	public void setAnio(int anio) {
		this.anio = anio;
	}

	public int getVersionAnio() {
		return versionAnio;
	}

	public void setVersionAnio(int versionAnio) {
		this.versionAnio = versionAnio;
	}

	public Integer getDiasAnio() {
		return diasAnio;
	}

	public void setDiasAnio(Integer diasAnio) {
		this.diasAnio = diasAnio;
	}

	public LocalDate getAniversario() {
		return aniversario;
	}

	public void setAniversario(LocalDate aniversario) {
		this.aniversario = aniversario;
	}

	public Integer getAntiguedad() {
		return antiguedad;
	}

	public void setAntiguedad(Integer antiguedad) {
		this.antiguedad = antiguedad;
	}

	public Integer getDiasAnioTranscurridos() {
		return diasAnioTranscurridos;
	}

	public void setDiasAnioTranscurridos(Integer diasAnioTranscurridos) {
		this.diasAnioTranscurridos = diasAnioTranscurridos;
	}

	public BigDecimal getDiasVacaciones() {
		return diasVacaciones;
	}

	public void setDiasVacaciones(BigDecimal diasVacaciones) {
		this.diasVacaciones = diasVacaciones;
	}

	public BigDecimal getPorcentajePrima() {
		return porcentajePrima;
	}

	public void setPorcentajePrima(BigDecimal porcentajePrima) {
		this.porcentajePrima = porcentajePrima;
	}

	public BigDecimal getDiasPrima() {
		return diasPrima;
	}

	public void setDiasPrima(BigDecimal diasPrima) {
		this.diasPrima = diasPrima;
	}

	public BigDecimal getDiasVacacionesDevengados() {
		return diasVacacionesDevengados;
	}

	public void setDiasVacacionesDevengados(BigDecimal diasVacacionesDevengados) {
		this.diasVacacionesDevengados = diasVacacionesDevengados;
	}

	public BigDecimal getDiasVacacionesPagados() {
		return diasVacacionesPagados;
	}

	public void setDiasVacacionesPagados(BigDecimal diasVacacionesPagados) {
		this.diasVacacionesPagados = diasVacacionesPagados;
	}

	public BigDecimal getDiasVacacionesPendientes() {
		return diasVacacionesPendientes;
	}

	public void setDiasVacacionesPendientes(BigDecimal diasVacacionesPendientes) {
		this.diasVacacionesPendientes = diasVacacionesPendientes;
	}

	public BigDecimal getDiasPrimaDevengados() {
		return diasPrimaDevengados;
	}

	public void setDiasPrimaDevengados(BigDecimal diasPrimaDevengados) {
		this.diasPrimaDevengados = diasPrimaDevengados;
	}

	public BigDecimal getDiasPrimaPagados() {
		return diasPrimaPagados;
	}

	public void setDiasPrimaPagados(BigDecimal diasPrimaPagados) {
		this.diasPrimaPagados = diasPrimaPagados;
	}

	public BigDecimal getDiasPrimaPendientes() {
		return diasPrimaPendientes;
	}

	public void setDiasPrimaPendientes(BigDecimal diasPrimaPendientes) {
		this.diasPrimaPendientes = diasPrimaPendientes;
	}
}
