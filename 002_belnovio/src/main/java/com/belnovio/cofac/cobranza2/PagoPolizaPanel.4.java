package com.belnovio.cofac.cobranza2;

import static com.belnovio.common.util.LocalDateUtils.toLocalDate;
import static com.belnovio.common.util.NumericUtils.ZERO;
import static com.belnovio.common.util.NumericUtils.bgAdd;
import static com.belnovio.common.util.NumericUtils.bgAmountOfPercent;
import static com.belnovio.common.util.NumericUtils.bgDel;
import static com.belnovio.common.util.NumericUtils.bgMuliply;
import static com.belnovio.common.util.NumericUtils.bgPercentOf;
import static com.belnovio.common.util.NumericUtils.gtZero;
import static com.belnovio.common.util.NumericUtils.safeBg;

import com.belnovio.payroll.catalog.CatalogConstants;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.cobro.ui.PolizaEditor;
import com.belnovio.cofac.cobro.ui.PolizaOrigen;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.BasesImpuestos;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.support.ImpuestosUtils;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.accounting2.PolizaMovementBuilder;
import com.belnovio.cofac.accounting2.PolizaTemplate;
import com.belnovio.cofac.support.TableUtils;
import com.belnovio.cofac.util.provider.AbstractCodeTextProvider;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JTable;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.util.Assert;

public class PagoPolizaPanel extends BaseReportPanel<PagoRealizadoDto> implements PropertyChangeListener {

	/**
	 * Builds one Egreso poliza covering every selected payment and opens it in PolizaEditor. At
	 * least one payment must be selected. Any currency, contabilization or origin rule that fails
	 * throws before the editor opens.
	 */
	final void createUnifiedPoliza() {
		String consecutivo = getEmpresaService().getConfigString("__031__");
		// The consecutivo setting must be "Ejercicio" or "Periodo"; it is passed to the editor.
		Assert.isTrue(consecutivo.equals("Ejercicio") || consecutivo.equals("Periodo"), "La configuración del tipo consecutivo para los números de póliza no ha sido asignada");
		List<PagoRealizadoDto> pagos = getSelectedPojos();
		// The first payment's resolved currency is the reference; any payment with another
		// currency aborts the whole poliza.
		String monedaPago = CurrencyUtils.resolveMoneda(pagos.get(0).getMoneda(), pagos.get(0).getTipoCambio());
		for(PagoRealizadoDto pago : pagos) {
			if( ! monedaPago.equals(CurrencyUtils.resolveMoneda(pago.getMoneda(), pago.getTipoCambio())) ) {
				throw new RuntimeException("La moneda debe ser la misma en todos los cobros seleccionados");
			}
		}
		// After sorting, pagos.get(0) is the earliest payment, and its data supplies the poliza
		// date and the template placeholders.
		pagos.sort((l,r) -> l.getFechaPago().compareTo(r.getFechaPago()));
		boolean retencionesLiquidadas = getEmpresaService().getConfigBoolean("__038__");
		boolean gastosPorBeneficiario = getEmpresaService().getConfigBoolean("__140__");
		JSONObject jPlantillas = getPreferences().getJson("__157__");
		PolizaTemplate templateEgreso = new PolizaTemplate(jPlantillas, "Egreso");
		List codigos = getEmpresaService().getCodigosAgrupadores();
		Collections.sort(codigos, new AbstractCodeTextProvider());
		List cuentas = getEmpresaService().findCuentasContables(FilterFactory.toList(FilterFactory.eq("e.inactiva", false)) , Order.toList(Order.asc("e.cuenta")), -1, -1);
		// cacheMovimientos is shared by all payments. A relation key seen again adds its amount to
		// the existing movement instead of creating a new line.
		Map<Integer, Map> cacheRelaciones = new HashMap<Integer, Map>();
		Map<String, PolizaMovimientoDto> cacheMovimientos = new HashMap<String, PolizaMovimientoDto>();
		// These lists fix the group order of the final poliza lines.
		List<PolizaMovimientoDto> cancelacionTotales = new ArrayList<>(); 
		List<PolizaMovimientoDto> cancelacionImpuestos = new ArrayList<>(); 
		List<PolizaMovimientoDto> gastoSubtotales = new ArrayList<>(); 
		List<PolizaMovimientoDto> gastoImpuestos = new ArrayList<>(); 
		List<PolizaMovimientoDto> gastoTotales = new ArrayList<>(); 
		List<PolizaMovimientoDto> otroTotales = new ArrayList<>(); 
		for(int p=0; p<pagos.size(); p++) {
			PagoRealizadoDto pago = pagos.get(p);
			if("CxP".equals(pago.getTipoDocumento())) {
				List<CuentaPorPagarMovimientoDto> movimientos = getEmpresaService().findCuentaPorPagarMovimientos(FilterBuilder.filterEq("e.pagorealizado_id", pago.getId()), null, -1, -1);
				for(CuentaPorPagarMovimientoDto m : movimientos) {
					// Every CxP movement must already have a liability poliza and no cancellation
					// poliza, because this poliza cancels that liability.
					if(m.getCuentaPolizaPasivoId()==0) throw new RuntimeException("Alguna CxP en el pago no ha sido contabilizada");
					if(m.getCuentaPolizaCancelacionId()>0) throw new RuntimeException("Alguna CxP en el pago tiene póliza de cancelación de pasivo");
				}
				// The first movement's origin decides whether the payment can be unified.
				if( ! "CfdiRecibido".equals(movimientos.get(0).getCuentaOrigen())) {
					throw new RuntimeException("El pago de una cuenta de nómina no se puede unificar");
				}
				// Collects the distinct debt currencies, with national ones normalized to "MXN".
				List<String> monedas = new ArrayList<>();
				for(CuentaPorPagarMovimientoDto m : movimientos) {
					if(CurrencyUtils.isMonedaNacional(m.getCuentaCfdiMoneda(), m.getCuentaCfdiTipoCambio())) {
						CurrencyUtils.addIf(monedas, !monedas.contains("MXN"), "MXN");
					} else {
						CurrencyUtils.addIf(monedas, !monedas.contains(m.getCuentaCfdiMoneda()), m.getCuentaCfdiMoneda());
					}
				}
				if(monedas.size() > 1) {
					throw new RuntimeException("Por el momento CoFac no soporta contabilizar egresos que amparen cuentas de dos o más monedas diferentes "+monedas.get(0)+" y "+monedas.get(1)+". Contacte a Ejemplo Sistemas para una solución.");
				}
				// remove returns true when MXN was present. Afterwards monedas holds only the
				// foreign debt currency, if there is one.
				boolean amparaPesos = monedas.remove("MXN");
				if(amparaPesos && !"MXN".equals(monedaPago)) {
					throw new RuntimeException("Por el momento CoFac no soporta contabilizar egresos en moneda extranjera cuando la deuda se contrajo en pesos mexicanos. Contacte a Ejemplo Sistemas para una solución.");
				}
				// A foreign debt paid in foreign currency must use that same currency. A foreign
				// debt paid in MXN is allowed.
				if(!"MXN".equals(monedaPago) && monedas.size()==1 && !monedas.get(0).equals(monedaPago)) {
					throw new RuntimeException("Por el momento CoFac no soporta contabilizar egresos que amparen una moneda extranjera y el pago sea con otra moneda extranjera. Contacte a Ejemplo Sistemas para una solución.");
				}
				List<Integer> cuentaIds = new ArrayList<>();
				List<Integer> egresoIds = new ArrayList<>();
				for(CuentaPorPagarMovimientoDto m : movimientos) {
					cuentaIds.add(m.getCuentaId());
					egresoIds.add(m.getCuentaEgresoId());
				}
				// Egresos are ordered by expedition date, so egrConcepto lists them in that order.
				List<EgresoDto> egresos = getEmpresaService().findEgresos(FilterBuilder.filterIn("e.id", egresoIds),
						Order.toList(Order.asc("e.fechaexpedicion")), -1, -1);
				Map<Integer,List<CfdiImpuestoDto>> cacheImpuestos = ImpuestosUtils.groupEgresoTaxesById(egresos);
				
				List<String> cacheTrasladosKeys = new ArrayList<>();
				List<String> cacheRetencionesKeys = new ArrayList<>();
				Map<String, CfdiImpuestoDto> cacheImpuestoPorNombreUnico = new HashMap<>();
				// Unique tax names are collected in movement order, and the first occurrence's DTO
				// is kept. Only "Traslado" and "Retension" tipos are kept.
				for(Integer egresoId : egresoIds) {
					for(CfdiImpuestoDto impuesto : cacheImpuestos.get(egresoId)) {
						if("Traslado".equals(impuesto.getTipo()) && !cacheTrasladosKeys.contains(impuesto.getNombreUnico())) {
							cacheTrasladosKeys.add(impuesto.getNombreUnico());
							cacheImpuestoPorNombreUnico.put(impuesto.getNombreUnico(), impuesto);
						} else if("Retension".equals(impuesto.getTipo()) && !cacheRetencionesKeys.contains(impuesto.getNombreUnico())) {
							cacheRetencionesKeys.add(impuesto.getNombreUnico());
							cacheImpuestoPorNombreUnico.put(impuesto.getNombreUnico(), impuesto);
						}
					}
				}
				
				Map<Integer, EgresoDto> cacheEgresos = new HashMap<Integer, EgresoDto>();
				StringBuilder egrConcepto = new StringBuilder();
				for(EgresoDto egreso : egresos) {
					if(egrConcepto.length()>0) {
						egrConcepto.append(", ");
					}
					egrConcepto.append(CurrencyUtils.describeEgreso(egreso));
					cacheEgresos.put(egreso.getId(), egreso);
				}
				List<Integer> beneficiarios = new ArrayList<>();
				for(CuentaPorPagarMovimientoDto m : movimientos) {
					if(!beneficiarios.contains(m.getCuentaBeneficiarioId())) {
						beneficiarios.add(m.getCuentaBeneficiarioId());
					}
				}
				// CxP relations use tipopoliza 3 with agrupacion "cxp", for any of the
				// beneficiaries or the generic rows without persona. Payment relations use
				// tipopoliza 2 for the payment's beneficiary.
				Map relacionesCxP = PolizaMovementBuilder.buildRelations(getEmpresaService().findPolizaRelaciones(FilterFactory.toList(
						FilterFactory.or(FilterFactory.in("e.persona_id", beneficiarios), FilterFactory.isNul("e.persona_id")),
						FilterFactory.eq("e.tipopoliza", 3), FilterFactory.eq("e.agrupacion", "cxp")), null, -1, -1));
				Map relacionesPagos = PolizaMovementBuilder.buildRelations(getEmpresaService().findPolizaRelaciones(FilterFactory.toList(
						FilterFactory.or(FilterFactory.eq("e.persona_id", pago.getBeneficiarioId()), FilterFactory.isNul("e.persona_id")),
						FilterFactory.eq("e.tipopoliza", 2), FilterFactory.eq("e.agrupacion", "pago")), null, -1, -1));

				JSONObject jImpuestos = new JSONObject(pago.getImpuestosMxn());
				// 1: deuda y pago en MXN; 2: deuda en moneda extranjera y pago en MXN; 3: pago en moneda extranjera
				int cancelacionPasivo = 0;
				if(amparaPesos && "MXN".equals(monedaPago)) {
					cancelacionPasivo = 1;
				} else if(!amparaPesos && "MXN".equals(monedaPago)) {
					cancelacionPasivo = 2; //un cfdi puede amparar moneda extranjera, pero como pago se utilizan pesos
				} else {
					cancelacionPasivo = 3;
				}
				Map<Integer, BigDecimal> cacheImportePagadoMap = new HashMap<Integer, BigDecimal>();
				Map<Integer, BigDecimal> cacheImportePagSusMap = new HashMap<Integer, BigDecimal>();
				Map<String, BigDecimal> cacheBaseImpuestos = null;
				Map<String, BigDecimal> cacheImpuestoPagados = null;
				// In case 1 everything is already in MXN. The per-CxP tax amounts come from the
				// payment's impuestosMxn JSON, looked up by each tax's nombreUnico. Taxes missing
				// from that JSON add nothing.
				if(cancelacionPasivo==1) { //importe pagado
					cacheImpuestoPagados = new HashMap<>();
					for(CuentaPorPagarMovimientoDto m : movimientos) {
						BigDecimal beneficiarioTotal = bgAdd(safeBg(cacheImportePagadoMap.get(m.getCuentaBeneficiarioId())), m.getImportePagado());
						List<CfdiImpuestoDto> impuestos = cacheImpuestos.get(m.getCuentaEgresoId());
						JSONObject jImpuestosCxp = ImpuestosUtils.getCuentaPagarObject(m, jImpuestos);
						for(CfdiImpuestoDto imp : impuestos) {
							if(jImpuestosCxp.has(imp.getNombreUnico())) {
								BigDecimal sImpuestoPagado = jImpuestosCxp.getBigDecimal(imp.getNombreUnico());
								BigDecimal cImpuestoPagado = safeBg(cacheImpuestoPagados.get(imp.getNombreUnico()));
								cacheImpuestoPagados.put(imp.getNombreUnico(), bgAdd(sImpuestoPagado, cImpuestoPagado));
								// With unsettled retentions, the retained amount is added to the
								// beneficiary's liability cargo instead of getting its own line.
								if(!retencionesLiquidadas && "Retension".equals(imp.getTipo())) {
									beneficiarioTotal = bgAdd(beneficiarioTotal, sImpuestoPagado);
								}
							}
						}
						cacheImportePagadoMap.put(m.getCuentaBeneficiarioId(), beneficiarioTotal);
					}
					for(Integer beneficiarioId : beneficiarios) {
						BigDecimal importePagado = cacheImportePagadoMap.get(beneficiarioId);
						
						// The key includes the beneficiary, so each beneficiary gets one liability
						// cargo that accumulates across all selected payments.
						final String dependence = "@__Total__";
						final String relationKey = "CancelacionPasivo-"+dependence+"-"+beneficiarioId;
						final PolizaMovimientoDto movimiento = cacheMovimientos.get(relationKey);
						if(movimiento == null) {
							PolizaMovimientoDto mInstance = PolizaMovementBuilder.newCargo(relacionesCxP, pago.getId(), beneficiarioId, dependence, 0, egrConcepto.toString(), importePagado, null);
							cancelacionTotales.add(mInstance);
							cacheMovimientos.put(relationKey, mInstance);
						} else {
							PolizaMovementBuilder.addCargo(movimiento, relacionesCxP, pago.getId(), beneficiarioId, dependence, egrConcepto.toString(), importePagado);
						}
					}
					// Traslados are cancelled as abonos and settled retentions as cargos. Their
					// keys have no beneficiary, so each tax gets a single line for the whole
					// poliza.
					for(final String impuestoKey : cacheTrasladosKeys) {
						BigDecimal importe = cacheImpuestoPagados.get(impuestoKey);
						CfdiImpuestoDto ic = cacheImpuestoPorNombreUnico.get(impuestoKey);
						final String dependence = '@'+ PolizaMovementBuilder.impuestoName(ic.getSiglas(), ic.getTipo());
						final String relationKey = "CancelacionPasivo-"+dependence;
						PolizaMovimientoDto mCache = cacheMovimientos.get(relationKey);
						if(mCache == null) {
							PolizaMovimientoDto mInstance = PolizaMovementBuilder.newAbono(relacionesCxP, pago.getId(), 0, dependence, 0, egrConcepto.toString(), importe, null);
							cancelacionImpuestos.add(mInstance);
							cacheMovimientos.put(relationKey, mInstance);
						} else {
							PolizaMovementBuilder.addAbono(mCache, relacionesCxP, pago.getId(), 0, dependence, egrConcepto.toString(), importe);
						}
					}
					if(retencionesLiquidadas) {
						for(final String impuestoKey : cacheRetencionesKeys) {
							BigDecimal importe = cacheImpuestoPagados.get(impuestoKey);
							CfdiImpuestoDto ic = cacheImpuestoPorNombreUnico.get(impuestoKey);
							final String dependence = '@'+ PolizaMovementBuilder.impuestoName(ic.getSiglas(), ic.getTipo());
							final String relationKey = "CancelacionPasivo-"+dependence;
							PolizaMovimientoDto mCache = cacheMovimientos.get(relationKey);
							if(mCache == null) {
								PolizaMovimientoDto mInstance = PolizaMovementBuilder.newCargo(relacionesCxP, pago.getId(), 0, dependence, 0, egrConcepto.toString(), importe, null);
								cancelacionImpuestos.add(mInstance);
								cacheMovimientos.put(relationKey, mInstance);
							} else {
								PolizaMovementBuilder.addCargo(mCache, relacionesCxP, pago.getId(), 0, dependence, egrConcepto.toString(), importe);
							}
						}
					}
				} else { //importe pagado a la cotización
					// In cases 2 and 3, each tax is prorated by the share of the egreso total that
					// was paid. For example, paying 580 of 1160 gives 50%, so a 160 tax gives 80
					// in the document currency and 1360 at a rate of 17. cacheBaseImpuestos keeps
					// the document-currency amounts and cacheImpuestoPagados keeps the converted
					// ones.
					cacheBaseImpuestos = new HashMap<>();
					cacheImpuestoPagados = new HashMap<>();
					for(CuentaPorPagarMovimientoDto m : movimientos) {
						EgresoDto egreso = cacheEgresos.get(m.getCuentaEgresoId());
						BigDecimal porcentajePagado = bgPercentOf(m.getImportePagado(), egreso.getTotal());
						
						BigDecimal beneficiarioSuma = m.getImportePagado();
						BigDecimal totalSus = bgMuliply(m.getImportePagado(), m.getCuentaCfdiTipoCambio());
						List<CfdiImpuestoDto> impuestos = cacheImpuestos.get(m.getCuentaEgresoId());
						for(CfdiImpuestoDto imp : impuestos) {
							// Zero-valued taxes never enter either cache, so later loops check
							// containsKey before using a key.
							if(NumericUtils.eqZero(imp.getValor())) {
								continue;
							}
							BigDecimal cIvaSus = CurrencyUtils.round(bgAmountOfPercent(imp.getValor(), porcentajePagado));
							BigDecimal pIvaSus = CurrencyUtils.round(bgMuliply(cIvaSus, egreso.getTipoCambio()));
							BigDecimal cImpSus = safeBg(cacheBaseImpuestos.get(imp.getNombreUnico()));
							cacheBaseImpuestos.put(imp.getNombreUnico(), bgAdd(cIvaSus, cImpSus));
							
							cImpSus = safeBg(cacheImpuestoPagados.get(imp.getNombreUnico()));
							cacheImpuestoPagados.put(imp.getNombreUnico(), bgAdd(pIvaSus, cImpSus));
							// las retenciones no liquidadas se suman a los totales
							if( !retencionesLiquidadas && "Retension".equals(imp.getTipo())) {
								beneficiarioSuma = bgAdd(beneficiarioSuma, cIvaSus);
								totalSus = bgAdd(totalSus, pIvaSus);
							}
						}
						// cacheImportePagSusMap sums each beneficiary's amounts in the document
						// currency. cacheImportePagadoMap sums the same amounts converted with the
						// CxP's CFDI exchange rate.
						BigDecimal beneficiarioTotalSus = safeBg(cacheImportePagSusMap.get(m.getCuentaBeneficiarioId()));
						cacheImportePagSusMap.put(m.getCuentaBeneficiarioId(), bgAdd(beneficiarioSuma, beneficiarioTotalSus));
						
						BigDecimal cTotalX = safeBg(cacheImportePagadoMap.get(m.getCuentaBeneficiarioId()));
						cacheImportePagadoMap.put(m.getCuentaBeneficiarioId(), bgAdd(totalSus, cTotalX));
					}

					// With gastosPorBeneficiario, each beneficiary gets one cargo at the converted
					// amount and no exchange-difference line.
					if(gastosPorBeneficiario) {
						for(Integer beneficiarioId : beneficiarios) {
							BigDecimal importePagado = cacheImportePagadoMap.get(beneficiarioId);
							final String dependence = "@__Total__";
							final String relationKey = "CancelacionPasivo-"+dependence+"-"+beneficiarioId;
							final PolizaMovimientoDto mCache = cacheMovimientos.get(relationKey);
							if(mCache == null) {
								PolizaMovimientoDto mInstance = PolizaMovementBuilder.newCargo(relacionesCxP, pago.getId(), beneficiarioId, dependence, 0, egrConcepto.toString(), importePagado, null);
								cancelacionTotales.add(mInstance);
								cacheMovimientos.put(relationKey, mInstance);
							} else {
								PolizaMovementBuilder.addCargo(mCache, relacionesCxP, pago.getId(), beneficiarioId, dependence, egrConcepto.toString(), importePagado);
							}
						}
					} else {
						// The key here has no beneficiary, so every beneficiary and payment in the
						// same debt currency merges into one line. Only one currency is possible
						// per payment, because of the check above.
						for(Integer beneficiarioId : beneficiarios) {
							BigDecimal totalSus = cacheImportePagSusMap.get(beneficiarioId);
							BigDecimal cargoSus = cacheImportePagadoMap.get(beneficiarioId);
							final String dependence = "@__Total__"+movimientos.get(0).getCuentaCfdiMoneda();
							final String relationKey = "CancelacionPasivo-"+dependence;
							final PolizaMovimientoDto movimiento = cacheMovimientos.get(relationKey);
							if(movimiento == null) {
								PolizaMovimientoDto mInstance = PolizaMovementBuilder.newCargo(relacionesCxP, pago.getId(), beneficiarioId, dependence, 0, egrConcepto.toString(), totalSus, null);
								cancelacionTotales.add(mInstance);
								cacheMovimientos.put(relationKey, mInstance);
							} else {
								PolizaMovementBuilder.addCargo(movimiento, relacionesCxP, pago.getId(), beneficiarioId, dependence, egrConcepto.toString(), totalSus);
							}
							// When the converted and document-currency totals differ, the gap goes
							// to a separate @__Diferencia__ line per currency. It is a cargo when
							// the converted amount is larger and an abono otherwise.
							if(NumericUtils.eq(totalSus, cargoSus) ) {
								continue; //sin ganancia ni perdida cambiaria
							}
							final String dependence2 = "@__Diferencia__"+movimientos.get(0).getCuentaCfdiMoneda();
							final String relationKey2 = "CancelacionPasivo-"+dependence2;
							final PolizaMovimientoDto movimientoCambiario = cacheMovimientos.get(relationKey2);
							if(movimientoCambiario == null) {
								PolizaMovimientoDto movCam = NumericUtils.gt(cargoSus, totalSus) ?					
								PolizaMovementBuilder.newCargo(relacionesCxP, pago.getId(), beneficiarioId, dependence2, 0, egrConcepto.toString(), bgDel(cargoSus, totalSus), null):
								PolizaMovementBuilder.newAbono(relacionesCxP, pago.getId(), beneficiarioId, dependence2, 0, egrConcepto.toString(), bgDel(totalSus, cargoSus), null);
								cancelacionTotales.add(movCam);
								cacheMovimientos.put(relationKey2, movCam);
							} else {
								if(NumericUtils.gt(cargoSus, totalSus)) {
									PolizaMovementBuilder.addCargo(movimientoCambiario, relacionesCxP, pago.getId(), beneficiarioId, dependence2, egrConcepto.toString(), bgDel(cargoSus, totalSus));
								} else {
									PolizaMovementBuilder.addAbono(movimientoCambiario, relacionesCxP, pago.getId(), beneficiarioId, dependence2, egrConcepto.toString(), bgDel(totalSus, cargoSus));
								}
							}
						}
					}
					for(final String impuestoKey : cacheTrasladosKeys) {
						BigDecimal importe = cacheImpuestoPagados.get(impuestoKey);
						if( ! cacheImpuestoPagados.containsKey(impuestoKey)) continue;
						CfdiImpuestoDto ic = cacheImpuestoPorNombreUnico.get(impuestoKey);
						final String dependence = '@'+ PolizaMovementBuilder.impuestoLabel(ic);
						final String relationKey = "CancelacionPasivo-"+dependence;
						PolizaMovimientoDto mCache = cacheMovimientos.get(relationKey);
						if(mCache == null) {
							PolizaMovimientoDto mInstance = PolizaMovementBuilder.newAbono(relacionesCxP, pago.getId(), 0, dependence, 0, egrConcepto.toString(), importe, null);
							cancelacionImpuestos.add(mInstance);
							cacheMovimientos.put(relationKey, mInstance);
						} else {
							PolizaMovementBuilder.addAbono(mCache, relacionesCxP, pago.getId(), 0, dependence, egrConcepto.toString(), importe);
						}
					}
					if(retencionesLiquidadas) {
						for(final String impuestoKey : cacheRetencionesKeys) {
							BigDecimal importe = cacheImpuestoPagados.get(impuestoKey);
							if( ! cacheImpuestoPagados.containsKey(impuestoKey)) continue;
							CfdiImpuestoDto ic = cacheImpuestoPorNombreUnico.get(impuestoKey);
							final String dependence = '@'+ PolizaMovementBuilder.impuestoLabel(ic);
							final String relationKey = "CancelacionPasivo-"+dependence;
							PolizaMovimientoDto mCache = cacheMovimientos.get(relationKey);
							if(mCache == null) {
								PolizaMovimientoDto mInstance = PolizaMovementBuilder.newCargo(relacionesCxP, pago.getId(), 0, dependence, 0, egrConcepto.toString(), importe, null);
								cancelacionImpuestos.add(mInstance);
								cacheMovimientos.put(relationKey, mInstance);
							} else {
								PolizaMovementBuilder.addCargo(mCache, relacionesCxP, pago.getId(), 0, dependence, egrConcepto.toString(), importe);
							}
						}
					}
				}
				// Only case 3 (foreign debt paid in that same foreign currency) reaches this
				// branch. The exchange difference is measured on the paid share of the net
				// subtotal (subtotal minus descuento), valued at the CFDI rate and at the payment
				// rate. For example, 100 USD at 17 gives 1700 and at 18 gives 1800, so a loss of
				// 100 is added to cPedCambiario. Gains and losses are summed separately and never
				// netted, so one payment can produce both lines.
				if(cancelacionPasivo!=1 && cancelacionPasivo!=2) {
					BigDecimal cBegCambiario = ZERO, cPedCambiario = ZERO;
					for(CuentaPorPagarMovimientoDto m : movimientos) {
						EgresoDto egreso = cacheEgresos.get(m.getCuentaEgresoId());
						BigDecimal porcentajePagado = bgPercentOf(m.getImportePagado(), egreso.getTotal());
						BigDecimal subtotalPagado = CurrencyUtils.round(bgAmountOfPercent(CurrencyUtils.netAmount(egreso.getSubtotal(), egreso.getDescuento()), porcentajePagado));
						BigDecimal subtotalCfdi = CurrencyUtils.round(bgMuliply(subtotalPagado, egreso.getTipoCambio()));
						BigDecimal subtotalPago = CurrencyUtils.round(bgMuliply(subtotalPagado, pago.getTipoCambio()));
						if(NumericUtils.gt(subtotalPago, subtotalCfdi)) {
							cPedCambiario = bgAdd(cPedCambiario, bgDel(subtotalPago, subtotalCfdi));
						} else if(NumericUtils.gt(subtotalCfdi, subtotalPago)) {
							cBegCambiario = bgAdd(cBegCambiario, bgDel(subtotalCfdi, subtotalPago));
						}
					}
					PolizaMovimientoDto mCache;
					String dependence;
					String relationKey; 
					// The tax base is the document-currency amount valued at the payment's
					// exchange rate. Traslados become cargos ("pagado") and retenciones become
					// abonos ("por enterar").
					for(final String impuestoKey : cacheTrasladosKeys) {
						if( ! cacheBaseImpuestos.containsKey(impuestoKey)) continue;
						BigDecimal baseImpuesto = CurrencyUtils.round(bgMuliply(cacheBaseImpuestos.get(impuestoKey), pago.getTipoCambio()));
						dependence = PolizaMovementBuilder.impuestoLabel(cacheImpuestoPorNombreUnico.get(impuestoKey));
						relationKey = "Impuestos-"+dependence;
						mCache = cacheMovimientos.get(relationKey);
						if(mCache == null) {
							PolizaMovimientoDto mInstance = PolizaMovementBuilder.newCargo(relacionesPagos, pago.getId(), 0, dependence, 0, egrConcepto.toString(), baseImpuesto, "Doble clic para asignar cuenta de "+dependence+" pagado");
							gastoImpuestos.add(mInstance);
							cacheMovimientos.put(relationKey, mInstance);
						} else {
							PolizaMovementBuilder.addCargo(mCache, relacionesCxP, pago.getId(), 0, dependence, egrConcepto.toString(), baseImpuesto);
						}
	                }
					for(final String impuestoKey : cacheRetencionesKeys) {
						if( ! cacheBaseImpuestos.containsKey(impuestoKey)) continue;
						BigDecimal baseImpuesto = CurrencyUtils.round(bgMuliply(cacheBaseImpuestos.get(impuestoKey), pago.getTipoCambio()));
						dependence = PolizaMovementBuilder.impuestoLabel(cacheImpuestoPorNombreUnico.get(impuestoKey));
						relationKey = "Impuestos-"+dependence;
						mCache = cacheMovimientos.get(relationKey);
						if(mCache == null) {
							PolizaMovimientoDto mInstance = PolizaMovementBuilder.newAbono(relacionesPagos, pago.getId(), 0, dependence, 0, egrConcepto.toString(), baseImpuesto, "Doble clic para asignar cuenta de "+dependence+" por enterar");
							gastoImpuestos.add(mInstance);
							cacheMovimientos.put(relationKey, mInstance);
						} else {
							PolizaMovementBuilder.addAbono(mCache, relacionesCxP, pago.getId(), 0, dependence, egrConcepto.toString(), baseImpuesto);
						}
	                }
					// The catalogue lookup uses the first two characters of formaPago; an unknown
					// code falls back to the default form.
					NamedDescription fp = CatalogConstants.FORMAS_PAGO.find(StringUtils.substring(pago.getFormaPago(), 0, 2));
					if(fp==null) fp = CatalogConstants.FORMA_PAGO_DEFAULT;
					String dependence1 = "__Total__" + fp.getName();
					boolean cBancariaOk = false;
					// Adding the issuer account to the dependence lets the relations resolve to a
					// specific bank account.
					if(StringUtils.isNotBlank(pago.getCuentaEmisorCuenta())) {
						dependence1 += "__"+pago.getCuentaEmisorCuenta();
						cBancariaOk = true;
					}
					// In the CxP branch this key has no forma de pago. All CxP payments therefore
					// share one bank line, labelled with the first payment's forma de pago and
					// account.
					final String relationKey1 = "Gasto-__Total__";
					PolizaMovimientoDto mCache1 = cacheMovimientos.get(relationKey1);
					if(mCache1 == null) {
						PolizaMovimientoDto mInstance1 = PolizaMovementBuilder.newAbono(relacionesPagos, pago.getId(), 0, dependence1, 0, egrConcepto.toString(), pago.getMontoMxn(), "Doble clic para asignar cuenta de "+fp.getDescription()+(cBancariaOk?" "+pago.getCuentaEmisorCuenta():""));
						gastoTotales.add(mInstance1);
						cacheMovimientos.put(relationKey1, mInstance1);
					} else {
						PolizaMovementBuilder.addAbono(mCache1, relacionesPagos, pago.getId(), 0, dependence1, egrConcepto.toString(), pago.getMonto());
					}
					
					// Gain and loss lines are keyed by the payment currency and created only when
					// positive.
					if(NumericUtils.gtZero(cBegCambiario)) {
						final String dependence2 = "__Total___"+pago.getMoneda()+"_GAN";
						final String relationKey2 = "Gasto-"+dependence2;
						PolizaMovimientoDto mCache2 = cacheMovimientos.get(relationKey2);
						if(mCache2 == null) {
							PolizaMovimientoDto mInstance2 = PolizaMovementBuilder.newCargo(relacionesPagos, pago.getId(), pago.getBeneficiarioId(), dependence2, 0, egrConcepto.toString(), cBegCambiario, "Doble clic para asignar cuenta de Ganancia Cambiaria en "+pago.getMoneda());
							gastoTotales.add(mInstance2);
							cacheMovimientos.put(relationKey2, mInstance2);
						} else {
							PolizaMovementBuilder.addCargo(mCache2, relacionesPagos, pago.getId(), 0, dependence2, egrConcepto.toString(), cBegCambiario);
						}
					}
					if(NumericUtils.gtZero(cPedCambiario)) {
						final String dependence2 = "__Total___"+pago.getMoneda()+"_PER";
						final String relationKey2 = "Gasto-"+dependence2;
						PolizaMovimientoDto mCache2 = cacheMovimientos.get(relationKey2);
						if(mCache2 == null) {
							PolizaMovimientoDto mInstance2 = PolizaMovementBuilder.newAbono(relacionesPagos, pago.getId(), pago.getBeneficiarioId(), dependence2, 0, egrConcepto.toString(), cPedCambiario, "Doble clic para asignar cuenta de Perdida Cambiaria en "+pago.getMoneda());
							gastoTotales.add(mInstance2);
							cacheMovimientos.put(relationKey2, mInstance2);
						} else {
							PolizaMovementBuilder.addAbono(mCache2, relacionesPagos, pago.getId(), 0, dependence2, egrConcepto.toString(), cPedCambiario);
						}
					}
				} else {//cancelacionPasivo==1 o cancelacionPasivo==2
					BigDecimal cBegCambiario = ZERO, cPedCambiario = ZERO;
					// In case 2 the difference is taken per CxP: the paid foreign amount at the
					// egreso's rate against the MXN amount recorded for the payment. For example,
					// 100 USD at 17 is 1700, and a recorded 1750 adds 50 to cPedCambiario. Case 1
					// leaves both sums at zero, so no exchange lines are created.
					if(cancelacionPasivo==2) {
						for(CuentaPorPagarMovimientoDto m : movimientos) {
							EgresoDto egreso = cacheEgresos.get(m.getCuentaEgresoId());
							BigDecimal importePagadoGbl = CurrencyUtils.round( bgMuliply(m.getImportePagado(), egreso.getTipoCambio()) );
							BigDecimal importePagadoIns = m.getPagoRealizadoMonto();
							if(NumericUtils.gt(importePagadoIns, importePagadoGbl)) {
								cPedCambiario = bgAdd(cPedCambiario, bgDel(importePagadoIns, importePagadoGbl));
							} else if(NumericUtils.gt(importePagadoGbl, importePagadoIns)) {
								cBegCambiario = bgAdd(cBegCambiario, bgDel(importePagadoGbl, importePagadoIns));
							}
						}
					}
					PolizaMovimientoDto mCache;
					String dependence;
					String relationKey; 
					// In cases 1 and 2, cacheImpuestoPagados already holds MXN amounts, so no
					// conversion is applied.
					for(final String impuestoKey : cacheTrasladosKeys) {
						BigDecimal baseImpuesto = cacheImpuestoPagados.get(impuestoKey);
						dependence = PolizaMovementBuilder.impuestoLabel(cacheImpuestoPorNombreUnico.get(impuestoKey));
						relationKey = "Impuestos-"+dependence;
						mCache = cacheMovimientos.get(relationKey);
						if(mCache == null) {
							PolizaMovimientoDto mInstance = PolizaMovementBuilder.newCargo(relacionesPagos, pago.getId(), 0, dependence, 0, egrConcepto.toString(), baseImpuesto, "Doble clic para asignar cuenta de "+dependence+" pagado");
							gastoImpuestos.add(mInstance);
							cacheMovimientos.put(relationKey, mInstance);
						} else {
							PolizaMovementBuilder.addCargo(mCache, relacionesCxP, pago.getId(), 0, dependence, egrConcepto.toString(), baseImpuesto);
						}
	                }
					for(final String impuestoKey : cacheRetencionesKeys) {
						BigDecimal baseImpuesto = cacheImpuestoPagados.get(impuestoKey);
						dependence = PolizaMovementBuilder.impuestoLabel(cacheImpuestoPorNombreUnico.get(impuestoKey));
						relationKey = "Impuestos-"+dependence;
						mCache = cacheMovimientos.get(relationKey);
						if(mCache == null) {
							PolizaMovimientoDto mInstance = PolizaMovementBuilder.newAbono(relacionesPagos, pago.getId(), 0, dependence, 0, egrConcepto.toString(), baseImpuesto, "Doble clic para asignar cuenta de "+dependence+" por enterar");
							gastoImpuestos.add(mInstance);
							cacheMovimientos.put(relationKey, mInstance);
						} else {
							PolizaMovementBuilder.addAbono(mCache, relacionesCxP, pago.getId(), 0, dependence, egrConcepto.toString(), baseImpuesto);
						}
	                }
					NamedDescription fp = CatalogConstants.FORMAS_PAGO.find(StringUtils.substring(pago.getFormaPago(), 0, 2));
					if(fp==null) fp = CatalogConstants.FORMA_PAGO_DEFAULT;
					String dependence1 = "__Total__" + fp.getName();
					boolean cBanariaOk = false;
					if(StringUtils.isNotBlank(pago.getCuentaEmisorCuenta())) {
						dependence1 += "__"+pago.getCuentaEmisorCuenta();
						cBanariaOk = true;
					}
					final String relationKey1 = "Gasto-__Total__";
					PolizaMovimientoDto mCache1 = cacheMovimientos.get(relationKey1);
					if(mCache1 == null) {
						PolizaMovimientoDto mInstance1 = PolizaMovementBuilder.newAbono(relacionesPagos, pago.getId(), 0, dependence1, 0, egrConcepto.toString(), pago.getMonto(), "Doble clic para asignar cuenta de "+fp.getDescription()+(cBanariaOk?" "+pago.getCuentaEmisorCuenta():""));
						gastoTotales.add(mInstance1);
						cacheMovimientos.put(relationKey1, mInstance1);
					} else {
						PolizaMovementBuilder.addAbono(mCache1, relacionesPagos, pago.getId(), 0, dependence1, egrConcepto.toString(), pago.getMonto());
					}
					
					if(NumericUtils.gtZero(cBegCambiario)) {
						final String dependence2 = "__Total___"+pago.getMoneda()+"_GAN";
						final String relationKey2 = "Gasto-"+dependence2;
						PolizaMovimientoDto mCache2 = cacheMovimientos.get(relationKey2);
						if(mCache2 == null) {
							PolizaMovimientoDto mInstance2 = PolizaMovementBuilder.newCargo(relacionesPagos, pago.getId(), pago.getBeneficiarioId(), dependence2, 0, egrConcepto.toString(), cBegCambiario, "Doble clic para asignar cuenta de Ganancia Cambiaria en "+pago.getMoneda());
							gastoTotales.add(mInstance2);
							cacheMovimientos.put(relationKey2, mInstance2);
						} else {
							PolizaMovementBuilder.addCargo(mCache2, relacionesPagos, pago.getId(), 0, dependence2, egrConcepto.toString(), cBegCambiario);
						}
					}
					if(NumericUtils.gtZero(cPedCambiario)) {
						final String dependence2 = "__Total___"+pago.getMoneda()+"_PER";
						final String relationKey2 = "Gasto-"+dependence2;
						PolizaMovimientoDto mCache2 = cacheMovimientos.get(relationKey2);
						if(mCache2 == null) {
							PolizaMovimientoDto mInstance2 = PolizaMovementBuilder.newAbono(relacionesPagos, pago.getId(), pago.getBeneficiarioId(), dependence2, 0, egrConcepto.toString(), cPedCambiario, "Doble clic para asignar cuenta de Perdida Cambiaria en "+pago.getMoneda());
							gastoTotales.add(mInstance2);
							cacheMovimientos.put(relationKey2, mInstance2);
						} else {
							PolizaMovementBuilder.addAbono(mCache2, relacionesPagos, pago.getId(), 0, dependence2, egrConcepto.toString(), cPedCambiario);
						}
					}
				} //fin de metodos de cancelacion
			} else { // CFDI recibido u otros pagos
				// Registered CFDIs take their taxes from the egreso. Other payments get a bare
				// EgresoDto for the beneficiary, with zero-valued IVA entries at the general and
				// border rates. This lets the payment's JSON amounts be matched by nombreUnico.
				EgresoDto egreso;
				List<CfdiImpuestoDto> impuestos;
				if("CfdiRecibido".equals(pago.getTipoDocumento())) {
					egreso = getEmpresaService().getEgreso(FilterBuilder.filterById(pago.getEgresoId()));
					impuestos = ImpuestosUtils.groupIngresoTaxesById(egreso.getImpuestos());
				} else { //Otros pagos
					egreso = new EgresoDto();
					egreso.setPersonaId(pago.getBeneficiarioId());
					egreso.setPersonaNombre(pago.getBeneficiarioNombre());
					egreso.setSerie(pago.getConcepto());
					impuestos = new ArrayList<>();
					final String kv1 = CurrencyUtils.nombreUnico("Traslado", "IVA", MonthNames.IVA_GENERAL);
					final String kv2 = CurrencyUtils.nombreUnico("Traslado", "IVA", MonthNames.IVA_FRONTERA);
					impuestos.add(new CfdiImpuestoDto(kv1, null, "IVA", "Traslado", 1, MonthNames.IVA_GENERAL, false, NumericUtils.ZERO));
					impuestos.add(new CfdiImpuestoDto(kv2, null, "IVA", "Traslado", 2, MonthNames.IVA_FRONTERA, false, NumericUtils.ZERO));
				}
				Map<String, CfdiImpuestoDto> cacheImpuestos = new HashMap<>();
				List<CfdiImpuestoDto> cacheTraslados = new ArrayList<>();
				List<CfdiImpuestoDto> cacheRetenciones = new ArrayList<>();
				for(CfdiImpuestoDto imp : impuestos) {
					// Duplicate tax names are dropped, and the first one wins.
					if(cacheImpuestos.containsKey(imp.getNombreUnico())) continue;
					cacheImpuestos.put(imp.getNombreUnico(), imp);
					if("Traslado".equals(imp.getTipo())) {
						cacheTraslados.add(imp);
					} else if("Retension".equals(imp.getTipo())) {
						cacheRetenciones.add(imp);
					}
				}
				// Relations are cached per beneficiary, so several payments to the same
				// beneficiary query them only once.
				Map relaciones = cacheRelaciones.get(pago.getBeneficiarioId());
				if(relaciones == null) {
					List jRelaciones = getEmpresaService().findPolizaRelaciones(FilterFactory.toList(
						FilterFactory.or(FilterFactory.eq("e.persona_id", pago.getBeneficiarioId()), FilterFactory.isNul("e.persona_id")),
						FilterFactory.eq("e.tipopoliza", 2), FilterFactory.eq("e.agrupacion", "pago")), null, -1, -1);
					relaciones = PolizaMovementBuilder.buildRelations(jRelaciones);
					cacheRelaciones.put(pago.getBeneficiarioId(), relaciones);
				}
				// An egreso with a positive id is described from the CFDI; otherwise the payment
				// concept is used.
				String egrConcepto = egreso.getId()>0? CurrencyUtils.describeEgreso(egreso) : pago.getConcepto();
				// Bases and discounts come from the payment's impuestosMxn JSON and are summed
				// over the four IVA categories.
				BasesImpuestos totales = ImpuestosUtils.parseBasesFromJson(pago.getImpuestosMxn());
				BigDecimal totalBases = CurrencyUtils.sum(ZERO, new BigDecimal[]{totales.baseIvaGral, totales.baseIvaZfn, totales.baseIvaCero, totales.baseIvaExento});
				BigDecimal totalBasDsc = CurrencyUtils.sum(ZERO, new BigDecimal[]{totales.descIvaGral, totales.descIvaZfn, totales.descIvaCero, totales.descIvaExento});
				final String relationKey = "Gasto-__Subtotal__";
				PolizaMovimientoDto mCache = cacheMovimientos.get(relationKey);
				if(mCache == null) {
					PolizaMovimientoDto mInstance = PolizaMovementBuilder.newCargo(relaciones, pago.getId(), pago.getBeneficiarioId(), "__Subtotal__", 0, egrConcepto, totalBases, "Doble clic para asignar cuenta de Gastos o Compras");
					gastoSubtotales.add(mInstance);
					cacheMovimientos.put(relationKey, mInstance);
				} else {
					PolizaMovementBuilder.addCargo(mCache, relaciones, pago.getId(), pago.getBeneficiarioId(), "__Subtotal__", egrConcepto, totalBases);
				}
				// A discount line appears only when discounts are positive.
				if(NumericUtils.gtZero(totalBasDsc)) {
					final String relationKey2 = "Gasto-__Descuento__";
					PolizaMovimientoDto mCache2 = cacheMovimientos.get(relationKey2);
					if(mCache2 == null) {
						PolizaMovimientoDto mInstance2 = PolizaMovementBuilder.newAbono(relaciones, pago.getId(), 0, "__Descuento__", 0, egrConcepto, totalBasDsc, "Doble clic para asignar cuenta de Devoluciones");
						gastoSubtotales.add(mInstance2);
						cacheMovimientos.put(relationKey2, mInstance2);
					} else {
						PolizaMovementBuilder.addAbono(mCache2, relaciones, pago.getId(), 0, "__Descuento__", egrConcepto, totalBasDsc);
					}
				}
				// totalImpDiff is bases minus discounts, plus traslados, minus retenciones: the
				// amount the recorded taxes explain. For example, bases 1000, IVA 160 and a
				// retention of 100 give 1060. A payment of 1100 then leaves 40 to go to
				// __Diferencia__.
				BigDecimal totalAbonoRetenciones = bgDel(totalBases, totalBasDsc);
				BigDecimal totalTraslados = cacheTraslados.stream()
						.map(imp -> (BigDecimal) totales.impuestosMap.getOrDefault(imp.getNombreUnico(), ZERO))
						.reduce(totalAbonoRetenciones, (l, r) -> bgAdd(l, r));
				BigDecimal totalImpDiff = cacheRetenciones.stream()
						.map(imp -> (BigDecimal) totales.impuestosMap.getOrDefault(imp.getNombreUnico(), ZERO))
						.reduce(totalTraslados, (l, r) -> bgDel(l, r));
				if(NumericUtils.gt(pago.getMontoMxn(), totalImpDiff)) {
					BigDecimal diferencia = bgDel(pago.getMonto(), totalImpDiff);
					final String relationKey2 = "Gasto-__Diferencia__";
					PolizaMovimientoDto mCache2 = cacheMovimientos.get(relationKey2);
					if(mCache2 == null) {
						PolizaMovimientoDto mInstance2 = PolizaMovementBuilder.newCargo(relaciones, pago.getId(), 0, "__Diferencia__", 0, egrConcepto, diferencia, "Doble clic para asignar cuenta de Gastos no Deducibles");
						gastoSubtotales.add(mInstance2);
						cacheMovimientos.put(relationKey2, mInstance2);
					} else {
						PolizaMovementBuilder.addCargo(mCache2, relaciones, pago.getId(), 0, "__Diferencia__", egrConcepto, diferencia);
					}
				}
				for(CfdiImpuestoDto imp : cacheTraslados) {
					BigDecimal txGroup = (BigDecimal) totales.impuestosMap.getOrDefault(imp.getNombreUnico(), ZERO);
					if(gtZero(txGroup)) {
						totalImpDiff = bgAdd(totalImpDiff, txGroup);
						final String dependence = PolizaMovementBuilder.impuestoName(imp.getSiglas(), imp.getTipo());
						final String relationKey2 = "Impuestos-"+dependence;
						PolizaMovimientoDto mCache2 = cacheMovimientos.get(relationKey2);
						if(mCache2 == null) {
							PolizaMovimientoDto mInstance2 = PolizaMovementBuilder.newCargo(relaciones, pago.getId(), 0, dependence, 0, egrConcepto, txGroup, "Doble clic para asignar cuenta de "+dependence+" Pagado");
							gastoImpuestos.add(mInstance2);
							cacheMovimientos.put(relationKey2, mInstance2);
						} else {
							PolizaMovementBuilder.addCargo(mCache2, relaciones, pago.getId(), 0, dependence, egrConcepto, txGroup);
						}
					}
				}
				for(CfdiImpuestoDto imp : cacheRetenciones) {
					BigDecimal txGroup = (BigDecimal) totales.impuestosMap.getOrDefault(imp.getNombreUnico(), ZERO);
					if(gtZero(txGroup)) {
						totalImpDiff = bgDel(totalImpDiff, txGroup);
						final String dependence = PolizaMovementBuilder.impuestoName(imp.getSiglas(), imp.getTipo());
						final String relationKey2 = "Impuestos-"+dependence;
						PolizaMovimientoDto mCache2 = cacheMovimientos.get(relationKey2);
						if(mCache2 == null) {
							PolizaMovimientoDto mInstance2 = PolizaMovementBuilder.newAbono(relaciones, pago.getId(), 0, dependence, 0, egrConcepto, txGroup, "Doble clic para asignar cuenta de "+dependence+" por Enterar");
							gastoImpuestos.add(mInstance2);
							cacheMovimientos.put(relationKey2, mInstance2);
						} else {
							PolizaMovementBuilder.addAbono(mCache2, relaciones, pago.getId(), 0, dependence, egrConcepto, txGroup);
						}
					}
				}
				// A bank line is created only for a positive MXN amount.
				if(NumericUtils.gtZero(pago.getMontoMxn())) {
					NamedDescription fp = CatalogConstants.FORMAS_PAGO.find(StringUtils.substring(pago.getFormaPago(), 0, 2));
					if(fp==null) fp = CatalogConstants.FORMA_PAGO_DEFAULT;
					String dependence1 = "__Total__" + fp.getName();
					boolean cBanariaOk = false;
					if(StringUtils.isNotBlank(pago.getCuentaEmisorCuenta())) {
						dependence1 += "__"+pago.getCuentaEmisorCuenta();
						cBanariaOk = true;
					}
					// In the non-CxP branch the key includes the forma de pago name, so payments
					// made with different forms stay on separate bank lines.
					String relationKey1 = "Gasto-__Total__"+fp.getName();
					PolizaMovimientoDto mCache1 = cacheMovimientos.get(relationKey1);
					if(mCache1 == null) {
						PolizaMovimientoDto mInstance1 = PolizaMovementBuilder.newAbono(relaciones, pago.getId(), 0, dependence1, 0, egrConcepto, pago.getMontoMxn(), "Doble clic para asignar cuenta de "+fp.getDescription()+(cBanariaOk?" "+pago.getCuentaEmisorCuenta():""));
						gastoTotales.add(mInstance1);
						cacheMovimientos.put(relationKey1, mInstance1);
					} else {
						PolizaMovementBuilder.addAbono(mCache1, relaciones, pago.getId(), 0, dependence1, egrConcepto, pago.getMontoMxn());
					}
				}
			}
		}
		
		// All placeholders come from the earliest payment, even when several beneficiaries are
		// unified.
		LocalDate ld = toLocalDate(pagos.get(0).getFechaPago());
		Map<String, Object> sc = new HashMap<String, Object>();
		sc.put("${TD}", pagos.get(0).getTipoDocumento());
		sc.put("${CONT_RFC}", pagos.get(0).getBeneficiarioRfc());
		sc.put("${CONT_NOMBRE}", pagos.get(0).getBeneficiarioNombre());
		sc.put("${CONT_CUENTA}", pagos.get(0).getCuentaEmisorCuenta());
		sc.put("${AÑO}", ld.getYear());
		sc.put("${MES}", FormatUtils.TwoDigitsFormat.format(ld.getMonthValue()));
		sc.put("${MES_LETRA}", StringUtils.upperCase( ld.format(LocalDateUtils.StringMonthFormat)) );
		sc.put("${DIA}", FormatUtils.TwoDigitsFormat.format(ld.getDayOfMonth()));
		sc.put("${CONCEPTO}", pagos.get(0).getConcepto());
		sc.put("${FORMA_PAGO}", pagos.get(0).getFormaPago());
		sc.put("${NO_OPERACION}", pagos.get(0).getNumeroOperacion());
		sc.put("${CUENTA}", pagos.get(0).getCuentaReceptorCuenta());
		sc.put("${COMENTARIOS}", StringUtils.trimToEmpty(pagos.get(0).getComentarios()));
		
		List partidasCFDI = findCfdiPartidas(pagos);
		PolizaDto poliza = new PolizaDto();
		poliza.setFecha(pagos.get(0).getFechaPago());
		poliza.setEjercicio(0);
		poliza.setPeriodo(0);
		// Tipo 2 is the same tipopoliza used to look up the payment relations.
		poliza.setTipo(2);
		poliza.setTipoString("Egreso");
		poliza.setNumero(0);
		poliza.setConcepto(templateEgreso.renderPoliza(sc));
		poliza.setTotalCargo(NumericUtils.ZERO);
		poliza.setTotalAbono(NumericUtils.ZERO);
		poliza.setClaveMetodo(null);
		poliza.setDescripcionMetodo(null);
		poliza.setCodigoMoneda(null);
		poliza.setDescripcionMoneda(null);
		poliza.setTipoCambio(null);
		
		PolizaEditor m = new PolizaEditor(this.getAppContext(), this.getPreferences(), this.getEmpresaService(), this.getCommonService(), this.getUserSession(), consecutivo, codigos, cuentas, partidasCFDI);
		m.setTitle("Creación de Póliza de Egreso Unificada");
		if("MXN".equals(monedaPago)) {
			m.setHeader("Nueva Póliza Unificada para "+Integer.toString(pagos.size())+" Pagos");
		} else {
			m.setHeader("Nueva Póliza Unificada para "+Integer.toString(pagos.size())+" Pagos (Moneda: "+monedaPago+")");
		}
		
		// indexamos los movimientos en orden de grupo
		List<PolizaMovimientoDto> movimientos = new ArrayList<>();
		movimientos.addAll(cancelacionTotales);
		movimientos.addAll(cancelacionImpuestos);
		movimientos.addAll(gastoSubtotales);
		movimientos.addAll(gastoImpuestos);
		movimientos.addAll(gastoTotales);
		movimientos.addAll(otroTotales);
		// Lines are numbered from 1 in group order. fillConcepto runs after numbering for each
		// line.
		for(int x=0; x<movimientos.size(); x++) {
			movimientos.get(x).setNumero(x+1);
			templateEgreso.fillConcepto(movimientos.get(x), sc);
		}
		// Only when loadPoliza returns true is each payment reloaded from the service to refresh
		// its table row.
		if(m.loadPoliza(PolizaOrigen.Pago, CollectionUtils.getIds(pagos), poliza, movimientos)) {
			for(PagoRealizadoDto pagoAnterior : pagos) {
				PagoRealizadoDto pagoActual = getEmpresaService().getPagoRealizado(FilterBuilder.filterById(pagoAnterior.getId()));
				getTable().getPojoModel().updatePojo(pagoActual);
			}
			TableUtils.normalizeSelection((JTable) getTable());
		}
	}
}
