/*
 * Carries one year's vacation figures for a report as a mutable bean. Each package-private field
 * has a public getter and setter with no logic, so values come back exactly as stored and nothing
 * is derived from another field. It implements Serializable, and every field type it holds (int,
 * LocalDate and BigDecimal) is serializable as well.
 */
package com.belnovio.cofac.dto.empresa.nominas.support;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;

public class VacacionesAnioReporteDto implements Serializable {

	/**
	 * The int fields anio, diasAnio, antiguedad, diasAnioTranscurridos and version read 0 until
	 * set, so a zero cannot be told apart from a value that was never filled in.
	 */
	int anio;
	int diasAnio;
	LocalDate aniversario;
	int antiguedad;
	int diasAnioTranscurridos;
	/**
	 * The BigDecimal fields start as null, not zero. Adding to or comparing an unset one throws
	 * NullPointerException, so callers need a null check or a default before doing arithmetic.
	 */
	BigDecimal diasVacaciones;
	BigDecimal porcentajePrima;
	BigDecimal diasPrima;
	BigDecimal diasVacacionesDevengados;
	BigDecimal diasVacacionesPagados;
	BigDecimal diasPrimaDevengados;
	BigDecimal diasPrimaPagados;
	/**
	 * Nothing in this class reads or changes version; it is stored and returned as given.
	 */
	int version;


	public int getAnio() {
		return anio;
	}

	public void setAnio(int anio) {
		this.anio = anio;
	}

	public int getDiasAnio() {
		return diasAnio;
	}

	public void setDiasAnio(int diasAnio) {
		this.diasAnio = diasAnio;
	}

	public LocalDate getAniversario() {
		return aniversario;
	}

	public void setAniversario(LocalDate aniversario) {
		this.aniversario = aniversario;
	}

	public int getAntiguedad() {
		return antiguedad;
	}

	public void setAntiguedad(int antiguedad) {
		this.antiguedad = antiguedad;
	}

	public int getDiasAnioTranscurridos() {
		return diasAnioTranscurridos;
	}

	public void setDiasAnioTranscurridos(int diasAnioTranscurridos) {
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

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
