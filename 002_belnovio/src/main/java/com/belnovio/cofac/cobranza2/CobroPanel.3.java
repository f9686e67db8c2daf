package com.belnovio.cofac.cobranza2;

import static com.belnovio.common.querier.FilterFactory.eq;
import static com.belnovio.common.querier.FilterFactory.isNul;
import static com.belnovio.common.querier.FilterFactory.or;
import static com.belnovio.common.querier.FilterFactory.toList;
import static com.belnovio.common.querier.Order.asc;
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

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.empresa.impuestos.support.BasesImpuestos;
import com.belnovio.cofac.dto.empresa.support.CfdiImpuestoDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.accounting2.CfdiTaxUtils;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.accounting2.PolizaMovementBuilder;
import com.belnovio.cofac.accounting2.PolizaTemplate;
import com.belnovio.cofac.helpers.QueryFilters;
import com.belnovio.cofac.accounting2.SwingTableUtils;
import com.belnovio.cofac.empresa.ui.BaseReportPanel;
import com.belnovio.cofac.cobro.ui.PolizaEditor;
import com.belnovio.cofac.cobro.ui.PolizaOrigen;
import com.belnovio.cofac.cartaporte.transporte.CatalogoCache;
import com.belnovio.cofac.util.comparators.CuentaContableComparator;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.payroll.catalog.CatalogConstants;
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
import javax.swing.JTable;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.util.Assert;

/**
 * Report panel over CobroRealizadoDto rows. From the selected rows it builds Ingreso polizas and
 * hands them to the poliza editor.
 */
public class CobroPanel  extends BaseReportPanel<CobroRealizadoDto> implements PropertyChangeListener
{
	CatalogoCache printer;

	// Genera, para cada cobro seleccionado, los movimientos de su póliza de ingreso y abre el editor de pólizas
	final void generatePolizas()
	{
		// The configuration must hold exactly one of these two values. Otherwise Assert.isTrue
		// throws IllegalArgumentException before any cobro is processed. The value is also passed
		// to the editor.
		final String method = empresaService().getConfigText("__031__");
		final boolean ejercicio = method.equals("Ejercicio");
		final boolean periodo = method.equals("Periodo");
		Assert.isTrue(ejercicio||periodo,"La configuración del tipo consecutivo para los números de póliza no ha sido asignada");

		final List<CobroRealizadoDto> cobrosRealizados = getSelectedPojos();
		// The editors open one after another in payment date order. The selected list itself is
		// sorted.
		cobrosRealizados.sort((cobroA,cobroB)->
		{
			return cobroA.getFechaPago().compareTo(cobroB.getFechaPago());
		});

		// Opciones de configuración para el registro de impuestos retenidos y del tipo de cambio
		final boolean polizaRetencion = empresaService().getConfigFlag("__038__");
		final boolean polizaCobradoEnTipoCambioUno = empresaService().getConfigFlag("__140__");

		final JSONObject config = configService().getConfigJson("__157__");
		final PolizaTemplate template = new PolizaTemplate(config,"Ingreso");

		for(int i=0;i<cobrosRealizados.size();i++)
		{
			final CobroRealizadoDto cobro =cobrosRealizados.get(i);
			final List cuentas = empresaService().getCuentasContables();
			Collections.sort(cuentas,new CuentaContableComparator());

			final List cuentasActivas = empresaService().findCuentasContables(toList(eq("e.inactiva",Boolean.FALSE)), Order.toList(asc("e.cuenta")), -1, -1);

			List<PolizaMovimientoDto> movimientos = new ArrayList<>();

			// Consecutivo de los movimientos de la póliza
			int pdlid = 0;

			final String monedaCobro = CurrencyUtils.effectiveCurrency(cobro.getMoneda(),cobro.getTipoCambio());

			//Si es un cobro/pago de cuentas por cobrar existentes
			if ("CxC".equals(cobro.getTipoDocumento()) || "Factoraje".equals(cobro.getTipoDocumento()))
			{

				//Se buscan todas las CxC referidas por este cobro
				final List<CuentaPorCobrarMovimientoDto> movimientosCxC = empresaService().findCuentaPorCobrarMovimientos(QueryFilters.equalTo("e.cobrorealizado_id", cobro.getId()), null, -1, -1);

				for(CuentaPorCobrarMovimientoDto movimiento : movimientosCxC)
				{
					// Precondition: every CxC in the cobro must already have a liability poliza
					// and no cancellation poliza. Otherwise nothing is built for this cobro and
					// the loop stops.
					if( movimiento.getCuentaPolizaPasivoId()==0)
					{
						throw new RuntimeException("Alguna CxC en el cobro no ha sido contabilizada");
					}
					if( movimiento.getCuentaPolizaCancelacionId()>0)
					{
						throw new RuntimeException("Alguna CxC en el cobro tiene póliza que elimina contablemente de pasivo");
					}
				}

				//Se cuentan la monedas
				final List<String> monedas = new ArrayList<>();
				// Builds the set of distinct CxC currencies. Peso-equivalent documents are counted
				// as "MXN".
				for(CuentaPorCobrarMovimientoDto movimiento : movimientosCxC)
				{
					//Moneda de la CxC es MXN aunque amparé un documento en una moneda especifica
					if(CurrencyUtils.isPesoEquivalent(movimiento.getCuentaIngresoMoneda(),movimiento.getCuentaIngresoTipoCambio()))
					{
						CurrencyUtils.addIf(monedas,!monedas.contains("MXN"),"MXN");
					}
					else
					{
						CurrencyUtils.addIf(monedas,
								!monedas.contains(movimiento.getCuentaIngresoMoneda()), movimiento.getCuentaIngresoMoneda());
					}
				}

				// A cobro can cover CxC in only one currency. Peso-equivalent CxC count as "MXN"
				// whatever currency their document is in.
				if (monedas.size() > 1)
				{
					throw new RuntimeException("Por el momento CoFac no soporta contabilizar ingresos que amparen cuentas de dos o más monedas diferentes " + monedas.get(0) + " y " + monedas.get(1)+". Contacte a Sistemas Delta para la posibilidad de una solución.");
				}

				//si contiene el código de moneda mexicana
				final boolean cxcmxn = monedas.remove("MXN");

				//Se verifica que no intenten contabilizar valores MXN pagados en moneda extranjera
				if (cxcmxn && !"MXN".equals(monedaCobro))
				{
					//El cobro se pagó en moneda ajena a las cuentas por cobrar
					throw new RuntimeException("Por el momento CoFac no soporta contabilizar ingresos en moneda extranjera cuando la deuda se contrajo en pesos mexicanos. Contacte a Sistemas Delta para una solución.");
				}

				// A foreign CxC may be collected in pesos or in its own currency, but not in
				// another foreign currency.
				if ("MXN".equals(monedaCobro)==false && monedas.size() == 1 && monedas.get(0).equals(monedaCobro) == false)
				{
					//El cobro se pagó en moneda ajena a las cuentas por cobrar
					throw new RuntimeException("Por el momento CoFac no soporta contabilizar ingresos que amparen una moneda extranjera y el pago sea con otra moneda extranjera. Contacte a Sistemas Delta para una solución.");
				}

				final List<Integer> cuentaIngresoIds = new ArrayList<>(), cuentaVentaIds = new ArrayList<>();

				// Each CxC refers either to a venta (id > 0) or to an ingreso, never both in this
				// split.
				for(CuentaPorCobrarMovimientoDto movimiento : movimientosCxC)
				{
					if ( movimiento.getCuentaVentaId() > 0)
					{
						cuentaVentaIds.add(movimiento.getCuentaVentaId());
					}
					else
					{
						cuentaIngresoIds.add(movimiento.getCuentaIngresoId());
					}
				}

				final Map<Integer, List<CfdiImpuestoDto>> mapaImpuestos = new HashMap<>();

				if (cuentaIngresoIds.size() > 0)
				{
					final List<IngresoDto> ingresos = empresaService().findIngresos(QueryFilters.inValues("e.id", cuentaIngresoIds), null, -1, -1);
					for (IngresoDto row : ingresos)
					{
						mapaImpuestos.put(row.getId(), CfdiTaxUtils.parseImpuestos(row.getImpuestos()));
					}
				}

				//Se obtienen las ventas (si existen)
				List<VentaDto> ventas= Collections.emptyList();

				if (cuentaVentaIds.size() > 0)
				{
					ventas= empresaService().findVentas(QueryFilters.inValues("e.id", cuentaVentaIds), Order.toList(asc("e.fecha")), -1, -1);
					for (VentaDto venta : ventas)
					{
						// Venta ids are negated in place, so the same mapaImpuestos can hold
						// ventas and ingresos without their ids colliding. Any later lookup for a
						// venta must use -getCuentaVentaId(), as the modo 1 loop does. From here
						// on, getId() on these VentaDto objects returns the negative value.
						final int id = Math.negateExact(venta.getId());
						venta.setId(id);
						mapaImpuestos.put(venta.getId(), CfdiTaxUtils.impuestosDeVenta(venta));
					}
				}

				//Si es un factoraje
				EgresoDto egreso=null;
				List<CfdiImpuestoDto> impuestosEgreso=null;

				if ("Factoraje".equals(cobro.getTipoDocumento()))
				{
					egreso = empresaService().findEgreso(QueryFilters.byId(cobro.getEgresoId()));
					impuestosEgreso = CfdiTaxUtils.parseImpuestos(egreso.getImpuestos());
				}

				//Se recorren todas las cuentas por cobrar para ver los impuestos trasladados y retenidos de las mismas
				final List<String> nombresTraslados = new ArrayList<>();
				final List<String> nombresRetensiones = new ArrayList<>();
				final Map<String, CfdiImpuestoDto> mapImp2Imp = new HashMap<>();

				// Keeps one representative CfdiImpuestoDto per distinct nombreUnico across every
				// document in the cobro, the first one met. The values come from a HashMap, so the
				// order of the tax lines does not follow document order.
				for (List<CfdiImpuestoDto> dtos : mapaImpuestos.values())
				{
					for (CfdiImpuestoDto imp : dtos)
					{
						if ("Traslado".equals(imp.getTipo()))
						{
							if (!nombresTraslados.contains(imp.getNombreUnico()))
							{
								nombresTraslados.add(imp.getNombreUnico());
								mapImp2Imp.put(imp.getNombreUnico(), imp);
							}
						}
						else if ("Retension".equals(imp.getTipo()))
						{
							if (!nombresRetensiones.contains(imp.getNombreUnico()))
							{
								nombresRetensiones.add(imp.getNombreUnico());
								mapImp2Imp.put(imp.getNombreUnico(), imp);
							}
						}
					}
				}

				//Se construye el nombre de la cuentas separado con comas (para facts con más de una)
				final Map<Integer, IngresoDto> mapaIngresos = new HashMap<>();
				final StringBuilder nombresFacturas = new StringBuilder();

				if (cuentaIngresoIds.size() > 0)
				{
					final List<IngresoDto> ingresos = empresaService().findIngresos(QueryFilters.inValues("e.id", cuentaIngresoIds), Order.toList(asc("e.fechaexpedicion")), -1, -1);
					for (IngresoDto row : ingresos)
					{
						if (nombresFacturas.length() > 0)
						{
							nombresFacturas.append(", ");
						}
						nombresFacturas.append(CurrencyUtils.ingresoName(row));
						mapaIngresos.put(row.getId(), row);
					}
				}

				for (VentaDto venta : ventas)
				{
					if (nombresFacturas.length() > 0)
					{
						nombresFacturas.append(", ");
					}
					nombresFacturas.append(venta.getFolio());
				}

				//Se asocian cliente a cuentas (cancelación de la CxC)
				final Map mapaCuentasCxC = PolizaMovementBuilder.indexRelationsByPerson(empresaService().findPolizaRelaciones(
						toList(
								or(
										eq("e.persona_id", cobro.getClienteId()),
										isNul("e.persona_id")
								),
								eq("e.tipopoliza", 3),
								eq("e.agrupacion", "cxc")), null, -1, -1));

				//Se asocian cliente a cuentas (cobro)
				final Map mapaCuentas = PolizaMovementBuilder.indexRelationsByPerson(empresaService().findPolizaRelaciones(
						toList(
								or(
										eq("e.persona_id", cobro.getClienteId()),
										isNul("e.persona_id")
								),
								eq("e.tipopoliza", 1),
								eq("e.agrupacion", "cobro")), null, -1, -1));

				final JSONObject impuestosMxn = new JSONObject(cobro.getImpuestosMxn());

				//1: CxC y cobro en MXN, 2: CxC en moneda extranjera y cobro en MXN, 3: cobro en moneda extranjera
				final int modo;
				if (cxcmxn && "MXN".equals(monedaCobro))
				{
					modo = 1;
				}
				else if (!cxcmxn && "MXN".equals(monedaCobro))
				{
					modo = 2;
				}
				else
				{
					modo = 3;
				}

				BigDecimal totalMoneda = ZERO;
				BigDecimal totalMxn = ZERO;
				Map<String, BigDecimal> impuestosMoneda = null;
				final Map<String, BigDecimal> impuestosPesos;

				if (modo == 1)
				{
					impuestosPesos = new HashMap<>();
					for (CuentaPorCobrarMovimientoDto movimiento : movimientosCxC)
					{
						totalMxn = bgAdd(totalMxn, movimiento.getImportePagado());
						final List<CfdiImpuestoDto> impuestosCuenta = mapaImpuestos.get(movimiento.getCuentaVentaId() > 0 ? -movimiento.getCuentaVentaId() : movimiento.getCuentaIngresoId());
						// getJSONObject throws if the cobro's impuestosMxn has no entry under this
						// movement's key, which aborts the whole poliza.
						final JSONObject impuestosCuentaMxn = impuestosMxn.getJSONObject(CurrencyUtils.impuestosKey(movimiento));
						for (CfdiImpuestoDto imp : impuestosCuenta)
						{
							if (impuestosCuentaMxn.has(imp.getNombreUnico()))
							{
								final BigDecimal importe = impuestosCuentaMxn.getBigDecimal(imp.getNombreUnico());
								final BigDecimal acumulado = NumericUtils.safeBg(impuestosPesos.get(imp.getNombreUnico()));
								impuestosPesos.put(imp.getNombreUnico(), bgAdd(importe, acumulado));
								// When retentions are not posted as separate lines, their amount
								// is folded into the total abono, so the CxC is cancelled for the
								// full amount owed.
								if (!polizaRetencion && "Retension".equals(imp.getTipo()))
								{
									totalMxn = bgAdd(totalMxn, importe);
								}
							}
						}
					}

					// pdlid is pre-incremented, so movement numbers start at 1 and follow the
					// order lines are added.
					movimientos.add(PolizaMovementBuilder.buildCobroAbono(mapaCuentasCxC, cobro.getId(), cobro.getClienteId(), "@__Total__", ++pdlid, nombresFacturas.toString(), totalMxn, null));

					for (String nombre : nombresTraslados)
					{
						final BigDecimal importe = impuestosPesos.get(nombre);
						final CfdiImpuestoDto imp = mapImp2Imp.get(nombre);
						final String descripcion = PolizaMovementBuilder.describeTaxKind(imp.getSiglas(), imp.getTipo());
						// CxC-side lines use mapaCuentasCxC and descriptions starting with "@".
						// The lines for the collected money use mapaCuentas without that prefix.
						movimientos.add(PolizaMovementBuilder.buildCobroCargo(mapaCuentasCxC, cobro.getId(), 0, "@" + descripcion, ++pdlid, nombresFacturas.toString(), importe, null));
					}

					if (polizaRetencion)
					{
						for (String nombre : nombresRetensiones)
						{
							final BigDecimal importe = impuestosPesos.get(nombre);
							final CfdiImpuestoDto imp = mapImp2Imp.get(nombre);
							final String descripcion = PolizaMovementBuilder.describeTaxKind(imp.getSiglas(), imp.getTipo());
							movimientos.add(PolizaMovementBuilder.buildCobroAbono(mapaCuentasCxC, cobro.getId(), 0, "@" + descripcion, ++pdlid, nombresFacturas.toString(), importe, null));
						}
					}
				}
				else
				{
					impuestosMoneda = new HashMap<>();
					impuestosPesos = new HashMap<>();
					for (CuentaPorCobrarMovimientoDto movimiento : movimientosCxC)
					{
						final IngresoDto ingreso = mapaIngresos.get(movimiento.getCuentaIngresoId());
						// porcentaje is the share of the invoice total covered by this payment,
						// and each tax is prorated by it. Paying 500 of a 1000 total takes half of
						// each tax: an IVA of 160 contributes 80, or 1400.00 MXN at an invoice
						// exchange rate of 17.5.
						final BigDecimal porcentaje = bgPercentOf(movimiento.getImportePagado(), ingreso.getTotal());
						BigDecimal importePagado = movimiento.getImportePagado();

						for (CfdiImpuestoDto imp : mapaImpuestos.get(movimiento.getCuentaIngresoId()))
						{
							if (eqZero(imp.getValor()))
							{
								continue;
							}
							final BigDecimal importe = CurrencyUtils.round(bgAmountOfPercent(imp.getValor(), porcentaje));
							final BigDecimal importeMxn = CurrencyUtils.round(bgMuliply(importe, ingreso.getTipoCambio()));
							final BigDecimal acumulado = NumericUtils.safeBg(impuestosMoneda.get(imp.getNombreUnico()));
							impuestosMoneda.put(imp.getNombreUnico(), bgAdd(acumulado, importe));
							final BigDecimal acumuladoMxn = NumericUtils.safeBg(impuestosPesos.get(imp.getNombreUnico()));
							impuestosPesos.put(imp.getNombreUnico(), bgAdd(acumuladoMxn, importeMxn));
							// Same rule as in modo 1. Without separate retention lines, the
							// retained tax is added to the amount that cancels the CxC.
							if (!polizaRetencion && "Retension".equals(imp.getTipo()))
							{
								importePagado = bgAdd(importePagado, importe);
							}
						}

						totalMoneda = bgAdd(totalMoneda, importePagado);
						// The foreign amount is converted at the invoice's own exchange rate, not
						// the cobro's, so the CxC is cancelled at the value it was booked with.
						// For example, 100 paid on an invoice at 17.00 adds 1700.00 to totalMxn.
						totalMxn = bgAdd(totalMxn, CurrencyUtils.round(bgMuliply(importePagado, ingreso.getTipoCambio())));
					}

					// With this flag the CxC is cancelled with a single MXN abono. Otherwise it
					// gets an abono for the foreign amount plus a difference line that brings it
					// up to the MXN value. For example, 100 USD booked at 17.50 produces an abono
					// of 100 under "@__Total__USD" and an abono of 1650 under
					// "@__Diferencia__USD".
					if (polizaCobradoEnTipoCambioUno)
					{
						movimientos.add(PolizaMovementBuilder.buildCobroAbono(mapaCuentasCxC, cobro.getId(), cobro.getClienteId(), "@__Total__", ++pdlid, nombresFacturas.toString(), totalMxn, null));
					}
					else
					{
						final String total = "@__Total__" + movimientosCxC.get(0).getCuentaIngresoMoneda();
						movimientos.add(PolizaMovementBuilder.buildCobroAbono(mapaCuentasCxC, cobro.getId(), cobro.getClienteId(), total, ++pdlid, nombresFacturas.toString(), totalMoneda, null));

						final String diferencia = "@__Diferencia__" + movimientosCxC.get(0).getCuentaIngresoMoneda();
						if (gt(totalMxn, totalMoneda))
						{
							movimientos.add(PolizaMovementBuilder.buildCobroAbono(mapaCuentasCxC, cobro.getId(), cobro.getClienteId(), diferencia, ++pdlid, nombresFacturas.toString(), bgDel(totalMxn, totalMoneda), null));
						}
						else if (lt(totalMxn, totalMoneda))
						{
							movimientos.add(PolizaMovementBuilder.buildCobroCargo(mapaCuentasCxC, cobro.getId(), cobro.getClienteId(), diferencia, ++pdlid, nombresFacturas.toString(), bgDel(totalMoneda, totalMxn), null));
						}
					}

					// The last movement is the total line or its difference line. An account id of
					// 0 means no matching relation was found in mapaCuentasCxC for that
					// description, and the poliza is refused.
					if (movimientos.get(movimientos.size() - 1).getCuentaContableId() == 0)
					{
						throw new RuntimeException("No se puede contabilizar la cancelación del pasivo por que la configuración de como contabilizar fué cambiada");
					}

					for (String nombre : nombresTraslados)
					{
						if (!impuestosPesos.containsKey(nombre))
						{
							continue;
						}
						final BigDecimal importe = impuestosPesos.get(nombre);
						final String descripcion = PolizaMovementBuilder.describeTax(mapImp2Imp.get(nombre));
						movimientos.add(PolizaMovementBuilder.buildCobroCargo(mapaCuentasCxC, cobro.getId(), 0, "@" + descripcion, ++pdlid, nombresFacturas.toString(), importe, null));
					}

					if (polizaRetencion)
					{
						for (String nombre : nombresRetensiones)
						{
							if (!impuestosPesos.containsKey(nombre))
							{
								continue;
							}
							final BigDecimal importe = impuestosPesos.get(nombre);
							final String descripcion = PolizaMovementBuilder.describeTax(mapImp2Imp.get(nombre));
							movimientos.add(PolizaMovementBuilder.buildCobroAbono(mapaCuentasCxC, cobro.getId(), 0, "@" + descripcion, ++pdlid, nombresFacturas.toString(), importe, null));
						}
					}
				}

				// Only modo 3 reaches this branch. The gain or loss is measured on the prorated
				// base, which is the subtotal net of discount, at the invoice rate versus the
				// cobro rate. For example, a base of 100 with an invoice rate of 17 and a cobro
				// rate of 18 gives 1700 versus 1800, a gain of 100.
				if (modo != 1 && modo != 2)
				{
					BigDecimal perdida = ZERO;
					BigDecimal ganancia = ZERO;

					//Diferencia cambiaria entre el tipo de cambio del ingreso y el del cobro
					for (CuentaPorCobrarMovimientoDto movimiento : movimientosCxC)
					{
						final IngresoDto ingreso = mapaIngresos.get(movimiento.getCuentaIngresoId());
						final BigDecimal porcentaje = bgPercentOf(movimiento.getImportePagado(), ingreso.getTotal());
						final BigDecimal base = CurrencyUtils.round(bgAmountOfPercent(CurrencyUtils.netOfDiscount(ingreso.getSubtotal(), ingreso.getDescuento()), porcentaje));
						final BigDecimal baseOriginal = CurrencyUtils.round(bgMuliply(base, ingreso.getTipoCambio()));
						final BigDecimal baseCobro = CurrencyUtils.round(bgMuliply(base, cobro.getTipoCambio()));
						if (gt(baseCobro, baseOriginal))
						{
							ganancia = bgAdd(ganancia, bgDel(baseCobro, baseOriginal));
						}
						else if (gt(baseOriginal, baseCobro))
						{
							perdida = bgAdd(perdida, bgDel(baseOriginal, baseCobro));
						}
					}

					for (String nombre : nombresTraslados)
					{
						if (!impuestosMoneda.containsKey(nombre))
						{
							continue;
						}
						// Taxes collected in a foreign currency are posted at the cobro's exchange
						// rate. The CxC side above used the invoice rates.
						final BigDecimal importe = CurrencyUtils.round(bgMuliply(impuestosMoneda.get(nombre), cobro.getTipoCambio()));
						final String descripcion = PolizaMovementBuilder.describeTax(mapImp2Imp.get(nombre));
						movimientos.add(PolizaMovementBuilder.buildCobroAbono(mapaCuentas, cobro.getId(), 0, descripcion, ++pdlid, nombresFacturas.toString(), importe, "Doble clic para asignar cuenta de " + descripcion + " cobrado"));
					}

					for (String nombre : nombresRetensiones)
					{
						if (!impuestosMoneda.containsKey(nombre))
						{
							continue;
						}
						final BigDecimal importe = CurrencyUtils.round(bgMuliply(impuestosMoneda.get(nombre), cobro.getTipoCambio()));
						final String descripcion = PolizaMovementBuilder.describeTax(mapImp2Imp.get(nombre));
						movimientos.add(PolizaMovementBuilder.buildCobroCargo(mapaCuentas, cobro.getId(), 0, descripcion, ++pdlid, nombresFacturas.toString(), importe, "Doble clic para asignar cuenta de " + descripcion + " a Favor"));
					}

					NamedDescription np = CatalogConstants.FORMAS_PAGO.find(StringUtils.substring(cobro.getFormaPago(), 0, 2));
					if (np==null)
					{
						np = CatalogConstants.FORMA_PAGO_DEFAULT;
					}
					String ndescripcion="__Total__"+np.getName();
					boolean clegible = false;

					if (StringUtils.isNotBlank(cobro.getCuentaReceptorCuenta()))
					{
						ndescripcion += "__" + cobro.getCuentaReceptorCuenta();
						clegible = true;
					}

					// For factoraje, the bank receives the cobro less the factor's egreso total.
					// That total is converted at the egreso's own exchange rate. The egreso's net
					// subtotal and its taxes are then posted as separate cargos.
					BigDecimal montoMxn = cobro.getMontoMxn();
					if ("Factoraje".equals(cobro.getTipoDocumento()))
					{
						montoMxn = bgDel(montoMxn, CurrencyUtils.round(bgMuliply(egreso.getTotal(), egreso.getTipoCambio())));
					}

					movimientos.add(PolizaMovementBuilder.buildCobroCargo(mapaCuentas, cobro.getId(), 0, ndescripcion, ++pdlid, nombresFacturas.toString(), montoMxn, "Doble clic para asignar cuenta de " + np.getDescription() + (clegible ? " " + cobro.getCuentaEmisorCuenta() : "")));

					// Only positive results are posted. Gain is an abono and loss is a cargo, both
					// labelled with the cobro's currency.
					if (gtZero(ganancia))
					{
						movimientos.add(PolizaMovementBuilder.buildCobroAbono(mapaCuentas, cobro.getId(), 0, "__Total___" + cobro.getMoneda() + "_GAN", ++pdlid, nombresFacturas.toString(), ganancia, "Doble clic para asignar cuenta de Ganancia Cambiaria en " + cobro.getMoneda()));
					}
					if (gtZero(perdida))
					{
						movimientos.add(PolizaMovementBuilder.buildCobroCargo(mapaCuentas, cobro.getId(), 0, "__Total___" + cobro.getMoneda() + "_PER", ++pdlid, nombresFacturas.toString(), perdida, "Doble clic para asignar cuenta de Perdida Cambiaria en " + cobro.getMoneda()));
					}

					if ("Factoraje".equals(cobro.getTipoDocumento()))
					{
						final BigDecimal gasto = CurrencyUtils.round(bgMuliply(CurrencyUtils.netOfDiscount(egreso.getSubtotal(), egreso.getDescuento()), egreso.getTipoCambio()));
						final String nombreEgreso = CurrencyUtils.egresoName(egreso);

						// An egreso with retained taxes is rejected before any factoraje line is
						// added.
						for (CfdiImpuestoDto imp : impuestosEgreso)
						{
							if ("Retension".equals(imp.getTipo()))
							{
								throw new RuntimeException("El factor desglosó impuestos retenidos, lo cual probablemente es incorrecto, contacte con Sistemas Delta para una aclaración/corrección");
							}
						}

						movimientos.add(PolizaMovementBuilder.buildCobroCargo(mapaCuentas, cobro.getId(), 0, "__Total__Factoraje", ++pdlid, nombreEgreso, gasto, "Doble clic para asignar cuenta del gasto financiero por factoraje"));

						for (CfdiImpuestoDto imp : impuestosEgreso)
						{
							if (gtZero(imp.getValor()))
							{
								final String nombre = PolizaMovementBuilder.describeTaxKind(imp.getSiglas(), imp.getTipo());
								final BigDecimal importe = CurrencyUtils.round(bgMuliply(imp.getValor(), egreso.getTipoCambio()));
								movimientos.add(PolizaMovementBuilder.buildCobroCargo(mapaCuentas, cobro.getId(), 0, nombre + "__Factoraje", ++pdlid, nombreEgreso, importe, "Doble clic para asignar cuenta del " + nombre + " pagado"));
							}
						}
					}
				}
				else
				{
					BigDecimal perdida = ZERO;
					BigDecimal ganancia = ZERO;

					if (modo == 2)
					{
						//Diferencia cambiaria entre el importe de la CxC y lo cobrado en MXN
						for (CuentaPorCobrarMovimientoDto movimiento : movimientosCxC)
						{
							final IngresoDto ingreso = mapaIngresos.get(movimiento.getCuentaIngresoId());
							final BigDecimal importeMxn = CurrencyUtils.round(bgMuliply(movimiento.getImportePagado(), ingreso.getTipoCambio()));
							final BigDecimal cobroRealizadoMonto = movimiento.getCobroRealizadoMonto();
							if (gt(cobroRealizadoMonto, importeMxn))
							{
								ganancia = bgAdd(ganancia, bgDel(cobroRealizadoMonto, importeMxn));
							}
							else if (gt(importeMxn, cobroRealizadoMonto))
							{
								perdida = bgAdd(perdida, bgDel(importeMxn, cobroRealizadoMonto));
							}
						}
					}

					for (String nombre : nombresTraslados)
					{
						final BigDecimal importe = impuestosPesos.get(nombre);
						final String descripcion = PolizaMovementBuilder.describeTax(mapImp2Imp.get(nombre));
						movimientos.add(PolizaMovementBuilder.buildCobroAbono(mapaCuentas, cobro.getId(), 0, descripcion, ++pdlid, nombresFacturas.toString(), importe, "Doble clic para asignar cuenta de " + descripcion + " cobrado"));
					}

					for (String nombre : nombresRetensiones)
					{
						final BigDecimal importe = impuestosPesos.get(nombre);
						final String descripcion = PolizaMovementBuilder.describeTax(mapImp2Imp.get(nombre));
						movimientos.add(PolizaMovementBuilder.buildCobroCargo(mapaCuentas, cobro.getId(), 0, descripcion, ++pdlid, nombresFacturas.toString(), importe, "Doble clic para asignar cuenta de " + descripcion + " a Favor"));
					}

					NamedDescription np = CatalogConstants.FORMAS_PAGO.find(StringUtils.substring(cobro.getFormaPago(), 0, 2));
					if (np==null)
					{
						np = CatalogConstants.FORMA_PAGO_DEFAULT;
					}
					String ndescripcion="__Total__"+np.getName();
					boolean clegible = false;

					if (StringUtils.isNotBlank(cobro.getCuentaReceptorCuenta()))
					{
						ndescripcion += "__" + cobro.getCuentaReceptorCuenta();
						clegible = true;
					}

					// In modos 1 and 2 the cobro is in MXN, so its amount is used unconverted. The
					// factoraje egreso amounts are also taken as recorded on the egreso.
					BigDecimal monto = cobro.getMonto();
					if ("Factoraje".equals(cobro.getTipoDocumento()))
					{
						monto = bgDel(monto, egreso.getTotal());
					}

					movimientos.add(PolizaMovementBuilder.buildCobroCargo(mapaCuentas, cobro.getId(), 0, ndescripcion, ++pdlid, nombresFacturas.toString(), monto, "Doble clic para asignar cuenta de " + np.getDescription() + (clegible ? " " + cobro.getCuentaEmisorCuenta() : "")));

					if (gtZero(ganancia))
					{
						movimientos.add(PolizaMovementBuilder.buildCobroAbono(mapaCuentas, cobro.getId(), 0, "__Total___" + cobro.getMoneda() + "_GAN", ++pdlid, nombresFacturas.toString(), ganancia, "Doble clic para asignar cuenta de Ganancia Cambiaria en " + cobro.getMoneda()));
					}
					if (gtZero(perdida))
					{
						movimientos.add(PolizaMovementBuilder.buildCobroCargo(mapaCuentas, cobro.getId(), 0, "__Total___" + cobro.getMoneda() + "_PER", ++pdlid, nombresFacturas.toString(), perdida, "Doble clic para asignar cuenta de Perdida Cambiaria en " + cobro.getMoneda()));
					}

					if ("Factoraje".equals(cobro.getTipoDocumento()))
					{
						// Same factoraje lines as in modo 3, but the egreso amounts are used as
						// recorded rather than multiplied by its exchange rate.
						final BigDecimal gasto = CurrencyUtils.netOfDiscount(egreso.getSubtotal(), egreso.getDescuento());
						final String nombreEgreso = CurrencyUtils.egresoName(egreso);

						for (CfdiImpuestoDto imp : impuestosEgreso)
						{
							if ("Retension".equals(imp.getTipo()))
							{
								throw new RuntimeException("El factor desglosó impuestos retenidos, lo cual probablemente es incorrecto, contacte con Sistemas Delta para una aclaración/corrección");
							}
						}

						movimientos.add(PolizaMovementBuilder.buildCobroCargo(mapaCuentas, cobro.getId(), 0, "__Total__Factoraje", ++pdlid, nombreEgreso, gasto, "Doble clic para asignar cuenta del gasto financiero por factoraje"));

						for (CfdiImpuestoDto imp : impuestosEgreso)
						{
							if (gtZero(imp.getValor()))
							{
								final String nombre = PolizaMovementBuilder.describeTaxKind(imp.getSiglas(), imp.getTipo());
								movimientos.add(PolizaMovementBuilder.buildCobroCargo(mapaCuentas, cobro.getId(), 0, nombre + "__Factoraje", ++pdlid, nombreEgreso, imp.getValor(), "Doble clic para asignar cuenta del " + nombre + " pagado"));
							}
						}
					}
				}
			}

			else if ("CfdiRecibido".equals(cobro.getTipoDocumento()))
			{
				final EgresoDto egreso = empresaService().findEgreso(QueryFilters.byId(cobro.getEgresoId()));
				final List<CfdiImpuestoDto> impuestosEgreso = CfdiTaxUtils.parseImpuestos(egreso.getImpuestos());

				//Se obtienen las relaciones de pago del cliente
				final List antecedentes = empresaService().findPolizaRelaciones(toList( eq("e.persona_id", cobro.getClienteId()), eq("e.tipopoliza", 2),eq("e.agrupacion", "pago")), null, -1, -1);

				//Se agregan las relaciones de cobro general
				antecedentes.addAll(empresaService().findPolizaRelaciones(toList( isNul("e.persona_id"), eq("e.tipopoliza", 1),eq("e.agrupacion", "cobro")), null, -1, -1));

				final Map mapcuentas = PolizaMovementBuilder.indexRelationsByPerson(antecedentes);

				final String nombreEgreso = CurrencyUtils.egresoName(egreso);

				BigDecimal sub = egreso.getSubtotal();
				//Descuento del egreso
				BigDecimal des = NumericUtils.safeBg(egreso.getDescuento());

				BigDecimal montoParcial = cobro.getMonto();

				//Los importes deberian de expesarse en MXN
				if ("MXN".equals(monedaCobro) == false)
				{
					//Se multiplican por el tipo de cambio
					sub = CurrencyUtils.round(bgMuliply(sub, cobro.getTipoCambio()));
					des = CurrencyUtils.round(bgMuliply(des, cobro.getTipoCambio()));

					for (CfdiImpuestoDto iepsIva : impuestosEgreso)
					{
						iepsIva.setValor(CurrencyUtils.round(bgMuliply(iepsIva.getValor(), cobro.getTipoCambio())));
					}
				}

				movimientos.add(PolizaMovementBuilder.buildCobroAbono(mapcuentas, cobro.getId(), cobro.getClienteId(), "__Descuento__", ++pdlid, nombreEgreso, sub, "Doble clic para asignar cuenta de Devoluciones"));

				// The discount line is added only when there is a positive discount. Taxes with a
				// value of zero or below are skipped below.
				if (gtZero(des))
				{
					movimientos.add(PolizaMovementBuilder.buildCobroCargo(mapcuentas, cobro.getId(), cobro.getClienteId(), "__Subtotal__", ++pdlid, nombreEgreso, des, "Doble clic para asignar cuenta de Gastos o Compras"));
				}

				for (CfdiImpuestoDto iepsIva : impuestosEgreso)
				{
					BigDecimal valor = iepsIva.getValor();

					if (gtZero(valor) == false)
					{
						continue;
					}

					final String nombre = PolizaMovementBuilder.describeTaxKind(iepsIva.getSiglas(), iepsIva.getTipo());

					if ("Traslado".equals(iepsIva.getTipo()))
					{
						movimientos.add(PolizaMovementBuilder.buildCobroAbono(mapcuentas, cobro.getId(), 0, nombre, ++pdlid, nombreEgreso, valor, "Doble clic para asignar cuenta de " + nombre + " " + "Cobrado"));
					}
					else
					{
						movimientos.add(PolizaMovementBuilder.buildCobroCargo(mapcuentas, cobro.getId(), 0, nombre, ++pdlid, nombreEgreso, valor, "Doble clic para asignar cuenta de " + nombre + " " + "a Favor"));
					}
				}

				NamedDescription np = CatalogConstants.FORMAS_PAGO.find(StringUtils.substring(cobro.getFormaPago(), 0, 2));
				if (np==null)
				{
					np = CatalogConstants.FORMA_PAGO_DEFAULT;
				}
				String ndescripcion="__Total__"+np.getName();
				boolean clegible = false;

				if (StringUtils.isNotBlank(cobro.getCuentaReceptorCuenta()))
				{
					ndescripcion += "__" + cobro.getCuentaReceptorCuenta();
					clegible = true;
				}

				movimientos.add(PolizaMovementBuilder.buildCobroCargo(mapcuentas, cobro.getId(), 0, ndescripcion, ++pdlid, nombreEgreso, montoParcial, "Doble clic para asignar cuenta de " + np.getDescription() + (clegible ? " " + cobro.getCuentaEmisorCuenta() : "")));
			}
			else
			{
				List<IngresoDto> ingresos = null;
				List<CfdiImpuestoDto> impuestos = null;

				if ("CfdiEmitido".equals(cobro.getTipoDocumento()))
				{
					ingresos = Arrays.asList(empresaService().findIngreso(QueryFilters.byId(cobro.getIngresoId())));
					//Se obtienen todos los impuestos
					impuestos = CfdiTaxUtils.parseImpuestos(ingresos.get(0).getImpuestos());
				}

				//Cuando son muchos CFDisEmitidos o todos
				else if ("CfdisEmitidos".equals(cobro.getTipoDocumento()))
				{
					//Se obtienen los ingresos amparados por el cobro
					final List<Integer> ids = empresaService().findIngresoIdsByCobro(cobro.getId());
					ingresos = empresaService().findIngresos(QueryFilters.inValues("e.id", ids), Order.toList(asc("e.fechaexpedicion")), -1, -1);

					impuestos = new ArrayList<>();
					for (IngresoDto row : ingresos)
					{
						//Se obtienen los impuestos de todos los ingresos
						impuestos.addAll(CfdiTaxUtils.parseImpuestos(row.getImpuestos()));
					}
				}

				//Cualquier otro tipo de documento
				else
				{
					// Without a CFDI, the two IVA traslado rates are offered with a value of zero.
					// Only their nombreUnico matters: it lets the amounts stored in impuestosMxn
					// under those names be found.
					impuestos = new ArrayList<>();
					String nom016 = CurrencyUtils.uniqueTaxName("Traslado","IVA",MonthNames.TASA_IVA_PRIMARIA);
					String nom016U = CurrencyUtils.uniqueTaxName("Traslado","IVA",MonthNames.TASA_IVA_SECUNDARIA);

					impuestos.add(new CfdiImpuestoDto(nom016,null,"IVA","Traslado",1,MonthNames.TASA_IVA_PRIMARIA,false,ZERO));
					impuestos.add(new CfdiImpuestoDto(nom016U,null,"IVA","Traslado",2,MonthNames.TASA_IVA_SECUNDARIA,false,ZERO));
				}

				final List<CfdiImpuestoDto> nombresTraslados = new ArrayList<>();
				final List<CfdiImpuestoDto> nombresRetensiones = new ArrayList<>();

				final Map<String, CfdiImpuestoDto> mapImpuestos = new HashMap<>();

				// Deduplicates by nombreUnico, which matters when several CFDIs share the same
				// tax. The first occurrence is kept.
				for (CfdiImpuestoDto imp : impuestos)
				{
					if (mapImpuestos.containsKey(imp.getNombreUnico()))
					{
						continue;
					}
					mapImpuestos.put(imp.getNombreUnico(), imp);
					if ("Traslado".equals(imp.getTipo()))
					{
						nombresTraslados.add(imp);
					}
					else if ("Retension".equals(imp.getTipo()))
					{
						nombresRetensiones.add(imp);
					}
				}

				final String nombresFacturas;
				final Map mapaCuentas = PolizaMovementBuilder.indexRelationsByPerson(empresaService().findPolizaRelaciones(

						toList
								(
										or(
												eq("e.persona_id", cobro.getClienteId()),
												isNul("e.persona_id")
										),
										eq("e.tipopoliza", 1),
										eq("e.agrupacion", "cobro")), null, -1, -1
								));
				if (ingresos != null)
				{
					// Produces, for example, "CFDI A-1, A-2". The "CFDI " prefix is written even
					// when the list of ingresos is empty.
					nombresFacturas = ingresos.stream().map((row) -> CurrencyUtils.ingresoName(row)).collect(Collectors.joining(", ", "CFDI ", ""));
				}
				else
				{
					nombresFacturas = cobro.getConcepto();
				}

				final BasesImpuestos bases = CfdiTaxUtils.parseBases(cobro.getImpuestosMxn());

				if (gtZero(bases.baseIvaGral))
				{
					movimientos.add(PolizaMovementBuilder.buildCobroAbono(mapaCuentas, cobro.getId(), cobro.getClienteId(), "__Subtotal__", ++pdlid, nombresFacturas, bases.baseIvaGral, "Doble clic para asignar cuenta de Ingresos a la Tasa General"));
				}

				if (gtZero(bases.baseIvaZfn))
				{
					movimientos.add(PolizaMovementBuilder.buildCobroAbono(mapaCuentas, cobro.getId(), cobro.getClienteId(), "__Subtotal__Zfn", ++pdlid, nombresFacturas, bases.baseIvaZfn, "Doble clic para asignar cuenta de Ingresos en la Zona Fronteriza Norte"));
				}

				if (gtZero(bases.baseIvaCero))
				{
					movimientos.add(PolizaMovementBuilder.buildCobroAbono(mapaCuentas, cobro.getId(), cobro.getClienteId(), "__Subtotal__Cero", ++pdlid, nombresFacturas, bases.baseIvaCero, "Doble clic para asignar cuenta de Ingresos a la Tasa Cero"));
				}

				if (gtZero(bases.baseIvaExento))
				{
					movimientos.add(PolizaMovementBuilder.buildCobroAbono(mapaCuentas, cobro.getId(), cobro.getClienteId(), "__Subtotal__Exento", ++pdlid, nombresFacturas, bases.baseIvaExento, "Doble clic para asignar cuenta de Ingresos Exentos"));
				}

				if (gtZero(bases.descIvaGral))
				{
					movimientos.add(PolizaMovementBuilder.buildCobroCargo(mapaCuentas, cobro.getId(), cobro.getClienteId(), "__Descuento__", ++pdlid, nombresFacturas, bases.descIvaGral, "Doble clic para asignar cuenta de " + "Descuentos a la Tasa General"));
				}

				if (gtZero(bases.descIvaZfn))
				{
					movimientos.add(PolizaMovementBuilder.buildCobroCargo(mapaCuentas, cobro.getId(), cobro.getClienteId(), "__Descuento__Zfn", ++pdlid, nombresFacturas, bases.descIvaZfn, "Doble clic para asignar cuenta de Descuentos en la Zona Fronteriza Norte"));
				}

				if (gtZero(bases.descIvaCero))
				{
					movimientos.add(PolizaMovementBuilder.buildCobroCargo(mapaCuentas, cobro.getId(), cobro.getClienteId(), "__Descuento__Cero", ++pdlid, nombresFacturas, bases.descIvaCero, "Doble clic para asignar cuenta de " + "Descuentos a la Tasa Cero"));
				}

				if (gtZero(bases.descIvaExento))
				{
					movimientos.add(PolizaMovementBuilder.buildCobroCargo(mapaCuentas, cobro.getId(), cobro.getClienteId(), "__Descuento__Exento", ++pdlid, nombresFacturas, bases.descIvaExento, "Doble clic para asignar cuenta de Descuentos Exentos"));
				}

				//Se obtiene el total de la venta y el total gravado en impuestos
				BigDecimal parteGravada = CurrencyUtils.netOfDiscounts(CurrencyUtils.sum(bases.baseIvaGral, bases.baseIvaZfn, bases.baseIvaCero, bases.baseIvaExento), bases.descIvaGral, bases.descIvaZfn, bases.descIvaCero, bases.descIvaExento);

				for (CfdiImpuestoDto imp : impuestos)
				{
					BigDecimal importe = bases.impuestosMap.getOrDefault(imp.getNombreUnico(), ZERO);
					if (gtZero(importe))
					{
						if ("Traslado".equals(imp.getTipo()))
						{
							parteGravada = bgAdd(parteGravada, importe);
						}
						else
						{
							parteGravada = bgDel(parteGravada, importe);
						}
					}
				}

				if (gt(cobro.getMontoMxn() , parteGravada))
				{
					BigDecimal excedente = bgDel(cobro.getMontoMxn() , parteGravada);
					movimientos.add(PolizaMovementBuilder.buildCobroAbono(mapaCuentas, cobro.getId(), cobro.getClienteId(), "__Subtotal__Exedente", ++pdlid,nombresFacturas, excedente, "Doble clic para asignar cuenta para Ingresos en Exceso"));
				}

				for (CfdiImpuestoDto imp : nombresTraslados)
				{
					BigDecimal importe = bases.impuestosMap.getOrDefault(imp.getNombreUnico(), ZERO);
					if (gtZero(importe)==false)
					{
						continue;
					}

					final String nombre = PolizaMovementBuilder.describeTaxKind(imp.getSiglas(), imp.getTipo());
					movimientos.add(PolizaMovementBuilder.buildCobroAbono(mapaCuentas, cobro.getId(), 0, nombre, ++pdlid, nombresFacturas, importe, "Doble clic para asignar cuenta de " + nombre + " " + "Cobrado"));
				}
				for (CfdiImpuestoDto imp : nombresRetensiones)
				{
					BigDecimal importe = bases.impuestosMap.getOrDefault(imp.getNombreUnico(), ZERO);
					if (gtZero(importe)==false)
					{
						continue;
					}

					final String nombre = PolizaMovementBuilder.describeTaxKind(imp.getSiglas(), imp.getTipo());
					movimientos.add(PolizaMovementBuilder.buildCobroCargo(mapaCuentas, cobro.getId(), 0, nombre, ++pdlid, nombresFacturas, importe, "Doble clic para asignar cuenta de " + nombre + " " + "a Favor"));
				}

				// The bank cargo is added only for a positive MXN amount. The other lines of this
				// branch are already skipped when their amounts are zero.
				if (gtZero(cobro.getMontoMxn()))
				{
					NamedDescription np = CatalogConstants.FORMAS_PAGO.find(StringUtils.substring(cobro.getFormaPago(), 0, 2));
					if (np==null)
					{
						np = CatalogConstants.FORMA_PAGO_DEFAULT;
					}
					String ndescripcion="__Total__"+np.getName();
					boolean clegible = false;

					if (StringUtils.isNotBlank(cobro.getCuentaReceptorCuenta()))
					{
						ndescripcion += "__" + cobro.getCuentaReceptorCuenta();
						clegible = true;
					}

					movimientos.add(PolizaMovementBuilder.buildCobroCargo(mapaCuentas, cobro.getId(), 0, ndescripcion, ++pdlid, nombresFacturas, cobro.getMontoMxn(), "Doble clic para asignar cuenta de " + np.getDescription() + (clegible ? " "+cobro.getCuentaEmisorCuenta() : "")));
				}
			}

			// These placeholders feed the template for both the poliza concept and each movement
			// concept.
			final LocalDate fecha = LocalDateUtils.toLocalDate(cobro.getFechaPago());
			final Map<String, Object> params= new HashMap<>();
			params.put("${TD}",cobro.getTipoDocumento());
			params.put("${CONT_RFC}",cobro.getClienteRfc());
			params.put("${CONT_NOMBRE}",cobro.getClienteNombre());
			params.put("${CONT_CUENTA}",cobro.getCuentaEmisorCuenta());

			params.put("${AÑO}",fecha.getYear());
			params.put("${MES}", FormatUtils.TwoDigitsFormat.format(fecha.getMonthValue()));
			params.put("${MES_LETRA}",StringUtils.upperCase(fecha.format(LocalDateUtils.StringMonthFormat)));
			params.put("${DIA}",FormatUtils.TwoDigitsFormat.format(fecha.getDayOfMonth()));

			params.put("${CONCEPTO}",cobro.getConcepto());
			params.put("${FORMA_PAGO}",cobro.getFormaPago());
			params.put("${NO_OPERACION}",cobro.getNumeroOperacion());
			params.put("${CUENTA}",cobro.getCuentaReceptorCuenta());
			params.put("${COMENTARIOS}",StringUtils.trimToEmpty(cobro.getComentarios()));


			final List partidas = getPartidas(Arrays.asList(cobro));

			// The poliza starts with a number, ejercicio and periodo of 0 and zero totals. The
			// currency and method fields start as null.
			final PolizaDto poliza = new PolizaDto();
			poliza.setFecha(cobro.getFechaPago());
			poliza.setEjercicio(0);
			poliza.setPeriodo(0);
			poliza.setTipo(1);
			poliza.setTipoString("Ingreso");
			poliza.setNumero(0);
			poliza.setConcepto(template.renderPoliza(params));
			poliza.setTotalCargo(ZERO);
			poliza.setTotalAbono(ZERO);
			poliza.setClaveMetodo(null);
			poliza.setDescripcionMetodo(null);
			poliza.setCodigoMoneda(null);
			poliza.setDescripcionMoneda(null);
			poliza.setTipoCambio(null);

			movimientos.forEach((mov)->{
				template.fillConcepto(mov, params);
			});

			final PolizaEditor editor= new PolizaEditor(parentFrame(),configService(),empresaService(),contabilidadService(),userSession(),method,cuentas,cuentasActivas,partidas);
			editor.setTitle("Nueva Póliza de Ingreso: "+cobro.getConcepto());

			// The exchange rate is shown in the header only for cobros not in MXN.
			if("MXN".equals(monedaCobro)){
				editor.setHeaderText("Cuenta "+Integer.toString(i+1)+" de "+Integer.toString(cobrosRealizados.size())+". Cliente: "+cobro.getClienteNombre());
			}
			else{
				editor.setHeaderText("Cuenta "+Integer.toString(i+1)+" de "+Integer.toString(cobrosRealizados.size())+". Cliente: "+cobro.getClienteNombre()+" (Moneda: "+monedaCobro+", TC: "+FormatUtils.MillionFormatSixDigits.format(cobro.getTipoCambio())+")");
			}

			// Cancelling the editor stops the remaining cobros. Polizas accepted before that point
			// stay, and each accepted cobro has its table row refreshed from the service.
			if (editor.editPoliza(PolizaOrigen.Cobro,cobro.getId(), poliza,movimientos)==false)
			{
				break;
			}
			final CobroRealizadoDto refreshed = empresaService().findCobroRealizado(QueryFilters.byId(cobro.getId()));
			getPojoTable().getPojoModel().updatePojo(refreshed);
		}

		// Runs once after the loop, whether it ended normally or through a cancelled editor.
		SwingTableUtils.normalizeSelection((JTable)getPojoTable());
	}

}
