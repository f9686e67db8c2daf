/*
 * Drives the receivable of a deferred-payment invoice from stamping to fully collected, and checks
 * that a cash CFDI can be collected only once. Each test gets its own TestInvoicing company.
 * Invoices go in through company.records, which saves, stamps and records cobros, and results are
 * read back through the company DAOs. cuenta re-reads the receivable by invoice id after every
 * cobro. cobro and abono build the payment and its installment the way the payment editor fills
 * them, so the service's own balance checks decide what is accepted.
 */
package com.belnovio.cofac.bancos.movimiento.servicio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovio.aux.catalog.DescriptionCatalog;
import com.belnovio.aux.catalog.PaymentCatalog;
import com.belnovio.cofac.dao.TestInvoicing;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.PartidaIngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.rest.CrearXmlCfdi;
import com.belnovio.cofac.util2.FilterBuilders;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Collecting a stamped deferred-payment invoice as the receivables screen does: stamping opens its
 * receivable, and each payment received ("### crearCobroRealizadoParaCxc") lowers its balance until
 * it is collected, with the invoice's bank status following it.
 */
class CobroRealizadoServiceImplTest {

	/**
	 * Built in start and closed in stop, so each test begins with a fresh company and client;
	 * company.records is the facade every save, stamp and cobro goes through.
	 */
	TestInvoicing company;

	@BeforeEach
	void start() {
		company = new TestInvoicing("tests_cobro", 872_000);
	}

	@AfterEach
	void stop() throws Exception {
		company.close();
	}

	/**
	 * Fetches the receivable anew by its invoice id, so status and balance always come from
	 * storage rather than from a DTO held since the last cobro.
	 */
	CuentaPorCobrarDto cuenta(int ingresoId) {
		return company.contexts.empresa().cuentaPorCobrarDao().findOneCuentaPorCobrar(FilterBuilders.eq("e.ingreso_id", ingresoId));
	}

	/**
	 * The payment header only; the amount it carries is checked against the installments passed
	 * beside it to saveCobro.
	 */
	CobroRealizadoDto cobro(String concepto, String monto) {
		CobroRealizadoDto cobro = new CobroRealizadoDto();
		cobro.setClienteId(company.clienteId);
		cobro.setConcepto(concepto);
		cobro.setFechaPago(new Date());
		cobro.setFormaPago("03");
		cobro.setMonto(new BigDecimal(monto));
		return cobro;
	}

	/** The installment as the payment editor fills it from the account's balance. */
	static CuentaPorCobrarMovimientoDto abono(CuentaPorCobrarDto cuenta, int parcialidad, BigDecimal saldoAnterior, String pagado) {
		CuentaPorCobrarMovimientoDto abono = new CuentaPorCobrarMovimientoDto();
		abono.setCuentaId(cuenta.getId());
		abono.setMoneda("MXN");
		abono.setParcialidad(parcialidad);
		abono.setSaldoAnterior(saldoAnterior);
		abono.setImportePagado(new BigDecimal(pagado));
		abono.setImportePagadoMxn(new BigDecimal(pagado));
		// The remaining balance is computed here from the prior balance passed in, not read from
		// storage: 1060 less 600 gives 460. The service checks both this figure and the stored
		// balance, and the second refusal below relies on that.
		abono.setSaldoInsoluto(saldoAnterior.subtract(new BigDecimal(pagado)));
		abono.setImpuestosJson(new JSONObject());
		return abono;
	}

	@Test
	void collectsAStampedInvoiceInInstallments() {
		List<PartidaIngresoDto> partidas = List.of(TestInvoicing.partida("1", "1000", "Colegiatura"));
		IngresoDto factura = company.factura(partidas, new Date());
		int ingresoId = company.records.saveIngreso(factura, partidas, null);
		CrearXmlCfdi timbrado = company.records.generarXmlCfdi(ingresoId);
		assertEquals("Por Cobrar", timbrado.getStatusBanco());

		CuentaPorCobrarDto cuenta = cuenta(ingresoId);
		// compareTo ignores scale where BigDecimal.equals does not, so 1060 and 1060.00 match; the
		// receivable opens at the invoice total, 1060 for the single 1000 line.
		assertEquals(0, new BigDecimal("1060").compareTo(cuenta.getSaldo()), cuenta.getSaldo().toString());
		// A first installment of 600 on 1060 leaves 460 and moves the account to Abonada.
		company.records.saveCobro(cobro("Anticipo", "600"), List.of(abono(cuenta, 1, cuenta.getSaldo(), "600")));
		cuenta = cuenta(ingresoId);
		assertEquals("Abonada", cuenta.getStatus());
		assertEquals(0, new BigDecimal("460").compareTo(cuenta.getSaldo()), cuenta.getSaldo().toString());

		// more than the balance: as the editor states it, and against the account as stored
		CuentaPorCobrarDto abonada = cuenta;
		// On a stored balance of 460, paying 500 gives the editor's own figure of -40, which is
		// refused with the less-or-equal message.
		IllegalArgumentException mayor = assertThrows(IllegalArgumentException.class, () -> company.records.saveCobro(
				cobro("Liquidación", "500"), List.of(abono(abonada, 2, abonada.getSaldo(), "500"))));
		assertEquals("El monto pagado debe ser menor o igual que el saldo actual", mayor.getMessage());
		// A stale prior balance of 1060 makes the editor's figure 560, which looks valid, but
		// against the stored 460 the payment goes negative, so this refusal comes from the stored
		// account.
		IllegalArgumentException negativo = assertThrows(IllegalArgumentException.class, () -> company.records.saveCobro(
				cobro("Liquidación", "500"), List.of(abono(abonada, 2, new BigDecimal("1060"), "500"))));
		assertTrue(negativo.getMessage().startsWith("El importe pagado da un saldo negativo"), negativo.getMessage());

		// Paying exactly the 460 left closes it: the account is Cobrada with a zero balance, and
		// the invoice's bank status follows.
		company.records.saveCobro(cobro("Liquidación", "460"), List.of(abono(abonada, 2, abonada.getSaldo(), "460")));
		cuenta = cuenta(ingresoId);
		assertEquals("Cobrada", cuenta.getStatus());
		assertEquals(0, BigDecimal.ZERO.compareTo(cuenta.getSaldo()));
		assertEquals("Cobrada", company.contexts.empresa().ingresoDao().getOneById(ingresoId).getStatusBanco());
	}

	/** A cash (PUE) invoice as the issued-CFDI list collects it, several at once, with one cobro. */
	int facturaDeContado(String costo, Date fecha) {
		List<PartidaIngresoDto> partidas = List.of(TestInvoicing.partida("1", costo, "Colegiatura"));
		IngresoDto factura = company.factura(partidas, fecha);
		// Replaces whatever payment-method key company.factura set with the key of SINGLE_PAYMENT;
		// the invoice is saved but not stamped here.
		factura.setMetodoPago(DescriptionCatalog.toKey(PaymentCatalog.SINGLE_PAYMENT));
		return company.records.saveIngreso(factura, partidas, null);
	}

	@Test
	void refusesASecondCobroForACfdiAlreadyCollectedWithOthers() {
		Date hoy = new Date();
		int primera = facturaDeContado("1000", new Date(hoy.getTime() - 60_000));
		int segunda = facturaDeContado("500", hoy);
		// One cobro of 1590 covers both invoice totals, 1060 and 530.
		CobroRealizadoDto cobro = cobro("CFDI A-100, A-101", "1590");
		cobro.setMontoMxn(cobro.getMonto());
		cobro.setImpuestosMxn("{}");
		// A positive result means the cobro was applied, and each listed invoice, here the second,
		// turns Cobrada.
		assertTrue(company.records.applyCobroIds(cobro, List.of(primera, segunda)) > 0);
		assertEquals("Cobrada", company.contexts.empresa().ingresoDao().getOneById(segunda).getStatusBanco());

		CobroRealizadoDto otro = cobro("CFDI A-101", "530");
		otro.setMontoMxn(otro.getMonto());
		otro.setImpuestosMxn("{}");
		// A second cobro naming an invoice already covered by the first is refused as a whole.
		IllegalArgumentException doble = assertThrows(IllegalArgumentException.class,
				() -> company.records.applyCobroIds(otro, List.of(segunda)));
		assertEquals("Un cfdi emitido ya fué pagado previamente", doble.getMessage());
	}
}
