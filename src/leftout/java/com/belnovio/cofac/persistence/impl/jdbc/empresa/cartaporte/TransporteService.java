/*
 * Maintains rows of the transporte table. Each row gets a sequence-generated id, must be unique by
 * the pair tipo and nombre, and may link to an owner row in persona. Reads go through findPage,
 * which left-joins persona for owner details. findOne wraps findPage, passing -1 for page size and
 * page number. insert, update and delete all use findOne to check for existence or duplicates
 * before writing, and update writes only the columns that differ from the stored row.
 */
package com.belnovio.cofac.persistence.impl.jdbc.empresa.cartaporte;

import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.util.FilterUtils;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.cfdi.cartaporte.TransporteDto;
import com.belnovio.cofac.mapper.cartaporte.TransporteRowMapper;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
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

public class TransporteService extends QueryDaoSupport implements com.belnovio.cofac.persistence.api.dao.empresa.cartaporte.TransporteService {

    /**
     * Supplies the persona DAO, which insert uses to confirm that a given owner id exists.
     */
    @Autowired
    private EmpresaDataContext empresaDataContext;

    /**
     * Shared by insert and update. It null-checks the DTO itself and then requires a non-blank
     * tipo and nombre, because that pair is the uniqueness key checked against existing rows.
     */
    private void validate(final TransporteDto dto) {
        Assert.notNull(dto, "El dto es inválido");
        Assert.hasText(dto.getTipo(), "El tipo es requerido");
        Assert.hasText(dto.getNombre(), "El nombre es requerido");
    }

    @Override
    public int insert(final TransporteDto dto) {
        validate(dto);
        // Zero marks a new record. The stored id always comes from the sequence below.
        Assert.isTrue(dto.getId() == 0, "El id del nuevo alumno no es cero");
        // Rejects a second row with the same tipo and nombre. A null result from findOne means no
        // such row exists.
        Assert.isNull(findOne(
                FilterFactory.toList(
                        FilterFactory.eq("e.tipo", dto.getTipo()),
                        FilterFactory.eq("e.nombre", dto.getNombre()))),
                "El transporte ya existe con el nombre proporcionado");
        // An owner id of zero or less means no owner: the lookup is skipped and propietario_id is
        // stored as null.
        if (dto.getPropietarioId() > 0) {
            Assert.notNull(
                    (PersonaDto) empresaDataContext.personaDao().findOne(FilterUtils.filterById(dto.getPropietarioId())),
                    "El propietario no existe con el id proporcionado");
        }
        // The id is drawn from cofac_sequence before the insert, so it can be returned without
        // reading the row back.
        final int id = queryInt(Query.fromSequence(getQueryContext().getDialect(), "cofac_sequence"));
        executeUpdate(
                Query.insert(getQueryContext().getDialect(), "transporte")
                        .addValue("id", id)
                        .addValue("nombre", dto.getNombre())
                        .addValue("tipo", dto.getTipo())
                        .addValue("subtipo", dto.getSubtipo())
                        .addValue("propietario_id", dto.getPropietarioId() > 0 ? dto.getPropietarioId() : null)
                        .addValue("placa", dto.getPlaca())
                        .addValue("modelo", dto.getModelo())
                        .addValue("ejes", dto.getEjes())
                        .addValue("llantas", dto.getLlantas())
                        .addValue("rentado", dto.isRentado())
                        .addValue("aseguradorarc", dto.getAseguradoraRc())
                        .addValue("polizarc", dto.getPolizaRc())
                        .addValue("vencimientopolizarc", dto.getVencimientoPolizaRc())
                        .addValue("aseguradorama", dto.getAseguradoraMa())
                        .addValue("polizama", dto.getPolizaMa())
                        .addValue("vencimientopolizama", dto.getVencimientoPolizaMa())
                        .addValue("aseguradoracarga", dto.getAseguradoraCarga())
                        .addValue("polizacarga", dto.getPolizaCarga())
                        .addValue("vencimientopolizacarga", dto.getVencimientoPolizaCarga())
        );
        return id;
    }

    @Override
    public void update(final TransporteDto dto) {
        validate(dto);
        Assert.isTrue(dto.getId() > 0, "El id del alumno es cero");
        final TransporteDto current = findOne(FilterFactory.toList(FilterFactory.eq("e.id", dto.getId())));
        Assert.notNull(current, "No existe un alumno con el id proporcionado");
        // The duplicate check runs only when tipo or nombre changed. Otherwise findOne would find
        // this same record and reject the update against itself. For example, changing only placa
        // skips the check, while renaming to a nombre that another row of the same tipo already
        // uses fails here.
        if (Helper.isDiff(current.getNombre(), dto.getNombre()) || Helper.isDiff(current.getTipo(), dto.getTipo())) {
            Assert.isNull(findOne(FilterFactory.toList(FilterFactory.eq("e.tipo", dto.getTipo()), FilterFactory.eq("e.nombre", dto.getNombre()))),
                    "El transporte ya existe con el nombre proporcionado");
        }
        // Only the columns that changed are written
        final Query query = Query.update(getQueryContext().getDialect(), "transporte");
        if (Helper.isDiff(current.getNombre(), dto.getNombre())) {
            query.addValue("nombre", dto.getNombre());
        }
        if (Helper.isDiff(current.getTipo(), dto.getTipo())) {
            query.addValue("tipo", dto.getTipo());
        }
        if (Helper.isDiff(current.getSubtipo(), dto.getSubtipo())) {
            query.addValue("subtipo", dto.getSubtipo());
        }
        // An owner change uses the same mapping as insert: an id of zero or less clears the link
        // by storing null.
        if (current.getPropietarioId() != dto.getPropietarioId()) {
            query.addValue("propietario_id", dto.getPropietarioId() > 0 ? dto.getPropietarioId() : null);
        }
        if (Helper.isDiff(current.getPlaca(), dto.getPlaca())) {
            query.addValue("placa", dto.getPlaca());
        }
        if (Helper.isDiff(current.getModelo(), dto.getModelo())) {
            query.addValue("modelo", dto.getModelo());
        }
        if (current.getEjes() != dto.getEjes()) {
            query.addValue("ejes", dto.getEjes());
        }
        if (current.getLlantas() != dto.getLlantas()) {
            query.addValue("llantas", dto.getLlantas());
        }
        if (current.isRentado() != dto.isRentado()) {
            query.addValue("rentado", dto.isRentado());
        }
        if (Helper.isDiff(current.getAseguradoraRc(), dto.getAseguradoraRc())) {
            query.addValue("aseguradorarc", dto.getAseguradoraRc());
        }
        if (Helper.isDiff(current.getPolizaRc(), dto.getPolizaRc())) {
            query.addValue("polizarc", dto.getPolizaRc());
        }
        if (Helper.isDiff(current.getVencimientoPolizaRc(), dto.getVencimientoPolizaRc())) {
            query.addValue("vencimientopolizarc", dto.getVencimientoPolizaRc());
        }
        if (Helper.isDiff(current.getAseguradoraMa(), dto.getAseguradoraMa())) {
            query.addValue("aseguradorama", dto.getAseguradoraMa());
        }
        if (Helper.isDiff(current.getPolizaMa(), dto.getPolizaMa())) {
            query.addValue("polizama", dto.getPolizaMa());
        }
        if (Helper.isDiff(current.getVencimientoPolizaMa(), dto.getVencimientoPolizaMa())) {
            query.addValue("vencimientopolizama", dto.getVencimientoPolizaMa());
        }
        if (Helper.isDiff(current.getAseguradoraCarga(), dto.getAseguradoraCarga())) {
            query.addValue("aseguradoracarga", dto.getAseguradoraCarga());
        }
        if (Helper.isDiff(current.getPolizaCarga(), dto.getPolizaCarga())) {
            query.addValue("polizacarga", dto.getPolizaCarga());
        }
        if (Helper.isDiff(current.getVencimientoPolizaCarga(), dto.getVencimientoPolizaCarga())) {
            query.addValue("vencimientopolizacarga", dto.getVencimientoPolizaCarga());
        }
        // When no column differs, no statement is sent. The id restriction is added only here and
        // limits the write to this one record.
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", dto.getId()));
            executeUpdate(query);
        }
    }

    @Override
    public void delete(final int id) {
        Assert.isTrue(id > 0, "El id es cero");
        // Checking existence first makes a missing id fail with an assertion instead of deleting
        // nothing without notice.
        Assert.notNull(findOne(FilterUtils.filterById(id)), "No existe un transporte con el id proporcionado");
        executeUpdate(Query.delete(getQueryContext().getDialect(), "transporte").add(Restrictions.eq("id", id)));
    }

    @Override
    public int count(final List<Filter> filters) {
        // Uses the same left join to persona as findPage, so filters that name owner columns
        // through alias p work in both. The count then matches the rows findPage filters from.
        final Query query = Query.select(getQueryContext().getDialect(), "transporte as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("persona as p", "p.id", "e.propietario_id");
        applyFilters(query, filters);
        return queryInt(query);
    }

    @Override
    public List<TransporteDto> findPage(final List<Filter> filters,
                                        final List<Order> orders,
                                        final int pageSize,
                                        final int pageNumber) {
        // The left join keeps transports that have no owner; for those, the propietario columns
        // come back null. The owner columns are aliased (propietarioid, propietario and the rest)
        // so TransporteRowMapper can tell them apart from transporte's own id and nombre.
        final Query query = Query.select(getQueryContext().getDialect(), "transporte as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.nombre"))
                        .add(Projections.property("e.tipo"))
                        .add(Projections.property("e.subtipo"))
                        .add(Projections.property("p.id", "propietarioid"))
                        .add(Projections.property("p.nombre", "propietario"))
                        .add(Projections.property("p.rfc", "propietariorfc"))
                        .add(Projections.property("p.identificacionfiscal", "propietarioidentificacionfiscal"))
                        .add(Projections.property("p.paisresidencia", "propietariopaisresidencia"))
                        .add(Projections.property("e.placa"))
                        .add(Projections.property("e.modelo"))
                        .add(Projections.property("e.ejes"))
                        .add(Projections.property("e.llantas"))
                        .add(Projections.property("e.rentado"))
                        .add(Projections.property("e.aseguradorarc"))
                        .add(Projections.property("e.polizarc"))
                        .add(Projections.property("e.vencimientopolizarc"))
                        .add(Projections.property("e.aseguradorama"))
                        .add(Projections.property("e.polizama"))
                        .add(Projections.property("e.vencimientopolizama"))
                        .add(Projections.property("e.aseguradoracarga"))
                        .add(Projections.property("e.polizacarga"))
                        .add(Projections.property("e.vencimientopolizacarga"))).leftJoin("persona as p", "p.id", "e.propietario_id").setPageSize(pageSize).setPageNumber(pageNumber);
        // Filters are applied after the projection and join are set, so they can refer to either
        // alias e or p.
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new TransporteRowMapper());
    }

    /**
     * Returns at most one row by passing findPage's list, built with no orders, to singleOrNull.
     * insert, update and delete treat a null result as "no matching row".
     */
    public TransporteDto findOne(final List<Filter> filters) {
        return singleOrNull(findPage(filters, null, -1, -1));
    }

    // Untyped lookup required by the interface; delegates to findOne
    @Override
    public Object findOneAsObject(List list)
    {
        // The raw list is handed to findOne as a filter list without any check on its element
        // type.
        return findOne(list);
    }
}
