/*
 * Builds the data model for a new payment receipt (categoria "Pago", tipo comprobante "pago") from
 * already recorded collections. Each builder checks its input and loads the collection's
 * receivable movements, ordered by id, along with the invoices they settle. It turns each movement
 * into a MovimientoPagoIngresoDto, groups those under PagoIngresoDto entries and pairs them with a
 * zero-amount IngresoDto header and one fixed partida. The 3.3 builder copies balances as stored;
 * the 4.0 and factoring builders also set exchange rates and prorated taxes. Every builder returns
 * a new HashMap with keys ingreso, partidas, otros, series and clientes, and the 4.0 builder also
 * fills sucursales.
 */
package com.belnovio.cofac.util2;

import com.belnovio.common.util.NumericUtils;
import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.DispositionTypeCatalog;
import com.belnovio.aux.catalog.ExpenseTypeCatalog;
import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.aux.catalog.TaxObjectType;
import com.belnovio.cofac.Con.Transporte.CatalogCache;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoIngresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoIngresoDto;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.util.FormUtils;
import com.belnovio.common.querier.Order;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;

import static com.belnovio.aux.catalog.DescriptionCatalog.toKey;
import static com.belnovio.common.querier.Filters.on;
import static com.belnovio.common.util.CollectionUtils.toList;
import static com.belnovio.common.util.NumericUtils.ONE;
import static com.belnovio.common.util.NumericUtils.ZERO;
import static com.belnovio.common.util.NumericUtils.bgAdd;
import static com.belnovio.common.util.NumericUtils.bgDel;
import static com.belnovio.common.util.NumericUtils.bgDivide;
import static com.belnovio.common.util.NumericUtils.bgRound;
import static java.util.Arrays.asList;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.toMap;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.trimToNull;

/**
 * Has only static builders that share no fields, so each call depends only on its arguments and on
 * what the services return.
 */
public class PagoCfdiBuilder {

	/**
	 * Builds the 3.3 model from several collections of one client: one PagoIngresoDto per
	 * collection, each holding one movement per receivable link. The payments and movements take
	 * their amounts from the stored records, with no tax fields.
	 */
	public static Map<String, Object> buildPagoCfdi33(CatalogCache cat, AppContext context, List<CobroRealizadoDto> list_dto) {
		// The client comes from the first collection, so an empty list throws
		// IndexOutOfBoundsException before any check runs.
		int idCliente = list_dto.get(0).getClienteId();
		// Every collection is checked before any lookup. One that already has an emitted receipt,
		// or that belongs to another client, rejects the whole batch.
		for (CobroRealizadoDto cobro : list_dto) {
			if (cobro.getEmitidoId() > 0) {
				throw new RuntimeException("El ingreso ya generó su CFDI de pago");
			}
			if (idCliente != cobro.getClienteId()) {
				throw new RuntimeException("Todos los cobros deben pertenecer al mismo cliente");
			}
		}
		// The series list must hold at least one value. Its size decides further down whether a
		// serie is preselected.
		List<String> series = cat.getCatalogService().listValoresRemoto(context.getCompany(), "Pago");
		if (series.size() == 0) {
			throw new RuntimeException("No existen series disponibles para la categoria: Pago");
		}
		List<PagoIngresoDto> pagos = new ArrayList<>();
		for (CobroRealizadoDto cobro : list_dto) {
			// Ordering by e.id keeps the movements in the same order the receivable links were
			// stored in.
			List<CuentaPorCobrarMovimientoDto> relBancos = cat.getConfigService().findCuentasPorCobrarMovimiento(
					FilterBuilders.eq("e.cobrorealizado_id", cobro.getId()),
					toList(Order.asc("e.id")), -1, -1);
			List<MovimientoPagoIngresoDto> movs = new ArrayList<>();
			for (CuentaPorCobrarMovimientoDto relBan : relBancos) {
				// The 3.3 path loads each linked invoice with its own findIngreso call, while the
				// 4.0 paths load them all in one query.
				IngresoDto cfdi = cat.getConfigService().findIngreso(FilterBuilders.byId(relBan.getCuentaIngresoId()));
				// An invoice passes if its modalidad is exactly "CFDI" or its payment method
				// starts with the DEFERRED_PAYMENT name. Only when both fail does the batch abort,
				// naming the account concept.
				if (!"CFDI".equals(cfdi.getModalidad()) && !cfdi.getMetodoPago().startsWith(PaymentCatalog.DEFERRED_PAYMENT.getName())) {
					throw new RuntimeException(
							"El CFDI de la cuenta '" + relBan.getCuentaConcepto() + "' no puede generar CFDI de Pago por que es con método PUE");
				}
				// Only the id, exchange rate, installment number and the three balances are copied
				// here. The 3.3 movement gets no invoice uuid, serie, folio or taxes.
				MovimientoPagoIngresoDto mov = new MovimientoPagoIngresoDto();
				mov.setIngresoId(relBan.getCuentaIngresoId());
				mov.setTipoCambio(relBan.getTipoCambio());
				mov.setParcialidad(relBan.getParcialidad());
				mov.setSaldoAnterior(relBan.getSaldoAnterior());
				mov.setImportePagado(relBan.getImportePagado());
				mov.setSaldoInsoluto(relBan.getSaldoInsoluto());
				movs.add(mov);
			}
			PagoIngresoDto newPago = new PagoIngresoDto();
			newPago.setFechaPago(cobro.getFechaPago());
			newPago.setFormaPago(cobro.getFormaPago());
			newPago.setMoneda(cobro.getMoneda());
			newPago.setTipoCambio(cobro.getTipoCambio());
			// The payment amount is the collection's own monto, not a sum of the movements' paid
			// amounts.
			newPago.setMonto(cobro.getMonto());
			newPago.setNumeroOperacion(cobro.getNumeroOperacion());
			newPago.setCuentaEmisorId(cobro.getCuentaEmisorId());
			newPago.setCuentaEmisorCuenta(cobro.getCuentaEmisorCuenta());
			newPago.setCuentaEmisorBancoNombre(cobro.getCuentaEmisorBancoNombre());
			newPago.setCuentaReceptorId(cobro.getCuentaReceptorId());
			newPago.setCuentaReceptorCuenta(cobro.getCuentaReceptorCuenta());
			newPago.setCuentaReceptorBancoNombre(cobro.getCuentaReceptorBancoNombre());
			// When extra is not blank it must parse as a JSON object, or the JSONObject
			// constructor throws. optString without a default yields "" for a missing key, which
			// trimToNull turns into null.
			if (isNotBlank(cobro.getExtra())) {
				JSONObject extra = new JSONObject(cobro.getExtra());
				newPago.setTipoCadena(trimToNull(extra.optString("tipocadena")));
				newPago.setCertificadoPago(trimToNull(extra.optString("certificadopago")));
				newPago.setCadenaPago(trimToNull(extra.optString("cadenapago")));
				newPago.setSelloPago(trimToNull(extra.optString("sellopago")));
			}
			// The collection id travels with each payment, which links the receipt back to the
			// collection it came from.
			newPago.setCobroRealizadoId(cobro.getId());
			newPago.setMovs(movs);
			pagos.add(newPago);
		}

		Map<String, Object> otros = new HashMap<>();
		otros.put("pagos", pagos);
		// "ingresos" is always an empty list in this model.
		otros.put("ingresos", Collections.EMPTY_LIST);

		JSONObject extraExpense = new JSONObject();
		// The emitter regime "rf" is set only when code list 002 has exactly one entry. With zero
		// or several entries, extra stays an empty JSON object "{}".
		if (cat.getCodeList002().size() == 1) {
			extraExpense.put("rf", cat.getCodeList002().get(0));
		}

		// The single client whose id was checked in the loop above becomes the receipt's persona
		// and the only entry under "clientes".
		PersonaDto cliente = cat.getConfigService().findPersona(FilterBuilders.byId(idCliente));

		// The header carries no amounts: subtotal and total are ZERO, the currency is "XXX", the
		// payment form and method are null, and status starts as "Pendiente". The 3.3 header uses
		// the TO_BE_DEFINED use and leaves exportacion null.
		IngresoDto ingreso = new IngresoDto();
		ingreso.setModalidad("CFDI 3.3");
		ingreso.setSucursalId(0);
		ingreso.setPersonaId(cliente.getId());
		ingreso.setDomicilioId(0);
		ingreso.setUso(toKey(ExpenseTypeCatalog.TO_BE_DEFINED));
		ingreso.setCategoria("Pago");
		ingreso.setStatus("Pendiente");
		ingreso.setFechaExpedicion(new Date());
		// A serie is preselected only when exactly one is available. Otherwise it stays "", and
		// the full list is still returned under "series".
		ingreso.setSerie(series.size() == 1 ? series.get(0) : "");
		ingreso.setFolio("");
		ingreso.setFormaPago(null);
		ingreso.setCondicionesPago(null);
		ingreso.setTipoComprobante("pago");
		ingreso.setExportacion(null);
		ingreso.setMetodoPago(null);
		ingreso.setCuentaPago(null);
		// The place of issue comes from the cache's configText016 value.
		ingreso.setLugarExpedicion(cat.getConfigText016());
		ingreso.setDescuento(null);
		ingreso.setMotivoDescuento("");
		ingreso.setMoneda("XXX");
		ingreso.setTipoCambio(null);
		ingreso.setSubtotal(ZERO);
		ingreso.setTotal(ZERO);
		ingreso.setTotalLetra("");
		ingreso.setImpuestos(null);
		ingreso.setConfirmacion(null);
		ingreso.setXmlId(0);
		ingreso.setUuid(null);
		ingreso.setEnviado(null);
		ingreso.setFoliosCfdiId(0);
		ingreso.setCertificadoEmisor(null);
		ingreso.setDonatariaId(0);
		ingreso.setDonatariaObjetoSocialId(0);
		ingreso.setOrigenId(0);
		ingreso.setNominaId(0);
		ingreso.setContabilidad(null);
		ingreso.setStatusBanco(null);
		ingreso.setTipoDocumento(null);
		ingreso.setExtra(extraExpense.toString());

		// One fixed partida with quantity ONE and zero cost, amount and discount. In the 3.3 model
		// its tax object and taxes stay null.
		PartidaIngresoDto partida = new PartidaIngresoDto();
		partida.setCodigoSat("84111506");
		partida.setUnidadSat("ACT");
		partida.setCodigo("");
		partida.setUnidad("");
		partida.setDescripcion("Pago");
		partida.setCantidad(ONE);
		partida.setCostoUnitario(ZERO);
		partida.setImporte(ZERO);
		partida.setDescuento(ZERO);
		partida.setComentarios("");
		partida.setObjetoImpuesto(null);
		partida.setImpuestos(null);

		List<PartidaIngresoDto> partidas = new ArrayList<>();
		partidas.add(partida);

		// The returned map holds five keys; "clientes" is a one-element list built with toList.
		Map<String, Object> model = new HashMap<>();
		model.put("ingreso", ingreso);
		model.put("partidas", partidas);
		model.put("otros", otros);
		model.put("series", series);
		model.put("clientes", toList(cliente));
		return model;
	}

	/**
	 * Builds the 4.0 model for several collections of one client. Compared with 3.3 it also needs
	 * client regimes and fiscal settings, loads invoices and their lines in batches, sets
	 * per-movement exchange rates and prorated taxes, and merges those taxes into each payment.
	 */
	public static Map<String, Object> buildPagoCfdi40(CatalogCache cat, AppContext context, List<CobroRealizadoDto> list_dto) {
		// As in the 3.3 builder, an empty list fails here with IndexOutOfBoundsException.
		int idCliente = list_dto.get(0).getClienteId();
		for (CobroRealizadoDto cobro : list_dto) {
			if (cobro.getEmitidoId() > 0) {
				throw new RuntimeException("El ingreso ya generó su CFDI de pago");
			}
			if (idCliente != cobro.getClienteId()) {
				throw new RuntimeException("Todos los cobros deben pertenecer al mismo cliente");
			}
		}
		// The branch query has no filter and is ordered by id.
		List sucursales = cat.getConfigService()
				.findSucursales(null, toList(Order.asc("e.id")), -1, -1);
		// An empty branch list is replaced by null, so in that case the model's "sucursales" key
		// maps to null rather than to an empty list.
		if (sucursales.size() == 0) {
			sucursales = null;
		}
		PersonaDto cliente = cat.getConfigService().findPersona(FilterBuilders.byId(idCliente));
		// The client's regimes are stored as one pipe-separated string. A client with none stops
		// the build, and exactly one is later copied into extra as "rf_rec".
		List<String> regimenes = FormUtils.splitPipeList(cliente.getRegimenesFiscales());
		if (regimenes.size() == 0) {
			throw new RuntimeException("El cliente no tiene ningún régimen fiscal asignado, vaya a Empresa -> Catálogo de Clientes/Proveedores para configurarlo");
		}
		List<String> series = cat.getCatalogService().listValoresRemoto(context.getCompany(), "Pago");
		if (series.size() == 0) {
			throw new RuntimeException("No existen series disponibles para la categoria: Pago");
		}
		// The 4.0 path needs at least one code list 002 entry, while the 3.3 path only reads it
		// when it has exactly one.
		if (cat.getCodeList002().size() == 0) {
			throw new RuntimeException("No ha terminado de configurar sus datos fiscales, vaya a Empresa -> Configuraciones -> Datos Fiscales");
		}
		List<PagoIngresoDto> pagos = new ArrayList<>();
		for (CobroRealizadoDto cobro : list_dto) {
			List<CuentaPorCobrarMovimientoDto> relBancos = cat.getConfigService().findCuentasPorCobrarMovimiento(
					FilterBuilders.eq("e.cobrorealizado_id", cobro.getId()),
					toList(Order.asc("e.id")), -1, -1);
			// The invoice ids are gathered first so that invoices and their lines load in two
			// queries per collection instead of one query per movement.
			List<Integer> indgresoIds = relBancos.stream().map(x -> x.getCuentaIngresoId()).collect(Collectors.toList());
			// Invoices are keyed by id. Collectors.toMap throws IllegalStateException if the query
			// returns the same id twice.
			Map<Integer, IngresoDto> ingresosMap = cat.getConfigService()
					.findIngresos(FilterBuilders.eq("e.id", indgresoIds), null, -1, -1)
					.stream()
					.collect(toMap(x -> x.getId(), x -> x));
			// Invoice lines are grouped by invoice id. An invoice with no lines has no key, so the
			// lookup below gives null for it.
			Map ingresoMovsMap = cat.getConfigService().findPartidasIngresoLista(
					FilterBuilders.eq("e.ingreso_id", indgresoIds),
					null, -1, -1)
					.stream()
					.collect(groupingBy(x -> x.getIngresoId()));
			List<MovimientoPagoIngresoDto> movs = new ArrayList<>();
			for (CuentaPorCobrarMovimientoDto relBan : relBancos) {
				IngresoDto cfdi = ingresosMap.get(relBan.getCuentaIngresoId());
				List cfdiMovs = (List) ingresoMovsMap.get(relBan.getCuentaIngresoId());
				// Invoices with modalidad "CFD" or exactly "CFDI" cannot be linked to a payment
				// complement in 4.0, unlike in the 3.3 path where "CFDI" passes.
				if ("CFD".equals(cfdi.getModalidad()) || "CFDI".equals(cfdi.getModalidad())) {
					throw new RuntimeException(
							"El CFDI de la cuenta '" + relBan.getCuentaConcepto() + "' no se puede asignar a un complemento de pago");
				}
				// After that, the payment method must start with the DEFERRED_PAYMENT name,
				// otherwise the whole build aborts.
				if (!cfdi.getMetodoPago().startsWith(PaymentCatalog.DEFERRED_PAYMENT.getName())) {
					throw new RuntimeException(
							"El CFDI de la cuenta '" + relBan.getCuentaConcepto() + "' no puede generar CFDI de Pago por que es con método PUE");
				}
				MovimientoPagoIngresoDto mov = new MovimientoPagoIngresoDto();
				mov.setIngresoId(relBan.getCuentaIngresoId());
				mov.setIngresoModalidad(cfdi.getModalidad());
				mov.setIngresoUuid(cfdi.getUuid());
				mov.setIngresoSerie(cfdi.getSerie());
				mov.setIngresoFolio(cfdi.getFolio());
				mov.setIngresoMetodoPago(cfdi.getMetodoPago());
				// The movement's currency is taken from the receivable link, while the exchange
				// rate below compares the collection's and the invoice's currencies.
				mov.setIngresoMoneda(relBan.getMoneda());
				// Example: a USD collection against a USD invoice gives ONE. Against an MXN
				// invoice it copies the collection's rate, say 17.5. Against an invoice in another
				// foreign currency with rate 20, it gives ONE divided by 20, rounded to six
				// places: 0.050000.
				if (cobro.getMoneda().equals(cfdi.getMoneda())) {
					mov.setTipoCambio(ONE);
				} else if ("MXN".equals(cfdi.getMoneda())) {
					mov.setTipoCambio(cobro.getTipoCambio());
				} else {
					mov.setTipoCambio(bgRound(bgDivide(ONE, cfdi.getTipoCambio()), 6));
				}
				mov.setParcialidad(relBan.getParcialidad());
				mov.setSaldoAnterior(relBan.getSaldoAnterior());
				mov.setImportePagado(relBan.getImportePagado());
				mov.setSaldoInsoluto(relBan.getSaldoInsoluto());
				// calcular los impuestos de este pago
				List traslados = TaxUtils.proratedTaxesForIncome(cfdi, cfdiMovs, mov.getImportePagado());
				// Taxes come from prorating the invoice's lines over this movement's paid amount.
				// A non-empty result marks the movement as a tax object and stores the list as
				// JSON; an empty one marks it noTaxObject and leaves impuestos unset.
				if (traslados.size() > 0) {
					mov.setObjetoImpuesto(DescriptionCatalog.toKey(TaxObjectType.taxObject));
					mov.setImpuestos(TaxUtils.taxListToJson(traslados));
				} else {
					mov.setObjetoImpuesto(DescriptionCatalog.toKey(TaxObjectType.noTaxObject));
				}
				movs.add(mov);
			}
			PagoIngresoDto newPago = new PagoIngresoDto();
			newPago.setFechaPago(cobro.getFechaPago());
			newPago.setFormaPago(cobro.getFormaPago());
			newPago.setMoneda(cobro.getMoneda());
			newPago.setTipoCambio(cobro.getTipoCambio());
			newPago.setMonto(cobro.getMonto());
			newPago.setNumeroOperacion(cobro.getNumeroOperacion());
			newPago.setCuentaEmisorId(cobro.getCuentaEmisorId());
			newPago.setCuentaEmisorCuenta(cobro.getCuentaEmisorCuenta());
			newPago.setCuentaEmisorBancoNombre(cobro.getCuentaEmisorBancoNombre());
			newPago.setCuentaReceptorId(cobro.getCuentaReceptorId());
			newPago.setCuentaReceptorCuenta(cobro.getCuentaReceptorCuenta());
			newPago.setCuentaReceptorBancoNombre(cobro.getCuentaReceptorBancoNombre());
			// An optString default of null plus trimToNull also gives null for missing or blank
			// keys. A non-JSON extra still throws.
			if (isNotBlank(cobro.getExtra())) {
				JSONObject extra = new JSONObject(cobro.getExtra());
				newPago.setTipoCadena(trimToNull(extra.optString("tipocadena", null)));
				newPago.setCertificadoPago(trimToNull(extra.optString("certificadopago", null)));
				newPago.setCadenaPago(trimToNull(extra.optString("cadenapago", null)));
				newPago.setSelloPago(trimToNull(extra.optString("sellopago", null)));
			}
			newPago.setCobroRealizadoId(cobro.getId());
			// The payment's impuestos come from merging the taxes of the movements just built,
			// passed in directly, so this works even before setMovs.
			newPago.setImpuestos(TaxUtils.taxListToJson(TaxUtils.mergeTaxesForPayment(newPago, movs)));
			newPago.setMovs(movs);
			pagos.add(newPago);
		}

		Map<String, Object> otros = new HashMap<>();
		otros.put("pagos", pagos);
		otros.put("ingresos", Collections.EMPTY_LIST);

		// Beyond "rf", the 4.0 extra also gets "rf_rec" when the receiver has exactly one regime.
		JSONObject extraExpense = new JSONObject();
		if (cat.getCodeList002().size() == 1) {
			extraExpense.put("rf", cat.getCodeList002().get(0));
		}
		if (regimenes.size() == 1) {
			extraExpense.put("rf_rec", regimenes.get(0));
		}

		// The header matches the 3.3 one except for modalidad "CFDI 4.0", the PAYMENTS use and an
		// exportacion set to the notApplicable key.
		IngresoDto ingreso = new IngresoDto();
		ingreso.setModalidad("CFDI 4.0");
		ingreso.setSucursalId(0);
		ingreso.setPersonaId(cliente.getId());
		ingreso.setDomicilioId(0);
		ingreso.setUso(toKey(ExpenseTypeCatalog.PAYMENTS));
		ingreso.setCategoria("Pago");
		ingreso.setStatus("Pendiente");
		ingreso.setFechaExpedicion(new Date());
		ingreso.setSerie(series.size() == 1 ? series.get(0) : "");
		ingreso.setFolio("");
		ingreso.setFormaPago(null);
		ingreso.setCondicionesPago(null);
		ingreso.setTipoComprobante("pago");
		ingreso.setExportacion(toKey(DispositionTypeCatalog.notApplicable));
		ingreso.setMetodoPago(null);
		ingreso.setCuentaPago(null);
		ingreso.setLugarExpedicion(cat.getConfigText016());
		ingreso.setDescuento(null);
		ingreso.setMotivoDescuento("");
		ingreso.setMoneda("XXX");
		ingreso.setTipoCambio(null);
		ingreso.setSubtotal(ZERO);
		ingreso.setTotal(ZERO);
		ingreso.setTotalLetra("");
		ingreso.setImpuestos(null);
		ingreso.setConfirmacion(null);
		ingreso.setXmlId(0);
		ingreso.setUuid(null);
		ingreso.setEnviado(null);
		ingreso.setFoliosCfdiId(0);
		ingreso.setCertificadoEmisor(null);
		ingreso.setDonatariaId(0);
		ingreso.setDonatariaObjetoSocialId(0);
		ingreso.setOrigenId(0);
		ingreso.setNominaId(0);
		ingreso.setContabilidad(null);
		ingreso.setStatusBanco(null);
		ingreso.setTipoDocumento(null);
		ingreso.setExtra(extraExpense.toString());

		PartidaIngresoDto partida = new PartidaIngresoDto();
		partida.setCodigoSat("84111506");
		partida.setUnidadSat("ACT");
		partida.setCodigo("");
		partida.setUnidad("");
		partida.setDescripcion("Pago");
		partida.setCantidad(ONE);
		partida.setCostoUnitario(ZERO);
		partida.setImporte(ZERO);
		partida.setDescuento(ZERO);
		// In 4.0 the fixed partida is explicitly marked noTaxObject.
		partida.setObjetoImpuesto(DescriptionCatalog.toKey(TaxObjectType.noTaxObject));
		partida.setImpuestos(null);
		partida.setComentarios("");

		List<PartidaIngresoDto> partidas = new ArrayList<>();
		partidas.add(partida);

		Map<String, Object> model = new HashMap<>();
		model.put("ingreso", ingreso);
		model.put("partidas", partidas);
		model.put("otros", otros);
		// This is the only builder that puts "sucursales" into the model.
		model.put("sucursales", sucursales);
		model.put("series", series);
		model.put("clientes", toList(cliente));
		return model;
	}

	/**
	 * Builds a 4.0 model for a single collection settled through factoring. Each receivable link
	 * yields two movements on the same invoice, one for the factored amount and one for the
	 * commission, collected into two separate payments. The receipt is issued to the persona of
	 * the collection's linked expense.
	 */
	public static Map<String, Object> buildFactorajePagoCfdi(CatalogCache cat, AppContext context, CobroRealizadoDto cobro) {
		if (cobro.getEmitidoId() > 0) {
			throw new RuntimeException("El ingreso ya generó su CFDI de pago");
		}
		// The expense linked to the collection supplies the persona who acts as the factor and
		// becomes the receipt's persona.
		EgresoDto egreso = cat.getConfigService().findEgreso(on().eq("e.id", cobro.getEgresoId()).get());

		PersonaDto proveedor = cat.getConfigService().findPersona(on().eq("e.id", egreso.getPersonaId()).get());
		// The factor must have at least one fiscal regime. The error names the factor.
		List<String> regimenes = FormUtils.splitPipeList(proveedor.getRegimenesFiscales());
		if (regimenes.size() == 0) {
			throw new RuntimeException(
					"El Factor [" + proveedor.getNombre() + "] no tiene ningún régimen fiscal asignado, vaya a Empresa -> Catálogo de Clientes/Proveedores para configurarlo");
		}
		List<String> series = cat.getCatalogService().listValoresRemoto(context.getCompany(), "Pago");
		if (series.size() == 0) {
			throw new RuntimeException("No existen series disponibles para la categoria: Pago");
		}
		if (cat.getCodeList002().size() == 0) {
			throw new RuntimeException("No ha terminado de configurar sus datos fiscales, vaya a Empresa -> Configuraciones -> Datos Fiscales");
		}

		// The receivable links, invoices and invoice lines load the same way as in the 4.0
		// builder, but for one collection only.
		List<CuentaPorCobrarMovimientoDto> relaciones = cat.getConfigService().findCuentasPorCobrarMovimiento(
				FilterBuilders.eq("e.cobrorealizado_id", cobro.getId()),
				toList(Order.asc("e.id")), -1, -1);
		List<Integer> indgresoIds = relaciones.stream().map(x -> x.getCuentaIngresoId()).collect(Collectors.toList());
		Map<Integer, IngresoDto> ingresosMap = cat.getConfigService()
				.findIngresos(FilterBuilders.eq("e.id", indgresoIds), null, -1, -1)
				.stream()
				.collect(toMap(x -> x.getId(), x -> x));
		Map ingresoMovsMap = cat.getConfigService().findPartidasIngresoLista(FilterBuilders.eq("e.ingreso_id", indgresoIds),
				null, -1, -1)
				.stream()
				.collect(groupingBy(x -> x.getIngresoId()));
		// Per-movement factoring amounts are read from the collection's impuestosMxn JSON, which
		// holds one object per movement keyed by CfdiReportUtils.movimientoLabel.
		JSONObject cobroImpuestos = VentaJsonUtils.parseJsonOrEmpty(cobro.getImpuestosMxn());
		List<MovimientoPagoIngresoDto> movsFactoraje = new ArrayList<>();
		List<MovimientoPagoIngresoDto> movsComision = new ArrayList<>();
		for (CuentaPorCobrarMovimientoDto relBan : relaciones) {
			IngresoDto cfdi = ingresosMap.get(relBan.getCuentaIngresoId());
			List cfdiMovs = (List) ingresoMovsMap.get(relBan.getCuentaIngresoId());
			// org.json's getJSONObject throws JSONException when the label is missing or not an
			// object, before the factor_pag check can run.
			JSONObject facs = cobroImpuestos.getJSONObject(CfdiReportUtils.movimientoLabel(relBan));
			if (!facs.has("factor_pag")) {
				throw new RuntimeException("El pago no contiene la información para generar el CRP por Factoraje, elimínelo y creelo de nuevo");
			}
			// El CRP por factoraje
			if ("CFD".equals(cfdi.getModalidad()) || "CFDI".equals(cfdi.getModalidad())) {
				throw new RuntimeException(
						"El CFDI de la cuenta '" + relBan.getCuentaConcepto() + "' no se puede asignar a un complemento de pago");
			}
			if (!cfdi.getMetodoPago().startsWith(PaymentCatalog.DEFERRED_PAYMENT.getName())) {
				throw new RuntimeException(
						"El CFDI de la cuenta '" + relBan.getCuentaConcepto() + "' no puede generar CFDI de Pago por que es con método PUE");
			}

			// The factoring movement copies invoice identifiers and picks its exchange rate
			// exactly as the 4.0 builder does.
			MovimientoPagoIngresoDto movFac = new MovimientoPagoIngresoDto();
			movFac.setIngresoId(relBan.getCuentaIngresoId());
			movFac.setIngresoModalidad(cfdi.getModalidad());
			movFac.setIngresoUuid(cfdi.getUuid());
			movFac.setIngresoSerie(cfdi.getSerie());
			movFac.setIngresoFolio(cfdi.getFolio());
			movFac.setIngresoMetodoPago(cfdi.getMetodoPago());
			movFac.setIngresoMoneda(relBan.getMoneda());
			if (cobro.getMoneda().equals(cfdi.getMoneda())) {
				movFac.setTipoCambio(ONE);
			} else if ("MXN".equals(cfdi.getMoneda())) {
				movFac.setTipoCambio(cobro.getTipoCambio());
			} else {
				movFac.setTipoCambio(bgRound(bgDivide(ONE, cfdi.getTipoCambio()), 6));
			}
			// Each stored installment becomes an odd and even pair so the two movements don't
			// share a number: installment 1 gives 1 and 2, installment 2 gives 3 and 4.
			movFac.setParcialidad(relBan.getParcialidad() * 2 - 1);
			movFac.setSaldoAnterior(relBan.getSaldoAnterior());
			// The paid amount is factor_pag from the JSON, not the link's stored importe pagado.
			movFac.setImportePagado(facs.getBigDecimal("factor_pag"));
			// The remaining balance is recomputed with bgDel from the prior balance and
			// factor_pag, for example 1000 and 900 giving 100.
			movFac.setSaldoInsoluto(bgDel(movFac.getSaldoAnterior(), movFac.getImportePagado()));
			// calcular los impuestos
			List trasladFac = TaxUtils.proratedTaxesForIncome(cfdi, cfdiMovs, movFac.getImportePagado());
			if (trasladFac.size() > 0) {
				movFac.setObjetoImpuesto(DescriptionCatalog.toKey(TaxObjectType.taxObject));
				movFac.setImpuestos(TaxUtils.taxListToJson(trasladFac));
			} else {
				movFac.setObjetoImpuesto(DescriptionCatalog.toKey(TaxObjectType.noTaxObject));
			}
			movsFactoraje.add(movFac);

			// El CRP por comision por factoraje
			MovimientoPagoIngresoDto movCom = new MovimientoPagoIngresoDto();
			// The commission movement reads its identifiers, rate and starting balance from
			// movFac, so it must be built after movFac is complete.
			movCom.setIngresoId(movFac.getIngresoId());
			movCom.setIngresoModalidad(movFac.getIngresoModalidad());
			movCom.setIngresoUuid(movFac.getIngresoUuid());
			movCom.setIngresoSerie(movFac.getIngresoSerie());
			movCom.setIngresoFolio(movFac.getIngresoFolio());
			movCom.setIngresoMetodoPago(movFac.getIngresoMetodoPago());
			movCom.setIngresoMoneda(movFac.getIngresoMoneda());
			movCom.setTipoCambio(movFac.getTipoCambio());
			movCom.setParcialidad(movFac.getParcialidad() + 1);
			// The balances chain: the commission starts from the factoring movement's remaining
			// balance. Continuing the example, 100 with factor_com 30 leaves 70.
			movCom.setSaldoAnterior(movFac.getSaldoInsoluto());
			// factor_com is not checked beforehand; getBigDecimal throws JSONException if it is
			// absent.
			movCom.setImportePagado(facs.getBigDecimal("factor_com"));
			movCom.setSaldoInsoluto(bgDel(movCom.getSaldoAnterior(), movCom.getImportePagado()));
			// calcular los impuestos
			List trasladCom = TaxUtils.proratedTaxesForIncome(cfdi, cfdiMovs, movCom.getImportePagado());
			if (trasladCom.size() > 0) {
				movCom.setObjetoImpuesto(DescriptionCatalog.toKey(TaxObjectType.taxObject));
				movCom.setImpuestos(TaxUtils.taxListToJson(trasladCom));
			} else {
				movCom.setObjetoImpuesto(DescriptionCatalog.toKey(TaxObjectType.noTaxObject));
			}
			movsComision.add(movCom);
		}
		// Construir el CRP por Factoraje
		PagoIngresoDto pagoFactoraje = new PagoIngresoDto();
		pagoFactoraje.setFechaPago(cobro.getFechaPago());
		pagoFactoraje.setFormaPago(cobro.getFormaPago());
		pagoFactoraje.setMoneda(cobro.getMoneda());
		pagoFactoraje.setTipoCambio(cobro.getTipoCambio());
		// The factoring payment's amount is the sum of its movements' factor_pag values, starting
		// from ZERO, rather than the collection's monto.
		pagoFactoraje.setMonto(movsFactoraje.stream().map(x -> x.getImportePagado()).reduce(ZERO, (a, x) -> bgAdd(a, x)));
		pagoFactoraje.setNumeroOperacion(cobro.getNumeroOperacion());
		pagoFactoraje.setCuentaEmisorId(cobro.getCuentaEmisorId());
		pagoFactoraje.setCuentaEmisorCuenta(cobro.getCuentaEmisorCuenta());
		pagoFactoraje.setCuentaEmisorBancoNombre(cobro.getCuentaEmisorBancoNombre());
		pagoFactoraje.setCuentaReceptorId(cobro.getCuentaReceptorId());
		pagoFactoraje.setCuentaReceptorCuenta(cobro.getCuentaReceptorCuenta());
		pagoFactoraje.setCuentaReceptorBancoNombre(cobro.getCuentaReceptorBancoNombre());
		if (isNotBlank(cobro.getExtra())) {
			JSONObject extra = new JSONObject(cobro.getExtra());
			pagoFactoraje.setTipoCadena(trimToNull(extra.optString("tipocadena", null)));
			pagoFactoraje.setCertificadoPago(trimToNull(extra.optString("certificadopago", null)));
			pagoFactoraje.setCadenaPago(trimToNull(extra.optString("cadenapago", null)));
			pagoFactoraje.setSelloPago(trimToNull(extra.optString("sellopago", null)));
		}
		pagoFactoraje.setCobroRealizadoId(cobro.getId());
		// Taxes for each payment are merged only from its own list of movements.
		pagoFactoraje.setImpuestos(TaxUtils.taxListToJson(TaxUtils.mergeTaxesForPayment(pagoFactoraje, movsFactoraje)));
		pagoFactoraje.setMovs(movsFactoraje);

		// Construir el CRP por Comision
		PagoIngresoDto pagoComision = new PagoIngresoDto();
		pagoComision.setFechaPago(cobro.getFechaPago());
		// The commission payment uses the compensation payment form. It copies date, currency,
		// rate and operation number, but sets no bank accounts or extra signature fields.
		pagoComision.setFormaPago(toKey(PaymentFormCatalog.compensation));
		pagoComision.setMoneda(cobro.getMoneda());
		pagoComision.setTipoCambio(cobro.getTipoCambio());
		// Its amount is the sum of the factor_com values.
		pagoComision.setMonto(movsComision.stream().map(x -> x.getImportePagado()).reduce(ZERO, (a, x) -> bgAdd(a, x)));
		pagoComision.setNumeroOperacion(cobro.getNumeroOperacion());
		pagoComision.setImpuestos(TaxUtils.taxListToJson(TaxUtils.mergeTaxesForPayment(pagoComision, movsComision)));
		pagoComision.setMovs(movsComision);

		Map<String, Object> otros = new HashMap<>();
		// The factoring payment comes first and the commission payment second under "pagos".
		otros.put("pagos", asList(pagoFactoraje, pagoComision));
		otros.put("ingresos", Collections.emptyList());

		JSONObject extraExpense = new JSONObject();
		if (cat.getCodeList002().size() == 1) {
			extraExpense.put("rf", cat.getCodeList002().get(0));
		}
		// "rf_rec" here comes from the factor's regimes, since the factor is the receiver.
		if (regimenes.size() == 1) {
			extraExpense.put("rf_rec", regimenes.get(0));
		}

		IngresoDto ingreso = new IngresoDto();
		ingreso.setModalidad("CFDI 4.0");
		ingreso.setSucursalId(0);
		// The factor, not a client, is the receipt's persona. It is also the only entry under
		// "clientes" below.
		ingreso.setPersonaId(proveedor.getId());
		ingreso.setDomicilioId(0);
		ingreso.setUso(toKey(ExpenseTypeCatalog.PAYMENTS));
		ingreso.setCategoria("Pago");
		ingreso.setStatus("Pendiente");
		ingreso.setFechaExpedicion(new Date());
		ingreso.setSerie(series.size() == 1 ? series.get(0) : "");
		ingreso.setFolio("");
		ingreso.setFormaPago(null);
		ingreso.setCondicionesPago(null);
		ingreso.setTipoComprobante("pago");
		ingreso.setExportacion(toKey(DispositionTypeCatalog.notApplicable));
		ingreso.setMetodoPago(null);
		ingreso.setCuentaPago(null);
		ingreso.setLugarExpedicion(cat.getConfigText016());
		ingreso.setDescuento(null);
		ingreso.setMotivoDescuento("");
		ingreso.setMoneda("XXX");
		ingreso.setTipoCambio(null);
		ingreso.setSubtotal(ZERO);
		ingreso.setTotal(ZERO);
		ingreso.setTotalLetra("");
		ingreso.setImpuestos(null);
		ingreso.setConfirmacion(null);
		ingreso.setXmlId(0);
		ingreso.setUuid(null);
		ingreso.setEnviado(null);
		ingreso.setFoliosCfdiId(0);
		ingreso.setCertificadoEmisor(null);
		ingreso.setDonatariaId(0);
		ingreso.setDonatariaObjetoSocialId(0);
		ingreso.setOrigenId(0);
		ingreso.setNominaId(0);
		ingreso.setContabilidad(null);
		ingreso.setStatusBanco(null);
		ingreso.setTipoDocumento(null);
		ingreso.setExtra(extraExpense.toString());

		PartidaIngresoDto partida = new PartidaIngresoDto();
		partida.setCodigoSat("84111506");
		partida.setUnidadSat("ACT");
		partida.setCodigo("");
		partida.setUnidad("");
		partida.setDescripcion("Pago");
		partida.setCantidad(ONE);
		partida.setCostoUnitario(ZERO);
		partida.setImporte(ZERO);
		partida.setDescuento(ZERO);
		partida.setObjetoImpuesto(DescriptionCatalog.toKey(TaxObjectType.noTaxObject));
		partida.setImpuestos(null);
		partida.setComentarios("");

		List<PartidaIngresoDto> partidas = new ArrayList<>();
		partidas.add(partida);

		Map<String, Object> model = new HashMap<>();
		model.put("ingreso", ingreso);
		model.put("partidas", partidas);
		model.put("otros", otros);
		// Unlike the 4.0 builder, this model has no "sucursales" key.
		model.put("series", series);
		model.put("clientes", toList(proveedor));
		return model;
	}

}
