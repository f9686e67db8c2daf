/*
 * Declares the contract for accounts-receivable records, CuentaPorCobrarDto, extending
 * BaseDtoService with that type, in the same shape as AccountsPayableService. Creation and update
 * take an int, a java.util.Date and two Strings. Amounts come as a Map from Integer to BigDecimal,
 * and posting or reversing passes an id list with a PolizaDto and its movement lines. getBalance
 * returns a BigDecimal for one int id.
 */
package com.belnovio.cofac.banking;

import com.belnovio.cofac.Rows.service.core.BaseDtoService;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarCreditoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.util.List;
import java.util.Map;

public interface AccountsReceivableService extends BaseDtoService<CuentaPorCobrarDto> {

  int insertReceivable(int paymentId, java.util.Date cobroId2, String cobroId1, String forTesting);

  /**
   * Takes the same argument types as insertReceivable: an int, a Date and two Strings.
   */
  int createReceivableDated(int paymentId, java.util.Date date, String cobroId, String cobroId_2);

  void updateReceivable(int paymentId, java.util.Date hash_0, String cobro_2, String cobro_1);

  void removeReceivable(int paymentId);

  void applyReceivableAmounts(int ingresoId, Map<Integer, java.math.BigDecimal> cobro);

  void cancelReceivable(int paymentId);

  /**
   * reverseReceivablePostings takes this same argument shape.
   */
  int postReceivables(List<Integer> linkedIds, PolizaDto cobroId, List<PolizaMovimientoDto> string);

  int reverseReceivablePostings(List<Integer> include2, PolizaDto polizaDto1, List<PolizaMovimientoDto> polizaDto2);

  java.math.BigDecimal getBalance(int id);

  int countReceivables(List<Filter> filterList1);

  /**
   * Pages by filters, orders, offset and limit; countReceivables takes the same Filter list.
   */
  List<CuentaPorCobrarCreditoDto> searchReceivableCredits(List<Filter> filterList1, List<Order> includedId, int offset, int limit);

  CuentaPorCobrarCreditoDto findReceivableCredit(List<Filter> list_2);
}
