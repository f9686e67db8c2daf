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
class RemisionConversionTest {

	static final BigDecimal CERO = BigDecimal.ZERO, TOTAL = new BigDecimal("500"), PAGO = new BigDecimal("300");
	TestDataContexts contexts = new TestDataContexts("tests8_remision", 904_100);

	@AfterEach
	void close() throws Exception {
		try {
			contexts.appContext().endIsolatedCall();
		} finally {
			contexts.close();
		}
	}

	@Test
	void convertsACollectedRemissionIntoASale() {
		EmpresaDto empresa = new EmpresaDto();
		empresa.setAlias("tests8_remision");
		empresa.setRfc("EKU9003173C9");
		empresa.setNombre("tests8_empresa");
		contexts.appContext().startIsolatedCall(contexts.globalService().saveEmpresaWithFlag(empresa, true).getId());
		RecordService service = contexts.recordService();
		var jdbc = contexts.db.jdbc();
		jdbc.update("insert into productoserviciosat (clave, descripcion) values ('86121700', 'tests8')");
		jdbc.update("insert into unidadmedidasat (clave, nombre, descripcion) values ('E48', 'tests8', 'tests8')");
		var configuracion = contexts.empresa().configuracionDao();
		configuracion.setJsonObject("__700__", new JSONObject().put("0", new JSONObject("{f: 'T',"
				+ " fss: true, ca4: false, ca2: false, cass: false, cm: false, cmss: false, p: 4}")));
		configuracion.setBoolean("__705__", true); // no stock moves
		ProductoDto producto = new ProductoDto();
		producto.setCodigo("COL");
		producto.setDescripcion("tests8_colegiatura");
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
		terminal.setNombre("R08");
		terminal.setTipo("Remisiones");
		int caja = service.saveCaja(terminal);
		PersonaDto cliente = new PersonaDto();
		cliente.setNombre("tests8_cliente");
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
		VentaDto remision = new VentaDto();
		remision.setTerminalId(caja);
		remision.setVentaCajaId(service.calculateVentaTotales(caja, CERO, CERO, null)[0]);
		remision.setRemision(true);
		remision.setClienteId(clienteId);
		remision.setSubtotal(TOTAL);
		remision.setDescuento(CERO);
		remision.setImpuestos(CERO);
		remision.setTotal(TOTAL);
		remision.setPago(CERO);
		remision.setCambio(CERO);
		remision.setMoneda("MXN");
		remision.setMontoUsd(CERO);
		remision.setMetodoPago("Crédito");
		int remisionId = service.registerVentaFactura(remision, List.of(linea), null, 0);

		// 300 collected, its taxes keyed to the remission
		var cuentas = contexts.empresa().cuentaPorCobrarDao();
		CuentaPorCobrarDto cuenta = cuentas.findOneCuentaPorCobrar(FilterBuilders.eq("e.venta_id", remisionId));
		CobroRealizadoDto cobro = new CobroRealizadoDto();
		cobro.setClienteId(clienteId);
		cobro.setConcepto("tests8_anticipo");
		cobro.setFechaPago(new Date());
		cobro.setFormaPago("03");
		cobro.setMonto(PAGO);
		CuentaPorCobrarMovimientoDto abono = new CuentaPorCobrarMovimientoDto();
		abono.setCuentaId(cuenta.getId());
		abono.setMoneda("MXN");
		abono.setParcialidad(1);
		abono.setSaldoAnterior(cuenta.getSaldo());
		abono.setImportePagado(PAGO);
		abono.setImportePagadoMxn(PAGO);
		abono.setSaldoInsoluto(TOTAL.subtract(PAGO));
		abono.setImpuestosJson(new JSONObject().put("imp", PAGO));
		int cobroId = service.saveCobro(cobro, List.of(abono));

		int ventaId = service.cancelVentaDevolucion(remisionId);
		CatalogoDao catalogo = contexts.spring.getBean(CatalogoDao.class);
		VentaDto venta = catalogo.findVenta(FilterBuilders.byId(ventaId));
		assertEquals("Abonada", venta.getStatusBanco());
		VentaDto convertida = catalogo.findVenta(FilterBuilders.byId(remisionId));
		assertEquals("Cancelada", convertida.getStatus());
		assertEquals(ventaId, convertida.getConvertidaId());
		assertEquals("Se convirtió en la Venta: " + venta.getFolio(), convertida.getObservaciones());
		assertEquals(cuenta.getId(), cuentas.findOneCuentaPorCobrar(FilterBuilders.eq("e.venta_id", ventaId)).getId());
		JSONObject impuestos = new JSONObject(catalogo.findCobroRealizado(FilterBuilders.byId(cobroId)).getImpuestosMxn());
		assertEquals(Set.of("v_" + ventaId), impuestos.keySet());
		assertEquals(0, PAGO.compareTo(impuestos.getJSONObject("v_" + ventaId).getBigDecimal("imp")));
	}
}
