/*
 * Declares how collections received (CobroRealizadoDto) are stored and tied to receivable
 * movements, incoming payments, issued pagoingreso rows and polizas, plus the queries that list
 * them. Most writes take a collection together with the CuentaPorCobrarMovimientoDto lines it
 * settles. The apply variants return an int, while the link variants return nothing. There are two
 * query families: collection movements (countCollections, findCollectionMovements,
 * findCollectionMovement) and the collections themselves (contarCobros, buscarCobros,
 * buscarCobro). The defaults at the end route generic and alternative names onto those methods.
 */
package com.belnovio.cofac.ledger;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.util.List;

/**
 * Administra el ciclo de cobros realizados y sus abonos relacionados.
 */
public interface CollectionService extends BaseDao<CobroRealizadoDto> {

    /**
     * Also reachable through the insert default, which passes its two arguments straight here and
     * returns the same int.
     */
    int applyCollectionMovements(
            CobroRealizadoDto dto,
            List<CuentaPorCobrarMovimientoDto> lines);

    void saveCollections(int customerId, List<CobroRealizadoDto> collections);

    void linkCollectionMovements(
            CobroRealizadoDto collection,
            List<CuentaPorCobrarMovimientoDto> movements);

    /**
     * Same shape as applyCollectionMovements with an added PagoRealizadoDto.
     * linkCollectionWithPayment takes the same three arguments but returns no value.
     */
    int applyCollectionWithPayment(
            CobroRealizadoDto collection,
            List<CuentaPorCobrarMovimientoDto> movements,
            PagoRealizadoDto incomingPayment);

    void linkCollectionWithPayment(
            CobroRealizadoDto collection,
            List<CuentaPorCobrarMovimientoDto> movements,
            PagoRealizadoDto payment);

    List<Integer> saveCollectionBatch(List<CobroRealizadoDto> collections);

    int insertIncomeCollection(CobroRealizadoDto dto, List<Integer> ids);

    int insertCollection(CobroRealizadoDto dto);

    int registerCollection(CobroRealizadoDto dto);

    void updateCollection(CobroRealizadoDto dto);

    /**
     * Cancelling takes only the id; linkIssuedCollection below takes the id of a pagoingreso row.
     */
    void cancelCollectionById(int collectionId);

    void linkIssuedCollection(int collectionId, int pagoIngresoId);

    /**
     * Takes only the collection id, so unlinking does not name the pagoingreso row that
     * linkIssuedCollection attached.
     */
    void unlinkIssuedCollection(int collectionId);

    /**
     * The id list is paired with a single PolizaDto header and its movement lines in one call.
     */
    int postCollectionEntries(List<Integer> ids, PolizaDto policy, List<PolizaMovimientoDto> movements);

    String getCollectionReference(int collectionId);

    int countCollections(List<Filter> filters);

    /**
     * The order here is page and then pageSize, the reverse of buscarCobros, which takes pageSize
     * and then pageNumber. Check the order when calling either method.
     */
    List<CuentaPorCobrarMovimientoDto> findCollectionMovements(
            List<Filter> filters,
            List<Order> orders,
            int page,
            int pageSize);

    CuentaPorCobrarMovimientoDto findCollectionMovement(List<Filter> filters);

    List<Integer> listCollectionIds(int customerId);

    List<Integer> listCollectionIdsByAccount(int bankAccountId);


    /**
     * contarCobros, buscarCobros and buscarCobro are the collection-level queries that the count,
     * findPage, findOne and find defaults forward to.
     */
    int contarCobros(List<Filter> filters);

    List<CobroRealizadoDto> buscarCobros(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber);

    /**
     * Takes a raw List and returns Object, so callers must cast the result themselves.
     */
    Object buscarCobroGenerico(List list);

    CobroRealizadoDto buscarCobro(List<Filter> filters);

    default int count(List<Filter> filters) {
        return contarCobros(filters);
    }

    default List<CobroRealizadoDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        return buscarCobros(filters, orders, pageSize, pageNumber);
    }

    default CobroRealizadoDto findOne(List<Filter> filters) {
        return buscarCobro(filters);
    }

    /*
     * Callers' other names for the methods above.
     */

    default int insert(CobroRealizadoDto dto, List<CuentaPorCobrarMovimientoDto> movements) {
        // insert is another name for applyCollectionMovements and returns its result unchanged.
        return applyCollectionMovements(dto, movements);
    }

    /**
     * find and findOne both resolve to buscarCobro, so they give the same result for the same
     * filters.
     */
    default CobroRealizadoDto find(List<Filter> filters) {
        return buscarCobro(filters);
    }

    /**
     * cancel only forwards the id to cancelCollectionById.
     */
    default void cancel(int id) {
        cancelCollectionById(id);
    }

    /**
     * listCobros returns movement rows (CuentaPorCobrarMovimientoDto) from
     * findCollectionMovements, not CobroRealizadoDto rows.
     */
    default List<CuentaPorCobrarMovimientoDto> listCobros(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        return findCollectionMovements(filters, orders, pageSize, pageNumber);
    }

    /**
     * countCobros counts through countCollections, the movement-level count, while count goes
     * through contarCobros. These are two separate methods.
     */
    default int countCobros(List<Filter> filters) {
        return countCollections(filters);
    }
}
