/*
 * Drives a credit remission through a partial collection to its conversion into a sale, then
 * checks the remission, the new sale, the receivable and the payment's tax JSON. The static
 * helpers startCompany, creditSale and collect are also used by CreditSaleTicketTest, and they
 * must run in that order: creditSale needs the company opened for the isolated call and its SAT
 * rows, and collect needs the receivable that creditSale created.
 */
package com.belnovio.cofac.Aux.AUx.aux.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarMovimientoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.ventas.CajaDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.spring.main.TestDataContexts;
import com.belnovio.cofac.util2.FilterBuilders;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Converting a credit remission with a payment collected into a sale, as RemisionConversionTask does
 * through the company facade ("### convertirVenta"): the remission is cancelled pointing to the
 * sale, and its receivable and the payment's tax breakdown move to the sale.
 */
public class RemisionConversionTest {

	/**
	 * TOTAL is the one line's price and the sale total; PAGO is what every collect call records,
	 * leaving 200 owed.
	 */
	static final BigDecimal CERO = BigDecimal.ZERO, TOTAL = new BigDecimal("500"), PAGO = new BigDecimal("300");
	TestDataContexts contexts = new TestDataContexts("tests8_remision", 904_100);

	@AfterEach
	void close() throws Exception {
		try {
			// Ended before closing; the finally closes the contexts even if ending the call
			// throws.
			contexts.appContext().endIsolatedCall();
		} finally {
			contexts.close();
		}
	}

	@Test
	void convertsACollectedRemissionIntoASale() {
		startCompany(contexts, "tests8_remision");
		RecordService service = contexts.recordService();
		// true makes a remission at a "Remisiones" terminal rather than a sale.
		int remisionId = creditSale(contexts, "R08", true);

		// 300 collected, its taxes keyed to the remission
		var cuentas = contexts.empresa().cuentaPorCobrarDao();
		// Read before the conversion so its id can be compared afterwards.
		CuentaPorCobrarDto cuenta = cuentas.findOneCuentaPorCobrar(FilterBuilders.eq("e.venta_id", remisionId));
		// The payment's taxes go in under "imp" keyed to the remission; after conversion they are
		// expected under "v_" plus the sale id.
		int cobroId = collect(contexts, remisionId, new JSONObject().put("imp", PAGO));

		// Returns the id of the new sale the remission became.
		int ventaId = service.cancelVentaDevolucion(remisionId);
		CatalogoDao catalogo = contexts.spring.getBean(CatalogoDao.class);
		VentaDto venta = catalogo.findVenta(FilterBuilders.byId(ventaId));
		// 300 paid of 500 leaves the new sale partly paid.
		assertEquals("Abonada", venta.getStatusBanco());
		VentaDto convertida = catalogo.findVenta(FilterBuilders.byId(remisionId));
		assertEquals("Cancelada", convertida.getStatus());
		assertEquals(ventaId, convertida.getConvertidaId());
		assertEquals("Se convirtió en la Venta: " + venta.getFolio(), convertida.getObservaciones());
		// The same receivable row now points to the sale instead of the remission.
		assertEquals(cuenta.getId(), cuentas.findOneCuentaPorCobrar(FilterBuilders.eq("e.venta_id", ventaId)).getId());
		JSONObject impuestos = new JSONObject(catalogo.findCobroRealizado(FilterBuilders.byId(cobroId)).getImpuestosMxn());
		// Only the sale's key remains, so the remission's entry was moved, not duplicated.
		assertEquals(Set.of("v_" + ventaId), impuestos.keySet());
		// compareTo ignores scale, so 300 matches however many decimals come back.
		assertEquals(0, PAGO.compareTo(impuestos.getJSONObject("v_" + ventaId).getBigDecimal("imp")));
	}

	/** A company of its own, with the SAT keys and sales settings a sale needs, open for the call. */
	public static EmpresaDto startCompany(TestDataContexts contexts, String alias) {
		EmpresaDto empresa = new EmpresaDto();
		empresa.setAlias(alias);
		empresa.setRfc("EKU9003173C9");
		empresa.setNombre(alias + "_empresa");
		// Every later DAO and service call runs against this new company until endIsolatedCall.
		contexts.appContext().startIsolatedCall(contexts.globalService().saveEmpresaWithFlag(empresa, true).getId());
		var jdbc = contexts.db.jdbc();
		// Rows for the SAT codes the product uses; the alias only fills their descriptions.
		jdbc.update("insert into productoserviciosat (clave, descripcion) values ('86121700', ?)", alias);
		jdbc.update("insert into unidadmedidasat (clave, nombre, descripcion) values ('E48', ?, ?)", alias, alias);
		var configuracion = contexts.empresa().configuracionDao();
		// Folio settings for branch "0", the same ones that give the folio T-0001 in
		// SaleServiceImplTest.
		configuracion.setJsonObject("__700__", new JSONObject().put("0", new JSONObject("{f: 'T',"
				+ " fss: true, ca4: false, ca2: false, cass: false, cm: false, cmss: false, p: 4}")));
		configuracion.setBoolean("__705__", true); // no stock moves
		return empresa;
	}

	/** A credit sale (or remission) of one 500 service to a credit customer, at a new terminal. */
	static int creditSale(TestDataContexts contexts, String terminalName, boolean remision) {
		RecordService service = contexts.recordService();
		ProductoDto producto = new ProductoDto();
		producto.setCodigo("COL");
		producto.setDescripcion("colegiatura");
		producto.setTipo("Servicio");
		producto.setCostoVenta(TOTAL);
		producto.setCodigoSat("86121700");
		producto.setUnidadSat("E48");
		producto.setMetodoInventario("CPP");
		producto.setSeccion("");
		producto.setFamilia("");
		producto.setMinimo(CERO);
		producto.setMaximo(CERO);
		CajaDto terminal = new CajaDto();
		terminal.setNombre(terminalName);
		// The flag picks the terminal type as well as marking the sale as a remission.
		terminal.setTipo(remision ? "Remisiones" : "Ventas");
		int caja = service.saveCaja(terminal);
		PersonaDto cliente = new PersonaDto();
		cliente.setNombre("cliente");
		cliente.setCliente(true);
		cliente.setClienteCredito(true);

		ProductoVentaDto linea = new ProductoVentaDto();
		linea.setProductoId(service.saveProducto(producto));
		linea.setCantidad(BigDecimal.ONE);
		linea.setPrecio(TOTAL);
		linea.setImporte(TOTAL);
		linea.setDescuento(CERO);
		linea.setImpuestos(CERO);
		linea.setTotal(TOTAL);
		linea.setImpuestosJson("{}");
		VentaDto venta = new VentaDto();
		venta.setTerminalId(caja);
		// Opens the terminal's cash register with no fund; element 0 is the register id the sale
		// belongs to.
		venta.setVentaCajaId(service.calculateVentaTotales(caja, CERO, CERO, null)[0]);
		venta.setRemision(remision);
		venta.setClienteId(service.savePersona(cliente, List.of()));
		venta.setSubtotal(TOTAL);
		venta.setDescuento(CERO);
		venta.setImpuestos(CERO);
		venta.setTotal(TOTAL);
		// Nothing paid and method Crédito, so the whole 500 is left as a receivable.
		venta.setPago(CERO);
		venta.setCambio(CERO);
		venta.setMoneda("MXN");
		venta.setMontoUsd(CERO);
		venta.setMetodoPago("Crédito");
		// Returns the id of the sale or remission.
		return service.registerVentaFactura(venta, List.of(linea), null, 0);
	}

	/** 300 collected on the sale's receivable, as its first payment. */
	static int collect(TestDataContexts contexts, int ventaId, JSONObject impuestos) {
		// The receivable creditSale created is found by its e.venta_id.
		CuentaPorCobrarDto cuenta = contexts.empresa().cuentaPorCobrarDao().findOneCuentaPorCobrar(FilterBuilders.eq("e.venta_id", ventaId));
		CobroRealizadoDto cobro = new CobroRealizadoDto();
		cobro.setClienteId(cuenta.getClienteId());
		cobro.setConcepto("anticipo");
		cobro.setFechaPago(new Date());
		cobro.setFormaPago("03");
		cobro.setMonto(PAGO);
		CuentaPorCobrarMovimientoDto abono = new CuentaPorCobrarMovimientoDto();
		abono.setCuentaId(cuenta.getId());
		abono.setMoneda("MXN");
		abono.setParcialidad(1);
		// The previous balance comes from the receivable, but the remaining balance below is fixed
		// at 500 - 300 = 200, so this helper fits only a first payment on a fresh 500 sale.
		abono.setSaldoAnterior(cuenta.getSaldo());
		abono.setImportePagado(PAGO);
		abono.setImportePagadoMxn(PAGO);
		abono.setSaldoInsoluto(TOTAL.subtract(PAGO));
		// The caller picks the tax JSON: CreditSaleTicketTest passes an empty one, the conversion
		// test one with "imp".
		abono.setImpuestosJson(impuestos);
		// Returns the payment's id, which convertsACollectedRemissionIntoASale reads back.
		return contexts.recordService().saveCobro(cobro, List.of(abono));
	}
}
