/*
 * Reads payments recorded against egresos (pagoegreso rows) and the movements of those payments
 * (movimientopagoegreso rows), with a count query and a paged list query for each. Every query
 * starts from its base table under the alias e. Callers pass Filter and Order lists, which the
 * inherited applyFilters and applyOrders add before the query runs. Left joins bring in bank
 * accounts, the egreso and its persona; a payment whose link is empty is still returned, with null
 * values in those columns. The single-record finders reuse the list queries and reduce the result
 * with uniqueResult.
 */
package com.belnovio.cofac.pagoegreso;

import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dao.repository.empresa.cfdi.pago.PagoEgresoRepository;
import com.belnovio.cofac.dao.mapper.empresa.cfdi.pago.MovimientoPagoEgresoMapper;
import com.belnovio.cofac.mapper.pago.PagoEgresoMapper;
import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoEgresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoEgresoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;

import java.util.List;

/**
 * Holds no state; each method builds and runs its own Query.
 */
public class PagoEgresoQuerier extends QueryDaoSupport implements PagoEgresoRepository {

  /**
   * Counts payments that match the filters. The two account joins add no columns to the count;
   * they make the emi and rec aliases available to filters, as in the list query.
   */
  @Override
  public int countPagosEgreso(List<Filter> filters) {
    Query query = Query.select(getQueryContext().getDialect(), "pagoegreso as e")
            .setProjection(
                    Projections.count("e.id")
            )
            .leftJoin("cuentabancaria as emi", "emi.id", "e.cuentaemisor_id")
            .leftJoin("cuentabancaria as rec", "rec.id", "e.cuentareceptor_id");
    applyFilters(query, filters);
    return queryInt(query);
  }

  /**
   * Returns one row per payment. The second argument of Projections.property renames a column for
   * PagoEgresoMapper; for example, egr.folio is read as egresoFolio. Persona is reached through
   * the egreso, so a payment without an egreso also has null persona columns.
   */
  @Override
  public List<PagoEgresoDto> findPagosEgreso(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    Query query = Query.select(getQueryContext().getDialect(), "pagoegreso as e")
            .setProjection(
                    Projections.createList()
                            .add(Projections.property("e.id"))
                            .add(Projections.property("egr.id", "egresoId"))
                            .add(Projections.property("per.id", "egresoPersonaId"))
                            .add(Projections.property("per.nombre", "egresoPersonaNombre"))
                            .add(Projections.property("egr.status", "egresoStatus"))
                            .add(Projections.property("egr.fechaexpedicion", "egresoFechaExpedicion"))
                            .add(Projections.property("egr.serie", "egresoSerie"))
                            .add(Projections.property("egr.folio", "egresoFolio"))
                            .add(Projections.property("egr.uuid", "egresoUuid"))
                            .add(Projections.property("e.fechapago"))
                            .add(Projections.property("e.formapago"))
                            .add(Projections.property("e.moneda"))
                            .add(Projections.property("e.tipocambio"))
                            .add(Projections.property("e.monto"))
                            .add(Projections.property("e.numerooperacion"))
                            .add(Projections.property("emi.id", "cuentaEmisorId"))
                            .add(Projections.property("emi.cuenta", "cuentaEmisorCuenta"))
                            .add(Projections.property("emi.bancorfc", "cuentaEmisorBancoRfc"))
                            .add(Projections.property("emi.banconombre", "cuentaEmisorBancoNombre"))
                            .add(Projections.property("rec.id", "cuentaReceptorId"))
                            .add(Projections.property("rec.cuenta", "cuentaReceptorCuenta"))
                            .add(Projections.property("rec.bancorfc", "cuentaReceptorBancoRfc"))
                            .add(Projections.property("rec.banconombre", "cuentaReceptorBancoNombre"))
                            .add(Projections.property("e.tipocadena"))
                            .add(Projections.property("e.certificadopago"))
                            .add(Projections.property("e.cadenapago"))
                            .add(Projections.property("e.sellopago"))
                            .add(Projections.property("e.impuestos"))
                            .add(Projections.property("e.pagorealizado_id", "pagoRealizadoId"))
            )
            .leftJoin("cuentabancaria as emi", "emi.id", "e.cuentaemisor_id")
            .leftJoin("cuentabancaria as rec", "rec.id", "e.cuentareceptor_id")
            .leftJoin("egreso as egr", "egr.id", "e.egreso_id")
            .leftJoin("persona as per", "per.id", "egr.persona_id")
            .setPageSize(pageSize)
            .setPageNumber(pageNumber);
    applyFilters(query, filters);
    // Orders are added after the filters on the same query; findPagoEgreso and
    // findMovimientoPagoEgreso pass null here.
    applyOrders(query, orders);
    return queryList(query, new PagoEgresoMapper());
  }

  public PagoEgresoDto findPagoEgreso(List<Filter> filters) {
    return uniqueResult(findPagosEgreso(filters, null, 0, 0));
  }

  /**
   * Counts movements that match the filters; egreso is joined under the alias ing so filters can
   * refer to its columns.
   */
  @Override
  public int countMovimientosPagoEgreso(List<Filter> filters) {
    Query query = Query.select(getQueryContext().getDialect(), "movimientopagoegreso as e")
            .setProjection(
                    Projections.count("e.id")
            )
            .leftJoin("egreso as ing", "ing.id", "e.egreso_id");
    applyFilters(query, filters);
    return queryInt(query);
  }

  /**
   * Each movement row carries its pagoegreso_id as pagoEgresoId, plus the uuid, serie, folio,
   * payment method and currency of the related egreso. tipoCambio is read from the movement row
   * itself, not from the egreso.
   */
  @Override
  public List<MovimientoPagoEgresoDto> findMovimientosPagoEgreso(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
    Query query = Query.select(getQueryContext().getDialect(), "movimientopagoegreso as e")
            .setProjection(
                    Projections.createList()
                            .add(Projections.property("e.id"))
                            .add(Projections.property("e.pagoegreso_id", "pagoEgresoId"))
                            .add(Projections.property("egr.id", "egresoId"))
                            .add(Projections.property("egr.uuid", "egresoUuid"))
                            .add(Projections.property("egr.serie", "egresoSerie"))
                            .add(Projections.property("egr.folio", "egresoFolio"))
                            .add(Projections.property("egr.metodopago", "egresoMetodoPago"))
                            .add(Projections.property("egr.moneda", "egresoMoneda"))
                            .add(Projections.property("e.tipocambio", "tipoCambio"))
                            .add(Projections.property("e.parcialidad"))
                            .add(Projections.property("e.saldoanterior"))
                            .add(Projections.property("e.importepagado"))
                            .add(Projections.property("e.saldoinsoluto"))
                            .add(Projections.property("e.objetoimpuesto"))
                            .add(Projections.property("e.impuestos"))
            )
            .leftJoin("egreso as egr", "egr.id", "e.egreso_id")
            .setPageSize(pageSize)
            .setPageNumber(pageNumber);
    applyFilters(query, filters);
    applyOrders(query, orders);
    return queryList(query, new MovimientoPagoEgresoMapper());
  }

  @Override
  public MovimientoPagoEgresoDto findMovimientoPagoEgreso(List<Filter> filters) {
    // Uses the same single-result pattern as findPagoEgreso, applied to the movement list.
    return uniqueResult(findMovimientosPagoEgreso(filters, null, 0, 0));
  }

  // Untyped variant of findPagoEgreso
  @Override
  public Object findPagoEgresoAsObject(List filters) {
    // The raw List goes straight into findPagoEgreso as an unchecked conversion to List<Filter>,
    // and the PagoEgresoDto comes back typed as Object.
    return findPagoEgreso(filters);
  }
}
