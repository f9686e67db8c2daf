/*
 * Declares status operations for fiscal years and months: reading statuses, closing and reopening
 * periods, recording a year-end entry with its lines, and checking whether a period is closed by
 * year, month or date. closeFiscalMonth, reopenFiscalMonth and reopenFiscalYear return a String,
 * while closeFiscalYear returns nothing. Every default forwards to one abstract method.
 */
package com.belnovio.cofac.accounting;

import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.StatusEjercicioDto;

import java.util.Date;
import java.util.List;

/**
 * This is not a BaseDao, so only the methods listed here exist.
 */
public interface FiscalYearStatusDao {
	List<StatusEjercicioDto> findFiscalYearStatuses(int initialYear, int year);

	void closeFiscalYear(int year);

	String closeFiscalMonth(int year, int period);

	String reopenFiscalMonth(int year, int period);

	void deleteFiscalYearStatus(int year);

	/**
	 * Takes the entry and its lines together and returns an int; saveStatusEjercicio forwards
	 * here.
	 */
	int addYearEndEntry(int year, PolizaDto entry, List<PolizaMovimientoDto> lines);

	String reopenFiscalYear(int year);

	/**
	 * Checks a closed period by year and month. isDateInClosedPeriod takes a full Date instead.
	 */
	boolean isPeriodClosed(int year, int month);

	/**
	 * isPeriodClosed(Date), isClosed, isMesCerrado(Date), isMonthClosed(Date) and isCerrado all
	 * forward here.
	 */
	boolean isDateInClosedPeriod(Date finalDate);

	boolean isFiscalYearClosed(int year);

	List<Integer> listOpenYearIds();

	/*
	 * Callers' other names for the methods above.
	 */

	default List<StatusEjercicioDto> listStatusEjercicio(int year, int count) {
		return findFiscalYearStatuses(year, count);
	}

	default int saveStatusEjercicio(int year, PolizaDto entry, List<PolizaMovimientoDto> lines) {
		return addYearEndEntry(year, entry, lines);
	}

	default boolean estaPeriodoCerrado(int year, int month) {
		return isPeriodClosed(year, month);
	}

	default boolean isPeriodoCerrado(int year, int month) {
		return isPeriodClosed(year, month);
	}

	default boolean isMesCerrado(int year, int month) {
		return isPeriodClosed(year, month);
	}

	default boolean isMonthClosed(int year, int month) {
		return isPeriodClosed(year, month);
	}

	default boolean estaEjercicioCerrado(int year) {
		return isFiscalYearClosed(year);
	}

	default List<Integer> obtenerEjercicios() {
		return listOpenYearIds();
	}

	/**
	 * These Date overloads share names with the (int, int) checks above, and Java picks the
	 * overload by argument type, so isMesCerrado(date) and isMesCerrado(year, month) reach
	 * different abstract methods.
	 */
	default boolean isPeriodClosed(Date date) {
		return isDateInClosedPeriod(date);
	}

	default boolean isClosed(Date date) {
		return isDateInClosedPeriod(date);
	}

	default boolean isMesCerrado(Date date) {
		return isDateInClosedPeriod(date);
	}

	default boolean isMonthClosed(Date date) {
		return isDateInClosedPeriod(date);
	}

	default boolean isCerrado(Date date) {
		return isDateInClosedPeriod(date);
	}

}
