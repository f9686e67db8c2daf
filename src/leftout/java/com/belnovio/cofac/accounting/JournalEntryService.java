/*
 * Declares the operations of a journal-entry service over PolizaDto records and their
 * PolizaMovimientoDto lines, on top of what BaseDtoService<PolizaDto> provides. Writes take a
 * PolizaDto together with its list of lines, while state changes address entries by int id. Reads
 * return movement DTOs, simple or complete relation DTOs, or folio strings. Paged searches pair a
 * Filter list and an Order list with two ints, and count methods that take the same Filter list
 * sit beside them.
 */
package com.belnovio.cofac.accounting;

import com.belnovio.cofac.Rows.service.core.BaseDtoService;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoConsultaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.RelacionPolizaCompletaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.RelacionPolizaSimpleDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.util.List;

public interface JournalEntryService extends BaseDtoService<PolizaDto> {

  /**
   * The entry and its lines travel together in one call, and the int result is the only value
   * handed back.
   */
  int insertEntry(PolizaDto poliza, List<PolizaMovimientoDto> movimientos);

  void updateEntry(PolizaDto poliza, List<PolizaMovimientoDto> movimientos);

  /**
   * Takes a whole list of ids with a single int code, rather than one id per call.
   */
  void setEntriesStatus(List<Integer> logs, int newCode);

  void moveEntry(int polizaId, int period, int amount);

  void cancelEntry(int polizaId);

  void postEntry(int polizaId);

  void reverseEntry(int polizaId);

  int countEntries(int start, int periodId, int containerId);
  List<PolizaMovimientoDto> getMovementsByIds(List<Integer> ids);
  List<String> getEntryFolios();

  /**
   * Has the same filter, order, offset and limit shape as searchMovements; countEntryQuery takes
   * the same Filter list.
   */
  List<RelacionPolizaSimpleDto> searchEntrySummaries(List<Filter> filters, List<Order> orders, int offset, int limit);

  List<RelacionPolizaCompletaDto> getEntryDetail(int polizaId);

  List<PolizaMovimientoDto> getMovementsInRange(int startIncluded, int newPeriodId);

  int countEntryQuery(List<Filter> filters);

  List<PolizaMovimientoConsultaDto> searchMovements(List<Filter> filters, List<Order> orders, int offset, int limit);

  PolizaMovimientoConsultaDto findMovement(List<Filter> filters);

}
