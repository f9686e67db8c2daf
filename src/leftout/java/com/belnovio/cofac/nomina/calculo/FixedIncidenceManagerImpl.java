/*
 * Creates, edits, deletes, cancels and bulk-imports fixed payroll incidences in the
 * incidenciafijanomina table, and counts and lists them with filters. Before writing, create,
 * update and importList check that the employee exists. They also resolve the concept by key and
 * type, first in the global catalog and then in the company one, and require it to be capturable.
 * The resolved concept's key, description, type and virtual flag are then copied onto the row. All
 * reads go through find: findFixedIncidence, findOne, update, delete, cancel and uncancel use it,
 * and count uses the same joins. New ids come from cofac_sequence, and getTenant supplies the
 * value recorded as creator or canceller.
 */
package com.belnovio.cofac.nomina.calculo;

import com.belnovio.cofac.dao.api.common.ConceptoNominaDao;
import com.belnovio.cofac.dao.api.empresa.nomina.EmpleadoNominaDao;
import com.belnovio.cofac.dao.api.empresa.nomina.IncidenciaFijaNominaDao;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.mapper.nomina.IncidenciaFijaNominaRowMapper;
import com.belnovio.cofac.dto.common.ConceptoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.IncidenciaFijaNominaDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Uses the query helpers inherited from QueryDaoSupport (queryInt, executeUpdate, queryList,
 * applyFilters, applyOrders, single). The two injected contexts supply the employee and concept
 * DAOs used for validation.
 */
public class FixedIncidenceManagerImpl extends QueryDaoSupport implements IncidenciaFijaNominaDao {

    /**
     * Supplies the global concept catalog, which is always searched before the company catalog.
     */
    @Autowired
    private GlobalDataContext globalDataContext;

    /**
     * Supplies the company-scoped employee DAO and the fallback concept catalog.
     */
    @Autowired
    private EmpresaDataContext empresaDataContext;

    /**
     * Returns the id drawn from the sequence, not any id carried by the dto, which must be zero to
     * mark it as new.
     */
    @Override
    public int create(IncidenciaFijaNominaDto dto) {
        Assert.notNull(dto, "El dto es inv\u00e1lido");
        Assert.isTrue(dto.getId() == 0, "El id es inv\u00e1lido");

        EmpleadoNominaDto empleadoNominaDto = empresaDataContext.empleadoNominaDao().findOne(
                FilterFactory.toList(FilterFactory.eq("e.id", dto.getEmpleadoId()))
        );
        Assert.notNull(empleadoNominaDto, "El empleado no existe con el id indicado en la incidencia de n\u00f3mina");

        // The lookup needs both key and type to match; a global match wins, and the company
        // catalog is queried only when the global one has none.
        ConceptoNominaDto conceptoNominaDto = globalDataContext.globalConceptoNominaDao().findOne(
                FilterFactory.toList(FilterFactory.eq("e.clave", dto.getConcepto()), FilterFactory.eq("e.tipo", dto.getConceptoTipo()))
        );
        if (conceptoNominaDto == null) {
            conceptoNominaDto = empresaDataContext.conceptoNominaDao().findOne(
                    FilterFactory.toList(FilterFactory.eq("e.clave", dto.getConcepto()), FilterFactory.eq("e.tipo", dto.getConceptoTipo()))
            );
            Assert.notNull(conceptoNominaDto, "El concepto '" + dto.getConcepto() + "' con tipo '" + dto.getConceptoTipo() + "' no existe en el cat\u00e1logo global ni en la empresa");
        }
        // The capturable rule applies to whichever catalog supplied the concept.
        Assert.isTrue(conceptoNominaDto.isCapturable(), "El concepto '" + dto.getConcepto() + "' con tipo '" + dto.getConceptoTipo() + "' no es capturable");

        Date ahora = new Date();
        String login = getTenant();
        // The id is fetched before the insert so the same value can be written and returned.
        int id = queryInt(Query.fromSequence(getQueryContext().asDataSource(), "cofac_sequence"));
        // Concept columns take the catalog's values rather than the dto's. Null cancellation
        // columns mark the incidence as active.
        Query query = Query.insert(getQueryContext().asDataSource(), "incidenciafijanomina")
                .addValue("id", id)
                .addValue("creacion", ahora)
                .addValue("creador", login)
                .addValue("empleado_id", dto.getEmpleadoId())
                .addValue("concepto", conceptoNominaDto.getClave())
                .addValue("conceptodescripcion", conceptoNominaDto.getDescripcion())
                .addValue("conceptotipo", conceptoNominaDto.getTipo())
                .addValue("conceptovirtual", conceptoNominaDto.isVirtual())
                .addValue("anio", dto.getAnio())
                .addValue("periodoinicial", dto.getPeriodoInicial())
                .addValue("periodofinal", dto.getPeriodoFinal())
                .addValue("valor", dto.getValor())
                .addValue("cancelacion", null)
                .addValue("cancelador", null);
        executeUpdate(query);
        return id;
    }

    /**
     * Writes only the columns whose new value differs from the stored row. For example, if only
     * valor changes from 100 to 150, the UPDATE sets valor alone. If nothing differs, no statement
     * is executed at all.
     */
    @Override
    public void update(IncidenciaFijaNominaDto dto) {
        Assert.notNull(dto, "El dto es inv\u00e1lido");
        // Requires a positive incidence id, since the current row is loaded by it below.
        Assert.isTrue(dto.getId() > 0, "El id del empleado es cero");

        IncidenciaFijaNominaDto incidenciaFijaNominaDto = this.findFixedIncidence(
                FilterFactory.toList(FilterFactory.eq("e.id", dto.getId()))
        );
        Assert.notNull(incidenciaFijaNominaDto, "No existe la incidencia fija con el id proporcionado");
        // A cancelled incidence cannot be edited until uncancel clears its cancellation date.
        Assert.isNull(incidenciaFijaNominaDto.getCancelacion(), "No se puede editar la incidencia fija por que ya fue cancelada");

        EmpleadoNominaDto empleadoNominaDto = empresaDataContext.empleadoNominaDao().findOne(
                FilterFactory.toList(FilterFactory.eq("e.id", dto.getEmpleadoId()))
        );
        Assert.notNull(empleadoNominaDto, "El empleado no existe con el id indicado en la incidencia de n\u00f3mina");

        ConceptoNominaDto conceptoNominaDto = globalDataContext.globalConceptoNominaDao().findOne(
                FilterFactory.toList(FilterFactory.eq("e.clave", dto.getConcepto()), FilterFactory.eq("e.tipo", dto.getConceptoTipo()))
        );
        if (conceptoNominaDto == null) {
            conceptoNominaDto = empresaDataContext.conceptoNominaDao().findOne(
                    FilterFactory.toList(FilterFactory.eq("e.clave", dto.getConcepto()), FilterFactory.eq("e.tipo", dto.getConceptoTipo()))
            );
            Assert.notNull(conceptoNominaDto, "El concepto '" + dto.getConcepto() + "' con tipo '" + dto.getConceptoTipo() + "' no existe en el cat\u00e1logo global ni en la empresa");
        }
        Assert.isTrue(conceptoNominaDto.isCapturable(), "El concepto '" + dto.getConcepto() + "' con tipo '" + dto.getConceptoTipo() + "' no es capturable");

        Query query = Query.update(getQueryContext().asDataSource(), "incidenciafijanomina");
        if (dto.getEmpleadoId() != incidenciaFijaNominaDto.getEmpleadoId()) {
            query.addValue("empleado_id", dto.getEmpleadoId());
        }
        // The concept columns are compared against the catalog's current values. So even when the
        // dto keeps the same key, a description or virtual flag that changed in the catalog is
        // refreshed on the row.
        if (Helper.isDiff(incidenciaFijaNominaDto.getConcepto(), conceptoNominaDto.getClave())) {
            query.addValue("concepto", conceptoNominaDto.getClave());
        }
        if (Helper.isDiff(incidenciaFijaNominaDto.getConceptoDescripcion(), conceptoNominaDto.getDescripcion())) {
            query.addValue("conceptodescripcion", conceptoNominaDto.getDescripcion());
        }
        if (Helper.isDiff(incidenciaFijaNominaDto.getConceptoTipo(), conceptoNominaDto.getTipo())) {
            query.addValue("conceptotipo", conceptoNominaDto.getTipo());
        }
        if (incidenciaFijaNominaDto.isConceptoVirtual() != conceptoNominaDto.isVirtual()) {
            query.addValue("conceptovirtual", conceptoNominaDto.isVirtual());
        }
        if (dto.getAnio() != incidenciaFijaNominaDto.getAnio()) {
            query.addValue("anio", dto.getAnio());
        }
        if (dto.getPeriodoInicial() != incidenciaFijaNominaDto.getPeriodoInicial()) {
            query.addValue("periodoinicial", dto.getPeriodoInicial());
        }
        if (dto.getPeriodoFinal() != incidenciaFijaNominaDto.getPeriodoFinal()) {
            query.addValue("periodofinal", dto.getPeriodoFinal());
        }
        if (Helper.isDiff(incidenciaFijaNominaDto.getValor(), dto.getValor())) {
            query.addValue("valor", dto.getValor());
        }
        // The id restriction is added only after the size check, so getValues counts just the
        // changed columns.
        if (query.getValues().size() > 0) {
            query.add(Restrictions.eq("id", dto.getId()));
            executeUpdate(query);
        }
    }

    /**
     * Removes the row physically. Unlike update, it does not look at the cancellation state, so
     * cancelled incidences can also be deleted.
     */
    @Override
    public void delete(int incidenciaFijaNominaGenericoId) {
        Assert.isTrue(incidenciaFijaNominaGenericoId > 0, "El id es cero");

        IncidenciaFijaNominaDto incidenciaFijaNominaDto = findFixedIncidence(
                FilterFactory.toList(FilterFactory.eq("e.id", incidenciaFijaNominaGenericoId))
        );
        Assert.notNull(incidenciaFijaNominaDto, "No existe la incidencia fija con el id proporcionado");

        // The incidence's stored employee must still exist for the delete to proceed.
        EmpleadoNominaDto empleadoNominaDto = empresaDataContext.empleadoNominaDao().findOne(
                FilterFactory.toList(FilterFactory.eq("e.id", incidenciaFijaNominaDto.getEmpleadoId()))
        );
        Assert.notNull(empleadoNominaDto, "El empleado no existe con el id indicado en la incidencia de n\u00f3mina");

        Query query = Query.delete(getQueryContext().asDataSource(), "incidenciafijanomina")
                .add(Restrictions.eq("id", incidenciaFijaNominaGenericoId));
        executeUpdate(query);
    }

    /**
     * Runs in three phases: validate every dto, confirm that no payroll calculation exists in the
     * range, then insert. Any failed check throws before the first insert. Year and periods come
     * from the arguments and override those in the dtos.
     */
    @Override
    public void importList(int anio, int inicial, int finalPeriodo, String periodicidad, List<IncidenciaFijaNominaDto> dtos) {
        Assert.notEmpty(dtos, "El listado de dtos es inv\u00e1lido");
        Assert.isTrue(anio >= 2015, "El a\u00f1o debe ser igual o mayor que el 2015");
        Assert.isTrue(inicial >= 1, "El periodo inicial debe ser mayor que 1");
        Assert.isTrue(finalPeriodo >= inicial, "El periodo final debe ser igual o mayor que el periodo inicial");
        Assert.hasText(periodicidad, "La periodicidad es inv\u00e1lida");
        // Caches keyed by employee id and by "clave::tipo", so each employee and concept is looked
        // up once however many dtos repeat it.
        Map<Integer, EmpleadoNominaDto> empleadoCache = new HashMap<>();
        Map<String, ConceptoNominaDto> conceptoCache = new HashMap<>();
        EmpleadoNominaDao empleadoNominaDao = empresaDataContext.empleadoNominaDao();
        ConceptoNominaDao conceptoNominaDao = globalDataContext.globalConceptoNominaDao();
        ConceptoNominaDao conceptoNominaDao2 = empresaDataContext.conceptoNominaDao();
        // VALIDACIÓN PREVIA
        for (IncidenciaFijaNominaDto dto : dtos) {
            Assert.isTrue(dto.getEmpleadoId() > 0, "El id del empleado es inv\u00e1lido");
            Assert.hasText(dto.getConcepto(), "El nombre del concepto es inv\u00e1lido");
            Assert.hasText(dto.getConceptoTipo(), "El tipo del concepto es inv\u00e1lido");
            Assert.notNull(dto.getValor(), "El valor de alguna incidencia es nulo");
            // A valor that NumericUtils.eqZero treats as zero rejects the whole import.
            Assert.isTrue(!NumericUtils.eqZero(dto.getValor()), "Alguna incidencia tiene valor cero");
            // VALIDAR EMPLEADO
            if (!empleadoCache.containsKey(dto.getEmpleadoId())) {
                EmpleadoNominaDto e = empleadoNominaDao.findOne(
                        FilterFactory.toList(FilterFactory.eq("e.id", dto.getEmpleadoId()))
                );
                if (e == null) {
                    throw new RuntimeException("El empleado no existe con id: " + dto.getEmpleadoId());
                }
                // Every imported employee must have exactly the periodicidad passed in. The error
                // message reports the dto's employee number rather than its id.
                if (!periodicidad.equals(e.getPeriodicidad())) {
                    throw new RuntimeException("El empleado '" + dto.getEmpleadoNumero() + "' no pertenece a la periocidiad indicada: " + periodicidad);
                }
                empleadoCache.put(dto.getEmpleadoId(), e);
            }
            // VALIDAR CONCEPTO
            String key = dto.getConcepto() + "::" + dto.getConceptoTipo();
            // la descripción guarda la llave del concepto para recuperarlo del caché al insertar
            dto.setConceptoDescripcion(key);
            if (!conceptoCache.containsKey(key)) {
                ConceptoNominaDto c = conceptoNominaDao.findOne(
                        FilterFactory.toList(FilterFactory.eq("e.clave", dto.getConcepto()), FilterFactory.eq("e.tipo", dto.getConceptoTipo()))
                );
                if (c == null) {
                    c = conceptoNominaDao2.findOne(
                            FilterFactory.toList(FilterFactory.eq("e.clave", dto.getConcepto()), FilterFactory.eq("e.tipo", dto.getConceptoTipo()))
                    );
                    Assert.notNull(c, "El concepto '" + dto.getConcepto() + "' con tipo '" + dto.getConceptoTipo() + "' no existe en el cat\u00e1logo global ni en la empresa");
                }
                Assert.isTrue(c.isCapturable(), "El concepto '" + dto.getConcepto() + "' con tipo '" + dto.getConceptoTipo() + "' no es capturable");
                conceptoCache.put(key, c);
            }
        }
        // VALIDAR QUE NO EXISTA CALCULO
        int calculos = queryInt(Query.select(getQueryContext().asDataSource(), "calculonomina as e")
                .setProjection(Projections.count("e.*"))
                .add(Restrictions.eq("e.anio", anio))
                .add(Restrictions.bw("e.periodo", inicial, finalPeriodo))
                .add(Restrictions.eq("e.periodicidad", periodicidad)));
        Assert.isTrue(calculos == 0, "No se puede realizar la importaci\u00f3n por que alg\u00fan c\u00e1lculo de n\u00f3mina en el rango ya fue generado");
        // INSERT
        Date ahora = new Date();
        String login = getTenant();
        for (IncidenciaFijaNominaDto dto : dtos) {
            // Each row draws its own id from the sequence.
            int id = queryInt(Query.fromSequence(getQueryContext().asDataSource(), "cofac_sequence"));
            // Both cache lookups always hit, because the validation loop stored an entry for every
            // dto's employee and concept key.
            EmpleadoNominaDto e = empleadoCache.get(dto.getEmpleadoId());
            ConceptoNominaDto c = conceptoCache.get(dto.getConceptoDescripcion());
            // Each insert runs as its own statement.
            executeUpdate(
                    Query.insert(getQueryContext().asDataSource(), "incidenciafijanomina")
                            .addValue("id", id)
                            .addValue("creacion", ahora)
                            .addValue("creador", login)
                            .addValue("empleado_id", e.getId())
                            .addValue("concepto", c.getClave())
                            .addValue("conceptodescripcion", c.getDescripcion())
                            .addValue("conceptotipo", c.getTipo())
                            .addValue("conceptovirtual", c.isVirtual())
                            .addValue("anio", anio)
                            .addValue("periodoinicial", inicial)
                            .addValue("periodofinal", finalPeriodo)
                            .addValue("valor", dto.getValor())
                            .addValue("cancelacion", null)
                            .addValue("cancelador", null)
            );
        }
    }

    /**
     * Loads all requested rows with one unpaged find (page size and number -1). It skips rows that
     * are already cancelled, so their original date and canceller are kept, and stamps the rest
     * with the current time and tenant. Ids with no matching row are ignored.
     */
    @Override
    public void cancel(List<Integer> incidenciaFijaNominaGenericoIds) {
        Assert.notEmpty(incidenciaFijaNominaGenericoIds, "El listado de id's es inv\u00e1lido");
        Date ahora = new Date();
        String login = getTenant();
        for (IncidenciaFijaNominaDto incidenciaFijaNominaDto : find(FilterFactory.toList(FilterFactory.in("e.id", incidenciaFijaNominaGenericoIds)), null, -1, -1)) {
            if (incidenciaFijaNominaDto.getCancelacion() != null) continue;
            Query query = Query.update(getQueryContext().asDataSource(), "incidenciafijanomina")
                    .addValue("cancelacion", ahora)
                    .addValue("cancelador", login)
                    .add(Restrictions.eq("id", incidenciaFijaNominaDto.getId()));
            executeUpdate(query);
        }
    }

    /**
     * Reverses cancel: only rows that currently carry a cancellation date are cleared back to
     * null. Active rows and unknown ids are skipped.
     */
    @Override
    public void uncancel(List<Integer> incidenciaFijaNominaGenericoIds) {
        Assert.notEmpty(incidenciaFijaNominaGenericoIds, "El listado de id's es inv\u00e1lido");
        for (IncidenciaFijaNominaDto incidenciaFijaNominaDto : find(FilterFactory.toList(FilterFactory.in("e.id", incidenciaFijaNominaGenericoIds)), null, -1, -1)) {
            if (incidenciaFijaNominaDto.getCancelacion() == null) continue;
            Query query = Query.update(getQueryContext().asDataSource(), "incidenciafijanomina")
                    .addValue("cancelacion", null)
                    .addValue("cancelador", null)
                    .add(Restrictions.eq("id", incidenciaFijaNominaDto.getId()));
            executeUpdate(query);
        }
    }

    /**
     * Uses the same empl and p left joins as find, so filters on employee or person columns work
     * identically in count and find.
     */
    @Override
    public int count(List<Filter> filters) {
        Query query = Query.select(getQueryContext().asDataSource(), "incidenciafijanomina as e")
                .setProjection(Projections.count("e.id"))
                .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
                .leftJoin("persona as p", "p.id", "empl.persona_id");
        applyFilters(query, filters);
        return queryInt(query);
    }

    /**
     * The projection aliases are the names read by IncidenciaFijaNominaRowMapper. The left joins
     * keep incidences even when the employee or person row is absent, leaving those columns null.
     */
    @Override
    public List<IncidenciaFijaNominaDto> find(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
        Query query = Query.select(getQueryContext().asDataSource(), "incidenciafijanomina as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.creacion"))
                        .add(Projections.property("e.creador"))
                        .add(Projections.property("empl.id", "empleadoId"))
                        .add(Projections.property("empl.numero", "empleadoNumero"))
                        .add(Projections.property("empl.periodicidad", "empleadoPeriodicidad"))
                        .add(Projections.property("p.id", "personaId"))
                        .add(Projections.property("p.nombre", "personaNombre"))
                        .add(Projections.property("e.concepto"))
                        .add(Projections.property("e.conceptodescripcion"))
                        .add(Projections.property("e.conceptotipo"))
                        .add(Projections.property("e.conceptovirtual"))
                        .add(Projections.property("e.anio"))
                        .add(Projections.property("e.periodoinicial"))
                        .add(Projections.property("e.periodofinal"))
                        .add(Projections.property("e.valor"))
                        .add(Projections.property("e.cancelacion"))
                        .add(Projections.property("e.cancelador"))
                )
                .leftJoin("empleadonomina as empl", "empl.id", "e.empleado_id")
                .leftJoin("persona as p", "p.id", "empl.persona_id")
                .setPageSize(pageSize)
                .setPageNumber(pageNumber);
        // Filters and orders are applied after the joins so they can refer to the e, empl and p
        // aliases.
        applyFilters(query, filters);
        applyOrders(query, orders);
        return queryList(query, new IncidenciaFijaNominaRowMapper());
    }

    /**
     * Calls find with page size and number 0 and reduces the list to a single element with single.
     * update and delete rely on this method to load the current row.
     */
    public IncidenciaFijaNominaDto findFixedIncidence(List<Filter> filters) {
        return single(find(filters, null, 0, 0));
    }

    @Override
    public IncidenciaFijaNominaDto findOne(List<Filter> filters) {
        return findFixedIncidence(filters);
    }
}
