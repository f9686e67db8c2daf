/*
 * Builds finance reports for the current tenant: receivable aging summaries grouped by client or
 * by agent, a per-document aging list for one client, JSON listings of collections and of payments
 * with per-invoice tax amounts, a bank statement filled into a Jasper template, and a
 * month-by-month balance for one bank account. Each method either builds querier queries scoped to
 * getQueryContext().getTenant() and maps rows through queryList, or reads through the DAOs of
 * EmpresaDataContext. Company name and RFC come from GlobalDataContext. The two JSON methods
 * follow one pattern: sort the records by document type, batch-load the linked movements or CFDI
 * references into maps, then walk the records in fetch order and emit entries. The two bank
 * account methods apply the same account checks and derive an opening balance from the account's
 * initial balance plus earlier collections minus earlier payments.
 */
package com.belnovio.cofac.cobranza;

import com.belnovio.cofac.accounting2.CfdiTaxUtils;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.accounting2.ExtraJsonParser;
import com.belnovio.cofac.banking.AgingReportService;
import com.belnovio.cofac.ingreso.JasperReportSupport;
import com.belnovio.cofac.ticket.mapper.tax.TaxBreakdown;
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.support.AntiguedadSaldosDto;
import com.belnovio.cofac.dto.empresa.bancos.support.MovimientoBancarioDto;
import com.belnovio.cofac.dto.empresa.ventas.support.SaldoDtoSupport;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.util.Assert;

/**
 * Relies on the inherited helpers getQueryContext, queryList, queryBigDecimal and fillReport. The
 * only fields are the two injected data contexts, so no state is kept from one call to the next.
 */
public class FinanceReportService extends JasperReportSupport implements AgingReportService {

    /**
     * Used for the global configuration value that maps tax codes and for looking up the company,
     * whose id is the tenant id, to read its name and RFC.
     */
    @Autowired
    protected GlobalDataContext globalData;

    /**
     * Gives the per-company DAOs for collections, payments and bank accounts that the JSON and
     * bank statement methods search.
     */
    @Autowired
    private EmpresaDataContext empresaData;

    /**
     * Runs a two-level query. The inner query yields one row per open receivable with its open
     * amount and due date, and the outer query sums those rows into one line per group. Each
     * receivable therefore feeds exactly one group and at most one aging bucket. Rows are limited
     * to the given currency.
     */
    @Override
    public List<AntiguedadSaldosDto> getAgingReport(int tipoReporte, boolean todasCuentas, String moneda) {
        // The cutoffs are taken from the current clock at call time, so the same data gives
        // different buckets on different days.
        final Timestamp fechaCutoff1 = Timestamp.valueOf(LocalDateTime.now().minusDays(30));
        // Each cutoff reads the clock on its own, so only the offsets matter. For a call on June
        // 30 at 10:00, the cutoffs are May 31, May 1 and April 1, each at 10:00.
        final Timestamp fechaCutoff2 = Timestamp.valueOf(LocalDateTime.now().minusDays(60));
        final Timestamp fechaCutoff3 = Timestamp.valueOf(LocalDateTime.now().minusDays(90));
        // Both branches assign query and mapper, so the single queryList call at the end serves
        // both row shapes.
        Query query;
        RowMapper<AntiguedadSaldosDto> mapper;
        // A value of 1 groups by client. Any other value groups by agent.
        if (tipoReporte == 1) {
            // This is one row per open receivable (status Por Cobrar or Abonada) in the requested
            // currency. The open amount is total minus pagado. The due date is the document date
            // plus the client's credit days, so a document dated March 1 with 30 credit days is
            // due March 31.
            Query sub = Query.select(getQueryContext().getTenant(), "cuentaporcobrar as e")
                    .setProjection(Projections.createList()
                            .add(Projections.property("c.numerocliente", "subNumero"))
                            .add(Projections.property("c.nombre", "subCliente"))
                            .add(Projections.free("coalesce(a.alias, '<Sin Agente>')", "subAgente"))
                            .add(Projections.property("c.clientelimitecredito", "subCredito"))
                            .add(Projections.property("c.clientediascredito", "subDias"))
                            .add(Projections.free("e.total-e.pagado", "subSaldo"))
                            .add(Projections.free("e.fecha + cast(c.clientediascredito || ' day' as interval)", "subLimite")))
                    .leftJoin("persona as c", "c.id", "e.cliente_id")
                    .leftJoin("ingreso as i", "i.id", "e.ingreso_id")
                    .leftJoin("agenteventas as a", "a.id", "c.agenteventas_id")
                    .leftJoin("venta as v", "v.id", "e.venta_id")
                    .add(Restrictions.in("e.status", new Object[]{"Por Cobrar", "Abonada"}))
                    .add(Restrictions.eq("e.moneda", moneda));
            // The five buckets do not overlap. noVencido is due after now. periodoUno is due
            // within the last 30 days. periodoDos is due 31 to 60 days ago, periodoTres 61 to 90
            // days ago, and periodoCuatro more than 90 days ago. For example, a limit 45 days ago
            // lands in periodoDos. When the limit is not null, the five buckets add up to saldo.
            query = Query.select(getQueryContext().getTenant(), sub, "cxc")
                    .setProjection(Projections.createList()
                            .add(Projections.property("cxc.subNumero", "numero"))
                            .add(Projections.property("cxc.subCliente", "cliente"))
                            .add(Projections.property("cxc.subAgente", "agente"))
                            .add(Projections.property("cxc.subCredito", "credito"))
                            .add(Projections.property("cxc.subDias", "dias"))
                            .add(Projections.property("sum(cxc.subSaldo)", "saldo"))
                            .add(Projections.free("sum(case when cxc.subLimite > now() then cxc.subSaldo else 0 end)", "noVencido"))
                            .add(Projections.free("sum(case when cxc.subLimite > ? and cxc.subLimite <= now() then cxc.subSaldo else 0 end)", "periodoUno", fechaCutoff1))
                            .add(Projections.free("sum(case when cxc.subLimite > ? and cxc.subLimite <= ? then cxc.subSaldo else 0 end)", "periodoDos", fechaCutoff2, fechaCutoff1))
                            .add(Projections.free("sum(case when cxc.subLimite > ? and cxc.subLimite <= ? then cxc.subSaldo else 0 end)", "periodoTres", fechaCutoff3, fechaCutoff2))
                            .add(Projections.free("sum(case when cxc.subLimite <= ? then cxc.subSaldo else 0 end)", "periodoCuatro", fechaCutoff3)))
                    .addGroupBy("cxc.subNumero").addGroupBy("cxc.subCliente").addGroupBy("cxc.subAgente")
                    .addGroupBy("cxc.subCredito").addGroupBy("cxc.subDias")
                    .orderAsc("cxc.subNumero").orderAsc("cxc.subCliente");
            // The column names read here must match the aliases in the outer projection.
            mapper = (rs, rowNum) -> {
                // Builds one summary line for a client. Because the grouping includes the client's
                // credit limit and credit days, a client keeps a single line as long as those
                // values are the same on every joined row.
                AntiguedadSaldosDto saldos = new AntiguedadSaldosDto();
                saldos.setNumero(rs.getString("numero"));
                saldos.setCliente(rs.getString("cliente"));
                saldos.setAgente(rs.getString("agente"));
                saldos.setCredito(rs.getBigDecimal("credito"));
                // ResultSet.getInt returns 0 for SQL NULL, so a client without credit days shows 0
                // here.
                saldos.setDiasCredito(rs.getInt("dias"));
                saldos.setSaldo(rs.getBigDecimal("saldo"));
                // A receivable whose due date is null falls to the else branch of every bucket
                // expression. This happens when the client has no credit days or no matching
                // persona row. Such a receivable counts in saldo but in no bucket.
                saldos.setNoVencido(rs.getBigDecimal("noVencido"));
                saldos.setPeriodoUno(rs.getBigDecimal("periodoUno"));
                saldos.setPeriodoDos(rs.getBigDecimal("periodoDos"));
                saldos.setPeriodoTres(rs.getBigDecimal("periodoTres"));
                saldos.setPeriodoCuatro(rs.getBigDecimal("periodoCuatro"));
                return saldos;
            };
        } else {
            // In the agent grouping, the agent comes from the invoice's sales agent, not the
            // client's. It falls back to the sale's cashier and then to a fixed placeholder.
            Query sub = Query.select(getQueryContext().getTenant(), "cuentaporcobrar as e")
                    .setProjection(Projections.createList()
                            .add(Projections.free("coalesce(a.alias, v.cajero, '<Sin Agente>')", "subAgente"))
                            .add(Projections.free("e.total-e.pagado", "subSaldo"))
                            .add(Projections.free("e.fecha + cast(c.clientediascredito || ' day' as interval)", "subLimite")))
                    .leftJoin("persona as c", "c.id", "e.cliente_id")
                    .leftJoin("ingreso as i", "i.id", "e.ingreso_id")
                    .leftJoin("agenteventas as a", "a.id", "i.agenteventas_id")
                    .leftJoin("venta as v", "v.id", "e.venta_id")
                    .add(Restrictions.in("e.status", new Object[]{"Por Cobrar", "Abonada"}))
                    .add(Restrictions.eq("e.moneda", moneda));
            // Only the agent column is grouped. All receivables that resolve to the same agent, or
            // to the placeholder, are summed into one line, whatever their client. The bucket
            // expressions and cutoff parameters are the same as in the client grouping.
            query = Query.select(getQueryContext().getTenant(), sub, "cxc")
                    .setProjection(Projections.createList()
                            .add(Projections.property("cxc.subAgente", "agente"))
                            .add(Projections.property("sum(cxc.subSaldo)", "saldo"))
                            .add(Projections.free("sum(case when cxc.subLimite > now() then cxc.subSaldo else 0 end)", "noVencido"))
                            .add(Projections.free("sum(case when cxc.subLimite > ? and cxc.subLimite <= now() then cxc.subSaldo else 0 end)", "periodoUno", fechaCutoff1))
                            .add(Projections.free("sum(case when cxc.subLimite > ? and cxc.subLimite <= ? then cxc.subSaldo else 0 end)", "periodoDos", fechaCutoff2, fechaCutoff1))
                            .add(Projections.free("sum(case when cxc.subLimite > ? and cxc.subLimite <= ? then cxc.subSaldo else 0 end)", "periodoTres", fechaCutoff3, fechaCutoff2))
                            .add(Projections.free("sum(case when cxc.subLimite <= ? then cxc.subSaldo else 0 end)", "periodoCuatro", fechaCutoff3)))
                    .addGroupBy("cxc.subAgente").orderAsc("cxc.subAgente");
            // Only the agent and the amount columns are read. numero, cliente, credito and
            // diasCredito stay unset on these DTOs.
            mapper = (rs, rowNum) -> {
                AntiguedadSaldosDto saldos = new AntiguedadSaldosDto();
                saldos.setAgente(rs.getString("agente"));
                saldos.setSaldo(rs.getBigDecimal("saldo"));
                saldos.setNoVencido(rs.getBigDecimal("noVencido"));
                saldos.setPeriodoUno(rs.getBigDecimal("periodoUno"));
                saldos.setPeriodoDos(rs.getBigDecimal("periodoDos"));
                saldos.setPeriodoTres(rs.getBigDecimal("periodoTres"));
                saldos.setPeriodoCuatro(rs.getBigDecimal("periodoCuatro"));
                return saldos;
            };
        }
        // Rows come back in the outer query's ascending order: by client number and name, or by
        // agent.
        return queryList(query, mapper);
    }

    /**
     * Returns one row per open receivable of a single client in the given currency, with no
     * grouping. Each row's open amount sits in exactly one bucket when its due date is not null.
     * Rows are ordered by due date, earliest first.
     */
    @Override
    public List<AntiguedadSaldosDto> getAgingReportAt(int clienteId, String moneda, Date hasta) {
        // The cutoffs are derived as in getAgingReport, from the clock at call time, and do not
        // depend on hasta.
        final Timestamp fechaCutoff1 = Timestamp.valueOf(LocalDateTime.now().minusDays(30));
        final Timestamp fechaCutoff2 = Timestamp.valueOf(LocalDateTime.now().minusDays(60));
        final Timestamp fechaCutoff3 = Timestamp.valueOf(LocalDateTime.now().minusDays(90));
        // Only the persona join is needed here, because the client's credit days are the one
        // outside value used to compute the due date.
        Query sub = Query.select(getQueryContext().getTenant(), "cuentaporcobrar as e")
                .setProjection(Projections.createList()
                        .add(Projections.property("e.fecha", "subFecha"))
                        .add(Projections.property("e.concepto", "subConcepto"))
                        .add(Projections.property("e.total", "subTotal"))
                        .add(Projections.free("e.total-e.pagado", "subSaldo"))
                        .add(Projections.free("e.fecha + cast(c.clientediascredito || ' day' as interval)", "subLimite")))
                .leftJoin("persona as c", "c.id", "e.cliente_id")
                .add(Restrictions.eq("e.cliente_id", clienteId))
                .add(Restrictions.in("e.status", new Object[]{"Por Cobrar", "Abonada"}))
                .add(Restrictions.eq("e.moneda", moneda));
        // dias is the day field of the interval from the due date to now, read back through
        // getInt. A document that fell due 10 days and 3 hours ago gives 10.
        Query query = Query.select(getQueryContext().getTenant(), sub, "cxc")
                .setProjection(Projections.createList()
                        .add(Projections.property("cxc.subFecha", "fecha"))
                        .add(Projections.property("cxc.subLimite", "limite"))
                        .add(Projections.free("to_char(now() - cxc.subLimite, 'DD')", "dias"))
                        .add(Projections.property("cxc.subConcepto", "concepto"))
                        .add(Projections.property("cxc.subTotal", "total"))
                        .add(Projections.property("cxc.subSaldo", "saldo"))
                        .add(Projections.free("case when cxc.subLimite > now() then cxc.subSaldo else 0 end", "noVencido"))
                        .add(Projections.free("case when cxc.subLimite > ? and cxc.subLimite <= now() then cxc.subSaldo else 0 end", "periodoUno", fechaCutoff1))
                        .add(Projections.free("case when cxc.subLimite > ? and cxc.subLimite <= ? then cxc.subSaldo else 0 end", "periodoDos", fechaCutoff2, fechaCutoff1))
                        .add(Projections.free("case when cxc.subLimite > ? and cxc.subLimite <= ? then cxc.subSaldo else 0 end", "periodoTres", fechaCutoff3, fechaCutoff2))
                        .add(Projections.free("case when cxc.subLimite <= ? then cxc.subSaldo else 0 end", "periodoCuatro", fechaCutoff3)))
                .orderAsc("cxc.subLimite");
        // hasta limits the rows by due date, up to the end of that day. It does not move the aging
        // cutoffs.
        if (hasta != null) {
            // The bound applies to the outer alias cxc.subLimite. Once hasta is given, a row whose
            // due date is null fails the comparison and drops out.
            query.add(Restrictions.le("cxc.subLimite", DateUtils.dateEndDay(hasta)));
        }
        // The mapper returns a new DTO for each row, so queryList yields the rows in due-date
        // order.
        return queryList(query, (rs, rowNum) -> {
            AntiguedadSaldosDto saldos = new AntiguedadSaldosDto();
            // fecha is the document date. limite is the computed due date, that is, the document
            // date plus the client's credit days.
            saldos.setFecha(rs.getTimestamp("fecha"));
            saldos.setLimite(rs.getTimestamp("limite"));
            // Fields of the shared DTO are reused. diasCredito holds days past due, cliente holds
            // the concept and credito holds the document total.
            saldos.setDiasCredito(rs.getInt("dias"));
            saldos.setCliente(rs.getString("concepto"));
            saldos.setCredito(rs.getBigDecimal("total"));
            saldos.setSaldo(rs.getBigDecimal("saldo"));
            saldos.setNoVencido(rs.getBigDecimal("noVencido"));
            saldos.setPeriodoUno(rs.getBigDecimal("periodoUno"));
            saldos.setPeriodoDos(rs.getBigDecimal("periodoDos"));
            saldos.setPeriodoTres(rs.getBigDecimal("periodoTres"));
            saldos.setPeriodoCuatro(rs.getBigDecimal("periodoCuatro"));
            return saldos;
        });
    }

    /**
     * Lists collections whose payment date falls between desde and hasta, optionally limited to
     * one aplicaPara value. It returns {empresa, rfc, cobros}. Each entry carries i (id), b
     * (client), c (concept), f (formatted payment date), d (acumulable) and tax keys, and most
     * types also carry cfdi. A collection linked to several invoices expands into several entries
     * that share the same i.
     */
    @Override
    public JSONObject getBalanceJson(String aplicaPara, Date desde, Date hasta, boolean noAplicar) {
        List<Filter> filters = FilterFactory.toList(FilterFactory.between("e.fechapago", desde, hasta));
        // Passing true drops collections whose acumulable is "No Aplica". Passing false keeps them
        // all.
        if (noAplicar) {
            filters.add(FilterFactory.not_eq("e.acumulable", "No Aplica"));
        }
        // A null aplicaPara adds no filter, so collections for every value are listed.
        if (aplicaPara != null) {
            filters.add(FilterFactory.eq("e.aplicapara", aplicaPara));
        }
        // Ordering by payment date, then by id, fixes the order of the output array, because the
        // loop below walks this list in order.
        List<CobroRealizadoDto> cobros = empresaData.cobroRealizadoDao().search(filters, Order.toList(Order.asc("e.fechapago"), Order.asc("e.id")), -1, -1);
        // Ids are sorted by document type. xc and ve hold collection ids, whose movements are
        // loaded. vi and vr hold ingreso and egreso ids, whose CFDI references are looked up.
        List<Integer> xc = new ArrayList<>();
        List<Integer> ve = new ArrayList<>();
        Set<Integer> vi = new HashSet<>();
        Set<Integer> vr = new HashSet<>();
        // A collection of any other type, such as "Ninguno", goes into no list. It is rendered
        // later from its own tax JSON alone.
        for (CobroRealizadoDto cobro : cobros) {
            // In collections, Factoraje is handled like CxC, through its account movements.
            if ("CxC".equals(cobro.getTipoDocumento()) || "Factoraje".equals(cobro.getTipoDocumento())) {
                xc.add(cobro.getId());
            } else if ("CfdiEmitido".equals(cobro.getTipoDocumento())) {
                // vi and vr are sets, so several collections against the same CFDI cause a single
                // lookup of that CFDI.
                vi.add(cobro.getIngresoId());
            } else if ("CfdiRecibido".equals(cobro.getTipoDocumento())) {
                vr.add(cobro.getEgresoId());
            } else if ("CfdisEmitidos".equals(cobro.getTipoDocumento())) {
                ve.add(cobro.getId());
            }
        }
        Map<Integer, String> ingCfdis = new HashMap<>();
        Map<Integer, String> egrCfdis = new HashMap<>();
        List<CuentaPorCobrarMovimientoDto> movimientos = new ArrayList<>();
        // Each lookup is skipped when its id list is empty, so no query runs with an empty IN
        // list.
        if (xc.size() > 0) {
            // Only movements whose account has an ingreso are loaded. A CxC movement with no
            // invoice behind it gives no entry.
            List<Filter> filtros = Arrays.asList(
                    FilterFactory.in("e.cobrorealizado_id", xc),
                    FilterFactory.notNull("cue.ingreso_id")
            );
            // Each returned movement carries the collection id used for grouping and the invoice
            // serie, folio and uuid used for the cfdi text.
            movimientos.addAll(empresaData.cobroRealizadoDao().searchWithCuenta(filtros, Order.toList(Order.asc("e.id")), -1, -1));
        }
        if (ve.size() > 0) {
            // cobrorealizadoorigen links a collection to each invoice it covers. The mapper reads
            // columns by position, so the projection order must stay cobro_id, ingreso_id, serie,
            // folio, uuid. Because of the left join, an origin row whose invoice is missing gets
            // null serie, folio and uuid.
            List<CuentaPorCobrarMovimientoDto> list = queryList(Query.select(getQueryContext().getTenant(), "cobrorealizadoorigen as e")
                    .setProjection(Projections.createList()
                            .add(Projections.property("e.cobro_id"))
                            .add(Projections.property("e.ingreso_id"))
                            .add(Projections.property("ing.serie"))
                            .add(Projections.property("ing.folio"))
                            .add(Projections.property("ing.uuid")))
                    .leftJoin("ingreso as ing", "ing.id", "e.ingreso_id")
                    .add(Restrictions.in("e.cobro_id", ve)), (rs, rowNum) -> {
                CuentaPorCobrarMovimientoDto dto = new CuentaPorCobrarMovimientoDto();
                dto.setCobroRealizadoId(rs.getInt(1));
                dto.setCuentaIngresoId(rs.getInt(2));
                dto.setCuentaIngresoSerie(rs.getString(3));
                dto.setCuentaIngresoFolio(rs.getString(4));
                dto.setCuentaIngresoUuid(rs.getString(5));
                return dto;
            });
            // These DTOs carry only the collection id, the invoice id and the CFDI fields. They go
            // through the same getCuentaCobrarObject path as the CxC movements.
            movimientos.addAll(list);
        }
        if (vi.size() > 0) {
            // The set is turned into a list to feed the IN restriction.
            List<Integer> lista = vi.stream().distinct().collect(Collectors.toList());
            queryList(Query.select(getQueryContext().getTenant(), "ingreso as e")
                    .setProjection(Projections.createList()
                            .add(Projections.property("e.id"))
                            .add(Projections.property("e.serie"))
                            .add(Projections.property("e.folio"))
                            .add(Projections.property("e.uuid")))
                    .add(Restrictions.in("e.id", lista)), (rs, rowNum) -> {
                // The row mapper fills the map as a side effect and returns null. The list that
                // queryList returns is ignored.
                ingCfdis.put(rs.getInt(1), CurrencyUtils.formatCfdiReference(rs.getString(2), rs.getString(3), rs.getString(4)));
                return null;
            });
        }
        // Same lookup as for ingreso, but over egreso. Keys are egreso ids, which the CfdiRecibido
        // branch later matches through getEgresoId.
        if (vr.size() > 0) {
            List<Integer> lista = vr.stream().distinct().collect(Collectors.toList());
            queryList(Query.select(getQueryContext().getTenant(), "egreso as e")
                    .setProjection(Projections.createList()
                            .add(Projections.property("e.id"))
                            .add(Projections.property("e.serie"))
                            .add(Projections.property("e.folio"))
                            .add(Projections.property("e.uuid")))
                    .add(Restrictions.in("e.id", lista)), (rs, rowNum) -> {
                egrCfdis.put(rs.getInt(1), CurrencyUtils.formatCfdiReference(rs.getString(2), rs.getString(3), rs.getString(4)));
                return null;
            });
        }
        // Movements are grouped by collection id, so each collection can emit one entry per linked
        // invoice.
        Map<Integer, List<CuentaPorCobrarMovimientoDto>> operaciones = movimientos.stream().collect(Collectors.groupingBy(CuentaPorCobrarMovimientoDto::getCobroRealizadoId));
        // Used by the CxC, Factoraje, CfdiEmitido, CfdisEmitidos and CfdiRecibido branches. The
        // Ninguno branch writes only isr, iva16 and iva8 by hand.
        BiConsumer<JSONObject, TaxBreakdown> ordenarImpuestos = (subject, tax) -> {
            // The "isr" key carries the total tax amount, not only ISR.
            subject.put("isr", tax.impuestoTotal);
            // The keys map as follows: iva16 takes transferred IVA, iva8 the eight-percent IVA,
            // retisr and retiva the ISR and IVA withheld, ieps and ish the transferred IEPS and
            // ISH, and otros every other tax.
            ExtraJsonParser.putAmount(subject, "iva16", tax.ivaTrasladado);
            ExtraJsonParser.putAmount(subject, "iva8", tax.ivaOcho);
            ExtraJsonParser.putAmount(subject, "retisr", tax.isrRetenido);
            ExtraJsonParser.putAmount(subject, "retiva", tax.ivaRetenido);
            ExtraJsonParser.putAmount(subject, "ieps", tax.iepsTrasladado);
            ExtraJsonParser.putAmount(subject, "ish", tax.ishTrasladado);
            ExtraJsonParser.putAmount(subject, "otros", tax.otrosImpuestos);
        };
        // Each call builds a new JSONObject. Several entries of the same collection therefore
        // share values but not the object. d becomes an empty string when acumulable is null.
        Function<CobroRealizadoDto, JSONObject> ordenarCobros = cobro -> new JSONObject()
                .put("i", cobro.getId()).put("b", cobro.getClienteNombre()).put("c", cobro.getConcepto())
                .put("f", FormatUtils.FullDateTimeFormat.format(cobro.getFechaPago()))
                .put("d", StringUtils.trimToEmpty(cobro.getAcumulable()));
        // This parses the tax code mapping from a global configuration value. It is the same for
        // every entry.
        Map<String, String> codes = CfdiTaxUtils.parseTaxesFromJson(globalData.globalConfiguracionDao().findValue("__229__"));
        JSONArray cobrosArray = new JSONArray();
        // A collection whose type matches none of the branches adds nothing to the array.
        for (int i = 0; i < cobros.size(); i++) {
            CobroRealizadoDto cobro = cobros.get(i);
            // Collections with no document only report the total, iva16 and iva8. They have no
            // withholdings and no CFDI reference.
            if ("Ninguno".equals(cobro.getTipoDocumento())) {
                // The breakdown comes straight from the collection's stored MXN tax JSON, with no
                // per-invoice split.
                TaxBreakdown tax = new TaxBreakdown(cobro.getImpuestosMxn(), codes);
                JSONObject object = ordenarCobros.apply(cobro);
                object.put("isr", tax.impuestoTotal);
                ExtraJsonParser.putAmount(object, "iva16", tax.ivaTrasladado);
                ExtraJsonParser.putAmount(object, "iva8", tax.ivaOcho);
                cobrosArray.put(object);
            } else if ("CxC".equals(cobro.getTipoDocumento()) || "Factoraje".equals(cobro.getTipoDocumento())) {
                // The collection's MXN taxes are parsed once. getCuentaCobrarObject then derives
                // each movement's share from that parsed object.
                JSONObject result = new JSONObject(cobro.getImpuestosMxn());
                // A CxC or Factoraje collection with no matching movements produces no entry at
                // all. One with two linked invoices produces two entries, each with its own cfdi
                // and its own share of the taxes.
                for (CuentaPorCobrarMovimientoDto mov : operaciones.getOrDefault(cobro.getId(), new ArrayList<>())) {
                    JSONObject obj = CfdiTaxUtils.getCuentaCobrarObject(mov, result);
                    TaxBreakdown tax = new TaxBreakdown(obj, codes);
                    JSONObject subject = ordenarCobros.apply(cobro);
                    subject.put("cfdi", CurrencyUtils.formatCfdiReference(
                            mov.getCuentaIngresoSerie(), mov.getCuentaIngresoFolio(), mov.getCuentaIngresoUuid()));
                    ordenarImpuestos.accept(subject, tax);
                    cobrosArray.put(subject);
                }
            } else if ("CfdiEmitido".equals(cobro.getTipoDocumento())) {
                // The taxes come from the collection itself. The cfdi text is looked up by the
                // collection's ingreso id in the map filled earlier.
                TaxBreakdown tax = new TaxBreakdown(cobro.getImpuestosMxn(), codes);
                JSONObject object = ordenarCobros.apply(cobro);
                // When the CFDI was not found, the entry still appears with an empty reference.
                object.put("cfdi", ingCfdis.getOrDefault(cobro.getIngresoId(), ""));
                ordenarImpuestos.accept(object, tax);
                cobrosArray.put(object);
            } else if ("CfdisEmitidos".equals(cobro.getTipoDocumento())) {
                JSONObject result = new JSONObject(cobro.getImpuestosMxn());
                // Expands into one entry per origin row from cobrorealizadoorigen, with each row's
                // tax share taken from the collection's parsed MXN taxes, as in the CxC branch.
                for (CuentaPorCobrarMovimientoDto ope : operaciones.get(cobro.getId())) {
                    JSONObject obj = CfdiTaxUtils.getCuentaCobrarObject(ope, result);
                    TaxBreakdown tax = new TaxBreakdown(obj, codes);
                    JSONObject subject = ordenarCobros.apply(cobro);
                    subject.put("cfdi", CurrencyUtils.formatCfdiReference(
                            ope.getCuentaIngresoSerie(), ope.getCuentaIngresoFolio(), ope.getCuentaIngresoUuid()));
                    ordenarImpuestos.accept(subject, tax);
                    cobrosArray.put(subject);
                }
            } else if ("CfdiRecibido".equals(cobro.getTipoDocumento())) {
                // The cfdi text is looked up by egreso id. When no egreso row was found, it falls
                // back to an empty string.
                TaxBreakdown tax = new TaxBreakdown(cobro.getImpuestosMxn(), codes);
                JSONObject object = ordenarCobros.apply(cobro);
                object.put("cfdi", egrCfdis.getOrDefault(cobro.getEgresoId(), ""));
                ordenarImpuestos.accept(object, tax);
                cobrosArray.put(object);
            }
        }
        // The tenant id is used as the company id.
        EmpresaDto empresa = globalData.globalEmpresaDao().findById(getQueryContext().getTenant());
        // The company name and RFC head the result, so one document describes one company's
        // collections.
        JSONObject result = new JSONObject();
        result.put("empresa", empresa.getNombre());
        result.put("rfc", empresa.getRfc());
        result.put("cobros", cobrosArray);
        return result;
    }

    /**
     * The payment-side counterpart of getBalanceJson. It returns {empresa, rfc, pagos}, with
     * entries keyed i, b (beneficiary), c, f and d (deducible). The exclusion rules look at
     * deducible instead of acumulable.
     */
    @Override
    public JSONObject getBalanceSummaryJson(String aplicaPara, Date desde, Date hasta, boolean noAplicar) {
        List<Filter> filters = FilterFactory.toList(FilterFactory.between("e.fechapago", desde, hasta));
        if (noAplicar) {
            LocalDate mesInicio = LocalDateUtils.toLocalDate(desde);
            LocalDate mesFin = LocalDateUtils.toLocalDate(hasta);
            // When the range starts in January and ends in December, Personales payments are kept.
            // For any other range they are excluded along with No Aplica and No Deducible. Only
            // the months are compared, not the years.
            if ((mesInicio.getMonth() == Month.JANUARY) && (mesFin.getMonth() == Month.DECEMBER)) {
                // For example, a range from January 15 to December 1 counts as a full year, so
                // Personales payments stay in the listing.
                filters.add(FilterFactory.not_in("e.deducible", "No Aplica", "No Deducible"));
            } else {
                filters.add(FilterFactory.not_in("e.deducible", "Personales", "No Aplica", "No Deducible"));
            }
        }
        if (aplicaPara != null) {
            filters.add(FilterFactory.eq("e.aplicapara", aplicaPara));
        }
        // Sorting by payment date and then id fixes the output order, because pagosArray is filled
        // in this order.
        List<PagoRealizadoDto> pagos = empresaData.pagoRealizadoDao().search(filters, Order.toList(Order.asc("e.fechapago"), Order.asc("e.id")), -1, -1);
        // xp holds CxP payment ids and vr holds CfdisRecibidos payment ids, both used to load
        // movements. ve holds egreso ids for CfdiRecibido and Factoraje, and vi holds ingreso ids
        // for CfdiEmitido, both used to look up CFDI text.
        List<Integer> xp = new ArrayList<>();
        List<Integer> vr = new ArrayList<>();
        Set<Integer> ve = new HashSet<>();
        Set<Integer> vi = new HashSet<>();
        // Ninguno, Nomina and the depreciation types need no lookup, so they join no list.
        for (PagoRealizadoDto pago : pagos) {
            if ("CxP".equals(pago.getTipoDocumento())) {
                xp.add(pago.getId());
            } else if ("CfdiRecibido".equals(pago.getTipoDocumento()) || "Factoraje".equals(pago.getTipoDocumento())) {
                ve.add(pago.getEgresoId());
            } else if ("CfdiEmitido".equals(pago.getTipoDocumento())) {
                vi.add(pago.getIngresoId());
            } else if ("CfdisRecibidos".equals(pago.getTipoDocumento())) {
                vr.add(pago.getId());
            }
        }
        Map<Integer, String> egrCfdis = new HashMap<>();
        Map<Integer, String> ingCfdis = new HashMap<>();
        List<CuentaPorPagarMovimientoDto> operaciones = new ArrayList<>();
        if (xp.size() > 0) {
            // Only movements whose account has an egreso are kept, so a CxP movement with no
            // received CFDI behind it is dropped.
            List<Filter> filtros = Arrays.asList(
                    FilterFactory.in("e.pagorealizado_id", xp),
                    FilterFactory.notNull("cue.egreso_id")
            );
            operaciones.addAll(empresaData.pagoRealizadoDao().searchWithCuenta(filtros, Order.toList(Order.asc("e.id")), -1, -1));
        }
        if (vr.size() > 0) {
            // The mapper reads by position, so the projection order must stay pago_id, egreso_id,
            // serie, folio, uuid. Because of the left join, a missing egreso leaves the CFDI
            // fields null.
            List<CuentaPorPagarMovimientoDto> list = queryList(Query.select(getQueryContext().getTenant(), "pagorealizadoorigen as e")
                    .setProjection(Projections.createList()
                            .add(Projections.property("e.pago_id"))
                            .add(Projections.property("e.egreso_id"))
                            .add(Projections.property("egr.serie"))
                            .add(Projections.property("egr.folio"))
                            .add(Projections.property("egr.uuid")))
                    .leftJoin("egreso egr", "egr.id", "e.egreso_id")
                    .add(Restrictions.in("e.pago_id", vr)), (rs, rowNum) -> {
                CuentaPorPagarMovimientoDto dto = new CuentaPorPagarMovimientoDto();
                dto.setPagoRealizadoId(rs.getInt(1));
                dto.setCuentaEgresoId(rs.getInt(2));
                dto.setCuentaCfdiSerie(rs.getString(3));
                dto.setCuentaCfdiFolio(rs.getString(4));
                dto.setCuentaCfdiUuid(rs.getString(5));
                return dto;
            });
            operaciones.addAll(list);
        }
        if (ve.size() > 0) {
            // The set is turned into a list for the IN restriction over egreso ids.
            List<Integer> lista = ve.stream().distinct().collect(Collectors.toList());
            queryList(Query.select(getQueryContext().getTenant(), "egreso as e")
                    .setProjection(Projections.createList()
                            .add(Projections.property("e.id"))
                            .add(Projections.property("e.serie"))
                            .add(Projections.property("e.folio"))
                            .add(Projections.property("e.uuid")))
                    .add(Restrictions.in("e.id", lista)), (rs, rowNum) -> {
                // Keys are egreso ids, read back by the CfdiRecibido and Factoraje branches.
                egrCfdis.put(rs.getInt(1), CurrencyUtils.formatCfdiReference(rs.getString(2), rs.getString(3), rs.getString(4)));
                return null;
            });
        }
        if (vi.size() > 0) {
            List<Integer> lista = vi.stream().distinct().collect(Collectors.toList());
            queryList(Query.select(getQueryContext().getTenant(), "ingreso as e")
                    .setProjection(Projections.createList()
                            .add(Projections.property("e.id"))
                            .add(Projections.property("e.serie"))
                            .add(Projections.property("e.folio"))
                            .add(Projections.property("e.uuid")))
                    .add(Restrictions.in("e.id", lista)), (rs, rowNum) -> {
                // Keys are ingreso ids, read back by the CfdiEmitido branch.
                ingCfdis.put(rs.getInt(1), CurrencyUtils.formatCfdiReference(rs.getString(2), rs.getString(3), rs.getString(4)));
                return null;
            });
        }
        // The CxP branch checks this map for its payment id before iterating. The CfdisRecibidos
        // branch reads it directly.
        Map<Integer, List<CuentaPorPagarMovimientoDto>> movimientos = operaciones.stream().collect(Collectors.groupingBy(CuentaPorPagarMovimientoDto::getPagoRealizadoId));
        // Writes the same key set as the collection-side version, so both JSON documents share one
        // tax layout.
        BiConsumer<JSONObject, TaxBreakdown> ordenarImpuestos = (object, tax) -> {
            object.put("isr", tax.impuestoTotal);
            ExtraJsonParser.putAmount(object, "iva16", tax.ivaTrasladado);
            ExtraJsonParser.putAmount(object, "iva8", tax.ivaOcho);
            ExtraJsonParser.putAmount(object, "retisr", tax.isrRetenido);
            ExtraJsonParser.putAmount(object, "retiva", tax.ivaRetenido);
            ExtraJsonParser.putAmount(object, "ieps", tax.iepsTrasladado);
            ExtraJsonParser.putAmount(object, "ish", tax.ishTrasladado);
            ExtraJsonParser.putAmount(object, "otros", tax.otrosImpuestos);
        };
        // A new object is built for each call. d holds the deducible value trimmed, or an empty
        // string when it is null.
        Function<PagoRealizadoDto, JSONObject> ordenarPagos = pago -> new JSONObject()
                .put("i", pago.getId()).put("b", pago.getBeneficiarioNombre()).put("c", pago.getConcepto())
                .put("f", FormatUtils.FullDateTimeFormat.format(pago.getFechaPago()))
                .put("d", StringUtils.trimToEmpty(pago.getDeducible()));
        Map<String, String> codes = CfdiTaxUtils.parseTaxesFromJson(globalData.globalConfiguracionDao().findValue("__229__"));
        JSONArray pagosArray = new JSONArray();
        // A payment whose type matches none of the branches adds no entry.
        for (int i = 0; i < pagos.size(); i++) {
            PagoRealizadoDto pago = pagos.get(i);
            // As with collections, only the total and the two IVA rates are written, and there is
            // no cfdi key.
            if ("Ninguno".equals(pago.getTipoDocumento())) {
                TaxBreakdown tax = new TaxBreakdown(pago.getImpuestosMxn(), codes);
                JSONObject subject = ordenarPagos.apply(pago);
                subject.put("isr", tax.impuestoTotal);
                ExtraJsonParser.putAmount(subject, "iva16", tax.ivaTrasladado);
                ExtraJsonParser.putAmount(subject, "iva8", tax.ivaOcho);
                pagosArray.put(subject);
            } else if ("CxP".equals(pago.getTipoDocumento())) {
                // A CxP with no linked movements still produces one entry. Its "isr" is taxed plus
                // exempt deducted amounts, and it has no tax breakdown.
                if (movimientos.containsKey(pago.getId())) {
                    // The payment's MXN tax JSON is parsed once. getCuentaPagarObject derives each
                    // movement's share from it, and each share becomes one entry with that
                    // movement's cfdi.
                    JSONObject subject = new JSONObject(pago.getImpuestosMxn());
                    for (CuentaPorPagarMovimientoDto mov : movimientos.get(pago.getId())) {
                        JSONObject object = CfdiTaxUtils.getCuentaPagarObject(mov, subject);
                        TaxBreakdown tax = new TaxBreakdown(object, codes);
                        JSONObject rubro = ordenarPagos.apply(pago);
                        rubro.put("cfdi", CurrencyUtils.formatCfdiReference(
                                mov.getCuentaCfdiSerie(), mov.getCuentaCfdiFolio(), mov.getCuentaCfdiUuid()));
                        ordenarImpuestos.accept(rubro, tax);
                        pagosArray.put(rubro);
                    }
                } else {
                    TaxBreakdown tax = new TaxBreakdown(pago.getImpuestosMxn(), codes);
                    JSONObject subject = ordenarPagos.apply(pago);
                    // For example, deducted amounts of 800 taxed and 200 exempt give an isr of
                    // 1,000.
                    subject.put("isr", CurrencyUtils.addAmounts(tax.gravadoDeducido, tax.exentoDeducido));
                    pagosArray.put(subject);
                }
            } else if ("CfdiRecibido".equals(pago.getTipoDocumento()) || "Factoraje".equals(pago.getTipoDocumento())) {
                // Both types reference a received CFDI by egreso id. A missing reference leaves
                // cfdi empty.
                TaxBreakdown tax = new TaxBreakdown(pago.getImpuestosMxn(), codes);
                JSONObject subject = ordenarPagos.apply(pago);
                subject.put("cfdi", egrCfdis.getOrDefault(pago.getEgresoId(), ""));
                ordenarImpuestos.accept(subject, tax);
                pagosArray.put(subject);
            } else if ("CfdisRecibidos".equals(pago.getTipoDocumento())) {
                // Expands into one entry per origin row from pagorealizadoorigen, with the tax
                // share derived as in the CxP branch.
                JSONObject subject = new JSONObject(pago.getImpuestosMxn());
                for (CuentaPorPagarMovimientoDto mov : movimientos.get(pago.getId())) {
                    JSONObject object = CfdiTaxUtils.getCuentaPagarObject(mov, subject);
                    TaxBreakdown tax = new TaxBreakdown(object, codes);
                    JSONObject rubro = ordenarPagos.apply(pago);
                    rubro.put("cfdi", CurrencyUtils.formatCfdiReference(
                            mov.getCuentaCfdiSerie(), mov.getCuentaCfdiFolio(), mov.getCuentaCfdiUuid()));
                    ordenarImpuestos.accept(rubro, tax);
                    pagosArray.put(rubro);
                }
            } else if ("CfdiEmitido".equals(pago.getTipoDocumento())) {
                // Here a payment is tied to an issued CFDI, so the cfdi text comes from the
                // ingreso map.
                TaxBreakdown tax = new TaxBreakdown(pago.getImpuestosMxn(), codes);
                JSONObject subject = ordenarPagos.apply(pago);
                subject.put("cfdi", ingCfdis.getOrDefault(pago.getIngresoId(), ""));
                ordenarImpuestos.accept(subject, tax);
                pagosArray.put(subject);
            } else if ("Nomina".equals(pago.getTipoDocumento())) {
                TaxBreakdown tax = new TaxBreakdown(pago.getImpuestosMxn(), codes);
                JSONObject subject = ordenarPagos.apply(pago);
                // For payroll, "isr" holds taxed plus exempt deducted amounts, with no other tax
                // keys.
                subject.put("isr", CurrencyUtils.addAmounts(tax.gravadoDeducido, tax.exentoDeducido));
                pagosArray.put(subject);
            } else if ("Depreciacion".equals(pago.getTipoDocumento()) || "DedInmediata".equals(pago.getTipoDocumento())
                    || "DedInmediataAct".equals(pago.getTipoDocumento())) {
                // This is called on the payment before its MXN taxes are read for the breakdown.
                // Keep that order.
                CurrencyUtils.registerDepreciation(pago);
                // The breakdown is built only after registerDepreciation has run on the same DTO.
                // Only isr is written, with no cfdi and no other tax keys.
                TaxBreakdown tax = new TaxBreakdown(pago.getImpuestosMxn(), codes);
                JSONObject subject = ordenarPagos.apply(pago);
                subject.put("isr", tax.impuestoTotal);
                pagosArray.put(subject);
            }
        }
        // The tenant id doubles as the company id, as in getBalanceJson.
        EmpresaDto empresa = globalData.globalEmpresaDao().findById(getQueryContext().getTenant());
        JSONObject result = new JSONObject();
        result.put("empresa", empresa.getNombre());
        result.put("rfc", empresa.getRfc());
        result.put("pagos", pagosArray);
        return result;
    }

    /**
     * Builds a bank statement for one of the company's own accounts. The opening balance covers
     * everything before desde. The movements dated from desde to hasta are sorted and given
     * running balances. The totals and rows are then filled into the MovimientosBancarios
     * template.
     */
    @Override
    public JasperPrint printAgingReport(int cuentaId, LocalDateTime desde, LocalDateTime hasta) {
        // A missing account fails the next assertion. Spring's Assert throws
        // IllegalArgumentException with the given message, so no query runs after a failed check.
        CuentaBancariaDto cuenta = empresaData.cuentaBancariaDao().findById(FilterBuilder.filterById(cuentaId));
        Assert.notNull(cuenta, "La cuenta bancaria no existe con el id proporcionado");
        // A persona id of 0 marks an account that belongs to the company itself, not to a third
        // party.
        Assert.isTrue(cuenta.getPersonaId() == 0, "La cuenta no es propia");
        Assert.notNull(cuenta.getSaldoInicial(), "La cuenta no tiene un saldo inicial");
        Assert.notNull(cuenta.getMoneda(), "La cuenta no tiene asignada una moneda");

        // Obtención de operaciones previos al periodo para cálculos
        BigDecimal cobros = queryBigDecimal(Query.select(getQueryContext().getTenant(), "cobrorealizado as e")
                .setProjection(Projections.sum("e.monto"))
                .add(Restrictions.eq("e.cuentareceptor_id", cuenta.getId()))
                .add(Restrictions.eq("e.moneda", cuenta.getMoneda()))
                .add(Restrictions.lt("e.fechapago", desde)));
        // Sums the payments made from this account, in its currency, before desde. Together with
        // the collection sum it sets the opening balance.
        BigDecimal pagos = queryBigDecimal(Query.select(getQueryContext().getTenant(), "pagorealizado as e")
                .setProjection(Projections.sum("e.monto"))
                .add(Restrictions.eq("e.cuentaemisor_id", cuenta.getId()))
                .add(Restrictions.eq("e.moneda", cuenta.getMoneda()))
                .add(Restrictions.lt("e.fechapago", desde)));
        // For example, an initial balance of 1,000, earlier collections of 500 and earlier
        // payments of 300 give an opening balance of 1,200. Before desde, factoraje collections
        // and payments are both summed gross, which nets to the same figure as the per-movement
        // netting done for the period.
        BigDecimal saldoInicial = CurrencyUtils.subtractAmounts(
                CurrencyUtils.addAmounts(NumericUtils.safeBg(cuenta.getSaldoInicial()), cobros), pagos);
        // Factoraje payments are collected here as a side effect of the filter below. The payment
        // stream must be fully collected before the collection stream at 586 runs, because the
        // collection mapper reads this map. Reordering or merging the two streams would make every
        // factoraje collection throw.
        HashMap<Integer, PagoRealizadoDto> mapPagosFactoraje = new HashMap<>();

        // Movimientos posteriores al inicial
        List<MovimientoBancarioDto> movimientos = empresaData.pagoRealizadoDao().search(Arrays.asList(
                FilterFactory.eq("e.cuentaemisor_id", cuenta.getId()),
                FilterFactory.between("e.fechapago", desde, hasta)
        ), null, -1, -1).stream().filter(pago -> {
            // Factoraje payments never appear as withdrawals. Each is keyed by its egreso id and
            // later netted against the collection that shares that egreso id, so the statement
            // shows one net deposit.
            if ("Factoraje".equals(pago.getTipoDocumento())) {
                // A second factoraje payment with the same egreso id replaces the first in the
                // map, so only the last one seen is netted.
                mapPagosFactoraje.put(pago.getEgresoId(), pago);
                return false;
            }
            return true;
        }).map(pago -> {
            // Only payments that passed the filter are mapped. Each becomes a withdrawal movement.
            MovimientoBancarioDto dto = new MovimientoBancarioDto();
            dto.setId(pago.getId());
            dto.setFecha(pago.getFechaPago());
            dto.setConcepto(pago.getConcepto());
            dto.setFormaPago(pago.getFormaPago());
            dto.setAcumded(pago.getDeducible());
            // A null deposit is what marks this movement as a withdrawal in the balance loop.
            // Setting it would make the loop treat the row as a deposit.
            dto.setDeposito(null);
            dto.setRetiro(pago.getMonto());
            dto.setSaldo(null);
            dto.setPolizaId(pago.getPolizaId());
            dto.setPoliza(pago.getPoliza());
            dto.setComentarios(pago.getComentarios());
            return dto;
        }).collect(Collectors.toList());
        movimientos.addAll(empresaData.cobroRealizadoDao().search(Arrays.asList(
                FilterFactory.eq("e.cuentareceptor_id", cuenta.getId()),
                FilterFactory.between("e.fechapago", desde, hasta)
        ), null, -1, -1).stream().map(e -> {
            MovimientoBancarioDto dto = new MovimientoBancarioDto();
            dto.setId(e.getId());
            dto.setFecha(e.getFechaPago());
            dto.setConcepto(e.getConcepto());
            dto.setFormaPago(e.getFormaPago());
            dto.setAcumded(e.getAcumulable());
            // Every collection starts as a deposit of its full amount. Only factoraje collections
            // are reduced below.
            dto.setDeposito(e.getMonto());
            dto.setRetiro(null);
            dto.setSaldo(null);
            dto.setPolizaId(e.getPolizaId());
            dto.setPoliza(e.getPoliza());
            dto.setComentarios(e.getComentarios());
            // Validando si el cobro corresponde a un factoraje, considerar el egreso por factoraje
            if ("Factoraje".equals(e.getTipoDocumento())) {
                // A factoraje collection needs a factoraje payment with the same egreso id, from
                // this account and inside the same date range. If that payment is missing, the
                // whole report fails rather than showing the gross amount.
                if (!mapPagosFactoraje.containsKey(e.getEgresoId())) {
                    throw new RuntimeException("El cobro por factoraje no tiene asignado si egreso por factoraje a la cuenta de banco, editelo para que se asigne");
                }
                // Se resta del deposito el monto del egreso factoraje
                dto.setDeposito(CurrencyUtils.subtractAmounts(dto.getDeposito(), mapPagosFactoraje.get(e.getEgresoId()).getMonto()));
            }
            // For example, a factoraje collection of 10,000 whose matching payment is 1,500 shows
            // a deposit of 8,500. The 1,500 payment never appears as a withdrawal.
            return dto;
        }).collect(Collectors.toList()));
        // Movements are ordered by date, then by concept, so the running balance follows the
        // calendar.
        List<MovimientoBancarioDto> movimientosPeriodo = movimientos.stream()
                .sorted((o1, o2) -> {
                    // Stream.sorted is stable for ordered streams. Rows with equal date and
                    // concept keep their insertion order, so payments come before collections.
                    int result = o1.getFecha().compareTo(o2.getFecha());
                    if (result == 0) {
                        result = o1.getConcepto().compareTo(o2.getConcepto());
                    }
                    return result;
                }).collect(Collectors.toList());
        // The running balance starts from the opening balance. Both totals start at zero and cover
        // only the period's movements.
        BigDecimal saldoActual = saldoInicial;
        BigDecimal depositos = NumericUtils.ZERO;
        BigDecimal retiros = NumericUtils.ZERO;
        // A non-null deposit means a collection, and anything else is a withdrawal. Each movement
        // stores the balance after it is applied.
        for (MovimientoBancarioDto mov : movimientosPeriodo) {
            if (mov.getDeposito() != null) {
                // For example, an opening balance of 1,200 followed by a 300 deposit and a 200
                // withdrawal gives row balances of 1,500 and 1,300, total deposits of 300 and
                // total withdrawals of 200.
                mov.setSaldo(saldoActual = CurrencyUtils.addAmounts(saldoActual, mov.getDeposito()));
                depositos = CurrencyUtils.addAmounts(depositos, mov.getDeposito());
            } else {
                mov.setSaldo(saldoActual = CurrencyUtils.subtractAmounts(saldoActual, mov.getRetiro()));
                retiros = CurrencyUtils.addAmounts(retiros, mov.getRetiro());
            }
        }
        EmpresaDto empresa = globalData.globalEmpresaDao().findById(getQueryContext().getTenant());
        // These parameter names must match the ones the template declares. The sorted list is what
        // the report iterates over.
        Map<String, Object> params = new HashMap<>();
        params.put("persona", empresa.getNombre());
        params.put("rfc", empresa.getRfc());
        params.put("desde", LocalDateUtils.fromLocalDateTime(desde));
        params.put("hasta", LocalDateUtils.fromLocalDateTime(hasta));
        params.put("saldoInicial", saldoInicial);
        params.put("totalDepositos", depositos);
        params.put("totalRetiros", retiros);
        params.put("saldoActual", saldoActual);
        params.put("movimientos", movimientosPeriodo);
        // The report template is resolved relative to the working directory.
        return fillReport(new File("data/global/reportes/", "MovimientosBancarios.jasper"), params);
    }

    /**
     * Returns twelve rows, January through December. Each row holds an opening balance, inflows,
     * outflows and a closing balance for one of the company's own accounts in its currency.
     */
    @Override
    public List<SaldoDtoSupport> getBalances(int cuentaId, int year) {
        // These are the same account checks as in printAgingReport, and they fail with
        // IllegalArgumentException before any query runs.
        CuentaBancariaDto cuenta = empresaData.cuentaBancariaDao().findById(FilterBuilder.filterById(cuentaId));
        Assert.notNull(cuenta, "La cuenta bancaria no existe con el id proporcionado");
        Assert.isTrue(cuenta.getPersonaId() == 0, "La cuenta no es propia");
        Assert.notNull(cuenta.getSaldoInicial(), "La cuenta no tiene un saldo inicial");
        Assert.notNull(cuenta.getMoneda(), "La cuenta no tiene asignada una moneda");
        // Years before 2010 are rejected.
        Assert.isTrue(year >= 2010, "El año es inválido");
        // inicio is January 1 at midnight. Both queries below cover the account's whole history up
        // to fin, and bucket every row by month.
        LocalDateTime inicio = LocalDate.of(year, Month.JANUARY, 1).atStartOfDay();
        // The year ends one second before the next January 1.
        LocalDateTime fin = inicio.plusYears(1).minusSeconds(1);

        // Suma de cobros del periodo
        List<Object[]> cobros = queryList(Query.select(getQueryContext().getTenant(), "cobrorealizado as e")
                .setProjection(Projections.createList()
                        .add(Projections.free("case when e.fechapago < ? then 0 else date_part('month', e.fechapago) end", "mes", inicio))
                        .add(Projections.sum("e.monto", "monto")))
                .add(Restrictions.eq("e.cuentareceptor_id", cuenta.getId()))
                .add(Restrictions.eq("e.moneda", cuenta.getMoneda()))
                .add(Restrictions.lt("e.fechapago", fin))
                .addGroupBy("mes"), (rs, rowNum) -> new Object[]{rs.getInt(1), rs.getBigDecimal(2)});
        // Suma de pagos del periodo
        List<Object[]> pagos = queryList(Query.select(getQueryContext().getTenant(), "pagorealizado as e")
                .setProjection(Projections.createList()
                        .add(Projections.free("case when e.fechapago < ? then 0 else date_part('month', e.fechapago) end", "mes", inicio))
                        .add(Projections.free("sum(case when e.tipodocumento = 'Factoraje' then e.monto else 0 end)", "factorajeMonto"))
                        .add(Projections.free("sum(case when e.tipodocumento = 'Factoraje' then 0 else e.monto end)", "restoMonto")))
                .add(Restrictions.eq("e.cuentaemisor_id", cuenta.getId()))
                .add(Restrictions.eq("e.moneda", cuenta.getMoneda()))
                .add(Restrictions.lt("e.fechapago", fin))
                .addGroupBy("mes"), (rs, rowNum) -> new Object[]{rs.getInt(1), rs.getBigDecimal(2), rs.getBigDecimal(3)});

        // Keys are unique because both queries group by mes, so toMap cannot hit a duplicate key.
        Map<Integer, BigDecimal> cobrosMap = cobros.stream().collect(Collectors.toMap(objects -> (Integer) objects[0], objects -> (BigDecimal) objects[1]));
        // Each value pairs the factoraje sum (left) with the sum of every other payment type
        // (right), matching the two case columns of the payment query.
        Map<Integer, Pair<BigDecimal, BigDecimal>> pagosMap = pagos.stream().collect(Collectors.toMap(objects -> (Integer) objects[0], objects -> Pair.of((BigDecimal) objects[1], (BigDecimal) objects[2])));

        // Pagos previos al periodo (mes 0)
        Pair<BigDecimal, BigDecimal> zero = Pair.of(NumericUtils.ZERO, NumericUtils.ZERO);
        // Key 0 collects every row dated before inicio, since the case expression maps those rows
        // to 0. Keys 1 to 12 are the months of the requested year. Both sides of the month-0 pair
        // are subtracted to reach the opening balance.
        Pair<BigDecimal, BigDecimal> previos = pagosMap.getOrDefault(0, zero);
        // Saldo inicial del periodo
        BigDecimal saldoInicial = CurrencyUtils.subtractAmounts(
                CurrencyUtils.addAmounts(NumericUtils.safeBg(cuenta.getSaldoInicial()), cobrosMap.getOrDefault(0, NumericUtils.ZERO)),
                previos.getLeft(), previos.getRight()
        );

        // saldoActual carries each month's closing balance into the next month's opening balance.
        List<SaldoDtoSupport> saldos = new ArrayList<>();
        BigDecimal saldoActual = saldoInicial;
        for (int month = Month.JANUARY.getValue(); month <= Month.DECEMBER.getValue(); month++) {
            Pair<BigDecimal, BigDecimal> pagosMes = pagosMap.getOrDefault(month, zero);
            // The month name comes from MonthNames. The third constructor argument is left null.
            SaldoDtoSupport dto = new SaldoDtoSupport(month, MonthNames.getName(Month.of(month)), null);
            dto.setSaldoInicial(saldoActual);
            // Cobros menos pagos por factoraje
            dto.setEntradas(CurrencyUtils.subtractAmounts(cobrosMap.getOrDefault(month, NumericUtils.ZERO), pagosMes.getLeft()));
            // Only non-factoraje payments count as outflows. Factoraje payments are subtracted
            // from inflows instead, so they net against collections.
            dto.setSalidas(pagosMes.getRight());
            // For example, an opening balance of 5,000 with collections of 2,000, a factoraje
            // payment of 300 and other payments of 1,200 gives inflows of 1,700, outflows of 1,200
            // and a closing balance of 5,500.
            dto.setSaldoActual(CurrencyUtils.subtractAmounts(CurrencyUtils.addAmounts(dto.getSaldoInicial(), dto.getEntradas()), dto.getSalidas()));
            // Each month's closing balance becomes the next month's opening balance. A month with
            // no rows gets zero inflows and outflows and simply carries the balance forward.
            saldoActual = dto.getSaldoActual();
            saldos.add(dto);
        }
        // The list always holds twelve entries in month order, including months with no activity.
        return saldos;
    }
}
