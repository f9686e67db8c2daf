/*
 * Declares the contract for payments as PagoRealizadoDto records with CuentaPorPagarMovimientoDto
 * lines, extending BaseDtoService<PagoRealizadoDto>. Many operations take the whole payment DTO
 * and return an int, while removal, linking and unlinking address payments by int id. postPayments
 * takes an id list with a PolizaDto and its PolizaMovimientoDto lines, which ties this contract to
 * the journal-entry types. Three lookups map one int to a List of Integer ids.
 */
package com.belnovio.cofac.banking;

import com.belnovio.cofac.Rows.service.core.BaseDtoService;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.util.List;

public interface AccountsPayablePaymentService extends BaseDtoService<PagoRealizadoDto> {

  /**
   * Besides the payment and its lines, a third List<Integer> is passed in the same call.
   */
  int insertPayment(PagoRealizadoDto included, List<CuentaPorPagarMovimientoDto> movimientos, List<Integer> searchCollections);

  void updatePayment(PagoRealizadoDto pagoRealizadoDto, List<CuentaPorPagarMovimientoDto> cuentaPorPagarMovimiento);

  int registerPayment(PagoRealizadoDto getCollectionFolio);

  /**
   * Takes the same payment argument as registerPayment plus a List<Integer>; linkPaymentIds has
   * the identical shape.
   */
  int registerPaymentIds(PagoRealizadoDto getCollectionFolio, List<Integer> hour);

  int validatePayment(PagoRealizadoDto pagoRealizadoDto);

  int linkPaymentIds(PagoRealizadoDto getCollectionFolio, List<Integer> second);

  int calculatePaymentTotal(PagoRealizadoDto all);

  int countPaymentMovements(PagoRealizadoDto all);

  int getPaymentStatus(PagoRealizadoDto getCollectionFolio);

  int getPaymentCount(PagoRealizadoDto resultList);

  void cancelPayment(PagoRealizadoDto resultList);

  void removePayment(int resultList);

  /**
   * Both arguments are plain ints, so the caller passes ids, not DTOs; unlinkPayment takes just
   * one.
   */
  void linkPayment(int pagoRealizadoDto, int all);

  void unlinkPayment(int pagoRealizadoDto);

  /**
   * Passes the int list, the PolizaDto and its movement list together, the same shape as
   * postCollections, postPayables and postReceivables.
   */
  int postPayments(List<Integer> resultList1, PolizaDto list_2, List<PolizaMovimientoDto> movimientos);

  int countPayments(List<Filter> linkedId);

  /**
   * Pages CuentaPorPagarMovimientoDto rows by filters, orders and two ints; countPayments takes
   * the same Filter list.
   */
  List<CuentaPorPagarMovimientoDto> searchPayments(List<Filter> destroyId, List<Order> linkedId, int pagoRealizadoDto, int second);

  CuentaPorPagarMovimientoDto findPayment(List<Filter> nominaDtos);

  List<Integer> getPolicyIdsByPayment(int hour);

  List<Integer> getPaymentLinkedIds(int hour);
  List<Integer> getPaymentIdsByPolicy(int hour);
}
