/*
 * Starts a company in fresh contexts and saves one product and a presale-only terminal. It records
 * an unpaid remisión through that terminal: first a sale configuration, whose id goes into
 * registerVentaFactura with the sale and its single line. It then builds AgregarRemisionDialog
 * without running any constructor and sets the four fields onConfirm reads. The folio must lead
 * onConfirm, through CatalogoDao, to that same remisión with its one product. The isolated call is
 * ended before the contexts close.
 */
package com.belnovio.cofac.ventas.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belnovio.cofac.Aux.AUx.aux.sales.RemisionConversionTest;
import com.belnovio.cofac.dto.empresa.inventarios.ProductoDto;
import com.belnovio.cofac.dto.empresa.ventas.CajaDto;
import com.belnovio.cofac.dto.empresa.ventas.ProductoVentaDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.spring.main.TestDataContexts;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import sun.reflect.ReflectionFactory;

/**
 * The point of sale's F2 (CounterSalesScreen.loadOtherSales) at a terminal of the company's own
 * store (branch 0) finds a presale of that store by its folio. The dialog is a window, which a
 * headless run can't construct: it is made without its constructor and given what the screen
 * passes it.
 */
class AgregarRemisionDialogTest {

	/**
	 * JUnit makes a new instance for each test method, so every test gets its own schema and
	 * company id range from 881300.
	 */
	TestDataContexts contexts = new TestDataContexts("t38_remision", 881_300);

	@AfterEach
	void close() throws Exception {
		try {
			// Ended before the contexts close. The finally block still closes them if ending
			// throws.
			contexts.appContext().endIsolatedCall();
		} finally {
			contexts.close();
		}
	}

	@Test
	void findsAPresaleOfTheHeadOfficeByItsFolio() throws Exception {
		RecordService service = contexts.recordService();
		// Called first, ahead of every save through the service below.
		RemisionConversionTest.startCompany(contexts, "t38_remision");
		ProductoDto producto = new ProductoDto();
		producto.setCodigo("CHOC");
		producto.setDescripcion("Chocolate");
		producto.setTipo("Producto");
		producto.setCodigoSat("86121700");
		producto.setUnidadSat("E48");
		producto.setCostoVenta(new BigDecimal("35.50"));
		producto.setMetodoInventario("CPP");
		producto.setSeccion("");
		producto.setFamilia("");
		producto.setMinimo(BigDecimal.ZERO);
		producto.setMaximo(BigDecimal.ZERO);
		CajaDto terminal = new CajaDto();
		terminal.setNombre("R01");
		terminal.setTipo("Remisiones");
		terminal.setSoloPreventa(true);
		// saveCaja returns the terminal's id, which both the configuration and the sale name.
		int preventas = service.saveCaja(terminal);

		// the presale terminal's F5: a held ticket, then the pending remisión
		ProductoVentaDto linea = new ProductoVentaDto();
		linea.setProductoId(service.saveProducto(producto));
		linea.setCantidad(BigDecimal.ONE);
		linea.setPrecio(new BigDecimal("35.50"));
		linea.setImporte(linea.getPrecio());
		linea.setDescuento(BigDecimal.ZERO);
		linea.setImpuestos(BigDecimal.ZERO);
		linea.setTotal(linea.getPrecio());
		linea.setImpuestosJson("{}");
		VentaDto venta = new VentaDto();
		venta.setTerminalId(preventas);
		venta.setRemision(true);
		venta.setSubtotal(linea.getTotal());
		venta.setDescuento(BigDecimal.ZERO);
		venta.setImpuestos(BigDecimal.ZERO);
		venta.setTotal(linea.getTotal());
		venta.setPago(BigDecimal.ZERO);
		venta.setCambio(BigDecimal.ZERO);
		venta.setMoneda("MXN");
		venta.setMontoUsd(BigDecimal.ZERO);
		venta.setMetodoPago("Pendiente");
		// The returned id ties the remisión below to this configuration. The amounts are copied
		// from the line, so subtotal and total agree at 35.50 with no tax or discount.
		int ticket = service.saveConfiguracionVenta(false, "vendedor", 0, preventas, 0, 0, "vendedor", 0, true, 0, false, false);
		int remision = service.registerVentaFactura(venta, List.of(linea), null, ticket);

		// A serialization constructor built on Object's no-argument constructor creates the
		// instance without running any constructor of the dialog or its window superclasses. Every
		// field starts null, hence the assignments below.
		AgregarRemisionDialog dialog = (AgregarRemisionDialog) ReflectionFactory.getReflectionFactory()
				.newConstructorForSerialization(AgregarRemisionDialog.class, Object.class.getDeclaredConstructor()).newInstance();
		dialog.catalogo = contexts.spring.getBean(CatalogoDao.class);
		dialog.sucursalId = 0;
		// The folio the first remisión of the terminal receives. Branch 0 makes the lookup search
		// the company's own store.
		dialog.folioField = new JTextField("R-0001");
		// An empty, immutable set: no remisión has been added to the sale yet, so none is
		// excluded.
		dialog.idsAgregados = Set.of();
		dialog.onConfirm();
		assertEquals(remision, dialog.getRemision().getId());
		assertEquals(1, dialog.getProductos().size());
	}
}
