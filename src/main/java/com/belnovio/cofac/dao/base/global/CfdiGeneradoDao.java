/*
 * Writes and reads rows of the cfdigenerado table by uuid. save inserts a record only when no row
 * with that uuid exists, then signals the scheduler reached through the injected
 * GlobalDataContext. The lookup methods run single-value queries restricted by uuid. count and
 * findPage share filter handling, and findPage maps each row to a CfdiGeneradoDto inline.
 */
package com.belnovio.cofac.dao.base.global;

import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.dto.global.CfdiGeneradoDto;
import com.belnovio.cofac.mapper.common.BooleanRowMapper;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.Order;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * A DAO for the entity CfdiGenerado.
 */
public class CfdiGeneradoDao extends BaseQueryDao implements com.belnovio.cofac.dao2.CfdiGeneradoDao {

    /**
     * Injected by Spring; in this class it is used only to reach the scheduler after a new insert.
     */
    @Autowired
    GlobalDataContext dataContext;

    @Override
    public void save(CfdiGeneradoDto dto){
        // Se debe evalúar su existencia, porque si existe el registro ya no se inserta
        if (queryInt(Query.select("cfdigenerado")
            .setProjection(Projections.count("uuid"))
            .add(Restrictions.eq("uuid", dto.getUuid()))) == 0) {
            // All fourteen columns written come straight from the DTO, with nomina and trs read
            // through boolean getters.
            executeUpdate2(
                Query.insert("cfdigenerado")
                    .addValue("uuid", dto.getUuid())

                    .addValue("empresa_id", dto.getEmpresaId())

                    .addValue("rfcemisor", dto.getRfcEmisor())
                    .addValue("nombreemisor", dto.getNombreEmisor())
                    .addValue("rfcreceptor", dto.getRfcReceptor())
                    .addValue("nombrereceptor", dto.getNombreReceptor())
                    .addValue("fechaemision", dto.getFechaEmision())
                    .addValue("fechacertificacion", dto.getFechaCertificacion())
                    .addValue("total", dto.getTotal())
                    .addValue("efecto", dto.getEfecto())
                    .addValue("status", dto.getStatus())
                    .addValue("notificado", dto.getNotificado())
                    .addValue("nomina", dto.isNomina())

                    .addValue("trs", dto.isTrs())
            );

            // onDone runs only after the insert call returns, so an insert that throws never
            // reaches it.
            dataContext
                .scheduler()
                .onDone();
        }
    }

    @Override
    public boolean existsByUuid(String uuid){
        // Assert.hasText rejects a null, empty or whitespace-only uuid with
        // IllegalArgumentException before any query runs.
        Assert.hasText(uuid, "El UUID es " +
            "inválido");
        Boolean value = queryOne(Query.select("cfdigenerado as e")
            .setProjection(Projections.property("e.trs"))
            .add(Restrictions.eq("e.uuid", uuid)), new BooleanRowMapper());
        return value == null || value;
    }

    @Override
    public boolean existsByFolio(String folio){
        Assert.hasText(folio, "El UUID es inválido");
        return queryInt(Query.select("cfdigenerado as e")
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq("e.uuid", folio))) > 0;
    }

    @Override
    public int countByUuid(String uuid){
        Assert.hasText(uuid, "El UUID es inválido");
        return queryInt(Query.select("cfdigenerado as e")
            .setProjection(Projections.property("e.empresa_id"))
            .add(Restrictions.eq("e.uuid", uuid)));
    }

    @Override
    public int count(List<Filter> filters) {
        // Counts the rows that match the filters; filter names use the e alias, the same alias
        // findPage uses.
        Query query = Query.select("cfdigenerado as e")
            .setProjection(Projections.count("e.id"));
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<CfdiGeneradoDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        // The row mapper below reads each column by name, so the projection order can change
        // freely, but every column it reads must stay selected.
        Query query = Query.select("cfdigenerado as e")
            .setProjection(Projections.createList()

                .add(Projections.property("e.uuid"))
                .add(Projections.property("e.empresa_id"))

                .add(Projections.property("e.rfcemisor"))
                .add(Projections.property("e.nombreemisor"))
                .add(Projections.property("e.rfcreceptor"))
                .add(Projections.property("e.nombrereceptor"))
                .add(Projections.property("e.fechaemision"))
                .add(Projections.property("e.fechacertificacion"))
                .add(Projections.property("e.total"))
                .add(Projections.property("e.efecto"))
                .add(Projections.property("e.status"))
                .add(Projections.property("e.notificado"))
                .add(Projections.property("e.nomina"))
                .add(Projections.property("e.trs")))
            .setPageSize(pageSize)
            .setPageNumber(pageNumber);
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, (rs, rowNum) -> {
            final CfdiGeneradoDto dto = new CfdiGeneradoDto();
            dto.setUuid(rs.getString("uuid"));
            // JDBC getInt and getBoolean return 0 and false for SQL NULL, so a null empresa_id,
            // nomina or trs appears as those defaults, while null timestamps stay null.
            dto.setEmpresaId(rs.getInt("empresa_id"));
            dto.setRfcEmisor(rs.getString("rfcemisor"));
            dto.setNombreEmisor(rs.getString("nombreemisor"));
            dto.setRfcReceptor(rs.getString("rfcreceptor"));
            dto.setNombreReceptor(rs.getString("nombrereceptor"));
            dto.setFechaEmision(rs.getTimestamp("fechaemision"));
            dto.setFechaCertificacion(rs.getTimestamp("fechacertificacion"));
            dto.setTotal(rs.getBigDecimal("total"));
            dto.setEfecto(rs.getString("efecto"));
            dto.setStatus(rs.getString("status"));
            dto.setNotificado(rs.getTimestamp("notificado"));
            dto.setNomina(rs.getBoolean("nomina"));
            dto.setTrs(rs.getBoolean("trs"));
            return dto;
        });
    }

    public CfdiGeneradoDto findOne(List<Filter> filters) {
        // Passes 0 for both page size and page number and hands the resulting list to the base
        // class's singleOrNull.
        return singleOrNull(findPage(filters, null, 0, 0));
    }

    /**
     * Untyped entry point that forwards a raw list to findOne.
     */
    public Object findOneObject(List filters) {
        return findOne(filters);
    }

}
