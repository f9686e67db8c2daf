/*
 * Keeps cash register rows in the caja table and their optional links to a branch (sucursal) and
 * to a master register. Create and update both run the same sequence: validate the DTO, resolve
 * the referenced branch and master so that they are known to exist, reject a name already used in
 * the same branch or at head office, and then write. Delete refuses any register already used in a
 * sales opening. Every read goes through findCashRegisters, which joins the branch and the master
 * register. findCashRegister and findCashRegisterAsObject narrow that list to a single result, and
 * the create, update and delete checks rely on them.
 */
package com.belnovio.cofac.caja.con;

import com.belnovio.cofac.dao.api.empresa.ventas.CashRegisterService;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dao.mapper.empresa.ventas.CashRegisterRowMapper;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.ventas.CajaDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class CashRegisterServiceImpl extends QueryDaoSupport
        implements CashRegisterService
{

    /**
     * Supplies sucursalDao, which create and update use to confirm that a given branch id exists.
     */
    @Autowired
    private EmpresaDataContext dataContext;

    /**
     * Shared rules for create and update. hasText runs before the length test, so a null name
     * fails with its own message and never reaches length(). The name must be exactly 3
     * characters, so "C01" passes and "CAJA" or "C1" fail. A failed Spring Assert throws
     * IllegalArgumentException and nothing is written.
     */
    private void validateCashRegister(CajaDto cajaDto)
    {
        Assert.notNull(cajaDto, "El dto es inválido");
        Assert.hasText(cajaDto.getNombre(), "El nombre de la caja es requerido");
        Assert.isTrue(cajaDto.getNombre().length()==3, "El nombre de la caja debe ser de solo 3 caracteres");
        Assert.hasText(cajaDto.getTipo(), "El tipo de caja es requerido");
    }

    @Override
    public int createCashRegister(CajaDto cajaDto)
    {
        validateCashRegister(cajaDto);
        // A new register must arrive with id 0, because its real id is taken from the sequence
        // further down.
        Assert.isTrue(cajaDto.getId() == 0, "El id de la nueva caja no es cero");
        SucursalDto sucursalDto = null;
        // A branch id of 0 or less means no branch, so the register belongs to head office and
        // sucursal_id is stored as null.
        if(cajaDto.getSucursalId()>0)
        {
            sucursalDto = dataContext.sucursalDao().findSucursal(FilterFactory.toList(
                    FilterFactory.eq("e.id", cajaDto.getSucursalId())));
            Assert.notNull(sucursalDto, "La sucursal no existe con el id proporcionado");
        }
        CajaDto cajaMaestraDto = null;
        if(cajaDto.getCajaMaestraId()>0)
        {
            // The master register is optional too. When one is given it must exist, and only its
            // id is stored in cajamaestra_id.
            cajaMaestraDto = findCashRegister(FilterBuilder.filterById(cajaDto.getCajaMaestraId()));
            Assert.notNull(cajaMaestraDto, "La caja maestra no existe con el id proporcionado");
        }
        List<Filter> filterList = FilterFactory.toList(FilterFactory.eq("e.nombre", cajaDto.getNombre()));
        // A register without a branch belongs to the head office
        if(sucursalDto==null)
            filterList.add(FilterFactory.isNul("e.sucursal_id"));
        else
            filterList.add(FilterFactory.eq("e.sucursal_id", sucursalDto.getId()));
        // Names are unique within one branch or within head office. The same name may exist in
        // branch 2 and in branch 7, but not twice in either one.
        Assert.isNull(findCashRegister(filterList),
                "Ya existe una caja con el nombre proporcionado para la sucursal/matriz");
        // The id is read from cofac_sequence before the insert, so the same value can be written
        // in the row and returned to the caller.
        int nextId = queryInt(Query.fromSequence(getQueryContext().getSchema(), "cofac_sequence"));
        executeUpdate(Query.insert(getQueryContext().getSchema(), "caja")
                .addValue("id", nextId)
                .addValue("sucursal_id", sucursalDto!=null?sucursalDto.getId():null)
                .addValue("nombre", cajaDto.getNombre())
                .addValue("tipo", cajaDto.getTipo())
                .addValue("solopreventa", cajaDto.isSoloPreventa())
                .addValue("modificarprecio", cajaDto.isModificarPrecio())
                .addValue("permitirdescuentos", cajaDto.isPermitirDescuentos())
                .addValue("variosvendedores", cajaDto.isVariosVendedores())
                .addValue("deshabilitada", cajaDto.isDeshabilitada())
                .addValue("cajamaestra_id", cajaMaestraDto!=null?cajaMaestraDto.getId():null));
        return nextId;
    }

    @Override
    public void updateCashRegister(CajaDto cajaDto)
    {
        validateCashRegister(cajaDto);
        Assert.isTrue(cajaDto.getId() > 0, "El id de la caja es cero");
        // The stored row is loaded so that later steps can compare it with the incoming DTO and
        // send only the columns that changed.
        CajaDto cajaDtoOld = findCashRegister(FilterFactory.toList(
                FilterFactory.eq("e.id", cajaDto.getId())));
        Assert.notNull(cajaDtoOld, "No existe una caja con el id proporcionado");
        SucursalDto sucursalDto = null;
        if(cajaDto.getSucursalId()>0)
        {
            sucursalDto = dataContext.sucursalDao().findSucursal(FilterFactory.toList(
                    FilterFactory.eq("e.id", cajaDto.getSucursalId())));
            Assert.notNull(sucursalDto, "La sucursal no existe con el id proporcionado");
        }
        CajaDto cajaMaestraDto = null;
        if(cajaDto.getCajaMaestraId()>0)
        {
            cajaMaestraDto = findCashRegister(FilterBuilder.filterById(cajaDto.getCajaMaestraId()));
            Assert.notNull(cajaMaestraDto, "La caja maestra no existe con el id proporcionado");
            // A register cannot be its own master. The check compares against the stored id, and
            // it runs only when a master id is given.
            Assert.isTrue(cajaMaestraDto.getId() != cajaDtoOld.getId(),
                    "La terminal no puede ser la misma caja maestra");
        }
        // Excluding the row's own id lets an update keep its current name without counting as a
        // duplicate of itself.
        List<Filter> filterList = FilterFactory.toList(FilterFactory.not_eq("e.id", cajaDto.getId())
                        , FilterFactory.eq("e.nombre", cajaDto.getNombre()));
        if(sucursalDto==null)
            filterList.add(FilterFactory.isNul("e.sucursal_id"));
        else
            filterList.add(FilterFactory.eq("e.sucursal_id", sucursalDto.getId()));
        Assert.isNull(findCashRegister(filterList),
                "Ya existe otra caja con el nombre proporcionado para la sucursal/matriz");
        // Only the columns that differ are added. For example, if only tipo changed, the UPDATE
        // sets just tipo. Branch ids are compared as plain ints, so moving a register from branch
        // 5 to 0 writes a null sucursal_id.
        Query q = Query.update(getQueryContext().getSchema(), "caja");
        if(cajaDtoOld.getSucursalId()!=cajaDto.getSucursalId())
            q.addValue("sucursal_id",
                    sucursalDto!=null?sucursalDto.getId():null);
        if(Helper.isDiff(cajaDtoOld.getNombre(), cajaDto.getNombre()))q.addValue("nombre", cajaDto.getNombre());
        if(Helper.isDiff(cajaDtoOld.getTipo(), cajaDto.getTipo()))q.addValue("tipo", cajaDto.getTipo());
        if(cajaDtoOld.isSoloPreventa()!=cajaDto.isSoloPreventa())q.addValue("solopreventa", cajaDto.isSoloPreventa());
        if(cajaDtoOld.isModificarPrecio()!=cajaDto.isModificarPrecio())q.addValue("modificarprecio", cajaDto.isModificarPrecio());
        if(cajaDtoOld.isPermitirDescuentos()!=cajaDto.isPermitirDescuentos())q.addValue("permitirdescuentos", cajaDto.isPermitirDescuentos());
        if(cajaDtoOld.isVariosVendedores()!=cajaDto.isVariosVendedores())q.addValue("variosvendedores", cajaDto.isVariosVendedores());
        if(cajaDtoOld.isDeshabilitada()!=cajaDto.isDeshabilitada())q.addValue("deshabilitada", cajaDto.isDeshabilitada());
        if(cajaDtoOld.getCajaMaestraId()!=cajaDto.getCajaMaestraId())
            q.addValue("cajamaestra_id", cajaMaestraDto!=null?cajaMaestraDto.getId():null);
        // When nothing changed, no statement runs at all. The id restriction is added only here,
        // after all the values.
        if(q.getValues().size()>0)
        {
            q.add(Restrictions.eq("id", cajaDto.getId()));
            executeUpdate(q);
        }
    }

    @Override
    public void deleteCashRegister(int cajaId)
    {
        Assert.isTrue(cajaId > 0, "El id es cero");
        CajaDto cajaDto = findCashRegister(FilterFactory.toList(FilterFactory.eq("e.id", cajaId)));
        Assert.notNull(cajaDto, "No existe una caja con el id proporcionado");
        // A register can be deleted only while no ventacaja row references it. As the message
        // says, a register that has been used can only be disabled through deshabilitada.
        Assert.isTrue(queryInt(Query.select(getQueryContext().getSchema(), "ventacaja")
                        .setProjection(Projections.count("*"))
                        .add(Restrictions.eq("caja_id", cajaId))) == 0,
                "No se puede eliminar la caja por que ya fué utilizada en aperturas de caja para venta, solo puede deshabilitarla");
        executeUpdate(Query.delete(getQueryContext().getSchema(), "caja")
                .add(Restrictions.eq("id", cajaId)));
    }

    @Override
    public int countCashRegisters(List<Filter> filters)
    {
        // Uses the same left join to sucursal as s as findCashRegisters, so one filter list can
        // name s columns in both the count and the list. Head-office registers are still counted.
        Query q = Query.select(getQueryContext().getSchema(), "caja as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("sucursal as s", "s.id", "e.sucursal_id");
        applyFilters(q, filters);
        return queryInt(q);
    }

    @Override
    public List<CajaDto> findCashRegisters(List<Filter> filters, List<Order> orders,
                                           int pageSize, int pageNumber)
    {
        // Both joins are left joins, so registers without a branch or a master still appear, with
        // a null sucursalId or cajaMaestraId. For a head-office register, coalesce makes
        // sucursalAlias read 'Tienda Matriz'. The column aliases feed CashRegisterRowMapper.
        Query q = Query.select(getQueryContext().getSchema(), "caja as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("s.id", "sucursalId"))
                        .add(Projections.free("coalesce(s.alias, 'Tienda Matriz')", "sucursalAlias"))
                        .add(Projections.property("e.nombre"))
                        .add(Projections.property("e.tipo"))
                        .add(Projections.property("e.solopreventa"))
                        .add(Projections.property("e.modificarprecio"))
                        .add(Projections.property("e.permitirdescuentos"))
                        .add(Projections.property("e.variosvendedores"))
                        .add(Projections.property("e.deshabilitada"))
                        .add(Projections.property("m.id", "cajaMaestraId"))
                        .add(Projections.property("m.nombre", "cajaMaestra"))
                )
                .leftJoin("sucursal as s", "s.id", "e.sucursal_id")
                .leftJoin("caja as m", "m.id", "e.cajamaestra_id")
                .setPageSize(pageSize).setPageNumber(pageNumber);
        applyFilters(q, filters);
        applyOrders(q, orders);
        return queryList(q, new CashRegisterRowMapper());
    }

    /**
     * Single-row lookup behind the existence and uniqueness checks. It passes no orders and -1 for
     * page size and page number, then narrows the list with singleOrNull. Callers treat a null
     * result as not found.
     */
    public CajaDto findCashRegister(List<Filter> filters)
    {
        return singleOrNull(findCashRegisters(filters, null, -1, -1));
    }

    @Override
    public Object findCashRegisterAsObject(List filters)
    {
        return findCashRegister(filters);
    }
}
