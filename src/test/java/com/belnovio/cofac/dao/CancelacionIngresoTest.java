/*
 * Stamps income invoices through TestInvoicing and cancels them with cancelIngresoMotivo, which
 * takes a motive key, a substitution UUID (empty here) and a flag. The first test checks every
 * place the cancellation writes: the invoice status, the cancellation date, the bank status, the
 * motive kept under the cancelacion key of the invoice's extra JSON and the receivable's status,
 * while the UUID and folio stay. The second test shows what is refused, and that a refusal leaves
 * the invoice Vigente.
 */
package com.belnovio.cofac.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.util2.FilterBuilders;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Cancelling an issued, stamped income invoice as the issued-invoices screen's "Cancelar Timbrado"
 * does (CancelarTimbradoTask → "### cancelarIngreso"): a test stamp goes through the fake canceller
 * and the invoice becomes Cancelado at once, with its date and reason kept, and the receivable that
 * the stamp opened released.
 */
class CancelacionIngresoTest {

	TestInvoicing company;

	@BeforeEach
	void start() {
		company = new TestInvoicing("tests7_cancel", 900_000);
	}

	@AfterEach
	void stop() throws Exception {
		company.close();
	}

	/** An invoice saved and stamped as the screen does, with its receivable (PPD). */
	int emitida(Date fecha) {
		List<PartidaIngresoDto> partidas = List.of(TestInvoicing.partida("1", "1000", "Colegiatura"));
		int id = company.records.saveIngreso(company.factura(partidas, fecha), partidas, null);
		company.records.generarXmlCfdi(id);
		return id;
	}

	@Test
	void cancelsAStampedInvoiceAndReleasesItsReceivable() {
		int id = emitida(new Date());
		IngresoDto vigente = company.contexts.empresa().ingresoDao().getOneById(id);
		assertEquals("Vigente", vigente.getStatus());
		assertEquals("CxC", vigente.getTipoDocumento());
		// The stamped state before cancelling: Vigente, a CxC document, and a receivable still Por
		// Cobrar.
		assertEquals("Por Cobrar", vigente.getStatusBanco());

		company.records.cancelIngresoMotivo(id, "02", "", true);

		IngresoDto cancelado = company.contexts.empresa().ingresoDao().getOneById(id);
		assertEquals("Cancelado", cancelado.getStatus());
		assertNotNull(cancelado.getFechaCancelacion());
		assertEquals("Cancelada", cancelado.getStatusBanco());
		assertEquals(vigente.getUuid(), cancelado.getUuid());
		assertEquals(vigente.getFolio(), cancelado.getFolio());
		JSONObject motivo = new JSONObject(cancelado.getExtra()).getJSONObject("cancelacion");
		assertEquals("02", motivo.getString("motivo"));
		// optString yields the empty string when the key is absent, so an absent and an empty
		// substitution UUID both pass.
		assertEquals("", motivo.optString("uuidSustitucion"));
		assertEquals("Cancelada", company.contexts.empresa().cuentaPorCobrarDao().findOne(FilterBuilders.eq("e.ingreso_id", id)).getStatus());
	}

	@Test
	void refusesWhatItCannotCancel() {
		Date fecha = new Date();
		int cobrada = emitida(fecha);
		// a partial collection of the receivable, as the collections screen registers it
		CuentaPorCobrarDto cuenta = company.contexts.empresa().cuentaPorCobrarDao().findOne(FilterBuilders.eq("e.ingreso_id", cobrada));
		CobroRealizadoDto cobro = new CobroRealizadoDto();
		cobro.setClienteId(company.clienteId);
		cobro.setConcepto("Abono");
		cobro.setFechaPago(fecha);
		cobro.setFormaPago("03");
		cobro.setMonto(new BigDecimal("100"));
		CuentaPorCobrarMovimientoDto abono = new CuentaPorCobrarMovimientoDto();
		abono.setCuentaId(cuenta.getId());
		abono.setParcialidad(1);
		abono.setMoneda("MXN");
		// Before any payment the prior balance is the receivable's total, so paying 100 leaves the
		// total less 100.
		abono.setSaldoAnterior(cuenta.getTotal());
		abono.setImportePagado(cobro.getMonto());
		abono.setImportePagadoMxn(cobro.getMonto());
		abono.setSaldoInsoluto(cuenta.getTotal().subtract(cobro.getMonto()));
		abono.setImpuestosJson(new JSONObject());
		company.records.saveCobro(cobro, List.of(abono));
		// Any cobro on the receivable blocks cancellation, even a partial one.
		assertEquals("No se puede cancelar el CFDI por que la cuenta por cobrar ya posee cobros", assertThrows(
				IllegalArgumentException.class, () -> company.records.cancelIngresoMotivo(cobrada, "02", "", true)).getMessage());
		// The refusal leaves the invoice unchanged.
		assertEquals("Vigente", company.contexts.empresa().ingresoDao().getOneById(cobrada).getStatus());

		// A second invoice, dated a second later, starts with no cobros.
		int id = emitida(new Date(fecha.getTime() + 1000));
		// Motive 05 is refused outright, while 03 is accepted on the next line.
		assertEquals("El motivo no está permitido", assertThrows(IllegalArgumentException.class,
				() -> company.records.cancelIngresoMotivo(id, "05", "", true)).getMessage());
		company.records.cancelIngresoMotivo(id, "03", "", true);
		// Cancelling twice is refused; only RuntimeException is asserted, so any subtype with this
		// message passes.
		RuntimeException otraVez = assertThrows(RuntimeException.class, () -> company.records.cancelIngresoMotivo(id, "03", "", true));
		assertEquals("El comprobante ya está cancelado", otraVez.getMessage());
	}
}
