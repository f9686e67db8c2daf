/*
 * Declares the contract for collections as CobroRealizadoDto records with
 * CuentaPorCobrarMovimientoDto lines, extending BaseDtoService<CobroRealizadoDto>. Insert and
 * update each come in two forms, and the second form also takes a PagoRealizadoDto, the record
 * type of AccountsPayablePaymentService. Calls on a whole DTO return an int or nothing, and
 * linking works on pairs of int ids. Paged searches take Filter and Order lists with two ints, and
 * postCollections passes an id list with a PolizaDto and its movement lines.
 */
package com.belnovio.cofac.banking;

import com.belnovio.cofac.Rows.service.core.BaseDtoService;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.util.List;

public interface AccountsReceivableCollectionService extends BaseDtoService<CobroRealizadoDto> {

  int insertCollection(CobroRealizadoDto cobroRealizado,
                       List<CuentaPorCobrarMovimientoDto> cuentaPorCobrarMovimiento);

  void updateCollection(CobroRealizadoDto cobroRealizado,
                        List<CuentaPorCobrarMovimientoDto> cuentaPorCobrarMovimiento);

  /**
   * Takes the same arguments as insertCollection plus a PagoRealizadoDto, so one call carries both
   * the collection and a payment record.
   */
  int insertCollectionWithPayment(CobroRealizadoDto cobroRealizado,
                                  List<CuentaPorCobrarMovimientoDto> cuentaPorCobrarMovimiento, PagoRealizadoDto payment);

  /**
   * Update counterpart of insertCollectionWithPayment, with the same three arguments and no
   * result.
   */
  void updateCollectionWithPayment(CobroRealizadoDto cobroRealizado,
                                   List<CuentaPorCobrarMovimientoDto> cuentaPorCobrarMovimiento, PagoRealizadoDto payment);

  int registerCollection(CobroRealizadoDto string);

  int registerCollectionIds(CobroRealizadoDto cobroRealizado, List<Integer> cuentaPorCobrarMovimiento);

  int validateCollection(CobroRealizadoDto values);

  int calculateCollectionTotal(CobroRealizadoDto included);

  void cancelCollection(CobroRealizadoDto paymentDto);

  void removeCollection(int cobroRealizado);

  /**
   * Takes two int ids; unlinkCollection takes only the first of them.
   */
  void linkCollection(int paymentId, int cobroRealizado);

  void unlinkCollection(int paymentId);

  int countCollections(List<Filter> fieldName);

  /**
   * Pages by filters, orders, offset and limit; countCollections takes the same Filter list.
   */
  List<CuentaPorCobrarMovimientoDto> searchCollections(List<Filter> filters, List<Order> orders, int offset, int limit);

  CuentaPorCobrarMovimientoDto findCollection(List<Filter> filterList);

  int postCollections(List<Integer> ids, PolizaDto poliza, List<PolizaMovimientoDto> movimientos);

  /**
   * Returns a single String for one int id, while the lookups below return id lists.
   */
  String getCollectionFolio(int cobroId);

  List<Integer> getCollectionIds(int paymentId);

  List<Integer> getLinkedIds(int paymentId);
}
