/*
 * Manages an employee's subcontracting periods in the subcontratacionnomina table. Each record
 * holds a company name (empresa), its RFC and a desde/hasta date range, where a null hasta means
 * the range is open-ended. Insert and update first run validate and then load the employee through
 * EmpresaDataContext. They reject a range that starts before the hire date or overlaps another
 * record of the same employee, using a series of count queries. Update leaves the record's own id
 * out of those checks and writes only the changed columns, while reads go through list, which
 * joins employee and person data.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.server.mapper.common.EmpresaRfcRowMapper;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.RfcValidator;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.SubcontratacionNominaDto;
import com.belnovio.cofac.mapper.nomina.SubcontratacionNominaRowMapper;
import com.belnovio.cofac.payroll2.SubcontractingPayrollService;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.DateUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class SubcontratacionNominaDao extends QueryDaoSupport implements SubcontractingPayrollService {

    /**
     * Gives access to the employee DAO, which is used to confirm that the referenced employee
     * exists and to read the employee's hire date.
     */
    @Autowired
    private EmpresaDataContext empresaDataContext;

    /**
     * Checks shared by insert and update; each failing Spring Assert throws
     * IllegalArgumentException with its message, so nothing is written.
     */
    private void validate(SubcontratacionNominaDto instanceDto) {
        Assert.notNull(instanceDto, "El dto es inválido");
        Assert.hasText(instanceDto.getEmpresa(), "La empresa es requerida");
        Assert.isTrue(RfcValidator.isValid(instanceDto.getRfc()), "El RFC es inválido");
        Assert.notNull(instanceDto.getDesde(), "La fecha desde es inválida");
    }

    @Override
    public int insertSubcontracting(SubcontratacionNominaDto instanceDto) {
        validate(instanceDto);
        // A new record must arrive with id 0; the stored id is taken from the sequence further
        // down.
        Assert.isTrue(instanceDto.getId() == 0, "El id es inválido");
        EmpleadoNominaDto employee =
                empresaDataContext.empleadoNominaDao().findUntyped(FilterFactory.toList(FilterFactory.eq("e.id", instanceDto.getEmpleadoId())));
        Assert.notNull(employee, "El empleado no existe con el id indicado en la incidencia de nómina");
        // A subcontracting period cannot begin before the employee's fechaIngreso, but a desde
        // equal to that date passes.
        Assert.isTrue(DateUtils.gte(instanceDto.getDesde(), employee.getFechaIngreso()), "La fecha de inicio de la subcontratación es menor a la fecha de ingreso del empleado");
        // Rejects a desde that falls inside an existing closed range, inclusive at both ends:
        // against an existing range from day 10 to day 20, a desde of day 10, 15 or 20 fails.
        Assert.isTrue(count(FilterFactory.toList(FilterFactory.eq("e.empleado_id", employee.getId()), FilterFactory.lte("e.desde", instanceDto.getDesde()), FilterFactory.gte("e.hasta", instanceDto.getDesde()))) == 0, "La fecha de inicio de la subcontratación cae en el rango de otra subcontratación");
        // An existing open-ended record that started on or before desde also covers it; this needs
        // its own check because the SQL comparison with a null hasta in the previous query never
        // matches.
        Assert.isTrue(count(FilterFactory.toList(FilterFactory.eq("e.empleado_id", employee.getId()), FilterFactory.lte("e.desde", instanceDto.getDesde()), FilterFactory.isNul("e.hasta"))) == 0, "La fecha de inicio de la subcontratación cae en el rango de otra subcontratación");
        // With no end date the new range runs indefinitely, so the employee may have no other open
        // record and no record starting on or after desde.
        if (instanceDto.getHasta() == null) {
            Assert.isTrue(count(FilterFactory.toList(FilterFactory.eq("e.empleado_id", employee.getId()), FilterFactory.isNul("e.hasta"))) == 0, "El empleado posee otras subcontrataciones sin terminar");
            Assert.isTrue(count(FilterFactory.toList(FilterFactory.eq("e.empleado_id", employee.getId()), FilterFactory.gte("e.desde", instanceDto.getDesde()))) == 0, "El rango de la subcontratación contiene otra subcontratación");
        } else {
            // hasta must be strictly later than desde; equal dates fail.
            Assert.isTrue(DateUtils.gt(instanceDto.getHasta(), instanceDto.getDesde()), "La fecha hasta debe ser mayor que la fecha desde");
            // Rejects a hasta that falls inside an existing closed range, inclusive at both ends.
            Assert.isTrue(count(FilterFactory.toList(FilterFactory.eq("e.empleado_id", employee.getId()), FilterFactory.lte("e.desde", instanceDto.getHasta()), FilterFactory.gte("e.hasta", instanceDto.getHasta()))) == 0, "La fecha de término de la subcontratación cae en el rango de otra subcontratación");
            // Catches an existing record nested wholly inside the new range: a new range from day
            // 1 to day 30 against an existing one from day 10 to day 20 passes both endpoint
            // checks, but fails here because day 10 lies between day 1 and day 30.
            Assert.isTrue(count(FilterFactory.toList(FilterFactory.eq("e.empleado_id", employee.getId()), FilterFactory.gte("e.desde", instanceDto.getDesde()), FilterFactory.lte("e.desde", instanceDto.getHasta()))) == 0, "El rango de la subcontratación contiene otra subcontratación");
        }
        // The id is drawn from cofac_sequence before the insert and is returned to the caller.
        int id = queryInt(Query.fromSequence(getContext().getDialect(), "cofac_sequence"));
        // actividad is trimmed and stored as null when it is blank; the other text fields are
        // stored as given.
        executeUpdate(Query.insert(getContext().getDialect(), "subcontratacionnomina")
                .addValue("id", id)
                .addValue("empleado_id", instanceDto.getEmpleadoId())
                .addValue("empresa", instanceDto.getEmpresa())
                .addValue("rfc", instanceDto.getRfc())
                .addValue("desde", instanceDto.getDesde())
                .addValue("hasta", instanceDto.getHasta())
                .addValue("actividad", StringUtils.trimToNull(instanceDto.getActividad())));
        return id;
    }

    @Override
    public void updateSubcontracting(SubcontratacionNominaDto instanceDto) {
        validate(instanceDto);
        // An update needs a positive id that matches a stored row, and that row is loaded so its
        // fields can be compared below.
        Assert.isTrue(instanceDto.getId() > 0, "El id es cero");
        SubcontratacionNominaDto old = findOne(FilterFactory.toList(FilterFactory.eq("e.id", instanceDto.getId())));
        Assert.notNull(old, "No existe la subcontratación con el id proporcionado");
        EmpleadoNominaDto employee =
                empresaDataContext.empleadoNominaDao().findUntyped(FilterFactory.toList(FilterFactory.eq("e.id", instanceDto.getEmpleadoId())));
        Assert.notNull(employee, "El empleado no existe con el id indicado en la incidencia de nómina");
        Assert.isTrue(DateUtils.gte(instanceDto.getDesde(), employee.getFechaIngreso()), "La fecha de inicio de la subcontratación es menor a la fecha de ingreso del empleado");
        // Repeats the overlap checks of insertSubcontracting, each with not_eq on e.id, so the
        // record's own current range does not count as a conflict.
        Assert.isTrue(count(FilterFactory.toList(FilterFactory.not_eq("e.id", instanceDto.getId()), FilterFactory.eq("e.empleado_id", employee.getId()), FilterFactory.lte("e.desde", instanceDto.getDesde()), FilterFactory.gte("e.hasta", instanceDto.getDesde()))) == 0, "La fecha de inicio de la subcontratación cae en el rango de otra subcontratación");
        Assert.isTrue(count(FilterFactory.toList(FilterFactory.not_eq("e.id", instanceDto.getId()), FilterFactory.eq("e.empleado_id", employee.getId()), FilterFactory.lte("e.desde", instanceDto.getDesde()), FilterFactory.isNul("e.hasta"))) == 0, "La fecha de inicio de la subcontratación cae en el rango de otra subcontratación");
        if (instanceDto.getHasta() == null) {
            Assert.isTrue(count(FilterFactory.toList(FilterFactory.not_eq("e.id", instanceDto.getId()), FilterFactory.eq("e.empleado_id", employee.getId()), FilterFactory.isNul("e.hasta"))) == 0, "El empleado posee otras subcontrataciones sin terminar");
            Assert.isTrue(count(FilterFactory.toList(FilterFactory.not_eq("e.id", instanceDto.getId()), FilterFactory.eq("e.empleado_id", employee.getId()), FilterFactory.gte("e.desde", instanceDto.getDesde()))) == 0, "El rango de la subcontratación contiene otra subcontratación");
        } else {
            Assert.isTrue(DateUtils.gt(instanceDto.getHasta(), instanceDto.getDesde()), "La fecha hasta debe ser mayor que la fecha desde");
            Assert.isTrue(count(FilterFactory.toList(FilterFactory.not_eq("e.id", instanceDto.getId()), FilterFactory.eq("e.empleado_id", employee.getId()), FilterFactory.lte("e.desde", instanceDto.getHasta()), FilterFactory.gte("e.hasta", instanceDto.getHasta()))) == 0, "La fecha de término de la subcontratación cae en el rango de otra subcontratación");
            Assert.isTrue(count(FilterFactory.toList(FilterFactory.not_eq("e.id", instanceDto.getId()), FilterFactory.eq("e.empleado_id", employee.getId()), FilterFactory.gte("e.desde", instanceDto.getDesde()), FilterFactory.lte("e.desde", instanceDto.getHasta()))) == 0, "El rango de la subcontratación contiene otra subcontratación");
        }
        // Only columns that differ from the stored row are set; here actividad is written as
        // given, without the trimming that insert applies.
        Query qFactory = Query.update(getContext().getDialect(), "subcontratacionnomina");
        if (old.getEmpleadoId() != instanceDto.getEmpleadoId()) {
            qFactory.addValue("empleado_id", instanceDto.getEmpleadoId());
        }
        if (Helper.isDiff(old.getEmpresa(), instanceDto.getEmpresa())) {
            qFactory.addValue("empresa", instanceDto.getEmpresa());
        }
        if (Helper.isDiff(old.getRfc(), instanceDto.getRfc())) {
            qFactory.addValue("rfc", instanceDto.getRfc());
        }
        if (Helper.isDiff(old.getDesde(), instanceDto.getDesde())) {
            qFactory.addValue("desde", instanceDto.getDesde());
        }
        if (Helper.isDiff(old.getHasta(), instanceDto.getHasta())) {
            qFactory.addValue("hasta", instanceDto.getHasta());
        }
        if (Helper.isDiff(old.getActividad(), instanceDto.getActividad())) {
            qFactory.addValue("actividad", instanceDto.getActividad());
        }
        // The id restriction and the statement are added only when at least one value changed.
        if (qFactory.getValues().size() > 0) {
            qFactory.add(Restrictions.eq("id", instanceDto.getId()));
            executeUpdate(qFactory);
        }
    }

    @Override
    public void removeSubcontracting(int id) {
        // Deletion also requires the record's employee to exist; if either lookup fails, an assert
        // throws and the row stays.
        Assert.isTrue(id > 0, "El id es cero");
        SubcontratacionNominaDto old = findOne(FilterFactory.toList(FilterFactory.eq("e.id", id)));
        Assert.notNull(old, "No existe la incidencia fija con el id proporcionado");
        Assert.notNull(empresaDataContext.empleadoNominaDao().findUntyped(FilterFactory.toList(FilterFactory.eq("e.id", old.getEmpleadoId()))), "El empleado no existe con el id indicado en la incidencia de nómina");
        executeUpdate(Query.delete(getContext().getDialect(), "subcontratacionnomina").add(Restrictions.eq("id", id)));
    }

    @Override
    public int count(List<Filter> filters) {
        // The joins use alias en for the employee and p for the person, while list uses empl, so a
        // filter on employee columns must use the alias of the query it is passed to.
        Query qFactory = Query.select(getContext().getDialect(), "subcontratacionnomina as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("empleadonomina as en", "en.id", "e.empleado_id")
                .leftJoin("persona as p", "p.id", "en.persona_id");
        applyFilters(qFactory, filters);
        return queryInt(qFactory);
    }

    @Override
    public List<SubcontratacionNominaDto> list(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        // Employee columns come from alias empl and person columns from p, renamed to DTO property
        // names such as empleadoId and personaNombre; the left joins keep records whose employee
        // or person row is missing, with those fields null.
        Query qFactory = Query.select(getContext().getDialect(), "subcontratacionnomina as e")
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
        applyFilters(qFactory, filters);
        applyOrders(qFactory, orders);
        return queryList(qFactory, new SubcontratacionNominaRowMapper());
    }

    public SubcontratacionNominaDto findOne(List<Filter> filters) {
        // Runs list with no ordering and 0 for both paging arguments, and returns the single
        // matching record or null.
        return singleOrNull(list(filters, null, 0, 0));
    }

    @Override
    public Map<String, List<String>> getKeyedIds() {
        // Reads each distinct empresa and rfc pair through GROUP BY, projected as v1 and v2, and
        // hands those rows to CurrencyUtils.groupByKey to build the map.
        return CurrencyUtils.groupByKey(queryList(Query.select(getContext().getDialect(), "subcontratacionnomina as e")
                                                          .setProjection(
                                                                  Projections.createList()
                                                                          .add(Projections.property("e.empresa", "v1"))
                                                                          .add(Projections.property("e.rfc", "v2")))
                                                          .addGroupBy("e.empresa")
                                                          .addGroupBy("e.rfc"),
                                                  new EmpresaRfcRowMapper()));
    }

    @Override
    public Object findUntyped(List filterList) {
        // Untyped entry point of the implemented interface; the raw list is passed to findOne as
        // its filters.
        return findOne(filterList);
    }
}
