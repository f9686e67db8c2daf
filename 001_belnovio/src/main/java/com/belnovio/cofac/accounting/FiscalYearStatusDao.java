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

	String getFiscalYearLabel(int year, int period);

	String getFiscalPeriodLabel(int year, int period);

	void reopenFiscalYear(int year);

	int addYearEndEntry(int year, PolizaDto entry, List<PolizaMovimientoDto> lines);

	String getFiscalYearName(int year);

	/**
	 * Checks a closed period by year and month. isDateInClosedPeriod takes a full Date instead.
	 */
	boolean isPeriodClosed(int year, int month);

	boolean isDateInClosedPeriod(Date finalDate);

	boolean isFiscalYearClosed(int year);

	List<Integer> listOpenYearIds();

}
