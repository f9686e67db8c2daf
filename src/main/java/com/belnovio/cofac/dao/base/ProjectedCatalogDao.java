/*
 * Reads a catalog whose select list is built from column projections, each looked up by its alias.
 * initDao must run before any read. It copies the subclass's default projections, lets custom
 * projections replace entries with the same alias or add new ones, and fills the alias map that
 * mapPropertyName uses to turn a name into a property or SQL. Each read starts from the subclass's
 * baseQuery, sets either a count or the full projection list, and passes through prepareQuery
 * before filters, orders and paging are added. getOne, getOneById and the name/value helpers all
 * end in getCount or the four-argument getList.
 */
package com.belnovio.cofac.dao.base;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Query;
import com.belnovio.querier.jdbc.CatalogDao;
import com.belnovio.querier.projection.Projection;
import com.belnovio.querier.projection.ProjectionList;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.projection.PropertyProjection;
import com.belnovio.querier.projection.SqlProjection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.RowMapper;

/**
 * Catálogo basado en proyecciones, que permite añadir o reemplazar proyecciones por alias
 * mediante proyecciones personalizadas
 *
 *     init
 *      .obtiene las proyecciones por defecto
 *      .obtiene las proyecciones personalizadas
 *      .actualiza el mapa de alias de proyecciones
 *
 */
public abstract class ProjectedCatalogDao<T> extends BaseQueryDao implements CatalogDao<T> {

    /**
     * Working projection list in select order. Its entries are the same objects held as values in
     * projectionsByAlias, and both fields stay null until initDao runs.
     */
    List<Projection> projections;
    Map<String, Projection> projectionsByAlias;

    /**
     * Builds the name from the connection's company id, so company 12 gives "cofac_12".
     */
    protected String getTableName() {
        return "cofac_" + Integer.toString(getConnectionProvider().getEmpresaId());
    }

    protected String getSchema() {
        return "public";
    }

    protected abstract List<Projection> getProjections();

    /**
     * Subclasses override this to add columns or replace default ones by alias; the empty default
     * leaves the defaults as they are.
     */
    protected List<Projection> getCustomProjections() {
        return Collections.emptyList();
    }

    protected abstract Query baseQuery();

    protected Query prepareQuery(Query query) {
        return query;
    }

    protected abstract RowMapper<T> getRowMapper();

    protected void initDao() {
        projections = new ArrayList<>(getProjections());
        // Collectors.toMap throws IllegalStateException when two default projections share an
        // alias, so the defaults must have distinct aliases.
        projectionsByAlias = projections.stream().collect(Collectors.toMap(Projection::getAlias, Function.identity()));

        // A custom projection with an existing alias replaces the map entry; a new alias is added.
        // The projections list is updated the same way, keeping the position of a replaced one.
        getCustomProjections().forEach(projection -> {
            Projection previous = projectionsByAlias.put(projection.getAlias(), projection);
            if (previous != null) {
                // indexOf finds the replaced projection by equals, so the new projection takes its
                // slot and the select order is kept.
                projections.set(projections.indexOf(previous), projection);
            }
            else {
                projections.add(projection);
            }
        });
    }

    /**
     * Wraps the current projections, in list order, into a single ProjectionList for the select
     * clause.
     */
    protected Projection getProjection() {
        ProjectionList list = Projections.createList();
        projections.forEach(projection -> {
            list.add(projection);
        });
        return list;
    }

    // Traduce un alias a la propiedad o al SQL de su proyección
    @Override
    protected String mapPropertyName(String propertyName) {
        String aliasOrName = propertyName;
        // A name with no matching alias passes through unchanged. A matching PropertyProjection
        // yields its property, and any other projection is cast to SqlProjection and yields its
        // SQL text.
        if (projectionsByAlias.containsKey(propertyName)) {
            Projection projection = projectionsByAlias.get(propertyName);
            if (projection instanceof PropertyProjection) {
                aliasOrName = ((PropertyProjection) projection).getProperty();
            }
            else {
                aliasOrName = ((SqlProjection) projection).getSql();
            }
        }
        return aliasOrName;
    }

    // Implementatión de casos de uso específicos
    @Override
    public int getCount(List<Filter> filters) {
        // Count queries use count(*) in place of the projection list but still go through
        // prepareQuery and the same filters as getList.
        Query query = prepareQuery(baseQuery().setProjection(Projections.count("*")));
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<T> getList() {
        // Every list overload delegates to the four-argument form, so query building lives in one
        // place.
        return getList(null, null, -1, -1);
    }

    @Override
    public List<T> getList(List<Filter> filters) {
        return getList(filters, null, -1, -1);
    }

    @Override
    public List<T> getList(List<Filter> filters, List<Order> orders) {
        return getList(filters, orders, -1, -1);
    }

    @Override
    public List<T> getList(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        Query query = prepareQuery(baseQuery().setProjection(getProjection()));
        query.setPageSize(pageSize).setPageNumber(pageNumber);
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, getRowMapper());
    }

    @Override
    public T getOne(List<Filter> filters) {
        return singleOrNull(getList(filters, null, -1, -1));
    }

    @Override
    public T getOne(List<Filter> filters, List<Order> orders) {
        return singleOrNull(getList(filters, orders, 1, -1));
    }

    @Override
    public T getOneById(int id) {
        // Builds an id filter through Filters and reuses the filter-based single lookup.
        return getOne(Filters.on().id(id).get());
    }

    public int getCount(String name, Object value) {
        // Each name/value pair becomes an equality filter; the two-pair forms put both filters in
        // one list.
        return getCount(Filters.on().eq(name, value).get());
    }

    public int getCount(String name, Object value, String propertyName2, Object value2) {
        return getCount(Filters.on().eq(name, value).eq(propertyName2, value2).get());
    }

    public List<T> getList(String name, Object value) {
        return getList(Filters.on().eq(name, value).get());
    }

    public List<T> getList(String name, Object value, String propertyName2, Object value2) {
        return getList(Filters.on().eq(name, value).eq(propertyName2, value2).get());
    }

    public T getOne(String name, Object value) {
        return getOne(Filters.on().eq(name, value).get());
    }

    public T getOne(String name, Object value, String propertyName2, Object value2) {
        return getOne(Filters.on().eq(name, value).eq(propertyName2, value2).get());
    }

}
