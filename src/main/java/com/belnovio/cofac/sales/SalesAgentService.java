/*
 * Declares storage operations for sales agents: create, update and remove by id, plus filtered
 * counting, paging and single lookup, with the generic count, findPage and findOne calls passing
 * straight through to the agent-specific methods.
 */
package com.belnovio.cofac.sales;

import com.belnovio.cofac.config.BaseDao;
import com.belnovio.cofac.dto.empresa.ventas.AgenteVentasDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import java.util.List;

/**
 * Gestiona agentes de ventas.
 */
public interface SalesAgentService extends BaseDao<AgenteVentasDto> {

    /**
     * Insert and update take the whole DTO; removal takes only the id.
     */
    int insertSalesAgent(AgenteVentasDto dto);

    void updateSalesAgent(AgenteVentasDto dto);

    void removeSalesAgent(int id);

    /**
     * Takes the same filter list as listAgents, so a count can size the pages that listAgents
     * returns.
     */
    int countAgents(List<Filter> filters);

    List<AgenteVentasDto> listAgents(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber);

    AgenteVentasDto findAgent(List<Filter> filters);

    default int count(List<Filter> filters) {
        return countAgents(filters);
    }

    default List<AgenteVentasDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        return listAgents(filters, orders, pageSize, pageNumber);
    }

    default AgenteVentasDto findOne(List<Filter> filters) {
        return findAgent(filters);
    }
}
