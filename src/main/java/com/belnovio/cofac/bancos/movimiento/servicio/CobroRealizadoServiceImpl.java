/*
 * Records, edits and cancels customer collections (cobros) in the cobrorealizado table and keeps
 * the linked receivables, invoices, sales, pagoingreso rows and factoring payments in step with
 * them. Write paths validate input with Spring Assert and, except for linking and unlinking a
 * payment CFDI, refuse dates in closed months. They take new ids from cofac_sequence, insert or
 * diff-update rows through the Query builder, and then recompute paid sums and status text
 * (Abonada, Cobrada, Por Cobrar) on the related records. The tipodocumento stored on each cobro
 * (CxC, Factoraje, CfdiEmitido, CfdisEmitidos, CfdiRecibido, Ninguno) decides what
 * cancelCollectionById later undoes. Read methods build joined selects, and callers' filters refer
 * to the aliases those selects define.
 */
package com.belnovio.cofac.bancos.movimiento.servicio;

import com.belnovio.aux.base.NodeAccessors;
import com.belnovio.certs.CfdiXml;
import com.belnovio.cfdi.complemento.EmisorCFDI;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.ledger.CollectionService;
import com.belnovio.cofac.mapper.bancos.CobroRealizadoRowMapper;
import com.belnovio.cofac.mapper.bancos.CuentaPorCobrarMovimientoMapper;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoIngresoDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaDto;
import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.cofac.spring.main.GlobalDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Gets queryInt, queryBigDecimal, executeUpdate2, applyFilters and the connection provider from
 * BaseQueryDao. Statements built in this class all go through
 * getConnectionProvider().getDataSource(), while lookups through empresaData and globalData go
 * through those DAOs.
 */
public class CobroRealizadoServiceImpl extends BaseQueryDao implements CollectionService {

	/**
	 * Company-scoped DAOs used for receivables, personas, issued and received CFDIs, bank
	 * accounts, fiscal-period status, pagoingreso, pagorealizado, polizas and configuration flags.
	 */
	@Autowired
	private EmpresaDataContext empresaData;

	/**
	 * Used only by saveCollections, to get the postal-code value and a global boolean setting that
	 * are passed to the tax proration.
	 */
	@Autowired
	private GlobalDataContext globalData;

	/**
	 * Shared precondition check for one cobro. It is called first by applyCollectionMovements,
	 * linkCollectionMovements, saveCollectionBatch (once per row), insertIncomeCollection,
	 * insertCollection, registerCollection and updateCollection. It also changes the dto: a blank
	 * moneda becomes MXN and numeroOperacion is trimmed to empty. Later diff checks and inserts
	 * therefore see the normalized values. A failed Assert throws IllegalArgumentException with
	 * the Spanish message.
	 */
	private void validateCobro(CobroRealizadoDto dto) {
		Assert.notNull(dto, "El cobro es inválido");
		Assert.hasText(dto.getConcepto(), "El concepto es requerido");
		Assert.notNull(dto.getFechaPago(), "La fecha de pago es inválida");
		Assert.hasText(dto.getFormaPago(), "La forma de pago es inválida");

		// The default is applied before the exchange-rate rule below, so a blank currency never
		// requires tipoCambio.
		if (StringUtils.trimToNull(dto.getMoneda()) == null) {
			dto.setMoneda("MXN");
		}

		// Zero is accepted, and monto only has to be non-null and not negative. Example: a monto
		// of 0 in USD passes this check but still needs a tipoCambio above zero.
		Assert.isTrue(dto.getMonto() != null && NumericUtils.gteZero(dto.getMonto()), "El monto debe ser igual o mayor que cero");

		if (!"MXN".equals(dto.getMoneda())) {
			Assert.isTrue(dto.getTipoCambio() != null && NumericUtils.gtZero(dto.getTipoCambio()), "El tipo de cambio es requerido");
		}

		// An id of zero or less means no account. Only positive ids are looked up, and those must
		// exist.
		if (dto.getCuentaEmisorId() > 0) {
			Assert.notNull(empresaData.cuentaBancariaDao().findOne(FilterBuilders.byId(dto.getCuentaEmisorId())), "La cuenta bancaria del emisor no existe con el id proporcionado");
		}
		if (dto.getCuentaReceptorId() > 0) {
			Assert.notNull(empresaData.cuentaBancariaDao().findOne(FilterBuilders.byId(dto.getCuentaReceptorId())), "La cuenta bancaria del receptor no existe con el id proporcionado");
		}

		// A null number becomes an empty string, which matches the trimToEmpty used when
		// numerooperacion is inserted.
		dto.setNumeroOperacion(StringUtils.trimToEmpty(dto.getNumeroOperacion()));
	}
	/**
	 * Creates one CxC cobro that pays several receivables at once. Every importe is validated
	 * before any write. It then inserts the cobrorealizado row and one cuentaporcobrarmovimiento
	 * per importe, and refreshes each account's pagado, pagadomxn and status plus the statusbanco
	 * of its venta or ingreso. When emitidoId is set, the cobro is also tied to a payment CFDI and
	 * its pagoingreso row. Returns the new cobro id, which applyCollectionWithPayment reuses for
	 * factoring.
	 */
	@Override
	public int applyCollectionMovements(CobroRealizadoDto cobro, List<CuentaPorCobrarMovimientoDto> importes) {

		validateCobro(cobro);

		Assert.notEmpty(importes, "Los importes son inválidos");
		// The closed-month check uses the cobro's fechaPago. Assert.isTrue(false, ...) is how this
		// class throws with a custom message.
		if (empresaData.statusEjercicioDao().isClosed(cobro.getFechaPago())) {
			Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(cobro.getFechaPago()));
		}

		// clienteId is not range-checked first, so a missing persona fails the notNull below.
		PersonaDto cliente = empresaData.personaDao().findOne(FilterBuilders.byId(cobro.getClienteId()));
		Assert.notNull(cliente, "El cliente no existe con el id proporcionado");

		Map<Integer, CuentaPorCobrarDto> accounts = new HashMap<>();
		// Validation pass, with nothing written until every importe passes. Each importe must name
		// an account and have a positive parcialidad, a currency, and a positive previous balance.
		// Its paid amount must be positive and no larger than that balance, and it also needs a
		// positive peso amount and a taxes JSON.
		for (CuentaPorCobrarMovimientoDto importe : importes) {
			Assert.isTrue(importe.getCuentaId() > 0, "El id de una cuenta por cobrar es cero");
			Assert.isTrue(importe.getParcialidad() > 0, "La parcialidad debe ser mayor que cero en una cuenta por cobrar");
			Assert.hasText(importe.getMoneda(), "La moneda debe existir en una cuenta por cobrar");
			Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(importe.getSaldoAnterior())), "El saldo actual debe ser mayor que cero");
			Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(importe.getImportePagado())), "El monto pagado debe ser mayor que cero");
			Assert.isTrue(NumericUtils.lte(importe.getImportePagado(), importe.getSaldoAnterior()), "El monto pagado debe ser menor o igual que el saldo actual");
			Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(importe.getImportePagadoMxn())), "El importe pagado en pesos es inválido");
			Assert.notNull(importe.getImpuestosJson(), "La información para impuestos es inválida");

			CuentaPorCobrarDto cxc = empresaData.cuentaPorCobrarDao().findOne(FilterBuilders.byId(importe.getCuentaId()));
			Assert.notNull(cxc, "La cuenta no existe con el id proporcionado");
			Assert.isTrue(cxc.getClienteId() == cliente.getId(), "El cliente es diferente para la cuenta por cobrar: " + cxc.getConcepto());
			// Overpayment guard against the stored account: pagado plus this payment must not
			// exceed total. Example: total 1000 with pagado 700 passes for an importe of 300
			// (1000) and fails for 400 (1100).
			Assert.isTrue(NumericUtils.lte(NumericUtils.bgAdd(cxc.getPagado(), importe.getImportePagado()), cxc.getTotal()), "El importe pagado da un saldo negativo para la cuenta: " + cxc.getConcepto());
			if ("Cobrada".equals(cxc.getStatus())) {
				Assert.isTrue(false, "La cuenta por cobrar ya fue cobrada: " + cxc.getConcepto());
			}
			if ("Cancelada".equals(cxc.getStatus())) {
				Assert.isTrue(false, "La cuenta por cobrar ya fue cancelada: " + cxc.getConcepto());
			}
			// The map rejects a second importe for the same account. It also caches the loaded
			// account for both write loops, so each account's stored pagadoMxn is read once.
			Assert.isTrue(!accounts.containsKey(importe.getCuentaId()), "La cuenta está duplicada: " + cxc.getConcepto());
			accounts.put(importe.getCuentaId(), cxc);
		}

		// Linking to a payment CFDI at creation needs both the ingreso id, whose tipoComprobante
		// must be pago, and the pagoingreso row id in emitidoXmlId.
		if (cobro.getEmitidoId() > 0) {
			IngresoDto pago = empresaData.ingresoDao().getOneById(cobro.getEmitidoId());
			Assert.notNull(pago, "El cfdi emitido de pago no existe con el id proporcionado");
			Assert.isTrue("pago".equals(pago.getTipoComprobante()), "El tipo de comprobate no es pago para el cfdi emitido en el cobro");
			Assert.isTrue(cobro.getEmitidoXmlId() > 0, "No se proporcionó el id del pagoingreso");
			PagoIngresoDto pagoIngreso = empresaData.pagoIngresoDao().findOne(FilterBuilders.byId(cobro.getEmitidoXmlId()));
			Assert.notNull(pagoIngreso, "El pagoingreso no existe con el id proporcionado");
		}

		// The totals are gathered in a separate pass so that the single cobro insert can carry
		// them. createdOn is the creation time stored on that row.
		Date createdOn = new Date();
		BigDecimal importePagadoMxn = NumericUtils.ZERO;
		JSONObject impuestos = new JSONObject();
		for (CuentaPorCobrarMovimientoDto importe : importes) {
			CuentaPorCobrarDto cuentaCobrar = accounts.get(importe.getCuentaId());
			// montomxn is the sum of the imports' peso amounts, not the cobro's monto converted.
			// impuestosmxn holds one entry per account, keyed by ventaOrIngresoId.
			importePagadoMxn = NumericUtils.bgAdd(importePagadoMxn,importe.getImportePagadoMxn());
			impuestos.put(CfdiReportUtils.ventaOrIngresoId(cuentaCobrar.getIngresoId(), cuentaCobrar.getVentaId()), importe.getImpuestosJson());
		}

		// The id is taken from cofac_sequence before the insert so the movements and the
		// pagoingreso link below can reference it.
		int cobroId = queryInt(Query.fromSequence(getConnectionProvider().getDataSource(), "cofac_sequence"));

		// tipodocumento CxC is the value cancelCollectionById and linkIssuedCollection test for.
		// ingreso_id and egreso_id stay null because the receivables are reached through the
		// movement rows.
		executeUpdate2(Query.insert(getConnectionProvider().getDataSource(), "cobrorealizado")
				.addValue("id", cobroId)
				.addValue("creacion", createdOn)
				.addValue("ingreso_id", null)
				.addValue("egreso_id", null)
				.addValue("cliente_id", cliente.getId())
				.addValue("concepto", cobro.getConcepto())
				.addValue("tipodocumento", "CxC")
				.addValue("aplicapara", StringUtils.trimToNull(cobro.getAplicaPara()))
				.addValue("acumulable", StringUtils.trimToNull(cobro.getAcumulable()))
				.addValue("fechapago", cobro.getFechaPago())
				.addValue("formapago", cobro.getFormaPago())
				.addValue("numerooperacion", StringUtils.trimToEmpty(cobro.getNumeroOperacion()))
				.addValue("monto", cobro.getMonto())
				.addValue("moneda", cobro.getMoneda())
				.addValue("tipocambio", cobro.getTipoCambio())
				.addValue("cuentaemisor_id", (cobro.getCuentaEmisorId() > 0) ? cobro.getCuentaEmisorId() : null)
				.addValue("cuentareceptor_id", (cobro.getCuentaReceptorId() > 0) ? cobro.getCuentaReceptorId() : null)
				.addValue("extra", StringUtils.trimToNull(cobro.getExtra()))
				.addValue("poliza_id", null)
				.addValue("montomxn", importePagadoMxn)
				.addValue("impuestosmxn", impuestos.toString())
				.addValue("comentarios", StringUtils.trimToNull(cobro.getComentarios()))
				.addValue("emitido_id", (cobro.getEmitidoId() > 0) ? cobro.getEmitidoId() : null)
				.addValue("movimientos", null)
		);

		// Write pass with one movement per importe. The movement's parcialidad and balances are
		// stored as the caller sent them; they are not recomputed from the account.
		for (CuentaPorCobrarMovimientoDto importe : importes) {
			CuentaPorCobrarDto cuentaCobrar = accounts.get(importe.getCuentaId());

			int movId = queryInt(Query.fromSequence(getConnectionProvider().getDataSource(), "cofac_sequence"));
			executeUpdate2(Query.insert(getConnectionProvider().getDataSource(), "cuentaporcobrarmovimiento")
					.addValue("id", movId)
					.addValue("cuenta_id", cuentaCobrar.getId())
					.addValue("cobrorealizado_id", cobroId)
					.addValue("moneda", importe.getMoneda())
					.addValue("tipocambio", importe.getTipoCambio())
					.addValue("parcialidad", importe.getParcialidad())
					.addValue("saldoanterior", importe.getSaldoAnterior())
					.addValue("importepagado", importe.getImportePagado())
					.addValue("saldoinsoluto", importe.getSaldoInsoluto())
			);

			// The sum runs after the insert, so the new payment is included. Example: total 1000
			// with earlier movements of 700 and this one of 300 gives pagado 1000, which is gte
			// total, so the status is Cobrada. With 200 instead, the sum would be 900 and the
			// status Abonada.
			BigDecimal pagado = queryBigDecimal(Query.select(getConnectionProvider().getDataSource(), "cuentaporcobrarmovimiento as e")
					.setProjection(Projections.sum("e.importepagado"))
					.add(Restrictions.eq("e.cuenta_id", cuentaCobrar.getId())
					));
			String status = NumericUtils.gte(pagado, cuentaCobrar.getTotal()) ? "Cobrada" : "Abonada";
			// pagadomxn adds the peso amount to the value loaded during validation. Each account
			// appears once in the map, so this happens once per account.
			executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "cuentaporcobrar")
					.addValue("status", status)
					.addValue("pagado", pagado)
					.addValue("pagadomxn", NumericUtils.bgAdd(cuentaCobrar.getPagadoMxn(), importe.getImportePagadoMxn()))
					.add(Restrictions.eq("id", cuentaCobrar.getId())
					));

			// The same status text is copied to the sale and to the invoice the account came from.
			// Each positive id gets its own update, so an account with both ids set updates both.
			if (cuentaCobrar.getVentaId() > 0) {
				executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "venta")
						.addValue("statusbanco", status)
						.add(Restrictions.eq("id", cuentaCobrar.getVentaId())
						));
			}

			if (cuentaCobrar.getIngresoId() > 0) {
				executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "ingreso")
						.addValue("statusbanco", status)
						.add(Restrictions.eq("id", cuentaCobrar.getIngresoId())
						));
			}
		}

		// This runs after the insert, so this cobro, saved with emitido_id, is among those
		// counted. When the weighted count of cobros equals the number of pagoingreso rows of the
		// payment CFDI, that CFDI is marked Cobrada. Example: 3 pagoingreso rows, one CxC cobro
		// (1) and one Factoraje cobro (2) make 3, so the CFDI is marked. With only the CxC cobro
		// it is left as it was.
		if (cobro.getEmitidoId() > 0) {
			int cantidadPagos = empresaData.pagoIngresoDao().count(
					FilterBuilders.eq("e.ingreso_id", cobro.getEmitidoId())
			);
			List<CobroRealizadoDto> cobros = buscarCobros(Filters.on().eq("e.emitido_id", cobro.getEmitidoId()).get(), null, -1, -1);
			// un cobro por factoraje cuenta como dos pagos
			int numeroPagos = cobros.stream().map(x -> "Factoraje".equals(x.getTipoDocumento()) ? 2 : 1 ).reduce(0, Integer::sum);
			if (cantidadPagos == numeroPagos) {
				executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "ingreso")
						.addValue("statusbanco", "Cobrada")
						.addValue("tipodocumento", "CxC")
						.add(Restrictions.eq("id", cobro.getEmitidoId())
						));
			}

			// The pagoingreso row given in emitidoXmlId gets this cobro's id. cancelCollectionById
			// and unlinkIssuedCollection later clear it.
			executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "pagoingreso")
					.addValue("cobrorealizado_id", cobroId)
					.add(Restrictions.eq("id", cobro.getEmitidoXmlId())
					));
		}

		return cobroId;
	}

	/**
	 * Records several payments against one receivable that has an invoice and no PDV sale. For
	 * each payment it creates a CxC cobro with taxes prorated from the invoice, plus a movement
	 * that continues the account's parcialidad numbering and running balance. Afterwards the
	 * account's pagado, pagadomxn and status, and the invoice's statusbanco, are each set once for
	 * the whole list.
	 */
	@Override
	public void saveCollections(int cuentaPorCobrarId, List<CobroRealizadoDto> cobros) {
		CuentaPorCobrarDto cxc = empresaData.cuentaPorCobrarDao().findOne(Filters.on().eq("e.id", cuentaPorCobrarId).get());
		Assert.notNull(cxc, "La cuenta no existe con el id proporcionado");
		// cxc.getSaldo is the limit for the whole list. The running balances below start from it,
		// or from the last movement's saldoInsoluto when one exists.
		Assert.isTrue(NumericUtils.gtZero(cxc.getSaldo()), "La cuenta no tiene saldo disponible");
		Assert.isTrue(cxc.getVentaId() == 0, "La cuenta proviene de ventas en el PDV, ésta opción no está disponible");
		Assert.notEmpty(cobros, "El listado de pagos es inválido");

		// The first payment's date sets the reference year. It must lie between the fixed lower
		// bound in the code and one year after today.
		LocalDate fechaPago = LocalDateUtils.toLocalDate(cobros.get(0).getFechaPago());
		Assert.isTrue(
				LocalDateUtils.bw(fechaPago, LocalDate.of(2014, Month.JANUARY, 1), LocalDate.now().plusYears(1)),
				String.format("La fecha de pago [%s] está en fuera de rango", LocalDateUtils.SimpleDateFormat.format(fechaPago))
		);
		int year = fechaPago.getYear();

		BigDecimal total = NumericUtils.ZERO;

		Set<YearMonth> toCheck = new HashSet<>();
		// Every payment must fall in the reference year. toCheck.add returns true only the first
		// time a year-month is seen, so each distinct month is checked for closure once. Example:
		// payments in March, March and April call isMonthClosed twice.
		for (CobroRealizadoDto pago : cobros) {
			fechaPago = LocalDateUtils.toLocalDate(pago.getFechaPago());
			Assert.isTrue(year == fechaPago.getYear(), "Todos los pagos deben ser del mismo año fiscal: " + year);
			boolean added = toCheck.add(YearMonth.of(fechaPago.getYear(), fechaPago.getMonth()));
			if (added) {
				Assert.isTrue(!empresaData.statusEjercicioDao().isMonthClosed(fechaPago.getYear(), fechaPago.getMonthValue()), "El mes de pago está cerrado: " + CatalogConstants.monthNameByMonth(fechaPago.getMonth()));
			}

			Assert.isTrue(NumericUtils.gtZero(pago.getMonto()), "El monto de un cobro es cero");
			Assert.isTrue(NumericUtils.gtZero(pago.getMontoMxn()), "El monto en pesos mexicanos de un cobro es cero");
			// Each payment must use the account's own currency, which is why the movements below
			// store cxc.getMoneda() with a null tipocambio.
			Assert.isTrue(cxc.getMoneda().equals(pago.getMoneda()), "La moneda no es la misma que la de la cuenta para un cobro");

			total = CfdiReportUtils.sumAmounts(total, pago.getMonto());
		}
		// Example: a saldo of 500 with payments of 300 and 250 totals 550 and fails, while 300 and
		// 200 pass.
		Assert.isTrue(NumericUtils.lte(total, cxc.getSaldo()), String.format("El total a pagar [%s] es mayor al saldo [%s] de la cuenta", FormatUtils.MillionFormat.format(total), FormatUtils.MillionFormat.format(cxc.getSaldo())));

		Date createdOn = new Date();
		// The invoice is loaded by cxc.getIngresoId(). Its taxes, lugar de expedición and
		// concepts, ordered by id, feed the proration of every payment.
		IngresoDto cfdi = empresaData.ingresoDao().getOneById(cxc.getIngresoId());
		// countByCode's result for the invoice's lugarExpedicion is passed to
		// fillTaxesJsonProrated as codigoPostalId. The global boolean read on the next line
		// becomes its groupTaxes flag.
		int codigoPostalId = globalData.globalCodigoPostalDao().countByCode(cfdi.getLugarExpedicion());
		boolean groupTaxes = globalData.globalConfiguracionDao().getBoolean("__244__");
		List impuestosCfdi = TaxUtils.parseTaxListJson(cfdi.getImpuestos());
		List conceptosCfdi = empresaData.ingresoDao().findPage(
				FilterBuilders.eq("e.ingreso_id", cxc.getIngresoId()),
				CollectionUtils.toList(Order.asc("e.id")),
				-1, -1
		);

		// Movements are sorted by parcialidad descending and requested with a page size of 1, so
		// the first element is the account's latest installment.
		List<CuentaPorCobrarMovimientoDto> movimientos = findCollectionMovements(
				FilterBuilders.eq("e.cuenta_id", cxc.getId()),
				CollectionUtils.toList(Order.desc("e.parcialidad")),
				1, -1
		);
		// Without earlier movements, numbering starts at 0 and the balance at the account's saldo.
		// Example: a last movement with parcialidad 2 and saldoInsoluto 600, followed by payments
		// of 200 and 100, yields parcialidad 3 (600 to 400) and parcialidad 4 (400 to 300).
		int parcialidad = 0;
		BigDecimal saldoAnterior = cxc.getSaldo();
		if (movimientos.size() > 0) {
			parcialidad = movimientos.get(0).getParcialidad();
			saldoAnterior = movimientos.get(0).getSaldoInsoluto();
		}

		// Each payment becomes its own cobro and movement in list order, so list order decides the
		// parcialidad numbers.
		for (CobroRealizadoDto pago : cobros) {
			BigDecimal subtotalCxC = cxc.getDocSubtotal();
			BigDecimal descuentoCxC = cxc.getDocDescuento();
			String monedaCxC = cxc.getMoneda();
			JSONObject impuestosPago = new JSONObject();

			// Taxes are prorated per payment from the invoice's taxes and its concepts, ordered by
			// id. The result is wrapped under ventaOrIngresoId(cxc) below, the same shape
			// applyCollectionMovements writes, so cancellation can find it.
			TaxUtils.fillTaxesJsonProrated(impuestosPago, subtotalCxC, descuentoCxC, pago.getMoneda(), null, monedaCxC, null, impuestosCfdi, conceptosCfdi, pago.getMonto(), codigoPostalId, groupTaxes);

			// Each payment gets its own sequence value, while all cobros of the call share
			// createdOn.
			int cobroId = queryInt(Query.fromSequence(getConnectionProvider().getDataSource(), "cofac_sequence"));

			executeUpdate2(Query.insert(getConnectionProvider().getDataSource(), "cobrorealizado")
					.addValue("id", cobroId)
					.addValue("creacion", createdOn)
					.addValue("ingreso_id", null)
					.addValue("egreso_id", null)
					.addValue("cliente_id", cxc.getClienteId())
					.addValue("concepto", pago.getConcepto())
					.addValue("tipodocumento", "CxC")
					.addValue("aplicapara", StringUtils.trimToNull(pago.getAplicaPara()))
					.addValue("acumulable", StringUtils.trimToNull(pago.getAcumulable()))
					.addValue("fechapago", pago.getFechaPago())
					.addValue("formapago", pago.getFormaPago())
					.addValue("numerooperacion", StringUtils.trimToEmpty(pago.getNumeroOperacion()))
					.addValue("monto", pago.getMonto())
					.addValue("moneda", pago.getMoneda())
					.addValue("tipocambio", pago.getTipoCambio())
					.addValue("cuentaemisor_id", (pago.getCuentaEmisorId() > 0) ? pago.getCuentaEmisorId() : null)
					.addValue("cuentareceptor_id", (pago.getCuentaReceptorId() > 0) ? pago.getCuentaReceptorId() : null)
					.addValue("extra", (StringUtils.trimToNull(pago.getExtra()) != null) ? pago.getExtra() : null)
					.addValue("poliza_id", null)
					.addValue("montomxn", pago.getMontoMxn())
					.addValue("impuestosmxn", new JSONObject().put(CfdiReportUtils.ventaOrIngresoId(cxc.getIngresoId(), cxc.getVentaId()), impuestosPago).toString())
					.addValue("comentarios", StringUtils.trimToNull(pago.getComentarios()))
					.addValue("emitido_id", (pago.getEmitidoId() > 0) ? pago.getEmitidoId() : null)
					.addValue("movimientos", null)
			);


			// The new balance is carried forward through saldoAnterior, so the next payment starts
			// where this one ended.
			BigDecimal saldo = CfdiReportUtils.subtractAmounts(saldoAnterior, pago.getMonto());

			int movId = queryInt(Query.fromSequence(getConnectionProvider().getDataSource(), "cofac_sequence"));
			// ++parcialidad increments before use, so the first payment gets the last stored
			// parcialidad plus one.
			executeUpdate2(Query.insert(getConnectionProvider().getDataSource(), "cuentaporcobrarmovimiento")
					.addValue("id", movId)
					.addValue("cuenta_id", cxc.getId())
					.addValue("cobrorealizado_id", cobroId)
					.addValue("moneda", cxc.getMoneda())
					.addValue("tipocambio", null)
					.addValue("parcialidad", ++parcialidad)
					.addValue("saldoanterior", saldoAnterior)
					.addValue("importepagado", pago.getMonto())
					.addValue("saldoinsoluto", saldo)
			);

			saldoAnterior = saldo;
		}

		// The sum runs once, after all movements are inserted, so it covers the whole list and any
		// earlier payments of the account.
		BigDecimal pagado = queryBigDecimal(Query.select(getConnectionProvider().getDataSource(), "cuentaporcobrarmovimiento as e")
				.setProjection(Projections.sum("e.importepagado"))
				.add(Restrictions.eq("e.cuenta_id", cxc.getId())
				));

		// pagadomxn adds the montoMxn values of this list to the stored amount; it is not
		// recomputed from all movements.
		BigDecimal pagadoMxn = cobros.stream().map(x -> x.getMontoMxn()).reduce(NumericUtils.ZERO, (x, y) -> NumericUtils.bgAdd(x, y));
		String status = NumericUtils.gte(pagado, cxc.getTotal()) ? "Cobrada" : "Abonada";
		executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "cuentaporcobrar")
				.addValue("status", status)
				.addValue("pagado", pagado)
				.addValue("pagadomxn", NumericUtils.bgAdd(cxc.getPagadoMxn(), pagadoMxn))
				.add(Restrictions.eq("id", cxc.getId())
				));

		if (cxc.getVentaId() > 0) {
			executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "venta")
					.addValue("statusbanco", status)
					.add(Restrictions.eq("id", cxc.getVentaId())
					));
		}

		// The invoice's statusbanco is set to the account's new status.
		if (cxc.getIngresoId() > 0) {
			executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "ingreso")
					.addValue("statusbanco", status)
					.add(Restrictions.eq("id", cxc.getIngresoId()))
			);
		}
	}

	/**
	 * Edits an existing CxC cobro and its movements in place. It validates the new values and
	 * rebuilds montomxn and the taxes JSON from the importes. Tax-affecting changes are refused
	 * once the cobro has a poliza. Only changed columns are written to cobrorealizado, to each
	 * movement and to each account. The venta or ingreso statusbanco is updated only when an
	 * account's status actually changes. linkCollectionWithPayment calls this before updating the
	 * factoring payment.
	 */
	@Override
	public void linkCollectionMovements(CobroRealizadoDto cobro, List<CuentaPorCobrarMovimientoDto> importes) {

		validateCobro(cobro);

		Assert.notEmpty(importes, "Los importes son inválidos");
		if (empresaData.statusEjercicioDao().isClosed(cobro.getFechaPago())) {
			Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(cobro.getFechaPago()));
		}

		CobroRealizadoDto cobroActual = this.buscarCobro(FilterBuilders.byId(cobro.getId()));
		Assert.notNull(cobroActual, "El cobro no existe con el id proporcionado");

		// When the date moves, the month it moves out of must also be open, not just the new month
		// checked above.
		boolean changedDate = Helper.isDiff(cobroActual.getFechaPago(), cobro.getFechaPago());
		if (changedDate && empresaData.statusEjercicioDao().isClosed(cobroActual.getFechaPago())) {
			Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(cobroActual.getFechaPago()));
		}

		Map<Integer, CuentaPorCobrarDto> accounts = new HashMap<>();
		Map<Integer, CuentaPorCobrarMovimientoDto> actualAccounts = new HashMap<>();
		// Here the importes identify existing movements by id. The checks use the account of the
		// stored movement, while both maps are keyed by the request's values: accounts by
		// importe.getCuentaId() and actualAccounts by importe.getId().
		for (CuentaPorCobrarMovimientoDto importe : importes) {
			Assert.isTrue(importe.getId() > 0, "El id de un movimiento es cero");
			Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(importe.getSaldoAnterior())), "El saldo actual debe ser mayor que cero");
			Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(importe.getImportePagado())), "El monto pagado debe ser mayor que cero");
			Assert.isTrue(NumericUtils.lte(importe.getImportePagado(), importe.getSaldoAnterior()), "El monto pagado debe ser menor o igual que el saldo actual");
			Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(importe.getImportePagadoMxn())), "El importe pagado en pesos es inválido");
			Assert.notNull(importe.getImpuestosJson(), "La información para impuestos es inválida");

			CuentaPorCobrarMovimientoDto cuentaActual = this.findCollectionMovement(FilterBuilders.byId(importe.getId()));
			Assert.notNull(cuentaActual, "El movimiento no existe con el id proporcionado: " + importe.getId());

			CuentaPorCobrarDto cuenta = empresaData.cuentaPorCobrarDao().findOne(FilterBuilders.byId(cuentaActual.getCuentaId()));
			if ("Cancelada".equals(cuenta.getStatus())) {
				Assert.isTrue(false, "La cuenta por cobrar ya fue cancelada: " + cuenta.getConcepto());
			}
			// A paid amount may be changed only on the account's latest installment, because any
			// movement with a higher parcialidad blocks it. The account's pagado, with the old
			// amount passed to bgDel and the new one to bgAdd, must also stay within total.
			// Example: editing parcialidad 2 fails while a parcialidad 3 exists for the same
			// account.
			if (NumericUtils.ne(importe.getImportePagado(), cuentaActual.getImportePagado())) {
				Assert.isTrue(0 == countCollections(CollectionUtils.toList(
						FilterFactory.eq("e.cuenta_id", cuentaActual.getCuentaId()),
						FilterFactory.gt("e.parcialidad", cuentaActual.getParcialidad())
				)), "No se puede modificar el importe pagado de la cuenta por que ya posee parcialidades posteriores: " + cuenta.getConcepto());
				Assert.isTrue(NumericUtils.lte(NumericUtils.bgAdd(NumericUtils.bgDel(cuenta.getPagado(), cuentaActual.getImportePagado()), importe.getImportePagado()), cuenta.getTotal()), "El importe pagado da un saldo negativo para la cuenta: " + cuenta.getConcepto());
			}

			accounts.put(importe.getCuentaId(), cuenta);
			actualAccounts.put(importe.getId(), cuentaActual);
		}

		BigDecimal importePagadoMxn = NumericUtils.ZERO;
		JSONObject impuestos = new JSONObject();
		// The cobro's stored taxes JSON is keyed the same way as the rebuilt object. It is
		// compared against that object and also supplies the old peso amounts.
		JSONObject impuestosActuales = new JSONObject(cobroActual.getImpuestosMxn());
		for (CuentaPorCobrarMovimientoDto importe : importes) {
			CuentaPorCobrarDto cuentaCobrar = accounts.get(importe.getCuentaId());
			importePagadoMxn = NumericUtils.bgAdd(importePagadoMxn,importe.getImportePagadoMxn());
			impuestos.put(CfdiReportUtils.ventaOrIngresoId(cuentaCobrar.getIngresoId(), cuentaCobrar.getVentaId()), importe.getImpuestosJson());

			// Replaces the in-memory importePagadoMxn of the stored movement with pag_mxn from the
			// account's entry in the stored taxes JSON, or with the request's importePagado when
			// pag_mxn is absent. getJSONObject throws if the stored JSON has no entry for the
			// account. This value is the old amount used when pagadomxn is rebuilt below.
			actualAccounts.get(importe.getId()).setImportePagadoMxn(impuestosActuales.getJSONObject(CfdiReportUtils.ventaOrIngresoId(cuentaCobrar.getIngresoId(), cuentaCobrar.getVentaId())).optBigDecimal("pag_mxn", importe.getImportePagado()));
		}

		boolean changedCurrency = Helper.isDiff(cobroActual.getMoneda(), cobro.getMoneda());
		boolean changedExchange = Helper.isDiff(cobroActual.getTipoCambio(), cobro.getTipoCambio());
		boolean changedImport = Helper.isDiff(cobroActual.getMonto(), cobro.getMonto());
		boolean changedTaxes = TaxUtils.taxesDifferJson(impuestosActuales, impuestos);
		// Date, currency, exchange rate, amount and taxes all change accounting figures, so any
		// change to them is refused once polizaId is set. Descriptive fields stay editable.
		if (changedDate || changedCurrency || changedExchange || changedImport || changedTaxes) {
			Assert.isTrue(
					(cobroActual.getPolizaId() == 0),
					"Campos que cambien los impuestos no se pueden modificar por que ya fué contabilizado"
			);
		}

		// A column is added only when it differs. An update with no values is skipped, so an
		// unchanged cobro causes no write.
		Query query1 = Query.update(getConnectionProvider().getDataSource(), "cobrorealizado");
		if (Helper.isDiff(cobroActual.getConcepto(), cobro.getConcepto())) {
			query1.addValue("concepto", cobro.getConcepto());
		}
		if (Helper.isDiff(cobroActual.getAplicaPara(), cobro.getAplicaPara())) {
			query1.addValue("aplicapara", cobro.getAplicaPara());
		}
		if (Helper.isDiff(cobroActual.getAcumulable(), cobro.getAcumulable())) {
			query1.addValue("acumulable", cobro.getAcumulable());
		}
		if (changedDate) {
			query1.addValue("fechapago", cobro.getFechaPago());
		}
		if (Helper.isDiff(cobroActual.getFormaPago(), cobro.getFormaPago())) {
			query1.addValue("formapago", cobro.getFormaPago());
		}
		if (Helper.isDiff(cobroActual.getNumeroOperacion(), cobro.getNumeroOperacion())) {
			query1.addValue("numerooperacion", cobro.getNumeroOperacion());
		}
		if (changedImport) {
			query1.addValue("monto", cobro.getMonto());
		}
		if (changedCurrency) {
			query1.addValue("moneda", cobro.getMoneda());
		}
		if (changedExchange) {
			query1.addValue("tipocambio", cobro.getTipoCambio());
		}
		if (cobroActual.getCuentaEmisorId() != cobro.getCuentaEmisorId()) {
			query1.addValue("cuentaemisor_id", (cobro.getCuentaEmisorId() > 0) ? cobro.getCuentaEmisorId() : null);
		}
		if (cobroActual.getCuentaReceptorId() != cobro.getCuentaReceptorId()) {
			query1.addValue("cuentareceptor_id", (cobro.getCuentaReceptorId() > 0) ? cobro.getCuentaReceptorId() : null);
		}
		if (Helper.isDiff(cobroActual.getExtra(), cobro.getExtra())) {
			query1.addValue("extra", cobro.getExtra());
		}
		// montomxn is compared against the sum rebuilt from the importes, not against a value sent
		// on the cobro.
		if (Helper.isDiff(cobroActual.getMontoMxn(), importePagadoMxn)) {
			query1.addValue("montomxn", importePagadoMxn);
		}
		if (changedTaxes) {
			query1.addValue("impuestosmxn", impuestos.toString());
		}
		if (Helper.isDiff(cobroActual.getComentarios(), cobro.getComentarios())) {
			query1.addValue("comentarios", cobro.getComentarios());
		}
		if (query1.getValues().size() > 0) {
			query1.add(Restrictions.eq("id", cobro.getId()));
			executeUpdate2(query1);
		}

		// Per-movement write: the movement's own fields are diffed first, then its account is
		// recomputed.
		for (CuentaPorCobrarMovimientoDto importe : importes) {
			CuentaPorCobrarDto cuentaCobrar = accounts.get(importe.getCuentaId());
			CuentaPorCobrarMovimientoDto actual = actualAccounts.get(importe.getId());

			Query query2 = Query.update(getConnectionProvider().getDataSource(), "cuentaporcobrarmovimiento");
			if (Helper.isDiff(actual.getMoneda(), importe.getMoneda())) {
				query2.addValue("moneda", importe.getMoneda());
			}
			if (Helper.isDiff(actual.getTipoCambio(), importe.getTipoCambio())) {
				query2.addValue("tipocambio", importe.getTipoCambio());
			}
			if (Helper.isDiff(actual.getParcialidad(), importe.getParcialidad())) {
				query2.addValue("parcialidad", importe.getParcialidad());
			}
			if (Helper.isDiff(actual.getSaldoAnterior(), importe.getSaldoAnterior())) {
				query2.addValue("saldoanterior", importe.getSaldoAnterior());
			}
			if (Helper.isDiff(actual.getImportePagado(), importe.getImportePagado())) {
				query2.addValue("importepagado", importe.getImportePagado());
			}
			if (Helper.isDiff(actual.getSaldoInsoluto(), importe.getSaldoInsoluto())) {
				query2.addValue("saldoinsoluto", importe.getSaldoInsoluto());
			}
			if (query2.getValues().size() > 0) {
				query2.add(Restrictions.eq("id", importe.getId()));
				executeUpdate2(query2);
			}

			// The sum runs after the movement update, so the edited amount is included.
			BigDecimal pagado = queryBigDecimal(Query.select(getConnectionProvider().getDataSource(), "cuentaporcobrarmovimiento as e")
					.setProjection(Projections.sum("e.importepagado"))
					.add(Restrictions.eq("e.cuenta_id", cuentaCobrar.getId())
					));
			Query query3 = Query.update(getConnectionProvider().getDataSource(), "cuentaporcobrar");
			// Unlike the insert paths, Cobrada here requires pagado to equal total exactly; any
			// other sum gives Abonada.
			String status = NumericUtils.eq(pagado, cuentaCobrar.getTotal()) ? "Cobrada" : "Abonada";
			if (Helper.isDiff(cuentaCobrar.getStatus(), status)) {
				query3.addValue("status", status);
			}
			if (Helper.isDiff(cuentaCobrar.getPagado(), pagado)) {
				query3.addValue("pagado", pagado);
			}

			// pagadomxn is rebuilt from the stored account value. The old peso amount, set on the
			// stored movement above, is passed to bgDel and the new one to bgAdd.
			BigDecimal pagadoMxn = NumericUtils.bgDel(cuentaCobrar.getPagadoMxn(), actual.getImportePagadoMxn());
			pagadoMxn = NumericUtils.bgAdd(pagadoMxn, importe.getImportePagadoMxn());
			if (Helper.isDiff(cuentaCobrar.getPagadoMxn(), pagadoMxn)) {
				query3.addValue("pagadomxn", pagadoMxn);
			}
			if (query3.getValues().size() > 0) {
				query3.add(Restrictions.eq("id", cuentaCobrar.getId()));
				executeUpdate2(query3);
			}

			// The status is compared against the account as loaded before the update, so venta and
			// ingreso are touched only on a real change.
			if (Helper.isDiff(cuentaCobrar.getStatus(), status)) {
				if (cuentaCobrar.getVentaId() > 0) {
					executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "venta")
							.addValue("statusbanco", status)
							.add(Restrictions.eq("id", cuentaCobrar.getVentaId())
							));
				}

				if (cuentaCobrar.getIngresoId() > 0) {
					executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "ingreso")
							.addValue("statusbanco", status)
							.add(Restrictions.eq("id", cuentaCobrar.getIngresoId())
							));
				}
			}
		}
	}

	/**
	 * Records a factoring collection. The receivables are paid through applyCollectionMovements,
	 * and the cobro is then retyped as Factoraje and tied to the factor's received CFDI. A
	 * pagorealizado row for the factor's commissions is inserted, and the received CFDI is marked
	 * Pagada. Every check on the factor data runs before the first write.
	 */
	@Override
	public int applyCollectionWithPayment(CobroRealizadoDto cobro, List<CuentaPorCobrarMovimientoDto> impagos, PagoRealizadoDto pago) {
		Assert.notNull(pago, "La información del pago es inválida");

		EgresoDto cfdiRecibido = empresaData.egresoDao().findOne(FilterBuilders.byId(pago.getEgresoId()));
		Assert.notNull(cfdiRecibido, "El egreso no existe con el id proporcionado");
		// A received CFDI that already has a bank status cannot be used. cancelCollectionById
		// resets it to null for Factoraje cobros.
		Assert.isNull(cfdiRecibido.getStatusBanco(), "El CFDI emitido por el Factor no debe tener status en bancos");

		PersonaDto cliente = empresaData.personaDao().findOne(FilterBuilders.byId(cobro.getClienteId()));
		Assert.notNull(cliente, "El cliente no existe con el id proporcionado");
		// The persona who issued the commission CFDI must be different from the customer.
		Assert.isTrue(cliente.getId() != cfdiRecibido.getPersonaId(), "El cliente debe ser diferente al que emitió el CFDI de egreso");
		BigDecimal factorFee = NumericUtils.ZERO;
		// For each account, the factor must have paid a positive amount larger than a positive
		// commission. The commissions together must equal the received CFDI's total. Example:
		// commissions of 50 and 30 need a CFDI total of 80.
		for (CuentaPorCobrarMovimientoDto impago: impagos) {
			Assert.notNull(impago.getImportePagadoFactor(), "El monto pagado por el factor es inválido");
			Assert.notNull(impago.getImporteComisionesFactor(), "El monto de las comisiones del factor es inválido");
			Assert.isTrue(NumericUtils.gtZero(impago.getImportePagadoFactor()), "El monto pagado por el factor es cero");
			Assert.isTrue(NumericUtils.gtZero(impago.getImporteComisionesFactor()), "El monto de las comisiones del factor es cero");
			Assert.isTrue(NumericUtils.gt(impago.getImportePagadoFactor(), impago.getImporteComisionesFactor()), "El monto pagado por el factor debe ser mayor al monto de las comisiones");
			factorFee = NumericUtils.bgAdd(factorFee, impago.getImporteComisionesFactor());
		}
		Assert.isTrue(NumericUtils.eq(factorFee, cfdiRecibido.getTotal()), "La suma de las comisiones de las cuentas no es igual al total del CFDI por las comisiones del factor");

		// valida que los impuestos del pago sean un JSON correcto
		JSONObject impuestos = new JSONObject(pago.getImpuestosMxn());

		Date createdOn = new Date();
		// applyCollectionMovements runs its own validation and inserts the cobro with
		// tipodocumento CxC. The update right after it changes the type to Factoraje and sets
		// egreso_id. The payment-CFDI weighting and cancelCollectionById depend on those two
		// values.
		int cobroId = this.applyCollectionMovements(cobro, impagos);
		executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "cobrorealizado")
				.addValue("tipodocumento", "Factoraje")
				.addValue("egreso_id", cfdiRecibido.getId())
				.add(Restrictions.eq("id", cobroId)
				));

		// The commission payment goes to the persona of the received CFDI and takes its currency
		// and exchange rate from that CFDI. It reuses the cobro's numeroOperacion and stores
		// pago.getMonto() as both monto and montomxn.
		int pagoId = queryInt(Query.fromSequence(getConnectionProvider().getDataSource(), "cofac_sequence"));
		executeUpdate2(Query.insert(getConnectionProvider().getDataSource(), "pagorealizado")
				.addValue("id", pagoId)
				.addValue("creacion", createdOn)
				.addValue("egreso_id", cfdiRecibido.getId())
				.addValue("ingreso_id", null)
				.addValue("beneficiario_id", cfdiRecibido.getPersonaId())
				.addValue("concepto", pago.getConcepto())
				.addValue("tipodocumento", "Factoraje")
				.addValue("aplicapara", pago.getAplicaPara())
				.addValue("deducible", pago.getDeducible())
				.addValue("fechapago", pago.getFechaPago())
				.addValue("formapago", pago.getFormaPago())
				.addValue("numerooperacion", StringUtils.trimToEmpty(cobro.getNumeroOperacion()))
				.addValue("monto", pago.getMonto())
				.addValue("moneda", cfdiRecibido.getMoneda())
				.addValue("tipocambio", cfdiRecibido.getTipoCambio())
				.addValue("cuentaemisor_id", (pago.getCuentaEmisorId() > 0) ? pago.getCuentaEmisorId() : null)
				.addValue("cuentareceptor_id", (pago.getCuentaReceptorId() > 0) ? pago.getCuentaReceptorId() : null)
				.addValue("poliza_id", null)
				.addValue("montomxn", pago.getMonto())
				.addValue("impuestosmxn", pago.getImpuestosMxn())
				.addValue("comentarios", StringUtils.trimToNull(pago.getComentarios()))
				.addValue("recibido_id", null)
				.addValue("movimientos", null)
		);

		// Once the received CFDI is marked Pagada, the statusBanco null check above refuses to use
		// it again.
		executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "egreso")
				.addValue("statusbanco", "Pagada")
				.addValue("tipodocumento", "Pago")
				.add(Restrictions.eq("id", cfdiRecibido.getId())
				));

		return cobroId;
	}

	/**
	 * Edit counterpart of applyCollectionWithPayment. The cobro and its movements go through
	 * linkCollectionMovements. Then the pagorealizado row with pago.getId() gets only the columns
	 * that differ from the stored one, with the taxes strings compared through isDiffJson.
	 */
	@Override
	public void linkCollectionWithPayment(CobroRealizadoDto cobro, List<CuentaPorCobrarMovimientoDto> importes, PagoRealizadoDto pago) {
		Assert.notNull(pago, "El pago es inválido");
		// The stored payment is loaded before the cobro edit, so a missing id fails before
		// anything is written.
		PagoRealizadoDto origen = empresaData.pagoRealizadoDao().findOne(FilterBuilders.byId(pago.getId()));
		Assert.notNull(origen, "El pago no existe con el id proporcionado");

		this.linkCollectionMovements(cobro, importes);

		Query query = Query.update(getConnectionProvider().getDataSource(), "pagorealizado");
		if (Helper.isDiff(origen.getConcepto(), pago.getConcepto())) {
			query.addValue("concepto", pago.getConcepto());
		}
		if (Helper.isDiff(origen.getAplicaPara(), pago.getAplicaPara())) {
			query.addValue("aplicapara", pago.getAplicaPara());
		}
		if (Helper.isDiff(origen.getDeducible(), pago.getDeducible())) {
			query.addValue("deducible", pago.getDeducible());
		}
		if (Helper.isDiff(origen.getFechaPago(), pago.getFechaPago())) {
			query.addValue("fechapago", pago.getFechaPago());
		}
		if (Helper.isDiff(origen.getFormaPago(), pago.getFormaPago())) {
			query.addValue("formapago", pago.getFormaPago());
		}
		if (origen.getCuentaEmisorId() != pago.getCuentaEmisorId()) {
			query.addValue("cuentaemisor_id", (pago.getCuentaEmisorId() > 0) ? pago.getCuentaEmisorId() : null);
		}
		if (origen.getCuentaReceptorId() != pago.getCuentaReceptorId()) {
			query.addValue("cuentareceptor_id", (pago.getCuentaReceptorId() > 0) ? pago.getCuentaReceptorId() : null);
		}
		if (Helper.isDiff(origen.getComentarios(), pago.getComentarios())) {
			query.addValue("comentarios", pago.getComentarios());
		}
		if (Helper.isDiffJson(origen.getImpuestosMxn(), pago.getImpuestosMxn())) {
			query.addValue("impuestosmxn", pago.getImpuestosMxn());
		}
		if (query.getValues().size() > 0) {
			query.add(Restrictions.eq("id", pago.getId()));
			executeUpdate2(query);
		}
	}

	/**
	 * Imports a list of cobros against one issued ingreso or traslado CFDI, all in the same month.
	 * Each row is validated, and its errors are prefixed with the row number. Then the month, the
	 * CFDI and the amount already collected are checked. One CfdiEmitido cobro is inserted per
	 * row, and the CFDI's statusbanco becomes Abonada or Cobrada. Returns the new ids in input
	 * order.
	 */
	@Override
	public List<Integer> saveCollectionBatch(List<CobroRealizadoDto> cobros) {
		Assert.notEmpty(cobros, "El listado de cobros está vacío");

		// The allowed aplicaPara values come from company configuration flags. A row may use a
		// value only when its flag is on.
		List<String> aplicaParaOpciones = new ArrayList<>();
		if (empresaData.configuracionDao().getBoolean("__330__")) {
			aplicaParaOpciones.add("Sueldos y Salarios");
		}
		if (empresaData.configuracionDao().getBoolean("__331__")) {
			aplicaParaOpciones.add("Actividad Empresarial");
		}
		if (empresaData.configuracionDao().getBoolean("__335__")) {
			aplicaParaOpciones.add("Servicios Profesionales");
		}
		if (empresaData.configuracionDao().getBoolean("__333__")) {
			aplicaParaOpciones.add("Arrendamiento");
		}
		if (empresaData.configuracionDao().getBoolean("__332__")) {
			aplicaParaOpciones.add("Incorporación Fiscal");
		}
		if (empresaData.configuracionDao().getBoolean("__336__")) {
			aplicaParaOpciones.add("Simplificado de Confianza");
		}
		if (empresaData.configuracionDao().getBoolean("__334__")) {
			aplicaParaOpciones.add("Personas Morales");
		}

		// The first row fixes the reference month and the CFDI. The range check and the
		// closed-month check use only its date, and the other rows must share its year-month.
		LocalDate fechaCobro = LocalDateUtils.toLocalDate(cobros.get(0).getFechaPago());
		Assert.isTrue(
				LocalDateUtils.bw(fechaCobro, LocalDate.of(2014, Month.JANUARY, 1), LocalDate.now().plusYears(1)),
				String.format("La fecha de pago [%s] está en fuera de rango", LocalDateUtils.SimpleDateFormat.format(fechaCobro))
		);

		YearMonth ym = YearMonth.of(fechaCobro.getYear(), fechaCobro.getMonth());
		int ingresoId = cobros.get(0).getIngresoId();
		Assert.isTrue(ingresoId > 0, "El CFDI no fue proporcionado");

		BigDecimal total = NumericUtils.ZERO;
		// contador starts at 2 and grows after each valid row, so the reported row is the list
		// position plus two. Example: if the third cobro fails, row 4 is reported.
		short contador = 2;

		for (CobroRealizadoDto cobro: cobros) {
			try {
				validateCobro(cobro);
				fechaCobro = LocalDateUtils.toLocalDate(cobro.getFechaPago());
				Assert.isTrue(ym.equals(YearMonth.of(fechaCobro.getYear(), fechaCobro.getMonth())), "Todos los cobros deben pertenecer al mismo mes");
				Assert.isTrue(ingresoId == cobro.getIngresoId(), "Todos los cobros deben pertenecer al mismo CFDI");

				// aplicaPara and acumulable go together. A non-blank aplicaPara needs a configured
				// option and a non-blank acumulable, and a blank aplicaPara needs a blank
				// acumulable.
				if (StringUtils.trimToNull(cobro.getAplicaPara()) != null) {
					Assert.isTrue(aplicaParaOpciones.contains(cobro.getAplicaPara()), String.format("El valor '%s' del campo 'Aplica para' no está configurado por lo tanto no está permitido", cobro.getAplicaPara()));
					Assert.isTrue(StringUtils.isNoneBlank(cobro.getAcumulable()), "El valor del campo 'Acumulable' es inválido");
				} else {
					Assert.isTrue(StringUtils.isBlank(cobro.getAcumulable()), "El valor 'Acumulable' debe estar en blanco pues no se asignó un valor en el campo 'Aplica para'");
				}

				// Parsing here only checks that impuestosMxn is valid JSON; the original string is
				// what gets inserted.
				JSONObject impuestos = new JSONObject(cobro.getImpuestosMxn());
				total = NumericUtils.bgAdd(total, cobro.getMonto());
				contador++;
			} catch (Exception ex) {
				throw new RuntimeException(String.format("Error en la fila %s: %s", contador, ex.getMessage()));
			}

		}

		if (empresaData.statusEjercicioDao().isClosed(cobros.get(0).getFechaPago())) {
			Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(cobros.get(0).getFechaPago()));
		}

		IngresoDto cfdi = empresaData.ingresoDao().getOneById(ingresoId);
		Assert.notNull(cfdi, "El cfdi emitido no existe con el id proporcionado");
		Assert.isTrue("ingreso".equals(cfdi.getTipoComprobante()) || "traslado".equals(cfdi.getTipoComprobante()), "El cfdi emitido debe ser de tipo ingreso o traslado");
		Assert.isTrue(!"Nómina".equals(cfdi.getCategoria()), "No se puede cobrar un cfdi emitido de nómina");

		// Collections already recorded for the CFDI must be below its total. The list total is
		// then added to decide the final status. Example: with a total of 1000 and 400 already
		// collected, a list of 600 gives 1000 and Cobrada, while 500 gives 900 and Abonada.
		BigDecimal importePagado = queryBigDecimal(Query.select(getConnectionProvider().getDataSource(), "cobrorealizado as e")
				.setProjection(Projections.sum("e.monto"))
				.add(Restrictions.eq("e.ingreso_id", cfdi.getId())
				));
		Assert.isTrue(NumericUtils.lt(importePagado, cfdi.getTotal()), "El cfdi emitido ya fué cobrado en su totalidad");
		importePagado = NumericUtils.bgAdd(importePagado, total);

		Date createdOn = new Date();

		List<Integer> ids = new ArrayList<>();
		for (CobroRealizadoDto cobro: cobros) {
			int cobroId = queryInt(Query.fromSequence(getConnectionProvider().getDataSource(), "cofac_sequence"));

			// Each row becomes its own cobrorealizado with ingreso_id set and the client taken
			// from the CFDI's persona, not from the row. cancelCollectionById later counts these
			// rows by ingreso_id.
			executeUpdate2(Query.insert(getConnectionProvider().getDataSource(), "cobrorealizado")
					.addValue("id", cobroId)
					.addValue("creacion", createdOn)
					.addValue("ingreso_id", cfdi.getId())
					.addValue("egreso_id", null)
					.addValue("cliente_id", cfdi.getPersonaId())
					.addValue("concepto", cobro.getConcepto())
					.addValue("tipodocumento", "CfdiEmitido")
					.addValue("aplicapara", StringUtils.trimToNull(cobro.getAplicaPara()))
					.addValue("acumulable", StringUtils.trimToNull(cobro.getAcumulable()))
					.addValue("fechapago", cobro.getFechaPago())
					.addValue("formapago", cobro.getFormaPago())
					.addValue("numerooperacion", StringUtils.trimToEmpty(cobro.getNumeroOperacion()))
					.addValue("monto", cobro.getMonto())
					.addValue("moneda", cobro.getMoneda())
					.addValue("tipocambio", cobro.getTipoCambio())
					.addValue("cuentaemisor_id", (cobro.getCuentaEmisorId() > 0) ? cobro.getCuentaEmisorId() : null)
					.addValue("cuentareceptor_id", (cobro.getCuentaReceptorId() > 0) ? cobro.getCuentaReceptorId() : null)
					.addValue("extra", (StringUtils.trimToNull(cobro.getExtra()) != null) ? cobro.getExtra() : null)
					.addValue("poliza_id", null)
					.addValue("montomxn", cobro.getMontoMxn())
					.addValue("impuestosmxn", cobro.getImpuestosMxn())
					.addValue("comentarios", StringUtils.trimToNull(cobro.getComentarios()))
					.addValue("emitido_id", null)
					.addValue("movimientos", null));

			ids.add(cobroId);
		}

		executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "ingreso")
				.addValue("statusbanco", NumericUtils.lt(importePagado, cfdi.getTotal()) ? "Abonada" : "Cobrada")
				.addValue("tipodocumento", "Cobro")
				.add(Restrictions.eq("id", cfdi.getId())
				));

		return ids;
	}

	/**
	 * Records one cobro that settles several issued CFDIs together. The cobro is stored as
	 * CfdisEmitidos with no ingreso_id. Each CFDI is linked through a cobrorealizadoorigen row and
	 * marked Cobrada, and listCollectionIds and cancelCollectionById read those links back.
	 */
	@Override
	public int insertIncomeCollection(CobroRealizadoDto cobro, List<Integer> ingresoIds) {

		validateCobro(cobro);

		// ingresoId and egresoId must be 0 because the CFDIs arrive as the separate list and are
		// linked through the origin table.
		Assert.isTrue(cobro.getClienteId() > 0, "El cliente es inválido");
		Assert.isTrue(cobro.getIngresoId() == 0, "No se debe proporcionar ingresoId");
		Assert.isTrue(cobro.getEgresoId() == 0, "No se debe proporcionar egresoId");
		Assert.notEmpty(ingresoIds, "La lista de cfdis emitidos es inválida");
		if (empresaData.statusEjercicioDao().isClosed(cobro.getFechaPago())) {
			Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(cobro.getFechaPago()));
		}

		PersonaDto cliente = empresaData.personaDao().findOne(FilterBuilders.byId(cobro.getClienteId()));
		Assert.notNull(cliente, "El beneficiario no existe con el id proporcionado");

		for (Integer ingresoId : ingresoIds) {
			IngresoDto ingreso = empresaData.ingresoDao().getOneById(ingresoId);
			Assert.notNull(ingreso, "El cfdi emitido no existe con el id proporcionado");
			Assert.isTrue("ingreso".equals(ingreso.getTipoComprobante()) || "traslado".equals(ingreso.getTipoComprobante()), "El cfdi emitido debe ser de tipo ingreso o traslado");
			// Each CFDI must have no cobro of its own yet, nor be linked to one through the origin
			// table. All of them are then marked "Cobrada" under the single cobro created here.
			Assert.isTrue(0 == contarCobros(FilterBuilders.eq("e.ingreso_id", ingresoId)), "Un cfdi emitido ya fué pagado previamente");
			Assert.isTrue(0 == queryInt(Query.select(getConnectionProvider().getDataSource(), "cobrorealizadoorigen as e")
					.setProjection(Projections.count("e.cobro_id"))
					.add(Restrictions.eq("e.ingreso_id", ingresoId))), "Un cfdi emitido ya fué pagado previamente");
		}

		// Parsed so that malformed taxes JSON is rejected before the insert; its re-serialized
		// form is what gets stored.
		JSONObject impuestos = new JSONObject(cobro.getImpuestosMxn());

		Date createdOn = new Date();

		int cobroId = queryInt(Query.fromSequence(getConnectionProvider().getDataSource(), "cofac_sequence"));
		executeUpdate2(Query.insert(getConnectionProvider().getDataSource(), "cobrorealizado")
				.addValue("id", cobroId)
				.addValue("creacion", createdOn)
				.addValue("ingreso_id", null)
				.addValue("egreso_id", null)
				.addValue("cliente_id", cliente.getId())
				.addValue("concepto", cobro.getConcepto())
				.addValue("tipodocumento", "CfdisEmitidos")
				.addValue("aplicapara", StringUtils.trimToNull(cobro.getAplicaPara()))
				.addValue("acumulable", StringUtils.trimToNull(cobro.getAcumulable()))
				.addValue("fechapago", cobro.getFechaPago())
				.addValue("formapago", cobro.getFormaPago())
				.addValue("numerooperacion", StringUtils.trimToEmpty(cobro.getNumeroOperacion()))
				.addValue("monto", cobro.getMonto())
				.addValue("moneda", cobro.getMoneda())
				.addValue("tipocambio", cobro.getTipoCambio())
				.addValue("cuentaemisor_id", (cobro.getCuentaEmisorId() > 0) ? cobro.getCuentaEmisorId() : null)
				.addValue("cuentareceptor_id", (cobro.getCuentaReceptorId() > 0) ? cobro.getCuentaReceptorId() : null)
				.addValue("extra", (StringUtils.trimToNull(cobro.getExtra()) != null) ? cobro.getExtra() : null)
				.addValue("poliza_id", null)
				.addValue("montomxn", cobro.getMontoMxn())
				.addValue("impuestosmxn", impuestos.toString())
				.addValue("comentarios", StringUtils.trimToNull(cobro.getComentarios()))
				.addValue("emitido_id", null)
				.addValue("movimientos", null)
		);

		// Each listed CFDI is marked Cobrada with tipodocumento Cobro and gets its own origin row
		// pointing at the new cobro.
		for (Integer ingresoId : ingresoIds) {
			executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "ingreso")
					.addValue("statusbanco", "Cobrada")
					.addValue("tipodocumento", "Cobro")
					.add(Restrictions.eq("id", ingresoId)
					));

			executeUpdate2(Query.insert(getConnectionProvider().getDataSource(), "cobrorealizadoorigen")
					.addValue("cobro_id", cobroId)
					.addValue("ingreso_id", ingresoId)
					.addValue("egreso_id", null)
			);
		}

		return cobroId;
	}

	/**
	 * Records money received back against a received CFDI of type egreso or nomina. A received
	 * CFDI may have at most one cobro. The cobro is stored as CfdiRecibido with the CFDI's persona
	 * as client, and the CFDI gets statusbanco Devuelta.
	 */
	@Override
	public int insertCollection(CobroRealizadoDto cobro) {

		validateCobro(cobro);

		if (empresaData.statusEjercicioDao().isClosed(cobro.getFechaPago())) {
			Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(cobro.getFechaPago()));
		}

		EgresoDto cfdi = empresaData.egresoDao().findOne(FilterBuilders.byId(cobro.getEgresoId()));
		Assert.notNull(cfdi, "El cfdi recibido no existe con el id proporcionado");
		Assert.isTrue("egreso".equals(cfdi.getTipoComprobante()) || "nomina".equals(cfdi.getTipoComprobante()), "El cfdi recibido debe ser de tipo egreso o nómina");
		// The count goes through contarCobros, so alias e refers to cobrorealizado and egreso_id
		// is the cobro's column.
		Assert.isTrue(0 == contarCobros(
				FilterBuilders.eq("e.egreso_id", cfdi.getId())
		), "El cfdi recibido ya fué cobrado/devuelto");

		JSONObject impuestos = new JSONObject(cobro.getImpuestosMxn());

		Date createdOn = new Date();
		int cobroId = queryInt(Query.fromSequence(getConnectionProvider().getDataSource(), "cofac_sequence"));

		executeUpdate2(Query.insert(getConnectionProvider().getDataSource(), "cobrorealizado")
				.addValue("id", cobroId)
				.addValue("creacion", createdOn)
				.addValue("ingreso_id", null)
				.addValue("egreso_id", cfdi.getId())
				.addValue("cliente_id", cfdi.getPersonaId())
				.addValue("concepto", cobro.getConcepto())
				.addValue("tipodocumento", "CfdiRecibido")
				.addValue("aplicapara", StringUtils.trimToNull(cobro.getAplicaPara()))
				.addValue("acumulable", StringUtils.trimToNull(cobro.getAcumulable()))
				.addValue("fechapago", cobro.getFechaPago())
				.addValue("formapago", cobro.getFormaPago())
				.addValue("numerooperacion", StringUtils.trimToEmpty(cobro.getNumeroOperacion()))
				.addValue("monto", cobro.getMonto())
				.addValue("moneda", cobro.getMoneda())
				.addValue("tipocambio", cobro.getTipoCambio())
				.addValue("cuentaemisor_id", (cobro.getCuentaEmisorId() > 0) ? cobro.getCuentaEmisorId() : null)
				.addValue("cuentareceptor_id", (cobro.getCuentaReceptorId() > 0) ? cobro.getCuentaReceptorId() : null)
				.addValue("extra", (StringUtils.trimToNull(cobro.getExtra()) != null) ? cobro.getExtra() : null)
				.addValue("poliza_id", null)
				.addValue("montomxn", cobro.getMontoMxn())
				.addValue("impuestosmxn", impuestos.toString())
				.addValue("comentarios", StringUtils.trimToNull(cobro.getComentarios()))
				.addValue("emitido_id", null)
				.addValue("movimientos", null)
		);

		executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "egreso")
				.addValue("statusbanco", "Devuelta")
				.addValue("tipodocumento", "Cobro")
				.add(Restrictions.eq("id", cfdi.getId())
				));

		return cobroId;
	}

	/**
	 * Records a cobro not tied to any document, with tipodocumento Ninguno. The client is optional
	 * and is stored as null when the id is 0 or less. cancelCollectionById deletes such a cobro
	 * without touching other tables.
	 */
	@Override
	public int registerCollection(CobroRealizadoDto cobro) {

		validateCobro(cobro);

		if (empresaData.statusEjercicioDao().isClosed(cobro.getFechaPago())) {
			Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(cobro.getFechaPago()));
		}

		if (cobro.getClienteId() > 0) {
			Assert.notNull(empresaData.personaDao().findOne(FilterBuilders.byId(cobro.getClienteId())), "El cliente no existe con el id proporcionado");
		}

		if (cobro.getCuentaEmisorId() > 0) {
			Assert.notNull(empresaData.cuentaBancariaDao().findOne(FilterBuilders.byId(cobro.getCuentaEmisorId())), "La cuenta emisora no existe con el id proporcionado");
		}
		if (cobro.getCuentaReceptorId() > 0) {
			Assert.notNull(empresaData.cuentaBancariaDao().findOne(FilterBuilders.byId(cobro.getCuentaReceptorId())), "La cuenta receptora no existe con el id proporcionado");
		}

		JSONObject impuestos = new JSONObject(cobro.getImpuestosMxn());

		Date createdOn = new Date();
		int cobroId = queryInt(Query.fromSequence(getConnectionProvider().getDataSource(), "cofac_sequence"));
		executeUpdate2(Query.insert(getConnectionProvider().getDataSource(), "cobrorealizado")
				.addValue("id", cobroId)
				.addValue("creacion", createdOn)
				.addValue("ingreso_id", null)
				.addValue("egreso_id", null)
				.addValue("cliente_id", (cobro.getClienteId() > 0) ? cobro.getClienteId() : null)
				.addValue("concepto", cobro.getConcepto())
				.addValue("tipodocumento", "Ninguno")
				.addValue("aplicapara", StringUtils.trimToNull(cobro.getAplicaPara()))
				.addValue("acumulable", StringUtils.trimToNull(cobro.getAcumulable()))
				.addValue("fechapago", cobro.getFechaPago())
				.addValue("formapago", cobro.getFormaPago())
				.addValue("numerooperacion", StringUtils.trimToEmpty(cobro.getNumeroOperacion()))
				.addValue("monto", cobro.getMonto())
				.addValue("moneda", cobro.getMoneda())
				.addValue("tipocambio", cobro.getTipoCambio())
				.addValue("cuentaemisor_id", (cobro.getCuentaEmisorId() > 0) ? cobro.getCuentaEmisorId() : null)
				.addValue("cuentareceptor_id", (cobro.getCuentaReceptorId() > 0) ? cobro.getCuentaReceptorId() : null)
				.addValue("extra", (StringUtils.trimToNull(cobro.getExtra()) != null) ? cobro.getExtra() : null)
				.addValue("poliza_id", null)
				.addValue("montomxn", cobro.getMontoMxn())
				.addValue("impuestosmxn", impuestos.toString())
				.addValue("comentarios", StringUtils.trimToNull(cobro.getComentarios()))
				.addValue("emitido_id", null)
				.addValue("movimientos", null)
		);

		return cobroId;
	}

	/**
	 * Edits the header of an existing cobro of any type. Amount, date, currency, exchange rate and
	 * taxes are locked once the cobro has a poliza. The current month, and the new one if the date
	 * changes, must be open. For a cobro with an ingreso_id, that CFDI's statusbanco may switch
	 * between Abonada and Cobrada. For Factoraje, the factor payment's account follows the cobro.
	 * Movements and receivables are not touched here.
	 */
	@Override
	public void updateCollection(CobroRealizadoDto cobro) {

		validateCobro(cobro);

		Assert.isTrue(cobro.getId() > 0, "El id del cobro es inválido");

		CobroRealizadoDto cobroActual = this.buscarCobro(FilterBuilders.byId(cobro.getId()));
		Assert.notNull(cobroActual, "El cobro no existe con el id proporcionado");

		boolean changedDate = Helper.isDiff(cobroActual.getFechaPago(), cobro.getFechaPago());
		boolean changedCurrency = Helper.isDiff(cobroActual.getMoneda(), cobro.getMoneda());
		boolean changedExchange = Helper.isDiff(cobroActual.getTipoCambio(), cobro.getTipoCambio());
		boolean changedImport = Helper.isDiff(cobroActual.getMonto(), cobro.getMonto());
		// Here taxesDiffer receives the stored and the new impuestosMxn values directly, while
		// linkCollectionMovements compares parsed JSON objects.
		boolean changedTaxes = TaxUtils.taxesDiffer(cobroActual.getImpuestosMxn(), cobro.getImpuestosMxn());
		if (changedDate || changedCurrency || changedExchange || changedImport || changedTaxes) {
			Assert.isTrue(
					(cobroActual.getPolizaId() == 0),
					"Campos que cambien los impuestos no se pueden modificar por que ya fué contabilizado"
			);
		}

		// The new month is checked only when the date changes, but the current month is always
		// checked, so a cobro in a closed month cannot be edited at all.
		if (changedDate && empresaData.statusEjercicioDao().isClosed(cobro.getFechaPago())) {
			Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(cobro.getFechaPago()));
		}
		if (empresaData.statusEjercicioDao().isClosed(cobroActual.getFechaPago())) {
			Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(cobroActual.getFechaPago()));
		}

		if (cobroActual.getClienteId() != cobro.getClienteId() && cobro.getClienteId() > 0) {
			Assert.notNull(empresaData.personaDao().findOne(FilterBuilders.byId(cobro.getClienteId())), "El cliente no existe con el id proporcionado");
		}

		if (cobroActual.getCuentaEmisorId() != cobro.getCuentaEmisorId() && cobro.getCuentaEmisorId() > 0) {
			Assert.notNull(empresaData.cuentaBancariaDao().findOne(FilterBuilders.byId(cobro.getCuentaEmisorId())), "La cuenta emisora no existe con el id proporcionado");
		}
		if (cobroActual.getCuentaReceptorId() != cobro.getCuentaReceptorId() && cobro.getCuentaReceptorId() > 0) {
			Assert.notNull(empresaData.cuentaBancariaDao().findOne(FilterBuilders.byId(cobro.getCuentaReceptorId())), "La cuenta receptora no existe con el id proporcionado");
		}

		String statusFactura = null;
		// For a cobro with an ingreso_id, the CFDI's collected sum is recomputed with the old
		// monto passed to bgDel and the new one to bgAdd. A new status is chosen only from the
		// current statusbanco: below total and Cobrada becomes Abonada, and exactly total and
		// Abonada becomes Cobrada. Any other case leaves statusFactura null. Example: a CFDI with
		// a total of 1000 marked Cobrada whose recomputed sum is 900 becomes Abonada.
		if (cobroActual.getIngresoId() > 0) {
			IngresoDto cfdi = empresaData.ingresoDao().getOneById(cobroActual.getIngresoId());
			BigDecimal importePagado = queryBigDecimal(Query.select(getConnectionProvider().getDataSource(), "cobrorealizado as e")
					.setProjection(Projections.sum("e.monto"))
					.add(Restrictions.eq("e.ingreso_id", cobroActual.getIngresoId())
					));
			importePagado = NumericUtils.bgDel(importePagado, cobroActual.getMonto());
			importePagado = NumericUtils.bgAdd(importePagado, cobro.getMonto());
			if (NumericUtils.lt(importePagado, cfdi.getTotal()) && "Cobrada".equals(cfdi.getStatusBanco())) {
				statusFactura = "Abonada";
			} else if (NumericUtils.eq(importePagado, cfdi.getTotal()) && "Abonada".equals(cfdi.getStatusBanco())) {
				statusFactura = "Cobrada";
			}
		}

		JSONObject impuestos = new JSONObject(cobro.getImpuestosMxn());

		Query query = Query.update(getConnectionProvider().getDataSource(), "cobrorealizado");
		// clienteId uses a plain int comparison, and a new value of 0 or less clears cliente_id.
		if (cobroActual.getClienteId() != cobro.getClienteId()) {
			query.addValue("cliente_id", (cobro.getClienteId() > 0) ? cobro.getClienteId() : null);
		}
		if (Helper.isDiff(cobroActual.getConcepto(), cobro.getConcepto())) {
			query.addValue("concepto", cobro.getConcepto());
		}
		if (Helper.isDiff(cobroActual.getAplicaPara(), cobro.getAplicaPara())) {
			query.addValue("aplicapara", cobro.getAplicaPara());
		}
		if (Helper.isDiff(cobroActual.getAcumulable(), cobro.getAcumulable())) {
			query.addValue("acumulable", cobro.getAcumulable());
		}
		if (changedDate) {
			query.addValue("fechapago", cobro.getFechaPago());
		}
		if (Helper.isDiff(cobroActual.getFormaPago(), cobro.getFormaPago())) {
			query.addValue("formapago", cobro.getFormaPago());
		}
		if (changedCurrency) {
			query.addValue("moneda", cobro.getMoneda());
		}
		if (changedExchange) {
			query.addValue("tipocambio", cobro.getTipoCambio());
		}
		if (changedImport) {
			query.addValue("monto", cobro.getMonto());
		}
		if (Helper.isDiff(cobroActual.getNumeroOperacion(), cobro.getNumeroOperacion())) {
			query.addValue("numerooperacion", cobro.getNumeroOperacion());
		}
		if (cobroActual.getCuentaEmisorId() != cobro.getCuentaEmisorId()) {
			query.addValue("cuentaemisor_id", (cobro.getCuentaEmisorId() > 0) ? cobro.getCuentaEmisorId() : null);
		}
		if (cobroActual.getCuentaReceptorId() != cobro.getCuentaReceptorId()) {
			query.addValue("cuentareceptor_id", (cobro.getCuentaReceptorId() > 0) ? cobro.getCuentaReceptorId() : null);
		}
		if (Helper.isDiff(cobroActual.getComentarios(), cobro.getComentarios())) {
			query.addValue("comentarios", cobro.getComentarios());
		}
		if (Helper.isDiff(cobroActual.getMontoMxn(), cobro.getMontoMxn())) {
			query.addValue("montomxn", cobro.getMontoMxn());
		}
		if (changedTaxes) {
			query.addValue("impuestosmxn", cobro.getImpuestosMxn());
		}
		if (query.getValues().size() > 0) {
			query.add(Restrictions.eq("id", cobro.getId()));
			executeUpdate2(query);
		}

		if (statusFactura != null) {
			executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "ingreso")
					.addValue("statusbanco", statusFactura)
					.add(Restrictions.eq("id", cobroActual.getIngresoId())
					));
		}

		// For Factoraje, the pagorealizado rows of the same received CFDI get this cobro's
		// receiving account as their cuentaemisor_id. The statement runs on every edit of such a
		// cobro, whether the account changed or not.
		if ("Factoraje".equals(cobroActual.getTipoDocumento())) {
			executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "pagorealizado")
					.addValue("cuentaemisor_id", (cobro.getCuentaReceptorId() > 0) ? cobro.getCuentaReceptorId() : null)
					.add(Restrictions.eq("egreso_id", cobroActual.getEgresoId())
					));
		}
	}

	/**
	 * Deletes a cobro after undoing what its creating path did, with the steps chosen by
	 * tipodocumento. It refuses a cobro in a closed month or one already posted to a poliza. The
	 * cobrorealizado row is deleted last, so lookups along the way that count or read this cobro
	 * still see it. An unrecognized tipodocumento throws before any write.
	 */
	@Override
	public void cancelCollectionById(int id) {
		CobroRealizadoDto cobro = buscarCobro(FilterBuilders.byId(id));
		Assert.notNull(cobro, "El cobro no existe con el id proporcionado");
		if (empresaData.statusEjercicioDao().isClosed(cobro.getFechaPago())) {
			Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(cobro.getFechaPago()));
		}
		Assert.isTrue(cobro.getPolizaId() == 0, "No se puede eliminar por que ya fué contabilizado");

		if ("CxC".equals(cobro.getTipoDocumento()) || "Factoraje".equals(cobro.getTipoDocumento())) {

			// Movements are removed one at a time, and the account is recomputed after each
			// removal. Factoraje cobros take this branch too because applyCollectionWithPayment
			// builds them through applyCollectionMovements.
			List<CuentaPorCobrarMovimientoDto> movimientos = findCollectionMovements(
					FilterBuilders.eq("e.cobrorealizado_id", cobro.getId()), null, -1, -1
			);

			for (CuentaPorCobrarMovimientoDto movimiento : movimientos) {
				CuentaPorCobrarDto cxc = empresaData.cuentaPorCobrarDao().findOne(
						FilterBuilders.byId(movimiento.getCuentaId())
				);
				executeUpdate2(Query.delete(getConnectionProvider().getDataSource(), "cuentaporcobrarmovimiento").add(Restrictions.eq("id", movimiento.getId())));

				// The sum runs after the delete, so it reflects the account's remaining payments.
				BigDecimal pagado = queryBigDecimal(Query.select(getConnectionProvider().getDataSource(), "cuentaporcobrarmovimiento as e").setProjection(
						Projections.sum("e.importepagado")).add(Restrictions.eq("e.cuenta_id", cxc.getId())
				));

				// pagadomxn starts from the account as loaded before the delete. The peso amount
				// to take back comes from this cobro's taxes JSON entry for the account.
				BigDecimal pagadoMxn = cxc.getPagadoMxn();
				JSONObject pagadoMxnImp = new JSONObject(cobro.getImpuestosMxn());
				JSONObject cuentaPagadoMxnImp = pagadoMxnImp.optJSONObject(CfdiReportUtils.ventaOrIngresoId(cxc.getIngresoId(), cxc.getVentaId()));
				// The taxes JSON stored on the cobro is keyed by CfdiReportUtils.ventaOrIngresoId of each
				// account. If there is no entry for this account, the only other key tried is
				// ventaOrIngresoId(0, convertidaId) of its venta. Any other shape ends in one of the two
				// RuntimeExceptions, so the cobro is not deleted.
				if (cuentaPagadoMxnImp == null) {
					if (cxc.getVentaId() == 0) {
						throw new RuntimeException("Caso imposible, el pago es de una CxC que no tiene venta");
					}
					VentaDto venta = empresaData.ventaDao().findOne(FilterBuilders.byId(cxc.getVentaId()));
					if (venta.getConvertidaId() == 0) {
						throw new RuntimeException("Caso imposible, la venta no tiene el id de la remisión original");
					}
					cuentaPagadoMxnImp = pagadoMxnImp.optJSONObject(CfdiReportUtils.ventaOrIngresoId(0, venta.getConvertidaId()));
				}
				// pag_mxn from the taxes entry is used when present; otherwise the movement's
				// importePagado is passed to bgDel instead.
				if (cuentaPagadoMxnImp.has("pag_mxn")) {
					pagadoMxn = NumericUtils.bgDel(pagadoMxn, cuentaPagadoMxnImp.getBigDecimal("pag_mxn"));
				} else {
					pagadoMxn = NumericUtils.bgDel(pagadoMxn, movimiento.getImportePagado());
				}
				// After a removal the account never becomes Cobrada here: with no payments left it
				// is Por Cobrar, otherwise Abonada. The same text goes to the venta and the
				// ingreso.
				String status = NumericUtils.eqZero(pagado) ? "Por Cobrar" : "Abonada";

				executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "cuentaporcobrar")
						.addValue("status", status)
						.addValue("pagado", pagado)
						.addValue("pagadomxn", pagadoMxn)
						.add(Restrictions.eq("id", cxc.getId())
						));

				if (cxc.getVentaId() > 0) {
					executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "venta")
							.addValue("statusbanco", status)
							.add(Restrictions.eq("id", cxc.getVentaId())
							));
				}

				if (cxc.getIngresoId() > 0) {
					executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "ingreso")
							.addValue("statusbanco", status)
							.add(Restrictions.eq("id", cxc.getIngresoId())
							));
				}
			}

			// Any venta movements that pointed at this cobro are detached rather than deleted.
			executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "ventamovimiento")
					.addValue("cobrorealizado_id", null)
					.add(Restrictions.eq("cobrorealizado_id", id)
					));

			// Factoring also clears the status and type of the received commission CFDI and
			// deletes the pagorealizado rows recorded against it.
			if (("Factoraje".equals(cobro.getTipoDocumento()))) {

				executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "egreso")
						.addValue("statusbanco", null)
						.addValue("tipodocumento", null)
						.add(Restrictions.eq("id", cobro.getEgresoId())
						));

				executeUpdate2(Query.delete(getConnectionProvider().getDataSource(), "pagorealizado")
						.add(Restrictions.eq("egreso_id", cobro.getEgresoId())
						));
			}
		} else if ("CfdiEmitido".equals(cobro.getTipoDocumento())) {

			// The cobro being cancelled is still stored, so one is subtracted. Example: 3 cobros
			// on the CFDI leave 2, and the CFDI stays Abonada with type Cobro. A single cobro
			// leaves 0, and both fields become null.
			int pagos = this.contarCobros(FilterBuilders.eq("e.ingreso_id", cobro.getIngresoId()));
			pagos = pagos - 1;

			executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "ingreso")
					.addValue("statusbanco", pagos>0 ? "Abonada" : null)
					.addValue("tipodocumento", pagos >0 ? "Cobro" : null)
					.add(Restrictions.eq("id", cobro.getIngresoId())
					));
		} else if ("CfdisEmitidos".equals(cobro.getTipoDocumento())) {

			// The linked CFDI ids are read before the origin rows are deleted, and all of those
			// CFDIs lose their statusbanco and tipodocumento.
			List<Integer> ingresoIds = this.listCollectionIds(cobro.getId());
			executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "ingreso")
					.addValue("statusbanco", null)
					.addValue("tipodocumento", null)
					.add(Restrictions.in("id", ingresoIds)));

			executeUpdate2(Query.delete(getConnectionProvider().getDataSource(), "cobrorealizadoorigen").add(Restrictions.eq("cobro_id", cobro.getId())));
		} else if ("CfdiRecibido".equals(cobro.getTipoDocumento())) {

			executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "egreso")
					.addValue("statusbanco", null)
					.addValue("tipodocumento", null)
					.add(Restrictions.eq("id", cobro.getEgresoId())
					));
		} else {
			// Ninguno needs no undo. Any other unknown type stops the cancellation before anything
			// is written.
			if (!"Ninguno".equals(cobro.getTipoDocumento())) {
				throw new RuntimeException("El tipo de documento no se reconoce: " + cobro.getTipoDocumento());
			}
		}

		// A cobro linked to a payment CFDI frees its pagoingreso rows and clears that CFDI's
		// statusbanco and tipodocumento.
		if (cobro.getEmitidoId() > 0) {
			executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "pagoingreso")
					.addValue("cobrorealizado_id", null)
					.add(Restrictions.eq("cobrorealizado_id", cobro.getId())
					));

			executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "ingreso")
					.addValue("statusbanco", null)
					.addValue("tipodocumento", null)
					.add(Restrictions.eq("id", cobro.getEmitidoId())
					));
		}

		executeUpdate2(Query.delete(getConnectionProvider().getDataSource(), "cobrorealizado").add(Restrictions.eq("id", cobro.getId())));
	}

	/**
	 * Attaches an existing CxC or Factoraje cobro to a payment CFDI after the fact. This is the
	 * same link applyCollectionMovements makes when emitidoId is given. The pagoingreso row
	 * decides which CFDI is used, and its cobrorealizado_id is set to this cobro. The CFDI is
	 * marked Cobrada once the weighted count of linked cobros matches its pagoingreso rows.
	 */
	@Override
	public void linkIssuedCollection(int id, int pagoIngresoId) {

		CobroRealizadoDto cobro = buscarCobro(FilterBuilders.byId(id));
		Assert.notNull(cobro, "El cobro no existe con el id proporcionado");
		Assert.isTrue(cobro.getEmitidoId() == 0, "El cobro ya fue asociado a su cfdi de pago");
		Assert.isTrue("CxC".equals(cobro.getTipoDocumento()) || "Factoraje".equals(cobro.getTipoDocumento()), "El tipo de documento del cobro no es por una CxC");

		PagoIngresoDto pago = empresaData.pagoIngresoDao().findOne(FilterBuilders.byId(pagoIngresoId));
		Assert.notNull(pago, "El pagoingreso no existe con el id proporcionado");

		IngresoDto cfdi = empresaData.ingresoDao().getOneById(pago.getIngresoId());

		// For a CxC cobro, the client must be the payment CFDI's persona. For Factoraje, the two
		// must differ.
		if ("CxC".equals(cobro.getTipoDocumento())) {
			Assert.isTrue(cfdi.getPersonaId() == cobro.getClienteId(), "El cliente del cfdi emitido de pago y el cobro realizado es diferente");
		} else {
			Assert.isTrue(cfdi.getPersonaId() != cobro.getClienteId(), "El cliente del cfdi emitido de pago y el cobro realizado es el mismo");
		}

		// emitido_id is written before the count, so this cobro is included. Example: 2
		// pagoingreso rows and a single Factoraje cobro weigh 2, so the CFDI is marked Cobrada.
		executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "cobrorealizado")
				.addValue("emitido_id", cfdi.getId())
				.add(Restrictions.eq("id", id)
				));

		int cantidadPagos = empresaData.pagoIngresoDao().count(
				FilterBuilders.eq("e.ingreso_id", cfdi.getId())
		);

		List<CobroRealizadoDto> cobros = buscarCobros(Filters.on().eq("e.emitido_id", cfdi.getId()).get(), null, -1, -1);
		int numeroPagos = cobros.stream().map(x -> "Factoraje".equals(x.getTipoDocumento()) ? 2 : 1 ).reduce(0, Integer::sum);
		if (cantidadPagos == numeroPagos) {
			executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "ingreso")
					.addValue("statusbanco", "Cobrada")
					.addValue("tipodocumento", "CxC")
					.add(Restrictions.eq("id", cfdi.getId())
					));
		}

		executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "pagoingreso")
				.addValue("cobrorealizado_id", id).add(Restrictions.eq("id", pagoIngresoId)));
	}

	/**
	 * Reverses linkIssuedCollection. The pagoingreso rows pointing at this cobro are read first.
	 * Then the cobro's emitido_id is cleared, the payment CFDI's statusbanco and tipodocumento are
	 * set to null, and each of those rows is detached.
	 */
	@Override
	public void unlinkIssuedCollection(int id) {
		CobroRealizadoDto cobro = buscarCobro(FilterBuilders.byId(id));
		Assert.notNull(cobro, "El cobro no existe con el id proporcionado");
		Assert.isTrue(cobro.getEmitidoId() > 0, "El cobro no ha sido asociado a su cfdi de pago");

		// These rows are read before the updates, and their links are then cleared one by one.
		List<PagoIngresoDto> pagos = empresaData.pagoIngresoDao().findPage(
				FilterBuilders.eq("e.cobrorealizado_id", id),
				null,
				-1, -1
		);

		executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "cobrorealizado")
				.addValue("emitido_id", null)
				.add(Restrictions.eq("id", id)
				));

		executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "ingreso")
				.addValue("statusbanco", null)
				.addValue("tipodocumento", null)
				.add(Restrictions.eq("id", cobro.getEmitidoId())
				));

		for (PagoIngresoDto pago: pagos) {
			executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "pagoingreso")
					.addValue("cobrorealizado_id", null)
					.add(Restrictions.eq("id", pago.getId())
					));
		}
	}

	/**
	 * Posts several cobros in one poliza. Every id must resolve to a cobro that has no poliza yet
	 * and lies in an open month. Then the poliza and its movements are inserted through polizaDao,
	 * and each listed cobro gets the poliza id. Returns that id.
	 */
	@Override
	public int postCollectionEntries(List<Integer> ids, PolizaDto poliza, List<PolizaMovimientoDto> movimientos) {
		Assert.notEmpty(ids, "El listado de ids es inválido");

		List<CobroRealizadoDto> cobros = this.buscarCobros(
				FilterBuilders.eq("e.id", ids),
				null, -1, -1
		);

		// A size mismatch means some id was not found, and no poliza is created in that case.
		Assert.isTrue(cobros.size() == ids.size(), "Los cobros obtenidos no coinciden con los cobros proporcionados");

		for (CobroRealizadoDto cobro : cobros) {
			Assert.isTrue(cobro.getPolizaId() == 0, "El cobro ya fué contabilizado: " + cobro.getConcepto());
			if (empresaData.statusEjercicioDao().isClosed(cobro.getFechaPago())) {
				Assert.isTrue(false, "El mes ha sido cerrado: " + FormatUtils.StringMonthYearFormat.format(cobro.getFechaPago()));
			}
		}

		// The poliza is inserted only after every cobro has passed, and the link update uses the
		// caller's ids list.
		int polizaId = empresaData.polizaDao().insertPoliza(poliza, movimientos);
		executeUpdate2(Query.update(getConnectionProvider().getDataSource(), "cobrorealizado")
				.addValue("poliza_id", polizaId)
				.add(Restrictions.in("id", ids)));

		return polizaId;
	}

	/**
	 * For a CxC cobro, reads the invoice of the account in its first movement. It returns the rf
	 * entry of the invoice's extra JSON when present. Otherwise it returns getRegimenFiscal of the
	 * emisor parsed from the invoice XML, or an empty string when that emisor is not an
	 * EmisorCFDI.
	 */
	@Override
	public String getCollectionReference(int cobroId) {

		// Only one movement is requested. If its account has no invoice (cuentaIngresoId 0), an
		// exception stops the call.
		CuentaPorCobrarMovimientoDto movimiento = this.findCollectionMovements(
				FilterBuilders.eq("e.cobrorealizado_id", cobroId),
				null, 1, -1).get(0);
		if (movimiento.getCuentaIngresoId() == 0) {
			throw new RuntimeException("Alguna CxC asociada al cobro no ha sido facturada");
		}

		IngresoDto cfdi = empresaData.ingresoDao().getOneById(movimiento.getCuentaIngresoId());
		if (StringUtils.isNotBlank(cfdi.getExtra())) {
			JSONObject extra = new JSONObject(cfdi.getExtra());
			if (extra.has("rf")) {
				return extra.getString("rf");
			}
		}

		// The XML is read from archivoDao by the invoice's xmlId. Because extra is checked first,
		// the file is parsed only when extra has no rf.
		NodeAccessors dom = CfdiXml.readCfdi(empresaData.archivoDao().getArchivoData(cfdi.getXmlId()));
		if ((dom.getEmisor()) instanceof EmisorCFDI) {
			return ((EmisorCFDI) dom.getEmisor()).getRegimenFiscal();
		}

		return "";
	}



	/**
	 * Counts cobros using the same left joins as buscarCobros. A filter written for one, using the
	 * aliases cli, emi, rec, pa, ing, egr and pol, therefore works unchanged in the other.
	 */
	@Override
	public int contarCobros(List<Filter> filters) {

		Query query = Query.select(getConnectionProvider().getDataSource(), "cobrorealizado as e")
				.setProjection(Projections.count("e.id"))
				.leftJoin("persona as cli", "cli.id", "e.cliente_id")
				.leftJoin("cuentabancaria as emi", "emi.id", "e.cuentaemisor_id")
				.leftJoin("cuentabancaria as rec", "rec.id", "e.cuentareceptor_id")
				.leftJoin("ingreso as pa", "pa.id", "e.emitido_id")
				.leftJoin("ingreso as ing", "ing.id", "e.ingreso_id")
				.leftJoin("egreso as egr", "egr.id", "e.egreso_id")
				.leftJoin("poliza as pol", "pol.id", "e.poliza_id");

		applyFilters(query, filters);

		return queryInt(query);
	}

	/**
	 * Main cobro reader, returning one row per cobro mapped by CobroRealizadoRowMapper. The
	 * client, both bank accounts, the payment CFDI (alias pa), the issued or received CFDI and the
	 * poliza are joined in. Left joins keep cobros whose optional references are null.
	 * buscarCobro, buscarCobroGenerico and many of the write methods above read cobros through it.
	 */
	@Override
	public List<CobroRealizadoDto> buscarCobros(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {

		// The poliza label is built in PostgreSQL SQL as ejercicio, a dash, periodo padded to two
		// digits, a colon and numero. For example, periodo 4 and numero 17 end in -04:17.
		// cfdiFechaExpedicion takes the issued CFDI's date and falls back to the received one.
		Query query = Query.select(getConnectionProvider().getDataSource(), "cobrorealizado as e")
				.setProjection(
						Projections.createList()
								.add(Projections.property("e.id"))
								.add(Projections.property("e.creacion"))
								.add(Projections.property("e.ingreso_id", "ingresoId"))
								.add(Projections.property("e.egreso_id", "egresoId"))
								.add(Projections.property("cli.id", "clienteId"))
								.add(Projections.property("cli.nombre", "clienteNombre"))
								.add(Projections.property("cli.rfc", "clienteRfc"))
								.add(Projections.property("e.concepto"))
								.add(Projections.property("e.tipodocumento"))
								.add(Projections.property("e.aplicapara"))
								.add(Projections.property("e.acumulable"))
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
								.add(Projections.property("e.extra"))
								.add(Projections.property("pol.id", "polizaId"))
								.add(Projections.sql(
										"case when pol.id is not null then pol.ejercicio::text || '-' || to_char(pol.periodo, 'FM00') || ':' || pol.numero::text else null end",
										"poliza"
								))
								.add(Projections.property("e.montomxn"))
								.add(Projections.property("e.impuestosmxn"))
								.add(Projections.property("pa.id", "emitidoId"))
								.add(Projections.property("pa.modalidad", "emitidoModalidad"))
								.add(Projections.property("pa.status", "emitidoStatus"))
								.add(Projections.property("pa.fechaexpedicion", "emitidoFechaExpedicion"))
								.add(Projections.property("pa.serie", "emitidoSerie"))
								.add(Projections.property("pa.folio", "emitidoFolio"))
								.add(Projections.property("pa.enviado", "emitidoEnviado"))
								.add(Projections.property("pa.uuid", "emitidoUuid"))
								.add(Projections.property("pa.xml_id", "emitidoXmlId"))
								.add(Projections.property("e.movimientos"))
								.add(Projections.property("e.comentarios"))
								.add(Projections.sql("coalesce(ing.fechaexpedicion, egr.fechaexpedicion)", "cfdiFechaExpedicion"))
				)
				.leftJoin("persona as cli", "cli.id", "e.cliente_id")
				.leftJoin("cuentabancaria as emi", "emi.id", "e.cuentaemisor_id")
				.leftJoin("cuentabancaria as rec", "rec.id", "e.cuentareceptor_id")
				.leftJoin("ingreso as pa", "pa.id", "e.emitido_id")
				.leftJoin("ingreso as ing", "ing.id", "e.ingreso_id")
				.leftJoin("egreso as egr", "egr.id", "e.egreso_id")
				.leftJoin("poliza as pol", "pol.id", "e.poliza_id")
				.setPageSize(pageSize)
				.setPageNumber(pageNumber);

		// Filters and orders are applied after the joins, so they can refer to any alias.
		applyFilters(query, filters);
		applyOrders(query, orders);

		return queryList(query, new CobroRealizadoRowMapper());
	}

	/**
	 * Unpaged lookup that is expected to match one cobro. Callers assert that the result is not
	 * null.
	 */
	public CobroRealizadoDto buscarCobro(List<Filter> filters) {
		return singleOrNull(buscarCobros(filters, null, -1, -1));
	}

	/**
	 * Counts receivable movements, not cobros, with aliases cue (account) and cob (cobro)
	 * available to filters. linkCollectionMovements uses it to find later parcialidades.
	 */
	@Override
	public int countCollections(List<Filter> filters) {

		Query query = Query.select(getConnectionProvider().getDataSource(), "cuentaporcobrarmovimiento as e")
				.setProjection(Projections.count("e.id"))
				.leftJoin("cuentaporcobrar as cue", "cue.id", "e.cuenta_id")
				.leftJoin("cobrorealizado as cob", "cob.id", "e.cobrorealizado_id");

		applyFilters(query, filters);

		return queryInt(query);
	}

	/**
	 * Reads movements together with their account, the account's invoice (ing), the cobro (cob),
	 * its poliza and its payment CFDI. In this query emi is the payment ingreso reached through
	 * cob.emitido_id, not a bank account as in buscarCobros. cuentaClienteId comes from the
	 * invoice's persona, so it is null for accounts without an invoice.
	 */
	@Override
	public List<CuentaPorCobrarMovimientoDto> findCollectionMovements(List<Filter> filters, List<Order> orders, int pageSize, int pageNumber) {
		Query query = Query.select(getConnectionProvider().getDataSource(), "cuentaporcobrarmovimiento as e")
				.setProjection(
						Projections.createList()
								.add(Projections.property("e.id"))
								.add(Projections.property("cue.id", "cuentaId"))
								.add(Projections.property("cue.fecha", "cuentaFecha"))
								.add(Projections.property("cue.concepto", "cuentaConcepto"))
								.add(Projections.property("cue.total", "cuentaTotal"))
								.add(Projections.property("cue.totalmxn", "cuentaTotalMxn"))
								.add(Projections.property("ing.id", "cuentaIngresoId"))
								.add(Projections.property("ing.serie", "cuentaIngresoSerie"))
								.add(Projections.property("ing.folio", "cuentaIngresoFolio"))
								.add(Projections.property("ing.metodopago", "cuentaIngresoMetodoPago"))
								.add(Projections.property("ing.moneda", "cuentaIngresoMoneda"))
								.add(Projections.property("ing.tipocambio", "cuentaIngresoTipoCambio"))
								.add(Projections.property("ing.uuid", "cuentaIngresoUuid"))
								.add(Projections.property("ing.lugarexpedicion", "cuentaIngresoLugarExpedicion"))
								.add(Projections.property("cue.venta_id", "cuentaVentaId"))
								.add(Projections.property("ing.persona_id", "cuentaClienteId"))
								.add(Projections.property("cue.polizapasivo_id", "cuentaPolizaPasivoId"))
								.add(Projections.property("cue.polizacancelacion_id", "cuentaPolizaCancelacionId"))
								.add(Projections.property("cob.id", "cobroRealizadoId"))
								.add(Projections.property("cob.concepto", "cobroRealizadoConcepto"))
								.add(Projections.property("cob.fechapago", "cobroRealizadoFecha"))
								.add(Projections.property("cob.formapago", "cobroRealizadoForma"))
								.add(Projections.property("cob.moneda", "cobroRealizadoMoneda"))
								.add(Projections.property("cob.tipocambio", "cobroRealizadoTipoCambio"))
								.add(Projections.property("cob.numerooperacion", "cobroRealizadoNumeroOperacion"))
								.add(Projections.property("cob.monto", "cobroRealizadoMonto"))
								.add(Projections.property("cob.montomxn", "cobroRealizadoMontoMxn"))
								.add(Projections.property("cob.impuestosmxn", "cobroRealizadoImpuestosMxn"))
								.add(Projections.property("pol.id", "cobroRealizadoPolizaId"))
								.add(Projections.sql(
										"case when pol.id is not null then pol.ejercicio::text || '-' || to_char(pol.periodo, 'FM00') || ':' || pol.numero::text else null end",
										"cobroRealizadoPoliza"
								))
								.add(Projections.property("emi.id", "cobroRealizadoEmitidoId"))
								.add(Projections.property("emi.serie", "cobroRealizadoEmitidoSerie"))
								.add(Projections.property("emi.folio", "cobroRealizadoEmitidoFolio"))
								.add(Projections.property("emi.uuid", "cobroRealizadoEmitidoUuid"))
								.add(Projections.property("e.moneda"))
								.add(Projections.property("e.tipocambio"))
								.add(Projections.property("e.parcialidad"))
								.add(Projections.property("e.saldoanterior"))
								.add(Projections.property("e.importepagado"))
								.add(Projections.property("e.saldoinsoluto"))
				)
				.leftJoin("cuentaporcobrar as cue", "cue.id", "e.cuenta_id")
				.leftJoin("ingreso as ing", "ing.id", "cue.ingreso_id")
				.leftJoin("cobrorealizado as cob", "cob.id", "e.cobrorealizado_id")
				.leftJoin("poliza as pol", "pol.id", "cob.poliza_id")
				.leftJoin("ingreso as emi", "emi.id", "cob.emitido_id")
				.setPageSize(pageSize)
				.setPageNumber(pageNumber);

		applyFilters(query, filters);
		applyOrders(query, orders);

		return queryList(query, new CuentaPorCobrarMovimientoMapper());
	}

	/**
	 * Single-movement lookup used by linkCollectionMovements, whose caller reports a missing
	 * movement.
	 */
	@Override
	public CuentaPorCobrarMovimientoDto findCollectionMovement(List<Filter> filters) {
		return singleOrNull(findCollectionMovements(filters, null, -1, -1));
	}

	/**
	 * Returns the ingreso ids linked to a CfdisEmitidos cobro through cobrorealizadoorigen. The
	 * cobro must still exist, which is why cancelCollectionById calls this before deleting the
	 * row.
	 */
	@Override
	public List<Integer> listCollectionIds(int cobroRealizadoId) {

		CobroRealizadoDto cobro = this.buscarCobro(FilterBuilders.byId(cobroRealizadoId));
		Assert.notNull(cobro, "El cobro realizado no existe con el id proporcionado");

		return queryIntegers(Query.select(getConnectionProvider().getDataSource(), "cobrorealizadoorigen as e")
				.setProjection(Projections.property("e.ingreso_id"))
				.add(Restrictions.eq("e.cobro_id", cobro.getId())));
	}

	/**
	 * Same lookup on cobrorealizadoorigen, but it returns the egreso_id column, which
	 * insertIncomeCollection stores as null.
	 */
	@Override
	public List<Integer> listCollectionIdsByAccount(int cobroRealizadoId) {

		CobroRealizadoDto cobro = this.buscarCobro(FilterBuilders.byId(cobroRealizadoId));
		Assert.notNull(cobro, "El cobro realizado no existe con el id proporcionado");

		return queryIntegers(Query.select(getConnectionProvider().getDataSource(), "cobrorealizadoorigen as e")
				.setProjection(Projections.property("e.egreso_id"))
				.add(Restrictions.eq("e.cobro_id", cobro.getId())));
	}

	/**
	 * Untyped entry point that passes the raw list to buscarCobro as its filter list.
	 */
	@Override
	public Object buscarCobroGenerico(List list) {
		return buscarCobro(list);
	}
}
