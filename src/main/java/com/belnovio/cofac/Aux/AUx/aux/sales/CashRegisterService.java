/*
 * Keeps the caja table. Insert and update both validate the dto and resolve the optional sucursal
 * and master caja by id. They then check that no other caja in the same sucursal, or among
 * main-store rows, already uses the name before writing. Reads go through findPage, which joins
 * the sucursal and the master caja so that one row carries both; findCaja and findOne reuse it
 * without paging and expect at most one row. Removal is refused for any caja referenced by
 * ventacaja rows. Every failed check throws IllegalArgumentException from Spring's Assert before
 * any write in the same method.
 */
package com.belnovio.cofac.Aux.AUx.aux.sales;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.mapper.ventas.CajaRowMapper;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.ventas.CajaDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * CRUD for caja rows. A caja with no sucursal belongs to the main store, which findPage labels
 * 'Tienda Matriz'.
 */
public class CashRegisterService extends BaseQueryDao implements com.belnovio.cofac.sales.CashRegisterService {

    /**
     * Supplies the sucursal DAO used to confirm that a sucursal id exists.
     */
    @Autowired
    private EmpresaDataContext dataContext;

    /**
     * Shared by insert and update. It checks only the dto's own fields, not the database.
     */
    private void validateCaja(CajaDto dto){
        Assert.notNull(dto, "El dto es inválido");
        Assert.hasText(dto.getNombre(), "El nombre de la caja es requerido");
        // The name must be exactly 3 characters, e.g. "C01". The hasText check above runs first,
        // so length() is never called on null.
        Assert.isTrue(dto.getNombre().length() == 3, "El nombre de la caja debe ser de solo 3 caracteres");
        Assert.hasText(dto.getTipo(), "El tipo de caja es requerido");
    }

    @Override
    public int insertCashRegister(CajaDto dto) {
        validateCaja(dto);
        // A new caja must come with id 0, since its id is drawn from cofac_sequence below.
        Assert.isTrue(dto.getId() == 0, "El id de la nueva caja no es cero");

        SucursalDto sucursal = null;
        // A sucursalId of zero or less means the main store, and sucursal_id is stored as NULL.
        if(dto.getSucursalId() > 0){
            sucursal = dataContext.sucursalDao()
                    .findOne(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", dto.getSucursalId())}));
            Assert.notNull(sucursal, "La sucursal no existe con el id proporcionado");
        }

        CajaDto cajaMaestra = null;
        // A cajaMaestraId of zero or less means there is no master, and the column is stored as
        // NULL.
        if(dto.getCajaMaestraId() > 0){
            // A master id that names no caja stops the insert here. The master's own master is not
            // looked at.
            cajaMaestra = findCaja(FilterBuilders.byId(dto.getCajaMaestraId()));
            Assert.notNull(cajaMaestra, "La caja maestra no existe con el id proporcionado");
        }

        // The duplicate check matches the exact name within one scope, so C01 may exist once per
        // sucursal and once for the main store.
        List<Filter> filters = CollectionUtils.toList(new Filter[]{
                FilterFactory.eq("e.nombre", dto.getNombre())});
        // Names are unique per sucursal. For the main store, the scope is every row with a NULL
        // sucursal_id.
        if(sucursal == null){
            filters.add(FilterFactory.isNull("e.sucursal_id"));
        } else {
            filters.add(FilterFactory.eq("e.sucursal_id", Integer.valueOf(sucursal.getId())));
        }
        CajaDto caja = findCaja(filters);
        Assert.isNull(caja, "Ya existe una caja con el nombre proporcionado para la sucursal/matriz");

        // The id is drawn only after every check passes, so a rejected insert consumes no sequence
        // value.
        int id = queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));
        // Price modification and discounts are always stored as false on insert, whatever the dto
        // holds, and updateCashRegister never writes them either.
        executeUpdate2(Query.insert(getConnectionProvider().getDialect(), "caja")
                .addValue("id", id)

                .addValue("sucursal_id", sucursal != null ? sucursal.getId() : null)
                .addValue("nombre", dto.getNombre())
                .addValue("tipo", dto.getTipo())
                .addValue("solopreventa", dto.isSoloPreventa())
                .addValue("modificarprecio", false)
                .addValue("permitirdescuentos", false)
                .addValue("variosvendedores", dto.isVariosVendedores())
                .addValue("deshabilitada", dto.isDeshabilitada())
                .addValue("cajamaestra_id", cajaMaestra != null ? cajaMaestra.getId() : null));

        // Returns the sequence id just used. The dto itself does not receive it.
        return id;
    }

    @Override
    public void updateCashRegister(CajaDto dto) {
        validateCaja(dto);
        // An update needs an existing id, the opposite of the id 0 rule on insert.
        Assert.isTrue(dto.getId() > 0, "El id de la caja es cero");

        // The stored row is the baseline: each column below is written only when it differs from
        // this row.
        CajaDto caja = findCaja(CollectionUtils.toList(new Filter[]{
                FilterFactory.eq("e.id", Integer.valueOf(dto.getId()))}));
        Assert.notNull(caja, "No existe una caja con el id proporcionado");

        SucursalDto sucursal = null;
        if(dto.getSucursalId() > 0){
            sucursal = dataContext.sucursalDao()
                    .findOne(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", dto.getSucursalId())}));
            Assert.notNull(sucursal, "La sucursal no existe con el id proporcionado");
        }

        CajaDto cajaMaestra = null;
        if(dto.getCajaMaestraId() > 0){
            cajaMaestra = findCaja(FilterBuilders.byId(dto.getCajaMaestraId()));
            Assert.notNull(cajaMaestra, "La caja maestra no existe con el id proporcionado");
            // On update a caja cannot be its own master; on insert there is no id yet to compare.
            Assert.isTrue(cajaMaestra.getId() != caja.getId(), "La terminal no puede ser la misma caja maestra");
        }

        // Excluding the caja's own id lets it keep its current name. Only another caja with that
        // name in the same scope is a conflict.
        List<Filter> filters = CollectionUtils.toList(new Filter[]{
                FilterFactory.notEq("e.id", dto.getId()),
                FilterFactory.eq("e.nombre", dto.getNombre())});
        if(sucursal == null){
            filters.add(FilterFactory.isNull("e.sucursal_id"));
        } else {
            filters.add(FilterFactory.eq("e.sucursal_id", Integer.valueOf(sucursal.getId())));
        }
        CajaDto other = findCaja(filters);
        Assert.isNull(other, "Ya existe otra caja con el nombre proporcionado para la sucursal/matriz");

        Query query = Query.update(getConnectionProvider().getDialect(), "caja");
        // When the dto carries no positive sucursalId, the column is set to NULL.
        if(caja.getSucursalId() != dto.getSucursalId()){
            query.addValue("sucursal_id", sucursal != null ? sucursal.getId() : null);
        }
        if(Helper.isDiff(caja.getNombre(), dto.getNombre())){
            query.addValue("nombre", dto.getNombre());
        }
        if(Helper.isDiff(caja.getTipo(), dto.getTipo())){
            query.addValue("tipo", dto.getTipo());
        }
        if(caja.isSoloPreventa() != dto.isSoloPreventa()){
            query.addValue("solopreventa", dto.isSoloPreventa());
        }
        if(caja.isVariosVendedores() != dto.isVariosVendedores()){
            query.addValue("variosvendedores", dto.isVariosVendedores());
        }
        if(caja.isDeshabilitada() != dto.isDeshabilitada()){
            query.addValue("deshabilitada", dto.isDeshabilitada());
        }
        // The master column is handled like the sucursal column. It is written only when the
        // requested id differs from the stored one, and set to NULL when no master was resolved.
        if(caja.getCajaMaestraId() != dto.getCajaMaestraId()){
            query.addValue("cajamaestra_id", cajaMaestra != null ? cajaMaestra.getId() : null);
        }

        // No UPDATE runs when nothing differs.
        if(query.getValues().size() > 0){
            query.add(Restrictions.eq("id", dto.getId()));
            executeUpdate2(query);
        }
    }

    @Override
    public void removeCashRegister(int id) {
        // Rejects 0 and negative ids before any query runs.
        Assert.isTrue(id > 0, "El id es cero");
        CajaDto caja = findCaja(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.id", Integer.valueOf(id))}));
        Assert.notNull(caja, "No existe una caja con el id proporcionado");

        // verificar que la caja este libre de aperturas de caja
        long cajaVentaCount = queryInt(Query.select(getConnectionProvider().getDialect(), "ventacaja")
                .setProjection(Projections.count("*"))
                .add(Restrictions.eq("caja_id", Integer.valueOf(id))));
        // Any ventacaja row for this caja blocks removal, even a single one. Such a caja can only
        // be disabled through the deshabilitada flag in updateCashRegister.
        if(cajaVentaCount != 0){
            // Assert.isTrue(false) always throws here, with the message below.
            Assert.isTrue(false, "No se puede eliminar la caja por que ya fué utilizada en aperturas de caja para venta, solo puede deshabilitarla");
        }

        // si pasa la validación, entonces eliminar la caja
        executeUpdate2(Query.delete(getConnectionProvider().getDialect(), "caja").add(Restrictions.eq("id", id)));
    }

    @Override
    public int count(List<Filter> filters) {
        // Counts with the same e and s aliases as findPage, so one filter list works for both.
        // Filters on the master alias m work only in findPage, the only query that joins it.
        Query query = Query.select(getConnectionProvider().getDialect(), "caja as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("sucursal as s", "s.id", "e.sucursal_id");
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<CajaDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        // Left joins keep cajas that have no sucursal or no master, and for those rows the s and m
        // columns come back null. The caja table is joined to itself as m to bring in the master's
        // name.
        Query query = Query.select(getConnectionProvider().getDialect(), "caja as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("s.id", "sucursalId"))
                        .add(Projections.sql("coalesce(s.alias, 'Tienda Matriz')", "sucursalAlias"))
                        .add(Projections.property("e.nombre"))
                        .add(Projections.property("e.tipo"))
                        .add(Projections.property("e.solopreventa"))
                        .add(Projections.property("e.variosvendedores"))
                        .add(Projections.property("e.deshabilitada"))
                        .add(Projections.property("m.id", "cajaMaestraId"))
                        .add(Projections.property("m.nombre", "cajaMaestra")))
                .leftJoin("sucursal as s", "s.id", "e.sucursal_id")
                .leftJoin("caja as m", "m.id", "e.cajamaestra_id")
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);

        // Filters are applied after the joins and before the orders, so they may refer to e, s or
        // m.
        applyFilters(query, filters);
        applyOrders(query, orders);

        return queryList(query, new CajaRowMapper());
    }

    /**
     * Passes no paging or order; callers treat null as no match.
     */
    public CajaDto findCaja(List<Filter> filters) {
        // Each caja lookup in this class goes through here, by id or by name within a sucursal
        // scope.
        return singleOrNull(findPage(filters, null, -1, -1));
    }

    @Override
    public CajaDto findOne(List<Filter> filters){
        // The interface lookup is the same as findCaja.
        return findCaja(filters);
    }
}
