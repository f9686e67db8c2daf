/*
 * Builds bank and receivables reports for the company whose schema the connection provider
 * supplies: receivables aging grouped by client or by agent, a per-client aging detail, JSON
 * listings of collections and of payments with their tax breakdowns, a printed ledger of one bank
 * account with running balances, and a yearly month-by-month balance comparison. Each method
 * queries that schema through the company DAOs or through queries it builds, then maps rows into
 * DTOs or JSON. The two JSON listings make two passes: first they sort record ids by document
 * type, then fetch linked movements and CFDI labels in batched IN queries, then walk the records
 * again in their original order. No mutable state is kept between calls.
 */
package com.belnovio.cofac.bancos.movimiento.servicio;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.util2.VentaJsonUtils;
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.support.AntiguedadSaldosDto;
import com.belnovio.cofac.dto.empresa.bancos.support.MovimientoBancarioDto;
import com.belnovio.cofac.dto.empresa.contabilidad.support.CentradoMovimientosBancariosDto;
import com.belnovio.cofac.dto.empresa.ventas.support.SaldoDtoSupport;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.ledger.LedgerReportService;
import com.belnovio.cofac.dao.ReportFillerBase;
import com.belnovio.cofac.payroll.ledger.taxes.TaxAmounts;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.util.CodeConstants;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.DateUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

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
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.util.Assert;

/**
 * Runs its queries through the base class helpers queryList, queryBigDecimal and fillReport, and
 * implements the LedgerReportService operations it overrides.
 */
public class ReporteBancario
extends ReportFillerBase
implements LedgerReportService {
    /**
     * Global DAOs: company lookup by schema, for name and RFC, and the global configuration that
     * holds the tax-name map.
     */
    @Autowired
    protected GlobalDataContext globalContext;
    /**
     * Per-company DAOs for bank accounts, collections, payments and configuration.
     */
    @Autowired
    private EmpresaDataContext empresaContext;

    /**
     * pattern 1 yields one row per client, with client number, name, agent, credit limit and
     * credit days. Any other value yields one row per agent. businessTax is the currency every
     * receivable must match.
     */
    @Override
    public List<AntiguedadSaldosDto> buildAgingReport(int pattern, boolean originalBusinessTax, String businessTax) {
        // The three cutoffs are 30, 60 and 90 days before the JVM clock. The SQL compares them
        // against the database's now(). A due date 45 days ago is after moduleInterest (60 days)
        // and at or before businessName (30 days), so its balance falls in periodoDos.
        Timestamp businessName = Timestamp.valueOf(LocalDateTime.now().minusDays(30L));
        Timestamp moduleInterest = Timestamp.valueOf(LocalDateTime.now().minusDays(60L));
        Timestamp empresaNombre = Timestamp.valueOf(LocalDateTime.now().minusDays(90L));
        RowMapper rowMapper = null;
        Query query = null;
        // Both branches must set query and rowMapper, because the single queryList call at the end
        // uses whichever pair was chosen.
        if (pattern == 1) {
            // The inner query gives one row per open receivable (status Por Cobrar or Abonada).
            // Each row carries its unpaid amount, total minus pagado, and a due date of fecha plus
            // the client's credit days. The outer query sums these per client into buckets: not
            // yet due when the due date is after now, then up to 30, 30 to 60, 60 to 90 and more
            // than 90 days overdue. In each bucket the lower bound is exclusive and the upper
            // bound inclusive. If a client has no credit days, the due date is null, so the
            // balance counts in saldo but in no bucket.
            query = Query.select(Query.select(this.getConnectionProvider().getSchema(), "cuentaporcobrar as e").setProjection(Projections.createList().add(Projections.property("c.numerocliente", "subNumero")).add(Projections.property("c.nombre", "subCliente")).add(Projections.sql("coalesce(a.alias, '<Sin Agente>')", "subAgente")).add(Projections.property("c.clientelimitecredito", "subCredito")).add(Projections.property("c.clientediascredito", "subDias")).add(Projections.sql("e.total-e.pagado", "subSaldo")).add(Projections.sql("e.fecha + cast(c.clientediascredito || ' day' as interval)", "subLimite"))).leftJoin("persona as c", "c.id", "e.cliente_id").leftJoin("ingreso as i", "i.id", "e.ingreso_id").leftJoin("agenteventas as a", "a.id", "c.agenteventas_id").leftJoin("venta as v", "v.id", "e.venta_id").add(Restrictions.in("e.status", new Object[]{"Por Cobrar", "Abonada"})).add(Restrictions.eq("e.moneda", businessTax)), "cxc").setProjection(Projections.createList().add(Projections.property("cxc.subNumero", "numero")).add(Projections.property("cxc.subCliente", "cliente")).add(Projections.property("cxc.subAgente", "agente")).add(Projections.property("cxc.subCredito", "credito")).add(Projections.property("cxc.subDias", "dias")).add(Projections.property("sum(cxc.subSaldo)", "saldo")).add(Projections.sql("sum(case when cxc.subLimite > now() then cxc.subSaldo else 0 end)", "noVencido")).add(Projections.sql("sum(case when cxc.subLimite > ? and cxc.subLimite <= now() then cxc.subSaldo else 0 end)", "periodoUno", new Object[]{businessName})).add(Projections.sql("sum(case when cxc.subLimite > ? and cxc.subLimite <= ? then cxc.subSaldo else 0 end)", "periodoDos", new Object[]{moduleInterest, businessName})).add(Projections.sql("sum(case when cxc.subLimite > ? and cxc.subLimite <= ? then cxc.subSaldo else 0 end)", "periodoTres", new Object[]{empresaNombre, moduleInterest})).add(Projections.sql("sum(case when cxc.subLimite <= ? then cxc.subSaldo else 0 end)", "periodoCuatro", new Object[]{empresaNombre}))).addGroupBy("cxc.subNumero").addGroupBy("cxc.subCliente").addGroupBy("cxc.subAgente").addGroupBy("cxc.subCredito").addGroupBy("cxc.subDias").sortAsc("cxc.subNumero").sortAsc("cxc.subCliente");
            // Columns are read by the aliases the outer projection gives them, so a renamed alias
            // must be changed in both places.
            rowMapper = (resultSet, rowNum) -> {
                AntiguedadSaldosDto calidad = new AntiguedadSaldosDto();
                calidad.setNumero(resultSet.getString("numero"));
                calidad.setCliente(resultSet.getString("cliente"));
                calidad.setAgente(resultSet.getString("agente"));
                calidad.setCredito(resultSet.getBigDecimal("credito"));
                calidad.setDiasCredito(resultSet.getInt("dias"));
                calidad.setSaldo(resultSet.getBigDecimal("saldo"));
                calidad.setNoVencido(resultSet.getBigDecimal("noVencido"));
                calidad.setPeriodoUno(resultSet.getBigDecimal("periodoUno"));
                calidad.setPeriodoDos(resultSet.getBigDecimal("periodoDos"));
                calidad.setPeriodoTres(resultSet.getBigDecimal("periodoTres"));
                calidad.setPeriodoCuatro(resultSet.getBigDecimal("periodoCuatro"));
                return calidad;
            };
        } else {
            // Groups only by agent. The agent comes from the ingreso's sales agent, not the
            // client's as in the other branch, then falls back to the sale's cashier and last to
            // '<Sin Agente>'. The bucket bounds are the same as in the per-client branch.
            query = Query.select(Query.select(this.getConnectionProvider().getSchema(), "cuentaporcobrar as e").setProjection(Projections.createList().add(Projections.sql("coalesce(a.alias, v.cajero, '<Sin Agente>')", "subAgente")).add(Projections.sql("e.total-e.pagado", "subSaldo")).add(Projections.sql("e.fecha + cast(c.clientediascredito || ' day' as interval)", "subLimite"))).leftJoin("persona as c", "c.id", "e.cliente_id").leftJoin("ingreso as i", "i.id", "e.ingreso_id").leftJoin("agenteventas as a", "a.id", "i.agenteventas_id").leftJoin("venta as v", "v.id", "e.venta_id").add(Restrictions.in("e.status", new Object[]{"Por Cobrar", "Abonada"})).add(Restrictions.eq("e.moneda", businessTax)), "cxc").setProjection(Projections.createList().add(Projections.property("cxc.subAgente", "agente")).add(Projections.property("sum(cxc.subSaldo)", "saldo")).add(Projections.sql("sum(case when cxc.subLimite > now() then cxc.subSaldo else 0 end)", "noVencido")).add(Projections.sql("sum(case when cxc.subLimite > ? and cxc.subLimite <= now() then cxc.subSaldo else 0 end)", "periodoUno", new Object[]{businessName})).add(Projections.sql("sum(case when cxc.subLimite > ? and cxc.subLimite <= ? then cxc.subSaldo else 0 end)", "periodoDos", new Object[]{moduleInterest, businessName})).add(Projections.sql("sum(case when cxc.subLimite > ? and cxc.subLimite <= ? then cxc.subSaldo else 0 end)", "periodoTres", new Object[]{empresaNombre, moduleInterest})).add(Projections.sql("sum(case when cxc.subLimite <= ? then cxc.subSaldo else 0 end)", "periodoCuatro", new Object[]{empresaNombre}))).addGroupBy("cxc.subAgente").sortAsc("cxc.subAgente");
            // Only the agent and the amount fields are filled. Client number, name, credit and
            // days stay unset in agent rows.
            rowMapper = (resultSet, rowNum) -> {
                AntiguedadSaldosDto anisotropy = new AntiguedadSaldosDto();
                anisotropy.setAgente(resultSet.getString("agente"));
                anisotropy.setSaldo(resultSet.getBigDecimal("saldo"));
                anisotropy.setNoVencido(resultSet.getBigDecimal("noVencido"));
                anisotropy.setPeriodoUno(resultSet.getBigDecimal("periodoUno"));
                anisotropy.setPeriodoDos(resultSet.getBigDecimal("periodoDos"));
                anisotropy.setPeriodoTres(resultSet.getBigDecimal("periodoTres"));
                anisotropy.setPeriodoCuatro(resultSet.getBigDecimal("periodoCuatro"));
                return anisotropy;
            };
        }
        // Returns one DTO per grouped row, ordered as the query sorts: by client number and name,
        // or by agent.
        return this.queryList(query, rowMapper);
    }

    /**
     * Lists each open receivable of one client in the given currency, without grouping. Each row
     * puts its whole balance in the one bucket its due date falls into and zero in the others.
     */
    @Override
    public List<AntiguedadSaldosDto> buildAgingByDate(int clienteId, String moneda, Date hasta) {
        Query query;
        // Same 30/60/90-day cutoffs as buildAgingReport, so both reports bucket a receivable alike
        // when run at the same moment.
        Timestamp from30 = Timestamp.valueOf(LocalDateTime.now().minusDays(30L));
        Timestamp from60 = Timestamp.valueOf(LocalDateTime.now().minusDays(60L));
        Timestamp from90 = Timestamp.valueOf(LocalDateTime.now().minusDays(90L));
        // dias is the day field of the interval from the due date to now, formatted as text and
        // read back as an int. For a due date 45 days and 3 hours ago it gives 45. Rows are sorted
        // by due date ascending.
        query = Query.select(Query.select(this.getConnectionProvider().getSchema(), "cuentaporcobrar as e").setProjection(Projections.createList().add(Projections.property("e.fecha", "subFecha")).add(Projections.property("e.concepto", "subConcepto")).add(Projections.property("e.total", "subTotal")).add(Projections.sql("e.total-e.pagado", "subSaldo")).add(Projections.sql("e.fecha + cast(c.clientediascredito || ' day' as interval)", "subLimite"))).leftJoin("persona as c", "c.id", "e.cliente_id").add(Restrictions.eq("e.cliente_id", clienteId)).add(Restrictions.in("e.status", new Object[]{"Por Cobrar", "Abonada"})).add(Restrictions.eq("e.moneda", moneda)), "cxc").setProjection(Projections.createList().add(Projections.property("cxc.subFecha", "fecha")).add(Projections.property("cxc.subLimite", "limite")).add(Projections.sql("to_char(now() - cxc.subLimite, 'DD')", "dias")).add(Projections.property("cxc.subConcepto", "concepto")).add(Projections.property("cxc.subTotal", "total")).add(Projections.property("cxc.subSaldo", "saldo")).add(Projections.sql("case when cxc.subLimite > now() then cxc.subSaldo else 0 end", "noVencido")).add(Projections.sql("case when cxc.subLimite > ? and cxc.subLimite <= now() then cxc.subSaldo else 0 end", "periodoUno", new Object[]{from30})).add(Projections.sql("case when cxc.subLimite > ? and cxc.subLimite <= ? then cxc.subSaldo else 0 end", "periodoDos", new Object[]{from60, from30})).add(Projections.sql("case when cxc.subLimite > ? and cxc.subLimite <= ? then cxc.subSaldo else 0 end", "periodoTres", new Object[]{from90, from60})).add(Projections.sql("case when cxc.subLimite <= ? then cxc.subSaldo else 0 end", "periodoCuatro", new Object[]{from90}))).sortAsc("cxc.subLimite");
        // With a null hasta there is no bound on the due date, and every open receivable of the
        // client is listed.
        if (hasta != null) {
            // The bound applies to the outer query's computed due date, so receivables due after
            // the end of hasta's day are left out.
            query.add(Restrictions.le("cxc.subLimite", DateUtils.dateEndDay(hasta)));
        }
        // The DTO's fields are reused: the concept goes into cliente, the receivable total into
        // credito and the overdue day count into diasCredito. Report code reading these rows must
        // expect that mapping.
        return this.queryList(query, (resultSet, rowNum) -> {
            AntiguedadSaldosDto spatialRelation = new AntiguedadSaldosDto();
            spatialRelation.setFecha(resultSet.getTimestamp("fecha"));
            spatialRelation.setLimite(resultSet.getTimestamp("limite"));
            spatialRelation.setDiasCredito(resultSet.getInt("dias"));
            spatialRelation.setCliente(resultSet.getString("concepto"));
            spatialRelation.setCredito(resultSet.getBigDecimal("total"));
            spatialRelation.setSaldo(resultSet.getBigDecimal("saldo"));
            spatialRelation.setNoVencido(resultSet.getBigDecimal("noVencido"));
            spatialRelation.setPeriodoUno(resultSet.getBigDecimal("periodoUno"));
            spatialRelation.setPeriodoDos(resultSet.getBigDecimal("periodoDos"));
            spatialRelation.setPeriodoTres(resultSet.getBigDecimal("periodoTres"));
            spatialRelation.setPeriodoCuatro(resultSet.getBigDecimal("periodoCuatro"));
            return spatialRelation;
        });
    }

    /**
     * Lists collections paid between desde and hasta as JSON of the form {empresa, rfc, cobros}.
     * createBy drops collections whose acumulable is No Aplica. A non-null tipoDocumento keeps
     * only that aplicapara. A collection can become zero, one or several rows, depending on its
     * document type.
     */
    @Override
    public JSONObject buildJsonReport(String tipoDocumento, Date desde, Date hasta, boolean createBy) {
        List filtro = CollectionUtils.toList(FilterFactory.bw("e.fechapago", desde, hasta));
        if (createBy) {
            filtro.add(FilterFactory.notEq("e.acumulable", "No Aplica"));
        }
        if (tipoDocumento != null) {
            filtro.add(FilterFactory.eq("e.aplicapara", tipoDocumento));
        }
        // Ordering by payment date and then id fixes the row order of the final array, because the
        // second pass walks this same list.
        List<CobroRealizadoDto> all = this.empresaContext.cobroRealizadoDao().findPage(filtro, CollectionUtils.toList(Order.asc("e.fechapago"), Order.asc("e.id")), -1, -1);
        // object holds ids of CxC and Factoraje collections, deletedAt holds ids of CfdisEmitidos
        // collections, suiteCargas holds the ingreso ids of CfdiEmitido ones and emailSiteId holds
        // the egreso ids of CfdiRecibido ones.
        List object = new ArrayList();
        List deletedAt = new ArrayList();
        Set suiteCargas = new HashSet();
        Set emailSiteId = new HashSet();
        // The first pass only collects the keys needed for the batched lookups. Ninguno and any
        // other type need no lookup and are skipped here.
        for (int meritos = 0; meritos < all.size(); ++meritos) {
            CobroRealizadoDto enable = all.get(meritos);
            if ("CxC".equals(enable.getTipoDocumento()) || "Factoraje".equals(enable.getTipoDocumento())) {
                object.add(enable.getId());
                continue;
            }
            if ("CfdiEmitido".equals(enable.getTipoDocumento())) {
                suiteCargas.add(enable.getIngresoId());
                continue;
            }
            if ("CfdiRecibido".equals(enable.getTipoDocumento())) {
                emailSiteId.add(enable.getEgresoId());
                continue;
            }
            if (!"CfdisEmitidos".equals(enable.getTipoDocumento())) continue;
            deletedAt.add(enable.getId());
        }
        // titulo maps an ingreso id to its document label and valor maps an egreso id to its
        // label. factorId gathers the receivable movements of every multi-document collection.
        HashMap titulo = new HashMap();
        HashMap valor = new HashMap();
        List<CuentaPorCobrarMovimientoDto> factorId = new ArrayList<CuentaPorCobrarMovimientoDto>();
        // Each lookup is guarded by a size check, so no IN query is built from an empty list.
        if (object.size() > 0) {
            // Only movements whose receivable is linked to an ingreso are fetched, because each
            // row needs that document's series, folio and UUID.
            List vinculos = CollectionUtils.toList(FilterFactory.in("e.cobrorealizado_id", object), FilterFactory.notNull("cue.ingreso_id"));
            factorId.addAll(this.empresaContext.cobroRealizadoDao().findCollectionMovements(vinculos, CollectionUtils.toList(Order.asc("e.id")), -1, -1));
        }
        if (deletedAt.size() > 0) {
            // For CfdisEmitidos the origin table links a collection to each of its ingresos.
            // Columns are read by position, in projection order: collection id, ingreso id, serie,
            // folio, uuid.
            factorId.addAll(this.queryList(Query.select(this.getConnectionProvider().getSchema(), "cobrorealizadoorigen as e").setProjection(Projections.createList().add(Projections.property("e.cobro_id")).add(Projections.property("e.ingreso_id")).add(Projections.property("ing.serie")).add(Projections.property("ing.folio")).add(Projections.property("ing.uuid"))).leftJoin("ingreso as ing", "ing.id", "e.ingreso_id").add(Restrictions.in("e.cobro_id", deletedAt)), (resultSet, rowNum) -> {
                CuentaPorCobrarMovimientoDto amount = new CuentaPorCobrarMovimientoDto();
                amount.setCobroRealizadoId(resultSet.getInt(1));
                amount.setCuentaIngresoId(resultSet.getInt(2));
                amount.setCuentaIngresoSerie(resultSet.getString(3));
                amount.setCuentaIngresoFolio(resultSet.getString(4));
                amount.setCuentaIngresoUuid(resultSet.getString(5));
                return amount;
            }));
        }
        if (suiteCargas.size() > 0) {
            // Turns the id set into a list for the IN restriction.
            List apacheRat = (List) suiteCargas.stream().distinct().collect(Collectors.toList());
            // The mapper fills titulo as a side effect and returns null, so the list queryList
            // returns is ignored.
            this.queryList(Query.select(this.getConnectionProvider().getSchema(), "ingreso as e").setProjection(Projections.createList().add(Projections.property("e.id")).add(Projections.property("e.serie")).add(Projections.property("e.folio")).add(Projections.property("e.uuid"))).add(Restrictions.in("e.id", apacheRat)), (resultSet, rowNum) -> {
                titulo.put(resultSet.getInt(1), CfdiReportUtils.buildDocumentLabel(resultSet.getString(2), resultSet.getString(3), resultSet.getString(4)));
                return null;
            });
        }
        if (emailSiteId.size() > 0) {
            List apacheRat = (List) emailSiteId.stream().distinct().collect(Collectors.toList());
            this.queryList(Query.select(this.getConnectionProvider().getSchema(), "egreso as e").setProjection(Projections.createList().add(Projections.property("e.id")).add(Projections.property("e.serie")).add(Projections.property("e.folio")).add(Projections.property("e.uuid"))).add(Restrictions.in("e.id", apacheRat)), (resultSet, rowNum) -> {
                valor.put(resultSet.getInt(1), CfdiReportUtils.buildDocumentLabel(resultSet.getString(2), resultSet.getString(3), resultSet.getString(4)));
                return null;
            });
        }
        // Groups the movements by collection id so the second pass can find each collection's
        // documents. A collection with no movements has no key in the map.
        Map<Integer, List<CuentaPorCobrarMovimientoDto>> fileName = factorId.stream().collect(Collectors.groupingBy(e -> e.getCobroRealizadoId()));
        // Writes the net tax under isr, then the IVA amounts at each rate and the base and credit
        // for each IVA category. Every one of these goes through VentaJsonUtils.putIfPositive.
        BiConsumer<JSONObject, TaxAmounts> modelId = (ejson, info) -> {
            ejson.put("isr", info.getNetTax());
            VentaJsonUtils.putIfPositive(ejson, "iva16", info.ivaOther);
            VentaJsonUtils.putIfPositive(ejson, "iva8", info.iva8);
            VentaJsonUtils.putIfPositive(ejson, "baseIva16", info.ivaGeneralBaseSum);
            VentaJsonUtils.putIfPositive(ejson, "descIva16", info.ivaGeneralCredit);
            VentaJsonUtils.putIfPositive(ejson, "baseIva8Zfn", info.ivaZfnBaseSum);
            VentaJsonUtils.putIfPositive(ejson, "descIva8Zfn", info.ivaZfnCredit);
            VentaJsonUtils.putIfPositive(ejson, "baseIva8Zfs", info.ivaZfsBaseSum);
            VentaJsonUtils.putIfPositive(ejson, "descIva8Zfs", info.ivaZfsCredit);
            VentaJsonUtils.putIfPositive(ejson, "baseIva0", info.ivaZeroBaseSum);
            VentaJsonUtils.putIfPositive(ejson, "descIva0", info.ivaZeroCredit);
            VentaJsonUtils.putIfPositive(ejson, "baseIvaEx", info.ivaExemptBaseSum);
            VentaJsonUtils.putIfPositive(ejson, "descIvaEx", info.ivaExemptCredit);
            VentaJsonUtils.putIfPositive(ejson, "baseIvaNo", info.nonObjectBaseSum);
            VentaJsonUtils.putIfPositive(ejson, "descIvaNo", info.nonObjectCredit);
        };
        // Builds on modelId by also writing the ISR and IVA withholdings, IEPS, ISH and other
        // taxes. It is used for rows tied to a CFDI.
        BiConsumer<JSONObject, TaxAmounts> jSONObject = (ejson, info) -> {
            ejson.put("isr", info.getNetTax());
            modelId.accept(ejson, info);
            VentaJsonUtils.putIfPositive(ejson, "retisr", info.isrWithheld);
            VentaJsonUtils.putIfPositive(ejson, "retiva", info.ivaWithheld);
            VentaJsonUtils.putIfPositive(ejson, "ieps", info.iepsTotal);
            VentaJsonUtils.putIfPositive(ejson, "ish", info.ishTotal);
            VentaJsonUtils.putIfPositive(ejson, "otros", info.otherTaxTotal);
        };
        // Common fields of every row: i is the id, b the client name, c the concept, f the payment
        // date and time, d the acumulable value trimmed to empty, and t the document type.
        Function<CobroRealizadoDto, JSONObject> function = info -> new JSONObject().put("i", info.getId()).put("b", info.getClienteNombre()).put("c", info.getConcepto()).put("f", FormatUtils.FullDateTimeFormat.format(info.getFechaPago())).put("d", StringUtils.trimToEmpty(info.getAcumulable())).put("t", info.getTipoDocumento());
        // The tax-name map is read once from global configuration and given to every TaxAmounts
        // built in the loop.
        Map licensors = TaxUtils.mapTaxNamesByCode(this.globalContext.globalConfiguracionDao().getJsonObject("__229__"));
        JSONArray jSONArray = new JSONArray();
        // Second pass, in the original order. Ninguno gives one row with only the IVA fields. CxC
        // and Factoraje give one row per linked movement. CfdiEmitido and CfdiRecibido give one
        // row with the looked-up label. CfdisEmitidos gives one row per origin document. Any other
        // type gives no row.
        for (int property009 = 0; property009 < all.size(); ++property009) {
            CobroRealizadoDto enable = all.get(property009);
            if ("Ninguno".equals(enable.getTipoDocumento())) {
                TaxAmounts info2 = new TaxAmounts(enable.getImpuestosMxn(), licensors);
                JSONObject ejson = function.apply(enable);
                ejson.put("isr", info2.getNetTax());
                modelId.accept(ejson, info2);
                jSONArray.put(ejson);
                continue;
            }
            if ("CxC".equals(enable.getTipoDocumento()) || "Factoraje".equals(enable.getTipoDocumento())) {
                // The collection's MXN tax JSON is parsed once. Each movement is then passed with
                // it to TaxUtils.getCuentaIngresoJson, whose result feeds that row's TaxAmounts.
                JSONObject ejson = new JSONObject(enable.getImpuestosMxn());
                // getOrDefault with an empty list means a CxC or Factoraje collection with no
                // linked movement produces no row at all.
                for (CuentaPorCobrarMovimientoDto city : fileName.getOrDefault(enable.getId(), new ArrayList<CuentaPorCobrarMovimientoDto>())) {
                    JSONObject map = TaxUtils.getCuentaIngresoJson(city, ejson);
                    TaxAmounts amount = new TaxAmounts(map, licensors);
                    JSONObject application = function.apply(enable);
                    application.put("cfdi", CfdiReportUtils.buildDocumentLabel(city.getCuentaIngresoSerie(), city.getCuentaIngresoFolio(), city.getCuentaIngresoUuid()));
                    jSONObject.accept(application, amount);
                    jSONArray.put(application);
                }
                continue;
            }
            if ("CfdiEmitido".equals(enable.getTipoDocumento())) {
                TaxAmounts info3 = new TaxAmounts(enable.getImpuestosMxn(), licensors);
                JSONObject ejson = function.apply(enable);
                // An ingreso that the lookup did not return gets an empty cfdi label rather than
                // being dropped.
                ejson.put("cfdi", titulo.getOrDefault(enable.getIngresoId(), ""));
                jSONObject.accept(ejson, info3);
                jSONArray.put(ejson);
                continue;
            }
            // Same per-document expansion as CxC, but the documents come from the origin-table
            // query instead of the movements DAO.
            if ("CfdisEmitidos".equals(enable.getTipoDocumento())) {
                JSONObject ejson = new JSONObject(enable.getImpuestosMxn());
                for (CuentaPorCobrarMovimientoDto domination : fileName.get(enable.getId())) {
                    JSONObject ownEventId = TaxUtils.getCuentaIngresoJson(domination, ejson);
                    TaxAmounts effectType = new TaxAmounts(ownEventId, licensors);
                    JSONObject configurationId = function.apply(enable);
                    configurationId.put("cfdi", CfdiReportUtils.buildDocumentLabel(domination.getCuentaIngresoSerie(), domination.getCuentaIngresoFolio(), domination.getCuentaIngresoUuid()));
                    jSONObject.accept(configurationId, effectType);
                    jSONArray.put(configurationId);
                }
                continue;
            }
            // This is the last handled type. Collections of any unlisted type reach this check and
            // are skipped.
            if (!"CfdiRecibido".equals(enable.getTipoDocumento())) continue;
            TaxAmounts excludeCondition = new TaxAmounts(enable.getImpuestosMxn(), licensors);
            JSONObject ejson = function.apply(enable);
            // The label is looked up by egreso id, filled by the egreso query in the first phase.
            ejson.put("cfdi", valor.getOrDefault(enable.getEgresoId(), ""));
            jSONObject.accept(ejson, excludeCondition);
            jSONArray.put(ejson);
        }
        // The company is found by the current schema, to put its name and RFC at the top of the
        // result.
        EmpresaDto socketSendMessage = this.globalContext.globalEmpresaDao().findBySchema(this.getConnectionProvider().getSchema());
        JSONObject statePath = new JSONObject();
        statePath.put("empresa", socketSendMessage.getNombre());
        statePath.put("rfc", socketSendMessage.getRfc());
        statePath.put("cobros", jSONArray);
        return statePath;
    }

    /**
     * Payments counterpart of buildJsonReport. It lists payments made between dateFrom and date2
     * as {empresa, rfc, pagos}, with source as an optional aplicapara filter. The isr field here
     * is chosen per document type rather than always being the net tax.
     */
    @Override
    public JSONObject buildJsonSummary(String source, Date dateFrom, Date date2, boolean target) {
        List disposable = CollectionUtils.toList(FilterFactory.bw("e.fechapago", dateFrom, date2));
        if (target) {
            LocalDate businessName = LocalDateUtils.toLocalDate(dateFrom);
            LocalDate empresaNombre = LocalDateUtils.toLocalDate(date2);
            // With target set, No Aplica and No Deducible payments are always excluded, and
            // Personales is excluded too unless the range starts in January and ends in December.
            // Only the months are compared: 1 Jan to 31 Dec keeps Personales, while 1 Mar to 31
            // Mar drops them.
            disposable.add(businessName.getMonth() == Month.JANUARY && empresaNombre.getMonth() == Month.DECEMBER ? FilterFactory.notIn("e.deducible", Arrays.asList("No Aplica", "No Deducible")) : FilterFactory.notIn("e.deducible", Arrays.asList("Personales", "No Aplica", "No Deducible")));
        }
        if (source != null) {
            disposable.add(FilterFactory.eq("e.aplicapara", source));
        }
        // The date and id order fixes the row order of the output, because the second pass walks
        // this list.
        List<PagoRealizadoDto> all = this.empresaContext.pagoRealizadoDao().findPage(disposable, CollectionUtils.toList(Order.asc("e.fechapago"), Order.asc("e.id")), -1, -1);
        List object = new ArrayList();
        List deletedAt = new ArrayList();
        Set sucursalNombre = new HashSet();
        Set inicioFacturable = new HashSet();
        // object holds CxP payment ids and deletedAt holds CfdisRecibidos ids. sucursalNombre
        // holds egreso ids of CfdiRecibido and Factoraje payments, and inicioFacturable holds
        // ingreso ids of CfdiEmitido payments.
        for (int meritos = 0; meritos < all.size(); ++meritos) {
            PagoRealizadoDto dateOfBirth = all.get(meritos);
            if ("CxP".equals(dateOfBirth.getTipoDocumento())) {
                object.add(dateOfBirth.getId());
                continue;
            }
            if ("CfdiRecibido".equals(dateOfBirth.getTipoDocumento()) || "Factoraje".equals(dateOfBirth.getTipoDocumento())) {
                sucursalNombre.add(dateOfBirth.getEgresoId());
                continue;
            }
            if ("CfdiEmitido".equals(dateOfBirth.getTipoDocumento())) {
                inicioFacturable.add(dateOfBirth.getIngresoId());
                continue;
            }
            if (!"CfdisRecibidos".equals(dateOfBirth.getTipoDocumento())) continue;
            deletedAt.add(dateOfBirth.getId());
        }
        // superiores maps an egreso id to its label and inicioAntigua maps an ingreso id to its
        // label. Both are filled as side effects of the label queries below.
        HashMap superiores = new HashMap();
        HashMap inicioAntigua = new HashMap();
        List<CuentaPorPagarMovimientoDto> factorId = new ArrayList<CuentaPorPagarMovimientoDto>();
        if (object.size() > 0) {
            // Only payable movements linked to an egreso are fetched, since each row shows that
            // CFDI's label.
            List vinculos = CollectionUtils.toList(FilterFactory.in("e.pagorealizado_id", object), FilterFactory.notNull("cue.egreso_id"));
            factorId.addAll(this.empresaContext.pagoRealizadoDao().findPaymentMovements(vinculos, CollectionUtils.toList(Order.asc("e.id")), -1, -1));
        }
        if (deletedAt.size() > 0) {
            // The origin table links a CfdisRecibidos payment to each egreso it covers. Columns
            // are read by position: payment id, egreso id, serie, folio, uuid.
            factorId.addAll(this.queryList(Query.select(this.getConnectionProvider().getSchema(), "pagorealizadoorigen as e").setProjection(Projections.createList().add(Projections.property("e.pago_id")).add(Projections.property("e.egreso_id")).add(Projections.property("egr.serie")).add(Projections.property("egr.folio")).add(Projections.property("egr.uuid"))).leftJoin("egreso egr", "egr.id", "e.egreso_id").add(Restrictions.in("e.pago_id", deletedAt)), (resultSet, rowNum) -> {
                CuentaPorPagarMovimientoDto interval = new CuentaPorPagarMovimientoDto();
                interval.setPagoRealizadoId(resultSet.getInt(1));
                interval.setCuentaEgresoId(resultSet.getInt(2));
                interval.setCuentaCfdiSerie(resultSet.getString(3));
                interval.setCuentaCfdiFolio(resultSet.getString(4));
                interval.setCuentaCfdiUuid(resultSet.getString(5));
                return interval;
            }));
        }
        if (sucursalNombre.size() > 0) {
            List apacheRat = (List) sucursalNombre.stream().distinct().collect(Collectors.toList());
            this.queryList(Query.select(this.getConnectionProvider().getSchema(), "egreso as e").setProjection(Projections.createList().add(Projections.property("e.id")).add(Projections.property("e.serie")).add(Projections.property("e.folio")).add(Projections.property("e.uuid"))).add(Restrictions.in("e.id", apacheRat)), (resultSet, rowNum) -> {
                superiores.put(resultSet.getInt(1), CfdiReportUtils.buildDocumentLabel(resultSet.getString(2), resultSet.getString(3), resultSet.getString(4)));
                return null;
            });
        }
        if (inicioFacturable.size() > 0) {
            List apacheRat = (List) inicioFacturable.stream().distinct().collect(Collectors.toList());
            this.queryList(Query.select(this.getConnectionProvider().getSchema(), "ingreso as e").setProjection(Projections.createList().add(Projections.property("e.id")).add(Projections.property("e.serie")).add(Projections.property("e.folio")).add(Projections.property("e.uuid"))).add(Restrictions.in("e.id", apacheRat)), (resultSet, rowNum) -> {
                inicioAntigua.put(resultSet.getInt(1), CfdiReportUtils.buildDocumentLabel(resultSet.getString(2), resultSet.getString(3), resultSet.getString(4)));
                return null;
            });
        }
        // Keyed by payment id. Payments without movements are absent from the map, which the CxP
        // branch checks.
        Map<Integer, List<CuentaPorPagarMovimientoDto>> businessPersonId = factorId.stream().collect(Collectors.groupingBy(e -> e.getPagoRealizadoId()));
        // Unlike the collections version, this writes no isr. That value is set by biFunction from
        // the amount each branch chooses.
        BiConsumer<JSONObject, TaxAmounts> myLong = (ejson, info) -> {
            VentaJsonUtils.putIfPositive(ejson, "iva16", info.ivaOther);
            VentaJsonUtils.putIfPositive(ejson, "iva8", info.iva8);
            VentaJsonUtils.putIfPositive(ejson, "baseIva16", info.ivaGeneralBaseSum);
            VentaJsonUtils.putIfPositive(ejson, "descIva16", info.ivaGeneralCredit);
            VentaJsonUtils.putIfPositive(ejson, "baseIva8Zfn", info.ivaZfnBaseSum);
            VentaJsonUtils.putIfPositive(ejson, "descIva8Zfn", info.ivaZfnCredit);
            VentaJsonUtils.putIfPositive(ejson, "baseIva8Zfs", info.ivaZfsBaseSum);
            VentaJsonUtils.putIfPositive(ejson, "descIva8Zfs", info.ivaZfsCredit);
            VentaJsonUtils.putIfPositive(ejson, "baseIva0", info.ivaZeroBaseSum);
            VentaJsonUtils.putIfPositive(ejson, "descIva0", info.ivaZeroCredit);
            VentaJsonUtils.putIfPositive(ejson, "baseIvaEx", info.ivaExemptBaseSum);
            VentaJsonUtils.putIfPositive(ejson, "descIvaEx", info.ivaExemptCredit);
            VentaJsonUtils.putIfPositive(ejson, "baseIvaNo", info.nonObjectBaseSum);
            VentaJsonUtils.putIfPositive(ejson, "descIvaNo", info.nonObjectCredit);
        };
        BiConsumer<JSONObject, TaxAmounts> combat = (ejson, info) -> {
            myLong.accept(ejson, info);
            VentaJsonUtils.putIfPositive(ejson, "retisr", info.isrWithheld);
            VentaJsonUtils.putIfPositive(ejson, "retiva", info.ivaWithheld);
            VentaJsonUtils.putIfPositive(ejson, "ieps", info.iepsTotal);
            VentaJsonUtils.putIfPositive(ejson, "ish", info.ishTotal);
            VentaJsonUtils.putIfPositive(ejson, "otros", info.otherTaxTotal);
        };
        // isr is set first from the decimal each branch passes. d carries the payment's deducible
        // value and b the beneficiary name.
        BiFunction<PagoRealizadoDto, BigDecimal, JSONObject> biFunction = (info, decimal) -> new JSONObject().put("isr", decimal).put("i", info.getId()).put("b", info.getBeneficiarioNombre()).put("c", info.getConcepto()).put("f", FormatUtils.FullDateTimeFormat.format(info.getFechaPago())).put("d", StringUtils.trimToEmpty(info.getDeducible())).put("t", info.getTipoDocumento());
        Map discount = TaxUtils.mapTaxNamesByCode(this.globalContext.globalConfiguracionDao().getJsonObject("__229__"));
        JSONArray max = new JSONArray();
        for (int subTipo = 0; subTipo < all.size(); ++subTipo) {
            PagoRealizadoDto combat2 = all.get(subTipo);
            // For payments marked Activos Fijos, the branches that test this flag report isr as
            // zero instead of the net tax. The CxP branch without movements and the Nomina branch
            // ignore the flag.
            boolean upperCity = "Activos Fijos".equals(combat2.getDeducible());
            if ("Ninguno".equals(combat2.getTipoDocumento())) {
                TaxAmounts pathOfEmanuser = new TaxAmounts(combat2.getImpuestosMxn(), discount);
                JSONObject ejson = biFunction.apply(combat2, upperCity ? NumericUtils.ZERO : pathOfEmanuser.getNetTax());
                myLong.accept(ejson, pathOfEmanuser);
                max.put(ejson);
                continue;
            }
            if ("CxP".equals(combat2.getTipoDocumento())) {
                // A CxP payment with linked movements gives one row per CFDI, each with its own
                // TaxAmounts and the full tax detail.
                if (businessPersonId.containsKey(combat2.getId())) {
                    JSONObject ejson = new JSONObject(combat2.getImpuestosMxn());
                    for (CuentaPorPagarMovimientoDto indicator : businessPersonId.get(combat2.getId())) {
                        JSONObject libs = TaxUtils.getCuentaEgresoJson(indicator, ejson);
                        TaxAmounts previewAction = new TaxAmounts(libs, discount);
                        JSONObject function = biFunction.apply(combat2, upperCity ? NumericUtils.ZERO : previewAction.getNetTax());
                        function.put("cfdi", CfdiReportUtils.buildDocumentLabel(indicator.getCuentaCfdiSerie(), indicator.getCuentaCfdiFolio(), indicator.getCuentaCfdiUuid()));
                        combat.accept(function, previewAction);
                        max.put(function);
                    }
                    continue;
                }
                // With no linked movement, one row carries taxable plus exempt gross as isr and no
                // tax detail. For example, 1000 taxable and 200 exempt gives isr 1200.
                TaxAmounts ejson = new TaxAmounts(combat2.getImpuestosMxn(), discount);
                BigDecimal function = CfdiReportUtils.sumAmounts(ejson.taxableGross, new BigDecimal[]{ejson.exemptGross});
                max.put(biFunction.apply(combat2, function));
                continue;
            }
            // Factoraje payments are treated as received CFDIs, labelled by their egreso.
            if ("CfdiRecibido".equals(combat2.getTipoDocumento()) || "Factoraje".equals(combat2.getTipoDocumento())) {
                TaxAmounts pathOfEmanuser = new TaxAmounts(combat2.getImpuestosMxn(), discount);
                JSONObject ejson = biFunction.apply(combat2, upperCity ? NumericUtils.ZERO : pathOfEmanuser.getNetTax());
                ejson.put("cfdi", superiores.getOrDefault(combat2.getEgresoId(), ""));
                combat.accept(ejson, pathOfEmanuser);
                max.put(ejson);
                continue;
            }
            // One row per origin egreso of the payment, like the CxP case with movements.
            if ("CfdisRecibidos".equals(combat2.getTipoDocumento())) {
                JSONObject ejson = new JSONObject(combat2.getImpuestosMxn());
                for (CuentaPorPagarMovimientoDto indicator : businessPersonId.get(combat2.getId())) {
                    JSONObject developer = TaxUtils.getCuentaEgresoJson(indicator, ejson);
                    TaxAmounts windowGroup = new TaxAmounts(developer, discount);
                    JSONObject function2 = biFunction.apply(combat2, upperCity ? NumericUtils.ZERO : windowGroup.getNetTax());
                    function2.put("cfdi", CfdiReportUtils.buildDocumentLabel(indicator.getCuentaCfdiSerie(), indicator.getCuentaCfdiFolio(), indicator.getCuentaCfdiUuid()));
                    combat.accept(function2, windowGroup);
                    max.put(function2);
                }
                continue;
            }
            if ("CfdiEmitido".equals(combat2.getTipoDocumento())) {
                TaxAmounts pathOfEmanuser = new TaxAmounts(combat2.getImpuestosMxn(), discount);
                JSONObject ejson = biFunction.apply(combat2, upperCity ? NumericUtils.ZERO : pathOfEmanuser.getNetTax());
                ejson.put("cfdi", inicioAntigua.getOrDefault(combat2.getIngresoId(), ""));
                combat.accept(ejson, pathOfEmanuser);
                max.put(ejson);
                continue;
            }
            // Payroll rows report gross taxable plus exempt as isr, with no tax detail and
            // regardless of Activos Fijos.
            if ("Nomina".equals(combat2.getTipoDocumento())) {
                TaxAmounts pathOfEmanuser = new TaxAmounts(combat2.getImpuestosMxn(), discount);
                BigDecimal function = CfdiReportUtils.sumAmounts(pathOfEmanuser.taxableGross, new BigDecimal[]{pathOfEmanuser.exemptGross});
                max.put(biFunction.apply(combat2, function));
                continue;
            }
            // Depreciation and immediate-deduction payments get their beneficiary name set on the
            // DTO by CfdiReportUtils.setBeneficiarioName before the row is built. Any other
            // unlisted type gives no row.
            if (!"Depreciacion".equals(combat2.getTipoDocumento()) && !"DedInmediata".equals(combat2.getTipoDocumento()) && !"DedInmediataAct".equals(combat2.getTipoDocumento())) continue;
            CfdiReportUtils.setBeneficiarioName(combat2);
            max.put(biFunction.apply(combat2, upperCity ? NumericUtils.ZERO : new TaxAmounts(combat2.getImpuestosMxn(), discount).getNetTax()));
        }
        EmpresaDto socketSendMessage = this.globalContext.globalEmpresaDao().findBySchema(this.getConnectionProvider().getSchema());
        JSONObject statePath = new JSONObject();
        statePath.put("empresa", socketSendMessage.getNombre());
        statePath.put("rfc", socketSendMessage.getRfc());
        statePath.put("pagos", max);
        return statePath;
    }

    /**
     * Prints the movements of one bank account, reportId, between cuenta and map. The account must
     * exist, have personaId 0, and have an opening balance and a currency, or an Assert throws
     * IllegalArgumentException. Every movement carries a running balance that starts from the
     * balance before cuenta.
     */
    @Override
    public JasperPrint printLedgerReport(int reportId, LocalDateTime cuenta, LocalDateTime map) {
        CuentaBancariaDto cuentaBancaria = this.empresaContext.cuentaBancariaDao().findOne(FilterBuilders.byId(reportId));
        Assert.notNull(cuentaBancaria, "La cuenta bancaria no existe con el id proporcionado");
        Assert.isTrue(cuentaBancaria.getPersonaId() == 0, "La cuenta no es propia");
        Assert.notNull(cuentaBancaria.getSaldoInicial(), "La cuenta no tiene un saldo inicial");
        Assert.notNull(cuentaBancaria.getMoneda(), "La cuenta no tiene asignada una moneda");
        // Sums collections received into this account in its currency before the start. The
        // payment sum below mirrors it for the issuing account.
        Query query = Query.select(this.getConnectionProvider().getSchema(), "cobrorealizado as e").setProjection(Projections.sum("e.monto"));
        query.add(Restrictions.eq("e.cuentareceptor_id", cuentaBancaria.getId()));
        query.add(Restrictions.eq("e.moneda", cuentaBancaria.getMoneda()));
        query.add(Restrictions.lt("e.fechapago", cuenta));
        BigDecimal description = this.queryBigDecimal(query);
        query = Query.select(this.getConnectionProvider().getSchema(), "pagorealizado as e").setProjection(Projections.sum("e.monto"));
        query.add(Restrictions.eq("e.cuentaemisor_id", cuentaBancaria.getId()));
        query.add(Restrictions.eq("e.moneda", cuentaBancaria.getMoneda()));
        query.add(Restrictions.lt("e.fechapago", cuenta));
        BigDecimal mapWatermark = this.queryBigDecimal(query);
        // Balance at the start equals the opening balance plus earlier collections minus earlier
        // payments. For example, 10,000 + 5,000 − 3,000 = 12,000.
        BigDecimal fbConnectErrNoMasterSecret = CfdiReportUtils.subtractAmounts(CfdiReportUtils.sumAmounts(NumericUtils.safeBg(cuentaBancaria.getSaldoInicial()), new BigDecimal[]{description}), new BigDecimal[]{mapWatermark});
        HashMap<Integer, PagoRealizadoDto> indexId = new HashMap<Integer, PagoRealizadoDto>();
        // Lists payments from this account in the range. The filter also records each Factoraje
        // payment by egreso id and hides it. Collecting this stream fully before the collections
        // stream runs is what makes indexId complete when the Factoraje deposits look up their
        // payment. If two Factoraje payments share an egreso, the later one replaces the earlier.
        List<MovimientoBancarioDto> all = this.empresaContext.pagoRealizadoDao().findPage(CollectionUtils.toList(FilterFactory.eq("e.cuentaemisor_id", cuentaBancaria.getId()), FilterFactory.bw("e.fechapago", cuenta, map)), null, -1, -1).stream().filter(paramPagoRealizadoDto -> {
            // factoring payments are not listed; they are discounted from the matching deposit
            if ("Factoraje".equals(paramPagoRealizadoDto.getTipoDocumento())) {
                indexId.put(paramPagoRealizadoDto.getEgresoId(), paramPagoRealizadoDto);
                return false;
            }
            return true;
        }).map(paramPagoRealizadoDto -> {
            // A withdrawal row has a null deposit. The running loop uses that null to decide
            // whether to subtract the retiro.
            MovimientoBancarioDto codeConstants = new MovimientoBancarioDto();
            codeConstants.setId(paramPagoRealizadoDto.getId());
            codeConstants.setFecha(paramPagoRealizadoDto.getFechaPago());
            codeConstants.setConcepto(paramPagoRealizadoDto.getConcepto());
            codeConstants.setFormaPago(paramPagoRealizadoDto.getFormaPago());
            codeConstants.setAcumded(paramPagoRealizadoDto.getDeducible());
            codeConstants.setDeposito(null);
            codeConstants.setRetiro(paramPagoRealizadoDto.getMonto());
            codeConstants.setSaldo(null);
            codeConstants.setPolizaId(paramPagoRealizadoDto.getPolizaId());
            codeConstants.setPoliza(paramPagoRealizadoDto.getPoliza());
            codeConstants.setComentarios(paramPagoRealizadoDto.getComentarios());
            return codeConstants;
        }).collect(Collectors.toList());
        // Collections into the account in the range become deposit rows. A Factoraje collection
        // has the matching factoring payment subtracted from it. For example, a 100,000 collection
        // with a 3,000 factoring payment shows as a 97,000 deposit.
        all.addAll(this.empresaContext.cobroRealizadoDao().findPage(CollectionUtils.toList(FilterFactory.eq("e.cuentareceptor_id", cuentaBancaria.getId()), FilterFactory.bw("e.fechapago", cuenta, map)), null, -1, -1).stream().map(paramCobroRealizadoDto -> {
            MovimientoBancarioDto codeConstants = new MovimientoBancarioDto();
            codeConstants.setId(paramCobroRealizadoDto.getId());
            codeConstants.setFecha(paramCobroRealizadoDto.getFechaPago());
            codeConstants.setConcepto(paramCobroRealizadoDto.getConcepto());
            codeConstants.setFormaPago(paramCobroRealizadoDto.getFormaPago());
            codeConstants.setAcumded(paramCobroRealizadoDto.getAcumulable());
            codeConstants.setDeposito(paramCobroRealizadoDto.getMonto());
            codeConstants.setRetiro(null);
            codeConstants.setSaldo(null);
            codeConstants.setPolizaId(paramCobroRealizadoDto.getPolizaId());
            codeConstants.setPoliza(paramCobroRealizadoDto.getPoliza());
            codeConstants.setComentarios(paramCobroRealizadoDto.getComentarios());
            if ("Factoraje".equals(paramCobroRealizadoDto.getTipoDocumento())) {
                // A Factoraje collection whose egreso has no factoring payment from this account
                // in the range stops the whole report with this exception.
                if (!indexId.containsKey(paramCobroRealizadoDto.getEgresoId())) {
                    throw new RuntimeException("El cobro por factoraje no tiene asignado si egreso por factoraje a la cuenta de banco, editelo para que se asigne");
                }
                codeConstants.setDeposito(CfdiReportUtils.subtractAmounts(codeConstants.getDeposito(), new BigDecimal[]{indexId.get(paramCobroRealizadoDto.getEgresoId()).getMonto()}));
            }
            return codeConstants;
        }).collect(Collectors.toList()));
        // Sorts by date, then by concept. Stream sorting is stable, so exact ties keep payments
        // ahead of collections, as they were appended.
        List<MovimientoBancarioDto> generatedKeyCount = all.stream().sorted((paramMovimientoBancarioDto, paramMovimientoBancarioDto2) -> {
            int previous = paramMovimientoBancarioDto.getFecha().compareTo(paramMovimientoBancarioDto2.getFecha());
            if (previous == 0) {
                previous = paramMovimientoBancarioDto.getConcepto().compareTo(paramMovimientoBancarioDto2.getConcepto());
            }
            return previous;
        }).collect(Collectors.toList());
        // Walks the sorted rows from the start balance: a deposit adds and a withdrawal subtracts.
        // It also totals each side. From 12,000, a 500 deposit gives 12,500 and a following 2,000
        // withdrawal gives 10,500.
        BigDecimal corridaId = fbConnectErrNoMasterSecret;
        BigDecimal aux = NumericUtils.ZERO;
        BigDecimal profileName = NumericUtils.ZERO;
        for (MovimientoBancarioDto local : generatedKeyCount) {
            if (local.getDeposito() != null) {
                local.setSaldo(corridaId = CfdiReportUtils.sumAmounts(corridaId, new BigDecimal[]{local.getDeposito()}));
                aux = CfdiReportUtils.sumAmounts(aux, new BigDecimal[]{local.getDeposito()});
                continue;
            }
            local.setSaldo(corridaId = CfdiReportUtils.subtractAmounts(corridaId, new BigDecimal[]{local.getRetiro()}));
            profileName = CfdiReportUtils.sumAmounts(profileName, new BigDecimal[]{local.getRetiro()});
        }
        EmpresaDto socketSendMessage = this.globalContext.globalEmpresaDao().findBySchema(this.getConnectionProvider().getSchema());
        // Parameters for the MovimientosBancarios report template. saldoActual is the balance
        // after the last movement, or the start balance when there are none.
        HashMap parametros = new HashMap();
        parametros.put("persona", socketSendMessage.getNombre());
        parametros.put("rfc", socketSendMessage.getRfc());
        parametros.put("cuenta", cuentaBancaria.getBancoNombre() + "/" + cuentaBancaria.getCuenta());
        parametros.put("desde", LocalDateUtils.fromLocalDateTime(cuenta));
        parametros.put("hasta", LocalDateUtils.fromLocalDateTime(map));
        parametros.put("saldoInicial", fbConnectErrNoMasterSecret);
        parametros.put("totalDepositos", aux);
        parametros.put("totalRetiros", profileName);
        parametros.put("saldoActual", corridaId);
        parametros.put("movimientos", generatedKeyCount);
        return this.fillReport(parametros, "MovimientosBancarios");
    }

    /**
     * Builds three monthly tables for account cuentaId and year claseTitulo: one from collections
     * and payments, one from amounts stored in company configuration, and one from the linked
     * ledger account when there is one. Same account checks as the printed ledger, plus a year of
     * at least 2010.
     */
    @Override
    public CentradoMovimientosBancariosDto buildCenteredBankMovements(int cuentaId, int claseTitulo) {
        CuentaBancariaDto error = this.empresaContext.cuentaBancariaDao().findOne(FilterBuilders.byId(cuentaId));
        Assert.notNull(error, "La cuenta bancaria no existe con el id proporcionado");
        Assert.isTrue(error.getPersonaId() == 0, "La cuenta no es propia");
        Assert.notNull(error.getSaldoInicial(), "La cuenta no tiene un saldo inicial");
        Assert.notNull(error.getMoneda(), "La cuenta no tiene asignada una moneda");
        Assert.isTrue(claseTitulo >= 2010, "El año es inválido");
        // The year runs from 1 January 00:00 to one second before the next 1 January. Both queries
        // include everything up to that end point.
        LocalDateTime beginClass = LocalDate.of(claseTitulo, Month.JANUARY, 1).atStartOfDay();
        LocalDateTime LocalDate = beginClass.plusYears(1L).minusSeconds(1L);
        // month 0 groups everything before the requested year
        List<Pair<Integer, BigDecimal>> all = this.queryList(Query.select(this.getConnectionProvider().getSchema(), "cobrorealizado as e").setProjection(Projections.createList().add(Projections.sql("case when e.fechapago < ? then 0 else date_part('month', e.fechapago) end", "mes", new Object[]{beginClass})).add(Projections.sum("e.monto", "monto"))).add(Restrictions.eq("e.cuentareceptor_id", error.getId())).add(Restrictions.eq("e.moneda", error.getMoneda())).add(Restrictions.le("e.fechapago", LocalDate)).addGroupBy("mes"), (resultSet, rowNum) -> Pair.of(resultSet.getInt(1), resultSet.getBigDecimal(2)));
        // Payments are grouped the same way as collections: bucket 0 for everything before the
        // year, months 1 to 12 inside it. Factoring amounts are summed apart from all other
        // payments.
        List<Triple<Integer, BigDecimal, BigDecimal>> timerId = this.queryList(Query.select(this.getConnectionProvider().getSchema(), "pagorealizado as e").setProjection(Projections.createList().add(Projections.sql("case when e.fechapago < ? then 0 else date_part('month', e.fechapago) end", "mes", new Object[]{beginClass})).add(Projections.sql("sum(case when e.tipodocumento = 'Factoraje' then e.monto else 0 end)", "factorajeMonto")).add(Projections.sql("sum(case when e.tipodocumento = 'Factoraje' then 0 else e.monto end)", "restoMonto"))).add(Restrictions.eq("e.cuentaemisor_id", error.getId())).add(Restrictions.eq("e.moneda", error.getMoneda())).add(Restrictions.le("e.fechapago", LocalDate)).addGroupBy("mes"), (resultSet, rowNum) -> Triple.of(resultSet.getInt(1), resultSet.getBigDecimal(2), resultSet.getBigDecimal(3)));
        // Maps a month to its collected sum, with key 0 for the total before the year.
        Map<Integer, BigDecimal> tileServerLevelfactorajeAmoutMonto = all.stream().collect(Collectors.toMap(paramPair -> paramPair.getLeft(), paramPair -> paramPair.getRight()));
        Map<Integer, Pair<BigDecimal, BigDecimal>> baseHeight = timerId.stream().collect(Collectors.toMap(e -> e.getLeft(), e -> Pair.of(e.getMiddle(), e.getRight())));
        // Zero pair used for any month, or for the pre-year bucket, that has no payment rows.
        Pair<BigDecimal, BigDecimal> ultimoPunto = Pair.of(NumericUtils.ZERO, NumericUtils.ZERO);
        Pair coordenadas = (Pair)baseHeight.getOrDefault(0, ultimoPunto);
        // The year's opening balance is the account's opening balance plus pre-year collections
        // minus pre-year factoring and other payments. For example, 10,000 + 8,000 − 1,000 − 5,000
        // = 12,000.
        BigDecimal LocalDate2 = CfdiReportUtils.subtractAmounts(CfdiReportUtils.sumAmounts(NumericUtils.safeBg(error.getSaldoInicial()), new BigDecimal[]{tileServerLevelfactorajeAmoutMonto.getOrDefault(0, NumericUtils.ZERO)}), new BigDecimal[]{(BigDecimal)coordenadas.getLeft(), (BigDecimal)coordenadas.getRight()});
        ArrayList<SaldoDtoSupport> LocalDate3 = new ArrayList<SaldoDtoSupport>();
        // Each month's entradas are its collections minus its factoring payments, and its salidas
        // the other payments. The closing balance becomes the next month's opening. From 12,000,
        // with 50,000 collected, 2,000 factoring and 30,000 paid, January closes at 30,000.
        for (Month format2 : Month.values()) {
            Pair file = (Pair)baseHeight.getOrDefault(format2.getValue(), ultimoPunto);
            SaldoDtoSupport bitmap = new SaldoDtoSupport(format2.getValue(), CatalogConstants.monthNameByMonth(format2), null);
            bitmap.setSaldoInicial(LocalDate2);
            bitmap.setEntradas(CfdiReportUtils.subtractAmounts(tileServerLevelfactorajeAmoutMonto.getOrDefault(format2.getValue(), NumericUtils.ZERO), new BigDecimal[]{(BigDecimal)file.getLeft()}));
            bitmap.setSalidas((BigDecimal)file.getRight());
            bitmap.setSaldoActual(CfdiReportUtils.subtractAmounts(CfdiReportUtils.sumAmounts(bitmap.getSaldoInicial(), new BigDecimal[]{bitmap.getEntradas()}), new BigDecimal[]{bitmap.getSalidas()}));
            LocalDate2 = bitmap.getSaldoActual();
            LocalDate3.add(bitmap);
        }
        // Stored amounts live under a key built from a fixed code and the account id. The value is
        // a JSON object keyed by year, then by Month enum name, with d and r amounts.
        JSONObject addMedia = this.empresaContext.configuracionDao().getJsonObject(CodeConstants.join("__150__", Integer.toString(error.getId())));
        BigDecimal artist = NumericUtils.safeBg(error.getSaldoInicial());
        // With nothing stored, the configured table starts from the account's opening balance.
        if (addMedia.length() > 0) {
            // Years are sorted numerically and the loop stops at the first year not before the one
            // requested. So only earlier years add their d and subtract their r. Each such year
            // needs all twelve month entries, or getJSONObject throws.
            for (Integer localFile : addMedia.keySet().stream().map(paramString -> Integer.parseInt(paramString)).sorted().collect(Collectors.toList())) {
                if (localFile >= claseTitulo) break;
                JSONObject anio = addMedia.getJSONObject(Integer.toString(localFile));
                Month[] baseHeight2 = Month.values();
                int builder = baseHeight2.length;
                for (int coordenada0 = 0; coordenada0 < builder; ++coordenada0) {
                    Month property009 = baseHeight2[coordenada0];
                    JSONObject precio = anio.getJSONObject(property009.name());
                    artist = CfdiReportUtils.subtractAmounts(CfdiReportUtils.sumAmounts(artist, new BigDecimal[]{precio.getBigDecimal("d")}), new BigDecimal[]{precio.getBigDecimal("r")});
                }
            }
        }
        // baseHeight is emptied and reused, so months missing from the requested year's entries
        // fall back to zero.
        baseHeight.clear();
        ArrayList<SaldoDtoSupport> month = new ArrayList<SaldoDtoSupport>();
        // Month keys must match Month enum names, because Month.valueOf throws on any other key.
        if (addMedia.has(Integer.toString(claseTitulo))) {
            JSONObject valida = addMedia.optJSONObject(Integer.toString(claseTitulo));
            baseHeight = valida.keySet().stream().map(paramString -> {
                JSONObject precio2 = valida.getJSONObject(paramString);
                return Triple.of(Month.valueOf(paramString).getValue(), precio2.getBigDecimal("d"), precio2.getBigDecimal("r"));
            }).collect(Collectors.toMap(e -> e.getLeft(), e -> Pair.of(e.getMiddle(), e.getRight())));
        }
        // Second table: entradas are the stored d amounts and salidas the r amounts, chained month
        // to month from the carried-forward balance.
        for (Month format2 : Month.values()) {
            Pair port = (Pair)baseHeight.getOrDefault(format2.getValue(), ultimoPunto);
            SaldoDtoSupport configName = new SaldoDtoSupport(format2.getValue(), CatalogConstants.monthNameByMonth(format2), null);
            configName.setSaldoInicial(artist);
            configName.setEntradas((BigDecimal)port.getLeft());
            configName.setSalidas((BigDecimal)port.getRight());
            configName.setSaldoActual(CfdiReportUtils.subtractAmounts(CfdiReportUtils.sumAmounts(configName.getSaldoInicial(), new BigDecimal[]{configName.getEntradas()}), new BigDecimal[]{configName.getSalidas()}));
            artist = configName.getSaldoActual();
            month.add(configName);
        }
        // The ledger table stays null when the account has no ledger account id above zero.
        List<SaldoDtoSupport> localTableBig = null;
        if (error.getCuentaContableId() > 0) {
            // Ledger opening balance is the signed sum of movements dated before the year.
            // Debit-nature accounts use cargo minus abono, and all others abono minus cargo. For
            // example, cargos of 7,000 and abonos of 2,000 on a Deudora account give 5,000.
            BigDecimal builder = this.queryBigDecimal(Query.select(this.getConnectionProvider().getSchema(), "polizamov_cuenta as e").setProjection(Projections.createList().add(Projections.sql("sum(case when cc.naturaleza = 'Deudora' then m.cargo-m.abono else m.abono-m.cargo end)", "saldo"))).add(Restrictions.lt("p.fecha", beginClass)).add(Restrictions.eq("e.cuenta_id", error.getCuentaContableId())).leftJoin("cuentacontable as cc", "cc.id", "e.cuenta_id").leftJoin("polizamovimiento as m", "m.id", "e.movimiento_id").leftJoin("poliza as p", "p.id", "m.poliza_id"));
            // Per-month cargo and abono totals of the ledger account within the year, keyed by
            // month number.
            Map<Integer, Pair<BigDecimal, BigDecimal>> equationFormfactor = this.queryList(Query.select(this.getConnectionProvider().getSchema(), "polizamovimiento as e").setProjection(Projections.createList().add(Projections.sql("date_part('month', p.fecha)", "mes")).add(Projections.sum("e.cargo", "cargos")).add(Projections.sum("e.abono", "abonos"))).add(Restrictions.bw("p.fecha", beginClass, LocalDate)).add(Restrictions.eq("e.cuentacontable_id", error.getCuentaContableId())).leftJoin("poliza as p", "p.id", "e.poliza_id").addGroupBy("mes"), (resultSet, paramInt) -> Triple.of(resultSet.getInt(1), resultSet.getBigDecimal(2), resultSet.getBigDecimal(3))).stream().collect(Collectors.toMap(trio -> trio.getLeft(), trio -> Pair.of(trio.getMiddle(), trio.getRight())));
            localTableBig = new ArrayList<SaldoDtoSupport>();
            // Entradas are the cargos and salidas the abonos, chained from the opening ledger
            // balance. Months without entries carry the balance forward unchanged.
            for (Month format2 : Month.values()) {
                Pair img2 = (Pair)equationFormfactor.getOrDefault(format2.getValue(), ultimoPunto);
                SaldoDtoSupport attr = new SaldoDtoSupport(format2.getValue(), CatalogConstants.monthNameByMonth(format2), null);
                attr.setSaldoInicial(builder);
                attr.setEntradas((BigDecimal)img2.getLeft());
                attr.setSalidas((BigDecimal)img2.getRight());
                attr.setSaldoActual(CfdiReportUtils.subtractAmounts(CfdiReportUtils.sumAmounts(attr.getSaldoInicial(), new BigDecimal[]{attr.getEntradas()}), new BigDecimal[]{attr.getSalidas()}));
                builder = attr.getSaldoActual();
                localTableBig.add(attr);
            }
        }
        // Tables are passed in order: bank records, configured amounts, then ledger, which may be
        // null.
        return new CentradoMovimientosBancariosDto(LocalDate3, month, localTableBig);
    }
}
