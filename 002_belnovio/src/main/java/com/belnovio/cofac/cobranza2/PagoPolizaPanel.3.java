package com.belnovio.cofac.cobranza2;

import static com.belnovio.common.util.NumericUtils.ZERO;
import static com.belnovio.common.util.NumericUtils.bgAdd;
import static com.belnovio.common.util.NumericUtils.bgAmountOfPercent;
import static com.belnovio.common.util.NumericUtils.bgDel;
import static com.belnovio.common.util.NumericUtils.bgMuliply;
import static com.belnovio.common.util.NumericUtils.bgPercentOf;
import static com.belnovio.common.util.NumericUtils.eqZero;
import static com.belnovio.common.util.NumericUtils.gt;
import static com.belnovio.common.util.NumericUtils.gtZero;
import static com.belnovio.common.util.NumericUtils.lt;
import static com.belnovio.common.util.NumericUtils.ltZero;
import static com.belnovio.common.util.NumericUtils.safeBg;

import com.belnovio.payroll.catalog.CatalogConstants;
import com.belnovio.cofac.accounting2.CfdiTaxUtils;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.accounting2.PolizaMovementBuilder;
import com.belnovio.cofac.accounting2.PolizaTemplate;
import com.belnovio.cofac.accounting2.SwingTableUtils;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.cobro.ui.PolizaEditor;
import com.belnovio.cofac.cobro.ui.PolizaOrigen;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.BasesImpuestos;
import com.belnovio.cofac.dto.empresa.nominas.DeduccionDto;
import com.belnovio.cofac.dto.empresa.nominas.PercepcionDto;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.empresa.support.CfdiPartidaDto;
import com.belnovio.cofac.util.sort.AbstractCodeTextProvider;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedDescription;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.util.Assert;

public class PagoPolizaPanel extends BaseReportPanel<PagoRealizadoDto> implements PropertyChangeListener {

  /**
   * Genera las pólizas de egreso de los pagos seleccionados
   */
  final void generarPolizas() {
    // The parameter must be exactly "Ejercicio" or "Periodo". Any other value, including an unset
    // one, fails the Assert with IllegalArgumentException before any payment is processed. The
    // value is handed to each PolizaEditor.
    String tipoDeConsecutivoPoliza = getEmpresaService().getParametroString("__031__");
    Assert.isTrue(tipoDeConsecutivoPoliza.equals("Ejercicio") || tipoDeConsecutivoPoliza.equals("Periodo"), "La configuración del tipo consecutivo para los números de póliza no ha sido asignada");

    List<PagoRealizadoDto> cuentas = getSeleccionados();

    // Antes de abrir cualquier editor rechazamos los egresos que no se contabilizan aquí
    for(PagoRealizadoDto c: cuentas) {
      if("Factoraje".equals(c.getTipoDocumento()))
        throw new RuntimeException("Los egresos por Factoraje se contabilizan desde el ingreso que lo generó");
      if("Depreciacion".equals(c.getTipoDocumento()))
        throw new RuntimeException("Los egresos fiscales por depreciación no generan póliza contable");
    }

    // Ordenamos primero por fechaDePago
    cuentas.sort((pago, otro) -> pago.getFechaPago().compareTo(otro.getFechaPago()));

    // Estas dos propiedades modifican sutilmente la forma en que se contabilizan las polizas
    boolean separarRetenciones = getEmpresaService().getParametroBoolean("__038__");  // Los cargos de las retenciones apareceran como tal en la poliza. No se suman al total como ocurre de manera default
    boolean totalEsContra = getEmpresaService().getParametroBoolean("__140__"); // Si se activa, el total en pesos se carga a los beneficiarios de la deuda, sin separar diferencias de tipo de cambio

    JSONObject jsonFormato = getSistemaService().getParametroJson("__157__");
    // Creamos un template con la informacion previa de configuracion
    PolizaTemplate template = new PolizaTemplate(jsonFormato,"Egreso");

    for( int i=0; i < cuentas.size(); i++) {
      PagoRealizadoDto cuenta = cuentas.get(i);
      // The account lists are queried again for every payment. The full list is sorted by code;
      // the active list is ordered by account number.
      List todasLasCuentas = getEmpresaService().listCuentas();
      Collections.sort(todasLasCuentas, new AbstractCodeTextProvider());
      List cuentasActivas = getEmpresaService().queryCuentas(FilterFactory.toList(FilterFactory.eq("e.inactiva", Boolean.FALSE)), Order.toList(Order.asc("e.cuenta")), -1, -1);

      List<PolizaMovimientoDto> movs = new ArrayList<>();

      int numMovimiento=0;
      // All "MXN" comparisons below use this normalized code, which also takes the exchange rate
      // into account, not the raw currency of the payment.
      String moneda = CurrencyUtils.normalizeCurrency(cuenta.getMoneda(), cuenta.getTipoCambio());

      if("CxP".equals(cuenta.getTipoDocumento())) {
        // Los gastos y compras dependen de cada egreso
        List<CuentaPorPagarMovimientoDto> movimientosCxP = getEmpresaService().queryCuentaPorPagarMovimientos(
            FilterBuilder.filterEq("e.pagorealizado_id", cuenta.getId()), null, -1, -1);

        // Toda CxP del pago debe estar contabilizada y no tener póliza de cancelación
        for(CuentaPorPagarMovimientoDto m: movimientosCxP) {
          if(m.getCuentaPolizaPasivoId()==0) throw new RuntimeException( "Alguna CxP en el pago no ha sido contabilizada");
          if(m.getCuentaPolizaCancelacionId()>0) throw new RuntimeException("Alguna CxP en el pago tiene póliza de eliminación de pasivo");
        }

        // Determinamos si las cuentas a pagar provienen de un CfdiRecibido
        boolean esGasto = "CfdiRecibido".equals(movimientosCxP.get(0).getCuentaOrigen());
        if(esGasto) {
          List<String> monedasCfdi = new ArrayList<>();
          // Ninguna CxP en el pago debe de tener moneda diferente
          for(CuentaPorPagarMovimientoDto c: movimientosCxP) {
            // Amounts the CFDI marks as pesos through moneda and tipo de cambio are collected as
            // "MXN", so every peso variant counts as one currency. Each currency is added at most
            // once, so size() counts distinct currencies.
            if(CurrencyUtils.isPesos(c.getCuentaCfdiMoneda(), c.getCuentaCfdiTipoCambio())) CurrencyUtils.addIfTrue(monedasCfdi, !monedasCfdi.contains("MXN"), "MXN");
            else CurrencyUtils.addIfTrue(monedasCfdi, !monedasCfdi.contains(c.getCuentaCfdiMoneda()), c.getCuentaCfdiMoneda());
          }
          if(monedasCfdi.size() > 1)
            throw new RuntimeException("Por el momento CoFac no soporta contabilizar egresos que amparen cuentas de dos "
                + "o más monedas diferentes "+monedasCfdi.get(0)+" y "+monedasCfdi.get(1)+". Contacte a BelnoVio para una solución.");
          // Si la deuda se contrajo en moneda nacional
          boolean deudaEnPesos = monedasCfdi.remove("MXN");
          if(deudaEnPesos) {
            if(!"MXN".equals(moneda))
              throw new RuntimeException("Por el momento CoFac no soporta contabilizar egresos en moneda extranjera cuando la deuda se contrajo en pesos mexicanos. Contacte a BelnoVio para una solución.");
          }
          if(!"MXN".equals(moneda) && monedasCfdi.size() == 1 && !monedasCfdi.get(0).equals(moneda))
            throw new RuntimeException("Por el momento CoFac no soporta contabilizar egresos que amparen una moneda extranjera y el pago sea con otra moneda extranjera. Contacte a BelnoVio para una solución.");

          // Identificadores de las cuentas y de sus egresos
          List<Integer> beneficiarios = new ArrayList<>();
          List<Integer> egresosId = new ArrayList<>();
          for(CuentaPorPagarMovimientoDto m: movimientosCxP) { beneficiarios.add(m.getCuentaId()); egresosId.add(m.getCuentaEgresoId()); }

          // Obtenemos los egresos para que podamos sacar los impuestos
          Map<Integer, List<CfdiImpuestoDto>> egreso2Impuestos = new HashMap<>();
          List<EgresoDto> egresos = getEmpresaService().queryEgresos(FilterBuilder.filterIn("e.id", egresosId), Order.toList(Order.asc("e.fechaexpedicion")), -1, -1);
          for(EgresoDto egreso: egresos) {
            egreso2Impuestos.put(egreso.getId(), CfdiTaxUtils.parseTaxesFromJson(egreso.getImpuestos()));
          }

          List<String> impuestosTrasladados = new ArrayList<>();
          List<String> impuestosRetenidos = new ArrayList<>();
          Map<String, CfdiImpuestoDto> nombreUnico2Impuesto = new HashMap<>();

          // Taxes are gathered in CxP movement order and de-duplicated by nombreUnico, keeping the
          // first DTO seen. That order becomes the order of the tax movements, and the first DTO
          // provides the siglas and tipo for each name.
          for(int egresoIdCfdi: egresosId) {
            for(CfdiImpuestoDto eI: egreso2Impuestos.get(egresoIdCfdi)) {
              if("Traslado".equals(eI.getTipo()) && !impuestosTrasladados.contains(eI.getNombreUnico())) {
                impuestosTrasladados.add(eI.getNombreUnico());
                nombreUnico2Impuesto.put(eI.getNombreUnico(), eI);
              } else if("Retension".equals(eI.getTipo()) && !impuestosRetenidos.contains(eI.getNombreUnico())) {
                impuestosRetenidos.add(eI.getNombreUnico());
                nombreUnico2Impuesto.put(eI.getNombreUnico(), eI);
              }
            }
          }

          Map<Integer, BigDecimal> importePorBeneficiario = new HashMap<>();
          Map<Integer, BigDecimal> totalPorBeneficiario = new HashMap<>();
          Map<Integer, EgresoDto> cfdiId2EgresoDto = new HashMap<>();
          StringBuilder cfdisConcepto = new StringBuilder();
          for(EgresoDto egreso: egresos) {
            // Hacemos el resumen para el concepto de la poliza
            if(cfdisConcepto.length() > 0) cfdisConcepto.append(", ");
            cfdisConcepto.append(CurrencyUtils.describeEgreso(egreso));
            // Para poder obtener informacion facilmente
            cfdiId2EgresoDto.put(egreso.getId(), egreso);
          }

          // Obtenemos los beneficiarios sin repetir
          List<Integer> beneficiariosId = new ArrayList<>();
          for(CuentaPorPagarMovimientoDto m: movimientosCxP) {
            // Beneficiaries keep their first-appearance order, which sets the order of their cargo
            // movements.
            if(!beneficiariosId.contains(m.getCuentaBeneficiarioId())) beneficiariosId.add(m.getCuentaBeneficiarioId());
          }

          // Accounts come from the beneficiary-specific relation rows plus the generic rows with
          // no persona, all from the "cxp" grouping. Movements built with beneficiary 0 use the
          // generic rows.
          Map beneficiario2Cuentas = PolizaMovementBuilder.indexRelationsByPerson(getEmpresaService().queryPolizaMovimientoRelaciones(FilterFactory.toList(
              FilterFactory.or(FilterFactory.in("e.persona_id", beneficiariosId), FilterFactory.isNul("e.persona_id")),
              FilterFactory.eq("e.tipopoliza", 3),
              FilterFactory.eq( "e.agrupacion", "cxp")), null, -1, -1));
          // Payment-side accounts come from the "pago" grouping for the payment's beneficiary,
          // plus the generic rows.
          Map beneficiario2CuentasPago = PolizaMovementBuilder.indexRelationsByPerson(getEmpresaService().queryPolizaMovimientoRelaciones(FilterFactory.toList(
              // Las Cuentas para el Pago Total dependen del beneficiario del egreso
              FilterFactory.or(FilterFactory.eq("e.persona_id", cuenta.getBeneficiarioId()),
                  FilterFactory.isNul("e.persona_id")),
              FilterFactory.eq("e.tipopoliza", 2),
              FilterFactory.eq( "e.agrupacion", "pago")), null, -1, -1));

          JSONObject jsonImpuestos = new JSONObject(cuenta.getImpuestosMxn());
          // Determinamos el tipo de poliza total a generar
          int polizaCase=0;
          // Case 1: debt and payment are both in pesos. Case 2: foreign-currency debt paid in
          // pesos. Case 3: payment in foreign currency. The checks above already rejected a
          // foreign payment on peso debt and a payment in a different foreign currency, so case 3
          // always has debt and payment in the same foreign currency.
          if(deudaEnPesos && "MXN".equals(moneda)) polizaCase=1;  // Ambas estan en pesos mexicanos, se resume.
          else if(!deudaEnPesos && "MXN".equals(moneda)) polizaCase=2;  // La deuda en moneda extranjera se paga en pesos mexicanos.
          else polizaCase=3; // El pago se hizo en moneda extranjera

          Map<String, BigDecimal> baseImpuestos = null;  // Los impuestos en moneda original
          Map<String, BigDecimal> totalImpuestos;  // Los impuestos en pesos
          if(polizaCase == 1) {
            // Sumarizamos los impuestos
            totalImpuestos = new HashMap<>();
            for(CuentaPorPagarMovimientoDto c: movimientosCxP) {
              // El monto a cargar a cada beneficiario
              BigDecimal neto = bgAdd(safeBg(totalPorBeneficiario.get(c.getCuentaBeneficiarioId())), c.getImportePagado());
              List<CfdiImpuestoDto> cfdiImpuestos = egreso2Impuestos.get(c.getCuentaEgresoId());
              // El json de los impuestos de cada cuenta por pagar
              JSONObject impuestosJSON = CfdiTaxUtils.getCuentaPagarObject(c, jsonImpuestos);
              for(CfdiImpuestoDto ci: cfdiImpuestos) {
                // Only taxes present in this CxP's JSON are summed. totalImpuestos ends up with
                // keys only for those taxes.
                if(!impuestosJSON.has(ci.getNombreUnico())) continue;
                BigDecimal importe = impuestosJSON.getBigDecimal(ci.getNombreUnico());
                BigDecimal existente = safeBg(totalImpuestos.get(ci.getNombreUnico()));
                totalImpuestos.put(ci.getNombreUnico(), bgAdd(importe, existente));
                if(!separarRetenciones && "Retension".equals(ci.getTipo())) {
                  neto = bgAdd(neto, importe); // Todas las retenciones se suman al neto del beneficiario;
                }
              }
              totalPorBeneficiario.put(c.getCuentaBeneficiarioId(), neto);
            }
            BigDecimal importeBeneficiario = ZERO;
            for (Integer beneficiarioId : beneficiariosId) {
              BigDecimal importe = totalPorBeneficiario.get(beneficiarioId);
              movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), beneficiarioId, "@__Total__", ++numMovimiento, cfdisConcepto.toString(), importe, null));
              importeBeneficiario = bgAdd(importeBeneficiario, importe);
            }
            for(String nombreUnico: impuestosTrasladados) {
              BigDecimal importe = totalImpuestos.get(nombreUnico);
              CfdiImpuestoDto impuesto = nombreUnico2Impuesto.get(nombreUnico);
              String nombre = PolizaMovementBuilder.describeTaxKind(impuesto.getSiglas(), impuesto.getTipo());
              movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2Cuentas, cuenta.getId(), 0, "@"+nombre, ++numMovimiento, cfdisConcepto.toString(), importe, null));
            }
            if(separarRetenciones) {
              for(String nombreUnico: impuestosRetenidos) {
                BigDecimal importe = totalImpuestos.get(nombreUnico);
                CfdiImpuestoDto impuesto = nombreUnico2Impuesto.get(nombreUnico);
                String nombre = PolizaMovementBuilder.describeTaxKind(impuesto.getSiglas(), impuesto.getTipo());
                movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), 0, "@"+nombre, ++numMovimiento, cfdisConcepto.toString(), importe, null));
              }
            }
          } else {
            baseImpuestos = new HashMap<>();
            totalImpuestos = new HashMap<>();

            for(CuentaPorPagarMovimientoDto c: movimientosCxP) {
              // Obtenemos la información general del egreso
              EgresoDto egreso = cfdiId2EgresoDto.get(c.getCuentaEgresoId());
              List<CfdiImpuestoDto> cfdiImpuestos = egreso2Impuestos.get(c.getCuentaEgresoId());
              // Determinamos el porcentaje de lo asignado para cada cuenta pagada
              BigDecimal porcentaje = bgPercentOf(c.getImportePagado(), egreso.getTotal());
              // Ambos importes a cargar al beneficiario, uno en su moneda original y otro en pesos
              BigDecimal importePagado = c.getImportePagado();
              // The pesos amount uses the CFDI exchange rate stored on the CxP movement. For
              // example, 500 × 17.00 = 8,500.00.
              BigDecimal importeEnPesos = bgMuliply(c.getImportePagado(), c.getCuentaCfdiTipoCambio());
              for(CfdiImpuestoDto ci: cfdiImpuestos) {
                // Zero-valued taxes never create a key in baseImpuestos or totalImpuestos. The
                // containsKey checks below then leave them out of the poliza.
                if(eqZero(ci.getValor())) continue;
                // La parte del impuesto que corresponde a lo pagado
                BigDecimal impuesto = CurrencyUtils.roundMoney(bgAmountOfPercent(ci.getValor(), porcentaje));
                // Tax shares are converted with the egreso's own exchange rate. For example, 80 ×
                // 17.00 = 1,360.00.
                BigDecimal enPesos = CurrencyUtils.roundMoney(bgMuliply(impuesto, egreso.getTipoCambio()));

                // El impuesto acumulado en moneda original
                BigDecimal existente = safeBg(baseImpuestos.get(ci.getNombreUnico()));
                baseImpuestos.put(ci.getNombreUnico(), bgAdd(existente, impuesto));

                // El impuesto acumulado en pesos
                existente =  safeBg(totalImpuestos.get(ci.getNombreUnico()));
                totalImpuestos.put(ci.getNombreUnico(), bgAdd(existente, enPesos));

                // Unless retentions are posted separately, each retained share is added to the
                // beneficiary's charge in both currencies. The charge then covers the paid amount
                // plus the retention.
                if(!separarRetenciones && "Retension".equals(ci.getTipo())) {
                  // Las retenciones se suman a lo que se carga al beneficiario
                  importePagado = bgAdd(importePagado, impuesto);
                  importeEnPesos = bgAdd(importeEnPesos, enPesos);
                }
              }
              // El importe de cada beneficirio en moneda original
              BigDecimal existente = safeBg(importePorBeneficiario.get(c.getCuentaBeneficiarioId()));
              importePorBeneficiario.put(c.getCuentaBeneficiarioId(), bgAdd(existente, importePagado));
              // El importe convertido en pesos
              existente = safeBg(totalPorBeneficiario.get(c.getCuentaBeneficiarioId()));
              totalPorBeneficiario.put(c.getCuentaBeneficiarioId(), bgAdd(existente, importeEnPesos));
            }
            if(totalEsContra) {
              // Cargamos a cada beneficiario su importe en pesos
              for (Integer beneficiarioId: beneficiariosId) {
                String k = "@__Total__";
                BigDecimal importeEnPesos = totalPorBeneficiario.get(beneficiarioId);
                movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), beneficiarioId, k, ++numMovimiento, cfdisConcepto.toString(), importeEnPesos, null));
              }
            } else {
              // Cargamos a cada beneficiario el importe en su moneda original y la diferencia contra el importe en pesos
              for (Integer beneficiarioId: beneficiariosId) {
                // The key uses the currency of the first CxP movement. This is valid only because
                // the currency check above guarantees all CFDIs share one currency.
                String k = "@__Total__" + movimientosCxP.get(0).getCuentaCfdiMoneda();
                BigDecimal importeEnMonedaOriginal = importePorBeneficiario.get(beneficiarioId);
                BigDecimal importeEnPesos = totalPorBeneficiario.get(beneficiarioId);
                movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), beneficiarioId, k, ++numMovimiento, cfdisConcepto.toString(), importeEnMonedaOriginal, null));
                k = "@__Diferencia__" + movimientosCxP.get(0).getCuentaCfdiMoneda();
                // Original-currency and peso amounts are compared directly. With 580 in the
                // original currency against 9,860 in pesos, a cargo of 9,280 is added. Equal
                // amounts add no difference movement.
                if(gt(importeEnPesos, importeEnMonedaOriginal)) {
                  BigDecimal diferencia = bgDel(importeEnPesos, importeEnMonedaOriginal);
                  movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), beneficiarioId, k, ++numMovimiento, cfdisConcepto.toString(), diferencia, null));
                } else if(lt(importeEnPesos, importeEnMonedaOriginal)) {
                  BigDecimal diferencia = bgDel(importeEnMonedaOriginal, importeEnPesos);
                  movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2Cuentas, cuenta.getId(), beneficiarioId, k, ++numMovimiento, cfdisConcepto.toString(), diferencia, null));
                }
              }
            }

            for(String nombreUnico: impuestosTrasladados) {
              // Tambien contabilizamos los impuestos en pesos mexicanos solamente
              if(!totalImpuestos.containsKey(nombreUnico)) continue;
              BigDecimal importeEnPesos = totalImpuestos.get(nombreUnico);
              String nombre = PolizaMovementBuilder.describeTaxKind(nombreUnico2Impuesto.get(nombreUnico));
              movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2Cuentas, cuenta.getId(), 0, "@"+nombre, ++numMovimiento, cfdisConcepto.toString(), importeEnPesos, null));
            }
            if(separarRetenciones) {
              for(String nombreUnico: impuestosRetenidos) {
                // Tambien contabilizamos las retenciones en pesos mexicanos solamente y si se separaron
                if(!totalImpuestos.containsKey(nombreUnico)) continue;
                BigDecimal importeEnPesos = totalImpuestos.get(nombreUnico);
                String nombre = PolizaMovementBuilder.describeTaxKind(nombreUnico2Impuesto.get(nombreUnico));
                movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), 0, "@"+nombre, ++numMovimiento, cfdisConcepto.toString(), importeEnPesos, null));
              }
            }
          }
          // Cases 1 and 2 post the payment with cuenta.getMonto(). Case 3 posts getMontoMxn() and
          // reconverts taxes at the payment's exchange rate.
          if(polizaCase == 1 || polizaCase == 2) {
            BigDecimal ganancia=ZERO, perdida=ZERO;
            if(polizaCase == 2) {
              // Comparamos lo pagado contra la deuda convertida al tipo de cambio del egreso
              for(CuentaPorPagarMovimientoDto c: movimientosCxP) {
                EgresoDto egreso = cfdiId2EgresoDto.get(c.getCuentaEgresoId());
                // Case 2 measures the exchange effect per CxP. The amount paid in pesos is
                // compared with the debt converted at the egreso's rate. For example, 8,700 paid
                // against 500 × 17.00 = 8,500 adds 200 to perdida.
                BigDecimal egresoEnPesos = CurrencyUtils.roundMoney(bgMuliply(c.getImportePagado(), egreso.getTipoCambio()));
                BigDecimal pagoRealizadoMonto = c.getPagoRealizadoMonto();
                // Each CxP adds either to perdida or to ganancia. With several CxP, both totals
                // can end up non-zero.
                if(gt(pagoRealizadoMonto, egresoEnPesos)) {
                  perdida = bgAdd(perdida, bgDel(pagoRealizadoMonto, egresoEnPesos));
                } else if(gt(egresoEnPesos, pagoRealizadoMonto)) {
                  ganancia = bgAdd(ganancia, bgDel(egresoEnPesos, pagoRealizadoMonto));
                }
              }
            }

            for(String nombreUnico: impuestosTrasladados) {
              BigDecimal importeEnPesos = totalImpuestos.get(nombreUnico);
              String nombre = PolizaMovementBuilder.describeTaxKind(nombreUnico2Impuesto.get(nombreUnico));
              movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2CuentasPago, cuenta.getId(), 0, nombre, ++numMovimiento, cfdisConcepto.toString(), importeEnPesos, "Doble clic para asignar cuenta de "+nombre+" pagado"));
            }
            for(String nombreUnico: impuestosRetenidos) {
              BigDecimal importeEnPesos = totalImpuestos.get(nombreUnico);
              String nombre = PolizaMovementBuilder.describeTaxKind(nombreUnico2Impuesto.get(nombreUnico));
              movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2CuentasPago, cuenta.getId(), 0, nombre, ++numMovimiento, cfdisConcepto.toString(), importeEnPesos, "Doble clic para asignar cuenta de "+nombre+" por enterar"));
            }
            // Forma de Pago Total
            NamedDescription fp = CatalogConstants.FormaPagoCatalog.findByCode(StringUtils.substring(cuenta.getFormaPago(), 0, 2));
            if(fp == null) fp = CatalogConstants.DEFAULT_DESCRIPTION;
            // Key format: "__Total__" plus the forma de pago name, then "__" plus the emisor
            // account when one exists. Only the first two characters of formaPago are used as the
            // catalog code. An unknown code falls back to the default description.
            String k = "__Total__"+fp.getName();
            boolean middle = false;
            if(StringUtils.isNotBlank(cuenta.getCuentaEmisorCuenta()))  {
              k += "__" + cuenta.getCuentaEmisorCuenta();
              middle = true;
            }
            movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2CuentasPago, cuenta.getId(), 0, k, ++numMovimiento, cfdisConcepto.toString(), cuenta.getMonto(),
                "Doble clic para asignar cuenta de " + fp.getDescription() + (middle ? " " + cuenta.getCuentaEmisorCuenta() : "")));

            if(gtZero(ganancia)) {
              String c = "__Total___" + cuenta.getMoneda() + "_GAN";
              movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2CuentasPago, cuenta.getId(), cuenta.getBeneficiarioId(), c, ++numMovimiento, cfdisConcepto.toString(), ganancia, "Doble clic para asignar cuenta de Ganancia Cambiaria en " + cuenta.getMoneda()));
            } else if(ltZero(perdida)) {
              String c = "__Total___" + cuenta.getMoneda() + "_PER";
              movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2CuentasPago, cuenta.getId(), cuenta.getBeneficiarioId(), c, ++numMovimiento, cfdisConcepto.toString(), perdida, "Doble clic para asignar cuenta de Perdida Cambiaria en " + cuenta.getMoneda()));
            }
          } else {
            BigDecimal ganancia=ZERO, perdida=ZERO;
            // Calculamos las ganancias o perdidas
            for(CuentaPorPagarMovimientoDto c: movimientosCxP) {
              EgresoDto egreso = cfdiId2EgresoDto.get(c.getCuentaEgresoId());
              // Case 3 converts only the discounted subtotal share; taxes are converted separately
              // below. Example: a 400 share is 6,800 at the egreso rate 17.00 and 7,200 at the
              // payment rate 18.00, adding 400 to perdida.
              BigDecimal porcentaje = bgPercentOf(c.getImportePagado(), egreso.getTotal());
              BigDecimal subTotal =
                  CurrencyUtils.roundMoney(bgAmountOfPercent(CurrencyUtils.netAmount(egreso.getSubtotal(), egreso.getDescuento()), porcentaje));
              BigDecimal egresoEnPesos = CurrencyUtils.roundMoney(bgMuliply(subTotal, egreso.getTipoCambio()));
              BigDecimal cuentaEnPesos = CurrencyUtils.roundMoney(bgMuliply(subTotal, cuenta.getTipoCambio()));
              if(gt(cuentaEnPesos, egresoEnPesos)) {
                perdida = bgAdd(perdida, bgDel(cuentaEnPesos, egresoEnPesos));
              } else if(gt(egresoEnPesos, cuentaEnPesos)) {
                ganancia = bgAdd(ganancia, bgDel(egresoEnPesos, cuentaEnPesos));
              }
            }

            for(String nombreUnico: impuestosTrasladados) {
              if(!baseImpuestos.containsKey(nombreUnico)) continue;
              // El importe de los traslados en moneda original
              BigDecimal importeEnPesos = baseImpuestos.get(nombreUnico);
              // Se convierte a pesos con el tipo de cambio del pago
              importeEnPesos = CurrencyUtils.roundMoney(bgMuliply(importeEnPesos, cuenta.getTipoCambio()));
              String nombre = PolizaMovementBuilder.describeTaxKind(nombreUnico2Impuesto.get(nombreUnico));
              movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2CuentasPago, cuenta.getId(), 0, nombre, ++numMovimiento, cfdisConcepto.toString(), importeEnPesos, "Doble clic para asignar cuenta de "+nombre+" pagado"));
            }
            for(String nombreUnico: impuestosRetenidos) {
              if(!baseImpuestos.containsKey(nombreUnico)) continue;
              // El importe de las retenciones en moneda original
              BigDecimal importeEnPesos = baseImpuestos.get(nombreUnico);
              // Se convierte a pesos con el tipo de cambio del pago
              importeEnPesos = CurrencyUtils.roundMoney(bgMuliply(importeEnPesos, cuenta.getTipoCambio()));
              String nombre = PolizaMovementBuilder.describeTaxKind(nombreUnico2Impuesto.get(nombreUnico));
              movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2CuentasPago, cuenta.getId(), 0, nombre, ++numMovimiento, cfdisConcepto.toString(), importeEnPesos,"Doble clic para asignar cuenta de "+nombre+" por enterar"));
            }
            // Forma de Pago Total en pesos
            NamedDescription fp = CatalogConstants.FormaPagoCatalog.findByCode(StringUtils.substring(cuenta.getFormaPago(), 0, 2));
            if(fp == null) fp = CatalogConstants.DEFAULT_DESCRIPTION;
            String k = "__Total__"+fp.getName();
            boolean middle = false;
            if(StringUtils.isNotBlank(cuenta.getCuentaEmisorCuenta()))  {
              k += "__" + cuenta.getCuentaEmisorCuenta();
              middle = true;
            }
            movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2CuentasPago, cuenta.getId(), 0, k, ++numMovimiento, cfdisConcepto.toString(), cuenta.getMontoMxn(),
                "Doble clic para asignar cuenta de " + fp.getDescription() + (middle ? " " + cuenta.getCuentaEmisorCuenta() : "")));

            if(gtZero(ganancia)) {
              String c = "__Total___" + cuenta.getMoneda() + "_GAN";
              movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2CuentasPago, cuenta.getId(), cuenta.getBeneficiarioId(), c, ++numMovimiento, cfdisConcepto.toString(), ganancia, "Doble clic para asignar cuenta de Ganancia Cambiaria en " + cuenta.getMoneda()));
            } else if(ltZero(perdida)) {
              String c = "__Total___" + cuenta.getMoneda() + "_PER";
              movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2CuentasPago, cuenta.getId(), cuenta.getBeneficiarioId(), c, ++numMovimiento, cfdisConcepto.toString(), perdida, "Doble clic para asignar cuenta de Perdida Cambiaria en " + cuenta.getMoneda()));
            }
          }
        } else {
          // CxP not originating from a CfdiRecibido uses only the generic relation rows. The full
          // payment amount is charged to the debt and credited to the forma de pago with no tax
          // breakdown.
          Map beneficiario2Cuentas = PolizaMovementBuilder.indexRelationsByPerson(getEmpresaService().queryPolizaMovimientoRelaciones(FilterFactory.toList(
              FilterFactory.isNul("e.persona_id"),
              FilterFactory.eq("e.tipopoliza", 3),
              FilterFactory.eq( "e.agrupacion", "cxp")), null, -1, -1));
          Map beneficiario2CuentasPago = PolizaMovementBuilder.indexRelationsByPerson(getEmpresaService().queryPolizaMovimientoRelaciones(FilterFactory.toList(
              FilterFactory.isNul("e.persona_id"),
              FilterFactory.eq("e.tipopoliza", 2),
              FilterFactory.eq( "e.agrupacion", "pago")), null, -1, -1));
          // Cargo del total a la cuenta por pagar
          movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), 0,  "@__Total__", ++numMovimiento, cuenta.getConcepto(), cuenta.getMonto(), null));

          // Forma de Pago Total
          NamedDescription fp = CatalogConstants.FormaPagoCatalog.findByCode(StringUtils.substring(cuenta.getFormaPago(), 0, 2));
          if(fp == null) fp = CatalogConstants.DEFAULT_DESCRIPTION;
          String k = "__Total__"+fp.getName();
          boolean middle = false;
          if(StringUtils.isNotBlank(cuenta.getCuentaEmisorCuenta())) {
            k += "__" + cuenta.getCuentaEmisorCuenta();
            middle = true;
          }
          movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2CuentasPago, cuenta.getId(), 0, k, ++numMovimiento,
              cuenta.getConcepto(), cuenta.getMonto(),
              "Doble clic para asignar cuenta de " + fp.getDescription() + (middle ? " " + cuenta.getCuentaEmisorCuenta() : "")));
        }
      } else if("CfdiEmitido".equals(cuenta.getTipoDocumento())) {
        IngresoDto ingreso = getEmpresaService().getIngreso(FilterBuilder.filterById(cuenta.getIngresoId()));
        List<CfdiImpuestoDto> cfdiImpuestos = CfdiTaxUtils.parseTaxesFromJson(ingreso.getImpuestos());

        List cuentasCobros = getEmpresaService().queryPolizaMovimientoRelaciones(FilterFactory.toList(FilterFactory.eq("e.persona_id", cuenta.getBeneficiarioId()),
            FilterFactory.eq("e.tipopoliza", 1),
            FilterFactory.eq("e.agrupacion", "cobro")), null, -1, -1);
        cuentasCobros.addAll(getEmpresaService().queryPolizaMovimientoRelaciones(FilterFactory.toList(FilterFactory.isNul("e.persona_id"),
            FilterFactory.eq("e.tipopoliza", 2),
            FilterFactory.eq("e.agrupacion", "pago")), null, -1, -1));
        Map beneficiario2Cuentas = PolizaMovementBuilder.indexRelationsByPerson(cuentasCobros);
        String concepto = CurrencyUtils.describeIngreso(ingreso);

        // Hacemos la sumatoria
        BigDecimal baseIvaGral=ZERO, baseIvaZfn=ZERO, baseIvaCero=ZERO, baseIvaExento=ZERO;
        BigDecimal descIvaGral=ZERO, descIvaZfn=ZERO, descIvaCero=ZERO, descIvaExento=ZERO;
        Map<String, BigDecimal> importeImpuestosEspeciales = new HashMap<>();
        // El monto del pago se registra en pesos
        BigDecimal total = cuenta.getMonto();
        JSONObject jsonMxn = new JSONObject(cuenta.getImpuestosMxn());
        // Each top-level key holds one document's amounts. "pag_mxn" and "imp" are skipped, and
        // every other unrecognised key is accumulated as a special tax, so a new field in this
        // JSON is treated as a tax.
        for(String f: jsonMxn.keySet()) {
          JSONObject impsJSON = jsonMxn.getJSONObject(f);
          for(String k: impsJSON.keySet()) {
            if("pag_mxn".equals(k) || "imp".equals(k)) continue; // Estos campos no se acumulan
            else if("base_iva_gral".equals(k)) baseIvaGral=bgAdd(baseIvaGral, impsJSON.getBigDecimal(k));
            else if("base_iva_zfn".equals(k)) baseIvaZfn=bgAdd(baseIvaZfn, impsJSON.getBigDecimal(k));
            else if("base_iva_cero".equals(k)) baseIvaCero=bgAdd(baseIvaCero, impsJSON.getBigDecimal(k));
            else if("base_iva_exento".equals(k)) baseIvaExento=bgAdd(baseIvaExento, impsJSON.getBigDecimal(k));
            else if("desc_iva_gral".equals(k)) descIvaGral=bgAdd(descIvaGral, impsJSON.getBigDecimal(k));
            else if("desc_iva_zfn".equals(k)) descIvaZfn=bgAdd(descIvaZfn, impsJSON.getBigDecimal(k));
            else if("desc_iva_cero".equals(k)) descIvaCero=bgAdd(descIvaCero, impsJSON.getBigDecimal(k));
            else if("desc_iva_exento".equals(k)) descIvaExento=bgAdd(descIvaExento, impsJSON.getBigDecimal(k));
            else {
              importeImpuestosEspeciales.put(k,
                  bgAdd(safeBg(importeImpuestosEspeciales.get(k)), impsJSON.getBigDecimal(k)));
            }
          }
        }
        // For a non-peso payment, all accumulated bases, discounts, special taxes and the total
        // are multiplied by the payment's exchange rate and rounded. For example, 1,000 at 17.25
        // gives 17,250.00.
        if(!"MXN".equals(moneda)) {
          // Convertimos todo a pesos
          baseIvaGral = CurrencyUtils.roundMoney(bgMuliply(baseIvaGral, cuenta.getTipoCambio()));
          baseIvaZfn = CurrencyUtils.roundMoney(bgMuliply(baseIvaZfn, cuenta.getTipoCambio()));
          baseIvaCero = CurrencyUtils.roundMoney(bgMuliply(baseIvaCero, cuenta.getTipoCambio()));
          baseIvaExento = CurrencyUtils.roundMoney(bgMuliply(baseIvaExento, cuenta.getTipoCambio()));

          descIvaGral = CurrencyUtils.roundMoney(bgMuliply(descIvaGral, cuenta.getTipoCambio()));
          descIvaZfn = CurrencyUtils.roundMoney(bgMuliply(descIvaZfn, cuenta.getTipoCambio()));
          descIvaCero = CurrencyUtils.roundMoney(bgMuliply(descIvaCero, cuenta.getTipoCambio()));
          descIvaExento = CurrencyUtils.roundMoney(bgMuliply(descIvaExento, cuenta.getTipoCambio()));

          total = CurrencyUtils.roundMoney(bgMuliply(total, cuenta.getTipoCambio()));
          // Iterates over a copy of the keys while the values are replaced.
          for(String k: importeImpuestosEspeciales.keySet().stream().collect(Collectors.toList())) {
            importeImpuestosEspeciales.put(k,
                CurrencyUtils.roundMoney(bgMuliply(importeImpuestosEspeciales.get(k), cuenta.getTipoCambio())));
          }
        }

        if(gtZero(baseIvaGral)) {
          String k = "__Descuento__";
          movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), cuenta.getBeneficiarioId(), k, ++numMovimiento, concepto, baseIvaGral, "Doble clic para asignar cuenta de Devoluciones a la Tasa General"));
        }
        if(gtZero(baseIvaZfn)) {
          String k = "__Descuento__Zfn";
          movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), cuenta.getBeneficiarioId(), k, ++numMovimiento, concepto, baseIvaZfn, "Doble clic para asignar cuenta de Devoluciones en la Zona Fronteriza Norte"));
        }
        if(gtZero(baseIvaCero)) {
          String k = "__Descuento__Cero";
          movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), cuenta.getBeneficiarioId(), k, ++numMovimiento, concepto, baseIvaCero, "Doble clic para asignar cuenta de Devoluciones a la Tasa Cero"));
        }
        if(gtZero(baseIvaExento)) {
          String k = "__Descuento__Exento";
          movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), cuenta.getBeneficiarioId(), k, ++numMovimiento, concepto, baseIvaExento, "Doble clic para asignar cuenta de Devoluciones Exentas"));
        }

        if(gtZero(descIvaGral)) {
          String k = "__Subtotal__";
          movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), cuenta.getBeneficiarioId(),  k, ++numMovimiento, concepto, descIvaGral, "Doble clic para asignar cuenta de Ingresos a la Tasa General"));
        }
        if(gtZero(descIvaZfn)) {
          String k = "__Subtotal__Zfn";
          movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), cuenta.getBeneficiarioId(), k, ++numMovimiento, concepto, descIvaZfn, "Doble clic para asignar cuenta de Ingresos en la Zona Fronteriza Norte"));
        }
        if(gtZero(descIvaCero)) {
          String k = "__Subtotal__Cero";
          movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), cuenta.getBeneficiarioId(), k, ++numMovimiento, concepto, descIvaCero, "Doble clic para asignar cuenta de Ingresos a la Tasa Cero"));
        }
        if(gtZero(descIvaExento)) {
          String k = "__Subtotal__Exento";
          movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), cuenta.getBeneficiarioId(), k, ++numMovimiento, concepto, descIvaExento, "Doble clic para asignar cuenta de Ingresos Exentas"));
        }

        // Impuestos del ingreso: traslados como cargo y retenciones como abono
        for(CfdiImpuestoDto ci: cfdiImpuestos) {
          // Only positive tax values produce movements. Traslados become cargos; any other tipo
          // becomes an abono.
          if(!gtZero(ci.getValor())) continue;
          String nombre = PolizaMovementBuilder.describeTaxKind(ci.getSiglas(), ci.getTipo());
          if("Traslado".equals(ci.getTipo())) {
            movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), 0, nombre, ++numMovimiento, concepto, ci.getValor(), "Doble clic para asignar cuenta de " + nombre + " Pagado"));
          } else {
            movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2Cuentas, cuenta.getId(), 0, nombre, ++numMovimiento, concepto, ci.getValor(), "Doble clic para asignar cuenta de " + nombre + " por Enterar"));
          }
        }

        // Forma de Pago Total
        NamedDescription fp = CatalogConstants.FormaPagoCatalog.findByCode(StringUtils.substring(cuenta.getFormaPago(), 0, 2));
        if(fp == null) fp = CatalogConstants.DEFAULT_DESCRIPTION;
        String k = "__Total__"+fp.getName();
        boolean middle = false;
        if(StringUtils.isNotBlank(cuenta.getCuentaEmisorCuenta())) {
          k += "__" + cuenta.getCuentaEmisorCuenta();
          middle = true;
        }
        movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2Cuentas, cuenta.getId(), 0, k, ++numMovimiento, concepto, total, "Doble clic para asignar cuenta de " + fp.getDescription() + (middle ? " " + cuenta.getCuentaEmisorCuenta() : "")));
      } else if("Nomina".equals(cuenta.getTipoDocumento())) {
        Map beneficiario2Cuentas = PolizaMovementBuilder.indexRelationsByPerson(getEmpresaService().queryPolizaMovimientoRelaciones(FilterFactory.toList(
            FilterFactory.isNul("e.persona_id"),
            FilterFactory.eq("e.tipopoliza", 2),
            FilterFactory.eq( "e.agrupacion", "pago")), null, -1, -1));

        // Amounts from all nómina receipts of the payment are merged by clave. When the same clave
        // appears in several receipts, the description from the last one read is kept.
        Map<String, BigDecimal> percepciones = new HashMap<>(); // clave, suma del importe exento y del importe gravado
        Map<String, BigDecimal> deducciones = new HashMap<>();
        Map<String, String> percepcionesConceptos = new HashMap<>();
        Map<String, String> deduccionesConceptos = new HashMap<>();
        List<Integer> ingresos = getEmpresaService().listIngresoIdsDePago(cuenta.getId());
        List<IngresoDto> ingresosFull = getEmpresaService().queryIngresos(FilterBuilder.filterIn("e.id", ingresos), null, -1, -1);

        List<CfdiImpuestoDto> ingresoImpuestos = new ArrayList<>();
        for(IngresoDto ingresoDto: ingresosFull) {// Cargamos los impuestos
          ingresoImpuestos.addAll(CfdiTaxUtils.parseTaxesFromJson(ingresoDto.getImpuestos()));
        }

        List<PercepcionDto> nominaPercepciones = getEmpresaService().listPercepciones(ingresos);
        List<DeduccionDto> nominaDeducciones = getEmpresaService().listDeducciones(ingresos);
        BigDecimal brap, importe;
        String nombre;
        for(PercepcionDto p: nominaPercepciones) {
          brap = safeBg(percepciones.get(p.getClave()));
          importe = bgAdd(p.getImporteExento(), p.getImporteGravado());
          percepciones.put(p.getClave(), bgAdd(brap, importe));
          percepcionesConceptos.put(p.getClave(), p.getDescripcion());
        }
        for(DeduccionDto d: nominaDeducciones) {
          brap = safeBg(deducciones.get(d.getClave()));
          importe = bgAdd(d.getImporteExento(), d.getImporteGravado());
          deducciones.put(d.getClave(), bgAdd(brap, importe));
          deduccionesConceptos.put(d.getClave(), d.getDescripcion());
        }

        List<String> clavesPercepcion = percepciones.keySet().stream().collect(Collectors.toList());
        List<String> clavesDeduccion = deducciones.keySet().stream().collect(Collectors.toList());
        // Claves are sorted with the same provider used for the account list, which fixes the
        // order of the nómina movements.
        Collections.sort(clavesPercepcion, new AbstractCodeTextProvider());
        Collections.sort(clavesDeduccion, new AbstractCodeTextProvider());

        for(String c: clavesPercepcion) {
          importe=percepciones.get(c);
          // Claves whose exempt plus taxed amount is zero produce no movement.
          if(eqZero(importe)) continue;
          nombre = percepcionesConceptos.get(c);
          movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), 0, nombre, ++numMovimiento, cuenta.getConcepto(), importe, "Doble clic para asignar cuenta de " + nombre));
          // The movement's concepto is replaced by the perception name, whatever concept was
          // passed to the builder.
          movs.get(movs.size()-1).setConcepto(nombre);
        }
        for(String c: clavesDeduccion) {
          importe=deducciones.get(c);
          if(eqZero(importe)) continue;
          nombre = deduccionesConceptos.get(c);
          movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2Cuentas, cuenta.getId(), 0, nombre, ++numMovimiento, cuenta.getConcepto(), importe, "Doble clic para asignar cuenta de " + nombre));
          movs.get(movs.size()-1).setConcepto(nombre);
        }
        // Impuestos de los recibos de nómina
        for(CfdiImpuestoDto ci: ingresoImpuestos) {
          if(!gtZero(ci.getValor())) continue;
          nombre = PolizaMovementBuilder.describeTaxKind(ci.getSiglas(), ci.getTipo());
          movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2Cuentas, cuenta.getId(), 0, nombre, ++numMovimiento, cuenta.getConcepto(), ci.getValor(), "Doble clic para asignar cuenta de " + nombre));
        }
        // Forma de Pago Total
        NamedDescription fp = CatalogConstants.FormaPagoCatalog.findByCode(StringUtils.substring(cuenta.getFormaPago(), 0, 2));
        if(fp == null) fp = CatalogConstants.DEFAULT_DESCRIPTION;
        String k = "__Total__"+fp.getName();
        boolean middle = false;
        if(StringUtils.isNotBlank(cuenta.getCuentaEmisorCuenta())) {
          k += "__" + cuenta.getCuentaEmisorCuenta();
          middle = true;
        }
        movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2Cuentas, cuenta.getId(), 0, k, ++numMovimiento,
            cuenta.getConcepto(), cuenta.getMonto(),
            "Doble clic para asignar cuenta de " + fp.getName() + (middle ? " " + cuenta.getCuentaEmisorCuenta() : "")));
      } else {

        // Los egresos que ampara el pago
        List<EgresoDto> egresos;
        List<CfdiImpuestoDto> cfdiImpuestos;
        // CfdiRecibido covers one egreso. CfdisRecibidos loads every egreso of the payment ordered
        // by issue date. Any other type gets a single placeholder egreso carrying the beneficiary
        // and the payment concept.
        if("CfdiRecibido".equals(cuenta.getTipoDocumento())) {
          egresos = Arrays.asList(getEmpresaService().getEgreso(FilterBuilder.filterById(cuenta.getEgresoId())));
          cfdiImpuestos = CfdiTaxUtils.parseTaxesFromJson(egresos.get(0).getImpuestos());
        }  else if("CfdisRecibidos".equals(cuenta.getTipoDocumento())) {
          List<Integer> identificadores = getEmpresaService().listEgresoIdsDePago(cuenta.getId());
          egresos = getEmpresaService().queryEgresos(FilterBuilder.filterIn("e.id", identificadores), Order.toList(Order.asc("e.fechaexpedicion")), -1, -1);
          cfdiImpuestos = new ArrayList<>();
          for(EgresoDto egreso: egresos) {
            cfdiImpuestos.addAll(CfdiTaxUtils.parseTaxesFromJson(egreso.getImpuestos()));
          }
        } else {
          egresos = new ArrayList<EgresoDto>();
          EgresoDto egreso = new EgresoDto();
          egreso.setPersonaId(cuenta.getBeneficiarioId());
          egreso.setPersonaNombre(cuenta.getBeneficiarioNombre());
          egreso.setSerie(cuenta.getConcepto());
          egresos.add(egreso);

          cfdiImpuestos = new ArrayList<>();
          String nombre1 = CurrencyUtils.buildNombreUnico("Traslado", "IVA", MonthNames.IVA_GENERAL);
          String nombre2 = CurrencyUtils.buildNombreUnico("Traslado", "IVA", MonthNames.IVA_ZFN);
          // Zero-valued IVA general and ZFN traslados are registered so the tax loops below know
          // these nombreUnico keys even when there is no CFDI.
          cfdiImpuestos.add(new CfdiImpuestoDto(nombre1, null, "IVA", "Traslado", 1, MonthNames.IVA_GENERAL, false, ZERO));
          cfdiImpuestos.add(new CfdiImpuestoDto(nombre2, null, "IVA", "Traslado", 2, MonthNames.IVA_ZFN, false, ZERO));
        }

        Map<String, CfdiImpuestoDto> nombreUnico2Impuesto = new HashMap<>();
        List<CfdiImpuestoDto> impuestosTrasladados = new ArrayList<>();
        List<CfdiImpuestoDto> impuestosRetenidos = new ArrayList<>();
        for(CfdiImpuestoDto ci: cfdiImpuestos) {
          // Duplicate taxes across egresos are kept once by nombreUnico, and the first occurrence
          // is classified as traslado or retención.
          if(nombreUnico2Impuesto.containsKey(ci.getNombreUnico())) continue;
          nombreUnico2Impuesto.put(ci.getNombreUnico(), ci);
          if("Traslado".equals(ci.getTipo())) {
            impuestosTrasladados.add(ci);
          } else if("Retension".equals(ci.getTipo())) {
            impuestosRetenidos.add(ci);
          }
        }

        BigDecimal importe=null;
        String nombre;

        List<Integer> beneficiariosId = new ArrayList<>();
        Map<Integer, StringBuilder> beneficiarios2Conceptos = new HashMap<>();
        Map<Integer, BigDecimal> brapPorCuenta = new HashMap<>();

        BigDecimal totalConceptos = ZERO;
        StringBuilder cfdisConcepto = new StringBuilder("CFDI ");
        BigDecimal totalDescuento = ZERO;
        Map<String, StringBuilder> concepto2CFDIs = new HashMap<>();  // Para los ivas o impuestos
        Map<String, BigDecimal> concepto2CFDITotal = new HashMap<>(); // Para los ivas o impuestos
        Map<Integer, String> beneficiario2Name = new HashMap<>();

        String cuentaConcepto;
        // A lone egreso with id 0 is not a stored CFDI, like the placeholder built above. The
        // payment's own concept is used instead of a "CFDI ..." list. The same id > 0 test below
        // decides whether the "CFDI " prefix is written.
        if(egresos.size() == 1 && egresos.get(0).getId() == 0) cuentaConcepto = cuenta.getConcepto();
        else cuentaConcepto = egresos.stream().map(c-> CurrencyUtils.describeEgreso(c)).collect(Collectors.joining(", ", "CFDI ", ""));
        JSONObject jsonImpuestos = new JSONObject(cuenta.getImpuestosMxn());
        for(EgresoDto egreso: egresos) {
          // Con json, obtenemos las bases e impuestos ya calculados para cada egreso
          JSONObject egresoImpuestoMxn = new JSONObject();
          // Builds a one-entry JSON object keyed by the egreso id, so the bases are summed for
          // this egreso only. org.json's getJSONObject throws if the payment's impuestos JSON has
          // no entry for that id, so every egreso here, including the placeholder, needs a
          // matching key.
          egresoImpuestoMxn.put(Integer.toString(egreso.getId()), jsonImpuestos.getJSONObject(Integer.toString(egreso.getId())));
          String cfdi = CurrencyUtils.describeEgreso(egreso);
          BasesImpuestos bi = CfdiTaxUtils.sumBasesFromJson(egresoImpuestoMxn);
          // An egreso's concept total is the sum of its four IVA bases; its discount is the sum of
          // the four discount amounts.
          BigDecimal conceptoTotal = CurrencyUtils.sumAmounts(ZERO,
              bi.baseIvaGral, bi.baseIvaZfn, bi.baseIvaCero, bi.baseIvaExento);
          BigDecimal descuentoEgreso = CurrencyUtils.sumAmounts(ZERO,
              bi.descIvaGral, bi.descIvaZfn, bi.descIvaCero, bi.descIvaExento);

          totalConceptos = CurrencyUtils.sumAmounts(totalConceptos, conceptoTotal);
          totalDescuento = CurrencyUtils.sumAmounts(totalDescuento, descuentoEgreso);

          // Acumulamos el subtotal y los CFDIs de cada beneficiario
          if(beneficiariosId.contains(egreso.getPersonaId())) {
            brapPorCuenta.put(egreso.getPersonaId(), bgAdd(brapPorCuenta.get(egreso.getPersonaId()), conceptoTotal));
            beneficiarios2Conceptos.get(egreso.getPersonaId()).append(", ");
            beneficiarios2Conceptos.get(egreso.getPersonaId()).append(cfdi);
          } else {
            beneficiariosId.add(egreso.getPersonaId());
            brapPorCuenta.put(egreso.getPersonaId(), conceptoTotal);
            StringBuilder concepto = new StringBuilder();
            if(egreso.getId() > 0) concepto.append("CFDI ");
            concepto.append(cfdi);
            beneficiarios2Conceptos.put(egreso.getPersonaId(), concepto);
            beneficiario2Name.put(egreso.getPersonaId(), egreso.getPersonaNombre());
          }

          // Concepto de los egresos con descuento
          if(gtZero(descuentoEgreso)) {
            // The builder starts with the five characters "CFDI ". A length above 5 means at least
            // one CFDI was already appended and needs a separator. For example, "CFDI A" becomes
            // "CFDI A, B".
            if(cfdisConcepto.length() > 5) cfdisConcepto.append(", ");
            cfdisConcepto.append(cfdi);
          }

          // El total agregado para cada impuesto en todos los egresos, con los CFDIs que lo amparan
          for(String key: bi.impuestosMap.keySet()) {
            BigDecimal total = bi.impuestosMap.get(key);
            if(eqZero(total)) continue;
            // The first egreso carrying a tax starts its CFDI list and total, and later egresos
            // append to both. Zero amounts are skipped, so they never appear in the list.
            if(!concepto2CFDITotal.containsKey(key)) {
              concepto2CFDIs.put(key, new StringBuilder());
              if(egreso.getId() > 0) concepto2CFDIs.get(key).append("CFDI ");
              concepto2CFDIs.get(key).append(cfdi);
              concepto2CFDITotal.put(key, total);
            } else {
              concepto2CFDIs.get(key).append(", "+cfdi);
              concepto2CFDITotal.put(key, CurrencyUtils.sumAmounts(concepto2CFDITotal.get(key), total));
            }
          }
        }

        Map beneficiario2Cuentas = PolizaMovementBuilder.indexRelationsByPerson(getEmpresaService().queryPolizaMovimientoRelaciones(FilterFactory.toList(
            FilterFactory.or(FilterFactory.in("e.persona_id", beneficiariosId), FilterFactory.isNul("e.persona_id")),
            FilterFactory.eq("e.tipopoliza", 2),
            FilterFactory.eq( "e.agrupacion", "pago")), null, -1, -1));

        // Cargo del subtotal de cada beneficiario
        for(Integer id: beneficiariosId) {
          importe=brapPorCuenta.get(id);
          nombre=beneficiario2Name.get(id);
          movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), id, "__Subtotal__", ++numMovimiento, beneficiarios2Conceptos.get(id).toString(), importe, "Doble clic para asignar cuenta de Gastos o Compras " + nombre));
        }

        // Si hubo descuentos en los egresos
        if(gtZero(totalDescuento)) {
          String c = "__Descuento__";
          movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2Cuentas, cuenta.getId(), 0,  c, ++numMovimiento, cfdisConcepto.toString(), totalDescuento, "Doble clic para asignar cuenta de Devoluciones"));
        }

        // Lo esperado en los bancos: subtotal menos descuento
        BigDecimal totalBancos = CurrencyUtils.netAmount(totalConceptos, totalDescuento);

        // Se suman los traslados
        totalBancos =
            impuestosTrasladados.stream().map(imp -> concepto2CFDITotal.getOrDefault(imp.getNombreUnico(), ZERO)).
            reduce(totalBancos, (a,b)-> bgAdd(a,b));
        // Se restan las retenciones
        totalBancos =
            impuestosRetenidos.stream().map(imp -> concepto2CFDITotal.getOrDefault(imp.getNombreUnico(), ZERO)).
                reduce(totalBancos, (a,b)-> bgDel(a,b));

        // Lo pagado de más respecto a los CFDIs se asigna como diferencia
        if(gt(cuenta.getMontoMxn(), totalBancos)) {
          BigDecimal diferencia = bgDel(cuenta.getMontoMxn(), totalBancos);
          movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), 0, "__Diferencia__", ++numMovimiento, cuentaConcepto, diferencia, "Doble clic para asignar cuenta de Gastos no Deducibles"));
        }

        // Impuestos trasladados y retenidos de los egresos
        for(CfdiImpuestoDto ci: impuestosTrasladados) {
          String conceptoImpuesto;
          importe=concepto2CFDITotal.getOrDefault(ci.getNombreUnico(), ZERO);
          if(!gtZero(importe)) continue;
          nombre = PolizaMovementBuilder.describeTaxKind(ci.getSiglas(), ci.getTipo());
          conceptoImpuesto = concepto2CFDIs.get(ci.getNombreUnico()).toString();
          movs.add(PolizaMovementBuilder.buildPagoCargo(beneficiario2Cuentas, cuenta.getId(), 0, nombre, ++numMovimiento, conceptoImpuesto, importe, "Doble clic para asignar cuenta de " + nombre + " Pagado"));
          totalBancos = CurrencyUtils.sumAmounts(totalBancos, importe);
        }
        for(CfdiImpuestoDto ci: impuestosRetenidos) {
          String conceptoImpuesto;
          importe=concepto2CFDITotal.getOrDefault(ci.getNombreUnico(), ZERO);
          if(!gtZero(importe)) continue;
          nombre = PolizaMovementBuilder.describeTaxKind(ci.getSiglas(), ci.getTipo());
          conceptoImpuesto = concepto2CFDIs.get(ci.getNombreUnico()).toString();
          movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2Cuentas, cuenta.getId(), 0, nombre, ++numMovimiento, conceptoImpuesto, importe, "Doble clic para asignar cuenta de " + nombre + " por Enterar"));
          totalBancos = CurrencyUtils.netAmount(totalBancos, importe);
        }

        // Forma de Pago Total
        if(gtZero(cuenta.getMontoMxn())) {
          NamedDescription fp = CatalogConstants.FormaPagoCatalog.findByCode(StringUtils.substring(cuenta.getFormaPago(), 0, 2));
          if(fp == null) fp = CatalogConstants.DEFAULT_DESCRIPTION;
          String k = "__Total__"+fp.getName();
          boolean middle = false;
          if(StringUtils.isNotBlank(cuenta.getCuentaEmisorCuenta())) {
            k += "__" + cuenta.getCuentaEmisorCuenta();
            middle = true;
          }
          movs.add(PolizaMovementBuilder.buildPagoAbono(beneficiario2Cuentas, cuenta.getId(), 0, k, ++numMovimiento, cuentaConcepto, cuenta.getMontoMxn(), "Doble clic para asignar cuenta de " + fp.getDescription() + (middle ? " " + cuenta.getCuentaEmisorCuenta() : "")));
        }
      }

      // Procesamos para generar la contabilidad
      LocalDate fecha = LocalDateUtils.toLocalDate(cuenta.getFechaPago());
      Map<String, Object> variables = new HashMap<>();
      variables.put("${TD}", cuenta.getTipoDocumento());
      variables.put("${CONT_RFC}",cuenta.getBeneficiarioRfc());
      variables.put("${CONT_NOMBRE}",cuenta.getBeneficiarioNombre());
      variables.put("${CONT_CUENTA}",cuenta.getCuentaEmisorCuenta());
      // The year is stored as a number. Month and day are formatted to two digits, for example
      // March becomes "03".
      variables.put("${AÑO}",fecha.getYear());
      variables.put("${MES}",FormatUtils.TwoDigitsFormat.format(fecha.getMonthValue()));
      variables.put("${MES_LETRA}",StringUtils.upperCase(fecha.format(LocalDateUtils.StringMonthFormat)));
      variables.put("${DIA}",FormatUtils.TwoDigitsFormat.format(fecha.getDayOfMonth()));
      variables.put("${CONCEPTO}",cuenta.getConcepto());
      variables.put("${FORMA_PAGO}",cuenta.getFormaPago());
      variables.put("${NO_OPERACION}",cuenta.getNumeroOperacion());
      variables.put("${CUENTA}",cuenta.getCuentaReceptorCuenta());
      variables.put("${COMENTARIOS}", StringUtils.trimToEmpty(cuenta.getComentarios()));

      // Agregamos los CFDIs Partidas (o conceptos) al Pago
      List<? extends CfdiPartidaDto> partidas = findCfdiPartidas(Arrays.asList(cuenta));

      PolizaDto poliza = new PolizaDto();
      poliza.setFecha(cuenta.getFechaPago());
      // Ejercicio, periodo, number and totals start at zero. Only the date, type and rendered
      // concept come from the payment.
      poliza.setEjercicio(0);
      poliza.setPeriodo(0);
      poliza.setTipo(2);
      poliza.setTipoString("Egreso");
      poliza.setNumero(0);
      poliza.setConcepto(template.renderPoliza(variables));
      poliza.setTotalCargo(ZERO);
      poliza.setTotalAbono(ZERO);
      poliza.setClaveMetodo(null);
      poliza.setDescripcionMetodo(null);
      poliza.setCodigoMoneda(null);
      poliza.setDescripcionMoneda(null);
      poliza.setTipoCambio(null);

      // Llenamos los conceptos de los movimientos con las variables del pago
      movs.forEach(p-> template.fillConcepto(p, variables));

      PolizaEditor edit = new PolizaEditor(getAplicacion(), getSistemaService(), getEmpresaService(), getContabilidadService(), getUsuarioSesion(), tipoDeConsecutivoPoliza, todasLasCuentas, cuentasActivas, partidas);
      edit.setTitle("Creación de Póliza de Egreso para "+cuenta.getConcepto());
      // A CfdisRecibidos payment can cover several beneficiaries, so none is named.
      String beneficiario = "CfdisRecibidos".equals(cuenta.getTipoDocumento()) ? "(Varios)" : cuenta.getBeneficiarioNombre();
      if("MXN".equals(moneda))
        edit.setProgressText("Cuenta "+Integer.toString(i+1) + " de " + Integer.toString(cuentas.size()) + ". Beneficiario: "+beneficiario);
      else
        edit.setProgressText("Cuenta "+Integer.toString(i+1) + " de " + Integer.toString(cuentas.size()) + ". Beneficiario: "+beneficiario+" (Moneda: "+moneda+", TC: "+FormatUtils.MillionFormatSixDigits.format(cuenta.getTipoCambio())+")");
      // The editor reports a cancelled poliza by returning false. Cancelling stops the whole
      // batch: the remaining selected payments are not processed, and polizas already created for
      // earlier payments stay as they are.
      boolean cancelled = !edit.loadPoliza(PolizaOrigen.Pago, cuenta.getId(), poliza, movs);
      if(cancelled) break;
      // The row is reloaded from the service so the table shows the payment's state after its
      // poliza is created.
      PagoRealizadoDto refresh = getEmpresaService().getPagoRealizado(FilterBuilder.filterById(cuenta.getId()));
      getTablaPagos().getPojoModel().updatePojo(refresh);
    }

    // This runs after the last payment or after a cancellation.
    SwingTableUtils.normalizeSelection(getTablaPagos());
  }
}
