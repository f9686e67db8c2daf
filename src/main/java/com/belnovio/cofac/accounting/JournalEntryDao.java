/*
 * Declares data access for journal entries (PolizaDto) with their movement lines
 * (PolizaMovimientoDto). It covers writing and updating an entry together with its lines,
 * renumbering and shifting entry numbers, changing an entry's type, deletion, and searches that
 * return entries, entry relations or flattened line rows. count, findPage and findOne are defaults
 * that point the generic names at countPolizas, findPolizas and findPoliza, so an implementation
 * provides only the specific methods. Many aliases below forward to one abstract method each, with
 * arguments unchanged.
 */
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

	/**
	 * Takes the same pair as createJournalEntry but returns nothing, so no int comes back on
	 * update.
	 */
	void updateJournalEntry(PolizaDto journalEntryDto, List<PolizaMovimientoDto> entries);

	int renumberMonthEntries(YearMonth period, int tipo, List<String> orderFields);

	void shiftEntryNumbers(List<Integer> polizaIds, int cantidad);

	/**
	 * nuevoTipo and nuevoNumero are both int and follow polizaId, so the compiler does not check
	 * their order.
	 */
	void changeEntryType(int polizaId, int nuevoTipo, int nuevoNumero);

	void deleteJournalEntry(int id);

	void deleteEntryRelation(int id);

	void renumberEntryLines(int id);

	/**
	 * ejercicio, tipo and periodo are all int, so the compiler does not catch a swapped
	 * order.
	 */
	int findMaxEntryNumber(int ejercicio, int tipo, int periodo);

	/**
	 * Takes a list of entry ids and returns their lines as one flat List;
	 * findMovimientos(List<Integer>) and obtenerMovimientosPolizas forward here.
	 */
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

	/**
	 * Returns a single PolizaMovimientoConsultaDto for the filters, the one-row counterpart of
	 * searchEntryLines.
	 */
	PolizaMovimientoConsultaDto findEntryLine(List<Filter> filters);

	int countPolizas(List<Filter> filters);

	/**
	 * pageSize comes before pageNumber; findPage, find and listarPolizas all forward in that
	 * order.
	 */
	List<PolizaDto> findPolizas(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber);

	/**
	 * findOne and obtenerPoliza both reach this method.
	 */
	PolizaDto findPoliza(List<Filter> filters);

	default int count(List<Filter> filters) {
		return countPolizas(filters);
	}

	default List<PolizaDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		return findPolizas(filters, orders, pageSize, pageNumber);
	}

	default PolizaDto findOne(List<Filter> filters) {
		return findPoliza(filters);
	}

	/*
	 * Callers' other names for the methods above.
	 */

	default int insertPoliza(PolizaDto entry, List<PolizaMovimientoDto> lines) {
		// The six names from here to savePolizaMovimientos all call createJournalEntry with the
		// entry and its lines, so each returns the same int.
		return createJournalEntry(entry, lines);
	}

	default int insert(PolizaDto entry, List<PolizaMovimientoDto> lines) {
		return createJournalEntry(entry, lines);
	}

	default int insertar(PolizaDto entry, List<PolizaMovimientoDto> lines) {
		return createJournalEntry(entry, lines);
	}

	default int save(PolizaDto entry, List<PolizaMovimientoDto> lines) {
		return createJournalEntry(entry, lines);
	}

	default int savePoliza(PolizaDto entry, List<PolizaMovimientoDto> lines) {
		return createJournalEntry(entry, lines);
	}

	default int savePolizaMovimientos(PolizaDto entry, List<PolizaMovimientoDto> lines) {
		return createJournalEntry(entry, lines);
	}

	default void updatePolizaMovimientos(PolizaDto entry, List<PolizaMovimientoDto> lines) {
		// Updates through updateJournalEntry, which takes the whole line list with the entry and
		// returns nothing.
		updateJournalEntry(entry, lines);
	}

	default void deletePoliza(int id) {
		// delete and deletePoliza both reach deleteJournalEntry. deleteEntryRelation is a separate
		// method and neither alias calls it.
		deleteJournalEntry(id);
	}

	default void delete(int id) {
		deleteJournalEntry(id);
	}

	default int findMaxNumero(int year, int type, int period) {
		// Forwards year, type and period to ejercicio, tipo and periodo in that order;
		// getMaxNumero does the same.
		return findMaxEntryNumber(year, type, period);
	}

	default int getMaxNumero(int year, int type, int period) {
		return findMaxEntryNumber(year, type, period);
	}

	default List<PolizaMovimientoDto> findMovimientos(List<Integer> ids) {
		return findEntryLines(ids);
	}

	default List<PolizaMovimientoDto> obtenerMovimientosPolizas(List<Integer> ids) {
		return findEntryLines(ids);
	}

	default int contarPolizas(List<Filter> filters) {
		return countPolizas(filters);
	}

	default List<PolizaDto> find(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		return findPolizas(filters, orders, pageSize, pageNumber);
	}

	default List<PolizaDto> listarPolizas(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		return findPolizas(filters, orders, pageSize, pageNumber);
	}

	default PolizaDto obtenerPoliza(List<Filter> filters) {
		return findPoliza(filters);
	}

	default List<String> obtenerHistorialConcepto() {
		return listEntryNumbers();
	}

	default List<RelacionPolizaSimpleDto> getRelaciones(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		return searchEntrySummaries(filters, orders, pageSize, pageNumber);
	}

	default List<RelacionPolizaSimpleDto> listarRelacionesPoliza(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		return searchEntrySummaries(filters, orders, pageSize, pageNumber);
	}

	default List<RelacionPolizaCompletaDto> obtenerRelacionesPoliza(int id) {
		return getEntryDetails(id);
	}

	default List<PolizaMovimientoDto> obtenerMovimientosParaCierre(int year, int period) {
		return findEntryLinesByPeriod(year, period);
	}

	default int contarPolizaMovimientos(List<Filter> filters) {
		// Counts with countFilteredEntries, the total that pairs with searchEntryLines, not with
		// countPolizas.
		return countFilteredEntries(filters);
	}

	/**
	 * Overloads findMovimientos(List<Integer>) by arity. With filters, orders and two paging ints
	 * it returns PolizaMovimientoConsultaDto rows through searchEntryLines, not
	 * PolizaMovimientoDto lines.
	 */
	default List<PolizaMovimientoConsultaDto> findMovimientos(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		return searchEntryLines(filters, orders, pageSize, pageNumber);
	}

	default List<PolizaMovimientoConsultaDto> findPolizaConsultas(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		return searchEntryLines(filters, orders, pageSize, pageNumber);
	}

	default List<PolizaMovimientoConsultaDto> listarPolizaMovimientos(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		return searchEntryLines(filters, orders, pageSize, pageNumber);
	}
}
