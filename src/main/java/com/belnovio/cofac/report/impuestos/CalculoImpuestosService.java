/*
 * Works out monthly, two-month, three-month and annual tax figures for the company's fiscal
 * regimes from recorded cobros, pagos, accounts receivable and nómina data, and manages the
 * calculoimpuestos rows those figures end up in. Each calculation reads regime flags from the
 * company configuration, fetches the period's movements through the company DAOs, and moves credit
 * documents to the opposite side: received documents among cobros and issued documents among
 * pagos. It then feeds each item's parsed tax amounts into a result DTO through that DTO's sumar
 * and restar methods. The annual methods also add up figures read back from the valores JSON of
 * stored rows, so their totals depend on rows already written by submitTaxDeclaration and
 * setTaxDeclarationNote. scheduleTaxCalculation marks stored rows as changed, and
 * consultarRetenciones nets payroll withholdings per employee.
 */
package com.belnovio.cofac.report.impuestos;

import com.belnovio.aux.catalog.PayrollConceptCatalog;
import com.belnovio.aux.catalog.PerceptionTypeCatalog;
import com.belnovio.cofac.config.PropertyStore;
import com.belnovio.cofac.tax.TaxCalculator;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.payroll.ledger.taxes.PaymentEntry;
import com.belnovio.cofac.payroll.ledger.taxes.TaxAmounts;
import com.belnovio.cofac.mapper.impuestos.CalculoImpuestosMapper;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoImpuestosDto;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoSimplificadoDeConfianzaDirectoDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoAnualDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoAnualRegimenDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoIepsDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoIshDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoIvaDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoIncorporacionFiscalDirectoDto;
import com.belnovio.cofac.dto.empresa.nominas.support.DeduccionConsultaDto;
import com.belnovio.cofac.dto.empresa.nominas.support.PercepcionConsultaDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.common.querier.Orders;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.Year;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Computes the tax figures from recorded cobros and pagos and keeps stored calculations in
 * calculoimpuestos. Each stored row is keyed by tipo, aplicapara, anio, periodicidad and
 * identificador, and its figures are held as JSON text in valores.
 */
public class CalculoImpuestosService extends BaseQueryDao implements TaxCalculator {

    /**
     * Source of the global configuration. Every calculation reads the JSON stored under "__229__"
     * from it, and TaxUtils turns that JSON into the map from tax code to tax name.
     */
    @Autowired
    private GlobalDataContext globalContext;
    /**
     * Company-scoped context. The configuracionDao flags that switch regimes on and off come from
     * here, along with the DAOs for cobros, pagos, cuentas por cobrar, nómina and stored
     * calculations.
     */
    @Autowired
    private EmpresaDataContext empresaContext;

    /**
     * Creates the first stored calculation for a key and returns its new id. The row starts with
     * ultimocalculo set to now and ultimocambio null, which is the state scheduleTaxCalculation
     * treats as calculated and not yet marked.
     */
    @Override
    public int submitTaxDeclaration(String tipo, String aplicaPara, int anio, String periodicidad, String identificador, String valores) {
        // Spring's Assert throws IllegalArgumentException carrying these messages, so every failed
        // precondition surfaces with the Spanish text given here.
        Assert.hasText(tipo, "El tipo es inválido");
        Assert.hasText(aplicaPara, "El aplica para es inválido");
        // Years before 2014 are refused here and in the calculations below.
        // calculateSimplifiedTrust and calculateAnnualByRegime are the exceptions and start at
        // 2022.
        Assert.isTrue(anio >= 2014, "El año debe ser igual o mayor al 2014");
        Assert.hasText(periodicidad, "La periodicidad es inválida");
        // Blank valores is refused as well. valores is stored exactly as given, with no JSON
        // check, and the annual methods later read it back through
        // VentaJsonUtils.parseJsonOrEmpty.
        Assert.isTrue(StringUtils.isNotBlank(valores), "Los valores son inválido");
        // A null identificador is matched with IS NULL. In SQL an equality test against NULL
        // matches no row, so with eq the duplicate check would never find anything.
        Assert.isTrue(queryInt(Query
                .select(getConnectionProvider().getSchema(), "calculoimpuestos as e")
                .setProjection(Projections.property("e.id"))
                .add(Restrictions.eq("e.tipo", tipo))
                .add(Restrictions.eq("e.aplicapara", aplicaPara))
                .add(Restrictions.eq("e.anio", anio))
                .add(Restrictions.eq("e.periodicidad", periodicidad))
                .add(identificador == null ? Restrictions.isNull("e.identificador") : Restrictions.eq("e.identificador", identificador))) == 0,
            "El cálculo por primera vez ya fué realizado en otra terminal remota, por favor cierre y abra la pantalla nuevamente para actualizar");
        // The id comes from the shared sequence before the insert. A sequence value is not
        // returned if the insert then fails, so ids can have gaps.
        int id = queryInt(Query.fromSequence(getConnectionProvider().getSchema(), "cofac_sequence"));
        // One Date is taken so that the inserted ultimocalculo is the moment of this call.
        Date now = new Date();
        // Columns the caller does not supply start empty: comentarios and poliza_id are null, and
        // no query in this class selects either of them.
        executeUpdate2(Query.insert(getConnectionProvider().getSchema(), "calculoimpuestos")
                .addValue("id", id)
                .addValue("tipo", tipo)
                .addValue("aplicapara", aplicaPara)
                .addValue("anio", anio)
                .addValue("periodicidad", periodicidad)
                .addValue("identificador", identificador)
                .addValue("ultimocambio", null)
                .addValue("ultimocalculo", now)
                .addValue("comentarios", null)
                .addValue("poliza_id", null)
                .addValue("valores", valores));
        // This id is the one setTaxDeclarationNote, getTaxCalculation and deleteTaxCalculation
        // take to address the row later.
        return id;
    }

    /**
     * Overwrites valores on an existing row. tipo, aplicapara, anio, periodicidad and
     * identificador stay as inserted, and ultimocambio is left for scheduleTaxCalculation to
     * manage.
     */
    @Override
    public void setTaxDeclarationNote(int id, String valores) {
        // The id is checked to be positive before any query runs.
        Assert.isTrue(id > 0, "El id es cero");
        Assert.isTrue(StringUtils.isNotBlank(valores), "Los valores son inválido");
        // Existence is confirmed with a separate select through getTaxCalculation. An unknown id
        // therefore fails with this message rather than running an update that changes no row.
        Assert.notNull(getTaxCalculation(id), "El cálculo no existe con el id proporcionado");
        // now becomes the row's new ultimocalculo.
        Date now = new Date();
        // Moving ultimocalculo past any earlier ultimocambio makes the row eligible to be marked
        // again by scheduleTaxCalculation.
        executeUpdate2(Query.update(getConnectionProvider().getSchema(), "calculoimpuestos")
            .addValue("ultimocalculo", now)
            .addValue("valores", valores)
            .add(Restrictions.eq("id", id)));
    }

    /**
     * Removes one stored calculation by id with a single delete statement.
     */
    @Override
    public void deleteTaxCalculation(int id) {
        // Zero and negative ids are refused before the database is touched.
        Assert.isTrue(id > 0, "El id es cero");
        // Deleting an id that has no row affects nothing and raises no error.
        executeUpdate2(Query.delete(getConnectionProvider().getSchema(), "calculoimpuestos").add(Restrictions.eq("id", id)));
    }

    /**
     * For each enabled regime this finds the stored calculation for the period that contains time,
     * prunes duplicates, and stamps ultimocambio on the ones still current. No row is ever created
     * here, and a regime with no stored row is simply skipped.
     */
    @Override
    public void scheduleTaxCalculation(LocalDateTime time, boolean omitPersonasMorales) {
        // Only the year and month of time are used below. The day and the time of day have no
        // effect on which rows are found.
        Assert.notNull(time, "La fecha es inválida");
        // The regime flags are each read once up front. The Arrendamiento period flag and the
        // Personas Morales flag are read later, inside their own branches.
        final boolean tieneActividad = empresaContext.configuracionDao().getBoolean("__331__");
        final boolean tieneServicios = empresaContext.configuracionDao().getBoolean("__335__");
        final boolean tieneArrendamiento = empresaContext.configuracionDao().getBoolean("__333__");
        final boolean tieneSimplificado = empresaContext.configuracionDao().getBoolean("__336__");
        final boolean tieneIncorporacion = empresaContext.configuracionDao().getBoolean("__332__");

        // Holds at most one row per regime, so at most six once all branches have run. Rows are
        // added in the order the branches run.
        List<CalculoImpuestosDto> calculos = new ArrayList<>();
        // Keeps only the last calculation found, deleting the older duplicates
        Function<List<Filter>, CalculoImpuestosDto> function = filters -> {
            // searchTaxCalculations sorts ascending by ultimocambio. The rows deleted are
            // therefore the earliest changed, and the row kept is the last one. Under PostgreSQL's
            // default ordering a null ultimocambio sorts last, so a never-changed row is the one
            // kept.
            final List<CalculoImpuestosDto> list = searchTaxCalculations(filters);
            // Each duplicate is deleted with its own statement, right away, in the middle of what
            // is otherwise a lookup.
            while (list.size() > 1) {
                // The earliest row is deleted by its id. Removing it from the local list as well
                // is what lets the loop stop once a single row is left.
                executeUpdate2(Query.delete(getConnectionProvider().getSchema(), "calculoimpuestos").add(Restrictions.eq("id", list.get(0).getId())));
                list.remove(0);
            }
            // With no matching row this yields null, and addIfNotNull then leaves calculos
            // unchanged.
            return list.size() > 0 ? list.get(0) : null;
        };

        // Actividad Empresarial rows are stored with tipo P and a monthly periodicidad, which is
        // the name CatalogConstants.monthNameByMonth gives for the month.
        if (tieneActividad) {
            List<Filter> filterList = new ArrayList<>();
            filterList.add(FilterFactory.eq("e.tipo", "P"));
            filterList.add(FilterFactory.eq("e.aplicapara", "Actividad Empresarial"));
            filterList.add(FilterFactory.eq("e.anio", time.getYear()));
            filterList.add(FilterFactory.eq("e.periodicidad", CatalogConstants.monthNameByMonth(time.getMonth())));
            CfdiReportUtils.addIfNotNull(calculos, function.apply(filterList));
        }

        // Servicios Profesionales uses the same tipo P and monthly key as Actividad Empresarial.
        // Only aplicapara differs.
        if (tieneServicios) {
            List<Filter> filterList = new ArrayList<>();
            filterList.add(FilterFactory.eq("e.tipo", "P"));
            filterList.add(FilterFactory.eq("e.aplicapara", "Servicios Profesionales"));
            filterList.add(FilterFactory.eq("e.anio", time.getYear()));
            filterList.add(FilterFactory.eq("e.periodicidad", CatalogConstants.monthNameByMonth(time.getMonth())));
            CfdiReportUtils.addIfNotNull(calculos, function.apply(filterList));
        }

        // Arrendamiento rows use tipo F, and their periodicidad depends on the flag read just
        // below.
        if (tieneArrendamiento) {
            // With the flag set, the month maps to the first month of its three-month block. May
            // falls in April to June and is stored under "Abril"; November goes to "Octubre".
            final boolean bimestral = empresaContext.configuracionDao().getBoolean("__361__");
            final String perio;
            final YearMonth month = YearMonth.from(time);
            // Without the flag, Arrendamiento is keyed by month like the tipo P regimes.
            if (!bimestral) {
                perio = CatalogConstants.monthNameByMonth(time.getMonth());
            } else if (!month.isBefore(YearMonth.of(time.getYear(), Month.JANUARY)) && !month.isAfter(YearMonth.of(time.getYear(), Month.MARCH))) {
                perio = "Enero";
            } else if (!month.isBefore(YearMonth.of(time.getYear(), Month.APRIL)) && !month.isAfter(YearMonth.of(time.getYear(), Month.JUNE))) {
                perio = "Abril";
            } else if (!month.isBefore(YearMonth.of(time.getYear(), Month.JULY)) && !month.isAfter(YearMonth.of(time.getYear(), Month.SEPTEMBER))) {
                perio = "Julio";
            } else {
                perio = "Octubre";
            }
            List<Filter> filterList = new ArrayList<>();
            // Here tipo is F, unlike the P used by the monthly regimes above.
            filterList.add(FilterFactory.eq("e.tipo", "F"));
            filterList.add(FilterFactory.eq("e.aplicapara", "Arrendamiento"));
            filterList.add(FilterFactory.eq("e.anio", time.getYear()));
            filterList.add(FilterFactory.eq("e.periodicidad", perio));
            CfdiReportUtils.addIfNotNull(calculos, function.apply(filterList));
        }

        // Simplificado de Confianza is keyed monthly with tipo P.
        if (tieneSimplificado) {
            List<Filter> filterList = new ArrayList<>();
            filterList.add(FilterFactory.eq("e.tipo", "P"));
            filterList.add(FilterFactory.eq("e.aplicapara", "Simplificado de Confianza"));
            filterList.add(FilterFactory.eq("e.anio", time.getYear()));
            filterList.add(FilterFactory.eq("e.periodicidad", CatalogConstants.monthNameByMonth(time.getMonth())));
            CfdiReportUtils.addIfNotNull(calculos, function.apply(filterList));
        }

        // Incorporación Fiscal rows are read with tipo F, and its period needs no configuration
        // flag.
        if (tieneIncorporacion) {
            final String perio;
            // Incorporación Fiscal pairs the months and names each pair after its first month.
            // August goes to "Julio" and December to "Noviembre".
            if (time.getMonth() == Month.JANUARY || time.getMonth() == Month.FEBRUARY) {
                perio = "Enero";
            } else if (time.getMonth() == Month.MARCH || time.getMonth() == Month.APRIL) {
                perio = "Marzo";
            } else if (time.getMonth() == Month.MAY || time.getMonth() == Month.JUNE) {
                perio = "Mayo";
            } else if (time.getMonth() == Month.JULY || time.getMonth() == Month.AUGUST) {
                perio = "Julio";
            } else if (time.getMonth() == Month.SEPTEMBER || time.getMonth() == Month.OCTOBER) {
                perio = "Septiembre";
            } else {
                perio = "Noviembre";
            }
            List<Filter> filterList = new ArrayList<>();
            // Same tipo F as Arrendamiento. periodicidad is the pair name chosen above.
            filterList.add(FilterFactory.eq("e.tipo", "F"));
            filterList.add(FilterFactory.eq("e.aplicapara", "Incorporación Fiscal"));
            filterList.add(FilterFactory.eq("e.anio", time.getYear()));
            filterList.add(FilterFactory.eq("e.periodicidad", perio));
            CfdiReportUtils.addIfNotNull(calculos, function.apply(filterList));
        }

        // Personas Morales repeats the duplicate pruning inline. The caller can skip it through
        // omitPersonasMorales whatever the configuration flag says.
        if (!omitPersonasMorales && empresaContext.configuracionDao().getBoolean("__334__")) {
            // Personas Morales is keyed monthly with tipo P, like Actividad Empresarial.
            List<Filter> filterList = new ArrayList<>();
            filterList.add(FilterFactory.eq("e.tipo", "P"));
            filterList.add(FilterFactory.eq("e.aplicapara", "Personas Morales"));
            filterList.add(FilterFactory.eq("e.anio", time.getYear()));
            filterList.add(FilterFactory.eq("e.periodicidad", CatalogConstants.monthNameByMonth(time.getMonth())));
            // The list comes back ascending by ultimocambio, so the deletes below drop the same
            // earliest rows that the shared function drops.
            final List<CalculoImpuestosDto> list = searchTaxCalculations(filterList);
            while (list.size() > 1) {
                executeUpdate2(Query.delete(getConnectionProvider().getSchema(), "calculoimpuestos").add(Restrictions.eq("id", list.get(0).getId())));
                list.remove(0);
            }
            // A match is added directly, which has the same effect as addIfNotNull in the other
            // branches.
            if (list.size() > 0) {
                calculos.add(list.get(0));
            }
        }

        // One timestamp is taken for the whole batch, so every row marked in this call gets the
        // same ultimocambio.
        final Date now = new Date();
        // Rows are visited in branch order, and each qualifying row gets its own update statement.
        for (CalculoImpuestosDto dto : calculos) {
            // Only rows that have been calculated and not marked since are touched: those with no
            // ultimocambio, or one earlier than ultimocalculo. Rows already marked keep their
            // earlier ultimocambio, and rows with no ultimocalculo are left alone.
            if (dto.getUltimoCalculo() != null && (dto.getUltimoCambio() == null || DateUtils.lt(dto.getUltimoCambio(), dto.getUltimoCalculo()))) {
                // Only ultimocambio changes. ultimocalculo and valores are left as
                // setTaxDeclarationNote wrote them.
                executeUpdate2(Query.update(getConnectionProvider().getSchema(), "calculoimpuestos")
                    .addValue("ultimocambio", now)
                    .add(Restrictions.eq("id", dto.getId())));
            }
        }
    }

    /**
     * Looks up a single stored calculation by running searchTaxCalculations with one filter on
     * e.id.
     */
    @Override
    public CalculoImpuestosDto getTaxCalculation(int id) {
        // Returns null when no row has that id.
        return singleOrNull(searchTaxCalculations(CollectionUtils.toList(FilterFactory.eq("e.id", id))));
    }

    /**
     * Runs a filtered select over calculoimpuestos. Filter field names must use the alias e, as
     * every caller in this class does.
     */
    @Override
    public List<CalculoImpuestosDto> searchTaxCalculations(List<Filter> filters) {
        // Nine columns are projected for CalculoImpuestosMapper. comentarios and poliza_id are
        // never read back.
        final Query query = Query
            .select(getConnectionProvider().getSchema(), "calculoimpuestos as e")
            .setProjection(Projections.createList()
                .add(Projections.property("e.id"))
                .add(Projections.property("e.tipo"))
                .add(Projections.property("e.aplicapara"))
                .add(Projections.property("e.anio"))
                .add(Projections.property("e.periodicidad"))
                .add(Projections.property("e.identificador"))
                .add(Projections.property("e.ultimocambio"))
                .add(Projections.property("e.ultimocalculo"))
                .add(Projections.property("e.valores")))
            .sortAsc("e.ultimocambio");
        applyFilters(query, filters);
        return queryList(query, new CalculoImpuestosMapper());
    }

    /**
     * Monthly direct-tax figures for Actividad Empresarial, computed through the shared regime
     * calculation.
     */
    @Override
    public CalculoDirectoDto calculateDirectTaxes(YearMonth month, boolean preliminar) {
        return calcularRegimenDirecto("Actividad Empresarial", month, preliminar);
    }

    /**
     * Runs the same shared calculation for Servicios Profesionales.
     */
    @Override
    public CalculoDirectoDto calculateDirectTaxesPreview(YearMonth month, boolean preliminar) {
        return calcularRegimenDirecto("Servicios Profesionales", month, preliminar);
    }

    /**
     * Shared monthly calculation for one regime. It takes the cobros and pagos paid in the month
     * and crosses over credit documents: pagos with an issued document reduce income, and cobros
     * with a received document reduce expenses.
     */
    private CalculoDirectoDto calcularRegimenDirecto(String aplicaPara, YearMonth month, boolean preliminar) {
        // A null month is refused before any date arithmetic is attempted.
        Assert.notNull(month, "El mes es inválido");
        Assert.isTrue(month.getYear() >= 2014, "El año debe ser igual o mayor al 2014");

        // The window runs from the first day at 00:00:00 to the last day at 23:59:59.
        final LocalDateTime inicio = month.atDay(1).atStartOfDay();
        final LocalDateTime fin = month.atEndOfMonth().atTime(23, 59, 59);
        // Cobros are fetched in ascending fechapago. The two -1 arguments are the page bounds, and
        // every findPage call in this class passes them.
        final List<CobroRealizadoDto> cobros = empresaContext.cobroRealizadoDao().findPage(CollectionUtils.toList(
            FilterFactory.bw("e.fechapago", inicio, fin),
            FilterFactory.eq("e.aplicapara", aplicaPara),
            FilterFactory.notIn("e.acumulable", Arrays.asList("No Aplica", "Descuentos y Devoluciones S/Gastos Personales"))), CollectionUtils.toList(Order.asc("e.fechapago")), -1, -1);
        // No Deducible pagos are still fetched here. They are filtered item by item below because
        // their withheld taxes are still counted.
        final List<PagoRealizadoDto> pagos = empresaContext.pagoRealizadoDao().findPage(CollectionUtils.toList(
            FilterFactory.bw("e.fechapago", inicio, fin),
            FilterFactory.eq("e.aplicapara", aplicaPara),
            FilterFactory.notIn("e.deducible", Arrays.asList("Activos Fijos", "Personales", "No Aplica"))), CollectionUtils.toList(Order.asc("e.fechapago")), -1, -1);

        // Tax codes are mapped to names once per call, and the map is shared by every PaymentEntry
        // built below.
        final Map<String, String> impuestoNames = TaxUtils.mapTaxNamesByCode(globalContext.globalConfiguracionDao().getJsonObject("__229__"));
        // preliminar is only passed to the result's constructor. No step in this method branches
        // on it.
        final CalculoDirectoDto dto = new CalculoDirectoDto(preliminar);
        // Every cobro except those carrying a received document counts as income.
        final List<PaymentEntry> ingresos = cobros.stream().filter(item -> !"CfdiRecibido".equals(item.getTipoDocumento())).map(item -> new PaymentEntry(item, impuestoNames)).collect(Collectors.toList());
        // Cobros carrying a received document are kept apart so they can be processed as expense
        // reductions.
        final List<PaymentEntry> ingresosRecibidos = cobros.stream().filter(item -> "CfdiRecibido".equals(item.getTipoDocumento())).map(item -> new PaymentEntry(item, impuestoNames)).collect(Collectors.toList());
        // Every pago except those carrying an issued document counts as an expense.
        List<PaymentEntry> egresos = pagos.stream().filter(item -> !"CfdiEmitido".equals(item.getTipoDocumento())).map(item -> new PaymentEntry(item, impuestoNames)).collect(Collectors.toList());
        // Pagos carrying an issued document are kept apart so they can be processed as income
        // reductions.
        final List<PaymentEntry> egresosEmitidos = pagos.stream().filter(item -> "CfdiEmitido".equals(item.getTipoDocumento())).map(item -> new PaymentEntry(item, impuestoNames)).collect(Collectors.toList());
        // ingresos2 aliases ingresos unless the merge below replaces it with a new sorted list.
        List<PaymentEntry> ingresos2 = ingresos;
        // With no issued-document pagos, ingresos keeps the fechapago order from the query and no
        // re-sort is needed.
        if (egresosEmitidos.size() > 0) {
            // Issued-document pagos are merged into the income list so they are processed as
            // income reductions. The re-sort interleaves them by fecha so the detail lists come
            // out in date order. Stream sorting of a list is stable, so entries with the same
            // fecha keep cobros ahead of pagos.
            ingresos.addAll(egresosEmitidos);
            // Every entry must have a fecha at this point, because the comparator calls compareTo
            // on it.
            ingresos2 = ingresos.stream().sorted((first, second) -> first.getFecha().compareTo(second.getFecha())).collect(Collectors.toList());
        }
        if (ingresosRecibidos.size() > 0) {
            // Received-document cobros are merged into the expense list the same way and processed
            // as expense reductions.
            egresos.addAll(ingresosRecibidos);
            // egresos is reassigned to the sorted copy, and the expense loop below iterates that
            // copy.
            egresos = egresos.stream().sorted((first, second) -> first.getFecha().compareTo(second.getFecha())).collect(Collectors.toList());
        }

        // Cobros add and issued-document pagos subtract, both under the same split between público
        // and identified clients.
        for (PaymentEntry entry1 : ingresos2) {
            final TaxAmounts taxes = entry1.getTaxes();
            if (entry1.getCobro() != null) {
                final CobroRealizadoDto cobro = entry1.getCobro();
                // Income is recorded only when the entry has a positive total. Withheld ISR is
                // tested on its own, so an entry with a zero total can still add withholding.
                if (NumericUtils.gtZero(taxes.totalTax)) {
                    // Cobros from this RFC go to the público totals instead of the
                    // identified-client totals. Reductions below use the same split on the
                    // beneficiary RFC.
                    if ("XAXX010101000".equals(cobro.getClienteRfc())) {
                        // getNetTax supplies the amount recorded. totalTax only decides whether
                        // the entry counts at all.
                        dto.sumarPublico(cobro, taxes.getNetTax());
                    } else {
                        dto.sumarIngresos(cobro, taxes.getNetTax());
                    }
                }
                if (NumericUtils.gtZero(taxes.isrWithheld)) {
                    dto.sumarIsrQueMeRetuvieron(cobro, taxes.isrWithheld);
                }
            } else {
                // Entries that are not cobros are the issued-document pagos merged in above.
                final PagoRealizadoDto pago = entry1.getPago();
                if (NumericUtils.gtZero(taxes.totalTax)) {
                    if ("XAXX010101000".equals(pago.getBeneficiarioRfc())) {
                        dto.restarPublico(pago, taxes.getNetTax());
                    } else {
                        // An identified beneficiary reduces ingresos, mirroring what sumarIngresos
                        // does for cobros.
                        dto.restarIngresos(pago, taxes.getNetTax());
                    }
                }
                if (NumericUtils.gtZero(taxes.isrWithheld)) {
                    // ISR withheld on an issued document is taken back from the withheld total,
                    // independently of the totalTax test above.
                    dto.restarIsrQueMeRetuvieron(pago, taxes.isrWithheld);
                }
            }
        }

        // egresos holds the ordinary pagos plus any received-document cobros, in fecha order
        // whenever cobros were merged in.
        for (PaymentEntry entry : egresos) {
            final TaxAmounts taxes = entry.getTaxes();
            if (entry.getPago() != null) {
                final PagoRealizadoDto pago = entry.getPago();
                // A payroll payment adds gross pay, subsidy and PTU to expenses only when it is
                // not No Deducible. Its ISR, IMSS, INFONAVIT and FONACOT amounts are accumulated
                // either way.
                if (taxes.usesGravadoDeduction) {
                    if (!"No Deducible".equals(pago.getDeducible())) {
                        // Payroll expense is taxable gross plus exempt gross. The exempt net part
                        // is not included in it.
                        dto.sumarGastosNomina(pago, NumericUtils.bgAdd(taxes.taxableGross, taxes.exemptGross));
                        dto.sumarSubsidioEmpleo(pago, taxes.subsidizedEmployment);
                        dto.sumarPtu(pago, taxes.profitSharing);
                    }
                    dto.sumarIsrRetenidoSueldos(pago, taxes.isrRetained);
                    dto.sumarIsrReintegrado(pago, taxes.isrReinstated);
                    dto.sumarIsrCompensado(pago, taxes.isrCompensated);
                    dto.sumarImss(pago, taxes.imssTotal);
                    dto.sumarInfonavit(pago, taxes.infonavitTotal);
                    dto.sumarFonacot(pago, taxes.fonacotTotal);
                    // The exempt total is exempt gross plus exempt net, while only the gross part
                    // is split into the 47 and 53 buckets. intValue truncates, so a percent of
                    // 47.5 counts as 47, and any value other than 47 or 53 lands in neither
                    // bucket.
                    if (NumericUtils.gtZero(CfdiReportUtils.sumAmounts(taxes.exemptGross, taxes.exemptNet))) {
                        dto.sumarNominaExento(pago, CfdiReportUtils.sumAmounts(taxes.exemptGross, taxes.exemptNet));
                        if (taxes.exemptDeductionPercent.intValue() == 47)
                            dto.sumarNominaExentoAl47(pago, taxes.exemptGross);
                        if (taxes.exemptDeductionPercent.intValue() == 53)
                            dto.sumarNominaExentoAl53(pago, taxes.exemptGross);
                    }
                } else {
                    // Depreciation and immediate-deduction documents go only to inversiones. They
                    // add nothing to egresos or to paid IVA.
                    if ("Depreciacion".equals(pago.getTipoDocumento()) || "DedInmediata".equals(pago.getTipoDocumento()) || "DedInmediataAct".equals(pago.getTipoDocumento())) {
                        if (!"No Deducible".equals(pago.getDeducible())) {
                            // The net amount goes to inversiones. Withheld ISR on these documents
                            // is not recorded anywhere.
                            dto.sumarInversiones(pago, taxes.getNetTax());
                        }
                    } else {
                        // ISR withheld from a supplier is taken before the deductibility test, so
                        // it is kept even for No Deducible payments.
                        if (NumericUtils.gtZero(taxes.isrWithheld)) dto.sumarIsrQueRetuve(pago, taxes.isrWithheld);
                        if (!"No Deducible".equals(pago.getDeducible())) {
                            // A positive totalTax gates the expense, while each paid tax is gated
                            // on its own amount. A tax can therefore be recorded with no expense
                            // line beside it.
                            if (NumericUtils.gtZero(taxes.totalTax)) dto.sumarEgresos(pago, taxes.getNetTax());
                            // ivaOther feeds the 16 total. The null third argument is the base,
                            // which this method does not supply.
                            if (NumericUtils.gtZero(taxes.ivaOther)) dto.sumarIva16Pagado(pago, taxes.ivaOther, null);
                            if (NumericUtils.gtZero(taxes.iva8)) dto.sumarIva8Pagado(pago, taxes.iva8, null);
                            if (NumericUtils.gtZero(taxes.iepsTotal)) dto.sumarIepsPagado(pago, taxes.iepsTotal);
                            if (NumericUtils.gtZero(taxes.ishTotal)) dto.sumarIshPagado(pago, taxes.ishTotal);
                            if (NumericUtils.gtZero(taxes.otherTaxTotal)) dto.sumarOtrosImpuestosPagado(pago, taxes.otherTaxTotal);
                        }
                    }
                }
            } else {
                // Received documents undo expenses and paid taxes with no deductibility test.
                final CobroRealizadoDto cobro = entry.getCobro();
                // These subtractions match the additions made for ordinary pagos. The inversiones
                // and payroll figures have no counterpart here.
                if (NumericUtils.gtZero(taxes.totalTax)) dto.restarEgresos(cobro, taxes.getNetTax());
                if (NumericUtils.gtZero(taxes.isrWithheld)) dto.restarIsrQueRetuve(cobro, taxes.isrWithheld);
                if (NumericUtils.gtZero(taxes.ivaOther)) dto.restarIva16Pagado(cobro, taxes.ivaOther, null);
                if (NumericUtils.gtZero(taxes.iva8)) dto.restarIva8Pagado(cobro, taxes.iva8, null);
                if (NumericUtils.gtZero(taxes.iepsTotal)) dto.restarIepsPagado(cobro, taxes.iepsTotal);
                if (NumericUtils.gtZero(taxes.ishTotal)) dto.restarIshPagado(cobro, taxes.ishTotal);
                if (NumericUtils.gtZero(taxes.otherTaxTotal)) dto.restarOtrosImpuestosPagado(cobro, taxes.otherTaxTotal);
            }
        }
        // The caller receives the dto with every sumar and restar call applied. Nothing is written
        // to the database.
        return dto;
    }

    /**
     * Arrendamiento calculation. It covers a month, or three months when the period flag is set,
     * and processes cobros and then pagos in two plain passes with no PaymentEntry merging.
     */
    @Override
    public CalculoDirectoDto calculateDirectTaxesFinal(YearMonth month, boolean preliminar) {
        Assert.notNull(month, "El mes es inválido");
        Assert.isTrue(month.getYear() >= 2014, "El año debe ser igual o mayor al 2014");

        // The flag that picks the three-month periodicidad in scheduleTaxCalculation also sets the
        // window length here.
        final boolean bimestral = empresaContext.configuracionDao().getBoolean("__361__");
        final boolean excluirPagos = empresaContext.configuracionDao().getBoolean("__360__");
        final LocalDateTime inicio = month.atDay(1).atStartOfDay();
        final LocalDateTime fin;
        if (!bimestral) {
            fin = month.atEndOfMonth().atTime(23, 59, 59);
        } else {
            // Example: April with the flag set runs from April 1 at 00:00:00 to June 30 at
            // 23:59:59. The window starts at whatever month is passed, so it lines up with a
            // stored block only when month is the block's first month.
            fin = month.plusMonths(2).atEndOfMonth().atTime(23, 59, 59);
        }
        // Arrendamiento cobros of every document type are fetched, and the loop below picks out
        // the received documents.
        final List<CobroRealizadoDto> cobros = empresaContext.cobroRealizadoDao().findPage(CollectionUtils.toList(
            FilterFactory.bw("e.fechapago", inicio, fin),
            FilterFactory.eq("e.aplicapara", "Arrendamiento"),
            FilterFactory.notIn("e.acumulable", Arrays.asList("No Aplica", "Descuentos y Devoluciones S/Gastos Personales"))), CollectionUtils.toList(Order.asc("e.fechapago")), -1, -1);
        final List<PagoRealizadoDto> pagos;

        // With excluirPagos set, only pagos with an issued document are fetched, so the only pagos
        // left are income reductions. The CfdiRecibido branch for cobros below follows the same
        // flag, which leaves no expense figures at all.
        if (!excluirPagos) {
            // Unlike calcularRegimenDirecto, the query already excludes No Deducible pagos, so
            // every fetched pago that is not an issued document counts in full.
            pagos = empresaContext.pagoRealizadoDao().findPage(CollectionUtils.toList(
                FilterFactory.bw("e.fechapago", inicio, fin),
                FilterFactory.eq("e.aplicapara", "Arrendamiento"),
                FilterFactory.notIn("e.deducible", Arrays.asList("Activos Fijos", "Personales", "No Deducible", "No Aplica"))), CollectionUtils.toList(Order.asc("e.fechapago")), -1, -1);
        } else {
            pagos = empresaContext.pagoRealizadoDao().findPage(CollectionUtils.toList(
                FilterFactory.bw("e.fechapago", inicio, fin),
                FilterFactory.eq("e.tipodocumento", "CfdiEmitido"),
                FilterFactory.eq("e.aplicapara", "Arrendamiento"),
                FilterFactory.notIn("e.deducible", Arrays.asList("Activos Fijos", "Personales", "No Deducible", "No Aplica"))), CollectionUtils.toList(Order.asc("e.fechapago")), -1, -1);
        }

        final Map<String, String> impuestoNames = TaxUtils.mapTaxNamesByCode(globalContext.globalConfiguracionDao().getJsonObject("__229__"));
        final CalculoDirectoDto dto = new CalculoDirectoDto(preliminar);
        // Nothing is merged or re-sorted here. All cobros are processed first and then all pagos,
        // each in fechapago order.
        for (CobroRealizadoDto cobro : cobros) {
            // Tax amounts are parsed straight from impuestosMxn, without the PaymentEntry wrapper
            // used in the other methods.
            final TaxAmounts taxes = new TaxAmounts(cobro.getImpuestosMxn(), impuestoNames);
            if ("CfdiRecibido".equals(cobro.getTipoDocumento())) {
                if (!excluirPagos) {
                    // These mirror the pago additions below, except for withheld ISR, which
                    // received documents do not undo here.
                    if (NumericUtils.gtZero(taxes.totalTax)) dto.restarEgresos(cobro, taxes.getNetTax());
                    if (NumericUtils.gtZero(taxes.ivaOther)) dto.restarIva16Pagado(cobro, taxes.ivaOther, null);
                    if (NumericUtils.gtZero(taxes.iva8)) dto.restarIva8Pagado(cobro, taxes.iva8, null);
                    if (NumericUtils.gtZero(taxes.iepsTotal)) dto.restarIepsPagado(cobro, taxes.iepsTotal);
                    if (NumericUtils.gtZero(taxes.ishTotal)) dto.restarIshPagado(cobro, taxes.ishTotal);
                    if (NumericUtils.gtZero(taxes.otherTaxTotal)) dto.restarOtrosImpuestosPagado(cobro, taxes.otherTaxTotal);
                }
            } else {
                // Arrendamiento has no público split. Every income cobro goes to ingresos whatever
                // the client RFC.
                if (NumericUtils.gtZero(taxes.totalTax)) dto.sumarIngresos(cobro, taxes.getNetTax());
                if (NumericUtils.gtZero(taxes.isrWithheld)) dto.sumarIsrQueMeRetuvieron(cobro, taxes.isrWithheld);
            }
        }
        for (PagoRealizadoDto pago : pagos) {
            // The beneficiary name is filled in before the pago is handed to the dto.
            CfdiReportUtils.setBeneficiarioName(pago);
            final TaxAmounts taxes = new TaxAmounts(pago.getImpuestosMxn(), impuestoNames);
            // An issued document reverses both the income and the ISR withheld on it.
            if ("CfdiEmitido".equals(pago.getTipoDocumento())) {
                if (NumericUtils.gtZero(taxes.totalTax)) dto.restarIngresos(pago, taxes.getNetTax());
                if (NumericUtils.gtZero(taxes.isrWithheld)) dto.restarIsrQueMeRetuvieron(pago, taxes.isrWithheld);
            } else {
                // Other pagos are expenses with their paid taxes. Arrendamiento has no payroll or
                // inversiones handling, and withheld ISR on these pagos is not recorded.
                if (NumericUtils.gtZero(taxes.totalTax)) dto.sumarEgresos(pago, taxes.getNetTax());
                if (NumericUtils.gtZero(taxes.ivaOther)) dto.sumarIva16Pagado(pago, taxes.ivaOther, null);
                if (NumericUtils.gtZero(taxes.iva8)) dto.sumarIva8Pagado(pago, taxes.iva8, null);
                if (NumericUtils.gtZero(taxes.iepsTotal)) dto.sumarIepsPagado(pago, taxes.iepsTotal);
                if (NumericUtils.gtZero(taxes.ishTotal)) dto.sumarIshPagado(pago, taxes.ishTotal);
                if (NumericUtils.gtZero(taxes.otherTaxTotal)) dto.sumarOtrosImpuestosPagado(pago, taxes.otherTaxTotal);
            }
        }
        return dto;
    }

    /**
     * Incorporación Fiscal calculation over a two-month window. It uses the same split and merge
     * as calcularRegimenDirecto but also records IVA per base alongside the amounts.
     */
    @Override
    public CalculoIncorporacionFiscalDirectoDto calculateIncorporacionFiscal(YearMonth month, boolean preliminar) {
        Assert.notNull(month, "El mes es inválido");
        Assert.isTrue(month.getYear() >= 2014, "El año debe ser igual o mayor al 2014");

        final LocalDateTime inicio = month.atDay(1).atStartOfDay();
        // Two-month window: March gives March 1 to April 30 at 23:59:59. This matches the month
        // pairs used for Incorporación Fiscal in scheduleTaxCalculation.
        final LocalDateTime fin = month.plusMonths(1).atEndOfMonth().atTime(23, 59, 59);
        // Cobros and pagos use the same exclusions as the monthly regimes. No Deducible pagos
        // therefore still arrive and are skipped item by item.
        final List<CobroRealizadoDto> cobros = empresaContext.cobroRealizadoDao().findPage(CollectionUtils.toList(
            FilterFactory.bw("e.fechapago", inicio, fin),
            FilterFactory.eq("e.aplicapara", "Incorporación Fiscal"),
            FilterFactory.notIn("e.acumulable", Arrays.asList("No Aplica", "Descuentos y Devoluciones S/Gastos Personales"))), CollectionUtils.toList(Order.asc("e.fechapago")), -1, -1);
        final List<PagoRealizadoDto> pagos = empresaContext.pagoRealizadoDao().findPage(CollectionUtils.toList(
            FilterFactory.bw("e.fechapago", inicio, fin),
            FilterFactory.eq("e.aplicapara", "Incorporación Fiscal"),
            FilterFactory.notIn("e.deducible", Arrays.asList("Activos Fijos", "Personales", "No Aplica"))), CollectionUtils.toList(Order.asc("e.fechapago")), -1, -1);

        final Map<String, String> impuestoNames = TaxUtils.mapTaxNamesByCode(globalContext.globalConfiguracionDao().getJsonObject("__229__"));
        final CalculoIncorporacionFiscalDirectoDto dto = new CalculoIncorporacionFiscalDirectoDto(preliminar);
        // Same four-way split as in calcularRegimenDirecto: received documents among cobros become
        // expense reductions, and issued documents among pagos become income reductions.
        final List<PaymentEntry> ingresos = cobros.stream().filter(item -> !"CfdiRecibido".equals(item.getTipoDocumento())).map(item -> new PaymentEntry(item, impuestoNames)).collect(Collectors.toList());
        final List<PaymentEntry> ingresosRecibidos = cobros.stream().filter(item -> "CfdiRecibido".equals(item.getTipoDocumento())).map(item -> new PaymentEntry(item, impuestoNames)).collect(Collectors.toList());
        List<PaymentEntry> egresos = pagos.stream().filter(item -> !"CfdiEmitido".equals(item.getTipoDocumento())).map(item -> new PaymentEntry(item, impuestoNames)).collect(Collectors.toList());
        final List<PaymentEntry> egresosEmitidos = pagos.stream().filter(item -> "CfdiEmitido".equals(item.getTipoDocumento())).map(item -> new PaymentEntry(item, impuestoNames)).collect(Collectors.toList());
        List<PaymentEntry> ingresos2 = ingresos;
        // The merge and re-sort happen only when there is something to merge.
        if (egresosEmitidos.size() > 0) {
            ingresos.addAll(egresosEmitidos);
            ingresos2 = ingresos.stream().sorted((first, second) -> first.getFecha().compareTo(second.getFecha())).collect(Collectors.toList());
        }
        if (ingresosRecibidos.size() > 0) {
            egresos.addAll(ingresosRecibidos);
            egresos = egresos.stream().sorted((first, second) -> first.getFecha().compareTo(second.getFecha())).collect(Collectors.toList());
        }

        for (PaymentEntry entry1 : ingresos2) {
            final TaxAmounts taxes = entry1.getTaxes();
            if (entry1.getCobro() != null) {
                final CobroRealizadoDto cobro = entry1.getCobro();
                if (NumericUtils.gtZero(taxes.totalTax)) {
                    if ("XAXX010101000".equals(cobro.getClienteRfc())) {
                        dto.sumarPublico(cobro, taxes.getNetTax());
                    } else {
                        dto.sumarIngresos(cobro, taxes.getNetTax());
                        // IVA is recorded per base. The general base goes to the 16 totals, and
                        // either of the two 8 bases goes to the 8 totals. Zero-rate and exempt
                        // bases are recorded without a tax amount.
                        if (NumericUtils.gtZero(taxes.ivaGeneralBase)) {
                            dto.sumarBaseIva16Cobrado(cobro, taxes.ivaGeneralBase);
                            // The tax and its base are passed together, so the dto can keep both
                            // on one detail line.
                            dto.sumarIva16Cobrado(cobro, taxes.ivaOther, taxes.ivaGeneralBase);
                        }
                        if (NumericUtils.gtZero(taxes.ivaZfnBase)) {
                            dto.sumarBaseIva8Cobrado(cobro, taxes.ivaZfnBase);
                            dto.sumarIva8Cobrado(cobro, taxes.iva8, taxes.ivaZfnBase);
                        }
                        if (NumericUtils.gtZero(taxes.ivaZfsBase)) {
                            dto.sumarBaseIva8Cobrado(cobro, taxes.ivaZfsBaseSum);
                            dto.sumarIva8Cobrado(cobro, taxes.iva8, taxes.ivaZfsBaseSum);
                        }
                        if (NumericUtils.gtZero(taxes.ivaZeroBase)) {
                            dto.sumarBaseIvaCeroCobrado(cobro, taxes.ivaZeroBase);
                        }
                        if (NumericUtils.gtZero(taxes.ivaExemptBase)) {
                            dto.sumarBaseIvaExentoCobrado(cobro, taxes.ivaExemptBase);
                        }
                        // IVA withheld by the client is only counted inside the identified-client
                        // branch, so público cobros never add any.
                        if (NumericUtils.gtZero(taxes.ivaWithheld)) {
                            dto.sumarIvaQueMeRetuvieron(cobro, taxes.ivaWithheld, null);
                        }
                    }
                }
                // Withheld ISR is recorded for público cobros too, because this test sits outside
                // the RFC split.
                if (NumericUtils.gtZero(taxes.isrWithheld)) {
                    dto.sumarIsrQueMeRetuvieron(cobro, taxes.isrWithheld);
                }
            } else {
                final PagoRealizadoDto pago = entry1.getPago();
                if (NumericUtils.gtZero(taxes.totalTax)) {
                    if ("XAXX010101000".equals(pago.getBeneficiarioRfc())) {
                        // Público reductions undo only the amount. IVA bases are undone only for
                        // identified beneficiaries, which matches how they were added.
                        dto.restarPublico(pago, taxes.getNetTax());
                    } else {
                        dto.restarIngresos(pago, taxes.getNetTax());
                        if (NumericUtils.gtZero(taxes.ivaGeneralBase)) {
                            dto.restarBaseIva16Cobrado(pago, taxes.ivaGeneralBase);
                            dto.restarIva16Cobrado(pago, taxes.ivaOther, taxes.ivaGeneralBase);
                        }
                        if (NumericUtils.gtZero(taxes.ivaZfnBase)) {
                            dto.restarBaseIva8Cobrado(pago, taxes.ivaZfnBase);
                            dto.restarIva8Cobrado(pago, taxes.iva8, taxes.ivaZfnBase);
                        }
                        if (NumericUtils.gtZero(taxes.ivaZfsBase)) {
                            dto.restarBaseIva8Cobrado(pago, taxes.ivaZfsBase);
                            dto.restarIva8Cobrado(pago, taxes.iva8, taxes.ivaZfsBase);
                        }
                        if (NumericUtils.gtZero(taxes.ivaZeroBase)) {
                            dto.restarBaseIvaCeroCobrado(pago, taxes.ivaZeroBase);
                        }
                        if (NumericUtils.gtZero(taxes.ivaExemptBase)) {
                            dto.restarBaseIvaExentoCobrado(pago, taxes.ivaExemptBase);
                        }
                        if (NumericUtils.gtZero(taxes.ivaWithheld)) {
                            dto.restarIvaQueMeRetuvieron(pago, taxes.ivaWithheld, null);
                        }
                    }
                }
                if (NumericUtils.gtZero(taxes.isrWithheld)) {
                    dto.restarIsrQueMeRetuvieron(pago, taxes.isrWithheld);
                }
            }
        }

        for (PaymentEntry entry : egresos) {
            final TaxAmounts taxes = entry.getTaxes();
            if (entry.getPago() != null) {
                final PagoRealizadoDto pago = entry.getPago();
                // The beneficiary name is filled in before the pago reaches any dto method, as in
                // calculateDirectTaxesFinal.
                CfdiReportUtils.setBeneficiarioName(pago);
                // Payroll handling here is identical to calcularRegimenDirecto.
                if (taxes.usesGravadoDeduction) {
                    if (!"No Deducible".equals(pago.getDeducible())) {
                        dto.sumarGastosNomina(pago, NumericUtils.bgAdd(taxes.taxableGross, taxes.exemptGross));
                        dto.sumarSubsidioEmpleo(pago, taxes.subsidizedEmployment);
                        dto.sumarPtu(pago, taxes.profitSharing);
                    }
                    dto.sumarIsrRetenidoSueldos(pago, taxes.isrRetained);
                    dto.sumarIsrReintegrado(pago, taxes.isrReinstated);
                    dto.sumarIsrCompensado(pago, taxes.isrCompensated);
                    dto.sumarImss(pago, taxes.imssTotal);
                    dto.sumarInfonavit(pago, taxes.infonavitTotal);
                    dto.sumarFonacot(pago, taxes.fonacotTotal);
                    if (NumericUtils.gtZero(CfdiReportUtils.sumAmounts(taxes.exemptGross, taxes.exemptNet))) {
                        dto.sumarNominaExento(pago, CfdiReportUtils.sumAmounts(taxes.exemptGross, taxes.exemptNet));
                        if (taxes.exemptDeductionPercent.intValue() == 47)
                            dto.sumarNominaExentoAl47(pago, taxes.exemptGross);
                        if (taxes.exemptDeductionPercent.intValue() == 53)
                            dto.sumarNominaExentoAl53(pago, taxes.exemptGross);
                    }
                } else {
                    // There is no inversiones branch and no withheld-ISR total here. Every
                    // deductible non-payroll pago is treated as a regular expense with its IVA
                    // bases.
                    if (!"No Deducible".equals(pago.getDeducible())) {
                        if (NumericUtils.gtZero(taxes.totalTax)) dto.sumarEgresos(pago, taxes.getNetTax());
                        if (NumericUtils.gtZero(taxes.ivaGeneralBase)) {
                            dto.sumarBaseIva16Pagado(pago, taxes.ivaGeneralBase);
                            dto.sumarIva16Pagado(pago, taxes.ivaOther, taxes.ivaGeneralBase);
                        }
                        if (NumericUtils.gtZero(taxes.ivaZfnBase)) {
                            dto.sumarBaseIva8Pagado(pago, taxes.ivaZfnBase);
                            dto.sumarIva8Pagado(pago, taxes.iva8, taxes.ivaZfnBase);
                        }
                        if (NumericUtils.gtZero(taxes.ivaZfsBase)) {
                            dto.sumarBaseIva8Pagado(pago, taxes.ivaZfsBase);
                            dto.sumarIva8Pagado(pago, taxes.iva8, taxes.ivaZfsBase);
                        }
                        // Zero-rate paid bases are recorded, while the exempt base has no
                        // paid-side total in this method.
                        if (NumericUtils.gtZero(taxes.ivaZeroBase)) {
                            dto.sumarBaseIvaCeroPagado(pago, taxes.ivaZeroBase);
                        }
                        if (NumericUtils.gtZero(taxes.iepsTotal)) dto.sumarIepsPagado(pago, taxes.iepsTotal);
                        if (NumericUtils.gtZero(taxes.ishTotal)) dto.sumarIshPagado(pago, taxes.ishTotal);
                        if (NumericUtils.gtZero(taxes.otherTaxTotal)) dto.sumarOtrosImpuestosPagado(pago, taxes.otherTaxTotal);
                    }
                }
            } else {
                // Received-document cobros undo expenses and paid taxes without any deductibility
                // test.
                final CobroRealizadoDto cobro = entry.getCobro();
                if (NumericUtils.gtZero(taxes.totalTax)) dto.restarEgresos(cobro, taxes.getNetTax());
                // For received documents a base is undone only when its matching tax is positive.
                // The two 8 bases are undone together as one sum.
                if (NumericUtils.gtZero(taxes.ivaOther)) {
                    dto.restarBaseIva16Pagado(cobro, taxes.ivaGeneralBase);
                    dto.restarIva16Pagado(cobro, taxes.ivaOther, null);
                }
                if (NumericUtils.gtZero(taxes.iva8)) {
                    // Example: a ZFN base of 500.00 and a ZFS base of 300.00 with a positive iva8
                    // undo 800.00 of 8 base in a single call.
                    dto.restarBaseIva8Pagado(cobro, NumericUtils.bgAdd(taxes.ivaZfnBase, taxes.ivaZfsBase));
                    dto.restarIva8Pagado(cobro, taxes.iva8, null);
                }
                if (NumericUtils.gtZero(taxes.ivaZeroBase)) {
                    dto.restarBaseIvaCeroPagado(cobro, taxes.ivaZeroBase);
                }
                if (NumericUtils.gtZero(taxes.iepsTotal)) dto.restarIepsPagado(cobro, taxes.iepsTotal);
                if (NumericUtils.gtZero(taxes.ishTotal)) dto.restarIshPagado(cobro, taxes.ishTotal);
                if (NumericUtils.gtZero(taxes.otherTaxTotal)) dto.restarOtrosImpuestosPagado(cobro, taxes.otherTaxTotal);
            }
        }
        // The dto goes back to the caller without being stored.
        return dto;
    }

    /**
     * Simplificado de Confianza monthly calculation, available from 2022. Income is classified by
     * acumulable, income reductions by deducible, and only payroll contributes on the expense
     * side.
     */
    @Override
    public CalculoSimplificadoDeConfianzaDirectoDto calculateSimplifiedTrust(YearMonth month, boolean preliminar) {
        Assert.notNull(month, "El mes es inválido");
        Assert.isTrue(month.getYear() >= 2022, "El año debe ser igual o mayor a 2022");

        final LocalDateTime inicio = month.atDay(1).atStartOfDay();
        final LocalDateTime fin = month.atEndOfMonth().atTime(23, 59, 59);
        final List<CobroRealizadoDto> cobros = empresaContext.cobroRealizadoDao().findPage(CollectionUtils.toList(
            FilterFactory.bw("e.fechapago", inicio, fin),
            FilterFactory.eq("e.aplicapara", "Simplificado de Confianza"),
            FilterFactory.notIn("e.acumulable", Arrays.asList("No Aplica", "Descuentos y Devoluciones S/Gastos Personales"))), CollectionUtils.toList(Order.asc("e.fechapago")), -1, -1);
        // Same pago exclusions as calcularRegimenDirecto.
        final List<PagoRealizadoDto> pagos = empresaContext.pagoRealizadoDao().findPage(CollectionUtils.toList(
            FilterFactory.bw("e.fechapago", inicio, fin),
            FilterFactory.eq("e.aplicapara", "Simplificado de Confianza"),
            FilterFactory.notIn("e.deducible", Arrays.asList("Activos Fijos", "Personales", "No Aplica"))), CollectionUtils.toList(Order.asc("e.fechapago")), -1, -1);

        final Map<String, String> impuestoNames = TaxUtils.mapTaxNamesByCode(globalContext.globalConfiguracionDao().getJsonObject("__229__"));
        final CalculoSimplificadoDeConfianzaDirectoDto dto = new CalculoSimplificadoDeConfianzaDirectoDto(preliminar);
        final List<PaymentEntry> ingresos = cobros.stream().filter(item -> !"CfdiRecibido".equals(item.getTipoDocumento())).map(item -> new PaymentEntry(item, impuestoNames)).collect(Collectors.toList());
        final List<PaymentEntry> ingresosRecibidos = cobros.stream().filter(item -> "CfdiRecibido".equals(item.getTipoDocumento())).map(item -> new PaymentEntry(item, impuestoNames)).collect(Collectors.toList());
        List<PaymentEntry> egresos = pagos.stream().filter(item -> !"CfdiEmitido".equals(item.getTipoDocumento())).map(item -> new PaymentEntry(item, impuestoNames)).collect(Collectors.toList());
        final List<PaymentEntry> egresosEmitidos = pagos.stream().filter(item -> "CfdiEmitido".equals(item.getTipoDocumento())).map(item -> new PaymentEntry(item, impuestoNames)).collect(Collectors.toList());
        List<PaymentEntry> ingresos2 = ingresos;
        if (egresosEmitidos.size() > 0) {
            ingresos.addAll(egresosEmitidos);
            ingresos2 = ingresos.stream().sorted((first, second) -> first.getFecha().compareTo(second.getFecha())).collect(Collectors.toList());
        }
        if (ingresosRecibidos.size() > 0) {
            egresos.addAll(ingresosRecibidos);
            egresos = egresos.stream().sorted((first, second) -> first.getFecha().compareTo(second.getFecha())).collect(Collectors.toList());
        }

        // Income is split into five categories instead of the ingresos and público pair used by
        // the other regimes.
        for (PaymentEntry entry1 : ingresos2) {
            final TaxAmounts taxes = entry1.getTaxes();
            if (entry1.getCobro() != null) {
                final CobroRealizadoDto cobro = entry1.getCobro();
                if (NumericUtils.gtZero(taxes.totalTax)) {
                    // Income is classified by acumulable. Any value not listed here falls into
                    // actividad empresarial.
                    if ("Servicios Profesionales".equals(cobro.getAcumulable())) {
                        dto.sumarIngresosServiciosProfesionales(cobro, taxes.getNetTax());
                    } else if ("Actividades AGAPES".equals(cobro.getAcumulable())) {
                        dto.sumarIngresosAgapes(cobro, taxes.getNetTax());
                    } else if ("Enajenación de Activos Fijos y Terrenos Propios".equals(cobro.getAcumulable())) {
                        dto.sumarIngresosEnajenacionActivosFijos(cobro, taxes.getNetTax());
                    } else if ("Uso o Goce Temporal de Bienes".equals(cobro.getAcumulable())) {
                        dto.sumarIngresosUsoGoceTemporalBienes(cobro, taxes.getNetTax());
                    } else {
                        dto.sumarIngresosActividadEmpresarial(cobro, taxes.getNetTax());
                    }
                }
                if (NumericUtils.gtZero(taxes.isrWithheld)) {
                    dto.sumarIsrQueMeRetuvieron(cobro, taxes.isrWithheld);
                }
            } else {
                final PagoRealizadoDto pago = entry1.getPago();
                if (NumericUtils.gtZero(taxes.totalTax)) {
                    // Reductions are classified by deducible, and unmatched values reduce
                    // actividad empresarial.
                    if ("Descuentos y Devoluciones S/Actividad Empresarial".equals(pago.getDeducible())) {
                        dto.restarIngresosActividadEmpresarial(pago, taxes.getNetTax());
                    } else if ("Descuentos y Devoluciones S/Actividades AGAPES".equals(pago.getDeducible())) {
                        dto.restarIngresosAgapes(pago, taxes.getNetTax());
                    } else if ("Descuentos y Devoluciones S/Enajenación de Activos Fijos y Terr. Prop.".equals(pago.getDeducible())) {
                        dto.restarIngresosEnajenacionActivosFijos(pago, taxes.getNetTax());
                    } else if ("Descuentos y Devoluciones S/Uso o Goce Temporal de Bienes".equals(pago.getDeducible())) {
                        dto.restarIngresosUsoGoceTemporalBienes(pago, taxes.getNetTax());
                    } else {
                        dto.restarIngresosActividadEmpresarial(pago, taxes.getNetTax());
                    }
                }
                if (NumericUtils.gtZero(taxes.isrWithheld)) {
                    dto.restarIsrQueMeRetuvieron(pago, taxes.isrWithheld);
                }
            }
        }

        // Only payroll payments contribute on the expense side. Other pagos and the
        // received-document cobros merged into egresos pass through without effect.
        for (PaymentEntry entry : egresos) {
            final TaxAmounts taxes = entry.getTaxes();
            if (entry.getPago() != null) {
                if (taxes.usesGravadoDeduction) {
                    final PagoRealizadoDto pago = entry.getPago();
                    if (!"No Deducible".equals(pago.getDeducible())) {
                        // Payroll figures follow the same rules as in the other monthly regimes.
                        dto.sumarGastosNomina(pago, NumericUtils.bgAdd(taxes.taxableGross, taxes.exemptGross));
                        dto.sumarSubsidioEmpleo(pago, taxes.subsidizedEmployment);
                        dto.sumarPtu(pago, taxes.profitSharing);
                    }
                    dto.sumarIsrRetenidoSueldos(pago, taxes.isrRetained);
                    dto.sumarIsrReintegrado(pago, taxes.isrReinstated);
                    dto.sumarIsrCompensado(pago, taxes.isrCompensated);
                    dto.sumarImss(pago, taxes.imssTotal);
                    dto.sumarInfonavit(pago, taxes.infonavitTotal);
                    dto.sumarFonacot(pago, taxes.fonacotTotal);
                    if (NumericUtils.gtZero(CfdiReportUtils.sumAmounts(taxes.exemptGross, taxes.exemptNet))) {
                        dto.sumarNominaExento(pago, CfdiReportUtils.sumAmounts(taxes.exemptGross, taxes.exemptNet));
                        if (taxes.exemptDeductionPercent.intValue() == 47)
                            dto.sumarNominaExentoAl47(pago, taxes.exemptGross);
                        if (taxes.exemptDeductionPercent.intValue() == 53)
                            dto.sumarNominaExentoAl53(pago, taxes.exemptGross);
                    }
                }
            }
        }
        // The dto goes back unstored, like the other monthly results.
        return dto;
    }

    /**
     * Personas Morales summary. Accounts receivable issued in the month are combined with cobros
     * and issued-document pagos on the income side, and expenses contribute only payroll figures
     * and withheld ISR.
     */
    @Override
    public CalculoDirectoDto calculateDirectTaxesSummary(YearMonth month, boolean preliminar) {
        Assert.notNull(month, "El mes es inválido");
        Assert.isTrue(month.getYear() >= 2014, "El año debe ser igual o mayor al 2014");

        final LocalDateTime inicio = month.atDay(1).atStartOfDay();
        final LocalDateTime fin = month.atEndOfMonth().atTime(23, 59, 59);
        // Cuentas por cobrar are selected by document fecha rather than payment date, and every
        // status except Cancelada counts.
        final List<CuentaPorCobrarDto> cuentas = empresaContext.cuentaPorCobrarDao().findPage(CollectionUtils.toList(
            FilterFactory.bw("e.fecha", inicio, fin),
            FilterFactory.notEq("e.status", "Cancelada")), CollectionUtils.toList(Order.asc("e.fecha")), -1, -1);
        // Only cobros whose tipoDocumento is CfdiEmitido, CfdisEmitidos or Ninguno are fetched.
        // Received documents therefore never reach this method, and there is no ingresosRecibidos
        // list.
        final List<CobroRealizadoDto> cobros = empresaContext.cobroRealizadoDao().findPage(CollectionUtils.toList(
            FilterFactory.bw("e.fechapago", inicio, fin),
            FilterFactory.in("e.tipoDocumento", CollectionUtils.toList("CfdiEmitido", "CfdisEmitidos", "Ninguno")),
            FilterFactory.eq("e.aplicapara", "Personas Morales"),
            FilterFactory.notIn("e.acumulable", Arrays.asList("No Aplica", "Descuentos y Devoluciones S/Gastos Personales"))), CollectionUtils.toList(Order.asc("e.fechapago")), -1, -1);
        // Only Activos Fijos and No Aplica are excluded here. Personales and No Deducible pagos
        // are fetched.
        final List<PagoRealizadoDto> pagos = empresaContext.pagoRealizadoDao().findPage(CollectionUtils.toList(
            FilterFactory.bw("e.fechapago", inicio, fin),
            FilterFactory.eq("e.aplicapara", "Personas Morales"),
            FilterFactory.notIn("e.deducible", Arrays.asList("Activos Fijos", "No Aplica"))), CollectionUtils.toList(Order.asc("e.fechapago")), -1, -1);

        final Map<String, String> impuestoNames = TaxUtils.mapTaxNamesByCode(globalContext.globalConfiguracionDao().getJsonObject("__229__"));
        final CalculoDirectoDto dto = new CalculoDirectoDto(preliminar);
        // The CfdiRecibido filter keeps the same shape as in the other methods, although the query
        // has already excluded those cobros.
        final List<PaymentEntry> ingresos = cobros.stream().filter(item -> !"CfdiRecibido".equals(item.getTipoDocumento())).map(item -> new PaymentEntry(item, impuestoNames)).collect(Collectors.toList());
        List<PaymentEntry> egresos = pagos.stream().filter(item -> !"CfdiEmitido".equals(item.getTipoDocumento())).map(item -> new PaymentEntry(item, impuestoNames)).collect(Collectors.toList());
        final List<PaymentEntry> egresosEmitidos = pagos.stream().filter(item -> "CfdiEmitido".equals(item.getTipoDocumento())).map(item -> new PaymentEntry(item, impuestoNames)).collect(Collectors.toList());
        // ingresos2 aliases ingresos until a merge below forces a sorted copy.
        List<PaymentEntry> ingresos2 = ingresos;
        if (cuentas.size() > 0) {
            // Cuenta entries are built without impuestoNames. Their amount comes from the document
            // fields, not from a tax breakdown.
            ingresos.addAll(cuentas.stream().map(item -> new PaymentEntry(item)).collect(Collectors.toList()));
        }
        if (egresosEmitidos.size() > 0) {
            ingresos.addAll(egresosEmitidos);
        }
        if (cuentas.size() > 0 || egresosEmitidos.size() > 0) {
            // One sort interleaves cobros, cuentas and issued-document pagos by fecha. Because the
            // sort is stable, entries with equal fechas keep cobros first, then cuentas, then
            // pagos.
            ingresos2 = ingresos.stream().sorted((first, second) -> first.getFecha().compareTo(second.getFecha())).collect(Collectors.toList());
        }

        for (PaymentEntry entry1 : ingresos2) {
            if (entry1.getCuenta() != null) {
                final CuentaPorCobrarDto cuenta = entry1.getCuenta();
                // The amount is subtotal minus discount, converted and rounded when not in pesos.
                // A subtotal of 1,000.00 with a 100.00 discount at a tipoCambio of 17.25 gives
                // 15,525.00.
                BigDecimal decimal = NumericUtils.bgDel(cuenta.getDocSubtotal(), cuenta.getDocDescuento());
                // isPesoAmount decides from moneda and tipoCambio whether the amount needs
                // converting.
                if (!CfdiReportUtils.isPesoAmount(cuenta.getMoneda(), cuenta.getTipoCambio())) {
                    decimal = CfdiReportUtils.round2(NumericUtils.bgMuliply(decimal, cuenta.getTipoCambio()));
                }
                if (NumericUtils.gtZero(decimal)) {
                    if ("XAXX010101000".equals(cuenta.getClienteRfc())) {
                        dto.sumarPublico(cuenta, decimal);
                    } else {
                        dto.sumarIngresos(cuenta, decimal);
                    }
                }
            } else if (entry1.getCobro() != null && NumericUtils.gtZero(entry1.getTaxes().totalTax)) {
                final CobroRealizadoDto cobro = entry1.getCobro();
                if ("XAXX010101000".equals(cobro.getClienteRfc())) {
                    dto.sumarPublico(cobro, entry1.getTaxes().getNetTax());
                } else {
                    dto.sumarIngresos(cobro, entry1.getTaxes().getNetTax());
                }
            } else if (entry1.getPago() != null && NumericUtils.gtZero(entry1.getTaxes().totalTax)) {
                // Issued-document pagos reduce público or ingresos, chosen by beneficiary RFC.
                final PagoRealizadoDto pago = entry1.getPago();
                if ("XAXX010101000".equals(pago.getBeneficiarioRfc())) {
                    dto.restarPublico(pago, entry1.getTaxes().getNetTax());
                } else {
                    dto.restarIngresos(pago, entry1.getTaxes().getNetTax());
                }
            }
        }
        // Only payroll figures and withheld ISR come from expenses. No egresos or paid-tax totals
        // are built here.
        for (PaymentEntry entry : egresos) {
            if (entry.getPago() != null) {
                final PagoRealizadoDto pago = entry.getPago();
                final TaxAmounts taxes = entry.getTaxes();
                if (taxes.usesGravadoDeduction) {
                    if (!"No Deducible".equals(pago.getDeducible())) {
                        dto.sumarGastosNomina(pago, NumericUtils.bgAdd(taxes.taxableGross, taxes.exemptGross));
                        dto.sumarSubsidioEmpleo(pago, taxes.subsidizedEmployment);
                        dto.sumarPtu(pago, taxes.profitSharing);
                    }
                    dto.sumarIsrRetenidoSueldos(pago, taxes.isrRetained);
                    dto.sumarIsrReintegrado(pago, taxes.isrReinstated);
                    dto.sumarIsrCompensado(pago, taxes.isrCompensated);
                    dto.sumarImss(pago, taxes.imssTotal);
                    dto.sumarInfonavit(pago, taxes.infonavitTotal);
                    dto.sumarFonacot(pago, taxes.fonacotTotal);
                    if (NumericUtils.gtZero(CfdiReportUtils.sumAmounts(taxes.exemptGross, taxes.exemptNet))) {
                        dto.sumarNominaExento(pago, CfdiReportUtils.sumAmounts(taxes.exemptGross, taxes.exemptNet));
                        if (taxes.exemptDeductionPercent.intValue() == 47)
                            dto.sumarNominaExentoAl47(pago, taxes.exemptGross);
                        if (taxes.exemptDeductionPercent.intValue() == 53)
                            dto.sumarNominaExentoAl53(pago, taxes.exemptGross);
                    }
                } else {
                    // Non-payroll pagos contribute only the ISR withheld from the supplier,
                    // whatever their deducible value.
                    if (NumericUtils.gtZero(taxes.isrWithheld)) {
                        dto.sumarIsrQueRetuve(pago, taxes.isrWithheld);
                    }
                }
            }
        }
        // The subsidy detail is ordered by fecha and then by persona. The list is null when no
        // subsidy was recorded.
        if (dto.getSubsidioEmpleoList() != null) {
            // A null fecha or persona on any subsidy line would make compareTo throw, so both must
            // be set on every line.
            Collections.sort(dto.getSubsidioEmpleoList(), (dto2, dto3) -> {
                int compareTo = dto2.getFecha().compareTo(dto3.getFecha());
                return compareTo != 0 ? compareTo : dto2.getPersona().compareTo(dto3.getPersona());
            });
        }
        return dto;
    }

    /**
     * Personas Morales detail reuses the shared regime calculation, including its público split.
     */
    @Override
    public CalculoDirectoDto calculateDirectTaxesDetail(YearMonth month, boolean preliminar) {
        return calcularRegimenDirecto("Personas Morales", month, preliminar);
    }

    /**
     * Totals for Simplificado de Confianza, widened to Personas Morales by a flag. Income and
     * expense devoluciones are reported as separate positive totals rather than being subtracted.
     */
    @Override
    public CalculoDirectoDto calculateDirectTaxesTotals(YearMonth month, boolean preliminar) {
        Assert.notNull(month, "El mes es inválido");
        Assert.isTrue(month.getYear() >= 2014, "El año debe ser igual o mayor al 2014");

        final LocalDateTime inicio = month.atDay(1).atStartOfDay();
        final LocalDateTime fin = month.atEndOfMonth().atTime(23, 59, 59);
        // When this flag is set, both queries below match the two regimes. Otherwise they match
        // only Simplificado de Confianza.
        final boolean tieneSimplificadoOMoral = empresaContext.configuracionDao().getBoolean("__341__");
        final Filters cobroFilters = Filters.on()
            .bw("e.fechapago", inicio, fin)
            .notIn("e.acumulable", Arrays.asList("No Aplica", "Descuentos y Devoluciones S/Gastos Personales"));
        if (tieneSimplificadoOMoral) {
            cobroFilters.in("e.aplicapara", Arrays.asList("Simplificado de Confianza", "Personas Morales"));
        } else {
            cobroFilters.eq("e.aplicapara", "Simplificado de Confianza");
        }
        final List<CobroRealizadoDto> cobros = empresaContext.cobroRealizadoDao().findPage(cobroFilters.get(),
            Orders.on().asc("e.fechapago").get(), -1, -1);

        // Personales and No Deducible pagos are fetched here. Only Activos Fijos and No Aplica are
        // excluded.
        final Filters pagoFilters = Filters.on()
            .bw("e.fechapago", inicio, fin)
            .notIn("e.deducible", Arrays.asList("Activos Fijos", "No Aplica"));
        if (tieneSimplificadoOMoral) {
            pagoFilters.in("e.aplicapara", Arrays.asList("Simplificado de Confianza", "Personas Morales"));
        } else {
            pagoFilters.eq("e.aplicapara", "Simplificado de Confianza");
        }
        final List<PagoRealizadoDto> pagos = empresaContext.pagoRealizadoDao().findPage(pagoFilters.get(),
            Orders.on().asc("e.fechapago").get(), -1, -1);

        final Map<String, String> impuestoNames = TaxUtils.mapTaxNamesByCode(globalContext.globalConfiguracionDao().getJsonObject("__229__"));
        final CalculoDirectoDto dto = new CalculoDirectoDto(preliminar);
        final List<PaymentEntry> ingresos = cobros.stream().filter(item -> !"CfdiRecibido".equals(item.getTipoDocumento())).map(item -> new PaymentEntry(item, impuestoNames)).collect(Collectors.toList());
        final List<PaymentEntry> ingresosRecibidos = cobros.stream().filter(item -> "CfdiRecibido".equals(item.getTipoDocumento())).map(item -> new PaymentEntry(item, impuestoNames)).collect(Collectors.toList());
        List<PaymentEntry> egresos = pagos.stream().filter(item -> !"CfdiEmitido".equals(item.getTipoDocumento())).map(item -> new PaymentEntry(item, impuestoNames)).collect(Collectors.toList());
        final List<PaymentEntry> egresosEmitidos = pagos.stream().filter(item -> "CfdiEmitido".equals(item.getTipoDocumento())).map(item -> new PaymentEntry(item, impuestoNames)).collect(Collectors.toList());
        List<PaymentEntry> ingresos2 = ingresos;
        if (egresosEmitidos.size() > 0) {
            ingresos.addAll(egresosEmitidos);
            ingresos2 = ingresos.stream().sorted((first, second) -> first.getFecha().compareTo(second.getFecha())).collect(Collectors.toList());
        }
        if (ingresosRecibidos.size() > 0) {
            egresos.addAll(ingresosRecibidos);
            egresos = egresos.stream().sorted((first, second) -> first.getFecha().compareTo(second.getFecha())).collect(Collectors.toList());
        }

        // Cobros add gross income and their own discount, while issued-document pagos add to
        // devoluciones.
        for (PaymentEntry entry1 : ingresos2) {
            final TaxAmounts taxes = entry1.getTaxes();
            if (entry1.getCobro() != null) {
                final CobroRealizadoDto cobro = entry1.getCobro();
                if (NumericUtils.gtZero(taxes.totalTax)) {
                    // Income takes totalTax, not the net amount, and totalTaxDiscount is kept apart.
                    dto.sumarIngresos(cobro, taxes.totalTax);
                }
                // A discount carried on the cobro goes to devoluciones even when totalTax is zero.
                if (NumericUtils.gtZero(taxes.totalTaxDiscount)) {
                    dto.sumarIngresosDevoluciones(cobro, taxes.totalTaxDiscount);
                }
                if (NumericUtils.gtZero(taxes.isrWithheld)) {
                    dto.sumarIsrQueMeRetuvieron(cobro, taxes.isrWithheld);
                }
            } else {
                final PagoRealizadoDto pago = entry1.getPago();
                if (NumericUtils.gtZero(taxes.totalTax)) {
                    // An issued document among pagos counts as an income devolución, not as a
                    // negative income.
                    dto.sumarIngresosDevoluciones(pago, taxes.getNetTax());
                }
                if (NumericUtils.gtZero(taxes.isrWithheld)) {
                    dto.restarIsrQueMeRetuvieron(pago, taxes.isrWithheld);
                }
            }
        }

        // Payroll, investments and regular expenses are handled as in calcularRegimenDirecto,
        // apart from the No Deducible treatment below.
        for (PaymentEntry entry : egresos) {
            final TaxAmounts taxes = entry.getTaxes();
            if (entry.getPago() != null) {
                final PagoRealizadoDto pago = entry.getPago();
                if (taxes.usesGravadoDeduction) {
                    if (!"No Deducible".equals(pago.getDeducible())) {
                        dto.sumarGastosNomina(pago, NumericUtils.bgAdd(taxes.taxableGross, taxes.exemptGross));
                        dto.sumarSubsidioEmpleo(pago, taxes.subsidizedEmployment);
                        dto.sumarPtu(pago, taxes.profitSharing);
                    }
                    dto.sumarIsrRetenidoSueldos(pago, taxes.isrRetained);
                    dto.sumarIsrReintegrado(pago, taxes.isrReinstated);
                    dto.sumarIsrCompensado(pago, taxes.isrCompensated);
                    dto.sumarImss(pago, taxes.imssTotal);
                    dto.sumarInfonavit(pago, taxes.infonavitTotal);
                    dto.sumarFonacot(pago, taxes.fonacotTotal);
                    if (NumericUtils.gtZero(CfdiReportUtils.sumAmounts(taxes.exemptGross, taxes.exemptNet))) {
                        dto.sumarNominaExento(pago, CfdiReportUtils.sumAmounts(taxes.exemptGross, taxes.exemptNet));
                        if (taxes.exemptDeductionPercent.intValue() == 47)
                            dto.sumarNominaExentoAl47(pago, taxes.exemptGross);
                        if (taxes.exemptDeductionPercent.intValue() == 53)
                            dto.sumarNominaExentoAl53(pago, taxes.exemptGross);
                    }
                } else {
                    if ("Depreciacion".equals(pago.getTipoDocumento()) || "DedInmediata".equals(pago.getTipoDocumento()) || "DedInmediataAct".equals(pago.getTipoDocumento())) {
                        // Investment documents go to inversiones whatever their deducible value.
                        dto.sumarInversiones(pago, taxes.getNetTax());
                    } else {
                        // Supplier ISR withheld counts for every non-investment pago, deductible
                        // or not.
                        if (NumericUtils.gtZero(taxes.isrWithheld))
                            dto.sumarIsrQueRetuve(pago, taxes.isrWithheld);
                        // netTax is computed once and used for both expense totals.
                        final BigDecimal netTax = taxes.getNetTax();
                        // A No Deducible expense is counted in egresos and again in
                        // egresosNoDeducibles. The paid taxes below still skip it.
                        if (NumericUtils.gtZero(netTax)) {
                            dto.sumarEgresos(pago, netTax);
                            if ("No Deducible".equals(pago.getDeducible())) {
                                dto.sumarEgresosNoDeducibles(pago, netTax);
                            }
                        }
                        if (!"No Deducible".equals(pago.getDeducible())) {
                            if (NumericUtils.gtZero(taxes.ivaOther))
                                dto.sumarIva16Pagado(pago, taxes.ivaOther, null);
                            if (NumericUtils.gtZero(taxes.iva8)) dto.sumarIva8Pagado(pago, taxes.iva8, null);
                            if (NumericUtils.gtZero(taxes.iepsTotal))
                                dto.sumarIepsPagado(pago, taxes.iepsTotal);
                            if (NumericUtils.gtZero(taxes.ishTotal))
                                dto.sumarIshPagado(pago, taxes.ishTotal);
                            if (NumericUtils.gtZero(taxes.otherTaxTotal))
                                dto.sumarOtrosImpuestosPagado(pago, taxes.otherTaxTotal);
                        }
                    }
                }
            } else {
                final CobroRealizadoDto cobro = entry.getCobro();
                // Received documents become expense devoluciones, and their taxes are undone.
                if (NumericUtils.gtZero(taxes.totalTax))
                    dto.sumarEgresosDevoluciones(cobro, taxes.getNetTax());
                if (NumericUtils.gtZero(taxes.isrWithheld))
                    dto.restarIsrQueRetuve(cobro, taxes.isrWithheld);
                if (NumericUtils.gtZero(taxes.ivaOther))
                    dto.restarIva16Pagado(cobro, taxes.ivaOther, null);
                if (NumericUtils.gtZero(taxes.iva8))
                    dto.restarIva8Pagado(cobro, taxes.iva8, null);
                if (NumericUtils.gtZero(taxes.iepsTotal))
                    dto.restarIepsPagado(cobro, taxes.iepsTotal);
                if (NumericUtils.gtZero(taxes.ishTotal))
                    dto.restarIshPagado(cobro, taxes.ishTotal);
                if (NumericUtils.gtZero(taxes.otherTaxTotal))
                    dto.restarOtrosImpuestosPagado(cobro, taxes.otherTaxTotal);
            }
        }
        // The assembled totals are returned without being stored.
        return dto;
    }

    /**
     * IVA calculation across the regimes whose flag pair allows it. Each cobro and pago is split
     * by rate base rather than by document total.
     */
    @Override
    public CalculoDirectoIvaDto calculateIvaDirect(YearMonth month, boolean preliminar) {
        Assert.notNull(month, "El mes es inválido");
        Assert.isTrue(month.getYear() >= 2014, "El año debe ser igual o mayor al 2014");

        final LocalDateTime inicio = month.atDay(1).atStartOfDay();
        final LocalDateTime fin = month.atEndOfMonth().atTime(23, 59, 59);
        final PropertyStore store = empresaContext.configuracionDao();
        // The flags come in pairs, one pair per regime. The first flag enables the regime, and the
        // second, when set, leaves that regime out of this IVA calculation.
        final boolean z1 = store.getBoolean("__331__");
        final boolean z2 = store.getBoolean("__347__");
        final boolean z3 = store.getBoolean("__335__");
        final boolean z4 = store.getBoolean("__350__");
        final boolean z5 = store.getBoolean("__333__");
        final boolean z6 = store.getBoolean("__348__");
        final boolean z7 = store.getBoolean("__336__");
        final boolean z8 = store.getBoolean("__352__");
        final boolean z9 = store.getBoolean("__334__");
        final boolean z10 = store.getBoolean("__351__");
        // aplicaciones lists the regimes included, and both queries match only those values.
        final List<String> aplicaciones = new ArrayList<>();
        CfdiReportUtils.addIfNotNullAndFlag(aplicaciones, z1 && !z2, "Actividad Empresarial");
        CfdiReportUtils.addIfNotNullAndFlag(aplicaciones, z3 && !z4, "Servicios Profesionales");
        CfdiReportUtils.addIfNotNullAndFlag(aplicaciones, z5 && !z6, "Arrendamiento");
        CfdiReportUtils.addIfNotNullAndFlag(aplicaciones, z7 && !z8, "Simplificado de Confianza");
        CfdiReportUtils.addIfNotNullAndFlag(aplicaciones, z9 && !z10, "Personas Morales");

        final List<CobroRealizadoDto> cobros = empresaContext.cobroRealizadoDao().findPage(CollectionUtils.toList(
            FilterFactory.bw("e.fechapago", inicio, fin),
            FilterFactory.in("e.aplicapara", aplicaciones),
            FilterFactory.notIn("e.acumulable", Arrays.asList("No Aplica", "Descuentos y Devoluciones S/Gastos Personales"))), CollectionUtils.toList(Order.asc("e.fechapago")), -1, -1);
        // Activos Fijos pagos are included here, unlike in the income-tax methods. No Deducible
        // and Personales are left out by the query.
        final List<PagoRealizadoDto> pagos = empresaContext.pagoRealizadoDao().findPage(CollectionUtils.toList(
            FilterFactory.bw("e.fechapago", inicio, fin),
            FilterFactory.in("e.aplicapara", aplicaciones),
            FilterFactory.notIn("e.deducible", Arrays.asList("No Deducible", "Personales", "No Aplica"))), CollectionUtils.toList(Order.asc("e.fechapago")), -1, -1);

        final Map<String, String> impuestoNames = TaxUtils.mapTaxNamesByCode(globalContext.globalConfiguracionDao().getJsonObject("__229__"));
        final CalculoDirectoIvaDto dto = new CalculoDirectoIvaDto(preliminar);
        final List<PaymentEntry> ingresos = cobros.stream().filter(item -> !"CfdiRecibido".equals(item.getTipoDocumento())).map(item -> new PaymentEntry(item, impuestoNames)).collect(Collectors.toList());
        final List<PaymentEntry> ingresosRecibidos = cobros.stream().filter(item -> "CfdiRecibido".equals(item.getTipoDocumento())).map(item -> new PaymentEntry(item, impuestoNames)).collect(Collectors.toList());
        List<PaymentEntry> egresos = pagos.stream().filter(item -> !"CfdiEmitido".equals(item.getTipoDocumento())).map(item -> new PaymentEntry(item, impuestoNames)).collect(Collectors.toList());
        final List<PaymentEntry> egresosEmitidos = pagos.stream().filter(item -> "CfdiEmitido".equals(item.getTipoDocumento())).map(item -> new PaymentEntry(item, impuestoNames)).collect(Collectors.toList());
        // Same merge of credit documents into the opposite list as in the other monthly methods.
        List<PaymentEntry> ingresos2 = ingresos;
        if (egresosEmitidos.size() > 0) {
            ingresos.addAll(egresosEmitidos);
            ingresos2 = ingresos.stream().sorted((first, second) -> first.getFecha().compareTo(second.getFecha())).collect(Collectors.toList());
        }
        if (ingresosRecibidos.size() > 0) {
            egresos.addAll(ingresosRecibidos);
            egresos = egresos.stream().sorted((first, second) -> first.getFecha().compareTo(second.getFecha())).collect(Collectors.toList());
        }

        for (PaymentEntry entry1 : ingresos2) {
            final TaxAmounts taxes = entry1.getTaxes();
            if (entry1.getCobro() != null) {
                final CobroRealizadoDto cobro = entry1.getCobro();
                // The checks are on the base, not the tax, so a general base with zero IVA still
                // adds the base and a zero tax.
                if (NumericUtils.gtZero(taxes.ivaGeneralBase)) {
                    // This dto takes the tax without a base argument. The base goes into its own
                    // rate total on the next line.
                    dto.sumarIva16Cobrado(cobro, taxes.ivaOther);
                    dto.sumarIngresosTasa16(cobro, taxes.ivaGeneralBase);
                }
                if (NumericUtils.gtZero(taxes.ivaZfnBase)) {
                    dto.sumarIva8Cobrado(cobro, taxes.iva8);
                    dto.sumarIngresosTasa8(cobro, taxes.ivaZfnBaseSum);
                }
                if (NumericUtils.gtZero(taxes.ivaZfsBase)) {
                    dto.sumarIva8Cobrado(cobro, taxes.iva8);
                    dto.sumarIngresosTasa8(cobro, taxes.ivaZfsBaseSum);
                }
                if (NumericUtils.gtZero(taxes.ivaZeroBase)) {
                    dto.sumarIngresosTasaCero(cobro, taxes.ivaZeroBaseSum);
                }
                if (NumericUtils.gtZero(taxes.ivaExemptBase)) {
                    dto.sumarIngresosExentos(cobro, taxes.ivaExemptBase);
                }
                // Non-object bases are tracked only in this IVA calculation.
                if (NumericUtils.gtZero(taxes.nonObjectBase)) {
                    dto.sumarIngresosNoObjeto(cobro, taxes.nonObjectBase);
                }
                if (NumericUtils.gtZero(taxes.ivaWithheld)) {
                    dto.sumarIvaQueMeRetuvieron(cobro, taxes.ivaWithheld);
                }
            } else {
                final PagoRealizadoDto pago = entry1.getPago();
                // Issued documents among pagos go to the devuelto totals for the taxed rates. For
                // the zero-rate, exempt and non-object totals they are subtracted instead.
                if (NumericUtils.gtZero(taxes.ivaGeneralBase)) {
                    dto.sumarIva16CobradoDevuelto(pago, taxes.ivaOther);
                    dto.sumarIngresosDevueltosTasa16(pago, taxes.ivaGeneralBase);
                }
                if (NumericUtils.gtZero(taxes.ivaZfnBase)) {
                    dto.sumarIva8CobradoDevuelto(pago, taxes.iva8);
                    dto.sumarIngresosDevueltosTasa8(pago, taxes.ivaZfnBase);
                }
                if (NumericUtils.gtZero(taxes.ivaZfsBase)) {
                    dto.sumarIva8CobradoDevuelto(pago, taxes.iva8);
                    dto.sumarIngresosDevueltosTasa8(pago, taxes.ivaZfsBase);
                }
                if (NumericUtils.gtZero(taxes.ivaZeroBase)) {
                    dto.restarIngresosTasaCero(pago, taxes.ivaZeroBase);
                }
                if (NumericUtils.gtZero(taxes.ivaExemptBase)) {
                    dto.restarIngresosExentos(pago, taxes.ivaExemptBase);
                }
                if (NumericUtils.gtZero(taxes.nonObjectBase)) {
                    dto.restarIngresosNoObjeto(pago, taxes.nonObjectBase);
                }
                if (NumericUtils.gtZero(taxes.ivaWithheld)) {
                    dto.restarIvaQueMeRetuvieron(pago, taxes.ivaWithheld);
                }
            }
        }

        // Pago entries add paid IVA and their bases, while received-document cobros undo them as
        // devoluciones.
        for (PaymentEntry entry : egresos) {
            final TaxAmounts taxes = entry.getTaxes();
            if (entry.getPago() != null) {
                final PagoRealizadoDto pago = entry.getPago();
                if (NumericUtils.gtZero(taxes.ivaGeneralBase)) {
                    dto.sumarIva16Pagado(pago, taxes.ivaOther);
                    dto.sumarEgresosTasa16(pago, taxes.ivaGeneralBase);
                }
                if (NumericUtils.gtZero(taxes.ivaZfnBase)) {
                    dto.sumarIva8Pagado(pago, taxes.iva8);
                    dto.sumarEgresosTasa8(pago, taxes.ivaZfnBase);
                }
                if (NumericUtils.gtZero(taxes.ivaZfsBase)) {
                    dto.sumarIva8Pagado(pago, taxes.iva8);
                    dto.sumarEgresosTasa8(pago, taxes.ivaZfsBase);
                }
                if (NumericUtils.gtZero(taxes.ivaZeroBase)) {
                    dto.sumarEgresosTasaCero(pago, taxes.ivaZeroBase);
                }
                if (NumericUtils.gtZero(taxes.ivaExemptBase)) {
                    dto.sumarEgresosExentos(pago, taxes.ivaExemptBase);
                }
                if (NumericUtils.gtZero(taxes.nonObjectBase)) {
                    dto.sumarEgresosNoObjeto(pago, taxes.nonObjectBase);
                }
                if (NumericUtils.gtZero(taxes.ivaWithheld)) {
                    // IVA the company withheld from a supplier goes to its own total.
                    dto.sumarIvaQueRetuve(pago, taxes.ivaWithheld);
                }
            } else {
                final CobroRealizadoDto cobro = entry.getCobro();
                // Received documents mirror the income side: devuelto totals for the taxed rates,
                // and subtraction for the others.
                if (NumericUtils.gtZero(taxes.ivaGeneralBase)) {
                    dto.sumarIva16PagadoDevuelto(cobro, taxes.ivaOther);
                    dto.sumarEgresosDevueltosTasa16(cobro, taxes.ivaGeneralBase);
                }
                if (NumericUtils.gtZero(taxes.ivaZfnBase)) {
                    dto.sumarIva8PagadoDevuelto(cobro, taxes.iva8);
                    dto.sumarEgresosDevueltosTasa8(cobro, taxes.ivaZfnBase);
                }
                if (NumericUtils.gtZero(taxes.ivaZfsBase)) {
                    dto.sumarIva8PagadoDevuelto(cobro, taxes.iva8);
                    dto.sumarEgresosDevueltosTasa8(cobro, taxes.ivaZfsBase);
                }
                if (NumericUtils.gtZero(taxes.ivaZeroBase)) {
                    dto.restarEgresosTasaCero(cobro, taxes.ivaZeroBase);
                }
                if (NumericUtils.gtZero(taxes.ivaExemptBase)) {
                    dto.restarEgresosExentos(cobro, taxes.ivaExemptBase);
                }
                if (NumericUtils.gtZero(taxes.nonObjectBase)) {
                    dto.restarEgresosNoObjeto(cobro, taxes.nonObjectBase);
                }
                if (NumericUtils.gtZero(taxes.ivaWithheld)) {
                    dto.restarIvaQueRetuve(cobro, taxes.ivaWithheld);
                }
            }
        }
        // The dto holds every rate and devolución total assembled above.
        return dto;
    }

    /**
     * IEPS calculation. The IEPS amount is known for each cobro and pago, but the base is rebuilt
     * from the rate stored on each source ingreso or egreso row. Each side therefore needs a
     * lookup of those rows.
     */
    @Override
    public CalculoDirectoIepsDto calculateIepsDirect(YearMonth month, boolean preliminar) {
        // month is dereferenced here before any null check, so a null month ends in a
        // NullPointerException rather than an assertion message.
        Assert.isTrue(month.getYear() >= 2014, "El año debe ser igual o mayor al 2014");

        final LocalDateTime inicio = month.atDay(1).atStartOfDay();
        final LocalDateTime fin = month.atEndOfMonth().atTime(23, 59, 59);
        // Only three regimes take part, and there is no companion exclusion flag as in the IVA
        // method.
        final boolean z1 = empresaContext.configuracionDao().getBoolean("__331__");
        final boolean z2 = empresaContext.configuracionDao().getBoolean("__336__");
        final boolean z3 = empresaContext.configuracionDao().getBoolean("__334__");
        final List<String> aplicaciones = new ArrayList<>();
        CfdiReportUtils.addIfNotNullAndFlag(aplicaciones, z1, "Actividad Empresarial");
        CfdiReportUtils.addIfNotNullAndFlag(aplicaciones, z2, "Simplificado de Confianza");
        CfdiReportUtils.addIfNotNullAndFlag(aplicaciones, z3, "Personas Morales");
        final List<CobroRealizadoDto> cobros = empresaContext.cobroRealizadoDao().findPage(CollectionUtils.toList(
            FilterFactory.bw("e.fechapago", inicio, fin),
            FilterFactory.in("e.aplicapara", aplicaciones),
            FilterFactory.notIn("e.acumulable", Arrays.asList("No Aplica", "Descuentos y Devoluciones S/Gastos Personales"))), CollectionUtils.toList(Order.asc("e.fechapago")), -1, -1);
        final List<PagoRealizadoDto> pagos = empresaContext.pagoRealizadoDao().findPage(CollectionUtils.toList(
            FilterFactory.bw("e.fechapago", inicio, fin),
            FilterFactory.in("e.aplicapara", aplicaciones),
            FilterFactory.notIn("e.deducible", Arrays.asList("No Deducible", "Personales", "No Aplica"))), CollectionUtils.toList(Order.asc("e.fechapago")), -1, -1);

        final Map<String, String> impuestoNames = TaxUtils.mapTaxNamesByCode(globalContext.globalConfiguracionDao().getJsonObject("__229__"));
        // This dto receives the window bounds as well as preliminar.
        final CalculoDirectoIepsDto dto = new CalculoDirectoIepsDto(inicio, fin, preliminar);
        // With no movements in the month, the empty dto is returned without building the mapper or
        // running any lookup.
        if (cobros.size() == 0 && pagos.size() == 0) {
            return dto;
        }

        // One row mapper instance serves every lookup below. Each row comes back as an Object[]
        // holding the id and then the impuestos text.
        final IdNameRowMapper mapper = new IdNameRowMapper(this);
        if (cobros.size() > 0) {
            // Each cobro's impuestosMxn is parsed once here and reused in the second pass through
            // this map.
            final Map<Integer, JSONObject> impuestosPorPago = new HashMap<>();
            // Ids are collected into sets so that each source row is requested only once per
            // table.
            final Set<Integer> idsIngreso = new HashSet<>();
            final Set<Integer> idsEgreso = new HashSet<>();
            for (CobroRealizadoDto cobro : cobros) {
                // new JSONObject parses impuestosMxn. Malformed text throws a JSONException and
                // ends the whole call.
                final JSONObject impuestos = new JSONObject(cobro.getImpuestosMxn());
                // Every key of impuestosMxn is treated as the id of a source document. egresoId
                // decides which table those ids are looked up in.
                if (cobro.getEgresoId() == 0) {
                    for (String clave : impuestos.keySet()) {
                        idsIngreso.add(CfdiReportUtils.parseIntOrZero(clave));
                    }
                } else {
                    for (String clave : impuestos.keySet()) {
                        idsEgreso.add(CfdiReportUtils.parseIntOrZero(clave));
                    }
                }
                impuestosPorPago.put(cobro.getId(), impuestos);
            }
            Map<Integer, String> impuestosIngreso = Collections.emptyMap();
            Map<Integer, String> impuestosEgreso = Collections.emptyMap();
            // Each table is queried only when it has ids to resolve. Otherwise its map stays the
            // immutable empty map and every lookup yields null.
            if (idsIngreso.size() > 0) {
                // One query per table fetches id and impuestos for every collected id, skipping
                // rows whose impuestos is null.
                final Query q2 = Query
                    .select(getConnectionProvider().getSchema(), "ingreso e")
                    .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.impuestos")))
                    .add(Restrictions.anyEq("e.id", idsIngreso))
                    .add(Restrictions.isNotNull("e.impuestos"));
                final List<Object[]> rows = queryList(q2, mapper);
                // Collectors.toMap throws IllegalStateException if the same id comes back twice.
                // Rows with null impuestos were already excluded by the query.
                impuestosIngreso = rows.stream().collect(Collectors.toMap(os -> (Integer) os[0], os -> (String) os[1]));
            }
            if (idsEgreso.size() > 0) {
                final Query q2 = Query
                    .select(getConnectionProvider().getSchema(), "egreso e")
                    .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.impuestos")))
                    .add(Restrictions.anyEq("e.id", idsEgreso))
                    .add(Restrictions.isNotNull("e.impuestos"));
                final List<Object[]> rows = queryList(q2, mapper);
                impuestosEgreso = rows.stream().collect(Collectors.toMap(os -> (Integer) os[0], os -> (String) os[1]));
            }
            // Second pass: the cobros are visited again in fechapago order, now with the source
            // tax JSON available.
            for (CobroRealizadoDto cobro : cobros) {
                final JSONObject impuestos = impuestosPorPago.get(cobro.getId());
                final TaxAmounts taxes = new TaxAmounts(impuestos, impuestoNames);
                // Cobros without IEPS are dropped before the rate lookup, so only IEPS-bearing
                // entries reach the division below.
                if (NumericUtils.eqZero(taxes.iepsTotal)) {
                    continue;
                }

                BigDecimal porcentaje = null;
                // Every source document listed in this cobro's impuestos is scanned, and the por
                // of the last IEPS entry seen is kept. If the sources carry different rates,
                // whichever key is iterated last wins, and JSONObject does not define its key
                // order.
                for (String clave : impuestos.keySet()) {
                    final int id = CfdiReportUtils.parseIntOrZero(clave);
                    // A key that does not parse as an integer comes back as zero and is skipped
                    // here. It was still added to the id sets above, which only adds a lookup of
                    // id 0 that matches nothing useful.
                    if (id == 0) continue;
                    // A cobro with no egresoId is resolved against the ingreso rows, and any other
                    // cobro against the egreso rows. A source whose impuestos were not loaded
                    // parses to an empty object and contributes no rate.
                    final JSONObject json = VentaJsonUtils.parseJsonOrEmpty((cobro.getEgresoId() == 0) ? impuestosIngreso.get(id) : impuestosEgreso.get(id));
                    for (String nombre : json.keySet()) {
                        // getJSONObject throws a JSONException when the entry is not itself an
                        // object, and that aborts the whole IEPS calculation.
                        final JSONObject j = json.getJSONObject(nombre);
                        // Tax codes are translated through impuestoNames, and an unmapped code is
                        // compared as it is. The test is an uppercase prefix match, so any name
                        // beginning with IEPS counts.
                        if (impuestoNames.getOrDefault(nombre, nombre).toUpperCase().startsWith("IEPS")) {
                            porcentaje = j.optBigDecimal("por", null);
                        }
                    }
                }
                // Without a positive rate the base cannot be derived. The cobro is then left out
                // of the IEPS totals even though it carries IEPS.
                if (porcentaje == null || NumericUtils.eqZero(porcentaje)) {
                    continue;
                }
                // The base is worked back from the tax and the stored rate. An IEPS of 80.00 with
                // a por of 8 gives a rate of 0.08 and a base of 1,000.00. That derived base feeds
                // both the income total and the IEPS detail line, so a wrong por skews both.
                final BigDecimal tasa = NumericUtils.bgDivide(porcentaje, NumericUtils.ONE_HUNDRED);
                final BigDecimal montoBase = NumericUtils.bgDivide(taxes.iepsTotal, tasa);
                // ingresos here receives the derived IEPS base, not the cobro's net amount.
                dto.sumarIngresos(cobro, montoBase);
                dto.sumarIepsCobrado(cobro, taxes.iepsTotal, montoBase);
            }
        }
        // Pagos go through the same two passes, with their own maps and sets.
        if (pagos.size() > 0) {
            final Map<Integer, JSONObject> impuestosPorPago = new HashMap<>();
            final Set<Integer> idsIngreso = new HashSet<>();
            final Set<Integer> idsEgreso = new HashSet<>();
            for (PagoRealizadoDto pago : pagos) {
                final JSONObject impuestos = new JSONObject(pago.getImpuestosMxn());
                // For pagos the lookup is the mirror image. With no ingresoId the ids are resolved
                // against egreso, otherwise against ingreso.
                if (pago.getIngresoId() == 0) {
                    for (String clave : impuestos.keySet()) {
                        idsIngreso.add(CfdiReportUtils.parseIntOrZero(clave));
                    }
                } else {
                    for (String clave : impuestos.keySet()) {
                        idsEgreso.add(CfdiReportUtils.parseIntOrZero(clave));
                    }
                }
                // The parsed JSON is kept by pago id for the second pass.
                impuestosPorPago.put(pago.getId(), impuestos);
            }
            Map<Integer, String> impuestosIngreso = Collections.emptyMap();
            Map<Integer, String> impuestosEgreso = Collections.emptyMap();
            if (idsIngreso.size() > 0) {
                final Query q2 = Query
                    .select(getConnectionProvider().getSchema(), "egreso e")
                    .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.impuestos")))
                    .add(Restrictions.anyEq("e.id", idsIngreso))
                    .add(Restrictions.isNotNull("e.impuestos"));
                final List<Object[]> rows = queryList(q2, mapper);
                impuestosIngreso = rows.stream().collect(Collectors.toMap(os -> (Integer) os[0], os -> (String) os[1]));
            }
            if (idsEgreso.size() > 0) {
                final Query q2 = Query
                    .select(getConnectionProvider().getSchema(), "ingreso e")
                    .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.impuestos")))
                    .add(Restrictions.anyEq("e.id", idsEgreso))
                    .add(Restrictions.isNotNull("e.impuestos"));
                final List<Object[]> rows = queryList(q2, mapper);
                impuestosEgreso = rows.stream().collect(Collectors.toMap(os -> (Integer) os[0], os -> (String) os[1]));
            }
            // Second pass over pagos, mirroring the cobro pass.
            for (PagoRealizadoDto pago : pagos) {
                final JSONObject impuestos = impuestosPorPago.get(pago.getId());
                final TaxAmounts taxes = new TaxAmounts(impuestos, impuestoNames);
                if (NumericUtils.eqZero(taxes.iepsTotal)) {
                    continue;
                }
                BigDecimal porcentaje = null;
                for (String clave : impuestos.keySet()) {
                    final int id = CfdiReportUtils.parseIntOrZero(clave);
                    if (id == 0) continue;
                    final JSONObject json = VentaJsonUtils.parseJsonOrEmpty((pago.getIngresoId() == 0) ? impuestosIngreso.get(id) : impuestosEgreso.get(id));
                    for (String nombre : json.keySet()) {
                        final JSONObject j = json.getJSONObject(nombre);
                        if (impuestoNames.getOrDefault(nombre, nombre).toUpperCase().startsWith("IEPS")) {
                            porcentaje = j.optBigDecimal("por", null);
                        }
                    }
                }
                if (porcentaje == null || NumericUtils.eqZero(porcentaje)) {
                    continue;
                }
                // Same derivation as for cobros. The base goes to the egresos total and to the
                // paid IEPS line.
                final BigDecimal tasa = NumericUtils.bgDivide(porcentaje, NumericUtils.ONE_HUNDRED);
                final BigDecimal montoBase = NumericUtils.bgDivide(taxes.iepsTotal, tasa);
                dto.sumarEgresos(pago, montoBase);
                dto.sumarIepsPagado(pago, taxes.iepsTotal, montoBase);
            }
        }
        // Cobros and pagos whose IEPS or rate could not be resolved are simply absent from the
        // result.
        return dto;
    }

    /**
     * ISH calculation using the same two-pass lookup as IEPS, over four regimes of which at least
     * one must be enabled.
     */
    @Override
    public CalculoDirectoIshDto calculateIshDirect(YearMonth month, boolean preliminar) {
        Assert.notNull(month, "El mes es inválido");
        Assert.isTrue(month.getYear() >= 2014, "El año debe ser igual o mayor al 2014");

        final LocalDateTime inicio = month.atDay(1).atStartOfDay();
        final LocalDateTime fin = month.atEndOfMonth().atTime(23, 59, 59);
        final boolean z1 = empresaContext.configuracionDao().getBoolean("__331__");
        final boolean z2 = empresaContext.configuracionDao().getBoolean("__336__");
        final boolean z3 = empresaContext.configuracionDao().getBoolean("__332__");
        final boolean z4 = empresaContext.configuracionDao().getBoolean("__334__");
        final List<String> aplicaciones = new ArrayList<>();
        CfdiReportUtils.addIfNotNullAndFlag(aplicaciones, z1, "Actividad Empresarial");
        CfdiReportUtils.addIfNotNullAndFlag(aplicaciones, z2, "Simplificado de Confianza");
        CfdiReportUtils.addIfNotNullAndFlag(aplicaciones, z3, "Incorporación Fiscal");
        CfdiReportUtils.addIfNotNullAndFlag(aplicaciones, z4, "Personas Morales");
        // ISH requires at least one of its four regimes to be enabled. Without one the in-filter
        // would have nothing to match, so the call is refused with this message.
        Assert.notEmpty(aplicaciones, "No tiene habilitado ningún régimen que considere el ISH (Act Emp, Resico, Rif o Régimen General PM)");

        final List<CobroRealizadoDto> cobros = empresaContext.cobroRealizadoDao().findPage(CollectionUtils.toList(
            FilterFactory.bw("e.fechapago", inicio, fin),
            FilterFactory.in("e.aplicapara", aplicaciones),
            FilterFactory.notIn("e.acumulable", Arrays.asList("No Aplica", "Descuentos y Devoluciones S/Gastos Personales"))), CollectionUtils.toList(Order.asc("e.fechapago")), -1, -1);
        final List<PagoRealizadoDto> pagos = empresaContext.pagoRealizadoDao().findPage(CollectionUtils.toList(
            FilterFactory.bw("e.fechapago", inicio, fin),
            FilterFactory.in("e.aplicapara", aplicaciones),
            FilterFactory.notIn("e.deducible", Arrays.asList("No Deducible", "Personales", "No Aplica"))), CollectionUtils.toList(Order.asc("e.fechapago")), -1, -1);

        final Map<String, String> impuestoNames = TaxUtils.mapTaxNamesByCode(globalContext.globalConfiguracionDao().getJsonObject("__229__"));
        // Unlike the IEPS dto, this one is created without the window bounds.
        final CalculoDirectoIshDto dto = new CalculoDirectoIshDto(preliminar);
        // With no movements, an empty result is returned without any lookups.
        if (cobros.size() == 0 && pagos.size() == 0) {
            return dto;
        }

        // The ISH passes use IdNameRowMapperAlt. Its rows are read the same way, as an Object[]
        // holding the id and then the impuestos text.
        final IdNameRowMapperAlt mapper = new IdNameRowMapperAlt(this);
        if (cobros.size() > 0) {
            final Map<Integer, JSONObject> impuestosPorPago = new HashMap<>();
            final Set<Integer> idsIngreso = new HashSet<>();
            final Set<Integer> idsEgreso = new HashSet<>();
            for (CobroRealizadoDto cobro : cobros) {
                // Malformed impuestosMxn throws here, as in the IEPS method.
                final JSONObject impuestos = new JSONObject(cobro.getImpuestosMxn());
                if (cobro.getEgresoId() == 0) {
                    for (String clave : impuestos.keySet()) {
                        idsIngreso.add(CfdiReportUtils.parseIntOrZero(clave));
                    }
                } else {
                    for (String clave : impuestos.keySet()) {
                        idsEgreso.add(CfdiReportUtils.parseIntOrZero(clave));
                    }
                }
                impuestosPorPago.put(cobro.getId(), impuestos);
            }
            Map<Integer, String> impuestosIngreso = Collections.emptyMap();
            Map<Integer, String> impuestosEgreso = Collections.emptyMap();
            if (idsIngreso.size() > 0) {
                final Query q2 = Query
                    .select(getConnectionProvider().getSchema(), "ingreso e")
                    .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.impuestos")))
                    .add(Restrictions.anyEq("e.id", idsIngreso))
                    .add(Restrictions.isNotNull("e.impuestos"));
                final List<Object[]> rows = queryList(q2, mapper);
                impuestosIngreso = rows.stream().collect(Collectors.toMap(os -> (Integer) os[0], os -> (String) os[1]));
            }
            if (idsEgreso.size() > 0) {
                final Query q2 = Query
                    .select(getConnectionProvider().getSchema(), "egreso e")
                    .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.impuestos")))
                    .add(Restrictions.anyEq("e.id", idsEgreso))
                    .add(Restrictions.isNotNull("e.impuestos"));
                final List<Object[]> rows = queryList(q2, mapper);
                impuestosEgreso = rows.stream().collect(Collectors.toMap(os -> (Integer) os[0], os -> (String) os[1]));
            }
            for (CobroRealizadoDto cobro : cobros) {
                final JSONObject impuestos = impuestosPorPago.get(cobro.getId());
                final TaxAmounts taxes = new TaxAmounts(impuestos, impuestoNames);
                // Cobros without ISH are skipped before any rate search.
                if (NumericUtils.eqZero(taxes.ishTotal)) {
                    continue;
                }
                BigDecimal porcentaje = null;
                for (String clave : impuestos.keySet()) {
                    final int id = CfdiReportUtils.parseIntOrZero(clave);
                    if (id == 0) continue;
                    final JSONObject json = VentaJsonUtils.parseJsonOrEmpty((cobro.getEgresoId() == 0) ? impuestosIngreso.get(id) : impuestosEgreso.get(id));
                    for (String nombre : json.keySet()) {
                        final JSONObject j = json.getJSONObject(nombre);
                        // Same prefix rule as for IEPS, on names beginning with ISH. The last ISH
                        // entry found across all sources supplies the rate.
                        if (impuestoNames.getOrDefault(nombre, nombre).toUpperCase().startsWith("ISH")) {
                            porcentaje = j.optBigDecimal("por", null);
                        }
                    }
                }
                if (porcentaje == null || NumericUtils.eqZero(porcentaje)) {
                    continue;
                }
                // Example: an ISH of 30.00 at a por of 3 gives a rate of 0.03 and a base of
                // 1,000.00, which goes into ingresos and the collected ISH line.
                final BigDecimal tasa = NumericUtils.bgDivide(porcentaje, NumericUtils.ONE_HUNDRED);
                final BigDecimal montoBase = NumericUtils.bgDivide(taxes.ishTotal, tasa);
                dto.sumarIngresos(cobro, montoBase);
                dto.sumarIshCobrado(cobro, taxes.ishTotal, montoBase);
            }
        }
        // Pagos repeat the two passes with their own maps.
        if (pagos.size() > 0) {
            final Map<Integer, JSONObject> impuestosPorPago = new HashMap<>();
            final Set<Integer> idsIngreso = new HashSet<>();
            final Set<Integer> idsEgreso = new HashSet<>();
            for (PagoRealizadoDto pago : pagos) {
                final JSONObject impuestos = new JSONObject(pago.getImpuestosMxn());
                // As with IEPS, a pago with no ingresoId is resolved against egreso and any other
                // against ingreso.
                if (pago.getIngresoId() == 0) {
                    for (String clave : impuestos.keySet()) {
                        idsIngreso.add(CfdiReportUtils.parseIntOrZero(clave));
                    }
                } else {
                    for (String clave : impuestos.keySet()) {
                        idsEgreso.add(CfdiReportUtils.parseIntOrZero(clave));
                    }
                }
                impuestosPorPago.put(pago.getId(), impuestos);
            }
            Map<Integer, String> impuestosIngreso = Collections.emptyMap();
            Map<Integer, String> impuestosEgreso = Collections.emptyMap();
            if (idsIngreso.size() > 0) {
                final Query q2 = Query
                    .select(getConnectionProvider().getSchema(), "egreso e")
                    .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.impuestos")))
                    .add(Restrictions.anyEq("e.id", idsIngreso))
                    .add(Restrictions.isNotNull("e.impuestos"));
                final List<Object[]> rows = queryList(q2, mapper);
                impuestosIngreso = rows.stream().collect(Collectors.toMap(os -> (Integer) os[0], os -> (String) os[1]));
            }
            if (idsEgreso.size() > 0) {
                final Query q2 = Query
                    .select(getConnectionProvider().getSchema(), "ingreso e")
                    .setProjection(Projections.createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.impuestos")))
                    .add(Restrictions.anyEq("e.id", idsEgreso))
                    .add(Restrictions.isNotNull("e.impuestos"));
                final List<Object[]> rows = queryList(q2, mapper);
                impuestosEgreso = rows.stream().collect(Collectors.toMap(os -> (Integer) os[0], os -> (String) os[1]));
            }
            for (PagoRealizadoDto pago : pagos) {
                final JSONObject impuestos = impuestosPorPago.get(pago.getId());
                final TaxAmounts taxes = new TaxAmounts(impuestos, impuestoNames);
                // Pagos without ISH are skipped the same way.
                if (NumericUtils.eqZero(taxes.ishTotal)) {
                    continue;
                }
                BigDecimal porcentaje = null;
                for (String clave : impuestos.keySet()) {
                    final int id = CfdiReportUtils.parseIntOrZero(clave);
                    if (id == 0) continue;
                    final JSONObject json = VentaJsonUtils.parseJsonOrEmpty((pago.getIngresoId() == 0) ? impuestosIngreso.get(id) : impuestosEgreso.get(id));
                    for (String nombre : json.keySet()) {
                        final JSONObject j = json.getJSONObject(nombre);
                        if (impuestoNames.getOrDefault(nombre, nombre).toUpperCase().startsWith("ISH")) {
                            porcentaje = j.optBigDecimal("por", null);
                        }
                    }
                }
                if (porcentaje == null || NumericUtils.eqZero(porcentaje)) {
                    continue;
                }
                // Same derivation on the paid side. The base is added to egresos and to the paid
                // ISH line.
                final BigDecimal tasa = NumericUtils.bgDivide(porcentaje, NumericUtils.ONE_HUNDRED);
                final BigDecimal montoBase = NumericUtils.bgDivide(taxes.ishTotal, tasa);
                dto.sumarEgresos(pago, montoBase);
                dto.sumarIshPagado(pago, taxes.ishTotal, montoBase);
            }
        }
        // The dto returned holds only entries whose ISH rate was found.
        return dto;
    }

    /**
     * Annual calculation for the person regimes. Each enabled regime gets its own sub-dto, the
     * year's cobros and pagos are spread over those sub-dtos, and the year's stored monthly
     * calculations add provisional payments and credits.
     */
    @Override
    public CalculoDirectoAnualDto calculateAnnualDirect(int anio) {
        Assert.notNull(anio, "El mes es inválido");
        Assert.isTrue(anio >= 2014, "El año debe ser igual o mayor al 2014");

        // The window is the whole calendar year, from January 1 at 00:00:00 to December 31 at
        // 23:59:59.
        final LocalDateTime inicio = Year.of(anio).atDay(1).atStartOfDay();
        final LocalDateTime fin = Year.of(anio).atMonth(Month.DECEMBER).atEndOfMonth().atTime(23, 59, 59);
        final List<String> aplicaciones = new ArrayList<>();
        final CalculoDirectoAnualDto dto = new CalculoDirectoAnualDto();

        // Sueldos y Salarios is enabled by its own flag and only gets a sub-dto. It has no
        // stored-calculation step below.
        if (empresaContext.configuracionDao().getBoolean("__330__")) {
            aplicaciones.add("Sueldos y Salarios");
            dto.setSueldosSalarios(new CalculoDirectoAnualRegimenDto());
        }

        // These flags stay false unless their regime is enabled.
        boolean flagAct1 = false, flagAct2 = false, flagAct3 = false;
        boolean flagServ = false;
        boolean flagArr = false;
        boolean flagInc = false;
        if (empresaContext.configuracionDao().getBoolean("__331__")) {
            aplicaciones.add("Actividad Empresarial");
            dto.setActividadEmpresarial(new CalculoDirectoAnualRegimenDto());
            // flagAct3 becomes the m value for Actividad Empresarial pagos, while flagAct1 and
            // flagAct2 gate IEPS and ISH in the pago loop.
            flagAct1 = empresaContext.configuracionDao().getBoolean("__323__");
            flagAct2 = empresaContext.configuracionDao().getBoolean("__324__");
            flagAct3 = empresaContext.configuracionDao().getBoolean("__347__");
        }
        if (empresaContext.configuracionDao().getBoolean("__335__")) {
            aplicaciones.add("Servicios Profesionales");
            dto.setServiciosProfesionales(new CalculoDirectoAnualRegimenDto());
            // Each of the other regimes reads a single companion flag, which becomes m for its own
            // pagos.
            flagServ = empresaContext.configuracionDao().getBoolean("__350__");
        }
        if (empresaContext.configuracionDao().getBoolean("__333__")) {
            aplicaciones.add("Arrendamiento");
            dto.setArrendamiento(new CalculoDirectoAnualRegimenDto());
            flagArr = empresaContext.configuracionDao().getBoolean("__348__");
        }
        if (empresaContext.configuracionDao().getBoolean("__332__")) {
            aplicaciones.add("Incorporación Fiscal");
            dto.setIncorporacionFiscal(new CalculoDirectoAnualRegimenDto());
            flagInc = empresaContext.configuracionDao().getBoolean("__349__");
        }

        // Only acumulable No Aplica is excluded here, and cobros of every document type are
        // fetched.
        final List<CobroRealizadoDto> cobros = empresaContext.cobroRealizadoDao().findPage(CollectionUtils.toList(
            FilterFactory.bw("e.fechapago", inicio, fin),
            FilterFactory.in("e.aplicapara", aplicaciones),
            FilterFactory.notEq("e.acumulable", "No Aplica")), CollectionUtils.toList(Order.asc("e.fechapago")), -1, -1);
        // Personales pagos are fetched, but No Deducible ones are not.
        final List<PagoRealizadoDto> pagos = empresaContext.pagoRealizadoDao().findPage(CollectionUtils.toList(
            FilterFactory.bw("e.fechapago", inicio, fin),
            FilterFactory.in("e.aplicapara", aplicaciones),
            FilterFactory.notIn("e.deducible", Arrays.asList("Activos Fijos", "No Deducible", "No Aplica"))), CollectionUtils.toList(Order.asc("e.fechapago")), -1, -1);
        final Map<String, String> impuestoNames = TaxUtils.mapTaxNamesByCode(globalContext.globalConfiguracionDao().getJsonObject("__229__"));

        for (CobroRealizadoDto cobro : cobros) {
            // Sueldos y Salarios cobros add nothing to the annual figures.
            if ("Sueldos y Salarios".equals(cobro.getAplicaPara())) {
                continue;
            }
            // Tax amounts are parsed from impuestosMxn for every cobro that is not Sueldos y
            // Salarios.
            final TaxAmounts taxes = new TaxAmounts(cobro.getImpuestosMxn(), impuestoNames);
            if ("Actividad Empresarial".equals(cobro.getAplicaPara())) {
                final CalculoDirectoAnualRegimenDto actividadEmpresarial = dto.getActividadEmpresarial();
                // Cobros from this RFC go to the foreign income total, and every other client
                // counts as national.
                if (!"XEXX010101000".equals(cobro.getClienteRfc())) {
                    actividadEmpresarial.sumarIngresosPropActNac(taxes.getNetTax());
                } else {
                    actividadEmpresarial.sumarIngresosPropActExt(taxes.getNetTax());
                }
                if (NumericUtils.gtZero(taxes.isrWithheld)) {
                    // The withholding detail keeps the client's name and RFC together with the
                    // cobro's net amount.
                    actividadEmpresarial.sumarIsrRetenido(taxes.isrWithheld, cobro.getClienteNombre(), cobro.getClienteRfc(), taxes.getNetTax());
                }
            } else {
                // The variable takes the sub-dto for Servicios Profesionales, for Arrendamiento,
                // or otherwise for Incorporación Fiscal. Given the query's regime filter, only
                // Incorporación Fiscal cobros reach the last case.
                CalculoDirectoAnualRegimenDto serviciosProfesionales;
                if ("Servicios Profesionales".equals(cobro.getAplicaPara())) {
                    serviciosProfesionales = dto.getServiciosProfesionales();
                } else if ("Arrendamiento".equals(cobro.getAplicaPara())) {
                    serviciosProfesionales = dto.getArrendamiento();
                } else {
                    serviciosProfesionales = dto.getIncorporacionFiscal();
                }
                // These regimes have a single accumulable income total, with no national or
                // foreign split.
                serviciosProfesionales.sumarIngresosAcumulables(taxes.getNetTax());
                if (NumericUtils.gtZero(taxes.isrWithheld)) {
                    serviciosProfesionales.sumarIsrRetenido(taxes.isrWithheld, cobro.getClienteNombre(), cobro.getClienteRfc(), taxes.getNetTax());
                }
            }
        }

        for (PagoRealizadoDto pago : pagos) {
            final TaxAmounts taxes = new TaxAmounts(pago.getImpuestosMxn(), impuestoNames);
            // Non-payroll pagos are classified by deducible, and payroll pagos take the else
            // branch further down.
            if (!taxes.usesGravadoDeduction) {
                final String deducible = pago.getDeducible();
                if ("Sueldos y Salarios".equals(pago.getAplicaPara())) {
                    final CalculoDirectoAnualRegimenDto sueldosSalarios = dto.getSueldosSalarios();
                    final String s = "Personales";
                    if ("Acumulable".equals(s)) {
                        sueldosSalarios.sumarIngresosAcumulables(taxes.getNetTax());
                    } else {
                        final BigDecimal d1 = NumericUtils.safeBg(sueldosSalarios.getEgresosMap().get(s));
                        sueldosSalarios.getEgresosMap().put(s, NumericUtils.bgDel(d1, taxes.getNetTax()));
                    }
                    continue;
                } else if (!("Actividad Empresarial".equals(pago.getAplicaPara()) || "Servicios Profesionales".equals(pago.getAplicaPara()) ||
                    "Arrendamiento".equals(pago.getAplicaPara()) || "Incorporación Fiscal".equals(pago.getAplicaPara()))) {
                    continue;
                }

                // Actividad Empresarial is the default target, and it is replaced below for the
                // three other regimes.
                CalculoDirectoAnualRegimenDto actividadEmpresarial = dto.getActividadEmpresarial();
                // m decides whether paid IVA is added to the expense. It follows the companion
                // flag of the payment's regime, and Personales expenses always include it.
                boolean m = flagAct3;
                // a1 and a2 both mark Personales expenses, which always take IEPS and ISH below.
                boolean a1 = "Personales".equals(deducible);
                boolean a2 = "Personales".equals(deducible);
                if ("Servicios Profesionales".equals(pago.getAplicaPara())) {
                    actividadEmpresarial = dto.getServiciosProfesionales();
                    m = flagServ;
                } else if ("Arrendamiento".equals(pago.getAplicaPara())) {
                    actividadEmpresarial = dto.getArrendamiento();
                    m = flagArr;
                } else if ("Incorporación Fiscal".equals(pago.getAplicaPara())) {
                    actividadEmpresarial = dto.getIncorporacionFiscal();
                    m = flagInc;
                }
                if ("Personales".equals(deducible)) {
                    m = true;
                }

                // Expenses accumulate in egresosMap keyed by the deducible value. The net amount
                // goes in first, and the taxes are added to the same key.
                BigDecimal d1 = NumericUtils.safeBg(actividadEmpresarial.getEgresosMap().get(deducible));
                // Example: a pago of 1,000.00 net with 160.00 of ivaOther and m set leaves
                // 1,160.00 under its deducible key.
                actividadEmpresarial.getEgresosMap().put(deducible, NumericUtils.bgAdd(d1, taxes.getNetTax()));

                if (m && NumericUtils.gtZero(taxes.ivaOther)) {
                    d1 = NumericUtils.safeBg(actividadEmpresarial.getEgresosMap().get(deducible));
                    actividadEmpresarial.getEgresosMap().put(deducible, NumericUtils.bgAdd(d1, taxes.ivaOther));
                }
                if (m && NumericUtils.gtZero(taxes.iva8)) {
                    d1 = NumericUtils.safeBg(actividadEmpresarial.getEgresosMap().get(deducible));
                    actividadEmpresarial.getEgresosMap().put(deducible, NumericUtils.bgAdd(d1, taxes.iva8));
                }
                // IEPS is added unless flagAct1 is set, and ISH unless flagAct2 is set. Both flags
                // are read only when Actividad Empresarial is enabled, yet they apply to every
                // regime here, and Personales always include both taxes.
                if ((!flagAct1 || a1) && NumericUtils.gtZero(taxes.iepsTotal)) {
                    d1 = NumericUtils.safeBg(actividadEmpresarial.getEgresosMap().get(deducible));
                    actividadEmpresarial.getEgresosMap().put(deducible, NumericUtils.bgAdd(d1, taxes.iepsTotal));
                }
                if ((!flagAct2 || a2) && NumericUtils.gtZero(taxes.ishTotal)) {
                    d1 = NumericUtils.safeBg(actividadEmpresarial.getEgresosMap().get(deducible));
                    actividadEmpresarial.getEgresosMap().put(deducible, NumericUtils.bgAdd(d1, taxes.ishTotal));
                }
                // Other taxes are always added, with no flag involved.
                if (NumericUtils.gtZero(taxes.otherTaxTotal)) {
                    d1 = NumericUtils.safeBg(actividadEmpresarial.getEgresosMap().get(deducible));
                    actividadEmpresarial.getEgresosMap().put(deducible, NumericUtils.bgAdd(d1, taxes.otherTaxTotal));
                }
            } else {
                // Payroll pagos pick their regime sub-dto the same way as above.
                CalculoDirectoAnualRegimenDto actividadEmpresarial = dto.getActividadEmpresarial();
                if ("Servicios Profesionales".equals(pago.getAplicaPara())) {
                    actividadEmpresarial = dto.getServiciosProfesionales();
                } else if ("Arrendamiento".equals(pago.getAplicaPara())) {
                    actividadEmpresarial = dto.getArrendamiento();
                } else if ("Incorporación Fiscal".equals(pago.getAplicaPara())) {
                    actividadEmpresarial = dto.getIncorporacionFiscal();
                }

                // Payroll payments add taxable gross under their deducible key and exempt amounts
                // under fixed labels. Here the 47 and 53 buckets are exclusive, and intValue
                // truncates the percent.
                BigDecimal d1 = NumericUtils.safeBg(actividadEmpresarial.getEgresosMap().get(pago.getDeducible()));
                actividadEmpresarial.getEgresosMap().put(pago.getDeducible(), NumericUtils.bgAdd(d1, taxes.taxableGross));
                d1 = NumericUtils.safeBg(actividadEmpresarial.getEgresosMap().get("Monto Total de los Pagos que sean Ingresos Exentos para el Trabajador"));
                // sumAmounts folds the running total and both exempt parts into one call.
                actividadEmpresarial.getEgresosMap().put("Monto Total de los Pagos que sean Ingresos Exentos para el Trabajador", CfdiReportUtils.sumAmounts(d1, taxes.exemptGross, taxes.exemptNet));
                if (taxes.exemptDeductionPercent.intValue() == 47) {
                    d1 = NumericUtils.safeBg(actividadEmpresarial.getEgresosMap().get("Monto Deducible al 47% (Ingresos Exentos para el Trabajador)"));
                    actividadEmpresarial.getEgresosMap().put("Monto Deducible al 47% (Ingresos Exentos para el Trabajador)", CfdiReportUtils.sumAmounts(d1, taxes.exemptGross));
                } else if (taxes.exemptDeductionPercent.intValue() == 53) {
                    d1 = NumericUtils.safeBg(actividadEmpresarial.getEgresosMap().get("Monto Deducible al 53% (Ingresos Exentos para el Trabajador)"));
                    actividadEmpresarial.getEgresosMap().put("Monto Deducible al 53% (Ingresos Exentos para el Trabajador)", CfdiReportUtils.sumAmounts(d1, taxes.exemptGross));
                }
                // Subsidy and PTU are recorded only when they are positive.
                if (NumericUtils.gtZero(taxes.subsidizedEmployment)) {
                    actividadEmpresarial.sumarSubsidio(taxes.subsidizedEmployment);
                }
                if (NumericUtils.gtZero(taxes.profitSharing)) {
                    actividadEmpresarial.sumarPtu(taxes.profitSharing);
                }
            }
        }

        // The stored-calculation step runs only for the regimes enabled in this call.
        if (dto.getActividadEmpresarial() != null) {
            // A Deducible key means some payment still has that generic classification. The annual
            // run is refused until it is reclassified; Assert.isTrue(false) always throws.
            if (dto.getActividadEmpresarial().getEgresosMap().containsKey("Deducible")) {
                Assert.isTrue(false, "Los egresos por la actividad empresarial aun contienen el rubro Deducible");
            }

            // The stored monthly calculations of the year are summed from their valores JSON.
            // Every row matching the filters counts, so duplicate rows for one month would be
            // added twice.
            final List<CalculoImpuestosDto> impuestos = empresaContext.calculoImpuestosDao().searchTaxCalculations(CollectionUtils.toList(
                FilterFactory.eq("e.tipo", "P"),
                FilterFactory.eq("e.aplicapara", "Actividad Empresarial"),
                FilterFactory.eq("e.anio", anio)));
            // Example: twelve monthly rows that each store an impuestoPagado of 500 add 6,000 to
            // the provisional payment.
            for (CalculoImpuestosDto impuesto : impuestos) {
                final JSONObject json = VentaJsonUtils.parseJsonOrEmpty(impuesto.getValores());
                dto.getActividadEmpresarial().sumarPagoProvisional(CfdiReportUtils.getJsonBigDecimal(json, "impuestoPagado"));
                dto.getActividadEmpresarial().sumarOtrosAcreditamientos(CfdiReportUtils.getJsonBigDecimal(json, "isrOtrosAcreditamientos"));
                final BigDecimal other = CfdiReportUtils.getJsonBigDecimal(json, "isrOtrasDeducciones");
                if (NumericUtils.gtZero(other)) {
                    dto.getActividadEmpresarial().sumarOtrosEgresos(other);
                }
            }
        }
        if (dto.getServiciosProfesionales() != null) {
            if (dto.getServiciosProfesionales().getEgresosMap().containsKey("Deducible")) {
                Assert.isTrue(false, "Los egresos por servicios profesionales aun contienen el rubro Deducible");
            }

            final List<CalculoImpuestosDto> impuestos = empresaContext.calculoImpuestosDao().searchTaxCalculations(CollectionUtils.toList(
                FilterFactory.eq("e.tipo", "P"),
                FilterFactory.eq("e.aplicapara", "Servicios Profesionales"),
                FilterFactory.eq("e.anio", anio)));
            for (CalculoImpuestosDto impuesto : impuestos) {
                final JSONObject json = VentaJsonUtils.parseJsonOrEmpty(impuesto.getValores());
                dto.getServiciosProfesionales().sumarPagoProvisional(CfdiReportUtils.getJsonBigDecimal(json, "impuestoPagado"));
                dto.getServiciosProfesionales().sumarOtrosAcreditamientos(CfdiReportUtils.getJsonBigDecimal(json, "isrOtrosAcreditamientos"));
                final BigDecimal other = CfdiReportUtils.getJsonBigDecimal(json, "isrOtrasDeducciones");
                if (NumericUtils.gtZero(other)) {
                    dto.getServiciosProfesionales().sumarOtrosEgresos(other);
                }
            }
        }
        // Arrendamiento has no Deducible check, and only tipo F rows are read.
        if (dto.getArrendamiento() != null) {
            final List<CalculoImpuestosDto> impuestos = empresaContext.calculoImpuestosDao().searchTaxCalculations(CollectionUtils.toList(
                FilterFactory.eq("e.tipo", "F"),
                FilterFactory.eq("e.aplicapara", "Arrendamiento"),
                FilterFactory.eq("e.anio", anio)));
            // For Arrendamiento only the provisional payment is carried over.
            for (CalculoImpuestosDto impuesto : impuestos) {
                final JSONObject json = VentaJsonUtils.parseJsonOrEmpty(impuesto.getValores());
                dto.getArrendamiento().sumarPagoProvisional(CfdiReportUtils.getJsonBigDecimal(json, "impuestoPagado"));
            }
        }
        // Incorporación Fiscal gets the same Deducible check and stored-row totals as the tipo P
        // regimes, but reads tipo F rows.
        if (dto.getIncorporacionFiscal() != null) {
            if (dto.getIncorporacionFiscal().getEgresosMap().containsKey("Deducible")) {
                Assert.isTrue(false, "Los egresos por incorporación fiscal aun contienen el rubro Deducible");
            }

            final List<CalculoImpuestosDto> impuestos = empresaContext.calculoImpuestosDao().searchTaxCalculations(CollectionUtils.toList(
                FilterFactory.eq("e.tipo", "F"),
                FilterFactory.eq("e.aplicapara", "Incorporación Fiscal"),
                FilterFactory.eq("e.anio", anio)));
            for (CalculoImpuestosDto impuesto : impuestos) {
                final JSONObject json = VentaJsonUtils.parseJsonOrEmpty(impuesto.getValores());
                dto.getIncorporacionFiscal().sumarPagoProvisional(CfdiReportUtils.getJsonBigDecimal(json, "impuestoPagado"));
                dto.getIncorporacionFiscal().sumarOtrosAcreditamientos(CfdiReportUtils.getJsonBigDecimal(json, "isrOtrosAcreditamientos"));
                final BigDecimal other = CfdiReportUtils.getJsonBigDecimal(json, "isrOtrasDeducciones");
                if (NumericUtils.gtZero(other)) {
                    dto.getIncorporacionFiscal().sumarOtrosEgresos(other);
                }
            }
        }
        // The result is returned without being stored.
        return dto;
    }

    /**
     * Annual Simplificado de Confianza figures, from 2022 onward. Income is classified by
     * acumulable, issued documents count as returned income, and totals from the year's stored
     * monthly calculations are added.
     */
    @Override
    public CalculoDirectoAnualRegimenDto calculateAnnualByRegime(int anio) {
        Assert.notNull(anio, "El mes es inválido");
        Assert.isTrue(anio >= 2022, "El año debe ser igual o mayor al 2022");

        final LocalDateTime inicio = Year.of(anio).atDay(1).atStartOfDay();
        final LocalDateTime fin = Year.of(anio).atMonth(Month.DECEMBER).atEndOfMonth().atTime(23, 59, 59);
        // The query excludes received documents, so this method has no expense side.
        final List<CobroRealizadoDto> cobros = empresaContext.cobroRealizadoDao().findPage(CollectionUtils.toList(
            FilterFactory.bw("e.fechapago", inicio, fin),
            FilterFactory.eq("e.aplicapara", "Simplificado de Confianza"),
            FilterFactory.notEq("e.acumulable", "No Aplica"),
            FilterFactory.notEq("e.tipodocumento", "CfdiRecibido")), CollectionUtils.toList(Order.asc("e.fechapago")), -1, -1);
        // Only issued-document pagos are fetched, because they are the only pagos used here.
        final List<PagoRealizadoDto> pagos = empresaContext.pagoRealizadoDao().findPage(CollectionUtils.toList(
            FilterFactory.bw("e.fechapago", inicio, fin),
            FilterFactory.eq("e.aplicapara", "Simplificado de Confianza"),
            FilterFactory.notIn("e.deducible", Arrays.asList("Activos Fijos", "Personales", "No Aplica")),
            FilterFactory.eq("e.tipodocumento", "CfdiEmitido")), CollectionUtils.toList(Order.asc("e.fechapago")), -1, -1);
        final Map<String, String> impuestoNames = TaxUtils.mapTaxNamesByCode(globalContext.globalConfiguracionDao().getJsonObject("__229__"));
        final CalculoDirectoAnualRegimenDto dto = new CalculoDirectoAnualRegimenDto();

        for (CobroRealizadoDto cobro : cobros) {
            final TaxAmounts taxes = new TaxAmounts(cobro.getImpuestosMxn(), impuestoNames);
            if (NumericUtils.gtZero(taxes.totalTax)) {
                if ("Servicios Profesionales".equals(cobro.getAcumulable())) {
                    dto.sumarIngresosServiciosProfesionales(taxes.getNetTax());
                } else if ("Actividades AGAPES".equals(cobro.getAcumulable())) {
                    dto.sumarIngresosAgapes(taxes.getNetTax());
                } else if ("Enajenación de Activos Fijos y Terrenos Propios".equals(cobro.getAcumulable())) {
                    dto.sumarIngresosEnajenacionActivosFijos(taxes.getNetTax());
                } else if ("Uso o Goce Temporal de Bienes".equals(cobro.getAcumulable())) {
                    dto.sumarIngresosUsoGoceTemporalBienes(taxes.getNetTax());
                } else {
                    // Any acumulable not matched above counts as actividad empresarial.
                    dto.sumarIngresosActividadEmpresarial(taxes.getNetTax());
                }
            }
            if (NumericUtils.gtZero(taxes.isrWithheld)) {
                dto.sumarIsrRetenido(taxes.isrWithheld, cobro.getClienteNombre(), cobro.getClienteRfc(), taxes.getNetTax());
            }
        }

        for (PagoRealizadoDto pago : pagos) {
            final TaxAmounts taxes = new TaxAmounts(pago.getImpuestosMxn(), impuestoNames);
            if (NumericUtils.gtZero(taxes.totalTax)) {
                // Issued documents add to returned income rather than subtracting from an income
                // category.
                dto.sumarIngresosDevueltos(taxes.getNetTax());
            }
            if (NumericUtils.gtZero(taxes.isrWithheld)) {
                // Withheld ISR on an issued document is taken back per beneficiary, using the same
                // name, RFC and net amount as the cobro side.
                dto.restarIsrRetenido(taxes.isrWithheld, pago.getBeneficiarioNombre(), pago.getBeneficiarioRfc(), taxes.getNetTax());
            }
        }

        // Every tipo P Simplificado de Confianza row of the year is read, whatever its
        // periodicidad.
        final List<CalculoImpuestosDto> impuestos = empresaContext.calculoImpuestosDao().searchTaxCalculations(CollectionUtils.toList(
            FilterFactory.eq("e.tipo", "P"),
            FilterFactory.eq("e.aplicapara", "Simplificado de Confianza"),
            FilterFactory.eq("e.anio", anio)));
        // Each stored monthly calculation of the year adds its extra income, provisional payment,
        // subsidy and other credits.
        for (CalculoImpuestosDto impuesto : impuestos) {
            final JSONObject json = VentaJsonUtils.parseJsonOrEmpty(impuesto.getValores());
            // isrIngresosAdicionales from the stored JSON becomes otros ingresos.
            dto.sumarOtrosIngresos(CfdiReportUtils.getJsonBigDecimal(json, "isrIngresosAdicionales"));
            dto.sumarPagoProvisional(CfdiReportUtils.getJsonBigDecimal(json, "impuestoPagado"));
            dto.sumarSubsidio(CfdiReportUtils.getJsonBigDecimal(json, "isrSubsidioEmpleo"));
            dto.sumarOtrosAcreditamientos(CfdiReportUtils.getJsonBigDecimal(json, "isrOtrosAcreditamientos"));
        }
        // The regime dto goes back unstored.
        return dto;
    }

    /**
     * Moves every stored calculation from one aplicapara to another in a single update, across all
     * years, types and periods.
     */
    @Override
    public void registerTaxCertificate(String origen, String destino) {
        Assert.hasText(origen, "Aplica origen es inválido");
        Assert.hasText(destino, "Aplica destino es inválido");

        executeUpdate2(Query
            .update(getConnectionProvider().getSchema(), "calculoimpuestos")
            .addValue("aplicapara", destino)
            .add(Restrictions.eq("aplicapara", origen)));
    }

    /**
     * Monthly ISR balance per employee: the ISR and prior-year-ISR deductions from the month's
     * payroll, less salary, medical reimbursement and savings fund perceptions.
     */
    @Override
    public List<Triple<Integer, String, BigDecimal>> listTaxBalances(String aplicaPara, YearMonth month) {
        Assert.notNull(month, "El mes es inválido");
        Assert.isTrue(month.getYear() >= 2014, "El año debe ser igual o mayor al 2014");

        // The month becomes a full-month window with the same bounds the monthly calculations use.
        return this.consultarRetenciones(aplicaPara, month.atDay(1).atStartOfDay(), month.atEndOfMonth().atTime(23, 59, 59),
            Arrays.asList(PerceptionTypeCatalog.operationSalary.getName(), PerceptionTypeCatalog.operationMedicalReimbursement.getName(), PerceptionTypeCatalog.operationSavingsFund.getName()),
            Arrays.asList(PayrollConceptCatalog.ISR.getName(), PayrollConceptCatalog.PRIOR_YEAR_ISR_WITHHELD.getName()));
    }

    /**
     * Two-month housing-credit totals per employee, taken from the payroll of the period.
     */
    @Override
    public List<Triple<Integer, String, BigDecimal>> listTaxBalancesPreview(String aplicaPara, YearMonth month) {
        Assert.notNull(month, "El mes es inválido");
        Assert.isTrue(month.getYear() >= 2014, "El año debe ser igual o mayor al 2014");
        final Month mes = month.getMonth();
        // Only odd months start a period. The window runs two months less one second: March gives
        // March 1 00:00:00 to April 30 23:59:59.
        Assert.isTrue(mes == Month.JANUARY || mes == Month.MARCH || mes == Month.MAY || mes == Month.JULY || mes == Month.SEPTEMBER || mes == Month.NOVEMBER, "El mes no es inicio de bimestre");

        final LocalDateTime inicio = month.atDay(1).atStartOfDay();
        // No perceptions are subtracted here, so each total is the plain sum of the two listed
        // deduction concepts.
        return this.consultarRetenciones(aplicaPara, inicio, inicio.plusMonths(2).minusSeconds(1), Collections.emptyList(),
            Arrays.asList(PayrollConceptCatalog.HOUSING_LOAN.getName(), PayrollConceptCatalog.HOUSING_CREDIT_PAYMENT.getName()));
    }

    /**
     * Collects the nomina ids behind the payroll payments in the window, then nets them per
     * employee: deductions of the given keys add and perceptions of the given keys subtract.
     * Returns (personaId, name, total) sorted by name.
     */
    private List<Triple<Integer, String, BigDecimal>> consultarRetenciones(String aplicaPara, LocalDateTime inicio,
                                                                           LocalDateTime fin, List<String> percepcionClaves,
                                                                           List<String> deduccionClaves) {
        // The select starts from pagos and walks through pagorealizadoorigen to the ingreso rows
        // to reach their nómina ids.
        final Query query = Query.select(getConnectionProvider().getSchema(), "pagorealizado as e")
            .setProjection(Projections.property("i.nomina_id"))
            .leftJoin("pagorealizadoorigen as o", "o.pago_id", "e.id")
            .leftJoin("ingreso as i", "i.id", "o.ingreso_id")
            .add(Restrictions.bw("e.fechapago", inicio, fin))
            .add(Restrictions.not(Restrictions.in("e.deducible", Arrays.asList("Personales", "No Aplica", "No Deducible"))))
            .add(Restrictions.sql(String.format("e.impuestosmxn::json->'%s' is not null", "gravado")))
            .add(Restrictions.isNotNull("o.pago_id"));
        // A blank aplicaPara leaves the regime unfiltered.
        if (StringUtils.isNotBlank(aplicaPara)) {
            query.add(Restrictions.eq("e.aplicapara", aplicaPara));
        }
        // Several pagos can point at one nómina, so ids may repeat. Repeats do not change what the
        // in-filters below match.
        final List<Integer> nominaIds = queryIntegers(query);
        // With no payroll payments in the window there is nothing to net, and the call is refused.
        Assert.notEmpty(nominaIds, "No existen pagos de nómina en el periodo indicado");

        List<PercepcionConsultaDto> percepciones = Collections.emptyList();
        // An empty key list skips the perception query entirely.
        if (!percepcionClaves.isEmpty()) {
            // Perceptions with the given SAT keys are fetched for the same nómina ids, with no
            // order and no paging.
            percepciones = empresaContext.nominaDao().searchPerceptions(Filters.on().in("e.nomina_id", nominaIds).in("e.satclave", percepcionClaves).get(), null, -1, -1);
        }
        // Deductions are always queried, filtered by nómina id and SAT key, with no order and no
        // paging.
        final List<DeduccionConsultaDto> deducciones = empresaContext.nominaDao().searchDeductions(Filters.on().in("e.nomina_id", nominaIds).in("e.satclave", deduccionClaves).get(), null, -1, -1);

        // Keyed by persona id. Each pair holds the first name seen for that persona and a running
        // total.
        final Map<Integer, Pair<String, AmountAccumulator>> porPersona = new HashMap<>();
        for (DeduccionConsultaDto deduccion : deducciones) {
            if (!porPersona.containsKey(deduccion.getPersonaId())) {
                // The first deduction seen for a persona fixes the name reported for that persona.
                porPersona.put(deduccion.getPersonaId(), Pair.of(deduccion.getPersonaNombre(), new AmountAccumulator(this)));
            }
            // Each deduction adds its exempt plus taxed amount to its persona's total.
            porPersona.get(deduccion.getPersonaId()).getRight().add(NumericUtils.bgAdd(deduccion.getImporteExento(), deduccion.getImporteGravado()));
        }

        // Perceptions are processed after all deductions, so a persona is known only if some
        // deduction created its entry.
        for (PercepcionConsultaDto percepcion : percepciones) {
            if (!porPersona.containsKey(percepcion.getPersonaId())) {
                // A perception for an employee with no deduction aborts the whole listing, naming
                // the employee and the concept.
                Assert.isTrue(false, String.format("El empleado %s tiene percepciones de %s pero no retenciones para el periodo seleccionado", percepcion.getPersonaNombre(), percepcion.getDescripcion()));
            }
            // The perception's exempt plus taxed amount is subtracted from the running total.
            porPersona.get(percepcion.getPersonaId()).getRight().subtract(NumericUtils.bgAdd(percepcion.getImporteExento(), percepcion.getImporteGravado()));
        }
        // Each total is deductions minus perceptions, exempt plus taxed. For example, 1,500.00 of
        // ISR withheld less a 200.00 perception gives 1,300.00.
        return porPersona.entrySet().stream().map(c -> Triple.of(c.getKey(), c.getValue().getLeft(), c.getValue().getRight())).sorted((o1, o2) -> o1.getMiddle().compareTo(o2.getMiddle())).map(c -> Triple.of(c.getLeft(), c.getMiddle(), c.getRight().total)).collect(Collectors.toList());
    }
}
