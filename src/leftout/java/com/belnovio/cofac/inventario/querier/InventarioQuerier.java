/*
 * Reads inventory data for the current empresa through the query helpers inherited from
 * QueryDaoSupport. Counting builds a select on the inventario table, left-joins almacen, applies
 * the caller's filters and reads back one integer. Each single-record finder calls its matching
 * list finder with no ordering and -1 for page size and number, then passes the list to
 * singleOrNull. findInventarioDto offers the inventory lookup through an untyped List signature.
 */
package com.belnovio.cofac.inventario.querier;

import com.belnovio.cofac.data.api.dao.inventario.InventarioDao;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dto.empresa.inventarios.InventarioBalanceDto;
import com.belnovio.cofac.dto.empresa.inventarios.InventarioDto;
import com.belnovio.cofac.dto.empresa.inventarios.InventarioProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.InventarioRegistroDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;

import java.util.Collections;
import java.util.List;

public class InventarioQuerier extends QueryDaoSupport implements InventarioDao {
    @Override
    public int countInventarios(List<Filter> filters) {
        // The select is scoped by the empresa id held in the query context. The left join to
        // almacen under alias a keeps inventories that have no matching warehouse in the count,
        // while still letting filters refer to a.* columns.
        Query query = Query.select(getQueryContext().getEmpresaId(), "inventario as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("almacen as a", "a.id", "e.almacen_id");
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<InventarioDto> findInventarios(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        return Collections.emptyList();
    }

    public InventarioDto findInventario(List<Filter> filters) {
        // Ordering does not matter for a single match, so null is passed. The -1 page size and
        // page number are handed to the list finder unchanged.
        return singleOrNull(findInventarios(filters, null, -1, -1));
    }

    @Override
    public int countSinProductos(List<Filter> filters) {
        return 0;
    }

    @Override
    public List<InventarioProductoDto> findInventarioProductos(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        return Collections.emptyList();
    }

    @Override
    public InventarioProductoDto findInventarioProducto(List<Filter> filters) {
        return singleOrNull(findInventarioProductos(filters, null, -1, -1));
    }

    @Override
    public int countSinBalances(List<Filter> filters) {
        return 0;
    }

    @Override
    public List<InventarioBalanceDto> findInventarioBalances(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        return Collections.emptyList();
    }

    @Override
    public InventarioBalanceDto findInventarioBalance(List<Filter> filters) {
        return singleOrNull(findInventarioBalances(filters, null, -1, -1));
    }

    @Override
    public int countSinRegistros(List<Filter> filters) {
        return 0;
    }

    @Override
    public List<InventarioRegistroDto> findInventarioRegistros(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        return Collections.emptyList();
    }

    @Override
    public InventarioRegistroDto findInventarioRegistro(List<Filter> filters) {
        return singleOrNull(findInventarioRegistros(filters, null, -1, -1));
    }

    @Override
    public Object findInventarioDto(List filters) {
        // The raw List goes to findInventario through an unchecked conversion, so its elements are
        // expected to be Filter objects.
        return findInventario(filters);
    }
}
