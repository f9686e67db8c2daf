package com.belnovio.cofac.config.persistence.dao.quotation;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.cotizacion.CotizadorDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;

import java.util.List;

/**
 * Acceso a datos para los cotizadores.
 */
public interface QuoterDao extends BaseDao<CotizadorDto> {

    /**
     * Inserta un nuevo cotizador y devuelve su identificador.
     *
     * @param cotizador cotizador base
     * @param usuario   usuario que registra
     * @param namespace datos binarios asociados
     * @return identificador del cotizador insertado
     */
    int saveQuoter(CotizadorDto cotizador, String usuario, byte[] namespace);

    /**
     * Actualiza un cotizador.
     *
     * @param cotizador cotizador editado
     * @param usuario   usuario que edita
     * @param namespace datos binarios asociados
     */
    void updateQuoter(CotizadorDto cotizador, String usuario, byte[] namespace);

    /**
     * Elimina un cotizador.
     *
     * @param id identificador del cotizador
     */
    void deleteQuoter(int id);

    /**
     * Quita la firma de un cotizador y elimina su archivo.
     *
     * @param id identificador del cotizador
     */
    void removeQuoterSignature(int id);

    int countCotizadores(List<Filter> filters);

    List<CotizadorDto> findCotizadores(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber);

    CotizadorDto findFirstCotizador(List<Filter> filters);

    Object search(List filters);

    default int count(List<Filter> filters) {
        return countCotizadores(filters);
    }

    default List<CotizadorDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        return findCotizadores(filters, orders, pageSize, pageNumber);
    }

    default CotizadorDto findOne(List<Filter> filters) {
        return findFirstCotizador(filters);
    }
}
