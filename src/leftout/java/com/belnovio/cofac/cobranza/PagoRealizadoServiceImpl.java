/*
 * Records, edits and deletes outgoing payments (pagorealizado rows). It also keeps the bank status
 * of whatever those payments settle in step: accounts payable and their movements, received CFDIs
 * (egreso), issued CFDIs (ingreso), payroll CFDIs, fixed-asset rows and payment-receipt items
 * (pagoegreso). Each write method validates through assertValidPayment and closed-month checks,
 * draws an id from cofac_sequence, inserts or diff-updates the pagorealizado row, and then updates
 * the linked tables. The tipodocumento written at insert time decides how removePayment later
 * undoes those side effects, so inserts and removePayment must stay in agreement. Reads go through
 * buscarPagos and searchPayments, which the write paths also reuse to load stored state.
 */
package com.belnovio.cofac.cobranza;

import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.banking.AccountsPayablePaymentService;
import com.belnovio.cofac.ingreso.QueryDaoSupport;
import com.belnovio.cofac.dao.mapper.empresa.bancos.CuentaPorPagarMovimientoRowMapper;
import com.belnovio.cofac.dao.mapper.empresa.bancos.PagoRealizadoRowMapper;
import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoEgresoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Gets its query helpers (queryInt, queryBigDecimal, queryIntegers, queryList, executeUpdate,
 * applyFilters, applyOrders, singleOrNull) from QueryDaoSupport, and reaches other tables' DAOs
 * through empresaDataContext. Validation uses Spring's Assert, so a rejected request surfaces as
 * an IllegalArgumentException carrying the Spanish message. In every method here that writes, the
 * Assert checks come before the first write of that call.
 */
public class PagoRealizadoServiceImpl extends QueryDaoSupport implements
    AccountsPayablePaymentService {
  /**
   * Supplies the DAOs for cuentas bancarias, personas, cuentas por pagar, CFDIs, pagoegreso,
   * ejercicio status and pólizas. It is filled by Spring field injection, so it stays null if the
   * class is built outside the container.
   */
  @Autowired
  private EmpresaDataContext empresaDataContext;

  /**
   * Shared first step of every entry point that takes a PagoRealizadoDto. It also mutates the DTO:
   * a blank moneda becomes MXN and numeroOperacion is trimmed to a non-null string, and later
   * inserts and diffs read those normalized values. A bank account id of zero or less means "no
   * account" and is not looked up, while a positive one must exist.
   */
  private void assertValidPayment(PagoRealizadoDto payment) {
    Assert.notNull(payment, "El PAGO es inválido");
    Assert.hasText(payment.getConcepto(), "El concepto es requerido");
    Assert.notNull(payment.getFechaPago(), "La fecha de pago es inválida");
    Assert.hasText(payment.getFormaPago(), "La forma de pago es inválida");

    // The default is applied before the currency checks below, so a blank moneda is treated as MXN
    // and needs no tipoCambio.
    if (StringUtils.trimToNull(payment.getMoneda()) == null) {
      payment.setMoneda("MXN");
    }
    // A zero monto passes. A null monto fails on the null test before gteZero is reached.
    Assert.isTrue(payment.getMonto() != null && NumericUtils.gteZero(payment.getMonto()),
        "El monto debe ser igual o mayor que cero");

    if (!"MXN".equals(payment.getMoneda())) {
      Assert.isTrue(payment.getTipoCambio() != null && NumericUtils.gtZero(payment.getTipoCambio()),
          "El tipo de cambio es requerido");
    }

    if (payment.getCuentaEmisorId() > 0) {
      Assert.notNull((CuentaBancariaDto) this.empresaDataContext.cuentaBancariaDao().buscarUno(
              FilterBuilder.filterById(payment.getCuentaEmisorId())),
          "La cuenta bancaria del emisor no existe con el id proporcionado");
    }

    if (payment.getCuentaReceptorId() > 0) {
      Assert.notNull((CuentaBancariaDto) this.empresaDataContext.cuentaBancariaDao().buscarUno(
              FilterBuilder.filterById(payment.getCuentaReceptorId())),
          "La cuenta bancaria del receptor no existe con el id proporcionado");
    }

    // Written back to the DTO, so a null numeroOperacion reaches the insert and the diff
    // comparisons in updatePayment and cancelPayment as an empty string.
    payment.setNumeroOperacion(StringUtils.trimToEmpty(payment.getNumeroOperacion()));
  }

  /**
   * Pays one or more accounts payable in a single pagorealizado row with tipodocumento CxP.
   * Movements are grouped by account. A validation pass checks each group and caches its account;
   * then the row is inserted, and a write pass stores the movements and refreshes each account's
   * pagado, pagadomxn and status. A payroll account takes CFDI ids instead of a beneficiary, and a
   * positive recibidoId ties the payment to a received payment CFDI. Returns the new pagorealizado
   * id.
   */
  @Override
  public int insertPayment(PagoRealizadoDto payment,
      List<CuentaPorPagarMovimientoDto> payments, List<Integer> cfdiIds) {
    this.assertValidPayment(payment);
    Assert.notEmpty(payments, "Los importes son inválidos");

    // A payment dated in a closed month is rejected before anything else is loaded.
    // Assert.isTrue(false, ...) serves as an unconditional throw carrying the formatted month.
    boolean ejercicioCerrado = this.empresaDataContext.statusEjercicioDao().isMesCerrado(
        payment.getFechaPago());
    if (ejercicioCerrado) {
      Assert.isTrue(false, "El mes ha sido cerrado: "
          + FormatUtils.StringMonthYearFormat.format(payment.getFechaPago()));
    }

    // A beneficiarioId of 0 skips this lookup. For non-payroll accounts the loop below then
    // rejects it.
    if (payment.getBeneficiarioId() > 0) {
      Assert.notNull(
          (PersonaDto) this.empresaDataContext.personaDao().buscarUno(
              FilterBuilder.filterById(payment.getBeneficiarioId())),
          "El beneficiario no existe con el id proporcionado");
    }

    // cfdis stays null unless a payroll account is found. Later steps test cfdis == null to choose
    // between summing the movements and taking the payment's own monto and taxes.
    List<IngresoDto> cfdis = null;
    // Caches each account loaded in the validation pass, keyed by account id. The write pass
    // reuses the same DTOs, including the pagadoMxn and total read before any write.
    Map cuentasPorPagar = new HashMap<>();

    // Groups movements by cuentaId; for example, movements for accounts 7, 7 and 9 give {7: two
    // movements, 9: one}. A movement with cuentaId 0 forms its own group and fails the first
    // assertion inside the loop.
    Map cuentaPagos = payments.stream().collect(
        Collectors.groupingBy((CuentaPorPagarMovimientoDto p) -> p.getCuentaId()));

    for (Integer cuentaPorPagarId : (Set<Integer>) cuentaPagos.keySet()) {
      List<CuentaPorPagarMovimientoDto> cuentaPayments =
          (List<CuentaPorPagarMovimientoDto>) cuentaPagos.get(cuentaPorPagarId);

      // Each movement needs a positive parcialidad, a moneda, and positive saldoAnterior and
      // importePagado, with importePagado no larger than saldoAnterior. Amounts pass through
      // safeBg before the gtZero checks.
      for (CuentaPorPagarMovimientoDto p : cuentaPayments) {
        Assert.isTrue(p.getCuentaId() > 0,
            "El id de una cuenta por pagar es cero");
        Assert.isTrue(p.getParcialidad() > 0,
            "La parcialidad debe ser mayor que cero en una cuenta por pagar");
        Assert.hasText(p.getMoneda(), "La moneda debe existir en una cuenta por pagar");
        Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(p.getSaldoAnterior())),
            "El saldo actual debe ser mayor que cero");
        Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(p.getImportePagado())),
            "El monto pagado debe ser mayor que cero");
        Assert.isTrue(
            NumericUtils.lte(p.getImportePagado(), p.getSaldoAnterior()),
            "El monto pagado debe ser menor o igual que el saldo actual");
      }

      CuentaPorPagarDto cuentaPagar = this.empresaDataContext.cuentaPorPagarDao().buscarUno(
          FilterBuilder.filterById(cuentaPorPagarId.intValue()));
      Assert.notNull(cuentaPagar, "La cuenta no existe con el id proporcionado");

      // An account whose origen is "Nomina" requires the whole request to hold exactly one
      // movement, and every given CFDI id must resolve to an ingreso row. Accounts of any other
      // origin need a beneficiary instead.
      if ("Nomina".equals(cuentaPagar.getOrigen())) {
        Assert.isTrue(payments.size() == 1,
            "Cuando se paga una nómina, solo se permite una sola cuenta");
        Assert.notEmpty(cfdiIds, "Los ids de cfdis emitidos de nómina son inválidos");

        cfdis =
            this.empresaDataContext.ingresoDao().buscar(
                FilterBuilder.filterIn("e.id", cfdiIds), null, -1, -1);
        // Comparing sizes catches ids that do not exist. A repeated id also fails, because the IN
        // query returns that row once: ids [5, 5] give one CFDI against a list of two.
        Assert.isTrue(cfdis.size() == cfdiIds.size(),
            "El listado de cfdis de nómina es diferente a la lista de ids proporcionada");
      } else {
        Assert.isTrue(payment.getBeneficiarioId() > 0,
            "El beneficiario debe existir cuando el pago no es de nómina");
      }

      // Accounts already marked Pagada or Cancelada cannot take new movements.
      if ("Pagada".equals(cuentaPagar.getStatus())) {
        Assert
            .isTrue(false, "La cuenta por pagar ya fue pagada: " + cuentaPagar.getConcepto());
      }
      if ("Cancelada".equals(cuentaPagar.getStatus())) {
        Assert.isTrue(false,
            "La cuenta por pagar ya fue cancelada: " + cuentaPagar.getConcepto());
      }

      cuentasPorPagar.put(cuentaPorPagarId, cuentaPagar);
    }
    // A positive recibidoId must name a received CFDI of type pago, and recibidoXmlId must name an
    // existing pagoegreso row. Both links are written after the account updates below.
    if (payment.getRecibidoId() > 0) {
      EgresoDto cfdi = this.empresaDataContext.egresoDao().buscarUno(
          FilterBuilder.filterById(payment.getRecibidoId()));
      Assert.notNull(cfdi, "El cfdi recibido de pago no existe con el id proporcionado");
      Assert.isTrue("pago".equals(cfdi.getTipoComprobante()),
          "El tipo de comprobate no es pago para el cfdi recibido en el pago");
      Assert.isTrue(payment.getRecibidoXmlId() > 0, "No se proporcionó el id del pagoingreso");

      PagoEgresoDto pagoEgreso = (PagoEgresoDto) this.empresaDataContext.pagoEgresoDao().buscarUno(
          FilterBuilder.filterById(payment.getRecibidoXmlId()));
      Assert.notNull(pagoEgreso, "El pagoegreso no existe con el id proporcionado");
    }

    Date today = new Date();
    // For payroll, the MXN total is the payment's monto as given. Otherwise it starts at zero and
    // the loop below adds each movement's importePagadoMxn.
    BigDecimal totalMxn = cfdis == null ? NumericUtils.ZERO : payment.getMonto();
    JSONObject impuestosPagosMxn = null;

    if (cfdis == null) {
      impuestosPagosMxn = new JSONObject();

      for (Integer cuentaPorPagarId : (Set<Integer>) cuentaPagos.keySet()) {
        CuentaPorPagarDto cuentaPorPagar =
            (CuentaPorPagarDto) cuentasPorPagar.get(cuentaPorPagarId);
        List<CuentaPorPagarMovimientoDto> payDtos =
            (List<CuentaPorPagarMovimientoDto>) cuentaPagos.get(cuentaPorPagarId);
        // conParcialidad looks only at this account's group size. For egresoId 57 with movements
        // of parcialidad 2 and 3, the keys are 57_2 and 57_3; a single movement yields 57.
        // updatePayment rebuilds keys the same way, while removePayment reads only the plain key.
        boolean conParcialidad = payDtos.size() > 1;

        for (CuentaPorPagarMovimientoDto b : payDtos) {
          totalMxn = NumericUtils.bgAdd(totalMxn, b.getImportePagadoMxn());
          // Taxes are keyed by egreso id, plus the partiality when the account has several movements
          String key =
              Integer.toString(cuentaPorPagar.getEgresoId()) + (conParcialidad
                  ? "_" + b.getParcialidad()
                  : "");
          // Maps each key to the movement's taxes JSON. Two movements of one account with the same
          // parcialidad share a key, so the later one replaces the earlier.
          impuestosPagosMxn.put(key, b.getImpuestosJson());
        }
      }
    }

    // The id is drawn before the insert so the same value can be stored as pagorealizado_id on the
    // movements and returned to the caller.
    int payId =
        this.queryInt(Query.fromSequence(this.getQueryContext().getDialect(), "cofac_sequence"));

    // egreso_id, ingreso_id, poliza_id and movimientos start null for CxP payments. Beneficiary,
    // bank-account and recibido ids of zero or less are stored as null. impuestosmxn is the JSON
    // built above or, for payroll, the caller's string unchanged.
    this.executeUpdate(Query.insert(this.getQueryContext().getDialect(), "pagorealizado")
        .addValue("id", Integer.valueOf(payId)).addValue("creacion", today)
        .addValue("egreso_id", null).addValue("ingreso_id", null)
        .addValue("beneficiario_id", payment.getBeneficiarioId() == 0
            ? null
            : Integer.valueOf(payment.getBeneficiarioId()))
        .addValue("concepto", payment.getConcepto())
        .addValue("tipodocumento", "CxP")
        .addValue("aplicapara", payment.getAplicaPara())
        .addValue("deducible", payment.getDeducible())
        .addValue("fechapago", payment.getFechaPago())
        .addValue("formapago", payment.getFormaPago())
        .addValue("numerooperacion",
            StringUtils.trimToEmpty(payment.getNumeroOperacion()))
        .addValue("monto", payment.getMonto()).addValue("moneda", payment.getMoneda())
        .addValue("tipocambio", payment.getTipoCambio())
        .addValue("cuentaemisor_id", payment.getCuentaEmisorId() <= 0
            ? null
            : Integer.valueOf(payment.getCuentaEmisorId()))
        .addValue("cuentareceptor_id", payment.getCuentaReceptorId() <= 0
            ? null
            : Integer.valueOf(payment.getCuentaReceptorId()))
        .addValue("poliza_id", null).addValue("montomxn", totalMxn).addValue("impuestosmxn",
            cfdis == null
                ? impuestosPagosMxn.toString()
                : payment.getImpuestosMxn())
        .addValue("comentarios", StringUtils.trimToNull(payment.getComentarios()))
        .addValue("recibido_id", payment.getRecibidoId() <= 0
            ? null
            : Integer.valueOf(payment.getRecibidoId()))
        .addValue("movimientos", null));

    // Write pass over the same grouping. It must follow the pagorealizado insert, because each
    // movement stores payId as pagorealizado_id.
    for (Integer cuentaPorPagarId : (Set<Integer>) cuentaPagos.keySet()) {
      CuentaPorPagarDto cuentaPorPagar =
          (CuentaPorPagarDto) cuentasPorPagar.get(cuentaPorPagarId);
      List<CuentaPorPagarMovimientoDto> cuentaPayments =
          (List<CuentaPorPagarMovimientoDto>) cuentaPagos.get(cuentaPorPagarId);
      // Accumulates the MXN amounts of only this request's movements for the account, to be added
      // to the account's cached pagadoMxn below.
      BigDecimal importePagadoMxn = NumericUtils.ZERO;

      for (CuentaPorPagarMovimientoDto p : cuentaPayments) {
        int id =
            this.queryInt(Query.fromSequence(this.getQueryContext().getDialect(), "cofac_sequence"));

        this.executeUpdate(Query.insert(this.getQueryContext().getDialect(), "cuentaporpagarmovimiento")
            .addValue("id", Integer.valueOf(id))
                .addValue("cuenta_id", Integer.valueOf(cuentaPorPagar.getId()))
            .addValue("pagorealizado_id", Integer.valueOf(payId))
                .addValue("moneda", p.getMoneda())
            .addValue("tipocambio", p.getTipoCambio())
                .addValue("parcialidad", Integer.valueOf(p.getParcialidad()))
            .addValue("saldoanterior", p.getSaldoAnterior())
                .addValue("importepagado", p.getImportePagado())
            .addValue("saldoinsoluto", p.getSaldoInsoluto()));
        importePagadoMxn =
            CurrencyUtils.sumar(importePagadoMxn, p.getImportePagadoMxn());
      }

      // Re-summed from every movement of the account after the inserts, so it covers earlier
      // payments plus this one: earlier 300 plus new 200 gives 500.
      BigDecimal pagado = this.queryBigDecimal(Query
          .select(this.getQueryContext().getDialect(), "cuentaporpagarmovimiento as e")
          .setProjection(Projections.sum("e.importepagado")).add(
              Restrictions.eq("e.cuenta_id", Integer.valueOf(cuentaPorPagar.getId()))));
      // Compared with the account total read in the validation pass. With total 500, pagado 500
      // gives Pagada and pagado 400 gives Abonada.
      String status =
          NumericUtils.gte(pagado, cuentaPorPagar.getTotal()) ? "Pagada"
              : "Abonada";

      // pagado is replaced by the fresh sum, whereas pagadomxn is the cached pagadoMxn plus this
      // request's MXN amounts, for example 1,000 + 250 = 1,250.
      this.executeUpdate(Query.update(this.getQueryContext().getDialect(), "cuentaporpagar")
          .addValue("status", status).addValue("pagado", pagado).addValue("pagadomxn",
              CurrencyUtils.sumar(cuentaPorPagar.getPagadoMxn(), importePagadoMxn))
          .add(Restrictions.eq("id", Integer.valueOf(cuentaPorPagar.getId()))));

      // cfdis is set here, because the validation pass loaded it for this same payroll account.
      // Each CFDI is marked Pagada and linked through a pagorealizadoorigen row, which
      // removePayment later reads to reset it.
      if ("Nomina".equals(cuentaPorPagar.getOrigen())) {
        for (IngresoDto cfdi : cfdis) {
          this.executeUpdate(Query.update(this.getQueryContext().getDialect(), "ingreso")
              .addValue("statusbanco", "Pagada")
              .add(Restrictions.eq("id", Integer.valueOf(cfdi.getId()))));
          this.executeUpdate(Query.insert(this.getQueryContext().getDialect(), "pagorealizadoorigen")
              .addValue("pago_id", Integer.valueOf(payId))
              .addValue("ingreso_id", Integer.valueOf(cfdi.getId()))
              .addValue("egreso_id", null));
        }
      } else {
        // The account's source egreso takes the same Pagada or Abonada status as the account.
        this.executeUpdate(Query.update(this.getQueryContext().getDialect(), "egreso")
            .addValue("statusbanco", status)
            .add(Restrictions.eq("id", Integer.valueOf(cuentaPorPagar.getEgresoId()))));
      }
    }

    // Compares the pagoegreso items of the received payment CFDI with the pagorealizado rows
    // pointing to it through recibido_id, which now include this payment. A CFDI with 2 items is
    // left unchanged after the first linked payment (2 vs 1) and becomes Pagada with the second (2
    // vs 2).
    if (payment.getRecibidoId() > 0) {
      int pagadosEgreso = this.empresaDataContext.pagoEgresoDao().contar(
              FilterBuilder.filterEq("e.egreso_id", Integer.valueOf(payment.getRecibidoId())));
      int pagosRealizados = contarPagos(
          FilterBuilder.filterEq("e.recibido_id", Integer.valueOf(payment.getRecibidoId())));

      if (pagadosEgreso == pagosRealizados) {
        this.executeUpdate(Query.update(this.getQueryContext().getDialect(), "egreso")
            .addValue("statusbanco", "Pagada")
            .addValue("tipodocumento", "CxP")
            .add(Restrictions.eq("id", Integer.valueOf(payment.getRecibidoId()))));
      }

      // Stores the back-link on the pagoegreso item named by recibidoXmlId; unlinkPayment later
      // finds the item through this column.
      this.executeUpdate(Query.update(this.getQueryContext().getDialect(), "pagoegreso")
          .addValue("pagorealizado_id", Integer.valueOf(payId))
          .add(Restrictions.eq("id", Integer.valueOf(payment.getRecibidoXmlId()))));
    }

    return payId;
  }

  /**
   * Edits a CxP payment and its existing movements, identified by their ids, without adding or
   * removing movements. Stored state is loaded first: the payment, each account and each movement.
   * All checks run before any write; then only changed columns are updated, the taxes JSON is
   * rebuilt, and each account's pagado, pagadomxn and status are recomputed.
   */
  @Override
  public void updatePayment(PagoRealizadoDto payment,
      List<CuentaPorPagarMovimientoDto> payments) {
    this.assertValidPayment(payment);
    Assert.notEmpty(payments, "Los importes son inválidos");
    boolean ejercicioCerrado = this.empresaDataContext.statusEjercicioDao().isMesCerrado(
        payment.getFechaPago());

    if (ejercicioCerrado) {
      Assert.isTrue(false, "El mes ha sido cerrado: "
          + FormatUtils.StringMonthYearFormat.format(payment.getFechaPago()));
    }

    // anterior is the stored payment. Its date, currency, rate, amount and taxes decide which
    // edits are still allowed once a poliza exists.
    PagoRealizadoDto anterior = buscarPago(FilterBuilder.filterById(payment.getId()));
    Assert.notNull(anterior, "El pago no existe con el id proporcionado");

    // When the date moves, the stored month must be open too, since the payment leaves it.
    boolean cambiaFecha = Helper.isDiff(anterior.getFechaPago(), payment.getFechaPago());
    if (cambiaFecha) {
      ejercicioCerrado = this.empresaDataContext.statusEjercicioDao().isMesCerrado(
          anterior.getFechaPago());
      if (ejercicioCerrado) {
        Assert.isTrue(false, "El mes ha sido cerrado: "
            + FormatUtils.StringMonthYearFormat.format(anterior.getFechaPago()));
      }
    }

    if (payment.getBeneficiarioId() > 0) {
      Assert.notNull(
          (PersonaDto) this.empresaDataContext.personaDao().buscarUno(
              FilterBuilder.filterById(payment.getBeneficiarioId())),
          "El beneficiario no existe con el id proporcionado");
    }

    // cuentas caches the loaded accounts by account id. actuales holds each stored movement by
    // movement id and is later used both for the column diffs and for the MXN correction.
    Map cuentas = new HashMap<>();
    Map actuales = new HashMap<>();
    Map cuentaPagos = payments.stream().collect(
        Collectors.groupingBy((CuentaPorPagarMovimientoDto p) -> p.getCuentaId()));

    for (Integer id : (Set<Integer>) cuentaPagos.keySet()) {
      CuentaPorPagarDto cuentaPorPagar =
          this.empresaDataContext.cuentaPorPagarDao().buscarUno(
                  FilterBuilder.filterById(id.intValue()));
      cuentas.put(id, cuentaPorPagar);

      List<CuentaPorPagarMovimientoDto> cuentaPayments =
          (List<CuentaPorPagarMovimientoDto>) cuentaPagos.get(id);

      // Unlike insertPayment, each movement must carry its own id and already exist. The MXN
      // amount and taxes JSON are required because the payment's totals are rebuilt from them.
      for (CuentaPorPagarMovimientoDto p : cuentaPayments) {
        Assert.isTrue(p.getId() > 0, "El id de un movimiento es cero");
        Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(p.getSaldoAnterior())),
            "El saldo actual debe ser mayor que cero");
        Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(p.getImportePagado())),
            "El monto pagado debe ser mayor que cero");
        Assert.isTrue(
            NumericUtils.lte(p.getImportePagado(), p.getSaldoAnterior()),
            "El monto pagado debe ser menor o igual que el saldo actual");
        Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(p.getImportePagadoMxn())),
            "El importe pagado en pesos es inválido");
        Assert.notNull(p.getImpuestosJson(),
            "La información para impuestos es inválida");

        CuentaPorPagarMovimientoDto ant =
            findPayment(FilterBuilder.filterById(p.getId()));
        Assert.notNull(ant, "El movimiento no existe con el id proporcionado: " + p.getId());

        // Edits on a Cancelada account are refused. A Pagada account is not refused here, so its
        // existing movements stay editable.
        if ("Cancelada".equals(cuentaPorPagar.getStatus())) {
          Assert.isTrue(false,
              "La cuenta por cobrar ya fue cancelada: " + cuentaPorPagar.getConcepto());
        }
        // Changing importePagado is allowed only when no movement of the account has a higher
        // parcialidad. The account's pagado with the old amount swapped for the new one must also
        // stay within the total: pagado 800, old 300, new 400 and total 1,000 give 900, which
        // passes.
        if (NumericUtils.ne(p.getImportePagado(), ant.getImportePagado())) {
          int abonosPosteriores =
              countPayments(FilterFactory.toList(new Filter[] {
                  FilterFactory.eq("e.cuenta_id", Integer.valueOf(ant.getCuentaId())),
                  FilterFactory.gt("e.parcialidad", Integer.valueOf(ant.getParcialidad())) }));
          Assert.isTrue(abonosPosteriores == 0,
              "No se puede modificar el importe pagado de la cuenta por que ya posee parcialidades posteriores: "
                  + cuentaPorPagar.getConcepto());
          Assert.isTrue(
              NumericUtils.lte(NumericUtils.bgAdd(
                      NumericUtils.bgDel(cuentaPorPagar.getPagado(), ant.getImportePagado()),
                      p.getImportePagado()), cuentaPorPagar.getTotal()),
              "El importe pagado da un saldo negativo para la cuenta: "
                  + cuentaPorPagar.getConcepto());
        }

        actuales.put(p.getId(), ant);
      }
    }

    // totalMxn and impuestos are rebuilt from the request alone, so they fully replace montomxn
    // and impuestosmxn when they differ. anteriores is the stored taxes JSON.
    BigDecimal totalMxn = NumericUtils.ZERO;
    JSONObject impuestos = new JSONObject();
    JSONObject anteriores = new JSONObject(anterior.getImpuestosMxn());

    for (Integer cuentaPorPagarId : (Set<Integer>) cuentaPagos.keySet()) {
      CuentaPorPagarDto cuentaPorPagar =
          (CuentaPorPagarDto) cuentas.get(cuentaPorPagarId);
      List<CuentaPorPagarMovimientoDto> payDtos =
          (List<CuentaPorPagarMovimientoDto>) cuentaPagos.get(cuentaPorPagarId);
      boolean conParcialidad = payDtos.size() > 1;

      // The stored taxes must hold an object under every key built here, or org.json's
      // getJSONObject throws JSONException. optBigDecimal falls back to the new importePagado only
      // when pag_mxn is missing or unparsable inside that object.
      for (CuentaPorPagarMovimientoDto b : payDtos) {
        totalMxn = NumericUtils.bgAdd(totalMxn, b.getImportePagadoMxn());
        String key =
            Integer.toString(cuentaPorPagar.getEgresoId()) + (conParcialidad ? "_" + b
                .getParcialidad() : "");
        impuestos.put(key, b.getImpuestosJson());
        // The stored movement takes the MXN amount recorded in the previous taxes
        Object obj = actuales.get(b.getId());
        ((CuentaPorPagarMovimientoDto) obj).setImportePagadoMxn(
            anteriores.getJSONObject(key).optBigDecimal("pag_mxn", b.getImportePagado()));
      }
    }
    boolean cambiaMoneda = Helper.isDiff(anterior.getMoneda(), payment.getMoneda());
    boolean cambiaTipoCambio = Helper.isDiff(anterior.getTipoCambio(), payment.getTipoCambio());
    boolean cambiaImporte = Helper.isDiff(anterior.getMonto(), payment.getMonto());
    boolean cambiaImpuestos = Helper.isDiff(anteriores, impuestos);

    // Any change to date, currency, rate, amount or taxes is refused once the payment carries a
    // poliza (polizaId non-zero).
    if (cambiaFecha || cambiaMoneda || cambiaTipoCambio || cambiaImporte || cambiaImpuestos) {
      Assert.isTrue(anterior.getPolizaId() == 0,
          "Campos que cambien los impuestos no se pueden modificar por que ya fué contabilizado");
    }

    // query1 collects only the columns that differ from the stored payment; when none differ, no
    // UPDATE is issued.
    Query query1 = Query.update(this.getQueryContext().getDialect(), "pagorealizado");

    if (anterior.getBeneficiarioId() != payment.getBeneficiarioId()) {
      query1.addValue("beneficiario_id",
          payment.getBeneficiarioId() <= 0 ? null : Integer.valueOf(payment.getBeneficiarioId()));
    }
    if (Helper.isDiff(anterior.getConcepto(), payment.getConcepto())) {
      query1.addValue("concepto", payment.getConcepto());
    }
    if (Helper.isDiff(anterior.getAplicaPara(), payment.getAplicaPara())) {
      query1.addValue("aplicapara", payment.getAplicaPara());
    }
    if (Helper.isDiff(anterior.getDeducible(), payment.getDeducible())) {
      query1.addValue("deducible", payment.getDeducible());
    }
    if (cambiaFecha) {
      query1.addValue("fechapago", payment.getFechaPago());
    }
    if (Helper.isDiff(anterior.getFormaPago(), payment.getFormaPago())) {
      query1.addValue("formapago", payment.getFormaPago());
    }
    if (Helper.isDiff(anterior.getNumeroOperacion(), payment.getNumeroOperacion())) {
      query1.addValue("numerooperacion", payment.getNumeroOperacion());
    }
    if (cambiaImporte) {
      query1.addValue("monto", payment.getMonto());
    }
    if (cambiaMoneda) {
      query1.addValue("moneda", payment.getMoneda());
    }
    if (cambiaTipoCambio) {
      query1.addValue("tipocambio", payment.getTipoCambio());
    }
    if (anterior.getCuentaEmisorId() != payment.getCuentaEmisorId()) {
      query1.addValue("cuentaemisor_id", payment.getCuentaEmisorId() <= 0 ? null : Integer
          .valueOf(payment.getCuentaEmisorId()));
    }
    if (anterior.getCuentaReceptorId() != payment.getCuentaReceptorId()) {
      query1.addValue("cuentareceptor_id", payment.getCuentaReceptorId() <= 0 ? null : Integer
          .valueOf(payment.getCuentaReceptorId()));
    }
    // montomxn follows the recomputed sum of movement MXN amounts, not the caller's montoMxn.
    if (Helper.isDiff(anterior.getMontoMxn(), totalMxn)) {
      query1.addValue("montomxn", totalMxn);
    }
    if (cambiaImpuestos) {
      query1.addValue("impuestosmxn", impuestos.toString());
    }
    if (Helper.isDiff(anterior.getComentarios(), payment.getComentarios())) {
      query1.addValue("comentarios", payment.getComentarios());
    }
    if (query1.getValues().size() > 0) {
      query1.add(Restrictions.eq("id", payment.getId()));
      this.executeUpdate(query1);
    }

    // Per-account second pass: each movement is diff-updated, then the account is recomputed from
    // the table.
    for (Integer cuentaPorPagarId : (Set<Integer>) cuentaPagos.keySet()) {
      CuentaPorPagarDto cuentaPorPagar =
          (CuentaPorPagarDto) cuentas.get(cuentaPorPagarId);
      List<CuentaPorPagarMovimientoDto> cuentaPayments =
          (List<CuentaPorPagarMovimientoDto>) cuentaPagos.get(cuentaPorPagarId);

      BigDecimal importePagadoMxn =
          NumericUtils.ZERO;

      // importePagadoMxn sums the request's new MXN amounts. importeMxn sums the stored movements'
      // amounts, which were replaced above by pag_mxn from the old taxes.
      BigDecimal importeMxn = NumericUtils.ZERO;

      for (CuentaPorPagarMovimientoDto p : cuentaPayments) {
        CuentaPorPagarMovimientoDto actual = (CuentaPorPagarMovimientoDto) actuales.get(p.getId());
        Query query2 =
            Query.update(this.getQueryContext().getDialect(), "cuentaporpagarmovimiento");

        if (Helper.isDiff(actual.getMoneda(), p.getMoneda())) {
          query2.addValue("moneda", p.getMoneda());
        }
        if (Helper.isDiff(actual.getTipoCambio(), p.getTipoCambio())) {
          query2.addValue("tipocambio", p.getTipoCambio());
        }
        if (Helper.isDiff(Integer.valueOf(actual.getParcialidad()), Integer.valueOf(p
            .getParcialidad()))) {
          query2.addValue("parcialidad", p.getParcialidad());
        }
        if (Helper.isDiff(actual.getSaldoAnterior(), p.getSaldoAnterior())) {
          query2.addValue("saldoanterior", p.getSaldoAnterior());
        }
        if (Helper.isDiff(actual.getImportePagado(), p.getImportePagado())) {
          query2.addValue("importepagado", p.getImportePagado());
        }
        if (Helper.isDiff(actual.getSaldoInsoluto(), p.getSaldoInsoluto())) {
          query2.addValue("saldoinsoluto", p.getSaldoInsoluto());
        }

        if (query2.getValues().size() > 0) {
          query2.add(Restrictions.eq("id", p.getId()));
          this.executeUpdate(query2);
        }

        importePagadoMxn = CurrencyUtils.sumar(importePagadoMxn, p.getImportePagadoMxn());
        importeMxn = CurrencyUtils.sumar(importeMxn, actual.getImportePagadoMxn());
      }

      // Summed after the movement updates, so the new importepagado values are included.
      BigDecimal pagado = this.queryBigDecimal(Query
          .select(this.getQueryContext().getDialect(), "cuentaporpagarmovimiento as e")
          .setProjection(Projections.sum("e.importepagado")).add(
              Restrictions.eq("e.cuenta_id", Integer.valueOf(cuentaPorPagar.getId()))));

      Query query3 = Query.update(this.getQueryContext().getDialect(), "cuentaporpagar");
      // Pagada only when eq(pagado, total) holds, otherwise Abonada. A Pagada account whose last
      // parcialidad was lowered therefore returns to Abonada.
      String status =
          NumericUtils.eq(pagado, cuentaPorPagar.getTotal()) ? "Pagada"
              : "Abonada";

      if (Helper.isDiff(cuentaPorPagar.getStatus(), status)) {
        query3.addValue("status", status);
      }
      if (Helper.isDiff(cuentaPorPagar.getPagado(), pagado)) {
        query3.addValue("pagado", pagado);
      }

      // Previous MXN paid amount, minus the old movements, plus the new ones
      importeMxn = CurrencyUtils.sumar(
          CurrencyUtils.restar(cuentaPorPagar.getPagadoMxn(), importeMxn), importePagadoMxn);
      // For example, stored 5,000, old movements 2,000 and new 2,500 give 5,500, which is written
      // only if it differs from the stored value.
      if (Helper.isDiff(cuentaPorPagar.getPagadoMxn(), importeMxn)) {
        query3.addValue("pagadomxn", importeMxn);
      }

      if (query3.getValues().size() > 0) {
        query3.add(Restrictions.eq("id", cuentaPorPagar.getId()));
        this.executeUpdate(query3);
      }
    }
  }

  /**
   * Records one payment against a single received CFDI (an egreso of type ingreso or traslado)
   * with tipodocumento CfdiRecibido. The CFDI's persona becomes the beneficiary, whatever the
   * DTO's beneficiarioId. Partial payments are allowed while earlier montos sum below the CFDI
   * total. The CFDI's statusbanco then becomes Abonada or Pagada, and its tipodocumento becomes
   * Pago.
   */
  @Override
  public int registerPayment(PagoRealizadoDto payment) {
    this.assertValidPayment(payment);
    boolean ejercicioCerrado = this.empresaDataContext.statusEjercicioDao().isMesCerrado(
        payment.getFechaPago());
    if (ejercicioCerrado) {
      Assert.isTrue(false, "El mes ha sido cerrado: "
          + FormatUtils.StringMonthYearFormat.format(payment.getFechaPago()));
    }

    EgresoDto cfdi = this.empresaDataContext.egresoDao().buscarUno(
        FilterBuilder.filterById(payment.getEgresoId()));
    Assert.notNull(cfdi, "El cfdi recibido no existe con el id proporcionado");
    Assert.isTrue(
        "ingreso".equals(cfdi.getTipoComprobante())
            || "traslado".equals(cfdi.getTipoComprobante()),
        "El cfdi recibido debe ser de tipo ingreso o traslado");

    // Sums monto over the pagorealizado rows already tied to this CFDI through egreso_id. A CFDI
    // of total 1,000 with earlier payments of 600 and 400 is rejected as fully paid.
    BigDecimal pagoCfdi =
        this.queryBigDecimal(Query.select(this.getQueryContext().getDialect(), "pagorealizado as e")
            .setProjection(Projections.sum("e.monto"))
            .add(Restrictions.eq("e.egreso_id", Integer.valueOf(cfdi.getId()))));
    Assert.isTrue(NumericUtils.lt(pagoCfdi, cfdi.getTotal()),
        "El cfdi recibido ya fué cobrado en su totalidad");

    // Includes this payment and decides the CFDI status below: earlier 600 plus new 300 against
    // 1,000 stays Abonada, while plus new 400 becomes Pagada.
    BigDecimal totalPagado = NumericUtils.bgAdd(pagoCfdi, payment.getMonto());
    // Parsing the caller's string checks that it is JSON. A malformed string throws JSONException
    // before any id is drawn.
    JSONObject impuestosPagosMxn = new JSONObject(payment.getImpuestosMxn());
    Date today = new Date();

    int payId =
        this.queryInt(Query.fromSequence(this.getQueryContext().getDialect(), "cofac_sequence"));

    // montomxn is monto for MXN, otherwise monto times tipoCambio through bgMuliply: 100 at a rate
    // of 17.50 gives 1,750.
    this.executeUpdate(Query.insert(this.getQueryContext().getDialect(), "pagorealizado")
        .addValue("id", Integer.valueOf(payId)).addValue("creacion", today)
        .addValue("egreso_id", Integer.valueOf(cfdi.getId())).addValue("ingreso_id", null)
        .addValue("beneficiario_id", Integer.valueOf(cfdi.getPersonaId()))
        .addValue("concepto", payment.getConcepto())
        .addValue("tipodocumento", "CfdiRecibido")
        .addValue("aplicapara", payment.getAplicaPara())
        .addValue("deducible", payment.getDeducible())
        .addValue("fechapago", payment.getFechaPago())
        .addValue("formapago", payment.getFormaPago())
        .addValue("numerooperacion",
            StringUtils.trimToEmpty(payment.getNumeroOperacion()))
        .addValue("monto", payment.getMonto()).addValue("moneda", payment.getMoneda())
        .addValue("tipocambio", payment.getTipoCambio())
        .addValue("cuentaemisor_id", payment.getCuentaEmisorId() <= 0
            ? null
            : Integer.valueOf(payment.getCuentaEmisorId()))
        .addValue("cuentareceptor_id", payment.getCuentaReceptorId() <= 0
            ? null
            : Integer.valueOf(payment.getCuentaReceptorId()))
        .addValue("poliza_id", null).addValue("montomxn",
            "MXN".equals(payment.getMoneda())
                ? payment.getMonto()
                : NumericUtils.bgMuliply(payment.getMonto(), payment.getTipoCambio()))
        .addValue("impuestosmxn", impuestosPagosMxn.toString())
        .addValue("comentarios", StringUtils.trimToNull(payment.getComentarios()))
        .addValue("recibido_id", null).addValue("movimientos", null));

    this.executeUpdate(Query.update(this.getQueryContext().getDialect(), "egreso")
        .addValue("statusbanco", NumericUtils.lt(totalPagado, cfdi.getTotal())
            ? "Abonada"
            : "Pagada")
        .addValue("tipodocumento", "Pago")
        .add(Restrictions.eq("id", Integer.valueOf(cfdi.getId()))));
    return payId;
  }

  /**
   * Records one payment that settles several received CFDIs at once, with tipodocumento
   * CfdisRecibidos. The payment row carries no egreso_id or ingreso_id. Instead, each CFDI is tied
   * through a pagorealizadoorigen row and marked Pagada, which removePayment and
   * getPolicyIdsByPayment later read.
   */
  @Override
  public int linkPaymentIds(PagoRealizadoDto payment, List<Integer> cfdiIds) {
    this.assertValidPayment(payment);
    Assert.isTrue(payment.getBeneficiarioId() > 0, "El beneficiario es inválido");
    Assert.isTrue(payment.getIngresoId() == 0, "No se debe proporcionar ingresoId");
    Assert.isTrue(payment.getEgresoId() == 0, "No se debe proporcionar egresoId");
    Assert.notEmpty(cfdiIds, "La lista de cfdis recibidos es inválida");

    boolean ejercicioCerrado = this.empresaDataContext.statusEjercicioDao().isMesCerrado(
        payment.getFechaPago());
    if (ejercicioCerrado) {
      Assert.isTrue(false, "El mes ha sido cerrado: "
          + FormatUtils.StringMonthYearFormat.format(payment.getFechaPago()));
    }

    PersonaDto beneficiario = (PersonaDto) this.empresaDataContext.personaDao().buscarUno(
        FilterBuilder.filterById(payment.getBeneficiarioId()));
    Assert.notNull(beneficiario, "El beneficiario no existe con el id proporcionado");

    // Each CFDI must exist, be of type ingreso or traslado, and have no pagorealizado row
    // referencing it through egreso_id.
    for (Integer id : cfdiIds) {
      EgresoDto cfdi = this.empresaDataContext.egresoDao().buscarUno(
          FilterBuilder.filterById(id.intValue()));
      Assert.notNull(cfdi, "El cfdi recibido no existe con el id proporcionado");
      Assert.isTrue(
          "ingreso".equals(cfdi.getTipoComprobante())
              || "traslado".equals(cfdi.getTipoComprobante()),
          "El cfdi recibido debe ser de tipo ingreso o traslado");

      int pagosRealizados = contarPagos(
          FilterBuilder.filterEq("e.egreso_id", id));
      Assert.isTrue(pagosRealizados == 0, "Un cfdi recibido ya fué pagado previamente");
    }

    JSONObject impuestosPagosMxn = new JSONObject(payment.getImpuestosMxn());
    Date today = new Date();

    int payId =
        this.queryInt(Query.fromSequence(this.getQueryContext().getDialect(), "cofac_sequence"));

    // beneficiario_id is always set here, since the beneficiary was required and checked above.
    // montomxn comes from CurrencyUtils.convertirMxn applied to moneda, tipoCambio and monto.
    this.executeUpdate(Query.insert(this.getQueryContext().getDialect(), "pagorealizado")
        .addValue("id", Integer.valueOf(payId)).addValue("creacion", today)
        .addValue("egreso_id", null).addValue("ingreso_id", null)
        .addValue("beneficiario_id", Integer.valueOf(payment.getBeneficiarioId()))
        .addValue("concepto", payment.getConcepto())
        .addValue("tipodocumento", "CfdisRecibidos")
        .addValue("aplicapara", payment.getAplicaPara())
        .addValue("deducible", payment.getDeducible())
        .addValue("fechapago", payment.getFechaPago())
        .addValue("formapago", payment.getFormaPago())
        .addValue("numerooperacion",
            StringUtils.trimToEmpty(payment.getNumeroOperacion()))
        .addValue("monto", payment.getMonto()).addValue("moneda", payment.getMoneda())
        .addValue("tipocambio", payment.getTipoCambio())
        .addValue("cuentaemisor_id", payment.getCuentaEmisorId() <= 0
            ? null
            : Integer.valueOf(payment.getCuentaEmisorId()))
        .addValue("cuentareceptor_id", payment.getCuentaReceptorId() <= 0
            ? null
            : Integer.valueOf(payment.getCuentaReceptorId()))
        .addValue("poliza_id", null).addValue("montomxn", CurrencyUtils.convertirMxn(
            payment.getMoneda(), payment.getTipoCambio(), payment.getMonto()))
        .addValue("impuestosmxn", impuestosPagosMxn.toString())
        .addValue("comentarios", StringUtils.trimToNull(payment.getComentarios()))
        .addValue("recibido_id", null).addValue("movimientos", null));

    // Status updates and origin rows are written after the payment row exists, because each origin
    // row stores payId.
    for (Integer id : cfdiIds) {
      this.executeUpdate(Query.update(this.getQueryContext().getDialect(), "egreso")
          .addValue("statusbanco", "Pagada")
          .add(Restrictions.eq("id", id)));
      this.executeUpdate(Query.insert(this.getQueryContext().getDialect(), "pagorealizadoorigen")
          .addValue("pago_id", Integer.valueOf(payId)).addValue("ingreso_id", null)
          .addValue("egreso_id", id));
    }
    return payId;
  }

  /**
   * Records a refund against an issued CFDI of type egreso, with tipodocumento CfdiEmitido and the
   * CFDI's persona as beneficiary. The CFDI's statusbanco becomes Devuelta and its tipodocumento
   * Pago; removePayment clears both again.
   */
  @Override
  public int registerPaymentIds(PagoRealizadoDto payment) {
    this.assertValidPayment(payment);
    boolean ejercicioCerrado = this.empresaDataContext.statusEjercicioDao().isMesCerrado(
        payment.getFechaPago());
    if (ejercicioCerrado) {
      Assert.isTrue(false, "El mes ha sido cerrado: "
          + FormatUtils.StringMonthYearFormat.format(payment.getFechaPago()));
    }

    IngresoDto cfdi = this.empresaDataContext.ingresoDao().buscarUno(
        FilterBuilder.filterById(payment.getIngresoId()));
    Assert.notNull(cfdi, "El cfdi emitido no existe con el id proporcionado");
    Assert.isTrue("egreso".equals(cfdi.getTipoComprobante()),
        "El cfdi emitido debe ser de tipo egreso");

    // Any pagorealizado row already pointing at this CFDI through ingreso_id blocks a second
    // refund.
    int pagoCfdi = contarPagos(
        FilterBuilder.filterEq("e.ingreso_id", Integer.valueOf(cfdi.getId())));
    Assert.isTrue(pagoCfdi == 0, "El cfdi emitido ya fué devuelto");

    JSONObject impuestosPagosMxn = new JSONObject(payment.getImpuestosMxn());
    Date today = new Date();

    int payId =
        this.queryInt(Query.fromSequence(this.getQueryContext().getDialect(), "cofac_sequence"));

    this.executeUpdate(Query.insert(this.getQueryContext().getDialect(), "pagorealizado")
        .addValue("id", Integer.valueOf(payId)).addValue("creacion", today)
        .addValue("egreso_id", null).addValue("ingreso_id", Integer.valueOf(cfdi.getId()))
        .addValue("beneficiario_id", Integer.valueOf(cfdi.getPersonaId()))
        .addValue("concepto", payment.getConcepto())
        .addValue("tipodocumento", "CfdiEmitido")
        .addValue("aplicapara", payment.getAplicaPara())
        .addValue("deducible", payment.getDeducible())
        .addValue("fechapago", payment.getFechaPago())
        .addValue("formapago", payment.getFormaPago())
        .addValue("numerooperacion",
            StringUtils.trimToEmpty(payment.getNumeroOperacion()))
        .addValue("monto", payment.getMonto()).addValue("moneda", payment.getMoneda())
        .addValue("tipocambio", payment.getTipoCambio())
        .addValue("cuentaemisor_id", payment.getCuentaEmisorId() <= 0
            ? null
            : Integer.valueOf(payment.getCuentaEmisorId()))
        .addValue("cuentareceptor_id", payment.getCuentaReceptorId() <= 0
            ? null
            : Integer.valueOf(payment.getCuentaReceptorId()))
        .addValue("poliza_id", null).addValue("montomxn",
            "MXN".equals(payment.getMoneda())
                ? payment.getMonto()
                : NumericUtils.bgMuliply(payment.getMonto(), payment.getTipoCambio()))
        .addValue("impuestosmxn", impuestosPagosMxn.toString())
        .addValue("comentarios", StringUtils.trimToNull(payment.getComentarios()))
        .addValue("recibido_id", null).addValue("movimientos", null));

    this.executeUpdate(Query.update(this.getQueryContext().getDialect(), "ingreso")
        .addValue("statusbanco", "Devuelta")
        .addValue("tipodocumento", "Pago")
        .add(Restrictions.eq("id", Integer.valueOf(cfdi.getId()))));
    return payId;
  }

  /**
   * Pays several issued payroll CFDIs directly, without accounts payable, under tipodocumento
   * Nomina. Each CFDI must have categoria "Nómina", a positive total, no account payable and no
   * earlier origin row. The CFDIs are then linked through pagorealizadoorigen and bulk-marked
   * Pagada with tipodocumento Pago.
   */
  @Override
  public int insertNominaPayment(PagoRealizadoDto payment, List<Integer> cfdiIds) {
    this.assertValidPayment(payment);
    Assert.notEmpty(cfdiIds, "El listado de cfdis de nómina es inválido");
    boolean ejercicioCerrado = this.empresaDataContext.statusEjercicioDao().isMesCerrado(
        payment.getFechaPago());
    if (ejercicioCerrado) {
      Assert.isTrue(false, "El mes ha sido cerrado: "
          + FormatUtils.StringMonthYearFormat.format(payment.getFechaPago()));
    }

    List<IngresoDto> cfdis =
        this.empresaDataContext.ingresoDao().buscar(
            FilterFactory.toList(new Filter[] { FilterFactory.in("e.id", cfdiIds) }), null,
            -1, -1);
    // Catches unknown ids. A repeated id also fails, because the IN query returns each CFDI once.
    Assert.isTrue(cfdiIds.size() == cfdis.size(),
        "El número de cfdis emitidos encontrados no coincide con la cantidad de ids proporcionados");

    BigDecimal total = NumericUtils.ZERO;

    for (IngresoDto cfdi : cfdis) {
      Assert.isTrue("Nómina".equals(cfdi.getCategoria()),
          "No todos los cfdis son de nómina");
      // CFDIs that have an account payable are rejected here. insertPayment's Nomina branch pays
      // those and writes the same kind of origin rows.
      Assert.isTrue(!this.empresaDataContext.cuentaPorPagarDao().existePorIngreso(cfdi.getId()),
          "Algún cfdi emitido fué enviado a cuentas por pagar");
      Assert.isTrue(NumericUtils.gtZero(cfdi.getTotal()),
          "Algún CFDI tiene un importe total de 0");

      // Counts origin rows for the CFDI, so a CFDI already paid here or through insertPayment's
      // payroll branch is rejected.
      int pagos =
          this.queryInt(Query.select(this.getQueryContext().getDialect(), "pagorealizadoorigen as e")
              .setProjection(Projections.count("e.*")).add(
                  Restrictions.eq("e.ingreso_id", Integer.valueOf(cfdi.getId()))));
      Assert.isTrue(pagos == 0,
          "El CFDI de nómina ya fué pagado: " + CurrencyUtils.describir(cfdi));

      total = NumericUtils.bgAdd(total, cfdi.getTotal());
    }

    JSONObject impuestosPagosMxn = new JSONObject(payment.getImpuestosMxn());
    Date today = new Date();

    int payId =
        this.queryInt(Query.fromSequence(this.getQueryContext().getDialect(), "cofac_sequence"));

    // A beneficiary is stored only when exactly one CFDI is paid. montomxn is monto as given, with
    // no exchange-rate conversion.
    this.executeUpdate(Query.insert(this.getQueryContext().getDialect(), "pagorealizado")
        .addValue("id", Integer.valueOf(payId)).addValue("creacion", today)
        .addValue("egreso_id", null).addValue("ingreso_id", null)
        .addValue("beneficiario_id",
            cfdis.size() == 1 ? Integer.valueOf(((IngresoDto) cfdis.get(0)).getPersonaId())
                : null)
        .addValue("concepto", payment.getConcepto())
        .addValue("tipodocumento", "Nomina")
        .addValue("aplicapara", payment.getAplicaPara())
        .addValue("deducible", payment.getDeducible())
        .addValue("fechapago", payment.getFechaPago())
        .addValue("formapago", payment.getFormaPago())
        .addValue("numerooperacion",
            StringUtils.trimToEmpty(payment.getNumeroOperacion()))
        .addValue("monto", payment.getMonto()).addValue("moneda", payment.getMoneda())
        .addValue("tipocambio", payment.getTipoCambio())
        .addValue("cuentaemisor_id", payment.getCuentaEmisorId() <= 0
            ? null
            : Integer.valueOf(payment.getCuentaEmisorId()))
        .addValue("cuentareceptor_id", payment.getCuentaReceptorId() <= 0
            ? null
            : Integer.valueOf(payment.getCuentaReceptorId()))
        .addValue("poliza_id", null).addValue("montomxn", payment.getMonto())
        .addValue("impuestosmxn", impuestosPagosMxn.toString())
        .addValue("comentarios", StringUtils.trimToNull(payment.getComentarios()))
        .addValue("recibido_id", null).addValue("movimientos", null));

    for (IngresoDto cfdi : cfdis) {
      this.executeUpdate(Query
          .insert(this.getQueryContext().getDialect(), "pagorealizadoorigen")
              .addValue("pago_id", Integer.valueOf(payId))
              .addValue("ingreso_id", Integer.valueOf(cfdi.getId()))
          .addValue("egreso_id", null));
    }

    // One bulk UPDATE over the caller's ids through an IN restriction.
    this.executeUpdate(Query.update(this.getQueryContext().getDialect(), "ingreso")
        .addValue("statusbanco", "Pagada")
        .addValue("tipodocumento", "Pago")
        .add(Restrictions.in("id", cfdiIds)));
    return payId;
  }

  /**
   * Registers a payment with no linked document and tipodocumento Depreciacion, returning its id.
   * removePayment later clears activofijodepreciacion.pago_id for it.
   */
  @Override
  public int calculatePaymentTotal(PagoRealizadoDto payment) {
    return registrarPagoSinDocumento(payment, "Depreciacion");
  }

  /**
   * Registers a payment with no linked document and tipodocumento DedInmediata, returning its id.
   * removePayment later clears activofijo.pago_id for it.
   */
  @Override
  public int countPaymentMovements(PagoRealizadoDto payment) {
    return registrarPagoSinDocumento(payment, "DedInmediata");
  }

  /**
   * Registers a payment with no linked document and tipodocumento DedInmediataAct, returning its
   * id. removePayment later clears activofijo.inflacion_id for it.
   */
  @Override
  public int getPaymentStatus(PagoRealizadoDto payment) {
    return registrarPagoSinDocumento(payment, "DedInmediataAct");
  }

  /**
   * Common insert for the three fixed-asset types. The beneficiary must be 0. Bank accounts,
   * tipocambio and numerooperacion are not taken from the DTO, and montomxn is the caller's
   * montoMxn rather than a computed value. No asset row is touched here.
   */
  private int registrarPagoSinDocumento(PagoRealizadoDto payment, String tipoDocumento) {
    assertValidPayment(payment);

    boolean ejercicioCerrado =
        this.empresaDataContext.statusEjercicioDao().isMesCerrado(payment.getFechaPago());
    if (ejercicioCerrado) {
      Assert.isTrue(false, "El mes ha sido cerrado: "
          + FormatUtils.StringMonthYearFormat.format(payment.getFechaPago()));
    }
    Assert.isTrue(payment.getBeneficiarioId() == 0, "El egreso no debe tener beneficiario");

    JSONObject impuestosPagosMxn = new JSONObject(payment.getImpuestosMxn());
    Date today = new Date();

    int payId =
        this.queryInt(Query.fromSequence(this.getQueryContext().getDialect(), "cofac_sequence"));

    this.executeUpdate(Query.insert(this.getQueryContext().getDialect(), "pagorealizado")
        .addValue("id", Integer.valueOf(payId)).addValue("creacion", today)
        .addValue("egreso_id", null).addValue("ingreso_id", null)
        .addValue("beneficiario_id", null).addValue("concepto", payment.getConcepto())
        .addValue("tipodocumento", tipoDocumento).addValue("aplicapara",
            payment.getAplicaPara())
        .addValue("deducible", payment.getDeducible())
        .addValue("fechapago", payment.getFechaPago())
        .addValue("formapago", payment.getFormaPago()).addValue("numerooperacion", "")
        .addValue("monto", payment.getMonto()).addValue("moneda", payment.getMoneda())
        .addValue("tipocambio", null).addValue("cuentaemisor_id", null)
        .addValue("cuentareceptor_id", null).addValue("poliza_id", null)
        .addValue("montomxn", payment.getMontoMxn()).addValue("impuestosmxn",
            impuestosPagosMxn.toString())
        .addValue("comentarios", StringUtils.trimToNull(payment.getComentarios()))
        .addValue("recibido_id", null).addValue("movimientos", null));
    return payId;
  }

  /**
   * Registers a payment with no linked document (tipodocumento Ninguno) and returns its id. An
   * optional beneficiary must exist, and montomxn is the caller's montoMxn. removePayment deletes
   * such a row without touching any other table.
   */
  @Override
  public int getPaymentCount(PagoRealizadoDto payment) {
    assertValidPayment(payment);

    boolean ejercicioCerrado = empresaDataContext.statusEjercicioDao().isMesCerrado(
        payment.getFechaPago());
    if (ejercicioCerrado) {
      Assert.isTrue(false, "El mes ha sido cerrado: "
          + FormatUtils.StringMonthYearFormat.format(payment.getFechaPago()));
    }
    if (payment.getBeneficiarioId() > 0) {
      Assert.notNull(
          (PersonaDto) this.empresaDataContext.personaDao().buscarUno(
              FilterBuilder.filterById(payment.getBeneficiarioId())),
          "El beneficiario no existe con el id proporcionado");
    }

    JSONObject impuestosPagosMxn = new JSONObject(payment.getImpuestosMxn());
    Date today = new Date();

    int payId =
        queryInt(Query.fromSequence(this.getQueryContext().getDialect(), "cofac_sequence"));

    this.executeUpdate(Query.insert(this.getQueryContext().getDialect(), "pagorealizado")
        .addValue("id", Integer.valueOf(payId)).addValue("creacion", today)
        .addValue("egreso_id", null).addValue("ingreso_id", null)
        .addValue("beneficiario_id", payment.getBeneficiarioId() > 0
            ? Integer.valueOf(payment.getBeneficiarioId())
            : null)
        .addValue("concepto", payment.getConcepto())
        .addValue("tipodocumento", "Ninguno")
        .addValue("aplicapara", payment.getAplicaPara())
        .addValue("deducible", payment.getDeducible())
        .addValue("fechapago", payment.getFechaPago())
        .addValue("formapago", payment.getFormaPago())
        .addValue("numerooperacion",
            StringUtils.trimToEmpty(payment.getNumeroOperacion()))
        .addValue("monto", payment.getMonto()).addValue("moneda", payment.getMoneda())
        .addValue("tipocambio", payment.getTipoCambio())
        .addValue("cuentaemisor_id", payment.getCuentaEmisorId() <= 0
            ? null
            : Integer.valueOf(payment.getCuentaEmisorId()))
        .addValue("cuentareceptor_id", payment.getCuentaReceptorId() <= 0
            ? null
            : Integer.valueOf(payment.getCuentaReceptorId()))
        .addValue("poliza_id", null).addValue("montomxn", payment.getMontoMxn())
        .addValue("impuestosmxn", impuestosPagosMxn.toString())
        .addValue("comentarios", StringUtils.trimToNull(payment.getComentarios()))
        .addValue("recibido_id", null).addValue("movimientos", null));
    return payId;
  }

  /**
   * Edits the header of any stored payment and writes only the changed columns. Movements and
   * linked documents are left as they are, except the statusbanco of a received CFDI tied through
   * egreso_id. Changes to date, currency, rate, amount or taxes are refused once posted. Both the
   * new month (when the date moves) and the stored month must be open.
   */
  @Override
  public void cancelPayment(PagoRealizadoDto payment) {
    this.assertValidPayment(payment);
    Assert.isTrue(payment.getId() > 0, "El id del pago es inválido");

    PagoRealizadoDto original = buscarPago(FilterBuilder.filterById(payment.getId()));
    Assert.notNull(original, "El pago no existe con el id proporcionado");

    boolean cambiaFecha = Helper.isDiff(original.getFechaPago(), payment.getFechaPago());
    boolean cambiaMoneda = Helper.isDiff(original.getMoneda(), payment.getMoneda());
    boolean cambiaTipoCambio =
        Helper.isDiff(original.getTipoCambio(), payment.getTipoCambio());
    boolean cambiaImporte = Helper.isDiff(original.getMonto(), payment.getMonto());
    // The taxes are compared through Helper.isDiffJson on the two raw strings.
    boolean camniaImpuestos =
        Helper.isDiffJson(original.getImpuestosMxn(), payment.getImpuestosMxn());

    if (cambiaFecha || cambiaMoneda || cambiaTipoCambio || cambiaImporte || camniaImpuestos) {
      Assert.isTrue(original.getPolizaId() == 0,
          "Campos que cambien los impuestos no se pueden modificar por que ya fué contabilizado");
    }

    // Short-circuits, so the new month is checked only when the date changes. The stored month is
    // checked on every call below, so a payment in a closed month cannot be edited even without a
    // date change.
    boolean ejercicioCerrado = cambiaFecha
        && this.empresaDataContext.statusEjercicioDao().isMesCerrado(payment.getFechaPago());
    if (ejercicioCerrado) {
      Assert.isTrue(false, "El mes ha sido cerrado: "
          + FormatUtils.StringMonthYearFormat.format(payment.getFechaPago()));
    }

    ejercicioCerrado =
        this.empresaDataContext.statusEjercicioDao().isMesCerrado(original.getFechaPago());
    if (ejercicioCerrado) {
      Assert.isTrue(false, "El mes ha sido cerrado: "
          + FormatUtils.StringMonthYearFormat.format(original.getFechaPago()));
    }
    // A new beneficiary or bank account is looked up only when it changes to a positive id;
    // changing it to zero clears the column.
    if ((original.getBeneficiarioId() != payment.getBeneficiarioId())
        && (payment.getBeneficiarioId() > 0)) {
      Assert.notNull(
          (PersonaDto) this.empresaDataContext.personaDao().buscarUno(
              FilterBuilder.filterById(payment.getBeneficiarioId())),
          "El beneficiario no existe con el id proporcionado");
    }
    if ((original.getCuentaEmisorId() != payment.getCuentaEmisorId())
        && (payment.getCuentaEmisorId() > 0)) {
      Assert.notNull(
          (CuentaBancariaDto) this.empresaDataContext.cuentaBancariaDao().buscarUno(
              FilterBuilder.filterById(payment.getCuentaEmisorId())),
          "La cuenta emisora no existe con el id proporcionado");
    }
    if ((original.getCuentaReceptorId() != payment.getCuentaReceptorId())
        && (payment.getCuentaReceptorId() > 0)) {
      Assert.notNull(
          (CuentaBancariaDto) this.empresaDataContext.cuentaBancariaDao().buscarUno(
              FilterBuilder.filterById(payment.getCuentaReceptorId())),
          "La cuenta receptora no existe con el id proporcionado");
    }

    String status = null;

    // For a payment tied to one received CFDI, totalPagos is the CFDI's summed payments with this
    // payment's old monto swapped for the new one. Status flips only across the boundary: with
    // total 1,000, payments 600 + 400 and status Pagada, editing 400 to 300 gives 900 and Abonada.
    // From Abonada it becomes Pagada only when the sum equals the total; otherwise status stays
    // null.
    if (original.getEgresoId() > 0) {
      EgresoDto cfdi = this.empresaDataContext.egresoDao().buscarUno(
          FilterBuilder.filterById(original.getEgresoId()));
      BigDecimal totalPagos =
          NumericUtils.bgAdd(
              NumericUtils.bgDel(this.queryBigDecimal(Query
                  .select(this.getQueryContext().getDialect(), "pagorealizado as e")
                  .setProjection(Projections.sum("e.monto")).add(
                      Restrictions.eq("e.egreso_id",
                          Integer.valueOf(original.getEgresoId())))), original
                          .getMonto()),
              payment.getMonto());

      if (NumericUtils.lt(totalPagos, cfdi.getTotal())
          && "Pagada".equals(cfdi.getStatusBanco())) {
        status = "Abonada";
      } else if (NumericUtils.eq(totalPagos, cfdi.getTotal())
          && "Abonada".equals(cfdi.getStatusBanco())) {
        status = "Pagada";
      }
    }

    // Depreciacion payments skip the parse, so their impuestosmxn string is written below without
    // a JSON check. For other types, a malformed string throws JSONException before the update.
    if (!"Depreciacion".equals(original.getTipoDocumento())) {
      // Only checks that the taxes are well-formed JSON
      new JSONObject(payment.getImpuestosMxn());
    }
    Query query = Query.update(this.getQueryContext().getDialect(), "pagorealizado");

    if (original.getBeneficiarioId() != payment.getBeneficiarioId()) {
      query.addValue("beneficiario_id",
          payment.getBeneficiarioId() <= 0 ? null : Integer.valueOf(payment
              .getBeneficiarioId()));
    }
    if (Helper.isDiff(original.getConcepto(), payment.getConcepto())) {
      query.addValue("concepto", payment.getConcepto());
    }
    if (Helper.isDiff(original.getAplicaPara(), payment.getAplicaPara())) {
      query.addValue("aplicapara", payment.getAplicaPara());
    }
    if (Helper.isDiff(original.getDeducible(), payment.getDeducible())) {
      query.addValue("deducible", payment.getDeducible());
    }
    if (cambiaFecha) {
      query.addValue("fechapago", payment.getFechaPago());
    }
    if (Helper.isDiff(original.getFormaPago(), payment.getFormaPago())) {
      query.addValue("formapago", payment.getFormaPago());
    }
    if (cambiaMoneda) {
      query.addValue("moneda", payment.getMoneda());
    }
    if (cambiaTipoCambio) {
      query.addValue("tipocambio", payment.getTipoCambio());
    }
    if (cambiaImporte) {
      query.addValue("monto", payment.getMonto());
    }
    if (Helper.isDiff(original.getNumeroOperacion(), payment.getNumeroOperacion())) {
      query.addValue("numerooperacion", payment.getNumeroOperacion());
    }
    if (original.getCuentaEmisorId() != payment.getCuentaEmisorId()) {
      query.addValue("cuentaemisor_id", payment.getCuentaEmisorId() <= 0
          ? null
          : Integer.valueOf(payment.getCuentaEmisorId()));
    }
    if (original.getCuentaReceptorId() != payment.getCuentaReceptorId()) {
      query.addValue("cuentareceptor_id", payment.getCuentaReceptorId() <= 0
          ? null
          : Integer.valueOf(payment.getCuentaReceptorId()));
    }
    if (Helper.isDiff(original.getComentarios(), payment.getComentarios())) {
      query.addValue("comentarios", payment.getComentarios());
    }
    // montomxn is taken from the caller here, not recomputed from monto and tipoCambio.
    if (Helper.isDiff(original.getMontoMxn(), payment.getMontoMxn())) {
      query.addValue("montomxn", payment.getMontoMxn());
    }
    if (camniaImpuestos) {
      query.addValue("impuestosmxn", payment.getImpuestosMxn());
    }
    if (query.getValues().size() > 0) {
      query.add(Restrictions.eq("id", payment.getId()));
      executeUpdate(query);
    }
    // Runs after the payment update, and only when a boundary was crossed above.
    if (status != null) {
      executeUpdate(Query.update(getQueryContext().getDialect(), "egreso")
          .addValue("statusbanco", status)
          .add(Restrictions.eq("id", Integer.valueOf(original.getEgresoId()))));
    }
  }

  /**
   * Deletes a payment and undoes the side effects recorded for its tipodocumento, refusing when
   * its month is closed or it is posted. Each branch reverses what the matching insert wrote. The
   * pagorealizado row is deleted last, so queries in the branches still see it. An unrecognized
   * tipodocumento throws RuntimeException before any write, and Factoraje payments are always
   * refused here.
   */
  @Override
  public void removePayment(int id) {
    PagoRealizadoDto payment = buscarPago(FilterBuilder.filterById(id));
    Assert.notNull(payment, "El pago no existe con el id proporcionado");
    boolean ejercicioCerrado = this.empresaDataContext.statusEjercicioDao().isMesCerrado(
        payment.getFechaPago());

    if (ejercicioCerrado) {
      Assert.isTrue(false, "El mes ha sido cerrado: "
          + FormatUtils.StringMonthYearFormat.format(payment.getFechaPago()));
    }
    Assert.isTrue(payment.getPolizaId() == 0, "No se puede modificar por que ya fué contabilizado");

    // CxP: each movement of this payment is deleted one at a time, and its account is recomputed
    // from the movements that remain.
    if ("CxP".equals(payment.getTipoDocumento())) {
      List<CuentaPorPagarMovimientoDto> payems =
          searchPayments(FilterBuilder.filterEq("e.pagorealizado_id", Integer.valueOf(payment
              .getId())), null, -1, -1);

      for (CuentaPorPagarMovimientoDto p : payems) {
        // The account is read before its movement is deleted; its pagadoMxn is the base for the
        // reduction below.
        CuentaPorPagarDto cuenta = this.empresaDataContext
            .cuentaPorPagarDao().buscarUno(FilterBuilder.filterById(p.getCuentaId()));
        this.executeUpdate(Query.delete(this.getQueryContext().getDialect(), "cuentaporpagarmovimiento")
            .add(Restrictions.eq("id", Integer.valueOf(p.getId()))));

        BigDecimal pagado = this.queryBigDecimal(Query
            .select(this.getQueryContext().getDialect(), "cuentaporpagarmovimiento as e")
            .setProjection(Projections.sum("e.importepagado")).add(
                Restrictions.eq("e.cuenta_id", Integer.valueOf(cuenta.getId()))));

        BigDecimal totalMxnOriginal = cuenta.getPagadoMxn();

        BigDecimal saldoPeso;

        // Looks up taxes under the plain egreso id key. Keys stored with a _parcialidad suffix are
        // not found, and then the movement's importePagado is subtracted instead of pag_mxn. For
        // example, pagadoMxn 1,750 with pag_mxn 875 leaves 875.
        JSONObject impuestos = new JSONObject(payment.getImpuestosMxn()).optJSONObject(Integer
            .toString(cuenta.getEgresoId()));

        if ((impuestos != null) && (impuestos.has("pag_mxn"))) {
          saldoPeso = CurrencyUtils.restar(totalMxnOriginal, impuestos.getBigDecimal("pag_mxn"));
        } else {
          saldoPeso = CurrencyUtils.restar(totalMxnOriginal, p.getImportePagado());
        }

        // Por Pagar when no movements remain, otherwise Abonada; this path never sets Pagada.
        String status =
            NumericUtils.eqZero(pagado) ? "Por Pagar"
                : "Abonada";

        this.executeUpdate(Query.update(getQueryContext().getDialect(), "cuentaporpagar")
            .addValue("status", status).addValue("pagado", pagado)
            .addValue("pagadomxn", saldoPeso)
            .add(Restrictions.eq("id", Integer.valueOf(cuenta.getId()))));

        // Payroll accounts reset the CFDIs found in this payment's origin rows to "Por Pagar" and
        // delete those rows. insertPayment allows a single movement for payroll, so this block
        // runs once per payment.
        if ("Nomina".equals(cuenta.getOrigen())) {
          List<Integer> cfdis =
              queryIntegers(Query
                  .select(this.getQueryContext().getDialect(), "pagorealizadoorigen as e")
                  .setProjection(Projections.property("e.ingreso_id"))
                  .add(Restrictions.eq("e.pago_id", payment.getId())));

          this.executeUpdate(Query.update(getQueryContext().getDialect(), "ingreso")
              .addValue("statusbanco", "Por Pagar")
              .add(Restrictions.in("id", cfdis)));

          this.executeUpdate(Query
              .delete(getQueryContext().getDialect(), "pagorealizadoorigen").add(
                  Restrictions.eq("pago_id", Integer.valueOf(payment.getId()))));
        } else {
          // Other accounts pass the recomputed status on to their source egreso.
          this.executeUpdate(Query.update(getQueryContext().getDialect(), "egreso")
              .addValue("statusbanco", status)
              .add(Restrictions.eq("id", Integer.valueOf(cuenta.getEgresoId()))));
        }
      }
    } else if ("CfdiEmitido".equals(payment.getTipoDocumento())) {
      // CfdiEmitido: the refunded CFDI's statusbanco and tipodocumento go back to null.
      this.executeUpdate(Query.update(this.getQueryContext().getDialect(), "ingreso")
          .addValue("statusbanco", null).addValue("tipodocumento", null)
          .add(Restrictions.eq("id", Integer.valueOf(payment.getIngresoId()))));
    } else if ("CfdiRecibido".equals(payment.getTipoDocumento())) {
      // The count still includes this payment, hence the decrement. With 3 payments on the CFDI, 2
      // remain, so it becomes Abonada with tipodocumento Pago; with 1, none remain and both
      // columns are cleared.
      int pagosRealizados = contarPagos(
          FilterBuilder.filterEq("e.egreso_id", Integer.valueOf(payment.getEgresoId())));
      pagosRealizados--;

      this.executeUpdate(Query.update(this.getQueryContext().getDialect(), "egreso")
          .addValue("statusbanco", pagosRealizados > 0 ? "Abonada" : null)
          .addValue("tipodocumento", pagosRealizados > 0 ? "Pago" : null)
          .add(Restrictions.eq("id", Integer.valueOf(payment.getEgresoId()))));
    } else if ("Nomina".equals(payment.getTipoDocumento())) {
      // Nomina: reverses insertNominaPayment by clearing statusbanco and tipodocumento on the
      // CFDIs from the origin rows, then deleting those rows.
      List<Integer> cfdis =
          queryIntegers(Query
              .select(this.getQueryContext().getDialect(), "pagorealizadoorigen as e")
              .setProjection(Projections.property("e.ingreso_id"))
              .add(Restrictions.eq("e.pago_id", payment.getId())));

      this.executeUpdate(Query.update(this.getQueryContext().getDialect(), "ingreso")
          .addValue("statusbanco", null).addValue("tipodocumento", null)
          .add(Restrictions.in("id", cfdis)));

      this.executeUpdate(Query.delete(this.getQueryContext().getDialect(), "pagorealizadoorigen")
          .add(Restrictions.eq("pago_id", Integer.valueOf(payment.getId()))));
    } else if ("CfdisRecibidos".equals(payment.getTipoDocumento())) {
      // CfdisRecibidos: reverses linkPaymentIds by clearing statusbanco and tipodocumento on the
      // egreso ids from the origin rows, then deleting those rows.
      List<Integer> cfdis =
          queryIntegers(Query
              .select(this.getQueryContext().getDialect(), "pagorealizadoorigen as e")
              .setProjection(Projections.property("e.egreso_id"))
              .add(Restrictions.eq("e.pago_id", payment.getId())));

      this.executeUpdate(Query.update(this.getQueryContext().getDialect(), "egreso")
          .addValue("statusbanco", null).addValue("tipodocumento", null)
          .add(Restrictions.in("id", cfdis)));

      this.executeUpdate(Query.delete(this.getQueryContext().getDialect(), "pagorealizadoorigen")
          .add(Restrictions.eq("pago_id", Integer.valueOf(payment.getId()))));
    } else if ("Factoraje".equals(payment.getTipoDocumento())) {
      // The lookup only supplies the cobro concept for the message; Factoraje payments are always
      // rejected here.
      CobroRealizadoDto cobro = this.empresaDataContext.cobroRealizadoDao().buscarUno(
          FilterBuilder.filterEq("e.egreso_id", Integer.valueOf(payment.getEgresoId())));
      Assert
          .isTrue(
              false,
              "Los egresos por Factoraje solo se pueden eliminar desde el ingreso que lo generó, que es: "
                  + cobro.getConcepto());
    } else if ("Depreciacion".equals(payment.getTipoDocumento())) {
      // Depreciacion: unlinks the depreciation rows that point to this payment.
      this.executeUpdate(
          Query.update(this.getQueryContext().getDialect(), "activofijodepreciacion")
              .addValue("pago_id", null)
              .add(Restrictions.eq("pago_id", Integer.valueOf(payment.getId()))));
    } else if ("DedInmediata".equals(payment.getTipoDocumento())) {
      // DedInmediata clears activofijo.pago_id, while DedInmediataAct below clears
      // activofijo.inflacion_id instead.
      this.executeUpdate(Query.update(this.getQueryContext().getDialect(), "activofijo")
          .addValue("pago_id", null)
          .add(Restrictions.eq("pago_id", Integer.valueOf(payment.getId()))));
    } else if ("DedInmediataAct".equals(payment.getTipoDocumento())) {
      this.executeUpdate(Query.update(this.getQueryContext().getDialect(), "activofijo")
          .addValue("inflacion_id", null)
          .add(Restrictions.eq("inflacion_id", Integer.valueOf(payment.getId()))));
    } else if (!"Ninguno".equals(payment.getTipoDocumento())) {
      // Ninguno needs no cleanup; any other unmatched value reaches this throw before any write.
      throw new RuntimeException("El tipo de documento no se reconoce: "
          + payment.getTipoDocumento());
    }
    // A payment linked to a received payment CFDI releases its pagoegreso item and clears that
    // CFDI's statusbanco and tipodocumento.
    if (payment.getRecibidoId() > 0) {
      this.executeUpdate(Query
          .update(this.getQueryContext().getDialect(), "pagoegreso").addValue("pagorealizado_id",
              null).add(Restrictions.eq("pagorealizado_id", Integer.valueOf(payment
              .getId()))));
      this.executeUpdate(Query.update(this.getQueryContext().getDialect(), "egreso")
          .addValue("statusbanco", null).addValue("tipodocumento", null)
          .add(Restrictions.eq("id", Integer.valueOf(payment.getRecibidoId()))));
    }

    // Runs last, after the branches above have used this row in contarPagos and in the origin
    // lookups.
    this.executeUpdate(Query.delete(this.getQueryContext().getDialect(), "pagorealizado")
        .add(Restrictions.eq("id", Integer.valueOf(payment.getId()))));
  }

  /**
   * Links an existing, not yet linked CxP payment to a pagoegreso item of a received payment CFDI,
   * as insertPayment does when given recibidoId. The CFDI's persona must equal the payment's
   * beneficiary.
   */
  @Override
  public void linkPayment(int pagoId, int pagoEgresoId) {
    PagoRealizadoDto pago = buscarPago(FilterBuilder.filterById(pagoId));
    Assert.notNull(pago, "El cobro no existe con el id proporcionado");
    Assert.isTrue(pago.getRecibidoId() == 0, "El cobro ya fue asociado a su cfdi de pago");
    Assert.isTrue("CxP".equals(pago.getTipoDocumento()),
        "El tipo de documento del pago no es por una CxP");

    PagoEgresoDto pagoEgreso = this.empresaDataContext.pagoEgresoDao().buscarUno(FilterBuilder.filterById(pagoEgresoId));
    Assert.notNull(pagoEgreso, "El pagoegreso no existe con el id proporcionado");

    EgresoDto cfdi = this.empresaDataContext.egresoDao().buscarUno(FilterBuilder.filterById(pagoEgreso.getEgresoId()));
    Assert.isTrue(cfdi.getPersonaId() == pago.getBeneficiarioId(),
        "El proveedor del cfdi emitido de pago y el pago realizado es diferente");

    // recibido_id is written before the counts, so this payment is included in pagosRealizados.
    // With 2 items and this as the second linked payment, the counts are 2 vs 2 and the CFDI
    // becomes Pagada.
    this.executeUpdate(Query.update(this.getQueryContext().getDialect(), "pagorealizado")
        .addValue("recibido_id", Integer.valueOf(cfdi.getId())).add(Restrictions.eq("id", Integer.valueOf(pagoId))));

    int pagadosEgreso = this.empresaDataContext.pagoEgresoDao().contar(
            FilterBuilder.filterEq("e.egreso_id", Integer.valueOf(cfdi.getId())));
    int pagosRealizados = contarPagos(
        FilterBuilder.filterEq("e.recibido_id", Integer.valueOf(cfdi.getId())));

    if (pagadosEgreso == pagosRealizados) {
      this.executeUpdate(Query.update(this.getQueryContext().getDialect(), "egreso")
          .addValue("statusbanco", "Pagada")
          .addValue("tipodocumento", "CxP")
          .add(Restrictions.eq("id", Integer.valueOf(cfdi.getId()))));
    }

    this.executeUpdate(Query.update(this.getQueryContext().getDialect(), "pagoegreso")
        .addValue("pagorealizado_id", Integer.valueOf(pagoId))
        .add(Restrictions.eq("id", Integer.valueOf(pagoEgresoId))));
  }

  /**
   * Reverses linkPayment. It finds the pagoegreso item through its pagorealizado_id, clears
   * recibido_id on the payment, clears the payment CFDI's statusbanco and tipodocumento, and drops
   * the item's back-link.
   */
  @Override
  public void unlinkPayment(int pagoId) {
    PagoRealizadoDto pago = buscarPago(FilterBuilder.filterById(pagoId));
    Assert.notNull(pago, "El pago no existe con el id proporcionado");
    Assert.isTrue(pago.getRecibidoId() > 0, "El pago no ha sido asociado a su cfdi de pago");

    // Found through the back-link written by linkPayment or insertPayment, and read before
    // recibido_id is cleared.
    PagoEgresoDto pagoEgreso = this.empresaDataContext.pagoEgresoDao().buscarUno(FilterBuilder
            .filterEq("e.pagorealizado_id", Integer.valueOf(pagoId)));

    this.executeUpdate(Query.update(this.getQueryContext().getDialect(), "pagorealizado")
        .addValue("recibido_id", null).add(Restrictions.eq("id", Integer.valueOf(pagoId))));
    this.executeUpdate(Query
        .update(this.getQueryContext().getDialect(), "egreso").addValue("statusbanco", null)
        .addValue("tipodocumento", null).add(Restrictions.eq("id", Integer.valueOf(pago
            .getRecibidoId()))));

    this.executeUpdate(Query.update(this.getQueryContext().getDialect(), "pagoegreso")
        .addValue("pagorealizado_id", null)
        .add(Restrictions.eq("id", Integer.valueOf(pagoEgreso.getId()))));
  }

  /**
   * Posts several payments into one new poliza. Every id must resolve to a payment with no poliza
   * in an open month. polizaDao then inserts the poliza with its movements, and all payments get
   * its id in one bulk update. Returns the poliza id.
   */
  @Override
  public int postPayments(List<Integer> payemntIds, PolizaDto polizaDto,
      List<PolizaMovimientoDto> polizaMovimientoDtos) {
    Assert.notEmpty(payemntIds, "El listado de ids es inválido");

    List<PagoRealizadoDto> payments = buscarPagos(FilterBuilder.filterIn("e.id", payemntIds), null, -1,
        -1);
    // A repeated or unknown id makes the sizes differ and aborts before the poliza is created.
    Assert.isTrue(payments.size() == payemntIds.size(),
        "Los pagos obtenidos no coinciden con los cobros proporcionados");

    for (PagoRealizadoDto p : payments) {
      Assert.isTrue(p.getPolizaId() == 0, "Algún cobro ya fué contabilizado");
      boolean ejercicioCerrado = empresaDataContext.statusEjercicioDao().isMesCerrado(p.getFechaPago());

      if (ejercicioCerrado) {
        Assert.isTrue(false, "El mes ha sido cerrado: "
            + FormatUtils.StringMonthYearFormat.format(p.getFechaPago()));
      }
    }

    // Created only after every payment has passed the checks, so a failed check leaves no poliza
    // behind.
    int polizaId = this.empresaDataContext.polizaDao().insertar(polizaDto, polizaMovimientoDtos);

    executeUpdate(Query.update(getQueryContext().getDialect(), "pagorealizado")
        .addValue("poliza_id", Integer.valueOf(polizaId)).add(Restrictions.in("id", payemntIds)));

    return polizaId;
  }

  /**
   * Counts payments with the same base joins as buscarPagos (ben, emi, rec, pa), so filters on
   * those aliases work in both. The egr, ing and pol aliases exist only in buscarPagos.
   */
  @Override
  public int contarPagos(List<Filter> filters) {
    Query query = Query.select(getQueryContext().getDialect(), "pagorealizado as e")
        .setProjection(Projections.count("e.id"))
        .leftJoin("persona as ben", "ben.id", "e.beneficiario_id")
        .leftJoin("cuentabancaria as emi", "emi.id", "e.cuentaemisor_id")
        .leftJoin("cuentabancaria as rec", "rec.id", "e.cuentareceptor_id")
        .leftJoin("egreso as pa", "pa.id", "e.recibido_id");
    applyFilters(query, filters);
    return queryInt(query);
  }

  /**
   * Lists payments with their beneficiary, bank accounts, received payment CFDI (pa), poliza, and
   * the expedition date of the linked egreso or ingreso. The aliases name the DTO properties that
   * PagoRealizadoRowMapper fills. The poliza label is ejercicio-periodo:numero with periodo padded
   * to two digits by FM00, so periodo 3 and numero 12 end in "-03:12"; it is null without a
   * poliza.
   */
  @Override
  public List<PagoRealizadoDto> buscarPagos(List<Filter> filters, List<Order> ordenes,
      int registrosPorPagina, int pagina) {
    Query query = Query
        .select(getQueryContext().getDialect(), "pagorealizado as e")
        .setProjection(
            Projections.createList()
                .add(Projections.property("e.id"))
                .add(Projections.property("e.creacion"))
                .add(Projections.property("e.egreso_id", "egresoId"))
                .add(Projections.property("e.ingreso_id", "ingresoId"))
                .add(Projections.property("ben.id", "beneficiarioId"))
                .add(Projections.property("ben.nombre", "beneficiarioNombre"))
                .add(Projections.property("ben.rfc", "beneficiarioRfc"))
                .add(Projections.property("e.concepto"))
                .add(Projections.property("e.tipodocumento"))
                .add(Projections.property("e.aplicapara"))
                .add(Projections.property("e.deducible"))
                .add(Projections.property("e.fechapago"))
                .add(Projections.property("e.formapago"))
                .add(Projections.property("e.numerooperacion"))
                .add(Projections.property("e.monto"))
                .add(Projections.property("e.moneda"))
                .add(Projections.property("e.tipocambio"))
                .add(Projections.property("emi.id", "cuentaEmisorId"))
                .add(Projections.property("emi.cuenta", "cuentaEmisorCuenta"))
                .add(Projections.property("emi.bancorfc", "cuentaEmisorBancoRfc"))
                .add(Projections.property("emi.banconombre", "cuentaEmisorBancoNombre"))
                .add(Projections.property("rec.id", "cuentaReceptorId"))
                .add(Projections.property("rec.cuenta", "cuentaReceptorCuenta"))
                .add(Projections.property("rec.bancorfc", "cuentaReceptorBancoRfc"))
                .add(Projections.property("rec.banconombre", "cuentaReceptorBancoNombre"))
                .add(Projections.property("pol.id", "polizaId"))
                .add(Projections.free(
                    "case when pol.id is not null then pol.ejercicio::text || '-' || to_char(pol.periodo, 'FM00') || ':' || pol.numero::text else null end",
                    "poliza"))
                .add(Projections.property("e.montomxn"))
                .add(Projections.property("e.impuestosmxn"))
                .add(Projections.property("pa.id", "recibidoId"))
                .add(Projections.property("pa.modalidad", "recibidoModalidad"))
                .add(Projections.property("pa.status", "recibidoStatus"))
                .add(Projections.property("pa.fechaexpedicion", "recibidoFechaExpedicion"))
                .add(Projections.property("pa.serie", "recibidoSerie"))
                .add(Projections.property("pa.folio", "recibidoFolio"))
                .add(Projections.property("pa.uuid", "recibidoUuid"))
                .add(Projections.property("pa.xml_id", "recibidoXmlId"))
                .add(Projections.property("e.movimientos"))
                .add(Projections.property("e.comentarios"))
                .add(Projections.free("coalesce(egr.fechaexpedicion, ing.fechaexpedicion)",
                    "cfdiFechaExpedicion")))
        .leftJoin("persona as ben", "ben.id", "e.beneficiario_id")
        .leftJoin("cuentabancaria as emi", "emi.id", "e.cuentaemisor_id")
        .leftJoin("cuentabancaria as rec", "rec.id", "e.cuentareceptor_id")
        .leftJoin("egreso as pa", "pa.id", "e.recibido_id")
        .leftJoin("egreso as egr", "egr.id", "e.egreso_id")
        .leftJoin("ingreso as ing", "ing.id", "e.ingreso_id")
        .leftJoin("poliza as pol", "pol.id", "e.poliza_id")
        .setPageSize(registrosPorPagina)
        .setPageNumber(pagina);

    applyFilters(query, filters);
    applyOrders(query, ordenes);
    return queryList(query, new PagoRealizadoRowMapper());
  }

  /**
   * Single-result lookup used by the edit, delete, link and lookup methods, which assert on a null
   * result as "not found".
   */
  public PagoRealizadoDto buscarPago(List<Filter> filters) {
    return singleOrNull(this.buscarPagos(filters, null, -1, -1));
  }

  /**
   * Counts account-payable movements joined to their account (cue) and payment (pag).
   * updatePayment uses it with e.cuenta_id and e.parcialidad to detect later parcialidades.
   */
  @Override
  public int countPayments(List<Filter> filters) {
    Query query = Query
        .select(getQueryContext().getDialect(), "cuentaporpagarmovimiento as e")
        .setProjection(Projections.count("e.id"))
        .leftJoin("cuentaporpagar as cue", "cue.id", "e.cuenta_id")
        .leftJoin("pagorealizado as pag", "pag.id", "e.pagorealizado_id");
    applyFilters(query, filters);
    return queryInt(query);
  }

  /**
   * Lists account-payable movements with their account, the account's CFDI (egreso or ingreso
   * merged by coalesce), the payment, its poliza and the received payment CFDI. Here rec is an
   * egreso, while in contarPagos rec is a bank account, so filter aliases do not carry over
   * between the two queries.
   */
  @Override
  public List<CuentaPorPagarMovimientoDto> searchPayments(List<Filter> filters, List<Order> ordenes,
      int registrosPorPagina, int pagina) {
    Query query = Query
        .select(getQueryContext().getDialect(), "cuentaporpagarmovimiento as e")
        .setProjection(
            Projections.createList()
                .add(Projections.property("e.id"))
                .add(Projections.property("cue.id", "cuentaId"))
                .add(Projections.property("cue.origen", "cuentaOrigen"))
                .add(Projections.property("cue.beneficiario_id", "cuentaBeneficiarioId"))
                .add(Projections.property("cue.fecha", "cuentaFecha"))
                .add(Projections.property("cue.concepto", "cuentaConcepto"))
                .add(Projections.property("cue.total", "cuentaTotal"))
                .add(Projections.property("cue.totalmxn", "cuentaTotalMxn"))
                .add(Projections.property("cue.egreso_id", "cuentaEgresoId"))
                .add(Projections.property("cue.ingreso_id", "cuentaIngresoId"))
                .add(Projections.free("coalesce(egr.serie, ing.serie)",
                    "cuentaCfdiSerie"))
                .add(Projections.free("coalesce(egr.folio, ing.folio)",
                    "cuentaCfdiFolio"))
                .add(Projections.free("coalesce(egr.metodopago, ing.metodopago)",
                    "cuentaCfdiMetodoPago"))
                .add(Projections.free("coalesce(egr.moneda, ing.moneda)",
                    "cuentaCfdiMoneda"))
                .add(Projections.free("coalesce(egr.tipocambio, ing.tipocambio)",
                    "cuentaCfdiTipoCambio"))
                .add(Projections.free("coalesce(egr.uuid, ing.uuid)",
                    "cuentaCfdiUuid"))
                .add(Projections.property("cue.polizapasivo_id", "cuentaPolizaPasivoId"))
                .add(Projections.property("cue.polizacancelacion_id", "cuentaPolizaCancelacionId"))
                .add(Projections.property("pag.id", "pagoRealizadoId"))
                .add(Projections.property("pag.concepto", "pagoRealizadoConcepto"))
                .add(Projections.property("pag.fechapago", "pagoRealizadoFecha"))
                .add(Projections.property("pag.formapago", "pagoRealizadoForma"))
                .add(Projections.property("pag.moneda", "pagoRealizadoMoneda"))
                .add(Projections.property("pag.tipocambio", "pagoRealizadoTipoCambio"))
                .add(Projections.property("pag.numerooperacion", "pagoRealizadoNumeroOperacion"))
                .add(Projections.property("pag.monto", "pagoRealizadoMonto"))
                .add(Projections.property("pag.montomxn", "pagoRealizadoMontoMxn"))
                .add(Projections.property("pag.impuestosmxn", "pagoRealizadoImpuestosMxn"))
                .add(Projections.property("pol.id", "pagoRealizadoPolizaId"))
                .add(Projections.free(
                    "case when pol.id is not null then pol.ejercicio::text || '-' || to_char(pol.periodo, 'FM00') || ':' || pol.numero::text else null end",
                    "pagoRealizadoPoliza"))
                .add(Projections.property("rec.id", "pagoRealizadoRecibidoId"))
                .add(Projections.property("rec.serie", "pagoRealizadoRecibidoSerie"))
                .add(Projections.property("rec.folio", "pagoRealizadoRecibidoFolio"))
                .add(Projections.property("rec.uuid", "pagoRealizadoRecibidoUuid"))
                .add(Projections.property("e.moneda"))
                .add(Projections.property("e.tipocambio"))
                .add(Projections.property("e.parcialidad"))
                .add(Projections.property("e.saldoanterior"))
                .add(Projections.property("e.importepagado"))
                .add(Projections.property("e.saldoinsoluto")))
        .leftJoin("cuentaporpagar as cue", "cue.id", "e.cuenta_id")
        .leftJoin("egreso as egr", "egr.id", "cue.egreso_id")
        .leftJoin("ingreso as ing", "ing.id", "cue.ingreso_id")
        .leftJoin("pagorealizado as pag", "pag.id", "e.pagorealizado_id")
        .leftJoin("poliza as pol", "pol.id", "pag.poliza_id")
        .leftJoin("egreso as rec", "rec.id", "pag.recibido_id")
        .setPageSize(registrosPorPagina)
        .setPageNumber(pagina);

    this.applyFilters(query, filters);
    applyOrders(query, ordenes);
    return queryList(query, new CuentaPorPagarMovimientoRowMapper());
  }

  /**
   * Single-movement lookup; updatePayment uses it to load each stored movement by id.
   */
  @Override
  public CuentaPorPagarMovimientoDto findPayment(List<Filter> filters) {
    return singleOrNull(searchPayments(filters, null, -1, -1));
  }

  /**
   * Returns the ingreso ids linked to the given payment through pagorealizadoorigen; in this
   * class, the payroll paths write those rows. The payment must exist.
   */
  @Override
  public List<Integer> getPaymentIdsByPolicy(int id) {
    PagoRealizadoDto pago = buscarPago(FilterBuilder.filterById(id));
    Assert.notNull(pago, "El pago realizado no existe con el id proporcionado");

    return queryIntegers(Query
        .select(getQueryContext().getDialect(), "pagorealizadoorigen as e")
        .setProjection(Projections.property("e.ingreso_id"))
        .add(Restrictions.eq("e.pago_id", pago.getId())));
  }

  /**
   * Returns the egreso ids linked to the given payment through pagorealizadoorigen, which
   * linkPaymentIds writes for CfdisRecibidos payments. The payment must exist.
   */
  @Override
  public List<Integer> getPolicyIdsByPayment(int id) {
    PagoRealizadoDto pago = buscarPago(FilterBuilder.filterById(id));
    Assert.notNull(pago, "El pago realizado no existe con el id proporcionado");

    return queryIntegers(Query
        .select(getQueryContext().getDialect(), "pagorealizadoorigen as e")
        .setProjection(Projections.property("e.egreso_id"))
        .add(Restrictions.eq("e.pago_id", pago.getId())));
  }

  /**
   * Takes an account-payable id, gathers the payment ids of its movements, and returns the ingreso
   * ids linked to those payments through pagorealizadoorigen. With no movements, it returns the
   * immutable Collections.EMPTY_LIST without a second query.
   */
  @Override
  public List<Integer> getPaymentLinkedIds(int id) {
    CuentaPorPagarDto cuenta = empresaDataContext.cuentaPorPagarDao().buscarUno(FilterBuilder.filterById(id));
    Assert.notNull(cuenta, "La cuenta por pagar no existe con el id proporcionado");

    List<CuentaPorPagarMovimientoDto> pagos = searchPayments(
        FilterBuilder.filterEq("e.cuenta_id", Integer.valueOf(cuenta.getId())), null, -1, -1);

    if (pagos.size() == 0) {
      return Collections.EMPTY_LIST;
    }
    List<Integer> ids = new ArrayList();

    for (CuentaPorPagarMovimientoDto p: pagos) {
      ids.add(Integer.valueOf(p.getPagoRealizadoId()));
    }
    return queryIntegers(Query
        .select(getQueryContext().getDialect(), "pagorealizadoorigen as e")
        .setProjection(Projections.property("e.ingreso_id"))
        .add(Restrictions.in("e.pago_id", ids)));
  }

  /**
   * Generic entry point taking a raw filter list and returning the single matching payment or null
   * through buscarPago.
   */
  @Override
  public Object buscarPorLista(List lista) {
    return this.buscarPago(lista);
  }

}
