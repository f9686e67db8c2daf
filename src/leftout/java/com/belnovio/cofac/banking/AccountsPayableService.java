/*
 * Declares the contract for accounts-payable records, CuentaPorPagarDto, extending BaseDtoService
 * with that type. Creation, for one int or a List of Integer, and update take a java.util.Date and
 * two Strings rather than a DTO. Amounts arrive as a Map from Integer to BigDecimal, and two
 * boolean checks take an int. Posting and reversing each take an id list with a PolizaDto and its
 * movement lines.
 */
package com.belnovio.cofac.banking;

import com.belnovio.cofac.Rows.service.core.BaseDtoService;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarCreditoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.util.List;
import java.util.Map;

public interface AccountsPayableService extends BaseDtoService<CuentaPorPagarDto> {

  int insertPayable(int insertedId, java.util.Date hashString1, String hashString2, String hashString3);

  /**
   * The list form of insertPayable takes the same Date and String arguments and returns one int
   * for the whole list.
   */
  int insertPayables(List<Integer> hashSet, java.util.Date hashString1, String hashString2, String hashString3);

  void updatePayable(int ingresoId, java.util.Date hashString1, String hashString1_2, String tipoMoneda);

  void removePayable(int insertedId);

  /**
   * Amounts are BigDecimal values keyed by Integer, so each key carries at most one amount per
   * call.
   */
  void applyAmounts(int credit, Map<Integer, java.math.BigDecimal> long1);

  void cancelPayable(int insertedId);

  boolean isPaid(int insertedId);

  boolean isOverdue(int insertedId);

  List<Integer> getPaymentIds(int ingresoId);

  List<Integer> getPolicyIds(int ingresoId);

  int countPayables(List<Filter> filters);

  List<CuentaPorPagarCreditoDto> searchPayableCredits(List<Filter> filters, List<Order> orders, int offset, int limit);

  CuentaPorPagarCreditoDto findPayableCredit(List<Filter> filters);

  /**
   * reversePayablePostings takes the same argument shape, so both work with the journal-entry
   * types.
   */
  int postPayables(List<Integer> linkedIds, PolizaDto amount, List<PolizaMovimientoDto> string);

  int reversePayablePostings(List<Integer> paymentIds, PolizaDto string, List<PolizaMovimientoDto> insertedId);
}
