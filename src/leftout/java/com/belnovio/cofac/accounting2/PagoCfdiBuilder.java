/*
 * Turns one or more recorded customer collections (cobros) into the draft data for a payment CFDI,
 * with a 3.3 and a 4.0 builder that follow the same path. Each builder first checks that no cobro
 * has been issued yet and that all cobros share one client. It then loads each cobro's receivable
 * movements ordered by id and maps them to MovimientoPagoIngresoDto entries inside one
 * PagoIngresoDto per cobro. Next it builds a placeholder IngresoDto header with zero totals and
 * one fixed partida, returned in a map under the keys ingreso, partidas, otros, series and
 * clientes. The 4.0 builder adds fiscal-regime and configuration checks, an exchange rate per
 * movement and transferred-tax breakdowns.
 */
package com.belnovio.cofac.accounting2;

import com.belnovio.payroll.catalog.CatalogoExportacion;
import com.belnovio.payroll.catalog.ConceptRegistry;
import com.belnovio.sat.catalogo.MetodoPago;
import com.belnovio.payroll.catalog.ObjetoImpuesto;
import com.belnovio.payroll.catalog.UsoCfdi;
import com.belnovio.cofac.cartaporte.transporte.CatalogoCache;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.MovimientoPagoIngresoDto;
import com.belnovio.cofac.dto.empresa.cfdi.pago.PagoIngresoDto;
import com.belnovio.cofac.spring.context.AppContext;
import com.belnovio.cofac.util.CofacUtils;
import com.belnovio.common.querier.Order;
import com.belnovio.common.util.NumericUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Holds only static builders; all data comes from the CatalogoCache and AppContext passed in.
 */
public class PagoCfdiBuilder {

	/**
	 * Builds the CFDI 3.3 payment draft. cobros must be non-empty, since the client id is read
	 * from its first element before any check. Any cobro with emitidoId above zero, or with a
	 * different client, aborts with a RuntimeException before anything is queried.
	 */
	public static Map<String, Object> buildCfdi33Payment(CatalogoCache catalogo, AppContext companySelection,
			List<CobroRealizadoDto> cobros) {
		int clienteId = cobros.get(0).getClienteId();
		for (CobroRealizadoDto cobroRealizadoDto : cobros) {
			if (cobroRealizadoDto.getEmitidoId() > 0) {
				throw new RuntimeException("El ingreso ya generó su CFDI de pago");
			}
			if (clienteId != cobroRealizadoDto.getClienteId()) {
				throw new RuntimeException("Todos los cobros deben pertenecer al mismo cliente");
			}
		}

		// Series are looked up for the company in the Pago category. An empty result stops the
		// build, and the same list is returned under the key series.
		List series = catalogo.getQuerier().getSeries(companySelection.getCompanyId(), "Pago");
		if (series.size() == 0) {
			throw new RuntimeException("No existen series disponibles para la categoria: Pago");
		}

		List<PagoIngresoDto> pagos = new ArrayList<>();
		for (CobroRealizadoDto cobroRealizadoDto : cobros) {
			// Loads the receivable movements paid by this cobro in ascending id order, so the movs
			// list keeps that order.
			List<CuentaPorCobrarMovimientoDto> cobroMovimientos = catalogo.getParametros().findCuentaPorCobrarMovimientos(
					FilterBuilder.where("e.cobrorealizado_id",
							cobroRealizadoDto.getId()),
					Order.toList(Order.asc("e.id")), -1, -1
			);
			List<MovimientoPagoIngresoDto> movs = new ArrayList<>();
			for (CuentaPorCobrarMovimientoDto movimiento : cobroMovimientos) {
				// In this builder each movement fetches its ingreso with a separate query.
				IngresoDto ingreso = catalogo.getParametros().getIngreso(FilterBuilder.byId(movimiento.getCuentaIngresoId()));
				// An ingreso whose modalidad is exactly CFDI is accepted whatever its payment
				// method. Any other must have a metodoPago starting with the PPD name, otherwise
				// the whole build fails with a message naming the account concept.
				if ("CFDI".equals(ingreso.getModalidad())) {
					// Ok
				} else if (ingreso.getMetodoPago().startsWith(MetodoPago.PPD.getName())) {
					// Ok
				} else {
					throw new RuntimeException(
							"El CFDI de la cuenta '" + movimiento.getCuentaConcepto()
									+ "' no puede generar CFDI de Pago por que es con método PUE");
				}
				// The movement's amounts are copied as stored; saldo anterior, importe pagado and
				// saldo insoluto are not recomputed here.
				MovimientoPagoIngresoDto mov = new MovimientoPagoIngresoDto();
				mov.setIngresoId(movimiento.getCuentaIngresoId());
				mov.setTipoCambio(movimiento.getTipoCambio());
				mov.setParcialidad(movimiento.getParcialidad());
				mov.setSaldoAnterior(movimiento.getSaldoAnterior());
				mov.setImportePagado(movimiento.getImportePagado());
				mov.setSaldoInsoluto(movimiento.getSaldoInsoluto());
				movs.add(mov);
			}

			PagoIngresoDto pago = new PagoIngresoDto();
			pago.setFechaPago(cobroRealizadoDto.getFechaPago());
			pago.setFormaPago(cobroRealizadoDto.getFormaPago());
			pago.setMoneda(cobroRealizadoDto.getMoneda());
			pago.setTipoCambio(cobroRealizadoDto.getTipoCambio());
			pago.setMonto(cobroRealizadoDto.getMonto());
			pago.setNumeroOperacion(cobroRealizadoDto.getNumeroOperacion());
			pago.setCuentaEmisorId(cobroRealizadoDto.getCuentaEmisorId());
			pago.setCuentaEmisorCuenta(cobroRealizadoDto.getCuentaEmisorCuenta());
			pago.setCuentaEmisorBancoNombre(cobroRealizadoDto.getCuentaEmisorBancoNombre());

			pago.setCuentaReceptorId(cobroRealizadoDto.getCuentaReceptorId());
			pago.setCuentaReceptorCuenta(cobroRealizadoDto.getCuentaReceptorCuenta());
			pago.setCuentaReceptorBancoNombre(cobroRealizadoDto.getCuentaReceptorBancoNombre());

			// Optional signature data comes from the cobro's JSON extra. optString yields an empty
			// string for a missing key, and trimToNull turns that or any blank text into null, so
			// absent entries stay null. A non-blank extra that is not valid JSON makes the
			// JSONObject constructor throw.
			if (StringUtils.isNotBlank(cobroRealizadoDto.getExtra())) {
				JSONObject ex = new JSONObject(cobroRealizadoDto.getExtra());
				pago.setTipoCadena(StringUtils.trimToNull(ex.optString("tipocadena")));
				pago.setCertificadoPago(StringUtils.trimToNull(ex.optString("certificadopago")));
				pago.setCadenaPago(StringUtils.trimToNull(ex.optString("cadenapago")));
				pago.setSelloPago(StringUtils.trimToNull(ex.optString("sellopago")));
			}
			pago.setCobroRealizadoId(cobroRealizadoDto.getId());
			pago.setMovs(movs);
			pagos.add(pago);
		}

		// Payments go into otros under pagos; ingresos is always an empty list here.
		Map otros = new HashMap<>();
		otros.put("pagos", pagos);
		otros.put("ingresos", Collections.EMPTY_LIST);

		JSONObject object = new JSONObject();
		// The emitter's regime is preset in the extra JSON as rf only when exactly one is
		// configured; with none or several, the key is left out.
		if (catalogo.getListaCatalogo002().size() == 1) {
			object.put("rf", catalogo.getListaCatalogo002().get(0));
		}

		PersonaDto cliente = catalogo.getParametros().getPersona(FilterBuilder.byId(clienteId));

		// The header of the payment comprobante uses currency XXX (the ISO 4217 code for no
		// currency), zero subtotal and total, an empty folio and status Pendiente, with most other
		// fields nulled or zeroed.
		IngresoDto ingreso = new IngresoDto();
		ingreso.setModalidad("CFDI 3.3");
		ingreso.setSucursalId(0);
		ingreso.setPersonaId(cliente.getId());
		ingreso.setDomicilioId(0);
		ingreso.setUso(ConceptRegistry.keyOf(UsoCfdi.PAGO_CFDI33));
		ingreso.setCategoria("Pago");
		ingreso.setStatus("Pendiente");

        ingreso.setFechaExpedicion(new Date());
		// With exactly one series it is preselected; with several, serie is left as an empty
		// string.
		ingreso.setSerie(series.size() == 1 ? (String) series.get(0) : "");
		ingreso.setFolio("");
		ingreso.setFormaPago(null);
		ingreso.setCondicionesPago(null);
		ingreso.setTipoComprobante("pago");
		ingreso.setExportacion(null);
		ingreso.setMetodoPago(null);
		ingreso.setCuentaPago(null);
		ingreso.setLugarExpedicion(catalogo.getLugarExpedicion());
		ingreso.setDescuento(null);
		ingreso.setMotivoDescuento("");
		ingreso.setMoneda("XXX");
		ingreso.setTipoCambio(null);
		ingreso.setSubtotal(NumericUtils.ZERO);
		ingreso.setTotal(NumericUtils.ZERO);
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
		ingreso.setExtra(object.toString());

		// The comprobante carries one partida with quantity one and zero amounts; in 3.3 its
		// objetoImpuesto stays null.
		PartidaIngresoDto partida = new PartidaIngresoDto();
		partida.setCodigoSat("84111506");
		partida.setUnidadSat("ACT");
		partida.setCodigo("");
		partida.setUnidad("");
		partida.setDescripcion("Pago");
		partida.setCantidad(NumericUtils.ONE);
		partida.setCostoUnitario(NumericUtils.ZERO);
		partida.setImporte(NumericUtils.ZERO);
		partida.setDescuento(NumericUtils.ZERO);
		partida.setComentarios("");
		partida.setObjetoImpuesto(null);
		partida.setImpuestos(null);

		List partidas = new ArrayList();
		partidas.add(partida);

		// Raw map returned to the caller; the client is wrapped in a one-element list under
		// clientes.
		Map resultado = new HashMap();
		resultado.put("ingreso", ingreso);
		resultado.put("partidas", partidas);
		resultado.put("otros", otros);
		resultado.put("series", series);
		resultado.put("clientes", Arrays.asList(cliente));
		return resultado;
	}

	/**
	 * Builds the CFDI 4.0 payment draft. It applies the same cobro checks as the 3.3 builder, then
	 * requires, in this order, at least one client fiscal regime, at least one Pago series and at
	 * least one entry in getListaCatalogo002, each failing with its own message.
	 */
	public static Map<String, Object> buildCfdi40Payment(CatalogoCache catalogo, AppContext companySelection,
			List<CobroRealizadoDto> cobros) {
		int clienteId = cobros.get(0).getClienteId();
		for (CobroRealizadoDto cobroRealizadoDto : cobros) {
			if (cobroRealizadoDto.getEmitidoId() > 0) {
				throw new RuntimeException("El ingreso ya generó su CFDI de pago");
			}
			if (clienteId != cobroRealizadoDto.getClienteId()) {
				throw new RuntimeException("Todos los cobros deben pertenecer al mismo cliente");
			}
		}

		PersonaDto cliente = catalogo.getParametros().getPersona(FilterBuilder.byId(clienteId));
		List regimenesFiscales = CofacUtils.toList(cliente.getRegimenesFiscales());
		if (regimenesFiscales.size() == 0) {
			throw new RuntimeException(
					"El cliente no tiene ningún régimen fiscal asignado, vaya a Empresa -> Catálogo de Clientes/Proveedores para configurarlo");
		}

		List series = catalogo.getQuerier().getSeries(companySelection.getCompanyId(), "Pago");
		if (series.size() == 0) {
			throw new RuntimeException("No existen series disponibles para la categoria: Pago");
		}

		// Unlike 3.3, an empty emitter regime list is an error here rather than just leaving rf
		// out.
		if (catalogo.getListaCatalogo002().size() == 0) {
			throw new RuntimeException(
					"No ha terminado de configurar sus datos fiscales, vaya a Empresa -> Configuraciones -> Datos Fiscales");
		}

		List<PagoIngresoDto> pagos = new ArrayList<>();

		for (CobroRealizadoDto cobroRealizadoDto : cobros) {
			List<CuentaPorCobrarMovimientoDto> cobroMovimientos = catalogo.getParametros().findCuentaPorCobrarMovimientos(
					FilterBuilder.where("e.cobrorealizado_id",
							cobroRealizadoDto.getId()),
					Order.toList(Order.asc("e.id")), -1, -1
			);

			// The ingresos and their tax rows are fetched in two bulk queries keyed by ingreso id,
			// instead of one query per movement.
			List<Integer> cuentaIngresoIds = cobroMovimientos.stream().map(p->p.getCuentaIngresoId()).collect(Collectors.toList());

			Map<Integer, IngresoDto> ingresosPorId = 
					catalogo.getParametros().findIngresos(FilterBuilder.where("e.id", cuentaIngresoIds), null, -1, -1)
							.stream().collect(Collectors.toMap(p->p.getId(), p->p));

			// Tax rows are grouped into a list per ingreso id. An ingreso with no rows has no
			// entry, so its lookup below gives null.
			Map ingresosImpuestos =
					catalogo.getParametros().findIngresoImpuestos(FilterBuilder.where("e.ingreso_id", cuentaIngresoIds), null, -1, -1)
							.stream().collect(Collectors.groupingBy(p->p.getIngresoId()));

			List<MovimientoPagoIngresoDto> movs = new ArrayList<>();
			for (CuentaPorCobrarMovimientoDto movimiento : cobroMovimientos) {
				IngresoDto ingreso = ingresosPorId.get(movimiento.getCuentaIngresoId());
				List ingresoImpuestos = (List) ingresosImpuestos.get(movimiento.getCuentaIngresoId());
				// Here modalidad CFD or CFDI is rejected outright, the reverse of the 3.3 rule;
				// every other ingreso still needs a PPD metodoPago.
				if ("CFD".equals(ingreso.getModalidad()) || "CFDI".equals(ingreso.getModalidad())) {
					throw new RuntimeException("El CFDI de la cuenta '" + movimiento.getCuentaConcepto()
							+ "' no se puede asignar a un complemento de pago");
				} else if (ingreso.getMetodoPago().startsWith(MetodoPago.PPD.getName())) {
					// Ok
				} else {
					throw new RuntimeException(
							"El CFDI de la cuenta '" + movimiento.getCuentaConcepto()
									+ "' no puede generar CFDI de Pago por que es con método PUE");
				}

				MovimientoPagoIngresoDto mov = new MovimientoPagoIngresoDto();
				mov.setIngresoId(movimiento.getCuentaIngresoId());

				mov.setIngresoModalidad(ingreso.getModalidad());
				mov.setIngresoUuid(ingreso.getUuid());
				mov.setIngresoSerie(ingreso.getSerie());
				mov.setIngresoFolio(ingreso.getFolio());
				mov.setIngresoMetodoPago(ingreso.getMetodoPago());
				// The related document currency is taken from the movement, while the rate below
				// compares the cobro currency with the ingreso's.
				mov.setIngresoMoneda(movimiento.getMoneda());

				// The same currency gives rate 1. An MXN ingreso takes the cobro's own rate, so a
				// USD cobro at 17.50 against an MXN invoice gives 17.50. For the remaining case,
				// an ingreso rate of 20.00 gives 1/20 = 0.05, passed through bgRound with 6
				// places.
				if (cobroRealizadoDto.getMoneda().equals(ingreso.getMoneda())) {
					mov.setTipoCambio(NumericUtils.ONE);
				} else if ("MXN".equals(ingreso.getMoneda())) {
					mov.setTipoCambio(cobroRealizadoDto.getTipoCambio());
				} else {
					// ingreso en moneda extranjera distinta a la del cobro: se usa el inverso
					// del tipo de cambio del ingreso
					mov.setTipoCambio(NumericUtils.bgRound(
							NumericUtils.bgDivide(NumericUtils.ONE, ingreso.getTipoCambio()), 6));
				}

				mov.setParcialidad(movimiento.getParcialidad());
				mov.setSaldoAnterior(movimiento.getSaldoAnterior());
				mov.setImportePagado(movimiento.getImportePagado());
				mov.setSaldoInsoluto(
						movimiento.getSaldoInsoluto());

				// Transferred taxes are derived from the ingreso, its tax rows and the amount paid
				// on this movement. A non-empty result marks the movement SI_OBJETO and attaches
				// the taxes; an empty one marks it NO_OBJETO and leaves impuestos unset.
				List movTrasladoImpuestos = CfdiTaxUtils.calcularTraslados(ingreso,
						ingresoImpuestos, mov.getImportePagado());
				if (movTrasladoImpuestos.size() > 0) {
					mov.setObjetoImpuesto(ConceptRegistry.keyOf(ObjetoImpuesto.SI_OBJETO));
					mov.setImpuestos(
							CfdiTaxUtils.toImpuestos(movTrasladoImpuestos));
				} else {
					mov.setObjetoImpuesto(ConceptRegistry.keyOf(ObjetoImpuesto.NO_OBJETO));
				}

				movs.add(mov);
			}

			PagoIngresoDto pago = new PagoIngresoDto();
			pago.setFechaPago(cobroRealizadoDto.getFechaPago());
			pago.setFormaPago(cobroRealizadoDto.getFormaPago());
			pago.setMoneda(cobroRealizadoDto.getMoneda());
			pago.setTipoCambio(cobroRealizadoDto.getTipoCambio());
			pago.setMonto(cobroRealizadoDto.getMonto());
			pago.setNumeroOperacion(cobroRealizadoDto.getNumeroOperacion());
			pago.setCuentaEmisorId(cobroRealizadoDto.getCuentaEmisorId());
			pago.setCuentaEmisorCuenta(cobroRealizadoDto.getCuentaEmisorCuenta());
			pago.setCuentaEmisorBancoNombre(cobroRealizadoDto.getCuentaEmisorBancoNombre());

			pago.setCuentaReceptorId(cobroRealizadoDto.getCuentaReceptorId());
			pago.setCuentaReceptorCuenta(cobroRealizadoDto.getCuentaReceptorCuenta());
			pago.setCuentaReceptorBancoNombre(cobroRealizadoDto.getCuentaReceptorBancoNombre());

			if (StringUtils.isNotBlank(cobroRealizadoDto.getExtra())) {
				JSONObject ex = new JSONObject(cobroRealizadoDto.getExtra());
				pago.setTipoCadena(StringUtils.trimToNull(ex.optString("tipocadena")));
				pago.setCertificadoPago(StringUtils.trimToNull(ex.optString("certificadopago")));
				pago.setCadenaPago(StringUtils.trimToNull(ex.optString("cadenapago")));
				pago.setSelloPago(StringUtils.trimToNull(ex.optString("sellopago")));
			}
			pago.setCobroRealizadoId(cobroRealizadoDto.getId());
			// Payment-level taxes are collected from the finished movs, so this must run after the
			// movement loop.
			pago.setImpuestos(
					CfdiTaxUtils.toImpuestos(CfdiTaxUtils.collectTraslados(pago, movs)));
			pago.setMovs(movs);
			pagos.add(pago);
		}

		Map otros = new HashMap<>();
		otros.put("pagos", pagos);
		otros.put("ingresos", Collections.EMPTY_LIST);

		JSONObject object = new JSONObject();
		if (catalogo.getListaCatalogo002().size() == 1) {
			object.put("rf", catalogo.getListaCatalogo002().get(0));
		}
		// The client's regime is preset as rf_rec only when the client has exactly one.
		if (regimenesFiscales.size() == 1) {
			object.put("rf_rec", regimenesFiscales.get(0));
		}

		IngresoDto ingreso = new IngresoDto();
		ingreso.setModalidad("CFDI 4.0");
		ingreso.setSucursalId(0);
		ingreso.setPersonaId(cliente.getId());
		ingreso.setDomicilioId(0);
		ingreso.setUso(ConceptRegistry.keyOf(UsoCfdi.PAGO_CFDI40));
		ingreso.setCategoria("Pago");
		ingreso.setStatus("Pendiente");
		ingreso.setFechaExpedicion(new Date());
		ingreso.setSerie(series.size() == 1 ? (String) series.get(0) : "");
		ingreso.setFolio("");
		ingreso.setFormaPago(null);
		ingreso.setCondicionesPago(null);
		ingreso.setTipoComprobante("pago");
		// Unlike 3.3, exportacion is set to the NO_APLICA key, and the partida below is marked
		// NO_OBJETO instead of null.
		ingreso.setExportacion(ConceptRegistry.keyOf(CatalogoExportacion.NO_APLICA));
		ingreso.setMetodoPago(null);
		ingreso.setCuentaPago(null);
		ingreso.setLugarExpedicion(catalogo.getLugarExpedicion());
		ingreso.setDescuento(null);
		ingreso.setMotivoDescuento("");
		ingreso.setMoneda("XXX");
		ingreso.setTipoCambio(null);
		ingreso.setSubtotal(NumericUtils.ZERO);
		ingreso.setTotal(NumericUtils.ZERO);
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
		ingreso.setExtra(object.toString());

		PartidaIngresoDto partida = new PartidaIngresoDto();
		partida.setCodigoSat("84111506");
		partida.setUnidadSat("ACT");
		partida.setCodigo("");
		partida.setUnidad("");
		partida.setDescripcion("Pago");
		partida.setCantidad(NumericUtils.ONE);
		partida.setCostoUnitario(NumericUtils.ZERO);
		partida.setImporte(NumericUtils.ZERO);
		partida.setDescuento(NumericUtils.ZERO);
		partida.setObjetoImpuesto(ConceptRegistry.keyOf(ObjetoImpuesto.NO_OBJETO));
		partida.setImpuestos(null);
		partida.setComentarios("");

		List partidas = new ArrayList();
		partidas.add(partida);

		Map resultado = new HashMap();
		resultado.put("ingreso", ingreso);
		resultado.put("partidas", partidas);
		resultado.put("otros", otros);
		resultado.put("series", series);
		resultado.put("clientes", Arrays.asList(cliente));
		return resultado;
	}

}
