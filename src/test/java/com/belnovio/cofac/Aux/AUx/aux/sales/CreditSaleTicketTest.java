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
import com.belnovio.cofac.util2.VentaCfdiHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The ticket of a credit sale, as the counter and restaurant screens print it after the sale
 * (VentaCfdiHelper.renderSaleTicket with the ticket template "__721__"): it lists the payments
 * collected on the sale's receivable.
 */
class CreditSaleTicketTest {

	static final BigDecimal CERO = BigDecimal.ZERO, TOTAL = new BigDecimal("500"), PAGO = new BigDecimal("300");
	TestDataContexts contexts = new TestDataContexts("t23_ticket", 952_000);

	@AfterEach
	void close() throws Exception {
		try {
			contexts.appContext().endIsolatedCall();
		} finally {
			contexts.close();
		}
	}

	@Test
	void listsThePaymentsOfACreditSale() {
		EmpresaDto empresa = new EmpresaDto();
		empresa.setAlias("t23_ticket");
		empresa.setRfc("EKU9003173C9");
		empresa.setNombre("t23_empresa");
		contexts.appContext().startIsolatedCall(contexts.globalService().saveEmpresaWithFlag(empresa, true).getId());
		RecordService service = contexts.recordService();
		contexts.db.jdbc().update("insert into productoserviciosat (clave, descripcion) values ('90101501', 't23')");
		contexts.db.jdbc().update("insert into unidadmedidasat (clave, nombre, descripcion) values ('E48', 't23', 't23')");
		var configuracion = contexts.empresa().configuracionDao();
		configuracion.setJsonObject("__700__", new JSONObject().put("0", new JSONObject("{f: 'T',"
				+ " fss: true, ca4: false, ca2: false, cass: false, cm: false, cmss: false, p: 4}")));
		configuracion.setBoolean("__705__", true); // no stock moves
		configuracion.setString("__721__", "$ticket.folio#foreach($c in $cobrosList) $c.parcialidad:$c.importePagado#end");
		ProductoDto producto = new ProductoDto();
		producto.setCodigo("COM");
		producto.setDescripcion("t23_comida");
		producto.setTipo("Servicio");
		producto.setCostoVenta(TOTAL);
		producto.setCodigoSat("90101501");
		producto.setUnidadSat("E48");
		producto.setMetodoInventario("CPP");
		producto.setSeccion("");
		producto.setFamilia("");
		producto.setMinimo(CERO);
		producto.setMaximo(CERO);
		CajaDto terminal = new CajaDto();
		terminal.setNombre("M23");
		terminal.setTipo("Ventas");
		int caja = service.saveCaja(terminal);
		PersonaDto cliente = new PersonaDto();
		cliente.setNombre("t23_cliente");
		cliente.setCliente(true);
		cliente.setClienteCredito(true);
		int clienteId = service.savePersona(cliente, List.of());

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
		venta.setVentaCajaId(service.calculateVentaTotales(caja, CERO, CERO, null)[0]);
		venta.setClienteId(clienteId);
		venta.setSubtotal(TOTAL);
		venta.setDescuento(CERO);
		venta.setImpuestos(CERO);
		venta.setTotal(TOTAL);
		venta.setPago(CERO);
		venta.setCambio(CERO);
		venta.setMoneda("MXN");
		venta.setMontoUsd(CERO);
		venta.setMetodoPago("Crédito");
		int ventaId = service.registerVentaFactura(venta, List.of(linea), null, 0);
		CatalogoDao catalogo = contexts.spring.getBean(CatalogoDao.class);
		String folio = catalogo.findVenta(FilterBuilders.byId(ventaId)).getFolio();
		assertEquals(folio, VentaCfdiHelper.renderSaleTicket(empresa, catalogo, catalogo.findVenta(FilterBuilders.byId(ventaId))));

		CuentaPorCobrarDto cuenta = contexts.empresa().cuentaPorCobrarDao().findOneCuentaPorCobrar(FilterBuilders.eq("e.venta_id", ventaId));
		CobroRealizadoDto cobro = new CobroRealizadoDto();
		cobro.setClienteId(clienteId);
		cobro.setConcepto("t23_abono");
		cobro.setFechaPago(new Date());
		cobro.setFormaPago("01");
		cobro.setMonto(PAGO);
		CuentaPorCobrarMovimientoDto abono = new CuentaPorCobrarMovimientoDto();
		abono.setCuentaId(cuenta.getId());
		abono.setMoneda("MXN");
		abono.setParcialidad(1);
		abono.setSaldoAnterior(cuenta.getSaldo());
		abono.setImportePagado(PAGO);
		abono.setImportePagadoMxn(PAGO);
		abono.setSaldoInsoluto(TOTAL.subtract(PAGO));
		abono.setImpuestosJson(new JSONObject());
		service.saveCobro(cobro, List.of(abono));
		assertEquals(folio + " 1:300.000000", VentaCfdiHelper.renderSaleTicket(empresa, catalogo, catalogo.findVenta(FilterBuilders.byId(ventaId))));
	}
}
