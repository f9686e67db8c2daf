/*
 * Manages employee subcontracting periods stored in the subcontratacionnomina table, each with a
 * company name, RFC, start date, optional end date and activity. Saving and updating first run
 * validateDto and confirm the employee exists through the data context's employee DAO. They then
 * issue count queries that reject any period of the same employee overlapping the new range, and
 * update excludes its own row from those checks. Reads go through findPage, which joins employee
 * and person rows; findAny and findOne reduce that to one row, which update and delete use to load
 * the stored row first. getSubcontractingSummary lists the distinct company and RFC pairs.
 */
package com.belnovio.cofac.nomina.persistence;

import com.belnovio.cofac.mapper.common.StringPairRowMapper;
import com.belnovio.cofac.mapper.nomina.SubcontratacionNominaMapper;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.payroll.PayrollSubcontractingService;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.SubcontratacionNominaDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.RfcValidator;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Relies on BaseQueryDao for the connection's dialect and for queryInt, queryList, executeUpdate,
 * applyFilters and applyOrders; every query here is built for that dialect.
 */
public class SubcontratacionNominaServiceImpl extends BaseQueryDao implements PayrollSubcontractingService {
    //---------------------------DATA CONTEXT----------------------------------
    @Autowired
    private EmpresaDataContext dataContext;

    //----------------------------INTERNAL-------------------------------------
    private void validateDto(SubcontratacionNominaDto dto) {
        // Holds the rules shared by save and update: the dto must be non-null, empresa must
        // contain non-whitespace text, the RFC must pass RfcValidator and desde must be set, while
        // hasta and actividad may be empty. Spring's Assert throws IllegalArgumentException with
        // the given message on the first failed rule, so nothing is written.
        Assert.notNull(dto, "El dto es inválido");
        Assert.hasText(dto.getEmpresa(), "La empresa es requerida");
        Assert.isTrue(RfcValidator.isValid(dto.getRfc()), "El RFC es inválido");
        Assert.notNull(dto.getDesde(), "La fecha desde es inválida");
    }

    //---------------------------PUBLIC METHODS--------------------------------
    @Override
    public int saveSubcontracting(SubcontratacionNominaDto dto) {
        // A new period must arrive with id 0 because its key comes from cofac_sequence further
        // down.
        validateDto(dto);
        Assert.isTrue(dto.getId() == 0, "El id es inválido");
        //Validamos el empleado
        EmpleadoNominaDto empleado = dataContext.empleadoNominaDao().findOne(CollectionUtils.toList(FilterFactory.eq("e.id", dto.getEmpleadoId())));
        // The employee must exist and desde may not fall before the hire date; the count queries
        // then reject overlaps with that employee's other periods. Example with a stored period of
        // 1–31 March: a new desde of 15 March matches the first count (desde ≤ 15 March ≤ hasta);
        // desde 1 February with hasta 10 March passes the start checks but the hasta check
        // matches; desde 1 February with hasta 30 April is caught by the last check because the
        // stored desde lies inside the new range.
        Assert.notNull(empleado, "El empleado no existe con el id indicado en la incidencia de nómina");
        //Validamos la fecha desde y la fecha de ingreso del empleado
        Assert.isTrue(LocalDateUtils.gte(dto.getDesde().toLocalDate(), empleado.getFechaIngreso()), "La fecha de inicio de la subcontratación es menor a la fecha de ingreso del empleado");
        //Validamos que la fecha de inicio no caiga en otra incidencia
        Assert.isTrue(count(CollectionUtils.toList(
                FilterFactory.eq("e.empleado_id", empleado.getId()),
                FilterFactory.lte("e.desde", dto.getDesde()),
                FilterFactory.gte("e.hasta", dto.getDesde())
        )) == 0, "La fecha de inicio de la subcontratación cae en el rango de otra subcontratación");
        //Validamos que la fecha de inicio no caiga en otra subcontratación abierta
        Assert.isTrue(count(CollectionUtils.toList(
                FilterFactory.eq("e.empleado_id", empleado.getId()),
                FilterFactory.lte("e.desde", dto.getDesde()),
                FilterFactory.isNull("e.hasta")
        )) == 0, "La fecha de inicio de la subcontratación cae en el rango de otra subcontratación");
        //Si hasta es nulo, entonces se valida que no haya otras subcontrataciones abiertas
        if (dto.getHasta() == null) {
            //Validamos que no haya otra subcontratación abierta
            Assert.isTrue(count(CollectionUtils.toList(
                    FilterFactory.eq("e.empleado_id", empleado.getId()),
                    FilterFactory.isNull("e.hasta")
            )) == 0, "El empleado posee otras subcontrataciones sin terminar");
            //Validamos que no haya otra subcontratación después de la fecha de inicio
            Assert.isTrue(count(CollectionUtils.toList(
                    FilterFactory.eq("e.empleado_id", empleado.getId()),
                    FilterFactory.gte("e.desde", dto.getDesde())
            )) == 0, "Otra subcontratación cae en el rango de la subcontratación");
        } else {
            //Validamos que hasta sea mayor que desde
            Assert.isTrue(LocalDateUtils.gt(dto.getHasta(), dto.getDesde()), "La fecha hasta debe ser mayor que la fecha desde");
            //Validamos que no caiga la fecha hasta dentro de otra incidencia
            Assert.isTrue(count(CollectionUtils.toList(
                    FilterFactory.eq("e.empleado_id", empleado.getId()),
                    FilterFactory.lte("e.desde", dto.getHasta()),
                    FilterFactory.gte("e.hasta", dto.getHasta())
            )) == 0, "La fecha de término de la subcontratación cae en el rango de otra subcontratación");
            //Validamos que no haya otra subcontratación dentro del rango
            Assert.isTrue(count(CollectionUtils.toList(
                    FilterFactory.eq("e.empleado_id", empleado.getId()),
                    FilterFactory.gte("e.desde", dto.getDesde()),
                    FilterFactory.lte("e.desde", dto.getHasta())
            )) == 0, "Otra subcontratación cae en el rango de la subcontratación");
        }
        //Construimos el query
        final int id = queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "cofac_sequence"));
        // Reaching the insert means no overlap was found; for an open-ended period (hasta null)
        // that also required no other open period and no period starting on or after desde. The id
        // is drawn from the sequence first so it can be both inserted and returned, and a blank
        // actividad is stored as null after trimming.
        executeUpdate(Query.insert(getConnectionProvider().getDialect(), "subcontratacionnomina")
                .addValue("id", id)
                .addValue("empleado_id", dto.getEmpleadoId())
                .addValue("empresa", dto.getEmpresa())
                .addValue("rfc", dto.getRfc())
                .addValue("desde", dto.getDesde())
                .addValue("hasta", dto.getHasta())
                .addValue("actividad", StringUtils.trimToNull(dto.getActividad())));
        // Returns the sequence value used as the new row's primary key.
        return id;
    }

    /**
     * Updates an existing period: the id must be positive and the stored row must exist, since it
     * is the baseline for deciding which columns change. The overlap counts match save's, but each
     * adds notEq on e.id so the period's own stored dates do not count as a collision, for example
     * when only actividad changes.
     */
    @Override
    public void updateSubcontracting(SubcontratacionNominaDto dto) {
        validateDto(dto);
        Assert.isTrue(dto.getId() > 0, "El id es cero");
        //Validamos que exista el dto
        SubcontratacionNominaDto originalDto = findAny(CollectionUtils.toList(FilterFactory.eq("e.id", dto.getId())));
        Assert.notNull(originalDto, "No existe la subcontratación con el id proporcionado");
        //Validamos el empleado
        EmpleadoNominaDto empleado = dataContext.empleadoNominaDao().findOne(CollectionUtils.toList(FilterFactory.eq("e.id", dto.getEmpleadoId())));
        // The employee comes from the incoming dto, so moving a period to another employee checks
        // overlaps against that employee's periods.
        Assert.notNull(empleado, "El empleado no existe con el id indicado en la incidencia de nómina");
        //Validamos la fecha desde y la fecha de ingreso del empleado
        Assert.isTrue(LocalDateUtils.gte(dto.getDesde().toLocalDate(), empleado.getFechaIngreso()), "La fecha de inicio de la subcontratación es menor a la fecha de ingreso del empleado");
        //Validamos que la fecha de inicio no caiga en otra incidencia
        Assert.isTrue(count(CollectionUtils.toList(
                FilterFactory.notEq("e.id", dto.getId()),
                FilterFactory.eq("e.empleado_id", empleado.getId()),
                FilterFactory.lte("e.desde", dto.getDesde()),
                FilterFactory.gte("e.hasta", dto.getDesde())
        )) == 0, "La fecha de inicio de la subcontratación cae en el rango de otra subcontratación");
        //Validamos que la fecha de inicio no caiga en otra subcontratación abierta
        Assert.isTrue(count(CollectionUtils.toList(
                FilterFactory.notEq("e.id", dto.getId()),
                FilterFactory.eq("e.empleado_id", empleado.getId()),
                FilterFactory.lte("e.desde", dto.getDesde()),
                FilterFactory.isNull("e.hasta")
        )) == 0, "La fecha de inicio de la subcontratación cae en el rango de otra subcontratación");
        //Si hasta es nulo, entonces se valida que no haya otras subcontrataciones abiertas
        if (dto.getHasta() == null) {
            //Validamos que no haya otra subcontratación abierta
            Assert.isTrue(count(CollectionUtils.toList(
                    FilterFactory.notEq("e.id", dto.getId()),
                    FilterFactory.eq("e.empleado_id", empleado.getId()),
                    FilterFactory.isNull("e.hasta")
            )) == 0, "El empleado posee otras subcontrataciones sin terminar");
            //Validamos que no haya otra subcontratación después de la fecha de inicio
            Assert.isTrue(count(CollectionUtils.toList(
                    FilterFactory.notEq("e.id", dto.getId()),
                    FilterFactory.eq("e.empleado_id", empleado.getId()),
                    FilterFactory.gte("e.desde", dto.getDesde())
            )) == 0, "Otra subcontratación cae en el rango de la subcontratación");
        } else {
            //Validamos que hasta sea mayor que desde
            Assert.isTrue(LocalDateUtils.gt(dto.getHasta(), dto.getDesde()), "La fecha hasta debe ser mayor que la fecha desde");
            //Validamos que no caiga la fecha hasta dentro de otra incidencia
            Assert.isTrue(count(CollectionUtils.toList(
                    FilterFactory.notEq("e.id", dto.getId()),
                    FilterFactory.eq("e.empleado_id", empleado.getId()),
                    FilterFactory.lte("e.desde", dto.getHasta()),
                    FilterFactory.gte("e.hasta", dto.getHasta())
            )) == 0, "La fecha de término de la subcontratación cae en el rango de otra subcontratación");
            //Validamos que no haya otra subcontratación dentro del rango
            Assert.isTrue(count(CollectionUtils.toList(
                    FilterFactory.notEq("e.id", dto.getId()),
                    FilterFactory.eq("e.empleado_id", empleado.getId()),
                    FilterFactory.gte("e.desde", dto.getDesde()),
                    FilterFactory.lte("e.desde", dto.getHasta())
            )) == 0, "Otra subcontratación cae en el rango de la subcontratación");
        }
        //Construimos el query
        final Query query = Query.update(getConnectionProvider().getDialect(), "subcontratacionnomina");
        // Only columns whose value differs from the stored row go into the SET list; empleado_id
        // is compared directly with != and the others through Helper.isDiff.
        if (originalDto.getEmpleadoId() != dto.getEmpleadoId()) {
            query.addValue("empleado_id", dto.getEmpleadoId());
        }
        if (Helper.isDiff(originalDto.getEmpresa(), dto.getEmpresa())) {
            query.addValue("empresa", dto.getEmpresa());
        }
        if (Helper.isDiff(originalDto.getRfc(), dto.getRfc())) {
            query.addValue("rfc", dto.getRfc());
        }
        if (Helper.isDiff(originalDto.getDesde(), dto.getDesde())) {
            query.addValue("desde", dto.getDesde());
        }
        if (Helper.isDiff(originalDto.getHasta(), dto.getHasta())) {
            query.addValue("hasta", dto.getHasta());
        }
        if (Helper.isDiff(originalDto.getActividad(), dto.getActividad())) {
            query.addValue("actividad", dto.getActividad());
        }
        // When no column changed, the method returns without issuing an UPDATE.
        if (query.getValues().size() <= 0) {
            return;
        }
        // The id restriction limits the update to this one row.
        query.add(Restrictions.eq("id", dto.getId()));
        executeUpdate(query);
    }

    /**
     * Deletes a period by id after checking that the id is positive, the row exists and its
     * employee still exists; no date checks are needed because removing a period cannot create an
     * overlap.
     */
    @Override
    public void deleteSubcontracting(int id) {
        Assert.isTrue(id > 0, "El id es cero");
        //Validamos que exista el dto
        SubcontratacionNominaDto dto = findAny(CollectionUtils.toList(FilterFactory.eq("e.id", id)));
        // A missing row yields null from findAny, which this assert turns into an error instead of
        // a delete that touches nothing.
        Assert.notNull(dto, "No existe la incidencia fija con el id proporcionado");
        //Validamos el empleado
        EmpleadoNominaDto empleado = dataContext.empleadoNominaDao().findOne(CollectionUtils.toList(FilterFactory.eq("e.id", dto.getEmpleadoId())));
        Assert.notNull(empleado, "El empleado no existe con el id indicado en la incidencia de nómina");
        //Eliminamos la incidencia
        executeUpdate(Query.delete(getConnectionProvider().getDialect(), "subcontratacionnomina")
                .add(Restrictions.eq("id", id)));

    }

    /**
     * Counts the periods matching the filters; the left joins keep periods whose employee or
     * person row is missing, so the count covers the same rows findPage returns for those filters.
     */
    @Override
    public int count(List<Filter> filters) {
        // The joins on empleadonomina (empl) and persona (p) let filters refer to those columns, as
        // in findPage. The overlap checks in save and update also go through this count.
        final Query query = Query.select(getConnectionProvider().getDialect(), "subcontratacionnomina as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
                .leftJoin("persona as p", "p.id", "empl.persona_id");
        applyFilters(query, filters);
        // queryInt reads the single COUNT(e.id) value.
        return queryInt(query);
    }

    /**
     * Builds one row per period with employee and person fields, labelled (empleadoId,
     * personaNombre and so on) for SubcontratacionNominaMapper. Filters and orders are applied
     * after projection and paging are set and use the same aliases e, empl and p as count.
     */
    @Override
    public List<SubcontratacionNominaDto> findPage(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        final Query query = Query.select(getConnectionProvider().getDialect(), "subcontratacionnomina as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("empl.id", "empleadoId"))
                        .add(Projections.property("empl.numero", "empleadoNumero"))
                        .add(Projections.property("empl.periodicidad", "empleadoPeriodicidad"))
                        .add(Projections.property("p.id", "personaId"))
                        .add(Projections.property("p.nombre", "personaNombre"))
                        .add(Projections.property("e.empresa"))
                        .add(Projections.property("e.rfc"))
                        .add(Projections.property("e.desde"))
                        .add(Projections.property("e.hasta"))
                        .add(Projections.property("e.actividad")))
                .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
                .leftJoin("persona as p", "p.id", "empl.persona_id")
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new SubcontratacionNominaMapper());
    }

    /**
     * Runs findPage with no orders and a page size and number of 0, then singleOrNull gives the
     * matching row or null.
     */
    public SubcontratacionNominaDto findAny(List<Filter> filters) {
        return singleOrNull(findPage(filters, null, 0, 0));
    }

    /**
     * Grouping by both empresa and rfc returns each company and RFC combination once, so rows (A,
     * R1), (A, R1), (A, R2) become (A, R1) and (A, R2). The labels v1 and v2 go to
     * StringPairRowMapper, and CfdiReportUtils.groupByKey turns the pairs into the returned map.
     */
    @Override
    public Map<String, List<String>> getSubcontractingSummary() {
        return CfdiReportUtils.groupByKey(queryList(Query.select(getConnectionProvider().getDialect(), "subcontratacionnomina as e")
                        .setProjection(Projections.createList()
                                .add(Projections.property("e.empresa", "v1"))
                                .add(Projections.property("e.rfc", "v2")))
                        .addGroupBy("e.empresa")
                        .addGroupBy("e.rfc"),
                new StringPairRowMapper())
        );
    }

    /**
     * Takes a raw List as the overridden signature does and delegates to findAny, so it returns
     * null rather than failing when no row matches.
     */
    @Override
    public SubcontratacionNominaDto findOne(List filters) {
        return findAny(filters);
    }

}
