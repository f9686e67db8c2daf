/*
 * Builds cash-flow reports from the company's chart of accounts and its journal entries (pólizas).
 * Two methods return trees of rows (major account, then subaccount, then per-entry detail), and
 * three return JSON documents of payables or payments together with the lines of their linked
 * entries. All methods except buildCashFlowJsonDetailed reload the full account list and rebuild
 * the parent/child tree with agregarHijo. They then map leaf accounts to their root major account
 * through CfdiReportUtils.mapLeafAccounts before reading any entries. The SAT grouping code
 * (codigo agrupador) of a major account decides its role, and a second major account for a
 * single-role code fails a Spring Assert.
 */
package com.belnovio.cofac.accounting.catalog;

import com.belnovio.cofac.accounting.CashFlowReport;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.payroll.ledger.taxes.TaxAmounts;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.CuentaContableDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoConsultaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.support.CuentaContableTreeDto;
import com.belnovio.cofac.dto.empresa.contabilidad.support.RelacionFlujoDetalleSupportDto;
import com.belnovio.cofac.dto.empresa.contabilidad.support.RelacionFlujoMayorSupportDto;
import com.belnovio.cofac.dto.empresa.contabilidad.support.RelacionFlujoSubcuentaSupportDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Gets its DAOs from the two injected data contexts; queryList and the connection provider come
 * from BaseQueryDao, and toCashFlowJson uses them for its hand-built payment query.
 */
public class CashFlowReportService extends BaseQueryDao implements CashFlowReport {

  /**
   * Supplies the global configuration and the company lookup that gives the report header its name
   * and RFC.
   */
  @Autowired
  protected GlobalDataContext globalData;
  /**
   * Per-company DAOs for accounts, journal entries, payables and payments, read by every report
   * method.
   */
  @Autowired
  private EmpresaDataContext empresaData;

  /**
   * Takes the tipo 1 entries dated between start and end that move cash (101) or bank (102) leaf
   * accounts and groups their counterpart lines. It returns one row per major account, with
   * subaccount rows and per-entry detail rows beneath. Counterpart lines add abono and subtract
   * cargo, the reverse of the cash side, so a balanced entry gives equal totals. A mismatch throws
   * IllegalArgumentException naming the entry number and month.
   */
  @Override
  public List<RelacionFlujoMayorSupportDto> buildCashFlowRows(Date start, Date end) {
    // Loads every account with no filters or paging (-1, -1), because building the tree needs
    // parents and children alike.
    final List<CuentaContableDto> accounts = this.empresaData.cuentaContableDao().findCuentas(null, null, -1, -1);
    final Map<Integer, CuentaContableTreeDto> accountMap = new HashMap<>();
    // Converts every account to a tree node before linking, so a child can be attached to its
    // parent whichever of the two appears first in the list.
    accounts.forEach(x -> accountMap.put(x.getId(), CuentaContableTreeDto.toNormal(x)));
    final List<CuentaContableTreeDto> rootAccounts = new ArrayList<>();
    CuentaContableTreeDto m101 = null;
    CuentaContableTreeDto m102 = null;
    for (CuentaContableDto account : accounts) {
      final CuentaContableTreeDto node = accountMap.get(account.getId());
      // A positive subcuentaDeId hangs the node under that parent; zero or less leaves it
      // unattached.
      if (account.getSubcuentaDeId() > 0) {
        accountMap.get(account.getSubcuentaDeId()).agregarHijo(node);
      }
      // Every major account becomes a root. Codes 101 and 102 are also remembered so their leaves
      // can be told apart later, and a second major with either code stops the report.
      if (node.isMayor()) {
        if ("101".equals(node.getCodigoAgrupador())) {
          Assert.isNull(m101, "Existe dos cuentas de mayor de caja asociadas al catálogo del sat");
          m101 = node;
        } else if ("102".equals(node.getCodigoAgrupador())) {
          Assert.isNull(m102, "Existe dos cuentas de mayor de bancos asociadas al catálogo del sat");
          m102 = node;
        }
        rootAccounts.add(node);
      }
    }
    // Filled below and then used as lookups from an entry line's account id to its major account
    // id (mapMayorCuenta) and to its first-level subaccount id (mapMayorSubCuenta).
    final Map<Integer, Integer> mapMayorCuenta = new HashMap<>();
    final Map<Integer, Integer> mapMayorSubCuenta = new HashMap<>();
    for (CuentaContableTreeDto rootAccount : rootAccounts) {
      CfdiReportUtils.mapLeafAccounts(mapMayorCuenta, rootAccount, rootAccount);
      if (rootAccount.getHijos() != null) {
        for (CuentaContableTreeDto subAccount : rootAccount.getHijos()) {
          CfdiReportUtils.mapLeafAccounts(mapMayorSubCuenta, subAccount, subAccount);
        }
      }
    }
    // Walks each root depth-first, with auxAccounts as a stack, and collects the ids of nodes
    // without children. Example: root with children A (leaf) and B, where B has child C. A and B
    // are pushed; B is popped and C pushed; then C and A are popped, giving leaves [C, A].
    final Map<Integer, List<Integer>> mapRootLeafAccounts = new HashMap<>();
    final List<CuentaContableTreeDto> auxAccounts = new ArrayList<>();
    for (CuentaContableTreeDto rootAccount : rootAccounts) {
      final List<Integer> leafAccounts = new ArrayList<>();
      mapRootLeafAccounts.put(rootAccount.getId(), leafAccounts);
      auxAccounts.add(rootAccount);
      // The loop runs until the stack is empty, so the same stack is reused from one root to the
      // next.
      while (!auxAccounts.isEmpty()) {
        final CuentaContableTreeDto node = auxAccounts.remove(auxAccounts.size() - 1);
        if (node.getHijos() != null) {
          for (CuentaContableTreeDto subNode : node.getHijos()) {
            auxAccounts.add(subNode);
          }
        } else {
          leafAccounts.add(node.getId());
        }
      }
    }
    // Both lookups need the catalog to have one major account with code 101 and one with code 102.
    final List<Integer> leafAccounts101 = mapRootLeafAccounts.get(m101.getId());
    final List<Integer> leafAccounts102 = mapRootLeafAccounts.get(m102.getId());
    // Selects tipo 1 entries in the date range, ordered by number. This order decides which
    // unbalanced entry is reported first and the order in which detail rows are appended.
    final List<PolizaDto> polizas = this.empresaData.polizaDao().findPolizas(
        CollectionUtils.toList(FilterFactory.bw("e.fecha", start, end), FilterFactory.eq("e.tipo", 1)),
        CollectionUtils.toList(Order.asc("e.numero")),
        -1,
        -1);
    final Map<Integer, PolizaDto> mapPolizas = new HashMap<>();
    polizas.forEach(x -> mapPolizas.put(x.getId(), x));
    // Fetches the lines with the same date and tipo filter in one query and groups them by entry
    // id in memory, instead of querying once per entry.
    final List<PolizaMovimientoConsultaDto> movimientos = this.empresaData.polizaDao().findMovimientos(
        CollectionUtils.toList(FilterFactory.bw("p.fecha", start, end), FilterFactory.eq("p.tipo", 1)),
        null,
        -1,
        -1
    );
    final Map<Integer, List<PolizaMovimientoConsultaDto>> mapPolizaMovimientos = new HashMap<>();
    for (PolizaMovimientoConsultaDto movimiento : movimientos) {
      List<PolizaMovimientoConsultaDto> polizaMovimientos = mapPolizaMovimientos.get(movimiento.getPolizaId());
      if (polizaMovimientos == null) {
        mapPolizaMovimientos.put(movimiento.getPolizaId(), (polizaMovimientos = new ArrayList<>()));
      }
      polizaMovimientos.add(movimiento);
    }
    final Map<Integer, RelacionFlujoMayorSupportDto> mapMayorRelacionFlujo = new HashMap<>();
    final Map<Integer, RelacionFlujoSubcuentaSupportDto> mapSubcuentaRelacionFlujo = new HashMap<>();
    final Map<String, RelacionFlujoDetalleSupportDto> mapDetalleRelacionFlujo = new HashMap<>();
    for (PolizaDto poliza : polizas) {
      // Skips entries that have no lines in the fetched set.
      final List<PolizaMovimientoConsultaDto> polizaMovimientos = mapPolizaMovimientos.get(poliza.getId());
      if (polizaMovimientos == null) {
        continue;
      }
      BigDecimal tot101102 = NumericUtils.ZERO;
      BigDecimal totOtras = NumericUtils.ZERO;
      final List<PolizaMovimientoConsultaDto> otrasCuentas = new ArrayList<>();
      // On cash or bank lines, a non-zero cargo is added; otherwise the abono is subtracted.
      // Example: a bank cargo of 500 gives tot101102 = 500.
      for (PolizaMovimientoConsultaDto item : polizaMovimientos) {
        if (leafAccounts101.contains(item.getCuentaContableId()) || leafAccounts102.contains(item.getCuentaContableId())) {
          if (!NumericUtils.eqZero(item.getCargo())) {
            tot101102 = NumericUtils.bgAdd(tot101102, item.getCargo());
          } else {
            tot101102 = NumericUtils.bgDel(tot101102, item.getAbono());
          }
        } else {
          otrasCuentas.add(item);
        }
      }
      // Entries that do not touch cash or bank, or whose cash lines net to zero, add nothing to
      // the report.
      if (NumericUtils.eqZero(tot101102)) {
        continue;
      }
      // Counterpart lines use the opposite sign: a non-zero abono is added, otherwise the cargo is
      // subtracted. Continuing the example, abonos of 400 to sales and 100 to tax give totOtras =
      // 500, which matches the cash side.
      for (PolizaMovimientoConsultaDto item : otrasCuentas) {
        if (!NumericUtils.eqZero(item.getAbono())) {
          totOtras = NumericUtils.bgAdd(totOtras, item.getAbono());
        } else {
          totOtras = NumericUtils.bgDel(totOtras, item.getCargo());
        }
        final Integer mayorId = mapMayorCuenta.get(item.getCuentaContableId());
        final Integer subcuentaId = mapMayorSubCuenta.get(item.getCuentaContableId());
        // Rows are created on first use and cached by id, so lines from every entry under the same
        // major and subaccount accumulate into one row. A subcuenta row is attached to the mayor
        // row of the line that first creates it.
        RelacionFlujoMayorSupportDto mayorRow = mapMayorRelacionFlujo.get(mayorId);
        if (mayorRow == null) {
          mapMayorRelacionFlujo.put(mayorId, (mayorRow = new RelacionFlujoMayorSupportDto(accountMap.get(mayorId))));
        }
        RelacionFlujoSubcuentaSupportDto subcuentaRow = mapSubcuentaRelacionFlujo.get(subcuentaId);
        if (subcuentaRow == null) {
          mapSubcuentaRelacionFlujo.put(subcuentaId, (subcuentaRow = new RelacionFlujoSubcuentaSupportDto(accountMap.get(subcuentaId))));
          mayorRow.getSubcuentas().add(subcuentaRow);
        }
        // The key joins subaccount id and entry id, for example 42_1007. This gives one detail row
        // per entry per subaccount, even when the entry has several lines under that subaccount.
        String detalleRowKey = Integer.toString(subcuentaId) + "_" + Integer.toString(poliza.getId());
        RelacionFlujoDetalleSupportDto detalleRow = mapDetalleRelacionFlujo.get(detalleRowKey);
        if (detalleRow == null) {
          mapDetalleRelacionFlujo.put(detalleRowKey, (detalleRow = new RelacionFlujoDetalleSupportDto(poliza)));
          subcuentaRow.getDetalles().add(detalleRow);
        }
        // Adds the same signed amount at all three levels, so the mayor, subcuenta and detail
        // totals stay consistent with one another.
        if (!NumericUtils.eqZero(item.getAbono())) {
          mayorRow.setImporte(NumericUtils.bgAdd(mayorRow.getImporte(), item.getAbono()));
          subcuentaRow.setImporte(NumericUtils.bgAdd(subcuentaRow.getImporte(), item.getAbono()));
          detalleRow.setImporte(NumericUtils.bgAdd(detalleRow.getImporte(), item.getAbono()));
        } else {
          mayorRow.setImporte(NumericUtils.bgDel(mayorRow.getImporte(), item.getCargo()));
          subcuentaRow.setImporte(NumericUtils.bgDel(subcuentaRow.getImporte(), item.getCargo()));
          detalleRow.setImporte(NumericUtils.bgDel(detalleRow.getImporte(), item.getCargo()));
        }
      }
      // Any imbalance aborts the whole report rather than skipping the entry. Both totals are
      // formatted with FormatUtils.MillionFormatSixDigits for the message.
      if (!NumericUtils.eq(tot101102, totOtras)) {
        Assert.isTrue(false,
            "La póliza " + poliza.getNumero() + " de " + CatalogConstants.monthNameByIndex(poliza.getPeriodo()) + " no coincide la entrada de bancos/caja (" + FormatUtils.MillionFormatSixDigits.format(tot101102)
                + ") con el resto de las cuentas ("
                + FormatUtils.MillionFormatSixDigits.format(totOtras) + ")");
      }
    }
    // Returns only the mayor rows; subcuenta and detail rows are reached through them.
    return CollectionUtils.mapValuesToList(mapMayorRelacionFlujo);
  }

  /**
   * Works like buildCashFlowRows but on tipo 2 entries, with every sign flipped: cash lines add
   * abono and counterpart lines add cargo. Example: a bank abono of 300 against an expense cargo
   * of 300 gives 300 on both sides. The error message speaks of an outflow (salida) instead.
   */
  @Override
  public List<RelacionFlujoMayorSupportDto> buildCashFlowSummary(Date start, Date end) {
    final List<CuentaContableDto> accounts = this.empresaData.cuentaContableDao().findCuentas(null, null, -1, -1);
    // Collectors.toMap throws IllegalStateException if two accounts share an id; the put loop in
    // buildCashFlowRows would keep the last one instead.
    final Map<Integer, CuentaContableTreeDto> accountMap = accounts.stream().map(CuentaContableTreeDto::toNormal).collect(Collectors.toMap(
        CuentaContableTreeDto::getId,
        x -> x
    ));
    final List<CuentaContableTreeDto> rootAccounts = new ArrayList<>();
    CuentaContableTreeDto m101 = null;
    CuentaContableTreeDto m102 = null;
    for (CuentaContableDto account : accounts) {
      final CuentaContableTreeDto node = accountMap.get(account.getId());
      if (account.getSubcuentaDeId() > 0) {
        accountMap.get(account.getSubcuentaDeId()).agregarHijo(node);
      }
      if (node.isMayor()) {
        if ("101".equals(node.getCodigoAgrupador())) {
          Assert.isNull(m101, "Existe dos cuentas de mayor de caja asociadas al catálogo del sat");
          m101 = node;
        } else if ("102".equals(node.getCodigoAgrupador())) {
          Assert.isNull(m102, "Existe dos cuentas de mayor de bancos asociadas al catálogo del sat");
          m102 = node;
        }
        rootAccounts.add(node);
      }
    }
    final Map<Integer, Integer> mapMayorCuenta = new HashMap<>();
    final Map<Integer, Integer> mapMayorSubCuenta = new HashMap<>();
    for (CuentaContableTreeDto rootAccount : rootAccounts) {
      CfdiReportUtils.mapLeafAccounts(mapMayorCuenta, rootAccount, rootAccount);
      if (rootAccount.getHijos() != null) {
        for (CuentaContableTreeDto subAccount : rootAccount.getHijos()) {
          CfdiReportUtils.mapLeafAccounts(mapMayorSubCuenta, subAccount, subAccount);
        }
      }
    }
    final Map<Integer, List<Integer>> mapRootLeafAccounts = new HashMap<>();
    final List<CuentaContableTreeDto> auxAccounts = new ArrayList<>();
    for (CuentaContableTreeDto rootAccount : rootAccounts) {
      final List<Integer> leafAccounts = new ArrayList<>();
      mapRootLeafAccounts.put(rootAccount.getId(), leafAccounts);
      auxAccounts.add(rootAccount);
      while (!auxAccounts.isEmpty()) {
        final CuentaContableTreeDto node = auxAccounts.remove(auxAccounts.size() - 1);
        if (node.getHijos() != null) {
          for (CuentaContableTreeDto subNode : node.getHijos()) {
            auxAccounts.add(subNode);
          }
        } else {
          leafAccounts.add(node.getId());
        }
      }
    }
    final List<Integer> leafAccounts101 = mapRootLeafAccounts.get(m101.getId());
    final List<Integer> leafAccounts102 = mapRootLeafAccounts.get(m102.getId());
    final List<PolizaDto> polizas = this.empresaData.polizaDao().findPolizas(
        CollectionUtils.toList(FilterFactory.bw("e.fecha", start, end), FilterFactory.eq("e.tipo", 2)),
        CollectionUtils.toList(Order.asc("e.numero")),
        -1,
        -1);
    final List<PolizaMovimientoConsultaDto> movimientos = this.empresaData.polizaDao().findMovimientos(
        CollectionUtils.toList(FilterFactory.bw("p.fecha", start, end), FilterFactory.eq("p.tipo", 2)),
        null,
        -1,
        -1
    );
    // groupingBy produces the same grouping by entry id as the manual loop in buildCashFlowRows.
    final Map<Integer, List<PolizaMovimientoConsultaDto>> mapPolizaMovimientos = movimientos.stream().collect(
        Collectors.groupingBy(PolizaMovimientoConsultaDto::getPolizaId)
    );
    final Map<Integer, RelacionFlujoMayorSupportDto> mapMayorRelacionFlujo = new HashMap<>();
    final Map<Integer, RelacionFlujoSubcuentaSupportDto> mapSubcuentaRelacionFlujo = new HashMap<>();
    final Map<String, RelacionFlujoDetalleSupportDto> mapDetalleRelacionFlujo = new HashMap<>();
    // One list is reused for every entry and cleared at the start of each iteration.
    final List<PolizaMovimientoConsultaDto> restoCuentas = new ArrayList<>();
    for (PolizaDto poliza : polizas) {
      // remove, rather than get, takes each entry's lines out of the map once used, so a repeated
      // entry id would find no lines the second time.
      final List<PolizaMovimientoConsultaDto> polizaMovimientos = mapPolizaMovimientos.remove(poliza.getId());
      if (polizaMovimientos == null) {
        continue;
      }
      BigDecimal tot101102 = NumericUtils.ZERO;
      BigDecimal totOtras = NumericUtils.ZERO;
      restoCuentas.clear();
      for (PolizaMovimientoConsultaDto item : polizaMovimientos) {
        if (leafAccounts101.contains(item.getCuentaContableId()) || leafAccounts102.contains(item.getCuentaContableId())) {
          // Outflow sign rule: a cash or bank abono is added, otherwise the cargo is subtracted.
          if (!NumericUtils.eqZero(item.getAbono())) {
            tot101102 = NumericUtils.bgAdd(tot101102, item.getAbono());
          } else {
            tot101102 = NumericUtils.bgDel(tot101102, item.getCargo());
          }
        } else {
          restoCuentas.add(item);
        }
      }
      if (NumericUtils.eqZero(tot101102)) {
        continue;
      }
      for (PolizaMovimientoConsultaDto item : restoCuentas) {
        // Counterpart lines: a cargo is added, otherwise the abono is subtracted; the same signed
        // amount then feeds the three row levels.
        if (!NumericUtils.eqZero(item.getCargo())) {
          totOtras = NumericUtils.bgAdd(totOtras, item.getCargo());
        } else {
          totOtras = NumericUtils.bgDel(totOtras, item.getAbono());
        }
        final Integer mayorId = mapMayorCuenta.get(item.getCuentaContableId());
        final Integer subcuentaId = mapMayorSubCuenta.get(item.getCuentaContableId());
        RelacionFlujoMayorSupportDto mayorRow = mapMayorRelacionFlujo.get(mayorId);
        if (mayorRow == null) {
          mapMayorRelacionFlujo.put(mayorId, (mayorRow = new RelacionFlujoMayorSupportDto(accountMap.get(mayorId))));
        }
        RelacionFlujoSubcuentaSupportDto subcuentaRow = mapSubcuentaRelacionFlujo.get(subcuentaId);
        if (subcuentaRow == null) {
          mapSubcuentaRelacionFlujo.put(subcuentaId, (subcuentaRow = new RelacionFlujoSubcuentaSupportDto(accountMap.get(subcuentaId))));
          mayorRow.getSubcuentas().add(subcuentaRow);
        }
        String detalleRowKey = Integer.toString(subcuentaId) + "_" + Integer.toString(poliza.getId());
        RelacionFlujoDetalleSupportDto detalleRow = mapDetalleRelacionFlujo.get(detalleRowKey);
        if (detalleRow == null) {
          mapDetalleRelacionFlujo.put(detalleRowKey, (detalleRow = new RelacionFlujoDetalleSupportDto(poliza)));
          subcuentaRow.getDetalles().add(detalleRow);
        }
        if (!NumericUtils.eqZero(item.getCargo())) {
          mayorRow.setImporte(NumericUtils.bgAdd(mayorRow.getImporte(), item.getCargo()));
          subcuentaRow.setImporte(NumericUtils.bgAdd(subcuentaRow.getImporte(), item.getCargo()));
          detalleRow.setImporte(NumericUtils.bgAdd(detalleRow.getImporte(), item.getCargo()));
        } else {
          mayorRow.setImporte(NumericUtils.bgDel(mayorRow.getImporte(), item.getAbono()));
          subcuentaRow.setImporte(NumericUtils.bgDel(subcuentaRow.getImporte(), item.getAbono()));
          detalleRow.setImporte(NumericUtils.bgDel(detalleRow.getImporte(), item.getAbono()));
        }
      }
      // Same balance check as buildCashFlowRows, with the amounts formatted through
      // FormUtils.formatAmount.
      if (!NumericUtils.eq(tot101102, totOtras)) {
        Assert.isTrue(false,
            "La póliza " + poliza.getNumero() + " de " + CatalogConstants.monthNameByIndex(poliza.getPeriodo()) + " no coincide la salida de bancos/caja (" + FormUtils.formatAmount(tot101102)
                + ") con el resto de las cuentas ("
                + FormUtils.formatAmount(totOtras) + ")");
      }
    }
    return CollectionUtils.mapValuesToList(mapMayorRelacionFlujo);
  }

  /**
   * Builds a JSON report of payables dated between start and end. For each payable it gives the
   * deductible and non-deductible totals of its liability entry lines, grouped by account. It also
   * lists the payable's payments, with deductible and non-deductible amounts derived through
   * TaxAmounts.
   */
  @Override
  public JSONObject toCashFlowJson(Date start, Date end) {
    final List<CuentaPorPagarDto> cuentas = this.empresaData.cuentaPorPagarDao().findCuentasPorPagar(
        FilterBuilders.between("e.fecha", start, end),
        CollectionUtils.toList(Order.asc("e.fecha")),
        -1,
        -1
    );
    // An empty period throws RuntimeException instead of returning an empty report.
    if (cuentas.isEmpty()) {
      throw new RuntimeException("No existen cuentas por pagar en el periodo de tiempo indicado");
    }
    // These payable ids restrict the payment query below.
    final List<Integer> aplicaParaIds = cuentas.stream().map(CuentaPorPagarDto::getId).collect(Collectors.toList());
    Map<Integer, List<PolizaMovimientoConsultaDto>> mapPolizaLineas = Collections.emptyMap();
    // Fetches entry lines only for payables that have a liability entry and no cancellation entry;
    // the JSON loop applies the same condition before reading them.
    final List<Integer> polizaIds = cuentas.stream()
        .filter(x -> x.getPolizaPasivoId() > 0 && x.getPolizaCancelacionId() == 0)
        .map(CuentaPorPagarDto::getPolizaPasivoId)
        .collect(Collectors.toList());
    if (!polizaIds.isEmpty()) {
      // Fetches all qualifying entries in one query through anyEq on e.poliza_id, grouped by entry
      // id. The map stays an empty immutable map when no payable qualifies.
      mapPolizaLineas = this.empresaData.polizaDao()
          .findMovimientos(CollectionUtils.toList(FilterFactory.anyEq("e.poliza_id", polizaIds)), null, -1, -1)
          .stream()
          .collect(Collectors.groupingBy(PolizaMovimientoConsultaDto::getPolizaId));
    }
    // Left-joins each payable movement to its payment, ordered by payment date. The row mapper
    // stores cuenta_id in the payment's id field, so groupingBy(getId) groups payments by payable
    // id, not by payment id.
    Map<Integer, List<PagoRealizadoDto>> mapPagos = this.queryList(
        Query.select(this.getConnectionProvider().getSchema(), "cuentaporpagarmovimiento as e")
            .setProjection(Projections.createList()
                .add(Projections.property("e.cuenta_id", "cuentaid"))
                .add(Projections.property("p.fechapago"))
                .add(Projections.property("p.formapago"))
                .add(Projections.property("p.aplicapara"))
                .add(Projections.property("p.deducible"))
                .add(Projections.property("p.concepto"))
                .add(Projections.property("p.comentarios"))
                .add(Projections.property("p.impuestosmxn"))
            )
            .leftJoin("pagorealizado as p", "p.id", "e.pagorealizado_id")
            .add(Restrictions.anyEq("e.cuenta_id", aplicaParaIds))
            .sortAsc("p.fechapago"),
        (rs, rowNum) -> {
          // Any Throwable from the ResultSet getters is rethrown unchecked through sneakyThrow, so
          // the lambda needs no throws clause.
          try {
            PagoRealizadoDto pago = new PagoRealizadoDto();
            pago.setId(rs.getInt("cuentaid"));
            pago.setFechaPago(rs.getTimestamp("fechapago"));
            pago.setFormaPago(rs.getString("formapago"));
            pago.setAplicaPara(rs.getString("aplicapara"));
            pago.setDeducible(rs.getString("deducible"));
            pago.setConcepto(rs.getString("concepto"));
            pago.setComentarios(rs.getString("comentarios"));
            pago.setImpuestosMxn(rs.getString("impuestosmxn"));
            return pago;
          } catch (Throwable t) {
            throw sneakyThrow(t);
          }
        }).stream().collect(Collectors.groupingBy(PagoRealizadoDto::getId));
    final List<CuentaContableDto> accounts = this.empresaData.cuentaContableDao().findCuentas(null, null, -1, -1);
    final Map<Integer, CuentaContableTreeDto> accountMap = accounts.stream().map(CuentaContableTreeDto::toNormal).collect(Collectors.toMap(
        CuentaContableTreeDto::getId,
        x -> x
    ));
    // Roles by the SAT code of major accounts: 503 alone; 501, 502, 504 and 505 go to
    // m500GastosIds. m600GastosIds gets 601 to 614 (range end is exclusive), 701, 703 and 151 to
    // 191. The non-deductible codes are matched only on non-major accounts.
    final List<String> codigosDevolucionesSobreCompras = CollectionUtils.toList("501", "502", "504", "505");
    final List<String> codigosGastos = IntStream.range(601, 615).mapToObj(Integer::toString).collect(Collectors.toList());
    codigosGastos.addAll(CollectionUtils.toList("701", "703"));
    codigosGastos.addAll(IntStream.range(151, 192).mapToObj(Integer::toString).collect(Collectors.toList()));
    final List<String> codigosGastosNoDeducibles = CollectionUtils.toList("601.83", "602.83", "603.81", "604.81", "612.01");
    final List<CuentaContableTreeDto> rootAccounts = new ArrayList<>();
    // Stays 0 when there is no 503 major; line majors are compared against it, so 0 matches no
    // account with a positive id.
    int m503Devoluciones = 0;
    final List<Integer> m500GastosIds = new ArrayList<>();
    final List<Integer> m600GastosIds = new ArrayList<>();
    final List<Integer> gastoNoDeducible = new ArrayList<>();
    for (CuentaContableDto account : accounts) {
      final CuentaContableTreeDto node = accountMap.get(account.getId());
      if (account.getSubcuentaDeId() > 0) {
        accountMap.get(account.getSubcuentaDeId()).agregarHijo(node);
      }
      // Only majors with these codes become roots, so only their leaves appear in mapMayorCuenta;
      // lines on other accounts are skipped in the JSON loop.
      if (node.isMayor()) {
        if ("503".equals(node.getCodigoAgrupador())) {
          Assert.isTrue(m503Devoluciones == 0, "Existe dos cuentas de mayor para devoluciones sobre compras/gastos asociadas al catálogo del sat");
          m503Devoluciones = node.getId();
          rootAccounts.add(node);
        } else if (codigosDevolucionesSobreCompras.contains(node.getCodigoAgrupador())) {
          m500GastosIds.add(node.getId());
          rootAccounts.add(node);
        } else if (codigosGastos.contains(node.getCodigoAgrupador())) {
          m600GastosIds.add(node.getId());
          rootAccounts.add(node);
        }
      } else if (codigosGastosNoDeducibles.contains(node.getCodigoAgrupador())) {
        gastoNoDeducible.add(node.getId());
      }
    }
    final Map<Integer, Integer> mapMayorCuenta = new HashMap<>();
    for (CuentaContableTreeDto rootAccount : rootAccounts) {
      CfdiReportUtils.mapLeafAccounts(mapMayorCuenta, rootAccount, rootAccount);
    }
    //---generar json de cuentas por pagar
    final JSONArray jsonCuentasPagar = new JSONArray();
    for (CuentaPorPagarDto cuenta : cuentas) {
      final JSONObject jsonObject = new JSONObject();
      jsonCuentasPagar.put(jsonObject);
      jsonObject.put("beneficiario", cuenta.getBeneficiarioNombre());
      jsonObject.put("rfc", cuenta.getBeneficiarioRfc());
      jsonObject.put("fecha", FormatUtils.FullDateTimeSecsFormat.format(cuenta.getFecha()));
      jsonObject.put("concepto", cuenta.getConcepto());
      jsonObject.put("total", cuenta.getTotal());
      jsonObject.put("moneda", cuenta.getMoneda());
      jsonObject.put("totPolDeducible", NumericUtils.ZERO);
      jsonObject.put("totPolNoDeducible", NumericUtils.ZERO);
      jsonObject.put("totPagoDeducible", NumericUtils.ZERO);
      jsonObject.put("totPagoNoDeducible", NumericUtils.ZERO);
      // Entry header fields are taken from the first line of the liability entry.
      if (cuenta.getPolizaPasivoId() > 0 && cuenta.getPolizaCancelacionId() == 0) {
        List<PolizaMovimientoConsultaDto> movs = mapPolizaLineas.get(cuenta.getPolizaPasivoId());
        jsonObject.put("pEjercicio", movs.get(0).getPolizaEjercicio());
        jsonObject.put("pPeriodo", movs.get(0).getPolizaPeriodo());
        jsonObject.put("pNumero", movs.get(0).getPolizaNumero());
        jsonObject.put("pConcepto", movs.get(0).getPolizaConcepto());
        // asientos maps an account code to its name, its summed monto and the list of line
        // references.
        jsonObject.put("asientos", new JSONObject());
        for (PolizaMovimientoConsultaDto mov : movs) {
          if (!mapMayorCuenta.containsKey(mov.getCuentaContableId())) {
            continue;
          }
          final int mayorId = mapMayorCuenta.get(mov.getCuentaContableId());
          BigDecimal amount = null;
          boolean gtZero = NumericUtils.gtZero(mov.getCargo());
          String sumaKey = null;
          // The non-deductible check comes first, by account id, so such a subaccount under a 600
          // major counts under totPolNoDeducible. Every branch takes cargo when it is positive,
          // otherwise the negated abono: a cargo of 120 gives 120, and an abono of 20 gives -20.
          if (gastoNoDeducible.contains(mov.getCuentaContableId())) {
            amount = gtZero ? mov.getCargo() : mov.getAbono().negate();
            sumaKey = "totPolNoDeducible";// --- gasto no deducible
          } else if (m503Devoluciones == mayorId) {
            sumaKey = "totPolDeducible";// --- devoluciones sobre compras/gastos
            amount = gtZero ? mov.getCargo() : mov.getAbono().negate();
          } else if (m500GastosIds.contains(mayorId)) {
            sumaKey = "totPolDeducible";
            amount = gtZero ? mov.getCargo() : mov.getAbono().negate();
          } else if (m600GastosIds.contains(mayorId)) {
            sumaKey = "totPolDeducible"; //--- deducible
            amount = gtZero ? mov.getCargo() : mov.getAbono().negate();
          } else {
            continue;
          }
          // Adds the amount into the running total, which starts at NumericUtils.ZERO for each
          // payable.
          jsonObject.put(sumaKey, CfdiReportUtils.sumAmounts(amount, jsonObject.getBigDecimal(sumaKey)));
          JSONObject asiento = jsonObject.getJSONObject("asientos");
          // A repeated account code adds to the existing monto and appends its reference; the
          // first occurrence creates the entry.
          if (asiento.has(mov.getCuentaContable())) {
            asiento = asiento.getJSONObject(mov.getCuentaContable());
            asiento.put("monto", CfdiReportUtils.sumAmounts(amount, asiento.getBigDecimal("monto")));
            asiento.getJSONArray("ref").put(StringUtils.trimToEmpty(mov.getReferencia()));
          } else {
            jsonObject.getJSONObject("asientos").put(
                mov.getCuentaContable(), new JSONObject()
                    .put("nombre", mov.getCuentaContableNombre())
                    .put("monto", amount)
                    .put("ref", new JSONArray().put(StringUtils.trimToEmpty(mov.getReferencia())))
            );
          }
        }
      }
      if (mapPagos.containsKey(cuenta.getId())) {
        List<PagoRealizadoDto> pagos = mapPagos.get(cuenta.getId());
        // Sorts the payable's payments by payment date, ascending.
        pagos = pagos.stream()
            .sorted((a, b) -> a.getFechaPago().compareTo(b.getFechaPago()))
            .collect(Collectors.toList());
        // The tax-name lookup is read from a global configuration entry, once for each payable
        // that has payments.
        final Map<String, String> nameXcode = TaxUtils.mapTaxNamesByCode(this.globalData.globalConfiguracionDao().getJsonObject("__229__"));
        JSONObject listaPagos = new JSONObject();
        jsonObject.put("pagos", listaPagos);
        for (PagoRealizadoDto pago : pagos) {
          JSONObject jsonPago = new JSONObject();
          // listaPagos is a JSON object keyed 0, 1, 2 and so on in payment order; its current
          // length supplies the next key.
          listaPagos.put(Integer.toString(listaPagos.length()), jsonPago);
          // impuestosMxn holds JSON. When it has no gravado key, the entry under the larger of
          // egresoId and ingresoId is taken and rewrapped under that same key. Example: egresoId
          // 15 and ingresoId 0 pick key 15 and rewrap under 15.
          JSONObject tempImpuestos = new JSONObject(pago.getImpuestosMxn());
          if (!tempImpuestos.has("gravado")) {
            tempImpuestos = tempImpuestos.getJSONObject(Integer.toString(Math.max(cuenta.getEgresoId(), cuenta.getIngresoId())));
            tempImpuestos = new JSONObject().put(Integer.toString(Math.max(cuenta.getEgresoId(), cuenta.getIngresoId())), tempImpuestos);
          }
          final TaxAmounts taxAmounts = new TaxAmounts(tempImpuestos, nameXcode);
          jsonPago.put("formaPago", pago.getFormaPago());
          jsonPago.put("aplicaPara", pago.getAplicaPara());
          jsonPago.put("deducible", pago.getDeducible());
          jsonPago.put("fecha", FormatUtils.FullDateTimeSecsFormat.format(pago.getFechaPago()));
          jsonPago.put("concepto", pago.getConcepto());
          jsonPago.put("comentarios", pago.getComentarios());
          // A payment is deductible unless its deducible label is one of the three excluded
          // values.
          boolean deducible = !"Activos Fijos".equals(pago.getDeducible())
              && !"No Aplica".equals(pago.getDeducible())
              && !"No Deducible".equals(pago.getDeducible());
          // With usesGravadoDeduction, isrDeducible is taxable gross plus exempt gross and
          // isrNoDeducible is taxable net plus exempt net. Otherwise the whole net tax goes to one
          // side, chosen by deducible.
          jsonPago.put("isrDeducible", taxAmounts.usesGravadoDeduction ?
              CfdiReportUtils.sumAmounts(taxAmounts.taxableGross, taxAmounts.exemptGross) : deducible ? taxAmounts.getNetTax() : NumericUtils.ZERO);
          jsonPago.put("isrNoDeducible", taxAmounts.usesGravadoDeduction ?
              CfdiReportUtils.sumAmounts(taxAmounts.taxableNet, taxAmounts.exemptNet) : deducible ? NumericUtils.ZERO : taxAmounts.getNetTax());
          // In the gravado case both amounts are added to totPagoDeducible and totPagoNoDeducible
          // is left unchanged; otherwise each amount goes to its own total.
          if (taxAmounts.usesGravadoDeduction) {
            jsonObject.put("totPagoDeducible",
                CfdiReportUtils.sumAmounts(jsonObject.getBigDecimal("totPagoDeducible"), jsonPago.getBigDecimal("isrDeducible"), jsonPago.getBigDecimal("isrNoDeducible")));
          } else {
            jsonObject.put("totPagoDeducible",
                CfdiReportUtils.sumAmounts(jsonObject.getBigDecimal("totPagoDeducible"), jsonPago.getBigDecimal("isrDeducible")));
            jsonObject.put("totPagoNoDeducible",
                CfdiReportUtils.sumAmounts(jsonObject.getBigDecimal("totPagoNoDeducible"), jsonPago.getBigDecimal("isrNoDeducible")));
          }
        }
      }
    }
    // Company name and RFC are looked up by the current connection schema.
    final EmpresaDto empresa = this.globalData.globalEmpresaDao().findBySchema(this.getConnectionProvider().getSchema());
    final JSONObject result = new JSONObject();
    result.put("empresa", empresa.getNombre());
    result.put("rfc", empresa.getRfc());
    result.put("cuentas-contabilidad", jsonCuentasPagar);
    return result;
  }

  /**
   * Builds JSON for payments whose fechapago is between start and end. It excludes depreciation
   * and immediate-deduction document types and, when skipNoDeducibles is set, the three
   * non-deductible labels. Each payment with a linked entry gets its lines summed into bancos,
   * gastos and imps buckets by major account role, and imps is then taken out of gastos.
   */
  @Override
  public JSONObject buildCashFlowJson(Date start, Date end, boolean skipNoDeducibles) {
    final List<Filter> filters = CollectionUtils.toList(FilterFactory.bw("e.fechapago", start, end));
    filters.add(FilterFactory.notIn("e.tipodocumento", Arrays.asList("Depreciacion", "DedInmediata", "DedInmediataAct")));
    if (skipNoDeducibles) {
      filters.add(FilterFactory.notIn("e.deducible", Arrays.asList("Activos Fijos", "No Aplica", "No Deducible")));
    }
    final List<PagoRealizadoDto> pagos = this.empresaData.pagoRealizadoDao().findPagos(
        filters,
        CollectionUtils.toList(Order.asc("e.fechapago"), Order.asc("e.id")),
        -1,
        -1
    );
    final List<CuentaContableDto> accounts = this.empresaData.cuentaContableDao().findCuentas(null, null, -1, -1);
    final Map<Integer, CuentaContableTreeDto> accountMap = accounts.stream().map(CuentaContableTreeDto::toNormal).collect(Collectors.toMap(
        CuentaContableTreeDto::getId,
        x -> x
    ));
    final List<String> codigosDevolucionesSobreCompras = CollectionUtils.toList("501", "502", "504", "505");
    final List<String> codigosGastos = IntStream.range(601, 615).mapToObj(Integer::toString).collect(Collectors.toList());
    codigosGastos.addAll(CollectionUtils.toList("701", "703"));
    codigosGastos.addAll(IntStream.range(151, 192).mapToObj(Integer::toString).collect(Collectors.toList()));
    final List<String> codigosGastosNoDeducibles = CollectionUtils.toList("601.83", "602.83", "603.81", "604.81", "612.01");
    final List<CuentaContableTreeDto> rootAccounts = new ArrayList<>();
    // Zero means no major account was found for that code; each of these six codes allows only one
    // major.
    int m101CajaId = 0;
    int m102BancosId = 0;
    int m201ProveedoresId = 0;
    int m205ProvDivCortoId = 0;
    int m251ProvDivLargoId = 0;
    int m119ImpAcreditableId = 0;
    final List<Integer> m500GastosIds = new ArrayList<>();
    final List<Integer> m600GastosIds = new ArrayList<>();
    final List<Integer> gastoNoDeducible = new ArrayList<>();
    for (CuentaContableDto account : accounts) {
      final CuentaContableTreeDto node = accountMap.get(account.getId());
      if (account.getSubcuentaDeId() > 0) {
        accountMap.get(account.getSubcuentaDeId()).agregarHijo(node);
      }
      if (node.isMayor()) {
        if ("101".equals(node.getCodigoAgrupador())) {
          Assert.isTrue(m101CajaId == 0, "Existe dos cuentas de mayor para caja asociadas al catálogo del sat");
          m101CajaId = node.getId();
          rootAccounts.add(node);
        } else if ("102".equals(node.getCodigoAgrupador())) {
          Assert.isTrue(m102BancosId == 0, "Existe dos cuentas de mayor para bancos asociadas al catálogo del sat");
          m102BancosId = node.getId();
          rootAccounts.add(node);
        } else if ("201".equals(node.getCodigoAgrupador())) {
          Assert.isTrue(m201ProveedoresId == 0, "Existe dos cuentas de mayor para proveedores asociadas al catálogo del sat");
          m201ProveedoresId = node.getId();
          rootAccounts.add(node);
        } else if ("205".equals(node.getCodigoAgrupador())) {
          Assert.isTrue(m205ProvDivCortoId == 0, "Existe dos cuentas de mayor para acreedores diversos a corto plazo asociadas al catálogo del sat");
          m205ProvDivCortoId = node.getId();
          rootAccounts.add(node);
        } else if ("251".equals(node.getCodigoAgrupador())) {
          Assert.isTrue(m251ProvDivLargoId == 0, "Existe dos cuentas de mayor para acreedores diversos a largo plazo asociadas al catálogo del sat");
          m251ProvDivLargoId = node.getId();
          rootAccounts.add(node);
        } else if ("119".equals(node.getCodigoAgrupador())) {
          Assert.isTrue(m119ImpAcreditableId == 0, "Existe dos cuentas de mayor para impuestos acreditables por pagar asociadas al catálogo del sat");
          m119ImpAcreditableId = node.getId();
          rootAccounts.add(node);
        } else if (codigosDevolucionesSobreCompras.contains(node.getCodigoAgrupador())) {
          m500GastosIds.add(node.getId());
          rootAccounts.add(node);
        } else if (codigosGastos.contains(node.getCodigoAgrupador())) {
          m600GastosIds.add(node.getId());
          rootAccounts.add(node);
        }
      } else if (codigosGastosNoDeducibles.contains(node.getCodigoAgrupador())) {
        gastoNoDeducible.add(node.getId());
      }
    }
    // Each root maps its own leaves to its own id, so a line's account resolves to at most one
    // major.
    final Map<Integer, Integer> mapMayorCuenta = new HashMap<>();
    for (CuentaContableTreeDto rootAccount : rootAccounts) {
      CfdiReportUtils.mapLeafAccounts(mapMayorCuenta, rootAccount, rootAccount);
    }
    // Lines of every tipo 2 entry dated in the range, grouped by entry id. A payment whose entry
    // is not among them fails the notNull assert.
    final Map<Integer, List<PolizaMovimientoConsultaDto>> mapPolizaLineas = this.empresaData.polizaDao().findMovimientos(
            CollectionUtils.toList(FilterFactory.bw("p.fecha", start, end), FilterFactory.eq("p.tipo", 2)),
            null,
            -1,
            -1)
        .stream()
        .collect(Collectors.groupingBy(PolizaMovimientoConsultaDto::getPolizaId));
    final JSONArray jsonPagos = new JSONArray();
    for (PagoRealizadoDto pago : pagos) {
      final JSONObject json = new JSONObject();
      jsonPagos.put(json);
      json.put("beneficiario", pago.getBeneficiarioNombre());
      json.put("aplicaPara", pago.getAplicaPara());
      json.put("deducible", pago.getDeducible());
      json.put("fecha", FormatUtils.FullDateTimeSecsFormat.format(pago.getFechaPago()));
      json.put("formaPago", pago.getFormaPago());
      json.put("concepto", pago.getConcepto());
      json.put("monto", pago.getMonto());
      json.put("moneda", pago.getMoneda());
      json.put("impuestosMxn", pago.getImpuestosMxn());
      // Payments without an entry keep only their own fields in the output.
      if (pago.getPolizaId() <= 0) {
        continue;
      }
      List<PolizaMovimientoConsultaDto> lineas = mapPolizaLineas.get(pago.getPolizaId());
      Assert.notNull(lineas, "No se encontró la póliza para el pago: " + pago.getConcepto());
      json.put("pEjercicio", lineas.get(0).getPolizaEjercicio());
      json.put("pPeriodo", lineas.get(0).getPolizaPeriodo());
      json.put("pNumero", lineas.get(0).getPolizaNumero());
      json.put("pConcepto", lineas.get(0).getPolizaConcepto());
      json.put("pFecha", FormatUtils.SimpleDateFormat.format(lineas.get(0).getPolizaFecha()));
      //iterar polizas para llenar json
      for (PolizaMovimientoConsultaDto poliza : lineas) {
        if (!mapMayorCuenta.containsKey(poliza.getCuentaContableId())) {
          continue;
        }
        final int mayorId = mapMayorCuenta.get(poliza.getCuentaContableId());
        boolean gtZero = NumericUtils.gtZero(poliza.getCargo());
        String sumaKey = null;
        BigDecimal amount = null;
        // Cash or bank lines: an abono goes to bancos, and a positive cargo goes to gastos.
        if (m101CajaId == mayorId || m102BancosId == mayorId) {
          if (!gtZero) {
            sumaKey = "bancos";
            amount = poliza.getAbono();
          } else {
            sumaKey = "gastos";
            amount = poliza.getCargo();
          }
        } else if (m201ProveedoresId == mayorId) {
          sumaKey = "gastos";
          if (!gtZero) {
            continue;
          }
          amount = poliza.getCargo();
        } else if (m205ProvDivCortoId == mayorId || m251ProvDivLargoId == mayorId) {
          sumaKey = "gastos";
          if (!gtZero) {
            continue;
          }
          amount = poliza.getCargo();
        } else if (m119ImpAcreditableId == mayorId) {
          sumaKey = "imps";
          if (gtZero) {
            continue;
          }
          amount = poliza.getAbono();
        } else if (m500GastosIds.contains(mayorId)) {
          sumaKey = "gastos";
          if (!gtZero) {
            continue;
          }
          amount = poliza.getCargo();
        } else if (m600GastosIds.contains(mayorId)) {
          sumaKey = "gastos";
          amount = gtZero ? poliza.getCargo() : poliza.getAbono().negate();
        } else if (gastoNoDeducible.contains(poliza.getCuentaContableId())) {
          sumaKey = "gastos";
          amount = gtZero ? poliza.getCargo() : poliza.getAbono().negate();
        }
        // Each bucket is created on first use with total zero and an empty cuentas object keyed by
        // account code.
        if (!json.has(sumaKey)) {
          json.put(sumaKey, new JSONObject().put("total", NumericUtils.ZERO).put("cuentas", new JSONObject()));
        }
        JSONObject jsonSumatoria = json.getJSONObject(sumaKey);
        jsonSumatoria.put("total", CfdiReportUtils.sumAmounts(amount, jsonSumatoria.getBigDecimal("total")));
        JSONObject jsonCuentas = jsonSumatoria.getJSONObject("cuentas");
        if (jsonCuentas.has(poliza.getCuentaContable())) {
          JSONObject jsonCuenta = jsonCuentas.getJSONObject(poliza.getCuentaContable());
          jsonCuenta.put("monto", CfdiReportUtils.sumAmounts(amount, jsonCuenta.getBigDecimal("monto")));
          jsonCuenta.getJSONArray("ref").put(StringUtils.trimToEmpty(poliza.getReferencia()));
        } else {
          jsonCuentas.put(
              poliza.getCuentaContable(), new JSONObject()
                  .put("nombre", poliza.getCuentaContableNombre())
                  .put("monto", amount)
                  .put("ref", new JSONArray().put(StringUtils.trimToEmpty(poliza.getReferencia())))
          );
        }
      }
      // When a payment has both imps and gastos, the imps bucket is removed and its total is
      // subtracted from the gastos total. That amount is then taken from the accounts in keySet
      // order, each reduced at most to zero. Example: imps 16 against accounts of 10 and 30 leaves
      // them at 0 and 24. If gastos is absent, imps stays in the output.
      if (json.has("imps") && json.has("gastos")) {
        final JSONObject gastosJson = json.getJSONObject("gastos");
        BigDecimal impuestos = ((JSONObject) json.remove("imps")).getBigDecimal("total");
        gastosJson.put("total", CfdiReportUtils.subtractAmounts(gastosJson.getBigDecimal("total"), impuestos));
        final JSONObject cuentasGastos = gastosJson.getJSONObject("cuentas");
        for (String accountKey : cuentasGastos.keySet()) {
          final JSONObject cuentaGasto = cuentasGastos.getJSONObject(accountKey);
          BigDecimal value = NumericUtils.gt(impuestos, cuentaGasto.getBigDecimal("monto")) ? cuentaGasto.getBigDecimal("monto") : impuestos;
          cuentaGasto.put("monto", CfdiReportUtils.subtractAmounts(cuentaGasto.getBigDecimal("monto"), value));
          impuestos = CfdiReportUtils.subtractAmounts(impuestos, value);
        }
      }
    }
    final EmpresaDto empresa = this.globalData.globalEmpresaDao().findBySchema(this.getConnectionProvider().getSchema());
    final JSONObject result = new JSONObject();
    result.put("empresa", empresa.getNombre());
    result.put("rfc", empresa.getRfc());
    result.put("pagos-contabilidad", jsonPagos);
    return result;
  }

  /**
   * Selects payments like buildCashFlowJson, except that skipNoDeducibles drops only two labels.
   * Each linked entry contributes only its lines on the accounts coded 118.01 and 118.02, summed
   * by cargo into a single iva bucket.
   */
  @Override
  public JSONObject buildCashFlowJsonDetailed(Date start, Date end, boolean skipNoDeducibles) {
    final List<Filter> filters = CollectionUtils.toList(FilterFactory.bw("e.fechapago", start, end));
    filters.add(FilterFactory.notIn("e.tipodocumento", "Depreciacion", "DedInmediata", "DedInmediataAct"));
    if (skipNoDeducibles) {
      filters.add(FilterFactory.notIn("e.deducible", Arrays.asList("No Aplica", "No Deducible")));
    }
    final List<PagoRealizadoDto> pagos = this.empresaData.pagoRealizadoDao().findPagos(
        filters,
        CollectionUtils.toList(Order.asc("e.fechapago"), Order.asc("e.id")),
        -1,
        -1
    );

    // Matches accounts by exact code whether or not they are major, and builds no tree. An id
    // stays 0, and matches no line, when its code is absent.
    List<CuentaContableDto> accounts = this.empresaData.cuentaContableDao().findCuentas(null, null, -1, -1);
    int m118IvaPendienteEfectivo = 0;
    int m118IvaPendienteFacturado = 0;
    for (CuentaContableDto account : accounts) {
      if ("118.01".equals(account.getCodigoAgrupador())) {
        Assert.isTrue(m118IvaPendienteEfectivo == 0, "Existen dos o más cuentas asignadas al código agrupador del SAT 118.01");
        m118IvaPendienteEfectivo = account.getId();
      } else if ("118.02".equals(account.getCodigoAgrupador())) {
        Assert.isTrue(m118IvaPendienteFacturado == 0, "Existen dos o más cuentas asignadas al código agrupador del SAT 118.02");
        m118IvaPendienteFacturado = account.getId();
      }
    }
    final Map<Integer, List<PolizaMovimientoConsultaDto>> mapPolizaLineas = this.empresaData.polizaDao().findMovimientos(
            CollectionUtils.toList(FilterFactory.bw("p.fecha", start, end), FilterFactory.eq("p.tipo", 2)),
            null,
            -1,
            -1)
        .stream()
        .collect(Collectors.groupingBy(PolizaMovimientoConsultaDto::getPolizaId));
    final JSONArray jsonPagos = new JSONArray();
    for (PagoRealizadoDto pago : pagos) {
      final JSONObject json = new JSONObject();
      jsonPagos.put(json);
      json.put("beneficiario", pago.getBeneficiarioNombre());
      json.put("aplicaPara", pago.getAplicaPara());
      json.put("deducible", pago.getDeducible());
      json.put("fecha", FormatUtils.FullDateTimeSecsFormat.format(pago.getFechaPago()));
      json.put("formaPago", pago.getFormaPago());
      json.put("concepto", pago.getConcepto());
      json.put("monto", pago.getMonto());
      json.put("moneda", pago.getMoneda());
      json.put("impuestosMxn", pago.getImpuestosMxn());
      if (pago.getPolizaId() <= 0) {
        continue;
      }
      List<PolizaMovimientoConsultaDto> lineas = mapPolizaLineas.get(pago.getPolizaId());
      Assert.notNull(lineas, "No se encontró la póliza para el pago: " + pago.getConcepto());
      json.put("pEjercicio", lineas.get(0).getPolizaEjercicio());
      json.put("pPeriodo", lineas.get(0).getPolizaPeriodo());
      json.put("pNumero", lineas.get(0).getPolizaNumero());
      json.put("pConcepto", lineas.get(0).getPolizaConcepto());
      json.put("pFecha", FormatUtils.SimpleDateFormat.format(lineas.get(0).getPolizaFecha()));
      //iterar polizas para llenar json
      for (PolizaMovimientoConsultaDto poliza : lineas) {
        // Lines on other accounts are skipped, so a payment whose entry touches neither account
        // gets no iva key.
        if (m118IvaPendienteEfectivo != poliza.getCuentaContableId() && m118IvaPendienteFacturado != poliza.getCuentaContableId()) {
          continue;
        }
        final String sumaKey = "iva";
        if (!json.has(sumaKey)) {
          json.put(sumaKey, new JSONObject().put("total", NumericUtils.ZERO).put("cuentas", new JSONObject()));
        }
        JSONObject jsonSumatoria = json.getJSONObject(sumaKey);
        // Only the cargo is summed; an abono on these accounts leaves the totals unchanged.
        jsonSumatoria.put("total", CfdiReportUtils.sumAmounts(poliza.getCargo(), jsonSumatoria.getBigDecimal("total")));
        JSONObject jsonCuentas = jsonSumatoria.getJSONObject("cuentas");
        if (jsonCuentas.has(poliza.getCuentaContable())) {
          JSONObject jsonCuenta = jsonCuentas.getJSONObject(poliza.getCuentaContable());
          jsonCuenta.put("monto", CfdiReportUtils.sumAmounts(poliza.getCargo(), jsonCuenta.getBigDecimal("monto")));
          jsonCuenta.getJSONArray("ref").put(StringUtils.trimToEmpty(poliza.getReferencia()));
        } else {
          jsonCuentas.put(
              poliza.getCuentaContable(), new JSONObject()
                  .put("nombre", poliza.getCuentaContableNombre())
                  .put("monto", poliza.getCargo())
                  .put("ref", new JSONArray().put(StringUtils.trimToEmpty(poliza.getReferencia())))
          );
        }
      }
    }
    final EmpresaDto empresa = this.globalData.globalEmpresaDao().findBySchema(this.getConnectionProvider().getSchema());
    final JSONObject result = new JSONObject();
    result.put("empresa", empresa.getNombre());
    result.put("rfc", empresa.getRfc());
    result.put("pagos-contabilidad", jsonPagos);
    return result;
  }

  // Rethrows a checked exception from inside a lambda without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast to T lets any Throwable through without a throws clause that the caller
    // must handle. Callers write throw sneakyThrow(t) so the compiler sees a throw, although the
    // method never returns normally.
    throw (T) thrown;
  }
}
