/*
 * Keeps the calculoimpuestos table of saved tax calculations and builds monthly and yearly tax
 * summaries from the company's recorded cobros, pagos and cuentas por cobrar. The create, update,
 * remove, search and link methods write and read calculoimpuestos rows, while recalculateFrom
 * stamps ultimocambio on the rows covering a date so they show as changed after their last
 * calculation. Each summary method fetches the period's cobros and pagos for one or more
 * aplicapara values, parses the tax-key map held in global configuration __229__, turns each
 * movement's impuestosMxn JSON into a TaxBreakdown and passes its amounts to the sumar or restar
 * methods of a result DTO. Cobros carrying a received CFDI and pagos carrying an emitted CFDI are
 * moved to the opposite side and reversed there, and merged lists are re-sorted by date. The
 * annual methods also read back the valores JSON of stored calculations to add provisional
 * payments and credits.
 */
package com.belnovio.cofac.impuestos.calculo;

import com.belnovio.cofac.accounting2.CfdiTaxUtils;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.data.api.dao.ConfiguracionDao;
import com.belnovio.cofac.tax.TaxCalculationService;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.ticket.mapper.tax.CalculoRegistro;
import com.belnovio.cofac.ticket.mapper.tax.TaxBreakdown;
import com.belnovio.cofac.data.mapper.empresa.impuestos.CalculoImpuestosRowMapper;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.impuestos.CalculoImpuestosDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoAnualDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoAnualRegimenDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoIepsDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoIshDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoDirectoIvaDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.CalculoIncorporacionFiscalDirectoDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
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
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Holds no mutable state besides the two injected contexts. Every call reads fresh rows through
 * the QueryDaoSupport helpers (queryInt, queryList, executeUpdate, getQueryContext) or through the
 * DAOs exposed by empresaContext, and nothing is kept in this class between the maintenance,
 * monthly and annual methods.
 */
public class CalculoImpuestosServiceImpl extends QueryDaoSupport implements TaxCalculationService {
    /**
     * Supplies only the global configuration value __229__, which every summary method parses into
     * the tax-key map handed to CalculoRegistro and TaxBreakdown. It is field-injected, so an
     * instance created outside Spring has it null and those methods fail on first use.
     */
    @Autowired
    private GlobalDataContext globalContext;
    /**
     * Gives access to the company's configuration flags and to the DAOs for cobros, pagos, cuentas
     * por cobrar and stored calculations. Flags are re-read on each call, so a configuration
     * change affects the next calculation.
     */
    @Autowired
    private EmpresaDataContext empresaContext;

    /**
     * Registers a new calculoimpuestos row for one tipo, aplicapara, year, periodicidad and
     * optional identificador, storing valores as given and returning the generated id. All
     * arguments except identificador are validated first, and the method refuses to create a
     * second row for the same five-part key.
     */
    @Override
    public int createTaxCalculation(String tipo, String aplicaPara, int anio, String periodicidad, String identificador, String valores) {
        // Spring's Assert throws IllegalArgumentException with the Spanish message, so every check
        // here runs before the sequence is touched or anything is written; a blank tipo,
        // aplicaPara, periodicidad or valores, or a year below 2014, leaves the table unchanged.
        Assert.hasText(tipo, "El tipo es inválido");
        Assert.hasText(aplicaPara, "El aplica para es inválido");
        Assert.isTrue(anio >= 2014, "El año debe ser igual o mayor al 2014");
        Assert.hasText(periodicidad, "La periodicidad es inválida");
        Assert.isTrue(StringUtils.isNotBlank(valores), "Los valores son inválido");
        // Looks for an existing row with the same key and requires the lookup to yield 0. A null
        // identificador is matched with IS NULL because SQL equality against NULL never matches;
        // without that branch a second row with null identificador for the same tipo, aplicapara,
        // year and periodicidad would pass this check. The message tells the user another terminal
        // already created it.
        Assert.isTrue(queryInt(Query
                .select(getQueryContext().getSession(), "calculoimpuestos as e")
                .setProjection(Projections.property("e.id"))
                .add(Restrictions.eq("e.tipo", tipo))
                .add(Restrictions.eq("e.aplicapara", aplicaPara))
                .add(Restrictions.eq("e.anio", anio))
                .add(Restrictions.eq("e.periodicidad", periodicidad))
                .add((identificador == null
                        ? Restrictions.isNull("e.identificador")
                        : Restrictions.eq("e.identificador", identificador))))
                == 0, "El cálculo por primera vez ya fué realizado en otra terminal remota, por favor cierre y abra la pantalla nuevamente para actualizar");
        // The id is drawn from cofac_sequence before the insert and written explicitly, so the
        // caller receives the same value that later identifies the row for updateTaxCalcStatus,
        // getTaxCalculation and removeTaxCalc.
        int id = queryInt(Query.fromSequence(getQueryContext().getSession(), "cofac_sequence"));
        Date now = new Date();
        {
            // ultimocambio starts null and ultimocalculo starts at now. recalculateFrom stamps
            // rows in exactly this state, so the first recalculateFrom whose date falls in this
            // row's period sets ultimocambio; comentarios and poliza_id start empty.
            executeUpdate(Query
                    .insert(getQueryContext().getSession(), "calculoimpuestos")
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
        }
        return id;
    }

    /**
     * Replaces the stored valores of an existing calculation and sets ultimocalculo to the current
     * time, leaving tipo, period, identificador and ultimocambio untouched.
     */
    @Override
    public void updateTaxCalcStatus(int id, String valores) {
        Assert.isTrue(id > 0, "El id es cero");
        Assert.isTrue(StringUtils.isNotBlank(valores), "Los valores son inválido");
        // Reads the row through getTaxCalculation and fails with IllegalArgumentException when
        // that yields null, so an unknown id produces an error instead of an UPDATE that matches
        // no row.
        Assert.notNull(getTaxCalculation(id), "El cálculo no existe con el id proporcionado");
        Date now = new Date();
        {
            // Because ultimocambio is not updated, any earlier ultimocambio now lies before the
            // new ultimocalculo; a row changed on the 5th and recalculated here on the 10th will
            // be stamped again by the next recalculateFrom covering its period.
            executeUpdate(Query
                    .update(getQueryContext().getSession(), "calculoimpuestos")
                    .addValue("ultimocalculo", now)
                    .addValue("valores", valores)
                    .add(Restrictions.eq("id", id)));
        }
    }

    /**
     * Deletes the row with the given id. Only the id's sign is checked; an id with no row deletes
     * nothing and raises no error, unlike updateTaxCalcStatus.
     */
    @Override
    public void removeTaxCalc(int id) {
        Assert.isTrue(id > 0, "El id es cero");
        {
            executeUpdate(Query
                    .delete(getQueryContext().getSession(), "calculoimpuestos")
                    .add(Restrictions.eq("id", id)));
        }
    }

    /**
     * Stamps as changed the stored calculations covering the period that contains fecha, for each
     * regime whose company flag is on, after collapsing duplicate rows per key to one. Monthly
     * regimes use the month name, Arrendamiento uses the month or the first month of its quarter,
     * and Incorporación Fiscal uses two-month periods. omitirPersonasMorales skips the Personas
     * Morales row even when its flag is on.
     */
    @Override
    public void recalculateFrom(LocalDateTime fecha, boolean omitirPersonasMorales) {
        Assert.notNull(fecha, "La fecha es inválida");
        // The five flags are read once up front; each decides whether the matching block below
        // looks up, deduplicates and collects that regime's row.
        boolean actEmp = empresaContext.configuracionDao().isEnabled("__331__");
        boolean servProf = empresaContext.configuracionDao().isEnabled("__335__");
        boolean arrend = empresaContext.configuracionDao().isEnabled("__333__");
        boolean simpl = empresaContext.configuracionDao().isEnabled("__336__");
        boolean incorp = empresaContext.configuracionDao().isEnabled("__332__");
        List<CalculoImpuestosDto> calculos = new ArrayList<>();
        // Deja un solo cálculo por criterio, borrando los duplicados
        Function<List<Filter>, CalculoImpuestosDto> mt = (criterios) -> {
            // searchTaxCalculations sorts by ultimocambio ascending, so deleting index 0 until one
            // element remains keeps the last row in that order. With three rows for one key, two
            // DELETE statements run and the third row is returned; with none, the lambda returns
            // null.
            List<CalculoImpuestosDto> existentes = searchTaxCalculations(criterios);
            while (existentes.size() > 1) {
                executeUpdate(Query
                        .delete(getQueryContext().getSession(), "calculoimpuestos")
                        .add(Restrictions.eq("id", existentes.get(0).getId())));
                existentes.remove(0);
            }
            return existentes.size() > 0 ? existentes.get(0) : null;
        };
        // Actividad Empresarial, Servicios Profesionales and Simplificado de Confianza rows are
        // keyed by tipo P, fecha's year and the month name from MonthNames.nombreMes, so a fecha
        // in March 2024 matches only the 2024 row whose periodicidad equals the name returned for
        // March.
        if (actEmp) {
            List<Filter> filtros = new ArrayList<>();
            filtros.add(FilterFactory.eq("e.tipo", "P"));
            filtros.add(FilterFactory.eq("e.aplicapara", "Actividad Empresarial"));
            filtros.add(FilterFactory.eq("e.anio", fecha.getYear()));
            filtros.add(FilterFactory.eq("e.periodicidad", MonthNames.nombreMes(fecha.getMonth())));
            CurrencyUtils.agregarCalculo(calculos, mt.apply(filtros));
        }
        if (servProf) {
            List<Filter> filtros = new ArrayList<>();
            filtros.add(FilterFactory.eq("e.tipo", "P"));
            filtros.add(FilterFactory.eq("e.aplicapara", "Servicios Profesionales"));
            filtros.add(FilterFactory.eq("e.anio", fecha.getYear()));
            filtros.add(FilterFactory.eq("e.periodicidad", MonthNames.nombreMes(fecha.getMonth())));
            CurrencyUtils.agregarCalculo(calculos, mt.apply(filtros));
        }
        if (arrend) {
            // Arrendamiento rows use tipo F. When the flag read into habilitaTrimestral is on, the
            // period is the first month of fecha's quarter; otherwise the month name is used as in
            // the monthly regimes.
            boolean habilitaTrimestral = empresaContext.configuracionDao().isEnabled("__361__");
            String periodicidad = null;
            YearMonth ym = YearMonth.from(fecha);
            {
                if (!habilitaTrimestral) {
                    periodicidad = MonthNames.nombreMes(fecha.getMonth());
                } else {
                    // Each bound is built with fecha's own year, so only the month decides. A
                    // fecha in May 2024 fails the January–March test, passes April–June and gets
                    // Abril; any month from October to December falls to the final else and gets
                    // Octubre.
                    if (!ym.isBefore(YearMonth.of(fecha.getYear(), Month.JANUARY)) && (!ym.isAfter(YearMonth.of(fecha.getYear(), Month.MARCH)))) {
                        periodicidad = "Enero";
                    } else if (!ym.isBefore(YearMonth.of(fecha.getYear(), Month.APRIL)) && (!ym.isAfter(YearMonth.of(fecha.getYear(), Month.JUNE)))) {
                        periodicidad = "Abril";
                    } else if (!ym.isBefore(YearMonth.of(fecha.getYear(), Month.JULY)) && (!ym.isAfter(YearMonth.of(fecha.getYear(), Month.SEPTEMBER)))) {
                        periodicidad = "Julio";
                    } else {
                        periodicidad = "Octubre";
                    }
                }
            }
            List<Filter> filtros = new ArrayList<>();
            filtros.add(FilterFactory.eq("e.tipo", "F"));
            filtros.add(FilterFactory.eq("e.aplicapara", "Arrendamiento"));
            filtros.add(FilterFactory.eq("e.anio", fecha.getYear()));
            filtros.add(FilterFactory.eq("e.periodicidad", periodicidad));
            CurrencyUtils.agregarCalculo(calculos, mt.apply(filtros));
        }
        if (simpl) {
            List<Filter> filtros = new ArrayList<>();
            filtros.add(FilterFactory.eq("e.tipo", "P"));
            filtros.add(FilterFactory.eq("e.aplicapara", "Simplificado de Confianza"));
            filtros.add(FilterFactory.eq("e.anio", fecha.getYear()));
            filtros.add(FilterFactory.eq("e.periodicidad", MonthNames.nombreMes(fecha.getMonth())));
            CurrencyUtils.agregarCalculo(calculos, mt.apply(filtros));
        }
        // Incorporación Fiscal rows use tipo F with two-month periods named after the first month
        // of each pair: January and February give Enero, March and April give Marzo, and November
        // and December fall to the else and give Noviembre.
        if (incorp) {
            String periodicidad = null;
            {
                if (fecha.getMonth() == Month.JANUARY || fecha.getMonth() == Month.FEBRUARY) {
                    periodicidad = "Enero";
                } else if (fecha.getMonth() == Month.MARCH || fecha.getMonth() == Month.APRIL) {
                    periodicidad = "Marzo";
                } else if (fecha.getMonth() == Month.MAY || fecha.getMonth() == Month.JUNE) {
                    periodicidad = "Mayo";
                } else if (fecha.getMonth() == Month.JULY || fecha.getMonth() == Month.AUGUST) {
                    periodicidad = "Julio";
                } else if (fecha.getMonth() == Month.SEPTEMBER || fecha.getMonth() == Month.OCTOBER) {
                    periodicidad = "Septiembre";
                } else {
                    periodicidad = "Noviembre";
                }
            }
            List<Filter> filtros = new ArrayList<>();
            filtros.add(FilterFactory.eq("e.tipo", "F"));
            filtros.add(FilterFactory.eq("e.aplicapara", "Incorporación Fiscal"));
            filtros.add(FilterFactory.eq("e.anio", fecha.getYear()));
            filtros.add(FilterFactory.eq("e.periodicidad", periodicidad));
            CurrencyUtils.agregarCalculo(calculos, mt.apply(filtros));
        }
        // Personas Morales is handled inline with the same deduplication as the lambda, but is
        // skipped entirely when omitirPersonasMorales is true whatever its flag says; the
        // surviving row, if any, is appended directly to calculos.
        if (!omitirPersonasMorales && empresaContext.configuracionDao().isEnabled("__334__")) {
            List<Filter> filtros = new ArrayList<>();
            filtros.add(FilterFactory.eq("e.tipo", "P"));
            filtros.add(FilterFactory.eq("e.aplicapara", "Personas Morales"));
            filtros.add(FilterFactory.eq("e.anio", fecha.getYear()));
            filtros.add(FilterFactory.eq("e.periodicidad", MonthNames.nombreMes(fecha.getMonth())));
            List<CalculoImpuestosDto> existentes = searchTaxCalculations(filtros);
            while (existentes.size() > 1) {
                executeUpdate(Query
                        .delete(getQueryContext().getSession(), "calculoimpuestos")
                        .add(Restrictions.eq("id", existentes.get(0).getId())));
                existentes.remove(0);
            }
            if (existentes.size() > 0) {
                calculos.add(existentes.get(0));
            }
        }
        // One timestamp is shared by every update in the loop, so all rows stamped in one call get
        // the same ultimocambio.
        Date now = new Date();
        for (CalculoImpuestosDto c : calculos) {
            // A row is stamped only if it has been calculated and either was never changed or was
            // changed before that calculation. With ultimoCalculo on the 10th and ultimoCambio on
            // the 5th it is stamped with now; with ultimoCambio on the 12th it is left alone, so
            // repeating the call does not move a newer change date; a row with null ultimoCalculo
            // is never stamped.
            if (c.getUltimoCalculo() != null &&
                    ((c.getUltimoCambio() == null) || (DateUtils.lt(c.getUltimoCambio(), c.getUltimoCalculo())))) {
                executeUpdate(Query
                        .update(getQueryContext().getSession(), "calculoimpuestos")
                        .addValue("ultimocambio", now)
                        .add(Restrictions.eq("id", c.getId())));
            }
        }
    }

    /**
     * Builds a single id filter, reuses searchTaxCalculations and passes the resulting list to
     * queryT to obtain one element; updateTaxCalcStatus asserts that what comes back here is not
     * null.
     */
    @Override
    public CalculoImpuestosDto getTaxCalculation(int id) {
        return queryT(searchTaxCalculations(FilterFactory.toList(FilterFactory.eq("e.id", id))));
    }

    /**
     * Selects the stored columns of calculoimpuestos aliased as e, so filter property names must
     * carry the e. prefix, as the Filter lists in recalculateFrom do. Results are ordered by
     * ultimocambio ascending, and recalculateFrom's deduplication depends on that order to decide
     * which row survives.
     */
    @Override
    public List<CalculoImpuestosDto> searchTaxCalculations(List<Filter> filtros) {
        // The order of these nine projected columns must stay aligned with what
        // CalculoImpuestosRowMapper reads; comentarios and poliza_id are not selected.
        Query query = Query
                .select(getQueryContext().getSession(), "calculoimpuestos as e")
                .setProjection(Projections
                        .createList()
                        .add(Projections.property("e.id"))
                        .add(Projections.property("e.tipo"))
                        .add(Projections.property("e.aplicapara"))
                        .add(Projections.property("e.anio"))
                        .add(Projections.property("e.periodicidad"))
                        .add(Projections.property("e.identificador"))
                        .add(Projections.property("e.ultimocambio"))
                        .add(Projections.property("e.ultimocalculo"))
                        .add(Projections.property("e.valores")))
                .orderAsc("e.ultimocambio");
        applyFilters(query, filtros);
        return queryList(query, new CalculoImpuestosRowMapper());
    }

    /**
     * Monthly direct calculation for Actividad Empresarial; shares all logic with
     * calculateDirectSummary and calculateDirectCredits through calcularDirecto and differs only
     * in the aplicapara value.
     */
    @Override
    public CalculoDirectoDto calculateDirect(YearMonth month, boolean definitivo) {
        return calcularDirecto("Actividad Empresarial", month, definitivo);
    }

    /**
     * Same as calculateDirect, restricted to Servicios Profesionales movements.
     */
    @Override
    public CalculoDirectoDto calculateDirectSummary(YearMonth month, boolean definitivo) {
        return calcularDirecto("Servicios Profesionales", month, definitivo);
    }

    /**
     * Builds a CalculoDirectoDto for one aplicapara and month from cobros and pagos paid in that
     * month. The income side is cobros added and emitted-CFDI pagos reversed; the expense side is
     * pagos added and received-CFDI cobros reversed, with payroll, investment and ordinary pagos
     * taking separate paths. definitivo is only passed to the DTO constructor.
     */
    private CalculoDirectoDto calcularDirecto(String aplicaPara, YearMonth month, boolean definitivo) {
        Assert.notNull(month, "El mes es inválido");
        Assert.isTrue(month.getYear() >= 2014, "El año debe ser igual o mayor al 2014");
        // The window runs from the first day at 00:00 to the last day at 23:59:59; for February
        // 2024 that is 2024-02-01T00:00 to 2024-02-29T23:59:59, since atEndOfMonth accounts for
        // leap years.
        LocalDateTime ini = month.atDay(1).atStartOfDay();
        LocalDateTime fin = month.atEndOfMonth().atTime(23, 59, 59);
        // Cobros with acumulable No Aplica are left out. Both queries order by fechapago, which
        // fixes the order in which amounts reach the DTO when no merging happens.
        List<CobroRealizadoDto> cobros = empresaContext.cobroRealizadoDao()
                .findPaged(FilterFactory.toList(
                        FilterFactory.between("e.fechapago", ini, fin),
                        FilterFactory.eq("e.aplicapara", aplicaPara),
                        FilterFactory.not_eq("e.acumulable", "No Aplica")),
                        Order.toList(Order.asc("e.fechapago")), -1, -1);
        // Pagos exclude only deducible Personales and No Aplica; No Deducible pagos are still
        // fetched, because their payroll withholdings and retained ISR are recorded, and the
        // deductible checks inside the loop decide what else they contribute.
        List<PagoRealizadoDto> pagos = empresaContext.pagoRealizadoDao()
                .findPaged(FilterFactory.toList(
                        FilterFactory.between("e.fechapago", ini, fin),
                        FilterFactory.eq("e.aplicapara", aplicaPara),
                        FilterFactory.not_in("e.deducible",
                                "Personales", "No Aplica")),
                        Order.toList(Order.asc("e.fechapago")), -1, -1);
        // Parsed once per call and shared by every CalculoRegistro, so the same tax-key mapping
        // applies to every movement of the month.
        Map<String, String> traslados = CfdiTaxUtils.parseTaxesFromJson(globalContext.globalConfiguracionDao().getValor("__229__"));
        CalculoDirectoDto res = new CalculoDirectoDto(definitivo);
        // Each movement list is split by document type: cobros carrying a received CFDI belong on
        // the expense side and pagos carrying an emitted CFDI on the income side. Each
        // CalculoRegistro holds either a cobro or a pago, which the loops test to choose between
        // sumar and restar calls.
        List<CalculoRegistro> cobrosAcumulables = cobros.stream().filter(mov -> !"CfdiRecibido".equals(mov.getTipoDocumento()))
                .map(mov -> new CalculoRegistro(mov, traslados)).collect(Collectors.toList());
        List<CalculoRegistro> cobrosXPagosRecibidos = cobros.stream().filter(mov -> "CfdiRecibido".equals(mov.getTipoDocumento()))
                .map(mov -> new CalculoRegistro(mov, traslados)).collect(Collectors.toList());
        List<CalculoRegistro> pagosAcumulables = pagos.stream().filter(mov -> !"CfdiEmitido".equals(mov.getTipoDocumento()))
                .map(mov -> new CalculoRegistro(mov, traslados)).collect(Collectors.toList());
        List<CalculoRegistro> pagosXCobrosEmitidos = pagos.stream().filter(mov -> "CfdiEmitido".equals(mov.getTipoDocumento()))
                .map(mov -> new CalculoRegistro(mov, traslados)).collect(Collectors.toList());
        // Merging cross-side records breaks the fechapago order from the queries, so the merged
        // list is rebuilt sorted by getFecha; the sort is skipped when nothing was added because
        // the query order still holds. The sorted stream produces a new list, which is why the
        // variable is reassigned.
        if (pagosXCobrosEmitidos.size() > 0) {
            cobrosAcumulables.addAll(pagosXCobrosEmitidos);
            //Ordenar por fecha
            cobrosAcumulables = cobrosAcumulables.stream()
                    .sorted((r1, r2) -> r1.getFecha().compareTo(r2.getFecha()))
                    .collect(Collectors.toList());
        }
        if (cobrosXPagosRecibidos.size() > 0) {
            pagosAcumulables.addAll(cobrosXPagosRecibidos);
            //Ordenar por fecha
            pagosAcumulables = pagosAcumulables.stream()
                    .sorted((r1, r2) -> r1.getFecha().compareTo(r2.getFecha()))
                    .collect(Collectors.toList());
        }
        {
            // Income side: registros holding a cobro go to the sumar methods and those holding an
            // emitted-CFDI pago to the matching restar methods. Only a positive impuestoTotal is
            // passed, and a client or beneficiary RFC equal to XAXX010101000 sends it to the
            // publico methods instead of the ingresos ones.
            for (CalculoRegistro reg : cobrosAcumulables) {
                TaxBreakdown tr = reg.getImpuestos();
                if (reg.getCobro() != null) {
                    CobroRealizadoDto cob = reg.getCobro();
                    if (NumericUtils.gtZero(tr.impuestoTotal)) {
                        if ("XAXX010101000".equals(cob.getClienteRfc()))
                            res.sumarPublico(cob, tr.impuestoTotal);
                        else
                            res.sumarIngresos(cob, tr.impuestoTotal);
                    }
                    // ISR retained by the customer is tested separately from impuestoTotal, so a
                    // cobro whose impuestoTotal is zero but which carries retained ISR still
                    // contributes that amount.
                    if (NumericUtils.gtZero(tr.isrRetenido)) {
                        res.sumarIsrQueMeRetuvieron(cob, tr.isrRetenido);
                    }
                } else {
                    PagoRealizadoDto pago = reg.getPago();
                    if (NumericUtils.gtZero(tr.impuestoTotal)) {
                        if ("XAXX010101000".equals(pago.getBeneficiarioRfc()))
                            res.restarPublico(pago, tr.impuestoTotal);
                        else
                            res.restarIngresos(pago, tr.impuestoTotal);
                    }
                    if (NumericUtils.gtZero(tr.isrRetenido)) {
                        res.restarIsrQueMeRetuvieron(pago, tr.isrRetenido);
                    }
                }
            }
        }
        {
            // Expense side: registros holding a pago are classified as payroll, investment or
            // ordinary expense; those holding a received-CFDI cobro reverse ordinary expense
            // amounts through the restar methods.
            for (CalculoRegistro reg : pagosAcumulables) {
                TaxBreakdown tr = reg.getImpuestos();
                if (reg.getPago() != null) {
                    PagoRealizadoDto pago = reg.getPago();
                    // Payroll pagos: the deductible payroll expense is gravadoDeducido plus
                    // exentoDeducido, and it, the employment subsidy and PTU are recorded only
                    // when the pago is not No Deducible.
                    if (tr.esNomina) {
                        if (!"No Deducible".equals(pago.getDeducible())) {
                            res.sumarGastosNomina(pago, NumericUtils.bgAdd(tr.gravadoDeducido, tr.exentoDeducido));
                            res.sumarSubsidioEmpleo(pago, tr.subsidioEmpleo);
                            res.sumarPtu(pago, tr.ptu);
                        }
                        // Withholdings and IMSS, INFONAVIT and FONACOT amounts are recorded for
                        // every payroll pago, deductible or not.
                        res.sumarIsrRetenidoSueldos(pago, tr.isrRetenidoNomina);
                        res.sumarIsrReintegrado(pago, tr.isrReintegrado);
                        res.sumarImss(pago, tr.imss);
                        res.sumarInfonavit(pago, tr.infonavit);
                        res.sumarFonacot(pago, tr.fonacot);
                        // Exempt payroll is exentoDeducido plus exentoNeto. exentoPorcDeduccion is
                        // truncated by intValue, so 47.0 and 47.9 both select the 47 bucket while
                        // 50 selects neither; only exentoDeducido, not the combined exempt amount,
                        // goes into the 47 or 53 bucket.
                        if (NumericUtils.gtZero(CurrencyUtils.sumarMontos(tr.exentoDeducido, tr.exentoNeto))) {
                            res.sumarNominaExento(pago, CurrencyUtils.sumarMontos(tr.exentoDeducido, tr.exentoNeto));
                            if (tr.exentoPorcDeduccion.intValue() == 47) {
                                res.sumarNominaExentoAl47(pago, tr.exentoDeducido);
                            }
                            if (tr.exentoPorcDeduccion.intValue() == 53) {
                                res.sumarNominaExentoAl53(pago, tr.exentoDeducido);
                            }
                        }
                    } else {
                        //## Cálculo con tipo de documento
                        if ("Depreciacion".equals(pago.getTipoDocumento()) ||
                                "DedInmediata".equals(pago.getTipoDocumento()) ||
                                "DedInmediataAct".equals(pago.getTipoDocumento())) {
                            // Investment documents (Depreciacion, DedInmediata, DedInmediataAct)
                            // add only impuestoTotal to inversiones and never reach the ordinary
                            // expense or paid-tax totals; No Deducible ones contribute nothing.
                            if (!"No Deducible".equals(pago.getDeducible())) {
                                res.sumarInversiones(pago, tr.impuestoTotal);
                            }
                        } else {
                            //## Cálculo normal
                            if (NumericUtils.gtZero(tr.isrRetenido)) {
                                // ISR this taxpayer retained is recorded before the deductible
                                // check, so No Deducible pagos contribute it too.
                                res.sumarIsrQueRetuve(pago, tr.isrRetenido);
                            }
                            // Expense and paid-tax totals come only from deductible pagos, and
                            // each tax kind is passed only when positive. The null third argument
                            // of the IVA methods is the slot that calculateFiscalIncorporation
                            // fills with the base amount.
                            if (!"No Deducible".equals(pago.getDeducible())) {
                                if (NumericUtils.gtZero(tr.impuestoTotal)) {
                                    res.sumarEgresos(pago, tr.impuestoTotal);
                                }
                                if (NumericUtils.gtZero(tr.ivaTrasladado)) {
                                    res.sumarIva16Pagado(pago, tr.ivaTrasladado, null);
                                }
                                if (NumericUtils.gtZero(tr.ivaOcho)) {
                                    res.sumarIva8Pagado(pago, tr.ivaOcho, null);
                                }
                                if (NumericUtils.gtZero(tr.iepsTrasladado)) {
                                    res.sumarIepsPagado(pago, tr.iepsTrasladado);
                                }
                                if (NumericUtils.gtZero(tr.ishTrasladado)) {
                                    res.sumarIshPagado(pago, tr.ishTrasladado);
                                }
                                if (NumericUtils.gtZero(tr.otrosImpuestos)) {
                                    res.sumarOtrosImpuestosPagado(pago, tr.otrosImpuestos);
                                }
                            }
                        }
                    }
                } else {
                    // A received-CFDI cobro reverses each ordinary expense component through the
                    // restar methods, without the deductible check applied to pagos.
                    CobroRealizadoDto cob = reg.getCobro();
                    if (NumericUtils.gtZero(tr.impuestoTotal)) {
                        res.restarEgresos(cob, tr.impuestoTotal);
                    }
                    if (NumericUtils.gtZero(tr.isrRetenido)) {
                        res.restarIsrQueRetuve(cob, tr.isrRetenido);
                    }
                    if (NumericUtils.gtZero(tr.ivaTrasladado)) {
                        res.restarIva16Pagado(cob, tr.ivaTrasladado, null);
                    }
                    if (NumericUtils.gtZero(tr.ivaOcho)) {
                        res.restarIva8Pagado(cob, tr.ivaOcho, null);
                    }
                    if (NumericUtils.gtZero(tr.iepsTrasladado)) {
                        res.restarIepsPagado(cob, tr.iepsTrasladado);
                    }
                    if (NumericUtils.gtZero(tr.ishTrasladado)) {
                        res.restarIshPagado(cob, tr.ishTrasladado);
                    }
                    if (NumericUtils.gtZero(tr.otrosImpuestos)) {
                        res.restarOtrosImpuestosPagado(cob, tr.otrosImpuestos);
                    }
                }
            }
        }
        return res;
    }

    /**
     * Monthly direct calculation for Arrendamiento. Unlike calcularDirecto, movements are not
     * wrapped in CalculoRegistro or merged across sides: cobros and pagos are walked in fetched
     * order, there is no payroll or investment handling, and No Deducible pagos are excluded by
     * the query. Company flag __360__ changes which pagos are fetched and whether received-CFDI
     * cobros count.
     */
    @Override
    public CalculoDirectoDto calculateDirectDetail(YearMonth month, boolean definitivo) {
        Assert.notNull(month, "El mes es inválido");
        Assert.isTrue(month.getYear() >= 2014, "El año debe ser igual o mayor al 2014");
        LocalDateTime ini = month.atDay(1).atStartOfDay();
        LocalDateTime fin = month.atEndOfMonth().atTime(23, 59, 59);
        final boolean conTipoDocumento = empresaContext.configuracionDao().isEnabled("__360__");
        List<CobroRealizadoDto> cobros = empresaContext.cobroRealizadoDao()
                .findPaged(FilterFactory.toList(
                        FilterFactory.between("e.fechapago", ini, fin),
                        FilterFactory.eq("e.aplicapara", "Arrendamiento"),
                        FilterFactory.not_eq("e.acumulable", "No Aplica")),
                        Order.toList(Order.asc("e.fechapago")), -1, -1);
        List<PagoRealizadoDto> pagos;
        {
            // With the flag off, every Arrendamiento pago except Personales, No Deducible and No
            // Aplica is fetched. With it on, only pagos of tipodocumento CfdiEmitido are fetched,
            // so the pago loop takes only its restarIngresos branch and no expenses are recorded.
            if (!conTipoDocumento) {
                pagos = empresaContext.pagoRealizadoDao()
                        .findPaged(FilterFactory.toList(
                                FilterFactory.between("e.fechapago", ini, fin),
                                FilterFactory.eq("e.aplicapara", "Arrendamiento"),
                                FilterFactory.not_in("e.deducible",
                                        "Personales", "No Deducible", "No Aplica")),
                                Order.toList(Order.asc("e.fechapago")), -1, -1);
            } else {
                pagos = empresaContext.pagoRealizadoDao()
                        .findPaged(FilterFactory.toList(
                                FilterFactory.between("e.fechapago", ini, fin),
                                FilterFactory.eq("e.tipodocumento", "CfdiEmitido"),
                                FilterFactory.eq("e.aplicapara", "Arrendamiento"),
                                FilterFactory.not_in("e.deducible",
                                        "Personales", "No Deducible", "No Aplica")),
                                Order.toList(Order.asc("e.fechapago")), -1, -1);
            }
        }
        Map<String, String> traslados = CfdiTaxUtils.parseTaxesFromJson(globalContext.globalConfiguracionDao().getValor("__229__"));
        CalculoDirectoDto res = new CalculoDirectoDto(definitivo);
        {
            // Each cobro's impuestosMxn is broken down directly. Cobros not carrying a received
            // CFDI add to income and retained ISR; received-CFDI cobros reverse expenses and paid
            // taxes only when the flag is off, and otherwise contribute nothing.
            for (CobroRealizadoDto cobro : cobros) {
                TaxBreakdown tr = new TaxBreakdown(cobro.getImpuestosMxn(), traslados);
                if (!"CfdiRecibido".equals(cobro.getTipoDocumento())) {
                    if (NumericUtils.gtZero(tr.impuestoTotal)) {
                        res.sumarIngresos(cobro, tr.impuestoTotal);
                    }
                    if (NumericUtils.gtZero(tr.isrRetenido)) {
                        res.sumarIsrQueMeRetuvieron(cobro, tr.isrRetenido);
                    }
                } else {
                    if (!conTipoDocumento) {
                        if (NumericUtils.gtZero(tr.impuestoTotal)) {
                            res.restarEgresos(cobro, tr.impuestoTotal);
                        }
                        if (NumericUtils.gtZero(tr.ivaTrasladado)) {
                            res.restarIva16Pagado(cobro, tr.ivaTrasladado, null);
                        }
                        if (NumericUtils.gtZero(tr.ivaOcho)) {
                            res.restarIva8Pagado(cobro, tr.ivaOcho, null);
                        }
                        if (NumericUtils.gtZero(tr.iepsTrasladado)) {
                            res.restarIepsPagado(cobro, tr.iepsTrasladado);
                        }
                        if (NumericUtils.gtZero(tr.ishTrasladado)) {
                            res.restarIshPagado(cobro, tr.ishTrasladado);
                        }
                        if (NumericUtils.gtZero(tr.otrosImpuestos)) {
                            res.restarOtrosImpuestosPagado(cobro, tr.otrosImpuestos);
                        }
                    }
                }
            }
        }
        {
            for (PagoRealizadoDto pago : pagos) {
                // normalizarPago runs on each pago before its impuestosMxn is read for the
                // breakdown, so whatever it adjusts on the pago is seen by TaxBreakdown; cobros
                // are not passed through it.
                CurrencyUtils.normalizarPago(pago);
                TaxBreakdown tr = new TaxBreakdown(pago.getImpuestosMxn(), traslados);
                // Ordinary pagos add to expenses and paid taxes; emitted-CFDI pagos reverse income
                // and the ISR withheld from this taxpayer.
                if (!"CfdiEmitido".equals(pago.getTipoDocumento())) {
                    if (NumericUtils.gtZero(tr.impuestoTotal)) {
                        res.sumarEgresos(pago, tr.impuestoTotal);
                    }
                    if (NumericUtils.gtZero(tr.ivaTrasladado)) {
                        res.sumarIva16Pagado(pago, tr.ivaTrasladado, null);
                    }
                    if (NumericUtils.gtZero(tr.ivaOcho)) {
                        res.sumarIva8Pagado(pago, tr.ivaOcho, null);
                    }
                    if (NumericUtils.gtZero(tr.iepsTrasladado)) {
                        res.sumarIepsPagado(pago, tr.iepsTrasladado);
                    }
                    if (NumericUtils.gtZero(tr.ishTrasladado)) {
                        res.sumarIshPagado(pago, tr.ishTrasladado);
                    }
                    if (NumericUtils.gtZero(tr.otrosImpuestos)) {
                        res.sumarOtrosImpuestosPagado(pago, tr.otrosImpuestos);
                    }
                } else {
                    if (NumericUtils.gtZero(tr.impuestoTotal)) {
                        res.restarIngresos(pago, tr.impuestoTotal);
                    }
                    if (NumericUtils.gtZero(tr.isrRetenido)) {
                        res.restarIsrQueMeRetuvieron(pago, tr.isrRetenido);
                    }
                }
            }
        }
        return res;
    }

    /**
     * Calculation for Incorporación Fiscal over a two-month period starting at month. It mirrors
     * calcularDirecto's split and merge of cobros and pagos, but also records IVA bases and
     * amounts by rate for non-public income and for deductible expenses, and passes every
     * expense-side pago through normalizarPago.
     */
    @Override
    public CalculoIncorporacionFiscalDirectoDto calculateFiscalIncorporation(YearMonth month, boolean definitivo) {
        Assert.notNull(month, "El mes es inválido");
        Assert.isTrue(month.getYear() >= 2014, "El año debe ser igual o mayor al 2014");
        LocalDateTime ini = month.atDay(1).atStartOfDay();
        // fin is the end of the month after month: for March 2023 the window is 2023-03-01T00:00
        // to 2023-04-30T23:59:59, the same pairing recalculateFrom uses for Incorporación Fiscal,
        // where March and April map to Marzo.
        LocalDateTime fin = month.plusMonths(1).atEndOfMonth().atTime(23, 59, 59);
        List<CobroRealizadoDto> cobros = empresaContext.cobroRealizadoDao()
                .findPaged(FilterFactory.toList(
                        FilterFactory.between("e.fechapago", ini, fin),
                        FilterFactory.eq("e.aplicapara", "Incorporación Fiscal"),
                        FilterFactory.not_eq("e.acumulable", "No Aplica")),
                        Order.toList(Order.asc("e.fechapago")), -1, -1);
        List<PagoRealizadoDto> pagos = empresaContext.pagoRealizadoDao()
                .findPaged(FilterFactory.toList(
                        FilterFactory.between("e.fechapago", ini, fin),
                        FilterFactory.eq("e.aplicapara", "Incorporación Fiscal"),
                        FilterFactory.not_in("e.deducible",
                                "Personales", "No Aplica")),
                        Order.toList(Order.asc("e.fechapago")), -1, -1);
        Map<String, String> traslados = CfdiTaxUtils.parseTaxesFromJson(globalContext.globalConfiguracionDao().getValor("__229__"));
        CalculoIncorporacionFiscalDirectoDto res = new CalculoIncorporacionFiscalDirectoDto(definitivo);
        List<CalculoRegistro> cobrosAcumulables = cobros.stream()
                .filter(mov -> !"CfdiRecibido".equals(mov.getTipoDocumento()))
                .map(mov -> new CalculoRegistro(mov, traslados))
                .collect(Collectors.toList());
        List<CalculoRegistro> cobrosXPagosRecibidos = cobros.stream()
                .filter(mov -> "CfdiRecibido".equals(mov.getTipoDocumento()))
                .map(mov -> new CalculoRegistro(mov, traslados))
                .collect(Collectors.toList());
        List<CalculoRegistro> pagosAcumulables = pagos.stream()
                .filter(mov -> !"CfdiEmitido".equals(mov.getTipoDocumento()))
                .map(mov -> new CalculoRegistro(mov, traslados))
                .collect(Collectors.toList());
        List<CalculoRegistro> pagosXCobrosEmitidos = pagos.stream()
                .filter(mov -> "CfdiEmitido".equals(mov.getTipoDocumento()))
                .map(mov -> new CalculoRegistro(mov, traslados))
                .collect(Collectors.toList());
        if (pagosXCobrosEmitidos.size() > 0) {
            cobrosAcumulables.addAll(pagosXCobrosEmitidos);
            //Ordenar por fecha
            cobrosAcumulables = cobrosAcumulables.stream()
                    .sorted((r1, r2) -> r1.getFecha().compareTo(r2.getFecha()))
                    .collect(Collectors.toList());
        }
        if (cobrosXPagosRecibidos.size() > 0) {
            pagosAcumulables.addAll(cobrosXPagosRecibidos);
            //Ordenar por fecha
            pagosAcumulables = pagosAcumulables.stream()
                    .sorted((r1, r2) -> r1.getFecha().compareTo(r2.getFecha()))
                    .collect(Collectors.toList());
        }
        {
            for (CalculoRegistro reg : cobrosAcumulables) {
                TaxBreakdown tr = reg.getImpuestos();
                if (reg.getCobro() != null) {
                    final CobroRealizadoDto cob = reg.getCobro();
                    if (NumericUtils.gtZero(tr.impuestoTotal)) {
                        // Amounts billed to RFC XAXX010101000 go only to the publico total; for
                        // other clients income is recorded together with the IVA bases by rate
                        // (baseIvaGeneral with the Iva16 methods, baseIvaZfn with the Iva8
                        // methods, zero-rate and exempt bases) and IVA retained by the client.
                        if ("XAXX010101000".equals(cob.getClienteRfc()))
                            res.sumarPublico(cob, tr.impuestoTotal);
                        else {
                            res.sumarIngresos(cob, tr.impuestoTotal);
                            // The IVA amounts are recorded alongside their base, and only when
                            // that base is positive; the base travels as the third argument that
                            // calcularDirecto leaves null.
                            if (NumericUtils.gtZero(tr.baseIvaGeneral)) {
                                res.sumarBaseIva16Cobrado(cob, tr.baseIvaGeneral);
                                res.sumarIva16Cobrado(cob, tr.ivaTrasladado, tr.baseIvaGeneral);
                            }
                            if (NumericUtils.gtZero(tr.baseIvaZfn)) {
                                res.sumarBaseIva8Cobrado(cob, tr.baseIvaZfn);
                                res.sumarIva8Cobrado(cob, tr.ivaOcho, tr.baseIvaZfn);
                            }
                            if (NumericUtils.gtZero(tr.baseIvaCero)) {
                                res.sumarBaseIvaCeroCobrado(cob, tr.baseIvaCero);
                            }
                            if (NumericUtils.gtZero(tr.baseIvaExento)) {
                                res.sumarBaseIvaExentoCobrado(cob, tr.baseIvaExento);
                            }
                            if (NumericUtils.gtZero(tr.ivaRetenido)) {
                                res.sumarIvaQueMeRetuvieron(cob, tr.ivaRetenido, null);
                            }
                        }
                    }
                    // Retained ISR is recorded for public and non-public cobros alike.
                    if (NumericUtils.gtZero(tr.isrRetenido)) {
                        res.sumarIsrQueMeRetuvieron(cob, tr.isrRetenido);
                    }
                } else {
                    // Emitted-CFDI pagos mirror the cobro branch with restar calls, using the
                    // beneficiary RFC for the public check.
                    PagoRealizadoDto pag = reg.getPago();
                    if (NumericUtils.gtZero(tr.impuestoTotal)) {
                        if ("XAXX010101000".equals(pag.getBeneficiarioRfc()))
                            res.restarPublico(pag, tr.impuestoTotal);
                        else {
                            res.restarIngresos(pag, tr.impuestoTotal);
                            if (NumericUtils.gtZero(tr.baseIvaGeneral)) {
                                res.restarBaseIva16Cobrado(pag, tr.baseIvaGeneral);
                                res.restarIva16Cobrado(pag, tr.ivaTrasladado, tr.baseIvaGeneral);
                            }
                            if (NumericUtils.gtZero(tr.baseIvaZfn)) {
                                res.restarBaseIva8Cobrado(pag, tr.baseIvaZfn);
                                res.restarIva8Cobrado(pag, tr.ivaOcho, tr.baseIvaZfn);
                            }
                            if (NumericUtils.gtZero(tr.baseIvaCero)) {
                                res.restarBaseIvaCeroCobrado(pag, tr.baseIvaCero);
                            }
                            if (NumericUtils.gtZero(tr.baseIvaExento)) {
                                res.restarBaseIvaExentoCobrado(pag, tr.baseIvaExento);
                            }
                            if (NumericUtils.gtZero(tr.ivaRetenido)) {
                                res.restarIvaQueMeRetuvieron(pag, tr.ivaRetenido, null);
                            }
                        }
                    }
                    if (NumericUtils.gtZero(tr.isrRetenido)) {
                        res.restarIsrQueMeRetuvieron(pag, tr.isrRetenido);
                    }
                }
            }
        }
        {
            for (CalculoRegistro reg : pagosAcumulables) {
                TaxBreakdown tr = reg.getImpuestos();
                if (reg.getPago() != null) {
                    PagoRealizadoDto pago = reg.getPago();
                    // Every pago on the expense side, payroll or not, passes through
                    // normalizarPago before any of its amounts are handed to the DTO.
                    CurrencyUtils.normalizarPago(pago);
                    if (tr.esNomina) {
                        if (!"No Deducible".equals(pago.getDeducible())) {
                            res.sumarGastosNomina(pago, NumericUtils.bgAdd(tr.gravadoDeducido, tr.exentoDeducido));
                            res.sumarSubsidioEmpleo(pago, tr.subsidioEmpleo);
                            res.sumarPtu(pago, tr.ptu);
                        }
                        res.sumarIsrRetenidoSueldos(pago, tr.isrRetenidoNomina);
                        res.sumarIsrReintegrado(pago, tr.isrReintegrado);
                        res.sumarImss(pago, tr.imss);
                        res.sumarInfonavit(pago, tr.infonavit);
                        res.sumarFonacot(pago, tr.fonacot);
                        if (NumericUtils.gtZero(CurrencyUtils.sumarMontos(tr.exentoDeducido, tr.exentoNeto))) {
                            res.sumarNominaExento(pago, CurrencyUtils.sumarMontos(tr.exentoDeducido, tr.exentoNeto));
                            if (tr.exentoPorcDeduccion.intValue() == 47) {
                                res.sumarNominaExentoAl47(pago, tr.exentoDeducido);
                            }
                            if (tr.exentoPorcDeduccion.intValue() == 53) {
                                res.sumarNominaExentoAl53(pago, tr.exentoDeducido);
                            }
                        }
                    } else {
                        //## Cálculo normal
                        if (!"No Deducible".equals(pago.getDeducible())) {
                            // Deductible non-payroll pagos record expenses, IVA bases and amounts
                            // by rate, the zero-rate base and the other paid taxes; there is no
                            // investment branch, and ISR retained by this taxpayer is not recorded
                            // in this method.
                            if (NumericUtils.gtZero(tr.impuestoTotal)) {
                                res.sumarEgresos(pago, tr.impuestoTotal);
                            }
                            if (NumericUtils.gtZero(tr.baseIvaGeneral)) {
                                res.sumarBaseIva16Pagado(pago, tr.baseIvaGeneral);
                                res.sumarIva16Pagado(pago, tr.ivaTrasladado, tr.baseIvaGeneral);
                            }
                            if (NumericUtils.gtZero(tr.baseIvaZfn)) {
                                res.sumarBaseIva8Pagado(pago, tr.baseIvaZfn);
                                res.sumarIva8Pagado(pago, tr.ivaOcho, tr.baseIvaZfn);
                            }
                            if (NumericUtils.gtZero(tr.baseIvaCero)) {
                                res.sumarBaseIvaCeroPagado(pago, tr.baseIvaCero);
                            }
                            if (NumericUtils.gtZero(tr.iepsTrasladado)) {
                                res.sumarIepsPagado(pago, tr.iepsTrasladado);
                            }
                            if (NumericUtils.gtZero(tr.ishTrasladado)) {
                                res.sumarIshPagado(pago, tr.ishTrasladado);
                            }
                            if (NumericUtils.gtZero(tr.otrosImpuestos)) {
                                res.sumarOtrosImpuestosPagado(pago, tr.otrosImpuestos);
                            }
                        }
                    }
                } else {
                    // Received-CFDI cobros reverse expenses; here each IVA base is subtracted
                    // under the test on its IVA amount, and the IVA amounts are passed with a null
                    // base.
                    CobroRealizadoDto cob = reg.getCobro();
                    if (NumericUtils.gtZero(tr.impuestoTotal)) {
                        res.restarEgresos(cob, tr.impuestoTotal);
                    }
                    if (NumericUtils.gtZero(tr.ivaTrasladado)) {
                        res.restarBaseIva16Pagado(cob, tr.baseIvaGeneral);
                        res.restarIva16Pagado(cob, tr.ivaTrasladado, null);
                    }
                    if (NumericUtils.gtZero(tr.ivaOcho)) {
                        res.restarBaseIva8Pagado(cob, tr.baseIvaZfn);
                        res.restarIva8Pagado(cob, tr.ivaOcho, null);
                    }
                    if (NumericUtils.gtZero(tr.baseIvaCero)) {
                        res.restarBaseIvaCeroPagado(cob, tr.baseIvaCero);
                    }
                    if (NumericUtils.gtZero(tr.iepsTrasladado)) {
                        res.restarIepsPagado(cob, tr.iepsTrasladado);
                    }
                    if (NumericUtils.gtZero(tr.ishTrasladado)) {
                        res.restarIshPagado(cob, tr.ishTrasladado);
                    }
                    if (NumericUtils.gtZero(tr.otrosImpuestos)) {
                        res.restarOtrosImpuestosPagado(cob, tr.otrosImpuestos);
                    }
                }
            }
        }
        return res;
    }

    /**
     * Simplificado de Confianza calculation accepted only from 2022. Income is handled as in
     * calcularDirecto but without the public split, while on the expense side only payroll pagos
     * contribute: ordinary pagos and received-CFDI cobros merged into pagosAcumulables pass
     * through the loop with no effect.
     */
    @Override
    public CalculoDirectoDto calculateDirectTotals(YearMonth month, boolean definitivo) {
        Assert.notNull(month, "El mes es inválido");
        Assert.isTrue(month.getYear() >= 2022, "El año debe ser igual o mayor a 2022");
        LocalDateTime ini = month.atDay(1).atStartOfDay();
        LocalDateTime fin = month.atEndOfMonth().atTime(23, 59, 59);
        List<CobroRealizadoDto> cobros = empresaContext.cobroRealizadoDao()
                .findPaged(FilterFactory.toList(
                        FilterFactory.between("e.fechapago", ini, fin),
                        FilterFactory.eq("e.aplicapara", "Simplificado de Confianza"),
                        FilterFactory.not_eq("e.acumulable", "No Aplica")),
                        Order.toList(Order.asc("e.fechapago")), -1, -1);
        List<PagoRealizadoDto> pagos = empresaContext.pagoRealizadoDao()
                .findPaged(FilterFactory.toList(
                        FilterFactory.between("e.fechapago", ini, fin),
                        FilterFactory.eq("e.aplicapara", "Simplificado de Confianza"),
                        FilterFactory.not_in("e.deducible",
                                "Personales", "No Aplica")),
                        Order.toList(Order.asc("e.fechapago")), -1, -1);
        Map<String, String> traslados = CfdiTaxUtils.parseTaxesFromJson(globalContext.globalConfiguracionDao().getValor("__229__"));
        CalculoDirectoDto res = new CalculoDirectoDto(definitivo);
        List<CalculoRegistro> cobrosAcumulables = cobros.stream().filter(mov -> !"CfdiRecibido".equals(mov.getTipoDocumento()))
                .map(mov -> new CalculoRegistro(mov, traslados)).collect(Collectors.toList());
        List<CalculoRegistro> cobrosXPagosRecibidos = cobros.stream().filter(mov -> "CfdiRecibido".equals(mov.getTipoDocumento()))
                .map(mov -> new CalculoRegistro(mov, traslados)).collect(Collectors.toList());
        List<CalculoRegistro> pagosAcumulables = pagos.stream().filter(mov -> !"CfdiEmitido".equals(mov.getTipoDocumento()))
                .map(mov -> new CalculoRegistro(mov, traslados)).collect(Collectors.toList());
        List<CalculoRegistro> pagosXCobrosEmitidos = pagos.stream().filter(mov -> "CfdiEmitido".equals(mov.getTipoDocumento()))
                .map(mov -> new CalculoRegistro(mov, traslados)).collect(Collectors.toList());
        if (pagosXCobrosEmitidos.size() > 0) {
            cobrosAcumulables.addAll(pagosXCobrosEmitidos);
            //Ordenar por fecha
            cobrosAcumulables = cobrosAcumulables.stream()
                    .sorted((r1, r2) -> r1.getFecha().compareTo(r2.getFecha()))
                    .collect(Collectors.toList());
        }
        if (cobrosXPagosRecibidos.size() > 0) {
            pagosAcumulables.addAll(cobrosXPagosRecibidos);
            //Ordenar por fecha
            pagosAcumulables = pagosAcumulables.stream()
                    .sorted((r1, r2) -> r1.getFecha().compareTo(r2.getFecha()))
                    .collect(Collectors.toList());
        }
        {
            // Every cobro goes to ingresos regardless of RFC; emitted-CFDI pagos reverse income
            // and withheld ISR.
            for (CalculoRegistro reg : cobrosAcumulables) {
                TaxBreakdown tr = reg.getImpuestos();
                if (reg.getCobro() != null) {
                    final CobroRealizadoDto cob = reg.getCobro();
                    if (NumericUtils.gtZero(tr.impuestoTotal)) {
                        res.sumarIngresos(cob, tr.impuestoTotal);
                    }
                    if (NumericUtils.gtZero(tr.isrRetenido)) {
                        res.sumarIsrQueMeRetuvieron(cob, tr.isrRetenido);
                    }
                } else {
                    PagoRealizadoDto pag = reg.getPago();
                    if (NumericUtils.gtZero(tr.impuestoTotal)) {
                        res.restarIngresos(pag, tr.impuestoTotal);
                    }
                    if (NumericUtils.gtZero(tr.isrRetenido)) {
                        res.restarIsrQueMeRetuvieron(pag, tr.isrRetenido);
                    }
                }
            }
        }
        {
            // Only registros holding a payroll pago do anything here; the payroll handling matches
            // calcularDirecto.
            for (CalculoRegistro reg : pagosAcumulables) {
                TaxBreakdown tr = reg.getImpuestos();
                if (reg.getPago() != null) {
                    PagoRealizadoDto pago = reg.getPago();
                    if (tr.esNomina) {
                        if (!"No Deducible".equals(pago.getDeducible())) {
                            res.sumarGastosNomina(pago, NumericUtils.bgAdd(tr.gravadoDeducido, tr.exentoDeducido));
                            res.sumarSubsidioEmpleo(pago, tr.subsidioEmpleo);
                            res.sumarPtu(pago, tr.ptu);
                        }
                        res.sumarIsrRetenidoSueldos(pago, tr.isrRetenidoNomina);
                        res.sumarIsrReintegrado(pago, tr.isrReintegrado);
                        res.sumarImss(pago, tr.imss);
                        res.sumarInfonavit(pago, tr.infonavit);
                        res.sumarFonacot(pago, tr.fonacot);
                        if (NumericUtils.gtZero(CurrencyUtils.sumarMontos(tr.exentoDeducido, tr.exentoNeto))) {
                            res.sumarNominaExento(pago, CurrencyUtils.sumarMontos(tr.exentoDeducido, tr.exentoNeto));
                            if (tr.exentoPorcDeduccion.intValue() == 47) {
                                res.sumarNominaExentoAl47(pago, tr.exentoDeducido);
                            }
                            if (tr.exentoPorcDeduccion.intValue() == 53) {
                                res.sumarNominaExentoAl53(pago, tr.exentoDeducido);
                            }
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Personas Morales calculation in which income comes from the month's non-cancelled cuentas
     * por cobrar by document date, together with cobros of selected document types, reduced by
     * emitted-CFDI pagos. Expenses are not totalled: pagos contribute payroll figures and ISR this
     * company retained. Subsidy entries are finally ordered by date and person.
     */
    @Override
    public CalculoDirectoDto calculateDirectBalance(YearMonth month, boolean definitivo) {
        Assert.notNull(month, "El mes es inválido");
        Assert.isTrue(month.getYear() >= 2014, "El año debe ser igual o mayor al 2014");
        LocalDateTime ini = month.atDay(1).atStartOfDay();
        LocalDateTime fin = month.atEndOfMonth().atTime(23, 59, 59);
        // Receivables are selected by e.fecha within the month and a status other than Cancelada,
        // so they count in the month they are dated, independent of when they are collected.
        List<CuentaPorCobrarDto> cuentasCobrar = empresaContext.cuentaPorCobrarDao().
                findPaged(FilterFactory.toList(FilterFactory.between("e.fecha", ini, fin),
                FilterFactory.not_eq("e.status", "Cancelada")),
                        Order.toList(Order.asc("e.fecha")), -1, -1);
        // Cobros are limited to document types CfdiEmitido, CfdisEmitidos and Ninguno, so
        // received-CFDI cobros never reach this method and no expense reversal list is built.
        List<CobroRealizadoDto> cobros = empresaContext.cobroRealizadoDao()
                .findPaged(FilterFactory.toList(
                        FilterFactory.between("e.fechapago", ini, fin),
                        FilterFactory.in("e.tipoDocumento", Arrays.asList("CfdiEmitido", "CfdisEmitidos", "Ninguno")),
                        FilterFactory.eq("e.aplicapara", "Personas Morales"),
                        FilterFactory.not_eq("e.acumulable", "No Aplica")),
                        Order.toList(Order.asc("e.fechapago")), -1, -1);
        List<PagoRealizadoDto> pagos = empresaContext.pagoRealizadoDao()
                .findPaged(FilterFactory.toList(
                        FilterFactory.between("e.fechapago", ini, fin),
                        FilterFactory.eq("e.aplicapara", "Personas Morales"),
                        FilterFactory.not_in("e.deducible",
                                "Personales", "No Aplica")),
                        Order.toList(Order.asc("e.fechapago")), -1, -1);
        Map<String, String> traslados = CfdiTaxUtils.parseTaxesFromJson(globalContext.globalConfiguracionDao().getValor("__229__"));
        CalculoDirectoDto res = new CalculoDirectoDto(definitivo);
        List<CalculoRegistro> cobrosAcumulables = cobros.stream().filter(mov -> !"CfdiRecibido".equals(mov.getTipoDocumento()))
                .map(mov -> new CalculoRegistro(mov, traslados)).collect(Collectors.toList());
        List<CalculoRegistro> pagosAcumulables = pagos.stream().filter(mov -> !"CfdiEmitido".equals(mov.getTipoDocumento()))
                .map(mov -> new CalculoRegistro(mov, traslados)).collect(Collectors.toList());
        List<CalculoRegistro> pagosXCobrosEmitidos = pagos.stream()
                .filter(mov -> "CfdiEmitido".equals(mov.getTipoDocumento()))
                .map(mov -> new CalculoRegistro(mov, traslados))
                .collect(Collectors.toList());
        // Receivables join the income list through the single-argument CalculoRegistro
        // constructor, and either kind of addition triggers one re-sort of the whole list by
        // getFecha.
        if (cuentasCobrar.size() > 0) {
            cobrosAcumulables.addAll(cuentasCobrar.stream()
                    .map(mov -> new CalculoRegistro(mov))
                    .collect(Collectors.toList()));
        }
        if (pagosXCobrosEmitidos.size() > 0) {
            cobrosAcumulables.addAll(pagosXCobrosEmitidos);
        }
        if (cuentasCobrar.size() > 0 || pagosXCobrosEmitidos.size() > 0) {
            cobrosAcumulables = cobrosAcumulables.stream()
                    .sorted((r1, r2) -> r1.getFecha().compareTo(r2.getFecha()))
                    .collect(Collectors.toList());
        }
        {
            // Branch order matters: a registro holding a receivable is tested first, so its
            // impuestos are never read. Receivables contribute DocSubtotal combined with
            // DocDescuento through bgDel; cobros and pagos contribute impuestoTotal only when
            // positive, and all three use the XAXX010101000 RFC test to choose the publico
            // methods.
            for (CalculoRegistro reg : cobrosAcumulables) {
                if (reg.getCuentaPorCobrar() != null) {
                    CuentaPorCobrarDto cuenta = reg.getCuentaPorCobrar();
                    BigDecimal subtotal = NumericUtils.bgDel(cuenta.getDocSubtotal(), cuenta.getDocDescuento());
                    if (NumericUtils.gtZero(subtotal)) {
                        if ("XAXX010101000".equals(cuenta.getClienteRfc())) {
                            res.sumarPublico(cuenta, subtotal);
                        } else {
                            res.sumarIngresos(cuenta, subtotal);
                        }
                    }
                } else if (reg.getCobro() != null && NumericUtils.gtZero(reg.getImpuestos().impuestoTotal)) {
                    CobroRealizadoDto cobro = reg.getCobro();
                    if ("XAXX010101000".equals(cobro.getClienteRfc())) {
                        res.sumarPublico(cobro, reg.getImpuestos().impuestoTotal);
                    } else {
                        res.sumarIngresos(cobro, reg.getImpuestos().impuestoTotal);
                    }
                } else if (reg.getPago() != null && NumericUtils.gtZero(reg.getImpuestos().impuestoTotal)) {
                    PagoRealizadoDto pago = reg.getPago();
                    if ("XAXX010101000".equals(pago.getBeneficiarioRfc())) {
                        res.restarPublico(pago, reg.getImpuestos().impuestoTotal);
                    } else {
                        res.restarIngresos(pago, reg.getImpuestos().impuestoTotal);
                    }
                }
            }
        }
        {
            // The continue skips registros without a pago; payroll handling matches
            // calcularDirecto, and non-payroll pagos only record the ISR this company retained.
            for (CalculoRegistro reg : pagosAcumulables) {
                if (reg.getPago() == null)
                    continue;
                PagoRealizadoDto pago = reg.getPago();
                TaxBreakdown tr = reg.getImpuestos();
                if (tr.esNomina) {
                    if (!"No Deducible".equals(pago.getDeducible())) {
                        res.sumarGastosNomina(pago, NumericUtils.bgAdd(tr.gravadoDeducido, tr.exentoDeducido));
                        res.sumarSubsidioEmpleo(pago, tr.subsidioEmpleo);
                        res.sumarPtu(pago, tr.ptu);
                    }
                    res.sumarIsrRetenidoSueldos(pago, tr.isrRetenidoNomina);
                    res.sumarIsrReintegrado(pago, tr.isrReintegrado);
                    res.sumarImss(pago, tr.imss);
                    res.sumarInfonavit(pago, tr.infonavit);
                    res.sumarFonacot(pago, tr.fonacot);
                    if (NumericUtils.gtZero(CurrencyUtils.sumarMontos(tr.exentoDeducido, tr.exentoNeto))) {
                        res.sumarNominaExento(pago, CurrencyUtils.sumarMontos(tr.exentoDeducido, tr.exentoNeto));
                        if (tr.exentoPorcDeduccion.intValue() == 47) {
                            res.sumarNominaExentoAl47(pago, tr.exentoDeducido);
                        }
                        if (tr.exentoPorcDeduccion.intValue() == 53) {
                            res.sumarNominaExentoAl53(pago, tr.exentoDeducido);
                        }
                    }
                } else {
                    if (NumericUtils.gtZero(tr.isrRetenido)) {
                        res.sumarIsrQueRetuve(pago, tr.isrRetenido);
                    }
                }
            }
        }
        // When the DTO exposes a subsidy list it is sorted in place by fecha and then persona, so
        // two entries on the same date appear in persona order; the sort affects the returned DTO
        // only if the getter hands back the DTO's own list.
        if (res.getSubsidioEmpleoList() != null) {
            //Ordenar subsidios por fecha y persona
            Collections.sort(res.getSubsidioEmpleoList(), (m1, m2) -> {
                int susp = m1.getFecha().compareTo(m2.getFecha());
                if (susp != 0)
                    return susp;
                return m1.getPersona().compareTo(m2.getPersona());
            });
        }
        return res;
    }

    /**
     * Personas Morales variant of the calcularDirecto calculation, following the same code path as
     * calculateDirect with a different aplicapara.
     */
    @Override
    public CalculoDirectoDto calculateDirectCredits(YearMonth month, boolean definitivo) {
        return calcularDirecto("Personas Morales", month, definitivo);
    }


    /**
     * Simplificado de Confianza calculation resembling calcularDirecto, with these differences: no
     * public split on income; emitted-CFDI pagos and received-CFDI cobros go to the income-returns
     * and expense-returns totals instead of restarIngresos and restarEgresos; investments are
     * recorded without a deductible check; and No Deducible pagos still count in expenses as well
     * as in a separate non-deductible total.
     */
    @Override
    public CalculoDirectoDto calculateDirectDebits(YearMonth month, boolean definitivo) {
        Assert.notNull(month, "El mes es inválido");
        Assert.isTrue(month.getYear() >= 2014, "El año debe ser igual o mayor al 2014");
        LocalDateTime ini = month.atDay(1).atStartOfDay();
        LocalDateTime fin = month.atEndOfMonth().atTime(23, 59, 59);
        List<CobroRealizadoDto> cobros = empresaContext.cobroRealizadoDao()
                .findPaged(FilterFactory.toList(
                        FilterFactory.between("e.fechapago", ini, fin),
                        FilterFactory.eq("e.aplicapara", "Simplificado de Confianza"),
                        FilterFactory.not_eq("e.acumulable", "No Aplica")),
                        Order.toList(Order.asc("e.fechapago")), -1, -1);
        List<PagoRealizadoDto> pagos = empresaContext.pagoRealizadoDao()
                .findPaged(FilterFactory.toList(
                        FilterFactory.between("e.fechapago", ini, fin),
                        FilterFactory.eq("e.aplicapara", "Simplificado de Confianza"),
                        FilterFactory.not_in("e.deducible",
                                "Personales", "No Aplica")),
                        Order.toList(Order.asc("e.fechapago")), -1, -1);
        Map<String, String> traslados = CfdiTaxUtils.parseTaxesFromJson(globalContext.globalConfiguracionDao().getValor("__229__"));
        CalculoDirectoDto res = new CalculoDirectoDto(definitivo);
        List<CalculoRegistro> cobrosAcumulables = cobros.stream()
                .filter(mov -> !"CfdiRecibido".equals(mov.getTipoDocumento()))
                .map(mov -> new CalculoRegistro(mov, traslados))
                .collect(Collectors.toList());
        List<CalculoRegistro> cobrosXPagosRecibidos = cobros.stream()
                .filter(mov -> "CfdiRecibido".equals(mov.getTipoDocumento()))
                .map(mov -> new CalculoRegistro(mov, traslados))
                .collect(Collectors.toList());
        List<CalculoRegistro> pagosAcumulables = pagos.stream()
                .filter(mov -> !"CfdiEmitido".equals(mov.getTipoDocumento()))
                .map(mov -> new CalculoRegistro(mov, traslados))
                .collect(Collectors.toList());
        List<CalculoRegistro> pagosXCobrosEmitidos = pagos.stream()
                .filter(mov -> "CfdiEmitido".equals(mov.getTipoDocumento()))
                .map(mov -> new CalculoRegistro(mov, traslados))
                .collect(Collectors.toList());
        if (pagosXCobrosEmitidos.size() > 0) {
            cobrosAcumulables.addAll(pagosXCobrosEmitidos);
            //Ordenar por fecha
            cobrosAcumulables = cobrosAcumulables.stream()
                    .sorted((r1, r2) -> r1.getFecha().compareTo(r2.getFecha()))
                    .collect(Collectors.toList());
        }
        if (cobrosXPagosRecibidos.size() > 0) {
            pagosAcumulables.addAll(cobrosXPagosRecibidos);
            //Ordenar por fecha
            pagosAcumulables = pagosAcumulables.stream()
                    .sorted((r1, r2) -> r1.getFecha().compareTo(r2.getFecha()))
                    .collect(Collectors.toList());
        }
        {
            for (CalculoRegistro reg : cobrosAcumulables) {
                TaxBreakdown tr = reg.getImpuestos();
                if (reg.getCobro() != null) {
                    final CobroRealizadoDto cob = reg.getCobro();
                    if (NumericUtils.gtZero(tr.impuestoTotal)) {
                        res.sumarIngresos(cob, tr.impuestoTotal);
                    }
                    if (NumericUtils.gtZero(tr.isrRetenido)) {
                        res.sumarIsrQueMeRetuvieron(cob, tr.isrRetenido);
                    }
                } else {
                    // Emitted-CFDI pagos are added to the income-returns total rather than
                    // subtracted from income, while the withheld ISR they carry is still reversed.
                    PagoRealizadoDto pago = reg.getPago();
                    if (NumericUtils.gtZero(tr.impuestoTotal)) {
                        res.sumarIngresosDevoluciones(pago, tr.impuestoTotal);
                    }
                    if (NumericUtils.gtZero(tr.isrRetenido)) {
                        res.restarIsrQueMeRetuvieron(pago, tr.isrRetenido);
                    }
                }
            }
        }
        {
            for (CalculoRegistro reg : pagosAcumulables) {
                TaxBreakdown tr = reg.getImpuestos();
                if (reg.getPago() != null) {
                    PagoRealizadoDto pago = reg.getPago();
                    if (tr.esNomina) {
                        if (!"No Deducible".equals(pago.getDeducible())) {
                            res.sumarGastosNomina(pago, NumericUtils.bgAdd(tr.gravadoDeducido, tr.exentoDeducido));
                            res.sumarSubsidioEmpleo(pago, tr.subsidioEmpleo);
                            res.sumarPtu(pago, tr.ptu);
                        }
                        res.sumarIsrRetenidoSueldos(pago, tr.isrRetenidoNomina);
                        res.sumarIsrReintegrado(pago, tr.isrReintegrado);
                        res.sumarImss(pago, tr.imss);
                        res.sumarInfonavit(pago, tr.infonavit);
                        res.sumarFonacot(pago, tr.fonacot);
                        if (NumericUtils.gtZero(CurrencyUtils.sumarMontos(tr.exentoDeducido, tr.exentoNeto))) {
                            res.sumarNominaExento(pago, CurrencyUtils.sumarMontos(tr.exentoDeducido, tr.exentoNeto));
                            if (tr.exentoPorcDeduccion.intValue() == 47) {
                                res.sumarNominaExentoAl47(pago, tr.exentoDeducido);
                            }
                            if (tr.exentoPorcDeduccion.intValue() == 53) {
                                res.sumarNominaExentoAl53(pago, tr.exentoDeducido);
                            }
                        }
                    } else {
                        //## Cálculo con tipo de documento
                        if ("Depreciacion".equals(pago.getTipoDocumento()) ||
                                "DedInmediata".equals(pago.getTipoDocumento()) ||
                                "DedInmediataAct".equals(pago.getTipoDocumento())) {
                            res.sumarInversiones(pago, tr.impuestoTotal);
                        } else {
                            //## Cálculo normal
                            if (NumericUtils.gtZero(tr.isrRetenido)) {
                                res.sumarIsrQueRetuve(pago, tr.isrRetenido);
                            }
                            // impuestoTotal goes into egresos for every non-investment pago; No
                            // Deducible ones are also added to the non-deductible total, so a
                            // positive No Deducible pago is passed to both sumarEgresos and
                            // sumarEgresosNoDeducibles.
                            if (NumericUtils.gtZero(tr.impuestoTotal)) {
                                res.sumarEgresos(pago, tr.impuestoTotal);
                                if ("No Deducible".equals(pago.getDeducible())) {
                                    res.sumarEgresosNoDeducibles(pago, tr.impuestoTotal);
                                }
                            }
                            // Paid IVA, IEPS, ISH and other taxes are still taken only from
                            // deductible pagos.
                            if (!"No Deducible".equals(pago.getDeducible())) {
                                if (NumericUtils.gtZero(tr.ivaTrasladado)) {
                                    res.sumarIva16Pagado(pago, tr.ivaTrasladado, null);
                                }
                                if (NumericUtils.gtZero(tr.ivaOcho)) {
                                    res.sumarIva8Pagado(pago, tr.ivaOcho, null);
                                }
                                if (NumericUtils.gtZero(tr.iepsTrasladado)) {
                                    res.sumarIepsPagado(pago, tr.iepsTrasladado);
                                }
                                if (NumericUtils.gtZero(tr.ishTrasladado)) {
                                    res.sumarIshPagado(pago, tr.ishTrasladado);
                                }
                                if (NumericUtils.gtZero(tr.otrosImpuestos)) {
                                    res.sumarOtrosImpuestosPagado(pago, tr.otrosImpuestos);
                                }
                            }
                        }
                    }
                } else {
                    // Received-CFDI cobros go to the expense-returns total, while their ISR and
                    // paid taxes are reversed with restar calls.
                    CobroRealizadoDto cob = reg.getCobro();
                    if (NumericUtils.gtZero(tr.impuestoTotal)) {
                        res.sumarEgresosDevoluciones(cob, tr.impuestoTotal);
                    }
                    if (NumericUtils.gtZero(tr.isrRetenido)) {
                        res.restarIsrQueRetuve(cob, tr.isrRetenido);
                    }
                    if (NumericUtils.gtZero(tr.ivaTrasladado)) {
                        res.restarIva16Pagado(cob, tr.ivaTrasladado, null);
                    }
                    if (NumericUtils.gtZero(tr.ivaOcho)) {
                        res.restarIva8Pagado(cob, tr.ivaOcho, null);
                    }
                    if (NumericUtils.gtZero(tr.iepsTrasladado)) {
                        res.restarIepsPagado(cob, tr.iepsTrasladado);
                    }
                    if (NumericUtils.gtZero(tr.ishTrasladado)) {
                        res.restarIshPagado(cob, tr.ishTrasladado);
                    }
                    if (NumericUtils.gtZero(tr.otrosImpuestos)) {
                        res.restarOtrosImpuestosPagado(cob, tr.otrosImpuestos);
                    }
                }
            }
        }
        return res;
    }

    /**
     * Monthly IVA summary across every regime that is enabled and not excluded by its paired flag.
     * Income and expense movements are split and merged as in calcularDirecto, then each registro
     * contributes its IVA amounts with their bases by rate, zero-rate and exempt bases, and
     * retained IVA to CalculoDirectoIvaDto.
     */
    @Override
    public CalculoDirectoIvaDto calculateIva(YearMonth month, boolean definitivo) {
        Assert.notNull(month, "El mes es inválido");
        Assert.isTrue(month.getYear() >= 2014, "El año debe ser igual o mayor al 2014");
        LocalDateTime ini = month.atDay(1).atStartOfDay();
        LocalDateTime fin = month.atEndOfMonth().atTime(23, 59, 59);
        ConfiguracionDao cfg = empresaContext.configuracionDao();
        boolean flagActEmp = cfg.isEnabled("__331__");
        boolean flagActEmpExcl = cfg.isEnabled("__347__");
        boolean flagServProf = cfg.isEnabled("__335__");
        boolean flagServProfExcl = cfg.isEnabled("__350__");
        boolean flagArrend = cfg.isEnabled("__333__");
        boolean flagArrendExcl = cfg.isEnabled("__348__");
        boolean flagSimpl = cfg.isEnabled("__336__");
        boolean flagSimplExcl = cfg.isEnabled("__352__");
        boolean flagPm = cfg.isEnabled("__334__");
        boolean flagPmExcl = cfg.isEnabled("__351__");
        // A regime is included only when its own flag is on and its second flag is off; with
        // __331__ on and __347__ also on, Actividad Empresarial movements are left out of this
        // summary.
        List<String> aplicables = new ArrayList<>();
        CurrencyUtils.agregarSiAplica(aplicables, flagActEmp && !flagActEmpExcl, "Actividad Empresarial");
        CurrencyUtils.agregarSiAplica(aplicables, flagServProf && !flagServProfExcl, "Servicios Profesionales");
        CurrencyUtils.agregarSiAplica(aplicables, flagArrend && !flagArrendExcl, "Arrendamiento");
        CurrencyUtils.agregarSiAplica(aplicables, flagSimpl && !flagSimplExcl, "Simplificado de Confianza");
        CurrencyUtils.agregarSiAplica(aplicables, flagPm && !flagPmExcl, "Personas Morales");
        List<CobroRealizadoDto> cobros = empresaContext.cobroRealizadoDao()
                .findPaged(FilterFactory.toList(
                        FilterFactory.between("e.fechapago", ini, fin),
                        FilterFactory.in("e.aplicapara", aplicables),
                        FilterFactory.not_eq("e.acumulable", "No Aplica")),
                        Order.toList(Order.asc("e.fechapago")), -1, -1);
        // No Deducible pagos are excluded here, so non-deductible expenses never contribute paid
        // IVA.
        List<PagoRealizadoDto> pagos = empresaContext.pagoRealizadoDao()
                .findPaged(FilterFactory.toList(
                        FilterFactory.between("e.fechapago", ini, fin),
                        FilterFactory.in("e.aplicapara", aplicables),
                        FilterFactory.not_in("e.deducible",
                                "Personales", "No Deducible", "No Aplica")),
                        Order.toList(Order.asc("e.fechapago")), -1, -1);
        Map<String, String> traslados = CfdiTaxUtils.parseTaxesFromJson(globalContext.globalConfiguracionDao().getValor("__229__"));
        CalculoDirectoIvaDto res = new CalculoDirectoIvaDto(definitivo);
        List<CalculoRegistro> cobrosAcumulables = cobros.stream()
                .filter(mov -> !"CfdiRecibido".equals(mov.getTipoDocumento()))
                .map(mov -> new CalculoRegistro(mov, traslados))
                .collect(Collectors.toList());
        List<CalculoRegistro> cobrosXPagosRecibidos = cobros.stream()
                .filter(mov -> "CfdiRecibido".equals(mov.getTipoDocumento()))
                .map(mov -> new CalculoRegistro(mov, traslados))
                .collect(Collectors.toList());
        List<CalculoRegistro> pagosAcumulables = pagos.stream()
                .filter(mov -> !"CfdiEmitido".equals(mov.getTipoDocumento()))
                .map(mov -> new CalculoRegistro(mov, traslados))
                .collect(Collectors.toList());
        List<CalculoRegistro> pagosXCobrosEmitidos = pagos.stream()
                .filter(mov -> "CfdiEmitido".equals(mov.getTipoDocumento()))
                .map(mov -> new CalculoRegistro(mov, traslados))
                .collect(Collectors.toList());
        if (pagosXCobrosEmitidos.size() > 0) {
            cobrosAcumulables.addAll(pagosXCobrosEmitidos);
            //Ordenar por fecha
            cobrosAcumulables = cobrosAcumulables.stream()
                    .sorted((r1, r2) -> r1.getFecha().compareTo(r2.getFecha()))
                    .collect(Collectors.toList());
        }
        if (cobrosXPagosRecibidos.size() > 0) {
            pagosAcumulables.addAll(cobrosXPagosRecibidos);
            //Ordenar por fecha
            pagosAcumulables = pagosAcumulables.stream()
                    .sorted((r1, r2) -> r1.getFecha().compareTo(r2.getFecha()))
                    .collect(Collectors.toList());
        }
        {
            // The Iva16 and Iva8 bases are recorded only together with a positive IVA amount, so a
            // positive baseIvaGeneral with zero ivaTrasladado is not counted as 16-rate income;
            // zero-rate and exempt bases are tested on their own.
            for (CalculoRegistro reg : cobrosAcumulables) {
                TaxBreakdown tr = reg.getImpuestos();
                if (reg.getCobro() != null) {
                    final CobroRealizadoDto cob = reg.getCobro();
                    if (NumericUtils.gtZero(tr.ivaTrasladado)) {
                        res.sumarIva16Cobrado(cob, tr.ivaTrasladado);
                        res.sumarIngresosTasa16(cob, tr.baseIvaGeneral);
                    }
                    if (NumericUtils.gtZero(tr.ivaOcho)) {
                        res.sumarIva8Cobrado(cob, tr.ivaOcho);
                        res.sumarIngresosTasa8(cob, tr.baseIvaZfn);
                    }
                    if (NumericUtils.gtZero(tr.baseIvaCero)) {
                        res.sumarIngresosTasaCero(cob, tr.baseIvaCero);
                    }
                    if (NumericUtils.gtZero(tr.baseIvaExento)) {
                        res.sumarIngresosExentos(cob, tr.baseIvaExento);
                    }
                    if (NumericUtils.gtZero(tr.ivaRetenido)) {
                        res.sumarIvaQueMeRetuvieron(cob, tr.ivaRetenido);
                    }
                } else {
                    // Emitted-CFDI pagos reverse each income item with the same tests.
                    PagoRealizadoDto pag = reg.getPago();
                    if (NumericUtils.gtZero(tr.ivaTrasladado)) {
                        res.restarIva16Cobrado(pag, tr.ivaTrasladado);
                        res.restarIngresosTasa16(pag, tr.baseIvaGeneral);
                    }
                    if (NumericUtils.gtZero(tr.ivaOcho)) {
                        res.restarIva8Cobrado(pag, tr.ivaOcho);
                        res.restarIngresosTasa8(pag, tr.baseIvaZfn);
                    }
                    if (NumericUtils.gtZero(tr.baseIvaCero)) {
                        res.restarIngresosTasaCero(pag, tr.baseIvaCero);
                    }
                    if (NumericUtils.gtZero(tr.baseIvaExento)) {
                        res.restarIngresosExentos(pag, tr.baseIvaExento);
                    }
                    if (NumericUtils.gtZero(tr.ivaRetenido)) {
                        res.restarIvaQueMeRetuvieron(pag, tr.ivaRetenido);
                    }
                }
            }
        }
        {
            // The expense side mirrors the income side: pagos add paid IVA, bases and the IVA this
            // taxpayer retained, and received-CFDI cobros subtract them.
            for (CalculoRegistro reg : pagosAcumulables) {
                TaxBreakdown tr = reg.getImpuestos();
                if (reg.getPago() != null) {
                    PagoRealizadoDto pag = reg.getPago();
                    if (NumericUtils.gtZero(tr.ivaTrasladado)) {
                        res.sumarIva16Pagado(pag, tr.ivaTrasladado);
                        res.sumarEgresosTasa16(pag, tr.baseIvaGeneral);
                    }
                    if (NumericUtils.gtZero(tr.ivaOcho)) {
                        res.sumarIva8Pagado(pag, tr.ivaOcho);
                        res.sumarEgresosTasa8(pag, tr.baseIvaZfn);
                    }
                    if (NumericUtils.gtZero(tr.baseIvaCero)) {
                        res.sumarEgresosTasaCero(pag, tr.baseIvaCero);
                    }
                    if (NumericUtils.gtZero(tr.baseIvaExento)) {
                        res.sumarEgresosExentos(pag, tr.baseIvaExento);
                    }
                    if (NumericUtils.gtZero(tr.ivaRetenido)) {
                        res.sumarIvaQueRetuve(pag, tr.ivaRetenido);
                    }
                } else {
                    CobroRealizadoDto cob = reg.getCobro();
                    if (NumericUtils.gtZero(tr.ivaTrasladado)) {
                        res.restarIva16Pagado(cob, tr.ivaTrasladado);
                        res.restarEgresosTasa16(cob, tr.baseIvaGeneral);
                    }
                    if (NumericUtils.gtZero(tr.ivaOcho)) {
                        res.restarIva8Pagado(cob, tr.ivaOcho);
                        res.restarEgresosTasa8(cob, tr.baseIvaZfn);
                    }
                    if (NumericUtils.gtZero(tr.baseIvaCero)) {
                        res.restarEgresosTasaCero(cob, tr.baseIvaCero);
                    }
                    if (NumericUtils.gtZero(tr.baseIvaExento)) {
                        res.restarEgresosExentos(cob, tr.baseIvaExento);
                    }
                    if (NumericUtils.gtZero(tr.ivaRetenido)) {
                        res.restarIvaQueRetuve(cob, tr.ivaRetenido);
                    }
                }
            }
        }
        return res;
    }

    /**
     * Monthly IEPS summary for the enabled regimes among Actividad Empresarial, Simplificado de
     * Confianza and Personas Morales. The IEPS in each movement is paired with the rate stored on
     * the related ingreso or egreso row, and the taxable base is reconstructed from amount and
     * rate.
     */
    @Override
    public CalculoDirectoIepsDto calculateIeps(YearMonth month, boolean definitivo) {
        Assert.isTrue(month.getYear() >= 2014, "El año debe ser igual o mayor al 2014");
        LocalDateTime ini = month.atDay(1).atStartOfDay();
        LocalDateTime fin = month.atEndOfMonth().atTime(23, 59, 59);
        boolean flagActEmp = empresaContext.configuracionDao().isEnabled("__331__");
        boolean flagSimpl = empresaContext.configuracionDao().isEnabled("__336__");
        boolean flagPm = empresaContext.configuracionDao().isEnabled("__334__");
        List<String> aplicables = new ArrayList<>();
        CurrencyUtils.agregarSiAplica(aplicables, flagActEmp, "Actividad Empresarial");
        CurrencyUtils.agregarSiAplica(aplicables, flagSimpl, "Simplificado de Confianza");
        CurrencyUtils.agregarSiAplica(aplicables, flagPm, "Personas Morales");
        List<CobroRealizadoDto> cobros = empresaContext.cobroRealizadoDao()
                .findPaged(FilterFactory.toList(
                        FilterFactory.between("e.fechapago", ini, fin),
                        FilterFactory.in("e.aplicapara", aplicables),
                        FilterFactory.not_eq("e.acumulable", "No Aplica")),
                        Order.toList(Order.asc("e.fechapago")), -1, -1);
        List<PagoRealizadoDto> pagos = empresaContext.pagoRealizadoDao()
                .findPaged(FilterFactory.toList(
                        FilterFactory.between("e.fechapago", ini, fin),
                        FilterFactory.in("e.aplicapara", aplicables),
                        FilterFactory.not_in("e.deducible",
                                "Personales", "No Deducible", "No Aplica")),
                        Order.toList(Order.asc("e.fechapago")), -1, -1);
        Map<String, String> traslados = CfdiTaxUtils.parseTaxesFromJson(globalContext.globalConfiguracionDao().getValor("__229__"));
        // The DTO also receives the period bounds; with no cobros and no pagos it is returned
        // without further queries.
        CalculoDirectoIepsDto res = new CalculoDirectoIepsDto(ini, fin, definitivo);
        if (cobros.size() == 0 && pagos.size() == 0) {
            return res;
        }
        {
            // La tasa IEPS se toma de los impuestos del ingreso o egreso relacionado
            IntStringRowMapper mp = new IntStringRowMapper(this);
            // Cobros and pagos go through the same three steps: collect the related ids from each
            // movement's tax keys, load those rows' impuestos in one query, then derive a rate and
            // base per movement. mp yields rows whose first element is the Integer id and second
            // the impuestos String.
            if (cobros.size() > 0) {
                Map<Integer, JSONObject> mcobros = new HashMap<>();
                Set<Integer> ids = new HashSet<>();
                for (CobroRealizadoDto c : cobros) {
                    // Every key of impuestosMxn is turned into an id with idImpuesto and added to
                    // ids, including keys that yield 0; the parsed JSON is kept by cobro id so it
                    // is not parsed a second time.
                    JSONObject cin = new JSONObject(c.getImpuestosMxn());
                    for (String key : cin.keySet()) {
                        ids.add(CurrencyUtils.idImpuesto(key));
                    }
                    mcobros.put(c.getId(), cin);
                }
                // One query loads impuestos for all collected ids, skipping rows whose impuestos
                // is null; Collectors.toMap throws IllegalStateException if an id appeared twice
                // in the result.
                Map<Integer, String> ingresos = queryList(Query
                                .select(getQueryContext().getSession(), "ingreso e")
                                .setProjection(Projections
                                        .createList()
                                        .add(Projections.property("e.id"))
                                        .add(Projections.property("e.impuestos")))
                                .add(Restrictions.anyEq("e.id", ids))
                                .add(Restrictions.isNotNull("e.impuestos")),
                        mp)
                        .stream()
                        .collect(Collectors.toMap(a -> (Integer) a[0], a -> (String) a[1]));
                for (CobroRealizadoDto c : cobros) {
                    JSONObject cin = mcobros.get(c.getId());
                    TaxBreakdown tr = new TaxBreakdown(cin, traslados);
                    // Cobros whose IEPS amount is zero are skipped before any rate lookup.
                    if (NumericUtils.eqZero(tr.iepsTrasladado)) {
                        continue;
                    }
                    BigDecimal tasa = null;
                    // Keys giving id 0 or an id with no loaded ingreso are skipped. Every tax
                    // entry of a related ingreso whose mapped name starts with IEPS overwrites
                    // tasa with its por value, so the last match wins, and a matching entry
                    // without por resets tasa to null.
                    for (String key : cin.keySet()) {
                        int id = CurrencyUtils.idImpuesto(key);
                        if (id == 0) {
                            continue;
                        }
                        String ingImp = ingresos.get(id);
                        if (ingImp == null) {
                            continue;
                        }
                        JSONObject ing = new JSONObject(ingImp);
                        for (String ikey : ing.keySet()) {
                            JSONObject ijson = ing.getJSONObject(ikey);
                            // Tax keys absent from traslados are tested by their own text,
                            // upper-cased, so both mapped names and raw keys beginning with IEPS
                            // match.
                            if (traslados.getOrDefault(ikey, ikey).toUpperCase().startsWith("IEPS"))
                                tasa = ijson.optBigDecimal("por", null);
                        }
                    }
                    // A missing or zero rate skips the cobro, which also keeps the division below
                    // from dividing by zero.
                    if (tasa == null || NumericUtils.eqZero(tasa)) {
                        continue;
                    }
                    // The rate is a percentage: with por 8 and 80 of IEPS, 8/100 gives 0.08 and
                    // 80/0.08 gives a base of 1000, which goes to income and is passed along with
                    // the IEPS amount.
                    BigDecimal porcentaje = NumericUtils.bgDivide(tasa, NumericUtils.ONE_HUNDRED);
                    final BigDecimal base = NumericUtils.bgDivide(tr.iepsTrasladado, porcentaje);
                    res.sumarIngresos(c, base);
                    res.sumarIepsCobrado(c, tr.iepsTrasladado, base);
                }
            }
            // The pago half repeats the same steps against the egreso table and records expenses
            // and paid IEPS.
            if (pagos.size() > 0) {
                Map<Integer, JSONObject> mpagos = new HashMap<>();
                Set<Integer> ids = new HashSet<>();
                for (PagoRealizadoDto p : pagos) {
                    JSONObject cin = new JSONObject(p.getImpuestosMxn());
                    for (String key : cin.keySet()) {
                        ids.add(CurrencyUtils.idImpuesto(key));
                    }
                    mpagos.put(p.getId(), cin);
                }
                Map<Integer, String> egresos = queryList(Query
                                .select(getQueryContext().getSession(), "egreso e")
                                .setProjection(Projections
                                        .createList()
                                        .add(Projections.property("e.id"))
                                        .add(Projections.property("e.impuestos")))
                                .add(Restrictions.anyEq("e.id", ids))
                                .add(Restrictions.isNotNull("e.impuestos")),
                        mp)
                        .stream()
                        .collect(Collectors.toMap(a -> (Integer) a[0], a -> (String) a[1]));
                for (PagoRealizadoDto p : pagos) {
                    JSONObject cin = mpagos.get(p.getId());
                    TaxBreakdown tr = new TaxBreakdown(cin, traslados);
                    if (NumericUtils.eqZero(tr.iepsTrasladado)) {
                        continue;
                    }
                    BigDecimal tasa = null;
                    for (String key : cin.keySet()) {
                        int id = CurrencyUtils.idImpuesto(key);
                        if (id == 0) {
                            continue;
                        }
                        String egrImp = egresos.get(id);
                        if (egrImp == null) {
                            continue;
                        }
                        JSONObject egr = new JSONObject(egrImp);
                        for (String ikey : egr.keySet()) {
                            JSONObject ijson = egr.getJSONObject(ikey);
                            if (traslados.getOrDefault(ikey, ikey).toUpperCase().startsWith("IEPS"))
                                tasa = ijson.optBigDecimal("por", null);
                        }
                    }
                    if (tasa == null || NumericUtils.eqZero(tasa)) {
                        continue;
                    }
                    BigDecimal porcentaje = NumericUtils.bgDivide(tasa, NumericUtils.ONE_HUNDRED);
                    final BigDecimal base = NumericUtils.bgDivide(tr.iepsTrasladado, porcentaje);
                    res.sumarEgresos(p, base);
                    res.sumarIepsPagado(p, tr.iepsTrasladado, base);
                }
            }
        }
        return res;
    }

    /**
     * Monthly ISH summary, built like calculateIeps but matching the ISH prefix, including
     * Incorporación Fiscal among the regimes and using a different row mapper.
     */
    @Override
    public CalculoDirectoIshDto calculateIsh(YearMonth month, boolean definitivo) {
        Assert.notNull(month, "El mes es inválido");
        Assert.isTrue(month.getYear() >= 2014, "El año debe ser igual o mayor al 2014");
        LocalDateTime ini = month.atDay(1).atStartOfDay();
        LocalDateTime fin = month.atEndOfMonth().atTime(23, 59, 59);
        boolean flagActEmp = empresaContext.configuracionDao().isEnabled("__331__");
        boolean flagSimpl = empresaContext.configuracionDao().isEnabled("__336__");
        boolean flagIncorp = empresaContext.configuracionDao().isEnabled("__332__");
        boolean flagPm = empresaContext.configuracionDao().isEnabled("__334__");
        List<String> aplicables = new ArrayList<>();
        CurrencyUtils.agregarSiAplica(aplicables, flagActEmp, "Actividad Empresarial");
        CurrencyUtils.agregarSiAplica(aplicables, flagSimpl, "Simplificado de Confianza");
        CurrencyUtils.agregarSiAplica(aplicables, flagIncorp, "Incorporación Fiscal");
        CurrencyUtils.agregarSiAplica(aplicables, flagPm, "Personas Morales");
        // Fails with the Spanish message when none of the four regimes is enabled, before any
        // query runs.
        Assert.notEmpty(aplicables, "No tiene habilitado ningún régimen que considere el ISH (Act Emp, Resico, Rif o Régimen General PM)");
        List<CobroRealizadoDto> cobros = empresaContext.cobroRealizadoDao()
                .findPaged(FilterFactory.toList(
                        FilterFactory.between("e.fechapago", ini, fin),
                        FilterFactory.in("e.aplicapara", aplicables),
                        FilterFactory.not_eq("e.acumulable", "No Aplica")),
                        Order.toList(Order.asc("e.fechapago")), -1, -1);
        List<PagoRealizadoDto> pagos = empresaContext.pagoRealizadoDao()
                .findPaged(FilterFactory.toList(
                        FilterFactory.between("e.fechapago", ini, fin),
                        FilterFactory.in("e.aplicapara", aplicables),
                        FilterFactory.not_in("e.deducible",
                                "Personales", "No Deducible", "No Aplica")),
                        Order.toList(Order.asc("e.fechapago")), -1, -1);
        Map<String, String> traslados = CfdiTaxUtils.parseTaxesFromJson(globalContext.globalConfiguracionDao().getValor("__229__"));
        CalculoDirectoIshDto res = new CalculoDirectoIshDto(definitivo);
        // With no movements, the empty DTO is returned without querying ingreso or egreso.
        if (cobros.size() == 0 && pagos.size() == 0) {
            return res;
        }
        {
            // La tasa ISH se toma de los impuestos del ingreso o egreso relacionado
            IntStringRowMapperAlt mp = new IntStringRowMapperAlt(this);
            if (cobros.size() > 0) {
                Map<Integer, JSONObject> mcobros = new HashMap<>();
                Set<Integer> ids = new HashSet<>();
                for (CobroRealizadoDto c : cobros) {
                    JSONObject cin = new JSONObject(c.getImpuestosMxn());
                    for (String key : cin.keySet()) {
                        ids.add(CurrencyUtils.idImpuesto(key));
                    }
                    mcobros.put(c.getId(), cin);
                }
                Map<Integer, String> ingresos = queryList(Query
                                .select(getQueryContext().getSession(), "ingreso e")
                                .setProjection(Projections
                                        .createList()
                                        .add(Projections.property("e.id"))
                                        .add(Projections.property("e.impuestos")))
                                .add(Restrictions.anyEq("e.id", ids))
                                .add(Restrictions.isNotNull("e.impuestos")),
                        mp)
                        .stream()
                        .collect(Collectors.toMap(a -> (Integer) a[0], a -> (String) a[1]));
                // Same rate search as calculateIeps: the last related tax entry whose mapped name
                // starts with ISH sets tasa, and a zero ISH amount skips the cobro first.
                for (CobroRealizadoDto c : cobros) {
                    JSONObject cin = mcobros.get(c.getId());
                    TaxBreakdown tr = new TaxBreakdown(cin, traslados);
                    if (NumericUtils.eqZero(tr.ishTrasladado)) {
                        continue;
                    }
                    BigDecimal tasa = null;
                    for (String key : cin.keySet()) {
                        int id = CurrencyUtils.idImpuesto(key);
                        if (id == 0) {
                            continue;
                        }
                        String ingImp = ingresos.get(id);
                        if (ingImp == null) {
                            continue;
                        }
                        JSONObject ing = new JSONObject(ingImp);
                        for (String ikey : ing.keySet()) {
                            JSONObject ijson = ing.getJSONObject(ikey);
                            if (traslados.getOrDefault(ikey, ikey).toUpperCase().startsWith("ISH"))
                                tasa = ijson.optBigDecimal("por", null);
                        }
                    }
                    if (tasa == null || NumericUtils.eqZero(tasa)) {
                        continue;
                    }
                    // With por 3 and 30 of ISH, 3/100 gives 0.03 and 30/0.03 gives a base of 1000.
                    BigDecimal porcentaje = NumericUtils.bgDivide(tasa, NumericUtils.ONE_HUNDRED);
                    final BigDecimal base = NumericUtils.bgDivide(tr.ishTrasladado, porcentaje);
                    res.sumarIngresos(c, base);
                    res.sumarIshCobrado(c, tr.ishTrasladado, base);
                }
            }
            if (pagos.size() > 0) {
                Map<Integer, JSONObject> mpagos = new HashMap<>();
                Set<Integer> ids = new HashSet<>();
                for (PagoRealizadoDto p : pagos) {
                    JSONObject cin = new JSONObject(p.getImpuestosMxn());
                    for (String key : cin.keySet()) {
                        ids.add(CurrencyUtils.idImpuesto(key));
                    }
                    mpagos.put(p.getId(), cin);
                }
                Map<Integer, String> egresos = queryList(Query
                                .select(getQueryContext().getSession(), "egreso e")
                                .setProjection(Projections
                                        .createList()
                                        .add(Projections.property("e.id"))
                                        .add(Projections.property("e.impuestos")))
                                .add(Restrictions.anyEq("e.id", ids))
                                .add(Restrictions.isNotNull("e.impuestos")),
                        mp)
                        .stream()
                        .collect(Collectors.toMap(a -> (Integer) a[0], a -> (String) a[1]));
                // The pago half records expenses and paid ISH with the base derived the same way
                // from the related egreso rows.
                for (PagoRealizadoDto p : pagos) {
                    JSONObject cin = mpagos.get(p.getId());
                    TaxBreakdown tr = new TaxBreakdown(cin, traslados);
                    if (NumericUtils.eqZero(tr.ishTrasladado)) {
                        continue;
                    }
                    BigDecimal tasa = null;
                    for (String key : cin.keySet()) {
                        int id = CurrencyUtils.idImpuesto(key);
                        if (id == 0) {
                            continue;
                        }
                        JSONObject egr = new JSONObject(egresos.get(id));
                        for (String ikey : egr.keySet()) {
                            JSONObject ijson = egr.getJSONObject(ikey);
                            if (traslados.getOrDefault(ikey, ikey).toUpperCase().startsWith("ISH"))
                                tasa = ijson.optBigDecimal("por", null);
                        }
                    }
                    if (tasa == null || NumericUtils.eqZero(tasa)) {
                        continue;
                    }
                    BigDecimal porcentaje = NumericUtils.bgDivide(tasa, NumericUtils.ONE_HUNDRED);
                    final BigDecimal base = NumericUtils.bgDivide(tr.ishTrasladado, porcentaje);
                    res.sumarEgresos(p, base);
                    res.sumarIshPagado(p, tr.ishTrasladado, base);
                }
            }
        }
        return res;
    }

    /**
     * Annual summary across the enabled regimes among Sueldos y Salarios, Actividad Empresarial,
     * Servicios Profesionales, Arrendamiento and Incorporación Fiscal. Income and expense totals
     * are accumulated per regime from the year's cobros and pagos, expenses grouped by the pago's
     * deducible value, and then the year's stored calculations add provisional payments, other
     * credits and other deductions.
     */
    @Override
    public CalculoDirectoAnualDto calculateAnnualDirect(int anio) {
        Assert.notNull(anio, "El mes es inválido");
        Assert.isTrue(anio >= 2014, "El año debe ser igual o mayor al 2014");
        // The window covers the whole calendar year, from January 1 at 00:00 to December 31 at
        // 23:59:59.
        LocalDateTime ini = Year.of(anio).atDay(1).atStartOfDay();
        LocalDateTime fin = Year.of(anio).atMonth(Month.DECEMBER).atEndOfMonth().atTime(23, 59, 59);
        List<String> aplicables = new ArrayList<>();
        CalculoDirectoAnualDto res = new CalculoDirectoAnualDto();
        // A regime DTO is created only when its flag is on; for a disabled regime the setter is
        // never called, and the null checks at the end skip it.
        if (empresaContext.configuracionDao().isEnabled("__330__")) {
            aplicables.add("Sueldos y Salarios");
            res.setSueldosSalarios(new CalculoDirectoAnualRegimenDto());
        }
        // All credit flags default to false and are read only when the owning regime is enabled.
        boolean noAcreditaIeps = false;
        boolean noAcreditaIsh = false;
        boolean acreditaIvaActEmp = false;
        boolean acreditaIvaServ = false;
        boolean acreditaIvaArrend = false;
        boolean acreditaIvaIncorp = false;
        if (empresaContext.configuracionDao().isEnabled("__331__")) {
            aplicables.add("Actividad Empresarial");
            res.setActividadEmpresarial(new CalculoDirectoAnualRegimenDto());
            // The IEPS and ISH flags are read only in the Actividad Empresarial block but, once
            // set, apply to non-payroll pagos of every regime in the expense loop.
            noAcreditaIeps = empresaContext.configuracionDao().isEnabled("__323__");
            noAcreditaIsh = empresaContext.configuracionDao().isEnabled("__324__");
            acreditaIvaActEmp = empresaContext.configuracionDao().isEnabled("__347__");
        }
        if (empresaContext.configuracionDao().isEnabled("__335__")) {
            aplicables.add("Servicios Profesionales");
            res.setServiciosProfesionales(new CalculoDirectoAnualRegimenDto());
            acreditaIvaServ = empresaContext.configuracionDao().isEnabled("__350__");
        }
        if (empresaContext.configuracionDao().isEnabled("__333__")) {
            aplicables.add("Arrendamiento");
            res.setArrendamiento(new CalculoDirectoAnualRegimenDto());
            acreditaIvaArrend = empresaContext.configuracionDao().isEnabled("__348__");
        }
        if (empresaContext.configuracionDao().isEnabled("__332__")) {
            aplicables.add("Incorporación Fiscal");
            res.setIncorporacionFiscal(new CalculoDirectoAnualRegimenDto());
            acreditaIvaIncorp = empresaContext.configuracionDao().isEnabled("__349__");
        }
        // Cobros use the same acumulable exclusion as the monthly methods, restricted to the
        // enabled regimes.
        List<CobroRealizadoDto> cobros = empresaContext.cobroRealizadoDao()
                .findPaged(FilterFactory.toList(
                        FilterFactory.between("e.fechapago", ini, fin),
                        FilterFactory.in("e.aplicapara", aplicables),
                        FilterFactory.not_eq("e.acumulable", "No Aplica")),
                        Order.toList(Order.asc("e.fechapago")), -1, -1);
        // Pagos exclude only No Deducible and No Aplica, so Personales pagos are fetched here,
        // unlike in the monthly methods.
        List<PagoRealizadoDto> pagos = empresaContext.pagoRealizadoDao()
                .findPaged(FilterFactory.toList(
                        FilterFactory.between("e.fechapago", ini, fin),
                        FilterFactory.in("e.aplicapara", aplicables),
                        FilterFactory.not_in("e.deducible",
                                "No Deducible", "No Aplica")),
                        Order.toList(Order.asc("e.fechapago")), -1, -1);
        Map<String, String> traslados = CfdiTaxUtils.parseTaxesFromJson(globalContext.globalConfiguracionDao().getValor("__229__"));
        {
            // Sueldos y Salarios cobros are skipped. Actividad Empresarial income is split by
            // client RFC, XEXX010101000 going to sumarIngresosPropActExt and any other RFC to
            // sumarIngresosPropActNac, and retained ISR is recorded with client name, RFC and
            // impuestoTotal.
            for (CobroRealizadoDto cob : cobros) {
                if ("Sueldos y Salarios".equals(cob.getAplicaPara())) {
                    continue;
                }
                TaxBreakdown tr = new TaxBreakdown(cob.getImpuestosMxn(), traslados);
                CalculoDirectoAnualRegimenDto regimen = null;
                if ("Actividad Empresarial".equals(cob.getAplicaPara())) {
                    regimen = res.getActividadEmpresarial();
                    if ("XEXX010101000".equals(cob.getClienteRfc())) {
                        regimen.sumarIngresosPropActExt(tr.impuestoTotal);
                    } else {
                        regimen.sumarIngresosPropActNac(tr.impuestoTotal);
                    }
                    if (NumericUtils.gtZero(tr.isrRetenido)) {
                        regimen.sumarIsrRetenido(tr.isrRetenido, cob.getClienteNombre(), cob.getClienteRfc(), tr.impuestoTotal);
                    }
                    continue;
                }
                // Any other cobro reaching this point belongs to Servicios Profesionales,
                // Arrendamiento or Incorporación Fiscal, the last taken by the else, and adds to
                // that regime's accumulable income.
                if ("Servicios Profesionales".equals(cob.getAplicaPara())) {
                    regimen = res.getServiciosProfesionales();
                } else if ("Arrendamiento".equals(cob.getAplicaPara())) {
                    regimen = res.getArrendamiento();
                } else {
                    regimen = res.getIncorporacionFiscal();
                }
                regimen.sumarIngresosAcumulables(tr.impuestoTotal);
                if (NumericUtils.gtZero(tr.isrRetenido)) {
                    regimen.sumarIsrRetenido(tr.isrRetenido, cob.getClienteNombre(), cob.getClienteRfc(), tr.impuestoTotal);
                }
            }
        }
        {
            for (PagoRealizadoDto pag : pagos) {
                PagoRealizadoDto pago = pag;
                TaxBreakdown tr = new TaxBreakdown(pago.getImpuestosMxn(), traslados);
                if (!tr.esNomina) {
                    String deducible = pago.getDeducible();
                    // For Sueldos y Salarios the pago's impuestoTotal is combined through bgDel
                    // into the Personales entry of that regime's egresos map, and the pago is not
                    // considered further.
                    if ("Sueldos y Salarios".equals(pago.getAplicaPara())) {
                        CalculoDirectoAnualRegimenDto regimen = res.getSueldosSalarios();
                        String key = "Personales";
                        if ("Acumulable".equals(key)) {
                            regimen.sumarIngresosAcumulables(tr.impuestoTotal);
                        } else {
                            BigDecimal prevGasto = NumericUtils.safeBg(regimen.getEgresosMap().get(key));
                            regimen.getEgresosMap().put(key, NumericUtils.bgDel(prevGasto, tr.impuestoTotal));
                        }
                        continue;
                    }
                    // The four business regimes share one aggregation; the branch picks the regime
                    // DTO and its IVA flag, defaulting to Actividad Empresarial.
                    if ("Actividad Empresarial".equals(pago.getAplicaPara()) ||
                            "Servicios Profesionales".equals(pago.getAplicaPara()) ||
                            "Arrendamiento".equals(pago.getAplicaPara()) ||
                            "Incorporación Fiscal".equals(pago.getAplicaPara())) {
                        CalculoDirectoAnualRegimenDto regimen = res.getActividadEmpresarial();
                        boolean iva = acreditaIvaActEmp;
                        if ("Servicios Profesionales".equals(pago.getAplicaPara())) {
                            regimen = res.getServiciosProfesionales();
                            iva = acreditaIvaServ;
                        } else if ("Arrendamiento".equals(pago.getAplicaPara())) {
                            regimen = res.getArrendamiento();
                            iva = acreditaIvaArrend;
                        } else if ("Incorporación Fiscal".equals(pago.getAplicaPara())) {
                            regimen = res.getIncorporacionFiscal();
                            iva = acreditaIvaIncorp;
                        }
                        // Expenses are keyed by the pago's deducible value, and credited taxes are
                        // added to the same entry. For a pago with impuestoTotal 1000 and
                        // ivaTrasladado 160 whose regime IVA flag is on, that entry grows by 1160;
                        // with the flag off, by 1000.
                        BigDecimal prevGasto = NumericUtils.safeBg(regimen.getEgresosMap().get(deducible));
                        regimen.getEgresosMap().put(deducible, NumericUtils.bgAdd(prevGasto, tr.impuestoTotal));
                        if (iva && NumericUtils.gtZero(tr.ivaTrasladado)) {
                            prevGasto = NumericUtils.safeBg(regimen.getEgresosMap().get(deducible));
                            regimen.getEgresosMap().put(deducible, NumericUtils.bgAdd(prevGasto, tr.ivaTrasladado));
                        }
                        if (iva && NumericUtils.gtZero(tr.ivaOcho)) {
                            prevGasto = NumericUtils.safeBg(regimen.getEgresosMap().get(deducible));
                            regimen.getEgresosMap().put(deducible, NumericUtils.bgAdd(prevGasto, tr.ivaOcho));
                        }
                        // IEPS and ISH are added unless the corresponding flag read in the
                        // Actividad Empresarial block is on; other taxes are always added when
                        // positive.
                        if (!noAcreditaIeps && NumericUtils.gtZero(tr.iepsTrasladado)) {
                            prevGasto = NumericUtils.safeBg(regimen.getEgresosMap().get(deducible));
                            regimen.getEgresosMap().put(deducible, NumericUtils.bgAdd(prevGasto, tr.iepsTrasladado));
                        }
                        if (!noAcreditaIsh && NumericUtils.gtZero(tr.ishTrasladado)) {
                            prevGasto = NumericUtils.safeBg(regimen.getEgresosMap().get(deducible));
                            regimen.getEgresosMap().put(deducible, NumericUtils.bgAdd(prevGasto, tr.ishTrasladado));
                        }
                        if (NumericUtils.gtZero(tr.otrosImpuestos)) {
                            prevGasto = NumericUtils.safeBg(regimen.getEgresosMap().get(deducible));
                            regimen.getEgresosMap().put(deducible, NumericUtils.bgAdd(prevGasto, tr.otrosImpuestos));
                        }
                    }
                } else {
                    // Payroll pagos pick their regime the same way, defaulting to Actividad
                    // Empresarial. gravadoDeducido goes under the pago's deducible key,
                    // exentoDeducido plus exentoNeto under the exempt-payments label, and
                    // exentoDeducido also under the 47% or 53% label chosen by the truncated
                    // percentage.
                    CalculoDirectoAnualRegimenDto regimen = res.getActividadEmpresarial();
                    if ("Servicios Profesionales".equals(pago.getAplicaPara())) {
                        regimen = res.getServiciosProfesionales();
                    } else if ("Arrendamiento".equals(pago.getAplicaPara())) {
                        regimen = res.getArrendamiento();
                    } else if ("Incorporación Fiscal".equals(pago.getAplicaPara())) {
                        regimen = res.getIncorporacionFiscal();
                    }
                    BigDecimal prevGasto = NumericUtils.safeBg(regimen.getEgresosMap().get(pago.getDeducible()));
                    regimen.getEgresosMap().put(pago.getDeducible(), NumericUtils.bgAdd(prevGasto, tr.gravadoDeducido));
                    prevGasto = NumericUtils.safeBg(regimen.getEgresosMap().get("Monto Total de los Pagos que sean Ingresos Exentos para el Trabajador"));
                    regimen.getEgresosMap().put("Monto Total de los Pagos que sean Ingresos Exentos para el Trabajador",
                            CurrencyUtils.sumarMontos(prevGasto, tr.exentoDeducido, tr.exentoNeto));
                    if (tr.exentoPorcDeduccion.intValue() == 47) {
                        prevGasto = NumericUtils.safeBg(regimen.getEgresosMap().get("Monto Deducible al 47% (Ingresos Exentos para el Trabajador)"));
                        regimen.getEgresosMap().put("Monto Deducible al 47% (Ingresos Exentos para el Trabajador)",
                                CurrencyUtils.sumarMontos(prevGasto, tr.exentoDeducido));
                    } else if (tr.exentoPorcDeduccion.intValue() == 53) {
                        prevGasto = NumericUtils.safeBg(regimen.getEgresosMap().get("Monto Deducible al 53% (Ingresos Exentos para el Trabajador)"));
                        regimen.getEgresosMap().put("Monto Deducible al 53% (Ingresos Exentos para el Trabajador)",
                                CurrencyUtils.sumarMontos(prevGasto, tr.exentoDeducido));
                    }
                    // Subsidy and PTU are added only when positive.
                    if (NumericUtils.gtZero(tr.subsidioEmpleo)) {
                        regimen.sumarSubsidio(tr.subsidioEmpleo);
                    }
                    if (NumericUtils.gtZero(tr.ptu)) {
                        regimen.sumarPtu(tr.ptu);
                    }
                }
            }
        }
        // The literal deducible value Deducible must not remain in Actividad Empresarial,
        // Servicios Profesionales or Incorporación Fiscal expenses; any pago still carrying it
        // makes the whole call fail with IllegalArgumentException before stored calculations are
        // read. Arrendamiento has no such check.
        if (res.getActividadEmpresarial() != null) {
            if (res.getActividadEmpresarial().getEgresosMap().containsKey("Deducible")) {
                Assert.isTrue(false, "Los egresos por la actividad empresarial aun contienen el rubro Deducible");
            }
            // Stored calculations of tipo P for this regime and year are read through
            // calculoImpuestosDao, the same tipo recalculateFrom uses for this regime. Each row's
            // valores JSON contributes impuestoPagado, isrOtrosAcreditamientos and, only when
            // positive, isrOtrasDeducciones.
            List<Filter> fl = new ArrayList<>();
            fl.add(FilterFactory.eq("e.tipo", "P"));
            fl.add(FilterFactory.eq("e.aplicapara", "Actividad Empresarial"));
            fl.add(FilterFactory.eq("e.anio", anio));
            final List<CalculoImpuestosDto> calcs = empresaContext.calculoImpuestosDao().findByFilters(fl);
            for (CalculoImpuestosDto cd : calcs) {
                JSONObject js = ExtraJsonParser.parse(cd.getValores());
                res.getActividadEmpresarial().sumarPagoProvisional(CurrencyUtils.campoDecimal(js, "impuestoPagado"));
                res.getActividadEmpresarial().sumarOtrosAcreditamientos(CurrencyUtils.campoDecimal(js, "isrOtrosAcreditamientos"));
                BigDecimal otrosEgr = CurrencyUtils.campoDecimal(js, "isrOtrasDeducciones");
                if (NumericUtils.gtZero(otrosEgr)) {
                    res.getActividadEmpresarial().sumarOtrosEgresos(otrosEgr);
                }
            }
        }
        if (res.getServiciosProfesionales() != null) {
            if (res.getServiciosProfesionales().getEgresosMap().containsKey("Deducible")) {
                Assert.isTrue(false, "Los egresos por servicios profesionales aun contienen el rubro Deducible");
            }
            List<Filter> fl = new ArrayList<>();
            fl.add(FilterFactory.eq("e.tipo", "P"));
            fl.add(FilterFactory.eq("e.aplicapara", "Servicios Profesionales"));
            fl.add(FilterFactory.eq("e.anio", anio));
            final List<CalculoImpuestosDto> calcs = empresaContext.calculoImpuestosDao().findByFilters(fl);
            for (CalculoImpuestosDto cd : calcs) {
                JSONObject js = ExtraJsonParser.parse(cd.getValores());
                res.getServiciosProfesionales().sumarPagoProvisional(CurrencyUtils.campoDecimal(js, "impuestoPagado"));
                res.getServiciosProfesionales().sumarOtrosAcreditamientos(CurrencyUtils.campoDecimal(js, "isrOtrosAcreditamientos"));
                BigDecimal otrosEgr = CurrencyUtils.campoDecimal(js, "isrOtrasDeducciones");
                if (NumericUtils.gtZero(otrosEgr)) {
                    res.getServiciosProfesionales().sumarOtrosEgresos(otrosEgr);
                }
            }
        }
        // Arrendamiento reads tipo F rows, matching recalculateFrom, and adds only impuestoPagado.
        if (res.getArrendamiento() != null) {
            List<Filter> fl = new ArrayList<>();
            fl.add(FilterFactory.eq("e.tipo", "F"));
            fl.add(FilterFactory.eq("e.aplicapara", "Arrendamiento"));
            fl.add(FilterFactory.eq("e.anio", anio));
            final List<CalculoImpuestosDto> calcs = empresaContext.calculoImpuestosDao().findByFilters(fl);
            for (CalculoImpuestosDto cd : calcs) {
                JSONObject js = ExtraJsonParser.parse(cd.getValores());
                res.getArrendamiento().sumarPagoProvisional(CurrencyUtils.campoDecimal(js, "impuestoPagado"));
            }
        }
        // Incorporación Fiscal applies the Deducible check and reads tipo F rows with the same
        // three fields as the tipo P regimes.
        if (res.getIncorporacionFiscal() != null) {
            if (res.getIncorporacionFiscal().getEgresosMap().containsKey("Deducible")) {
                Assert.isTrue(false, "Los egresos por incorporación fiscal aun contienen el rubro Deducible");
            }
            List<Filter> fl = new ArrayList<>();
            fl.add(FilterFactory.eq("e.tipo", "F"));
            fl.add(FilterFactory.eq("e.aplicapara", "Incorporación Fiscal"));
            fl.add(FilterFactory.eq("e.anio", anio));
            final List<CalculoImpuestosDto> calcs = empresaContext.calculoImpuestosDao().findByFilters(fl);
            for (CalculoImpuestosDto cd : calcs) {
                JSONObject js = ExtraJsonParser.parse(cd.getValores());
                res.getIncorporacionFiscal().sumarPagoProvisional(CurrencyUtils.campoDecimal(js, "impuestoPagado"));
                res.getIncorporacionFiscal().sumarOtrosAcreditamientos(CurrencyUtils.campoDecimal(js, "isrOtrosAcreditamientos"));
                BigDecimal otrosEgr = CurrencyUtils.campoDecimal(js, "isrOtrasDeducciones");
                if (NumericUtils.gtZero(otrosEgr)) {
                    res.getIncorporacionFiscal().sumarOtrosEgresos(otrosEgr);
                }
            }
        }
        return res;
    }

    /**
     * Annual Simplificado de Confianza summary, accepted from 2022. Income comes from the year's
     * cobros other than received CFDIs, returns from emitted-CFDI pagos, and the stored tipo P
     * calculations of the year add extra income, provisional payments, employment subsidy and
     * other credits.
     */
    @Override
    public CalculoDirectoAnualRegimenDto calculateAnnualByRegime(int anio) {
        Assert.notNull(anio, "El mes es inválido");
        Assert.isTrue(anio >= 2022, "El año debe ser igual o mayor al 2022");
        LocalDateTime ini = Year.of(anio).atDay(1).atStartOfDay();
        LocalDateTime fin = Year.of(anio).atMonth(Month.DECEMBER).atEndOfMonth().atTime(23, 59, 59);
        List<CobroRealizadoDto> cobros = empresaContext.cobroRealizadoDao()
                .findPaged(FilterFactory.toList(
                        FilterFactory.between("e.fechapago", ini, fin),
                        FilterFactory.eq("e.aplicapara", "Simplificado de Confianza"),
                        FilterFactory.not_eq("e.acumulable", "No Aplica"),
                        FilterFactory.not_eq("e.tipodocumento", "CfdiRecibido")),
                        Order.toList(Order.asc("e.fechapago")), -1, -1);
        // Only emitted-CFDI pagos are fetched, so the pago loop handles returns and never ordinary
        // expenses.
        List<PagoRealizadoDto> pagos = empresaContext.pagoRealizadoDao()
                .findPaged(FilterFactory.toList(
                        FilterFactory.between("e.fechapago", ini, fin),
                        FilterFactory.eq("e.aplicapara", "Simplificado de Confianza"),
                        FilterFactory.not_in("e.deducible",
                                "Personales", "No Aplica"),
                        FilterFactory.eq("e.tipodocumento", "CfdiEmitido")),
                        Order.toList(Order.asc("e.fechapago")), -1, -1);
        Map<String, String> traslados = CfdiTaxUtils.parseTaxesFromJson(globalContext.globalConfiguracionDao().getValor("__229__"));
        CalculoDirectoAnualRegimenDto res = new CalculoDirectoAnualRegimenDto();
        {
            // Every cobro with positive impuestoTotal adds to accumulable income; retained ISR is
            // recorded with client name, RFC and impuestoTotal.
            for (CobroRealizadoDto cob : cobros) {
                TaxBreakdown tr = new TaxBreakdown(cob.getImpuestosMxn(), traslados);
                if (NumericUtils.gtZero(tr.impuestoTotal)) {
                    res.sumarIngresosAcumulables(tr.impuestoTotal);
                }
                if (NumericUtils.gtZero(tr.isrRetenido)) {
                    res.sumarIsrRetenido(tr.isrRetenido, cob.getClienteNombre(), cob.getClienteRfc(), tr.impuestoTotal);
                }
            }
        }
        {
            // Returns go to sumarIngresosDevueltos, and their ISR is removed from the retained
            // total with the beneficiary's name and RFC.
            for (PagoRealizadoDto pag : pagos) {
                TaxBreakdown tr = new TaxBreakdown(pag.getImpuestosMxn(), traslados);
                if (NumericUtils.gtZero(tr.impuestoTotal)) {
                    res.sumarIngresosDevueltos(tr.impuestoTotal);
                }
                if (NumericUtils.gtZero(tr.isrRetenido)) {
                    res.restarIsrRetenido(tr.isrRetenido, pag.getBeneficiarioNombre(), pag.getBeneficiarioRfc(), tr.impuestoTotal);
                }
            }
        }
        {
            // Stored rows use tipo P, matching what recalculateFrom collects for Simplificado de
            // Confianza.
            List<Filter> fl = new ArrayList<>();
            fl.add(FilterFactory.eq("e.tipo", "P"));
            fl.add(FilterFactory.eq("e.aplicapara", "Simplificado de Confianza"));
            fl.add(FilterFactory.eq("e.anio", anio));
            final List<CalculoImpuestosDto> calcs = empresaContext.calculoImpuestosDao().findByFilters(fl);
            for (CalculoImpuestosDto cd : calcs) {
                JSONObject js = ExtraJsonParser.parse(cd.getValores());
                // isrIngresosAdicionales and the other three stored fields are summed for every
                // row without a positivity test, unlike isrOtrasDeducciones in
                // calculateAnnualDirect.
                BigDecimal otrosIngr = CurrencyUtils.campoDecimal(js, "isrIngresosAdicionales");
                res.sumarOtrosIngresos(otrosIngr);
                res.sumarPagoProvisional(CurrencyUtils.campoDecimal(js, "impuestoPagado"));
                res.sumarSubsidio(CurrencyUtils.campoDecimal(js, "isrSubsidioEmpleo"));
                res.sumarOtrosAcreditamientos(CurrencyUtils.campoDecimal(js, "isrOtrosAcreditamientos"));
            }
        }
        return res;
    }

    /**
     * Moves every stored calculation from aplicapara origen to destino in one UPDATE. No duplicate
     * check is made, so if both names already had a row for the same tipo, year and period, both
     * rows now share one key; recalculateFrom's deduplication later keeps one of them, and
     * createTaxCalculation refuses to add another.
     */
    @Override
    public void linkTaxCalc(String origen, String destino) {
        Assert.hasText(origen, "Aplica origen es inválido");
        Assert.hasText(destino, "Aplica destino es inválido");
        executeUpdate(Query
                .update(getQueryContext().getSession(), "calculoimpuestos")
                .addValue("aplicapara", destino)
                .add(Restrictions.eq("aplicapara", origen)));
    }
}
