/*
 * Stores, edits, removes and queries payment records in the pagoingreso table, along with the
 * per-document movements in movimientopagoingreso that apply each payment to earlier issued
 * ingresos. registerPayment and savePayment follow the same shape. validatePagos checks the
 * incoming list, lookups through dataContext confirm that every referenced account, stamped
 * ingreso and cobro exists, and only then is the owning ingreso written and the payment rows
 * inserted or diffed. Each new payment and movement id is drawn from ingreso_sequence just before
 * its insert. The read side (count, findPage, countPayments, searchPaymentMovements and their
 * single-row wrappers) builds select queries with left joins, so filters and result columns can
 * reach the linked accounts, ingresos and persona.
 */
package com.belnovio.cofac.pagoegreso.dao;

import com.belnovio.aux.catalog.PaymentFormCatalog;
import com.belnovio.aux.catalog.SpeiCatalog;
import com.belnovio.cofac.config.BankAccountDao;
import com.belnovio.cofac.config.IncomeDao;
import com.belnovio.cofac.service.core.domain.extra.income.IncomePaymentService;
import com.belnovio.cofac.dao.BaseQueryDao;
import com.belnovio.cofac.mapper.pago.MovimientoPagoIngresoRowMapper;
import com.belnovio.cofac.mapper.pago.PagoIngresoRowMapper;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.dto.empresa.CfdiRelacionadoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoIngresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoIngresoDto;
import com.belnovio.cofac.spring.main.EmpresaDataContext;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.querier.Filters;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.querier.Helper;
import com.belnovio.querier.Query;
import com.belnovio.querier.projection.Projections;
import com.belnovio.querier.restriction.Restrictions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Inherits its query helpers (queryInt, queryList, queryIntegers, executeUpdate2, applyFilters,
 * applyOrders, singleOrNull, getConnectionProvider) from BaseQueryDao. Every statement here is
 * built with the dialect of that connection provider.
 */
public class PagoIngresoDaoImpl extends BaseQueryDao
	implements IncomePaymentService {
	/**
	 * Supplies the ingreso, bank account and cobro DAOs used to check references and to write the
	 * owning ingreso. The payment and movement tables are written directly through this class.
	 */
	@Autowired
	EmpresaDataContext dataContext;

	/**
	 * Rejects the whole list on the first broken rule, throwing Spring Assert's
	 * IllegalArgumentException before anything is read or written. The list must be non-empty.
	 * Each payment needs a date, a payment form found in PaymentFormCatalog, a currency with text,
	 * an amount above zero and at least one movement. tipoCadena is optional, but when it has
	 * non-blank text it must name an entry of SpeiCatalog.TRANSFER_REGISTRY.
	 */
	private void validatePagos(List<PagoIngresoDto> pagos) {
		Assert.notEmpty(pagos, "El listado de pagos es inválido");

		for (PagoIngresoDto pago : pagos) {
			Assert.notNull(pago, "El pago es nulo");
			Assert.notNull(pago.getFechaPago(), "La fecha de pago es inválida");
			Assert.notNull(PaymentFormCatalog.catalog.find(pago.getFormaPago()), "La forma de pago es inválida");
			Assert.hasText(pago.getMoneda(), "La moneda es inválida");
			Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(pago.getMonto())), "El monto pagado es inválido");

			if (StringUtils.trimToNull(pago.getTipoCadena()) != null) {
				Assert.notNull(SpeiCatalog.TRANSFER_REGISTRY.findByName(pago.getTipoCadena()), "El tipo cadena de pago es inválido");
			}

			Assert.notEmpty(pago.getMovs(), "El pago debe tener al menos un documento relacionado");

			// Each movement needs a positive ingreso id and installment number, and a positive
			// previous balance and paid amount, while the remaining balance may be zero. For
			// example, saldo anterior 500, importe pagado 500 and saldo insoluto 0 pass. The cast
			// through the raw List reads the movement list with this element type.
			for (MovimientoPagoIngresoDto a : (List<MovimientoPagoIngresoDto>) (List) pago.getMovs()) {
				Assert.isTrue(a.getIngresoId() > 0, "El id del ingreso en un documento relacionado es inválido");
				Assert.isTrue(a.getParcialidad() > 0, "La parcialidad debe ser mayor que cero");
				Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(a.getSaldoAnterior())), "El saldo anterior debe ser mayor que cero");
				Assert.isTrue(NumericUtils.gtZero(NumericUtils.safeBg(a.getImportePagado())), "El importe pagado debe ser mayor que cero");
				Assert.isTrue(NumericUtils.gteZero(NumericUtils.safeBg(a.getSaldoInsoluto())), "El saldo insoluto debe ser mayor o igual que cero");
			}
		}
	}

	/**
	 * Creates a new ingreso with its lines and related CFDIs, attaches the given payments to it
	 * and returns the new ingreso id. Every reference check runs before saveWithDetails. A payment
	 * pointing at a missing account, a missing or unstamped related ingreso, or a missing cobro
	 * therefore stops the call before this method writes anything.
	 */
	@Override
	public int registerPayment(IngresoDto emitido,
							 List<PartidaIngresoDto> partidas,
							 List<CfdiRelacionadoDto> relacionados,
							 List<PagoIngresoDto> pagos) {
		// Runs first so that malformed input fails before any database lookup.
		validatePagos(pagos);

		IncomeDao ingresoDao = dataContext.ingresoDao();
		BankAccountDao cuentaDao = dataContext.cuentaBancariaDao();

		for (PagoIngresoDto pago : pagos) {
			// An account id of zero or less means no account. Only positive ids are looked up, and
			// the insert below stores null for the others.
			if (pago.getCuentaEmisorId() > 0) {
				Assert.notNull(cuentaDao.findOne(FilterBuilders.byId(pago.getCuentaEmisorId())), "La cuenta bancaria del emisor no existe con el id proporcionado");
			}

			if (pago.getCuentaReceptorId() > 0) {
				Assert.notNull(cuentaDao.findOne(FilterBuilders.byId(pago.getCuentaReceptorId())), "La cuenta bancaria del receptor no existe con el id proporcionado");
			}

			// A related document must exist and carry an xmlId above zero, which the message
			// treats as stamped, so a payment cannot apply to an ingreso that lacks one.
			for (MovimientoPagoIngresoDto a : (List<MovimientoPagoIngresoDto>) (List) pago.getMovs()) {
				IngresoDto ingreso = ingresoDao.getOneById(a.getIngresoId());
				Assert.notNull(ingreso, "El CFDI emitido de un documento relacionado no existe con el id proporcionado");
				Assert.isTrue(ingreso.getXmlId() > 0, "El CFDI emitido de un documento relacionado no ha sido timbrado");
			}

			if (pago.getCobroRealizadoId() > 0) {
				CobroRealizadoDto cobro = dataContext.cobroRealizadoDao().findOne(FilterBuilders.byId(pago.getCobroRealizadoId()));

				Assert.notNull(cobro, "El cobro realizado no existe con el id proporcionado: " + pago.getCobroRealizadoId());
			}
		}

		// The payment rows need this id as their ingreso_id, so the owning ingreso is saved before
		// any payment.
		int ingresoId = ingresoDao.saveWithDetails(emitido, partidas, relacionados);

		for (PagoIngresoDto pago : pagos) {
			// Each payment takes its own id from the sequence before its insert, because the
			// movements inserted next must reference it as pagoingreso_id.
			int pagoId = queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "ingreso_sequence"));

			// Optional text columns are trimmed to null, so blank input is stored as null rather
			// than as empty text.
			executeUpdate2(Query.insert(getConnectionProvider().getDialect(), "pagoingreso")
								.addValue("id", pagoId)
								.addValue("ingreso_id", ingresoId)
								.addValue("fechapago", pago.getFechaPago())
								.addValue("formapago", pago.getFormaPago())
								.addValue("moneda", pago.getMoneda())
								.addValue("tipocambio", pago.getTipoCambio())
								.addValue("monto", pago.getMonto())
								.addValue("numerooperacion", StringUtils.trimToNull(pago.getNumeroOperacion()))
								.addValue("cuentaemisor_id", pago.getCuentaEmisorId() > 0 ? pago.getCuentaEmisorId() : null)
								.addValue("cuentareceptor_id", pago.getCuentaReceptorId() > 0 ? pago.getCuentaReceptorId() : null)
								.addValue("tipocadena", StringUtils.trimToNull(pago.getTipoCadena()))
								.addValue("certificadopago", StringUtils.trimToNull(pago.getCertificadoPago()))
								.addValue("cadenapago", StringUtils.trimToNull(pago.getCadenaPago()))
								.addValue("sellopago", StringUtils.trimToNull(pago.getSelloPago()))
								.addValue("impuestos", StringUtils.trimToNull(pago.getImpuestos()))
								.addValue("cobrorealizado_id", pago.getCobroRealizadoId() > 0 ? pago.getCobroRealizadoId() : null));

			for (MovimientoPagoIngresoDto a : (List<MovimientoPagoIngresoDto>) (List) pago.getMovs()) {
				int movId = queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "ingreso_sequence"));

				executeUpdate2(Query.insert(getConnectionProvider().getDialect(), "movimientopagoingreso")
									.addValue("id", movId)
									.addValue("pagoingreso_id", pagoId)
									.addValue("ingreso_id", a.getIngresoId())
									.addValue("tipocambio", a.getTipoCambio())
									.addValue("parcialidad", a.getParcialidad())
									.addValue("saldoanterior", a.getSaldoAnterior())
									.addValue("importepagado", a.getImportePagado())
									.addValue("saldoinsoluto", a.getSaldoInsoluto())
									.addValue("objetoimpuesto", StringUtils.trimToNull(a.getObjetoImpuesto()))
									.addValue("impuestos", StringUtils.trimToNull(a.getImpuestos())));
			}

			// A linked cobro is pointed back at the new ingreso through emitido_id, and that link
			// is what the collected-status check below counts.
			if (pago.getCobroRealizadoId() > 0) {
				executeUpdate2(Query.update(getConnectionProvider().getDialect(), "cobrorealizado")
									.addValue("emitido_id", ingresoId)
									.add(Restrictions.eq("id", pago.getCobroRealizadoId())));
			}
		}

		// The ingreso is marked as collected when its payments match the linked cobros (factoraje counts twice)
		if (count(FilterBuilders.eq("e.ingreso_id", ingresoId)) == dataContext.cobroRealizadoDao().findPage(Filters.on().eq("e.emitido_id", ingresoId).get(), null, -1, -1).stream().map(o -> "Factoraje".equals(o.getTipoDocumento()) ? 2 : 1).reduce(0, Integer::sum)) {
			// Runs only when the number of payment rows for this ingreso equals the weight of its
			// linked cobros, where a Factoraje cobro weighs 2 and any other cobro weighs 1.
			// Example: three payments with one Factoraje cobro and one other cobro linked give 3
			// == 2 + 1, so the ingreso becomes Cobrada with tipodocumento CxC. With no cobro
			// linked the sum is 0, and since validatePagos requires at least one payment, nothing
			// is updated.
			executeUpdate2(Query.update(getConnectionProvider().getDialect(), "ingreso")
								.addValue("statusbanco", "Cobrada")
								.addValue("tipodocumento", "CxC")
								.add(Restrictions.eq("id", ingresoId)));
		}

		return ingresoId;
	}

	/**
	 * Brings an existing ingreso and its payments in line with the given lists. Payments and
	 * movements with a stored match are updated column by column, those without one are inserted,
	 * and stored ones missing from the input are deleted. As in registerPayment, every lookup and
	 * existence check finishes before updateWithDetails writes anything.
	 */
	@Override
	public void savePayment(IngresoDto ingreso,
							List<PartidaIngresoDto> partidas,
							List<CfdiRelacionadoDto> relacionados,
							List<PagoIngresoDto> pagos) {
		validatePagos(pagos);

		IncomeDao ingresoDao = dataContext.ingresoDao();
		BankAccountDao cuentaDao = dataContext.cuentaBancariaDao();

		// oldPagos first holds the stored versions of incoming payments that carry an id, and
		// later gains every stored payment of this ingreso. Entries are removed as input payments
		// match them, so whatever remains at the end is deleted. oldPagoMovs keeps each such
		// payment's stored movements keyed by movement id and is used the same way.
		Map<Integer, PagoIngresoDto> oldPagos = new HashMap<>();
		Map<Integer, Map<Integer, MovimientoPagoIngresoDto>> oldPagoMovs = new HashMap<>();

		for (PagoIngresoDto pago : pagos) {
			if (pago.getCuentaEmisorId() > 0) {
				Assert.notNull(cuentaDao.findOne(FilterBuilders.byId(pago.getCuentaEmisorId())), "La cuenta bancaria del emisor no existe con el id proporcionado");
			}

			if (pago.getCuentaReceptorId() > 0) {
				Assert.notNull(cuentaDao.findOne(FilterBuilders.byId(pago.getCuentaReceptorId())), "La cuenta bancaria del receptor no existe con el id proporcionado");
			}

			for (MovimientoPagoIngresoDto a : (List<MovimientoPagoIngresoDto>) (List) pago.getMovs()) {
				IngresoDto ingreso2 = ingresoDao.getOneById(a.getIngresoId());
				Assert.notNull(ingreso2, "El CFDI emitido de un documento relacionado no existe con el id proporcionado");
				Assert.isTrue(ingreso2.getXmlId() > 0, "El CFDI emitido de un documento relacionado no ha sido timbrado");
			}

			// An id above zero marks an existing payment. It must still be found and must have at
			// least one stored movement, or the call fails before any write.
			if (pago.getId() > 0) {
				PagoIngresoDto oldPago = findPago(FilterBuilders.byId(pago.getId()));

				Assert.notNull(oldPago, "El pago no existe con el id proporcionado");

				List<MovimientoPagoIngresoDto> oldPagoMovs2 = searchPaymentMovements(CollectionUtils.toList(FilterFactory.eq("e.pagoingreso_id", oldPago.getId())), null, -1, -1);
				Assert.notEmpty(oldPagoMovs2, "El pago no regresó ningún documento relacionado");
				Map<Integer, MovimientoPagoIngresoDto> oldPagoMovs3 = new HashMap<>();
				for (MovimientoPagoIngresoDto a : oldPagoMovs2) {
					oldPagoMovs3.put(a.getId(), a);
				}

				oldPagos.put(oldPago.getId(), oldPago);
				oldPagoMovs.put(oldPago.getId(), oldPagoMovs3);
			}
		}

		// putIfAbsent keeps the versions loaded above and adds stored payments of this ingreso
		// that the input no longer lists, so those reach the delete loop. Example: with stored
		// payments 10 and 11 and input payments 10 and a new one with id 0, payment 10 is updated,
		// the new one is inserted and 11 is deleted.
		for (PagoIngresoDto storedPago : findPage(FilterBuilders.eq("e.ingreso_id", ingreso.getId()), null, -1, -1)) {
			oldPagos.putIfAbsent(storedPago.getId(), storedPago);
		}

		ingresoDao.updateWithDetails(ingreso, partidas, relacionados);

		for (PagoIngresoDto pago : pagos) {
			// Removing the match instead of just reading it is what keeps a matched payment out of
			// the final delete loop. An input payment with no stored match, such as id 0, goes to
			// the insert branch.
			PagoIngresoDto oldPago = oldPagos.remove(pago.getId());

			if (oldPago != null) {
				// Only columns whose value differs from the stored one are added. Text values in
				// this update are written as given, except impuestos, which is trimmed to null.
				Query q = Query.update(getConnectionProvider().getDialect(), "pagoingreso");

				if (Helper.isDiff(oldPago.getFechaPago(), pago.getFechaPago())) {
					q.addValue("fechapago", pago.getFechaPago());
				}

				if (Helper.isDiff(oldPago.getFormaPago(), pago.getFormaPago())) {
					q.addValue("formapago", pago.getFormaPago());
				}

				if (Helper.isDiff(oldPago.getMoneda(), pago.getMoneda())) {
					q.addValue("moneda", pago.getMoneda());
				}

				if (Helper.isDiff(oldPago.getTipoCambio(), pago.getTipoCambio())) {
					q.addValue("tipocambio", pago.getTipoCambio());
				}

				if (Helper.isDiff(oldPago.getMonto(), pago.getMonto())) {
					q.addValue("monto", pago.getMonto());
				}

				if (Helper.isDiff(oldPago.getNumeroOperacion(), pago.getNumeroOperacion())) {
					q.addValue("numerooperacion", pago.getNumeroOperacion());
				}

				// Account and cobro ids are plain ints compared directly, and a new value of zero
				// or less clears the column to null.
				if (oldPago.getCuentaEmisorId() != pago.getCuentaEmisorId()) {
					q.addValue("cuentaemisor_id", pago.getCuentaEmisorId() > 0 ? pago.getCuentaEmisorId() : null);
				}

				if (oldPago.getCuentaReceptorId() != pago.getCuentaReceptorId()) {
					q.addValue("cuentareceptor_id", pago.getCuentaReceptorId() > 0 ? pago.getCuentaReceptorId() : null);
				}

				if (Helper.isDiff(oldPago.getTipoCadena(), pago.getTipoCadena())) {
					q.addValue("tipocadena", pago.getTipoCadena());
				}

				if (Helper.isDiff(oldPago.getCertificadoPago(), pago.getCertificadoPago())) {
					q.addValue("certificadopago", pago.getCertificadoPago());
				}

				if (Helper.isDiff(oldPago.getCadenaPago(), pago.getCadenaPago())) {
					q.addValue("cadenapago", pago.getCadenaPago());
				}

				if (Helper.isDiff(oldPago.getSelloPago(), pago.getSelloPago())) {
					q.addValue("sellopago", pago.getSelloPago());
				}

				if (Helper.isDiff(oldPago.getImpuestos(), pago.getImpuestos())) {
					q.addValue("impuestos", StringUtils.trimToNull(pago.getImpuestos()));
				}

				if (oldPago.getCobroRealizadoId() != pago.getCobroRealizadoId()) {
					q.addValue("cobrorealizado_id", pago.getCobroRealizadoId() > 0 ? pago.getCobroRealizadoId() : null);
				}

				// With no changed column no UPDATE is sent, and the id restriction is added only
				// when one is.
				if (q.getValues().size() > 0) {
					q.add(Restrictions.eq("id", pago.getId()));
					executeUpdate2(q);
				}

				// Holds the stored movements of this payment, which the first loop loaded for
				// every input payment with a positive id.
				Map<Integer, MovimientoPagoIngresoDto> oldPagoMovs2 = oldPagoMovs.get(pago.getId());

				for (MovimientoPagoIngresoDto mov : (List<MovimientoPagoIngresoDto>) (List) pago.getMovs()) {
					// Movements are matched by id the same way as payments. A match is diffed and
					// updated, a movement with no stored match (for example id 0) is inserted
					// under this payment's existing id, and stored movements still left in the map
					// are deleted afterwards.
					MovimientoPagoIngresoDto oldMov = oldPagoMovs2.remove(mov.getId());
					
					if (oldMov != null) {
						Query q2 = Query.update(getConnectionProvider().getDialect(), "movimientopagoingreso");
						
						if (Helper.isDiff(oldMov.getTipoCambio(), mov.getTipoCambio())) {
							q2.addValue("tipocambio", mov.getTipoCambio());
						}

						if (oldMov.getParcialidad() != mov.getParcialidad()) {
							q2.addValue("parcialidad", mov.getParcialidad());
						}

						if (Helper.isDiff(oldMov.getSaldoAnterior(), mov.getSaldoAnterior())) {
							q2.addValue("saldoanterior", mov.getSaldoAnterior());
						}

						if (Helper.isDiff(oldMov.getImportePagado(), mov.getImportePagado())) {
							q2.addValue("importepagado", mov.getImportePagado());
						}

						if (Helper.isDiff(oldMov.getSaldoInsoluto(), mov.getSaldoInsoluto())) {
							q2.addValue("saldoinsoluto", mov.getSaldoInsoluto());
						}

						if (oldMov.getIngresoId() != mov.getIngresoId()) {
							q2.addValue("ingreso_id", mov.getIngresoId());
						}

						if (Helper.isDiff(oldMov.getObjetoImpuesto(), mov.getObjetoImpuesto())) {
							q2.addValue("objetoimpuesto", StringUtils.trimToNull(mov.getObjetoImpuesto()));
						}

						if (Helper.isDiff(oldMov.getImpuestos(), mov.getImpuestos())) {
							q2.addValue("impuestos", StringUtils.trimToNull(mov.getImpuestos()));
						}

						if (q2.getValues().size() > 0) {
							q2.add(Restrictions.eq("id", mov.getId()));
							executeUpdate2(q2);
						}
					} else {
						int movId = queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "ingreso_sequence"));

						executeUpdate2(Query.insert(getConnectionProvider().getDialect(), "movimientopagoingreso")
											.addValue("id", movId)
											.addValue("pagoingreso_id", pago.getId())
											.addValue("ingreso_id", mov.getIngresoId())
											.addValue("tipocambio", mov.getTipoCambio())
											.addValue("parcialidad", mov.getParcialidad())
											.addValue("saldoanterior", mov.getSaldoAnterior())
											.addValue("importepagado", mov.getImportePagado())
											.addValue("saldoinsoluto", mov.getSaldoInsoluto())
											.addValue("objetoimpuesto", StringUtils.trimToNull(mov.getObjetoImpuesto()))
											.addValue("impuestos", StringUtils.trimToNull(mov.getImpuestos())));
					}
				}

				// Remove moves that were deleted
				for (MovimientoPagoIngresoDto mov : oldPagoMovs2.values()) {
					// Rows left here were stored for this payment but are absent from the input.
					executeUpdate2(Query.delete(getConnectionProvider().getDialect(), "movimientopagoingreso")
										.add(Restrictions.eq("id", mov.getId())));
				}
			} else {
				// A payment with no stored match is inserted in full with a fresh id, as
				// registerPayment does, together with all of its movements.
				int pagoId = queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "ingreso_sequence"));

				executeUpdate2(Query.insert(getConnectionProvider().getDialect(), "pagoingreso")
									.addValue("id", pagoId)
									.addValue("ingreso_id", ingreso.getId())
									.addValue("fechapago", pago.getFechaPago())
									.addValue("formapago", pago.getFormaPago())
									.addValue("moneda", pago.getMoneda())
									.addValue("tipocambio", pago.getTipoCambio())
									.addValue("monto", pago.getMonto())
									.addValue("numerooperacion", StringUtils.trimToNull(pago.getNumeroOperacion()))
									.addValue("cuentaemisor_id", pago.getCuentaEmisorId() > 0 ? pago.getCuentaEmisorId() : null)
									.addValue("cuentareceptor_id", pago.getCuentaReceptorId() > 0 ? pago.getCuentaReceptorId() : null)
									.addValue("tipocadena", StringUtils.trimToNull(pago.getTipoCadena()))
									.addValue("certificadopago", StringUtils.trimToNull(pago.getCertificadoPago()))
									.addValue("cadenapago", StringUtils.trimToNull(pago.getCadenaPago()))
									.addValue("sellopago", StringUtils.trimToNull(pago.getSelloPago()))
									.addValue("impuestos", StringUtils.trimToNull(pago.getImpuestos()))
									.addValue("cobrorealizado_id", pago.getCobroRealizadoId() > 0 ? pago.getCobroRealizadoId() : null));

				for (MovimientoPagoIngresoDto a : (List<MovimientoPagoIngresoDto>) (List) pago.getMovs()) {
					int movId = queryInt(Query.fromSequence(getConnectionProvider().getDialect(), "ingreso_sequence"));

					executeUpdate2(Query.insert(getConnectionProvider().getDialect(), "movimientopagoingreso")
										.addValue("id", movId)
										.addValue("pagoingreso_id", pagoId)
										.addValue("ingreso_id", a.getIngresoId())
										.addValue("tipocambio", a.getTipoCambio())
										.addValue("parcialidad", a.getParcialidad())
										.addValue("saldoanterior", a.getSaldoAnterior())
										.addValue("importepagado", a.getImportePagado())
										.addValue("saldoinsoluto", a.getSaldoInsoluto())
										.addValue("objetoimpuesto", StringUtils.trimToNull(a.getObjetoImpuesto()))
										.addValue("impuestos", StringUtils.trimToNull(a.getImpuestos())));
				}
			}
		}

		// Remove pays that were deleted
		for (PagoIngresoDto oldPago : oldPagos.values()) {
			// Each payment's movements are deleted before the payment, so no movement row is left
			// referring to a removed payment id.
			executeUpdate2(Query.delete(getConnectionProvider().getDialect(), "movimientopagoingreso")
								.add(Restrictions.eq("pagoingreso_id", oldPago.getId())));

			executeUpdate2(Query.delete(getConnectionProvider().getDialect(), "pagoingreso")
								.add(Restrictions.eq("id", oldPago.getId())));
		}
	}

	/**
	 * Deletes every payment stored for the ingreso together with its movements, movements first
	 * for each payment. The ingreso row and any cobro linked through emitido_id are left as they
	 * are. A non-positive id is rejected, and an ingreso with no payments leaves nothing to
	 * delete.
	 */
	@Override
	public void cancelPayment(int ingresoId) {
		Assert.isTrue(ingresoId > 0, "El id del ingreso es inválido");

		List<PagoIngresoDto> pagos = findPage(CollectionUtils.toList(FilterFactory.eq("e.ingreso_id", ingresoId)), null, -1, -1);

		for (PagoIngresoDto pago : pagos) {
			executeUpdate2(Query.delete(getConnectionProvider().getDialect(), "movimientopagoingreso")
								.add(Restrictions.eq("pagoingreso_id", pago.getId())));

			executeUpdate2(Query.delete(getConnectionProvider().getDialect(), "pagoingreso")
								.add(Restrictions.eq("id", pago.getId())));
		}
	}

	/**
	 * Lists the movements that apply payments to the given ingreso, highest installment first,
	 * keeping only those whose payment belongs to an ingreso not marked Cancelado. The movements
	 * are read first, then one query returns which of their payment ids pass the status test, and
	 * the filter below keeps the original order.
	 */
	@Override
	public List<MovimientoPagoIngresoDto> findPaymentMovements(int ingresoId) {
		List<MovimientoPagoIngresoDto> movs = searchPaymentMovements(FilterBuilders.eq("e.ingreso_id", ingresoId), CollectionUtils.toList(Order.desc("e.parcialidad")), -1, -1);

		// With no movements the second query is skipped and the fixed empty list from Collections
		// is returned.
		if (movs.size() == 0) {
			return Collections.emptyList();
		}

		// Ids repeat here when several movements share one payment, which only repeats values
		// inside the IN list.
		List<Integer> pagoIngresoIds = new ArrayList<>();
		for (MovimientoPagoIngresoDto m : movs) {
			pagoIngresoIds.add(m.getPagoIngresoId());
		}

		// Only payments whose ingreso is not cancelled
		List<Integer> pagoIds = queryIntegers(Query.select(getConnectionProvider().getDialect(), "pagoingreso as e")
								.setProjection(Projections.property("e.id"))
								.add(Restrictions.in("e.id", pagoIngresoIds))
								.add(Restrictions.not(Restrictions.eq("ing.status", "Cancelado")))
								.leftJoin("ingreso as ing", "ing.id", "e.ingreso_id"));

		// Example: movements for installments 3, 2 and 1 sit on payments 40, 41 and 42, and
		// payment 41 belongs to a cancelled ingreso. pagoIds is then 40 and 42, so installments 3
		// and 1 are returned in that order.
		List<MovimientoPagoIngresoDto> results = new ArrayList<>();

		for (MovimientoPagoIngresoDto m : movs) {
			if (pagoIds.contains(m.getPagoIngresoId())) {
				results.add(m);
			}
		}

		return results;
	}

	/**
	 * Joins the same account aliases, emi and rec, as findPage, so filters on e, emi and rec work
	 * in both. Filters on ing or per only work in findPage.
	 */
	@Override
	public int count(List<Filter> filters) {
		Query q = Query.select(getConnectionProvider().getDialect(), "pagoingreso as e")
								.setProjection(Projections.count("e.id"))
								.leftJoin("cuentabancaria as emi", "emi.id", "e.cuentaemisor_id")
								.leftJoin("cuentabancaria as rec", "rec.id", "e.cuentareceptor_id");
		applyFilters(q, filters);
		return queryInt(q);
	}

	@Override
	public List<PagoIngresoDto> findPage(List<Filter> filters,
												  List<Order> order,
												  int pageSize,
												  int pageNumber) {
		// Selects each payment's own columns plus its ingreso, that ingreso's persona and both
		// bank accounts. All of these are left joins, so a payment without an account or other
		// link still comes back, with those fields null. Joined columns get aliases such as
		// ingresoId or cuentaEmisorId so they do not clash with the payment's own columns.
		Query q = Query.select(getConnectionProvider().getDialect(), "pagoingreso as e")
	  				   .setProjection(Projections.createList()
										 .add(Projections.property("e.id"))
										 .add(Projections.property("ing.id", "ingresoId"))
										 .add(Projections.property("per.id", "ingresoPersonaId"))
										 .add(Projections.property("per.nombre", "ingresoPersonaNombre"))
										 .add(Projections.property("ing.status", "ingresoStatus"))
										 .add(Projections.property("ing.fechaexpedicion", "ingresoFechaExpedicion"))
										 .add(Projections.property("ing.serie", "ingresoSerie"))
										 .add(Projections.property("ing.folio", "ingresoFolio"))
										 .add(Projections.property("ing.uuid", "ingresoUuid"))
										 .add(Projections.property("e.fechapago"))
										 .add(Projections.property("e.formapago"))
										 .add(Projections.property("e.moneda"))
										 .add(Projections.property("e.tipocambio"))
										 .add(Projections.property("e.monto"))
										 .add(Projections.property("e.numerooperacion"))
										 .add(Projections.property("emi.id", "cuentaEmisorId"))
										 .add(Projections.property("emi.cuenta", "cuentaEmisorCuenta"))
										 .add(Projections.property("emi.bancorfc", "cuentaEmisorBancoRfc"))
										 .add(Projections.property("emi.banconombre", "cuentaEmisorBancoNombre"))
										 .add(Projections.property("rec.id", "cuentaReceptorId"))
										 .add(Projections.property("rec.cuenta", "cuentaReceptorCuenta"))
										 .add(Projections.property("rec.bancorfc", "cuentaReceptorBancoRfc"))
										 .add(Projections.property("rec.banconombre", "cuentaReceptorBancoNombre"))
										 .add(Projections.property("e.tipocadena"))
										 .add(Projections.property("e.certificadopago"))
										 .add(Projections.property("e.cadenapago"))
										 .add(Projections.property("e.sellopago"))
										 .add(Projections.property("e.impuestos"))
										 .add(Projections.property("e.cobrorealizado_id", "cobroRealizadoId")))
						.leftJoin("cuentabancaria as emi", "emi.id", "e.cuentaemisor_id")
						.leftJoin("cuentabancaria as rec", "rec.id", "e.cuentareceptor_id")
						.leftJoin("ingreso as ing", "ing.id", "e.ingreso_id")
						.leftJoin("persona as per", "per.id", "ing.persona_id")
						.setPageSize(pageSize)
						.setPageNumber(pageNumber);

		// Filters and ordering are applied after the joins, so they may refer to e, emi, rec, ing
		// or per.
		applyFilters(q, filters);
		applyOrders(q, order);

		return queryList(q, new PagoIngresoRowMapper());
	}

	/**
	 * Returns null when no payment matches. It passes page arguments 0, 0, while this class passes
	 * -1, -1 when it reads full lists.
	 */
	public PagoIngresoDto findPago(List<Filter> filters) {
		return singleOrNull(findPage(filters, null, 0, 0));
	}

	/**
	 * Counts movement rows. Only the paid ingreso is joined, as ing, so filters may use e or ing
	 * but not the pai alias that searchPaymentMovements adds.
	 */
	@Override
	public int countPayments(List<Filter> filters) {
		Query q = Query.select(getConnectionProvider().getDialect(), "movimientopagoingreso as e")
								.setProjection(Projections.count("e.id"))
								.leftJoin("ingreso as ing", "ing.id", "e.ingreso_id");
		applyFilters(q, filters);
		return queryInt(q);
	}

	@Override
	public List<MovimientoPagoIngresoDto> searchPaymentMovements(List<Filter> filters,
															List<Order> orders,
															int pageSize,
															int pageNumber) {
		// Each row carries two different ingresos. ing is the document the movement pays, joined
		// through e.ingreso_id, while pai.ingreso_id, read as repIngresoId, is the ingreso that
		// owns the payment. findPaymentMovements reads through this method filtering on
		// e.ingreso_id, and savePayment does so filtering on e.pagoingreso_id.
		Query q = Query.select(getConnectionProvider().getDialect(), "movimientopagoingreso as e")
	  				   .setProjection(Projections.createList()
										 .add(Projections.property("e.id"))
										 .add(Projections.property("e.pagoingreso_id", "pagoIngresoId"))
										 .add(Projections.property("pai.ingreso_id", "repIngresoId"))
										 .add(Projections.property("ing.id", "ingresoId"))
										 .add(Projections.property("ing.modalidad", "ingresoModalidad"))
										 .add(Projections.property("ing.fechaexpedicion", "ingresoFechaExpedicion"))
										 .add(Projections.property("ing.tipocomprobante", "ingresoTipoComprobante"))
										 .add(Projections.property("ing.uuid", "ingresoUuid"))
										 .add(Projections.property("ing.serie", "ingresoSerie"))
										 .add(Projections.property("ing.folio", "ingresoFolio"))
										 .add(Projections.property("ing.formapago", "ingresoFormaPago"))
										 .add(Projections.property("ing.metodopago", "ingresoMetodoPago"))
										 .add(Projections.property("ing.moneda", "ingresoMoneda"))
										 .add(Projections.property("ing.total", "ingresoTotal"))
										 .add(Projections.property("ing.status", "ingresoStatus"))
										 .add(Projections.property("e.tipocambio", "tipoCambio"))
										 .add(Projections.property("e.parcialidad"))
										 .add(Projections.property("e.saldoanterior"))
										 .add(Projections.property("e.importepagado"))
										 .add(Projections.property("e.saldoinsoluto"))
										 .add(Projections.property("e.objetoimpuesto"))
										 .add(Projections.property("e.impuestos")))
								.leftJoin("pagoingreso as pai", "pai.id", "e.pagoingreso_id")
								.leftJoin("ingreso as ing", "ing.id", "e.ingreso_id")
								.setPageSize(pageSize)
								.setPageNumber(pageNumber);

		applyFilters(q, filters);
		applyOrders(q, orders);

		return queryList(q, new MovimientoPagoIngresoRowMapper());
	}

	/**
	 * Returns null when nothing matches, using the same 0, 0 page arguments as findPago.
	 */
	@Override
	public MovimientoPagoIngresoDto findPaymentMovement(List<Filter> filters) {
		return singleOrNull(searchPaymentMovements(filters, null, 0, 0));
	}

	/**
	 * Performs the same lookup as findPago, exposed through the service interface.
	 */
	@Override
	public PagoIngresoDto findOne(List<Filter> filters) {
		return findPago(filters);
	}
}
