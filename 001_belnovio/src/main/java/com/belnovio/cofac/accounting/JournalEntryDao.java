package com.belnovio.cofac.accounting;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoConsultaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.RelacionPolizaCompletaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.RelacionPolizaSimpleDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.time.YearMonth;
import java.util.List;

public interface JournalEntryDao extends BaseDao<PolizaDto> {
	/**
	 * Saves a journal entry together with its movement lines in one call.
	 */
	int createJournalEntry(PolizaDto journalEntryDto, List<PolizaMovimientoDto> entries);

	void updateJournalEntry(PolizaDto journalEntryDto, List<PolizaMovimientoDto> entries);

	int createMonthlyEntry(YearMonth period, int year, List<String> monthly);

	void postJournalEntries(List<Integer> entries, int number);

	void adjustEntries(int year, int level, int type);

	void deleteJournalEntry(int id);

	void cancelJournalEntry(int id);

	void postJournalEntry(int id);

	/**
	 * empresaId, year and flatAccountId are all int, so the compiler does not catch a swapped
	 * order.
	 */
	int countEntries(int empresaId, int year, int flatAccountId);

	List<PolizaMovimientoDto> findEntryLines(List<Integer> entryIds);

	List<String> listEntryNumbers();

	/**
	 * Takes the same offset as searchEntryLines, but with flatAccountId where the page size would
	 * be.
	 */
	List<RelacionPolizaSimpleDto> searchEntrySummaries(List<Filter> filters, List<Order> orders,
			int initialPaidRegister, int flatAccountId);

	List<RelacionPolizaCompletaDto> getEntryDetails(int id);

	List<PolizaMovimientoDto> findEntryLinesByPeriod(int empresaId, int year);

	int countFilteredEntries(List<Filter> filters);

	/**
	 * initialPaidRegister and rowsPerPage page the results. countFilteredEntries takes the same
	 * filters for the total.
	 */
	List<PolizaMovimientoConsultaDto> searchEntryLines(List<Filter> filters, List<Order> orders, int initialPaidRegister,
			int rowsPerPage);

	PolizaMovimientoConsultaDto findEntryLine(List<Filter> filters);

}
