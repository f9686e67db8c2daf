/*
 * Records import log entries in registroimportacion and reads them back joined to the empresa
 * table, so each entry can carry its company's id, nombre and rfc. save takes a fresh id from
 * cofac_sequence before inserting. count and findPage build queries over the same join and apply
 * the caller's filters. findOne narrows a findPage result with singleOrNull.
 */
package com.belnovio.cofac.config.store;

import com.belnovio.cofac.dao2.RegistroImportacionDao;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.service.rowmapper.ImportLogRowMapper;
import com.belnovio.cofac.dto.global.RegistroImportacionDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ImportLogDao extends BaseQueryDao implements RegistroImportacionDao {

    @Override
    public void save(RegistroImportacionDto dto){
        // The id comes from cofac_sequence, queried once per entry, not from the dto.
        final int id = queryInt(Query.fromSequence("cofac_sequence"));
        executeUpdate(Query.insert("registroimportacion")
                .addValue("id", id)
                .addValue("empresa_id", dto.getEmpresaId())
                .addValue("origen", dto.getOrigen())
                .addValue("nivel", dto.getNivel())
                .addValue("fecha", dto.getFecha())
                .addValue("proveedornombre", StringUtils.trimToEmpty(dto.getProveedorNombre()))
                .addValue("proveedorrfc", StringUtils.trimToEmpty(dto.getProveedorRfc()))
                .addValue("mensaje", dto.getMensaje())
        );
    }

    @Override
    public int count(List<Filter> filters) {
        Query query = Query.select("registroimportacion as e")
                .setProjection(Projections.count("e.*"))
                .leftJoin("empresa as emp", "emp.id", "e.empresa_id");
        applyFilters(query, filters);

        return queryInt(query);
    }

    @Override
    public List<RegistroImportacionDto> findPage(List<Filter> filters, List<Order> orders, int pagesize, int pagenumber) {
        final Query query = Query.select("registroimportacion as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("emp.id", "empresaId"))
                        .add(Projections.property("emp.nombre", "empresaNombre"))
                        .add(Projections.property("emp.rfc", "empresaRfc"))
                        .add(Projections.property("e.origen"))
                        .add(Projections.property("e.nivel"))
                        .add(Projections.property("e.fecha"))
                        .add(Projections.property("e.proveedorNombre"))
                        .add(Projections.property("e.proveedorRfc"))
                        .add(Projections.property("e.mensaje"))
                )
                .leftJoin("empresa as emp", "emp.id", "e.empresa_id")
                .setPageSize(pagesize)
                .setPageNumber(pagenumber);

        applyFilters(query, filters);
        applyOrders(query, orders);

        return queryList(query, new ImportLogRowMapper());
    }

    /**
     * Runs findPage with no ordering and -1 for page size and number, then hands the list to
     * singleOrNull.
     */
    public RegistroImportacionDto findOne(List<Filter> filters) {

        return singleOrNull(findPage(filters, null, -1, -1));
    }



    public Object findOneAsObject(List filters) {
        return findOne(filters);
    }
}
