package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.cobro.ui.PolizaEditor;
import com.belnovio.cofac.cobro.ui.PolizaOrigen;
import com.belnovio.cofac.cartaporte.transporte.CatalogoCache;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.BasesImpuestos;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.support.ImpuestosParser;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.accounting2.PolizaMovementBuilder;
import com.belnovio.cofac.accounting2.PolizaTemplate;
import com.belnovio.cofac.accounting2.SwingTableUtils;
import com.belnovio.cofac.util.text.AbstractCodeTextProvider;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.payroll.catalog.CatalogConstants;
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

/**
 * Report panel over collection rows; the selected rows feed the unified income poliza.
 */
public class CobroPanel extends BaseReportPanel<CobroRealizadoDto> implements PropertyChangeListener {

	CatalogoCache printer;

	// Builds a single income poliza that covers every selected collection.
	final void generateUnifiedPoliza() {
		String TC = getEmpresaService().getConfigString("__031__");

		// Only 'Ejercicio' or 'Periodo' pass, before any lookup is made. The same value is later
		// handed to the editor.
		Assert.isTrue(TC.equals("Ejercicio") || TC.equals("Periodo"), "La configuración del tipo consecutivo para los números de póliza no ha sido asignada");

		// An empty selection fails on get(0). The first collection's resolved currency is the one
		// all others must match.
		List<CobroRealizadoDto> selected = getSelectedPojos();
		String currency = CurrencyUtils.resolveMoneda(selected.get(0).getMoneda(), selected.get(0).getTipoCambio());

		// The currency check covers the whole selection before anything is queried, so a mismatch
		// leaves nothing half built.
		for (CobroRealizadoDto cobro : selected) {
			boolean sameCurrency = currency.equals(CurrencyUtils.resolveMoneda(cobro.getMoneda(), cobro.getTipoCambio()));
			if (!sameCurrency) {
				throw new RuntimeException("La moneda debe ser la misma en todos los cobros seleccionados");
			}
		}

		// Sorting by payment date makes element 0 the earliest payment. The poliza date and the
		// template variables below take their values from it.
		selected.sort((lft, rgt) -> lft.getFechaPago().compareTo(rgt.getFechaPago()));

		// Read once per run: whether retentions stay out of the liability cancellation, and
		// whether the liability is cancelled as one peso total.
		boolean EXCLUIR_RETENCIONES_DE_CANCELACION = getEmpresaService().getConfigBoolean("__038__");
		boolean CANCELAR_POR_TOTAL_PASIVOS = getEmpresaService().getConfigBoolean("__140__");

		// The template renders the poliza concept and each line's concept from the variables built
		// below.
		JSONObject TEMPLATE = getConfiguracionService().getConfigJson("__157__");
		PolizaTemplate polizaTemplate = new PolizaTemplate(TEMPLATE, "Ingreso");

		// The sorted accounts and the active account maps are used only by the editor.
		List cuentas = getEmpresaService().getCuentas();
		Collections.sort(cuentas, new AbstractCodeTextProvider());
		List mapas = getEmpresaService().findCuentaMapas(
				FilterFactory.toList(FilterFactory.eq("e.inactiva", Boolean.FALSE)),
				Order.toList(Order.asc("e.cuenta")),
				-1, -1
		);

		// Account relations per client, cached across the selected collections
		Map<Integer, Map> cxcRelacionesMap = new HashMap<>();
		Map<Integer, Map> cobroRelacionesMap = new HashMap<>();

		// Maps a section prefix plus an account key to its line. When a later collection hits an
		// existing key, it is applied onto the same line instead of adding a new one. This is what
		// makes the poliza unified.
		Map<String, PolizaMovimientoDto> ingresoMap = new HashMap<>();

		// The five buckets are concatenated in this order at the end, which fixes the line order:
		// liability cancellation, liability taxes, income, collected taxes, then payment and
		// expense totals.
		List<PolizaMovimientoDto> pasivoMovs = new ArrayList<>();
		List<PolizaMovimientoDto> impuestosMovs = new ArrayList<>();
		List<PolizaMovimientoDto> ingresoMovs = new ArrayList<>();
		List<PolizaMovimientoDto> impuesto2Movs = new ArrayList<>();
		List<PolizaMovimientoDto> total2Movs = new ArrayList<>();

		// Running line counter shared by every branch. Some postings pass n without incrementing
		// it; all lines are renumbered at the end anyway.
		int n = 0;

		for (int i = 0; i < selected.size(); i++) {
			CobroRealizadoDto cobro = selected.get(i);

			if ("CxC".equals(cobro.getTipoDocumento()) || "Factoraje".equals(cobro.getTipoDocumento())) {
				String UUAID;

				List<CuentaPorCobrarMovimientoDto> movimientos = getEmpresaService().findCuentaPorCobrarMovimientos(
						FilterBuilder.filterEq("e.cobrorealizado_id", cobro.getId()), null, -1, -1);

				// Every receivable movement must already have its liability poliza and no
				// cancellation poliza. A single failing movement aborts the whole unified poliza.
				for (CuentaPorCobrarMovimientoDto movimiento : movimientos) {
					if (movimiento.getCuentaPolizaPasivoId() == 0) {
						throw new RuntimeException("Algun CxC en el cobro no ha sido contabilizada");
					}
					if (movimiento.getCuentaPolizaCancelacionId() > 0) {
						throw new RuntimeException("Algun CxC en el cobro tiene póliza de cancelación de pasivo");
					}
				}

				// Distinct currencies of the invoices behind this collection, with any national
				// currency counted as 'MXN'.
				List<String> currencies = new ArrayList<>();

				for (CuentaPorCobrarMovimientoDto movimiento : movimientos) {
					if (CurrencyUtils.isMonedaNacional(movimiento.getCuentaIngresoMoneda(), movimiento.getCuentaIngresoTipoCambio())) {
						CurrencyUtils.addIf(currencies, !currencies.contains("MXN"), "MXN");
					} else {
						CurrencyUtils.addIf(currencies, !currencies.contains(movimiento.getCuentaIngresoMoneda()), movimiento.getCuentaIngresoMoneda());
					}
				}

				if (currencies.size() > 1) {
					throw new RuntimeException("Por el momento CoFac no soporta contabilizar ingresos que amparen cuentas de dos o más monedas diferentes " + currencies.get(0) + " y " + currencies.get(1) + ". Contacte a BelnoVio para una solución.");
				}

				// remove reports whether 'MXN' was present. Afterwards the list is empty or holds
				// one foreign code. With no movements, this is false.
				boolean cuentasSonMxn = currencies.remove("MXN");

				// Rejected combinations: debt in pesos paid in foreign currency, and foreign debt
				// paid in a different foreign currency.
				if (cuentasSonMxn && !"MXN".equals(currency)) {
					throw new RuntimeException("Por el momento CoFac no soporta contabilizar ingresos en moneda extranjera cuando la deuda se contrajo en pesos mexicanos. Contacte a BelnoVio para una solución.");
				}

				if (!"MXN".equals(currency) && currencies.size() == 1 && !currencies.get(0).equals(currency)) {
					throw new RuntimeException("Por el momento CoFac no soporta contabilizar ingresos que amparen una moneda extranjera y el pago sea con otra moneda extranjera. Contacte a BelnoVio para una solución.");
				}

				// Parallel id lists. An invoice covered by several movements appears more than
				// once; the tax scan below ignores the repeats.
				List<Integer> pasivosIds = new ArrayList<>();
				List<Integer> ingresosIds = new ArrayList<>();

				for (CuentaPorCobrarMovimientoDto movimiento : movimientos) {
					pasivosIds.add(movimiento.getCuentaId());
					ingresosIds.add(movimiento.getCuentaIngresoId());
				}

				Map<Integer, List<CfdiImpuestoDto>> impuestosMap = new HashMap<>();

				getEmpresaService().findIngresos(FilterBuilder.filterIn("e.id", ingresosIds), null, -1, -1).forEach(ingreso -> {
					List<CfdiImpuestoDto> impuestos = ImpuestosParser.groupIngresoTaxesById(ingreso.getImpuestos());
					impuestosMap.put(ingreso.getId(), impuestos);
				});

				EgresoDto egreso = null;
				List<CfdiImpuestoDto> impuestosEgreso = null;

				if ("Factoraje".equals(cobro.getTipoDocumento())) {
					egreso = getEmpresaService().getEgreso(FilterBuilder.filterById(cobro.getEgresoId()));
					impuestosEgreso = ImpuestosParser.groupIngresoTaxesById(egreso.getImpuestos());
				}

				// Distinct traslado and retention names across all invoices, in first-seen order.
				// uIndex keeps the first tax seen for each name. Types are matched against the
				// literal strings 'Traslado' and 'Retension'.
				List<String> tipos = new ArrayList<>();
				List<String> retenciones = new ArrayList<>();
				Map<String, CfdiImpuestoDto> uIndex = new HashMap<>();

				for (int id : ingresosIds) {
					// An invoice id missing from the lookup gives null here, and the loop throws.
					for (CfdiImpuestoDto impuesto : impuestosMap.get(id)) {
						if ("Traslado".equals(impuesto.getTipo()) && !tipos.contains(impuesto.getNombreUnico())) {
							tipos.add(impuesto.getNombreUnico());
							uIndex.put(impuesto.getNombreUnico(), impuesto);
							continue;
						}

						if ("Retension".equals(impuesto.getTipo()) && !retenciones.contains(impuesto.getNombreUnico())) {
							retenciones.add(impuesto.getNombreUnico());
							uIndex.put(impuesto.getNombreUnico(), impuesto);
						}
					}
				}

				// Invoices are fetched again, ordered by issue date, so the folio list reads
				// chronologically.
				List<IngresoDto> ingresos = getEmpresaService().findIngresos(FilterBuilder.filterIn("e.id", ingresosIds),
						Order.toList(Order.asc("e.fechaexpedicion")), -1, -1);

				Map<Integer, IngresoDto> ingresosMap = new HashMap<>();
				StringBuilder folios = new StringBuilder();

				for (IngresoDto ingreso : ingresos) {
					if (folios.length() > 0) {
						folios.append(", ");
					}
					folios.append(CurrencyUtils.describeIngreso(ingreso));
					ingresosMap.put(ingreso.getId(), ingreso);
				}

				// Receivable-side relations: rows for this client plus rows with no person, with
				// tipopoliza 3 and grouping 'cxc'. They are queried once per client and reused for
				// later collections.
				Map movimientos1 = cxcRelacionesMap.get(cobro.getClienteId());
				if (movimientos1 == null) {
					movimientos1 = PolizaMovementBuilder.indexRelationsByPerson(getEmpresaService().findRelacionesCuenta(
							FilterFactory.toList(
									FilterFactory.or(
											FilterFactory.eq("e.persona_id", cobro.getClienteId()),
											FilterFactory.isNul("e.persona_id")
									),
									FilterFactory.eq("e.tipopoliza", Integer.valueOf(3)),
									FilterFactory.eq("e.agrupacion", "cxc")),
							null,
							-1, -1));
					cxcRelacionesMap.put(cobro.getClienteId(), movimientos1);
				}

				// Collection-side relations (tipopoliza 1, grouping 'cobro'), cached per client
				// the same way.
				Map movimientos2 = cobroRelacionesMap.get(cobro.getClienteId());
				if (movimientos2 == null) {
					movimientos2 = PolizaMovementBuilder.indexRelationsByPerson(getEmpresaService().findRelacionesCuenta(
							FilterFactory.toList(
									FilterFactory.or(
											FilterFactory.eq("e.persona_id", cobro.getClienteId()),
											FilterFactory.isNul("e.persona_id")
									),
									FilterFactory.eq("e.tipopoliza", Integer.valueOf(1)),
									FilterFactory.eq("e.agrupacion", "cobro")
							),
							null,
							-1, -1));
					cobroRelacionesMap.put(cobro.getClienteId(), movimientos2);
				}

				// impuestosMxn holds peso tax amounts already computed for the collection. Only
				// case 1 reads it in this branch.
				JSONObject jsonCobro = new JSONObject(cobro.getImpuestosMxn());
				int TIPO_CASO = 0;

				// 1: debt and payment in pesos, 2: foreign debt paid in pesos, 3: payment in foreign currency
				if (cuentasSonMxn && "MXN".equals(currency)) {
					TIPO_CASO = 1;
				} else if (!cuentasSonMxn && "MXN".equals(currency)) {
					TIPO_CASO = 2;
				} else {
					// Case 3 can only mean debt and payment in the same foreign currency, given
					// the checks above. An empty movement list also falls here when the payment is
					// foreign.
					TIPO_CASO = 3;
				}

				// TotalPorGanParcial collects invoice-currency amounts and TotalPorPdiParcial peso
				// amounts. Case 1 uses only the peso one.
				BigDecimal TotalPorGanParcial = NumericUtils.ZERO;
				BigDecimal TotalPorPdiParcial = NumericUtils.ZERO;

				Map<String, BigDecimal> totalesCaso1 = null;
				Map<String, BigDecimal> imptos1CasoMxn;

				if (TIPO_CASO == 1) {
					imptos1CasoMxn = new HashMap<>();

					for (CuentaPorCobrarMovimientoDto movimiento : movimientos) {
						TotalPorPdiParcial = NumericUtils.bgAdd(TotalPorPdiParcial, movimiento.getImportePagado(), new BigDecimal[0]);
						List<CfdiImpuestoDto> impuestos = impuestosMap.get(movimiento.getCuentaIngresoId());
						// Stored peso amounts for the collection. The JSON is keyed by invoice id
						// as text, then by tax unique name. getJSONObject throws if any invoice in
						// the collection has no entry.
						JSONObject json = jsonCobro.getJSONObject(Integer.toString(movimiento.getCuentaIngresoId()));

						for (CfdiImpuestoDto impuesto : impuestos) {
							if (json.has(impuesto.getNombreUnico())) {
								BigDecimal IMPTO = json.getBigDecimal(impuesto.getNombreUnico());
								BigDecimal IMPTO2 = NumericUtils.safeBg(imptos1CasoMxn.get(impuesto.getNombreUnico()));
								imptos1CasoMxn.put(impuesto.getNombreUnico(), NumericUtils.bgAdd(IMPTO, IMPTO2, new BigDecimal[0]));

								// Unless retentions are excluded, the liability cancelled is the
								// paid amount plus the retained tax. Example: 1,000.00 paid with
								// 40.00 retained cancels 1,040.00.
								if (!EXCLUIR_RETENCIONES_DE_CANCELACION) {
									if ("Retension".equals(impuesto.getTipo())) {
										TotalPorPdiParcial = NumericUtils.bgAdd(TotalPorPdiParcial, IMPTO, new BigDecimal[0]);
									}
								}
							}
						}
					}

					// Case 1 posts a single liability line for all collections, and passes n
					// without incrementing it.
					UUAID = "CancelacionPasivo-@__Total__";
					PolizaMovimientoDto movimiento = ingresoMap.get(UUAID);
					if (movimiento == null) {
						movimiento = PolizaMovementBuilder.buildCobroAbono(movimientos1, cobro.getId(), cobro.getClienteId(), "@__Total__", n, folios.toString(), TotalPorPdiParcial, null);
						pasivoMovs.add(movimiento);
						ingresoMap.put(UUAID, movimiento);
					} else {
						PolizaMovementBuilder.applyCobroAbono(movimiento, movimientos1, cobro.getId(), cobro.getClienteId(), "@__Total__", folios.toString(), TotalPorPdiParcial);
					}

					for (String uuaId : tipos) {
						BigDecimal IMPTO = imptos1CasoMxn.get(uuaId);
						CfdiImpuestoDto impuesto = uIndex.get(uuaId);
						String impuestoName = PolizaMovementBuilder.describeTaxKind(impuesto.getSiglas(), impuesto.getTipo());
						UUAID = "CancelacionPasivo-@" + impuestoName;
						PolizaMovimientoDto movimiento2 = ingresoMap.get(UUAID);
						if (movimiento2 == null) {
							movimiento2 = PolizaMovementBuilder.buildCobroCargo(movimientos1, cobro.getId(), 0, "@" + impuestoName, n, folios.toString(), IMPTO, null);
							impuestosMovs.add(movimiento2);
							ingresoMap.put(UUAID, movimiento2);
						} else {
							PolizaMovementBuilder.applyCobroCargo(movimiento2, movimientos1, cobro.getId(), 0, "@" + impuestoName, folios.toString(), IMPTO);
						}
					}

					// With retentions kept out of the liability total, each retention gets its own
					// abono line in this section instead.
					if (EXCLUIR_RETENCIONES_DE_CANCELACION) {
						for (String uuaId : retenciones) {
							BigDecimal IMPTO = imptos1CasoMxn.get(uuaId);
							CfdiImpuestoDto impuesto = uIndex.get(uuaId);
							String impuestoName = PolizaMovementBuilder.describeTaxKind(impuesto.getSiglas(), impuesto.getTipo());
							UUAID = "CancelacionPasivo-@" + impuestoName;
							PolizaMovimientoDto movimiento2 = ingresoMap.get(UUAID);
							if (movimiento2 == null) {
								movimiento2 = PolizaMovementBuilder.buildCobroAbono(movimientos1, cobro.getId(), 0, "@" + impuestoName, n, folios.toString(), IMPTO, null);
								impuestosMovs.add(movimiento2);
								ingresoMap.put(UUAID, movimiento2);
							} else {
								PolizaMovementBuilder.applyCobroAbono(movimiento2, movimientos1, cobro.getId(), 0, "@" + impuestoName, folios.toString(), IMPTO);
							}
						}
					}
				} else {
					totalesCaso1 = new HashMap<>();
					imptos1CasoMxn = new HashMap<>();

					for (CuentaPorCobrarMovimientoDto movimiento : movimientos) {
						IngresoDto ingreso = ingresosMap.get(movimiento.getCuentaIngresoId());
						// Share of the invoice total covered by this payment, applied to every tax
						// of the invoice. Example: paying 580 of a 1,160 total is half, so an IVA
						// of 160 contributes 80 in invoice currency. At an invoice rate of 17.00
						// that is 1,360.00 pesos, with each step rounded.
						BigDecimal PAGADO_PORCENTAJE = NumericUtils.bgPercentOf(movimiento.getImportePagado(), ingreso.getTotal());
						// Holds an invoice-currency amount: the paid amount, plus the retained
						// taxes when they are not excluded.
						BigDecimal PAGADO_EN_MXN_POR_PORCENTAJE = movimiento.getImportePagado();
						List<CfdiImpuestoDto> impuestos = impuestosMap.get(movimiento.getCuentaIngresoId());

						for (CfdiImpuestoDto impuesto : impuestos) {
							// Zero-valued taxes are skipped, so they never get a key in either
							// total map. The later loops skip names without a key.
							if (NumericUtils.eqZero(impuesto.getValor())) {
								continue;
							}

							BigDecimal PAGADO_MONEDA_IMPTO = CurrencyUtils.redondear(NumericUtils.bgAmountOfPercent(impuesto.getValor(), PAGADO_PORCENTAJE));
							BigDecimal PAGADO_MXN_IMPTO = CurrencyUtils.redondear(NumericUtils.bgMuliply(PAGADO_MONEDA_IMPTO, ingreso.getTipoCambio()));
							BigDecimal OLD_PAGADO_MONEDA_IMPTO = NumericUtils.safeBg(totalesCaso1.get(impuesto.getNombreUnico()));
							totalesCaso1.put(impuesto.getNombreUnico(), NumericUtils.bgAdd(OLD_PAGADO_MONEDA_IMPTO, PAGADO_MONEDA_IMPTO, new BigDecimal[0]));
							BigDecimal OLD_PAGADO_MXN_IMPTO = NumericUtils.safeBg(imptos1CasoMxn.get(impuesto.getNombreUnico()));
							imptos1CasoMxn.put(impuesto.getNombreUnico(), NumericUtils.bgAdd(OLD_PAGADO_MXN_IMPTO, PAGADO_MXN_IMPTO, new BigDecimal[0]));

							if (!EXCLUIR_RETENCIONES_DE_CANCELACION) {
								if ("Retension".equals(impuesto.getTipo())) {
									PAGADO_EN_MXN_POR_PORCENTAJE = NumericUtils.bgAdd(PAGADO_EN_MXN_POR_PORCENTAJE, PAGADO_MONEDA_IMPTO, new BigDecimal[0]);
								}
							}
						}
						// TotalPorGanParcial sums in invoice currency. TotalPorPdiParcial converts
						// each movement at its own invoice's rate and sums in pesos.
						TotalPorGanParcial = NumericUtils.bgAdd(TotalPorGanParcial, PAGADO_EN_MXN_POR_PORCENTAJE, new BigDecimal[0]);
						TotalPorPdiParcial = NumericUtils.bgAdd(TotalPorPdiParcial, CurrencyUtils.redondear(NumericUtils.bgMuliply(PAGADO_EN_MXN_POR_PORCENTAJE, ingreso.getTipoCambio())), new BigDecimal[0]);
					}

					// With the flag set, one peso liability line is posted. Otherwise the
					// liability is posted in invoice currency, and a separate difference line
					// brings it to the peso figure.
					if (CANCELAR_POR_TOTAL_PASIVOS) {
						UUAID = "@__Total__";
						UUAID = "CancelacionPasivo-" + UUAID;
						PolizaMovimientoDto movimiento = ingresoMap.get(UUAID);
						if (movimiento == null) {
							movimiento = PolizaMovementBuilder.buildCobroAbono(movimientos1, cobro.getId(), cobro.getClienteId(), "@__Total__", ++n, folios.toString(), TotalPorPdiParcial, null);
							pasivoMovs.add(movimiento);
							ingresoMap.put(UUAID, movimiento);
						} else {
							PolizaMovementBuilder.applyCobroAbono(movimiento, movimientos1, cobro.getId(), cobro.getClienteId(), "@__Total__", folios.toString(), TotalPorPdiParcial);
						}
					} else {
						// One currency code is enough here, because the checks above leave a
						// single invoice currency per collection. An empty movement list throws on
						// get(0).
						UUAID = "@__Total__" + movimientos.get(0).getCuentaIngresoMoneda();
						UUAID = "CancelacionPasivo-" + UUAID;
						PolizaMovimientoDto movimiento = ingresoMap.get(UUAID);
						if (movimiento == null) {
							movimiento = PolizaMovementBuilder.buildCobroAbono(movimientos1, cobro.getId(), cobro.getClienteId(), "@__Total__" + movimientos.get(0).getCuentaIngresoMoneda(), ++n, folios.toString(), TotalPorGanParcial, null);
							pasivoMovs.add(movimiento);
							ingresoMap.put(UUAID, movimiento);
						} else {
							PolizaMovementBuilder.applyCobroAbono(movimiento, movimientos1, cobro.getId(), cobro.getClienteId(), "@__Total__" + movimientos.get(0).getCuentaIngresoMoneda(), folios.toString(), TotalPorGanParcial);
						}

						if (NumericUtils.eq(TotalPorGanParcial, TotalPorPdiParcial)) {
							// This continue belongs to the outer loop over collections. When the
							// invoice-currency total equals the peso total, nothing after this
							// point is posted for this collection: no tax lines and no payment
							// side.
							continue;
						}

						UUAID = "@__Diferencia__" + movimientos.get(0).getCuentaIngresoMoneda();
						UUAID = "CancelacionPasivo-" + UUAID;
						movimiento = ingresoMap.get(UUAID);
						if (movimiento == null) {
							// The difference is TotalPorPdiParcial minus TotalPorGanParcial: an
							// abono when the peso figure is larger, a cargo otherwise. Example:
							// 1,000.00 against 17,000.00 posts a 16,000.00 abono. A later
							// collection with the opposite sign is applied to the same line as a
							// cargo.
							if (NumericUtils.gt(TotalPorPdiParcial, TotalPorGanParcial)) {
								BigDecimal DIFERENCIA_PMXN = NumericUtils.bgDel(TotalPorPdiParcial, TotalPorGanParcial, new BigDecimal[0]);
								movimiento = PolizaMovementBuilder.buildCobroAbono(movimientos1, cobro.getId(), cobro.getClienteId(), "@__Diferencia__" + movimientos.get(0).getCuentaIngresoMoneda(), ++n, folios.toString(), DIFERENCIA_PMXN, null);
							} else {
								BigDecimal DIFERENCIA_PMXN = NumericUtils.bgDel(TotalPorGanParcial, TotalPorPdiParcial, new BigDecimal[0]);
								movimiento = PolizaMovementBuilder.buildCobroCargo(movimientos1, cobro.getId(), cobro.getClienteId(), "@__Diferencia__" + movimientos.get(0).getCuentaIngresoMoneda(), ++n, folios.toString(), DIFERENCIA_PMXN, null);
							}
							pasivoMovs.add(movimiento);
							ingresoMap.put(UUAID, movimiento);
						} else {
							if (NumericUtils.gt(TotalPorPdiParcial, TotalPorGanParcial)) {
								BigDecimal DIFERENCIA_PMXN = NumericUtils.bgDel(TotalPorPdiParcial, TotalPorGanParcial, new BigDecimal[0]);
								PolizaMovementBuilder.applyCobroAbono(movimiento, movimientos1, cobro.getId(), cobro.getClienteId(), "@__Diferencia__" + movimientos.get(0).getCuentaIngresoMoneda(), folios.toString(), DIFERENCIA_PMXN);
							} else {
								BigDecimal DIFERENCIA_PMXN = NumericUtils.bgDel(TotalPorGanParcial, TotalPorPdiParcial, new BigDecimal[0]);
								PolizaMovementBuilder.applyCobroCargo(movimiento, movimientos1, cobro.getId(), cobro.getClienteId(), "@__Diferencia__" + movimientos.get(0).getCuentaIngresoMoneda(), folios.toString(), DIFERENCIA_PMXN);
							}
						}
					}

					for (String uuaId : tipos) {
						if (!imptos1CasoMxn.containsKey(uuaId)) {
							continue;
						}
						BigDecimal IMPTO = imptos1CasoMxn.get(uuaId);
						// The '@' prefix keeps these liability-side tax keys apart from the
						// collection-side 'Impuestos-' keys further down, which carry no '@'. The
						// two sides therefore never merge into one line.
						String impuestoName = "@" + PolizaMovementBuilder.describeTax(uIndex.get(uuaId));
						UUAID = "Impuestos-" + impuestoName;
						PolizaMovimientoDto movimiento = ingresoMap.get(UUAID);
						if (movimiento == null) {
							movimiento = PolizaMovementBuilder.buildCobroCargo(movimientos1, cobro.getId(), 0, impuestoName, ++n, folios.toString(), IMPTO, null);
							impuestosMovs.add(movimiento);
							ingresoMap.put(UUAID, movimiento);
						} else {
							PolizaMovementBuilder.applyCobroCargo(movimiento, movimientos1, cobro.getId(), 0, impuestoName, folios.toString(), IMPTO);
						}
					}

					if (EXCLUIR_RETENCIONES_DE_CANCELACION) {
						for (String uuaId : retenciones) {
							if (!imptos1CasoMxn.containsKey(uuaId)) {
								continue;
							}
							BigDecimal IMPTO = imptos1CasoMxn.get(uuaId);
							String impuestoName = "@" + PolizaMovementBuilder.describeTax(uIndex.get(uuaId));
							UUAID = "Impuestos-" + impuestoName;
							PolizaMovimientoDto movimiento = ingresoMap.get(UUAID);
							if (movimiento == null) {
								movimiento = PolizaMovementBuilder.buildCobroAbono(movimientos1, cobro.getId(), 0, impuestoName, ++n, folios.toString(), IMPTO, null);
								impuestosMovs.add(movimiento);
								ingresoMap.put(UUAID, movimiento);
							} else {
								PolizaMovementBuilder.applyCobroAbono(movimiento, movimientos1, cobro.getId(), 0, impuestoName, folios.toString(), IMPTO);
							}
						}
					}
				}

				// Cases 1 and 2 are paid in pesos, so the payment side uses the collection amount
				// as is. Case 3 below converts at the collection's rate.
				if (TIPO_CASO == 1 || TIPO_CASO == 2) {
					BigDecimal TOTAL_PERDIDA_CAMBIARIA = NumericUtils.ZERO;
					BigDecimal TOTAL_GANANCIA_CAMBIARIA = NumericUtils.ZERO;
					if (TIPO_CASO == 2) {
						// Case 2 result per movement: the paid foreign amount at the invoice rate
						// versus the pesos actually collected. Example: 100.00 at 17.00 is
						// 1,700.00, and collecting 1,750.00 gives a 50.00 gain. Equal amounts add
						// to neither total.
						for (CuentaPorCobrarMovimientoDto movimiento : movimientos) {
							IngresoDto ingreso = ingresosMap.get(movimiento.getCuentaIngresoId());
							BigDecimal IMPORTE_PAGADO_MXN = CurrencyUtils.redondear(NumericUtils.bgMuliply(movimiento.getImportePagado(), ingreso.getTipoCambio()));
							BigDecimal IMPORTE_CBRO_MXN = movimiento.getCobroRealizadoMonto();
							if (NumericUtils.gt(IMPORTE_CBRO_MXN, IMPORTE_PAGADO_MXN)) {
								TOTAL_GANANCIA_CAMBIARIA = NumericUtils.bgAdd(TOTAL_GANANCIA_CAMBIARIA, NumericUtils.bgDel(IMPORTE_CBRO_MXN, IMPORTE_PAGADO_MXN, new BigDecimal[0]), new BigDecimal[0]);
								continue;
							}
							if (NumericUtils.gt(IMPORTE_PAGADO_MXN, IMPORTE_CBRO_MXN)) {
								TOTAL_PERDIDA_CAMBIARIA = NumericUtils.bgAdd(TOTAL_PERDIDA_CAMBIARIA, NumericUtils.bgDel(IMPORTE_PAGADO_MXN, IMPORTE_CBRO_MXN, new BigDecimal[0]), new BigDecimal[0]);
							}
						}
					}
					for (String uuaId : tipos) {
						BigDecimal IMPTO = imptos1CasoMxn.get(uuaId);
						String impuestoName = PolizaMovementBuilder.describeTax(uIndex.get(uuaId));
						UUAID = "Impuestos-" + impuestoName;
						PolizaMovimientoDto movimiento = ingresoMap.get(UUAID);
						if (movimiento == null) {
							movimiento = PolizaMovementBuilder.buildCobroAbono(movimientos2, cobro.getId(), 0, impuestoName, ++n, folios.toString(), IMPTO, "Doble clic para asignar cuenta de " + impuestoName + " cobrado");
							impuesto2Movs.add(movimiento);
							ingresoMap.put(UUAID, movimiento);
						} else {
							PolizaMovementBuilder.applyCobroAbono(movimiento, movimientos1, cobro.getId(), 0, impuestoName, folios.toString(), IMPTO);
						}
					}
					for (String uuaId : retenciones) {
						BigDecimal IMPTO = imptos1CasoMxn.get(uuaId);
						String impuestoName = PolizaMovementBuilder.describeTax(uIndex.get(uuaId));
						UUAID = "Impuestos-" + impuestoName;
						PolizaMovimientoDto movimiento = ingresoMap.get(UUAID);
						if (movimiento == null) {
							movimiento = PolizaMovementBuilder.buildCobroCargo(movimientos2, cobro.getId(), 0, impuestoName, ++n, folios.toString(), IMPTO, "Doble clic para asignar cuenta de " + impuestoName + " a Favor");
							impuesto2Movs.add(movimiento);
							ingresoMap.put(UUAID, movimiento);
						} else {
							PolizaMovementBuilder.applyCobroCargo(movimiento, movimientos1, cobro.getId(), 0, impuestoName, folios.toString(), IMPTO);
						}
					}
					// Only the first two characters of the payment form are looked up; an unknown
					// code falls back to the default form.
					NamedDescription formaPago = CatalogConstants.FormaPagoCatalog.find(StringUtils.substring(cobro.getFormaPago(), 0, 2));
					if (formaPago == null) {
						formaPago = CatalogConstants.FORMA_PAGO_POR_DEFECTO;
					}
					// The account key carries the receiving account when there is one, but the map
					// key below does not. Every collection in the poliza therefore lands on the
					// single 'Venta-__Total__' line, which was created with the first collection's
					// account key.
					String cuentaTotal = "__Total__" + formaPago.getName();
					boolean CUENTA_RECEPTOR_PRESENT = false;
					if (StringUtils.isNotBlank(cobro.getCuentaReceptorCuenta())) {
						cuentaTotal += "__" + cobro.getCuentaReceptorCuenta();
						CUENTA_RECEPTOR_PRESENT = true;
					}
					BigDecimal TOTAL_PAGADO2 = cobro.getMonto();
					// For factoring, the bank receives the collected amount less the factor's
					// egreso total. Example: 10,000.00 collected with a 580.00 egreso debits
					// 9,420.00.
					if ("Factoraje".equals(cobro.getTipoDocumento())) {
						TOTAL_PAGADO2 = NumericUtils.bgDel(TOTAL_PAGADO2, egreso.getTotal(), new BigDecimal[0]);
					}
					UUAID = "Venta-__Total__";
					PolizaMovimientoDto movimiento = ingresoMap.get(UUAID);
					if (movimiento == null) {
						movimiento = PolizaMovementBuilder.buildCobroCargo(movimientos2, cobro.getId(), 0, cuentaTotal, ++n, folios.toString(), TOTAL_PAGADO2, "Doble clic para asignar cuenta de " + formaPago.getDescription() + (CUENTA_RECEPTOR_PRESENT ? (" " + cobro.getCuentaEmisorCuenta()) : ""));
						total2Movs.add(movimiento);
						ingresoMap.put(UUAID, movimiento);
					} else {
						PolizaMovementBuilder.applyCobroCargo(movimiento, movimientos2, cobro.getId(), 0, cuentaTotal, folios.toString(), TOTAL_PAGADO2);
					}
					if (NumericUtils.gtZero(TOTAL_GANANCIA_CAMBIARIA)) {
						String cuentaGanancia = "__Total___" + cobro.getMoneda() + "_GAN";
						UUAID = "Venta-" + cuentaGanancia;
						movimiento = ingresoMap.get(UUAID);
						if (movimiento == null) {
							movimiento = PolizaMovementBuilder.buildCobroAbono(movimientos2, cobro.getId(), 0, cuentaGanancia, ++n, folios.toString(), TOTAL_GANANCIA_CAMBIARIA, "Doble clic para asignar cuenta de Ganancia Cambiaria en " + cobro.getMoneda());
							total2Movs.add(movimiento);
							ingresoMap.put(UUAID, movimiento);
						} else {
							PolizaMovementBuilder.applyCobroAbono(movimiento, movimientos2, cobro.getId(), 0, cuentaGanancia, folios.toString(), TOTAL_GANANCIA_CAMBIARIA);
						}
					}
					if (NumericUtils.gtZero(TOTAL_PERDIDA_CAMBIARIA)) {
						String cuentaPerdida = "__Total___" + cobro.getMoneda() + "_PER";
						UUAID = "Venta-" + cuentaPerdida;
						movimiento = ingresoMap.get(UUAID);
						if (movimiento == null) {
							movimiento = PolizaMovementBuilder.buildCobroCargo(movimientos2, cobro.getId(), 0, cuentaPerdida, ++n, folios.toString(), TOTAL_PERDIDA_CAMBIARIA, "Doble clic para asignar cuenta de Perdida Cambiaria en " + cobro.getMoneda());
							total2Movs.add(movimiento);
							ingresoMap.put(UUAID, movimiento);
						} else {
							PolizaMovementBuilder.applyCobroCargo(movimiento, movimientos2, cobro.getId(), 0, cuentaPerdida, folios.toString(), TOTAL_PERDIDA_CAMBIARIA);
						}
					}
					if ("Factoraje".equals(cobro.getTipoDocumento())) {
						// The factoring expense is the egreso subtotal less its discount, kept in
						// the payment currency. Each positive egreso tax gets its own cargo line.
						BigDecimal GASTO_FACTORAJE = CurrencyUtils.restar(egreso.getSubtotal(), egreso.getDescuento());
						String ID_GASTO_FACTORAJE = CurrencyUtils.describeEgreso(egreso);
						// A factoring egreso with retained taxes aborts the whole poliza. The
						// check runs after the bank and exchange lines are already in the maps,
						// but the exception discards everything.
						for (CfdiImpuestoDto impuesto : impuestosEgreso) {
							if ("Retension".equals(impuesto.getTipo())) {
								throw new RuntimeException("El factor desglosó impuestos retenidos, lo cual probablemente es incorrecto, contacte con BelnoVio para una aclaración/corrección");
							}
						}
						UUAID = "__Total__Factoraje";
						String UUID2 = "Gasto-" + UUAID;
						PolizaMovimientoDto movimiento3 = ingresoMap.get(UUID2);
						if (movimiento3 == null) {
							movimiento3 = PolizaMovementBuilder.buildCobroCargo(movimientos2, cobro.getId(), cobro.getClienteId(), UUAID, ++n, ID_GASTO_FACTORAJE, GASTO_FACTORAJE, "Doble clic para asignar cuenta del gasto financiero por factoraje");
							total2Movs.add(movimiento3);
							ingresoMap.put(UUID2, movimiento3);
						} else {
							PolizaMovementBuilder.applyCobroCargo(movimiento3, movimientos2, cobro.getId(), cobro.getClienteId(), UUAID, ID_GASTO_FACTORAJE, GASTO_FACTORAJE);
						}
						for (CfdiImpuestoDto impuesto : impuestosEgreso) {
							if (!NumericUtils.gtZero(impuesto.getValor())) {
								continue;
							}
							String nombreCorto = PolizaMovementBuilder.describeTaxKind(impuesto.getSiglas(), impuesto.getTipo());
							nombreCorto += "__Factoraje";
							String UUID2b = "Gasto-" + nombreCorto;
							PolizaMovimientoDto movimiento3b = ingresoMap.get(UUID2b);
							if (movimiento3b == null) {
								movimiento3b = PolizaMovementBuilder.buildCobroCargo(movimientos2, cobro.getId(), 0, nombreCorto, ++n, ID_GASTO_FACTORAJE, impuesto.getValor(), "Doble clic para asignar cuenta del " + nombreCorto + " pagado");
								total2Movs.add(movimiento3b);
								ingresoMap.put(UUID2b, movimiento3b);
							} else {
								PolizaMovementBuilder.applyCobroCargo(movimiento3b, movimientos2, cobro.getId(), 0, nombreCorto, ID_GASTO_FACTORAJE, impuesto.getValor());
							}
						}
					}
				} else {
					BigDecimal TOTAL_PERDIDA_CAMBIARIA = NumericUtils.ZERO;
					BigDecimal TOTAL_GANANCIA_CAMBIARIA = NumericUtils.ZERO;

					for (CuentaPorCobrarMovimientoDto movimiento : movimientos) {
						IngresoDto ingreso = ingresosMap.get(movimiento.getCuentaIngresoId());
						// Case 3 measures the exchange result only on the paid share of the base
						// (subtotal less discount), valued at the invoice rate and at the payment
						// rate. Example: half of a 1,000.00 base is 500.00; at 17.00 that is
						// 8,500.00 and at 17.50 it is 8,750.00, a 250.00 gain.
						BigDecimal PAGADO_POR_PORCENTAJE = NumericUtils.bgPercentOf(movimiento.getImportePagado(), ingreso.getTotal());
						BigDecimal BASE_PAGADA = CurrencyUtils.redondear(NumericUtils.bgAmountOfPercent(CurrencyUtils.restar(ingreso.getSubtotal(), ingreso.getDescuento()), PAGADO_POR_PORCENTAJE));
						BigDecimal IMPORTE_TOTAL_PAGADO_MXN = CurrencyUtils.redondear(NumericUtils.bgMuliply(BASE_PAGADA, ingreso.getTipoCambio()));
						BigDecimal IMPORTE_CBRO_MXN = CurrencyUtils.redondear(NumericUtils.bgMuliply(BASE_PAGADA, cobro.getTipoCambio()));
						if (NumericUtils.gt(IMPORTE_CBRO_MXN, IMPORTE_TOTAL_PAGADO_MXN)) {
							TOTAL_GANANCIA_CAMBIARIA = NumericUtils.bgAdd(TOTAL_GANANCIA_CAMBIARIA, NumericUtils.bgDel(IMPORTE_CBRO_MXN, IMPORTE_TOTAL_PAGADO_MXN, new BigDecimal[0]), new BigDecimal[0]);
							continue;
						}
						if (NumericUtils.gt(IMPORTE_TOTAL_PAGADO_MXN, IMPORTE_CBRO_MXN)) {
							TOTAL_PERDIDA_CAMBIARIA = NumericUtils.bgAdd(TOTAL_PERDIDA_CAMBIARIA, NumericUtils.bgDel(IMPORTE_TOTAL_PAGADO_MXN, IMPORTE_CBRO_MXN, new BigDecimal[0]), new BigDecimal[0]);
						}
					}
					for (String iD : tipos) {
						if (!totalesCaso1.containsKey(iD)) {
							continue;
						}
						// Case 3 converts the invoice-currency tax totals at the collection's
						// exchange rate, not the invoice's.
						BigDecimal IMPTO = CurrencyUtils.redondear(NumericUtils.bgMuliply(totalesCaso1.get(iD), cobro.getTipoCambio()));

						String nombreCorto = PolizaMovementBuilder.describeTax(uIndex.get(iD));
						String uuaId = "Impuestos-" + nombreCorto;
						PolizaMovimientoDto movimiento = ingresoMap.get(uuaId);
						if (movimiento == null) {
							movimiento = PolizaMovementBuilder.buildCobroAbono(movimientos2, cobro.getId(), 0, nombreCorto, ++n, folios.toString(), IMPTO, "Doble clic para asignar cuenta de " + nombreCorto + " cobrado");
							impuesto2Movs.add(movimiento);
							ingresoMap.put(uuaId, movimiento);
						} else {
							PolizaMovementBuilder.applyCobroAbono(movimiento, movimientos1, cobro.getId(), 0, nombreCorto, folios.toString(), IMPTO);
						}
					}
					for (String iD : retenciones) {
						if (!totalesCaso1.containsKey(iD)) {
							continue;
						}
						BigDecimal IMPTO = CurrencyUtils.redondear(NumericUtils.bgMuliply(totalesCaso1.get(iD), cobro.getTipoCambio()));

						String nombreCorto = PolizaMovementBuilder.describeTax(uIndex.get(iD));
						String uuaId = "Impuestos-" + nombreCorto;
						PolizaMovimientoDto movimiento = ingresoMap.get(uuaId);
						if (movimiento == null) {
							movimiento = PolizaMovementBuilder.buildCobroCargo(movimientos2, cobro.getId(), 0, nombreCorto, ++n, folios.toString(), IMPTO, "Doble clic para asignar cuenta de " + nombreCorto + " a Favor");
							impuesto2Movs.add(movimiento);
							ingresoMap.put(uuaId, movimiento);
						} else {
							PolizaMovementBuilder.applyCobroCargo(movimiento, movimientos1, cobro.getId(), 0, nombreCorto, folios.toString(), IMPTO);
						}
					}
					NamedDescription formaPago = CatalogConstants.FormaPagoCatalog.find(StringUtils.substring(cobro.getFormaPago(), 0, 2));
					if (formaPago == null) {
						formaPago = CatalogConstants.FORMA_PAGO_POR_DEFECTO;
					}
					String cuentaTotal = "__Total__" + formaPago.getName();
					boolean CUENTA_RECEPTOR_PRESENT = false;
					if (StringUtils.isNotBlank(cobro.getCuentaReceptorCuenta())) {
						cuentaTotal += "__" + cobro.getCuentaReceptorCuenta();
						CUENTA_RECEPTOR_PRESENT = true;
					}
					// montoMxn is already in pesos. Factoring deducts the egreso total, converted
					// at the egreso's own rate.
					BigDecimal TOTAL_PAGADO_MXN = cobro.getMontoMxn();
					if ("Factoraje".equals(cobro.getTipoDocumento())) {
						TOTAL_PAGADO_MXN = NumericUtils.bgDel(TOTAL_PAGADO_MXN, CurrencyUtils.redondear(NumericUtils.bgMuliply(egreso.getTotal(), egreso.getTipoCambio())), new BigDecimal[0]);
					}
					UUAID = "Venta-__Total__";
					PolizaMovimientoDto movimiento = ingresoMap.get(UUAID);
					if (movimiento == null) {
						movimiento = PolizaMovementBuilder.buildCobroCargo(movimientos2, cobro.getId(), 0, cuentaTotal, ++n, folios.toString(), TOTAL_PAGADO_MXN, "Doble clic para asignar cuenta de " + formaPago.getDescription() + (CUENTA_RECEPTOR_PRESENT ? (" " + cobro.getCuentaEmisorCuenta()) : ""));
						total2Movs.add(movimiento);
						ingresoMap.put(UUAID, movimiento);
					} else {
						PolizaMovementBuilder.applyCobroCargo(movimiento, movimientos2, cobro.getId(), 0, cuentaTotal, folios.toString(), TOTAL_PAGADO_MXN);
					}
					if (NumericUtils.gtZero(TOTAL_GANANCIA_CAMBIARIA)) {
						String cuentaGanancia = "__Total___" + cobro.getMoneda() + "_GAN";
						UUAID = "Venta-" + cuentaGanancia;
						movimiento = ingresoMap.get(UUAID);
						if (movimiento == null) {
							movimiento = PolizaMovementBuilder.buildCobroAbono(movimientos2, cobro.getId(), 0, cuentaGanancia, ++n, folios.toString(), TOTAL_GANANCIA_CAMBIARIA, "Doble clic para asignar cuenta de Ganancia Cambiaria en " + cobro.getMoneda());
							total2Movs.add(movimiento);
							ingresoMap.put(UUAID, movimiento);
						} else {
							PolizaMovementBuilder.applyCobroAbono(movimiento, movimientos2, cobro.getId(), 0, cuentaGanancia, folios.toString(), TOTAL_GANANCIA_CAMBIARIA);
						}
					}
					if (NumericUtils.gtZero(TOTAL_PERDIDA_CAMBIARIA)) {
						String cuentaPerdida = "__Total___" + cobro.getMoneda() + "_PER";
						UUAID = "Venta-" + cuentaPerdida;
						movimiento = ingresoMap.get(UUAID);
						if (movimiento == null) {
							movimiento = PolizaMovementBuilder.buildCobroCargo(movimientos2, cobro.getId(), 0, cuentaPerdida, ++n, folios.toString(), TOTAL_PERDIDA_CAMBIARIA, "Doble clic para asignar cuenta de Perdida Cambiaria en " + cobro.getMoneda());
							total2Movs.add(movimiento);
							ingresoMap.put(UUAID, movimiento);
						} else {
							PolizaMovementBuilder.applyCobroCargo(movimiento, movimientos2, cobro.getId(), 0, cuentaPerdida, folios.toString(), TOTAL_PERDIDA_CAMBIARIA);
						}
					}
					if ("Factoraje".equals(cobro.getTipoDocumento())) {
						// The expense and its taxes are converted at the egreso exchange rate.
						BigDecimal GASTO_FACTORAJE_MXN = CurrencyUtils.redondear(NumericUtils.bgMuliply(CurrencyUtils.restar(egreso.getSubtotal(), egreso.getDescuento()), egreso.getTipoCambio()));
						String ID_GASTO_FACTORAJE = CurrencyUtils.describeEgreso(egreso);
						for (CfdiImpuestoDto impuesto : impuestosEgreso) {
							if ("Retension".equals(impuesto.getTipo())) {
								throw new RuntimeException("El factor desglosó impuestos retenidos, lo cual probablemente es incorrecto, contacte con BelnoVio para una aclaración/corrección");
							}
						}
						UUAID = "__Total__Factoraje";
						String UUID2 = "Gasto-" + UUAID;
						PolizaMovimientoDto movimiento3 = ingresoMap.get(UUID2);
						if (movimiento3 == null) {
							movimiento3 = PolizaMovementBuilder.buildCobroCargo(movimientos2, cobro.getId(), cobro.getClienteId(), UUAID, ++n, ID_GASTO_FACTORAJE, GASTO_FACTORAJE_MXN, "Doble clic para asignar cuenta del gasto financiero por factoraje");
							total2Movs.add(movimiento3);
							ingresoMap.put(UUID2, movimiento3);
						} else {
							PolizaMovementBuilder.applyCobroCargo(movimiento3, movimientos2, cobro.getId(), cobro.getClienteId(), UUAID, ID_GASTO_FACTORAJE, GASTO_FACTORAJE_MXN);
						}
						for (CfdiImpuestoDto impuesto : impuestosEgreso) {
							if (!NumericUtils.gtZero(impuesto.getValor())) {
								continue;
							}
							BigDecimal GASTO_FACTORAJE_MXN_IMPUESTO = CurrencyUtils.redondear(NumericUtils.bgMuliply(impuesto.getValor(), egreso.getTipoCambio()));
							String impuestoName = PolizaMovementBuilder.describeTaxKind(impuesto.getSiglas(), impuesto.getTipo());
							impuestoName += "__Factoraje";
							UUID2 = "Gasto-" + impuestoName;
							PolizaMovimientoDto movimiento3b = ingresoMap.get(UUID2);
							if (movimiento3b == null) {
								movimiento3b = PolizaMovementBuilder.buildCobroCargo(movimientos2, cobro.getId(), 0, impuestoName, ++n, ID_GASTO_FACTORAJE, GASTO_FACTORAJE_MXN_IMPUESTO, "Doble clic para asignar cuenta del " + impuestoName + " pagado");
								total2Movs.add(movimiento3b);
								ingresoMap.put(UUID2, movimiento3b);
							} else {
								PolizaMovementBuilder.applyCobroCargo(movimiento3b, movimientos2, cobro.getId(), 0, impuestoName, ID_GASTO_FACTORAJE, GASTO_FACTORAJE_MXN_IMPUESTO);
							}
						}
					}
				}

				// CxC and factoring collections are fully posted above; skip the direct-income
				// path.
				continue;
			}

			IngresoDto ingreso = null;
			List<CfdiImpuestoDto> cfdiImpuestos = null;

			if ("CfdiEmitido".equals(cobro.getTipoDocumento())) {
				ingreso = getEmpresaService().getIngreso(FilterBuilder.filterById(cobro.getIngresoId()));
				cfdiImpuestos = ImpuestosParser.groupIngresoTaxesById(ingreso.getImpuestos());
			} else {
				// Collections without a CFDI get zero-valued IVA traslados at the general and
				// border rates. This way, amounts stored under those names in the bases still get
				// tax lines.
				cfdiImpuestos = new ArrayList<>();
				String iva16U = CurrencyUtils.buildNombreUnico("Traslado", "IVA", MonthNames.IVA_TASA_GENERAL);
				String iva8U = CurrencyUtils.buildNombreUnico("Traslado", "IVA", MonthNames.IVA_TASA_FRONTERIZA);
				cfdiImpuestos.add(new CfdiImpuestoDto(iva16U, null, "IVA", "Traslado", 1, MonthNames.IVA_TASA_GENERAL, false, NumericUtils.ZERO));
				cfdiImpuestos.add(new CfdiImpuestoDto(iva8U, null, "IVA", "Traslado", 2, MonthNames.IVA_TASA_FRONTERIZA, false, NumericUtils.ZERO));
			}

			Map<String, CfdiImpuestoDto> uMap = new HashMap<>();
			List<CfdiImpuestoDto> traslados = new ArrayList<>();
			List<CfdiImpuestoDto> retenciones = new ArrayList<>();
			// The first occurrence of each unique name wins, so a repeated name never yields a
			// second line.
			for (CfdiImpuestoDto impuesto : cfdiImpuestos) {
				if (uMap.containsKey(impuesto.getNombreUnico())) {
					continue;
				}
				uMap.put(impuesto.getNombreUnico(), impuesto);
				if ("Traslado".equals(impuesto.getTipo())) {
					traslados.add(impuesto);
					continue;
				}
				if ("Retension".equals(impuesto.getTipo())) {
					retenciones.add(impuesto);
				}
			}

			Map movimientos2 = PolizaMovementBuilder.indexRelationsByPerson(getEmpresaService().findRelacionesCuenta(
					FilterFactory.toList(
							FilterFactory.or(
									FilterFactory.eq("e.persona_id", cobro.getClienteId()),
									FilterFactory.isNul("e.persona_id")
							),
							FilterFactory.eq("e.tipopoliza", Integer.valueOf(1)),
							FilterFactory.eq("e.agrupacion", "cobro")
					),
					null,
					-1, -1));

			String conceptoIngreso = ingreso != null ? CurrencyUtils.describeIngreso(ingreso) : cobro.getConcepto();

			String key;
			PolizaMovimientoDto posting;

			// Bases, discounts and taxes come from the collection's stored peso amounts, not from
			// the invoice.
			BasesImpuestos bases = ImpuestosParser.parseBasesImpuestos(cobro.getImpuestosMxn());

			// Each base and discount is posted only when above zero; zero or negative amounts get
			// no line.
			if (NumericUtils.gtZero(bases.baseIvaGral)) {
				key = "Venta-__Subtotal__";
				posting = ingresoMap.get(key);
				if (posting == null) {
					posting = PolizaMovementBuilder.buildCobroAbono(movimientos2,
							cobro.getId(), cobro.getClienteId(), "__Subtotal__", ++n, conceptoIngreso, bases.baseIvaGral, "Doble clic para asignar cuenta de Ingresos a la Tasa General");
					ingresoMovs.add(posting);
					ingresoMap.put(key, posting);
				} else {
					PolizaMovementBuilder.applyCobroAbono(posting, movimientos2, cobro.getId(), cobro.getClienteId(), "__Subtotal__", conceptoIngreso, bases.baseIvaGral);
				}
			}

			if (NumericUtils.gtZero(bases.baseIvaZfn)) {
				key = "Venta-__Subtotal__Zfn";
				posting = ingresoMap.get(key);
				if (posting == null) {
					posting = PolizaMovementBuilder.buildCobroAbono(movimientos2,
							cobro.getId(), cobro.getClienteId(), "__Subtotal__Zfn", ++n, conceptoIngreso, bases.baseIvaZfn, "Doble clic para asignar cuenta de Ingresos en la Zona Fronteriza");
					ingresoMovs.add(posting);
					ingresoMap.put(key, posting);
				} else {
					PolizaMovementBuilder.applyCobroAbono(posting, movimientos2, cobro.getId(), cobro.getClienteId(), "__Subtotal__Zfn", conceptoIngreso, bases.baseIvaZfn);
				}
			}

			if (NumericUtils.gtZero(bases.baseIvaCero)) {
				key = "Venta-__Subtotal__Cero";
				posting = ingresoMap.get(key);
				if (posting == null) {
					posting = PolizaMovementBuilder.buildCobroAbono(movimientos2,
							cobro.getId(), cobro.getClienteId(), "__Subtotal__Cero", ++n, conceptoIngreso, bases.baseIvaCero, "Doble clic para asignar cuenta de Ingresos a la Tasa Cero");
					ingresoMovs.add(posting);
					ingresoMap.put(key, posting);
				} else {
					PolizaMovementBuilder.applyCobroAbono(posting, movimientos2, cobro.getId(), cobro.getClienteId(), "__Subtotal__Cero", conceptoIngreso, bases.baseIvaCero);
				}
			}

			if (NumericUtils.gtZero(bases.baseIvaExento)) {
				key = "Venta-__Subtotal__Exento";
				posting = ingresoMap.get(key);
				if (posting == null) {
					posting = PolizaMovementBuilder.buildCobroAbono(movimientos2,
							cobro.getId(), cobro.getClienteId(), "__Subtotal__Exento", ++n, conceptoIngreso, bases.baseIvaExento, "Doble clic para asignar cuenta de Ingresos Exentos");
					ingresoMovs.add(posting);
					ingresoMap.put(key, posting);
				} else {
					PolizaMovementBuilder.applyCobroAbono(posting, movimientos2, cobro.getId(), cobro.getClienteId(), "__Subtotal__Exento", conceptoIngreso, bases.baseIvaExento);
				}
			}

			if (NumericUtils.gtZero(bases.descIvaGral)) {
				key = "Venta-__Descuento__";
				posting = ingresoMap.get(key);
				if (posting == null) {
					posting = PolizaMovementBuilder.buildCobroCargo(movimientos2,
							cobro.getId(), cobro.getClienteId(), "__Descuento__", ++n, conceptoIngreso, bases.descIvaGral, "Doble clic para asignar cuenta de Descuentos a la Tasa General");
					ingresoMovs.add(posting);
					ingresoMap.put(key, posting);
				} else {
					PolizaMovementBuilder.applyCobroCargo(posting, movimientos2, cobro.getId(), cobro.getClienteId(), "__Descuento__", conceptoIngreso, bases.descIvaGral);
				}
			}

			if (NumericUtils.gtZero(bases.descIvaZfn)) {
				key = "Venta-__Descuento__Zfn";
				posting = ingresoMap.get(key);
				if (posting == null) {
					posting = PolizaMovementBuilder.buildCobroCargo(movimientos2,
							cobro.getId(), cobro.getClienteId(), "__Descuento__Zfn", ++n, conceptoIngreso, bases.descIvaZfn, "Doble clic para asignar cuenta de Descuentos en la Zona Fronteriza");
					ingresoMovs.add(posting);
					ingresoMap.put(key, posting);
				} else {
					PolizaMovementBuilder.applyCobroCargo(posting, movimientos2, cobro.getId(), cobro.getClienteId(), "__Descuento__Zfn", conceptoIngreso, bases.descIvaZfn);
				}
			}

			if (NumericUtils.gtZero(bases.descIvaCero)) {
				key = "Venta-__Descuento__Cero";
				posting = ingresoMap.get(key);
				if (posting == null) {
					posting = PolizaMovementBuilder.buildCobroCargo(movimientos2,
							cobro.getId(), cobro.getClienteId(), "__Descuento__Cero", ++n, conceptoIngreso, bases.descIvaCero, "Doble clic para asignar cuenta de Descuentos a la Tasa Cero");
					ingresoMovs.add(posting);
					ingresoMap.put(key, posting);
				} else {
					PolizaMovementBuilder.applyCobroCargo(posting, movimientos2, cobro.getId(), cobro.getClienteId(), "__Descuento__Cero", conceptoIngreso, bases.descIvaCero);
				}
			}

			if (NumericUtils.gtZero(bases.descIvaExento)) {
				key = "Venta-__Descuento__Exento";
				posting = ingresoMap.get(key);
				if (posting == null) {
					posting = PolizaMovementBuilder.buildCobroCargo(movimientos2,
							cobro.getId(), cobro.getClienteId(), "__Descuento__Exento", ++n, conceptoIngreso, bases.descIvaExento, "Doble clic para asignar cuenta de Descuentos Exentos");
					ingresoMovs.add(posting);
					ingresoMap.put(key, posting);
				} else {
					PolizaMovementBuilder.applyCobroCargo(posting, movimientos2, cobro.getId(), cobro.getClienteId(), "__Descuento__Exento", conceptoIngreso, bases.descIvaExento);
				}
			}

			// Expected total = bases - discounts + traslados - retentions. Example: a 1,000.00
			// base with 160.00 IVA and a 106.67 retention gives 1,053.33.
			BigDecimal totalCfdi = CurrencyUtils.sumar(NumericUtils.ZERO, new BigDecimal[]{
					bases.baseIvaGral, bases.baseIvaZfn,
					bases.baseIvaCero, bases.baseIvaExento});
			totalCfdi = CurrencyUtils.restar(totalCfdi, bases.descIvaGral, bases.descIvaZfn,
					bases.descIvaCero, bases.descIvaExento);
			totalCfdi = traslados.stream().map(t -> bases.impuestosMap.getOrDefault(t.getNombreUnico(), NumericUtils.ZERO))
					.reduce(totalCfdi, (lft, rgt) -> NumericUtils.bgAdd(lft, rgt));
			totalCfdi = retenciones.stream().map(t -> bases.impuestosMap.getOrDefault(t.getNombreUnico(), NumericUtils.ZERO))
					.reduce(totalCfdi, (lft, rgt) -> NumericUtils.bgDel(lft, rgt));

			// Only an amount collected above that total is posted, as income. A shortfall posts
			// nothing.
			if (NumericUtils.gt(cobro.getMontoMxn(), totalCfdi)) {
				BigDecimal faltante = NumericUtils.bgDel(cobro.getMontoMxn(), totalCfdi);
				key = "Venta-__Diferencia__";
				posting = ingresoMap.get(key);
				if (posting == null) {
					posting = PolizaMovementBuilder.buildCobroAbono(movimientos2,
							cobro.getId(), cobro.getClienteId(), "__Subtotal__Exedente", ++n, conceptoIngreso, faltante, "Doble clic para asignar cuenta para Ingresos en Exceso");
					ingresoMovs.add(posting);
					ingresoMap.put(key, posting);
				} else {
					PolizaMovementBuilder.applyPagoCargo(posting, movimientos2, cobro.getId(), 0, "__Diferencia__", conceptoIngreso, faltante);
				}
			}

			for (CfdiImpuestoDto iva : traslados) {
				BigDecimal traslado = bases.impuestosMap.getOrDefault(iva.getNombreUnico(), NumericUtils.ZERO);
				if (!NumericUtils.gtZero(traslado)) {
					continue;
				}
				String nombreCorto = PolizaMovementBuilder.describeTaxKind(iva.getSiglas(), iva.getTipo());
				key = "Impuestos-" + nombreCorto;
				posting = ingresoMap.get(key);
				if (posting == null) {
					posting = PolizaMovementBuilder.buildCobroAbono(movimientos2,
							cobro.getId(), 0, nombreCorto, n, conceptoIngreso, traslado, "Doble clic para asignar cuenta de " + nombreCorto + " Cobrado");
					impuesto2Movs.add(posting);
					ingresoMap.put(key, posting);
				} else {
					PolizaMovementBuilder.applyCobroAbono(posting, movimientos2, cobro.getId(), 0, nombreCorto, conceptoIngreso, traslado);
				}
			}

			for (CfdiImpuestoDto iva : retenciones) {
				BigDecimal traslado = bases.impuestosMap.getOrDefault(iva.getNombreUnico(), NumericUtils.ZERO);
				if (!NumericUtils.gtZero(traslado)) {
					continue;
				}
				String nombreCorto = PolizaMovementBuilder.describeTaxKind(iva.getSiglas(), iva.getTipo());
				key = "Impuestos-" + nombreCorto;
				posting = ingresoMap.get(key);
				if (posting == null) {
					posting = PolizaMovementBuilder.buildCobroCargo(movimientos2,
							cobro.getId(), 0, nombreCorto, n, conceptoIngreso, traslado, "Doble clic para asignar cuenta de " + nombreCorto + " a Favor");
					impuesto2Movs.add(posting);
					ingresoMap.put(key, posting);
				} else {
					PolizaMovementBuilder.applyCobroCargo(posting, movimientos2, cobro.getId(), 0, nombreCorto, conceptoIngreso, traslado);
				}
			}

			// The payment line is added only for a positive peso amount.
			if (NumericUtils.gtZero(cobro.getMontoMxn())) {
				NamedDescription formaPago = CatalogConstants.FormaPagoCatalog.find(StringUtils.substring(cobro.getFormaPago(), 0, 2));
				if (formaPago == null) {
					formaPago = CatalogConstants.FORMA_PAGO_POR_DEFECTO;
				}
				String cuentaTotal = "__Total__" + formaPago.getName();
				boolean cuentaReceptor = false;
				if (StringUtils.isNotBlank(cobro.getCuentaReceptorCuenta())) {
					cuentaTotal += "__" + cobro.getCuentaReceptorCuenta();
					cuentaReceptor = true;
				}

				key = "Venta-__Total__";
				posting = ingresoMap.get(key);
				if (posting == null) {
					posting = PolizaMovementBuilder.buildCobroCargo(movimientos2,
							cobro.getId(), 0, cuentaTotal, n, conceptoIngreso, cobro.getMontoMxn(), "Doble clic para asignar cuenta de " + formaPago.getDescription() + (cuentaReceptor ? (" " + cobro.getCuentaEmisorCuenta()) : ""));
					total2Movs.add(posting);
					ingresoMap.put(key, posting);
				} else {
					PolizaMovementBuilder.applyCobroCargo(posting, movimientos2, cobro.getId(), 0, cuentaTotal, conceptoIngreso, cobro.getMontoMxn());
				}
			}
		}

		// Header date and template variables come from the earliest collection, because of the
		// sort above.
		LocalDate FECHA2 = LocalDateUtils.toLocalDate(selected.get(0).getFechaPago());
		Map<String, Object> variables = new HashMap<>();
		variables.put("${TD}", selected.get(0).getTipoDocumento());
		variables.put("${CONT_RFC}", selected.get(0).getClienteRfc());
		variables.put("${CONT_NOMBRE}", selected.get(0).getClienteNombre());
		variables.put("${CONT_CUENTA}", selected.get(0).getCuentaEmisorCuenta());
		variables.put("${AÑO}", FECHA2.getYear());
		variables.put("${MES}", FormatUtils.TwoDigitsFormat.format(FECHA2.getMonthValue()));
		variables.put("${MES_LETRA}", StringUtils.upperCase(FECHA2.format(LocalDateUtils.StringMonthFormat)));
		variables.put("${DIA}", FormatUtils.TwoDigitsFormat.format(FECHA2.getDayOfMonth()));
		variables.put("${CONCEPTO}", selected.get(0).getConcepto());
		variables.put("${FORMA_PAGO}", selected.get(0).getFormaPago());
		variables.put("${NO_OPERACION}", selected.get(0).getNumeroOperacion());
		variables.put("${CUENTA}", selected.get(0).getCuentaReceptorCuenta());
		variables.put("${COMENTARIOS}", StringUtils.trimToEmpty(selected.get(0).getComentarios()));

		List partidas = getPartidas(selected);

		PolizaDto poliza = new PolizaDto();
		poliza.setFecha(selected.get(0).getFechaPago());
		poliza.setEjercicio(0);
		poliza.setPeriodo(0);
		poliza.setTipo(1);
		poliza.setTipoString("Ingreso");
		poliza.setNumero(0);
		poliza.setConcepto(polizaTemplate.renderPoliza(variables));
		poliza.setTotalCargo(NumericUtils.ZERO);
		poliza.setTotalAbono(NumericUtils.ZERO);
		poliza.setClaveMetodo(null);
		poliza.setDescripcionMetodo(null);
		poliza.setCodigoMoneda(null);
		poliza.setDescripcionMoneda(null);
		poliza.setTipoCambio(null);

		PolizaEditor editor = new PolizaEditor(getAppContext(), getConfiguracionService(), getEmpresaService(), getContabilidadService(), getUsuarioService(), TC, cuentas, mapas, partidas);
		editor.setTitle("Creación de Póliza de Ingreso Unificada");

		if ("MXN".equals(currency)) {
			editor.setSubtitulo("Nueva Póliza Unificada para " + Integer.toString(selected.size()) + " Cobros");
		} else {
			editor.setSubtitulo("Nueva Póliza Unificada para " + Integer.toString(selected.size()) + " Cobros (Moneda: " + currency + ")");
		}
		List<PolizaMovimientoDto> movimientos = new ArrayList<>();

		movimientos.addAll(pasivoMovs);
		movimientos.addAll(impuestosMovs);
		movimientos.addAll(ingresoMovs);
		movimientos.addAll(impuesto2Movs);
		movimientos.addAll(total2Movs);

		// Numbers set while building are overwritten here. Numbering continues from the counter's
		// current value, so the first line is not necessarily 1.
		for (PolizaMovimientoDto mov : movimientos) {
			mov.setNumero(++n);
			polizaTemplate.fillConcepto(mov, variables);
		}

		if (editor.loadPoliza(PolizaOrigen.Cobro, CollectionUtils.getIds(selected), poliza, movimientos)) {
			// Runs only when the editor reports the poliza as loaded. Each collection is re-read
			// and its row replaced, then the selection is normalized.
			for (CobroRealizadoDto cobro : selected) {
				CobroRealizadoDto mdto = getEmpresaService().getCobroRealizado(FilterBuilder.filterById(cobro.getId()));
				getPojoTable().getPojoModel().updatePojo(mdto);
			}
			SwingTableUtils.normalizeSelection((JTable) getPojoTable());
		}
	}

}
