/*
 * Runs the point of sale end to end against a fresh company per test: opening a cash register,
 * cash and credit sales that take stock from a warehouse, pre-cuts and cuts compared with counted
 * bills and coins, the refusals the service raises, presales paid together at a branch, and
 * service orders. open builds the state every test starts from (company and schema, SAT rows,
 * warehouse settings, a product with 5 in stock at cost 60, a "Ventas" terminal) and close tears
 * it down; helpers build matching sale and line DTOs and read single values straight from the
 * schema.
 */
package com.belnovio.cofac.Aux.AUx.aux.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.SucursalDto;
import com.belnovio.cofac.dto.empresa.inventarios.AlmacenProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto;
import com.belnovio.cofac.dto.empresa.ventas.CajaDto;
import com.belnovio.cofac.dto.empresa.ventas.OrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoOrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.TipoOrdenServicioDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaMovimientoDetalleDto;
import com.belnovio.cofac.dto.empresa.ventas.support.CorteCajaDtoSupport;
import com.belnovio.cofac.dto.empresa.ventas.support.SaldoDtoSupport;
import com.belnovio.cofac.dto.global.EmpresaDto;
import com.belnovio.cofac.inventario.movimientos.InventoryMovementServiceTest;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.report.ReportService2;
import com.belnovio.cofac.spring.main.TestDataContexts;
import com.belnovio.cofac.util2.VentaJsonUtils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A counter sale and its cash cut as the point of sale runs them through the company facade
 * (RecordService): open the cash register ("### abrirCaja"), sell in cash ("### crearVenta", which
 * takes the products out of the branch's default warehouse), pre-cut ("### preCorteCaja") and cut
 * ("### cerrarCaja") against the counted bills and coins, and the cut report (ReportService2).
 */
class SaleServiceImplTest {

	/**
	 * Recreated for every test by open, so no test sees another's rows.
	 */
	TestDataContexts contexts;
	RecordService service;
	/**
	 * The company's schema, cofac_ plus its id; value uses it to qualify table names.
	 */
	String schema;
	/**
	 * Id of the chocolate product that every sale line uses.
	 */
	int producto;
	/**
	 * The terminal the tests sell at; some tests replace it with one of their own.
	 */
	int caja;

	@BeforeEach
	void open() {
		contexts = new TestDataContexts("tests3_venta", 880_400);
		EmpresaDto empresa = new EmpresaDto();
		empresa.setAlias("TIENDA");
		empresa.setRfc("EKU9003173C9");
		empresa.setNombre("Escuela Kemper Urgate");
		int id = contexts.globalService().saveEmpresaWithFlag(empresa, true).getId();
		schema = "cofac_" + id;
		// From here on, DAO and service calls run against this company.
		contexts.appContext().startIsolatedCall(id);
		service = contexts.recordService();
		// the SAT catalog rows the product names
		contexts.db.jdbc().update("insert into productoserviciosat (clave, descripcion) values ('50161800', 'Dulces')");
		contexts.db.jdbc().update("insert into unidadmedidasat (clave, nombre, descripcion) values ('H87', 'Pieza', 'Pieza')");

		AlmacenProductoDto almacen = new AlmacenProductoDto();
		almacen.setClave("ALM");
		almacen.setDescripcion("Almacén general");
		int almacenId = service.saveAlmacenProducto(almacen);
		// the default warehouse of the head office (branch 0) for sales
		contexts.empresa().configuracionDao().setJsonObject("__707__", new JSONObject().put("0", almacenId));
		// its ticket folios: "T-" and four digits
		contexts.empresa().configuracionDao().setJsonObject("__700__", new JSONObject().put("0", new JSONObject("{f: 'T',"
				+ " fss: true, ca4: false, ca2: false, cass: false, cm: false, cmss: false, p: 4}")));

		ProductoDto dto = new ProductoDto();
		dto.setCodigo("CHOC");
		dto.setDescripcion("Chocolate");
		dto.setTipo("Producto");
		dto.setCodigoSat("50161800");
		dto.setUnidadSat("H87");
		// A sale price of 100, the same price chocolates puts on each line.
		dto.setCostoVenta(new BigDecimal("100"));
		dto.setInventario(true);
		dto.setMetodoInventario("CPP");
		dto.setSeccion("");
		dto.setFamilia("");
		dto.setMinimo(BigDecimal.ZERO);
		dto.setMaximo(BigDecimal.ZERO);
		producto = service.saveProducto(dto);
		ProductoMovimientoDto entrada = new ProductoMovimientoDto();
		entrada.setProductoId(producto);
		entrada.setAlmacenId(almacenId);
		entrada.setCosto(new BigDecimal("60"));
		entrada.setCantidad(new BigDecimal("5"));
		// Five pieces at cost 60 enter the warehouse just set as the sales default;
		// refusesSalesAndCutsThatBreakTheRules depends on this count of 5.
		service.saveProductoMovimiento(entrada, false);

		CajaDto terminal = new CajaDto();
		terminal.setNombre("C01");
		terminal.setTipo("Ventas");
		// The cash-sale terminal each test opens a register on.
		caja = service.saveCaja(terminal);
	}

	@AfterEach
	void close() throws Exception {
		try {
			contexts.appContext().endIsolatedCall();
		} finally {
			contexts.close();
		}
	}

	/**
	 * A cash sale of piezas chocolates at 100 each, paid with pago.
	 */
	VentaDto venta(int ventaCaja, int piezas, String pago) {
		BigDecimal total = new BigDecimal(100 * piezas);
		VentaDto venta = new VentaDto();
		venta.setTerminalId(caja);
		venta.setVentaCajaId(ventaCaja);
		venta.setSubtotal(total);
		venta.setDescuento(BigDecimal.ZERO);
		venta.setImpuestos(BigDecimal.ZERO);
		venta.setTotal(total);
		venta.setPago(new BigDecimal(pago));
		// Change is pago minus total, floored at zero: 2 pieces paid with 500 give 300, while 150
		// for 200 gives 0 and leaves the short payment for the service to refuse.
		venta.setCambio(new BigDecimal(pago).subtract(total).max(BigDecimal.ZERO));
		venta.setMoneda("MXN");
		venta.setMontoUsd(BigDecimal.ZERO);
		venta.setMetodoPago("Efectivo");
		return venta;
	}

	/**
	 * One line matching venta: piezas at 100, no discount or tax, so the line and sale totals
	 * agree.
	 */
	List<ProductoVentaDto> chocolates(int piezas) {
		ProductoVentaDto linea = new ProductoVentaDto();
		linea.setProductoId(producto);
		linea.setCantidad(new BigDecimal(piezas));
		linea.setPrecio(new BigDecimal("100"));
		linea.setImporte(new BigDecimal(100 * piezas));
		linea.setDescuento(BigDecimal.ZERO);
		linea.setImpuestos(BigDecimal.ZERO);
		linea.setTotal(new BigDecimal(100 * piezas));
		linea.setImpuestosJson("{}");
		return List.of(linea);
	}

	/** The bills and coins counted in the drawer. */
	static JSONObject conteo(int billetes500, int billetes200, int billetes50) {
		JSONObject json = new JSONObject();
		for (String clave : List.of(VentaJsonUtils.BILLETE_1000, VentaJsonUtils.BILLETE_100, VentaJsonUtils.BILLETE_20,
				VentaJsonUtils.MONEDA_20, VentaJsonUtils.MONEDA_10, VentaJsonUtils.MONEDA_5, VentaJsonUtils.MONEDA_2,
				VentaJsonUtils.MONEDA_1, VentaJsonUtils.MONEDA_50C, VentaJsonUtils.MONEDA_20C, VentaJsonUtils.MONEDA_10C,
				VentaJsonUtils.MONEDA_5C)) {
			json.put(clave, 0);
		}
		return json.put(VentaJsonUtils.BILLETE_500, billetes500).put(VentaJsonUtils.BILLETE_200, billetes200)
				.put(VentaJsonUtils.BILLETE_50, billetes50);
	}

	/**
	 * Every $ in sql becomes the schema and a dot, so "$venta" reads the company's venta table;
	 * queryForObject expects exactly one row.
	 */
	BigDecimal value(String sql, Object... args) {
		return contexts.db.jdbc().queryForObject(sql.replace("$", schema + "."), BigDecimal.class, args);
	}

	/**
	 * Compares by value and ignores scale, so "300" matches 300.000000.
	 */
	static void assertAmount(String expected, BigDecimal actual) {
		assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> expected + " <> " + actual);
	}

	@Test
	void sellsAtTheCounterAndCutsTheCash() {
		// Opens the register with a fund of 500; element 0 is the new register id every sale and
		// cut below uses.
		int ventaCaja = service.calculateVentaTotales(caja, new BigDecimal("500"), BigDecimal.ZERO, null)[0];
		// Two pieces paid with 500: total 200, change 300.
		int venta = service.registerVentaFactura(venta(ventaCaja, 2, "500"), chocolates(2), null, 0);
		assertAmount("300", value("select cambio from $venta where id = ?", venta));
		// The only sale row, so its folio is the first of the T series with four digits.
		assertEquals("T-0001", contexts.db.jdbc().queryForObject("select folio from " + schema + ".venta", String.class));
		// The sale took its 2 pieces out as a real stock movement.
		assertAmount("2", value("select sum(cantidad) from $productomovimiento where tipo = 'Salida'"));

		// 500 of fixed fund plus 200 sold: 700 expected, 700 counted
		int precorte = service.calculateVentaDetalle(ventaCaja, conteo(1, 1, 0), 0, null)[0];
		// Cash from sales is 200, the system expects 500 + 200 = 700, and conteo(1, 1, 0) counts
		// 700, so there is no difference.
		assertAmount("200", value("select totalefectivo from $precorte where id = ?", precorte));
		assertAmount("700", value("select totalsistema from $precorte where id = ?", precorte));
		assertAmount("0", value("select diferencia from $precorte where id = ?", precorte));

		// A second sale of one piece, paid exactly.
		service.registerVentaFactura(venta(ventaCaja, 1, "100"), chocolates(1), null, 0);
		// 800 expected, 750 counted
		service.applyVentaDetalle(ventaCaja, conteo(1, 1, 1), 0, null);
		assertAmount("300", value("select totalefectivo from $ventacaja where id = ?", ventaCaja));
		assertAmount("-50", value("select diferencia from $ventacaja where id = ?", ventaCaja));
		// A non-null cierre shows the register was closed by the cut.
		assertNotNull(contexts.db.jdbc().queryForObject("select cierre from " + schema + ".ventacaja", Object.class));

		ReportService2 reports = contexts.spring.getBean(ReportService2.class);
		CorteCajaDtoSupport alPrecorte = reports.getCorteCaja(precorte);
		assertEquals(2, alPrecorte.getEfectivoList().size()); // the fund and the first sale
		// The whole register's summary adds the second sale: three cash entries, the counted 750
		// and the same -50.
		CorteCajaDtoSupport corte = reports.getCorteCajaResumen(ventaCaja);
		assertEquals(3, corte.getEfectivoList().size());
		assertAmount("750", corte.getTotalCaja());
		assertAmount("-50", corte.getDiff());
	}

	@Test
	void cutsTheCashWithTheBalanceOfACreditCustomer() {
		// A register with a 500 fund and one 100 cash sale before the credit sale.
		int ventaCaja = service.calculateVentaTotales(caja, new BigDecimal("500"), BigDecimal.ZERO, null)[0];
		service.registerVentaFactura(venta(ventaCaja, 1, "100"), chocolates(1), null, 0);
		PersonaDto cliente = new PersonaDto();
		cliente.setNombre("Cliente de crédito");
		cliente.setCliente(true);
		cliente.setClienteCredito(true);
		// A credit sale of 2 pieces, 200, with nothing paid, so pago 0 gives no change.
		VentaDto credito = venta(ventaCaja, 2, "0");
		credito.setMetodoPago("Crédito");
		credito.setClienteId(service.savePersona(cliente, List.of()));
		VentaMovimientoDetalleDto abono = new VentaMovimientoDetalleDto();
		// The payment detail points to the credit sale and covers 80 of it.
		abono.setVentaId(service.registerVentaFactura(credito, chocolates(2), null, 0));
		abono.setImporte(new BigDecimal("80"));
		// the customer pays 80 of it in cash at the same register
		contexts.empresa().configuracionDao().setString("__016__", "06000");
		// An 80 cash entry for the customer, carrying the detail that applies it to the credit
		// sale.
		service.saveVentaMovimientos(ventaCaja, "Entrada", new BigDecimal("80"), "Efectivo", "abono", credito.getClienteId(), List.of(abono));
		// The cut closes the register before its summary is read.
		service.applyVentaDetalle(ventaCaja, conteo(1, 0, 3), 0, null);

		CorteCajaDtoSupport corte = contexts.spring.getBean(ReportService2.class).getCorteCajaResumen(ventaCaja);
		// Only the credit customer shows; the cash sale has no customer set.
		assertEquals(1, corte.getSaldoClientesList().size());
		SaldoDtoSupport saldo = corte.getSaldoClientesList().get(0);
		assertEquals("Cliente de crédito", saldo.getNombre());
		assertAmount("0", saldo.getSaldoInicial());
		assertAmount("200", saldo.getEntradas());
		assertAmount("80", saldo.getSalidas());
		// Balance traced: 0 at the start, plus 200 sold on credit, minus 80 paid, leaves 120.
		assertAmount("120", saldo.getSaldoActual());
	}

	@Test
	void refusesSalesAndCutsThatBreakTheRules() {
		int ventaCaja = service.calculateVentaTotales(caja, new BigDecimal("500"), BigDecimal.ZERO, null)[0];
		// A register that is still open cannot be opened again.
		IllegalArgumentException abierta = assertThrows(IllegalArgumentException.class,
				() -> service.calculateVentaTotales(caja, new BigDecimal("100"), BigDecimal.ZERO, null));
		assertEquals("La caja se encuentra abierta", abierta.getMessage());
		// Paying 150 for a 200 sale is refused.
		IllegalArgumentException corto = assertThrows(IllegalArgumentException.class,
				() -> service.registerVentaFactura(venta(ventaCaja, 2, "150"), chocolates(2), null, 0));
		assertEquals("El pago debe ser mayor o igual que el total de la venta", corto.getMessage());

		// 5 in stock: with virtual outputs disabled, selling 6 is refused and nothing stays written
		contexts.empresa().configuracionDao().setBoolean("__710__", true);
		IllegalArgumentException sinExistencia = assertThrows(IllegalArgumentException.class,
				() -> service.registerVentaFactura(venta(ventaCaja, 6, "600"), chocolates(6), null, 0));
		assertEquals("Las salidas virtuales de inventario están deshabilitadas", sinExistencia.getMessage());
		assertAmount("0", value("select count(*) from $venta"));
		// allowed, the missing one stays pending of delivery
		contexts.empresa().configuracionDao().setBoolean("__710__", false);
		service.registerVentaFactura(venta(ventaCaja, 6, "600"), chocolates(6), null, 0);
		// 5 + 1 = 6: the warehouse is emptied and the rest goes to productomovimientovirtual.
		assertAmount("5", value("select sum(cantidad) from $productomovimiento where tipo = 'Salida'"));
		assertAmount("1", value("select sum(cantidad) from $productomovimientovirtual"));

		// The cut counts 2 × 500 + 2 × 50 = 1100 and closes the register; after it every sale on
		// it is refused.
		service.applyVentaDetalle(ventaCaja, conteo(2, 0, 2), 0, null);
		IllegalArgumentException cerrada = assertThrows(IllegalArgumentException.class,
				() -> service.registerVentaFactura(venta(ventaCaja, 1, "100"), chocolates(1), null, 0));
		assertEquals("La caja ya fué cerrada", cerrada.getMessage());
		// a product already sold stays in the catalog
		IllegalArgumentException vendido = assertThrows(IllegalArgumentException.class, () -> service.deactivateProducto(producto));
		assertTrue(vendido.getMessage().startsWith("El producto no se puede eliminar"), vendido.getMessage());
		// A pre-cut on the closed register is refused as well, with a message that goes on after
		// "cerrada por".
		IllegalArgumentException precorte = assertThrows(IllegalArgumentException.class,
				() -> service.calculateVentaDetalle(ventaCaja, conteo(2, 0, 2), 0, null));
		assertTrue(precorte.getMessage().startsWith("La caja ya fué cerrada por"), precorte.getMessage());
		// the register opens again for the next shift
		assertTrue(service.calculateVentaTotales(caja, new BigDecimal("500"), BigDecimal.ZERO, null)[0] > ventaCaja);
	}

	@Test
	void paysTwoPresalesOfABranchTogetherAtItsCashRegister() {
		SucursalDto centro = new SucursalDto();
		centro.setAlias("Centro");
		centro.setEstado("Jalisco");
		centro.setPais("México");
		centro.setCodigoPostal("44100");
		// The branch id becomes a key in the settings below and the sucursal of both terminals.
		int sucursal = service.saveSucursal(centro);
		for (String clave : List.of("__700__", "__707__")) { // the branch's folios and warehouse, as the head office's
			JSONObject json = contexts.empresa().configuracionDao().getJsonObject(clave);
			// json.put returns the same object, so the saved JSON keeps "0" and gains the branch
			// key.
			contexts.empresa().configuracionDao().setJsonObject(clave, json.put(Integer.toString(sucursal), json.get("0")));
		}
		CajaDto terminal = new CajaDto();
		terminal.setNombre("R01");
		terminal.setTipo("Remisiones");
		// A presale-only remission terminal in the branch.
		terminal.setSoloPreventa(true);
		terminal.setSucursalId(sucursal);
		int preventas = service.saveCaja(terminal);
		terminal.setNombre("C02");
		terminal.setTipo("Ventas");
		terminal.setSoloPreventa(false);
		// The same DTO, changed, saves the branch's paying terminal, which replaces caja for this
		// test.
		caja = service.saveCaja(terminal);
		int[] remisiones = new int[2];
		for (int i = 0; i < 2; i++) { // the presale terminal's F5: a held ticket, then the pending remisión
			// Register id 0, since no register is opened at the presale terminal: one piece,
			// nothing paid, method Pendiente.
			VentaDto preventa = venta(0, 1, "0");
			preventa.setTerminalId(preventas);
			preventa.setRemision(true);
			preventa.setMetodoPago("Pendiente");
			// Each remission is registered against its own held ticket, whose id is the last
			// argument below.
			int ticket = service.saveConfiguracionVenta(false, "vendedor", sucursal, preventas, 0, 0, "vendedor", 0, true, 0, false, false);
			remisiones[i] = service.registerVentaFactura(preventa, chocolates(1), null, ticket);
		}

		// both added with F2 at the paying terminal of the same branch and paid with 500
		int ventaCaja = service.calculateVentaTotales(caja, new BigDecimal("500"), BigDecimal.ZERO, null)[0];
		// The two remission ids go with a sale of their combined 2 pieces, paid 500 with 300
		// change.
		int venta = service.registerVentaFactura(venta(ventaCaja, 2, "500"), chocolates(2), List.of(remisiones[0], remisiones[1]), 0);
		// The sale takes its terminal's branch and stays Vigente.
		assertEquals(Map.of("sucursal_id", sucursal, "status", "Vigente"),
				contexts.db.jdbc().queryForMap("select sucursal_id, status from " + schema + ".venta where id = ?", venta));
		// Both remissions are cancelled with convertida_id pointing to the sale.
		assertAmount("2", value("select count(*) from $venta where status = 'Cancelada' and convertida_id = ?", venta));
		// Stock left only once: 2 pieces in all across the remissions and the sale.
		assertAmount("2", value("select sum(cantidad) from $productomovimiento where tipo = 'Salida'"));
	}

	@Test
	void closesAsASaleATicketThatReservedItsFolioAtARemisionesTerminal() {
		CajaDto terminal = new CajaDto();
		terminal.setNombre("R01");
		terminal.setTipo("Remisiones");
		// This test sells at a "Remisiones" terminal instead of the one open made.
		caja = service.saveCaja(terminal);
		int ventaCaja = service.calculateVentaTotales(caja, new BigDecimal("500"), BigDecimal.ZERO, null)[0];
		// a held ticket with its folio reserved in the remisiones series, then paid as a sale
		int ticket = service.saveConfiguracionVenta(true, "Cliente 1", 0, caja, 0, 0, null, 0, true, 0, false, false);
		int remision = service.registerVentaFactura(venta(ventaCaja, 1, "100"), chocolates(1), null, ticket);
		// Exactly one non-remission row has convertida_id equal to the id returned above.
		assertAmount("1", value("select count(*) from $venta where remision = false and convertida_id = ?", remision));
	}

	@Test
	void finishesAServiceOrderThatBreaksOutTheService() {
		TipoOrdenServicioDto tipo = new TipoOrdenServicioDto();
		tipo.setNombre("Instalación");
		tipo.setDesglosarServicio(true);
		ProductoDto servicio = new ProductoDto();
		servicio.setCodigo("INST");
		servicio.setDescripcion("Instalación");
		servicio.setTipo("Servicio");
		servicio.setCodigoSat("50161800");
		servicio.setUnidadSat("H87");
		servicio.setCostoVenta(new BigDecimal("300"));
		servicio.setSeccion("");
		servicio.setFamilia("");
		servicio.setMinimo(BigDecimal.ZERO);
		servicio.setMaximo(BigDecimal.ZERO);
		servicio.setMetodoInventario("CPP");
		// an order without materials, saved with no taxes
		OrdenServicioDto orden = ordenServicio(tipo);
		// Saved with no materials, so its amounts stay the zeros ordenServicio set.
		int id = service.saveOrdenServicio(orden, List.of());

		// Adding a 300 line of the service ends the order: status Terminada and total 300.
		service.addOrdenServicioLinea(id, service.saveProducto(servicio), new BigDecimal("300"), null, null, null);
		// queryForObject expects one row; this test made only one order.
		assertEquals("Terminada", contexts.db.jdbc().queryForObject("select status from " + schema + ".ordenservicio", String.class));
		assertAmount("300", value("select total from $ordenservicio where id = ?", id));
	}

	@Test
	void editsAServiceOrderWithAKitAmongItsMaterials() {
		ProductoDto dto = InventoryMovementServiceTest.kit("PAQUETE");
		dto.setCodigoSat("50161800");
		dto.setUnidadSat("H87");
		ProductoOrdenServicioDto material = new ProductoOrdenServicioDto();
		material.setProductoId(service.saveProducto(dto));
		material.setCantidad(BigDecimal.ONE);
		material.setPrecio(new BigDecimal("50"));
		material.setImporte(new BigDecimal("50"));
		material.setDescuento(BigDecimal.ZERO);
		material.setImpuestos(BigDecimal.ZERO);
		material.setTotal(new BigDecimal("50"));
		material.setImpuestosJson("{}");
		TipoOrdenServicioDto tipo = new TipoOrdenServicioDto();
		tipo.setNombre("Instalación");
		OrdenServicioDto orden = ordenServicio(tipo);
		// The id saveOrdenServicio returns is set on the same DTO, so updateOrdenServicio below
		// targets this order.
		orden.setId(service.saveOrdenServicio(orden, List.of(material)));

		// the same order, its kit kept and its description changed
		material.setId(contexts.db.jdbc().queryForObject("select id from " + schema + ".productoordenservicio", Integer.class));
		orden.setDescripcion("Instalar la vitrina y el mostrador");
		service.updateOrdenServicio(orden, List.of(material));
		assertEquals("Instalar la vitrina y el mostrador",
				contexts.db.jdbc().queryForObject("select descripcion from " + schema + ".ordenservicio", String.class));
	}

	/** An open service order of the given type for a new client, with no amounts yet. */
	private OrdenServicioDto ordenServicio(TipoOrdenServicioDto tipo) {
		PersonaDto cliente = new PersonaDto();
		cliente.setNombre("Cliente de servicio");
		cliente.setCliente(true);
		OrdenServicioDto orden = new OrdenServicioDto();
		// Each call saves a new client and a new order type.
		orden.setClienteId(service.savePersona(cliente, List.of()));
		orden.setTipoId(service.saveTipoOrdenServicio(tipo));
		orden.setFecha(new java.util.Date());
		orden.setResponsable("Técnico");
		orden.setSerie("OS");
		orden.setDescripcion("Instalar la vitrina");
		orden.setLugar("Tienda");
		// Amounts start at zero; the tests only read totals that the service sets afterwards.
		orden.setSubtotal(BigDecimal.ZERO);
		orden.setDescuento(BigDecimal.ZERO);
		orden.setImpuestos(BigDecimal.ZERO);
		orden.setTotal(BigDecimal.ZERO);
		return orden;
	}
}
